/*
 * Supplies a fixed limit of 30 to callers of overlayPlacemarkGroupMax.
 */
package meridian.util;

public class FeatureCapability {
	public static int overlayPlacemarkGroupMax () {
		int k = 30;
		
		return k;
	}
}
