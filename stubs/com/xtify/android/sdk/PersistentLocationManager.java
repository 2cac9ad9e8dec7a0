/*
 * Stand-in for the Xtify push SDK's manager (push on API levels below 8). It keeps the settings
 * the app makes and registers the user key locally. Once started with delivery on, it hands each
 * notification that the push server (played by the phone or a test) delivers to the app as the
 * NOTIFICATION broadcast, with the notification's title, action categories and action data.
 */
package com.xtify.android.sdk;

import android.content.Context;
import android.content.Intent;

public class PersistentLocationManager {

	public static final String ACTION_NOTIFICATION = "com.xtify.android.sdk.NOTIFICATION";

	private static PersistentLocationManager delivering;

	public interface SetUserKeyListener {
		public void onUserKeySet(String userKey);

		public void onUserKeyRegistered(String userKey, boolean success, String errorMsg);
	}

	private final Context context;
	private int notificationIcon;
	private boolean locationTracking;
	private boolean notificationsDelivery;
	private String userKey;
	private boolean started;

	public PersistentLocationManager(Context context) {
		this.context = context;
	}

	public void setNotificationIcon(int resId) {
		notificationIcon = resId;
	}

	public void setLocationTracking(boolean enabled) {
		locationTracking = enabled;
	}

	public void setNotificationsDelivery(boolean enabled) {
		notificationsDelivery = enabled;
		if (!enabled) {
			started = false;
		}
	}

	public boolean isDeliveringNotifications() {
		return notificationsDelivery;
	}

	/**
	 * Stores the key and reports it set and registered, on the caller's thread.
	 */
	public void setUserKey(String userKey, SetUserKeyListener listener) {
		this.userKey = userKey;
		listener.onUserKeySet(userKey);
		listener.onUserKeyRegistered(userKey, userKey != null, userKey == null ? "no user key" : null);
	}

	public void startService() {
		started = notificationsDelivery && userKey != null;
		if (started) {
			delivering = this;
		}
		android.util.Log.d("PersistentLocationManager", "push delivery started: " + started
				+ " for " + context.getPackageName());
	}

	/**
	 * The push server delivers a notification to the started manager, which broadcasts it to the
	 * app. False when no manager delivers notifications.
	 */
	public static boolean deliver(String title, String actionCategories, String actionData) {
		PersistentLocationManager m = delivering;
		if (m == null || !m.started || !m.notificationsDelivery) {
			return false;
		}
		m.context.sendBroadcast(new Intent(ACTION_NOTIFICATION).setPackage(m.context.getPackageName())
				.putExtra("NOTIFICATION_TITLE", title).putExtra("NOTIFICATION_ACTION_CATEGORIES", actionCategories)
				.putExtra("NOTIFICATION_ACTION_DATA", actionData));
		return true;
	}
}
