/*
 * Displays an image from a URI: http and https addresses are fetched through the app's image cache
 * with delayed retries, while other schemes go straight to ImageView's own loader. The cache
 * reports back through imageLoaded and imageLoadFailed, which share retryCount and failedToLoad
 * with loadImageURI. Attach, detach and onDraw keep the view in step with the cache, cancelling a
 * pending load when detached and fetching again when the drawable is missing or its bitmap was
 * recycled.
 */
package meridian.view;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.util.AttributeSet;
import android.widget.ImageView;

import meridian.model.App;
import meridian.util.ImageCache;

public class UriImageView extends ImageView implements ImageCache.Listener {

	/**
	 * With a limit of 5, a failing address gets one load plus five retries, six loads in all,
	 * before failedToLoad is set.
	 */
	private static final int MAX_RETRIES = 5;
	
	private int retryCount = 0;
	private boolean failedToLoad;
	private Uri imageUri;
	private BitmapFactory.Options bitmapOptions;

	public UriImageView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}
	public UriImageView(Context context) {
		this(context, null, 0);
	}
	public UriImageView(Context context, AttributeSet attrs) {
		this(context, attrs, 0);
	}
	
	public BitmapFactory.Options getBitmapOptions() {
		return bitmapOptions;
	}
	public void setBitmapOptions(BitmapFactory.Options bitmapOptions) {
		this.bitmapOptions = bitmapOptions;
	}
	
	@Override
	protected void onDetachedFromWindow() {
		if (imageUri != null)
			App.getImageCache(getContext()).cancelLoadForUri(imageUri);
		
		super.onDetachedFromWindow();
	}
	
	@Override
	protected void onAttachedToWindow() {
		if (imageUri != null && getDrawable() == null)
			loadImageURI(imageUri);
		
		super.onAttachedToWindow();
	}
	
	public Uri getImageUri() {
		return imageUri;
	}
	
	/**
	 * Sets the address and shows the given drawable without a fetch, first cancelling any pending
	 * load for the previous address.
	 */
	public void setImageUriWithoutLoading(Uri uri, Drawable drawable) {
		if (imageUri != null)
			App.getImageCache(getContext()).cancelLoadForUri(imageUri);

		imageUri = uri;
		
		setImageDrawable(drawable);
	}

	private void loadImageURI(final Uri url) {
		Bitmap b = App.getImageCache(getContext()).cachedImageForUri(url);
		if (b == null || b.isRecycled()) {
			// A fresh load resets the retry count and the failure flag.
			retryCount = 0;
			failedToLoad = false;
			App.getImageCache(getContext()).loadImageForUri(imageUri, this);
		}
		else
			imageLoaded(b);
	}
	
	@Override
	public void setImageURI(Uri url) {
		if (url == null) {
			setImageDrawable(null);
			imageUri = null;
			return;
		}
		
		if (!url.getScheme().equals("http") && !url.getScheme().equals("https")) {
			imageUri = url;
			super.setImageURI(url);
			return;
		}
		else if (url.equals(imageUri) && !loadDidFail())
			return;

		imageUri = url;
		setImageDrawable(null);
		loadImageURI(url);
	}
	
	@Override
	protected void onDraw(Canvas canvas) {
		Drawable d = getDrawable();
		if (d != null && d instanceof BitmapDrawable) {
			// A recycled bitmap cannot be drawn, so it is dropped and fetched again before
			// drawing.
			if (((BitmapDrawable)d).getBitmap().isRecycled()) {
				setImageDrawable(null);
				loadImageURI(imageUri);
			}
		}
		
		super.onDraw(canvas);
	}
	
	public boolean loadDidFail() { 
		return failedToLoad; 
	}

	@Override
	public void imageLoaded(Bitmap image) {
		retryCount = 0;
		setImageBitmap(image);
	}
	
	@Override
	public void imageLoadFailed(Uri url) {
		if (retryCount >= MAX_RETRIES) {
			retryCount = 0;
			failedToLoad = true;
			return;
		}
		
		retryCount++;
		final Uri lastURL = imageUri;
		postDelayed(new Runnable() {

			@Override
			public void run() {
				// Reference comparison: the retry is skipped if the address was replaced during
				// the one-second wait.
				if (lastURL == imageUri)
					App.getImageCache(getContext()).loadImageForUri(lastURL, UriImageView.this);
			}
			
		}, 1000);

	}
	
}
