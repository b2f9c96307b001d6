/*
 * Stand-in for the Google Maps v1 add-on's ItemizedOverlay (outside code this build can't have), written from the
 * project's callers: it draws a marker at each item and passes a tap on a marker to onTap(index).
 */
package com.google.android.maps;

import android.graphics.Canvas;
import android.graphics.Point;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;

import java.util.ArrayList;
import java.util.List;

public abstract class ItemizedOverlay<Item extends OverlayItem> extends Overlay {
	private final Drawable marker;
	private final List<Item> items = new ArrayList<Item>();

	public ItemizedOverlay(Drawable defaultMarker) {
		marker = defaultMarker;
	}

	/** Sets the drawable's bounds so that its bottom centre stands on the item's point. */
	protected static Drawable boundCenterBottom(Drawable d) {
		int w = d.getIntrinsicWidth(), h = d.getIntrinsicHeight();
		d.setBounds(-w / 2, -h, w - w / 2, 0);
		return d;
	}

	protected abstract Item createItem(int i);

	public abstract int size();

	/** Reads the items afresh through size() and createItem(). */
	protected final void populate() {
		items.clear();
		for (int i = 0; i < size(); i++) {
			items.add(createItem(i));
		}
	}

	protected boolean onTap(int index) {
		return false;
	}

	@Override
	public void draw(Canvas canvas, MapView mapView, boolean shadow) {
		// The shadow pass draws nothing here. The Maps add-on draws each marker's shadow in it.
		if (shadow) {
			return;
		}
		for (Item item : items) {
			Point p = mapView.toPixels(item.getPoint());
			canvas.save();
			canvas.translate(p.x, p.y);
			marker.draw(canvas);
			canvas.restore();
		}
	}

	/** Taps the nearest item whose marker holds the tapped point. */
	@Override
	public boolean onTap(GeoPoint p, MapView mapView) {
		Point tap = mapView.toPixels(p);
		Rect bounds = marker.getBounds();
		int nearest = -1;
		long best = Long.MAX_VALUE;
		for (int i = 0; i < items.size(); i++) {
			Point q = mapView.toPixels(items.get(i).getPoint());
			int dx = tap.x - q.x, dy = tap.y - q.y;
			long d = (long) dx * dx + (long) dy * dy;
			if (bounds.contains(dx, dy) && d < best) {
				best = d;
				nearest = i;
			}
		}
		return nearest >= 0 && onTap(nearest);
	}
}
