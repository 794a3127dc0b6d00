// Stands in for HMS Core's com.huawei.hms.push.HmsMessaging: turning push off and on is kept in this
// app's preferences.
package com.huawei.hms.push;

import android.content.Context;

public class HmsMessaging {

    private final Context context;

    private HmsMessaging(Context context) {
        this.context = context;
    }

    public static HmsMessaging getInstance(Context context) {
        return new HmsMessaging(context);
    }

    public void turnOffPush() {
        context.getSharedPreferences("hms_push", Context.MODE_PRIVATE).edit().putBoolean("push_on", false).commit();
    }

    public void turnOnPush() {
        context.getSharedPreferences("hms_push", Context.MODE_PRIVATE).edit().putBoolean("push_on", true).commit();
    }
}
