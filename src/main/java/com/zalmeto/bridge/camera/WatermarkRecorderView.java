package com.zalmeto.bridge.camera;
import android.graphics.Bitmap;
import android.graphics.SurfaceTexture;
import android.hardware.camera2.CameraCaptureSession;
import android.hardware.camera2.CameraDevice;
import android.hardware.camera2.CameraManager;
import android.hardware.camera2.CaptureRequest;
import android.hardware.camera2.CaptureResult;
import android.hardware.camera2.TotalCaptureResult;
import android.media.ImageReader;
import android.media.MediaCodec;
import android.media.MediaMuxer;
import android.media.MediaRecorder;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.SystemClock;
import android.util.Log;
import android.util.Size;
import android.view.Surface;
import android.view.TextureView;
import android.view.View;
import android.widget.FrameLayout;

import androidx.annotation.NonNull;

import com.facebook.react.bridge.Arguments;
import com.facebook.react.bridge.LifecycleEventListener;
import com.facebook.react.bridge.ReactContext;
import com.facebook.react.bridge.WritableMap;
import java.util.List;

/**
 * Camera preview, recording and watermarking view.
 */
public class WatermarkRecorderView extends FrameLayout {

    private static final String TAG = "WatermarkRecorderView";

    // 水印缓存更新间隔
    private static final long WATERMARK_CACHE_INTERVAL_MS = 300;  // 水印缓存更新间隔（降频更稳）
    // 录制开始重试机制常量
    private static final int START_RECORDING_MAX_RETRIES = 15;
    private static final long START_RECORDING_RETRY_DELAY_MS = 100;
    // 防颤时间控制（仅 auto 使用）
    private static final long AUTO_TORCH_MIN_INTERVAL_MS = 800;  // 防颤阈值（毫秒）
    // 自动重启机制配置
    private static final long CAMERA_IN_USE_BACKOFF_MS = 500;  // 相机被占用时的退避延迟（毫秒）
    // 场景变化检测（自动恢复连续对焦）
    private static final float SCENE_CHANGE_LUMA_THRESHOLD = 0.06f; // 大幅场景变化阈值

    // 核心组件
    private TextureView textureView;

    // 相机相关属性
    private CameraDevice cameraDevice;
    private CameraCaptureSession captureSession;
    private CaptureRequest.Builder captureRequestBuilder;
    private String cameraId;
    private CameraManager cameraManager;
    private Size resolution;
    private int sensorOrientation;
    private ImageReader imageReader;

    // 视频编码器
    private MediaCodec videoEncoder;
    private MediaMuxer mediaMuxer;
    private MediaRecorder audioRecorder;
    private Surface encoderSurface; // 编码器的输入Surface

    // 线程处理
    private HandlerThread backgroundThread;
    private Handler backgroundHandler;
    private HandlerThread codecCallbackThread;
    private Handler codecCallbackHandler;

    // 相机参数
    private String flashMode = "off"; // 闪光灯模式
    private String cameraPosition = "back"; // back, front

    // 生命周期监听
    private ReactContext reactContextForLifecycle;
    private LifecycleEventListener flashOffOnPauseListener;
    private float zoom = 1.0f;
    private boolean enableWideAngle = false; // 广角模式
    private boolean isActive = false;

    // 水印相关属性
    private float watermarkMarginX = 8f;
    private float watermarkMarginY = 8f;
    private float degrees = 0f;
    private float watermarkWidth = 0f;
    private float watermarkHeight = 0f;
    private String brandLogo = null;
    private Bitmap brandLogoBitmap = null; // 品牌Logo缓存
    private boolean saveOrigin = false;
    private String lastOriginPhotoPath = null;
    private boolean uncoveredWatermark = false;
    @SuppressWarnings("unused")
    private boolean onlyOrigin = false;
    private boolean isMirrored = false;
    private Handler watermarkHandler;
    private Runnable watermarkDrawRunnable;

    // 录制相关属性
    private String outputPath;
    private long recordingStartTime = 0;

    // 音频录制相关属性
    private String audioFilePath;

    // 内存管理：复用Bitmap避免频繁GC
    private Bitmap reusableCameraBitmap = null;

    // 水印覆盖层
    private View watermarkOverlayView = null;

    // 水印缓存
    private final Object watermarkCacheLock = new Object();
    private Bitmap watermarkCacheFront = null;
    private Bitmap watermarkCacheBack = null;
    private long lastWatermarkCacheUpdateMs = 0;
    private Runnable watermarkCacheUpdater = null;
    private volatile boolean isWatermarkCacheRunning = false;

    // 预览亮度监测（用于 auto 的闭环补光）
    private boolean enablePreviewLuma = false;
    @SuppressWarnings("unused")
    private int lumaSampleIntervalMs = 2000; // 默认2000ms
    private float lumaDarkEvThreshold = 6.3f; // 默认6.3EV
    private PreviewLumaMonitor previewLumaMonitor = null;

    // 状态
    private boolean isRecording = false;
    private boolean isPreviewOnly = true;
    private boolean isPaused = false;
    @SuppressWarnings("unused")
    private List<String> pausedSegmentPaths = null; // 多段片段路径
    private int startRecordingRetryCount = 0;

    // 相机会话是否已配置
    @SuppressWarnings("unused")
    private volatile boolean isCameraSessionConfigured = false;

    // 标记是否正在开始录制（避免重复调用）
    @SuppressWarnings("unused")
    private boolean isStartingRecording = false;

    // 上一次应用的变焦比例
    @SuppressWarnings("unused")
    private float lastAppliedZoom = 1.0f;

    // auto 防颤状态
    private volatile boolean lastIsDark = false;
    private long lastAutoTorchChangeMs = 0L;

    // 记录 auto 模式下是否由系统加开过手电筒
    @SuppressWarnings("unused")
    private boolean isTorchOnByAuto = false;

    // 预览状态标志
    private volatile boolean isPreviewStarted = false;

    // 自动重启机制
    private static final int MAX_RESTARTS_PER_WINDOW = 2;  // 每个时间窗口最多重启2次
    /**
     * The window is measured from the most recent restart, because each restart moves
     * lastRestartTimestamp. Failures at 0, 1500 and 3000 ms give restarts 1 and 2, and then a
     * give-up, since 3000 − 1500 is not more than 2000.
     */
    private static final long RESTART_WINDOW_MS = 2000;  // 时间窗口：2秒
    private static final long RESTART_BACKOFF_MS = 150;  // 基础退避延迟：150ms
    private int restartCount = 0;  // 当前窗口内的重启次数
    private long lastRestartTimestamp = 0;  // 上次重启时间戳

    // 相机切换标志（防止切换时命令丢失）
    private volatile boolean isSwitchingCamera = false;

    // 场景变化检测：记录对焦锁定时间与最近亮度，用于大幅场景变化后自动恢复连续对焦
    private boolean isFocusLocked = false;
    private float lastSceneLuma = -1f;
    private long focusLockedAtMs = 0L;
    private static final long SCENE_CHANGE_GRACE_MS = 500; // 锁定后短暂宽限，避免对焦瞬时导致误触发

    /**
     * Runs on every completed frame. Each branch catches its own exceptions, so a bad luma sample
     * cannot stop the scene-change check and neither can throw out of the camera callback.
     */
    @SuppressWarnings("unused")
    private final CameraCaptureSession.CaptureCallback captureCallback = new CameraCaptureSession.CaptureCallback() {
        @Override
        public void onCaptureCompleted(@NonNull CameraCaptureSession session,
                                        @NonNull CaptureRequest request,
                                        @NonNull TotalCaptureResult result) {
            // 仅在 auto 或强制启用时进行采样
            if (enablePreviewLuma) {
                try {
                    // 确保 PreviewLumaMonitor 已初始化
                    if (previewLumaMonitor == null) {
                        ensurePreviewLumaMonitor();
                    }
                    if (previewLumaMonitor != null) {
                        previewLumaMonitor.onCaptureResult(result);
                    }
                } catch (Exception e) {
                    Log.w(TAG, "\u26a0\ufe0f \u9884\u89c8\u660e\u6697\u76d1\u6d4b\u5f02\u5e38", e);
                }
            }
            // 大幅场景变化检测：在对焦锁定时，比较相邻帧亮度变化，超过阈值则恢复连续对焦
            if (!isFocusLocked) return;
            // The grace period applies only to scene-change detection. For the first 500 ms after
            // a lock, frames are ignored, so exposure settling caused by the lock itself cannot
            // undo it.
            if (SystemClock.elapsedRealtime() - focusLockedAtMs < SCENE_CHANGE_GRACE_MS) return;
            try {
                // 粗略计算场景亮度（ISO、曝光时间与光圈的 log2 组合）
                Integer isoInt = result.get(CaptureResult.SENSOR_SENSITIVITY);
                // Any of these keys may be absent or non-positive, and a missing term simply adds
                // nothing. A frame that lacks one key can therefore shift the sum by several units
                // and trigger an unlock.
                Long expNs = result.get(CaptureResult.SENSOR_EXPOSURE_TIME);
                Float aperture = result.get(CaptureResult.LENS_APERTURE);
                float curEv = 0f;
                // The value is log2(ISO) + log2(exposure ns) − log2(f-number). For example, ISO
                // 100 at 10 ms (10,000,000 ns) and f/1.8 gives 6.64 + 23.25 − 0.85 ≈ 29.05. A
                // larger value means a darker scene.
                if (isoInt != null && isoInt > 0) curEv += (float) (Math.log(isoInt) / Math.log(2.0));
                if (expNs != null && expNs > 0) curEv += (float) (Math.log(expNs) / Math.log(2.0));
                if (aperture != null && aperture > 0) curEv -= (float) (Math.log(aperture) / Math.log(2.0));
                // A negative value marks "no baseline yet", so the first eligible frame only
                // stores its value. This callback writes the baseline only when it is negative, so
                // later frames are measured against that first value, not against the previous
                // frame.
                if (lastSceneLuma < 0f) {
                    lastSceneLuma = curEv;
                    return;
                }
                float delta = Math.abs(curEv - lastSceneLuma);
                // The threshold is in log2 units. A 0.06 change equals about a 4% change in the
                // combined exposure (2^0.06 ≈ 1.042).
                if (delta >= SCENE_CHANGE_LUMA_THRESHOLD) {
                    // 大幅变化：解锁AF并恢复连续对焦
                    Log.d(TAG, String.format("\ud83c\udfac \u68c0\u6d4b\u5230\u573a\u666f\u53d8\u5316\uff0cdelta=%.2f\uff0c\u81ea\u52a8\u6062\u590d\u8fde\u7eed\u5bf9\u7126", delta));
                    autoUnlockFocusAndResumeAF();
                }
            } catch (Exception e) {
                Log.w(TAG, "\u26a0\ufe0f \u573a\u666f\u53d8\u5316\u68c0\u6d4b\u5f02\u5e38", e);
            }
        }
    };

    // 编码器Surface同步锁
    private final Object encoderSurfaceLock = new Object();

    // 视频轨道索引
    @SuppressWarnings("unused")
    private int videoTrackIndex = -1;

    // MediaMuxer是否已启动
    private boolean muxerStarted = false;

    // 视频是否已发送EOS
    @SuppressWarnings("unused")
    private volatile boolean videoEosReached = false;

    // 音频录制状态标记
    private boolean audioRecording = false;

    // 音视频格式就绪标记
    private boolean videoFormatReady = false;
    private boolean audioFormatReady = false;

    // 视频尺寸和参数
    @SuppressWarnings("unused")
    private Size videoSize = new Size(1280, 720);
    private int targetFps = 60; // 目标帧率

    // 变焦动画
    private static final long ZOOM_ANIMATION_DURATION = 200;
    private static final int ZOOM_ANIMATION_STEPS = 10;  // 平滑动画步数
    private Handler zoomAnimationHandler;
    private Runnable zoomAnimationRunnable;

    // 参数更新防抖机制
    private final Object parameterUpdateLock = new Object();
    private volatile boolean isParameterUpdatePending = false;  // 是否有待执行的参数更新
    private Handler parameterUpdateHandler;  // 参数更新专用线程（避免阻塞主线程）
    private HandlerThread parameterUpdateThread;  // 参数更新线程（避免阻塞主线程）

    // 待应用的参数缓存（用于防抖）- 使用volatile确保可见性
    private volatile String pendingFlashMode = null;
    private volatile Float pendingZoom = null;
    private volatile Boolean pendingHdr = null;
    private volatile Boolean pendingNightMode = null;

    private final Runnable parameterUpdateRunnable = new Runnable() {
        @Override
        public void run() {
            if (!isParameterUpdatePending) return;
            // The flag is cleared before applying, so a change that arrives while
            // applyPendingParameters runs sets it again and is picked up by the next post instead
            // of being lost.
            isParameterUpdatePending = false;
            applyPendingParameters();
        }
    };

    // TextureView监听器
    private final TextureView.SurfaceTextureListener surfaceTextureListener = new TextureView.SurfaceTextureListener() {
        @Override
        public void onSurfaceTextureAvailable(@NonNull SurfaceTexture surface, int width, int height) {
            Log.d(TAG, "\ud83d\udcfa TextureView\u53ef\u7528 - \u5c3a\u5bf8: " + width + "x" + height);
            Log.d(TAG, "\ud83d\udcfa [\u72b6\u6001\u68c0\u67e5] backgroundHandler\u662f\u5426\u4e3anull: " + (backgroundHandler == null));
            Log.d(TAG, "\ud83d\udcfa [\u72b6\u6001\u68c0\u67e5] isActive: " + isActive);
            
            // 如果视图未激活，先不打开相机，等待激活后再打开
            if (isActive) {
                Log.d(TAG, "\u2705 isActive\u4e3atrue\uff0c\u51c6\u5907\u6253\u5f00\u76f8\u673a");
                // 确保背景线程已启动
                if (backgroundHandler == null) {
                    Log.d(TAG, "\ud83d\udd27 \u68c0\u6d4b\u5230backgroundHandler\u4e3anull\uff0c\u91cd\u65b0\u542f\u52a8\u540e\u53f0\u7ebf\u7a0b");
                    startBackgroundThread();
                }
                // 直接在当前线程打开相机
                Log.d(TAG, "\u2705 \u540e\u53f0\u7ebf\u7a0b\u5df2\u5c31\u7eea\uff0c\u5f00\u59cb\u6253\u5f00\u76f8\u673a");
                // The camera opens only once the view is active. If the texture becomes available
                // first, nothing opens here.
                openCamera();
            } else {
                Log.d(TAG, "\u26a0\ufe0f isActive\u4e3afalse\uff0c\u7b49\u5f85\u6fc0\u6d3b\u540e\u518d\u6253\u5f00\u76f8\u673a");
            }
        }

        @Override
        public void onSurfaceTextureSizeChanged(@NonNull SurfaceTexture surface, int width, int height) {
            Log.d(TAG, "\ud83d\udcfa TextureView\u5c3a\u5bf8\u53d8\u5316: " + width + "x" + height);
            Log.d(TAG, "\ud83d\udcfa [\u72b6\u6001\u68c0\u67e5] backgroundHandler\u662f\u5426\u4e3anull: " + (backgroundHandler == null));
            Log.d(TAG, "\ud83d\udcfa [\u72b6\u6001\u68c0\u67e5] isActive: " + isActive + ", isRecording: " + isRecording);
            
            // 释放Bitmap防止GC风暴
            releaseReusableBitmaps();
            // 重新配置相机以适应新尺寸
            if (isActive && cameraDevice != null && !isRecording) {
                // Reconfiguring is skipped while recording, because closing the camera would cut
                // off the frames going to the encoder.
                Log.d(TAG, "\ud83d\udcfa \u91cd\u65b0\u914d\u7f6e\u76f8\u673a\u4ee5\u9002\u5e94\u65b0\u5c3a\u5bf8");
                // 确保背景线程已启动
                if (backgroundHandler == null) {
                    Log.d(TAG, "\ud83d\udd27 \u68c0\u6d4b\u5230backgroundHandler\u4e3anull\uff0c\u91cd\u65b0\u542f\u52a8\u540e\u53f0\u7ebf\u7a0b");
                    startBackgroundThread();
                }
                // Close and reopen are posted together so they run in order on the background
                // thread after any work already queued there.
                backgroundHandler.post(() -> {
                    closeCamera();
                    openCamera();
                });
            } else {
                Log.d(TAG, "\u26a0\ufe0f \u76f8\u673a\u672a\u6fc0\u6d3b\u6216\u6b63\u5728\u5f55\u5236\uff0c\u8df3\u8fc7\u91cd\u65b0\u914d\u7f6e");
            }
        }

        @Override
        public boolean onSurfaceTextureDestroyed(@NonNull SurfaceTexture surface) {
            Log.d(TAG, "\ud83d\udcfa TextureView\u9500\u6bc1");
            // 释放Bitmap防止GC风暴
            releaseReusableBitmaps();
            closeCamera();
            // 重置配置状态
            isCameraSessionConfigured = false;
            isPreviewStarted = false;
            // Returning true lets the TextureView release the SurfaceTexture, so the camera is
            // closed first to stop frames going to it.
            return true;
        }

        @Override
        public void onSurfaceTextureUpdated(@NonNull SurfaceTexture surface) {
            // 不需要处理
        }
    };

    // 相机设备状态回调
    private final CameraDevice.StateCallback cameraStateCallback = new CameraDevice.StateCallback() {
        @Override
        public void onOpened(@NonNull CameraDevice camera) {
            Log.d(TAG, "\u2705 \u6444\u50cf\u5934\u5df2\u6253\u5f00");
            // The device reference is stored before the session is created, because
            // createCaptureSession and later parameter updates read this field.
            cameraDevice = camera;
            // 重置变焦状态
            resetZoomState();
            
            // 创建预览会话
            createCaptureSession();
            
            // auto 闪光灯模式或已启用亮度监测时，在相机打开后启动预览亮度监测
            if ("auto".equals(flashMode) || enablePreviewLuma) {
                // In auto flash mode this turns luma monitoring on and leaves it on; nothing in
                // this callback turns it back off.
                enablePreviewLuma = true;
                ensurePreviewLumaMonitor();
                if (previewLumaMonitor != null) {
                    previewLumaMonitor.setEnabled(true);
                }
            }
            
            // 在参数更新线程上应用待生效参数
            if (isHandlerValid(parameterUpdateHandler)) {
                // Parameters are applied on the parameter thread rather than the camera callback
                // thread. Pending values go first, and the wide-angle zoom then overrides any
                // pending zoom.
                parameterUpdateHandler.post(() -> {
                    Log.d(TAG, "\ud83d\udd27 \u76f8\u673a\u6253\u5f00\u540e\u5e94\u7528\u6240\u6709\u53c2\u6570\u8bbe\u7f6e");
                    applyPendingParameters();
                    // 广角首次进入时，确保最小 zoom
                    if (enableWideAngle) {
                        try {
                            float minRatio = getMinSupportedZoomRatioSafe();
                            // Both zoom and pendingZoom are set so that a later
                            // applyPendingParameters keeps the minimum ratio instead of restoring
                            // an older zoom.
                            zoom = minRatio;
                            pendingZoom = minRatio;
                            updateZoom();
                            Log.d(TAG, "\ud83d\udcd0 \u5e7f\u89d2\u6a21\u5f0f\uff1a\u5df2\u8bbe\u7f6e\u6700\u5c0f\u7f29\u653e\u500d\u7387\uff1a" + minRatio);
                        } catch (Exception e) {
                            Log.w(TAG, "\u26a0\ufe0f \u5e7f\u89d2\u521d\u59cb\u5316\u7f29\u653e\u5931\u8d25", e);
                        }
                    }
                });
            }
        }

        @Override
        public void onDisconnected(@NonNull CameraDevice camera) {
            Log.d(TAG, "\ud83d\udcf1 \u6444\u50cf\u5934\u8fde\u63a5\u65ad\u5f00");
            // The device is closed and the field cleared before any restart. The delayed reopen
            // relies on cameraDevice being null.
            camera.close();
            cameraDevice = null;
            isCameraSessionConfigured = false;
            // 释放屏幕唤醒锁
            setKeepScreenAwake(false);
            
            // 视图仍激活、未在录制且预览可用时，尝试重新打开
            if (isActive && !isRecording && textureView != null && textureView.isAvailable()) {
                // If the view is inactive, recording, or has no available texture, a disconnect is
                // neither retried nor reported to JS.
                long now = System.currentTimeMillis();
                
                // 检查时间窗口
                if (lastRestartTimestamp == 0 || (now - lastRestartTimestamp) > RESTART_WINDOW_MS) {
                    // After more than 2000 ms since the last restart, the count starts again from
                    // zero.
                    restartCount = 0;
                    lastRestartTimestamp = now;
                }
                
                // 如果重启次数未达上限，则尝试重启
                if (restartCount < MAX_RESTARTS_PER_WINDOW) {
                    restartCount++;
                    lastRestartTimestamp = now;
                    
                    Log.d(TAG, String.format("\ud83d\udd04 \u65ad\u5f00\u540e\u81ea\u52a8\u5c1d\u8bd5\u91cd\u65b0\u6253\u5f00\u76f8\u673a (\u91cd\u8bd5 %d/%d)", restartCount, MAX_RESTARTS_PER_WINDOW));
                    // Without a background handler the attempt still counts against the limit, but
                    // no reopen is scheduled.
                    if (backgroundHandler != null) {
                        // onDisconnected通常不是相机占用，使用普通退避延迟
                        backgroundHandler.postDelayed(() -> {
                            // The state is checked again after the delay, since the view may have
                            // been deactivated or another open may have succeeded in the meantime.
                            if (isActive && cameraDevice == null) {
                                openCamera();
                            }
                        }, RESTART_BACKOFF_MS);
                    }
                } else {
                    Log.e(TAG, "\ud83d\udeab \u76f8\u673a\u65ad\u5f00\uff1a\u8fbe\u5230\u6700\u5927\u91cd\u542f\u6b21\u6570\uff0c\u505c\u6b62\u81ea\u52a8\u91cd\u542f");
                    // 通知 JS 层：相机断开且无法恢复
                    WritableMap event = Arguments.createMap();
                    event.putString("error", "\u76f8\u673a\u65ad\u5f00\u4e14\u65e0\u6cd5\u6062\u590d\uff0c\u8bf7\u68c0\u67e5\u76f8\u673a\u6743\u9650\u6216\u91cd\u542f\u5e94\u7528");
                    sendEvent("onRecordingError", event);
                }
            }
        }

        @Override
        public void onError(@NonNull CameraDevice camera, int error) {
            String errorMessage = getCameraErrorMessage(error);
            Log.e(TAG, "\u274c \u6444\u50cf\u5934\u9519\u8bef: " + errorMessage);

            // The device is closed before restarting because a new open is scheduled below and
            // this field is cleared for it.
            camera.close();
            // 释放屏幕唤醒锁
            setKeepScreenAwake(false);
            cameraDevice = null;
            isCameraSessionConfigured = false;

            // 判断是否为相机被占用
            boolean cameraInUse = (error == ERROR_CAMERA_IN_USE);

            // 诊断信息：检查状态
            Log.e(TAG, "\u274c \u76f8\u673a\u9519\u8bef | isActive: " + isActive);

            // 如果不是相机被禁用，且视图仍激活，尝试重新打开
            boolean camDisabled = "\u76f8\u673a\u88ab\u7cfb\u7edf\u7981\u7528".equals(errorMessage);
            // The disabled check compares message text, so it only works while
            // getCameraErrorMessage returns exactly that text for the disabled case. A
            // camera-in-use error is retried after 500 ms instead of 150 ms, giving the other user
            // time to release it.
            if (!camDisabled && isActive && !isRecording && textureView != null && textureView.isAvailable()) {
                long now = System.currentTimeMillis();
                
                // 检查时间窗口
                if (lastRestartTimestamp == 0 || (now - lastRestartTimestamp) > RESTART_WINDOW_MS) {
                    restartCount = 0;
                    lastRestartTimestamp = now;
                }
                
                // 如果重启次数未达上限，则尝试重启
                if (restartCount < MAX_RESTARTS_PER_WINDOW) {
                    restartCount++;
                    lastRestartTimestamp = now;
                    
                    // 如果相机被占用，使用更长的退避延迟
                    long backoffDelay = cameraInUse ? CAMERA_IN_USE_BACKOFF_MS : RESTART_BACKOFF_MS;
                    
                    Log.d(TAG, String.format("\ud83d\udd04 \u9519\u8bef\u540e\u81ea\u52a8\u5c1d\u8bd5\u91cd\u65b0\u6253\u5f00\u76f8\u673a (\u91cd\u8bd5 %d/%d, \u5ef6\u8fdf %dms, \u9519\u8bef: %s)", 
                        restartCount, MAX_RESTARTS_PER_WINDOW, backoffDelay, errorMessage));
                    // As with a disconnect, a missing background handler uses up a restart without
                    // scheduling anything.
                    if (backgroundHandler != null) {
                        backgroundHandler.postDelayed(() -> {
                            // The state is checked again after the delay, because the view may
                            // have been deactivated or another open may have already set
                            // cameraDevice.
                            if (isActive && cameraDevice == null) {
                                openCamera();
                            }
                        }, backoffDelay);
                    }
                } else {
                    Log.e(TAG, "\ud83d\udeab \u76f8\u673a\u9519\u8bef\uff1a\u8fbe\u5230\u6700\u5927\u91cd\u542f\u6b21\u6570\uff0c\u505c\u6b62\u81ea\u52a8\u91cd\u542f");
                    // 通知 JS 层：相机错误且无法恢复
                    WritableMap event = Arguments.createMap();
                    event.putString("error", "\u76f8\u673a\u9519\u8bef\u4e14\u65e0\u6cd5\u6062\u590d: " + errorMessage);
                    sendEvent("onRecordingError", event);
                }
            } else {
                // 通知 JS 层
                WritableMap event = Arguments.createMap();
                // Unlike a disconnect, an error that is not retried is always reported, including
                // when the view is inactive or recording.
                event.putString("error", "\u76f8\u673a\u9519\u8bef: " + errorMessage);
                sendEvent("onRecordingError", event);
            }
        }
    };

}
