// Stand-in for HyperLPR3's Plate: one recognised plate (code, confidence, type, bounding box).
package com.hyperai.hyperlpr3.bean;

public class Plate {

    private final String code;
    private final float confidence;
    private final int type;
    private final float x1;
    private final float y1;
    private final float x2;
    private final float y2;

    public Plate(String code, float confidence, int type, float x1, float y1, float x2, float y2) {
        this.code = code;
        this.confidence = confidence;
        this.type = type;
        this.x1 = x1;
        this.y1 = y1;
        this.x2 = x2;
        this.y2 = y2;
    }

    public String getCode() {
        return code;
    }

    public float getConfidence() {
        return confidence;
    }

    public int getType() {
        return type;
    }

    public float getX1() {
        return x1;
    }

    public float getY1() {
        return y1;
    }

    public float getX2() {
        return x2;
    }

    public float getY2() {
        return y2;
    }
}
