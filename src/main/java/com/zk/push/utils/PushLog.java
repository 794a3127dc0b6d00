/*
 * Writes each message to standard output. When DEBUG is on, it also writes the message to Logcat
 * and appends it with a timestamp to a file under LOGDIR, keeping one rotated backup. LOGDIR is
 * joined to the file names by plain concatenation, so it needs a trailing separator: for example,
 * a path of /sdcard/log/ gives /sdcard/log/zkpushLog.txt.
 */
package com.zk.push.utils;

import android.text.TextUtils;
import android.util.Log;

import java.io.File;
import java.io.FileOutputStream;
import java.io.UnsupportedEncodingException;
import java.text.SimpleDateFormat;
import java.util.Date;

public class PushLog {

    /**
     * True by default, so Logcat output is on until setDebug turns it off.
     */
    private static boolean DEBUG = true;

    private static final String TAG = "zkpush";

    private static String LOGDIR;

    private static String PushLogBackFile = "zkpushLog.txt.1";

    public static String PushLogFile = "zkpushLog.txt";

    private static SimpleDateFormat sf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");

    /**
     * A null or empty path turns off file output but keeps Logcat output while debug is on.
     */
    public static void setDebug(boolean isDebug, String path) {
        DEBUG = isDebug;
        LOGDIR = path;
    }

    public static void i(String info) {
        System.out.println("testpush:" + info);
        if (DEBUG) {
            Log.i(TAG, info);
            if (TextUtils.isEmpty(LOGDIR)) {
                return;
            }

            File folder = new File(LOGDIR);
            if (!folder.exists()) {
                folder.mkdirs();
            }
            // Rotation keeps a single backup: the current file is renamed to the .1 name and an
            // empty file is created in its place.
            File log = new File(LOGDIR + PushLogFile);
            if (log.exists()) {
                try {
                    // rotate once the log passes 2 MB
                    if (log.length() > 2 * 1024 * 1024) {
                        log.renameTo(new File(LOGDIR + PushLogBackFile));
                        log = new File(LOGDIR + PushLogFile);
                        log.createNewFile();
                    }
                } catch (Exception e1) {
                    e1.printStackTrace();
                }
            } else {
                try {
                    log.createNewFile();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
            try {
                // Opened in append mode on each call and closed after a single line is written.
                FileOutputStream stream = new FileOutputStream(log, true);
                StringBuffer content = new StringBuffer();
                String time = "";
                try {
                    time = sf.format(new Date());
                } catch (Exception e) {
                    e.printStackTrace();
                }
                content.append(time).append(":").append(info).append("\r\n");
                try {
                    // Lines are written as UTF-8, falling back to the platform default encoding if
                    // UTF-8 is reported unsupported.
                    stream.write(content.toString().getBytes("UTF-8"));
                } catch (UnsupportedEncodingException e) {
                    stream.write(content.toString().getBytes());
                }
                stream.close();
            } catch (Exception e) {
                e.printStackTrace();

            }
        }
    }

}
