/*
 * Checks that SettingsActivity shows each stored preference on its controls and writes each change
 * back under its own key, and that XordActivity reads those keys. A crossword opened before and
 * after the changes shows a smaller keyboard for KEYBOARDSIZE 0, and the ABC layout for
 * KEYBOARDTYPE 1.
 */
package com.soltelor.lexikrydsord;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.SharedPreferences;
import android.widget.CompoundButton;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class SettingsActivityTest {
	SharedPreferences sp = RuntimeEnvironment.getApplication().getSharedPreferences("KRYDSORDAPP", 0);

	/**
	 * Radio buttons and check boxes are both CompoundButtons, so one cast covers every control.
	 */
	boolean checked(SettingsActivity settings, int id) {
		return ((CompoundButton) settings.findViewById(id)).isChecked();
	}

	@Test
	public void eachControlShowsAndStoresItsSettingWhichTheCrosswordReads() throws Exception {
		// KEYBOARDSIZE 1 shows as radioStor; the crossword opened here records the tall keyboard's
		// height for the comparison at the end.
		sp.edit().putInt("KEYBOARDSIZE", 1).putBoolean("CHATVISIBLE", false).commit();
		int tallKeyboard = XordActivityTest.open("xord_bx_gr_008").findViewById(R.id.imageViewKeyboard).getHeight();

		SettingsActivity settings = Robolectric.buildActivity(SettingsActivity.class).setup().get();
		// Keys that were never stored show their defaults: QWERTY, extended help, click sound and
		// fanfare on.
		assertTrue(checked(settings, R.id.radioStor));
		assertTrue(checked(settings, R.id.radioQWERTY));
		assertFalse(checked(settings, R.id.checkBoxChat));
		assertTrue(checked(settings, R.id.checkBoxUdvidetHjaelp));
		assertTrue(checked(settings, R.id.checkBoxKlik));
		assertTrue(checked(settings, R.id.checkBoxFanfare));
		// Showing the stored state writes nothing back
		assertEquals(2, sp.getAll().size());

		// Each click writes only its own key; the ABC and QWERTY clicks flip KEYBOARDTYPE between
		// 1 and 0.
		settings.findViewById(R.id.radioNormal).performClick();
		assertEquals(0, sp.getInt("KEYBOARDSIZE", -1));
		settings.findViewById(R.id.radioABC).performClick();
		assertEquals(1, sp.getInt("KEYBOARDTYPE", -1));
		settings.findViewById(R.id.radioQWERTY).performClick();
		assertEquals(0, sp.getInt("KEYBOARDTYPE", -1));
		// ABC is chosen again so that the crossword below uses it.
		settings.findViewById(R.id.radioABC).performClick();
		settings.findViewById(R.id.checkBoxChat).performClick();
		assertTrue(sp.getBoolean("CHATVISIBLE", false));
		settings.findViewById(R.id.checkBoxUdvidetHjaelp).performClick();
		assertFalse(sp.getBoolean("EXTENDEDHELP", true));
		settings.findViewById(R.id.checkBoxKlik).performClick();
		assertFalse(sp.getBoolean("SOUND_CLICK", true));
		settings.findViewById(R.id.checkBoxFanfare).performClick();
		assertFalse(sp.getBoolean("SOUND_FANFARE", true));

		// A new activity shows what the clicks stored.
		SettingsActivity again = Robolectric.buildActivity(SettingsActivity.class).setup().get();
		assertTrue(checked(again, R.id.radioNormal));
		assertTrue(checked(again, R.id.radioABC));
		assertTrue(checked(again, R.id.checkBoxChat));
		assertFalse(checked(again, R.id.checkBoxUdvidetHjaelp));

		// The crossword now has square keys and the ABC layout: the first key writes A, not Q
		XordActivity xord = XordActivityTest.open("xord_bx_gr_008");
		assertTrue(xord.findViewById(R.id.imageViewKeyboard).getHeight() < tallKeyboard);
		// Key 0 is the top-left key, which in the ABC layout writes A; the save pads the first row
		// to its five columns.
		XordActivityTest.tapField(xord, XordActivityTest.BX_008, 0, 0);
		XordActivityTest.tapKey(xord, 0);
		assertTrue(XordActivityTest.saved("xord_bx_gr_008").contains("G:A    \n"));
	}
}
