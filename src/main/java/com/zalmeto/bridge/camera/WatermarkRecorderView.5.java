package com.zalmeto.bridge.camera;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.hardware.camera2.CameraDevice;
import android.os.Handler;
import android.util.Log;
import android.util.Size;
import android.view.TextureView;
import android.widget.FrameLayout;

import com.facebook.react.bridge.Arguments;
import com.facebook.react.bridge.ReadableMap;
import com.facebook.react.bridge.WritableMap;

/**
 * 水印录制视图
 */
public class WatermarkRecorderView extends FrameLayout {
    
    private static final String TAG = "WatermarkRecorderView";
    private TextureView textureView;
    private CameraDevice cameraDevice;
    private Handler backgroundHandler;
    
    // 成员变量
    private String flashMode = "off";
    private String cameraPosition = "back";
    private float zoom = 1.0f;
    private boolean enableWideAngle = false;
    private boolean isActive = false;
    private float watermarkMarginX = 8.0f;
    private float watermarkMarginY = 8.0f;
    private float degrees = 0.0f;
    private float watermarkWidth = 0f;
    private float watermarkHeight = 0f;
    private Size resolution;
    private String brandLogo = null;
    private Bitmap brandLogoBitmap = null;
    private boolean saveOrigin = false;
    private boolean uncoveredWatermark = false;
    private boolean onlyOrigin = false;
    private boolean isMirrored = false;

    // ====== 预览明暗监控 ======
    private boolean enablePreviewLuma = false;
    private int lumaSampleIntervalMs = 2000; // 默认2s
    private float lumaDarkEvThreshold = 6.3f; // 默认6.3
    private PreviewLumaMonitor previewLumaMonitor = null;

    private boolean isRecording = false;
    private volatile boolean lastIsDark = false;

    // 摄像头切换状态管理
    private volatile boolean isSwitchingCamera = false;
    
    // 视频尺寸
    private Size videoSize = new Size(1280, 720);
    
    // 待应用的参数更新
    private volatile String pendingFlashMode = null;
    /**
     * Boxed types are used so null means no update is queued for that parameter.
     */
    private volatile Float pendingZoom = null;
    private volatile Boolean pendingHdr = null;
    private volatile Boolean pendingNightMode = null;
    
    /**
     * 设置摄像头位置（JS端调用入口）
     * 
     * 执行流程：
     * 1. 验证参数
     * 2. 检查是否在录制中（录制时不允许切换）
     * 3. 检查是否正在切换中（防止重复切换）
     * 4. 位置未变化时跳过，否则更新成员变量
     * 5. 如果摄像头未激活，只保存设置，等待激活时应用
     * 6. 如果摄像头已激活，确保后台线程启动，然后重新打开摄像头
     * 
     * @param cameraPosition 摄像头位置 "front"(前置) 或 "back"(后置)
     */
    public void setCameraPosition(String cameraPosition) {
        // 第一步：参数验证
        if (cameraPosition == null) {
            Log.w(TAG, "⚠️ cameraPosition为null，跳过设置");
            return;
        }
        
        // 第二步：状态检查 - 录制时不允许切换摄像头
        if (isRecording) {
            Log.w(TAG, "⚠️ 正在录制中，无法切换摄像头");
            return;
        }
        
        // 第三步：状态检查 - 防止重复切换
        if (isSwitchingCamera) {
            Log.w(TAG, "⚠️ 正在切换镜头中，请稍后再试");
            return;
        }
        
        // 第四步：检查是否需要切换（避免不必要的操作）
        if (this.cameraPosition.equals(cameraPosition)) {
            Log.d(TAG, "📷 摄像头位置未变化，跳过设置: " + cameraPosition);
            return;
        }
        
        // 第四步：更新状态变量
        this.cameraPosition = cameraPosition;
        Log.d(TAG, "📷 设置摄像头位置: " + cameraPosition);
        
        // 第五步：检查摄像头激活状态
        if (!isActive) {
            // 摄像头未激活时，只保存设置，不执行实际操作
            Log.d(TAG, "📷 相机未激活，摄像头位置将在激活时应用");
            return;
        }
        
        // 第六步：摄像头已激活，执行切换
        isSwitchingCamera = true;
        
        // 确保后台线程已启动
        if (backgroundHandler == null) {
            Log.d(TAG, "🔄 后台Handler未初始化，先启动后台线程");
            try {
                startBackgroundThread();
                // 如果启动失败，直接返回
                if (backgroundHandler == null) {
                    Log.e(TAG, "❌ 后台线程启动失败，无法切换摄像头");
                    isSwitchingCamera = false;
                    return;
                }
            } catch (Exception e) {
                Log.e(TAG, "❌ 启动后台线程失败", e);
                isSwitchingCamera = false;
                return;
            }
        }
        
        // 重新打开摄像头完成切换
        try {
            reopenCamera();
        } catch (Exception e) {
            Log.e(TAG, "❌ 切换摄像头失败", e);
            isSwitchingCamera = false;
        }
    }
    
    /**
     * 设置相机缩放
     */
    public void setZoom(float zoom) {
        // 验证参数
        if (zoom < 0.1f || zoom > 10.0f) {
            Log.w(TAG, "⚠️ 缩放值超出范围，跳过设置: " + zoom);
            return;
        }
        
        // 避免重复设置相同的值
        if (Math.abs(this.zoom - zoom) < 0.01f) {
            Log.d(TAG, "🔍 跳过设置缩放值: " + this.zoom + ", zoom: " + zoom);
            return;
        }
        
        this.zoom = zoom;
        Log.d(TAG, "🔍 设置缩放: " + zoom);
        
        // 记录待更新的缩放值并调度参数更新
        pendingZoom = zoom;
        scheduleParameterUpdate();
    }

    public void setBrandLogo(String brandLogo) {
        this.brandLogo = brandLogo;
        // 释放之前的Bitmap
        if (brandLogoBitmap != null && !brandLogoBitmap.isRecycled()) {
            brandLogoBitmap.recycle();
        }
        brandLogoBitmap = null;
    }

    public void setSaveOrigin(boolean saveOrigin) {
        this.saveOrigin = saveOrigin;
    }
    
    /**
     * 设置仅原图模式
     */
    public void setOnlyOrigin(boolean onlyOrigin) {
        this.onlyOrigin = onlyOrigin;
        Log.d(TAG, "📸 设置仅原图模式: " + onlyOrigin);
    }
    
    /**
     * 设置无遮挡水印模式
     */
    public void setUncoveredWatermark(boolean uncoveredWatermark) {
        this.uncoveredWatermark = uncoveredWatermark;
        Log.d(TAG, "📸 设置无遮挡水印模式: " + uncoveredWatermark);
    }

    /**
     * 设置是否镜像(仅前置镜头生效)
     */
    public void setIsMirrored(boolean isMirrored) {
        this.isMirrored = isMirrored;
        Log.d(TAG, "📸 设置是否镜像(仅前置镜头生效): " + isMirrored);
    }

    /**
     * 水平翻转 Bitmap
     */
    private static Bitmap flipBitmapHorizontal(Bitmap source) {
        // Null or recycled input returns null, so callers must handle a null result.
        if (source == null || source.isRecycled()) return null;
        Matrix matrix = new Matrix();
        // Mirroring around x=0 moves pixels to negative x, and the translate shifts them back.
        // With width 100, x=10 becomes -10 and then 90.
        matrix.preScale(-1, 1);
        matrix.postTranslate(source.getWidth(), 0);
        // Falls back to ARGB_8888 when the source reports no config.
        Bitmap.Config cfg = source.getConfig() != null ? source.getConfig() : Bitmap.Config.ARGB_8888;
        Bitmap flipped = Bitmap.createBitmap(source.getWidth(), source.getHeight(), cfg);
        Canvas canvas = new Canvas(flipped);
        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG);
        canvas.drawBitmap(source, matrix, paint);
        return flipped;
    }

    public void setEnableWideAngle(boolean enableWideAngle) {
        try {
            Log.d(TAG, "📐 设置广角: " + enableWideAngle + " (当前: " + this.enableWideAngle + ")");
            
            // 验证参数和状态
            if (this.enableWideAngle == enableWideAngle) {
                Log.d(TAG, "📐 广角设置未变化，跳过处理");
                return;
            }
            
            this.enableWideAngle = enableWideAngle;
            
            // This also requires an open device, unlike setCameraPosition, which only checks
            // isActive.
            if (isActive && cameraDevice != null) {
                // 相机已激活，需要重新打开以应用广角设置
                Log.d(TAG, "📐 广角设置已变化，重新打开相机以应用新设置");
                
                // 确保后台线程存活
                if (backgroundHandler == null) {
                    Log.d(TAG, "🔄 后台Handler未初始化，重新启动后台线程");
                    startBackgroundThread();
                }
                
                // The reopen drops the current session, so flash and zoom are queued again to be
                // reapplied. HDR and night mode are cleared and are not queued for the reopened
                // camera.
                pendingFlashMode = flashMode;
                pendingZoom = zoom;
                pendingHdr = null;
                pendingNightMode = null;
                
                // 广角模式下设置最小缩放倍率
                if (enableWideAngle) {
                    // Both fields are set so that a later setZoom compares against the wide-angle
                    // ratio, not the old zoom.
                    float minZoomRatio = getMinSupportedZoomRatioSafe();
                    this.zoom = minZoomRatio;
                    this.pendingZoom = minZoomRatio;
                    Log.d(TAG, "📐 广角模式：预设最小缩放倍率为 " + minZoomRatio);
                }
                
                reopenCamera();
                
                
            } else {
                Log.d(TAG, "📐 相机未激活，广角设置将在下次打开相机时应用");
            }
            
        } catch (Exception e) {
            Log.e(TAG, "❌ 设置广角失败", e);
        }
    }

    public void setHdrMode(boolean enable) {
        Log.d(TAG, "🎨 设置HDR模式: " + enable);
        pendingHdr = enable;
        scheduleParameterUpdate();
    }

    public void setNightMode(boolean enable) {
        Log.d(TAG, "🌙 设置夜间模式: " + enable);
        pendingNightMode = enable;
        scheduleParameterUpdate();
    }

    // === 预览明暗监控 ===
    private void ensurePreviewLumaMonitor() {
        Log.d(TAG, "💡 确保预览明暗监控 ");
        if (previewLumaMonitor == null) {
            // The monitor is created once and reused. lastIsDark is updated only after the event
            // is sent, so a failed send leaves it unchanged.
            previewLumaMonitor = new PreviewLumaMonitor((ev100, level, isDark) -> {
                try {
                    WritableMap payload = Arguments.createMap();
                    payload.putDouble("ev100", ev100);
                    payload.putDouble("level", level);
                    payload.putBoolean("isDark", isDark);
                    sendEvent("onLuma", payload);
                    this.lastIsDark = isDark;
                } catch (Exception e) {
                    Log.w(TAG, "⚠️ 发送 onLuma 事件失败", e);
                }
            });
        }
        // The current interval and threshold are pushed on every call, so values set before the
        // monitor existed take effect now.
        previewLumaMonitor.setSampleIntervalMs(lumaSampleIntervalMs);
        previewLumaMonitor.setDarkEvThreshold(lumaDarkEvThreshold);
        if (previewLumaMonitor != null) {
            previewLumaMonitor.setEnabled(enablePreviewLuma);
        }
    }

    public void setEnablePreviewLuma(boolean enable) {
        this.enablePreviewLuma = enable;
        Log.d(TAG, "💡 预览明暗监控开关: " + enable);
        // Disabling never creates the monitor; it only switches off an existing one.
        if (enable) {
            ensurePreviewLumaMonitor();
        }
        if (previewLumaMonitor != null) {
            previewLumaMonitor.setEnabled(enable);
        }
    }

    public void setLumaSampleIntervalMs(int ms) {
        // Clamped to [50, 2000] ms; for example, 10 becomes 50 and 5000 becomes 2000.
        int clamped = Math.max(50, Math.min(2000, ms)); // 2s 上限
        this.lumaSampleIntervalMs = clamped;
        Log.d(TAG, "💡 明暗采样间隔(ms): " + clamped);
        if (previewLumaMonitor != null) {
            previewLumaMonitor.setSampleIntervalMs(clamped);
        }
    }

    public void setLumaDarkEvThreshold(float threshold) {
        this.lumaDarkEvThreshold = threshold;
        Log.d(TAG, "💡 明暗判定阈值(EV100): " + threshold);
        if (previewLumaMonitor != null) {
            previewLumaMonitor.setDarkEvThreshold(threshold);
        }
    }
    
    /**
     * 设置水印边距
     * 支持动态更新水印位置边距
     */
    public void setWatermarkMargin(ReadableMap watermarkMargin) {
        if (watermarkMargin != null) {
            // A missing key keeps the previous margin, and a null map changes nothing.
            if (watermarkMargin.hasKey("x")) {
                this.watermarkMarginX = (float) watermarkMargin.getDouble("x");
            }
            if (watermarkMargin.hasKey("y")) {
                this.watermarkMarginY = (float) watermarkMargin.getDouble("y");
            }
            Log.d(TAG, "📏 设置水印边距: x=" + watermarkMarginX + ", y=" + watermarkMarginY);
        }
    }
    
    /**
     * 设置水印宽度
     */
    public void setWatermarkWidth(float width) {
        this.watermarkWidth = width;
        Log.d(TAG, "📏 设置水印宽度: " + width);
    }
    
    /**
     * 设置水印高度
     */
    public void setWatermarkHeight(float height) {
        this.watermarkHeight = height;
        Log.d(TAG, "📏 设置水印高度: " + height);
    }

    public void setDegrees(float degrees) {

        // 避免重复设置相同的值
        if (Math.abs(this.degrees - degrees) < 0.1f) {
            Log.d(TAG, "🔄 旋转角度未变化，跳过设置: " + degrees);
            return;
        }
        this.degrees = degrees;
        Log.d(TAG, "🔄 设置旋转角度: " + degrees);
        // 前置镜头时刷新镜像
        if ("front".equals(cameraPosition) && textureView != null) {
            updateFrontCameraMirror();
        }
    }

    public void setResolution(ReadableMap resolution) {
    try {
        if (resolution == null) {
            this.resolution = null;
            return;
        }

        int w = resolution.hasKey("width") ? resolution.getInt("width") : 0;
        int h = resolution.hasKey("height") ? resolution.getInt("height") : 0;

        // A missing or non-positive dimension ignores the whole map and keeps the previous
        // resolution. A null map clears resolution, but videoSize keeps its last value.
        if (w > 0 && h > 0) {
            this.resolution = new Size(w, h);
            // Both fields refer to the same Size object, which is immutable.
            this.videoSize = this.resolution;  // 同步给 videoSize
            Log.d(TAG, "🖼️ 设置分辨率: " + w + "x" + h);

            // 若已激活且不在录制，立即生效
            if (isActive && cameraDevice != null && !isRecording) {
                reopenCamera();
            }
        }
    } catch (Exception e) {
        Log.e(TAG, "❌ 设置分辨率失败", e);
    }
}
    
    public void setIsActive(boolean active) {

        Log.d(TAG, "🔄 setIsActive: " + active + " (当前相机状态: " + 
            (cameraDevice != null ? "已打开" : "未打开") + ")");
        // The flag is set first so that the surface-available path and setters called later see
        // the new state.
        this.isActive = active;
        if (active) {
            // 启动后台线程
            if (backgroundHandler == null) {
                Log.d(TAG, "🔄 后台Handler未初始化，重新启动后台线程");
                startBackgroundThread();
            }
            
            // 打开相机
            if (cameraDevice == null) {
                Log.d(TAG, "✅ 激活相机，开始打开相机");
                if (textureView != null && textureView.isAvailable()) {
                    Log.d(TAG, "✅ TextureView已可用，立即打开相机");
                    openCamera();
                } else {
                    // Opening is left to the onSurfaceTextureAvailable callback once the surface
                    // exists.
                    Log.d(TAG, "⚠️ TextureView尚未可用，等待onSurfaceTextureAvailable回调");
                }
            } else {
                Log.d(TAG, "⚠️ 相机已经打开，无需重复操作");
            }
            // Keeping the screen awake follows the active state in both branches.
            setKeepScreenAwake(true);
        } else {
            // 关闭相机
            if (cameraDevice != null) {
                Log.d(TAG, "✅ 停用相机，开始关闭相机");
                closeCamera();
            } else {
                Log.d(TAG, "⚠️ 相机已经关闭，无需重复操作");
            }
            setKeepScreenAwake(false);
        }
    }

}
