/*
 * Confirms a new account with a four-digit code, either typed by the user or taken from an
 * incoming SMS sent from the stored phone number. The code is sent with the stored username and
 * password on a background task; on success the account is marked verified, a logon follows, and
 * its callback opens the welcome screen. A java.util.Timer, scheduled from the stored verification
 * start time, clears the stored signup data and returns to signup when the window runs out. All
 * state passes through ObvatiaPreferencesWrapper, which the signup screen has filled beforehand.
 * onDestroy cancels the timer and unregisters the SMS receiver so neither acts after the screen is
 * gone.
 */
package com.obvatia.ui;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Configuration;
import android.os.AsyncTask;
import android.os.Bundle;
import android.telephony.SmsMessage;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.TextView.OnEditorActionListener;
import android.widget.Toast;

import com.obvatia.R;
import com.obvatia.service.DataHelperListener;
import com.obvatia.service.Webservice;
import com.obvatia.utils.AccountSettings;
import com.obvatia.utils.ActivityUtils;
import com.obvatia.utils.DataHelper;
import com.obvatia.utils.Log;
import com.obvatia.utils.ObvatiaPreferencesWrapper;
import com.obvatia.utils.PhoneUtils;

import java.util.Date;
import java.util.Timer;
import java.util.TimerTask;

public class ObvatiaVerification extends Activity {
    static String TAG=ObvatiaVerification.class.getSimpleName();
    private Button verifyButton;
    private EditText codeField;
    private ObvatiaPreferencesWrapper obvatiaPrefs;
    /**
     * Cancelled in onDestroy; otherwise the redirect could still fire after the user has left this
     * screen.
     */
    private Timer verificationTimer;
    private ProgressDialog progressDialog;

    /**
     * Registered at the end of onCreate and unregistered in onDestroy.
     */
    private BroadcastReceiver receiver_sms_verification;
    private IntentFilter filter_incoming_sms;
	/**
	 * Shown between a successful code check and the end of the logon; the first dialog covers the
	 * code check itself.
	 */
	private ProgressDialog progressDialog_login;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.obvatia_signup_verify);

        codeField = (EditText) findViewById(R.id.access_code);
        verifyButton = (Button) findViewById(R.id.verify_button);
        obvatiaPrefs = new ObvatiaPreferencesWrapper(this);

        progressDialog = new ProgressDialog(this);
        progressDialog.setMessage("Verifying code...");
        progressDialog.setCancelable(false);

        progressDialog_login = new ProgressDialog(this);
        progressDialog_login.setMessage("Account verified. Signing in...");
        progressDialog_login.setCancelable(false);

        // timer that resets verification data and redirects user back to signup if verification timer has not been cancelled
        verificationTimer = new Timer();
        // Runs on the Timer's own thread, not the UI thread. It wipes the stored username,
        // password and email and resets the verified flag, so a later attempt starts from a fresh
        // signup.
        TimerTask redirectToSignup = new TimerTask() {

          @SuppressWarnings("deprecation")
			public void run() {
              // go back to signup
              obvatiaPrefs.setUsername("");
              obvatiaPrefs.setPassword("");
              obvatiaPrefs.setEmail("");
              obvatiaPrefs.setSignupVerified(false);
              
              AccountSettings.getInstance().resetLoginDetails(ObvatiaVerification.this);
              
              Intent signupIntent = new Intent(ObvatiaVerification.this, ObvatiaSignup.class);
              startActivity(signupIntent);
              ObvatiaVerification.this.finish();
          }
        };

        // verification expires 15 minutes after the timer was started
        verificationTimer.schedule(redirectToSignup, new Date(obvatiaPrefs.getVerificationTimerStarted() + 900000L));

        // Same keyboard handling as the signup email field: NEXT hides the keyboard and moves
        // focus to the verify button.
        codeField.setOnEditorActionListener(new OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                boolean handled = false;
                if (actionId == EditorInfo.IME_ACTION_NEXT) {
                    InputMethodManager imm = (InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);
                    imm.hideSoftInputFromWindow(codeField.getWindowToken(), 0);
                    verifyButton.setFocusable(true);
                    verifyButton.setFocusableInTouchMode(true);
                    verifyButton.requestFocus();
                    handled = true;
                }
            return handled;
            }
        });

        verifyButton.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {
                // Trimmed before checking, so a code pasted with surrounding spaces still passes.
                final String verifyCode = codeField.getText().toString().trim();

                if (TextUtils.isEmpty(verifyCode)) {
                    Toast.makeText(ObvatiaVerification.this, R.string.w_obvatia_verify_not_set, Toast.LENGTH_LONG).show();
                } else {
                    int code = Integer.parseInt(verifyCode);
                    // Only four-digit values are sent; for example, "0123" parses to 123 and is
                    // rejected as out of range.
                    if ( (code < 1000) || (code > 9999) ) {
                        Toast.makeText(ObvatiaVerification.this, R.string.w_obvatia_verify_off_limits, Toast.LENGTH_LONG).show();
                    } else {
                        // probably a valid verify code, send it to server
                        progressDialog.show();
                		new AsyncTask<Void, Void, Void>() {
                			protected Void doInBackground(Void... params) {
                				DataHelper dh = new DataHelper(getApplicationContext());
		                		dh.doCheckcode(verificationListener,
		                				obvatiaPrefs.getUsername(), obvatiaPrefs.getPassword(), verifyCode);
                				return null;
                			}
                		}.execute();
                    }
                }
            }
        });

        // receive incoming sms
        receiver_sms_verification = new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				Log.i(TAG, "Intent received "+intent.getAction());

				String phonenumber = obvatiaPrefs.getUsername();
				Boolean verified = obvatiaPrefs.getSignupVerified();
				//only in case if it still hasn't been verified
				if(!verified){
					Log.i(TAG, "checking sms");
					Bundle bundle = intent.getExtras();
					SmsMessage[] msgs = null;
					if (bundle != null)
					{
						//---retrieve the SMS message received---
						Object[] pdus = (Object[]) bundle.get("pdus");
						if (pdus == null) {
							return;
						}
						msgs = new SmsMessage[pdus.length];
						for (int i=0; i<msgs.length; i++){
							msgs[i] = SmsMessage.createFromPdu((byte[])pdus[i]);
							String msgBody = msgs[i].getMessageBody().replace(" ", "");
							String msgSender = PhoneUtils.formatPhone(msgs[i].getOriginatingAddress());
		                    int verifyCodePos = msgBody.lastIndexOf(":");
		                    if(verifyCodePos>=0 && verifyCodePos+5<=msgBody.length() && msgSender.equals(phonenumber)){
		                        String smsVerifyCode = msgBody.substring(verifyCodePos+1, verifyCodePos+5);
		                        codeField.setText(smsVerifyCode);
		                    	ObvatiaVerification.this.findViewById(R.id.verify_button).performClick();
		                    	// Stops at the first matching part of a multi-part message.
		                    	break;
		                    }
						}
					}
				}
			}
		};

		// Filter to recognize incoming sms
		filter_incoming_sms = new IntentFilter("android.provider.Telephony.SMS_RECEIVED");
		// Passing BROADCAST_SMS means only senders holding that permission can deliver to this
		// receiver.
		registerReceiver(receiver_sms_verification, filter_incoming_sms, android.Manifest.permission.BROADCAST_SMS, null);
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
    }

    @Override
    public void onBackPressed() {
        // transition from verification activity to signup activity (on back button press)
        Intent toSignup = new Intent(this, ObvatiaSignup.class);
        toSignup.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        startActivity(toSignup);
        if(progressDialog.isShowing())
        	progressDialog.cancel();
        if(progressDialog_login.isShowing())
        	progressDialog_login.cancel();
        ObvatiaVerification.this.finish();
    }

    // DataHelper status listener
    private DataHelperListener verificationListener = new DataHelperListener() {
        @Override
        public void asyncVerifyUserFinished(final Webservice.ServiceResult verificationResult) {
            ObvatiaVerification.this.runOnUiThread(new Runnable() {
				@Override
				public void run() {
		            if (verificationResult.resultCode == Webservice.ServiceResult.SUCCESS) {
		                // Set before the logon starts, so an SMS arriving meanwhile no longer
		                // triggers another submission.
		                obvatiaPrefs.setSignupVerified(true);
		                new AsyncTask<Void, Void, Void>() {
		        			protected Void doInBackground(Void... params) {
		        				DataHelper dh = new DataHelper(getApplicationContext());
		                		dh.doLogon(loginCallback,
		                				obvatiaPrefs.getUsername(), 
		                				obvatiaPrefs.getPassword(), 
		                				obvatiaPrefs.getPushNotificationToken()
		                		);
		        				return null;
		        			}
		        		}.execute();
		                progressDialog_login.show();
		            } else {
		            	ActivityUtils.showError(ObvatiaVerification.this, R.string.w_obvatia_verify_error, R.string.try_again);
		            }
		            // Closes the code-check dialog on both outcomes; on success the logon dialog
		            // shown just above replaces it.
		            progressDialog.cancel();
				}
            });
        }

    };
    
    /**
     * Handles the logon that follows a successful verification: success opens the welcome screen
     * and finishes, and failure shows the server's RESULT_CAUSE text in an alert.
     */
    private DataHelperListener loginCallback = new DataHelperListener(){
    	@Override
    	public void asyncLogonFinished(final Webservice.ServiceResult result) {
			ObvatiaVerification.this.runOnUiThread(new Runnable() {
				@Override
				public void run() {
			        if (result.resultCode == Webservice.ServiceResult.SUCCESS) {
			        	progressDialog_login.cancel();
			            Intent i = new Intent(ObvatiaVerification.this, ObvatiaWelcome.class);
			            startActivity(i);
			            ObvatiaVerification.this.finish();
			        } else {    	
			        	progressDialog_login.cancel();
			        	new AlertDialog.Builder(ObvatiaVerification.this)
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
        if (verificationTimer!= null) { 
        	verificationTimer.cancel();
        }
        
        // unregisterReceiver throws when the receiver is not registered; catching it lets
        // super.onDestroy still run.
        try {
            unregisterReceiver(receiver_sms_verification);
        } catch (Exception e) {
            e.printStackTrace();
        }

        super.onDestroy();
    }

    @Override
    protected void onResume() {
        super.onResume();
    }
}
