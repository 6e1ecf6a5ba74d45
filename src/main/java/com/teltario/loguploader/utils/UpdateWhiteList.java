/*
 * Refreshes a content provider's whitelist table from a remote HTTP service.
 * UpdateWhiteListFromServer posts the current time as JSON through sendPost and reads the
 * sub_error_id of each entry in the reply's whiteList array. Only after the whole reply parses
 * does it replace every row of the table with those ids. It returns 1 on success and -1 on
 * failure; after a failure the table is left untouched.
 */
package com.teltario.loguploader.utils;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.net.Uri;
import android.util.Log;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.ProtocolException;
import java.net.URL;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class UpdateWhiteList {
    /**
     * Returns -1 for a null resolver, a failed or non-200 request, or a reply that does not parse
     * as the expected JSON. An empty whiteList array still succeeds and leaves the table empty.
     */
    public static int UpdateWhiteListFromServer(ContentResolver cr){
        if(cr ==null){
            return -1;
        }
        else{
            Uri uri = Uri.parse("content://com.teltario.uts.info.provider/whitelist");
            ArrayList<String> list_pknames = new ArrayList<String>();
            String url = "http://whitelist.example:51900/GetWhiteListAPI.aspx";
            SimpleDateFormat sDateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
            // The request body is {"update_date": "<yyyy-MM-dd HH:mm:ss>"}, formatted in the
            // device's default locale and time zone.
            String date = sDateFormat.format(new Date());

            JSONObject jsonData = new JSONObject();
            try {
                jsonData.put("update_date", date);
            } catch (JSONException e) {
                e.printStackTrace();
                return -1;
            }

            String postdata =  jsonData.toString();

            String result = sendPost(url, postdata);
            if(result == null)
                return -1;
            Log.v("normaltest"," httpresult "+result);
            try {
                JSONObject jsonResult = new JSONObject(result);

                JSONArray whiteList = jsonResult.getJSONArray("whiteList");
                if(whiteList ==null)
                    return -1;
                else{
                    int num = whiteList.length();
                    for(int index = 0; index < num; index++){
                        JSONObject pkname = (JSONObject)whiteList.get(index);
                        // Each id is read through toString, so numeric ids are stored as their
                        // decimal text.
                        String pkname_str = pkname.get("sub_error_id").toString();
                        list_pknames.add(pkname_str);
                        Log.v("normaltest",pkname_str);
                    }
                }
            } catch (JSONException e) {
                e.printStackTrace();
                return -1;
            }
            //delete all rows and add new data.
            cr.delete(uri, null, null);
            for (int index = 0; index < list_pknames.size(); index++){
                ContentValues cv = new ContentValues();
                cv.put("pkname",list_pknames.get(index));
                cr.insert(uri, cv);
            }
            return 1;
        }

    }

    /**
     * Sends params as the request body and returns the response body text only for HTTP 200. A bad
     * URL, a connection or protocol error, an I/O error, or any other status yields null.
     */
    private static String sendPost(String url, String params) {

        String result = null;
        URL postURL = null;
        try {
            postURL = new URL(url);
        } catch (MalformedURLException e) {
            Log.v("normaltest"," URL ");
            e.printStackTrace();
            return null;
        }
        HttpURLConnection conn = null;
        try {
            conn = (HttpURLConnection) postURL.openConnection();
        } catch (IOException e) {
            Log.v("normaltest"," openConnection ");
            e.printStackTrace();
            return null;
        }
        try {
            conn.setRequestMethod("POST");
        } catch (ProtocolException e) {
            Log.v("normaltest"," POST ");
            e.printStackTrace();
            return null;
        }
        
        conn.setDoOutput(true);
        conn.setDoInput(true);

        OutputStream os = null;
        InputStream inputStream = null;
        try {
            os = conn.getOutputStream();
            // getBytes here and new String below use the platform default charset for the body and
            // the reply.
            os.write(params.getBytes());
            os.flush();

            Log.v("normaltest"," getResponseCode ");
            int responseCode = conn.getResponseCode();
            if (responseCode == HttpURLConnection.HTTP_OK) {
                ByteArrayOutputStream baos;
                inputStream = conn.getInputStream();
                baos = new ByteArrayOutputStream();

                byte[] buffer = new byte[1024];
                int len;
                while ((len = inputStream.read(buffer)) != -1) {
                    baos.write(buffer, 0, len);
                }
                inputStream.close();
                baos.close();
                result = new String(baos.toByteArray());
            } else {
                result = null;
            }
        } catch (IOException e1) {
            Log.v("normaltest"," getResponseMessage ");
            e1.printStackTrace();
            result = null;
        } finally {
            // Runs on every path once the connection is open, releasing it whether the read
            // succeeded or not.
            conn.disconnect();
        }
        return result;
    }
}
