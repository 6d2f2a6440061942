/*
 * Runs a background service that streams a radio URL through one shared MediaPlayer.
 * onStartCommand saves the URL and a playing flag to SharedPreferences, resets the player, posts
 * an ongoing notification and hands the URL to a Player AsyncTask. That task sets the data source
 * and starts asynchronous preparation off the main thread. The player callbacks then start
 * playback or report errors, and each outcome is broadcast locally on ACTION_RADIO_RESULT.
 * sendStatus stops the service after every status it sends, and onDestroy releases the player and
 * removes the notification.
 */
package com.pt5.bkapp;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.media.MediaPlayer.OnCompletionListener;
import android.media.MediaPlayer.OnErrorListener;
import android.media.MediaPlayer.OnPreparedListener;
import android.os.AsyncTask;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;

import java.io.IOException;

/**
 * The service is itself the completion, error and prepared listener, so these callbacks all act on
 * the single mediaPlayer field.
 */
public class RadioService extends Service implements
OnCompletionListener, OnErrorListener, OnPreparedListener { 
    // debug flag
    private static final boolean DEBUG = false;
   
	// Debugging
    private static final String TAG = "RadioService";
    
    //MediaPlayer object
    private MediaPlayer mediaPlayer;
    
    //Notification manager
    private NotificationManager mNM;
    
    // Preferences
    private SharedPreferences prefs;
    /**
     * The editor is created once in onCreate and reused for every preferences write.
     */
    private SharedPreferences.Editor editor;
    
    @Override
    public void onCreate() {
        super.onCreate();
        debug("onCreate");
        // The player lives from onCreate until onDestroy, so every start request reuses this one
        // instance.
        mediaPlayer = new MediaPlayer();
        mediaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
        prefs = this.getSharedPreferences(Constants.PREF_FILE, Context.MODE_PRIVATE);
        editor = prefs.edit();
        debug("mediaPlayer created");
        mNM = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
    }

    @Override
    public void onDestroy() {
        debug("onDestroy, release media player");
        mediaPlayer.reset();
        mediaPlayer.release();
        Intent result = new Intent(Constants.ACTION_RADIO_RESULT);
	    result.putExtra(Constants.RADIO_RESULT, Constants.STATUS_RADIO_SERVICE_FINISH);
	    LocalBroadcastManager.getInstance(this).sendBroadcast(result);
	    
	    // Cancel the persistent notification.
	    mNM.cancel(R.string.radio_playing);
	    
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        debug("onBind");
        return null;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
    	
        // Because of START_STICKY, the system may restart the service with a null intent. That
        // case, like an intent without the URL extra, only logs and leaves any current playback as
        // it is.
        if (intent != null && intent.hasExtra(Constants.EXTRA_RADIO_URL)) {
            String url = intent.getExtras().getString(Constants.EXTRA_RADIO_URL);
            debug("starting Radio Player Task with URL: " + url);
            updateRadioPreferences(true, url);
            // A player that already holds a stream goes back to Idle before it takes the new URL.
            mediaPlayer.reset();
            // Setting the source and preparing run on the AsyncTask worker thread, so
            // onStartCommand returns before preparation finishes.
            new Player().execute(url);
            // Display a notification about us starting.  We put an icon in the status bar.
            showNotification();
        } else {
            Log.e(TAG, "Received Radio Service Intent without Radio URL");
        }
        // We want the service to continue running until it is explicitly
        // stopped, so return sticky.
        return START_STICKY;
    }
    
    /**
     * The Boolean result only says whether prepareAsync was reached, not whether the stream is
     * ready. Readiness is reported later through onPrepared.
     */
    class Player extends AsyncTask<String, Void, Boolean> {
		
    	@Override
		protected void onPreExecute() {
			super.onPreExecute();
		}

		@Override
		protected Boolean doInBackground(String... params) {
			   Boolean prepared = false;
				try {     
					debug("Player params = " + params[0]);
					// setDataSource needs the Idle state, which onStartCommand's reset gives. An
					// IllegalStateException sends status 9 and stops the service.
					mediaPlayer.setDataSource(params[0]);
					mediaPlayer.setOnCompletionListener(RadioService.this);
					mediaPlayer.setOnPreparedListener(RadioService.this);
					mediaPlayer.setOnErrorListener(RadioService.this);
					// prepareAsync returns at once, and the player later calls onPrepared or
					// onError on the service.
					mediaPlayer.prepareAsync();
					prepared = true;
				} catch (IllegalArgumentException e) {
					Log.e(TAG, "MediaPlayer prepare, IllegalArgument " + e.getMessage());
					e.printStackTrace();
					prepared = false;
					// sendStatus runs here on the worker thread: it broadcasts the failure, clears
					// the playing flag and stops the service, whose onDestroy releases the player.
					sendStatus(Constants.STATUS_MP_PREPARE_FAIL_IA);
				} catch (SecurityException e) {
					Log.e(TAG, "MediaPlayer prepare, SecurityException " + e.getMessage());
					e.printStackTrace();
					prepared = false;
					sendStatus(Constants.STATUS_MP_PREPARE_FAIL_SE);
				} catch (IllegalStateException e) {
					Log.e(TAG, "MediaPlayer prepare, IllegalStateException " + e.getMessage());
					e.printStackTrace();
					prepared = false;
					sendStatus(Constants.STATUS_MP_PREPARE_FAIL_IS);
				} catch (IOException e) {
					Log.e(TAG, "MediaPlayer prepare, IOException " + e.getMessage());
					e.printStackTrace();
					prepared = false;
					sendStatus(Constants.STATUS_MP_PREPARE_FAIL_IO);
				}
			   return prepared;
		}
		
		@Override
		protected void onPostExecute(Boolean result) {
			debug("Player onPostExecute");
			super.onPostExecute(result);
			debug("MediaPlayer Preparation Started " + result);
			// This only logs, because any failure was already broadcast by sendStatus inside
			// doInBackground.
			if (result == true) {
				debug("MediaPlayer prepared successfully");
			}
			else {
				Log.e(TAG, "Media Player prepared failed"); 
			}
		}
		
	}

    @Override
    public void onCompletion(MediaPlayer mp) {
        debug("MediaPlayer onCompletion called");
        // Reaching the end of the stream starts playback again through onPrepared rather than
        // sending a completion status.
        onPrepared(mp);
    }

	/**
	 * Called when preparation finishes, and also from onCompletion. On success it broadcasts
	 * STATUS_MP_SUCCESS and the service keeps running. If start throws, STATUS_RADIO_START_FAILED
	 * goes out and the service stops.
	 */
	@Override
	public void onPrepared(MediaPlayer mp) {
		debug("Media Player Prepared. Starting it");
		try {
			mp.start();
		} catch (IllegalStateException ise) {
			Log.e(TAG, "Media Player failed to start. Exception: " + ise.getMessage());
			sendStatus(Constants.STATUS_RADIO_START_FAILED);
			return;
		}
		debug("Media Player Started successfully");
		
		Intent result = new Intent(Constants.ACTION_RADIO_RESULT);
	    result.putExtra(Constants.RADIO_RESULT, Constants.STATUS_MP_SUCCESS);
	    LocalBroadcastManager.getInstance(this).sendBroadcast(result);
	}

	@Override
	public boolean onError(MediaPlayer mp, int what, int extra) {
		// For the three listed codes, the player is reset and what itself is sent as the status,
		// so receivers get the raw error code, e.g. MEDIA_ERROR_SERVER_DIED, and the service
		// stops. Any other code returns false, and MediaPlayer then calls onCompletion, which
		// tries to start playback again.
		switch(what) {
		case MediaPlayer.MEDIA_ERROR_SERVER_DIED:
			Log.e(TAG, "MEDIA_ERROR_SERVER_DIED. extra = " + extra);
			break;
		case MediaPlayer.MEDIA_ERROR_UNKNOWN:
			Log.e(TAG, "MEDIA_ERROR_UNKNOWN. extra = " + extra);
			break;
		case MediaPlayer.MEDIA_ERROR_NOT_VALID_FOR_PROGRESSIVE_PLAYBACK:
			Log.e(TAG, "MEDIA_ERROR_NOT_VALID_FOR_PROGRESSIVE_PLAYBACK. extra = " + extra);
			break;
		default:
			Log.e(TAG, "MediaPlayer Error Code " + what + " extra = " + extra);
			return false;
		}
		mp.reset();
		sendStatus(what);     
		return true;
	}
	
    /**
     * Every status sent here stops the service. The playing flag and URL are cleared for every
     * status except STATUS_MP_COMPLETED and STATUS_RADIO_NO_URL, which leave the stored
     * preferences untouched.
     */
    public void sendStatus(int status) {
    	debug("sendStatus: " + status);
		Intent result = new Intent(Constants.ACTION_RADIO_RESULT);
		result.putExtra(Constants.RADIO_RESULT, status);
		LocalBroadcastManager.getInstance(this).sendBroadcast(result);
		if (status != Constants.STATUS_MP_COMPLETED && status != Constants.STATUS_RADIO_NO_URL) {
			debug("Setting PREF_RADIO_STARTED = FALSE");
			updateRadioPreferences(false, null); // Set prefs
		}
		stopSelf();
	}
    
    /**
     * Show a notification while this service is running.
     */
    private void showNotification() {
    	debug("show radio notification");
        CharSequence text = getText(R.string.radio_playing);

        // The PendingIntent to launch our activity if the user selects this notification
        PendingIntent contentIntent = PendingIntent.getActivity(this, 0,
                new Intent(this, BKRadioActivity.class), PendingIntent.FLAG_UPDATE_CURRENT);

        Notification notification = new NotificationCompat.Builder(this)
        		.setContentText(text)
        		.setContentTitle(getText(R.string.app_name))
        		.setSmallIcon(R.drawable.bk)
        		.setOnlyAlertOnce(true)
        		.setAutoCancel(false)
        		.setOngoing(true)
        		.setContentIntent(contentIntent)
        		.build();

        // Send the notification.
        mNM.notify(R.string.radio_playing, notification);
    }
    
    /**
     * commit writes synchronously on the calling thread: the main thread when called from
     * onStartCommand, or the worker thread when called from doInBackground. A null url removes the
     * stored URL key.
     */
    public void updateRadioPreferences(boolean status, String url) {
		debug("commiting Radio Preferences; playing = " + status + " url = " + (url == null ? "null" : url));
		// Commit
		editor.putBoolean(Constants.PREF_RADIO_STARTED, status);
		editor.putString(Constants.PREF_RADIO_URL, url);
		editor.commit();
	}
    
    /**
     * DEBUG is a compile-time false, so no debug message is logged in this build.
     */
    private void debug(String msg) {
    	if (DEBUG == true) {
    		Log.d(TAG, msg);
    	}
    }
}
