package com.zalmeto.bridge.camera;

import android.hardware.camera2.CameraCharacteristics;
import android.hardware.camera2.CameraDevice;
import android.hardware.camera2.CameraManager;
import android.hardware.camera2.params.StreamConfigurationMap;
import android.media.ImageReader;
import android.media.MediaCodec;
import android.media.MediaMuxer;
import android.os.Handler;
import android.os.HandlerThread;
import android.util.Log;
import android.util.Size;
import android.view.Surface;
import android.view.TextureView;
import android.widget.FrameLayout;

/**
 * Camera preview and video recording view.
 */
public class WatermarkRecorderView extends FrameLayout {

  // Preview target
  private TextureView textureView;

  // Camera2 API
  private CameraManager cameraManager;

  // Background threads
  private HandlerThread backgroundThread;
  private Handler backgroundHandler;
  private Handler watermarkHandler;
  // Separate thread for codec callbacks so the main background thread is not blocked
  private HandlerThread codecCallbackThread;
  private Handler codecCallbackHandler;

  // Media
  private MediaMuxer mediaMuxer;
  // Nullable: no ImageReader is created in preview mode
  private ImageReader imageReader;
  private MediaCodec videoEncoder;

  // Input surface created by the MediaCodec encoder
  private Surface encoderSurface;

  private String cameraId;

  // Whether to prefer an ultra-wide / wide back camera
  private boolean enableWideAngle = false;

  private String cameraPosition = "back"; // front, back

  // Recording video size (chosen from what the camera supports)
  private Size videoSize = new Size(1280, 720);

  // Camera sensor orientation
  private int sensorOrientation;

  // Reset whenever the camera is (re)opened
  private volatile boolean isCameraSessionConfigured = false;

  // Guards access to encoderSurface
  private final Object encoderSurfaceLock = new Object();

  // Encoder / muxer state
  private int videoTrackIndex = -1;
  private boolean muxerStarted = false;
  private volatile boolean videoEosReached = false;
  private boolean videoFormatReady = false;

  /**
   * Resets recording state and releases leftover encoder, surface and muxer resources
   * before a new recording starts.
   */
  private void resetRecordingStateForStart() {
    Log.d("WatermarkRecorderView",
      "\ud83d\udd04 \u5f55\u5236\u524d\u521d\u59cb\u5316\uff1a\u91cd\u7f6e\u72b6\u6001\u5e76\u6e05\u7406\u6b8b\u7559\u8d44\u6e90");

    // The watermark drawing and audio are stopped first, before the encoder, its surface and the
    // muxer are released below.
    stopWatermarkDrawing();

    stopAudioRecording();

    // Clear the flags so the next recording waits for a fresh output format before adding a track.
    // A videoTrackIndex of -1 means no track has been added yet.
    videoEosReached = false;
    videoFormatReady = false;

    muxerStarted = false;
    videoTrackIndex = -1;

    // Stop and release each sit in their own try, so a stop that throws still lets release run.
    // The field is nulled either way, so the next recording always builds a new encoder.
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
      // Release and null the surface while holding encoderSurfaceLock, so any other path that
      // reads encoderSurface under the same lock sees either the live surface or null, never one
      // that is half torn down.
      if (encoderSurface != null) {
        try {
          encoderSurface.release();
        } catch (Exception e) {
          Log.w("WatermarkRecorderView", "\u91ca\u653e\u7f16\u7801\u5668Surface\u5f02\u5e38\uff08\u5ffd\u7565\uff09");
        }
        encoderSurface = null;
      }
    }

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
      // The early return makes repeated calls harmless. All three checks are needed because after
      // a failed start the thread can be dead or the handler missing.
      if (backgroundThread != null && backgroundThread.isAlive() && backgroundHandler != null) {
        Log.d("WatermarkRecorderView",
          "\u2705 \u540e\u53f0\u7ebf\u7a0b\u5df2\u5728\u8fd0\u884c\uff0c\u65e0\u9700\u91cd\u590d\u542f\u52a8");
        return;
      }

      // Stop a stale thread before creating a new one
      if (backgroundThread != null) {
        Log.d("WatermarkRecorderView",
          "\ud83d\udd04 \u53d1\u73b0\u65e7\u7684\u540e\u53f0\u7ebf\u7a0b\uff0c\u5148\u505c\u6b62");
        // stopBackgroundThread is also synchronized on this object. Java monitors are reentrant,
        // so calling it from here does not deadlock.
        stopBackgroundThread();
      }

      Log.d("WatermarkRecorderView", "\ud83d\udd04 \u5f00\u59cb\u542f\u52a8\u540e\u53f0\u7ebf\u7a0b...");
      backgroundThread = new HandlerThread("CameraBackground");
      backgroundThread.start();
      // getLooper() blocks until the new thread has prepared its looper, so start() must come
      // before it.
      backgroundHandler = new Handler(backgroundThread.getLooper());
      Log.d("WatermarkRecorderView",
        "\u2705 \u540e\u53f0\u7ebf\u7a0b\u542f\u52a8\u6210\u529f\uff0cbackgroundHandler\u5df2\u521b\u5efa");

      // Recreate the codec callback thread
      if (codecCallbackThread != null) {
        // quitSafely lets messages already queued on the old codec thread finish. The join waits
        // at most 500 ms, and an interrupt is ignored so startup continues.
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
      // After any failure all four fields are null. The next call then skips the early return and
      // starts over, and openCamera refuses to run.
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
      backgroundThread.quitSafely();
      try {
        // The join waits at most one second. The finally clears the fields even if the thread is
        // still alive or the wait was interrupted, so a later start creates new threads.
        backgroundThread.join(1000);
        Log.d("WatermarkRecorderView", "\u2705 \u540e\u53f0\u7ebf\u7a0b\u5df2\u505c\u6b62");
      } catch (InterruptedException e) {
        Log.e("WatermarkRecorderView", "\u26a0\ufe0f \u505c\u6b62\u540e\u53f0\u7ebf\u7a0b\u8d85\u65f6", e);
      } finally {
        backgroundThread = null;
        backgroundHandler = null;
        // watermarkHandler is cleared together with the background thread fields.
        watermarkHandler = null;
        Log.d("WatermarkRecorderView",
          "\ud83d\uddd1\ufe0f backgroundThread\u3001backgroundHandler\u3001watermarkHandler \u5df2\u8bbe\u7f6e\u4e3anull");
      }

      // Stop the codec callback thread
      if (codecCallbackThread != null) {
        try {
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
      // The flag is cleared before any early return, so a failed or missing camera never leaves it
      // reporting a configured session.
      isCameraSessionConfigured = false;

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

      videoSize = chooseBestVideoSize(textureViewWidth, textureViewHeight);

      // Camera2 reports the sensor orientation in degrees: 0, 90, 180 or 270.
      sensorOrientation = characteristics.get(CameraCharacteristics.SENSOR_ORIENTATION);

      setKeepScreenAwake(true);

      // Close any previous ImageReader; none is created in preview mode
      if (imageReader != null) {
        imageReader.close();
        imageReader = null;
        Log.d("WatermarkRecorderView", "\ud83d\uddd1\ufe0f \u5173\u95ed\u4e4b\u524d\u7684ImageReader");
      }

      Log.d("WatermarkRecorderView",
        "\u2705 \u9884\u89c8\u6a21\u5f0f\uff1a\u4e0d\u521b\u5efaImageReader\uff0c\u907f\u514d\u8d44\u6e90\u6d6a\u8d39\u548c\u963b\u585e");

      // Opening is asynchronous, and the result arrives through cameraStateCallback on the
      // background thread. Exceptions thrown here, such as a missing camera permission, are caught
      // and logged below.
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
    // Unknown codes fall to the default branch, which puts the raw number in the text.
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
        // Ultra-wide is tried before wide. Both lookups ask only for LENS_FACING_BACK, whatever
        // cameraPosition is set to.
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
        CameraCharacteristics characteristics = cameraManager.getCameraCharacteristics(id);
        Integer facing = characteristics.get(CameraCharacteristics.LENS_FACING);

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

    // null is also returned when listing cameras or reading their characteristics throws.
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

        if (lensFacing == facing) {
          String cameraTypeInfo = getCameraTypeInfo(characteristics);
          Log.d("WatermarkRecorderView",
            "\ud83d\udcf1 \u6444\u50cf\u5934 " + id + " \u7c7b\u578b\u4fe1\u606f: " + cameraTypeInfo);

          // isCameraType decides the match. The first id in list order that has the right facing
          // and passes is returned.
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
    try {
      float[] focalLengths = characteristics.get(CameraCharacteristics.LENS_INFO_AVAILABLE_FOCAL_LENGTHS);
      // For example, focal lengths {4.38, 2.2} give "4.38mm, 2.2mm". A missing or empty array, or
      // an exception, falls through to the fixed fallback text.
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
}
