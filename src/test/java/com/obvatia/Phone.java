package com.obvatia;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.ActivityGroup;
import android.app.ActivityManager;
import android.app.AlertDialog;
import android.app.Application;
import android.app.Dialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.ProgressDialog;
import android.app.Service;
import android.content.ComponentName;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.pm.ResolveInfo;
import android.database.Cursor;
import android.net.Uri;
import android.graphics.Typeface;
import android.os.Looper;
import android.provider.ContactsContract;
import android.os.SystemClock;
import android.telephony.TelephonyManager;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.AbsListView;
import android.widget.Adapter;
import android.widget.AdapterView;
import android.widget.Checkable;
import android.widget.CursorAdapter;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TabWidget;
import android.widget.TextView;

import com.obvatia.stubs.AccountServer;
import com.obvatia.stubs.ContactsProvider;
import com.obvatia.stubs.SipEngine;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWebView;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.time.Duration;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.WeakHashMap;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Plays the phone around the app under Robolectric, for the launcher and the tests: it starts the
 * account server stand-in, opens the activities the app starts, creates the services it starts or
 * binds, and prints what the screen shows.
 */
public class Phone {
	public final Application app = RuntimeEnvironment.getApplication();
	public final AccountServer server;
	public final List<ActivityController<? extends Activity>> stack = new ArrayList<>();
	public final Map<String, ServiceController<? extends Service>> services = new ConcurrentHashMap<>();
	public final List<Intent> outside = new ArrayList<>();
	private int toasts, notifications;
	public String pushToken;
	private Dialog lastDialog;
	public final ContactsProvider contacts;
	private Activity picking;
	private Intent pickIntent;
	private final Map<WebView, Object> pages = new WeakHashMap<>();
	private static Phone current;
	/** Binds to a service that was not running yet: { intent, connection, flags }. */
	private final List<Object[]> heldBinds = new ArrayList<>();
	/** Connections bound to a running service, with its class name. */
	private final Map<ServiceConnection, String> bound = new ConcurrentHashMap<>();

	public Phone() {
		// A new phone starts the app's process afresh: no singleton kept from an earlier test.
		ReflectionHelpers.setStaticField(com.obvatia.utils.AccountSettings.class, "instance", null);
		ReflectionHelpers.setStaticField(com.obvatia.db.DBAdapter.class, "mDBConnection", null);
		// and the SIP engine beneath it carries no call of an earlier one.
		((Map<?, ?>) ReflectionHelpers.getField(SipEngine.get(), "calls")).clear();
		((Map<?, ?>) ReflectionHelpers.getField(SipEngine.get(), "rooms")).clear();
		server = AccountServer.start(0);
		SipEngine.get().accounts = server; // the provider's SIP server bills through its accounts
		current = this;
		System.setProperty("obvatia.server", server.baseUrl());
		// On a phone the app's data folder exists; CountryDBConnector copies MCC.db into it.
		new File("/data/data/com.obvatia/databases").mkdirs();
		new File("/data/data/com.obvatia/databases/MCC.db").delete();
		TelephonyManager tm = (TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE);
		shadowOf(tm).setSimCountryIso("gb");
		shadowOf(app).grantPermissions(android.Manifest.permission.READ_PHONE_STATE, android.Manifest.permission.BROADCAST_SMS);
		// The phone's contacts: Alice uses the app, Bob and Carol don't.
		contacts = Robolectric.setupContentProvider(ContactsProvider.class, ContactsProvider.AUTHORITY);
		contacts.addContact("Alice Archer", "+447700900222");
		contacts.addContact("Bob Baker", "07700900333", "020-7946-0018");
		contacts.addContact("Carol Clark", "+33612345678");
		server.addUser("+447700900222", "alice-pw", "alice@example.com", true);
		// The phone plays its ringtones and sounds (any one lasts a second).
		ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(1000, 0));
	}

	/** Taps the launcher icon. */
	public Activity launch() {
		open(new Intent(Intent.ACTION_MAIN).setClass(app, com.obvatia.ui.ObvatiaWelcome.class));
		settle();
		return top();
	}

	public Activity top() {
		return stack.isEmpty() ? null : stack.get(stack.size() - 1).get();
	}

	/** The activity the user is looking at: inside tabs and activity groups, the current child. */
	public Activity focused() {
		Activity a = top();
		while (a instanceof ActivityGroup && ((ActivityGroup) a).getLocalActivityManager().getCurrentActivity() != null)
			a = ((ActivityGroup) a).getLocalActivityManager().getCurrentActivity();
		return a;
	}

	private void open(Intent intent) {
		ComponentName cn = intent.getComponent();
		if (cn == null) {
			ResolveInfo ri = app.getPackageManager().resolveActivity(intent, 0);
			if (ri == null || !app.getPackageName().equals(ri.activityInfo.packageName)) {
				outside.add(intent);
				System.out.println("[phone] opens outside the app: " + intent);
				if (Intent.ACTION_PICK.equals(intent.getAction())) {
					// The phone's contact picker, answered by pick(row).
					picking = focused();
					pickIntent = intent;
					Cursor c = pickerRows();
					while (c.moveToNext()) System.out.println("[phone] picker row " + c.getPosition() + ": " + c.getString(1) + " " + c.getString(2));
					c.close();
				}
				return;
			}
			cn = new ComponentName(ri.activityInfo.packageName, ri.activityInfo.name);
			intent.setComponent(cn);
		}
		if ((intent.getFlags() & (Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP)) != 0) {
			for (int i = stack.size() - 1; i >= 0; i--) {
				if (stack.get(i).get().getClass().getName().equals(cn.getClassName())) {
					boolean clear = (intent.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TOP) != 0;
					if (!clear && i != stack.size() - 1) break;
					while (stack.size() > i + 1) close(stack.remove(stack.size() - 1));
					stack.get(i).pause().newIntent(intent).resume();
					return;
				}
			}
		}
		Activity old = top();
		try {
			Class<? extends Activity> cls = Class.forName(cn.getClassName()).asSubclass(Activity.class);
			ActivityController<? extends Activity> c = Robolectric.buildActivity(cls, intent);
			if (old != null) stack.get(stack.size() - 1).pause();
			stack.add(c);
			c.create();
			// An activity that finishes in onCreate is neither started nor resumed, as on a phone.
			if (!c.get().isFinishing()) c.start().postCreate(null).resume().visible().topActivityResumed(true);
			if (old != null) {
				stack.get(stack.indexOf(c) - 1).stop();
				show(old, false);
			}
			show(c.get(), true);
		} catch (ClassNotFoundException e) {
			throw new RuntimeException(e);
		}
	}

	/** The phone shows the top window and hides covered ones (Robolectric leaves all hidden, which stops e.g. a Chronometer). */
	private static void show(Activity a, boolean visible) {
		if (a.getWindow().getDecorView().getViewRootImpl() != null)
			ReflectionHelpers.callInstanceMethod(a.getWindow().getDecorView().getViewRootImpl(), "dispatchAppVisibility",
					ReflectionHelpers.ClassParameter.from(boolean.class, visible));
	}

	private void close(ActivityController<? extends Activity> c) {
		try {
			c.pause().stop().destroy();
		} catch (RuntimeException e) {
			System.out.println("[phone] " + c.get().getClass().getSimpleName() + " closing: " + e);
		}
	}

	/** Runs the main looper and the phone's part until nothing more happens for a while. */
	public void settle() {
		Looper main = Looper.getMainLooper();
		long end = System.currentTimeMillis() + 15000;
		int quiet = 0;
		while (quiet < 12 && System.currentTimeMillis() < end) {
			shadowOf(main).idle();
			boolean acted = false;
			Intent i;
			while ((i = shadowOf(app).getNextStartedActivity()) != null) {
				open(i);
				acted = true;
			}
			while ((i = shadowOf(app).getNextStartedService()) != null) {
				startService(i);
				acted = true;
			}
			while ((i = shadowOf(app).getNextStoppedService()) != null) {
				ServiceController<? extends Service> s = services.remove(i.getComponent().getClassName());
				if (s != null) s.destroy();
				bound.values().removeIf(i.getComponent().getClassName()::equals);
				acted = true;
			}
			for (View v : shown())
				if (v instanceof WebView && pageLoaded((WebView) v)) acted = true;
			acted |= connectHeldBinds();
			for (int k = stack.size() - 1; k >= 0; k--) {
				if (stack.get(k).get().isFinishing()) {
					boolean wasTop = k == stack.size() - 1;
					close(stack.remove(k));
					if (wasTop && !stack.isEmpty()) show(stack.get(stack.size() - 1).restart().resume().get(), true);
					acted = true;
				}
			}
			// A progress dialog stands for work the app is waiting on in the background.
			if (acted || !shadowOf(main).isIdle() || dialog() instanceof ProgressDialog) {
				quiet = 0;
			} else {
				quiet++;
				sleep(25);
			}
		}
		runningServices();
	}

	private void startService(Intent intent) {
		String name = intent.getComponent() != null ? intent.getComponent().getClassName() : null;
		if (name == null) {
			ResolveInfo ri = app.getPackageManager().resolveService(intent, 0);
			if ("com.google.android.c2dm.intent.REGISTER".equals(intent.getAction())) {
				// The push service registers the app and hands it a token.
				if (pushToken == null) pushToken = "c2dm-" + Long.toHexString(System.nanoTime()); // the same until unregistered
				app.sendBroadcast(new Intent("com.google.android.c2dm.intent.REGISTRATION").putExtra("registration_id", pushToken));
				return;
			}
			if ("com.google.android.c2dm.intent.UNREGISTER".equals(intent.getAction())) {
				pushToken = null;
				app.sendBroadcast(new Intent("com.google.android.c2dm.intent.REGISTRATION").putExtra("unregistered", app.getPackageName()));
				return;
			}
			if (ri == null) {
				System.out.println("[phone] no service for " + intent);
				return;
			}
			name = ri.serviceInfo.name;
		}
		ServiceController<? extends Service> s = services.get(name);
		try {
			if (s == null) {
				s = Robolectric.buildService(Class.forName(name).asSubclass(Service.class), intent).create();
				services.put(name, s);
				ComponentName cn = new ComponentName(app, name);
				shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(
						new Intent(app, Class.forName(name)), cn, s.get().onBind(intent));
				runningServices();
			}
			s.withIntent(intent).startCommand(0, 1);
		} catch (ClassNotFoundException e) {
			throw new RuntimeException(e);
		}
	}

	/** The web view reports a page the app loaded as started and finished, as the phone's engine does. */
	private boolean pageLoaded(WebView w) {
		ShadowWebView.LoadDataWithBaseURL data = shadowOf(w).getLastLoadDataWithBaseURL();
		Object page = data != null ? data : shadowOf(w).getLastLoadedUrl();
		if (page == null || page == pages.get(w) || shadowOf(w).getWebViewClient() == null) return false;
		pages.put(w, page);
		String url = data != null ? data.baseUrl : (String) page;
		shadowOf(w).getWebViewClient().onPageStarted(w, url, null);
		shadowOf(w).getWebViewClient().onPageFinished(w, url);
		return true;
	}

	/**
	 * As on a phone, a bind waits until its service runs (BIND_AUTO_CREATE creates it), and a
	 * connection already bound to the running service is not connected again.
	 */
	static boolean holdBind(Intent intent, ServiceConnection conn, int flags) {
		Phone p = current;
		if (p == null || intent.getComponent() == null) return false;
		String name = intent.getComponent().getClassName();
		if (p.services.containsKey(name)) return name.equals(p.bound.put(conn, name));
		synchronized (p.heldBinds) {
			p.heldBinds.add(new Object[] { intent, conn, flags });
		}
		return true;
	}

	static void unbind(ServiceConnection conn) {
		Phone p = current;
		if (p == null) return;
		p.bound.remove(conn);
		synchronized (p.heldBinds) {
			p.heldBinds.removeIf(b -> b[1] == conn);
		}
	}

	private boolean connectHeldBinds() {
		boolean acted = false;
		synchronized (heldBinds) {
			for (Object[] b : new ArrayList<>(heldBinds)) {
				Intent intent = (Intent) b[0];
				boolean running = services.containsKey(intent.getComponent().getClassName());
				if (!running && ((Integer) b[2] & Context.BIND_AUTO_CREATE) == 0) continue;
				heldBinds.remove(b);
				if (!running) startService(intent);
				app.bindService(intent, (ServiceConnection) b[1], (Integer) b[2]);
				acted = true;
			}
		}
		return acted;
	}

	private void runningServices() {
		List<ActivityManager.RunningServiceInfo> list = new ArrayList<>();
		for (String name : services.keySet()) {
			ActivityManager.RunningServiceInfo info = new ActivityManager.RunningServiceInfo();
			info.service = new ComponentName(app, name);
			list.add(info);
		}
		shadowOf((ActivityManager) app.getSystemService(Context.ACTIVITY_SERVICE)).setServices(list);
	}

	public Service service(Class<? extends Service> cls) {
		ServiceController<? extends Service> s = services.get(cls.getName());
		return s == null ? null : s.get();
	}

	/** Lets time pass on the phone's clock (handler delays) and then settles. */
	public void waitFor(long seconds) {
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(seconds));
		// Alarms due within the wait go off (the app sets RTC alarms on the wall clock).
		ShadowAlarmManager alarms = shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE));
		long wall = System.currentTimeMillis() + seconds * 1000, elapsed = SystemClock.elapsedRealtime();
		for (ShadowAlarmManager.ScheduledAlarm a : new ArrayList<>(alarms.getScheduledAlarms()))
			if (a.triggerAtTime <= (a.type == AlarmManager.RTC || a.type == AlarmManager.RTC_WAKEUP ? wall : elapsed)) alarms.fireAlarm(a);
		settle();
	}

	private Cursor pickerRows() {
		return app.getContentResolver().query(ContactsContract.CommonDataKinds.Phone.CONTENT_URI,
				new String[] { "_id", "display_name", "data1" }, null, null, "display_name");
	}

	/** The user picks phone row n (from 0, by name) in the contact picker the app opened. */
	public void pick(int row) {
		Cursor c = pickerRows();
		c.moveToPosition(row);
		Uri picked = ContentUris.withAppendedId(ContactsContract.CommonDataKinds.Phone.CONTENT_URI, c.getLong(0));
		c.close();
		shadowOf(picking).receiveResult(pickIntent, Activity.RESULT_OK, new Intent().setData(picked));
		settle();
	}

	/** The user saves a new contact with one mobile number in the phone's contacts app. */
	public void saveContact(String name, String number) {
		ContentValues v = new ContentValues();
		v.put("display_name", name);
		long id = ContentUris.parseId(app.getContentResolver().insert(ContactsContract.Contacts.CONTENT_URI, v));
		app.getContentResolver().insert(ContactsContract.Data.CONTENT_URI,
				ContactsProvider.phoneRow(id, number, ContactsContract.CommonDataKinds.Phone.TYPE_MOBILE));
		settle();
	}

	public void back() {
		Activity a = focused(); // the key goes to the activity shown inside tabs and groups
		if (dialog() != null) {
			dialog().dismiss();
		} else if (a != null) {
			a.onBackPressed();
		}
		settle();
	}

	/** An SMS arrives: the system's SMS_RECEIVED broadcast with a GSM deliver PDU. */
	public void sms(String from, String body) {
		java.io.ByteArrayOutputStream pdu = new java.io.ByteArrayOutputStream();
		String digits = from.replace("+", "");
		pdu.write(0); // no SMSC
		pdu.write(0x04); // SMS-DELIVER
		pdu.write(digits.length());
		pdu.write(from.startsWith("+") ? 0x91 : 0x81);
		String padded = digits.length() % 2 == 0 ? digits : digits + "F";
		for (int i = 0; i < padded.length(); i += 2)
			pdu.write(Character.digit(padded.charAt(i + 1), 16) << 4 | Character.digit(padded.charAt(i), 16));
		pdu.write(0); // protocol
		pdu.write(0); // GSM 7-bit alphabet
		pdu.writeBytes(new byte[] { 0x62, 0x21, 0x61, 0x21, 0x00, 0x00, 0x00 });
		pdu.write(body.length());
		int acc = 0, bits = 0;
		for (char c : body.toCharArray()) {
			acc |= (c & 0x7f) << bits;
			bits += 7;
			while (bits >= 8) {
				pdu.write(acc & 0xff);
				acc >>= 8;
				bits -= 8;
			}
		}
		if (bits > 0) pdu.write(acc & 0xff);
		Intent intent = new Intent("android.provider.Telephony.SMS_RECEIVED");
		intent.putExtra("pdus", new Object[] { pdu.toByteArray() });
		intent.putExtra("format", "3gpp");
		broadcast(intent);
	}

	/** The push service delivers the account server's last push to that number. */
	public void push(String number) {
		String[] p = server.lastPush(number).split("\\|", 3);
		broadcast(new Intent("com.google.android.c2dm.intent.RECEIVE").putExtra("caller", p[0]).putExtra("calltype", p[1])
				.putExtra("extras", p.length > 2 ? p[2] : null));
	}

	public void broadcast(Intent intent) {
		app.sendBroadcast(intent);
		settle();
	}

	// ---- finding views: only what is shown counts

	public List<View> shown() {
		List<View> out = new ArrayList<>();
		Dialog d = dialog();
		if (d != null && d.getWindow() != null) collect(d.getWindow().getDecorView(), out);
		if (top() != null) collect(top().getWindow().getDecorView(), out);
		return out;
	}

	private static void collect(View v, List<View> out) {
		if (v.getVisibility() != View.VISIBLE) return;
		out.add(v);
		if (v instanceof ViewGroup && !(v instanceof AdapterView)) {
			ViewGroup g = (ViewGroup) v;
			for (int i = 0; i < g.getChildCount(); i++) collect(g.getChildAt(i), out);
		}
	}

	public String idName(View v) {
		if (v.getId() == View.NO_ID) return null;
		try {
			return v.getResources().getResourceEntryName(v.getId());
		} catch (RuntimeException e) {
			return "#" + v.getId(); // an id the app set in code, e.g. the dialer's end-call button
		}
	}

	/** A shown view by its id name, else by its text. */
	public View find(String key) {
		for (View v : shown())
			if (key.equals(idName(v))) return v;
		for (View v : shown())
			if (v instanceof TextView && key.equalsIgnoreCase(String.valueOf(((TextView) v).getText()).trim())) return v;
		throw new AssertionError("nothing shown is called " + key + "\n" + screen());
	}

	public void tap(String key) {
		View v = find(key);
		while (!v.isClickable() && v.getParent() instanceof View) v = (View) v.getParent();
		v.performClick();
		settle();
	}

	public void hold(String key) {
		View v = find(key);
		while (!v.isLongClickable() && v.getParent() instanceof View) v = (View) v.getParent();
		v.performLongClick();
		settle();
	}

	public void type(String key, String text) {
		TextView v = (TextView) find(key);
		v.setText(text);
		settle();
	}

	public AdapterView<?> list() {
		for (View v : shown())
			if (v instanceof AdapterView && !(v instanceof Spinner)) return (AdapterView<?>) v;
		throw new AssertionError("no list is shown\n" + screen());
	}

	public View itemView(AdapterView<?> list, int position) {
		// Rows as the phone's next frame lays them out from the adapter's data.
		list.measure(View.MeasureSpec.makeMeasureSpec(list.getWidth(), View.MeasureSpec.EXACTLY),
				View.MeasureSpec.makeMeasureSpec(list.getHeight(), View.MeasureSpec.EXACTLY));
		list.layout(list.getLeft(), list.getTop(), list.getRight(), list.getBottom());
		int first = list.getFirstVisiblePosition();
		View v = list.getChildAt(position - first);
		return v != null ? v : list.getAdapter().getView(position, null, list);
	}

	/** Taps row n (from 0) of the shown list. */
	public void item(int position) {
		AdapterView<?> list = list();
		list.performItemClick(itemView(list, position), position, list.getAdapter().getItemId(position));
		settle();
	}

	/** Long-presses row n of the shown list: its long-click listener or its context menu. */
	public void holdItem(int position) {
		AdapterView<?> list = list();
		View v = itemView(list, position);
		long id = list.getAdapter().getItemId(position);
		if (list.getOnItemLongClickListener() != null) {
			list.getOnItemLongClickListener().onItemLongClick(list, v, position, id);
		} else {
			list.showContextMenuForChild(v);
		}
		settle();
	}

	/** Picks an entry of the shown spinner by its text. */
	public void choose(String key, String text) {
		Spinner s = (Spinner) find(key);
		for (int i = 0; i < s.getCount(); i++) {
			if (String.valueOf(s.getItemAtPosition(i)).contains(text)) {
				s.setSelection(i);
				settle();
				return;
			}
		}
		throw new AssertionError("no entry " + text);
	}

	/** Opens the options menu and picks the item with that title. */
	public void menu(String title) {
		Activity a = focused();
		RoboMenu m = optionsMenu(a);
		for (int i = 0; i < m.size(); i++) {
			MenuItem item = m.getItem(i);
			if (item.isVisible() && title.equalsIgnoreCase(String.valueOf(item.getTitle()))) {
				// As on a phone, the item's own click listener comes first, then the activity.
				MenuItem.OnMenuItemClickListener l = ReflectionHelpers.getField(item, "menuItemClickListener");
				if (l == null || !l.onMenuItemClick(item)) a.onOptionsItemSelected(item);
				settle();
				return;
			}
		}
		throw new AssertionError("no menu item " + title);
	}

	/** The menu key reaches the shown activity, whose menu asks its parent's where it doesn't fill its own. */
	private static RoboMenu optionsMenu(Activity a) {
		RoboMenu m = new RoboMenu(a);
		a.onCreateOptionsMenu(m);
		a.onPrepareOptionsMenu(m);
		return m;
	}

	public List<String> menuTitles() {
		List<String> out = new ArrayList<>();
		RoboMenu m = optionsMenu(focused());
		for (int i = 0; i < m.size(); i++)
			if (m.getItem(i).isVisible()) out.add(String.valueOf(m.getItem(i).getTitle()));
		return out;
	}

	public Dialog dialog() {
		Dialog d = ShadowDialog.getLatestDialog();
		return d != null && d.isShowing() ? d : null;
	}

	/** Taps a button or list entry of the shown dialog by its text. */
	public void answer(String text) {
		Dialog d = dialog();
		if (d instanceof AlertDialog) {
			AlertDialog ad = (AlertDialog) d;
			for (int which : new int[] { AlertDialog.BUTTON_POSITIVE, AlertDialog.BUTTON_NEGATIVE, AlertDialog.BUTTON_NEUTRAL }) {
				if (ad.getButton(which) != null && ad.getButton(which).getVisibility() == View.VISIBLE
						&& text.equalsIgnoreCase(String.valueOf(ad.getButton(which).getText()))) {
					ad.getButton(which).performClick();
					settle();
					return;
				}
			}
			// List entries, a context menu's too (its items are menu items, shown by their titles).
			Adapter adapter = ad.getListView() == null ? null : ad.getListView().getAdapter();
			int n = adapter != null ? adapter.getCount() : 0;
			for (int i = 0; i < n; i++) {
				String label = String.valueOf(adapter.getItem(i));
				if (text.equalsIgnoreCase(label)) {
					shadowOf(ad).clickOnItem(i);
					settle();
					return;
				}
			}
		}
		tap(text);
	}

	// ---- what the screen shows

	public String screen() {
		StringBuilder sb = new StringBuilder();
		Activity a = top();
		sb.append("== ").append(a == null ? "(no screen)" : a.getClass().getSimpleName());
		Activity f = focused();
		if (f != a && f != null) sb.append(" > ").append(f.getClass().getSimpleName());
		sb.append(" ==\n");
		Dialog d = dialog();
		if (d != null) {
			sb.append("  -- dialog --\n");
			if (d instanceof AlertDialog) {
				ShadowAlertDialog sd = shadowOf((AlertDialog) d);
				if (sd.getTitle() != null) sb.append("  title: ").append(sd.getTitle()).append('\n');
				if (sd.getMessage() != null) sb.append("  message: ").append(sd.getMessage()).append('\n');
				Adapter items = ((AlertDialog) d).getListView() == null ? null : ((AlertDialog) d).getListView().getAdapter();
				for (int i = 0; items != null && i < items.getCount(); i++) sb.append("  * ").append(items.getItem(i)).append('\n');
			}
			describe(d.getWindow().getDecorView(), sb);
			sb.append("  -- under the dialog --\n");
		}
		if (a != null) describe(a.getWindow().getDecorView(), sb);
		if (ShadowToast.shownToastCount() > toasts) {
			toasts = ShadowToast.shownToastCount();
			sb.append("  toast: ").append(ShadowToast.getTextOfLatestToast()).append('\n');
		}
		List<Notification> ns = shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).getAllNotifications();
		for (int i = notifications; i < ns.size(); i++) {
			Notification n = ns.get(i);
			sb.append("  notification: ").append(n.extras.getCharSequence(Notification.EXTRA_TITLE)).append(" / ")
					.append(n.extras.getCharSequence(Notification.EXTRA_TEXT)).append(n.tickerText == null ? "" : " / " + n.tickerText).append('\n');
		}
		notifications = ns.size();
		return sb.toString();
	}

	private void describe(View root, StringBuilder sb) {
		for (View v : shownIn(root)) {
			String id = idName(v);
			String line = null;
			if (v instanceof WebView) {
				ShadowWebView.LoadDataWithBaseURL page = shadowOf((WebView) v).getLastLoadDataWithBaseURL();
				line = "WebView \"" + (page == null ? shadowOf((WebView) v).getLastLoadedUrl()
						: page.data.replaceAll("<[^>]*>", " ").replaceAll("\\s+", " ").trim()) + "\"";
			} else if (v instanceof TabWidget) {
				TabWidget tw = (TabWidget) v;
				StringBuilder tabs = new StringBuilder("tabs:");
				for (int i = 0; i < tw.getTabCount(); i++) {
					View t = tw.getChildTabViewAt(i);
					tabs.append(t.isSelected() ? " [*" : " [").append(texts(t)).append(']');
				}
				line = tabs.toString();
			} else if (v instanceof Spinner) {
				line = "Spinner: " + ((Spinner) v).getSelectedItem() + " (" + ((Spinner) v).getCount() + " entries)";
			} else if (v instanceof AdapterView) {
				AdapterView<?> list = (AdapterView<?>) v;
				Adapter ad = list.getAdapter();
				int n = ad == null ? 0 : ad.getCount();
				StringBuilder rows = new StringBuilder("list, " + n + " rows");
				// Looking does not move a list's cursor: the app reads the row it stands on.
				Cursor cursor = ad instanceof CursorAdapter ? ((CursorAdapter) ad).getCursor() : null;
				int at = cursor == null ? -1 : cursor.getPosition();
				for (int i = 0; i < n; i++) rows.append("\n     ").append(i).append(". ").append(texts(ad.getView(i, null, list)));
				if (cursor != null) cursor.moveToPosition(at);
				line = rows.toString();
			} else if (v instanceof TextView && !(v.getParent() instanceof View && isRowOrTab(v))) {
				TextView tv = (TextView) v;
				String text = String.valueOf(tv.getText());
				if (text.isEmpty() && !(v instanceof EditText) && id == null) continue;
				line = v.getClass().getSimpleName() + " \"" + text + "\"";
				if (v instanceof EditText && text.isEmpty() && tv.getHint() != null) line += " (hint: " + tv.getHint() + ")";
				if (v instanceof Checkable) line += ((Checkable) v).isChecked() ? " (on)" : " (off)";
				if (!v.isEnabled()) line += " (disabled)";
			} else if (id != null && (v.isClickable() || v instanceof android.widget.ImageView)) {
				line = v.getClass().getSimpleName();
				if (!v.isEnabled()) line += " (disabled)";
				if (v.isSelected()) line += " (selected)";
			}
			if (line != null) sb.append("  ").append(id == null ? "" : "[" + id + "] ").append(line).append('\n');
		}
	}

	private boolean isRowOrTab(View v) {
		for (View p = v; p.getParent() instanceof View; p = (View) p.getParent())
			if (p.getParent() instanceof TabWidget || p.getParent() instanceof AbsListView) return true;
		return false;
	}

	private List<View> shownIn(View root) {
		List<View> out = new ArrayList<>();
		collect(root, out);
		return out;
	}

	public String texts(View row) {
		StringBuilder sb = new StringBuilder();
		for (View v : shownIn(row)) {
			if (v instanceof TextView && ((TextView) v).getText().length() > 0) {
				if (sb.length() > 0) sb.append(" | ");
				sb.append(((TextView) v).getText());
				// Robolectric's typefaces answer getStyle(), not isBold().
				if (((TextView) v).getTypeface() != null && (((TextView) v).getTypeface().getStyle() & Typeface.BOLD) != 0) sb.append(" (bold)");
			} else if (v instanceof android.widget.ImageView && !v.isClickable() && v.getContentDescription() != null) {
				sb.append(" (").append(v.getContentDescription()).append(')'); // a status icon, e.g. a badge
			}
			if (v instanceof Checkable) sb.append(((Checkable) v).isChecked() ? " (on)" : " (off)");
		}
		return sb.toString();
	}

	public void stop() {
		server.stop();
	}

	static void sleep(long ms) {
		try {
			Thread.sleep(ms);
		} catch (InterruptedException e) {
			Thread.currentThread().interrupt();
		}
	}
}
