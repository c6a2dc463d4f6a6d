/*
 * Sign-in activity: send posts the typed screen name, the password and the sign_up flag from the
 * launching intent, and the answer comes back through the APICaller methods on the main thread. A
 * reply that parses as JSON with a token is stored through LoginLogout.loggedIn, and the screen
 * then finishes with RESULT_OK. Any other reply is treated like a failed call.
 */
package com.valrenia.endurance.view.login;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.valrenia.endurance.R;
import com.valrenia.endurance.model.api.APICall;
import com.valrenia.endurance.model.api.APICaller;
import com.valrenia.endurance.model.oauth.LoginLogout;

import org.apache.http.message.BasicNameValuePair;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;

/**
 * The sign-in screen: sends the screen name and password to the sign-in service and, given a
 * token, signs in and finishes with RESULT_OK. Refused, it says so and stays.
 */
public class Login extends Activity implements APICaller {

	/**
	 * Begins with APICall.BASE, so the server property redirects it.
	 */
	public static final String LOGIN_URL = "https://www.valrenia.com/oauth/login";

	EditText screen_name;
	EditText password;
	TextView message;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.login);
		screen_name = (EditText) findViewById(R.id.screen_name);
		password = (EditText) findViewById(R.id.password);
		message = (TextView) findViewById(R.id.message);
		setTitle(getIntent().getBooleanExtra("sign_up", false) ? "Sign up" : getString(R.string.login));
	}

	public void send(View button) {
		ArrayList<BasicNameValuePair> params = new ArrayList<BasicNameValuePair>();
		params.add(new BasicNameValuePair("screen_name", screen_name.getText().toString()));
		params.add(new BasicNameValuePair("password", password.getText().toString()));
		// Sent as the text true or false.
		params.add(new BasicNameValuePair("sign_up", "" + getIntent().getBooleanExtra("sign_up", false)));
		new APICall(this, LOGIN_URL, params);
	}

	@Override
	public void callReturned(String url, String reply) {
		try {
			String token = new JSONObject(reply).getString("token");
			// The screen name is read from the field when the answer arrives, not when the request
			// was sent.
			LoginLogout.loggedIn(this, screen_name.getText().toString(), token);
			setResult(RESULT_OK);
			finish();
		} catch (JSONException e) {
			callFailed(url);
		}
	}

	@Override
	public void callFailed(String url) {
		message.setText("Sign-in refused");
	}
}
