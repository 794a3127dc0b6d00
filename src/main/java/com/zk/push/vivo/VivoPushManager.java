/*
 * Connects the shared push interface to the vivo push client. register keeps the listener in
 * PushMessageReceiverImpl, initializes the client and turns push on. Success is reported later by
 * that receiver. A non-zero state from turnOnPush is posted to the kept listener through JHandler,
 * with a null token. Token queries read the client's registration id. Pause and resume only notify
 * the kept listener and make no client call.
 */
package com.zk.push.vivo;

import android.content.Context;

import com.vivo.push.IPushActionListener;
import com.vivo.push.PushClient;
import com.zk.push.IPushManager;
import com.zk.push.PushInterface;
import com.zk.push.model.TokenModel;
import com.zk.push.utils.JHandler;
import com.zk.push.utils.PushLog;
import com.zk.push.utils.RomUtil;

public class VivoPushManager implements IPushManager {

    @Override
    public void register(final Context context, boolean debug, final PushInterface pushInterface) {
        if (pushInterface != null) {
            PushMessageReceiverImpl.registerInterface(pushInterface);
        }
        PushClient.getInstance(context).initialize();
        // The registration id arrives later in PushMessageReceiverImpl.onReceiveRegId; a failed
        // turnOnPush passes its state on with no id.
        PushClient.getInstance(context).turnOnPush(new IPushActionListener() {
            @Override
            public void onStateChanged(final int state) {
                PushLog.i("vivo register state:" + state);
                // A failure goes to the listener kept by this call or an earlier one.
                final PushInterface listener = PushMessageReceiverImpl.getPushInterface();
                // State 0 is left to the receiver. Any other state, say 5, reaches the listener as
                // onRegister(context, 5, null). With no listener kept, the failure is only logged.
                if (state != 0 && listener != null) {
                    // The listener is posted through JHandler's handler rather than called inside
                    // the callback.
                    JHandler.handler().post(new Runnable() {
                        @Override
                        public void run() {
                            listener.onRegister(context, state, null);
                        }
                    });
                }
            }
        });
    }

    @Override
    public void unregister(Context context) {
        PushMessageReceiverImpl.unregister(context);
    }

    @Override
    public void setPushInterface(PushInterface pi) {
        if (pi != null) {
            PushMessageReceiverImpl.registerInterface(pi);
        }
    }

    @Override
    public TokenModel getToken(Context context) {
        // A null context gives null, not a model with an empty token.
        if (context == null) {
            return null;
        }
        TokenModel model = new TokenModel();
        model.setRomType(RomUtil.rom(context));
        model.setToken(PushClient.getInstance(context).getRegId());
        return model;
    }

    @Override
    public void pause(Context context) {
        // Unlike the Xiaomi manager, no client call is made here, so only the listener hears of
        // the pause.
        if (PushMessageReceiverImpl.getPushInterface() != null) {
            PushMessageReceiverImpl.getPushInterface().onPaused(context);
        }
    }

    @Override
    public void resume(Context context) {
        if (PushMessageReceiverImpl.getPushInterface() != null) {
            PushMessageReceiverImpl.getPushInterface().onResume(context);
        }
    }
}
