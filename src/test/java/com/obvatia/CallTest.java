/*
 * Exercises calling from end to end: editing on the dialer, the chooser's rows, a free call
 * through a conference room, a paid call with its tariff and balance, PhoneUtils helpers and the
 * replies of HttpWebservice.precall. start() adds two verified users on the server, stores a
 * logged-in account for the first and launches the app, and dial types a number and presses call.
 * SipEngine takes the place of the SIP stack, so the tests read its calls, states, rooms and DTMF
 * directly. stop() cancels the welcome screen's stack timer before shutting the phone down.
 */
package com.obvatia;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityGroup;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.os.Looper;
import android.os.RemoteException;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.csipsimple.api.ISipService;
import com.csipsimple.api.SipCallSession;
import com.csipsimple.api.SipCallSession.InvState;
import com.obvatia.csipsimple.service.SipService;
import com.obvatia.db.DBAdapter;
import com.obvatia.entity.CallTariff;
import com.obvatia.service.HttpWebservice;
import com.obvatia.service.Webservice.ServiceResult;
import com.obvatia.stubs.SipEngine;
import com.obvatia.ui.ObvatiaConstants.TariffError;
import com.obvatia.ui.OutgoingCallChooser;
import com.obvatia.utils.ObvatiaPreferencesWrapper;
import com.obvatia.utils.PhoneUtils;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.util.ReflectionHelpers;

import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

/** Dial, call chooser, free call and paid call, and the rules they rest on. */
@RunWith(RobolectricTestRunner.class)
public class CallTest {
	/**
	 * ME is stored with a 00 prefix as the username; FRIEND is the second app user, the one who
	 * gets free calls.
	 */
	private static final String ME = "447700900123", FRIEND = "447700900456";
	private final Phone phone = new Phone();
	private final ObvatiaPreferencesWrapper prefs = new ObvatiaPreferencesWrapper(phone.app);

	@After
	public void stop() {
		// The welcome screen's 3-minute timer that stops the SIP stack must not outlive the test.
		Timer t = phone.top() == null ? null : ReflectionHelpers.getField(phone.stack.get(0).get(), "sipServiceTimer");
		if (t != null) t.cancel();
		phone.stop();
	}

	private void start() {
		phone.server.addUser(ME, "secret1", "me@example.com", true);
		phone.server.addUser(FRIEND, "secret2", "friend@example.com", true);
		// Marks the first run as done and stores a logged-in session, so launch skips sign-up and
		// login.
		prefs.setDoneWithFirstRun(true);
		prefs.setLoggedIn(true);
		prefs.setUsername("00" + ME);
		prefs.setPassword("secret1");
		phone.launch();
	}

	private void dial(String number) {
		phone.type("digitsDisplay", number);
		phone.tap("dialPadCallButton");
	}

	private String text(String key) {
		return String.valueOf(((TextView) phone.find(key)).getText());
	}

	/** The chooser's option rows. */
	private List<String> rows() {
		// Only the LinearLayout children count as option rows; texts joins each row's texts into
		// one string.
		LinearLayout root = (LinearLayout) phone.top().findViewById(R.id.acc_list_chooser_wrapper);
		List<String> out = new ArrayList<>();
		for (int i = 0; i < root.getChildCount(); i++)
			if (root.getChildAt(i) instanceof LinearLayout) out.add(phone.texts(root.getChildAt(i)));
		return out;
	}

	@Test
	public void dialerEditsTheNumberRefusesOwnNumberAndOpensTheChooser() {
		start();
		phone.tap("dialPadButton7");
		phone.tap("dialPadButton7");
		// A long press on backspace clears every digit, while a tap removes only the last one.
		phone.hold("dialerBackspace");
		assertEquals("", text("digitsDisplay"));
		phone.tap("dialPadButton4");
		// A long press on 0 types "+", which gives "4+4".
		phone.hold("dialPadButton0");
		phone.tap("dialPadButton4");
		assertEquals("4+4", text("digitsDisplay"));
		phone.tap("dialerBackspace");
		assertEquals("4+", text("digitsDisplay"));
		// Both the international form with spaces and the national form with a leading 0 are
		// recognised as the account's own number.
		for (String own : new String[] { "+44 7700 900123", "07700900123" }) {
			dial(own);
			assertTrue(phone.screen(), phone.screen().contains("message: You cannot call your own number."));
			phone.answer("OK");
		}
		dial("07700900456");
		Intent call = phone.top().getIntent();
		assertTrue(phone.top() instanceof OutgoingCallChooser);
		assertEquals("obvatia.intent.action.CALL", call.getAction());
		// The chooser gets the typed number unchanged, behind the sip: scheme.
		assertEquals("sip:07700900456", call.getDataString());

		// An account number shorter than 10 digits is compared whole.
		phone.back();
		// "0033612" has fewer than 10 digits, so it is compared whole, does not match the dialled
		// number, and the chooser opens.
		phone.server.addUser("0033612", "secret1", "short@example.com", true);
		prefs.setUsername("0033612");
		dial("07700900456");
		assertTrue(phone.top() instanceof OutgoingCallChooser);
	}

	@Test
	public void chooserOffersFreeCallToAppUsersAndInviteToOthers() {
		start();
		dial("07700900999");
		// For a number that is not an app user, the invite row comes first and then the paid VOIP
		// row with the balance.
		assertEquals(Arrays.asList("Invite to Obvatia", "VOIP call (balance: 5.00)"), rows());
		phone.back();
		dial("07700900456"); // checkuser finds the user: the invite row turns into the free call
		assertEquals(Arrays.asList("Free Obvatia Call", "VOIP call (balance: 5.00)"), rows());
		phone.back();
		// A number the contact sync marked as a user gets the free call without asking the server.
		ContentValues row = new ContentValues();
		row.put("_id", 1);
		row.put("contactid", 1);
		row.put("phonenumber", "07700900777");
		row.put("ismobyler", 1);
		DBAdapter.getInstance(phone.app).insertRecordsInDB("MOBYLERPHONE", null, row);
		dial("07700900777");
		assertEquals(Arrays.asList("Free Obvatia Call", "VOIP call (balance: 5.00)"), rows());
	}

	@Test
	public void freeCallRunsThroughTheConferenceBoxAndStopsTheStackWhenIdle() {
		start();
		dial("07700900456");
		((View) phone.find("Free Obvatia Call").getParent()).performClick();
		shadowOf(Looper.getMainLooper()).idle(); // the chooser is still closing
		// The first stack activity is an ActivityGroup; its current child shows Connecting before
		// the call is set up.
		assertEquals("Connecting...", ((TextView) ((ActivityGroup) phone.stack.get(0).get()).getCurrentActivity().findViewById(R.id.tvBalance)).getText());
		phone.settle();
		assertEquals("Tariff: FREE", text("tvBalance"));
		// The friend's push names the caller, conf, the host and room 8001, and the engine's call
		// goes to the same room at the same host.
		assertTrue(phone.server.lastPush(FRIEND).startsWith("00" + ME + "|conf|127.0.0.1|8001|"));
		SipEngine.Call call = SipEngine.get().calls().get(0);
		assertEquals("sip:8001@127.0.0.1", call.uri);
		// The call is EARLY while it rings; waiting 5 seconds lets it become CONFIRMED and join
		// the room.
		assertEquals(InvState.EARLY, call.state);
		phone.waitFor(5);
		assertEquals(InvState.CONFIRMED, call.state);
		assertEquals(Arrays.asList(call), SipEngine.get().room("8001"));
		String shown = text("timeElapsed");
		phone.waitFor(2);
		// The elapsed-time text must show a later value after two more seconds.
		assertTrue(shown + " then " + text("timeElapsed"), text("timeElapsed").compareTo(shown) > 0); // the chronometer runs
		phone.tap("dialPadButton5");
		phone.tap("dialPadButtonNumber");
		// Key 5 and the number-sign key reach the engine as the DTMF string "5#".
		assertEquals("5#", call.dtmf.toString());
		AudioManager audio = (AudioManager) phone.app.getSystemService(Context.AUDIO_SERVICE);
		phone.tap("ib_mic");
		phone.tap("ib_speaker");
		assertTrue(audio.isMicrophoneMute() && audio.isSpeakerphoneOn());
		phone.tap("ib_mic");
		assertFalse(audio.isMicrophoneMute());
		phone.tap("ib_mic"); // muted again when the call ends
		phone.tap("#1"); // the end-call button
		assertEquals(InvState.DISCONNECTED, call.state);
		phone.find("dialPadCallButton");
		assertTrue(phone.server.lastPush(FRIEND).contains("|conf|")); // answered: no ping cancelled
		// The ended call is written to the account's call log.
		assertTrue(DBAdapter.getInstance(phone.app).getCallLogs("00" + ME).getCount() > 0);

		// Idle, the stack is stopped 3 minutes later.
		Object welcome = phone.stack.get(0).get();
		TimerTask stopStack = ReflectionHelpers.getField(welcome, "stopSipServiceRunnableTask");
		// The stop task is due more than 170 s ahead, close to 3 minutes; the test cancels the
		// timer and runs the task itself instead of waiting.
		assertTrue(stopStack.scheduledExecutionTime() - System.currentTimeMillis() > 170000);
		((Timer) ReflectionHelpers.getField(welcome, "sipServiceTimer")).cancel();
		stopStack.run();
		phone.settle();
		// Once the task has run, the SipService is gone and the engine has no account.
		assertNull(phone.service(SipService.class));
		assertNull(SipEngine.get().account());

		// The next call starts the stack again, unmuted and off the speaker; hung up while ringing, its ping is cancelled.
		dial("07700900456");
		phone.tap("Free Obvatia Call");
		// Both audio buttons start unselected, even though the last call ended muted.
		assertFalse(phone.find("ib_mic").isSelected() || phone.find("ib_speaker").isSelected());
		// The new call goes to room 8002, the one after 8001.
		assertEquals("sip:8002@127.0.0.1", SipEngine.get().calls().get(0).uri);
		phone.tap("#1");
		assertTrue(SipEngine.get().calls().isEmpty());
		// Hung up while ringing, the friend's last push is a missed-call notice.
		assertTrue(phone.server.lastPush(FRIEND).startsWith("00" + ME + "|missed|"));

		// A paid call after a free call goes through the account's registrar.
		dial("0033612345678");
		phone.tap("VOIP call (balance: 5.00)");
		// A paid call uses the registrar's host, not the conference host of the free call before
		// it.
		assertEquals("sip:0033612345678@sip2.provider.example", SipEngine.get().calls().get(0).uri);
		phone.tap("#1");

		// With the friend unreachable, the free call fails with a cannot-reach dialog.
		phone.server.setUnreachable(FRIEND, true);
		dial("07700900456");
		phone.tap("Free Obvatia Call");
		assertTrue(phone.screen().contains("title: Cannot place call\n  message: Cannot reach the other party. Try again later"));
	}

	@Test
	public void paidCallShowsTheTariffOrTheReasonItCannotBeMade() {
		start();
		dial("0033612345678");
		phone.tap("VOIP call (balance: 5.00)");
		// The screen shows the per-minute tariff of 0.04 from precall.
		assertEquals("Tariff: 0.04", text("tvBalance"));
		SipEngine.Call call = SipEngine.get().calls().get(0);
		assertEquals("sip:0033612345678@sip2.provider.example", call.uri);
		// RING_MS / 1000 turns the ring time into seconds, then 120 seconds of talk follow.
		phone.waitFor(SipEngine.RING_MS / 1000 + 120); // answered, then 2 minutes
		phone.tap("#1");
		assertEquals(InvState.DISCONNECTED, call.state);
		// 5.00 - 4.87 = 0.13, which is the start tariff of 0.05 plus 2 × 0.04 for the two minutes.
		assertEquals("Balance: 4.87", text("tvBalance")); // the start tariff and 2 started minutes
		phone.tap("History");
		phone.item(0);
		assertEquals("2 min 0 sec", phone.texts(phone.find("duration")));
		phone.tap("Dialer");

		dial("0044900123456");
		phone.tap("VOIP call (balance: 4.87)");
		// The server refuses this destination, and the dialog names the number.
		assertTrue(phone.screen().contains("message: Calls to 0044900123456 are not allowed"));
		phone.answer("OK");

		// With the server balance at 0.30, this destination gets the not-enough-credit dialog.
		phone.server.setBalance(ME, 0.30);
		dial("00212612345678");
		phone.tap("VOIP call (balance: 4.87)");
		assertTrue(phone.screen().contains("message: You do not have enough credit for this call."));
		phone.answer("OK");
		// phone.outside records intents that leave the app; the last one must be ACTION_VIEW.
		assertEquals(Intent.ACTION_VIEW, phone.outside.get(phone.outside.size() - 1).getAction());
		phone.back();

		// With no stored balance the row shows "-.--"; with the server unreachable the call is
		// refused and never reaches the engine.
		prefs.setBalance(null);
		String server = System.getProperty("obvatia.server");
		System.setProperty("obvatia.server", "http://127.0.0.1:1"); // nothing answers there
		dial("0033612345678");
		phone.tap("VOIP call (balance: -.--)");
		// The address is restored right after the tap, before any assertion can fail and skip the
		// restore.
		System.setProperty("obvatia.server", server);
		assertTrue(phone.screen().contains("message: Your balance is not known yet."));
		assertTrue(SipEngine.get().calls().isEmpty());
	}

	@Test
	public void callStateAndNumberHelpers() {
		SipCallSession[] calls = new SipCallSession[4];
		// With NULL, DISCONNECTED, INVALID and CONFIRMED at ids 0 to 3, the call expected as
		// current is id 2.
		int[] states = { InvState.NULL, InvState.DISCONNECTED, InvState.INVALID, InvState.CONFIRMED };
		for (int i = 0; i < 4; i++) {
			calls[i] = new SipCallSession(i);
			calls[i].setCallState(states[i]);
		}
		assertEquals(2, PhoneUtils.getCurrentCallInfo(calls).getCallId());
		assertNull(PhoneUtils.getCurrentCallInfo(new SipCallSession[0]));
		assertNull(PhoneUtils.getCurrentCallInfo(null));
		// isInSipCall also stores its answer in prefs: true with the CONFIRMED call, false with
		// only the first three, false when getCalls throws; a null service returns false and
		// leaves the stored flag as it was.
		assertTrue(PhoneUtils.isInSipCall(service(calls), prefs));
		assertTrue(prefs.isInSipCall());
		assertFalse(PhoneUtils.isInSipCall(service(Arrays.copyOf(calls, 3)), prefs));
		assertFalse(prefs.isInSipCall());
		assertFalse(PhoneUtils.isInSipCall(service(null), prefs));
		prefs.setIsInSipCall(true);
		assertFalse(PhoneUtils.isInSipCall(null, prefs));
		assertTrue(prefs.isInSipCall());

		calls[0].setRemoteContact("<sip:P2PV2A44770090012312345@127.0.0.1>");
		assertEquals("447700900123", PhoneUtils.getRemoteNumber(calls[0]));
		calls[0].setRemoteContact("\"Bob\" <sip:8001@127.0.0.1>");
		assertEquals("Bob", PhoneUtils.getRemoteNumber(calls[0]));
		assertNull(PhoneUtils.getRemoteNumber(null));
		assertEquals("4477", PhoneUtils.parseContactNameForNumber(null, "<sip:P2PV2B4477abcde@host>"));
		assertEquals("Bob", PhoneUtils.parseContactNameForNumberWithIP(null, "\"P2PBob\" <sip:1@h>"));
		// formatPhone turns a leading + into 00 and drops spaces and brackets, so "+33 (1) 23"
		// becomes "0033123"; trimPhone keeps the +.
		assertEquals("0033123", PhoneUtils.formatPhone("+33 (1) 23"));
		assertNull(PhoneUtils.formatPhone(""));
		assertEquals("+155512", PhoneUtils.trimPhone("+1 (555) 12"));
		// Bare digits get a leading +, and a number already in the 00 form is kept as it is.
		assertEquals("+33123", PhoneUtils.formatNumberFromCursor("33123"));
		assertEquals("0033123", PhoneUtils.formatNumberFromCursor("0033123"));
		// Only unspaced numbers in the + or 00 form count as valid.
		assertTrue(PhoneUtils.isValidPhone("+4420") && PhoneUtils.isValidPhone("004420"));
		assertFalse(PhoneUtils.isValidPhone("+44 20") || PhoneUtils.isValidPhone("12"));
	}

	/** An ISipService whose getCalls gives these calls, or throws when there are none. */
	private static ISipService service(SipCallSession[] calls) {
		// The handler ignores which method is called: every call returns the array, or throws
		// RemoteException when the array is null.
		return (ISipService) Proxy.newProxyInstance(ISipService.class.getClassLoader(), new Class<?>[] { ISipService.class },
				(proxy, method, args) -> {
					if (calls == null) throw new RemoteException("gone");
					return calls;
				});
	}

	@Test
	public void precallMapsServerRepliesToTariffsAndErrors() {
		phone.server.addUser(ME, "secret1", "me@example.com", true);
		// The start tariff of 0.05 and the per-minute tariff of 0.04 are the values the paid-call
		// test charges against the balance.
		ServiceResult ok = new HttpWebservice().precall(ME, "secret1", "0033612345678");
		CallTariff tariff = ok.resultData.getParcelable("calltariff");
		assertEquals(ServiceResult.SUCCESS, ok.resultCode);
		assertEquals(0.05f, tariff.getStartTariff(), 0.001);
		assertEquals(0.04f, tariff.getTariff(), 0.001);
		assertPrecallError(ME, "wrong", "0033612345678", ServiceResult.ERROR_FAILED_AUTHENTICATION, TariffError.UNKNOWN_CREDENTIALS, "Wrong phone number or password");
		assertPrecallError(ME, "secret1", "0031900123456", ServiceResult.ERROR_OTHER, TariffError.DESTINATION_NOT_ALLOWED, "Calls to 0031900123456 are not allowed");
		phone.server.setBalance(ME, 0.01);
		// A balance of 0.01 is below what this destination needs.
		assertPrecallError(ME, "secret1", "0033612345678", ServiceResult.ERROR_OTHER, TariffError.LOW_BALANCE, "Your balance is too low for this call");
		System.setProperty("obvatia.server", "http://127.0.0.1:1"); // nothing answers there
		assertPrecallError(ME, "secret1", "0033612345678", ServiceResult.ERROR_CONNECTION, TariffError.UNKNOWN_ERROR,
				"Please check if you have a working internet connection and try again later.");
	}

	/**
	 * Even a failed precall carries a CallTariff, whose error and message are checked along with
	 * the result code.
	 */
	private static void assertPrecallError(String user, String password, String dest, int code, TariffError error, String message) {
		ServiceResult r = new HttpWebservice().precall(user, password, dest);
		CallTariff tariff = r.resultData.getParcelable("calltariff");
		assertEquals(code, r.resultCode);
		assertEquals(error, tariff.getError());
		assertEquals(message, tariff.getErrorMessage());
	}
}
