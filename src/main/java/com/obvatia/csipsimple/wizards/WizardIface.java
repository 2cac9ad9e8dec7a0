/*
 * Contract an account wizard fulfills: it fills and describes its preference layout, reports
 * whether input can be saved, builds a SipProfile from it, and may seed app-wide preferences.
 */
package com.obvatia.csipsimple.wizards;

import com.csipsimple.api.SipProfile;
import com.obvatia.csipsimple.utils.PreferencesWrapper;

public interface WizardIface {
	public void fillLayout(final SipProfile account);
	public int getBasePreferenceResource();
	public void updateDescriptions();
	public SipProfile buildAccount(SipProfile account);
	public String getDefaultFieldSummary(String fieldName);
	public boolean canSave();
	public boolean needRestart();
	public void setDefaultParams(PreferencesWrapper prefWrapper);
}
