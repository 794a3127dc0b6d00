package com.zalmeto.example;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.media.MediaCodec;
import android.media.MediaFormat;
import android.view.Surface;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowMediaCodec;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

import java.io.ByteArrayOutputStream;
import java.nio.ByteBuffer;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * The phone's hardware encoder behind the H.264 codec that ExampleCamera registers: its input
 * surface gives a Canvas over a frame of the configured size, and each posted frame becomes one
 * sample (a JPEG of the frame at a quarter of its size), handed to the codec's asynchronous
 * callback with its time since start; signalEndOfInputStream ends the stream. Without an input
 * surface the codec is Robolectric's own.
 */
@Implements(MediaCodec.class)
public class ShadowEncoder extends ShadowMediaCodec {

    // MediaCodec's event and callback codes
    private static final int EVENT_CALLBACK = 1;
    private static final int CB_OUTPUT_AVAILABLE = 2;

    @RealObject
    private MediaCodec codec;
    private final Map<Integer, ByteBuffer> samples = new ConcurrentHashMap<>();
    // above Robolectric's own buffer indices (0 to 9)
    private final AtomicInteger nextIndex = new AtomicInteger(100);
    private long startNs;
    private long lastUs;

    @Implementation
    protected Surface createInputSurface() {
        MediaFormat format = getInputFormat();
        return new InputSurface(format.getInteger(MediaFormat.KEY_WIDTH), format.getInteger(MediaFormat.KEY_HEIGHT));
    }

    @Implementation
    @Override
    protected void native_start() {
        super.native_start();
        startNs = System.nanoTime();
    }

    @Implementation
    protected void signalEndOfInputStream() {
        post(new byte[0], lastUs, MediaCodec.BUFFER_FLAG_END_OF_STREAM);
    }

    @Implementation
    @Override
    protected ByteBuffer getBuffer(boolean input, int index) {
        ByteBuffer sample = input ? null : samples.get(index);
        return sample != null ? sample : super.getBuffer(input, index);
    }

    @Implementation
    @Override
    protected void releaseOutputBuffer(int index, boolean render) {
        if (samples.remove(index) == null) {
            super.releaseOutputBuffer(index, render);
        }
    }

    private void post(byte[] data, long timeUs, int flags) {
        int index = nextIndex.getAndIncrement();
        samples.put(index, ByteBuffer.wrap(data));
        MediaCodec.BufferInfo info = new MediaCodec.BufferInfo();
        info.set(0, data.length, timeUs, flags);
        ReflectionHelpers.callInstanceMethod(MediaCodec.class, codec, "postEventFromNative",
                ClassParameter.from(int.class, EVENT_CALLBACK), ClassParameter.from(int.class, CB_OUTPUT_AVAILABLE),
                ClassParameter.from(int.class, index), ClassParameter.from(Object.class, info));
    }

    /** The encoder's input surface: a frame to draw on, encoded when posted. */
    private class InputSurface extends Surface {
        private final Bitmap frame;

        InputSurface(int width, int height) {
            frame = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        }

        @Override
        public Canvas lockCanvas(Rect dirty) {
            return new Canvas(frame);
        }

        @Override
        public void unlockCanvasAndPost(Canvas canvas) {
            Bitmap small = Bitmap.createScaledBitmap(frame, frame.getWidth() / 4, frame.getHeight() / 4, true);
            ByteArrayOutputStream jpeg = new ByteArrayOutputStream();
            small.compress(Bitmap.CompressFormat.JPEG, 90, jpeg);
            lastUs = (System.nanoTime() - startNs) / 1000;
            post(jpeg.toByteArray(), lastUs, MediaCodec.BUFFER_FLAG_KEY_FRAME);
        }
    }
}
