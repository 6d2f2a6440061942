/*
 * Keeps a Timer that, on each start command, polls the server's message and murli text files right
 * away and then every Constants.MESSAGE_READ_FREQ ms. Each tick hops to the main thread through a
 * Handler and, when the device is online, runs one AccessServer task per file. A task reads the
 * first line, takes the text before the first '#' as a number, and commits it to shared
 * preferences when it differs from the stored one. onPostExecute then checks the traffic bitmask
 * read in onCreate. If that kind is enabled, showNotification sets an immediate alarm that starts
 * BKNotificationService.
 */
package com.pt5.bkapp;

import android.app.AlarmManager;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Handler;
import android.os.IBinder;
import android.util.Log;
import android.widget.Toast;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.URL;
import java.util.Timer;
import java.util.TimerTask;

/**
 * This is a started service.
 * On a timer it fetches the current message and murli
 * numbers from the server and notifies the user when
 * either of them differs from the stored one.
 */

public class MessageService extends Service {

	/**
	 * Opened once in onCreate and used by every task; both tasks write through the same editor.
	 */
	private SharedPreferences prefs;
	private SharedPreferences.Editor editor; 
	/**
	 * Refreshed from preferences in each task's onPreExecute on the main thread and read in
	 * doInBackground.
	 */
	private int prev_msg_no;
	private int prev_murli_no;
	/**
	 * Read only in onCreate, so a changed preference takes effect only when the service is next
	 * created.
	 */
	private long trafficFlag;
	
	private NotificationManager mNM;
	private Timer timer;
	private static final String TAG = "MessageService";
	private static final boolean DEBUG = false;
	
	@Override
	public IBinder onBind(Intent intent) {
		debug("onBind");
		return null;
	}
	
	@Override
    public void onCreate() {
        debug("onCreate");
        super.onCreate();
        prefs = getSharedPreferences(Constants.PREF_FILE, 0);
        editor =  prefs.edit();
        // Get a reference to the NotificationManager 
        mNM = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        trafficFlag = prefs.getLong(Constants.PREF_TRAFFICLIST_FLAG, Constants.TRAFFIC_ALL);
        debug("trafficFlag = "+trafficFlag);
    }
	
	/**
	 * Each call replaces the Timer with a new one that polls both files immediately and then every
	 * 120,000 ms (2 minutes).
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) { 
        debug("onStartCommand");

		// Created on the main thread, where onStartCommand runs; the Timer thread posts through it
		// so AsyncTask.execute is called from the main thread.
		final Handler handler = new Handler();
		// Cancelling the old Timer keeps repeated start commands from stacking several polling
		// loops.
		if (timer != null)
			timer.cancel();
		timer = new Timer();
		TimerTask doAsynchronousTask = new TimerTask() {
			@Override
			public void run() {
				handler.post(new Runnable() {
					public void run() {	
						if(BKAppUtils.isConnectingToInternet(getApplicationContext()))
						{
							try {
					        	// Both files are fetched whatever the traffic bitmask says; the
					        	// bitmask is applied only after a new number is found.
					        	new AccessServer().execute("http://www.content.example/a/bk/mobile/mobiletxt/message.txt?");
					        	new AccessServer().execute("http://www.content.example/a/bk/mobile/mobilemurli/murli.txt?");
					        }
					        catch (Exception e) {
					        	Log.e(TAG, "Failed to execute AccessServer. Error: "+e.getMessage());
					        }
						}
					}
				});
				}
			};
		// Every 2 minutes is 120,000
		timer.schedule(doAsynchronousTask, 0, Constants.MESSAGE_READ_FREQ);
		// START_STICKY asks the system to recreate the service after it is killed and call
		// onStartCommand again, which restarts the timer.
		return START_STICKY;
	}
	@Override
    public void onDestroy() {
		// Cancelling the Timer ends further polling; tasks already executing are not cancelled and
		// still finish.
		Toast.makeText(this, "Message alert Stopped", Toast.LENGTH_LONG).show();
		if (timer != null)
			timer.cancel();
        // Removes any notification posted under the R.string.service_started id.
        mNM.cancel(R.string.service_started);
		super.onDestroy();
	}

	/**
	 * Schedules an RTC_WAKEUP alarm for the current time that starts BKNotificationService with
	 * the status code as an extra; using the code as request code keeps the message and murli
	 * PendingIntents apart.
	 */
	private void showNotification(int msg) {
		AlarmManager am = (AlarmManager) getSystemService(ALARM_SERVICE);
		Intent ni = new Intent(getApplicationContext(), BKNotificationService.class);
		ni.putExtra(Constants.EXTRA_NOTIFICATION_MSG, msg);
    	PendingIntent pi = PendingIntent.getService(getApplicationContext(), msg, ni, PendingIntent.FLAG_ONE_SHOT); 
    	am.set(AlarmManager.RTC_WAKEUP, System.currentTimeMillis(), pi);
	}

	/**
	 * Handles one URL per execute call; the string must equal one of the two literals checked in
	 * doInBackground, or it is only logged as unknown.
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
    	        get_data = reader.readLine();
    	        // An empty response makes readLine return null, so this call throws and the catch
    	        // returns STATUS_NO_NOTIFICATION; a line without '#' is only logged.
    	        if(get_data.indexOf('#') != -1)
    	        {
	    	        if(urls[0].equals("http://www.content.example/a/bk/mobile/mobiletxt/message.txt?")) {
	    	        	// A first line such as 7#text yields 7; against a stored 6 the value 7 is
	    	        	// committed and the message status returned, against a stored 7 nothing
	    	        	// changes.
	    	        	msg_no = get_data.substring(0,get_data.indexOf('#'));
	    	        	int current_msg_no;
	    	        	if(msg_no != null) {
	    	        		debug("message number = "+msg_no+" prev_msg_no = "+prev_msg_no+ " trafficFlag = "+trafficFlag);
	    	        		if(BKAppUtils.isInteger(msg_no) == true) {
	    	        			current_msg_no = Integer.parseInt(msg_no);
	    	        			// The new number is committed here even when message notifications
	    	        			// are disabled, so enabling them later does not notify for a
	    	        			// number already seen.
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
	    	        			// Any difference counts as new, including a lower number.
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
            	// Network, URL and parse failures all yield no notification.
            	Log.e(TAG, "Message Error " + e);
            	result = Constants.STATUS_NO_NOTIFICATION;
            } finally {
            	if (reader != null) {
	                    try {
	                            reader.close();
	                    } catch (Exception e) {
	                    	Log.e(TAG, "Failed to close reader. Error: "+e.getMessage());
	                    	// A failed close also drops a status found above, although the new
	                    	// number stays committed.
	                    	result = Constants.STATUS_NO_NOTIFICATION;
	                    }
				}
            }
            debug("doInBackground returning "+result.toString());
            return result;
        }
        @Override
        protected void onPostExecute(Integer result) {
			switch(result) 
		    {
		        case Constants.STATUS_MSG_NOTIFICATION:
		            // The bitmask is checked here, after the fetch and store, whereas
		            // MessageReceiver checks it before fetching.
		            if((trafficFlag & Constants.FLAG_MSG_NOTIFICATION) != 0)
		            {
		        		debug("New Message of the Day");
		            	showNotification(result);
		            }
		            else
		            {
		    	        debug("New Message of the day but not showing because message notifications disabled");
		            }
		        	break;
		        case Constants.STATUS_MURLI_NOTIFICATION:
		            // Same check for murli notifications; when the flag is off, the new number was
		            // still stored.
		            if((trafficFlag & Constants.FLAG_MURLI_NOTIFICATION) != 0)
		            {
		        		debug("New Murlisaar");
		            	showNotification(result);
		            }
		            else
		            {
		    	        debug("New Murlisaar but not showing because murli notifications disabled");
		            }
		        	break;
		        default:
		        	// STATUS_NO_NOTIFICATION and any other code only log.
		        	debug("Unknown result "+result);
			}
        }
    }
	
	/**
	 * Logs only when DEBUG is true; it is false here, so calls produce no output.
	 */
	private void debug(String msg) {
		if(DEBUG)
			Log.d(TAG,msg);
	}

}
