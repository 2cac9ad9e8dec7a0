/*
 * Implements the ContactsWrapper lookups against the legacy android.provider.Contacts tables,
 * where a person row and its phone rows are linked by PERSON_ID. The cursor methods return
 * provider cursors shaped by getContactsProjection and getPhonesProjection, which the caller reads
 * and closes. getPhoneNumbers instead reads its whole cursor into Phone objects and closes it
 * itself. getPhoneTypeResource turns the TYPE of those phone rows into a string resource, and
 * createAddContactIntent hands a number to the platform contact editor.
 */
package com.obvatia.csipsimple.utils.contacts;

import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.CursorWrapper;
import android.graphics.Bitmap;
import android.net.Uri;
import android.provider.Contacts;
import android.text.TextUtils;

import com.csipsimple.utils.Log;
import com.obvatia.R;

import java.util.ArrayList;

public class ContactsUtils3 extends ContactsWrapper {

	@Override
	public Bitmap getContactPhoto(Context ctxt, Uri uri, Integer defaultResource) {

		Bitmap img = null;

		try {
			// The default resource is passed as the placeholder image, and an
			// IllegalArgumentException is logged and leaves the result null instead of
			// propagating.
			img = Contacts.People.loadContactPhoto(ctxt, uri, defaultResource,
					null);
		} catch (IllegalArgumentException e) {
			Log.w("Contact3", "Failed to find contact photo");
		}

		return img;
	}

	@Override
	public ArrayList<Phone> getPhoneNumbers(Context ctxt, String id) {

		ArrayList<Phone> phones = new ArrayList<Phone>();

		// Selects every column of the phone rows whose PERSON_ID equals id, with the id bound as
		// an argument rather than concatenated into the SQL.
		Cursor pCur = ctxt.getContentResolver().query(Contacts.Phones.CONTENT_URI, null,
				Contacts.Phones.PERSON_ID + " = ?", new String[] { id }, null);

		while (pCur.moveToNext()) {
			// TYPE is read with getString, so the numeric type code reaches Phone as text.
			phones.add(new Phone(pCur.getString(pCur
					.getColumnIndex(Contacts.Phones.NUMBER)), pCur.getString(pCur
					.getColumnIndex(Contacts.Phones.TYPE))));
		}
		pCur.close();

		return phones;
	}

	@Override
	public Cursor getContactsCursor(ContentResolver resolver, String filter) {
		String src_field = Contacts.People.DISPLAY_NAME;
		String src_sortOrder = src_field + " COLLATE LOCALIZED ASC";
		// A person with no primary phone row fails this test, so contacts without any number never
		// appear in the list.
		String selection = "primary_phone > 0";
		String[] selectionArgs = null;
		if (!TextUtils.isEmpty(filter)) {
			// The filter is bound through ? and wrapped in %, so it matches anywhere in the name:
			// filter "an" becomes "%an%" and matches both "Anna" and "Dan".
			selection += " AND " + src_field + " LIKE ?";
			selectionArgs = new String[] { "%" + filter + "%" };
		}
		return resolver.query(Contacts.People.CONTENT_URI,
				getContactsProjection(), selection, selectionArgs, src_sortOrder);
	}

	@Override
	public Cursor getPhoneNumbersCursor(ContentResolver resolver,
			String contactId) {
		// Only NUMBER and TYPE are returned for the person's phone rows, in that column order.
		return resolver.query(Contacts.Phones.CONTENT_URI, getPhonesProjection(), 
				Contacts.Phones.PERSON_ID + " = ?", new String[] { contactId }, null);		
	}
	
	@Override
	public Cursor getContactByPhoneCursor(ContentResolver resolver,
			String phoneNumber) {
		// The number becomes a path segment, so it is URI-encoded to keep "+" or "#" from changing
		// the URI.
		// A phone row's _id is not its person's: the person id is read under the _id name.
		return new CursorWrapper(resolver.query(Uri.withAppendedPath(
				Contacts.Phones.CONTENT_FILTER_URL, Uri.encode(phoneNumber)),
				new String[] { Contacts.Phones.PERSON_ID,
						Contacts.People.DISPLAY_NAME, Contacts.Phones.NUMBER },
				null, null, null)) {
			// Any column name other than _ID passes through unchanged.
			@Override
			public int getColumnIndex(String columnName) {
				return super.getColumnIndex(Contacts.People._ID.equals(columnName) ? Contacts.Phones.PERSON_ID : columnName);
			}
		};
	}

	@Override
	public String[] getContactsProjection() {
		return new String[] { Contacts.People._ID, Contacts.People.DISPLAY_NAME };
	}

	@Override
	public final String[] getPhonesProjection() {
		return new String[] { Contacts.Phones.NUMBER, Contacts.Phones.TYPE };
	}

	@Override
	public int getPhoneTypeResource(int phoneType) {
		// Codes not listed below keep the generic call_other string.
		int phoneTypeResource = R.string.call_other;
		switch (phoneType) {
		case Contacts.PhonesColumns.TYPE_CUSTOM:
			phoneTypeResource = R.string.call_custom;
			break;
		case Contacts.PhonesColumns.TYPE_HOME:
			phoneTypeResource = R.string.call_home;
			break;
		case Contacts.PhonesColumns.TYPE_MOBILE:
			phoneTypeResource = R.string.call_mobile;
			break;
		case Contacts.PhonesColumns.TYPE_WORK:
			phoneTypeResource = R.string.call_work;
			break;
		case Contacts.PhonesColumns.TYPE_FAX_WORK:
			phoneTypeResource = R.string.call_fax_work;
			break;
		case Contacts.PhonesColumns.TYPE_FAX_HOME:
			phoneTypeResource = R.string.call_fax_home;
			break;
		case Contacts.PhonesColumns.TYPE_PAGER:
			phoneTypeResource = R.string.call_pager;
			break;
		}

		return phoneTypeResource;
	}

	@Override
	public Intent createAddContactIntent(String number) {
		// Insert-or-edit lets the user create a new person or add the number to an existing one,
		// and the MIME type picks the legacy person editor.
		Intent intent = new Intent(Intent.ACTION_INSERT_OR_EDIT);
		intent.setType(Contacts.People.CONTENT_ITEM_TYPE);
		// With a null or empty number the editor opens without a prefilled phone; otherwise the
		// number is prefilled as a mobile number.
		if (!TextUtils.isEmpty(number)) {
			intent.putExtra(Contacts.Intents.Insert.PHONE, number);
			intent.putExtra(Contacts.Intents.Insert.PHONE_TYPE,
					Contacts.PhonesColumns.TYPE_MOBILE);
		}
		// This flag drops the editor from the task when the task is reset, so relaunching from the
		// launcher does not land back in it.
		intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_WHEN_TASK_RESET);
		return intent;
	}

}
