/*
 * Maps the device maker to a PushConst channel code.
 */
package com.zk.push.utils;

import android.content.Context;
import android.os.Build;

import com.zk.push.PushConst;

public class RomUtil {

    /**
     * The PushConst channel of this phone.
     */
    public static int rom(Context context) {
        // The context does not affect the result; only the maker decides.
        return romtype();
    }

    /**
     * The PushConst channel of the phone's maker (Build.MANUFACTURER); NOPUSH for other makers.
     */
    public static int romtype() {
        // Lower-casing lets "Xiaomi" and "XIAOMI" both match. A null maker becomes empty and falls
        // through to NOPUSH.
        String maker = Build.MANUFACTURER == null ? "" : Build.MANUFACTURER.toLowerCase();
        switch (maker) {
            case "huawei":
                return PushConst.EMUI;
            case "honor":
                return PushConst.HONOR;
            case "xiaomi":
                return PushConst.MIUI;
            case "oppo":
                return PushConst.OPPO;
            case "vivo":
                return PushConst.VIVO;
            case "meizu":
                return PushConst.MEIZU;
            default:
                return PushConst.NOPUSH;
        }
    }
}
