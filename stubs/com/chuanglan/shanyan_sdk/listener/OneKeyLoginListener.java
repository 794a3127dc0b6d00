// Stands in for the Shanyan one-tap login SDK (com.chuanglan.shanyan_sdk): the listener OneKeyLoginManager answers.
package com.chuanglan.shanyan_sdk.listener;

public interface OneKeyLoginListener {
    void getOneKeyLoginStatus(int code, String result);
}
