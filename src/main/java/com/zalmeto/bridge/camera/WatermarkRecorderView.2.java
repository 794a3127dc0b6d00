package com.zalmeto.bridge.camera;

import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.graphics.Rect;
import android.hardware.camera2.CameraAccessException;
import android.hardware.camera2.CameraCaptureSession;
import android.hardware.camera2.CameraCharacteristics;
import android.hardware.camera2.CameraManager;
import android.hardware.camera2.CaptureRequest;
import android.media.Image;
import android.media.ImageReader;
import android.os.Build;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.util.Log;
import android.util.Range;
import android.util.Size;
import android.view.TextureView;
import android.view.View;
import android.view.WindowManager;
import android.widget.FrameLayout;
import com.facebook.react.bridge.ReactContext;

/**
 * 带水印的视频录制视图
 */
public class WatermarkRecorderView extends FrameLayout {
    
    // Camera2相关
    private CameraManager cameraManager;
    private String cameraId;
    private CameraCaptureSession captureSession;
    private CaptureRequest.Builder captureRequestBuilder;
    
    // 视图组件
    private TextureView textureView;
    // 水印已移除，保留占位View（不作任何绘制，仅用于水印布局结构兼容）
    private View watermarkOverlayView = null;

    
    // 录制相关
    private boolean isRecording = false;
    // 强制纯预览模式 - 移除所有预览帧处理
    private boolean isPreviewOnly = true;
    
    // 后台线程
    private Handler backgroundHandler;
    // 参数更新线程
    private HandlerThread parameterUpdateThread;
    private Handler parameterUpdateHandler;
    
    // 配置参数
    private Size resolution;
    
    // 相机参数更新控制（防抖机制）
    private volatile boolean isParameterUpdatePending = false;
    
    /**
     * Debounce body. The flag is cleared before applying, so a schedule call made while parameters
     * are being applied posts a fresh run instead of being lost.
     */
    private final Runnable parameterUpdateRunnable = new Runnable() {
        @Override
        public void run() {
            if (isParameterUpdatePending) {
                isParameterUpdatePending = false;
                applyPendingParameters();
            }
        }
    };
    
    // 待批量应用的相机参数
    private volatile String pendingFlashMode = null;
    /**
     * The pending fields are written by callers on other threads and read on the parameter thread,
     * hence volatile.
     */
    private volatile Float pendingZoom = null;
    
    private final ImageReader.OnImageAvailableListener imageAvailableListener = 
        new ImageReader.OnImageAvailableListener() {
        // Every image must be acquired and closed, otherwise the reader's buffers fill and the
        // camera stalls on that output. acquireLatestImage also drops older queued frames, so each
        // callback frees all of them.
        @Override
        public void onImageAvailable(ImageReader reader) {
            // 这里只drain（acquireLatestImage后立即close），不处理帧数据
            if (!isRecording || isPreviewOnly) {
                Image image = null;
                try {
                    image = reader.acquireLatestImage();
                    if (image != null) {
                        // 纯预览或未录制：不做任何处理，直接释放
                    }
                } catch (Exception e) {
                    Log.w("WatermarkRecorderView", "预览时清理ImageReader数据异常: " + e.getMessage());
                }
                finally {
                    // Closing in finally frees the buffer even if an exception follows the
                    // acquire.
                    if (image != null) image.close();
                }
                return;
            }
            
            // 录制时同样在本回调线程内取出并close
            Image image = null;
            try {
                image = reader.acquireLatestImage();
                if (image != null) {
                    // 暂不对图像做处理，水印已由UI提供
                }
            } catch (Exception e) {
                Log.w("WatermarkRecorderView", "处理ImageReader数据时异常: " + e.getMessage());
            }
            finally {
                if (image != null) image.close();
            }
        }
    };
    
    

    public WatermarkRecorderView(Context context) {
        super(context);
        initialize();
    }

    private void setKeepScreenAwake(boolean awake) {
        try {
            // Window flags are changed on the UI thread via post. The context must be a
            // ReactContext; otherwise the cast throws and the inner catch logs it.
            post(() -> {
                try {
                    // 对视图设置常亮
                    setKeepScreenOn(awake);
                    // 同时给Activity窗口添加/移除FLAG_KEEP_SCREEN_ON
                    ReactContext reactContext = (ReactContext) getContext();
                    // With no current activity, only the view-level keep-screen-on flag is
                    // applied.
                    Activity activity = reactContext != null ? reactContext.getCurrentActivity() : null;
                    if (activity != null) {
                        if (awake) {
                            activity.getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
                        } else {
                            activity.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
                        }
                    }
                    Log.d("WatermarkRecorderView", "🔆 setKeepScreenAwake -> " + awake);
                } catch (Exception e) {
                    Log.w("WatermarkRecorderView", "⚠️ 切换屏幕常亮失败: " + e.getMessage());
                }
            });
        } catch (Exception e) {
            Log.w("WatermarkRecorderView", "⚠️ 切换屏幕常亮外层异常: " + e.getMessage());
        }
    }

    

    /**
     * 检查组件是否处于有效状态
     */
    private boolean isComponentValid() {
        // The component counts as valid only while the parameter thread is running, not merely
        // while a context exists.
        return getContext() != null && isHandlerValid(parameterUpdateHandler);
    }

    private boolean isHandlerValid(Handler handler) {
        if (handler == null) {
            return false;
        }
        Looper looper = handler.getLooper();
        // A thread that is no longer alive means its looper has quit, so posting to this handler
        // would do nothing.
        return looper != null && looper.getThread() != null && looper.getThread().isAlive();
    }

    private void ensureParameterUpdateHandler() {
        if (parameterUpdateHandler != null && isHandlerValid(parameterUpdateHandler)) {
            return;
        }

        if (parameterUpdateThread == null || !parameterUpdateThread.isAlive()) {
            parameterUpdateThread = new HandlerThread("ParameterUpdateThread");
            parameterUpdateThread.start();
        }

        // getLooper blocks until the new thread's looper is ready. The handler is rebuilt whenever
        // the old looper's thread is dead.
        parameterUpdateHandler = new Handler(parameterUpdateThread.getLooper());
        Log.d("WatermarkRecorderView", "✅ 参数更新线程已初始化");
    }
    private void scheduleParameterUpdate() {
        // 检查组件状态，如果组件已失效则跳过
        if (getContext() == null) {
            Log.w("WatermarkRecorderView", "⚠️ 组件已失效，跳过参数更新");
            return;
        }

        ensureParameterUpdateHandler();
        if (!isHandlerValid(parameterUpdateHandler)) {
            Log.w("WatermarkRecorderView", "⚠️ parameterUpdateHandler 不可用，跳过参数更新");
            return;
        }
        
        // Only one run is in flight at a time. Calls within the 16 ms window coalesce, and because
        // the pending fields are overwritten, the last flash and zoom values written win.
        if (!isParameterUpdatePending) {
            isParameterUpdatePending = true;
            // 16ms后执行，约60fps
            parameterUpdateHandler.postDelayed(parameterUpdateRunnable, 16);
        }
    }

    /**
     * 批量应用待更新的参数
     */
    private void applyPendingParameters() {
        // If the session or builder is not ready, the pending values are kept but the flag is
        // already cleared. They only take effect when a later schedule call runs this method
        // again.
        if (captureRequestBuilder == null || captureSession == null) {
            return;
        }
        
        try {
            boolean needsUpdate = false;
            
            // 应用待更新的闪光灯模式
            if (pendingFlashMode != null) {
                applyFlashMode(pendingFlashMode);
                pendingFlashMode = null;
                needsUpdate = true;
            }
            
            // 应用待更新的缩放值
            if (pendingZoom != null) {
                applyZoomValue(pendingZoom);
                pendingZoom = null;
                needsUpdate = true;
            }
            
            // 只在需要时更新一次预览请求
            if (needsUpdate) {
                // A single setRepeatingRequest carries both flash and zoom changes. The builder is
                // shared, so it also resends every earlier setting, such as the fps range and the
                // AE lock.
                captureSession.setRepeatingRequest(captureRequestBuilder.build(), null, backgroundHandler);
                Log.d("WatermarkRecorderView", "✅ 批量参数更新完成");
            }
            Log.d("WatermarkRecorderView", "✅ 设置完成");
        } catch (Exception e) {
            Log.e("WatermarkRecorderView", "❌ 批量参数更新失败", e);
        }
    }

    private int getDeviceSupportedMaxFps(int requestedFps) {
        if (cameraManager == null || cameraId == null) {
            Log.w("WatermarkRecorderView", "⚠️ 相机未初始化，使用默认帧率: 30fps");
            return Math.min(30, requestedFps);
        }
        
        try {
            CameraCharacteristics characteristics = cameraManager.getCameraCharacteristics(cameraId);
            Range<Integer>[] fpsRanges = characteristics.get(CameraCharacteristics.CONTROL_AE_AVAILABLE_TARGET_FPS_RANGES);
            
            if (fpsRanges != null && fpsRanges.length > 0) {
                // 找到设备支持的最大帧率
                int maxFps = 0;
                for (Range<Integer> range : fpsRanges) {
                    int maxInRange = range.getUpper();
                    if (maxInRange > maxFps) {
                        maxFps = maxInRange;
                    }
                }
                
                // 取设备支持的最大帧率与请求帧率的较小值，但不低于30fps
                int actualFps = Math.min(maxFps, requestedFps);
                // This floor runs after the cap, so the result can exceed both the device maximum
                // and the request. For example, maxFps 24 with request 60 gives 30, and request 15
                // gives 30. The fallback paths instead return min(30, request), so a request of 15
                // stays 15.
                actualFps = Math.max(actualFps, 30); // 不低于30fps
                
                Log.d("WatermarkRecorderView", "🎬 设备支持的最大帧率: " + maxFps + "fps, 使用帧率: " + actualFps + "fps (上限: " + requestedFps + "fps)");
                return actualFps;
            } else {
                Log.w("WatermarkRecorderView", "⚠️ 无法获取帧率范围，使用默认帧率: 30fps");
                return Math.min(30, requestedFps);
            }
        } catch (Exception e) {
            Log.e("WatermarkRecorderView", "❌ 获取设备支持帧率失败", e);
            return Math.min(30, requestedFps);
        }
    }
    
    /**
     * 应用目标帧率到相机
     * @param targetFps 目标帧率
     */
    private void applyTargetFps(int targetFps) {
        if (captureRequestBuilder == null || cameraManager == null || cameraId == null) {
            return;
        }
        
        try {
            CameraCharacteristics characteristics = cameraManager.getCameraCharacteristics(cameraId);
            Range<Integer>[] fpsRanges = characteristics.get(CameraCharacteristics.CONTROL_AE_AVAILABLE_TARGET_FPS_RANGES);
            
            if (fpsRanges != null && fpsRanges.length > 0) {
                // 寻找上限不低于目标且最接近的帧率范围
                Range<Integer> bestRange = null;
                int minDistance = Integer.MAX_VALUE;
                
                // This picks the range with the smallest upper bound that is at least the target,
                // and the lower bound is ignored. On ties the first listed range wins. For
                // example, with [15,30] and [30,30] listed in that order and a target of 30, the
                // result is [15,30].
                for (Range<Integer> range : fpsRanges) {
                    int upper = range.getUpper();
                    if (upper >= targetFps) {
                        int distance = upper - targetFps;
                        if (distance < minDistance) {
                            minDistance = distance;
                            bestRange = range;
                        }
                    }
                }
                
                // 如果没找到合适的范围，选择最大的范围
                if (bestRange == null) {
                    for (Range<Integer> range : fpsRanges) {
                        if (bestRange == null || range.getUpper() > bestRange.getUpper()) {
                            bestRange = range;
                        }
                    }
                }
                
                if (bestRange != null) {
                    captureRequestBuilder.set(CaptureRequest.CONTROL_AE_TARGET_FPS_RANGE, bestRange);
                    Log.d("WatermarkRecorderView", "🎬 设置相机帧率范围: [" + 
                          bestRange.getLower() + ", " + bestRange.getUpper() + 
                          "] (目标: " + targetFps + "fps)");
                } else {
                    Log.w("WatermarkRecorderView", "⚠️ 未找到合适的帧率范围");
                }
            } else {
                Log.w("WatermarkRecorderView", "⚠️ 相机不支持帧率范围设置");
            }
        } catch (Exception e) {
            Log.e("WatermarkRecorderView", "❌ 设置帧率失败", e);
        }
    }

    
    /**
     * 应用闪光灯模式
     * @param mode 闪光灯模式: open(常亮)，其他值均为关闭
     */
    private void applyFlashMode(String mode) {
        // A null mode would throw here; applyPendingParameters only calls this with a non-null
        // value. Any string other than "open" turns the flash off.
        switch (mode) {
            case "open":
                // 常亮模式（手电筒）
                captureRequestBuilder.set(CaptureRequest.FLASH_MODE, CaptureRequest.FLASH_MODE_TORCH);
                // FLASH_MODE is only honoured while CONTROL_AE_MODE is ON or OFF. Auto-flash AE
                // modes would override the torch setting.
                captureRequestBuilder.set(CaptureRequest.CONTROL_AE_MODE, CaptureRequest.CONTROL_AE_MODE_ON);
                // Exposure compensation is reset only when the torch is turned on. The close
                // branch leaves any earlier compensation in place.
                captureRequestBuilder.set(CaptureRequest.CONTROL_AE_EXPOSURE_COMPENSATION, 0);
                Log.d("WatermarkRecorderView", "🔦 闪光灯设置: 常亮（手电筒模式）");
                break;

            case "close":
            default:
                // 关闭模式
                captureRequestBuilder.set(CaptureRequest.FLASH_MODE, CaptureRequest.FLASH_MODE_OFF);
                captureRequestBuilder.set(CaptureRequest.CONTROL_AE_MODE, CaptureRequest.CONTROL_AE_MODE_ON);
                break;
        }
    }
    
    /**
     * 拍照闪光灯控制
     * @param flashOn true开启，false关闭
     */
    private void setFlashForCapture(boolean flashOn) {
        if (captureRequestBuilder == null || captureSession == null) {
            Log.w("WatermarkRecorderView", "⚠️ 相机会话未就绪，无法控制闪光灯");
            return;
        }
        
        try {
            if (flashOn) {
                // 开启闪光灯（拍照时闪光）
                captureRequestBuilder.set(CaptureRequest.FLASH_MODE, CaptureRequest.FLASH_MODE_TORCH);
                Log.d("WatermarkRecorderView", "📸 拍照前开启闪光灯");
            } else {
                // 关闭闪光灯
                captureRequestBuilder.set(CaptureRequest.FLASH_MODE, CaptureRequest.FLASH_MODE_OFF);
                Log.d("WatermarkRecorderView", "📸 拍照后关闭闪光灯");
            }
            
            // 只更新repeating request，不破坏现有状态
            captureSession.setRepeatingRequest(captureRequestBuilder.build(), null, backgroundHandler);
        } catch (Exception e) {
            Log.e("WatermarkRecorderView", "❌ 控制拍照闪光灯失败", e);
        }
    }
    
    /**
     * 设置自动曝光锁定
     * @param locked true表示锁定，false表示解锁
     */
    private void setAeLock(boolean locked) {
        if (captureRequestBuilder == null || captureSession == null) {
            Log.w("WatermarkRecorderView", "⚠️ 相机会话未就绪，无法设置AE锁定");
            return;
        }
        
        try {
            captureRequestBuilder.set(CaptureRequest.CONTROL_AE_LOCK, locked);
            captureSession.setRepeatingRequest(captureRequestBuilder.build(), null, backgroundHandler);
            Log.d("WatermarkRecorderView", "📸 AE锁定: " + locked);
        } catch (Exception e) {
            Log.e("WatermarkRecorderView", "❌ 设置AE锁定失败", e);
        }
    }
    
    /**
     * 应用缩放值的通用方法
     * 使用CONTROL_ZOOM_RATIO和SCALER_CROP_REGION作为备选方案
     */
    private void applyZoomValue(float zoomValue) {
        if (captureRequestBuilder == null) {
            Log.w("WatermarkRecorderView", "⚠️ captureRequestBuilder 为 null，跳过缩放设置");
            return;
        }
        
        if (cameraManager == null || cameraId == null) {
            Log.w("WatermarkRecorderView", "⚠️ cameraManager 或 cameraId 为 null，跳过缩放设置");
            return;
        }
        
        try {
            CameraCharacteristics cameraCharacteristics = cameraManager.getCameraCharacteristics(cameraId);
            if (cameraCharacteristics == null) {
                Log.w("WatermarkRecorderView", "⚠️ 无法获取相机特性，跳过缩放设置");
                return;
            }
            
            // 方案1: API 30+ 使用CONTROL_ZOOM_RATIO
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                Range<Float> zoomRatioRange = cameraCharacteristics.get(CameraCharacteristics.CONTROL_ZOOM_RATIO_RANGE);
                if (zoomRatioRange != null) {
                    // 限制缩放值在有效范围内
                    float clampedZoom = Math.max(zoomRatioRange.getLower(), Math.min(zoomValue, zoomRatioRange.getUpper()));
                    captureRequestBuilder.set(CaptureRequest.CONTROL_ZOOM_RATIO, clampedZoom);
                    Log.d("WatermarkRecorderView", "🔍 缩放已应用 (ZOOM_RATIO): " + clampedZoom);
                    return;
                }
            }
            
            // 方案2: 使用 SCALER_CROP_REGION 进行数字变焦
            Float maxZoom = cameraCharacteristics.get(CameraCharacteristics.SCALER_AVAILABLE_MAX_DIGITAL_ZOOM);
            // A maximum of 1.0 means no digital zoom is possible, so no crop is set.
            if (maxZoom == null || maxZoom <= 1.0f) {
                Log.w("WatermarkRecorderView", "⚠️ 设备不支持数字变焦，跳过缩放设置");
                return;
            }
            
            // 限制缩放值在有效范围内
            float clampedZoom = Math.max(1.0f, Math.min(zoomValue, maxZoom));
            
            // 获取传感器活动区域
            android.graphics.Rect sensorArraySize = cameraCharacteristics.get(CameraCharacteristics.SENSOR_INFO_ACTIVE_ARRAY_SIZE);
            if (sensorArraySize == null || sensorArraySize.width() <= 0 || sensorArraySize.height() <= 0) {
                Log.w("WatermarkRecorderView", "⚠️ 无法获取传感器尺寸，跳过缩放设置");
                return;
            }
            
            // 计算裁剪区域
            int cropWidth = (int) (sensorArraySize.width() / clampedZoom);
            int cropHeight = (int) (sensorArraySize.height() / clampedZoom);
            int cropX = (sensorArraySize.width() - cropWidth) / 2;
            int cropY = (sensorArraySize.height() - cropHeight) / 2;
            
            // 检查裁剪区域是否有效
            if (cropWidth <= 0 || cropHeight <= 0) {
                Log.w("WatermarkRecorderView", "⚠️ 计算的裁剪区域无效，跳过缩放设置");
                return;
            }
            
            Rect cropRegion = new Rect(cropX, cropY, cropX + cropWidth, cropY + cropHeight);
            captureRequestBuilder.set(CaptureRequest.SCALER_CROP_REGION, cropRegion);
            Log.d("WatermarkRecorderView", "🔍 缩放已应用 (CROP_REGION): " + clampedZoom);
            
        } catch (CameraAccessException e) {
            Log.e("WatermarkRecorderView", "❌ 相机访问异常，无法应用缩放", e);
        } catch (IllegalStateException e) {
            Log.e("WatermarkRecorderView", "❌ 相机状态异常，无法应用缩放", e);
        } catch (Exception e) {
            Log.e("WatermarkRecorderView", "❌ 应用缩放值失败", e);
        }
    }

    private void initialize() {
        Log.d("WatermarkRecorderView", "📱 初始化 WatermarkRecorderView");
        
        // 获取CameraManager
        cameraManager = (CameraManager) getContext().getSystemService(Context.CAMERA_SERVICE);
        
        // 创建TextureView用于预览
        textureView = new TextureView(getContext());
        // The listener is set before the view is attached, so the first surface-available callback
        // is not missed.
        textureView.setSurfaceTextureListener(surfaceTextureListener);
        
        // 添加到布局
        addView(textureView, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
        
        Log.d("WatermarkRecorderView", "📺 TextureView已创建，布局参数: MATCH_PARENT");
        
        // 创建水印叠加图层（最上层）
        createWatermarkOverlay();
        
        // 启动后台线程
        startBackgroundThread();
    }
    
    private float getRnDensityScale() {
        try {
            android.util.DisplayMetrics dm = getResources().getDisplayMetrics();
            float deviceWidthDp = dm.widthPixels / Math.max(1f, dm.density);
            float targetW = (resolution != null) ? (float) resolution.getWidth() : 720f;
            // This is the ratio of target width to device width in dp. For example, 1080 px at
            // density 3 is 360 dp; with no resolution set, 720/360 gives 2. The divisor is at
            // least 1, so 2f is returned only when an exception occurs.
            return (Math.max(1f, deviceWidthDp)) > 0f ? (targetW / Math.max(1f, deviceWidthDp)) : 2f;
        } catch (Exception e) {
            return 2f;
        }
    }
    
    private void createWatermarkOverlay() {
        // 水印已移除，仅添加占位View以兼容原有结构
        watermarkOverlayView = new View(getContext());
        // The tag lets the placeholder be looked up without holding a field reference.
        watermarkOverlayView.setTag("wm_overlay_placeholder");
        watermarkOverlayView.setLayoutParams(new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
        watermarkOverlayView.setBackgroundColor(Color.TRANSPARENT);
        watermarkOverlayView.setVisibility(View.VISIBLE);
        addView(watermarkOverlayView);
        Log.d("WatermarkRecorderView", "🎨 水印叠加图层已创建");
    }
}
