/*
 * Lazily creates one Handler bound to the main looper, so every runnable posted through handler()
 * runs on the main thread.
 */
package com.zk.push.utils;

import android.os.Handler;
import android.os.Looper;

public class JHandler {

    private static Handler mHandler;

    public static Handler handler() {
        if (mHandler == null) {
            synchronized (JHandler.class) {
                mHandler = new Handler(Looper.getMainLooper());
            }
        }
        return mHandler;
    }

}
