/*
 * Per-channel math on packed ARGB ints: an overlay blend of two colors, and a gray built from
 * white and opacity fractions in 0..1.
 */
package meridian.util;

import android.graphics.Color;

public class ColorTools
{
	public static int overlayColorwithColor(int rgb1, int rgb2) {

		int r1 = (rgb1 >> 16) & 0xFF;
		int g1 = (rgb1 >> 8) & 0xFF;
		int b1 = rgb1 & 0xFF;
		int r2 = (rgb2 >> 16) & 0xFF;
		int g2 = (rgb2 >> 8) & 0xFF;
		int b2 = rgb2 & 0xFF;
		int r, g, b, a;
		// Overlay with rgb1 as base: a dark base channel multiplies and a light one screens.
		// Example: r1=64, r2=200 gives 2*200*64/255 = 100 after integer division.
		r = (r1 < 128) ? (2 * r2 * r1 / 255) : (255 - 2 * (255 - r2) * (255 - r1) / 255);
		g = (g1 < 128) ? (2 * g2 * g1 / 255) : (255 - 2 * (255 - g2) * (255 - g1) / 255);
		b = (b1 < 128) ? (2 * b2 * b1 / 255) : (255 - 2 * (255 - b2) * (255 - b1) / 255);
		// Alpha is the mean of both alphas.
		a = ((rgb1 >>> 24) + (rgb2 >>> 24)) / 2;

		return a << 24 | (r << 16) & 0x00FF0000 | (g << 8) & 0x0000FF00 | b & 0x000000FF;

	}
	
	/**
	 * Returns a gray with the specified white and alpha components.
	 */
	public static int gray(float white, float opacity) {
		int alpha = Math.round(opacity * 255.0f);
		int gray = Math.round(white * 255.0f);
		int color = Color.argb(alpha, gray, gray, gray);
		return color;	
	}
}
