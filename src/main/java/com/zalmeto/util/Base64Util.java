package com.zalmeto.util;

import android.util.Base64;

public class Base64Util {

    /**
     * The bytes that the Base64 text stands for; line breaks in the text are allowed.
     */
    public static byte[] decodeBase64(byte[] data) {
        return Base64.decode(data, Base64.DEFAULT);
    }
}
