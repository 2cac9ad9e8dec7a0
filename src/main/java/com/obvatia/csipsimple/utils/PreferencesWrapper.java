package com.obvatia.csipsimple.utils;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import com.obvatia.ui.ObvatiaConstants;

import java.util.HashMap;

/**
 * Typed access to the application's default shared preferences. A key never written reads as
 * its default below, else false, 0 or null. Writing a null string removes the key.
 */
public class PreferencesWrapper {

	private static final HashMap<String, Boolean> BOOLEAN_DEFAULTS = new HashMap<String, Boolean>();
	private static final HashMap<String, String> STRING_DEFAULTS = new HashMap<String, String>();
	static {
		// Calls may go out on every network type until the settings say otherwise.
		BOOLEAN_DEFAULTS.put("use_3g_out", true);
		BOOLEAN_DEFAULTS.put("use_gprs_out", true);
		BOOLEAN_DEFAULTS.put("use_edge_out", true);
		BOOLEAN_DEFAULTS.put("use_wifi_out", true);

		// A balance never fetched is unknown.
		STRING_DEFAULTS.put("BALANCE_VALUE", ObvatiaConstants.OBVATIA_UNKNOWN_BALANCE);
	}

	private SharedPreferences prefs;

	public PreferencesWrapper(Context aContext) {
		prefs = PreferenceManager.getDefaultSharedPreferences(aContext);
	}

	public String getPreferenceStringValue(String key) {
		return prefs.getString(key, STRING_DEFAULTS.get(key));
	}

	public void setPreferenceStringValue(String key, String value) {
		prefs.edit().putString(key, value).commit();
	}

	public boolean getPreferenceBooleanValue(String key) {
		Boolean def = BOOLEAN_DEFAULTS.get(key);
		return prefs.getBoolean(key, def != null && def);
	}

	public void setPreferenceBooleanValue(String key, boolean value) {
		prefs.edit().putBoolean(key, value).commit();
	}

	public int getPreferenceIntegerValue(String key) {
		return prefs.getInt(key, 0);
	}

	public void setPreferenceIntegerValue(String key, int value) {
		prefs.edit().putInt(key, value).commit();
	}

	public void setPreferenceFloatValue(String key, float value) {
		prefs.edit().putFloat(key, value).commit();
	}

	/**
	 * Stores a codec's priority, e.g. "GSM/8000/1" under "codec_priority_GSM/8000/1".
	 */
	public void setCodecPriority(String codecName, String priority) {
		setPreferenceStringValue("codec_priority_" + codecName, priority);
	}
}
