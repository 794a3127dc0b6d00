/*
 * Connects the shared push interface to the Xiaomi push client. The listener is kept in
 * MiuiReceiver, and registration reads the app id and key from the manifest meta-data. Token
 * queries ask the client for its registration id. Pause and resume call the client first and then
 * notify whichever listener MiuiReceiver holds.
 */
package com.zk.push.miui;

import android.content.Context;

import com.xiaomi.mipush.sdk.MiPushClient;
import com.zk.push.IPushManager;
import com.zk.push.PushConst;
import com.zk.push.PushInterface;
import com.zk.push.model.TokenModel;
import com.zk.push.utils.MetaDataUtils;
import com.zk.push.utils.RomUtil;

public class MiuiPushManager implements IPushManager {

    @Override
    public void register(Context context, boolean debug, PushInterface pushInterface) {
        // A null listener leaves any listener kept by an earlier call in place.
        if (pushInterface != null) {
            MiuiReceiver.registerInterface(pushInterface);
        }
        // The registration id arrives later in MiuiReceiver.onCommandResult.
        MiPushClient.registerPush(context, MetaDataUtils.getMetaDataInApp(context, PushConst.MIUI_KEY_APPID),
                MetaDataUtils.getMetaDataInApp(context, PushConst.MIUI_KEY_APPKEY));
    }

    @Override
    public void unregister(Context context) {
        MiuiReceiver.unregister(context);
    }

    @Override
    public void setPushInterface(PushInterface pi) {
        if (pi != null) {
            MiuiReceiver.registerInterface(pi);
        }
    }

    @Override
    public TokenModel getToken(Context context) {
        // A null context gives null, not a model with an empty token.
        if (context == null) {
            return null;
        }
        TokenModel model = new TokenModel();
        // The channel code comes from the maker, the same way Push.register chose this manager.
        model.setRomType(RomUtil.rom(context));
        model.setToken(MiPushClient.getRegId(context));
        return model;
    }

    @Override
    public void pause(Context context) {
        MiPushClient.pausePush(context, null);
        // The listener may come from an earlier register or setPushInterface call.
        if (MiuiReceiver.getPushInterface() != null) {
            MiuiReceiver.getPushInterface().onPaused(context);
        }
    }

    @Override
    public void resume(Context context) {
        MiPushClient.resumePush(context, null);
        if (MiuiReceiver.getPushInterface() != null) {
            MiuiReceiver.getPushInterface().onResume(context);
        }
    }
}
