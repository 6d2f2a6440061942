/*
 * Runs a looping photo slideshow. onCreate fetches a text list of image paths into the images
 * array, and the play button starts SlideShowImagesTask. That task loads each image from the
 * shared static bitmap cache or downloads it, publishes it to the ImageView, and waits a fixed
 * interval before the next. currentIndex and slideShowrunning are shared between the UI thread and
 * the task's worker thread. Background music plays during the show unless the radio service is
 * already running, and a connectivity broadcast, heard only between onStart and onStop, fetches
 * the list again when the network returns.
 */
package com.pt5.bkapp;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.ActivityNotFoundException;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.media.MediaPlayer;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.Toast;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.URL;
import java.util.Arrays;
import java.util.concurrent.ConcurrentHashMap;

public class BKSlideShowActivity extends Activity implements MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener {
	
	private static final String TAG = "BKSlideShowActivity";

	private ImageView slidingimages;
	/**
	 * Fixed capacity of Constants.MAX_SLIDESHOW_IMAGES; AccessServer fills only the first
	 * image_count slots, and the rest stay null.
	 */
	private String[] images  = new String[Constants.MAX_SLIDESHOW_IMAGES];
	private AdvertLinkTask adLinkTask;
	private Button button_slideimage;
	private SlideShowImagesTask task;

	/**
	 * Index of the next image the show will load, so the image on screen is at currentIndex-1;
	 * written by the worker thread and by onClickPreviousSlideImage.
	 */
	private int currentIndex;
	private MediaPlayer mp;
	private InputStream in2;
	private DisplayMetrics screenDims = new DisplayMetrics();
	/**
	 * Keeps the task's outer loop repeating; cleared by the play button when stopping and by
	 * onCancelled.
	 */
	private boolean slideShowrunning;
	/**
	 * Number of filled slots in images; the play button refuses to start while it is 0.
	 */
	private int image_count = 0;
	private final static boolean DEBUG = false;
	/**
	 * Bitmaps keyed by image URL. Being static, the map outlives this activity, so a later visit
	 * shows cached images without downloading them; reads and writes synchronize on the map
	 * itself.
	 */
	public static ConcurrentHashMap<String, Bitmap> mDrawableCache = new ConcurrentHashMap<String, Bitmap>();
	
	  @Override
	    protected void onCreate(Bundle savedInstanceState) {
	        super.onCreate(savedInstanceState);
	        setContentView(R.layout.slideshow);
	        slidingimages=(ImageView)findViewById(R.id.slidingimage);
	        button_slideimage=(Button)findViewById(R.id.button_slideimage);
	        // The screen size is only logged; downloads are sized by the ImageView instead.
	        this.getWindowManager().getDefaultDisplay().getMetrics(screenDims);
	    	mp=new MediaPlayer();
	    	currentIndex=0;
	    	debug("screenWidth = " + screenDims.widthPixels + ", screenHeight = " + screenDims.heightPixels);
			debug("authenticated = " + BKAppActivity.authenticated);
	        if ((BKAppActivity.authenticated) && BKAppUtils.isConnectingToInternet(BKSlideShowActivity.this))
	        {
		        // The list is fetched only when authenticated and online; otherwise a toast says
		        // which of the two checks failed.
		        new AccessServer().execute(Constants.slide_image_path);
	        }
	        else if (!BKAppActivity.authenticated)
	        {
				 Toast.makeText(getApplicationContext(), "Application not authenticated. Please enable network and restart application", Toast.LENGTH_SHORT).show();
	        }
	        else
			{
				  Toast.makeText(getApplicationContext(), "Internet Connectivity Error. Please Enable Network and restart application", Toast.LENGTH_SHORT).show();
		    }
	        adLinkTask = new AdvertLinkTask(BKSlideShowActivity.this);
	        adLinkTask.execute(R.id.slideImageAdvert);	
	        // Created but not started: an AsyncTask can execute once, so onClickPlaySlideImage
	        // runs it and builds a fresh one after it finishes.
	        task = new SlideShowImagesTask();
	    }
	  
	  
	  @Override
	  protected void onStart()
	  {
		  debug("onStart: registering ACTION_CONN_CHANGE");
		  super.onStart();
		  // Registered here and removed in onStop, so connectivity changes are heard only while
		  // the activity is visible.
		  LocalBroadcastManager.getInstance(this).registerReceiver(connChangedReceiver,
				  new IntentFilter(Constants.ACTION_CONN_CHANGE));
	  }

	  @Override
	  protected void onPause()
	  {
		  debug("onPause");
		  super.onPause();
	  }
	  
	  @Override
	  protected void onResume()
	  {
		  debug("onResume");
		  super.onResume();
	  }

	  
	  @Override
	  protected void onStop()
	  {
		  debug("onStop: unregistering ACTION_CONN_CHANGE");
		  LocalBroadcastManager.getInstance(this).unregisterReceiver(connChangedReceiver);
		  super.onStop();
	  }

	  @Override
	  protected void onDestroy()
	  {
		  debug("onDestroy");
		  // The show's loop would otherwise go on downloading for the dead activity
		  if (!task.isCancelled())
		  {
			  task.cancel(true);
		  }
		  // Release frees the player's native resources; no method may use mp after this.
		  mp.reset();
		  mp.release();
		  // Only ad tasks that are still running are cancelled; the image task held by the link
		  // task is checked on its own.
		  if (adLinkTask != null)
		  {
			  if (adLinkTask.getStatus() == AsyncTask.Status.RUNNING)
			  {
				  adLinkTask.cancel(true);
			  }
			  if (adLinkTask.adImageTask != null)
			  {
				  if (adLinkTask.adImageTask.getStatus() == AsyncTask.Status.RUNNING)
				  {
					  adLinkTask.adImageTask.cancel(true);
				  }
			  }
		  }
		  super.onDestroy();
	  }

	public void onClickBackButton(View view)
	{
		debug("back pressed");
		try
		{
			// cancel(true) interrupts the worker's sleep, so the loop ends at once instead of
			// after the current interval.
			if (!task.isCancelled())
			{
				task.cancel(true);
			}
		    finish();
		}
		catch (ActivityNotFoundException ex)
		{
			Log.e(TAG, "Services Exception: " + ex.getMessage());
		}
	}

	  @Override
	  public boolean onKeyDown(int keyCode, KeyEvent event) { 
		   // Back cancels the show and finishes, then still passes the key on to the default
		   // handling.
		   if (keyCode == KeyEvent.KEYCODE_BACK) { 
				try
				{
					if (!task.isCancelled())
					{
						task.cancel(true);
					}
				    finish();
				}
				catch (ActivityNotFoundException ex)
				{
					Log.e(TAG, "Services Exception: " + ex.getMessage());
				}
		   }
		  return super.onKeyDown(keyCode, event);
	  }
      
      public void onClickPlaySlideImage(View view)
      {
	    	try
	    	{
		    	debug("SlideShowImagesTask status = " + task.getStatus().toString());    	

		    	// A finished or cancelled task cannot execute again, so a new one replaces it and
		    	// the check below then sees PENDING.
		    	if (task.getStatus() == AsyncTask.Status.FINISHED)
		    	{
		    		task = new SlideShowImagesTask();
		    	}
		    	
		    	// PENDING means this click starts the show; any other status means it stops the
		    	// show.
		    	if (task.getStatus() == AsyncTask.Status.PENDING)
		    	{
		    		// Starting needs, in this order, authentication, at least one listed image and
		    		// a network connection; each failed check shows its own toast.
		    		if (!BKAppActivity.authenticated)
			        {
				        debug("authenticated = " + BKAppActivity.authenticated);
						Toast.makeText(getApplicationContext(), "Application not authenticated. Please enable network and restart application", Toast.LENGTH_SHORT).show();
			        }
			        else if (image_count > 0)
			        {
				        if (BKAppUtils.isConnectingToInternet(getApplicationContext()))
				        {
							task.execute();
				        }
				        else
				        {
							Toast.makeText(getApplicationContext(), "Internet Connectivity Error. Please Enable Network and restart application", Toast.LENGTH_SHORT).show();
				        }
			        }
			        else
					{
						Toast.makeText(getApplicationContext(), "No Images Found. Please Enable Internet Connection and restart application", Toast.LENGTH_SHORT).show();				
				    }
		    	}
	    		else
	    		{
		    		// Clearing the flag also ends the outer loop. The button stays disabled until
		    		// onCancelled enables it again, so clicks are ignored while the cancel
		    		// completes.
		    		slideShowrunning = false;
		    		if (!task.isCancelled())
		    		{
						debug("task running. cancelling it");
		    			button_slideimage.setEnabled(false);
		    			task.cancel(true);
		    		}
	    		}
	    	}
	    	catch (ActivityNotFoundException ex)
	    	{
	    		Log.e(TAG, "Display Image Exception: " + ex.getMessage());
	    	}

      }
	
	  public void onClickPreviousSlideImage(View view)
	  {
		  // currentIndex is one past the image on screen: at the first image there is no previous
		  if (currentIndex < 2)
		  {
			  return;
		  }
		  // Example: with images[2] on screen, currentIndex is 3; it becomes 2 and images[1] is
		  // shown, and a running task then loads images[2] next.
		  currentIndex--;
		  synchronized (mDrawableCache)
		  {

			  // Only a cached image is shown; if it is missing, the index still moves back but the
			  // screen does not change.
			  if (mDrawableCache.containsKey(images[currentIndex-1]))
			  {
				  Bitmap image = mDrawableCache.get(images[currentIndex-1]);
				  slidingimages.setImageBitmap(image);
			  }
		  }
	  }
	  
		@Override
		public void onCompletion(MediaPlayer mp)
		{
			  debug("MediaPlayer onCompletion called");
		}

		/**
		 * Known error codes are logged, and the player is reset out of the Error state, returning
		 * true to mark the error handled; any other code is logged and returns false without a
		 * reset.
		 */
		@Override
		public boolean onError(MediaPlayer mp, int what, int extra)
		{

			/* The MediaPlayer has moved to the Error state, must be reset! */
	    	switch(what)
	    	{
	    		case MediaPlayer.MEDIA_ERROR_NOT_VALID_FOR_PROGRESSIVE_PLAYBACK:
	    		{
	        		Log.e(TAG, "MEDIA_ERROR_NOT_VALID_FOR_PROGRESSIVE_PLAYBACK. extra = " + extra);
	        		break;
	    		}
	    		case MediaPlayer.MEDIA_ERROR_SERVER_DIED:
	    		{
	        		Log.e(TAG, "MEDIA_ERROR_SERVER_DIED. extra = " + extra);
	        		break;
	    		}
	    		case MediaPlayer.MEDIA_ERROR_UNKNOWN:
	    		{
	        		Log.e(TAG, "MEDIA_ERROR_UNKNOWN. extra = " + extra);
	        		break;
	    		}
	    		default:
	    		{
	        		Log.e(TAG, "MediaPlayer Error Code " + what + " extra = " + extra);
	        		return false;
	    		}
	    	}
	    	
	    	mp.reset();
			return true;
		}
		
		// To handle click event on Slide show advert image
		public void onClickSlideAdvertImage(View v)
		{
			BKAppUtils.openAdTarget(BKSlideShowActivity.this);
		}

		private void debug(String s)
		{
			if (DEBUG)
			{
				Log.d(TAG, s);
			}
		}

		/**
		 * Downloads the image list from the URL passed to execute and fills images and
		 * image_count, with a progress dialog that a touch outside does not dismiss.
		 */
		class AccessServer extends AsyncTask<String, Void, Void> {
			private URL url;
			private BufferedReader reader;
			String get_url;
			private ProgressDialog progress;
			
			public AccessServer()
			{
		        progress = new ProgressDialog(BKSlideShowActivity.this);
		        progress.setCanceledOnTouchOutside(false);
			}

			@Override
			protected Void doInBackground(String... params) 
			{
				try {
					url = new URL(params[0]);
					debug("Fetching image list from URL : " + params[0]);
					reader = new BufferedReader(new InputStreamReader(url.openStream()));
					// Reads one path per line until the stream ends; blank lines are skipped.
					while((get_url = reader.readLine()) != null) 
					{
						if (get_url.equals("")) continue;
						try
						{
							// Each line carries a trailing character that is dropped
							String imageURL = Constants.parent_site + get_url.substring(0, (get_url.length() - 1));
							// Duplicates are skipped, so fetching the list again after a reconnect
							// only appends URLs not seen before; lines past the array's size are dropped.
							if (image_count < images.length && !Arrays.asList(images).contains(imageURL))
							{
								debug("Image[" + image_count + "] URL = " + imageURL);
								// image_count is increased only after the slot is stored, so it
								// always equals the number of filled slots. Example: a
								// 10-character line keeps its first 9 characters after
								// Constants.parent_site.
								images[image_count++] = imageURL;
							}
						}
						catch (Exception e)
						{
							Log.e(TAG, "Error accessing images list  : " + e.getMessage());
							Toast.makeText(getApplicationContext(), "Error accessing image server", Toast.LENGTH_SHORT).show();
						}
						
					}
				} catch (Exception e) {
					// A failure opening or reading the URL ends the fetch; entries already stored
					// are kept.
					Log.e(TAG, "URL accessing error..." + e.getMessage());
				}
				finally
				{
					// reader stays null if opening the stream failed, so only an opened reader is
					// closed.
					if ((reader != null))
	    	        {
	    	        	try
	    	        	{
	    	        		reader.close();
	    	        	}
	    	        	catch (Exception e)
	    	        	{
	    		           	Log.e(TAG, "Error closing connection.." + e.getMessage());
	    	        	}
	    	        }
				}
				return null;
			}
			@Override
			protected void onPreExecute() {
				super.onPreExecute();
				progress.setMessage("Please Wait While Connecting Server..");
				progress.show();
			}
			@Override
			protected void onPostExecute(Void result)
			{
				// The dialog closes whether or not any image was found; the play button checks
				// image_count later.
				if(progress.isShowing()){
					progress.cancel();
				}
				debug("Image list fetch complete. image_count = " + image_count);
				for (int i=0; i < image_count; i++)
				{
					debug("images_path["+i+"] =" + images[i]);
				}
			}

		}

	// Loops over the image list, loading each image and showing it for 3 seconds
	private class SlideShowImagesTask extends AsyncTask<Void, Bitmap, Boolean> {
		Context ctx;
		/**
		 * ImageView size read in onPreExecute on the UI thread and passed to each download.
		 */
		int width;
		int height;
    	private ProgressDialog progress;

		public SlideShowImagesTask() {
        	// Stays up from the start of the show until the first image is published or the task
        	// ends.
        	progress = new ProgressDialog(BKSlideShowActivity.this);
	        progress.setCanceledOnTouchOutside(false);
		}
		@Override
		protected void onPreExecute()
		{
			super.onPreExecute();
			
			// Set before the worker starts, so its outer loop runs at least once.
			slideShowrunning = true;
			button_slideimage.setText(getString(R.string.text_stop));
			button_slideimage.setEnabled(true);
	
	        progress.setMessage("Loading Image...");
	        progress.show();
	
	        Context appCtx = BKSlideShowActivity.this.getApplicationContext();

	    	// Music starts only when the radio service is not running, so the two do not play over
	    	// each other.
	    	if (!BKAppUtils.isServiceRunning(appCtx, Constants.radioService))
			{
				/*
				 * if radio is not already running then start the bg music
				 */
				try
				{
					// Releases the previous player and replaces it with one created from the
					// bundled track, already prepared and set to loop.
					mp.release();
					mp=MediaPlayer.create(BKSlideShowActivity.this, R.raw.holyland);
		        	mp.setLooping(true);
		        	mp.start();
				}
				catch (IllegalStateException ise)
				{
					Log.e(TAG, "Failed to start background music: IllegalStateException : " + ise.getMessage());
				}
			}

	    	width = slidingimages.getWidth();
	    	height = slidingimages.getHeight();
			ctx = getApplicationContext();
			debug("SlideShowImageTask: pre-execute ImageView size = " + width + "x" + height);
		}

      @Override
      protected Boolean doInBackground(Void... dummy) {

          // The outer loop restarts the list from index 0 after the last image, so the show
          // repeats until slideShowrunning is cleared or the task is cancelled. Example: with
          // image_count 3 it shows images 0, 1 and 2, then 0 again.
          while(slideShowrunning){
        	  while(currentIndex<image_count){
        	      Bitmap image = null;
        	      // The lock covers the lookup together with the download and insert, so
        	      // onClickPreviousSlideImage never reads the map in the middle of an update.
        	      synchronized (mDrawableCache)
        	      {
        	    	  if (mDrawableCache.containsKey(images[currentIndex]))
        	    	  {
        	    		  debug("Image already in cache, URL: " + images[currentIndex]);
        	    		  image = mDrawableCache.get(images[currentIndex]);
        	    	  }
        	    	  else 
        	    	  {
        	    		  debug("Image not in cache, URL: " + images[currentIndex]);
        		    	  image = BKAppUtils.downloadImage(ctx, images[currentIndex], width, height);
        		    	  if (null == image)
        		    	  {
        		    		  Log.e(TAG, "downloadImage returned null ");
        		    		  // A single failed download ends the whole show with the result
        		    		  // false, and onPostExecute then resets the button and the music.
        		    		  return false;
        		    	  }
        		    	  else
        		    	  {
        		    		  mDrawableCache.put(images[currentIndex], image);
        		    	  }
        	    	  }
        	      }
        		  // Advanced before publishing, so while an image is shown, currentIndex already
        		  // points past it.
        		  currentIndex++;
                  if(image!=null)
                  {
    				publishProgress(image);
                    try {
    					// When cancel(true) interrupts this sleep, the exception ends the task,
    					// and onCancelled runs instead of onPostExecute.
    					Thread.sleep(Constants.SLIDE_SHOW_INTERVAL);
    				} catch (Exception e) {
    					Log.e(TAG, "Failed to sleep 3000 ms. Error: " + e.getMessage());
    					return false;
    				}
                  }
                  else
                  {
                	  Log.e(TAG, "Download image returned null");
                  }
        	  }
              currentIndex=0;
          }

        return true;
      }

      @Override
      protected void onProgressUpdate(Bitmap... image) {
		// The first published image closes the loading dialog; later images find it already
		// closed.
		if(progress.isShowing())
		{
			progress.cancel();
		}
              slidingimages.setImageBitmap(image[0]);
        }

		@Override
		protected void onPostExecute(Boolean result)
		{
			// Reached when the loop ends without a cancel, such as after a failed download.
			if (progress.isShowing())
			{
				progress.cancel();
			}
			debug("Post Execute Result " + result.toString() + " taskCancelled = " + (isCancelled()? "TRUE":"FALSE"));
	        button_slideimage.setText(BKSlideShowActivity.this.getString(R.string.text_start));
	        button_slideimage.setEnabled(true);
	        try
	        {
			    // reset returns the player to the Idle state; the next start replaces it only when
			    // the radio service is not running.
			    if (mp.isPlaying())
			    {
					debug("Stopping background music");
			    	mp.stop();
			    	mp.reset();
			    }
	        }
			catch (IllegalStateException ise)
			{
				Log.e(TAG, "Failed to stop mediaPlayer . IllegalStateException : " + ise.getMessage());
			}
			catch (Exception e)
			{
				Log.e(TAG, "Failed to stop mediaPlayer. Exception : " + e.getMessage());				
			}
		}
		@Override
    	protected void onCancelled()
    	{
			debug("slideShowTask onCancelled called");
    		// This will be fired only when cancel() is called on AsyncTask
    		slideShowrunning = false;
	        button_slideimage.setText(BKSlideShowActivity.this.getString(R.string.text_start));
	        button_slideimage.setEnabled(true);
	        try
	        {
			    if (mp.isPlaying())
			    {
					debug("Stopping background music");
			    	mp.stop();
			    	mp.reset();
			    }
			    if (in2 != null)
			    {
			    	debug("closing input stream");
			    	in2.close();
			    }
	        }
			catch (IllegalStateException ise)
			{
				Log.e(TAG, "Failed to stop mediaPlayer . IllegalStateException : " + ise.getMessage());
			}
			catch (IOException ioe)
			{
				Log.e(TAG, "Failed to close input stream " + ioe.getMessage());
			}
			catch (Exception e)
			{
				Log.e(TAG, "Failed to stop mediaPlayer. Exception : " + e.getMessage());				
			}
    	}
	}
	/*This is to monitor connectivity changes*/	
	protected BroadcastReceiver connChangedReceiver = new BroadcastReceiver()
	{
		@Override
	    public void onReceive(Context context, Intent intent)
	    {
			// Only a broadcast carrying the connectivity extra is acted on, and a missing value
			// counts as disconnected.
			if (intent.hasExtra(Constants.CONNECTIVITY_RESULT))
			{
		        boolean result = intent.getExtras().getBoolean(Constants.CONNECTIVITY_RESULT, false);
		        // The list is fetched again only when the network is up and no show is running;
		        // AccessServer skips duplicate URLs, so only new entries are appended.
		        if ((result) && (task.getStatus() != AsyncTask.Status.RUNNING))
		        {
		        	debug("Network connectivity = true");
		        	new AccessServer().execute(Constants.slide_image_path);
		        }
		        else
		        {
		        	debug("Network connectivity = false");
		        }
	        }
	    }
	};
}
