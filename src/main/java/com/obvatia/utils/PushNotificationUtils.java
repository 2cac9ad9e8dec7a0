/*
 * Starts, stops and restarts push notifications, using C2DM registration on Froyo or later and a
 * background service below that. It also bumps the notification counter for incoming alerts. A
 * ping round sends an HTTP echo request carrying the stored push token and arms a timeout. If
 * stopEchoPushTimer is not called before the timeout fires, the push setup is restarted. The
 * timer, its task, a retry counter and the last context are static and shared across all calls.
 */
package com.obvatia.utils;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Build;

import com.csipsimple.utils.Compatibility;
import com.obvatia.service.XtifyService;
import com.obvatia.ui.ObvatiaConstants;

import java.io.IOException;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Timer;
import java.util.TimerTask;

import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;

public class PushNotificationUtils implements ObvatiaConstants{
	public final static String TAG = PushNotificationUtils.class.getSimpleName();


	/**
	 * Missed-call alerts and message alerts each bump their own counter for the caller; a null or
	 * any other alert type is ignored.
	 */
	public static void updateNotificationCount(AlertEnum alertType, String caller) {
		if (alertType != null) {
			switch (alertType) {
			case ALERT_TYPE_MISSED:
				NotificationCounter.getInstance().addMissedCall(caller);
				break;
			case ALERT_TYPE_MESSAGE:
				NotificationCounter.getInstance().addNewMessage(caller);
				break;
			default:
				break;
			}
		}
		
	}
	
	/**
	 * The "app" extra carries a broadcast PendingIntent that identifies this application to the
	 * registration service, and "sender" names the sender account.
	 */
	public static void registerC2DM(Context context) {
		Intent registrationIntent = new Intent("com.google.android.c2dm.intent.REGISTER");
	    registrationIntent.putExtra("app", PendingIntent.getBroadcast(context, 0, new Intent(), 0));
	    registrationIntent.putExtra("sender", "C2DM_SENDER_ID");
	    context.startService(registrationIntent);
	}

	private static void unregisterC2DM(Context context) {
		Intent unregIntent = new Intent("com.google.android.c2dm.intent.UNREGISTER");
        unregIntent.putExtra("app", PendingIntent.getBroadcast(context, 0, new Intent(), 0));

        context.startService(unregIntent);
    }

	private static void stopXtify (Context context) {
		context.stopService(new Intent(context, XtifyService.class));
	}

	private static void startXtify (Context context) {
		context.startService(new Intent(context, XtifyService.class));
	}

	public static void stopPushNotification (Context context) {
		// Start and stop apply the same API-level test, so on a given device a stop targets the
		// same mechanism its start used.
		boolean isFroyoOrGreater = Compatibility.getApiLevel() >= Build.VERSION_CODES.FROYO;
		if (isFroyoOrGreater) {
			unregisterC2DM(context);
		} else {
			stopXtify(context);
		}
	}

	public static void startPushNotification (Context context) {
		boolean isFroyoOrGreater = Compatibility.getApiLevel() >= Build.VERSION_CODES.FROYO;
		if (isFroyoOrGreater) {
			registerC2DM(context);
		} else {
			startXtify(context);
		}
	}

	public static void logTime(String what) {
	}

	private static String getDateTime() {
		DateFormat dateFormat = new SimpleDateFormat("yyyy/MM/dd HH:mm:ss");
		Date date = new Date();
		return dateFormat.format(date);
	}

	/**
	 * Incremented each time the echo timeout fires and reset to zero by stopEchoPushTimer.
	 */
	private static int RESTART_RETRY = 0;

	/**
	 * Stops before starting so the registration or service is set up fresh.
	 */
	public static void restartPushNotificationService (Context context) {
		stopPushNotification(context);

		startPushNotification(context);
	}

	public static final String ECHO_PUSH_URL = ConfigurationManager.serverUrl("http://echo.example/tmp/echopush.php?token=");
	private static final int ECHO_PUSH_TIMEOUT_SECONDS = 15;
	private static Timer echoPushTimer;
	private static TimerTask echoPushTimeoutTask;
	/**
	 * Kept so the timeout task, which runs later on the timer thread, has a context for the
	 * restart.
	 */
	private static Context context;

	/**
	 * Cancelling the timer drops any pending timeout task, and clearing the field lets the next
	 * sendPushNotificationPing start a new round.
	 */
	public static void stopEchoPushTimer () {
		if (echoPushTimer != null) echoPushTimer.cancel();
		echoPushTimer = null;
		// reset retry counter
		RESTART_RETRY = 0;
	}

	/**
	 * Only one ping round runs at a time: nothing happens while echoPushTimer is set. When logged
	 * out no round starts, and the field is cleared again for a later call.
	 */
	public static void sendPushNotificationPing (Context context) {
		if (echoPushTimer == null) {
			PushNotificationUtils.context = context;

            echoPushTimer = new Timer();

            final ObvatiaPreferencesWrapper obvatiaPrefs = new ObvatiaPreferencesWrapper(context);
            
            // The timeout is armed before the request goes out.
            if (obvatiaPrefs.isLoggedIn()) {
            	rescheduleTask();

    			// The request runs on its own thread because it blocks on the network. Its errors
    			// are only printed, so the timeout still fires and triggers a restart.
    			Thread thread = new Thread() {
    				@Override
    				public void run() {
    					ObvatiaPreferencesWrapper obvatiaPrefs = new ObvatiaPreferencesWrapper(PushNotificationUtils.context);

    					HttpClient client = new DefaultHttpClient();

    					// echo_id is the current Unix time in seconds.
    					String url = ECHO_PUSH_URL + obvatiaPrefs.getPushNotificationToken() + "&echo_id=" + (System.currentTimeMillis() / 1000);

    					HttpGet get = new HttpGet(url);

    					try {
    						client.execute(get);
    					} catch (ClientProtocolException e) {
    						e.printStackTrace();
    					} catch (IOException e) {
    						e.printStackTrace();
    					}	
    				}
    			};

    			thread.start();
        	} else {
        		echoPushTimer.cancel();
        		echoPushTimer = null;
        	}

		}
		
	}
	
	/**
	 * Schedules a single run after ECHO_PUSH_TIMEOUT_SECONDS * 1000 = 15000 ms on echoPushTimer,
	 * which must already exist.
	 */
	private static void rescheduleTask () {
		// restart push notifications if no echo arrives in time
		echoPushTimeoutTask = new TimerTask() {
    		@Override
    		public void run() {
    			RESTART_RETRY++;

    			// Clears the timer before restarting so a later ping can start a new round.
    			echoPushTimer.cancel();
    			echoPushTimer = null;

    			restartPushNotificationService(context);
    		}
    	};

    	echoPushTimer.schedule(echoPushTimeoutTask, ECHO_PUSH_TIMEOUT_SECONDS * 1000);
	}
}
