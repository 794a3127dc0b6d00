/*
 * Connects the Meizu push SDK to MeizuPushReceiver, which keeps the listener and the push id used
 * as the token. register passes the values MetaDataUtils returns for the keys com.meizu.app_id and
 * com.meizu.app_key. The outcome arrives at the receiver's onRegisterStatus.
 */
package com.zk.push.meizu;

import android.content.Context;

import com.meizu.cloud.pushsdk.PushManager;
import com.zk.push.IPushManager;
import com.zk.push.PushInterface;
import com.zk.push.model.TokenModel;
import com.zk.push.utils.MetaDataUtils;
import com.zk.push.utils.RomUtil;

public class MeizuPushManager implements IPushManager{

    @Override
    public void register(Context context, boolean debug, PushInterface pushInterface) {
        if(pushInterface!=null){
            MeizuPushReceiver.registerInterface(pushInterface);
        }
        PushManager.register(context,MetaDataUtils.getMetaDataInApp(context,"com.meizu.app_id"),MetaDataUtils.getMetaDataInApp(context,"com.meizu.app_key"));
    }

    @Override
    public void unregister(Context context) {
        MeizuPushReceiver.unregister(context);
    }

    @Override
    public void setPushInterface(PushInterface pi) {
        if(pi!=null){
            MeizuPushReceiver.registerInterface(pi);
        }
    }

    @Override
    public TokenModel getToken(Context context) {
        if(context==null){
            return null;
        }
        TokenModel model = new TokenModel();
        model.setRomType(RomUtil.rom(context));
        model.setToken(MeizuPushReceiver.getToken());
        return model;
    }

    @Override
    public void pause(Context context) {
        if(MeizuPushReceiver.getPushInterface()!=null){
            MeizuPushReceiver.getPushInterface().onPaused(context);
        }
    }

    @Override
    public void resume(Context context) {
        if(MeizuPushReceiver.getPushInterface()!=null){
            MeizuPushReceiver.getPushInterface().onResume(context);
        }
    }


}
