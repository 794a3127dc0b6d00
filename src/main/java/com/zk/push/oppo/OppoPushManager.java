/*
 * Implements IPushManager on top of the Heytap push SDK. register initializes the SDK, registers
 * with the app key and secret read from manifest meta-data, passing no callback, and then installs
 * a callback that forwards the register result to the listener on the main thread. The listener is
 * a static field shared by all instances: register and setPushInterface set it, and unregister
 * tells it and then clears it. getToken reads the SDK's current register id together with the rom
 * type from RomUtil, and pause and resume delegate straight to the SDK.
 */
package com.zk.push.oppo;

import android.content.Context;

import com.heytap.msp.push.HeytapPushManager;
import com.heytap.msp.push.callback.ICallBackResultService;
import com.zk.push.IPushManager;
import com.zk.push.PushConst;
import com.zk.push.PushInterface;
import com.zk.push.model.TokenModel;
import com.zk.push.utils.JHandler;
import com.zk.push.utils.MetaDataUtils;
import com.zk.push.utils.PushLog;
import com.zk.push.utils.RomUtil;

/**
 * Oppo push
 */
public class OppoPushManager implements IPushManager {

    private static PushInterface mPushInterface;

    @Override
    public void register(final Context context, boolean debug, final PushInterface pushInterface) {
        if (pushInterface != null) {
            mPushInterface = pushInterface;
        }
        // init runs before register; the debug flag is passed on to the SDK.
        HeytapPushManager.init(context, debug);
        // Both values come from application meta-data under the com.heytap.push keys; the callback
        // argument is null because one is installed by setPushCallback below.
        HeytapPushManager.register(context,
                MetaDataUtils.getMetaDataInApp(context, "com.heytap.push.app_key"),
                MetaDataUtils.getMetaDataInApp(context, "com.heytap.push.app_secret"),
                null
        );
        ICallBackResultService iCallBackResultService = new ICallBackResultService() {
            @Override
            public void onRegister(final int code, final String registerId, String packageName, String errMessage) {
                PushLog.i("oppo register code:" + code);
                // The result goes to the listener kept by this call or by setPushInterface, as a
                // null argument keeps the one set earlier.
                final PushInterface listener = mPushInterface;
                if (listener != null) {
                    // Code 0 is success and is reported as PushConst.SUCCESS_CODE with the
                    // register id. Any other code is passed through unchanged with a null id.
                    if (code == 0) {
                        // The listener was captured before posting, so an unregister that clears
                        // the field afterwards does not cancel this delivery.
                        JHandler.handler().post(new Runnable() {
                            @Override
                            public void run() {
                                listener.onRegister(context, PushConst.SUCCESS_CODE, registerId);
                            }
                        });
                    } else {
                        JHandler.handler().post(new Runnable() {
                            @Override
                            public void run() {
                                listener.onRegister(context, code, null);
                            }
                        });
                    }

                }
            }

            @Override
            public void onUnRegister(int code, String packageName, String errMessage) {
                PushLog.i("oppo unregister code:" + code);
            }

            // The remaining SDK callbacks do nothing.
            @Override
            public void onError(int code, String message, String registerId, String packageName) {

            }

            @Override
            public void onGetPushStatus(int code, int status) {

            }

            @Override
            public void onGetNotificationStatus(int code, int status) {
            }

            @Override
            public void onSetPushTime(int code, String time) {

            }
        };
        HeytapPushManager.setPushCallback(iCallBackResultService);
    }

    @Override
    public void unregister(final Context context) {
        // Notifies and clears in one posted runnable, rechecking the field because another posted
        // clear may have run first.
        if (mPushInterface != null) {
            JHandler.handler().post(new Runnable() {
                @Override
                public void run() {
                    if (mPushInterface != null) {
                        mPushInterface.onUnRegister(context);
                    }
                    mPushInterface = null;
                }
            });
        }
        HeytapPushManager.unRegister();
    }

    @Override
    public void setPushInterface(PushInterface pushInterface) {
        mPushInterface = pushInterface;
    }

    @Override
    public TokenModel getToken(Context context) {
        if (context == null) {
            return null;
        }
        TokenModel tokenModel = new TokenModel();
        tokenModel.setRomType(RomUtil.rom(context));
        tokenModel.setToken(HeytapPushManager.getRegisterID());
        return tokenModel;

    }

    @Override
    public void pause(Context context) {
        HeytapPushManager.pausePush();
    }

    @Override
    public void resume(Context context) {
        HeytapPushManager.resumePush();
    }
}
