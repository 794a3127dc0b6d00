// Stand-in for GPUPixel's GPUPixelFilter: the filters the code names exist and keep their
// properties, but pass each frame to their sinks unchanged (no GPU to render with).
package com.pixpark.gpupixel;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class GPUPixelFilter implements GPUPixelSink {

    private static final List<String> NAMES = Arrays.asList("BeautyFaceFilter", "FaceReshapeFilter");

    private final List<GPUPixelSink> sinks = new ArrayList<>();
    private final Map<String, Object> properties = new HashMap<>();

    /** Null for a filter name the stand-in does not know. */
    public static GPUPixelFilter Create(String name) {
        return NAMES.contains(name) ? new GPUPixelFilter() : null;
    }

    public void AddSink(GPUPixelSink sink) {
        sinks.add(sink);
    }

    public void SetProperty(String name, float value) {
        properties.put(name, value);
    }

    public void SetProperty(String name, float[] value) {
        properties.put(name, value);
    }

    @Override
    public void onFrame(byte[] rgba, int width, int height) {
        for (GPUPixelSink sink : sinks) {
            sink.onFrame(rgba, width, height);
        }
    }

    public void Destroy() {
        sinks.clear();
        properties.clear();
    }
}
