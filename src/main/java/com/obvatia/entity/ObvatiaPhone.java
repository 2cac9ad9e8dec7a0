/*
 * Holds one phone number with flags and counters that other code sets, and caches the result of
 * PhoneUtils.trimPhone for that number.
 */
package com.obvatia.entity;

import com.obvatia.utils.PhoneUtils;

public class ObvatiaPhone {
	private String numberClean = null;
	
	public ObvatiaContact parent;
	
	public String number;
	public int type;
	public boolean isObvatia = false;
	
	public boolean isOnline;
	public boolean isInContacts = false;
	public boolean changed;
	public int inviteCount = 0;
	public String id = null;
	
	public ObvatiaPhone(String number) {
		this.number = number;
	}
	
	public ObvatiaPhone(String number, int type) {
		this.number = number;
		this.type = type;
	}
	
	public ObvatiaPhone(String number, boolean isObvatia, int inviteCount) {
		this.number = number;
		this.numberClean = PhoneUtils.trimPhone(number);
		this.isObvatia = isObvatia;
		this.inviteCount = inviteCount;
	}
	
	/**
	 * Computes the trimmed number on the first call unless the three-argument constructor already
	 * did; later changes to number do not refresh the cached value.
	 */
	public String getCleanNumber() {
		if(this.numberClean == null) numberClean = PhoneUtils.trimPhone(number); 
		return numberClean; 
	};
}
