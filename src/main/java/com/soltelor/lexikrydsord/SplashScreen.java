package com.soltelor.lexikrydsord;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;

/**
 * Launcher screen. It waits for a tap and never forwards by itself, since the back key of
 * PackageActivity returns here.
 */
public class SplashScreen extends Activity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_splash_screen);
		((SolteLorKrydsord)getApplicationContext()).CheckPreferences();

		ImageView splash = (ImageView) findViewById(R.id.imageViewSplash);
		splash.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				startActivity(new Intent(SplashScreen.this, PackageActivity.class));
				finish();
			}
		});
	}
}
