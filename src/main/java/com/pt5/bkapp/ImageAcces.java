/*
 * An Activity whose only work is a nested background task that downloads a bitmap sized to stored
 * screen dimensions and shows it in the message image view. The task first shows a progress
 * dialog, fetches the image off the main thread, then closes the dialog. It sets the image, or
 * shows a connectivity toast when the download returns null.
 */
package com.pt5.bkapp;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.util.DisplayMetrics;
import android.util.Log;
import android.widget.ImageView;
import android.widget.Toast;

public class ImageAcces extends Activity {

	public class ImageAccessServer extends AsyncTask<String,Void,Bitmap>{
		private Bitmap map=null;
		private ProgressDialog progress;
		
		int width,height;
	    private DisplayMetrics screenDims = new DisplayMetrics();
		Context ctx;
		
		public ImageAccessServer(){
			progress =new ProgressDialog(ImageAcces.this);
			// Touching outside the dialog does not close it; onPostExecute is what closes it.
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
			
			// Runs on a worker thread; ctx, width and height were set in onPreExecute on the main
			// thread.
			map = BKAppUtils.downloadImage(ctx, params[0],width,height);
			return map;
		}
	
		@Override
		protected void onPostExecute(Bitmap image) {
			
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
	private void debug(String msg){
		Log.d("ImageAccess",msg);
	}
}
