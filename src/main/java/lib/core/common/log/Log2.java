/*
 * Static pass-through that writes the message to logcat at debug level.
 */
package lib.core.common.log;

import android.util.Log;

public class Log2 {

	public static void log(String tag, String message) {
		Log.d(tag, message);
	}
}
