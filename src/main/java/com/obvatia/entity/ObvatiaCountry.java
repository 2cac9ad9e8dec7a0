/*
 * Holds a country's name, ISO2, ISO3, MCC, country code, intprefix and natprefix as strings, with
 * a getter and setter for each. toString builds a display label from the name and the country
 * code.
 */
package com.obvatia.entity;

public class ObvatiaCountry {
	private String name;
	private String ISO2;
	private String ISO3;
	private String MCC;
	private String countryCode;
	private String intprefix;
	private String natprefix;
	
	public ObvatiaCountry() {};
	/**
	 * Sets every field except ISO3, which only setISO3 fills.
	 */
	public ObvatiaCountry(String name, String ISO2, String MCC,
			String countryCode, String intprefix, String natprefix) {
		super();
		this.name = name;
		this.ISO2 = ISO2;
		this.MCC = MCC;
		this.countryCode = countryCode;
		this.intprefix = intprefix;
		this.natprefix = natprefix;
	}
	public String getName() {
		return name;
	}
	public void setName(String name) {
		this.name = name;
	}
	public String getISO2() {
		return ISO2;
	}
	public void setISO2(String iSO2) {
		ISO2 = iSO2;
	}
	public String getISO3() {
		return ISO3;
	}
	public void setISO3(String iSO3) {
		ISO3 = iSO3;
	}
	public String getMCC() {
		return MCC;
	}
	public void setMCC(String mCC) {
		MCC = mCC;
	}
	public String getCountryCode() {
		return countryCode;
	}
	public void setCountryCode(String countryCode) {
		this.countryCode = countryCode;
	}
	public String getIntprefix() {
		return intprefix;
	}
	public void setIntprefix(String intprefix) {
		this.intprefix = intprefix;
	}
	public String getNatprefix() {
		return natprefix;
	}
	public void setNatprefix(String natprefix) {
		this.natprefix = natprefix;
	}
	
	@Override
	public String toString() {
		// Needs a non-null name; underscores become spaces, so name "New_Zealand" with country
		// code "64" gives "New Zealand (+64)".
		return new StringBuilder(this.getName().replace('_', ' ')).append(" (+").append(this.getCountryCode()).append(")").toString();
	};
}
