/*
 * Checks PackageActivity together with the package file loader of SolteLorKrydsord. The icon strip
 * and the package row are found by layout ids, and the views inside them by numeric ids, where a
 * package view's id is its package index. Taps on line icons switch the shown packages and store
 * the choice in preferences. The loader reads a bracketed key=value file, and a file in the media
 * directory replaces the bundled list. Tapping a package stores both scroll positions and opens
 * its puzzle list.
 */
package com.soltelor.lexikrydsord;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;
import android.view.KeyEvent;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class PackageActivityTest {
	SolteLorKrydsord global = (SolteLorKrydsord) RuntimeEnvironment.getApplication();
	/**
	 * The same path that MainActivity builds from getDir and the package file name, so a file
	 * written here is what the app loads.
	 */
	String pakkefil = global.getDir("media", Context.MODE_PRIVATE).getAbsolutePath() + "/pakke_lexikrydsord";

	/**
	 * Builds and resumes the activity, then idles the main looper so work posted during startup
	 * has run before any view is read.
	 */
	static PackageActivity start() {
		PackageActivity pa = Robolectric.buildActivity(PackageActivity.class).setup().get();
		shadowOf(Looper.getMainLooper()).idle();
		return pa;
	}

	/**
	 * Returns the ids of the views in the package row in their order; these equal the package
	 * indices that the tests click by id.
	 */
	static List<Integer> shownPackages(PackageActivity pa) {
		LinearLayout pakker = (LinearLayout) pa.findViewById(R.id.LinearPakker);
		List<Integer> ids = new ArrayList<Integer>();
		for (int i = 0; i < pakker.getChildCount(); i++) ids.add(pakker.getChildAt(i).getId());
		return ids;
	}

	/**
	 * Replaces the media package file with the text as ISO-8859-1 bytes.
	 */
	void writePakkefil(String text) throws Exception {
		FileOutputStream out = new FileOutputStream(pakkefil);
		out.write(text.getBytes("ISO-8859-1"));
		out.close();
	}

	@Test
	public void iconTapListsThatLinesPackagesAndIsRemembered() {
		PackageActivity pa = start();
		assertEquals(12, ((LinearLayout) pa.findViewById(R.id.linearlayout_linier)).getChildCount());
		// The first start shows line 0, difficulty 0: both children's packages
		assertEquals(Arrays.asList(0, 1), shownPackages(pa));

		// Each icon tap replaces the package row with the packages of that icon's line and
		// difficulty.
		pa.findViewById(11).performClick(); // Let
		assertEquals(Arrays.asList(2), shownPackages(pa));
		pa.findViewById(31).performClick(); // Mobil let
		assertEquals(Arrays.asList(3), shownPackages(pa));
		pa.findViewById(13).performClick(); // Svær
		assertEquals(Arrays.asList(4), shownPackages(pa));
		pa.findViewById(20).performClick(); // Quiz børn: no package
		// A line without packages leaves the row empty.
		assertEquals(Arrays.asList(), shownPackages(pa));
		pa.findViewById(31).performClick();
		// The last tap is saved as Pakkelinie and Pakkesgrad, so a fresh start just below shows
		// package 3 again.
		SharedPreferences sp = pa.getSharedPreferences("KRYDSORDAPP", 0);
		assertEquals(SolteLorKrydsord.APP_XORD_LINIE_MOBIL, sp.getInt("Pakkelinie", -1));
		assertEquals(1, sp.getInt("Pakkesgrad", -1));

		assertEquals(Arrays.asList(3), shownPackages(start()));

		// Back opens SplashScreen and finishes this screen.
		pa.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		assertEquals(SplashScreen.class.getName(), shadowOf(pa).getNextStartedActivity().getComponent().getClassName());
		assertTrue(pa.isFinishing());
	}

	@Test
	public void mediaPackageFileWinsOverTheBundledOne() throws Exception {
		// With no file in the media directory the loader uses the bundled list: five packages, the
		// first headed "Børnekrydsord 1".
		global.IndlaesPakkefil(pakkefil);
		assertEquals(5, global.XordPakkeCount);
		assertEquals("Børnekrydsord 1", global.Pakker[0].overskrift);
		assertEquals("xord_bx_gr_007", global.Pakker[0].krydsord[1].filename);

		// Once a media file exists it replaces the bundled list entirely; here it holds one
		// package, named by its bracket header.
		writePakkefil("[egen]\nkrydsord=xord_le_gr_002\n");
		global.IndlaesPakkefil(pakkefil);
		assertEquals(1, global.XordPakkeCount);
		assertEquals("egen", global.Pakker[0].pakkenavn);
	}

	@Test
	public void packageFileKeysLandInTheirFieldsUntilABadNumber() throws Exception {
		// Key case and spaces around "=" do not matter, since "KRYDSORD = k2" still adds a
		// crossword. An unknown linie value leaves the normal line. The non-numeric sgrad in gamma
		// stops parsing, so gamma keeps only its header and delta is never counted.
		writePakkefil("linie=mobil\n[alfa]\nstartdato=20130415\ndownloadid=d1\ntoken=t1\npriskr=25\nlinie=mobil\n"
				+ "sgrad=2\noverskrift=Æbler\nsubskrift=Søde\nkrydsord=k1\nKRYDSORD = k2\n"
				+ "[beta]\nlinie=ukendt\nsgrad=3\n[gamma]\nsgrad=x\noverskrift=aldrig\n[delta]\n");
		global.IndlaesPakkefil(pakkefil);
		assertEquals(3, global.XordPakkeCount);

		XordPakke alfa = global.Pakker[0];
		// The eight digits of startdato become a millisecond time whose year, month and day match
		// them in the local calendar.
		Calendar start = Calendar.getInstance();
		start.setTimeInMillis(alfa.startdato);
		assertEquals(2013, start.get(Calendar.YEAR));
		assertEquals(Calendar.APRIL, start.get(Calendar.MONTH));
		assertEquals(15, start.get(Calendar.DAY_OF_MONTH));
		assertEquals("d1", alfa.downloadid);
		assertEquals("t1", alfa.token);
		assertEquals(25, alfa.priskr);
		// A price of 25 makes alfa not free, while beta, which has no price, is free.
		assertFalse(alfa.gratis);
		assertEquals(SolteLorKrydsord.APP_XORD_LINIE_MOBIL, alfa.linie);
		assertEquals(2, alfa.svaerhedsgrad);
		assertEquals("Æbler", alfa.overskrift);
		assertEquals("Søde", alfa.subskrift);
		assertEquals(2, alfa.krydsordantal);
		assertEquals("k2", alfa.krydsord[1].filename);

		XordPakke beta = global.Pakker[1];
		assertTrue(beta.gratis);
		assertEquals(SolteLorKrydsord.APP_XORD_LINIE_ALM, beta.linie);
		// Without an overskrift key the heading falls back to the name in brackets.
		assertEquals("beta", beta.overskrift);
		assertEquals("gamma", global.Pakker[2].overskrift);
	}

	@Test
	public void tapOnAPackageInTheAppOpensItsPuzzleList() {
		PackageActivity pa = start();
		HorizontalScrollView linier = (HorizontalScrollView) pa.findViewById(R.id.ScrollSvaerhedsgrad);
		// Scrolling the line strip to 120 first lets the check below find that position stored as
		// Scrolllinie.
		linier.scrollTo(120, 0);
		// Package 1 is shown on the first start; the tap sends its index as a string extra and
		// finishes this screen.
		pa.findViewById(1).performClick();

		Intent started = shadowOf(pa).getNextStartedActivity();
		assertEquals(MainActivity.class.getName(), started.getComponent().getClassName());
		assertEquals("1", started.getStringExtra(PackageActivity.XORD_PAKKENR));
		SharedPreferences sp = pa.getSharedPreferences("KRYDSORDAPP", 0);
		assertEquals(120, sp.getInt("Scrolllinie", -1));
		assertEquals(0, sp.getInt("Scrollpakker", -1));
		assertTrue(pa.isFinishing());
	}
}
