/*
 * Static helpers for the app's Android screens and services: network and running-service checks,
 * integer parsing, image download and opening an advertisement link. downloadImage works in two
 * passes over the same address, each with a fresh stream from getHttpConnection. The first pass
 * reads only the image size to pick a power-of-two sample scale. The second pass decodes a bitmap
 * shrunk by that scale. openAdTarget reads the shared static BKAppActivity.adURLTarget, so it
 * opens whatever address was last stored there.
 */
package com.pt5.bkapp;

import android.app.Activity;
import android.app.ActivityManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.util.Log;
import android.widget.Toast;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLConnection;

public class BKAppUtils {
    
    private static final String TAG = BKAppUtils.class.getSimpleName();
    /**
     * With this false, debug() logs nothing, so every debug call in this class is silent.
     */
    private static final boolean DEBUG = false;
    
    private static void debug(String msg) {
        if (DEBUG) {
            Log.i(TAG, msg);
        }
    }
    
    /**
     * Returns true as soon as any network the system reports is in the CONNECTED state. It returns
     * false when the service or its list is null.
     */
    public static boolean isConnectingToInternet(Context ctx){
        ConnectivityManager connectivity = (ConnectivityManager)ctx.getSystemService(Context.CONNECTIVITY_SERVICE);
        
        if (connectivity != null) {
            NetworkInfo[] info = connectivity.getAllNetworkInfo();
            if (info != null) {
                for(int i=0; i< info.length; i++){
                    if(info[i].getState() == NetworkInfo.State.CONNECTED){
                        return true;
                    }
                }
            }
        }
        return false;
    }
    
    /**
     * Parsing is the test. Strings that Integer.parseInt rejects, such as "12a", "2147483648"
     * (past int range) or null, throw NumberFormatException and give false.
     */
    public static boolean isInteger(String str){
        boolean ret = true;
        try{
            Integer.parseInt(str);
        }catch(NumberFormatException nfe){
            ret = false;
            Log.e(TAG, "isInteger return false");
        }
        return ret;
    }
    
    /**
     * Matches serviceName against each running service's fully qualified class name, so a simple
     * class name never matches. Integer.MAX_VALUE means the list is not capped.
     */
    public static boolean isServiceRunning(Context ctx, String serviceName){
        ActivityManager manager = (ActivityManager) ctx.getSystemService(Context.ACTIVITY_SERVICE);
        
        for(ActivityManager.RunningServiceInfo service : manager.getRunningServices(Integer.MAX_VALUE)){
            if(serviceName.equals(service.service.getClassName())){
                debug(serviceName + " already running");
                return true;
            }
        }
        debug(serviceName + " not running");
        return false;
    }

    /**
     * width and height are the target view size and act as lower bounds for the decoded bitmap.
     * Returns null on any error or when decoding fails.
     */
    public static Bitmap downloadImage(Context ctx, String url, int width, int height) {
        int sampleScale = 1;
        Bitmap bmImage = null;
        BitmapFactory.Options boundsOptions = new BitmapFactory.Options();
        BitmapFactory.Options bmOptions = new BitmapFactory.Options();
        InputStream in = null;
        InputStream in2 = null;
        
        // With this set, the first decode fills only outWidth and outHeight and returns no bitmap,
        // so no full image is loaded in that pass.
        boundsOptions.inJustDecodeBounds = true;
        
        try {
            in = getHttpConnection(ctx, url);
            //Only Decode image bounds and type
            BitmapFactory.decodeStream(in, null, boundsOptions);
            debug("ImageSize = " + boundsOptions.outWidth + " x " + boundsOptions.outHeight +
                    " ImageView Dimensions = " + width  + "x" + height);
            
            // Doubles the scale while halving it again would still cover both target sides.
            // Example: a 1600x1200 image for a 400x300 view goes 1 to 2 (800>=400, 600>=300), then
            // 2 to 4 (400>=400, 300>=300), then stops (200<400). Scale 4 decodes to 400x300.
            while( ((boundsOptions.outWidth/sampleScale)/2 >= width) && 
                    ((boundsOptions.outHeight/sampleScale)/2 >= height)) {
                sampleScale *= 2;
            }
            
            debug("downloadImage sampleScale = " + sampleScale);
            try {
                in.close();
            } catch(IOException ioe) {
                Log.e(TAG, "Failed to close input stream in. Error: " + ioe.getMessage());
            }
            
            bmOptions.inSampleSize = sampleScale;
            // A second connection is opened because the first stream was used up by the bounds
            // pass.
            in2 = getHttpConnection(ctx, url);
            debug("in2 returned");
            bmImage = BitmapFactory.decodeStream(in2, null, bmOptions);
            if(bmImage != null) {
                debug("decodeStream returned bitmap");
                in2.close();
                return bmImage;
            }
            debug("decodeStream returned null");
            in2.close();
            
        } catch (MalformedURLException urle) {
            Log.e(TAG, "Malformed URL " + url + " " +  urle.getMessage());
            urle.printStackTrace();
            return null;
        } catch (Exception e) {
            Log.e(TAG, "Error while opening URL " + url + ". Reason: " + e.getMessage());
            e.printStackTrace();
            return null;
        } finally {
            // in2 is closed again here on every path, including the ones that already closed it.
            if(in2 != null) {
                try {
                    in2.close();
                } catch(IOException ioe) {
                    Log.e(TAG, "Failed to close inputStream in2: " + ioe.getMessage());
                }
            }
        }
        
        return null;
    }

    /**
     * Returns the response body only for HTTP 200. For other codes it disconnects, shows a toast
     * and returns null. Exceptions raised after openConnection are printed and also give null, so
     * callers must allow for a null stream.
     */
    private static InputStream getHttpConnection(Context ctx, String urlString) throws IOException {
        InputStream inputStream = null;
        URL url = new URL(urlString);
        URLConnection conn = url.openConnection();
        try {
            // The cast assumes an http or https address. For any other scheme it throws, which the
            // catch below turns into a null return.
            HttpURLConnection httpConn = (HttpURLConnection) conn;
            httpConn.setRequestMethod("GET");
            httpConn.connect();

            if (httpConn.getResponseCode() == HttpURLConnection.HTTP_OK) {
                inputStream = httpConn.getInputStream();
            } else {
                httpConn.disconnect();
                Toast.makeText(ctx, "Failed to download image. Please check internet connectivity", 
                        Toast.LENGTH_LONG).show();
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        return inputStream;
    }
    
    /**
     * Opens the ad address in whatever app handles ACTION_VIEW. It only shows a toast when no
     * network is connected.
     */
    public static void openAdTarget(Activity ctx) {
        debug("Advertisement Image Clicked");
        if(!isConnectingToInternet(ctx)) {
            Toast.makeText(ctx, "No Internet Connectivity. Please enable Network..", 
                    Toast.LENGTH_SHORT).show();
        } else {
            Intent adsVisitIntent = new Intent(Intent.ACTION_VIEW);
            // If no target has been stored in the shared static field, a fixed default address is
            // used.
            if (BKAppActivity.adURLTarget != null) {
                debug("Opening AD Target URL = " + BKAppActivity.adURLTarget);
                adsVisitIntent.setData(Uri.parse(BKAppActivity.adURLTarget));
            } else {
                debug("Opening default URL = " + "http://www.adhost.example" );
                adsVisitIntent.setData(Uri.parse("http://www.adhost.example"));
            }
            ctx.startActivity(adsVisitIntent);
        }
    }
}
