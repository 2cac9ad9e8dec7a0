package com.obvatia.ui;

import android.app.AlarmManager;
import android.app.Application;
import android.app.PendingIntent;
import android.content.Intent;

import com.obvatia.utils.DataHelper;
import com.obvatia.utils.ObvatiaPreferencesWrapper;

/**
 * This class extends Application to allow us perform an action as soon as the application loads up...
 * this class is invoked by the android platform itself after changed in the manifest file.
 * 
 */
public class ObvatiaApplication extends Application{
	
	private DataHelper dh;
	private ObvatiaPreferencesWrapper obvatiaPrefs;
	private AlarmManager alarmManager;
	
	/** Frequency for keeping connection alive */	
	public static final long KEEP_ALIVE_INTERVAL = 600 * 1000; // 10 minutes
	
	/** (non-Javadoc)
	 * @see android.app.Application#onCreate()
	 * called when the application loads up..
	 */
	public void onCreate(){		
		
		dh = new DataHelper(this);
		obvatiaPrefs = new ObvatiaPreferencesWrapper(this);
		
		//start observing contacts
		dh.startObservingContacts();
		
		// If already logged in set up wake up to keep connection alive...
		if (obvatiaPrefs.isLoggedIn()) {
			((AlarmManager) getSystemService(ALARM_SERVICE)).set(AlarmManager.RTC_WAKEUP, System.currentTimeMillis() + KEEP_ALIVE_INTERVAL, PendingIntent.getBroadcast(this, 0, new Intent("com.obvatia.KEEP_ALIVE"), PendingIntent.FLAG_UPDATE_CURRENT));
		}
		
		super.onCreate();
	}
	
	public static void keepAlive() {
	}
	
	/** 
	 * called when memory is running low...
	 * stops observing the contacts.
	 * 
	 * (non-Javadoc)
	 * @see android.app.Application#onLowMemory()
	 */
	public void onLowMemory(){
		dh.stopObservingContacts();
		super.onLowMemory();
	}
}
