/*
 * Shows the app's settings screen and saves each change as soon as it is made. onCreate reads the
 * stored keyboard size, keyboard type and four on/off flags, then checks the matching radio
 * buttons and check boxes. It then attaches listeners that write each new choice back under the
 * key it was read from. Every control's saved state is set before its listener is attached, so
 * filling in the screen writes nothing back. There is no separate save step: each listener commits
 * its own edit right away.
 */
package com.soltelor.lexikrydsord;

import android.app.Activity;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.Menu;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.RadioButton;
import android.widget.RadioGroup;

public class SettingsActivity extends Activity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_settings);
		
		// rb is reused for each radio button that gets checked; only the button's checked state
		// matters after each assignment.
		RadioButton rb;
	       	// The same "KRYDSORDAPP" file is read here and written by every listener below.
	       	SharedPreferences settings = getSharedPreferences("KRYDSORDAPP", MODE_PRIVATE);
	       	// A missing key reads as 0 and shows Normal; any non-zero value, not only 1, selects
	       	// Stor.
	       	if (settings.getInt("KEYBOARDSIZE", 0) == 0)
	       	{	
	    		rb= (RadioButton) findViewById(R.id.radioNormal);
	    		rb.setChecked(true);
	       	}	
	       	else
	       	{	
	    		rb= (RadioButton) findViewById(R.id.radioStor);
	    		rb.setChecked(true);
	       	}	

	       	// Same rule as for size: 0 or a missing key picks QWERTY, and any other stored value
	       	// picks ABC.
	       	if (settings.getInt("KEYBOARDTYPE", 0) == 0)
	       	{	
	    		rb= (RadioButton) findViewById(R.id.radioQWERTY);
	    		rb.setChecked(true);
	       	}	
	       	else
	       	{	
	    		rb= (RadioButton) findViewById(R.id.radioABC);
	    		rb.setChecked(true);
	       	}	
	       	
	    	RadioGroup rg = (RadioGroup)findViewById(R.id.radioGroupSize);
	    	// Attached after the saved choice is checked above, so restoring it does not trigger a
	    	// write. If the group reports no checked button (id -1), neither branch matches and
	    	// nothing is stored.
	    	rg.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
	    	    @Override
	    	    public void onCheckedChanged(RadioGroup group, int checkedId) {
	    	        // checkedId is the RadioButton that is set
	    	       if (checkedId == R.id.radioNormal)
	    	       {	   
 	    	            SharedPreferences.Editor spe= getSharedPreferences("KRYDSORDAPP", MODE_PRIVATE).edit();
 	    	            spe.putInt("KEYBOARDSIZE", 0);
 	    	            // commit() writes synchronously on the UI thread, so the value is stored
 	    	            // before the listener returns; its boolean result is ignored.
 	    	            spe.commit();
	     	        }	

	    	       else if (checkedId == R.id.radioStor)
	    	       {	   
 	    	            SharedPreferences.Editor spe= getSharedPreferences("KRYDSORDAPP", MODE_PRIVATE).edit();
 	    	            spe.putInt("KEYBOARDSIZE", 1);
 	    	            spe.commit();
 	    	       }	
	    	    }
	      	});
	    	
	    	CheckBox c = (CheckBox)findViewById(R.id.checkBoxChat);
	       	// An absent key defaults to true, so the box starts checked until the user first
	       	// unchecks it.
	       	if (settings.getBoolean("CHATVISIBLE",true))
	       	{	 
	       		c.setChecked(true);
	    	}	
	       	else
	    	{	
	       		c.setChecked(false);
	    	}	
	      	// Added after setChecked so that loading the saved value is not written straight back;
	      	// from here on each tap stores isChecked under CHATVISIBLE.
	      	c.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
	    	    @Override
	    	    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
					SharedPreferences.Editor spe= getSharedPreferences("KRYDSORDAPP", MODE_PRIVATE).edit();
	        	   if (isChecked)
	        	   {
					    spe.putBoolean("CHATVISIBLE", true);
	        	   }
	        	   else 
	        	   {	    
						spe.putBoolean("CHATVISIBLE", false);
	        	   }
	        	   spe.commit();
	    	    }
	      	});

	    	 // c is reused for the next box; the listener set above stays attached to the chat box
	    	 // it was given to.
	    	 c = (CheckBox)findViewById(R.id.checkBoxUdvidetHjaelp);
	       	if (settings.getBoolean("EXTENDEDHELP",true))
	       	{	 
	       		c.setChecked(true);
	    	}	
	       	else
	    	{	
	       		c.setChecked(false);
	    	}	
	      	c.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
	    	    @Override
	    	    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
					SharedPreferences.Editor spe= getSharedPreferences("KRYDSORDAPP", MODE_PRIVATE).edit();
	        	   if (isChecked)
	        	   {
					    spe.putBoolean("EXTENDEDHELP", true);
	        	   }
	        	   else 
	        	   {	    
						spe.putBoolean("EXTENDEDHELP", false);
	        	   }
	        	   spe.commit();
	    	    }
	      	});

	       	 c = (CheckBox)findViewById(R.id.checkBoxKlik);
	       	// Like the other flags, click sound defaults to on when the key has never been
	       	// written.
	       	if (settings.getBoolean("SOUND_CLICK",true))
	       	{	 
	       		c.setChecked(true);
	    	}	
	       	else
	    	{	
	       		c.setChecked(false);
	    	}	
	      	c.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
	    	    @Override
	    	    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
					SharedPreferences.Editor spe= getSharedPreferences("KRYDSORDAPP", MODE_PRIVATE).edit();
	        	   if (isChecked)
	        	   {
					    spe.putBoolean("SOUND_CLICK", true);
	        	   }
	        	   else 
	        	   {	    
						spe.putBoolean("SOUND_CLICK", false);
	        	   }
	        	   spe.commit();
	    	    }
	      	});

	    	 c = (CheckBox)findViewById(R.id.checkBoxFanfare);
	       	if (settings.getBoolean("SOUND_FANFARE",true))
	       	{	 
	       		c.setChecked(true);
	    	}	
	       	else
	    	{	
	       		c.setChecked(false);
	    	}	
	      	c.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
	    	    @Override
	    	    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
					SharedPreferences.Editor spe= getSharedPreferences("KRYDSORDAPP", MODE_PRIVATE).edit();
	        	   if (isChecked)
	        	   {
					    spe.putBoolean("SOUND_FANFARE", true);
	        	   }
	        	   else 
	        	   {	    
						spe.putBoolean("SOUND_FANFARE", false);
	        	   }
	        	   spe.commit();
	    	    }
	      	});

	       	
	    	// The type group follows the same order as the size group: the initial check is done
	    	// earlier, before this listener exists.
	    	RadioGroup rg1 = (RadioGroup)findViewById(R.id.radioGroupType);
	    	rg1.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
	    	    @Override
	    	    public void onCheckedChanged(RadioGroup group, int checkedId) {
	    	        // checkedId is the RadioButton that is set
	    	       if (checkedId == R.id.radioQWERTY)
	    	       {	   
 	    	            SharedPreferences.Editor spe= getSharedPreferences("KRYDSORDAPP", MODE_PRIVATE).edit();
 	    	            spe.putInt("KEYBOARDTYPE", 0);
 	    	            spe.commit();
	     	        }	

	    	       else if (checkedId == R.id.radioABC)
	    	       {	   
 	    	            SharedPreferences.Editor spe= getSharedPreferences("KRYDSORDAPP", MODE_PRIVATE).edit();
 	    	            spe.putInt("KEYBOARDTYPE", 1);
 	    	            spe.commit();
 	    	       }	
	    	    }
	      	});
	}


	/**
	 * Returning true makes the inflated settings menu appear.
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu)
	{
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.settings, menu);
		return true;
	}

}
