/*
 * Static helpers used across the app: a lazily created root under the app files directory,
 * timestamp formatting, dp-to-px conversion, debuggable and package queries, and environment
 * checks. existVirtApp merges a built-in list of package names with extra names read from a base64
 * JSON file under that root. It first tries exact package lookups and then scans user-installed
 * packages for names that contain any list entry, returning the first matching app label or "".
 * isRootSystem looks for an executable su in fixed system directories and on PATH. Several helpers
 * call MainApplication.getInstance(), so the application must already exist.
 */
package com.zalmeto.util;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;

import com.zalmeto.MainApplication;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * 设备常用信息
 */
public class Utils {

    /**
     * A single shared formatter with a 24-hour pattern that includes seconds, built with the
     * default locale.
     */
    private static SimpleDateFormat dateTimeFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");

    /**
     * The cached root path, filled on the first getFileRootPath call. It ends in a slash so
     * callers can append relative names directly, as existVirtApp does with "data/sa.so".
     */
    private static String fileRootPath_;

    public static String getFileRootPath() {
        // The path is recomputed while the cache is null or empty, and mkdirs creates any missing
        // parent directories as well.
        if (fileRootPath_ == null || fileRootPath_.equals("")) {

            fileRootPath_ = MainApplication.getInstance().getApplicationContext().getFilesDir().getAbsolutePath() + "/truthcam/";

            File f = new File(fileRootPath_);
            if (!f.exists()) {
                f.mkdirs();
            }
        }
        return fileRootPath_;
    }

    /**
     * 获取当前时间
     */
    public static String getCurrentDateAndTime() {
        // If formatting throws, callers get "" instead of an exception.
        String str = "";
        try {
            str = dateTimeFormat.format(new Date());
        } catch (Exception e) { }
        return str;
    }

    public static int dp2px(final Context context, final float dp) {
        // Adding 0.5 before the int cast rounds positive values to the nearest pixel: 16 dp at
        // density 2.75 is 44.0 + 0.5, giving 44, and 0.5 dp at density 3.0 is 1.5 + 0.5, giving 2.
        return (int) (dp * context.getResources().getDisplayMetrics().density + 0.5f);
    }

    /*判断是否是debug版本*/
    public static boolean isApkDebuggable(Context context) {
        boolean isApkDebuggable = false;
        try {
            ApplicationInfo info = context.getApplicationInfo();
            // This tests the FLAG_DEBUGGABLE bit of the installed app's flags; any exception
            // leaves the result false.
            isApkDebuggable = (info.flags & ApplicationInfo.FLAG_DEBUGGABLE) != 0;
        } catch (Exception ignored) {
        }
        return isApkDebuggable;
    }

    // 检测某个应用是否安装
    public final static boolean isExistApp(Context context, String packageName) {
        // A null context returns false without touching the PackageManager; otherwise the result
        // is true only when getAppPackageInfo finds the package.
        if (context != null) {
            PackageInfo packageInfo = getAppPackageInfo(context, packageName);
            if (packageInfo != null) {
                return true;
            } else {
                return false;
            }
        } else {
            return false;
        }
    }

    public final static PackageInfo getAppPackageInfo(Context context, String packageName) {
        PackageManager packageManager = context.getPackageManager();
        try {
            // Flags 0 asks for basic info only, and an unknown package gives null instead of an
            // exception.
            return packageManager.getPackageInfo(packageName, 0);
        } catch (PackageManager.NameNotFoundException e) {
            return null;
        }
    }

    /**
     * 获取虚拟机应用
     *
     * @return 检测到的应用名称，未检测到时为空字符串
     */
    public static String existVirtApp() {
        // Every entry is used twice below, first as an exact package name and then as a substring
        // to look for inside installed package names.
        ArrayList<String> pkList = new ArrayList<>();
        pkList.add("com.excean.masaid");
        pkList.add("com.excean.maid");
        pkList.add("com.hy.clone");
        pkList.add("cn.chuci.and.wkfenshen");
        pkList.add("com.bly.dkplat");
        pkList.add("com.excean.dualaid");
        pkList.add("com.cw.super");
        pkList.add("cn.v8box.mypackage");
        pkList.add("com.excean.multiaid");
        pkList.add("com.excelliance.dualaid");
        pkList.add("com.lerist.fakelocation");
        pkList.add("io.xudwoftencentmm");
        pkList.add("cn.i4.mobile");
        pkList.add("com.lxzs");
        pkList.add("md.sfic.kfc.lutu");
        pkList.add("com.loc.e");
        pkList.add("com.txy.anywhere");
        pkList.add("com.qihoo.magic");
        pkList.add("com.topjohnwu.magisk");
        pkList.add("de.robv.android.xposed");
        pkList.add("org.lsposed");
        pkList.add("icu.nullptr.applistdetector");
        pkList.add("com.variable.apkhook");
        pkList.add("com.pdwl.mockgps");
        pkList.add("mockloc");
        pkList.add("com.deniu");
        pkList.add("info.red.virtual");
        pkList.add("com.android.secex" + " " + "cn.v8box.mypackage");
        pkList.add("com.douzhuanduokai.m");
        pkList.add("dkplugin.rvk.lco" + " " + "dkplugin.qdc.eis" + " " + "com.bly.dkplat");
        pkList.add("bsr.fs.fsmulti01");
        pkList.add("com.zhoulu.multiapp");
        pkList.add("top.xuante.moloc");
        pkList.add("com.mobilesec.pvcp");
        pkList.add("com.location.jiaotu");
        pkList.add("com.xunrui.duokai_box");
        pkList.add("com.xzj.multiapps");
        pkList.add("com.droi.adocker.pro.addon.arm64");
        pkList.add("com.droi.adocker.pro");
        pkList.add("com.excean.dualaid"+" "+"com.cw.super");
        pkList.add("com.bfire.da.nui");
        pkList.add("com.zwang.clouds");
        pkList.add("dkplugin.ptf.xmz");
        pkList.add("dkplugin.rye.qkm");
        pkList.add("com.tencent.mm.mirror0");
        pkList.add("com.pdwl.quickmock");
        pkList.add("com.yuxi.fakergps");
        pkList.add("com.xmstudio.locationmock");
        pkList.add("com.virtualdroid.kit");
        pkList.add("com.cdtt.watermark");
        pkList.add("com.xiaomu.virtual.gps");
        pkList.add("com.track.sonar");


        // The file is optional. It holds base64 text of a JSON object whose "ea" array adds names
        // not already in the list. Any read, decode or parse failure is ignored, and only the
        // built-in list is used.
        String savePath = getFileRootPath() + "data/sa.so";
        File saFile = new File(savePath);
        if(saFile.exists()) {
            try {
                String cont = FileUtil.readFile(savePath, MainApplication.getInstance());
                cont = base64Decode(cont);
                JSONObject json = new JSONObject(cont);
                JSONArray extraPackages = json.optJSONArray("ea");
                if(extraPackages != null) {
                    for(int i = 0; i < extraPackages.length(); i++) {
                        String tempVal = extraPackages.getString(i);
                        // Skipping names already present means each name is checked only once in
                        // the loops below.
                        if(!pkList.contains(tempVal)) {
                            pkList.add(tempVal);
                        }
                    }
                }
            } catch (Exception ex) {}
        }

        String appName = "";
        // First pass: exact lookups in list order. The first installed package wins, and its label
        // is logged and returned.
        for (String pkg : pkList) {
            if (Utils.isExistApp(MainApplication.getInstance(), pkg)) {
                String str = Utils.getAppName(MainApplication.getInstance(), pkg);
                FileLog.debugErrorLogMessage("judgeVirt checkapp " + pkg + " " + str);
                appName = str;
                return appName;
            }
        }
        //检测包名包含列表项的已安装应用
        PackageManager pm = MainApplication.getInstance().getPackageManager();
        // Second pass: every installed package is listed, and any non-system package whose name
        // contains a list entry matches, so the entry "mockloc" would match a package named
        // "a.mockloc.b".
        List<PackageInfo> list = pm.getInstalledPackages(0);

        for (int i = 0; i < list.size(); i++) {
            PackageInfo packageInfo = list.get(i);
            // The & leaves either 0 or the flag bit, so <= 0 means FLAG_SYSTEM is clear.
            if ((packageInfo.applicationInfo.flags & ApplicationInfo.FLAG_SYSTEM) <= 0) {
                //非系统应用(用户安装应用)
                for (String pkg : pkList) {
                    try {
                        if (packageInfo.applicationInfo.packageName.contains(pkg)) {
                            String str = packageInfo.applicationInfo.loadLabel(pm).toString();
                            String packageNameStr = packageInfo.applicationInfo.packageName;
                            FileLog.debugErrorLogMessage("judgeVirt checkapp " + str + " " + packageNameStr);
                            appName = str;
                            return appName;
                        }

                    } catch (Exception e) {
                    }
                }
            }
        }
        // Reached only when neither pass matched, so the result is "".
        return appName;
    }

    /**
     * 根据包名，获取应用名称
     *
     * @param context     上下文
     * @param packageName 包名
     * @return 应用名称，未找到时为空字符串
     */
    public static String getAppName(final Context context, String packageName) {
        PackageManager packageManager = context.getPackageManager();
        String appName = "";
        try {
            ApplicationInfo applicationInfo = packageManager.getApplicationInfo(
                    packageName, 0);

            // The label comes from the PackageManager; appName stays "" when the package is not
            // found.
            appName = packageManager.getApplicationLabel(applicationInfo).toString();
        } catch (PackageManager.NameNotFoundException e) {
        }
        return appName;
    }

    public static boolean isRootSystem() {
        // The directory check runs first, and PATH is searched only if it finds nothing.
        return hasSuInSystemDirs() || hasSuOnPath();
    }

    private static boolean hasSuInSystemDirs() {
        String[] paths = {"/system/bin/", "/system/xbin/", "/system/sbin/", "/sbin/", "/vendor/bin/"};
        try {
            for (String path : paths) {
                File file = new File(path + "su");
                // A su that exists but cannot be executed by this process does not count.
                if (file.exists() && file.canExecute()) {
                    return true;
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return false;
    }

    private static boolean hasSuOnPath() {
        // new File(dir, "su") works whether or not a PATH entry ends in a slash, unlike the
        // concatenation above, which relies on each fixed directory ending in '/'.
        List<String> paths = Arrays.asList(System.getenv("PATH").split(":"));
        try {
            for (String path : paths) {
                File file = new File(path, "su");
                if (file.exists() && file.canExecute()) {
                    return true;
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return false;
    }

    public static String base64Decode(String text) {
        byte[] bytes = base64DecodeBytes(text);
        // The decoded bytes become a String using the platform default charset.
        return new String(bytes);
    }

    public static byte[] base64DecodeBytes(String text) {
        // The base64 text is encoded as UTF-8 bytes before being passed to
        // Base64Util.decodeBase64.
        return Base64Util.decodeBase64(text.getBytes(StandardCharsets.UTF_8));
    }

}
