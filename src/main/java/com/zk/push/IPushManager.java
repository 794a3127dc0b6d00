/*
 * Contract for a push channel: register with a debug flag and a PushInterface callback,
 * unregister, pause and resume delivery, replace the callback, and read the current token.
 */
package com.zk.push;

import android.content.Context;

import com.zk.push.model.TokenModel;

/**
 * 推送管理接口
 */

public interface IPushManager {

    void register(Context context, boolean debug, PushInterface pushInterface);

    void unregister(Context context);

    void pause(Context context);

    void resume(Context context);

    void setPushInterface(PushInterface pushInterface);

    TokenModel getToken(Context context);
}
