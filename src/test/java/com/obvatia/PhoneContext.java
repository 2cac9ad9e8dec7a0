package com.obvatia;

import android.content.Intent;

import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowContextImpl;

/**
 * The phone's rule for an app with a low targetSdkVersion: implicit service intents (C2DM's
 * REGISTER) are allowed, where Robolectric refuses them whatever the target.
 */
@Implements(className = "android.app.ContextImpl", isInAndroidSdk = false)
public class PhoneContext extends ShadowContextImpl {
	@Override
	protected void validateServiceIntent(Intent intent) {
	}
}
