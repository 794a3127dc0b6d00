// Stands in for the Vivo push SDK's com.vivo.push.PushClient. initialize reads the manifest
// meta-data com.vivo.push.app_id and com.vivo.push.api_key; turnOnPush makes a registration id and
// keeps it in this app's preferences (turnOffPush deletes it), answers its listener with 0 and sends
// the id to the app's receivers by broadcast (com.vivo.pushclient.action.RECEIVE, extra "regId").
// Without an app id or api key turnOnPush answers 1 and sends nothing.
package com.vivo.push;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.text.TextUtils;

import java.util.UUID;

public class PushClient {

    private static PushClient sInstance;

    private final Context context;
    private boolean configured;

    private PushClient(Context context) {
        this.context = context.getApplicationContext();
    }

    public static synchronized PushClient getInstance(Context context) {
        if (sInstance == null || sInstance.context != context.getApplicationContext()) {
            sInstance = new PushClient(context);
        }
        return sInstance;
    }

    public void initialize() {
        try {
            Bundle meta = context.getPackageManager().getApplicationInfo(context.getPackageName(), PackageManager.GET_META_DATA).metaData;
            configured = meta != null && !TextUtils.isEmpty(meta.getString("com.vivo.push.app_id"))
                    && !TextUtils.isEmpty(meta.getString("com.vivo.push.api_key"));
        } catch (PackageManager.NameNotFoundException e) {
            configured = false;
        }
    }

    public void turnOnPush(IPushActionListener listener) {
        if (!configured) {
            listener.onStateChanged(1);
            return;
        }
        String regId = getRegId();
        if (regId == null) {
            regId = UUID.randomUUID().toString().replace("-", "");
            prefs().edit().putString("regId", regId).commit();
        }
        listener.onStateChanged(0);
        context.sendBroadcast(new Intent("com.vivo.pushclient.action.RECEIVE").setPackage(context.getPackageName()).putExtra("regId", regId));
    }

    public void turnOffPush(IPushActionListener listener) {
        prefs().edit().remove("regId").commit();
        listener.onStateChanged(0);
    }

    public String getRegId() {
        return prefs().getString("regId", null);
    }

    private SharedPreferences prefs() {
        return context.getSharedPreferences("vivo_push", Context.MODE_PRIVATE);
    }
}
