/*
 * Groups two ImageViews with a contact's name, number, id and online flag.
 */
package com.obvatia.entity;

import android.widget.ImageView;

public class ContactListItemView {

	public ImageView avatarView;
	
	public ImageView statusView;
	
	public boolean isOnline = false;
	public String name;
	public String number;
	public int contactId;
}
