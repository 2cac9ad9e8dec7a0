/*
 * Shows one row per conversation of the stored user, read from the local database as an overview
 * cursor and bound by ConversationsCursorAdapter. updateAdapter requeries the list at start, on
 * each HISTORY_UPDATED broadcast, after a confirmed deletion and after a contact is added.
 * Opening, deleting and composing go through the hosting ObvatiaChatBase: it switches screens,
 * asks for confirmation and runs the server deletion. The listener passed to it mirrors a
 * successful deletion in the database before requerying. On each resume, busy flags in the
 * preferences choose between the loading spinner and the list.
 */
package com.obvatia.ui;

import android.app.Activity;
import android.app.ListActivity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Configuration;
import android.database.Cursor;
import android.graphics.Typeface;
import android.os.Bundle;
import android.text.Html;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.format.DateUtils;
import android.text.style.StyleSpan;
import android.view.ContextMenu;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.AdapterView;
import android.widget.CursorAdapter;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ResourceCursorAdapter;
import android.widget.TextView;

import com.obvatia.R;
import com.obvatia.csipsimple.utils.contacts.ContactsWrapper;
import com.obvatia.db.DBAdapter;
import com.obvatia.service.DataHelperListener;
import com.obvatia.utils.ObvatiaPreferencesWrapper;
import com.obvatia.utils.NotificationCounter;
import com.obvatia.utils.OnAddContactListener;
import com.obvatia.utils.PhoneUtils;

/**
 * Lists conversations from the local database, embedded in ObvatiaChatBase. Several actions cast
 * getParent() to that class.
 */
public class ObvatiaChatInbox extends ListActivity {

	static String TAG = ObvatiaChatInbox.class.getSimpleName();

    // Context menu ids
    public static final int CONTEXT_MENU_DELETE = 0;
    public static final int CONTEXT_MENU_VIEW = 1;
    public static final int CONTEXT_MENU_ADD_TO_CONTACTS = 2;

    // Menu item ids
    private static final int MENU_NEW_MESSAGE = 0;
    private static final int MENU_DELETE_ALL_CONVERSATIONS = 1;
	private static final int MENU_SETTINGS = 2;
	
	/**
	 * Matches the request code ObvatiaChatBase checks in onActivityResult, since the add-contact
	 * activity is started there.
	 */
	protected static final int REQUEST_CODE_ADD_CONTACT = 1;
	
	/**
	 * Replaced on each updateAdapter call; the adapter takes the newest one through changeCursor.
	 */
	private Cursor messageOverviewCursor;
    private DBAdapter dbAdapter;
    private ObvatiaPreferencesWrapper obvatiaPrefs;
    private LinearLayout loadingView;
    private String username;
    private View headerView;
    /**
     * Starts as this activity and becomes the hosting activity in onCreate when there is one.
     */
    private Activity contextToBindTo = this;

	@Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        if (getParent() != null) {
        	contextToBindTo = getParent();
        }

        setContentView(R.layout.conversation_list_screen);
        
        loadingView = (LinearLayout) findViewById(R.id.loadingView);
        // The spinner turns without end; it is seen only while loadingView is visible.
        Animation rotation = AnimationUtils.loadAnimation(this, R.anim.clockwise_rotation);
        rotation.setRepeatCount(Animation.INFINITE);
        View spin = findViewById(R.id.spinAnimation);
        spin.startAnimation(rotation);
               
        obvatiaPrefs = new ObvatiaPreferencesWrapper(getApplicationContext());
        username = obvatiaPrefs.getUsername();
        initListAdapter();
        // Registers this activity as the list's context menu listener, so a long press on a row
        // reaches onCreateContextMenu.
        getListView().setOnCreateContextMenuListener(this);
        
        // Unregistered in onDestroy; each broadcast requeries the list and hides the loading view.
        registerReceiver(messageReceiver, new IntentFilter("com.obvatia.ACTION.HISTORY_UPDATED"));
    }
	
    @Override
    protected void onResume() {
    	// Rechecked on every resume: the empty-list text reads "Please wait..." while a bulk check
    	// is running, and the no-conversations text otherwise.
    	if (obvatiaPrefs.isCheckbulkOperationBusy()) {
    		((TextView) getListView().getEmptyView()).setText("Please wait...");
    	} else {
    		((TextView) getListView().getEmptyView()).setText(getString(R.string.w_obvatia_no_conversations));
    	}
    	
    	// While a history fetch is running, the list is hidden behind the loading view;
    	// messageReceiver reverses this when the update broadcast arrives.
    	if (obvatiaPrefs.isGetHistoryOperationBusy() ) {
    		loadingView.setVisibility(View.VISIBLE);
    		getListView().setVisibility(View.GONE);
    	} else {
    		loadingView.setVisibility(View.GONE);
    		getListView().setVisibility(View.VISIBLE);
    	}

        // Opening the inbox counts as seeing new messages, so the counter in NotificationCounter
        // is reset on every resume.
        NotificationCounter.getInstance().resetNewMessageCount(getApplicationContext());
    	
        super.onResume();
    }
    
    @Override
    protected void onListItemClick(ListView l, View v, int position, long id) {
        // The tag is the holder attached in newView; its from field holds the formatted number
        // written by the last bindView of this row.
        ConversationListItemViews tag = (ConversationListItemViews) v.getTag();
        openConversation(tag.from);
    }

    /**
     * Needs the parent to be ObvatiaChatBase; the conversation is shown as a screen inside it, not
     * as a separate activity.
     */
    private void openConversation(String from) {
        Intent intent = ObvatiaChatBase.createIntent(this, from);
        ((ObvatiaChatBase) getParent()).showScreen(ObvatiaChatBase.Screens.CONVERSATION, intent);
    }

    private void initListAdapter() {
    	if (dbAdapter == null)
    		dbAdapter = DBAdapter.getInstance(getApplicationContext());
    	
        // The adapter starts with no cursor; updateAdapter supplies the first one right after.
        ConversationsCursorAdapter cad = new ConversationsCursorAdapter(this, null);
    	setListAdapter(cad);

        updateAdapter();
    }
    
    /**
     * Queries on the calling thread but posts the cursor swap to the UI thread, so listener
     * callbacks can call it too. A null cursor leaves the current one in place, and changeCursor
     * closes the cursor it replaces.
     */
    private void updateAdapter() {
    	if (dbAdapter == null)
    		dbAdapter = DBAdapter.getInstance(getApplicationContext());
		messageOverviewCursor = dbAdapter.getMessagesOverview(username);
        if (messageOverviewCursor != null) {
            // The managed cursor follows the activity's lifecycle.
            startManagingCursor(messageOverviewCursor);
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    ((CursorAdapter) getListAdapter()).changeCursor(messageOverviewCursor);
                }
            });
        }
    }
    
    @Override
    public void onCreateContextMenu(ContextMenu menu, View v,
                                    ContextMenu.ContextMenuInfo menuInfo) {

        // getItem moves the adapter's cursor to the pressed row.
        Cursor cursor = (Cursor) getListAdapter().getItem(((AdapterView.AdapterContextMenuInfo) menuInfo).position);

        // A position below 0 means the cursor is not on a row, and then no items are added.
        if (cursor != null && cursor.getPosition() >= 0) {
            String number = PhoneUtils.formatNumberFromCursor(cursor.getString(cursor
                    .getColumnIndex("destination")));
            menu.setHeaderTitle(PhoneUtils.getNameForContact(getApplicationContext(),
                    number));
            menu.add(0, CONTEXT_MENU_VIEW, 0, R.string.menu_view);
            menu.add(0, CONTEXT_MENU_DELETE, 0, R.string.menu_delete);
            // Only offer adding numbers that aren't a contact yet
            if (PhoneUtils.findContactByPhone(
                    getContentResolver(), number) == null) {
                menu.add(0, CONTEXT_MENU_ADD_TO_CONTACTS, 0, R.string.menu_add_to_contacts);
            }
        }
    }
    
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // The menu is rebuilt each time it opens, so the delete-all item tracks the current row
        // count: with 0 rows only "New message" is offered.
        menu.clear();
        final MenuItem newMessageMenu = menu.add(Menu.NONE, MENU_NEW_MESSAGE, Menu.NONE, "New message");
        // This listener consumes the click by returning true, so onOptionsItemSelected is not
        // reached for this item.
        newMessageMenu
        .setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {
            public boolean onMenuItemClick(MenuItem item) {
            	((ObvatiaChatBase) getParent()).showScreen(ObvatiaChatBase.Screens.CHOOSE_CONTACT, new Intent(ObvatiaChatInbox.this, ChooseContacts.class));
                return true;
            }
        });
        if (getListAdapter().getCount() > 0)
        	menu.add(0, MENU_DELETE_ALL_CONVERSATIONS, 1, getResources().getString(R.string.deleteAllConversations));
        
        return true;
    }

    /**
     * Adds nothing; the items come from onPrepareOptionsMenu, which ObvatiaChatBase calls while
     * this is its current screen.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        return true;
    }
    
    /**
     * Holder kept as each row's tag, so bindView reaches the row's text views without searching
     * the layout again.
     */
    public static final class ConversationListItemViews {
        TextView fromView;
        TextView subjectView;
        TextView dateView;
        String from;
    }
    
    /**
     * Does nothing unless the parent is ObvatiaChatBase. msgId 0 means a whole conversation is
     * deleted, or all of them when from is null.
     */
    private void confirmDeleteConversation(final String from) {
    	if (getParent() != null && getParent() instanceof ObvatiaChatBase) {
    		DataHelperListener onDeleteListener = new DataHelperListener() {
    			@Override
    			public void asyncUpdateHistory(boolean success) {					
					// A null from means all conversations were deleted. The local database is
					// updated to match the server, only once the server has deleted them, before
					// the list is requeried.
					if (success && from == null)
						dbAdapter.deleteAllConversation(username);
					else if (success)
						dbAdapter.deleteConversation(username, from);

					// Requeried whether or not the deletion succeeded.
					updateAdapter();
    			}
    		};
    		ObvatiaChatBase parent = (ObvatiaChatBase) getParent();
    		parent.confirmDeleteConversation(from, 0, onDeleteListener);
    	}
    }
    
	@Override
	public boolean onContextItemSelected(MenuItem item) {
        // The row comes from the context menu info; getItem moves the adapter's cursor to it, as
        // in onCreateContextMenu.
        Cursor cursor = (Cursor) getListAdapter().getItem(((AdapterView.AdapterContextMenuInfo) item.getMenuInfo()).position);
        
		if (cursor != null && cursor.getPosition() >= 0) {
	        // Formatted the same way as in bindView, so delete and view get the value a row click
	        // would pass.
	        String number = PhoneUtils.formatNumberFromCursor(cursor.getString(cursor
	                .getColumnIndex("destination")));
            switch (item.getItemId()) {
            case CONTEXT_MENU_DELETE: {
            	confirmDeleteConversation(number);
                break;
            }
            case CONTEXT_MENU_VIEW: {
                openConversation(number);
                break;
            }
            case CONTEXT_MENU_ADD_TO_CONTACTS: {
            	// Started through the parent because that activity receives the result; the
            	// listener requeries so the row shows the new contact's name.
            	if (getParent() instanceof ObvatiaChatBase) {
            		Intent intent = ContactsWrapper.getInstance()
            				.createAddContactIntent(number);
            		((ObvatiaChatBase) getParent())
            			.startActivityForResult(intent, REQUEST_CODE_ADD_CONTACT, new OnAddContactListener() {							
							@Override
							public void onAddContact() {
								updateAdapter();
							}
						});
            	}
            	break;
            }
            }
		}
	    // The superclass result is returned whichever item was handled above.
	    return super.onContextItemSelected(item);
	}
    
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		case MENU_NEW_MESSAGE: {
			((ObvatiaChatBase) getParent()).showScreen(ObvatiaChatBase.Screens.CHOOSE_CONTACT, new Intent(ObvatiaChatInbox.this, ChooseContacts.class));
			break;
		}
		case MENU_DELETE_ALL_CONVERSATIONS: {
			confirmDeleteConversation(null);
			break;
		}
		}
		// Returns true for every item, including ids neither case handles.
		return true;
	}

    class ConversationsCursorAdapter extends ResourceCursorAdapter {

        public ConversationsCursorAdapter(Context context, Cursor c) {
            super(context, R.layout.conversation_list_item, c);
        }
        
    	@Override
    	public void bindView(View view, Context context, Cursor cursor) {
            final ConversationListItemViews tagView = (ConversationListItemViews) view.getTag();
            
    		final String number = PhoneUtils.formatNumberFromCursor(cursor.getString(cursor
    				.getColumnIndex("destination")));
    		final String subject = cursor.getString(cursor
    				.getColumnIndex("msg"));
    		// The column is multiplied by 1000 to get milliseconds: a stored 90 becomes 90000.
    		final long date = cursor.getLong(cursor
    				.getColumnIndex("timestamp")) * 1000;
    		final int counter = cursor.getInt(cursor.getColumnIndex("counter"));
    		final int unread = cursor.getInt(cursor.getColumnIndex("unread"));
    		final String contactName = PhoneUtils.getNameForContact(context, number);
    		final int isread = cursor.getInt(cursor.getColumnIndex("isread"));

    		// Backgrounds alternate by cursor position: row 0 even, row 1 odd, row 2 even.
    		if (cursor.getPosition() % 2 == 0) {
    			view.setBackgroundResource(R.drawable.even_list_item_states);
    		} else {
    			view.setBackgroundResource(R.drawable.odd_list_item_states);
    		}
    		
    		// The message is rendered as HTML; with a null message, a recycled view keeps the text
    		// of the row it last showed.
    		if (subject != null)
                tagView.subjectView.setText(Html.fromHtml(subject));
            tagView.from = number;
    		tagView.fromView.setText(contactName);
    		
    		// Only isread equal to 1 counts as read; 0 or any other value shows name and message
    		// in bold.
    		if (isread == 1) {
    			tagView.fromView.setTypeface(Typeface.DEFAULT, Typeface.NORMAL);
    			tagView.subjectView.setTypeface(Typeface.DEFAULT, Typeface.NORMAL);
    		} else {
    			tagView.fromView.setTypeface(Typeface.DEFAULT, Typeface.BOLD);
    			tagView.subjectView.setTypeface(Typeface.DEFAULT, Typeface.BOLD);
    		} 

			final int flags = DateUtils.FORMAT_ABBREV_RELATIVE;
			// Shown relative to the current time with minute resolution and abbreviated units, so
			// recent messages read as a span of minutes rather than a clock time.
			tagView.dateView.setText(DateUtils.getRelativeTimeSpanString(date,
					System.currentTimeMillis(), DateUtils.MINUTE_IN_MILLIS,
					flags));
    	}

		@Override
		public View newView(Context context, Cursor cursor, ViewGroup parent) {
			// Runs only when no recycled view is available; the holder is attached once here and
			// reused by every later bindView of this view.
			final View view = super.newView(context, cursor, parent);
            final ConversationListItemViews tagView = new ConversationListItemViews();
            
            tagView.fromView = (TextView) view.findViewById(R.id.from);
            tagView.dateView = (TextView) view.findViewById(R.id.date);
            tagView.subjectView = (TextView) view.findViewById(R.id.subject);
            view.setTag(tagView);
            return view;
		}
		
		/**
		 * Builds "name (unread / total) " when counter is above 1 and bolds the whole text when
		 * unread is above 0: "Home", 3, 1 gives "Home (1 / 3) " in bold, while counter 1 and
		 * unread 0 gives plain "Home".
		 */
		private CharSequence formatContactName(String contactName, int counter, int unread) {
            SpannableStringBuilder buf = new SpannableStringBuilder();
            buf.append(contactName);
            if (counter > 1) {
            	buf.append(" (" + unread + " / " + counter + ") ");
            }
            
            if (unread > 0) {
                buf.setSpan(new StyleSpan(android.graphics.Typeface.BOLD), 0, buf.length(),
                        Spannable.SPAN_INCLUSIVE_EXCLUSIVE);
            }
            return buf;
		}
    }

	@Override
    public void onConfigurationChanged(Configuration newConfig) {
	    super.onConfigurationChanged(newConfig);
    }

	@Override
	protected void onDestroy() {
		// Pairs with the registration in onCreate.
		unregisterReceiver(messageReceiver);
		super.onDestroy();
	}
	
    /**
     * Runs on each HISTORY_UPDATED broadcast: requeries, then shows the list and hides the loading
     * view, undoing what onResume set while a history fetch was busy.
     */
    private BroadcastReceiver messageReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
        	updateAdapter();
        	getListView().invalidate();
    		getListView().setVisibility(View.VISIBLE);
    		loadingView.setVisibility(View.GONE);
        }
    };
}
