/*
 * Keeps one shared partial CPU wake lock, built from the first Context passed to getInstance.
 * Callers turn it on with acquireCpuWakeLock and off with releaseCpuLock.
 */
package com.teltario.loguploader;

import android.content.Context;
import android.os.PowerManager;
import android.util.Log;

public class AlarmAlertWakeLock {
	
	public static final String TAG = "AlarmAlertWakeLock";
	
	private static AlarmAlertWakeLock instance ;
	
	private PowerManager.WakeLock sCpuWakeLock;
		
	
	
	/**
	 * Later calls ignore their context, because the lock is bound to the power service reached
	 * through the first caller's context.
	 */
	public static AlarmAlertWakeLock getInstance ( Context context ) {
		
		if ( instance == null ) {
			
			synchronized ( AlarmAlertWakeLock.class ) {
				if ( instance == null ) {
					instance = new AlarmAlertWakeLock ( context );
				}
			}
		}
		
		return instance ;
		
	}
	
	private AlarmAlertWakeLock ( Context context ) {		
		
		PowerManager pm = (PowerManager) context.getSystemService(Context.POWER_SERVICE);

		sCpuWakeLock = pm.newWakeLock( 
				PowerManager.PARTIAL_WAKE_LOCK |
				PowerManager.ACQUIRE_CAUSES_WAKEUP, 
				"okTag" );
		// Not reference counted, so repeated acquires do not stack and a single release drops the
		// lock.
		sCpuWakeLock.setReferenceCounted(false);
		
	}
	
	
	
	public void acquireCpuWakeLock() {
		sCpuWakeLock.acquire();		
		Log.d(TAG, "AlarmAlertWakeLock.acquireCpuWakeLock()");
		
	}	
	
    public void releaseCpuLock() {
        sCpuWakeLock.release();	
        Log.d(TAG, "AlarmAlertWakeLock.releaseCpuLock()");
    }
	

}
