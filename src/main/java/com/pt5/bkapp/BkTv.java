/*
 * Plays a live RTSP stream full screen in a VideoView while keeping the screen on. playvideo shows
 * a buffering dialog, attaches a MediaController and sets the stream URI. The prepared listener
 * closes the dialog and starts playback, and the error listener closes it and shows a toast. An
 * options menu item toggles pause and play, and onPause, onStop and onDestroy stop playback while
 * it is running.
 */
package com.pt5.bkapp;

import android.app.Activity;
import android.app.ProgressDialog;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.Window;
import android.view.WindowManager;
import android.widget.MediaController;
import android.widget.Toast;
import android.widget.VideoView;

public class BkTv extends Activity {

	private VideoView videoview;
	private String tvurl="rtsp://203.0.113.10:1935/bklive/mpegts.stream";
	
	// Progress Dialog
	private ProgressDialog pdialog;
	private String TAG = "BkTv";
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Window features have to be requested before setContentView; the full-screen flag hides
		// the status bar.
		requestWindowFeature(Window.FEATURE_ACTION_BAR);
	    getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
	                         WindowManager.LayoutParams.FLAG_FULLSCREEN);
		setContentView(R.layout.peaceofmind);
		videoview = (VideoView) findViewById(R.id.videoView2);
		 
		this.getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		Log.d(TAG, "onCreate");
 
		playvideo();
	}
 
	/**
	 * Shows a buffering dialog and starts the video stream
	 * */

	private void playvideo() {
		Log.d("BkTv", "playvideo method");
		pdialog = new ProgressDialog(this);
		pdialog.setTitle("Video Streaming");
		pdialog.setMessage("Buffering...");
		pdialog.setIndeterminate(false);
		// Cancelable, so the back key dismisses the dialog while buffering goes on.
		pdialog.setCancelable(true);
		pdialog.show();
 
		try {
		// Create the MediaController
		MediaController mc = new MediaController(this);
		mc.setAnchorView(videoview);
		videoview.setMediaController(mc);
		// Parse the stream URL
		Uri uri = Uri.parse(tvurl);
		videoview.setVideoURI(uri);
		} 
		catch (Exception e) {
			Log.e("BkTV", "" + e.getMessage());
			e.printStackTrace();
		}
		videoview.requestFocus();
		// Prepare and error callbacks arrive on the UI thread after this method returns, so both
		// listeners are in place before either can fire.
		videoview.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
			// Close the progress bar and play the video
			@Override
			public void onPrepared(MediaPlayer mp) {
				pdialog.dismiss();
				videoview.start();
				Toast.makeText(BkTv.this, "Now playing...", Toast.LENGTH_SHORT)
						.show();
			}
		});
		videoview.setOnErrorListener(new MediaPlayer.OnErrorListener() {
 
			@Override
			public boolean onError(MediaPlayer mp, int arg1, int arg2) {
				pdialog.dismiss();
				Toast.makeText(BkTv.this, "Error playing video!",
						Toast.LENGTH_SHORT).show();
				Log.e("BkTv", "Error playing video");
				// Returning false lets VideoView's own error handling run after this toast.
				return false;
			}
		});
	}
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu)
	{		
		getMenuInflater().inflate(R.menu.playpause, menu);
		return super.onCreateOptionsMenu(menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		if(item.getItemId() != R.id.playpause)
			return super.onOptionsItemSelected(item);

		// Example: a tap while playing pauses the stream and renames the item Play; a second tap
		// resumes it and renames the item Pause.
		if(videoview.isPlaying())
		{
			videoview.pause();
			item.setTitle("Play");
		}
		else
		{
			videoview.start();
			item.setTitle("Pause");
		}
			
		return super.onOptionsItemSelected(item);
	}
	@Override
	protected void onPause() {
		Log.d("BkTv", "onPause");
		// Only a playing stream is stopped; a paused one is left as it is.
		if (videoview.isPlaying()) {
			videoview.stopPlayback();
		}
		super.onPause();
	}
 
	@Override
	protected void onStop() {
		Log.d("BkTv", "onStop");
		if (videoview.isPlaying()) {
			videoview.stopPlayback();
		}
		super.onStop();
	}
	
	@Override
	protected void onDestroy() {
		Log.d("BkTv", "onDestroy");
		if (videoview.isPlaying()) {
			videoview.stopPlayback();
		}
		super.onDestroy();
	}
 
}
