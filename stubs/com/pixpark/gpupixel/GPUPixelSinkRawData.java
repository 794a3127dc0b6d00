// Stand-in for GPUPixel's GPUPixelSinkRawData: holds the last RGBA frame it received.
package com.pixpark.gpupixel;

/**
 * Keeps each frame's array by reference; Destroy clears only the array.
 */
public class GPUPixelSinkRawData implements GPUPixelSink {

    private byte[] rgba;
    private int width;
    private int height;

    public static GPUPixelSinkRawData Create() {
        return new GPUPixelSinkRawData();
    }

    @Override
    public void onFrame(byte[] rgba, int width, int height) {
        this.rgba = rgba;
        this.width = width;
        this.height = height;
    }

    public int GetWidth() {
        return width;
    }

    public int GetHeight() {
        return height;
    }

    public byte[] GetRgbaBuffer() {
        return rgba;
    }

    public void Destroy() {
        rgba = null;
    }
}
