/*
 * Stand-in for the Xtify push SDK's notification settings: keeps the grouping mode and sound per
 * application.
 */
package com.xtify.android.sdk;

import android.content.Context;
import android.net.Uri;

public class Notifier {

	public enum GroupingMode {
		GROUP_BY_INTENT
	}

	private static GroupingMode groupingMode;
	private static Uri sound;

	public static void setGroupingMode(Context context, GroupingMode mode) {
		groupingMode = mode;
	}

	public static void setSound(Context context, Uri soundUri) {
		sound = soundUri;
	}
}
