// Stand-in for GPUPixel's sink side: what a source or filter passes its RGBA frame to.
package com.pixpark.gpupixel;

public interface GPUPixelSink {

    void onFrame(byte[] rgba, int width, int height);
}
