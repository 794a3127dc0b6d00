/*
 * Creates React Native's host with the core package and the project's own, and on start keeps
 * itself in a static field, initializes MMKV and creates the notification channels through
 * CommandUtil.
 */
package com.zalmeto;

import android.app.Application;

import com.facebook.react.ReactApplication;
import com.facebook.react.ReactNativeHost;
import com.facebook.react.ReactPackage;
import com.facebook.react.shell.MainReactPackage;
import com.tencent.mmkv.MMKV;
import com.zalmeto.util.CommandUtil;

import java.util.Arrays;
import java.util.List;

/**
 * The Android application: React Native's host, with the project's own package.
 */
public class MainApplication extends Application implements ReactApplication {

    /**
     * Null until this application's onCreate has run.
     */
    private static MainApplication instance;

    private final ReactNativeHost mReactNativeHost = new ReactNativeHost(this) {
        @Override
        public boolean getUseDeveloperSupport() {
            // false turns React Native's developer support off in every build.
            return false;
        }

        @Override
        protected List<ReactPackage> getPackages() {
            // MainReactPackage adds React Native's core modules alongside the project's package.
            return Arrays.asList(new MainReactPackage(), new ZalmetoPackage());
        }
    };

    public static MainApplication getInstance() {
        return instance;
    }

    @Override
    public ReactNativeHost getReactNativeHost() {
        return mReactNativeHost;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Set before the MMKV and notification-channel calls, so code reached from them can
        // already use getInstance.
        instance = this;
        MMKV.initialize(this);
        CommandUtil.createNotificationChannels(this);
    }
}
