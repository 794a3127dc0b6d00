/*
 * Drives HMS registration for the EMUI channel, with EMHuaWeiPushService holding the shared
 * listener and token. register stores the listener and fetches a token on a new thread. It then
 * reports either the token or an ApiException to whichever listener is installed at that moment,
 * and a token may instead arrive later through the service's onNewToken. pause and resume switch
 * HMS push off or on and call the listener at once on the calling thread, without waiting for the
 * switch to finish.
 */
package com.zk.push.emui;

import android.content.Context;
import android.text.TextUtils;

import com.huawei.hms.aaid.HmsInstanceId;
import com.huawei.hms.common.ApiException;
import com.huawei.hms.push.HmsMessaging;
import com.zk.push.IPushManager;
import com.zk.push.PushConst;
import com.zk.push.PushInterface;
import com.zk.push.model.TokenModel;
import com.zk.push.utils.JHandler;
import com.zk.push.utils.MetaDataUtils;
import com.zk.push.utils.PushLog;
import com.zk.push.utils.RomUtil;

public class EMPushManager implements IPushManager {

    @Override
    public void register(final Context context, final boolean debug, final PushInterface pushInterface) {
        // A null listener leaves any listener installed earlier in place rather than clearing it.
        if (pushInterface != null) {
            EMHuaWeiPushService.registerInterface(pushInterface);
        }
        // The token fetch runs off the calling thread so register returns at once. Results come
        // back only through the listener.
        new Thread() {
            @Override
            public void run() {
                try {
                    // A token returned here is stored as onNewToken stores one, since the SDK then
                    // need not call onNewToken.
                    final String token = HmsInstanceId.getInstance(context).getToken(MetaDataUtils.getMetaDataInApp(context, "com.huawei.hms.client.appid"), "HCM");
                    if (!TextUtils.isEmpty(token)) {
                        EMHuaWeiPushService.mToken = token;
                    }
                    // The token goes to the listener kept by this call or an earlier one. An empty
                    // token (one then comes through onNewToken) or no listener gives no callback.
                    final PushInterface listener = EMHuaWeiPushService.getPushInterface();
                    if (!TextUtils.isEmpty(token) && listener != null) {
                        // The posted task uses the listener captured above and does not read it
                        // again when it runs.
                        JHandler.handler().post(new Runnable() {
                            @Override
                            public void run() {
                                listener.onRegister(context, PushConst.SUCCESS_CODE, token);
                            }
                        });
                    }
                } catch (ApiException e) {
                    PushLog.i("emui register fail:" + e.getMessage());
                    // The failure reaches the listener, as the other channels report theirs.
                    final PushInterface listener = EMHuaWeiPushService.getPushInterface();
                    if (listener != null) {
                        JHandler.handler().post(new Runnable() {
                            @Override
                            public void run() {
                                listener.onRegister(context, PushConst.UNKNOWN_CODE, null);
                            }
                        });
                    }
                }
            }
        }.start();
    }

    @Override
    public void unregister(Context context) {
        EMHuaWeiPushService.unregister(context);
    }

    @Override
    public void setPushInterface(PushInterface pi) {
        if (pi != null) {
            EMHuaWeiPushService.registerInterface(pi);
        }
    }

    @Override
    public TokenModel getToken(Context context) {
        if(context==null){
            return null;
        }
        TokenModel model = new TokenModel();
        model.setRomType(RomUtil.rom(context));
        model.setToken(EMHuaWeiPushService.getToken());
        return model;
    }

    @Override
    public void pause(Context context) {
        // The result of turning push off is not awaited, so onPaused runs whether or not the
        // switch later succeeds.
        HmsMessaging.getInstance(context).turnOffPush();
        if (EMHuaWeiPushService.getPushInterface() != null) {
            EMHuaWeiPushService.getPushInterface().onPaused(context);
        }
    }

    @Override
    public void resume(Context context) {
        HmsMessaging.getInstance(context).turnOnPush();
        if (EMHuaWeiPushService.getPushInterface() != null) {
            EMHuaWeiPushService.getPushInterface().onResume(context);
        }
    }

}
