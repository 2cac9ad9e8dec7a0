package com.obvatia.ui;

/**
 * Interface of shared constants. ObvatiaConversationView implements it so that names such as
 * MSG_OUTBOUND can be used without a prefix.
 */
public interface ObvatiaConstants {

	// ------------------------------
	// Obvatia Tabs
	// ------------------------------
	String DIALER_TAB_LABEL = "Dialer";
	String DIALER_TAB_TAG = "dialer_tab";

	String HISTORY_TAB_LABEL = "History";
	String HISTORY_TAB_TAG = "history_tab";

	String CONTACTS_TAB_LABEL = "Contacts";
	String CONTACTS_TAB_TAG = "contacts_tab";
	
	String FREE_CHAT_LABEL = "Free Chat";
	String FREE_CHAT_TAB_TAG = "free_chat_tab";

	String MORE_TAB_LABEL = "More";
	String MORE_TAB_TAG = "more_tab";
	
	String BUY_CREDITS_URL = "https://shop.example/myaccount/buycredit.php";
	
	String FACEBOOK_SHARE_URL = "http://www.app.example";
	String OBVATIA_FACEBOOK_APPID = "YOUR_FACEBOOK_APP_ID";

	
	//NOTIFICATION VIBRATE
	String MSG_NOTIFICATION_VIBRATE = "pref_key_msg_vibrate";
    /**
     * Preference keys. Each value has to match the key under which the setting is stored.
     */
    String MSG_NOTIFICATION_VIBRATE_WHEN = "pref_key_msg_vibrateWhen";
	
	// ------------------------------
	// Email regex pattern
	// ------------------------------
	String EMAIL_PATTERN = "^[_A-Za-z0-9-]+(\\.[_A-Za-z0-9-]+)*@[A-Za-z0-9]+(\\.[A-Za-z0-9]+)*(\\.[A-Za-z]{2,})$";

	//case1. MSG Activity
  	public static final String SHOW_MESSAGE = "show_message";
  	//case2. Call Log Activity
  	public static final String SHOW_CALLS = "show_calls";

	// ------------------------------
	// Obvatia quick actions
	// ------------------------------
  	public static final String OBVATIA_ACTION_CALL = "obvatia.intent.action.CALL";
	String NUMBER_TO_CALL = "NUMBER_TO_CALL";
	
	// ------------------------------
	// Obvatia Call types
	// ------------------------------
	int P2P_MISSED = 1; // Missed call received
	/**
	 * Numeric call-type codes. Keep each value unchanged, because stored rows and comparisons
	 * elsewhere depend on these exact numbers.
	 */
	int P2P_INBOUND = 2; // Call received
	int P2P_OUTBOUND = 3; // Call dialed
	int P2P_UNANSWERED = 4;
	
	int PSTN_OUTBOUND = 8;
	int PSTN_UNANSWERED = 9;
	
	/**
	 * The conversation view also compares the calltype column to the string "15". Changing
	 * MSG_OUTBOUND means changing that place too.
	 */
	int MSG_OUTBOUND  = 15; // Message sent
	int MSG_INBOUND = 14; // Message received
	
	int SMS_OUTBOUND = 12;
	

	enum UserStatus {
		UNREGISTERED, OBVATIA
	}

	enum AlertEnum {
		ALERT_TYPE_CALL, ALERT_TYPE_CONFERENCE, ALERT_TYPE_MISSED,ALERT_TYPE_MESSAGE
	}
	
	public static final String OBVATIA_ALERT_TYPE_CALL = "call";
	public static final String OBVATIA_ALERT_TYPE_CONFERENCE = "conf";
	public static final String OBVATIA_ALERT_TYPE_MISSED = "missed";
	public static final String OBVATIA_ALERT_TYPE_MESSAGE = "msg";

	enum PingStatus {
		P2PV2, P2P, ERROR
	}

	// ------------------------------
	// Obvatia BACKEND methods
	// ------------------------------
	public static final String OBVATIA_GET_HISTORY_BUSY = "get_history_busy";
	public static final String OBVATIA_CHECKBULK_BUSY = "checkbulk_busy";
	public static final String OBVATIA_GET_HISTORY_SUCCESS = "history_success";
	public static final String OBVATIA_CHECKBULK_SUCCESS = "checkbulk_success";

	// ------------------------------
	// Obvatia send intent constants
	// ------------------------------
	public static final String OBVATIA_FREE_CALL = "P2P";
	public static final String OBVATIA_FREE_CALL_V2A = "P2PV2A";
	public static final String OBVATIA_FREE_CALL_V2B = "P2PV2B";
	String OBVATIA_AUTO_ANSWER = "obvatia_should_auto_answer";
	public static final String OBVATIA_TARIFF_VALUE = "tariff_value";

	// ------------------------------
	// Obvatia enums
	// ------------------------------
	public enum TariffError {
		UNKNOWN_CREDENTIALS, LOW_BALANCE, DESTINATION_NOT_ALLOWED, UNKNOWN_ERROR
	};

	/**
	 * This is a boxed Double, so arithmetic and comparisons unbox it.
	 */
	public static final Double OBVATIA_BALANCE_TRESHOLD = 0.25;
	/**
	 * This value is shown in place of a balance. It is not a number, so parsing it as a Double
	 * throws NumberFormatException.
	 */
	public static final String OBVATIA_UNKNOWN_BALANCE = "-.--";

	// C2DM specific
	String C2DM_REGISTRATION_ID = "c2dm_registration_id";
	String C2DM_SENDER_ROLE_ID = "sender.account@mail.example";

}
