/*
 * Checks SplashScreen's first and later starts. CheckPreferences stores an install date, a
 * keyboard size of 1 and CONFIGUREAPP 1 on the first start. A second start keeps the install date
 * and a keyboard size the player changed. Only a tap on the splash image opens PackageActivity.
 */
package com.soltelor.lexikrydsord;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.SharedPreferences;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class SplashScreenTest {

	@Test
	public void firstStartStoresPreferencesOnceAndTapOpensPackages() {
		SplashScreen splash = Robolectric.buildActivity(SplashScreen.class).setup().get();
		SharedPreferences sp = splash.getSharedPreferences("KRYDSORDAPP", 0);
		long installed = sp.getLong("INSTALLDATE", 0);
		assertTrue(installed > 0);
		assertEquals(1, sp.getInt("KEYBOARDSIZE", 0));
		assertEquals(1, sp.getInt("CONFIGUREAPP", 0));

		// A later start keeps the install date and the player's own keyboard size
		sp.edit().putInt("KEYBOARDSIZE", 0).commit();
		// The second start must not overwrite the values already present.
		Robolectric.buildActivity(SplashScreen.class).setup();
		assertEquals(installed, sp.getLong("INSTALLDATE", 0));
		assertEquals(0, sp.getInt("KEYBOARDSIZE", -1));
		// Nothing was started before the tap, so the splash never forwards by itself.
		assertEquals(null, shadowOf(splash).getNextStartedActivity());

		splash.findViewById(R.id.imageViewSplash).performClick();
		assertEquals(PackageActivity.class.getName(), shadowOf(splash).getNextStartedActivity().getComponent().getClassName());
	}
}
