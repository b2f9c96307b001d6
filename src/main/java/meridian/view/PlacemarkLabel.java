/*
 * Map annotation that draws a small square marker and, below it, the placemark's name, centered
 * and outlined. All labels share one static anchor point, set by the first instance, and one pair
 * of paints created on the first draw, so every label looks and anchors alike. getX and getY
 * report the placemark's map coordinates rather than the view's position, while getCenterX and
 * getCenterY give the marker's offset inside the label. Touching a label records it in the static
 * hitPlacemark.
 */
package meridian.view;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PointF;
import android.graphics.Typeface;
import android.text.Layout;
import android.text.StaticLayout;
import android.text.TextPaint;
import android.text.TextUtils;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

import meridian.model.AnnotationView;
import meridian.model.Placemark;
import meridian.util.Dev;

public class PlacemarkLabel extends View implements AnnotationView {
	static TextPaint textPaint, glowPaint;
	private static PointF center;
	public static PlacemarkLabel hitPlacemark;
	private Placemark placemark;

	public PlacemarkLabel(Context context) {
		super(context);
		// At density 2 the label is 172 by 120 pixels and the anchor sits at (86, 8).
		setLayoutParams(new ViewGroup.LayoutParams((int)(86 * Dev.DENSITY), (int) (60 * Dev.DENSITY)));
		
		if (center == null) {
			center = new PointF((86 * Dev.DENSITY) / 2, 4 * Dev.DENSITY);
		}
	}

	public Placemark getPlacemark() {
		return placemark;
	}

	public void setPlacemark(Placemark placemark) {
		this.placemark = placemark;
	}

	@Override
	public float getX() {
		// Overrides View.getX, so callers get the placemark's coordinate, not the view's on-screen
		// left edge.
		return placemark.x;
	}

	@Override
	public float getY() {
		return placemark.y;
	}

	@Override
	public float getCenterX() {
		return center.x;
	}

	@Override
	public float getCenterY() {
		return center.y;
	}

	@Override
	@SuppressLint("DrawAllocation")
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		// The paints are static and built only once for all labels, on the first draw of any of
		// them.
		if (textPaint == null) {
			textPaint = new TextPaint(TextPaint.ANTI_ALIAS_FLAG);
			textPaint.setColor(0xFF333333);
			textPaint.setTextSize(12 * Dev.DENSITY);
			textPaint.setTypeface(Typeface.DEFAULT_BOLD);

			glowPaint = new TextPaint(TextPaint.ANTI_ALIAS_FLAG);
			glowPaint.setColor(0xaaffffff);
			glowPaint.setTextSize(12 * Dev.DENSITY);
			glowPaint.setStyle(Paint.Style.STROKE);
			glowPaint.setStrokeWidth(3 * Dev.DENSITY);
			glowPaint.setTypeface(Typeface.DEFAULT_BOLD);
		}
		float w = (float) getWidth();

		float dotsize = 3 * Dev.DENSITY;
		// The marker is a square reaching 3 dp each way from the anchor, outlined with the glow
		// paint first so the solid fill sits on top.
		canvas.drawRect(center.x - dotsize, center.y - dotsize, center.x
				+ dotsize, center.y + dotsize, glowPaint);
		canvas.drawRect(center.x - dotsize, center.y - dotsize, center.x
				+ dotsize, center.y + dotsize, textPaint);
		

				
		// Cuts the name to three widths of text, which the layouts below wrap at width w into
		// roughly three centered lines.
		CharSequence elllipsized = TextUtils.ellipsize(placemark.name, textPaint, w * 3,
				TextUtils.TruncateAt.END);
		canvas.save();
		// Text starts 10 dp from the top, below the marker.
		canvas.translate(0, 10 * Dev.DENSITY);
		StaticLayout textLayout2 = new StaticLayout(elllipsized, glowPaint,
				(int) w, Layout.Alignment.ALIGN_CENTER, 1, 0, false);
		textLayout2.draw(canvas);
		StaticLayout textLayout = new StaticLayout(elllipsized, textPaint,
				(int) w, Layout.Alignment.ALIGN_CENTER, 1, 0, false);
		textLayout.draw(canvas);
		canvas.restore();
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		// Records this label as the last one touched before the default handling runs, on every
		// event type and not only on taps.
		PlacemarkLabel.hitPlacemark = this;
		return super.onTouchEvent(event);
	}

}
