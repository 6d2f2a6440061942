/*
 * Reacts to a network connectivity change by pausing or resuming the radio service and passing the
 * new state on inside the app. When a network is up, the saved preferences say the radio was
 * playing, and a stream URL is stored, it restarts the radio service with that URL. When no
 * network is up, it stops a running radio service. In both cases it sends a local broadcast
 * carrying the connected flag, which MessageActivity listens for so it can retry its downloads.
 */
package com.pt5.bkapp;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;
import android.widget.Toast;

public class ConnectivityChangedReceiver extends BroadcastReceiver {

	/**
	 * Always false, since false ANDed with any value is false, so debug never logs.
	 */
	private static final boolean DEBUG = false&BuildConfig.DEBUG;
	private static final String TAG = "ConnectivityChangedReceiver";
	private SharedPreferences prefs;
	private Intent radioServiceIntent;
	
	@Override
	public void onReceive(Context context, Intent intent) {
		debug("Received android.net.conn.CONNECTIVITY_CHANGE");
		ConnectivityManager cm = (ConnectivityManager)
				context.getSystemService(Context.CONNECTIVITY_SERVICE);
		
		NetworkInfo activeNetwork = cm.getActiveNetworkInfo();
		// A null active network means there is no network at all; a connecting network counts as
		// connected, so a restart can begin before the link is fully up.
		boolean isConnected = (activeNetwork != null) &&
				activeNetwork.isConnectedOrConnecting();

		prefs = context.getSharedPreferences(Constants.PREF_FILE, Context.MODE_PRIVATE);
		debug("Network connected = "+isConnected);
		Intent connintent = new Intent(Constants.ACTION_CONN_CHANGE);
		if(isConnected) {
			connintent.putExtra(Constants.CONNECTIVITY_RESULT, true);
			boolean radioPlaying = prefs.getBoolean(Constants.PREF_RADIO_STARTED, false);
			String url = prefs.getString(Constants.PREF_RADIO_URL, null);
			debug("radioPlaying = " + radioPlaying + " url = " + ((url == null) ? "null" : url));
			
			// The running-service check keeps a stream that is already playing from being started
			// a second time, and a missing URL leaves the radio stopped.
			if(radioPlaying && (url != null) && !BKAppUtils.isServiceRunning(context, Constants.radioService)) {
			 	debug("re-starting radio service, url = "+url);
			 Toast.makeText(context, "Network Connected. Resuming Brahmakumari Live Audio...",Toast.LENGTH_LONG).show();
				radioServiceIntent = new Intent(context, RadioService.class);
			 	radioServiceIntent.putExtra(Constants.EXTRA_RADIO_URL, url);
			 	context.startService(radioServiceIntent);
			 }
		}
		else {
			connintent.putExtra(Constants.CONNECTIVITY_RESULT, false);
			
			if(BKAppUtils.isServiceRunning(context,Constants.radioService)) {
				debug("Radio Service Running..");
				Toast.makeText(context, "Network Connectivity error. Audio will resume when network becomes available",
						Toast.LENGTH_LONG).show();
				context.stopService(new Intent(context, RadioService.class));
			}
			
		}
        // Sent after both branches, so listeners get a result whichever way the check went.
        LocalBroadcastManager.getInstance(context).sendBroadcast(connintent);

	}

	public void debug(String msg) {
		if(DEBUG)
			Log.d(TAG, msg);
	}
}
