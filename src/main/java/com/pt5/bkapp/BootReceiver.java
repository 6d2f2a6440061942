package com.pt5.bkapp;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.util.Log;

/**
 * Used to receive Android Boot Completed message, start the Traffic service and schedule the message receiver
 *
 */
public class BootReceiver extends BroadcastReceiver {
	/**
	 * Logging is compiled out while DEBUG is false, so the debug() calls below print nothing.
	 */
	private static final String TAG = "BootReceiver";
	private static final boolean DEBUG = false;
	
	private SharedPreferences prefs;
	
	@Override
	public void onReceive(Context context, Intent intent) {
		debug("received BOOT_COMPLETED message");
		prefs = context.getSharedPreferences(Constants.PREF_FILE, Context.MODE_PRIVATE);
		boolean traffic_started = false;
		/*start TrafficService according to the global flag in preferences.
		 * The flag is set when the TrafficService is started and reset when the service is stopped
		*/
		if(prefs.contains(Constants.PREF_TRAFFICSERVICE_STARTED)) {
			traffic_started = prefs.getBoolean(Constants.PREF_TRAFFICSERVICE_STARTED, false);
			debug("obtained traffic started flag = "+traffic_started);
		}
		else {
			debug("traffic started key not in shared preferences");
		}
		
		// The service is started only when it was last running before shutdown and is not already
		// running, so a second delivery of this broadcast starts nothing new.
		if( (traffic_started == true) && !BKAppUtils.isServiceRunning(context, Constants.trafficService)) {
			debug("traffic service not running. Starting it..");
			context.startService(new Intent(context,TrafficControlBKService.class));
		}
		
		
		Intent msgi = new Intent(context,MessageReceiver.class);
		// Request code 1 with FLAG_UPDATE_CURRENT reuses one PendingIntent, so re-registering
		// replaces the repeating alarm instead of adding another.
		PendingIntent pi = PendingIntent.getBroadcast(context, 1, msgi, PendingIntent.FLAG_UPDATE_CURRENT);
		AlarmManager am = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE );
		// Fires at once, then every 2 minutes; RTC_WAKEUP wakes the device to deliver it.
		am.setRepeating( AlarmManager.RTC_WAKEUP, System.currentTimeMillis(),
				Constants.MESSAGE_READ_FREQ, pi);
	}

	public void debug(String msg) {
		if(DEBUG) {
			Log.d(TAG, msg);
		}
	}
}
