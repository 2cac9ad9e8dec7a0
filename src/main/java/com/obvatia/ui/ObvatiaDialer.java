/*
 * Runs a dial-pad screen that turns key presses into local tones, edits to the digit display and
 * DTMF broadcasts, and shows the balance or tariff, a call timer and mute and speaker toggles.
 * Updates travel in both directions through broadcasts: onCreate registers receivers that change
 * the display, chronometer, balance line and call button when other components send actions, while
 * taps send hangup, mute, speaker and DTMF actions. onResume binds to the SIP service only when it
 * is already running, and the connection callback then restores an ongoing call's timer, number,
 * toggles and hangup button. One button serves as both call and hangup, and onClick tells the two
 * apart by the view id that changeToEndButton and changeToCallButton swap.
 */
package com.obvatia.ui;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.res.Configuration;
import android.media.ToneGenerator;
import android.net.Uri;
import android.os.Bundle;
import android.os.IBinder;
import android.os.RemoteException;
import android.telephony.PhoneNumberUtils;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.Chronometer;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.TextView;

import com.csipsimple.api.ISipService;
import com.csipsimple.api.SipCallSession;
import com.csipsimple.api.SipProfile;
import com.csipsimple.service.OutgoingCall;
import com.obvatia.R;
import com.obvatia.csipsimple.service.SipService;
import com.obvatia.csipsimple.utils.DialingFeedback;
import com.obvatia.utils.AccountSettings;
import com.obvatia.utils.ActivityUtils;
import com.obvatia.utils.Log;
import com.obvatia.utils.ObvatiaPreferencesWrapper;
import com.obvatia.utils.PhoneUtils;

import java.util.Timer;
import java.util.TimerTask;

/**
 * Acts as the click and long-click listener for every dial-pad key, the call button, backspace and
 * the two in-call toggles, so all of them are routed through onClick and onLongClick by view id.
 */
public class ObvatiaDialer extends Activity implements View.OnClickListener,
		View.OnLongClickListener {

	static String TAG = ObvatiaDialer.class.getSimpleName();
	/**
	 * View id given to the call button while a call is up, so that onClick sends it to cancelCall
	 * instead of placeCall.
	 */
	static final int endCallButtonId = 1;
	/**
	 * Holds the separator-free number from the most recent placeCall; empty until a call is
	 * attempted.
	 */
	private String toCall = "";
	
	private BroadcastReceiver invitationStateReceiver;
	private BroadcastReceiver updateBalanceViewReceiver;
	private BroadcastReceiver updateChronometerReceiver;
	private BroadcastReceiver updateCallButtonReceiver;
	private BroadcastReceiver updateConnectingReceiver;
	private BroadcastReceiver updateLedViewReceiver;
	private BroadcastReceiver dialerActionsReceiver;
	private DialingFeedback dialFeedback;
	private ISipService service;
	/**
	 * Snapshot of the service's calls taken once per connection; stays null before binding or when
	 * getCalls throws, and then the call-restore block is skipped.
	 */
	private SipCallSession[] callsInfo = null;
	private EditText led;
	private Button b0, b1, b2, b3, b4, b5, b6, b7, b8, b9, bAsterisk, bPound;
	private ImageButton bCallButton, bBackspace, bMuteMicrophone, bSpeaker;
	private TextView balanceView;
	private Chronometer timeElapsed;
	/**
	 * Sentinel account id meaning no SIP account; placeCall then builds a tel URI rather than a
	 * sip URI.
	 */
	private static final int USE_GSM = -2;
	private ObvatiaPreferencesWrapper obvatiaPrefs;

	/**
	 * Rebuilds the in-call view when the activity reconnects to a service that already has a SIP
	 * call, for example after the activity was recreated mid-call.
	 */
	private ServiceConnection connection = new ServiceConnection() {
		@Override
		public void onServiceConnected(ComponentName componentName,
				IBinder iBinder) {
			service = ISipService.Stub.asInterface(iBinder);
			try {
				callsInfo = service.getCalls();
			} catch (RemoteException e1) {
				e1.printStackTrace();
			}
			if (callsInfo != null
					&& PhoneUtils.isInSipCall(service, obvatiaPrefs)) {
				SipCallSession currentCallInfo = PhoneUtils
						.getCurrentCallInfo(callsInfo);
				// Only a confirmed, active call has a meaningful connect start, so the chronometer
				// base is set from it and the timer keeps counting from the moment the call
				// connected instead of restarting at zero.
				if (currentCallInfo.isActive()
						&& currentCallInfo.getCallState() == SipCallSession.InvState.CONFIRMED) {
					timeElapsed.setBase(PhoneUtils.getCurrentCallInfo(
							callsInfo).getConnectStart());
					timeElapsed.setVisibility(View.VISIBLE);
					timeElapsed.start();
				}
				// With auto-answer on, the call is shown by the stored caller; otherwise the
				// stored dialed number is looked up for a contact name.
				if (obvatiaPrefs.isAutoAnswerEnabled())
					led.setText(obvatiaPrefs.getCaller());
				else
					led.setText(PhoneUtils.parseContactNameForNumber(
							ObvatiaDialer.this,
							obvatiaPrefs.getNumberToCall()));
				try {
					// Each toggle reads the media state through its own remote call; one failure
					// leaves both toggles at whatever they were.
					bMuteMicrophone.setSelected(service.getCurrentMediaState().isMicrophoneMute);
					bSpeaker.setSelected(service.getCurrentMediaState().isSpeakerphoneOn);
				} catch (RemoteException e) {
					e.printStackTrace();
				}

				// Turns the call button into hangup, so the next tap on it ends the call.
				changeToEndButton();

			}

		}

		@Override
		public void onServiceDisconnected(ComponentName componentName) {
			// Clearing the reference marks the service as unavailable until the next bind.
			service = null;
		}
	};

	/**
	 * Finds the views, wires the listeners, shows the stored balance and registers every receiver;
	 * onDestroy unregisters the same receivers.
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.dialer_activity);
		obvatiaPrefs = new ObvatiaPreferencesWrapper(getApplicationContext());

		led = (EditText) findViewById(R.id.digitsDisplay);
		b1 = (Button) findViewById(R.id.dialPadButton1);
		b2 = (Button) findViewById(R.id.dialPadButton2);
		b3 = (Button) findViewById(R.id.dialPadButton3);
		b4 = (Button) findViewById(R.id.dialPadButton4);
		b5 = (Button) findViewById(R.id.dialPadButton5);
		b6 = (Button) findViewById(R.id.dialPadButton6);
		b7 = (Button) findViewById(R.id.dialPadButton7);
		b8 = (Button) findViewById(R.id.dialPadButton8);
		b9 = (Button) findViewById(R.id.dialPadButton9);
		b0 = (Button) findViewById(R.id.dialPadButton0);
		bAsterisk = (Button) findViewById(R.id.dialPadButtonAsterisk);
		bPound = (Button) findViewById(R.id.dialPadButtonNumber);

		bCallButton = (ImageButton) findViewById(R.id.dialPadCallButton);
		bBackspace = (ImageButton) findViewById(R.id.dialerBackspace);
		balanceView = (TextView) findViewById(R.id.tvBalance);
		bMuteMicrophone = (ImageButton) findViewById(R.id.ib_mic);
		bSpeaker = (ImageButton) findViewById(R.id.ib_speaker);
		timeElapsed = (Chronometer) findViewById(R.id.timeElapsed);

		b1.setOnClickListener(this);
		b2.setOnClickListener(this);
		b3.setOnClickListener(this);
		b4.setOnClickListener(this);
		b5.setOnClickListener(this);
		b6.setOnClickListener(this);
		b7.setOnClickListener(this);
		b8.setOnClickListener(this);
		b9.setOnClickListener(this);
		b0.setOnClickListener(this);
		// Long-press on 0 inserts a plus sign and long-press on backspace clears the display; the
		// other keys have click handling only.
		b0.setOnLongClickListener(this);
		bAsterisk.setOnClickListener(this);
		bPound.setOnClickListener(this);
		bCallButton.setOnClickListener(this);
		bBackspace.setOnClickListener(this);
		bBackspace.setOnLongClickListener(this);

		dialFeedback = new DialingFeedback(this, false);
		bMuteMicrophone.setOnClickListener(this);
		bSpeaker.setOnClickListener(this);

		// Starts with the stored balance; the balance receiver later replaces this text with a
		// tariff or a connecting message.
		balanceView.setText(getString(R.string.balance_value,obvatiaPrefs.getBalance()));

		led.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// Tapping the display hides the soft keyboard so digits come only from the pad.
				ActivityUtils.hideSoftKeyboard(ObvatiaDialer.this,
						(EditText) v);
			}
		});

		invitationStateReceiver = new BroadcastReceiver() {

			@Override
			public void onReceive(Context context, Intent intent) {
				// The broadcast causes a dialog only when sms_sent is true; without the extra it
				// defaults to false and nothing is shown.
				boolean smsSent = intent.getBooleanExtra("sms_sent", false);
				if (smsSent) {
					AlertDialog.Builder builder = new AlertDialog.Builder(
							ObvatiaDialer.this);
					builder.setTitle(R.string.done)
							.setMessage(R.string.sms_sent)
							.setCancelable(true)
							.setNeutralButton(R.string.ok,
									new DialogInterface.OnClickListener() {
										public void onClick(
												DialogInterface dialog, int id) {
											dialog.cancel();
										}
									}).show();
				}
			}
		};

		updateCallButtonReceiver = new BroadcastReceiver() {

			@Override
			public void onReceive(Context context, Intent intent) {
				changeToCallButton();

			}
		};
		// Receives both UPDATE_CONNECTING and CONNECTING; both switch to the hangup button, but
		// only CONNECTING replaces the balance text.
		updateConnectingReceiver = new BroadcastReceiver() {

			@Override
			public void onReceive(Context context, Intent intent) {
				if (obvatiaPrefs.isAutoAnswerEnabled())
					led.setText(obvatiaPrefs.getCaller());
				if (intent.getAction().equals("com.obvatia.action.CONNECTING")) {
					balanceView.setText("Connecting...");
					
				}
				changeToEndButton();

			}
		};

		updateBalanceViewReceiver = new BroadcastReceiver() {

			@Override
			public void onReceive(Context context, Intent intent) {
				// BALANCE_CHANGED and SHOW_ERROR both restore the balance text; SHOW_TARRIFF
				// changes it only once a call type is stored, showing the tariff value for VOIP
				// and the free label for any other type.
				if (intent.getAction().equals("com.obvatia.ACTION.BALANCE_CHANGED") || intent.getAction().equals("com.obvatia.action.SHOW_ERROR"))
					balanceView.setText(getString(R.string.balance_value,obvatiaPrefs.getBalance()));
				else if (intent.getAction().equals("com.obvatia.action.SHOW_TARRIFF") && obvatiaPrefs.getCallType()!=null) {
					if(obvatiaPrefs.getCallType().equals("VOIP"))
					{
						balanceView.setText(getString(R.string.tariff_value,obvatiaPrefs.getTariffValue()));
					}
					else
					{
						balanceView.setText("Tariff: "+"FREE");
					}
				}
					

			}
		};
		updateLedViewReceiver = new BroadcastReceiver() {

			@Override
			public void onReceive(Context context, Intent intent) {
				String showNumber = intent
						.getStringExtra("NUMBER_TO_CALL");
				// Shows whatever number the sender put in the NUMBER_TO_CALL extra.
				led.setText(showNumber);

			}
		};
		updateChronometerReceiver = new BroadcastReceiver() {

			@Override
			public void onReceive(Context context, Intent intent) {
				// One receiver serves three actions: set the base time, start the visible timer,
				// or stop it.
				if (intent.getAction().equals("chronometer_set_basetime")) {
					timeElapsed.setBase(intent.getLongExtra(
							"chronometer_basetime", 0));
				} else if (intent.getAction().equals(
						"com.obvatia.action.START_CHRONOMETER")) {
					timeElapsed.setVisibility(View.VISIBLE);
					timeElapsed.start();
				} else if (intent.getAction().equals(
						"com.obvatia.action.STOP_CHRONOMETER")) {
					timeElapsed.stop();
					// After stopping, the final time stays on screen for 3000 ms; the TimerTask
					// runs on a background thread, so the hide is posted with runOnUiThread, and
					// cancelling the Timer ends its thread after this single run.
					Timer t = new Timer();
					t.schedule(new TimerTask() {
						@Override
						public void run() {
							runOnUiThread(new Runnable() {
								@Override
								public void run() {
									timeElapsed.setVisibility(View.INVISIBLE);
								}
							});
							t.cancel();
						}
					}, 3000);

				}

			}
		};

		// Each registration adds one action for the same receiver; the two that pass
		// ObvatiaWelcome.BROADCAST_PERMISSION accept the CONNECTING and SHOW_ERROR actions only
		// from senders holding that permission.
		registerReceiver(updateChronometerReceiver, new IntentFilter(
				"com.obvatia.action.START_CHRONOMETER"));
		registerReceiver(updateChronometerReceiver, new IntentFilter(
				"com.obvatia.action.STOP_CHRONOMETER"));
		registerReceiver(updateChronometerReceiver, new IntentFilter(
				"chronometer_set_basetime"));
		registerReceiver(updateLedViewReceiver, new IntentFilter(
				"com.obvatia.action.LED_UPDATE"));
		registerReceiver(invitationStateReceiver, new IntentFilter(
				"com.obvatia.action.INVITATION_SENT"));
		registerReceiver(updateCallButtonReceiver, new IntentFilter(
				"com.obvatia.action.UPDATE_CALL_BUTTON"));
		registerReceiver(updateConnectingReceiver, new IntentFilter(
				"com.obvatia.action.UPDATE_CONNECTING"));
		registerReceiver(updateConnectingReceiver, new IntentFilter(
				"com.obvatia.action.CONNECTING"), ObvatiaWelcome.BROADCAST_PERMISSION, null);
		registerReceiver(updateBalanceViewReceiver, new IntentFilter(
				"com.obvatia.ACTION.BALANCE_CHANGED"));
		registerReceiver(updateBalanceViewReceiver, new IntentFilter(
				"com.obvatia.action.SHOW_TARRIFF"));
		registerReceiver(updateBalanceViewReceiver, new IntentFilter(
				"com.obvatia.action.SHOW_ERROR"), ObvatiaWelcome.BROADCAST_PERMISSION, null);
		

	}

	 /**
	  * Asks for the hangup by broadcast; the call itself is ended by whatever component receives
	  * CALL_HANGUP.
	  */
	 private void cancelCall() {sendBroadcast(new Intent("com.obvatia.action.CALL_HANGUP"));
	
	}

	@Override
	public void onClick(View v) {
		// The call button's id varies, so the endCallButtonId case is reached only after
		// changeToEndButton and the dialPadCallButton case only while it shows the call icon.
		switch (v.getId()) {
		case endCallButtonId: {
			cancelCall();
			break;
		}
		case R.id.dialerBackspace:
			keyPressed(KeyEvent.KEYCODE_DEL);
			break;
		case R.id.dialPadButton1:
			keyPressed(KeyEvent.KEYCODE_1);
			break;
		case R.id.dialPadButton2:
			keyPressed(KeyEvent.KEYCODE_2);
			break;
		case R.id.dialPadButton3:
			keyPressed(KeyEvent.KEYCODE_3);
			break;
		case R.id.dialPadButton4:
			keyPressed(KeyEvent.KEYCODE_4);
			break;
		case R.id.dialPadButton5:
			keyPressed(KeyEvent.KEYCODE_5);
			break;
		case R.id.dialPadButton6:
			keyPressed(KeyEvent.KEYCODE_6);
			break;
		case R.id.dialPadButton7:
			keyPressed(KeyEvent.KEYCODE_7);
			break;
		case R.id.dialPadButton8:
			keyPressed(KeyEvent.KEYCODE_8);
			break;
		case R.id.dialPadButton9:
			keyPressed(KeyEvent.KEYCODE_9);
			break;
		case R.id.dialPadButtonAsterisk:
			keyPressed(KeyEvent.KEYCODE_STAR);
			break;
		case R.id.dialPadButton0:
			keyPressed(KeyEvent.KEYCODE_0);
			break;
		case R.id.dialPadButtonNumber:
			keyPressed(KeyEvent.KEYCODE_POUND);
			break;
		case R.id.ib_mic:
			// The toggle flips only during a SIP call; outside a call the current state is
			// broadcast unchanged.
			if (obvatiaPrefs.isInSipCall()) {
				bMuteMicrophone.setSelected(!bMuteMicrophone.isSelected());
			}
			if (bMuteMicrophone.isSelected())
				sendBroadcast(new Intent(" com.obvatia.MUTE_ON"));
			else
				sendBroadcast(new Intent(" com.obvatia.MUTE_OFF"));
			break;

		case R.id.dialPadCallButton:
			Log.d(TAG, "Obvatia:  place call button pressed");
			placeCall();
			break;
		case R.id.ib_speaker:
			// Same rule as the microphone: it flips only in a SIP call, and either way the
			// resulting state is broadcast.
			if (obvatiaPrefs.isInSipCall()) {
				bSpeaker.setSelected(!bSpeaker.isSelected());
			}

			if (bSpeaker.isSelected()) {
				sendBroadcast(new Intent(" com.obvatia.SPEAKERMODE_ON"));
			}

			else
				sendBroadcast(new Intent(" com.obvatia.SPEAKERMODE_OFF"));
			break;

		default: {
			break;
		}

		}

	}

	


	/**
	 * Plays the given tone and then runs keyPressed, which also plays its own mapped tone for any
	 * key other than delete.
	 */
	public void onTrigger(int keyCode, int dialTone) {
		dialFeedback.giveFeedback(dialTone);
		keyPressed(keyCode);
	}

	

	@Override
	public boolean onLongClick(View v) {
		switch (v.getId()) {
		case R.id.dialerBackspace:
			// Clears the whole display at once, with no DTMF broadcast, unlike a single backspace
			// tap.
			led.getText().clear();
			return true;
		case R.id.dialPadButton0:
			// Gives haptic feedback only; the tone comes from keyPressed, where getTone maps the
			// plus key to its default value.
			dialFeedback.hapticFeedback();
			keyPressed(KeyEvent.KEYCODE_PLUS);
			return true;
			
		default:
			return false;

		}

	}

	/**
	 * Moves the cursor to the end of the number, shows the in-call toggles, swaps the drawables
	 * and changes the id that onClick dispatches on.
	 */
	protected void changeToEndButton() {
		led.setSelection(led.getText().length());
		bMuteMicrophone.setVisibility(View.VISIBLE);

		bSpeaker.setVisibility(View.VISIBLE);
		bCallButton
				.setBackgroundResource(R.drawable.bg_incall_dialpad_states);
		bCallButton.setImageResource(R.drawable.bg_dialer_dial_icon_hangup);
		bCallButton.setId(endCallButtonId);
	}

	/**
	 * Resets both toggles to unselected before hiding them, so the next call starts with
	 * microphone and speaker off in the view.
	 */
	protected void changeToCallButton() {
		bMuteMicrophone.setSelected(false);
		bSpeaker.setSelected(false);
		bMuteMicrophone.setVisibility(View.INVISIBLE);
		bSpeaker.setVisibility(View.INVISIBLE);
		bCallButton.setBackgroundResource(R.drawable.call_button_states);
		bCallButton
				.setImageResource(R.drawable.bg_dialer_dial_icon_call);
		bCallButton.setId(R.id.dialPadCallButton);
	}

	/**
	 * Sets enabled and clickable on the twelve pad keys and backspace together; the call button
	 * and the toggles are not affected.
	 */
	private void setButtonsClickable(boolean bClickable) {
		b1.setEnabled(bClickable);
		b2.setEnabled(bClickable);
		b3.setEnabled(bClickable);
		b4.setEnabled(bClickable);
		b5.setEnabled(bClickable);
		b6.setEnabled(bClickable);
		b7.setEnabled(bClickable);
		b8.setEnabled(bClickable);
		b9.setEnabled(bClickable);
		b0.setEnabled(bClickable);
		bAsterisk.setEnabled(bClickable);
		bPound.setEnabled(bClickable);
		bBackspace.setEnabled(bClickable);
		b1.setClickable(bClickable);
		b2.setClickable(bClickable);
		b3.setClickable(bClickable);
		b4.setClickable(bClickable);
		b5.setClickable(bClickable);
		b6.setClickable(bClickable);
		b7.setClickable(bClickable);
		b8.setClickable(bClickable);
		b9.setClickable(bClickable);
		b0.setClickable(bClickable);
		bBackspace.setClickable(bClickable);
		bAsterisk.setClickable(bClickable);
		bPound.setClickable(bClickable);

	}

	
	

	/**
	 * Starts the service before binding because flag 0 does not create it; both happen only when
	 * the service is already running.
	 */
	@Override
	protected void onResume() {

		// Resumes feedback before binding; onPause pauses it again.
		dialFeedback.resume();
		if (PhoneUtils.isSipServiceRunning(getApplicationContext())) {
			Intent serviceIntent = new Intent(this, SipService.class);
			try {
				startService(serviceIntent);
				getApplicationContext()
						.bindService(serviceIntent, connection, 0);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}

		super.onResume();
	}

	@Override
	protected void onPause() {
		super.onPause();
		dialFeedback.pause();

	}

	@Override
	protected void onDestroy() {
		try {
			// Unbinding is wrapped because it throws when onResume never bound, such as when the
			// service was not running.
			getApplicationContext().unbindService(connection);

		} catch (Exception e) {
			e.printStackTrace();
		}
		// These six match the receivers registered in onCreate; unregistering one that is not
		// registered would throw.
		unregisterReceiver(updateChronometerReceiver);
		unregisterReceiver(updateLedViewReceiver);
		unregisterReceiver(invitationStateReceiver);
		unregisterReceiver(updateCallButtonReceiver);
		unregisterReceiver(updateConnectingReceiver);
		unregisterReceiver(updateBalanceViewReceiver);
		super.onDestroy();
	}

	/**
	 * Feeds a synthetic key-down to the display so it inserts the character or deletes one before
	 * the cursor, and then broadcasts the raw Android key code, not a tone code, as DTMF for every
	 * key including delete; for example KEYCODE_5 plays TONE_DTMF_5, adds 5 and sends the code for
	 * KEYCODE_5.
	 */
	private void keyPressed(int keyCode) {

		KeyEvent event = new KeyEvent(KeyEvent.ACTION_DOWN, keyCode);
		if (keyCode != KeyEvent.KEYCODE_DEL) {
			dialFeedback.giveFeedback(getTone(keyCode));
		}
		led.onKeyDown(keyCode, event);

		Intent sendDtmfIntent = new Intent("com.obvatia.action.SEND_DTMF");
		sendDtmfIntent.putExtra("obvatia_dtmf", keyCode);
		sendBroadcast(sendDtmfIntent);
	}

	/**
	 * Key codes without a case, such as KEYCODE_PLUS, return the default 0, which is the value of
	 * TONE_DTMF_0, so a long-press plus sounds like the 0 key.
	 */
	public int getTone(int keyCode) {
		int tone = 0;
		switch (keyCode) {
		case KeyEvent.KEYCODE_0:
			tone = ToneGenerator.TONE_DTMF_0;
			break;

		case KeyEvent.KEYCODE_1:
			tone = ToneGenerator.TONE_DTMF_1;
			break;
		case KeyEvent.KEYCODE_2:
			tone = ToneGenerator.TONE_DTMF_2;
			break;
		case KeyEvent.KEYCODE_3:
			tone = ToneGenerator.TONE_DTMF_3;
			break;
		case KeyEvent.KEYCODE_4:
			tone = ToneGenerator.TONE_DTMF_4;
			break;
		case KeyEvent.KEYCODE_5:
			tone = ToneGenerator.TONE_DTMF_5;
			break;
		case KeyEvent.KEYCODE_6:
			tone = ToneGenerator.TONE_DTMF_6;
			break;
		case KeyEvent.KEYCODE_7:
			tone = ToneGenerator.TONE_DTMF_7;
			break;
		case KeyEvent.KEYCODE_8:
			tone = ToneGenerator.TONE_DTMF_8;
			break;
		case KeyEvent.KEYCODE_9:
			tone = ToneGenerator.TONE_DTMF_9;
			break;
		case KeyEvent.KEYCODE_STAR:
			tone = ToneGenerator.TONE_DTMF_S;
			break;
		case KeyEvent.KEYCODE_POUND:
			tone = ToneGenerator.TONE_DTMF_P;
			break;
		}
		return tone;
	}

	/**
	 * Does nothing without a current account or with an empty display; otherwise rejects calls to
	 * the user's own number and starts a call intent.
	 */
	private void placeCall() {

		SipProfile acc = AccountSettings.getInstance().getCurrentAccount(this);
		Intent intent = null;
		Integer accountToUse = USE_GSM;

		if (acc != null) {
			// Removes formatting such as spaces and dashes, so only dialable characters go into
			// the URI and the own-number checks.
			toCall = PhoneNumberUtils.stripSeparators(led.getText().toString());
			// Inside this block acc is non-null, so accountToUse always becomes the account id
			// here and the GSM branch below runs only if that id equals -2.
			accountToUse = acc != null ? acc.id : USE_GSM;

			if (!TextUtils.isEmpty(toCall)) {
				// do not allow the user to call their own number
				String recipient = toCall.replace("+", "");
				if (recipient.startsWith("00")) {
					recipient = recipient.replaceFirst("00", "");
				}
				String caller = acc.username;
				if (caller.startsWith("00")) {
					caller = caller.replaceFirst("00", "");
				}

				// matches needs the whole recipient to match the caller username, so "44123"
				// against "0044123" is caught only after both lose their 00.
				if (recipient.matches(caller)) {
					AlertDialog.Builder builder = new AlertDialog.Builder(this);
					builder.setTitle(R.string.not_allowed)
							.setMessage(R.string.cannot_call_own_number)
							.setCancelable(true)
							.setNeutralButton(R.string.ok,
									new DialogInterface.OnClickListener() {
										public void onClick(
												DialogInterface dialog, int id) {
											dialog.cancel();
										}
									}).show();
					return;
				} else if (recipient.length() > 10) {

					String selfNumber = obvatiaPrefs.getUsername();

					if (PhoneUtils.trimPhone(
							recipient.substring(recipient.length() - 10))
							.equals(PhoneUtils.trimPhone(selfNumber
									.substring(Math.max(0, selfNumber.length() - 10))))) {
						AlertDialog.Builder builder = new AlertDialog.Builder(
								this);
						builder.setTitle(R.string.not_allowed)
								.setMessage(R.string.cannot_call_own_number)
								.setCancelable(true)
								.setNeutralButton(R.string.ok,
										new DialogInterface.OnClickListener() {
											public void onClick(
													DialogInterface dialog,
													int id) {
												dialog.cancel();
											}
										}).show();
						return;
					}

				}

				// An account id selects a sip URI; the sentinel selects a tel URI. Both use the
				// same custom call action in a new task.
				if (accountToUse != USE_GSM) {

					intent = new Intent("obvatia.intent.action.CALL", Uri.fromParts(
							"sip", toCall, null));

					intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

					startActivity(intent);

				} else {
					// Stores the number in OutgoingCall.ignoreNext before the tel call is started.
					OutgoingCall.ignoreNext = toCall;
					intent = new Intent("obvatia.intent.action.CALL", Uri.fromParts(
							"tel", toCall, null));
					intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
					startActivity(intent);

				}

				// Turns auto-answer off after an outgoing call, so the connection callback and the
				// connecting receiver show the dialed number instead of the stored caller.
				obvatiaPrefs.setAutoAnswerEnabled(false);

				

			}

		}

	}

	

	/**
	 * Only delegates to the base class.
	 */
	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
	}

	/**
	 * Formats the tariff text the same way the SHOW_TARRIFF broadcast does, but from a value
	 * passed in instead of the stored preference.
	 */
	protected void showTariff(String tarrif) {

		balanceView.setText(getString(R.string.tariff_value,tarrif));

	}

}
