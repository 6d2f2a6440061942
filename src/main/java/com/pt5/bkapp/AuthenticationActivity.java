/*
 * Lets the user enter a token and sends it, with the device ID, to an authentication endpoint. An
 * accepted token is saved in shared preferences, BKAppActivity.authenticated is set and the app
 * moves to ServicesActivity. The click listener reads the device ID, opens the preferences editor
 * and checks that the token is non-empty and that connectivity is reported, then starts
 * AccessServer. AccessServer reads only the first line of the reply in the background, and
 * onPostExecute acts on it. onPostExecute uses the editor and token field set up by the listener,
 * so it depends on the listener having run first.
 */
package com.pt5.bkapp;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.telephony.TelephonyManager;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.URL;

/**
 * Authentication activity to connect to server side using the user token.
 * Pass the IMEI number and user token to server side. A reply of 1 means
 * the token is valid; any other integer means validation failed.
 */
public class AuthenticationActivity extends Activity {

	private static final String TAG = "AuthenticationActivity";
	private static final boolean DEBUG = false;
	private String getimei;
	private EditText get_token;
	/**
	 * Holds the reply parsed as an integer; 1 means accepted.
	 */
	private int success;
	private Button button_start;
	private SharedPreferences prefs;
	private SharedPreferences.Editor editor;
	private TelephonyManager telephonyManager;

	@Override
	protected void onCreate(Bundle savedInstanceState) {

		debug("onCreate");

		super.onCreate(savedInstanceState);
		setContentView(R.layout.authentication);

		// Getting reference to Start button
		button_start = (Button) findViewById(R.id.button_start_app);
		// Getting Reference to editText box
		get_token = (EditText) findViewById(R.id.edit_token);

		// Click Start button Listener
		button_start.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				
				//Fetching IMEI number
				telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
				getimei = telephonyManager.getDeviceId();
				debug("imei = " + getimei);

				//Opening shared preferences
				prefs = getSharedPreferences("BkAppPreferences", Context.MODE_PRIVATE);
				// A new editor is made on each click; onPostExecute writes the token through it.
				editor = prefs.edit();

				// Only an exactly empty field is rejected; a whitespace-only token is still sent.
				if (!get_token.getText().toString().equals("")) {
					if (BKAppUtils.isConnectingToInternet(getApplicationContext())) {
						//Connect to server to perform authentication
						new AccessServer().execute("http://www.app-server.example/authbkapp.php?imeino=" + getimei
								+ "&authcode=" + Uri.encode(get_token.getEditableText().toString()) + "&sp=B");
					} else {
						Toast.makeText(getApplicationContext(),
								"Internet Connectivity Error.. Please enable network",
								Toast.LENGTH_SHORT).show();
					}
				} else {
					get_token.setText("");
					Toast.makeText(getApplicationContext(),
							"Please Enter Token...", Toast.LENGTH_SHORT).show();
				}

			}
		});
	}

	class AccessServer extends AsyncTask<String, Void, String> {
		private String get_data = null;
		private URL url;
		private BufferedReader reader;

		private ProgressDialog progress = new ProgressDialog(
				AuthenticationActivity.this);

		public AccessServer() {
			progress.setCanceledOnTouchOutside(false);
		}

		@Override
		protected String doInBackground(String... params) {
			try {

				debug("AccessServer Background Start URL = " + params[0]);

				url = new URL(params[0]);
				reader = new BufferedReader(new InputStreamReader(url.openStream()));
				// Only the first line is read. The result is null if the stream is empty or
				// anything throws.
				get_data = reader.readLine();

				debug("Background End. Data = " + get_data);
			} catch (Exception e) {
				// After a failure get_data stays null, so onPostExecute shows the connectivity
				// toast.
				System.out.println("Message Error " + e);
			} finally {

				if (reader != null) {
					try {
						reader.close();
					} catch (Exception e) {
					}
				}
			}

			return get_data;
		}

		@Override
		protected void onPreExecute() {
			super.onPreExecute();

			progress.setMessage("Checking Internet Connection. Authenticating...");
			progress.show();
		}

		@Override
		protected void onPostExecute(String result) {

			if (progress.isShowing()) {
				progress.cancel();
			}

			// A null result means the request failed, not that the token was rejected.
			if (result != null) {
				//Checking if user token is valid and successfully authorized
				if (BKAppUtils.isInteger(result)) {
					debug("Integer returned on authentication " + result);
					success = Integer.parseInt(result);
					
					if (success == 1) {
						//Feed user token in shared preference
						editor.putString("token", get_token.getEditableText()
								.toString());
						// commit writes synchronously, so the token is stored before the next
						// activity starts.
						editor.commit();

						Toast.makeText(getApplicationContext(),
								"Validation Successful...", Toast.LENGTH_SHORT)
								.show();
						//Allow user to access BKAPP service
						BKAppActivity.authenticated = true;
						debug("authenticated = " + BKAppActivity.authenticated);
						
						//Move to ServicesActivity
						finish();
						Intent initial_intent = new Intent(
								AuthenticationActivity.this, ServicesActivity.class);
						startActivity(initial_intent);
					} else {
						Toast.makeText(getApplicationContext(),
								"Please Enter Valid Token...", Toast.LENGTH_SHORT)
								.show();
					}
				} else {
					debug("Non-Integer returned on authentication " + result);

					Toast.makeText(getApplicationContext(),
							"Validation Successful...", Toast.LENGTH_SHORT)
							.show();

					BKAppActivity.authenticated = true;
					debug("authenticated = " + BKAppActivity.authenticated);
					
					//move to ServicesActivity
					finish();
					debug("BKAPP authentication success. Starting ServicesActivity");

					Intent initial_intent = new Intent(
							AuthenticationActivity.this, ServicesActivity.class);
					startActivity(initial_intent);
				}
			}
			// If no data was returned.Then a network error has occurred.
			else {
				Toast.makeText(getApplicationContext(),
						"Internet Connectivity Error...", Toast.LENGTH_SHORT)
						.show();
			}

		}

	}

	private void debug(String msg) {
		// DEBUG is a compile-time false constant, so these calls log nothing.
		if (DEBUG)
			Log.d(TAG, msg);
	}
}
