/*
 * Stand-in for the SIP library's outgoing-call interceptor: the one number it lets through to
 * the phone's own dialer without offering it to the SIP accounts.
 */
package com.csipsimple.service;

public class OutgoingCall {
	public static String ignoreNext = "";
}
