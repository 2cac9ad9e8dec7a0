/*
 * Static helpers that normalise and validate phone-number strings, look up contacts and their
 * numbers through the contacts wrapper singleton, and inspect SIP call state. Each contact lookup
 * opens a cursor from the wrapper, reads the id and display-name columns (or the number and type
 * columns), and closes the cursor before returning plain entity objects. The call helpers take the
 * array of call sessions from the SIP service, pick a live one, and turn its remote contact into a
 * displayable number with any P2PV2A or P2PV2B marker removed. isInSipCall also writes its answer
 * into the preferences wrapper, so that stored flag reflects the last check.
 */
package com.obvatia.utils;

import android.app.ActivityManager;
import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.os.RemoteException;
import android.provider.ContactsContract;
import android.telephony.TelephonyManager;
import android.text.TextUtils;

import com.csipsimple.api.ISipService;
import com.csipsimple.api.SipCallSession;
import com.csipsimple.api.SipUri;
import com.obvatia.csipsimple.utils.contacts.ContactsWrapper;
import com.obvatia.entity.ObvatiaContact;
import com.obvatia.entity.ObvatiaPhone;

import java.util.ArrayList;
import java.util.concurrent.ConcurrentHashMap;
import java.util.regex.Pattern;

public class PhoneUtils {
	public static final String TAG = PhoneUtils.class.getSimpleName();
	public static final String CONTACT_ID = "_id";
	public static final String CONTACT_DISPLAY_NAME = "display_name";
	/**
	 * Group 1 captures an optional, optionally quoted display name before the URI. Group 2
	 * captures the user part between "sip:" or "sips:" and "@". For example, "\"Ann\"
	 * <sip:123@host>" gives "Ann" and "123".
	 */
	public static final String SIP_URI_PATTERN = "^(?:\")?([^<\"]*)(?:\")?[ ]*(?:<)?sip(?:s)?:([^@]*)@[^>]*(?:>)?";
	/**
	 * Accepts an optional leading "+" or "00" followed by at least three characters from digits,
	 * '-', '(' and ')'. Pattern.matches requires the whole string to fit, so any space or letter
	 * fails it. For example, "+44-20" matches and "12" does not.
	 */
	public static final String PHONE_PATTERN = "^(\\+|0{2})?[0-9-())]{3,}";

	/**
	 * Returns a digits-only form in which a leading "+" becomes "00" and every other non-digit is
	 * dropped. For example, "+44 (20) 7" becomes "0044207". Null or empty input returns null.
	 */
	public static String formatPhone (String phoneNumber) {
		if (TextUtils.isEmpty(phoneNumber)) return null;

		String result = phoneNumber.replaceFirst("^\\+", "00");
		result = result.replaceAll("\\D", "");

		return result;
	}

	/**
	 * Unlike formatPhone, this keeps a leading "+" as it is. For example, "+1 (555) 01" gives
	 * "+155501". Null or empty input returns null.
	 */
	public static String trimPhone (String phoneNumber) {
		if (TextUtils.isEmpty(phoneNumber)) return null;

		StringBuilder result = new StringBuilder();

		// keep only a leading plus and the digits
		boolean hasInitialPlus = phoneNumber.startsWith("+");

		if (hasInitialPlus) {
			result.append("+");
		}

		for (int i = 0; i < phoneNumber.length(); i++) {
			if (Character.isDigit(phoneNumber.charAt(i))) result.append(phoneNumber.charAt(i));
		}

		return result.toString();
	}

	/**
	 * Returns whatever TelephonyManager.getLine1Number reports for the SIM, which may be null when
	 * the number is unavailable.
	 */
	public static String getSimNumber(final Context ctx) {
		TelephonyManager tm = (TelephonyManager) ctx
		.getSystemService(Context.TELEPHONY_SERVICE);
		String phoneNumber = tm.getLine1Number();
		
		return phoneNumber;
	}
	
	/**
	 * Pattern.matches throws NullPointerException when phoneNumber is null.
	 */
	public static boolean isValidPhone (String phoneNumber) {
		return Pattern.matches(PHONE_PATTERN, phoneNumber);
	}
	
	/**
	 * Reads every row of the wrapper's contacts cursor with an empty filter and keys each contact
	 * by its id. If an id repeats, only the last row's display name is kept.
	 */
	public static ConcurrentHashMap<Integer, ObvatiaContact> getContacts(final ContentResolver contentResolver) {
		ConcurrentHashMap<Integer, ObvatiaContact> contactsList = new ConcurrentHashMap<Integer, ObvatiaContact>();

		Cursor cursor = getContactsCursor(contentResolver, "");

		while (cursor.moveToNext()) {
			int id = cursor.getInt(cursor.getColumnIndex(CONTACT_ID));
			String displayName = cursor.getString(cursor.getColumnIndex(CONTACT_DISPLAY_NAME));

			contactsList.put(id, new ObvatiaContact(id, displayName));
		}

		if (cursor != null){
			cursor.close();
		}

		return contactsList;
	}
	
	/**
	 * The caller owns the returned cursor and must close it.
	 */
	public static Cursor getContactsCursor (final ContentResolver contentResolver, final String filter) {
		Cursor result = null;

		ContactsWrapper contactsWrapper = ContactsWrapper.getInstance();
		result = contactsWrapper.getContactsCursor(contentResolver, filter);

		return result;
	}

	/**
	 * Builds one ObvatiaPhone per row of the contact's phone cursor, in cursor order. The
	 * projection array is only used to name the NUMBER and TYPE columns for index lookup; it is
	 * not passed to any query.
	 */
	public static ArrayList<ObvatiaPhone> getContactPhones (ContentResolver contentResolver, String contactId) {
		ContactsWrapper contactsWrapper = ContactsWrapper.getInstance();

		Cursor phonesCursor = contactsWrapper.getPhoneNumbersCursor(contentResolver, contactId);

		String [] projection = new String [] {
				ContactsContract.CommonDataKinds.Phone.NUMBER,
				ContactsContract.CommonDataKinds.Phone.TYPE
		};


		ArrayList<ObvatiaPhone> contactPhones = new ArrayList<ObvatiaPhone>();

		while (phonesCursor.moveToNext()) {
			String number = phonesCursor.getString(phonesCursor.getColumnIndex(projection[0]));
			int type = phonesCursor.getInt(phonesCursor.getColumnIndex(projection[1]));

			ObvatiaPhone phone = new ObvatiaPhone(number, type);

			contactPhones.add(phone);
		}

		if (phonesCursor != null){
			phonesCursor.close();
		}

		return contactPhones;
	}

	/**
	 * When the first query finds no row and the number starts with "00", a second query runs with
	 * that prefix stripped. So "0044207" can also match a contact stored as "44207". Returns null
	 * when neither query finds a row.
	 */
	public static ObvatiaContact findContactByPhone (ContentResolver resolver, String phone) {
		ObvatiaContact result = null;

		Cursor firstPhones = ContactsWrapper.getInstance().getContactByPhoneCursor(resolver, phone);
		Cursor phones = firstPhones;

		// retry without the international "00" prefix
		if (!firstPhones.moveToFirst() && phone.startsWith("00")) {
			phone = phone.replaceFirst("^00", "");

			phones = ContactsWrapper.getInstance().getContactByPhoneCursor(resolver, phone);
		}

		// Only the first matching row is used, even when several contacts share the number.
		if (phones.moveToFirst()) {
			int id = phones.getInt(firstPhones.getColumnIndex(CONTACT_ID));
			String displayName = phones.getString(firstPhones.getColumnIndex(CONTACT_DISPLAY_NAME));

			result = new ObvatiaContact(id, displayName);
		}

		if (firstPhones != null) firstPhones.close();
		if (phones != null) phones.close();

		return result;
	}

	/**
	 * Maps a phone TYPE value to a string resource id; PhonesArrayAdapter passes this id straight
	 * to setText.
	 */
	public static int getPhoneTypeResource (int type) {
		ContactsWrapper contactsWrapper = ContactsWrapper.getInstance();
		return contactsWrapper.getPhoneTypeResource(type);
	}
	
	/**
	 * Falls back to the number itself when no contact matches or the matched name is empty, so a
	 * non-empty phone never yields an empty name.
	 */
	public static String getNameForContact (Context ctx, String phone) {
		ObvatiaContact contact = findContactByPhone(ctx.getContentResolver(), phone);

		String displayName = phone;

		if (contact != null) {
			displayName = contact.displayName;
		}

		if (TextUtils.isEmpty(displayName)) displayName = phone;

		return displayName;
	}

	/**
	 * Removes "<sip:" and ">" and keeps the text before the first "@". For a P2PV2A or P2PV2B user
	 * part, it removes the marker and then the last five characters. For example,
	 * "<sip:P2PV2Aann12345@host>" gives "ann". If fewer than five characters remain after the
	 * marker, substring throws. ctx is not used.
	 */
	public static String parseContactNameForNumber (Context ctx, String remoteNumber) {

		String [] parts = remoteNumber.replace("<sip:", "").replace(">", "").split("@");

		String name = parts[0];

		if (name.contains("P2PV2A")) {
			name = name.replace("P2PV2A", "");

			name = name.substring(0, name.length() - 5);
		}
		else if (name.contains("P2PV2B")) {
			name = name.replace("P2PV2B", "");

			name = name.substring(0, name.length() - 5);
		}

		return name;
	}
	/**
	 * Keeps the text before the first space, then drops every double quote and every "P2P"
	 * occurrence. For example, "\"P2Pann\" <sip:x@y>" gives "ann".
	 */
	public static String parseContactNameForNumberWithIP (Context ctx, String remoteNumber) {

		String [] parts = remoteNumber.split(" ");

		String rawContactName = parts[0].replace("\"", "");
		rawContactName = rawContactName.replace("P2P", "");

		return rawContactName;
	}
	
	/**
	 * Adds "+" unless the number already starts with "00". So "4420" becomes "+4420", while
	 * "004420" is returned unchanged. Null input throws.
	 */
	public static String formatNumberFromCursor (String phoneNumber) {
		if (!phoneNumber.startsWith("00")) {
			return "+" + phoneNumber;
		}
		
		return phoneNumber;
	}
	
	/**
	 * Compares each running service's class name with the SIP service's fully qualified name.
	 * Integer.MAX_VALUE asks for the full list of running services.
	 */
	public static boolean isSipServiceRunning (Context ctx) {
		boolean result = false;

		ActivityManager manager = (ActivityManager) ctx.getSystemService(Context.ACTIVITY_SERVICE);
		for (ActivityManager.RunningServiceInfo service : manager.getRunningServices(Integer.MAX_VALUE)) {
			if ("com.obvatia.csipsimple.service.SipService".equals(service.service.getClassName())) {
				result = true;
				break;
			}
		}
		return result;
	}

	/**
	 * A call counts as active when any session is in a state other than INVALID, NULL or
	 * DISCONNECTED. A RemoteException is printed and treated as no calls. A null service returns
	 * false without touching the preferences.
	 */
	public static boolean isInSipCall (ISipService service, ObvatiaPreferencesWrapper obvatiaPrefs) {
		boolean result = false;

		if (service == null) {
			return result;
		}

		SipCallSession[] calls = null;

		try {
			calls = service.getCalls();
		} catch (RemoteException e) {
			e.printStackTrace();
		}

		if (calls != null) {

			for( SipCallSession callInfo : calls ) {
				switch (callInfo.getCallState()) {
				case SipCallSession.InvState.INVALID :
				case SipCallSession.InvState.NULL :
				case SipCallSession.InvState.DISCONNECTED :
					break;
				default : {
					result = true;
					break;
				}
				}
			}
		}

		// remember whether a SIP call is active
		obvatiaPrefs.setIsInSipCall(result);

		return result;
	}

	/**
	 * Returns the first session whose state is not NULL or DISCONNECTED, or null if there is none.
	 * Unlike isInSipCall, an INVALID session counts as current here.
	 */
	public static SipCallSession getCurrentCallInfo (SipCallSession[] calls) {
		SipCallSession result = null;

		if (calls == null) {
			return result;
		}

		for (SipCallSession callInfo : calls) {
			switch (callInfo.getCallState()) {
			case SipCallSession.InvState.NULL :
			case SipCallSession.InvState.DISCONNECTED :
				break;
			default : {
				result = callInfo;
				break;
			}
			}

			// The break inside the switch only leaves the switch, so this check is what ends the
			// loop at the first match.
			if (result != null) break;
		}

		return result;
	}

	/**
	 * SipUri turns the remote contact into its simple display form. The same marker removal and
	 * five-character trim as in parseContactNameForNumber then applies, but only when the marker
	 * is a prefix. Returns null for a null session or a null remote contact.
	 */
	public static String getRemoteNumber (SipCallSession callInfo) {
		String formattedNumber = null;

		if (callInfo != null) {
			String remoteContact = callInfo.getRemoteContact();

			if (remoteContact != null) {
				formattedNumber = SipUri.getDisplayedSimpleContact(remoteContact);

				if (formattedNumber.startsWith("P2PV2A")) {
					formattedNumber = formattedNumber.replace("P2PV2A", "");

					formattedNumber = formattedNumber.substring(0, formattedNumber.length() - 5);
				}
				else if (formattedNumber.startsWith("P2PV2B")) {
					formattedNumber = formattedNumber.replace("P2PV2B", "");

					formattedNumber = formattedNumber.substring(0, formattedNumber.length() - 5);
				}

				Log.d(TAG, "getRemoteNumber() -> formatted number: " + formattedNumber);
			}
		}

		return formattedNumber;
	}
}
