/*
 * Drives the WatermarkRecorder view through ExampleHost's text commands on Robolectric's camera,
 * then checks what came out: the events the host prints, private fields of the view read by
 * reflection, and the photos, snapshots and videos written to disk. Each test starts with the back
 * camera open and its preview loaded. It sends commands with host.call and lets the loopers run
 * with host.idle. It then blocks in await until an event has been printed a given number of times.
 * Event counts add up within a test, so a later wait asks for count 2 or 3. Images are sampled at
 * points computed from the preview's size and density, and colours are compared with a tolerance
 * so that JPEG and encoder loss do not fail a match.
 */
package com.zalmeto.bridge.camera;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.hardware.camera2.CameraManager;
import android.hardware.camera2.CaptureRequest;
import android.hardware.camera2.params.MeteringRectangle;
import android.media.MediaExtractor;
import android.media.MediaFormat;
import android.view.TextureView;

import com.zalmeto.example.ExampleCamera;
import com.zalmeto.example.ExampleHost;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.List;

import static org.robolectric.Shadows.shadowOf;

/** The WatermarkRecorder view's jobs through the example host, on Robolectric's camera. */
@RunWith(RobolectricTestRunner.class)
public class WatermarkRecorderViewTest {

    /**
     * Created fresh for each test by openBackCamera; view, context and out all come from it.
     */
    private ExampleHost host;

    @Before
    public void openBackCamera() throws Exception {
        host = ExampleHost.start();
        // Activating the view opens the camera, and waiting for the first onCameraLoad makes every
        // test start with the preview already running.
        host.call("WatermarkRecorder.isActive true");
        await("onCameraLoad", 1);
    }

    /** Waits until the host has printed count events of that name and returns the last one's data. */
    private JSONObject await(String name, int count) throws Exception {
        // Runs at most 300 rounds of 20 ms of looper time, about 6 s, and stops early once enough
        // events exist; a shortfall fails at the assertion below, not here.
        for (int i = 0; i < 300 && host.events(name).size() < count; i++) {
            host.idle(20);
        }
        List<String> ev = host.events(name);
        // The message carries everything the host printed, so a missing event can be traced from
        // the test output.
        assertTrue(name + " in " + host.out, ev.size() >= count);
        // Event lines read "event <name> <json>", so cutting that prefix leaves the JSON; taking
        // the last line means await(name, 2) returns the second event when exactly two have
        // arrived.
        String line = ev.get(ev.size() - 1);
        return new JSONObject(line.substring(("event " + name + " ").length()));
    }

    private CaptureRequest.Builder request() {
        // The tests check what the view last put into its request builder, not what the shadow
        // camera did with it.
        return ReflectionHelpers.getField(host.view, "captureRequestBuilder");
    }

    private static boolean near(int pixel, int color) {
        // Each channel must be within 59 of the target, e.g. a decoded red of (230, 30, 20) still
        // matches Color.RED (255, 0, 0).
        return Math.abs(Color.red(pixel) - Color.red(color)) < 60 && Math.abs(Color.green(pixel) - Color.green(color)) < 60
                && Math.abs(Color.blue(pixel) - Color.blue(color)) < 60;
    }

    @Test
    public void cameraPositionSwitchesToTheFrontCamera() throws Exception {
        // After setUp the back camera is expected under id "0"; the front one is expected under
        // "1".
        assertEquals("0", ReflectionHelpers.getField(host.view, "cameraId"));
        host.call("WatermarkRecorder.cameraPosition \"front\"");
        // A switch reports completion and then a second onCameraLoad, and the id is only checked
        // after that reload.
        await("onCameraSwitchCompleted", 1);
        await("onCameraLoad", 2);
        assertEquals("1", ReflectionHelpers.getField(host.view, "cameraId"));
    }

    @Test
    public void flashModeAndSetFlashOffSetTheTorch() throws Exception {
        host.call("WatermarkRecorder.flashMode \"open\"");
        host.idle(100);
        // The "open" flash mode turns out as the torch in the repeating request, not as a per-shot
        // flash.
        assertEquals(CaptureRequest.FLASH_MODE_TORCH, (int) request().get(CaptureRequest.FLASH_MODE));
        host.call("WatermarkRecorder.setFlashOff");
        host.idle(100);
        assertEquals(CaptureRequest.FLASH_MODE_OFF, (int) request().get(CaptureRequest.FLASH_MODE));
    }

    @Test
    public void previewLumaReportsEachSampledFrame() throws Exception {
        host.call("WatermarkRecorder.enablePreviewLuma true");
        // With a 50 ms interval, a frame is only sampled if it comes at least 50 ms after the last
        // sample; the 80 ms idle further down keeps the second frame past it.
        host.call("WatermarkRecorder.lumaSampleIntervalMs 50");
        // EV100 = log2(N²/t) − log2(ISO/100): with N = 2 and t = 0.25 s, log2(16) − log2(128) = 4
        // − 7 = −3.
        host.call("#frame 250000000 12800"); // f/2, 1/4 s, ISO 12800: EV100 -3
        JSONObject dark = await("onLuma", 1);
        assertEquals(-3, dark.getDouble("ev100"), 0.01);
        assertTrue(dark.getBoolean("isDark"));
        host.idle(80);
        // log2(4/0.02) − log2(1) = log2(200) ≈ 7.64.
        host.call("#frame 20000000 100"); // 1/50 s, ISO 100: EV100 7.64, smoothed with the dark frame
        JSONObject brighter = await("onLuma", 2);
        assertEquals(7.64, brighter.getDouble("ev100"), 0.01);
        // The level is smoothed, so it rises above the dark frame's level but stays low enough
        // that isDark is still true.
        assertTrue(brighter.getDouble("level") > dark.getDouble("level"));
        assertTrue(brighter.getBoolean("isDark"));
        // frames keep their results after a zoom change resends the preview's request
        host.call("WatermarkRecorder.zoom 2");
        host.idle(200);
        host.call("#frame 20000000 100");
        await("onLuma", 3);
    }

    @Test
    public void focusSetsTheAfRegionAtTheTapLocksAndResumesContinuousFocusOnASceneChange() throws Exception {
        // The tap point is in dp; the assertions below multiply by density to get preview pixels.
        host.call("WatermarkRecorder.focus [100, 200]");
        host.idle(300);
        MeteringRectangle[] regions = request().get(CaptureRequest.CONTROL_AF_REGIONS);
        assertEquals(1, regions.length);
        TextureView preview = ReflectionHelpers.getField(host.view, "textureView");
        float density = host.view.getResources().getDisplayMetrics().density;
        // x maps to the sensor's x, y from the bottom; the region is 300 px square on a 4000x3000 sensor
        assertEquals(Math.round(100 * density / preview.getWidth() * 4000), regions[0].getX() + 150, 2);
        // y is flipped: a tap 200 px down a 640 px preview gives (1 − 0.3125)·3000 ≈ 2063 as the
        // centre.
        assertEquals(Math.round((1 - 200 * density / preview.getHeight()) * 3000), regions[0].getY() + 150, 2);
        // A tap switches autofocus to AUTO and locks it, so continuous focus stops hunting away
        // from the tapped point.
        assertEquals(CaptureRequest.CONTROL_AF_MODE_AUTO, (int) request().get(CaptureRequest.CONTROL_AF_MODE));
        assertTrue(ReflectionHelpers.<Boolean>getField(host.view, "isFocusLocked"));
        host.idle(600); // past the lock's grace: a frame sets the scene, a much darker one changes it
        // The first frame sets the scene's brightness, and the second, over ten stops darker (7.64
        // to −3), counts as a scene change that releases the lock.
        host.call("#frame 20000000 100");
        host.call("#frame 250000000 12800");
        host.idle(100);
        assertFalse(ReflectionHelpers.<Boolean>getField(host.view, "isFocusLocked"));
        assertEquals(CaptureRequest.CONTROL_AF_MODE_CONTINUOUS_VIDEO, (int) request().get(CaptureRequest.CONTROL_AF_MODE));
    }

    /** The watermark child's bottom-right corner on the preview, as a point on a photo of that width. */
    private int[] watermarkCorner(int photoWidth, int marginX, int marginY) {
        // Maps a point measured on the preview into the photo's pixels by the width ratio alone,
        // so it assumes the photo keeps the preview's aspect.
        TextureView preview = ReflectionHelpers.getField(host.view, "textureView");
        float density = host.view.getResources().getDisplayMetrics().density;
        float scale = (float) photoWidth / preview.getWidth();
        // x is the left margin plus the watermark width, minus 10 px so the point is just inside
        // the right edge; y is measured up from the preview's bottom by the margin, again 10 px
        // inside. For example, with a 360 px preview and a 720 px photo, scale is 2.
        return new int[]{Math.round((marginX * density + ExampleCamera.WATERMARK_WIDTH - 10) * scale),
                Math.round((preview.getHeight() - marginY * density - 10) * scale)};
    }

    @Test
    public void takePhotoDrawsTheWatermarkAndSavesTheOrigin() throws Exception {
        // saveOrigin asks for a second file without the watermark, returned as originPath.
        host.call("WatermarkRecorder.saveOrigin true");
        host.call("WatermarkRecorder.watermarkMargin {\"x\": 20, \"y\": 30}");
        host.call("WatermarkRecorder.takePhoto");
        JSONObject photo = await("onPhoto", 1);
        Bitmap jpeg = BitmapFactory.decodeFile(photo.getString("path"));
        // The back camera in ExampleCamera gives a 720×1280 photo at 0 degrees.
        assertEquals(720, jpeg.getWidth());
        assertEquals(1280, jpeg.getHeight());
        int[] corner = watermarkCorner(720, 20, 30);
        // The watermark child is drawn red, so the corner point is red, while 40 px lower, below
        // the watermark, the camera's own picture shows.
        assertTrue(near(jpeg.getPixel(corner[0], corner[1]), Color.RED));
        assertTrue(near(jpeg.getPixel(corner[0], corner[1] + 40), ExampleCamera.BACK_PICTURE));
        Bitmap origin = BitmapFactory.decodeFile(photo.getString("originPath"));
        // At the same point the origin file shows only the picture, proving the watermark was
        // drawn only into the main file.
        assertTrue(near(origin.getPixel(corner[0], corner[1]), ExampleCamera.BACK_PICTURE));
    }

    @Test
    public void uncoveredWatermarkGoesBelowThePictureAndOnlyOriginSavesThePictureAlone() throws Exception {
        host.call("WatermarkRecorder.uncoveredWatermark true");
        host.call("WatermarkRecorder.takePhoto");
        JSONObject photo = await("onPhoto", 1);
        // The strip is the watermark scaled to the photo's width; for example, a 360×90 watermark
        // gives 90·720/360 = 180, so the photo is 1460 px tall.
        int strip = ExampleCamera.WATERMARK_HEIGHT * 720 / ExampleCamera.WATERMARK_WIDTH; // scaled to the photo's width
        assertEquals(1280 + strip, photo.getInt("height"));
        Bitmap jpeg = BitmapFactory.decodeFile(photo.getString("path"));
        // A point 10 px inside the bottom-right of the added strip, below the 1280 px picture.
        assertTrue(near(jpeg.getPixel(710, 1280 + strip - 10), Color.RED));
        // With onlyOrigin, a single file is written: the same path for both keys, and no strip
        // (height stays 1280).
        host.call("WatermarkRecorder.onlyOrigin true");
        host.call("WatermarkRecorder.takePhoto");
        JSONObject origin = await("onPhoto", 2);
        assertEquals(origin.getString("path"), origin.getString("originPath"));
        assertEquals(1280, BitmapFactory.decodeFile(origin.getString("path")).getHeight());
    }

    @Test
    public void takeSnapshotDrawsTheWatermark() throws Exception {
        host.call("WatermarkRecorder.takeSnapshot");
        JSONObject snapshot = await("onSnapshot", 1);
        Bitmap jpeg = BitmapFactory.decodeFile(snapshot.getString("path"));
        assertEquals(720, jpeg.getWidth());
        // No margin was set here, so the corner is computed with 8, the margin this test expects
        // by default.
        int[] corner = watermarkCorner(720, 8, 8);
        assertTrue(near(jpeg.getPixel(corner[0], corner[1]), Color.RED));
    }

    @Test
    public void takeOirginSnaptShortWritesASmallQuickShot() throws Exception {
        host.call("WatermarkRecorder.takeOirginSnaptShort");
        JSONObject shot = await("onOriginSnapshot", 1);
        Bitmap jpeg = BitmapFactory.decodeFile(shot.getString("path"));
        TextureView preview = ReflectionHelpers.getField(host.view, "textureView");
        // The quick shot is taken at the preview's own size; a preview with a side above 640 would
        // be scaled down.
        assertEquals(preview.getWidth(), jpeg.getWidth()); // no side above 640: not scaled
        assertEquals(preview.getHeight(), jpeg.getHeight());
    }

    @Test
    public void setBrandLogoPutsTheLogoAtThePhotosCorner() throws Exception {
        File png = new File(host.context.getCacheDir(), "logo.png");
        // A solid blue 40×40 logo, so any sampled pixel inside it must be blue.
        Bitmap logo = Bitmap.createBitmap(40, 40, Bitmap.Config.ARGB_8888);
        logo.eraseColor(Color.BLUE);
        try (FileOutputStream out = new FileOutputStream(png)) {
            logo.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        host.call("WatermarkRecorder.setBrandLogo [\"file://" + png.getAbsolutePath() + "\"]");
        TextureView preview = ReflectionHelpers.getField(host.view, "textureView");
        float density = host.view.getResources().getDisplayMetrics().density;
        // At −90 degrees the photo is turned, which changes which preview side the logo scales
        // against; the second photo is the second onPhoto.
        for (int degrees : new int[]{0, -90}) {
            host.call("WatermarkRecorder.degrees " + degrees);
            host.call("WatermarkRecorder.takePhoto");
            Bitmap jpeg = BitmapFactory.decodeFile(await("onPhoto", degrees == 0 ? 1 : 2).getString("path"));
            // the logo scales with the photo's width over the preview's side along it
            float size = 40f * jpeg.getWidth() / (degrees == 0 ? preview.getWidth() : preview.getHeight());
            // The logo's centre, inset by the 8 dp margin from the photo's bottom-right corner.
            int x = Math.round(jpeg.getWidth() - 8 * density - size / 2);
            int y = Math.round(jpeg.getHeight() - 8 * density - size / 2);
            assertTrue(near(jpeg.getPixel(x, y), Color.BLUE));
            // A point 4 px above the logo's top edge must show the picture, proving the logo does
            // not spill upward.
            assertTrue(near(jpeg.getPixel(x, Math.round(y - size / 2 - 4)), ExampleCamera.BACK_PICTURE));
        }
    }

    /** The video samples' times in a recorded file; the first holds the frame the encoder made. */
    private static List<Long> videoTimes(String path, Bitmap[] first) throws Exception {
        MediaExtractor media = new MediaExtractor();
        media.setDataSource(path);
        // Track 0 must be H.264 video and track 1 AAC audio, which shows the audio was merged in.
        assertEquals("video/avc", media.getTrackFormat(0).getString(MediaFormat.KEY_MIME));
        assertEquals(MediaFormat.MIMETYPE_AUDIO_AAC, media.getTrackFormat(1).getString(MediaFormat.KEY_MIME));
        media.selectTrack(0);
        // Reads the first sample's bytes into a 1 MiB buffer and decodes them as a bitmap;
        // readSampleData gives the length to decode.
        ByteBuffer buffer = ByteBuffer.allocate(1 << 20);
        first[0] = BitmapFactory.decodeByteArray(buffer.array(), 0, media.readSampleData(buffer, 0));
        List<Long> times = new ArrayList<>();
        // The do-while records the first sample's time before any advance, so the list has one
        // entry per sample.
        do {
            times.add(media.getSampleTime());
        } while (media.advance());
        return times;
    }

    private static boolean shows(Bitmap frame, int color) {
        // Scans every pixel and returns on the first match; a full miss costs width × height
        // checks.
        for (int y = 0; y < frame.getHeight(); y++) {
            for (int x = 0; x < frame.getWidth(); x++) {
                if (near(frame.getPixel(x, y), color)) {
                    return true;
                }
            }
        }
        return false;
    }

    @Test
    public void recordingWritesTheWatermarkedFramesWithTheAudio() throws Exception {
        host.call("WatermarkRecorder.startRecording");
        // The start event's path is the video-only file, which should be gone after stop.
        String video = await("onRecordingStart", 1).getString("outputPath");
        host.idle(1000);
        host.call("WatermarkRecorder.stopRecording");
        String path = await("onRecordingFinish", 1).getString("outputPath");
        assertFalse(new File(video).exists()); // merged with the audio into the finished file
        Bitmap[] frame = new Bitmap[1];
        // One second of recording must give more than 5 video samples.
        assertTrue(videoTimes(path, frame).size() > 5);
        assertTrue(shows(frame[0], Color.RED));
        assertTrue(shows(frame[0], ExampleCamera.BACK_PICTURE));
    }

    @Test
    public void pauseAndResumeMergeTheSegmentsOnStop() throws Exception {
        host.call("WatermarkRecorder.startRecording");
        await("onRecordingStart", 1);
        host.idle(500);
        host.call("WatermarkRecorder.pauseRecording");
        // Pausing finishes the first segment and reports its path, so it can be read before the
        // merge.
        String first = await("onRecordingPaused", 1).getString("outputPath");
        List<Long> firstTimes = videoTimes(first, new Bitmap[1]);
        // Without this gap, both segments could get the same name and the second would overwrite
        // the first.
        host.idle(1100); // segment names go down to the second
        host.call("WatermarkRecorder.resumeRecording");
        await("onRecordingStart", 2);
        host.idle(500);
        host.call("WatermarkRecorder.stopRecording");
        String merged = await("onRecordingFinish", 1).getString("outputPath");
        assertFalse(new File(first).exists());
        List<Long> times = videoTimes(merged, new Bitmap[1]);
        // The merged file starts with the first segment's samples at unchanged times, and the
        // second segment's samples follow after them.
        assertEquals(firstTimes, times.subList(0, firstTimes.size()));
        assertTrue(times.size() > firstTimes.size());
        assertTrue(times.get(firstTimes.size()) > firstTimes.get(firstTimes.size() - 1)); // the second follows the first
    }

    @Test
    public void cancelRecordingDeletesTheFile() throws Exception {
        host.call("WatermarkRecorder.startRecording");
        String output = await("onRecordingStart", 1).getString("outputPath");
        host.idle(300);
        host.call("WatermarkRecorder.cancelRecording");
        // Cancel reports onRecordingCancel instead of finish, and the output file must be gone.
        await("onRecordingCancel", 1);
        assertFalse(new File(output).exists());
        assertTrue(host.events("onRecordingFinish").isEmpty());
        // the microphone is stopped and its file gone
        assertNull(ReflectionHelpers.getField(host.view, "audioRecorder"));
        assertFalse(new File(ReflectionHelpers.<String>getField(host.view, "audioFilePath")).exists());
    }

    @Test
    public void stopBeforeThePausedEventRunsFinishesWithTheSegment() throws Exception {
        host.call("WatermarkRecorder.startRecording");
        await("onRecordingStart", 1);
        host.idle(300);
        WatermarkRecorderView view = (WatermarkRecorderView) host.view;
        // Called on the test thread directly, so the onRecordingPaused event that pause posts has
        // not run yet.
        view.pauseRecording();
        // the view's thread waits while the pause finishes on the background thread
        for (int i = 0; i < 500 && !ReflectionHelpers.<Boolean>getField(view, "isPaused"); i++) {
            Thread.sleep(10);
        }
        view.stopRecording();
        String path = await("onRecordingFinish", 1).getString("outputPath");
        // Stop then finishes with the paused segment itself as the output.
        assertEquals(await("onRecordingPaused", 1).getString("outputPath"), path);
    }

    // ---- the rules the jobs rest on

    @Test
    public void disconnectsReopenTwiceInTheRestartWindowAndASwitchStaysPossible() throws Exception {
        CameraManager cameras = (CameraManager) host.context.getSystemService(Context.CAMERA_SERVICE);
        // Each triggered disconnect makes the view reopen the camera; two of these fall inside the
        // restart window.
        shadowOf(cameras).triggerDisconnect();
        host.idle(30);
        shadowOf(cameras).triggerDisconnect();
        host.idle(30);
        host.call("WatermarkRecorder.cameraPosition \"front\""); // a third reopen in the window: refused
        shadowOf(cameras).triggerDisconnect();
        // The refused reopen is reported as a non-empty onRecordingError, and no switch is
        // counted.
        assertTrue(await("onRecordingError", 1).getString("error").length() > 0);
        assertEquals(0, host.events("onCameraSwitchCompleted").size());
        // 2100 ms of looper time moves past the restart window, so the next switch is allowed
        // again.
        host.idle(2100);
        host.call("WatermarkRecorder.cameraPosition \"back\"");
        await("onCameraSwitchCompleted", 1);
        await("onCameraLoad", 2);
        assertEquals("0", ReflectionHelpers.getField(host.view, "cameraId"));
    }

    @Test
    public void zoomIsClampedToTheCamerasRatioRange() throws Exception {
        host.call("WatermarkRecorder.zoom 9");
        host.idle(100);
        // A ratio of 9 is clamped to 8, the camera's upper limit.
        assertEquals(8.0f, request().get(CaptureRequest.CONTROL_ZOOM_RATIO), 0f);
        // A value outside 0.1..10 is dropped rather than clamped, so the ratio stays at 8.
        host.call("WatermarkRecorder.zoom 12"); // outside 0.1..10: ignored
        host.idle(100);
        assertEquals(8.0f, request().get(CaptureRequest.CONTROL_ZOOM_RATIO), 0f);
        host.call("WatermarkRecorder.zoom 0.5");
        host.idle(100);
        // 0.5 is inside the accepted range but below the camera's 0.6 minimum, so it is clamped up
        // to 0.6.
        assertEquals(0.6f, request().get(CaptureRequest.CONTROL_ZOOM_RATIO), 0f);
        host.call("WatermarkRecorder.zoom 2");
        // The earlier zoom of 2 is replaced: reopening at the widest sets the ratio to the 0.6
        // minimum.
        host.call("WatermarkRecorder.enableWideAngle true"); // reopens the back camera at its widest
        await("onCameraLoad", 2);
        host.idle(100);
        assertEquals(0.6f, request().get(CaptureRequest.CONTROL_ZOOM_RATIO), 0f);
        assertEquals(0, host.events("onCameraSwitchCompleted").size()); // a reopen, not a switch
    }

    @Test
    public void photoSizeFollowsTheResolutionTurnedByDegrees() throws Exception {
        // Setting a resolution reopens the camera, hence the second onCameraLoad before shooting.
        host.call("WatermarkRecorder.resolution {\"width\": 1920, \"height\": 1080}");
        await("onCameraLoad", 2);
        host.call("WatermarkRecorder.takePhoto");
        JSONObject portrait = await("onPhoto", 1);
        // At 0 degrees, the 1920×1080 resolution is turned to portrait, so the photo reports 1080
        // wide by 1920 tall.
        assertEquals(1080, portrait.getInt("width"));
        assertEquals(1920, portrait.getInt("height"));
        host.call("WatermarkRecorder.degrees 90");
        host.call("WatermarkRecorder.takePhoto");
        Bitmap landscape = BitmapFactory.decodeFile(await("onPhoto", 2).getString("path"));
        // At 90 degrees it stays landscape, as seen in the decoded file's own dimensions.
        assertEquals(1920, landscape.getWidth());
        assertEquals(1080, landscape.getHeight());
    }
}
