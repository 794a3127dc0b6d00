/*
 * Looks up one value in the app's manifest meta-data and returns it as text.
 */
package com.zk.push.utils;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;

public class MetaDataUtils {

    /**
     * The application's manifest meta-data under key, as a string; null when absent.
     */
    public static String getMetaDataInApp(Context context, String key) {
        try {
            ApplicationInfo info = context.getPackageManager().getApplicationInfo(context.getPackageName(), PackageManager.GET_META_DATA);
            // An app with no meta-data, or without this key, gives null. Non-string values come
            // back through toString.
            Object value = info.metaData == null ? null : info.metaData.get(key);
            return value == null ? null : value.toString();
        } catch (PackageManager.NameNotFoundException e) {
            PushLog.i("meta-data " + key + " fail:" + e.getMessage());
            return null;
        }
    }
}
