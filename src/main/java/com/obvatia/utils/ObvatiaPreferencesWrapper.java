/*
 * Provides named getters and setters over the preferences store of the base wrapper, with each
 * pair reading and writing one fixed string key. The values cover account details, push
 * registration, progress flags for background bulk-check and history fetches, call routing data
 * and timing values. Longs are kept as decimal strings and parsed back on read. Nothing is cached
 * here, so every getter reads the store at the moment it is called.
 */
package com.obvatia.utils;

import android.content.Context;

import com.obvatia.csipsimple.utils.PreferencesWrapper;

public class ObvatiaPreferencesWrapper extends PreferencesWrapper {

	public ObvatiaPreferencesWrapper(Context aContext) {
		super(aContext);

	}

	/**
	 * The setter and getter of each pair must use the identical key literal; a typo in one makes
	 * it read or write a different entry from the other.
	 */
	public String getUsername() {
		return getPreferenceStringValue("USER_NAME");
	}

	public void setUsername(String username) {
		setPreferenceStringValue("USER_NAME", username);
	}

	public String getPassword() {
		return getPreferenceStringValue("USER_PASSWORD");
	}

	public void setPassword(String password) {
		setPreferenceStringValue("USER_PASSWORD", password);
	}

	public boolean isLoggedIn() {
		return getPreferenceBooleanValue("USER_ISLOGGEDIN");
	}

	public void setLoggedIn(boolean loggedIn) {
		setPreferenceBooleanValue("USER_ISLOGGEDIN", loggedIn);
	}

	public String getSipserver() {
		return getPreferenceStringValue("SIPSERVER");
	}

	public void setSipserver(String sipServer) {
		setPreferenceStringValue("SIPSERVER", sipServer);
	}

	/**
	 * The balance is kept as text, so whatever string was set comes back as is, with no numeric
	 * parsing.
	 */
	public String getBalance() {
		
		return getPreferenceStringValue("BALANCE_VALUE");
	}

	public void setBalance(String aBalance) {
		setPreferenceStringValue("BALANCE_VALUE", aBalance);
	}

	/**
	 * Stored as an integer, unlike the balance itself, which is stored as a string.
	 */
	public int getBalanceLastCheck() {
		return getPreferenceIntegerValue("BALANCE_LAST_CHECK");
	}

	public void setBalanceLastCheck(int lastCheck) {
		setPreferenceIntegerValue("BALANCE_LAST_CHECK",
				lastCheck);
	}

	/**
	 * The last history id is a string, so the caller can store any form of identifier without
	 * conversion.
	 */
	public void setHistoryLastId(String lastId) {
		
		setPreferenceStringValue("HISTORY_LAST_ID",
				lastId);
		
	}

	public String getHistoryLastId() {
		return getPreferenceStringValue("HISTORY_LAST_ID");
	}

	public void setEmail(String value) {
		setPreferenceStringValue("USER_EMAIL", value);
	}

	public String getEmail() {
		return getPreferenceStringValue("USER_EMAIL");
	}

	public void setSignupVerified(boolean value) {
		setPreferenceBooleanValue("USER_SIGNUP_VERIFIED",
				value);

	}

	public boolean getSignupVerified() {
		return getPreferenceBooleanValue("USER_SIGNUP_VERIFIED");
	}
	
	/**
	 * The push token and its registration outcome are kept under separate keys, so a stored token
	 * does not mean that registration succeeded.
	 */
	public void setPushNotificationToken(String token){
		setPreferenceStringValue("com.obvatia.key.PUSH_NOTIFICATION_KEY", token);
	}
	public String getPushNotificationToken() {
		return getPreferenceStringValue("com.obvatia.key.PUSH_NOTIFICATION_KEY");
	}
	
	public void registerTokenSuccess(boolean isSuccess) {
		setPreferenceBooleanValue(
				"com.obvatia.key.PUSH_NOTIFICATION_REGISTER_SUCCESS",
				isSuccess);
	}
	
	public boolean isRegisterTokenSuccess() {
		return getPreferenceBooleanValue(
				"com.obvatia.key.PUSH_NOTIFICATION_REGISTER_SUCCESS");
	}
	
	public void setDoneWithFirstRun(boolean isFirstRunFinished) {
		setPreferenceBooleanValue(
				"OBVATIA_FIRST_RUN", isFirstRunFinished);
	}
	
	/**
	 * Returns true once setDoneWithFirstRun(true) has been stored.
	 */
	public boolean doneWithFirstRun() {
		return getPreferenceBooleanValue(
				"OBVATIA_FIRST_RUN");
	}
	
	public void setCallType(String callType) {
		setPreferenceStringValue("CALL_TYPE",
				callType);
	}
	
	public String getCallType() {
		return getPreferenceStringValue(
				"CALL_TYPE");
	}
	
	public void setSignedInFromLogin(boolean signedInFromLogin) {
		setPreferenceBooleanValue(
				"SIGNIN_FROM_LOGIN_ACTIVITY", signedInFromLogin);
	}
	
	public boolean isUserSignedInFromLogin() {
		return getPreferenceBooleanValue(
				"SIGNIN_FROM_LOGIN_ACTIVITY");
	}
	
	public void setTariffValue(String value) {
		setPreferenceStringValue("tariff_value",
				value);
	}
	
	public String  getTariffValue() {
		return getPreferenceStringValue(
				"tariff_value");
	}
	
	/**
	 * Busy and success are separate keys, so a caller can see that an operation is in progress and
	 * also the outcome of the previous run. The history fetch below uses the same pattern.
	 */
	public void setCheckbulkOperationBusy(boolean isBusy) {
		setPreferenceBooleanValue("checkbulk_busy",
				isBusy);
	}

	public boolean isCheckbulkOperationBusy() {

		return getPreferenceBooleanValue(
				"checkbulk_busy");
	}
	
	public void setCheckbulkOperationSucceeded(boolean succeeded) {
		setPreferenceBooleanValue("checkbulk_success",
				succeeded);
	}

	public boolean isCheckbulkOperationSuccess() {

		return getPreferenceBooleanValue(
				"checkbulk_success");
	}
	
	
	public void setGetHistoryOperationSucceeded(boolean succeeded){
		setPreferenceBooleanValue("history_success",
				succeeded);
	}

	public boolean isGetHistoryOperationSuccess() {
		return getPreferenceBooleanValue("history_success");
	}
	
	public void setGetHistoryOperationBusy(boolean isBusy) {
		setPreferenceBooleanValue("get_history_busy",
				isBusy);
	}

	public boolean isGetHistoryOperationBusy() {

		return getPreferenceBooleanValue("get_history_busy");
	}
	
	/**
	 * The number is kept as a string, so leading zeros and a plus sign survive.
	 */
	public void setNumberToCall(String number) {
		setPreferenceStringValue("NUMBER_TO_CALL", number);
	}
	
	public String getNumberToCall() {
		 return getPreferenceStringValue
				 ("NUMBER_TO_CALL");
	}
	
	public void setAutoAnswerEnabled(boolean isEnabled) {
		setPreferenceBooleanValue("obvatia_should_auto_answer", isEnabled);
	}
	
	public boolean isAutoAnswerEnabled() {
		return getPreferenceBooleanValue("obvatia_should_auto_answer");
	}
	
	/**
	 * The caller stored here is read when the notification builder writes conference-alert text.
	 */
	public void setCaller(String caller) {
		setPreferenceStringValue("obvatia_caller", caller);
	}
	
	public String getCaller() {
		return getPreferenceStringValue("obvatia_caller");
	}
	
	public void setFirstCheckbulkDone(boolean done) {
		setPreferenceBooleanValue(
				"FIRST_CHECKBULK_DONE", done);
	}
	
	public boolean isFirstCheckbulkDone() {
		return getPreferenceBooleanValue(
				"FIRST_CHECKBULK_DONE");
	}
	
	public void setNativeContactsDirectoryChanged(boolean changed) {
		setPreferenceBooleanValue(
				"NATIVE_CONTACTS_CHANGED",
				changed);
	}
	
	public boolean isNativeContactsDirectoryChanged() {
		return getPreferenceBooleanValue(
				"NATIVE_CONTACTS_CHANGED");
	}
	
	/**
	 * The two show-next-time flags below are independent, and both can be true at once.
	 */
	public void setShouldShowChatView(boolean showChatView) {
		setPreferenceBooleanValue("obvatia_show_chat_view_next_time",
				showChatView);
	}
	
	public boolean shouldShowChatView() {
		return getPreferenceBooleanValue(
				"obvatia_show_chat_view_next_time");
	}
	
	public void setShouldShowCallLogs(boolean showCallLogs) {
		setPreferenceBooleanValue("obvatia_show_call_logs_next_time",
				showCallLogs);
	}
	
	public boolean shouldShowCallLogs() {
		return getPreferenceBooleanValue(
				"obvatia_show_call_logs_next_time");
	}
	
	/**
	 * The long is written as its decimal string, so 90 becomes "90", and
	 * getVerificationTimerStarted parses it back.
	 */
	public void setVerificationTimer(long seconds) {
		setPreferenceStringValue("obvatia_registration_timer", String.valueOf(seconds));
	}
	
	/**
	 * Long.parseLong throws NumberFormatException if the stored text is null or is not a whole
	 * decimal number.
	 */
	public long getVerificationTimerStarted() {
		return Long.parseLong(getPreferenceStringValue("obvatia_registration_timer"));
	}
	
	public void setIsInSipCall(boolean isInCall) {
		setPreferenceBooleanValue("OBVATIA_IN_SIP_CALL",
				isInCall);
	}
	
	public boolean isInSipCall() {
		return getPreferenceBooleanValue("OBVATIA_IN_SIP_CALL");
	}
	
	/**
	 * Flag for redoing push service registration, read back by the getter below.
	 */
	public void setRestartXtifyRegistration(boolean isRestartRegistration) {
		setPreferenceBooleanValue(
				"com.obvatia.KEY_RESTART_XTIFY_REGISTRATION",
				isRestartRegistration);
	}

	public boolean shouldRestartXtifyRegistration() {
		return getPreferenceBooleanValue(
				"com.obvatia.KEY_RESTART_XTIFY_REGISTRATION");
	}
	
	/**
	 * The delay is stored exactly as given, and getServerPushedDelay parses it later, so only
	 * decimal text reads back without an exception.
	 */
	public void setServerPushedDelay(String delay) {		
		setPreferenceStringValue("com.obvatia.KEY_TIME_DIFFERENCE",
				delay);
	}

	/**
	 * The Long built from the stored string unboxes to the return type; non-numeric or null text
	 * throws NumberFormatException.
	 */
	public long getServerPushedDelay() {

		return new Long(getPreferenceStringValue(
				"com.obvatia.KEY_TIME_DIFFERENCE"));
	}
	
	/**
	 * Stores the current time in whole seconds, truncated by integer division, so 5,999 ms becomes
	 * "5".
	 */
	public void setPingWebserviceCalled() {		
		setPreferenceStringValue("com.obvatia.KEY_PING_WEBSERVICE_CALLED",
				Long.toString(System.currentTimeMillis()/1000));
	}

	/**
	 * Returns the raw string written above, and callers parse it themselves.
	 */
	public String getPingWebserviceCalled() {
		return getPreferenceStringValue(
				"com.obvatia.KEY_PING_WEBSERVICE_CALLED");
	}
	
	public void setUserDidNotRespondToNotification(boolean didNotRespondToNotification) {
		setPreferenceBooleanValue(
				"com.obvatia.KEY_USER_DID_NOT_RESPOND",
				didNotRespondToNotification);
	}
	
	public boolean isUserDidNotRespondToNotification() {
		return getPreferenceBooleanValue(
				"com.obvatia.KEY_USER_DID_NOT_RESPOND");
	}
	
}
