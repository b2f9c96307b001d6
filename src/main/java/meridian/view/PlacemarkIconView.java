/*
 * Shows a placemark as an icon with its name centered underneath, the name drawn twice so a light
 * outline sits behind the dark text. The constructor sizes the view from the icon: twice its
 * intrinsic width, and its height plus one laid-out block of text. onMeasure compares that natural
 * size with the parent's constraints. When a dimension is imposed or clamped, rebuild lays out the
 * text and icon again to fit the measured box. onDraw then paints the icon within its bounds and
 * the text below its bottom edge.
 */
package meridian.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.text.Layout;
import android.text.StaticLayout;
import android.text.TextPaint;
import android.text.TextUtils;
import android.view.View;

import meridian.model.Placemark;
import meridian.util.Dev;

public class PlacemarkIconView extends View {
	public Placemark placemark;
	private Drawable icon;
	private TextPaint glowPaint;
	private TextPaint textPaint;
	private StaticLayout textLayout;
	private StaticLayout textLayout2;
	/**
	 * Set in onMeasure whenever the parent imposes or clamps a dimension.
	 */
	private boolean needsRebuild = false;
	private int nativeWidth;
	private int nativeHeight;
	private Rect bitmapRect = new Rect();
	
	public PlacemarkIconView(Context context) {
		super(context);
	}
	
	public PlacemarkIconView(Context context, Placemark placemark, Drawable icon) {
		super(context);
		
		this.icon = icon;
		this.placemark = placemark;
		
		textPaint = new TextPaint(TextPaint.ANTI_ALIAS_FLAG);
		textPaint.setColor(0xFF333333);
		textPaint.setTypeface(Typeface.DEFAULT_BOLD);

		glowPaint = new TextPaint(TextPaint.ANTI_ALIAS_FLAG);
		glowPaint.setColor(0xaaffffff);
		glowPaint.setStyle(Paint.Style.STROKE);
		glowPaint.setStrokeWidth(1 * Dev.DENSITY);
		glowPaint.setTypeface(Typeface.DEFAULT_BOLD);
		
		textPaint.setTextSize(12 * Dev.DENSITY);
		glowPaint.setTextSize(12 * Dev.DENSITY);
		// A 32-pixel-wide icon gives a 64-pixel view, so the name may run to twice the icon width
		// before it is cut with an ellipsis.
		nativeWidth = icon.getIntrinsicWidth() * 2;
		// Reads placemark.name without a null check, so this constructor needs a non-null name;
		// both layouts use the same width and ellipsis so the outline lines up with the text.
		textLayout = new StaticLayout(this.placemark.name, 0,
                this.placemark.name.length(), textPaint,
                (int) nativeWidth, Layout.Alignment.ALIGN_CENTER, 1, 0, true,
                TextUtils.TruncateAt.END, nativeWidth);
		textLayout2 = new StaticLayout(this.placemark.name, 0,
                this.placemark.name.length(), glowPaint,
                (int) nativeWidth, Layout.Alignment.ALIGN_CENTER,1, 0, true,
                TextUtils.TruncateAt.END, nativeWidth);
		nativeHeight = (int) (icon.getIntrinsicHeight() + textLayout.getHeight());
		
		// A quarter of the width on each side keeps the icon at its own width and centered: with
		// 64 pixels the bounds run from 16 to 48.
		int rlPadding = nativeWidth/4;
		bitmapRect.set(rlPadding, 0, nativeWidth - rlPadding, icon.getIntrinsicHeight());
		icon.setBounds(bitmapRect);
	}

	protected void onDraw (Canvas canvas) {
		icon.draw(canvas);
		
		if (textLayout != null) {
			canvas.save();

			// Text starts at the icon's bottom edge.
			canvas.translate(0, bitmapRect.bottom);

			// draw the glow offset by one pixel behind the text
			canvas.translate(1, 1);
			textLayout2.draw(canvas);
			canvas.translate(-1, -1);
			textLayout.draw(canvas);
			canvas.restore();
		}
	}

	protected void onMeasure (int widthMeasureSpec, int heightMeasureSpec) {
		int width = View.MeasureSpec.getSize(widthMeasureSpec);
		int height = View.MeasureSpec.getSize(heightMeasureSpec);
		switch(View.MeasureSpec.getMode(widthMeasureSpec)){
			case View.MeasureSpec.AT_MOST:
				// The parent allows less than the natural width, so shrink to the limit and mark
				// for rebuild.
				if (nativeWidth > width) {
					nativeWidth = width;
					needsRebuild = true;
				} else {
					// Otherwise report the natural width rather than the full allowed maximum.
					width = (int)Math.ceil(nativeWidth);
				}
				break;
			case View.MeasureSpec.UNSPECIFIED:
				width = (int)Math.ceil(nativeWidth);
				break;
			// An exact size from the parent replaces the natural size and forces a rebuild.
			case View.MeasureSpec.EXACTLY:
				nativeWidth = width;
				needsRebuild = true;
				break;
		}
		
		
		switch(View.MeasureSpec.getMode(heightMeasureSpec)){
			case View.MeasureSpec.AT_MOST:
				if (nativeHeight > height) {
					nativeHeight = height;
					needsRebuild = true;
				} else {
					height = (int)Math.ceil(nativeHeight);
				}
				break;
			case View.MeasureSpec.UNSPECIFIED:
				height = (int)Math.ceil(nativeHeight);
				break;
			case View.MeasureSpec.EXACTLY:
				nativeHeight = height;
				needsRebuild = true;
				break;
		}
		
		if (needsRebuild) {
			// rebuild gets the final measured size, so the icon and text are fitted before
			// setMeasuredDimension reports it.
			rebuild(width, height);
		}
		
		setMeasuredDimension(width, height);
	}
	
	private void rebuild (int width, int height) {
		int bitmapHeight = height;
		// With no name there is no text block, and the icon gets the whole height.
		if (placemark.name != null && placemark.name.length() > 0) {
			// Text size scales with height: a 60px height gives 10px.
			textPaint.setTextSize(height / 6f);
			glowPaint.setTextSize(height / 6f);
			textLayout = new StaticLayout(this.placemark.name, 0,
	                this.placemark.name.length(), textPaint,
	                (int) width, Layout.Alignment.ALIGN_CENTER, 1, 0, true,
	                TextUtils.TruncateAt.END, width);
			textLayout2 = new StaticLayout(this.placemark.name, 0,
	                this.placemark.name.length(), glowPaint,
	                (int) width, Layout.Alignment.ALIGN_CENTER,1, 0, true,
	                TextUtils.TruncateAt.END, width);
			// The icon gets the height left after the text block, so a name that wraps to more
			// lines shrinks the icon.
			bitmapHeight = height - textLayout.getHeight();
		}
		
		// Same quarter padding as in the constructor, now taken from the measured width.
		int rlPadding = width/4;
		bitmapRect.set(rlPadding, 0, width - rlPadding, bitmapHeight);
		
		icon.setBounds(bitmapRect);
	}
	
}
