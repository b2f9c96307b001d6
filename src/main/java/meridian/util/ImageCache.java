/*
 * Loads bitmaps by URI through a process-wide cache with three levels: an in-memory LRU keyed by
 * the URI string, PNG files in a private app directory, and the network through Net.getBitmap.
 * loadImageForUri starts one background GetImageTask per URI and records it in tasks. The task
 * tries the disk file, then the network, and writes a download back to disk. On the main thread
 * onPostExecute passes the result to imageRequestComplete or imageRequestFailed, which notify the
 * listener, keep a success in memory and remove the task.
 */
package meridian.util;

import android.annotation.SuppressLint;
import android.app.ActivityManager;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

public class ImageCache {
	public static interface Listener {
		void imageLoaded (Bitmap bitmap);
		void imageLoadFailed (Uri uri);
	}
	
	private static ImageCache shared;	
	private final File cacheDir;
	
	private LruCache<String,Bitmap> memCache;
	private final int cacheLimit;
	/**
	 * Holds at most one pending task per URI; entries are removed on success, failure or cancel,
	 * so the URI can be loaded again.
	 */
	private Map<Uri, GetImageTask> tasks = new HashMap<Uri, GetImageTask>();
	
	private class GetImageTask extends AsyncTask<Object, Void, Bitmap> {
		private Uri uri;
		private Listener listener;
		private Bitmap decoded;
		
		@Override
		protected Bitmap doInBackground(Object... params) {
			uri = (Uri)params[0];
			listener = (Listener)params[1];
			// The disk file is named by the hex form of the URI string's hashCode; for example, a
			// hash of 255 gives the name "ff".
			File cachedBitmap = new File(cacheDir, Integer.toHexString(uri.toString().hashCode()));
			if (cachedBitmap.exists()) {
				// A cached file that was only partly written fails to decode and
				// yields null (instead of an exception)
				decoded = BitmapFactory.decodeFile(cachedBitmap.getAbsolutePath());
				if (decoded != null) {
					// return from cache
					return decoded;
				}
			}
			
			// get from network
			decoded = Net.getBitmap(uri);
			// save response to filesystem
			if (decoded != null) {
					FileOutputStream out;
					try {
						out = new FileOutputStream(cachedBitmap);
						// If writing fails, the downloaded bitmap is still returned and only the
						// disk copy is missing.
						decoded.compress(Bitmap.CompressFormat.PNG, 100, out);
				        out.flush();
				        out.close();
					} catch (IOException e) {
						e.printStackTrace();
					}
			}
			return decoded;
		}
		
		@SuppressLint("NewApi")
		@Override
		protected void onCancelled(Bitmap result) {
			// Runs instead of onPostExecute once the task is cancelled, so no listener is
			// notified; the finished bitmap never reached memCache and is recycled here.
			if (result != null && !result.isRecycled()) {
				result.recycle();
				decoded = null;
			}
			listener = null;
			
			ImageCache.this.tasks.remove(uri);
			super.onCancelled(result);
		}

		@Override
		protected void onCancelled() {
			if (decoded != null && !decoded.isRecycled()) {
				decoded.recycle();
				decoded = null;
			}
			listener = null;
			super.onCancelled();
		}
		
		@Override
		protected void onPostExecute(Bitmap bitmap) {
			// A bitmap with zero width or height is treated as a failed load.
			if (bitmap == null || bitmap.getWidth() <= 0 || bitmap.getHeight() <= 0) {
				imageRequestFailed(uri, listener);
			} else {
				imageRequestComplete(bitmap, uri, listener);
			}
			listener = null;
		}
	}
	
	private ImageCache(Context context) {
		ActivityManager activityManager = (ActivityManager)context.getSystemService(Context.ACTIVITY_SERVICE);
	    final int memoryClass = activityManager.getMemoryClass();
	    // getMemoryClass is in megabytes, and a quarter of it in bytes becomes the limit: memory
	    // class 64 gives 16 MB, which is 16777216 bytes.
	    final int cacheSize = (int)(1024 * 1024 * memoryClass * 0.25f);
	    cacheLimit = cacheSize;
	    Dev.memlog("ImageCache created, limit=%fmb memclass=%d", (float)cacheSize/(1024f*1024f), memoryClass);
		cacheDir = context.getDir("uri_image_cache", Context.MODE_PRIVATE);
		memCache = new LruCache<String, Bitmap>(cacheSize) {
			 @Override
			 protected void entryRemoved(boolean evicted, String key, Bitmap oldValue, Bitmap newValue) {
				 // getByteCount only exists from API level 12, so older releases multiply row
				 // bytes by height, as sizeOf does.
				 final int nbytes = Build.VERSION.SDK_INT < 12 ? oldValue.getRowBytes() * oldValue.getHeight() : oldValue.getByteCount();
				 // Only an entry removed without a replacement is recycled; an old bitmap replaced
				 // under the same key is left alone.
				 if (newValue == null) {
					 oldValue.recycle();
				 }
				 super.entryRemoved(evicted, key, oldValue, newValue);
				 Dev.memlog("ImageCache evicted image size=%fmb (%fmb)", (float)nbytes/(1024f*1024f), (float) this.size()/(1024f*1024f));
			 }

			 @Override
			 protected int sizeOf(String key, Bitmap value) {
				 return Build.VERSION.SDK_INT < 12 ? value.getRowBytes() * value.getHeight() : value.getByteCount();
			 }
		};
	}
	
	public void clear() {
		if (memCache != null && memCache.size() > 0) {
			Dev.memlog("ImageCache clearing (%fmb)", (float) memCache.size()/(1024f*1024f));
			memCache.evictAll();
			Dev.memlog("ImageCache cleared (%fmb)", (float) memCache.size()/(1024f*1024f));
		}
	}
	
	public static ImageCache getShared(Context context) {
		if (ImageCache.shared == null) {
            if (context == null) {
                throw new IllegalArgumentException("Context must not be null.");
            }
			// Using the application context keeps the singleton from holding an activity; a
			// context is required only on the first call.
			ImageCache.shared = new ImageCache(context.getApplicationContext());
		}
		return ImageCache.shared;
	}
	
	public Bitmap cachedImageForUri(Uri uri) {
		// Looks only in memory and returns null when the image is absent, without touching disk or
		// network.
		return memCache.get(uri.toString());
	}
	
	@SuppressLint("NewApi")
	public synchronized void loadImageForUri(Uri uri, Listener listener) {
		// A second request for a URI that is already loading is ignored, so its listener gets no
		// callback.
		if (uri != null && this.tasks.get(uri) == null) {
			GetImageTask task;
			// From API 11 the default executor runs tasks one at a time, so the thread pool is
			// used to load several images in parallel.
			if (Build.VERSION.SDK_INT >= 11) {
				task = (GetImageTask) new GetImageTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, uri, listener);
			} else {
				task = (GetImageTask) new GetImageTask().execute(uri, listener);
			}
			this.tasks.put(uri, task);
		}
	}
	
	public synchronized void cancelLoadForUri(Uri uri) {
		GetImageTask task;
		if ((task=this.tasks.remove(uri)) != null) {
			task.listener = null;
			task.cancel(true);
		}
	}
	
	private void imageRequestComplete(Bitmap bitmap, Uri uri, Listener listener) {
		// The listener is called before the put; a bitmap larger than the whole cache is not put,
		// since the put would evict and recycle it at once.
		if (listener != null) {
			listener.imageLoaded(bitmap);
		}
		final int nbytes = Build.VERSION.SDK_INT < 12 ? bitmap.getRowBytes() * bitmap.getHeight() : bitmap.getByteCount();
		// Example: a 1000x1000 ARGB_8888 bitmap is 4000000 bytes, under a 16 MB limit, so it is
		// stored.
		if (nbytes <= cacheLimit) {
			memCache.put(uri.toString(), bitmap);
		}
		Dev.memlog("ImageCache added image size=%fmb (%fmb)", (float)nbytes/(1024f*1024f), (float)memCache.size()/(1024f*1024f));
		this.tasks.remove(uri);
	}

	private void imageRequestFailed(Uri uri, Listener listener) {
		if (listener != null) {
			listener.imageLoadFailed(uri);
		}
		this.tasks.remove(uri);
	}
}
