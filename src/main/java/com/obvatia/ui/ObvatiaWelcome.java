/*
 * Hosts the app's main tabbed screen (history, contacts, dialer, chat, more) and ties it to a
 * background SIP call service. onCreate sends the user to signup, verification or login unless
 * already logged in, then builds the tabs and registers broadcast receivers. onResume logs on
 * again when needed and binds to the SIP service only if it is already running. Call, hangup,
 * mute, speaker and DTMF requests arrive as permission-guarded broadcasts and are forwarded to the
 * bound ISipService; call-state broadcasts refresh callsInfo and reach updateUIFromCall through
 * the handler, which drives wake locks and chronometer broadcasts. The fields service, callsInfo,
 * currentCallInfo and lastCallState are shared by the main thread, worker threads and a Timer
 * thread that stops the SIP service three minutes after it is scheduled when no call is in
 * progress.
 */
package com.obvatia.ui;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.KeyguardManager;
import android.app.TabActivity;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.res.Configuration;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.net.wifi.WifiManager;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.os.PowerManager;
import android.os.RemoteException;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageView;
import android.widget.TabHost;
import android.widget.TextView;
import android.widget.Toast;

import com.csipsimple.api.ISipService;
import com.csipsimple.api.SipCallSession;
import com.csipsimple.api.SipProfile;
import com.csipsimple.ui.prefs.MainPrefs;
import com.obvatia.R;
import com.obvatia.csipsimple.service.SipService;
import com.obvatia.service.DataHelperListener;
import com.obvatia.service.Webservice;
import com.obvatia.utils.AccountSettings;
import com.obvatia.utils.ActivityUtils;
import com.obvatia.utils.DataHelper;
import com.obvatia.utils.FlurryUtils;
import com.obvatia.utils.Log;
import com.obvatia.utils.ObvatiaPreferencesWrapper;
import com.obvatia.utils.NotificationCounter;
import com.obvatia.utils.PhoneUtils;
import com.obvatia.utils.PushNotificationUtils;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.Timer;
import java.util.TimerTask;

/**
 * Acts as the tab host and as its own proximity SensorEventListener; tab switches arrive in
 * onTabChanged once the listener is set in onCreate.
 */
public class ObvatiaWelcome extends TabActivity
	implements TabHost.OnTabChangeListener, SensorEventListener
{

	/**
	 * Message codes for the handler; only UPDATE_FROM_CALL leads to a UI update.
	 */
	private final static int UPDATE_FROM_MEDIA = 2;
	private final static int UPDATE_FROM_CALL = 1;
	/**
	 * Index 2 is the dialer tab, because onCreate adds history (0), contacts (1), dialer (2), free
	 * chat (3) and more (4) in that order.
	 */
	private final static int INITIAL_TAB_INDEX_SELECTED = 2;

	/**
	 * Milliseconds passed to Timer.schedule: 180000 / 1000 / 60 = 3 minutes between scheduling and
	 * the stop check.
	 */
	private final static int STOP_SIP_SERVICE_COUNTDOWN = 180000;
	static String TAG = ObvatiaWelcome.class.getSimpleName();
	private Timer sipServiceTimer;
	private TimerTask stopSipServiceRunnableTask;
	public static final String OBVATIA_ACTIVITY_TAG = "Obvatia: ";
	/**
	 * Compared with event.values[0] in onSensorChanged, in the sensor's distance units.
	 */
	private static final float PROXIMITY_THRESHOLD = 5.0f;
	private PowerManager.WakeLock wakeLock;
	private PowerManager.WakeLock proximityWakeLock;
	private PowerManager powerManager;
	private KeyguardManager.KeyguardLock keyguardLock;
	private KeyguardManager keyguardManager;
	private SensorManager sensorManager;
	private Sensor proximitySensor;
	/**
	 * True while this activity is registered as the proximity listener; cleared when
	 * releaseWakeLocks unregisters it.
	 */
	private boolean proximitySensorTracked = false;
	/**
	 * Set once onStart has disabled the keyguard; releaseWakeLocks re-enables the keyguard only
	 * when this is true, which also guarantees keyguardLock exists then.
	 */
	private boolean manageKeyguard = false;
	/**
	 * Makes onSensorChanged skip the first reading after each registration.
	 */
	private boolean isFirstRun = true;
	private BroadcastReceiver dialerActionsReceiver;
	private BroadcastReceiver dropCallReceiver;
	private BroadcastReceiver registrationReceiver;
	private BroadcastReceiver showCallsReceiver;

	private BroadcastReceiver pingResultReceiver;

	private BroadcastReceiver logoutReceiver;
	/**
	 * Normal (unpressed) icon of the currently selected tab, kept so it can be restored when
	 * another tab gets selected.
	 */
	private Drawable lastUnpressedTabImage;
	/**
	 * Index whose icon updateSelectedTabUI restores before highlighting the new tab.
	 */
	private int lastSelectedTabIndex;
	/**
	 * Last call state recorded; the CALL_IDLE handler compares it with CONFIRMED to decide whether
	 * the ended call was answered.
	 */
	private int lastCallState = SipCallSession.InvState.NULL;
	/**
	 * Set when a call request arrives while no service is bound; onServiceConnected then
	 * re-broadcasts FREE_CALL_PLACED so the call is placed on the second pass.
	 */
	private boolean restartServiceBeforeCall = false;
	private BroadcastReceiver callPlacedReceiver;
	private BroadcastReceiver connectingStateReceiver;
	private BroadcastReceiver callErrorReceiver;
	private BroadcastReceiver callStateReceiver;
	public static final int PARAMS_MENU = 3;
	/** Only the app itself holds it (signature level), so no other app can send these broadcasts. */
	public static final String BROADCAST_PERMISSION = "com.obvatia.permission.BROADCAST";
	/**
	 * Compared with the whole minutes elapsed since the verification timer started, in
	 * handleAppRouting.
	 */
	public static final int VERIFICATION_TIME_LIMIT_MINUTES = 15;
	/**
	 * Latest snapshot from service.getCalls(); refreshed by the receivers and read by
	 * updateUIFromCall, the DTMF branch and onSensorChanged.
	 */
	private SipCallSession[] callsInfo = null;
	/**
	 * Cached call used by hangup, DTMF and the cancel ping; null once updateUIFromCall finds no
	 * current call.
	 */
	private SipCallSession currentCallInfo = null;
	private ObvatiaPreferencesWrapper obvatiaPrefs;
	private ISipService service = null;
	private DataHelper dh;
	/**
	 * Non-null while post-call work runs, so repeated CALL_IDLE broadcasts start at most one task
	 * at a time.
	 */
	private AsyncTask<Void, Void, Void> postCallActionsAsyncTask;
	/**
	 * Created during construction on the main thread, so posted UPDATE_FROM_CALL messages run
	 * updateUIFromCall on the UI thread even when a receiver posts them.
	 */
	private Handler handler = new Handler()
	{
		@Override
		public void handleMessage(Message msg)
		{

			switch (msg.what)
			{
				

				case UPDATE_FROM_CALL:
					updateUIFromCall();
					break;
				case UPDATE_FROM_MEDIA:

					break;
				default:
					super.handleMessage(msg);
			}
		}
	};

	// Login result from the webservice
	private DataHelperListener loginCallback = new DataHelperListener()
	{

		// Callback handed to dh.doLogon from onResume's background thread; the result is handled
		// inside runOnUiThread because it shows a dialog or starts an activity.
		public void asyncLogonFinished(final Webservice.ServiceResult result)
		{

			runOnUiThread(new Runnable()
			{

				public void run()
				{
					// login success
					if (result.resultCode == Webservice.ServiceResult.SUCCESS)
					{

						// retrieve contacts only when the data wasn't fully fetched yet and nativeContacts changes
						// are made.
						if (obvatiaPrefs.isNativeContactsDirectoryChanged()
								|| !obvatiaPrefs.isCheckbulkOperationSuccess())
						{

							// Skips starting a bulk contact check while preferences say one is
							// already running, so two never run from here at once.
							if (!obvatiaPrefs.isCheckbulkOperationBusy())
							{

								(new AsyncTask<Void, Void, Void>()
								{
									protected Void doInBackground(Void... values)
									{
										DataHelper dh = new DataHelper(ObvatiaWelcome.this.getApplicationContext());
										dh.doCheckbulk(obvatiaPrefs.getUsername(), obvatiaPrefs.getPassword());
										return null;
									}
								}).execute();
							}

						}

						// fetch the call history on login
						new AsyncTask<Void, Void, Void>()
						{
							protected Void doInBackground(Void... values)
							{
								DataHelper dh = new DataHelper(ObvatiaWelcome.this.getApplicationContext());
								dh.doGetHistory(obvatiaPrefs.getUsername(), obvatiaPrefs.getPassword());
								return null;
							}

						}.execute();
					}
					else if (result.resultCode == Webservice.ServiceResult.ERROR_FAILED_AUTHENTICATION)
					{
						// Wrong credentials send the user back to login from the tab activity
						// currently shown.
						ActivityUtils.redirectToLogin(ObvatiaWelcome.this.getCurrentActivity());
					}
					else
					{

						// Any other result code shows a connection warning; exceptions from
						// building or showing the dialog are ignored.
						try
						{
							AlertDialog.Builder builder = new AlertDialog.Builder(ObvatiaWelcome.this);
							builder.setTitle(ObvatiaWelcome.this.getResources().getString(R.string.app_name))
									.setMessage("Obvatia is having difficulty with the current internet connection.")
									.setPositiveButton("OK", null).show();
						}
						catch (Exception e)
						{
						}

					}
				}
			});

		}

	};

	// SIP service that runs in the background
	private ServiceConnection connection = new ServiceConnection()
	{

		public void onServiceConnected(ComponentName className, IBinder binder)
		{
			// Wraps the binder in the AIDL proxy; every call on it can throw RemoteException.
			service = ISipService.Stub.asInterface(binder);
			// Now that the service is known, either records the ongoing call's state or schedules
			// the SIP stack to stop.
			updateCallInfoOnResume();

			// check if the service has been stopped and being restarted before
			// call is placed.
			if (restartServiceBeforeCall)
			{
				// Completes a deferred call: callPlacedReceiver runs again, this time with service
				// set, and places the call.
				sendBroadcast(new Intent("com.obvatia.action.FREE_CALL_PLACED"));
			}

		}

		public void onServiceDisconnected(ComponentName className)
		{
			// A null service makes every handler skip its remote calls until the next bind.
			service = null;
		}

	};

	/** Called when the activity is first created. */
	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		// Created before routing because onResume and proceedSigningOut use it.
		dh = new DataHelper(getApplicationContext());
		// handleAppRouting returns true only for a logged-in user; every other path has already
		// started another screen, so this activity finishes before any view or receiver is set up.
		if (!handleAppRouting())
		{
			finish();
			return;
		}

		// The order of the addTabObvatia calls below fixes the indices 0 to 4 that
		// updateSelectedTabUI switches on.
		setContentView(R.layout.tab_activity);

		/* ACTIVITIES ARE TABS IN THIS CASE */
		/* CREATE HISTORY TAB */

		addTabObvatia("history_tab", "History", new Intent().setClass(this, ObvatiaHistory.class),
				R.drawable.btn_nav_history);

		/* CREATE CONTACT TAB */
		addTabObvatia("contacts_tab", "Contacts", new Intent().setClass(this, ObvatiaContacts.class),
				R.drawable.btn_nav_contacts);

		/* CREATE DIALLER TAB */
		addTabObvatia("dialer_tab", "Dialer", new Intent().setClass(this, ObvatiaDialer.class),
				R.drawable.btn_nav_dialer);

		/* CREATE FREE CHAT TAB */
		addTabObvatia("free_chat_tab", "Free Chat", new Intent().setClass(this, ObvatiaChatBase.class),
				R.drawable.btn_nav_freechat);

		/* CREATE MORE TAB */
		addTabObvatia("more_tab", "More", new Intent().setClass(this, ObvatiaMore.class), R.drawable.btn_nav_more);

		// Set after all tabs exist, so the automatic selection of tab 0 by the first addTab does
		// not run onTabChanged.
		getTabHost().setOnTabChangedListener(this);

		/* TAB NEEDS TO SELECTED AT INITIALIZATION */
		lastSelectedTabIndex = INITIAL_TAB_INDEX_SELECTED;
		// Seeding lastSelectedTabIndex and lastUnpressedTabImage with tab 2's own values makes the
		// first unpress step in updateSelectedTabUI restore tab 2's normal icon instead of
		// touching another tab; this holds both for the onTabChanged call fired by setCurrentTab
		// and for the explicit call after it.
		lastUnpressedTabImage = ((ImageView) getTabHost().getTabWidget().getChildAt(INITIAL_TAB_INDEX_SELECTED)
				.findViewById(R.id.tabIcon)).getDrawable();
		getTabHost().setCurrentTab(INITIAL_TAB_INDEX_SELECTED);
		updateSelectedTabUI(INITIAL_TAB_INDEX_SELECTED);
		// A launching notification can jump straight to chat (needs both show_message and the
		// chat-view preference) or to the call history.
		if ((getIntent().getBooleanExtra("show_message", false) && obvatiaPrefs
				.shouldShowChatView())
				|| (getIntent().getBooleanExtra("show_calls", false)))
			selectTabWithAction(getIntent());

		powerManager = (PowerManager) getSystemService(Context.POWER_SERVICE);
		// Turns the screen on brightly; updateUIFromCall acquires it for ringing states and
		// releases it when the call is confirmed, and releaseWakeLocks drops it otherwise.
		wakeLock = powerManager.newWakeLock(PowerManager.SCREEN_BRIGHT_WAKE_LOCK | PowerManager.ACQUIRE_CAUSES_WAKEUP
				| PowerManager.ON_AFTER_RELEASE, "com.csipsimple.onIncomingCall");
		// Proximity detection
		sensorManager = (SensorManager) getSystemService(Context.SENSOR_SERVICE);
		// Null on devices without a proximity sensor; onStart then skips all proximity setup.
		proximitySensor = sensorManager.getDefaultSensor(Sensor.TYPE_PROXIMITY);
		
		takeKeyEvents(true);
		// Receivers are registered once here and unregistered only in onDestroy, so they keep
		// working while the activity is stopped.
		registerReceivers();
	}

	/**
	 * Disable the keyguard and set up the proximity handling
	 * 
	 */
	@Override
	protected void onStart()
	{
		super.onStart();

		/* Lock screen stuff */
		if (keyguardManager == null)
		{
			// The keyguard manager and lock are created once and reused on later onStart calls.
			keyguardManager = (KeyguardManager) getSystemService(Context.KEYGUARD_SERVICE);
			keyguardLock = keyguardManager.newKeyguardLock("com.obvatia.csipsimple.inCallKeyguard");
		}

		manageKeyguard = true;
		// Disabled on every start; onStop calls releaseWakeLocks, which re-enables it.
		keyguardLock.disableKeyguard();

		if (proximitySensor != null)
		{
			WifiManager wman = (WifiManager) getSystemService(Context.WIFI_SERVICE);
			wman.getConnectionInfo();

			if (powerManager != null)
			{
				try
				{
					// Both getSupportedWakeLockFlags and the PROXIMITY_SCREEN_OFF_WAKE_LOCK field
					// are reached by reflection; if either is missing the catch leaves
					// proximityWakeLock null.
					Method m = powerManager.getClass().getDeclaredMethod("getSupportedWakeLockFlags");
					int flags = (Integer) m.invoke(powerManager);

					Log.d(TAG, ">>> Flags supported : " + flags);

					Field f = PowerManager.class.getDeclaredField("PROXIMITY_SCREEN_OFF_WAKE_LOCK");

					int proximityScreenOffWakeLock = (Integer) f.get(null);
					// Bitmask test: the native proximity lock is created only when the platform
					// reports that flag as supported.
					if ((flags & proximityScreenOffWakeLock) != 0)
					{
						Log.d(TAG, ">>> We can use native screen locker !!");

						proximityWakeLock = powerManager.newWakeLock(proximityScreenOffWakeLock,
								"com.csipsimple.CallProximity");
						// Not reference counted, so a single release undoes any number of
						// acquires, matching the isHeld checks around it.
						proximityWakeLock.setReferenceCounted(false);
					}
				}
				catch (Exception e)
				{
					Log.d(TAG, "Impossible to get power manager supported wake lock flags");
				}

			}
			// Fallback when no native proximity lock exists: listen to the sensor directly, and
			// reset isFirstRun so its first reading is skipped.
			if (proximityWakeLock == null)
			{
				isFirstRun = true;
				sensorManager.registerListener(this, proximitySensor, SensorManager.SENSOR_DELAY_NORMAL);
				proximitySensorTracked = true;
			}

		}

	}

	/**
	 * Keep a single SIP stack running by binding as an activity. This way, the SipService knows when a call ended and the
	 * SIP stack can be stopped
	 * 
	 */
	@Override
	protected void onResume()
	{
		Log.i(TAG, "onResume()");
		// Push notifications and the FlurryUtils session start on every resume; onStop stops the
		// session.
		PushNotificationUtils.startPushNotification(this);
		FlurryUtils.startSession(this);
		/*
		 * For partial signed-in users, logon is required for the main tabbed system activity to be used in case it was
		 * killed from memory.
		 */
		if (obvatiaPrefs.isUserSignedInFromLogin() == false)
		{
			// call do login on a background thread
			new Thread()
			{
				public void run()
				{
					// Logs on in the background with stored credentials and push token; the
					// outcome arrives in loginCallback.
					dh.doLogon(loginCallback, obvatiaPrefs.getUsername(), obvatiaPrefs.getPassword(),
							obvatiaPrefs.getPushNotificationToken());
				}

			}.start();

		}
		else
		{
			// One-shot flag: right after the login screen signed in, this resume skips logon and
			// clears the flag so later resumes log on again.
			obvatiaPrefs.setSignedInFromLogin(false);
		}

		// When any of the tab activity is re-displayed, make sure that keep alive runnable is started.
		sendBroadcast(new Intent("com.obvatia.KEEP_ALIVE"));
		// Does not start a new SIP service; it only binds when one already runs.
		bindToServiceIfRunning();
		// With auto-answer on and call type P2PV2, the same broadcast that places a call is sent,
		// running callPlacedReceiver.
		if (obvatiaPrefs.isAutoAnswerEnabled()
				&& obvatiaPrefs.getCallType().equals("P2PV2"))
			sendBroadcast(new Intent("com.obvatia.action.FREE_CALL_PLACED"));
		
		super.onResume();
		
		// activate notification by notification intent after resume
		if (obvatiaPrefs.isUserDidNotRespondToNotification())
		{
			// Replays the notification intent the user ignored, then clears the flag so it is
			// replayed only once.
			if (ShowNotificationActivity.oldIntent != null) 
			{
				Intent i = ShowNotificationActivity.oldIntent;
				i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP);
				startActivity(i);
				
			}
			obvatiaPrefs.setUserDidNotRespondToNotification(false);
		}
	}

	/**
	 * Update call info from the bound service
	 */
	private void updateCallInfoOnResume()
	{
		// Check if there is an on-going call and update the UI accordingly
		if (PhoneUtils.isInSipCall(service, obvatiaPrefs))
		{
			// Runs from onServiceConnected, so service is set whenever this branch is taken.
			try
			{
				callsInfo = service.getCalls();
				// Recording the state lets the CALL_IDLE handler later tell whether this call ever
				// reached CONFIRMED.
				lastCallState = PhoneUtils.getCurrentCallInfo(callsInfo).getCallState();
				printCallStateOnLogs(lastCallState);
			}
			catch (RemoteException e)
			{
				e.printStackTrace();
			}

		}
		else
		{
			// App resumed but a sip stack exists and no call is in progress, schedule to finish SIP stack
			scheduleToStopSipStack();
		}
	}

	/**
	 * Check whether the app can proceed to the main activity
	 * 
	 * @return true if the user is logged in
	 */
	private boolean handleAppRouting()
	{
		// Preferences are created here, so this must run before anything in the activity reads
		// obvatiaPrefs.
		obvatiaPrefs = new ObvatiaPreferencesWrapper(this);

		// First launch: marks it done and opens signup, then falls through to return false.
		if (obvatiaPrefs.doneWithFirstRun() == false)
		{
			obvatiaPrefs.setDoneWithFirstRun(true);
			startActivity(new Intent(this, ObvatiaSignup.class));
		}
		else
		{
			if (obvatiaPrefs.isLoggedIn())
			{
				return true;
			}
			else if (TextUtils.isEmpty(obvatiaPrefs.getUsername()) == false
					&& obvatiaPrefs.getSignupVerified() == false)
			{
				// Start of the verification wait in milliseconds, compared with
				// System.currentTimeMillis below.
				long timeWaitingForVerification = obvatiaPrefs.getVerificationTimerStarted();

				long diff = System.currentTimeMillis() - timeWaitingForVerification;

				// Integer division truncates: 16 minutes 59 seconds gives 16, which is over the
				// 15-minute limit and resets the signup; 15 minutes 59 seconds gives 15, which
				// opens the verification screen.
				long minutes = diff / 1000 / 60;

				if (minutes > VERIFICATION_TIME_LIMIT_MINUTES)
				{

					// With the username now empty, later launches no longer enter this
					// verification branch.
					obvatiaPrefs.setUsername("");
					obvatiaPrefs.setPassword("");
					obvatiaPrefs.setEmail("");
					obvatiaPrefs.setSignupVerified(false);

					AccountSettings.getInstance().resetLoginDetails(this);

					startActivity(new Intent(this, ObvatiaSignup.class));

				}
				else
				{
					startActivity(new Intent(this, ObvatiaVerification.class));
				}

			}
			else if (obvatiaPrefs.isLoggedIn() == false)
			{
				// Reached when there is no stored username or the signup is already verified.
				startActivity(new Intent(this, ObvatiaLogin.class));
			}

		}

		// Every path except a logged-in user ends here, so onCreate finishes the activity.
		return false;
	}

	/**
	 * Bind to the SIP service if it is already running
	 */
	private void bindToServiceIfRunning()
	{

		// If the service is not running nothing happens, so onResume never creates a SIP service
		// itself.
		if (PhoneUtils.isSipServiceRunning(getApplicationContext()))
		{
			Intent serviceIntent = new Intent(this, SipService.class);
			try
			{
				// Binding uses flags 0 (no auto-create), so the bind only attaches to a service
				// that exists; starting it first keeps it alive after an unbind.
				startService(serviceIntent);
				bindService(serviceIntent, connection, 0);
			}
			catch (Exception e)
			{
				e.printStackTrace();
			}

		}

	}

	/**
	 * Prepare the task that stops the sip stack when no call is in progress
	 */
	private void scheduleToStopSipStack()
	{

		// Only one countdown exists at a time; a call while one is pending does nothing and does
		// not restart the three minutes.
		if (sipServiceTimer == null)
		{

			// Stop the sip stack only if no call is in progress
			stopSipServiceRunnableTask = new TimerTask()
			{
				public void run()
				{
					try
					{

						// Checked again when the timer fires, because a call may have started
						// during the countdown.
						if (PhoneUtils.isInSipCall(service, obvatiaPrefs) == false)
						{
							if (service != null)
							{
								// stop sip service and pjsip
								service.sipStop();

							}

							// attempt to unbind the service
							try
							{
								// unbindService throws if nothing is bound; the inner catch lets
								// the timer still be cleared below.
								unbindService(connection);
								service = null;
								stopService(new Intent(ObvatiaWelcome.this, SipService.class));
							}
							catch (Exception e)
							{
								e.printStackTrace();
							}

							// Cancelling from inside its own task is allowed; nulling the field
							// lets a later schedule create a fresh Timer.
							sipServiceTimer.cancel();
							sipServiceTimer = null;

						}
						else
						{
							// A call is in progress, so the stack is kept; the CALL_IDLE handler
							// schedules a new countdown when the call ends.
							sipServiceTimer.cancel();
							sipServiceTimer = null;
						}

					}
					catch (Exception e)
					{
						e.printStackTrace();
					}
				}
			};
			// Timer runs the task on its own background thread, not the UI thread.
			sipServiceTimer = new Timer();
			sipServiceTimer.schedule(stopSipServiceRunnableTask, STOP_SIP_SERVICE_COUNTDOWN);
		}
	}

	/**
	 * Inflate the menu
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu)
	{
		obvatiaPopulateMenu(menu);
		return super.onCreateOptionsMenu(menu);
	}

	/**
	 * Provide items for the options menu.
	 * 
	 * @param menu The options menu.
	 */
	private void obvatiaPopulateMenu(Menu menu)
	{
		// Settings.
		menu.add(0, PARAMS_MENU, 0, R.string.w_obvatia_settings);
	}

	/**
	 * Handle the selection of certain options menu items
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		// PARAMS_MENU opens the settings screen; other items go to the default handling.
		boolean result = true;

		switch (item.getItemId())
		{
			case PARAMS_MENU:
				startActivity(new Intent(this, MainPrefs.class));
				break;
			default:

				result = super.onOptionsItemSelected(item);
				break;
		}
		return result;
	}

	private void stopCallEstablishment()
	{
		// Asks other screens to reset the call button after a failed call attempt.
		sendBroadcast(new Intent("com.obvatia.action.UPDATE_CALL_BUTTON"));
	}

	/**
	 * Listen for certain broadcasts coming from the app
	 */
	private void registerReceivers()
	{

		// Handles FREE_CALL_PLACED, the single entry point for placing a call with the number
		// stored in preferences.
		callPlacedReceiver = new BroadcastReceiver()
		{

			@Override
			public void onReceive(Context context, Intent intent)
			{
				// Remote calls to the service block, so the work runs on a new thread.
				new Thread()
				{
					public void run()
					{
						try
						{

							// Cancel any pending stop of the sip stack
							if (sipServiceTimer != null)
							{
								// Cancels any pending stop so the SIP stack is not torn down while
								// this call is set up.
								sipServiceTimer.cancel();
								sipServiceTimer = null;
							}

							if (service != null)
							{

								sendBroadcast(new Intent("com.obvatia.action.UPDATE_CONNECTING"));

								// Cleared before calling so onServiceConnected does not place the
								// same call again.
								restartServiceBeforeCall = false;

								// start the sip stack before proceeding
								service.sipStart();

								SipProfile account = AccountSettings.getInstance().getCurrentAccount(
										ObvatiaWelcome.this);

								String numberToCall = obvatiaPrefs.getNumberToCall();

								FlurryUtils.setStartCallEvent(numberToCall);
								sendBroadcast(new Intent("com.obvatia.action.SHOW_TARRIFF"));
								// The stack is started before makeCall, and the tariff broadcast
								// goes out just before dialing.
								service.makeCall(numberToCall, account.id);
							}
							else
							{
								// since we need to re-start service, we assume
								// sipservice has been closed
								restartServiceBeforeCall = true;
								// No bound service: start and bind it; onServiceConnected sees
								// restartServiceBeforeCall and re-sends FREE_CALL_PLACED, whose
								// second pass places the call.
								startSipService();

								// Bind to the sip service
								boolean bindSuccessful = bindService(new Intent(ObvatiaWelcome.this, SipService.class),
										connection, 0);
								Log.w(TAG, "SipService bind successful?: " + bindSuccessful);

							}

						}
						catch (RemoteException e)
						{
							e.printStackTrace();
							// A remote failure resets the call button so the user can try again.
							stopCallEstablishment();
						}

					}

				}.start();

				// Sent at once on the receiving thread, before the worker thread has placed the
				// call.
				sendBroadcast(new Intent("com.obvatia.action.UPDATE_CALL_PLACED"));
			}

		};

		connectingStateReceiver = new BroadcastReceiver()
		{

			@Override
			public void onReceive(Context context, Intent intent)
			{
				// A connecting call always brings the dialer tab to the front.
				getTabHost().setCurrentTabByTag("dialer_tab");
				sendBroadcast(new Intent("com.obvatia.action.UPDATE_CONNECTING"));
			}
		};
		callErrorReceiver = new BroadcastReceiver()
		{

			@Override
			public void onReceive(Context context, Intent intent)
			{
				// Resets the call button, then shows the server's message from the server_response
				// extra.
				getApplicationContext().sendBroadcast(new Intent("com.obvatia.action.UPDATE_CALL_BUTTON"));

				new AlertDialog.Builder(ObvatiaWelcome.this).setTitle(R.string.cannot_place_call)
						.setMessage(intent.getStringExtra("server_response")).setCancelable(true)
						.setNeutralButton(R.string.ok, new DialogInterface.OnClickListener()
						{
							public void onClick(DialogInterface dialog, int id)
							{
								dialog.cancel();
							}
						}).show();

			}
		};
		callStateReceiver = new BroadcastReceiver()
		{

			@Override
			public void onReceive(Context context, Intent intent)
			{
				// Check for current call info (whether an on-going call exists or not
				if (intent.getAction().equals("com.obvatia.csipsimple.phone.action.INCALL"))
				{
					try
					{
						if (service != null)
						{
							// Refreshes the snapshot, then posts to the handler so
							// updateUIFromCall runs on the UI thread.
							callsInfo = service.getCalls();
							// If there's an on-going call, update the UI
							handler.sendMessage(handler.obtainMessage(UPDATE_FROM_CALL));
						}

					}
					catch (RemoteException e)
					{
						e.printStackTrace();
					}

				}
				else if (intent.getAction().equals("com.obvatia.csipsimple.service.CALL_IDLE"))
				{
					// reset call type whenever a call ends! new call calls
					// should only be placed through testcall
					obvatiaPrefs.setCallType("");

					// Only one post-call task at a time; onPostExecute sets the field back to
					// null.
					if (postCallActionsAsyncTask == null)
					{

						postCallActionsAsyncTask = new AsyncTask<Void, Void, Void>()
						{

							@Override
							protected Void doInBackground(Void... params)
							{
								DataHelper dh = new DataHelper(getApplicationContext());

								// if call was not answered then do a ping cancel
								// if this is not free call, do testcall cancel ping to stop parallel call tracking.
								if (lastCallState < SipCallSession.InvState.CONFIRMED
										&& obvatiaPrefs.isAutoAnswerEnabled() == false)
								{
									// Relies on the numeric order of InvState values: a last
									// recorded state below CONFIRMED counts as unanswered, and a
									// cancel ping is sent unless auto-answer is on.
									callCancelPingWebservice();
								}

								// Starts the three-minute countdown that stops the idle SIP stack.
								scheduleToStopSipStack();

								// Balance and call history are refreshed after every ended call.
								dh.doCheckBalance();
								dh.doGetHistory(obvatiaPrefs.getUsername(), obvatiaPrefs.getPassword());

								return null;
							}

							protected void onPostExecute(Void result)
							{
								// Release the locks
								releaseWakeLocks();

								// Runs on the UI thread; auto-answer is cleared after the call it
								// was set for.
								if (obvatiaPrefs.isAutoAnswerEnabled())
								{
									obvatiaPrefs.setAutoAnswerEnabled(false);

								}

								super.onPostExecute(result);
								// Clearing the guard lets the next CALL_IDLE start a new post-call
								// task.
								postCallActionsAsyncTask = null;
							}

						}.execute();
					}

					// Sent straight away, without waiting for the post-call task.
					sendBroadcast(new Intent("com.obvatia.action.UPDATE_CALL_BUTTON"));

				}
				else if (intent.getAction().equals("com.obvatia.csipsimple.service.CALL_CHANGED"))
				{

					if (service != null)
					{
						try
						{
							// Remote errors are ignored here, so the previous snapshot is used for
							// the update below.
							callsInfo = service.getCalls();
						}
						catch (RemoteException e)
						{
						}
					}

					// Posted even without a bound service, so the UI is refreshed from whatever
					// callsInfo holds.
					handler.sendMessage(handler.obtainMessage(UPDATE_FROM_CALL));
				}

			}
		};

		showCallsReceiver = new BroadcastReceiver()
		{

			@Override
			public void onReceive(Context context, Intent intent)
			{
				// Brings the call history tab to the front.
				getTabHost().setCurrentTabByTag("history_tab");

			}
		};

		logoutReceiver = new BroadcastReceiver()
		{

			@Override
			public void onReceive(Context context, Intent intent)
			{
				if (intent.getAction() != null && intent.getAction().equals("com.obvatia.action.LOGOUT"))
				{
					// Logout is refused with a toast while a SIP call is in progress.
					if (PhoneUtils.isInSipCall(service, obvatiaPrefs))
					{
						if (PhoneUtils.isInSipCall(service, obvatiaPrefs))
						{
							Toast.makeText(getApplicationContext(),
									"There's an on-going call. End the call first then try again later",
									Toast.LENGTH_SHORT).show();
						}
						else
						{
							proceedSigningOut();
						}

					}
					else
					{
						// No call in progress, so the logout goes ahead.
						proceedSigningOut();
					}

				}

			}

		};

		registrationReceiver = new BroadcastReceiver()
		{

			@Override
			public void onReceive(Context context, Intent intent)
			{
			}

		};

		// Warn the user when a ping result is too slow
		pingResultReceiver = new BroadcastReceiver()
		{

			@Override
			public void onReceive(Context context, Intent intent)
			{
				// Defaults to 0 when the extra is missing, so no warning is shown.
				long ping = intent.getLongExtra("com.obvatia.action.PING_DELAY", 0);
				// Warns once the reported delay is above 500.
				if (ping > 500)
				{
					Toast.makeText(
							getApplicationContext(),
							"You are experiencing intermittent internet connection. You may experience difficulty in receiving and making calls.",
							Toast.LENGTH_SHORT).show();
				}
			}

		};

		dropCallReceiver = new BroadcastReceiver()
		{

			@Override
			public void onReceive(Context context, Intent intent)
			{

				// Resolves the current call from the service when updateUIFromCall has not cached
				// one.
				if (currentCallInfo == null)
				{
					if (service != null)
					{
						try
						{
							callsInfo = service.getCalls();
							currentCallInfo = PhoneUtils.getCurrentCallInfo(callsInfo);
						}
						catch (RemoteException e)
						{
							e.printStackTrace();
						}
					}

					if (currentCallInfo == null)
					{
						// No call found, so there is nothing to hang up.
						return;
					}
				}

				try
				{
					if (service != null)
					{
						// Hangs up the cached call with code 0.
						service.hangup(currentCallInfo.getCallId(), 0);
					}

				}
				catch (RemoteException e)
				{
					e.printStackTrace();
				}
			}

		};

		dialerActionsReceiver = new BroadcastReceiver()
		{

			@Override
			public void onReceive(Context context, Intent intent)
			{

				// Each action string here must match, character for character including the
				// leading space, the one used in the filters below and by senders.
				if (intent.getAction().equals(" com.obvatia.SPEAKERMODE_ON"))
				{
					try
					{
						if (service != null)
							service.setSpeakerphoneOn(true);
					}
					catch (RemoteException e)
					{
						e.printStackTrace();
					}
				}
				else if (intent.getAction().equals(" com.obvatia.SPEAKERMODE_OFF"))
				{
					try
					{
						if (service != null)
							service.setSpeakerphoneOn(false);
					}
					catch (RemoteException e)
					{
						e.printStackTrace();
					}
				}
				else if (intent.getAction().equals(" com.obvatia.MUTE_ON"))
				{
					try
					{
						if (service != null)
							service.setMicrophoneMute(true);
					}
					catch (RemoteException e)
					{
						e.printStackTrace();
					}
				}
				else if (intent.getAction().equals(" com.obvatia.MUTE_OFF"))
				{
					try
					{
						if (service != null)
							service.setMicrophoneMute(false);
					}
					catch (RemoteException e)
					{
						e.printStackTrace();
					}
				}
				else if (intent.getAction().equals("com.obvatia.action.SEND_DTMF"))
				{
					// get call info
					try
					{
						// DTMF is sent only while the service runs and a call is in progress; the
						// call is taken from the last snapshot and the digit defaults to 0.
						if (PhoneUtils.isSipServiceRunning(ObvatiaWelcome.this)
								&& PhoneUtils.isInSipCall(service, obvatiaPrefs))
						{
							currentCallInfo = PhoneUtils.getCurrentCallInfo(callsInfo);
							if (service != null)
							{
								service.sendDtmf(currentCallInfo.getCallId(),
										intent.getIntExtra("obvatia_dtmf", 0));
							}
						}
					}
					catch (RemoteException e)
					{
						e.printStackTrace();
					}

				}

			}
		};

		// Every registration requires senders to hold BROADCAST_PERMISSION; a receiver registered
		// under several filters is removed from all of them by one unregisterReceiver in
		// onDestroy.
		registerReceiver(dialerActionsReceiver, new IntentFilter("com.obvatia.action.SEND_DTMF"), BROADCAST_PERMISSION, null);
		registerReceiver(dialerActionsReceiver, new IntentFilter(" com.obvatia.SPEAKERMODE_OFF"), BROADCAST_PERMISSION, null);
		registerReceiver(dialerActionsReceiver, new IntentFilter(" com.obvatia.SPEAKERMODE_ON"), BROADCAST_PERMISSION, null);
		registerReceiver(dialerActionsReceiver, new IntentFilter(" com.obvatia.MUTE_OFF"), BROADCAST_PERMISSION, null);
		registerReceiver(dialerActionsReceiver, new IntentFilter(" com.obvatia.MUTE_ON"), BROADCAST_PERMISSION, null);
		registerReceiver(dropCallReceiver, new IntentFilter("com.obvatia.action.CALL_HANGUP"), BROADCAST_PERMISSION, null);
		registerReceiver(pingResultReceiver, new IntentFilter("com.obvatia.action.PING"), BROADCAST_PERMISSION, null);
		registerReceiver(registrationReceiver, new IntentFilter("com.obvatia.csipsimple.service.REGISTRATION_CHANGED"), BROADCAST_PERMISSION, null);
		registerReceiver(logoutReceiver, new IntentFilter("com.obvatia.action.LOGOUT"), BROADCAST_PERMISSION, null);
		registerReceiver(showCallsReceiver, new IntentFilter("com.obvatia.action.SHOW_CALLS_LIST"), BROADCAST_PERMISSION, null);
		registerReceiver(callStateReceiver, new IntentFilter("com.obvatia.csipsimple.service.CALL_IDLE"), BROADCAST_PERMISSION, null);
		registerReceiver(callStateReceiver, new IntentFilter("com.obvatia.csipsimple.phone.action.INCALL"), BROADCAST_PERMISSION, null);
		registerReceiver(callStateReceiver, new IntentFilter("com.obvatia.csipsimple.service.CALL_CHANGED"), BROADCAST_PERMISSION, null);

		registerReceiver(callErrorReceiver, new IntentFilter("com.obvatia.action.SHOW_ERROR"), BROADCAST_PERMISSION, null);
		registerReceiver(connectingStateReceiver, new IntentFilter("com.obvatia.action.CONNECTING"), BROADCAST_PERMISSION, null);
		registerReceiver(callPlacedReceiver, new IntentFilter("com.obvatia.action.FREE_CALL_PLACED"), BROADCAST_PERMISSION, null);

	}

	/**
	 * Sends the cancel ping request for the current call
	 */
	private void callCancelPingWebservice()
	{
		// Runs on the post-call background thread; the remote number comes from currentCallInfo as
		// last cached.
		DataHelper dh = new DataHelper(getApplicationContext());
		dh.cancelPing(obvatiaPrefs.getUsername(), obvatiaPrefs.getPassword(),
				PhoneUtils.getRemoteNumber(currentCallInfo));

	}

	/*
	 * Sign out and stop the SIP stack.
	 */
	private void proceedSigningOut()
	{
		// Cleared so the next login fetches the call history again.
		obvatiaPrefs.setGetHistoryOperationSucceeded(false);
		obvatiaPrefs.setGetHistoryOperationBusy(false);

		// Missed-call and new-message counters are reset on sign-out.
		NotificationCounter.getInstance().resetMissedCallsCount(getApplicationContext());
		NotificationCounter.getInstance().resetNewMessageCount(getApplicationContext());

		// Logoff runs on its own thread because it is a network call.
		new Thread()
		{
			public void run()
			{
				String username = obvatiaPrefs.getUsername();
				String password = obvatiaPrefs.getPassword();
				// perform logout
				dh.doLogoff(username, password);

			}

		}.start();

		// Stopping and unbinding the SIP service runs on a second thread; neither thread is
		// joined, so the order of logoff, sipStop and removeAllAccounts is not fixed.
		new Thread()
		{
			public void run()
			{
				try
				{
					if (service != null)
					{
						service.sipStop();
					}

					// attempt to unbind the service
					unbindService(connection);
					stopService(new Intent(ObvatiaWelcome.this, SipService.class));
				}
				catch (Exception e)
				{
					e.printStackTrace();
				}
			}
		}.start();

		AccountSettings.getInstance().resetLoginDetails(this);
		PushNotificationUtils.stopPushNotification(this);
		if (service != null)
		{
			try
			{
				// Removes the SIP accounts from the calling thread while the stop thread may still
				// be running.
				service.removeAllAccounts();
			}
			catch (RemoteException e)
			{
				e.printStackTrace();
			}
		}
		// Ends on the login screen once the local state is reset.
		ActivityUtils.redirectToLogin(this);
	}

	/**
	 * Start the SIP service
	 */
	private void startSipService()
	{
		try
		{
			// Only starts the service; callers bind to it separately.
			startService(new Intent(this, SipService.class));

		}
		catch (Exception e)
		{
			e.printStackTrace();
		}

	}

	/**
	 * Update UI when tab is changed
	 * 
	 * @param selectedTabIndex
	 */
	private void updateSelectedTabUI(int selectedTabIndex)
	{
		// Unpress previously pressed tab
		View previousTabView = getTabHost().getTabWidget().getChildAt(lastSelectedTabIndex);
		// Restores the previous tab's normal icon and white label before the new tab is
		// highlighted.
		ImageView tabIcon = (ImageView) previousTabView.findViewById(R.id.tabIcon);
		tabIcon.setImageDrawable(lastUnpressedTabImage);
		TextView tabLabel = (TextView) previousTabView.findViewById(R.id.tabLabel);
		tabLabel.setTextColor(Color.parseColor("#FFFFFF"));

		// Press now the selected tab
		View v = getTabHost().getTabWidget().getChildAt(selectedTabIndex);
		tabIcon = (ImageView) v.findViewById(R.id.tabIcon);
		tabLabel = (TextView) v.findViewById(R.id.tabLabel);

		// save the current selected tab
		lastUnpressedTabImage = tabIcon.getDrawable();

		lastSelectedTabIndex = selectedTabIndex;

		// Indices follow the addTab order in onCreate; an index outside 0 to 4 keeps its current
		// icon.
		switch (selectedTabIndex)
		{
			case 0:
				tabIcon.setImageResource(R.drawable.btn_nav_history_active);
				break;
			case 1:
				tabIcon.setImageResource(R.drawable.btn_nav_contacts_active);
				break;
			case 2:
				tabIcon.setImageResource(R.drawable.btn_nav_dialer_active);
				break;
			case 3:
				tabIcon.setImageResource(R.drawable.btn_nav_freechat_active);
				break;
			case 4:
				tabIcon.setImageResource(R.drawable.btn_nav_more_active);
				break;
		}

		// The highlight colour marks the selected tab's label.
		tabLabel.setTextColor(Color.parseColor("#FFCC00"));

	}

	/**
	 * Add a tab into the tab activity
	 * 
	 * @param tag
	 * @param label
	 * @param content
	 * @param iconResourceID
	 */
	private void addTabObvatia(String tag, String label, Intent content, int iconResourceID)
	{

		TabHost tabHost = getTabHost();
		TabHost.TabSpec tabspec = tabHost.newTabSpec(tag).setContent(content);
		// Each tab gets its own indicator view inflated from tab_layout; with a null root the
		// attach flag has no effect.
		View genericTabView = LayoutInflater.from(this).inflate(R.layout.tab_layout, null, true);

		ImageView tabIcon = (ImageView) genericTabView.findViewById(R.id.tabIcon);
		TextView tabLabel = (TextView) genericTabView.findViewById(R.id.tabLabel);

		tabIcon.setImageResource(iconResourceID);
		tabLabel.setText(label);
		// Keeps every label on one line in the tab bar.
		tabLabel.setSingleLine();
		tabspec.setIndicator(genericTabView);

		tabHost.addTab(tabspec);

	}

	public void onTabChanged(String tag)
	{
		// Uses the current index rather than the tag, because the icon switch in
		// updateSelectedTabUI is keyed by position.
		updateSelectedTabUI(getTabHost().getCurrentTab());
		Activity activity = getLocalActivityManager().getActivity(tag);
		if (activity != null)
		{
			// Asks the newly shown tab's activity to return to its main view, if it has such a
			// method.
			invokeMethod(activity, "showMainView");
		}
	}

	private void invokeMethod(Activity activity, String methodName)
	{
		try
		{
			// getDeclaredMethod finds only a no-argument method declared on the exact class, not
			// an inherited one; any failure is ignored and the activity is left as it is.
			Method method = activity.getClass().getDeclaredMethod(methodName);

			method.invoke(activity);
		}
		catch (Exception e)
		{

		}
	}

	@Override
	protected void onNewIntent(Intent intent)
	{

		// A new intent sent to the running activity can switch tabs the same way a launch intent
		// does.
		selectTabWithAction(intent);
		// Later getIntent calls return this newest intent.
		setIntent(intent);

		super.onNewIntent(intent);
	}

	private void selectTabWithAction(Intent intent)
	{
		Activity activity;

		if (intent != null)
		{
			if (intent.getBooleanExtra("show_message", false)
					&& obvatiaPrefs.shouldShowChatView())
			{
				// Chat opens only when the intent asks for it and the chat-view preference is set.
				getTabHost().setCurrentTabByTag("free_chat_tab");
				
				activity = getLocalActivityManager().getActivity("free_chat_tab");
				
				if (activity != null)
				{
					String destination = intent.getStringExtra("destination");
						// reset after showing to avoid issues on next show

					intent.putExtra("show_message", false);
										
					// With a destination, opens that conversation in the chat tab; otherwise the
					// chat tab shows its main view.
					if (TextUtils.isEmpty(destination) == false && activity instanceof ObvatiaChatBase)
					{
						Intent composeMsgIntent = ObvatiaChatBase.createIntent(this, destination);
						((ObvatiaChatBase) activity).showScreen(ObvatiaChatBase.Screens.CONVERSATION, composeMsgIntent);
					}
					else
					{

						invokeMethod(activity, "showMainView");
					}
				}
				// Cleared so the chat view is not forced again on the next intent.
				obvatiaPrefs.setShouldShowChatView(false);
			} else if (intent.getBooleanExtra("show_calls", false))
			{
				getTabHost().setCurrentTabByTag("history_tab");

				activity = getLocalActivityManager().getActivity("history_tab");
				if (activity != null)
				{
					invokeMethod(activity, "showMainView");
				}
				
			}
			else
			{
				// Any other intent falls back to the dialer tab.
				getTabHost().setCurrentTabByTag(
						"dialer_tab");
			}

		}
	}

	/**
	 * Runs on the UI thread through the handler; it reads callsInfo and writes currentCallInfo and
	 * lastCallState.
	 */
	private synchronized void updateUIFromCall()
	{
		// Get current call information, if its null, then the call has just ended
		currentCallInfo = PhoneUtils.getCurrentCallInfo(callsInfo);

		// No current call: marks the user as not in a call, stops the chronometer, resets the call
		// button and releases locks.
		if (currentCallInfo == null)
		{
			obvatiaPrefs.setIsInSipCall(false);
			sendBroadcast(new Intent("com.obvatia.action.STOP_CHRONOMETER"));

			sendBroadcast(new Intent("com.obvatia.action.UPDATE_CALL_BUTTON"));

			releaseWakeLocks();
		}
		else
		{

			Intent startChronometerIntent = new Intent("chronometer_set_basetime");
			// The chronometer base is the call's connect start time.
			startChronometerIntent.putExtra("chronometer_basetime", currentCallInfo.getConnectStart());

			sendBroadcast(startChronometerIntent);

			int state = currentCallInfo.getCallState();
			printCallStateOnLogs(state);

			// First catch all states where callbacks are not required anymore
			switch (state)
			{

				// Global state that rules them all as soon as a call session is in that state, terminate has
				// been processed by platform, so almost nothing available regarding us at this point
				case SipCallSession.InvState.DISCONNECTED:
				case SipCallSession.InvState.NULL:
					
					// A finished call records its state and returns before any lock or media
					// handling.
					lastCallState = state;
					obvatiaPrefs.setIsInSipCall(false);
					return;
			}

			// Then take care of useful informations
			switch (state)
			{
				// Global state for ringing session
				case SipCallSession.InvState.INCOMING:
				case SipCallSession.InvState.CALLING:
				case SipCallSession.InvState.EARLY:

					obvatiaPrefs.setIsInSipCall(true);

					lastCallState = state;
					// Ringing or dialing wakes the screen brightly if not already held.
					if (wakeLock != null && !wakeLock.isHeld())
					{
						wakeLock.acquire();
					}
					if (proximitySensor == null && proximityWakeLock == null)
					{
						currentCallInfo.isIncoming();
					}
					if (proximityWakeLock != null)
					{
						// An outgoing call holds the proximity lock; an incoming one releases it.
						if (currentCallInfo.isIncoming() == false)
						{

							if (!proximityWakeLock.isHeld())
							{
								proximityWakeLock.acquire();
							}
						}
						else
						{
							if (proximityWakeLock.isHeld())
							{
								proximityWakeLock.release();
							}
						}

					}

					// Ringing, dialing and early states all show the connecting view.
					sendBroadcast(new Intent("com.obvatia.action.UPDATE_CONNECTING"));
					break;

				// Global state for ringing session when we are waiting for ACK
				case SipCallSession.InvState.CONNECTING:

					// CONNECTING only records the state.
					lastCallState = state;
					obvatiaPrefs.setIsInSipCall(true);
					break;

				// Call is connected
				case SipCallSession.InvState.CONFIRMED:

					// BEGIN Obvatia
					lastCallState = state;
					obvatiaPrefs.setIsInSipCall(true);

					// A connected call starts the chronometer, drops the bright-screen lock and
					// holds the proximity lock.
					sendBroadcast(new Intent("com.obvatia.action.START_CHRONOMETER"));
					// END Obvatia

					if (wakeLock != null && wakeLock.isHeld())
					{
						wakeLock.release();
					}

					// This can't be for an incoming call since in that case call is probably held and can't be
					// confirmed so we set proximity wake lock
					if (proximityWakeLock != null)
					{
						if (!proximityWakeLock.isHeld())
						{
							proximityWakeLock.acquire();

						}
						
					}

					break;

			}

			// Then check media state
			int mediaStatus = currentCallInfo.getMediaStatus();
			switch (mediaStatus)
			{
				case SipCallSession.MediaState.ACTIVE:
				case SipCallSession.MediaState.REMOTE_HOLD:
				case SipCallSession.MediaState.LOCAL_HOLD:
				case SipCallSession.MediaState.NULL:

					break;
			}
		}
	}

	private void printCallStateOnLogs(int state)
	{
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig)
	{
		super.onConfigurationChanged(newConfig);
	}

	protected void onPause()
	{

		super.onPause();
	}

	protected void onStop()
	{

		super.onStop();
		FlurryUtils.stopSession(this);
		// Locks, the sensor listener and the keyguard are released whenever the activity leaves
		// the screen.
		releaseWakeLocks();
	}

	public void releaseWakeLocks()
	{
		// Screen
		if (proximityWakeLock != null && proximityWakeLock.isHeld())
		{
			proximityWakeLock.release();

		}
		if (proximitySensor != null)
		{
			proximitySensorTracked = false;
			// onStart registers the listener again only while no native proximity lock exists.
			sensorManager.unregisterListener(this);
		}
		if (wakeLock != null && wakeLock.isHeld())
		{
			wakeLock.release();
		}

		// Lock screen
		if (manageKeyguard)
		{
			// Re-enabled only if onStart disabled it.
			keyguardLock.reenableKeyguard();
		}

	}

	protected void onDestroy()
	{

		if (wakeLock != null && wakeLock.isHeld())
		{
			wakeLock.release();
		}
		if (proximityWakeLock != null && proximityWakeLock.isHeld())
		{
			proximityWakeLock.release();
		}
		try
		{
			// unbindService throws if nothing is bound; the exception is caught.
			unbindService(connection);
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
		try
		{
			// All receivers are unregistered in one try block, so an exception from one call stops
			// the remaining ones.
			unregisterReceiver(dialerActionsReceiver);
			unregisterReceiver(dropCallReceiver);
			unregisterReceiver(pingResultReceiver);
			unregisterReceiver(registrationReceiver);
			unregisterReceiver(logoutReceiver);
			unregisterReceiver(showCallsReceiver);
			unregisterReceiver(callStateReceiver);		
			unregisterReceiver(callErrorReceiver);
			unregisterReceiver(connectingStateReceiver);
			unregisterReceiver(callPlacedReceiver);
		}
		catch (Exception e)
		{
			
		}
		super.onDestroy();
	}

	public void onSensorChanged(SensorEvent event)
	{
		// Readings count only while the listener is tracked and after the first reading has been
		// skipped.
		if (proximitySensorTracked && !isFirstRun)
		{
			float distance = event.values[0];
			if (distance >= 0 && distance < PROXIMITY_THRESHOLD && distance < event.sensor.getMaximumRange())
			{
				// is near
			}
			Log.d(TAG, "Distance is now " + distance);
			boolean delayLocking = false;
			if (callsInfo != null)
			{
				for (SipCallSession callInfo : callsInfo)
				{
					int state = callInfo.getCallState();
					delayLocking |= (state == SipCallSession.InvState.CONFIRMED)
							|| (state == SipCallSession.InvState.CONNECTING)
							|| (state == SipCallSession.InvState.CALLING)
							|| ((state == SipCallSession.InvState.EARLY) && !callInfo.isIncoming());

				}
			}
		}

		// The first reading after registering only clears this flag.
		if (isFirstRun)
		{
			isFirstRun = false;
		}
	}

	public void onAccuracyChanged(Sensor sensor, int accuracy)
	{
		// Nothing to do here
	}

}
