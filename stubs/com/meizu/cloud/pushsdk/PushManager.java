// Stands in for the Meizu push SDK's com.meizu.cloud.pushsdk.PushManager. register makes a push id
// and keeps it in this app's preferences (unRegister deletes it) and reports to the app's receivers
// by broadcast (com.meizu.flyme.push.intent.REGISTER.FEEDBACK / UNREGISTER.FEEDBACK, extras
// "message", "pushId"); an empty app id or key is refused with no push id.
package com.meizu.cloud.pushsdk;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.text.TextUtils;

import java.util.UUID;

public class PushManager {

    public static void register(Context context, String appId, String appKey) {
        Intent intent = new Intent("com.meizu.flyme.push.intent.REGISTER.FEEDBACK").setPackage(context.getPackageName());
        if (TextUtils.isEmpty(appId) || TextUtils.isEmpty(appKey)) {
            intent.putExtra("message", "app id or key is empty");
        } else {
            String pushId = prefs(context).getString("pushId", null);
            if (pushId == null) {
                pushId = UUID.randomUUID().toString().replace("-", "");
                prefs(context).edit().putString("pushId", pushId).commit();
            }
            intent.putExtra("message", "ok").putExtra("pushId", pushId);
        }
        context.sendBroadcast(intent);
    }

    public static void unRegister(Context context, String appId, String appKey) {
        Intent intent = new Intent("com.meizu.flyme.push.intent.UNREGISTER.FEEDBACK").setPackage(context.getPackageName());
        if (TextUtils.isEmpty(appId) || TextUtils.isEmpty(appKey)) {
            intent.putExtra("message", "app id or key is empty");
        } else {
            prefs(context).edit().remove("pushId").commit();
            intent.putExtra("message", "ok");
        }
        context.sendBroadcast(intent);
    }

    private static SharedPreferences prefs(Context context) {
        return context.getSharedPreferences("meizu_push", Context.MODE_PRIVATE);
    }
}
