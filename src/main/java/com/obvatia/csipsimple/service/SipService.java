package com.obvatia.csipsimple.service;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

/**
 * The SIP service the call screens bind to. It does not serve binding yet.
 */
public class SipService extends Service {

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}
}
