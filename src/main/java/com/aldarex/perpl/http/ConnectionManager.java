/*
 * Starts background HTTP requests for one caller, keeps every started task in a list, and relays
 * each finished result to a single RequestStateListener. sendDataRequest checks connectivity,
 * builds a NetworkTask with this manager as its task listener, and runs it; the task's
 * onPostExecute calls onNetworkTaskFinished, which forwards the request code and result. Both the
 * no-network path and onNetworkTaskFinished call the listener directly, so
 * setOnConnectionStateListener has to come first. clearTask cancels the listed tasks, and
 * isClearTask reports whether they finished and then empties the list.
 */
package com.aldarex.perpl.http;

import android.content.ContentValues;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.AsyncTask;

import java.util.ArrayList;

public class ConnectionManager implements NetworkTask.OnTaskStateListener {
	public Context mContext;
	private RequestStateListener requestStateListener;
	/**
	 * Raw list of NetworkTask objects. Only sendDataRequest adds to it and only isClearTask
	 * empties it, so finished tasks stay listed until then.
	 */
	public  ArrayList arrayTaskList;

	public ConnectionManager(Context context) {
		mContext = context;
		arrayTaskList = new ArrayList();
	}

	// Starts a NetworkTask for the given URL without waiting for it; reports "-100" when there is no network
	public void sendDataRequest(int requestCode, String url, ContentValues bodyParams)
	{
		if (!isNetworkConnected(mContext))
		{
			// The request is dropped, not queued, and nothing is added to arrayTaskList.
			requestStateListener.onRequestError("-100", "");
		    return;
		}
			
	    try {
	    	NetworkTask task = new NetworkTask(url, bodyParams, this, mContext);
	        task.setRequestCode(requestCode);
	        // Listed before it runs, so clearTask can cancel it while the request is pending
	        arrayTaskList.add(task);
	        task.execute();
	    } catch (Exception e) {
	        e.printStackTrace();
	    }
	}
	
	public Context getConnectionManagerContext(){
		return mContext;
	}
	
	public void setOnConnectionStateListener(RequestStateListener requestStateListener) 
	{
		this.requestStateListener = requestStateListener;
	}
	
	public static boolean isNetworkConnected(Context context) {

	    ConnectivityManager connManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);

	    if (connManager != null) {
	        NetworkInfo activeNetwork = connManager.getActiveNetworkInfo();
	       
	        if (activeNetwork != null) {
	            // Both must hold, so a network that is available but still connecting counts as
	            // disconnected.
	            return (activeNetwork.isAvailable()) && (activeNetwork.isConnected());
	        } else {
	            return false;
	        }
	    } else {
	        return false;
	    }
	}

	// 작업 중이던 모든 쓰레드 중지 
	public void clearTask(){
		
		// Tasks are cancelled but not removed. cancel(true) also interrupts a running background
		// thread, and a cancelled AsyncTask skips onPostExecute, so the listener hears nothing for
		// it.
		if(arrayTaskList != null && arrayTaskList.size() > 0)
		{
			for(int i = 0; i < arrayTaskList.size(); i++)
			{
				if(arrayTaskList.get(i) != null)
				{
					((NetworkTask) arrayTaskList.get(i)).cancel(true);
				}
			}
		}
	}
	
	// Returns whether every stored task has finished, then empties the task list
	public boolean isClearTask(){
		
		boolean result = true;
		
		if(arrayTaskList != null && arrayTaskList.size() > 0)
		{
			for(int i = 0; i < arrayTaskList.size(); i++)
			{
				if(arrayTaskList.get(i) != null)
				{
					// A task still PENDING or RUNNING makes the result false.
					if(!((NetworkTask) arrayTaskList.get(i)).getStatus().equals(AsyncTask.Status.FINISHED))
					{
						result = false;
						break;
					}
				}
			}
			// The list is emptied even when the result is false. For example, with three tasks
			// where the second is RUNNING, the loop stops at index 1, the method returns false,
			// and all three are dropped from the list.
			arrayTaskList.clear();
		}
		
		// A null or empty list yields true.
		return result;
	}
	
	public interface RequestStateListener {
		void onRequestFinished(int requestCode, String result);
		void onRequestError(String errorCode, String errorMessage);
	}
	
	@Override
	public void onNetworkTaskFinished(int requestCode, String result) {		
		// Runs on the main thread, because NetworkTask calls it from onPostExecute.
		requestStateListener.onRequestFinished(requestCode, result);
	}

	
}
