/*
 * Stand-in for the SIP library's call session: one call as the SIP service reports it. The
 * service fills it through the setters; the app reads the getters.
 */
package com.csipsimple.api;

public class SipCallSession {

	/** Invite session states, in the order a call goes through them. */
	public static class InvState {
		public static final int INVALID = -1;
		public static final int NULL = 0;
		public static final int CALLING = 1;
		public static final int INCOMING = 2;
		public static final int EARLY = 3;
		public static final int CONNECTING = 4;
		public static final int CONFIRMED = 5;
		public static final int DISCONNECTED = 6;
	}

	public static class MediaState {
		public static final int NULL = 0;
		public static final int ACTIVE = 1;
		public static final int LOCAL_HOLD = 2;
		public static final int REMOTE_HOLD = 3;
		public static final int ERROR = 4;
	}

	private int callId = -1;
	private int callState = InvState.INVALID;
	private int mediaStatus = MediaState.NULL;
	private boolean incoming;
	private long connectStart;
	private String remoteContact;

	public SipCallSession(int callId) {
		this.callId = callId;
	}

	public int getCallId() {
		return callId;
	}

	public int getCallState() {
		return callState;
	}

	public void setCallState(int callState) {
		this.callState = callState;
	}

	public int getMediaStatus() {
		return mediaStatus;
	}

	public void setMediaStatus(int mediaStatus) {
		this.mediaStatus = mediaStatus;
	}

	public boolean isIncoming() {
		return incoming;
	}

	public void setIncoming(boolean incoming) {
		this.incoming = incoming;
	}

	/**
	 * SystemClock.elapsedRealtime() when the call was confirmed (a Chronometer base).
	 */
	public long getConnectStart() {
		return connectStart;
	}

	public void setConnectStart(long connectStart) {
		this.connectStart = connectStart;
	}

	/**
	 * The remote party, e.g. "\"Name\" <sip:user@host>" or "<sip:user@host>".
	 */
	public String getRemoteContact() {
		return remoteContact;
	}

	public void setRemoteContact(String remoteContact) {
		this.remoteContact = remoteContact;
	}

	/**
	 * True while the call is set up or being set up, i.e. not INVALID, NULL or DISCONNECTED.
	 */
	public boolean isActive() {
		return callState != InvState.INVALID && callState != InvState.NULL
				&& callState != InvState.DISCONNECTED;
	}
}
