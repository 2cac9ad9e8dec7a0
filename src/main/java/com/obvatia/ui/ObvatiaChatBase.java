/*
 * Hosts the chat screens inside one activity group. showScreen starts the inbox, a conversation or
 * the contact chooser through the local activity manager and swaps its window view into the
 * content frame. The embedded inbox calls back here to switch screens, to confirm deletions and to
 * start the add-contact flow. In turn, this group forwards options menu calls and back presses to
 * whichever screen is current. Deletions run on a new thread and report through a
 * DataHelperListener.
 */
package com.obvatia.ui;

import android.app.Activity;
import android.app.ActivityGroup;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.Toast;

import com.obvatia.R;
import com.obvatia.service.DataHelperListener;
import com.obvatia.utils.DataHelper;
import com.obvatia.utils.ObvatiaPreferencesWrapper;
import com.obvatia.utils.OnAddContactListener;

public class ObvatiaChatBase extends ActivityGroup {
	
	/**
	 * Each name is used as the local activity id in showScreen, so one id exists per kind of
	 * screen.
	 */
	public enum Screens { MESSAGES_OVERVIEW, CONVERSATION, CHOOSE_CONTACT }
	
	static String TAG = ObvatiaChatBase.class.getSimpleName();
	protected static final int REQUEST_CODE_ADD_CONTACT = 1;
	
	private FrameLayout chatView;
	private View currentView;
	private DataHelper dh;
	private ObvatiaPreferencesWrapper obvatiaPrefs;
	private OnAddContactListener onAddContactListener;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
    	super.onCreate(savedInstanceState);
    	setContentView(R.layout.free_chat_activity);
    	
    	showScreen(Screens.MESSAGES_OVERVIEW, new Intent(this, ObvatiaChatInbox.class));
    	
    	dh = new DataHelper(getApplicationContext());
    	obvatiaPrefs = new ObvatiaPreferencesWrapper(this);
    }
	
	/**
	 * Builds the intent for a conversation screen; the "destination" extra is added only for a
	 * non-null number.
	 */
	public static Intent createIntent(Context context, String from) {
		Intent intent = new Intent(context, ObvatiaConversationView.class);
		if (from != null)
			intent.putExtra("destination", from);
		return intent;
	}

	/**
	 * The prompt follows from and msgId, with msgId taking precedence: from null and msgId 0 asks
	 * about all conversations, and any msgId above 0 asks about one message. The worker thread
	 * chooses the action in the order from, then msgId, then all.
	 */
	public void confirmDeleteConversation(final String from, final long msgId, final DataHelperListener onDeleteListener) {
		int messageResId = R.string.confirm_delete_conversation;
		if (from == null)
			messageResId = R.string.confirm_delete_all_conversations;
		if (msgId > 0)
			messageResId = R.string.confirm_delete_message;
		
		// The dialog is built on the activity that hosts this group, not on the group itself.
		new AlertDialog.Builder(getParent())
		.setTitle(R.string.confirm_dialog_title)
		.setIcon(android.R.drawable.ic_dialog_alert)
		.setCancelable(true)
		.setPositiveButton(R.string.delete, new DialogInterface.OnClickListener() {				
			@Override
			public void onClick(DialogInterface dialog, int which) {
				Toast.makeText(ObvatiaChatBase.this, "Deleting...", Toast.LENGTH_LONG).show();

				// Credentials are read here on the UI thread and captured, so the worker thread
				// only hands them to the chosen DataHelper call together with onDeleteListener.
				final String username = obvatiaPrefs.getUsername();
				final String password = obvatiaPrefs.getPassword();
				
				new Thread() {
					public void run() {
						if (from != null)
							dh.deleteSpecificConversation(onDeleteListener, username, password, from);
						else if (msgId > 0) 
							dh.deleteSingleHistoryItem(onDeleteListener, username, password, msgId);
						else
							dh.deleteAllHistoryItems(onDeleteListener, username, password, 2);
					}
				}.start();
			}
		})
		.setNegativeButton(R.string.no, null)
		.setMessage(messageResId)
		.show();
	}
	
	/**
	 * Keeps a single listener slot: a later call replaces the earlier listener, and
	 * onActivityResult uses whichever one is stored when the result arrives.
	 */
	protected void startActivityForResult(Intent intent, int requestCode, OnAddContactListener onAddContactListener) {
		this.onAddContactListener = onAddContactListener;
		startActivityForResult(intent, requestCode);
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Only the add-contact request is handled, and the listener runs only on RESULT_OK, so a
		// cancelled add changes nothing. The listener stays stored after it runs.
		switch (requestCode) {
		case REQUEST_CODE_ADD_CONTACT:
			if (resultCode == RESULT_OK && onAddContactListener != null)
				onAddContactListener.onAddContact();
			break;
		}
	}
	
	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {		
		// Menu building goes to the inbox when it is the current screen; true is returned
		// whichever screen is current.
		Activity currentActivity = getLocalActivityManager().getCurrentActivity();
		
		if (currentActivity instanceof ObvatiaChatInbox) {
			ObvatiaChatInbox chatInbox = (ObvatiaChatInbox) currentActivity;
			chatInbox.onPrepareOptionsMenu(menu);
		}
		
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// The selection goes to the embedded inbox too, which handles the items it built.
		Activity currentActivity = getLocalActivityManager().getCurrentActivity();
		return currentActivity instanceof ObvatiaChatInbox && currentActivity.onOptionsItemSelected(item);
	}
	
	public void showScreen(Screens newScreen, Intent newIntent) {
		// CLEAR_TOP makes the local activity manager finish and restart an activity already
		// running under the same id, so a conversation for another number starts as a fresh
		// screen.
		newIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		
    	FrameLayout chatView = (FrameLayout) this.findViewById(R.id.free_chat_activity_content);
    	
    	// The previous screen's view is removed before the new one is added, so the frame holds
    	// one screen at a time.
    	if (currentView != null) {
			chatView.removeView(currentView);
		}
    	     	
		currentView = getLocalActivityManager().startActivity(newScreen.toString(), newIntent).getDecorView();
		chatView.addView(currentView);
	}
	
	public void showMainView() {
		showScreen(Screens.MESSAGES_OVERVIEW, new Intent(ObvatiaChatBase.this, ObvatiaChatInbox.class));
	}

	@Override
	public void onBackPressed() {
		// Back from a conversation or the contact chooser returns to the inbox. From the inbox it
		// is passed to a ObvatiaWelcome parent, otherwise the group finishes.
		if (getLocalActivityManager().getCurrentActivity() instanceof ObvatiaConversationView
				|| getLocalActivityManager().getCurrentActivity() instanceof ChooseContacts) {
			showMainView();
		} else {
			Activity parent = getParent();
			if (parent != null && (parent instanceof ObvatiaWelcome)) {
				((ObvatiaWelcome) parent).onBackPressed();
			} else {
				finish();
			}
		}
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
	}
	
	public interface OnDeleteListener {
		public void onDelete();
	}
}
