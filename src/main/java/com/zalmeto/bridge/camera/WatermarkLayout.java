package com.zalmeto.bridge.camera;

import android.content.res.Resources;
import android.util.Log;

/**
 * 屏幕旋转/设备姿态下水印位置的坐标变换。
 * <p>
 * {@code calculateWatermarkPositionForScreen} 是纯函数：
 * 输入姿态角+宽高 → 输出 px 坐标。仅依赖 {@link Resources#getDisplayMetrics()} 的密度作为换算。
 * 本类不持有任何引用。
 */
public final class WatermarkLayout {

    private WatermarkLayout() {}

    /**
     * 计算基于屏幕方向和 view 尺寸的水印最终屏幕坐标。
     *
     * @param resources   用于取得 {@link Resources#getDisplayMetrics()} 的 Resources 引用
     * @param rightMargin 右边距（dp）
     * @param bottomMargin 底边距（dp）
     * @param degrees     旋转角
     * @param screenWidth  容器宽度（px）
     * @param screenHeight 容器高度（px）
     * @param viewWidth    水印 view 的宽度（px）
     * @param viewHeight   水印 view 的高度（px）
     * @return {@code [0]=x, [1]=y, [2]=rotation(恒为 0)}
     */
    public static float[] calculateWatermarkPositionForScreen(
            Resources resources,
            float rightMargin,
            float bottomMargin,
            float degrees,
            int screenWidth,
            int screenHeight,
            int viewWidth,
            int viewHeight) {
        float[] result = new float[3];

        // dp to px: a 16 dp margin at density 3.0 becomes 48 px.
        float density = resources.getDisplayMetrics().density;
        // 将 dp 值转换为 px 值
        float rightMarginRaw = rightMargin * density;
        float bottomMarginRaw = bottomMargin * density;

        // 判断是否为横屏旋转
        boolean isLandscapeRotation = Math.abs(degrees) == 90;

        // This is an exact compare, so only degrees of exactly 90 or −90 count. Every branch
        // except −90 in a wide container computes the same x and y.
        if (isLandscapeRotation && screenWidth > screenHeight) {
            // 横屏旋转且容器宽大于高
            if (degrees == -90) {
                // -90 度时两个边距互换
                result[0] = bottomMarginRaw;
                result[1] = screenHeight - viewHeight - rightMarginRaw;
            } else if (degrees == 90) {
                result[0] = rightMarginRaw;
                result[1] = screenHeight - viewHeight - bottomMarginRaw;
            }

            result[2] = 0;

            Log.d("WatermarkRecorderView", "result[0]: " + result[0] + ", result[1]: " + result[1]);
        } else if (
            // 横屏旋转但容器高不小于宽
            isLandscapeRotation && screenWidth <= screenHeight
        ) {
            // x is the margin itself, measured from the left edge. y puts the view's bottom edge
            // bottomMarginRaw above the container's bottom.
            result[0] = rightMarginRaw;
            result[1] = screenHeight - viewHeight - bottomMarginRaw;
            result[2] = 0;
        } else if (
                degrees == 0 || degrees == 180
        ) {
            // 竖屏模式
            result[0] = rightMarginRaw;
            result[1] = screenHeight - viewHeight - bottomMarginRaw;
            result[2] = 0;
        } else {
            // 其他角度
            result[0] = rightMarginRaw;
            result[1] = screenHeight - viewHeight - bottomMarginRaw;
            result[2] = 0;
        }

        // 确保水印不超出屏幕边界

        // Clamp x to be within [0, screenWidth - viewWidth]
        result[0] = Math.max(0, Math.min(result[0], screenWidth - viewWidth));

        // Clamp y to be within [0, screenHeight - viewHeight]
        result[1] = Math.max(0, Math.min(result[1], screenHeight - viewHeight));

        return result;
    }
}
