/*
 * Implements the same ContactsWrapper lookups against ContactsContract, where a contact and its
 * data rows (phones, IM entries) are linked by CONTACT_ID. getPhoneNumbers merges two queries, the
 * contact's phone rows and its IM rows whose custom protocol is "sip", so SIP addresses are listed
 * alongside ordinary numbers. The cursor methods return provider cursors shaped by
 * getContactsProjection and getPhonesProjection, which the caller reads and closes.
 * getPhoneTypeResource maps each phone TYPE code to a string resource.
 */
package com.obvatia.csipsimple.utils.contacts;

import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.provider.ContactsContract;
import android.provider.ContactsContract.CommonDataKinds;
import android.provider.ContactsContract.CommonDataKinds.Im;
import android.provider.ContactsContract.Contacts;
import android.provider.ContactsContract.Data;
import android.provider.ContactsContract.PhoneLookup;
import android.text.TextUtils;

import com.csipsimple.utils.Log;
import com.obvatia.R;

import java.io.InputStream;
import java.util.ArrayList;

public class ContactsUtils5 extends ContactsWrapper {


	@Override
	public Bitmap getContactPhoto(Context ctxt, Uri uri, Integer defaultResource) {
		// Nothing is substituted when no photo is decoded, so the method returns null in that
		// case.
		InputStream photoStream = ContactsContract.Contacts.openContactPhotoInputStream(ctxt.getContentResolver(), uri);
        Bitmap img = BitmapFactory.decodeStream(photoStream);
        if(img!=null)
        	Log.d("Contacts5","Success! Photo Bitmap ready to load");
        return img;
	}

	@Override
	public ArrayList<Phone> getPhoneNumbers(Context ctxt, String id) {
		ArrayList<Phone> phones = new ArrayList<Phone>();

		// For phone rows DATA1 holds the number and DATA2 the type code, both read below as
		// strings.
		Cursor pCur = ctxt.getContentResolver().query(
				CommonDataKinds.Phone.CONTENT_URI, 
				null, 
				CommonDataKinds.Phone.CONTACT_ID + " = ?", 
				new String[] { id },
				null);

		while (pCur.moveToNext()) {
			phones.add(new Phone(
					pCur.getString(pCur.getColumnIndex(CommonDataKinds.Phone.DATA1)), 
					pCur.getString(pCur.getColumnIndex(CommonDataKinds.Phone.DATA2))));
		}
		pCur.close();

		// SIP addresses stored as custom-protocol IM entries
		pCur = ctxt.getContentResolver().query(
				Data.CONTENT_URI, 
				null, 
				CommonDataKinds.Phone.CONTACT_ID + " = ? AND " + Data.MIMETYPE + " = ?", 
				new String[] { id, Im.CONTENT_ITEM_TYPE },
				null);
		
		// A row is kept only when its protocol is PROTOCOL_CUSTOM and its custom name equals "sip"
		// ignoring case. An entry named "SIP" qualifies, while a standard-protocol IM entry is
		// skipped.
		while (pCur.moveToNext()) {
			if(pCur.getInt(pCur.getColumnIndex(Im.PROTOCOL)) == Im.PROTOCOL_CUSTOM &&
					pCur.getString(pCur.getColumnIndex(Im.CUSTOM_PROTOCOL)).equalsIgnoreCase("sip")) {
				// The IM address in DATA1 becomes the number, and the literal "sip" is used as its
				// type.
				phones.add(new Phone(
						pCur.getString(pCur.getColumnIndex(CommonDataKinds.Phone.DATA1)), 
						"sip"));
			}
		}
		pCur.close();

		return phones;
	}

	@Override
	public Cursor getContactsCursor(ContentResolver resolver, String filter) {
		String src_field = Contacts.DISPLAY_NAME;
		String src_sortOrder = src_field + " COLLATE LOCALIZED ASC";
		// Only contacts with at least one phone row pass, so a contact whose only address is a SIP
		// IM entry is left out of this list.
		String selection = Contacts.HAS_PHONE_NUMBER + " = 1";
		String[] selectionArgs = null;
		if (!TextUtils.isEmpty(filter)) {
			// The filter is bound and wrapped in wildcards: "li" becomes "%li%" and matches
			// "Alice" anywhere in the display name.
			selection += " AND " + src_field + " LIKE ?";
			selectionArgs = new String[] { "%" + filter + "%" };
		}
		return resolver.query(Contacts.CONTENT_URI, 
				getContactsProjection(), selection, selectionArgs, src_sortOrder);
	}

	@Override
	public Cursor getPhoneNumbersCursor(ContentResolver resolver, String contactId) {
		// Returns one row per phone of the contact, with DATA1 (number) first and DATA2 (type)
		// second.
		return resolver.query(CommonDataKinds.Phone.CONTENT_URI, getPhonesProjection(), 
				CommonDataKinds.Phone.CONTACT_ID + " = ?", new String[] { contactId }, null);		
	}

	@Override
	public Cursor getContactByPhoneCursor(ContentResolver resolver, String phoneNumber) {
		// PhoneLookup's _ID is already the contact id, so, unlike the legacy lookup, no column
		// renaming is needed.
		return resolver.query(
				Uri.withAppendedPath(PhoneLookup.CONTENT_FILTER_URI,
						Uri.encode(phoneNumber)),
						new String[] {
								PhoneLookup._ID,
								PhoneLookup.DISPLAY_NAME,
								PhoneLookup.NUMBER
						}, 
						null, 
						null, 
						null);
	}

	@Override
	public String[] getContactsProjection() {
		return new String[] { 
				Contacts._ID, 
				Contacts.DISPLAY_NAME };
	}

	@Override
	public String[] getPhonesProjection() {
		// Contacts._ID is the plain "_id" name, which on the phone table is the data row's own id,
		// not the contact id.
		return new String[] { 
				CommonDataKinds.Phone.DATA1, 
				CommonDataKinds.Phone.DATA2, 
				Contacts._ID };
	}

	@Override
	public int getPhoneTypeResource(int phoneType) {
		
		// Codes not listed below, such as TYPE_OTHER, keep the generic call_other string.
		int phoneTypeResource = R.string.call_other;

		switch (phoneType) {
		case CommonDataKinds.Phone.TYPE_ASSISTANT:
			phoneTypeResource = R.string.call_assistant;
			break;
		case CommonDataKinds.Phone.TYPE_CALLBACK:
			phoneTypeResource = R.string.call_callback;
			break;
		case CommonDataKinds.Phone.TYPE_CAR:
			phoneTypeResource = R.string.call_car;
			break;
		case CommonDataKinds.Phone.TYPE_COMPANY_MAIN:
			phoneTypeResource = R.string.call_company_main;
			break;
		case CommonDataKinds.Phone.TYPE_CUSTOM:
			phoneTypeResource = R.string.call_custom;
			break;
		case CommonDataKinds.Phone.TYPE_FAX_HOME:
			phoneTypeResource = R.string.call_fax_home;
			break;
		case CommonDataKinds.Phone.TYPE_FAX_WORK:
			phoneTypeResource = R.string.call_fax_work;
			break;
		case CommonDataKinds.Phone.TYPE_HOME:
			phoneTypeResource = R.string.call_home;
			break;
		case CommonDataKinds.Phone.TYPE_ISDN:
			phoneTypeResource = R.string.call_isdn;
			break;
		case CommonDataKinds.Phone.TYPE_MAIN:
			phoneTypeResource = R.string.call_main;
			break;
		case CommonDataKinds.Phone.TYPE_MMS:
			phoneTypeResource = R.string.call_mms;
			break;
		case CommonDataKinds.Phone.TYPE_MOBILE:
			phoneTypeResource = R.string.call_mobile;
			break;
		case CommonDataKinds.Phone.TYPE_OTHER_FAX:
			phoneTypeResource = R.string.call_other_fax;
			break;
		case CommonDataKinds.Phone.TYPE_PAGER:
			phoneTypeResource = R.string.call_pager;
			break;
		case CommonDataKinds.Phone.TYPE_RADIO:
			phoneTypeResource = R.string.call_radio;
			break;
		case CommonDataKinds.Phone.TYPE_TELEX:
			phoneTypeResource = R.string.call_telex;
			break;
		case CommonDataKinds.Phone.TYPE_TTY_TDD:
			phoneTypeResource = R.string.call_tty_tdd;
			break;
		case CommonDataKinds.Phone.TYPE_WORK:
			phoneTypeResource = R.string.call_work;
			break;
		case CommonDataKinds.Phone.TYPE_WORK_MOBILE:
			phoneTypeResource = R.string.call_work_mobile;
			break;
		case CommonDataKinds.Phone.TYPE_WORK_PAGER:
			phoneTypeResource = R.string.call_work_pager;
			break;
		}

		return phoneTypeResource;
	}

	@Override
	public Intent createAddContactIntent(String number) {
		// Opens the contact editor in insert-or-edit mode; a non-empty number is prefilled as
		// mobile, and the flag removes the editor from the task when the task is reset.
		Intent intent = new Intent(Intent.ACTION_INSERT_OR_EDIT);
		intent.setType(Contacts.CONTENT_ITEM_TYPE);
		if (!TextUtils.isEmpty(number)) {
			intent.putExtra(ContactsContract.Intents.Insert.PHONE, number);
			intent.putExtra(ContactsContract.Intents.Insert.PHONE_TYPE, CommonDataKinds.Phone.TYPE_MOBILE);
		}
		intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_WHEN_TASK_RESET);
		return intent;
	}

}
