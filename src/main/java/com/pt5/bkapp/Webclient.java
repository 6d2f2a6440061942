package com.pt5.bkapp;

import android.net.Uri;
import android.webkit.WebView;
import android.webkit.WebViewClient;

public class Webclient extends WebViewClient {

	@Override
	public boolean shouldOverrideUrlLoading(WebView view, String url) {
		Uri uri=Uri.parse(url);
		
		// a url without a host (e.g. mailto:) goes to super
		if(url.equals(uri.getHost()))
		{
			return false;// let the WebView load it
		}
		else{
			return super.shouldOverrideUrlLoading(view, url);// return super returns for all other valid urls.
		}
	}
	
	

}
