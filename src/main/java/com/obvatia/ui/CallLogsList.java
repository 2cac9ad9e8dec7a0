/*
 * Shows the stored user's call history as a list and lets the user open an entry's details, call
 * it back, delete one or all entries, or add its number to contacts. onCreate wraps a DBAdapter
 * cursor in CallLogsCursorAdapter. Deletions remove the local rows at once and ask DataHelper on a
 * background task to delete remotely, reporting back through obvatiaServiceListener, which
 * requeries the cursor. A history-updated broadcast also requeries and ends the loading state.
 * onResume binds to the SIP service when it is running, so the row call buttons can check for an
 * ongoing call; onDestroy undoes the registration, cursor and binding.
 */
package com.obvatia.ui;

import android.app.AlertDialog;
import android.app.ListActivity;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.res.Configuration;
import android.database.Cursor;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.IBinder;
import android.os.RemoteException;
import android.telephony.PhoneNumberUtils;
import android.text.TextUtils;
import android.text.format.DateUtils;
import android.view.ContextMenu;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ResourceCursorAdapter;
import android.widget.TextView;
import android.widget.Toast;

import com.csipsimple.api.ISipService;
import com.csipsimple.api.SipCallSession;
import com.csipsimple.utils.Log;
import com.obvatia.R;
import com.obvatia.csipsimple.service.SipService;
import com.obvatia.csipsimple.utils.contacts.ContactsWrapper;
import com.obvatia.db.DBAdapter;
import com.obvatia.entity.ObvatiaContact;
import com.obvatia.service.DataHelperListener;
import com.obvatia.utils.DataHelper;
import com.obvatia.utils.ObvatiaPreferencesWrapper;
import com.obvatia.utils.NotificationCounter;
import com.obvatia.utils.OnAddContactListener;
import com.obvatia.utils.PhoneUtils;

import java.util.Hashtable;

/**
 * Call log list shown as a child screen of ObvatiaHistory, which getParent() is cast to. Rows come
 * from DBAdapter call logs for the stored username.
 */
public class CallLogsList extends ListActivity implements ObvatiaConstants {

	static String TAG = CallLogsList.class.getSimpleName();
	
	/**
	 * Context menu item ids, matched in onContextItemSelected; MENU_ITEM_DELETE_ALL leads to the
	 * same deleteAllCalls dialog as the options menu item.
	 */
	public static final int MENU_ITEM_DELETE_CALL 		= 1;
	public static final int MENU_ITEM_DELETE_ALL  		= 2;
	public static final int CONTEXT_MENU_ADD_TO_CONTACTS = 3;
	/**
	 * Options menu id; that item carries its own click listener, so this id is never dispatched
	 * through onContextItemSelected.
	 */
	private static final int	DELETE_ALL_CALLS 		= 0;
	
	
	
	private DBAdapter 			dbAdapter ;
	private CallLogsCursorAdapter 	cad;	
	/**
	 * Read once in onCreate and reused for every database query and every DataHelper remote
	 * delete, so a later change in the preferences is not seen until the activity is created
	 * again.
	 */
	private String username, password;

	private Drawable drawableIncoming;
    private Drawable drawableOutgoing;
    private Drawable drawableMissed;
    private LinearLayout	loadingView;
    private ObvatiaPreferencesWrapper obvatiaPrefs;
    
    /**
     * Only removed from the text of numberView; line1View and the number that is dialled keep it,
     * e.g. "P2P123" is shown as "123" but called as "P2P123".
     */
    private static final String FREE_CALL = "P2P";
    
    /* ISipService api */
	private ISipService service;
	/**
	 * Set from service.getCalls() in onServiceConnected, and only when PhoneUtils reports a SIP
	 * call in progress.
	 */
	private SipCallSession[] callsInfo;
	
	/**
	 * Display names found through PhoneUtils.findContactByPhone, keyed by the formatted number, so
	 * later binds of the same number skip that lookup; nothing in this class removes entries, so a
	 * name stays cached for the life of the activity.
	 */
	private Hashtable<String, String> cachedRetrievedNames;
	
	/**
	 * Called when this activity is first created.
	 */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        
        setContentView(R.layout.history_activity);
		
		dbAdapter = DBAdapter.getInstance(this);
		obvatiaPrefs = new ObvatiaPreferencesWrapper(getApplicationContext());
		username = obvatiaPrefs.getUsername();
		password = obvatiaPrefs.getPassword();
		
		// Shown in place of the list while a history fetch is busy; see onResume and
		// historyUpdatedReceiver.
		loadingView = (LinearLayout)findViewById(R.id.loadingView);
		
		//Animation
        Animation operatingAnim = AnimationUtils.loadAnimation(this, R.anim.clockwise_rotation);
        // The spinner rotates forever; whether it can be seen depends only on loadingView's
        // visibility.
        operatingAnim.setRepeatCount(Animation.INFINITE);
        findViewById(R.id.spinAnimation).startAnimation(operatingAnim);
		
		drawableIncoming = getResources().getDrawable(R.drawable.bg_history_incoming_icon);
		drawableOutgoing = getResources().getDrawable(R.drawable.bg_history_outgoing_icon);
		drawableMissed = getResources().getDrawable(R.drawable.bg_history_missed_call_icon);		
		cachedRetrievedNames = new Hashtable<String, String>();

		// This cursor is the one closed in onDestroy unless updateAdapter has swapped in a new one
		// with changeCursor.
		cad = new CallLogsCursorAdapter(this, dbAdapter.getCallLogs(username));
		getListView().setAdapter(cad);
		
		getListView().setOnItemClickListener(new AdapterView.OnItemClickListener() {

			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				
				Intent intent = new Intent(CallLogsList.this, CallLogDetails.class);
				// The id comes from the cursor's _id column, which CursorAdapter requires, and is
				// narrowed to int for CallLogDetails.
				intent.putExtra("_id", (int) id);
				((ObvatiaHistory)getParent()).showScreen(ObvatiaHistory.Screens.LOGDETAIL, intent);
			}
		});		
		
		// Paired with unregisterReceiver in onDestroy, so the list is refreshed even while the
		// screen is in the background.
		registerReceiver(historyUpdatedReceiver, new IntentFilter("com.obvatia.ACTION.HISTORY_UPDATED"));
		
		// A long press on a row builds its menu in onCreateContextMenu.
		registerForContextMenu(getListView());	
	}
	
    @Override
    protected void onResume() 
    {
    	// The empty view must be a TextView; while a bulk operation runs, "Please wait..." is
    	// shown instead of the normal empty message.
    	if (obvatiaPrefs.isCheckbulkOperationBusy()) {
			((TextView) getListView().getEmptyView()).setText("Please wait...");
		} else {
			((TextView) getListView().getEmptyView()).setText(getString(R.string.recentCalls_empty));
		}
		
		// The list stays hidden behind the spinner until historyUpdatedReceiver fires or a later
		// resume finds the fetch finished.
		if (obvatiaPrefs.isGetHistoryOperationBusy()) {
			loadingView.setVisibility(View.VISIBLE);
			getListView().setVisibility(View.GONE);
		} else {
			loadingView.setVisibility(View.GONE);
			getListView().setVisibility(View.VISIBLE);
		}
		
		// reset missed calls notification counter
		NotificationCounter.getInstance().resetMissedCallsCount(getApplicationContext());
		
		// If the SIP service is running then bind to it to check for an ongoing call
		if (PhoneUtils.isSipServiceRunning(getApplicationContext())) 
		{
			Log.w(TAG, "[SIP SERVICE] ** CallLogsList: Yes. Therefore, bind to it and check for ongoing call!");
			// startService comes before bindService because binding with flags 0 (no
			// BIND_AUTO_CREATE) does not create the service; once bound, onServiceConnected fills
			// service. Each resume binds again with the same connection.
			Intent serviceIntent = new Intent(this, SipService.class);
			try 
			{
				getApplicationContext().startService(serviceIntent);
				getApplicationContext().bindService(serviceIntent, connection, 0);
			} catch (Exception e) 
			{
				e.printStackTrace();
			}
		}
		
		super.onResume();
    }

    /**
     * Context menu.
     */
    @Override
    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {

    	// getItem moves the adapter's cursor to the pressed row.
    	Cursor cursor = (Cursor) getListView().getAdapter().getItem(((AdapterView.AdapterContextMenuInfo) menuInfo).position);
    	// A negative position means the cursor could not move to the pressed row, so no menu is
    	// built.
    	if (cursor == null || cursor.getPosition() < 0) return;
    	
    	// Formatted the same way as in bindView, so the header name and the contact check match
    	// what the row shows.
    	String number = PhoneUtils.formatNumberFromCursor(cursor.getString(cursor.getColumnIndex("destination")));
    
    	menu.setHeaderTitle(PhoneUtils.getNameForContact(getApplicationContext(), number));
    	
    	menu.add(Menu.NONE, MENU_ITEM_DELETE_CALL, Menu.NONE, R.string.callLog_delete_entry);
        menu.add(Menu.NONE, MENU_ITEM_DELETE_ALL, Menu.NONE, R.string.callLog_delete_all);
        // The add option appears only when no phone contact already has this number.
        if (PhoneUtils.findContactByPhone(getContentResolver(), number) == null) {
           menu.add(Menu.NONE, CONTEXT_MENU_ADD_TO_CONTACTS, Menu.NONE, "Add to contacts");	
        }
    }
    
    /**
     * Context Menu item selected.
     */
    public boolean onContextItemSelected(MenuItem item) {
    	
    	AdapterView.AdapterContextMenuInfo menuInfo;
        try {
            menuInfo = (AdapterView.AdapterContextMenuInfo) item.getMenuInfo();
        } catch (ClassCastException e) {
            Log.e(TAG, "bad menuInfo", e);
            return false;
        }
        
        // getItem moves the shared cursor to the pressed row, so the reads that follow refer to
        // that row.
        final Cursor cursor = (Cursor) getListView().getAdapter().getItem(menuInfo.position);
        if (cursor == null) {
            // For some reason the requested item isn't available, do nothing
            return false;
        }
        
        // Column 0 is the call log id used for both the local and the remote delete.
        final int calllogId = cursor.getInt(0);
        final String number = PhoneUtils.formatNumberFromCursor(cursor.getString(cursor.getColumnIndex("destination")));
        
        switch (item.getItemId()) {
        case MENU_ITEM_DELETE_CALL:
        	// The remote delete runs off the UI thread; its outcome reaches
        	// obvatiaServiceListener.asyncUpdateHistory.
        	new AsyncTask<Void, Void, Void>() {

				@Override
				protected Void doInBackground(Void... params) {
					
					DataHelper dh = new DataHelper(getApplicationContext());
					dh.deleteSingleHistoryItem(obvatiaServiceListener, username, password, calllogId);
					return null;
				}
        		
        	}.execute();	        	
        	
        	// The local row is deleted without waiting for the remote result. If the remote delete
        	// fails, only a toast appears and the row stays deleted locally.
        	dbAdapter.deleteOneCallLog(username, calllogId);
        	CallLogsCursorAdapter cad = (CallLogsCursorAdapter) getListView().getAdapter();	        	
        	cad.getCursor().requery();
        	// Only the single-entry delete reports the item as handled; the other cases fall
        	// through to return false.
        	return true;
        	
        case MENU_ITEM_DELETE_ALL:	
            deleteAllCalls();
            break;
        
        case CONTEXT_MENU_ADD_TO_CONTACTS:
			// Launched through the parent activity's startActivityForResult overload; its listener
			// reloads the cursor once the contact is added, so the row can show the new name.
			Intent intent = ContactsWrapper.getInstance().createAddContactIntent(number);
    		((ObvatiaHistory)getParent()).startActivityForResult(intent, ObvatiaHistory.REQUEST_CODE_ADD_CONTACT, new OnAddContactListener() {
				
				public void onAddContact() {
					updateAdapter();						
				}
			});
			break;
		default:
			break;
        }
        
		// Returning false lets normal menu processing continue after delete-all and
		// add-to-contacts.
		return false;
    }
    
	/**
	 * Receives the result of a remote delete. UI work is posted with runOnUiThread so it runs on
	 * the UI thread whichever thread calls this; the super call keeps DataHelperListener's own
	 * handling.
	 */
	DataHelperListener obvatiaServiceListener = new DataHelperListener() 
	{	
		@Override
		public void asyncUpdateHistory(final boolean result) {
			
			runOnUiThread(new Runnable() {

				@Override
				public void run() {
					
					// On success the requery picks up the server-side change; on failure the local
					// list is left as it is.
					if (result) {
						CallLogsCursorAdapter cad = (CallLogsCursorAdapter) getListView().getAdapter();	        	
			        	cad.getCursor().requery();
			        	cad.notifyDataSetChanged();
			        	getListView().invalidate();
					} else {
						Toast.makeText(CallLogsList.this, "Failed to deleted one item.", Toast.LENGTH_SHORT).show();
					}				
				}				
			});
			
			super.asyncUpdateHistory(result);
		}
	};
    
	private void deleteAllCalls() {
		
		AlertDialog alertDialog;
        // The dialog is built on getParent(), the hosting activity, because this activity runs as
        // a child screen; a failure in show() is only logged.
        alertDialog = new AlertDialog.Builder(getParent()).create();
        alertDialog.setTitle(R.string.callLog_delDialog_title);
	    alertDialog.setMessage(getString(R.string.callLog_delDialog_message));
	    alertDialog.setButton(getString(R.string.callLog_delDialog_yes), 
	    				
	    		new DialogInterface.OnClickListener() {		
				public void onClick(DialogInterface dialog, int which) {					
					// The local table is cleared before the remote request; the 1 is passed to
					// deleteAllHistoryItems unchanged.
					dbAdapter.deleteAllCallLogs(username);
					
					new AsyncTask<Void, Void, Void>() {

						@Override
						protected Void doInBackground(Void... params) {
							
							DataHelper dh = new DataHelper(getApplicationContext());
							dh.deleteAllHistoryItems(obvatiaServiceListener, username, password, 1);
							return null;
						}
		        		
		        	}.execute();					
	        		
				    CallLogsCursorAdapter cad = (CallLogsCursorAdapter) getListView().getAdapter();
				    cad.getCursor().requery();
				    // Replaces any "Please wait..." text that onResume may have put in the empty
				    // view.
				    if (cad.getCursor().getCount() == 0) {
				    	((TextView) getListView().getEmptyView()).setText(R.string.recentCalls_empty);
				    }
				}
			});
	    
        // A null listener means "no" just dismisses the dialog.
        alertDialog.setButton2(getString(R.string.callLog_delDialog_no), (DialogInterface.OnClickListener) null);
        try {
        	alertDialog.show();
        } catch(Exception e) {
        	Log.e(TAG, "error while trying to show deletion yes/no dialog");
        }		
	}
    
    /**
     * Reloads the call logs after a contact is added. An empty result only sets the empty text and
     * closes the new cursor, leaving the old one in the adapter. Otherwise the new cursor is
     * handed to the activity and replaces the old one through changeCursor, which closes the old
     * cursor.
     */
    private void updateAdapter() {
		if(dbAdapter == null){
			dbAdapter = DBAdapter.getInstance(getApplicationContext());
		}
		Cursor cursor = dbAdapter.getCallLogs(username);
		if(cursor!=null){
			if (cursor. getCount() == 0) {
				((TextView) getListView().getEmptyView()).setText(R.string.recentCalls_empty);				
				cursor.close();
			} else {
				startManagingCursor(cursor);
				((CallLogsCursorAdapter) getListView().getAdapter()).changeCursor(cursor);
			}
		}
	}

	/**
     * For the callback: Update history list.
     */
    private BroadcastReceiver historyUpdatedReceiver = new BroadcastReceiver() {

		@Override
		public void onReceive(Context context, Intent intent) {		
			
			Log.d(TAG, "should update history list now.");
			
			// Requery reloads the rows behind the existing adapter, then the list is shown and the
			// spinner hidden, ending the loading state set in onResume.
			CallLogsCursorAdapter cad = (CallLogsCursorAdapter) getListView().getAdapter();
			cad.getCursor().requery();
			cad.notifyDataSetChanged();
			getListView().invalidate();
			
			getListView().setVisibility(View.VISIBLE);
	        loadingView.setVisibility(View.GONE);
		}
	};		
	
	/**
	 * Call to recipient.
	 * @param peerNumber number or sip uri to call
	 * @param id contact id passed along with the call
	 */
	private void placeCall(String peerNumber, String id){
		
		// sip: URIs are passed through after a CONNECTING broadcast and without the contact id.
		// Other numbers get keypad letters turned into digits and separators removed, e.g.
		// "1-800-FLOWERS" becomes "18003569377", wrapped as a sip URI with the id as an extra.
		if(peerNumber.startsWith("sip:")){		    
			getApplicationContext().sendBroadcast(new Intent("com.obvatia.action.CONNECTING"));
			Intent intent = new Intent("obvatia.intent.action.CALL", Uri.parse(peerNumber));
			startActivity(intent);
		} else {
			String phoneNumber = PhoneNumberUtils
					.stripSeparators(PhoneNumberUtils
							.convertKeypadLettersToDigits(peerNumber));
			Intent intent = new Intent("obvatia.intent.action.CALL", Uri.fromParts(
					"sip", phoneNumber, null));
			intent.putExtra("OBVATIA_CONTACT_ID", id);
			startActivity(intent);
		}
	}
    
	/**
	 * Supplies service for the ongoing-call check in the row call buttons; after
	 * onServiceDisconnected it is null again and is passed to isInSipCall as null.
	 */
	private ServiceConnection connection = new ServiceConnection() {
		public void onServiceConnected(ComponentName className, IBinder binder) {
	
			service = ISipService.Stub.asInterface(binder);
			
			// **
			// check for ongoing call
			// **
			Log.d(TAG, "[SIP SERVICE] ** CallLogsList: checking for call states");
			// Calls are fetched only when a call is in progress; a RemoteException leaves
			// callsInfo as it was.
			if( PhoneUtils.isInSipCall(service, obvatiaPrefs) ) 
			{	
				try {
					callsInfo = service.getCalls();
				} catch (RemoteException e) {
					e.printStackTrace();
				}
			}
		}
	
		public void onServiceDisconnected(ComponentName className) {
			service = null;
		}
	};
			
    
    @Override
	protected void onDestroy() {
		
		// All three cleanup steps share one try, so an exception in an earlier step skips the
		// later ones. unbindService throws if onResume never bound, and it is the last step so
		// that case cannot skip the others.
		try{
			unregisterReceiver(historyUpdatedReceiver);
			cad.getCursor().close();
		    getApplicationContext().unbindService(connection);			
		} catch (Exception e) {
			e.printStackTrace();
		}
		super.onDestroy();
	}	
    

	@Override
	public void onConfigurationChanged(Configuration newConfig) {		
		
		super.onConfigurationChanged(newConfig);
	}
	
	
	/**
	 * 
	 * This inner class is an adapter between Cursor and UI.
	 *
	 */
	class CallLogsCursorAdapter extends ResourceCursorAdapter implements
	View.OnClickListener {		
		
		/**
		 * Every row is inflated from recent_calls_list_item; newView attaches the view holder.
		 */
		public CallLogsCursorAdapter(Context context, Cursor c) {
	        super(context, R.layout.recent_calls_list_item, c);
	    }
		
		@Override
		public void bindView(View view, Context context, final Cursor cursor) {
	        // The holder is created in newView and reused when the view is recycled.
	        final RecentCallsListItemViews views = (RecentCallsListItemViews) view.getTag();
	        
	        // Column 4 holds the number, formatted as in the context menu so cache keys and
	        // contact lookups match.
	        final String phoneNumber = PhoneUtils.formatNumberFromCursor(cursor.getString(4));
	        
	        // put a background image depending on position
	        ImageView callButton = (ImageView) view.findViewById(R.id.call_icon);
	        
	        // Row and call button backgrounds alternate by cursor position: 0, 2, 4 get the even
	        // style, 1, 3 the odd style.
	        if(cursor.getPosition()%2==0){
	        	view.setBackgroundResource(R.drawable.even_list_item_states);
	        	callButton.setBackgroundResource(R.drawable.even_list_item_states);
	        }else{
	        	view.setBackgroundResource(R.drawable.odd_list_item_states);
	        	callButton.setBackgroundResource(R.drawable.odd_list_item_states);
	        }

	        //Check if name has been retrieved before, to avoid
	        //calling PhoneUtils.findContactByPhone() because
	        //it's a very heavy operation.	        
	        String name = null;
	        // A name is looked up in order: the cache, then cursor column 5, then the contacts
	        // lookup, which runs only if both gave an empty name and stores its result. E.g. a
	        // number with no stored name and a matching contact "Ann" is looked up once and served
	        // from the cache afterwards.
	        if (cachedRetrievedNames.containsKey(phoneNumber)) {
	        	name = cachedRetrievedNames.get(phoneNumber); 
	        } else {
	        	name = cursor.getString(5);
	        }
	         
	        if (TextUtils.isEmpty(name)) {	        								          	
				ObvatiaContact contact = PhoneUtils.findContactByPhone(context.getContentResolver(), phoneNumber);						
				if (contact != null) {
					name = contact.displayName;
					cachedRetrievedNames.put(phoneNumber, name);						
				}					
			}
	        
	        final String phone = phoneNumber;
	        // Column 0 is passed on as OBVATIA_CONTACT_ID when the call is placed.
	        final String contact_id = cursor.getString(0);        
	        // A new listener replaces the one set in newView on every bind, so it always carries
	        // this row's number and id rather than those of the row the view showed before.
	        callButton.setOnClickListener(new View.OnClickListener() {
				
				public void onClick(View v) {
					
					if (PhoneUtils.isSipServiceRunning(getApplicationContext())) {
						
						// The ongoing-call check is done only while the SIP service is running;
						// otherwise the call is placed directly.
						if (PhoneUtils.isInSipCall(service, obvatiaPrefs)) {
							Toast.makeText(getApplicationContext(), 
									"There's an on-going call. End the call first then try again later", Toast.LENGTH_SHORT).show();
						} else {
							placeCall(phone, contact_id);
						}
						
					} else {
						placeCall(phone, contact_id);
					}
					
				}
			});
	        
	        // With no name the number fills line1 and numberView is hidden so it is not shown
	        // twice. With name "Ann" and number "P2P123", line1 shows "Ann" and numberView shows
	        // "123".
	        String primaryText = TextUtils.isEmpty(name) ? 
					phoneNumber : name;
	        views.line1View.setText(primaryText);
	        views.numberView.setText(phoneNumber.replace(FREE_CALL, ""));
		     // Do not display the number twice when no name is known
	        if (primaryText.equals(phoneNumber))
		        views.numberView.setVisibility(View.GONE);
	        else
		        views.numberView.setVisibility(View.VISIBLE);
	        
	        // Set the icon
	        int callType = cursor.getInt(1);
	        // Column 2 is stored in seconds and scaled to milliseconds for DateUtils, e.g.
	        // 1700000000 becomes 1700000000000.
	        long date = cursor.getLong(2)*1000;
	        
	        // Set the date/time field as a relative time span.
	        int flags = DateUtils.FORMAT_ABBREV_RELATIVE;
	        // Minute resolution with abbreviated units, giving text such as "5 mins ago".
	        views.dateView.setText(DateUtils.getRelativeTimeSpanString(date,
	            System.currentTimeMillis(), DateUtils.MINUTE_IN_MILLIS, flags));
	        
	        // For a type not listed, the icon is not set, so a recycled view keeps the icon of the
	        // row it showed before.
	        switch (callType) {
	        case P2P_MISSED:
	        case P2P_UNANSWERED:
	        case PSTN_UNANSWERED:
				views.iconView.setImageDrawable(drawableMissed);
				break;
			case P2P_INBOUND: 
				views.iconView.setImageDrawable(drawableIncoming);
				break;
			case P2P_OUTBOUND:
			case PSTN_OUTBOUND:
			case SMS_OUTBOUND:
				views.iconView.setImageDrawable(drawableOutgoing);
				break;
			default:
				break;
			}			
		}		
		@Override
	    public View newView(Context context, Cursor cursor, ViewGroup parent) {
	        // Builds the holder once per inflated view so bindView avoids repeated findViewById
	        // calls.
	        View view = super.newView(context, cursor, parent);
	        
	        RecentCallsListItemViews views = new RecentCallsListItemViews();	        
	        views.line1View = (TextView) view.findViewById(R.id.line1);
	        views.labelView = (TextView) view.findViewById(R.id.label);
	        views.numberView = (TextView) view.findViewById(R.id.number);
	        views.dateView = (TextView) view.findViewById(R.id.date);	        
	        views.iconView = (ImageView) view.findViewById(R.id.call_type_icon);	 
	        views.callView = (ImageView) view.findViewById(R.id.call_icon);
	        // The adapter's own onClick does nothing, and bindView replaces this listener each
	        // time a row is bound.
	        views.callView.setOnClickListener(this);
 
	        view.setTag(views);
	        return view;
	    }
		
		public void onClick(View v) {			
		}
	}//CallLogsCursorAdapter		
		
	/**
	 * View holder stored as the row view's tag.
	 */
	public static final class RecentCallsListItemViews {	     
	        TextView line1View;
	        TextView labelView;
	        TextView numberView;
	        ImageView iconView;
	        TextView dateView;
	        ImageView callView;
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
				
		// The menu is cleared and rebuilt each time it is shown. Its only item opens the same
		// confirmation dialog as the context menu's delete-all.
		menu.clear();		
		MenuItem deleteAllCallsMenu = menu.add(Menu.NONE, DELETE_ALL_CALLS, Menu.NONE,
				"Delete all calls");
		deleteAllCallsMenu
				.setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {

					public boolean onMenuItemClick(MenuItem item) {

						deleteAllCalls();
				    	return true;
					}
				});	
		return true;
	}
}
