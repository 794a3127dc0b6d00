package com.zalmeto.bridge.camera;

import android.hardware.camera2.CameraCaptureSession;
import android.hardware.camera2.CameraDevice;
import android.hardware.camera2.CaptureRequest;
import android.media.MediaCodec;
import android.media.MediaCodecInfo;
import android.media.MediaCodecList;
import android.media.MediaFormat;
import android.media.MediaMuxer;
import android.os.Handler;
import android.util.Log;
import android.util.Size;
import android.view.Surface;
import android.view.TextureView;
import android.widget.FrameLayout;

import com.facebook.react.bridge.Arguments;
import java.io.IOException;
import java.nio.Buffer;
import java.nio.ByteBuffer;

/**
 * Camera preview view that also records video: frames go through an H.264 MediaCodec input
 * Surface, and the encoded output is written by a MediaMuxer to an MP4 file.
 */
public class WatermarkRecorderView extends FrameLayout {

  // 核心组件
  private TextureView textureView;
  private CameraDevice cameraDevice;
  private CameraCaptureSession captureSession;
  private CaptureRequest.Builder captureRequestBuilder;
  private Handler backgroundHandler;

  private Handler parameterUpdateHandler;
  private Handler codecCallbackHandler;

  // 拍照/录像
  private MediaCodec videoEncoder;
  private Surface encoderSurface;
  private MediaMuxer mediaMuxer;
  private String outputPath;

  // 相机参数
  private String flashMode = "off";
  private float zoom = 1.0f;
  private float degrees = 0.0f; // 旋转角度（度）

  // 状态
  private boolean isRecording = false;
  private volatile boolean isCameraSessionConfigured = false;

  // 缩放动画相关
  private Handler zoomAnimationHandler; // 缩放动画handler
  private Runnable zoomAnimationRunnable; // 缩放动画任务
  private float lastAppliedZoom = 1.0f; // 上次应用的缩放值

  // 预览启动状态
  private volatile boolean isPreviewStarted = false; // 预览会话是否已启动

  // 视频轨状态
  private final Object encoderSurfaceLock = new Object();
  private int videoTrackIndex = -1;
  private boolean muxerStarted = false;
  private volatile boolean videoEosReached = false;
  private boolean videoFormatReady = false;
  private Size videoSize = new Size(1280, 720);

  private int targetFps = 60;

  // === 缩放平滑动画 ===
  private void smoothZoomTo(float targetZoom) {
    if (captureRequestBuilder == null || captureSession == null) return;

    // Cancel any running animation first, so two runnables do not apply zoom values in turn.
    stopZoomAnimation();

    final float startZoom = lastAppliedZoom;
    final float deltaZoom = targetZoom - startZoom;
    // Changes under 0.01 are ignored, and no request is sent.
    if (Math.abs(deltaZoom) < 0.01f) return;

    // 10 steps at 20 ms take about 200 ms. For example, 1.0 to 2.0 moves 0.1 per step.
    final int steps = 10;
    final float zoomStep = deltaZoom / steps;

    // 使用backgroundHandler的looper，避免使用主线程looper
    zoomAnimationHandler = new Handler(backgroundHandler.getLooper());

    zoomAnimationRunnable = new Runnable() {
      private int currentStep = 0;

      @Override
      public void run() {
        // The last run applies targetZoom exactly instead of start + step·n, so float drift cannot
        // leave zoom slightly off.
        if (currentStep >= steps) {
          applyZoomDirectly(targetZoom);
          return;
        }
        // The first step applies startZoom itself.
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
   * The runnable is removed only while the handler is valid; otherwise the field is left as it is.
   */
  private void stopZoomAnimation() {
    // 检查handler是否有效再停止动画
    if (isHandlerValid(zoomAnimationHandler) && zoomAnimationRunnable != null) {
      zoomAnimationHandler.removeCallbacks(zoomAnimationRunnable);
      zoomAnimationRunnable = null;
    }
  }

  /**
   * Any exception from building or sending the request is logged and swallowed, so an animation
   * step never throws on the handler thread.
   */
  private void applyZoomDirectly(float zoomValue) {
    try {
      applyZoomValue(zoomValue);
      captureSession.setRepeatingRequest(captureRequestBuilder.build(), captureCallback, backgroundHandler);
    } catch (Exception e) {
      Log.e("WatermarkRecorderView", "❌ 应用缩放失败", e);
    }
  }

  /**
   * Flash mode is always written to the builder. The repeating request is sent again only when a
   * session exists; otherwise the setting takes effect with the next request built.
   */
  private void updateFlashMode() {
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

  /**
   * Applies zoom at once, without the animation in smoothZoomTo.
   */
  private void updateZoom() {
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

  /**
   * Polls every 20 ms until isTakePhotoReady() is true, then sends onCameraLoad once. attempt only
   * counts retries and does not limit them. If none of the three handlers or views exists, polling
   * stops and no event is sent.
   */
  private void emitCameraLoadWhenReady(int attempt) {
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

  private void setupMediaEncoder() throws IOException {
    outputPath = generateOutputPath();
    mediaMuxer = new MediaMuxer(outputPath, MediaMuxer.OutputFormat.MUXER_OUTPUT_MPEG_4);

    int width = textureView.getWidth();
    int height = textureView.getHeight();
    // 使用相机的输出尺寸（videoSize），而非 TextureView 的尺寸
    int cameraWidth = videoSize.getWidth();
    int cameraHeight = videoSize.getHeight();
    Log.d("WatermarkRecorderView", "📹 使用相机输出尺寸: " + cameraWidth + "x" + cameraHeight);
    // ±90° gives a landscape-shaped frame and every other angle gives a portrait-shaped one. With
    // videoSize 1280x720: 90° gives 1280x720 and 0° gives 720x1280.
    boolean isPortrait = Math.abs(degrees) == 90f;
    int encoderWidth, encoderHeight;

    if (isPortrait) {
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
    encoderHeight = ((encoderHeight + 1) / 2) * 2;

    width = encoderWidth;
    height = encoderHeight;

    MediaFormat format = MediaFormat.createVideoFormat(MediaFormat.MIMETYPE_VIDEO_AVC, width, height);
    // 编码参数
    int fps = getDeviceSupportedMaxFps(targetFps);
    int optimalBitRate = MediaSupport.calculateSafeBitRate(width, height, fps);
    format.setInteger(MediaFormat.KEY_BIT_RATE, optimalBitRate);
    format.setInteger(MediaFormat.KEY_FRAME_RATE, fps);
    format.setInteger(MediaFormat.KEY_COLOR_FORMAT, MediaCodecInfo.CodecCapabilities.COLOR_FormatSurface);
    // A keyframe every 2 seconds.
    format.setInteger(MediaFormat.KEY_I_FRAME_INTERVAL, 2);

    // 使用 Baseline Profile
    try {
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
      format.setInteger(MediaFormat.KEY_BITRATE_MODE, MediaCodecInfo.EncoderCapabilities.BITRATE_MODE_CBR);
    } catch (Exception e) {
      // 某些设备可能不支持，忽略错误
    }

    Log.d("WatermarkRecorderView", "📹 编码器配置 - 比特率: " + (optimalBitRate / 1000000) + "Mbps, 帧率: " + fps + "fps (设备支持)");

    // 非 ±90° 且不是 0°/180° 时写入旋转元数据
    float rotation = degrees;
    // Only angles other than 0, 180 and ±90 reach this point, such as 270 or -180. KEY_ROTATION is
    // set only if the normalized value is nonzero.
    if (!isPortrait && rotation != 0.0f && rotation != 180.0f) {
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

    // The callback is set before configure(), as MediaCodec requires for asynchronous mode. Output
    // then arrives on codecCallbackHandler, or on backgroundHandler if that is null.
    videoEncoder.setCallback(new MediaCodec.Callback() {
      @Override
      public void onInputBufferAvailable(MediaCodec codec, int index) {
        // Surface链路下通常不会触发
      }

      @Override
      public void onOutputBufferAvailable(MediaCodec codec, int index, MediaCodec.BufferInfo info) {
        try {
          // Output that arrives when not recording is released without being written.
          if (!isRecording || videoEncoder == null) {
            try { codec.releaseOutputBuffer(index, false); } catch (IllegalStateException ignored) {}
            return;
          }
          // Codec config data is not written as a sample. The muxer gets it through the format
          // passed to addTrack.
          if ((info.flags & MediaCodec.BUFFER_FLAG_CODEC_CONFIG) != 0) {
            try { codec.releaseOutputBuffer(index, false); } catch (IllegalStateException ignored) {}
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
              // Keep the window inside the buffer. For example, an offset of 0 and a size of 5000
              // in a 4096-byte buffer are limited to 0..4096.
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
          // whenever it arrives.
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
        // The track must be added from the codec's actual output format before the muxer starts.
        // Samples that arrive before this are dropped by the check on muxerStarted and
        // videoTrackIndex.
        videoTrackIndex = mediaMuxer.addTrack(newFormat);
        videoFormatReady = true;
        Log.d("WatermarkRecorderView", "📹 视频轨道已添加: " + videoTrackIndex);
        startMediaMuxer();
      }
    }, codecCallbackHandler != null ? codecCallbackHandler : backgroundHandler);

    // 配置并创建输入Surface
    videoEosReached = false;
    videoEncoder.configure(format, null, null, MediaCodec.CONFIGURE_FLAG_ENCODE);
    // The surface is assigned under encoderSurfaceLock because other threads read it.
    synchronized (encoderSurfaceLock) {
      encoderSurface = videoEncoder.createInputSurface();
    }
    // createInputSurface() must come after configure() and before start().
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
                // Only this strategy checks that the encoder supports the requested size.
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

}
