/*
 * Keeps one process-wide tally of new messages and missed calls, plus the latest sender and
 * caller, which the notification text builder reads. Adding an item increments its count, and
 * resetting zeroes the count, clears the last address and cancels the matching status-bar
 * notification by its id. The counts live only in memory, so they start again at zero with each
 * new process.
 */
package com.obvatia.utils;

import android.app.NotificationManager;
import android.content.Context;
import android.text.TextUtils;

import com.obvatia.ui.ObvatiaConstants.AlertEnum;
import com.obvatia.ui.ShowNotificationActivity;

public class NotificationCounter {

	// How many messages we have received since last time
	private int msgCount;
	// How many missed calls since last time
	private int callCount;
	private static NotificationCounter notificationCounter = null;
	private String lastMsgSender;
	private String lastCaller;

	private NotificationCounter() {
		msgCount = 0;
		callCount = 0;
	}

	/**
	 * Lazily creates the single instance; the method is synchronized so that two first callers
	 * cannot each build one.
	 */
	public synchronized static NotificationCounter getInstance() {
		if (notificationCounter == null) {
			notificationCounter = new NotificationCounter();
		}
		return notificationCounter;
	}

	/**
	 * Only the most recent address is kept, so after three messages from different senders only
	 * the third sender is stored.
	 */
	public void addNewMessage(String address) {
		msgCount++;
		lastMsgSender = address;
	}

	public int getNewMessageCount() {
		return msgCount;
	}

	public String getLastMsgSender() {
		return lastMsgSender;
	}

	public void addMissedCall(String aCaller) {
		callCount++;
		lastCaller = aCaller;
	}

	public int getMissedCallsCount() {
		return callCount;
	}

	public String getLastCaller() {
		return lastCaller;
	}

	public void resetNewMessageCount(Context context) {
		msgCount = 0;
		lastMsgSender = null;
		NotificationManager notificationManager = (NotificationManager) context
				.getSystemService(Context.NOTIFICATION_SERVICE);
		notificationManager
				.cancel(ShowNotificationActivity.NOTIF_MSG_ID);
	}

	public void resetMissedCallsCount(Context context) {
		callCount = 0;
		lastCaller = null;
		NotificationManager notificationManager = (NotificationManager) context
				.getSystemService(Context.NOTIFICATION_SERVICE);
		notificationManager
				.cancel(ShowNotificationActivity.NOTIF_CALL_ID);
	}

	/**
	 * Matches "missed", "msg", "call" or "conf", ignoring case; empty, null or any other text
	 * yields null.
	 */
	public static AlertEnum getAlertType(String value) {

		AlertEnum alertType = null;
		if (!TextUtils.isEmpty(value)) {
			if (value.equalsIgnoreCase("missed")) {
				alertType = AlertEnum.ALERT_TYPE_MISSED;
			} else if (value.equalsIgnoreCase("msg")) {
				alertType = AlertEnum.ALERT_TYPE_MESSAGE;
			} else if (value.equalsIgnoreCase("call")) {
				alertType = AlertEnum.ALERT_TYPE_CALL;
			} else if (value.equalsIgnoreCase("conf")) {
				alertType = AlertEnum.ALERT_TYPE_CONFERENCE;
			}
		}

		return alertType;
	}
}
