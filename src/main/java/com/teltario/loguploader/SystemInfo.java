package com.teltario.loguploader;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.telephony.TelephonyManager;
import android.util.Log;

import com.teltario.loguploader.utils.MethodManager;

import java.io.BufferedReader;
import java.io.FileReader;
import java.text.SimpleDateFormat;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.List;
import java.util.Random;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * SystemInfo
 * 
 * This class is used to get system info
 * 
 */
public class SystemInfo {
	public static final String TAG = "SystemInfo";
	
	public String mModel;		// Model
	public String mFirmwareVersion;		// firmware version
	public String mCameraVersion = "";
    public String mStationVersion = "";
    public String mMemorySize = "";
	public String mSku = "";						// SKU
    public String mIMEINumber;		// IMEI number
	
	private Context mContext;
	
	private static MethodManager mMethodManager = null;
	
	private final BroadcastReceiver mCameraFWReceiver = new BroadcastReceiver() {
		@Override
	    public void onReceive(Context context, Intent intent) {
			
		}
	};
	
	
	private final BroadcastReceiver mPadDockReceiver = new BroadcastReceiver() {
	    @Override
	    public void onReceive(Context context, Intent intent) {
	        
	    }
	};
	
	
	/**
	 * Constructor
	 * 
	 * @param : context
	 * 
	 */
	public SystemInfo (Context context) {
		mMethodManager = MethodManager.getMethodManager();
		mContext = context;
		
		
		// Model
	    mModel = mMethodManager.get("ro.product.model", "");
	    // Firmware version
        mFirmwareVersion = mMethodManager.get("ro.build.asus.version", "test.version");
		
        mSku = mMethodManager.get("ro.build.asus.sku", "");
        
		// IMEI number
		setIMEI();
		
		// A failure here is only logged, and mMemorySize then keeps its empty default.
		try { getMemorySize(); } catch (Exception e) {Log.v(TAG,e.getMessage());}
		
	}
	
	
	/**
	 * setIMEI
	 * 
	 * This method sets the IMEI
	 * 
	 */
	private void setIMEI() {
		try {
			TelephonyManager telephonyManager = (TelephonyManager) mContext.getSystemService(Context.TELEPHONY_SERVICE);
			mIMEINumber =telephonyManager.getDeviceId();
			
			// IMEI number can not always be obtained by TelephonyManager; fall back to ro.serialno
			if(mIMEINumber == null) {
				mIMEINumber =mMethodManager.get("ro.serialno", "");
			}
			
			Log.d(TAG, "setIMEI: IMEI is " + mIMEINumber);
		} catch(Exception e) {
			// On an exception mIMEINumber can stay null, and getGzipName's concatenation then
			// writes it as "null".
			Log.d(TAG, "setIMEI Error", e);
		}
	}
	/**
	 * getIMEI
	 * 
	 * @param : 
	 * @return : String mIMEINumber
	 * 
	 */
	public String getIMEI() {
		return mIMEINumber;
	}
	
	/**
	 * getDate
	 * 
	 * This method is used to get current day
	 * 
	 * @param : 
	 * @return : String current day
	 * 
	 */
	public String getDate() {
		// Gives twelve digits, two each for year, month, day, hour, minute and second.
		SimpleDateFormat dataformat = new SimpleDateFormat("yyMMddHHmmss");
		String currenttime = dataformat.format(new Date());
		Log.d(TAG, "Current time is:" + currenttime);
		return currenttime;
	}
	
	/**
	 * randomrum
	 * 
	 * This method is used to get random number
	 * 
	 * @param : 
	 * @return : String random number
	 * 
	 */
	private String randomrum() {
		//Random number range is 1~100
		int random_num = (new Random().nextInt(100)) + 1;
		Log.d(TAG, "Random number is:" + random_num);
		// The value is 1 to 100, so the suffix is one to three digits long.
		return Integer.toString(random_num);
	}	
		
	
	/**
	 * getGzipName
	 * 
	 * This method is used to get gzip name
	 * 
	 * @param : report reason, this is used for gzip name with customer dialog
	 * @return : String gzip name
	 * 
	 */
	public String getGzipName(int reason, boolean enduser) {
		// Get gzip name
		String current_time = getDate();
		if(enduser){
			// This overwrites the device identifier in the field, so getIMEI returns the generated
			// "E" + 12-digit time + random value afterwards.
			mIMEINumber = "E" + current_time + randomrum();
		}
		String mReason = Integer.toString(reason);
		// Fields are joined by hyphens without escaping, so a hyphen inside the model or version
		// adds extra separators.
		String filename = mModel + "-" + mFirmwareVersion + "-" + mSku + "-" + mIMEINumber + "-" + current_time + "-" + mReason;
		Log.d(TAG, "File name is:" + filename);
		// Only spaces are replaced, so a model "A B" becomes "A_B".
		return filename.replaceAll(" ", "_");
	}
	

	

	//@get memory size
	private void getMemorySize() throws Exception {
    	FileReader fileReader = null;
    	BufferedReader bufferedReader = null;
    	
    	String capacity = "";
    	String strTemp = "";
    	try{
			fileReader = new FileReader("/proc/meminfo");
			bufferedReader = new BufferedReader(fileReader, 1024);
		
			while ((strTemp = bufferedReader.readLine()) != null){
				if(strTemp.contains("MemTotal")){
					//MemTotal:         500316 kB
					capacity = getIntegerFromStr(strTemp);//500316	
					break;
				}
			}
    	}catch (Exception e) {
			// a read failure leaves capacity empty and is reported below
		}finally{
			bufferedReader.close();
			fileReader.close();
		}

		// Empty means no MemTotal line was read, and the constructor catches this exception.
		if(capacity.equals(""))
			throw new Exception("Can't get total memory.");
		else{
			// Converts kB to GB rounded up: 500316 kB / 1024 / 1024 ≈ 0.48 gives "1G", and 3906250
			// kB ≈ 3.73 gives "4G".
			mMemorySize = Integer.toString((int)Math.ceil(Double.parseDouble(capacity)/1024/1024))+"G";
		}
		
	}
	private String getIntegerFromStr(String partialStr){
		String result = "";
		// Takes the first run of digits, so "MemTotal: 500316 kB" yields "500316".
		Pattern p = Pattern.compile("[0-9]+");
		Matcher m = p.matcher(partialStr);
		  if(m.find()){
			  result = m.group();
		}
		return result;	
	}


	/**
	 * Returns the installed packages sorted by package name.
	 */
	public List<PackageInfo> getSortPackageList() {
		List<PackageInfo> pkgs = mContext.getPackageManager()
				                  .getInstalledPackages(0);
		// Sorts the returned list in place, and String.compareTo is case-sensitive, so upper-case
		// names come first.
		Collections.sort(pkgs, new Comparator<PackageInfo>() {
		    @Override
		    public int compare(PackageInfo lhs, PackageInfo rhs) {
		        return lhs.packageName.compareTo(rhs.packageName);
		    }
		});
		return pkgs;
	}
	
	
}
