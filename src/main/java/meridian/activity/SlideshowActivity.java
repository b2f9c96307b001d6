/*
 * Shows a list of images one at a time inside a MapView, with left and right buttons to step
 * through them and a caption for each. Callers build the launching Intent with createIntent, which
 * stores the image list and start index as extras; onCreate reads them back and calls
 * setCurrentSlide. Each slide change clears the map, starts a background DownloadImageTask for the
 * image URI and shows a loading view. When the download finishes, onImageDownloadComplete recycles
 * the previous bitmap and shows the new one as the map, or shows a message if the result is null.
 */
package meridian.activity;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.RelativeLayout;
import android.widget.TextView;

import java.io.Serializable;
import java.util.List;

import meridian.MeridianSDKOverlayLayoutParams;
import meridian.lib.R;
import meridian.model.App;
import meridian.model.Image;
import meridian.model.MapInfo;
import meridian.model.Placemark;
import meridian.util.Dev;
import meridian.util.Net;
import meridian.util.ViewServer;
import meridian.view.InfoView;
import meridian.view.LoadingView;
import meridian.view.MapView;
import meridian.view.MapViewListener;
import meridian.view.PlacemarkLabel;

public class SlideshowActivity extends Activity implements MapViewListener {

	/**
	 * Intent extra keys written by createIntent and read in onCreate.
	 */
	public static final String START_INDEX = "meridian.StartIndex";
	public static final String IMAGES = "meridian.Images";

	private ViewGroup layout;
	private MapView mapView;
	private RelativeLayout controls;
	private ImageButton leftButton;
	private ImageButton rightButton;
	private TextView caption;

	/**
	 * Read from the IMAGES extra in onCreate; setCurrentSlide and getImage index into it with
	 * currentSlideIndex.
	 */
	private List<Image> images;
	private int currentSlideIndex;
	/**
	 * The bitmap shown in mapView, owned here: it is recycled when the next download completes and
	 * in onDestroy.
	 */
	private Bitmap currentImage;

	/**
	 * Fetches one bitmap with Net.getBitmap off the main thread and hands it back on the main
	 * thread; only the first URI given to execute is used.
	 */
	private class DownloadImageTask extends AsyncTask<Uri, Integer, Bitmap> {

		@Override
		protected Bitmap doInBackground(Uri... params) {
			return Net.getBitmap(params[0]);
		}

		@Override
		protected void onPostExecute(Bitmap result) {
			onImageDownloadComplete(result);
		}
	}
	/**
	 * The latest started download; setCurrentSlide cancels it before starting another, and
	 * onDestroy cancels it.
	 */
	private DownloadImageTask downloadTask;

	/**
	 * The list is cast to Serializable, so a List implementation that is not serializable throws
	 * ClassCastException here.
	 */
	public static Intent createIntent(App app, List<Image> images, int startIndex) {
		return new Intent(app.getContext(), SlideshowActivity.class)
			.putExtra(IMAGES, (Serializable) images)
			.putExtra(START_INDEX, startIndex);
	}

	/**
	 * Starts the slideshow at the first image.
	 */
	public static Intent createIntent(App app, List<Image> images) {
		return createIntent(app, images, 0);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		if (Dev.DEBUG)
			ViewServer.get(this).addWindow(this);

		setContentView(R.layout.mr_slideshow);

		images = (List<Image>) getIntent().getSerializableExtra(IMAGES);
		currentSlideIndex = getIntent().getIntExtra(START_INDEX, 0);

		layout = (ViewGroup)findViewById(R.id.mr_layout);
		controls = (RelativeLayout)findViewById(R.id.mr_controls);
		mapView = (MapView)findViewById(R.id.mr_mapView);
		leftButton = (ImageButton)findViewById(R.id.mr_leftButton);
		rightButton = (ImageButton)findViewById(R.id.mr_rightButton);
		caption = (TextView)findViewById(R.id.mr_caption);

		// Removes the map's padding and hides its extra controls, leaving the slide image and zoom
		// controls.
		mapView.overridePadding(0);
		mapView.setMapViewListener(this);
		mapView.getMapButtonsController().setExtraControlsVisible(false);

		setCurrentSlide();
	}

	@Override
	protected void onResume() {
		super.onResume();

		if (Dev.DEBUG)
			ViewServer.get(this).setFocusedWindow(this);

		// Zoom controls are shown while resumed and hidden again in onPause.
		mapView.getMapButtonsController().getZoomControls().setVisibility(View.VISIBLE);
	}

	@Override
	protected void onPause() {
		super.onPause();
		mapView.getMapButtonsController().getZoomControls().setVisibility(View.GONE);
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();

		if (Dev.DEBUG)
			ViewServer.get(this).removeWindow(this);

		mapView.clean();

		// The isRecycled check keeps a bitmap from being recycled twice.
		if (currentImage != null && !currentImage.isRecycled())
			currentImage.recycle();

		if (downloadTask != null) {
			downloadTask.cancel(true);
			downloadTask = null;
		}
	}

	private void setCurrentSlide() {
		// Clears the previous slide's picture so it isn't shown while the new one loads.
		mapView.setMap(new MapInfo());

		// Arrows hide at the ends: with 3 images, index 0 shows only the right button, index 2
		// only the left, index 1 both.
		leftButton.setVisibility(currentSlideIndex > 0 ? View.VISIBLE : View.GONE);
		rightButton.setVisibility(currentSlideIndex < images.size() - 1 ? View.VISIBLE : View.GONE);

		Image image = getImage();

		// Null only when the image list is empty.
		if (image != null) {
			caption.setText(image.caption);
			// An empty caption hides the caption view instead of showing a blank bar.
			caption.setVisibility(image.caption.length() > 0 ? View.VISIBLE : View.GONE);

			// A cancelled AsyncTask does not run onPostExecute, so an older slide's late result
			// cannot replace this slide's image.
			if (downloadTask != null)
				downloadTask.cancel(true);

			downloadTask = (DownloadImageTask) new DownloadImageTask().execute(image.getUri());
			LoadingView.showInView(layout, LoadingView.WHITE_LARGE);
		} else {
			caption.setVisibility(View.GONE);
			LoadingView.hideInView(layout);
		}
	}

	private Image getImage() {
		// Returns null for an empty list; otherwise it relies on currentSlideIndex being in range,
		// which the hidden arrow buttons keep.
		return images.size() > 0 ? images.get(currentSlideIndex) : null;
	}

	/**
	 * Runs on the main thread from onPostExecute; a null bitmap means the download failed.
	 */
	public void onImageDownloadComplete(Bitmap image) {
		LoadingView.hideInView(layout);

		if (currentImage != null) {
			currentImage.recycle();
			currentImage = null;
		}

		if (image != null) {
			currentImage = image;
			// The downloaded bitmap becomes the map image, so the map view's panning and zooming
			// apply to the slide.
			mapView.setMap(new MapInfo(image));
		} else {
			mapView.setMap(new MapInfo());
			InfoView.showInView(layout, InfoView.WHITE, getString(R.string.mr_slide_show_not_loaded));
		}
	}

	/**
	 * Steps back one slide and reloads; setCurrentSlide hides the left button at index 0.
	 */
	public void leftClick(View v) {
		currentSlideIndex--;
		setCurrentSlide();
	}

	/**
	 * Steps forward one slide; the right button is hidden on the last image.
	 */
	public void rightClick(View v) {
		currentSlideIndex++;
		setCurrentSlide();
	}

	/**
	 * The remaining MapViewListener callbacks are empty or return fixed values: only the plain tap
	 * is used.
	 */
	@Override
	public void onMapViewLayout() {}

	@Override
	public void onMapChanged(MapInfo map) {}

	@Override
	public void onMapViewClick(float x, float y) {}

	@Override
	public void onMapViewClick() {
		// Uses the controls' visibility as the toggle state, so the zoom controls and the
		// arrow/caption panel always flip together.
		int visibility = controls.getVisibility() == View.VISIBLE ? View.GONE : View.VISIBLE;
		mapView.getMapButtonsController().getZoomControls().setVisibility(visibility);
		controls.setVisibility(visibility);
	}

	@Override
	public void onMapViewDestinationButtonClick() {}

	@Override
	public boolean onMapViewPlacemarkClick(Placemark pm) {
		return true;
	}

	@Override
	public void onMapViewAbortCompass() {}

	@Override
	public void onMapMatrixChanged(Matrix matrix) {}

	@Override
	public MapInfo mapForIdentifier(String identifier) {
		return null;
	}

	@Override
	public PlacemarkLabel overlayForPlacemark(Placemark pm, View parent, MeridianSDKOverlayLayoutParams params) {
		return null;
	}
}
