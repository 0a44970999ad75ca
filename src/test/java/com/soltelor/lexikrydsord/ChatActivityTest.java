/*
 * Drives ChatActivity under Robolectric through its first load. The chat page is requested only
 * after layout, with the extra's name and the WebView's measured width and height in the address.
 * The waiting text empties once the page finishes, and two labelled buttons load another page and
 * then reload the chat address.
 */
package com.soltelor.lexikrydsord;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.webkit.WebView;
import android.widget.TextView;

import java.util.ArrayList;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class ChatActivityTest {

	@Test
	public void loadsTheChatWithTheLaidOutSizeAndClearsTheWaitingText() {
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), ChatActivity.class)
				.putExtra("com.soltelor.lexikrydsord.MESSAGE", "bx001");
		ActivityController<ChatActivity> controller = Robolectric.buildActivity(ChatActivity.class, intent).create();
		ChatActivity chat = controller.get();
		WebView web = (WebView) chat.findViewById(R.id.web_engine);
		// Nothing loads before the first layout has given the WebView its size
		assertNull(shadowOf(web).getLastLoadedUrl());

		controller.start().resume().visible();
		// Idling the main looper runs the work posted during layout, so the load has been issued
		// before it is checked.
		shadowOf(Looper.getMainLooper()).idle();
		String url = "https://www.app-maker.example/lexi/bx001_" + web.getWidth() + "_" + web.getHeight();
		assertEquals(url, shadowOf(web).getLastLoadedUrl());

		TextView venter = (TextView) chat.findViewById(R.id.textViewVenter);
		assertTrue(venter.getText().length() > 0);
		// The shadow WebView loads nothing and never calls back by itself, so the client's finish
		// callback is invoked by hand.
		shadowOf(web).getWebViewClient().onPageFinished(web, url);
		assertEquals("", venter.getText().toString());

		click(chat, "Facebook");
		assertEquals("https://www.facebook.dk", shadowOf(web).getLastLoadedUrl());
		click(chat, "Opdater");
		assertEquals(url, shadowOf(web).getLastLoadedUrl());
	}

	/**
	 * Clicks the first view in the whole window whose text matches; if none matches, get(0) throws
	 * IndexOutOfBoundsException.
	 */
	static void click(ChatActivity chat, String text) {
		ArrayList<View> found = new ArrayList<View>();
		chat.getWindow().getDecorView().findViewsWithText(found, text, View.FIND_VIEWS_WITH_TEXT);
		found.get(0).performClick();
	}
}
