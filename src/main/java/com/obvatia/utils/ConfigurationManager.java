/*
 * Shared string constants for the whole app: webservice result keys, shared-preference keys,
 * intent action names used between the call, push, chronometer and SIP service parts, and
 * call-type values. It also has one helper that can redirect server URLs to another host. A
 * broadcast only reaches a receiver, and a preference value is only read back, when both sides use
 * the exact same string, so changing a value here changes it for every use at once.
 */
package com.obvatia.utils;

/**
 * Collection of values required to be used on several places through the app. 
 */
public class ConfigurationManager {

	/**
	 * The given server address, or, when the system property obvatia.server is set (e.g.
	 * "http://127.0.0.1:8080"), its path and query on that server instead.
	 */
	public static String serverUrl(String url) {
		String server = System.getProperty("obvatia.server");
		return server == null ? url : server + url.replaceFirst("^[a-z]+://[^/?]*", "");
	}

	/** Values for the webservices part of the application */
	public static final String WS_RESULT_CAUSE = "RESULT_CAUSE";
	public static final String WS_RESULT_SUCCESS = "RESULT_SUCCESS";

	public static final String WS_HISTORY_LAST_ID = "HISTORY_LAST_ID";

	/** Shared preferences keys */
	public static final String KEY_KEEP_ALIVE = "com.obvatia.KEEP_ALIVE";

	public static final String KEY_PING_WEBSERVICE_CALLED = "com.obvatia.KEY_PING_WEBSERVICE_CALLED";
	public static final String KEY_PUSH_SHOWN = "com.obvatia.KEY_PUSH_SHOWN";

	/**
	 * Stored under a string that ends in KEY_USER_DID_NOT_RESPOND, not under the constant's name,
	 * so code that reads raw preference keys must use this value.
	 */
	public static final String KEY_USER_NOT_RESPONDED_ON_NOTIFICATION = "com.obvatia.KEY_USER_DID_NOT_RESPOND";

	/**
	 * Holds a different string from KEY_PUSH_RECEIVED_TIME_KEY, which ends in KEY_TIME_DIFFERENCE,
	 * so the two are separate preference entries.
	 */
	public static final String KEY_PUSH_RECEIVED_TIMESTAMP = "com.obvatia.KEY_TIMESTAMP";

	public static final String KEY_SHOW_CALL_LOGS_NEXT_TIME = "obvatia_show_call_logs_next_time";
	public static final String KEY_SHOW_CHAT_VIEW_NEXT_TIME = "obvatia_show_chat_view_next_time";

	/**
	 * A separate entry from KEY_OBVATIA_ACTIVATED, whose value is different.
	 */
	public static final String OBVATIA_ACTIVATED = "ACCOUNT_ACTIVATED";

	public static final String OBVATIA_CALLER = "obvatia_caller";

	public static final String KEY_USER_ISLOGGEDIN = "USER_ISLOGGEDIN";
	public static final String KEY_USER_PASSWORD = "USER_PASSWORD";
	public static final String KEY_BALANCE_VALUE = "BALANCE_VALUE";

	public static final String KEY_USER_NAME = "USER_NAME";
	public static final String KEY_USER_EMAIL = "USER_EMAIL";

	public static final String KEY_BALANCE_LAST_CHECK = "BALANCE_LAST_CHECK";

	/** Flag denoting if user has activated its account **/
	public static final String ACCOUNT_SIGNUP_VERIFIED = "ACCOUNT_VERIFIED";
	public static final String KEY_USER_SIGNUP_STAGE = "USER_SIGNUP_STAGE";
	/**
	 * Differs from ACCOUNT_SIGNUP_VERIFIED ("ACCOUNT_VERIFIED"), so a value written under one key
	 * is not read back under the other.
	 */
	public static final String KEY_USER_SIGNUP_VERIFIED = "USER_SIGNUP_VERIFIED";
	public static final String SHOW_CALLS = "show_calls";
	public static final String SHOW_MESSAGE = "show_message";

	/**
	 * Keys used for database synchronization of obvatia registered contacts
	 */
	public static final String FLAG_NATIVE_CONTACTS_CHANGED = "NATIVE_CONTACTS_CHANGED";
	/**
	 * A different string from FLAG_NATIVE_CONTACTS_CHANGED, so the two never match each other as
	 * keys.
	 */
	public static final String NATIVE_CONTACTS_CHANGED = "CONTACTS_CHANGED";

	// ////////////////////////////////////////////
	// Values used for push notifications and XTIFY
	// ////////////////////////////////////////////
	public static final String KEY_NUMBER_TO_CALL = "NUMBER_TO_CALL";
	public static final String KEY_OBVATIA_CONTACT_ID = "OBVATIA_CONTACT_ID";
	public static final String KEY_REGISTRATION_TIMER = "obvatia_registration_timer";
	public static final String KEY_CALL_STATE = "obvatia_call_state";
	public static final String KEY_OBVATIA_ACTIVATED = "obvatia_activated";
	public static final String KEY_OBVATIA_FIRST_RUN = "OBVATIA_FIRST_RUN";
	public static final String KEY_DTMF = "obvatia_dtmf";
	public static final String KEY_IN_SIP_CALL = "OBVATIA_IN_SIP_CALL";
	public static final String PUSH_NOTIFICATION_REGISTER_SUCCESS = "com.obvatia.key.PUSH_NOTIFICATION_REGISTER_SUCCESS";
	public static final String PUSH_NOTIFICATION_KEY = "com.obvatia.key.PUSH_NOTIFICATION_KEY";
	public static final String VALUE_C2DM_SENDER_ID = "push.sender@mail.example";
	public static final String ACTION_PING_RESULT = "com.obvatia.action.PING";
	public static final String ACTION_UPDATE_TARIFF = "com.obvatia.action.UPDATE_TARIFF";
	public static final String ACTION_NOTIFY_INCOMING_CALL = "com.obvatia.action.NOTIFY_INCOMING_CALL";
	public static final String ACTION_NOTIFY_MISSED_CALL = "com.obvatia.action.NOTIFY_MISSED_CALL";
	public static final String ACTION_MISSED_CALL = "com.obvatia.action.MISSED_CALL";
	public static final String ACTION_PLACE_FREE_CALL = "com.obvatia.action.PLACE_FREE_CALL";
	/**
	 * Has no com.obvatia prefix. Broadcasts and filters must match this exact string.
	 */
	public static final String ACTION_CLOSE_INCALL_SCREEN = "action.close.incall.screen";
	public static final String ACTION_UPDATE_CALL_BUTTON = "com.obvatia.action.UPDATE_CALL_BUTTON";
	/**
	 * Several action values here differ from their constant names: this one ends in LED_UPDATE,
	 * ACTION_CALL_CONNECTING ends in CONNECTING and ACTION_CALL_ANSWER ends in ANSWERING_CALL.
	 * Senders and filters must use the constants.
	 */
	public static final String ACTION_UPDATE_DIALER_DISPLAY = "com.obvatia.action.LED_UPDATE";
	public static final String ACTION_CLEAR_STATUS = "com.obvatia.action.CLEAR_STATUS";
	public static final String ACTION_PING_DELAY = "com.obvatia.action.PING_DELAY";
	public static final String ACTION_CALL_CONNECTING = "com.obvatia.action.CONNECTING";
	public static final String ACTION_CALL_HANGUP = "com.obvatia.action.CALL_HANGUP";
	public static final String ACTION_CALL_ANSWER = "com.obvatia.action.ANSWERING_CALL";
	public static final String ACTION_INVITATION_SENT = "com.obvatia.action.INVITATION_SENT";
	public static final String ACTION_CALL_SHOW_ERROR = "com.obvatia.action.SHOW_ERROR";
	/**
	 * These three use an uppercase ACTION segment, unlike the com.obvatia.action values. Intent
	 * actions compare case-sensitively, so a lowercase spelling would not match them.
	 */
	public static final String INTENT_CONTACTDB_CHANGED = "com.obvatia.ACTION.CONTACTDB_CHANGED";
	public static final String INTENT_HISTORY_UPDATED = "com.obvatia.ACTION.HISTORY_UPDATED";
	public static final String INTENT_BALANCE_CHANGED = "com.obvatia.ACTION.BALANCE_CHANGED";
	/**
	 * These three must equal the platform's C2DM action names, so they stay outside the
	 * com.obvatia namespace.
	 */
	public static final String INTENT_PUSH_NOTIFICATION_C2DM_REGISTER = "com.google.android.c2dm.intent.REGISTER";
	public static final String INTENT_PUSH_NOTIFICATION_C2DM_REGISTRATION_STATUS = "com.google.android.c2dm.intent.REGISTRATION";
	public static final String INTENT_PUSH_NOTIFICATION_C2DM_RECEIVED_MESSAGE = "com.google.android.c2dm.intent.RECEIVE";
	public static final String ACTION_START_XTIFY = "com.obvatia.action.START_XTIFY";
	public static final String ACTION_START_CHRONOMETER = "com.obvatia.action.START_CHRONOMETER";
	public static final String ACTION_STOP_CHRONOMETER = "com.obvatia.action.STOP_CHRONOMETER";
	public static final String ACTION_RESUME = "com.obvatia.action.RESUME";
	/**
	 * An action without the com.obvatia prefix. Its string, chronometer_set_basetime, differs from
	 * the companion extra key KEY_CHRONOMETER_BASE_TIME, chronometer_basetime.
	 */
	public static final String ACTION_SET_CHRONOMETER_BASE_TIME = "chronometer_set_basetime";
	public static final String KEY_CHRONOMETER_BASE_TIME = "chronometer_basetime";
	public static final String KEY_SIPSERVER = "SIPSERVER";
	public static final String ACTION_SHOW_CALLS = "com.obvatia.action.SHOW_CALLS_LIST";
	public static final String KEY_NOTIFICATION_TYPE = "key_notification_type";
	public static final String ACTION_OBVATIA_MESSAGE_RECEIVED = "com.obvatia.action.MESSAGE_RECEIVED";
	public static final String ACTION_IOEXCEPTION_OCCURRED = "com.obvatia.action.IOEXCEPTION_OCCURED";
	public static final String ACTION_SHOW_TARRIFF = "com.obvatia.action.SHOW_TARRIFF";
	public static final String ACTION_LOGOUT = "com.obvatia.action.LOGOUT";
	public static final String FLAG_FIRST_CHECKBULK_DONE = "FIRST_CHECKBULK_DONE";
	public static final String KEY_PUSH_RECEIVED_TIME_KEY = "com.obvatia.KEY_TIME_DIFFERENCE";
	public static final String KEY_RESTART_XTIFY_REGISTRATION = "com.obvatia.KEY_RESTART_XTIFY_REGISTRATION";
	public static final String FLAG_SIGNIN_FROM_LOGIN_ACTIVITY = "SIGNIN_FROM_LOGIN_ACTIVITY";
	/**
	 * Distinct from ACTION_PLACE_FREE_CALL: the word order differs in both the name and the value,
	 * so one never reaches the other's receivers.
	 */
	public static final String ACTION_FREE_CALL_PLACED = "com.obvatia.action.FREE_CALL_PLACED";
	public static final String ACTION_UPDATE_CONNECTING = "com.obvatia.action.UPDATE_CONNECTING";
	public static final String ACTION_UPDATE_CALL_PLACED = "com.obvatia.action.UPDATE_CALL_PLACED";
	public static final String ACTION_UPDATE_BALANCE = "com.obvatia.action.UPDATE_BALANCE";
	/**
	 * These share the com.obvatia.csipsimple.service prefix. Senders and receivers must use these
	 * exact values.
	 */
	public static final String ACTION_SIP_MESSAGE_RECEIVED = "com.obvatia.csipsimple.service.MESSAGE_RECEIVED";
	public static final String ACTION_SIP_CALL_CHANGED = "com.obvatia.csipsimple.service.CALL_CHANGED";
	public static final String ACTION_SIP_MEDIA_CHANGED = "com.obvatia.csipsimple.service.MEDIA_CHANGED";
	public static final String ACTION_SIP_ACCOUNT_ACTIVE_CHANGED = "com.obvatia.csipsimple.service.ACCOUNT_ACTIVE_CHANGED";
	public static final String ACTION_SIP_REGISTRATION_CHANGED = "com.obvatia.csipsimple.service.REGISTRATION_CHANGED";
	/**
	 * The value ends in CALL_IDLE rather than the constant's name, and it shares the SIP service
	 * prefix of the entries above.
	 */
	public static final String ACTION_CALL_GOES_TO_IDLE = "com.obvatia.csipsimple.service.CALL_IDLE";
	/**
	 * Each of these four values starts with a space that is part of the action string, so send and
	 * filter with the constant itself to keep the space.
	 */
	public static final String ACTION_SET_SPEAKER_MODE_ON = " com.obvatia.SPEAKERMODE_ON";
	public static final String ACTION_SET_SPEAKER_MODE_OFF = " com.obvatia.SPEAKERMODE_OFF";
	public static final String ACTION_SET_MUTE_ON = " com.obvatia.MUTE_ON";
	public static final String ACTION_SET_MUTE_OFF = " com.obvatia.MUTE_OFF";
	public static final String ACTION_SEND_DTMF = "com.obvatia.action.SEND_DTMF";
	public static final String CALL_TYPE_KEY = "CALL_TYPE";
	// Call used when the call source is P2P dialer
	public static final String CALL_TYPE_P2P = "P2PV2";
	public static final String CALL_TYPE_VOIP = "VOIP";
}
