// Stand-in for the HyperLPR3 plate recognition engine: no detection or OCR model, so it reports
// the bounding box of the pixels of a blue plate's colour as one blue plate (type 0) with an
// empty code, its confidence the share of the box in that colour, or no plate when none are.
package com.hyperai.hyperlpr3;

import android.content.Context;
import android.graphics.Bitmap;

import com.hyperai.hyperlpr3.bean.HyperLPRParameter;
import com.hyperai.hyperlpr3.bean.Plate;

public class HyperLPR3 {

    private static final HyperLPR3 INSTANCE = new HyperLPR3();

    private HyperLPRParameter parameter;

    public static HyperLPR3 getInstance() {
        return INSTANCE;
    }

    public void init(Context context, HyperLPRParameter parameter) {
        this.parameter = parameter;
    }

    /** The stand-in reads the bitmap as it is: rotation and format are not used. */
    public Plate[] plateRecognition(Bitmap bitmap, int rotation, int format) {
        if (parameter == null) {
            throw new IllegalStateException("HyperLPR3 is not initialized");
        }
        int width = bitmap.getWidth();
        int height = bitmap.getHeight();
        int[] pixels = new int[width * height];
        bitmap.getPixels(pixels, 0, width, 0, 0, width, height);
        int minX = width, minY = height, maxX = -1, maxY = -1, count = 0;
        for (int y = 0; y < height; y++) {
            for (int x = 0; x < width; x++) {
                if (isPlateBlue(pixels[y * width + x])) {
                    count++;
                    minX = Math.min(minX, x);
                    minY = Math.min(minY, y);
                    maxX = Math.max(maxX, x);
                    maxY = Math.max(maxY, y);
                }
            }
        }
        if (count == 0 || parameter.getMaxNum() < 1) {
            return new Plate[0];
        }
        float confidence = (float) count / ((maxX - minX + 1) * (maxY - minY + 1));
        if (confidence < parameter.getBoxConfThreshold()) {
            return new Plate[0];
        }
        return new Plate[]{new Plate("", confidence, 0, minX, minY, maxX + 1, maxY + 1)};
    }

    public void release() {
        parameter = null;
    }

    // A plate's blue: blue clearly above red and green.
    private static boolean isPlateBlue(int color) {
        int r = (color >> 16) & 0xff, g = (color >> 8) & 0xff, b = color & 0xff;
        return b >= 100 && b - r >= 60 && b - g >= 40;
    }
}
