/*
 * Runs the signup form: the user picks a country, enters a phone number, an email address and a
 * password twice, and the form checks these before sending anything. The signup request runs on a
 * background AsyncTask through DataHelper, which reports back to registrationStatusListener. On
 * success the listener stores the credentials and a verification timestamp in preferences and
 * hands over to the verification screen. The username, password and email fields are shared state:
 * onClick fills them before starting the task, and both the task and saveSignupDetails read them
 * later.
 */
package com.obvatia.ui;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemSelectedListener;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.TextView.OnEditorActionListener;

import com.obvatia.R;
import com.obvatia.entity.ObvatiaCountry;
import com.obvatia.service.DataHelperListener;
import com.obvatia.service.Webservice;
import com.obvatia.utils.AccountSettings;
import com.obvatia.utils.ActivityUtils;
import com.obvatia.utils.DataHelper;
import com.obvatia.utils.ObvatiaPreferencesWrapper;
import com.obvatia.utils.PhoneUtils;

import java.util.regex.Pattern;

public class ObvatiaSignup extends Activity implements OnItemSelectedListener, ObvatiaConstants, OnClickListener {

    private Button signupButton;

    /**
     * These are only set in onClick after validation passes, and are kept so the background signup
     * and saveSignupDetails use the same values that were sent.
     */
    private String username, password, email;
    private ProgressDialog progressDialog;
    private EditText phoneNumber;
    private Button gotoLoginButton;

    /**
     * Minimum length of the local number; isValidPhone raises it by 2 when the number carries an
     * international prefix.
     */
    private static final int MIN_PHONE_LENGTH = 5;
    private static final int MIN_PASS_LENGTH = 6;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.signup_activity);

        signupButton = (Button) findViewById(R.id.button_signup);
        phoneNumber = (EditText) findViewById(R.id.editText_phone_number);
        gotoLoginButton = (Button) findViewById(R.id.button_login);

        signupButton.setOnClickListener(this);
        // Finishing after starting the login screen keeps the signup screen off the back stack.
        gotoLoginButton.setOnClickListener(new OnClickListener() {
	
			@Override
			public void onClick(View v) {
                // go to login screen
                Intent intent = new Intent(ObvatiaSignup.this, ObvatiaLogin.class);
                startActivity(intent);
                ObvatiaSignup. this.finish();
			}
		});
        
        ((EditText) findViewById(R.id.editText_email_address)).setNextFocusDownId(R.id.button_signup);
        ((EditText) findViewById(R.id.editText_email_address)).setOnEditorActionListener(new OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId,
                    KeyEvent event) {
                    boolean handled = false;
                    // NEXT on the email field hides the keyboard and moves focus to the signup
                    // button; returning true consumes the action so the default focus move does
                    // not also run.
                    if (actionId == EditorInfo.IME_ACTION_NEXT) {
                        InputMethodManager imm = (InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);
                        imm.hideSoftInputFromWindow(ObvatiaSignup.this.signupButton.getWindowToken(), 0);
                        ObvatiaSignup.this.signupButton.setFocusable(true);
                        ObvatiaSignup.this.signupButton.setFocusableInTouchMode(true);
                        ObvatiaSignup.this.signupButton.requestFocus();
                        handled = true;
                    }
                return handled;
            }
        });

        // Created once and reused for every signup attempt; not cancelable so the user cannot
        // dismiss it while the request is in flight.
        progressDialog = new ProgressDialog(this);
        progressDialog.setMessage("Creating account...");
        progressDialog.setCancelable(false);
        
        initCountries();
    }
    
    
    /**
     * Fills the country spinner and preselects the adapter's default country when it reports one
     * (it reports -1 for none), so the selection handler fills the prefix and number fields.
     */
    private void initCountries(){
    	CountryAdapter adapter = new CountryAdapter(this, R.layout.simple_spinner_item);
		adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		Spinner countrySpinner = (Spinner) findViewById(R.id.spinner_country);
		countrySpinner.setOnItemSelectedListener(this);
		countrySpinner.setAdapter(adapter);
		if(adapter.getDefaultCountry()>-1){
			countrySpinner.setSelection(adapter.getDefaultCountry());
		}
    }

	@Override
	public void onItemSelected(AdapterView<?> adapter, View view, int position, long id) {
		ObvatiaCountry country = (ObvatiaCountry) adapter.getSelectedItem();
		EditText countryPrefix = (EditText) findViewById(R.id.editText_country_code);
		EditText phoneNumber = (EditText) findViewById(R.id.editText_phone_number);
		String simPhoneNumber = PhoneUtils.getSimNumber(this);
		String countryCode = country.getCountryCode();
		if(!TextUtils.isEmpty(simPhoneNumber) && simPhoneNumber.startsWith(countryCode)){
			countryPrefix.setText("+"+countryCode);
			phoneNumber.setText(simPhoneNumber.substring(countryCode.length()));
		}
		else if(!TextUtils.isEmpty(simPhoneNumber) && simPhoneNumber.startsWith("+"+countryCode)){
			countryPrefix.setText("+"+countryCode);
			phoneNumber.setText(simPhoneNumber.substring(countryCode.length()+1));
		}else{
			countryPrefix.setText("+"+countryCode);
			phoneNumber.setText("");
		}
	}

	@Override
	public void onNothingSelected(AdapterView<?> parent) {
	}


    private boolean isValidEmail() {
        String email = ((EditText) findViewById(R.id.editText_email_address)).getText().toString();
        return Pattern.matches("^[_A-Za-z0-9-]+(\\.[_A-Za-z0-9-]+)*@[A-Za-z0-9-]+(\\.[A-Za-z0-9-]+)*(\\.[A-Za-z]{2,})$", email);
    }

    /**
     * True only when both password fields are non-empty and identical.
     */
    private boolean isPassVerified() {
        String pass1 = ((EditText) findViewById(R.id.editText_password)).getText().toString();
        String pass2 = ((EditText) findViewById(R.id.editText_repeat_password)).getText().toString();

        if (TextUtils.isEmpty(pass1) || TextUtils.isEmpty(pass2)) {
            return false;
        } else if (pass1.equals(pass2)) {
            return true;
        } else {
            return false;
        }
    }

    private boolean checkPassLength() {
        String pass = ((EditText) findViewById(R.id.editText_password)).getText().toString();
        if (pass.length() >= MIN_PASS_LENGTH) {
            return true;
        } else {
            return false;
        }
    }

    /**
     * Combines PhoneUtils' check with a length rule on the raw field text. For example, "12345"
     * meets the base minimum of 5, while "+12345" must reach 7 and so fails.
     */
    private boolean isValidPhone() {
    	boolean result=PhoneUtils.isValidPhone(phoneNumber.getText().toString());
    	int minLength=MIN_PHONE_LENGTH;
    	String sPhoneNumber=phoneNumber.getText().toString();
    	if(sPhoneNumber.startsWith("+")||sPhoneNumber.startsWith("00")){
    		minLength+=2;
    	}
        return result & phoneNumber.length()>=minLength;
    }

    /**
     * Re-reads the email from the view rather than the email field, then saves username and
     * password from the fields set in onClick. It marks the signup as not yet verified, which the
     * verification screen checks before auto-filling a code from SMS.
     */
    private void saveSignupDetails() {
        String email = ((EditText) findViewById(R.id.editText_email_address)).getText().toString();

        ObvatiaPreferencesWrapper obvatiaPrefs = new ObvatiaPreferencesWrapper(this);
        obvatiaPrefs.setUsername(username);
        obvatiaPrefs.setPassword(password);
        obvatiaPrefs.setEmail(email);
        obvatiaPrefs.setSignupVerified(false);
        AccountSettings.getInstance().saveAccount(this);
    }

    @Override
    public void onClick(View v) {

        switch (v.getId()) {
            case R.id.button_signup:

                // Checks run in this order: phone, email, password match, password length. Only
                // the first failure is reported.
                if (validateBeforeSending()) {
                    // if everything checks out display the progress bar
                	progressDialog.show();
                	// The username is the prefix field plus the local number, passed through
                	// PhoneUtils.formatPhone; the verification screen compares SMS senders against
                	// this stored value.
                	username = PhoneUtils.formatPhone(((EditText)findViewById(R.id.editText_country_code)).getText().toString()+((EditText)findViewById(R.id.editText_phone_number)).getText().toString());
                	password = ((EditText) findViewById(R.id.editText_password)).getText().toString();
                    email = ((EditText) findViewById(R.id.editText_email_address)).getText().toString();
            		
            		// The network call runs off the UI thread; its result arrives through
            		// registrationStatusListener, not through this task.
            		new AsyncTask<Void, Void, Void>() {
            			protected Void doInBackground(Void... params) {
            				DataHelper dh = new DataHelper(getApplicationContext());
	                		dh.doSignup(registrationStatusListener,
	                				username,
	                				password, 
	                				email);
            				return null;
            			}
            		}.execute();
                }

                break;
        }
    }

    /**
     * Each branch shows one error dialog and stops, so the user sees a single problem at a time.
     */
    private boolean validateBeforeSending(){
        if (!isValidPhone()) {
        	progressDialog.cancel();
        	ActivityUtils.showError(this, R.string.w_obvatia_signup_error, R.string.w_obvatia_phone_number_error);
            return false;
        }else if (! isValidEmail()) {
        	progressDialog.cancel();
        	ActivityUtils.showError(this, R.string.w_obvatia_signup_error, R.string.w_obvatia_email_error);
            return false;
        }else if (! isPassVerified()) {
        	progressDialog.cancel();
        	ActivityUtils.showError(this, R.string.w_obvatia_signup_error, R.string.w_obvatia_password_error);
            return false;
        }else if (! checkPassLength()) {
        	progressDialog.cancel();
        	ActivityUtils.showError(this, R.string.w_obvatia_signup_error, R.string.w_obvatia_password_short_error);
            return false;
        }
        return true;
    }


    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
    }

    /**
     * DataHelper may invoke this from a background thread, so all UI work is posted with
     * runOnUiThread.
     */
    DataHelperListener registrationStatusListener = new DataHelperListener() {
        @Override
        public void asyncRegistrationFinished(final Webservice.ServiceResult registrationResult) {
        	ObvatiaSignup.this.runOnUiThread(new Runnable() {
				@Override
				public void run() {
					progressDialog.cancel();
		            // On failure the error is only shown when resultData is present; otherwise the
		            // dialog just closes and the form stays as it was.
		            if (registrationResult.resultCode != Webservice.ServiceResult.SUCCESS)
		            {
		                if (registrationResult.resultData != null)
		                	ActivityUtils.showError(ObvatiaSignup.this, R.string.w_obvatia_signup_error, registrationResult.resultData.getString("RESULT_CAUSE"));
		            }
		            else
		            {
		                // Credentials are saved before the timestamp and the screen change,
		                // because the verification screen reads the username and password from
		                // preferences to check the code and to log on.
		                saveSignupDetails();
		                // set verification timer
		                ObvatiaPreferencesWrapper obvatiaPrefs = new ObvatiaPreferencesWrapper(ObvatiaSignup.this);
		                // Stamps the current time; the verification screen schedules its expiry
		                // from a stored start time.
		                obvatiaPrefs.setVerificationTimer(System.currentTimeMillis());
		
		                // go to verify screen
		        		final Intent verifyIntent = new Intent(ObvatiaSignup.this, ObvatiaVerification.class);
		        		ObvatiaSignup.this.startActivity(verifyIntent);
		        		ObvatiaSignup.this.finish();
		            }
				}
        	});
        }
    };

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }
}
