// Stand-in for the native SIP/RTP engine that SipService drives (a native library on a phone): it
// plays the network and the far end. It registers one account; an outgoing call rings, is answered
// RING_MS later and runs until it is hung up; DTMF digits sent on a call are recorded on it; answered
// calls to the same number (a conference box) join one room. Time runs on the main looper's clock;
// its log (System.out) shows what reaches the network. As the provider's SIP server, it tells its
// account server of each call's end (accounts, set where the phone joins the stand-ins).
package com.obvatia.stubs;

import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;

import com.csipsimple.api.SipCallSession.InvState;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class SipEngine {
	/** How long an outgoing call rings before the far end answers. */
	public static final long RING_MS = 4000;

	private static final SipEngine ENGINE = new SipEngine();

	public interface Listener {
		/** A call's state changed; called on the main thread. */
		void onCallState(Call call);
	}

	public static class Call {
		public final int id;
		/** The remote party, e.g. "sip:8001@127.0.0.1". */
		public final String uri;
		public final String room;
		public final StringBuilder dtmf = new StringBuilder();
		public volatile int state = InvState.CALLING;
		private String from;
		private long answeredAt;
		private final Listener listener;
		private final Handler handler = new Handler(Looper.getMainLooper());

		Call(int id, String uri, Listener listener) {
			this.id = id;
			this.uri = uri;
			this.room = uri.replaceFirst("^sips?:", "").replaceFirst("@.*", "");
			this.listener = listener;
		}
	}

	private final Map<Integer, Call> calls = new LinkedHashMap<Integer, Call>();
	private final Map<String, List<Call>> rooms = new LinkedHashMap<String, List<Call>>();
	private String account, identity;
	private int nextId = 1;
	/** The provider's account server, told of each call's end; none when null. */
	public volatile AccountServer accounts;

	public static SipEngine get() {
		return ENGINE;
	}

	/** Starts the stack with an account (its identity and registrar), or with none. */
	public synchronized void start(String identity, String registrar) {
		this.identity = identity;
		account = identity == null ? null : identity + " via " + registrar;
		System.out.println(account == null ? "SIP stack: no account" : "SIP stack: registered " + account);
	}

	/** The registered account, or null. */
	public synchronized String account() {
		return account;
	}

	/** Hangs up every call and drops the account. */
	public void stop() {
		for (Call c : calls()) hangup(c.id);
		start(null, null);
	}

	public synchronized List<Call> calls() {
		return new ArrayList<Call>(calls.values());
	}

	/** The answered calls now in the room of that number. */
	public synchronized List<Call> room(String number) {
		List<Call> r = rooms.get(number);
		return r == null ? new ArrayList<Call>() : new ArrayList<Call>(r);
	}

	/** Places a call: it rings at once and is answered RING_MS later. */
	public synchronized Call makeCall(String uri, Listener listener) {
		final Call c = new Call(nextId++, uri, listener);
		c.from = identity;
		calls.put(c.id, c);
		c.handler.post(() -> change(c, InvState.EARLY));
		c.handler.postDelayed(() -> change(c, InvState.CONFIRMED), RING_MS);
		return c;
	}

	public void hangup(int callId) {
		Call c;
		synchronized (this) {
			c = calls.get(callId);
		}
		if (c != null) {
			c.handler.removeCallbacksAndMessages(null);
			c.handler.post(() -> change(c, InvState.DISCONNECTED));
		}
	}

	public synchronized void sendDtmf(int callId, char digit) {
		Call c = calls.get(callId);
		if (c != null && c.state == InvState.CONFIRMED) {
			c.dtmf.append(digit);
			System.out.println("SIP call " + callId + ": DTMF " + digit);
		}
	}

	private void change(Call c, int state) {
		synchronized (this) {
			if (c.state == InvState.DISCONNECTED) return;
			c.state = state;
			if (state == InvState.CONFIRMED) {
				if (!rooms.containsKey(c.room)) rooms.put(c.room, new ArrayList<Call>());
				rooms.get(c.room).add(c);
				c.answeredAt = SystemClock.uptimeMillis();
			} else if (state == InvState.DISCONNECTED) {
				calls.remove(c.id);
				if (rooms.containsKey(c.room)) rooms.get(c.room).remove(c);
			}
		}
		AccountServer billing = accounts;
		if (state == InvState.DISCONNECTED && c.from != null && billing != null)
			billing.callEnded(c.from, c.room, c.answeredAt > 0 ? (SystemClock.uptimeMillis() - c.answeredAt) / 1000 : -1);
		System.out.println("SIP call " + c.id + " to " + c.uri + ": "
				+ (state == InvState.EARLY ? "ringing" : state == InvState.CONFIRMED ? "answered, in room " + c.room : "ended"));
		c.listener.onCallState(c);
	}
}
