/*
 * Shows a text page whose content is downloaded from a server and appended to a TextView one line
 * at a time as it arrives. onCreate starts the download when connectivity is reported, and
 * otherwise shows a toast. While the activity is started, a local broadcast reporting that the
 * network is connected clears the text and starts a fresh download. AccessServer reads the reply
 * on a background thread and publishes each non-empty line as a progress update for the UI thread
 * to append. It also sets a failed flag that onPostExecute turns into a toast.
 */
package com.pt5.bkapp;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.widget.TextView;
import android.widget.Toast;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.URL;

public class AboutAppActivity extends Activity {

	private static final String TAG = "AboutAppActivity";
	private static final boolean DEBUG = false;
	TextView txt_about;

	/**
	 * Called when the activity is first created. This sets up the layout and
	 * fetches the about text from the server.
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {

		debug("onCreate");

		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.about_page);

		txt_about = (TextView) findViewById(R.id.about_text);

		// AccessServer only appends, so the view must start empty or stale text would stay above
		// the new content.
		txt_about.setText("");

		if (BKAppUtils.isConnectingToInternet(this)) {
			new AccessServer()
					.execute("http://www.app-server.example/a/bk/mobile/about.php?authcode=YOUR_AUTH_CODE");
		} else {
			Toast.makeText(getApplicationContext(), "Internet Connectivity Error...",
					Toast.LENGTH_SHORT).show();
		}

	}

	/**
	 * The receiver is registered only between onStart and onStop. An intent without the
	 * CONNECTIVITY_RESULT extra is ignored, and a false result is only logged.
	 */
	protected BroadcastReceiver connChangedReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			if (intent.hasExtra(Constants.CONNECTIVITY_RESULT)) {
				boolean connType = intent.getExtras().getBoolean(
						Constants.CONNECTIVITY_RESULT, false);
				if (connType) {
					// network connected
					debug("Network connectivity = true");
					// Clearing first keeps a second download from being appended after the text of
					// an earlier one.
					txt_about.setText("");
					new AccessServer()
							.execute("http://www.app-server.example/a/bk/mobile/about.php?authcode=YOUR_AUTH_CODE");
				}
				else {
					debug("Network connectivity = false");
				}
			}
		}
	};

	@Override
	protected void onStart() {
		debug("onStart: registering ACTION_CONN_CHANGE");
		super.onStart();
		// LocalBroadcastManager delivers only broadcasts sent inside this app's process.
		LocalBroadcastManager.getInstance(this).registerReceiver(connChangedReceiver,
				new IntentFilter(Constants.ACTION_CONN_CHANGE));
	}

	@Override
	protected void onStop() {
		debug("onStop: unregistering ACTION_CONN_CHANGE");
		// This matches the registration in onStart, so the receiver cannot touch the views while
		// the activity is stopped.
		LocalBroadcastManager.getInstance(this).unregisterReceiver(connChangedReceiver);
		super.onStop();
	}

	/**
	 * Called when the user click the back button.
	 */
	public void onClickBackButton(View view) {
		debug("back button pressed. finishing about activity");
		finish();
	}

	/**
	 * Takes the URL as its one parameter, publishes text lines as progress and returns no result.
	 */
	class AccessServer extends AsyncTask<String, String, Void> {
		private URL url;
		private BufferedReader reader;
		private String get_url;
		/**
		 * The dialog is created when the task is constructed and is bound to this activity, so a
		 * task must be built while the activity is alive.
		 */
		private ProgressDialog progress = new ProgressDialog(AboutAppActivity.this);
		/**
		 * This is set in doInBackground and read in onPostExecute, which runs only after
		 * doInBackground has returned.
		 */
		private boolean failed;

		public AccessServer() {
			progress.setCanceledOnTouchOutside(false);
		}

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			progress.setMessage("Please Wait While Connecting Server...");
			progress.show();
		}

		@Override
		protected void onPostExecute(Void result) {
			if (progress.isShowing())
				progress.cancel();
			if (failed)
				Toast.makeText(getApplicationContext(), "Internet Connectivity Error..Please enable network",
						Toast.LENGTH_SHORT).show();
		}

		@Override
		protected void onProgressUpdate(String... msg) {
			debug("onProgressUpdate: " + msg[0]);

			// Each update carries one line with Constants.crlf appended, so appending rebuilds the
			// text line by line.
			txt_about.append(msg[0]);
		}

		@Override
		protected Void doInBackground(String... params) {

			try {

				url = new URL(params[0]);
				debug("Passed URL : " + params[0]);

				reader = new BufferedReader(new InputStreamReader(
						url.openStream()));

				// readLine strips the line terminator, which is why a separator is added back
				// before publishing.
				while ((get_url = reader.readLine()) != null) {

					// Empty lines are skipped, so blank lines in the reply never reach the view.
					if (get_url.equals("")) {

					} else {
						debug("ReadLine : " + get_url);
						publishProgress(get_url + Constants.crlf);
					}
				}

			} catch (Exception e) {
				// Any exception, from a malformed URL to a read error, lands here; lines already
				// published stay on screen.
				Log.e(TAG, " Network Error In Getting URL " + e.getMessage());
				failed = true;
			} finally {

				// reader stays null if opening the stream threw; errors on close are ignored.
				if (reader != null) {
					try {
						reader.close();
					} catch (Exception e) {
					}
				}
			}

			return null;
		}

	}

	private void debug(String msg) {
		// DEBUG is a compile-time false constant, so these calls log nothing.
		if (DEBUG)
			Log.d(TAG, msg);
	}

}
