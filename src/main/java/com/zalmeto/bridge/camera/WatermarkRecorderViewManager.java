/*
 * Connects a JavaScript camera component named "WatermarkRecorder" to the native
 * WatermarkRecorderView, which does the actual work. React Native calls createViewInstance once
 * per mounted component, then the @ReactProp setters whenever a prop changes, then either
 * receiveCommand overload for imperative calls, and finally onDropViewInstance on unmount.
 * Commands have a string name and an integer ID, and the two receiveCommand overloads and
 * getCommandsMap must stay in step so that both routes reach the same view method. Native events
 * reach JavaScript only under the names registered in getExportedCustomDirectEventTypeConstants,
 * and child views are passed straight through to the view's own ViewGroup methods.
 */
package com.zalmeto.bridge.camera;

import android.util.Log;
import android.view.View;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReadableArray;
import com.facebook.react.bridge.ReadableMap;
import com.facebook.react.common.MapBuilder;
import com.facebook.react.uimanager.ThemedReactContext;
import com.facebook.react.uimanager.ViewGroupManager;
import com.facebook.react.uimanager.annotations.ReactProp;

import java.util.Map;

/**
 * WatermarkRecorderView 的 ViewManager
 * 
 * 职责：
 * 1. 连接 JavaScript 和原生层
 * 2. 管理 View 的生命周期
 * 3. 处理属性更新和命令调用
 * 4. 处理直接事件 (DirectEvent) 的注册
 */
public class WatermarkRecorderViewManager extends ViewGroupManager<WatermarkRecorderView> {
    
    
    /**
     * 组件名称 - JavaScript 中使用此名称引用组件
     */
    public static final String REACT_CLASS = "WatermarkRecorder";
    
    /**
     * 日志标签
     */
    private static final String TAG = "WatermarkRecorderViewManager";
    
    /**
     * React 应用上下文
     */
    private ReactApplicationContext reactContext;
    
    /**
     * 构造函数
     * @param reactContext React 应用上下文
     */
    public WatermarkRecorderViewManager(ReactApplicationContext reactContext) {
        this.reactContext = reactContext;
    }
    
    // ==================== 基础方法 ====================
    
    /**
     * 获取组件名称
     * @return 组件名称，用于 JavaScript 中引用
     */
    @Override
    public String getName() {
        return REACT_CLASS;
    }
    
    /**
     * 创建原生 View 实例
     * @param themedReactContext 主题化的 React 上下文
     * @return 新创建的 WatermarkRecorderView 实例
     */
    @Override
    public WatermarkRecorderView createViewInstance(ThemedReactContext themedReactContext) {
        Log.d(TAG, "📱 创建 WatermarkRecorderView 实例");
        // A new view is built for every mounted component, so no per-component state is shared
        // between instances through this manager.
        return new WatermarkRecorderView(themedReactContext);
    }
    
    // ==================== 属性处理 ====================
    // 这些方法会在 JavaScript 修改属性时被调用
    
    /**
     * 设置闪光灯模式
     * @param view WatermarkRecorderView 实例
     * @param mode 闪光灯模式
     */
    @ReactProp(name = "flashMode")
    public void setFlashMode(WatermarkRecorderView view, @Nullable String mode) {
        // When JavaScript removes the prop, React Native passes null; the view's setter is not
        // called at all, so the view keeps whatever flash mode it last had.
        if (mode != null) {
            view.setFlashMode(mode);
        }
    }
    
    /**
     * 设置相机位置
     * @param view WatermarkRecorderView 实例
     * @param position 相机位置
     */
    @ReactProp(name = "cameraPosition")
    public void setCameraPosition(WatermarkRecorderView view, @Nullable String position) {
        // Same as flashMode: a null position is dropped rather than forwarded, so clearing the
        // prop does not change the active camera.
        if (position != null) {
            view.setCameraPosition(position);
        }
    }
    
    /**
     * 设置变焦
     * @param view WatermarkRecorderView 实例
     * @param zoom 变焦值
     */
    @ReactProp(name = "zoom")
    public void setZoom(WatermarkRecorderView view, float zoom) {
        // Primitive props have no null state; when the prop is removed, React Native passes the
        // annotation's default of 0.0f and that value is forwarded like any other.
        view.setZoom(zoom);
    }
    
    /**
     * 设置广角镜头
     * @param view WatermarkRecorderView 实例
     * @param enabled 是否启用
     */
    @ReactProp(name = "enableWideAngle")
    public void setEnableWideAngle(WatermarkRecorderView view, boolean enabled) {
        view.setEnableWideAngle(enabled);
    }

    /**
     * 设置水印边距
     */
    @ReactProp(name = "watermarkMargin")
    public void setWatermarkMargin(WatermarkRecorderView view, ReadableMap margin) {
        // Unlike the string props above, the map is forwarded without a null check, so a removed
        // prop reaches the view as null.
        view.setWatermarkMargin(margin);
    }
    
    /**
     * 设置水印宽度
     */
    @ReactProp(name = "watermarkWidth")
    public void setWatermarkWidth(WatermarkRecorderView view, float width) {
        view.setWatermarkWidth(width);
    }

    /**
     * 设置水印高度
     */
    @ReactProp(name = "watermarkHeight")
    public void setWatermarkHeight(WatermarkRecorderView view, float height) {
        view.setWatermarkHeight(height);
    }

    /**
     * 设置旋转角度
     */
    @ReactProp(name = "degrees")
    public void setDegrees(WatermarkRecorderView view, float degrees) {
        view.setDegrees(degrees);
    }

    
    
    /**
     * 设置品牌图标
     */
    @ReactProp(name = "brandLogo")
    public void setBrandLogo(WatermarkRecorderView view, @Nullable String brandLogoUrl) {
        // The prop path forwards null unchanged, whereas the setBrandLogo command below skips the
        // call when its argument is null.
        view.setBrandLogo(brandLogoUrl);
    }
    
    /**
     * 设置分辨率
     */
    @ReactProp(name = "resolution")
    public void setResolution(WatermarkRecorderView view, ReadableMap resolution) {
        view.setResolution(resolution);
    }
    
    /**
     * 设置是否激活
     */
    @ReactProp(name = "isActive")
    public void setIsActive(WatermarkRecorderView view, boolean isActive) {
        view.setIsActive(isActive);
    }
    
    /**
     * 设置是否保存原图
     */
    @ReactProp(name = "saveOrigin")
    public void setSaveOrigin(WatermarkRecorderView view, boolean saveOrigin) {
        view.setSaveOrigin(saveOrigin);
    }

    /**
     * 设置是否仅保存原图
     */
    @ReactProp(name = "onlyOrigin")
    public void setOnlyOrigin(WatermarkRecorderView view, boolean onlyOrigin) {
        view.setOnlyOrigin(onlyOrigin);
    }

    /**
     * 设置是否镜像
     */
    @ReactProp(name = "isMirrored")
    public void setIsMirrored(WatermarkRecorderView view, boolean isMirrored) {
        view.setIsMirrored(isMirrored);
    }

    /**
     * 设置不覆盖水印
     */
    @ReactProp(name = "uncoveredWatermark")
    public void setUncoveredWatermark(WatermarkRecorderView view, boolean uncoveredWatermark) {
        view.setUncoveredWatermark(uncoveredWatermark);
    }

    /**
     * 启用/禁用预览亮度监测
     */
    @ReactProp(name = "enablePreviewLuma")
    public void setEnablePreviewLuma(WatermarkRecorderView view, boolean enable) {
        view.setEnablePreviewLuma(enable);
    }

    /**
     * 预览亮度采样间隔(ms)
     */
    @ReactProp(name = "lumaSampleIntervalMs")
    public void setLumaSampleIntervalMs(WatermarkRecorderView view, int ms) {
        // Removing this prop sends 0 to the view; any clamping of the interval happens further
        // down, not here.
        view.setLumaSampleIntervalMs(ms);
    }

    /**
     * 黑暗判定 EV 阈值
     */
    @ReactProp(name = "lumaDarkEvThreshold")
    public void setLumaDarkEvThreshold(WatermarkRecorderView view, float ev) {
        view.setLumaDarkEvThreshold(ev);
    }
    
    
    // ==================== 事件绑定 ====================
    
    /**
     * 注册直接事件类型常量
     * 这使得 DirectEvent 可以被正确映射到 JavaScript 回调函数
     */
    @Override
    @Nullable
    public Map<String, Object> getExportedCustomDirectEventTypeConstants() {
        // Each key is the native event name and its registrationName is the JavaScript prop that
        // receives it; all eleven use the same string for both, so an event dispatched as "onLuma"
        // is delivered to an onLuma prop. An event whose name is missing from this map cannot
        // reach JavaScript as a direct event.
        MapBuilder.Builder<String, Object> builder = MapBuilder.builder();
        builder.put("onRecordingStart", MapBuilder.of("registrationName", "onRecordingStart"));
        builder.put("onRecordingFinish", MapBuilder.of("registrationName", "onRecordingFinish"));
        builder.put("onRecordingPaused", MapBuilder.of("registrationName", "onRecordingPaused"));
        builder.put("onRecordingError", MapBuilder.of("registrationName", "onRecordingError"));
        builder.put("onRecordingCancel", MapBuilder.of("registrationName", "onRecordingCancel"));
        builder.put("onSnapshot", MapBuilder.of("registrationName", "onSnapshot"));
        builder.put("onPhoto", MapBuilder.of("registrationName", "onPhoto"));
        builder.put("onCameraSwitchCompleted", MapBuilder.of("registrationName", "onCameraSwitchCompleted"));
        builder.put("onCameraLoad", MapBuilder.of("registrationName", "onCameraLoad"));
        builder.put("onLuma", MapBuilder.of("registrationName", "onLuma"));
        builder.put("onOriginSnapshot", MapBuilder.of("registrationName", "onOriginSnapshot"));
        return builder.build();
    }
    
    // ==================== 命令处理 ====================
    
    /**
     * JavaScript 可以调用的命令
     */
    @Nullable
    @Override
    public Map<String, Integer> getCommandsMap() {
        // The IDs are not in declaration order: pause and resume are 9 and 10, and setFlashOff is
        // 11, so any new command needs an unused ID here plus a matching case in both
        // receiveCommand overloads. The key "takeOirginSnaptShort" must be sent from JavaScript
        // spelled exactly as written.
        return MapBuilder.<String, Integer>builder()
            .put("startRecording", 1)
            .put("stopRecording", 2)
            .put("cancelRecording", 3)
            .put("pauseRecording", 9)
            .put("resumeRecording", 10)
            .put("focus", 4)
            .put("takeSnapshot", 5)
            .put("takePhoto", 6)
            .put("setBrandLogo", 7)
            .put("takeOirginSnaptShort", 8)
            .put("setFlashOff", 11)
            .build();
    }
    
    /**
     * 使用字符串命令名接收命令
     * @param view WatermarkRecorderView 实例
     * @param commandName 命令名称
     * @param args 参数列表
     */
    @Override
    public void receiveCommand(@NonNull WatermarkRecorderView view, String commandName, @Nullable ReadableArray args) {
        
        // Dispatches by name; each case must call the same view method as the ID case for the same
        // command, for example "pauseRecording" and ID 9 both end in pauseRecording.
        switch (commandName) {
            case "startRecording":
                view.startRecording();
                break;
                
            case "stopRecording":
                view.stopRecording();
                break;
            case "pauseRecording":
                view.pauseRecording();
                break;
            case "resumeRecording":
                view.resumeRecording();
                break;
            case "setFlashOff":
                view.turnOffFlashForBackground();
                break;
                
            case "cancelRecording":
                view.cancelRecording();
                break;
                
            case "focus":
                // Needs at least two numeric arguments; with args [120.5, 300] the view gets
                // focus(120.5f, 300.0f), while a null or one-element array makes the command a
                // silent no-op. Extra arguments beyond the second are ignored.
                if (args != null && args.size() >= 2) {
                    float x = (float) args.getDouble(0);
                    float y = (float) args.getDouble(1);
                    view.focus(x, y);
                }
                break;
                
            case "takeSnapshot":
                // The callback passed here has an empty body, so the file path or error it
                // receives is not handled in this method.
                view.takeSnapshot((filePath, error) -> {
                });
                break;
            case "takePhoto":
                view.takePhoto((filePath, error) -> {
                });
                break;

            // The command name is matched exactly as spelled in getCommandsMap, and it maps to the
            // view's takeOriginSnapshot.
            case "takeOirginSnaptShort":
                view.takeOriginSnapshot((filePath, error) -> {
                });
                break;
                
            case "setBrandLogo":
                // The first argument must exist and be non-null; an empty array or a null first
                // element leaves the current logo untouched.
                if (args != null && args.size() >= 1 && !args.isNull(0)) {
                    String brandLogo = args.getString(0);
                    view.setBrandLogo(brandLogo);
                }
                break;
                
            default:
                // Unknown names only log a warning; nothing is thrown back to JavaScript.
                Log.w(TAG, "⚠️ 未知命令: " + commandName);
        }
    }
    
    /**
     * 使用整数命令 ID 接收命令
     * @param view WatermarkRecorderView 实例
     * @param commandId 命令 ID
     * @param args 参数列表
     */
    @Override
    public void receiveCommand(@NonNull WatermarkRecorderView view, int commandId, @Nullable ReadableArray args) {
        // Integer route for the same commands: each number must match the ID assigned in
        // getCommandsMap, for example 4 is focus with the same two-argument rule as the string
        // path.
        switch (commandId) {
            case 1:
                view.startRecording();
                break;
                
            case 2:
                view.stopRecording();
                break;
                
            case 3:
                view.cancelRecording();
                break;
                
            case 4:
                if (args != null && args.size() >= 2) {
                    float x = (float) args.getDouble(0);
                    float y = (float) args.getDouble(1);
                    view.focus(x, y);
                }
                break;
                
            case 5:
                view.takeSnapshot((filePath, error) -> {
                });
                break;
            case 6:
                view.takePhoto((filePath, error) -> {
                });
                break;
            case 7:
                if (args != null && args.size() >= 1 && !args.isNull(0)) {
                    String brandLogo = args.getString(0);
                    view.setBrandLogo(brandLogo);
                }
                break;
            case 8:
                view.takeOriginSnapshot((filePath, error) -> {
                });
                break;
            case 9:
                view.pauseRecording();
                break;
            case 10:
                view.resumeRecording();
                break;
            case 11:
                view.turnOffFlashForBackground();
                break;
            default:
                // An ID missing from the switch only logs a warning, the same as the string path.
                Log.w(TAG, "⚠️ 未知命令ID: " + commandId);
        }
    }
    
    // ==================== 生命周期 ====================
    
    /**
     * View 被销毁时调用
     * @param view WatermarkRecorderView 实例
     */
    @Override
    public void onDropViewInstance(@NonNull WatermarkRecorderView view) {
        Log.d(TAG, "📱 销毁 WatermarkRecorderView 实例");
        // Only logs before delegating to the base class; no camera or recorder teardown happens in
        // this method itself.
        super.onDropViewInstance(view);
    }
    
    // ==================== ViewGroup 子视图管理 ====================
    
    /**
     * 添加子视图
     * @param parent WatermarkRecorderView 实例（父视图）
     * @param child 要添加的子视图
     * @param index 插入位置
     */
    @Override
    public void addView(@NonNull WatermarkRecorderView parent, @NonNull View child, int index) {
        Log.d(TAG, "➕ 添加子视图: " + child.getClass().getSimpleName() + " at index " + index);
        // The child goes straight into the view's own ViewGroup at the index React Native
        // supplies, so getChildCount, getChildAt and removeViewAt below see the same ordering.
        parent.addView(child, index);
    }
    
    /**
     * 获取子视图数量
     * @param parent WatermarkRecorderView 实例（父视图）
     * @return 子视图数量
     */
    @Override
    public int getChildCount(@NonNull WatermarkRecorderView parent) {
        return parent.getChildCount();
    }
    
    /**
     * 获取指定位置的子视图
     * @param parent WatermarkRecorderView 实例（父视图）
     * @param index 子视图索引
     * @return 子视图
     */
    @Override
    @NonNull
    public View getChildAt(@NonNull WatermarkRecorderView parent, int index) {
        return parent.getChildAt(index);
    }
    
    /**
     * 移除指定位置的子视图
     * @param parent WatermarkRecorderView 实例（父视图）
     * @param index 要移除的子视图索引
     */
    @Override
    public void removeViewAt(@NonNull WatermarkRecorderView parent, int index) {
        Log.d(TAG, "➖ 移除子视图 at index " + index);
        parent.removeViewAt(index);
    }
    
    /**
     * 移除所有子视图
     * @param parent WatermarkRecorderView 实例（父视图）
     */
    @Override
    public void removeAllViews(@NonNull WatermarkRecorderView parent) {
        Log.d(TAG, "🗑️ 移除所有子视图");
        parent.removeAllViews();
    }
    
}
