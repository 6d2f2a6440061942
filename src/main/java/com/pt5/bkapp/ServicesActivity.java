/*
 * Hosts the main services screen, where each button handler launches another activity and the
 * traffic button starts or stops TrafficControlBKService, with the button's tag string recording
 * which action the next press takes. onCreate sets that tag from whether the service is already
 * running, schedules a repeating broadcast to MessageReceiver, and starts two background tasks:
 * AccessServer fetches the video address into tvurl, which the TV button needs, and AdvertLinkTask
 * fills the advert image view. onDestroy empties the static image caches shared with the slideshow
 * and advert code and cancels the advert tasks if they are still running.
 */
package com.pt5.bkapp;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.NotificationCompat;
import android.util.Log;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageButton;
import android.widget.Toast;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.URL;
import java.util.concurrent.ConcurrentHashMap;

public class ServicesActivity extends Activity {
	private static final boolean DEBUG = false;
	private static final String TAG = "ServicesActivity";
	private SharedPreferences prefs;
	/**
	 * One editor is kept for the activity's life; each write made through it in
	 * onClickTrafficImageButton is followed by commit, which writes synchronously.
	 */
	private SharedPreferences.Editor editor;
    private ImageButton button_trafficcontrol;
    NotificationManager mNM;
    private AdvertLinkTask adLinkTask;
    /**
     * Static, so one map is shared by every instance and outlives any single activity; this is why
     * onDestroy empties it explicitly.
     */
    public static ConcurrentHashMap<String, Bitmap> mAdImageCache = new 
			ConcurrentHashMap<String, Bitmap>();
    /**
     * Video address read by AccessServer; it stays null until that task finishes with a non-empty
     * first line, and onClickTvImageButton checks for null before using it.
     */
    String tvurl;
		
	/** Called when the activity is first created. */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.services);
        
        debug("onCreate");
        
        prefs = getSharedPreferences(Constants.PREF_FILE, 0);
        editor = prefs.edit();
        
        
        ///
        /// Get the service button resource
        ///
        button_trafficcontrol = (ImageButton) findViewById(R.id.imageButtonTraffic);
        mNM = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        // The tag, not the image, is what onClickTrafficImageButton reads to choose between start
        // and stop, so both are set together here to match the service's actual state.
        if (BKAppUtils.isServiceRunning(this, Constants.trafficService)) {
        	debug("Changing button resource to Stop Service");
        	button_trafficcontrol.setTag(getString(R.string.text_stop_trafficcontrol));
        	button_trafficcontrol.setImageResource(R.drawable.stoptrafficbuttonselector);
    	} else {
        	debug("Changing button resource to Start Service");
        	button_trafficcontrol.setTag(getString(R.string.text_start_trafficcontrol));
        	button_trafficcontrol.setImageResource(R.drawable.starttrafficbuttonselector);
    	}

        
        // Request code 1 with FLAG_UPDATE_CURRENT yields the same PendingIntent on every onCreate,
        // and setRepeating replaces any alarm already set for that PendingIntent, so recreating
        // the activity does not stack duplicate alarms; the first broadcast is due at once.
        Intent msgi = new Intent(this, MessageReceiver.class);
		PendingIntent pi = PendingIntent.getBroadcast(this, 1,
				  msgi, PendingIntent.FLAG_UPDATE_CURRENT);
		AlarmManager am = (AlarmManager) getSystemService(Context.ALARM_SERVICE);
		am.setRepeating(AlarmManager.RTC_WAKEUP, System.currentTimeMillis(),
				Constants.MESSAGE_READ_FREQ, pi);
		
		// Runs off the main thread; tvurl is set only later in onPostExecute, so a TV press right
		// after launch can still find it null.
		new AccessServer().execute("http://www.tv-service.example/video.txt");
        // Kept in a field so onDestroy can cancel it together with the image task it holds.
        adLinkTask = new AdvertLinkTask(this);
        adLinkTask.execute(R.id.servicesImageAdvert);
        
        String tstr = "";
        // Build.SERIAL exists from API level 9, hence the check. The string is the serial, then
        // "::" and seven digits, each one a build field's length modulo 10; for example a MODEL of
        // 12 characters adds the digit 2. The result is only logged.
        if (android.os.Build.VERSION.SDK_INT > 8) {
        	tstr += android.os.Build.SERIAL;
        	tstr += "::" + (android.os.Build.PRODUCT.length() % 10) + 
        			(android.os.Build.BOARD.length() % 10) +
        			(android.os.Build.BRAND.length() % 10) +
        			(android.os.Build.CPU_ABI.length() % 10) +
        			(android.os.Build.DEVICE.length() % 10) +
        			(android.os.Build.MANUFACTURER.length() % 10) +
        			(android.os.Build.MODEL.length() % 10);
        	Log.d("Device id",tstr);
        	}
    }
    
    @Override
    protected void onStart() {
    	super.onStart();
    	
    }
    
    @Override
    protected void onStop() {
    	super.onStop();
    	
    }
    
    @Override
    protected void onPause() {
    	super.onPause();
    	
    }
    
	@Override
    protected void onResume() {
    	super.onResume();
    	
    }
	
    @Override
    protected void onDestroy() {
    	debug("onDestroy");
    	//
    	// clear the slideshow cache
    	//
		debug("clearing slideshow hashmap");
		// Each cache is cleared while holding that map's own lock, so the clear does not
		// interleave with other code that synchronizes on the same map.
		synchronized (BKSlideShowActivity.mDrawableCache) {
			BKSlideShowActivity.mDrawableCache.clear();
		}
    	
		//
		// Clear the hashmap for adverts
		//
		synchronized(mAdImageCache) {
			mAdImageCache.clear();
		}
		
		if (adLinkTask != null) {
			// Only a task whose status is RUNNING is cancelled; cancel(true) also interrupts its
			// worker thread.
			if (adLinkTask.getStatus() == AsyncTask.Status.RUNNING) {
				adLinkTask.cancel(true);
			}
			// The image task is a field of the link task, so it can be reached only through
			// adLinkTask.
			if (adLinkTask.adImageTask != null) {
				if (adLinkTask.adImageTask.getStatus() == AsyncTask.Status.RUNNING) {
					adLinkTask.adImageTask.cancel(true);
				}
			}			
		}
    	
    	super.onDestroy();
    }
    
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.activity_main, menu);
        return true;
    }
    
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle item selection
        switch (item.getItemId()) {
            case R.id.traffic_settings:
            	debug("Menu: Traffic Settings Selected");
            	Intent trafficDlgIntent = new Intent(this, TrafficListPageActivity.class);
        		startActivity(trafficDlgIntent);
            	return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }
    
	/** Called when the user clicks the Radio button */
	public void onClickRadioImageButton(View v) {
		// ActivityNotFoundException is caught so that a missing activity shows a short toast
		// instead of ending the app; the other launch handlers below follow the same pattern.
		try {
			Intent initial_intent = new Intent(this,   
					BKRadioActivity.class);      
			startActivity(initial_intent);
			} catch (ActivityNotFoundException ex) {
				Log.e(TAG, "Failed to start BKRadio: Exception: " + ex.getMessage());
				Toast.makeText(getApplicationContext(), "BKRAdio Error...", Toast.LENGTH_SHORT).show();
			}
	}
	
	/** Called when the user clicks the Songs button */
	public void onClickSongsImageButton(View v) {
		try {
			Intent songs_intent = new Intent(this,   
					BkSongs.class);      
			startActivity(songs_intent);
			} catch (ActivityNotFoundException e) {
				Log.e(TAG, "Failed to start BkSongs: Exception: " + e.getMessage());
				Toast.makeText(getApplicationContext(), "BkSongs Error...", Toast.LENGTH_SHORT).show();
			}
	}
	
	/** Called when the user clicks the TV button */
	public void onClickTvImageButton(View v) {
		int currentapiVersion = android.os.Build.VERSION.SDK_INT;
		Log.d("TV class","API level : "+currentapiVersion);
		// The two player packages are tried in order, so if both are installed the first one
		// receives the video.
		String packageName1="com.mxtech.videoplayer.ad";
		String packageName2="com.mxtech.videoplayer.pro";
		Intent intent1 = getPackageManager().getLaunchIntentForPackage(packageName1);
		Intent intent2 = getPackageManager().getLaunchIntentForPackage(packageName2);
	     
	     // Without a fetched address there is nothing to hand to the player
	     if ((intent1 != null || intent2 != null) && tvurl == null)
	     {
	    	 Toast.makeText(getApplicationContext(), "Internet Connectivity Error..Please enable network",
	    			 Toast.LENGTH_SHORT).show();
	     }
	     else if (intent1!= null)
	     {
	         // tvurl is non-null here, because the first branch already catches the null case
	         // whenever either player is installed.
	         Intent i = new Intent(Intent.ACTION_VIEW);
	         i.setData(Uri.parse(tvurl));
	         i.setPackage(packageName1);
	         startActivity(i);
	     }
	     else if(intent2 != null)
	     {
	         Intent i = new Intent(Intent.ACTION_VIEW);
	         i.setData(Uri.parse(tvurl));
	         i.setPackage(packageName2);
	         startActivity(i);
	     }
	     else
	     {
	    	 // Reached only when neither package is installed, whatever tvurl holds; the store
	    	 // details page for the first package is opened in its own task because of
	    	 // FLAG_ACTIVITY_NEW_TASK.
	    	 Toast.makeText(getApplicationContext(),"Please download the MX player to see the video",
	                 Toast.LENGTH_LONG).show();
	    	  
	    	    Intent intent11 = new Intent(Intent.ACTION_VIEW);
	    	    intent11.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
	    	    intent11.setData(Uri.parse("market://details?id=" + packageName1));
	    	    startActivity(intent11);

	    	  }
	      
    	
	    }
	
	/** Called when the user clicks the Message button */
	public void onClickMessageImageButton(View v) {
		try {
			Intent initial_intent = new Intent(this,   
					MessageActivity.class);      
			startActivity(initial_intent);
			} catch (ActivityNotFoundException ex) {
				Log.e(TAG, "Failed to start MessageActivity: Exception: " + ex.getMessage());
				Toast.makeText(getApplicationContext(), "Message Error...", Toast.LENGTH_SHORT).show();
			}
			
	}
	
	/** Called when the user clicks the Photo button */
	public void onClickSlideShowImageButton(View v) {
		try {
			Intent initial_intent = new Intent(this,   
					BKSlideShowActivity.class);      
			startActivity(initial_intent);
			} catch (ActivityNotFoundException ex) {
				Log.e(TAG, "Failed to start BKSlideShowActivity: Exception: " + ex.getMessage());
				Toast.makeText(getApplicationContext(), "BK Image Slideshow Error...", Toast.LENGTH_SHORT).show();
			}		
	}
	
	/** Called when the user clicks the DailyMurli button */
	public void onClickDailyMurliImageButton(View v) {
		try {
			Intent murli_intent = new Intent(this,   
					DailyMurli.class);      
			startActivity(murli_intent);
			} catch (Exception e) {
				e.getMessage();
				Toast.makeText(getApplicationContext(), "Daily Murli Error...", Toast.LENGTH_SHORT).show();
			}
			
	}
	
	/** Called when the user clicks the Traffic button */
	public void onClickTrafficImageButton(View v) {
		// The action follows the tag string: the start tag starts the service, and any other
		// value, null included, takes the stop path.
		String tag = (String)button_trafficcontrol.getTag();
		debug("Traffic Control Button Tag = " + tag);
		if (getString(R.string.text_start_trafficcontrol).equals(tag)) {
			debug("Starting Traffic Control and changing button resource to Stop Service");
			button_trafficcontrol.setTag(getString(R.string.text_stop_trafficcontrol));
			debug("new Tag = " + button_trafficcontrol.getTag());
			button_trafficcontrol.setImageResource(R.drawable.stoptrafficbuttonselector);
			startService(new Intent(this, TrafficControlBKService.class));
			// The flag is committed synchronously before the notification is posted, so the stored
			// state matches the button.
			editor.putBoolean(Constants.PREF_TRAFFICSERVICE_STARTED, true);
        	editor.commit();
        	showNotification();
		} else {
			debug("Stopping Traffic Control and changing button resource to Start Service");
			button_trafficcontrol.setTag(getString(R.string.text_start_trafficcontrol));
			button_trafficcontrol.setImageResource(R.drawable.starttrafficbuttonselector);
			stopService(new Intent(this, TrafficControlBKService.class));
			editor.putBoolean(Constants.PREF_TRAFFICSERVICE_STARTED, false);
	        editor.commit();
	        // Cancels the notification under the same id that showNotification posted it with.
	        mNM.cancel(R.string.service_started);
		}

	}
	

	
	/** Called when the user clicks the Murlisar button */
	public void onClickMurlisarImageButton(View v) {
		try {
			Intent initial_intent = new Intent(this,   
					MurliSaarActivity.class);      
			startActivity(initial_intent);
			} catch (ActivityNotFoundException ex) {
				Log.e(TAG, "Failed to start MurliSaarActivity: Exception: " + ex.getMessage());
				Toast.makeText(getApplicationContext(), "Murli Saar Error...", Toast.LENGTH_SHORT).show();
			}
	}

	
	/** Called when the user clicks the About button */
	public void onClickAboutButton(View v) {
		debug("About button clicked");
		try {
			Intent initial_intent = new Intent(this,   
					AboutAppActivity.class);      
			startActivity(initial_intent);
		} catch (ActivityNotFoundException ex) {
			Log.e(TAG, "Failed to start AboutAppActivity: Exception: " + ex.getMessage());
			Toast.makeText(getApplicationContext(), "About App Activity Error...", Toast.LENGTH_SHORT).show();
		}
	}
	
	public void onClickServicesAdvertImage(View v) {
		BKAppUtils.openAdTarget(this);
	}
	private void showNotification() {
        // The PendingIntent to launch our activity if the user selects this notification
        CharSequence text = getText(R.string.service_started);
        // Request code 0 with FLAG_UPDATE_CURRENT reuses one PendingIntent for this activity, so
        // repeated starts do not create new ones; tapping the notification reopens
        // ServicesActivity.
        PendingIntent contentIntent = PendingIntent.getActivity(this, 0,
                new Intent(this, ServicesActivity.class), PendingIntent.FLAG_UPDATE_CURRENT);
        Notification notification = new NotificationCompat.Builder(this)
        .setContentText(text)
        .setContentTitle(getText(R.string.app_name))
        .setSmallIcon(R.drawable.bk)
        .setContentIntent(contentIntent)
        .build();

        // Send the notification.
        // We use a layout id because it is a unique number.  We use it later to cancel.
        mNM.notify(R.string.service_started, notification);
    }
	
	/**
	 * Fetches a text resource and yields its first line. doInBackground runs off the main thread
	 * and onPostExecute runs on it, so tvurl is written only from the main thread.
	 */
	class AccessServer extends AsyncTask<String,Void,String>
	{
		/**
		 * Holds at most one line; each instance serves a single execute, as AsyncTask allows no
		 * second run.
		 */
		private StringBuffer readbuffer=new StringBuffer();
		private BufferedReader reader;
		private URL url;
		private String get_data,msg_no;
		private int index;
		@Override
		protected String doInBackground(String... params) {	
			// Any exception, such as a malformed URL or a network or I/O failure, is logged and
			// the method falls through to return what was read, usually an empty string.
			try 
			{
				url=new URL(params[0]);
				reader=new BufferedReader(new InputStreamReader(url.openStream()));
				index=0;
				// Only the first line is read and later lines are ignored; a null line, meaning an
				// empty resource, leaves the buffer empty.
				get_data=reader.readLine();
				if(get_data != null)
					readbuffer.append(get_data);
				Log.d("readbuffer", ""+readbuffer);
			} 
			catch (Exception e) 
			{
				Log.e("ServicesActivity", "Message Error "+e );
				
			}
			finally
			{
				// reader stays null if openStream failed, so close is attempted only on an opened
				// stream, and any error from close is ignored.
				if(reader!=null)
				{
					try {
						reader.close();
					} catch (Exception e) {
					}
				}
			}
		return readbuffer.toString();
		}
		
		
		@Override
		protected void onPostExecute(String result) 
		{
			// An empty result means the address could not be read
			if(result !=null && result.length() > 0)
			{
				
				tvurl=result;
			}
		}

}
	
	/**
	 * With DEBUG false nothing is logged, but callers still build their message strings before the
	 * call.
	 */
	private void debug(String msg) {
		if (DEBUG) Log.d(TAG, msg);
	}
}
