/*
 * Runs a form-encoded HTTP POST on a new thread for each call and hands the body, or a failure,
 * back through APICaller on the main looper. The constructor starts the thread and returns at
 * once, and post does the blocking network work. A system property can redirect requests meant for
 * BASE. The url given to the caller is always the one passed in, not the redirected one, because
 * post changes only its own copy.
 */
package com.valrenia.endurance.model.api;

import android.os.Handler;
import android.os.Looper;

import org.apache.http.message.BasicNameValuePair;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.ArrayList;

/**
 * Constructing an APICall POSTs params as a form to url off the main thread, then answers the
 * caller on the main thread: callReturned with the reply body, or callFailed on any failure.
 */
public class APICall {

	/**
	 * Only urls that start with this prefix are redirected by SERVER_PROPERTY; others go out
	 * unchanged.
	 */
	public static final String BASE = "https://www.valrenia.com";
	/**
	 * A system property that points BASE at another server, for example http://127.0.0.1:8080.
	 */
	public static final String SERVER_PROPERTY = "endurance.server";

	public APICall(final APICaller caller, final String url, final ArrayList<BasicNameValuePair> params) {
		final Handler handler = new Handler(Looper.getMainLooper());
		new Thread(new Runnable() {
			public void run() {
				// Stays null when post throws an IOException, a non-200 status included, so the
				// main-thread step picks callFailed.
				String reply = null;
				try {
					reply = post(url, params);
				} catch (IOException e) {
				}
				final String result = reply;
				handler.post(new Runnable() {
					public void run() {
						if (result != null) {
							caller.callReturned(url, result);
						} else {
							caller.callFailed(url);
						}
					}
				});
			}
		}).start();
	}

	/**
	 * Blocks on the network, so it must run off the main thread, as the constructor arranges.
	 */
	static String post(String url, ArrayList<BasicNameValuePair> params) throws IOException {
		String server = System.getProperty(SERVER_PROPERTY);
		// Only the prefix is swapped: BASE followed by /oauth/login becomes the property's value
		// followed by /oauth/login.
		if (server != null && url.startsWith(BASE)) {
			url = server + url.substring(BASE.length());
		}

		StringBuilder form = new StringBuilder();
		if (params != null) {
			for (BasicNameValuePair param : params) {
				// The separator goes before every pair but the first, giving
				// name=value&name=value; null or empty params send an empty body.
				if (form.length() > 0) {
					form.append('&');
				}
				form.append(URLEncoder.encode(param.getName(), "UTF-8")).append('=').append(URLEncoder.encode(param.getValue(), "UTF-8"));
			}
		}

		HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
		try {
			connection.setConnectTimeout(15000);
			connection.setReadTimeout(30000);
			connection.setDoOutput(true);
			connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
			OutputStream out = connection.getOutputStream();
			out.write(form.toString().getBytes("UTF-8"));
			out.close();

			if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
				throw new IOException("HTTP " + connection.getResponseCode());
			}
			InputStream in = connection.getInputStream();
			ByteArrayOutputStream body = new ByteArrayOutputStream();
			byte[] buffer = new byte[4096];
			for (int n; (n = in.read(buffer)) != -1; ) {
				body.write(buffer, 0, n);
			}
			in.close();
			return body.toString("UTF-8");
		} finally {
			connection.disconnect();
		}
	}
}
