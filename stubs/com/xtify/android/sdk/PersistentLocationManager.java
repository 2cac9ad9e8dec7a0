/*
 * Stand-in for the Xtify push SDK's manager (push on API levels below 8). It keeps the settings
 * the app makes and registers the user key locally; there is no push server behind it.
 */
package com.xtify.android.sdk;

import android.content.Context;

public class PersistentLocationManager {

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
		android.util.Log.d("PersistentLocationManager", "push delivery started: " + started
				+ " for " + context.getPackageName());
	}
}
