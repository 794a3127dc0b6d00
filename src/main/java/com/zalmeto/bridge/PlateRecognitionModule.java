/*
 * Wraps the HyperLPR3 plate recognizer for React Native through promises. initialize sets up the
 * engine once. recognizePlate (path or URI) and recognizePlateFromBase64 then decode the input to
 * a Bitmap and run plateRecognition. Each Plate becomes a {plateNumber, confidence, plateType,
 * location} map, and the call resolves {plates, count}. The isInitialized flag is shared by every
 * method: recognition is refused until it is set, release clears it, and isInitialized and
 * getPlatformInfo report it.
 */
package com.zalmeto.bridge;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.provider.MediaStore;
import android.util.Base64;
import android.util.Log;

import androidx.annotation.NonNull;

import com.facebook.react.bridge.Arguments;
import com.facebook.react.bridge.Promise;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContextBaseJavaModule;
import com.facebook.react.bridge.ReactMethod;
import com.facebook.react.bridge.WritableArray;
import com.facebook.react.bridge.WritableMap;
import com.hyperai.hyperlpr3.HyperLPR3;
import com.hyperai.hyperlpr3.bean.HyperLPRParameter;
import com.hyperai.hyperlpr3.bean.Plate;

/**
 * 使用HyperLPR3进行车牌识别的React Native模块
 */
public class PlateRecognitionModule extends ReactContextBaseJavaModule {
    private static final String TAG = "PlateRecognitionModule";
    private ReactApplicationContext reactContext;
    /**
     * Becomes true only after the engine init returns without throwing, and returns to false after
     * release.
     */
    private boolean isInitialized = false;
    private Context context;

    public PlateRecognitionModule(ReactApplicationContext reactContext) {
        super(reactContext);
        this.reactContext = reactContext;
        this.context = reactContext.getApplicationContext();
    }

    @NonNull
    @Override
    public String getName() {
        return "PlateRecognitionModule";
    }

    @ReactMethod
    public void initialize(Promise promise) {
        try {
            if (!isInitialized) {
                // 初始化HyperLPR3引擎
                HyperLPRParameter parameter = new HyperLPRParameter()
                        .setDetLevel(0)  // 检测级别
                        .setMaxNum(5)    // 最大检测车牌数量
                        .setRecConfidenceThreshold(0.85f)  // 识别置信度阈值
                        .setBoxConfThreshold(0.3f);  // 检测框置信度阈值
                
                // If this throws, the flag stays false and a later initialize call can try again.
                HyperLPR3.getInstance().init(this.context, parameter);
                
                isInitialized = true;
                Log.d(TAG, "HyperLPR3 initialized successfully");
                promise.resolve("HyperLPR3 initialized successfully");
            } else {
                promise.resolve("HyperLPR3 already initialized");
            }
        } catch (Exception e) {
            Log.e(TAG, "Failed to initialize HyperLPR3", e);
            promise.reject("INIT_ERROR", "Failed to initialize HyperLPR3: " + e.getMessage());
        }
    }

    @ReactMethod
    public void recognizePlate(String imagePath, Promise promise) {
        try {
            if (!isInitialized) {
                // Callers must resolve initialize before recognizing, or they get NOT_INITIALIZED.
                promise.reject("NOT_INITIALIZED", "HyperLPR3 not initialized. Call initialize() first.");
                return;
            }

            // 从文件路径加载图片
            Bitmap bitmap = loadBitmapFromPath(imagePath);
            if (bitmap == null) {
                promise.reject("IMAGE_LOAD_ERROR", "Failed to load image from path: " + imagePath);
                return;
            }

            // 进行车牌识别
            Plate[] plates = HyperLPR3.getInstance().plateRecognition(bitmap, 0, 3);

            // 构建结果
            WritableArray plateArray = Arguments.createArray();
            
            for (Plate plate : plates) {
                WritableMap plateInfo = Arguments.createMap();
                plateInfo.putString("plateNumber", plate.getCode());
                plateInfo.putDouble("confidence", plate.getConfidence());
                plateInfo.putString("plateType", getPlateTypeString(plate.getType()));
                
                // 添加位置信息
                WritableMap location = Arguments.createMap();
                // Corner floats are truncated to ints. For example, x1=10.7 and x2=110.2 give x 10
                // and width (int)99.5 = 99.
                location.putInt("x", (int) plate.getX1());
                location.putInt("y", (int) plate.getY1());
                location.putInt("width", (int) (plate.getX2() - plate.getX1()));
                location.putInt("height", (int) (plate.getY2() - plate.getY1()));
                plateInfo.putMap("location", location);
                
                plateArray.pushMap(plateInfo);
            }

            WritableMap result = Arguments.createMap();
            result.putArray("plates", plateArray);
            // The count equals the length of the plates array.
            result.putInt("count", plates.length);
            
            promise.resolve(result);

        } catch (Exception e) {
            Log.e(TAG, "Plate recognition failed", e);
            promise.reject("RECOGNITION_ERROR", "Plate recognition failed: " + e.getMessage());
        }
    }

    @ReactMethod
    public void recognizePlateFromBase64(String base64Image, Promise promise) {
        try {
            if (!isInitialized) {
                promise.reject("NOT_INITIALIZED", "HyperLPR3 not initialized. Call initialize() first.");
                return;
            }

            // 解码base64图片
            byte[] imageData = Base64.decode(base64Image, Base64.DEFAULT);
            Bitmap bitmap = android.graphics.BitmapFactory.decodeByteArray(imageData, 0, imageData.length);
            
            if (bitmap == null) {
                promise.reject("IMAGE_DECODE_ERROR", "Failed to decode base64 image");
                return;
            }

            // 进行车牌识别
            Plate[] plates = HyperLPR3.getInstance().plateRecognition(bitmap, 0, 3);

            // 构建结果
            WritableArray plateArray = Arguments.createArray();
            
            // The mapping matches recognizePlate, so both entry points resolve the same shape.
            for (Plate plate : plates) {
                WritableMap plateInfo = Arguments.createMap();
                plateInfo.putString("plateNumber", plate.getCode());
                plateInfo.putDouble("confidence", plate.getConfidence());
                plateInfo.putString("plateType", getPlateTypeString(plate.getType()));
                
                // 添加位置信息
                WritableMap location = Arguments.createMap();
                location.putInt("x", (int) plate.getX1());
                location.putInt("y", (int) plate.getY1());
                location.putInt("width", (int) (plate.getX2() - plate.getX1()));
                location.putInt("height", (int) (plate.getY2() - plate.getY1()));
                plateInfo.putMap("location", location);
                
                plateArray.pushMap(plateInfo);
            }

            WritableMap result = Arguments.createMap();
            result.putArray("plates", plateArray);
            result.putInt("count", plates.length);
            
            promise.resolve(result);

        } catch (Exception e) {
            Log.e(TAG, "Plate recognition from base64 failed", e);
            promise.reject("RECOGNITION_ERROR", "Plate recognition from base64 failed: " + e.getMessage());
        }
    }

    @ReactMethod
    public void isInitialized(Promise promise) {
        // Resolves the field's current boolean, not the method of the same name.
        promise.resolve(isInitialized);
    }

    @ReactMethod
    public void release() {
        // The flag is cleared only if the engine release does not throw. Failures are only logged,
        // and with no promise, JS cannot see the outcome.
        try {
            HyperLPR3.getInstance().release();
            isInitialized = false;
            Log.d(TAG, "HyperLPR3 resources released");
        } catch (Exception e) {
            Log.e(TAG, "Failed to release HyperLPR3 resources", e);
        }
    }

    private Bitmap loadBitmapFromPath(String imagePath) {
        try {
            if (imagePath.startsWith("content://")) {
                Uri imageUri = Uri.parse(imagePath);
                return MediaStore.Images.Media.getBitmap(this.context.getContentResolver(), imageUri);
            } else if (imagePath.startsWith("file://")) {
                String path = Uri.parse(imagePath).getPath();
                return android.graphics.BitmapFactory.decodeFile(path);
            } else {
                return android.graphics.BitmapFactory.decodeFile(imagePath);
            }
        } catch (Exception e) {
            Log.e(TAG, "Failed to load bitmap from path: " + imagePath, e);
            return null;
        }
    }

    /**
     * Several codes share a label: 5 and 6 give the Hong Kong label, 7 and 8 the Macau label, and
     * 1 and 9 the yellow label. Any code not listed gives "未知".
     */
    private String getPlateTypeString(int plateType) {
        switch (plateType) {
            case 0: return "蓝牌";
            case 1: return "黄牌";
            case 2: return "白牌";
            case 3: return "绿牌";
            case 4: return "黑牌";
            case 5: return "香港车牌";
            case 6: return "香港车牌";
            case 7: return "澳门车牌";
            case 8: return "澳门车牌";
            case 9: return "黄牌";
            default: return "未知";
        }
    }

    @ReactMethod
    public void getPlatformInfo(Promise promise) {
        // Only hyperLPRInitialized reflects state; platform, version and openCVAvailable are fixed
        // values.
        WritableMap info = Arguments.createMap();
        info.putString("platform", "Android");
        info.putString("version", "1.0.0");
        info.putBoolean("openCVAvailable", false);
        info.putBoolean("hyperLPRInitialized", isInitialized);
        
        promise.resolve(info);
    }
}
