// Stands in for the Heytap (Oppo) push SDK's com.heytap.msp.push.HeytapPushManager. register makes
// a register id and keeps it in this app's preferences (unRegister deletes it); results go, posted on
// the main looper, to the callback set last (register's or setPushCallback's). An empty app key or
// secret is refused with code -1 and no id.
package com.heytap.msp.push;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;

import com.heytap.msp.push.callback.ICallBackResultService;

import java.util.UUID;

public class HeytapPushManager {

    private static Context sContext;
    private static ICallBackResultService sCallback;

    public static void init(Context context, boolean debug) {
        sContext = context.getApplicationContext();
    }

    public static void register(Context context, String appKey, String appSecret, ICallBackResultService callback) {
        if (callback != null) {
            sCallback = callback;
        }
        final boolean refused = TextUtils.isEmpty(appKey) || TextUtils.isEmpty(appSecret);
        if (!refused && getRegisterID() == null) {
            prefs().edit().putString("registerId", UUID.randomUUID().toString().replace("-", "")).commit();
        }
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                if (sCallback != null) {
                    sCallback.onRegister(refused ? -1 : 0, refused ? null : getRegisterID(), sContext.getPackageName(),
                            refused ? "app key or secret is empty" : null);
                }
            }
        });
    }

    public static void setPushCallback(ICallBackResultService callback) {
        sCallback = callback;
    }

    public static void unRegister() {
        prefs().edit().remove("registerId").commit();
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                if (sCallback != null) {
                    sCallback.onUnRegister(0, sContext.getPackageName(), null);
                }
            }
        });
    }

    public static String getRegisterID() {
        return prefs().getString("registerId", null);
    }

    public static void pausePush() {
        prefs().edit().putBoolean("paused", true).commit();
    }

    public static void resumePush() {
        prefs().edit().putBoolean("paused", false).commit();
    }

    private static SharedPreferences prefs() {
        return sContext.getSharedPreferences("heytap_push", Context.MODE_PRIVATE);
    }
}
