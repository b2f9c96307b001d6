/*
 * Stand-in for the Google Maps v1 add-on's MapView (outside code this build can't have), written from the
 * project's callers. No map renderer: a plain view on a Web Mercator grid of 256-pixel tiles that keeps centre,
 * zoom and overlays, pans by drag, offers taps to the overlays, and places child views at a point or a pixel.
 */
package com.google.android.maps;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Point;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.widget.ZoomControls;

import java.util.ArrayList;
import java.util.List;

/**
 * Centre and zoom are the state that MapController and a drag both change through moveTo, and
 * toPixels and fromPixels turn map points into view pixels and back, so overlay drawing, tap
 * handling and child layout all use one projection.
 */
public class MapView extends ViewGroup {
	private final List<Overlay> overlays = new ArrayList<Overlay>();
	private final MapController controller = new MapController(this);
	private ZoomControls zoomControls;
	GeoPoint center = new GeoPoint(0, 0);
	int zoom = 1;
	private float downX, downY, lastX, lastY;
	private boolean dragging;

	/**
	 * The API key is ignored here, unlike the add-on's MapView, which needs a valid key to load
	 * its map tiles; only this background colour shows under the overlays.
	 */
	public MapView(Context context, String apiKey) {
		super(context);
		setWillNotDraw(false);
		setBackgroundColor(Color.rgb(0xe8, 0xe4, 0xd8));
	}

	public MapController getController() {
		return controller;
	}

	public List<Overlay> getOverlays() {
		return overlays;
	}

	public GeoPoint getMapCenter() {
		return center;
	}

	/** Latitude seen from the top to the bottom edge, in microdegrees. */
	public int getLatitudeSpan() {
		double y = worldY(center), h = getHeight() / 2.0;
		return (int) Math.round((latitude(y - h) - latitude(y + h)) * 1E6);
	}

	/** Longitude seen from the left to the right edge, in microdegrees. */
	public int getLongitudeSpan() {
		return (int) Math.round(getWidth() * 360.0 / worldSize() * 1E6);
	}

	public void setBuiltInZoomControls(boolean on) {
		if (on && zoomControls == null) {
			zoomControls = new ZoomControls(getContext());
			zoomControls.setOnZoomInClickListener(new OnClickListener() {
				public void onClick(View v) {
					controller.setZoom(zoom + 1);
				}
			});
			zoomControls.setOnZoomOutClickListener(new OnClickListener() {
				public void onClick(View v) {
					controller.setZoom(zoom - 1);
				}
			});
			addView(zoomControls);
		}
		if (zoomControls != null) {
			zoomControls.setVisibility(on ? VISIBLE : GONE);
		}
	}

	void moveTo(GeoPoint point, int zoomLevel) {
		center = point;
		zoom = zoomLevel;
		requestLayout();
		invalidate();
	}

	private double worldSize() {
		return 256.0 * (1 << zoom);
	}

	private double worldX(GeoPoint p) {
		return (p.getLongitudeE6() / 1E6 + 180) / 360 * worldSize();
	}

	private double worldY(GeoPoint p) {
		double lat = Math.toRadians(p.getLatitudeE6() / 1E6);
		return (1 - Math.log(Math.tan(lat) + 1 / Math.cos(lat)) / Math.PI) / 2 * worldSize();
	}

	private double latitude(double worldY) {
		return Math.toDegrees(Math.atan(Math.sinh(Math.PI * (1 - 2 * worldY / worldSize()))));
	}

	/** The view pixel where a point lies. */
	Point toPixels(GeoPoint p) {
		return new Point((int) Math.round(worldX(p) - worldX(center) + getWidth() / 2.0),
				(int) Math.round(worldY(p) - worldY(center) + getHeight() / 2.0));
	}

	/** The point that lies under a view pixel. */
	GeoPoint fromPixels(float x, float y) {
		double wx = worldX(center) + x - getWidth() / 2.0, wy = worldY(center) + y - getHeight() / 2.0;
		return new GeoPoint((int) Math.round(latitude(wy) * 1E6), (int) Math.round((wx / worldSize() * 360 - 180) * 1E6));
	}

	@Override
	protected void dispatchDraw(Canvas canvas) {
		for (Overlay overlay : overlays) {
			overlay.draw(canvas, this, true);
			overlay.draw(canvas, this, false);
		}
		super.dispatchDraw(canvas);
	}

	@Override
	public boolean onTouchEvent(MotionEvent e) {
		switch (e.getAction()) {
		case MotionEvent.ACTION_DOWN:
			downX = lastX = e.getX();
			downY = lastY = e.getY();
			dragging = false;
			return true;
		case MotionEvent.ACTION_MOVE:
			int slop = ViewConfiguration.get(getContext()).getScaledTouchSlop();
			dragging |= Math.abs(e.getX() - downX) > slop || Math.abs(e.getY() - downY) > slop;
			if (dragging) {
				moveTo(fromPixels(getWidth() / 2f - (e.getX() - lastX), getHeight() / 2f - (e.getY() - lastY)), zoom);
				lastX = e.getX();
				lastY = e.getY();
			}
			return true;
		case MotionEvent.ACTION_UP:
			if (!dragging) {
				GeoPoint p = fromPixels(e.getX(), e.getY());
				for (int i = overlays.size() - 1; i >= 0 && !overlays.get(i).onTap(p, this); i--) {
				}
				invalidate();
			}
			return true;
		}
		return super.onTouchEvent(e);
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		measureChildren(widthMeasureSpec, heightMeasureSpec);
		setMeasuredDimension(getDefaultSize(getSuggestedMinimumWidth(), widthMeasureSpec),
				getDefaultSize(getSuggestedMinimumHeight(), heightMeasureSpec));
	}

	@Override
	protected void onLayout(boolean changed, int l, int t, int r, int b) {
		for (int i = 0; i < getChildCount(); i++) {
			View child = getChildAt(i);
			int w = child.getMeasuredWidth(), h = child.getMeasuredHeight();
			int x = 0, y = 0, align = Gravity.TOP | Gravity.LEFT;
			if (child == zoomControls) {
				x = getWidth() / 2;
				y = getHeight();
				align = LayoutParams.BOTTOM_CENTER;
			} else if (child.getLayoutParams() instanceof LayoutParams) {
				LayoutParams lp = (LayoutParams) child.getLayoutParams();
				Point p = lp.mode == LayoutParams.MODE_MAP && lp.point != null ? toPixels(lp.point) : new Point();
				x = p.x + lp.x;
				y = p.y + lp.y;
				align = lp.alignment;
			}
			int horizontal = align & Gravity.HORIZONTAL_GRAVITY_MASK, vertical = align & Gravity.VERTICAL_GRAVITY_MASK;
			x -= horizontal == Gravity.CENTER_HORIZONTAL ? w / 2 : horizontal == Gravity.RIGHT ? w : 0;
			y -= vertical == Gravity.CENTER_VERTICAL ? h / 2 : vertical == Gravity.BOTTOM ? h : 0;
			child.layout(x, y, x + w, y + h);
		}
	}

	/** Places a child view at a map point (MODE_MAP) or a view pixel (MODE_VIEW), offset by x, y and aligned. */
	public static class LayoutParams extends ViewGroup.LayoutParams {
		public static final int MODE_MAP = 0;
		public static final int MODE_VIEW = 1;
		public static final int BOTTOM_CENTER = Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL;
		public int mode;
		public GeoPoint point;
		public int x;
		public int y;
		public int alignment;

		public LayoutParams(int width, int height, GeoPoint point, int x, int y, int alignment) {
			super(width, height);
			this.mode = MODE_MAP;
			this.point = point;
			this.x = x;
			this.y = y;
			this.alignment = alignment;
		}
	}
}
