package meridian.model;

import android.graphics.RectF;

class RectUtil {
	/**
	 * Returns an empty rect; the string is not parsed.
	 * @param s
	 * @return
	 */
	public static RectF fromString(String s) {
		
		// The result is always an empty rect, whatever s contains.
		RectF r = new RectF();
		
		return r;
	}
}
