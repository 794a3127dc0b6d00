// Stands in for Umeng's analytics SDK (com.umeng.commonsdk): the listener UMConfigure.getOaid answers.
package com.umeng.commonsdk.listener;

public interface OnGetOaidListener {
    void onGetOaid(String oaid);
}
