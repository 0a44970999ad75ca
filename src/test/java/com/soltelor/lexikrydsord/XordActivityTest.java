/*
 * Drives XordActivity under Robolectric with synthetic touches on the crossword image and on the
 * drawn keyboard. Results are read back from the save file in the files directory, from the
 * percentage and flags in KRYDSORDAPP, and from dialogs, toasts and started intents. The helpers
 * map a field's column and row to the centre of its cell from the image's layout size, and a key's
 * index in the 33-character layout to the centre of its cell on an 11 by 3 grid. The cases cover
 * typing and saving, pinch zoom, the check button with and without extended help, a missing image
 * and the menu.
 */
package com.soltelor.lexikrydsord;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;

import java.io.File;
import java.io.FileInputStream;
import java.util.Scanner;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class XordActivityTest {
	/**
	 * The keyboard in reading order, 11 keys per row over 3 rows; a character's index is the key
	 * that type taps, and "<" deletes the last letter.
	 */
	static final String QWERTY = "QWERTYUIOP\u00C5ASDFGHJKL\u00C6\u00D8_ZXCVBNM< _";
	/**
	 * Solution rows with "_" marking blocks; the helpers take the grid width from the first row
	 * and the height from the number of rows.
	 */
	static final String[] BX_001 = {"BÅD_ØL", "I_ÆG_Y", "LØVE_S", "_RÅ_TE"};
	static final String[] BX_008 = {"HØNE_", "A_SØ_", "VÅD_Ø"};
	Context app = RuntimeEnvironment.getApplication();
	SharedPreferences sp = app.getSharedPreferences("KRYDSORDAPP", 0);

	/** Opens a crossword with the intent that MainActivity gives. */
	static Intent intent(String name) {
		return new Intent(RuntimeEnvironment.getApplication(), XordActivity.class)
				.putExtra(XordActivity.EXTRA_MESSAGE_XORD_ID, name)
				.putExtra("com.soltelor.lexikrydsord.TRYK_X", "-1")
				.putExtra("com.soltelor.lexikrydsord.TRYK_Y", "-1");
	}

	/**
	 * setup runs create through resume; idling afterwards lets layout-dependent work finish, so
	 * layout params and bitmaps are ready.
	 */
	static XordActivity open(String name) {
		XordActivity xord = Robolectric.buildActivity(XordActivity.class, intent(name)).setup().get();
		shadowOf(Looper.getMainLooper()).idle();
		return xord;
	}

	/**
	 * Sends one single-pointer event at view coordinates straight to the view, then recycles it.
	 */
	static void touch(View view, int action, float x, float y) {
		MotionEvent event = MotionEvent.obtain(SystemClock.uptimeMillis(), SystemClock.uptimeMillis(), action, x, y, 0);
		view.dispatchTouchEvent(event);
		event.recycle();
	}

	/**
	 * Builds a two-pointer event with pointer 0 at x0 and pointer 1 at x1, both at height y; the
	 * action may carry a pointer index in its upper bits.
	 */
	static MotionEvent fingers(int action, float x0, float x1, float y) {
		MotionEvent.PointerProperties[] properties = new MotionEvent.PointerProperties[2];
		MotionEvent.PointerCoords[] coords = new MotionEvent.PointerCoords[2];
		for (int i = 0; i < 2; i++) {
			properties[i] = new MotionEvent.PointerProperties();
			properties[i].id = i;
			coords[i] = new MotionEvent.PointerCoords();
			coords[i].x = i == 0 ? x0 : x1;
			coords[i].y = y;
		}
		return MotionEvent.obtain(0, 0, action, 2, properties, coords, 0, 0, 1, 1, 0, 0, 0, 0);
	}

	/**
	 * Taps the centre of a cell from the layout size, not the bitmap: on a 600 px wide grid of six
	 * columns, col 2 gives x = 2.5 * 600 / 6 = 250.
	 */
	static void tapField(XordActivity xord, String[] solution, int col, int row) {
		View view = xord.findViewById(R.id.imageViewXord);
		float x = (col + 0.5f) * view.getLayoutParams().width / solution[0].length();
		float y = (row + 0.5f) * view.getLayoutParams().height / solution.length;
		touch(view, MotionEvent.ACTION_DOWN, x, y);
		touch(view, MotionEvent.ACTION_UP, x, y);
	}

	/**
	 * Only ACTION_DOWN is sent, so a key acts on press. Column is index % 11 and row is index /
	 * 11, so index 12 is column 1 of row 1.
	 */
	static void tapKey(XordActivity xord, int index) {
		View keyboard = xord.findViewById(R.id.imageViewKeyboard);
		touch(keyboard, MotionEvent.ACTION_DOWN, (index % 11 + 0.5f) * keyboard.getWidth() / 11,
				(index / 11 + 0.5f) * keyboard.getLayoutParams().height / 3);
	}

	/**
	 * A character not in QWERTY gives index -1, which lands at a negative x left of the keys.
	 */
	static void type(XordActivity xord, String letters) {
		for (char c : letters.toCharArray()) tapKey(xord, QWERTY.indexOf(c));
	}

	/**
	 * Taps each letter field row by row and types its letter; letters already entered are typed
	 * again.
	 */
	static void solve(XordActivity xord, String[] solution) {
		for (int row = 0; row < solution.length; row++)
			for (int col = 0; col < solution[row].length(); col++)
				if (solution[row].charAt(col) != '_') {
					tapField(xord, solution, col, row);
					type(xord, solution[row].substring(col, col + 1));
				}
	}

	/**
	 * The \A delimiter makes next() return the whole file; a missing file throws
	 * FileNotFoundException.
	 */
	static String saved(String file) throws Exception {
		Scanner scanner = new Scanner(new FileInputStream(new File(RuntimeEnvironment.getApplication().getFilesDir(), file)), "UTF-8");
		String text = scanner.useDelimiter("\\A").next();
		scanner.close();
		return text;
	}

	/**
	 * Clicks a button of the latest alert dialog, such as DialogInterface.BUTTON_POSITIVE, then
	 * idles so the work it posts has run.
	 */
	static void answer(int button) {
		ShadowAlertDialog.getLatestAlertDialog().getButton(button).performClick();
		shadowOf(Looper.getMainLooper()).idle();
	}

	static String dialogMessage() {
		return shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString();
	}

	@Test
	public void fieldTapsAndKeysFillTheCrosswordWhichIsSavedAndCongratulatedOnce() throws Exception {
		XordActivity xord = open("xord_bx_gr_001");
		tapField(xord, BX_001, 0, 0);
		// The first tap creates the save file p001_k001_s0, not a file named after the crossword,
		// with cursor X:0 Y:0 and D:0; tapping the same field again turns D to 1.
		assertTrue(saved("p001_k001_s0").startsWith("X:0\nY:0\nD:0\n"));
		assertFalse(new File(app.getFilesDir(), "xord_bx_gr_001").exists());
		tapField(xord, BX_001, 0, 0);
		assertTrue(saved("p001_k001_s0").startsWith("X:0\nY:0\nD:1\n"));

		type(xord, "BIL");
		assertEquals(16, sp.getInt("xord_bx_gr_001:%", -1));
		assertEquals("16%", ((Button) xord.findViewById(R.id.buttonTjek)).getText().toString());
		type(xord, "<");
		// Each grid row is saved as "G:" plus six characters, with a space for every empty field.
		assertTrue(saved("p001_k001_s0").endsWith("G:B     \nG:I     \nG:      \nG:      \n"));
		assertEquals("11%", ((Button) xord.findViewById(R.id.buttonTjek)).getText().toString());

		// Reopened, the input and the cursor come back: the next letter lands under "I"
		xord = open("xord_bx_gr_001");
		type(xord, "L");
		assertTrue(saved("p001_k001_s0").endsWith("G:B     \nG:I     \nG:L     \nG:      \n"));

		solve(xord, BX_001);
		AlertDialog tillykke = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("Tillykke!", shadowOf(tillykke).getTitle().toString());
		assertEquals(100, sp.getInt("xord_bx_gr_001:%", -1));
		assertTrue(sp.getBoolean("xord_bx_gr_001:F", false));
		assertTrue(sp.getBoolean("xord_bx_gr_001:G", false));
		assertEquals(1, sp.getInt("KRYDSGAETTETANTAL", 0));

		// After a reset a second solution is congratulated again but not counted again
		shadowOf(xord).clickMenuItem(R.id.itemnulstilkrydsord);
		answer(DialogInterface.BUTTON_POSITIVE);
		solve(xord, BX_001);
		// assertNotSame shows that a new dialog was built for the second solution.
		assertNotSame(tillykke, ShadowAlertDialog.getLatestAlertDialog());
		assertEquals("Tillykke!", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString());
		assertEquals(1, sp.getInt("KRYDSGAETTETANTAL", 0));
	}

	@Test
	public void pinchZoomsAndPansWithoutSelectingAndLaterTapsFollowTheView() throws Exception {
		XordActivity xord = open("xord_bx_gr_001");
		ImageView view = (ImageView) xord.findViewById(R.id.imageViewXord);
		// Every touch stays in the top row, a tenth of the way down.
		float y = 0.1f * view.getLayoutParams().height;
		// The first finger goes down at x = 100 and the second at 140, 40 px apart; they move to
		// 70 and 150, 80 px apart, then lift. A gesture with a second finger selects no field, so
		// no save file appears.
		touch(view, MotionEvent.ACTION_DOWN, 100, y);
		view.dispatchTouchEvent(fingers(MotionEvent.ACTION_POINTER_DOWN | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT), 100, 140, y));
		view.dispatchTouchEvent(fingers(MotionEvent.ACTION_MOVE, 70, 150, y));
		view.dispatchTouchEvent(fingers(MotionEvent.ACTION_POINTER_UP | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT), 70, 150, y));
		touch(view, MotionEvent.ACTION_UP, 70, y);
		assertFalse(new File(app.getFilesDir(), "p001_k001_s0").exists());
		// Spreading the fingers from 40 to 80 px halves the zoom factor of the first pinch (1.0)
		int width = ((BitmapDrawable) view.getDrawable()).getBitmap().getWidth();
		assertEquals(view.getLayoutParams().width / 2, width);

		// Zoomed and panned 30 px, a tap at x=280 selects the fifth field, not the sixth
		touch(view, MotionEvent.ACTION_DOWN, 280, y);
		touch(view, MotionEvent.ACTION_UP, 280, y);
		assertTrue(saved("p001_k001_s0").startsWith("X:4\nY:0\n"));
	}

	/**
	 * Counts strongly red pixels in the top quarter of the shown bitmap, inside the 40-px strip
	 * that starts at col * 40; with four rows that quarter is the first row.
	 */
	static int redPixels(XordActivity xord, int col) {
		Bitmap shown = ((BitmapDrawable) ((ImageView) xord.findViewById(R.id.imageViewXord)).getDrawable()).getBitmap();
		int red = 0;
		for (int x = col * 40; x < col * 40 + 40; x++)
			for (int y = 0; y < shown.getHeight() / 4; y++) {
				int pixel = shown.getPixel(x, y);
				if (Color.red(pixel) > 200 && Color.green(pixel) < 80 && Color.blue(pixel) < 80) red++;
			}
		return red;
	}

	@Test
	public void checkWithExtendedHelpShowsWrongLettersInRedUntilTheNextRedraw() {
		XordActivity xord = open("xord_bx_gr_001");
		tapField(xord, BX_001, 0, 0);
		// X is wrong for B at column 0 and Å is right at column 1, so only column 0 turns red
		// after the check.
		type(xord, "XÅ");
		xord.findViewById(R.id.buttonTjek).performClick();
		assertTrue(redPixels(xord, 0) > 0);
		assertEquals(0, redPixels(xord, 1));
		// Selecting another field redraws the grid, which drops the red marking.
		tapField(xord, BX_001, 2, 0);
		assertEquals(0, redPixels(xord, 0));
	}

	@Test
	public void checkWithoutExtendedHelpGivesThePercentageOrTheCongratulation() {
		// With extended help off, the button reads Tjek instead of a percentage, and a tap answers
		// with a dialog.
		sp.edit().putBoolean("EXTENDEDHELP", false).commit();
		XordActivity xord = open("xord_bx_gr_008");
		tapField(xord, BX_008, 0, 0);
		type(xord, "HX");
		Button tjek = (Button) xord.findViewById(R.id.buttonTjek);
		assertEquals("Tjek", tjek.getText().toString());
		tjek.performClick();
		// H is right and X is wrong among 11 letter fields: 100 / 11 gives 9.
		assertEquals("\nDu har svaret 9% korrekt\n", dialogMessage());

		solve(xord, BX_008);
		tjek.performClick();
		assertEquals("\nTillykke! Krydsorden er løst korrekt!\n", dialogMessage());
	}

	@Test
	public void aCrosswordWithoutItsImageClosesWithAMessage() {
		// xord_sv_gr_005 is neither bundled nor downloaded
		XordActivity xord = Robolectric.buildActivity(XordActivity.class, intent("xord_sv_gr_005")).create().get();
		assertTrue(xord.isFinishing());
		assertEquals("Opgaven kunne ikke åbnes. Hent pakken igen.", ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void menuResetsLooksUpAndReports() throws Exception {
		XordActivity xord = open("xord_bx_gr_001");
		// Idling after the menu button lets the options menu be built before it is read.
		xord.findViewById(R.id.buttonMenu).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals("Den Store Danske", shadowOf(xord).getOptionsMenu().findItem(R.id.item_opslag_denstoredanske).getTitle().toString());
		tapField(xord, BX_001, 0, 0);
		type(xord, "BÅD");
		shadowOf(xord).clickMenuItem(R.id.item_opslag_wiki);
		Intent opslag = shadowOf(xord).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, opslag.getAction());
		assertEquals("http://da.wikipedia.org/wiki/BÅD", opslag.getData().toString());

		shadowOf(xord).clickMenuItem(R.id.itemom);
		// The about text is the application's text followed by the crossword's credit line and
		// title.
		assertEquals(((SolteLorKrydsord) app).getAboutText() + "\n\nKrydsord: Forlag ApS (c) 2013\nBørnekrydsord nr. 1", dialogMessage());

		// Setting the F flag first lets the confirmed reset show that it clears it.
		sp.edit().putBoolean("xord_bx_gr_001:F", true).commit();
		shadowOf(xord).clickMenuItem(R.id.itemnulstilkrydsord);
		assertEquals("Vil du nulstille krydsorden?", dialogMessage());
		// Declining leaves the typed letters in the save.
		answer(DialogInterface.BUTTON_NEGATIVE);
		assertTrue(saved("p001_k001_s0").contains("G:BÅD   \n"));
		shadowOf(xord).clickMenuItem(R.id.itemnulstilkrydsord);
		answer(DialogInterface.BUTTON_POSITIVE);
		assertTrue(saved("p001_k001_s0").endsWith("G:      \nG:      \nG:      \nG:      \n"));
		assertEquals(0, sp.getInt("xord_bx_gr_001:%", -1));
		assertFalse(sp.getBoolean("xord_bx_gr_001:F", true));

		shadowOf(xord).clickMenuItem(R.id.itemsettings);
		assertEquals(SettingsActivity.class.getName(), shadowOf(xord).getNextStartedActivity().getComponent().getClassName());

		// checkActivities(true) makes starting an activity that has no handler throw; the feedback
		// item then answers with a dialog.
		shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
		shadowOf(xord).clickMenuItem(R.id.itemfeedback);
		assertTrue(dialogMessage().startsWith("Der er ikke installeret eller konfigureret noget email program."));
	}
}
