/*
 * Shows one crossword puzzle as a picture with a drawn keyboard below it, and lets the player fill
 * in letters, check them and save progress. onCreate loads the puzzle picture and a spec of
 * key:value lines that sizes the grid and fills the solution; after the first layout pass,
 * initializeDisplay draws the keyboard, restores saved entries and calls updateScreen. The
 * solution grid ('.' for blocked cells), the entry grid (' ' for empty cells), the cursor cell and
 * the typing direction are instance fields shared by the drawing code, both touch listeners and
 * the menu handlers. Touches on the puzzle pan, pinch-zoom or select a cell; touches on the
 * keyboard write or erase a letter, save to a private file, record progress in shared preferences
 * and redraw. The options menu adds reset, web lookups of the current word, settings, feedback and
 * an About dialog.
 */
package com.soltelor.lexikrydsord;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.media.MediaPlayer;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.NavUtils;
import android.util.DisplayMetrics;
import android.util.FloatMath;
import android.util.Log;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewTreeObserver;
import android.view.Window;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.Toast;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.Random;

/**
 * Holds all state for one open puzzle in instance fields that the touch listeners, menu handlers
 * and helpers read and change directly; cell coordinates are column x and row y into the row
 * strings of the grids.
 */
public class XordActivity extends Activity {

    /**
     * Extra key read in onCreate for the puzzle name and reused in ShowChat to pass the chat ID to
     * ChatActivity.
     */
    public static final String EXTRA_MESSAGE_XORD_ID = "com.soltelor.lexikrydsord.MESSAGE";
    public static final int MAX_STRETCH_PCT = 20;

	// Grafik
	Bitmap xord_bitmap;
	/**
	 * Keyboard picture drawn by initKeyboard; its width and height map touches to keys, and
	 * updateScreen subtracts its height from the space left for the puzzle, so initKeyboard must
	 * run before updateScreen.
	 */
	Bitmap xord_keyboard;
	/**
	 * Marked-up puzzle after updateScreen has stretched its height to the view's shape; the puzzle
	 * touch listener crops pan and zoom windows from it and converts taps through its size.
	 */
	Bitmap bmpCacheXord;
	
	// Tastatur
	float space_between_keys = 4.0f;
	/**
	 * Replaced in initKeyboard by 6 dp in pixels before any key is drawn.
	 */
	float key_rounded_corners = 6.0f;
	/**
	 * 11 columns by 3 rows gives 33 key slots; both keyboard strings below are exactly 33
	 * characters, one per slot, read row by row.
	 */
	int key_col_count = 11;
	int key_row_count = 3;
	
	// Tekstfelter
	int xord_text_size;
	/**
	 * Inset on every side of a highlighted cell, so the cursor rectangles stay this many bitmap
	 * pixels inside the cell.
	 */
	float xord_bitmap_line_width = 1.0f;

	// Øvrige
    int xord_posx = -1; // krydsord position x
    /**
     * Row of the selected cell; -1 here and in xord_posx means no cell is selected, and typing,
     * lookups and highlighting are skipped then.
     */
    int xord_posy = -1; // position y
    /**
     * Decides which neighbouring cells are highlighted, which way a typed letter moves the cursor
     * and which way backspace steps back.
     */
    int xord_direction = DIR_VANDRET; // bogstavindtasting
    public final static int DIR_VANDRET = 0;
    public final static int DIR_LODRET = 1;
    /**
     * Set by CheckForErrors and cleared at the end of updateScreen, so letters show red for one
     * redraw only; while it is set the cursor highlight is left out.
     */
    boolean xord_show_incorrect_letters = false; // Hvis vi skal vise rigtige/forkerte bogstaver
    /**
     * Width of one cell in pixels of the unscaled puzzle bitmap, computed when the spec's X line
     * is read; the drawing in updateScreen uses it.
     */
    float xord_field_width = -1.0f; // Bredde af et felt i krydsordet
    float xord_field_height = -1.0f;
    float stretch_pct = 10.0f;
    /**
     * Set from the spec's X line; stays -1 if that line is missing.
     */
    int gridcols = -1; // Antal kolonner
    int gridrows = -1;	
    /**
     * Solution, one string per row with one character per column; blocked cells are '.', converted
     * from '_' in the spec's L lines.
     */
    String[] grid; // Løsningen
    /**
     * Player's entries with the same shape as grid; ' ' means an empty cell. Saved and restored by
     * GemIndtastning and HentIndtastning.
     */
    String[] grid_indtastning; // Spillerens indtastning
    /**
     * Filled from the spec's ID line; ShowChat refuses to open the chat while it is empty.
     */
    String xord_ID = ""; // ID til chatten
    /**
     * Set from the spec's CH line.
     */
    int xord_show_chat = 1;
	/**
	 * Guard that lets ResizeXordBitmap change xord_bitmap at most once.
	 */
	boolean XordBitmapResized = false; // Om vi allerede har behandlet xord bitmap
	/**
	 * In both layouts '_' is a slot with no key (left blank and ignored on touch), '<' erases, and
	 * ' ' writes a space, which counts as an empty cell.
	 */
	String keyboard_configurationQWERTY = "QWERTYUIOP\u00C5ASDFGHJKL\u00C6\u00D8_ZXCVBNM< _";
	String keyboard_configurationABC = "ABCDEFGHIJKLMNOPQRSTUVWXYZ\u00C6\u00D8\u00C5__ <";
	/**
	 * Replaced in initKeyboard according to the KEYBOARDTYPE preference.
	 */
	String keyboard_configuration = keyboard_configurationQWERTY;
	/**
	 * Application object, used for the app title and the About text.
	 */
	SolteLorKrydsord global;
	/**
	 * Puzzle name from the intent; it names the bundled resources, the downloaded files and the
	 * save file, and prefixes the preference keys formed by appending ':F', ':G' and ':%'.
	 */
	String OpgaveNavn = "";
	/**
	 * Joined from all T lines of the spec, one per line, and appended to the About dialog.
	 */
	String copyrighttekst = "";
	float max_height_xord;
	boolean opslag_lovligt = true;
	/**
	 * Set by CheckForErrors so the next tap on the selected cell does not flip the direction;
	 * cleared after each tap handled as a click on ACTION_UP.
	 */
	boolean skift_ikke_retning = false; // Skift ikke retning ved næste tryk efter visning af fejl
	/**
	 * Finger distance when the second finger landed; a pinch scales the zoom by this divided by
	 * the current distance.
	 */
	float xord_spacing; // Afstand mellem fingrene ved pinch zoom
	/**
	 * 1 while a second finger is down, 0 otherwise; only mode 1 lets ACTION_MOVE change the zoom.
	 */
	int xord_mode = 0; // 1 = pinch zoom i gang
	/**
	 * Cleared once the finger moves more than 20 px; ACTION_UP only selects a cell while it is
	 * true, so a pan or pinch does not move the cursor.
	 */
	boolean xord_setxy = true; // Trykket tæller som klik (fingeren er ikke flyttet)
	/**
	 * Size of the shown window relative to the view: the window cut from bmpCacheXord is view size
	 * times this value, so larger values show more of the puzzle. onCreate starts it at bitmap
	 * width over screen width, e.g. 1500 / 1080 = 1.39, which makes the window as wide as the
	 * whole puzzle; ACTION_MOVE keeps it between 0.33 and that ratio.
	 */
	float xord_zoom_size = 1.0f; // Zoomfaktor
	/**
	 * Offset at which bmpCacheXord is drawn into the window; ACTION_MOVE keeps both offsets at or
	 * below zero so no space shows left of or above the puzzle.
	 */
	float xord_delta_x = 0.0f; // Forskydning af krydsordet
	float xord_delta_y = 0.0f; 
	/**
	 * Raw touch-down position minus the offset in force then, so during a drag raw position minus
	 * this gives the new offset and the pan continues from where the last one ended.
	 */
	float xord_x; // Startpunkt for træk
	float xord_y; // Startpunkt for træk
	/**
	 * Zoom at the end of the last pinch; each pinch scales from this value, not from the running
	 * zoom.
	 */
	float xord_zoom_size_last = 1.0f; // Zoomfaktor ved sidste pinch zoom
	/**
	 * Set after the first global-layout callback; initializeDisplay does its work only while this
	 * is false, so later layout passes do nothing.
	 */
	boolean screen_prepared = false; // Vi venter til skærmen er blevet bygget og tegnet
	
	// Konverter dp til px pixels
	private int dp2px(int dp) {
	    // Rounds to the nearest pixel by adding 0.5 before truncating: 5 dp at density 1.5 is 7.5,
	    // giving 8 px.
	    DisplayMetrics metrics = this.getResources().getDisplayMetrics();
	    int px = (int) (dp * metrics.density + 0.5);
	    return px;
	}
    

	// Konverter pixels til dp (density)
	private int px2dp(int px) {
	    // Same rounding the other way: 8 px at density 1.5 is 5.33, giving 5 dp.
	    DisplayMetrics metrics = this.getResources().getDisplayMetrics();
	    int dp = (int) (px / metrics.density + 0.5);
	    return dp;
	}
    
	
	// Statusbar højde (sort topbar)
    public int getStatusBarHeight() { 
        // Top of the window's visible display frame, which is the height taken by the status bar
        // above the window.
        Rect r = new Rect();
        Window w = getWindow();
        w.getDecorView().getWindowVisibleDisplayFrame(r);
        return r.top;
    } 

    
    // Title bar height
	public int getTitleBarHeight()
	{
	    // Content view top within the window minus the status bar height.
	    int viewTop = getWindow().findViewById(android.R.id.content).getTop();
	    return (viewTop - getStatusBarHeight());
	}
	
	
	// Hent ordet under markøren i den aktuelle retning
	private String HentOrd() {
		// Returns the player's letters for the word through the selected cell in the current
		// direction, or an empty string when no cell is selected. Word bounds come from the
		// solution grid and letters from the entries, so empty cells add spaces.
		String s = "";
			
    	int x = xord_posx; int y = xord_posy;

    	if (x!=-1 && y!=-1)
    		if (grid_indtastning[y].substring(x,x+1).compareTo(".")!=0) {

    	    	// Example: solution row '.KAT.' with the cursor on A: the first loop walks left to
    	    	// index 0, the step back lands on K at 1, and the second loop collects entries 1
    	    	// to 3, stopping at the '.' at 4.
    	    	if (xord_direction==DIR_VANDRET) {
            		while (x >= 0 && grid[y].substring(x,x+1).compareTo(".")!=0) x--; 
            		// The first loop stops one cell before the word (on '.' or at -1), so this
            		// steps back onto the first letter.
            		x++;
            		while (x < gridcols && grid[y].substring(x,x+1).compareTo(".")!=0)
            			{ s = s + grid_indtastning[y].substring(x,x+1); x++; }
    	    	}
    	    	else {
     	    		while (y >= 0 && grid[y].substring(x,x+1).compareTo(".")!=0) y--;
    	    		// Same correction for a vertical word: from the '.' row or row -1 back to the
    	    		// first letter row.
    	    		y++;
    	    		while (y < gridrows && grid[y].substring(x,x+1).compareTo(".")!=0)
    	    			{ s = s + grid_indtastning[y].substring(x,x+1); y++; }
    	    	}

    		}
		
		
    	return s;
	}
    
	
	// GUI: Event-handler menuItem selected
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle item selection
        switch (item.getItemId()) {
        // Returns to the parent activity declared for this screen.
        case android.R.id.home: // Tilbage til spilmenuen
            NavUtils.navigateUpFromSameTask(this);
        	
            return true;
        case R.id.itemsettings:
        	Intent intent2 = new Intent(this, SettingsActivity.class);
            startActivity(intent2);

            return true;          
        case R.id.itemfacebook: 
        	// Opens a fixed web page through any app that handles ACTION_VIEW for the address.
        	Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse("http://www.facebook.com/pages/Example-Page/000000000000000"));
            startActivity(i);

        	return true;
        case R.id.itemnulstilkrydsord:
            // Dialog: Er du sikker?
            DialogInterface.OnClickListener dialogClickListener = new DialogInterface.OnClickListener() {
                // Yes resets the puzzle: every entry row becomes gridcols spaces, the blank state
                // is saved, the finished flag and stored percentage are cleared and the screen is
                // redrawn. The ':G' flag and the solved counter stay, so solving the puzzle again
                // does not count it a second time.
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    switch (which){
                    case DialogInterface.BUTTON_POSITIVE:
                        //Yes button clicked
                    	String s = ""; 
                    	// One blank row is built and shared by every row; strings are immutable,
                    	// so later edits replace a row instead of changing the others.
                    	for (int x=0; x<gridcols; x++) s = s+" ";
                    	for (int y=0; y<gridrows; y++) grid_indtastning[y] = s;
                    	GemIndtastning();
            			SharedPreferences globalPrefs = getSharedPreferences("KRYDSORDAPP", MODE_PRIVATE);
                		SharedPreferences.Editor spe2 =  globalPrefs.edit();
                		// Clearing ':F' lets the fanfare and congratulation in SetBogstav happen
                		// again after a new solve.
                		spe2.putBoolean(OpgaveNavn+":F",false);
                		spe2.putInt(OpgaveNavn+":%",0);
                		// commit writes the preferences before returning.
                		spe2.commit();
                    	updateScreen();

                    	break;
                    case DialogInterface.BUTTON_NEGATIVE:
                        //No button clicked
                        break;
                    }
                }
            };
            // Bekræft nulstilling af krydsorden
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            // show returns at once; the reset runs later from the listener when Yes is tapped.
            builder.setMessage("Vil du nulstille krydsorden?").setPositiveButton("Ja", dialogClickListener)
                .setNegativeButton("Nej", dialogClickListener).show();               

            return true;
        case R.id.itemom:
        	String s = global.getAboutText();
        	
            if (copyrighttekst.length()>0)
            	s += "\n\n" + copyrighttekst;

            new AlertDialog.Builder(this)
            .setMessage(s)
            .setTitle(global.getAppTitle())
            .setPositiveButton("OK", new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                }
            })
            .show();
        	
        	return true;
        case R.id.item_opslag_google:
        case R.id.item_opslag_wiki:
        case R.id.item_opslag_denstoredanske:   
        case R.id.item_opslag_ods:
        	// Lookups need a selected cell; otherwise the case breaks out and the method returns
        	// false.
        	if (xord_posx!=-1 && xord_posy!=-1) {
        		// The word is appended to the search address exactly as HentOrd returns it,
        		// including spaces for empty cells.
        		String s2 = HentOrd();

        		Intent i2;
        		// Picks the site from the item; the ods item takes the final else branch.
        		if (item.getItemId()==R.id.item_opslag_google) 
        			i2 = new Intent(Intent.ACTION_VIEW, Uri.parse("http://google.com/search?q="+s2));
        		else if (item.getItemId()==R.id.item_opslag_denstoredanske) 
        			i2 = new Intent(Intent.ACTION_VIEW, Uri.parse("http://www.denstoredanske.dk/Special:Opslag?opslag="+s2));
                else if (item.getItemId()==R.id.item_opslag_wiki) 
                   	i2 = new Intent(Intent.ACTION_VIEW, Uri.parse("http://da.wikipedia.org/wiki/"+s2));
        		else
        			i2 = new Intent(Intent.ACTION_VIEW, Uri.parse("http://ordnet.dk/ods/ordbog?query="+s2));
                startActivity(i2);

                return true;
        	}
            	
        	break;    
        case R.id.itemfeedback:
        
        	// ACTION_SEND with the message/rfc822 type offers apps that send e-mail; recipient and
        	// subject are filled in and the body is left to the user.
        	Intent intent = new Intent(Intent.ACTION_SEND);

        	intent.setType("message/rfc822"); // Brug e-mail
        	String[] tos = {"feedback@mail.example"};

        	intent.putExtra(Intent.EXTRA_EMAIL, tos);
        	intent.putExtra(Intent.EXTRA_SUBJECT, "Kommentarer til " + global.getAppTitle());
        	// If no app can take the intent, startActivity throws ActivityNotFoundException and
        	// the user is told to set up e-mail.
        	try 
        	{ startActivity(Intent.createChooser(intent, "Sender email...")); }
        	catch (ActivityNotFoundException ex) 
        	{ complain("Der er ikke installeret eller konfigureret noget email program. Sæt dette op og prøv igen."); }

	           // Unlike the other items, feedback reaches the final return false even when the
	           // chooser opened.
	           break;      
       
        // We have no more menu items!
        default:
            // Unknown items are left to the framework by returning false.
            return false; // We did not catch any event
		
        }

        return false;
    	}	    
    

    // Vis OptionsMenu
    public void ShowMenu(){
    	// Opens the options menu built in onCreateOptionsMenu, the same one the menu button in
    	// onCreate opens.
    	openOptionsMenu();
    }

	
	
    // Afstand mellem to punkter
    private float spacepix(float x1, float y1, float x2, float y2) {
        // Euclidean distance between two points, used to tell a tap from a drag.
        float x = x1 - x2;
        float y = y1 - y2;
        return FloatMath.sqrt(x * x + y * y);
     }
    
	
    /** Determine the space between the first two fingers */
    private float spacing(MotionEvent event) {
    // Reads pointers 0 and 1, so it needs two fingers; it is only called on ACTION_POINTER_DOWN
    // and, through the xord_mode check, while a pinch is going on.
    float x = event.getX(0) - event.getX(1);
    float y = event.getY(0) - event.getY(1);
    return FloatMath.sqrt(x * x + y * y);
	}  
    

	// Spil fanfare
	void PlayFanfare() {
		 try {
			 // nextInt(2) gives 0 or 1, choosing one of the two sounds with equal chance.
			 int i = new Random().nextInt(2);	 
			 MediaPlayer mp;	
			 if (i==0)
				 mp = MediaPlayer.create(this, R.raw.fanfare);
			 else 
				 mp = MediaPlayer.create(this, R.raw.fanfare2);
			 
		        // A new player is created per call and released when it finishes, so overlapping
		        // fanfares each free their own player.
		        mp.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
		            public void onCompletion(MediaPlayer mp) {
		                mp.release();
		            }
		        });
		        // Left and right channel at 60 % of full volume.
		        mp.setVolume(0.6f, 0.6f);
		        mp.start();
		 
		 } catch (Exception e){
			 // Failures are logged and no sound plays; the game goes on.
			 Log.e("fejl",e.getMessage());
		 }
	
		
	}

	
    // Resize xord så den passer til skærmen
    private void ResizeXordBitmap() {
    	// Runs at most once: rescales xord_bitmap's height, keeping its width, from the ratio
    	// between the bitmap and the view's layout size.
    	if (XordBitmapResized==false) { // Check om vi skal resize
	    	ImageView myImage = (ImageView) findViewById(R.id.imageViewXord);
			float scalex = xord_bitmap.getWidth() / myImage.getLayoutParams().width ;
			float internal_y = xord_bitmap.getHeight() / scalex;
	    	float scaley = myImage.getLayoutParams().height / internal_y ; 
			xord_bitmap = Bitmap.createScaledBitmap(xord_bitmap, xord_bitmap.getWidth() , (int)(xord_bitmap.getHeight() / scaley), true);
			XordBitmapResized = true; // Kun én gang
    	}
}

	
	// Initaliser display delen som tilpasser tingene til skærmstørrelsen
	private void initializeDisplay() {
		
		// Runs from the global-layout callback once the views exist. initKeyboard comes first
		// because updateScreen reads the keyboard height, and HentIndtastning before updateScreen
		// so the restored letters and cursor are drawn.
		if (screen_prepared==false) {
			
			// Hide chat button
			Button btn = (Button) findViewById(R.id.ButtonChat); 
			// The chat button is hidden here whatever the CH value is.
			btn.setVisibility(View.GONE);
			
			initKeyboard();	
			HentIndtastning();
			updateScreen();
			
		}
		
	}
	
	

	
    // Sti til krydsordsbilledet
    private String GetXordImageFileAbsolute(String XordName) {
        // Downloaded pictures live in the app's private 'media' directory as <name>_small.png, the
        // same name existsFile checks.
        ContextWrapper cw = new ContextWrapper(XordActivity.this);
    	File directory = cw.getDir("media", Context.MODE_PRIVATE);
		return directory.getAbsolutePath() + "/" + XordName + "_small.png";
    }
    
    
    // Sti til krydsordsfilen
    private String GetXordSpecFileAbsolute(String XordName) {
        // The downloaded spec file has the bare puzzle name in the same directory.
        ContextWrapper cw = new ContextWrapper(XordActivity.this);
    	File directory = cw.getDir("media", Context.MODE_PRIVATE);
		return directory.getAbsolutePath() + "/" + XordName;
    }
	
	
    // Eksisterer resurse?
    boolean existsRessource(String XordName) { 
    	// getIdentifier returns 0 when no drawable has this name, so non-zero means the picture
    	// ships with the app.
    	Resources res = getResources();
    	int id = res.getIdentifier(XordName, "drawable", getPackageName());
    	return id != 0;
    }


    
    // Eksisterer resurse fra raw?
    boolean existsRessourceRaw(String XordName) { 
    	// Same check among raw resources, where bundled spec files are looked up.
    	Resources res = getResources();
    	int id = res.getIdentifier(XordName, "raw", getPackageName());
    	return id != 0;
    }

    
    // Eksisterer billedfil?
    boolean existsFile(String XordName) {
    	
    	// True only when the picture file can be opened for reading; any failure, including a
    	// missing file, leaves it false.
    	boolean eksisterer = false;
        ContextWrapper cw = new ContextWrapper(XordActivity.this);
    	File directory = cw.getDir("media", Context.MODE_PRIVATE);
		String filnavn = directory.getAbsolutePath() + "/" + XordName + "_small.png";
		
		File file = new File(filnavn);
    	FileInputStream stream;
		try {
			stream = new FileInputStream(file);
			// Only reached when opening succeeded.
			eksisterer = file.exists();
			stream.close();
		} catch (Exception e) { 
		}
		
		return eksisterer;    	
    	
    }
    

    // Eksisterer fil?
    boolean existsSpecFile(String XordName) {
    	
    	// Same test as existsFile, for the spec file, which has no suffix.
    	boolean eksisterer = false;
        ContextWrapper cw = new ContextWrapper(XordActivity.this);
    	File directory = cw.getDir("media", Context.MODE_PRIVATE);
		String filnavn = directory.getAbsolutePath() + "/" + XordName;
		
		File file = new File(filnavn);
    	FileInputStream stream;
		try {
			stream = new FileInputStream(file);
			eksisterer = file.exists();
			stream.close();
		} catch (Exception e) { 
		}
		
		return eksisterer;    	

    }
    
    
	/**
	 * Sets up the screen and loads the puzzle. The layout callback fires on a layout pass after
	 * this method has returned, so the spec read below has filled the grids by the time
	 * initializeDisplay uses them.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
				
		super.onCreate(savedInstanceState);

		// Get globalt storage
		global = ((SolteLorKrydsord)getApplicationContext());

        // The root layout 
        RelativeLayout vMain = (RelativeLayout) getLayoutInflater().inflate(R.layout.activity_display_message, null); 
        // Add a listener to get notified when the size of the layout changes. 
        vMain.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() { 
            @Override 
            public void onGlobalLayout() {
                initializeDisplay();
                // Set after the first call so initializeDisplay skips every later layout pass.
                screen_prepared = true;
            } 
        }); 

        // Set the content view  
        setContentView(vMain); 
        
        // Menu knappen
		Button buttonMenu = (Button) this.findViewById(R.id.buttonMenu); 
		buttonMenu.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				openOptionsMenu();
			}
		});		
		
		// Hent krydsordets navn
		Intent intent = getIntent();
		// Null when the extra is missing.
		OpgaveNavn = intent.getStringExtra(EXTRA_MESSAGE_XORD_ID);
		// Asks the runtime to collect garbage before the large bitmap is decoded.
		System.gc();

    	// Hent skærmstørrelser og beregn opløsning
    	DisplayMetrics metrics = this.getResources().getDisplayMetrics();
		// Screen width in pixels, used for the starting zoom.
		float screen_size_x = metrics.widthPixels;

        // Hent krydsordsbilledet, først fra ressourcerne, ellers fra hentet fil
        try {
        	// xord_bitmap must be set by one of these branches. The zoom line below and the "X"
        	// key both read its size, so without it the screen closes with a message.
        	if (existsRessource(OpgaveNavn+"_small"))
	        	xord_bitmap = BitmapFactory.decodeStream(getResources().openRawResource( 
		            		  getResources().getIdentifier(OpgaveNavn+"_small",  
		                          "drawable", getPackageName())));
        	else if (existsFile(OpgaveNavn))
        		xord_bitmap = BitmapFactory.decodeFile(GetXordImageFileAbsolute(OpgaveNavn)); 
       	
        } catch (Exception ex) {  }
        // Still null when neither a bundled nor a downloaded picture exists or decoding failed;
        // the screen then closes.
        if (xord_bitmap == null) {
        	Toast.makeText(this, "Opgaven kunne ikke åbnes. Hent pakken igen.", Toast.LENGTH_LONG).show();
        	finish();
        	// return keeps the rest of onCreate from reading the missing bitmap.
        	return;
        }

        // For at zoome
    	xord_zoom_size = xord_bitmap.getWidth() / screen_size_x;
    	
        
        // Taps, drags and pinches on the puzzle go to imageXordOntouchListener.
        ImageView myImage = (ImageView) findViewById(R.id.imageViewXord);

        // Touch på krydsordsbilledet
        myImage.setOnTouchListener(imageXordOntouchListener);

    	// Hent tastatur billedet
        ImageView myImageKeyboard = (ImageView) findViewById(R.id.imageViewKeyboard);
        // Key presses go to imageKeyboardOntouchListener.
        myImageKeyboard.setOnTouchListener(imageKeyboardOntouchListener);

        try {
            InputStream is;
            // Bundled spec first, downloaded spec second; with neither, onCreate returns and the
            // grids stay unset.
            if (existsRessourceRaw(OpgaveNavn)) {
	        	int resId = getResources().getIdentifier(OpgaveNavn, "raw", getPackageName());
	        	is = getResources().openRawResource(resId);
            } else if (existsSpecFile(OpgaveNavn)) {
            	is = new FileInputStream(GetXordSpecFileAbsolute(OpgaveNavn));
            } else return;
        
				// The spec is read as ISO-8859-1, one key:value line at a time.
				InputStreamReader inputreader = new InputStreamReader(is, "ISO-8859-1");
				BufferedReader buffreader = new BufferedReader(inputreader);
				String line;
				// variabel and value carry over between lines: a line without ':' is handled again
				// under the previous key and value, so after an L line it adds another copy of
				// that row.
				String variabel = "";
				String value = "";
				xord_ID = ""; // ID til chatten
			
        	Paint paint; // Bruges til standard tekststørrelse
		        try { 
		        	// Index of the next solution row; each L line fills the next row in order.
		        	int count_losning = 0; 
		        	while (( line = buffreader.readLine()) != null) { 
		        		
		        			int seperator = line.indexOf(":");
				        	if (seperator >=0) {
				        		variabel = line.substring(0,seperator);
				        		value = line.substring(seperator+1,line.length());
				        	}
				        	// X must come before Y, because Y builds blank rows gridcols
				        	// characters long.
				        	if (variabel.compareTo("X")==0) {
				        		gridcols = Integer.parseInt(value); // vandret
				        		xord_field_width = (float) xord_bitmap.getWidth() / gridcols;
				        		// Picks the largest text size up to 100 at which 'O' is no wider
				        		// than a third of a cell. Example: cells 60 px wide need 'O' at
				        		// most 20 px wide, so the size drops one step at a time until that
				        		// holds.
				        		int size = 100;
				        		paint = new Paint();
				        		paint.setTextSize(size);
				        		while (paint.measureText("O")>xord_field_width/3) {
				        			size--;
				        			paint.setTextSize(size);
				        		}
				        		xord_text_size = size;
				        	}
				    		if (variabel.compareTo("Y")==0) {
				    			gridrows = Integer.parseInt(value); // lodret
				    			// Y allocates both grids, so L lines must come after it and there
				    			// may be at most gridrows of them.
				    			grid = new String[gridrows];
				    			grid_indtastning = new String[gridrows];
				    			// Sæt grids til mellemrum
				    			String s = ""; 
				    			for (int x=0; x<gridcols; x++) s = s+" ";
				    			// Both grids start as spaces; L lines then replace solution rows.
				    			for (int y=0; y<gridrows; y++) { grid_indtastning[y] = s; grid[y] = s; }
				    			
				        		// Cell height in unscaled bitmap pixels.
				        		xord_field_height = (float) xord_bitmap.getHeight() / gridrows;
				    		}
				    		if (variabel.compareTo("L")==0) { // Løsningslinje
				    			// From here on '.' marks blocked cells everywhere.
				    			value = value.replace("_", "."); // _ markerer felter uden bogstav
				    			grid[count_losning] = value;
				    			count_losning++;
				    		}
					
				    		if (variabel.compareTo("ID")==0) xord_ID = value;
				    		
				    		if (variabel.compareTo("CH")==0) {
				    			// Integer.parseInt throws on a non-number, which ends reading
				    			// through the outer catch.
				    			xord_show_chat = Integer.parseInt(value);
				    		}
								
					// Several T lines join into one text with newlines between them.
					if (variabel.compareTo("T")==0) { // Copyright tekst
						if (copyrighttekst.length()==0)
							copyrighttekst = value;
						else
							copyrighttekst += "\n" + value;
					}	

		            }
		        
		        } catch (IOException e) {
			    } finally {
			    	// Closing the reader also closes the stream it wraps.
			    	buffreader.close();
			    }
				
	        } catch(Exception e) {
	        	// Any other failure, such as a bad number or a missing grid, shows its message in
	        	// a dialog and is logged; lines after the failing one are not read.
	        	complain(e.getMessage());
	        	Log.e("fejl", e.getMessage());
	        }
        
		
		
	}
	
	
	
	// Tegn krydsordet med markering og indtastede bogstaver
	private void updateScreen() {
    // Redraws the puzzle view in stages: copy the base picture, paint the cursor and word
    // highlight, draw the letters, size the view to the space above the keyboard, stretch the
    // picture's height to the view's shape, keep that as bmpCacheXord, then cut the window set by
    // zoom and offset and show it. Nothing happens while xord_bitmap is null.
    if (xord_bitmap!=null) { 

		System.gc();
		
    	// Lav canvas for xord etc
        Bitmap.Config conf = Bitmap.Config.RGB_565;
        // RGB_565 takes two bytes per pixel and has no alpha, enough for the opaque puzzle.
        Bitmap bmp;
        
        try {
        	// If creating the copy throws, the user sees the memory message and the view keeps its
        	// old picture.
        	bmp = Bitmap.createBitmap(xord_bitmap.getWidth(), xord_bitmap.getHeight(), conf);
        } 
        catch(Exception e)
        {
        	complain("Der opstod et hukommelsesproblem i appen. Dette skyldes\n" + 
        			 "at din telefon eller tablet ikke har nok arbejdshukommelse.\n" +
        			 "\nDu kan prøve at stoppe eventuelle kørende programmer i" +
        			 "\nbaggrunden eller genstarte systemet.\n\nAlternativt prøve at gætte krydsen på en anden tablet.\n"+
        			 "Dine køb vil blive overført hvis du logger ind med samme konto.\n" +
        			 "\nVi beklager ulejligheden.");
        	
        	return;
        }
        Canvas canvas = new Canvas(bmp);
        // The base picture is copied first so highlights and letters never change xord_bitmap.
        canvas.drawBitmap(xord_bitmap, 0f, 0f, null);
  
        Paint paint;
        int y; int x;
        
        // Tegn hvor vi er positionen
        if (xord_posx!=-1 && xord_posy!=-1 && xord_show_incorrect_letters==false) {
          paint = new Paint();
          paint.setColor(Color.rgb(50,50,255));
          // setARGB replaces the colour set above, giving blue at alpha 185 for the selected cell.
          paint.setARGB(185, 50, 50, 255);
          // Cell rectangle inset by the line width. Example: cells 60 px wide, column 2: left edge
          // 1 + 120 = 121, right edge 180 - 1 = 179.
          canvas.drawRect(xord_bitmap_line_width+xord_posx*xord_field_width,
        		xord_bitmap_line_width+xord_posy*xord_field_height, (xord_posx+1)*xord_field_width-xord_bitmap_line_width, (xord_posy+1)*xord_field_height-xord_bitmap_line_width, paint);
          //
          paint.setColor(Color.rgb(120,120,255));
          // The other cells of the word use a lighter blue at alpha 128.
          paint.setARGB(128, 120, 120, 255);
          // Walks from the cursor to each side until a '.' or the grid edge, painting every cell
          // of the word in the current direction.
          if (xord_direction==DIR_VANDRET) { // 0 = Vandret, 1 = Lodret
        	  y = xord_posy; x = xord_posx-1;
        	  while (x>=0 && grid[y].substring(x,x+1).compareTo(".")!=0)
        	  { canvas.drawRect(xord_bitmap_line_width+x*xord_field_width, xord_bitmap_line_width+y*xord_field_height, 
        	   		              ((x+1)*xord_field_width)-xord_bitmap_line_width, ((y+1)*xord_field_height)-xord_bitmap_line_width, paint); x--; }
        	  x = xord_posx+1;
        	  while (x<gridcols && grid[y].substring(x,x+1).compareTo(".")!=0)
        	  { canvas.drawRect(xord_bitmap_line_width+x*xord_field_width, xord_bitmap_line_width+y*xord_field_height, 
        	   		              ((x+1)*xord_field_width)-xord_bitmap_line_width, ((y+1)*xord_field_height)-xord_bitmap_line_width, paint); x++; }
          } else { // Lodret
        	  x = xord_posx; y = xord_posy-1; 
        	  while (y>=0 && grid[y].substring(x,x+1).compareTo(".")!=0)
        	  { canvas.drawRect(xord_bitmap_line_width+x*xord_field_width, xord_bitmap_line_width+y*xord_field_height, 
        			 			  ((x+1)*xord_field_width)-xord_bitmap_line_width, ((y+1)*xord_field_height)-xord_bitmap_line_width, paint); y--; }
              y = xord_posy+1;
        	  while (y<gridrows && grid[y].substring(x,x+1).compareTo(".")!=0)
        	  { canvas.drawRect(xord_bitmap_line_width+x*xord_field_width, xord_bitmap_line_width+y*xord_field_height, 
        	  			 			  ((x+1)*xord_field_width)-xord_bitmap_line_width, ((y+1)*xord_field_height)-xord_bitmap_line_width, paint); y++; }
          }
          
          
        }
           
        
        // Letters: dark grey, or red for a wrong entry while errors are shown.
        paint = new Paint();
        paint.setAntiAlias(true);
        
        paint.setTextSize(xord_text_size); //fontSize
        paint.setTextAlign(Paint.Align.CENTER);
        
        // Letters are centred across the cell; the baseline sits (cell height - two thirds of text
        // size) / 2 above the cell bottom. Example: 60 px cells and size 20 give (60 - 13.3) / 2 =
        // 23.3, so the baseline is 36.7 px below the cell top.
        for (x = 0; x < gridcols; x++) {
            for (y = 0; y < gridrows; y++) {
            	paint.setColor(Color.rgb(20,20,20));
            	if (xord_show_incorrect_letters) 
            		if (grid_indtastning[y].substring(x,x+1).compareTo(grid[y].substring(x,x+1))!=0) 
            		{
            			paint.setColor(Color.rgb(255,0,0));
            		}
            	
            	// Empty cells are skipped, so a blank cell is never shown red even though it
            	// differs from the solution.
            	if (grid_indtastning[y].substring(x,x+1).compareTo(" ")!=0)
                    canvas.drawText(grid_indtastning[y].substring(x,x+1),
                    x*(xord_field_width) + xord_field_width/2, (y+1)*xord_field_height-(xord_field_height-paint.getTextSize()*10/15)/2 , paint);
            }             
        }

        // Error colouring lasts for this one redraw.
        xord_show_incorrect_letters = false;
        

        // Vis hvordan xord bitmap billedet i bmp ser ud på skærmen...
       	DisplayMetrics metrics = this.getResources().getDisplayMetrics();
		float screen_size_x = metrics.widthPixels;
		float screen_size_y = metrics.heightPixels;
    	
		// Get height
   	   	// The crossword gets the height left after the header (50dp), two borders (5dp each), the
   	   	// keyboard bitmap, the footer (10dp) and the status bar.
   	   	float max_height_xord = screen_size_y;
  	   	// Layout size bestemmelse
   	   	
   	   	max_height_xord = max_height_xord - dp2px(50); // Header er 50dp
   	   	
   	   	max_height_xord = max_height_xord - dp2px(5);
   	   	
   	   	max_height_xord = max_height_xord - dp2px(5);
   	   	
      	// Reads the keyboard bitmap, so initKeyboard must already have run.
      	float keyboard_height = xord_keyboard.getHeight();
   	   	max_height_xord = max_height_xord - keyboard_height;

   	   	max_height_xord = max_height_xord - dp2px(10); // Footer er 10dp
   	   	
   	   	max_height_xord = max_height_xord - getStatusBarHeight();

   	   	ImageView myImage = (ImageView) findViewById(R.id.imageViewXord);
   	   	
   	   	// The view gets the remaining height and the full screen width directly in its layout
   	   	// parameters.
   	   	myImage.getLayoutParams().height = (int)max_height_xord;
   	   	myImage.getLayoutParams().width = (int)screen_size_x;

   	   System.gc();		

		// Stræk krydsordet i højden så det passer til visningens forhold
    	float scalex = (float)bmp.getWidth() / myImage.getLayoutParams().width;
    	float internal_y = bmp.getHeight() / scalex;
		float scaley = myImage.getLayoutParams().height / internal_y;
		bmp = Bitmap.createScaledBitmap(bmp, bmp.getWidth(), (int)(bmp.getHeight() * scaley), true);

   	   	// The touch listener crops from and maps taps through this stretched copy.
   	   	bmpCacheXord = bmp;
		   System.gc();		
   	   	
	    Paint tpaint = new Paint();
	    
       	Bitmap.Config tconf = Bitmap.Config.RGB_565;
       	// Window size is the view size times the zoom; with the starting zoom 1.389 from the
       	// example above that is 1500×1666, the whole picture.
       	int zoom_w = (int)(myImage.getLayoutParams().width * xord_zoom_size);
       	int zoom_h = (int)(myImage.getLayoutParams().height * xord_zoom_size);
                
        Bitmap ZoomedBmp = Bitmap.createBitmap(zoom_w, zoom_h, tconf);

        Canvas tcanvas  = new Canvas(ZoomedBmp);
        // Drawing at the non-positive offset shifts the picture up and left, so the window shows
        // the part starting at minus the offset.
        tcanvas.drawBitmap(bmpCacheXord, xord_delta_x, xord_delta_y, tpaint);
        
  		// Show on display
  		myImage.setImageBitmap(ZoomedBmp);
    
    }

    
  }

	
	// on touch listener
	private View.OnTouchListener imageXordOntouchListener = new View.OnTouchListener(){
		// Handles every gesture on the puzzle: ACTION_DOWN records the start, ACTION_MOVE pans and
		// pinch-zooms a new window out of bmpCacheXord, the pointer events start and end a pinch,
		// and ACTION_UP selects a cell if the finger stayed put. Returning true keeps the rest of
		// each gesture coming to this listener.
		@Override
 		public boolean onTouch(View v, MotionEvent event) {

	        final int action = event.getAction();
	        
	        ImageView iv = (ImageView) v;

	    // ACTION_MASK drops the pointer index bits, so a second finger's down and up match the
	    // POINTER cases.
	    switch (action & MotionEvent.ACTION_MASK) {
	    
			//
			// Godkend med ACTION_UP
			//
	         case MotionEvent.ACTION_UP:
	           // Failures, such as bmpCacheXord not yet drawn, are logged with an empty message
	           // and the tap is ignored.
	           try {
	           if (xord_setxy) {
	             		
	             		// The field size keeps its fraction, as in the drawing. Example: 1000 px
	             		// over 15 columns gives 66.67.
	             		float feltbredde_x = (float) bmpCacheXord.getWidth() / gridcols;
	             		float feltbredde_y = (float) bmpCacheXord.getHeight() / gridrows;

	             		// Converts the touch into bitmap coordinates. The view shows a bitmap of
	             		// view size × xord_zoom_size, scaled to fit the view, so view pixels are
	             		// multiplied by the zoom. The offset is then removed; it is never
	             		// positive. Example: a touch at x=100 with zoom 2.0 and delta -300 gives
	             		// 500 px into bmpCacheXord, which is column 7 when a field is 66.67 px wide.
	             		float pic_x = (event.getX(0)*xord_zoom_size - xord_delta_x) / feltbredde_x;
	             		float pic_y = (event.getY(0)*xord_zoom_size - xord_delta_y) / feltbredde_y;
	             		
	              	    // Casting truncates toward zero, so positions just left of or above the
	              	    // picture (between -1 and 0) also land in column or row 0.
	              	    int x = (int)(pic_x);
	              	    int y = (int)(pic_y); 
	              	    
	              	    // Skift retning hvis vi trykker 2 gange på samme post
	              	    if (x>=0 && x<gridcols && 
	              			y>=0 && y<gridrows) {
 	              	    	
	              	  		// Taps on blocked cells leave the cursor where it is but still redraw.
	              	  		if (grid[y].substring(x,x+1).compareTo(".") != 0) {
	              	  			
	              	  			// Skift markeret retning ud fra den allerede marketede
	              	  			if (skift_ikke_retning == false && x==xord_posx && y==xord_posy) {
	              	  				// A second tap on the selected cell flips between across and
	              	  				// down.
	              	  				if (xord_direction == DIR_VANDRET) 
        	              	  			 xord_direction = DIR_LODRET;
      	              	  			else 
       	              	  			 xord_direction = DIR_VANDRET;
	              	  			}
	              	  			
			            	  	xord_posx = x;
			            	 	xord_posy = y;
			            	 	
		            	 		// Saves right away so the cursor position survives leaving the
		            	 		// screen.
		            	 		GemIndtastning();
	              	    	}
	              	    }
	              	    
	              	    // Reset after each click, whether or not it hit a cell.
	              	    skift_ikke_retning = false;

	              	    updateScreen();
	           }
	           
	           } catch (Exception e) { Log.e("fejl",""); }

	           break;

			//
			// Markering i gang
			//
	         case MotionEvent.ACTION_MOVE:

	        	 // Once the distance from the down point exceeds 20 px the gesture stops counting
	        	 // as a click until the next ACTION_DOWN.
	        	 if (spacepix(xord_x, xord_y, event.getRawX() - xord_delta_x, event.getRawY() - xord_delta_y) > 20)
	        		 xord_setxy = false; // Vi har bevæget fingeren for langt væk til at være en klik..
	        			        	 
	             if (xord_mode==1 && spacing(event) != 0) {
	                  // Spreading the fingers makes the distance larger and the scale smaller,
	                  // which shrinks the window and magnifies. Example: 200 px at pinch start,
	                  // now 400 px: scale 0.5, so a zoom of 1.4 becomes 0.7.
	                  float scale = (xord_spacing / spacing(event)) ;
	                  xord_zoom_size = xord_zoom_size_last * scale; // Jo højere værdi, jo mindre zoom
	             }

	        	 DisplayMetrics metrics = getResources().getDisplayMetrics();
	        	 // The largest zoom makes the window as wide as the whole picture; the smallest
	        	 // shows a third of the view size, three times the magnification of zoom 1.0.
	        	 float maxzoomsize = (float)bmpCacheXord.getWidth() / metrics.widthPixels;
	        	 float minzoomsize = 0.33f;
	        	 
	        	 if (xord_zoom_size > maxzoomsize) xord_zoom_size = maxzoomsize; // Maks zoom
	        	 if (xord_zoom_size < minzoomsize) xord_zoom_size = minzoomsize; // Mindste zoom

            	Bitmap.Config tconf = Bitmap.Config.RGB_565;
            	try {
	            	// A fresh window bitmap is made for every move event.
	            	Bitmap bmp = Bitmap.createBitmap((int)(iv.getLayoutParams().width*xord_zoom_size), (int)(iv.getLayoutParams().height*xord_zoom_size), tconf);
		        	
	                Canvas tcanvas  = new Canvas(bmp);
	                Paint tpaint = new Paint();
		
	                // Ny forskydning ud fra fingerens position
	                xord_delta_x = event.getRawX() - xord_x;
	                // The offset follows the finger relative to the stored start point.
	                xord_delta_y = event.getRawY() - xord_y;
	                
	                // Check max left
	                if (xord_delta_x > 0) xord_delta_x = 0;
	                // Clamped at zero so the picture is never moved right or down past its
	                // top-left corner.
	                if (xord_delta_y > 0) xord_delta_y = 0;
	                
	                // Ikke forbi højre og nederste kant
	                if (StrictMath.abs(xord_delta_x) + bmp.getWidth() > bmpCacheXord.getWidth()) xord_delta_x = bmp.getWidth() - bmpCacheXord.getWidth();
	                // Keeps the window inside the picture on the right and bottom. Example:
	                // picture 1500 wide, window 1000, offset -700: 700 + 1000 > 1500, so the
	                // offset becomes -500.
	                if (StrictMath.abs(xord_delta_y) + bmp.getHeight() > bmpCacheXord.getHeight()) xord_delta_y = bmp.getHeight() - bmpCacheXord.getHeight();

	    	        tcanvas.drawBitmap(bmpCacheXord, xord_delta_x, xord_delta_y, tpaint);
	              	iv.setImageBitmap(bmp);

            	} catch (Exception ex) {
            	}
        			
	            break;

	     // Nyt touch punkt
	     case MotionEvent.ACTION_POINTER_DOWN:
	    	 // Distance at the moment the second finger lands, the reference for the pinch scale.
	    	 xord_spacing = spacing(event);
	         xord_mode = 1;
	    	 break;
	     case MotionEvent.ACTION_POINTER_UP:
	    	 xord_mode = 0;
	    	 // Stores the zoom reached so the next pinch continues from it.
	    	 xord_zoom_size_last = xord_zoom_size;
	    	 break;
	     // The start point is stored minus the current offset, so a new drag continues from the
	     // present position instead of jumping back.
	     case MotionEvent.ACTION_DOWN:
	    	 // Set X,Y
	    	 xord_x = event.getRawX() - xord_delta_x;
	    	 xord_y = event.getRawY() - xord_delta_y;
	    	 xord_mode = 0;
	    	 // Every new touch starts as a possible click.
	    	 xord_setxy = true;
	    	 break;
	    	 
	            
	    } // of switch
	    
	    return true; // the listener has consumed the event
	  }
	};	
	
	
	/**
	 * Draws the keyboard into its own bitmap sized from the screen width and shows it. Example: a
	 * 1080 px screen gives gaps of 1080 / 11 × 0.08 = 7.85 px and keys (1080 - 15.7) / 11 - 7.85 =
	 * 88.9 px wide; tall keys are 133.4 px high, and the bitmap height rounds to 444 px.
	 */
	private void initKeyboard() {
		

		SharedPreferences globalPrefs;
		// Key shape and layout come from the KEYBOARDSIZE and KEYBOARDTYPE preferences in this
		// file.
		globalPrefs = getSharedPreferences("KRYDSORDAPP", MODE_PRIVATE);
	   	
    	// Hent skærmstørrelser og beregn opløsning
    	DisplayMetrics metrics = this.getResources().getDisplayMetrics();
		float screen_size_x = metrics.widthPixels;
		
	    space_between_keys = (float) ((screen_size_x / key_col_count) * 0.08);
	    key_rounded_corners = dp2px(6);
	    
	    // Start position + mellemrum mellem tasterne
	    float keysize_x = (screen_size_x-2.0f*space_between_keys) / key_col_count - space_between_keys;
	    float keysize_y;
	    // KEYBOARDSIZE 1, also the default, gives keys 1.5 times as high as wide; any other value
	    // gives square keys.
	    if (globalPrefs.getInt("KEYBOARDSIZE", 1)==1) { keysize_y = (float) (keysize_x*1.5); } // Høje taster
	    else { keysize_y = (float) (keysize_x*1.0); } // Kvadratiske taster
	    
	    float keyboard_size_x = screen_size_x; 
	    float keyboard_size_y = key_row_count * keysize_y + 2.0f * space_between_keys;
	    
	    // Extra margin above and below the key rows.
	    float space_between_xord = (float)(keysize_x * 0.07);
	    																		
	    // KEYBOARDTYPE 0, the default, picks QWERTY; any other value picks the alphabetical
	    // layout.
	    if (globalPrefs.getInt("KEYBOARDTYPE", 0) == 0) 
	  		    keyboard_configuration = keyboard_configurationQWERTY;
	  	    else keyboard_configuration = keyboard_configurationABC;
	    
        // ARGB_4444 keeps an alpha channel, so the gaps and slots without keys stay transparent.
        Bitmap.Config conf = Bitmap.Config.ARGB_4444;
        xord_keyboard = Bitmap.createBitmap((int)(keyboard_size_x), (int)(0.5+keyboard_size_y+2.0f*space_between_keys+2.0f*space_between_xord), conf);
       	
	    // Left margin that centres the 11 keys and 10 gaps: in the example (1080 - 1056.4) / 2
	    // gives 11 px.
	    int keyboard_start = (int)((keyboard_size_x-(keysize_x*key_col_count+space_between_keys*(key_col_count-1)))/2.0f);
	    
        Canvas canvas;
        
		Paint paint;
    	canvas  = new Canvas(xord_keyboard);

		paint = new Paint();
        paint.setAntiAlias(true);
		paint.setColor(Color.rgb(50,50,50));
		paint.setTextSize(3.0f*keysize_x/5.0f); //fontSize
		
		paint.setTextAlign(Paint.Align.CENTER);
        
        int y; int x;
           
        for (y = 0; y < key_row_count; y++) {
        	for (x = 0; x < key_col_count; x++) {

                paint.setStyle(Paint.Style.FILL);				
                paint.setColor(Color.rgb(255,255,255));

              		// Slot index is row × 11 + column into the layout string.
              		String bogstav = keyboard_configuration.substring(y*key_col_count+x, y*key_col_count+x+1);
          		
              		// '_' slots get no key; nothing is drawn there.
              		if (bogstav.compareTo("_")!=0) {
              		
              		// White rounded key first, then a grey outline and the letter over it.
              		canvas.drawRoundRect(new RectF(keyboard_start + x*(space_between_keys+keysize_x),
              												space_between_keys+space_between_xord + y*(space_between_keys+keysize_y),
              												keyboard_start + x*(space_between_keys+keysize_x)+keysize_x,
              												space_between_keys+space_between_xord+y*(space_between_keys+keysize_y)+keysize_y), 
              												key_rounded_corners, key_rounded_corners, paint);

              		// Kant om tasten
                    paint.setStyle(Paint.Style.STROKE);
  					paint.setColor(Color.rgb(50,50,50));

	  				// The outline uses a fixed 6 px corner radius, while the fill uses 6 dp.
	  				canvas.drawRoundRect(new RectF(keyboard_start + x*(space_between_keys+keysize_x), 
		  												space_between_keys+space_between_xord+y*(space_between_keys+keysize_y),
		  												keyboard_start + x*(space_between_keys+keysize_x)+keysize_x,
		  												space_between_keys+space_between_xord+y*(space_between_keys+keysize_y)+keysize_y), 
		  												6.0f, 6.0f, paint);
              		
	  				Rect bounds = new Rect();
	  				paint.getTextBounds(bogstav, 0, 1, bounds);
	  				
	              	// With centred alignment, the letter's x is the key's left edge plus key width
	              	// minus 7/8 of the text size. Example: text size 3/5 × 88.9 = 53.3 gives 88.9
	              	// - 46.7 = 42.2, near the key's middle.
	              	canvas.drawText(
	              			bogstav,
	              			keyboard_start + x*(space_between_keys+keysize_x) + (keysize_x-70f*paint.getTextSize()/80f),
	              			space_between_keys+space_between_xord + (y+1)*(space_between_keys+keysize_y)-(keysize_y-paint.getTextSize()*10.0f/23.0f)/2.0f, paint);
              		
              		}
            	        
        	}
        }
        
        
       	ImageView myImage = (ImageView) findViewById(R.id.imageViewKeyboard);
        myImage.setImageBitmap(xord_keyboard);
	   	// The keyboard view is made as tall as the bitmap, matching the height updateScreen
	   	// subtracts.
	   	myImage.getLayoutParams().height = xord_keyboard.getHeight();
        
	}

	
	// Bogstav indtasting...
	private View.OnTouchListener imageKeyboardOntouchListener = new View.OnTouchListener() { 
		
		
		//
    	// Vandret / Lodret flyt
    	//

		// Flyt lodret OP
    	private void MoveUp() {
    		// Moves one row up only if that row exists and the cell there is not blocked; at a
    		// word's first cell the cursor stays.
    		int x = xord_posx;
    		int y = xord_posy;
    		// Flyt op en pos
    		y--;
			if (y >= 0)
				if (grid[y].substring(x,x+1).compareTo(".")!=0) // Kun gyldige felter
					xord_posy = y;
    			
    	}
    	
		// Flyt lodret NED
    	private void MoveDown() {
    		// Same for one row down; at a word's last cell the cursor stays, so further letters
    		// overwrite that cell.
    		int x = xord_posx; 
    		int y = xord_posy;
    		// Flyt ned en pos
			y++;
			if (y < gridrows)
				if (grid[y].substring(x,x+1).compareTo(".")!=0) // Kun gyldige felter
					xord_posy = y;
    	}
    	
		// Flyt vandret TILBAGE (VENSTRE)
    	private void MoveLeft() {
    		// Same rule for one column to the left.
    		int x = xord_posx;
    		int y = xord_posy;
    		// Flyt en pos til venstre
    		x--;
			if (x >= 0)
				if (grid[y].substring(x,x+1).compareTo(".")!=0) // Kun gyldige felter
					xord_posx = x;
    			
    	}
    	
		// Flyt vandret FREM (HØJRE)
    	private void MoveRight() {
    		// Same rule for one column to the right.
    		int x = xord_posx;
    		int y = xord_posy;
			x++;
			if (x < gridcols)
				if (grid[y].substring(x,x+1).compareTo(".")!=0) // Kun gyldige felter
					xord_posx = x;
    	}
    	
    	// Choose to make a move DEPENDING ON ORIENTATION / indtastnings retningen
    	private void FlytTilbage() {
    		// Backspace steps up when entering down, otherwise left.
    		if (xord_direction==DIR_LODRET)
    			MoveUp();
    		else 
    			MoveLeft();
    	}
    	// After a letter the cursor moves down or right by the current direction.
    	private void FlytFrem() {
    		if (xord_direction==DIR_LODRET)
    			MoveDown();
    		else 
    			MoveRight();
    	}
    	
    	
    	// Indtast et bogstav
    	private void SetBogstav(String bogstav) {
    		// Sæt kode (overskriv bogstavet)
    		grid_indtastning[xord_posy] = grid_indtastning[xord_posy].substring(0,xord_posx) +
    											bogstav + 
    											grid_indtastning[xord_posy].substring(xord_posx+1);
    		// Flyt videre i rigtig retning frem
    		FlytFrem();
    		// The cursor cell has already been overwritten and the cursor moved on; saving after
    		// the move stores the next cell, so the player resumes there.
    		GemIndtastning();

    		// Gem procent
    		SharedPreferences globalPrefs = getSharedPreferences("KRYDSORDAPP", MODE_PRIVATE);
    		SharedPreferences.Editor spe =  globalPrefs.edit();
    		// Stored after every letter under the puzzle name plus ':%'; reset sets it back to 0.
    		spe.putInt(OpgaveNavn+":%",getProcentRigtig());
    		spe.commit();

    		// Ekstrahjælp, bogstavcount
    		if (getExtendedHelp()) {
    	        // With extended help on, the check button shows the running percentage.
    	        Button btn = (Button) findViewById(R.id.buttonTjek); 
    			btn.setText(getProcentRigtig()+"%");
    		}
    		

    		// Check om vi har gættet alle korrekt
    		if (getProcentRigtig()==100) {

        		// Gem krydsnavne for succes
			  	SharedPreferences sp = getSharedPreferences("KRYDSORDAPP", MODE_PRIVATE);

			  	// ':F' marks that this completion was already celebrated, so the fanfare and
			  	// dialog come only on the first time reaching 100 %, until a reset clears the
			  	// flag.
			  	if (!sp.getBoolean(OpgaveNavn+":F",false)) {

    				// SOUND_FANFARE defaults to on.
    				if (sp.getBoolean("SOUND_FANFARE", true)) // Kun hvis fanfaren er slået til
    					PlayFanfare(); 
    				
			  		SharedPreferences.Editor spe2 =  sp.edit();
			  		spe2.putBoolean(OpgaveNavn+":F",true);
                      spe2.commit();

                      // Not cancelable, so only OK closes the dialog.
                      new AlertDialog.Builder(XordActivity.this)
                      	.setTitle("Tillykke!")
                      	.setIcon(R.drawable.ic_launcher_aabech)
                      	.setMessage("\nKrydsorden er gættet korrekt!\n")
                      	.setCancelable(false)
	                    .setPositiveButton("OK", new DialogInterface.OnClickListener() {
	                    public void onClick(DialogInterface dialog, int which) { 
	                    }
	                 })
	                 .show();

    				
			  	}
			  	
                // Tæl antal løste krydsord
              	if (!sp.getBoolean(OpgaveNavn+":G",false)) {
              		// ':G' is not cleared anywhere in this class, so each puzzle adds at most one
              		// to KRYDSGAETTETANTAL.
              		int antalkrydsord_gaettet = (sp.getInt("KRYDSGAETTETANTAL",0))+1;

			  		SharedPreferences.Editor spe2 =  sp.edit();
			  		spe2.putBoolean(OpgaveNavn+":G",true);
			  		spe2.putInt("KRYDSGAETTETANTAL",antalkrydsord_gaettet);
                      spe2.commit();
              	}
    			
    		}
    		
    	}
    	
    	// Slet bogstav
    	private void SletBogstav() {

    		// Står vi på et tomt felt, slettes det forrige
    		if (grid_indtastning[xord_posy].substring(xord_posx,xord_posx+1).compareTo(" ")==0) {
    			// On an empty cell backspace first steps back, then clears that cell. Example:
    			// after typing K and A across, the cursor sits on the empty next cell; backspace
    			// moves onto A and blanks it. At a word's first cell the step fails and the empty
    			// cell is just cleared again.
    			FlytTilbage();
        		grid_indtastning[xord_posy] = grid_indtastning[xord_posy].substring(0,xord_posx) + " " + grid_indtastning[xord_posy].substring(xord_posx+1);
    			
    		} else {
    			
				// On a filled cell only that cell is cleared and the cursor stays.
				grid_indtastning[xord_posy] = grid_indtastning[xord_posy].substring(0,xord_posx) + " " + grid_indtastning[xord_posy].substring(xord_posx+1);
    			
    		}
    		// Ekstrahjælp, bogstavcount
    		if (getExtendedHelp()) {
    	        Button btn = (Button) findViewById(R.id.buttonTjek); 
    			btn.setText(getProcentRigtig()+"%");
    		}
	  		// Unlike typing, erasing does not update the stored percentage.
	  		GemIndtastning();
    		
    	}

    	
	// Maps a touch to a slot by its share of the bitmap's width and height, then types, erases or
	// ignores it and redraws. Example: x 500 of 1080 gives column 5, y 300 of 444 gives row 2,
	// slot 27, which is B in the QWERTY layout.
	@Override
	public boolean onTouch(View v, MotionEvent event) {
		String bogstav;
		// Any failure is logged with an empty message and the touch is ignored.
		try {
			
		// Check om vi har ramt et bogstav på tastaturet
		float[] touchPoint = new float[] {event.getX(), event.getY()};

        // Find tasten ud fra x,y og slå bogstavet op i tastaturkonfigurationen
        int x = (int) ((touchPoint[0] / xord_keyboard.getWidth()) * key_col_count);
        int y = (int) ((touchPoint[1] / xord_keyboard.getHeight()) * key_row_count);
       
        // Keeps the index inside the 33-character string; touches below the bitmap give row 3 or
        // more and are dropped.
        if (key_col_count * y + x < keyboard_configuration.length() && key_col_count * y + x >= 0) {
      	  bogstav = keyboard_configuration.substring(key_col_count * y + x, key_col_count * y + x + 1);
          
          // Keys do nothing without a selected cell, but the screen is still redrawn.
          if (xord_posx!=-1 && xord_posy!=-1)
        	  if (bogstav.compareTo("_")!=0)
        		  if (bogstav.compareTo("<")==0) { // Bogstav backspace (slet)
        			  SletBogstav();
        		  } else {
        			  
        			  // Skriv bogstavet
        			  SetBogstav(bogstav);
        			  
        		  }          

          // Opdater skærmen
          updateScreen();

        }
		
		} catch (Exception e) { Log.e("fejl",""); }

			// Returning false lets the view's own touch handling run as well.
			return false;
		
		
	    }
	};
	
	
    // Gem det du har indtastet
    private void GemIndtastning() {

    	// Writes the progress to a private file named after the puzzle: X, Y and D lines for
    	// cursor and direction, then one G line per entry row. The file is replaced on each save;
    	// errors are only printed.
    	try {
    		String filename = OpgaveNavn;
    		// Ældre opgavenavne gemmes under andre filnavne
    		if (filename.compareTo("xord_bx_gr_001")==0) 	filename = "p001_k001_s0";
    		// HentIndtastning maps the same names; both lists must stay identical or saved
    		// progress is not found.
    		if (filename.compareTo("xord_le_gr_002")==0) 	filename = "p001_k002_s1";
    		if (filename.compareTo("xord_me_gr_003")==0) 	filename = "p001_k003_s2";
    		if (filename.compareTo("xord_sv_gr_004")==0) 	filename = "p001_k004_s3";
    	  FileOutputStream outputStream  = openFileOutput(filename, Context.MODE_PRIVATE);
          String string = "X:" + String.valueOf(xord_posx) + "\n"; // Sæt x
          outputStream.write(string.getBytes());
          string = "Y:" + String.valueOf(xord_posy) + "\n"; // Sæt y
          outputStream.write(string.getBytes());
          string = "D:" + String.valueOf(xord_direction) + "\n"; // "0" = Vandret (default), "1"=lodret
          outputStream.write(string.getBytes()); // DIR_VANDRET = 0, LODRET = 1 
          
          // Rows are written top to bottom; HentIndtastning fills rows in the order the G lines
          // come.
          for (int y=0; y<gridrows; y++) {
		      string = "G:" + grid_indtastning[y] + "\n"; // Bogstavindtastning tilsvarende grid
		      outputStream.write(string.getBytes()); }
          outputStream.close();
    	}
    	catch (Exception e) {
    	  e.printStackTrace();
		}
    	
    }



    // Hent det du har indtastet
    private void HentIndtastning() {
    	
    	// Reads the file written by GemIndtastning back into cursor, direction and entry rows. A
    	// missing file throws FileNotFoundException, an IOException, so the defaults stay: no
    	// cursor and blank rows.
    	try {
    		String HentOpgavenavn = OpgaveNavn;
    		// Ældre opgavenavne gemmes under andre filnavne
    		if (HentOpgavenavn.compareTo("xord_bx_gr_001")==0) 	HentOpgavenavn = "p001_k001_s0";
    		if (HentOpgavenavn.compareTo("xord_le_gr_002")==0) 	HentOpgavenavn = "p001_k002_s1";
    		if (HentOpgavenavn.compareTo("xord_me_gr_003")==0) 	HentOpgavenavn = "p001_k003_s2";
    		if (HentOpgavenavn.compareTo("xord_sv_gr_004")==0) 	HentOpgavenavn = "p001_k004_s3";
    		BufferedReader inputReader = new BufferedReader(new InputStreamReader(openFileInput(HentOpgavenavn)));
    	    String inputString;
			String variabel = "";
    	    String value = "";
    	    int grid_line=0;
			// As in the spec reader, a line without ':' reuses the previous key and value.
			while ((inputString = inputReader.readLine()) != null) {
	        	int seperator = inputString.indexOf(":");
	        	if (seperator >=0) {
	        		variabel = inputString.substring(0,seperator);
	        		value = inputString.substring(seperator+1,inputString.length());
	        	}
	        	
	        	if (variabel.compareTo("X")==0) xord_posx = Integer.parseInt(value);
	        	if (variabel.compareTo("Y")==0) xord_posy = Integer.parseInt(value);
	        	// G lines fill rows from 0 upward; the grid arrays must already exist, which the
	        	// spec's Y line provides.
	        	if (variabel.compareTo("G")==0) { grid_indtastning[grid_line] = value; grid_line++; }
	        	if (variabel.compareTo("D")==0) {
	        			// Any D value other than "0" means down.
	        			if (value.compareTo("0")==0) xord_direction = DIR_VANDRET;
	        			else          				 xord_direction = DIR_LODRET;
	        	}
	        	
	        }        
			inputReader.close();
    	}
    	catch (IOException e) {
    	  e.printStackTrace();
		}
    	

        // Brug positionen fra intentet, hvis den er et gyldigt felt
        Intent intent = getIntent();
        // The intent carries the tapped cell as decimal strings.
        int tryk_x = Integer.parseInt(intent.getStringExtra("com.soltelor.lexikrydsord.TRYK_X"));
        int tryk_y = Integer.parseInt(intent.getStringExtra("com.soltelor.lexikrydsord.TRYK_Y"));
        // The passed cell replaces the saved cursor only when it lies inside the grid and is not
        // blocked; the direction stays as saved.
        if (tryk_x >= 0 && tryk_x < gridcols && tryk_y >= 0 && tryk_y < gridrows) {
        	if (grid[tryk_y].substring(tryk_x,tryk_x+1).compareTo(".")!=0) {
        		xord_posx = tryk_x;
        		xord_posy = tryk_y; 
        	}
        	
        }
    	
    }
	
	
	// Checker om vi har netværksforbindelse
	private boolean isNetworkAvailable() {
	    // True only when an active network exists and reports itself connected.
	    ConnectivityManager connectivityManager 
	          = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
	    NetworkInfo activeNetworkInfo = connectivityManager.getActiveNetworkInfo();
	    return activeNetworkInfo != null && activeNetworkInfo.isConnected();

	}
	
	
	// Åbn chatten for krydsordet
	public void ShowChat(View view) {
        // Checks the network first, then that the spec gave a chat ID, and only then opens
        // ChatActivity with that ID under the same extra key used for puzzle names.
        Intent intent = new Intent(this, ChatActivity.class);
    	// Check om vi har netvaerksforbindelse
    	boolean networkAvailable = isNetworkAvailable();
    	if (networkAvailable==false)
    		complain("Der er ingen forbindelse til internettet. " +
    					"Chatten fungerer via Facebook og kræver netværksforbindelse. " +
    					"Tilslut til internettet og prøv igen.");
    	else 
    		if (xord_ID.length()==0)
    			complain("Der er ingen chat til denne krydsord");
    		else {
		        intent.putExtra(EXTRA_MESSAGE_XORD_ID, xord_ID); 
		        startActivity(intent);
    		}
	}
	

	/**
	 * EXTENDEDHELP defaults to on; it chooses between red error marking with a live percentage and
	 * a plain score dialog.
	 */
	private boolean getExtendedHelp() {
		SharedPreferences globalPrefs   = getSharedPreferences("KRYDSORDAPP", MODE_PRIVATE);
		
		return globalPrefs.getBoolean("EXTENDEDHELP", true);
		
	}
	
	
	/**
	 * Share of non-blocked cells whose entry matches the solution, truncated: 7 of 9 gives 77.7,
	 * returned as 77. With no letter cells, 0/0 in float is NaN, and casting NaN to int gives 0.
	 */
	private int getProcentRigtig() {
		// Ekstrahjælp, bogstavcount
    	int TotalLetters = 0;
    	int LettersCorrect = 0;
    	
    	for (int y=0; y<gridrows; y++)
    		for (int x=0; x<gridcols; x++) {
				// Blocked cells count toward neither total.
				if (grid[y].substring(x,x+1).compareTo(".")!=0) { // Men kun i forhold til opgaven
					TotalLetters++;
	  		
	    			// Rigtigt?!
					if (grid_indtastning[y].substring(x,x+1).compareTo(" ")!=0)
						if (grid_indtastning[y].substring(x,x+1).compareTo(grid[y].substring(x,x+1))==0)
	    					LettersCorrect++;
				}    			
    		}

		return (int)((float)LettersCorrect/TotalLetters*100f);
				
	}
	
	
	/**
	 * Number of non-blocked cells, the same total getProcentRigtig divides by.
	 */
	private int getTotalLetters() {
		// Ekstrahjælp, bogstavcount
    	int TotalLetters = 0;
    	
    	for (int y=0; y<gridrows; y++)
    		for (int x=0; x<gridcols; x++) {
				if (grid[y].substring(x,x+1).compareTo(".")!=0) { // Men kun i forhold til opgaven
					TotalLetters++;
				}    			
    		}

		return TotalLetters;
				
	}	
	
	
	/**
	 * Number of non-blocked cells whose entry matches the solution, the numerator in
	 * getProcentRigtig.
	 */
	private int getRigtigeLetters() {
		// Ekstrahjælp, bogstavcount
    	int LettersCorrect = 0;
    	
    	for (int y=0; y<gridrows; y++)
    		for (int x=0; x<gridcols; x++) {
				if (grid[y].substring(x,x+1).compareTo(".")!=0) // Men kun i forhold til opgaven
					if (grid_indtastning[y].substring(x,x+1).compareTo(" ")!=0)
						if (grid_indtastning[y].substring(x,x+1).compareTo(grid[y].substring(x,x+1))==0)
	    					LettersCorrect++;
    		}

		return LettersCorrect;
				
	}
	
	
	// Vis fejl med rødt
	public void CheckForErrors(View view) {

		// With extended help the wrong letters turn red for one redraw; otherwise a dialog reports
		// the score.
		if (getExtendedHelp()) {
			xord_show_incorrect_letters = true;
			skift_ikke_retning = true; // Næste tryk på krydsordet skal ikke skifte retning
	    	updateScreen();
		} else {
			
			// Kun stat
			
	    	String msg;
	    	// Equal counts mean every letter cell is right, so the dialog congratulates instead of
	    	// giving a percentage.
	    	if (getTotalLetters() == getRigtigeLetters())
	    		msg = "\nTillykke! Krydsorden er løst korrekt!\n";
	    	else
	    		msg = "\nDu har svaret " + getProcentRigtig()+"% korrekt\n";
			
	        new AlertDialog.Builder(this)
            .setMessage(msg)
            .setPositiveButton("OK", new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) { 
                }
             })
             .show();

			
		}
		
	}	
	

    // Vis en besked i en dialog
	void complain(String message) {
        // Shows the message in a dialog titled with the app name; OK just closes it.
        new AlertDialog.Builder(this)
        .setTitle(global.getAppTitle())
        .setMessage(message)
        .setPositiveButton("OK", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) { 
            }
         })
         .show();
	}	
	
    /**
     * Builds the options menu from the xord_menu resource; returning true lets it be shown.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        super.onCreateOptionsMenu(menu);
        //Inflate the menu XML resource.
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.xord_menu, menu);
     
        return true;
    }    
	
}
