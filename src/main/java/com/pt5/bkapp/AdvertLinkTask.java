/*
 * Downloads an advert description text, parses it into the static BKAppActivity.adURL and
 * adURLTarget fields, then starts a nested task that loads the ad image into an ImageView. The
 * Integer parameter is that view's resource ID. doInBackground returns it unchanged on success, or
 * -1 on failure, so onPostExecute knows which view to fill. The image step goes through the shared
 * ServicesActivity.mAdImageCache, synchronizing on it. Cancelling the outer task also cancels a
 * running image task.
 */
package com.pt5.bkapp;

import android.app.Activity;
import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.util.Log;
import android.widget.ImageView;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.URL;

/*
 * Async task class to get a String into Bkapp that contains link URL of the advertisement.
 * The advertisement link is fetched from the server as a text file; each line
 * holds the ad image URL and its target, separated by '|'.
 * Once parsed, the ad image is loaded into the given ImageView.
 */
class AdvertLinkTask extends AsyncTask<Integer, Void, Integer> {

	private static final String TAG = "AdvertLinkTask";
	private static final boolean DEBUG = false;
	private String get_url;
	private URL url;
	private BufferedReader reader;
	private Activity ctx;
	/**
	 * Null until onPostExecute creates it; it is kept so onCancelled can stop it.
	 */
	public AdvertImageTask adImageTask;

	AdvertLinkTask(Activity context) {
		ctx = context;
	}

	@Override
	protected Integer doInBackground(Integer... params) {
		try {
			// Pass URL of the advertisement text file server side
			url = new URL("http://www.app-server.example/a/bk/mobile/mobileads/advert.txt");
			debug("Fetching advertisement link from URL : http://www.app-server.example/a/bk/mobile/mobileads/advert.txt");

			reader = new BufferedReader(new InputStreamReader(url.openStream()));

			// Every non-empty line is parsed, and later lines overwrite the fields, so the last
			// line containing '|' wins.
			while ((get_url = reader.readLine()) != null) {

				if (get_url.equals("")) {

				} else {
					parseAdURL(get_url);
				}
			}

		} catch (Exception e) {
			Log.e(TAG, "URL accessing error..." + e.getMessage());
			// -1 tells onPostExecute that the fetch failed.
			return -1;
		} finally {
			// Close BufferedReader to avoid memory leak
			if (reader != null) {
				try {
					reader.close();
				} catch (Exception e) {
					Log.e(TAG, "Error closing connection.." + e.getMessage());
				}
			}
		}

		// The view ID is passed straight through to onPostExecute.
		return params[0];
	}

	@Override
	protected void onPostExecute(Integer resID) {

		if (resID != -1) {
			//fetch the Ad image
			if (BKAppActivity.adURL != null) {
				adImageTask = new AdvertImageTask(resID);
				adImageTask.execute(BKAppActivity.adURL);
			} else {
				Log.e(TAG, "onPostExecute: failed to parse ad URL");
			}
		} else {
			Log.e(TAG, "onPostExecute: doInBackground failed");
		}

	}

	@Override
	protected void onCancelled() {
		// Only a task in the RUNNING state is cancelled; a pending or finished task is left alone.
		if (adImageTask != null
				&& adImageTask.getStatus() == AsyncTask.Status.RUNNING) {
			debug("AdvertLinkTask onCancelled: cancelling adImageTask");
			adImageTask.cancel(true);
		}

	}

	/**
	 * Example: the line "a.png | t" is trimmed and split on '|' into "a.png " and " t", which are
	 * trimmed into adURL and adURLTarget. A line without '|' is ignored. For "a.png|", split drops
	 * the trailing empty string, so reading items[1] throws and is caught after adURL has already
	 * been set.
	 */
	public void parseAdURL(String ad_url) {
		String[] items = null;
		// Tokenize the ad URL for image and Title
		debug("AdvertImageTask: tokenize ad_url = " + ad_url);
		if (ad_url.indexOf('|') != -1) {
			try {
				items = ad_url.trim().split("\\|");
				if (items[0] != null) {
					debug("adding ad Image URL : " + items[0].trim());
					BKAppActivity.adURL = items[0].trim();
				}

				if (items[1] != null) {
					debug("adding ad Image Title : " + items[1].trim());
					BKAppActivity.adURLTarget = items[1].trim();
				}
			} catch (Exception e) {
				Log.e(TAG,
						"Exception in parsing AD URL Title: " + e.getMessage());
			}
		}
	}

	private void debug(String msg) {
		if (DEBUG)
			Log.d(TAG, msg);
	}

	class AdvertImageTask extends AsyncTask<String, Void, Bitmap> {

		/**
		 * width and height are read on the UI thread in onPreExecute and used in the background to
		 * size the download. A view not yet laid out reports 0.
		 */
		int resID, height, width;

		AdvertImageTask(int resource) {
			resID = resource;
			debug("AdvertImageTask: resource ID = " + resID);
		}

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			// find the image view
			ImageView image = (ImageView) ctx.findViewById(resID);
			height = image.getHeight();
			width = image.getWidth();
			debug("AdvertImageTask preexecute: ImageView dimensions = " + width
					+ "x" + height);
		}

		@Override
		protected Bitmap doInBackground(String... params) {

			Bitmap b = null;

			if (params[0] != null) {
				debug("AdvertImageTask: Ad Image URL: " + params[0]);

				// The lock is held across the whole download, so concurrent tasks for the same URL
				// wait, and the image is fetched once and then served from the cache.
				synchronized (ServicesActivity.mAdImageCache) {
					if (ServicesActivity.mAdImageCache.containsKey(params[0])) {

						debug("AD Image already in cache");
						b = ServicesActivity.mAdImageCache.get(params[0]);
					} else {
						debug("AD Image not in cache..Downloading");

						b = BKAppUtils.downloadImage(ctx, params[0], width, height);

						// A failed download is not cached, so the next task tries again.
						if (b != null) {
							debug("Adding AD Image to cache");
							ServicesActivity.mAdImageCache
									.put(params[0], b);
						}

					}
				}

			} else {
				Log.e(TAG, "AdvertImageTask: ERROR Image URL = null");

			}

			return b;
		}

		@Override
		protected void onPostExecute(Bitmap image) {

			if (image != null) {
				debug("AdvertImageTask: Advertisement Image returned");
				// The view is looked up again by ID on the UI thread before the bitmap is set.
				ImageView img = (ImageView) ctx.findViewById(resID);
				img.setImageBitmap(image);

			} else {
				Log.e(TAG, "AdvertImageTask: Image = null");
			}
		}

		@Override
		protected void onCancelled() {
			debug("AdvertImageTask onCancelled");
		}
	}

} // AdvertLinkTask ends
