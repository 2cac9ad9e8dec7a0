/*
 * Signs a user in with a country code, phone number and password. Choosing a country fills the
 * code field, and when the SIM number begins with that code it also fills the local part of the
 * number. A valid login click shows a progress dialog, builds the username, makes sure a push
 * token exists and runs the logon on a background task. loginCallback takes the result to the UI
 * thread and then either opens the welcome or verification screen and closes this one, or shows
 * the server's cause. Signup and forgot-password clicks leave for other screens.
 */
package com.obvatia.ui;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.csipsimple.utils.Compatibility;
import com.obvatia.R;
import com.obvatia.entity.ObvatiaCountry;
import com.obvatia.service.DataHelperListener;
import com.obvatia.service.Webservice;
import com.obvatia.utils.AccountSettings;
import com.obvatia.utils.DataHelper;
import com.obvatia.utils.ObvatiaPreferencesWrapper;
import com.obvatia.utils.PhoneUtils;
import com.obvatia.utils.PushNotificationUtils;
import com.obvatia.utils.XtifyUtils;

public class ObvatiaLogin extends Activity implements AdapterView.OnItemSelectedListener, View.OnClickListener {
	
	static String TAG = ObvatiaLogin.class.getSimpleName();

	private Button loginButton;
	private Button signupButton;
	private EditText passwordField;
	private TextView forgotPasswordLink;
	
	private String username;
	private String password;
	
	private ProgressDialog dialog;
	
	/**
	 * True on API 8 and later. In that case C2DM registration runs at startup and the login click
	 * skips creating an Xtify user key.
	 */
	private boolean useC2dm = false;
	
	public static final String PASSWORD_FORGOTTEN_URL = "http://www.voip.example/myaccount/forgot_password.php";
	
	private ObvatiaPreferencesWrapper obvatiaPrefs;

	@Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.login_activity);
        
        signupButton = (Button) findViewById(R.id.button_signup);
        signupButton.setOnClickListener(this);
        forgotPasswordLink= (TextView) findViewById(R.id.forgot_password_link);
        forgotPasswordLink.setOnClickListener(this);
        loginButton = (Button) findViewById(R.id.button_login);
        loginButton.setOnClickListener(this);
        
        passwordField = (EditText) findViewById(R.id.editText_password);
        passwordField.setNextFocusDownId(R.id.button_login);
        // The next action on the password keyboard hides the keyboard and moves focus to the login
        // button instead of submitting the form.
        passwordField.setOnEditorActionListener(new TextView.OnEditorActionListener() {
          public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
            boolean handled = false;
            if (actionId == EditorInfo.IME_ACTION_NEXT) {
            	InputMethodManager imm =  (InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);
        		imm.hideSoftInputFromWindow(passwordField.getWindowToken(), 0);
        		loginButton.setFocusable(true);
        		loginButton.setFocusableInTouchMode(true);
        		loginButton.requestFocus();
              handled = true;
            }
            return handled;
          }
        });
        
        obvatiaPrefs = new ObvatiaPreferencesWrapper(this);
        
        initCountries();
        
        // Set in onCreate before any click can arrive, because the login branch reads it to choose
        // how the push token is obtained.
        useC2dm = Compatibility.getApiLevel() >= Build.VERSION_CODES.FROYO;
        if(useC2dm) {
        	PushNotificationUtils.registerC2DM(this);
        }
    }
	
	@Override
	protected void onStart() {
		super.onStart();
		
	}
    
    @Override
    protected void onResume() {
    	super.onResume();
    	
    }
    
    private void initCountries() {
    	CountryAdapter mSpCountryAdapter = new CountryAdapter(this, R.layout.simple_spinner_item);
		mSpCountryAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		Spinner spCountry = (Spinner) this.findViewById(R.id.spinner_country);
		spCountry.setOnItemSelectedListener(this);
		spCountry.setAdapter(mSpCountryAdapter);
		
		// A negative position means the adapter found no default country, so the spinner keeps its
		// first entry.
		int defaultPosition = mSpCountryAdapter.getDefaultCountry();
		if (defaultPosition > -1 )
			spCountry.setSelection(defaultPosition);
    }
    
    /**
     * Both the phone number and the password must be non-empty; the country code field is not
     * checked.
     */
    private boolean validateInput(){
    	
    	EditText phoneNumber = (EditText) findViewById(R.id.editText_phone_number);
    	EditText password = (EditText) findViewById(R.id.editText_password);
    	if(TextUtils.isEmpty(phoneNumber.getText())||TextUtils.isEmpty(password.getText())){
    		return false;
    	}
    	return true;
    }
    
    public void onItemSelected(AdapterView<?> adapter, View view, int position,
			long id) {
    	
    	// This also runs for the spinner's initial selection, so the code and phone fields are
    	// filled when the screen opens.
    	ObvatiaCountry mSelectedCountry = (ObvatiaCountry) adapter.getSelectedItem();
    	
		EditText editTextCCode = (EditText) findViewById(R.id.editText_country_code);
		EditText editTextPhone = (EditText) findViewById(R.id.editText_phone_number);
		
		String simPhoneNumber = PhoneUtils.getSimNumber(this);
		
		String phoneCode = mSelectedCountry.getCountryCode();
		
		// Example with country code 44: the SIM number 447700900123 matches here and gives +44 and
		// 7700900123. The number +447700900123 fails this test, matches the next one and is cut
		// after three characters, giving the same parts. Any other number leaves the phone field
		// empty.
		if(!TextUtils.isEmpty(simPhoneNumber) && simPhoneNumber.startsWith(phoneCode) ) {
			editTextCCode.setText("+" + phoneCode);
			editTextPhone.setText(simPhoneNumber.substring(phoneCode.length()));
		} else if(!TextUtils.isEmpty(simPhoneNumber) && simPhoneNumber.startsWith("+" + phoneCode) ) {
			editTextCCode.setText("+" + phoneCode);
			editTextPhone.setText(simPhoneNumber.substring(phoneCode.length() + 1));
		} else {
			editTextCCode.setText("+" + phoneCode);
			editTextPhone.setText("");
		}
		
	}

	@Override
	public void onNothingSelected(AdapterView<?> parent) {}
	
	@Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
    }

	@Override
	public void onClick(View v) {
		switch(v.getId()){
		case R.id.button_signup:	
			startActivity(new Intent(this, ObvatiaSignup.class));
			finish();
			break;
			
		case R.id.button_login:
			if(validateInput()){
				// The dialog field has to be set before the task starts, because both outcomes in
				// loginCallback dismiss it.
				dialog = ProgressDialog.show(ObvatiaLogin.this, 
						getResources().getString(R.string.app_name),"Signing in. Please wait." , true);
				
				
		    	// The code and number are joined as typed, for example +44 and 7700900123, and
		    	// passed to PhoneUtils.formatPhone to form the username.
		    	username = PhoneUtils.formatPhone(
		    		((EditText) findViewById(R.id.editText_country_code)).getText().toString() 
		    		+ ((EditText) findViewById(R.id.editText_phone_number)).getText().toString());
		    	
		    	password = ((EditText) findViewById(R.id.editText_password)).getText().toString();
		    	
		    	// The new key is stored before the logon task reads it, so the logon sends the key
		    	// that was made for this username.
		    	if(!useC2dm) {
			    	//Create token of every user. Check if a token was not created
					// or the username is different from the previous settings.
					if(TextUtils.isEmpty(obvatiaPrefs.getPushNotificationToken()) ||
						!username.equalsIgnoreCase(obvatiaPrefs.getUsername())) {
						obvatiaPrefs.setPushNotificationToken(XtifyUtils.createUserKey(this, username));
					}
		    	}
				
				// doInBackground reads the username and password fields, which are assigned just
				// above; the result comes back through loginCallback.
				new AsyncTask<Void, Void, Void>() {
					@Override
					protected Void doInBackground(Void... params) {
						DataHelper dh = new DataHelper(getApplicationContext());
						dh.doLogon(loginCallback, username, password, obvatiaPrefs.getPushNotificationToken());
						return null;
					}
		
				}.execute();
			}else{
				Toast.makeText(this, getResources().getString(R.string.input_login_details), Toast.LENGTH_SHORT).show();
			}
			break;
			
		case R.id.forgot_password_link:{
			Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(PASSWORD_FORGOTTEN_URL));
			startActivity(browserIntent);
			break;
		}	
		default:
			break;
		}		
	}
	
	/**
	 * All work is posted with runOnUiThread, because the dialog, alert and activity changes below
	 * have to run on the UI thread.
	 */
	DataHelperListener loginCallback = new DataHelperListener() {
  		@Override
  		public void asyncLogonFinished(final Webservice.ServiceResult result) {
  			runOnUiThread(new Runnable() {
  				public void run() {
  			        if (result.resultCode == Webservice.ServiceResult.SUCCESS){
  			        	obvatiaPrefs.setLoggedIn(true);
  			        	obvatiaPrefs.setSignedInFromLogin(true);
  			        	AccountSettings.getInstance().saveAccount(ObvatiaLogin.this);
  			        	
  			        	// A verified signup leads to the welcome screen and starts a background
  			        	// sync of bulk data and call history, using the credentials held in
  			        	// preferences. Otherwise the verification screen opens without that sync.
  			        	if(obvatiaPrefs.getSignupVerified()){
		  			        startActivity(new Intent(ObvatiaLogin.this, ObvatiaWelcome.class)); 
		  			        
		  			        //[START] Synchronize bulk data and call history in the background
		  					new AsyncTask<Void, Void, Void>() {
		  						@Override
		  						protected Void doInBackground(Void... params) {
		  							DataHelper dh = new DataHelper(getApplicationContext());
		  							dh.doCheckbulk(obvatiaPrefs.getUsername(), obvatiaPrefs.getPassword());
		  							dh.doGetHistory(obvatiaPrefs.getUsername(), obvatiaPrefs.getPassword());
		  							return null;
		  						}
		
		  					}.execute();
		  					//[END]
  			        	}else{
  			        		startActivity(new Intent(ObvatiaLogin.this, ObvatiaVerification.class));
  			        	}
  			        	// Both success branches dismiss the dialog and finish this screen, so back
  			        	// does not return to the login form.
  			        	dialog.dismiss();
  			        	ObvatiaLogin.this.finish();
  			        }else{ //Show alert error message
  			        	// On failure this screen stays open, and the alert text is the
  			        	// RESULT_CAUSE string from the result bundle.
  			        	dialog.dismiss();
  			        	new AlertDialog.Builder(ObvatiaLogin.this)
		    			.setTitle(getResources().getString(R.string.app_name))
		    			.setMessage(result.resultData.getString("RESULT_CAUSE"))
		    			.setPositiveButton("OK", null)
		    			.show();
  			        }
  	    		}
  	    	});
  		}
  	};

  	@Override
  	protected void onDestroy() {
  		super.onDestroy();
  	}
}
