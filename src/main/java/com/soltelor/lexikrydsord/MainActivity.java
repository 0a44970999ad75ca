/*
 * Lists the crosswords of one package with their progress and opens the tapped one in
 * XordActivity. onCreate loads the package file into the application object only when it holds no
 * packages yet, then picks the package whose index arrives as a string extra. onResume rebuilds
 * every row from the shared preferences each time the screen becomes active, so a percentage
 * stored while a crossword was open shows up on return. The back key goes explicitly to
 * PackageActivity.
 */
package com.soltelor.lexikrydsord;

import android.app.ListActivity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.ListView;

/**
 * The crosswords of the package that PackageActivity hands on in XORD_PAKKENR, each with the
 * percentage that XordActivity stores as "<name>:%".
 */
public class MainActivity extends ListActivity {
	XordPakke pakke;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		SolteLorKrydsord global = ((SolteLorKrydsord)getApplicationContext());
		// Indlæs pakkerne, hvis de ikke allerede er indlæst
		if (global.XordPakkeCount == 0) {
			global.IndlaesPakkefil(getDir("media", Context.MODE_PRIVATE).getAbsolutePath() + "/" + SolteLorKrydsord.APP_PAKKEFILNAVN);
		}
		// The extra is a decimal string used as an array index: a value that is not a number
		// throws NumberFormatException, and one outside the array throws
		// ArrayIndexOutOfBoundsException.
		pakke = global.Pakker[Integer.parseInt(getIntent().getStringExtra(PackageActivity.XORD_PAKKENR))];
		setTitle(pakke.overskrift);
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Vis fremskridtet igen, når vi kommer tilbage fra krydsordet
		SharedPreferences sp = getSharedPreferences("KRYDSORDAPP", MODE_PRIVATE);
		// Row i reads the key filename + ":%", and an unplayed crossword falls back to 0; a stored
		// 40 for the second crossword gives "Opgave 2: 40% løst".
		String[] linier = new String[pakke.krydsordantal];
		for (int i=0; i<pakke.krydsordantal; i++) {
			linier[i] = "Opgave " + (i+1) + ": " + sp.getInt(pakke.krydsord[i].filename+":%", 0) + "% løst";
		}
		setListAdapter(new ArrayAdapter<String>(this, R.layout.simplerow, R.id.rowTextView, linier));
	}

	@Override
	protected void onListItemClick(ListView l, View v, int position, long id) {
		Intent intent = new Intent(this, XordActivity.class);
		intent.putExtra(XordActivity.EXTRA_MESSAGE_XORD_ID, pakke.krydsord[position].filename);
		intent.putExtra("com.soltelor.lexikrydsord.TRYK_X", "-1");
		intent.putExtra("com.soltelor.lexikrydsord.TRYK_Y", "-1");
		startActivity(intent);
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			// PackageActivity is started and this screen finished instead of relying on the back
			// stack; returning true keeps the default back handling from also running.
			startActivity(new Intent(this, PackageActivity.class));
			finish();
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}
}
