/*
 * Shows the peaceofmind layout full screen, requests the action bar feature, and keeps the screen
 * on while this activity's window is shown.
 */
package com.pt5.bkapp;

import android.app.Activity;
import android.os.Bundle;
import android.view.Window;
import android.view.WindowManager;

public class SampleVideo extends Activity {
	
	@Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Window features must be requested before setContentView, so this call has to come first.
        requestWindowFeature(Window.FEATURE_ACTION_BAR);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,  
        		WindowManager.LayoutParams.FLAG_FULLSCREEN);
		setContentView(R.layout.peaceofmind);
		getWindow().addFlags(
				WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

		
	}
	
	@Override
	protected void onStart() {
		super.onStart();
		
	}

}
