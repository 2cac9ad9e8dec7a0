/*
 * Builds a user key by joining a fixed prefix, the telephony device id and the given phone number,
 * with no separators.
 */
package com.obvatia.utils;

import android.content.Context;
import android.telephony.TelephonyManager;

public class XtifyUtils {

	private static final String tokenPrefix = "ANDMOB";

	public static String createUserKey(Context context, String phoneNumber) {

		final TelephonyManager tManager = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);

		String UDID = tManager.getDeviceId();
		return tokenPrefix + UDID + phoneNumber;

	}
}
