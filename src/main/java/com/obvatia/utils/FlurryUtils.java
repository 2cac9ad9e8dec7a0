package com.obvatia.utils;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.telephony.TelephonyManager;

import com.flurry.android.FlurryAgent;

import java.util.HashMap;

/**
 * In the startSession() method, we collect here the following:
 * NETWORK_OPERATOR_NAME, CONNECTION_TYPE, SIM_COUNTRY_CODE. 
 */

public class FlurryUtils {
	
	// TAG
	private static final String TAG = "FlurryUtils";
	
	// Keys used in the params Hashmap.
	private static final String PHONE_OPERATOR = "network operator name";
	private static final String NET_CONNECTION_TYPE = "network connection type";
	private static final String COUNTRY = "network country";
	private static final String NO_CONNECTION = "connection unavailable";
            
    private static final String FLURRY_APPLICATION_KEY = "YOUR_FLURRY_API_KEY";
    
    /*
     * EVENTS LIST *****************************
     */
    
    public static final String EVENT_BUY_CREDIT_REDIRECT = "buy_credit_redirect";
    public static final String EVENT_MSG_SENT = "msg_sent";
    public static final String EVENT_INVITE_SENT = "invite_sent";
    public static final String EVENT_P2P_CALL_START = "P2P_call_start";
    public static final String EVENT_P2P_CALL_END = "P2P_call_end";
    public static final String EVENT_PSTN_CALL_START = "pstn_call_start";
    public static final String EVENT_PSTN_CALL_END = "pstn_call_end";

    /*
     * =================================
     */
    
    
    /** Starts a Flurry session */
    public static void startSession(Context context) {
    	
    	FlurryAgent.onStartSession(context, FLURRY_APPLICATION_KEY);
        
        TelephonyManager telManager = (TelephonyManager) context
                .getSystemService(Context.TELEPHONY_SERVICE);
        
        /** Get network or phone operator name and store it */
        String networkOperatorName = telManager.getNetworkOperatorName();
        
        /** Getting the connection type and storing it */
        ConnectivityManager connectManager = (ConnectivityManager) context
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo netInfo = connectManager.getActiveNetworkInfo();
        String connectionType = NO_CONNECTION;
        if (netInfo != null) {
            // if phone is using a mobile network, returns more specific
            // information about the network type
            if (netInfo.getType() == ConnectivityManager.TYPE_MOBILE) {
                
            	int networkType = telManager.getNetworkType();
                connectionType = NetworkState.getState(networkType);
                // Newer network types (e.g. LTE) are not in NetworkState's table.
                if (connectionType == null)
                    connectionType = netInfo.getSubtypeName();
            }
            // else just put the network name
            else
                connectionType = netInfo.getTypeName();
        }
        
        /** ISO country code of the SIM */
        String country = telManager.getSimCountryIso();
        
        // Populate the Hashmap with network information
        HashMap<String, String> parameters = new HashMap<String, String>();
        parameters.put(PHONE_OPERATOR, networkOperatorName);
        parameters.put(NET_CONNECTION_TYPE, connectionType);
        parameters.put(COUNTRY, country);

        FlurryAgent.onEvent(context.getClass().getSimpleName(), parameters);
    
    } // End of startSession()
    
	/** Stops a Flurry Session */
	public static void stopSession(Context context) {
		FlurryAgent.onEndSession(context);
	}
    
	public static void setEvent(String event) {
		FlurryAgent.onEvent(event);
	}
	
	/** 
	 * Used ONLY to distinguish between P2P calls and calls
	 * through the Gateway (PSTN)
	 * */
	public static void setStartCallEvent(String destinationNumber) {
		
		String flurryEvent;
		
		if (destinationNumber.startsWith("P2P")) {
			flurryEvent = EVENT_P2P_CALL_START;
		} else  {
			flurryEvent = EVENT_PSTN_CALL_START;
		}
		
		com.csipsimple.utils.Log.d(TAG, "setStartCallEvent() -> flurryEvent: " + flurryEvent);

		setEvent(flurryEvent);

	}
	
} // End of Class
