/*
 * Stand-in for the SIP library's account profile: the account fields the wizard, the account
 * settings and the accounts database use.
 */
package com.csipsimple.api;

public class SipProfile {
	/** Row id in the accounts database; -1 while not stored. */
	public int id = -1;
	public String display_name;
	public String wizard;
	public String acc_id;
	public String reg_uri;
	public int reg_timeout;
	public int ka_interval;
	public String realm;
	public String scheme;
	public String username;
	public int datatype;
	/** The password (for datatype 0, plain text). */
	public String data;
}
