/*
 * Maps a JSON decorator's "type" string to one of six integer constants and keeps its "text";
 * unknown or missing types become PLAIN.
 */
package meridian.model;

import org.json.JSONObject;

public class Decorator {
	public static final int PLAIN = 0;
	public static final int BADGE = 1;
	public static final int BADGE_GOOD = 2;
	public static final int BADGE_BAD = 3;
	public static final int BADGE_PROMO = 4;
	public static final int BADGE_FEATURED = 5;

	public final int type;
	public final String text;

	public Decorator(JSONObject o) {
		String typeString = o.optString("type");
		// Matching is exact and case-sensitive, so "Badge" yields PLAIN.
		if (typeString.equals("badge")) {
			type = BADGE;
		} else if (typeString.equals("badge_good")) {
			type = BADGE_GOOD;
		} else if (typeString.equals("badge_bad")) {
			type = BADGE_BAD;
		} else if (typeString.equals("badge_promo")) {
			type = BADGE_PROMO;
		} else if (typeString.equals("badge_featured")) {
			type = BADGE_FEATURED;
		} else {
			type = PLAIN;
		}
		text = o.optString("text");
	}
}
