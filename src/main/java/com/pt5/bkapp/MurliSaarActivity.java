/*
 * Fetches a text from a server and shows it, streams an audio file through one shared MediaPlayer,
 * and hands the same audio to the system DownloadManager. onCreate starts AccessServer, which
 * stores a leading number from the first line in shared preferences and shows the remaining lines.
 * While the activity is between onStart and onStop, a local connectivity broadcast can start that
 * fetch again. The play button's tag is the play/stop toggle state: MurliAudioTask sets the source
 * and starts asynchronous preparation, onPrepared starts playback and switches the label to stop,
 * and onCompletion or onError reset the player and restore play. audioProgress is shared between
 * MurliAudioTask and these listeners, which close it.
 */
package com.pt5.bkapp;

import android.app.Activity;
import android.app.DownloadManager;
import android.app.ProgressDialog;
import android.content.ActivityNotFoundException;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.URL;
import java.util.List;

/**
 * The activity itself is the completion, error and prepared listener; MurliAudioTask attaches it
 * to the shared player before each preparation.
 */
public class MurliSaarActivity extends Activity implements MediaPlayer.OnCompletionListener,MediaPlayer.OnErrorListener,MediaPlayer.OnPreparedListener {
	
	private static final String  TAG     = "MurliSaarActivity";
	/**
	 * When false, debug() discards every message, so only the Log.e calls produce output.
	 */
	private static final boolean DEBUG  = false;    // set to "false" for releases
	
	private TextView display_message;
	private Button murliPlayButton;
	/**
	 * Created once in onCreate and reused for every play; reset() after a stop or completion
	 * returns it to idle so the next setDataSource is accepted, and only onDestroy releases it.
	 */
	private MediaPlayer mediaPlayer;
	/**
	 * Replaced by each MurliAudioTask constructor; onPrepared and onError dereference it, so they
	 * depend on a task having created it first.
	 */
	private ProgressDialog audioProgress;
	
	private SharedPreferences  prefs;
    /**
     * Used from AccessServer's background thread to store the number read from the text's first
     * line.
     */
    private SharedPreferences.Editor editor;
    /**
     * Kept so onDestroy can cancel it and the adImageTask it holds.
     */
    private AdvertLinkTask adLinkTask;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		
		super.onCreate(savedInstanceState);
		debug("onCreate");
		setContentView(R.layout.murlisaar);
		
		murliPlayButton=  (Button)findViewById(R.id.button_playmurli);
		display_message=(TextView)findViewById(R.id.text_id_murli);

	    prefs = getSharedPreferences(Constants.PREF_FILE, MODE_PRIVATE);
	    editor = prefs.edit();		
	    
		mediaPlayer = new MediaPlayer();
		// The stream type is set before any data source is given to the player.
		mediaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
		
		adLinkTask = new AdvertLinkTask(this);
		adLinkTask.execute(R.id.murliImageAdvert);
				
		// Without a connection only a toast is shown; connChangedReceiver can still load the text
		// later.
		if(BKAppUtils.isConnectingToInternet(MurliSaarActivity.this)){
			new AccessServer().execute("http://www.audio-host.example/a/bk/mobile/mobilemurli/murli.txt?");
		} else {
			Toast.makeText(getApplicationContext(), "Internet Connectivity Error..Please enable network and restart application" , Toast.LENGTH_SHORT).show();
		}			
		
	}
    @Override
    protected void onStart() {
        super.onStart();
        // Paired with the unregister in onStop, so connectivity reloads happen only while the
        // activity is started.
        LocalBroadcastManager.getInstance(this).registerReceiver(connChangedReceiver,
                new IntentFilter(Constants.ACTION_CONN_CHANGE));
    }
    @Override
    protected void onStop() {
        LocalBroadcastManager.getInstance(this).unregisterReceiver(connChangedReceiver);
        super.onStop();
    }	
	
	@Override
	public void onDestroy(){
		// reset before release leaves the player idle, whatever state playback left it in.
		mediaPlayer.reset();
		mediaPlayer.release();
		// Registered by the first download; unregistering a receiver never registered throws.
		try {
			unregisterReceiver(downloadCompleteReceiver);
		} catch(IllegalArgumentException e) {
			debug("download receiver was not registered");
		}
		if(adLinkTask != null){
			// Only tasks in the RUNNING state are cancelled; pending or finished ones are left
			// alone.
			if(adLinkTask.getStatus() == AsyncTask.Status.RUNNING)
				adLinkTask.cancel(true);
			if(adLinkTask.adImageTask != null && adLinkTask.adImageTask.getStatus() == AsyncTask.Status.RUNNING)
				adLinkTask.adImageTask.cancel(true);
		}
		super.onDestroy();
	}
	
	public void onClickBackButton(View v) {

		try {
			
			debug("Back button clicked. Finishing MurliSaarActivity");
		    finish();
		}
		catch (ActivityNotFoundException e) {
		    Log.e("Services Exception: " , "Activity Not Found");
		}
	}	 
		
	public void onClickPlayMurli(View v){
				
		//get Button Tag	
		String currText = (String)murliPlayButton.getTag();
        debug("Murli Play button clicked, tag " + currText );
	    if(getString(R.string.text_play).equals(currText)){

            // Playback is refused while the radio service runs, so the two never play at once.
            if(BKAppUtils.isServiceRunning(getApplicationContext(), Constants.radioService)){
            	//Radio is playing, stop the radio first
				Toast.makeText(getApplicationContext(), "Radio is being played. Please stop radio and then listen to murlisaar" ,Toast.LENGTH_SHORT).show();
            } else if(BKAppUtils.isConnectingToInternet(getApplicationContext())){
            //1. Start / initialize media player	
			new MurliAudioTask().execute("http://www.audio-host.example/a/bk/mobile/mobilemurli/murlisaar.mp3");
            } else {
				Toast.makeText(getApplicationContext(), "Internet Connectivity Error..Please enable network and restart application" , Toast.LENGTH_SHORT).show();            	
            }
	    } else {
			debug("Murli Audio Playing...Stop it");
	    	//Stop the Player
	    	try{
				// stop() throws IllegalStateException if the player was never started, e.g. while
				// still preparing; finally resets it and restores the play label either way.
				mediaPlayer.stop();
				
			} catch(IllegalStateException ise) {
				Log.e(TAG, "Failed to stop mediaPlayer. Error: " + ise.getMessage());
			} finally {
				mediaPlayer.reset();
		        murliPlayButton.setTag(getString(R.string.text_play));
		        murliPlayButton.setText(getString(R.string.text_play));
			}
			
	    }
	}
	
	public void onClickDownloadMurli(View v){

		debug("Murli Download button clicked");
		
		boolean connected = BKAppUtils.isConnectingToInternet(getApplicationContext());
		
		//Are we connected?
		if(connected && isDownloadManagerAvailable(this)){

			DownloadManager.Request request = new DownloadManager.Request(Uri.parse("http://www.audio-host.example/a/bk/mobile/mobilemurli/murlisaar.mp3"));
			request.setDescription(getString(R.string.downloading_murli));
			request.setTitle(getString(R.string.murli_audio));
			
			// The file lands in the public Downloads directory under the name in
			// Constants.murli_mp3_file.
			request.setDestinationInExternalPublicDir(Environment.DIRECTORY_DOWNLOADS, Constants.murli_mp3_file);

			// get download service and enqueue file
			DownloadManager manager = (DownloadManager) getSystemService(Context.DOWNLOAD_SERVICE);
			
			// Registered before enqueue so the completion broadcast for this download reaches it;
			// onDestroy unregisters it.
			registerReceiver(downloadCompleteReceiver, new IntentFilter(DownloadManager.ACTION_DOWNLOAD_COMPLETE));
			debug("download started...");
			// The id returned by enqueue lets the receiver tell this download apart from others.
			downloadRef = manager.enqueue(request);
			Toast.makeText(getApplicationContext(), "Download started..." , Toast.LENGTH_SHORT).show();
		} else {
			Toast.makeText(getApplicationContext(), "Internet Connectivity Error..Please enable network and restart application" , Toast.LENGTH_SHORT).show();
		}
	}

	/**
	 * Holds the id of the most recently enqueued download; it stays 0 until the first enqueue.
	 */
	private long downloadRef;
	
	protected BroadcastReceiver downloadCompleteReceiver = new BroadcastReceiver(){
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			  if (DownloadManager.ACTION_DOWNLOAD_COMPLETE.equals(action)) {
			      // -1 is returned when the extra is missing.
			      long downloadId = intent.getLongExtra(DownloadManager.EXTRA_DOWNLOAD_ID, -1);
			      // Completions of other downloads are ignored, so the toast appears only for the
			      // latest one enqueued here.
			      if(downloadRef == downloadId) {
	                	Toast.makeText(getApplicationContext(),"Download Completed. See Downloads folder" , Toast.LENGTH_SHORT).show();
	                	debug("Download complete!!");
			      }
			  }			
			
		}
	};
	
	// Reloads the murli text once network connectivity is reported back
	protected BroadcastReceiver connChangedReceiver = new BroadcastReceiver(){
		@Override
		public void onReceive(Context context, Intent intent) {
			// Intents without the extra are ignored, and a false result only logs.
			if(intent.hasExtra(Constants.CONNECTIVITY_RESULT)){
				boolean result = intent.getExtras().getBoolean(Constants.CONNECTIVITY_RESULT, false);
				if(result){
					debug("Network connectivity = true");
					new AccessServer().execute("http://www.audio-host.example/a/bk/mobile/mobilemurli/murli.txt?");
				} else {
					debug("Network connectivity = false");
				}
			}
		}
	};

    /**
     * Returns false below API 9. Otherwise it asks the package manager whether the system
     * downloads list activity resolves, and treats any exception as unavailable.
     */
    public static boolean isDownloadManagerAvailable(Context context) {
        try {
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.GINGERBREAD) {
                return false;
            }
            Intent intent = new Intent(Intent.ACTION_MAIN);
            intent.addCategory(Intent.CATEGORY_LAUNCHER);
            intent.setClassName("com.android.providers.downloads.ui", "com.android.providers.downloads.ui.DownloadList");
            List<ResolveInfo> list = context.getPackageManager().queryIntentActivities(intent, PackageManager.MATCH_DEFAULT_ONLY);
            return list.size() > 0;
        } catch (Exception e) {
            return false;
        }
    }	
	
	@Override
	public void onCompletion(MediaPlayer mp) {
		 
		debug("MediaPlayer onCompletion called");
		// Resetting returns the player to idle, which the next setDataSource in MurliAudioTask
		// requires.
		mp.reset();
        murliPlayButton.setTag(getString(R.string.text_play));
        murliPlayButton.setText(getString(R.string.text_play));


	}

	@Override
	public void onPrepared(MediaPlayer mp) {
		debug("Media Player Prepared. Starting it");
		try{
			 // If start throws, the label stays at play; finally closes the loading dialog on both
			 // paths.
			 mp.start();
		     murliPlayButton.setTag(getString(R.string.text_stop));
		     murliPlayButton.setText(getString(R.string.text_stop));		     
		} catch(IllegalStateException ise) {
			Log.e(TAG, "Media Player failed to start. Exception: " + ise.getMessage());
		} finally {
		     if(audioProgress.isShowing())
		    	 audioProgress.cancel();
		}
	}

	@Override
	public boolean onError(MediaPlayer mp, int what, int extra) {
		
		// Only the three listed codes set this to true.
		boolean retVal = false;
		// Returning true marks the error as handled and suppresses onCompletion, so it is called
		// here to reset the player and restore the play label. Unlisted codes return false, so
		// MediaPlayer then calls onCompletion itself. Either way the loading dialog closes.
		switch(what) {
		case MediaPlayer.MEDIA_ERROR_NOT_VALID_FOR_PROGRESSIVE_PLAYBACK:
			Log.e(TAG,"MEDIA_ERROR_NOT_VALID_FOR_PROGRESSIVE_PLAYBACK. extra = " + extra);
			retVal = true;
			break;
		case MediaPlayer.MEDIA_ERROR_SERVER_DIED:
			Log.e(TAG,"MEDIA_ERROR_SERVER_DIED. extra = " + extra);
			retVal = true;
			break;
		case MediaPlayer.MEDIA_ERROR_UNKNOWN:
			Log.e(TAG,"MEDIA_ERROR_UNKNOWN. extra = " + extra);
			retVal = true;
			break;
		default:
			Log.e(TAG,"MediaPlayer Error Code " + what + " extra = " + extra);
		}
		
		if(audioProgress.isShowing())
			audioProgress.cancel();
		if(retVal)
			onCompletion(mp);
		return retVal;
	}
	
	public void onClickMurliAdvertImage(View v){
		BKAppUtils.openAdTarget(this);		
	}
	
	   
	/**
	 * Reads the text line by line in the background. A task runs only once, so every fetch creates
	 * a new instance with its own buffer and dialog.
	 */
	class AccessServer  extends AsyncTask<String,Void,String>{
		private URL url;
		private BufferedReader reader;
		private StringBuffer readbuffer = new StringBuffer();
		private String get_data;
		private String murli_no;
		/**
		 * setCanceledOnTouchOutside(false) in the constructor keeps a tap outside the dialog from
		 * dismissing it while loading.
		 */
		private ProgressDialog progress = new ProgressDialog(MurliSaarActivity.this);
		int index;
		
		public AccessServer(){	
			progress.setCanceledOnTouchOutside(false);			
		}
		
		@Override
		protected void onPreExecute() {
			
		    super.onPreExecute();
		    progress.setMessage("Please Wait While Loading Murli Saar...");
		    progress.show();
		}
		
		@Override
		protected String doInBackground(String... params) {
			
			try {
				url = new URL(params[0]);
				debug("Passed URL : " + params[0]);
				reader = new BufferedReader(new InputStreamReader(url.openStream()));
                // The counter limits the '#' check to the first line; every later line is appended
                // unchanged.
                index  = 0;				
				while(((get_data = reader.readLine()) != null)){
					// First line may carry the murli number before '#'
					if(index == 0 && get_data.indexOf('#') != -1){
						// For a first line "123#Om Shanti", "123" is stored as the int 123 and the
						// rest of that line is dropped. A non-numeric prefix puts the whole line
						// into the text instead.
						murli_no = get_data.substring(0,get_data.indexOf('#'));
						if(murli_no != null){
							debug("murli saar number =" + murli_no);
							if(BKAppUtils.isInteger(murli_no)){
							    // commit writes synchronously, which is acceptable because this
							    // runs on the background thread.
							    editor.putInt(Constants.PREF_MURLISAAR_NUMBER, Integer.parseInt(murli_no));
							    editor.commit();													
						} else {
							Log.e(TAG, "murli number not a number : " + murli_no);							
							readbuffer.append(get_data + Constants.crlf);
						}
						} else {
							Log.e(TAG,"msg number string = null");
						}
					} else {
					     // Each line is stored with Constants.crlf as its line ending.
					     readbuffer.append(get_data + Constants.crlf);
					}
					index++;
				}
				debug("Murlisaar: " + readbuffer.toString() );
			}catch(Exception e){
				Log.e(TAG,"getURL  Error " + e);
				// null makes onPostExecute show the connectivity toast
				return null;
			} finally {
				// The reader is closed on both the success and the failure path; an exception from
				// close is ignored.
				if(reader != null)
					try{
						reader.close();	
					} catch(Exception e) {
						
					}
			}
			// An empty response gives an empty string, not null, so the text view is cleared and
			// no toast is shown.
			return readbuffer.toString();
		}
		@Override
		protected void onPostExecute(String result) {
			
			// The dialog closes before the text or the error toast is shown.
			if(progress.isShowing())
				progress.cancel();
			if(result!=null)
			      display_message.setText(result);
			else
				Toast.makeText(getApplicationContext(), "Internet Connectivity Error..Please enable network" , Toast.LENGTH_SHORT).show();	
		}
	}
	
	/**
	 * Sets the data source and starts asynchronous preparation; its result only says whether
	 * preparation began, not whether it succeeded.
	 */
	class MurliAudioTask extends AsyncTask<String, Void, Integer>{

		int index;
		
		public MurliAudioTask(){	
		    audioProgress = new ProgressDialog(MurliSaarActivity.this);
			audioProgress.setCanceledOnTouchOutside(false);			
		}
		
		@Override
		protected void onPreExecute() {
			
		    super.onPreExecute();
		    audioProgress.setMessage("Please Wait While Loading Murli Saar Audio...");
		    audioProgress.show();
		}
		
		@Override
		protected Integer doInBackground(String... player_params) {
						
			// 2 = preparing, 6 = IOException, 7 = SecurityException, 8 = IllegalArgument, 9 = IllegalState
			int result_code = Constants.STATUS_MP_SUCCESS;
			try {
				debug("Player params = " + player_params[0]);
				// If the player is not idle, for example after a second tap while the first
				// preparation is still running and the label still reads play, this throws
				// IllegalStateException.
				mediaPlayer.setDataSource(player_params[0]);
				mediaPlayer.setOnCompletionListener(MurliSaarActivity.this);
				mediaPlayer.setOnPreparedListener(MurliSaarActivity.this);
				mediaPlayer.setOnErrorListener(MurliSaarActivity.this);
                // prepareAsync returns at once; success or failure arrives later through
                // onPrepared or onError.
                mediaPlayer.prepareAsync();
                result_code = Constants.STATUS_MP_SUCCESS;
			} catch (IllegalArgumentException e) {
				Log.e(TAG, "MediaPlayer prepare, IllegalArgument " + e.getMessage());
				e.printStackTrace();
			    result_code = Constants.STATUS_MP_PREPARE_FAIL_IA;
			} catch (SecurityException e) {
				Log.e(TAG, "MediaPlayer prepare, SecurityException " + e.getMessage());
			    result_code = Constants.STATUS_MP_PREPARE_FAIL_SE;
				e.printStackTrace();
			} catch (IllegalStateException e) {
				Log.e(TAG, "MediaPlayer prepare, IllegalStateException " + e.getMessage());
			    result_code = Constants.STATUS_MP_PREPARE_FAIL_IS;
				e.printStackTrace();
			} catch (IOException e) {
				Log.e(TAG, "MediaPlayer prepare, IOException " + e.getMessage());
			    result_code = Constants.STATUS_MP_PREPARE_FAIL_IO;
				e.printStackTrace();
			} 
			return result_code;
		}
		
		@Override
		protected void onPostExecute(Integer result_code) {
			super.onPostExecute(result_code);
			debug("MediaPlayer Preparation Started " + result_code.intValue());
			// Codes without a case show no toast, but the check below still closes the dialog.
			switch(result_code){
			case Constants.STATUS_MP_SUCCESS:
				debug("MediaPlayer prepared successfully");
				break;
			case Constants.STATUS_MP_PREPARE_FAIL_IA:
				Toast.makeText(getApplicationContext(), "MediaPlayer prepare failed. Illegal Argument" , Toast.LENGTH_SHORT).show();
				break;
			case Constants.STATUS_MP_PREPARE_FAIL_IS:
				Toast.makeText(getApplicationContext(), "MediaPlayer prepare failed. Illegal State" , Toast.LENGTH_SHORT).show();
				break;
			case Constants.STATUS_MP_PREPARE_FAIL_IO:
				Toast.makeText(getApplicationContext(), "MediaPlayer prepare failed. IOException" , Toast.LENGTH_SHORT).show();
				break;
			case Constants.STATUS_MP_PREPARE_FAIL_SE:
				Toast.makeText(getApplicationContext(), "MediaPlayer prepare failed. Security Exception" , Toast.LENGTH_SHORT).show();
				break;
			}
			if(result_code.intValue() != Constants.STATUS_MP_SUCCESS){
				// onPrepared will not come to close the dialog
				if(audioProgress.isShowing())
					audioProgress.cancel();
				Log.e(TAG, "Media Player prepared failed");
			} 
		}			
	}
	/**
	 * Messages reach Log.i only when DEBUG is true.
	 */
	private void debug(String msg){
		if(DEBUG)
			Log.i(TAG,msg);
	}
}
