package com.obvatia.service;

import android.app.Service;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.IBinder;

import com.obvatia.R;
import com.obvatia.utils.ObvatiaPreferencesWrapper;
import com.obvatia.utils.XtifyUtils;
import com.xtify.android.sdk.Notifier;
import com.xtify.android.sdk.PersistentLocationManager;

public class XtifyService extends Service implements
	PersistentLocationManager.SetUserKeyListener {
	
	static String TAG = XtifyService.class.getSimpleName();
	
	private PersistentLocationManager persistentLocationManager = null;
	private ObvatiaPreferencesWrapper obvatiaPrefs;
	private boolean isXtifyRegisteredSuccessfully = false; 
	private Handler retryHandler;
	private static int RETRY_INTERVAL = 10000; // in millis  
	private static int RETRY_COUNT = 1;
	private HandlerThread handlerThread;

	public void onCreate() {
		obvatiaPrefs = new ObvatiaPreferencesWrapper(getApplicationContext());
		handlerThread = new HandlerThread("Xtify Handler Thread");
		handlerThread.start();
		retryHandler = new Handler(handlerThread.getLooper());
		
		
		super.onCreate();
	};


	public IBinder onBind(Intent intent) {
		return null;
	};

	
	@Override
	public void onStart(Intent intent, int startId){

		if(obvatiaPrefs.isLoggedIn()){
			startXtifyService();
		}
		
		super.onStart(intent, startId);	
		
	}

	
	public void startXtifyService(){
		
		//Check if we need to restart XTIFY Registration process

		if(obvatiaPrefs.shouldRestartXtifyRegistration()){
			stopXtifyService();
			obvatiaPrefs.setRestartXtifyRegistration(false);			
		}
		

		Thread startRegistration = new Thread(){
			
			public void run(){			
				//Instantiate Persistent LocationManager 
				persistentLocationManager = new PersistentLocationManager(
						getApplicationContext());
				persistentLocationManager.setNotificationIcon(R.drawable.ic_launcher_phone);
				
				
				// do not set user key if we already have successfully registered user key
				// with persistent location manager so just post start xtify service. 
				if (obvatiaPrefs.isRegisterTokenSuccess()) {
					// call post startup xtify service in a
					// separate thread.
					Thread postStartXtifyServiceThread = new Thread() {
						public void run() {
							postStartXtifyService();
						}
					};
					postStartXtifyServiceThread.start();
				} else {
					String obvatiaUserName = obvatiaPrefs.getUsername();			
					
					
					String userKey = XtifyUtils.createUserKey(XtifyService.this, obvatiaUserName);
					
					//Disable location tracking
					persistentLocationManager.setLocationTracking(false);
					
					// enable notification delivery..
					persistentLocationManager.setNotificationsDelivery(true);
					
					//Finally set the User key which will start the XTIFY Registration process
					persistentLocationManager.setUserKey(userKey, XtifyService.this);						
					
				}
			}
			
		};
		startRegistration.start();
		
		
	
	}
	
	public void stopXtifyService(){
		
		if (persistentLocationManager != null) {
			persistentLocationManager.setNotificationsDelivery(false);
			persistentLocationManager.setLocationTracking(false);
		}

		persistentLocationManager = null;		
	}
	
	private void setXtifyNotificationDefaults(){
		Notifier.setGroupingMode(this, Notifier.GroupingMode.GROUP_BY_INTENT);
		
		RingtoneManager manager = new RingtoneManager(this);
		// getRingtoneUri reads the manager's cursor, which getCursor loads.
		manager.getCursor();
		Uri ringtone =  manager.getRingtoneUri(1);
		
		Notifier.setSound(this, ringtone );
	
	}
	
	@Override
	public void onUserKeySet(String userKey) {
		
	}
	
	@Override
	public void onUserKeyRegistered(String userKey, boolean success,
			String errorMsg) {

		obvatiaPrefs.registerTokenSuccess(success);

		// If xtify is successfully registered,
		// call the post startup of service
		// and reset the retry count.
		if (success) {
			RETRY_COUNT = 1;
			isXtifyRegisteredSuccessfully = true;
			postStartXtifyService();
		} else {
			if (!isXtifyRegisteredSuccessfully){
				// retry the registration, waiting longer on each attempt
				retryHandler.postDelayed(new Runnable() {
					@Override
					public void run() {
							startXtifyService();
					}
				}, RETRY_INTERVAL * RETRY_COUNT);
				RETRY_COUNT += 1;
			}
		}
	}
	
	private synchronized void postStartXtifyService(){
	
		if(persistentLocationManager.isDeliveringNotifications()){
			// Set defaults after token has been registered successfully.
			setXtifyNotificationDefaults();
						
			//Now start Xtify Service
			persistentLocationManager.startService();
		}
	}
		
	@Override
	public boolean stopService(Intent name) {
		obvatiaPrefs.registerTokenSuccess(false);
		stopXtifyService();
		
		return super.stopService(name);
	}
	
	@Override
	public void onDestroy() {
		// A context's stopService does not call the override above, so its work is done here.
		obvatiaPrefs.registerTokenSuccess(false);
		stopXtifyService();
		handlerThread.quit();
		super.onDestroy();
	}

}
