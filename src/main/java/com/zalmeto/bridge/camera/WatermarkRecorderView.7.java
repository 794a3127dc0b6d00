package com.zalmeto.bridge.camera;

import android.hardware.camera2.CameraCaptureSession;
import android.hardware.camera2.CameraDevice;
import android.media.ImageReader;
import android.media.MediaCodec;
import android.media.MediaMuxer;
import android.os.Handler;
import android.util.Log;
import android.view.Surface;
import android.view.TextureView;
import android.widget.FrameLayout;

import com.facebook.react.bridge.Arguments;
import com.facebook.react.bridge.WritableMap;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * 水印相机录制View - 支持预览和视频录制
 * 基于Camera2 API实现预览和录制
 */
public class WatermarkRecorderView extends FrameLayout {
    private String audioFilePath;
    private Handler backgroundHandler;
    private CameraDevice cameraDevice;
    private CameraCaptureSession captureSession;
    private Handler codecCallbackHandler;
    private Surface encoderSurface;
    private ImageReader imageReader;
    private MediaMuxer mediaMuxer;
    private TextureView textureView;
    private MediaCodec videoEncoder;
    private boolean isActive = false;
    
    // 录制参数
    private long recordingStartTime = 0;
    private boolean isRecording = false;
    private boolean isPreviewOnly = true;
    private String outputPath;
    
    // 暂停/继续相关
    private boolean isPaused = false;              // 是否处于暂停状态
    /**
     * This is null when no segment has been paused; otherwise it holds finished segment files in
     * recording order, merged on stop and deleted on cancel.
     */
    private List<String> pausedSegmentPaths = null; // 暂停的临时段落路径列表
    
    // 启动重试相关
    private int startRecordingRetryCount = 0;      // 启动录制的重试次数
    private boolean isStartingRecording = false;   // 启动中标志
    
    // 同步控制
    private final Object encoderSurfaceLock = new Object(); // 编码器Surface访问锁
    
    /**
     * A value of -1 means no video track has been added to the muxer.
     */
    private int videoTrackIndex = -1;
    private boolean muxerStarted = false;
    
    /**
     * 带重试的启动录制方法
     */
    private void attemptStartRecordingWithRetry() {
        try {
            // openCamera is called only when the view is active, the texture is available and no
            // CameraDevice is held; a retry is counted even when nothing is opened.
            if (!isCameraReadyForRecording()) {
                // 如果相机尚未完全就绪，但状态是isActive，尝试重新打开相机
                if (isActive && textureView != null && textureView.isAvailable() && cameraDevice == null) {
                    Log.d("WatermarkRecorderView", "📱 相机未就绪，尝试打开相机以开始录制");
                    openCamera();
                }
                // With 100 ms waits once a device exists and 200 ms while none does, 15 retries
                // give up after roughly 1.5 to 3 s.
                if (startRecordingRetryCount < 15) { // 最多重试15次
                    startRecordingRetryCount++;
                    // If the handler is gone, retrying stops at once and the error below is
                    // reported even with retries left.
                    if (isHandlerValid(backgroundHandler)) {
                        // 如果相机完全没打开，延迟更久一些，让它有时间初始化
                        long delay = (cameraDevice == null) ? 200 : 100;
                        
                        backgroundHandler.postDelayed(this::attemptStartRecordingWithRetry, delay);
                        return;
                    }
                }
                Log.e("WatermarkRecorderView", "❌ 相机设备不可用，无法开始录制 (重试超时)");
                // Clearing the starting flag lets a later start request begin again, and the view
                // drops back to preview-only.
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
                    // startBackgroundThread is expected to set codecCallbackHandler; if it is
                    // still null, the throw goes to the catch below, which cleans up and reports
                    // the message.
                    if (codecCallbackHandler == null) {
                        throw new IllegalStateException("无法初始化编解码回调线程");
                    }
                }
                
                resetRecordingStateForStart();
                
                // 设置编码器
                setupMediaEncoder();
                
                // 标记为录制状态
                isRecording = true;
                // The time is stamped after setupMediaEncoder returns, so encoder setup falls
                // before this start time.
                recordingStartTime = System.currentTimeMillis();
                
                // 开始水印绘制循环
                startWatermarkDrawing();
                
                // 启动音频录制
                startAudioRecording();
                
                // 通知 React Native
                WritableMap event = Arguments.createMap();
                event.putString("outputPath", outputPath);
                // onRecordingStart is sent only after encoder, drawing and audio have all started;
                // a throw in any of them sends onRecordingError instead.
                sendEvent("onRecordingStart", event);
                
                Log.d("WatermarkRecorderView", "📹 录制已开始，输出路径: " + outputPath);
                
            } catch (Exception e) {
                Log.e("WatermarkRecorderView", "❌ 开始录制失败", e);
                
                // 清理资源
                cleanupRecordingResources();
                
                // 删除可能已创建的输出文件
                try {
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
                // This runs on success and failure, so the starting flag never stays set after an
                // attempt that reached setup.
                isStartingRecording = false;
            }
        } catch (Exception e) {
            // This catches failures outside the setup block, such as from the readiness check or
            // openCamera.
            isStartingRecording = false;
            Log.e("WatermarkRecorderView", "❌ 录制启动流程异常", e);
            WritableMap errorEvent = Arguments.createMap();
            errorEvent.putString("error", e.getMessage());
            sendEvent("onRecordingError", errorEvent);
        }
    }
    
    public void stopRecording() {
        // 如果处于暂停状态，直接汇总并停止（包含暂停段合并/删除）
        if (isPaused) {
            if (backgroundHandler == null) {
                Log.e("WatermarkRecorderView", "❌ 后台Handler未初始化");
                return;
            }
            // The list is copied before the fields are cleared, so the posted task works on its
            // own list whatever later happens to pausedSegmentPaths.
            final List<String> pausedSegmentsToFinalize = (pausedSegmentPaths != null) ? new ArrayList<>(pausedSegmentPaths) : null;
            // Flags are cleared on the calling thread, so a second stop or a cancel arriving
            // before the task runs sees neither paused nor recording.
            isPaused = false; // 清除暂停标志
            pausedSegmentPaths = null;
            isPreviewOnly = true;
            
            backgroundHandler.post(() -> {
                try {
                    // 合并暂停段（如有）
                    String finalPath = null;
                    if (pausedSegmentsToFinalize != null && !pausedSegmentsToFinalize.isEmpty()) {
                        // A single segment is reported as it is, with no merge.
                        if (pausedSegmentsToFinalize.size() == 1) {
                            finalPath = pausedSegmentsToFinalize.get(0);
                        } else {
                            String merged = mergeSegmentList(pausedSegmentsToFinalize);
                            finalPath = merged;
                            // Segments are deleted only after a successful merge; if
                            // mergeSegmentList returns null, finalPath stays null, no finish event
                            // is sent and the segments stay on disk.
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
                            createCaptureSession();
                        } catch (Exception e) {
                            Log.w("WatermarkRecorderView", "⚠️ 重新配置预览会话失败: " + e.getMessage());
                        }
                    }
                    
                    // 回调
                    if (finalPath != null) {
                        WritableMap evt = Arguments.createMap();
                        evt.putString("outputPath", finalPath);
                        // Events go to the view's thread through post, while the merge and session
                        // rebuild stay on the background thread.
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
        // The flags are cleared before posting, so calls arriving while the task is queued see the
        // recording as stopped.
        isRecording = false;
        isPreviewOnly = true;
        
        backgroundHandler.post(() -> {
            // Audio and watermark drawing stop before finishRecording(false) closes out the
            // current segment.
            try {
                // 先停止音频录制
                stopAudioRecording();
                
                // 停止水印绘制
                stopWatermarkDrawing();
                
                // 完成录制
                finishRecording(false);
                
                // 如果有暂停的段落，需要合并所有段落
                String finalOutputPath = outputPath;
                // The list is non-empty only after a pause and resume; the current segment is
                // appended last, so segments are merged in recording order.
                if (pausedSegmentPaths != null && !pausedSegmentPaths.isEmpty()) {
                    // 合并所有暂停的段落和当前段落
                    List<String> allSegments = new ArrayList<>(pausedSegmentPaths);
                    allSegments.add(outputPath);
                    
                    // 直接合并片段
                    String merged = mergeSegmentList(allSegments);
                    // If the merge fails, only the last segment's path is reported and all segment
                    // files are kept.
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
                    // The list is cleared whether or not the merge succeeded.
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
                        // A preview rebuild failure is only logged; the finish event is still
                        // sent.
                        Log.w("WatermarkRecorderView", "⚠️ 重新配置预览会话失败，但录制已完成: " + e.getMessage());
                    }
                }
                
                // 发送完成事件
                WritableMap event = Arguments.createMap();
                event.putString("outputPath", finalOutputPath);
                post(() -> sendEvent("onRecordingFinish", event));
                
            } catch (Exception e) {
                Log.e("WatermarkRecorderView", "❌ 停止录制失败", e);
                cleanupRecordingResources();
                
                WritableMap event = Arguments.createMap();
                event.putString("error", e.getMessage());
                post(() -> sendEvent("onRecordingError", event));
            }
        });
    }
    
    public void cancelRecording() {
        // 如果处于暂停状态，直接取消（清除暂存段）
        if (isPaused) {
            if (backgroundHandler == null) {
                Log.e("WatermarkRecorderView", "❌ 后台Handler未初始化");
                return;
            }
            // The list is copied before the fields are cleared, for the same reason as in
            // stopRecording.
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
        isRecording = false;
        isPreviewOnly = true;
        
        backgroundHandler.post(() -> {
            try {
                // 停止水印绘制
                stopWatermarkDrawing();
                
                // 完成录制
                finishRecording(false);
                
                // 删除当前输出文件
                if (outputPath != null) {
                    // The file is deleted only after finishRecording(false) has closed out the
                    // segment.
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
                    // Cancelling after a resume deletes every earlier paused segment as well as
                    // the current file.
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
                cleanupRecordingResources();
            }
        });
    }
    
    /**
     * 暂停录制（保留临时段落文件，后续与最终片段合并）
     */
    public void pauseRecording() {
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
        // isPaused is set only later on the background thread, so until then both flags read false
        // and a stop or cancel called in that window returns without acting.
        isRecording = false;
        backgroundHandler.post(() -> {
            try {
                stopAudioRecording();
                stopWatermarkDrawing();
                finishRecording(false);
                // The path is captured before a later startRecording can reassign outputPath.
                final String finishedSegmentPath = outputPath;
                if (pausedSegmentPaths == null) {
                    pausedSegmentPaths = new ArrayList<>();
                }
                pausedSegmentPaths.add(finishedSegmentPath);
                // The flag is set only after the segment is finished and listed, so a stop while
                // paused finds it in pausedSegmentPaths.
                isPaused = true;
                post(() -> {
                    WritableMap evt = Arguments.createMap();
                    evt.putString("outputPath", finishedSegmentPath);
                    sendEvent("onRecordingPaused", evt);
                    Log.d("WatermarkRecorderView", "✅ 已暂停，当前段数: " + pausedSegmentPaths.size() + ", 本段: " + finishedSegmentPath);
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
        if (!isPaused) {
            Log.w("WatermarkRecorderView", "⚠️ 未处于暂停状态，无需继续");
            return;
        }
        Log.d("WatermarkRecorderView", "▶️ 继续录制");
        // pausedSegmentPaths is kept, so the next stopRecording takes the recording branch and
        // merges the earlier segments with the new one.
        isPaused = false;
        startRecording();
    }
    
    /**
     * 清理录制资源
     */
    private void cleanupRecordingResources() {
        Log.d("WatermarkRecorderView", "🗑️ 清理录制资源");
        
        // 重置标志
        isRecording = false;
        isPaused = false;
        // Only the list is dropped here; paused segment files stay on disk.
        pausedSegmentPaths = null;
        isPreviewOnly = true;
        
        // 停止水印绘制
        stopWatermarkDrawing();
        
        // 停止音频录制
        stopAudioRecording();
        
        if (videoEncoder != null) {
            // Stop and release are in separate tries, so a failing stop still releases the codec.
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
        
        // Release and null-out happen together under encoderSurfaceLock, so code holding the lock
        // never sees a released surface that is still set.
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
        
        if (mediaMuxer != null) {
            try {
                // MediaMuxer.stop throws if the muxer was never started, so it is called only when
                // this flag is set.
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
        
        videoTrackIndex = -1;
        
        Log.d("WatermarkRecorderView", "✅ 录制资源清理完成");
    }
}
