/*
 * Stand-in for the SIP library's API-level helpers.
 */
package com.csipsimple.utils;

import android.content.Context;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Build;
import android.provider.Contacts;
import android.provider.ContactsContract;

import java.util.List;

public class Compatibility {

	public static int getApiLevel() {
		return Build.VERSION.SDK_INT;
	}

	public static boolean isCompatible(int apiLevel) {
		return Build.VERSION.SDK_INT >= apiLevel;
	}

	/**
	 * A pick intent over phone number rows; the result's data is the picked number's row.
	 */
	public static Intent getContactPhoneIntent() {
		Intent intent = new Intent(Intent.ACTION_PICK);
		if (isCompatible(Build.VERSION_CODES.ECLAIR)) {
			intent.setData(ContactsContract.CommonDataKinds.Phone.CONTENT_URI);
		} else {
			intent.setData(Contacts.Phones.CONTENT_URI);
		}
		return intent;
	}

	/**
	 * The activities that place a call to a tel: number.
	 */
	public static List<ResolveInfo> getIntentsForCall(Context ctxt) {
		return ctxt.getPackageManager().queryIntentActivities(
				new Intent(Intent.ACTION_CALL, Uri.fromParts("tel", "", null)), 0);
	}
}
