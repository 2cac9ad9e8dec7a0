/*
 * Static helpers for activities: sending the user to the login screen, showing alert dialogs with
 * a single button, and hiding the soft keyboard. Every dialog helper builds an AlertDialog with a
 * title resource and one neutral OK button. They differ in whether the message is a string or a
 * resource id, whether back can dismiss the dialog, and whether OK runs a caller's listener or
 * just cancels.
 */
package com.obvatia.utils;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.DialogInterface.OnClickListener;
import android.content.Intent;
import android.util.Log;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;

import com.obvatia.R;
import com.obvatia.ui.ObvatiaLogin;

public class ActivityUtils {
	/**
	 * Being static synchronized, calls run one at a time. Once the first call finishes the
	 * activity, the isFinishing check makes a repeat call for the same activity do nothing.
	 */
	public synchronized static void redirectToLogin(Activity activity) {
		if (activity != null && !activity.isFinishing()) {
			Log.i(activity.getClass().getSimpleName(),
					"Switching to LOGIN screen");

			Intent intent = new Intent(activity, ObvatiaLogin.class);
			intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			activity.startActivity(intent);
			activity.finish();
		}
	}

	/**
	 * Not cancelable, so the user must press OK, which just cancels the dialog.
	 */
	public static void showError(Activity activity, int titles, String msg) {
		AlertDialog.Builder builder = new AlertDialog.Builder(activity);

		builder.setTitle(titles).setMessage(msg).setCancelable(false)
				.setNeutralButton(R.string.ok, new OnClickListener() {

					@Override
					public void onClick(DialogInterface dialog, int which) {
						dialog.cancel();
					}
				}).show();
	}

	/**
	 * The caller's listener is the only handler for OK, and the platform dismisses the dialog
	 * after a neutral button click.
	 */
	public static void showErrorWithActionOnDissmiss(Activity activity,
			int titles, String msg, OnClickListener action) {
		AlertDialog.Builder builder = new AlertDialog.Builder(activity);

		builder.setTitle(titles).setMessage(msg).setCancelable(false)
				.setNeutralButton(R.string.ok, action).show();
	}

	/**
	 * Resource-id variant that is also not cancelable, since it delegates with cancelable set to
	 * false.
	 */
	public static void showError(Activity activity, int titles, int msg) {
		showMessage(activity, titles, msg, false);
	}

	public static void showMessage(Activity activity, int titles, int msg) {
		showMessage(activity, titles, msg, true);
	}

	public static void showMessage(Activity activity, int titles, int msg,
			boolean cancelable) {
		AlertDialog.Builder builder = new AlertDialog.Builder(activity);

		builder.setTitle(titles).setMessage(msg).setCancelable(cancelable)
				.setNeutralButton(R.string.ok, new OnClickListener() {

					@Override
					public void onClick(DialogInterface dialog, int which) {
						dialog.cancel();
					}
				}).show();
	}

	public static void showMessageWithActionOnDismiss(Activity activity,
			int titles, int msg, boolean cancelable, OnClickListener action) {
		AlertDialog.Builder builder = new AlertDialog.Builder(activity);

		builder.setTitle(titles).setMessage(msg).setCancelable(cancelable)
				.setNeutralButton(R.string.ok, action).show();
	}

	public static void hideSoftKeyboard(Context context, EditText edit) {
		InputMethodManager imm = (InputMethodManager) context
				.getSystemService(Context.INPUT_METHOD_SERVICE);
		// The EditText must be attached to a window, because its window token tells the input
		// manager which window's keyboard to hide.
		imm.hideSoftInputFromWindow(edit.getWindowToken(), 0);
	}
}
