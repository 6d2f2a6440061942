package com.pt5.bkapp;

import android.app.Activity;
import android.app.ProgressDialog;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.Window;
import android.view.WindowManager;
import android.widget.MediaController;
import android.widget.Toast;
import android.widget.VideoView;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.URL;

/**
 * Full-screen player that reads a stream address from a text file on a server and then loops that
 * stream.
 */
public class Tv1 extends Activity{
	private String TAG="Tv";
	private ProgressDialog pdialog;
	private VideoView videoview;
	private String tvurl;
	private AccessServer service;
	int count;
	
	boolean ret_value;
	@Override
	protected void onCreate(Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);
		// Window features and flags have to be set before setContentView.
		requestWindowFeature(Window.FEATURE_ACTION_BAR);
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN);
		
		setContentView(R.layout.peaceofmind);
		
		// Keeps the display on while the stream plays.
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		
		int currentapiVersion = Build.VERSION.SDK_INT; 
		Log.d("TV class","API level : " + currentapiVersion);
		
		Log.d(TAG, "onCreate");
		
		tvurl="";
		videoview=(VideoView) findViewById(R.id.videoView2);
		count=1;
		
		pdialog=new ProgressDialog(this);
		pdialog.setTitle("Connecting to server");
		pdialog.setMessage("Resuming...");
		pdialog.setIndeterminate(false);
		pdialog.setCancelable(true);
		
		
		 /*
       * starting the Asynctask class by passing the URL of the file holding the video link
       */
        service=new AccessServer();
        // The fetch runs off the main thread; playback starts from onPostExecute once the address
        // has been read.
        service.execute("http://www.tvstream.example/video.txt");
	}
	
	
	/*
	 * Accessing the streaming video link and playing the video 
	 */
	private boolean playvideo() {
		Log.d("Tv","playvideo method");
		// This runs again on every completion, so the dialog is shown only if it is not already
		// up.
		if(!pdialog.isShowing()){
		pdialog.show();
		}
		try {
		      //setting mediaController
				MediaController mc = new MediaController(this);
				mc.setAnchorView(videoview);
				videoview.setMediaController(mc);
					
					Uri uri = Uri.parse(tvurl);
				   videoview.setVideoURI(uri);
			 
			} catch (Exception e) {
				Log.e("TV", "" + e.getMessage());
				e.printStackTrace();
			}
			videoview.requestFocus();
			// The dialog stays up until the stream is prepared; each replay prepares again and
			// cancels it again.
			videoview.setOnPreparedListener(new MediaPlayer.OnPreparedListener(){

				@Override
				public void onPrepared(MediaPlayer mp) {
					Log.d("count first prepared", ""+count);
					
					if(pdialog.isShowing())
					pdialog.cancel();
					videoview.start();
					
					Toast.makeText(Tv1.this, "Now playing...", Toast.LENGTH_SHORT).show();
					Log.d("Tv", "Now playing video again");
					
				}
				
			});
			
			//error callback handling
			videoview.setOnErrorListener(new MediaPlayer.OnErrorListener(){

				@Override
				public boolean onError(MediaPlayer mp, int what, int extra) {
					Log.e("Tv", "Error playing video");
					Toast.makeText(Tv1.this, "Error playing video!", Toast.LENGTH_SHORT).show();
					Log.e("BkTv", "Error playing video");
			
					// Returning false makes the platform call the completion listener, which calls
					// playvideo and so retries the same address.
					return false;
				}
				
			});
			
			
			//handle video repeat		
			videoview.setOnCompletionListener(new MediaPlayer.OnCompletionListener(){

				@Override
				public void onCompletion(MediaPlayer arg0) {
					playvideo();
				}
				
			});
		return true;
	}
	
	
	
	/*asynctask class for fetching the video link from server*/
	class AccessServer extends AsyncTask<String, Void, String>{
		private BufferedReader reader;
		private String get_data;
		private int index;
		private String msg_no;
		private URL url; 
		private StringBuffer readbuffer=new StringBuffer();

		@Override
		protected String doInBackground(String... params) {
			try {
				/*reading data present in server*/
				url = new URL(params[0]);
				reader = new BufferedReader(new InputStreamReader(url.openStream()));
				
				index=0;
				
				
				/*getting the first line to get_data string*/
				get_data = reader.readLine();
				//storing the data to readbuffer; an empty file leaves it empty
				if(get_data != null)
					readbuffer.append(get_data);
				Log.d("readbuffer", readbuffer+"");
				
			} catch (Exception e) {
				// On any failure the buffer stays empty, so onPostExecute shows the connectivity
				// toast instead of playing.
				Log.e(TAG, "Message Error " + e);
			} finally {
				if (reader != null) {
					try {
						reader.close();
					} catch (Exception e) {

					}
				}
			}

			return readbuffer.toString();
		
		}
		
		
		protected void onPostExecute(String data){
			
			// an empty result means the link could not be read
			if(data!=null && data.length()>0){
				
				//call the method that plays the url
				tvurl=data;
				
					 ret_value=playvideo();
				
			}
			else{
			
				Toast.makeText(getApplicationContext(), "Internet Connectivity Error..Please enable network", Toast.LENGTH_SHORT).show();
				
			}
				
			
		}
	}
	
	
	
	
	/***********************************ONSCREEN MENUS****************************************/
	
	
		@Override
	    public boolean onCreateOptionsMenu(Menu menu)
	    {
	        /** Inflating the current activity's menu with res/menu/playpause.xml */
	        getMenuInflater().inflate(R.menu.playpause, menu);
	        
	        return super.onCreateOptionsMenu(menu);
	    }
		

		@Override
		public boolean onOptionsItemSelected(MenuItem item) {
			// One item switches between pause and play, and its title names the next action.
			if(item.getItemId()==R.id.playpause){
				if(videoview.isPlaying()){
					videoview.pause();
					item.setTitle("Play");
				}
				else{
					videoview.start();
					item.setTitle("Pause"); 
					}
			}
			
			return super.onOptionsItemSelected(item);
		}
	
	    @Override
	    protected void onPause() {
	    	Log.d("Tv", "onPause");
	    	// Playback stops whenever the screen leaves the foreground; onStop and onDestroy
	    	// repeat the same check.
	    	if(videoview.isPlaying())
	    	{
	    		videoview.stopPlayback();
	    	}
	    	super.onPause();
	    }
	    
	   
	    
	    /**
		 * This method is called when the Activity is no longer visible to the user 
		 * 
		 * @see android.app.Activity#onStop()
		 */
		protected void onStop()
		{
			Log.d("Tv", "onStop");
			if(videoview.isPlaying())
	    	{
	    		videoview.stopPlayback();
	    	}
	    	
			super.onStop();
		}
		
	
		@Override
		protected void onDestroy() {
		// A fetch still running would show its dialog on the finished activity
		service.cancel(true);
		if(videoview.isPlaying())
		{
			videoview.stopPlayback();
		}
		super.onDestroy();
		
	}
	
}
