// Stands in for the Heytap (Oppo) push SDK's com.heytap.msp.push.callback.ICallBackResultService.
package com.heytap.msp.push.callback;

public interface ICallBackResultService {

    void onRegister(int code, String registerId, String packageName, String errMessage);

    void onUnRegister(int code, String packageName, String errMessage);

    void onError(int code, String message, String registerId, String packageName);

    void onGetPushStatus(int code, int status);

    void onGetNotificationStatus(int code, int status);

    void onSetPushTime(int code, String time);
}
