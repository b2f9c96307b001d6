/*
 * Draws one row of a place list straight onto the canvas: a logo tile on the left, the place name
 * cut to fit, an optional distance line, a disclosure arrow on the right, and hairline edges.
 * setPlace supplies the data and works out the logo URI, and setStyle picks the layout.
 * onSizeChanged fixes the frame and arrow bounds, and onDraw lays out the rest for each frame. The
 * text and divider paints are static, so every row shares them, and they are created lazily on the
 * first draw.
 */
package meridian.app;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Typeface;
import android.net.Uri;
import android.text.TextPaint;
import android.text.TextUtils;
import android.view.View;
import android.widget.AbsListView;

import java.text.DecimalFormat;

import meridian.layout.LayoutHelper;
import meridian.model.App;
import meridian.model.AppInfo;
import meridian.model.Theme;
import meridian.server.MeridianUri;
import meridian.util.ColorTools;
import meridian.util.Dev;
import meridian.util.ImageCache;

public class PlaceListItemView extends View implements ImageCache.Listener {

	/**
	 * Only NEARBY changes what is drawn, adding a distance line; DEFAULT and NEARBYCURRENT draw
	 * the same single centered title.
	 */
	public enum Style {
		DEFAULT,
		NEARBY,
		NEARBYCURRENT,
	}
	
	private AppInfo place;
	private Style style;
	private RectF thumbRect, disclosureRect;
	private Rect frame, topEdge, bottomEdge;
	/**
	 * Shared by all rows, so the color and shadow are set again on every draw before use.
	 */
	private static TextPaint titlePaint, subtitlePaint;
	private static Paint topDividerPaint, bottomDividerPaint;
	private static int MARGIN = 8;
	/**
	 * Formats miles with at most one decimal place, e.g. 2500 m becomes 1.553 mi, which prints as
	 * "1.6 mi".
	 */
	private static DecimalFormat distanceFormat;
	private LayoutHelper lh;
	private Uri logoUri;


	public PlaceListItemView(Context context) {
		super(context);
		style = Style.DEFAULT;
		thumbRect = new RectF();
		disclosureRect = new RectF();
		frame = new Rect();
		topEdge = new Rect();
		bottomEdge = new Rect();
		if (distanceFormat == null) {
			distanceFormat = new DecimalFormat("#.# mi");
		}
		lh = new LayoutHelper(context);
		// Each row is 50 dp tall and as wide as the list.
		setLayoutParams(new AbsListView.LayoutParams(AbsListView.LayoutParams.MATCH_PARENT,
				lh.convertDPToPix(50)));
	}
	
	/**
	 * Cancels the load for the previous logo before this view is reused for another place; an
	 * empty or missing logo URL leaves logoUri null.
	 */
	public void setPlace(AppInfo place) {

		// cancel current logo load
		App.getImageCache(getContext()).cancelLoadForUri(logoUri);
		
		this.place = place;
		
		// convert logo URL to a Meridian URI, then an Android one
		String logoURL = place.theme.logoURLString;
		if (null != logoURL && logoURL.length() > 0)
			logoUri = MeridianUri.GAEImageUri(logoURL, 200, false);
		else logoUri = null;
	}
	
	public void setStyle(Style style) {
		this.style = style;
	}
	
	@Override
	public void imageLoaded(Bitmap image) {
		invalidate();
	}

	@Override
	public void imageLoadFailed(Uri uri) {
		
	}

	/**
	 * Right-aligns the disclosure arrow with a 10 px margin and centers it vertically; for w =
	 * 480, h = 100 and a 20 by 30 mask the bounds are 450, 35, 470, 65.
	 */
	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh) {
		super.onSizeChanged(w, h, oldw, oldh);
		
		// set frame for selected state
		frame.set(0, 0, w, h);
		
		int disclosureMargin = MARGIN + 2;
		
		Bitmap mask = Theme.meridianTheme(getContext()).listDisclosureMask;
		
		float l = w - disclosureMargin - mask.getWidth();
		float t = (h - mask.getHeight()) / 2;
		float r = l + mask.getWidth();
		float b = t + mask.getHeight();
		
		disclosureRect.set(l, t, r, b);
	}
	
	// need to invalidate on state change
	@Override
	protected void drawableStateChanged() {
	      // onDraw depends on isPressed, so the row has to redraw whenever its pressed state
	      // changes.
	      super.drawableStateChanged();
	      invalidate();
	  }

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		
		Theme mt = Theme.meridianTheme(getContext());
		
		
		// set up "static" paint shared among list items
		if (titlePaint == null) {
			titlePaint = new TextPaint();
			titlePaint.setTextSize(16 * Dev.DENSITY);
			titlePaint.setTypeface(Typeface.DEFAULT_BOLD);
			
			subtitlePaint = new TextPaint();
			subtitlePaint.setTextSize(14 * Dev.DENSITY);
			
			
			// hairlines
			topDividerPaint = new Paint();
			bottomDividerPaint = new Paint();
		}
		
		boolean inverted = isPressed();
		
		// thumbnail is a square of the view height, inset
		thumbRect.set(MARGIN / 2, MARGIN/2, getHeight() - MARGIN/2, getHeight() - MARGIN/2);
		// Ascent is negative, so descent + ascent gives the text height, which the next lines use
		// to center the baseline vertically.
		float titleHeight = Math.abs(titlePaint.getFontMetrics().descent + titlePaint.getFontMetrics().ascent);
		float x = thumbRect.width() + 20;
		float y = (getHeight() / 2) + (titleHeight / 2);
		float disclosureMargin = mt.listDisclosureMask.getWidth() + MARGIN * 2;
		
		// Moves the title up by one text height to make room for the distance line below it.
		if (style == Style.NEARBY) {
			y -= titleHeight;
			
		}
		// paint background, either selected highlight or list fill
		if (inverted) {
			// A pressed row draws the selected bitmap stretched over the frame; otherwise it fills
			// the whole canvas with the list background.
			canvas.drawBitmap(mt.listSelectedBackground, null, frame, null);
		}
		else {
			canvas.drawPaint(mt.listBackgroundPaint);
		}

		// draw logo
		place.theme.drawPlaceLogoTile(canvas, thumbRect, this);

		
		// draw title
		int titleColor, shadowColor;
		if (inverted) {
			titleColor = Color.WHITE;
		}
		else {
			titleColor = Color.parseColor("#596C7C");
		}
		if (inverted) {
			shadowColor = Color.BLACK;
		}
		else {
			shadowColor = Color.WHITE;
		}
		
		titlePaint.setColor(titleColor);
		titlePaint.setShadowLayer(1, 0, inverted ? -1 : 1, shadowColor);
		// Leaves room for the disclosure arrow and its margins; names wider than this end in an
		// ellipsis.
		float availableWidth = getWidth() - x - disclosureMargin;
		String truncated = (String) TextUtils.ellipsize(place.name, titlePaint, availableWidth, TextUtils.TruncateAt.END);
		canvas.drawText(truncated, x, y, titlePaint);
		
		if (style == Style.NEARBY) {
			// Places the distance baseline one text height plus 18 px below the title.
			y += 18 + titleHeight;
			subtitlePaint.setColor(inverted ? Color.WHITE : Color.BLACK);
			subtitlePaint.setShadowLayer(1, 0, inverted ? -1: 1, shadowColor);
			subtitlePaint.setTypeface(Typeface.DEFAULT_BOLD);

			// place.distance is treated as meters: 1609.344 m × 0.000621371192 ≈ 1.0, shown as "1
			// mi".
			double metersToMiles = 0.000621371192;
			String subtitle = distanceFormat.format(place.distance * metersToMiles);
			canvas.drawText(subtitle, x, y, subtitlePaint);
		}
		
		// draw disclosure
		canvas.drawBitmap(mt.listDisclosureMask, null, disclosureRect, 
				inverted ? mt.listSelectedDisclosurePaint : mt.listDisclosurePaint);
		
		// edges
		topEdge.set(0, 0, getWidth(), lh.convertDPToPix(1));
		bottomEdge.set(0, getHeight() - lh.convertDPToPix(1), getWidth(), getHeight());
		
		// Don't draw any edges on top of selected background
		if (!inverted) {
			topDividerPaint.setColor(ColorTools.gray(1.f, 1.0f));
	        bottomDividerPaint.setColor(ColorTools.gray(0.f, 0.075f));
	
	        canvas.drawRect(topEdge, topDividerPaint);
	        canvas.drawRect(bottomEdge, bottomDividerPaint);
		}
	}
}
