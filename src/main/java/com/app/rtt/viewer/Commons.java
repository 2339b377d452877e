/*
 * Turns the server's device-list JSON into DeviceInfo objects and fetches that JSON, along with
 * small map and toast helpers. TaskUpdateDevicesList runs UpdateDevicesList off the UI thread and
 * hands the result to its delegate. UpdateDevicesList posts the saved login and password and
 * returns the raw response text. ParseDevices and FindDeviceObject both expect an object with
 * "result" and a "Data" array of devices keyed by "code". ParseDevices also reads the
 * checked-device codes from SharedPreferences and, for a server response, writes the "cdev" value
 * back as SELECT_LIMIT. DeleteOverlay strips overlays of one exact class from a MapView.
 */
package com.app.rtt.viewer;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;
import android.os.AsyncTask;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.Gravity;
import android.widget.Toast;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.osmdroid.views.MapView;
import org.osmdroid.views.overlay.Overlay;

public class Commons{
	
	/**
	 * Holds one device entry. is_checked starts false, and hide_code is the value matched against
	 * the saved checked list and against marker codes.
	 */
	static public class DeviceInfo{
		private boolean is_checked = false;
		String username;
		String model;
		String device_name;
		String hide_code;
		
		public void SetUsername(String username){
			this.username = username;
		}
		
		public String GetUsername(){
			return this.username;
		}
		
		public void SetModel(String model){
			this.model = model;
		}
		
		public String GetModel(){
			return this.model;
		}

		public void SetDeviceName(String device_name){
			this.device_name = device_name;
		}
			
		public String GetDeviceName(){
			return this.device_name;
		}
			
		public void SetHideCode(String hide_code){
			this.hide_code = hide_code;
		}
			
		public String GetHideCode(){
			return this.hide_code;
		}
		
		public boolean isChecked() {
			return this.is_checked;
		}

		public void SetChecked(boolean is_checked){
			this.is_checked = is_checked;
		}
	}	
	
	
	/**
	 * Shows message as a long toast centred on screen; like any Toast it must be created on a
	 * thread with a Looper, such as the UI thread.
	 */
	public static void ShowToast(Context context, String message){
    	Toast toast = Toast.makeText(context, message, Toast.LENGTH_LONG);
    	toast.setGravity(Gravity.CENTER, 0, 0);
    	toast.show();
    }
	
	/**
	 * Builds one DeviceInfo per element of "Data", in array order. It throws JSONException when
	 * "result", "Data" or any device field is missing. A result other than "ok" (case ignored)
	 * gives an empty list and leaves preferences untouched.
	 */
	public static ArrayList<DeviceInfo> ParseDevices(Context context, String list, boolean is_local) throws JSONException{
		ArrayList<DeviceInfo> res = new ArrayList<DeviceInfo>();
		
		SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(context);
		Editor settings_editor = PreferenceManager.getDefaultSharedPreferences(context).edit();		
				
		JSONObject obj = new JSONObject(list);
		if (obj != null){
			String result = obj.getString("result");
			if (result.equalsIgnoreCase("ok")){
				// The logged-in user's own device is relabelled with the mydevice string; the
				// comparison with the login ignores case.
				String login = settings.getString(Constants.LOGIN, "");
				String checked_string = settings.getString(Constants.CHECKED_ITEMS, "");
				// CHECKED_ITEMS holds codes joined by ";", so "12;34" yields "12" and "34"; a
				// device counts as checked only when its code equals one of them exactly.
				String[] checked_arr = checked_string.split(";");
				ArrayList<String> ckecked_items = new ArrayList<String>();
				for (int i=0; i<checked_arr.length; i++){
					ckecked_items.add(checked_arr[i]);
				}
				
				JSONArray devices_arr = obj.getJSONArray("Data"); 
				for (int i=0; i<devices_arr.length(); i++){
					JSONObject device = devices_arr.getJSONObject(i);
					DeviceInfo info = new DeviceInfo();
					String username = device.getString("username");
					if (username.equalsIgnoreCase(login))
						username = context.getString(R.string.mydevice);
					info.SetUsername(username);
					String dev_name = device.getString("devname");
					// An empty devname falls back to a placeholder string, so the list never shows
					// a blank name.
					if (dev_name.equals(""))
						dev_name = context.getString(R.string.signalling_without_name);
					info.SetDeviceName(dev_name);
					info.SetModel(device.getString("device"));
					String code = device.getString("code");
					info.SetHideCode(code);
					if (ckecked_items.contains(code))
						info.SetChecked(true);
					else
						info.SetChecked(false);
					res.add(info);
				}
				// With is_local false the response must carry a numeric "cdev", which is stored as
				// SELECT_LIMIT and committed synchronously; with is_local true that key is never
				// read.
				if (!is_local){
					settings_editor.putInt(Constants.SELECT_LIMIT, Integer.valueOf(obj.getString("cdev")));
					settings_editor.commit();
				}
			}
		}
		return res;
	}
	
	/**
	 * Returns {username, device, devname} of the first Data entry whose code equals code exactly.
	 * It returns three empty strings when none matches or the result is not "ok".
	 * Overlay_DevicePoint relies on this order: it reads index 2 for the name and index 1 as the
	 * fallback.
	 */
	public static String[] FindDeviceObject(String jstring, String code) throws JSONException{
		String user = "";
		String model = "";
		String device_name = "";
		
		JSONObject obj = new JSONObject(jstring);
		if (obj != null){
			String result = obj.getString("result");
			if (result.equalsIgnoreCase("ok")){
				JSONArray devices_arr = obj.getJSONArray("Data"); 
				for (int i=0; i<devices_arr.length(); i++){
					JSONObject dev = devices_arr.getJSONObject(i);
					String dev_code = dev.getString("code");
					if (dev_code.equals(code)){
						user = dev.getString("username");
						model = dev.getString("device");
						device_name = dev.getString("devname");
						break;
					}					
				}
			}
		}
		
		String[] arr = {user, model, device_name};
		return arr;
	}
	
	//delete overlay by class name on MapView
	public static void DeleteOverlay(Class overlay, MapView mMapView){
		// Matching uses exact class equality, so subclasses of overlay stay on the map; the view
		// is invalidated after each removal so it redraws.
		List<Overlay> listOfOverlays = mMapView.getOverlays();
		int i = 0;
		int list_size = listOfOverlays.size();				
		// i advances only past kept overlays, and list_size is re-read after each removal, so
		// adjacent matches are all removed without skipping one.
		while (i<list_size){
			try{
				if (listOfOverlays.get(i).getClass().equals(overlay)){
					listOfOverlays.remove(i);
					list_size = listOfOverlays.size();
					mMapView.invalidate();
					// the next overlay has moved to index i, so check it again
					continue;
				}
				i++;
			}
			catch(ClassCastException e){
				
			}
		}		
	}
	
	/**
	 * Posts the saved login and password as form fields "username" and "pass" and returns the
	 * response body. It returns null when the response has no entity or the request fails with a
	 * protocol or I/O error. The call blocks on the network, so it is reached through
	 * TaskUpdateDevicesList's background thread.
	 */
	private static String UpdateDevicesList(Context context){
    	String answer = null;
    	
    	SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(context);     	
    	String login = settings.getString(Constants.LOGIN, "");
		String password = settings.getString(Constants.PASSWORD, "");
		
		HttpParams httpParameters = new BasicHttpParams();
		// Connecting and waiting for data each give up after 3000 ms; execute then throws an
		// IOException, which is caught below, and null is returned.
		HttpConnectionParams.setConnectionTimeout(httpParameters, 3000);
		HttpConnectionParams.setSoTimeout(httpParameters, 3000);
		HttpConnectionParams.setTcpNoDelay(httpParameters, true);	
		HttpClient client = new DefaultHttpClient(httpParameters);
		String postURL = "https://tracker-server.example/viewer_devices.php";
		HttpPost post = new HttpPost(postURL);		

		List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>(5);
		nameValuePairs.add(new BasicNameValuePair("username", login));
		nameValuePairs.add(new BasicNameValuePair("pass", password));
		
		try {
			post.setEntity(new UrlEncodedFormEntity(nameValuePairs));
		} catch (UnsupportedEncodingException e1) {
			e1.printStackTrace();
		}

		try {
			StringBuilder builder = new StringBuilder();			
			HttpResponse response;
			
			response = client.execute(post);
			
			HttpEntity resEntity = response.getEntity();
			if (resEntity != null){
				InputStream content = resEntity.getContent();
				BufferedReader reader = new BufferedReader(new InputStreamReader(content));
				String line;
				// Lines are appended without separators, which keeps a JSON body parseable but
				// drops the line breaks.
				while((line = reader.readLine()) != null) {
					builder.append(line);
				}
				content.close();
				answer = builder.toString();
				
				Log.i("Script", answer);
			}
		} catch (ClientProtocolException e) {
			e.printStackTrace();			
		} catch (IllegalStateException e) {
			e.printStackTrace();			
		} catch (IOException e) {
			e.printStackTrace();			
		} finally {
			// Runs on success and failure alike and releases the connection; a new client is built
			// on every call, so nothing is reused.
			client.getConnectionManager().shutdown();
		}	
		
		return answer;
    }
	
	/**
	 * Wraps UpdateDevicesList in an AsyncTask and ignores the execute arguments. Set delegate
	 * before execute: onPostExecute passes the result, possibly null, to it on the UI thread.
	 */
	public static class TaskUpdateDevicesList extends AsyncTask<String, Void, String>{			
			public AsyncTaskComplete delegate = null;
			private Context context;
			
			public TaskUpdateDevicesList(Context context){
				this.context = context;
		    }
		
		    @Override
			protected String doInBackground(String... params){
		    	return UpdateDevicesList(context);
			}
			
			@Override
			protected void onProgressUpdate(Void... values){
				super.onProgressUpdate(values);			
			}	
			
			@Override
			protected void onPostExecute(String request){
				super.onPostExecute(request);
				try{
					// A null delegate throws here and is caught, so the result is dropped without
					// notice.
					delegate.processFinish(request);
				}
				catch(NullPointerException e){}
			}		    
	}
}
