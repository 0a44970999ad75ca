/*
 * Checks the puzzle list of one package end to end. It writes a package file with two packages
 * into the media directory, stores a progress value, opens the second package, and then checks the
 * rows, the intent for a tapped crossword, the refresh after returning and the back key.
 */
package com.soltelor.lexikrydsord;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.view.KeyEvent;
import android.widget.ListView;

import java.io.File;
import java.io.FileOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

	@Test
	public void listsThePackagesCrosswordsWithProgressAndOpensOne() throws Exception {
		Context app = RuntimeEnvironment.getApplication();
		FileOutputStream out = new FileOutputStream(new File(app.getDir("media", Context.MODE_PRIVATE), "pakke_lexikrydsord"));
		// Package a holds one crossword and package b two; the extra "1" selects b, so the list
		// has two rows.
		out.write("[a]\nkrydsord=xord_bx_gr_008\n[b]\nkrydsord=xord_bx_gr_001\nkrydsord=xord_le_gr_002\n".getBytes("ISO-8859-1"));
		out.close();
		// Only the second crossword has a stored percentage, so the first row falls back to 0.
		app.getSharedPreferences("KRYDSORDAPP", 0).edit().putInt("xord_le_gr_002:%", 40).commit();

		Intent intent = new Intent(app, MainActivity.class).putExtra(PackageActivity.XORD_PAKKENR, "1");
		ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class, intent).setup();
		MainActivity main = controller.get();
		ListView list = main.getListView();
		assertEquals(2, list.getAdapter().getCount());
		assertEquals("Opgave 1: 0% løst", list.getAdapter().getItem(0));
		assertEquals("Opgave 2: 40% løst", list.getAdapter().getItem(1));

		// Position 1 maps to krydsord[1] of the package, so the extra names that crossword's file.
		shadowOf(list).performItemClick(1);
		Intent started = shadowOf(main).getNextStartedActivity();
		assertEquals(XordActivity.class.getName(), started.getComponent().getClassName());
		assertEquals("xord_le_gr_002", started.getStringExtra(XordActivity.EXTRA_MESSAGE_XORD_ID));
		assertEquals("-1", started.getStringExtra("com.soltelor.lexikrydsord.TRYK_X"));
		assertEquals("-1", started.getStringExtra("com.soltelor.lexikrydsord.TRYK_Y"));

		// Coming back from the crossword shows the progress it stored
		app.getSharedPreferences("KRYDSORDAPP", 0).edit().putInt("xord_le_gr_002:%", 75).commit();
		// Going through pause, stop, restart and resume runs onResume again, which builds a new
		// adapter from the updated 75.
		controller.pause().stop().restart().start().resume();
		assertEquals("Opgave 2: 75% løst", main.getListView().getAdapter().getItem(1));

		main.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		assertEquals(PackageActivity.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
	}
}
