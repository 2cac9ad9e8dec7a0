/*
 * Shows a push notification as a dialog that cannot be cancelled. The intent's CALL_TYPE extra
 * picks the alert type and the message text. A missed alert plays the default notification sound
 * and offers View and Exit. A conference alert vibrates, plays a bundled ringtone and offers
 * Answer and Decline. The static oldIntent makes onResume show a dialog only once per intent, and
 * each button updates preferences, either starts the welcome activity or sends a reject in the
 * background, then finishes. The ringtone and vibration thread are static, so they are shared
 * across instances and are stopped on create, on a non-message new intent, on a button press and
 * on destroy.
 */
package com.obvatia.ui;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.NotificationManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.media.AudioManager;
import android.media.Ringtone;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.PowerManager;
import android.os.Vibrator;
import android.preference.PreferenceManager;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.Window;

import com.csipsimple.utils.Log;
import com.obvatia.R;
import com.obvatia.utils.DataHelper;
import com.obvatia.utils.ObvatiaPreferencesWrapper;
import com.obvatia.utils.NotificationCounter;
import com.obvatia.utils.NotificationUtils;
import com.obvatia.utils.PushNotificationUtils;

import java.io.IOException;

public class ShowNotificationActivity extends Activity implements DialogInterface.OnClickListener, ObvatiaConstants {
	public static final String TAG = ShowNotificationActivity.class.getSimpleName();

	private Window window;
	private SharedPreferences preferences;
	private SharedPreferences.Editor editor;
	private String callType = null;
	private PowerManager.WakeLock wakeLock;
	
	/** Visual notifications **/
	public final static int NOTIF_CALL_ID = 1;
	public final static int NOTIF_MSG_ID = 2;
	
	private ObvatiaPreferencesWrapper obvatiaPrefs;
	/**
	 * alertType is set for every notification handled, but alertTypeForDialog is set only when a
	 * dialog is actually built (missed or conference), and onClick branches on it.
	 */
	private AlertEnum alertType, alertTypeForDialog;
	/**
	 * userResponded is set by either dialog button and cleared in onUserLeaveHint, so leaving a
	 * conference alert without tapping anything records a non-response.
	 */
	private boolean userResponded = false, shouldEscapeNotification = false;
	private AlertDialog alertDialog;
	private NotificationManager mNotificationManager;
	
	/**
	 * Holds the intent that onResume last handled, compared by reference; the buttons set it to
	 * null so that a later resume handles its intent as new.
	 */
	public static Intent oldIntent;
	/* vibration */
	private static Vibrator vibrator;
	/**
	 * At most one vibration loop runs, because startVibrating only starts a thread when this is
	 * null and stopVibrating interrupts it and nulls it.
	 */
	private static VibratorThread vibratorThread;
	private static final int VIBRATE_LENGTH = 1000; // ms
	private static final int PAUSE_LENGTH = 1000; // ms
	/* ringtone */
	private static Ringtone ringtone;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		window = getWindow();
        // The feature must be requested before any content is added to the window, so this comes
        // first in onCreate.
        window.requestFeature(Window.FEATURE_NO_TITLE);
        final ColorDrawable colorDraw = new ColorDrawable(Color.TRANSPARENT);
        window.setFeatureDrawable(Window.FEATURE_NO_TITLE, colorDraw);
		
		mNotificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
		vibrator = (Vibrator) getSystemService(Context.VIBRATOR_SERVICE);
		PowerManager pm = (PowerManager) getSystemService(Context.POWER_SERVICE);
		// These flags turn the screen on when the lock is acquired and keep it lit briefly after
		// the lock lapses.
		wakeLock = pm.newWakeLock(PowerManager.SCREEN_BRIGHT_WAKE_LOCK | PowerManager.ACQUIRE_CAUSES_WAKEUP
				| PowerManager.ON_AFTER_RELEASE, TAG);
		preferences = PreferenceManager.getDefaultSharedPreferences(this);
		editor = preferences.edit();
		
		obvatiaPrefs = new ObvatiaPreferencesWrapper(this);
		
		// The timed acquire lets the lock lapse after 30000 ms (30 s) with no release call;
		// onNewIntent re-acquires it for each new notification.
		wakeLock.acquire(30000);
		
		Log.d(TAG, "onCreate()");
		// On a fresh create alertDialog is still null, but the static ringtone and vibration
		// thread may still be running from an earlier instance.
		hideShownDialog();
		stopRinging();
		stopVibrating();
	}
	
	@Override
	protected void onNewIntent (Intent intent) {
		Log.d(TAG, "onNewIntent()");
		
		wakeLock.acquire(30000);
		// A message-type intent leaves any current call dialog, ringtone and vibration running,
		// while every other type clears them before the new intent is handled.
		if (NotificationCounter.getAlertType(getCallType(intent)) != AlertEnum.ALERT_TYPE_MESSAGE) {
			hideShownDialog();
			stopRinging();
			stopVibrating();
		}
		// Replacing the intent makes getIntent in onResume differ from oldIntent, so the new
		// notification gets its own dialog.
		setIntent(intent);
		super.onNewIntent(intent);
	}
	
	@Override
	protected void onUserLeaveHint () {
		// Only a conference alert that is left without a button press is recorded as unanswered in
		// preferences.
		if ((NotificationCounter.getAlertType(getCallType(getIntent())) == AlertEnum.ALERT_TYPE_CONFERENCE)
				 && !userResponded) {
			obvatiaPrefs.setUserDidNotRespondToNotification(true); 
			oldIntent = getIntent();
		}
		userResponded = false;
	}
	
	@Override
	protected void onResume() {
		// Re-resuming with the same intent, for example after the screen turns back on, skips this
		// block, so the dialog is not shown again.
		if (getIntent() != oldIntent) {
			oldIntent = getIntent();
			callType = getCallType(getIntent());

			AlertEnum alertType = NotificationCounter.getAlertType(callType);
			// For non-message types the status-bar call notification is removed, since the dialog
			// takes its place.
			if (alertType != AlertEnum.ALERT_TYPE_MESSAGE) {
				mNotificationManager.cancel(NOTIF_CALL_ID);
			}

			if (editor == null) {
				preferences = PreferenceManager.getDefaultSharedPreferences(this);
				editor = preferences.edit();
			}
			
			// When the activity is relaunched from recents, the old notification is not shown
			// again; the welcome activity is opened instead. super.onResume runs here because the
			// return skips the call at the end.
			if ((getIntent().getFlags() & Intent.FLAG_ACTIVITY_LAUNCHED_FROM_HISTORY)
					== Intent.FLAG_ACTIVITY_LAUNCHED_FROM_HISTORY) {
				super.onResume();
				Intent newIntent = new Intent(ShowNotificationActivity.this, ObvatiaWelcome.class);
				newIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				startActivity(newIntent);
				finish();
				return;
			} else {
				if (!TextUtils.isEmpty(callType)) {				
					showPushNotification(callType);
				}
			}
		}
		
		super.onResume();
	}
	
	private void showPushNotification (String callType) {
		alertType = NotificationCounter.getAlertType(callType);
		final String callMessage = NotificationUtils.getCallMessage(this, callType);
		// Nothing is shown for a null type or an empty message, and any type other than missed or
		// conference falls to default with no dialog.
		if (alertType != null && !TextUtils.isEmpty(callMessage)) {
			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			builder.setMessage(callMessage);
			// Without cancel, the back key cannot dismiss the dialog, so only the two buttons end
			// it.
			builder.setCancelable(false);
			switch (alertType) {
				case ALERT_TYPE_MISSED:
					alertTypeForDialog = alertType;
					playRingtone(AlertEnum.ALERT_TYPE_MISSED);
					builder
						.setPositiveButton(R.string.w_obvatia_btn_view, this)
						.setNegativeButton(R.string.w_obvatia_btn_exit, this);
					alertDialog = builder.create();
					disableSearch(alertDialog);
					alertDialog.show();
					PushNotificationUtils.logTime("SHOW NOTIF (MISSED)");
					break;
				case ALERT_TYPE_CONFERENCE:
					alertTypeForDialog = alertType;
					playRingtone(AlertEnum.ALERT_TYPE_CALL);
					builder
						.setPositiveButton("Answer", this)	//TODO: export translations
						.setNegativeButton("Decline", this);
					alertDialog = builder.create();
					disableSearch(alertDialog);
					alertDialog.show();
					PushNotificationUtils.logTime("SHOW NOTIF (CALL)");
					break;
				default:
					break;
			}
		}
	}
	
	// Private methods
	private void playRingtone (AlertEnum alertType) {
		try {
			// A call alert always tries to vibrate but plays the ringtone only in normal ringer
			// mode, so silent and vibrate modes give vibration alone. Other types always play the
			// default notification sound.
			if (alertType == AlertEnum.ALERT_TYPE_CALL) {
				AudioManager audioManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
				int ringerMode = audioManager.getRingerMode();
				startVibrating();
				if (ringerMode == AudioManager.RINGER_MODE_NORMAL) {
					Uri alert = Uri.parse("android.resource://com.obvatia/" + R.raw.ringtone);
					playRingtone(alert);
				}
			} else {
				Uri alert = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
				playRingtone(alert);
			}
		} catch (IllegalArgumentException e) {
			Log.e(TAG, "playRingtone: " + e.getMessage());
		} catch (IOException e) {
			Log.e(TAG, "playRingtone: " + e.getMessage());
		}
	}
	
	private void playRingtone (Uri ringtoneUri) throws IllegalArgumentException, IOException {	
		// The old ringtone is stopped before the static reference is replaced; otherwise it would
		// keep playing with nothing left to stop it.
		if (ringtone != null && ringtone.isPlaying()) { //to avoid dual ringing
			stopRinging();
		}
		ringtone = RingtoneManager.getRingtone(this, ringtoneUri);
		ringtone.play();
	}
	
	private String getCallType (Intent intent) {
		// Returns null when the extra is missing; onResume then skips showing a dialog through its
		// isEmpty check.
		return intent.getStringExtra("CALL_TYPE");
	}
	
	private void hideShownDialog () {
		if (alertDialog != null) {
			alertDialog.dismiss();
		}
	}
	
	private void startVibrating () {
		AudioManager audioManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
		int ringerMode = audioManager.getRingerMode();
		int vibrateType = audioManager.getVibrateSetting(AudioManager.VIBRATE_TYPE_RINGER);
		Log.d(TAG, "v=" + vibrateType + " rm=" + ringerMode);
		if (vibratorThread == null
				&& audioManager.shouldVibrate(AudioManager.VIBRATE_TYPE_RINGER)) {
			vibratorThread = new VibratorThread();
			Log.d(TAG, "Starting vibrator...");
			vibratorThread.start();
		}
	}	
	
	private void stopVibrating () {
		if (vibratorThread != null) {
			// The interrupt wakes the thread from its sleep, and its finally block cancels the
			// vibrator.
			vibratorThread.interrupt();
			vibratorThread = null;
		}
	}
	
	private void stopRinging () {
		if (ringtone != null) {
			ringtone.stop();
		}
	}
	
	private class VibratorThread extends Thread {
		public void run() {
			try {
				while (true) {
					vibrator.vibrate(VIBRATE_LENGTH);
					// The sleep lasts 1000 + 1000 = 2000 ms, which covers the 1 s vibration plus a
					// 1 s pause before the next cycle.
					Thread.sleep(VIBRATE_LENGTH + PAUSE_LENGTH);
				}
			}
			catch (InterruptedException e) {
				Log.d(TAG, "Vibrator thread interrupt");
			}
			finally {
				vibrator.cancel();
			}
			Log.d(TAG, "Vibrator thread exiting");
		}
	}
	
	@Override
	public void onClick(DialogInterface dialog, int which) {
		switch (which) {
			case DialogInterface.BUTTON_POSITIVE:
				// Either button clears the unanswered flag, so a later onUserLeaveHint will not
				// set it again.
				obvatiaPrefs.setUserDidNotRespondToNotification(false);
				userResponded = true;
				if (alertTypeForDialog == AlertEnum.ALERT_TYPE_CONFERENCE) {
					stopRinging();
					stopVibrating();
					// Auto-answer and call type are stored before ObvatiaWelcome starts, so that
					// it can act on them.
					obvatiaPrefs.setAutoAnswerEnabled(true);
					obvatiaPrefs.setCallType("P2PV2");
					Intent i = new Intent(this, ObvatiaWelcome.class);
					// CLEAR_TOP with SINGLE_TOP brings an existing welcome activity to the front
					// and delivers this intent to it, rather than stacking a new copy.
					i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
					startActivity(i);
				} else if (alertTypeForDialog == AlertEnum.ALERT_TYPE_MISSED) {
					dialog.cancel();
					stopRinging();
					stopVibrating();
					Intent intent = new Intent(this, ObvatiaWelcome.class);
					intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
					// The show_calls extra is set only for the missed alert.
					intent.putExtra("show_calls", true);
					startActivity(intent);
				}
				oldIntent = null;
				finish();
				break;
			case DialogInterface.BUTTON_NEGATIVE:
				obvatiaPrefs.setUserDidNotRespondToNotification(false);
				userResponded = true;
				if (alertTypeForDialog == AlertEnum.ALERT_TYPE_CONFERENCE) {
					editor.commit();
					stopRinging();
					stopVibrating();
					dialog.cancel();
					// The reject call runs in an AsyncTask, off the main thread, after the ringing
					// has stopped and the dialog is closed.
					rejectCall();
				} else if (alertTypeForDialog == AlertEnum.ALERT_TYPE_MISSED) {
					dialog.cancel();
				}
				oldIntent = null;
				finish();
				break;
			default:
				break;
		}
	}
	
	public void rejectCall () {		
		new AsyncTask<Void, Void, Void>() {	
		    protected Void doInBackground(Void... args) {
		    	DataHelper dh = new DataHelper(getApplicationContext());
		    	// The credentials are read from the preferences wrapper when the background task
		    	// runs.
		    	dh.rejectPing(obvatiaPrefs.getUsername(), obvatiaPrefs.getPassword());
		        return null;
		    }

		}.execute();
	}
	
	@Override
	protected void onDestroy() {
		// The ringtone and vibration thread are static, so they are stopped here to keep them from
		// outliving the activity.
		stopRinging();
		stopVibrating();
		super.onDestroy();
	}
	
	/**
     * Disables the Search button for the dialog.
     *
     * @param dialog the dialog to disable the search button
     */
    private void disableSearch(AlertDialog dialog) {
        dialog.setOnKeyListener(new DialogInterface.OnKeyListener() {

            @Override
            public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
                switch (keyCode) {
                    case KeyEvent.KEYCODE_SEARCH:
                        return event.getRepeatCount() == 0; // consume only the key down
                    case KeyEvent.KEYCODE_CAMERA:
                        return true;    // always consume the camera key
                    default:
                        return false;   // allow normal processing
                }
            }
        });
    }

    @Override
    public boolean onSearchRequested() {
        // Returning false blocks the search UI for the activity itself, in addition to the
        // dialog's key listener.
        return false;
    }
}
