/*
 * Holds a call's start tariff and ongoing tariff, or an error with its message, and can be passed
 * through a Parcel. The String constructor parses both rates and turns a parse failure into
 * UNKNOWN_ERROR. writeToParcel and the private Parcel constructor must keep one field order: two
 * floats, a Bundle holding the error, then the message.
 */
package com.obvatia.entity;

import android.os.Bundle;
import android.os.Parcel;
import android.os.Parcelable;

import com.csipsimple.utils.Log;
import com.obvatia.ui.ObvatiaConstants;

public class CallTariff implements Parcelable {
	private final static String THIS_FILE = CallTariff.class.getSimpleName();

	private float startTariff;
	private float tariff;
	private ObvatiaConstants.TariffError error;
	private String errorMessage;
	

	public CallTariff(ObvatiaConstants.TariffError error, String errorMessage) {
		super();
		this.error = error;
		this.errorMessage = errorMessage;
	}

	/**
	 * If tariff_start parses but tariff does not, startTariff keeps its value and tariff stays 0,
	 * so "0.10" and "x" give 0.10, 0 and UNKNOWN_ERROR; on success error stays null.
	 */
	public CallTariff(String tariff_start, String tariff) {
		try {
			this.startTariff = Float.parseFloat(tariff_start);
			this.tariff = Float.parseFloat(tariff);
		} catch (NumberFormatException e) {
			Log.e(THIS_FILE, e.getMessage());
			this.error = ObvatiaConstants.TariffError.UNKNOWN_ERROR;
			this.errorMessage = e.getMessage();
		}
	}

	public float getStartTariff() {
		return startTariff;
	}

	public float getTariff() {
		return tariff;
	}

	public ObvatiaConstants.TariffError getError() {
		return error;
	}

	public String getErrorMessage() {
		return errorMessage;
	}

	public int describeContents() {
		return 0;
	}

	public void writeToParcel(Parcel dest, int flags) {
		dest.writeFloat(startTariff);
		dest.writeFloat(tariff);
		
		// The enum travels as a Serializable inside a Bundle, under the key the Parcel constructor
		// reads back.
		Bundle b = new Bundle();
		b.putSerializable("tarifferror", error);
		dest.writeBundle(b);
		
		dest.writeString(errorMessage);
	}
	
	public static final Parcelable.Creator<CallTariff> CREATOR = new Parcelable.Creator<CallTariff>() {
		public CallTariff createFromParcel(Parcel in) {
			return new CallTariff(in);
		}

		public CallTariff[] newArray(int size) {
			return new CallTariff[size];
		}
	};
	
	private CallTariff(Parcel in) {
		this.startTariff = in.readFloat();
		this.tariff = in.readFloat();
		
		Bundle b = in.readBundle();
		this.error = (ObvatiaConstants.TariffError) b.get("tarifferror");
		
		this.errorMessage = in.readString();
	}

}
