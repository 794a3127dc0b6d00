package com.zalmeto.bridge.camera;

import android.graphics.Bitmap;
import android.graphics.Matrix;

/**
 * 相机预览几何变换的纯函数集合。
 *
 * <h3>命名约定</h3>
 * 所有"横屏 / portrait / landscape"指 UI 视图或相机传感器坐标系的横竖，
 * <b>非</b> Java 关键字修饰符。
 */
public final class CameraMath {

    private CameraMath() {}

    /**
     * 计算 center-crop 矩阵。
     * <p>
     * 把 {@code bitmap.width × bitmap.height} 等比放大至铺满
     * {@code viewWidth × viewHeight}，多余部分居中裁切。
     *
     * @param bitmap     提供源尺寸的位图
     * @param viewWidth  显示容器的宽度
     * @param viewHeight 显示容器的高度
     * @return 缩放并居中的矩阵
     */
    public static Matrix calculateCameraMatrix(Bitmap bitmap, int viewWidth, int viewHeight) {
        // Cover scaling: the larger ratio fills both axes and the other axis overflows equally on
        // both sides. Example: bitmap 1080×1920 in view 1080×2340 gives scale 1.21875, width
        // 1316.25, dx −118.125, dy 0.
        Matrix matrix = new Matrix();

        float scaleX = (float) viewWidth / bitmap.getWidth();
        float scaleY = (float) viewHeight / bitmap.getHeight();
        float scale = Math.max(scaleX, scaleY);

        float scaledWidth = bitmap.getWidth() * scale;
        float scaledHeight = bitmap.getHeight() * scale;
        float dx = (viewWidth - scaledWidth) / 2;
        float dy = (viewHeight - scaledHeight) / 2;

        matrix.postScale(scale, scale);
        matrix.postTranslate(dx, dy);

        return matrix;
    }

    /**
     * 计算横屏布局下的居中裁切矩阵：先绕位图中心按角度旋转，
     * 再按旋转后的宽高铺满 view，最后移到 view 中心。
     * <p>
     * 90 → -90，-90 → 90，180 → 180，其余角度不旋转。
     */
    public static Matrix calculateLandscapeMatrix(
            Bitmap resource, int viewWidth, int viewHeight,
            float rotationDegrees, String cameraPosition) {
        Matrix matrix = new Matrix();
        // 1. 以原始 bufferSize 的中心为原点
        int w = resource.getWidth();
        int h = resource.getHeight();

        // Only exact ±90 and 180 rotate. Any other value, including 270, leaves the image
        // unrotated.
        float rotation = -90;
        if (rotationDegrees == -90) {
            rotation = 90;
        } else if (rotationDegrees == 90) {
            rotation = -90;
        } else if (rotationDegrees == 180) {
            rotation = 180;
        } else {
            rotation = 0;
        }

        // 2. 先把 buffer 中心移到原点，再按 rotation 旋转
        matrix.preTranslate(-w / 2.0f, -h / 2.0f);
        matrix.postRotate(rotation);

        // 3. 旋转后的宽高（90° 系会交换）
        int rotatedW = Math.abs(rotation) == 90 ? h : w;
        int rotatedH = Math.abs(rotation) == 90 ? w : h;

        // 用 view 与 rotated buffer 的相对比例做 CROP cover 缩放
        float scaleX = (float) viewWidth / rotatedW;
        float scaleY = (float) viewHeight / rotatedH;
        float scale = Math.max(scaleX, scaleY);
        matrix.postScale(scale, scale);

        // 4. 移回 view 中心
        matrix.postTranslate(viewWidth / 2.0f, viewHeight / 2.0f);

        return matrix;
    }

    /**
     * 把任意角度规整为 0 / 90 / 180 / 270 之一。
     */
    public static int normalizeRotationDegrees(int rotation) {
        int normalized = rotation;
        // 确保角度在0-360之间
        while (normalized < 0) {
            normalized += 360;
        }
        while (normalized >= 360) {
            normalized -= 360;
        }

        // 按区间吸附到最近的直角
        if (normalized <= 45) {
            normalized = 0;
        } else if (normalized <= 135) {
            normalized = 90;
        } else if (normalized <= 225) {
            normalized = 180;
        } else if (normalized <= 315) {
            normalized = 270;
        } else {
            normalized = 0;
        }
        return normalized;
    }
}
