/*
 * Stand-in for the SIP library's settings screen, opened by the Settings menu item.
 */
package com.csipsimple.ui.prefs;

import android.preference.PreferenceActivity;

public class MainPrefs extends PreferenceActivity {
}
