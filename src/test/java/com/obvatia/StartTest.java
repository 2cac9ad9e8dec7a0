/*
 * Checks the two start paths of a freshly launched app: with no first run done it opens signup,
 * and with stored logged-in credentials it opens the tab screen. Each test owns a new Phone that
 * is stopped afterwards.
 */
package com.obvatia;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.TabActivity;
import android.widget.Spinner;

import com.obvatia.ui.ObvatiaSignup;
import com.obvatia.ui.ObvatiaWelcome;
import com.obvatia.utils.ObvatiaPreferencesWrapper;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class StartTest {
	private final Phone phone = new Phone();

	@After
	public void stop() {
		phone.stop();
	}

	@Test
	public void firstRunOpensSignupWithCountriesAndTheSimCountryPreselected() {
		// With nothing stored, launch lands on signup, whose country list holds over 200 entries;
		// the preselected United Kingdom also fills the code field with +44.
		phone.launch();
		assertTrue(phone.top() instanceof ObvatiaSignup);
		Spinner countries = (Spinner) phone.find("spinner_country");
		assertTrue(countries.getCount() > 200);
		assertEquals("United Kingdom (+44)", String.valueOf(countries.getSelectedItem()));
		assertEquals("+44", phone.texts(phone.find("editText_country_code")));
	}

	@Test
	public void loggedInStartShowsFiveTabsWithDialerSelected() {
		// The server user must exist before launch because the start logs on with the stored
		// credentials set below.
		phone.server.addUser("00447700900123", "secret1", "a@example.com", true);
		ObvatiaPreferencesWrapper prefs = new ObvatiaPreferencesWrapper(phone.app);
		prefs.setDoneWithFirstRun(true);
		prefs.setLoggedIn(true);
		prefs.setUsername("00447700900123");
		prefs.setPassword("secret1");
		phone.launch();
		TabActivity tabs = (TabActivity) phone.top();
		assertTrue(tabs instanceof ObvatiaWelcome);
		assertEquals(5, tabs.getTabHost().getTabWidget().getTabCount());
		assertEquals("dialer_tab", tabs.getTabHost().getCurrentTabTag());
		// The screen dump must show the Dialer tab as the selected one.
		assertTrue(phone.screen(), phone.screen().contains("[*Dialer]"));
	}
}
