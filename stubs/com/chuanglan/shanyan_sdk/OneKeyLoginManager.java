// Stands in for the Shanyan one-tap login SDK (com.chuanglan.shanyan_sdk.OneKeyLoginManager), a
// sign-in service: init accepts any non-empty app id; openLoginAuth opens no page: it reports the
// page opened, then a failed login, as no carrier can confirm the phone number here.
package com.chuanglan.shanyan_sdk;

import android.content.Context;
import android.text.TextUtils;

import com.chuanglan.shanyan_sdk.listener.InitListener;
import com.chuanglan.shanyan_sdk.listener.OneKeyLoginListener;
import com.chuanglan.shanyan_sdk.listener.OpenLoginAuthListener;
import com.chuanglan.shanyan_sdk.tool.ShanYanUIConfig;

import org.json.JSONObject;

public class OneKeyLoginManager {

    static final int INIT_OK = 1022;
    static final int INIT_FAILED = 1004;
    static final int PAGE_OPENED = 1000;
    static final int LOGIN_FAILED = 1023;

    private static final OneKeyLoginManager INSTANCE = new OneKeyLoginManager();

    public static OneKeyLoginManager getInstance() {
        return INSTANCE;
    }

    public void init(Context context, String appId, InitListener listener) {
        if (TextUtils.isEmpty(appId)) {
            listener.getInitStatus(INIT_FAILED, result(INIT_FAILED, "appId is empty"));
        } else {
            listener.getInitStatus(INIT_OK, result(INIT_OK, "init ok"));
        }
    }

    public void setAuthThemeConfig(ShanYanUIConfig portrait, ShanYanUIConfig landscape) {
    }

    public void openLoginAuth(boolean finishOnLogin, OpenLoginAuthListener openListener, OneKeyLoginListener loginListener) {
        openListener.getOpenLoginAuthStatus(PAGE_OPENED, result(PAGE_OPENED, "login page opened"));
        loginListener.getOneKeyLoginStatus(LOGIN_FAILED, result(LOGIN_FAILED, "no carrier can confirm the phone number here"));
    }

    private static String result(int code, String desc) {
        try {
            return new JSONObject().put("innerCode", code).put("innerDesc", desc).toString();
        } catch (Exception e) {
            return "{}";
        }
    }
}
