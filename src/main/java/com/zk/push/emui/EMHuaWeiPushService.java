/*
 * Connects the HMS push service to this package's single PushInterface listener. A static listener
 * and the last token are shared by every instance of the service and by EMPushManager, which
 * installs the listener and may store a token itself. The SDK calls onNewToken and
 * onMessageReceived. Each result is posted through JHandler's handler rather than delivered
 * inline, and the posted task reads the listener again when it runs. unregister posts the
 * listener's onUnRegister and clears the listener, while a separate thread deletes the HCM token,
 * so the two steps finish in no fixed order.
 */
package com.zk.push.emui;

import android.content.Context;
import android.text.TextUtils;

import com.huawei.hms.aaid.HmsInstanceId;
import com.huawei.hms.common.ApiException;
import com.huawei.hms.push.HmsMessageService;
import com.huawei.hms.push.RemoteMessage;
import com.zk.push.PushConst;
import com.zk.push.PushInterface;
import com.zk.push.PushMessage;
import com.zk.push.utils.JHandler;
import com.zk.push.utils.MetaDataUtils;
import com.zk.push.utils.PushLog;

import org.json.JSONObject;

/**
 * 华为推送服务
 */
public class EMHuaWeiPushService extends HmsMessageService {
    /**
     * The one listener for this channel. It is static so the manager's calls and the service
     * instance created by the SDK see the same object, and each registerInterface call replaces
     * the earlier listener.
     */
    private static PushInterface mPushInterface;
    /**
     * Set by onNewToken, or by EMPushManager.register when getToken returns the token itself, and
     * only with a non-empty token, so it stays null until one arrives.
     */
    static String mToken;

    public static void registerInterface(PushInterface pi) {
        mPushInterface = pi;
    }

    /**
     * The listener is cleared inside the posted task, after onUnRegister runs, so tasks posted
     * before it still see the listener. mToken is not reset here, so getToken keeps returning the
     * last token.
     */
    public static void unregister(final Context context) {
        if (mPushInterface != null) {
            JHandler.handler().post(new Runnable() {
                @Override
                public void run() {
                    // Checked again because an earlier posted unregister task may already have set
                    // the listener to null.
                    if (mPushInterface != null) {
                        mPushInterface.onUnRegister(context);
                    }
                    mPushInterface = null;
                }
            });
        }

        // deleteToken runs on its own thread so the caller does not wait on it. An ApiException is
        // only logged and never reaches the listener.
        new Thread() {
            @Override
            public void run() {
                try {
                    HmsInstanceId.getInstance(context).deleteToken(MetaDataUtils.getMetaDataInApp(context, "com.huawei.hms.client.appid"), "HCM");
                } catch (ApiException e) {
                    PushLog.i("emui unregister fail:" + e.getMessage());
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
        PushLog.i("emui onNewToken:" + token);
        // A null or empty token is reported as UNKNOWN_CODE with a null token and leaves mToken
        // unchanged.
        if (!TextUtils.isEmpty(token)) {
            mToken = token;
            if (mPushInterface != null) {
                JHandler.handler().post(new Runnable() {
                    @Override
                    public void run() {
                        // Read again when the task runs, since an unregister posted in between
                        // sets the listener to null.
                        if (mPushInterface != null) {
                            mPushInterface.onRegister(EMHuaWeiPushService.this, PushConst.SUCCESS_CODE, token);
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
                            mPushInterface.onRegister(EMHuaWeiPushService.this, PushConst.UNKNOWN_CODE, null);
                        }
                    }
                });
            }
        }
    }

    @Override
    public void onMessageReceived(RemoteMessage message) {
        super.onMessageReceived(message);
        PushLog.i("emui onMessageReceived:" + message.toString());
        try {
            // With no listener the message is only logged and then dropped.
            if (mPushInterface != null) {
                final PushMessage msg = new PushMessage();
                msg.setMessage(message.getData());
                // The payload is parsed as JSON only to get a title. Data {"title":"Hi"} gives
                // "Hi", and JSON with no title key gives an empty string. Text that is not JSON
                // throws, leaving the title unset, but the raw data is still forwarded.
                try {
                    msg.setTitle(new JSONObject(message.getData()).optString("title"));
                } catch (Exception e) {
                }
                msg.setRomType(PushConst.EMUI);
                JHandler.handler().post(new Runnable() {
                    @Override
                    public void run() {
                        if (mPushInterface != null) {
                            mPushInterface.onMessageThrough(EMHuaWeiPushService.this, msg);
                        }
                    }
                });
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onMessageSent(String messageId) {
        PushLog.i("emui onMessageSent:" + messageId);
    }

    @Override
    public void onSendError(String messageId, Exception e) {
        PushLog.i("emui onSendError:" + messageId);
        super.onSendError(messageId, e);
    }
}
