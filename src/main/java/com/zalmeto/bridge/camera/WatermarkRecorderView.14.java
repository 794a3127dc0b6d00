package com.zalmeto.bridge.camera;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.hardware.camera2.CameraCaptureSession;
import android.hardware.camera2.CameraDevice;
import android.os.Environment;
import android.os.Handler;
import android.util.Log;
import android.util.Size;
import android.view.TextureView;
import android.view.View;
import android.widget.FrameLayout;

import com.facebook.react.bridge.Arguments;
import com.facebook.react.bridge.WritableMap;

import java.io.File;
import java.io.FileOutputStream;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * FrameLayout holding the camera preview that can also save a still photo composed from the
 * preview frame, the watermark view and a brand logo.
 */
public class WatermarkRecorderView extends FrameLayout {

    // 相机预览
    private TextureView textureView;

    // 配置
    private Size resolution;
    /**
     * Fallback base size for snapshots while resolution is still null.
     */
    private Size videoSize = new Size(1280, 720);
    private String cameraPosition = "back";
    private float degrees = 0.0F;

    // 水印配置
    private float watermarkMarginX = 8.0F;
    private float watermarkMarginY = 8.0F;

    private Handler backgroundHandler;
    private CameraDevice cameraDevice;
    private CameraCaptureSession captureSession;

    // 镜像
    private boolean isMirrored = false;
    private String flashMode = "off";

    // ===== 离屏水印缓存 =====
    private final Object watermarkCacheLock = new Object();
    private Bitmap watermarkCacheFront = null;
    /**
     * Volatile because takeSnapshot reads it on the background thread.
     */
    private volatile boolean isWatermarkCacheRunning = false;

    /**
     * On success path is the absolute file path and error is null. On failure path is null.
     */
    public interface SnapshotCallback {
        void onComplete(final String path, final String error);
    }

    // 拍照功能（合并相机和水印）- 使用 Canvas 方式
    public void takeSnapshot(SnapshotCallback callback) {
        try {
            // This is the only case where the callback runs synchronously on the calling thread.
            if (backgroundHandler == null) {
                Log.e("WatermarkRecorderView", "📸 takeSnapshot[错误] 后台线程未初始化，无法拍照");
                if (callback != null) callback.onComplete(null, "后台线程未初始化");
                return;
            }
            Log.d("WatermarkRecorderView", "📸 takeSnapshot[状态检查] textureView是否为null: " + (textureView == null));
            Log.d("WatermarkRecorderView", "📸 takeSnapshot[状态检查] textureView.isAvailable: " + (textureView != null && textureView.isAvailable()));
            Log.d("WatermarkRecorderView", "📸 takeSnapshot[状态检查] cameraDevice是否为null: " + (cameraDevice == null));
            Log.d("WatermarkRecorderView", "📸 takeSnapshot[状态检查] captureSession是否为null: " + (captureSession == null));
            Log.d("WatermarkRecorderView", "📸 takeSnapshot[配置] 当前闪光灯模式: " + flashMode);
            Log.d("WatermarkRecorderView", "📸 takeSnapshot[执行] 提交拍照任务到后台线程");
            // Everything inside this task is caught by the inner catch. The outer catch only sees
            // failures raised before or while posting.
            backgroundHandler.post(() -> {
                Log.d("WatermarkRecorderView", "📸 takeSnapshot[后台线程] 开始执行拍照任务");
                try {
                    // 根据旋转角度判断是否横屏
                    boolean isLandscape = Math.abs(degrees) == 90;
                    // 基准尺寸：有预览分辨率时使用预览分辨率，否则使用视频尺寸
                    int baseWidth;
                    int baseHeight;
                    if (resolution != null) {
                        baseWidth = resolution.getWidth();
                        baseHeight = resolution.getHeight();
                    } else {
                        baseWidth = videoSize.getWidth();
                        baseHeight = videoSize.getHeight();
                    }
                    // 横屏输出宽图，竖屏输出高图
                    int width;
                    int height;
                    // With the default 1280x720, landscape gives 1280x720 and portrait gives
                    // 720x1280, whatever order the base size is in.
                    if (isLandscape) {
                        width = Math.max(baseWidth, baseHeight);
                        height = Math.min(baseWidth, baseHeight);
                    } else {
                        width = Math.min(baseWidth, baseHeight);
                        height = Math.max(baseWidth, baseHeight);
                    }
                    Log.d("WatermarkRecorderView", String.format("📸 拍照配置 - 方向: %s, 角度: %.0f°, 输出尺寸: %dx%d (base: %dx%d)",
                            isLandscape ? "横屏" : "竖屏", degrees, width, height, baseWidth, baseHeight));
                    // Bitmap.createBitmap rejects non-positive sizes, so they are reported here as
                    // an error instead.
                    if (width <= 0 || height <= 0) {
                        Log.e("WatermarkRecorderView", "📸 [错误] 无效的画布尺寸: " + width + "x" + height);
                        if (callback != null) callback.onComplete(null, "无效的画布尺寸");
                        return;
                    }
                    // 创建输出位图
                    Log.d("WatermarkRecorderView", "📸 [Canvas] 创建输出位图: " + width + "x" + height);
                    Bitmap outputBitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
                    Canvas canvas = new Canvas(outputBitmap);
                    // The black fill stays visible wherever the camera frame is missing or does
                    // not cover the canvas.
                    canvas.drawColor(Color.BLACK);
                    Log.d("WatermarkRecorderView", "📸 [绘制] 开始绘制相机画面");
                    Log.d("WatermarkRecorderView", "📸 [绘制检查] textureView != null: " + (textureView != null));
                    if (textureView != null) {
                        Log.d("WatermarkRecorderView", "📸 [绘制检查] textureView.isAvailable(): " + textureView.isAvailable());
                        Log.d("WatermarkRecorderView", "📸 [绘制检查] textureView尺寸: " + textureView.getWidth() + "x" + textureView.getHeight());
                    }
                    // 先绘制相机画面
                    if (textureView != null && textureView.isAvailable()) {
                        Log.d("WatermarkRecorderView", "📸 [绘制] 调用getHighQualityCameraBitmap()获取相机位图");
                        Bitmap cameraBitmap = getHighQualityCameraBitmap();
                        Log.d("WatermarkRecorderView", "📸 [绘制] cameraBitmap是否为null: " + (cameraBitmap == null));
                        if (cameraBitmap != null) {
                            Log.d("WatermarkRecorderView", "📸 [绘制] 成功获取相机位图，尺寸: " + cameraBitmap.getWidth() + "x" + cameraBitmap.getHeight());
                            Paint cameraPaint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG);
                            // 角度为180度时将画面旋转180度
                            if ((int) Math.abs(degrees) == 180) {
                                // 创建旋转矩阵
                                Matrix flipMatrix = new Matrix();
                                // Rotating about the centre keeps the copy the same size as the
                                // source.
                                flipMatrix.postRotate(180, cameraBitmap.getWidth() / 2f, cameraBitmap.getHeight() / 2f);
                                // 应用旋转
                                Bitmap flippedBitmap = Bitmap.createBitmap(cameraBitmap, 0, 0,
                                        cameraBitmap.getWidth(), cameraBitmap.getHeight(), flipMatrix, true);
                                if (flippedBitmap != null) {
                                    cameraBitmap = flippedBitmap;
                                }
                            }
                            // 如果镜像状态开启且是前置摄像头，需要对整个画面进行水平翻转。
                            // 只对相机画面翻转，水印仍按正常逻辑绘制，保持正确。
                            if (isMirrored && "front".equals(cameraPosition)) {
                                Bitmap flippedBitmap = flipBitmapHorizontal(cameraBitmap);
                                if (flippedBitmap != null) {
                                    // After a 180° turn, the bitmap recycled here is the rotated
                                    // copy.
                                    cameraBitmap.recycle(); // 回收原图
                                    cameraBitmap = flippedBitmap;
                                    Log.d("WatermarkRecorderView", "📸 [镜像] 已对相机画面水平翻转，水印将正常绘制");
                                }
                            }
                            // 应用变换矩阵
                            if (isLandscape) {
                                Log.d("WatermarkRecorderView", "📸 [绘制] 计算横屏变换矩阵");
                                Matrix cameraMatrix = CameraMath.calculateLandscapeMatrix(
                                        cameraBitmap, width, height, degrees, cameraPosition);
                                canvas.drawBitmap(cameraBitmap, cameraMatrix, cameraPaint);
                                Log.d("WatermarkRecorderView", "📸 横屏拍照：应用横向变换矩阵");
                            } else {
                                Log.d("WatermarkRecorderView", "📸 [绘制] 计算竖屏变换矩阵");
                                Matrix cameraMatrix = CameraMath.calculateCameraMatrix(
                                        cameraBitmap, width, height);
                                canvas.drawBitmap(cameraBitmap, cameraMatrix, cameraPaint);
                                Log.d("WatermarkRecorderView", "📸 竖屏拍照：应用竖向变换矩阵");
                            }
                            Log.d("WatermarkRecorderView", "📸 [绘制] 相机画面绘制完成");
                        } else {
                            Log.w("WatermarkRecorderView", "📸 [警告] 无法获取相机位图，照片将只包含水印");
                        }
                    } else {
                        Log.w("WatermarkRecorderView", "📸 [警告] textureView不可用，照片将只包含水印");
                    }
                    // 绘制水印
                    Log.d("WatermarkRecorderView", "📸 [水印] 开始绘制水印");
                    View watermarkView = getWatermarkView();
                    Log.d("WatermarkRecorderView", "📸 [水印] watermarkView是否为null: " + (watermarkView == null));
                    if (watermarkView != null) {
                        Log.d("WatermarkRecorderView", "📸 [水印] watermarkView可见性: " + watermarkView.getVisibility());
                    }
                    if (watermarkView != null && watermarkView.getVisibility() == View.VISIBLE) {
                        // 确保缓存线程运行
                        if (!isWatermarkCacheRunning) {
                            startWatermarkCacheUpdater();
                        }
                        // 先同步更新一次缓存，确保使用最新的水印
                        updateWatermarkCacheSync(watermarkView);
                        // 安全获取屏幕尺寸，防止空指针
                        int screenWidth = textureView != null ? textureView.getWidth() : canvas.getWidth();
                        int screenHeight = textureView != null ? textureView.getHeight() : canvas.getHeight();
                        Log.d("WatermarkRecorderView", "📸 [水印] 屏幕尺寸(原始): " + screenWidth + "x" + screenHeight);
                        // 判断是否为横屏
                        boolean isLandscapeWatermark = Math.abs(degrees) == 90;
                        Log.d("WatermarkRecorderView", "📸 [水印] 是否横屏: " + isLandscapeWatermark);
                        // 横屏时交换宽高，让坐标系的边界(Width/Height)与旋转后的画面一致
                        int adjustedScreenWidth;
                        int adjustedScreenHeight;
                        // For example, a 1080x2340 preview at 90° becomes 2340x1080, matching the
                        // landscape canvas.
                        if (isLandscapeWatermark) {
                            adjustedScreenWidth = screenHeight;
                            adjustedScreenHeight = screenWidth;
                            Log.d("WatermarkRecorderView", "📸 [水印] 横屏交换宽高后: " + adjustedScreenWidth + "x" + adjustedScreenHeight);
                        } else {
                            adjustedScreenWidth = screenWidth;
                            adjustedScreenHeight = screenHeight;
                        }
                        int watermarkWidth = watermarkView.getMeasuredWidth();
                        int watermarkHeight = watermarkView.getMeasuredHeight();
                        Log.d("WatermarkRecorderView", "📸 [水印] 水印视图尺寸: " + watermarkWidth + "x" + watermarkHeight);
                        // 屏幕坐标到输出画布的缩放比例
                        float scale = (float) canvas.getWidth() / adjustedScreenWidth;
                        Log.d("WatermarkRecorderView", "📸 [水印] Canvas尺寸: " + canvas.getWidth() + "x" + canvas.getHeight());
                        Log.d("WatermarkRecorderView", "📸 [水印] 缩放比例: " + scale);
                        // 计算水印位置
                        float[] pos = WatermarkLayout.calculateWatermarkPositionForScreen(
                                getResources(),
                                watermarkMarginX,
                                watermarkMarginY,
                                degrees,
                                adjustedScreenWidth,
                                adjustedScreenHeight,
                                watermarkWidth,
                                watermarkHeight
                        );
                        Log.d("WatermarkRecorderView", String.format("📸 [水印] 计算位置: x=%.2f, y=%.2f, rotation=%.2f", pos[0], pos[1], pos[2]));
                        // 使用缓存的水印 Bitmap，避免在后台线程直接绘制视图
                        Bitmap watermarkBitmap = null;
                        // The lock is held only to take the reference and check that it is not
                        // recycled.
                        synchronized (watermarkCacheLock) {
                            if (watermarkCacheFront != null && !watermarkCacheFront.isRecycled()) {
                                watermarkBitmap = watermarkCacheFront;
                            }
                        }
                        // 如果缓存不可用，再同步更新一次缓存
                        if (watermarkBitmap == null) {
                            updateWatermarkCacheSync(watermarkView);
                            synchronized (watermarkCacheLock) {
                                if (watermarkCacheFront != null && !watermarkCacheFront.isRecycled()) {
                                    watermarkBitmap = watermarkCacheFront;
                                }
                            }
                        }
                        if (watermarkBitmap != null) {
                            // 使用缓存的 Bitmap 绘制，不触碰 TextureView
                            canvas.save();
                            canvas.scale(scale, scale);
                            canvas.translate(pos[0], pos[1]);
                            if (pos[2] != 0) {
                                canvas.rotate(pos[2], watermarkWidth / 2f, watermarkHeight / 2f);
                            }
                            canvas.drawBitmap(watermarkBitmap, 0, 0, new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG));
                            canvas.restore();
                            Log.d("WatermarkRecorderView", "📸 [水印] 通过缓存绘制完成");
                        } else {
                            Log.w("WatermarkRecorderView", "📸 [水印] 缓存不可用，跳过水印绘制以避免跨线程绘制导致崩溃");
                        }
                    } else {
                        Log.d("WatermarkRecorderView", "📸 [水印] 跳过水印绘制（水印视图不可见或为null）");
                    }
                    // 绘制品牌Logo（如果设置了）
                    Log.d("WatermarkRecorderView", "📸 [Logo] 开始绘制品牌Logo");
                    // Drawn after the watermark, so the logo ends up on top of it.
                    drawBrandLogoForPhoto(canvas);
                    // 保存照片
                    Log.d("WatermarkRecorderView", "📸 [保存] 开始保存照片到文件");
                    File picturesDir = new File(getContext().getExternalFilesDir(Environment.DIRECTORY_PICTURES), "WatermarkPhotos");
                    if (!picturesDir.exists()) {
                        // A failed mkdirs is only logged. The FileOutputStream below then throws
                        // and the snapshot fails.
                        boolean created = picturesDir.mkdirs();
                        Log.d("WatermarkRecorderView", "📸 [保存] 创建目录: " + picturesDir.getAbsolutePath() + ", 结果: " + created);
                    }
                    // 文件名包含毫秒，避免重名
                    String timeStamp = new SimpleDateFormat("yyyyMMdd_HHmmss_SSS", Locale.getDefault()).format(new Date());
                    File outputFile = new File(picturesDir, "photo_" + timeStamp + ".jpg");
                    Log.d("WatermarkRecorderView", "📸 [保存] 目标文件: " + outputFile.getAbsolutePath());
                    FileOutputStream fos = new FileOutputStream(outputFile);
                    // JPEG has no alpha, so quality 90 applies to the opaque composite.
                    outputBitmap.compress(Bitmap.CompressFormat.JPEG, 90, fos);
                    fos.flush();
                    fos.close();
                    // width and height were taken before this, so the event can still report them
                    // after the recycle.
                    outputBitmap.recycle();
                    Log.d("WatermarkRecorderView", "📸 [保存] 照片保存成功");
                    // 发送事件
                    try {
                        WritableMap event = Arguments.createMap();
                        event.putString("path", outputFile.getAbsolutePath());
                        // uri carries the same plain absolute path as path, with no scheme.
                        event.putString("uri", outputFile.getAbsolutePath());
                        event.putInt("width", width);
                        event.putInt("height", height);
                        sendEvent("onSnapshot", event);
                        Log.d("WatermarkRecorderView", "📸 [事件] onSnapshot事件已发送");
                    } catch (Exception e) {
                        Log.e("WatermarkRecorderView", "📸 [错误] 发送onSnapshot事件失败", e);
                    }
                    // 回调成功；回调抛出的异常按拍照失败处理
                    if (callback != null) {
                        callback.onComplete(outputFile.getAbsolutePath(), null);
                        Log.d("WatermarkRecorderView", "📸 [回调] callback.onComplete 已调用，拍照成功");
                    }
                    Log.d("WatermarkRecorderView", "📸 ========== 拍照流程完成 ==========");
                } catch (Exception e) {
                    Log.e("WatermarkRecorderView", "📸 takeSnapshot[错误] ========== 拍照失败 ==========", e);
                    Log.e("WatermarkRecorderView", "📸 takeSnapshot[错误] 异常类型: " + e.getClass().getName());
                    Log.e("WatermarkRecorderView", "📸 takeSnapshot[错误] 异常消息: " + e.getMessage());
                    // 异常时关闭拍照闪光
                    setFlashForCapture(false);
                    // 发送错误事件
                    try {
                        WritableMap event = Arguments.createMap();
                        // getMessage can be null, so the error field and the callback's error may
                        // be null.
                        event.putString("error", e.getMessage());
                        sendEvent("onSnapshot", event);
                        Log.d("WatermarkRecorderView", "📸 [错误] 错误事件已发送");
                    } catch (Exception ex) {
                        Log.e("WatermarkRecorderView", "📸 [错误] 发送错误事件失败", ex);
                    }
                    // 回调错误
                    if (callback != null) {
                        callback.onComplete(null, e.getMessage());
                        Log.d("WatermarkRecorderView", "📸 [错误] callback.onComplete 已调用，错误消息: " + e.getMessage());
                    }
                }
            });
        } catch (Exception e) {
            Log.e("WatermarkRecorderView", "📸 [错误] onSnapshot外层异常", e);
            Log.e("WatermarkRecorderView", "📸 [错误] 异常类型: " + e.getClass().getName());
            Log.e("WatermarkRecorderView", "📸 [错误] 异常消息: " + e.getMessage());
            if (callback != null) {
                callback.onComplete(null, e.getMessage());
                Log.d("WatermarkRecorderView", "📸 [错误] callback.onComplete 已调用（外层异常），错误消息: " + e.getMessage());
            }
        }
    }

}
