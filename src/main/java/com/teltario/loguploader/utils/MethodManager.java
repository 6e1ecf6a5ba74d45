/*
 * Wraps the platform's hidden android.os.SystemProperties class through reflection, so the app can
 * read string and int properties and set string properties. initSystemprop looks up the class and
 * its three methods lazily, and every public accessor calls it first. The results are cached in
 * static fields shared by all instances.
 */
package com.teltario.loguploader.utils;

import android.util.Log;

import java.lang.reflect.Method;

public class MethodManager {
    private static final String TAG = "MethodManager";
    private static MethodManager mMethodManager = null;

    /** for getInt,get,set
     *
     */
    private static Class <?> mClassType = null;
    private static Method mGetPropString = null;
    private static Method mGetPropInt = null;
    private static Method mSetPropString = null;

    private static Class<?> mInputManagerClass = null;
    private static Method mGetInputManager = null;
    private static Method mInjectInputEvent = null;


    public MethodManager() {

    }

    /**
     * Returns one lazily created shared instance, using the double-checked pattern.
     */
    public static MethodManager getMethodManager(){
        if(mMethodManager == null){
            synchronized(ConnectionUtils.class){
                if(mMethodManager == null){
                    mMethodManager = new MethodManager();
                }
            }
        }
        return mMethodManager;
    }

    /**
     * Looks up the hidden android.os.SystemProperties methods once.
     */
    private void initSystemprop() {
        try {
            // The lookup runs only while the class is still unresolved, so later calls reuse the
            // cached Method objects.
            if(mClassType == null) {
                mClassType = Class.forName("android.os.SystemProperties");

                mGetPropString = mClassType.getDeclaredMethod("get", String.class, String.class);
                mGetPropInt = mClassType.getDeclaredMethod("getInt", String.class, int.class);
                mSetPropString = mClassType.getDeclaredMethod("set", String.class, String.class);
            }
        }catch (Exception e) {
            e.printStackTrace();
            Log.d(TAG, "init system prop failed");
        }
    }

    /**
     * get(String key, String default) invoke
     */
    public String get(String prop, String default_value) {
        initSystemprop();
        String ret = null;
        try {
            // The methods are static, so the receiver passed to invoke is ignored. Any failure,
            // including an unresolved method, is caught and leaves ret null.
            ret = (String)mGetPropString.invoke(mClassType, prop, default_value);
        } catch (Exception e) {
            e.printStackTrace();
            Log.d(TAG, "Get system prop failed:"+prop);
        }
        return ret;
    }


    /**
     * get(String key, int default) invoke
     */
    public int getInt(String prop, int default_value) {
        initSystemprop();
        int ret = default_value;
        try {
            // On any failure ret keeps default_value, whereas get yields null.
            ret = (int) mGetPropInt.invoke(mClassType, prop, default_value);
        } catch (Exception e) {
            e.printStackTrace();
            Log.d(TAG, "Get systemprop int failed:" + prop);
        }
        return ret;
    }

    /**
     * setprop
     */
    public void set(String prop, String value) {
        initSystemprop();
        try {
            // Failures such as a rejected write are only logged, and callers get no signal.
            mSetPropString.invoke(mClassType, prop, value);
            Log.d(TAG, "Set systemprop success:"+prop+", value is:"+value);
        } catch (Exception e) {
            e.printStackTrace();
            Log.d(TAG, "Set systemprop failed:"+prop);
        }
    }

}
