/*
 * Shows a horizontally swiping, self-advancing banner of places, one slide per place with its
 * theme image, a logo tile and the place name. The adapter reports many times more pages than
 * places and maps each page back with a modulo, so the pager seems to loop. A Handler runnable
 * moves one page forward every interval while the fragment is resumed, and a fling stops it. Taps
 * are detected by a GestureDetector fed from the pager's touch listener and passed to the launch
 * delegate with the place under the current page.
 */
package meridian.app;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.text.TextPaint;
import android.view.GestureDetector;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import java.util.ArrayList;
import java.util.List;

import meridian.layout.LayoutHelper;
import meridian.model.AppInfo;
import meridian.server.MeridianUri;
import meridian.util.ColorTools;
import meridian.util.Dev;
import meridian.util.Geom;
import meridian.util.ImageCache;
import meridian.view.UriImageView;

@SuppressLint("ValidFragment")
public class PlaceSlideshowFragment extends Fragment {
	/**
	 * Height of the pager in dp, converted to pixels in onCreateView.
	 */
	private static final int SLIDE_HEIGHT = 180;
	private static final int TILE_SIZE = 60;

	private static final long SLIDE_INTERVAL = 6000;
	/**
	 * Example: 3 places give 300 pages, and page 151 shows place 151 % 3 = 1.
	 */
	private static final int SLIDE_MULTIPLIER = 100;

	/**
	 * Shared by every slide; each is built on the first draw, and after that only its bounds are
	 * set per slide.
	 */
	private static GradientDrawable slideGradient;
	private static Paint slideTitlePaint;

	private List<AppInfo> places = new ArrayList<AppInfo>();
	private LayoutHelper lh;
	private ViewPager pager;
	private GestureDetector tapGestureDetector;

	private Handler handler = new Handler();
	private Runnable runnable = new Runnable() {
		public void run() {

			// Advances by one page; on the last page, index places*100-1, it jumps back to 0, and
			// with no places max is -1 so it stays at 0. Posting itself again keeps the loop going
			// until removeCallbacks runs.
			int pos = pager.getCurrentItem();
			int max = places.size() * SLIDE_MULTIPLIER - 1;
			if (pos >= max) {
				pos = 0;
			} else {
				pos++;
			}

			pager.setCurrentItem(pos, true);

			handler.postDelayed(runnable, SLIDE_INTERVAL);
		}
	};

	/**
	 * Receives the place of the current page when a single tap is confirmed.
	 */
	private AutoLaunchDelegate launchDelegate;

	public PlaceSlideshowFragment(AutoLaunchDelegate launchDelegate) {
		super();
		this.launchDelegate = launchDelegate;
	}

	@SuppressLint("NewApi")
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

		lh = new LayoutHelper(getActivity());

		pager = new ViewPager(getActivity());
		pager.setAdapter(new PlaceSlideAdapter());
		pager.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.FILL_PARENT, lh.convertDPToPix(SLIDE_HEIGHT)));

		tapGestureDetector = new GestureDetector(new TapGestureListener());
		pager.setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {

				// Stops parent views from intercepting the gesture so horizontal swipes reach the
				// pager.
				if (event.getAction() == MotionEvent.ACTION_DOWN && v instanceof ViewGroup) {
					((ViewGroup) v).requestDisallowInterceptTouchEvent(true);
				}

				tapGestureDetector.onTouchEvent(event);
				// Returning false lets the pager still handle the event for paging, while the
				// detector only watches it.
				return false;
			}
		});

		return pager;
	}

	@Override
	public void onResume() {
		super.onResume();
		// Auto-advance starts only after a full interval, not at the moment of resume.
		handler.postDelayed(runnable, SLIDE_INTERVAL);
	}

	@Override
	public void onPause() {
		super.onPause();
		// Removing the callback here keeps the runnable from firing while the fragment is paused.
		stopAdvancing();
	}

	private void stopAdvancing() {
		if (handler != null) {
			handler.removeCallbacks(runnable);
		}
	}

	/**
	 * Needs onCreateView to have run, since it notifies the pager's adapter; a null list is
	 * ignored and the given list is kept by reference.
	 */
	public void setPlaces(List<AppInfo> newPlaces) {
		if (newPlaces != null) {
			places = newPlaces;
			pager.getAdapter().notifyDataSetChanged();
		}
	}

	private class PlaceSlideAdapter extends PagerAdapter {

		@Override
		public int getCount() {
			return places.size() * SLIDE_MULTIPLIER;
		}

		@Override
		public boolean isViewFromObject(View view, Object obj) {
			return view == obj;
		}

		@Override
		public Object instantiateItem(ViewGroup container, int position) {
			// Folds the virtual page index back onto the list of places.
			int actualPosition = position % places.size();
			AppInfo info = places.get(actualPosition);
			PlaceSlide slide = new PlaceSlide(getActivity(), info);
			container.addView(slide);
			return slide;
		}

		@Override
		public void destroyItem(ViewGroup container, int position, Object object) {
			// The object returned by instantiateItem is the view itself, which isViewFromObject
			// relies on.
			container.removeView((View) object);
		}
	}

	private class PlaceSlide extends UriImageView {

		private AppInfo place;
		private LogoListener logoListener;
		private RectF tileRect;

		public PlaceSlide(Context context, AppInfo place) {
			super(context);

			this.place = place;

			logoListener = new LogoListener(this);

			this.setScaleType(ImageView.ScaleType.CENTER_CROP);
			this.setImageURI(MeridianUri.GAEImageUri(place.theme.imageURLString, getWidth()));
		}

		@Override
		protected void onSizeChanged(int w, int h, int oldw, int oldh) {
			super.onSizeChanged(w, h, oldw, oldh);

			RectF frame = new RectF(0, 0, w, h);
			// Centers a 60dp square tile and lifts it 15dp above the middle, leaving room for the
			// title drawn under it.
			tileRect = Geom.rectCenteredInRect(frame, lh.convertDPToPix(TILE_SIZE), lh.convertDPToPix(TILE_SIZE));
			tileRect.offset(0, lh.convertDPToPix(-15));
		}

		@Override
		protected void onDraw(Canvas canvas) {
			super.onDraw(canvas);

			if (place != null) {

				// BOTTOM_TOP puts the first color at the bottom edge, fading toward the second one
				// at 70% of the height.
				if (slideGradient == null) {
					slideGradient = new GradientDrawable(GradientDrawable.Orientation.BOTTOM_TOP, new int[] { ColorTools.gray(0.0f, 0.7f), ColorTools.gray(0.0f, 0.0f) });
				}

				// Bottom 30% gradient fill
				slideGradient.setBounds(0, (int) (getHeight() * 0.7), getWidth(), getHeight());
				slideGradient.draw(canvas);

				// Draw centered logo tile
				place.theme.drawPlaceLogoTile(canvas, tileRect, logoListener);

				// Title
				if (slideTitlePaint == null) {
					slideTitlePaint = new TextPaint();
					slideTitlePaint.setStyle(Paint.Style.FILL);
					// Text size is scaled by Dev.DENSITY so the title keeps its size across
					// screens.
					slideTitlePaint.setTextSize(16.0f * Dev.DENSITY);
					slideTitlePaint.setTypeface(Typeface.DEFAULT_BOLD);
					slideTitlePaint.setColor(Color.WHITE);
					slideTitlePaint.setShadowLayer(1.0f, 0, 1.0f, Color.BLACK);
					slideTitlePaint.setTextAlign(Paint.Align.CENTER);
				}

				// Draw centered under logo tile
				float titleY = tileRect.bottom + 30;
				// titleY sits 30 plain pixels below the tile, not scaled by density; CENTER
				// alignment makes titleX the midpoint of the text.
				float titleX = getWidth() / 2;
				canvas.drawText(place.name, titleX, titleY, slideTitlePaint);
			}
		}

		/**
		 * Invalidates the slide once the logo bitmap arrives so onDraw repaints with it; a failed
		 * load leaves the slide as already drawn.
		 */
		private class LogoListener implements ImageCache.Listener {
			private UriImageView delegate;

			public LogoListener(UriImageView delegate) {
				this.delegate = delegate;
			}

			public void imageLoaded(Bitmap image) {
				delegate.invalidate();
			}

			public void imageLoadFailed(Uri uri) {
			}
		}
	}

	private class TapGestureListener extends GestureDetector.SimpleOnGestureListener {
		@Override
		public boolean onSingleTapConfirmed(MotionEvent e) {

			// Nothing to open while no places are loaded
			if (places.isEmpty()) {
				return false;
			}

			// Uses the same modulo mapping as the adapter, so the tap opens the place shown on
			// screen.
			int pos = pager.getCurrentItem();
			int actualPos = pos % places.size();
			AppInfo info = places.get(actualPos);
			launchDelegate.launchAppDetail(info);

			return false;
		}

		@Override
		public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
			// After a fling the slideshow stays still until onResume posts the runnable again.
			stopAdvancing();
			return super.onFling(e1, e2, velocityX, velocityY);
		}
	}
}
