/*
 * Stand-in for the SIP library's per-account number filters (rules that block, force or rewrite
 * numbers). This app stores no filter rules, so with the empty rule set every number may be
 * called, none is forced, and numbers are dialed as typed.
 */
package com.csipsimple.models;

import com.csipsimple.api.SipProfile;
import com.obvatia.csipsimple.db.DBAdapter;

public class Filter {

	public static boolean isCallableNumber(SipProfile account, String number, DBAdapter db) {
		return true;
	}

	public static boolean isMustCallNumber(SipProfile account, String number, DBAdapter db) {
		return false;
	}

	public static String rewritePhoneNumber(SipProfile account, String number, DBAdapter db) {
		return number;
	}
}
