/*
 * Reads the device's active network from the connectivity service and either checks it against
 * stored outgoing-call preferences or names its kind as a short string. Both methods query the
 * system afresh on each call and keep no state of their own.
 */
package com.obvatia.utils;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import com.obvatia.csipsimple.utils.PreferencesWrapper;

public class NetworkUtils {

    public static final String TAG = NetworkUtils.class.getSimpleName();

    /**
     * Returns false when there is no active network. A mobile network passes only if the 3g, gprs
     * and edge preferences are all true, Wi-Fi passes only if use_wifi_out is true, and any other
     * network type passes.
     */
    public static boolean checkNetworkTypeIfValidForCall(Context context) {

        ConnectivityManager cm = (ConnectivityManager) context
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = cm.getActiveNetworkInfo();
        PreferencesWrapper prefs = new PreferencesWrapper(context);
        if (info != null) {
            if (info.getType() == ConnectivityManager.TYPE_MOBILE) {
                // 3g
                Log.w(TAG, "3g is on? " + prefs.getPreferenceBooleanValue("use_3g_out"));
                Log.w(TAG, "gprs is on? " + prefs.getPreferenceBooleanValue("use_gprs_out"));
                Log.w(TAG, "edge is on? " + prefs.getPreferenceBooleanValue("use_edge_out"));
                // For example, with 3g and edge on but gprs off, every mobile connection gives
                // false.
                if (prefs.getPreferenceBooleanValue("use_3g_out")
                        && prefs.getPreferenceBooleanValue("use_gprs_out")
                        && prefs.getPreferenceBooleanValue("use_edge_out")) {
                    return true;
                } else {
                    Log.w(TAG, "current mobile network connection is disabled");
                    return false;
                }


            } else if (info.getType() == ConnectivityManager.TYPE_WIFI) {
                Log.w(TAG, "WIFI is on? " + prefs.getPreferenceBooleanValue("use_wifi_out"));
                if (prefs.getPreferenceBooleanValue("use_wifi_out")) {
                    return true;
                } else {
                    Log.w(TAG, "wifi is disabled");
                    return false;
                }
            }
            // Other connection types are always allowed
            return true;
        }
        return false;
    }

    /**
     * Yields "" when no network is active or its type is neither mobile nor Wi-Fi, so callers
     * should test for empty rather than null.
     */
    public static String getCurrentNetworkConnectionType(Context context) {
        ConnectivityManager cm = (ConnectivityManager) context
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = cm.getActiveNetworkInfo();
        String type = "";
        if (info != null) {

            switch (info.getType()) {

                case ConnectivityManager.TYPE_MOBILE:
                    type = "3g/edge/gprs";
                    break;
                case ConnectivityManager.TYPE_WIFI:
                    type = "wifi";
                    break;
            }
        }
        return type;
    }
}
