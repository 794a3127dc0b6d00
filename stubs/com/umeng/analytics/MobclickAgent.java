// Stands in for Umeng's analytics SDK (com.umeng.analytics.MobclickAgent): records pages and events to
// logcat instead of sending them.
package com.umeng.analytics;

import android.content.Context;
import android.util.Log;

import java.util.Map;

public class MobclickAgent {

    private static final String TAG = "UMStandIn";

    public static void onPageStart(String page) {
        Log.i(TAG, "onPageStart " + page);
    }

    public static void onPageEnd(String page) {
        Log.i(TAG, "onPageEnd " + page);
    }

    public static void onEvent(Context context, String event, String label) {
        Log.i(TAG, "onEvent " + event + " " + label);
    }

    public static void onEventObject(Context context, String event, Map<String, Object> params) {
        Log.i(TAG, "onEventObject " + event + " " + params);
    }
}
