/*
 * Stand-in for the SIP library's URI helpers.
 */
package com.csipsimple.api;

public class SipUri {

	/**
	 * "\"Bob\" <sip:1234@host>" gives "Bob"; "<sip:1234@host>" or "sip:1234@host" gives "1234".
	 */
	public static String getDisplayedSimpleContact(String contact) {
		String display = null;
		String uri = contact.trim();
		int lt = uri.indexOf('<');
		if (lt >= 0) {
			display = uri.substring(0, lt).replace("\"", "").trim();
			int gt = uri.indexOf('>', lt);
			uri = uri.substring(lt + 1, gt < 0 ? uri.length() : gt);
		}
		if (display != null && display.length() > 0) {
			return display;
		}
		if (uri.startsWith("sip:") || uri.startsWith("sips:")) {
			uri = uri.substring(uri.indexOf(':') + 1);
		}
		int at = uri.indexOf('@');
		return at < 0 ? uri : uri.substring(0, at);
	}
}
