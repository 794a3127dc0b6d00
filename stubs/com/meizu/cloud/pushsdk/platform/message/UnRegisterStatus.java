// Stands in for the Meizu push SDK's com.meizu.cloud.pushsdk.platform.message.UnRegisterStatus.
package com.meizu.cloud.pushsdk.platform.message;

public class UnRegisterStatus {

    public String message;

    public UnRegisterStatus(String message) {
        this.message = message;
    }
}
