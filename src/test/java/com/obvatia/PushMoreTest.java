/*
 * Drives the whole app on a simulated phone against a local test server to check push handling:
 * registration tokens, echo pings, message, missed-call and incoming-call pushes, the keep-alive
 * alarm, the More tab and Settings. Each test starts from the state loggedIn builds: two server
 * users, cleared notification counters, stored credentials, and a launched app showing its tabs
 * with a stored push token and a finished history sync. Tests then act through the Phone helper
 * (server actions, pushes, broadcasts, taps) and wait with until, which polls and lets the phone
 * settle, because much of the work finishes later on the phone. stop tears the phone down after
 * every test.
 */
package com.obvatia;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.text.ClipboardManager;
import android.widget.TextView;

import com.csipsimple.ui.prefs.MainPrefs;
import com.obvatia.csipsimple.service.SipService;
import com.obvatia.service.NotificationProcessorService;
import com.obvatia.service.XtifyService;
import com.obvatia.ui.ObvatiaBuyCredits;
import com.obvatia.ui.ObvatiaConstants.AlertEnum;
import com.obvatia.ui.ObvatiaLogin;
import com.obvatia.ui.ObvatiaWelcome;
import com.obvatia.ui.ShowNotificationActivity;
import com.obvatia.utils.NetworkUtils;
import com.obvatia.utils.NotificationCounter;
import com.obvatia.utils.NotificationUtils;
import com.obvatia.utils.ObvatiaPreferencesWrapper;
import com.obvatia.utils.PushNotificationUtils;
import com.xtify.android.sdk.PersistentLocationManager;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.net.URL;
import java.util.function.BooleanSupplier;

/** Pushes and their notifications, the More tab, the Settings menu item. */
@RunWith(RobolectricTestRunner.class)
public class PushMoreTest {
	/**
	 * ME is the logged-in user and FRIEND the other party; both share PW, so every server act made
	 * as FRIEND authenticates with it.
	 */
	private static final String ME = "00447700900123", FRIEND = "00447700900456", PW = "secret1";
	/**
	 * JUnit builds a new test instance for each test, so each test gets its own Phone; static
	 * state such as the counter singleton is reset in loggedIn instead.
	 */
	private final Phone phone = new Phone();
	/**
	 * Reads and writes the app's preferences through the app context, so tests can set up a login
	 * or check what the app stored.
	 */
	private final ObvatiaPreferencesWrapper prefs = new ObvatiaPreferencesWrapper(phone.app);

	/**
	 * Runs before each test and only returns once the app has fully started, so no test races the
	 * start-up logon and sync.
	 */
	@Before
	public void loggedIn() {
		// Both users must exist on the test server before launch, since the start logs on as ME
		// with these credentials.
		phone.server.addUser(ME, PW, "me@example.com", true);
		phone.server.addUser(FRIEND, PW, "friend@example.com", true);
		// A fresh app process: no counts of an earlier test.
		NotificationCounter.getInstance().resetNewMessageCount(phone.app);
		NotificationCounter.getInstance().resetMissedCallsCount(phone.app);
		// These flags skip first-run signup and put the app in the logged-in state that opens the
		// tabs.
		prefs.setDoneWithFirstRun(true);
		prefs.setLoggedIn(true);
		prefs.setSignupVerified(true);
		prefs.setUsername(ME);
		prefs.setPassword(PW);
		phone.launch();
		// Comparing with the stored token proves the app finished registration, not merely that
		// the phone issued a token.
		until("tabs and a push token", () -> phone.top() instanceof ObvatiaWelcome && phone.pushToken != null
				&& phone.pushToken.equals(prefs.getPushNotificationToken()));
		until("the start's logon and history sync", prefs::isGetHistoryOperationSuccess); // a sync under way skips another
	}

	@After
	public void stop() {
		// JUnit runs this after every test, pass or fail, so the phone is stopped even when an
		// assertion threw.
		phone.stop();
	}

	/**
	 * Polls done every 50 ms for up to 20 seconds of wall time, calling phone.settle between
	 * checks so queued work on the phone can advance; on timeout it fails naming what was awaited
	 * and dumping the current screen. The check runs before the first settle, so an already true
	 * condition returns at once.
	 */
	private void until(String what, BooleanSupplier done) {
		for (long end = System.currentTimeMillis() + 20000; !done.getAsBoolean(); Phone.sleep(50)) {
			if (System.currentTimeMillis() > end) throw new AssertionError("no " + what + "\n" + phone.screen());
			phone.settle();
		}
	}

	/**
	 * Screen text only while a dialog shows, else an empty string, so contains checks on dialog
	 * text fail rather than match text elsewhere on screen.
	 */
	private String dialogText() {
		return phone.dialog() == null ? "" : phone.screen();
	}

	/**
	 * Reads the notification with this id from Robolectric's notification manager shadow; null
	 * when none is posted or it was cancelled.
	 */
	private Notification notification(int id) {
		return shadowOf((NotificationManager) phone.app.getSystemService(Context.NOTIFICATION_SERVICE)).getNotification(id);
	}

	/**
	 * Trigger time of the first scheduled alarm whose saved intent carries the keep-alive action;
	 * failing when there is none also checks the app scheduled one at start.
	 */
	private long keepAliveAt() {
		for (ShadowAlarmManager.ScheduledAlarm a : shadowOf((AlarmManager) phone.app.getSystemService(Context.ALARM_SERVICE)).getScheduledAlarms())
			if ("com.obvatia.KEEP_ALIVE".equals(shadowOf(a.operation).getSavedIntent().getAction())) return a.triggerAtTime;
		throw new AssertionError("no keep-alive alarm");
	}

	/** The echo service pushes to the user whose logon carried this token. */
	private boolean echoReaches(String token) {
		// Each call sends a fresh echo with id 7, so inside until it is retried on every poll; the
		// reply is only matched against ME's latest push.
		try {
			new URL(phone.server.baseUrl() + "/tmp/echopush.php?token=" + token + "&echo_id=7").openStream().close();
		} catch (java.io.IOException e) {
			throw new RuntimeException(e);
		}
		return "|echopush|7".equals(phone.server.lastPush(ME));
	}

	/**
	 * An id in a REGISTRATION broadcast is stored at once and the app logs on again with it, which
	 * the echo then proves; an error extra instead makes the app register afresh.
	 */
	@Test
	public void registrationStoresTheTokenAndLogsOnAgainAndAnErrorRetries() {
		phone.broadcast(new Intent("com.google.android.c2dm.intent.REGISTRATION").putExtra("registration_id", "token-2"));
		assertEquals("token-2", prefs.getPushNotificationToken());
		until("logon with the new token", () -> echoReaches("token-2"));

		phone.broadcast(new Intent("com.google.android.c2dm.intent.REGISTRATION").putExtra("error", "SERVICE_NOT_AVAILABLE"));
		until("a new registration", () -> !"token-2".equals(prefs.getPushNotificationToken()));
		// After the retry the stored token is the phone's own token again rather than token-2.
		assertEquals(phone.pushToken, prefs.getPushNotificationToken());
	}

	@Test
	public void echoPushStopsTheEchoTimer() {
		// Sending a ping starts the static echo timer; the push back to ME must clear it and show
		// the toast.
		PushNotificationUtils.sendPushNotificationPing(phone.app);
		assertNotNull(ReflectionHelpers.getStaticField(PushNotificationUtils.class, "echoPushTimer"));
		// echoReaches itself queues an echo for ME on the server, so the push that follows carries
		// it.
		until("the echo push", () -> echoReaches(phone.pushToken));
		phone.push(ME);
		assertNull(ReflectionHelpers.getStaticField(PushNotificationUtils.class, "echoPushTimer"));
		assertEquals("Echo ping received", ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void messagePushSyncsHistoryAndPostsTheNotification() {
		// The id is the field after the first '|' of the server reply; the later history sync must
		// store it as the last history id.
		String id = phone.server.act(FRIEND, PW, "msg", ME, "Hello").split("\\|")[1];
		phone.push(ME);
		until("the message notification", () -> notification(ShowNotificationActivity.NOTIF_MSG_ID) != null);
		// A single new message names its sender in the ticker.
		assertEquals("New message from " + FRIEND, String.valueOf(notification(ShowNotificationActivity.NOTIF_MSG_ID).tickerText));
		until("the history sync", () -> id.equals(prefs.getHistoryLastId()));

		// A second message while the first is still counted turns the ticker into a count: 1 + 1
		// gives "2 new messages".
		phone.server.act(FRIEND, PW, "msg", ME, "Are you there?");
		phone.push(ME);
		until("the count", () -> "2 new messages".equals(String.valueOf(notification(ShowNotificationActivity.NOTIF_MSG_ID).tickerText)));
	}

	@Test
	public void missedCallPushShowsItsDialogAndViewOpensHistory() {
		// A ping followed by its cancel leaves ME a missed call for the next push to fetch.
		phone.server.act(FRIEND, PW, "ping", ME, null);
		phone.server.act(FRIEND, PW, "cancelping", ME, null);
		phone.push(ME);
		until("the missed call dialog", () -> dialogText().contains("Missed call from " + FRIEND));
		// Exit closes the dialog and leaves the tabs on the dialer.
		phone.answer("Exit");
		assertEquals("dialer_tab", ((ObvatiaWelcome) phone.top()).getTabHost().getCurrentTabTag());

		phone.server.act(FRIEND, PW, "ping", ME, null);
		phone.server.act(FRIEND, PW, "cancelping", ME, null);
		phone.push(ME);
		// The first missed call is still counted, so the second dialog shows a count instead of a
		// name.
		until("the second missed call", () -> dialogText().contains("2 missed calls"));
		phone.answer("View");
		// View must switch the tab screen to its history tab.
		until("the history tab", () -> phone.top() instanceof ObvatiaWelcome
				&& "history_tab".equals(((ObvatiaWelcome) phone.top()).getTabHost().getCurrentTabTag()));
	}

	@Test
	public void incomingCallPushRingsDeclineRejectsAndAnswerJoins() {
		// A ping without a cancel arrives as an incoming call: the dialog comes from
		// ShowNotificationActivity, which also holds a static ringtone.
		phone.server.act(FRIEND, PW, "ping", ME, null);
		phone.push(ME);
		until("the call dialog", () -> dialogText().contains("Incoming call from " + FRIEND));
		assertTrue(phone.top() instanceof ShowNotificationActivity);
		assertNotNull(ReflectionHelpers.getStaticField(ShowNotificationActivity.class, "ringtone"));
		phone.answer("Decline");
		// Decline reaches the server later, so the cancel is polled until the server refuses it
		// with a reply starting ERR|7.
		until("the rejection", () -> phone.server.act(FRIEND, PW, "cancelping", ME, null).startsWith("ERR|7"));

		// The field after the first '|' of the ping reply is the number the app must dial on
		// answering.
		String box = phone.server.act(FRIEND, PW, "ping", ME, null).split("\\|")[1];
		phone.push(ME);
		until("the call dialog", () -> dialogText().contains("Incoming call from " + FRIEND));
		phone.answer("Answer");
		// Answer stores the local server's address and that number, turns on auto answer, and must
		// start the SIP service and return to the tabs.
		assertEquals("127.0.0.1", prefs.getSipserver());
		assertEquals(box, prefs.getNumberToCall());
		assertTrue(prefs.isAutoAnswerEnabled());
		until("the SIP service", () -> phone.service(SipService.class) != null && phone.top() instanceof ObvatiaWelcome);
	}

	@Test
	public void keepAliveAlarmReschedulesItselfAndBootAndConnectivityStartPush() {
		// The alarm must move forward after the wait, and the new trigger must lie more than
		// 590000 ms ahead of now.
		long first = keepAliveAt();
		phone.waitFor(601);
		assertTrue(keepAliveAt() > first && keepAliveAt() > System.currentTimeMillis() + 590000);

		// Boot and connectivity change must each lead to a new registration and leave the push
		// service running.
		for (String action : new String[] { Intent.ACTION_BOOT_COMPLETED, "android.net.conn.CONNECTIVITY_CHANGE" }) {
			// A stale token makes the wait below meaningful: it only ends once a new registration
			// overwrites it.
			prefs.setPushNotificationToken("stale");
			phone.broadcast(new Intent(action));
			until("a new registration after " + action, () -> phone.pushToken.equals(prefs.getPushNotificationToken()));
			assertNotNull(phone.service(XtifyService.class));
		}
	}

	@Test
	public void xtifyServiceRegistersTheUserKeyAndDeliversPushes() {
		// Clearing the flag forces the started service to register the user key again; deliver is
		// retried in the same poll until it returns true.
		prefs.registerTokenSuccess(false);
		phone.app.startService(new Intent(phone.app, XtifyService.class));
		phone.settle();
		until("the user key registered", () -> prefs.isRegisterTokenSuccess()
				&& PersistentLocationManager.deliver(FRIEND, "missed", "127.0.0.1|8001|GSM/8000/1"));
		until("the missed call dialog", () -> dialogText().contains("Missed call from " + FRIEND));
		phone.answer("Exit");
		assertTrue(PersistentLocationManager.deliver(FRIEND, "missed", null)); // a missed call needs no action data
		until("the second missed call", () -> dialogText().contains("2 missed calls"));
		phone.answer("Exit");
		// Logging out stops the service, and with it the push delivery.
		phone.broadcast(new Intent("com.obvatia.action.LOGOUT"));
		assertFalse(PersistentLocationManager.deliver(FRIEND, "missed", null));
	}

	@Test
	public void moreShowsAccountAndCopiesTokenBuysCreditsAndShares() {
		// The More tab shows the username with the leading 00 as +: 00447700900123 becomes
		// +447700900123.
		phone.tap("More");
		assertEquals("+447700900123", ((TextView) phone.find("tvUsername")).getText().toString());
		assertTrue(phone.texts(phone.find("tvVersionNum")).startsWith("Version: 1.0"));
		assertEquals("Xtify: " + phone.pushToken, phone.texts(phone.find("tvPushToken")));
		// Tapping the token line copies the bare token, without its label, to the text clipboard.
		phone.tap("tvPushToken");
		assertEquals(phone.pushToken, String.valueOf(((ClipboardManager) phone.app.getSystemService(Context.CLIPBOARD_SERVICE)).getText()));

		// Menu item 1 opens buy credits; the wait also needs any dialog gone before the page text
		// is checked.
		phone.item(1);
		until("the buy credits page", () -> phone.top() instanceof ObvatiaBuyCredits && phone.dialog() == null);
		assertTrue(phone.screen(), phone.screen().contains("Phone number: " + ME));
		phone.back();

		// Clearing logs first keeps only this test's entries: the share dialog answered OK and
		// then Cancel logs once each, giving 2.
		ShadowLog.clear();
		phone.item(2);
		assertTrue(dialogText().contains("link: http://www.voip.example"));
		phone.answer("OK");
		phone.item(2);
		phone.answer("Cancel");
		assertNull(phone.dialog());
		assertEquals(2, ShadowLog.getLogsForTag("FacebookDialogListener").size());
	}

	@Test
	public void signOutLogsOffStopsSipResetsAndOpensLogin() {
		// A running SIP service gives sign-out something to stop.
		phone.app.startService(new Intent(phone.app, SipService.class));
		phone.settle();
		phone.tap("More");
		// Menu item 3 signs out: the app must reach login, clear its flag and username, and stop
		// the SIP service.
		phone.item(3);
		until("the login screen", () -> phone.top() instanceof ObvatiaLogin);
		assertFalse(prefs.isLoggedIn());
		assertNull(prefs.getUsername());
		assertNull(phone.service(SipService.class));
		// The server-side logoff is checked from FRIEND's side, polling a bulk check on ME until
		// it returns exactly this reply.
		until("the logoff", () -> phone.server.act(FRIEND, PW, "checkbulk", ME, null).equals("OK|" + ME + "|1|0\n"));
	}

	@Test
	public void serverCodeOneAnywhereLogsOut() {
		// Changing ME's password on the server makes the app's stored credentials wrong, so the
		// sync the push triggers must send the app back to login and clear its logged-in flag.
		phone.server.addUser(ME, "changed", "me@example.com", true);
		phone.server.act(FRIEND, PW, "msg", ME, "Hello");
		phone.push(ME);
		until("the login screen", () -> phone.top() instanceof ObvatiaLogin);
		assertFalse(prefs.isLoggedIn());
	}

	@Test
	public void settingsShowTheNetworksCallsMayUse() {
		// The Settings menu item opens MainPrefs with calls over 3G on by default.
		phone.menu("Settings");
		assertTrue(phone.top() instanceof MainPrefs);
		assertTrue(NetworkUtils.checkNetworkTypeIfValidForCall(phone.app));
		assertTrue(phone.screen(), phone.screen().contains("Calls over 3G (on)"));
		// Item 1 toggles calls over 3G; both the label and checkNetworkTypeIfValidForCall follow
		// the setting.
		phone.item(1);
		assertTrue(phone.screen(), phone.screen().contains("Calls over 3G (off)"));
		assertFalse(NetworkUtils.checkNetworkTypeIfValidForCall(phone.app));
	}

	@Test
	public void notificationTextsNameOneSenderOrCount() {
		// Alert types match regardless of case: MISSED, msg, Call and conf map to their types.
		assertEquals(AlertEnum.ALERT_TYPE_MISSED, NotificationCounter.getAlertType("MISSED"));
		assertEquals(AlertEnum.ALERT_TYPE_MESSAGE, NotificationCounter.getAlertType("msg"));
		assertEquals(AlertEnum.ALERT_TYPE_CALL, NotificationCounter.getAlertType("Call"));
		assertEquals(AlertEnum.ALERT_TYPE_CONFERENCE, NotificationCounter.getAlertType("conf"));
		// Null, empty and echopush give no type and an empty message; call also gives an empty
		// message.
		for (String other : new String[] { null, "", "echopush" }) {
			assertNull(NotificationCounter.getAlertType(other));
			assertEquals("", NotificationUtils.getCallMessage(phone.app, other));
		}
		assertEquals("", NotificationUtils.getCallMessage(phone.app, "call"));

		// With a zero count the text already uses the count form.
		assertEquals("0 new messages", NotificationUtils.getCallMessage(phone.app, "msg"));
		// One message names its sender; a second, even from another sender, switches to the count:
		// 1 gives the name, 2 gives "2 new messages".
		PushNotificationUtils.updateNotificationCount(AlertEnum.ALERT_TYPE_MESSAGE, FRIEND);
		assertEquals("New message from " + FRIEND, NotificationUtils.getCallMessage(phone.app, "msg"));
		PushNotificationUtils.updateNotificationCount(AlertEnum.ALERT_TYPE_MESSAGE, ME);
		assertEquals("2 new messages", NotificationUtils.getCallMessage(phone.app, "msg"));
		PushNotificationUtils.updateNotificationCount(AlertEnum.ALERT_TYPE_MISSED, FRIEND);
		assertEquals("Missed call from " + FRIEND, NotificationUtils.getCallMessage(phone.app, "missed"));
		// Conference and null types change neither counter, so missed stays at 1 and messages at
		// 2.
		PushNotificationUtils.updateNotificationCount(AlertEnum.ALERT_TYPE_CONFERENCE, FRIEND);
		PushNotificationUtils.updateNotificationCount(null, FRIEND);
		assertEquals(1, NotificationCounter.getInstance().getMissedCallsCount());
		assertEquals(2, NotificationCounter.getInstance().getNewMessageCount());

		// For a conference the message names FRIEND, whose number sits inside the stored caller
		// URI.
		prefs.setCaller("<sip:P2PV2A00447700900456abcde@127.0.0.1>");
		assertEquals("Incoming call from " + FRIEND, NotificationUtils.getCallMessage(phone.app, "conf"));

		Intent open = new Intent(phone.app, ObvatiaWelcome.class);
		NotificationManager nm = (NotificationManager) phone.app.getSystemService(Context.NOTIFICATION_SERVICE);
		nm.notify(ShowNotificationActivity.NOTIF_MSG_ID, NotificationUtils.getNotificationForCallType(phone.app, "msg", open));
		nm.notify(ShowNotificationActivity.NOTIF_CALL_ID, NotificationUtils.getNotificationForCallType(phone.app, "missed", open));
		// Each reset zeroes its own count and cancels only its own notification: the message reset
		// leaves NOTIF_CALL_ID until the missed count is reset.
		NotificationCounter.getInstance().resetNewMessageCount(phone.app);
		assertNull(notification(ShowNotificationActivity.NOTIF_MSG_ID));
		assertNotNull(notification(ShowNotificationActivity.NOTIF_CALL_ID));
		assertEquals(0, NotificationCounter.getInstance().getNewMessageCount());
		NotificationCounter.getInstance().resetMissedCallsCount(phone.app);
		assertNull(notification(ShowNotificationActivity.NOTIF_CALL_ID));
	}

	@Test
	public void pushReceiverBranches() {
		// While logged out a received push is dropped: the tabs stay on top and the processing
		// service never starts.
		prefs.setLoggedIn(false);
		phone.broadcast(new Intent("com.google.android.c2dm.intent.RECEIVE").putExtra("caller", FRIEND)
				.putExtra("calltype", "missed").putExtra("extras", "127.0.0.1|8001"));
		assertTrue(phone.top() instanceof ObvatiaWelcome);
		assertNull(phone.service(NotificationProcessorService.class));
		prefs.setLoggedIn(true);
		// Once logged in, the same push without extras shows the missed-call dialog.
		phone.broadcast(new Intent("com.google.android.c2dm.intent.RECEIVE").putExtra("caller", FRIEND).putExtra("calltype", "missed"));
		until("the missed call dialog", () -> dialogText().contains("Missed call from " + FRIEND));

		// sent is three seconds ago in epoch seconds, so the stored delay must be at least those 3
		// seconds.
		long sent = System.currentTimeMillis() / 1000 - 3;
		// These extras use an escaped separator, unlike the plain one above, and the receiver must
		// still pull out the server and number.
		phone.broadcast(new Intent("com.google.android.c2dm.intent.RECEIVE").putExtra("caller", FRIEND)
				.putExtra("calltype", "conf").putExtra("extras", "10.0.0.9%7C8009%7CGSM/8000/1%7C" + sent));
		assertEquals("10.0.0.9", prefs.getSipserver());
		assertEquals("8009", prefs.getNumberToCall());
		assertTrue(prefs.getServerPushedDelay() >= 3);

		String token = prefs.getPushNotificationToken();
		// An unregistered notice leaves the stored token in place.
		phone.broadcast(new Intent("com.google.android.c2dm.intent.REGISTRATION").putExtra("unregistered", "com.obvatia"));
		assertEquals(token, prefs.getPushNotificationToken());
		// A wifi state change with a stale token must register again and restore the earlier
		// token.
		prefs.setPushNotificationToken("stale");
		phone.broadcast(new Intent("android.net.wifi.STATE_CHANGE"));
		until("a new registration", () -> token.equals(prefs.getPushNotificationToken()));
	}
}
