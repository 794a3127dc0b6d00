package com.zalmeto.bridge.camera;

import android.graphics.Rect;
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
import android.os.Environment;
import android.os.Handler;
import android.os.SystemClock;
import android.util.Log;
import android.view.TextureView;
import android.widget.FrameLayout;

import com.facebook.react.bridge.Arguments;
import com.facebook.react.bridge.WritableMap;

import java.io.File;

/**
 * 水印相机录制视图类
 * 
 * 继承自FrameLayout，使用TextureView进行相机预览
 * 
 * 主要功能：
 * - 点击聚焦（AF/AE/AWB区域设置）
 * - 开始录制
 */
public class WatermarkRecorderView extends FrameLayout {
    // 相机相关属性
    private CameraDevice cameraDevice;
    private CameraCaptureSession captureSession;
    private CameraManager cameraManager;
    private TextureView textureView;
    private CaptureRequest.Builder captureRequestBuilder;
    private Handler backgroundHandler;
    private String cameraId;

    // 状态管理
    private boolean isActive = false;
    private float degrees = 0;
    private boolean isRecording = false;
    private boolean isPreviewOnly = true;
    private boolean isPaused = false;
    private int startRecordingRetryCount = 0;
    /**
     * Volatile because it is read on a different thread from the one that sets it.
     */
    private volatile boolean isCameraSessionConfigured = false;
    /**
     * While set, startRecording() ignores further calls.
     */
    private boolean isStartingRecording = false; // 录制启动中标志
    
    // 自动解锁聚焦相关
    private boolean isFocusLocked = false;
    /**
     * Reset to -1, its starting value, each time a new focus lock is taken.
     */
    private float lastSceneLuma = -1.0f;
    private long focusLockedAtMs = 0L;

    /**
     * Taps on the preview in dp coordinates. The work is posted to the background handler and
     * returns at once. No focus is attempted while the camera is inactive or its session is
     * missing.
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
                // Missing AF regions only logs. AE and AWB regions may still be set below.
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
                
                // Without any of these AF modes the request is not changed at all.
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
                // Density is floored at 1 so low-density screens never shrink the tap. Example:
                // 100 dp at density 2.75 becomes 275 px.
                float pxX = x * Math.max(1f, density);
                float pxY = y * Math.max(1f, density);
                
                // 确保坐标在有效范围内
                pxX = Math.max(0, Math.min(pxX, (float)(viewWidth - 1)));
                pxY = Math.max(0, Math.min(pxY, (float)(viewHeight - 1)));

                // 获取当前缩放比例下的活动区域
                Rect activeRect = captureRequestBuilder.get(CaptureRequest.SCALER_CROP_REGION);
                if (activeRect == null || activeRect.width() <= 0 || activeRect.height() <= 0) {
                    activeRect = sensorRect;
                    Log.d("WatermarkRecorderView", "🎯 使用传感器完整区域: " + activeRect);
                }

                // 使用活动区域进行计算
                int activeWidth = activeRect.width();
                int activeHeight = activeRect.height();
                
                // 动态调整区域大小，基于活动区域大小
                int baseSize = Math.min(activeWidth, activeHeight) / 8;
                int regionSizePx = Math.max(150, Math.min(300, baseSize));
                
                // 归一化坐标计算（y轴翻转）
                float nx = pxX / Math.max(1f, (float) viewWidth);         // [0,1]
                // The y axis is flipped, so the top of the view gives ny = 1. Example: with
                // orientation 90, a tap at nx 0.25, ny 0.8 becomes nx 0.8, ny 0.75.
                float ny = 1f - pxY / Math.max(1f, (float) viewHeight);   // [0,1]

                // 处理屏幕方向变换
                int orientationOffset = Math.round(Math.abs(degrees) / 90f) * 90;
                if (orientationOffset >= 360) {
                    orientationOffset %= 360;
                }
                
                switch (orientationOffset) {
                    case 90:
                        // 交换坐标轴，y取反
                        float t = nx; nx = ny; ny = 1f - t; 
                        break;
                    case 270:
                        // 交换坐标轴，x取反
                        float u = nx; nx = 1f - ny; ny = u; 
                        break;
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
                int centerY = activeRect.top + (int)(ny * activeHeight);
                
                // 计算AF区域矩形参数
                int halfWidth = regionSizePx / 2;
                int halfHeight = regionSizePx / 2;
                
                // 确保矩形在活动区域内
                int left = Math.max(activeRect.left, Math.min(activeRect.right - regionSizePx, centerX - halfWidth));
                int top = Math.max(activeRect.top, Math.min(activeRect.bottom - regionSizePx, centerY - halfHeight));
                int right = Math.min(activeRect.right, Math.max(activeRect.left + regionSizePx, centerX + halfWidth));
                int bottom = Math.min(activeRect.bottom, Math.max(activeRect.top + regionSizePx, centerY + halfHeight));
                
                // 确保矩形有效
                if (left >= right) {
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

                Rect afRegion = new Rect(left, top, right, bottom);
                
                Log.d("WatermarkRecorderView", String.format("🎯 聚焦区域计算 - 屏幕坐标(dp): (%.1f, %.1f), 屏幕坐标(px): (%.1f, %.1f), 归一化: (%.3f, %.3f), 传感器区域: %s, 传感器中心: (%d, %d), 聚焦区域: %s, 尺寸: %dx%d", 
                    x, y, pxX, pxY, nx, ny, activeRect.toString(), centerX, centerY, afRegion.toString(), afRegion.width(), afRegion.height()));
                
                // 构建metering rectangle
                if (captureRequestBuilder != null && captureSession != null) {
                    // 设置AF区域
                    if (maxAfRegions != null && maxAfRegions > 0) {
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
                        captureRequestBuilder.set(CaptureRequest.CONTROL_AF_TRIGGER, CameraMetadata.CONTROL_AF_TRIGGER_CANCEL);
                        captureSession.capture(captureRequestBuilder.build(), null, backgroundHandler);
                        Thread.sleep(50); // 短暂等待
                        captureRequestBuilder.set(CaptureRequest.CONTROL_AF_TRIGGER, CameraMetadata.CONTROL_AF_TRIGGER_IDLE);
                        captureSession.setRepeatingRequest(captureRequestBuilder.build(), captureCallback, backgroundHandler);
                        Log.d("WatermarkRecorderView", "✅ AF已取消并复位");
                    } catch (Exception e) {
                        Log.w("WatermarkRecorderView", "⚠️ AF取消/复位失败，继续尝试聚焦", e);
                    }

                    // 触发AF开始聚焦
                    Thread.sleep(50); // 短暂等待
                    // START is sent as a single capture so it fires once. The builder still holds
                    // START until the callback resets it.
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
                                    case 0:
                                        stateStr = "INACTIVE";
                                        break;
                                    case 1:
                                        stateStr = "PASSIVE_SCAN";
                                        break;
                                    case 2:
                                        stateStr = "PASSIVE_FOCUSED";
                                        break;
                                    case 3:
                                        stateStr = "ACTIVE_SCAN";
                                        break;
                                    case 4:
                                        stateStr = "FOCUSED_LOCKED";
                                        break;
                                    case 5:
                                        stateStr = "NOT_FOCUSED_LOCKED";
                                        break;
                                    case 6:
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
                                // Reset the trigger to IDLE before it goes back into the repeating
                                // request, or START would be resent every frame and restart the
                                // scan. The lock flags are set whatever AF state came back,
                                // including NOT_FOCUSED_LOCKED.
                                captureRequestBuilder.set(CaptureRequest.CONTROL_AF_TRIGGER, CameraMetadata.CONTROL_AF_TRIGGER_IDLE);
                                // 锁定对焦（不恢复连续聚焦），等待场景变化再解锁
                                isFocusLocked = true;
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
                            // A failure leaves the builder's trigger at START and does not set the
                            // lock flags.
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
     * A paused recording may be restarted. Repeated calls while running or starting are only
     * logged, while other refusals also send onRecordingError.
     */
    public void startRecording() {
        if (isRecording && !isPaused) {
            Log.w("WatermarkRecorderView", "⚠️ 录制已在进行中");
            return;
        }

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

        // One attempt is made to restart the background thread before giving up, since the start
        // work is posted to it.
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
            // Refuses to start below 200 MB usable (209,715,200 bytes). If the directory is null
            // or the check throws, recording proceeds.
            File dir = getContext().getExternalFilesDir(Environment.DIRECTORY_MOVIES);
            if (dir != null) {
                long availableSpace = dir.getUsableSpace();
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
        
        // Flags are set before posting, so calls that arrive before the posted attempt runs are
        // ignored. The retry count starts at 0 for every new start.
        isPreviewOnly = false;
        isStartingRecording = true;
        startRecordingRetryCount = 0;
        backgroundHandler.post(this::attemptStartRecordingWithRetry);
    }

    /**
     * Recording needs a configured session in addition to an open device and session.
     */
    private boolean isCameraReadyForRecording() {
        return isActive && textureView != null && textureView.isAvailable() && 
               cameraDevice != null && captureSession != null && isCameraSessionConfigured;
    }

}
