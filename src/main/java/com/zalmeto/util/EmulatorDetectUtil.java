/*
 * Eight checks each add one to a count: six system properties that are empty or contain emulator
 * words, empty output from reading the process's cgroup file, and no light sensor. Only a count of
 * 4 or more counts as an emulator. The single instance lives in a holder class, which the JVM
 * initializes on the first getSingleInstance call, once and thread-safely.
 */
package com.zalmeto.util;

import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.text.TextUtils;

public class EmulatorDetectUtil {

    private EmulatorDetectUtil() {

    }

    public static final EmulatorDetectUtil getSingleInstance() {
        return SingletonHolder.INSTANCE;
    }

    private static class SingletonHolder {
        private final static EmulatorDetectUtil INSTANCE = new EmulatorDetectUtil();
    }

    /**
     * 判断是否是模拟器：系统属性、cgroup 与光线传感器中，可疑特征多于 3 个时视为模拟器
     */
    public boolean isEmulator(Context context) {
        int suspectCount = 0;
        // An empty or missing property counts as suspect too, besides any listed word.
        if (isSuspect("ro.build.flavor", "vbox", "sdk_gphone")) {
            suspectCount++;
        }
        if (isSuspect("ro.product.model", "google_sdk", "emulator", "android sdk built for")) {
            suspectCount++;
        }
        if (isSuspect("ro.product.board", "android", "goldfish")) {
            suspectCount++;
        }
        if (isSuspect("ro.board.platform", "android", "goldfish")) {
            suspectCount++;
        }
        if (isSuspect("ro.hardware", "ttvm", "nox", "goldfish", "ranchu", "vbox86")) {
            suspectCount++;
        }
        // 模拟器没有基带
        if (isSuspect("gsm.version.baseband")) {
            // No words are given, so only an empty baseband property counts.
            suspectCount++;
        }
        // Output is only checked for emptiness, not content.
        if (TextUtils.isEmpty(CommandUtil.getSingleInstance().exec("cat /proc/self/cgroup"))) {
            suspectCount++;
        }
        SensorManager sensorManager = (SensorManager) context.getSystemService(Context.SENSOR_SERVICE);
        // A missing sensor service counts the same as a missing light sensor.
        if (sensorManager == null || sensorManager.getDefaultSensor(Sensor.TYPE_LIGHT) == null) {
            suspectCount++;
        }
        FileLog.debugErrorLogMessage("isEmulator suspectCount:" + suspectCount);
        // E.g. an empty flavor, ranchu hardware, no baseband and no light sensor give 4, an
        // emulator; any 3 of these alone give false.
        return suspectCount > 3;
    }

    /**
     * A property is suspect when it is empty or contains one of the emulator words (case-insensitive).
     */
    private boolean isSuspect(String key, String... words) {
        String value = CommandUtil.getSingleInstance().getProperty(key);
        if (TextUtils.isEmpty(value)) {
            return true;
        }
        // The listed words are all lowercase, so lowercasing the value is enough to match any
        // case.
        value = value.toLowerCase();
        for (String word : words) {
            if (value.contains(word)) {
                return true;
            }
        }
        return false;
    }
}
