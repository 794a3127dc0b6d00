// Stand-in for GPUPixel's FaceDetector: no face model, so it finds no landmarks.
package com.pixpark.gpupixel;

public class FaceDetector {

    public static FaceDetector Create() {
        return new FaceDetector();
    }

    public float[] detect(byte[] data, int width, int height, int stride, int format, int rotation) {
        return new float[0];
    }

    public void destroy() {
    }
}
