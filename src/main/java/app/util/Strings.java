/*
 * Appends a value to a message, which is either returned or logged as a warning under the given
 * tag.
 */
package app.util;

import android.util.Log;

/**
 * Message helpers of the encoder.
 */
public final class Strings {
	public static String concat(String msg, Object value) {
		return msg + value;
	}

	public static void log(String msg, int value, String tag) {
		Log.w(tag, msg + value);
	}
}
