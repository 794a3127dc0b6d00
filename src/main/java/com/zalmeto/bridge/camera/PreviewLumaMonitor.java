package com.zalmeto.bridge.camera;

import android.hardware.camera2.CaptureResult;
import android.hardware.camera2.TotalCaptureResult;
import android.os.SystemClock;
import android.util.Log;

/**
 * 预览亮度监测器（轻量）
 * - 从预览的 TotalCaptureResult 中提取曝光/ISO/光圈，计算 EV100
 * - 可配置采样间隔（下限 50ms，上限 2000ms）
 * - 使用指数移动平均(EMA)进行平滑，输出归一化亮度 [0..1]，以及 isDark 布尔建议
 */
public final class PreviewLumaMonitor {
   public interface Listener {
       void onLumaUpdate(float ev100, float normalizedLuma01, boolean isDarkRecommended);
   }

    private static final String TAG = "PreviewLumaMonitor";

    private final Listener listener;

    private volatile boolean enabled = false;
    private volatile int sampleIntervalMs = 2000; // 默认 2s
    private volatile float darkEvThreshold = 6.0f;   // 接近黑暗阈值

    // 平滑 EMA 相关
    private float emaEv100 = Float.NaN;
    private float emaAlpha = 0.25f; // 越大响应越快

    // 滞回相关
    private boolean lastIsDarkDecision = false;
    private long lastDecisionChangeMs = 0L;
    private float hysteresisEv = 0.45f;

    private long lastDispatchUptimeMs = 0L;

    public PreviewLumaMonitor(Listener listener) {
        this.listener = listener;
    }

    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
        if (!enabled) {
            // 关闭时重置采样时间，下次启用时立即采样
            lastDispatchUptimeMs = 0L;
        }
    }

    public void setSampleIntervalMs(int intervalMs) {
        if (intervalMs < 50) intervalMs = 50;
        if (intervalMs > 2000) intervalMs = 2000;
        this.sampleIntervalMs = intervalMs;
    }

    public void setDarkEvThreshold(float threshold) {
        this.darkEvThreshold = threshold;
    }

    /**
     * 处理一帧预览的拍摄结果，按采样间隔向 listener 派发亮度
     */
    public void onCaptureResult(TotalCaptureResult result) {
        if (!enabled || result == null || listener == null) return;

        long nowMs = SystemClock.uptimeMillis();
        // The interval counts from the last successful dispatch. A frame with no usable EV does
        // not restart it, so the next frame is tried.
        if (nowMs - lastDispatchUptimeMs < sampleIntervalMs) return;

        float ev100 = computeEv100(result);
        if (Float.isNaN(ev100)) return;

        // EMA 平滑
        if (Float.isNaN(emaEv100)) {
            emaEv100 = ev100;
        } else {
            // Example with alpha 0.25: a previous value of 6.0 and a new sample of 10.0 give 7.0.
            emaEv100 = emaAlpha * ev100 + (1 - emaAlpha) * emaEv100;
        }

        // 归一化到 [0..1]
        float normalizedLuma = normalizeEvToUnit(emaEv100);

        // 归一化亮度低于 0.35 判定为暗
        boolean isDark = normalizedLuma < 0.35;

        lastDispatchUptimeMs = nowMs;
        try {
            // ev100 here is this frame's raw value, while normalizedLuma and isDark come from the smoothed
            // average. Listener exceptions are logged and swallowed; the timestamp is already set,
            // so the next dispatch still waits a full interval.
            listener.onLumaUpdate(ev100, normalizedLuma, isDark);
        } catch (Throwable t) {
            Log.w(TAG, "Listener error", t);
        }
    }

    private float computeEv100(TotalCaptureResult result) {
        try {
            Long expNs = result.get(CaptureResult.SENSOR_EXPOSURE_TIME);
            Float fNumber = result.get(CaptureResult.LENS_APERTURE);
            Integer iso = result.get(CaptureResult.SENSOR_SENSITIVITY);

            // Missing or non-positive exposure makes the sample unusable. Example: f/2, 20,000,000
            // ns (1/50 s) and ISO 100 give log2(200) ≈ 7.64; ISO 400 gives ≈ 5.64.
            if (expNs == null || expNs <= 0) return Float.NaN;
            float t = expNs / (1_000_000_000f); // 秒
            if (t <= 0) return Float.NaN;
            float n = (fNumber != null && fNumber > 0) ? fNumber : 2.0f; // 缺省为 f/2.0
            int isoVal = (iso != null && iso > 0) ? Math.max(50, Math.min(iso, 12800)) : 100;

            // EV100 = log2( N^2 / t ) - log2( ISO/100 )
            double ev100 = (double) n * n / t * (100.0 / isoVal);
            if (ev100 <= 0) return Float.NaN;
            return (float) (Math.log(ev100) / Math.log(2.0));
        } catch (Throwable ignored) {
            return Float.NaN;
        }
    }

    private float normalizeEvToUnit(float ev100) {
        // 映射范围：[-2 .. 12] 归一化到 [0..1]
        final float evMin = -2f;
        final float evMax = 12f;
        float v = (ev100 - evMin) / (evMax - evMin);
        if (v < 0f) v = 0f;
        if (v > 1f) v = 1f;
        return v;
    }
}
