package com.teltario.loguploader.utils;

import java.io.File;

/**
 * Deletes files and folders and makes folders.
 */
public class FileUtils {

    /**
     * Deletes a file, or a folder with all it holds, and returns whether it is gone.
     */
    public boolean del(String path) throws InterruptedException {
        File file = new File(path);
        File[] children = file.listFiles();
        if (children != null) {
            for (File child : children) {
                del(child.getPath());
            }
        }
        file.delete();
        return !file.exists();
    }

    /**
     * Makes a folder with its parents and returns whether it exists.
     */
    public boolean mkdir(String path) {
        File dir = new File(path);
        dir.mkdirs();
        return dir.isDirectory();
    }
}
