package org.welvovan.common;

import android.util.Log;

/**
 * Log levels: 0 error, 1 warning, 2 info, 3 debug.
 */
public class DebugUtils {

	public static void Logging(int level, String tag, String msg) {
		switch (level) {
		case 0: Log.e(tag, msg); break;
		case 1: Log.w(tag, msg); break;
		case 2: Log.i(tag, msg); break;
		default: Log.d(tag, msg); break;
		}
	}

	/** Bytes of the Java heap in use. */
	public static long getMemoryUsedSize() {
		Runtime rt = Runtime.getRuntime();
		return rt.totalMemory() - rt.freeMemory();
	}
}
