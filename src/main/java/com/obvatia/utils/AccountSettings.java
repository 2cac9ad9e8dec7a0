/*
 * Keeps one cached SipProfile and writes it to the SIP account database from the stored login
 * preferences. saveAccount builds the profile with the custom distribution's wizard and fills
 * username, acc_id and password from ObvatiaPreferencesWrapper. It inserts the profile when the
 * table is empty and updates it otherwise. getCurrentAccount loads record 1 on first use and falls
 * back to saveAccount when nothing is stored. The two login methods rewrite the preferences first
 * and then call saveAccount, so the database row follows them.
 */
package com.obvatia.utils;

import android.content.Context;

import com.csipsimple.api.SipProfile;
import com.csipsimple.utils.Log;
import com.obvatia.csipsimple.db.DBAdapter;
import com.obvatia.csipsimple.utils.CustomDistribution;
import com.obvatia.csipsimple.wizards.WizardIface;

/**
 * Singleton class to manipulate the sip account details for the user.
 *
 */
public class AccountSettings {
	private static AccountSettings instance;
	static String TAG = AccountSettings.class.getSimpleName();
	private SipProfile account;
	/**
	 * -1 means no row id is known yet; saveAccount sets it after each insert or update, and it
	 * lasts as long as the instance.
	 */
	int accountId = -1;

	private AccountSettings() {
	}

	/**
	 * Creates the single instance lazily; because the method locks the class, concurrent first
	 * calls get the same object.
	 */
	public synchronized static AccountSettings getInstance() {
		if (AccountSettings.instance == null) {
			AccountSettings.instance = new AccountSettings();
		}
		return AccountSettings.instance;
	}

	public void saveAccount(Context context) {
		final CustomDistribution.WizardInfo wizardInfo = CustomDistribution
				.getCustomDistributionWizard();
		WizardIface wizard = null;
		try {
			// If instantiation fails, the exception is only printed and wizard stays null, so the
			// setDefaultParams call below throws NullPointerException.
			wizard = (WizardIface) wizardInfo.classObject.newInstance();
		} catch (final IllegalAccessException e) {
			e.printStackTrace();
		} catch (final InstantiationException e) {
			e.printStackTrace();
		}

		DBAdapter database = new DBAdapter(context);
		database.open();
		ObvatiaPreferencesWrapper obvatiaPrefs = new ObvatiaPreferencesWrapper(
				context);
		wizard.setDefaultParams(obvatiaPrefs);

		// Save account
		account = database.getAccount(accountId);
		account = wizard.buildAccount(account);
		account.username = obvatiaPrefs.getUsername();
		// Builds the account id as a SIP URI from the username, e.g. username "alice" gives
		// "<sip:alice>".
		account.acc_id = "<sip:" + account.username + ">";
		account.data = obvatiaPrefs.getPassword();
		account.wizard = wizardInfo.id;

		int numAccounts = database.getNbrOfAccount();

		// If account already exists use its id to modify it, else create one
		if (accountId < 0) {
			// With no id recorded yet, the profile is pinned to id 1, the same id
			// getCurrentAccount reads.
			account.id = 1;
		}

		// Inserts only when the table has no rows and keeps the id the insert returns; otherwise
		// updates the row matching the profile's id and remembers that id.
		if (numAccounts == 0) {
			accountId = (int) database.insertAccount(account);
		} else {
			database.updateAccount(account);
			accountId = account.id;
		}
			Log.d(TAG, "saveAccount() -> account.id: "+account.id+" ; account.acc_id: "+account.acc_id);

		database.close();
	}

	public SipProfile getCurrentAccount(Context context) {
		if (account == null) {
			// Fixed id 1, matching the id saveAccount gives the profile before its first write.
			long accountid = 1;

			DBAdapter database = new DBAdapter(context);
			database.open();
			account = database.getAccount(accountid);
			database.close();

			if (account == null) {
				// Nothing is stored yet, so saveAccount builds and writes the profile and leaves
				// it in the account field.
				saveAccount(context);
			}
		}

		Log.d(TAG, "getCurrentAccount() -> account.id: "+account.id+" ; account.acc_id: "+account.acc_id);
		return account;
	}

	/**
	 * Clears the balance, credentials and push token and sets the flags to false, resets the
	 * history marker to "0", then saves, so the SIP profile takes the cleared username and
	 * password.
	 */
	public void resetLoginDetails(Context context) {
		ObvatiaPreferencesWrapper obvatiaPrefs = new ObvatiaPreferencesWrapper(
				context);
		obvatiaPrefs.setBalance(null);
		obvatiaPrefs.setLoggedIn(false);
		obvatiaPrefs.setSignupVerified(false);
		obvatiaPrefs.setUsername(null);
		obvatiaPrefs.setPassword(null);
		obvatiaPrefs.setHistoryLastId("0");
		obvatiaPrefs.setPushNotificationToken(null);
		obvatiaPrefs.registerTokenSuccess(false);
		saveAccount(context);
	}

	/**
	 * Reads the last history id for this username from the app database before writing the
	 * preferences, and stores it as a decimal string, e.g. 42 becomes "42". Then saveAccount
	 * copies the new credentials into the SIP profile.
	 */
	public void saveLoginDetails(Context context, String username,
			String password, String balance) {
		// Get the last used history item from the database
		com.obvatia.db.DBAdapter dbAdapter = com.obvatia.db.DBAdapter.getInstance(context);
		long lastHistoryId = dbAdapter.getLastHistoryId(username);

		ObvatiaPreferencesWrapper obvatiaPrefs = new ObvatiaPreferencesWrapper(
				context);
		obvatiaPrefs.setBalance(balance);
		obvatiaPrefs.setLoggedIn(true);
		obvatiaPrefs.setSignupVerified(true);
		obvatiaPrefs.setUsername(username);
		obvatiaPrefs.setPassword(password);
		obvatiaPrefs.setHistoryLastId(lastHistoryId + "");
		saveAccount(context);
	}
}
