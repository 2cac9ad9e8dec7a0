package com.obvatia.csipsimple.service;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.os.IBinder;
import android.os.SystemClock;
import android.text.TextUtils;
import android.view.KeyEvent;

import com.csipsimple.api.ISipService;
import com.csipsimple.api.MediaState;
import com.csipsimple.api.SipCallSession;
import com.csipsimple.api.SipProfile;
import com.obvatia.csipsimple.db.DBAdapter;
import com.obvatia.stubs.SipEngine;
import com.obvatia.utils.AccountSettings;
import com.obvatia.utils.ObvatiaPreferencesWrapper;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * The SIP service the call screens bind to. It runs the SIP engine with the account of the accounts
 * database, places a free call (call type P2PV2) through the SIP server its ping or push named and any
 * other call through the account's registrar,
 * keeps the call sessions and announces them: INCALL when a call is placed, CALL_CHANGED on each
 * change and CALL_IDLE once the last call has ended.
 */
public class SipService extends Service implements SipEngine.Listener {
	private final Map<Integer, SipCallSession> calls = new LinkedHashMap<Integer, SipCallSession>();

	private final ISipService.Stub binder = new ISipService.Stub() {
		public void sipStart() {
			SipProfile account = AccountSettings.getInstance().getCurrentAccount(SipService.this);
			SipEngine.get().start(account.acc_id, account.reg_uri);
		}

		public void sipStop() {
			SipEngine.get().stop();
		}

		public void removeAllAccounts() {
			SipEngine.get().start(null, null);
		}

		public void makeCall(String callee, int accountId) {
			DBAdapter database = new DBAdapter(SipService.this);
			database.open();
			SipProfile account = database.getAccount(accountId);
			database.close();
			ObvatiaPreferencesWrapper prefs = new ObvatiaPreferencesWrapper(SipService.this);
			String server = "P2PV2".equals(prefs.getCallType()) ? prefs.getSipserver() : null;
			if (TextUtils.isEmpty(server) && account != null) {
				server = account.reg_uri.replaceFirst("^sip:", "");
			}
			synchronized (calls) {
				SipEngine.Call call = SipEngine.get().makeCall("sip:" + callee + "@" + server, SipService.this);
				SipCallSession session = new SipCallSession(call.id);
				session.setCallState(SipCallSession.InvState.CALLING);
				session.setRemoteContact("<" + call.uri + ">");
				calls.put(call.id, session);
			}
			sendBroadcast(new Intent("com.obvatia.csipsimple.phone.action.INCALL"));
		}

		public SipCallSession[] getCalls() {
			synchronized (calls) {
				SipCallSession[] copies = new SipCallSession[calls.size()];
				int i = 0;
				for (SipCallSession s : calls.values()) {
					SipCallSession c = copies[i++] = new SipCallSession(s.getCallId());
					c.setCallState(s.getCallState());
					c.setMediaStatus(s.getMediaStatus());
					c.setIncoming(s.isIncoming());
					c.setConnectStart(s.getConnectStart());
					c.setRemoteContact(s.getRemoteContact());
				}
				return copies;
			}
		}

		public void hangup(int callId, int status) {
			SipEngine.get().hangup(callId);
		}

		public void sendDtmf(int callId, int keyCode) {
			if (keyCode >= KeyEvent.KEYCODE_0 && keyCode <= KeyEvent.KEYCODE_9) {
				SipEngine.get().sendDtmf(callId, (char) ('0' + keyCode - KeyEvent.KEYCODE_0));
			} else if (keyCode == KeyEvent.KEYCODE_STAR || keyCode == KeyEvent.KEYCODE_POUND) {
				SipEngine.get().sendDtmf(callId, keyCode == KeyEvent.KEYCODE_STAR ? '*' : '#');
			}
		}

		public void setSpeakerphoneOn(boolean on) {
			audio().setSpeakerphoneOn(on);
		}

		public void setMicrophoneMute(boolean on) {
			audio().setMicrophoneMute(on);
		}

		public MediaState getCurrentMediaState() {
			MediaState state = new MediaState();
			state.isMicrophoneMute = audio().isMicrophoneMute();
			state.isSpeakerphoneOn = audio().isSpeakerphoneOn();
			return state;
		}
	};

	private AudioManager audio() {
		return (AudioManager) getSystemService(Context.AUDIO_SERVICE);
	}

	@Override
	public IBinder onBind(Intent intent) {
		return binder;
	}

	@Override
	public void onDestroy() {
		SipEngine.get().stop();
		super.onDestroy();
	}

	/** The engine reports a call's new state: the session follows it and the change is announced. */
	public void onCallState(SipEngine.Call call) {
		boolean idle;
		synchronized (calls) {
			SipCallSession session = calls.get(call.id);
			if (session == null) {
				return;
			}
			session.setCallState(call.state);
			if (call.state == SipCallSession.InvState.CONFIRMED) {
				session.setConnectStart(SystemClock.elapsedRealtime());
				session.setMediaStatus(SipCallSession.MediaState.ACTIVE);
			} else if (call.state == SipCallSession.InvState.DISCONNECTED) {
				calls.remove(call.id);
			}
			idle = calls.isEmpty();
		}
		sendBroadcast(new Intent("com.obvatia.csipsimple.service.CALL_CHANGED"));
		if (idle) {
			// The last call is over: the audio goes back to the microphone on and the speaker off.
			audio().setMicrophoneMute(false);
			audio().setSpeakerphoneOn(false);
			sendBroadcast(new Intent("com.obvatia.csipsimple.service.CALL_IDLE"));
		}
	}
}
