/*
 * Routes broadcasts by action. Boot and connectivity changes start XtifyService when a user is
 * logged in, and the logout action stops it. Any other broadcast is read as a push notification,
 * but only while logged in. Its title, categories and data extras are classified by
 * NotificationCounter.getAlertType. A message alert refreshes history and posts a chat
 * notification on a background thread. Missed-call and conference alerts store the caller and type
 * in preferences and start NotificationProcessorService with a matching action. The obvatiaPrefs
 * field is rebuilt on each broadcast, and showMessageNotification reads it.
 */
package com.obvatia.service;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.media.RingtoneManager;
import android.net.Uri;

import com.obvatia.ui.ObvatiaConstants;
import com.obvatia.ui.ObvatiaWelcome;
import com.obvatia.utils.DataHelper;
import com.obvatia.utils.ObvatiaPreferencesWrapper;
import com.obvatia.utils.NotificationCounter;
import com.obvatia.utils.NotificationUtils;
import com.obvatia.utils.PushNotificationUtils;

public class XtifyReceiver extends BroadcastReceiver implements ObvatiaConstants{

private static final String TAG = XtifyReceiver.class.getSimpleName();

private ObvatiaPreferencesWrapper obvatiaPrefs;

/**
 * The id is fixed, so each new message notification replaces the previous one instead of stacking.
 */
public static final int NOTIF_MSG_ID = 2;

	@Override
	public void onReceive(final Context context, Intent intent) {

		// showMessageNotification relies on this field, so it has to be set before that method
		// runs.
		obvatiaPrefs = new ObvatiaPreferencesWrapper(context);
		
		if(intent.getAction().equals(Intent.ACTION_BOOT_COMPLETED) || intent.getAction().equals("android.net.conn.CONNECTIVITY_CHANGE")){
			
			if(obvatiaPrefs.isLoggedIn()){
				
				//Starts the xtify service after a reboot or a connectivity change
				context.startService(new Intent(context, XtifyService.class));
			}
		}else if(intent.getAction().equals("com.obvatia.action.LOGOUT")) {

			context.stopService(new Intent(context, XtifyService.class));
			
		}else{
						
			if(obvatiaPrefs.isLoggedIn()){
			
				final String caller = intent.getStringExtra("NOTIFICATION_TITLE");
				final String callType = intent.getStringExtra("NOTIFICATION_ACTION_CATEGORIES");
				final String callExtras = intent.getStringExtra("NOTIFICATION_ACTION_DATA");
					
				// Alert types other than message, missed and conference only save the caller and
				// type below. The intent built for them is never started.
				final AlertEnum callTypeEnum = NotificationCounter.getAlertType(callType);
					
				//New Message Arrived
				if(callTypeEnum == AlertEnum.ALERT_TYPE_MESSAGE){
					
						// The history fetch, the count update and the notification run in that
						// order on this thread. The notification is therefore posted after history
						// has been refreshed.
						Thread t = new Thread(){
						
						public void run(){
						
																		
							DataHelper dh = new DataHelper(context);
							dh.doGetHistory(obvatiaPrefs.getUsername(), obvatiaPrefs.getPassword());
							
							PushNotificationUtils.updateNotificationCount(callTypeEnum, caller);

							showMessageNotification(context);
							
						}};
						t.start();	
				}else{
					
						
				// The extra data is split on a literal pipe, so "host|1234" gives {"host",
				// "1234"}. A null extra gives an empty array.
				final String[] extraData = callExtras == null ? new String[0] : callExtras.split("\\|");
					
						//Save to preferences first
						obvatiaPrefs.setCallType(callType);
						obvatiaPrefs.setCaller(caller);
					
						//Start notification service
						final Intent notificationIntent = new Intent(context, NotificationProcessorService.class);	
						
						if(callTypeEnum == AlertEnum.ALERT_TYPE_MISSED){
							
							PushNotificationUtils.updateNotificationCount(callTypeEnum, caller);

							notificationIntent.setAction("com.obvatia.action.NOTIFY_MISSED_CALL");
							notificationIntent.putExtra("key_notification_type", callType);
							
							context.startService(notificationIntent);
							
						}else if(callTypeEnum == AlertEnum.ALERT_TYPE_CONFERENCE){
							
							// A conference alert needs at least two pipe-separated fields. The
							// first is the SIP server and the second is the number to call.
							obvatiaPrefs.setSipserver(extraData[0]);
							obvatiaPrefs.setNumberToCall(extraData[1]);
							
							notificationIntent.setAction("com.obvatia.action.NOTIFY_INCOMING_CALL");
							notificationIntent.putExtra("key_notification_type", callType);
							
							context.startService(notificationIntent);						
						
						}//end alert type if			

				}//end message arrived if
			
			}//end is logged in if
	
		}//end else
		
	}

	/**
	 * The notification opens ObvatiaWelcome with show_message set and sets the chat-view flag in
	 * preferences. It plays the default notification sound on the notification stream.
	 */
	public void showMessageNotification(Context context){
		
		Uri ringtoneUri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
		
		Intent notificationIntent = new Intent(context, ObvatiaWelcome.class);
        // NEW_TASK is required to start an activity from a receiver context. SINGLE_TOP reuses an
        // instance that is already on top.
        notificationIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP);		
        notificationIntent.putExtra("show_message", true);

        obvatiaPrefs.setShouldShowChatView(true);
            
        Notification notification = NotificationUtils.getNotificationForCallType(context, "msg", notificationIntent);
        notification.sound = ringtoneUri;
        notification.audioStreamType = AudioManager.STREAM_NOTIFICATION;
        
        NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        notificationManager.notify(NOTIF_MSG_ID, notification);
        
	}
	
}
