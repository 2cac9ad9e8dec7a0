package com.obvatia.utils;

import android.os.Bundle;

import com.facebook.android.Facebook;

/**
 * Answers the outcome of the Facebook share dialog opened from the More screen by logging it.
 */
public class FacebookDialogListener implements Facebook.DialogListener {
	private static final String TAG = FacebookDialogListener.class.getSimpleName();

	@Override
	public void onComplete(Bundle values) {
		Log.d(TAG, "Facebook dialog completed: " + values);
	}

	@Override
	public void onCancel() {
		Log.d(TAG, "Facebook dialog cancelled");
	}
}
