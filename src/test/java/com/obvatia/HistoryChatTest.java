/*
 * Robolectric tests for the call history, chat inbox and conversation screens, followed by the
 * DBAdapter queries behind them. Before each test, three users are registered on the phone's
 * account server. post() then acts as any of them over HTTP, which builds history on the server
 * that the app loads after login(). Checks that wait on background work go through eventually(),
 * which polls and settles the phone. The last test writes history rows straight into the database
 * with add() and reads them back with ids().
 */
package com.obvatia;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ClipboardManager;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.provider.ContactsContract;
import android.view.View;
import android.widget.AdapterView;
import android.widget.CursorAdapter;
import android.widget.ImageView;

import com.obvatia.db.DBAdapter;
import com.obvatia.ui.ObvatiaChatInbox;
import com.obvatia.ui.ObvatiaConversationView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.function.BooleanSupplier;

/** Call history, chat inbox, conversation; then the DBAdapter rules they rest on. */
@RunWith(RobolectricTestRunner.class)
public class HistoryChatTest {
	/**
	 * Numbers are in 00 international form. PAID is never registered, so calls to it show as paid.
	 */
	static final String ME = "00447700900111", BOB = "00447700900222", CAROL = "0031612345678", PAID = "0031201234567";
	final Phone phone = new Phone();

	@Before
	public void accounts() {
		phone.server.addUser(ME, "secret1", "me@example.com", true);
		phone.server.addUser(BOB, "secret2", "bob@example.com", true);
		phone.server.addUser(CAROL, "secret3", "carol@example.com", true);
	}

	@After
	public void stop() {
		phone.stop();
	}

	/** A command to the account server as that user, e.g. another phone sending a message. */
	String post(String user, String... kv) throws Exception {
		// The password depends on the user: ME gets secret1, BOB gets secret2, and any other user
		// gets Carol's secret3.
		StringBuilder body = new StringBuilder("username=" + user + "&password=" + (user.equals(ME) ? "secret1" : user.equals(BOB) ? "secret2" : "secret3"));
		// kv alternates key and value, and only values are URL-encoded, so "Hi there" is sent as
		// "Hi+there". An odd count throws on kv[i + 1].
		for (int i = 0; i < kv.length; i += 2)
			body.append('&').append(kv[i]).append('=').append(URLEncoder.encode(kv[i + 1], StandardCharsets.UTF_8));
		HttpURLConnection c = (HttpURLConnection) new URL(phone.server.baseUrl() + "/serverconnect.php").openConnection();
		// Turning on output makes the connection send the body as a POST.
		c.setDoOutput(true);
		c.getOutputStream().write(body.toString().getBytes(StandardCharsets.UTF_8));
		try (InputStream in = c.getInputStream()) {
			return new String(in.readAllBytes(), StandardCharsets.UTF_8);
		}
	}

	String serverHistory() throws Exception {
		// Asking from id 0 returns ME's whole server history. When it is empty, the reply is just
		// "OK\n".
		return post(ME, "command", "gethistory", "id", "0");
	}

	void login() {
		phone.launch();
		phone.tap("button_login");
		phone.type("editText_phone_number", "7700900111");
		phone.type("editText_password", "secret1");
		phone.tap("button_login");
		phone.waitFor(2);
	}

	/** Lets the app's background work run until the condition holds. */
	void eventually(BooleanSupplier condition) {
		// At most 100 polls of 100 ms each, about ten seconds.
		for (int i = 0; i < 100 && !condition.getAsBoolean(); i++) {
			Phone.sleep(100);
			phone.settle();
		}
		assertTrue(phone.screen(), condition.getAsBoolean());
	}

	/**
	 * Counts receivers whose class is nested inside owner, matched by its name prefix plus "$".
	 */
	long receivers(Class<?> owner) {
		return shadowOf(phone.app).getRegisteredReceivers().stream()
				.filter(w -> w.getBroadcastReceiver().getClass().getName().startsWith(owner.getName() + "$")).count();
	}

	int rows() {
		return phone.list().getCount();
	}

	String row(int i) {
		AdapterView<?> list = phone.list();
		// A null convertView makes the adapter build a fresh row view for position i.
		return phone.texts(list.getAdapter().getView(i, null, list));
	}

	/** The first row of the shown list whose texts contain this. */
	int find(String text) {
		for (int i = 0; i < rows(); i++)
			if (row(i).contains(text)) return i;
		throw new AssertionError("no row with " + text + "\n" + phone.screen());
	}

	/** The activity the app asked for, taken before the phone opens it. */
	Intent started(View v) {
		// Robolectric's getNextStartedActivity takes the intent off the queue, so the phone never
		// opens it.
		v.performClick();
		return shadowOf(phone.app).getNextStartedActivity();
	}

	@Test
	public void historyListDetailsCallBackAndDeletes() throws Exception {
		// Five missed and five paid calls, four outgoing free calls, one unanswered, one incoming, one
		// message: 17 rows, more than one page of gethistory.
		// A call's rows reach the history once its end reaches the server, as the SIP server tells it.
		for (int i = 0; i < 5; i++) {
			// Bob pings ME and cancels, which leaves a missed call. ME's ping reply carries the
			// call's box in its second "|" field.
			post(BOB, "command", "ping", "destination", ME);
			post(BOB, "command", "cancelping");
			String box = post(ME, "command", "ping", "destination", BOB).split("\\|")[1];
			if (i < 4) phone.server.callEnded(ME, box, 0); // the last one Bob rejects
			post(ME, "command", "precall", "destination", PAID);
			phone.server.callEnded(ME, PAID, 0);
		}
		// Bob rejects the fifth ping from ME.
		post(BOB, "command", "rejectping");
		// Bob's answered ping, once ended, becomes ME's incoming call.
		phone.server.callEnded(BOB, post(BOB, "command", "ping", "destination", ME).split("\\|")[1], 0);
		post(BOB, "command", "msg", "destination", ME, "message", "Hi");
		login();
		phone.tap("History");
		// The message is not a call, so the list shows 16 of the 17 entries.
		assertEquals(16, rows());
		CursorAdapter calls = (CursorAdapter) phone.list().getAdapter();
		// Indexed by the calltype in column 1. Types 1 and 4 are missed, 2 is incoming, and 3 and
		// 8 are outgoing. The other slots expect no icon resource.
		int[] icons = { 0, R.drawable.bg_history_missed_call_icon, R.drawable.bg_history_incoming_icon, R.drawable.bg_history_outgoing_icon,
				R.drawable.bg_history_missed_call_icon, 0, 0, 0, R.drawable.bg_history_outgoing_icon };
		for (int i = 0; i < 16; i++) {
			ImageView icon = calls.getView(i, null, phone.list()).findViewById(R.id.call_type_icon);
			// CursorAdapter.getView moves the cursor to row i, so the cursor reads below match
			// this view.
			assertEquals(icons[calls.getCursor().getInt(1)], shadowOf(icon.getDrawable()).getCreatedFromResId());
			// Column 4 is the destination. Bob's rows begin with his contact name, and paid rows
			// begin with the bare number.
			assertTrue(row(i), row(i).startsWith(calls.getCursor().getString(4).equals(BOB) ? "Alice Archer | " + BOB : PAID));
		}

		Intent call = started(phone.itemView(phone.list(), find(PAID)).findViewById(R.id.call_icon));
		assertEquals("obvatia.intent.action.CALL", call.getAction());
		assertEquals("sip:" + PAID, call.getDataString());

		int incoming = 0;
		while (((Cursor) calls.getItem(incoming)).getInt(1) != 2) incoming++;
		phone.item(incoming);
		assertEquals("Alice Archer", phone.texts(phone.find("tvContactDetailsName")));
		assertEquals("Incoming free call", phone.texts(phone.find("type")));
		assertEquals("0 min 0 sec", phone.texts(phone.find("duration")));
		// Bob is already a contact, so his detail has no add-to-contacts row.
		assertFalse(phone.screen().contains("linearlayout_add_to_contacts"));
		phone.back();
		phone.item(find(PAID));
		assertEquals("Outgoing paid call", phone.texts(phone.find("type")));
		assertEquals("sip:" + PAID, started(phone.find("rlCallDetails")).getDataString());
		phone.tap("linearlayout_add_to_contacts");
		Intent add = phone.outside.get(phone.outside.size() - 1);
		assertEquals(Intent.ACTION_INSERT_OR_EDIT, add.getAction());
		assertEquals(PAID, add.getStringExtra(ContactsContract.Intents.Insert.PHONE));
		phone.back();

		phone.holdItem(find(PAID));
		phone.answer("Add to contacts");
		// One intent comes from the detail screen and one from the long-press menu.
		assertEquals(2, phone.outside.size());
		// The adapter's item id is the row's _id, which is later used to look the call up on the
		// server.
		int bob = find("Alice Archer"), deleted = (int) phone.list().getAdapter().getItemId(bob);
		phone.holdItem(bob);
		assertFalse(phone.screen().contains("Add to contacts"));
		phone.answer("Delete this call");
		assertEquals(15, rows());
		eventually(() -> {
			try {
				// Once the server has dropped the deleted call, history read from just before its
				// id no longer starts with that id.
				return !post(ME, "command", "gethistory", "id", String.valueOf(deleted - 1)).startsWith(deleted + "|");
			} catch (Exception e) {
				throw new RuntimeException(e);
			}
		});

		phone.menu("Delete all calls");
		phone.answer("Delete");
		assertTrue(phone.screen().contains("No calls yet."));
		eventually(() -> {
			try {
				// After every call is deleted, only the message survives on the server, stored as
				// calltype 14 with text "Hi".
				return serverHistory().matches("\\d+\\|14\\|.*\\|Hi\nOK\n");
			} catch (Exception e) {
				throw new RuntimeException(e);
			}
		});

		// A call stored in the SIP address form is called back at its user part.
		add(DBAdapter.getInstance(phone.app), 99, ME, 8, 1, "<sip:" + PAID + "@127.0.0.1>", 1);
		// The broadcast makes the history screen reload and pick up the row just added.
		phone.broadcast(new Intent("com.obvatia.ACTION.HISTORY_UPDATED"));
		phone.item(0);
		assertEquals("sip:" + PAID, started(phone.find("rlCallDetails")).getDataString());
	}

	@Test
	public void chatInboxViewNewMessageAndDeletes() throws Exception {
		post(BOB, "command", "msg", "destination", ME, "message", "Hi there");
		post(CAROL, "command", "msg", "destination", ME, "message", "From Carol");
		// The pause makes ME's message newer than the two received ones, so Bob's thread sorts
		// first.
		Phone.sleep(1100);
		post(ME, "command", "msg", "destination", BOB, "message", "Hello Bob");
		login();
		phone.tap("Free Chat");
		assertEquals(2, rows());
		// Unread threads are rendered bold. Bob's thread shows the newest message, ME's "Hello
		// Bob".
		assertTrue(row(0), row(0).matches("Alice Archer \\(bold\\) \\| .* \\| Hello Bob \\(bold\\)"));
		assertTrue(row(1), row(1).matches(CAROL + " \\(bold\\) \\| .* \\| From Carol \\(bold\\)"));

		phone.holdItem(0);
		assertFalse(phone.screen().contains("Add to contacts"));
		phone.answer("View");
		assertEquals("ObvatiaConversationView", phone.focused().getClass().getSimpleName());
		assertEquals(2, rows());
		phone.back();
		// Viewing a thread marks it read, so its bold goes away while Carol's stays.
		assertTrue(row(0), row(0).matches("Alice Archer \\| .* \\| Hello Bob"));
		assertTrue(row(1), row(1).contains("(bold)"));

		phone.menu("New message");
		assertTrue(row(0), row(0).startsWith("Alice Archer"));
		phone.item(0);
		assertEquals("Alice Archer", phone.texts(phone.find("textView_sender")));
		assertEquals(2, rows());
		phone.back();
		phone.back();
		// Each screen opened again leaves no receiver of the one it replaced.
		assertEquals(1, receivers(ObvatiaChatInbox.class));
		assertTrue(receivers(ObvatiaConversationView.class) <= 1);

		phone.holdItem(1);
		phone.answer("Add to contacts");
		// This is the first intent to leave the app in this test.
		assertEquals(CAROL, phone.outside.get(0).getStringExtra(ContactsContract.Intents.Insert.PHONE));
		phone.holdItem(1);
		phone.answer("Delete");
		assertTrue(phone.screen().contains("Delete this conversation?"));
		phone.answer("Delete");
		eventually(() -> rows() == 1);
		// Deleting a thread on the phone also removes it from the server.
		assertFalse(serverHistory().contains(CAROL));

		phone.menu("Delete all conversations");
		phone.answer("Delete");
		eventually(() -> phone.screen().contains("No conversations yet."));
		assertEquals("OK\n", serverHistory());
	}

	@Test
	public void conversationSendReceiveCopyDetailsAndDeletes() throws Exception {
		post(BOB, "command", "msg", "destination", ME, "message", "Hi there");
		login();
		phone.tap("Free Chat");
		phone.menu("New message");
		phone.item(0);
		phone.tap("button_sendMessage");
		assertEquals("Message is empty.", ShadowToast.getTextOfLatestToast());
		// An empty message only raises a toast and sends no push.
		assertTrue(phone.server.lastPush(BOB) == null);

		phone.type("editText_message", "How are you?");
		phone.tap("button_sendMessage");
		eventually(() -> rows() == 2);
		assertEquals("Message sent", ShadowToast.getTextOfLatestToast());
		assertTrue(phone.server.lastPush(BOB).startsWith(ME + "|msg|"));
		post(BOB, "command", "msg", "destination", ME, "message", "Fine, thanks");
		// A push tells the app that ME has new messages, so it fetches Bob's reply.
		phone.push(ME);
		eventually(() -> rows() == 3);
		for (int i = 0; i < 3; i++) {
			View balloons = phone.list().getAdapter().getView(i, null, phone.list());
			// Row 1 is ME's own message, which uses the user balloon. The other two rows are
			// Bob's.
			assertEquals(i == 1 ? View.VISIBLE : View.GONE, balloons.findViewById(R.id.user_balloon).getVisibility());
			assertEquals(i == 1 ? View.GONE : View.VISIBLE, balloons.findViewById(R.id.other_user_balloon).getVisibility());
		}
		assertTrue(row(2), row(2).startsWith("Fine, thanks"));

		phone.holdItem(2);
		phone.answer("Copy text");
		assertEquals("Fine, thanks", ((ClipboardManager) phone.app.getSystemService(Context.CLIPBOARD_SERVICE)).getText().toString());
		phone.holdItem(1);
		phone.answer("View details");
		// The details show the destination with a + in front of its 00 form.
		assertTrue(phone.screen(), phone.screen().contains("Type: Free text\nTo: +" + BOB + "\nSent: "));
		phone.back();

		phone.holdItem(2);
		phone.answer("Delete message");
		phone.answer("Delete");
		eventually(() -> rows() == 2);
		assertFalse(serverHistory().contains("Fine"));

		phone.tap("buttonDeleteConversation");
		assertTrue(phone.screen().contains("Delete this conversation?"));
		phone.answer("Delete");
		eventually(() -> rows() == 0);
		assertEquals("Delete conversation success", ShadowToast.getTextOfLatestToast());
		assertEquals("OK\n", serverHistory());
	}

	/**
	 * Inserts one history row with a chosen id and returns insertRecordsInDB's result. The message
	 * text is "m" plus the id.
	 */
	long add(DBAdapter db, int id, String user, int type, long time, String destination, int read) {
		ContentValues cv = new ContentValues();
		cv.put("_id", id);
		cv.put("username", user);
		cv.put("calltype", type);
		cv.put("timestamp", time);
		cv.put("destination", destination);
		cv.put("msg", "m" + id);
		cv.put("read", read);
		return db.insertRecordsInDB(DBAdapter.HISTORY_TABLENAME, null, cv);
	}

	/**
	 * Joins column 0 of every row with commas, such as "1,2,3", and closes the cursor.
	 */
	static String ids(Cursor c) {
		StringBuilder sb = new StringBuilder();
		while (c.moveToNext()) sb.append(sb.length() == 0 ? "" : ",").append(c.getLong(0));
		c.close();
		return sb.toString();
	}

	@Test
	public void databaseRulesForThreads() {
		DBAdapter db = DBAdapter.getInstance(phone.app);
		// Rows 1–3 are messages in Bob's thread (types 14 and 15) and row 4 is a call to him. Row
		// 5 belongs to another user, and rows 6–8 start three more threads.
		add(db, 1, ME, 14, 100, BOB, 1);
		add(db, 2, ME, 15, 200, BOB, 0);
		add(db, 3, ME, 14, 300, BOB, 0);
		add(db, 4, ME, 1, 400, BOB, 0);
		add(db, 5, "other", 14, 500, BOB, 0);
		add(db, 6, ME, 14, 150, "Obvatia", 0);
		add(db, 7, ME, 14, 160, "12345", 0);
		add(db, 8, ME, 14, 170, "912345", 0);

		// getConversation: "+Obvatia" is the pending thread, a long number matches on its last 10
		// digits in any prefix form, a short one exactly; only this user's messages, oldest first.
		assertEquals("1,2,3", ids(db.getConversation(ME, "+447700900222")));
		assertEquals("1,2,3", ids(db.getConversation(ME, "447700900222")));
		assertEquals("6", ids(db.getConversation(ME, "+Obvatia")));
		// Row 8's "912345" ends in 12345 but does not match, because short numbers must be equal.
		assertEquals("7", ids(db.getConversation(ME, "12345")));
		// Id 3 is the newest message with Bob. A thread with no messages gives 0.
		assertEquals(3, db.getLastMsgId(ME, "+447700900222"));
		assertEquals(0, db.getLastMsgId(ME, "+447700900333"));

		// getMessagesOverview: one row per thread, newest first, with the newest message; unread
		// counts the unread ones, isread is 1 only when all are read.
		Cursor o = db.getMessagesOverview(ME);
		assertTrue(o.moveToFirst());
		assertEquals(BOB, o.getString(o.getColumnIndex("destination")));
		assertEquals("m3", o.getString(o.getColumnIndex("msg")));
		// The counter includes messages only, so call row 4 is left out.
		assertEquals(3, o.getInt(o.getColumnIndex("counter")));
		assertEquals(2, o.getInt(o.getColumnIndex("unread")));
		assertEquals(0, o.getInt(o.getColumnIndex("isread")));
		// ME has four threads: Bob, Obvatia, 12345 and 912345.
		assertEquals(4, o.getCount());
		o.close();

		// markConversationAsRead: the thread as the conversation screen names it, nothing else.
		assertTrue(db.markConversationAsRead(ME, "+447700900222"));
		assertTrue(db.markConversationAsRead(ME, "+Obvatia"));
		o = db.getMessagesOverview(ME);
		while (o.moveToNext()) {
			boolean marked = o.getString(o.getColumnIndex("destination")).matches(BOB + "|Obvatia");
			assertEquals(marked ? 0 : 1, o.getInt(o.getColumnIndex("unread")));
			assertEquals(marked ? 1 : 0, o.getInt(o.getColumnIndex("isread")));
		}
		o.close();
		assertEquals(1, db.getMessagesOverview("other").getCount());

		// deleteOldMessagesByConversation keeps the newest messages up to the limit, and leaves
		// calls, other threads and other users alone; at or under the limit it deletes nothing.
		db.deleteOldMessagesByConversation(ME, BOB, 3);
		assertEquals("1,2,3", ids(db.getConversation(ME, BOB)));
		// A limit of 2 removes only the oldest message, id 1.
		db.deleteOldMessagesByConversation(ME, BOB, 2);
		assertEquals("2,3", ids(db.getConversation(ME, BOB)));
		// The call row to Bob survives trimming.
		assertEquals("4", ids(db.getCallLogs(ME)));
		assertEquals("6", ids(db.getConversation(ME, "+Obvatia")));
		assertEquals(1, db.getMessagesOverview("other").getCount());
	}
}
