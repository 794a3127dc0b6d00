package com.zalmeto.bridge.camera;

import android.graphics.Matrix;
import android.graphics.SurfaceTexture;
import android.hardware.camera2.CameraCaptureSession;
import android.hardware.camera2.CameraCharacteristics;
import android.hardware.camera2.CameraDevice;
import android.hardware.camera2.CameraManager;
import android.hardware.camera2.CaptureRequest;
import android.media.ImageReader;
import android.os.Build;
import android.os.Handler;
import android.util.Log;
import android.util.Range;
import android.util.Size;
import android.view.Surface;
import android.view.TextureView;
import android.widget.FrameLayout;

import com.facebook.react.bridge.Arguments;
import com.facebook.react.bridge.WritableMap;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * 水印录制视图
 * 使用Camera2 API实现相机预览与录制
 */
public class WatermarkRecorderView extends FrameLayout {
    
    // ==================== 上下文和视图 ====================
    private TextureView textureView;
    
    // ==================== Camera2 API ====================
    private CameraManager cameraManager;
    private CameraDevice cameraDevice;
    private CameraCaptureSession captureSession;
    private CaptureRequest.Builder captureRequestBuilder;
    private String cameraId;
    private String cameraPosition = "back";
    private boolean isActive = false;
    private Handler backgroundHandler;
    private ImageReader imageReader;
    
    private PreviewLumaMonitor previewLumaMonitor = null;
    
    // ==================== 录制状态管理 ====================
    private boolean isRecording = false;
    /**
     * While true, startPreview never adds the ImageReader as a target.
     */
    private boolean isPreviewOnly = true; // 默认仅预览，避免未初始化时访问ImageReader
    
    // ==================== 相机配置管理 ====================
    
    private Size resolution;
    /**
     * Written from session callbacks on backgroundHandler's thread and read elsewhere, hence
     * volatile.
     */
    private volatile boolean isCameraSessionConfigured = false; // 标记CameraCaptureSession是否已配置
    private float lastAppliedZoom = 1.0f; // 跟踪上次应用的缩放值
    private volatile boolean isPreviewStarted = false; // 标记预览是否已开始
    
    /**
     * 捕获会话重启计数器（安全重启机制）：避免无限重启循环
     */
    private int restartCount = 0; // 重启计数
    /** 上次重启时间戳。*/
    private long lastRestartTimestamp = 0; // 上次重启时间戳
    private volatile boolean isSwitchingCamera = false; // 切换摄像头标志
    
    // ==================== 视频分辨率配置 ====================
    
    private Size videoSize = new Size(1280, 720);  // 视频编码分辨率
    
    // ==================== 相机配置选择方法 ====================
    
    /**
     * 智能检测摄像头类型（统一实现）
     * 检测顺序：1.缩放范围 → 2.焦距
     * 
     * @param characteristics 摄像头特性
     * @param type 摄像头类型（"wide"、"ultra_wide"、"tele"）
     * @return 是否为指定类型的摄像头
     */
    private boolean isCameraType(android.hardware.camera2.CameraCharacteristics characteristics, String type) {
        try {
            // A camera that reports no facing matches no type.
            Integer facing = characteristics.get(android.hardware.camera2.CameraCharacteristics.LENS_FACING);
            if (facing == null) {
                return false;
            }
            
            // For "wide" on API 30+, a minimum zoom ratio below 1.0 matches before any focal
            // length is checked.
            switch (type) {
                case "ultra_wide":
                    float[] focalLengths = characteristics.get(android.hardware.camera2.CameraCharacteristics.LENS_INFO_AVAILABLE_FOCAL_LENGTHS);
                    if (focalLengths != null && focalLengths.length > 0) {
                        for (float focal : focalLengths) {
                            // Focal lengths from 2.0 up to 2.2 mm, or above 4.5 up to 5.0 mm,
                            // match none of the three types; a camera listing several lengths can
                            // match more than one type.
                            if (focal < 2.0f) {
                                Log.d("WatermarkRecorderView", "📐 检测到超广角摄像头，焦距: " + focal + "mm");
                                return true;
                            }
                        }
                    }
                    return false;
                    
                case "wide":
                    if (Build.VERSION.SDK_INT >= 30) {
                        Range<Float> zoomRange = characteristics.get(android.hardware.camera2.CameraCharacteristics.CONTROL_ZOOM_RATIO_RANGE);
                        if (zoomRange != null) {
                            float minZoom = zoomRange.getLower();
                            float maxZoom = zoomRange.getUpper();
                            Log.d("WatermarkRecorderView", "📷 缩放倍率范围: min=" + minZoom + "x, max=" + maxZoom + "x");
                            if (minZoom < 1.0f) {
                                Log.d("WatermarkRecorderView", "📐 基于缩放范围检测到广角摄像头，最小倍率: " + minZoom + "x");
                                return true;
                            }
                        }
                    }
                    
                    float[] wideFocalLengths = characteristics.get(android.hardware.camera2.CameraCharacteristics.LENS_INFO_AVAILABLE_FOCAL_LENGTHS);
                    if (wideFocalLengths != null && wideFocalLengths.length > 0) {
                        for (float focal : wideFocalLengths) {
                            if (focal >= 2.2f && focal <= 4.5f) {
                                Log.d("WatermarkRecorderView", "📐 检测到标准广角摄像头，焦距: " + focal + "mm");
                                return true;
                            }
                        }
                    }
                    return false;
                    
                case "tele":
                    float[] teleFocalLengths = characteristics.get(android.hardware.camera2.CameraCharacteristics.LENS_INFO_AVAILABLE_FOCAL_LENGTHS);
                    if (teleFocalLengths != null && teleFocalLengths.length > 0) {
                        for (float focal : teleFocalLengths) {
                            if (focal > 5.0f) {
                                Log.d("WatermarkRecorderView", "📐 检测到长焦摄像头，焦距: " + focal + "mm");
                                return true;
                            }
                        }
                    }
                    return false;
                // Unknown type strings, and any exception, give false.
                default:
                    return false;
            }
            
        } catch (Exception e) {
            Log.e("WatermarkRecorderView", "判断摄像头类型失败: " + type, e);
            return false;
        }
    }
    
    /**
     * 选择视频编码分辨率
     * 已有分辨率时直接使用，否则默认1280x720
     * 
     * @param requestedWidth 请求的宽度
     * @param requestedHeight 请求的高度
     * @return 选中的视频分辨率
     */
    private Size chooseBestVideoSize(int requestedWidth, int requestedHeight) {
        // The requested width and height are ignored; the result is the current resolution, or
        // 1280x720 when none is set.
        return resolution != null ? resolution : new Size(1280, 720);
    }

    
    /**
     * 创建Camera Capture Session
     * 根据videoSize设置预览Surface的缓冲区尺寸，并以预览Surface创建会话
     */
    private void createCaptureSession() {
        try {
            List<Surface> surfaces = new ArrayList<>();
            
            // 1. 预览Surface - 使用动态videoSize配置
            SurfaceTexture surfaceTexture = textureView.getSurfaceTexture();
            if (surfaceTexture == null) {
                Log.e("WatermarkRecorderView", "❌ SurfaceTexture为null，无法创建会话");
                isCameraSessionConfigured = false;
                return;
            }
            // 设置预览Surface的缓冲区尺寸（与录制分辨率同步）
            int width = videoSize.getWidth();
            int height = videoSize.getHeight();
            if (width > 0 && height > 0) {
                // The buffer size is set before the Surface is wrapped and handed to the session,
                // so frames arrive at videoSize; a non-positive dimension leaves the texture's
                // current size.
                surfaceTexture.setDefaultBufferSize(width, height);
                Log.d("WatermarkRecorderView", String.format("📺 预览Surface设置 - Buffer尺寸: %dx%d (videoSize: %dx%d)",
                        width, height, videoSize.getWidth(), videoSize.getHeight()));
            }
            Surface previewSurface = new Surface(surfaceTexture);
            surfaces.add(previewSurface);
            
            // 2. Surface状态统计
            int surfaceCount = surfaces.size();
            Log.d("WatermarkRecorderView", "📊 Surface统计 - 总数: " + surfaceCount);
            
            // 3. 检查相机设备是否可用
            if (cameraDevice == null) {
                Log.e("WatermarkRecorderView", "❌ 相机设备为null，无法创建会话");
                isCameraSessionConfigured = false;
                return;
            }
            if (surfaceTexture == null) {
                Log.e("WatermarkRecorderView", "❌ SurfaceTexture为null，无法创建会话");
                isCameraSessionConfigured = false;
                return;
            }
            // 4. 创建Capture Session
            cameraDevice.createCaptureSession(surfaces, new CameraCaptureSession.StateCallback() {
                @Override
                public void onConfigured(CameraCaptureSession session) {
                    Log.d("WatermarkRecorderView", "✅ 捕获会话已配置");
                    // 重置重启计数，避免影响后续使用
                    restartCount = 0;
                    // captureSession must be set before startPreview, which issues the repeating
                    // request on it; these callbacks run on backgroundHandler's thread.
                    captureSession = session;
                    // 标记会话已配置
                    isCameraSessionConfigured = true;
                    
                    // 启动预览
                    startPreview();
                    emitCameraLoadWhenReady();
                }
                
                @Override
                public void onConfigureFailed(CameraCaptureSession session) {
                    Log.e("WatermarkRecorderView", "❌ 捕获会话配置失败");
                    isCameraSessionConfigured = false;
                    isPreviewStarted = false;
                    // 👉 上报错误，避免上层一直等 onCameraLoad
                    WritableMap params = Arguments.createMap();
                    params.putString("error", "相机会话配置失败");
                    // Reporting the failure lets the JS side stop waiting for onCameraLoad.
                    sendEvent("onRecordingError", params);
                }
            }, backgroundHandler);
            
        } catch (Exception e) {
            Log.e("WatermarkRecorderView", "❌ 创建捕获会话失败: " + e.getClass().getSimpleName() + " - " + e.getMessage(), e);
            isCameraSessionConfigured = false;
            // Surface配置类错误：关闭相机设备并上报
            if (e instanceof IllegalArgumentException || e instanceof IllegalStateException) {
                Log.e("WatermarkRecorderView", "🚫 Surface配置错误，停止相机初始化");
                if (cameraDevice != null) {
                    try { cameraDevice.close(); } catch (Exception ignore) {}
                    cameraDevice = null;
                }
                // 👉 主动上报错误，防止一直等 onCameraLoad
                WritableMap params = Arguments.createMap();
                params.putString("error", "相机Surface配置错误: " + e.getMessage());
                sendEvent("onRecordingError", params);
            }
        }
    }
    
    /**
     * 开始预览
     * 设置初始预览参数和打开预览会话
     */
    private void startPreview() {
        try {
            // 1. 创建预览Request
            captureRequestBuilder = cameraDevice.createCaptureRequest(CameraDevice.TEMPLATE_PREVIEW);
            
            // 2. 添加预览Surface
            Surface previewSurface = new Surface(textureView.getSurfaceTexture());
            captureRequestBuilder.addTarget(previewSurface);
            Log.d("WatermarkRecorderView", "👁️ 添加预览Surface target");
            
            // 3. 设置TextureView变换矩阵（仅兼容设备需要纵向缩放补偿）
            if ("front".equals(cameraPosition)) {
                // A fresh identity matrix clears any transform left by an earlier session; the
                // front camera gets the scale if either the Honor/Huawei check or the MI 5 check
                // matches.
                Matrix previewMatrix = new Matrix();
                if ((needPreviewScaleCompat() || needFronPreviewScaleCompat()) && resolution != null) {
                    // Stretches the image vertically by 4/3 around the view centre, leaving the
                    // width untouched and cropping the overflow evenly: in a 1000 px tall view,
                    // rows span about -167 to 1167 px. It is applied only when resolution is set.
                    previewMatrix.postScale(1f, 1.3333334f, textureView.getWidth()/2f, textureView.getHeight()/2f);
                }
                textureView.setTransform(previewMatrix);
                Log.d("WatermarkRecorderView", "📷 前置摄像头：设置预览镜像变换");
            } else {
                // 后置仅在需要缩放兼容时应用预览变换
                Matrix previewMatrix = new Matrix();
                if (needPreviewScaleCompat() && resolution != null) {
                    previewMatrix.postScale(1f, 1.3333334f, textureView.getWidth()/2f, textureView.getHeight()/2f);
                }
                textureView.setTransform(previewMatrix);
                Log.d("WatermarkRecorderView", "📷 后置摄像头：应用预览变换");
            }
            
            // 4. 按需添加ImageReader Surface：
            // - 录制时且非仅预览模式：添加ImageReader Surface
            // - 其他情况：不添加，避免性能干扰
            if (isRecording && !isPreviewOnly && imageReader != null) {
                captureRequestBuilder.addTarget(imageReader.getSurface());
                Log.d("WatermarkRecorderView", "📹 录制模式：添加ImageReader target");
            } else {
                Log.d("WatermarkRecorderView", "👁️ 预览模式：不添加ImageReader target，避免性能问题");
            }
            
            // 5. 预览参数设置 - 连续视频自动对焦
            captureRequestBuilder.set(CaptureRequest.CONTROL_AF_MODE, CaptureRequest.CONTROL_AF_MODE_CONTINUOUS_VIDEO);
            
            // 6. 应用闪光灯模式设置
            updateFlashMode();
            
            // 7. 应用缩放设置
            updateZoom();
            
            // 8. 启动预览
            captureSession.setRepeatingRequest(captureRequestBuilder.build(), captureCallback, backgroundHandler);
            
            // 标记预览已开始
            isPreviewStarted = true;
            // 重置缩放状态
            resetZoomState();
            Log.d("WatermarkRecorderView", "✅ 预览已开始");
        } catch (Exception e) {
            // Any failure here, including a null session or device, leaves isPreviewStarted false;
            // nothing is reported to the JS side from this method.
            Log.e("WatermarkRecorderView", "❌ 开始预览失败", e);
            isPreviewStarted = false;
        }
    }
    
    /**
     * 关闭相机并释放相关资源
     */
    private void closeCamera() {
        Log.d("WatermarkRecorderView", "📱 关闭摄像头");
        
        // 如果正在录制，先强制停止并清理
        if (isRecording) {
            // Recording is stopped while the session, device and ImageReader are still open,
            // before they are closed below.
            Log.d("WatermarkRecorderView", "🛑 强制停止录制");
            stopWatermarkDrawing();
            cleanupRecordingResourcesSafe();
        }
        // 停止预览亮度监控
        if (previewLumaMonitor != null) {
            try { previewLumaMonitor.setEnabled(false); } catch (Exception ignore) {}
            previewLumaMonitor = null;
        }
        
        // 关闭捕获会话
        if (captureSession != null) {
            // Each close has its own try, so one failure does not skip the rest, and the field is
            // nulled either way; every step is null-guarded, so a repeated call skips parts
            // already released.
            try {
                captureSession.close();
                Log.d("WatermarkRecorderView", "✅ 捕获会话已关闭");
            } catch (Exception e) {
                Log.w("WatermarkRecorderView", "关闭捕获会话时异常: " + e.getMessage());
            }
            captureSession = null;
        }
        
        // 关闭相机设备
        if (cameraDevice != null) {
            try {
                cameraDevice.close();
                Log.d("WatermarkRecorderView", "✅ 相机设备已关闭");
            } catch (Exception e) {
                Log.w("WatermarkRecorderView", "关闭相机设备时异常: " + e.getMessage());
            }
            cameraDevice = null;
        }
        
        // 关闭ImageReader
        if (imageReader != null) {
            try {
                imageReader.close();
                Log.d("WatermarkRecorderView", "✅ ImageReader已关闭");
            } catch (Exception e) {
                Log.w("WatermarkRecorderView", "关闭ImageReader时异常: " + e.getMessage());
            }
            imageReader = null;
        }
        
        // 释放所有复用的Bitmap对象
        releaseReusableBitmaps();
        
        // 停止缩放动画
        stopZoomAnimation();
        
        // 重置相机会话状态标志
        isCameraSessionConfigured = false;
        // Flags are cleared last, after every resource is released.
        isPreviewStarted = false; // 重置预览启动标志
        
        Log.d("WatermarkRecorderView", "✅ 相机相关资源已全部清理");
    }
    
    /**
     * 重新打开相机（用于摄像头切换或错误恢复）
     * 这个方法会确保在完全关闭后再重新打开相机
     */
    private void reopenCamera() {
        // Does nothing while the view is inactive; a missing handler is recreated, and the call
        // gives up if that fails.
        if (!isActive) {
            Log.w("WatermarkRecorderView", "⚠️ 相机未激活，跳过重新打开相机");
            return;
        }
        
        // 确保在后台线程中执行（backgroundHandler 可能为空，这里兜底重建）
        if (backgroundHandler == null) {
            Log.w("WatermarkRecorderView", "⚠️ 后台Handler未初始化，尝试重新启动");
            try {
                startBackgroundThread();
                if (backgroundHandler == null) {
                    Log.e("WatermarkRecorderView", "❌ 后台Handler启动失败，无法重新打开相机");
                    return;
                }
                Log.d("WatermarkRecorderView", "✅ 后台Handler已重新初始化");
            } catch (Exception e) {
                Log.e("WatermarkRecorderView", "❌ 启动后台线程异常", e);
                return;
            }
        }
        
        long now = System.currentTimeMillis();
        // The count restarts only when more than 2000 ms have passed since the last accepted
        // restart, and each accepted restart moves the timestamp, so at most two reopens fit in a
        // sliding window. For example, reopens at 0 ms and 1500 ms pass, one at 3000 ms is refused
        // (only a 1500 ms gap), and one at 3600 ms resets the count and passes.
        if (lastRestartTimestamp == 0 || now - lastRestartTimestamp > 2000) {
            restartCount = 0; // 冷却后清零
            lastRestartTimestamp = now;
        }
        
        // A refused call returns before the timestamp update, so repeated refusals do not extend
        // the window; a successfully configured session also clears the count.
        if (restartCount >= 2) { // 最多重启2次，避免进入无限循环
            Log.e("WatermarkRecorderView", "🚫 达到最大重启次数，暂停相机重启。restartCount=" + restartCount);
            return;
        }
        
        // 增加重启计数并记录时间戳
        restartCount++;
        lastRestartTimestamp = now;
        
        // Close, wait and reopen run in that order on the background thread, and isSwitchingCamera
        // is cleared whether or not they threw; the 200 ms sleep blocks that thread, so other work
        // posted to backgroundHandler waits behind it.
        backgroundHandler.post(() -> {
            try {
                Log.d("WatermarkRecorderView", "🔄 开始关闭相机以进行切换...");
                closeCamera();
                
                // 在关闭相机后等待，确保摄像头硬件完全释放
                try {
                    Thread.sleep(200); // 200ms延迟，提高切换稳定性
                } catch (InterruptedException e) {
                    // 忽略中断异常
                }
                
                Log.d("WatermarkRecorderView", "🔄 开始重新打开相机...");
                openCamera();
                Log.d("WatermarkRecorderView", "✅ 相机切换完成");
                
            } catch (Exception e) {
                Log.e("WatermarkRecorderView", "❌ 重新打开相机失败", e);
            } finally {
                // 标记切换完成
                isSwitchingCamera = false;
            }
        });
    }
    
    
    /**
     * 重置缩放状态
     * 在预览启动时调用
     */
    private void resetZoomState() {
        // 重置缩放状态
        lastAppliedZoom = 1.0f;
        
        // 停止缩放动画
        stopZoomAnimation();
        
        Log.d("WatermarkRecorderView", "🔄 缩放状态已重置");
    }
    
    /**
     * 检测当前设备是否需要预览画面的变换补偿
     * 仅针对 Android 10 上的部分Honor/Huawei机型
     * @return true 如果需要预览变换，false 如果不需要
     */
    private boolean needPreviewScaleCompat() {
        try {
            int sdkVersion = Build.VERSION.SDK_INT;
            String brand = Build.BRAND == null ? "" : Build.BRAND.toLowerCase(Locale.US);
            String manufacturer = Build.MANUFACTURER == null ? "" : Build.MANUFACTURER.toLowerCase(Locale.US);
            String model = Build.MODEL == null ? "" : Build.MODEL.toUpperCase(Locale.US);
            
            // 仅在 Android 10 (SDK 29) 上对特定设备应用该补偿
            if (sdkVersion == 29) {
                boolean isHonor = brand.contains("honor") || manufacturer.contains("honor");
                boolean isHuawei = brand.contains("huawei") || manufacturer.contains("huawei");

                // Honor：型号前缀匹配
                if (isHonor) {
                    String[] honor29Models = new String[] {
                        "YAL", "OXF", "BMH", "BKL", "HLK", "VOG", "EVR", "AQM", "EBG", "KKG", "ASK", "AKA"
                    };
                    for (String p : honor29Models) {
                        // Prefix match, so any variant of a listed model code also matches.
                        if (model.startsWith(p)) {
                            return true;
                        }
                    }
                }

                // Huawei：型号前缀匹配
                if (isHuawei) {
                    String[] huawei29Models = new String[] {
                        "SPN-AL00", "GLK-AL00", "STK-AL00", "BRE-AL80"
                    };
                    for (String p : huawei29Models) {
                        if (model.startsWith(p)) {
                            return true;
                        }
                    }
                }
            }

            return false;
        } catch (Exception e) {
            Log.e("WatermarkRecorderView", "needPreviewScaleCompat: exception", e);
            return false;
        }
    }

    /**
     * 检测前置摄像头是否需要预览变换补偿（Android 10及以下的小米 MI 5 系列）
     */
    private boolean needFronPreviewScaleCompat(){
        try {
            int sdkVersion = Build.VERSION.SDK_INT;
            String brand = Build.BRAND == null ? "" : Build.BRAND.toLowerCase(Locale.US);
            String manufacturer = Build.MANUFACTURER == null ? "" : Build.MANUFACTURER.toLowerCase(Locale.US);
            String model = Build.MODEL == null ? "" : Build.MODEL.toUpperCase(Locale.US);
            Log.d("WatermarkRecorderView", "model: " + model);
            // Needs SDK 29 or lower, Xiaomi by brand or manufacturer, and a model starting with
            // "MI 5", which also covers suffixed names such as "MI 5S".
            boolean isMi5 = sdkVersion <= 29 && (brand.contains("xiaomi") || manufacturer.contains("xiaomi")) &&
                    (model.startsWith("MI 5"));

            return isMi5;

        } catch (Exception e) {
            Log.e("WatermarkRecorderView", "needPreviewScaleCompat: exception", e);
            return false;
        }
    }
    
    /**
     * 获取设备支持的最小缩放倍率（不低于0.1，失败时返回1.0）
     */
    private float getMinSupportedZoomRatioSafe() {
        try {
            if (cameraManager != null && cameraId != null) {
                CameraCharacteristics characteristics = cameraManager.getCameraCharacteristics(cameraId);
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                    // The zoom ratio range exists only on API 30+, and its lower bound is floored
                    // at 0.1: 0.6 stays 0.6, and 0.05 becomes 0.1. Earlier APIs, a missing camera
                    // id or any error give 1.0.
                    Range<Float> range = characteristics.get(android.hardware.camera2.CameraCharacteristics.CONTROL_ZOOM_RATIO_RANGE);
                    if (range != null && range.getLower() != null) {
                        return Math.max(0.1f, range.getLower());
                    }
                }
            }
        } catch (Exception e) {
            Log.w("WatermarkRecorderView", "⚠️ 获取最小缩放倍率失败，使用默认1.0", e);
        }
        return 1.0f;
    }
}
