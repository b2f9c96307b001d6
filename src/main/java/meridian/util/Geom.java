/*
 * Rectangle helpers for layout: a view's bounds at the origin, a same-size test, centering a size
 * inside a rectangle, and aspect-preserving resizing.
 */
package meridian.util;

import android.graphics.RectF;
import android.view.View;

public class Geom {
	public static RectF rect(View v)
	{
		return new RectF(0, 0, v.getWidth(), v.getHeight());
	}

	public static RectF rectCenteredInRect(RectF r, float width, float height)
	{
		RectF rect = new RectF();

		// Offsets are rounded: centering width 30 in a rect 101 wide at 0 gives left 36, since
		// 35.5 rounds up.
		rect.left = r.left + Math.round((r.width() - width)/2);
		rect.top = r.top + Math.round((r.height() - height)/2);
		rect.right = rect.left + width;
		rect.bottom = rect.top + height;

		return rect;
	}
	
	public static boolean equalSize (RectF r1, RectF r2) {
		return r1.width() == r2.width() && r1.height() == r2.height();
	}
	
	public static void resize (RectF rectToResize, RectF resizeRect, boolean uniformFill) {
		if (Geom.equalSize(rectToResize, resizeRect))
			return;
		float currentRatio = rectToResize.width() / rectToResize.height();
		float resizeRectRatio = resizeRect.width() / resizeRect.height();
		// true picks the scale that covers resizeRect, false the one that fits inside it: 200x100
		// into 100x100 gives 200x100 when filling and 100x50 when fitting.
		boolean needToFillHorizontally = (uniformFill == true ? currentRatio < resizeRectRatio : currentRatio > resizeRectRatio);
		if (needToFillHorizontally)
			rectToResize.set(rectToResize.left, rectToResize.top, resizeRect.width(), resizeRect.width() / currentRatio);
		else
			rectToResize.set(rectToResize.left, rectToResize.top, resizeRect.height() * currentRatio, resizeRect.height());
	}

}
