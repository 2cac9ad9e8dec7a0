/*
 * Fills an ArrayAdapter with one ObvatiaCountry per row of the country database, read in the
 * constructor, and remembers the position of the country matching the SIM's country ISO code as
 * the default. The constructor casts its context to Activity, so it must be given one. The cursor
 * is managed by that activity only while loading and is closed afterwards.
 */
package com.obvatia.ui;

import android.app.Activity;
import android.content.Context;
import android.database.Cursor;
import android.telephony.TelephonyManager;
import android.text.TextUtils;
import android.widget.ArrayAdapter;

import com.obvatia.db.CountryDBConnector;
import com.obvatia.entity.ObvatiaCountry;

public class CountryAdapter extends ArrayAdapter<ObvatiaCountry>{
	
	private Activity context;
	/**
	 * Stays -1 when there is no SIM country or no matching row, so callers must check it before
	 * using it as a position.
	 */
	private int defaultCountry = -1;
	/**
	 * indexes of table cols  
	 */
	public static final int COUNTRY_NAME = 0;
	public static final int ISO2 = 1;
	public static final int MCC = 2;
	public static final int COUNTRYCODE = 3; 
	public static final int INTPREFIX = 4;
	public static final int NATPREFIX = 5; 

	
	public CountryAdapter(Context context, int textViewResourceId) {
		super(context, textViewResourceId);
	
		this.context = (Activity) context;
		loadCountries();
	}
	
	/**
	 * get the list of all countries..
	 */
	private void loadCountries(){
		/*IF USER HAS SIM CARD, WE FIND HIS CURRENT COUNTRY CODE AND MAKE IT SELECTED AS DEFAULT**/
		TelephonyManager telephonyManager = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
		String countryISO = telephonyManager.getSimCountryIso();
		boolean hasSIM = false;
		// An empty SIM country ISO is taken to mean there is no SIM, and no default is chosen.
		if(!TextUtils.isEmpty(countryISO)){//user has SIM card
			hasSIM = true;
		}
		
		// initialize must run before getInstance.
		CountryDBConnector.initialize(context);
		Cursor countryCursor = CountryDBConnector.getInstance().getCountries();
		context.startManagingCursor(countryCursor);
		// i counts the countries added so far, so it equals their adapter position; a match on the
		// third row gives defaultCountry 2.
		int i=0;
		while(countryCursor.moveToNext()){
			ObvatiaCountry country = new ObvatiaCountry(countryCursor.getString(COUNTRY_NAME),countryCursor.getString(ISO2),countryCursor.getString(MCC),countryCursor.getString(COUNTRYCODE),countryCursor.getString(INTPREFIX),countryCursor.getString(NATPREFIX));
			add(country);
						
			// The first match wins and the comparison ignores case, so "us" matches "US".
			if (defaultCountry < 0 && hasSIM && countryISO.equalsIgnoreCase(country.getISO2())){
				defaultCountry = i;
			}
			
			i++;
		}
		// Management is stopped before the close so the activity never later acts on a closed
		// cursor.
		context.stopManagingCursor(countryCursor);
		countryCursor.close();
	}
	
	/**
	 * get the default country
	 */
	public int getDefaultCountry(){
		return defaultCountry;
	}

}
