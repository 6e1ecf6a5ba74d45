/*
 * Packages log files for upload in three stages: tar gathers a list of files and directories into
 * one uncompressed tar archive, gzip compresses a file into a sibling file with a .gz suffix, and
 * seperate cuts a file into fixed-size numbered parts. The stages are independent, so callers
 * chain them in that order and delete the intermediate files themselves. Instances hold no mutable
 * state. getGzipManager hands out one lazily created shared instance, and the public constructor
 * also allows direct creation.
 */
package com.teltario.loguploader.utils;

import android.util.Log;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.zip.GZIPOutputStream;

import org.apache.commons.compress.archivers.tar.TarArchiveEntry;
import org.apache.commons.compress.archivers.tar.TarArchiveOutputStream;
import org.apache.commons.compress.utils.IOUtils;

public class GZipManager {
    private final String TAG = "GZipManager";
    private static GZipManager mGzipManager = null;
    private final String REGULAR_EXPRESSION_FOR_LOGUPLOADER = "/+[\\w]+/+[\\w]+/+[\\w]+/+[\\w]+/+[\\w]+";
    /**
     * Prefix removed from every file path to form tar entry names, so entries are stored relative
     * to the log upload root.
     */
    private final String logabsopath = "/data/media/0/ASUS/LogUploader";

    public GZipManager(){

    }

    /**
     * Double-checked locking: the first test skips the lock once the instance exists, and the
     * second test inside the lock stops two racing threads from each creating one.
     */
    public static GZipManager getGzipManager(){
        if(mGzipManager == null){
            synchronized(GZipManager.class){
                if(mGzipManager == null){
                    mGzipManager = new GZipManager();
                }
            }
        }
        return mGzipManager;
    }

    /**
     * Returns target once done, even if some entries failed, and returns null only when the output
     * file cannot be opened. Directories in src are expanded recursively, and other paths are
     * added as given.
     */
    public File tar(ArrayList<String> src, File target) {
        log("tar:start");
        FileOutputStream fos = null;
        ArrayList<File> fileList = new ArrayList<File>();
        try {
            fos = new FileOutputStream(target);
        } catch (Exception e) {
            e.printStackTrace();
            Log.d(TAG, "New FileOutputStream(target) failed");
            return null;
        }
        // Directories are flattened into their regular files, so empty directories produce no tar
        // entries.
        for(String file : src){
            File checkdir = new File(file);
            if(checkdir.isDirectory()){
                getFileList(fileList, file);
            }else{
                fileList.add(checkdir);
            }

        }
        TarArchiveOutputStream os = new TarArchiveOutputStream(fos);
        // A failure on one file is logged and that file is skipped, so one unreadable log does not
        // abort the whole archive.
        for(File file : fileList){
            FileInputStream input = null;
            try {
                // The entry name is the path with the root removed, e.g. <root>/modem/a.log
                // becomes /modem/a.log.
                String packpath = RemoveParentPath(file);
                TarArchiveEntry tar = new TarArchiveEntry(file, packpath);
                input = new FileInputStream(file);
                os.putArchiveEntry(tar);
                IOUtils.copy(input, os);
                os.closeArchiveEntry();
                input.close();
            }catch (Exception e){
                Log.d(TAG, "Tar some file failed");
                e.printStackTrace();
                IOUtils.closeQuietly(input);
            }
        }
        if(fileList != null){
            fileList.clear();
        }
        if (os != null){
                try {
                    // Flushes and then syncs the descriptor so the tar bytes reach storage before
                    // the caller gzips or deletes anything based on this file.
                    os.flush();
                    fos.getFD().sync();
                    os.close();
                } catch (IOException e) {
                    Log.d(TAG, "Close Tar output stream failed");
                    e.printStackTrace();
                }
        }
        if(fos != null){
            try {
                fos.close();
            }catch (IOException e) {
                e.printStackTrace();
                Log.d(TAG, "Close File output stream failed");
            }
        }
        log("tar end");
        return target;
    }

    /**
     * Depth-first walk that appends only non-directory files to filelist. A directory that is
     * empty, or that cannot be listed (listFiles returns null), adds nothing.
     */
    private void getFileList(ArrayList<File> filelist, String dir){
        try{
            File directory = new File(dir);
            File[] files = directory.listFiles();
            if(files != null && files.length > 0){
                for(int i=0; i<files.length; i++){
                    if(files[i].isDirectory()){
                        getFileList(filelist, files[i].getPath());
                    }else{
                        filelist.add(files[i]);
                    }
                }
            }
        }catch(Exception e){
            e.printStackTrace();
            Log.d(TAG, "getFileList failed");
        }
    }

    /**
     * String.replace removes every occurrence of the root prefix in the path, not only a leading
     * one. The result is both logged and returned.
     */
    private String RemoveParentPath(File src){
        String path = src.getPath();
        log("Add file to tar: "+ path.replace(logabsopath, ""));
        return path.replace(logabsopath, "");
    }

    /**
     * Writes source compressed to its path plus .gz and returns that file. It returns null if
     * reading, writing, or closing the input or gzip stream throws. The source file is left in
     * place.
     */
    public File gzip(File source){
        File target = new File(source.getPath()+".gz");
        FileInputStream sourceIn = null;
        GZIPOutputStream gzipOut = null;
        FileOutputStream targetOut = null;
        try {
            sourceIn = new FileInputStream(source);
            targetOut = new FileOutputStream(target);
            gzipOut = new GZIPOutputStream(targetOut);
            byte[] tmp = new byte[2048];
            int number;
            // Copies in 2048-byte chunks and writes only as many bytes as each read returned.
            while ((number = sourceIn.read(tmp, 0, tmp.length)) != -1) {
                gzipOut.write(tmp, 0, number);
            }
        } catch (IOException e) {
            Log.d(TAG, "gzip: write GZIPOutputStream failed");
            e.printStackTrace();
            return null;
        } finally {
            if (sourceIn != null) {
                try {
                    sourceIn.close();
                } catch (IOException e) {
                    e.printStackTrace();
                    Log.d(TAG, "gzip: Close FileInputStream failed");
                    return null;
                }
            }
            // Closing the gzip stream writes the gzip trailer, so it must happen before the output
            // is treated as complete.
            if (gzipOut != null) {
                try {
                    gzipOut.flush();
                    gzipOut.close();
                } catch (IOException e) {
                    e.printStackTrace();
                    Log.d(TAG, "gzip: Close GZIPOutputStream failed");
                    return null;
                }
            }
            if (targetOut != null) {
                try {
                    targetOut.close();
                } catch (IOException e) {
                    Log.d(TAG, "gzip: Close FileOutputStream failed");
                    e.printStackTrace();
                }
            }
        }
        return target;
    }

    public void seperate(File gzipfile, int size)throws IOException{
        FileInputStream fileInputStream = new FileInputStream(gzipfile);
        BufferedInputStream bufInputStream = new BufferedInputStream(fileInputStream);
        int curloops = 0;
        byte[] data = new byte[1];
        log("Start to seperate Gzip file!");

        int count = 0;
        // count is the ceiling of the byte count over size. For example, a 12 MiB file with size 5
        // MiB gives 12/5 = 2 with a remainder, so count is 3 and the parts are .3.1, .3.2 and
        // .3.3.
        if(fileInputStream.available()%size == 0){
            count = fileInputStream.available()/size;
        }else{
            count = fileInputStream.available()/size + 1;
        }

        for(char i=0 ; i<count ; i++){
            curloops = 0;
            File file = new File(gzipfile+"."+count+"."+(i+1));
            BufferedOutputStream bufOutputStream = new BufferedOutputStream(new FileOutputStream(file));
            log("Start seperate file name:"+file.getPath());

            // Copies one byte per read through the buffered stream. Reaching size closes this part
            // and leaves the shared input at the next part's first byte.
            while (bufInputStream.read(data) != -1) {
                bufOutputStream.write(data);
                curloops++;
                if(curloops == size){
                    bufOutputStream.flush();
                    bufOutputStream.close();
                    break;
                }
            }
            // A part that ended short at end of input was not closed inside the loop, so it is
            // closed here.
            if(curloops<size){
                bufOutputStream.flush();
                bufOutputStream.close();
            }

        }
        fileInputStream.close();
        bufInputStream.close();
    }

    private void log(String in){
        Log.d(TAG, in);
    }

}
