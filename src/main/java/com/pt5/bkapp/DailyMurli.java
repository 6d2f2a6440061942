/*
 * Screen that shows a web page in a zoomable, transparent WebView, with a banner advertisement
 * above it. The page loads only when the connectivity check passes; otherwise a short toast
 * appears and the view stays empty. The advertisement task runs in either case.
 */
package com.pt5.bkapp;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.graphics.Color;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.Toast;

public class DailyMurli extends Activity{
	private String TAG = "BkSongs";
	private WebView webDaily;
	private AdvertLinkTask adLinkTask;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		
		setContentView(R.layout.dailymurli);
		webDaily = (WebView) findViewById(R.id.webViewDailyMurli);
		WebSettings websetsongs = webDaily.getSettings();
        websetsongs.setBuiltInZoomControls(true);
        webDaily.setBackgroundColor(Color.TRANSPARENT);
        webDaily.setWebViewClient(new Webclient());
	
        // Checked once, in onCreate; no connectivity listener is registered here, so the page is
        // not reloaded when the network comes back later.
        if(BKAppUtils.isConnectingToInternet(getApplicationContext())) {
	    	webDaily.loadUrl(Constants.bk_DailyMurli);
	    }
	    else {
	    	Toast.makeText(getApplicationContext(), "Internet connectivity error. Please enable network!", Toast.LENGTH_SHORT).show();
	    }
	    //use common class to retrieve and update top banner advertisements based on inputs from authorizing server
	    adLinkTask = new AdvertLinkTask(this);
	    adLinkTask.execute(R.id.songsImageAdvert);
	}
	public void onClickBackButton(android.view.View v) {
        try {
        	debug("Back button clicked. Finishing MessageActivity");
        	// finish() closes this screen and returns to the previous one on the back stack.
        	finish();
	     } catch (ActivityNotFoundException ex) {
	          Log.e(TAG, "Exception: "+ex.getMessage());
	      }
	}
	public void onClickSongsAdvertImage(View v) {
		BKAppUtils.openAdTarget(this);
	}

	/**
	 * Logs every time it is called, unlike MessageActivity's helper, which is gated by a DEBUG
	 * flag.
	 */
	private void debug(String msg) {
		Log.d(TAG, msg);
	}
}
