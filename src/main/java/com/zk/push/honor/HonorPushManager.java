/*
 * Connects the Honor SDK client to HonorPushService, which holds the listener and token for this
 * channel. register installs the listener and initialises the client; in this package a Honor
 * token is stored only by the service's onNewToken. pause and resume toggle the notification
 * center and notify the listener immediately on the calling thread.
 */
package com.zk.push.honor;

import android.content.Context;

import com.hihonor.push.sdk.HonorPushCallback;
import com.hihonor.push.sdk.HonorPushClient;
import com.zk.push.IPushManager;
import com.zk.push.PushInterface;
import com.zk.push.model.TokenModel;
import com.zk.push.utils.RomUtil;

public class HonorPushManager implements IPushManager {

    @Override
    public void register(Context context, boolean debug, PushInterface pushInterface) {
        // A null listener leaves the one installed earlier in place.
        if (pushInterface != null) {
            HonorPushService.registerInterface(pushInterface);
        }
        // The client is given the application context, and no token is requested directly here.
        HonorPushClient.getInstance().init(context.getApplicationContext(),true);
    }

    @Override
    public void unregister(Context context) {
        HonorPushService.unregister(context);
    }

    @Override
    public void setPushInterface(PushInterface pi) {
        if (pi != null) {
            HonorPushService.registerInterface(pi);
        }
    }

    @Override
    public TokenModel getToken(Context context) {
        // Returns null only for a null context. The token inside stays null until onNewToken has
        // stored one.
        if(context==null){
            return null;
        }
        TokenModel model = new TokenModel();
        model.setRomType(RomUtil.rom(context));
        model.setToken(HonorPushService.getToken());
        return model;
    }

    @Override
    public void pause(Context context) {
        // Both callbacks are empty, so the switch's success or failure is dropped and onPaused is
        // called regardless.
        HonorPushClient.getInstance().turnOffNotificationCenter(new HonorPushCallback<Void>() {
            @Override
            public void onSuccess(Void aVoid) {
            }

            @Override
            public void onFailure(int i, String s) {
            }
        });
        if (HonorPushService.getPushInterface() != null) {
            HonorPushService.getPushInterface().onPaused(context);
        }
    }

    @Override
    public void resume(Context context) {
        HonorPushClient.getInstance().turnOnNotificationCenter(new HonorPushCallback<Void>() {
            @Override
            public void onSuccess(Void aVoid) {
            }

            @Override
            public void onFailure(int i, String s) {
            }
        });
        if (HonorPushService.getPushInterface() != null) {
            HonorPushService.getPushInterface().onResume(context);
        }
    }

}
