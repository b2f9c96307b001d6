package meridian.util;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

/**
 * Resolves bitmaps and strings by resource name at run time, so a missing resource gives null
 * rather than a failed build.
 */
public class MeridianResources {

	/**
	 * Retrieves a bitmap image file from the resources with a provided basename.
	 * 
	 * @param context
	 * @param name
	 * @return
	 */
	public static Bitmap getBitmap(Context context, String name) {
		// First check for a more type specific resource filename
		int resID = context.getResources().getIdentifier("mrs_" + name,
				"drawable", context.getPackageName());

		// Check for a generic resource filename if no specific filename is
		// found.
		if (resID == 0) {
			// The "mrs_" name wins when both exist; "mr_" is only the fallback, so adding an
			// "mrs_" resource overrides the generic one.
			resID = context.getResources().getIdentifier("mr_" + name,
					"drawable", context.getPackageName());
		}

		// If nothing is found, fail gracefully
		if (resID == 0) {
			// getIdentifier returns 0 when neither name exists, so callers must handle a null
			// bitmap.
			return null;
		} else {
			return BitmapFactory.decodeResource(context.getResources(), resID);
		}
	}

	/**
	 * Gets a texture image resource from the resources with a provided
	 * basename.
	 * 
	 * @param context
	 * @param name
	 * @return
	 */
	public static Bitmap getBitmapForTexture(Context context, String name) {
		// For name "wall" this looks up "mrs_texture_wall" first, then "mr_texture_wall".
		Bitmap temp = getBitmap(context, "texture_" + name);
		return temp;
	}

	/**
	 * Gets a icon image from the resources with a provided basename.
	 * 
	 * @param context
	 * @param name
	 * @return
	 */
	public static Bitmap getBitmapForIcon(Context context, String name) {
		Bitmap temp = getBitmap(context, "icon_" + name);
		return temp;
	}

	/**
	 * Gets a icon image from the resources with a provided basename.
	 * 
	 * @param context
	 * @param name
	 * @return
	 */
	public static Bitmap getBitmapForIcon2(Context context, String name) {
		Bitmap temp = getBitmap(context, "icon2_" + name);
		return temp;
	}

	/**
	 * Retrieves a string from the resources with a provided basename
	 * 
	 * @param context
	 * @param name
	 * @return
	 * @see android.content.Context#getResources()
	 * @see android.content.res.Resources#getString
	 */
	public static String getString(Context context, String name) {
		// The name is used as given, with no prefix, unlike the bitmap lookups.
		int resID = context.getResources().getIdentifier(name, "string",
				context.getPackageName());
		if (resID <= 0) {
			return null;
		} else {
			return context.getResources().getString(resID);
		}
	}
}
