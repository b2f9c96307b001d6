/*
 * Recolors a grayscale bitmap toward a target color: the low byte of each pixel (its blue channel)
 * is read as a level, dark levels scale from black up to the color, light levels from the color up
 * to white, and alpha is kept.
 */
package meridian.view;

import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;

public class Tinting {
	public static Bitmap tint(Resources res, final int resId, int targetColor) {
		return tint(BitmapFactory.decodeResource(res, resId), targetColor);
	}

	public static Bitmap tint(final Bitmap srcArt, int targetColor) {
		final int r = Color.red(targetColor);
		final int g = Color.green(targetColor);
		final int b = Color.blue(targetColor);
		final int w = srcArt.getWidth();
		final int h = srcArt.getHeight();
		int[] pixels = new int[w * h];
		srcArt.getPixels(pixels, 0, w, 0, 0, w, h);
		// The source bitmap is recycled here, so callers must not use it after passing it in.
		srcArt.recycle();
		for (int i = 0, len = pixels.length; i < len; i++) {
			final int pixelVal = pixels[i];
			final int l = pixelVal & 0xff;
			// Worked values: level 0 gives 0, levels 127 and 128 both give the target channel, and
			// level 255 gives 255.
			final int nr = (l < 128) ? (int) Math.floor(r * l / 127) : 255 - (int) Math.ceil((255 - l) * (255 - r) / 127);
			final int ng = (l < 128) ? (int) Math.floor(g * l / 127) : 255 - (int) Math.ceil((255 - l) * (255 - g) / 127);
			final int nb = (l < 128) ? (int) Math.floor(b * l / 127) : 255 - (int) Math.ceil((255 - l) * (255 - b) / 127);
			pixels[i] = Color.argb(Color.alpha(pixelVal), nr, ng, nb);
		}
		return Bitmap.createBitmap(pixels, w, h, Bitmap.Config.ARGB_8888);
	}
}
