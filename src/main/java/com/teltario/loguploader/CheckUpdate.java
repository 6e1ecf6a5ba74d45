/*
 * Asks an HTTP JSON service whether a newer build of this package exists for this device ID. If
 * one does, it posts a notification whose tap sends a "DownNewVersion" intent to
 * LogUploaderService with the download link and the new version. updatePattern posts the date
 * stored in a local pattern file, joins the returned patterns and rewrites that file with the
 * server's date. Both requests go through getInfoFromHttp, which returns the response body on HTTP
 * 200 and "" on any other status or exception.
 */
package com.teltario.loguploader;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Environment;
import android.telephony.TelephonyManager;
import android.util.Log;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.UnsupportedEncodingException;

import org.apache.http.HttpResponse;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.util.EntityUtils;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class CheckUpdate {
	
	public static final String TAG="CheckUpdate";
	private Context mContext;
	/**
	 * Stays "" and versionCode stays -1 unless the Context constructor fills them, and
	 * updateVersion then does nothing.
	 */
	private String imei="";
	private int versionCode = -1;
	private NotificationManager mNotificationManager;
	private Notification mNotification;
	/**
	 * A fixed ID, so a later update notification replaces an earlier one instead of stacking.
	 */
	private int NOTIFICATION_ID = 2;
	private static final String UPDATE_DATE_WORD = "UPDATE_DATE";

	public CheckUpdate(){
		
	}

	
	public CheckUpdate(Context context){
		mContext = context;

		imei = getIMEI();			
				
		try {
			versionCode = mContext.getPackageManager().getPackageInfo(mContext.getPackageName(), 0).versionCode;

		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
			Log.e(TAG, "Can't find version code.");
		}
	}

	public void updateVersion(){

		if(versionCode != -1 && !"".equals(imei)){

			JSONObject jo = new JSONObject();
			try {

				jo.put("IMEI", imei);				
				jo.put("Package_Name",mContext.getPackageName());

				Log.d(TAG, "Post string = " + jo.toString());

				String uri = "http://updates.example:51900/GetApkVersionAPI.aspx";
				String responseJson = getInfoFromHttp(jo.toString(), uri);


				// "" means the request failed, so nothing is parsed.
				if(!responseJson.equals("")){

					JSONObject joRes = new JSONObject(responseJson);							

					//Check server api using error code
					if(joRes.has("Error_code")){

						if(joRes.getString("Error_code").equals("1")){

							Log.v(TAG, "Server return error code = 1(No data.)");
						}else{

							Log.e(TAG, "Server return error code = 2(Error.)");
						}

					}else{							

						// The server's Version string is parsed as an int. A non-numeric value
						// throws NumberFormatException, which is caught below. Example: installed
						// 12 with server "13" notifies, while server "12" only logs.
						if( Integer.parseInt(joRes.getString("Version"))>versionCode){	
							//new version							
							createNotification(joRes.getString("Release_Note"), joRes.getString("Package_Url"),joRes.getString("Version"));

						}else{
							Log.v(TAG, "PackService is newest.");
						}

					}
				}

			} catch (JSONException e1) {
				e1.printStackTrace();
				Log.e(TAG, "Json error : " + e1.getMessage());						
			}catch( NumberFormatException e){
				Log.e(TAG, "Response vesion code error : " + e.getMessage());		
			}		

		}else{
			Log.e(TAG, "Can't find version code or imei");
		}

	}

	public void createNotification(String releaseNote, String link, String newVersionCode) {		

		mNotificationManager = (NotificationManager)mContext.getSystemService(Context.NOTIFICATION_SERVICE);
		int icon = android.R.drawable.ic_dialog_info;
		String tickerText = "Download new version Bug Reporter.";
		Intent myintent = new Intent("DownNewVersion");  
		myintent.putExtra("link", link);
		myintent.putExtra("NewVersionCode", newVersionCode);
		myintent.setClass(mContext, LogUploaderService.class);

		mNotification = new Notification(icon, tickerText, System.currentTimeMillis());
		// FLAG_UPDATE_CURRENT makes a pending intent that already exists for request code 0 take
		// the new link and version extras.
		PendingIntent pIntent = PendingIntent.getService(mContext, 0, myintent,  PendingIntent.FLAG_UPDATE_CURRENT);			
		mNotification.setLatestEventInfo(mContext, tickerText, releaseNote, pIntent);					
		// Auto-cancel removes the notification once it is tapped.
		mNotification.flags |= Notification.FLAG_AUTO_CANCEL;
		mNotificationManager.notify(NOTIFICATION_ID, mNotification);		
	}
	
	public String getInfoFromHttp(String postJson, String uri){

		// A new client is made on every call, and the finally block shuts its connection manager
		// down on every path.
		HttpClient hc = new DefaultHttpClient();
		HttpPost hp = new HttpPost(uri);
		HttpResponse res;

		try {
			hp.setEntity(new StringEntity(postJson));
			res = hc.execute(hp);

			int responseCode = res.getStatusLine().getStatusCode();

			if( responseCode == 200){

				String s = EntityUtils.toString(res.getEntity());
				Log.v(TAG, "Response:" + s);
				return s;
			
			}else{
				
				Log.e(TAG,"getInfoFromHttp error and response code is " + responseCode);
				Log.e(TAG, "error uri : " + uri );
				// Consuming the body of a non-200 response releases its connection before
				// shutdown.
				EntityUtils.consume(res.getEntity());
			}

		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
			Log.e(TAG,"UnsupportedEncodingException=" + e.getMessage());	

		} catch (ClientProtocolException e) {
			e.printStackTrace();
			Log.e(TAG,"ClientProtocolException=" + e.getMessage());		

		} catch (IOException e) {
			e.printStackTrace();
			Log.e(TAG,"IOException=" + e.getMessage());

		} finally {
			hc.getConnectionManager().shutdown();
		}
		return "";

	}

	private String getIMEI( ) {		

		TelephonyManager telephonyManager = (TelephonyManager)mContext.getSystemService(Context.TELEPHONY_SERVICE);
		// getDeviceId needs the phone-state permission on the platform.
		return telephonyManager.getDeviceId();	
	}
	
	public void updatePattern(){
		
		JSONObject joPost = new JSONObject();
		try {
			
			joPost.put("update_date", readPatterFile());
			
			Log.d(TAG,"post string" + joPost.toString());
			String postUri = "http://updates.example:51900/GetPatternAPI.aspx";
			String responseJson = getInfoFromHttp(joPost.toString(), postUri);		
			
			try {
				// An empty response makes the JSONObject constructor throw JSONException, which is
				// caught below, so the pattern file is left untouched.
				JSONObject joRes = new JSONObject(responseJson);				
				
				if(!joRes.isNull("Patternlist")){		                    			
					
					JSONArray ja = joRes.getJSONArray("Patternlist");
					String patternStr = "";
					
					for(int i=0; i< ja.length(); i++){
						
						// Each pattern is followed by "|", so the loop leaves one trailing
						// separator.
						patternStr = patternStr + ja.getJSONObject(i).getString("Pattern") + "|";	           
			            
					}
					
					if(ja.length() > 0){
						//cut last | and add Update date
						Log.d(TAG,"pattern result : " + patternStr);
			            // Drops the trailing "|" and appends the marker line. Example: patterns a
			            // and b become "a|b", a newline, then UPDATE_DATE followed by serverDate.
			            patternStr = patternStr.substring(0, patternStr.length() -1 ) + "\n" + UPDATE_DATE_WORD + joRes.getString("serverDate");			            
			            writePatternFile(patternStr);	
			            
					}
					
				}else{
					Log.d(TAG,"GetPatternAPI return json null");
				}
				
			} catch (JSONException e) {
				e.printStackTrace();
				Log.d(TAG,"GetPatternAPI return json exception : " + e.getMessage());
			}			
			
		} catch (JSONException e2) {
			e2.printStackTrace();
			Log.d(TAG,"Put json error.");
		}
				
	}
	
	private String readPatterFile(){
		
		String path = Environment.getExternalStorageDirectory().toString()+"/ASUS/"+
				"filtePatternFile.txt";		
		
		File f = new File(path);
		
		if( f.exists() ){
		
			FileReader fr;
			try {
				fr = new FileReader(path);
				BufferedReader br = new BufferedReader(fr);
				String line ;
				
				while ( (line = br.readLine()) != null ){
					
					// The first line that contains the marker gives the date, with the marker
					// removed and the text trimmed.
					if ( line.contains(UPDATE_DATE_WORD) ){
						
						String s = line.replace(UPDATE_DATE_WORD, "").trim();
						br.close();
						fr.close();
						return s;
					}
					
				}
				
				br.close();
				fr.close();
				
			} catch (FileNotFoundException e) {
				e.printStackTrace();
			} catch (IOException e) {
				e.printStackTrace();
			}			
			
		}
		
		
		// This fixed date is sent as update_date when the file or its marker line is missing.
		return "1970-01-01 00:00:00";
		
	}
	
	public void writePatternFile(String s) {
		
		String path = Environment.getExternalStorageDirectory().toString()+"/ASUS";
		try {			
			
		    File fileName = new File(path + "/" + "filtePatternFile.txt");
		    // false overwrites the file, so each successful update replaces all earlier patterns.
		    FileWriter FW = new FileWriter(fileName, false);
		    BufferedWriter BW = new BufferedWriter(FW);		            
		    BW.write(s);
		    BW.newLine();
		    BW.flush();
		    BW.close();
		        
		} catch (IOException e) {
			
			Log.d(TAG,"Write pattern file exception : " + e.getMessage());
			e.printStackTrace();
		}
	    
	}
	
	public Boolean isPatternFileExist(){
		
		String path = Environment.getExternalStorageDirectory().toString()+"/ASUS/"+
				"filtePatternFile.txt";
		File f = new File(path);		
		return f.exists();
		
	}

}
