/*
 * Callback with one no-argument method, fired when a contact has been added.
 */
package com.obvatia.utils;

public interface OnAddContactListener {
	public void onAddContact();
}
