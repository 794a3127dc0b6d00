// Stands in for the Xiaomi push SDK's com.xiaomi.mipush.sdk.MiPushClient. registerPush makes a
// registration id and keeps it in this app's preferences (unregisterPush deletes it) and sends the
// register command's result to the app's receivers by broadcast (com.xiaomi.mipush.RECEIVE_MESSAGE,
// extras "command", "resultCode", "args"); an empty app id or key is refused with result 1.
package com.xiaomi.mipush.sdk;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.text.TextUtils;

import java.util.ArrayList;
import java.util.UUID;

public class MiPushClient {

    public static final String COMMAND_REGISTER = "register";

    public static void registerPush(Context context, String appId, String appKey) {
        ArrayList<String> args = new ArrayList<>();
        long resultCode = ErrorCode.SUCCESS;
        if (TextUtils.isEmpty(appId) || TextUtils.isEmpty(appKey)) {
            resultCode = 1L;
        } else {
            String regId = getRegId(context);
            if (regId == null) {
                regId = UUID.randomUUID().toString().replace("-", "");
                prefs(context).edit().putString("regId", regId).commit();
            }
            args.add(regId);
        }
        context.sendBroadcast(new Intent("com.xiaomi.mipush.RECEIVE_MESSAGE").setPackage(context.getPackageName())
                .putExtra("command", COMMAND_REGISTER).putExtra("resultCode", resultCode).putStringArrayListExtra("args", args));
    }

    public static void unregisterPush(Context context) {
        prefs(context).edit().remove("regId").commit();
    }

    public static String getRegId(Context context) {
        return prefs(context).getString("regId", null);
    }

    public static void pausePush(Context context, String category) {
        prefs(context).edit().putBoolean("paused", true).commit();
    }

    public static void resumePush(Context context, String category) {
        prefs(context).edit().putBoolean("paused", false).commit();
    }

    private static SharedPreferences prefs(Context context) {
        return context.getSharedPreferences("mi_push", Context.MODE_PRIVATE);
    }
}
