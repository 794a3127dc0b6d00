/*
 * Connects the Honor message service to this package's single PushInterface listener. The listener
 * and the last non-empty token are static, shared between the service instance the SDK creates and
 * HonorPushManager. Token changes and data messages are turned into listener callbacks posted
 * through JHandler's handler, and each posted task reads the listener again when it runs.
 * unregister posts onUnRegister and clears the listener, while a new thread asks the client to
 * delete the push token, whose result is only logged.
 */
package com.zk.push.honor;

import android.content.Context;
import android.text.TextUtils;

import com.hihonor.push.sdk.HonorMessageService;
import com.hihonor.push.sdk.HonorPushCallback;
import com.hihonor.push.sdk.HonorPushClient;
import com.hihonor.push.sdk.HonorPushDataMsg;
import com.zk.push.PushConst;
import com.zk.push.PushInterface;
import com.zk.push.PushMessage;
import com.zk.push.utils.JHandler;
import com.zk.push.utils.PushLog;

import org.json.JSONObject;

/**
 * 荣耀推送服务
 */
public class HonorPushService extends HonorMessageService {
    /**
     * There is one listener for this channel, and each registerInterface call replaces the earlier
     * one. It is set to null only by the task posted from unregister.
     */
    private static PushInterface mPushInterface;
    /**
     * Set only by onNewToken and only to a non-empty value. unregister does not reset it.
     */
    private static String mToken;

    public static void registerInterface(PushInterface pi) {
        mPushInterface = pi;
    }

    /**
     * onUnRegister runs before the listener is cleared, inside the same posted task, so tasks
     * posted earlier still reach it.
     */
    public static void unregister(final Context context) {
        if (mPushInterface != null) {
            JHandler.handler().post(new Runnable() {
                @Override
                public void run() {
                    // Checked again since an earlier unregister task may already have cleared the
                    // listener.
                    if (mPushInterface != null) {
                        mPushInterface.onUnRegister(context);
                    }
                    mPushInterface = null;
                }
            });
        }

        // Token deletion runs apart from the listener steps. Both its callback results and any
        // thrown exception are only logged.
        new Thread() {
            @Override
            public void run() {
                try {
                    HonorPushClient.getInstance().deletePushToken(new HonorPushCallback<Void>() {
                        @Override
                        public void onSuccess(Void unused) {
                            PushLog.i("honor unregister suc");
                        }

                        @Override
                        public void onFailure(int errorCode, String errorString) {
                            PushLog.i("honor unregister fail:errorCode=" + errorCode + " errorString=" + errorString);
                        }
                    });
                } catch (Exception e) {
                    PushLog.i("honor unregister fail:" + e.getMessage());
                }
            }
        }.start();
    }

    public static PushInterface getPushInterface() {
        return mPushInterface;
    }

    public static String getToken() {
        return mToken;
    }

    @Override
    public void onNewToken(final String token) {
        PushLog.i("honor onNewToken:" + token);
        // A null or empty token gives UNKNOWN_CODE with a null token and keeps the stored token.
        if (!TextUtils.isEmpty(token)) {
            // Stored before notifying, so getToken already returns it when the listener runs.
            mToken = token;
            if (mPushInterface != null) {
                JHandler.handler().post(new Runnable() {
                    @Override
                    public void run() {
                        // Read again at run time because an unregister posted in between sets the
                        // listener to null.
                        if (mPushInterface != null) {
                            mPushInterface.onRegister(HonorPushService.this, PushConst.SUCCESS_CODE, token);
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
                            mPushInterface.onRegister(HonorPushService.this, PushConst.UNKNOWN_CODE, null);
                        }
                    }
                });
            }
        }
    }

    @Override
    public void onMessageReceived(HonorPushDataMsg dataMsg) {
        super.onMessageReceived(dataMsg);
        PushLog.i("honor onMessageReceived:" + dataMsg.toString());
        try {
            // With no listener the message is only logged and then dropped.
            if (mPushInterface != null) {
                final PushMessage msg = new PushMessage();
                msg.setMessage(dataMsg.getData());
                // The data is parsed only for its title. {"title":"Sale"} yields "Sale", and JSON
                // with no title yields an empty string. Text that is not JSON throws, leaving the
                // title unset, and the raw data is still forwarded.
                try {
                    msg.setTitle(new JSONObject(dataMsg.getData()).optString("title"));
                } catch (Exception e) {
                }
                msg.setRomType(PushConst.HONOR);
                JHandler.handler().post(new Runnable() {
                    @Override
                    public void run() {
                        if (mPushInterface != null) {
                            mPushInterface.onMessageThrough(HonorPushService.this, msg);
                        }
                    }
                });
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
