/*
 * Shows the account page: version, username, push token details and a list of options. Tapping an
 * option opens the buy credits screen, opens a social feed dialog, broadcasts a logout action, or
 * flips the view switcher to an invite form. The invite form takes a number that is typed or
 * picked from contacts, checks it and sends an SMS invite on a new thread.
 * inviteSMSOperationListener handles the outcome on the UI thread and flips back to the list.
 * Pressing back while the invite form is shown returns to the list instead of leaving.
 */
package com.obvatia.ui;

import android.app.ListActivity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.ClipboardManager;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ViewSwitcher;

import com.csipsimple.utils.Compatibility;
import com.facebook.android.Facebook;
import com.obvatia.R;
import com.obvatia.csipsimple.utils.contacts.ContactsWrapper;
import com.obvatia.service.DataHelperListener;
import com.obvatia.service.Webservice;
import com.obvatia.utils.ActivityUtils;
import com.obvatia.utils.DataHelper;
import com.obvatia.utils.FacebookDialogListener;
import com.obvatia.utils.FlurryUtils;
import com.obvatia.utils.ObvatiaPreferencesWrapper;
import com.obvatia.utils.PhoneUtils;

public class ObvatiaMore extends ListActivity implements View.OnClickListener {
	/**
	 * Request code for the contact picker, matched in onActivityResult.
	 */
	private static final int PICKUP_PHONE = 0;
	
	/**
	 * Positions in the options list. Both the click switch and the adapter's icon choice use them,
	 * so they must follow the order of the more_options string array.
	 */
	private static final int LIST_ITEM_INVITE = 0;
	private static final int LIST_ITEM_BUY_CREDITS = 1;
	private static final int LIST_ITEM_FACEBOOK_SHARE = 2;
	private static final int LIST_ITEM_SIGN_OUT = 3;
	
	/**
	 * Created on each valid invite click and dismissed by the invite listener when the send
	 * finishes.
	 */
	private ProgressDialog inviteProgress;
	
	/**
	 *  UI Components
	 */
	private TextView versionNumber;
	private TextView pushToken;
	private TextView pushTokenRegistrationStatus;
	private TextView usernameTextView; 
	private Button buttonInviteSelectFromContacts, buttonInviteContact;
	private EditText numberToInvite;
	/**
	 * Child 1 is the invite form: onListItemClick opens it with showNext, and onBackPressed and
	 * the invite listener return from it with showPrevious.
	 */
	private ViewSwitcher viewSwitcher;
	private ListView optionsList;
	
	/**
	 * Preferences
	 */
	private ObvatiaPreferencesWrapper obvatiaPrefs;
	
	/**
	 * DataHelpers:
	 * 	- Communicate with Service layer
	 */
	private DataHelper dh;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.more_activity);
		
		obvatiaPrefs = new ObvatiaPreferencesWrapper(this);
		
		/** Initialize Components*/
		versionNumber = (TextView) findViewById(R.id.tvVersionNum);
		usernameTextView = (TextView) findViewById(R.id.tvUsername);
		viewSwitcher = (ViewSwitcher) findViewById(R.id.vsMore);
		
		numberToInvite = (EditText) findViewById(R.id.phone_number);
		buttonInviteSelectFromContacts = (Button) findViewById(R.id.select_contact_button);
		buttonInviteContact = (Button) findViewById(R.id.invite_button);
		
		pushToken = (TextView) findViewById(R.id.tvPushToken);
		pushTokenRegistrationStatus = (TextView) findViewById(R.id.tvPushRegistrationStatus);
		
		
		// Built once with the application context and used by every invite sent from this screen.
		dh = new DataHelper(getApplicationContext());
		
		((TextView) findViewById(R.id.tvToken)).setText(obvatiaPrefs.getPushNotificationToken());
		
		try {
			PackageInfo pinfo;
			pinfo = getPackageManager().getPackageInfo(getApplicationInfo().packageName, 0);
			
			// For versionName 1.2 and versionCode 12, this shows Version: 1.2 and Build: 12 on two
			// lines.
			versionNumber.setText("Version: " + pinfo.versionName 
					+ "\nBuild: " + pinfo.versionCode);
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
		}
		
		// The first 00 in the stored username becomes a plus sign, so 00447700900123 is shown as
		// +447700900123.
		usernameTextView.setText(String.format(obvatiaPrefs.getUsername().replaceFirst("00", "+")));
		
		optionsList = getListView();
		optionsList.setAdapter(new OptionsAdapter(this, getResources().getStringArray(R.array.more_options)));
		
		buttonInviteSelectFromContacts.setOnClickListener(this);
		buttonInviteContact.setOnClickListener(this);
		
		pushToken.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				ClipboardManager clipboard = (ClipboardManager) getSystemService(Context.CLIPBOARD_SERVICE); 
				// Strip the "Xtify: " prefix before copying
				clipboard.setText(pushToken.getText().toString().substring(7));
				Toast.makeText(getApplicationContext(), "Token copied", Toast.LENGTH_SHORT).show();
			}
		});
	}

	@Override
	protected void onStart() {
	    super.onStart();
	    FlurryUtils.startSession(this);
	}
	
	@Override
	protected void onResume() {
		// Read on every resume, so a token stored while this screen was hidden is shown. The
		// seven-character prefix written here is the one the click handler strips with
		// substring(7).
		pushToken.setText("Xtify: " + obvatiaPrefs.getPushNotificationToken());
		pushTokenRegistrationStatus.setText("Token registered success?:" + obvatiaPrefs.isRegisterTokenSuccess());
		super.onResume();
	}
	
	@Override
	protected void onListItemClick(ListView l, View v, int position, long id) {
		switch(position) {
		
		case LIST_ITEM_BUY_CREDITS: {
			new LoadBuyCreditsTask().execute();	
			break;
		}
		
		case LIST_ITEM_FACEBOOK_SHARE: {
			Bundle parameters = new Bundle();
			parameters.putString("link", "http://www.voip.example");
			Facebook mFacebook = new Facebook("YOUR_FACEBOOK_APP_ID");
			mFacebook.dialog(this, "feed", parameters, new FacebookDialogListener());
			break;
		}
	
		case LIST_ITEM_SIGN_OUT:
			// This only sends the broadcast; any sign-out work happens in whatever receives this
			// action.
			sendBroadcast(new Intent("com.obvatia.action.LOGOUT"));
			break;
		
		case LIST_ITEM_INVITE:
			viewSwitcher.showNext();
			break;
			
		}
	}

	@Override
	public void onBackPressed() {
	    // Back on the invite form returns to the options list; on the list it falls through to
	    // normal back handling.
	    if(viewSwitcher.getDisplayedChild() == 1) {
	        viewSwitcher.showPrevious();
	    } else {
	    	super.onBackPressed();
	    }
	}

	@Override
	public void onClick(View v) {
		
		switch(v.getId()) {
		case R.id.select_contact_button:
			Intent intent = Compatibility.getContactPhoneIntent();
			startActivityForResult(intent, PICKUP_PHONE);
			break;
		case R.id.invite_button:
			// Hides an earlier error before the new attempt; the resource id is ignored when the
			// error is disabled.
			showError(0, false);
			final String destination = numberToInvite.getText().toString();
			//Check if the destination is a valid mobile number
			if(!isValidPhone(destination)){
				showError(R.string.w_obvatia_phone_number_error, true);
			}else{
				inviteProgress = new ProgressDialog(ObvatiaMore.this);
				inviteProgress.setTitle("Sending SMS invite");
				inviteProgress.setMessage("Please wait...");
				inviteProgress.setIndeterminate(true);
				inviteProgress.show();
				
				// The send runs on a plain thread and reports back through
				// inviteSMSOperationListener, which dismisses inviteProgress.
				new  Thread() {
					@Override
					public void run() {
						dh.inviteSMS(inviteSMSOperationListener, obvatiaPrefs.getUsername(), obvatiaPrefs.getPassword(), destination);
					}
				}.start();
			}
			break;
		}
	}
	
	private void showError(int resourceID, boolean enabled){
		TextView errorText = (TextView)findViewById(R.id.invite_error);
		if (enabled){
			errorText.setText(resourceID);
			errorText.setVisibility(View.VISIBLE);
		}else{
			errorText.setVisibility(View.GONE);
		}
	}

	/**
	 * Every outcome dismisses the progress dialog, returns the switcher to the list, clears the
	 * number and records an invite_sent event, even when sending failed. A failed authentication
	 * sends the user to the login screen instead of showing an error.
	 */
	private DataHelperListener inviteSMSOperationListener = new DataHelperListener() {

		@Override
		public void asyncInviteSMSFinished(final Webservice.ServiceResult result) {
			runOnUiThread(new Runnable() {
				public void run() {
					inviteProgress.dismiss();
			        if (result.resultCode == Webservice.ServiceResult.SUCCESS){
			        	ActivityUtils.showMessage(ObvatiaMore.this, R.string.app_name, R.string.sms_sent);
			        } else if (result.resultCode == Webservice.ServiceResult.ERROR_FAILED_AUTHENTICATION) {
			        	ActivityUtils.redirectToLogin(ObvatiaMore.this);
			        } else {
			        	ActivityUtils.showError(ObvatiaMore.this, R.string.error, result.resultData.getString("RESULT_CAUSE"));
			        }
			        viewSwitcher.showPrevious();
			        numberToInvite.setText("");
			        FlurryUtils.setEvent("invite_sent");
	    		}
	    	});
		}
	};
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		switch(requestCode) {
		case PICKUP_PHONE:
			// The field is cleared first, so afterwards it holds only what the picker callback
			// writes.
			if (resultCode == RESULT_OK) {
				((EditText) findViewById(R.id.phone_number)).setText("");
				ContactsWrapper.getInstance().treatContactPickerPositiveResult(this, data, new ContactsWrapper.OnPhoneNumberSelected() {
					@Override
					public void onTrigger(String phone) {
						((EditText) findViewById(R.id.phone_number)).setText(phone);
					}
				});
			}	
			break;
		}
	}
	@Override
    public void onConfigurationChanged(Configuration newConfig) {    
        super.onConfigurationChanged(newConfig);
    }
	
	private boolean isValidPhone(String phone){
		// A null or empty string is rejected here without calling PhoneUtils.
		return TextUtils.isEmpty(phone) ? false : PhoneUtils.isValidPhone(phone);
	}
	
	@Override
	protected void onPause() {
		// Hides the keyboard tied to the invite field before the screen is paused.
		ActivityUtils.hideSoftKeyboard(this, numberToInvite);
		super.onPause();
	}
	
	@Override
	protected void onStop() {
	    super.onStop();
	    FlurryUtils.stopSession(this);
	}
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
	}
	
	private class OptionsAdapter extends ArrayAdapter<String> {
		private String[] items;
		
		public OptionsAdapter(Context context, String[] objects) {
			super(context, R.layout.more_list_item_layout, objects);
			this.items = objects;
		}
		
		@Override
		public View getView(int position,  View convertView, ViewGroup parent) {
			View v = convertView;
			
			// A newly inflated row gets its background by position parity: 0 and 2 use the even
			// drawable, and 1 and 3 use the odd one. A recycled row is reused as it is.
			if (v == null) {
				LayoutInflater mInflater  = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
				v = mInflater.inflate(R.layout.more_list_item_layout, null);
				
				if (position % 2 == 0) {
					v.setBackgroundResource(R.drawable.even_list_item_states);
				} else {
					v.setBackgroundResource(R.drawable.odd_list_item_states);
				}
			}
			
			String item = items[position];
		
			
			if (item != null) {
				ImageView imageViewHolder = (ImageView) v.findViewById(R.id.optionListIcon);
				
				// The icon follows the same position constants as onListItemClick; a position
				// outside them gets no icon set here.
				switch(position) {
				case LIST_ITEM_INVITE:
					imageViewHolder.setImageResource(R.drawable.btn_more_invite);
					break;
				case LIST_ITEM_BUY_CREDITS:
					imageViewHolder.setImageResource(R.drawable.btn_more_buy_credits);
					break;
				case LIST_ITEM_FACEBOOK_SHARE:
					imageViewHolder.setImageResource(R.drawable.btn_more_facebook);
					break;
				case LIST_ITEM_SIGN_OUT:
					imageViewHolder.setImageResource(R.drawable.btn_more_sign_out);
					break;
				}
					
				
				// Set text
				TextView optionText = (TextView) v.findViewById(R.id.optionListText);
				optionText.setText(item);
			}
			
			return v;
		}
	}
	
	/**
	 * Shows a Loading dialog that cannot be cancelled while doInBackground starts
	 * ObvatiaBuyCredits, then dismisses it in onPostExecute.
	 */
	private class LoadBuyCreditsTask extends AsyncTask<String, Void, Object> {
		ProgressDialog progressDialog;
		
		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			progressDialog = ProgressDialog.show(ObvatiaMore.this, null, "Loading...", false, false);
		}
		
		@Override
		protected Object doInBackground(String... params) {
			Intent browserIntent = new Intent(ObvatiaMore.this, ObvatiaBuyCredits.class);
			startActivity(browserIntent);
			return null;
		}
		
		@Override
		protected void onPostExecute(Object result) {
			if(progressDialog != null) {
				progressDialog.dismiss();
			}
		}
	}
}
