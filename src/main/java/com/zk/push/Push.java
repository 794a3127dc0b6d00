/*
 * Chooses a vendor push channel from the phone's maker and starts registration on it. register
 * first configures PushLog, then maps RomUtil's channel code to one IPushManager implementation
 * and hands it the context, debug flag and listener. The token reaches the listener later through
 * that channel. For a maker with no channel, the listener is told at once, with
 * PushConst.UNKNOWN_CODE and a null token.
 */
package com.zk.push;

import android.content.Context;

import com.zk.push.emui.EMPushManager;
import com.zk.push.honor.HonorPushManager;
import com.zk.push.meizu.MeizuPushManager;
import com.zk.push.miui.MiuiPushManager;
import com.zk.push.oppo.OppoPushManager;
import com.zk.push.utils.PushLog;
import com.zk.push.utils.RomUtil;
import com.zk.push.vivo.VivoPushManager;

/**
 * 推送入口：按手机厂商选择推送通道
 */
public class Push {

    public static void register(Context context, boolean debug, String logDir, PushInterface pushInterface) {
        // Logging is configured before the first log line below.
        PushLog.setDebug(debug, logDir);
        int rom = RomUtil.rom(context);
        PushLog.i("register rom:" + rom);
        IPushManager manager;
        switch (rom) {
            case PushConst.EMUI:
                manager = new EMPushManager();
                break;
            case PushConst.HONOR:
                manager = new HonorPushManager();
                break;
            case PushConst.MIUI:
                manager = new MiuiPushManager();
                break;
            case PushConst.OPPO:
                manager = new OppoPushManager();
                break;
            case PushConst.VIVO:
                manager = new VivoPushManager();
                break;
            case PushConst.MEIZU:
                manager = new MeizuPushManager();
                break;
            default:
                // NOPUSH: no vendor channel on this phone, so no token
                if (pushInterface != null) {
                    pushInterface.onRegister(context, PushConst.UNKNOWN_CODE, null);
                }
                return;
        }
        // Reached only after a case assigned manager, since the default branch returns first.
        manager.register(context, debug, pushInterface);
    }
}
