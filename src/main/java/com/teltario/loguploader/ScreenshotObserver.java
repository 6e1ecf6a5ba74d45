/*
 * Watches a path and reacts to the first completed write there. It makes sure a Screenshots folder
 * exists under the log directory, copies the newest file from the external-storage Screenshots
 * folder into it, and then opens MyTabActivity with that file's path. The newest file is looked up
 * twice, once for the copy and once for the intent extra.
 */
package com.teltario.loguploader;

import android.content.Context;
import android.content.Intent;
import android.os.Environment;
import android.os.FileObserver;
import android.util.Log;

import com.teltario.loguploader.utils.FileUtils;

import java.io.File;
import java.util.Arrays;
import java.util.Comparator;

public class ScreenshotObserver extends FileObserver {

	private String TAG = "ScreenshotObserver";
	
	private static final String logDirectory = Environment.getExternalStorageDirectory().toString()+"/ASUS/LogUploader"; 
	private Context mContext; 
	FileUtils mFileUtils;
	   
	public ScreenshotObserver(final String path, final Context context) { 
	        super(path); 
	        mContext = context; 
	} 

	    @Override 
	    public void onEvent(final int event, final String path) { 
	        // Masking with ALL_EVENTS drops flag bits outside the event set, so the switch can
	        // still match a plain CLOSE_WRITE.
	        final int action = event & FileObserver.ALL_EVENTS; 
	        switch (action) { 
	            case FileObserver.CLOSE_WRITE:
	            {
	            	checkScreenshotDir();
	            	// An empty or unreadable folder yields "", which is then handed to cp as the
	            	// source.
	            	copyScreenShot(getLastModifiedFileName());
	            	Intent i=new Intent(mContext,MyTabActivity.class);
	            	String filePath = getLastModifiedFileName();
	            	Log.d(TAG,"filePath: "+filePath);
	            	i.putExtra("filePath", filePath);
	            	// NEW_TASK is needed because mContext may not be an Activity.
	            	i.setFlags(Intent.FLAG_ACTIVITY_MULTIPLE_TASK | Intent.FLAG_ACTIVITY_NEW_TASK);
	            	mContext.startActivity(i);
	            	// After this no further events arrive until startWatching is called again.
	            	this.stopWatching(); 
	            }
	            	break;
	            default:
	            	break;
	        } 
	    }

	    private void checkScreenshotDir()
	    {
	    	try
	    	{
	    		mFileUtils = new FileUtils();
	    		boolean exists = mFileUtils.mkdir(logDirectory+"/Screenshots");
	    		if(!exists){
	    			try {
	    				Runtime.getRuntime().exec("mkdir /sdcard/ASUS/LogUploader/Screenshots");
					} catch (Exception e) {
						e.printStackTrace();
					}
	    		}
	    	
	    	}catch (Exception e) {
	    		e.printStackTrace();
	    	}finally{
	    		// The FileUtils instance is not kept between calls.
	    		mFileUtils = null;
	    	}
	    }
	    
	    private String getLastModifiedFileName(){
			File dir = new File(Environment.getExternalStorageDirectory().toString()+"/Screenshots");
			File[] files = dir.listFiles();
			String filename = "";
			if(files!=null && files.length>0){
				// Sorts newest first by modification time, with directories after the files.
				Arrays.sort(files, new Comparator<File>() {
					
					public int compare(File lhs, File rhs) {
						// Boolean.compare puts files before directories because false sorts before
						// true. Two files compare rhs against lhs, so with times 100 and 200 the
						// file at 200 comes first.
						if (lhs.isDirectory() || rhs.isDirectory())
	                        return Boolean.compare(lhs.isDirectory(), rhs.isDirectory());
						return Long.valueOf(rhs.lastModified()).compareTo(Long.valueOf(lhs.lastModified()));
					}
				});
				filename = files[0].getAbsolutePath();//sort array, get the newest file, descending
			}
			Log.d(TAG, "File name is:" + filename);
			return filename;
		}
	    
	    private void copyScreenShot(String file){
	    	// The array form passes the path as one argument, so spaces in it are not split.
	    	String[] cmd1 = new String[] { "cp", file, "/sdcard/ASUS/LogUploader/Screenshots" };
			try {
				Runtime.getRuntime().exec(cmd1);
			} catch (Exception e) {
				e.printStackTrace();
			}
	    		
	    }
}
