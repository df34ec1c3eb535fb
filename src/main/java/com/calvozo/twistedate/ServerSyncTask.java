/*
 * Runs one blocking request to the sync server off the UI thread. The first map passed to execute
 * is written into the HTTP request body with Java serialization, and a serialized map read back
 * from the response becomes the result. A cancelable progress dialog appears in onPreExecute and
 * is dismissed in onResult or onCancelled. Cancelling the dialog finishes the activity and cancels
 * the task. Subclasses override onResult to handle the reply, which is null on any failure.
 */
package com.calvozo.twistedate;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.os.AsyncTask;
import android.util.Log;

import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Map;

public class ServerSyncTask extends AsyncTask<Map<String,Object>, Void, Object>{
	@SuppressWarnings("unchecked")
	@Override
	protected Object doInBackground(Map<String, Object>... params) {
		return sendRequest(params);
	}
	@Override
	protected void onPostExecute(Object result) {
		onResult((Map<String, Object>) result);
	}
	private ProgressDialog progressDialog = null;
	private Activity activity;
	public ServerSyncTask(Activity activity){
		this.activity = activity;
	}

	@Override
	protected void onPreExecute() {	
		super.onPreExecute();
		progressDialog = ProgressDialog.show(activity, activity.getString(R.string.loading), activity.getString(R.string.please_wait));
		progressDialog.setCancelable(true);
		progressDialog.setCanceledOnTouchOutside(false);
		progressDialog.setOnCancelListener( new DialogInterface.OnCancelListener() {
			@Override
			public void onCancel(DialogInterface dialog) {
				// Closing the dialog leaves the screen. cancel(true) then interrupts the
				// background thread, so onCancelled runs instead of onPostExecute.
				activity.finish();
				cancel(true);
			}
		});

	}
	/**
	 * Overrides must call super so the dialog gets dismissed, and they must accept a null map.
	 */
	protected void onResult(Map<String,Object> result ){
		super.onPostExecute(result);
		if (this.progressDialog != null) {
			try {
				progressDialog.dismiss();
			} catch (Exception e) {}
		}
	}
	@Override
	protected void onCancelled() {
		if (this.progressDialog != null) {
			try {
				progressDialog.dismiss();
			} catch (Exception e) {}
		}
	}
	

	protected Map<String,Object> sendRequest (Map<String,Object> ... params){
		
		HttpURLConnection uc = null;
		OutputStream httpOutputStream = null;
		ObjectOutputStream oStream = null;
		InputStream inStream = null;
		ObjectInputStream iStream = null;

		
		Map<String,Object> response = null;
		
		try{

			URL url = new URL (System.getProperty("twistedate.sync.url", "https://sync.example/app/"));
			uc = (HttpURLConnection) url.openConnection();
			// Enabling output makes HttpURLConnection send the body as a POST.
			uc.setDoOutput(true);

			
			httpOutputStream = uc.getOutputStream();
			oStream = new ObjectOutputStream(httpOutputStream);
			
			oStream.writeObject(params[0]);
			oStream.flush();
			
			int responseCode = uc.getResponseCode();
	
			Log.d("PROFILE", "response code "+responseCode+" "+uc.getResponseMessage());
			
			// For error status codes getInputStream throws IOException, which lands in the catch
			// below and yields a null result.
			inStream = uc.getInputStream(); 
			iStream = App.openConfigStream(inStream);

			
			// Any other non-error code leaves the response null without reading the body.
			if (responseCode == HttpURLConnection.HTTP_OK){
				
				// wait for response and read it into a Map
				response = (Map<String,Object>) iStream.readObject();
					
			}
			
		}
		catch(IOException e){
			Log.e("LL","",e);
			response = null;
		}
		catch (ClassNotFoundException e) {
			Log.e("LL","",e);
		} finally {
			// clean everything up.
			if (uc!= null) uc.disconnect();
			if (httpOutputStream != null){try {httpOutputStream.close();}catch(Exception ignore){}}
			if (oStream != null){try {oStream.close();}catch(Exception ignore){}}
			if (inStream != null){try {inStream.close();}catch(Exception ignore){}}
			if (iStream != null){try {iStream.close();}catch(Exception ignore){}}
			
		}
		
		return response;
		
	}
	
}
