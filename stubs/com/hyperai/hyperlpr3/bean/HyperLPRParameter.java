// Stand-in for HyperLPR3's HyperLPRParameter: the engine settings, set by chained setters.
package com.hyperai.hyperlpr3.bean;

public class HyperLPRParameter {

    /**
     * Only stored: nothing here reads this or recConfidenceThreshold, which HyperLPR3's detector
     * and recogniser apply.
     */
    private int detLevel;
    private int maxNum = 3;
    private float recConfidenceThreshold = 0.85f;
    private float boxConfThreshold = 0.3f;

    public HyperLPRParameter setDetLevel(int detLevel) {
        this.detLevel = detLevel;
        return this;
    }

    public HyperLPRParameter setMaxNum(int maxNum) {
        this.maxNum = maxNum;
        return this;
    }

    public HyperLPRParameter setRecConfidenceThreshold(float threshold) {
        this.recConfidenceThreshold = threshold;
        return this;
    }

    public HyperLPRParameter setBoxConfThreshold(float threshold) {
        this.boxConfThreshold = threshold;
        return this;
    }

    public int getMaxNum() {
        return maxNum;
    }

    public float getBoxConfThreshold() {
        return boxConfThreshold;
    }
}
