// Stand-in for the phone's contacts provider (authority com.android.contacts): contacts and their
// data rows (phones, IM/SIP entries, photos) in a small in-memory SQLite db, answering the URIs the
// app reads (contacts with filter and sort, contacts/#/photo, data, data/phones, phone_lookup/NUMBER).
// Any change notifies the observers of the contacts, as on a phone.
package com.obvatia.stubs;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.provider.ContactsContract;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.telephony.PhoneNumberUtils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Queries match the URI to a kind, add its id or MIME type to the caller's selection, and read a
 * contacts view or a data view over an in-memory SQLite database; phone lookups instead compare
 * every phone row in Java. Unlike the phone's provider, which keeps contacts in a database file,
 * everything here is lost whenever the provider is recreated.
 */
public class ContactsProvider extends ContentProvider {
	public static final String AUTHORITY = ContactsContract.AUTHORITY;
	private static final int CONTACTS = 1, CONTACT = 2, PHOTO = 3, DATA = 4, DATUM = 5, PHONES = 6, PHONE = 7, LOOKUP = 8;
	private static final UriMatcher URIS = new UriMatcher(UriMatcher.NO_MATCH);
	static {
		URIS.addURI(AUTHORITY, "contacts", CONTACTS);
		URIS.addURI(AUTHORITY, "contacts/#", CONTACT);
		URIS.addURI(AUTHORITY, "contacts/#/photo", PHOTO);
		URIS.addURI(AUTHORITY, "data", DATA);
		URIS.addURI(AUTHORITY, "data/#", DATUM);
		URIS.addURI(AUTHORITY, "data/phones", PHONES);
		URIS.addURI(AUTHORITY, "data/phones/#", PHONE);
		URIS.addURI(AUTHORITY, "phone_lookup/*", LOOKUP);
	}

	private SQLiteDatabase db;

	@Override
	public boolean onCreate() {
		db = SQLiteDatabase.create(null);
		db.execSQL("CREATE TABLE people (_id INTEGER PRIMARY KEY AUTOINCREMENT, display_name TEXT, starred INTEGER DEFAULT 0)");
		StringBuilder cols = new StringBuilder();
		for (int i = 1; i <= 15; i++) cols.append(", data").append(i).append(i == 15 ? " BLOB" : " TEXT");
		db.execSQL("CREATE TABLE data (_id INTEGER PRIMARY KEY AUTOINCREMENT, contact_id INTEGER, mimetype TEXT, is_primary INTEGER DEFAULT 0" + cols + ")");
		db.execSQL("CREATE VIEW contacts AS SELECT people.*, EXISTS (SELECT 1 FROM data WHERE contact_id = people._id AND mimetype = '"
				+ Phone.CONTENT_ITEM_TYPE + "') AS has_phone_number, (SELECT _id FROM data WHERE contact_id = people._id AND mimetype = '"
				+ ContactsContract.CommonDataKinds.Photo.CONTENT_ITEM_TYPE + "') AS photo_id FROM people");
		db.execSQL("CREATE VIEW data_view AS SELECT data.*, contact_id AS raw_contact_id, display_name FROM data JOIN people ON people._id = contact_id");
		return true;
	}

	/**
	 * Stores a contact with its numbers (the first one mobile, the others work) without telling the
	 * observers: contacts already on the phone. Changes through the resolver do tell them.
	 */
	public long addContact(String name, String... numbers) {
		ContentValues v = new ContentValues();
		v.put("display_name", name);
		long id = db.insert("people", null, v);
		for (int i = 0; i < numbers.length; i++) db.insert("data", null, phoneRow(id, numbers[i], i == 0 ? Phone.TYPE_MOBILE : Phone.TYPE_WORK));
		return id;
	}

	public static ContentValues phoneRow(long contactId, String number, int type) {
		ContentValues v = new ContentValues();
		v.put("contact_id", contactId);
		v.put("mimetype", Phone.CONTENT_ITEM_TYPE);
		v.put(Phone.NUMBER, number);
		v.put(Phone.TYPE, type);
		return v;
	}

	@Override
	public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sortOrder) {
		int match = URIS.match(uri);
		if (match == LOOKUP) return lookup(uri.getLastPathSegment(), projection);
		List<String> where = new ArrayList<>();
		List<String> values = new ArrayList<>();
		if (match == CONTACT || match == DATUM || match == PHONE) {
			where.add("_id = ?");
			values.add(uri.getLastPathSegment());
		} else if (match == PHOTO) {
			where.add("contact_id = ?");
			values.add(uri.getPathSegments().get(1));
		}
		if (match == PHONES || match == PHONE) where.add("mimetype = '" + Phone.CONTENT_ITEM_TYPE + "'");
		if (match == PHOTO) where.add("mimetype = '" + ContactsContract.CommonDataKinds.Photo.CONTENT_ITEM_TYPE + "'");
		if (selection != null) where.add("(" + selection + ")");
		if (args != null) values.addAll(Arrays.asList(args));
		// The phone's own collation of names; a case-blind one plays it here.
		String order = sortOrder == null ? null : sortOrder.replace("COLLATE LOCALIZED", "COLLATE NOCASE");
		Cursor c = db.query(match == CONTACTS || match == CONTACT ? "contacts" : "data_view", projection,
				where.isEmpty() ? null : String.join(" AND ", where), values.toArray(new String[0]), null, null, order);
		c.setNotificationUri(getContext().getContentResolver(), uri);
		return c;
	}

	/** The contacts having a phone number equal to the given one, as the phone compares numbers. */
	private Cursor lookup(String number, String[] projection) {
		String[] cols = projection != null ? projection : new String[] { "_id", "display_name", "number", "type", "label" };
		MatrixCursor out = new MatrixCursor(cols);
		Cursor c = db.rawQuery("SELECT contact_id AS _id, display_name, data1 AS number, data2 AS type, data3 AS label FROM data_view WHERE mimetype = ?",
				new String[] { Phone.CONTENT_ITEM_TYPE });
		while (c.moveToNext()) {
			if (!PhoneNumberUtils.compare(number, c.getString(2))) continue;
			Object[] row = new Object[cols.length];
			for (int i = 0; i < cols.length; i++) {
				int k = c.getColumnIndex(cols[i]);
				row[i] = k < 0 ? null : c.getString(k);
			}
			out.addRow(row);
		}
		c.close();
		return out;
	}

	/** Writes go to the contacts or the data rows as a whole (contacts, data). */
	private String table(Uri uri) {
		int match = URIS.match(uri);
		if (match == CONTACTS) return "people";
		if (match == DATA) return "data";
		// Single-row URIs such as data/# are refused here, while the phone's provider also updates
		// and deletes through them.
		throw new IllegalArgumentException("Not writable here: " + uri);
	}

	@Override
	public Uri insert(Uri uri, ContentValues values) {
		long id = db.insert(table(uri), null, values);
		changed();
		return ContentUris.withAppendedId(uri, id);
	}

	@Override
	public int update(Uri uri, ContentValues values, String selection, String[] args) {
		int n = db.update(table(uri), values, selection, args);
		changed();
		return n;
	}

	@Override
	public int delete(Uri uri, String selection, String[] args) {
		int n = db.delete(table(uri), selection, args);
		changed();
		return n;
	}

	private void changed() {
		getContext().getContentResolver().notifyChange(ContactsContract.Contacts.CONTENT_URI, null);
	}

	@Override
	public String getType(Uri uri) {
		switch (URIS.match(uri)) {
			case CONTACTS: return ContactsContract.Contacts.CONTENT_TYPE;
			case CONTACT: return ContactsContract.Contacts.CONTENT_ITEM_TYPE;
			case PHONES: return Phone.CONTENT_TYPE;
			case PHONE: return Phone.CONTENT_ITEM_TYPE;
			default: return null;
		}
	}
}
