/*
 * Downloads a text list of radio stations on a background task, parses each line into a title,
 * stream URL and image URL kept in three parallel vectors, and fills a spinner with the titles
 * behind a placeholder first entry. Picking an entry starts RadioService with that stream URL,
 * shows a buffering dialog and stores the chosen position in shared preferences, so a later list
 * load can restore it while the service runs. The service reports back through a local broadcast
 * that closes the dialog and toasts errors, and a connectivity broadcast reloads the list. The
 * stop button and back on the buffering dialog both stop the service and clear the stored playing
 * state.
 */
package com.pt5.bkapp;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.media.MediaPlayer;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Toast;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.URL;
import java.util.Vector;

/**
 * Fetch Radio Station based on Selection, Manage start/stop of RadioService 
 */
public class BKRadioActivity extends Activity {
	private String TAG = "BKRadioActivity";
	private final boolean DEBUG = false;

	private MySpinner spinner;
	/**
	 * Filled in step by parseRadioURL, so spinner position pos maps to index pos-1 here and in
	 * titles_urls, because position 0 is the placeholder.
	 */
	private Vector<String> titles_urls;
	private Vector<String> radio_urls;
	private Vector<String> images_urls;
	/**
	 * Buffering dialog shown when a station is started; radioResultReceiver closes it when the
	 * service reports a status.
	 */
	private ProgressDialog radioProgress;

	private AdvertLinkTask adLinkTask;

	/**
	 * Spinner entries: index 0 holds the placeholder and indexes 1..n hold the titles.
	 */
	private String array_spinner[];

	private SharedPreferences prefs;
	private SharedPreferences.Editor editor;
	private AccessServer radioTask;
	private Intent radioServiceIntent;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_main);

		prefs = getSharedPreferences(Constants.PREF_FILE,
				Context.MODE_PRIVATE);
		editor = prefs.edit();

		titles_urls = new Vector<String>();
		radio_urls = new Vector<String>();
		images_urls = new Vector<String>();
		
		// The authentication check comes first, so an unauthenticated app without network gets the
		// authentication toast rather than the connectivity one.
		debug("authenticated = " + BKAppActivity.authenticated);
		if (BKAppActivity.authenticated && BKAppUtils.isConnectingToInternet(this)) {
			radioTask = new AccessServer(); 
			radioTask.execute("http://www.stations.example/mobile/mobileradio/streams.txt");	
		} else if (!BKAppActivity.authenticated){
			Toast.makeText(
					getApplicationContext(),
					"Application not authenticated. Please enable network and restart application",
					Toast.LENGTH_SHORT).show();
		} else {
			Toast.makeText(getApplicationContext(),
					"Internet Connectivity Error. Please Enable Network and restart application",
					Toast.LENGTH_SHORT).show();	
		}

		spinner = (MySpinner) findViewById(R.id.spinner);

		// The listener is attached from a posted runnable, which runs after onCreate has returned
		// rather than during it.
		spinner.post(new Runnable() {
			public void run() {
				spinner.setOnItemSelectedListener(new onSpinnerItemSelected());
			}
		});
		
		adLinkTask = new AdvertLinkTask(this);
		adLinkTask.execute(R.id.radioImageAdvert);
		
		// This receiver stays registered for the activity's whole life and is removed in
		// onDestroy, so service results still arrive while the activity is stopped.
		IntentFilter intentFilter = new IntentFilter(
				Constants.ACTION_RADIO_RESULT);
		LocalBroadcastManager.getInstance(this).registerReceiver(
				radioResultReceiver, intentFilter);

		// Back on the buffering dialog stops the service and records "not playing" before closing
		// the dialog, so a station that is still buffering can be abandoned.
		radioProgress = new ProgressDialog(this)
		{
			public void onBackPressed()
			{
				debug("Progress Dialog Back Pressed");
				
				stopService(new Intent(BKRadioActivity.this,	//stop radio service
						RadioService.class));
				
				updateRadioPreferences(false, null);
				super.onBackPressed();
			}
		};
		// Only back or a service result can close the dialog, not a stray touch.
		radioProgress.setCanceledOnTouchOutside(false);

	}

	@SuppressWarnings("deprecation")
	@Override
	protected void onStart()
	{
		debug("onStart");
		super.onStart();
		// Paired with the unregister in onStop, so connectivity changes reload the list only while
		// the activity is visible.
		LocalBroadcastManager.getInstance(this).registerReceiver(connChangedReceiver,
				new IntentFilter(Constants.ACTION_CONN_CHANGE));
	}
	
	@SuppressWarnings("deprecation")
	@Override
	protected void onStop()
	{
		debug("onStop");
		LocalBroadcastManager.getInstance(this).unregisterReceiver(connChangedReceiver);
		super.onStop();
	}

	@SuppressWarnings("deprecation")
	@Override
	protected void onDestroy() {
		debug("onDestroy");
		LocalBroadcastManager.getInstance(this).unregisterReceiver(
				radioResultReceiver);

		titles_urls.removeAllElements();
		radio_urls.removeAllElements();
		images_urls.removeAllElements();

		// The buffering dialog would leak its window once the activity is gone.
		if(radioProgress.isShowing())
			radioProgress.dismiss();

		// The list fetch is cancelled with interruption, and its own dialog is dismissed first for
		// the same window reason as the buffering dialog.
		if(radioTask != null && radioTask.getStatus() == AsyncTask.Status.RUNNING)
		{
			if(radioTask.progress != null && radioTask.progress.isShowing())
				radioTask.progress.dismiss();

			radioTask.cancel(true);
		}
		
		// The advert task may have started a nested image task, which is cancelled separately.
		if(adLinkTask != null)
		{
			if(adLinkTask.getStatus() == AsyncTask.Status.RUNNING)
				adLinkTask.cancel(true);
			
			if(adLinkTask.adImageTask != null && 
					adLinkTask.adImageTask.getStatus() == AsyncTask.Status.RUNNING)
			{
				adLinkTask.adImageTask.cancel(true);
			}
		}

		super.onDestroy();    
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {

		// Back finishes the activity, but the event is still passed on to the default handling.
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			debug("back key pressed");
			finish();
		}

		return super.onKeyDown(keyCode, event);
	}

	public void onClickBackButton(View v) {
		debug("Back Button Clicked");
		finish();
	}

	public void onClickStopButton(View v) {
		debug("Stop Button Clicked");

		{
			stopService(new Intent(this,	//stop radio service
					RadioService.class));
			
			updateRadioPreferences(false, null);
		}
	}
	
	/**
	 * Stores the playing flag together with the stream URL; callers that stop the radio pass false
	 * and null. commit writes synchronously, so the values are saved before the call returns.
	 */
	public void updateRadioPreferences(boolean playing, String url)
	{
		debug("commiting Radio Preferences; playing = " + playing + " url = " + (url == null?"null":url));
		editor.putBoolean(Constants.PREF_RADIO_STARTED, playing);
		editor.putString(Constants.PREF_RADIO_URL, url);
		
		editor.commit();
	}

	public void onClickRadioAdvertImage(View v)
	{
		BKAppUtils.openAdTarget(this);
	}


	//Background task to get and parse list of radio station data	

	class AccessServer extends AsyncTask<String, Void, Void> {
		private URL url;
		private String get_url;
		private BufferedReader reader;
		/**
		 * Spinner position read back from preferences when the service is already running.
		 */
		private int prevRadioIndex = 0;
		/**
		 * Public so onDestroy can dismiss it if the activity goes away mid-fetch.
		 */
		public ProgressDialog progress;


		/**
		 * The dialog is built when the task is created; onCreate and the connectivity receiver
		 * both create a fresh task, since an AsyncTask instance can run only once.
		 */
		public AccessServer() {
			progress = new ProgressDialog(BKRadioActivity.this);
			progress.setCanceledOnTouchOutside(false);
		}


		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			progress.setMessage("Please Wait While Connecting Server...");
			progress.show();
		}

		@Override
		protected Void doInBackground(String... params) {

			try {
				url = new URL(params[0]);

				debug("Passed URL : " + params[0]);

				// Clearing first makes a reload replace the list instead of appending a second
				// copy.
				titles_urls.removeAllElements();
				radio_urls.removeAllElements();
				images_urls.removeAllElements();
				
				reader = new BufferedReader(new InputStreamReader(url.openStream()));
				// Blank lines are skipped. A failure on one line is logged and reading continues,
				// while a network failure ends the loop and keeps whatever was parsed so far.
				while ((get_url = reader.readLine()) != null) {
					if(!get_url.equals("")) {
						debug("ReadLine : " + get_url);

						try {
							//separate Radio URL
							parseRadioURL(get_url);
						} catch (Exception e) {
							Log.e(TAG, "Seperate URL Title Function Error : " + e.getMessage());
						}
					}
				}

			} catch (Exception ex) {
				Log.e(TAG, "Network Error In Getting Radio Statio Titles URL: " + ex.getMessage());
			}
			finally {

				// reader stays null when opening the stream fails, so it is closed only if it was
				// created.
				if (reader != null) {
					try {
						reader.close();
					} catch (Exception ex) {
					}
				}
			}
			return null;
		}


		@Override
		protected void onPostExecute(Void result) {

			if(progress.isShowing())
				progress.cancel();

			//add -- select radio station ---- as the first instance
			array_spinner = new String[radio_urls.size() + 1];
			array_spinner[0] = "-- Select Radio Station --";

			//populate spinner, 1st element = "-- Select Radio Station --" ------>  String: a default title

			for (int i = 0; i < radio_urls.size(); i++) {
				debug("title(" + i + ") = " + titles_urls.elementAt(i));
				array_spinner[i+1] = titles_urls.elementAt(i); //1st element keeps the default title
			}

			ArrayAdapter<String> adapter = new ArrayAdapter<String>(
					BKRadioActivity.this, android.R.layout.simple_spinner_dropdown_item, array_spinner);
			adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
			spinner.setAdapter(adapter);

			//if activity still exists, open the spinner or restore the previous selection
			if(!BKRadioActivity.this.isFinishing())
			{	
				// With no service running, the dropdown opens for a first choice. Otherwise the
				// stored position is reselected; onItemSelected then sees the same position with
				// the service running and leaves playback alone.
				if(!BKAppUtils.isServiceRunning(getApplicationContext(),Constants.radioService))
				{
					debug("spinner.performClick()");
					spinner.performClick();
				} else {
					prevRadioIndex = prefs.getInt(Constants.PREF_LAST_RADIO_INDEX, 0);
					debug("previous radio Index = " + prevRadioIndex);

					spinner.setSelection(prevRadioIndex);
				}
			}
		}

		//parse title, URL, image
		//line format: title & radio URL | image URL

		public void parseRadioURL(String url_title) {
			//tokenize readLine
			debug("tokenize Radio URL: " + url_title);

			//title
			if(url_title.indexOf('&')!= -1) {
				try {
					// A line such as "Name & streamA | imageA" splits on every '&', and only parts
					// [0] and [1] are used. Lines without '&' are ignored entirely.
					String title_link[] = url_title.split("&");

					//take only title, and only when the line also has a URL, so titles stay in step with URLs
					if(title_link[0]!=null && title_link.length > 1 && title_link[1].indexOf('|')!= -1) {
						debug("adding radio title : " + title_link[0]);
						titles_urls.addElement(title_link[0].trim());
					}

					//url
					if(title_link[1].indexOf('|')!= -1) {
						try {
							//img
							String url_img[] = title_link[1].trim().split("\\|");

							//take only url
							if(url_img[0]!=null) {
								debug("adding radio URL: " + url_img[0]);
								radio_urls.addElement(url_img[0].trim());
							}

							// An image is recorded only when a second field exists; a missing one
							// lands in the catch and leaves images_urls shorter than the other
							// vectors.
							if(url_img[1]!=null) {
								debug("adding radio Image: " + url_img[1]);
								images_urls.addElement(url_img[1].trim());
							}

						} catch(Exception ex1) {
							Log.e(TAG, "Exception in getting Radio URL and Image: " + ex1.getMessage());
						}
					}
				} catch(Exception ex2) {
					Log.e(TAG, "Exception in getting Radio Title: " + ex2.getMessage());
				}
			}
		}	
	}

	//Broadcast Listeners


	protected BroadcastReceiver radioResultReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			debug("Received Radio Result");

			if (intent.hasExtra(Constants.RADIO_RESULT)) {
				// A missing status number reads as 0 and falls through to the default case.
				int status = intent.getExtras().getInt(
						Constants.RADIO_RESULT, 0);

				// 5: radio service finished
				if (radioProgress.isShowing() && status != Constants.STATUS_RADIO_SERVICE_FINISH)
				{
					debug("cancelling radio progress");
					radioProgress.cancel();
				}

				switch (status) {
				case MediaPlayer.MEDIA_ERROR_SERVER_DIED:
					Log.e(TAG, "MEDIA_ERROR_SERVER_DIED");
					Toast.makeText(
							getApplicationContext(),
							"ERROR: Radio failed with Error: MEDIA_ERROR_SERVER_DIED",
							Toast.LENGTH_SHORT).show();
					break;

				case MediaPlayer.MEDIA_ERROR_UNKNOWN:
					Log.e(TAG, "MEDIA_ERROR_UNKNOWN ");
					Toast.makeText(
							getApplicationContext(),
							"ERROR: Radio failed with Error: MEDIA_ERROR_UNKNOWN",
							Toast.LENGTH_SHORT).show();
					break;

				case MediaPlayer.MEDIA_ERROR_NOT_VALID_FOR_PROGRESSIVE_PLAYBACK:
					Log.e(TAG, "MEDIA_ERROR_NOT_VALID_FOR_PROGRESSIVE_PLAYBACK");
					Toast.makeText(
							getApplicationContext(),
							"ERROR: Radio failed with Error:  " +"MEDIA_ERROR_NOT_VALID_FOR_PROGRESSIVE_PLAYBACK",
							Toast.LENGTH_SHORT).show();
					break;

				case Constants.STATUS_RADIO_START_FAILED:
					Log.e(TAG, "STATUS_RADIO_START_FAILED");
					Toast.makeText(getApplicationContext(),
							"ERROR: Radio failed to start", Toast.LENGTH_SHORT)
					.show();
					break;

				case Constants.STATUS_MP_PREPARE_FAIL_IO:
					Log.e(TAG, "STATUS_MP_PREPARE_FAIL_IO");
					Toast.makeText(
							getApplicationContext(),
							"ERROR: Radio failed with Error:  " +"STATUS_RADIO_PREPARE_FAIL, IO Error",
							Toast.LENGTH_SHORT).show();
					break;

				case Constants.STATUS_MP_PREPARE_FAIL_SE:
					Log.e(TAG, "STATUS_MP_PREPARE_FAIL_SE");
					Toast.makeText(
							getApplicationContext(),
							"ERROR: Radio failed with Error:  " +"STATUS_RADIO_PREPARE_FAIL, Security Error",
							Toast.LENGTH_SHORT).show();
					break;

				case Constants.STATUS_MP_PREPARE_FAIL_IA:
					Log.e(TAG, "STATUS_MP_PREPARE_FAIL_IA");
					Toast.makeText(
							getApplicationContext(),
							"ERROR: Radio failed with Error:  " +"STATUS_RADIO_PREPARE_FAIL, Invalid Argument",
							Toast.LENGTH_SHORT).show();
					break;

				case Constants.STATUS_MP_PREPARE_FAIL_IS:
					Log.e(TAG, "STATUS_MP_PREPARE_FAIL_IS");
					Toast.makeText(
							getApplicationContext(),
							"ERROR: Radio failed with Error:  " +"STATUS_RADIO_PREPARE_FAIL, Illegal State",
							Toast.LENGTH_SHORT).show();
					break;

				case Constants.STATUS_MP_COMPLETED:
					Log.e(TAG, "STATUS_MP_COMPLETED");
					Toast.makeText(
							getApplicationContext(),
							"Radio Status:  " +"STATUS_RADIO_COMPLETED",
							Toast.LENGTH_SHORT).show();
					break;

				// Success and service finish are logged only; every other status shows a toast.
				case Constants.STATUS_MP_SUCCESS:
					 debug("Radio SUCCESS");
					break;
					
				case Constants.STATUS_RADIO_SERVICE_FINISH:
					 debug("Radio Service finished");
					break;
					
				case Constants.STATUS_RADIO_NO_URL:
					Log.e(TAG, "STATUS_RADIO_NO_URL");
					Toast.makeText(
							getApplicationContext(),
							"ERROR: Radio Service Started with empty URL",
							Toast.LENGTH_SHORT).show();
					break;

				// Codes without a case are shown to the user as their raw number.
				default:
					Log.e(TAG, "Unknown Error " + status);
					Toast.makeText(
							getApplicationContext(),
							"ERROR: Radio failed with Error: "
									+ status, Toast.LENGTH_SHORT).show();
					break;
				}

			}
		}
	};

	protected BroadcastReceiver connChangedReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			// Only a true conn_result triggers a reload, through a new AccessServer since the
			// earlier one cannot run again.
			if (intent.hasExtra("conn_result")) {
				boolean connChanged = intent.getExtras().getBoolean(
						"conn_result", false);
				if (connChanged) {
					debug("Network connectivity = true");
					radioTask = new AccessServer(); 
					radioTask.execute("http://www.stations.example/mobile/mobileradio/streams.txt");	

				} else {
					debug("Network connectivity = false");
				}
			}
		}
	};


	public class onSpinnerItemSelected implements AdapterView.OnItemSelectedListener {

		@Override
		public void onItemSelected(AdapterView<?> parent, View view, int pos,
				long id) {
			// Position of the last station started, used to tell a reselection of the playing
			// station from a new choice.
			int prevRadioIndex = prefs.getInt(Constants.PREF_LAST_RADIO_INDEX, 0);
			debug("spinner item selected: pos = " + pos + " id = " + id + " PREV_INDEX = " + prevRadioIndex );

			// Position 0 is the placeholder and starts nothing.
			if (spinner.getSelectedItemPosition() != 0) {

				// Choosing a different station while one plays stops the old service and clears
				// the stored playing state first.
				if(	BKAppUtils.isServiceRunning(getApplicationContext(),Constants.radioService) &&
						pos != prevRadioIndex) 
				{
					debug("Stopping existing Radio service");
					stopService(new Intent(BKRadioActivity.this,
							RadioService.class));

					updateRadioPreferences(false, null);
				}

				// The same position with the service running means the station is already playing,
				// as happens when onPostExecute restores the selection.
				if(	BKAppUtils.isServiceRunning(getApplicationContext(),Constants.radioService) &&
						pos == prevRadioIndex) {
					debug("This radio station already playing. Nothing to do..");	
				} else if (BKAppUtils.isConnectingToInternet(getApplicationContext())) { 
					// check for Internet status

					// START RADIO SERVICE
					debug("Start Radio Service: Title= " + titles_urls.elementAt(pos-1) + 
							" Radio URL= " + radio_urls.elementAt(pos-1));

					// Position pos reads index pos-1; for example, choosing position 2 plays
					// radio_urls[1].
					radioServiceIntent = new Intent(BKRadioActivity.this,
							RadioService.class);
					radioServiceIntent.putExtra(Constants.EXTRA_RADIO_URL, radio_urls.elementAt(pos-1));
					startService(radioServiceIntent);

					debug("radio progress showing");
					radioProgress.setMessage("Please Wait While Buffering...");
					radioProgress.show();

					debug("commiting radio index : "+ pos + " in shared preferences");
					// The position is stored so a later list load can restore the selection while
					// this service runs.
					editor.putInt(Constants.PREF_LAST_RADIO_INDEX,pos);
					editor.commit();
				} else {
					Toast.makeText(
							getApplicationContext(),
							"Internet Connectivity Error. Please Enable Network",
							Toast.LENGTH_SHORT).show();
				}
			}
		}

		@Override
		public void onNothingSelected(AdapterView<?> arg0) {
			debug("Spinner: Nothing Selected");
		}

	}

	private void debug(String str)
	{
		// DEBUG is a final false, so these messages are never logged unless the constant is
		// changed.
		if(DEBUG)
			Log.v(TAG, str);
	}
}
