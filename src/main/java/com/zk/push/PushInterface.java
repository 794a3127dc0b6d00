package com.zk.push;

import android.content.Context;

/**
 * 统一的推送回调口
 */

public interface PushInterface {

    //注册回调，返回状态和token值
    void onRegister(Context context, int code, String regId);

    //自定义消息回调
    void onMessage(Context context, PushMessage pushMessage);

    //透传消息回调
    void onMessageThrough(Context context, PushMessage pushMessage);

    //点击消息回调
    void onMessageClicked(Context context, PushMessage pushMessage);

    //注销回调
    void onUnRegister(Context context);
    //暂停推送
    void onPaused(Context context);
    //重启推送
    void onResume(Context context);
}
