/*
 * Logs a message twice: to logcat at error level, and as a timestamped line appended to a text
 * file under the app's file root. Any failure while writing the file is printed and otherwise
 * swallowed.
 */
package com.zalmeto.util;

import android.util.Log;

import java.io.File;
import java.io.FileOutputStream;

public class FileLog {

    private static final String TAG = "FileLog";

    /**
     * File name is joined to Utils.getFileRootPath() with no separator, so the root path needs its
     * own trailing one. The field is public and mutable, so changing it redirects later writes.
     */
    public static String LogFile = "log.txt";

    /**
     * Writes to logcat and appends "time:info\r\n" to the log file under Utils.getFileRootPath().
     */
    public static void debugErrorLogMessage(String info) {
        Log.e(TAG, info);
        try {
            // Append mode adds a line on each call instead of replacing the file.
            FileOutputStream stream = new FileOutputStream(new File(Utils.getFileRootPath() + LogFile), true);
            StringBuffer content = new StringBuffer();
            content.append(Utils.getCurrentDateAndTime()).append(":").append(info).append("\r\n");
            stream.write(content.toString().getBytes("UTF-8"));
            stream.close();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
