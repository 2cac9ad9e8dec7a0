/*
 * Stand-in for the SIP library's media state: the audio routing flags the service reports.
 */
package com.csipsimple.api;

public class MediaState {
	public boolean isMicrophoneMute = false;
	public boolean isSpeakerphoneOn = false;
}
