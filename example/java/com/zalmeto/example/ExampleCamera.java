package com.zalmeto.example;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.SurfaceTexture;
import android.hardware.camera2.CameraCaptureSession;
import android.hardware.camera2.CameraCharacteristics;
import android.hardware.camera2.CameraManager;
import android.hardware.camera2.CameraMetadata;
import android.hardware.camera2.CaptureRequest;
import android.hardware.camera2.CaptureResult;
import android.hardware.camera2.TotalCaptureResult;
import android.os.Handler;
import android.os.Looper;
import android.util.Range;
import android.util.Size;
import android.view.TextureView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.facebook.react.uimanager.ViewGroupManager;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowCameraCaptureSessionImpl;
import org.robolectric.shadows.ShadowCameraCharacteristics;
import org.robolectric.shadows.ShadowChoreographer;
import org.robolectric.shadows.ShadowMediaCodec;
import org.robolectric.shadows.ShadowTextureView;
import org.robolectric.shadows.ShadowTotalCaptureResult;
import org.robolectric.shadows.StreamConfigurationMapBuilder;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.util.ReflectionHelpers;

import java.time.Duration;

/**
 * The phone's and Android's part for the WatermarkRecorder view: a back and a front camera in
 * Robolectric's camera service, the camera and audio permissions, an H.264 encoder, the watermark
 * child that React Native would add, the preview's SurfaceTexture that Android's renderer
 * hands a TextureView at its first draw, the cameras' picture in the preview and the capture
 * session's answer to a single capture.
 */
public final class ExampleCamera {

    /** The watermark child's size in px. */
    public static final int WATERMARK_WIDTH = 240;
    public static final int WATERMARK_HEIGHT = 80;
    /** The cameras' picture: one colour per camera, with a block of CORNER over its top-left quarter of each side. */
    public static final int BACK_PICTURE = 0xFF2E8B57;
    public static final int FRONT_PICTURE = 0xFFFF8C00;
    public static final int CORNER = Color.WHITE;

    private ExampleCamera() {}

    /** Before the view exists: cameras, permissions and the encoder. */
    public static void prepare() {
        // Frames come at the clock's pace, as a display's vsync does, so a view that redraws every
        // frame does not keep the main looper busy for ever.
        ShadowChoreographer.setPaused(true);
        Context app = RuntimeEnvironment.getApplication();
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(
                Manifest.permission.CAMERA, Manifest.permission.RECORD_AUDIO);
        CameraManager cameras = (CameraManager) app.getSystemService(Context.CAMERA_SERVICE);
        shadowOf(cameras).addCamera("0", camera(CameraMetadata.LENS_FACING_BACK, 90, 4.38f));
        shadowOf(cameras).addCamera("1", camera(CameraMetadata.LENS_FACING_FRONT, 270, 2.5f));
        ShadowMediaCodec.addEncoder("video/avc", new ShadowMediaCodec.CodecConfig(1 << 16, 1 << 16,
                (in, out) -> out.put(in)));
    }

    private static CameraCharacteristics camera(int facing, int orientation, float focalLength) {
        CameraCharacteristics c = ShadowCameraCharacteristics.newCameraCharacteristics();
        ShadowCameraCharacteristics s = shadowOf(c);
        s.set(CameraCharacteristics.LENS_FACING, facing);
        s.set(CameraCharacteristics.SENSOR_ORIENTATION, orientation);
        s.set(CameraCharacteristics.SCALER_STREAM_CONFIGURATION_MAP, StreamConfigurationMapBuilder.newBuilder()
                .addOutputSize(new Size(1920, 1080)).addOutputSize(new Size(1280, 720))
                .addOutputSize(new Size(640, 480)).build());
        s.set(CameraCharacteristics.CONTROL_ZOOM_RATIO_RANGE, new Range<>(facing == CameraMetadata.LENS_FACING_BACK ? 0.6f : 1.0f, 8.0f));
        s.set(CameraCharacteristics.LENS_INFO_AVAILABLE_FOCAL_LENGTHS, new float[]{focalLength});
        s.set(CameraCharacteristics.CONTROL_AF_AVAILABLE_MODES, new int[]{
                CameraMetadata.CONTROL_AF_MODE_OFF, CameraMetadata.CONTROL_AF_MODE_AUTO,
                CameraMetadata.CONTROL_AF_MODE_CONTINUOUS_VIDEO, CameraMetadata.CONTROL_AF_MODE_CONTINUOUS_PICTURE});
        @SuppressWarnings("unchecked")
        Range<Integer>[] fps = new Range[]{new Range<>(15, 30), new Range<>(30, 30), new Range<>(30, 60)};
        s.set(CameraCharacteristics.CONTROL_AE_AVAILABLE_TARGET_FPS_RANGES, fps);
        s.set(CameraCharacteristics.SENSOR_INFO_ACTIVE_ARRAY_SIZE, new Rect(0, 0, 4000, 3000));
        s.set(CameraCharacteristics.CONTROL_MAX_REGIONS_AF, 1);
        s.set(CameraCharacteristics.CONTROL_MAX_REGIONS_AE, 1);
        s.set(CameraCharacteristics.CONTROL_MAX_REGIONS_AWB, 1);
        return c;
    }

    /**
     * After the view is mounted: React Native adds the watermark child at its index 0, the view is
     * laid out, and the renderer gives the preview TextureView its SurfaceTexture.
     */
    @SuppressWarnings({"rawtypes", "unchecked"})
    public static void mounted(ViewGroupManager manager, ViewGroup view) {
        TextView watermark = new TextView(view.getContext());
        watermark.setText("Watermark");
        watermark.setTextColor(Color.WHITE);
        watermark.setBackgroundColor(Color.RED);
        watermark.setLayoutParams(new ViewGroup.LayoutParams(WATERMARK_WIDTH, WATERMARK_HEIGHT));
        manager.addView(view, watermark, 0);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
        for (int i = 0; i < view.getChildCount(); i++) {
            View child = view.getChildAt(i);
            if (child instanceof TextureView && !((TextureView) child).isAvailable()) {
                TextureView preview = (TextureView) child;
                SurfaceTexture texture = new SurfaceTexture(false);
                texture.setDefaultBufferSize(preview.getWidth(), preview.getHeight());
                preview.setSurfaceTexture(texture);
                preview.getSurfaceTextureListener().onSurfaceTextureAvailable(texture,
                        preview.getWidth(), preview.getHeight());
            }
        }
    }

    /**
     * The camera's part for one preview frame: the repeating request's capture result (exposure
     * time in ns, ISO, f/2.0), delivered to the callback the view gave the latest
     * setRepeatingRequest (none when it gave null).
     */
    public static void frame(View view, long exposureNs, int iso) {
        TotalCaptureResult result = ShadowTotalCaptureResult.newTotalCaptureResult();
        ShadowTotalCaptureResult shadow = Shadow.extract(result);
        shadow.set(CaptureResult.SENSOR_EXPOSURE_TIME, exposureNs);
        shadow.set(CaptureResult.SENSOR_SENSITIVITY, iso);
        shadow.set(CaptureResult.LENS_APERTURE, 2.0f);
        CameraCaptureSession session = ReflectionHelpers.getField(view, "captureSession");
        ShadowCaptureSession shadowSession = Shadow.extract(session);
        if (shadowSession.repeating != null) {
            shadowSession.repeating.onCaptureCompleted(session, shadowSession.repeatingRequest, result);
        }
    }

    /**
     * The preview's picture, which Robolectric's TextureView has no layer for: the open camera's
     * colour (the view's cameraId "1" is the front camera) with the CORNER block, at the size asked for.
     */
    @Implements(TextureView.class)
    public static class ShadowPreview extends ShadowTextureView {
        @RealObject
        private TextureView preview;

        @Implementation
        protected Bitmap getBitmap(Bitmap bitmap) {
            if (bitmap != null && preview.isAvailable()) {
                String camera = ReflectionHelpers.getField(preview.getParent(), "cameraId");
                bitmap.eraseColor("1".equals(camera) ? FRONT_PICTURE : BACK_PICTURE);
                Paint corner = new Paint();
                corner.setColor(CORNER);
                new Canvas(bitmap).drawRect(0, 0, bitmap.getWidth() / 4f, bitmap.getHeight() / 4f, corner);
            }
            return bitmap;
        }
    }

    /**
     * The camera's answer to a single capture: onCaptureCompleted on the given handler, with the AF
     * state FOCUSED_LOCKED for an AF trigger START, PASSIVE_FOCUSED in the continuous AF modes and
     * INACTIVE otherwise. It keeps the repeating request's callback for the preview's frames.
     */
    @Implements(className = "android.hardware.camera2.impl.CameraCaptureSessionImpl")
    public static class ShadowCaptureSession extends ShadowCameraCaptureSessionImpl {
        @RealObject
        private CameraCaptureSession session;
        private CaptureRequest repeatingRequest;
        private CameraCaptureSession.CaptureCallback repeating;

        @Implementation
        @Override
        protected int setRepeatingRequest(CaptureRequest request, CameraCaptureSession.CaptureCallback callback, Handler handler)
                throws android.hardware.camera2.CameraAccessException {
            repeatingRequest = request;
            repeating = callback;
            return super.setRepeatingRequest(request, callback, handler);
        }

        @Implementation
        @Override
        protected int capture(CaptureRequest request, CameraCaptureSession.CaptureCallback callback, Handler handler)
                throws android.hardware.camera2.CameraAccessException {
            if (callback != null) {
                Integer trigger = request.get(CaptureRequest.CONTROL_AF_TRIGGER);
                Integer mode = request.get(CaptureRequest.CONTROL_AF_MODE);
                int state = CaptureResult.CONTROL_AF_STATE_INACTIVE;
                if (trigger != null && trigger == CaptureRequest.CONTROL_AF_TRIGGER_START) {
                    state = CaptureResult.CONTROL_AF_STATE_FOCUSED_LOCKED;
                } else if (mode != null && (mode == CaptureRequest.CONTROL_AF_MODE_CONTINUOUS_VIDEO
                        || mode == CaptureRequest.CONTROL_AF_MODE_CONTINUOUS_PICTURE)) {
                    state = CaptureResult.CONTROL_AF_STATE_PASSIVE_FOCUSED;
                }
                TotalCaptureResult result = ShadowTotalCaptureResult.newTotalCaptureResult();
                ((ShadowTotalCaptureResult) Shadow.extract(result)).set(CaptureResult.CONTROL_AF_STATE, state);
                handler.post(() -> callback.onCaptureCompleted(session, request, result));
            }
            return super.capture(request, callback, handler);
        }
    }
}
