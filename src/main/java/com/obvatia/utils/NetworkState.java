/*
 * Maps integer codes for kinds of mobile data network to printable labels. Callers pass a code to
 * getState and get its label from a fixed lookup table that is built once when the class loads.
 */
package com.obvatia.utils;

import java.util.HashMap;
import java.util.Map;

public class NetworkState {
	public static final int UNKNOWN = 0;
	public static final int GPRS = 1;
	public static final int EDGE = 2;
	public static final int UMTS = 3;
	public static final int CDMA = 4;
	public static final int EVDO_0 = 5;
	public static final int EVDO_A = 6;
	public static final int RTT = 7;
	public static final int HSDPA = 8;
	public static final int HSUPA = 9;
	public static final int HSPA = 10;
	public static final int IDEN = 11;

	/**
	 * Anonymous HashMap subclass filled by an instance initializer; HashMap is Serializable, hence
	 * the serialVersionUID.
	 */
	private static final Map<Integer, String> map = new HashMap<Integer, String>() {
		private static final long serialVersionUID = -3567251064940021664L;
		{
			put(UNKNOWN, "UNKNOWN");
			put(GPRS, "GPRS");
			put(EDGE, "EDGE");
			put(UMTS, "UMTS");
			put(CDMA, "CDMA");
			put(EVDO_0, "EVDO_0");
			put(EVDO_A, "EVDO_A");
			put(RTT, "1xRTT");
			put(HSDPA, "HSDPA");
			put(HSUPA, "HSUPA");
			put(HSPA, "HSPA");
			put(IDEN, "IDEN");
		}
	};

	/**
	 * Codes not in the table, such as 12 or -1, return null, and RTT (7) gives "1xRTT".
	 */
	public static String getState(final int state) {
		return map.get(state);
	}

}
