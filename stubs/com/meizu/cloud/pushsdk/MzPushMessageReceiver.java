// Stands in for the Meizu push SDK's com.meizu.cloud.pushsdk.MzPushMessageReceiver: dispatches the
// SDK's broadcasts (see PushManager; com.meizu.flyme.push.intent.MESSAGE with extra "type"
// "arrived", "clicked" or "message", and "title", "content") to the methods apps override.
package com.meizu.cloud.pushsdk;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.meizu.cloud.pushsdk.handler.MzPushMessage;
import com.meizu.cloud.pushsdk.platform.message.RegisterStatus;
import com.meizu.cloud.pushsdk.platform.message.UnRegisterStatus;

public class MzPushMessageReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        String action = intent.getAction();
        if ("com.meizu.flyme.push.intent.REGISTER.FEEDBACK".equals(action)) {
            onRegisterStatus(context, new RegisterStatus(intent.getStringExtra("pushId")));
        } else if ("com.meizu.flyme.push.intent.UNREGISTER.FEEDBACK".equals(action)) {
            onUnRegisterStatus(context, new UnRegisterStatus(intent.getStringExtra("message")));
        } else if ("com.meizu.flyme.push.intent.MESSAGE".equals(action)) {
            String type = intent.getStringExtra("type");
            if ("arrived".equals(type)) {
                onNotificationArrived(context, new MzPushMessage(intent.getStringExtra("title"), intent.getStringExtra("content")));
            } else if ("clicked".equals(type)) {
                onNotificationClicked(context, new MzPushMessage(intent.getStringExtra("title"), intent.getStringExtra("content")));
            } else {
                onMessage(context, intent.getStringExtra("content"), intent.getStringExtra("platformExtra"));
            }
        }
    }

    public void onRegisterStatus(Context context, RegisterStatus registerStatus) {
    }

    public void onUnRegisterStatus(Context context, UnRegisterStatus unRegisterStatus) {
    }

    public void onMessage(Context context, String message, String platformExtra) {
    }

    public void onNotificationClicked(Context context, MzPushMessage mzPushMessage) {
    }

    public void onNotificationArrived(Context context, MzPushMessage mzPushMessage) {
    }
}
