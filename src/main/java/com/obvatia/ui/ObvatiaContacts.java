/*
 * Shows the device's contacts in a searchable list that can be switched to only the contacts
 * cached in the local MOBYLERPHONE table, and opens a detail pane for a tapped contact. A contact
 * that is already cached gets call and chat actions at once. For any other contact an invite
 * action is shown, while a background task checks each number with getUserStatus and, on a match,
 * caches the row and swaps in call and chat. Both list adapters use this activity as their filter
 * provider, and the showAllContacts flag decides both which adapter afterTextChanged filters and
 * which query runQuery runs. The broadcast receiver and the adapter cursors are set up in
 * onCreate, the SIP service binding in onResume, and all are released in onDestroy.
 */
package com.obvatia.ui;

import android.app.ListActivity;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.res.Configuration;
import android.database.Cursor;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.IBinder;
import android.os.RemoteException;
import android.telephony.PhoneNumberUtils;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.FilterQueryProvider;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.SimpleCursorAdapter;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ViewSwitcher;

import com.csipsimple.api.ISipService;
import com.csipsimple.api.SipCallSession;
import com.csipsimple.api.SipProfile;
import com.obvatia.R;
import com.obvatia.csipsimple.service.SipService;
import com.obvatia.csipsimple.utils.contacts.ContactsWrapper;
import com.obvatia.db.DBAdapter;
import com.obvatia.entity.ContactListItemView;
import com.obvatia.entity.ObvatiaContact;
import com.obvatia.entity.ObvatiaPhone;
import com.obvatia.service.DataHelperListener;
import com.obvatia.service.Webservice;
import com.obvatia.utils.AccountSettings;
import com.obvatia.utils.ActivityUtils;
import com.obvatia.utils.DataHelper;
import com.obvatia.utils.ObvatiaPreferencesWrapper;
import com.obvatia.utils.NetworkUtils;
import com.obvatia.utils.PhoneUtils;
import com.obvatia.utils.PhonesArrayAdapter;

import java.util.ArrayList;

/**
 * Implements TextWatcher so search-field edits reach afterTextChanged, and FilterQueryProvider so
 * each adapter's filter calls runQuery to get a new cursor.
 */
public class ObvatiaContacts extends ListActivity implements TextWatcher,
		FilterQueryProvider {

	/**
	 * Cursor adapter used by both lists. The superclass binds display_name into R.id.name, and
	 * this class adds a badge and alternating row backgrounds. It reads the enclosing activity's
	 * obvatiaContactIDs on every bind, so badges follow whatever id list was loaded last.
	 */
	private class ObvatiaContactListAdapter extends SimpleCursorAdapter {

		/**
		 * One drawable is loaded per adapter and reused for every badged row.
		 */
		Drawable drawableObvatiaUser = getResources().getDrawable(
				R.drawable.ic_obvatia_contact_call);

		public ObvatiaContactListAdapter(Context context, int layout, Cursor c,
				String[] from, int[] to) {
			super(context, layout, c, from, to);
		}

		@Override
		public void bindView(View view, Context context, Cursor cursor) {

			// Here we can do some custom view setup
			ContactListItemView tagView = (ContactListItemView) view.getTag();

			// Columns 0 and 1 are read by position, so any cursor given to this adapter must have
			// the id first and the name second. onListItemClick later rebuilds the contact from
			// these tag fields.
			tagView.contactId = cursor.getInt(0);
			tagView.name = cursor.getString(1);

			// obvatiaContactIDs holds ids as strings, so the _id column is read as a string for
			// the match.
			if (obvatiaContactIDs.contains(cursor.getString(cursor
					.getColumnIndex("_id")))) {

				tagView.statusView.setVisibility(View.VISIBLE);
				tagView.statusView.setImageDrawable(drawableObvatiaUser);
			} else
				tagView.statusView.setVisibility(View.GONE);

			// Rows at positions 0, 2, 4 get the even background and rows 1, 3, 5 the odd one. The
			// background is set on every bind because a recycled view would otherwise keep the
			// previous row's background.
			if (cursor.getPosition() % 2 == 0) // check if its even position
				view.setBackgroundResource(R.drawable.even_list_item_states);
			else
				view.setBackgroundResource(R.drawable.odd_list_item_states);
			// The superclass call comes after the custom setup and fills the name text from
			// display_name.
			super.bindView(view, context, cursor);
		}

		@Override
		public View newView(Context context, Cursor cursor, ViewGroup parent) {
			// newView runs only when no recycled view is available. The holder stored as the tag
			// lets bindView and onListItemClick reach the status view, the avatar view and the
			// row's contact id without looking them up again.
			View view = super.newView(context, cursor, parent);
			ContactListItemView tagView = new ContactListItemView();
			tagView.statusView = (ImageView) view.findViewById(R.id.status);
			tagView.avatarView = (ImageView) view.findViewById(R.id.avatar);
			view.setTag(tagView);

			return view;
		}
	}

	static String TAG = ObvatiaContacts.class.getSimpleName();

	/**
	 * Only one of these two items is on the menu at a time, chosen by showAllContacts in
	 * onPrepareOptionsMenu.
	 */
	private static final int ALL_CONTACTS_MENU = 0;
	private static final int OBVATIA_CONTACTS_MENU = 1;

	private static final int BUSY_VIEW_ID = 123;

	private ImageView contactAvatar;
	private TextView contactDetailsName, contactFirstObvatiaNumber,
			contactAction;
	private DataHelper dh;
	private ContentResolver resolver;
	private Cursor contactsFromObvatiaDatabaseCursor;
	private Cursor nativeContactsCursor;
	private ImageButton addContactButton;
	private EditText searchContactsField;
	private ListView contactsList;
	private ObvatiaContactListAdapter contactsCursorAdapter;
	private ViewSwitcher viewSwitcher;
	private ObvatiaPreferencesWrapper obvatiaPrefs;
	/**
	 * Ids from the cached table, held as strings; loaded by initializeContacts and reloaded by
	 * refreshContactsList.
	 */
	private ArrayList<String> obvatiaContactIDs;
	/**
	 * True while the full device list is shown. Only the options menu changes it, and
	 * afterTextChanged, runQuery and onPrepareOptionsMenu read it.
	 */
	private boolean showAllContacts;
	private DBAdapter databaseAdapter;
	private Cursor obvatiaContactsFromObvatiaDatabaseCursor;
	private ObvatiaContactListAdapter obvatiaContactsCursorAdapter;
	private TextView emptyContactsText;
	private Cursor obvatiaContactsCursor;
	private boolean shouldDoCheckbulk = false;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Views are looked up before initializeContacts runs. That call must come before
		// setListAdapter because it creates contactsCursorAdapter, so the full device list is the
		// first view shown.
		setContentView(R.layout.contacts_activity);
		resolver = this.getContentResolver();
		viewSwitcher = (ViewSwitcher) findViewById(R.id.view_switcher);
		contactsList = getListView();
		addContactButton = (ImageButton) findViewById(R.id.ibAddContact);
		searchContactsField = (EditText) findViewById(R.id.etSearchContactField);
		contactDetailsName = (TextView) findViewById(R.id.tvContactDetailsName);
		contactFirstObvatiaNumber = (TextView) findViewById(R.id.tvContactDetailsNumber);

		checkbulkBusyView = getLayoutInflater().inflate(
				R.layout.checkbulk_busy, null);
		checkbulkBusyView.setId(BUSY_VIEW_ID);

		obvatiaPrefs = new ObvatiaPreferencesWrapper(this);
		databaseAdapter = DBAdapter.getInstance(this.getApplicationContext());
		dh = new DataHelper(this.getApplicationContext());
		showAllContacts = true;
		initializeContacts();

		contactsList.setCacheColorHint(Color.TRANSPARENT);
		setListAdapter(contactsCursorAdapter);

		// Refresh the list whenever the contact database has changed
		checkBulkReceiver = new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				refreshContactsList();
			}
		};

		addContactButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent intent = ContactsWrapper.getInstance()
						.createAddContactIntent(null);
				startActivity(intent);
			}
		});

		// Registered here and unregistered in onDestroy, so the list also refreshes while the
		// activity is paused.
		this.registerReceiver(checkBulkReceiver, new IntentFilter(
				"com.obvatia.ACTION.CONTACTDB_CHANGED"));

		// The watcher is added last, so no text set earlier in setup triggers filtering.
		searchContactsField.addTextChangedListener(this);
	}

	/**
	 * Connection used by onResume's bindService. On connect it keeps the binder as service and,
	 * only while a SIP call is active, copies the current calls into callsInfo. A RemoteException
	 * leaves callsInfo unchanged.
	 */
	private ServiceConnection connection = new ServiceConnection() {
		public void onServiceConnected(ComponentName className, IBinder service) {

			ObvatiaContacts.this.service = ISipService.Stub
					.asInterface(service);

			if (PhoneUtils.isInSipCall(ObvatiaContacts.this.service,
					ObvatiaContacts.this.obvatiaPrefs)) {
				try {
					callsInfo = ObvatiaContacts.this.service.getCalls();
				} catch (RemoteException e) {
					e.printStackTrace();
				}
			}
		}

		public void onServiceDisconnected(ComponentName className) {
			// Drops the binder reference when the service connection is lost.
			ObvatiaContacts.this.service = null;
		}
	};

	private ISipService service;
	/**
	 * Callback for dh.inviteSMS, which runs on a worker thread. The result is handled on the UI
	 * thread because it dismisses the progress dialog and shows messages. Success shows the sent
	 * message, an authentication failure redirects to login, and any other code shows the
	 * RESULT_CAUSE string from the result data.
	 */
	private DataHelperListener inviteSMSOperationListener = new DataHelperListener() {

		public void asyncInviteSMSFinished(
				final Webservice.ServiceResult result) {
			ObvatiaContacts.this.runOnUiThread(new Runnable() {

				public void run() {
					// inviteProgress is the dialog created by the invite click that started this
					// request.
					inviteProgress.dismiss();
					if (result.resultCode == Webservice.ServiceResult.SUCCESS)
						ActivityUtils.showMessage(ObvatiaContacts.this,
								R.string.app_name, R.string.sms_sent);
					else if (result.resultCode == Webservice.ServiceResult.ERROR_FAILED_AUTHENTICATION)
						ActivityUtils.redirectToLogin(ObvatiaContacts.this);
					else
						ActivityUtils.showError(ObvatiaContacts.this,
								R.string.error,
								result.resultData.getString("RESULT_CAUSE"));
				}
			});
		};
	};
	private SipCallSession[] callsInfo;

	/**
	 * Builds both adapters over the same row layout and column mapping, one on device contacts and
	 * one on the cached table, and sends both adapters' filtering to runQuery. The cached id list
	 * is loaded here as well, so rows can be badged as soon as the list binds.
	 */
	private void initializeContacts() {
		obvatiaContactsCursor = this.databaseAdapter
				.getObvatiaContactsFromObvatiaTable("");
		nativeContactsCursor = PhoneUtils.getContactsCursor(
				getContentResolver(), "");

		contactsCursorAdapter = new ObvatiaContactListAdapter(this,
				R.layout.contacts_list_item, nativeContactsCursor,
				new String[] { "display_name" },
				new int[] { R.id.name });

		obvatiaContactsCursorAdapter = new ObvatiaContactListAdapter(this,
				R.layout.contacts_list_item, obvatiaContactsCursor,
				new String[] { "display_name" },
				new int[] { R.id.name });

		obvatiaContactIDs = databaseAdapter
				.getAllContactIDsFromObvatiaDatabase();

		contactsCursorAdapter.setFilterQueryProvider(ObvatiaContacts.this);
		obvatiaContactsCursorAdapter
				.setFilterQueryProvider(ObvatiaContacts.this);
	}

	private BroadcastReceiver checkBulkReceiver;
	/** The contact whose detail was opened last. */
	private int shownContactId;
	/**
	 * Created anew on each invite click and dismissed by inviteSMSOperationListener.
	 */
	private ProgressDialog inviteProgress = null;

	/**
	 * Called by the contact-change receiver and after a background match is cached. It clears the
	 * checkbulk busy flag in preferences, reloads the cached id list so bindView redraws badges,
	 * and asks the list to redraw.
	 */
	public void refreshContactsList() {
		obvatiaPrefs.setCheckbulkOperationBusy(false);
		obvatiaContactIDs = databaseAdapter
				.getAllContactIDsFromObvatiaDatabase();
		nativeContactsCursor = PhoneUtils.getContactsCursor(
				getContentResolver(), "");
		contactsCursorAdapter.notifyDataSetChanged();
		getListView().invalidate();
	}

	protected ArrayList<Integer> contactIdsHavingObvatia = null;

	/**
	 * Builds the detail pane from the tapped row's tag and the contact's phones, sets up its
	 * actions, then switches viewSwitcher to the detail child. onBackPressed and showMainView
	 * switch back. shownContactId records which contact the pane shows so the background check can
	 * tell whether its result still applies.
	 */
	@Override
	protected void onListItemClick(ListView listView, View v, int position,
			long id) {
		final LinearLayout llaction = (LinearLayout) findViewById(R.id.llaction);
		final LinearLayout llchat = (LinearLayout) findViewById(R.id.llchat);
		final TextView tvaction = (TextView) findViewById(R.id.tvaction);
		final ImageView ivaction = (ImageView) findViewById(R.id.ivaction);
		final ContactListItemView contactTagView = (ContactListItemView) v.getTag();
		ListView phonesListView = (ListView) findViewById(R.id.listview_numbers);

		final ObvatiaContact contact = new ObvatiaContact(
				contactTagView.contactId, contactTagView.name);
		contact.setPhones(PhoneUtils.getContactPhones(resolver,
				Integer.toString(contactTagView.contactId)));

		contactDetailsName.setText(contactTagView.name);
		contactDetailsName.setSelected(true);
		shownContactId = contact.id;

		// A non-null number means the contact is already in the local table, so call and chat are
		// set up at once and no per-number check runs.
		final String firstObvatiaNumber = databaseAdapter
				.getObvatiaContactNumber(contact.id);

		if (firstObvatiaNumber != null) {
			contactFirstObvatiaNumber.setText(firstObvatiaNumber);
			tvaction.setText("Call Free with Obvatia");
			ivaction.setImageResource(R.drawable.btn_call_contact);

			llchat.setVisibility(View.VISIBLE);

			llaction.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// The number is read from the text view at click time. If the SIP service is
					// running and a call is active, a toast is shown instead of a second call. If
					// the service is not running, the free call is placed directly.
					if (PhoneUtils
							.isSipServiceRunning(getApplicationContext()))
						if (PhoneUtils.isInSipCall(service, obvatiaPrefs))
							Toast.makeText(
									getApplicationContext(),
									"There's an on-going call. End the call first then try again later",
									Toast.LENGTH_SHORT).show();
						else
							placeFreeCall(contactFirstObvatiaNumber.getText()
									.toString());
					else
						placeFreeCall(contactFirstObvatiaNumber.getText()
								.toString());
				}
			});

			llchat.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// SINGLE_TOP lets an ObvatiaWelcome instance already on top receive these
					// extras instead of a new one being created. The preference flag and the
					// extras carry the chat request and the destination number.
					obvatiaPrefs.setShouldShowChatView(true);
					Intent intent = new Intent(ObvatiaContacts.this,
							ObvatiaWelcome.class);
					intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
					intent.putExtra("show_message", true);
					intent.putExtra("destination", firstObvatiaNumber);
					startActivity(intent);
				}
			});

		} else {
			// Check in the background whether one of the contact's numbers
			// belongs to a Obvatia user
			new AsyncTask<Void, Void, Boolean>() {
				// Set on the worker thread and read in onPostExecute. The loop does not stop at
				// the first match, so when several numbers match, the last matching number is
				// kept.
				int id = 0;
				String phoneNumber = "";
				String name = "";

				@Override
				protected Boolean doInBackground(Void... params) {
					// Each number goes through getUserStatus, which may call dh.checkUser for
					// numbers not found in the table; that work runs here, on the background
					// thread.
					boolean isObvatia = false;
					for (ObvatiaPhone phone : contact.getPhones()) {
						if (getUserStatus(phone.number) == ObvatiaConstants.UserStatus.OBVATIA) {
							id = contactTagView.contactId;
							this.phoneNumber = phone.number;
							name = contactTagView.name;
							isObvatia = true;
						}
					}
					return isObvatia;
				}

				protected void onPostExecute(Boolean result) {
					// This runs on the UI thread. The row is cached with _id equal to the contact
					// id, so bindView's badge and getObvatiaContactNumber can find it.
					if (result) {
						DBAdapter obvatiaDatabaseAdapter = DBAdapter
								.getInstance(getApplicationContext());
						ContentValues cv = new ContentValues();
						cv.put("_id", id);
						cv.put("contactid", id);
						// Dashes are removed before storing, for example 555-0100 is stored as
						// 5550100. Both _id and contactid hold the contact id.
						cv.put("phonenumber", phoneNumber.replace("-", ""));
						cv.put("display_name", name);
						cv.put("ismobyler", 1);
						obvatiaDatabaseAdapter.insertRecordsInDB(
								"MOBYLERPHONE", null, cv);
						// The detail may show another contact by now; it keeps its own views.
						if (shownContactId != contact.id)
							return;

						// Read back from the table, so the pane shows what getObvatiaContactNumber
						// returns for the now-cached contact rather than the raw number found in
						// the loop.
						final String firstObvatiaNumber = databaseAdapter
								.getObvatiaContactNumber(contact.id);

						contactFirstObvatiaNumber.setText(firstObvatiaNumber);
						tvaction.setText("Call Free with Obvatia");
						ivaction.setImageResource(R.drawable.btn_call_contact);

						llchat.setVisibility(View.VISIBLE);

						llaction.setOnClickListener(new View.OnClickListener() {
							@Override
							public void onClick(View v) {
								if (PhoneUtils
										.isSipServiceRunning(getApplicationContext()))
									if (PhoneUtils.isInSipCall(service,
											obvatiaPrefs))
										Toast.makeText(
												getApplicationContext(),
												"There's an on-going call. End the call first then try again later",
												Toast.LENGTH_SHORT).show();
									else
										placeFreeCall(contactFirstObvatiaNumber
												.getText().toString());
								else
									placeFreeCall(contactFirstObvatiaNumber
											.getText().toString());
							}
						});

						llchat.setOnClickListener(new View.OnClickListener() {
							@Override
							public void onClick(View v) {
								obvatiaPrefs.setShouldShowChatView(true);
								Intent intent = new Intent(
										ObvatiaContacts.this,
										ObvatiaWelcome.class);
								intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
								intent.putExtra("show_message", true);
								intent.putExtra("destination",
										firstObvatiaNumber);
								startActivity(intent);
							}
						});
						// Reloading the id list makes the newly cached contact show the Obvatia
						// badge in the list.
						refreshContactsList();
					}
					super.onPostExecute(result);
				};
			}.execute();

			// This runs before the background check finishes. The invite UI is shown first, and
			// onPostExecute later replaces it with the call and chat actions if a Obvatia number
			// is found.
			contactFirstObvatiaNumber.setText(contact.getPhones().get(0).number);
			llchat.setVisibility(View.GONE);
			ivaction.setImageResource(R.drawable.btn_more_invite);
			tvaction.setText("Invite to Obvatia");

			// The invite always goes to the contact's first phone, so the contact must have at
			// least one.
			llaction.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// A new dialog is created on each click and kept in the field so the listener
					// can dismiss it. The SMS request runs on a plain thread with the saved
					// username and password.
					inviteProgress = new ProgressDialog(ObvatiaContacts.this);
					inviteProgress.setTitle("Sending SMS invite");
					inviteProgress.setMessage("Please wait...");
					inviteProgress.setIndeterminate(true);
					inviteProgress.show();

					new Thread() {

						public void run() {
							dh.inviteSMS(inviteSMSOperationListener,
									obvatiaPrefs.getUsername(),
									obvatiaPrefs.getPassword(), contact
											.getPhones().get(0).number);
						};
					}.start();
				}
			});
		}

		// Lists every number of the contact. Tapping one dials it through showCallOptions, with
		// the same active-call check as the free-call action.
		phonesListView.setAdapter(new PhonesArrayAdapter(ObvatiaContacts.this,
				contact.getPhones()));
		phonesListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				ObvatiaPhone phone = (ObvatiaPhone) parent.getAdapter()
						.getItem(position);
				if (PhoneUtils.isSipServiceRunning(getApplicationContext()))
					if (PhoneUtils.isInSipCall(service, obvatiaPrefs))
						Toast.makeText(
								getApplicationContext(),
								"There's an on-going call. End the call first then try again later",
								Toast.LENGTH_SHORT).show();
					else
						showCallOptions(phone.number, null);
				else
					showCallOptions(phone.number, null);
			}
		});

		// The keyboard is hidden before switching to the detail child.
		ActivityUtils.hideSoftKeyboard(this, searchContactsField);
		viewSwitcher.showNext();
	}

	/**
	 * Looks up the number's ismobyler value in MOBYLERPHONE first: a row holding 1 gives OBVATIA,
	 * and any other value gives UNREGISTERED. Only when no row exists and an account is set is
	 * dh.checkUser asked, with the account's username and data. With no row and no account the
	 * result stays UNREGISTERED.
	 */
	private ObvatiaConstants.UserStatus getUserStatus(String phoneNumber) {

		ObvatiaConstants.UserStatus status = ObvatiaConstants.UserStatus.UNREGISTERED;
		SipProfile account = AccountSettings.getInstance().getCurrentAccount(
				getApplicationContext());
		DBAdapter dbObvatiaAdapter = DBAdapter
				.getInstance(getApplicationContext());

		Cursor cursor = dbObvatiaAdapter.selectRecordsFromDB(
				"MOBYLERPHONE",
				new String[] { "ismobyler" },
				"phonenumber = ?",
				new String[] { phoneNumber }, "", "", "");

		if (cursor != null && cursor.moveToFirst()) {
			int isObvatia = cursor.getInt(0);
			if (isObvatia == 1)
				status = ObvatiaConstants.UserStatus.OBVATIA;
			else
				status = ObvatiaConstants.UserStatus.UNREGISTERED;
		}
		else if (account != null)
		{
			status = dh.checkUser(account.username,
					account.data,
					phoneNumber);
		}

		// Closed on every path, including when moveToFirst found no row.
		if (cursor != null)
			cursor.close();

		return status;
	}

	/**
	 * Runs on a new thread and reports results only through broadcasts. With no account it sends
	 * SHOW_ERROR with the setup-failed string. With an account it first checks the network type;
	 * an unsuitable network sends an error and UPDATE_CALL_BUTTON, then returns. Otherwise it
	 * sends CONNECTING and pings the number. P2PV2 stores the call type and sends LED_UPDATE with
	 * the number; any other status sends UPDATE_CALL_BUTTON, the in-call close action and an
	 * error.
	 */
	private void placeFreeCall(String number) {
		new Thread() {
			public void run() {

				SipProfile account = AccountSettings.getInstance()
						.getCurrentAccount(ObvatiaContacts.this);

				ObvatiaConstants.PingStatus status = ObvatiaConstants.PingStatus.ERROR;
				// Intent for the final broadcast. It stays FREE_CALL_PLACED only on the P2PV2
				// path; both failure branches replace it with SHOW_ERROR.
				Intent intent = new Intent("com.obvatia.action.FREE_CALL_PLACED");

				if (account != null) {

					if (!NetworkUtils.checkNetworkTypeIfValidForCall(ObvatiaContacts.this))
					{
						Intent errorIntent = new Intent("com.obvatia.action.SHOW_ERROR");
						errorIntent.putExtra("server_response", "Current internet connection is not valid for making/receiving calls");
						getApplicationContext().sendBroadcast(errorIntent);
						getApplicationContext().sendBroadcast(new Intent("com.obvatia.action.UPDATE_CALL_BUTTON"));
						// Returning here skips the final broadcast, because this branch has
						// already sent its own error.
						return;
					}
					else
						sendBroadcast(new Intent("com.obvatia.action.CONNECTING"));
					
					status = dh.ping(account.username, account.data,
							number, false);

					if (status == ObvatiaConstants.PingStatus.P2PV2) {
						new ObvatiaPreferencesWrapper(ObvatiaContacts.this)
								.setCallType("P2PV2");
						
						// call through P2P
						Intent ledUpdateIntent = new Intent("com.obvatia.action.LED_UPDATE");
						ledUpdateIntent.putExtra("NUMBER_TO_CALL", number);
						getApplicationContext().sendBroadcast(ledUpdateIntent);
						
						
					} else {
						intent = new Intent("com.obvatia.action.SHOW_ERROR");
						intent.putExtra("server_response",
								"Cannot reach the other party. Try again later");
						sendBroadcast(new Intent("com.obvatia.action.UPDATE_CALL_BUTTON"));
						sendBroadcast(new Intent("action.close.incall.screen"));
					}

				} else {
					intent = new Intent("com.obvatia.action.SHOW_ERROR");
					intent.putExtra(
							"server_response",
							getResources().getString(
									R.string.w_obvatia_setup_call_failed));
				}
				getApplicationContext().sendBroadcast(intent);
			}
		}.start();
	}

	/**
	 * A number starting with sip: is used as the URI unchanged and also triggers a CONNECTING
	 * broadcast. Any other number has keypad letters turned into digits and separators stripped,
	 * so 1-800-FLOWERS becomes 18003569377, before it is wrapped as a sip URI. Only the second
	 * path adds OBVATIA_CONTACT_ID, and the sole caller passes null for it.
	 */
	private void showCallOptions(String number, String id) {
		if (number.startsWith("sip:")) {
			Context context = getApplicationContext();
			context.sendBroadcast(new Intent("com.obvatia.action.CONNECTING"));
			startActivity(new Intent("obvatia.intent.action.CALL", Uri
					.parse(number)));
		} else {
			number = PhoneNumberUtils
					.stripSeparators(PhoneNumberUtils
							.convertKeypadLettersToDigits(number));

			Intent toCallIntent = new Intent("obvatia.intent.action.CALL",
					Uri.fromParts("sip", number, null));

			toCallIntent.putExtra("OBVATIA_CONTACT_ID", id);

			startActivity(toCallIntent);

		}
	}

	@Override
	public void beforeTextChanged(CharSequence s, int start, int count,
			int after) {
	}

	@Override
	public void onTextChanged(CharSequence s, int start, int before, int count) {
	}

	/**
	 * Filters the adapter that showAllContacts selects. The adapter's filter calls runQuery off
	 * the UI thread and then swaps in the returned cursor. The null check skips filtering before
	 * any adapter is set.
	 */
	@Override
	public void afterTextChanged(Editable s) {

		ListAdapter adapter = this.getListAdapter();
		if (adapter != null) {
			if (showAllContacts)
				contactsCursorAdapter.getFilter().filter(s.toString());
			else
				obvatiaContactsCursorAdapter.getFilter().filter(s.toString());
		}
	}

	/**
	 * Returns to the list if the detail child (index 1) is showing. It then clears the search
	 * text, which re-filters through afterTextChanged.
	 */
	public void showMainView() {
		if (viewSwitcher.getDisplayedChild() == 1)
			viewSwitcher.showPrevious();
		searchContactsField.setText("");
	}

	/**
	 * When preferences mark the device contacts as changed, a checkbulk sync runs on a new thread
	 * with the saved credentials. The SIP service is started and bound only if it is already
	 * running. Flag 0 means the bind itself does not create the service.
	 */
	@Override
	protected void onResume() {

		if (obvatiaPrefs.isNativeContactsDirectoryChanged())
			new Thread() {
				public void run() {
					dh.doCheckbulk(obvatiaPrefs.getUsername(),
							obvatiaPrefs.getPassword());
				};
			}.start();

		if (PhoneUtils.isSipServiceRunning(getApplicationContext())) {
			Intent serviceIntent = new Intent(this, SipService.class);
			try {
				startService(serviceIntent);
				getApplicationContext().bindService(serviceIntent, connection,
						0);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		super.onResume();
	}

	private View checkbulkBusyView;

	@Override
	protected void onPause() {
		ActivityUtils.hideSoftKeyboard(this, searchContactsField);
		super.onPause();
	}

	/**
	 * Back first leaves the detail pane; only from the list does it finish the activity.
	 */
	@Override
	public void onBackPressed() {
		if (viewSwitcher.getDisplayedChild() == 1)
			viewSwitcher.showPrevious();
		else
			super.onBackPressed();
	}
	

	/**
	 * The menu is rebuilt each time it is prepared, so it offers only the view not currently
	 * shown.
	 */
	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		menu.clear();

		if (showAllContacts)
			menu.add(0, OBVATIA_CONTACTS_MENU, 0,
					R.string.w_obvatia_menu_obvatia_contacts);
		else
			menu.add(0, ALL_CONTACTS_MENU, 0,
					R.string.w_obvatia_menu_all_contacts);
		return super.onPrepareOptionsMenu(menu);
	}

	/**
	 * Switching views sets the other adapter on the ListView and re-applies the current search
	 * text, so the filter carries over between the two lists.
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean returnValue = true;
		String filterPrefix = searchContactsField.getText().toString();
		switch (item.getItemId()) {
		case ALL_CONTACTS_MENU: {

			showAllContacts = true;
			getListView().setAdapter(contactsCursorAdapter);
			contactsCursorAdapter.getFilter().filter(filterPrefix);
			contactsCursorAdapter.notifyDataSetChanged();
			getListView().invalidate();

			break;
		}
		case OBVATIA_CONTACTS_MENU: {

			showAllContacts = false;
			getListView().setAdapter(obvatiaContactsCursorAdapter);
			obvatiaContactsCursorAdapter.getFilter().filter(filterPrefix);
			obvatiaContactsCursorAdapter.notifyDataSetChanged();
			getListView().invalidate();
			break;
		}

		default:
			returnValue = super.onOptionsItemSelected(item);
			break;
		}
		return returnValue;
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);

	}

	/**
	 * Called from both adapters' filters, off the UI thread. It chooses the query by
	 * showAllContacts at call time, not by which adapter asked.
	 */
	public Cursor runQuery(CharSequence constraint) {

		if (showAllContacts) {
			return PhoneUtils.getContactsCursor(getContentResolver(), constraint
					.toString());
		}

		else {
			return databaseAdapter
					.getObvatiaContactsFromObvatiaTable(constraint.toString());
		}
	}

	/**
	 * unbindService throws if onResume never bound, so that exception is caught. The receiver from
	 * onCreate is unregistered, and each adapter's current cursor is closed, which after filtering
	 * is the runQuery result.
	 */
	@Override
	protected void onDestroy() {
		try {
			getApplicationContext().unbindService(connection);
		} catch (Exception e) {
			e.printStackTrace();
		}
		unregisterReceiver(checkBulkReceiver);
		contactsCursorAdapter.getCursor().close();
		obvatiaContactsCursorAdapter.getCursor().close();
		super.onDestroy();
	}
}
