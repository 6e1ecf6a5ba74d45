/*
 * Shows the tail of a debug log text file from external storage in a scrolling text view, with a
 * cancelable progress dialog while it loads. onCreate builds a single ShowLogAsyncTask, and
 * onResume shows the dialog and starts that task. In the background, showLog reads the file twice,
 * first to count its lines and then to gather the last LOG_LINE_RESTRICTION of them, and posts the
 * text to the view through mHandler. When the task ends, the dialog is dismissed and a scroll to
 * the bottom is scheduled. onDestroy cancels the task, and cancelling the dialog finishes the
 * activity.
 */
package com.teltario.loguploader;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.util.Log;
import android.view.View;
import android.widget.ScrollView;
import android.widget.TextView;

import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.io.LineNumberReader;

public class LogActivity extends Activity {
    public static final String TAG = "LogActivity";
    /**
     * This is the largest number of trailing lines shown in the view.
     */
    private static final int LOG_LINE_RESTRICTION = 1000;
    private TextView mTextView;
    private ScrollView mScrollView;
    /**
     * Stays -1 until showLog has counted the file's lines, and onResume starts the task only while
     * it is -1.
     */
    private int lineNumber = -1;
    private ProgressDialog mProgressDialog = null;
    private ShowLogAsyncTask mAsyncTask = null;
    private LineNumberReader mLineNumberReader;
    /**
     * The Handler is created during construction on the main thread, so the runnables it posts run
     * on the UI thread.
     */
    private Handler mHandler = new Handler();
    private StringBuilder stringBuilder = null;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Log.d(TAG, "onCreate");

        setContentView(R.layout.log);

        mTextView = (TextView) findViewById(R.id.log_content);
        mScrollView = (ScrollView) findViewById(R.id.log_scroll);

        // An AsyncTask can be executed only once, so the log is loaded at most once per activity
        // instance.
        mAsyncTask = new ShowLogAsyncTask();
    }

    @Override
    public void onStart() {
        super.onStart();
        Log.d(TAG, "onStart");
    }

    @Override
    public void onResume() {
        super.onResume();
        Log.d(TAG, "onResume");

        if (mProgressDialog == null) {
            // The dialog is determinate (false) and cancelable (true), so pressing back cancels it
            // and the listener closes the activity.
            mProgressDialog = ProgressDialog.show(this, "", getText(R.string.progress_dialog_content), false, true,
                    new DialogInterface.OnCancelListener() {
                        @Override
                        public void onCancel(DialogInterface dialog) {
                            Log.d(TAG, "cancel showLog()");
                            finish();
                        }
                    });
        }

        // A FINISHED task cannot be executed again, because AsyncTask throws on a second execute.
        // So only a PENDING task is started here.
        if (lineNumber == -1 && mAsyncTask != null && mAsyncTask.getStatus() != AsyncTask.Status.RUNNING) {
            if (mAsyncTask.getStatus() != AsyncTask.Status.FINISHED) {
                Log.d(TAG, "ready to showLog()");
                mAsyncTask.execute();
            } else {
                Log.d(TAG, "ShowLogAsyncTask is finish");
            }
        }

    }

    @Override
    public void onPause() {
        super.onPause();
        Log.d(TAG, "onPause");

    }

    @Override
    public void onStop() {
        super.onStop();
        Log.d(TAG, "onStop");
    }

    @Override
    public void onRestart() {
        super.onRestart();
        Log.d(TAG, "onRestart");
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        Log.d(TAG, "onDestroy");
        mTextView.setText("");

        if (mAsyncTask != null) {
            // cancel(true) interrupts the background thread and sets the flag that showLog checks
            // between lines.
            mAsyncTask.cancel(true);
        }
        // A cancelled task never reaches onPostExecute, so the dialog is closed here.
        if (mProgressDialog != null) {
            mProgressDialog.dismiss();
        }
    }

    /**
     * Returns a directory with a path of:
     * /data/data/<package_name>/
     * Returns the package name if there was an error obtaining it.
     *
     * @return Directory that represents /data/data/<package_name>.
     */
    private String getDataDirectory() {
        PackageManager m = getPackageManager();
        String s = getPackageName();
        try {
            PackageInfo p = m.getPackageInfo(s, 0);
            s = p.applicationInfo.dataDir;
        } catch (PackageManager.NameNotFoundException e) {
            Log.d(TAG, "Error Package name not found ", e);
        }
        return s;
    }

    /**
     * The offset is the content height minus the viewport height. For example, 5000 - 1200 gives a
     * scroll to 3800, while 800 - 1200 gives -400, which is clamped to 0. It uses the measured
     * height, so it only gives a useful result after layout has happened.
     */
    public void scrollToBottom(final View scroll, final View inner) {
        Log.e(TAG, "scrollToBottom()");

        if (scroll == null || inner == null) {
            Log.e(TAG, "scroll == null || inner == null");
            return;
        }

        int offset = inner.getMeasuredHeight() - scroll.getHeight();
        Log.e(TAG, "inner.getMeasuredHeight() = " + inner.getMeasuredHeight());
        Log.e(TAG, "scroll.getHeight() = " + scroll.getHeight());
        Log.e(TAG, "offset = " + offset);

        if (offset < 0) {
            offset = 0;
        }

        scroll.scrollTo(0, offset);
    }

    public void showLog() {
        Log.e(TAG, "showLog()");

        // The log file is <external storage root>/ASUS/LogUploader/BugReporter_Debug_Log.txt.
        String dir = Environment.getExternalStorageDirectory().toString()
                + "/ASUS/LogUploader";
        File readerFile = new File(dir + "/BugReporter_Debug_Log.txt");

        try{
            // First pass: count the lines in the file
            mLineNumberReader = new LineNumberReader(new FileReader(readerFile));
            // The loop only advances the reader. If cancelled partway, lineNumber ends up as a
            // partial count.
            while (mLineNumberReader.readLine() != null) {
                if (mAsyncTask.isCancelled()) {
                    Log.d(TAG, "########## Reading line numbers has been cancelled!!! ##########");
                    break;
                }
            }
            // After every line has been read, getLineNumber equals the total number of lines read.
            lineNumber = mLineNumberReader.getLineNumber();
            mLineNumberReader.close();
            Log.e(TAG, "total line number = " + lineNumber);

            // Second pass: keep only the last LOG_LINE_RESTRICTION lines
            mLineNumberReader = new LineNumberReader(new FileReader(readerFile));
            stringBuilder = new StringBuilder();
            String tempString;
            int startLine = 0;

            if (lineNumber > LOG_LINE_RESTRICTION)
                startLine = lineNumber - LOG_LINE_RESTRICTION;

            while ((tempString = mLineNumberReader.readLine()) != null) {
                // After readLine, getLineNumber is the 1-based number of the line just read, so
                // the comparison > startLine skips exactly startLine lines.
                if (mLineNumberReader.getLineNumber() > startLine) {
                    if (mAsyncTask.isCancelled()) {
                        Log.d(TAG, "########## Building StringBuilder has been cancelled!!! ##########");
                        break;
                    }
                    stringBuilder.append(tempString);
                    stringBuilder.append('\n');
                }
            }

            mLineNumberReader.close();
            // A cancelled read posts nothing, so the view is left unchanged.
            if (mAsyncTask.isCancelled()) {
                return;
            }

            // Views may only be changed on the UI thread, so the text is appended through mHandler
            // instead of from this background thread.
            mHandler.post(new Runnable() {
                @Override
                public void run() {
                    try{
                        mTextView.append(stringBuilder.toString());
                    }catch (Exception e){
                        Log.d(TAG, e.toString());
                        e.printStackTrace();
                    }

                }
            });
        }catch (Exception e) {
            Log.d(TAG, e.toString());
            e.printStackTrace();
        } finally {
            // This closes a reader left open by an exception. On the normal path it has already
            // been closed, and closing it again has no effect.
            if (mLineNumberReader != null) {
                try {
                    Log.d(TAG, "########## close LineNUmberReader ##########");
                    mLineNumberReader.close();
                    mLineNumberReader = null;
                } catch (IOException e) {
                    Log.d(TAG, e.toString());
                    e.printStackTrace();
                }
            }

        }
    }

    private class ShowLogAsyncTask extends AsyncTask<Void, Void, Boolean> {
        @Override
        protected Boolean doInBackground(final Void ... args) {
            // The result is always true whatever showLog did, so onPostExecute runs even after a
            // read error.
            showLog();
            return true;
        }

        @Override
        protected void onPostExecute(Boolean result) {
            // The scroll is scheduled only if the dialog is still showing. It runs 3000 ms later
            // on the UI thread.
            if (mProgressDialog != null && mProgressDialog.isShowing()) {
                mProgressDialog.dismiss();

                mHandler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        scrollToBottom(mScrollView, mTextView);
                    }
                }, 3000);
            }
        }
    }
}
