/*
 * Runs when an alarm broadcast arrives and, if the device is online, checks the server's message
 * and murli text files for a new number. It starts one AccessServer task for each file whose kind
 * is enabled in the saved traffic bitmask. Each task reads the file's first line, takes the text
 * before the first '#' as a number and compares it with the number stored in shared preferences.
 * When they differ, the new number is committed and, back on the main thread, showNotification
 * sets an immediate alarm that starts BKNotificationService. onReceive must run first, since it
 * fills the context, preferences and editor fields that the tasks use.
 */
package com.pt5.bkapp;

import android.app.AlarmManager;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.util.Log;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.URL;
import java.util.Date;

/**
 * BroadcastReceiver class to receive alarm intents to check for new msg and murli 
 *
 */

public class MessageReceiver extends BroadcastReceiver {
	/**
	 * Stored numbers, refreshed by each task's onPreExecute on the main thread and read later in
	 * doInBackground; both tasks share these fields.
	 */
	private int prev_msg_no;
	private int prev_murli_no;
	private SharedPreferences prefs;
	private SharedPreferences.Editor editor; 
	private Context ctx;
	/**
	 * Bitmask of enabled notification kinds, reread from preferences on every broadcast and
	 * defaulting to TRAFFIC_ALL when unset.
	 */
	private long trafficFlag;
	private static final boolean DEBUG = false;
	private static final String TAG = "MessageReceiver";
	NotificationManager mNM;
	
	@Override
	public void onReceive(Context context, Intent intent) {
		ctx=context;
		prefs = ctx.getSharedPreferences(Constants.PREF_FILE, 0);
		editor = prefs.edit();
		trafficFlag = prefs.getLong(Constants.PREF_TRAFFICLIST_FLAG, Constants.TRAFFIC_ALL);
		debug("trafficFlag = "+trafficFlag);
		mNM = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
		debug("MessageReceiver onReceive");
		// With no connection nothing is fetched and the stored numbers stay as they are.
		if(BKAppUtils.isConnectingToInternet(context))
		{
			try {
				// Each flag gates its own fetch, so a disabled kind is neither downloaded nor
				// stored; one broadcast may start both tasks.
				if((trafficFlag & Constants.FLAG_MSG_NOTIFICATION) != 0)
					new AccessServer().execute("http://www.content.example/a/bk/mobile/mobiletxt/message.txt?");
				if((trafficFlag & Constants.FLAG_MURLI_NOTIFICATION) != 0)
					new AccessServer().execute("http://www.content.example/a/bk/mobile/mobilemurli/murli.txt?");
	        }
	        catch (Exception e) {
	        	Log.e(TAG, "Failed to execute AccessServer. Error: "+e.getMessage());
	        }
		}
       
	}
	
	/**
	 * Rather than posting directly, sets an RTC_WAKEUP alarm at the current time so
	 * BKNotificationService starts at once with the status code as an extra; the code is also the
	 * request code, so message and murli alarms get separate PendingIntents.
	 */
	private void showNotification(int msg) {
		Date currentTime = new Date();
		AlarmManager am = (AlarmManager) ctx.getSystemService(Context.ALARM_SERVICE);
		Intent ni = new Intent(ctx, BKNotificationService.class);
		ni.putExtra(Constants.EXTRA_NOTIFICATION_MSG, msg);
    	PendingIntent pi = PendingIntent.getService(ctx, msg, ni, PendingIntent.FLAG_ONE_SHOT); 
    	am.set(AlarmManager.RTC_WAKEUP, currentTime.getTime(), pi);
	}

	/**
	 * Fetches one file per execute call and returns a status code; the URL passed must equal one
	 * of the two literal strings checked in doInBackground, or it is only logged as unknown.
	 */
	class AccessServer extends AsyncTask<String, Void, Integer> {
		private URL url;
		private BufferedReader reader;
		private String msg_no;
		private String murli_no;
	    private String get_data;
	    
	    @Override
        protected void onPreExecute() {
	    	prev_msg_no = prefs.getInt(Constants.PREF_MSG_NUMBER,0);
	    	prev_murli_no = prefs.getInt(Constants.PREF_MURLISAAR_NUMBER,0);
            super.onPreExecute();
        }
	    
        @Override
        protected Integer doInBackground(String... urls) {
        	Integer result = Constants.STATUS_NO_NOTIFICATION;
            try {
            	url = new URL(urls[0]);
    	        //  connect to d website
    	        reader = new BufferedReader(
    	                    new InputStreamReader(url.openStream()));
    	        // readLine returns null on an empty response, so the indexOf call below throws and
    	        // the catch turns that into STATUS_NO_NOTIFICATION; a line without '#' is only
    	        // logged.
    	        get_data = reader.readLine();
    	        if(get_data.indexOf('#') != -1)
    	        {
	    	        if(urls[0].equals("http://www.content.example/a/bk/mobile/mobiletxt/message.txt?")) {
	    	        	// For a first line such as 42#text this takes 42; with a stored 41 the
	    	        	// value 42 is committed and the message status returned, while a stored 42
	    	        	// leaves the result unchanged.
	    	        	msg_no = get_data.substring(0,get_data.indexOf('#'));
	    	        	int current_msg_no;
	    	        	if(msg_no != null) {
	    	        		debug("message number ="+msg_no+" prev_msg_no = "+prev_msg_no+ " trafficFlag = "+trafficFlag);
	    	        		if(BKAppUtils.isInteger(msg_no) == true) {
	    	        			current_msg_no = Integer.parseInt(msg_no);
	    	        			// Any difference counts as new, including a lower number, so a
	    	        			// number that goes back down also notifies.
	    	        			if(current_msg_no != prev_msg_no) {
	    	        				debug("current msg no = "+current_msg_no+" not equal to prev no "+prev_msg_no);
	    	        				editor.putInt(Constants.PREF_MSG_NUMBER, current_msg_no);
	    	        				editor.commit();
	    	        				result = Constants.STATUS_MSG_NOTIFICATION;
	    	        			}
	    	        		}
	    	        		else
	    	        			Log.e(TAG,"message number not a number : "+msg_no);
	    	        	}
	    	        	else
    	        			Log.e(TAG,"msg number string = null");
	    	        }
	    	        else if(urls[0].equals("http://www.content.example/a/bk/mobile/mobilemurli/murli.txt?")) {
	    	        	murli_no = get_data.substring(0,get_data.indexOf('#'));
	    	        	int current_murli_no;
	    	        	if(murli_no != null) {
	    	        		debug("murli number ="+murli_no+" prev_murli_no = "+prev_murli_no+ " trafficFlag = "+trafficFlag);
	    	        		if(BKAppUtils.isInteger(murli_no) == true) {
	    	        			current_murli_no = Integer.parseInt(murli_no);
	    	        			if(current_murli_no != prev_murli_no) {
	    	        				debug("current murli no = "+current_murli_no+" not equal to prev no "+prev_murli_no);
	    	        				editor.putInt(Constants.PREF_MURLISAAR_NUMBER, current_murli_no);
	    	        				editor.commit();
	    	        				result = Constants.STATUS_MURLI_NOTIFICATION;
	    	        			}
	    	        		}
	    	        		else
	    	        			Log.e(TAG,"murli number not a number : "+murli_no);
	    	        	}
	    	        	else
    	        			Log.e(TAG,"murli number string = null");
	    	        }
	    	        else
	    	        	Log.e(TAG,"Unknown URL = "+urls[0]);
    	        }
    	        else
    	        	Log.e(TAG, "Line number not found in url "+urls[0]);
            } catch (Exception e) {
            	// A bad URL, network error or parse failure all end here and yield no
            	// notification.
            	Log.e(TAG, "Message Error " + e);
            	result = Constants.STATUS_NO_NOTIFICATION;
            } finally {
            	if (reader != null) {
	                    try {
	                            reader.close();
	                    } catch (Exception e) {
	                    	Log.e(TAG, "Failed to close reader. Error: "+e.getMessage());
	                    	// A failed close also drops a status found above, although the new
	                    	// number has already been committed.
	                    	result = Constants.STATUS_NO_NOTIFICATION;
	                    }
				}
            }
            debug("doInBackground returning "+result.toString());
            return result;
        }
        @Override
        protected void onPostExecute(Integer result) {
			// Runs on the main thread; only the two new-number codes lead to a notification.
			switch(result) 
		    {
		        case Constants.STATUS_MSG_NOTIFICATION:
		        	debug("New Message of the Day");
		        	showNotification(result);
		        	break;
		        case Constants.STATUS_MURLI_NOTIFICATION:
		        	debug("New Murlisaar");
		        	showNotification(result);
		        	break;
		        default: 
		        	debug("Unknown result "+result);
			}
        }
    }

	private void debug(String msg)
	{
		if(DEBUG)
			Log.d(TAG,msg);
	}

}
