// Stand-in for the app's account server (the host behind HttpWebservice, the buy-credits page, the
// echo-push URL and the web ping): a small HTTP server keeping accounts, codes, balances, tariffs,
// history and pings in memory. Its log (System.out) plays the SMS gateway and the push service.
package com.obvatia.stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Random;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class AccountServer {

	/** Country code -> { start tariff, tariff per minute }. */
	private static final Map<String, double[]> TARIFFS = new HashMap<String, double[]>();
	/** Destinations no paid call may reach (premium numbers). */
	private static final String[] BLOCKED = { "31900", "31906", "31909", "44900", "44909", "4990", "33899" };
	private static final double START_BALANCE = 5.00;
	private static final int PAGE = 15;
	private static final String CODEC = "GSM/8000/1";

	static {
		String[] t = { "1:0.05:0.02", "31:0.05:0.03", "32:0.05:0.04", "33:0.05:0.04", "34:0.05:0.04",
				"39:0.05:0.05", "44:0.05:0.03", "49:0.05:0.03", "90:0.10:0.15", "91:0.10:0.12", "212:0.15:0.30" };
		for (String s : t) {
			String[] f = s.split(":");
			TARIFFS.put(f[0], new double[] { Double.parseDouble(f[1]), Double.parseDouble(f[2]) });
		}
	}

	private static class User {
		String number, password, email, code, token;
		boolean verified, online, unreachable;
		double balance = START_BALANCE;
	}

	private static class Row {
		long id, timestamp, duration;
		int type;
		String user, destination, msg;
	}

	private static class Ping {
		User caller, callee;
		String box;
		Row callerRow, calleeRow;
	}

	private final HttpServer server;
	private final ExecutorService executor = Executors.newCachedThreadPool();
	private final Map<String, User> users = new HashMap<String, User>();
	private final List<Row> rows = new ArrayList<Row>();
	private final Map<User, Ping> pings = new HashMap<User, Ping>();
	private final Map<String, String> lastPush = new HashMap<String, String>();
	private final Map<String, String> lastSms = new HashMap<String, String>();
	private final Random random = new Random();
	private long nextRowId = 1;
	private int nextBox = 8001;

	private AccountServer(int port) throws IOException {
		server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
		server.createContext("/", this::handle);
		server.setExecutor(executor);
		server.start();
	}

	/** Starts on 127.0.0.1; port 0 picks a free one. */
	public static AccountServer start(int port) {
		try {
			return new AccountServer(port);
		} catch (IOException e) {
			throw new IllegalStateException("account server could not start", e);
		}
	}

	public int port() {
		return server.getAddress().getPort();
	}

	/** The value for the obvatia.server system property. */
	public String baseUrl() {
		return "http://127.0.0.1:" + port();
	}

	public void stop() {
		server.stop(0);
		executor.shutdownNow();
	}

	/** The verification code last sent by SMS to this number, or null. */
	public synchronized String lastCode(String number) {
		User u = users.get(canon(number, null));
		return u == null ? null : u.code;
	}

	/** The last push sent to this number, as "caller|calltype|extras", or null. */
	public synchronized String lastPush(String number) {
		return lastPush.get(canon(number, null));
	}

	/** The last SMS the gateway sent to this number, or null. */
	public synchronized String lastSms(String number) {
		return lastSms.get(canon(number, null));
	}

	public synchronized void addUser(String number, String password, String email, boolean verified) {
		User u = new User();
		u.number = number;
		u.password = password;
		u.email = email;
		u.verified = verified;
		users.put(canon(number, null), u);
	}

	/** Another user's app sends a command (e.g. ping, msg, cancelping); returns the server's reply. */
	public synchronized String act(String number, String password, String command, String destination, String message) {
		Map<String, String> p = new HashMap<String, String>();
		p.put("command", command);
		p.put("username", number);
		p.put("password", password);
		p.put("destination", destination);
		p.put("message", message);
		return command(p, "127.0.0.1");
	}

	/** Sets a user's balance, as buying or spending credits would. */
	public synchronized void setBalance(String number, double balance) {
		users.get(canon(number, null)).balance = balance;
	}

	/** An unreachable user's phone can't be rung: pings to it fail. */
	public synchronized void setUnreachable(String number, boolean unreachable) {
		users.get(canon(number, null)).unreachable = unreachable;
	}

	public static void main(String[] args) {
		AccountServer s = start(args.length > 0 ? Integer.parseInt(args[0]) : 0);
		System.out.println("Account server listening on " + s.baseUrl());
	}

	// ---------------------------------------------------------------- HTTP

	/** While down, the server drops every request unanswered, as when it can't be reached. */
	public volatile boolean down;

	private void handle(HttpExchange ex) throws IOException {
		if (down) {
			ex.close();
			return;
		}
		String reply;
		String type = "text/plain; charset=UTF-8";
		try {
			Map<String, String> p = params(ex);
			String path = ex.getRequestURI().getPath();
			if (path.endsWith("/serverconnect.php")) {
				synchronized (this) {
					reply = command(p, ex.getLocalAddress().getAddress().getHostAddress());
				}
			} else if (path.endsWith("/process.php")) {
				type = "text/html; charset=ISO-8859-1";
				synchronized (this) {
					reply = buyCreditsPage(p.get("prefix_from") + p.get("phonenumber_from"), p.get("password"));
				}
			} else if (path.endsWith("/echopush.php")) {
				synchronized (this) {
					echoPush(p.get("token"), p.get("echo_id"));
				}
				reply = "OK";
			} else {
				reply = "OK"; // web ping
			}
		} catch (RuntimeException e) {
			e.printStackTrace();
			reply = "ERR|99|" + e;
		}
		byte[] body = reply.getBytes(type.endsWith("UTF-8") ? StandardCharsets.UTF_8 : StandardCharsets.ISO_8859_1);
		ex.getResponseHeaders().set("Content-Type", type);
		ex.sendResponseHeaders(HttpURLConnection.HTTP_OK, body.length);
		OutputStream out = ex.getResponseBody();
		out.write(body);
		out.close();
	}

	/**
	 * Query and form fields, read in the charset the Content-Type names, else ISO-8859-1 (what the
	 * app's form entity encodes in without naming it).
	 */
	private static Map<String, String> params(HttpExchange ex) throws IOException {
		Map<String, String> p = new HashMap<String, String>();
		Charset cs = StandardCharsets.ISO_8859_1;
		String ct = ex.getRequestHeaders().getFirst("Content-Type");
		if (ct != null && ct.toLowerCase(Locale.ROOT).contains("charset="))
			cs = Charset.forName(ct.substring(ct.toLowerCase(Locale.ROOT).indexOf("charset=") + 8).trim());
		parse(ex.getRequestURI().getRawQuery(), cs, p);
		parse(new String(ex.getRequestBody().readAllBytes(), StandardCharsets.ISO_8859_1), cs, p);
		return p;
	}

	private static void parse(String s, Charset cs, Map<String, String> p) {
		if (s == null || s.isEmpty())
			return;
		for (String pair : s.split("&")) {
			int eq = pair.indexOf('=');
			String k = URLDecoder.decode(eq < 0 ? pair : pair.substring(0, eq), cs);
			p.putIfAbsent(k, eq < 0 ? "" : URLDecoder.decode(pair.substring(eq + 1), cs));
		}
	}

	// ---------------------------------------------------------------- commands

	private String command(Map<String, String> p, String host) {
		String cmd = String.valueOf(p.get("command"));
		String username = p.get("username"), password = p.get("password"), dest = p.get("destination");
		if (cmd.equals("createuser"))
			return createUser(username, password, p.get("email"));
		User u = users.get(canon(username, null));
		if (u == null || !u.password.equals(password))
			return "ERR|1|Wrong phone number or password";
		switch (cmd) {
		case "checkcode":
			if (!u.verified && !String.valueOf(p.get("verifycode")).trim().equals(u.code))
				return "ERR|3|The verification code is not correct";
			u.verified = true;
			return "OK|verified";
		case "logon":
			if (!u.verified)
				return "ERR|2|This phone number has not been verified yet";
			u.online = true;
			if (p.get("token") != null && !p.get("token").isEmpty())
				u.token = p.get("token");
			return "OK|" + served(u.number) + "|" + money(u.balance);
		case "logoff":
			u.online = false;
			return "OK";
		case "checkbalance":
			return "OK|" + money(u.balance);
		case "checkuser": {
			User d = users.get(canon(dest, u.number));
			return "OK|" + dest + "|" + (d != null && d.verified ? "1" : "0");
		}
		case "checkbulk":
			return checkbulk(u, dest);
		case "gethistory":
			return history(u, p.get("id"));
		case "deletehistory":
			return deleteHistory(u, p.get("id"), p.get("type"), dest);
		case "msg": {
			User d = users.get(canon(dest, u.number));
			if (d == null || !d.verified)
				return "ERR|6|" + dest + " does not use the app";
			String text = String.valueOf(p.get("message"));
			row(u, 15, 0, served(d.number), text);
			Row r = row(d, 14, 0, served(u.number), text);
			push(d, served(u.number), "msg", String.valueOf(r.id));
			return "OK|" + r.id;
		}
		case "precall":
			return precall(u, dest);
		case "ping":
			return ping(u, dest, host);
		case "cancelping": {
			Ping g = pings.remove(u);
			if (g == null)
				return "ERR|7|There is no call to cancel";
			endUnanswered(g);
			push(g.callee, served(u.number), "missed", host + "|" + g.box + "|" + CODEC + "|" + now());
			return "OK";
		}
		case "rejectping":
			for (Iterator<Ping> it = pings.values().iterator(); it.hasNext();) {
				Ping g = it.next();
				if (g.callee == u) {
					it.remove();
					endUnanswered(g);
					return "OK";
				}
			}
			return "ERR|7|There is no call to reject";
		case "invitesms":
			sms(canon(dest, u.number), u.number + " invites you to call and chat for free. Install the app and sign up with this number.");
			return "OK";
		case "sms":
			sms(canon(dest, u.number), String.valueOf(p.get("message")));
			return "OK";
		case "pushsms":
			push(users.getOrDefault(canon(dest, u.number), u), served(u.number), "msg", String.valueOf(p.get("message")));
			return "OK";
		default:
			return "ERR|99|Unknown command " + cmd;
		}
	}

	private String createUser(String username, String password, String email) {
		if (username == null || !username.matches("\\+?\\d{6,}") || password == null || password.isEmpty())
			return "ERR|5|A phone number and a password are required";
		User u = users.get(canon(username, null));
		if (u != null && u.verified)
			return "ERR|4|This phone number is already registered";
		addUser(username, password, email, false);
		u = users.get(canon(username, null));
		u.code = String.valueOf(1000 + random.nextInt(9000));
		sms(username, "Your verification code: " + u.code);
		return "OK|" + username;
	}

	/** One line per number sent: OK|number|registered(0/1)|online(0/1). */
	private String checkbulk(User u, String dest) {
		StringBuilder sb = new StringBuilder();
		if (dest != null)
			for (String n : dest.split(",")) {
				if (n.isEmpty())
					continue;
				User d = users.get(canon(n, u.number));
				boolean reg = d != null && d.verified;
				sb.append("OK|").append(n).append('|').append(reg ? 1 : 0).append('|').append(reg && d.online ? 1 : 0).append('\n');
			}
		return sb.length() == 0 ? "OK||0|0\n" : sb.toString();
	}

	/** Rows with an id above the one sent, 15 at most, each id|type|time|duration|destination[|msg], then OK. */
	private String history(User u, String lastId) {
		long after = toLong(lastId);
		StringBuilder sb = new StringBuilder();
		int n = 0;
		for (Row r : rows) {
			if (!r.user.equals(u.number) || r.id <= after)
				continue;
			if (n++ == PAGE)
				break;
			sb.append(r.id).append('|').append(r.type).append('|').append(r.timestamp).append('|')
					.append(r.duration).append('|').append(r.destination);
			if (r.msg != null)
				sb.append('|').append(URLEncoder.encode(r.msg, StandardCharsets.UTF_8));
			sb.append('\n');
		}
		return sb.append("OK\n").toString();
	}

	/** By id; or id 0 with type 1 (calls), 2 (messages) or none (all), optionally for one destination. */
	private String deleteHistory(User u, String id, String type, String dest) {
		long rowId = toLong(id);
		String d = dest == null ? null : canon(dest, u.number);
		for (Iterator<Row> it = rows.iterator(); it.hasNext();) {
			Row r = it.next();
			if (!r.user.equals(u.number))
				continue;
			boolean message = r.type == 12 || r.type == 14 || r.type == 15;
			boolean hit = rowId > 0 ? r.id == rowId
					: ("1".equals(type) ? !message : "2".equals(type) ? message : true)
							&& (d == null || d.equals(canon(r.destination, u.number)));
			if (hit)
				it.remove();
		}
		return "OK";
	}

	/** OK|start tariff|tariff per minute, or ERR|10 (low balance) / ERR|11 (destination not allowed). */
	private String precall(User u, String dest) {
		String intl = canon(dest, u.number);
		String cc = country(intl);
		for (String b : BLOCKED)
			if (intl.startsWith(b))
				cc = null;
		if (cc == null || intl.length() < cc.length() + 4)
			return "ERR|11|Calls to " + dest + " are not allowed";
		double[] t = TARIFFS.get(cc);
		if (u.balance < t[0] + t[1])
			return "ERR|10|Your balance is too low for this call";
		u.balance -= t[0];
		row(u, 8, 0, "00" + intl, null).id = 0; // handed out once the call is over
		return "OK|" + money(t[0]) + "|" + money(t[1]);
	}

	/** OK|conference box|server address|codec; the callee gets a "conf" push. */
	private String ping(User u, String dest, String host) {
		User d = users.get(canon(dest, u.number));
		if (d == null || !d.verified)
			return "ERR|6|" + dest + " does not use the app";
		if (d == u)
			return "ERR|5|You cannot call your own number";
		if (d.unreachable)
			return "ERR|8|" + dest + " cannot be reached";
		Ping g = new Ping();
		g.caller = u;
		g.callee = d;
		g.box = String.valueOf(nextBox++);
		g.callerRow = row(u, 3, 0, served(d.number), null);
		g.calleeRow = row(d, 2, 0, served(u.number), null);
		g.callerRow.id = g.calleeRow.id = 0; // handed out once the call is over
		pings.put(u, g);
		push(d, served(u.number), "conf", host + "|" + g.box + "|" + CODEC + "|" + now());
		return "OK|" + g.box + "|" + host + "|" + CODEC;
	}

	/** The call was not taken: unanswered for the caller, missed for the callee. */
	private void endUnanswered(Ping g) {
		g.callerRow.type = 4;
		g.calleeRow.type = 1;
		settle(g.callerRow, 0);
		settle(g.calleeRow, 0);
	}

	/**
	 * The provider's SIP server reports a call's end, with the seconds from answered to hung up (-1
	 * if it was never answered): the call's history rows are handed out with that duration, and a
	 * paid call is charged its tariff per started minute (precall charged the start tariff). An
	 * unanswered free call is settled by cancelping or rejectping.
	 */
	public synchronized void callEnded(String account, String number, long seconds) {
		User u = users.get(canon(account, null));
		if (u == null)
			return;
		for (Ping g : pings.values())
			if (g.box.equals(number)) {
				if (seconds >= 0) {
					settle(g.callerRow, seconds);
					settle(g.calleeRow, seconds);
				}
				return;
			}
		String intl = canon(number, u.number);
		for (Row r : rows)
			if (r.id == 0 && r.user.equals(u.number) && r.type == 8 && r.destination.equals("00" + intl)) {
				settle(r, Math.max(seconds, 0));
				u.balance -= (r.duration + 59) / 60 * TARIFFS.get(country(intl))[1];
				return;
			}
	}

	/** A call is over: its row gets its duration and an id, and gethistory hands it out after the others. */
	private void settle(Row r, long duration) {
		if (r.id != 0)
			return;
		r.id = nextRowId++;
		r.duration = duration;
		rows.remove(r);
		rows.add(r);
	}

	private String buyCreditsPage(String number, String password) {
		User u = users.get(canon(number, null));
		if (u == null || !u.password.equals(password))
			return "<html><body><h2>My account</h2><p>Login failed for " + number + ".</p></body></html>";
		return "<html><body><h2>My account</h2><p>Phone number: " + u.number + "</p><p>Balance: "
				+ money(u.balance) + "</p><p>Choose an amount to buy credits.</p></body></html>";
	}

	private void echoPush(String token, String echoId) {
		User to = null;
		for (User u : users.values())
			if (token != null && token.equals(u.token))
				to = u;
		System.out.println("PUSH to token " + token + ": calltype=echopush timestamp=" + now() + " sequence=" + echoId);
		if (to != null)
			lastPush.put(canon(to.number, null), "|echopush|" + echoId);
	}

	// ---------------------------------------------------------------- helpers

	private Row row(User u, int type, long duration, String destination, String msg) {
		Row r = new Row();
		r.id = nextRowId++;
		r.user = u.number;
		r.type = type;
		r.timestamp = now();
		r.duration = duration;
		r.destination = destination;
		r.msg = msg;
		rows.add(r);
		return r;
	}

	private void sms(String number, String text) {
		System.out.println("SMS to " + number + ": " + text);
		lastSms.put(canon(number, null), text);
	}

	private void push(User to, String caller, String calltype, String extras) {
		System.out.println("PUSH to " + to.number + " (token " + to.token + "): caller=" + caller + " calltype="
				+ calltype + " extras=" + extras);
		lastPush.put(canon(to.number, null), caller + "|" + calltype + "|" + extras);
	}

	/** A number as the server hands it out, international with its 00: "+31 6-1234" gives "003161234". */
	private static String served(String n) {
		return "00" + canon(n, null);
	}

	/**
	 * A number in international form without its 00: "+31 6-1234" and "003161234" give "3161234";
	 * a national "061234" takes the country code of the number it is seen from.
	 */
	private static String canon(String n, String from) {
		if (n == null)
			return "";
		String d = n.trim().replaceFirst("^\\+", "00").replaceAll("\\D", "");
		if (d.startsWith("00"))
			return d.substring(2);
		if (d.startsWith("0") && from != null && country(canon(from, null)) != null)
			return country(canon(from, null)) + d.substring(1);
		return d;
	}

	private static String country(String intl) {
		for (int i = 3; i > 0; i--)
			if (intl.length() >= i && TARIFFS.containsKey(intl.substring(0, i)))
				return intl.substring(0, i);
		return null;
	}

	private static long toLong(String s) {
		try {
			return Long.parseLong(s.trim());
		} catch (RuntimeException e) {
			return 0;
		}
	}

	private static long now() {
		return System.currentTimeMillis() / 1000;
	}

	private static String money(double v) {
		return String.format(Locale.ROOT, "%.2f", v);
	}
}
