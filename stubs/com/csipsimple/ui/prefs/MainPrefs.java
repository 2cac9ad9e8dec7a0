/*
 * Stand-in for the SIP library's settings screen, opened by the Settings menu item. It shows the
 * settings the app reads: the networks calls may go out on (the use_*_out keys of NetworkUtils),
 * stored in the default shared preferences, on by default.
 */
package com.csipsimple.ui.prefs;

import android.os.Bundle;
import android.preference.CheckBoxPreference;
import android.preference.PreferenceActivity;
import android.preference.PreferenceScreen;

public class MainPrefs extends PreferenceActivity {

	private static final String[][] NETWORKS = { { "use_wifi_out", "Calls over Wi-Fi" },
			{ "use_3g_out", "Calls over 3G" }, { "use_edge_out", "Calls over EDGE" },
			{ "use_gprs_out", "Calls over GPRS" } };

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		PreferenceScreen screen = getPreferenceManager().createPreferenceScreen(this);
		for (String[] network : NETWORKS) {
			CheckBoxPreference preference = new CheckBoxPreference(this);
			preference.setKey(network[0]);
			preference.setTitle(network[1]);
			preference.setDefaultValue(true);
			screen.addPreference(preference);
		}
		setPreferenceScreen(screen);
	}
}
