/*
 * Shows the message of the day: a text downloaded from the server and an image sized to the
 * screen, plus a banner advertisement. onCreate fills screenDims and opens the preferences editor
 * before starting both downloads, because the tasks read them. If the device is offline at
 * creation, the downloads are retried when the local connectivity broadcast reports a network,
 * which is received only between onStart and onStop. onDestroy cancels whichever tasks are still
 * running, including the advertisement task's own image task.
 */
package com.pt5.bkapp;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.ActivityNotFoundException;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.URL;

public class MessageActivity extends Activity{
	/**
	 * Filled by getMetrics in onCreate; ImageAccessServer reads its width and height as the target
	 * bitmap size.
	 */
	private DisplayMetrics screenDims = new DisplayMetrics();
	private TextView display_message;
	/**
	 * Shared with AccessServer, which writes the message number through it from its worker thread.
	 */
	private SharedPreferences.Editor editor;
	private SharedPreferences prefs;
	private static final String TAG = "MessageActivity";
	private static final boolean DEBUG = false;
	private AdvertLinkTask adLinkTask;
	private AccessServer messageTask;
	private ImageAccessServer imageTask;
	
	/* local broadcast to receive connectivity change results
	 * carries a boolean result
	 */
	protected BroadcastReceiver connChangedReceiver = new BroadcastReceiver() {
		
		@Override
		public void onReceive(Context context, Intent intent) {
			// Intents without the extra are ignored. A true result starts new task instances,
			// because an AsyncTask can be executed only once.
			if(intent.hasExtra(Constants.CONNECTIVITY_RESULT)) {
				boolean result = intent.getExtras().getBoolean(Constants.CONNECTIVITY_RESULT, false);
				if(result == true) {
					debug("Network connectivity = true");
					messageTask = new AccessServer();
					messageTask.execute(Constants.message_path);
					imageTask = new ImageAccessServer();
					imageTask.execute(Constants.message_image_path);
				}
				else
					debug("Network connectivity = false");
			}
			
		}
	};
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		
		super.onCreate(savedInstanceState);
		
		setContentView(R.layout.message);
		display_message= (TextView)findViewById(R.id.text_id_message);

		prefs = getSharedPreferences(Constants.PREF_FILE, Context.MODE_PRIVATE);
		editor = prefs.edit();

		// Must run before any ImageAccessServer starts; otherwise the image would be requested
		// with DisplayMetrics' default zero dimensions.
		getWindowManager().getDefaultDisplay().getMetrics(screenDims);

		if(BKAppUtils.isConnectingToInternet(this)) {
			messageTask = new AccessServer();
			messageTask.execute(Constants.message_path);
			imageTask = new ImageAccessServer();
			imageTask.execute(Constants.message_image_path);
		}
		else {
				Toast.makeText(getApplicationContext(), "Internet Connectivity Error..Please enable network and restart application", 
						Toast.LENGTH_SHORT).show();
		}
		//use common class to retrieve and update top banner advertisements based on inputs from authorizing server
	    adLinkTask = new AdvertLinkTask(this);
	    adLinkTask.execute(R.id.messageImageAdvert);
	}

	public void onClickBackButton(android.view.View v) {
        try {
        	debug("Back button clicked. Finishing MessageActivity");
        	finish();
	     } catch (ActivityNotFoundException ex) {
	          Log.e(TAG, "Exception: "+ex.getMessage());
	      }
	}
	
	@Override
	protected void onStart() {
		super.onStart();
		// Registered only while the screen is started, so connectivity reports that arrive while
		// it is stopped trigger no retry.
		LocalBroadcastManager.getInstance(this).registerReceiver(connChangedReceiver,
				new IntentFilter(Constants.ACTION_CONN_CHANGE));
	}
	
	@Override
	protected void onStop() {
		LocalBroadcastManager.getInstance(this).unregisterReceiver(connChangedReceiver);
		super.onStop();
	}
	
	@Override
    protected void onDestroy() {
    	// Only running tasks are cancelled; cancel(true) also interrupts the worker thread.
    	if(messageTask != null && messageTask.getStatus() == AsyncTask.Status.RUNNING)
    		messageTask.cancel(true);
    	// The image task's dialog is dismissed before cancelling, because onPostExecute will not
    	// run to close it after cancel.
    	if(imageTask != null && imageTask.getStatus() == AsyncTask.Status.RUNNING) {
    		if(imageTask.progress.isShowing())
    			imageTask.progress.dismiss();
    		imageTask.cancel(true);
    	}
    	if(adLinkTask != null) {
    		if(adLinkTask.getStatus() == AsyncTask.Status.RUNNING) {
    			adLinkTask.cancel(true);
    		}
    		// The advertisement task's nested image task is a separate AsyncTask, so it has to be
    		// cancelled on its own.
    		if(adLinkTask.adImageTask != null) {
    			if(adLinkTask.adImageTask.getStatus() == AsyncTask.Status.RUNNING)
    				adLinkTask.adImageTask.cancel(true);
    		}
    	}	
    	super.onDestroy();
    }
    
	public void onClickMessageAdvertImage(View v) {
		BKAppUtils.openAdTarget(this);
	}
	
	/**
	 * Reads the message file line by line. A first line such as "42#Hello" stores 42 as the
	 * message number and leaves that whole line out of the text. If the part before '#' is not an
	 * integer, or the line has no '#', the line is kept as text. Every later line is appended
	 * followed by CRLF.
	 */
	class AccessServer extends AsyncTask<String, Void, String> {

		
		private URL url;
		private BufferedReader reader = null;

		private String get_data;
		private String msg_no;
		private int index;
		
		private StringBuffer readbuffer = new StringBuffer();
		@Override
		protected String doInBackground(String... params) {
			
			
			try {
				url = new URL(params[0]);
				reader = new BufferedReader(new InputStreamReader(url.openStream()));
				// Line counter; only index 0 is checked for a number prefix.
				index = 0;
				
				while ((get_data = reader.readLine()) != null) {
					
					if(index ==0) {
						if(get_data.indexOf('#') != -1) {
							msg_no = get_data.substring(0, get_data.indexOf('#'));
							if(msg_no != null) {
								debug("message number ="+msg_no);
								// save the message number to preferences
								if(BKAppUtils.isInteger(msg_no)) {
									editor.putInt(Constants.PREF_MSG_NUMBER, Integer.parseInt(msg_no));
									// commit writes to storage synchronously and returns only when
									// done; this code runs on the worker thread, not the UI
									// thread.
									editor.commit();
								}
								else {
									Log.e(TAG,"message number not a number : "+msg_no);
									readbuffer.append(get_data + Constants.crlf);
								}
							}
							else {
								Log.e(TAG,"msg number string = null");
							}
						}
						else {	//append it. even though the server isnt appending the customary number
							readbuffer.append(get_data + Constants.crlf);						
						}
					}
					else {
						readbuffer.append(get_data + Constants.crlf);
					}
					index++;
				}
				debug("Message of the day: "+readbuffer.toString());
			}
			catch (Exception e)
			{
				// Any failure ends the read; null makes onPostExecute show the connectivity toast.
				Log.e(TAG,"Message Error "+e);
				return null;
			}
			finally
			{
				// Closing the reader also closes the URL stream it wraps; errors on close are
				// ignored, so the text that was read is still returned.
				if (reader != null){
					try
					{
						reader.close();
					}
					catch(Exception e){}
				}
			}
			// An empty string when the file holds no text, so onPostExecute then shows empty text.
			return readbuffer.toString();
		}

		@Override
		protected void onPreExecute() {
			
			super.onPreExecute();
		}
		@Override
		protected void onPostExecute(String result) {
			if(result != null){
				display_message.setText(result);
			}
			else{
				
				Toast.makeText(getApplicationContext(), "Internet Connectivity Error..Please enable network",
						Toast.LENGTH_SHORT).show();
	        }
		}
	}
	/**
	 * Same download-and-show flow as the task in ImageAcces, but it reads this activity's filled
	 * screenDims, and onDestroy reaches its progress field to dismiss the dialog.
	 */
	public class ImageAccessServer extends AsyncTask<String,Void,Bitmap> {
		private Bitmap map=null;
		private ProgressDialog progress;

		int width,height;
		Context ctx;

		public ImageAccessServer(){
			// Built with the activity as owner, because a dialog needs an activity window to show
			// in.
			progress =new ProgressDialog(MessageActivity.this);
			progress.setCanceledOnTouchOutside(false);
		}
		@Override
		protected void onPreExecute() {

			super.onPreExecute();
			progress.setMessage("Please Wait While Loading Message Of The Day...");
			progress.show();

			ctx = getApplicationContext();
			height  = screenDims.heightPixels;
			width  = screenDims.widthPixels;
			debug("ImageAccessServer: Pre-execute imageview "+R.id.message_image+" size = "+width+"x"+height);
		}
		@Override
		protected Bitmap doInBackground(String... params) {

			map = BKAppUtils.downloadImage(ctx, params[0],width,height);
			return map;
		}

		@Override
		protected void onPostExecute(Bitmap image) {

			// cancel closes the dialog before the result is shown; a null bitmap leads to the
			// connectivity toast.
			if(progress.isShowing())
				progress.cancel();
			if(image != null){
				debug("returned Bitmap Image");
				ImageView iv = (ImageView)findViewById(R.id.message_image);
				iv.setImageBitmap(image);
			}
			else{

				Toast.makeText(getApplicationContext(), "Internet Connectivity Error..Please enable network",
						Toast.LENGTH_SHORT).show();
			}

		}
	}
	private void debug(String msg) {
		// DEBUG is a compile-time false, so these debug calls log nothing.
		if(DEBUG)
			Log.d(TAG, msg);
	}
}
