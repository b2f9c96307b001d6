/*
 * Shows a remote http or https image as the button's background, fetched through the app's image
 * cache, and builds a pressed look by darkening a copy of the bitmap. setImageURI records the
 * address and uses a cached bitmap if one is there, else starts a load that reports back to this
 * view as listener through imageLoaded. Detaching cancels a pending load for the current address,
 * and reattaching with no background starts it again.
 */
package meridian.view;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.StateListDrawable;
import android.net.Uri;
import android.os.Build;
import android.widget.Button;

import meridian.model.App;
import meridian.util.ImageCache;

public class UriImageButton extends Button implements ImageCache.Listener {

	private Uri imageUri;
	
	/**
	 * Filter lays translucent black (alpha 100 of 255) over opaque pixels only, so transparent
	 * areas stay transparent.
	 */
	Paint darkenPaint = new Paint();
	
	public UriImageButton(Context context) {
		this(context, null);
	}

	public UriImageButton(Context context, Uri url) {
		super(context);
		
		setImageURI(url);
		
		darkenPaint.setColorFilter(new PorterDuffColorFilter(Color.argb(100, 0, 0, 0), PorterDuff.Mode.SRC_ATOP));
	}
	
	@Override
	protected void onDetachedFromWindow() {
		if (imageUri != null)
			App.getImageCache(getContext()).cancelLoadForUri(imageUri);
		
		super.onDetachedFromWindow();
	}
	
	@Override
	protected void onAttachedToWindow() {
		if (imageUri != null && getBackground() == null)
			loadImageURI(imageUri);
		
		super.onAttachedToWindow();
	}

	private void loadImageURI(Uri url) {
		Bitmap b = App.getImageCache(getContext()).cachedImageForUri(url);
		// A recycled bitmap can no longer be drawn, so it counts as a cache miss.
		if (b == null || b.isRecycled())
			App.getImageCache(getContext()).loadImageForUri(imageUri, this);
		else
			imageLoaded(b);
	}

	@SuppressLint("NewApi")
	private void setImageDrawable(Drawable d) {
		// setBackground exists only from Jelly Bean on, so older releases use the older call.
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN)
	        setBackgroundDrawable(d);
	    else
	        setBackground(d);
	}
	
	public void setImageURI(Uri url) {
		if (url == null) {
			setImageDrawable(null);
			imageUri = null;
			return;
		}
		
		// Other schemes leave the current image and address unchanged.
		if (!url.getScheme().equals("http") && !url.getScheme().equals("https"))
			return;
		if (url.equals(imageUri))
			return;

		imageUri = url;
		// Clears the old image so it does not show while the new one loads.
		setImageDrawable(null);
		
		loadImageURI(url);
	}

	@Override
	public void imageLoaded(Bitmap bitmap) {
		if (bitmap == null) {
			setImageDrawable(null);
			return;
		}

		// darken it to signify a tap
		Bitmap b = Bitmap.createBitmap(bitmap.getWidth(), bitmap.getHeight(), Bitmap.Config.ARGB_8888);
		
		Canvas c = new Canvas(b);
		c.drawBitmap(bitmap, 0, 0, darkenPaint);
		
		BitmapDrawable unpressed = new BitmapDrawable(getContext().getResources(), bitmap);
		BitmapDrawable pressed = new BitmapDrawable(getContext().getResources(), b);
		
		StateListDrawable d = new StateListDrawable();
		// StateListDrawable uses the first matching entry and the empty set matches every state,
		// so the pressed entry must come first.
		d.addState(PRESSED_ENABLED_STATE_SET, pressed);
		d.addState(EMPTY_STATE_SET, unpressed);
		
		setImageDrawable(d);
	}

	@Override
	public void imageLoadFailed(Uri url) {
		// nothing
	}
	
}
