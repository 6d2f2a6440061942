package com.pt5.bkapp;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.IBinder;
import android.util.Log;
import android.widget.Toast;

import java.util.Calendar;
import java.util.Date;

public class TrafficControlBKService extends Service {
	private static final boolean DEBUG = false;
	private static final String TAG = "TrafficControlBKService";
	
	private SharedPreferences prefs;
	
	/**
	 * Bit mask of enabled slots; when the preference is absent it defaults to TRAFFIC_ALL.
	 */
	private long trafficFlag;
	
	/**
	 * cal holds each slot's time of day on the date the service object was constructed; date keeps
	 * the same instants as Date objects.
	 */
	private Calendar[] cal;
	private Date[] date;
	
    /**
     * Indexed by slot like cal; cancelAllAlarms replaces these arrays with fresh ones.
     */
    private AlarmManager[] am;
	private PendingIntent[] pi;
    private Intent[] tr_intent;

	
    public TrafficControlBKService() {

    	debug("TrafficControlBKService");
 
    	cal = new Calendar[Constants.TRAFFICLIST_ENTRIES];
    	date = new Date[Constants.TRAFFICLIST_ENTRIES];
    	
    	am = new AlarmManager[Constants.TRAFFICLIST_ENTRIES];
    	pi = new PendingIntent[Constants.TRAFFICLIST_ENTRIES];
        tr_intent = new Intent[Constants.TRAFFICLIST_ENTRIES];

        // Each slot starts from the construction instant, and only the hour, minute and second are
        // overwritten, so MILLISECOND keeps the value from the moment of construction.
        for(int calIndex = 0; calIndex < Constants.TRAFFICLIST_ENTRIES; calIndex++) {
        	cal[calIndex] = Calendar.getInstance();
        	cal[calIndex].setTime(new Date());
        	
        	// Indexes 0 to 8 get 03:30, 04:00, 05:45, 07:00, 10:30, 16:20, 17:30, 19:30 and 21:30;
        	// any other index keeps the current time.
        	switch (calIndex) {
        	case 0:
        		cal[calIndex].set(Calendar.HOUR_OF_DAY, 3);
        		cal[calIndex].set(Calendar.MINUTE, 30);
        		cal[calIndex].set(Calendar.SECOND, 00);
        		break;
        	case 1:
        		cal[calIndex].set(Calendar.HOUR_OF_DAY, 4);
        		cal[calIndex].set(Calendar.MINUTE, 00);
        		cal[calIndex].set(Calendar.SECOND, 00);
        		break;
        	case 2:
        		cal[calIndex].set(Calendar.HOUR_OF_DAY, 5);
        		cal[calIndex].set(Calendar.MINUTE, 45);
        		cal[calIndex].set(Calendar.SECOND, 00);
        		break;
        	case 3:
        		cal[calIndex].set(Calendar.HOUR_OF_DAY, 7);
        		cal[calIndex].set(Calendar.MINUTE, 00);
        		cal[calIndex].set(Calendar.SECOND, 00);
        		break;
        	case 4:
        		cal[calIndex].set(Calendar.HOUR_OF_DAY, 10);
        		cal[calIndex].set(Calendar.MINUTE, 30);
        		cal[calIndex].set(Calendar.SECOND, 00);
        		break;
        	case 5:
        		cal[calIndex].set(Calendar.HOUR_OF_DAY, 16);
        		cal[calIndex].set(Calendar.MINUTE, 20);
        		cal[calIndex].set(Calendar.SECOND, 00);
        		break;
        	case 6:
        		cal[calIndex].set(Calendar.HOUR_OF_DAY, 17);
        		cal[calIndex].set(Calendar.MINUTE, 30);
        		cal[calIndex].set(Calendar.SECOND, 00);
        		break;
        	case 7:
        		cal[calIndex].set(Calendar.HOUR_OF_DAY, 19);
        		cal[calIndex].set(Calendar.MINUTE, 30);
        		cal[calIndex].set(Calendar.SECOND, 00);
        		break;
        	case 8:
        		cal[calIndex].set(Calendar.HOUR_OF_DAY, 21);
        		cal[calIndex].set(Calendar.MINUTE, 30);
        		cal[calIndex].set(Calendar.SECOND, 00);
        		break;
        	default:
        		break;
        	}
        	date[calIndex] = cal[calIndex].getTime();
        }
    	

	}
	
	@Override
	public IBinder onBind(Intent intent) {
		// The service is only started, never bound, so binding is refused with null.
		return null;
	}
	
	@Override
	public void onCreate() {
	
		// Get Preferences for Traffic Setting
		prefs = getSharedPreferences(Constants.PREF_FILE, 0);
        // onCreate runs once per instance before the first onStartCommand, so a changed mask takes
        // effect only when a new service instance is created.
        trafficFlag = prefs.getLong(Constants.PREF_TRAFFICLIST_FLAG, Constants.TRAFFIC_ALL);
       	debug("trafficFlag = " + trafficFlag);
	}
	
	@Override 
    public void onDestroy() {
		Toast.makeText(this, "Traffic Control Service Stopped",
                Toast.LENGTH_LONG).show();

		debug("onDestroy");
		// Alarms are cancelled first so no further broadcasts arrive after the stop; stop() is
		// called on the player only when it is playing.
		cancelAllAlarms();
		if (TrafficReceiver.player.isPlaying()) {
			TrafficReceiver.player.stop();
		}
	}
	
	@Override
    public int onStartCommand(Intent intent, int flags, int startId) {

		Toast.makeText(this, "Traffic Control Service Started.Please enable/disable particular meditation song in settings on top right corner",
                Toast.LENGTH_LONG).show();

		debug("onStartCommand");
		
		// Used only to build the trigger time shown in the debug message.
		Calendar tmpCalendar = Calendar.getInstance();
		// One snapshot of the current time is compared against every slot, so all slots are judged
		// against the same instant.
		Date currentTime = new Date();
		
        for(int calIndex = 0; calIndex < Constants.TRAFFICLIST_ENTRIES; calIndex++) {
    		am[calIndex] = (AlarmManager) getSystemService(Context.ALARM_SERVICE);
    		boolean fireAlarm = false;
    		switch(calIndex) {
    		case 0:
    			// Each case tests one flag bit, and the intent is built only when that bit is set;
    			// for a disabled slot, tr_intent keeps whatever an earlier call left in it.
    			if ((trafficFlag & Constants.FLAG_SONG1) != 0) {
    				fireAlarm = true;
    				tr_intent[calIndex] = new Intent(getApplicationContext(), TrafficReceiver.class);
    				tr_intent[calIndex].setData(Uri.parse("trafficcontrol://1"));
    			}
    			break;
    		case 1:
    			if ((trafficFlag & Constants.FLAG_SONG2) != 0) {
    				fireAlarm = true;
    				tr_intent[calIndex] = new Intent(getApplicationContext(), TrafficReceiver.class);
    				tr_intent[calIndex].setData(Uri.parse("trafficcontrol://2"));
    			}
    			break;
    		case 2:
    			if ((trafficFlag & Constants.FLAG_SONG3) != 0) {
    				fireAlarm = true;
    				tr_intent[calIndex] = new Intent(getApplicationContext(), TrafficReceiver.class);
    				tr_intent[calIndex].setData(Uri.parse("trafficcontrol://4"));
    			}
    			break;
    		case 3:
    			if ((trafficFlag & Constants.FLAG_SONG4) != 0) {
    				fireAlarm = true;
    				tr_intent[calIndex] = new Intent(getApplicationContext(), TrafficReceiver.class);
    				tr_intent[calIndex].setData(Uri.parse("trafficcontrol://8"));
    			}
    			break;
    		case 4:
    			if ((trafficFlag & Constants.FLAG_SONG5) != 0) {
    				fireAlarm = true;
    				tr_intent[calIndex] = new Intent(getApplicationContext(), TrafficReceiver.class);
    				tr_intent[calIndex].setData(Uri.parse("trafficcontrol://16"));
    			}
    			break;
    		case 5:
    			if ((trafficFlag & Constants.FLAG_SONG6) != 0) {
    				fireAlarm = true;
    				tr_intent[calIndex] = new Intent(getApplicationContext(), TrafficReceiver.class);
    				tr_intent[calIndex].setData(Uri.parse("trafficcontrol://32"));
    			}
    			break;
    		case 6:
    			if ((trafficFlag & Constants.FLAG_SONG7) != 0) {
    				fireAlarm = true;
    				tr_intent[calIndex] = new Intent(getApplicationContext(), TrafficReceiver.class);
    				tr_intent[calIndex].setData(Uri.parse("trafficcontrol://64"));
    			}
    			break;
    		case 7:
    			if ((trafficFlag & Constants.FLAG_SONG8) != 0) {
    				fireAlarm = true;
    				tr_intent[calIndex] = new Intent(getApplicationContext(), TrafficReceiver.class);
    				tr_intent[calIndex].setData(Uri.parse("trafficcontrol://128"));
    			}
    			break;
    		case 8:
    			if ((trafficFlag & Constants.FLAG_SONG9) != 0) {
    				fireAlarm = true;
    				tr_intent[calIndex] = new Intent(getApplicationContext(), TrafficReceiver.class);
    				tr_intent[calIndex].setData(Uri.parse("trafficcontrol://256"));
    			}
    			break;
    		default:
    			break;
    		}

			if (fireAlarm) {
				// Every slot uses request code 1, and only the data URI makes the intents differ
				// under Intent.filterEquals, which gives one PendingIntent per slot. The cancel
				// clears any alarm that an earlier onStartCommand set for this slot.
				pi[calIndex] = PendingIntent.getBroadcast(getApplicationContext(), 1, 
						tr_intent[calIndex], PendingIntent.FLAG_UPDATE_CURRENT);
				am[calIndex].cancel(pi[calIndex]);
				
				// A time already past today is first scheduled for tomorrow
				debug("currentTime = " + currentTime.getTime() + " scheduled time = " + cal[calIndex].getTime().getTime());
				// Example: if the service starts at 08:00, slot 3 (07:00) has passed, so its first
				// trigger is 07:00 tomorrow and then every 24 hours; slot 4 (10:30) first fires
				// today at 10:30.
				if (currentTime.getTime() > cal[calIndex].getTime().getTime()) {
					am[calIndex].setRepeating(AlarmManager.RTC_WAKEUP, (cal[calIndex].getTimeInMillis() + (AlarmManager.INTERVAL_DAY)),
							(AlarmManager.INTERVAL_DAY), pi[calIndex]);
					tmpCalendar.setTimeInMillis(cal[calIndex].getTimeInMillis()+(AlarmManager.INTERVAL_DAY));
				} else {
					am[calIndex].setRepeating(AlarmManager.RTC_WAKEUP, cal[calIndex].getTimeInMillis(),
							(AlarmManager.INTERVAL_DAY), pi[calIndex]);
					tmpCalendar.setTimeInMillis(cal[calIndex].getTimeInMillis());
				}
				debug("alarm[" + calIndex + "] = true; URI = " + tr_intent[calIndex].getDataString() + 
						". Setting AlarmTime : " + tmpCalendar.getTime().toString());
			}
        }
		
		// START_STICKY asks the system to recreate the service after it is killed; onStartCommand
		// then runs again with a null intent, which is never read here, so the alarms are set
		// again.
		return Service.START_STICKY;
	}
	
    /**
     * Cancels every slot, enabled or not, by rebuilding the same component, data URI and request
     * code used when scheduling, so getBroadcast returns a PendingIntent equal to the scheduled
     * one. Cancelling a slot that was never set has no effect.
     */
    public void cancelAllAlarms() {
    	debug("Cancelling all timers");
    	// The old array references are discarded; matching relies on intent equality, not on the
    	// objects stored during scheduling.
    	am = new AlarmManager[Constants.TRAFFICLIST_ENTRIES];
    	pi = new PendingIntent[Constants.TRAFFICLIST_ENTRIES];
        tr_intent = new Intent[Constants.TRAFFICLIST_ENTRIES];

        for(int calIndex = 0; calIndex < Constants.TRAFFICLIST_ENTRIES; calIndex++) {
        	am[calIndex] = (AlarmManager) getSystemService(Context.ALARM_SERVICE);
        	switch(calIndex) {
	    		case 0:
	    			tr_intent[calIndex] = new Intent(getApplicationContext(), TrafficReceiver.class);
	    			tr_intent[calIndex].setData(Uri.parse("trafficcontrol://1"));
	    			break;
	    		case 1:
	    			tr_intent[calIndex] = new Intent(getApplicationContext(), TrafficReceiver.class);
	    			tr_intent[calIndex].setData(Uri.parse("trafficcontrol://2"));
	    			break;
	    		case 2:
	    			tr_intent[calIndex] = new Intent(getApplicationContext(), TrafficReceiver.class);
	    			tr_intent[calIndex].setData(Uri.parse("trafficcontrol://4"));
	    			break;
	    		case 3:
	    			tr_intent[calIndex] = new Intent(getApplicationContext(), TrafficReceiver.class);
	    			tr_intent[calIndex].setData(Uri.parse("trafficcontrol://8"));
	    			break;
	    		case 4:
	    			tr_intent[calIndex] = new Intent(getApplicationContext(), TrafficReceiver.class);
	    			tr_intent[calIndex].setData(Uri.parse("trafficcontrol://16"));
	    			break;
	    		case 5:
	    			tr_intent[calIndex] = new Intent(getApplicationContext(), TrafficReceiver.class);
	    			tr_intent[calIndex].setData(Uri.parse("trafficcontrol://32"));
	    			break;
	    		case 6:
	    			tr_intent[calIndex] = new Intent(getApplicationContext(), TrafficReceiver.class);
	    			tr_intent[calIndex].setData(Uri.parse("trafficcontrol://64"));
	    			break;
	    		case 7:
	    			tr_intent[calIndex] = new Intent(getApplicationContext(), TrafficReceiver.class);
	    			tr_intent[calIndex].setData(Uri.parse("trafficcontrol://128"));
	    			break;
	    		case 8:
	    			tr_intent[calIndex] = new Intent(getApplicationContext(), TrafficReceiver.class);
	    			tr_intent[calIndex].setData(Uri.parse("trafficcontrol://256"));
	    			break;
	    		default:
	    			break;
        	}
    			
			debug("alarm[" + calIndex + "] = true; URI = " + tr_intent[calIndex].getDataString() + 
					". Cancelling AlarmManager");
			pi[calIndex] = PendingIntent.getBroadcast(getApplicationContext(), 1, 
					tr_intent[calIndex], PendingIntent.FLAG_UPDATE_CURRENT);
			am[calIndex].cancel(pi[calIndex]);
		}
    }
	
	/**
	 * Logs only when DEBUG is true; with it false the messages are built but dropped.
	 */
	private void debug(String msg) {
		if (DEBUG) Log.d(TAG, msg);
	}
}
