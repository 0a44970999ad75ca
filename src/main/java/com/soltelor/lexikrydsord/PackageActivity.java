/*
 * Lets the user pick a puzzle line and difficulty from a row of icons. It draws one composed
 * 973x444 card for each matching package in the package list held by the application object. When
 * a card is tapped, it checks that every crossword in that package has its thumbnail stored
 * locally before it opens the puzzle screen. Missing crosswords are fetched in background tasks,
 * two files each. VisPakke, DownloadFile.onPostExecute and the handler share a counter of running
 * downloads, the last error text and the progress dialog; once the counter reaches zero the
 * handler opens the puzzle screen or shows the error. The chosen line, difficulty and both scroll
 * positions are kept in the KRYDSORDAPP preferences and restored once, after the first layout.
 */
package com.soltelor.lexikrydsord;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.media.AudioManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.DisplayMetrics;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.View;
import android.view.ViewTreeObserver;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.ScrollView;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.net.URLConnection;

public class PackageActivity extends Activity {
	/**
	 * Intent extra key under which visMainIntent passes the chosen package index, as a decimal
	 * string.
	 */
	public final static String XORD_PAKKENR = "com.soltelor.lexikrydsord.XORD_PAKKENR";
	/**
	 * View IDs for the selector icons. The tens digit groups a puzzle line and the units digit a
	 * difficulty, and IconImageOnClickListener maps each one back to a line and difficulty
	 * constant of the application class.
	 */
	private final int LINIE_ALM_BORNE = 10;
	private final int LINIE_ALM_LET = 11;
	private final int LINIE_ALM_MELLEM = 12;
	private final int LINIE_ALM_SVAER = 13;
	
	private final int LINIE_QUIZ_BORNE = 20;
	private final int LINIE_QUIZ_LET = 21;
	private final int LINIE_QUIZ_MELLEM = 22;
	private final int LINIE_QUIZ_SVAER = 23;

	private final int LINIE_MOBIL_BORNE = 30;
	private final int LINIE_MOBIL_LET = 31;
	private final int LINIE_MOBIL_MELLEM = 32;
	private final int LINIE_MOBIL_HALVSVAER = 33;
	
	private final int LINIE_XORD_BORNE = 40;
	private final int LINIE_XORD_LET = 41;
	private final int LINIE_XORD_MELLEM = 42;
	private final int LINIE_XORD_SVAER = 43;

	private final int LINIE_ANAGRAM_BORNE = 50;
	private final int LINIE_ANAGRAM_LET = 51;
	private final int LINIE_ANAGRAM_MELLEM = 52;
	private final int LINIE_ANAGRAM_SVAER = 53;

	
	/**
	 * Bitmap that the card being composed in VisPakker is drawn into. insertImageFile and
	 * insertImageThumbFiles draw into whatever bitmap it holds, so it must be created before they
	 * are called. A new bitmap is made for each card, because the previous one stays shown in its
	 * own ImageView.
	 */
	private Bitmap imageBuffer;
	SolteLorKrydsord global;
	/**
	 * Set once an image decode or scale fails; from then on VisPakker builds cards in the smaller
	 * ARGB_4444 format.
	 */
	private boolean MemoryError=false;
	/**
	 * -1 means no package list has been drawn yet, so onResume has nothing to redraw.
	 */
	private int SidstePakkeLinie = -1;
	private int SidstePakkeSGrad = -1;
	/**
	 * Index of the package tapped last, read by visMainIntent when it starts the puzzle screen.
	 */
	private int StartPakkeNr = -1;
	ProgressDialog ProgressBar;
	/**
	 * Number of download tasks queued and not yet finished; VisPakke raises it before each execute
	 * and onPostExecute lowers it.
	 */
	int DownloadsIgang=0;
	String DownloadFejl = null; // Fejlbesked fra en mislykket download
	private final int MAX_DOWNLOADS = 100;
	/**
	 * Start of the text in the download error dialog; the failure text is appended after it.
	 */
	private static final String DOWNLOAD_FEJL_TEKST = "Der opstod en fejl under download af krydsordene. Luk programmet, check at der er internetforbindelse og prøv igen. Hvis det stadigt ikke virker kontakt da Nordkode på mail@nordkode.example\n\nFejlbesked: ";
	String DownloadOutputFilename="";
	/**
	 * Each missing crossword takes two slots, one for its data file and one for its thumbnail.
	 */
	DownloadFile[] DownloadFiles = new DownloadFile[MAX_DOWNLOADS];


	@Override
	public void onResume(){
		super.onResume();
		// Reading the first package throws when the package array is not loaded, and the catch
		// then reloads it from the package file in the private media directory.
		try {
			int svaerhedsgrad = global.Pakker[0].svaerhedsgrad; // Test først om pakker er indlæst. Ellers genindlæs disse
		} catch(Exception E){
			ContextWrapper cw = new ContextWrapper(this);
			File directory = cw.getDir("media", Context.MODE_PRIVATE);
			String pakkefil = directory.getAbsolutePath() + "/" + SolteLorKrydsord.APP_PAKKEFILNAVN;
			global.IndlaesPakkefil(pakkefil);
		}
		// Redraws the cards for the last selection so that thumbnails downloaded in the meantime
		// appear; gemposition false leaves the saved preferences as they are.
		if (SidstePakkeLinie!=-1) {
			VisPakker(SidstePakkeLinie,SidstePakkeSGrad,false);
		}
	}
	
	/**
	 * Shows the message in a dialog titled with the app title; the OK button only closes it.
	 */
	void complain(String message){
    	new AlertDialog.Builder(this)
        .setTitle(global.getAppTitle())
        .setIcon(R.drawable.ic_launcher_aabech)
        .setMessage(message)
        .setPositiveButton("OK", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                	
            }
        })
         .show();                							
    }
	
	
	@Override
	public boolean onKeyDown(int keyCode, android.view.KeyEvent event) {
	    // Back opens the splash screen and finishes this activity instead of returning through the
	    // back stack; every other key is reported as unhandled.
	    if (keyCode == KeyEvent.KEYCODE_BACK) {
	    	Intent intent = new Intent(this, SplashScreen.class);
	    	startActivity(intent);
	        finish();
	        return true;
	    }
	   return false;
	}

	private void PlayKeyBoardClick(){
		// The click plays unless the SOUND_CLICK preference has been set to false; the volume is
		// 0.5.
		SharedPreferences sp = getSharedPreferences("KRYDSORDAPP", MODE_PRIVATE);
		boolean sound_keyboard_click = sp.getBoolean("SOUND_CLICK", true);
		if (sound_keyboard_click==true) {
			AudioManager am = (AudioManager)this.getSystemService(this.AUDIO_SERVICE);
			float vol = 0.5f;
			am.playSoundEffect(AudioManager.FX_KEY_CLICK,vol);
		}		
	}

	void visDownloader(boolean synlig){}
	
	/**
	 * Hands the package index to the puzzle screen, stores both scroll positions so
	 * initializeDisplay can restore them when this list is shown again, then finishes this
	 * activity.
	 */
	private void visMainIntent(){
    	String Pakke = Integer.toString(this.StartPakkeNr);
    	Intent intent = new Intent(this, MainActivity.class);
    	intent.putExtra(XORD_PAKKENR, Pakke);
    	startActivity(intent);
		SharedPreferences.Editor spe = getSharedPreferences("KRYDSORDAPP",MODE_PRIVATE).edit();
		HorizontalScrollView scrollH = (HorizontalScrollView)findViewById(R.id.ScrollSvaerhedsgrad);
		ScrollView scrollV = (ScrollView)findViewById(R.id.scrollPakker);
		spe.putInt("Scrollpakker", scrollV.getScrollY());
		spe.putInt("Scrolllinie", scrollH.getScrollX());
		spe.commit();
		
		finish();
	}
	
	/**
	 * True only when an active network exists and reports itself connected; no active network
	 * gives false.
	 */
	private boolean isNetworkAvailable() {
	    ConnectivityManager connectivityManager = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
	    NetworkInfo activeNetworkInfo = connectivityManager.getActiveNetworkInfo();
	    return activeNetworkInfo != null && activeNetworkInfo.isConnected();
	}
	
	
    // Start next activity
 	public void VisPakke(int PakkeNr){
		// A crossword counts as present when its thumbnail is a bundled drawable or its _small.png
		// exists in the media directory. The first loop only finds out whether any crossword is
		// missing, so the network check can refuse before any download starts.
		boolean downloadfil = false;
		int downloadfil_count=0;
		int DownloadCount = 0;
 		PlayKeyBoardClick();
 		this.StartPakkeNr = PakkeNr;
 		// Her startes vinduet til hentning af det valgte krydsord
 		for (int i=0; i<global.Pakker[PakkeNr].krydsordantal; i++){
 			if ((existsRessource(global.Pakker[PakkeNr].krydsord[i].filename+"_small")==false) && (existsFile(global.Pakker[PakkeNr].krydsord[i].filename)==false)) {
 				downloadfil=true;
 				downloadfil_count++;
 			}
 		}	
 		if (isNetworkAvailable()==false && downloadfil==true) {
 			// There is not network connection
 			complain("Der er opgaver i pakken som skal hentes, men der er ikke adgang til nettet. Tilslut netforbindelse og prøv igen."); 
 		} else {
 			// The shared download state is reset before queuing. Tasks deliver onPostExecute on
 			// this UI thread, so none can lower DownloadsIgang before this method returns, and the
 			// handler cannot see zero while downloads are still being added.
 			DownloadsIgang=0;
 			DownloadFejl = null;
 			DownloadOutputFilename = ""; // Efter en fejl bliver skærmen åben; et nyt forsøg starter forfra
 			System.gc();
 			if (downloadfil==true) {
 				ProgressBar = ProgressDialog.show(this,
 						"Henter opgaver",
 						"",
 						true);
 				ProgressBar.setIcon(R.drawable.ic_launcher_aabech);
 				// Second pass: decides for each crossword, with the same test as the first loop,
 				// whether it needs downloading.
 				for (int i=0; i<global.Pakker[PakkeNr].krydsordantal; i++){
 		 			if (existsRessource(global.Pakker[PakkeNr].krydsord[i].filename+"_small")==true) {
 			 			downloadfil=false;
 		 			} else if (existsFile(global.Pakker[PakkeNr].krydsord[i].filename)==true){
 		 				downloadfil=false;
 		 			} else {
 		 				downloadfil=true;
 		 			}
 		 			if (downloadfil==true) {
 						ContextWrapper cw = new ContextWrapper(this);
 						// Downloads for a crossword are queued only when nothing exists at the
 						// path left in DownloadOutputFilename by the previous step.
 						File fil = new File(DownloadOutputFilename);
 						if (fil.exists()==false) {
 		 					File directory = cw.getDir("media", Context.MODE_PRIVATE);
 		 					// First download: the crossword data file, saved in the media
 		 					// directory under its bare name.
 		 					DownloadOutputFilename = directory.getAbsolutePath() + "/";
 		 					DownloadOutputFilename = DownloadOutputFilename + global.Pakker[PakkeNr].krydsord[i].filename;
 		 					String url = "http://www.opgavearkiv.example/opgaver/" + global.Pakker[PakkeNr].krydsord[i].filename;
 		 					DownloadsIgang++;
 		 					DownloadFiles[DownloadCount] = new DownloadFile();
 		 					DownloadFiles[DownloadCount].execute(new String[] {url,DownloadOutputFilename});
 		 					DownloadCount++;
 		 					
 		 					// Second download: the thumbnail, saved under the name plus
 		 					// _small.png, which is the file existsFile looks for later.
 		 					directory = cw.getDir("media", Context.MODE_PRIVATE);
 		 					DownloadOutputFilename = directory.getAbsolutePath() + "/";
 		 					DownloadOutputFilename = DownloadOutputFilename + global.Pakker[PakkeNr].krydsord[i].filename;
 		 					DownloadOutputFilename = DownloadOutputFilename + "_small.png";
 		 					url = "http://www.opgavearkiv.example/opgaver/" + global.Pakker[PakkeNr].krydsord[i].filename;
 		 					url = url + "_small.png";
 		 					DownloadsIgang++;
 		 					DownloadFiles[DownloadCount] = new DownloadFile();
 		 					// A failure to start the thumbnail task is reported at once in a
 		 					// dialog.
 		 					try {
 		 						DownloadFiles[DownloadCount].execute(new String[] {url,DownloadOutputFilename});
 		 						DownloadCount++;
 		 					} catch(Exception E){
 		 						complain(DOWNLOAD_FEJL_TEKST+
 		 								E.getMessage() );
 		 					}
 						}
 		 			}
 		 		}		
 			} else {
 				// Alle filer til pakken eksisterer allerede lokalt
 				visMainIntent();
 				
 			}
 		}
 		
 	}
 	
 	/**
 	 * Called by the global layout listener on every layout pass; the DisplayInitialized flag
 	 * limits the work to the first pass. Restores the saved line and difficulty (0 and 0 when none
 	 * are saved) without saving them again.
 	 */
 	private void initializeDisplay(){
 		if (  DisplayInitialized==false ) {
 			DisplayInitialized = true;
	   		SharedPreferences sp = getSharedPreferences("KRYDSORDAPP", MODE_PRIVATE);
	  		int linie = sp.getInt("Pakkelinie", 0); 
	   		int sgrad = sp.getInt("Pakkesgrad", 0);
	   		VisPakker(linie,sgrad,false);
	   		HorizontalScrollView scrollH = (HorizontalScrollView)findViewById(R.id.ScrollSvaerhedsgrad);
	   		// The scrolls are posted so they run after the pending layout, when the rows have
	   		// their full size; a scroll done before that can be clamped to a smaller range.
	   		scrollH.post(new Runnable(){
	            public void run(){
	            	SharedPreferences sp = getSharedPreferences("KRYDSORDAPP", MODE_PRIVATE);
	        		HorizontalScrollView scrollH = (HorizontalScrollView)findViewById(R.id.ScrollSvaerhedsgrad);
	        		scrollH.scrollTo(sp.getInt("Scrolllinie", 0), 0);
	            }
	        });
	   		ScrollView scrollV = (ScrollView)findViewById(R.id.scrollPakker);
	   		scrollV.post(new Runnable(){
	            public void run(){
	            	SharedPreferences sp = getSharedPreferences("KRYDSORDAPP", MODE_PRIVATE);
	        		ScrollView scrollV = (ScrollView)findViewById(R.id.scrollPakker);
	        		scrollV.scrollTo(0, sp.getInt("Scrollpakker", 0));
	            }
	        });

 		}
 		
 	}
	private boolean DisplayInitialized = false;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The application object holds the package list that all the drawing and download code
        // here reads.
        global = ((SolteLorKrydsord)getApplicationContext());
    	super.onCreate(savedInstanceState);
    	
    	LayoutInflater layoutInflater = this.getLayoutInflater();
		final RelativeLayout vMain = (RelativeLayout)layoutInflater.inflate(R.layout.activity_pakker,null );
    	// The listener stays registered, but initializeDisplay ignores every call after the first.
    	vMain.getViewTreeObserver().addOnGlobalLayoutListener( new ViewTreeObserver.OnGlobalLayoutListener() {
			@Override
			public void onGlobalLayout() {
				initializeDisplay();
			}
		});
    	
        setContentView(vMain);
        LinearLayout LL = (LinearLayout)findViewById(R.id.linearlayout_linier);
        // Clears the icon row before InsertLinie refills it in the order shown; only these twelve
        // of the twenty icon IDs get an icon.
        LL.removeAllViews();
		System.gc();
        InsertLinie("svaerhedsgrad_ikon_borne_x",LINIE_ALM_BORNE);
        InsertLinie("svaerhedsgrad_ikon_let",LINIE_ALM_LET);
        InsertLinie("svaerhedsgrad_ikon_mellem",LINIE_ALM_MELLEM);
        InsertLinie("svaerhedsgrad_ikon_svaere",LINIE_ALM_SVAER);

        InsertLinie("svaerhedsgrad_ikon_xord_svaere",LINIE_XORD_SVAER);
        
        InsertLinie("svaerhedsgrad_ikon_quiz_borne",LINIE_QUIZ_BORNE);
        InsertLinie("svaerhedsgrad_ikon_quiz_mellem",LINIE_QUIZ_MELLEM);
        
        InsertLinie("svaerhedsgrad_ikon_mobil_anagram_borne",LINIE_ANAGRAM_BORNE);
        
        InsertLinie("svaerhedsgrad_ikon_mobil_borne",LINIE_MOBIL_BORNE);
        InsertLinie("svaerhedsgrad_ikon_mobil_let",LINIE_MOBIL_LET);
        InsertLinie("svaerhedsgrad_ikon_mobil_mellem",LINIE_MOBIL_MELLEM);
        InsertLinie("svaerhedsgrad_ikon_mobil_halvsvaere",LINIE_MOBIL_HALVSVAER);

    }
    
    /**
     * Loads the drawable named navn and adds it to the icon row as a square one 4.7th of the
     * screen width; for example, 1080 px gives 229 px. ID tags the icon for
     * IconImageOnClickListener.
     */
    void InsertLinie(String navn, int ID)
    {
    	ImageView IV = new ImageView(this);
		DisplayMetrics metrics = getResources().getDisplayMetrics();
		float screen_size_x = metrics.widthPixels;

    	// Any failure, such as no drawable with that name, is swallowed and that icon is left out.
    	try {
    		LinearLayout LL = (LinearLayout)findViewById(R.id.linearlayout_linier);
    		InputStream inputStreamBmp = getResources().openRawResource(getResources().getIdentifier(navn, "drawable", getPackageName()));
    		Bitmap bmp = BitmapFactory.decodeStream(inputStreamBmp);
    		inputStreamBmp.close();
    		IV.setImageBitmap(bmp);
    		LL.addView(IV);
    		// Layout params exist only after addView, so the sizing has to come after it.
    		IV.getLayoutParams().height = (int) (screen_size_x/4.7);
    		IV.getLayoutParams().width = (int) (screen_size_x/4.7);
    		IV.setId(ID);
    		IV.setOnClickListener(IconImageOnClickListener);
    	} catch (Exception E) {
    	}
     	
    }
    
    /**
     * Maps each icon ID to its line and difficulty constants, plays the click and redraws with
     * gemposition true, so the choice is saved.
     */
    private View.OnClickListener IconImageOnClickListener = new View.OnClickListener() {
		public void onClick(View v) {
			switch (v.getId()) {
				case LINIE_ALM_BORNE:
					PlayKeyBoardClick();
					VisPakker(SolteLorKrydsord.APP_XORD_LINIE_ALM,SolteLorKrydsord.APP_SGRAD_BORNE,true);
					break;
				case LINIE_ALM_LET:
					PlayKeyBoardClick();
					VisPakker(SolteLorKrydsord.APP_XORD_LINIE_ALM,SolteLorKrydsord.APP_SGRAD_LET,true);
					break;
				case LINIE_ALM_MELLEM:
					PlayKeyBoardClick();
					VisPakker(SolteLorKrydsord.APP_XORD_LINIE_ALM,SolteLorKrydsord.APP_SGRAD_MELLEM,true);
					break;
				case LINIE_ALM_SVAER:
					PlayKeyBoardClick();
					VisPakker(SolteLorKrydsord.APP_XORD_LINIE_ALM,SolteLorKrydsord.APP_SGRAD_SVAER,true);
					break;
				case LINIE_QUIZ_BORNE:
					PlayKeyBoardClick();
					VisPakker(SolteLorKrydsord.APP_XORD_LINIE_QUIZ,SolteLorKrydsord.APP_SGRAD_BORNE,true);
					break;
				case LINIE_QUIZ_LET:
					PlayKeyBoardClick();
					VisPakker(SolteLorKrydsord.APP_XORD_LINIE_QUIZ,SolteLorKrydsord.APP_SGRAD_LET,true);
					break;
				case LINIE_QUIZ_MELLEM:
					PlayKeyBoardClick();
					VisPakker(SolteLorKrydsord.APP_XORD_LINIE_QUIZ,SolteLorKrydsord.APP_SGRAD_MELLEM,true);
					break;
				case LINIE_QUIZ_SVAER:
					PlayKeyBoardClick();
					VisPakker(SolteLorKrydsord.APP_XORD_LINIE_QUIZ,SolteLorKrydsord.APP_SGRAD_SVAER,true);
					break;
				case LINIE_MOBIL_BORNE:
					PlayKeyBoardClick();
					VisPakker(SolteLorKrydsord.APP_XORD_LINIE_MOBIL,SolteLorKrydsord.APP_SGRAD_BORNE,true);
					break;
				case LINIE_MOBIL_LET:
					PlayKeyBoardClick();
					VisPakker(SolteLorKrydsord.APP_XORD_LINIE_MOBIL,SolteLorKrydsord.APP_SGRAD_LET,true);
					break;
				case LINIE_MOBIL_MELLEM:
					PlayKeyBoardClick();
					VisPakker(SolteLorKrydsord.APP_XORD_LINIE_MOBIL,SolteLorKrydsord.APP_SGRAD_MELLEM,true);
					break;
				// The half-hard mobile icon opens the packages stored under the hard difficulty of
				// the mobile line.
				case LINIE_MOBIL_HALVSVAER:
					PlayKeyBoardClick();
					VisPakker(SolteLorKrydsord.APP_XORD_LINIE_MOBIL,SolteLorKrydsord.APP_SGRAD_SVAER,true);
					break;
				case LINIE_XORD_BORNE:
					PlayKeyBoardClick();
					VisPakker(SolteLorKrydsord.APP_XORD_LINIE_XORD,SolteLorKrydsord.APP_SGRAD_BORNE,true);
					break;
				case LINIE_XORD_LET:
					PlayKeyBoardClick();
					VisPakker(SolteLorKrydsord.APP_XORD_LINIE_XORD,SolteLorKrydsord.APP_SGRAD_LET,true);
					break;
				case LINIE_XORD_MELLEM:
					PlayKeyBoardClick();
					VisPakker(SolteLorKrydsord.APP_XORD_LINIE_XORD,SolteLorKrydsord.APP_SGRAD_MELLEM,true);
					break;
				case LINIE_XORD_SVAER:
					PlayKeyBoardClick();
					VisPakker(SolteLorKrydsord.APP_XORD_LINIE_XORD,SolteLorKrydsord.APP_SGRAD_SVAER,true);
					break;
				case LINIE_ANAGRAM_BORNE:
					PlayKeyBoardClick();
					VisPakker(SolteLorKrydsord.APP_XORD_LINIE_ANAGRAM,SolteLorKrydsord.APP_SGRAD_BORNE,true);
					break;
				case LINIE_ANAGRAM_LET:
					PlayKeyBoardClick();
					VisPakker(SolteLorKrydsord.APP_XORD_LINIE_ANAGRAM,SolteLorKrydsord.APP_SGRAD_LET,true);
					break;
				case LINIE_ANAGRAM_MELLEM:
					PlayKeyBoardClick();
					VisPakker(SolteLorKrydsord.APP_XORD_LINIE_ANAGRAM,SolteLorKrydsord.APP_SGRAD_MELLEM,true);
					break;
				case LINIE_ANAGRAM_SVAER:
					PlayKeyBoardClick();
					VisPakker(SolteLorKrydsord.APP_XORD_LINIE_ANAGRAM,SolteLorKrydsord.APP_SGRAD_SVAER,true);
					break;
				default: 
					break;
		     }
		}
	};

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        return true;
    }

    /**
     * Tells whether a drawable with this name is bundled; getIdentifier returns 0 when none
     * exists.
     */
    boolean existsRessource(String XordName)
    {
        int id = getResources().getIdentifier(XordName, "drawable", getPackageName());
	    if (id==0) {
	    	return false;
	    }
	    return true;
    }

    /**
     * Looks only for XordName_small.png in the media directory; the data file itself is not
     * checked.
     */
    boolean existsFile(String XordName)
    {
    	boolean fileExists=false;
		ContextWrapper cw = new ContextWrapper(this);
		File directory = cw.getDir("media", Context.MODE_PRIVATE);
		String filnavn = directory.getAbsolutePath() + "/"+XordName+"_small.png" ;
		File fil = new File(filnavn);
		// Names whose canonical path lies outside the media directory are treated as missing.
		if (!isInsideDirectory(directory, fil)) {
			return false;
		}
	    try{
	        // just to check if the file exists.
	        FileInputStream is = new FileInputStream(fil); 
	        fileExists = fil.exists();
	        is.close();
	    }catch(Exception e){
	    }
	    return fileExists;
    }

    /**
     * Canonical paths resolve ".." and links, so media/../x becomes a sibling of media and fails
     * the prefix test. The added separator keeps a sibling such as media2 from matching media.
     */
    private static boolean isInsideDirectory(File directory, File fil) {
    	try {
    		String base = directory.getCanonicalPath() + File.separator;
    		return fil.getCanonicalPath().startsWith(base);
    	} catch (IOException e) {
    		return false;
    	}
    }

    /**
     * Path of a crossword's local thumbnail, the same file existsFile checks.
     */
    private String GetXordImageFileAbsolute(String XordName) {
    	ContextWrapper cw = new ContextWrapper(this);
		File directory = cw.getDir("media", Context.MODE_PRIVATE);
		return directory.getAbsolutePath() + "/"+XordName + "_small.png";
    }

    /**
     * Path of a crossword's downloaded data file, which has no suffix.
     */
    private String GetXordSpecFileAbsolute(String XordName) {
    	ContextWrapper cw = new ContextWrapper(this);
		File directory = cw.getDir("media", Context.MODE_PRIVATE);
		return directory.getAbsolutePath() + "/"+XordName;
    }
    
    
    
    /**
     * Draws one thumbnail into imageBuffer, scaled to the box from (startx, starty) to (slutx,
     * sluty). It tries, in order, the bundled drawable name_small, the downloaded name_small.png,
     * then the default name as a drawable and as a downloaded _small.png; if none exists, nothing
     * is drawn.
     */
    private void insertImageThumbFiles(float startx, float starty, float slutx, float sluty, String TryXordName, String TryDefaultImage)
    {
    	System.gc();
    	Bitmap bmp=null;
    	// Try to load the Puzzle_Image in the following order.
    	try {
    		if (existsRessource(TryXordName+"_small")==true){
    			bmp = BitmapFactory.decodeStream(getResources().openRawResource(getResources().getIdentifier(TryXordName+"_small" , "drawable", getPackageName())));
    		} else {
    			if (existsFile(TryXordName)==true  ){
    	    	    bmp = BitmapFactory.decodeFile(GetXordImageFileAbsolute(TryXordName));
    			} else {
    				if (existsRessource(TryDefaultImage)==true) {
    					bmp = BitmapFactory.decodeStream(getResources().openRawResource(getResources().getIdentifier(TryDefaultImage, "drawable", getPackageName())));
    				} else {
    					if (existsFile(TryDefaultImage)==true) {
    						bmp = BitmapFactory.decodeFile(GetXordImageFileAbsolute(TryDefaultImage));
    					}
    				}
    			}
    		}
    	} catch(Exception E){
    		// A decode failure is remembered, so later cards use the smaller bitmap format, and it
    		// is shown to the user.
    		MemoryError = true;
						complain("Fejl: "+E.getMessage());
    	}

 		if (bmp!=null)
		{
			// The card's box from 45,128 to 275,357 gives a thumbnail 230 by 229 pixels.
			int width = (int)slutx -(int)startx;
			int height = (int)sluty -(int)starty;
    		try{
    			bmp = Bitmap.createScaledBitmap(bmp, width, height, true);
    		} catch (Exception e){
    			// If scaling fails, the unscaled bitmap is drawn as it is.
    			MemoryError=true;
    		}
	        Canvas canvas = new Canvas(imageBuffer);
	        Paint paint=new Paint();
	        paint.setAlpha(255);
	        paint.setAntiAlias(true);
	        canvas.drawBitmap(bmp, startx, starty, paint); 
	  		System.gc();
		}
    }

    /**
     * alphalevelpct is a percentage turned into a paint alpha from 0 to 255; for example, 100
     * gives 255 and 50 gives 127. Any failure, such as an unknown resource name, is swallowed and
     * nothing is drawn.
     */
    private void insertImageFile(float startx, float starty, float slutx, float sluty, String resourcename, float alphalevelpct)
    {
    	// Draw the drawable resource scaled into the given area of the image buffer
    	try {
    		InputStream inputStreamBmp = getResources().openRawResource(getResources().getIdentifier(resourcename, "drawable", getPackageName()));
    		Bitmap bmp = BitmapFactory.decodeStream(inputStreamBmp);
    		inputStreamBmp.close();
			int width = (int)slutx -(int)startx;
			int height = (int)sluty -(int)starty;
			bmp = Bitmap.createScaledBitmap(bmp, width, height, true);
	        Canvas canvas = new Canvas(imageBuffer);
	        Paint paint=new Paint();
	        paint.setAlpha( (int)((alphalevelpct/100)*255) );
	        paint.setAntiAlias(true);
	        canvas.drawBitmap(bmp, startx, starty, paint); 
	  		System.gc();
    	} catch(Exception E){
    	}
    }

    
    /**
     * Card IDs are package indexes, which VisPakke receives unchanged.
     */
    private View.OnClickListener PakkeImageOnClickListener = new View.OnClickListener() {
		public void onClick(View v) {
			VisPakke(v.getId());
		}
	};

  
    
    
    /**
     * Rebuilds the card list for one line and difficulty, giving each matching package its own
     * composed bitmap in an ImageView. With gemposition true, the choice and the icon row's scroll
     * are saved and the card list's stored scroll is reset to the top.
     */
    private void VisPakker(int linie, int svaerhedsgrad, boolean gemposition) {
		DisplayMetrics metrics = getResources().getDisplayMetrics();
        LinearLayout mLayout = (LinearLayout)findViewById(R.id.LinearPakker);
        mLayout.removeAllViews();
		System.gc();
	   	ScrollView scrollV = (ScrollView)findViewById(R.id.scrollPakker);
	   	scrollV.scrollTo(0, 0);
	   	if (gemposition==true) {
			HorizontalScrollView scroll = (HorizontalScrollView)findViewById(R.id.ScrollSvaerhedsgrad);
			// Gem position
			SharedPreferences.Editor spe = getSharedPreferences("KRYDSORDAPP",MODE_PRIVATE).edit();
			spe.putInt("Pakkelinie", linie);
			spe.putInt("Pakkesgrad", svaerhedsgrad);
			spe.putInt("Scrolllinie", scroll.getScrollX());
			spe.putInt("Scrollpakker", 0);
			spe.commit();
	   	}
        // Kept so onResume can redraw the same list.
        SidstePakkeLinie = linie;
        SidstePakkeSGrad = svaerhedsgrad;
        for (int pakke=0; pakke<global.XordPakkeCount; pakke++){
        	if ( (global.Pakker[pakke].linie==linie) && (global.Pakker[pakke].svaerhedsgrad==svaerhedsgrad)) {

				Bitmap.Config conf;
				// Full colour is used only when no image error has happened yet and the heap size
				// reported by the application object exceeds 48. Otherwise the card uses 2 bytes
				// per pixel instead of 4: 973 x 444 = 432,012 pixels, which is 864,024 bytes
				// instead of 1,728,048.
				if (MemoryError==false && global.getHeapSize()>48) {
					conf = Bitmap.Config.ARGB_8888; // see other conf types
				} else {
					conf = Bitmap.Config.ARGB_4444; // Hvis der ikke er nok hukommelse så brug ARGB_4444 (ringe opløsning)
				}
				// A failed allocation is retried once in ARGB_4444.
				try {
					imageBuffer = Bitmap.createBitmap(973, 444, conf);
				} catch (Exception E){
					conf = Bitmap.Config.ARGB_4444;
					imageBuffer = Bitmap.createBitmap(973, 444, conf);
				}

	        	    // ThumbBackground
	        	    switch (svaerhedsgrad){
	        	    // The background template is chosen by difficulty; any other value gets the
	        	    // children's template.
	        	    case SolteLorKrydsord.APP_SGRAD_BORNE: insertImageFile(0, 0, 973, 444, "thumb_skabelon_borne",100); break;
	        	    case SolteLorKrydsord.APP_SGRAD_LET: insertImageFile(0, 0, 973, 444, "thumb_skabelon_let",100); break;
	        	    case SolteLorKrydsord.APP_SGRAD_MELLEM: insertImageFile(0, 0, 973, 444, "thumb_skabelon_mellem",100); break;
	        	    case SolteLorKrydsord.APP_SGRAD_SVAER: insertImageFile(0, 0, 973, 444, "thumb_skabelon_svaer",100); break;
	        	    default: insertImageFile(0, 0, 973, 444, "thumb_skabelon_borne",100); break;
	        	    }
	        	    
	        	    // Imageview title text
	                Canvas canvas = new Canvas(imageBuffer);
	                Paint paint=new Paint();
		    		paint.setStyle(Paint.Style.STROKE);
		    		paint.setColor(Color.BLACK);
		    		int size = 1;
		    		int textsize=50;
		    		paint.setTextSize(size);
		    		paint.setAntiAlias(true);
		    		// Raises the size from 1 until the paint reports 50, so the text is drawn at
		    		// size 50 as black outlines (STROKE style).
		    		while(paint.getTextSize()<textsize)
		    		{
		    			size++;
		    			paint.setTextSize(size);
		    		}
		    		paint.setTextSize(size);
		    		paint.setTextAlign(Paint.Align.LEFT);
		    		// Without a subtitle there are two lines, at y 190 and 260; with one there are
		    		// three, at 160, 230 and 300. The lines are 70 pixels apart and all start at x
		    		// 350, to the right of the thumbnail.
		    		if (global.Pakker[pakke].subskrift.length()==0) {
		    			canvas.drawText(global.Pakker[pakke].overskrift, 350, 190, paint);
		    			canvas.drawText(global.Pakker[pakke].krydsordantal+" opgaver", 350, 260, paint);
		    		} else {
		    			canvas.drawText(global.Pakker[pakke].overskrift, 350, 160, paint);
		    			canvas.drawText(global.Pakker[pakke].subskrift, 350, 230, paint);
		    			canvas.drawText(global.Pakker[pakke].krydsordantal+" opgaver", 350, 300, paint);
		    		}

		    		// Insert xord thumbnail
		    		int startx = 45;
		    		int starty = 128;
		    		int slutx = 275;
		    		int sluty = 357;
		    	
		    		// Every branch uses the package's first crossword and the same default
		    		// thumbnail, so each listed package needs at least one crossword.
		    		switch (global.Pakker[pakke].linie) {
		    		case SolteLorKrydsord.APP_XORD_LINIE_ALM: 
		    			// Almindelige krydsord
						switch (global.Pakker[pakke].svaerhedsgrad) {
						case SolteLorKrydsord.APP_SGRAD_BORNE:
							insertImageThumbFiles(startx,starty,slutx,sluty, global.Pakker[pakke].krydsord[0].filename, "thumb_xord_bx");
							break;
						default: 
							insertImageThumbFiles(startx,starty,slutx,sluty, global.Pakker[pakke].krydsord[0].filename, "thumb_xord_bx");
							break;		    			
		    			}
		    			break;
		    		default:
					    insertImageThumbFiles(startx,starty,slutx,sluty, global.Pakker[pakke].krydsord[0].filename, "thumb_xord_bx");
					    break;
		    		}

    		
		    		// Insert xord mascot image
		    		startx = 10;
		    		starty = 184;
		    		slutx = 200;
		    		sluty = 385;
		    		switch (global.Pakker[pakke].linie) {
		    		case SolteLorKrydsord.APP_XORD_LINIE_ALM: 
		    			// Almindelige krydsord
						switch (global.Pakker[pakke].svaerhedsgrad) {
							case SolteLorKrydsord.APP_SGRAD_BORNE: insertImageFile(startx, starty, slutx, sluty, "lexi_krydsord_borne",100); break;
							case SolteLorKrydsord.APP_SGRAD_LET: insertImageFile(startx, starty, slutx, sluty, "lexi_krydsord_let",100); break;
							case SolteLorKrydsord.APP_SGRAD_MELLEM: insertImageFile(startx, starty, slutx, sluty, "lexi_krydsord_normal",100); break;
							case SolteLorKrydsord.APP_SGRAD_SVAER: insertImageFile(startx, starty, slutx, sluty, "lexi_krydsord_svaer",100); break;
						}
		    			break;
					case SolteLorKrydsord.APP_XORD_LINIE_QUIZ: insertImageFile(startx, starty, slutx, sluty, "lexi_krydsord_quiz",100); break;
					case SolteLorKrydsord.APP_XORD_LINIE_XORD: insertImageFile(startx, starty, slutx, sluty, "lexi_krydsord",100); break;
					case SolteLorKrydsord.APP_XORD_LINIE_ANAGRAM: insertImageFile(20, 219, 210, 420, "lexi_krydsord_anagram",100); break;
					case SolteLorKrydsord.APP_XORD_LINIE_MOBIL: insertImageFile(startx, starty, slutx, sluty, "lexi_krydsord_mobil",100); break;
		    		}
		    		ImageView myImage = new ImageView(this);
		    		myImage.setImageBitmap(imageBuffer);
		    		myImage.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
		    	    mLayout.addView(myImage);
		    		// Card height is a fifth of the screen height; adjustViewBounds keeps the
		    		// card's aspect ratio.
		    		myImage.getLayoutParams().height = (int) (metrics.heightPixels*0.2);
		    		myImage.setAdjustViewBounds(true);
		    		myImage.setId(pakke);
		    		myImage.setOnClickListener(PakkeImageOnClickListener);
        	}
        }

	}
    
    /**
     * Downloads sUrl[0] to the path sUrl[1]. It returns null on success or the exception text on
     * failure, which onPostExecute stores for the handler.
     */
    private class DownloadFile extends AsyncTask<String, Integer, String> {
        @Override
        protected String doInBackground(String... sUrl) {
            int fileLength;
            InputStream input = null;
            OutputStream output = null;
            try {
                URL url = new URL(sUrl[0]);
                String DownloadFilename = sUrl[1];
                File directory = getDir("media", Context.MODE_PRIVATE);
                // A target outside the media directory is refused by returning null before any
                // connection is made, so no error is recorded.
                if (!isInsideDirectory(directory, new File(DownloadFilename))) {
                    return null;
                }
                URLConnection connection = url.openConnection();
                connection.connect();
                // this will be useful so that you can show a typical 0-100% progress bar
                fileLength = connection.getContentLength();

                // download the file
                input = new BufferedInputStream(url.openStream());
                output = new FileOutputStream(DownloadFilename);
                byte data[] = new byte[1024];
                long total = 0;
                int count;
                while ((count = input.read(data)) != -1) {
                    // total is a long, so total*100 cannot overflow for large files; for example,
                    // 512 of 2048 bytes is published as 25.
                    total += count;
                    // publishing the progress....
                    publishProgress((int) (total * 100 / fileLength));
                    output.write(data, 0, count);
                }
                output.flush();
                output.close();
                input.close();
            } catch (Exception e) {
                // On failure both streams are closed and the exception text becomes the result.
                try {
                    if (input != null) input.close();
                    if (output != null) {
                        output.close();
                        // A partial file would later pass as downloaded
                        new File(sUrl[1]).delete();
                    }
                } catch (IOException e2) {
                }
                return e.toString();
            }
            return null;
        }


        /**
         * Runs on the UI thread after each task. A later error overwrites an earlier one, and the
         * dialog message shows how many downloads remain.
         */
        @Override
        protected void onPostExecute(String result) {
        	DownloadsIgang--;
        	if (result != null) DownloadFejl = result;
        	ProgressBar.setMessage("Færdig om: "+DownloadsIgang);
		   	// Message 0 asks the handler to check whether this was the last download.
		   	myHandler.sendEmptyMessage(0);
        }
        
    }
    
    @SuppressLint("HandlerLeak")
	Handler myHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			
			// When the counter reaches zero, the progress dialog is closed. The puzzle screen then
			// opens if no download failed; otherwise the stored error is shown and the user stays
			// on this screen to retry.
			switch (msg.what) {
			case 0 :
				if (DownloadsIgang<=0) {
					ProgressBar.dismiss();	
					if (DownloadFejl == null) visMainIntent();
					else complain(DOWNLOAD_FEJL_TEKST + DownloadFejl);
				}
				break;
			default: break;
			}
		}
    };

    
}
