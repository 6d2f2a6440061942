package com.pt5.bkapp;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.media.MediaPlayer;
import android.util.Log;

public class TrafficReceiver extends BroadcastReceiver {

	private static final String TAG = "TrafficReceiver";
	private static final boolean DEBUG = false;
	
	/**
	 * Static, so the player last started is still referenced after onReceive returns; each
	 * intent with an address releases it before a matching one replaces it with a new one.
	 */
	public static MediaPlayer player = new MediaPlayer();
	String am_pm;
	
	@Override
	public void onReceive(Context context, Intent intent) {
		
		debug("TrafficList Intent received: URI = " + intent.getDataString());
		if (intent.getDataString() != null) 
        {
			if (player != null)
				player.release();
			// Values 2 and 128 play the same clip; any other string, including 512 and 1024, plays
			// nothing.
			if (intent.getDataString().equals("trafficcontrol://1")) 
			{
				// play amritvela audio
				debug("Playing Amritvela");
				 player = MediaPlayer.create(context, R.raw.amritvela);
				 player.start();
			} 
			else if (intent.getDataString().equals("trafficcontrol://2")) 
			{
				// play ARRE SHIV KI YAAD
				debug("Playing Shiv ki yaad");
				player = MediaPlayer.create(context, R.raw.arreshivkiyaad);
				player.start();
			} 
			else if (intent.getDataString().equals("trafficcontrol://4")) 
			{
				// play Satya
					debug("Playing Satya");
					player = MediaPlayer.create(context, R.raw.satya);
					player.start();
			}
			else if (intent.getDataString().equals("trafficcontrol://8")) 
			{
				// play Antar Mann
					debug("Playing Antar Mann");
					player = MediaPlayer.create(context, R.raw.antarman);
					player.start();
			} 
			else if (intent.getDataString().equals("trafficcontrol://16")) 
			{
				// play Nit yaad Karo
					debug("Playing Nit yaad Karo");
					player = MediaPlayer.create(context, R.raw.nityadkaro);
					player.start();
			} 
			else if (intent.getDataString().equals("trafficcontrol://32")) 
			{
				// play Shiv Pita
					debug("Playing Shiv Pita");
					player = MediaPlayer.create(context, R.raw.shivpita);
					player.start();
			} 
			else if (intent.getDataString().equals("trafficcontrol://64")) 
			{
				// play Yogi Bano
					debug("Playing Yogi Bano");
					player = MediaPlayer.create(context, R.raw.yogibano);
					player.start();
			}
			else if (intent.getDataString().equals("trafficcontrol://128")) 
			{
				// play ARRE SHIV KI YAAD
					debug("Playing Shiv ki yaad");
					player = MediaPlayer.create(context, R.raw.arreshivkiyaad);
					player.start();
			}
			else if (intent.getDataString().equals("trafficcontrol://256")) 
			{
				// play Andhakaar
					debug("Playing Andhakaar");
					player = MediaPlayer.create(context, R.raw.andhakar);
					player.start();
			}
        }else 
        {
            Log.e(TAG, "TrafficReceiver received intent with URI NULL");
        }
	}
	
	// for debugging on console
    private void debug(String msg) {
        if(DEBUG)
        {
            Log.d(TAG, msg);
        }
    }

}
