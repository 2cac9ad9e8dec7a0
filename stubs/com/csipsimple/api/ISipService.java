/*
 * Stand-in for the SIP library's service interface (an AIDL interface on a phone): the calls the
 * app makes on the bound SIP service. Only local (in-process) binding is served: asInterface
 * returns the Stub the service itself hands out from onBind.
 */
package com.csipsimple.api;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.RemoteException;

public interface ISipService extends IInterface {

	public void sipStart() throws RemoteException;

	public void sipStop() throws RemoteException;

	public void removeAllAccounts() throws RemoteException;

	public void makeCall(String callee, int accountId) throws RemoteException;

	public SipCallSession[] getCalls() throws RemoteException;

	public void hangup(int callId, int status) throws RemoteException;

	public void sendDtmf(int callId, int keyCode) throws RemoteException;

	public void setSpeakerphoneOn(boolean on) throws RemoteException;

	public void setMicrophoneMute(boolean on) throws RemoteException;

	public MediaState getCurrentMediaState() throws RemoteException;

	public static abstract class Stub extends Binder implements ISipService {
		private static final String DESCRIPTOR = "com.csipsimple.api.ISipService";

		public Stub() {
			attachInterface(this, DESCRIPTOR);
		}

		/**
		 * The service's own Stub when the binder lives in this process, else null.
		 */
		public static ISipService asInterface(IBinder obj) {
			if (obj == null) {
				return null;
			}
			IInterface iin = obj.queryLocalInterface(DESCRIPTOR);
			if (iin instanceof ISipService) {
				return (ISipService) iin;
			}
			return null;
		}

		@Override
		public IBinder asBinder() {
			return this;
		}
	}
}
