/*
 * Robolectric tests that drive the app through a simulated phone and its account server, and read
 * back its screens, outgoing intents, SMS and pushes. Each test builds a fresh Phone, and stop()
 * closes it after the test. The screen tests first call login(), which leaves the app on the
 * Contacts list once the server has marked Alice as a user. The last test skips the UI and calls
 * DBAdapter directly on rows it inserts.
 */
package com.obvatia;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.ContentValues;
import android.content.Intent;
import android.provider.ContactsContract;
import android.widget.AdapterView;
import android.widget.TextView;

import com.obvatia.db.DBAdapter;
import com.obvatia.entity.ObvatiaPhone;
import com.obvatia.ui.ObvatiaConversationView;
import com.obvatia.ui.ObvatiaWelcome;
import com.obvatia.utils.ObvatiaPreferencesWrapper;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Hashtable;
import java.util.List;
import java.util.function.BooleanSupplier;

/** Contacts (list, filter, detail), contact sync and SMS invites, on the phone's sample contacts. */
@RunWith(RobolectricTestRunner.class)
public class ContactsTest {
	private final Phone phone = new Phone();
	/**
	 * The flags read here are the ones the app sets on the same application: contacts changed and
	 * last bulk check succeeded.
	 */
	private final ObvatiaPreferencesWrapper prefs = new ObvatiaPreferencesWrapper(phone.app);

	@After
	public void stop() {
		phone.stop();
	}

	/**
	 * The number is typed without its +44 prefix. The final wait holds until the app's check
	 * against the server has tagged Alice, so every test starts from a settled list.
	 */
	private void login() {
		phone.server.addUser("+447700900111", "secret1", "me@example.com", true);
		phone.launch();
		phone.tap("button_login");
		phone.type("editText_phone_number", "7700900111");
		phone.type("editText_password", "secret1");
		phone.tap("button_login");
		until(() -> phone.top() instanceof ObvatiaWelcome);
		phone.tap("Contacts");
		until(() -> rows().contains("Alice Archer (Obvatia user)"));
	}

	/**
	 * Polls at most 60 times with a 100 ms sleep and a settle each time, about six seconds. The
	 * last check fails with the screen dump as its message.
	 */
	private void until(BooleanSupplier done) {
		for (int i = 0; i < 60 && !done.getAsBoolean(); i++) {
			Phone.sleep(100);
			phone.settle();
		}
		assertTrue(phone.screen(), done.getAsBoolean());
	}

	/**
	 * Each entry is phone.texts of one item view, whose parts are joined as in "Mobile |
	 * 07700900333".
	 */
	private List<String> rows() {
		AdapterView<?> list = phone.list();
		List<String> out = new ArrayList<>();
		for (int i = 0; i < list.getCount(); i++) out.add(phone.texts(phone.itemView(list, i)));
		return out;
	}

	private String text(String key) {
		return String.valueOf(((TextView) phone.find(key)).getText());
	}

	@Test
	public void contactsListFilterSwitchDetailAndItsActions() {
		login();
		assertEquals(Arrays.asList("Alice Archer (Obvatia user)", "Bob Baker", "Carol Clark"), rows());
		// "Bob Baker" has no "ar" and drops out of the filtered list.
		phone.type("etSearchContactField", "ar");
		assertEquals(Arrays.asList("Alice Archer (Obvatia user)", "Carol Clark"), rows());
		// The filter is cleared before switching lists, so the Obvatia-only view below is not also
		// filtered.
		phone.type("etSearchContactField", "");
		phone.menu("Obvatia contacts");
		assertEquals(Arrays.asList("Alice Archer (Obvatia user)"), rows());
		phone.menu("All contacts");
		assertEquals(3, rows().size());

		phone.tap("ibAddContact");
		// The add button leaves the app, so its intent is the last one in phone.outside.
		Intent add = phone.outside.get(phone.outside.size() - 1);
		assertEquals(Intent.ACTION_INSERT_OR_EDIT, add.getAction());
		assertEquals(ContactsContract.Contacts.CONTENT_ITEM_TYPE, add.getType());

		// Item 1 is Bob, who is not a user, so his detail offers an invite and lists both of his
		// numbers.
		phone.item(1);
		assertEquals("Bob Baker", text("tvContactDetailsName"));
		assertEquals("Invite to Obvatia", text("tvaction"));
		assertEquals(Arrays.asList("Mobile | 07700900333", "Work | 020-7946-0018"), rows());
		phone.back();
		// Carol's check, held up at the server, ends after Bob's detail was opened: Bob's stays.
		phone.server.addUser("+33612345678", "secret3", "carol@example.com", true);
		// Holding the server's monitor keeps Carol's check from completing while the detail
		// screens open and close.
		synchronized (phone.server) {
			phone.item(2);
			phone.back();
			phone.item(1);
		}
		// Contact id 3 is Carol. Once her number is stored, her check has finished, and Bob's
		// detail must still be showing.
		until(() -> DBAdapter.getInstance(phone.app).getObvatiaContactNumber(3) != null);
		assertEquals("Bob Baker", text("tvContactDetailsName"));
		assertEquals("Invite to Obvatia", text("tvaction"));
		phone.back();
		phone.item(0);
		assertEquals("+447700900222", text("tvContactDetailsNumber"));
		phone.tap("llchat");
		assertTrue(phone.focused() instanceof ObvatiaConversationView);
		assertEquals("Alice Archer", text("textView_sender"));
		phone.tap("Contacts");
		phone.item(0);
		assertEquals("Call Free with Obvatia", text("tvaction"));
		// For a user, the action starts a free call. The callee gets a push that begins with the
		// caller's number in 00 form and "conf".
		phone.tap("llaction");
		until(() -> phone.server.lastPush("+447700900222") != null);
		assertTrue(phone.server.lastPush("+447700900222").startsWith("00447700900111|conf|"));
	}

	@Test
	public void syncRetriesAfterAFailureAndAChangedContactSyncsOnResume() {
		login();
		assertFalse(prefs.isNativeContactsDirectoryChanged());
		phone.server.addUser("+447700900555", "secret5", "dave@example.com", true);
		// With the server down, the bulk check that the new contact triggers fails.
		phone.server.down = true;
		phone.saveContact("Dave Dunn", "+447700900555");
		assertTrue(prefs.isNativeContactsDirectoryChanged());
		// Leaving Contacts and returning makes the app act on the changed flag.
		phone.tap("Dialer");
		phone.tap("Contacts");
		until(() -> !prefs.isCheckbulkOperationSuccess());
		// Dave comes fourth and is not tagged, because his check failed.
		assertEquals("Dave Dunn", rows().get(3));

		phone.server.down = false;
		phone.waitFor(10); // the retry comes 10 seconds later
		until(() -> rows().contains("Dave Dunn (Obvatia user)"));
		// A successful retry clears the changed flag.
		assertFalse(prefs.isNativeContactsDirectoryChanged());
		phone.tap("Free Chat");
		phone.menu("New message");
		// The New message list shows only users.
		assertEquals(Arrays.asList("Alice Archer (Obvatia user)", "Dave Dunn (Obvatia user)"), rows());
	}

	@Test
	public void invitesGoBySmsFromTheDetailTheChooserAndMoresForm() {
		login();
		phone.item(1);
		phone.tap("llaction");
		until(() -> phone.dialog() != null && !(phone.dialog() instanceof android.app.ProgressDialog));
		assertTrue(phone.screen().contains("Your invitation SMS has been sent."));
		// The SMS goes to Bob's mobile in plain international digits: 07700900333 loses its 0 and
		// gains 44, giving 447700900333.
		assertTrue(phone.server.lastSms("447700900333").startsWith("+447700900111 invites you"));
		phone.answer("OK");

		phone.item(1);
		phone.tap("Invite to Obvatia");
		// The work number 020-7946-0018 becomes 442079460018 in the same way, with its dashes
		// removed.
		until(() -> phone.server.lastSms("442079460018") != null && phone.dialog() != null && !(phone.dialog() instanceof android.app.ProgressDialog));
		phone.answer("OK");

		phone.tap("More");
		phone.item(0);
		// Letters make the number invalid, and the form shows an error.
		phone.type("phone_number", "12ab");
		phone.tap("invite_button");
		assertEquals("Please enter a valid phone number.", text("invite_error"));
		phone.type("phone_number", "07700900444");
		phone.tap("invite_button");
		until(() -> phone.server.lastSms("447700900444") != null);
		phone.answer("OK");
		phone.item(0);
		phone.tap("select_contact_button");
		phone.pick(3);
		// The picked contact's number fills the field as stored, and its SMS goes to 33612345678.
		assertEquals("+33612345678", text("phone_number"));
		phone.tap("invite_button");
		until(() -> phone.server.lastSms("33612345678") != null);
	}

	@Test
	public void obvatiaLookupRules() {
		DBAdapter db = DBAdapter.getInstance(phone.app);
		// The id serves as both _id and contactid. Row 7 is a user and row 8 is not.
		db.insertRecordsInDB("MOBYLERPHONE", null, row(7, "+447700900222", 1));
		db.insertRecordsInDB("MOBYLERPHONE", null, row(8, "07700900333", 0));
		// Longer than 10 digits: the last 10 match, whatever the prefix.
		assertTrue(db.isObvatia("00447700900222", null));
		// Up to 10: the whole number must be equal; a non-user's row does not count.
		assertFalse(db.isObvatia("7700900222", null));
		assertFalse(db.isObvatia("07700900333", null));
		// By id, any row counts.
		assertTrue(db.isObvatia("+15550001111", "8"));
		assertFalse(db.isObvatia("+15550001111", "9"));

		assertEquals("+447700900222", db.getObvatiaContactNumber(7));
		assertNull(db.getObvatiaContactNumber(8));

		// The result is built from the phone's contacts and keyed by contact id as a string, so
		// each contact keeps a single number.
		Hashtable<String, ObvatiaPhone> numbers = db.prepareNumbersForCheckbulk(phone.app, "");
		assertEquals(3, numbers.size());
		assertEquals("+447700900222", numbers.get("1").number);
		assertEquals("Alice Archer", numbers.get("1").parent.displayName);
		// Keyed by contact: of Bob's two numbers the last one stays.
		assertEquals("020-7946-0018", numbers.get("2").number);
	}

	/**
	 * Builds one MOBYLERPHONE row. Its display name is "n" plus the id, and the last column sets
	 * the user mark.
	 */
	private static ContentValues row(int id, String number, int isObvatia) {
		ContentValues cv = new ContentValues();
		cv.put("_id", id);
		cv.put("contactid", id);
		cv.put("phonenumber", number);
		cv.put("display_name", "n" + id);
		cv.put("ismobyler", isObvatia);
		return cv;
	}
}
