/*
 * Stand-in for the SIP library's logger: the app's own logger, which forwards to android.util.Log.
 */
package com.csipsimple.utils;

public class Log extends com.obvatia.utils.Log {

	public static void e(String tag, String msg, Throwable tr) {
		android.util.Log.e(tag, msg, tr);
	}
}
