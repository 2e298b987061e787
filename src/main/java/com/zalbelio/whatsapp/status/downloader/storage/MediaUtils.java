/*
 * Helpers for locating the WhatsApp folder on external storage, taking the last path segment of a
 * file path, and listing the files of a directory through a FileFilter. The root folder path is
 * built once and then cached. Each filter accepts only regular files and matches on the name from
 * getFileName. The prefix filters check "IMG", "VID" or "AUD", while mediaFilter checks the
 * ".jpg", ".gif" and ".mp4" endings; all of these matches are case-sensitive.
 */
package com.zalbelio.whatsapp.status.downloader.storage;

import android.os.Environment;
import android.text.TextUtils;

import java.io.File;
import java.io.FileFilter;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class MediaUtils {

    public static String gifDir = "Media/WhatsApp Animated Gifs/";
    public static String videoDir = "Media/WhatsApp Video/";
    public static String audioDir = "Media/WhatsApp Audio/";
    public static String imageDir = "Media/WhatsApp Images/";
    public static String sentDir = "Sent/";
    public static String imageFolder = "Image/";
    public static String videoFolder = "Video/";

    private static String cachedStatusDir;
    private static String cachedBackupDir;

    private static String cachedMediaDir;
    private static String cachedRootDir;

    public static String getWhatsAppDir(){
        if(TextUtils.isEmpty(cachedRootDir)){
            cachedRootDir = Environment.getExternalStorageDirectory().getAbsolutePath()+ "/WhatsApp/";
        }
        return cachedRootDir;
    }

    /**
     * Drops one trailing slash, then keeps what follows the last slash. For example, "/a/b/c.jpg/"
     * becomes "/a/b/c.jpg" and then "c.jpg". A path whose only slash is at index 0, such as "/x",
     * comes back unchanged.
     */
    public static String getFileName(String path) {
        if (path.endsWith("/")) {
            path = path.substring(0, path.length() - 1);
        }
        int index = path.lastIndexOf("/");
        if (index > 0 && index < (path.length() - 1)) {
            path = path.substring(index + 1);
        }
        return path;
    }

    /**
     * Returns an empty list when the directory is missing or when listFiles gives null, for
     * example when the path is not a directory. Otherwise the files are added in the order
     * listFiles returns them.
     */
    public static List<File> listFiles(String dir, FileFilter filter) {
        ArrayList<File> list = new ArrayList<>();
        File root = new File(dir);
        if (root.exists()) {
            File[] files = root.listFiles(filter);
            if (files != null) {
                Collections.addAll(list, files);
            }
        }
        return list;
    }

    /**
     * Only the ".mp4" ending counts as video here, so a GIF is not a video.
     */
    public static boolean isVideo(File file) {
        if (file.isFile()) {
            String name = MediaUtils.getFileName(file.getPath());
            return name.endsWith(".mp4");
        }
        return false;
    }
    
    public static FileFilter imageFilter = new FileFilter(){
        @Override
        public boolean accept(File file) {
            if (file.isFile()) {
                String name = MediaUtils.getFileName(file.getPath());
                return name.startsWith("IMG");
            }
            return false;
        }
    };
    public static FileFilter videoFilter = new FileFilter() {
        @Override
        public boolean accept(File file) {
            if (file.isFile()) {
                String name = MediaUtils.getFileName(file.getPath());
                return name.startsWith("VID");
            }
            return false;
        }
    };

    public static FileFilter audioFilter = new FileFilter() {
        @Override
        public boolean accept(File file) {
            if (file.isFile()) {
                String name = MediaUtils.getFileName(file.getPath());
                return name.startsWith("AUD");
            }
            return false;
        }
    };

    public static FileFilter mediaFilter = new FileFilter() {
        @Override
        public boolean accept(File file) {
            if (file.isFile()) {
                String name = MediaUtils.getFileName(file.getPath());
                return name.endsWith(".jpg") || name.endsWith(".gif") || name.endsWith(".mp4");
            }
            return false;
        }
    };

    /**
     * Unlike getWhatsAppDir, this is looked up on every call and has no trailing slash.
     */
    public static String getStorageRoot() {
        return Environment.getExternalStorageDirectory().getAbsolutePath();
    }
}
