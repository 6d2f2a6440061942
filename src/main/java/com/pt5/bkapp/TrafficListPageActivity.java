/*
 * Shows a screen of eleven toggle buttons whose checked states mirror bits of a long flag kept in
 * the app's private shared preferences. onCreate loads the stored flag and setToggleButtons checks
 * each button whose bit is set: nine buttons map to song flags and two to message and murli
 * notification flags. When the user leaves through the back button or the back key, setToggleFlag
 * rebuilds the flag from the buttons and commits it, so changes are stored only on those two
 * exits.
 */
package com.pt5.bkapp;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.widget.ToggleButton;

public class TrafficListPageActivity extends Activity {
	
	private static final String TAG = "TrafficListPageActivity";
	private static final boolean DEBUG = false;
	/**
	 * Opened once in onCreate together with its editor, which setToggleFlag reuses for every save.
	 */
	private SharedPreferences prefs;
	/**
	 * Holds the value read in onCreate; setToggleButtons tests its bits, and toggling a button
	 * does not change it.
	 */
	private long trafficFlag = 0;
	private SharedPreferences.Editor editor;

	@Override
    public void onCreate(Bundle savedInstanceState) {
    	debug("onCreate");
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.trafficlistpage);
        
        prefs = getSharedPreferences(Constants.PREF_FILE, Context.MODE_PRIVATE);
		editor = prefs.edit();
		
		// With no saved value the default TRAFFIC_ALL is used, so on the first visit the buttons
		// reflect that constant's bits.
		trafficFlag = prefs.getLong(Constants.PREF_TRAFFICLIST_FLAG, Constants.TRAFFIC_ALL);
		debug("trafficFlag = " + trafficFlag);
		setToggleButtons(trafficFlag);
    }
	
	public void setToggleButtons(long flag) 
	{
		debug("setToggleButtons: flag = " + flag);
		ToggleButton tgButton = (ToggleButton) findViewById(R.id.toggleButton1);
		
		// The AND is nonzero exactly when this button's flag bit is present in the stored value,
		// so each button's state is independent of the others.
		if ( (trafficFlag & Constants.FLAG_SONG1) != 0) 
		{
			tgButton.setChecked(true);
		}
		else
		{
			tgButton.setChecked(false);
		}
		
		tgButton = (ToggleButton) findViewById(R.id.toggleButton2);
		if ( (trafficFlag & Constants.FLAG_SONG2) != 0) 
		{
			tgButton.setChecked(true);
		}
		else
		{
			tgButton.setChecked(false);
		}
		
		tgButton = (ToggleButton) findViewById(R.id.toggleButton3);
		if ( (trafficFlag & Constants.FLAG_SONG3) != 0) 
		{
			tgButton.setChecked(true);
		}
		else
		{
			tgButton.setChecked(false);
		}
		
		tgButton = (ToggleButton) findViewById(R.id.toggleButton4);
		if ( (trafficFlag & Constants.FLAG_SONG4) != 0) 
		{
			tgButton.setChecked(true);
		}
		else
		{
			tgButton.setChecked(false);
		}
		
		tgButton = (ToggleButton) findViewById(R.id.toggleButton5);
		if ( (trafficFlag & Constants.FLAG_SONG5) != 0) 
		{
			tgButton.setChecked(true);
		}
		else
		{
			tgButton.setChecked(false);
		}
		
		tgButton = (ToggleButton) findViewById(R.id.toggleButton6);
		if ( (trafficFlag & Constants.FLAG_SONG6) != 0) 
		{
			tgButton.setChecked(true);
		}
		else
		{
			tgButton.setChecked(false);
		}
		
		tgButton = (ToggleButton) findViewById(R.id.toggleButton7);
		if ( (trafficFlag & Constants.FLAG_SONG7) != 0) 
		{
			tgButton.setChecked(true);
		}
		else
		{
			tgButton.setChecked(false);
		}
		
		tgButton = (ToggleButton) findViewById(R.id.toggleButton8);
		if ( (trafficFlag & Constants.FLAG_SONG8) != 0) 
		{
			tgButton.setChecked(true);
		}
		else
		{
			tgButton.setChecked(false);
		}
		
		tgButton = (ToggleButton) findViewById(R.id.toggleButton9);
		if ( (trafficFlag & Constants.FLAG_SONG9) != 0) 
		{
			tgButton.setChecked(true);
		}
		else
		{
			tgButton.setChecked(false);
		}
		
		tgButton = (ToggleButton) findViewById(R.id.toggleButton10);
		// The last two buttons follow the same rule but map to notification flags rather than
		// songs.
		if ( (trafficFlag & Constants.FLAG_MSG_NOTIFICATION) != 0) 
		{
			tgButton.setChecked(true);
		}
		else
		{
			tgButton.setChecked(false);
		}
		
		tgButton = (ToggleButton) findViewById(R.id.toggleButton11);
		if ( (trafficFlag & Constants.FLAG_MURLI_NOTIFICATION) != 0) 
		{
			tgButton.setChecked(true);
		}
		else
		{
			tgButton.setChecked(false);
		}
		
	}
	
	/**
	 * Returns nothing; its result is the preference write, and it must run while the views still
	 * exist, so both exits call it before finish().
	 */
	public void setToggleFlag()
	{
		// Starting from zero means an unchecked button clears its bit, and any stored bits outside
		// these eleven flags are not carried over into the saved value.
		long tgbFlag = 0;
		ToggleButton tgButton = (ToggleButton) findViewById(R.id.toggleButton1);
		if (tgButton.isChecked()) {
			// Each checked button ORs in its own flag, so the saved value is the union of the
			// checked buttons' bits.
			tgbFlag |= Constants.FLAG_SONG1;
		}
		
		ToggleButton tgButton1 = (ToggleButton) findViewById(R.id.toggleButton2);
		if (tgButton1.isChecked()) {
			tgbFlag |= Constants.FLAG_SONG2;
		}
		
		ToggleButton tgButton2 = (ToggleButton) findViewById(R.id.toggleButton3);
		if (tgButton2.isChecked()) {
			tgbFlag |= Constants.FLAG_SONG3;
		}
		
		ToggleButton tgButton3 = (ToggleButton) findViewById(R.id.toggleButton4);
		if (tgButton3.isChecked()) {
			tgbFlag |= Constants.FLAG_SONG4;
		}
		
		ToggleButton tgButton4 = (ToggleButton) findViewById(R.id.toggleButton5);
		if (tgButton4.isChecked()) {
			tgbFlag |= Constants.FLAG_SONG5;
		}
		
		ToggleButton tgButton5 = (ToggleButton) findViewById(R.id.toggleButton6);
		if (tgButton5.isChecked()) {
			tgbFlag |= Constants.FLAG_SONG6;
		}
		
		ToggleButton tgButton6 = (ToggleButton) findViewById(R.id.toggleButton7);
		if (tgButton6.isChecked()) {
			tgbFlag |= Constants.FLAG_SONG7;
		}
		
		ToggleButton tgButton7 = (ToggleButton) findViewById(R.id.toggleButton8);
		if (tgButton7.isChecked()) {
			tgbFlag |= Constants.FLAG_SONG8;
		}
		
		ToggleButton tgButton8 = (ToggleButton) findViewById(R.id.toggleButton9);
		if (tgButton8.isChecked()) {
			tgbFlag |= Constants.FLAG_SONG9;
		}
		
		ToggleButton tgButton9 = (ToggleButton) findViewById(R.id.toggleButton10);
		if (tgButton9.isChecked()) {
			tgbFlag |= Constants.FLAG_MSG_NOTIFICATION;
		}
		
		ToggleButton tgButton10 = (ToggleButton) findViewById(R.id.toggleButton11);
		if (tgButton10.isChecked()) {
			tgbFlag |= Constants.FLAG_MURLI_NOTIFICATION;
		}
		
		debug("setToggleFlag: tgbFlag = " + tgbFlag);
		editor.putLong(Constants.PREF_TRAFFICLIST_FLAG, tgbFlag);
		// commit() writes synchronously, so the new value is on disk before the activity finishes
		// and the next onCreate reads it.
		editor.commit();
	}
	
	/**
	 *
	 * onClick Method for Back Button
	 * 
	 * @param v
	 */
	public void onClickBackButton(View v)
	{
		// Saving happens before finish() so the choices are stored even though the activity is
		// closing.
		setToggleFlag();
		try{
        	debug("Back button clicked. Finishing TrafficListPageActivity");
        	finish();
		}catch(ActivityNotFoundException ex)
		{
		   Log.e(TAG, "Services Exception: " + ex.getMessage());
		}
	}
	
	/*
     * Saves the flags and finishes when the user presses the back key
     * @see android.app.Activity#onKeyDown(int, android.view.KeyEvent)
     */
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Only the back key saves and finishes here; every key, back included, is still passed on
        // to the superclass handler.
        if(keyCode == KeyEvent.KEYCODE_BACK)
        {
        	debug("back key pressed");
        	setToggleFlag();
        	finish();
        }
        return super.onKeyDown(keyCode, event);
    }
	
	// for debugging on console
    private void debug(String msg) {
        // DEBUG is a compile-time false constant, so these log calls never run unless it is
        // changed.
        if(DEBUG)
        {
            Log.d(TAG, msg);
        }
    }
}
