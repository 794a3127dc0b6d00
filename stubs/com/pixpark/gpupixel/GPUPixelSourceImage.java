// Stand-in for GPUPixel's GPUPixelSourceImage: decodes an image file into RGBA and, on Render,
// passes that frame to its sinks.
package com.pixpark.gpupixel;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.List;

public class GPUPixelSourceImage {

    private final List<GPUPixelSink> sinks = new ArrayList<>();
    private byte[] rgba;
    private final int width;
    private final int height;

    private GPUPixelSourceImage(byte[] rgba, int width, int height) {
        this.rgba = rgba;
        this.width = width;
        this.height = height;
    }

    /** Null when the file cannot be decoded. */
    public static GPUPixelSourceImage CreateFromFile(String path) {
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inPreferredConfig = Bitmap.Config.ARGB_8888;
        options.inPremultiplied = false;
        Bitmap bitmap = BitmapFactory.decodeFile(path, options);
        if (bitmap == null) {
            return null;
        }
        ByteBuffer buffer = ByteBuffer.allocate(bitmap.getByteCount());
        bitmap.copyPixelsToBuffer(buffer);
        GPUPixelSourceImage image = new GPUPixelSourceImage(buffer.array(), bitmap.getWidth(), bitmap.getHeight());
        bitmap.recycle();
        return image;
    }

    public void AddSink(GPUPixelSink sink) {
        sinks.add(sink);
    }

    public int GetWidth() {
        return width;
    }

    public int GetHeight() {
        return height;
    }

    public byte[] GetRgbaImageBuffer() {
        return rgba;
    }

    /**
     * Each sink gets its own copy of the decoded pixels as they are, whereas GPUPixel runs the
     * frame through its filters on the GPU.
     */
    public void Render() {
        for (GPUPixelSink sink : sinks) {
            sink.onFrame(rgba.clone(), width, height);
        }
    }

    public void Destroy() {
        sinks.clear();
        rgba = null;
    }
}
