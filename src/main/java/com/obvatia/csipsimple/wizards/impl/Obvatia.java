/*
 * A fixed-provider wizard: buildAccount writes preset registration values into the given
 * SipProfile without reading any user input, and setDefaultParams seeds audio, codec and
 * integration preferences. Its layout methods do nothing, and canSave always returns false.
 */
package com.obvatia.csipsimple.wizards.impl;

import com.csipsimple.api.SipProfile;
import com.obvatia.csipsimple.utils.PreferencesWrapper;

public class Obvatia extends BaseImplementation {

	@Override
	public SipProfile buildAccount(SipProfile account) {
		
		// The registrar is a fixed host under the sip: scheme; realm "*" lets the credentials
		// answer whatever realm the server challenges with.
		account.reg_uri = new StringBuilder("sip:").append("sip2.provider.example").toString();

		account.realm = "*";
		account.scheme = "Digest";
		account.datatype = 0;

		// 3600 seconds asks the server for a one-hour registration.
		account.reg_timeout = 3600;
		account.ka_interval = 0;

		account.display_name = "Obvatia";
		
		return account;
	}

	@Override
	public int getBasePreferenceResource() {
		return 0;
	}

	@Override
	public void fillLayout(SipProfile account) {}

	@Override
	public void updateDescriptions() {}

	@Override
	public String getDefaultFieldSummary(String fieldName) {
		return null;
	}

	@Override
	public boolean canSave() {
		return false;
	}

	@Override
	public boolean needRestart() {
		return false;
	}
	
	public void setDefaultParams(PreferencesWrapper prefWrapper) {
		super.setDefaultParams(prefWrapper);

		prefWrapper.setPreferenceFloatValue("snd_speaker_level", 3.0f);
		// GSM at 8000 Hz mono gets priority 240, passed as a string.
		prefWrapper.setCodecPriority("GSM/8000/1", "240");

		prefWrapper.setPreferenceBooleanValue("integrate_with_native_dialer", false);
		prefWrapper.setPreferenceBooleanValue("integrate_with_native_calllogs", false);
		
		// Records that setup has run, so the preference reads as already configured afterwards.
		prefWrapper.setPreferenceBooleanValue("has_already_setup", true);
	}

}
