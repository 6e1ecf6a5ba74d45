/*
 * Drives log packaging around a save-logs property and two broadcasts. A caller sets the reason
 * with setReason, then createpackdir or createenduserlog writes a copy type into that property.
 * When the save-logs-completed broadcast arrives, a background thread tars and gzips the modem and
 * TCPdump folders when needed, then tars, gzips and splits the log root into 5 MiB parts and sends
 * a pack-completed broadcast. A remove-logs-completed broadcast deletes every subfolder of the log
 * root. The reason, enduser flag, context and property helper are static, so the receiver the
 * framework builds and the getPackservice singleton share them.
 */
package com.teltario.loguploader.utils;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import com.teltario.loguploader.SystemInfo;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;

public class Packservice extends BroadcastReceiver {

    public String TAG = "Packservice";

    /**
     * Static so that a value set through the singleton is seen by the framework-created receiver
     * that later handles the broadcast.
     */
    private static int mReason;

    /**
     * Copy types written to the save-logs property; each string selects which logs are saved.
     */
    private final String GENERAL_LOG = "1";
    private final String MODEM_LOG = "2";
    private final String TCPDUMP_LOG = "3";
    private final String COPY_ALL_LOG = "4";
    private final String ENDUSER_LOG = "5";

    private static final String logabsopath = "/data/media/0/ASUS/LogUploader";
    private static final String ModemlogAbsoPath = "/data/media/0/ASUS/LogUploader/modem";
    private static final String TcpudmplogAbsoPath = "/data/media/0/ASUS/LogUploader/TCPdump";
    //Folder for external feedback, 
    //only pack "enduserlog" folder for enduser, no matter candidate or wholecopy.
    private static final String Enduserlogabsopath = "/data/media/0/ASUS/LogUploader/enduserlog";
    private static FileUtils mFileUtils;
    private static MethodManager mMethodManager;
    private static Context mContext;
    private static Packservice mPackservice = null;
    private static boolean mRemovedir = false;
    private static boolean mEnduser = false;

    public Packservice(){

    }

    /**
     * Stores the context and property helper in static fields, so every instance uses them,
     * including one the framework creates with the no-argument constructor.
     */
    protected Packservice(Context context){
        mContext = context;
        mMethodManager = MethodManager.getMethodManager();
    }

    public static Packservice getPackservice(Context context){
        if(mPackservice == null){
            synchronized(Packservice.class){
                if(mPackservice == null){
                    mPackservice = new Packservice(context);
                }
            }
        }
        return mPackservice;
    }

    @Override
    public void onReceive(Context context, Intent intent){
        // Called first so that mContext and mMethodManager are set even when the framework, not
        // getPackservice, created this receiver.
        getPackservice(context);
        String action = intent.getAction();
        if(action.equals("com.teltario.savelogs.completed")) {
            Log.d(TAG, "PackService: SaveLogs Complete");
            // Packing does blocking file I/O and sleeps, so it runs on a new thread instead of
            // inside onReceive.
            new Thread() {
                public void run(){
                    Log.d(TAG, "PackService: Start to tar modem and TCPdump log.");
                    // The modem and TCPdump folders are compressed first because they are
                    // subfolders of the log root, so their .tar.gz output is then included in the
                    // main archive. Enduser packs skip this step.
                    if(!mEnduser && checkNeedtoCopyModem(mReason)){
                        startTarModemandTcplog(MODEM_LOG);
                        startTarModemandTcplog(TCPDUMP_LOG);
                    }
                    Log.d(TAG, "PackService: Start to tar and Gzip log.");
                    startTarandGzip(mReason, mEnduser);
                }
            }.start();
        }else if(action.equals("com.teltario.removelogs.completed")) {
            Log.d(TAG, "PackService: RemoveLogs Complete, check exist folder and remove.");
            new Thread() {
                public void run(){
                    removeExistDir();
                }
            }.start();
        }
    }

    public void setReason(int reason){
        mReason = reason;
    }

    public void createpackdir(){

        Log.d(TAG, "Current mRemoveDIr:"+mRemovedir);
        mRemovedir = false;
        Log.d(TAG, "Current mRemoveDIr:"+mRemovedir);

        // Reasons that need modem logs request copy type 4 (all logs); every other reason requests
        // type 1.
        if(checkNeedtoCopyModem(mReason))
            createlog(COPY_ALL_LOG);
        else
            createlog(GENERAL_LOG);

    }

    /**
      * Requests the enduser log copy and marks the next pack as enduser feedback.
      */
    public void createenduserlog(){

        createlog(ENDUSER_LOG);
        // The flag stays set until startTarandGzip finishes, so the next completed save is packed
        // as enduser feedback.
        mEnduser = true;

    }

    private void createlog(String copytype){

        try{
            mMethodManager.set("persist.asus.savelogs", copytype);
         } catch(Exception e){
            e.printStackTrace();
            Log.d(TAG, "Set prop or init timer failed");
        }

    }

    /**
     * Returns true only for reasons 8002, 8003 and 12001.
     */
    private boolean checkNeedtoCopyModem(int reason){
        boolean ret = false;
        switch(reason){

            case 8002:
            case 8003:
            case 12001:
                ret = true;
                break;
            default:
                break;
        }
        return ret;
    }

    /**
     * Replaces the contents of the modem or TCPdump folder with a single <name>.tar.gz in the same
     * folder: it tars the folder's entries, deletes them, gzips the tar, then deletes the tar.
     */
    public void startTarModemandTcplog(String type){
        if(type.equals(MODEM_LOG))
            Log.d(TAG, "Start Tar and Gzip Modem log");
        else if(type.equals(TCPDUMP_LOG))
            Log.d(TAG, "Start Tar and Gzip TCPdump log");

        ArrayList<String> src = new ArrayList<String>();
        mFileUtils = new FileUtils();
        GZipManager mGzipManager = GZipManager.getGzipManager();
        String filename = null;
        File directory = null;
        File target = null;
        if(type.equals(MODEM_LOG)){
            filename = "modem";
            directory = new File(ModemlogAbsoPath);
            target = new File(ModemlogAbsoPath+"/"+filename+".tar");
        }else if(type.equals(TCPDUMP_LOG)){
            filename = "tcpdump";
            directory = new File(TcpudmplogAbsoPath);
            target = new File(TcpudmplogAbsoPath+"/"+filename+".tar");
        }

        // Subdirectories are added as paths and expanded by GZipManager.tar. A folder that cannot
        // be listed gives an empty list.
        File[] files = directory == null ? null : directory.listFiles();
        if(files != null){
            for(File file : files){
                Log.d(TAG, "Add file into src:" + file.getPath());
                src.add(file.getPath());
            }
        }
        if(target != null)
            mGzipManager.tar(src, target);

        //Remove Orignal log
        try{
            // Originals are passed to FileUtils.del right after tar runs and before gzip, so only
            // the archive remains.
            for(String removefile : src)
                mFileUtils.del(removefile);
        }catch (InterruptedException e){
            e.printStackTrace();
            Log.d(TAG, "Remove file failed");
        }

        //Gzip Log
        mGzipManager.gzip(target);
        //Delete tar file
        try{
            mFileUtils.del(target.getPath());
        }catch (InterruptedException e){
            e.printStackTrace();
            Log.d(TAG, "Remove file failed");
        }
        src.clear();

    }

    private void startTarandGzip(int reason, boolean enduser){

        Log.d(TAG, "Start Tar and Gzip, reason is:" + reason);
        mFileUtils = new FileUtils();
        GZipManager mGzipManager = GZipManager.getGzipManager();
        SystemInfo systemInfo = new SystemInfo(mContext);
        ArrayList<String> src = new ArrayList<String>();
        // The archive base name comes from SystemInfo.getGzipName, using the reason and the
        // enduser flag.
        String filename = systemInfo.getGzipName(reason, enduser);
        if(enduser){
            //Enduser feedback, only feedback "enduserlog" folder.
            File enduserfile = new File(Enduserlogabsopath);
            src.add(enduserfile.getPath());
            Log.d(TAG, "Enduser feedback, only packing dir:" + enduserfile.getPath());
        }else{
            File directory = new File(logabsopath);
            File[] files = directory.listFiles();
            //Add every sub folder to SRC
            for(File file : files){
                if(file.isDirectory()){
                    Log.d(TAG, "Add file into src:" + file.getPath());
                    src.add(file.getPath());
                }
            }
        }

        File target = new File("/data/media/0/ASUS/LogUploader/"+filename+".tar");
        //Tar Log
        mGzipManager.tar(src, target);
        //Wait before resetting the save prop and gzipping
        try {
            // Pauses 3000 ms after the tar is written; the save-logs property is reset to 0 only
            // after that pause.
            Thread.sleep(3000);
        } catch (InterruptedException e) {
            Log.d(TAG, "Sleep failed.");
        }
        mMethodManager.set("persist.asus.savelogs", "0");
        //Gzip tar file
        File gzipfile = mGzipManager.gzip(target);
        //Delete tar file
        try{
            mFileUtils.del(target.getPath());
        }catch (InterruptedException e){
            Log.d(TAG, "startTarandGzip:Delete Tar file failed");
        }
        //Seperate Gzip file into 5 MB parts
        try{
            // 5 * 1024 * 1024 = 5242880 bytes per part. A gzip file over 10 MiB and up to 15 MiB
            // gives parts such as <name>.tar.gz.3.1.
            mGzipManager.seperate(gzipfile, 5 * 1024 * 1024);
        }catch (IOException e){
            Log.d(TAG, "startTarandGzip:Seperate Gzip file failed");
        }
        //Delete Gzip file
        try{
            mFileUtils.del(gzipfile.getPath());
        }catch (InterruptedException e){
            Log.d(TAG, "startTarandGzip:Delete Gzip file failed");
        }
        src.clear();

        // Clears the enduser flag before broadcasting, so the next pack is a normal one by
        // default. The extra tells listeners which kind of pack finished.
        mEnduser = false;
        Intent mintent = new Intent();
        mintent.setAction("com.teltario.packlogs.completed");
        mintent.putExtra("enduser", enduser);
        mContext.sendBroadcast(mintent);
    }

    /**
     * Passes every subfolder of the log root to FileUtils.del; files at the root level stay.
     */
    private void removeExistDir(){

        mFileUtils = new FileUtils();
        File directory = new File(logabsopath);
        File[] existfolder = directory.listFiles();
        for (File file : existfolder){
            if(file.isDirectory()) {
                try {
                    Log.d(TAG, "Remove folder:" + file.getPath());
                    mFileUtils.del(file.getPath());
                } catch (InterruptedException e){
                    Log.d(TAG, "PackService:Remove exist folder failed.");
                }
            }
        }

    }
}
