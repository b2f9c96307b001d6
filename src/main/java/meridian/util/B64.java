/*
 * Thin static wrappers that pass strings and byte arrays straight to android.util.Base64 with the
 * caller's flags.
 */
package meridian.util;

import android.util.Base64;

/**
 * Base64 with android.util.Base64's flags (0 = DEFAULT, 2 = NO_WRAP).
 */
public class B64 {

	public static byte[] decode(String str, int flags) {
		return Base64.decode(str, flags);
	}

	public static String encodeToString(byte[] input, int flags) {
		return Base64.encodeToString(input, flags);
	}
}
