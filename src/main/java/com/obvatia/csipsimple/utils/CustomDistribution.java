/*
 * Names the account wizard built into this app: getCustomDistributionWizard pairs the id "OBVATIA"
 * with the Obvatia wizard class in a WizardInfo.
 */
package com.obvatia.csipsimple.utils;

import com.obvatia.csipsimple.wizards.impl.Obvatia;

/**
 * What this distribution builds in: its one account wizard.
 */
public class CustomDistribution {

	public static class WizardInfo {
		public final String id;
		public final Class<?> classObject;

		public WizardInfo(String id, Class<?> classObject) {
			this.id = id;
			this.classObject = classObject;
		}
	}

	public static WizardInfo getCustomDistributionWizard() {
		return new WizardInfo("OBVATIA", Obvatia.class);
	}
}
