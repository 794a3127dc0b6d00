/*
 * Receives Xiaomi push SDK callbacks, turns each message into a PushMessage and hands it to one
 * static PushInterface on the main thread through JHandler. The listener is shared by every
 * instance of the receiver and must be set with registerInterface before callbacks can reach it;
 * while it is null, events are only logged. Each callback checks the listener once before building
 * the message and again inside the posted runnable, because unregister can clear it in between.
 * Only the register command result is forwarded; other command results are logged and dropped.
 */
package com.zk.push.miui;

import android.content.Context;

import com.xiaomi.mipush.sdk.ErrorCode;
import com.xiaomi.mipush.sdk.MiPushClient;
import com.xiaomi.mipush.sdk.MiPushCommandMessage;
import com.xiaomi.mipush.sdk.MiPushMessage;
import com.xiaomi.mipush.sdk.PushMessageReceiver;
import com.zk.push.PushConst;
import com.zk.push.PushInterface;
import com.zk.push.PushMessage;
import com.zk.push.utils.JHandler;
import com.zk.push.utils.PushLog;

import java.util.List;

import org.json.JSONObject;

public class MiuiReceiver extends PushMessageReceiver {

    /**
     * Static so that every instance of this receiver reads the same listener set by
     * registerInterface and cleared by unregister.
     */
    private static PushInterface mPushInterface;
    /**
     * Per instance, so it only holds the register id seen by the receiver object that handled the
     * register result.
     */
    private String mRegId;

    public static void registerInterface(PushInterface pushInterface) {
        mPushInterface = pushInterface;
    }

    public static PushInterface getPushInterface() {
        return mPushInterface;
    }

    /**
     * The listener is told and cleared inside one posted runnable, so deliveries posted earlier on
     * the same handler still run before the clear. The SDK unregister call runs right away on the
     * calling thread, before that runnable.
     */
    public static void unregister(Context context) {
        if (mPushInterface != null) {
            JHandler.handler().post(new Runnable() {
                @Override
                public void run() {
                    // A second posted unregister may already have cleared the listener, so it is
                    // checked again here.
                    if (mPushInterface != null) {
                        mPushInterface.onUnRegister(context);
                    }
                    mPushInterface = null;
                }
            });
        }
        MiPushClient.unregisterPush(context);
    }

    @Override
    public void onReceivePassThroughMessage(final Context context, MiPushMessage miPushMessage) {
        PushLog.i("mi onReceivePassThroughMessage:" + miPushMessage.toString());
        if (mPushInterface != null) {
            final PushMessage mess = buildMessage(miPushMessage);
            JHandler.handler().post(new Runnable() {
                @Override
                public void run() {
                    if (mPushInterface != null) {
                        mPushInterface.onMessageThrough(context, mess);
                    }
                }
            });
        }
    }

    @Override
    public void onNotificationMessageClicked(final Context context, MiPushMessage miPushMessage) {
        PushLog.i("mi onNotificationMessageClicked:" + miPushMessage.toString());
        if (mPushInterface != null) {
            final PushMessage mess = buildMessage(miPushMessage);
            JHandler.handler().post(new Runnable() {
                @Override
                public void run() {
                    if (mPushInterface != null) {
                        mPushInterface.onMessageClicked(context, mess);
                    }
                }
            });
        }
    }

    @Override
    public void onNotificationMessageArrived(final Context context, MiPushMessage miPushMessage) {
        PushLog.i("mi onNotificationMessageArrived:" + miPushMessage.toString());
        if (mPushInterface != null) {
            final PushMessage mess = buildMessage(miPushMessage);
            JHandler.handler().post(new Runnable() {
                @Override
                public void run() {
                    if (mPushInterface != null) {
                        mPushInterface.onMessage(context, mess);
                    }
                }
            });
        }
    }

    @Override
    public void onCommandResult(final Context context, final MiPushCommandMessage miPushCommandMessage) {
        String command = miPushCommandMessage.getCommand();
        PushLog.i("mi onCommandResult command:" + command);
        List<String> arguments = miPushCommandMessage.getCommandArguments();
        String cmdArg1 = null;
        String cmdArg2 = null;
        // A null or empty argument list leaves cmdArg1 null, so a successful register with no
        // arguments reports a null id.
        if (arguments != null && arguments.size() > 0) {
            cmdArg1 = arguments.get(0);
        }
        if (arguments != null && arguments.size() > 1) {
            cmdArg2 = arguments.get(1);
        }
        if (MiPushClient.COMMAND_REGISTER.equals(command)) {
            // On success the SDK code is replaced by PushConst.SUCCESS_CODE. On failure the SDK
            // result code, a long, is narrowed to int and passed with a null id.
            if (miPushCommandMessage.getResultCode() == ErrorCode.SUCCESS) {
                mRegId = cmdArg1;
                if (mPushInterface != null) {
                    JHandler.handler().post(new Runnable() {
                        @Override
                        public void run() {
                            if (mPushInterface != null) {
                                mPushInterface.onRegister(context, PushConst.SUCCESS_CODE, mRegId);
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
                                mPushInterface.onRegister(context, (int) miPushCommandMessage.getResultCode(), null);
                            }
                        }
                    });

                }
            }
        }
    }

    /**
     * Fields are first copied from the SDK message. If the content parses as a JSON object, title
     * and message are replaced by its "title" and "message" values, and optString gives an empty
     * string for a missing key. For example, content {"title":"A","message":"B"} gives title A and
     * message B, while content hello fails to parse and keeps the SDK title with message hello.
     */
    private PushMessage buildMessage(MiPushMessage message) {
        PushMessage pushMessage = new PushMessage();
        pushMessage.setMessageID(message.getMessageId());
        // The SDK notify type is what goes into the notify ID.
        pushMessage.setNotifyID(message.getNotifyType());
        pushMessage.setTitle(message.getTitle());
        pushMessage.setMessage(message.getContent());
        try {
            JSONObject jsonObject = new JSONObject(message.getContent());
            String title = jsonObject.optString("title");
            String mess = jsonObject.optString("message");
            pushMessage.setTitle(title);
            pushMessage.setMessage(mess);
        } catch (Exception e) {
            PushLog.i("解析推送消息失败: " + e.getMessage());
        }
        // Set after the parse attempt so both paths carry the rom type.
        pushMessage.setRomType(PushConst.MIUI);
        return pushMessage;
    }

    @Override
    public void onReceiveRegisterResult(Context context, MiPushCommandMessage miPushCommandMessage) {
        PushLog.i("mi onReceiveRegisterResult command:" + miPushCommandMessage.getCommand());
        super.onReceiveRegisterResult(context, miPushCommandMessage);
    }
}
