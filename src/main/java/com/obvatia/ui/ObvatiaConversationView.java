/*
 * Shows one conversation's messages from the local database, sends new ones through DataHelper on
 * a background thread, and reloads when a message-received broadcast arrives. onCreate reads the
 * "destination" extra, and setFromField turns it into remoteFrom, the key that every later query,
 * read mark, send and delete uses. loadMessageContent re-queries that key, swaps the adapter's
 * cursor and marks the rows read. Sending shows a progress dialog on the parent and calls
 * doSendMessage with messageStatusListener, whose callback fetches history and updates the UI.
 * Deletes are confirmed by the ObvatiaChatBase parent, which then calls a listener that deletes
 * the local rows and reloads.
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
import android.content.res.Resources;
import android.database.Cursor;
import android.os.Bundle;
import android.text.ClipboardManager;
import android.text.TextUtils;
import android.text.format.DateUtils;
import android.util.Log;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.CursorAdapter;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.SimpleCursorAdapter;
import android.widget.TextView;
import android.widget.Toast;

import com.obvatia.R;
import com.obvatia.db.DBAdapter;
import com.obvatia.entity.ObvatiaContact;
import com.obvatia.service.DataHelperListener;
import com.obvatia.service.Webservice;
import com.obvatia.ui.widgets.ChatRecipientView;
import com.obvatia.utils.ActivityUtils;
import com.obvatia.utils.DataHelper;
import com.obvatia.utils.MessageUtils;
import com.obvatia.utils.ObvatiaPreferencesWrapper;
import com.obvatia.utils.PhoneUtils;

/**
 * Runs as a child of a parent activity. The progress dialog and details dialog use getParent() as
 * their context, and back and delete are handed to a ObvatiaChatBase parent.
 */
public class ObvatiaConversationView extends Activity implements
		View.OnClickListener, ObvatiaConstants {

	static final String TAG = ObvatiaConversationView.class.getSimpleName();

	/**
	 * The cursor now shown. loadMessageContent reassigns it, and onDestroy closes only the one
	 * held last.
	 */
	private Cursor cursor;
	/**
	 * Set lazily by messageReceiver, apart from dbAdapter. Both come from DBAdapter.getInstance.
	 */
	private DBAdapter database;

	// ui components
	private ListView conversationList;
	private EditText messageField;
	private Button sendMessageButton;
	private ProgressDialog progressDialog;
	private ChatRecipientView chatRecipientWidget;

	// db components
	private ConversationAdapter conversationAdapter;
	/**
	 * Set in onCreate and used by every query, read mark and delete in this activity.
	 */
	private DBAdapter dbAdapter;

	// params
	private long lastMsgId;
	private String from = null;
	/**
	 * Conversation key: the trimmed destination, or PENDING_MESSAGES as it is. It stays null when
	 * the destination is empty, and then the list is cleared.
	 */
	private String remoteFrom = null;
	private String username;
	private String password;

	/**
	 * Created in onCreate. The send thread and the history thread both use it.
	 */
	private DataHelper dh;

	private ObvatiaPreferencesWrapper obvatiaPreferences;
	
	// conversation key that is queried without trimming
	private static final String PENDING_MESSAGES = "+Obvatia";
	

	/**
	 * Called with the result of doSendMessage. The UI work is posted through runOnUiThread, so the
	 * callback may arrive on any thread.
	 */
	private DataHelperListener messageStatusListener = new DataHelperListener() {
		@Override
		public void asyncMessageSent(final Webservice.ServiceResult result) {
			// Refreshes the history off the UI thread, with credentials read again from
			// preferences, whatever the send result was.
			new Thread() {
				@Override
				public void run() {
					dh.doGetHistory(obvatiaPreferences.getUsername(),
							obvatiaPreferences.getPassword());
				}
			}.start();

			runOnUiThread(new Runnable() {
				public void run() {
					if (result.resultCode == Webservice.ServiceResult.SUCCESS) {
						Toast.makeText(ObvatiaConversationView.this,
								"Message sent", Toast.LENGTH_SHORT).show();
						// Only a successful send clears the field, so text that failed to send
						// stays for another try.
						messageField.setText("");
					} else {
						Toast.makeText(ObvatiaConversationView.this,
								"Message sending failed!", Toast.LENGTH_SHORT)
								.show();
					}

					// Dismisses the dialog that onClick created, on success and on failure alike.
					progressDialog.dismiss();
				}
			});
		}
	};

	/**
	 * Registered in onCreate and unregistered in onDestroy.
	 */
	private BroadcastReceiver messageReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			Log.d(TAG, "onReceive() -> remoteFrom: " + remoteFrom);

			if (database == null)
				database = DBAdapter.getInstance(context);

			// Does nothing until setFromField has set a conversation key.
			if (remoteFrom != null) {
				long dbLastMsgId = database.getLastMsgId(username, remoteFrom);
				Log.d(TAG, "onReceive() -> lastMsgId: " + dbLastMsgId);
				// Example: lastMsgId 40 and a database id of 41 cause a reload. A database id of
				// 40, 0 or below causes none.
				if (lastMsgId != dbLastMsgId && dbLastMsgId > 0) {
					loadMessageContent();
				}
			}
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.conversation_activity);

		conversationList = (ListView) findViewById(R.id.listview_conversation);
		chatRecipientWidget = (ChatRecipientView) findViewById(R.id.customWidget_recipient);
		messageField = (EditText) findViewById(R.id.editText_message);
		sendMessageButton = (Button) findViewById(R.id.button_sendMessage);
		dbAdapter = DBAdapter.getInstance(this);
		obvatiaPreferences = new ObvatiaPreferencesWrapper(this);

		sendMessageButton.setOnClickListener(this);

		// The destination must not be null, because equals is called on it next.
		from = getIntent().getExtras().getString("destination");

		username = obvatiaPreferences.getUsername();
		password = obvatiaPreferences.getPassword();

		// The pending-messages key is queried as it stands. Any other destination is trimmed
		// first, as in loadMessageContent.
		if (from.equals(PENDING_MESSAGES)) {
			cursor = dbAdapter.getConversation(username, from);
		} else {
			cursor = dbAdapter.getConversation(username,
					PhoneUtils.trimPhone(from));
		}

		// The adapter's bindView fills its own balloon layout from the "msg", "calltype" and
		// "timestamp" columns.
		conversationAdapter = new ConversationAdapter(this,
				R.layout.conversation_balloon_user, cursor, new String[] { "msg" },
				new int[] { R.id.textView_message_text });
		conversationList.setAdapter(conversationAdapter);
		// Sets remoteFrom and then calls loadMessageContent, which replaces the cursor queried
		// above.
		setFromField(from);

		// Must exist before any send or history call. Both read it from background threads.
		dh = new DataHelper(getApplicationContext());

		// Paired with unregisterReceiver in onDestroy. Each broadcast may cause a reload.
		registerReceiver(messageReceiver, new IntentFilter("com.obvatia.action.MESSAGE_RECEIVED"));

		conversationList.setOnCreateContextMenuListener(this);
		
		// The delete button removes the whole conversation: remoteFrom is passed as the key and 0
		// as the message id.
		chatRecipientWidget.getDeleteButton().setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				confirmDeleteConversation(remoteFrom, 0);
			}
		});
		
		// Builds the per-message menu whose item ids onContextItemSelected handles.
		conversationList.setOnCreateContextMenuListener(onCreateContextMenuListener);
	}

	@Override
	public void onBackPressed() {

		// super.onBackPressed() is never called. Without a ObvatiaChatBase parent, the back key
		// does nothing here.
		if (getParent() != null && getParent() instanceof ObvatiaChatBase) {
			((ObvatiaChatBase) getParent()).onBackPressed();
		}
	}

	/**
	 * Sets up remoteFrom, lastMsgId and the recipient header, then loads the list. An empty from
	 * leaves remoteFrom null, so the list is emptied.
	 */
	private void setFromField(String from) {
		if (!TextUtils.isEmpty(from)) {
			// Trimmed as getConversation's key is, so the last id and the read mark find the same rows.
			remoteFrom = from.equals(PENDING_MESSAGES) ? from : PhoneUtils.trimPhone(from);

			// Baseline for messageReceiver's comparison. It uses the same key as the query.
			lastMsgId = dbAdapter.getLastMsgId(username, remoteFrom);

			// The contact is looked up by the trimmed number. Without a match, the header shows
			// the key itself.
			ObvatiaContact obvatiaContact = PhoneUtils.findContactByPhone(
					getContentResolver(), remoteFrom);
			if (obvatiaContact != null) {
				chatRecipientWidget.setRecipientData(obvatiaContact.displayName);
			} else {
				chatRecipientWidget.setRecipientData(remoteFrom);
			}
			loadMessageContent();
		} else {
			loadMessageContent();
		}
	}

	/**
	 * Re-queries the conversation, hands the new cursor to the adapter and marks the rows read.
	 * changeCursor closes the adapter's previous cursor.
	 */
	private void loadMessageContent() {
		if (dbAdapter == null)
			dbAdapter = DBAdapter.getInstance(getApplicationContext());

		conversationList.setAdapter(conversationAdapter);

		if (remoteFrom != null) {
			if (remoteFrom.equals(PENDING_MESSAGES)) {
				cursor = dbAdapter.getConversation(username, remoteFrom);
			} else {
				cursor = dbAdapter.getConversation(username,
						PhoneUtils.trimPhone(remoteFrom));
			}
			
			conversationAdapter.changeCursor(cursor);

			// Marks the rows of the query read.
			dbAdapter.markConversationAsRead(username, remoteFrom);
		} else {
			// A null cursor leaves the adapter with no rows, so the list shows empty.
			conversationAdapter.changeCursor(null);
		}

		conversationAdapter.notifyDataSetChanged();
		
		conversationList.setAdapter(conversationAdapter);
		conversationList.invalidate();
	}

	@Override
	public void onClick(View v) {

		switch (v.getId()) {
		case R.id.button_sendMessage:
			String message = messageField.getText().toString();
			// A message with no text never reaches the network and shows a toast instead.
			if (TextUtils.isEmpty(message)) {
				Toast.makeText(getApplicationContext(), "Message is empty.",
						Toast.LENGTH_SHORT).show();
				break;
			}

			// hide keyboard
			ActivityUtils.hideSoftKeyboard(this, messageField);

			// Uses the parent activity as the dialog's context. messageStatusListener dismisses
			// the dialog.
			progressDialog = ProgressDialog.show(getParent(), "Obvatia",
					"Sending message...");

			// The text is read again inside the thread, so what is sent is the field's content at
			// the moment the thread runs.
			new Thread() {
				@Override
				public void run() {
					dh.doSendMessage(messageStatusListener, username, password,
							remoteFrom, messageField.getText().toString());
				}
			}.start();

			break;

		default:
			break;
		}
	}

	/**
	 * Item ids added in onCreateContextMenuListener and matched in onContextItemSelected.
	 */
	private static final int CONTEXT_MENU_MSG_COPY_TEXT = 0;
	private static final int CONTEXT_MENU_MSG_VIEW_DETAILS = 1;
	private static final int CONTEXT_MENU_MSG_DELETE = 2;

	private final View.OnCreateContextMenuListener onCreateContextMenuListener = 
		new View.OnCreateContextMenuListener() {

		 public void onCreateContextMenu(ContextMenu menu, View v,
                                     ContextMenu.ContextMenuInfo menuInfo) {
			 // No menu is built when the adapter has no cursor, or when its cursor is not on a
			 // row.
			 Cursor cursor = ((CursorAdapter) conversationList.getAdapter()).getCursor();
			 if (cursor == null || cursor.getPosition() < 0) {
				 return;
			 }

			 menu.setHeaderTitle(R.string.message_title);

			 AdapterView.AdapterContextMenuInfo itemInfo = (AdapterView.AdapterContextMenuInfo) menuInfo;
			 if (itemInfo.position >= 0) {
				 menu.add(0, CONTEXT_MENU_MSG_COPY_TEXT, 0, R.string.copy_message_text);
				 menu.add(0, CONTEXT_MENU_MSG_VIEW_DETAILS, 0, R.string.view_message_details);
				 menu.add(0, CONTEXT_MENU_MSG_DELETE, 0, R.string.delete_message);
			 }
		 }
		};
		

	private void copyToClipboard(String str) {
		ClipboardManager clip = (ClipboardManager) getSystemService(
			Context.CLIPBOARD_SERVICE);
		clip.setText(str);
	}

	@Override
	public boolean onContextItemSelected(MenuItem item) {
		// getItem moves the adapter's cursor to the pressed message.
		Cursor cursor = (Cursor) conversationList.getAdapter().getItem(((AdapterView.AdapterContextMenuInfo) item.getMenuInfo()).position);
		if (cursor == null || cursor.getPosition() < 0) {
			return super.onContextItemSelected(item);
		}
			
		switch (item.getItemId()) {
		
			case CONTEXT_MENU_MSG_COPY_TEXT: {
				copyToClipboard(cursor.getString(cursor.getColumnIndex("msg")));
				break;
			}
	
			case CONTEXT_MENU_MSG_VIEW_DETAILS: {
				// The column is multiplied by 1000 for milliseconds, as in bindView. Example:
				// 1,700,000,000 becomes 1,700,000,000,000.
				long timestamp = cursor.getLong(cursor.getColumnIndex("timestamp")) * 1000;
				// getMessageDetails puts "+" before this formatted number.
				String address = PhoneUtils.formatNumberFromCursor(cursor.getString(
						cursor.getColumnIndex("destination")));
				
				int type = cursor.getInt(cursor.getColumnIndex("calltype"));
				String messageDetails = getMessageDetails(address, 
													timestamp,
													type);
				
				new AlertDialog.Builder(getParent())
					.setTitle(R.string.message_details_title)
					.setMessage(messageDetails)
					.setPositiveButton(android.R.string.ok, null)
					.setCancelable(true)
					.show();
				break;
			}
			
			case CONTEXT_MENU_MSG_DELETE: {
				long msgId = cursor.getLong(cursor.getColumnIndex("_id"));
				// A null key with a positive id makes the delete remove just this row.
				confirmDeleteConversation(null, msgId);
				break;
			}
		}
		
		// Every path returns the superclass result.
		return super.onContextItemSelected(item);
	}

	/**
	 * Does nothing unless the parent is a ObvatiaChatBase. A non-null from deletes the
	 * conversation, otherwise a positive msgId deletes one row. The list reloads in every case,
	 * and the toast shows only on success.
	 */
	private void confirmDeleteConversation(final String from, final long msgId) {
		
		if (getParent() != null && getParent() instanceof ObvatiaChatBase) {
		
			// The parent calls this after its confirmation. The local rows are deleted whatever
			// success says, on the callback's thread, before the UI work is posted.
			DataHelperListener onDeleteListener = new DataHelperListener() {

				@Override
				public void asyncUpdateHistory(final boolean success) {
					// The username is read from a new preferences wrapper, not from the cached
					// field.
					ObvatiaPreferencesWrapper obvatiaPrefs = new ObvatiaPreferencesWrapper(
							ObvatiaConversationView.this);
	
					if (from != null) {
						dbAdapter.deleteConversation(obvatiaPrefs.getUsername(), from);
					} else if (msgId > 0) {
						dbAdapter.deleteOneCallLog(obvatiaPrefs.getUsername(), msgId);
					}
					
					runOnUiThread(new Runnable() {
						public void run() {
							if (success) {
								Toast.makeText(ObvatiaConversationView.this,
										"Delete conversation success", Toast.LENGTH_LONG).show();
							}
	
							loadMessageContent();
						}
	
					});
				}
			};
			
			((ObvatiaChatBase) getParent()).confirmDeleteConversation(from, msgId, onDeleteListener);
		}
	}

	/**
	 * Builds three lines: the message type, then the to or from address, then the sent or received
	 * time. Example: type 15 and address "123" give the to label with "+123", then the sent label
	 * with the formatted time. Types other than 14 and 15 get no direction label.
	 */
	private String getMessageDetails(String address, long timestamp, int type) {
		StringBuilder details = new StringBuilder();
		Resources res = getResources();
		details.append(res.getString(R.string.message_type_label));
		details.append(" " + res.getString(R.string.free_text_message));

		details.append('\n');
		if (type == MSG_OUTBOUND) {
			details.append(res.getString(R.string.to_address_label));
		} else if (type == MSG_INBOUND) {
			details.append(res.getString(R.string.from_label));
		}
		details.append(" +" + address);

		details.append('\n');
		if (type == MSG_OUTBOUND) {
			details.append(res.getString(R.string.sent_label));
		} else if (type == MSG_INBOUND) {
			details.append(res.getString(R.string.received_label));
		}
		details.append(" " + MessageUtils.formatTimeStampString(this, timestamp, true));

		return details.toString();
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
	}

	/**
	 * Shows each message as a balloon of the user or of the other party.
	 */
	private class ConversationAdapter extends SimpleCursorAdapter {
		/**
		 * Holds only the constructor's cursor. changeCursor does not update it, and bindView and
		 * newView use their cursor parameter instead.
		 */
		private Cursor cursor;
		/**
		 * Relative times are abbreviated, at minute resolution.
		 */
		int flags = DateUtils.FORMAT_ABBREV_RELATIVE;

		public ConversationAdapter(Context context, int layout, Cursor c,
				String[] from, int[] to) {
			super(context, layout, c, from, to);
			this.cursor = c;
		}

		@Override
		public int getViewTypeCount() {
			return 2;
		}

		/**
		 * Each row's view holds both balloons. calltype "15" shows the user's balloon, and any
		 * other value shows the other party's. Example: calltype 14 sets the other party's text
		 * and date and hides the user's balloon.
		 */
		@Override
		public void bindView(View view, Context context, Cursor cursor) {

			MessageViewHolder messageViewHolder = (MessageViewHolder) view.getTag();
			if (!cursor.getString(
					cursor.getColumnIndex("calltype")).equals("15")) {
				messageViewHolder.other_user_message.setText(cursor
						.getString(cursor.getColumnIndex("msg")));
				messageViewHolder.other_user_date.setText(DateUtils.getRelativeTimeSpanString(cursor
						.getLong(cursor.getColumnIndex("timestamp")) * 1000,
						System.currentTimeMillis(), DateUtils.MINUTE_IN_MILLIS, flags));
						messageViewHolder.other_user_balloon.setVisibility(View.VISIBLE);
						messageViewHolder.user_balloon.setVisibility(View.GONE);
					} else { 
						messageViewHolder.user_message.setText(cursor
								.getString(cursor.getColumnIndex("msg")));
						messageViewHolder.user_date.setText(DateUtils.getRelativeTimeSpanString(cursor
								.getLong(cursor.getColumnIndex("timestamp")) * 1000,
								System.currentTimeMillis(), DateUtils.MINUTE_IN_MILLIS, flags));
						messageViewHolder.other_user_balloon.setVisibility(View.GONE);
						messageViewHolder.user_balloon.setVisibility(View.VISIBLE);
			}
		}

		@Override
		public View newView(Context context, Cursor cursor, ViewGroup parent) {
			MessageViewHolder messageViewHolder = new MessageViewHolder();
			LayoutInflater inflater = getLayoutInflater();
			View view = inflater.inflate(
					R.layout.conversation_balloon_generic, null);

			messageViewHolder.other_user_message = (TextView) view.findViewById(R.id.other_user_textView_message_text);
			messageViewHolder.other_user_date = (TextView) view.findViewById(R.id.other_user_textView_message_date);
			messageViewHolder.user_message = (TextView) view.findViewById(R.id.user_textView_message_text);
			messageViewHolder.user_date = (TextView) view.findViewById(R.id.user_textView_message_date);
			messageViewHolder.other_user_balloon = (LinearLayout) view.findViewById(R.id.other_user_balloon);
			messageViewHolder.user_balloon = (LinearLayout) view.findViewById(R.id.user_balloon);

			view.setTag(messageViewHolder);
			return view;
		}
	}

	class MessageViewHolder {
		public TextView other_user_message;
		public TextView other_user_date;
		public TextView user_message;
		public TextView user_date;
		public LinearLayout other_user_balloon;
		public LinearLayout user_balloon;
		public View balloonView;
	}

	@Override
	protected void onPause() {
		// Hides the keyboard before the activity leaves the screen.
		ActivityUtils.hideSoftKeyboard(this, messageField);
		
		super.onPause();
	}

	@Override
	protected void onDestroy() {
		// Matches the registration in onCreate. The cursor field is closed here because the
		// activity holds the last one it queried.
		unregisterReceiver(messageReceiver);
		if (cursor != null)
			cursor.close();
		super.onDestroy();
	}
}
