/*
 * Gives wizards helpers that read EditTextPreference text, plus an empty setDefaultParams that
 * subclasses can override.
 */
package com.obvatia.csipsimple.wizards.impl;

import android.preference.EditTextPreference;

import com.obvatia.csipsimple.utils.PreferencesWrapper;
import com.obvatia.csipsimple.wizards.WizardIface;

import java.util.regex.Pattern;

public abstract class BaseImplementation implements WizardIface {

	protected boolean isEmpty(EditTextPreference edt) {
		// Null and "" both count as empty, while whitespace-only text does not.
		return (edt.getText() == null || edt.getText().equals(""));
	}
	
	protected boolean isMatching(EditTextPreference edt, String regex) {
		// Pattern.matches needs the whole text to match, and null text never matches.
		return (edt.getText() != null && Pattern.matches(regex, edt.getText()));
	}
	
	protected String getText(EditTextPreference edt) {
		return edt.getText();
	}
	
	public void setDefaultParams(PreferencesWrapper prefWrapper) {}

}
