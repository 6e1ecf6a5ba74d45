/*
 * Lets the user pick a specific problem within one category and returns its numeric reason code to
 * the calling activity. onCreate reads the int extra "Category", a multiple of 100 from 100 to
 * 900, and calls the matching show method. That method sets the title, fills the list with
 * localized reason strings, and installs a click listener. The listener maps the tapped row to a
 * code, returns it with RESULT_OK under a category-specific extra key, and finishes. Back and the
 * action-bar up arrow both return RESULT_CANCELED instead, and an unknown category leaves the list
 * empty with no listener.
 */
package com.teltario.loguploader;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

public class ErrorTypes extends Activity{
	/**
	 * Written by the click listeners just before the result is returned; it is 999 until a row is
	 * tapped.
	 */
	public int REASON =999;
	private ArrayAdapter listadapter;
	/**
	 * Defaults to 999 when the extra is missing, which falls to the switch default and shows an
	 * empty screen.
	 */
	private int mCategory = 0;
	
	/**
	 * The REASON_* constants are row positions, not codes, and must follow the order of the
	 * strings in the matching show method; each group restarts at 0 because every list has its own
	 * switch.
	 */
	private final int REASON_CAN_NOT_CONNECT_TO_WIFI = 0;
	private final int REASON_CAN_NOT_CONNECT_MOBILE_DATA = 1;
	private final int REASON_OTHER_NETWORK_ISSUE = 2;

	private final int REASON_BATTERY_DRAINING_QUICKLY = 0;
	private final int REASON_DEVICE_OVERHEAT = 1;
	private final int REASON_OTHER_POWER_ISSUE = 2;
	
	private final int REASON_AUTO_REBOOT = 0;
	private final int REASON_TOUCH_PANEL_FAIL = 1;
	private final int REASON_SYSTEM_NO_RESPONDING = 2;
	private final int REASON_OTHER_SYSTEM_ISSUE  = 3;
	
	private final int REASON_FAIL_TO_CONNECT_BT = 0;
	private final int REASON_OTHER_BT_ISSUE = 1;
	
	private final int REASON_GPS_INACCURATE = 0;
	private final int REASON_GPS_CAN_NOT_WORK = 1;
	private final int REASON_OTHER_GPS_ISSUE = 2;
	
	private final int REASON_CAMERA_DOES_NOT_WORK = 0;
	private final int REASON_CAN_NOT_SWITCH_REAR = 1;
	private final int REASON_FLASH_NOT_WORKING = 2;
	private final int REASON_PHOTO_OUT_OT_FOCUS = 3;
	private final int REASON_OTHER_CAMERA_ISSUE = 4;
	
	private final int REASON_NO_SIGNAL_TO_MAKE_CALL = 0;
	private final int REASON_DROP_CALL = 1;
	private final int REASON_POOR_AUDIO_QUALITY = 2;
	
	private final int REASON_ZENUI_APP = 0;
	private final int REASON_DOWNLOADED_APP = 1;
	
	private final int REASON_ACCESSARY = 0;
	private final int REASON_SUGGESTION = 1;

	
	private ListView mListview;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.reason_listview);
		// Pressing the up arrow is handled in onOptionsItemSelected, which returns a cancel
		// result.
		getActionBar().setDisplayHomeAsUpEnabled(true);
		mCategory=getIntent().getIntExtra("Category", 999);
		// Only these nine exact values select a list; for example, 250 matches no case and shows
		// nothing.
		switch (mCategory) 
		{
		case 100:
			showInternetIssue();
			break;
		case 200:
			showPowerIssue();
			break;
		case 300:
			showSystemIssue();
			break;
		case 400:
			showbluetoothIssue();
			break;
		case 500:
			showGPSIssue();
			break;
		case 600:
			showCameraIssue();
			break;
		case 700:
			showPhoneIssue();
			break;
		case 800:
			showAppIssue();
			break;
		case 900:
			showSuggestionIssue();
			break;
		default:
			break;
		}
	}
	
	/**
	 * Network category: three rows returned under "Internet_Issue"; the codes are not in row
	 * order, for example row 0 gives 12002 and row 1 gives 12001.
	 */
	private void showInternetIssue(){
		setTitle(getString(R.string.Category_Internet_Issue));
		
		// Array order sets the row positions that the switch below depends on, so reordering
		// strings means reordering the cases too.
		String[] mReasons = {
				getString(R.string.reason_weak_wifi_connection),
				getString(R.string.reason_weak_mobile_data_connection),
				getString(R.string.reason_other_network_issue)
				} ;
		mListview = (ListView) findViewById(R.id.listview);
		listadapter =  new ArrayAdapter<String>(this, R.layout.listview_text, mReasons);
		mListview.setAdapter(listadapter);	
        mListview.setOnItemClickListener(new AdapterView.OnItemClickListener(){
	        @Override
	        public void onItemClick(android.widget.AdapterView<?> parent, View view,
				        int position, long id) {
	        // Positions can only run from 0 to the row count minus one, so each row lands in one
	        // of the cases and the default is not reached.
	        switch (position) 
	        {
			
	       case REASON_CAN_NOT_CONNECT_TO_WIFI:
	    	   REASON = 12002;     	   
	    	   break;
	       case REASON_CAN_NOT_CONNECT_MOBILE_DATA:
	    	   REASON = 12001;     	   
	    	   break;
	       case REASON_OTHER_NETWORK_ISSUE:
	    	   REASON = 12900;     	   
	    	   break;
	       default:
		   		break;
	       }
	      // A fresh intent per tap with one extra; the caller must read the key that matches the
	      // category it sent.
	      Intent return_intent= new Intent();
	      return_intent.putExtra("Internet_Issue", REASON);  
	      ErrorTypes.this.setResult(RESULT_OK, return_intent);	
	      // setResult comes before finish so the result is delivered to the caller's
	      // onActivityResult.
	      ErrorTypes.this.finish();
	    }
	    });
	}
	/**
	 * Power category: rows 0, 1 and 2 give 17001, 17002 and 17900 under "Power_Issue".
	 */
	private void showPowerIssue(){
		setTitle(getString(R.string.Category_power_battery));
		String[] mReasons ={
				getString(R.string.reason_battery_draining_quickly),
				getString(R.string.reason_device_overheat),
				getString(R.string.reason_other_power_issue)
			} ;
		
		mListview = (ListView) findViewById(R.id.listview);
		listadapter =  new ArrayAdapter<String>(this, R.layout.listview_text, mReasons);
		mListview.setAdapter(listadapter);
		     
	 mListview.setOnItemClickListener(new AdapterView.OnItemClickListener(){
	        @Override
	        public void onItemClick(android.widget.AdapterView<?> parent, View view,int position, long id) 
	        {
	        switch (position) 
	        {
			
	       case REASON_BATTERY_DRAINING_QUICKLY:
	    	   REASON = 17001; 
	    	   break;
	       case REASON_DEVICE_OVERHEAT:
	    	   REASON = 17002;     	   
	    	   break;
	       case REASON_OTHER_POWER_ISSUE:
	    	   REASON = 17900; 
	    	   break;
	       default:
		   		break;
	       }
	      Intent return_intent= new Intent();
	      return_intent.putExtra("Power_Issue", REASON);  
	      ErrorTypes.this.setResult(RESULT_OK, return_intent);
	      ErrorTypes.this.finish();
	    }
	    });
	}
	/**
	 * System category: four rows whose codes come from different number ranges, 1001, 5001, 4001
	 * and 20902, all returned under "System_Issue".
	 */
	private void showSystemIssue(){
		setTitle(getString(R.string.Category_System_Issue));
		String[] mReasons ={
				getString(R.string.reason_system_auto_reboot),
				getString(R.string.reason_touch_panel_fail),
				getString(R.string.reason_system_not_responding),
				getString(R.string.reason_other_system_issue)
				
			} ;
		mListview = (ListView) findViewById(R.id.listview);
		listadapter =  new ArrayAdapter<String>(this, R.layout.listview_text, mReasons);
		mListview.setAdapter(listadapter);
        mListview.setOnItemClickListener(new AdapterView.OnItemClickListener(){
	        @Override
	        public void onItemClick(android.widget.AdapterView<?> parent, View view,
			        int position, long id) 
	        {
	        switch (position) 
	        {
			
	       // Row 0 gives 1001, row 1 gives 5001, and row 2 gives 4001, so the codes do not follow
	       // the row order.
	       case REASON_AUTO_REBOOT:
	    	   REASON = 1001;     	   
	    	   break;
	       case REASON_TOUCH_PANEL_FAIL:
	    	   REASON = 5001;     	   
	    	   break;
	       case REASON_SYSTEM_NO_RESPONDING:
	    	   REASON = 4001;     	   
	    	   break;
	       case REASON_OTHER_SYSTEM_ISSUE:
	    	   REASON = 20902;     	   
	    	   break;
	       default:
		   		break;
	       }
	      Intent return_intent= new Intent();
	      return_intent.putExtra("System_Issue", REASON);  
	      ErrorTypes.this.setResult(RESULT_OK, return_intent);	
	      ErrorTypes.this.finish();
	    }
	    });
	}
	/**
	 * Bluetooth category: two rows, giving 18001 and 18900 under "Bluetooth_Issue".
	 */
	private void showbluetoothIssue(){
		setTitle(getString(R.string.Category_bluetooth));
		String[] mReasons ={
				getString(R.string.reason_fail_to_connect_bluetooth),
				getString(R.string.reason_other_bluetooth_issue)
			} ;
		mListview = (ListView) findViewById(R.id.listview);	
		listadapter =  new ArrayAdapter<String>(this, R.layout.listview_text, mReasons);	
		mListview.setAdapter(listadapter);	
		mListview.setOnItemClickListener(new AdapterView.OnItemClickListener(){
	        @Override
	        public void onItemClick(android.widget.AdapterView<?> parent, View view,int position, long id) 
	        {
	        switch (position)
	        {
			
	       case REASON_FAIL_TO_CONNECT_BT:
	    	   REASON = 18001;
	    	   break;
	       case REASON_OTHER_BT_ISSUE:
	    	   REASON = 18900;
	    	   break;
	       default:
		   		break;
	       }
	      Intent return_intent= new Intent();
	      return_intent.putExtra("Bluetooth_Issue", REASON);  
	      ErrorTypes.this.setResult(RESULT_OK, return_intent);
	      ErrorTypes.this.finish();
	    }
	    });
	}
	/**
	 * GPS category: rows 0, 1 and 2 give 22001, 22002 and 22900 under "GPS_Issue".
	 */
	private void showGPSIssue(){
		setTitle(getString(R.string.Category_GPS));
		
		String[] mReasons ={
				getString(R.string.reason_GPS_inaccurate),
				getString(R.string.reason_GPS_cannot_work),
				getString(R.string.reason_other_GPS_issue)
			} ;
		mListview = (ListView) findViewById(R.id.listview);				
		listadapter =  new ArrayAdapter<String>(this, R.layout.listview_text, mReasons);
		mListview.setAdapter(listadapter);	
 mListview.setOnItemClickListener(new AdapterView.OnItemClickListener(){
	        @Override
	        public void onItemClick(android.widget.AdapterView<?> parent, View view,int position, long id) 
	        {
	        switch (position) 
	        {
			
	       case REASON_GPS_INACCURATE:
	    	   REASON = 22001;
	    	   break;
	       case REASON_GPS_CAN_NOT_WORK:
	    	   REASON = 22002;   
	    	   break;
	       case REASON_OTHER_GPS_ISSUE:
	    	   REASON = 22900;   
	    	   break;
	       default:
		   		break;
	       }
	      Intent return_intent= new Intent();
	      return_intent.putExtra("GPS_Issue", REASON);  
	      ErrorTypes.this.setResult(RESULT_OK, return_intent);	
	      ErrorTypes.this.finish();
	    }
	    });
	}
	/**
	 * Camera category: five rows, where rows 0 to 3 give 21001 to 21004 and the last row gives
	 * 21900, all under "Camera_Issue".
	 */
	private void showCameraIssue(){
		setTitle(getString(R.string.Category_Camera));
		String[] mReasons ={
				getString(R.string.reason_camera_does_not_work),
				getString(R.string.reason_cannot_switch_rear),
				getString(R.string.reason_flash_not_working),
				getString(R.string.reason_photos_out_of_focus),
				getString(R.string.reason_other_camera_issue)
			} ;
		mListview = (ListView) findViewById(R.id.listview);	
		listadapter =  new ArrayAdapter<String>(this, R.layout.listview_text, mReasons);
		mListview.setAdapter(listadapter);
		       
 mListview.setOnItemClickListener(new AdapterView.OnItemClickListener(){
	        @Override
	        public void onItemClick(android.widget.AdapterView<?> parent, View view,int position, long id) 
	        {
	        switch (position) 
	        {
			
	       case REASON_CAMERA_DOES_NOT_WORK:
	    	   REASON = 21001;   
	    	   break;
	       case REASON_CAN_NOT_SWITCH_REAR:
	    	   REASON = 21002;   
	    	   break;
	       case REASON_FLASH_NOT_WORKING:
	    	   REASON = 21003;   
	    	   break;	    	   
	       case REASON_PHOTO_OUT_OT_FOCUS:
	    	   REASON = 21004;   
	    	   break;
	       case REASON_OTHER_CAMERA_ISSUE:
	    	   	REASON = 21900;   
	    	   	break;
	       default:
		   		break;
	       }	       
	      Intent return_intent= new Intent();
	      return_intent.putExtra("Camera_Issue", REASON);  
	      ErrorTypes.this.setResult(RESULT_OK, return_intent);
	      ErrorTypes.this.finish();
	    }
	    });
	}
	/**
	 * Phone category: the codes run backwards against the rows, so row 0 gives 8003 and row 2
	 * gives 8001, under "Phone_Issue".
	 */
	private void showPhoneIssue(){
		setTitle(getString(R.string.Category_Phone_Issue));
		String[] mReasons ={
				getString(R.string.reason_no_signal),
				getString(R.string.reason_drop_call),
				getString(R.string.reason_poor_audio_quality)	
			} ;
		mListview = (ListView) findViewById(R.id.listview);			
		listadapter =  new ArrayAdapter<String>(this, R.layout.listview_text, mReasons);
		mListview.setAdapter(listadapter);
        mListview.setOnItemClickListener(new AdapterView.OnItemClickListener(){
	        @Override
	        public void onItemClick(android.widget.AdapterView<?> parent, View view,int position, long id) 
	        {
	        switch (position)
	        {
			
	       case REASON_NO_SIGNAL_TO_MAKE_CALL:
	    	   REASON = 8003;     	   
	    	   break;
	       case REASON_DROP_CALL:
	    	   REASON = 8002;     	   
	    	   break;
	       case REASON_POOR_AUDIO_QUALITY:
	    	   REASON = 8001;     	   
	    	   break;
	       default:
		   		break;
	       }
	      Intent return_intent= new Intent();
	      return_intent.putExtra("Phone_Issue", REASON);  
	      ErrorTypes.this.setResult(RESULT_OK, return_intent);
	      ErrorTypes.this.finish();
	    }
	    });
	}
	/**
	 * App category: two rows, giving 13001 and 13900 under "App_Issue".
	 */
	private void showAppIssue(){
		setTitle(getString(R.string.Category_APP_Issue));
		String[] mReasons ={
				getString(R.string.reason_zenui),
				getString(R.string.reason_download_app)
			} ;
		mListview = (ListView) findViewById(R.id.listview);
		listadapter =  new ArrayAdapter<String>(this, R.layout.listview_text, mReasons);
		mListview.setAdapter(listadapter);
        mListview.setOnItemClickListener(new AdapterView.OnItemClickListener(){
	        @Override
	        public void onItemClick(android.widget.AdapterView<?> parent, View view,int position, long id) 
	        {
	        switch (position) 
	        {
			
	       case REASON_ZENUI_APP:
	    	   REASON = 13001;      	   
	    	   break;
	       case REASON_DOWNLOADED_APP:
	    	   REASON = 13900;     	   
	    	   break;
	       default:
		   		break;
	       }
	      Intent return_intent= new Intent();
	      return_intent.putExtra("App_Issue", REASON);  
	      ErrorTypes.this.setResult(RESULT_OK, return_intent);	 
	      ErrorTypes.this.finish();
	    }
	    });
	}
	/**
	 * Suggestion category: two rows, giving 20901 and 20903 under "Suggestion_Issue"; 20902 in
	 * between belongs to the system category's last row.
	 */
	private void showSuggestionIssue(){
		setTitle(getString(R.string.Category_Suggestion_and_others_Issue));
		String[] mReasons ={
				getString(R.string.reason_accessary),
				getString(R.string.reason_suggestions)
			} ;
		mListview = (ListView) findViewById(R.id.listview);
		listadapter =  new ArrayAdapter<String>(this, R.layout.listview_text, mReasons);
		mListview.setAdapter(listadapter);
        mListview.setOnItemClickListener(new AdapterView.OnItemClickListener(){
	        @Override
	        public void onItemClick(android.widget.AdapterView<?> parent, View view,int position, long id) 
	        {
	        switch (position) 
	        {
			
	       case REASON_ACCESSARY:
	    	   REASON = 20901;      	   
	    	   break;
	       case REASON_SUGGESTION:
	    	   REASON = 20903;    	   
	    	   break;
	       default:
		   		break;
	       }
	      Intent return_intent= new Intent();
	      return_intent.putExtra("Suggestion_Issue", REASON);  
	      ErrorTypes.this.setResult(RESULT_OK, return_intent);	
	      ErrorTypes.this.finish();
	    }
	    });
	}
	/**
	 * The cancel result is set before finishing; the super call after finish lands on an activity
	 * that is already finishing.
	 */
	@Override
	public void onBackPressed() 
	{
		Intent return_intent= new Intent();
		setResult(RESULT_CANCELED, return_intent);
		finish();
        super.onBackPressed();
    }
	/**
	 * Only the home item is consumed; any other item returns false without consulting the
	 * superclass.
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		boolean result = false;
		switch (item.getItemId()) 
		{
		
			case android.R.id.home:
				// Mirrors the back-key path, so the up arrow and back both report RESULT_CANCELED
				// with an empty intent.
				Intent return_intent= new Intent();
				setResult(RESULT_CANCELED, return_intent);
				finish();
				result = true;
				break;
		}
		return result;
	}
}
