/*
 * Holds integer ids for push channel types, result codes, and key names for vendor app ids, keys
 * and secrets.
 */
package com.zk.push;

/**
 * 推送sdk定义的基础的值
 */

public class PushConst {

    public static final int EMUI = 2;                //华为
    public static final int MIUI = 1;             //小米
    public static final int NOPUSH = -1;        //无推送
    public static final int OPPO = 4;                //oppo
    public static final int VIVO = 3;          //VIVO推送
    public static final int HONOR = 5;         //荣耀
    public static final int MEIZU = 6;         //魅族

    /**
     * Unlike the ids above, these two codes are not final, so any code can reassign them; compare
     * against the fields at the time of use instead of copying their values.
     */
    public static int UNKNOWN_CODE  = -100000001;   //未知类型
    public static int SUCCESS_CODE = 0;

    /**
     * Key names for vendor credentials; only EMUI, MEIZU, MIUI and OPPO have entries here, with
     * none for VIVO or HONOR.
     */
    public static final String EMUI_KEY_APPID = "com.huawei.hms.client.appid";
    public static final String MEIZU_KEY_APPID = "com.meizu.app_id";       //对应的AppId的key值
    public static final String MEIZU_KEY_APPKEY = "com.meizu.app_key";
    public static final String MIUI_KEY_APPID = "com.xiaomi.push.app_id";
    public static final String MIUI_KEY_APPKEY = "com.xiaomi.push.app_key";
    public static final String OPPO_KEY_APPKEY = "com.heytap.push.app_key";
    public static final String OPPO_KEY_APPSECRET = "com.heytap.push.app_secret";


}
