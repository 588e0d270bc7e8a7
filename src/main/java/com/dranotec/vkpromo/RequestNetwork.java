/*
 * Performs an HTTP request on a new background thread and hands the response body, or the failure
 * message, back to a RequestListener on the activity's UI thread, together with the caller's tag.
 * The activity given to the constructor is kept only to post those callbacks.
 */
package com.dranotec.vkpromo;

import android.app.Activity;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

public class RequestNetwork {
	
	private Activity activity;
	
	public RequestNetwork(Activity _activity) {
		activity = _activity;
	}
	
	/**
	 * Runs the request off the main thread, then calls the listener on the activity's UI thread.
	 */
	public void startRequestNetwork(final String _method, final String _url, final String _tag, final RequestListener _listener) {
		new Thread(new Runnable() {
				@Override
				public void run() {
					try {
						HttpURLConnection _connection = (HttpURLConnection) new URL(_url).openConnection();
						_connection.setRequestMethod(_method);
						// Status codes of 400 and above read the error stream, so a 404 body still
						// reaches onResponse rather than onErrorResponse.
						InputStream _in = _connection.getResponseCode() < 400 ? _connection.getInputStream() : _connection.getErrorStream();
						ByteArrayOutputStream _out = new ByteArrayOutputStream();
						// The error stream can be null, which leaves the response empty.
						if (_in != null) _in.transferTo(_out);
						_connection.disconnect();
						final String _response = _out.toString("UTF-8");
						activity.runOnUiThread(new Runnable() {
								@Override
								public void run() {
									_listener.onResponse(_tag, _response);
								}
							});
					} catch (final Exception _e) {
						activity.runOnUiThread(new Runnable() {
								@Override
								public void run() {
									_listener.onErrorResponse(_tag, _e.getMessage());
								}
							});
					}
				}
			}).start();
	}
	
	public interface RequestListener {
		void onResponse(String _tag, String _response);
		void onErrorResponse(String _tag, String _message);
	}
}
