/*
 * Builds status-bar notifications whose text depends on an alert type string and on the running
 * totals in the shared notification counter. getNotificationForCallType calls getCallMessage for
 * the text, which picks a template and fills it with a count or with a contact name from
 * getActualNameOfContact. The name lookup uses a context held in a static field that
 * getCallMessage sets, so getCallMessage must run before getActualNameOfContact.
 */
package com.obvatia.utils;

import android.app.Notification;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;

import com.obvatia.R;
import com.obvatia.entity.ObvatiaContact;
import com.obvatia.ui.ObvatiaConstants.AlertEnum;

public class NotificationUtils {

	public static final int icon = R.drawable.ic_launcher_phone;
	private static final CharSequence NOTIFICATION_TITLE = "Obvatia";
	private static Context mContext = null;
	private static ObvatiaPreferencesWrapper obvatiaPrefs;

	public static Notification getNotificationForCallType(Context context,
			String type, Intent notificationIntent) {

		obvatiaPrefs = new ObvatiaPreferencesWrapper(
				context.getApplicationContext());
		String text = getCallMessage(context, type);

		Notification notification = new Notification(icon, text,
				System.currentTimeMillis());
		// Request code 0 with FLAG_UPDATE_CURRENT replaces the extras of an existing matching
		// pending intent instead of creating a new one.
		PendingIntent contentIntent = PendingIntent.getActivity(context, 0,
				notificationIntent, PendingIntent.FLAG_UPDATE_CURRENT);

		// Assigning rather than or-ing makes auto-cancel the only flag, so tapping the
		// notification dismisses it.
		notification.flags = Notification.FLAG_AUTO_CANCEL;
		notification.setLatestEventInfo(context.getApplicationContext(),
				NOTIFICATION_TITLE, text, contentIntent);

		return notification;
	}

	public static String getCallMessage(Context context, String callType) {
		String createdMsg = "";
		obvatiaPrefs = new ObvatiaPreferencesWrapper(
				context.getApplicationContext());
		NotificationCounter notificationCounter = NotificationCounter
				.getInstance();
		mContext = context;
		AlertEnum alertType = NotificationCounter.getAlertType(callType);

		if (alertType == null) {
			return createdMsg;
		}

		// With exactly one pending item the text names the sender or caller; otherwise it shows
		// the count, so 3 missed calls fill the count template with 3. A call alert has no case
		// here and returns "".
		switch (alertType) {

		case ALERT_TYPE_MESSAGE: {

			if (notificationCounter.getNewMessageCount() == 1) {

				createdMsg = String
						.format(context
								.getString(R.string.w_obvatia_new_message_from),
								getActualNameOfContact(notificationCounter
										.getLastMsgSender()));
			} else {

				createdMsg = String.format(
						context.getString(R.string.w_obvatia_new_message),
						notificationCounter.getNewMessageCount());
			}
			break;
		}
		case ALERT_TYPE_MISSED:
			if (notificationCounter.getMissedCallsCount() == 1) {
				final String actualName = getActualNameOfContact(notificationCounter
						.getLastCaller());
				createdMsg = String.format(
						context.getString(R.string.w_obvatia_missed_call_from),
						actualName);

			} else {

				createdMsg = String.format(context
						.getString(R.string.w_obvatia_missed_call),
						notificationCounter.getMissedCallsCount());
			}
			break;
		case ALERT_TYPE_CONFERENCE:
			createdMsg = String
					.format(context
							.getString(R.string.w_obvatia_incoming_call_from),
							getActualNameOfContact(PhoneUtils
									.parseContactNameForNumber(context,
											obvatiaPrefs.getCaller())));
			break;

		}

		return createdMsg;
	}

	/**
	 * Falls back to the number itself when no contact matches or the matching contact has an empty
	 * display name.
	 */
	public static String getActualNameOfContact(String number) {

		String name = null;
		ObvatiaContact contact = PhoneUtils.findContactByPhone(
				mContext.getContentResolver(), number);
		if (contact != null) {
			name = contact.displayName;
		}

		if (TextUtils.isEmpty(name)) {
			name = number;
		}

		return name;
	}
}
