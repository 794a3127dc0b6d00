package com.zalmeto;

import com.facebook.react.ReactPackage;
import com.facebook.react.bridge.NativeModule;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.uimanager.ViewManager;
import com.zalmeto.bridge.BMapLocationModule;
import com.zalmeto.bridge.BeautyProcessorBridge;
import com.zalmeto.bridge.ImageCombinerModule;
import com.zalmeto.bridge.PhotoDpiBridge;
import com.zalmeto.bridge.PlateRecognitionModule;
import com.zalmeto.bridge.camera.WatermarkRecorderViewManager;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;

/**
 * Hands React Native the project's native modules and the WatermarkRecorder view manager.
 */
public class ZalmetoPackage implements ReactPackage {

    @Override
    public List<NativeModule> createNativeModules(ReactApplicationContext reactContext) {
        return Arrays.<NativeModule>asList(
                new FontManagerModule(reactContext),
                new ImageCombinerModule(reactContext),
                new PhotoDpiBridge(reactContext),
                new BMapLocationModule(reactContext),
                new BeautyProcessorBridge(reactContext),
                new PlateRecognitionModule(reactContext));
    }

    @Override
    public List<ViewManager> createViewManagers(ReactApplicationContext reactContext) {
        return Collections.<ViewManager>singletonList(new WatermarkRecorderViewManager(reactContext));
    }
}
