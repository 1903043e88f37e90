package com.almero.app.safetymode.network;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Sends a GET request and hands back the response body.
 */
public class MyHttpRequest {

	/**
	 * 10000 ms gives 10 s to connect and 10 s for each read wait, set separately below.
	 */
	private static final int TIMEOUT_MILLIS = 10000;

	/**
	 * The caller closes the returned stream; a status other than 200 throws IOException.
	 */
	public InputStream getHttpStream(String url) throws IOException {
		HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
		connection.setConnectTimeout(TIMEOUT_MILLIS);
		connection.setReadTimeout(TIMEOUT_MILLIS);
		// This call sends the request and blocks until the status line arrives, within the
		// timeouts.
		int code = connection.getResponseCode();
		if (code != HttpURLConnection.HTTP_OK) {
			// On a non-200 status no stream reaches the caller, so the connection is released
			// here.
			connection.disconnect();
			throw new IOException("HTTP " + code + " for " + url);
		}
		return connection.getInputStream();
	}
}
