package com.obvatia.csipsimple.utils.contacts;

import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Build;

import java.util.ArrayList;

/**
 * Access to the phone's contacts, through ContactsContract from API level 5 on
 * (ContactsUtils5) and through the legacy Contacts provider below (ContactsUtils3).
 */
public abstract class ContactsWrapper {
	private static ContactsWrapper instance;

	public static synchronized ContactsWrapper getInstance() {
		if (instance == null) {
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ECLAIR) {
				instance = new ContactsUtils5();
			} else {
				instance = new ContactsUtils3();
			}
		}
		return instance;
	}

	public abstract Bitmap getContactPhoto(Context ctxt, Uri uri, Integer defaultResource);

	public abstract ArrayList<Phone> getPhoneNumbers(Context ctxt, String id);

	public abstract Cursor getContactsCursor(ContentResolver resolver, String filter);

	public abstract Cursor getPhoneNumbersCursor(ContentResolver resolver, String contactId);

	public abstract Cursor getContactByPhoneCursor(ContentResolver resolver, String phoneNumber);

	public abstract String[] getContactsProjection();

	/**
	 * The phone number column comes first.
	 */
	public abstract String[] getPhonesProjection();

	public abstract int getPhoneTypeResource(int phoneType);

	public abstract Intent createAddContactIntent(String number);

	/**
	 * Reads the number from the phone row the contact picker returned and hands it to the
	 * listener; nothing is handed over when the row has no number.
	 */
	public void treatContactPickerPositiveResult(Context ctxt, Intent data,
			OnPhoneNumberSelected listener) {
		Uri uri = data == null ? null : data.getData();
		if (uri == null) {
			return;
		}
		Cursor c = ctxt.getContentResolver().query(uri, getPhonesProjection(), null, null, null);
		if (c == null) {
			return;
		}
		try {
			if (c.moveToFirst() && c.getString(0) != null) {
				listener.onTrigger(c.getString(0));
			}
		} finally {
			c.close();
		}
	}

	public interface OnPhoneNumberSelected {
		public void onTrigger(String phone);
	}

	/**
	 * A number of a contact with its type, e.g. "2" for mobile, or "sip".
	 */
	public static class Phone {
		private final String number;
		private final String type;

		public Phone(String number, String type) {
			this.number = number;
			this.type = type;
		}

		public String getNumber() {
			return number;
		}

		public String getType() {
			return type;
		}
	}
}
