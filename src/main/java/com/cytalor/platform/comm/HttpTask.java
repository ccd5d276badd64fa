/*
 * Generic AsyncTask wrapper that hands its work to a listener. onBackground runs on a worker
 * thread, and whatever JSONObject it returns, including null, is passed to onResult on the main
 * thread.
 */
package com.cytalor.platform.comm;

import android.content.Context;
import android.os.AsyncTask;

import org.json.JSONObject;

public class HttpTask extends AsyncTask<Void, Void, JSONObject>{
	
	private OnTaskListener onTaskListener;
	public HttpTask(Context context,OnTaskListener onTaskListener) {
		this.onTaskListener = onTaskListener;
		
	}

	@Override
	protected void onPreExecute() {
		super.onPreExecute();
		
	}

	@Override
	protected JSONObject doInBackground(Void... params) {		
		// Reads the listener field when the task runs, so a setOnTaskListener call made before
		// execute replaces the listener given to the constructor.
		return onTaskListener.onBackground();
	}

	@Override
	protected void onPostExecute(JSONObject result) {		
		
		onTaskListener.onResult(result);
		
		super.onPostExecute(result);
		
		
	}


	public interface OnTaskListener{
		
		JSONObject onBackground();
		void onResult(JSONObject result);
		
	}





	public OnTaskListener getOnTaskListener() {
		return onTaskListener;
	}





	public void setOnTaskListener(OnTaskListener onTaskListener) {
		this.onTaskListener = onTaskListener;
	}

}
