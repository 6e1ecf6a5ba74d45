/*
 * Toggles the app's MyTabActivity component and a persistent system property when one of two log
 * tool packages is installed or removed. onReceive takes the package name from the broadcast's
 * data, asks checkneedtochangeicon whether it is one of the two tool packages, and then acts. On
 * an add it sets the property to "1" and enables the component. On a removal it sets "0" and
 * disables it. Any other package is only logged.
 */
package com.teltario.loguploader;

import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.SystemProperties;
import android.util.Log;

public class Install_Uninstall_APP_Receiver extends BroadcastReceiver {
    public static final String TAG = "Install_Uninstall_APP_Receiver";
    /**
     * Both fields are overwritten on every broadcast, so nothing carries over from one call to the
     * next.
     */
    private PackageManager pkg;
    private String packageName;
    // Log tool packages whose install state controls the launcher icon
    private static final String DEBUGGER_LOGTOOL_PKG     = "com.teltario.fdclogtool";
    private static final String ASUS_LOGTOOL_E_PKG     = "com.teltario.logtool";



    @Override
    public void onReceive(Context context, Intent intent) {

        String action = intent.getAction();
        // The data string has the form "package:<name>", and the 8 characters of "package:" are
        // dropped. For example, "package:com.teltario.logtool" becomes "com.teltario.logtool".
        packageName = intent.getDataString().substring(8);

        Log.d(TAG, "Install_Uninstall_APP_Receiver onReceive action: " + action + ", Package name is:" + packageName);

        pkg = context.getPackageManager();
        // This is the component whose enabled state is switched below.
        ComponentName componentname = new ComponentName(context, MyTabActivity.class);

        if (intent.getAction().equals("android.intent.action.PACKAGE_ADDED")) {
 	        //get logtool 's package name
            packageName = intent.getDataString().substring(8);

            if (checkneedtochangeicon(packageName)) {
               	//should enabled logtool/U logtool icon when new intent received
               	SystemProperties.set("persist.asus.mupload.enable", "1");
                // DONT_KILL_APP keeps this app's process running while its own component state
                // changes.
                pkg.setComponentEnabledSetting(componentname,
                   PackageManager.COMPONENT_ENABLED_STATE_ENABLED,
		           PackageManager.DONT_KILL_APP);

			   	Log.d(TAG, "Install:" + packageName);			
			 }

        }

        // This is a separate if rather than an else, but a broadcast carries one action, so at
        // most one branch runs.
        if (intent.getAction().equals("android.intent.action.PACKAGE_REMOVED")) {
            //get logtool 's package name
            packageName = intent.getDataString().substring(8);

			if (checkneedtochangeicon(packageName)) {
               	//should disabled logtool/U logtool icon when new intent received
               	SystemProperties.set("persist.asus.mupload.enable", "0");
                pkg.setComponentEnabledSetting(componentname,
                   PackageManager.COMPONENT_ENABLED_STATE_DISABLED,
		           PackageManager.DONT_KILL_APP);

			   	Log.d(TAG, "Uninstall:" + packageName);			   
			   }

        }
    }

	/**
	 * Returns true only for an exact, case-sensitive match with one of the two package constants.
	 */
	private boolean checkneedtochangeicon(String packagename){
		if (packagename.equals(DEBUGGER_LOGTOOL_PKG)
				|| packagename.equals(ASUS_LOGTOOL_E_PKG)
				 ) {
			return true;
		}
		return false;
	}
}
