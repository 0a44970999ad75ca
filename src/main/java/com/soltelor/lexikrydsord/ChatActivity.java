/*
 * Displays a remote page in a WebView for an ID taken from the launching intent. The page is
 * loaded on the first layout pass, once the WebView has a size that goes into the URL, and button
 * handlers later reload it or open another site.
 */
package com.soltelor.lexikrydsord;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.ViewTreeObserver;
import android.webkit.WebView;
import android.widget.RelativeLayout;
import android.widget.TextView;

public class ChatActivity extends Activity {
	boolean isInitialized = false;
	String xord_ID = "";
	String url = "";
	
	/**
	 * Runs on every layout pass because the listener stays registered, and the flag limits the
	 * work to the first call. For example, ID 12 on an 800 by 1200 view ends the path in
	 * 12_800_1200.
	 */
	void initializeDisplay() { 
		if (!isInitialized) {
			WebView engine = (WebView) findViewById(R.id.web_engine);
			engine.getSettings().setJavaScriptEnabled(true);
			engine.getSettings().setBuiltInZoomControls(true);
			engine.setWebViewClient(new MyWebViewClient() {
				@Override
				public void onPageFinished(WebView view, String url)
				{
					// Clears the waiting label once the page has loaded.
					TextView dokument_loaded = (TextView)findViewById(R.id.textViewVenter);
					dokument_loaded.setText("");
				}
				} );
			url = "https://www.app-maker.example/lexi/" + xord_ID + "_"+engine.getWidth()+"_"+engine.getHeight();
			engine.loadUrl(url);
				}
		isInitialized = true;
	}
	
	/**
	 * Reloads the URL stored by initializeDisplay, which is empty until that has run.
	 */
	public void RefreshPage ( View view )
	{
		WebView engine = (WebView) findViewById(R.id.web_engine);
		engine.loadUrl(url);
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_chat);

		RelativeLayout vMain = (RelativeLayout) getLayoutInflater().inflate(R.layout.activity_chat, null);
		vMain.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
			@Override
			public void onGlobalLayout() {
				// Initialize the display if needed
				initializeDisplay();
			}
		});
        setContentView(vMain);

		Intent intent = getIntent();
		xord_ID = intent.getStringExtra("com.soltelor.lexikrydsord.MESSAGE");

	}

	public void ConnectFacebook (View v)
	{
		WebView engine = (WebView) findViewById(R.id.web_engine);
	    engine.loadUrl("https://www.facebook.dk");
	}
}
