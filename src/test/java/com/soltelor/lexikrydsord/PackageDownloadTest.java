/*
 * Exercises the download of a package whose crosswords are not yet on the device. Before each case
 * a local archive server serves two crossword specs and their small images from a temporary
 * folder. The JVM's HTTP proxy properties route the app's requests to that server. Tapping package
 * 4 on the hard line then runs the download behind a progress dialog, which the helpers poll until
 * it closes. The cases cover a complete download, a failed file and a missing network.
 */
package com.soltelor.lexikrydsord;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.os.Looper;

import com.sun.net.httpserver.HttpServer;

import java.awt.image.BufferedImage;
import java.io.File;
import java.nio.file.Files;

import javax.imageio.ImageIO;

import opgavearkiv.OpgaveArkivServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowProgressDialog;

@RunWith(RobolectricTestRunner.class)
public class PackageDownloadTest {
	/**
	 * The crosswords of package 4; the app fetches each as its spec file plus a name +
	 * "_small.png" image.
	 */
	static final String[] NAMES = {"xord_sv_gr_005", "xord_sv_gr_006"};
	/**
	 * Three rows of five fields, with "_" marking blocks; together they hold eleven letter fields.
	 */
	static final String[] SOLUTION = {"SVÆR_", "_ØRE_", "KÅBE_"};
	@Rule public TemporaryFolder arkiv = new TemporaryFolder();
	HttpServer server;
	File media = RuntimeEnvironment.getApplication().getDir("media", Context.MODE_PRIVATE);

	@Before
	public void startArchive() throws Exception {
		for (String name : NAMES) {
			// For each name this writes X:5, Y:3, the three L: rows and a T: title line, each
			// ending in a newline.
			String spec = "X:5\nY:3\nL:" + String.join("\nL:", SOLUTION) + "\nT:Opgavearkivet " + name + "\n";
			Files.write(new File(arkiv.getRoot(), name).toPath(), spec.getBytes("ISO-8859-1"));
			// Any valid PNG will do: the files are compared byte for byte, and the crossword
			// screen needs an image to open.
			ImageIO.write(new BufferedImage(200, 120, BufferedImage.TYPE_INT_RGB), "png", new File(arkiv.getRoot(), name + "_small.png"));
		}
		// Port 0 lets the system pick a free port, which is read back just below for the proxy
		// setting.
		server = OpgaveArkivServer.start(arkiv.getRoot(), 0);
		// The http.proxy properties send the app's plain-HTTP requests to the local server,
		// whatever host they name.
		System.setProperty("http.proxyHost", "127.0.0.1");
		System.setProperty("http.proxyPort", Integer.toString(server.getAddress().getPort()));
	}

	@After
	public void stopArchive() {
		// Clearing the properties keeps later cases from going through a stopped server.
		System.clearProperty("http.proxyHost");
		System.clearProperty("http.proxyPort");
		server.stop(0);
	}

	static PackageActivity tapDownloadPackage() {
		PackageActivity pa = PackageActivityTest.start();
		// Id 13 shows the hard line, where package 4 sits; its files are missing, so the tap
		// starts the download.
		pa.findViewById(13).performClick(); // Svær
		pa.findViewById(4).performClick();
		return pa;
	}

	static void awaitDownloads() throws InterruptedException {
		Dialog progress = ShadowProgressDialog.getLatestDialog();
		// Polls at most 200 times every 50 ms, about ten seconds, and idles the looper each time
		// so that results posted from the download thread can close the dialog.
		for (int i = 0; i < 200 && progress.isShowing(); i++) {
			Thread.sleep(50);
			shadowOf(Looper.getMainLooper()).idle();
		}
	}

	@Test
	public void tapDownloadsTheMissingCrosswordsThenOpensThePuzzleList() throws Exception {
		PackageActivity pa = tapDownloadPackage();
		assertTrue(ShadowProgressDialog.getLatestDialog().isShowing());
		awaitDownloads();
		Intent started = shadowOf(pa).getNextStartedActivity();
		assertEquals(MainActivity.class.getName(), started.getComponent().getClassName());
		assertEquals("4", started.getStringExtra(PackageActivity.XORD_PAKKENR));
		assertFalse(ShadowProgressDialog.getLatestDialog().isShowing());
		for (String name : NAMES) {
			for (String file : new String[] {name, name + "_small.png"}) {
				// Each downloaded file must match the archive copy byte for byte.
				assertArrayEquals(Files.readAllBytes(new File(arkiv.getRoot(), file).toPath()), Files.readAllBytes(new File(media, file).toPath()));
			}
		}

		// The crossword screen opens a downloaded crossword from the media files
		XordActivity xord = XordActivityTest.open("xord_sv_gr_006");
		// One correct letter out of the eleven letter fields gives 100 / 11, stored as 9.
		XordActivityTest.tapField(xord, SOLUTION, 1, 1);
		XordActivityTest.type(xord, "Ø");
		assertEquals(9, RuntimeEnvironment.getApplication().getSharedPreferences("KRYDSORDAPP", 0).getInt("xord_sv_gr_006:%", -1));
	}

	@Test
	public void aFailedDownloadIsReportedInsteadOfOpeningThePuzzleList() throws Exception {
		// Removing the first image makes one request fail, and the error message ends with that
		// file's name.
		File image = new File(arkiv.getRoot(), "xord_sv_gr_005_small.png");
		byte[] png = Files.readAllBytes(image.toPath());
		image.delete();
		PackageActivity pa = tapDownloadPackage();
		awaitDownloads();
		assertTrue(XordActivityTest.dialogMessage().startsWith("Der opstod en fejl under download af krydsordene."));
		assertTrue(XordActivityTest.dialogMessage().endsWith("xord_sv_gr_005_small.png"));
		assertNull(shadowOf(pa).getNextStartedActivity());
		// The failed file leaves nothing behind in the media directory.
		assertFalse(new File(media, "xord_sv_gr_005_small.png").exists());

		// Once the archive has the file again, another tap downloads it and opens the puzzle list
		Files.write(image.toPath(), png);
		// The retry taps package 4 again on the same activity.
		pa.findViewById(4).performClick();
		awaitDownloads();
		assertEquals(MainActivity.class.getName(), shadowOf(pa).getNextStartedActivity().getComponent().getClassName());
		assertArrayEquals(png, Files.readAllBytes(new File(media, "xord_sv_gr_005_small.png").toPath()));
	}

	@Test
	public void withoutNetworkItComplainsAndDownloadsNothing() throws Exception {
		ConnectivityManager cm = (ConnectivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE);
		// With no active network the app reports the missing connection before making any request.
		shadowOf(cm).setActiveNetworkInfo(null);
		PackageActivity pa = tapDownloadPackage();
		// Sleeping and then idling gives any background work time to write files, which the empty
		// media listing rules out.
		Thread.sleep(200);
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(XordActivityTest.dialogMessage().startsWith("Der er opgaver i pakken som skal hentes"));
		assertArrayEquals(new String[0], media.list());
		assertNull(shadowOf(pa).getNextStartedActivity());
	}
}
