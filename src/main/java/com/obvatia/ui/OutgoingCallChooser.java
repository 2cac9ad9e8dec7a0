/*
 * Lets the user choose how to reach a number taken from the launching intent: a free peer call, a
 * paid VOIP call, or an SMS invitation. Each resume rebuilds the option list. A number the local
 * database already marks as a user gets the free-call and VOIP rows at once; any other number gets
 * invite and VOIP rows, and a background lookup (local table first, then a web check) may turn the
 * invite row into the free-call row. Clicks are routed by the view ids that addRow gives each row.
 * The free call pings the peer on a worker thread, the VOIP call checks balance and tariff in an
 * AsyncTask, and the invite sends an SMS through DataHelper with a listener. Results go to the
 * rest of the app as broadcasts, while dialogs or finish() close the activity.
 */
package com.obvatia.ui;

import android.app.AlertDialog;
import android.app.ListActivity;
import android.app.ProgressDialog;
import android.content.ComponentName;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.content.res.Configuration;
import android.content.res.TypedArray;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.telephony.PhoneNumberUtils;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.csipsimple.api.SipProfile;
import com.csipsimple.models.Filter;
import com.csipsimple.service.OutgoingCall;
import com.csipsimple.utils.Compatibility;
import com.csipsimple.utils.Log;
import com.obvatia.R;
import com.obvatia.csipsimple.db.DBAdapter;
import com.obvatia.entity.CallTariff;
import com.obvatia.service.DataHelperListener;
import com.obvatia.service.Webservice;
import com.obvatia.utils.AccountSettings;
import com.obvatia.utils.ActivityUtils;
import com.obvatia.utils.DataHelper;
import com.obvatia.utils.ObvatiaPreferencesWrapper;
import com.obvatia.utils.NetworkUtils;

import java.util.List;

public class OutgoingCallChooser extends ListActivity implements ObvatiaConstants, View.OnClickListener {
	private static final String TAG = OutgoingCallChooser.class.getSimpleName();
	/**
	 * View ids for the row types, read back in onClick to decide what a tap does. They are plain
	 * small integers set with setId, not resource ids.
	 */
	private static final int INVITE_TO_OBVATIA_ID = 0;
	private static final int FREE_OBVATIA_CALL_ID = 1;
	private static final int VOIP_CALL_ID = 2;
	/**
	 * Id of the label TextView inside every row, so a row's label can be found and rewritten after
	 * the row is built.
	 */
	private static final int OPTION_LABEL_VIEW_ID = 3;
	private static final String MOBILE = "Mobile";

	private SipProfile    account;
	private DBAdapter     database;
	private List<SipProfile> accountsList;
	private String        number;
    
	/**
	 * These exact strings are also compared in addRow to pick a row's id, so changing the text
	 * here changes which action a row triggers.
	 */
	private final String FREE_CALL_LABEL = "Free Obvatia Call";
	private final String INVITE_USER_LABEL = "Invite to Obvatia";

	private com.obvatia.db.DBAdapter dbObvatiaAdapter;
	private DataHelper dh;
	private ImageView loadingIcon;

	/**
	 * One builder, created in onCreate, is reused for every confirmation dialog the VOIP flow
	 * shows. Each use overwrites the message before create() is called.
	 */
	AlertDialog.Builder builder;
    AlertDialog alertDialog;
    Window window;

    private Integer accountToCallTo= null;
	/**
	 * Only created when the invite row is added, so it is non-null whenever the invite row can be
	 * clicked.
	 */
	private ProgressDialog inviteProgress = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        Log.d(TAG, "Starting ");
        super.onCreate(savedInstanceState);
        builder = new AlertDialog.Builder(this); 
        dh = new DataHelper(getApplicationContext());
       
    }
    @Override
    protected void onResume() {
    	// Runs before super.onResume so the list is rebuilt every time the activity comes back to
    	// the front, not just once on create.
    	executeTask();
    	super.onResume();
    };

    public void executeTask() {
    	// When the activity is reopened from the recent-apps list, the old call intent would be
    	// replayed. The user is sent to the welcome screen instead, and this chooser closes.
    	if((getIntent().getFlags() & Intent.FLAG_ACTIVITY_LAUNCHED_FROM_HISTORY ) == Intent.FLAG_ACTIVITY_LAUNCHED_FROM_HISTORY) {
			Intent newIntent = new Intent(this, ObvatiaWelcome.class);
            newIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP);
            startActivity(newIntent);
            finish();
		} else {
            // Extract phone number
            number = PhoneNumberUtils.getNumberFromIntent(getIntent(), this);
            // The fallback covers the app's own call action, whose data URI carries the number as
            // its scheme-specific part.
            if (number == null) {

                String action = getIntent().getAction();
                if(action != null && action.equalsIgnoreCase("obvatia.intent.action.CALL")) {
                    number = getIntent().getData().getSchemeSpecificPart();
                } 
            }

            int accId = getIntent().getIntExtra("acc_id", -1);
            if(accId != -1) {
                accountToCallTo = Integer.valueOf(accId);
            }
            
            // With no number there is nothing to offer, so the activity closes without showing any
            // rows.
            if (number == null) {
                Log.w(TAG, "No number detected for : "+getIntent().getAction());
                finish();
            } else {
                Log.d(TAG, "Choose to call : "+number);
                // Intialize content
                if(database == null) {
                    database = new DBAdapter(this);
                }

                // Setting the layout again on each resume throws away rows added earlier, so
                // returning to the activity does not duplicate the options.
                setContentView(R.layout.outgoing_account_list);
                loadingIcon = (ImageView)findViewById(R.id.checkUserLoadingIcon);
                account = AccountSettings.getInstance().getCurrentAccount(this);
                dbObvatiaAdapter = com.obvatia.db.DBAdapter.getInstance(getApplicationContext());
                
                // A number already known as a Obvatia contact gets the free-call and VOIP rows at
                // once, with no lookup. Any other number shows a spinner, and the status is
                // resolved off the UI thread.
                if (dbObvatiaAdapter.isObvatia(number, getIntent().getStringExtra("OBVATIA_CONTACT_ID"))) {
                addFreeObvatiaRow();
                addVOIPRow();
                bindAddedRows();
                } else {
                    // The spinner rotates until AddCallOptionsAsyncTask.onPostExecute clears the
                    // animation and hides it.
                    Animation rotation = AnimationUtils
                        .loadAnimation(this, R.anim.clockwise_rotation);
                    rotation.setRepeatCount(Animation.INFINITE);
                    loadingIcon.startAnimation(rotation);
                    new AddCallOptionsAsyncTask(number).execute();
                   
                 }
            }
		}
	
    }
    
    /**
     * Resolves whether a number belongs to a registered user. Runs on a worker thread because the
     * fallback is a network call. If the local table has a row for the number, its ismobyler
     * column decides: 1 gives OBVATIA, any other value gives UNREGISTERED. If there is no row and
     * an account is set, dh.checkUser asks the server. With no row and no account the result stays
     * UNREGISTERED.
     */
    private ObvatiaConstants.UserStatus getUserStatus(String phoneNumber) {
    	UserStatus status = ObvatiaConstants.UserStatus.UNREGISTERED;
        // The number is quoted with sqlEscapeString because it is concatenated into the WHERE
        // clause instead of being passed as a bound argument.
        Cursor cursor = dbObvatiaAdapter.selectRecordsFromDB("MOBYLERPHONE", new String[]{"ismobyler"}, "phonenumber = " + DatabaseUtils.sqlEscapeString(phoneNumber), null, "", "", "");
        if (cursor != null && cursor.moveToFirst()){
        	int isObvatia = cursor.getInt(0);
        	if (isObvatia == 1) {
        		status = ObvatiaConstants.UserStatus.OBVATIA;
        	} else {
        		status = ObvatiaConstants.UserStatus.UNREGISTERED;
        	}
        } else if (account != null) {
            // Make http call
            // in case the DB does not contain the number yet
        	status = dh.checkUser(account.username, account.data, number);
        }
        // The cursor is closed on every path, including the one that falls back to the network
        // lookup.
        if (cursor != null) {
        	cursor.close();
        }
        
        return status;
    }
    
    private void addInviteToObvatiaRow() {
    	// The progress dialog is prepared here, before the row exists, so the invite click handler
    	// can show it at once.
    	inviteProgress = new ProgressDialog(this);
    	inviteProgress.setTitle("Sending SMS invite");
    	inviteProgress.setMessage("Please wait...");
    	inviteProgress.setIndeterminate(true);
    	addRow(INVITE_USER_LABEL, getResources().getDrawable(R.drawable.ic_launcher_phone), this);
    }
    
    private void addFreeObvatiaRow() {
    	addRow(FREE_CALL_LABEL, getResources().getDrawable(R.drawable.ic_launcher_phone), this);
    }
    
    private void addVOIPRow() {
    	ObvatiaPreferencesWrapper obvatiaPrefs = new ObvatiaPreferencesWrapper(this);
    	String balance = obvatiaPrefs.getBalance();
    	// The row label embeds the cached balance from preferences; no fresh balance is fetched at
    	// this point.
    	String label = this.getString(R.string.voip_balance,balance);
    	addRow(label, getResources().getDrawable(R.drawable.ic_wizard_obvatia), this);
    }
    
    
    /**
     * Builds one tappable row under acc_list_chooser_wrapper: a 2-pixel divider, then a horizontal
     * line holding a 48x48 icon and a label. The row height comes from the platform theme's
     * listPreferredItemHeight and falls back to 0 if the attribute is missing.
     */
    private void addRow(CharSequence optionLabel, Drawable optionIcon, View.OnClickListener onClickListener) {
    	TypedArray styledAttrs = this.obtainStyledAttributes(android.R.style.Theme, new int[] {
    		android.R.attr.listPreferredItemHeight
		});
    	int sListItemHeight = styledAttrs.getDimensionPixelSize(0, 0);
    	styledAttrs.recycle();
    	
    	LinearLayout root = (LinearLayout) findViewById(R.id.acc_list_chooser_wrapper);
        ImageView separator = new ImageView(this);
        separator.setImageResource(R.drawable.divider_horizontal_light);
        separator.setScaleType(ImageView.ScaleType.FIT_XY);
        root.addView(separator, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.FILL_PARENT, 2));
        
        LinearLayout line = new LinearLayout(this);
		line.setFocusable(true);
		line.setClickable(true);
		line.setOrientation(LinearLayout.HORIZONTAL);
		line.setGravity(Gravity.CENTER_VERTICAL);
		line.setBackgroundResource(R.drawable.odd_list_item_states);
		
        ImageView optionIconView = new ImageView(this);
        optionIconView.setImageDrawable(optionIcon);
        optionIconView.setScaleType(ImageView.ScaleType.FIT_XY);
        // The icon size and margins are raw pixel values, so they do not scale with screen
        // density.
        LinearLayout.LayoutParams layParam = new LinearLayout.LayoutParams(48,48);
        layParam.setMargins(10, 6, 10, 6);
    
        line.addView(optionIconView, layParam);
    	
        TextView optionLabelView = new TextView(this);
        optionLabelView.setText(optionLabel);
        optionLabelView.setTextAppearance(this, android.R.style.TextAppearance_Medium);
        optionLabelView.setTextColor(Color.BLACK);
        optionLabelView.setId(OPTION_LABEL_VIEW_ID);
        ViewGroup.LayoutParams tvLayoutParam = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.FILL_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        line.addView(optionLabelView, tvLayoutParam);        
        line.setOnClickListener(onClickListener);
       
        root.addView(line, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.FILL_PARENT, sListItemHeight));
        
        // The row id is chosen by comparing the label text. Any label other than the two fixed
        // ones, such as the balance label from addVOIPRow, makes the row a VOIP row.
        if (optionLabel.equals(FREE_CALL_LABEL)) {
            line.setId(FREE_OBVATIA_CALL_ID);
        } else if (optionLabel.equals(INVITE_USER_LABEL)) {
            line.setId(INVITE_TO_OBVATIA_ID);
        } else {
            line.setId(VOIP_CALL_ID);
        }

    }
    
    /**
     * Walks the call-handling apps returned by Compatibility.getIntentsForCall. Each app gets a
     * pseudo account whose id counts down from -2 (-2, -3, ...), and Filter then checks whether
     * the number may be dialled through that app.
     */
    private void bindAddedRows() {

	     final PackageManager packageManager = getPackageManager();
	     final List<ResolveInfo> callers = Compatibility.getIntentsForCall(this);

	     if(callers != null) {
	    	 int index = 1;
	    	 for(ResolveInfo info : callers) {
	    		 SipProfile acc = new SipProfile();
	    		 acc.id = -1 - index;
	    		 if(Filter.isCallableNumber(acc, number, database)) {
                     String gsmLabelTxt = (String)info.loadLabel(packageManager);
	    		 }
	    		 index ++;
	    	 }
    	 }
    }
    
    /**
     * Runs on a worker thread started from onClick, because dh.ping blocks on the network. Every
     * outcome is reported through broadcasts, since the activity may already be finishing.
     */
    private void placeFreeCall() {
    	Log.d(TAG , "Obvatia: current connection: "+NetworkUtils.getCurrentNetworkConnectionType(this));
    	Log.d(TAG, "Obvatia:  place free call");

    	PingStatus status = ObvatiaConstants.PingStatus.ERROR;
    	Intent i = new Intent("com.obvatia.action.FREE_CALL_PLACED");
		if(account != null) {
            //check whether the currentNetworkConnectionType is empty or not?
            if (!NetworkUtils.checkNetworkTypeIfValidForCall(this)){
                if (TextUtils.isEmpty(NetworkUtils.getCurrentNetworkConnectionType(this))){
                    //current connection type is empty
                    i = new Intent("com.obvatia.action.SHOW_ERROR");
                    i.putExtra("server_response", "Please check your internet connection.");
                    getApplicationContext().sendBroadcast(i);
                    getApplicationContext().sendBroadcast(new Intent(
                            "com.obvatia.action.UPDATE_CALL_BUTTON"));
                    finish();
                    return;
                } else {
                    Log.d(TAG, "Obvatia:  current connection not valid for call "+NetworkUtils.getCurrentNetworkConnectionType(this));
                    i = new Intent("com.obvatia.action.SHOW_ERROR");
                    i.putExtra("server_response", "Current internet connection is not valid for making/receiving calls");
                    getApplicationContext().sendBroadcast(i);
                    getApplicationContext().sendBroadcast(new Intent(
                            "com.obvatia.action.UPDATE_CALL_BUTTON"));
                    finish();
                    return;
                }
            }
            // Only a P2PV2 ping result counts as success; every other status takes the error
            // branch.
            status = dh.ping(account.username, account.data, number, false);
            if (status == ObvatiaConstants.PingStatus.P2PV2) {
                //ping success
                Log.d(TAG, "Obvatia: ping success.");
                ObvatiaPreferencesWrapper  obvatiaPrefs = new ObvatiaPreferencesWrapper(this);
                // The call type is saved so that components listening for the LED_UPDATE broadcast
                // know this is a peer call.
                obvatiaPrefs.setCallType("P2PV2");
                Intent ledUpdateIntent = new Intent("com.obvatia.action.LED_UPDATE");
                ledUpdateIntent.putExtra("NUMBER_TO_CALL", number);
               
                getApplicationContext().sendBroadcast(ledUpdateIntent);
                finish();
            } else{
        		// This error intent is not broadcast here; it reaches listeners through the final
        		// sendBroadcast below, together with the call-button refresh and the in-call
        		// screen close sent now.
        		i = new Intent("com.obvatia.action.SHOW_ERROR");
        		i.putExtra("server_response", "Cannot reach the other party. Try again later");
        		sendBroadcast(new Intent(
        				"com.obvatia.action.UPDATE_CALL_BUTTON"));
        		sendBroadcast(new Intent(
        				"action.close.incall.screen"));

        		finish();
        	}
        
    	} else {
    		Log.d(TAG, "Obvatia:  account error");
    		i = new Intent("com.obvatia.action.SHOW_ERROR");
    		i.putExtra("server_response", getResources().getString(R.string.w_obvatia_setup_call_failed));
    	}

    	// i still holds FREE_CALL_PLACED on the success path and a SHOW_ERROR intent on the other
    	// paths that reach this line.
    	getApplicationContext().sendBroadcast(i);
    	
    }
    
    /**
     * Stores the call type and number in preferences, then sends LED_UPDATE, FREE_CALL_PLACED and
     * CONNECTING. It does not finish the activity; callers do that themselves or leave it to a
     * dialog.
     */
    private void placeVOIPCall() {
    	Intent i = new Intent("com.obvatia.action.FREE_CALL_PLACED");
    	ObvatiaPreferencesWrapper  obvatiaPrefs = new ObvatiaPreferencesWrapper(this);
        obvatiaPrefs.setCallType("VOIP");
        obvatiaPrefs.setNumberToCall(number);
        
        Intent ledUpdateIntent = new Intent("com.obvatia.action.LED_UPDATE");
        ledUpdateIntent.putExtra("NUMBER_TO_CALL", number);
        this.sendBroadcast(ledUpdateIntent);
        getApplicationContext().sendBroadcast(i);
        getApplicationContext().sendBroadcast(new Intent(
		    	"com.obvatia.action.CONNECTING"));
    }
	
	/**
	 * Hands the call to another dialer app. The number is first rewritten by the Filter rules of
	 * the given account.
	 */
	private void placeInternalCall(SipProfile acc, ResolveInfo info){
		Intent i = null;

        // reformat number
        String rewrittenNumber = Filter.rewritePhoneNumber(acc, number, database);
		
        // Platform dialers get a standard ACTION_CALL on a tel: URI. The unrewritten number is
        // stored in OutgoingCall.ignoreNext before the call starts.
        if(info.activityInfo.packageName.startsWith("com.android")) {
            i = new Intent(Intent.ACTION_CALL);
            i.setData(Uri.fromParts("tel", rewrittenNumber, null));
            // Place ignore flag
            OutgoingCall.ignoreNext = number;
        }else if(info.activityInfo.packageName.startsWith("com.skype")) {
            i = new Intent();
            i.setComponent(new ComponentName(info.activityInfo.packageName, "com.skype.raider.contactsync.ContactSkypeOutCallStartActivity"));
            i.setData(Uri.fromParts("tel", rewrittenNumber, null));
        }
        
        // With a supported app the activity closes after launching it. For any other package a
        // warning dialog is shown and the chooser stays open.
        if(i != null) {
        	startActivity(i);
            finish();
        } else {
	        // unknown app
	        new AlertDialog.Builder(this)
	        .setTitle(R.string.warning)
	        .setIcon(android.R.drawable.ic_dialog_alert)
			.setNeutralButton(R.string.ok, null)
			.setMessage("This application is not yet supported ("+info.activityInfo.packageName+") :\nIt is possible that this application doesn't provide a way for other applications to do it! If so CRY on the project website")
			.show();
        }
	}
	
	
	
	/**
	 * Returns true as soon as any account's Filter accepts the number. An empty account list gives
	 * false.
	 */
	private boolean isCallableNumber(String number, List<SipProfile> accounts, DBAdapter db) {
		boolean canCall = false;
		
		for(SipProfile acc : accounts) {
			Log.d(TAG, "Checking if number valid for account "+acc.display_name);
			if(Filter.isCallableNumber(acc, number, db)) {
				Log.d(TAG, ">> Response is YES");
				canCall = true;
				break;
			}
		}
		
		return canCall;
	}
	
	/**
	 * Returns the first account whose Filter says the number must go through it, or null when none
	 * does or the list is empty.
	 */
	private SipProfile isMustCallableNumber(String number, List<SipProfile> accounts, DBAdapter db) {
		for(SipProfile acc : accounts) {
			Log.d(TAG, "Checking if number must be call for account "+acc.display_name);
			
			if(Filter.isMustCallNumber(acc, number, db)) {
				Log.d(TAG, ">> Response is YES");
				return acc;
			}
		}
		return null;
	}
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
	    if (keyCode == KeyEvent.KEYCODE_BACK
	            && event.getRepeatCount() == 0) {
	    	
	    	
	    	// Before Eclair (API 5) the platform did not call onBackPressed, so it is called by
	    	// hand. The event is still passed to super either way.
	    	if(!Compatibility.isCompatible(Build.VERSION_CODES.ECLAIR)) {
		    	onBackPressed();
	    	}
	        // Otherwise defer to system default behavior.
	    }
	    return super.onKeyDown(keyCode, event);
	}
	
	@Override
	public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
    }
	
	/**
	 * Simply close the activity
	 */
	@Override
    public void onBackPressed() {
        finish();
    }

	@Override
	public void onClick(View view) {
		// Dispatch relies on the row ids set in addRow and on the relabelling in
		// AddCallOptionsAsyncTask, which switches the invite row's id to the free-call id.
		switch(view.getId()) {
			case INVITE_TO_OBVATIA_ID:
				Log.d(TAG, "Obvatia:  invited user: "+number);
				inviteProgress.show();
                // The invite uses the username and password stored in preferences, not the current
                // SipProfile. The result comes back through inviteSMSListener.
                final ObvatiaPreferencesWrapper obvatiaPrefs = new ObvatiaPreferencesWrapper(this);
                Thread t = new Thread(){
					@Override
					public void run() {
						dh.inviteSMS(inviteSMSListener, obvatiaPrefs.getUsername(), obvatiaPrefs.getPassword(), number);
						
					};
				};
				t.start();
				
				break;
			case FREE_OBVATIA_CALL_ID:

				// CONNECTING is broadcast on the UI thread before the worker starts. The activity
				// then finishes at once, and placeFreeCall reports its outcome only through
				// broadcasts.
				getApplicationContext().sendBroadcast(new Intent(
				    	"com.obvatia.action.CONNECTING"));
				Thread t_ = new Thread(){
					@Override
					public void run() {
						placeFreeCall();
						
					};
				};
				t_.start();
				finish();
				 
				break;
			case VOIP_CALL_ID:
				new AsyncTask<Void, Void, Void>() {
					private String balance;
					private CallTariff tariff = null;
					// Shadows the outer account field; doInBackground copies the outer value into
					// it, so the checks in onPostExecute use a single snapshot.
					private SipProfile account = null;
					@Override
					protected void onPreExecute() {
					}
				
					@Override
					protected Void doInBackground(Void... params) {
						ObvatiaPreferencesWrapper obvatiaPrefs = new ObvatiaPreferencesWrapper(	OutgoingCallChooser.this);
						balance = obvatiaPrefs.getBalance();
						// "-.--" is the placeholder for an unknown balance. The task tries one
						// refresh and, if that still gives the placeholder, skips the tariff
						// request so onPostExecute can report the unknown balance.
						if (balance.equals("-.--")) {
							balance = dh.updateBalance();
							if (balance.equals("-.--")) {
								return null;
							}
						}

						account = OutgoingCallChooser.this.account;
						if (account != null) {
							tariff = dh.precall(account.username, account.data, number);
						}
						return null;
					}
					
					@Override
					protected void onPostExecute(Void result) {
						// Checks run in order: unknown balance, missing account, low credit with a
						// tariff error, a LOW_BALANCE tariff error, any other tariff error, and
						// finally success. The first match decides the outcome.
						if (balance.equals("-.--")) {
							Log.d(TAG, "Obvatia:  unknown balance");
							ActivityUtils.showErrorWithActionOnDissmiss(OutgoingCallChooser.this, 
				            			R.string.error,
				        				OutgoingCallChooser.this.getString(R.string.balance_unknown),
				        				finishActivityAction);
							return;
						}

						if (account == null) {
							Log.d(TAG, "Obvatia:  account is null");
							ActivityUtils.showErrorWithActionOnDissmiss(OutgoingCallChooser.this, 
				            			R.string.error,
				        				OutgoingCallChooser.this.getString(R.string.w_obvatia_setup_call_failed),
				        				finishActivityAction);
							return;
						}

						// The low-credit prompt needs both a balance at or below
						// OBVATIA_BALANCE_TRESHOLD and a tariff error. A low balance with a clean
						// tariff goes straight to the success branch.
						if (Double.valueOf(balance) <= OBVATIA_BALANCE_TRESHOLD && tariff.getError() != null) {
							Log.d(TAG, "Obvatia:  credit low");

							builder.setMessage(R.string.confirm_low_credit)
	        				.setCancelable(false)
	        				.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
	        					public void onClick(DialogInterface dialog, int id) {
	        						Log.d(TAG, "Obvatia:  decided to buy credits");
	        						Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse("https://shop.example/myaccount/buycredit.php"));
	        						startActivity(browserIntent);
	        					}
	        				})
	        				.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
	        					public void onClick(DialogInterface dialog, int id) {
	        						Log.d(TAG, "Obvatia:  continued to make voip call");

	        						// Continuing only dials when the balance is not exactly zero.
	        						// For example, "0.00" parses to 0.0, so the call button is
	        						// refreshed and no call is placed.
	        						if (Double.valueOf(balance) == 0) {

	        							Log.d(TAG, "Obvatia:  no more credits");
		        						sendBroadcast(new Intent(
		        						    	"com.obvatia.action.UPDATE_CALL_BUTTON"));
		        						dialog.cancel();
	        						} else {
	        							Log.d(TAG, "Obvatia:  dialing voip call");
	        							placeVOIPCall();
	        							dialog.cancel();
	        						}
	        						
	        					}
	        				});
							
			    			AlertDialog alert = builder.create();
			    			alert.show();
			    		} else if (tariff.getError() != null && tariff.getError() == TariffError.LOW_BALANCE) {
							Log.d(TAG, "Obvatia:  low balance");
							builder.setMessage(R.string.confirm_no_credit)
	        				.setCancelable(false)
	        				.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
	        					public void onClick(DialogInterface dialog, int id) {
	        						Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse("https://shop.example/myaccount/buycredit.php"));
	        						startActivity(browserIntent);
	        					}
	        				});
							
			    			AlertDialog alert = builder.create();
			    			alert.show();
			    		} else if (tariff.getError() != null) {
			    			Log.d(TAG, "Obvatia: error: "+tariff.getErrorMessage());
			    			ActivityUtils.showErrorWithActionOnDissmiss(OutgoingCallChooser.this, 
			            			R.string.error,
			        				tariff.getErrorMessage(),
			        				finishActivityAction);

			    			
			    		} else {
			    			// On success the tariff is broadcast and saved as a string in
			    			// preferences before the call is placed.
			    			finish();
							Intent intent = new Intent("com.obvatia.action.UPDATE_TARIFF");
							intent.putExtra("tariff_value", tariff.getTariff()+"");
							getApplicationContext().sendBroadcast(intent);

			    			ObvatiaPreferencesWrapper obvatiaPrefs = new ObvatiaPreferencesWrapper(OutgoingCallChooser.this);
							obvatiaPrefs.setTariffValue(tariff.getTariff()+"");
			    			placeVOIPCall();
			    		}
					}
				}.execute();
				
				break;
		}
		
	}
	
	
	/**
	 * Builds the rows for a number not yet known as a user. The rows are added on the UI thread,
	 * the status lookup runs in the background, and the UI is updated when it finishes.
	 */
	private class AddCallOptionsAsyncTask extends AsyncTask<Void, Void, Void> {
		UserStatus userStatus;
		String numberToCall;
		public AddCallOptionsAsyncTask(String number) {
			numberToCall = number;
		}
		@Override
		protected void onPreExecute() {
			// The invite and VOIP rows are added on the UI thread before the lookup starts. The
			// invite row is upgraded afterwards if the number turns out to be a Obvatia user.
			loadingIcon.setVisibility(View.VISIBLE);
			addInviteToObvatiaRow();
			addVOIPRow();
			super.onPreExecute();
		}
		
		@Override
		protected void onPostExecute(Void result) {
			// The spinner is stopped before the rows are finalized, whatever the lookup returned.
			loadingIcon.clearAnimation();
			loadingIcon.setVisibility(View.GONE);
    		if (userStatus == UserStatus.OBVATIA) {
    			LinearLayout root = (LinearLayout) findViewById(R.id.acc_list_chooser_wrapper);
    			// The invite row is turned into the free-call row in place. It is looked up by
    			// INVITE_TO_OBVATIA_ID before its id changes, and the new id routes later clicks
    			// to the free call.
    			TextView optionLabelView = (TextView) root.findViewById(INVITE_TO_OBVATIA_ID).findViewById(OPTION_LABEL_VIEW_ID); 
    			optionLabelView.setText(FREE_CALL_LABEL);
				root.findViewById(INVITE_TO_OBVATIA_ID).setId(FREE_OBVATIA_CALL_ID);
    		}
        	bindAddedRows();
        	// CLEAR_STATUS is broadcast after every lookup, whether or not the number turned out
        	// to be a user.
        	getApplicationContext().sendBroadcast(new Intent(
        			"com.obvatia.action.CLEAR_STATUS"));
		}
		@Override
		protected Void doInBackground(Void... params) {
			// UNREGISTERED is set first so the field has a value even before getUserStatus
			// returns.
			userStatus = ObvatiaConstants.UserStatus.UNREGISTERED;
			userStatus = getUserStatus(numberToCall); // get user status in background thread to prevent blocking UI thread
			return null;
		}
	}
	
	/**
	 * Receives the SMS invite result on the worker thread and moves all UI work to the main
	 * thread. Success shows a confirmation, an authentication failure redirects to login, and
	 * other failures show the server's RESULT_CAUSE. The two dialog paths close the activity when
	 * dismissed.
	 */
	private DataHelperListener inviteSMSListener = new DataHelperListener() {
        @Override
    	public void asyncInviteSMSFinished(final Webservice.ServiceResult result) {
    		runOnUiThread(new Runnable() {
    			public void run() {
    				inviteProgress.dismiss(); 
	        		if (result.resultCode == Webservice.ServiceResult.SUCCESS) { 
	        			ActivityUtils.showMessageWithActionOnDismiss(OutgoingCallChooser.this, R.string.app_name, R.string.sms_sent, false, finishActivityAction);
	        		} else if (result.resultCode == Webservice.ServiceResult.ERROR_FAILED_AUTHENTICATION) {
	        			ActivityUtils.redirectToLogin(OutgoingCallChooser.this);
	        		} else {
	        			ActivityUtils.showErrorWithActionOnDissmiss(OutgoingCallChooser.this,
	                			R.string.error,
	            				result.resultData.getString("RESULT_CAUSE"),
	            				finishActivityAction);
	        		}
	    		
	        	
    			}
	    	});
    	}
    };
    

    /**
     * Shared dismiss handler passed to the error and message dialogs, so closing any of them also
     * closes the chooser.
     */
    DialogInterface.OnClickListener finishActivityAction = new DialogInterface.OnClickListener() {
		public void onClick(DialogInterface dialog, int which) {
			finish(); // finish activity here
		}
	};
    
    

}
