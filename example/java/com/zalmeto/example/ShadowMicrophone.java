/*
 * On start the recorder's start time is saved; on stop the elapsed time sets how many silent
 * frames are written through MediaMuxer, one track, every frame a key frame. start must run before
 * stop, since stop measures from the saved start time.
 */
package com.zalmeto.example;

import android.media.MediaCodec;
import android.media.MediaFormat;
import android.media.MediaMuxer;
import android.media.MediaRecorder;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowMediaRecorder;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.ByteBuffer;

/**
 * The phone's microphone behind MediaRecorder: on stop it writes its output file (MediaFiles'
 * container, through MediaMuxer) with one AAC track of silent frames for the time recorded.
 */
@Implements(MediaRecorder.class)
public class ShadowMicrophone extends ShadowMediaRecorder {

    private static final int SAMPLES_PER_FRAME = 1024; // one AAC frame

    private long startNs;

    @Implementation
    @Override
    protected void start() {
        super.start();
        startNs = System.nanoTime();
    }

    @Implementation
    @Override
    protected void stop() {
        super.stop();
        long recordedUs = (System.nanoTime() - startNs) / 1000;
        int rate = getAudioSamplingRate();
        // Integer arithmetic: at 44100 Hz, 1024000000 / 44100 gives frames 23219 us apart.
        long frameUs = SAMPLES_PER_FRAME * 1_000_000L / rate;
        // Bytes per frame at the bit rate; at 128000 bit/s and 44100 Hz, 16000 * 1024 / 44100
        // gives 371 zero bytes.
        byte[] silence = new byte[getAudioEncodingBitRate() / 8 * SAMPLES_PER_FRAME / rate];
        try {
            MediaMuxer muxer = new MediaMuxer(getOutputPath(), MediaMuxer.OutputFormat.MUXER_OUTPUT_MPEG_4);
            MediaFormat format = MediaFormat.createAudioFormat(MediaFormat.MIMETYPE_AUDIO_AAC, rate, getAudioChannels());
            format.setInteger(MediaFormat.KEY_BIT_RATE, getAudioEncodingBitRate());
            int track = muxer.addTrack(format);
            muxer.start();
            MediaCodec.BufferInfo info = new MediaCodec.BufferInfo();
            // Frames start at 0 and only while before the recorded time: one second at 23219 us
            // steps writes 44 frames, and a zero-length recording writes none.
            for (long t = 0; t < recordedUs; t += frameUs) {
                info.set(0, silence.length, t, MediaCodec.BUFFER_FLAG_KEY_FRAME);
                muxer.writeSampleData(track, ByteBuffer.wrap(silence), info);
            }
            muxer.stop();
            muxer.release();
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }
}
