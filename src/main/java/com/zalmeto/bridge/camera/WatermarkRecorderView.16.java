package com.zalmeto.bridge.camera;
import android.graphics.Matrix;
import android.hardware.camera2.CameraAccessException;
import android.hardware.camera2.CameraCaptureSession;
import android.hardware.camera2.CameraDevice;
import android.hardware.camera2.CaptureRequest;
import android.os.Handler;
import android.os.HandlerThread;
import android.util.Log;
import android.util.Size;
import android.view.TextureView;
import android.view.View;
import android.widget.FrameLayout;
import com.facebook.react.bridge.LifecycleEventListener;
import com.facebook.react.bridge.ReactContext;
import com.facebook.react.bridge.WritableMap;
import com.facebook.react.uimanager.events.RCTEventEmitter;
import java.util.Comparator;

public class WatermarkRecorderView extends FrameLayout {
    // 相机相关
    private TextureView textureView;
    private CameraDevice cameraDevice;
    private CameraCaptureSession captureSession;
    private CaptureRequest.Builder captureRequestBuilder;
    private Handler backgroundHandler;

    private String cameraPosition = "back";
    private boolean isActive = false;

    private PreviewLumaMonitor previewLumaMonitor = null;

    private boolean isRecording = false;
    private long recordingStartTime = 0L;

    /** 预览模式标志（true=预览中，false=正在录制） */
    private boolean isPreviewOnly = true;

    private Runnable watermarkCacheUpdater = null;

    private LifecycleEventListener flashOffOnPauseListener;
    /** 在 onAttachedToWindow 时保存，供 onDetachedFromWindow 用同一 context 移除 Lifecycle 监听 */
    private ReactContext reactContextForLifecycle;

    // 参数更新防抖
    private final Object parameterUpdateLock = new Object();
    private volatile boolean isParameterUpdatePending = false;
    private Handler parameterUpdateHandler;
    private HandlerThread parameterUpdateThread;
    
    // 延迟更新任务
    private final Runnable parameterUpdateRunnable = new Runnable() {
        @Override
        public void run() {
            // The flag is checked and cleared before applying, so several posts of this runnable
            // apply the pending values once. A request set during applyPendingParameters marks the
            // flag again.
            if (isParameterUpdatePending) {
                isParameterUpdatePending = false;
                applyPendingParameters();
            }
        }
    };
    
    // 待应用的参数
    private volatile String pendingFlashMode = null;
    private volatile Float pendingZoom = null;
    private volatile Boolean pendingHdr = null;
    private volatile Boolean pendingNightMode = null;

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
            // Each recovery step has its own try, so a failure in one still lets the later steps
            // run.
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
                captureSession.setRepeatingRequest(captureRequestBuilder.build(), null, backgroundHandler);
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
        // This assumes the view's context is a ReactContext. Unlike onAttachedToWindow, there is
        // no instanceof check here.
        ReactContext context = (ReactContext) getContext();
        context.getJSModule(RCTEventEmitter.class).receiveEvent(getId(), eventName, params);
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        // 监听 RN Host 生命周期，在切到后台时自动关闭闪光灯
        if (getContext() instanceof ReactContext) {
            // The context is cached so onDetachedFromWindow removes the listener from the same
            // context it was added to.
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
            // This runs under the same lock as the pending flag, so a concurrent scheduling step
            // cannot re-post between clearing the flag and removing the runnable.
            if (isHandlerValid(parameterUpdateHandler)) {
                parameterUpdateHandler.removeCallbacks(parameterUpdateRunnable);
            }
        }

        // 9) 停止变焦动画
        stopZoomAnimation();

        // 10) 停止后台线程
        Log.d("WatermarkRecorderView", "🗑️ 准备停止后台线程");
        // The background thread is stopped after closeCamera and the other cleanup steps, so they
        // run while backgroundHandler still exists.
        stopBackgroundThread();

        // 11) 清除水印缓存更新的视图回调
        try {
            if (watermarkCacheUpdater != null) {
                // The updater may have been posted on this view or on the watermark view, so it is
                // removed from both.
                removeCallbacks(watermarkCacheUpdater);
                View watermarkView = getWatermarkView();
                if (watermarkView != null) {
                    watermarkView.removeCallbacks(watermarkCacheUpdater);
                }
            }
        } catch (Exception e) {
            Log.w("WatermarkRecorderView", "⚠️ 清理视图回调时异常: " + e.getMessage());
        }

        // The superclass call comes mid-cleanup. Flags and pending parameters are reset after it.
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
            // A null token removes every queued callback and message on this handler, not only
            // parameterUpdateRunnable.
            parameterUpdateHandler.removeCallbacksAndMessages(null);
            parameterUpdateHandler = null;
        }
        if (parameterUpdateThread != null) {
            try {
                // quitSafely still delivers messages that are already due, then ends the looper.
                // The reference is cleared only if this call does not throw.
                parameterUpdateThread.quitSafely();
                parameterUpdateThread = null;
            } catch (Exception e) {
                Log.w("WatermarkRecorderView", "⚠️ 清理参数更新线程失败: " + e.getMessage());
            }
        }
        
        Log.d("WatermarkRecorderView", "✅ WatermarkRecorderView 已完全销毁，所有资源已释放");
        if (previewLumaMonitor != null) {
            try {
                // Any exception from disabling the monitor is ignored, and the reference is
                // dropped either way.
                previewLumaMonitor.setEnabled(false);
            } catch (Exception ignored) {
            }
            previewLumaMonitor = null;
        }
    }

    private static class CompareSizesByArea implements Comparator<Size> {
        @Override
        public int compare(Size lhs, Size rhs) {
            // Both factors are widened to long before multiplying so width × height cannot
            // overflow int, and signum folds the long difference back into -1, 0 or 1 for compare.
            return Long.signum((long) lhs.getWidth() * lhs.getHeight() -
                    (long) rhs.getWidth() * rhs.getHeight());
        }
    }

    /** 前置摄像头时将预览变换重置为单位矩阵 */
    private void updateFrontCameraMirror() {
        // This only applies to the "front" position with an existing textureView. Any other
        // position leaves the current transform untouched.
        if (!"front".equals(cameraPosition) || textureView == null) return;
        // A new Matrix is the identity, so this drops any earlier scale or rotation set on the
        // texture.
        Matrix transform = new Matrix();
        textureView.setTransform(transform);
        Log.d("WatermarkRecorderView", "📷 前置摄像头：更新预览镜像变换");
    }

    /** 检查是否需要绘制水印 */
    private boolean shouldDrawWatermark() {
        View watermarkView = getWatermarkView();
        if (watermarkView == null) return false;
        if (watermarkView.getVisibility() != View.VISIBLE) return false;
        // 尚未测量或需要重新布局时，先强制完成 measure+layout
        if (watermarkView.getMeasuredWidth() <= 0 || watermarkView.getMeasuredHeight() <= 0 || watermarkView.isLayoutRequested()) {
            // This forces measure and layout when the view is unmeasured or a layout is pending.
            // The size is checked again afterwards, so a view that still measures 0 is not drawn.
            ensureWatermarkViewLayout(watermarkView);
        }
        return watermarkView.getMeasuredWidth() > 0 && watermarkView.getMeasuredHeight() > 0;
    }

    private boolean isFocusLocked = false;

    /** 上次记录的场景亮度，-1 表示无记录 */
    private float lastSceneLuma = -1f;

    /**
     * 自动解锁对焦，并恢复连续自动对焦。
     * 在场景发生变化后调用。
     */
    private void autoUnlockFocusAndResumeAF() {
        if (captureRequestBuilder == null || captureSession == null) return;
        backgroundHandler.post(() -> {
            try {
                isFocusLocked = false;
                // -1 means no recorded luma, so the next scene comparison starts without a
                // baseline.
                lastSceneLuma = -1f;
                captureRequestBuilder.set(CaptureRequest.CONTROL_AF_MODE,
                        CaptureRequest.CONTROL_AF_MODE_CONTINUOUS_VIDEO);
                // The trigger is reset to IDLE so the repeating request does not start a new focus
                // cycle on every frame.
                captureRequestBuilder.set(CaptureRequest.CONTROL_AF_TRIGGER, CaptureRequest.CONTROL_AF_TRIGGER_IDLE);
                // Unlike refreshPreviewRequest, this repeating request keeps captureCallback
                // attached.
                captureSession.setRepeatingRequest(captureRequestBuilder.build(), captureCallback, backgroundHandler);
                Log.d("WatermarkRecorderView", "🔓 场景变化后已自动解锁并恢复连续自动对焦");
            } catch (Exception e) {
                Log.w("WatermarkRecorderView", "⚠️ 自动解锁连续对焦失败", e);
            }
        });
    }

    /** 拍摄完成回调，传回两个字符串结果 */
    public interface SnapshotCallback {
        void onComplete(String first, String second);
    }
}
