/*
 * Shows the songs page in a WebView with zoom controls and a transparent background, loading
 * Constants.bk_songs_path only when the device is online and showing a toast otherwise. An advert
 * task fills the songs advert image, and onDestroy cancels it and its nested image task if they
 * are still running.
 */
package com.pt5.bkapp;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.MediaController;
import android.widget.Toast;

public class BkSongs extends Activity {
	
	private WebView websongs;
	private String TAG = "BkSongs"; 
	MediaController mc;
	private AdvertLinkTask adLinkTask;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.bksongs);
		     
	    websongs = (WebView)findViewById(R.id.webViewSongs);
	    WebSettings websetsongs = websongs.getSettings();
	    websetsongs.setBuiltInZoomControls(true);
	    websongs.setBackgroundColor(Color.TRANSPARENT);
	    websongs.setWebViewClient(new Webclient());
		
	    // add media controller
    	mc = new MediaController(this);
    	mc.setAnchorView(websongs);

	   
    	// The page is loaded only here, so without a network the WebView stays empty until the
    	// activity is created again.
    	if(BKAppUtils.isConnectingToInternet(getApplicationContext()))
		{
	      websongs.loadUrl(Constants.bk_songs_path);
		}
	    else
		{
			Toast.makeText(getApplicationContext(), "Internet connectivity error. Please enable network!", Toast.LENGTH_SHORT).show();
		}

        adLinkTask = new AdvertLinkTask(BkSongs.this);
        adLinkTask.execute(R.id.songsImageAdvert);
	}
	  @Override
	  protected void onDestroy()
	  {
		  // Only tasks that are still running are cancelled; the link task and the image task it
		  // holds are each checked on their own.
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
		try
		{
			debug("Back button clicked. Finishing SongsActivity");
		    finish();
		}
		catch (ActivityNotFoundException ex)
		{
			Log.e(TAG, "Exception: " + ex.getMessage());
		}
	}

	  @Override
	  public boolean onKeyDown(int keyCode, KeyEvent event) { 
		  // Delegates unchanged, so the back key gets the default handling.
		  return super.onKeyDown(keyCode, event);
	  }
      // To handle click event on songs advert image
      public void onClickSongsAdvertImage(View v)
      {
    	  BKAppUtils.openAdTarget(BkSongs.this);
      }
      
      private void debug(String s)
      {
			// Unlike the slideshow's debug helper, this logs every message.
			Log.d(TAG, s);
      }

}
