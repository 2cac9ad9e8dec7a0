/*
 * Turns incoming-call and missed-call intents into alerts. onHandleIntent records the alert type
 * in callType. When the SIP service is running it binds to it, and the connection callback then
 * checks whether a SIP call is in progress. During a call a conference alert is rejected through
 * DataHelper; otherwise a new thread refreshes history for missed calls and opens
 * ShowNotificationActivity. Without the SIP service the activity opens at once, and a wake lock is
 * held from onCreate to onDestroy.
 */
package com.obvatia.service;

import android.app.IntentService;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.IBinder;

import com.csipsimple.api.ISipService;
import com.obvatia.csipsimple.service.SipService;
import com.obvatia.ui.ObvatiaConstants;
import com.obvatia.ui.ShowNotificationActivity;
import com.obvatia.utils.DataHelper;
import com.obvatia.utils.ObvatiaPreferencesWrapper;
import com.obvatia.utils.NotificationCounter;
import com.obvatia.utils.PhoneUtils;
import com.obvatia.utils.WakeLocker;

public class NotificationProcessorService extends IntentService {
	public static final String TAG = NotificationProcessorService.class.getSimpleName();
	
	/**
	 * Set only once the binding connects and cleared on disconnect.
	 */
	private ISipService service;
	private ObvatiaPreferencesWrapper obvatiaPrefs;
	/**
	 * Shared between onHandleIntent and the connection callback, which reads whatever value the
	 * last handled intent stored.
	 */
	private String callType;
	
	public NotificationProcessorService() {
	    super("NotificatoinProcessorService");
	}

	public NotificationProcessorService(String name) {
		super("NotificationProcessorService");
	}

	@Override
	public void onCreate() {
		WakeLocker.acquire(this);
	    super.onCreate();
	}

	private ServiceConnection connection = new ServiceConnection() {	    	
    	public void onServiceConnected(ComponentName name, IBinder binder) {
    		service = ISipService.Stub.asInterface(binder);
    		obvatiaPrefs = new ObvatiaPreferencesWrapper(getApplicationContext());
    		
    		// While a SIP call is active no activity is started: a conference ping is refused and
    		// a missed call is left alone.
    		if (PhoneUtils.isInSipCall(service, obvatiaPrefs)) {
				if(NotificationCounter.getAlertType(callType) == ObvatiaConstants.AlertEnum.ALERT_TYPE_CONFERENCE) {
					DataHelper dh = new DataHelper(getApplicationContext());
					dh.rejectPing(obvatiaPrefs.getUsername(), obvatiaPrefs.getPassword());
				} else if(NotificationCounter.getAlertType(callType) == ObvatiaConstants.AlertEnum.ALERT_TYPE_MISSED) {
					// Nothing to do for a missed call while in a SIP call
				}
			} else {
		    	// The connection callback runs on the main thread, so the history fetch and the
		    	// activity launch run on a new thread.
		    	new Thread() {
					@Override
					public void run() {
						if(NotificationCounter.getAlertType(callType) == ObvatiaConstants.AlertEnum.ALERT_TYPE_MISSED) {
							DataHelper dh = new DataHelper(getApplicationContext());
							dh.doGetHistory(obvatiaPrefs.getUsername(), obvatiaPrefs.getPassword());
						}
						showNotificationActivity();	
					}

		    	}.start();
			}
    		
    		try {
				// Unbinds right after this single check of call state.
				getApplicationContext().unbindService(connection);
			} catch (Exception e) {
				e.printStackTrace();
			}
    	}
		
    	public void onServiceDisconnected(ComponentName name) {
    		service = null;
    	}
    };
    
	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		if(intent.getAction().equals("com.obvatia.action.NOTIFY_INCOMING_CALL")
				|| intent.getAction().equals("com.obvatia.action.NOTIFY_MISSED_CALL")) {
			callType = intent.getStringExtra("key_notification_type");
			
			if(PhoneUtils.isSipServiceRunning(getApplicationContext())) {
		    	// Bound through the application, so the binding outlives this service, which ends
		    	// as soon as this method returns.
		    	getApplicationContext().bindService(new Intent(this, SipService.class), connection, Context.BIND_AUTO_CREATE);
			} else {
				showNotificationActivity();
			}
		}
	}
	
	private void showNotificationActivity() {
		Intent i = new Intent(this, ShowNotificationActivity.class);
		// NEW_TASK is required to start an activity from a service context; SINGLE_TOP reuses an
		// instance already on top.
		i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP);
		i.putExtra("CALL_TYPE", callType);
		startActivity(i);
	}
	
	@Override
	public void onDestroy() {
		WakeLocker.release();
		super.onDestroy();
	}
}
