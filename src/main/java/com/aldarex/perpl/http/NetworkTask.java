/*
 * setRequestCode must be called before execute, since doInBackground reads requestCode. The same
 * code comes back in onNetworkTaskFinished, which lets one listener tell several requests apart.
 * Whatever RequestHttpURLConnection.request returns becomes the result string.
 */
package com.aldarex.perpl.http;

import android.content.ContentValues;
import android.content.Context;
import android.os.AsyncTask;

// Performs a RequestHttpURLConnection request in the background and passes the result to the listener
public class NetworkTask extends AsyncTask<Void, Void, String> {
	private String url;
	private ContentValues values;
	private OnTaskStateListener listener;
	private int requestCode;
	private Context context; 

	public NetworkTask(String url, ContentValues values, OnTaskStateListener listener, Context context) {
		this.url = url;
		this.values = values;
		this.listener = listener;
		this.context = context;
	}

	public void setRequestCode(int requestCode)
	{
		this.requestCode = requestCode;
	}
	
	@Override
	protected String doInBackground(Void... params) {
		RequestHttpURLConnection requestHttpURLConnection = new RequestHttpURLConnection();
		return requestHttpURLConnection.request(url, values, requestCode, context);
	}
	
	@Override
	protected void onPostExecute(String result) {
		super.onPostExecute(result);
		// With a null listener the request still runs and its result is discarded.
		if (listener != null)
		{
			listener.onNetworkTaskFinished(requestCode, result);
		}
	}
	
	public interface OnTaskStateListener {
		void onNetworkTaskFinished(int requestCode, String result);
	}
}
