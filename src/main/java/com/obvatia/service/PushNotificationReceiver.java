/*
 * Receives push messages, push registration results, boot and network changes, and a keep-alive
 * alarm, and routes each by intent action. Call pushes from C2DM, and any unmatched action treated
 * as an Xtify push, are reduced to caller, type and extras for processPushNotification. It stores
 * these in preferences and then either starts NotificationProcessorService or, for chat messages,
 * refreshes history and posts a notification. Registration results store the token and log on
 * again, and boot or network events restart push delivery. Pushes are handled only while the user
 * is logged in.
 */
package com.obvatia.service;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.media.RingtoneManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Build;
import android.util.Log;
import android.widget.Toast;

import com.csipsimple.utils.Compatibility;
import com.obvatia.ui.ObvatiaConstants;
import com.obvatia.ui.ObvatiaWelcome;
import com.obvatia.ui.ShowNotificationActivity;
import com.obvatia.utils.DataHelper;
import com.obvatia.utils.ObvatiaPreferencesWrapper;
import com.obvatia.utils.NotificationCounter;
import com.obvatia.utils.NotificationUtils;
import com.obvatia.utils.PushNotificationUtils;
import com.obvatia.utils.WakeLocker;

public class PushNotificationReceiver extends BroadcastReceiver implements ObvatiaConstants {

	public static final String TAG = PushNotificationReceiver.class.getSimpleName();
	/**
	 * Recreated at the start of every onReceive, and read later by the threads that call started.
	 */
	private ObvatiaPreferencesWrapper obvatiaPrefs;
	
	@Override
	public void onReceive(final Context context, Intent intent) {
		// WakeLocker receives a 5000 ms span at the top of every broadcast, whatever its action.
		WakeLocker.acquireThenReleaseAt(context, 5000L);
		obvatiaPrefs  = new ObvatiaPreferencesWrapper(context);
		
		if(intent.getAction().equals("com.google.android.c2dm.intent.REGISTRATION")) {
			handleC2DMRegistration(context, intent);
		} else if(intent.getAction().equals("com.google.android.c2dm.intent.RECEIVE")) {
			if(obvatiaPrefs.isLoggedIn()) handleC2DMMessage(context, intent);
		} else if(intent.getAction().equals("android.intent.action.BOOT_COMPLETED") 
				|| intent.getAction().equals("android.net.conn.CONNECTIVITY_CHANGE") || intent.getAction().equals("android.net.wifi.STATE_CHANGE")) {
			
			// Only below API level 8 are wifi/3g state changes handled from this broadcast
			if(Compatibility.getApiLevel() < Build.VERSION_CODES.FROYO ) {
				if(intent.getAction().equals("android.net.wifi.STATE_CHANGE")) {
					NetworkInfo networkInfo = intent.getParcelableExtra(ConnectivityManager.EXTRA_NETWORK_INFO);
					if(networkInfo.isConnected()) {
						Log.i(TAG, "Change in connection type detected! -- WIFI");
						obvatiaPrefs.setRestartXtifyRegistration(true);
					}
				} else if(intent.getAction().equals("android.net.conn.CONNECTIVITY_CHANGE")) {
					NetworkInfo networkInfo = intent.getParcelableExtra(ConnectivityManager.EXTRA_NETWORK_INFO);
					// Only a connected mobile network sets the restart flag here; mobile or wifi
					// disconnections are only logged, and a wifi connection is handled by
					// STATE_CHANGE.
					if(networkInfo.getType() == ConnectivityManager.TYPE_MOBILE && networkInfo.isConnected()) {
						Log.i(TAG, "Change in connection type detected! -- 3G");
						obvatiaPrefs.setRestartXtifyRegistration(true);
					} else if(networkInfo.getType() == ConnectivityManager.TYPE_MOBILE && !networkInfo.isConnected()) {
						Log.i(TAG, "3g is disconnected");
					} else if(networkInfo.getType() == ConnectivityManager.TYPE_WIFI && !networkInfo.isConnected()) {
						Log.d(TAG, "Wifi is disconnected: " + networkInfo);
					}
				}
			}
				
			// Runs for boot and both network actions at every API level, after any restart flag
			// above is set.
			PushNotificationUtils.startPushNotification(context);
		} else  if(intent.getAction().equals("com.obvatia.KEEP_ALIVE")) {
			// WakeLocker gets a 60000 ms span. The PendingIntent has the same request code and
			// action each time, so setting it replaces any pending keep-alive alarm instead of
			// adding one.
			WakeLocker.acquireThenReleaseAt(context, 60000);
			
			//Reschedule the same KEEP ALIVE after 10 minutes
			((AlarmManager) context.getSystemService(Context.ALARM_SERVICE)).set(AlarmManager.RTC_WAKEUP, System.currentTimeMillis() + 10 * 60 * 1000 , 
					PendingIntent.getBroadcast(context, 0, new Intent("com.obvatia.KEEP_ALIVE"), PendingIntent.FLAG_UPDATE_CURRENT));
		} else {
			// Any action not matched above is taken as an Xtify push, whose fields come from the
			// NOTIFICATION_* extras.
			if(obvatiaPrefs.isLoggedIn()) handleXtifyXMPPMessage(context, intent);
		}		
	}

	private void handleXtifyXMPPMessage(Context context, Intent intent) {
		String caller = intent.getStringExtra("NOTIFICATION_TITLE");
		String callType = intent.getStringExtra("NOTIFICATION_ACTION_CATEGORIES");
		String callExtras = intent.getStringExtra("NOTIFICATION_ACTION_DATA");

		Log.d(TAG, "" + caller + " - " + callType + " - " + callExtras);
		
		processPushNotification(context, caller, callType, callExtras);
	}

	private void handleC2DMMessage(final Context context, Intent intent) {
		final String caller = intent.getStringExtra("caller");
		String callType = intent.getStringExtra("calltype");
		String callExtras = intent.getStringExtra("extras");
		
		if(callExtras != null) {
			callExtras = callExtras.replace("%7C", "|"); // Decode %7C that corresponds to '|'
		}
		
		// callType must be present, since equals is called on it; echopush stops the echo timer
		// and shows a toast instead of raising an alert.
		if(!callType.equals("echopush")) {
			Log.d(TAG, "" + caller + " - " + callType + " - " + callExtras);
			processPushNotification(context, caller, callType, callExtras);
		} else {
			String timestamp = intent.getStringExtra("timestamp");
			String sequence = intent.getStringExtra("sequence");

			Log.d(TAG, "" + callType + " - " + timestamp + " - " + sequence);
			
			PushNotificationUtils.stopEchoPushTimer();
			Toast.makeText(context.getApplicationContext(), "Echo ping received", Toast.LENGTH_LONG).show();
		}

	}
	
	private void processPushNotification(final Context context,
			final String caller, String callType, String callExtras) {
		// Message alerts go to a new thread. Every other type first stores caller and type, and
		// then only missed and conference alerts start NotificationProcessorService.
		final AlertEnum callTypeEnum = NotificationCounter.getAlertType(callType);
		
		if(callTypeEnum != AlertEnum.ALERT_TYPE_MESSAGE) {
			// Extras are fields separated by '|'; null extras give an empty array.
			String extraData[] = callExtras == null ? new String[0] : callExtras.split("\\|");
			obvatiaPrefs.setCallType(callType);
			obvatiaPrefs.setCaller(caller);
			
			Intent notificationIntent = new Intent(context, NotificationProcessorService.class);
			
			//Computing push delay
			if(extraData.length == 4) {
				Log.e(TAG, "[SENT PUSH PHP] - " + extraData[3]);
				
				long now = System.currentTimeMillis();
				Log.e(TAG, "[ANDROID RECEIVED PUSH] - " + now);
				
				long unixTime = now/1000L;
				long timeDiff = unixTime - new Long(extraData[3]);
				obvatiaPrefs.setServerPushedDelay(Long.toString(timeDiff));
			}
						
			if(callTypeEnum == AlertEnum.ALERT_TYPE_MISSED) {
				PushNotificationUtils.updateNotificationCount(callTypeEnum, caller);
				
				notificationIntent.setAction("com.obvatia.action.NOTIFY_MISSED_CALL");
				notificationIntent.putExtra("key_notification_type", callType);
				context.startService(notificationIntent);
			} else if(callTypeEnum == AlertEnum.ALERT_TYPE_CONFERENCE) {
				// Conference pushes carry the SIP server in the first field and the number to call
				// in the second.
				obvatiaPrefs.setSipserver(extraData[0]);
				obvatiaPrefs.setNumberToCall(extraData[1]);
				
				notificationIntent.setAction("com.obvatia.action.NOTIFY_INCOMING_CALL");
				notificationIntent.putExtra("key_notification_type", callType);
				context.startService(notificationIntent);
			}
		} else {
			// Fetches history before updating the count and posting the notification, on a new
			// thread because onReceive runs on the main thread.
			new Thread() {
				@Override
				public void run() {
					DataHelper dh =  new DataHelper(context);
					dh.doGetHistory(obvatiaPrefs.getUsername(), obvatiaPrefs.getPassword());
					
					PushNotificationUtils.updateNotificationCount(callTypeEnum, caller);
					showMessageNotification(context);	
				}
			}.start();
		}
	}
	
	/**
	 * Stores the chat-view flag, then posts a notification with the default notification sound
	 * under NOTIF_MSG_ID, so a newer message replaces the earlier one; tapping it opens
	 * ObvatiaWelcome with show_message set.
	 */
	public void showMessageNotification(Context context) {
		Uri ringtoneUri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
		
		Intent notificationIntent = new Intent(context, ObvatiaWelcome.class);
		notificationIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP);
		notificationIntent.putExtra("show_message", true);
		
		obvatiaPrefs.setShouldShowChatView(true);
		
		Notification notification = NotificationUtils.getNotificationForCallType(context, "msg", notificationIntent);
		notification.sound = ringtoneUri;
		notification.audioStreamType = AudioManager.STREAM_NOTIFICATION;
		
		NotificationManager nm = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
		nm.notify(ShowNotificationActivity.NOTIF_MSG_ID, notification);
	}

	private void handleC2DMRegistration(final Context context, Intent intent) {
		final String registration 	= intent.getStringExtra("registration_id");

		// An error extra takes precedence over a token and retries after 5000 ms; an unregistered
		// extra is only logged.
		if ((intent.getStringExtra("error")) != null) {
			Log.d(TAG, "C2DM Registration failed");
			delayedRetryRegistering(context, 5000);
		}  // Unregistration completed
		else if ((intent.getStringExtra("unregistered")) != null) {
			Log.d(TAG, "C2DM UNRegistration  completed");
			Log.d(TAG, "Unregistering C2DM SUCCEEDED");
		} else if(registration != null) {
			Log.i(TAG, "C2DM registration success. Ready for login");
			obvatiaPrefs.setPushNotificationToken(registration);
			obvatiaPrefs.registerTokenSuccess(true);
			
			// Logs on again with the new token only if the user is already logged in; otherwise
			// the token is only stored.
			if(obvatiaPrefs.isLoggedIn())
				new Thread() {
					@Override
					public void run() {
						DataHelper dh = new DataHelper(context);
						dh.doLogon(null, obvatiaPrefs.getUsername(), obvatiaPrefs.getPassword(), registration);
					}}.start();
		}
	
	}
	
	/**
	 * Sleeps on a new thread and then calls registerC2DM; an interrupt cuts the wait short, and
	 * registration still runs.
	 */
	public void delayedRetryRegistering(final Context context, final long sleep) {
		new Thread() {
			@Override
			public void run() {
				try {
					Thread.sleep(sleep);
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
				PushNotificationUtils.registerC2DM(context);
			}
			
		}.start();
	}
}
