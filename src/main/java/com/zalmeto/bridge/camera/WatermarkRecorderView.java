package com.zalmeto.bridge.camera;

import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.Rect;
import android.graphics.SurfaceTexture;
import android.hardware.camera2.CameraAccessException;
import android.hardware.camera2.CameraCaptureSession;
import android.hardware.camera2.CameraCharacteristics;
import android.hardware.camera2.CameraDevice;
import android.hardware.camera2.CameraManager;
import android.hardware.camera2.CameraMetadata;
import android.hardware.camera2.CaptureFailure;
import android.hardware.camera2.CaptureRequest;
import android.hardware.camera2.CaptureResult;
import android.hardware.camera2.TotalCaptureResult;
import android.hardware.camera2.params.MeteringRectangle;
import android.hardware.camera2.params.StreamConfigurationMap;
import android.media.Image;
import android.media.ImageReader;
import android.media.MediaCodec;
import android.media.MediaCodecInfo;
import android.media.MediaCodecList;
import android.media.MediaExtractor;
import android.media.MediaFormat;
import android.media.MediaMuxer;
import android.media.MediaRecorder;
import android.os.Build;
import android.os.Environment;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.SystemClock;
import android.util.Log;
import android.util.Range;
import android.util.Size;
import android.view.Surface;
import android.view.TextureView;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.FrameLayout;

import androidx.annotation.NonNull;
import androidx.core.app.ActivityCompat;

import com.facebook.react.bridge.Arguments;
import com.facebook.react.bridge.LifecycleEventListener;
import com.facebook.react.bridge.ReactContext;
import com.facebook.react.bridge.ReadableMap;
import com.facebook.react.bridge.WritableMap;
import com.facebook.react.uimanager.events.RCTEventEmitter;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.math.BigDecimal;
import java.math.RoundingMode;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicReference;

/**
 * Camera preview, recording and watermarking view.
 */
public class WatermarkRecorderView extends FrameLayout {

    private static final String TAG = "WatermarkRecorderView";

    // 水印缓存更新间隔
    private static final long WATERMARK_CACHE_INTERVAL_MS = 300;  // 水印缓存更新间隔（降频更稳）
    // 录制开始重试机制常量
    private static final int START_RECORDING_MAX_RETRIES = 15;
    /**
     * Delay between readiness polls in attemptStartRecordingWithRetry once a camera device exists.
     * Together with 15 retries, a start gives up after about 1.5 s, or up to 3 s when the longer
     * 200 ms delay for a missing device is used.
     */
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
    /**
     * The session currently in use. It is replaced in createCaptureSession's onConfigured and
     * nulled by closeCamera, so most request updates check it together with captureRequestBuilder
     * before calling setRepeatingRequest.
     */
    private CameraCaptureSession captureSession;
    /**
     * The single preview request builder, created in startPreview. Flash, zoom, AF/AE/AWB regions,
     * AE lock and the AF trigger are all written into it and a rebuilt request is resubmitted, so
     * a value written here stays in every later repeating request until something overwrites it or
     * startPreview builds a new builder.
     */
    private CaptureRequest.Builder captureRequestBuilder;
    /**
     * Chosen by getCameraId on every openCamera. The zoom, fps and focus code all read
     * characteristics through it, and skip their work while it is null.
     */
    private String cameraId;
    private CameraManager cameraManager;
    /**
     * Size requested from JS through setResolution. When non-null it becomes videoSize at each
     * open, is the base size for photos, and gates the 4/3 preview stretch applied on quirk
     * devices.
     */
    private Size resolution;
    /**
     * Read from the camera characteristics on every open.
     */
    private int sensorOrientation;
    /**
     * Closed and nulled at every session rebuild and teardown. startPreview adds its surface as a
     * request target only when it is non-null during a non-preview recording.
     */
    private ImageReader imageReader;

    // 视频编码器
    private MediaCodec videoEncoder;
    /**
     * Muxer for the video-only MP4 at outputPath. It is started from onOutputFormatChanged once
     * the video track exists, and stop() is called on it only when muxerStarted is set.
     */
    private MediaMuxer mediaMuxer;
    /**
     * Separate AAC recorder writing to audioFilePath. mergeAudioAndVideo later copies its track
     * next to the video in a new file.
     */
    private MediaRecorder audioRecorder;
    /**
     * Input surface of videoEncoder. It is created, locked, posted and released only while
     * encoderSurfaceLock is held, because the paint loop on the camera thread and the teardown
     * paths both touch it.
     */
    private Surface encoderSurface; // 编码器的输入Surface

    // 线程处理
    private HandlerThread backgroundThread;
    /**
     * Handler of the CameraBackground thread. Camera and session callbacks, recording
     * start/stop/pause work, the paint loop, photo capture and focus all run on it, so anything
     * posted here runs strictly one after another.
     */
    private Handler backgroundHandler;
    /**
     * MediaCodec callbacks run on their own thread. finishRecording sleeps on the background
     * thread while it waits for videoEosReached, which only the codec callback sets, so the flag
     * could not be set during that wait if both ran on one thread.
     */
    private HandlerThread codecCallbackThread;
    private Handler codecCallbackHandler;

    // 相机参数
    private String flashMode = "off"; // 闪光灯模式
    /**
     * getCameraId matches only "front" and "back"; any other value finds no camera and openCamera
     * stops.
     */
    private String cameraPosition = "back"; // back, front

    // 生命周期监听
    private ReactContext reactContextForLifecycle;
    /**
     * Registered in onAttachedToWindow. It is kept, together with the context it was added to, so
     * onDetachedFromWindow removes the same instance from the same context.
     */
    private LifecycleEventListener flashOffOnPauseListener;
    /**
     * Last requested zoom ratio, limited by setZoom to 0.1–10. It is applied without animation at
     * every preview start, and applyZoomValue clamps it to the device range.
     */
    private float zoom = 1.0f;
    /**
     * When true, getCameraId first looks for an ultra-wide or a wide back camera, and onOpened
     * forces zoom to the device's smallest supported ratio.
     */
    private boolean enableWideAngle = false; // 广角模式
    /**
     * Written only by setIsActive. It gates opening the camera, the automatic restarts in the
     * state callback, reopenCamera and the start of a recording.
     */
    private boolean isActive = false;

    // 水印相关属性
    private float watermarkMarginX = 8f;
    /**
     * Margins handed unchanged to WatermarkLayout.calculateWatermarkPositionForScreen, by the
     * video overlay and by both photo paths.
     */
    private float watermarkMarginY = 8f;
    /**
     * UI rotation in degrees. Most paths treat |degrees| == 90 as landscape (encoder size, photo
     * size, watermark axis swap) and |degrees| == 180 as an upside-down image; the encoder paint
     * loop also sends 180 through its landscape matrix.
     */
    private float degrees = 0f;
    /**
     * Target bounds for the watermark view. When both are positive, ensureWatermarkViewLayout
     * measures the view AT_MOST these sizes; otherwise it measures exactly 200x80.
     */
    private float watermarkWidth = 0f;
    private float watermarkHeight = 0f;
    private String brandLogo = null;
    /**
     * Decoded the first time it is drawn, and dropped by setBrandLogo so the next draw reloads it.
     */
    private Bitmap brandLogoBitmap = null; // 品牌Logo缓存
    /**
     * When true, takePhoto also saves an unwatermarked copy and reports its path as originPath in
     * onPhoto.
     */
    private boolean saveOrigin = false;
    /**
     * Carries the path of the unwatermarked copy from its save step to the onPhoto event of the
     * same takePhoto run, and is cleared there.
     */
    private String lastOriginPhotoPath = null;
    /**
     * When true, takePhoto appends a white band below the image and draws the watermark there
     * instead of over the picture.
     */
    private boolean uncoveredWatermark = false;
    @SuppressWarnings("unused")
    private boolean onlyOrigin = false;
    /**
     * Read only together with the front camera: takePhoto and takeSnapshot flip the frame
     * horizontally when both hold.
     */
    private boolean isMirrored = false;
    /**
     * Built on the background thread's looper in startWatermarkDrawing, and nulled by
     * stopBackgroundThread with that thread.
     */
    private Handler watermarkHandler;
    private Runnable watermarkDrawRunnable;

    // 录制相关属性
    private String outputPath;
    /**
     * Wall-clock start of the current take. finishRecording uses it to size the EOS wait and to
     * word the error for a take that was too short.
     */
    private long recordingStartTime = 0;

    // 音频录制相关属性
    private String audioFilePath;

    // 内存管理：复用Bitmap避免频繁GC
    private Bitmap reusableCameraBitmap = null;

    // 水印覆盖层
    private View watermarkOverlayView = null;

    // 水印缓存
    private final Object watermarkCacheLock = new Object();
    /**
     * Double buffer for the watermark image. UI-thread code draws the watermark view into the back
     * bitmap and then swaps, while readers on other threads take only the front reference under
     * watermarkCacheLock.
     */
    private Bitmap watermarkCacheFront = null;
    private Bitmap watermarkCacheBack = null;
    /**
     * Uptime of the last cache refresh. maybeUpdateWatermarkCacheOnUi throttles against it, and
     * releaseWatermarkCache resets it to 0.
     */
    private long lastWatermarkCacheUpdateMs = 0;
    private Runnable watermarkCacheUpdater = null;
    /**
     * Written by start/stop on any thread and read on the UI thread inside the updater loop, hence
     * volatile. A second start is a no-op while it is true.
     */
    private volatile boolean isWatermarkCacheRunning = false;

    // 预览亮度监测（用于 auto 的闭环补光）
    private boolean enablePreviewLuma = false;
    /**
     * Sampling interval passed to PreviewLumaMonitor; setLumaSampleIntervalMs clamps it to 50–2000
     * ms.
     */
    @SuppressWarnings("unused")
    private int lumaSampleIntervalMs = 2000; // 默认2000ms
    /**
     * EV100 threshold passed to PreviewLumaMonitor for its dark decision.
     */
    private float lumaDarkEvThreshold = 6.3f; // 默认6.3EV
    /**
     * Created lazily by ensurePreviewLumaMonitor. closeCamera and onDetachedFromWindow disable and
     * drop it, and onOpened builds a new one when auto flash or monitoring is on.
     */
    private PreviewLumaMonitor previewLumaMonitor = null;

    // 状态
    private boolean isRecording = false;
    /**
     * True whenever no take is being encoded. startRecording clears it; stop, cancel and the
     * cleanups set it back.
     */
    private boolean isPreviewOnly = true;
    /**
     * Set on the camera thread only after a paused segment file is complete. stop and cancel
     * branch on it to handle the saved segments.
     */
    private boolean isPaused = false;
    /**
     * Paths of finished segments from earlier pauses, in recording order. stop joins them with the
     * last segment; cancel deletes them.
     */
    @SuppressWarnings("unused")
    private List<String> pausedSegmentPaths = null; // 多段片段路径
    /**
     * Count of readiness polls in the current start attempt, reset by each startRecording.
     */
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
     * restartCount is shared by onDisconnected, onError and reopenCamera. At most 2 restarts are
     * allowed until 2 s have passed since the latest one: restarts at t=0 and t=1000 ms use the
     * budget, a third at t=2500 ms is refused because only 1500 ms have passed, and onConfigured
     * resets the count.
     */
    private static final long RESTART_WINDOW_MS = 2000;  // 时间窗口：2秒
    private static final long RESTART_BACKOFF_MS = 150;  // 基础退避延迟：150ms
    private int restartCount = 0;  // 当前窗口内的重启次数
    private long lastRestartTimestamp = 0;  // 上次重启时间戳

    // 相机切换标志（防止切换时命令丢失）
    private volatile boolean isSwitchingCamera = false;

    // 场景变化检测：记录对焦锁定时间与最近亮度，用于大幅场景变化后自动恢复连续对焦
    private boolean isFocusLocked = false;
    /**
     * -1 means no baseline. The first frame after the grace period only records its value, and
     * later frames are compared against it.
     */
    private float lastSceneLuma = -1f;
    /**
     * Elapsed-realtime moment focus was locked by a tap; the scene check ignores frames for
     * SCENE_CHANGE_GRACE_MS after it.
     */
    private long focusLockedAtMs = 0L;
    private static final long SCENE_CHANGE_GRACE_MS = 500; // 锁定后短暂宽限，避免对焦瞬时导致误触发

    /**
     * Callback passed with every setRepeatingRequest in this view. For each completed frame it
     * feeds the luma monitor when monitoring is enabled, and while tap focus is locked it compares
     * a rough exposure value against a baseline, returning to continuous AF once the scene has
     * changed enough.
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
                        // Monitoring can be switched on before any monitor exists, for example by
                        // setEnablePreviewLuma before the camera opens, so it is created on first
                        // use here.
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
            // Frames in the first 500 ms after the lock are ignored, so results captured while the
            // triggered AF scan settles do not unlock focus at once.
            if (SystemClock.elapsedRealtime() - focusLockedAtMs < SCENE_CHANGE_GRACE_MS) return;
            try {
                // 粗略计算场景亮度（ISO、曝光时间与光圈的 log2 组合）
                Integer isoInt = result.get(CaptureResult.SENSOR_SENSITIVITY);
                Long expNs = result.get(CaptureResult.SENSOR_EXPOSURE_TIME);
                Float aperture = result.get(CaptureResult.LENS_APERTURE);
                // Rough exposure value in log2 units: log2(ISO) + log2(exposure ns) −
                // log2(aperture). For ISO 100, 10 ms (1e7 ns) and f/2 that is 6.64 + 23.25 − 1 ≈
                // 28.9. A missing or non-positive value adds nothing.
                float curEv = 0f;
                if (isoInt != null && isoInt > 0) curEv += (float) (Math.log(isoInt) / Math.log(2.0));
                if (expNs != null && expNs > 0) curEv += (float) (Math.log(expNs) / Math.log(2.0));
                if (aperture != null && aperture > 0) curEv -= (float) (Math.log(aperture) / Math.log(2.0));
                // The baseline is taken once, from the first frame after the grace period, and is
                // not updated frame by frame; slow drift therefore adds up against it until the
                // threshold is reached.
                if (lastSceneLuma < 0f) {
                    lastSceneLuma = curEv;
                    return;
                }
                // The threshold is 0.06 in log2 units, about a 4% change in ISO × exposure.
                // Exposure rising from 10 ms to 10.5 ms adds log2(1.05) ≈ 0.07, which is enough to
                // unlock.
                float delta = Math.abs(curEv - lastSceneLuma);
                if (delta >= SCENE_CHANGE_LUMA_THRESHOLD) {
                    // 大幅变化：解锁AF并恢复连续对焦
                    Log.d(TAG, String.format("\ud83c\udfac \u68c0\u6d4b\u5230\u573a\u666f\u53d8\u5316\uff0cdelta=%.2f\uff0c\u81ea\u52a8\u6062\u590d\u8fde\u7eed\u5bf9\u7126", delta));
                    // The unlock is posted to the camera thread; until that task runs,
                    // isFocusLocked stays true and later frames may queue the same unlock again.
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
    /**
     * Audio is recorded to its own file and merged in a later pass, so startMediaMuxer waits only
     * for the video format.
     */
    private boolean audioFormatReady = false;

    // 视频尺寸和参数
    @SuppressWarnings("unused")
    private Size videoSize = new Size(1280, 720);
    /**
     * Requested encoder frame rate. getDeviceSupportedMaxFps lowers it to the highest AE upper
     * bound the camera reports, but never below 30.
     */
    private int targetFps = 60; // 目标帧率

    // 变焦动画
    private static final long ZOOM_ANIMATION_DURATION = 200;
    /**
     * smoothZoomTo moves in 10 equal steps posted 20 ms apart, about 200 ms in total, which
     * matches ZOOM_ANIMATION_DURATION.
     */
    private static final int ZOOM_ANIMATION_STEPS = 10;  // 平滑动画步数
    private Handler zoomAnimationHandler;
    private Runnable zoomAnimationRunnable;

    // 参数更新防抖机制
    private final Object parameterUpdateLock = new Object();
    /**
     * True while a debounced apply is queued. Setters that run in that window only update their
     * pending value, so a burst of calls is applied together.
     */
    private volatile boolean isParameterUpdatePending = false;  // 是否有待执行的参数更新
    /**
     * Handler of a dedicated thread for parameter applies and the onCameraLoad poll, so neither
     * runs on the UI thread.
     */
    private Handler parameterUpdateHandler;  // 参数更新专用线程（避免阻塞主线程）
    private HandlerThread parameterUpdateThread;  // 参数更新线程（避免阻塞主线程）

    // 待应用的参数缓存（用于防抖）- 使用volatile确保可见性
    private volatile String pendingFlashMode = null;
    /**
     * Null means nothing to apply. applyPendingParameters consumes non-null flash and zoom values
     * and resets them to null.
     */
    private volatile Float pendingZoom = null;
    /**
     * Set by setHdrMode and setNightMode; cleared by setEnableWideAngle and onDetachedFromWindow.
     */
    private volatile Boolean pendingHdr = null;
    private volatile Boolean pendingNightMode = null;

    /**
     * Debounce body. It clears the pending flag before applying, so a setter that arrives while
     * the apply runs schedules a new pass instead of being lost.
     */
    private final Runnable parameterUpdateRunnable = new Runnable() {
        @Override
        public void run() {
            // A run left queued after the flag was cleared, for example by onDetachedFromWindow,
            // does nothing.
            if (!isParameterUpdatePending) return;
            isParameterUpdatePending = false;
            applyPendingParameters();
        }
    };

    // TextureView监听器
    private final TextureView.SurfaceTextureListener surfaceTextureListener = new TextureView.SurfaceTextureListener() {
        // First moment the preview surface exists. A setIsActive(true) that came earlier could not
        // open the camera and relies on this callback to do it.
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
                // openCamera reads characteristics on this thread and passes the actual open to
                // CameraManager with backgroundHandler for the callbacks, so the result arrives on
                // the camera thread.
                openCamera();
            } else {
                Log.d(TAG, "\u26a0\ufe0f isActive\u4e3afalse\uff0c\u7b49\u5f85\u6fc0\u6d3b\u540e\u518d\u6253\u5f00\u76f8\u673a");
            }
        }

        // The preview buffer size is fixed from videoSize when the session is built, so a size
        // change rebuilds everything by reopening. It is skipped during a recording, since
        // closeCamera would also tear the recording down.
        @Override
        public void onSurfaceTextureSizeChanged(@NonNull SurfaceTexture surface, int width, int height) {
            Log.d(TAG, "\ud83d\udcfa TextureView\u5c3a\u5bf8\u53d8\u5316: " + width + "x" + height);
            Log.d(TAG, "\ud83d\udcfa [\u72b6\u6001\u68c0\u67e5] backgroundHandler\u662f\u5426\u4e3anull: " + (backgroundHandler == null));
            Log.d(TAG, "\ud83d\udcfa [\u72b6\u6001\u68c0\u67e5] isActive: " + isActive + ", isRecording: " + isRecording);
            
            // 释放Bitmap防止GC风暴
            releaseReusableBitmaps();
            // 重新配置相机以适应新尺寸
            if (isActive && cameraDevice != null && !isRecording) {
                Log.d(TAG, "\ud83d\udcfa \u91cd\u65b0\u914d\u7f6e\u76f8\u673a\u4ee5\u9002\u5e94\u65b0\u5c3a\u5bf8");
                // 确保背景线程已启动
                if (backgroundHandler == null) {
                    Log.d(TAG, "\ud83d\udd27 \u68c0\u6d4b\u5230backgroundHandler\u4e3anull\uff0c\u91cd\u65b0\u542f\u52a8\u540e\u53f0\u7ebf\u7a0b");
                    startBackgroundThread();
                }
                // Close and open run in one posted task, so they happen back to back on the camera
                // thread after any work already queued there.
                backgroundHandler.post(() -> {
                    closeCamera();
                    openCamera();
                });
            } else {
                Log.d(TAG, "\u26a0\ufe0f \u76f8\u673a\u672a\u6fc0\u6d3b\u6216\u6b63\u5728\u5f55\u5236\uff0c\u8df3\u8fc7\u91cd\u65b0\u914d\u7f6e");
            }
        }

        // Closes the camera before returning true, which lets TextureView release the
        // SurfaceTexture itself. The session and preview flags are reset so readiness checks fail
        // until a new session is configured.
        @Override
        public boolean onSurfaceTextureDestroyed(@NonNull SurfaceTexture surface) {
            Log.d(TAG, "\ud83d\udcfa TextureView\u9500\u6bc1");
            // 释放Bitmap防止GC风暴
            releaseReusableBitmaps();
            closeCamera();
            // 重置配置状态
            isCameraSessionConfigured = false;
            isPreviewStarted = false;
            return true;
        }

        @Override
        public void onSurfaceTextureUpdated(@NonNull SurfaceTexture surface) {
            // 不需要处理
        }
    };

    // 相机设备状态回调
    private final CameraDevice.StateCallback cameraStateCallback = new CameraDevice.StateCallback() {
        // Runs on backgroundHandler. It stores the device, builds the preview session, re-enables
        // luma sampling and queues the pending parameters. The session is only set later, in
        // onConfigured, so the queued applyPendingParameters can find it null and leave the values
        // pending; startPreview applies flashMode and zoom from the fields anyway.
        @Override
        public void onOpened(@NonNull CameraDevice camera) {
            Log.d(TAG, "\u2705 \u6444\u50cf\u5934\u5df2\u6253\u5f00");
            cameraDevice = camera;
            // 重置变焦状态
            resetZoomState();
            
            // 创建预览会话
            createCaptureSession();
            
            // auto 闪光灯模式或已启用亮度监测时，在相机打开后启动预览亮度监测
            if ("auto".equals(flashMode) || enablePreviewLuma) {
                // Auto flash implies luma sampling, because takePhoto decides whether to flash
                // from lastIsDark, which only the monitor's listener updates.
                enablePreviewLuma = true;
                ensurePreviewLumaMonitor();
                if (previewLumaMonitor != null) {
                    previewLumaMonitor.setEnabled(true);
                }
            }
            
            // 在参数更新线程上应用待生效参数
            if (isHandlerValid(parameterUpdateHandler)) {
                // The parameter thread applies pending values and, in wide-angle mode, the minimum
                // zoom. It is posted so onOpened returns quickly on the camera thread.
                parameterUpdateHandler.post(() -> {
                    Log.d(TAG, "\ud83d\udd27 \u76f8\u673a\u6253\u5f00\u540e\u5e94\u7528\u6240\u6709\u53c2\u6570\u8bbe\u7f6e");
                    applyPendingParameters();
                    // 广角首次进入时，确保最小 zoom
                    if (enableWideAngle) {
                        try {
                            // Wide-angle mode opens at the device's smallest zoom ratio, for
                            // example 0.6 on a camera whose CONTROL_ZOOM_RATIO_RANGE starts there.
                            // This replaces whatever zoom JS set before.
                            float minRatio = getMinSupportedZoomRatioSafe();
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

        // The device was lost. If the view is still active, not recording and has a surface, a
        // reopen is scheduled after 150 ms within the shared restart budget; otherwise nothing
        // more happens.
        @Override
        public void onDisconnected(@NonNull CameraDevice camera) {
            Log.d(TAG, "\ud83d\udcf1 \u6444\u50cf\u5934\u8fde\u63a5\u65ad\u5f00");
            // The disconnected device must still be closed by the app; its field is cleared so
            // every readiness check fails.
            camera.close();
            cameraDevice = null;
            isCameraSessionConfigured = false;
            // 释放屏幕唤醒锁
            setKeepScreenAwake(false);
            
            // 视图仍激活、未在录制且预览可用时，尝试重新打开
            if (isActive && !isRecording && textureView != null && textureView.isAvailable()) {
                long now = System.currentTimeMillis();
                
                // 检查时间窗口
                if (lastRestartTimestamp == 0 || (now - lastRestartTimestamp) > RESTART_WINDOW_MS) {
                    // No restart yet, or more than 2 s since the last one: a new window starts.
                    // Last restart at t=0 and now t=2500 ms gives a count of 0 again.
                    restartCount = 0;
                    lastRestartTimestamp = now;
                }
                
                // 如果重启次数未达上限，则尝试重启
                if (restartCount < MAX_RESTARTS_PER_WINDOW) {
                    // Each scheduled reopen uses one restart and moves the window's reference time
                    // to now.
                    restartCount++;
                    lastRestartTimestamp = now;
                    
                    Log.d(TAG, String.format("\ud83d\udd04 \u65ad\u5f00\u540e\u81ea\u52a8\u5c1d\u8bd5\u91cd\u65b0\u6253\u5f00\u76f8\u673a (\u91cd\u8bd5 %d/%d)", restartCount, MAX_RESTARTS_PER_WINDOW));
                    if (backgroundHandler != null) {
                        // onDisconnected通常不是相机占用，使用普通退避延迟
                        backgroundHandler.postDelayed(() -> {
                            // Checked again when the delay ends: a deactivation, or an open that
                            // succeeded meanwhile, cancels this one.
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
                    // Camera failures use the onRecordingError event even when no recording is
                    // running; createCaptureSession reports configuration failures the same way.
                    sendEvent("onRecordingError", event);
                }
            }
        }

        // Same restart handling as onDisconnected, except that a disabled camera is never retried
        // and a camera in use by another client waits 500 ms instead of 150 ms before the reopen.
        @Override
        public void onError(@NonNull CameraDevice camera, int error) {
            String errorMessage = getCameraErrorMessage(error);
            Log.e(TAG, "\u274c \u6444\u50cf\u5934\u9519\u8bef: " + errorMessage);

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
            // The test is on message text: errorMessage equals the string getCameraErrorMessage
            // returns for ERROR_CAMERA_DISABLED, so a disabled camera skips restarts and goes to
            // the error event in the else branch.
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
                    
                    // Backoff example: ERROR_CAMERA_IN_USE waits 500 ms, any other restartable
                    // error 150 ms, and both use the same 2-per-window budget.
                    Log.d(TAG, String.format("\ud83d\udd04 \u9519\u8bef\u540e\u81ea\u52a8\u5c1d\u8bd5\u91cd\u65b0\u6253\u5f00\u76f8\u673a (\u91cd\u8bd5 %d/%d, \u5ef6\u8fdf %dms, \u9519\u8bef: %s)", 
                        restartCount, MAX_RESTARTS_PER_WINDOW, backoffDelay, errorMessage));
                    if (backgroundHandler != null) {
                        backgroundHandler.postDelayed(() -> {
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
                // Not restartable (camera disabled, view inactive, recording running, or no
                // surface): reported to JS straight away.
                event.putString("error", "\u76f8\u673a\u9519\u8bef: " + errorMessage);
                sendEvent("onRecordingError", event);
            }
        }
    };

    /**
     * Drains an attached ImageReader in both branches. It takes the latest image and closes it at
     * once, so the reader gets its buffers back; frame data is never read here.
     */
    private final ImageReader.OnImageAvailableListener imageAvailableListener = 
        new ImageReader.OnImageAvailableListener() {
        @Override
        public void onImageAvailable(ImageReader reader) {
            // 这里只drain（acquireLatestImage后立即close），不处理帧数据
            if (!isRecording || isPreviewOnly) {
                Image image = null;
                try {
                    // acquireLatestImage also discards older queued images, so one call empties
                    // the backlog.
                    image = reader.acquireLatestImage();
                    if (image != null) {
                        // 纯预览或未录制：不做任何处理，直接释放
                    }
                } catch (Exception e) {
                    Log.w("WatermarkRecorderView", "预览时清理ImageReader数据异常: " + e.getMessage());
                }
                finally {
                    // Closed in finally, so an exception after acquiring still returns the buffer.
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
    
    

    /**
     * The context must be a ReactContext, because sendEvent and setKeepScreenAwake cast it to one.
     */
    public WatermarkRecorderView(Context context) {
        super(context);
        initialize();
    }

    /**
     * Posts to the UI thread because window flags and setKeepScreenOn must be changed there;
     * camera callbacks call this from the background thread. It sets both the view flag and the
     * Activity window flag, and clears both again when awake is false.
     */
    private void setKeepScreenAwake(boolean awake) {
        try {
            post(() -> {
                try {
                    // 对视图设置常亮
                    setKeepScreenOn(awake);
                    // 同时给Activity窗口添加/移除FLAG_KEEP_SCREEN_ON
                    ReactContext reactContext = (ReactContext) getContext();
                    // getCurrentActivity can be null when no activity is in front; then only the
                    // view flag changes.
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
        // True only while a context exists and the parameter thread is alive.
        return getContext() != null && isHandlerValid(parameterUpdateHandler);
    }

    /**
     * A handler is treated as usable only while its looper thread is alive. After quitSafely the
     * thread ends and posts to it are refused, which is why callers use this rather than a null
     * check.
     */
    private boolean isHandlerValid(Handler handler) {
        if (handler == null) {
            return false;
        }
        Looper looper = handler.getLooper();
        return looper != null && looper.getThread() != null && looper.getThread().isAlive();
    }

    /**
     * Creates the parameter thread on first use, and creates the thread and handler again after
     * onDetachedFromWindow has quit them.
     */
    private void ensureParameterUpdateHandler() {
        if (parameterUpdateHandler != null && isHandlerValid(parameterUpdateHandler)) {
            return;
        }

        if (parameterUpdateThread == null || !parameterUpdateThread.isAlive()) {
            parameterUpdateThread = new HandlerThread("ParameterUpdateThread");
            parameterUpdateThread.start();
        }

        parameterUpdateHandler = new Handler(parameterUpdateThread.getLooper());
        Log.d("WatermarkRecorderView", "✅ 参数更新线程已初始化");
    }
    /**
     * Debounces JS setter calls: the first call posts the apply 16 ms ahead, and later calls
     * inside that window only change pending values. setFlashMode followed by setZoom 5 ms later
     * ends in one request carrying both.
     */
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
        
        // Only the first call in a burst posts; the runnable clears the flag when it runs.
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
        // Without a session the values stay pending. startPreview applies flashMode and zoom from
        // the fields, so values set before the session existed still take effect.
        if (captureRequestBuilder == null || captureSession == null) {
            return;
        }
        
        try {
            // Tracks whether anything changed, so an idle pass does not resubmit the request.
            boolean needsUpdate = false;
            
            // 应用待更新的闪光灯模式
            if (pendingFlashMode != null) {
                // Written into the shared builder first; the request is submitted once, after all
                // values have been written.
                applyFlashMode(pendingFlashMode);
                pendingFlashMode = null;
                needsUpdate = true;
            }
            
            // 应用待更新的缩放值
            if (pendingZoom != null) {
                // applyZoomValue only writes the builder; the single setRepeatingRequest below
                // makes flash and zoom change in the same request.
                applyZoomValue(pendingZoom);
                pendingZoom = null;
                needsUpdate = true;
            }
            
            // 只在需要时更新一次预览请求
            if (needsUpdate) {
                // captureCallback is attached again here because setRepeatingRequest replaces the
                // previous request together with its callback.
                captureSession.setRepeatingRequest(captureRequestBuilder.build(), captureCallback, backgroundHandler);
                Log.d("WatermarkRecorderView", "✅ 批量参数更新完成");
            }
            Log.d("WatermarkRecorderView", "✅ 设置完成");
        } catch (Exception e) {
            Log.e("WatermarkRecorderView", "❌ 批量参数更新失败", e);
        }
    }

    /**
     * Returns max(30, min(highest AE upper bound, requested)). Ranges [15,30] and [30,60] with 60
     * requested give 60; only [15,30] gives 30; a request of 24 becomes 30 because of the floor.
     * Without camera info, or on failure, it returns min(30, requested).
     */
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
                // Only the upper bounds are compared; the lower bounds play no part in the choice.
                for (Range<Integer> range : fpsRanges) {
                    int maxInRange = range.getUpper();
                    if (maxInRange > maxFps) {
                        maxFps = maxInRange;
                    }
                }
                
                // 取设备支持的最大帧率与请求帧率的较小值，但不低于30fps
                int actualFps = Math.min(maxFps, requestedFps);
                // The floor can raise the rate above the request, for example a request of 24 on
                // any device becomes 30.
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
        // Picks the AE range whose upper bound is the smallest one still at or above the target.
        // Ties go to the range listed first: for a target of 30 with [15,30], [30,30] and [30,60],
        // the first is chosen because the comparison is strict.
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
                    // No range reaches the target: the range with the highest upper bound is used
                    // instead, for example [15,30] for a target of 60 when that is the only range.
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
        // Only "open" lights the torch. Every other value, including "on" and "auto", writes
        // FLASH_MODE_OFF here; photo flash is handled by setFlashForCapture in takePhoto. AE stays
        // in plain ON mode, the mode in which Camera2 follows FLASH_MODE. Callers check
        // captureRequestBuilder before calling.
        switch (mode) {
            case "open":
                // 常亮模式（手电筒）
                captureRequestBuilder.set(CaptureRequest.FLASH_MODE, CaptureRequest.FLASH_MODE_TORCH);
                captureRequestBuilder.set(CaptureRequest.CONTROL_AE_MODE, CaptureRequest.CONTROL_AE_MODE_ON);
                // Exposure compensation is reset to 0 when the torch turns on.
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
        // Uses TORCH rather than a single flash, so the light stays on across the many preview
        // frames while AE settles and the frame is copied from the TextureView.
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
            captureSession.setRepeatingRequest(captureRequestBuilder.build(), captureCallback, backgroundHandler);
        } catch (Exception e) {
            Log.e("WatermarkRecorderView", "❌ 控制拍照闪光灯失败", e);
        }
    }
    
    /**
     * 设置自动曝光锁定
     * @param locked true表示锁定，false表示解锁
     */
    private void setAeLock(boolean locked) {
        // Locking holds the exposure AE reached under the torch, so it does not drift while the
        // frame is copied; takePhoto and the error recovery unlock it again.
        if (captureRequestBuilder == null || captureSession == null) {
            Log.w("WatermarkRecorderView", "⚠️ 相机会话未就绪，无法设置AE锁定");
            return;
        }
        
        try {
            captureRequestBuilder.set(CaptureRequest.CONTROL_AE_LOCK, locked);
            captureSession.setRepeatingRequest(captureRequestBuilder.build(), captureCallback, backgroundHandler);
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
        // Only writes the builder; callers submit the request. On API 30 and above it uses
        // CONTROL_ZOOM_RATIO clamped to the device range, which can go below 1.0. Otherwise it
        // falls back to a centred SCALER_CROP_REGION limited to the maximum digital zoom.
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
                    // The value is clamped to the device range, for example 12 becomes 10 on a
                    // device reporting [0.6, 10].
                    captureRequestBuilder.set(CaptureRequest.CONTROL_ZOOM_RATIO, clampedZoom);
                    Log.d("WatermarkRecorderView", "🔍 缩放已应用 (ZOOM_RATIO): " + clampedZoom);
                    return;
                }
            }
            
            // 方案2: 使用 SCALER_CROP_REGION 进行数字变焦
            Float maxZoom = cameraCharacteristics.get(CameraCharacteristics.SCALER_AVAILABLE_MAX_DIGITAL_ZOOM);
            // A maximum digital zoom of 1 or less means the device cannot crop, so zoom is skipped
            // entirely.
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
            
            // The coordinates are in active-array pixels, the same system that focus() reads back
            // from the builder.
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

    /**
     * Builds the fixed child order: the TextureView at index 0 and a placeholder above it.
     * getWatermarkView skips both, so the watermark is whatever visible child JS adds on top. The
     * background thread is started here so a handler exists before any surface callback.
     */
    private void initialize() {
        Log.d("WatermarkRecorderView", "📱 初始化 WatermarkRecorderView");
        
        // 获取CameraManager
        cameraManager = (CameraManager) getContext().getSystemService(Context.CAMERA_SERVICE);
        
        // 创建TextureView用于预览
        textureView = new TextureView(getContext());
        // The listener is set before the view is attached, so the first onSurfaceTextureAvailable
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
    
    /**
     * Ratio of the target frame width to the screen width in dp. Resolution 1080 wide on a 360 dp
     * screen gives 3.0; without a resolution 720 is used as the width, and any exception returns
     * 2.
     */
    private float getRnDensityScale() {
        try {
            android.util.DisplayMetrics dm = getResources().getDisplayMetrics();
            float deviceWidthDp = dm.widthPixels / Math.max(1f, dm.density);
            float targetW = (resolution != null) ? resolution.getWidth() : 720f;
            return (Math.max(1f, deviceWidthDp)) > 0f ? (targetW / Math.max(1f, deviceWidthDp)) : 2f;
        } catch (Exception e) {
            return 2f;
        }
    }
    
    /**
     * Adds a transparent, full-size child tagged so getWatermarkView skips it; it draws nothing.
     */
    private void createWatermarkOverlay() {
        // 水印已移除，仅添加占位View以兼容原有结构
        watermarkOverlayView = new View(getContext());
        watermarkOverlayView.setTag("wm_overlay_placeholder");
        watermarkOverlayView.setLayoutParams(new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
        watermarkOverlayView.setBackgroundColor(Color.TRANSPARENT);
        watermarkOverlayView.setVisibility(View.VISIBLE);
        addView(watermarkOverlayView);
        Log.d("WatermarkRecorderView", "🎨 水印叠加图层已创建");
    }

    /**
     * 开始水印绘制定时器
     */
    private void startWatermarkDrawing() {
        // 确保backgroundHandler有效
        if (!isHandlerValid(backgroundHandler)) {
            // Normally reached on the camera thread from attemptStartRecordingWithRetry, so the
            // handler already exists; this covers a thread that has been quit.
            startBackgroundThread();
        }
        
        // 确保watermarkHandler也有效（应该使用backgroundHandler的Looper）
        if (!isHandlerValid(watermarkHandler) || 
            watermarkHandler.getLooper() != backgroundHandler.getLooper()) {
            // The paint loop shares the camera thread's looper, so each frame draw runs in turn
            // with the camera callbacks and the stop and finish work posted there.
            watermarkHandler = new Handler(backgroundHandler.getLooper());
        }
        
        // Clearing the previous loop also empties the watermark cache and stops its updater; the
        // synchronous refresh below and startWatermarkCacheUpdater fill it again.
        stopWatermarkDrawing(); // 防止重复启动

        // 🎯 【启动同步】启动前先同步强制刷新一次水印缓存，确保从第一帧就包含最新水印
        forceRefreshWatermarkCacheSync();

        // Loop that posts itself again: 3 ms after a frame that drew, 20 ms after a failure. It
        // ends when recording stops or encoderSurface is gone (it simply does not post again), or
        // after 10 failures in a row.
        watermarkDrawRunnable = new Runnable() {
            private int consecutiveErrors = 0;
            private static final int MAX_CONSECUTIVE_ERRORS = 10;

            @Override
            public void run() {
                // The frame rate depends on how long each draw takes, not on targetFps; each pass
                // can wait up to 120 ms for the UI thread to copy the TextureView.
                if (encoderSurface != null && isRecording) {
                    try {
                        drawWatermarkToEncoderSurface();
                        // One good frame resets the failure count, so only 10 failures in a row
                        // stop the loop.
                        consecutiveErrors = 0; // 重置错误计数
                        
                        // 确保watermarkHandler仍然有效再发送延迟消息
                        if (isHandlerValid(watermarkHandler)) {
                            // A 3 ms delay between passes rather than a fixed period; actual
                            // spacing is the draw time plus 3 ms.
                            watermarkHandler.postDelayed(this, 3); // 每3ms绘制一次
                        } else {
                            Log.w("WatermarkRecorderView", "⚠️ watermarkHandler不可用，停止水印绘制循环");
                            stopWatermarkDrawing();
                        }
                    } catch (Exception e) {
                        // Counted per runnable instance, so a new recording starts from zero.
                        consecutiveErrors++;
                        Log.e("WatermarkRecorderView", "❌ 水印绘制异常 (" + consecutiveErrors + "/" + MAX_CONSECUTIVE_ERRORS + ")", e);
                        
                        // 如果连续错误太多，停止水印绘制
                        if (consecutiveErrors >= MAX_CONSECUTIVE_ERRORS) {
                            Log.e("WatermarkRecorderView", "❌ 连续错误过多，停止水印绘制");
                            stopWatermarkDrawing();
                        } else {
                            // 重试延迟
                            if (isHandlerValid(watermarkHandler)) {
                                // After a failure the next attempt waits 20 ms, easing the load
                                // while the cause, such as a surface being torn down, clears.
                                watermarkHandler.postDelayed(this, 20); // 错误时降低帧率到50fps
                            }
                        }
                    }
                }
            }
        };

        // 确保在有效的Handler中启动Runnable
        if (isHandlerValid(watermarkHandler)) {
            // The draw loop and the UI-thread cache updater start together, so the cache keeps
            // tracking watermark changes during the take.
            watermarkHandler.post(watermarkDrawRunnable);
            // 同时启动水印缓存更新线程
            startWatermarkCacheUpdater();
        } else {
            Log.w("WatermarkRecorderView", "⚠️ watermarkHandler不可用，跳过水印绘制启动");
        }
    }

    /**
     * 🎯 【同步】强制同步刷新水印缓存（在录制开始前调用，确保第一帧包含最新水印）
     * 使用CountDownLatch等待UI线程完成，最多等待60ms
     */
    private void forceRefreshWatermarkCacheSync() {
        // Called on the camera thread before the paint loop starts. It blocks up to 60 ms while
        // the UI thread invalidates the watermark view and, on the next animation frame, draws it
        // into the cache, so the first recorded frames show current watermark content.
        try {
            View watermarkView = getWatermarkView();
            // Nothing to refresh when no visible watermark child exists.
            if (watermarkView == null || watermarkView.getVisibility() != View.VISIBLE) {
                Log.d("WatermarkRecorderView", "🎯 [同步刷新] 水印视图不可用，跳过");
                return;
            }

            // 确保水印视图有有效尺寸
            int currentWidth = watermarkView.getMeasuredWidth();
            // A view that has never been measured cannot be drawn into a bitmap; the paint loop's
            // own layout step handles that case later.
            int currentHeight = watermarkView.getMeasuredHeight();
            if (currentWidth <= 0 || currentHeight <= 0) {
                Log.w("WatermarkRecorderView", "🎯 [同步刷新] 水印视图尺寸无效，跳过");
                return;
            }

            Log.d("WatermarkRecorderView", String.format("🎯 [同步刷新] 开始同步刷新水印缓存，当前尺寸: %dx%d", currentWidth, currentHeight));

            // 使用CountDownLatch同步等待UI线程完成
            CountDownLatch latch = new CountDownLatch(1);
            
            // Two steps on the UI thread: the post invalidates the hierarchy, then postOnAnimation
            // waits for the next frame before the view is drawn into the cache.
            watermarkView.post(() -> {
                try {
                    // 强制刷新水印视图的父级视图层级
                    invalidateViewHierarchy(watermarkView);
                    
                    // 使用postOnAnimation确保刷新完成后再更新缓存
                    watermarkView.postOnAnimation(() -> {
                        try {
                            forceUpdateWatermarkCacheOnUi(watermarkView);
                            Log.d("WatermarkRecorderView", String.format("🎯 [同步刷新] 完成 - 尺寸: %dx%d",
                                    watermarkView.getMeasuredWidth(),
                                    watermarkView.getMeasuredHeight()));
                        } catch (Exception e) {
                            Log.e("WatermarkRecorderView", "🎯 [同步刷新] 更新缓存失败", e);
                        } finally {
                            // Released on every outcome, so the waiting camera thread is never
                            // held longer than its timeout.
                            latch.countDown();
                        }
                    });
                } catch (Exception e) {
                    Log.e("WatermarkRecorderView", "🎯 [同步刷新] UI线程刷新失败", e);
                    latch.countDown();
                }
            });

            // 同步等待UI线程完成，最多等待60ms；超时则继续使用旧缓存，避免卡住录制
            try {
                // On timeout the older front buffer, or none, is used for the first frames. The UI
                // work may still finish later and swap the buffers then.
                if (!latch.await(60, TimeUnit.MILLISECONDS)) {
                    Log.w("WatermarkRecorderView", "🎯 [同步刷新] 等待超时，可能使用旧缓存");
                }
            } catch (InterruptedException e) {
                Log.w("WatermarkRecorderView", "🎯 [同步刷新] 等待被中断", e);
                // Sets the interrupt flag again so code further up can still see it.
                Thread.currentThread().interrupt();
            }
        } catch (Exception e) {
            Log.e("WatermarkRecorderView", "🎯 [同步刷新] 刷新水印缓存异常", e);
        }
    }

    /**
     * 在UI线程将水印视图绘制到后台缓存，并与前台缓存交换
     */
    private void forceUpdateWatermarkCacheOnUi(View watermarkView) {
        // Must run on the UI thread, since View.draw reads view state. Only choosing the buffer
        // and swapping hold the lock; the drawing itself happens outside it, into the back buffer,
        // which readers never take.
        if (watermarkView == null) {
            return;
        }

        int currentWidth = watermarkView.getMeasuredWidth();
        int currentHeight = watermarkView.getMeasuredHeight();
        if (currentWidth <= 0 || currentHeight <= 0) {
            return;
        }

        Bitmap targetBitmap;
        synchronized (watermarkCacheLock) {
            // The back buffer is created again when missing, recycled, or a different size, for
            // example after the watermark view grows from 300x100 to 320x100.
            if (watermarkCacheBack == null || watermarkCacheBack.isRecycled()
                    || watermarkCacheBack.getWidth() != currentWidth
                    || watermarkCacheBack.getHeight() != currentHeight) {
                if (watermarkCacheBack != null && !watermarkCacheBack.isRecycled()) {
                    watermarkCacheBack.recycle();
                }
                watermarkCacheBack = Bitmap.createBitmap(currentWidth, currentHeight, Bitmap.Config.ARGB_8888);
            }
            targetBitmap = watermarkCacheBack;
        }

        if (targetBitmap == null || targetBitmap.isRecycled()) {
            return;
        }

        Canvas canvas = new Canvas(targetBitmap);
        // Cleared to transparent first so old content does not show through transparent parts of
        // the watermark.
        canvas.drawColor(Color.TRANSPARENT, PorterDuff.Mode.CLEAR);
        watermarkView.draw(canvas);

        synchronized (watermarkCacheLock) {
            // After the swap the newly drawn bitmap is front and the old front becomes the next
            // back buffer.
            Bitmap temp = watermarkCacheFront;
            watermarkCacheFront = watermarkCacheBack;
            watermarkCacheBack = temp;
        }
        // The throttle in maybeUpdateWatermarkCacheOnUi counts from this forced refresh too.
        lastWatermarkCacheUpdateMs = SystemClock.uptimeMillis();

        Log.d("WatermarkRecorderView", "🎯 [强制更新] 水印缓存已更新为最新内容");
    }

    /**
     * 停止水印绘制定时器
     */
    private void stopWatermarkDrawing() {
        // Stops the paint loop, then frees the reused camera bitmap, the watermark double buffer
        // and the cache updater. Start, stop, pause, cancel, finish and teardown all pass through
        // here.
        if (isHandlerValid(watermarkHandler) && watermarkDrawRunnable != null) {
            watermarkHandler.removeCallbacks(watermarkDrawRunnable);
        }
        // Nulled even when the handler is dead, so a later start never removes a stale instance.
        watermarkDrawRunnable = null;
        Log.d("WatermarkRecorderView", "🎨 停止水印绘制定时器");
        
        // 释放复用的Bitmap以节省内存
        releaseReusableBitmaps();
        releaseWatermarkCache();
        stopWatermarkCacheUpdater();
    }

    /**
     * 释放复用的Bitmap资源
     */
    private void releaseReusableBitmaps() {
        // Frees the frame bitmap reused by getOptimizedCameraBitmap; the next copy allocates a new
        // one at the current size.
        if (reusableCameraBitmap != null && !reusableCameraBitmap.isRecycled()) {
            reusableCameraBitmap.recycle();
            reusableCameraBitmap = null;
            Log.d("WatermarkRecorderView", "🗑️ 释放可重用相机Bitmap");
        }
    }

    /**
     * 将水印和相机画面绘制到编码器Surface
     * 减少Bitmap创建开销
     */
    private void drawWatermarkToEncoderSurface() {
        // Builds each recorded frame: black fill, the preview frame mapped to the encoder surface
        // size, then the cached watermark and the logo. The canvas is locked and posted while
        // encoderSurfaceLock is held, but drawn on without it.
        Canvas canvas = null;
        try {
            // 使用同步锁避免Surface冲突
            synchronized (encoderSurfaceLock) {
                if (encoderSurface == null) {
                    return;
                }
                // lockCanvas(null) locks the whole surface. During recording this is the encoder
                // input surface, and the canvas has the encoder's width and height.
                canvas = encoderSurface.lockCanvas(null);
            }
            if (canvas != null) {
                // Encoder pixel size, for example 720x1280 in portrait, taken from the canvas
                // rather than the view.
                final int width = canvas.getWidth();
                final int height = canvas.getHeight();

                // 清空画布
                canvas.drawColor(Color.BLACK);

                // 绘制相机画面
                if (textureView.isAvailable()) {
                    // 判断是否为横向（仅横向时拉伸以铺满宽高）
                    boolean isLandscape = (Math.abs(degrees) == 90.0f || degrees == 180);
                    
                    // 复用固定大小的Bitmap，避免每次创建/销毁
                    Bitmap cameraBitmap = getOptimizedCameraBitmap(textureView.getWidth(), textureView.getHeight());

                    // The frame is copied at the TextureView's own size; the matrix then maps it
                    // onto the encoder canvas.
                    if (cameraBitmap != null) {
                        Paint bitmapPaint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG);
                        // Here both 180° and ±90° take the landscape matrix; the matrices
                        // themselves come from CameraMath.
                        Matrix matrix;
                        if (isLandscape) {
                            // 横向：拉伸铺满整个Surface
                            matrix = CameraMath.calculateLandscapeMatrix(cameraBitmap, width, height, degrees, cameraPosition);
                        } else {
                            // 竖向：尺寸相同则直接绘制，不同则按比例拉伸
                            if (cameraBitmap.getWidth() == width && cameraBitmap.getHeight() == height) {
                                // Same size as the canvas: drawn 1:1 with no matrix.
                                canvas.drawBitmap(cameraBitmap, 0, 0, bitmapPaint);
                                matrix = null;
                            } else {
                                matrix = CameraMath.calculateCameraMatrix(cameraBitmap, width, height);
                            }
                        }
                        if (matrix != null) {
                            canvas.drawBitmap(cameraBitmap, matrix, bitmapPaint);
                        }
                    } else {
                        Log.w("WatermarkRecorderView", "⚠️ 无法获取相机画面Bitmap");
                    }
                }

                // 绘制水印（使用预渲染的View缓存）
                if (isRecording) {
                    // 水印显示条件检查
                    if (shouldDrawWatermark()) {
                        drawOptimizedWatermarkOverlay(canvas);
                    }
                   // The logo is drawn on every recorded frame, even when no watermark view is
                   // visible.
                   drawBrandLogo(canvas);
                }
            }
        } catch (Exception e) {
            Log.e("WatermarkRecorderView", "❌ 绘制水印到编码器Surface失败", e);
        } finally {
            // Posting in finally means a frame whose drawing threw is still submitted, so every
            // locked canvas is unlocked.
            if (canvas != null) {
                synchronized (encoderSurfaceLock) {
                    try {
                        if (encoderSurface != null) {
                            // Posting hands the frame to the encoder.
                            encoderSurface.unlockCanvasAndPost(canvas);
                        }
                    } catch (Exception e) {
                        // 忽略解锁异常，避免影响整体流程
                    }
                }
            }
        }
    }

    /**
     * Logo for video. It is scaled by 2/density, so a 300x100 logo on a density-3 screen is drawn
     * at 200x67 px, placed 8 px from the bottom-right corner of the encoder canvas. On density 1
     * the same logo would be 600x200.
     */
    private void drawBrandLogo(Canvas canvas) {
        try {
            // On first use the image is loaded on the calling thread; for a URL that is a network
            // fetch of up to about 4 s on the paint loop.
            if (brandLogo == null || brandLogo.isEmpty()) return;
            if (brandLogoBitmap == null || brandLogoBitmap.isRecycled()) {
                brandLogoBitmap = loadBrandLogoBitmap(brandLogo);
            }
            if (brandLogoBitmap == null) return;

            final int width = canvas.getWidth();
            final int height = canvas.getHeight();

            // 按屏幕密度缩放Logo（密度下限为1）
            float density = Math.max(1f, getResources().getDisplayMetrics().density);
            float targetDp = 2f;
            // The density floor of 1 stops the scale from growing past 2 on low-density screens.
            float scale = targetDp / density;
            float drawWidth = brandLogoBitmap.getWidth() * scale;
            float drawHeight = brandLogoBitmap.getHeight() * scale;

            Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG);
            // Logo 固定居右下，固定边距
            float margin = 8f;
            canvas.save();
            // Translating first and scaling second keeps the computed corner fixed while the
            // bitmap shrinks or grows around it.
            canvas.translate(width - drawWidth - margin, height - drawHeight - margin);
            // This scale equals drawWidth divided by the bitmap width, the same factor as scale.
            // The 0.01 floor and Math.max(1f, …) keep it positive.
            canvas.scale(Math.max(0.01f, drawWidth / Math.max(1f, brandLogoBitmap.getWidth())),
                         Math.max(0.01f, drawHeight / Math.max(1f, brandLogoBitmap.getHeight())));
            canvas.drawBitmap(brandLogoBitmap, 0, 0, paint);
            canvas.restore();
        } catch (Exception ignored) {}
    }

    /**
     * 在“拍照 bitmapForPhoto”上绘制品牌 Logo（不依赖编码器 Surface）
     */
    private void drawBrandLogoForPhoto(Canvas canvas) {
        // 无高度参数时按整张画布高度处理
        drawBrandLogoForPhoto(canvas, -1);
    }

    /**
     * 在“拍照 bitmapForPhoto”上绘制品牌 Logo（不依赖编码器 Surface）
     *
     * @param canvas         目标画布
     * @param effectiveHeight 实际内容高度，<=0 表示使用画布高度
     */
    private void drawBrandLogoForPhoto(Canvas canvas, int effectiveHeight) {
        // Logo for photos. It scales by the ratio of photo width to on-screen preview width (the
        // preview height when |degrees| is exactly 90), rounded to 2 decimals. A 1080-wide photo
        // over a 360-px TextureView gives 3.00, so a 100x40 logo is drawn at 300x120.
        try {
            if (brandLogo == null || brandLogo.isEmpty()) return;
            if (brandLogoBitmap == null || brandLogoBitmap.isRecycled()) {
                brandLogoBitmap = loadBrandLogoBitmap(brandLogo);
            }
            if (brandLogoBitmap == null) return;

            final int photoWidth = canvas.getWidth();
            // A positive effectiveHeight places the logo at the bottom of the camera image instead
            // of the canvas bottom. takePhoto passes the image height in uncovered mode, so the
            // logo sits just above the appended band.
            int heightForPosition = effectiveHeight > 0 ? effectiveHeight : canvas.getHeight();

            // 照片宽度与预览宽度之比，保留两位小数（四舍五入）
            float ratio = BigDecimal.valueOf(photoWidth).divide(BigDecimal.valueOf((Math.abs(degrees) == 90f)?textureView.getHeight():textureView.getWidth()), 2, RoundingMode.HALF_UP).floatValue();

            // 按比例缩放
            float drawWidth = brandLogoBitmap.getWidth() * ratio;
            // A TextureView of width 0 makes the BigDecimal division above throw, and the catch
            // below then skips the logo.
            float drawHeight = brandLogoBitmap.getHeight() * ratio;

            // 右下角留固定安全边距，避免出界
            float margin = 8f * Math.max(1f, getResources().getDisplayMetrics().density);
            
            Log.d("WatermarkRecorderView","ratio: "+ratio+", photoWidth: "+photoWidth+", effectiveHeight: "+heightForPosition);
            Log.d("WatermarkRecorderView","drawWidth: "+drawWidth+", drawHeight: "+drawHeight);
            Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG);
            canvas.save();
            // The margin is 8 dp in pixels, for example 24 px at density 3, counted from the right
            // edge and from the chosen bottom line.
            canvas.translate(photoWidth - drawWidth - margin, heightForPosition - drawHeight - margin);
            // Scaling by ratio after the translate draws the bitmap at exactly drawWidth x
            // drawHeight.
            canvas.scale(Math.max(0.01f, ratio), Math.max(0.01f, ratio));
            
            canvas.drawBitmap(brandLogoBitmap, 0, 0, paint);
            canvas.restore();
        } catch (Exception ignored) {}
    }

    /**
     * The loader is chosen by prefix. Any failure, including a connect or read timeout of 2 s
     * each, returns null and the logo is skipped. The drawing paths call this, so a remote logo is
     * fetched on whatever thread is drawing.
     */
    private Bitmap loadBrandLogoBitmap(String src) {
        try {
            if (src.startsWith("http://") || src.startsWith("https://")) {
                HttpURLConnection conn = (HttpURLConnection) new URL(src).openConnection();
                conn.setConnectTimeout(2000); conn.setReadTimeout(2000);
                conn.connect();
                try (InputStream is = conn.getInputStream()) { return BitmapFactory.decodeStream(is); }
            } else if (src.startsWith("file://")) {
                // The scheme is stripped to get a plain filesystem path.
                return BitmapFactory.decodeFile(src.replace("file://", ""));
            } else {
                return BitmapFactory.decodeFile(src);
            }
        } catch (Exception e) { return null; }
    }

    /**
     * 获取优化后的相机画面Bitmap
     * 尺寸不变时复用同一个Bitmap实例，减少内存分配和GC压力
     * 
     * @param width 目标宽度
     * @param height 目标高度
     * @return 相机Bitmap
     */
    private Bitmap getOptimizedCameraBitmap(int width, int height) {
        // Two paths. When the reused bitmap already has the wanted size, the current frame is
        // copied at native size and scaled into it. Otherwise a new bitmap is copied directly at
        // the wanted size and replaces the old one.
        try {
            if (!textureView.isAvailable()) {
                return null;
            }

            // 尺寸未变化时，将当前画面绘制到复用的Bitmap中
            if (reusableCameraBitmap != null && !reusableCameraBitmap.isRecycled() &&
                reusableCameraBitmap.getWidth() == width && reusableCameraBitmap.getHeight() == height) {
                Canvas tempCanvas = new Canvas(reusableCameraBitmap);
                // The native-size copy is a new allocation each frame too; it is recycled right
                // after being drawn into the reused bitmap.
                Bitmap textureBitmap = getTextureViewBitmapOnUiThread(false, 0, 0);
                if (textureBitmap != null) {
                    tempCanvas.drawBitmap(textureBitmap, null, new Rect(0, 0, width, height), null);
                    textureBitmap.recycle(); // 销毁临时Bitmap
                    return reusableCameraBitmap;
                }
            }

            // 首次获取、尺寸变化或复用失败时，按指定尺寸获取新Bitmap并替换旧的
            Bitmap newBitmap = getTextureViewBitmapOnUiThread(true, width, height);
            if (newBitmap != null) {
                // The old bitmap is recycled only once a replacement exists, so a failed copy
                // keeps the previous frame for reuse.
                if (reusableCameraBitmap != null && !reusableCameraBitmap.isRecycled()) {
                    reusableCameraBitmap.recycle();
                }
                reusableCameraBitmap = newBitmap;
                return newBitmap;
            }

            return null;
        } catch (Exception e) {
            Log.e("WatermarkRecorderView", "❌ 获取优化相机Bitmap失败", e);
            return null;
        }
    }

    /**
     * 在主线程获取TextureView的Bitmap，避免跨线程问题，防止卡死
     * @param useSize 是否按指定尺寸获取
     * @param width 目标宽度
     * @param height 目标高度
     * @return 相机画面Bitmap
     */
    private Bitmap getTextureViewBitmapOnUiThread(boolean useSize, int width, int height) {
        // The TextureView is copied on the UI thread: directly when already there, otherwise by a
        // post with a 120 ms wait. On timeout the return value is whatever the UI task had stored,
        // usually null, and the paint loop draws only the black background for that frame.
        if (textureView == null) {
            return null;
        }

        // 当前线程即为主线程，直接获取
        if (Looper.myLooper() == Looper.getMainLooper()) {
            try {
                // useSize picks getBitmap(width, height), which scales during the copy, over the
                // view's native size.
                return useSize ? textureView.getBitmap(width, height) : textureView.getBitmap();
            } catch (Exception e) {
                Log.w("WatermarkRecorderView", "⚠️ 主线程获取TextureView Bitmap失败", e);
                return null;
            }
        }

        // 跨线程：post到主线程并等待有限时间，防止卡死
        final AtomicReference<Bitmap> result = new AtomicReference<>(null);
        final CountDownLatch latch = new CountDownLatch(1);
        try {
            textureView.post(() -> {
                try {
                    result.set(useSize ? textureView.getBitmap(width, height) : textureView.getBitmap());
                } catch (Exception e) {
                    Log.w("WatermarkRecorderView", "⚠️ UI线程获取TextureView Bitmap失败", e);
                } finally {
                    // Counted down in finally, so a failed copy still wakes the waiting thread
                    // right away.
                    latch.countDown();
                }
            });
            // 最多等待120ms，避免阻塞绘制循环
            if (!latch.await(120, TimeUnit.MILLISECONDS)) {
                Log.w("WatermarkRecorderView", "⚠️ 获取TextureView Bitmap超时");
            }
        } catch (Exception e) {
            Log.w("WatermarkRecorderView", "⚠️ 跨线程获取TextureView Bitmap时异常", e);
        }

        // The AtomicReference makes the UI thread's write visible to this thread after the latch.
        return result.get();
    }

    /**
     * 优化的水印绘制方法：优先用缓存 Bitmap 合成，缓存未就绪时直接绘制水印视图
     */
    private void drawOptimizedWatermarkOverlay(Canvas canvas) {
        // Places the watermark in the coordinate space of the rotated preview, then scales that
        // space onto the encoder canvas. A 1080x2340 preview at 90° gives a 2340x1080 space; on a
        // 1920x1080 canvas scaleX ≈ 0.82 and scaleY = 1.0.
        View watermarkView = getWatermarkView();
        if (watermarkView == null || watermarkView.getVisibility() != VISIBLE) {
            return;
        }
        
        // 确保水印视图布局尺寸有效
        ensureWatermarkViewLayout(watermarkView);
        
        // 计算旋转后的视图尺寸（宽高交换）
        boolean isRotated = Math.abs(degrees) == 90f;
        // Without a TextureView the canvas itself is used as the reference, which makes both
        // scales 1.
        int viewWidth = textureView != null ? textureView.getWidth() : canvas.getWidth();
        int viewHeight = textureView != null ? textureView.getHeight() : canvas.getHeight();
        int rotatedWidth = isRotated ? viewHeight : viewWidth;
        int rotatedHeight = isRotated ? viewWidth : viewHeight;
        
        if (rotatedWidth <= 0 || rotatedHeight <= 0) {
            return;
        }
        
        int wmWidth = watermarkView.getMeasuredWidth();
        int wmHeight = watermarkView.getMeasuredHeight();
        if (wmWidth <= 0 || wmHeight <= 0) {
            return;
        }
        
        // 计算从旋转坐标系到屏幕坐标系的缩放系数
        float scaleX = canvas.getWidth() / (float)rotatedWidth;
        // X and Y are scaled independently, so a preview whose aspect ratio differs from the
        // encoder's stretches the watermark to match the stretched frame.
        float scaleY = canvas.getHeight() / (float)rotatedHeight;
        
        // 计算水印位置（使用统一布局逻辑）
        float[] position = WatermarkLayout.calculateWatermarkPositionForScreen(
                getResources(), watermarkMarginX, watermarkMarginY, degrees,
                rotatedWidth, rotatedHeight, wmWidth, wmHeight);

        // 缓存更新循环未运行时，在此兜底拉起
        if (!isWatermarkCacheRunning) {
            // The encoder path relies on the cache, so the UI-side updater is started again here
            // if something stopped it.
            startWatermarkCacheUpdater();
        }

        // Only the front reference is read while holding the lock; drawing happens after it is
        // released.
        final Bitmap cached;
        synchronized (watermarkCacheLock) {
            cached = watermarkCacheFront;
        }

        if (cached != null && !cached.isRecycled()) {
            canvas.save();
            canvas.scale(scaleX, scaleY);
            // Order: scale to the canvas, move to the computed position, then rotate about the
            // watermark's centre, the same way the view appears on screen.
            canvas.translate(position[0], position[1]);
            // 与视图绘制一致：旋转围绕水印视图中心
            if (position[2] != 0f) {
                // Position index 2 holds the rotation angle; 0 means no rotation.
                canvas.rotate(position[2], wmWidth / 2.0f, wmHeight / 2.0f);
            }
            Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG);
            canvas.drawBitmap(cached, 0f, 0f, paint);
            canvas.restore();
        } else {
            // 缓存未就绪时：直接绘制一次水印视图（缓存随后自动刷新）
            canvas.save();
            // Fallback when no front buffer exists yet, for example on the first frames before the
            // updater has swapped; the view is drawn with the same transform.
            canvas.scale(scaleX, scaleY);
            canvas.translate(position[0], position[1]);
            if (position[2] != 0f) {
                canvas.rotate(position[2], wmWidth / 2.0f, wmHeight / 2.0f);
            }
            watermarkView.draw(canvas);
            canvas.restore();
        }
    }
    
    /**
     * 确保水印视图布局尺寸有效
     */
    private void ensureWatermarkViewLayout(View watermarkView) {
        // Forces measure and layout only when the view has no size or has a layout request
        // pending; otherwise the layout from React Native is kept. With explicit bounds the view
        // may come out smaller (AT_MOST); without them it gets exactly 200x80 px.
        if (watermarkView.getMeasuredWidth() <= 0 || watermarkView.getMeasuredHeight() <= 0 || watermarkView.isLayoutRequested()) {
            int targetWidth = (int) watermarkWidth;
            int targetHeight = (int) watermarkHeight;
            
            if (targetWidth > 0 && targetHeight > 0) {
                // 有明确的期望尺寸，强制布局
                watermarkView.measure(
                    MeasureSpec.makeMeasureSpec(targetWidth, MeasureSpec.AT_MOST),
                    MeasureSpec.makeMeasureSpec(targetHeight, MeasureSpec.AT_MOST)
                );
                // Laid out at the origin, because the drawing code positions it with a canvas
                // translate.
                watermarkView.layout(0, 0, watermarkView.getMeasuredWidth(), watermarkView.getMeasuredHeight());
                Log.d("WatermarkRecorderView", String.format("🔧 强制布局水印视图 - 父视图: %dx%d, 水印: %dx%d", 
                    targetWidth, targetHeight, watermarkView.getMeasuredWidth(), watermarkView.getMeasuredHeight()));
            } else {
                // 使用默认尺寸
                int defaultWidth = 200;
                int defaultHeight = 80;
                watermarkView.measure(
                    MeasureSpec.makeMeasureSpec(defaultWidth, MeasureSpec.EXACTLY),
                    MeasureSpec.makeMeasureSpec(defaultHeight, MeasureSpec.EXACTLY)
                );
                watermarkView.layout(0, 0, defaultWidth, defaultHeight);
                Log.d("WatermarkRecorderView", String.format("🔧 使用默认尺寸布局水印视图: %dx%d", defaultWidth, defaultHeight));
            }
        }
    }
    
    /**
     * 捕获水印 Bitmap（用于拍照时合并到照片中）
     *
     * 在 UI 线程确保布局并标记重绘，下一帧绘制到 Bitmap；等待超时则走同步兜底捕获。
     * 
     * @return 水印 Bitmap，如果失败返回 null
     */
    private Bitmap captureWatermarkBitmapForPhoto(View watermarkView) {
        // Called on the camera thread by takePhoto. The work runs on the UI thread while this
        // thread waits up to 200 ms; on timeout a simpler fallback gets another 100 ms, so the
        // caller can block for about 300 ms.
        if (watermarkView == null || watermarkView.getVisibility() != VISIBLE) {
            Log.w("WatermarkRecorderView", "📸 [捕获水印] 水印视图不可用，跳过");
            return null;
        }

        // One-element array used as a holder that the UI thread writes and this thread reads after
        // the latch.
        final Bitmap[] outBitmap = new Bitmap[1];

        CountDownLatch latch = new CountDownLatch(1);
        watermarkView.post(() -> {
            try {
                // 先确保布局有效
                ensureWatermarkViewLayout(watermarkView);
                int width = watermarkView.getMeasuredWidth();
                int height = watermarkView.getMeasuredHeight();
                
                if (width <= 0 || height <= 0) {
                    Log.w("WatermarkRecorderView", "📸 [捕获水印] 视图尺寸无效: " + width + "x" + height);
                    // Zero size: released at once and null is returned.
                    latch.countDown();
                    return;
                }
                
                Log.d("WatermarkRecorderView", String.format("📸 [捕获水印] 开始捕获，视图尺寸: %dx%d", width, height));
                
                // 递归 invalidate，确保所有层级都被标记重绘
                invalidateViewHierarchy(watermarkView);
                
                // 等待一帧渲染完成
                watermarkView.postOnAnimation(() -> {
                    // Runs on the next animation frame after the invalidate, when the view has
                    // redrawn with current content.
                    try {
                        int finalWidth = watermarkView.getMeasuredWidth();
                        int finalHeight = watermarkView.getMeasuredHeight();
                        
                        if (finalWidth <= 0 || finalHeight <= 0) {
                            Log.w("WatermarkRecorderView", "📸 [捕获水印] 动画帧回调时尺寸无效");
                            // This return still passes through finally, which releases the latch.
                            return;
                        }
                        
                        // A new bitmap on every call; the caller owns it and recycles it.
                        Bitmap wmBitmap = Bitmap.createBitmap(finalWidth, finalHeight, Bitmap.Config.ARGB_8888);
                        Canvas wmCanvas = new Canvas(wmBitmap);
                        
                        // 绘制前清空为透明背景
                        wmCanvas.drawColor(Color.TRANSPARENT, PorterDuff.Mode.CLEAR);
                        
                        watermarkView.draw(wmCanvas);
                        outBitmap[0] = wmBitmap;
                        Log.d("WatermarkRecorderView", String.format("📸 [捕获水印] ✅ 成功捕获水印 Bitmap: %dx%d", 
                            finalWidth, finalHeight));
                    } catch (Exception e) {
                        Log.e("WatermarkRecorderView", "📸 [捕获水印] 绘制 Bitmap 失败", e);
                    } finally {
                        latch.countDown();
                    }
                });
            } catch (Exception e) {
                Log.e("WatermarkRecorderView", "📸 [捕获水印] UI线程操作异常", e);
                latch.countDown();
            }
        });

        try {
            // 等待捕获完成，最多等待200ms
            if (!latch.await(200, TimeUnit.MILLISECONDS)) {
                Log.w("WatermarkRecorderView", "📸 [捕获水印] ⚠️ postOnAnimation 超时，尝试同步捕获兜底");
                // The direct fallback draws without waiting for a frame.
                captureWatermarkBitmapFallback(watermarkView, outBitmap);
            }
        } catch (InterruptedException e) {
            Log.w("WatermarkRecorderView", "📸 [捕获水印] 等待被中断", e);
            Thread.currentThread().interrupt();
        }

        if (outBitmap[0] != null) {
            Log.d("WatermarkRecorderView", String.format("📸 [捕获水印] 最终结果: %dx%d", 
                outBitmap[0].getWidth(), outBitmap[0].getHeight()));
        } else {
            Log.w("WatermarkRecorderView", "📸 [捕获水印] ⚠️ 所有捕获方式均失败");
        }
        return outBitmap[0];
    }

    /**
     * 备用捕获方式，用于 postOnAnimation 超时的情况
     */
    private void captureWatermarkBitmapFallback(View watermarkView, final Bitmap[] outBitmap) {
        // Draws without waiting for an animation frame. The early return for zero size still
        // releases the latch through finally, and the wait is capped at 100 ms.
        CountDownLatch latch = new CountDownLatch(1);
        watermarkView.post(() -> {
            try {
                int width = watermarkView.getMeasuredWidth();
                int height = watermarkView.getMeasuredHeight();
                if (width <= 0 || height <= 0) {
                    return;
                }
                Bitmap wmBitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
                Canvas wmCanvas = new Canvas(wmBitmap);
                wmCanvas.drawColor(Color.TRANSPARENT, PorterDuff.Mode.CLEAR);
                watermarkView.draw(wmCanvas);
                outBitmap[0] = wmBitmap;
                Log.d("WatermarkRecorderView", String.format("📸 [捕获水印] 兜底捕获成功: %dx%d", width, height));
            } catch (Exception e) {
                Log.e("WatermarkRecorderView", "📸 [捕获水印] 兜底捕获失败", e);
            } finally {
                latch.countDown();
            }
        });
        try {
            latch.await(100, TimeUnit.MILLISECONDS);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }

    /**
     * 递归调用 invalidate，保证嵌套布局的子视图也被标记重绘
     */
    private void invalidateViewHierarchy(View view) {
        // Invalidates the view and then each descendant, recursing through nested ViewGroups.
        if (view == null) {
            return;
        }
        view.invalidate();
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                View child = group.getChildAt(i);
                if (child != null) {
                    invalidateViewHierarchy(child);
                }
            }
        }
    }
    
    /**
     * 按最大频率限制，在 UI 线程更新缓存
     */
    private void maybeUpdateWatermarkCacheOnUi(final View wmView) {
        // Throttled refresh, at most once every 300 ms (about 3.3 per second). The timestamp is
        // taken when the refresh is scheduled, so a posted refresh that later fails still counts.
        try {
            int width = wmView.getMeasuredWidth();
            int height = wmView.getMeasuredHeight();
            if (width <= 0 || height <= 0) {
                return;
            }
            long now = SystemClock.uptimeMillis();
            // Calls inside the interval return at once, for example a second call 120 ms after the
            // first.
            if (now - lastWatermarkCacheUpdateMs < WATERMARK_CACHE_INTERVAL_MS) return; // 限制 3.33fps 更新频率
            lastWatermarkCacheUpdateMs = now;
            
            wmView.post(() -> {
                try {
                    updateWatermarkCacheOnUi(wmView);
                } catch (Exception e) {
                    Log.w("WatermarkRecorderView", "⚠️ 更新水印缓存失败", e);
                }
            });
        } catch (Exception e) {
            Log.w("WatermarkRecorderView", "⚠️ 调度水印缓存更新失败", e);
        }
    }
    
    /**
     * 在 UI 线程更新缓存（双缓冲翻转）
     */
    private void updateWatermarkCacheOnUi(View wmView) {
        // UI-thread double-buffer refresh with the same steps as forceUpdateWatermarkCacheOnUi,
        // except that it also asks for a redraw of the view on the next frame and leaves the
        // throttle timestamp alone.
        if (wmView.getMeasuredWidth() <= 0 || wmView.getMeasuredHeight() <= 0) {
            return;
        }
        
        int w = wmView.getMeasuredWidth();
        int h = wmView.getMeasuredHeight();
        final Bitmap backCopy;
        
        synchronized (watermarkCacheLock) {
            // The buffer is created again when the size no longer matches, so a resized watermark
            // gets a fitting bitmap.
            if (watermarkCacheBack == null || watermarkCacheBack.isRecycled() || 
                watermarkCacheBack.getWidth() != w || watermarkCacheBack.getHeight() != h) {
                if (watermarkCacheBack != null && !watermarkCacheBack.isRecycled()) {
                    watermarkCacheBack.recycle();
                }
                watermarkCacheBack = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
            }
            backCopy = watermarkCacheBack;
        }
        
        if (backCopy != null && !backCopy.isRecycled()) {
            // 标记水印视图在下一帧重绘
            wmView.postInvalidateOnAnimation();
            // Drawn into the back buffer outside the lock; readers only ever take the front.
            Canvas canvas = new Canvas(backCopy);
            canvas.drawColor(Color.TRANSPARENT, PorterDuff.Mode.CLEAR);
            wmView.draw(canvas);
            
            synchronized (watermarkCacheLock) {
                // 交换 front/back
                Bitmap oldFront = watermarkCacheFront;
                // Swap under the lock: readers see either the old front or the new one, never a
                // null.
                watermarkCacheFront = watermarkCacheBack;
                watermarkCacheBack = oldFront;
            }
        }
    }
    
    /**
     * 同步刷新水印缓存（在短时间内强制至少更新一次）
     */
    private void updateWatermarkCacheSync(final View wmView) {
        // Blocking variant for the photo paths: one UI-thread layout and redraw capped at 80 ms.
        // On timeout, or when interrupted (the interrupt is not passed on), the front buffer may
        // still hold the older image.
        try {
            CountDownLatch latch = new CountDownLatch(1);
            wmView.post(() -> {
                try {
                    ensureWatermarkViewLayout(wmView);
                    updateWatermarkCacheOnUi(wmView);
                } catch (Exception e) {
                    Log.w("WatermarkRecorderView", "⚠️ 同步刷新水印缓存失败", e);
                } finally {
                    latch.countDown();
                }
            });
            // 等待最多80ms
            try { latch.await(80, java.util.concurrent.TimeUnit.MILLISECONDS); } catch (InterruptedException ignored) {}
        } catch (Exception e) {
            Log.w("WatermarkRecorderView", "⚠️ 调度同步刷新水印缓存失败", e);
        }
    }
    
    /**
     * 启动水印缓存更新循环（每帧通过 postOnAnimation 调度）
     */
    private void startWatermarkCacheUpdater() {
        // Starts a loop that draws the watermark view into the cache on every animation frame
        // until isWatermarkCacheRunning is cleared. It is started from the camera thread as well
        // as the UI thread, and the flag makes a second start a no-op.
        try {
            if (isWatermarkCacheRunning) {
                return;
            }
            // Set before anything is posted, so two callers racing here do not both start a loop.
            isWatermarkCacheRunning = true;
            watermarkCacheUpdater = new Runnable() {
                @Override
                public void run() {
                    try {
                        // A callback already queued when the loop stops ends here without drawing.
                        if (!isWatermarkCacheRunning) return;
                        
                        View wv = getWatermarkView();
                        if (wv != null && wv.getVisibility() == VISIBLE) {
                            // Layout is forced first so a view that has never been measured still
                            // yields a bitmap.
                            ensureWatermarkViewLayout(wv);
                            updateWatermarkCacheOnUi(wv);
                        }
                        
                    } catch (Exception e) {
                        Log.w("WatermarkRecorderView", "⚠️ 水印缓存循环异常", e);
                    } finally {
                        // 循环更新：每帧通过postOnAnimation调度下一次
                        if (isWatermarkCacheRunning) {
                            // Posts again on the watermark view if present, else on this view;
                            // stopWatermarkCacheUpdater removes callbacks from both for that
                            // reason.
                            View wv = getWatermarkView();
                            (wv != null ? wv : WatermarkRecorderView.this)
                                .postOnAnimation(this);
                        }
                    }
                }
            };
            
            // 启动循环
            View wv = getWatermarkView();
            (wv != null ? wv : this).postOnAnimation(watermarkCacheUpdater);
            Log.d("WatermarkRecorderView", "🖼️ 水印缓存更新循环已启动");
        } catch (Exception e) {
            Log.w("WatermarkRecorderView", "⚠️ 启动水印缓存更新循环失败", e);
        }
    }
    
    /**
     * 停止水印缓存更新循环
     */
    private void stopWatermarkCacheUpdater() {
        // 先标记停止，阻止新的 postOnAnimation
        isWatermarkCacheRunning = false;
        
        // The flag is already false, so a callback running right now sees it and does not post
        // again. Queued callbacks are removed from both views they could sit on.
        try {
            View wv = getWatermarkView();
            if (wv != null && watermarkCacheUpdater != null) {
                wv.removeCallbacks(watermarkCacheUpdater);
            }
            if (watermarkCacheUpdater != null) {
                removeCallbacks(watermarkCacheUpdater);
            }
        } catch (Exception e) {
            Log.w("WatermarkRecorderView", "⚠️ 停止水印缓存更新器时异常: " + e.getMessage());
        }
        
        // Dropped so a later start creates a new loop.
        watermarkCacheUpdater = null;
    }
    
    /**
     * 释放水印缓存（回收双缓冲 Bitmap）
     */
    private void releaseWatermarkCache() {
        // Recycles both buffers under the lock and resets the throttle timestamp, so the next
        // throttled refresh runs at once.
        synchronized (watermarkCacheLock) {
            if (watermarkCacheFront != null && !watermarkCacheFront.isRecycled()) {
                try { 
                    watermarkCacheFront.recycle(); 
                } catch (Exception ignored) { }
            }
            if (watermarkCacheBack != null && !watermarkCacheBack.isRecycled()) {
                try { 
                    watermarkCacheBack.recycle(); 
                } catch (Exception ignored) { }
            }
            watermarkCacheFront = null;
            watermarkCacheBack = null;
            lastWatermarkCacheUpdateMs = 0L;
        }
    }
    
    /**
     * 设置闪光灯模式
     */
    public void setFlashMode(String flashMode) {
        // Modes are handled elsewhere: "open" is the torch, "on" flashes for photos, "auto"
        // flashes when the last luma sample was dark, and any other value means off. Monitoring
        // for auto is enabled before the unchanged-mode check, so sending "auto" again still turns
        // it on.
        if (flashMode == null) {
            Log.w("WatermarkRecorderView", "⚠️ flashMode为null，跳过设置");
            return;
        }
        
        // 自动闪光灯模式（或已启用亮度监测时的关闭模式）下，启用预览亮度监测
        if ("auto".equals(flashMode) || ("off".equals(flashMode) && enablePreviewLuma)) {
            // Enabling the flag here lets onOpened start the monitor for the next open as well.
            enablePreviewLuma = true;
            ensurePreviewLumaMonitor();
        }
        
        // 模式未变化时跳过
        if (this.flashMode.equals(flashMode)) {
            Log.d("WatermarkRecorderView", "🔦 闪光灯模式未变化，跳过设置: " + flashMode);
            return;
        }
        
        this.flashMode = flashMode;
        Log.d("WatermarkRecorderView", "🔦 设置闪光灯模式: " + flashMode);
        // Stored as pending and applied by the debounced parameter pass, which writes the builder
        // and resubmits once.
        pendingFlashMode = flashMode;
        
        // 延迟更新（确保所有参数设置完成后再统一应用）
        scheduleParameterUpdate();
    }
    
    
    /**
     * 后台/熄屏：强制关闭闪光灯。
     *
     * <p>仅在当前为"on"/"open"时处理：将模式置为"off"，清空挂起的闪光请求，
     * 并在后台线程重新应用闪光灯参数。</p>
     */
    public void turnOffFlashForBackground() {
        // 仅当当前处于闪光输出模式时才处理
        if (!"on".equals(flashMode) && !"open".equals(flashMode)) {
            return;
        }
        Log.d("WatermarkRecorderView", "🔦 息屏/后台：强制关闭闪光灯");

        // 清空挂起的闪光请求
        flashMode = "off";
        // Dropping the pending value stops a debounced apply already queued from turning the torch
        // back on after this.
        pendingFlashMode = null;

        if (backgroundHandler != null && isHandlerValid(backgroundHandler)) {
            // updateFlashMode writes FLASH_MODE_OFF from the new mode and resubmits; it runs on
            // the camera thread.
            backgroundHandler.post(() -> {
                try {
                    // 通过统一路径应用闪光灯参数
                    updateFlashMode();
                } catch (Exception e) {
                    Log.e("WatermarkRecorderView", "❌ 息屏/后台关闭闪光灯失败", e);
                }
            });
        }
    }
    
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
        // 参数验证
        if (cameraPosition == null) {
            Log.w(TAG, "⚠️ cameraPosition为null，跳过设置");
            return;
        }
        
        // 状态检查 - 录制时不允许切换摄像头
        if (isRecording) {
            Log.w(TAG, "⚠️ 正在录制中，无法切换摄像头");
            return;
        }
        
        // 状态检查 - 防止重复切换
        if (isSwitchingCamera) {
            Log.w(TAG, "⚠️ 正在切换镜头中，请稍后再试");
            return;
        }
        
        // 检查是否需要切换（避免不必要的操作）
        if (this.cameraPosition.equals(cameraPosition)) {
            Log.d(TAG, "📷 摄像头位置未变化，跳过设置: " + cameraPosition);
            return;
        }
        
        // 更新状态变量
        this.cameraPosition = cameraPosition;
        // The field changes before any reopen, so getCameraId uses the new side at whatever open
        // comes next.
        Log.d(TAG, "📷 设置摄像头位置: " + cameraPosition);
        
        // 检查摄像头激活状态
        if (!isActive) {
            // 摄像头未激活时，只保存设置，不执行实际操作
            Log.d(TAG, "📷 相机未激活，摄像头位置将在激活时应用");
            // Inactive: only stored; the next openCamera reads cameraPosition through getCameraId.
            return;
        }
        
        // 摄像头已激活，执行切换
        isSwitchingCamera = true;
        
        // 确保后台线程已启动
        if (backgroundHandler == null) {
            Log.d(TAG, "🔄 后台Handler未初始化，先启动后台线程");
            try {
                startBackgroundThread();
                // 如果启动失败，直接返回
                if (backgroundHandler == null) {
                    Log.e(TAG, "❌ 后台线程启动失败，无法切换摄像头");
                    // Each early exit after the flag is raised lowers it again; a flag left raised
                    // would refuse every later switch.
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
            // reopenCamera lowers isSwitchingCamera in its posted task, or at once when the
            // restart budget refuses the switch.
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
            // Values outside 0.1–10 are rejected outright rather than clamped.
            Log.w(TAG, "⚠️ 缩放值超出范围，跳过设置: " + zoom);
            return;
        }
        
        // 避免重复设置相同的值
        if (Math.abs(this.zoom - zoom) < 0.01f) {
            // Differences under 0.01 are ignored, for example 2.004 after 2.0.
            Log.d(TAG, "🔍 跳过设置缩放值: " + this.zoom + ", zoom: " + zoom);
            return;
        }
        
        // The field is updated now, so startPreview uses it even if the debounced apply finds no
        // session.
        this.zoom = zoom;
        Log.d(TAG, "🔍 设置缩放: " + zoom);
        
        // 记录待更新的缩放值并调度参数更新
        pendingZoom = zoom;
        scheduleParameterUpdate();
    }

    public void setBrandLogo(String brandLogo) {
        // The cached bitmap is dropped so the next draw loads the new source.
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
        // When true, takePhoto saves only the unwatermarked image and returns before the watermark
        // and logo are drawn.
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
        // Mirror matrix: scale x by −1, then shift right by the width, so a pixel at x lands at
        // width − x; in a 100-wide bitmap x = 10 ends up near 90. A new bitmap is returned, and
        // the caller still owns the source.
        if (source == null || source.isRecycled()) return null;
        Matrix matrix = new Matrix();
        matrix.preScale(-1, 1);
        matrix.postTranslate(source.getWidth(), 0);
        // getConfig returns null for some bitmap formats, so ARGB_8888 is used for the copy in
        // that case.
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
            
            if (isActive && cameraDevice != null) {
                // 相机已激活，需要重新打开以应用广角设置
                Log.d(TAG, "📐 广角设置已变化，重新打开相机以应用新设置");
                
                // 确保后台线程存活
                if (backgroundHandler == null) {
                    Log.d(TAG, "🔄 后台Handler未初始化，重新启动后台线程");
                    startBackgroundThread();
                }
                
                // Flash and zoom are queued again so the new session gets them; HDR and night
                // values are discarded.
                pendingFlashMode = flashMode;
                pendingZoom = zoom;
                pendingHdr = null;
                pendingNightMode = null;
                
                // 广角模式下设置最小缩放倍率
                if (enableWideAngle) {
                    // Reads the current camera's range, before the reopen may switch to an
                    // ultra-wide lens; onOpened repeats this for the new camera.
                    float minZoomRatio = getMinSupportedZoomRatioSafe();
                    this.zoom = minZoomRatio;
                    this.pendingZoom = minZoomRatio;
                    Log.d(TAG, "📐 广角模式：预设最小缩放倍率为 " + minZoomRatio);
                }
                
                // The lens choice in getCameraId depends on enableWideAngle, so a full reopen is
                // needed rather than a request update.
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
        // Creates the monitor once, with a listener that forwards each reading to JS as onLuma and
        // keeps isDark for auto flash in takePhoto. Every call pushes the interval, threshold and
        // enabled state again.
        Log.d(TAG, "💡 确保预览明暗监控 ");
        if (previewLumaMonitor == null) {
            previewLumaMonitor = new PreviewLumaMonitor((ev100, level, isDark) -> {
                try {
                    WritableMap payload = Arguments.createMap();
                    payload.putDouble("ev100", ev100);
                    payload.putDouble("level", level);
                    payload.putBoolean("isDark", isDark);
                    sendEvent("onLuma", payload);
                    // The last reading wins: in auto mode takePhoto flashes exactly when the most
                    // recent sample was dark.
                    this.lastIsDark = isDark;
                } catch (Exception e) {
                    Log.w(TAG, "⚠️ 发送 onLuma 事件失败", e);
                }
            });
        }
        previewLumaMonitor.setSampleIntervalMs(lumaSampleIntervalMs);
        previewLumaMonitor.setDarkEvThreshold(lumaDarkEvThreshold);
        if (previewLumaMonitor != null) {
            previewLumaMonitor.setEnabled(enablePreviewLuma);
        }
    }

    public void setEnablePreviewLuma(boolean enable) {
        // Turning monitoring off only disables an existing monitor; lastIsDark keeps its last
        // value.
        this.enablePreviewLuma = enable;
        Log.d(TAG, "💡 预览明暗监控开关: " + enable);
        if (enable) {
            ensurePreviewLumaMonitor();
        }
        if (previewLumaMonitor != null) {
            previewLumaMonitor.setEnabled(enable);
        }
    }

    public void setLumaSampleIntervalMs(int ms) {
        // Clamped to 50–2000 ms, so 10 becomes 50 and 5000 becomes 2000.
        int clamped = Math.max(50, Math.min(2000, ms)); // 2s 上限
        this.lumaSampleIntervalMs = clamped;
        Log.d(TAG, "💡 明暗采样间隔(ms): " + clamped);
        if (previewLumaMonitor != null) {
            previewLumaMonitor.setSampleIntervalMs(clamped);
        }
    }

    public void setLumaDarkEvThreshold(float threshold) {
        // Stored for monitors created later as well as passed to the current one.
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
        // A missing key keeps the previous margin; a null map changes nothing.
        if (watermarkMargin != null) {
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
        // Read only by ensureWatermarkViewLayout, when the watermark view needs measuring.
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
        // Takes effect on the next drawn frame and the next photo; the encoder size and rotation
        // metadata are fixed when a recording starts.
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

        // Missing or non-positive sizes are ignored and the previous resolution stays.
        if (w > 0 && h > 0) {
            this.resolution = new Size(w, h);
            // videoSize has to follow, because createCaptureSession sizes the preview buffer and
            // setupMediaEncoder sizes the encoder from it; openCamera also sets it from
            // resolution.
            this.videoSize = this.resolution;  // 同步给 videoSize
            Log.d(TAG, "🖼️ 设置分辨率: " + w + "x" + h);

            // 若已激活且不在录制，立即生效
            if (isActive && cameraDevice != null && !isRecording) {
                // Reopens so the preview buffer takes the new size. During a recording the value
                // is only stored.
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
        this.isActive = active;
        if (active) {
            // 启动后台线程
            if (backgroundHandler == null) {
                // The thread may have been stopped by an earlier onDetachedFromWindow.
                Log.d(TAG, "🔄 后台Handler未初始化，重新启动后台线程");
                startBackgroundThread();
            }
            
            // 打开相机
            if (cameraDevice == null) {
                Log.d(TAG, "✅ 激活相机，开始打开相机");
                if (textureView != null && textureView.isAvailable()) {
                    Log.d(TAG, "✅ TextureView已可用，立即打开相机");
                    // The surface is already there, so nothing else would trigger the open.
                    openCamera();
                } else {
                    // The open then waits for onSurfaceTextureAvailable, which checks isActive.
                    Log.d(TAG, "⚠️ TextureView尚未可用，等待onSurfaceTextureAvailable回调");
                }
            } else {
                Log.d(TAG, "⚠️ 相机已经打开，无需重复操作");
            }
            setKeepScreenAwake(true);
        } else {
            // 关闭相机
            if (cameraDevice != null) {
                Log.d(TAG, "✅ 停用相机，开始关闭相机");
                // Closing during a recording also tears the recording down through closeCamera.
                closeCamera();
            } else {
                Log.d(TAG, "⚠️ 相机已经关闭，无需重复操作");
            }
            setKeepScreenAwake(false);
        }
    }

    /**
     * Tap to focus, with x and y in dp relative to the preview. On the camera thread it maps the
     * point to sensor coordinates, sets one AF/AE/AWB region there, cancels and restarts AF, and
     * once the trigger completes marks focus locked; captureCallback later unlocks it when the
     * scene changes.
     */
    public void focus(float x, float y) {
        if (!isActive) {
            Log.w("WatermarkRecorderView", "⚠️ 相机未激活，无法聚焦");
            return;
        }

        if (cameraDevice == null || captureSession == null || captureRequestBuilder == null) {
            Log.w("WatermarkRecorderView", "⚠️ 相机设备或会话不可用，无法聚焦");
            return;
        }

        Log.d("WatermarkRecorderView", "🎯 开始聚焦处理 - 输入坐标(dp): (" + x + ", " + y + ")");
        
        // 确保在后台线程中执行
        if (backgroundHandler == null) {
            Log.e("WatermarkRecorderView", "❌ 后台Handler未初始化，无法执行聚焦操作");
            return;
        }
        
        backgroundHandler.post(() -> {
            try {
                CameraCharacteristics characteristics = cameraManager.getCameraCharacteristics(cameraId);

                // 检查是否支持区域设置
                Integer maxAfRegions = characteristics.get(CameraCharacteristics.CONTROL_MAX_REGIONS_AF);
                // Regions are still computed when unsupported, but only applied where the device
                // reports support.
                if (maxAfRegions == null || maxAfRegions == 0) {
                    Log.w("WatermarkRecorderView", "⚠️ 当前设备不支持AF区域设置，使用中心对焦");
                }

                // 检查支持的AF模式
                int[] afModes = characteristics.get(CameraCharacteristics.CONTROL_AF_AVAILABLE_MODES);
                boolean supportsAuto = false;
                boolean supportsContinuousVideo = false;
                boolean supportsContinuousPicture = false;
                
                if (afModes != null) {
                    for (int mode : afModes) {
                        if (mode == CameraMetadata.CONTROL_AF_MODE_AUTO) { supportsAuto = true; }
                        if (mode == CameraMetadata.CONTROL_AF_MODE_CONTINUOUS_VIDEO) { supportsContinuousVideo = true; }
                        if (mode == CameraMetadata.CONTROL_AF_MODE_CONTINUOUS_PICTURE) { supportsContinuousPicture = true; }
                    }
                }
                
                // With none of the three AF modes available, a focus request has no effect and is
                // dropped.
                if (!supportsAuto && !supportsContinuousVideo && !supportsContinuousPicture) {
                    Log.w("WatermarkRecorderView", "⚠️ 当前设备不支持可用的AF模式");
                    return;
                }

                // 获取传感器尺寸
                Rect sensorRect = characteristics.get(CameraCharacteristics.SENSOR_INFO_ACTIVE_ARRAY_SIZE);
                if (sensorRect == null) {
                    Log.w("WatermarkRecorderView", "⚠️ 无法获取传感器尺寸信息");
                    return;
                }

                // 获取TextureView尺寸信息
                int viewWidth = textureView.getWidth();
                int viewHeight = textureView.getHeight();
                
                if (viewWidth <= 0 || viewHeight <= 0) {
                    Log.w("WatermarkRecorderView", "⚠️ TextureView尺寸无效: " + viewWidth + "x" + viewHeight);
                    return;
                }

                // 坐标转换：从屏幕坐标(dp)转换到像素坐标
                float density = getResources().getDisplayMetrics().density;
                // dp to px with a density floor of 1: x = 100 dp at density 2.75 gives 275 px,
                // then the value is clamped into the view.
                float pxX = x * Math.max(1f, density);
                float pxY = y * Math.max(1f, density);
                
                // 确保坐标在有效范围内
                pxX = Math.max(0, Math.min(pxX, viewWidth - 1));
                pxY = Math.max(0, Math.min(pxY, viewHeight - 1));

                // 获取当前缩放比例下的活动区域
                Rect activeRect = captureRequestBuilder.get(CaptureRequest.SCALER_CROP_REGION);
                // Falls back to the full active array when the builder carries no usable crop
                // region, for example when zoom goes through CONTROL_ZOOM_RATIO and no crop was
                // written here.
                if (activeRect == null || activeRect.width() <= 0 || activeRect.height() <= 0) {
                    activeRect = sensorRect;
                    Log.d("WatermarkRecorderView", "🎯 使用传感器完整区域: " + activeRect);
                }

                // 使用活动区域进行计算
                int activeWidth = activeRect.width();
                int activeHeight = activeRect.height();
                
                // 动态调整区域大小，基于活动区域大小
                int baseSize = Math.min(activeWidth, activeHeight) / 8;
                // Box side is 1/8 of the shorter active side, held to 150–300 px: 3000 → 375 →
                // 300, 1000 → 125 → 150.
                int regionSizePx = Math.max(150, Math.min(300, baseSize));
                
                // 归一化坐标计算（y轴翻转）
                float nx = pxX / Math.max(1f, viewWidth);         // [0,1]
                // y is inverted: a tap at the top of the view gives ny = 1. A tap at (270, 480) on
                // a 1080x1920 view gives nx 0.25 and ny 0.75.
                float ny = 1f - pxY / Math.max(1f, viewHeight);   // [0,1]

                // 处理屏幕方向变换
                int orientationOffset = Math.round(Math.abs(degrees) / 90f) * 90;
                // |degrees| is rounded to a quarter turn: 85 → 90, 270 → 270, −90 → 90, so
                // negative angles map like positive ones.
                if (orientationOffset >= 360) {
                    orientationOffset %= 360;
                }
                
                switch (orientationOffset) {
                    // 90°: (nx, ny) becomes (ny, 1 − nx); (0.25, 0.75) becomes (0.75, 0.75).
                    case 90:
                        // 交换坐标轴，y取反
                        float t = nx; nx = ny; ny = 1f - t; 
                        break;
                    // 270°: (nx, ny) becomes (1 − ny, nx); (0.25, 0.75) becomes (0.25, 0.25).
                    case 270:
                        // 交换坐标轴，x取反
                        float u = nx; nx = 1f - ny; ny = u; 
                        break;
                    // 180°: both axes are mirrored; (0.25, 0.75) becomes (0.75, 0.25).
                    case 180:
                        // 翻转：坐标需要旋转180度
                        nx = 1f - nx; ny = 1f - ny; 
                        break;
                    default:
                        // 原始方向，无需变换
                        break;
                }

                // 计算在传感器坐标系中的中心点（基于活动区域）
                int centerX = activeRect.left + (int)(nx * activeWidth);
                // Normalized point to active-array pixels: nx 0.25 over a 4000-wide array whose
                // left edge is 0 gives x = 1000.
                int centerY = activeRect.top + (int)(ny * activeHeight);
                
                // 计算AF区域矩形参数
                int halfWidth = regionSizePx / 2;
                int halfHeight = regionSizePx / 2;
                
                // 确保矩形在活动区域内
                int left = Math.max(activeRect.left, Math.min(activeRect.right - regionSizePx, centerX - halfWidth));
                // Each edge is clamped so the box keeps its full size and stays inside. Near the
                // left edge, centreX 50 with size 300 on a 4000-wide array gives left = max(0,
                // min(3700, −100)) = 0 and right = min(4000, max(300, 200)) = 300.
                int top = Math.max(activeRect.top, Math.min(activeRect.bottom - regionSizePx, centerY - halfHeight));
                int right = Math.min(activeRect.right, Math.max(activeRect.left + regionSizePx, centerX + halfWidth));
                int bottom = Math.min(activeRect.bottom, Math.max(activeRect.top + regionSizePx, centerY + halfHeight));
                
                // 确保矩形有效
                if (left >= right) {
                    // Fallbacks for an array narrower than the box: the box is centred on the
                    // array instead.
                    left = Math.max(activeRect.left, right - regionSizePx);
                    if (left >= right) {
                        left = activeRect.left + activeWidth / 2 - halfWidth;
                        right = activeRect.left + activeWidth / 2 + halfWidth;
                    }
                }
                if (top >= bottom) {
                    top = Math.max(activeRect.top, bottom - regionSizePx);
                    if (top >= bottom) {
                        top = activeRect.top + activeHeight / 2 - halfHeight;
                        bottom = activeRect.top + activeHeight / 2 + halfHeight;
                    }
                }
                
                // 确保矩形在活动区域范围内
                left = Math.max(activeRect.left, left);
                top = Math.max(activeRect.top, top);
                right = Math.min(activeRect.right, right);
                bottom = Math.min(activeRect.bottom, bottom);
                
                // 最终验证
                if (left >= right || top >= bottom) {
                    Log.e("WatermarkRecorderView", String.format("❌ 聚焦区域无效: left=%d, top=%d, right=%d, bottom=%d", left, top, right, bottom));
                    return;
                }

                // The same rectangle is used for AF, AE and AWB, so exposure and white balance
                // follow the tapped point too.
                Rect afRegion = new Rect(left, top, right, bottom);
                
                Log.d("WatermarkRecorderView", String.format("🎯 聚焦区域计算 - 屏幕坐标(dp): (%.1f, %.1f), 屏幕坐标(px): (%.1f, %.1f), 归一化: (%.3f, %.3f), 传感器区域: %s, 传感器中心: (%d, %d), 聚焦区域: %s, 尺寸: %dx%d", 
                    x, y, pxX, pxY, nx, ny, activeRect.toString(), centerX, centerY, afRegion.toString(), afRegion.width(), afRegion.height()));
                
                // 构建metering rectangle
                if (captureRequestBuilder != null && captureSession != null) {
                    // 设置AF区域
                    if (maxAfRegions != null && maxAfRegions > 0) {
                        // One region with the maximum weight; MeteringRectangle coordinates use
                        // the active-array system, like the crop region.
                        MeteringRectangle meteringRect = new MeteringRectangle(afRegion, MeteringRectangle.METERING_WEIGHT_MAX);
                        captureRequestBuilder.set(CaptureRequest.CONTROL_AF_REGIONS, new MeteringRectangle[]{meteringRect});
                        Log.d("WatermarkRecorderView", "✅ 已设置AF区域: " + meteringRect);
                    }

                    // 设置AE区域（曝光测光）
                    Integer maxAeRegions = characteristics.get(CameraCharacteristics.CONTROL_MAX_REGIONS_AE);
                    if (maxAeRegions != null && maxAeRegions > 0) {
                        MeteringRectangle aeRect = new MeteringRectangle(afRegion, MeteringRectangle.METERING_WEIGHT_MAX);
                        captureRequestBuilder.set(CaptureRequest.CONTROL_AE_REGIONS, new MeteringRectangle[]{aeRect});
                        Log.d("WatermarkRecorderView", "✅ 已设置AE区域");
                    }

                    // 设置AWB区域（白平衡）
                    Integer maxAwbRegions = characteristics.get(CameraCharacteristics.CONTROL_MAX_REGIONS_AWB);
                    if (maxAwbRegions != null && maxAwbRegions > 0) {
                        MeteringRectangle awbRect = new MeteringRectangle(afRegion, MeteringRectangle.METERING_WEIGHT_MAX);
                        captureRequestBuilder.set(CaptureRequest.CONTROL_AWB_REGIONS, new MeteringRectangle[]{awbRect});
                        Log.d("WatermarkRecorderView", "✅ 已设置AWB区域");
                    }

                    // 确保使用正确的AF模式
                    if (supportsAuto) {
                        // AUTO is preferred because it holds focus after a trigger; the continuous
                        // modes are used only where AUTO is missing.
                        captureRequestBuilder.set(CaptureRequest.CONTROL_AF_MODE, CameraMetadata.CONTROL_AF_MODE_AUTO);
                        Log.d("WatermarkRecorderView", "✅ 使用AF模式: AUTO");
                    } else if (supportsContinuousVideo) {
                        captureRequestBuilder.set(CaptureRequest.CONTROL_AF_MODE, CameraMetadata.CONTROL_AF_MODE_CONTINUOUS_VIDEO);
                        Log.d("WatermarkRecorderView", "✅ 使用AF模式: CONTINUOUS_VIDEO");
                    } else if (supportsContinuousPicture) {
                        captureRequestBuilder.set(CaptureRequest.CONTROL_AF_MODE, CameraMetadata.CONTROL_AF_MODE_CONTINUOUS_PICTURE);
                        Log.d("WatermarkRecorderView", "✅ 使用AF模式: CONTINUOUS_PICTURE");
                    }

                    // 先取消之前的AF状态
                    try {
                        // A running scan is cancelled first, then IDLE is put back into the
                        // repeating request so later frames do not repeat the cancel.
                        captureRequestBuilder.set(CaptureRequest.CONTROL_AF_TRIGGER, CameraMetadata.CONTROL_AF_TRIGGER_CANCEL);
                        captureSession.capture(captureRequestBuilder.build(), null, backgroundHandler);
                        // These two sleeps block the camera thread, which also delivers capture
                        // callbacks, for about 100 ms.
                        Thread.sleep(50); // 短暂等待
                        captureRequestBuilder.set(CaptureRequest.CONTROL_AF_TRIGGER, CameraMetadata.CONTROL_AF_TRIGGER_IDLE);
                        captureSession.setRepeatingRequest(captureRequestBuilder.build(), captureCallback, backgroundHandler);
                        Log.d("WatermarkRecorderView", "✅ AF已取消并复位");
                    } catch (Exception e) {
                        Log.w("WatermarkRecorderView", "⚠️ AF取消/复位失败，继续尝试聚焦", e);
                    }

                    // 触发AF开始聚焦
                    Thread.sleep(50); // 短暂等待
                    // START goes out in a single capture rather than the repeating request, so it
                    // fires once.
                    captureRequestBuilder.set(CaptureRequest.CONTROL_AF_TRIGGER, CameraMetadata.CONTROL_AF_TRIGGER_START);
                    captureSession.capture(captureRequestBuilder.build(), new CameraCaptureSession.CaptureCallback() {
                        @Override
                        public void onCaptureCompleted(CameraCaptureSession session, 
                                                     CaptureRequest request, 
                                                     TotalCaptureResult result) {
                            Log.d("WatermarkRecorderView", "✅ 聚焦请求完成");
                            
                            // 检查AF状态
                            Integer afState = result.get(CaptureResult.CONTROL_AF_STATE);
                            String stateStr;
                            if (afState != null) {
                                switch (afState) {
                                    case CaptureResult.CONTROL_AF_STATE_INACTIVE:
                                        stateStr = "INACTIVE";
                                        break;
                                    case CaptureResult.CONTROL_AF_STATE_PASSIVE_SCAN:
                                        stateStr = "PASSIVE_SCAN";
                                        break;
                                    case CaptureResult.CONTROL_AF_STATE_PASSIVE_FOCUSED:
                                        stateStr = "PASSIVE_FOCUSED";
                                        break;
                                    case CaptureResult.CONTROL_AF_STATE_ACTIVE_SCAN:
                                        stateStr = "ACTIVE_SCAN";
                                        break;
                                    case CaptureResult.CONTROL_AF_STATE_FOCUSED_LOCKED:
                                        stateStr = "FOCUSED_LOCKED";
                                        break;
                                    case CaptureResult.CONTROL_AF_STATE_NOT_FOCUSED_LOCKED:
                                        stateStr = "NOT_FOCUSED_LOCKED";
                                        break;
                                    case CaptureResult.CONTROL_AF_STATE_PASSIVE_UNFOCUSED:
                                        stateStr = "PASSIVE_UNFOCUSED";
                                        break;
                                    default:
                                        stateStr = "UNKNOWN";
                                        break;
                                }
                            } else {
                                stateStr = "UNKNOWN";
                            }
                            Log.d("WatermarkRecorderView", "🎯 AF状态: " + stateStr);
                            
                            // 重置AF触发器
                            try {
                                // The trigger goes back to IDLE before resubmitting, so the
                                // repeating request does not restart AF on every frame.
                                captureRequestBuilder.set(CaptureRequest.CONTROL_AF_TRIGGER, CameraMetadata.CONTROL_AF_TRIGGER_IDLE);
                                // 锁定对焦（不恢复连续聚焦），等待场景变化再解锁
                                isFocusLocked = true;
                                // Focus counts as locked from now. The grace timer and the reset
                                // baseline make captureCallback take a new scene sample before any
                                // unlock.
                                focusLockedAtMs = SystemClock.elapsedRealtime();
                                lastSceneLuma = -1f;
                                captureSession.setRepeatingRequest(captureRequestBuilder.build(), captureCallback, backgroundHandler);
                                Log.d("WatermarkRecorderView", "🔒 已锁定对焦，等待场景变化自动解锁");
                            } catch (Exception e) {
                                Log.e("WatermarkRecorderView", "❌ 重置聚焦触发器失败", e);
                            }
                        }

                        @Override
                        public void onCaptureFailed(CameraCaptureSession session, 
                                                  CaptureRequest request, 
                                                  CaptureFailure failure) {
                            Log.e("WatermarkRecorderView", "❌ 聚焦请求失败: " + failure.getReason());
                        }
                    }, backgroundHandler);

                    Log.d("WatermarkRecorderView", "✅ 聚焦请求已发送");
                } else {
                    Log.w("WatermarkRecorderView", "⚠️ captureRequestBuilder或captureSession为空，无法执行聚焦");
                }
                
            } catch (Exception e) {
                Log.e("WatermarkRecorderView", "❌ 聚焦处理失败", e);
            }
        });
    }

    /**
     * Entry point from JS. It checks state on the calling thread, then posts
     * attemptStartRecordingWithRetry to the camera thread, which waits for a configured session.
     * resumeRecording also calls it after clearing isPaused, which begins a new segment file.
     */
    public void startRecording() {
        // Only a running, unpaused recording is refused here.
        if (isRecording && !isPaused) {
            Log.w("WatermarkRecorderView", "⚠️ 录制已在进行中");
            return;
        }

        // Set until the retry loop ends, so a second tap during the wait does not start a second
        // attempt.
        if (isStartingRecording) {
            Log.w("WatermarkRecorderView", "⚠️ 录制启动中，忽略重复请求");
            return;
        }

        if (!isActive) {
            Log.e("WatermarkRecorderView", "❌ 相机未激活，无法开始录制");
            WritableMap event = Arguments.createMap();
            event.putString("error", "相机未激活，无法开始录制");
            sendEvent("onRecordingError", event);
            return;
        }

        if (backgroundHandler == null) {
            Log.e("WatermarkRecorderView", "❌ 后台Handler未初始化，尝试重新启动后台线程");
            startBackgroundThread();
            
            // 再次检查
            if (backgroundHandler == null) {
                Log.e("WatermarkRecorderView", "❌ 无法初始化后台Handler，无法开始录制");
                WritableMap event = Arguments.createMap();
                event.putString("error", "后台线程初始化失败，无法开始录制");
                sendEvent("onRecordingError", event);
                return;
            }
        }

        if (textureView == null || !textureView.isAvailable()) {
            Log.e("WatermarkRecorderView", "❌ 预览视图不可用，无法开始录制");
            WritableMap event = Arguments.createMap();
            event.putString("error", "预览视图不可用，无法开始录制");
            sendEvent("onRecordingError", event);
            return;
        }

        Log.d("WatermarkRecorderView", "▶️ 开始录制");
        
        // 安全检查：确保有足够的存储空间
        try {
            File dir = getContext().getExternalFilesDir(Environment.DIRECTORY_MOVIES);
            if (dir != null) {
                long availableSpace = dir.getUsableSpace();
                // Needs 200 MB free in the app's movies directory: 200 × 1024 × 1024 = 209,715,200
                // bytes. When the directory is null, the check is skipped.
                long requiredSpace = 200 * 1024 * 1024; // 200MB
                if (availableSpace < requiredSpace) {
                    Log.e("WatermarkRecorderView", "❌ 可用磁盘空间不足: " + availableSpace);
                    WritableMap event = Arguments.createMap();
                    event.putString("error", "可用存储空间不足");
                    sendEvent("onRecordingError", event);
                    return;
                }
            }
        } catch (Exception e) {
            Log.w("WatermarkRecorderView", "⚠️ 检查磁盘空间失败", e);
        }
        
        // Cleared before the posted start, so session code running meanwhile already sees a
        // recording pending.
        isPreviewOnly = false;
        isStartingRecording = true;
        startRecordingRetryCount = 0;
        // The real start happens on the camera thread, after the caller has returned.
        backgroundHandler.post(this::attemptStartRecordingWithRetry);
    }

    /**
     * Ready means active, surface available, device open and a configured session.
     * isCameraSessionConfigured is set in onConfigured and cleared on every open, close and error.
     */
    private boolean isCameraReadyForRecording() {
        return isActive && textureView != null && textureView.isAvailable() && 
               cameraDevice != null && captureSession != null && isCameraSessionConfigured;
    }

    /**
     * 带重试的启动录制方法
     */
    private void attemptStartRecordingWithRetry() {
        // Polls readiness up to 15 times, 200 ms apart while the device is still null and 100 ms
        // apart otherwise, so it gives up after 1.5–3 s with an onRecordingError.
        try {
            if (!isCameraReadyForRecording()) {
                // 如果相机尚未完全就绪，但状态是isActive，尝试重新打开相机
                if (isActive && textureView != null && textureView.isAvailable() && cameraDevice == null) {
                    Log.d("WatermarkRecorderView", "📱 相机未就绪，尝试打开相机以开始录制");
                    // Starts an open when the device is missing; cameraDevice stays null until
                    // onOpened runs.
                    openCamera();
                }
                if (startRecordingRetryCount < START_RECORDING_MAX_RETRIES) { // 最多重试15次
                    startRecordingRetryCount++;
                    if (isHandlerValid(backgroundHandler)) {
                        // 如果相机完全没打开，延迟更久一些，让它有时间初始化
                        long delay = (cameraDevice == null) ? 200 : START_RECORDING_RETRY_DELAY_MS;
                        
                        backgroundHandler.postDelayed(this::attemptStartRecordingWithRetry, delay);
                        return;
                    }
                }
                Log.e("WatermarkRecorderView", "❌ 相机设备不可用，无法开始录制 (重试超时)");
                // On giving up, the flags go back so a later startRecording is accepted and the
                // paint loop stays off.
                isStartingRecording = false;
                isPreviewOnly = true;
                WritableMap errorEvent = Arguments.createMap();
                errorEvent.putString("error", "相机设备不可用，无法开始录制。请确保没有其他应用正在使用相机");
                sendEvent("onRecordingError", errorEvent);
                return;
            }
            
            // 设备可用，执行实际的录制准备工作
            try {
                // 确保后台线程可用
                if (codecCallbackHandler == null) {
                    Log.w("WatermarkRecorderView", "⚠️ codecCallbackHandler未初始化，尝试重新启动后台线程");
                    startBackgroundThread();
                    if (codecCallbackHandler == null) {
                        throw new IllegalStateException("无法初始化编解码回调线程");
                    }
                }
                
                // Clears leftovers from an earlier attempt before new encoder objects are created.
                resetRecordingStateForStart();
                
                // 设置编码器
                setupMediaEncoder();
                
                // 标记为录制状态
                isRecording = true;
                // isRecording must be true before startWatermarkDrawing: the paint loop ends on
                // its first pass otherwise, and the encoder callback drops output while it is
                // false.
                recordingStartTime = System.currentTimeMillis();
                
                // 开始水印绘制循环
                startWatermarkDrawing();
                
                // 启动音频录制
                startAudioRecording();
                
                // 通知 React Native
                WritableMap event = Arguments.createMap();
                // outputPath is the raw video file; after stop, pause or cancel it may be replaced
                // by the audio-merged file.
                event.putString("outputPath", outputPath);
                sendEvent("onRecordingStart", event);
                
                Log.d("WatermarkRecorderView", "📹 录制已开始，输出路径: " + outputPath);
                
            } catch (Exception e) {
                Log.e("WatermarkRecorderView", "❌ 开始录制失败", e);
                
                // 清理资源
                cleanupRecordingResources();
                
                // 删除可能已创建的输出文件
                try {
                    // Removes partly written outputs from this attempt.
                    if (outputPath != null) {
                        File outputFile = new File(outputPath);
                        if (outputFile.exists()) {
                            outputFile.delete();
                        }
                    }
                    if (audioFilePath != null) {
                        File audioFile = new File(audioFilePath);
                        if (audioFile.exists()) {
                            audioFile.delete();
                        }
                    }
                } catch (Exception ignored) {
                }
                
                WritableMap errorEvent = Arguments.createMap();
                errorEvent.putString("error", e.getMessage());
                sendEvent("onRecordingError", errorEvent);
            } finally {
                // Cleared on every outcome, so the next startRecording is not refused as a
                // duplicate.
                isStartingRecording = false;
            }
        } catch (Exception e) {
            isStartingRecording = false;
            Log.e("WatermarkRecorderView", "❌ 录制启动流程异常", e);
            WritableMap errorEvent = Arguments.createMap();
            errorEvent.putString("error", e.getMessage());
            sendEvent("onRecordingError", errorEvent);
        }
    }
    
    /**
     * From the paused state no encoder is running, so it only joins the paused segments and
     * rebuilds a preview session. From the recording state it stops audio and drawing, drains the
     * encoder, merges audio, joins any paused segments with the last one, rebuilds the preview
     * session and reports onRecordingFinish.
     */
    public void stopRecording() {
        // 如果处于暂停状态，直接汇总并停止（包含暂停段合并/删除）
        if (isPaused) {
            if (backgroundHandler == null) {
                Log.e("WatermarkRecorderView", "❌ 后台Handler未初始化");
                return;
            }
            // A copy is taken on the calling thread and the field cleared at once, so the posted
            // task works on a snapshot later calls cannot change.
            final List<String> pausedSegmentsToFinalize = (pausedSegmentPaths != null) ? new ArrayList<>(pausedSegmentPaths) : null;
            isPaused = false; // 清除暂停标志
            pausedSegmentPaths = null;
            isPreviewOnly = true;
            
            backgroundHandler.post(() -> {
                try {
                    // 合并暂停段（如有）
                    String finalPath = null;
                    if (pausedSegmentsToFinalize != null && !pausedSegmentsToFinalize.isEmpty()) {
                        // With a single segment its path is the result as is.
                        if (pausedSegmentsToFinalize.size() == 1) {
                            finalPath = pausedSegmentsToFinalize.get(0);
                        } else {
                            String merged = mergeSegmentList(pausedSegmentsToFinalize);
                            finalPath = merged;
                            // Segments are deleted only after a successful merge; on failure they
                            // are kept and finalPath stays null, so no finish event is sent.
                            if (merged != null) {
                                for (String segment : pausedSegmentsToFinalize) {
                                    try { new File(segment).delete(); } catch (Exception ignored) {}
                                }
                            }
                        }
                    }
                    
                    // 重新配置预览会话
                    if (cameraDevice != null) {
                        try {
                            if (captureSession != null) {
                                captureSession.close();
                            }
                            if (imageReader != null) {
                                imageReader.close();
                                imageReader = null;
                            }
                            // Builds a new preview-only session.
                            createCaptureSession();
                        } catch (Exception e) {
                            Log.w("WatermarkRecorderView", "⚠️ 重新配置预览会话失败: " + e.getMessage());
                        }
                    }
                    
                    // 回调
                    if (finalPath != null) {
                        WritableMap evt = Arguments.createMap();
                        evt.putString("outputPath", finalPath);
                        // The event is posted to the UI thread rather than sent from the camera
                        // thread.
                        post(() -> sendEvent("onRecordingFinish", evt));
                    }
                } catch (Exception e) {
                    Log.e("WatermarkRecorderView", "❌ 完成（暂停）失败", e);
                }
            });
            return;
        }
        
        if (!isRecording) {
            Log.w("WatermarkRecorderView", "⚠️ 当前没有在录制");
            return;
        }
        
        // 确保后台线程可用
        if (backgroundHandler == null) {
            Log.e("WatermarkRecorderView", "❌ 后台Handler未初始化，无法停止录制");
            WritableMap event = Arguments.createMap();
            event.putString("error", "后台线程未初始化，无法停止录制");
            sendEvent("onRecordingError", event);
            return;
        }
        
        Log.d("WatermarkRecorderView", "⏹️ 停止录制");
        // The flags change on the calling thread before the posted teardown, so the paint loop
        // stops posting itself on its next pass.
        isRecording = false;
        isPreviewOnly = true;
        
        backgroundHandler.post(() -> {
            try {
                // 先停止音频录制
                stopAudioRecording();
                
                // 停止水印绘制
                stopWatermarkDrawing();
                
                // 完成录制
                finishRecording(false);
                
                // 如果有暂停的段落，需要合并所有段落
                String finalOutputPath = outputPath;
                // finishRecording has already replaced outputPath with the audio-merged file when
                // audio existed, so that file is the last segment joined here.
                if (pausedSegmentPaths != null && !pausedSegmentPaths.isEmpty()) {
                    // 合并所有暂停的段落和当前段落
                    List<String> allSegments = new ArrayList<>(pausedSegmentPaths);
                    allSegments.add(outputPath);
                    
                    // 直接合并片段
                    String merged = mergeSegmentList(allSegments);
                    // Inputs are deleted only when the merge produced a file; otherwise
                    // finalOutputPath stays the last segment alone.
                    if (merged != null) {
                        // 更新最终输出路径
                        finalOutputPath = merged;
                        
                        // 删除所有段落
                        for (String segmentPath : pausedSegmentPaths) {
                            try {
                                new File(segmentPath).delete();
                            } catch (Exception ignored) {
                            }
                        }
                        try {
                            new File(outputPath).delete();
                        } catch (Exception ignored) {
                        }
                    }
                    pausedSegmentPaths = null;
                }
                
                // 重新配置预览会话（移除录制Surface）
                if (cameraDevice != null) {
                    try {
                        // 停止当前录制会话
                        if (captureSession != null) {
                            captureSession.close();
                            Log.d("WatermarkRecorderView", "🔄 关闭录制会话，准备重新配置为预览会话");
                        }
                        // 关闭ImageReader，确保资源释放
                        if (imageReader != null) {
                            imageReader.close();
                            imageReader = null;
                            Log.d("WatermarkRecorderView", "🗑️ 关闭ImageReader，回到纯预览模式");
                        }
                        // 重新创建预览会话（不包含录制Surface）
                        createCaptureSession();
                        Log.d("WatermarkRecorderView", "🔄 重新创建预览会话");
                    } catch (Exception e) {
                        Log.w("WatermarkRecorderView", "⚠️ 重新配置预览会话失败，但录制已完成: " + e.getMessage());
                    }
                }
                
                // 发送完成事件
                WritableMap event = Arguments.createMap();
                event.putString("outputPath", finalOutputPath);
                post(() -> sendEvent("onRecordingFinish", event));
                
            } catch (Exception e) {
                Log.e("WatermarkRecorderView", "❌ 停止录制失败", e);
                // On failure everything is released through the hard cleanup and JS gets
                // onRecordingError instead of a finish event.
                cleanupRecordingResources();
                
                WritableMap event = Arguments.createMap();
                event.putString("error", e.getMessage());
                post(() -> sendEvent("onRecordingError", event));
            }
        });
    }
    
    /**
     * Like stopRecording, but every file is deleted instead of reported, and JS receives
     * onRecordingCancel. In the recording branch the encoder is still drained and audio merged by
     * finishRecording before the result is deleted.
     */
    public void cancelRecording() {
        // 如果处于暂停状态，直接取消（清除暂存段）
        if (isPaused) {
            if (backgroundHandler == null) {
                Log.e("WatermarkRecorderView", "❌ 后台Handler未初始化");
                return;
            }
            // Copied before the field is cleared, so the posted task deletes exactly the segments
            // known at the time of the call.
            final List<String> pausedSegmentsToDelete = (pausedSegmentPaths != null) ? new ArrayList<>(pausedSegmentPaths) : null;
            Log.d("WatermarkRecorderView", "❌ 取消录制（清除暂停），删除段数: " + (pausedSegmentsToDelete != null ? pausedSegmentsToDelete.size() : 0));
            isPaused = false; // 清除暂停标志
            pausedSegmentPaths = null;
            isPreviewOnly = true;
            
            backgroundHandler.post(() -> {
                try {
                    // 删除已暂停的临时段落
                    if (pausedSegmentsToDelete != null) {
                        for (String segmentPath : pausedSegmentsToDelete) {
                            try {
                                File segmentFile = new File(segmentPath);
                                if (segmentFile.exists()) {
                                    segmentFile.delete();
                                    Log.d("WatermarkRecorderView", "🗑️ 已删除: " + segmentPath);
                                }
                            } catch (Exception ignored) {}
                        }
                    }
                    // 回调
                    post(() -> sendEvent("onRecordingCancel", Arguments.createMap()));
                    
                    // 重新配置预览会话
                    if (cameraDevice != null) {
                        try {
                            if (captureSession != null) {
                                captureSession.close();
                            }
                            if (imageReader != null) {
                                imageReader.close();
                                imageReader = null;
                            }
                            createCaptureSession();
                        } catch (Exception e) {
                            Log.w("WatermarkRecorderView", "⚠️ 重新配置预览会话失败: " + e.getMessage());
                        }
                    }
                } catch (Exception e) {
                    Log.e("WatermarkRecorderView", "❌ 取消（暂停）失败", e);
                }
            });
            return;
        }
        
        if (!isRecording) {
            // Nothing running: it returns without an event.
            return;
        }
        
        // 确保后台线程可用
        if (backgroundHandler == null) {
            Log.e("WatermarkRecorderView", "❌ 后台Handler未初始化，无法取消录制");
            WritableMap event = Arguments.createMap();
            event.putString("error", "后台线程未初始化，无法取消录制");
            sendEvent("onRecordingError", event);
            return;
        }
        
        Log.d("WatermarkRecorderView", "❌ 取消录制");
        // Flags change first, as in stopRecording, so the paint loop and encoder stop taking
        // frames.
        isRecording = false;
        isPreviewOnly = true;
        
        backgroundHandler.post(() -> {
            try {
                // 先停止音频录制
                stopAudioRecording();
                
                // 停止水印绘制
                stopWatermarkDrawing();
                
                // 完成录制
                finishRecording(false);
                
                // 删除当前输出文件
                if (outputPath != null) {
                    // When audio was merged, outputPath is the merged file, and the merge has
                    // already deleted the raw video and audio files.
                    try {
                        File outputFile = new File(outputPath);
                        if (outputFile.exists()) {
                            outputFile.delete();
                            Log.d("WatermarkRecorderView", "🗑️ 已删除录制文件: " + outputPath);
                        }
                    } catch (Exception ignored) {
                    }
                }
                
                // 删除所有暂停的临时段落
                if (pausedSegmentPaths != null) {
                    for (String segmentPath : pausedSegmentPaths) {
                        try {
                            File segmentFile = new File(segmentPath);
                            if (segmentFile.exists()) {
                                segmentFile.delete();
                                Log.d("WatermarkRecorderView", "🗑️ 已删除暂停段: " + segmentPath);
                            }
                        } catch (Exception ignored) {
                        }
                    }
                    pausedSegmentPaths = null;
                }
                
                // 重新配置预览会话（移除录制Surface）
                if (cameraDevice != null) {
                    try {
                        // 停止当前录制会话
                        if (captureSession != null) {
                            captureSession.close();
                            Log.d("WatermarkRecorderView", "🔄 关闭录制会话，准备重新配置为预览会话");
                        }
                        // 关闭ImageReader，确保资源释放
                        if (imageReader != null) {
                            imageReader.close();
                            imageReader = null;
                            Log.d("WatermarkRecorderView", "🗑️ 关闭ImageReader，回到纯预览模式");
                        }
                        // 重新创建预览会话（不包含录制Surface）
                        createCaptureSession();
                        Log.d("WatermarkRecorderView", "🔄 重新创建预览会话");
                    } catch (Exception e) {
                        Log.w("WatermarkRecorderView", "⚠️ 重新配置预览会话失败，但录制已取消: " + e.getMessage());
                    }
                }
                
                // 发送取消事件
                WritableMap event = Arguments.createMap();
                post(() -> sendEvent("onRecordingCancel", event));
                
            } catch (Exception e) {
                Log.e("WatermarkRecorderView", "❌ 取消录制失败", e);
                // A failure releases everything; no event reaches JS in that case.
                cleanupRecordingResources();
            }
        });
    }
    
    /**
     * 暂停录制（保留临时段落文件，后续与最终片段合并）
     */
    public void pauseRecording() {
        // Pausing writes the current segment out as a complete MP4 with audio merged and remembers
        // its path; resume starts a new segment with a new encoder, muxer and files.
        if (!isRecording) {
            Log.w("WatermarkRecorderView", "⚠️ 当前没有在录制，无法暂停");
            return;
        }
        if (backgroundHandler == null) {
            Log.e("WatermarkRecorderView", "❌ 后台Handler未初始化，无法暂停录制");
            WritableMap event = Arguments.createMap();
            event.putString("error", "后台线程未初始化，无法暂停录制");
            sendEvent("onRecordingError", event);
            return;
        }
        Log.d("WatermarkRecorderView", "⏸️ 暂停录制");
        // Only isRecording changes on the caller's thread; isPaused is set later, on the camera
        // thread, once the segment is on disk.
        isRecording = false;
        backgroundHandler.post(() -> {
            try {
                stopAudioRecording();
                stopWatermarkDrawing();
                finishRecording(false);
                final String finishedSegmentPath = outputPath;
                if (pausedSegmentPaths == null) {
                    pausedSegmentPaths = new ArrayList<>();
                }
                // Appended in recording order, which is the order stop joins them in.
                pausedSegmentPaths.add(finishedSegmentPath);
                // Counted here, as a stop on the view's thread may clear the list before the
                // posted event runs.
                final int segmentCount = pausedSegmentPaths.size();
                // Set last, so a stop or cancel that arrives while the segment is being written
                // sees neither paused nor recording and returns.
                isPaused = true;
                post(() -> {
                    WritableMap evt = Arguments.createMap();
                    evt.putString("outputPath", finishedSegmentPath);
                    sendEvent("onRecordingPaused", evt);
                    Log.d("WatermarkRecorderView", "✅ 已暂停，当前段数: " + segmentCount + ", 本段: " + finishedSegmentPath);
                });
            } catch (Exception e) {
                Log.e("WatermarkRecorderView", "❌ 暂停录制失败", e);
                cleanupRecordingResources();
                WritableMap event = Arguments.createMap();
                event.putString("error", e.getMessage());
                post(() -> sendEvent("onRecordingError", event));
            }
        });
    }
    
    /**
     * 继续录制
     */
    public void resumeRecording() {
        // Clearing the pause here lets stop and cancel take the recording branch once the new
        // segment runs; the saved segment list is kept and joined at stop.
        if (!isPaused) {
            Log.w("WatermarkRecorderView", "⚠️ 未处于暂停状态，无需继续");
            return;
        }
        Log.d("WatermarkRecorderView", "▶️ 继续录制");
        isPaused = false;
        startRecording();
    }
    
    /**
     * 清理录制资源
     */
    private void cleanupRecordingResources() {
        // Hard reset after a failure: flags, drawing, audio, encoder, surface, muxer and reader,
        // each in its own try so one failure does not skip the rest. The segment list is dropped
        // without deleting the files.
        Log.d("WatermarkRecorderView", "🗑️ 清理录制资源");
        
        // 重置标志
        isRecording = false;
        isPaused = false;
        pausedSegmentPaths = null;
        isPreviewOnly = true;
        
        // 停止水印绘制
        stopWatermarkDrawing();
        
        // 停止音频录制
        stopAudioRecording();
        
        // stop() can throw when the codec never started; release is tried separately either way.
        if (videoEncoder != null) {
            try {
                videoEncoder.stop();
            } catch (Exception e) {
                Log.w("WatermarkRecorderView", "停止编码器时异常: " + e.getMessage());
            }
            try {
                videoEncoder.release();
            } catch (Exception e) {
                Log.w("WatermarkRecorderView", "释放编码器时异常: " + e.getMessage());
            }
            videoEncoder = null;
        }
        
        // Released while holding the lock, so the paint loop never locks a canvas on a released
        // surface.
        synchronized (encoderSurfaceLock) {
            if (encoderSurface != null) {
                try {
                    encoderSurface.release();
                } catch (Exception e) {
                    Log.w("WatermarkRecorderView", "释放编码器Surface时异常: " + e.getMessage());
                }
                encoderSurface = null;
            }
        }
        
        // stop() only when started; release in every case.
        if (mediaMuxer != null) {
            try {
                if (muxerStarted) {
                    mediaMuxer.stop();
                    muxerStarted = false;
                }
                mediaMuxer.release();
            } catch (Exception e) {
                Log.w("WatermarkRecorderView", "释放MediaMuxer时异常: " + e.getMessage());
            }
            mediaMuxer = null;
        }
        
        // 关闭ImageReader，确保回到纯预览模式
        if (imageReader != null) {
            try {
                imageReader.close();
            } catch (Exception e) {
                Log.w("WatermarkRecorderView", "关闭ImageReader时异常: " + e.getMessage());
            }
            imageReader = null;
        }
        
        // -1 marks no track, which the encoder callback checks before writing.
        videoTrackIndex = -1;
        
        Log.d("WatermarkRecorderView", "✅ 录制资源清理完成");
    }

  /**
   * Resets recording state and releases leftover encoder, surface and muxer resources
   * before a new recording starts.
   */
  private void resetRecordingStateForStart() {
    Log.d("WatermarkRecorderView",
      "\ud83d\udd04 \u5f55\u5236\u524d\u521d\u59cb\u5316\uff1a\u91cd\u7f6e\u72b6\u6001\u5e76\u6e05\u7406\u6b8b\u7559\u8d44\u6e90");

    // The paint loop is stopped first so it is off the encoder surface that is released below.
    stopWatermarkDrawing();

    stopAudioRecording();

    // Both flags are reset so a new take waits for its own EOS and its own format.
    videoEosReached = false;
    videoFormatReady = false;

    // Track and start state are reset so the next onOutputFormatChanged adds a new track and
    // starts the new muxer.
    muxerStarted = false;
    videoTrackIndex = -1;

    // Leftovers exist only when an earlier take ended without going through finish or cleanup.
    if (videoEncoder != null) {
      try {
        videoEncoder.stop();
      } catch (Exception e) {
        Log.w("WatermarkRecorderView", "\u505c\u6b62\u89c6\u9891\u7f16\u7801\u5668\u5f02\u5e38\uff08\u5ffd\u7565\uff09");
      }

      try {
        videoEncoder.release();
      } catch (Exception e) {
        Log.w("WatermarkRecorderView", "\u91ca\u653e\u89c6\u9891\u7f16\u7801\u5668\u5f02\u5e38\uff08\u5ffd\u7565\uff09");
      }

      videoEncoder = null;
    }

    // Release the encoder input surface after the encoder itself
    synchronized (encoderSurfaceLock) {
      // Taken under the same lock the paint loop uses.
      if (encoderSurface != null) {
        try {
          encoderSurface.release();
        } catch (Exception e) {
          Log.w("WatermarkRecorderView", "\u91ca\u653e\u7f16\u7801\u5668Surface\u5f02\u5e38\uff08\u5ffd\u7565\uff09");
        }
        encoderSurface = null;
      }
    }

    // The muxer is released after the encoder and its surface, so no output buffer is written into
    // a released muxer.
    if (mediaMuxer != null) {
      try {
        if (muxerStarted) {
          mediaMuxer.stop();
        }
      } catch (Exception e) {
        Log.w("WatermarkRecorderView", "\u505c\u6b62MediaMuxer\u5f02\u5e38\uff08\u5ffd\u7565\uff09");
      }

      try {
        mediaMuxer.release();
      } catch (Exception e) {
        Log.w("WatermarkRecorderView", "\u91ca\u653eMediaMuxer\u5f02\u5e38\uff08\u5ffd\u7565\uff09");
      }

      mediaMuxer = null;
    }

    Log.d("WatermarkRecorderView", "\u2705 \u5f55\u5236\u524d\u521d\u59cb\u5316\u5b8c\u6210");
  }

  /**
   * Starts the camera background thread and the codec callback thread.
   * Does nothing if the background thread is already running with a handler.
   */
  private synchronized void startBackgroundThread() {
    Log.d("WatermarkRecorderView", "\ud83d\udd04 ========== startBackgroundThread \u88ab\u8c03\u7528 ==========");
    Log.d("WatermarkRecorderView",
      "\ud83d\udd04 [\u5f53\u524d\u72b6\u6001] backgroundThread\u662f\u5426\u4e3anull: " + (backgroundThread == null));
    if (backgroundThread != null) {
      Log.d("WatermarkRecorderView",
        "\ud83d\udd04 [\u5f53\u524d\u72b6\u6001] backgroundThread.isAlive: " + backgroundThread.isAlive());
    }
    Log.d("WatermarkRecorderView",
      "\ud83d\udd04 [\u5f53\u524d\u72b6\u6001] backgroundHandler\u662f\u5426\u4e3anull: " + (backgroundHandler == null));
    try {
      // Already running: nothing to do, so the many callers that make sure of the thread can call
      // this freely.
      if (backgroundThread != null && backgroundThread.isAlive() && backgroundHandler != null) {
        Log.d("WatermarkRecorderView",
          "\u2705 \u540e\u53f0\u7ebf\u7a0b\u5df2\u5728\u8fd0\u884c\uff0c\u65e0\u9700\u91cd\u590d\u542f\u52a8");
        return;
      }

      // Stop a stale thread before creating a new one
      if (backgroundThread != null) {
        Log.d("WatermarkRecorderView",
          "\ud83d\udd04 \u53d1\u73b0\u65e7\u7684\u540e\u53f0\u7ebf\u7a0b\uff0c\u5148\u505c\u6b62");
        // A dead thread, or one without a handler, is quit and joined first; this also nulls
        // watermarkHandler and stops the codec thread.
        stopBackgroundThread();
      }

      Log.d("WatermarkRecorderView", "\ud83d\udd04 \u5f00\u59cb\u542f\u52a8\u540e\u53f0\u7ebf\u7a0b...");
      backgroundThread = new HandlerThread("CameraBackground");
      backgroundThread.start();
      // The handler is created after start(); getLooper waits until the thread has prepared its
      // looper.
      backgroundHandler = new Handler(backgroundThread.getLooper());
      Log.d("WatermarkRecorderView",
        "\u2705 \u540e\u53f0\u7ebf\u7a0b\u542f\u52a8\u6210\u529f\uff0cbackgroundHandler\u5df2\u521b\u5efa");

      // Recreate the codec callback thread
      if (codecCallbackThread != null) {
        // The codec thread is always created again along with the camera thread; the old one gets
        // a 500 ms join.
        codecCallbackThread.quitSafely();
        try {
          codecCallbackThread.join(500);
        } catch (InterruptedException e) {
        }
      }
      codecCallbackThread = new HandlerThread("CodecCallback");
      codecCallbackThread.start();
      codecCallbackHandler = new Handler(codecCallbackThread.getLooper());
      Log.d("WatermarkRecorderView", "\u2705 \u540e\u53f0\u7ebf\u7a0b\u542f\u52a8\u6210\u529f");
    } catch (Exception e) {
      Log.e("WatermarkRecorderView", "\u274c \u542f\u52a8\u540e\u53f0\u7ebf\u7a0b\u5931\u8d25", e);
      // On failure all four are nulled, so callers' null checks treat the threads as unavailable.
      backgroundThread = null;
      backgroundHandler = null;
      codecCallbackThread = null;
      codecCallbackHandler = null;
    }
  }

  /**
   * Stops the background thread and, if it was running, the codec callback thread.
   */
  private synchronized void stopBackgroundThread() {
    Log.d("WatermarkRecorderView", "\ud83d\udd04 ========== stopBackgroundThread \u88ab\u8c03\u7528 ==========");
    Log.d("WatermarkRecorderView",
      "\ud83d\udd04 [\u5f53\u524d\u72b6\u6001] backgroundThread\u662f\u5426\u4e3anull: " + (backgroundThread == null));
    if (backgroundThread != null) {
      Log.d("WatermarkRecorderView",
        "\ud83d\udd04 [\u5f53\u524d\u72b6\u6001] backgroundThread.isAlive: " + backgroundThread.isAlive());
    }
    Log.d("WatermarkRecorderView",
      "\ud83d\udd04 [\u5f53\u524d\u72b6\u6001] backgroundHandler\u662f\u5426\u4e3anull: " + (backgroundHandler == null));
    if (backgroundThread != null) {
      Log.d("WatermarkRecorderView", "\ud83d\udd04 \u5f00\u59cb\u505c\u6b62\u540e\u53f0\u7ebf\u7a0b...");
      // quitSafely runs the messages already due and discards delayed ones not yet due, such as a
      // pending restart or the 30 s snapshot cleanup; the join then waits up to 1 s.
      backgroundThread.quitSafely();
      try {
        backgroundThread.join(1000);
        Log.d("WatermarkRecorderView", "\u2705 \u540e\u53f0\u7ebf\u7a0b\u5df2\u505c\u6b62");
      } catch (InterruptedException e) {
        Log.e("WatermarkRecorderView", "\u26a0\ufe0f \u505c\u6b62\u540e\u53f0\u7ebf\u7a0b\u8d85\u65f6", e);
      } finally {
        backgroundThread = null;
        backgroundHandler = null;
        // watermarkHandler shares this looper, so it becomes unusable too.
        watermarkHandler = null;
        Log.d("WatermarkRecorderView",
          "\ud83d\uddd1\ufe0f backgroundThread\u3001backgroundHandler\u3001watermarkHandler \u5df2\u8bbe\u7f6e\u4e3anull");
      }

      // Stop the codec callback thread
      if (codecCallbackThread != null) {
        try {
          // The codec thread is stopped only inside this branch, that is when a camera thread
          // existed.
          codecCallbackThread.quitSafely();
          codecCallbackThread.join(1000);
          Log.d("WatermarkRecorderView", "\u2705 \u7f16\u89e3\u7801\u7ebf\u7a0b\u5df2\u505c\u6b62");
        } catch (Exception e) {
          Log.e("WatermarkRecorderView", "\u26a0\ufe0f \u505c\u6b62\u7f16\u89e3\u7801\u7ebf\u7a0b\u8d85\u65f6", e);
        } finally {
          codecCallbackThread = null;
          codecCallbackHandler = null;
        }
      }
    }
  }

  /**
   * Opens the selected camera on the background handler.
   */
  private void openCamera() {
    Log.d("WatermarkRecorderView", "\ud83d\udcf1 \u6253\u5f00\u6444\u50cf\u5934");
    Log.d("WatermarkRecorderView",
      "\ud83d\udcf1 [\u72b6\u6001\u68c0\u67e5] backgroundHandler\u662f\u5426\u4e3anull: " + (backgroundHandler == null));

    // The background thread must be running
    if (backgroundHandler == null) {
      Log.e("WatermarkRecorderView",
        "\u274c [\u9519\u8bef] backgroundHandler\u4e3anull\uff0c\u65e0\u6cd5\u6253\u5f00\u76f8\u673a\uff01");
      Log.e("WatermarkRecorderView",
        "\u274c \u8fd9\u901a\u5e38\u662f\u56e0\u4e3a\u540e\u53f0\u7ebf\u7a0b\u672a\u6b63\u786e\u521d\u59cb\u5316\uff0c\u8bf7\u68c0\u67e5\u8c03\u7528\u6808");
      return;
    }

    try {
      // Cleared up front so readiness checks fail until the new session's onConfigured.
      isCameraSessionConfigured = false;

      // cameraPosition and enableWideAngle are read here, so changes to them take effect on the
      // next open.
      cameraId = getCameraId();
      if (cameraId == null) {
        Log.e("WatermarkRecorderView", "\u274c \u672a\u627e\u5230\u53ef\u7528\u6444\u50cf\u5934");
        return;
      }

      CameraCharacteristics characteristics = cameraManager.getCameraCharacteristics(cameraId);
      StreamConfigurationMap map = characteristics.get(CameraCharacteristics.SCALER_STREAM_CONFIGURATION_MAP);

      // Use the actual TextureView size
      int textureViewWidth = textureView.getWidth();
      int textureViewHeight = textureView.getHeight();

      Log.d("WatermarkRecorderView",
        "\ud83d\udcfa TextureView\u5f53\u524d\u5c3a\u5bf8: " + textureViewWidth + "x" + textureViewHeight);
      Log.d("WatermarkRecorderView",
        "\ud83c\udfa5 \u6444\u50cf\u5934: " + cameraPosition + ", \u4f20\u611f\u5668\u65b9\u5411: "
          + characteristics.get(CameraCharacteristics.SENSOR_ORIENTATION));

      // chooseBestVideoSize does not use the view size; it returns resolution, or 1280x720 when
      // none is set.
      videoSize = chooseBestVideoSize(textureViewWidth, textureViewHeight);

      // Read directly as an int; SENSOR_ORIENTATION is a key every camera device reports.
      sensorOrientation = characteristics.get(CameraCharacteristics.SENSOR_ORIENTATION);

      // The screen is kept on from the start of an open; disconnect and error clear it again.
      setKeepScreenAwake(true);

      // Close any previous ImageReader; none is created in preview mode
      if (imageReader != null) {
        // Nothing left from a previous session should keep a reader open while the preview runs
        // alone.
        imageReader.close();
        imageReader = null;
        Log.d("WatermarkRecorderView", "\ud83d\uddd1\ufe0f \u5173\u95ed\u4e4b\u524d\u7684ImageReader");
      }

      Log.d("WatermarkRecorderView",
        "\u2705 \u9884\u89c8\u6a21\u5f0f\uff1a\u4e0d\u521b\u5efaImageReader\uff0c\u907f\u514d\u8d44\u6e90\u6d6a\u8d39\u548c\u963b\u585e");

      // Asynchronous: the outcome arrives in cameraStateCallback on backgroundHandler. Without
      // camera permission the call throws, and the catch only logs it.
      cameraManager.openCamera(cameraId, cameraStateCallback, backgroundHandler);

    } catch (Exception e) {
      Log.e("WatermarkRecorderView", "\u274c \u6253\u5f00\u6444\u50cf\u5934\u5931\u8d25", e);
    }
  }

  /**
   * Returns a description for a camera device error code.
   *
   * @param error camera error code
   * @return error description
   */
  private String getCameraErrorMessage(int error) {
    // onError compares the disabled-camera text returned here character for character, so the two
    // strings must stay identical.
    switch (error) {
      case CameraDevice.StateCallback.ERROR_CAMERA_DEVICE:
        return "\u76f8\u673a\u8bbe\u5907\u51fa\u73b0\u81f4\u547d\u9519\u8bef";
      case CameraDevice.StateCallback.ERROR_CAMERA_DISABLED:
        return "\u76f8\u673a\u88ab\u7cfb\u7edf\u7981\u7528";
      case CameraDevice.StateCallback.ERROR_CAMERA_IN_USE:
        return "\u76f8\u673a\u6b63\u5728\u88ab\u5176\u4ed6\u5e94\u7528\u4f7f\u7528";
      case CameraDevice.StateCallback.ERROR_CAMERA_SERVICE:
        return "\u76f8\u673a\u670d\u52a1\u51fa\u73b0\u81f4\u547d\u9519\u8bef";
      case CameraDevice.StateCallback.ERROR_MAX_CAMERAS_IN_USE:
        return "\u5df2\u8fbe\u5230\u76f8\u673a\u6700\u5927\u4f7f\u7528\u6570\u91cf";
      default:
        return "\u672a\u77e5\u9519\u8bef(" + error + ")";
    }
  }

  /**
   * Picks the camera id to open.
   *
   * @return camera id, or null if none matches
   */
  private String getCameraId() {
    try {
      String[] cameraIds = cameraManager.getCameraIdList();

      Log.d("WatermarkRecorderView",
        "\ud83d\udcf1 \u53d1\u73b0\u6444\u50cf\u5934\u6570\u91cf: " + cameraIds.length
          + " (\u5e7f\u89d2\u8bbe\u7f6e: " + enableWideAngle + ")");

      // With wide angle enabled, try an ultra-wide and then a wide back camera
      if (enableWideAngle) {
        // Wide-angle mode searches only back-facing cameras, whatever cameraPosition says:
        // ultra-wide first, then wide. If neither matches, it falls through to the normal
        // front/back choice.
        String ultraWideCameraId = findCameraByType(cameraIds, CameraCharacteristics.LENS_FACING_BACK, "ultra_wide");
        if (ultraWideCameraId != null) {
          Log.d("WatermarkRecorderView", "\ud83d\udcd0 \u9009\u62e9\u8d85\u5e7f\u89d2\u6444\u50cf\u5934: " + ultraWideCameraId);
          return ultraWideCameraId;
        }

        String wideCameraId = findCameraByType(cameraIds, CameraCharacteristics.LENS_FACING_BACK, "wide");
        if (wideCameraId != null) {
          Log.d("WatermarkRecorderView", "\ud83d\udcd0 \u9009\u62e9\u5e7f\u89d2\u6444\u50cf\u5934: " + wideCameraId);
          return wideCameraId;
        }
      }

      // Fall back to the first camera facing the requested direction
      for (String id : cameraIds) {
        // The first listed camera with the requested facing wins.
        CameraCharacteristics characteristics = cameraManager.getCameraCharacteristics(id);
        Integer facing = characteristics.get(CameraCharacteristics.LENS_FACING);

        // Values other than "front" and "back" match nothing, and null is returned.
        if (cameraPosition.equals("front") && facing == CameraCharacteristics.LENS_FACING_FRONT) {
          Log.d("WatermarkRecorderView", "\ud83d\udcf1 \u4f7f\u7528\u9ed8\u8ba4\u524d\u7f6e\u6444\u50cf\u5934: " + id);
          return id;
        } else if (cameraPosition.equals("back") && facing == CameraCharacteristics.LENS_FACING_BACK) {
          Log.d("WatermarkRecorderView", "\ud83d\udcf1 \u4f7f\u7528\u9ed8\u8ba4\u540e\u7f6e\u6444\u50cf\u5934: " + id);
          return id;
        }
      }

    } catch (Exception e) {
      Log.e("WatermarkRecorderView", "\u83b7\u53d6\u6444\u50cf\u5934ID\u5931\u8d25", e);
    }

    return null;
  }

  /**
   * Finds a camera with the given facing that matches the given type.
   *
   * @param cameraIds camera ids
   * @param facing    lens facing
   * @param type      camera type (wide, ultra_wide)
   * @return matching camera id, or null
   */
  private String findCameraByType(String[] cameraIds, int facing, String type) {
    try {
      Log.d("WatermarkRecorderView",
        "\ud83d\udd0d \u67e5\u627e\u6444\u50cf\u5934\u7c7b\u578b: " + type + " (\u671d\u5411: "
          + (facing == CameraCharacteristics.LENS_FACING_FRONT ? "\u524d\u7f6e" : "\u540e\u7f6e") + ")");

      for (String id : cameraIds) {
        CameraCharacteristics characteristics = cameraManager.getCameraCharacteristics(id);
        Integer lensFacing = characteristics.get(CameraCharacteristics.LENS_FACING);

        // Only cameras facing the requested way are examined and logged.
        if (lensFacing == facing) {
          String cameraTypeInfo = getCameraTypeInfo(characteristics);
          Log.d("WatermarkRecorderView",
            "\ud83d\udcf1 \u6444\u50cf\u5934 " + id + " \u7c7b\u578b\u4fe1\u606f: " + cameraTypeInfo);

          // The first camera that passes isCameraType wins, in the order getCameraIdList returned.
          if (isCameraType(characteristics, type)) {
            Log.d("WatermarkRecorderView",
              "\u2705 \u627e\u5230\u5339\u914d\u7684\u6444\u50cf\u5934: " + id + " (\u7c7b\u578b: " + type + ")");
            return id;
          }
        }
      }

      Log.d("WatermarkRecorderView", "\u274c \u672a\u627e\u5230\u5339\u914d\u7684\u6444\u50cf\u5934\u7c7b\u578b: " + type);

    } catch (Exception e) {
      Log.e("WatermarkRecorderView", "\u67e5\u627e\u6444\u50cf\u5934\u7c7b\u578b\u5931\u8d25: " + type, e);
    }

    return null;
  }

  /**
   * Describes a camera by its available focal lengths.
   *
   * @param characteristics camera characteristics
   * @return focal lengths as text
   */
  private String getCameraTypeInfo(CameraCharacteristics characteristics) {
    // Builds a log string of focal lengths, such as "1.54mm, 2.2mm".
    try {
      float[] focalLengths = characteristics.get(CameraCharacteristics.LENS_INFO_AVAILABLE_FOCAL_LENGTHS);
      if (focalLengths != null && focalLengths.length > 0) {
        StringBuilder info = new StringBuilder();
        for (float focalLength : focalLengths) {
          if (info.length() > 0) info.append(", ");
          info.append(focalLength).append("mm");
        }
        return info.toString();
      }

    } catch (Exception e) {
      Log.e("WatermarkRecorderView", "\u83b7\u53d6\u6444\u50cf\u5934\u7c7b\u578b\u4fe1\u606f\u5931\u8d25", e);
    }

    return "\u672a\u77e5";
  }
    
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
            Integer facing = characteristics.get(android.hardware.camera2.CameraCharacteristics.LENS_FACING);
            if (facing == null) {
                return false;
            }
            
            switch (type) {
                // ultra_wide: any focal length under 2.0 mm.
                case "ultra_wide":
                    float[] focalLengths = characteristics.get(android.hardware.camera2.CameraCharacteristics.LENS_INFO_AVAILABLE_FOCAL_LENGTHS);
                    if (focalLengths != null && focalLengths.length > 0) {
                        for (float focal : focalLengths) {
                            if (focal < 2.0f) {
                                Log.d("WatermarkRecorderView", "📐 检测到超广角摄像头，焦距: " + focal + "mm");
                                return true;
                            }
                        }
                    }
                    return false;
                    
                // wide: on API 30 and above, a zoom range starting below 1.0 is enough; otherwise
                // any focal length from 2.2 to 4.5 mm.
                case "wide":
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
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
                            // For example 4.38 mm matches, 5.1 mm does not.
                            if (focal >= 2.2f && focal <= 4.5f) {
                                Log.d("WatermarkRecorderView", "📐 检测到标准广角摄像头，焦距: " + focal + "mm");
                                return true;
                            }
                        }
                    }
                    return false;
                    
                // tele: any focal length above 5.0 mm.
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
        // The requested sizes are not used: with no resolution set the result is 1280x720 whatever
        // the view size.
        return resolution != null ? resolution : new Size(1280, 720);
    }

    
    /**
     * 创建Camera Capture Session
     * 根据videoSize设置预览Surface的缓冲区尺寸，并以预览Surface创建会话
     */
    private void createCaptureSession() {
        // Builds a session whose only output is the preview surface; recording draws preview
        // frames onto the encoder surface rather than adding it as a camera output. The buffer
        // size follows videoSize, for example 1920x1080, and the TextureView scales it to fit the
        // view.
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
                // Set before the Surface is made and the session configured, because the camera
                // takes the stream size from the SurfaceTexture's default buffer size.
                surfaceTexture.setDefaultBufferSize(width, height);
                Log.d("WatermarkRecorderView", String.format("📺 预览Surface设置 - Buffer尺寸: %dx%d (videoSize: %dx%d)",
                        width, height, videoSize.getWidth(), videoSize.getHeight()));
            }
            Surface previewSurface = new Surface(surfaceTexture);
            surfaces.add(previewSurface);
            
            // 2. Surface状态统计
            Log.d("WatermarkRecorderView", "📊 Surface统计 - 总数: " + surfaces.size());
            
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
                // Runs on backgroundHandler. A configured session counts as recovered, so
                // restartCount goes back to 0; the preview then starts and onCameraLoad is polled
                // for.
                @Override
                public void onConfigured(CameraCaptureSession session) {
                    Log.d("WatermarkRecorderView", "✅ 捕获会话已配置");
                    // 重置重启计数，避免影响后续使用
                    restartCount = 0;
                    // From here applyPendingParameters and the focus and flash code can submit
                    // requests.
                    captureSession = session;
                    // 标记会话已配置
                    isCameraSessionConfigured = true;
                    
                    // 启动预览
                    startPreview();
                    // Polls until every readiness condition holds, then sends onCameraLoad to JS.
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
                    // Reported so JS does not wait for an onCameraLoad that will not come.
                    sendEvent("onRecordingError", params);
                }
            }, backgroundHandler);
            
        } catch (Exception e) {
            Log.e("WatermarkRecorderView", "❌ 创建捕获会话失败: " + e.getClass().getSimpleName() + " - " + e.getMessage(), e);
            isCameraSessionConfigured = false;
            // Surface配置类错误：关闭相机设备并上报
            if (e instanceof IllegalArgumentException || e instanceof IllegalStateException) {
                // Argument and state errors close the device, so no half-configured camera stays
                // open; other exceptions are only logged.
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
        // Runs in onConfigured, so captureSession is already set. A new request builder is created
        // each time, which drops earlier AF regions, the AE lock and the focus lock state in the
        // request; flash and zoom are reapplied from the fields.
        try {
            // 1. 创建预览Request
            captureRequestBuilder = cameraDevice.createCaptureRequest(CameraDevice.TEMPLATE_PREVIEW);
            
            // 2. 添加预览Surface
            Surface previewSurface = new Surface(textureView.getSurfaceTexture());
            // Added as a target of the repeating request; frames reach the TextureView through it.
            captureRequestBuilder.addTarget(previewSurface);
            Log.d("WatermarkRecorderView", "👁️ 添加预览Surface target");
            
            // 3. 设置TextureView变换矩阵（仅兼容设备需要纵向缩放补偿）
            if ("front".equals(cameraPosition)) {
                Matrix previewMatrix = new Matrix();
                // On quirk devices the view content is stretched vertically by 4/3 about the
                // centre: a 1000 px tall view shows the image 1333 px tall, cropping about 167 px
                // at the top and bottom.
                if ((needPreviewScaleCompat() || needFrontPreviewScaleCompat()) && resolution != null) {
                    previewMatrix.postScale(1f, 1.3333334f, textureView.getWidth()/2f, textureView.getHeight()/2f);
                }
                // Otherwise an identity matrix, clearing any transform left from the other camera.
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
            // isPreviewStarted, set just above, is one of the conditions isTakePhotoReady waits
            // for before onCameraLoad.
            Log.d("WatermarkRecorderView", "✅ 预览已开始");
        } catch (Exception e) {
            Log.e("WatermarkRecorderView", "❌ 开始预览失败", e);
            isPreviewStarted = false;
        }
    }
    
    /**
     * 关闭相机并释放相关资源
     */
    private void closeCamera() {
        // Teardown order: recording if any, luma monitor, session, device, reader, bitmaps, zoom
        // animation, then flags. The background thread keeps running, so this can run on it and be
        // followed directly by openCamera.
        Log.d("WatermarkRecorderView", "📱 关闭摄像头");
        
        // 如果正在录制，先强制停止并清理
        if (isRecording) {
            // A recording cannot go on without the device. Its resources are released through the
            // safe cleanup, without the EOS wait or the audio merge, and no event is sent to JS.
            Log.d("WatermarkRecorderView", "🛑 强制停止录制");
            stopWatermarkDrawing();
            cleanupRecordingResourcesSafe();
        }
        // 停止预览亮度监控
        if (previewLumaMonitor != null) {
            // The monitor is dropped; onOpened builds a new one when auto flash or luma monitoring
            // is on.
            try { previewLumaMonitor.setEnabled(false); } catch (Exception ignore) {}
            previewLumaMonitor = null;
        }
        
        // 关闭捕获会话
        if (captureSession != null) {
            try {
                // The session is closed before the device it belongs to.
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
        // Flags are reset last, after every object they describe is gone.
        isPreviewStarted = false; // 重置预览启动标志
        
        Log.d("WatermarkRecorderView", "✅ 相机相关资源已全部清理");
    }
    
    /**
     * 重新打开相机（用于摄像头切换或错误恢复）
     * 这个方法会确保在完全关闭后再重新打开相机
     */
    private void reopenCamera() {
        // Shares the restart budget with the state callbacks, so a third reopen within 2 s of the
        // last restart is refused and logged.
        if (!isActive) {
            Log.w("WatermarkRecorderView", "⚠️ 相机未激活，跳过重新打开相机");
            return;
        }
        
        // 确保在后台线程中执行（backgroundHandler 可能为空，这里兜底重建）
        if (backgroundHandler == null) {
            // setResolution and setEnableWideAngle call this without making sure of the thread
            // first.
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
        // Window expired: counting starts again from this reopen.
        if (lastRestartTimestamp == 0 || now - lastRestartTimestamp > RESTART_WINDOW_MS) {
            restartCount = 0; // 冷却后清零
            lastRestartTimestamp = now;
        }
        
        if (restartCount >= MAX_RESTARTS_PER_WINDOW) { // 最多重启2次，避免进入无限循环
            Log.e("WatermarkRecorderView", "🚫 达到最大重启次数，暂停相机重启。restartCount=" + restartCount);
            // The switch flag is lowered on refusal so later switches are not blocked;
            // cameraPosition already holds the new value and is used at the next open.
            isSwitchingCamera = false;
            return;
        }
        
        // 增加重启计数并记录时间戳
        restartCount++;
        lastRestartTimestamp = now;
        
        // Close, pause and open run together on the camera thread, after any work already queued.
        backgroundHandler.post(() -> {
            try {
                Log.d("WatermarkRecorderView", "🔄 开始关闭相机以进行切换...");
                closeCamera();
                
                // 在关闭相机后等待，确保摄像头硬件完全释放
                try {
                    // A 200 ms pause between close and open, during which the camera thread is
                    // blocked.
                    Thread.sleep(200); // 200ms延迟，提高切换稳定性
                } catch (InterruptedException e) {
                    // 忽略中断异常
                }
                
                Log.d("WatermarkRecorderView", "🔄 开始重新打开相机...");
                // openCamera only starts the asynchronous open, so the switch event below goes out
                // before the new camera reports onOpened.
                openCamera();
                Log.d("WatermarkRecorderView", "✅ 相机切换完成");
                if (isSwitchingCamera) {
                    // onCameraSwitchCompleted is sent only for switches started by
                    // setCameraPosition, the only place that raises the flag.
                    sendEvent("onCameraSwitchCompleted", Arguments.createMap());
                }
                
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
        
        // lastAppliedZoom is where smoothZoomTo starts, so after a reset an animation starts from
        // 1.0.
        Log.d("WatermarkRecorderView", "🔄 缩放状态已重置");
    }
    
    /**
     * 检测当前设备是否需要预览画面的变换补偿
     * 仅针对 Android 10 上的部分Honor/Huawei机型
     * @return true 如果需要预览变换，false 如果不需要
     */
    private boolean needPreviewScaleCompat() {
        // Device quirk list: true only on SDK 29 for the two listed brands whose model,
        // upper-cased, starts with one of the prefixes. startPreview and takePhoto then apply the
        // 4/3 vertical stretch.
        try {
            int sdkVersion = Build.VERSION.SDK_INT;
            // Locale.US keeps case conversion fixed, so a device locale with special casing rules
            // cannot break the comparisons.
            String brand = Build.BRAND == null ? "" : Build.BRAND.toLowerCase(Locale.US);
            String manufacturer = Build.MANUFACTURER == null ? "" : Build.MANUFACTURER.toLowerCase(Locale.US);
            String model = Build.MODEL == null ? "" : Build.MODEL.toUpperCase(Locale.US);
            
            // 仅在 Android 10 (SDK 29) 上对特定设备应用该补偿
            if (sdkVersion == Build.VERSION_CODES.Q) {
                boolean isHonor = brand.contains("honor") || manufacturer.contains("honor");
                boolean isHuawei = brand.contains("huawei") || manufacturer.contains("huawei");

                // Honor：型号前缀匹配
                if (isHonor) {
                    String[] honor29Models = new String[] {
                        "YAL", "OXF", "BMH", "BKL", "HLK", "VOG", "EVR", "AQM", "EBG", "KKG", "ASK", "AKA"
                    };
                    for (String p : honor29Models) {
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
    private boolean needFrontPreviewScaleCompat(){
        // Front-camera quirk: SDK 29 or lower, the listed brand, and a model starting with the
        // listed prefix, which also matches longer model names beginning with it.
        try {
            int sdkVersion = Build.VERSION.SDK_INT;
            String brand = Build.BRAND == null ? "" : Build.BRAND.toLowerCase(Locale.US);
            String manufacturer = Build.MANUFACTURER == null ? "" : Build.MANUFACTURER.toLowerCase(Locale.US);
            String model = Build.MODEL == null ? "" : Build.MODEL.toUpperCase(Locale.US);
            Log.d("WatermarkRecorderView", "model: " + model);
            boolean isMi5 = sdkVersion <= Build.VERSION_CODES.Q && (brand.contains("xiaomi") || manufacturer.contains("xiaomi")) &&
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
        // Lower bound of CONTROL_ZOOM_RATIO_RANGE, floored at 0.1, for example 0.6 on a device
        // with an ultra-wide range. Returns 1.0 before API 30, without a camera id, or on error.
        try {
            if (cameraManager != null && cameraId != null) {
                CameraCharacteristics characteristics = cameraManager.getCameraCharacteristics(cameraId);
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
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

  // === 缩放平滑动画 ===
  private void smoothZoomTo(float targetZoom) {
    // Animates from lastAppliedZoom to targetZoom in 10 steps 20 ms apart on the camera thread.
    // From 1.0 to 2.0 it applies 1.0, 1.1 … 1.9 and then 2.0 on the eleventh run.
    if (captureRequestBuilder == null || captureSession == null) return;

    stopZoomAnimation();

    final float startZoom = lastAppliedZoom;
    final float deltaZoom = targetZoom - startZoom;
    // Changes under 0.01 are not animated at all.
    if (Math.abs(deltaZoom) < 0.01f) return;

    final int steps = ZOOM_ANIMATION_STEPS;
    final float zoomStep = deltaZoom / steps;

    // 使用backgroundHandler的looper，避免使用主线程looper
    zoomAnimationHandler = new Handler(backgroundHandler.getLooper());

    // Each step rewrites the zoom in the shared builder and submits the request again.
    zoomAnimationRunnable = new Runnable() {
      private int currentStep = 0;

      @Override
      public void run() {
        // The last run applies the exact target, so rounding in the step sum never leaves the zoom
        // short.
        if (currentStep >= steps) {
          applyZoomDirectly(targetZoom);
          return;
        }
        float zoomValue = startZoom + zoomStep * currentStep;
        applyZoomDirectly(zoomValue);
        currentStep++;
        // 检查handler是否有效再发送消息
        if (isHandlerValid(zoomAnimationHandler)) {
          zoomAnimationHandler.postDelayed(this, 20);
        } else {
          Log.w("WatermarkRecorderView", "⚠️ zoomAnimationHandler不可用，停止缩放动画");
          stopZoomAnimation();
        }
      }
    };

    // 检查handler是否有效再发送消息
    if (isHandlerValid(zoomAnimationHandler)) {
      zoomAnimationHandler.post(zoomAnimationRunnable);
      Log.d("WatermarkRecorderView", String.format("🎬 开始平滑缩放动画: %.2f → %.2f", startZoom, targetZoom));
    } else {
      Log.w("WatermarkRecorderView", "⚠️ zoomAnimationHandler不可用，跳过缩放动画");
    }
  }

  /**
   * Removes only the pending next step; the handler is kept.
   */
  private void stopZoomAnimation() {
    // 检查handler是否有效再停止动画
    if (isHandlerValid(zoomAnimationHandler) && zoomAnimationRunnable != null) {
      zoomAnimationHandler.removeCallbacks(zoomAnimationRunnable);
      zoomAnimationRunnable = null;
    }
  }

  /**
   * Expects captureSession and captureRequestBuilder to exist, as smoothZoomTo checked when it
   * started; a failure here is only logged.
   */
  private void applyZoomDirectly(float zoomValue) {
    try {
      applyZoomValue(zoomValue);
      captureSession.setRepeatingRequest(captureRequestBuilder.build(), captureCallback, backgroundHandler);
    } catch (Exception e) {
      Log.e("WatermarkRecorderView", "❌ 应用缩放失败", e);
    }
  }

  private void updateFlashMode() {
    // Writes flashMode and submits only when a session exists; otherwise the builder keeps the
    // value for the next submit.
    if (captureRequestBuilder == null) return;
    try {
      applyFlashMode(flashMode);
      if (captureSession != null) {
        captureSession.setRepeatingRequest(captureRequestBuilder.build(), captureCallback, backgroundHandler);
      }
    } catch (Exception e) {
      Log.e("WatermarkRecorderView", "更新闪光灯模式失败", e);
    }
  }

  private void updateZoom() {
    // Applies zoom at once, without animation. Called at every preview start and after the
    // wide-angle minimum is set.
    if (captureRequestBuilder == null || captureSession == null) return;
    try {
      // 直接应用缩放，不做动画
      applyZoomValue(zoom);
      captureSession.setRepeatingRequest(captureRequestBuilder.build(), captureCallback, backgroundHandler);
      Log.d("WatermarkRecorderView", "✅ 缩放更新完成（平滑版本）");
    } catch (Exception e) {
      Log.e("WatermarkRecorderView", "❌ 更新缩放失败", e);
    }
  }

  // 判断拍照所需的组件是否都已就绪
  private boolean isTakePhotoReady() {
    // Needs all of: the camera thread, an available SurfaceTexture, an open device, a session, a
    // request builder, the configured flag and a started preview. Any exception counts as not
    // ready.
    try {
      boolean textureReady = textureView != null && textureView.isAvailable() && textureView.getSurfaceTexture() != null;
      return backgroundHandler != null
          && textureReady
          && cameraDevice != null
          && captureSession != null
          && captureRequestBuilder != null
          && isCameraSessionConfigured
          && isPreviewStarted;
    } catch (Exception ignored) {
      return false;
    }
  }

  // 轮询检测 ready，满足则触发一次 onCameraLoad
  private void emitCameraLoadWhenReady() {
    emitCameraLoadWhenReady(0);
  }

  private void emitCameraLoadWhenReady(int attempt) {
    // Polls every 20 ms until isTakePhotoReady holds, then sends onCameraLoad once for this chain.
    // It tries the parameter thread first, then the camera thread, then the view's UI queue; if
    // none is available, polling stops.
    if (isTakePhotoReady()) {
      try {
        sendEvent("onCameraLoad", Arguments.createMap());
        Log.d("WatermarkRecorderView", "📣 已触发 onCameraLoad (ready)");
      } catch (Exception e) {
        Log.w("WatermarkRecorderView", "⚠️ 触发 onCameraLoad 事件失败", e);
      }
      return;
    }
    try {
      // 优先使用parameterUpdateHandler，不可用则依次使用backgroundHandler、textureView
      if (isHandlerValid(parameterUpdateHandler)) {
        parameterUpdateHandler.postDelayed(() -> emitCameraLoadWhenReady(attempt + 1), 20);
      } else if (backgroundHandler != null) {
        backgroundHandler.postDelayed(() -> emitCameraLoadWhenReady(attempt + 1), 20);
      } else if (textureView != null) {
        textureView.postDelayed(() -> emitCameraLoadWhenReady(attempt + 1), 20);
      }
    } catch (Exception ignored) {}
  }

  /**
   * Creates the muxer at a new output path, sizes an H.264 encoder from videoSize turned to the
   * recording orientation, sets bitrate, frame rate and surface input, wires the asynchronous
   * callback that feeds the muxer, and finally creates the input surface and starts the codec.
   * setCallback comes before configure, and createInputSurface after configure and before start,
   * as MediaCodec requires.
   */
  private void setupMediaEncoder() throws IOException {
    outputPath = generateOutputPath();
    // The output file exists from here; if setup fails, attemptStartRecordingWithRetry deletes it.
    mediaMuxer = new MediaMuxer(outputPath, MediaMuxer.OutputFormat.MUXER_OUTPUT_MPEG_4);

    int width = textureView.getWidth();
    int height = textureView.getHeight();
    // 使用相机的输出尺寸（videoSize），而非 TextureView 的尺寸
    int cameraWidth = videoSize.getWidth();
    int cameraHeight = videoSize.getHeight();
    Log.d("WatermarkRecorderView", "📹 使用相机输出尺寸: " + cameraWidth + "x" + cameraHeight);
    // Only ±90 counts as landscape here; 180 keeps the portrait shape.
    boolean isLandscape = Math.abs(degrees) == 90f;
    int encoderWidth, encoderHeight;

    if (isLandscape) {
      // 旋转 ±90°：宽度取较大值，高度取较小值
      encoderWidth = Math.max(cameraWidth, cameraHeight);
      encoderHeight = Math.min(cameraWidth, cameraHeight);
    } else {
      // 其他角度：宽度取较小值，高度取较大值
      encoderWidth = Math.min(cameraWidth, cameraHeight);
      encoderHeight = Math.max(cameraWidth, cameraHeight);
    }

    // 确保宽高都是 2 的倍数
    encoderWidth = ((encoderWidth + 1) / 2) * 2;
    // Odd sizes are rounded up to even, which H.264 with 4:2:0 chroma needs: 721 becomes 722, 720
    // stays.
    encoderHeight = ((encoderHeight + 1) / 2) * 2;

    width = encoderWidth;
    height = encoderHeight;

    MediaFormat format = MediaFormat.createVideoFormat(MediaFormat.MIMETYPE_VIDEO_AVC, width, height);
    // 编码参数
    int fps = getDeviceSupportedMaxFps(targetFps);
    // Bitrate is derived by MediaSupport from the final width, height and frame rate.
    int optimalBitRate = MediaSupport.calculateSafeBitRate(width, height, fps);
    format.setInteger(MediaFormat.KEY_BIT_RATE, optimalBitRate);
    format.setInteger(MediaFormat.KEY_FRAME_RATE, fps);
    // Input comes from a Surface rather than byte buffers.
    format.setInteger(MediaFormat.KEY_COLOR_FORMAT, MediaCodecInfo.CodecCapabilities.COLOR_FormatSurface);
    // A key frame every 2 seconds.
    format.setInteger(MediaFormat.KEY_I_FRAME_INTERVAL, 2);

    // 使用 Baseline Profile
    try {
      // Baseline profile and level 3.1 are requested.
      format.setInteger(MediaFormat.KEY_PROFILE, MediaCodecInfo.CodecProfileLevel.AVCProfileBaseline);
    } catch (Exception e) {
      // 某些设备可能不支持，忽略错误
    }

    // Level 3.1，失败时再试一次
    try {
      format.setInteger(MediaFormat.KEY_LEVEL, MediaCodecInfo.CodecProfileLevel.AVCLevel31);
    } catch (Exception e) {
      try {
        format.setInteger(MediaFormat.KEY_LEVEL, MediaCodecInfo.CodecProfileLevel.AVCLevel31);
      } catch (Exception ignored) {}
    }

    // 设置码率模式为 CBR
    try {
      // Constant bitrate requested.
      format.setInteger(MediaFormat.KEY_BITRATE_MODE, MediaCodecInfo.EncoderCapabilities.BITRATE_MODE_CBR);
    } catch (Exception e) {
      // 某些设备可能不支持，忽略错误
    }

    Log.d("WatermarkRecorderView", "📹 编码器配置 - 比特率: " + (optimalBitRate / 1000000) + "Mbps, 帧率: " + fps + "fps (设备支持)");

    // 非 ±90° 且不是 0°/180° 时写入旋转元数据
    float rotation = degrees;
    if (!isLandscape && rotation != 0.0f && rotation != 180.0f) {
      int rotationDegrees = CameraMath.normalizeRotationDegrees((int) rotation);
      if (rotationDegrees != 0) {
        format.setInteger(MediaFormat.KEY_ROTATION, rotationDegrees);
        Log.d("WatermarkRecorderView", "📹 设置视频旋转元数据: " + rotationDegrees + "° (播放器将自动旋转显示)");
      }
    } else {
      Log.d("WatermarkRecorderView", "📹 横向录制：无需旋转元数据，视频已是正确方向");
    }

    // 使用降级策略创建视频编码器
    videoEncoder = createVideoEncoderWithFallback(format, width, height);
    if (videoEncoder == null) {
      throw new IOException("无法创建任何可用的视频编码器");
    }

    videoEncoder.setCallback(new MediaCodec.Callback() {
      @Override
      public void onInputBufferAvailable(MediaCodec codec, int index) {
        // Surface链路下通常不会触发
      }

      @Override
      public void onOutputBufferAvailable(MediaCodec codec, int index, MediaCodec.BufferInfo info) {
        try {
          if (!isRecording || videoEncoder == null) {
            return;
          }
          if ((info.flags & MediaCodec.BUFFER_FLAG_CODEC_CONFIG) != 0) {
            return;
          }
          if (info.size > 0 && muxerStarted && videoTrackIndex != -1) {
            ByteBuffer outputBuffer = null;
            try {
              outputBuffer = codec.getOutputBuffer(index);
            } catch (IllegalStateException ise) {
              Log.w("WatermarkRecorderView", "获取编码输出缓冲失败(状态异常), 忽略本帧", ise);
            }
            if (outputBuffer != null) {
              int start = Math.max(0, info.offset);
              int end = Math.min(outputBuffer.capacity(), start + info.size);
              try {
                ((Buffer) outputBuffer).position(start);
                ((Buffer) outputBuffer).limit(end);
              } catch (Throwable ignore) {}
              try {
                mediaMuxer.writeSampleData(videoTrackIndex, outputBuffer, info);
              } catch (IllegalStateException ise) {
                Log.e("WatermarkRecorderView", "MediaMuxer状态异常，写入失败", ise);
              } catch (Exception e) {
                Log.e("WatermarkRecorderView", "写入视频数据到MediaMuxer失败", e);
              }
            }
          }
        } finally {
          // This also runs for buffers dropped by the early returns, so end of stream is recorded
          // whenever it arrives and each buffer is released once, here.
          if ((info.flags & MediaCodec.BUFFER_FLAG_END_OF_STREAM) != 0) {
            videoEosReached = true;
          }
          try { codec.releaseOutputBuffer(index, false); } catch (IllegalStateException ise) { Log.w("WatermarkRecorderView", "释放输出缓冲失败(状态异常)", ise); } catch (Exception e2) { Log.w("WatermarkRecorderView", "释放输出缓冲异常", e2); }
        }
      }

      @Override
      public void onError(MediaCodec codec, MediaCodec.CodecException e) {
        Log.e("WatermarkRecorderView", "视频编码器错误", e);
      }

      @Override
      public void onOutputFormatChanged(MediaCodec codec, MediaFormat newFormat) {
        videoTrackIndex = mediaMuxer.addTrack(newFormat);
        videoFormatReady = true;
        Log.d("WatermarkRecorderView", "📹 视频轨道已添加: " + videoTrackIndex);
        startMediaMuxer();
      }
    }, codecCallbackHandler != null ? codecCallbackHandler : backgroundHandler);

    // 配置并创建输入Surface
    videoEosReached = false;
    videoEncoder.configure(format, null, null, MediaCodec.CONFIGURE_FLAG_ENCODE);
    synchronized (encoderSurfaceLock) {
      encoderSurface = videoEncoder.createInputSurface();
    }
    videoEncoder.start();

    Log.d("WatermarkRecorderView", "✅ 视频编码器设置完成 - 最终尺寸: " + width + "x" + height + ", 旋转: " + this.degrees + "度");
  }

  /**
   * 按多种策略依次尝试创建 H.264 编码器，全部失败时返回 null
   */
  private MediaCodec createVideoEncoderWithFallback(MediaFormat format, int width, int height) {
    // 策略1：标准创建方式
    try {
      MediaCodec encoder = MediaCodec.createEncoderByType(MediaFormat.MIMETYPE_VIDEO_AVC);
      Log.d("WatermarkRecorderView", "✅ H.264编码器创建成功 (策略1: createEncoderByType)");
      return encoder;
    } catch (Exception e) {
      Log.w("WatermarkRecorderView", "⚠️ 策略1失败: " + e.getMessage());
    }

    // 策略2：尝试特定编码器名称
    try {
      String[] preferredEncoders = {
        "OMX.qcom.video.encoder.avc",     // 高通
        "OMX.Exynos.avc.enc",             // 三星
        "OMX.MTK.VIDEO.ENCODER.AVC",      // 联发科
        "OMX.hisi.video.encoder.avc",     // 海思
        "OMX.Intel.hw_venc.avc",          // 英特尔
        "OMX.google.h264.encoder",        // Google备用
        "c2.android.avc.encoder"          // Android Codec2备用
      };

      for (String encoderName : preferredEncoders) {
        try {
          MediaCodec encoder = MediaCodec.createByCodecName(encoderName);
          Log.d("WatermarkRecorderView", "✅ H.264编码器创建成功 (策略2: " + encoderName + ")");
          return encoder;
        } catch (Exception ignored) {
          // 继续尝试下一个
        }
      }
    } catch (Exception e) {
      Log.w("WatermarkRecorderView", "⚠️ 策略2失败: " + e.getMessage());
    }

    // 策略3：通过MediaCodecList动态查找
    try {
      int codecCount = MediaCodecList.getCodecCount();
      for (int codecIndex = 0; codecIndex < codecCount; codecIndex++) {
        MediaCodecInfo info = MediaCodecList.getCodecInfoAt(codecIndex);
        if (info.isEncoder()) {
          for (String type : info.getSupportedTypes()) {
            if (type.equalsIgnoreCase(MediaFormat.MIMETYPE_VIDEO_AVC)) {
              // 检查编码器是否支持当前分辨率
              try {
                MediaCodecInfo.CodecCapabilities caps = info.getCapabilitiesForType(
                  MediaFormat.MIMETYPE_VIDEO_AVC);
                MediaCodecInfo.VideoCapabilities videoCaps = caps.getVideoCapabilities();
                if (videoCaps != null && videoCaps.isSizeSupported(width, height)) {
                  MediaCodec encoder = MediaCodec.createByCodecName(info.getName());
                  Log.d("WatermarkRecorderView", "✅ H.264编码器创建成功 (策略3: " + info.getName() + ")");
                  return encoder;
                }
              } catch (Exception ignored) {}
            }
          }
        }
      }
    } catch (Exception e) {
      Log.w("WatermarkRecorderView", "⚠️ 策略3失败: " + e.getMessage());
    }

    // 策略4：降低分辨率尝试（如果原分辨率失败）
    if (width > 1280 || height > 720) {
      Log.w("WatermarkRecorderView", "⚠️ 尝试降低分辨率到 720p 后重试");
      try {
        MediaCodec encoder = MediaCodec.createEncoderByType(MediaFormat.MIMETYPE_VIDEO_AVC);
        // 修改格式参数
        format.setInteger(MediaFormat.KEY_WIDTH, 1280);
        format.setInteger(MediaFormat.KEY_HEIGHT, 720);
        format.setInteger(MediaFormat.KEY_BIT_RATE, 3000000); // 降低比特率
        Log.d("WatermarkRecorderView", "✅ H.264编码器创建成功 (策略4: 降级到720p)");
        return encoder;
      } catch (Exception e) {
        Log.w("WatermarkRecorderView", "⚠️ 策略4失败: " + e.getMessage());
      }
    }

    // 所有策略失败，返回 null（由调用方处理）
    Log.e("WatermarkRecorderView", "❌ 所有编码器创建策略均失败");
    return null;
  }

    /**
     * 启动MediaMuxer
     */
    private void startMediaMuxer() {
        if (!videoFormatReady || muxerStarted) {
            return;
        }
        
        try {
            mediaMuxer.start();
            muxerStarted = true;

            Log.d("WatermarkRecorderView", "🎬 MediaMuxer已启动，视频轨道: " + videoTrackIndex);
            
        } catch (Exception e) {
            Log.e("WatermarkRecorderView", "❌ 启动MediaMuxer失败", e);
        }
    }

    /**
     * 使用 Android 原生 MediaRecorder 录制音频
     */
    private void startAudioRecording() {
        if (audioRecording) {
            return;
        }
        if (ActivityCompat.checkSelfPermission(getContext(), android.Manifest.permission.RECORD_AUDIO) != PackageManager.PERMISSION_GRANTED) {
            Log.e("WatermarkRecorderView", "❌ 缺少录音权限");
            return;
        }
        try {
            // 生成音频文件路径
            audioFilePath = generateAudioPath();
            
            // 初始化 MediaRecorder
            audioRecorder = new MediaRecorder();
            audioRecorder.setAudioSource(MediaRecorder.AudioSource.MIC);
            audioRecorder.setOutputFormat(MediaRecorder.OutputFormat.MPEG_4);
            audioRecorder.setAudioEncoder(MediaRecorder.AudioEncoder.AAC);
            audioRecorder.setAudioSamplingRate(44100);
            audioRecorder.setAudioChannels(1); // 单声道
            audioRecorder.setAudioEncodingBitRate(128000);
            audioRecorder.setOutputFile(audioFilePath);
            
            audioRecorder.prepare();
            audioRecorder.start();
            audioRecording = true;
            
            Log.d("WatermarkRecorderView", "🎵 MediaRecorder音频录制已启动，输出路径: " + audioFilePath);
        } catch (Exception e) {
            Log.e("WatermarkRecorderView", "❌ 启动MediaRecorder音频录制失败", e);
        }
    }
    
    /**
     * 停止音频录制
     */
    private void stopAudioRecording() {
        if (audioRecorder != null) {
            try {
                audioRecorder.stop();
                Log.d("WatermarkRecorderView", "🎵 MediaRecorder音频录制已停止");
            } catch (RuntimeException e) {
                // 录制时间过短时可能抛出异常（状态错误）
                Log.e("WatermarkRecorderView", "❌ 停止MediaRecorder音频录制失败(可能录制时间过短): " + e.getMessage());
                
                // 录制状态错误时，可以删除无效的音频文件
                if (audioFilePath != null) {
                    try {
                        File audioFile = new File(audioFilePath);
                        if (audioFile.exists() && audioFile.length() == 0) {
                            audioFile.delete();
                            Log.d("WatermarkRecorderView", "🗑️ 已删除空的音频文件");
                        }
                    } catch (Exception ignored) {
                    }
                }
            } finally {
                try {
                    audioRecorder.release();
                } catch (Exception ignored) {
                    Log.w("WatermarkRecorderView", "释放 audioRecorder 异常（忽略）");
                }
                audioRecorder = null;
                audioRecording = false;
            }
        }
    }
    
    /**
     * 生成音频文件路径
     */
    private String generateAudioPath() {
        File audioDir = new File(getContext().getExternalFilesDir(Environment.DIRECTORY_MUSIC), "AudioRecordings");
        if (!audioDir.exists()) {
            audioDir.mkdirs();
        }
        
        String timestamp = new SimpleDateFormat("yyyyMMdd_HHmmss", Locale.getDefault()).format(new Date());
        File audioFile = new File(audioDir, "audio_" + timestamp + ".m4a");
        return audioFile.getAbsolutePath();
    }
    
    /**
     * 合并音频文件和视频文件
     * @param sendFinishEvent 是否发送录制完成事件
     */
    private void mergeAudioAndVideo(boolean sendFinishEvent) {
        MediaExtractor videoExtractor = null;
        MediaExtractor audioExtractor = null;
        MediaMuxer finalMuxer = null;
        boolean finalMuxerStarted = false;
        String finalOutputPath = null;

        try {
            Log.d("WatermarkRecorderView", "🎵 开始合并音频和视频");
            
            String videoPath = outputPath;
            String audioPath = audioFilePath;
            finalOutputPath = generateFinalOutputPath();
            
            Log.d("WatermarkRecorderView", "📁 视频文件: " + videoPath);
            Log.d("WatermarkRecorderView", "🎵 音频文件: " + audioPath);
            Log.d("WatermarkRecorderView", "🎬 最终输出: " + finalOutputPath);
            
            // 检查文件
            File videoFile = new File(videoPath);
            File audioFile = new File(audioPath);

            long videoSizeMB = videoFile.length() / 1024 / 1024;

            if (!videoFile.exists() || videoFile.length() == 0) {
                throw new Exception("视频文件不存在或为空: " + videoPath);
            }

            if (!audioFile.exists() || audioFile.length() == 0) {
                Log.w("WatermarkRecorderView", "⚠️ 音频文件不存在或为空，将只输出视频");
                if (sendFinishEvent) {
                    WritableMap event = Arguments.createMap();
                    event.putString("outputPath", outputPath);
                    sendEvent("onRecordingFinish", event);
                }
                return;
            }
            
            // 创建最终的 MediaMuxer
            finalMuxer = new MediaMuxer(finalOutputPath, MediaMuxer.OutputFormat.MUXER_OUTPUT_MPEG_4);
            
            // 提取视频
            videoExtractor = new MediaExtractor();
            videoExtractor.setDataSource(videoPath);
            
            int finalVideoTrack = -1;
            int finalAudioTrack = -1;
            
            // 添加视频轨道
            for (int i = 0; i < videoExtractor.getTrackCount(); i++) {
                MediaFormat format = videoExtractor.getTrackFormat(i);
                String mime = format.getString(MediaFormat.KEY_MIME);
                if (mime != null && mime.startsWith("video/")) {
                    finalVideoTrack = finalMuxer.addTrack(format);
                    videoExtractor.selectTrack(i);
                    break;
                }
            }
            
            // 提取音频
            audioExtractor = new MediaExtractor();
            audioExtractor.setDataSource(audioPath);
            
            for (int i = 0; i < audioExtractor.getTrackCount(); i++) {
                MediaFormat format = audioExtractor.getTrackFormat(i);
                String mime = format.getString(MediaFormat.KEY_MIME);
                if (mime != null && mime.startsWith("audio/")) {
                    finalAudioTrack = finalMuxer.addTrack(format);
                    audioExtractor.selectTrack(i);
                    break;
                }
            }
            
            if (finalVideoTrack == -1) {
                throw new Exception("无法找到视频轨道");
            }
            if (finalAudioTrack == -1) {
                Log.w("WatermarkRecorderView", "⚠️ 无法找到音频轨道，将只输出视频");
            }

            finalMuxer.start();
            finalMuxerStarted = true;

            // 根据视频大小选择缓冲区大小
            int bufferSize;
            if (videoSizeMB > 100) {  // 超过 100MB
                bufferSize = 2 * 1024 * 1024;
            } else {
                bufferSize = 1 * 1024 * 1024;
            }

            ByteBuffer buffer = ByteBuffer.allocate(bufferSize);
            MediaCodec.BufferInfo bufferInfo = new MediaCodec.BufferInfo();

            // 写入视频轨道
            while (true) {
                int sampleSize = videoExtractor.readSampleData(buffer, 0);
                if (sampleSize < 0) break;

                bufferInfo.offset = 0;
                bufferInfo.size = sampleSize;
                bufferInfo.presentationTimeUs = videoExtractor.getSampleTime();
                bufferInfo.flags = MediaSupport.convertExtractorFlagsToCodecFlags(videoExtractor.getSampleFlags());

                finalMuxer.writeSampleData(finalVideoTrack, buffer, bufferInfo);
                videoExtractor.advance();
            }

            // 写入音频轨道
            if (finalAudioTrack != -1) {
                ((Buffer) buffer).clear();
                while (true) {
                    int sampleSize = audioExtractor.readSampleData(buffer, 0);
                    if (sampleSize < 0) break;

                    bufferInfo.offset = 0;
                    bufferInfo.size = sampleSize;
                    bufferInfo.presentationTimeUs = audioExtractor.getSampleTime();
                    bufferInfo.flags = MediaSupport.convertExtractorFlagsToCodecFlags(audioExtractor.getSampleFlags());

                    finalMuxer.writeSampleData(finalAudioTrack, buffer, bufferInfo);

                    audioExtractor.advance();
                }
            }
            
            videoExtractor.release();
            videoExtractor = null;
            audioExtractor.release();
            audioExtractor = null;
            finalMuxer.stop();
            finalMuxer.release();
            finalMuxer = null;
            finalMuxerStarted = false;

            // 删除原始文件
            try {
                new File(videoPath).delete();
                new File(audioPath).delete();
            } catch (Exception e) {
                Log.w("WatermarkRecorderView", "删除原始文件失败（忽略）");
            }

            outputPath = finalOutputPath;

            Log.d("WatermarkRecorderView", "✅ 音频和视频合并完成: " + outputPath);
            
            if (sendFinishEvent) {
                WritableMap event = Arguments.createMap();
                event.putString("outputPath", outputPath);
                sendEvent("onRecordingFinish", event);
            }

        } catch (Exception e) {
            Log.e("WatermarkRecorderView", "❌ 合并音频和视频失败", e);

            // 清理最终输出文件
            if (finalOutputPath != null) {
                try {
                    File finalFile = new File(finalOutputPath);
                    if (finalFile.exists()) {
                        finalFile.delete();
                    }
                } catch (Exception ignored) {}
            }

            // 如果合并失败，使用原视频文件
            if (sendFinishEvent) {
                WritableMap event = Arguments.createMap();
                event.putString("outputPath", outputPath);
                sendEvent("onRecordingFinish", event);
            }
        } finally {
            // 确保所有资源都被释放
            if (videoExtractor != null) {
                try {
                    videoExtractor.release();
                } catch (Exception ignored) {
                }
            }
            if (audioExtractor != null) {
                try {
                    audioExtractor.release();
                } catch (Exception ignored) {
                }
            }
            if (finalMuxer != null) {
                if (finalMuxerStarted) {
                    try {
                        finalMuxer.stop();
                    } catch (Exception ignored) {
                    }
                }
                try {
                    finalMuxer.release();
                } catch (Exception ignored) {
                }
            }
        }
    }
    
    /**
     * 生成最终输出路径
     */
    private String generateFinalOutputPath() {
        File outputDir = new File(getContext().getExternalFilesDir(Environment.DIRECTORY_MOVIES), "WatermarkVideos");
        if (!outputDir.exists()) {
            outputDir.mkdirs();
        }
        
        String timestamp = new SimpleDateFormat("yyyyMMdd_HHmmss", Locale.getDefault()).format(new Date());
        File outputFile = new File(outputDir, "watermark_video_with_audio_" + timestamp + ".mp4");
        return outputFile.getAbsolutePath();
    }
    
    /**
     * 生成合并输出路径
     */
    private String generateMergeOutputPath() {
        File outputDir = new File(getContext().getExternalFilesDir(Environment.DIRECTORY_MOVIES), "WatermarkVideos");
        if (!outputDir.exists()) {
            outputDir.mkdirs();
        }
        
        // 时间戳精确到毫秒
        String timestamp = new SimpleDateFormat("yyyyMMdd_HHmmss_SSS", Locale.getDefault()).format(new Date());
        File outputFile = new File(outputDir, "watermark_merged_" + timestamp + ".mp4");
        return outputFile.getAbsolutePath();
    }

    /** 将多段 MP4 逐段两两合并为单个文件，返回输出路径，失败返回 null */
    private String mergeSegmentList(List<String> segments) {
        if (segments == null || segments.isEmpty()) return null;
        if (segments.size() == 1) return segments.get(0);
        String merged = segments.get(0);
        for (int i = 1; i < segments.size(); i++) {
            String out = mergeTwoMp4Segments(merged, segments.get(i), generateMergeOutputPath());
            if (out == null) {
                Log.e("WatermarkRecorderView", "❌ mergeSegmentList 第 " + (i + 1) + " 段合并失败");
                return null;
            }
            // 删除上一轮合并产生的中间文件（原始第一段不删除）
            if (i > 1) {
                try {
                    new File(merged).delete();
                } catch (Exception ignored) {}
            }
            merged = out;
        }
        return merged;
    }

    /** 多次尝试打开第二段：setDataSource(path) + 轨道数>0，最多尝试 5 次 */
    private android.media.MediaExtractor openSecondSegmentExtractor(String path2, File file2) {
        for (int attempt = 0; attempt < 5; attempt++) {
            if (attempt > 0) {
                try {
                    Thread.sleep(300);
                } catch (InterruptedException e) {
                    Thread.currentThread().interrupt();
                    return null;
                }
                Log.d("WatermarkRecorderView", "mergeTwoMp4Segments: 第二段重试 open attempt=" + (attempt + 1) + ", path=" + path2 + ", len=" + (file2.exists() ? file2.length() : 0));
            }
            android.media.MediaExtractor ex = new android.media.MediaExtractor();
            try {
                ex.setDataSource(path2);
            } catch (Exception e) {
                Log.w("WatermarkRecorderView", "第二段 setDataSource(path) 失败: " + e.getMessage());
                ex.release();
                continue;
            }
            if (ex.getTrackCount() > 0) {
                return ex;
            }
            Log.w("WatermarkRecorderView", "第二段轨道数=0 (attempt=" + (attempt + 1) + "), fileLen=" + (file2.exists() ? file2.length() : 0));
            ex.release();
        }
        return null;
    }

    /** 合并两个 MP4，输出到 outPath。返回输出路径，失败返回 null */
    private String mergeTwoMp4Segments(String path1, String path2, String outPath) {
        android.media.MediaExtractor ex1 = null;
        android.os.ParcelFileDescriptor pfd1 = null;
        android.media.MediaExtractor ex2 = null;
        android.media.MediaMuxer muxer = null;
        boolean muxerStarted = false;
        try {
            if (outPath.equals(path1) || outPath.equals(path2)) {
                Log.e("WatermarkRecorderView", "❌ 合并输出路径不能与输入段相同，否则会覆盖未读文件: outPath=" + outPath);
                return null;
            }
            File f1 = new File(path1);
            File f2 = new File(path2);
            long len1 = f1.exists() ? f1.length() : 0;
            long len2 = f2.exists() ? f2.length() : 0;
            Log.d("WatermarkRecorderView", "mergeTwoMp4Segments: path1=" + path1 + " len=" + len1 + ", path2=" + path2 + " len=" + len2 + ", outPath=" + outPath);
            if (!f1.exists() || len1 == 0) {
                Log.w("WatermarkRecorderView", "⚠️ 第一段文件无效");
                return null;
            }
            if (!f2.exists() || len2 == 0) {
                Log.w("WatermarkRecorderView", "⚠️ 第二段文件无效，仅使用第一段");
                copyFile(path1, outPath);
                return outPath;
            }

            ex1 = new android.media.MediaExtractor();
            try {
                pfd1 = android.os.ParcelFileDescriptor.open(f1, android.os.ParcelFileDescriptor.MODE_READ_ONLY);
                ex1.setDataSource(pfd1.getFileDescriptor(), 0, len1);
            } catch (Exception e) {
                Log.w("WatermarkRecorderView", "ParcelFileDescriptor path1 失败，改用 path: " + e.getMessage());
                if (pfd1 != null) { try { pfd1.close(); } catch (Exception ignored) {} pfd1 = null; }
                ex1.setDataSource(path1);
            }
            int v1 = -1, a1 = -1;
            android.media.MediaFormat fmtV1 = null, fmtA1 = null;
            for (int i = 0; i < ex1.getTrackCount(); i++) {
                android.media.MediaFormat fmt = ex1.getTrackFormat(i);
                String mime = fmt != null ? fmt.getString(android.media.MediaFormat.KEY_MIME) : null;
                if (mime != null && mime.startsWith("video/")) {
                    v1 = i;
                    fmtV1 = fmt;
                    break;
                }
            }
            for (int i = 0; i < ex1.getTrackCount(); i++) {
                android.media.MediaFormat fmt = ex1.getTrackFormat(i);
                String mime = fmt != null ? fmt.getString(android.media.MediaFormat.KEY_MIME) : null;
                if (mime != null && mime.startsWith("audio/")) {
                    a1 = i;
                    fmtA1 = fmt;
                    break;
                }
            }
            if (v1 < 0 || fmtV1 == null) {
                Log.w("WatermarkRecorderView", "⚠️ 第一段无有效视频轨道");
                return null;
            }

            muxer = new android.media.MediaMuxer(outPath, android.media.MediaMuxer.OutputFormat.MUXER_OUTPUT_MPEG_4);
            int muxV = muxer.addTrack(fmtV1);
            int muxA = (fmtA1 != null && a1 >= 0) ? muxer.addTrack(fmtA1) : -1;
            muxer.start();
            muxerStarted = true;

            java.nio.ByteBuffer buf = java.nio.ByteBuffer.allocate(2 * 1024 * 1024);
            android.media.MediaCodec.BufferInfo info = new android.media.MediaCodec.BufferInfo();
            int[] counts = new int[1];

            long lastVideoPtsUs = writeSegmentInPtsOrder(ex1, v1, a1, muxer, muxV, muxA, 0L, buf, info, counts);
            ex1.release(); ex1 = null;
            if (pfd1 != null) {
                try { pfd1.close(); } catch (Exception ignored) {}
                pfd1 = null;
            }

            // 第二段时间戳接在第一段最大 PTS 之后（约一帧 @30fps）
            long ptsOffset = lastVideoPtsUs + 33333L;

            try {
                Thread.sleep(350);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }

            ex2 = openSecondSegmentExtractor(path2, f2);
            if (ex2 == null) {
                Log.w("WatermarkRecorderView", "⚠️ 第二段无法打开，仅保留第一段");
                muxer.stop();
                muxerStarted = false;
                muxer.release();
                muxer = null;
                copyFile(path1, outPath);
                return outPath;
            }

            int trackCount2 = ex2.getTrackCount();
            Log.d("WatermarkRecorderView", "mergeTwoMp4Segments: 第二段轨道数=" + trackCount2);
            int v2 = -1, a2 = -1;
            for (int i = 0; i < trackCount2; i++) {
                android.media.MediaFormat fmt2 = ex2.getTrackFormat(i);
                String mime2 = fmt2 != null ? fmt2.getString(android.media.MediaFormat.KEY_MIME) : null;
                if (mime2 != null && mime2.startsWith("video/")) { v2 = i; break; }
            }
            for (int i = 0; i < trackCount2; i++) {
                android.media.MediaFormat fmt2 = ex2.getTrackFormat(i);
                String mime2 = fmt2 != null ? fmt2.getString(android.media.MediaFormat.KEY_MIME) : null;
                if (mime2 != null && mime2.startsWith("audio/")) { a2 = i; break; }
            }

            if (v2 < 0) {
                Log.w("WatermarkRecorderView", "⚠️ 第二段无视频轨道，仅保留第一段");
                ex2.release(); ex2 = null;
                muxer.stop();
                muxerStarted = false;
                muxer.release();
                muxer = null;
                return outPath;
            }

            writeSegmentInPtsOrder(ex2, v2, a2, muxer, muxV, muxA, ptsOffset, buf, info, counts);
            ex2.release();
            ex2 = null;

            if (counts[0] == 0) {
                Log.w("WatermarkRecorderView", "⚠️ 第二段读出 0 样本，仅保留第一段到输出");
                muxer.stop();
                muxerStarted = false;
                muxer.release();
                muxer = null;
                copyFile(path1, outPath);
                return outPath;
            }
            muxer.stop();
            muxerStarted = false;
            muxer.release();
            muxer = null;

            Log.d("WatermarkRecorderView", "✅ 两段视频已合并: " + outPath + ", 大小: " + new File(outPath).length());
            return outPath;
        } catch (Exception e) {
            Log.e("WatermarkRecorderView", "❌ 合并两段视频失败", e);
            if (muxer != null) {
                try {
                    if (muxerStarted) muxer.stop();
                } catch (Exception ignored) {}
                try { muxer.release(); } catch (Exception ignored) {}
            }
            if (ex1 != null) { try { ex1.release(); } catch (Exception ignored) {} }
            if (ex2 != null) { try { ex2.release(); } catch (Exception ignored) {} }
            if (pfd1 != null) { try { pfd1.close(); } catch (Exception ignored) {} }
            if (outPath != null) {
                try {
                    File out = new File(outPath);
                    if (out.exists()) out.delete();
                } catch (Exception ignored) {}
            }
            return null;
        }
    }

    /**
     * An error is logged and thrown on, so the merge that asked for the copy fails.
     */
    private void copyFile(String src, String dst) {
        try {
            java.nio.file.Files.copy(
                java.nio.file.Paths.get(src),
                java.nio.file.Paths.get(dst),
                java.nio.file.StandardCopyOption.REPLACE_EXISTING
            );
            Log.d("WatermarkRecorderView", "copyFile: 已复制 " + src + " -> " + dst);
        } catch (Exception e) {
            Log.e("WatermarkRecorderView", "copyFile 失败", e);
            throw new RuntimeException(e);
        }
    }

    /** 按 PTS 顺序写入一段的所有样本，返回最大 PTS（us，不含偏移）。读完后 unselectTrack。count 输出到 counts[0]（若非 null） */
    private long writeSegmentInPtsOrder(android.media.MediaExtractor ex, int vTrack, int aTrack,
                                       android.media.MediaMuxer muxer, int muxV, int muxA,
                                       long ptsOffsetUs, java.nio.ByteBuffer buf,
                                       android.media.MediaCodec.BufferInfo info, int[] counts) {
        ex.selectTrack(vTrack);
        if (muxA >= 0 && aTrack >= 0) ex.selectTrack(aTrack);
        long maxPts = 0L;
        int count = 0;
        while (true) {
            long pts = ex.getSampleTime();
            if (pts < 0) break;
            int size = ex.readSampleData(buf, 0);
            if (size < 0) break;
            buf.position(0);
            buf.limit(size);
            int muxTrack = (ex.getSampleTrackIndex() == vTrack) ? muxV : muxA;
            info.offset = 0;
            info.size = size;
            info.presentationTimeUs = pts + ptsOffsetUs;
            info.flags = com.zalmeto.bridge.camera.MediaSupport.convertExtractorFlagsToCodecFlags(ex.getSampleFlags());
            muxer.writeSampleData(muxTrack, buf, info);
            if (pts > maxPts) maxPts = pts;
            count++;
            ex.advance();
        }
        ex.unselectTrack(vTrack);
        if (muxA >= 0 && aTrack >= 0) {
            ex.unselectTrack(aTrack);
        }
        if (counts != null) {
            counts[0] = count;
        }
        Log.d("WatermarkRecorderView", "writeSegmentInPtsOrder: 写入 " + count + " 个样本, maxPtsUs=" + maxPts + ", ptsOffsetUs=" + ptsOffsetUs);
        return maxPts;
    }

    private void finishRecording(boolean sendFinishEvent) throws Exception {
        Log.d("WatermarkRecorderView", "🔚 开始完成录制流程 (sendFinishEvent=" + sendFinishEvent + ")");

        try {
            // 1. 停止水印渲染
            stopWatermarkDrawing();

            // 2. 处理编码器和Muxer
            if (videoEncoder != null) {
                Log.d("WatermarkRecorderView", "⏹️ 发送编码结束信号");
                try {
                    videoEncoder.signalEndOfInputStream();
                } catch (Exception e) {
                    Log.w("WatermarkRecorderView", "发送EOS信号失败: " + e.getMessage());
                }

                // 按录制时长调整EOS等待时间
                long startWaitTime = System.currentTimeMillis();
                long recordingDuration = startWaitTime - recordingStartTime;
                long maxWaitTime = 400; // 初始等待时间
                if (recordingDuration < 10000) { // 10秒以下
                    maxWaitTime = 400;
                } else if (recordingDuration < 50000) { // 50秒以下
                    maxWaitTime = 800;
                } else if (recordingDuration < 300000) { // 5分钟以下
                    maxWaitTime = 1200;
                } else { // 5分钟以上
                    maxWaitTime = 2000;
                }
                
                Log.d("WatermarkRecorderView", "📊 录制时长: " + (recordingDuration / 1000.0) + "s, EOS等待超时: " + maxWaitTime + "ms");
                
                int waitCount = 0;
                while (!videoEosReached) {
                    long elapsed = System.currentTimeMillis() - startWaitTime;
                    if (elapsed >= maxWaitTime) {
                        break;
                    }
                    try {
                        Thread.sleep(200); // 每次等待200ms
                        waitCount++;
                    } catch (InterruptedException e) {
                        Thread.currentThread().interrupt();
                        break;
                    }
                }
                
                if (videoEosReached) {
                    Log.d("WatermarkRecorderView", "✅ EOS信号已收到，等待了 " + (waitCount * 200) + "ms");
                } else {
                    Log.w("WatermarkRecorderView", "⚠️ 等待EOS超时(" + maxWaitTime + "ms)，继续完成录制（视频可能不完整）");
                }

                Log.d("WatermarkRecorderView", "⏹️ 停止视频编码器");
                try {
                    videoEncoder.stop();
                    videoEncoder.release();
                    Log.d("WatermarkRecorderView", "✅ 视频编码器已释放");
                } catch (Exception e) {
                    Log.w("WatermarkRecorderView", "停止视频编码器时出现异常: " + e.getMessage());
                } finally {
                    videoEncoder = null;
                }
            }


            // 3. 释放编码器Surface（加锁）
            synchronized (encoderSurfaceLock) {
                if (encoderSurface != null) {
                    try {
                        encoderSurface.release();
                        Log.d("WatermarkRecorderView", "✅ 编码器Surface已释放（补充释放）");
                    } catch (Exception e) {
                        Log.w("WatermarkRecorderView", "释放编码器Surface时出现异常: " + e.getMessage());
                    } finally {
                        encoderSurface = null;
                    }
                }
            }

            // 4. 停止MediaMuxer
            boolean wasMuxerStarted = muxerStarted;
            if (mediaMuxer != null) {
                try {
                    if (muxerStarted) {
                        Log.d("WatermarkRecorderView", "⏹️ 停止MediaMuxer");
                        mediaMuxer.stop();
                        muxerStarted = false;
                    }
                    mediaMuxer.release();
                    Log.d("WatermarkRecorderView", "✅ MediaMuxer已释放");
                } catch (Exception e) {
                    Log.w("WatermarkRecorderView", "停止MediaMuxer时出现异常: " + e.getMessage());
                } finally {
                    mediaMuxer = null;
                }
            }

            // 重置muxer相关状态
            videoTrackIndex = -1;

            // 5. 等待文件完全写入并验证
            if (outputPath == null) {
                throw new Exception("输出路径为空");
            }
            File outputFile = new File(outputPath);

            if (!wasMuxerStarted) {
                Log.w("WatermarkRecorderView", "⚠️ MediaMuxer从未启动，可能录制时间太短或编码器未就绪");
            }

            int retryCount = 0;
            boolean fileReady = false;
            while (retryCount < 10) {
                if (outputFile.exists() && outputFile.length() > 0) {
                    if (retryCount > 0) {
                        Log.d("WatermarkRecorderView", "📁 文件在第 " + (retryCount + 1) + " 次检查时就绪");
                    }
                    fileReady = true;
                    break;
                }

                // 如果muxer没有启动且文件仍然不存在，直接放弃等待
                if (!wasMuxerStarted && retryCount >= 2) {
                    Log.d("WatermarkRecorderView", "⚠️ Muxer未启动且文件仍不可用，停止等待");
                    break;
                }

                retryCount++;
                Log.d("WatermarkRecorderView", "⏳ 等待文件写入完成... (尝试 " + retryCount + "/10)");
                try {
                    Thread.sleep(100);
                } catch (InterruptedException e) {
                    Thread.currentThread().interrupt();
                    break;
                }
            }

            long recordingDuration = System.currentTimeMillis() - recordingStartTime;

            if (!fileReady) {
                String errorMsg;
                if (!wasMuxerStarted) {
                    // 具体的失败原因
                    errorMsg = String.format("录制时间太短(%.1fs)，视频编码器未就绪，请延长录制时间", recordingDuration/1000.0);
                } else if (!outputFile.exists()) {
                    errorMsg = "输出文件不存在: " + outputPath;
                } else {
                    errorMsg = "输出文件为空(0字节): " + outputPath + "，可能录制时间过短";
                }

                Log.e("WatermarkRecorderView", "❌ " + errorMsg);
                throw new Exception(errorMsg);
            }

            // 6. 记录录制统计信息
            long fileSize = outputFile.length();
            Log.d("WatermarkRecorderView", String.format("✅ 录制完成: %s", outputPath));
            Log.d("WatermarkRecorderView", String.format("📊 最终统计 - 文件大小: %d bytes, 录制时长: %.1fs",
                fileSize, recordingDuration / 1000.0));

            // 7. 如果有音频文件，进行音频合并
            if (audioFilePath != null && new File(audioFilePath).exists()) {
                mergeAudioAndVideo(sendFinishEvent);
            } else if (sendFinishEvent) {
                // 发送完成事件
                WritableMap event = Arguments.createMap();
                event.putString("outputPath", outputPath);
                sendEvent("onRecordingFinish", event);
            }

        } catch (Exception e) {
            Log.e("WatermarkRecorderView", "❌ 完成录制失败", e);

            // 安全清理资源
            cleanupRecordingResourcesSafe();

            throw e;
        }
    }

    /**
     * 安全的录制资源清理方法
     */
    private void cleanupRecordingResourcesSafe() {
        Log.d("WatermarkRecorderView", "🛡️ 安全清理录制资源");

        // 停止水印渲染
        stopWatermarkDrawing();
        stopAudioRecording();

        // 安全停止视频编码器
        if (videoEncoder != null) {
            try {
                videoEncoder.stop();
            } catch (Exception e) {
                Log.w("WatermarkRecorderView", "停止视频编码器异常（忽略）");
            }
            try {
                videoEncoder.release();
            } catch (Exception e) {
                Log.w("WatermarkRecorderView", "释放视频编码器异常（忽略）");
            }
            videoEncoder = null;
        }

        // 同步清理编码器Surface（双保险）
        synchronized (encoderSurfaceLock) {
            if (encoderSurface != null) {
                try {
                    encoderSurface.release();
                } catch (Exception e) {
                    Log.w("WatermarkRecorderView", "释放编码器Surface异常（忽略）");
                }
                encoderSurface = null;
            }
        }

        // 安全停止MediaMuxer
        if (mediaMuxer != null) {
            try {
                if (muxerStarted) {
                    mediaMuxer.stop();
                    muxerStarted = false;
                }
            } catch (Exception e) {
                Log.w("WatermarkRecorderView", "停止MediaMuxer异常（忽略）");
            }
            try {
                mediaMuxer.release();
            } catch (Exception e) {
                Log.w("WatermarkRecorderView", "释放MediaMuxer异常（忽略）");
            }
            mediaMuxer = null;
        }

        // 清理ImageReader，确保ImageReader被关闭
        if (imageReader != null) {
            try {
                imageReader.close();
                Log.d("WatermarkRecorderView", "🗑️ ImageReader已安全关闭");
            } catch (Exception e) {
                Log.w("WatermarkRecorderView", "关闭ImageReader异常（忽略）");
            }
            imageReader = null;
        }

        // 重置所有状态
        videoTrackIndex = -1;
        videoFormatReady = false;
        isRecording = false;
        isPreviewOnly = true;

        Log.d("WatermarkRecorderView", "🛡️ 安全清理完成");
    }
    
    /**
     * 生成录制输出路径
     */
    private String generateOutputPath() {
        File dir = new File(getContext().getExternalFilesDir(Environment.DIRECTORY_MOVIES), "WatermarkVideos");
        if (!dir.exists()) {
            dir.mkdirs();
        }
        
        String timeStamp = new SimpleDateFormat("yyyyMMdd_HHmmss", Locale.getDefault()).format(new Date());
        File file = new File(dir, "watermark_video_" + timeStamp + ".mp4");
        return file.getAbsolutePath();
    }
    
    /**
     * 获取水印视图（相机画面之上的可见子视图）
     * 约定：跳过相机TextureView和tag为占位符的视图，从最上层开始查找
     */
    private View getWatermarkView() {
        for (int i = getChildCount() - 1; i >= 0; i--) {
            View child = getChildAt(i);
            if (child == null) continue;
            if (child == textureView) continue; // 跳过相机
            Object tag = child.getTag();
            if (tag != null && "wm_overlay_placeholder".equals(tag)) continue; // 跳过占位
            if (child.getVisibility() == View.VISIBLE) {
                return child;
            }
        }
        return null;
    }

    /**
     * 获取高质量的相机Bitmap
     * @return 相机当前帧的Bitmap，失败时返回null
     */
    private Bitmap getHighQualityCameraBitmap() {
        try {
            // 确保textureView可用
            if (!textureView.isAvailable()) {
                Log.w("WatermarkRecorderView", "⚠️ TextureView不可用");
                return null;
            }

            // 获取相机当前帧
            Bitmap bitmap = null;

            // 尝试获取指定尺寸的Bitmap
            int targetWidth = videoSize.getWidth();
            int targetHeight = videoSize.getHeight();

            Log.v("WatermarkRecorderView", String.format("📸 获取相机Bitmap - TextureView尺寸: %dx%d, 目标尺寸: %dx%d",
                    textureView.getWidth(), textureView.getHeight(), targetWidth, targetHeight));

            // TextureView尺寸较小时，先尝试获取指定尺寸的Bitmap，失败则使用默认方法
            if (textureView.getWidth() < 500 || textureView.getHeight() < 500) {
                // 如果TextureView尺寸太小，尝试使用视频尺寸
                Log.w("WatermarkRecorderView", "⚠️ TextureView尺寸过小，尝试使用视频尺寸获取Bitmap");
                try {
                    bitmap = textureView.getBitmap(targetWidth, targetHeight);
                } catch (Exception e) {
                    Log.w("WatermarkRecorderView", "⚠️ 无法获取指定尺寸Bitmap，使用默认尺寸: " + e.getMessage());
                    bitmap = null;
                }
            }

            // 如果没有获取到期望尺寸的Bitmap，使用默认方法
            if (bitmap == null) {
                bitmap = textureView.getBitmap();
            }

            if (bitmap != null) {
                Log.v("WatermarkRecorderView", "📸 获取到Bitmap尺寸: " + bitmap.getWidth() + "x" + bitmap.getHeight());

                // 检查获取的Bitmap尺寸是否合理
                if (bitmap.getWidth() < 720 || bitmap.getHeight() < 480) {
                    Log.w("WatermarkRecorderView", "⚠️ Bitmap尺寸过小，尝试缩放到更大尺寸");
                    Bitmap scaledBitmap = Bitmap.createScaledBitmap(bitmap,
                        Math.max(bitmap.getWidth(), 1280), Math.max(bitmap.getHeight(), 720), true);
                    bitmap.recycle();
                    bitmap = scaledBitmap;
                    Log.d("WatermarkRecorderView", "📸 缩放后Bitmap尺寸: " + bitmap.getWidth() + "x" + bitmap.getHeight());
                }
            }

            return bitmap;
        } catch (Exception e) {
            Log.e("WatermarkRecorderView", "❌ 获取相机Bitmap失败", e);
            return null;
        }
    }

    // ---------------- Snapshot (单帧抓拍) ----------------
    public interface SnapshotCallback {
        void onComplete(String filePath, String error);
    }

    /**
     * 原始帧快照（无水印）：在后台线程通过TextureView.getBitmap()取帧，压缩为较小JPEG，返回缓存路径
     * 同时发送onOriginSnapshot事件，文件30秒后自动删除
     */
    public void takeOriginSnapshot(SnapshotCallback callback) {
        try {
            if (backgroundHandler == null) {
                if (callback != null) callback.onComplete(null, "后台线程未初始化");
                return;
            }
            backgroundHandler.post(() -> {
                try {
                    if (textureView == null || !textureView.isAvailable()) {
                        if (callback != null) callback.onComplete(null, "预览不可用");
                        return;
                    }
                    // 计算缩略图尺寸（保持比例，长边不超过640）
                    int vw = Math.max(1, textureView.getWidth());
                    int vh = Math.max(1, textureView.getHeight());
                    float scale = (float) 640 / Math.max(vw, vh);
                    if (scale > 1f) scale = 1f;
                    int tw = Math.max(1, Math.round(vw * scale));
                    int th = Math.max(1, Math.round(vh * scale));
                    android.graphics.Bitmap bmp = textureView.getBitmap(tw, th);
                    if (bmp == null) {
                        if (callback != null) callback.onComplete(null, "获取帧失败");
                        return;
                    }
                    File cacheDir = new File(getContext().getCacheDir(), "quickshots");
                    if (!cacheDir.exists()) {
                        //noinspection ResultOfMethodCallIgnored
                        cacheDir.mkdirs();
                    }
                    String ts = new java.text.SimpleDateFormat("yyyyMMdd_HHmmss_SSS", java.util.Locale.getDefault()).format(new java.util.Date());
                    File out = new File(cacheDir, "qs_" + ts + ".jpg");
                    java.io.FileOutputStream fos = new java.io.FileOutputStream(out);
                    bmp.compress(android.graphics.Bitmap.CompressFormat.JPEG, 70, fos);
                    fos.flush();
                    fos.close();
                    bmp.recycle();
                    // 事件通知
                    try {
                        WritableMap event = Arguments.createMap();
                        event.putString("path", out.getAbsolutePath());
                        event.putString("uri", out.getAbsolutePath());
                        event.putInt("width", tw);
                        event.putInt("height", th);
                        sendEvent("onOriginSnapshot", event);
                    } catch (Exception ignore) {}
                    if (callback != null) callback.onComplete(out.getAbsolutePath(), null);
                    // 自动清理：延迟30s
                    if (isHandlerValid(backgroundHandler)) {
                        backgroundHandler.postDelayed(() -> { try { if (out.exists()) out.delete(); } catch (Exception ignore) {} }, 30000L);
                    }
                } catch (Exception e) {
                    if (callback != null) callback.onComplete(null, e.getMessage());
                }
            });
        } catch (Exception e) {
            if (callback != null) callback.onComplete(null, e.getMessage());
        }
    }

    // 拍照功能（合并相机和水印）- 使用 Canvas 方式
    public void takeSnapshot(SnapshotCallback callback) {
        try {
            if (backgroundHandler == null) {
                Log.e("WatermarkRecorderView", "📸 takeSnapshot[错误] 后台线程未初始化，无法拍照");
                if (callback != null) callback.onComplete(null, "后台线程未初始化");
                return;
            }
            Log.d("WatermarkRecorderView", "📸 takeSnapshot[状态检查] textureView是否为null: " + (textureView == null));
            Log.d("WatermarkRecorderView", "📸 takeSnapshot[状态检查] textureView.isAvailable: " + (textureView != null && textureView.isAvailable()));
            Log.d("WatermarkRecorderView", "📸 takeSnapshot[状态检查] cameraDevice是否为null: " + (cameraDevice == null));
            Log.d("WatermarkRecorderView", "📸 takeSnapshot[状态检查] captureSession是否为null: " + (captureSession == null));
            Log.d("WatermarkRecorderView", "📸 takeSnapshot[配置] 当前闪光灯模式: " + flashMode);
            Log.d("WatermarkRecorderView", "📸 takeSnapshot[执行] 提交拍照任务到后台线程");
            backgroundHandler.post(() -> {
                Log.d("WatermarkRecorderView", "📸 takeSnapshot[后台线程] 开始执行拍照任务");
                try {
                    // 根据旋转角度判断是否横屏
                    boolean isLandscape = Math.abs(degrees) == 90;
                    // 基准尺寸：有预览分辨率时使用预览分辨率，否则使用视频尺寸
                    int baseWidth;
                    int baseHeight;
                    if (resolution != null) {
                        baseWidth = resolution.getWidth();
                        baseHeight = resolution.getHeight();
                    } else {
                        baseWidth = videoSize.getWidth();
                        baseHeight = videoSize.getHeight();
                    }
                    // 横屏输出宽图，竖屏输出高图
                    int width;
                    int height;
                    if (isLandscape) {
                        width = Math.max(baseWidth, baseHeight);
                        height = Math.min(baseWidth, baseHeight);
                    } else {
                        width = Math.min(baseWidth, baseHeight);
                        height = Math.max(baseWidth, baseHeight);
                    }
                    Log.d("WatermarkRecorderView", String.format("📸 拍照配置 - 方向: %s, 角度: %.0f°, 输出尺寸: %dx%d (base: %dx%d)",
                            isLandscape ? "横屏" : "竖屏", degrees, width, height, baseWidth, baseHeight));
                    if (width <= 0 || height <= 0) {
                        Log.e("WatermarkRecorderView", "📸 [错误] 无效的画布尺寸: " + width + "x" + height);
                        if (callback != null) callback.onComplete(null, "无效的画布尺寸");
                        return;
                    }
                    // 创建输出位图
                    Log.d("WatermarkRecorderView", "📸 [Canvas] 创建输出位图: " + width + "x" + height);
                    Bitmap outputBitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
                    Canvas canvas = new Canvas(outputBitmap);
                    canvas.drawColor(Color.BLACK);
                    Log.d("WatermarkRecorderView", "📸 [绘制] 开始绘制相机画面");
                    Log.d("WatermarkRecorderView", "📸 [绘制检查] textureView != null: " + (textureView != null));
                    if (textureView != null) {
                        Log.d("WatermarkRecorderView", "📸 [绘制检查] textureView.isAvailable(): " + textureView.isAvailable());
                        Log.d("WatermarkRecorderView", "📸 [绘制检查] textureView尺寸: " + textureView.getWidth() + "x" + textureView.getHeight());
                    }
                    // 先绘制相机画面
                    if (textureView != null && textureView.isAvailable()) {
                        Log.d("WatermarkRecorderView", "📸 [绘制] 调用getHighQualityCameraBitmap()获取相机位图");
                        Bitmap cameraBitmap = getHighQualityCameraBitmap();
                        Log.d("WatermarkRecorderView", "📸 [绘制] cameraBitmap是否为null: " + (cameraBitmap == null));
                        if (cameraBitmap != null) {
                            Log.d("WatermarkRecorderView", "📸 [绘制] 成功获取相机位图，尺寸: " + cameraBitmap.getWidth() + "x" + cameraBitmap.getHeight());
                            Paint cameraPaint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG);
                            // 角度为180度时将画面旋转180度
                            if ((int) Math.abs(degrees) == 180) {
                                // 创建旋转矩阵
                                Matrix flipMatrix = new Matrix();
                                flipMatrix.postRotate(180, cameraBitmap.getWidth() / 2f, cameraBitmap.getHeight() / 2f);
                                // 应用旋转
                                Bitmap flippedBitmap = Bitmap.createBitmap(cameraBitmap, 0, 0,
                                        cameraBitmap.getWidth(), cameraBitmap.getHeight(), flipMatrix, true);
                                if (flippedBitmap != null) {
                                    cameraBitmap = flippedBitmap;
                                }
                            }
                            // 如果镜像状态开启且是前置摄像头，需要对整个画面进行水平翻转。
                            // 只对相机画面翻转，水印仍按正常逻辑绘制，保持正确。
                            if (isMirrored && "front".equals(cameraPosition)) {
                                Bitmap flippedBitmap = flipBitmapHorizontal(cameraBitmap);
                                if (flippedBitmap != null) {
                                    cameraBitmap.recycle(); // 回收原图
                                    cameraBitmap = flippedBitmap;
                                    Log.d("WatermarkRecorderView", "📸 [镜像] 已对相机画面水平翻转，水印将正常绘制");
                                }
                            }
                            // 应用变换矩阵
                            if (isLandscape) {
                                Log.d("WatermarkRecorderView", "📸 [绘制] 计算横屏变换矩阵");
                                Matrix cameraMatrix = CameraMath.calculateLandscapeMatrix(
                                        cameraBitmap, width, height, degrees, cameraPosition);
                                canvas.drawBitmap(cameraBitmap, cameraMatrix, cameraPaint);
                                Log.d("WatermarkRecorderView", "📸 横屏拍照：应用横向变换矩阵");
                            } else {
                                Log.d("WatermarkRecorderView", "📸 [绘制] 计算竖屏变换矩阵");
                                Matrix cameraMatrix = CameraMath.calculateCameraMatrix(
                                        cameraBitmap, width, height);
                                canvas.drawBitmap(cameraBitmap, cameraMatrix, cameraPaint);
                                Log.d("WatermarkRecorderView", "📸 竖屏拍照：应用竖向变换矩阵");
                            }
                            Log.d("WatermarkRecorderView", "📸 [绘制] 相机画面绘制完成");
                        } else {
                            Log.w("WatermarkRecorderView", "📸 [警告] 无法获取相机位图，照片将只包含水印");
                        }
                    } else {
                        Log.w("WatermarkRecorderView", "📸 [警告] textureView不可用，照片将只包含水印");
                    }
                    // 绘制水印
                    Log.d("WatermarkRecorderView", "📸 [水印] 开始绘制水印");
                    View watermarkView = getWatermarkView();
                    Log.d("WatermarkRecorderView", "📸 [水印] watermarkView是否为null: " + (watermarkView == null));
                    if (watermarkView != null) {
                        Log.d("WatermarkRecorderView", "📸 [水印] watermarkView可见性: " + watermarkView.getVisibility());
                    }
                    if (watermarkView != null && watermarkView.getVisibility() == View.VISIBLE) {
                        // 确保缓存线程运行
                        if (!isWatermarkCacheRunning) {
                            startWatermarkCacheUpdater();
                        }
                        // 先同步更新一次缓存，确保使用最新的水印
                        updateWatermarkCacheSync(watermarkView);
                        // 安全获取屏幕尺寸，防止空指针
                        int screenWidth = textureView != null ? textureView.getWidth() : canvas.getWidth();
                        int screenHeight = textureView != null ? textureView.getHeight() : canvas.getHeight();
                        Log.d("WatermarkRecorderView", "📸 [水印] 屏幕尺寸(原始): " + screenWidth + "x" + screenHeight);
                        // 判断是否为横屏
                        boolean isLandscapeWatermark = Math.abs(degrees) == 90;
                        Log.d("WatermarkRecorderView", "📸 [水印] 是否横屏: " + isLandscapeWatermark);
                        // 横屏时交换宽高，让坐标系的边界(Width/Height)与旋转后的画面一致
                        int adjustedScreenWidth;
                        int adjustedScreenHeight;
                        if (isLandscapeWatermark) {
                            adjustedScreenWidth = screenHeight;
                            adjustedScreenHeight = screenWidth;
                            Log.d("WatermarkRecorderView", "📸 [水印] 横屏交换宽高后: " + adjustedScreenWidth + "x" + adjustedScreenHeight);
                        } else {
                            adjustedScreenWidth = screenWidth;
                            adjustedScreenHeight = screenHeight;
                        }
                        int watermarkWidth = watermarkView.getMeasuredWidth();
                        int watermarkHeight = watermarkView.getMeasuredHeight();
                        Log.d("WatermarkRecorderView", "📸 [水印] 水印视图尺寸: " + watermarkWidth + "x" + watermarkHeight);
                        // 屏幕坐标到输出画布的缩放比例
                        float scale = (float) canvas.getWidth() / adjustedScreenWidth;
                        Log.d("WatermarkRecorderView", "📸 [水印] Canvas尺寸: " + canvas.getWidth() + "x" + canvas.getHeight());
                        Log.d("WatermarkRecorderView", "📸 [水印] 缩放比例: " + scale);
                        // 计算水印位置
                        float[] pos = WatermarkLayout.calculateWatermarkPositionForScreen(
                                getResources(),
                                watermarkMarginX,
                                watermarkMarginY,
                                degrees,
                                adjustedScreenWidth,
                                adjustedScreenHeight,
                                watermarkWidth,
                                watermarkHeight
                        );
                        Log.d("WatermarkRecorderView", String.format("📸 [水印] 计算位置: x=%.2f, y=%.2f, rotation=%.2f", pos[0], pos[1], pos[2]));
                        // 使用缓存的水印 Bitmap，避免在后台线程直接绘制视图
                        Bitmap watermarkBitmap = null;
                        synchronized (watermarkCacheLock) {
                            if (watermarkCacheFront != null && !watermarkCacheFront.isRecycled()) {
                                watermarkBitmap = watermarkCacheFront;
                            }
                        }
                        // 如果缓存不可用，再同步更新一次缓存
                        if (watermarkBitmap == null) {
                            updateWatermarkCacheSync(watermarkView);
                            synchronized (watermarkCacheLock) {
                                if (watermarkCacheFront != null && !watermarkCacheFront.isRecycled()) {
                                    watermarkBitmap = watermarkCacheFront;
                                }
                            }
                        }
                        if (watermarkBitmap != null) {
                            // 使用缓存的 Bitmap 绘制，不触碰 TextureView
                            canvas.save();
                            canvas.scale(scale, scale);
                            canvas.translate(pos[0], pos[1]);
                            if (pos[2] != 0) {
                                canvas.rotate(pos[2], watermarkWidth / 2f, watermarkHeight / 2f);
                            }
                            canvas.drawBitmap(watermarkBitmap, 0, 0, new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG));
                            canvas.restore();
                            Log.d("WatermarkRecorderView", "📸 [水印] 通过缓存绘制完成");
                        } else {
                            Log.w("WatermarkRecorderView", "📸 [水印] 缓存不可用，跳过水印绘制以避免跨线程绘制导致崩溃");
                        }
                    } else {
                        Log.d("WatermarkRecorderView", "📸 [水印] 跳过水印绘制（水印视图不可见或为null）");
                    }
                    // 绘制品牌Logo（如果设置了）
                    Log.d("WatermarkRecorderView", "📸 [Logo] 开始绘制品牌Logo");
                    drawBrandLogoForPhoto(canvas);
                    // 保存照片
                    Log.d("WatermarkRecorderView", "📸 [保存] 开始保存照片到文件");
                    File picturesDir = new File(getContext().getExternalFilesDir(Environment.DIRECTORY_PICTURES), "WatermarkPhotos");
                    if (!picturesDir.exists()) {
                        boolean created = picturesDir.mkdirs();
                        Log.d("WatermarkRecorderView", "📸 [保存] 创建目录: " + picturesDir.getAbsolutePath() + ", 结果: " + created);
                    }
                    // 文件名包含毫秒，避免重名
                    String timeStamp = new SimpleDateFormat("yyyyMMdd_HHmmss_SSS", Locale.getDefault()).format(new Date());
                    File outputFile = new File(picturesDir, "photo_" + timeStamp + ".jpg");
                    Log.d("WatermarkRecorderView", "📸 [保存] 目标文件: " + outputFile.getAbsolutePath());
                    FileOutputStream fos = new FileOutputStream(outputFile);
                    outputBitmap.compress(Bitmap.CompressFormat.JPEG, 90, fos);
                    fos.flush();
                    fos.close();
                    outputBitmap.recycle();
                    Log.d("WatermarkRecorderView", "📸 [保存] 照片保存成功");
                    // 发送事件
                    try {
                        WritableMap event = Arguments.createMap();
                        event.putString("path", outputFile.getAbsolutePath());
                        event.putString("uri", outputFile.getAbsolutePath());
                        event.putInt("width", width);
                        event.putInt("height", height);
                        sendEvent("onSnapshot", event);
                        Log.d("WatermarkRecorderView", "📸 [事件] onSnapshot事件已发送");
                    } catch (Exception e) {
                        Log.e("WatermarkRecorderView", "📸 [错误] 发送onSnapshot事件失败", e);
                    }
                    // 回调成功；回调抛出的异常按拍照失败处理
                    if (callback != null) {
                        callback.onComplete(outputFile.getAbsolutePath(), null);
                        Log.d("WatermarkRecorderView", "📸 [回调] callback.onComplete 已调用，拍照成功");
                    }
                    Log.d("WatermarkRecorderView", "📸 ========== 拍照流程完成 ==========");
                } catch (Exception e) {
                    Log.e("WatermarkRecorderView", "📸 takeSnapshot[错误] ========== 拍照失败 ==========", e);
                    Log.e("WatermarkRecorderView", "📸 takeSnapshot[错误] 异常类型: " + e.getClass().getName());
                    Log.e("WatermarkRecorderView", "📸 takeSnapshot[错误] 异常消息: " + e.getMessage());
                    // 异常时关闭拍照闪光
                    setFlashForCapture(false);
                    // 发送错误事件
                    try {
                        WritableMap event = Arguments.createMap();
                        event.putString("error", e.getMessage());
                        sendEvent("onSnapshot", event);
                        Log.d("WatermarkRecorderView", "📸 [错误] 错误事件已发送");
                    } catch (Exception ex) {
                        Log.e("WatermarkRecorderView", "📸 [错误] 发送错误事件失败", ex);
                    }
                    // 回调错误
                    if (callback != null) {
                        callback.onComplete(null, e.getMessage());
                        Log.d("WatermarkRecorderView", "📸 [错误] callback.onComplete 已调用，错误消息: " + e.getMessage());
                    }
                }
            });
        } catch (Exception e) {
            Log.e("WatermarkRecorderView", "📸 [错误] onSnapshot外层异常", e);
            Log.e("WatermarkRecorderView", "📸 [错误] 异常类型: " + e.getClass().getName());
            Log.e("WatermarkRecorderView", "📸 [错误] 异常消息: " + e.getMessage());
            if (callback != null) {
                callback.onComplete(null, e.getMessage());
                Log.d("WatermarkRecorderView", "📸 [错误] callback.onComplete 已调用（外层异常），错误消息: " + e.getMessage());
            }
        }
    }

    /**
     * 拍照方法
     * <p>
     * 在后台线程中执行：
     * 1. 闪光灯/手电筒：按需开启闪光灯并等待AE收敛后锁定AE
     * 2. 计算输出尺寸：根据屏幕方向和配置的分辨率计算最终尺寸
     * 3. 创建画布：根据是否启用无遮挡水印模式创建单/双Bitmap
     * 4. 绘制相机画面（缩放兼容、180度旋转、前置镜像）
     * 5. 保存原图（如果启用，不包含水印与Logo）
     * 6. 绘制水印与品牌Logo
     * 7. 保存照片到 WatermarkPhotos 目录，发送 onPhoto 事件并回调
     */
    public void takePhoto(SnapshotCallback callback) {
        Log.d("WatermarkRecorderView", "📸 ========== takePhoto 方法被调用 ==========");
        Log.d("WatermarkRecorderView", "📸 [入口检查] callback是否为null: " + (callback == null));
        Log.d("WatermarkRecorderView", "📸 [入口检查] backgroundHandler是否为null: " + (backgroundHandler == null));
        
        try {
            if (backgroundHandler == null) {
                Log.e("WatermarkRecorderView", "📸 [错误] 后台线程未初始化，无法拍照");
                if (callback != null) {
                    callback.onComplete(null,  "后台线程未初始化");
                }
                return;
            }

            // 检查TextureView和相机状态
            Log.d("WatermarkRecorderView", "📸 [状态检查] textureView是否为null: " + (textureView == null));
            Log.d("WatermarkRecorderView", "📸 [状态检查] textureView.isAvailable: " + (textureView != null && textureView.isAvailable()));
            Log.d("WatermarkRecorderView", "📸 [状态检查] cameraDevice是否为null: " + (cameraDevice == null));
            Log.d("WatermarkRecorderView", "📸 [状态检查] captureSession是否为null: " + (captureSession == null));
            
            // 临时保存闪光灯模式，避免在后台线程中访问时状态改变
            final String flashMode = this.flashMode;
            Log.d("WatermarkRecorderView", "📸 [配置] 当前闪光灯模式: " + flashMode);

            Log.d("WatermarkRecorderView", "📸 [执行] 提交拍照任务到后台线程");
            backgroundHandler.post(() -> {
                Log.d("WatermarkRecorderView", "📸 [后台线程] 开始执行拍照任务");
                try {
                    // 处理闪光灯/手电筒
                    boolean isTorchMode = "open".equals(flashMode);
                    boolean needFlash = false; // 是否需要开启闪光灯
                    
                    if ("on".equals(flashMode)) {
                        // on模式：开启闪光灯
                        needFlash = true;
                        Log.d("WatermarkRecorderView", "🔦 闪光灯模式: on - 开启闪光灯");
                    } else if ("auto".equals(flashMode)) {
                        // auto模式：根据帧亮度决定是否开闪光灯
                        needFlash = lastIsDark;
                        Log.d("WatermarkRecorderView", String.format("🔦 闪光灯模式: auto - 基于帧明暗 %s闪光灯", needFlash ? "开启" : "不开启"));
                    }


                    if (needFlash) {
                        // 开启闪光灯
                        setFlashForCapture(true);
                        
                        // Android 10及以下增加等待时间
                        final long baseWaitTime = Build.VERSION.SDK_INT <= Build.VERSION_CODES.Q ? 1500 : 1200; // 1.5秒或1.2秒
                        try {
                            Thread.sleep(baseWaitTime);
                        } catch (InterruptedException ignored) {
                        }
                        
                        // 锁定AE
                        setAeLock(true);

                        // 等待200ms确保AE锁定生效
                        try {
                            Thread.sleep(200);
                        } catch (InterruptedException ignored) {
                        }

                    } else if(isTorchMode) {
                        // 手电筒模式：等待AE收敛完成
                        final int torchWaitTime = Build.VERSION.SDK_INT <= Build.VERSION_CODES.Q ? 1500 : 1200; // 1.5秒或1.2秒
                        try {
                            Thread.sleep(torchWaitTime);
                            Log.d("WatermarkRecorderView", "🔦 手电筒常亮模式：等待AE收敛完成，等待时间: " + torchWaitTime + "ms");
                        } catch (InterruptedException ignored) {
                        }

                        // 锁定AE
                        setAeLock(true);

                        // 等待200ms确保AE锁定生效
                        try {
                            Thread.sleep(200);
                        } catch (InterruptedException ignored) {
                        }

                        Log.d("WatermarkRecorderView", "🔦 手电筒常亮模式：AE已锁定，曝光值已稳定，准备拍照");
                    }

                    // 获取屏幕方向和旋转角度
                    boolean isLandscape = Math.abs(degrees) == 90.0f;

                    // 根据屏幕方向确定最终的宽高
                    // 竖屏：宽度为较小值，高度为较大值
                    // 横屏：宽度为较大值，高度为较小值
                    // 使用配置的resolution作为基础分辨率
                    int baseWidth, baseHeight;
                    if (resolution != null) {
                        baseWidth = resolution.getWidth();
                        baseHeight = resolution.getHeight();
                    } else {
                        // 如果没有配置，使用相机帧尺寸
                        baseWidth = videoSize.getWidth();
                        baseHeight = videoSize.getHeight();
                    }
                    
                    int width = isLandscape ? Math.max(baseWidth, baseHeight) : Math.min(baseWidth, baseHeight);
                    int height = isLandscape ? Math.min(baseWidth, baseHeight) : Math.max(baseWidth, baseHeight);

                    // 无遮挡模式下每次拍照前都重新捕获水印bitmap，确保与最新的Canvas尺寸匹配
                    Bitmap watermarkBitmap = null;
                    int watermarkOriginalWidth = 0;
                    int watermarkOriginalHeight = 0;
                    int scaledWatermarkHeight = 0;
                    float watermarkScale = 1.0f;
                    
                    View watermarkView = uncoveredWatermark ? getWatermarkView() : null;
                    if (uncoveredWatermark && watermarkView != null && watermarkView.getVisibility() == View.VISIBLE) {
                        // 计算最终图片宽度
                        int finalPhotoWidth = width;
                        int finalPhotoHeight = height;
                        
                        // 创建水印bitmap
                        watermarkBitmap = captureWatermarkBitmapForPhoto(watermarkView);
                        watermarkOriginalWidth = watermarkBitmap != null ? watermarkBitmap.getWidth() : watermarkView.getMeasuredWidth();
                        watermarkOriginalHeight = watermarkBitmap != null ? watermarkBitmap.getHeight() : watermarkView.getMeasuredHeight();
                        
                        if (watermarkOriginalWidth > 0 && watermarkOriginalHeight > 0) {
                            // 水印缩放以匹配图片宽度
                            watermarkScale = (float) finalPhotoWidth / watermarkOriginalWidth;
                            // 计算缩放后的水印高度
                            scaledWatermarkHeight = (int) (watermarkOriginalHeight * watermarkScale);
                            // 最终图片高度 = 原始高度 + 水印高度
                            finalPhotoHeight = height + scaledWatermarkHeight;
                            
                            Log.d("WatermarkRecorderView", 
                                    String.format("📸 [无遮挡水印] 水印原始尺寸: %dx%d, 缩放比例: %.2f, 缩放后高度: %d", 
                                            watermarkOriginalWidth, watermarkOriginalHeight, watermarkScale, scaledWatermarkHeight));
                            Log.d("WatermarkRecorderView", 
                                    String.format("📸 [无遮挡水印] 最终画布尺寸: %dx%d (图片: %d + 水印: %d)", 
                                            finalPhotoWidth, finalPhotoHeight, height, scaledWatermarkHeight));
                        }
                    }
                    
                    // 创建输出Bitmap：无遮挡水印模式下高度包含缩放后的水印高度
                    int outWidth = width;
                    int outHeight = height + scaledWatermarkHeight;
                    
                    Log.d("WatermarkRecorderView",
                            String.format("📸 拍照配置 - 方向: %s, 角度: %.0f°, 输出尺寸: %dx%d (base: %dx%d), 无遮挡模式: %s",
                                    isLandscape ? "横屏" : "竖屏", degrees, outWidth, outHeight, baseWidth, baseHeight, uncoveredWatermark));
                    
                    if (outWidth <= 0 || outHeight <= 0) {
                        Log.e("WatermarkRecorderView", "📸 [错误] 无效的画布尺寸: " + outWidth + "x" + outHeight);
                        if (callback != null) {
                            callback.onComplete(null, "无效的画布尺寸");
                        }
                        return;
                    }
                    Log.d("WatermarkRecorderView", "📸 [Canvas] 创建输出位图: " + outWidth + "x" + outHeight);
                    // out bitmap and canvas
                    Bitmap outBitmap;
                    Canvas mainCanvas;
                    
                    // 根据是否启用无遮挡模式决定单Bitmap或双Bitmap模式
                    Bitmap originBitmap;     // 原图（不含水印与Logo）
                    Canvas originCanvas;     // 原图绘制
                    if (uncoveredWatermark) {
                        Log.d("WatermarkRecorderView",
                                String.format("📸 [双Bitmap] 创建双Bitmap模式 - 输出: %dx%d, 原图: %dx%d",
                                        outWidth, outHeight, outWidth, height));
                        // 无遮挡模式：创建输出Bitmap + 原图Bitmap
                        outBitmap = Bitmap.createBitmap(outWidth, outHeight, Bitmap.Config.ARGB_8888);
                        mainCanvas = new Canvas(outBitmap);
                        // 填充背景色
                        mainCanvas.drawColor(uncoveredWatermark ? Color.WHITE : Color.BLACK);
                        
                        if (saveOrigin || onlyOrigin) {
                            // 创建原图Bitmap（仅当需要保存原图时）
                            originBitmap = Bitmap.createBitmap(outWidth, height, Bitmap.Config.ARGB_8888);
                            originCanvas = new Canvas(originBitmap);
                        } else {
                            originBitmap = null;
                            originCanvas = null;
                        }

                    } else {
                        Log.d("WatermarkRecorderView",
                                String.format("📸 [单Bitmap] 创建单Bitmap模式 - 尺寸: %dx%d", outWidth, outHeight));
                        // 单Bitmap模式：只创建输出Bitmap，不创建原图Bitmap
                        outBitmap = Bitmap.createBitmap(outWidth, outHeight, Bitmap.Config.ARGB_8888);
                        mainCanvas = new Canvas(outBitmap);
                        // 使用黑色填充背景
                        mainCanvas.drawColor(Color.BLACK);
                        originBitmap = null;
                        originCanvas = null;
                    }

                    Log.d("WatermarkRecorderView", "📸 [绘制] 开始绘制相机画面");
                    Log.d("WatermarkRecorderView", "📸 [绘制检查] textureView != null: " + (textureView != null));
                    if (textureView != null) {
                        Log.d("WatermarkRecorderView", "📸 [绘制检查] textureView.isAvailable(): " + textureView.isAvailable());
                        Log.d("WatermarkRecorderView", "📸 [绘制检查] textureView尺寸: " + textureView.getWidth() + "x" + textureView.getHeight());
                    }
                    if (textureView != null && textureView.isAvailable()) {
                        Log.d("WatermarkRecorderView", "📸 [绘制] 调用getHighQualityCameraBitmap()获取相机位图");
                        Bitmap cameraBitmap = getHighQualityCameraBitmap();
                        Log.d("WatermarkRecorderView", "📸 [绘制] cameraBitmap是否为null: " + (cameraBitmap == null));
                        if (cameraBitmap != null) {
                            Log.d("WatermarkRecorderView", "📸 [绘制] 成功获取相机位图，尺寸: " + cameraBitmap.getWidth() + "x" + cameraBitmap.getHeight());
                            Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG);
                            
                            // 快照拍照的纵向缩放兼容处理
                            Bitmap srcBitmap = cameraBitmap;
                            if (resolution != null && (needPreviewScaleCompat() || (needFrontPreviewScaleCompat() && "front".equals(cameraPosition)))) {
                                android.graphics.Matrix scaleMatrix = new android.graphics.Matrix();
                                scaleMatrix.postScale(1.0f, 1.3333334f, cameraBitmap.getWidth()/2f, cameraBitmap.getHeight()/2f);
                                Bitmap scaledBitmap = Bitmap.createBitmap(cameraBitmap.getWidth(), cameraBitmap.getHeight(), cameraBitmap.getConfig());
                                Canvas scaleCanvas = new Canvas(scaledBitmap);
                                scaleCanvas.drawBitmap(cameraBitmap, scaleMatrix, new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG));
                                cameraBitmap.recycle();
                                srcBitmap = scaledBitmap;
                                Log.d("WatermarkRecorderView", "📸 快照拍照：应用 4/3 纵向缩放变换");
                            }
                            
                            // 根据角度进行旋转处理
                            if ((int) Math.abs(degrees) == 180) {
                                // 旋转180度
                                android.graphics.Matrix rotateMatrix = new android.graphics.Matrix();
                                rotateMatrix.postRotate(180, srcBitmap.getWidth()/2f, srcBitmap.getHeight()/2f);
                                Bitmap rotated = Bitmap.createBitmap(srcBitmap, 0, 0, 
                                        srcBitmap.getWidth(), srcBitmap.getHeight(), rotateMatrix, true);
                                if (rotated != null) {
                                    srcBitmap = rotated;
                                }
                            }
                            
                            // 镜像处理：前置摄像头自拍时水平翻转
                            if (isMirrored && "front".equals(cameraPosition)) {
                                Bitmap mirrored = flipBitmapHorizontal(srcBitmap);
                                if (mirrored != null) {
                                    srcBitmap.recycle();
                                    srcBitmap = mirrored;
                                    Log.d("WatermarkRecorderView", "📸 [镜像] 已对相机画面水平翻转，水印与 Logo 将正常绘制");
                                }
                            }
                            
                            // 无遮挡模式下相机画面只占原始高度，下方区域留给水印
                            int targetHeight = uncoveredWatermark ? height : outHeight;
                            if (isLandscape) {
                                // 横屏时应用矩阵变换
                                Log.d("WatermarkRecorderView",
                                        "📸 [绘制] 计算横屏变换矩阵, 目标尺寸: " + width + "x" + targetHeight);
                                android.graphics.Matrix landscapeMatrix =
                                        CameraMath.calculateLandscapeMatrix(srcBitmap, width, targetHeight, degrees, cameraPosition);
                                mainCanvas.drawBitmap(srcBitmap, landscapeMatrix, paint);
                                
                                // 如果需要原图，同时绘制到原图Bitmap
                                if (originCanvas != null) {
                                    android.graphics.Matrix originMatrix =
                                            CameraMath.calculateLandscapeMatrix(srcBitmap, width, height, degrees, cameraPosition);
                                    originCanvas.drawBitmap(srcBitmap, originMatrix, paint);
                                    Log.d("WatermarkRecorderView", "📸 [绘制] 原图横屏变换矩阵已应用");
                                }
                                Log.d("WatermarkRecorderView", "📸 横屏拍照：应用横向变换矩阵");
                            } else {
                                // 竖屏使用矩阵变换
                                Log.d("WatermarkRecorderView",
                                        "📸 [绘制] 计算竖屏变换矩阵, 目标尺寸: " + width + "x" + targetHeight);
                                android.graphics.Matrix cameraMatrix =
                                        CameraMath.calculateCameraMatrix(srcBitmap, width, targetHeight);
                                mainCanvas.drawBitmap(srcBitmap, cameraMatrix, paint);
                                
                                // 如果需要原图，同时绘制到原图Bitmap
                                if (originCanvas != null) {
                                    android.graphics.Matrix originMatrix =
                                            CameraMath.calculateCameraMatrix(srcBitmap, width, height);
                                    originCanvas.drawBitmap(srcBitmap, originMatrix, paint);
                                    Log.d("WatermarkRecorderView", "📸 [绘制] 原图竖屏变换矩阵已应用");
                                }

                                Log.d("WatermarkRecorderView", "📸 竖屏拍照：应用竖向变换矩阵");
                            }
                            
                            Log.d("WatermarkRecorderView", "📸 [绘制] 相机画面绘制完成, 无遮挡模式: " + uncoveredWatermark);
                        } else {
                            Log.w("WatermarkRecorderView", "📸 [警告] 无法获取相机位图，照片将只包含水印");
                        }
                    } else {
                        Log.w("WatermarkRecorderView", "📸 [警告] textureView不可用，照片将只包含水印");
                    }

                    // 保存原图（不包含水印与Logo）
                    Log.d("WatermarkRecorderView", "📸 [原图] 保存原图: " + saveOrigin);
                    Log.d("WatermarkRecorderView", "📸 [仅原图] onlyOrigin模式: " + onlyOrigin);
                    
                    // 仅保存原图模式：只保存不含水印的图片
                    if (onlyOrigin) {
                        try {
                            Log.d("WatermarkRecorderView", "📸 [仅原图] 开始保存原图（不包含水印与Logo）");
                            Log.d("WatermarkRecorderView",
                                    String.format("📸 [仅原图] 使用专用原图Bitmap，尺寸: %dx%d", outWidth, height));

                            File originDir = new File(getContext().getExternalFilesDir(Environment.DIRECTORY_PICTURES), "WatermarkPhotos");
                            if (!originDir.exists()) {
                                boolean created = originDir.mkdirs();
                                Log.d("WatermarkRecorderView", "📸 [仅原图] 创建目录: " + originDir.getAbsolutePath() + ", 结果: " + created);
                            }
                            String timestamp = new SimpleDateFormat("yyyyMMdd_HHmmss_SSS", Locale.getDefault()).format(new Date());
                            File originFile = new File(originDir, "photo_" + timestamp + ".jpg");
                            Log.d("WatermarkRecorderView", "📸 [仅原图] 目标文件: " + originFile.getAbsolutePath());
                            FileOutputStream fosOrigin = new FileOutputStream(originFile);
                            // 没有专用原图Bitmap时保存输出Bitmap
                            if (originBitmap == null) {
                                outBitmap.compress(Bitmap.CompressFormat.JPEG, 95, fosOrigin);
                            } else {
                                originBitmap.compress(Bitmap.CompressFormat.JPEG, 95, fosOrigin);
                            }

                            fosOrigin.flush();
                            fosOrigin.close();
                            Log.d("WatermarkRecorderView", "📸 [仅原图] 原图保存成功，文件大小: " + originFile.length() + " bytes");
                            
                            // 释放bitmap，加快内存释放
                            if (originBitmap != null) {
                                originBitmap.recycle();
                                originBitmap = null;
                            }
                            outBitmap.recycle();
                            Log.d("WatermarkRecorderView", "📸 [仅原图] outBitmap内存已释放");
                            
                            try {
                                WritableMap event = Arguments.createMap();
                                event.putString("path", originFile.getAbsolutePath());
                                event.putString("originPath", originFile.getAbsolutePath());
                                event.putInt("width", outWidth);
                                event.putInt("height", height);
                                sendEvent("onPhoto", event);
                                Log.d("WatermarkRecorderView", "📸 [仅原图] onPhoto事件已发送");
                            } catch (Exception e) {
                                Log.e("WatermarkRecorderView", "📸 [仅原图] 发送onPhoto事件失败", e);
                            }
                            
                            if (callback != null) {
                                callback.onComplete(originFile.getAbsolutePath(), null);
                                Log.d("WatermarkRecorderView", "📸 [仅原图] callback.onComplete 已调用，拍照成功");
                            }
                            
                            // 恢复闪光灯状态
                            if (needFlash ||isTorchMode) {
                                // 解锁AE
                                setAeLock(false);
                                if (needFlash) {
                                    Log.d("WatermarkRecorderView", "🔦 拍照完成，关闭闪光灯");
                                    setFlashForCapture(false);
                                }
                            }
                            
                            Log.d("WatermarkRecorderView", "📸 ========== 仅原图拍照流程完成 ==========");
                            return;
                        } catch (Exception e) {
                            Log.e("WatermarkRecorderView", "📸 [仅原图] 保存失败", e);
                            if (originBitmap != null && !originBitmap.isRecycled()) {
                                originBitmap.recycle();
                            }
                            if (outBitmap != null && !outBitmap.isRecycled()) {
                                outBitmap.recycle();
                            }
                            if (callback != null) {
                                callback.onComplete(null, e.getMessage());
                            }
                            return;
                        }
                    }

                    if (saveOrigin) {
                        // 如果启用保存原图，单独保存一份不含水印的图片
                        try {
                            Log.d("WatermarkRecorderView", "📸 [原图] 开始保存原图（不包含水印与Logo）");
                            Log.d("WatermarkRecorderView",
                                    String.format("📸 [原图] 使用专用原图Bitmap，尺寸: %dx%d", outWidth, height));

                            File originDir = new File(getContext().getExternalFilesDir(Environment.DIRECTORY_PICTURES), "WatermarkPhotos");
                            if (!originDir.exists()) {
                                boolean created = originDir.mkdirs();
                                Log.d("WatermarkRecorderView", "📸 [原图] 创建目录: " + originDir.getAbsolutePath() + ", 结果: " + created);
                            }
                            String timestamp = new SimpleDateFormat("yyyyMMdd_HHmmss_SSS", Locale.getDefault()).format(new Date());
                            File originFile = new File(originDir, "photo_origin_" + timestamp + ".jpg");
                            Log.d("WatermarkRecorderView", "📸 [原图] 目标文件: " + originFile.getAbsolutePath());
                            FileOutputStream fosOrigin = new FileOutputStream(originFile);
                            // 没有专用原图Bitmap时保存输出Bitmap（此时尚未绘制水印）
                            if (originBitmap == null) {
                                outBitmap.compress(Bitmap.CompressFormat.JPEG, 95, fosOrigin);
                            } else {
                                originBitmap.compress(Bitmap.CompressFormat.JPEG, 95, fosOrigin);
                            }
                            
                            fosOrigin.flush();
                            fosOrigin.close();
                            Log.d("WatermarkRecorderView", "📸 [原图] 保存成功，文件大小: " + originFile.length() + " bytes");
                            lastOriginPhotoPath = originFile.getAbsolutePath(); //返还给js层用到的原图
                            if (originBitmap != null) {
                                originBitmap.recycle();
                                originBitmap = null;
                                Log.d("WatermarkRecorderView", "📸 [原图] originBitmap内存已释放");
                            }
                        } catch (Exception e) {
                            Log.e("WatermarkRecorderView", "📸 [原图] 保存失败", e);
                            if (originBitmap != null && !originBitmap.isRecycled()) {
                                originBitmap.recycle();
                                Log.d("WatermarkRecorderView", "📸 [原图] 异常情况下originBitmap已释放");
                                originBitmap = null;
                            }
                        }
                    }
                    if (originBitmap != null) {
                        // 不保存原图时也要释放
                        originBitmap.recycle();
                        Log.d("WatermarkRecorderView", "📸 [原图] 不保存原图时释放originBitmap");
                    }

                    // 绘制水印：使用捕获的水印视图位图
                    // 在无遮挡模式下，水印绘制在图片下方
                    Log.d("WatermarkRecorderView", "📸 [水印] 开始绘制水印, 无遮挡模式: " + uncoveredWatermark);
                    
                    watermarkView = getWatermarkView();
                    if (watermarkView != null && watermarkView.getVisibility() == View.VISIBLE) {
                        // 没有可用的水印位图时重新捕获
                        if (watermarkBitmap == null || watermarkBitmap.isRecycled()) {
                            watermarkBitmap = captureWatermarkBitmapForPhoto(watermarkView);
                        }
                        if (watermarkBitmap != null && !watermarkBitmap.isRecycled()) {
                            int watermarkWidth = watermarkBitmap.getWidth();
                            int watermarkHeight = watermarkBitmap.getHeight();
                            
                            Log.d("WatermarkRecorderView", "📸 [水印] 水印 Bitmap 尺寸: " + watermarkWidth + "x" + watermarkHeight);
                            Paint watermarkPaint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG);
                            

                            if (uncoveredWatermark && scaledWatermarkHeight > 0) {
                                // 无遮挡模式：水印绘制在原始内容下方
                                Log.d("WatermarkRecorderView", "📸 [无遮挡水印] 绘制水印到图片下方");
                                mainCanvas.save();
                                mainCanvas.translate(0, height);
                                mainCanvas.scale(watermarkScale, watermarkScale);
                                mainCanvas.drawBitmap(watermarkBitmap, 0.0f, 0.0f, watermarkPaint);
                                mainCanvas.restore();
                                Log.d("WatermarkRecorderView", 
                                        String.format("📸 [无遮挡水印] 水印绘制完成, 位置: y=%d, 缩放: %.2f", height, watermarkScale));
                            } else {
                                // 正常模式：计算水印在画布上的位置（屏幕坐标）
                                int screenWidth = textureView != null ? textureView.getWidth() : mainCanvas.getWidth();
                                int screenHeight = textureView != null ? textureView.getHeight() : mainCanvas.getHeight();
                                Log.d("WatermarkRecorderView", "📸 [水印] 屏幕尺寸(原始): " + screenWidth + "x" + screenHeight);
                                // 通过 degrees 判断是否为横屏
                                boolean isLandscapeForWatermark = Math.abs(degrees) == 90.0f;
                                Log.d("WatermarkRecorderView", "📸 [水印] 是否横屏: " + isLandscapeForWatermark);

                                // 如果是横屏，交换宽高
                                if (isLandscapeForWatermark) {
                                    int temp = screenWidth;
                                    screenWidth = screenHeight;
                                    screenHeight = temp;
                                    Log.d("WatermarkRecorderView", "📸 [水印] 横屏交换宽高后: " + screenWidth + "x" + screenHeight);
                                }

                                // 根据最终 Canvas 宽度和屏幕宽度计算缩放比例
                                float widthScale = (float) mainCanvas.getWidth() / screenWidth;
                                Log.d("WatermarkRecorderView", "📸 [水印] Canvas尺寸: " + mainCanvas.getWidth() + "x" + mainCanvas.getHeight());
                                Log.d("WatermarkRecorderView", "📸 [水印] 缩放比例: " + widthScale);

                                // 计算水印位置（屏幕坐标）
                                float[] watermarkPos = WatermarkLayout.calculateWatermarkPositionForScreen(
                                        getResources(),
                                        watermarkMarginX,
                                        watermarkMarginY,
                                        degrees,
                                        screenWidth,
                                        screenHeight,
                                        watermarkWidth,
                                        watermarkHeight
                                );
                                Log.d("WatermarkRecorderView", String.format("📸 [水印] 计算位置: x=%.2f, y=%.2f, rotation=%.2f", 
                                        watermarkPos[0], watermarkPos[1], watermarkPos[2]));

                                // 绘制水印到Canvas
                                mainCanvas.save();
                                mainCanvas.scale(widthScale, widthScale);
                                mainCanvas.translate(watermarkPos[0], watermarkPos[1]);

                                if (watermarkPos[2] != 0) {
                                    mainCanvas.rotate(watermarkPos[2], watermarkWidth / 2f, watermarkHeight / 2f);
                                }

                                mainCanvas.drawBitmap(watermarkBitmap, 0.0f, 0.0f, watermarkPaint);
                                mainCanvas.restore();
                                Log.d("WatermarkRecorderView", "📸 [水印] 水印绘制完成");
                            }

                            watermarkBitmap.recycle();
                            Log.d("WatermarkRecorderView", "📸 [水印] 水印 Bitmap 已回收");
                        } else {
                            Log.w("WatermarkRecorderView", "📸 [水印] ⚠️ 水印 Bitmap 捕获失败，跳过水印绘制");
                        }
                    } else {
                        // 水印视图不可见时不绘制水印，释放已捕获的水印位图
                        if (watermarkBitmap != null && !watermarkBitmap.isRecycled()) {
                            watermarkBitmap.recycle();
                        }
                        Log.d("WatermarkRecorderView", "📸 [水印] 跳过水印绘制（水印视图不可见或为null）");
                    }

                    // 绘制品牌Logo图层
                    // 在无遮挡模式下，Logo也绘制在图片下方
                    Log.d("WatermarkRecorderView", "📸 [Logo] 开始绘制品牌Logo");
                    if (uncoveredWatermark && scaledWatermarkHeight > 0) {
                        drawBrandLogoForPhoto(mainCanvas, height);
                    } else {
                        drawBrandLogoForPhoto(mainCanvas);
                    }

                    // 保存图片到照片文件夹
                    Log.d("WatermarkRecorderView", "📸 [保存] 开始保存照片到文件");
                    File photoDir = new File(getContext().getExternalFilesDir(Environment.DIRECTORY_PICTURES), "WatermarkPhotos");
                    if (!photoDir.exists()) {
                        boolean created = photoDir.mkdirs();
                        Log.d("WatermarkRecorderView", "📸 [保存] 创建目录: " + photoDir.getAbsolutePath() + ", 结果: " + created);
                    }

                    String timestamp = new SimpleDateFormat("yyyyMMdd_HHmmss_SSS", Locale.getDefault()).format(new Date());
                    File photoFile = new File(photoDir, "photo_" + timestamp + ".jpg");
                    Log.d("WatermarkRecorderView", "📸 [保存] 目标文件: " + photoFile.getAbsolutePath());
                    FileOutputStream fos = new FileOutputStream(photoFile);
                    outBitmap.compress(Bitmap.CompressFormat.JPEG, 95, fos);
                    fos.flush();
                    fos.close();
                    Log.d("WatermarkRecorderView", "📸 [保存] 水印照片保存成功");
                    outBitmap.recycle();

                    try {
                        WritableMap event = Arguments.createMap();
                        event.putString("path", photoFile.getAbsolutePath());
                        event.putString("uri", photoFile.getAbsolutePath());
                        event.putInt("width", outWidth);
                        event.putInt("height", outHeight);
                        // 如果有原图，添加原图路径
                        if (lastOriginPhotoPath != null) {
                            event.putString("originPath", lastOriginPhotoPath);
                            lastOriginPhotoPath = null; // 清空记录
                        }
                        sendEvent("onPhoto", event);
                        Log.d("WatermarkRecorderView", "📸 [事件] onPhoto事件已发送");
                    } catch (Exception e) {
                        Log.e("WatermarkRecorderView", "📸 [错误] 发送onPhoto事件失败", e);
                    }

                    // 返回保存的文件路径
                    if (callback != null) {
                        callback.onComplete(photoFile.getAbsolutePath(), null);
                        Log.d("WatermarkRecorderView", "📸 [回调] callback.onComplete 已调用，拍照成功");
                    }
                    
                    // 恢复闪光灯状态
                    if (needFlash ||isTorchMode) {
                        // 解锁AE
                        setAeLock(false);
                        if (needFlash) {
                            Log.d("WatermarkRecorderView", "🔦 拍照完成，关闭闪光灯");
                            setFlashForCapture(false);
                        }
                    }
                    
                    Log.d("WatermarkRecorderView", "📸 ========== 拍照流程完成 ==========");

                } catch (final Exception error) {
                    Log.e("WatermarkRecorderView", "📸 [错误] ========== 拍照失败 ==========", error);
                    Log.e("WatermarkRecorderView", "📸 [错误] 异常类型: " + error.getClass().getName());
                    Log.e("WatermarkRecorderView", "📸 [错误] 异常消息: " + error.getMessage());
                    recoverCameraAfterPhotoError();

                    // 发送错误事件
                    try {
                        WritableMap event = Arguments.createMap();
                        event.putString("error", error.getMessage());
                        sendEvent("onPhoto", event);
                        Log.d("WatermarkRecorderView", "📸 [错误] 错误事件已发送");
                    } catch (Exception e) {
                        Log.e("WatermarkRecorderView", "📸 [错误] 发送错误事件失败", e);
                    }

                    // 通知回调错误
                    if (callback != null) {
                        callback.onComplete(null, error.getMessage());
                        Log.d("WatermarkRecorderView", "📸 [错误] callback.onComplete 已调用，错误消息: " + error.getMessage());
                    }
                }
            });
        } catch (Exception e) {
            Log.e("WatermarkRecorderView", "📸 [错误] takePhoto外层异常", e);
            Log.e("WatermarkRecorderView", "📸 [错误] 异常类型: " + e.getClass().getName());
            Log.e("WatermarkRecorderView", "📸 [错误] 异常消息: " + e.getMessage());
            recoverCameraAfterPhotoError();
            if (callback != null) {
                callback.onComplete(null, e.getMessage());
                Log.d("WatermarkRecorderView", "📸 [错误] callback.onComplete 已调用（外层异常），错误消息: " + e.getMessage());
            }
        }
    }
    
    // ==================== 相机状态恢复 ====================

    /**
     * 恢复相机状态（拍照异常恢复）
     * 处理拍照失败后相机可能处于异常状态的情况
     */
    private void recoverCameraAfterPhotoError() {
        Log.d("WatermarkRecorderView", "🔧 [恢复] ========== 开始恢复相机状态 ==========");
        
        // 1. 关闭闪光灯（如果因为拍照开启了）
        try {
            Log.d("WatermarkRecorderView", "🔧 [恢复] 步骤1: 关闭闪光灯");
            setFlashForCapture(false);
        } catch (Exception e) {
            Log.e("WatermarkRecorderView", "🔧 [恢复] 关闭闪光灯失败", e);
        }
        
        // 2. 解锁 AE（如果锁定了）
        try {
            Log.d("WatermarkRecorderView", "🔧 [恢复] 步骤2: 解锁AE");
            setAeLock(false);
        } catch (Exception e) {
            Log.e("WatermarkRecorderView", "🔧 [恢复] 解锁AE失败", e);
        }
        
        // 3. 恢复相机状态
        boolean needReconfigure = false;
        
        // 检查相机状态
        if (cameraDevice == null) {
            Log.w("WatermarkRecorderView", "🔧 [恢复] cameraDevice 为 null，需要重新打开相机");
            needReconfigure = true;
        } else if (captureSession == null) {
            Log.w("WatermarkRecorderView", "🔧 [恢复] captureSession 为 null，需要重新配置会话");
            needReconfigure = true;
        } else if (textureView == null || !textureView.isAvailable()) {
            Log.w("WatermarkRecorderView", "🔧 [恢复] textureView 不可用，需要重新配置相机");
            needReconfigure = true;
        }
        
        // 4. 如果需要重新配置相机
        if (needReconfigure && isActive && !isRecording) {
            Log.d("WatermarkRecorderView", "🔧 [恢复] 步骤3: 延迟重新配置相机");
            // 延迟执行，给相机资源恢复时间
            if (backgroundHandler != null) {
                backgroundHandler.postDelayed(() -> {
                    try {
                        // 再次检查状态，确保在延迟期间状态没有改变
                        if (isActive && !isRecording) {
                            Log.d("WatermarkRecorderView", "🔧 [恢复] 执行相机重新配置");
                            reopenCamera();
                            Log.d("WatermarkRecorderView", "🔧 [恢复] 相机重新配置完成");
                        } else {
                            Log.d("WatermarkRecorderView", "🔧 [恢复] 相机状态已改变，跳过重新配置");
                        }
                    } catch (Exception e) {
                        Log.e("WatermarkRecorderView", "🔧 [恢复] 相机重新配置失败", e);
                    }
                }, 300); // 延迟300ms
            } else {
                Log.w("WatermarkRecorderView", "🔧 [恢复] backgroundHandler 为 null，无法重新配置相机");
            }
        } else {
            // 如果不需要重新配置，只需要确保预览请求是最新的
            Log.d("WatermarkRecorderView", "🔧 [恢复] 步骤3: 尝试刷新预览请求");
            if (!refreshPreviewRequest()) {
                Log.w("WatermarkRecorderView", "🔧 [恢复] 刷新预览请求失败，尝试重新配置相机");
                if (backgroundHandler != null && isActive && !isRecording) {
                    backgroundHandler.postDelayed(() -> {
                        try {
                            reopenCamera();
                        } catch (Exception e) {
                            Log.e("WatermarkRecorderView", "🔧 [恢复] 重新配置相机失败", e);
                        }
                    }, 300);
                }
            }
        }
        
        Log.d("WatermarkRecorderView", "🔧 [恢复] ========== 相机状态恢复流程结束 ==========");
    }
    
    /**
     * 刷新预览请求（安全方式）
     * @return 是否成功刷新
     */
    private boolean refreshPreviewRequest() {
        if (captureSession == null || captureRequestBuilder == null) {
            Log.w("WatermarkRecorderView", "🔄 无法刷新预览：captureSession 或 captureRequestBuilder 为 null");
            return false;
        }
        
        try {
            if (backgroundHandler != null) {
                captureSession.setRepeatingRequest(captureRequestBuilder.build(), captureCallback, backgroundHandler);
            } else {
                captureSession.setRepeatingRequest(captureRequestBuilder.build(), null, null);
            }
            Log.d("WatermarkRecorderView", "🔄 预览请求已刷新");
            return true;
        } catch (CameraAccessException e) {
            Log.e("WatermarkRecorderView", "🔄 刷新预览请求失败(CameraAccessException)", e);
            return false;
        } catch (Exception e) {
            Log.e("WatermarkRecorderView", "🔄 刷新预览请求异常", e);
            return false;
        }
    }

    private void sendEvent(String eventName, WritableMap params) {
        ReactContext context = (ReactContext) getContext();
        context.getJSModule(RCTEventEmitter.class).receiveEvent(getId(), eventName, params);
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        // 监听 RN Host 生命周期，在切到后台时自动关闭闪光灯
        if (getContext() instanceof ReactContext) {
            reactContextForLifecycle = (ReactContext) getContext();
            flashOffOnPauseListener = new LifecycleEventListener() {
                @Override public void onHostResume() { }
                @Override public void onHostPause() { turnOffFlashForBackground(); }
                @Override public void onHostDestroy() { }
            };
            reactContextForLifecycle.addLifecycleEventListener(flashOffOnPauseListener);
            Log.d("WatermarkRecorderView", "🔦 已注册 onHostPause 生命周期：息屏/后台时自动关闭闪光灯");
        }
    }

    /**
     * 视图从窗口分离（被销毁）时的清理
     * 停止所有后台操作，释放相机资源
     */
    @Override
    protected void onDetachedFromWindow() {
        Log.d("WatermarkRecorderView", "🗑️ ========== onDetachedFromWindow 被调用 ==========");
        Log.d("WatermarkRecorderView", "🗑️ WatermarkRecorderView 开始销毁");
        
        // 0) 诊断：记录销毁时的状态
        Log.d("WatermarkRecorderView", "🗑️ [当前状态] isActive: " + isActive);
        Log.d("WatermarkRecorderView", "🗑️ [当前状态] isRecording: " + isRecording);
        Log.d("WatermarkRecorderView", "🗑️ [当前状态] cameraDevice: " + (cameraDevice != null));
        Log.d("WatermarkRecorderView", "🗑️ [当前状态] backgroundHandler: " + (backgroundHandler != null));

        // 1) 移除生命周期监听（必须与添加时同一 context，用缓存引用）
        if (reactContextForLifecycle != null && flashOffOnPauseListener != null) {
            try {
                reactContextForLifecycle.removeLifecycleEventListener(flashOffOnPauseListener);
            } catch (Exception e) {
                Log.w("WatermarkRecorderView", "⚠️ 移除 Lifecycle 监听异常: " + e.getMessage());
            }
            reactContextForLifecycle = null;
            flashOffOnPauseListener = null;
        }

        // 2) 停止水印缓存更新
        stopWatermarkCacheUpdater();

        // 3) 停止录制（如果正在录制）
        if (isRecording) {
            Log.d("WatermarkRecorderView", "🗑️ 停止正在进行的录制");
            cancelRecording();
        }

        // 4) 停止水印绘制
        stopWatermarkDrawing();

        // 5) 安全清理录制资源
        cleanupRecordingResourcesSafe();

        // 6) 关闭相机资源
        closeCamera();

        // 7) 释放所有复用的 Bitmap
        releaseReusableBitmaps();

        // 8) 取消待处理的参数更新（防抖Runnable）
        synchronized (parameterUpdateLock) {
            isParameterUpdatePending = false;
            if (isHandlerValid(parameterUpdateHandler)) {
                parameterUpdateHandler.removeCallbacks(parameterUpdateRunnable);
            }
        }

        // 9) 停止变焦动画
        stopZoomAnimation();

        // 10) 停止后台线程
        Log.d("WatermarkRecorderView", "🗑️ 准备停止后台线程");
        stopBackgroundThread();

        // 11) 清除水印缓存更新的视图回调
        try {
            if (watermarkCacheUpdater != null) {
                removeCallbacks(watermarkCacheUpdater);
                View watermarkView = getWatermarkView();
                if (watermarkView != null) {
                    watermarkView.removeCallbacks(watermarkCacheUpdater);
                }
            }
        } catch (Exception e) {
            Log.w("WatermarkRecorderView", "⚠️ 清理视图回调时异常: " + e.getMessage());
        }

        super.onDetachedFromWindow();
        
        // 12) 重置录制状态
        isRecording = false;
        isPreviewOnly = true;
        recordingStartTime = 0;
        
        // 13) 清空挂起的参数更新（防抖参数）
        pendingFlashMode = null;
        pendingZoom = null;
        pendingHdr = null;
        pendingNightMode = null;
        
        // 14) 清理参数更新专用线程和Handler
        // 虽然已经在步骤8中移除了Runnable，但再次确保不会有延迟执行的任务
        if (parameterUpdateHandler != null) {
            parameterUpdateHandler.removeCallbacksAndMessages(null);
            parameterUpdateHandler = null;
        }
        if (parameterUpdateThread != null) {
            try {
                parameterUpdateThread.quitSafely();
                parameterUpdateThread = null;
            } catch (Exception e) {
                Log.w("WatermarkRecorderView", "⚠️ 清理参数更新线程失败: " + e.getMessage());
            }
        }
        
        Log.d("WatermarkRecorderView", "✅ WatermarkRecorderView 已完全销毁，所有资源已释放");
        if (previewLumaMonitor != null) {
            try {
                previewLumaMonitor.setEnabled(false);
            } catch (Exception ignored) {
            }
            previewLumaMonitor = null;
        }
    }

    private static class CompareSizesByArea implements Comparator<Size> {
        @Override
        public int compare(Size lhs, Size rhs) {
            return Long.signum((long) lhs.getWidth() * lhs.getHeight() -
                    (long) rhs.getWidth() * rhs.getHeight());
        }
    }

    /** 前置摄像头时将预览变换重置为单位矩阵 */
    private void updateFrontCameraMirror() {
        if (!"front".equals(cameraPosition) || textureView == null) return;
        textureView.setTransform(new Matrix());
        Log.d("WatermarkRecorderView", "📷 前置摄像头：更新预览镜像变换");
    }

    /** 检查是否需要绘制水印 */
    private boolean shouldDrawWatermark() {
        View watermarkView = getWatermarkView();
        if (watermarkView == null) return false;
        if (watermarkView.getVisibility() != View.VISIBLE) return false;
        // 尚未测量或需要重新布局时，先强制完成 measure+layout
        if (watermarkView.getMeasuredWidth() <= 0 || watermarkView.getMeasuredHeight() <= 0 || watermarkView.isLayoutRequested()) {
            ensureWatermarkViewLayout(watermarkView);
        }
        return watermarkView.getMeasuredWidth() > 0 && watermarkView.getMeasuredHeight() > 0;
    }

    /**
     * 自动解锁对焦，并恢复连续自动对焦。
     * 在场景发生变化后调用。
     */
    private void autoUnlockFocusAndResumeAF() {
        if (captureRequestBuilder == null || captureSession == null) return;
        backgroundHandler.post(() -> {
            try {
                isFocusLocked = false;
                lastSceneLuma = -1f;
                captureRequestBuilder.set(CaptureRequest.CONTROL_AF_MODE,
                        CaptureRequest.CONTROL_AF_MODE_CONTINUOUS_VIDEO);
                captureRequestBuilder.set(CaptureRequest.CONTROL_AF_TRIGGER, CaptureRequest.CONTROL_AF_TRIGGER_IDLE);
                captureSession.setRepeatingRequest(captureRequestBuilder.build(), captureCallback, backgroundHandler);
                Log.d("WatermarkRecorderView", "🔓 场景变化后已自动解锁并恢复连续自动对焦");
            } catch (Exception e) {
                Log.w("WatermarkRecorderView", "⚠️ 自动解锁连续对焦失败", e);
            }
        });
    }
}
