// Stands in for the Honor push SDK's com.hihonor.push.sdk.HonorPushClient. init reads the app id
// from the manifest meta-data com.hihonor.push.app_id (none: no token) and, with autoInit, hands
// the token it makes and keeps in this app's preferences to the app's HonorMessageService.
package com.hihonor.push.sdk;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.os.Bundle;
import android.text.TextUtils;

import java.util.UUID;

public class HonorPushClient {

    private static final HonorPushClient INSTANCE = new HonorPushClient();

    private Context context;

    public static HonorPushClient getInstance() {
        return INSTANCE;
    }

    public void init(Context context, boolean autoInit) {
        this.context = context;
        String appId = null;
        try {
            Bundle meta = context.getPackageManager().getApplicationInfo(context.getPackageName(), PackageManager.GET_META_DATA).metaData;
            appId = meta == null ? null : meta.getString("com.hihonor.push.app_id");
        } catch (PackageManager.NameNotFoundException e) {
        }
        if (TextUtils.isEmpty(appId) || !autoInit) {
            return;
        }
        // The token is a random value made on the device and kept in preferences; the Honor SDK
        // gets its token from Honor's push service, so this one reaches no server.
        String token = prefs().getString("token", null);
        if (token == null) {
            token = UUID.randomUUID().toString().replace("-", "");
            prefs().edit().putString("token", token).commit();
        }
        Intent intent = new Intent("com.hihonor.push.action.MESSAGING_EVENT").setPackage(context.getPackageName());
        for (ResolveInfo info : context.getPackageManager().queryIntentServices(intent, 0)) {
            context.startService(new Intent(intent).setClassName(context.getPackageName(), info.serviceInfo.name).putExtra("token", token));
        }
    }

    public void turnOffNotificationCenter(HonorPushCallback<Void> callback) {
        setPushOn(false, callback);
    }

    public void turnOnNotificationCenter(HonorPushCallback<Void> callback) {
        setPushOn(true, callback);
    }

    public void deletePushToken(HonorPushCallback<Void> callback) {
        if (context == null) {
            callback.onFailure(1, "not initialized");
            return;
        }
        prefs().edit().remove("token").commit();
        callback.onSuccess(null);
    }

    private void setPushOn(boolean on, HonorPushCallback<Void> callback) {
        if (context == null) {
            callback.onFailure(1, "not initialized");
            return;
        }
        prefs().edit().putBoolean("push_on", on).commit();
        callback.onSuccess(null);
    }

    private SharedPreferences prefs() {
        return context.getSharedPreferences("honor_push", Context.MODE_PRIVATE);
    }
}
