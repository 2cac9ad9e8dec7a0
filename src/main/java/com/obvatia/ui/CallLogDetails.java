/*
 * Shows one call-log entry, chosen by the "_id" extra and loaded through DBAdapter for the current
 * user. It fills in the name, number, time, duration, call type and status icon. Tapping the
 * details row calls the stored number, and the add-to-contacts row opens a new-contact screen for
 * it. While the SIP service is running, onResume binds to it. placeCall can then refuse to dial
 * during an ongoing call, and onDestroy releases the binding.
 */
package com.obvatia.ui;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.res.Configuration;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.IBinder;
import android.os.RemoteException;
import android.telephony.PhoneNumberUtils;
import android.text.TextUtils;
import android.text.format.DateUtils;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.csipsimple.api.ISipService;
import com.csipsimple.api.SipCallSession;
import com.obvatia.R;
import com.obvatia.csipsimple.service.SipService;
import com.obvatia.csipsimple.utils.contacts.ContactsWrapper;
import com.obvatia.db.DBAdapter;
import com.obvatia.utils.ObvatiaPreferencesWrapper;
import com.obvatia.utils.PhoneUtils;

public class CallLogDetails extends Activity implements ObvatiaConstants{
	
	public static final String TAG = CallLogDetails.class.getSimpleName();
	
	private ObvatiaPreferencesWrapper obvatiaPrefs;


	/**
	 * Set by updateData after stripping "<sip:", ">" and the domain part. Both click handlers read
	 * it when clicked, and it stays null if no log row was found.
	 */
	private String number;
	private TextView callerNumber;
	private TextView callerDisplayName;
	private ImageView callerAvatar;
	private TextView viewCallType;
	private TextView viewCallTime;
	private TextView viewCallDuration;
	private DBAdapter database;
	private ImageView callHistoryStatus;
	private ImageView callButton;
	private LinearLayout addtoContactsButton;

	/**
	 * Filled only when the connection arrives while a SIP call is in progress.
	 */
	private SipCallSession[] callsInfo;

	private RelativeLayout callDetailsLayout;

	private int callId;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.history_log_details);	

		obvatiaPrefs = new ObvatiaPreferencesWrapper(this);
		callHistoryStatus = (ImageView) findViewById(R.id.ivStatus);
		callerAvatar = (ImageView) findViewById(R.id.ivAvatar);
		callerDisplayName = (TextView) findViewById(R.id.tvContactDetailsName);
		callerNumber = (TextView) findViewById(R.id.tvContactDetailsNumber);
		viewCallType = (TextView) findViewById(R.id.type);
		viewCallTime = (TextView) findViewById(R.id.time);
		viewCallDuration = (TextView) findViewById(R.id.duration);
		addtoContactsButton = (LinearLayout) findViewById(R.id.linearlayout_add_to_contacts);
		callButton = (ImageView) findViewById(R.id.button_call);
		callDetailsLayout = (RelativeLayout) findViewById(R.id.rlCallDetails);
		
		// The intent must carry extras. If "_id" is missing, getInt returns 0 and that id is
		// looked up.
		callId = getIntent().getExtras().getInt("_id");
		updateData(callId);
		callDetailsLayout.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				placeCall(number);
				
			}
		});
		addtoContactsButton.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				Intent intent = ContactsWrapper.getInstance().createAddContactIntent(number);
				startActivity(intent);
				
			}
		});
	}
	
	
	@Override
	protected void onResume() {

		// The binding uses flags 0, so it never creates the service. It attaches only when the
		// service is already running, and startService is sent first.
		if (PhoneUtils.isSipServiceRunning(getApplicationContext())) {
			Intent serviceIntent = new Intent(this, SipService.class);
			try {
				startService(serviceIntent);
				// Binding through the application context lets onDestroy unbind on that same
				// context.
				getApplicationContext().bindService(serviceIntent, connection, 0);
			} catch (Exception e) {
				e.printStackTrace();
			}

		} 

		super.onResume();
	}
	

	/**
	 * Null until the connection arrives and again after a disconnect. placeCall passes it to
	 * isInSipCall as it stands.
	 */
	private ISipService service;
	private ServiceConnection connection = new ServiceConnection() {

		@Override
		public void onServiceConnected(ComponentName className, IBinder binder) {
			service = ISipService.Stub.asInterface(binder);

			if (PhoneUtils.isInSipCall(service, obvatiaPrefs)) {
				if (PhoneUtils.isInSipCall(service, obvatiaPrefs)) {
					// get call info
					try {
						callsInfo = service.getCalls();
					} catch (RemoteException e) {
						e.printStackTrace();
					}

				}
			} 
		}

		@Override
		public void onServiceDisconnected(ComponentName className) {
			service = null;

		}
	};

	/**
	 * The ongoing-call check runs only while the SIP service is running. Otherwise the call is
	 * placed directly.
	 */
	private void placeCall(String number) {
		if (PhoneUtils.isSipServiceRunning(getApplicationContext())) {
			if (PhoneUtils.isInSipCall(service, obvatiaPrefs)) {
				// Show that there's on going call.
				Toast.makeText(getApplicationContext(), "There's an on-going call. End the call first then try again later", Toast.LENGTH_SHORT).show();
			} else {
				doBeforeCall(number);
			}
		} else {
			doBeforeCall(number);
		}
	}


	
	private void doBeforeCall(String number) {
		
		// A number already in "sip:" form is dialled as is, after a CONNECTING broadcast. Anything
		// else has keypad letters converted and separators removed: "1-800-FLOWERS" becomes
		// "18003569377", wrapped as a sip URI.
		if (number.startsWith("sip:")) {
			getApplicationContext().sendBroadcast(new Intent("com.obvatia.action.CONNECTING"));
			startActivity(new Intent("obvatia.intent.action.CALL", Uri.parse(number)));
		} else {
			String s = PhoneNumberUtils.stripSeparators(PhoneNumberUtils.convertKeypadLettersToDigits(number));
			startActivity(new Intent("obvatia.intent.action.CALL", Uri.fromParts("sip", s, null)));
		}
	}

	/**
	 * Columns are read by index: 1 is the call type, 2 the start time in seconds, 3 the duration
	 * in seconds and 4 the number. The cursor is closed whether or not a row was found.
	 */
	private void updateData(int logId) {
		Cursor c = null;
		if (database == null) {
			database = DBAdapter.getInstance(this);
		}
		c = database.getCallLog(obvatiaPrefs.getUsername(), logId);
		if (c != null && c.moveToFirst()) {
			
			number = c.getString(4);
			// For example, "<sip:15551234567@host>" yields "15551234567".
			String numberOnly = number.replace("<sip:", "").replace(">", "").split("@")[0];
			number = numberOnly;
			
			// The stored time is in seconds, and DateUtils expects milliseconds.
			long date = c.getLong(2) * 1000;

			long duration = c.getLong(3);

			int callType = c.getInt(1);

			String nameForContact = PhoneUtils.getNameForContact(this, numberOnly);
			// contact name; getNameForContact gives the number itself when no contact has it
			if (!nameForContact.equals(numberOnly)) {
				callerDisplayName.setText(nameForContact);
				callerNumber.setText(numberOnly);
				addtoContactsButton.setVisibility(View.GONE);	
			} else {
				// With no matching contact, the number is shown as the name with a "+" prefix and
				// the add-to-contacts row is offered.
				callerDisplayName.setText("+" + numberOnly);
				callerNumber.setText("");
				addtoContactsButton.setVisibility(View.VISIBLE);
			}

			// time
			CharSequence dateClause = DateUtils.formatDateRange(this, date, date, DateUtils.FORMAT_SHOW_TIME  | DateUtils.FORMAT_ABBREV_ALL | DateUtils.FORMAT_ABBREV_MONTH);
			viewCallTime.setText(dateClause);

			// duration, hidden for missed and unanswered calls
			if (callType == P2P_MISSED || callType == P2P_UNANSWERED || callType == PSTN_UNANSWERED) {
				viewCallDuration.setVisibility(View.GONE);
			} else {
				viewCallDuration.setVisibility(View.VISIBLE);
				viewCallDuration.setText(formatDuration(duration));
			}
			
			// Unknown types show the UNKNOWN string from getCallTypeResourceId.
			viewCallType.setText(getCallTypeResourceId(callType));

			// status icon
			switch (callType) {
			case P2P_MISSED:
				callHistoryStatus.setImageResource(R.drawable.bg_history_missed_call_icon);
				break;
			case P2P_INBOUND:
				callHistoryStatus.setImageResource(R.drawable.bg_history_incoming_icon);
				break;
			case P2P_OUTBOUND:
			case PSTN_OUTBOUND:
				callHistoryStatus.setImageResource(R.drawable.bg_history_outgoing_icon);
				break;
			case P2P_UNANSWERED:
			case PSTN_UNANSWERED:
				callHistoryStatus.setImageResource(R.drawable.bg_history_missed_call_icon);
				break;
			}
		}
		if (c != null) {
			c.close();
		}
	}
	
	/**
	 * Splits seconds into minutes and seconds. For 125, mins is 2 and secs is 5, and anything
	 * under 60 gives 0 minutes. Padding is left to the format string.
	 */
	private String formatDuration(long duration) {
		// format duration
		long mins = 0;
		long secs;
		if (duration >= 60) {
			mins = duration / 60;
			duration = duration - (mins * 60);
		}
		secs = duration;
		return getString(R.string.callDetailsDurationFormat, mins, secs);
	}
	
	/**
	 * Any type not listed falls back to the CALL_TYPE_UNKNOWN string.
	 */
	private int getCallTypeResourceId(int call_type) {
		
		int resId = R.string.w_obvatia_CALL_TYPE_UNKNOWN;

		switch (call_type) {
		case P2P_INBOUND:
			resId = R.string.w_obvatia_P2P_INBOUND;
			break;
		case P2P_MISSED:
			resId = R.string.w_obvatia_P2P_MISSED;
			break;
		case P2P_OUTBOUND:
			resId = R.string.w_obvatia_P2P_OUTBOUND;
			break;
		case P2P_UNANSWERED:
			resId = R.string.w_obvatia_P2P_UNANSWERED;
			break;
		case PSTN_UNANSWERED:
			resId = R.string.w_obvatia_PSTN_UNANSWERED;
			break;
		case PSTN_OUTBOUND:
			resId = R.string.w_obvatia_PSTN_OUTBOUND;
			break;
		case SMS_OUTBOUND:
			resId = R.string.w_obvatia_SMS_OUTBOUND;
			break;

		}
		
		return resId;
	}
		
	/**
	 * super is not called, so outside ObvatiaHistory the Back key does nothing.
	 */
	@Override
	public void onBackPressed() {
		// ObvatiaHistory takes Back from the details back to the list.
		if (getParent() instanceof ObvatiaHistory) {
			((ObvatiaHistory) getParent()).onBackPressed();
		}
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
	}
	
	@Override
	protected void onDestroy() {
		// The bind happened only if the service was running. Unbinding a connection that was never
		// bound throws, and that is caught here.
		try {
			getApplicationContext().unbindService(connection);
		} catch (Exception e) {
			e.printStackTrace();
		}

		super.onDestroy();
	}

}
