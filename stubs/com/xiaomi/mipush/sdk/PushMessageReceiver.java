// Stands in for the Xiaomi push SDK's com.xiaomi.mipush.sdk.PushMessageReceiver: dispatches the
// SDK's broadcasts to the methods apps override. com.xiaomi.mipush.RECEIVE_MESSAGE carries a command
// result (see MiPushClient) or a message (extras "messageId", "notifyType", "title", "content",
// "passThrough": 1 a pass-through message, otherwise a clicked notification);
// com.xiaomi.mipush.MESSAGE_ARRIVED carries an arrived notification.
package com.xiaomi.mipush.sdk;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class PushMessageReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        if (intent.hasExtra("command")) {
            MiPushCommandMessage command = new MiPushCommandMessage(intent.getStringExtra("command"),
                    intent.getLongExtra("resultCode", ErrorCode.SUCCESS), intent.getStringArrayListExtra("args"));
            if (MiPushClient.COMMAND_REGISTER.equals(command.getCommand())) {
                onReceiveRegisterResult(context, command);
            }
            onCommandResult(context, command);
            return;
        }
        MiPushMessage message = new MiPushMessage(intent.getStringExtra("messageId"), intent.getIntExtra("notifyType", 0),
                intent.getStringExtra("title"), intent.getStringExtra("content"));
        if ("com.xiaomi.mipush.MESSAGE_ARRIVED".equals(intent.getAction())) {
            onNotificationMessageArrived(context, message);
        } else if (intent.getIntExtra("passThrough", 0) == 1) {
            onReceivePassThroughMessage(context, message);
        } else {
            onNotificationMessageClicked(context, message);
        }
    }

    public void onReceivePassThroughMessage(Context context, MiPushMessage message) {
    }

    public void onNotificationMessageClicked(Context context, MiPushMessage message) {
    }

    public void onNotificationMessageArrived(Context context, MiPushMessage message) {
    }

    public void onCommandResult(Context context, MiPushCommandMessage message) {
    }

    public void onReceiveRegisterResult(Context context, MiPushCommandMessage message) {
    }
}
