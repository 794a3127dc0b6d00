// Stands in for HMS Core's com.huawei.hms.common.ApiException (a failed HMS call).
package com.huawei.hms.common;

public class ApiException extends Exception {

    public ApiException(String message) {
        super(message);
    }
}
