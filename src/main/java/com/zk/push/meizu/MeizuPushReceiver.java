/*
 * Turns Meizu SDK broadcasts into calls on this package's single PushInterface listener, which is
 * static and shared with MeizuPushManager. A registration status carries the push id, which is
 * stored as the token and reported as success or UNKNOWN_CODE. An arrived notification is
 * forwarded as a message. Every listener call is posted through JHandler's handler and reads the
 * listener again when it runs. unregister posts onUnRegister, clears the listener and asks the SDK
 * to unregister; the SDK's answer reaches onUnRegisterStatus, which only logs it.
 */
package com.zk.push.meizu;

import android.content.Context;
import android.text.TextUtils;

import com.meizu.cloud.pushsdk.MzPushMessageReceiver;
import com.meizu.cloud.pushsdk.PushManager;
import com.meizu.cloud.pushsdk.handler.MzPushMessage;
import com.meizu.cloud.pushsdk.platform.message.RegisterStatus;
import com.meizu.cloud.pushsdk.platform.message.UnRegisterStatus;
import com.zk.push.PushConst;
import com.zk.push.PushInterface;
import com.zk.push.PushMessage;
import com.zk.push.utils.JHandler;
import com.zk.push.utils.MetaDataUtils;
import com.zk.push.utils.PushLog;

/**
 * 魅族推送服务
 */
public class MeizuPushReceiver extends MzPushMessageReceiver {
    private static PushInterface mPushInterface;
    private static String mToken;

    public static void registerInterface(PushInterface pi) {
        mPushInterface = pi;
    }

    /**
     * The SDK unRegister call runs on the calling thread with the same id and key as register. The
     * stored token is not reset.
     */
    public static void unregister(final Context context) {
        if (mPushInterface != null) {
            JHandler.handler().post(new Runnable() {
                @Override
                public void run() {
                    if (mPushInterface != null) {
                        mPushInterface.onUnRegister(context);
                    }
                    // Cleared inside the task, after onUnRegister runs, so earlier posted tasks
                    // still reach the listener.
                    mPushInterface = null;
                }
            });
        }
        PushManager.unRegister(context,MetaDataUtils.getMetaDataInApp(context,"com.meizu.app_id"),MetaDataUtils.getMetaDataInApp(context,"com.meizu.app_key"));
    }

    public static PushInterface getPushInterface() {
        return mPushInterface;
    }

    public static String getToken() {
        return mToken;
    }

    @Override
    public void onRegisterStatus(final Context context, RegisterStatus registerStatus) {
        // The push id serves as the token. A null or empty id reports UNKNOWN_CODE with a null
        // token and keeps the stored token.
        final String token = registerStatus.getPushId();
        PushLog.i("meizu onNewToken:" + token);
        if (!TextUtils.isEmpty(token)) {
            mToken = token;
            if (mPushInterface != null) {
                JHandler.handler().post(new Runnable() {
                    @Override
                    public void run() {
                        // Read again at run time because an unregister posted in between sets the
                        // listener to null.
                        if (mPushInterface != null) {
                            mPushInterface.onRegister(context, PushConst.SUCCESS_CODE, token);
                        }
                    }
                });
            }
        } else {
            if (mPushInterface != null) {
                JHandler.handler().post(new Runnable() {
                    @Override
                    public void run() {
                        if (mPushInterface != null) {
                            mPushInterface.onRegister(context, PushConst.UNKNOWN_CODE, null);
                        }
                    }
                });
            }
        }
    }

    @Override
    public void onUnRegisterStatus(Context context, UnRegisterStatus unRegisterStatus) {
        PushLog.i("meizu onUnRegisterStatus:" + unRegisterStatus.message);
    }

    @Override
    public void onMessage(Context context, String message, String platformExtra) {
        super.onMessage(context, message, platformExtra);
    }


    @Override
    public void onNotificationClicked(Context context, MzPushMessage mzPushMessage) {

    }

    @Override
    public void onNotificationArrived(final Context context, MzPushMessage mzPushMessage) {
        super.onNotificationArrived(context, mzPushMessage);
        PushLog.i("meizu onNotificationArrived:" + mzPushMessage.toString());
        try {
            // With no listener the notification is only logged.
            if (mPushInterface != null) {
                final PushMessage msg = new PushMessage();
                msg.setMessage(mzPushMessage.getContent());
                msg.setTitle(mzPushMessage.getTitle());
                msg.setRomType(PushConst.MEIZU);
                JHandler.handler().post(new Runnable() {
                    @Override
                    public void run() {
                        if (mPushInterface != null) {
                            mPushInterface.onMessage(context, msg);
                        }
                    }
                });
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
