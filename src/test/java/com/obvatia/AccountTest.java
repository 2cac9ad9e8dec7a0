/*
 * Drives sign-up, verification, login and start-up routing through the app's real screens under
 * Robolectric. phone stands for the device, and phone.server answers the app's web calls. JUnit
 * builds a new instance, and so a new Phone, for each test, and stop() shuts it down afterwards.
 * fill, error and until wrap repeated steps: error taps a button and checks and closes the dialog
 * that follows, and until polls a condition while background work runs. The last test also calls
 * HttpWebservice directly to check how server replies map to result codes and to the preferences.
 */
package com.obvatia;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;

import com.obvatia.service.HttpWebservice;
import com.obvatia.service.Webservice.ServiceResult;
import com.obvatia.ui.ObvatiaDialer;
import com.obvatia.ui.ObvatiaLogin;
import com.obvatia.ui.ObvatiaSignup;
import com.obvatia.ui.ObvatiaVerification;
import com.obvatia.utils.DataHelper;
import com.obvatia.utils.ObvatiaPreferencesWrapper;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

/** Sign up, verify, log in and routing through the real screens and the server stand-in. */
@RunWith(RobolectricTestRunner.class)
public class AccountTest {
	/**
	 * The full international form with the 00 prefix, which the sign-up test expects the app to
	 * store as the username after "7700900123" is typed.
	 */
	private static final String NUMBER = "00447700900123";
	private final Phone phone = new Phone();
	/**
	 * Reads and writes the same default preferences the app uses, through phone.app.
	 */
	private final ObvatiaPreferencesWrapper prefs = new ObvatiaPreferencesWrapper(phone.app);

	@After
	public void stop() {
		phone.stop();
	}

	@Test
	public void signUpShowsEachCheckThenAsksForTheCode() {
		phone.launch();
		// Each later fill corrects the field that just failed, so the next validation in turn is
		// the one that shows its message.
		fill("12", "", "", "");
		error("button_signup", "Please enter a valid phone number.");
		fill("7700900123", "not-an-address", "", "");
		error("button_signup", "Please enter a valid e-mail address.");
		fill("7700900123", "a@example.com", "secret1", "secret2");
		error("button_signup", "The passwords are empty or do not match.");
		fill("7700900123", "a@example.com", "abc", "abc");
		// "abc" passes the matching check but is shorter than 6 characters.
		error("button_signup", "The password must have at least 6 characters.");
		fill("7700900123", "a@my-mail.example", "secret1", "secret1");
		phone.tap("button_signup");
		assertTrue(phone.top() instanceof ObvatiaVerification);
		// The server must have issued a four-digit code for the full number.
		assertTrue(phone.server.lastCode(NUMBER).matches("\\d{4}"));
		assertEquals(NUMBER, prefs.getUsername());
		// Sign-up leaves the account unverified and starts the verification timer less than a
		// minute before this check.
		assertTrue(!prefs.getSignupVerified() && System.currentTimeMillis() - prefs.getVerificationTimerStarted() < 60000);

		// The code is taken, then the server can't be reached for the logon: its progress closes.
		phone.type("access_code", phone.server.lastCode(NUMBER));
		phone.find("verify_button").performClick();
		// Polls a server logon at most 500 times, 10 ms apart (about 5 seconds), until it answers
		// OK, which shows the code was accepted; then the server is taken down so the app's own
		// logon fails.
		for (int i = 0; i < 500 && !phone.server.act(NUMBER, "secret1", "logon", null, null).startsWith("OK"); i++) Phone.sleep(10);
		phone.server.down = true;
		phone.settle();
		// The private progress dialog field is read to prove the dialog closed after the failure.
		assertFalse(((Dialog) ReflectionHelpers.getField(phone.top(), "progressDialog_login")).isShowing());
		assertEquals("Logon failed. Check your internet connection.", String.valueOf(shadowOf((AlertDialog) phone.dialog()).getMessage()));
	}

	@Test
	public void verificationRejectsBadCodesThenTakesTheCodeFromTheSms() {
		signUp();
		phone.tap("verify_button");
		assertEquals("Please enter the verification code.", ShadowToast.getTextOfLatestToast());
		// A code beginning with 0 is refused with the format message, not the wrong-code one.
		phone.type("access_code", "0123");
		phone.tap("verify_button");
		assertEquals("The verification code must be a 4-digit number.", ShadowToast.getTextOfLatestToast());
		String code = phone.server.lastCode(NUMBER);
		// Picks a well-formed code that always differs from the real one: "4321" when the real
		// code is "1234", else "1234".
		phone.type("access_code", code.equals("1234") ? "4321" : "1234");
		error("verify_button", "The code is not correct. Please try again.");
		// An SMS from a different number leaves the screen unchanged; only the account's own
		// number, in + form, completes verification.
		phone.sms("+447700900999", "Your verification code: " + code);
		assertTrue(phone.top() instanceof ObvatiaVerification);
		phone.sms("+447700900123", "Your verification code: " + code);
		until(() -> phone.focused() instanceof ObvatiaDialer);
		assertTrue(prefs.isLoggedIn() && prefs.getSignupVerified());
		assertTrue(phone.screen().contains("Balance: 5.00"));
	}

	@Test
	public void loginChecksFieldsShowsTheServersCauseThenOpensTheTabs() {
		phone.server.addUser(NUMBER, "pass555", "a@example.com", true);
		phone.launch();
		phone.tap("button_login");
		phone.tap("button_login");
		assertEquals("Please enter your phone number and password.", ShadowToast.getTextOfLatestToast());
		phone.type("editText_phone_number", "7700900123");
		phone.type("editText_password", "wrong");
		phone.tap("button_login");
		assertEquals("Wrong phone number or password", shadowOf((AlertDialog) phone.dialog()).getMessage());
		phone.answer("OK");
		phone.type("editText_password", "pass555");
		phone.tap("button_login");
		until(() -> phone.focused() instanceof ObvatiaDialer);
		assertTrue(phone.screen().contains("Balance: 5.00"));
		assertTrue(prefs.isLoggedIn());
	}

	@Test
	public void nextStartRoutesByTheStoredState() {
		signUp();
		phone.launch();
		// Each launch routes by the stored state; setting the timer 16 minutes back puts the
		// second launch past the 15-minute window, which also clears the username.
		assertTrue("unverified, within 15 minutes", phone.top() instanceof ObvatiaVerification);
		prefs.setVerificationTimer(System.currentTimeMillis() - 16 * 60000);
		phone.launch();
		assertTrue("unverified, too late", phone.top() instanceof ObvatiaSignup);
		assertNull(prefs.getUsername());
		// With no username left, the third launch lands on login.
		phone.launch();
		assertTrue("logged out", phone.top() instanceof ObvatiaLogin);

		phone.server.addUser(NUMBER, "pass555", "a@example.com", true);
		prefs.setUsername(NUMBER);
		prefs.setPassword("pass555");
		prefs.setLoggedIn(true);
		// A stale balance of 1.00 must be refreshed to the server's 5.00, and the history fetch
		// must succeed.
		prefs.setBalance("1.00");
		phone.launch();
		until(() -> "5.00".equals(prefs.getBalance()) && prefs.isGetHistoryOperationSuccess());
		AlarmManager alarms = (AlarmManager) phone.app.getSystemService(Context.ALARM_SERVICE);
		// Start-up schedules an alarm whose pending intent carries the KEEP_ALIVE action.
		assertEquals("com.obvatia.KEEP_ALIVE", shadowOf(shadowOf(alarms).getNextScheduledAlarm().operation).getSavedIntent().getAction());
		// A PING broadcast carrying the delay extra leads to the intermittent-connection toast.
		phone.broadcast(new Intent("com.obvatia.action.PING").putExtra("com.obvatia.action.PING_DELAY", 900L));
		assertTrue(String.valueOf(ShadowToast.getTextOfLatestToast()).startsWith("You are experiencing intermittent internet connection."));

		// Changing the password on the server makes the stored credentials fail, so the next start
		// ends on login.
		phone.server.addUser(NUMBER, "changed", "a@example.com", true);
		phone.launch();
		until(() -> phone.top() instanceof ObvatiaLogin);
	}

	@Test
	public void serverRepliesGiveResultCodesAndLogout() throws Exception {
		// The last argument adds the user unverified, so logon is refused with the not-verified
		// cause.
		phone.server.addUser(NUMBER, "pass555", "a@example.com", false);
		HttpWebservice ws = new HttpWebservice();
		ServiceResult r = ws.checkBalance(NUMBER, "wrong");
		assertEquals(ServiceResult.ERROR_FAILED_AUTHENTICATION, r.resultCode);
		assertEquals("Wrong phone number or password", r.resultData.getString("RESULT_CAUSE"));
		// A wrong verification code gives ERROR_OTHER, not an authentication error.
		assertEquals(ServiceResult.ERROR_OTHER, ws.checkCode(NUMBER, "pass555", "0000").resultCode);
		r = ws.doLogon(NUMBER, "pass555", "token");
		assertEquals(ServiceResult.ERROR_OTHER, r.resultCode);
		assertEquals("This phone number has not been verified yet", r.resultData.getString("RESULT_CAUSE"));

		prefs.setUsername(NUMBER);
		prefs.setPassword("wrong");
		// A balance check with the wrong stored password must broadcast LOGOUT.
		new DataHelper(phone.app).doCheckBalance();
		assertTrue(shadowOf(phone.app).getBroadcastIntents().stream().anyMatch(i -> "com.obvatia.action.LOGOUT".equals(i.getAction())));

		// An SMS and a pushed message go to the destination given; web pings free their connections.
		assertEquals(ServiceResult.SUCCESS, ws.sms(NUMBER, "pass555", "+447700900456", "Hi").resultCode);
		assertEquals("Hi", phone.server.lastSms("+447700900456"));
		assertEquals(ServiceResult.SUCCESS, ws.pushSMS(NUMBER, "pass555", "+447700900222", "Hey").resultCode);
		assertEquals(NUMBER + "|msg|Hey", phone.server.lastPush("+447700900222"));
		// get throws TimeoutException, and so fails the test, if the twelve pings on the other
		// thread take longer than 20 seconds.
		assertEquals(Boolean.TRUE, Executors.newSingleThreadExecutor().submit(() -> {
			for (int i = 0; i < 12; i++) ws.webPing();
			return true;
		}).get(20, TimeUnit.SECONDS));

		// Stopping the phone leaves nothing answering, so every call after this is a connection
		// error.
		phone.stop();
		r = new HttpWebservice().doLogon(NUMBER, "pass555", "token");
		assertEquals(ServiceResult.ERROR_CONNECTION, r.resultCode);
		assertEquals("Logon failed. Check your internet connection.", r.resultData.getString("RESULT_CAUSE"));
		assertEquals(ServiceResult.ERROR_CONNECTION, new HttpWebservice().checkBalance(NUMBER, "pass555").resultCode);
		// A failed logon carries no balance in its result data.
		assertNull(r.resultData.getString("BALANCE_VALUE"));
		// A history fetch that fails is not marked as succeeded.
		prefs.setLoggedIn(true);
		new DataHelper(phone.app).doGetHistory(NUMBER, "pass555");
		assertFalse(prefs.isGetHistoryOperationSuccess());
	}

	/**
	 * Valid data throughout, so the app ends on the verification screen.
	 */
	private void signUp() {
		phone.launch();
		fill("7700900123", "a@example.com", "secret1", "secret1");
		phone.tap("button_signup");
	}

	private void fill(String number, String email, String password, String repeat) {
		phone.type("editText_phone_number", number);
		phone.type("editText_email_address", email);
		phone.type("editText_password", password);
		phone.type("editText_repeat_password", repeat);
	}

	/** Taps the button and expects an error dialog with that message, then closes it. */
	private void error(String button, String message) {
		phone.tap(button);
		assertEquals(message, String.valueOf(shadowOf((AlertDialog) phone.dialog()).getMessage()));
		phone.answer("OK");
	}

	/** Lets the phone run until the app's background work has brought the condition about. */
	private void until(BooleanSupplier condition) {
		// The loop ends after 20 seconds; each round sleeps 250 ms, then settles, and the final
		// assertion prints the screen when the condition still fails.
		for (long end = System.currentTimeMillis() + 20000; !condition.getAsBoolean() && System.currentTimeMillis() < end;) {
			Phone.sleep(250);
			phone.settle();
		}
		assertTrue(phone.screen(), condition.getAsBoolean());
	}
}
