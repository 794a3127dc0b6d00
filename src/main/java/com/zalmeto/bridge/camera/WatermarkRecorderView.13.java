package com.zalmeto.bridge.camera;

import android.graphics.Bitmap;
import android.media.ImageReader;
import android.media.MediaCodec;
import android.media.MediaMuxer;
import android.os.Environment;
import android.os.Handler;
import android.util.Log;
import android.util.Size;
import android.view.Surface;
import android.view.TextureView;
import android.view.View;
import android.widget.FrameLayout;

import com.facebook.react.bridge.Arguments;
import com.facebook.react.bridge.WritableMap;

import java.io.File;
import java.io.FileOutputStream;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * 水印录制视图
 * 提供相机预览和视频录制功能
 */
public class WatermarkRecorderView extends FrameLayout {
    // 核心组件
    private TextureView textureView;
    private Surface encoderSurface;
    private final Object encoderSurfaceLock = new Object();
    private MediaMuxer mediaMuxer;
    private Handler backgroundHandler;
    private ImageReader imageReader;

    // 视频录制相关
    private MediaCodec videoEncoder;
    private String outputPath;
    private String audioFilePath; // 音频文件路径
    private long recordingStartTime = 0L;
    private boolean isRecording = false;
    private boolean isPreviewOnly = true; // 默认为预览模式

    private int videoTrackIndex = -1;
    private boolean muxerStarted = false;
    private volatile boolean videoEosReached = false;
    private boolean videoFormatReady = false;

    // 配置参数
    private Size videoSize = new Size(1280, 720);

    /**
     * Order matters: stop drawing, end the encoder, release the surface, stop the muxer, then
     * verify the file. Throws when outputPath is null or the file is missing or empty, after
     * cleaning up.
     */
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
                // If recordingStartTime is still 0, the duration equals the epoch millis and falls
                // into the 2000 ms tier. For example, a 30 s recording gets 800 ms.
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
                // videoEosReached is volatile so this polling loop sees a write made on another
                // thread without locking. If it is already true, the loop is skipped and waitCount
                // stays 0.
                while (!videoEosReached) {
                    long elapsed = System.currentTimeMillis() - startWaitTime;
                    if (elapsed >= maxWaitTime) {
                        break;
                    }
                    try {
                        // The timeout is only checked between 200 ms sleeps. With the 400 ms tier,
                        // checks run at about 0, 200 and 400 ms, so waitCount*200 is only
                        // approximate.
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
                    // Nulling in finally keeps the cleanup path from stopping or releasing the
                    // same encoder a second time.
                    videoEncoder = null;
                }
            }


            // 3. 释放编码器Surface（加锁）
            synchronized (encoderSurfaceLock) {
                // Release and nulling happen under encoderSurfaceLock, so they cannot interleave
                // with other code that synchronizes on the same lock.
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
            // wasMuxerStarted is captured before this block because the block resets muxerStarted
            // to false. The file wait and the error message below need the value from before the
            // stop.
            if (mediaMuxer != null) {
                try {
                    // MediaMuxer.stop throws if the muxer was never started, so stop is only
                    // called when muxerStarted is set. Release runs in both cases.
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
            // At most 10 checks with 100 ms sleeps, about 1 s in total. If the muxer never
            // started, the loop gives up after the third check, about 200 ms.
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

            // This is measured after the EOS and file waits, so it includes them and exceeds the
            // time actually captured.
            long recordingDuration = System.currentTimeMillis() - recordingStartTime;

            if (!fileReady) {
                // Reasons are checked in priority order: muxer never started, then file missing,
                // then file empty.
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
        // Each release is in its own try, so one failure does not skip the rest. Unlike
        // finishRecording, this also stops audio, closes imageReader and returns to preview-only
        // mode.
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
        
        // Names have one-second resolution, so two paths generated within the same second are
        // identical.
        String timeStamp = new SimpleDateFormat("yyyyMMdd_HHmmss", Locale.getDefault()).format(new Date());
        File file = new File(dir, "watermark_video_" + timeStamp + ".mp4");
        return file.getAbsolutePath();
    }
    
    /**
     * 获取水印视图（相机画面之上的可见子视图）
     * 约定：跳过相机TextureView和tag为占位符的视图，从最上层开始查找
     */
    private View getWatermarkView() {
        // Children are scanned from topmost to bottommost. The first visible one that is neither
        // the camera TextureView nor tagged as a placeholder wins, and null means there is none.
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
        // A null textureView ends in the catch, so this method returns null instead of throwing.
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
                    // getBitmap(w, h) scales the frame to exactly w×h, so the aspect ratio follows
                    // videoSize, not the view.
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
                    // Math.max only ever enlarges, e.g. 640×360 becomes 1280×720 and 1080×400
                    // becomes 1080×720. The source is recycled after the copy.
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
    public void takeOirginSnaptShort(SnapshotCallback callback) {
        try {
            if (backgroundHandler == null) {
                if (callback != null) callback.onComplete(null, "后台线程未初始化");
                return;
            }
            // The capture, the callback and the delayed delete all run on backgroundHandler's
            // thread, not the caller's.
            backgroundHandler.post(() -> {
                try {
                    if (textureView == null || !textureView.isAvailable()) {
                        if (callback != null) callback.onComplete(null, "预览不可用");
                        return;
                    }
                    // 计算缩略图尺寸（保持比例，长边不超过640）
                    int vw = Math.max(1, textureView.getWidth());
                    int vh = Math.max(1, textureView.getHeight());
                    // The long side is capped at 640 without upscaling. For example, 1080×1920
                    // gives scale 0.333 and 360×640, while 300×400 stays at 300×400. The
                    // Math.max(1, …) guards avoid division by zero and zero-sized bitmaps.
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
                        // path and uri carry the same absolute file path.
                        event.putString("uri", out.getAbsolutePath());
                        event.putInt("width", tw);
                        event.putInt("height", th);
                        sendEvent("onOriginSnapshot", event);
                    } catch (Exception ignore) {}
                    if (callback != null) callback.onComplete(out.getAbsolutePath(), null);
                    // 自动清理：延迟30s
                    if (isHandlerValid(backgroundHandler)) {
                        // The file is deleted about 30 s later, so receivers must read or copy it
                        // before then.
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
}
