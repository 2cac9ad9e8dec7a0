/*
 * Stand-in for the Facebook SDK's dialog entry point. Instead of the web dialog it shows a local
 * confirmation with the shared parameters and reports the outcome to the listener; no network.
 */
package com.facebook.android;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;

public class Facebook {

	public interface DialogListener {
		public void onComplete(Bundle values);

		public void onCancel();
	}

	public Facebook(String appId) {
	}

	public void dialog(Context context, String action, final Bundle parameters,
			final DialogListener listener) {
		StringBuilder message = new StringBuilder();
		for (String key : parameters.keySet()) {
			message.append(key).append(": ").append(parameters.get(key)).append('\n');
		}
		new AlertDialog.Builder(context)
				.setTitle(action)
				.setMessage(message.toString())
				.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						listener.onComplete(new Bundle(parameters));
					}
				})
				.setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						listener.onCancel();
					}
				})
				.setOnCancelListener(new DialogInterface.OnCancelListener() {
					public void onCancel(DialogInterface dialog) {
						listener.onCancel();
					}
				})
				.show();
	}
}
