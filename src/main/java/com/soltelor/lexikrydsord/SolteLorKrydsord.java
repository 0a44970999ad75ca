/*
 * Holds the constants that pick the app variant, screen mode, puzzle lines and difficulty levels,
 * and maps the variant to its package name, title and about text. It keeps first-run settings in
 * the KRYDSORDAPP preferences. IndlaesPakkefil reads a package file, from a path or else the
 * bundled raw resource, into Pakker and XordPakkeCount, which stay on the application object for
 * other code to read.
 */
package com.soltelor.lexikrydsord;

import android.app.ActivityManager;
import android.app.Application;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.util.Log;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.Calendar;

public class SolteLorKrydsord extends Application{
	public static final int APP_TYPE_LEXIKRYDSORD = 0;
	public static final int APP_TYPE_LEXIKRYDSORD_MOBIL = 1;
	public static final int APP_TYPE_LEXIKRYDSORD_QUIZKRYDS = 2;
public static final int APP_TYPE_LEXIKRYDSORD_BORNEQUIZKRYDS = 3;

    /**
     * Yields APP_MODE_TABLET in debug and release builds alike, so isTablet returns true and
     * isPhone false.
     */
    public static final int APP_MODE = BuildConfig.DEBUG ? 0 : 0;
	public static final int APP_MODE_TABLET = 0;
	public static final int APP_MODE_PHONE = 1;

	public static final int APP_TYPE = APP_TYPE_LEXIKRYDSORD;
	
	
	public static final int APP_XORD_LINIE_ALM = 0;
	public static final int APP_XORD_LINIE_QUIZ = 1;
	public static final int APP_XORD_LINIE_XORD = 2;
	public static final int APP_XORD_LINIE_ANAGRAM = 3;
    public static final int APP_XORD_LINIE_MOBIL = 4;

    public static final int APP_GR_MODE = 0;

    public static final int APP_SGRAD_BORNE = 0;
	public static final int APP_SGRAD_LET = 1;
	public static final int APP_SGRAD_MELLEM = 2;
	public static final int APP_SGRAD_SVAER = 3;

	
	public static final String APP_PAKKEFILNAVN = "pakke_lexikrydsord";
	
	public static final String VERSION = "3.3";

	/**
	 * Returns the per-app heap limit from ActivityManager, in megabytes.
	 */
	public int getHeapSize()
	{
          final ActivityManager activityManager = (ActivityManager) getSystemService(ACTIVITY_SERVICE);
          return activityManager.getMemoryClass();
	}

    public boolean isPhone()
    {
        return APP_MODE == APP_MODE_PHONE;
    }
    public boolean isTablet()
    {
        return APP_MODE == APP_MODE_TABLET;
    }

    public boolean grMode()
    {
        return (APP_GR_MODE == 1);
    }

  	public int getAppType()
	{
		return APP_TYPE;
	}

	public String getAppName()
	{
		String output = "N/A";
		
		switch (APP_TYPE)
		{
		case APP_TYPE_LEXIKRYDSORD: output = "com.soltelor.lexikrydsord"; break;
		case APP_TYPE_LEXIKRYDSORD_MOBIL: output = "com.soltelor.lexikrydsordmobil"; break;
		case APP_TYPE_LEXIKRYDSORD_QUIZKRYDS: output = "com.soltelor.lexiquizkryds"; break;
		case APP_TYPE_LEXIKRYDSORD_BORNEQUIZKRYDS: output = "com.soltelor.lexibornequizkryds"; break;
		}

		return output;
	}

	public String getAppTitle()
	{
		String navn = "N/A";
		switch (APP_TYPE)
		{
		case APP_TYPE_LEXIKRYDSORD: navn = "Lexi Krydsord"; break;
		case APP_TYPE_LEXIKRYDSORD_MOBIL: navn = "Lexi Krydsord Mobil"; break;
		case APP_TYPE_LEXIKRYDSORD_QUIZKRYDS: navn = "Lexi Quizkryds"; break;
		case APP_TYPE_LEXIKRYDSORD_BORNEQUIZKRYDS: navn = "Lexi Børnequizkryds"; break;
		}
		
		return navn;
	}

	
	/**
	 * APP_TYPE_LEXIKRYDSORD_BORNEQUIZKRYDS has no case here, so that variant gets N/A, while the
	 * other three share one text.
	 */
	public String getAboutText()
	{
		String about_text = "N/A";
		
		switch (APP_TYPE)
		{
		case APP_TYPE_LEXIKRYDSORD:	about_text = "Lexi Krydsord version " + VERSION + " er udgivet af Udvikler ApS\n\nKrydsord: Forlag ApS. Copyright (c) 2013 All right reserved\n\nTegninger: Tegner Eksempel (www.tegner.example)\n\nGrafik: Grafiker (www.grafiker.example)\n\nUdviklet af: Udvikler ApS (www.udvikler.example)" ;
			break;
		case APP_TYPE_LEXIKRYDSORD_MOBIL: about_text = "Lexi Krydsord version " + VERSION + " er udgivet af Udvikler ApS\n\nKrydsord: Forlag ApS. Copyright (c) 2013 All right reserved\n\nTegninger: Tegner Eksempel (www.tegner.example)\n\nGrafik: Grafiker (www.grafiker.example)\n\nUdviklet af: Udvikler ApS (www.udvikler.example)" ;
		break;
		case APP_TYPE_LEXIKRYDSORD_QUIZKRYDS:	about_text = "Lexi Krydsord version " + VERSION + " er udgivet af Udvikler ApS\n\nKrydsord: Forlag ApS. Copyright (c) 2013 All right reserved\n\nTegninger: Tegner Eksempel (www.tegner.example)\n\nGrafik: Grafiker (www.grafiker.example)\n\nUdviklet af: Udvikler ApS (www.udvikler.example)" ;
			break;
		}
		return about_text;
	}

	/**
	 * Any failure reading the installed package info leaves the empty string.
	 */
	public String getVersion ()
	{
        String version = "";

    	try {
		    PackageInfo pInfo = getPackageManager().getPackageInfo(getPackageName(), 0);
		    version = pInfo.versionName;

			} 
    	catch (Exception e) 
    	{ 
    	}

		return version;
	}

	
	 /**
	  * Each key works as a run-once guard. The install time is stored only while INSTALLDATE is
	  * still 0, and KEYBOARDSIZE gets 1 only while CONFIGUREAPP is 0, after which the flag is set
	  * so later calls leave KEYBOARDSIZE as it is.
	  */
	 public void CheckPreferences()
	    {
         SharedPreferences sp1 = this.getSharedPreferences("KRYDSORDAPP", 0);
	        SharedPreferences.Editor editor = this.getSharedPreferences(
	                "KRYDSORDAPP", 0).edit();

            Calendar cal = Calendar.getInstance();
            if (sp1.getLong("INSTALLDATE", 0) == 0)
	        {
	            editor.putLong("INSTALLDATE", cal.getTimeInMillis());
	            editor.commit();
	        }

            {
                if (sp1.getInt("CONFIGUREAPP", 0) == 0)
                {
                    editor.putInt("KEYBOARDSIZE", 1);
                    editor.putInt("CONFIGUREAPP", 1);
                    editor.commit();
                }
            }
	    }

    /**
     * Falls back to the current time when nothing is stored, so time since install reads as about
     * zero before CheckPreferences has run.
     */
    long getInstallDate()
	{
		SharedPreferences sp = this.getSharedPreferences("KRYDSORDAPP", 0);
        
        return sp.getLong("INSTALLDATE", Calendar.getInstance().getTimeInMillis());
	}

	long getNow()
	{
		Calendar cal = Calendar.getInstance();
		return cal.getTimeInMillis();
	}

	/**
	 * Expects yyyyMMdd: characters 0-3 are the year, 4-5 the month and 6-7 the day. Calendar
	 * months start at 0, so a month field of 04 becomes index 3. Only the date is set, so the time
	 * of day comes from the current clock, and short or non-numeric input throws.
	 */
	long getStartDato(String dato)
	{
		Calendar cal = Calendar.getInstance();
		int year = Integer.parseInt(dato.substring(0,4));
		int month = Integer.parseInt(dato.substring(4,6)) - 1;
		int day = Integer.parseInt(dato.substring(6,8));
		
		cal.set(year, month, day);
		return cal.getTimeInMillis();
	}

	int getInt(String tal)
	{
		return Integer.parseInt(tal);
	}

	/**
	 * Matches exact, case-sensitive names, and anything unrecognised maps to APP_XORD_LINIE_ALM
	 * (0), just as normalkryds does.
	 */
	int getLinie(String navn)
	{
		int linie = APP_XORD_LINIE_ALM;

        if (navn.compareTo("normalkryds") == 0) { linie = APP_XORD_LINIE_ALM; }
		if (navn.compareTo("quizkryds") == 0) { linie = APP_XORD_LINIE_QUIZ; }
		if (navn.compareTo("xord") == 0) { linie = APP_XORD_LINIE_XORD; }
		if (navn.compareTo("anagram") == 0) { linie = APP_XORD_LINIE_ANAGRAM; }
        if (navn.compareTo("mobil") == 0) { linie = APP_XORD_LINIE_MOBIL; }
		return linie;
	}


	/**
	 * Caps the number of packages: headers past the 500th are ignored, and their key lines go to
	 * the last package created.
	 */
	private static final int PAKKE_COUNT_MAX = 500;
	XordPakke[] Pakker = new XordPakke[PAKKE_COUNT_MAX];
	int XordPakkeCount = 0;
	
	/**
	 * Reads an INI-style file in which a line starting with [ opens a new package and key=value
	 * lines set fields on the most recent one. Keys are lowercased and values trimmed, and unknown
	 * keys are ignored.
	 */
	public void IndlaesPakkefil( String Filename )
	{
        InputStream istr = null;

        File pakkefil = new File(Filename);
        boolean b_FileOpenFailed = false;
        try {
            istr = new FileInputStream(pakkefil);
            if (!pakkefil.exists())
            {
                b_FileOpenFailed = true;
            }
        } catch (Exception ex)
        {
            b_FileOpenFailed = true;
        }

        // Fall back to the package file bundled as a raw resource
        if (b_FileOpenFailed)
        {
            try {
                // getIdentifier yields 0 when no such resource exists, so opening it throws and
                // the method returns with the earlier packages still in place.
                int id = getResources().getIdentifier(APP_PAKKEFILNAVN, "raw", getPackageName());
                istr = getResources().openRawResource(id);
            } catch (Exception ex)
            {
                return;
            }


        }

		try 
		{
			// Reset only once a stream is in hand, so the loaded packages are replaced rather than
			// appended to.
			XordPakkeCount = 0;
			
			// ISO-8859-1 maps each byte to one character, so Danish letters must be stored in
			// Latin-1.
			InputStreamReader inputreader = new InputStreamReader(istr, "ISO-8859-1");
			BufferedReader buffreader = new BufferedReader(inputreader);
			String line;
			try 
			{
				while ((line = buffreader.readLine ()) != null) 
				{
					line = line.trim();
					int i = line.indexOf("=");

					// Key lines before the first header are skipped, which keeps XordPakkeCount-1
					// a valid index for every assignment below.
					if ((i < 0)||(XordPakkeCount <= 0)) 
					{
						if ((line.length()>0)&&(line.substring(0,1).compareTo("[") == 0)&&(XordPakkeCount < PAKKE_COUNT_MAX)) 
						{
							XordPakkeCount++;
							Pakker[XordPakkeCount-1] = new XordPakke();
							// Drops the first and last character, so [Uge 12] gives Uge 12. The
							// name is also the heading until an overskrift key replaces it.
							Pakker[XordPakkeCount-1].pakkenavn = line.substring(1,line.length()-1);
							Pakker[XordPakkeCount-1].overskrift = Pakker[XordPakkeCount-1].pakkenavn;
							
							// Packages start free, and a priskr key clears this flag.
							Pakker[XordPakkeCount-1].gratis = true;
						} 
						
						
						continue;
					}
					
					String variabel = line.substring(0, i).trim().toLowerCase();
					String value = line.substring(i+1,line.length()).trim();
					
					if (variabel.compareTo("startdato") == 0)
					{
						Pakker[XordPakkeCount-1].startdato = getStartDato(value);
					}

					if (variabel.compareTo("downloadid") == 0)
					{
						Pakker[XordPakkeCount-1].downloadid = value;
					}

					if (variabel.compareTo("token") == 0)
					{
						Pakker[XordPakkeCount-1].token = value;
					}

					if (variabel.compareTo("priskr") == 0)
					{
						Pakker[XordPakkeCount-1].priskr = getInt(value);
						Pakker[XordPakkeCount-1].gratis = false;
					}
					
					if (variabel.compareTo("linie") == 0)
					{
						Pakker[XordPakkeCount-1].linie = getLinie(value);
					}

					if (variabel.compareTo("sgrad") == 0)
					{
						Pakker[XordPakkeCount-1].svaerhedsgrad = getInt(value);
					}

					if (variabel.compareTo("overskrift") == 0)
					{
						Pakker[XordPakkeCount-1].overskrift = value;
					}

					if (variabel.compareTo("subskrift") == 0)
					{
						Pakker[XordPakkeCount-1].subskrift = value;
					}

					if (variabel.compareTo("krydsord") == 0)
					{
						// Each krydsord line appends one puzzle entry in file order, holding only
						// its file name.
						Pakker[XordPakkeCount-1].krydsordantal++;
						int krydsnr = Pakker[XordPakkeCount-1].krydsordantal - 1;
						Pakker[XordPakkeCount-1].krydsord[krydsnr] = new XordKrydsord();
						Pakker[XordPakkeCount-1].krydsord[krydsnr].filename = value;
					}
				}
			}
			catch (IOException exc)
			{
			}
		
		}
		catch (Exception exc)
		{
            // Reached when, for example, priskr or sgrad is not a number. Reading stops at that
            // line and the packages parsed so far are kept.
            Log.e("fejl", "");
		}
		finally
		{
			// istr is set on every path that reaches here, since the fallback returns when it
			// fails.
			try { istr.close(); } catch (IOException exc) { }
		}
		
	}
};
