/*
 * Groups a contact's id and display name with its list of ObvatiaPhone entries, and picks the
 * first phone flagged isObvatia.
 */
package com.obvatia.entity;

import java.util.ArrayList;

 public class ObvatiaContact {
	public int id;
	public String displayName;
	private ArrayList<ObvatiaPhone> phones;
	
	public boolean isObvatia = false;
	
	public ObvatiaContact(int id, String displayName) {
		this.id = id;
		this.displayName = displayName;
		this.phones = new ArrayList<ObvatiaPhone>();
	}
	
	public ArrayList<ObvatiaPhone> getPhones() {
		return phones;
	}

	public void setPhones(ArrayList<ObvatiaPhone> phones) {
		this.phones = phones;
	}
	
	/**
	 * Scans in list order and returns the first flagged phone, or null when no phone is flagged or
	 * the list is empty.
	 */
	public ObvatiaPhone getFirstObvatiaPhone() {
		for(ObvatiaPhone p:this.phones) {
			if(p.isObvatia) return p;
		}
		return null;
	}

	@Override
	public String toString() {
		return this.displayName;
	}	
}
