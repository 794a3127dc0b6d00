/*
 * Receives vivo push SDK callbacks and forwards them to one statically held PushInterface listener
 * that callers set with registerInterface. Registration-id and notification-click events are
 * packaged on the callback thread, then posted to JHandler's handler so the listener is called
 * from there. unregister clears the listener through the same handler and separately asks the vivo
 * PushClient to turn push off. Because the listener is static, it is shared by every receiver
 * instance and must be registered before events arrive or they are only logged.
 */
package com.zk.push.vivo;

import android.content.Context;
import android.text.TextUtils;

import com.vivo.push.IPushActionListener;
import com.vivo.push.PushClient;
import com.vivo.push.model.UPSNotificationMessage;
import com.vivo.push.sdk.OpenClientPushMessageReceiver;
import com.zk.push.PushConst;
import com.zk.push.PushInterface;
import com.zk.push.PushMessage;
import com.zk.push.utils.JHandler;
import com.zk.push.utils.PushLog;

public class PushMessageReceiverImpl extends OpenClientPushMessageReceiver {
    /**
     * Shared by all receiver instances; null means events are logged but not forwarded.
     */
    private static PushInterface mPushInterface;

    static public void registerInterface(PushInterface pushInterface) {
        mPushInterface = pushInterface;
    }

    public static PushInterface getPushInterface() {
        return mPushInterface;
    }

    @Override
    public void onReceiveRegId(final Context context, final String regId) {
        PushLog.i("vivo onReceiveRegId:" + regId);
        if (mPushInterface != null) {
            JHandler.handler().post(new Runnable() {
                @Override
                public void run() {
                    // Re-checked because unregister may post a runnable that nulls the listener
                    // before this one runs.
                    if (mPushInterface == null) {
                        return;
                    }
                    // An empty or null id is reported as UNKNOWN_CODE with a null id rather than
                    // passed on.
                    if (!TextUtils.isEmpty(regId)) {
                        mPushInterface.onRegister(context, PushConst.SUCCESS_CODE, regId);
                    } else {
                        mPushInterface.onRegister(context, PushConst.UNKNOWN_CODE, null);
                    }
                }
            });
        }
    }

    @Override
    public void onNotificationMessageClicked(final Context context, UPSNotificationMessage message) {

        PushLog.i(" vivo onNotificationMessageClicked ====");
        if (mPushInterface != null) {
            final PushMessage result = new PushMessage();
            // Every clicked vivo message is given the same notify id of 1.
            result.setNotifyID(1);
            // The SDK's numeric message id is turned into a string, e.g. 42 becomes "42".
            result.setMessageID(String.valueOf(message.getMsgId()));
            result.setTitle(message.getTitle());
            result.setMessage(message.getContent());
            result.setRomType(PushConst.VIVO);

            JHandler.handler().post(new Runnable() {
                @Override
                public void run() {
                    if (mPushInterface != null) {
                        mPushInterface.onMessageClicked(context, result);
                    }
                }
            });
        }
    }

    public static void unregister(final Context context) {
        if (mPushInterface != null) {
            JHandler.handler().post(new Runnable() {
                @Override
                public void run() {
                    if (mPushInterface != null) {
                        mPushInterface.onUnRegister(context);
                    }
                    // Cleared inside the posted runnable so any events posted before it still
                    // reach the listener.
                    mPushInterface = null;
                }
            });
        }

        // Runs whether or not a listener was registered; the state code is only logged.
        PushClient.getInstance(context).turnOffPush(new IPushActionListener() {
            @Override
            public void onStateChanged(int state) {
                PushLog.i("oppo unregister code:" + state);
            }
        });
    }
}
