/*
 * Uploads log files to an HTTP server as multipart POST requests on a background thread and holds
 * a partial wake lock for the whole run. onPreExecute takes the lock and broadcasts a start
 * status. doInBackground expands a directory into uploadFileList, or takes a single path, and
 * hands each path to UploadFile. UploadFile picks the endpoint, works out the part index, drives
 * the inner HttpFileUpload for up to three attempts and deletes the file on success. The shared
 * fields isNeedToRetry, isFileUp and error carry outcomes to onPostExecute, which releases the
 * lock, asks the service to leave the foreground and broadcasts complete or network error.
 */
package com.teltario.loguploader;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Handler;
import android.os.PowerManager;
import android.preference.PreferenceManager;
import android.telephony.TelephonyManager;
import android.util.Log;

import com.teltario.loguploader.utils.ConnectionUtils;
import com.teltario.loguploader.utils.FileUtils;
import com.teltario.loguploader.utils.MethodManager;

import java.io.BufferedOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FilenameFilter;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.SocketException;
import java.net.URL;
import java.nio.channels.FileChannel;
import java.security.MessageDigest;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

/**
 * The String parameter is the path to upload, Integer progress values are percentages from 0 to
 * 100, and the Boolean result is always true; success or failure is carried by isNeedToRetry
 * instead.
 */
public class HttpMultipartPostAsyncTask extends AsyncTask<String, Integer, Boolean>
{

    public static final String TAG = "LogUploaderService";
	/**
	 * These codes go out as the "status" extra of "uploader-status" broadcasts, and saveStatus
	 * also stores them under "STATUS".
	 */
	public static int STATUS_TASK_START = 0;
    public static int STATUS_TASK_COMPLETE = 1;
    public static int STATUS_ERROR_NETWORK = 2;
	
	/**
	 * Static, so every constructor overwrites it with the same MethodManager singleton; Sending
	 * reads a property through it to decide whether to add the extra header.
	 */
	private static MethodManager mMethodManager = null;

    private String postUriTemp1 = "http://203.0.113.2:1085/QualityApi/TrialSystemAPIFormPost.aspx";
    private String postUriTemp2 = "http://203.0.113.2:1085/QualityApi/TestPage.aspx";
    private String postUri = "http://203.0.113.3/QualityApi/TrialSystemAPIFormPost.aspx";
    private String postUri2 = "http://203.0.113.4:51900/TrialSystemAPIFormPost.aspx";
    private String postAddressOffical = "upload-a.example:51900";
    private String postAddressPugOffical = "upload-b.example:51800";
    private String END_USER_FEED_BACK_URI = "upload-c.example:51700/";

    long totalSize;
    /**
     * Reset to false at the start of each Sending call and set true only in its catch blocks; it
     * decides whether the elapsed upload time is logged.
     */
    private boolean error = false;
    /**
     * Reset at the start of doInBackground; the first compressed file turns it on, which runs
     * CheckUpdate.updatePattern once per run and is passed to the service in the stop-foreground
     * intent.
     */
    private boolean isFileUp = false;

    /**
     * Filled only by getFilelist, which appends without clearing.
     */
    List<String> uploadFileList = new ArrayList<String>();
    /**
     * Also the baseline for the six-minute timeout checked inside the send loop.
     */
    private long uploadStartTime = 0;
    private long uploadEndTime = 0;
    private Handler mHandler = new Handler();
    /**
     * Once any file or attempt fails, this stays true for the rest of the run, so onPostExecute
     * reports STATUS_ERROR_NETWORK even if later files succeed.
     */
    private Boolean isNeedToRetry = false;
    private Boolean isManual = false;
    private Boolean isEndUserfeedback = false;
    
    private Context mContext;
    private NotificationHelper mNotificationHelper;
    FileUtils mFileUtils;
    HistoryFile mHistoryFile;
    PowerManager.WakeLock mWakeLock;
    SharedPreferences networkpref;
    ConnectionUtils mConnectionUtils;
    /**
     * 1000 * 60 * 6 = 360000 ms, i.e. six minutes for one whole attempt, measured from
     * uploadStartTime.
     */
    private static final long HTTP_CONNECTION_TIMEOUT = 1000 * 60 *6;
    /**
     * Both are refreshed from ConnectionUtils at the start of every Sending call and feed the
     * connectivity gate there.
     */
    boolean mWifi_status =false;
    boolean mEmbedded_data_call =false;
    
    /**
     * isManual makes onPostExecute post a result notification; isEnduser suppresses the progress
     * and completion notifications and selects the extra request header in Sending.
     */
    public HttpMultipartPostAsyncTask(Context context, boolean isManual, boolean isEnduser)
    {
        mContext = context;
        mNotificationHelper = new NotificationHelper(context);
        mHistoryFile = new HistoryFile(mContext);
        networkpref = PreferenceManager.getDefaultSharedPreferences(mContext);
        mConnectionUtils = ConnectionUtils.getConnectionManager();
        this.isManual = isManual;
        this.isEndUserfeedback = isEnduser;
		mMethodManager = MethodManager.getMethodManager();
    }

    /**
     * The null check makes repeated calls a no-op. The lock is not reference counted, so the
     * single release in releasePartialWakeLock frees it however often acquire ran; the lock is
     * obtained from mContext.
     */
    public void acquirePartialWakeLock(Context context) {
        if (mWakeLock == null) {
            mWakeLock = ((PowerManager) mContext.getSystemService(Context.POWER_SERVICE))
                    .newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "okTag");
            mWakeLock.setReferenceCounted(false);
            mWakeLock.acquire();
            Log.d(TAG, "upload wakelock acquire");
        }
    }

    /**
     * Clearing the field lets a later acquirePartialWakeLock create a new lock.
     */
    public void releasePartialWakeLock() {
        if (mWakeLock != null) {
            mWakeLock.release();
            mWakeLock = null;
            Log.d(TAG, "upload wakelock release");
        }
    }

    @Override
    protected void onPreExecute()
    {
        // Runs on the main thread before doInBackground, so the device stays awake for the whole
        // upload.
        acquirePartialWakeLock(mContext);
        sendUploaderBroadcast(STATUS_TASK_START);
    }

    @Override
    protected Boolean doInBackground(String... arg0)
    {
        try
        {
            isFileUp = false;
            // if it's directory, we're going to upload all of files
            // if it's a file, we're going to just upload this file
            File inputFile = new File(arg0[0]);
            if (inputFile.isDirectory())
            {
                getFilelist(arg0[0]);
                for (String uploadFile : uploadFileList)
                {
                    Log.d(TAG, "candidates of upload file: " + uploadFile);
                    // The one-element array works as an out parameter: UploadFile sets it when all
                    // three attempts for a file ended in socket errors, and then the remaining
                    // files are skipped.
                    Boolean[] isSocketException = new Boolean[]{false};
                    UploadFile(uploadFile, isSocketException);
                    if (isSocketException[0]) {
                        Log.d(TAG, "Break uploading file by socket exception: " + uploadFile);
                        break;
                    }
                }
            }
            else
            {
                Log.d(TAG, "candidate of upload file: " + arg0[0]);
                UploadFile(arg0[0], new Boolean[]{false});
            }
        }
        catch (Exception e)
        {
            Log.d(TAG, "Exception: " + e.getMessage());
            // Anything that escapes UploadFile lands here, for example an
            // ArrayIndexOutOfBoundsException from a name that does not fit the expected pattern,
            // and marks the run as failed.
            isNeedToRetry = true;
        }
        return true;
    }

    @Override
    protected void onProgressUpdate(Integer... progress)
    {
        // progress[0] is the percentage sent by Sending through publishProgress.
        if (!isEndUserfeedback)
            mNotificationHelper.progressUpdate(progress[0]);
    }

    @Override
    protected void onPostExecute(Boolean result)
    {
        // The lock is released first so it is freed even if the notification or service calls
        // below throw.
        releasePartialWakeLock();
        if(!isEndUserfeedback)
        	mNotificationHelper.completed();
        serviceStopForegroud(mContext);
        if (isManual && !isEndUserfeedback)
        {
            mNotificationHelper.createResultNotification(isNeedToRetry);
        }
        // The broadcast carries a network error whenever any file failed during the run.
        sendUploaderBroadcast(isNeedToRetry ? STATUS_ERROR_NETWORK : STATUS_TASK_COMPLETE);

    }

    /**
     * Runs on every failed attempt. It persists the error status, but a later successful attempt
     * overwrites it with STATUS_TASK_COMPLETE in Sending.
     */
    private void onErrorHandle(){
    	if(!isEndUserfeedback)
    		mNotificationHelper.completed();
    	saveStatus(STATUS_ERROR_NETWORK);
    }
    /**
     * Adds only direct children, subdirectories included; UploadFile later skips anything whose
     * name does not match its gz patterns. listFiles returns null for a non-directory or on an I/O
     * error, and then nothing is added.
     */
    private void getFilelist(String dir)
    {
        File f = new File(dir);
        File[] files = f.listFiles();

        Log.d("HttpFileUpload", "get file list " + dir);

        if (files != null && files.length > 0)
        {
            for (int i = 0; i < files.length; i++)
            {
                uploadFileList.add(files[i].getAbsolutePath());
            }
        }
    }

    /**
     * commit writes synchronously, which is acceptable here because it is called from the
     * background thread.
     */
    private void saveStatus(int status) {
        SharedPreferences settings = mContext.getSharedPreferences("PREF_HTTP_TASK_STATUS", Context.MODE_PRIVATE);
        SharedPreferences.Editor PE = settings.edit();
        PE.putInt("STATUS", status);
        PE.commit();
    }

    /**
     * A non-static inner class, so it reads and updates the outer task's fields (error, timing,
     * notifications, preferences) directly.
     */
    public class HttpFileUpload
    {
        URL connectURL;
        String responseString;
        String Version;
        String iFileName;
        byte[] dataToServer;
        FileInputStream fileInputStream = null;
        float byteSending = 0;

        /**
         * If the URL is malformed, connectURL stays null; openConnection in Sending then throws a
         * NullPointerException, which the generic catch turns into 999.
         */
        HttpFileUpload (String urlString, String vVersion, String mFileName)
        {
            try
            {
                connectURL = new URL(urlString);
                Version = vVersion;
                iFileName = mFileName;
            }
            catch (Exception e) {
                Log.i("HttpFileUpload", "URL Malformatted");
            }
        }

        /**
         * byteSending is reset so each retry's progress starts again at 0%. Sending closes the
         * given stream on every path.
         */
        int Send_Now (FileInputStream fStream, String filePath) {
            fileInputStream = fStream;
            byteSending = 0;
            return Sending(filePath);
        }

        /**
         * Returns the server's numeric reply, 0 or 9, on success; -10 on SocketException; and 999
         * for every other failure, including the connectivity gate.
         */
        int Sending (String filePath)
        {
            String lineEnd = "\r\n";
            String twoHyphens = "--";
            String boundary =  "*****";
            String Tag="HttpMultipartPost";

            int response = 999; // -10 is SocketException  //999 is HttpUrlConnection exception

            // The last path segment, used only in log messages.
            String[] token = iFileName.split("/");
            String filename = token[token.length - 1];

            try
            {
                Log.e(Tag, "Starting Http File Sending to URL");
                
                error = false;
                mEmbedded_data_call = mConnectionUtils.getDataCallState();
                mWifi_status = mConnectionUtils.getWifiState();
                boolean mSetting_pref_3gEnable = networkpref.getBoolean("setting_pref_3gEnable", false);

                // Proceeds only if Wi-Fi is up, or a data call is up and the 3G preference is on.
                // Example: Wi-Fi off, data on, preference false, so 999 is returned without
                // connecting, and UploadFile retries after 3 s and gets 999 again.
                if(!mWifi_status && (!mEmbedded_data_call || mEmbedded_data_call && !mSetting_pref_3gEnable)) {
                    Log.d(Tag, "Data call do not need retry, due to setting_pref_3gEnable is:" + mSetting_pref_3gEnable + ",and 3G=" + mEmbedded_data_call + ", return " + response);
                    fileInputStream.close();
                    return response;
                }

                try {
                    File temp = new File(filePath);
                    if (temp.exists()) {
                        Log.d(Tag, "upload file size = " + temp.length() + ", about " + (temp.length() /1024 /1024) + "MB");
                        mHistoryFile.writeDebugLog("upload file size = " + temp.length() + ", about " + (temp.length() /1024 /1024) + "MB");
                    }
                } catch(Exception e) {
                    e.printStackTrace();
                }

                uploadStartTime = System.currentTimeMillis();
                Log.d(Tag, "uploadStartTime = " + uploadStartTime);
                mHistoryFile.writeDebugLog("uploadStartTime = " + uploadStartTime);

                HttpURLConnection conn=(HttpURLConnection)connectURL.openConnection();
                // A chunk length of 0 selects the default chunk size, so the body streams without
                // being buffered whole and without a Content-Length.
                conn.setChunkedStreamingMode(0);

                // Allow Inputs
                conn.setDoInput(true);

                // Allow Outputs
                conn.setDoOutput(true);

                // Don't use a cached copy.
                conn.setUseCaches(false);

                // Use a post method.
                conn.setRequestMethod("POST");

                conn.setRequestProperty("Connection", "Keep-Alive");

                // When the property reads 1, a header is added whose value is the MD5 of the first
                // six device-ID digits followed by today's date as yyyyMMdd. Any failure only
                // drops the header.
                if(mMethodManager.getInt("persist.asus.logtool.pug", 0) == 1) {
                    try {
                        Log.d(Tag, "LogUploader for PUG, add MD5");
                        String TAC = getIMEI().substring(0, 6);
                        Log.d(Tag, "TAC = " + TAC);
                        SimpleDateFormat formatter = new SimpleDateFormat("yyyyMMdd");
                        Date date = new Date(System.currentTimeMillis());
                        String dateTime = formatter.format(date);
                        Log.d(Tag, "dateTime = " + dateTime);
                        conn.setRequestProperty("asuspug", md5Encoding(TAC + dateTime));
                    } catch(Exception e) {
                        e.printStackTrace();
                    }
                }

                // Same hash scheme under another header name. Exceptions here are not caught
                // locally, so they reach the outer catch and the attempt returns 999.
                if(isEndUserfeedback){
                    Log.d(Tag, "BugReporter for Enduser, add MD5.");
                    String TAC = getIMEI().substring(0, 6);
                    SimpleDateFormat formatter = new SimpleDateFormat("yyyyMMdd");
                    Date date = new Date(System.currentTimeMillis());
                    String dateTime = formatter.format(date);
                    Log.d(Tag, "Enduser feedback dateTime = " + dateTime);
                    conn.setRequestProperty("asuseu", md5Encoding(TAC + dateTime));
                }

                // With boundary "*****", each part starts with "--*****" and the body ends with
                // "--*****--".
                conn.setRequestProperty("Content-Type", "multipart/form-data;boundary="+boundary);

                DataOutputStream dos=new DataOutputStream(new BufferedOutputStream(conn.getOutputStream()));

                //<------------ version field
                dos.writeBytes(twoHyphens + boundary +lineEnd);
                // First form part: the "version" field, which is "1.0" as passed from UploadFile.
                dos.writeBytes("Content-Disposition: form-data; name=\"version\"" + lineEnd);
                dos.writeBytes(lineEnd);
                dos.writeBytes(Version);
                dos.writeBytes(lineEnd);
                //<------------ version field

                //<------------ file name, belongs to param of request
                dos.writeBytes(twoHyphens + boundary + lineEnd);
                dos.writeBytes("Content-Disposition: form-data; name=\"FileName\""+ lineEnd);
                dos.writeBytes(lineEnd);
                dos.writeBytes(iFileName);
                dos.writeBytes(lineEnd);
                //<------------ file name, belongs to param of request

                //<----------- this is the file, there is no key value for it
                dos.writeBytes(twoHyphens + boundary + lineEnd);
                // The bare file name is sent both as the FileName field and as the filename of the
                // file part.
                dos.writeBytes("Content-Disposition: form-data; name=\"file1\";filename=\""+ iFileName +"\"" + lineEnd);
                dos.writeBytes("Content-Type: file \r\n");
                dos.writeBytes(lineEnd);

                Log.e(Tag,"Headers are written");

                // create a buffer of maximum size
                int bytesAvailable = fileInputStream.available();
                float totoalBytes = bytesAvailable;
                // The file is copied in chunks of at most 1024 bytes.
                int maxBufferSize = 1024;
                int bufferSize = Math.min(bytesAvailable, maxBufferSize);
                byte[] buffer = new byte[bufferSize];
                int bytesRead = fileInputStream.read(buffer, 0, bufferSize);

                // update the progress bar, begin 0%
                publishProgress((int)(byteSending / totoalBytes * 100));
                int lastPercent = 0;
                while (bytesRead > 0)
                {
                    byteSending += bytesRead;

                    dos.write(buffer, 0, bufferSize);

                    // update progress bar
                    if((int)(byteSending / totoalBytes * 100) > lastPercent) {
                        lastPercent = (int)(byteSending / totoalBytes * 100);
                        publishProgress(lastPercent);
                    }

                    bytesAvailable = fileInputStream.available();
                    bufferSize = Math.min(bytesAvailable, maxBufferSize);
                    bytesRead = fileInputStream.read(buffer, 0, bufferSize);

                    long uploadCurTime = System.currentTimeMillis();
                    // Checked after each chunk against the attempt's start time. The IOException
                    // goes to the IOException catch, so the attempt returns 999.
                    if (uploadCurTime - uploadStartTime > HTTP_CONNECTION_TIMEOUT) {
                        Log.e(Tag, "something's wrong with fileInputStream.read(), fail the upload");
                        mHistoryFile.writeDebugLog("something's wrong with fileInputStream.read(), fail the upload");
                        throw new IOException("upload of " + filename + " timed out");
                    }
                }
                // Closing boundary with trailing hyphens ends the multipart body.
                dos.writeBytes(lineEnd);
                dos.writeBytes(twoHyphens + boundary + twoHyphens + lineEnd);
                fileInputStream.close();
                fileInputStream = null;
                dos.flush();

                InputStream is = null;

                // getResponseCode completes the request and reads the status line.
                int responseCode = conn.getResponseCode();
                Log.e(Tag,"File Sent, ResponseCode: " + String.valueOf(responseCode));
                Log.e(Tag,"File Sent, ResponseMessage: " + conn.getResponseMessage());

                if (responseCode == 200) {
                    is = conn.getInputStream();
                } else {
                    is = conn.getErrorStream();
                }

                //read the response
                int ch;
                StringBuffer b = new StringBuffer();
                // The body is read one byte at a time and each byte is treated as a char, which is
                // enough for a short numeric reply.
                while( ( ch = is.read() ) != -1 ) {
                    b.append( (char) ch );
                }
                String s=b.toString();

                if (responseCode == 200 ) {
                    // A body such as "9" gives 9. A non-numeric body throws NumberFormatException,
                    // which the generic catch turns into 999.
                    response = Integer.valueOf(s);
                    Log.e(Tag,"response = " + response);
                    mHistoryFile.writeDebugLog("response = " + response);
                    //check response
                    if (response == 9 || response == 0) {
                        Log.e(Tag,"upload "+ filename + " done");
                		mHistoryFile.writeDebugLog("upload "+ filename + " done");
                        saveStatus(STATUS_TASK_COMPLETE);
                    } else {
                        response = 999;
                        Log.e(Tag,"fail to upload " + filename + ", responseCode == 200 but reponse != 9 or 0");
                        mHistoryFile.writeDebugLog("fail to upload " + filename + ", responseCode == 200 but reponse != 9 or 0");
                        onErrorHandle();
                    }
                } else {
                    // Any non-200 status is treated as failure and returns 999, whatever the
                    // actual code.
                    response = 999;
                    Log.e(Tag,"fail to upload " + filename + ", 500: internal server error");
                    mHistoryFile.writeDebugLog("fail to upload " + filename + ", 500: internal server error");
                    onErrorHandle();
                }
                Log.i("Response",s);
                dos.close();
                conn.disconnect();
                if(!isEndUserfeedback)
                	mNotificationHelper.completed();
            }
            catch (MalformedURLException ex)
            {
                response = 999;
                error = true;
                Log.e(Tag, "URL error: " + ex.getMessage(), ex);
                mHistoryFile.writeDebugLog("fail to upload " + filename + ", URL error:" + ex.getMessage());
                onErrorHandle();
            }
            catch (SocketException ex) {
                response = -10;
                error = true;
                Log.e(Tag, "Socket error: " + ex.getMessage(), ex);
                mHistoryFile.writeDebugLog("fail to upload " + filename + ", Socket error:" + ex.getMessage());
                onErrorHandle();

            }
            catch (IOException ioe)
            {
                response = 999;
                error = true;
                Log.e(Tag, "IO error: " + ioe.getMessage(), ioe);
                mHistoryFile.writeDebugLog("fail to upload " + filename + ", IO error:" + ioe.getMessage());
                onErrorHandle();
            }
            catch (Exception e)
            {
                response = 999;
                error = true;
                Log.e(Tag, "Unknown error: " + e.getMessage(), e);
                mHistoryFile.writeDebugLog("fail to upload " + filename + ", Unknown error:" + e.getMessage());
                onErrorHandle();
            }

            // Closes the stream when an exception skipped the normal close, so each attempt
            // releases its file handle.
            if(fileInputStream != null) {
                try {
                    fileInputStream.close();
                    fileInputStream = null;
                } catch (IOException e) {
                    e.printStackTrace();
                    Log.e(Tag, "fileInputStream.close() error: " + e.toString());
                }
            }

            // Only exceptions set error, so non-200 and bad-reply failures still log an elapsed
            // time.
            if(!error) {
                uploadEndTime = System.currentTimeMillis();
                Log.d(Tag, "uploadEndTime = " + uploadEndTime);
                mHistoryFile.writeDebugLog("uploadEndTime = " + uploadEndTime);
                long uploadTotalTime = (uploadEndTime - uploadStartTime);
                Log.d(TAG, "total upload time = " + uploadTotalTime + ", about " + ((float)uploadTotalTime / 1000.0) + "secs");
                mHistoryFile.writeDebugLog("total upload time = " + uploadTotalTime + ", about " + ((float)uploadTotalTime / 1000.0) + "secs");
            } else {
                Log.d(TAG, "don't need to count total upload time 'cause upload failed");
                mHistoryFile.writeDebugLog("don't need to count total upload time 'cause upload failed");
            }
            return response;
        }
    }

    /**
     * Only names whose last dot-segment is "gz" (a whole compressed file) or whose
     * fourth-from-last segment is "gz" (a split part) are uploaded; others return at once. Split
     * names need at least six dot-separated segments, and the full path needs at least three '-'
     * characters.
     */
    private void UploadFile(String uploadFile, Boolean[] isSocketException)
    {
        String apiPath = "";
        String[] token = uploadFile.split("/");
        String filename = token[token.length - 1];
        String[] tail = filename.split("\\.");
        if( tail[tail.length - 1].equals("gz") || (tail.length >= 4 ? tail[tail.length - 4].equals("gz"):false) ) {
            // compress files will be upload to server
            // add for update detection pattern
            CheckUpdate cu = new CheckUpdate(mContext);
            // updatePattern runs for the first compressed file of the run only.
            if(!isFileUp){
                isFileUp = true;
                cu.updatePattern();
            }

            Log.e(TAG, "UploadFile: " + uploadFile);
            // fileNum is the upload index, fileTotal is the file count
            // a single compressed file is 1/1
            // for split parts, the index is derived from the parts still left in the directory
            String fileTotal;
            String fileNum;

            // A single compressed file is reported as part 1 of 1.
            if(tail[tail.length - 1].equals("gz")) {
                fileTotal = "1";
                fileNum = "1";
            } else {
                // The directory is the path up to the file name.
                File dir = new File(uploadFile.substring(0, uploadFile.indexOf(filename)));
                // Counts the files whose names contain the sixth-from-last segment, i.e. the parts
                // still present, since each uploaded part is deleted. Example: total 5 with 3
                // parts left gives fileNum 5 - 3 + 1 = 3.
                String[] txt_gz_files = dir.list( new filenameFilter( tail[tail.length - 6] ) );
                fileTotal = tail[tail.length - 3];
                fileNum = String.valueOf(Integer.parseInt(fileTotal) - txt_gz_files.length  +  1);
            }

            String OfficialAddress = postAddressOffical;
            if (!isEndUserfeedback)
            	mNotificationHelper.createNotification(fileNum, fileTotal);
            Log.d(TAG,"uploading " +filename+"  ..." + " ("+ fileNum + "/" + fileTotal +")");
            mHistoryFile.writeDebugLog("uploading " +filename+"  ..." + " ("+ fileNum + "/" + fileTotal +")");

            try {
                FileInputStream fstrm = new FileInputStream(uploadFile);
                // The first character after the third '-' in the full path selects the end-user
                // endpoint when it is 'E'.
                char entry = uploadFile.split("-")[3].charAt(0);

                if('E' == entry){
                    //try to know the file size
                    FileChannel fc;
                    long fileSize;
                    try {
                        fc = fstrm.getChannel();
                        fileSize = fc.size();
                        Log.d(TAG, "File Size:" + fileSize + "B");
                        final long limit = 1024 * 100;
                        // 1024 * 100 = 102400 bytes. Larger end-user files are deleted without
                        // being uploaded, and the run is not marked as failed.
                        if(fileSize > limit) {
                            fstrm.close();
                            File delFile = new File(uploadFile);
                            delFile.delete();
                            return;
                        }
                    } catch (IOException e) {
                        Log.d(TAG, e.toString());
                    }
                    Log.d(TAG, "LogUploader for EndUser, change address");
                    // This address already ends in "/", so the API path here has no leading slash,
                    // while the default path starts with one.
                    OfficialAddress = END_USER_FEED_BACK_URI;

                    apiPath = "UTSEndUserAPI.aspx";
                }else{
                    apiPath = "/TrialSystemAPIFormPost.aspx";
                }

                String uri = "http://" + OfficialAddress + apiPath;
                Log.d(TAG, "officialAddress: "+ OfficialAddress);
                Log.e(TAG, "post uri: " + uri);
                
                // The URL, version "1.0" and bare file name stay fixed across retries; only the
                // stream changes.
                HttpFileUpload hfu = new HttpFileUpload(uri, "1.0", new File(uploadFile).getName());

                // At most three attempts: the first, then two retries 3 s apart. Each retry opens
                // a new stream because Sending closed the previous one.
                int retry_times = 0;
                int socketExceptionCount = 0;
                int response = hfu.Send_Now(fstrm, uploadFile);
                socketExceptionCount += (response == -10 ? 1 : 0);
                while(response != 9 && response != 0) {
                    retry_times++;
                    if(retry_times < 3) {
                        Log.e(TAG, "fail to upload " + filename + ", "+"response code = "+ response + ", retry: " + retry_times + " after 3 secs");
                        mHistoryFile.writeDebugLog("fail to upload " + filename + ", "+"response code = "+ response + ", retry: " + retry_times + " after 3 secs");
                        try {
                            Thread.sleep(3 * 1000);
                        } catch (InterruptedException e) {
                            e.printStackTrace();
                        }
                        FileInputStream fstrm1 = new FileInputStream(uploadFile);
                        response = hfu.Send_Now(fstrm1, uploadFile);
                        socketExceptionCount += (response == -10 ? 1 : 0);
                    } else {
                        Log.e(TAG, "retry failed...");
                        mHistoryFile.writeDebugLog("retry failed...");
                        isNeedToRetry = true;
                        // True only when all three attempts returned -10. Two socket errors and
                        // one 999 give false, so the directory loop goes on to the next file.
                        isSocketException[0] = (socketExceptionCount == 3);
                        return;
                    }
                }

                if(response != 9 && response != 0) {
                    Log.e(TAG, "finally fail to upload " + filename + ", "+"response code = "+ response);
                    mHistoryFile.writeDebugLog("finally fail to upload " + filename + ", "+"response code = "+ response);
                    isNeedToRetry = true;
                } else {
                    Log.e(TAG, "finally upload " + filename +" done");
                    mHistoryFile.writeDebugLog("finally upload " + filename +" done");
                    // Delete the upload file, if upload successful
                    Log.e(TAG, "delete log file");
                    try {
                        mFileUtils = new FileUtils();
                        if (!mFileUtils.del(uploadFile)) {
                            Log.e(TAG, "delete file " + filename + " failed");
                        }
                    }
                    catch (InterruptedException e) {
                        Log.w(TAG, "copy to internal is interrupted");
                    }
                    finally {
                        mFileUtils = null;
                    }
                }
            } catch (FileNotFoundException e) {
                Log.i("HttpFileUpload", "File not found");
            }
        }
    }

    /**
     * Explicit-component intent to LogUploaderService with action "stop-foreground"; the extras
     * tell it whether a compressed file was handled and whether this was an end-user run.
     */
    private void serviceStopForegroud(Context context) {
        Intent in = new Intent("stop-foreground");
        in.setComponent(new ComponentName("com.teltario.loguploader", "com.teltario.loguploader.LogUploaderService"));
        in.putExtra("isFileUp", isFileUp);
        in.putExtra("isEndUser", isEndUserfeedback);
        context.startService(in);
    }

    /**
     * Implicit broadcast with action "uploader-status" and an int "status" extra holding one of
     * the STATUS_ codes.
     */
    private void sendUploaderBroadcast(int status) {
        Log.d(TAG, "sendUploaderBroadcast: " + status);
        Intent intent = new Intent();
        intent.setAction("uploader-status");
        intent.putExtra("status", status);
        mContext.sendBroadcast(intent);
    }

    /**
     * getDeviceId needs the phone-state permission and can return null, in which case the
     * substring calls in Sending throw.
     */
    private String getIMEI() {
        TelephonyManager telephonyManager = (TelephonyManager)mContext.getSystemService(Context.TELEPHONY_SERVICE);
        return telephonyManager.getDeviceId();
    }

    /**
     * Returns the lowercase hex MD5 as 32 characters, padding each byte to two digits, so 0x0A
     * becomes "0a". getBytes uses the platform default charset, and any exception yields "".
     */
    public String md5Encoding(String input) {
        // create md5 hash
        Log.d(TAG, "md5Encoding()");
        Log.d(TAG, "input = " + input);
        String digest;
        try {
            MessageDigest md = MessageDigest.getInstance("MD5");
            md.update(input.getBytes());
            byte[] messageDigest = md.digest();
            StringBuilder hexString = new StringBuilder();
            for (byte aMessageDigest : messageDigest) {
                String h = Integer.toHexString(0xFF & aMessageDigest);
                while (h.length() < 2)
                    h = "0" + h;
                hexString.append(h);
            }
            Log.d(TAG, "md5Encoding: " + hexString.toString());
            digest = hexString.toString();
        } catch (Exception e) {
            Log.e(TAG, "md5Encoding error: " + e.getMessage(), e);
            e.printStackTrace();
            digest = "";
        }
        return digest;
    }

    /**
     * Accepts any name that contains the given text anywhere; the directory argument is ignored.
     * The NullPointerException catch applies only when the filter text is null, and then the name
     * is rejected.
     */
    private class filenameFilter implements FilenameFilter{
        // this filter is compare string, and return true or false.
        // true: fine the special filename.
        // false: not find.
        private String filename = null;

        public filenameFilter(String filename){
            this.filename = filename;
        }

        public boolean accept(File dir,String filename){
            boolean tmp = false;
            try{
                tmp = filename.indexOf(this.filename) >= 0;
            }catch(NullPointerException e){
                    e.printStackTrace();
            }
            return tmp;
        }
    }

}
