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

/**
 * Settings screen of eleven toggles kept as one bit mask under "tr_flags" in the private
 * "BkAppPreferences" file; toggleButtonN stands for bit 1 << (N-1).
 */
public class TrafficListPageActivity extends Activity {
	
	private static final String TAG = "TrafficListPageActivity";
	private static final boolean DEBUG = false;
	private SharedPreferences prefs;
	private long trafficFlag = 0;
	private SharedPreferences.Editor editor;

	@Override
    public void onCreate(Bundle savedInstanceState) {
    	debug("onCreate");
        super.onCreate(savedInstanceState);
        // requestWindowFeature has to run before setContentView, or the platform throws.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.trafficlistpage);
        
        prefs = getSharedPreferences("BkAppPreferences", Context.MODE_PRIVATE);
		editor = prefs.edit();
		
		// With nothing saved yet, 2047 (0x7FF) sets all eleven bits, so every toggle starts
		// checked.
		trafficFlag = prefs.getLong("tr_flags", 2047);
		debug("trafficFlag = " + trafficFlag);
		setToggleButtons(trafficFlag);
    }
	
	/**
	 * Checks each toggle whose bit is set in trafficFlag and unchecks the rest; bits above 0x400
	 * have no toggle and are ignored.
	 */
	public void setToggleButtons(long flag) 
	{
		debug("setToggleButtons: flag = " + flag);
		ToggleButton tgButton = (ToggleButton) findViewById(R.id.toggleButton1);
		
		if ( (trafficFlag & 0x01) != 0) 
		{
			tgButton.setChecked(true);
		}
		else
		{
			tgButton.setChecked(false);
		}
		
		tgButton = (ToggleButton) findViewById(R.id.toggleButton2);
		if ( (trafficFlag & 0x02) != 0) 
		{
			tgButton.setChecked(true);
		}
		else
		{
			tgButton.setChecked(false);
		}
		
		tgButton = (ToggleButton) findViewById(R.id.toggleButton3);
		if ( (trafficFlag & 0x04) != 0) 
		{
			tgButton.setChecked(true);
		}
		else
		{
			tgButton.setChecked(false);
		}
		
		tgButton = (ToggleButton) findViewById(R.id.toggleButton4);
		if ( (trafficFlag & 0x08) != 0) 
		{
			tgButton.setChecked(true);
		}
		else
		{
			tgButton.setChecked(false);
		}
		
		tgButton = (ToggleButton) findViewById(R.id.toggleButton5);
		if ( (trafficFlag & 0x10) != 0) 
		{
			tgButton.setChecked(true);
		}
		else
		{
			tgButton.setChecked(false);
		}
		
		tgButton = (ToggleButton) findViewById(R.id.toggleButton6);
		if ( (trafficFlag & 0x20) != 0) 
		{
			tgButton.setChecked(true);
		}
		else
		{
			tgButton.setChecked(false);
		}
		
		tgButton = (ToggleButton) findViewById(R.id.toggleButton7);
		if ( (trafficFlag & 0x40) != 0) 
		{
			tgButton.setChecked(true);
		}
		else
		{
			tgButton.setChecked(false);
		}
		
		tgButton = (ToggleButton) findViewById(R.id.toggleButton8);
		if ( (trafficFlag & 0x80) != 0) 
		{
			tgButton.setChecked(true);
		}
		else
		{
			tgButton.setChecked(false);
		}
		
		tgButton = (ToggleButton) findViewById(R.id.toggleButton9);
		if ( (trafficFlag & 0x100) != 0) 
		{
			tgButton.setChecked(true);
		}
		else
		{
			tgButton.setChecked(false);
		}
		
		tgButton = (ToggleButton) findViewById(R.id.toggleButton10);
		if ( (trafficFlag & 0x200) != 0) 
		{
			tgButton.setChecked(true);
		}
		else
		{
			tgButton.setChecked(false);
		}
		
		tgButton = (ToggleButton) findViewById(R.id.toggleButton11);
		if ( (trafficFlag & 0x400) != 0) 
		{
			tgButton.setChecked(true);
		}
		else
		{
			tgButton.setChecked(false);
		}
		
	}
	
	/**
	 * Rebuilds the mask from scratch out of the toggles' current states, so an unchecked toggle
	 * clears its bit; e.g. only toggles 1 and 3 checked saves 0x05.
	 */
	public void setToggleFlag()
	{
		long tgbFlag = 0;
		ToggleButton tgButton = (ToggleButton) findViewById(R.id.toggleButton1);
		if (tgButton.isChecked()) {
			tgbFlag |= 0x01;
		}
		
		ToggleButton tgButton1 = (ToggleButton) findViewById(R.id.toggleButton2);
		if (tgButton1.isChecked()) {
			tgbFlag |= 0x02;
		}
		
		ToggleButton tgButton2 = (ToggleButton) findViewById(R.id.toggleButton3);
		if (tgButton2.isChecked()) {
			tgbFlag |= 0x04;
		}
		
		ToggleButton tgButton3 = (ToggleButton) findViewById(R.id.toggleButton4);
		if (tgButton3.isChecked()) {
			tgbFlag |= 0x08;
		}
		
		ToggleButton tgButton4 = (ToggleButton) findViewById(R.id.toggleButton5);
		if (tgButton4.isChecked()) {
			tgbFlag |= 0x10;
		}
		
		ToggleButton tgButton5 = (ToggleButton) findViewById(R.id.toggleButton6);
		if (tgButton5.isChecked()) {
			tgbFlag |= 0x20;
		}
		
		ToggleButton tgButton6 = (ToggleButton) findViewById(R.id.toggleButton7);
		if (tgButton6.isChecked()) {
			tgbFlag |= 0x40;
		}
		
		ToggleButton tgButton7 = (ToggleButton) findViewById(R.id.toggleButton8);
		if (tgButton7.isChecked()) {
			tgbFlag |= 0x80;
		}
		
		ToggleButton tgButton8 = (ToggleButton) findViewById(R.id.toggleButton9);
		if (tgButton8.isChecked()) {
			tgbFlag |= 0x100;
		}
		
		ToggleButton tgButton9 = (ToggleButton) findViewById(R.id.toggleButton10);
		if (tgButton9.isChecked()) {
			tgbFlag |= 0x200;
		}
		
		ToggleButton tgButton10 = (ToggleButton) findViewById(R.id.toggleButton11);
		if (tgButton10.isChecked()) {
			tgbFlag |= 0x400;
		}
		
		debug("setToggleFlag: tgbFlag = " + tgbFlag);
		editor.putLong("tr_flags", tgbFlag);
		// commit writes synchronously, so the mask is stored before the screen finishes.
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
		// Saving before finish keeps the toggle state when leaving through this button.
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
        // The back key saves the same way, and the event still goes on to super afterwards.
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
        if(DEBUG)
        {
            Log.d(TAG, msg);
        }
    }
}
