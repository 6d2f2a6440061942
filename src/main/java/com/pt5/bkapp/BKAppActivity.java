package com.pt5.bkapp;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.support.v4.content.LocalBroadcastManager;
import android.telephony.TelephonyManager;
import android.util.DisplayMetrics;
import android.util.Log;
import android.widget.Toast;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.URL;

/**
 * Activity to launch BKAPP when the user first runs the app.
 * Perform authentication with user token validation. 
 * Redirect to AuthenticationActivity if the user token 
 * is not authenticated.
 * Else redirect to ServicesActivity to show main page.
 */
public class BKAppActivity extends Activity {

	private static final String TAG = "BKAppActivity";
	private static final boolean DEBUG = false;
	public static boolean authenticated = false; // if user is authenticated
	// store ad image URL from the server
	public static String adURL = null;
	// store ad image URL Target from the server
	public static String adURLTarget = null;
	public static DisplayMetrics screenDims = new DisplayMetrics();
	private SharedPreferences prefs;
	private String get_token;
	private String get_imei;
	private TelephonyManager telephonyManager;
	public AccessServer authTask;

	/**
	 * Called when the activity is first created. This resets the
	 * authentication state, reads the screen dimensions and shows the splash screen.
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {

		debug("onCreate");

		super.onCreate(savedInstanceState);
		// check if user is still authenticated
		authenticated = false;
		// get screen dimensions
		getWindowManager().getDefaultDisplay().getMetrics(screenDims);
		// show Splash Screen
		setContentView(R.layout.splash);
		// Create Timer Delay for Splash Screen for few seconds
		creatingSplashScreen();

	}

	@Override
	protected void onPause() {
		debug("onPause");
		super.onPause();
	}

	@Override
	protected void onResume() {
		debug("onResume");
		super.onResume();
	}

	@Override
	protected void onStart() {
		debug("onStart: registering ACTION_CONN_CHANGE");
		super.onStart();

		// Register a local receiver
		IntentFilter intentFilter = new IntentFilter(Constants.ACTION_CONN_CHANGE);
		LocalBroadcastManager.getInstance(this).registerReceiver(connChangedReceiver,
				intentFilter);
	}

	@Override
	protected void onStop() {
		debug("onStop: unregistering ACTION_CONN_CHANGE");
		// unregister local receiver
		LocalBroadcastManager.getInstance(this).unregisterReceiver(
				connChangedReceiver);
		super.onStop();
	}

	@Override
	protected void onDestroy() {
		debug("onDestroy");
		// stop the authentication server if its still running
		if (authTask != null && authTask.getStatus() == AsyncTask.Status.RUNNING) {
			if (authTask.progress != null && authTask.progress.isShowing()) {
				authTask.progress.dismiss();
			}
			authTask.cancel(true);
		}
		super.onDestroy();
	}

	protected BroadcastReceiver connChangedReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			if (intent.hasExtra(Constants.CONNECTIVITY_RESULT)) {
				boolean connType = intent.getExtras().getBoolean(
						Constants.CONNECTIVITY_RESULT, false);
				if (connType) {
					// network connected
					debug("Network connectivity = true");
					// create first screen
					createFirstScreen();
				}
				else {
					debug("Network connectivity = false");
				}
			}
		}
	};

	/**
	 * Create the splash screen with a few second delay.
	 */
	private void creatingSplashScreen() {
		new CountDownTimer(Constants.SPLASH_SCREEN_TIMEOUT, Constants.SPLASH_SCREEN_INTERVAL) {
			@Override
			public void onTick(long millisUntilFinished) {
			}

			@Override
			public void onFinish() {
				createFirstScreen();

			}
		}.start();

	}

	/**
	 * Check for network connectivity and send new intent to
	 * ServicesActivity after user authentication is successful.
	 */
	private void createFirstScreen() {

		if (this.isFinishing()) {
			debug("Activity finishing..");
			return;
		}
		// Fetching IMEI number of the device
		telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
		get_imei = telephonyManager.getDeviceId();
		debug("IMEI = " + get_imei);

		// Fetching user token from shared preference
		prefs = getSharedPreferences("BkAppPreferences", Context.MODE_PRIVATE);
		get_token = prefs.getString("token", null);
		debug("token = " + get_token);

		if (get_token != null) {
			if (BKAppUtils.isConnectingToInternet(this)) {
				authTask = new AccessServer();
				// connect to server to perform validation if network is
				// available
				authTask.execute("http://www.app-server.example/authbkapp.php?imeino=" + get_imei
						+ "&authcode=" + Uri.encode(get_token) + "&sp=B");
			}
			else {
				if (BKAppUtils.isServiceRunning(this,
						Constants.trafficService)) {
					// start ServicesActivity
					finish();

					Intent initial_intent = new Intent(BKAppActivity.this,
							ServicesActivity.class);
					startActivity(initial_intent);
				} else {
					Toast.makeText(
							getApplicationContext(),
							"Internet Connectivity Error..Please enable network",
							Toast.LENGTH_LONG).show();
					finish();
				}
			}
		} else {
			try {
				//If user token is not found in shared preference
				// Hence, connecting to server with dummy authcode to check if IMEI is registered.
				if (BKAppUtils.isConnectingToInternet(this)) {
					authTask = new AccessServer();
					authTask.execute("http://www.app-server.example/authbkapp.php?imeino=" + get_imei
							+ "&authcode=YOUR_AUTH_CODE&sp=B");
				}
				else {
					if (BKAppUtils.isServiceRunning(this,
							Constants.trafficService)) {
						// start ServicesActivity
						finish();

						Intent initial_intent = new Intent(
								BKAppActivity.this, ServicesActivity.class);
						startActivity(initial_intent);
					} else {
						Toast.makeText(getApplicationContext(),
								"Internet Connectivity Error..Please enable network",
								Toast.LENGTH_LONG).show();
						finish();
					}
				}
			} catch (Exception e) {
				Toast.makeText(getApplicationContext(),
						"Token validity expired", Toast.LENGTH_SHORT).show();
				if (BKAppUtils.isConnectingToInternet(this)) {
					// switch to Authentication page if network is available
					finish();
					Intent initial_intent = new Intent(BKAppActivity.this,
							AuthenticationActivity.class);
					startActivity(initial_intent);
				}
				else {
					if (BKAppUtils.isServiceRunning(this,
							Constants.trafficService)) {
						// move to ServicesActivity directly
						finish();

						Intent initial_intent = new Intent(
								BKAppActivity.this, ServicesActivity.class);
						startActivity(initial_intent);
					} else {
						Toast.makeText(
								getApplicationContext(),
								"Internet Connectivity Error.. Please enable network",
								Toast.LENGTH_LONG).show();
						finish();
					}
				}

			}
		}
	}

	/**
	 * Async task to verify user token validation with server side.
	 * A reply of 1 or a non-integer reply counts as successful authentication;
	 * any other integer sends the user to AuthenticationActivity.
	 */
	class AccessServer extends AsyncTask<String, Void, String> {
		private String get_data = null;
		private URL url;
		private BufferedReader reader;
		private int success;

		public ProgressDialog progress = new ProgressDialog(BKAppActivity.this);

		public AccessServer() {
			progress.setCanceledOnTouchOutside(false);
		}

		@Override
		protected String doInBackground(String... params) {
			try {

				debug("AccessServer Background Start URL = " + params[0]);

				url = new URL(params[0]);
				reader = new BufferedReader(new InputStreamReader(url.openStream()));
				get_data = reader.readLine();

				debug("Background End. Data = " + get_data);
			} catch (Exception e) {
				Log.e(TAG,"Message Error " + e.getMessage());
			} finally {

				if (reader != null) {
					try {
						reader.close();
					} catch (Exception e) {
						Log.e(TAG,"Failed to close reader " + e.getMessage());
					}
				}
			}
			return get_data;
		}

		@Override
		protected void onPreExecute() {
			debug("Splash : Pre-execute");
			super.onPreExecute();
			progress.setMessage(" Authenticating user credentials...");
			progress.show();
		}

		@Override
		protected void onPostExecute(String result) {
			// if the activity is finishing, do nothing
			if (BKAppActivity.this.isFinishing()) {
				debug("Activity Finishing.. return");
				return;
			}

			if (progress.isShowing()) {
				progress.cancel();
			}

			if (result != null) {
				if (BKAppUtils.isInteger(result)) {

					debug("Integer returned on authentication " + result);
					success = Integer.parseInt(result);

					if (success == 1) {
						Toast.makeText(getApplicationContext(),
								"BKAPP Started Successfully...",
								Toast.LENGTH_SHORT).show();
						// Activate user
						authenticated = true;
						debug("authenticated = " + BKAppActivity.authenticated);
						// move to ServicesActivity
						finish();
						debug("BKAPP authentication success. Starting ServicesActivity");
						Intent initial_intent = new Intent(BKAppActivity.this,
								ServicesActivity.class);
						startActivity(initial_intent);

					}
					else {
						// move to AuthenticationActivity so that user can enter
						// a previously provided token if authentication fails
						finish();
						debug("BKAPP authentication fail. Starting AuthenticationActivity");
						Intent initial_intent = new Intent(BKAppActivity.this,
								AuthenticationActivity.class);
						startActivity(initial_intent);
					}
				}
				else {
					debug("Non-Integer returned on authentication " + result);
					Toast.makeText(getApplicationContext(),
							"BKAPP Started Successfully...", Toast.LENGTH_SHORT)
							.show();
					authenticated = true;
					debug("authenticated = " + BKAppActivity.authenticated);
					// move directly to ServicesActivity
					finish();
					debug("BKAPP authentication success. Starting ServicesActivity");

					Intent initial_intent = new Intent(BKAppActivity.this,
							ServicesActivity.class);
					startActivity(initial_intent);
				}
			}
			else {
				Toast.makeText(getApplicationContext(),
						"Internet Connectivity Error..Please enable network",
						Toast.LENGTH_SHORT).show();
				finish();
			}
		}
	}

	private void debug(String msg) {
		if (DEBUG) {
			Log.d(TAG, msg);
		}

	}
}
