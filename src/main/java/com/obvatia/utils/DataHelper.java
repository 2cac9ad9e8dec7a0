/*
 * Wraps each call to the remote web service for account, messaging, contact matching, history,
 * balance and call setup, and turns the results into stored preferences, database rows, listener
 * callbacks and broadcast intents. Each method calls the Webservice synchronously on the caller's
 * thread, through one instance created lazily by getWebservice. A connection error on most calls
 * triggers webPing, which checks reachability on its own thread and broadcasts the delay.
 * Checkbulk and history fetches keep busy flags in ObvatiaPreferencesWrapper, and on failure
 * reschedule themselves through a lazily started handler thread with a delay that grows with the
 * static RETRY_COUNT. A ContentObserver on the native contacts marks the directory as changed, and
 * a successful checkbulk clears that mark.
 */
package com.obvatia.utils;

import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.ContentObserver;
import android.os.Handler;
import android.os.HandlerThread;
import android.provider.ContactsContract;

import com.obvatia.db.DBAdapter;
import com.obvatia.entity.CallTariff;
import com.obvatia.entity.ObvatiaPhone;
import com.obvatia.service.DataHelperListener;
import com.obvatia.service.HttpWebservice;
import com.obvatia.service.Webservice;
import com.obvatia.service.Webservice.ServiceResult;
import com.obvatia.ui.ObvatiaConstants;
import com.xtify.android.sdk.PersistentLocationManager;

import java.util.ArrayList;
import java.util.Hashtable;

public class DataHelper {

	static String TAG = DataHelper.class.getSimpleName();
	
	/**
	 * Created on first use by getWebservice and reused for every later call.
	 */
	private Webservice _webService;

	private Context context = null;
	private ContactsDirectoryObserver contactsObserver;
	private ObvatiaPreferencesWrapper obvatiaPrefs;
	
	/**
	 * Created together with retryHandler on first use by getRetryHandler; the thread's looper runs
	 * the delayed retry runnables for checkbulk and history.
	 */
	private HandlerThread handlerThread;
	private Handler retryHandler;
	
	private PersistentLocationManager persistentLocationManager;
		
	public String conferenceNumber = null;
	public String serverIP = null;
	/**
	 * Set from the last ping result; null when that result carried no codec.
	 */
	public String codec = null;
	public boolean isOnCall = false;
	
	private boolean isXtifyRegisteredSuccessfully = false;
	
	/**
	 * Base delay in milliseconds; a retry waits RETRY_COUNT times this.
	 */
	private static int RETRY_INTERVAL = 5000; // 5 seconds
	/**
	 * Static, so it is shared by every DataHelper and by both checkbulk and history retries. Each
	 * failure raises it by one before the delay is computed, and each success resets it to 1, so
	 * consecutive failures wait 10 s, 15 s, 20 s.
	 */
	private static int RETRY_COUNT = 1; 
	
	/**
	 * Keeps the context for preferences, database access, the content resolver and broadcasts; no
	 * network work happens here.
	 */
	public DataHelper(Context context) {
		this.context = context;
		obvatiaPrefs = new ObvatiaPreferencesWrapper(this.context);
	}

	/**
	 * Starts the background thread only once; later calls reuse the same handler, so all retries
	 * queue on one looper.
	 */
	private Handler getRetryHandler () {
		if (retryHandler == null) {
			handlerThread = new HandlerThread("DataHelper handler thread");
			handlerThread.start();
			retryHandler = new Handler(handlerThread.getLooper());
		}
		return retryHandler;
	}
	
	/**
	 * Lazily creates one HttpWebservice per DataHelper; because the method is protected, a
	 * subclass can override it to supply a different Webservice.
	 */
	protected Webservice getWebservice() {
		Log.i(TAG, "getWebservice");
		if ( _webService == null ) {
			_webService = new HttpWebservice();
		}
		return _webService;
	}

	
	/**
	 * Logs on synchronously. On success it caches the balance, its last-check value and the
	 * credentials, both in preferences and through AccountSettings. In every case it hands the raw
	 * result to the listener, if one is given.
	 */
	public void doLogon(DataHelperListener resultListener,
			String username, String password, String androidID) {
		
		Log.i(TAG, "doLogon at " + Thread.currentThread().getId());
		
		ServiceResult result = getWebservice().doLogon(username,
				password, androidID);
		
		if ( result.resultCode == ServiceResult.SUCCESS ) {
			
			// A fresh wrapper over the same context; it shadows the field of the same name inside
			// this block.
			ObvatiaPreferencesWrapper obvatiaPrefs = new ObvatiaPreferencesWrapper(context);
			
			/** Balance */
			obvatiaPrefs.setBalance(result.resultData.getString("BALANCE_VALUE"));
			obvatiaPrefs.setBalanceLastCheck(
						result.resultData.getInt("BALANCE_LAST_CHECK")
					);
			
			/** Login details */
			obvatiaPrefs.setUsername(username);
			obvatiaPrefs.setPassword(password);
			AccountSettings.getInstance().saveLoginDetails(context, username, password, result.resultData.getString("BALANCE_VALUE"));
		}
		else {
			// Logon failed
			Log.e("Problem during webservice call: "+result.resultData.getString("RESULT_CAUSE"), "");
		}
		
		// The listener receives failures too, so it must inspect resultCode itself.
		if (resultListener != null) {
			resultListener.asyncLogonFinished(result);
		}
		
	}

	
	/**
	 * The result of the logoff call is discarded.
	 */
	public void doLogoff(String username, String password ) {

		Log.i(TAG, "doLogoff at " + Thread.currentThread().getId());
		getWebservice().doLogoff(username, password);
	}
	
	/**
	 * Sends a message and reports the result to the listener, which is called without a null check
	 * and so must be non-null.
	 */
	public void doSendMessage(DataHelperListener resultListener,
			String username, String password, String destination, String messageText) {

		Log.i(TAG, "doSendMessage at " + Thread.currentThread().getId());
		ServiceResult result = getWebservice().msg(username, password,
				destination, messageText);
		
		// Only a connection error triggers the reachability ping; other errors go straight to the
		// listener.
		if (result.resultCode == ServiceResult.ERROR_CONNECTION) {
			//Send ping
			webPing();
		}
		resultListener.asyncMessageSent(result);
	}
	

	/**
	 * synchronized serializes calls on this instance, and the busy flag in preferences stops a
	 * second run while one is in progress. When the flag is set, the call only clears the
	 * signed-in-from-login flag.
	 */
	public synchronized void doCheckbulk( String username, String password ) {

		Log.i(TAG, "Checkbulk operation busy? " + obvatiaPrefs.isCheckbulkOperationBusy());
		if (!obvatiaPrefs.isCheckbulkOperationBusy()) {
			Log.e(TAG, "doCheckbulk at " + Thread.currentThread().getId()+". Checkbulk started.");
			
			long startTime = System.currentTimeMillis();
			// Set before the network call; both result branches below clear it again.
			obvatiaPrefs.setCheckbulkOperationBusy(true);
					
			DBAdapter obvatiaDatabaseAdapter = DBAdapter.getInstance(context);
			// Contact ids already stored locally; they are used below to avoid inserting those
			// contacts again.
			ArrayList<String> storedObvatiaContactIDs = obvatiaDatabaseAdapter.getAllContactIDsFromObvatiaDatabase();
			// The same ObvatiaPhone objects sent to checkbulk are read back in the loop after the
			// call.
			Hashtable<String, ObvatiaPhone> numbersToCheck = 
					obvatiaDatabaseAdapter.prepareNumbersForCheckbulk(context, "");
			
			Log.i(TAG, "number of contacts for checkbulk: "+numbersToCheck.size());
			ServiceResult serviceResult = getWebservice().checkbulk( username, password, numbersToCheck );
		
			if (serviceResult.resultCode == ServiceResult.SUCCESS) {
				// now loop through the data and update as necessary
				for (ObvatiaPhone c : numbersToCheck.values() ) {
					// Only entries flagged isObvatia whose contact id is not yet stored become new
					// MOBYLERPHONE rows.
					if ( c.isObvatia ) {
						if (!storedObvatiaContactIDs.contains(c.id)) {
							ContentValues cv = new ContentValues();
							// _id and contactid both take the contact id, so each row is keyed by
							// contact rather than by phone. Dashes are stripped from the number,
							// e.g. 555-123-4567 becomes 5551234567.
							cv.put("_id", c.id);
							cv.put("contactid", c.id);
							cv.put("phonenumber", c.number.replace("-", ""));
							cv.put("display_name", c.parent.displayName);
							
							cv.put("ismobyler", Integer.valueOf(1));
							obvatiaDatabaseAdapter.insertRecordsInDB( "MOBYLERPHONE", null, cv);
						}
					}
				}

				numbersToCheck.clear();				
								
				obvatiaPrefs.setCheckbulkOperationSucceeded(true);
				obvatiaPrefs.setFirstCheckbulkDone(true);
				obvatiaPrefs.setCheckbulkOperationBusy(false);
				// Clearing this acknowledges the change recorded by ContactsDirectoryObserver, so
				// a later edit in the native contacts sets it again.
				obvatiaPrefs.setNativeContactsDirectoryChanged(false);
				
				// reset this in case it had increased due to failed checkbulk
				RETRY_COUNT = 1;
				
				long timeTaken = System.currentTimeMillis()-startTime;
				Log.i(TAG, "Checkbulk finished in "+(timeTaken/1000d)+" seconds");
			}
			else {
				// DO PING
				if (serviceResult.resultCode == ServiceResult.ERROR_CONNECTION) {
					webPing();
				}
				obvatiaPrefs.setCheckbulkOperationSucceeded(false);
				obvatiaPrefs.setCheckbulkOperationBusy(false);
				
				// RETRY ALSO
				RETRY_COUNT++;
				// Example: after the first failure RETRY_COUNT is 2, so the log and the delay
				// below both say 10 seconds.
				Log.e(TAG, "checkbulk failed. Next retry in "+RETRY_COUNT*RETRY_INTERVAL/1000+" seconds.");
				// The delayed runnable starts a new thread instead of calling doCheckbulk on the
				// handler thread. This keeps the looper from being blocked by the network call or
				// by waiting for this object's lock.
				getRetryHandler().postDelayed(new Runnable() {
					
					@Override
					public void run() {

						new Thread() {
							
							@Override
							public void run() {
								Log.i(TAG, "Attempting to do checkbulk");
								doCheckbulk(username, password);
							}			
						}.start();

					}
				}, (RETRY_COUNT * RETRY_INTERVAL));
	
			}
			
			// Sent after both success and failure, so receivers refresh from whatever the database
			// now holds.
			Intent intent = new Intent("com.obvatia.ACTION.CONTACTDB_CHANGED");
			context.sendBroadcast(intent);
			Log.d(TAG, "should update UI by now");
			
		}
		// Runs even when checkbulk was skipped as busy.
		obvatiaPrefs.setSignedInFromLogin(false);

	}
	
	/**
	 * Reads the credentials from preferences, not from arguments. It returns the placeholder -.--
	 * unless the call succeeds; on success it also stores the balance and broadcasts it.
	 */
	public String doCheckBalance()
	{
		String balance = "-.--";
		ObvatiaPreferencesWrapper obvatiaPrefs = new ObvatiaPreferencesWrapper(context);
		ServiceResult result = getWebservice().checkBalance(obvatiaPrefs.getUsername(), obvatiaPrefs.getPassword());
		
		if (result.resultCode == ServiceResult.SUCCESS) 
		{
			balance = result.resultData.getString("BALANCE_VALUE");
			obvatiaPrefs.setBalance(balance);
			obvatiaPrefs.setBalanceLastCheck(result.resultData.getInt("BALANCE_LAST_CHECK"));
			
			Intent intent = new Intent("com.obvatia.ACTION.BALANCE_CHANGED");
			intent.putExtra("BALANCE_VALUE", result.resultData.getString("BALANCE_VALUE"));
			context.sendBroadcast(intent);
		} 
		else if (result.resultCode == ServiceResult.ERROR_FAILED_AUTHENTICATION)
		{
			// A rejected login becomes a logout broadcast instead of a ping or a log entry.
			Intent logoutIntent = new Intent("com.obvatia.action.LOGOUT");
			context.sendBroadcast(logoutIntent);
		}
		else 
		{
			if (result.resultCode == ServiceResult.ERROR_CONNECTION) 
			{
				webPing();
			}
			// Unexpected error
			Log.e("Problem during webservice call: "+result.resultData.getString("RESULT_CAUSE"), "");
		}
		
		return balance;
	}

	
	/**
	 * The listener is called for every outcome and must be non-null.
	 */
	public void doCheckcode(DataHelperListener resultListener,String username, String password, String confirmationCode) {
		
		Log.i(TAG, "doCheckcodeAsync at " + Thread.currentThread().getId());
		ServiceResult result = getWebservice().checkCode(username, password, confirmationCode);
		if (result.resultCode == ServiceResult.ERROR_CONNECTION) {
			webPing();
		}
		resultListener.asyncVerifyUserFinished(result);
	}
	
	
	/**
	 * Guards getHistoryOperation with the history busy flag in preferences, which is set here and
	 * cleared only inside getHistoryOperation. synchronized makes the check and the set atomic for
	 * this instance.
	 */
	public synchronized void doGetHistory(String username, String password) {

		ObvatiaPreferencesWrapper obvatiaPrefs = new ObvatiaPreferencesWrapper(context);

		Log.i(TAG, "get history operation busy? " + obvatiaPrefs.isGetHistoryOperationBusy());
		
		if (!obvatiaPrefs.isGetHistoryOperationBusy())
		{
			obvatiaPrefs.setGetHistoryOperationBusy(true);
			getHistoryOperation(username, password);
		}
	}
	
		
	/**
	 * Pages through history: each request sends the last stored history id, stores the returned
	 * items and the new lastId, and repeats while the server sets fetchmore. An authentication
	 * failure sends a logout broadcast and stops. Any other failure, or a missing item list, pings
	 * on connection errors, schedules a retry with the growing delay and stops.
	 */
	private void getHistoryOperation(final String username, final String password) {
		ServiceResult result;
		Log.d(TAG, "get history at: " + Thread.currentThread().getId());
		final DBAdapter dbAdapter =  DBAdapter.getInstance(context); 

		do {
		
			result = getWebservice().getHistory(username, password, obvatiaPrefs.getHistoryLastId());
			
			// Checked after each request, so a logout during a page stops the loop before that
			// page's items are stored.
			if (!obvatiaPrefs.isLoggedIn()) {
				Log.w(TAG, "User is no longer logged in. Stopping getHistory");
				break;
			}
			else {
				Log.i(TAG, "User is signed in. Continue");
			}
		
			if (result.resultCode == ServiceResult.ERROR_FAILED_AUTHENTICATION )
			{
				Intent logoutIntent = new Intent("com.obvatia.action.LOGOUT");
				context.sendBroadcast(logoutIntent);
				
				obvatiaPrefs.setGetHistoryOperationSucceeded(false);
				obvatiaPrefs.setGetHistoryOperationBusy(false);
				// stopping further attempts
				break;
			}
			else
			{
				// Read before the result code is checked; a successful result without this list is
				// handled as a failure below.
				ArrayList<ContentValues> historyItems = result.resultData.getParcelableArrayList("historyitems");
				
				if (result.resultCode != ServiceResult.SUCCESS || historyItems == null) {
					if (result.resultCode == ServiceResult.ERROR_CONNECTION) {
						//Ping !!
						webPing();
					}
					obvatiaPrefs.setGetHistoryOperationSucceeded(false);
					obvatiaPrefs.setGetHistoryOperationBusy(false);
					
					// RETRY ALSO
					RETRY_COUNT++;
					Log.e(TAG, "Get history failed. Next retry in "+RETRY_COUNT*RETRY_INTERVAL/1000+" seconds.");
					getRetryHandler().postDelayed(new Runnable() {
						
						@Override
						public void run() {
		
							new Thread() {
								
								@Override
								public void run() {
									// The login state is checked again when the retry runs,
									// because the user may have logged out during the wait.
									if (obvatiaPrefs.isLoggedIn()) {
										Log.i(TAG, "Attempting to do GetHistory");
										doGetHistory(username, password);
									}
									else {
										Log.w(TAG, "User no longer signed in. Aborting getHistory retry");
									}
								}			
							}.start();
		
						}
					}, (RETRY_COUNT * RETRY_INTERVAL));
					break;
				}
				
				if (historyItems.size() > 0) {
					for (ContentValues cv : historyItems) {
						//Insert new history items
						Log.i(TAG, "inserting items to db");
						dbAdapter.insertRecordsInDB("MOBYLERHISTORY", null, cv);
					}
					
					// Storing lastId after inserting the page makes the next request start after
					// it; an empty page leaves the id unchanged.
					obvatiaPrefs.setHistoryLastId(result.resultData.getString("lastId"));
					historyItems.clear();

					Log.i(TAG, "just updated history. more to come? "+result.resultData.getBoolean("fetchmore"));
				}

			}
			
		} while (result.resultData.getBoolean("fetchmore") == true);
		
		// getBoolean returns false when the key is missing, so a result without fetchmore also
		// ends the loop and reaches this block.
		if (result.resultData.getBoolean("fetchmore") == false) {
			// A failed fetch stays marked failed; the list still shows what is stored.
			if (obvatiaPrefs.isLoggedIn() && result.resultCode == ServiceResult.SUCCESS) {
				RETRY_COUNT = 1;
				obvatiaPrefs.setGetHistoryOperationSucceeded(true);
				obvatiaPrefs.setGetHistoryOperationBusy(false);
			}
			
			Intent intent = new Intent("com.obvatia.ACTION.HISTORY_UPDATED");
			context.sendBroadcast(intent);
			
			// Also announce received messages so the UI refreshes
			Intent intentMessageReceived = new Intent("com.obvatia.action.MESSAGE_RECEIVED");
			context.sendBroadcast(intentMessageReceived);
		}
		
	}

	/**
	 * Returns UNREGISTERED unless the call succeeds. An authentication failure also broadcasts
	 * logout, and a connection error pings.
	 */
	public ObvatiaConstants.UserStatus checkUser(String username,
			String password, String destination) {
		
		Log.i(TAG, "checkUser at " + Thread.currentThread().getId());
		
		ObvatiaConstants.UserStatus status = ObvatiaConstants.UserStatus.UNREGISTERED;
		ServiceResult ret = getWebservice().checkUser(username, password,
				destination);
		if ( ret.resultCode == ServiceResult.SUCCESS ) {
			status = (ObvatiaConstants.UserStatus) ret.resultData.getSerializable("checkuser");
		} else if ( ret.resultCode == ServiceResult.ERROR_FAILED_AUTHENTICATION ) {
			Intent logoutIntent = new Intent("com.obvatia.action.LOGOUT");
			context.sendBroadcast(logoutIntent);
		} else if ( ret.resultCode == ServiceResult.ERROR_CONNECTION ) {
			this.webPing();
		}
		
		return status;
	}

	/**
	 * Each delete variant passes the web service result straight to the listener without
	 * inspecting it.
	 */
	public void deleteSingleHistoryItem(
			DataHelperListener listeningActivity, String username,
			String password, long id) {
		Log.i(TAG, "deleteHistory at " + Thread.currentThread().getId());
		listeningActivity.asyncUpdateHistory(getWebservice().deleteHistory(username, password, id));
	}
	
	public void deleteSpecificConversation(
			DataHelperListener listeningActivity, String username,
			String password, String remoteNumber) {
		Log.i(TAG, "deleteHistory at " + Thread.currentThread().getId());
		listeningActivity.asyncUpdateHistory(getWebservice().deleteHistory(username, password, remoteNumber, 2));
	}
	
	public void deleteAllHistoryItems(DataHelperListener listeningActivity,
			String username, String password, int type) {

		Log.i(TAG, "deleteHistory at " + Thread.currentThread().getId());
		listeningActivity.asyncUpdateHistory(getWebservice().deleteHistory(username, password, type));
	}

	/**
	 * On success it stores the credentials and email, marks signup as unverified and sets
	 * CONTACTS_CHANGED; the listener receives the result either way.
	 */
	public void doSignup(DataHelperListener listeningActivity,
			String username, String password, String email) {
		Log.i(TAG, "doSignup at " + Thread.currentThread().getId());
		ServiceResult registrationResult = getWebservice().createUser(username, password, email);
		
		if ( registrationResult.resultCode == ServiceResult.SUCCESS ) {
			ObvatiaPreferencesWrapper obvatiaPrefs = new ObvatiaPreferencesWrapper(context);
			obvatiaPrefs.setUsername(username);
			obvatiaPrefs.setPassword(password);
			obvatiaPrefs.setEmail(email);
			obvatiaPrefs.setSignupVerified(false);
			obvatiaPrefs.setPreferenceBooleanValue("CONTACTS_CHANGED", true);
		}
		
		listeningActivity.asyncRegistrationFinished(registrationResult);
	}
	
	public void inviteSMS(DataHelperListener listeningActivity,
			String username, String password, String destination) {
		Log.i(TAG, "inviteSMS at " + Thread.currentThread().getId());
		ServiceResult ret = getWebservice().inviteSMS(username, password, destination);
		listeningActivity.asyncInviteSMSFinished(ret);
	}

	/**
	 * Returns the tariff parcelable without checking resultCode; Bundle.getParcelable gives null
	 * when the key is absent.
	 */
	public CallTariff precall(String username, String password,
			String destination) {
		Log.i(TAG, "precall at " + Thread.currentThread().getId());
		ServiceResult result = getWebservice().precall(username, password,
				destination);
		return result.resultData.getParcelable("calltariff");
	}


	/**
	 * True only for SUCCESS. An authentication failure broadcasts logout, and a connection error
	 * pings.
	 */
	public boolean cancelPing(String username, String password,
			String destination) {
		
		Log.i(TAG, "cancelPing at " + Thread.currentThread().getId());
		boolean ret = false;
		ServiceResult r = getWebservice().cancelPing(username, password, destination);
		if(r.resultCode == ServiceResult.SUCCESS ) {
			ret = true;
		} else if ( r.resultCode == ServiceResult.ERROR_FAILED_AUTHENTICATION ) {
			Intent intent = new Intent("com.obvatia.action.LOGOUT");
			context.sendBroadcast(intent);
		} else if ( r.resultCode == ServiceResult.ERROR_CONNECTION ) {
			this.webPing();
		}
		return ret;
	}
	
	public ObvatiaConstants.PingStatus ping(String username,
			String password, String destination, boolean isTest) {
		
		Log.i(TAG, "ping at " + Thread.currentThread().getId());
		ServiceResult serviceResult = getWebservice().ping(username, password,
				destination, isTest);
		
		// Process result
		obvatiaPrefs.setSipserver(serviceResult.resultData.getString("serverIP"));
		// The server address above, this number and the codec are stored before resultCode is
		// checked. After a failed call they hold whatever the result bundle carries, which is null
		// for a missing key.
		obvatiaPrefs.setNumberToCall(serviceResult.resultData.getString("conferenceBoxNumber"));
		codec = serviceResult.resultData.getString("codec");
			
		if (serviceResult.resultCode == ServiceResult.ERROR_CONNECTION) {
			
			//Check if we need to send ping
			this.webPing();
		}
		
		// The caller gets null when the bundle has no ping entry.
		return (ObvatiaConstants.PingStatus) serviceResult.resultData.getSerializable("ping");
	}
	
	
	
	public void rejectPing(String username, String password) {
		Log.i(TAG, "rejectPing at " + Thread.currentThread().getId());
		getWebservice().rejectPing(username, password);
	}
	
	/**
	 * Follows the same steps as doCheckBalance: the placeholder -.-- unless the call succeeds, a
	 * logout broadcast on authentication failure, and a ping on a connection error.
	 */
	public String updateBalance()
	{
		String balance = "-.--";
		ObvatiaPreferencesWrapper obvatiaPrefs = new ObvatiaPreferencesWrapper(context);
		ServiceResult result = getWebservice().checkBalance(obvatiaPrefs.getUsername(), obvatiaPrefs.getPassword());
		
		if (result.resultCode == ServiceResult.SUCCESS) 
		{
			balance = result.resultData.getString("BALANCE_VALUE");
			obvatiaPrefs.setBalance(balance);
			obvatiaPrefs.setBalanceLastCheck(result.resultData.getInt("BALANCE_LAST_CHECK"));
			
			Intent intent = new Intent("com.obvatia.ACTION.BALANCE_CHANGED");
			intent.putExtra("BALANCE_VALUE", result.resultData.getString("BALANCE_VALUE"));
			context.sendBroadcast(intent);
		} 
		else if (result.resultCode == ServiceResult.ERROR_FAILED_AUTHENTICATION)
		{
			Intent logoutIntent = new Intent("com.obvatia.action.LOGOUT");
			context.sendBroadcast(logoutIntent);
		}
		else 
		{
			if (result.resultCode == ServiceResult.ERROR_CONNECTION) 
			{
				webPing();
			}
			// Unexpected error
			Log.e("Problem during webservice call: "+result.resultData.getString("RESULT_CAUSE"), "");
		}
		
		return balance;
	}
	
	public void startObservingContacts() {
		// With a null handler, onChange runs on the thread that delivers the notification rather
		// than on a looper. Passing true below also reports changes under individual contact URIs.
		contactsObserver = new ContactsDirectoryObserver(null);
		
        context.getContentResolver().registerContentObserver(
                        ContactsContract.Contacts.CONTENT_URI, true, 
                        contactsObserver);
	}
	
	public void stopObservingContacts() {
		// Any exception from unregistering is caught and ignored, so calling this without a prior
		// start does not throw to the caller.
		try {
			Log.d(TAG, "ContentObserver unregistered.");
	        	        
			context.getContentResolver().unregisterContentObserver(contactsObserver);
		} catch (Exception e) {
			
		}
	}
	
	/**
	 * ContentObserver that handles any changes in the native contacts directory.
	 * It flags the native contacts directory as changed; the flag is cleared
	 * again after a successful checkbulk.
	 */
	private class ContactsDirectoryObserver extends ContentObserver {
		public ContactsDirectoryObserver (Handler handler) {
			super(handler);
			Log.d(TAG, "ContentObserver registered to observe contacts directory");
		}
		
		@Override
		public boolean deliverSelfNotifications() {
			// Changes caused by this observer itself are delivered as well.
			return true;
		}
		
		@Override
		public void onChange(boolean selfChange) {
			super.onChange(selfChange);
			Log.d(TAG, "Something has changed in the native directory.");
			obvatiaPrefs.setNativeContactsDirectoryChanged(true);
		}
	}
	
	/**
	 * Returns at once: the reachability check runs on its own new thread, and its result, a long
	 * delay, is broadcast as the PING_DELAY extra of the PING action. Each connection error
	 * handled in this class starts a separate such thread.
	 */
	public void webPing() {
		
		new Thread() {

			@Override
			public void run() {
				long webPingDelay = getWebservice().webPing();
				
				Intent pingResultIntent = new Intent();
				pingResultIntent.setAction("com.obvatia.action.PING");
				pingResultIntent.putExtra("com.obvatia.action.PING_DELAY", webPingDelay);
				
				context.sendBroadcast(pingResultIntent);
			}
		}.start();
	}
	
}
