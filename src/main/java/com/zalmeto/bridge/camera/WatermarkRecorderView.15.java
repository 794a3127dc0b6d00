package com.zalmeto.bridge.camera;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.hardware.camera2.CameraCaptureSession;
import android.hardware.camera2.CameraDevice;
import android.os.Build;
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
 * 水印录制预览视图 - 相机预览、水印与品牌Logo叠加、拍照保存
 * <p>
 * 支持两种拍照模式：
 * 1. 默认模式：水印覆盖在相机画面上
 * 2. 无遮挡水印模式（uncoveredWatermark=true）：水印绘制在相机画面下方的区域
 */
public class WatermarkRecorderView extends FrameLayout {

    
    /* ==================== 字段声明 ==================== */
    
    private Handler backgroundHandler;
    
    private CameraDevice cameraDevice;
    private CameraCaptureSession captureSession;
    private TextureView textureView;
    /**
     * "open" is handled as torch mode: no flash toggling, only an AE settle and lock before
     * capture.
     */
    private String flashMode = "off"; // 闪光灯模式: "off", "on", "auto", "open"
    private String cameraPosition = "back"; // 相机位置: "back", "front"
    private float watermarkMarginX = 8.0f;
    private float watermarkMarginY = 8.0f;
    /**
     * Only plus or minus 90 switches to landscape output, and plus or minus 180 rotates the frame.
     */
    private float degrees = 0f; // 手机旋转角度（默认竖屏）
    private boolean saveOrigin = false; // 是否保存原图
    private String lastOriginPhotoPath = null; // 记录最后一次原图保存路径
    private boolean uncoveredWatermark = false; // 无遮挡水印模式：原图无遮挡，水印在图片底部
    private boolean onlyOrigin = false; // 仅保存原图：不保存带水印的照片
    private boolean isMirrored = false; // 是否镜像（前置摄像头自拍）
    private volatile boolean lastIsDark = false; // 最后一次预览帧分析的明暗状态
    private Size videoSize = new Size(1280, 720); //相机帧尺寸
    /**
     * When this is set it takes precedence over videoSize as the base output size.
     */
    private Size resolution; //配置的相机分辨率

    /**
     * On success, path is the saved file and error is null. On failure, path is null and error
     * holds the exception message, which can itself be null.
     */
    public interface SnapshotCallback {
        void onComplete(String path, String error);
    }

    /**
     * 拍照方法
     * <p>
     * 在后台线程中执行：
     * 1. 闪光灯/手电筒：按需开启闪光灯并等待AE收敛后锁定AE
     * 2. 计算输出尺寸：根据屏幕方向和配置的分辨率计算最终尺寸
     * 3. 创建画布：根据是否启用无遮挡水印模式创建单/双Bitmap
     * 4. 绘制相机画面（缩放兼容、180度旋转、前置镜像）
     * 5. 保存原图（如果启用，不包含水印与Logo）
     * 6. 绘制水印与品牌Logo
     * 7. 保存照片到 WatermarkPhotos 目录，发送 onPhoto 事件并回调
     */
    public void takePhoto(SnapshotCallback callback) {
        Log.d("WatermarkRecorderView", "📸 ========== takePhoto 方法被调用 ==========");
        Log.d("WatermarkRecorderView", "📸 [入口检查] callback是否为null: " + (callback == null));
        Log.d("WatermarkRecorderView", "📸 [入口检查] backgroundHandler是否为null: " + (backgroundHandler == null));
        
        try {
            // Without the handler nothing can run. The caller gets an error through the callback
            // only, and no onPhoto event is sent.
            if (backgroundHandler == null) {
                Log.e("WatermarkRecorderView", "📸 [错误] 后台线程未初始化，无法拍照");
                if (callback != null) {
                    callback.onComplete(null,  "后台线程未初始化");
                }
                return;
            }

            // 检查TextureView和相机状态
            Log.d("WatermarkRecorderView", "📸 [状态检查] textureView是否为null: " + (textureView == null));
            Log.d("WatermarkRecorderView", "📸 [状态检查] textureView.isAvailable: " + (textureView != null && textureView.isAvailable()));
            Log.d("WatermarkRecorderView", "📸 [状态检查] cameraDevice是否为null: " + (cameraDevice == null));
            Log.d("WatermarkRecorderView", "📸 [状态检查] captureSession是否为null: " + (captureSession == null));
            
            // 临时保存闪光灯模式，避免在后台线程中访问时状态改变
            final String flashMode = this.flashMode;
            Log.d("WatermarkRecorderView", "📸 [配置] 当前闪光灯模式: " + flashMode);

            Log.d("WatermarkRecorderView", "📸 [执行] 提交拍照任务到后台线程");
            // This returns at once. The result arrives later on the backgroundHandler thread,
            // through the callback and an onPhoto event.
            backgroundHandler.post(() -> {
                Log.d("WatermarkRecorderView", "📸 [后台线程] 开始执行拍照任务");
                try {
                    // 处理闪光灯/手电筒
                    boolean isTorchMode = "open".equals(flashMode);
                    boolean needPreview = false; // 是否需要开启闪光灯
                    
                    if ("on".equals(flashMode)) {
                        // on模式：开启闪光灯
                        needPreview = true;
                        Log.d("WatermarkRecorderView", "🔦 闪光灯模式: on - 开启闪光灯");
                    } else if ("auto".equals(flashMode)) {
                        // auto模式：根据帧亮度决定是否开闪光灯
                        needPreview = lastIsDark;
                        Log.d("WatermarkRecorderView", String.format("🔦 闪光灯模式: auto - 基于帧明暗 %s闪光灯", needPreview ? "开启" : "不开启"));
                    }


                    if (needPreview) {
                        // 步骤1: 开启闪光灯
                        setFlashForCapture(true);
                        
                        // Android 10及以下增加等待时间
                        final long baseWaitTime = Build.VERSION.SDK_INT <= Build.VERSION_CODES.Q ? 1500 : 1200; // 1.5秒或1.2秒
                        try {
                            // These sleeps block the background handler thread, and anything else
                            // posted to it waits. An interrupt only shortens the wait, because it
                            // is caught and ignored.
                            Thread.sleep(baseWaitTime);
                        } catch (InterruptedException ignored) {
                        }
                        
                        // 步骤2: 锁定AE
                        setAeLock(true);

                        // 等待200ms确保AE锁定生效
                        try {
                            Thread.sleep(200);
                        } catch (InterruptedException ignored) {
                        }

                    } else if(isTorchMode) {
                        // 手电筒模式：等待AE收敛完成
                        final int torchWaitTime = Build.VERSION.SDK_INT <= Build.VERSION_CODES.Q ? 1500 : 1200; // 1.5秒或1.2秒
                        try {
                            Thread.sleep(torchWaitTime);
                            Log.d("WatermarkRecorderView", "🔦 手电筒常亮模式：等待AE收敛完成，等待时间: " + torchWaitTime + "ms");
                        } catch (InterruptedException ignored) {
                        }

                        // 步骤2: 锁定AE
                        setAeLock(true);

                        // 等待200ms确保AE锁定生效
                        try {
                            Thread.sleep(200);
                        } catch (InterruptedException ignored) {
                        }

                        Log.d("WatermarkRecorderView", "🔦 手电筒常亮模式：AE已锁定，曝光值已稳定，准备拍照");
                    }

                    // 获取屏幕方向和旋转角度
                    boolean isLandscape = Math.abs(degrees) == 90.0f;

                    // 根据屏幕方向确定最终的宽高
                    // 竖屏：宽度为较小值，高度为较大值
                    // 横屏：宽度为较大值，高度为较小值
                    // 使用配置的resolution作为基础分辨率
                    int baseWidth, baseHeight;
                    if (resolution != null) {
                        baseWidth = resolution.getWidth();
                        baseHeight = resolution.getHeight();
                    } else {
                        // 如果没有配置，使用相机帧尺寸
                        baseWidth = videoSize.getWidth();
                        baseHeight = videoSize.getHeight();
                    }
                    
                    // The orientation only swaps the order of the two sides. For example, a
                    // 1920x1080 base gives 1080x1920 in portrait and 1920x1080 in landscape. Only
                    // |degrees| == 90 counts as landscape.
                    int width = isLandscape ? Math.max(baseWidth, baseHeight) : Math.min(baseWidth, baseHeight);
                    int height = isLandscape ? Math.min(baseWidth, baseHeight) : Math.max(baseWidth, baseHeight);

                    // 无遮挡模式下每次拍照前都重新捕获水印bitmap，确保与最新的Canvas尺寸匹配
                    Bitmap __viewWatermarkBitmap = null;
                    int watermarkOriginalWidth = 0;
                    int watermarkOriginalHeight = 0;
                    int scaledWatermarkHeight = 0;
                    float watermarkScale = 1.0f;
                    
                    // Only uncovered mode captures the watermark this early, because its size
                    // decides the canvas height. In normal mode it is captured later, at the
                    // drawing step.
                    View watermarkView = uncoveredWatermark ? getWatermarkView() : null;
                    if (uncoveredWatermark && watermarkView != null && watermarkView.getVisibility() == View.VISIBLE) {
                        // 计算最终图片宽度
                        int finalPhotoWidth = width;
                        int finalPhotoHeight = height;
                        
                        // 创建水印bitmap
                        __viewWatermarkBitmap = captureWatermarkBitmapForPhoto(watermarkView);
                        watermarkOriginalWidth = __viewWatermarkBitmap != null ? __viewWatermarkBitmap.getWidth() : watermarkView.getMeasuredWidth();
                        watermarkOriginalHeight = __viewWatermarkBitmap != null ? __viewWatermarkBitmap.getHeight() : watermarkView.getMeasuredHeight();
                        
                        // If the capture fails and the measured size is zero,
                        // scaledWatermarkHeight stays 0. The canvas then keeps the plain photo
                        // height, and the drawing step later falls back to overlay placement.
                        if (watermarkOriginalWidth > 0 && watermarkOriginalHeight > 0) {
                            // 水印缩放以匹配图片宽度
                            watermarkScale = (float) finalPhotoWidth / watermarkOriginalWidth;
                            // 计算缩放后的水印高度
                            scaledWatermarkHeight = (int) (watermarkOriginalHeight * watermarkScale);
                            // 最终图片高度 = 原始高度 + 水印高度
                            finalPhotoHeight = height + scaledWatermarkHeight;
                            
                            Log.d("WatermarkRecorderView", 
                                    String.format("📸 [无遮挡水印] 水印原始尺寸: %dx%d, 缩放比例: %.2f, 缩放后高度: %d", 
                                            watermarkOriginalWidth, watermarkOriginalHeight, watermarkScale, scaledWatermarkHeight));
                            Log.d("WatermarkRecorderView", 
                                    String.format("📸 [无遮挡水印] 最终画布尺寸: %dx%d (图片: %d + 水印: %d)", 
                                            finalPhotoWidth, finalPhotoHeight, height, scaledWatermarkHeight));
                        }
                    }
                    
                    // 创建输出Bitmap：无遮挡水印模式下高度包含缩放后的水印高度
                    int outWidth = width;
                    int outHeight = height + scaledWatermarkHeight;
                    
                    Log.d("WatermarkRecorderView",
                            String.format("📸 拍照配置 - 方向: %s, 角度: %.0f°, 输出尺寸: %dx%d (base: %dx%d), 无遮挡模式: %s",
                                    isLandscape ? "横屏" : "竖屏", degrees, outWidth, outHeight, baseWidth, baseHeight, uncoveredWatermark));
                    
                    // Bitmap.createBitmap rejects non-positive sizes, so invalid dimensions are
                    // reported through the callback before any bitmap is allocated.
                    if (outWidth <= 0 || outHeight <= 0) {
                        Log.e("WatermarkRecorderView", "📸 [错误] 无效的画布尺寸: " + outWidth + "x" + outHeight);
                        if (callback != null) {
                            callback.onComplete(null, "无效的画布尺寸");
                        }
                        return;
                    }
                    Log.d("WatermarkRecorderView", "📸 [Canvas] 创建输出位图: " + outWidth + "x" + outHeight);
                    // out bitmap and canvas
                    Bitmap outBitmap;
                    Canvas mainCanvas;
                    
                    // 根据是否启用无遮挡模式决定单Bitmap或双Bitmap模式
                    Bitmap originBitmap;     // 原图（不含水印与Logo）
                    Canvas originCanvas;     // 原图绘制
                    if (uncoveredWatermark) {
                        Log.d("WatermarkRecorderView",
                                String.format("📸 [双Bitmap] 创建双Bitmap模式 - 输出: %dx%d, 原图: %dx%d",
                                        outWidth, outHeight, outWidth, height));
                        // 无遮挡模式：创建输出Bitmap + 原图Bitmap
                        outBitmap = Bitmap.createBitmap(outWidth, outHeight, Bitmap.Config.ARGB_8888);
                        mainCanvas = new Canvas(outBitmap);
                        // 填充背景色
                        mainCanvas.drawColor(uncoveredWatermark ? Color.WHITE : Color.BLACK);
                        
                        if (saveOrigin || onlyOrigin) {
                            // 创建原图Bitmap（仅当需要保存原图时）
                            originBitmap = Bitmap.createBitmap(outWidth, height, Bitmap.Config.ARGB_8888);
                            originCanvas = new Canvas(originBitmap);
                        } else {
                            originBitmap = null;
                            originCanvas = null;
                        }

                    } else {
                        Log.d("WatermarkRecorderView",
                                String.format("📸 [单Bitmap] 创建单Bitmap模式 - 尺寸: %dx%d", outWidth, outHeight));
                        // 单Bitmap模式：只创建输出Bitmap，不创建原图Bitmap
                        outBitmap = Bitmap.createBitmap(outWidth, outHeight, Bitmap.Config.ARGB_8888);
                        mainCanvas = new Canvas(outBitmap);
                        // 使用黑色填充背景
                        mainCanvas.drawColor(Color.BLACK);
                        originBitmap = null;
                        originCanvas = null;
                    }

                    Log.d("WatermarkRecorderView", "📸 [绘制] 开始绘制相机画面");
                    Log.d("WatermarkRecorderView", "📸 [绘制检查] textureView != null: " + (textureView != null));
                    if (textureView != null) {
                        Log.d("WatermarkRecorderView", "📸 [绘制检查] textureView.isAvailable(): " + textureView.isAvailable());
                        Log.d("WatermarkRecorderView", "📸 [绘制检查] textureView尺寸: " + textureView.getWidth() + "x" + textureView.getHeight());
                    }
                    if (textureView != null && textureView.isAvailable()) {
                        Log.d("WatermarkRecorderView", "📸 [绘制] 调用getHighQualityCameraBitmap()获取相机位图");
                        Bitmap cameraBitmap = getHighQualityCameraBitmap();
                        Log.d("WatermarkRecorderView", "📸 [绘制] cameraBitmap是否为null: " + (cameraBitmap == null));
                        if (cameraBitmap != null) {
                            Log.d("WatermarkRecorderView", "📸 [绘制] 成功获取相机位图，尺寸: " + cameraBitmap.getWidth() + "x" + cameraBitmap.getHeight());
                            Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG);
                            
                            // 快照拍照的纵向缩放兼容处理
                            Bitmap srcBitmap = cameraBitmap;
                            // The 4/3 vertical stretch is applied only when a resolution is
                            // configured. It scales about the centre and keeps the bitmap size, so
                            // the top and bottom are cropped. For example, a 1080x1440 frame keeps
                            // only its middle 1080 source rows, losing 180 rows at each edge.
                            if (resolution != null && (needPreviewScaleCompat() || (needFronPreviewScaleCompat() && "front".equals(cameraPosition)))) {
                                android.graphics.Matrix scaleMatrix = new android.graphics.Matrix();
                                scaleMatrix.postScale(1.0f, 1.3333334f, cameraBitmap.getWidth()/2f, cameraBitmap.getHeight()/2f);
                                Bitmap scaledBitmap = Bitmap.createBitmap(cameraBitmap.getWidth(), cameraBitmap.getHeight(), cameraBitmap.getConfig());
                                Canvas scaleCanvas = new Canvas(scaledBitmap);
                                scaleCanvas.drawBitmap(cameraBitmap, scaleMatrix, new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG));
                                // The original frame is recycled as soon as the stretched copy
                                // exists. After this point, srcBitmap is the only live reference.
                                cameraBitmap.recycle();
                                srcBitmap = scaledBitmap;
                                Log.d("WatermarkRecorderView", "📸 快照拍照：应用 4/3 纵向缩放变换");
                            }
                            
                            // 根据角度进行旋转处理
                            if ((int) Math.abs(degrees) == 180) {
                                // 旋转180度
                                android.graphics.Matrix rotateMatrix = new android.graphics.Matrix();
                                rotateMatrix.postRotate(180, srcBitmap.getWidth()/2f, srcBitmap.getHeight()/2f);
                                Bitmap rotated = Bitmap.createBitmap(srcBitmap, 0, 0, 
                                        srcBitmap.getWidth(), srcBitmap.getHeight(), rotateMatrix, true);
                                // If the rotated copy comes back null, the unrotated frame is kept
                                // and drawn as is.
                                if (rotated != null) {
                                    srcBitmap = rotated;
                                }
                            }
                            
                            // 镜像处理：前置摄像头自拍时水平翻转
                            if (isMirrored && "front".equals(cameraPosition)) {
                                Bitmap mirrored = flipBitmapHorizontal(srcBitmap);
                                if (mirrored != null) {
                                    // The previous bitmap is released only after the flipped copy
                                    // exists, so a null result leaves srcBitmap usable.
                                    srcBitmap.recycle();
                                    srcBitmap = mirrored;
                                    Log.d("WatermarkRecorderView", "📸 [镜像] 已对相机画面水平翻转，水印与 Logo 将正常绘制");
                                }
                            }
                            
                            // 无遮挡模式下相机画面只占原始高度，下方区域留给水印
                            int targetHeight = uncoveredWatermark ? height : outHeight;
                            if (isLandscape) {
                                // 横屏时应用矩阵变换
                                Log.d("WatermarkRecorderView",
                                        "📸 [绘制] 计算横屏变换矩阵, 目标尺寸: " + width + "x" + targetHeight);
                                android.graphics.Matrix landscapeMatrix =
                                        CameraMath.calculateLandscapeMatrix(srcBitmap, width, targetHeight, degrees, cameraPosition);
                                mainCanvas.drawBitmap(srcBitmap, landscapeMatrix, paint);
                                
                                // 如果需要原图，同时绘制到原图Bitmap
                                if (originCanvas != null) {
                                    android.graphics.Matrix originMatrix =
                                            CameraMath.calculateLandscapeMatrix(srcBitmap, width, height, degrees, cameraPosition);
                                    originCanvas.drawBitmap(srcBitmap, originMatrix, paint);
                                    Log.d("WatermarkRecorderView", "📸 [绘制] 原图横屏变换矩阵已应用");
                                }
                                Log.d("WatermarkRecorderView", "📸 横屏拍照：应用横向变换矩阵");
                            } else {
                                // 竖屏使用矩阵变换
                                Log.d("WatermarkRecorderView",
                                        "📸 [绘制] 计算竖屏变换矩阵, 目标尺寸: " + width + "x" + targetHeight);
                                android.graphics.Matrix cameraMatrix =
                                        CameraMath.calculateCameraMatrix(srcBitmap, width, targetHeight);
                                mainCanvas.drawBitmap(srcBitmap, cameraMatrix, paint);
                                
                                // 如果需要原图，同时绘制到原图Bitmap
                                if (originCanvas != null) {
                                    android.graphics.Matrix originMatrix =
                                            CameraMath.calculateCameraMatrix(srcBitmap, width, height);
                                    originCanvas.drawBitmap(srcBitmap, originMatrix, paint);
                                    Log.d("WatermarkRecorderView", "📸 [绘制] 原图竖屏变换矩阵已应用");
                                }

                                Log.d("WatermarkRecorderView", "📸 竖屏拍照：应用竖向变换矩阵");
                            }
                            
                            Log.d("WatermarkRecorderView", "📸 [绘制] 相机画面绘制完成, 无遮挡模式: " + uncoveredWatermark);
                        } else {
                            Log.w("WatermarkRecorderView", "📸 [警告] 无法获取相机位图，照片将只包含水印");
                        }
                    } else {
                        Log.w("WatermarkRecorderView", "📸 [警告] textureView不可用，照片将只包含水印");
                    }

                    // 保存原图（不包含水印与Logo）
                    Log.d("WatermarkRecorderView", "📸 [原图] 保存原图: " + saveOrigin);
                    Log.d("WatermarkRecorderView", "📸 [仅原图] onlyOrigin模式: " + onlyOrigin);
                    
                    // 仅保存原图模式：只保存不含水印的图片
                    if (onlyOrigin) {
                        try {
                            Log.d("WatermarkRecorderView", "📸 [仅原图] 开始保存原图（不包含水印与Logo）");
                            Log.d("WatermarkRecorderView",
                                    String.format("📸 [仅原图] 使用专用原图Bitmap，尺寸: %dx%d", outWidth, height));

                            File originDir = new File(getContext().getExternalFilesDir(Environment.DIRECTORY_PICTURES), "WatermarkPhotos");
                            if (!originDir.exists()) {
                                boolean created = originDir.mkdirs();
                                Log.d("WatermarkRecorderView", "📸 [仅原图] 创建目录: " + originDir.getAbsolutePath() + ", 结果: " + created);
                            }
                            String timestamp = new SimpleDateFormat("yyyyMMdd_HHmmss_SSS", Locale.getDefault()).format(new Date());
                            File originFile = new File(originDir, "photo_" + timestamp + ".jpg");
                            Log.d("WatermarkRecorderView", "📸 [仅原图] 目标文件: " + originFile.getAbsolutePath());
                            FileOutputStream fosOrigin = new FileOutputStream(originFile);
                            // 没有专用原图Bitmap时保存输出Bitmap
                            if (originBitmap == null) {
                                outBitmap.compress(Bitmap.CompressFormat.JPEG, 95, fosOrigin);
                            } else {
                                originBitmap.compress(Bitmap.CompressFormat.JPEG, 95, fosOrigin);
                            }

                            fosOrigin.flush();
                            fosOrigin.close();
                            Log.d("WatermarkRecorderView", "📸 [仅原图] 原图保存成功，文件大小: " + originFile.length() + " bytes");
                            
                            // 释放bitmap，加快内存释放
                            if (originBitmap != null) {
                                originBitmap.recycle();
                                originBitmap = null;
                            }
                            // outBitmap is released here because the task returns before the
                            // normal save.
                            outBitmap.recycle();
                            Log.d("WatermarkRecorderView", "📸 [仅原图] outBitmap内存已释放");
                            
                            try {
                                WritableMap event = Arguments.createMap();
                                event.putString("path", originFile.getAbsolutePath());
                                event.putString("originPath", originFile.getAbsolutePath());
                                event.putInt("width", outWidth);
                                event.putInt("height", height);
                                sendEvent("onPhoto", event);
                                Log.d("WatermarkRecorderView", "📸 [仅原图] onPhoto事件已发送");
                            } catch (Exception e) {
                                Log.e("WatermarkRecorderView", "📸 [仅原图] 发送onPhoto事件失败", e);
                            }
                            
                            if (callback != null) {
                                callback.onComplete(originFile.getAbsolutePath(), null);
                                Log.d("WatermarkRecorderView", "📸 [仅原图] callback.onComplete 已调用，拍照成功");
                            }
                            
                            // 恢复闪光灯状态
                            if (needPreview ||isTorchMode) {
                                // 解锁AE
                                setAeLock(false);
                                if (needPreview) {
                                    Log.d("WatermarkRecorderView", "🔦 拍照完成，关闭闪光灯");
                                    setFlashForCapture(false);
                                }
                            }
                            
                            Log.d("WatermarkRecorderView", "📸 ========== 仅原图拍照流程完成 ==========");
                            return;
                        } catch (Exception e) {
                            Log.e("WatermarkRecorderView", "📸 [仅原图] 保存失败", e);
                            // The isRecycled checks skip bitmaps already released in the try block
                            // before the failure.
                            if (originBitmap != null && !originBitmap.isRecycled()) {
                                originBitmap.recycle();
                            }
                            if (outBitmap != null && !outBitmap.isRecycled()) {
                                outBitmap.recycle();
                            }
                            if (callback != null) {
                                callback.onComplete(null, e.getMessage());
                            }
                            return;
                        }
                    }

                    // A failure here is only logged. The watermarked photo is still produced, and
                    // this shot sets no originPath.
                    if (saveOrigin) {
                        // 如果启用保存原图，单独保存一份不含水印的图片
                        try {
                            Log.d("WatermarkRecorderView", "📸 [原图] 开始保存原图（不包含水印与Logo）");
                            Log.d("WatermarkRecorderView",
                                    String.format("📸 [原图] 使用专用原图Bitmap，尺寸: %dx%d", outWidth, height));

                            File originDir = new File(getContext().getExternalFilesDir(Environment.DIRECTORY_PICTURES), "WatermarkPhotos");
                            if (!originDir.exists()) {
                                boolean created = originDir.mkdirs();
                                Log.d("WatermarkRecorderView", "📸 [原图] 创建目录: " + originDir.getAbsolutePath() + ", 结果: " + created);
                            }
                            String timestamp = new SimpleDateFormat("yyyyMMdd_HHmmss_SSS", Locale.getDefault()).format(new Date());
                            File originFile = new File(originDir, "photo_origin_" + timestamp + ".jpg");
                            Log.d("WatermarkRecorderView", "📸 [原图] 目标文件: " + originFile.getAbsolutePath());
                            FileOutputStream fosOrigin = new FileOutputStream(originFile);
                            // 没有专用原图Bitmap时保存输出Bitmap（此时尚未绘制水印）
                            if (originBitmap == null) {
                                outBitmap.compress(Bitmap.CompressFormat.JPEG, 95, fosOrigin);
                            } else {
                                originBitmap.compress(Bitmap.CompressFormat.JPEG, 95, fosOrigin);
                            }
                            
                            fosOrigin.flush();
                            fosOrigin.close();
                            Log.d("WatermarkRecorderView", "📸 [原图] 保存成功，文件大小: " + originFile.length() + " bytes");
                            // This path is read and cleared when the onPhoto event is built, so it
                            // is attached to this shot's event only.
                            lastOriginPhotoPath = originFile.getAbsolutePath(); //返还给js层用到的原图
                            if (originBitmap != null) {
                                originBitmap.recycle();
                                originBitmap = null;
                                Log.d("WatermarkRecorderView", "📸 [原图] originBitmap内存已释放");
                            }
                        } catch (Exception e) {
                            Log.e("WatermarkRecorderView", "📸 [原图] 保存失败", e);
                            if (originBitmap != null && !originBitmap.isRecycled()) {
                                originBitmap.recycle();
                                Log.d("WatermarkRecorderView", "📸 [原图] 异常情况下originBitmap已释放");
                                originBitmap = null;
                            }
                        }
                    }
                    if (originBitmap != null) {
                        // 不保存原图时也要释放
                        originBitmap.recycle();
                        Log.d("WatermarkRecorderView", "📸 [原图] 不保存原图时释放originBitmap");
                    }

                    // 绘制水印：使用捕获的水印视图位图
                    // 在无遮挡模式下，水印绘制在图片下方
                    Log.d("WatermarkRecorderView", "📸 [水印] 开始绘制水印, 无遮挡模式: " + uncoveredWatermark);
                    
                    // The view is fetched again because normal mode has not captured anything yet.
                    watermarkView = getWatermarkView();
                    if (watermarkView != null && watermarkView.getVisibility() == View.VISIBLE) {
                        // 没有可用的水印位图时重新捕获
                        if (__viewWatermarkBitmap == null || __viewWatermarkBitmap.isRecycled()) {
                            __viewWatermarkBitmap = captureWatermarkBitmapForPhoto(watermarkView);
                        }
                        if (__viewWatermarkBitmap != null && !__viewWatermarkBitmap.isRecycled()) {
                            int watermarkWidth = __viewWatermarkBitmap.getWidth();
                            int watermarkHeight = __viewWatermarkBitmap.getHeight();
                            
                            Log.d("WatermarkRecorderView", "📸 [水印] 水印 Bitmap 尺寸: " + watermarkWidth + "x" + watermarkHeight);
                            Paint watermarkPaint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG);
                            

                            // The strip placement needs a positive scaled height. Without one, the
                            // watermark is overlaid on the photo as in normal mode.
                            if (uncoveredWatermark && scaledWatermarkHeight > 0) {
                                // 无遮挡模式：水印绘制在原始内容下方
                                Log.d("WatermarkRecorderView", "📸 [无遮挡水印] 绘制水印到图片下方");
                                mainCanvas.save();
                                // The origin moves to the top of the strip, and scaling by
                                // watermarkScale makes the bitmap span the full canvas width. For
                                // example, 540 x 2.0 = 1080.
                                mainCanvas.translate(0, height);
                                mainCanvas.scale(watermarkScale, watermarkScale);
                                mainCanvas.drawBitmap(__viewWatermarkBitmap, 0.0f, 0.0f, watermarkPaint);
                                mainCanvas.restore();
                                Log.d("WatermarkRecorderView", 
                                        String.format("📸 [无遮挡水印] 水印绘制完成, 位置: y=%d, 缩放: %.2f", height, watermarkScale));
                            } else {
                                // 正常模式：计算水印在画布上的位置（屏幕坐标）
                                int screenWidth = textureView != null ? textureView.getWidth() : mainCanvas.getWidth();
                                int screenHeight = textureView != null ? textureView.getHeight() : mainCanvas.getHeight();
                                Log.d("WatermarkRecorderView", "📸 [水印] 屏幕尺寸(原始): " + screenWidth + "x" + screenHeight);
                                // 通过 degrees 判断是否为横屏
                                boolean isLandscapeForWatermark = Math.abs(degrees) == 90.0f;
                                Log.d("WatermarkRecorderView", "📸 [水印] 是否横屏: " + isLandscapeForWatermark);

                                // 如果是横屏，交换宽高
                                if (isLandscapeForWatermark) {
                                    int temp = screenWidth;
                                    screenWidth = screenHeight;
                                    screenHeight = temp;
                                    Log.d("WatermarkRecorderView", "📸 [水印] 横屏交换宽高后: " + screenWidth + "x" + screenHeight);
                                }

                                // 根据最终 Canvas 宽度和屏幕宽度计算缩放比例
                                float widthScale = (float) mainCanvas.getWidth() / screenWidth;
                                Log.d("WatermarkRecorderView", "📸 [水印] Canvas尺寸: " + mainCanvas.getWidth() + "x" + mainCanvas.getHeight());
                                Log.d("WatermarkRecorderView", "📸 [水印] 缩放比例: " + widthScale);

                                // 计算水印位置（屏幕坐标）
                                float[] watermarkPos = WatermarkLayout.calculateWatermarkPositionForScreen(
                                        getResources(),
                                        watermarkMarginX,
                                        watermarkMarginY,
                                        degrees,
                                        screenWidth,
                                        screenHeight,
                                        watermarkWidth,
                                        watermarkHeight
                                );
                                Log.d("WatermarkRecorderView", String.format("📸 [水印] 计算位置: x=%.2f, y=%.2f, rotation=%.2f", 
                                        watermarkPos[0], watermarkPos[1], watermarkPos[2]));

                                // 绘制水印到Canvas
                                mainCanvas.save();
                                // Scale is applied before translate, so the position and the
                                // rotation pivot are given in screen units and multiplied by
                                // widthScale. With widthScale 3.0 and x=8, the watermark lands at
                                // canvas x=24.
                                mainCanvas.scale(widthScale, widthScale);
                                mainCanvas.translate(watermarkPos[0], watermarkPos[1]);

                                // The rotation pivots on the watermark's centre in unscaled bitmap
                                // units, so the watermark turns in place at its computed position.
                                if (watermarkPos[2] != 0) {
                                    mainCanvas.rotate(watermarkPos[2], watermarkWidth / 2f, watermarkHeight / 2f);
                                }

                                mainCanvas.drawBitmap(__viewWatermarkBitmap, 0.0f, 0.0f, watermarkPaint);
                                mainCanvas.restore();
                                Log.d("WatermarkRecorderView", "📸 [水印] 水印绘制完成");
                            }

                            // The watermark bitmap is released after drawing in both modes.
                            __viewWatermarkBitmap.recycle();
                            Log.d("WatermarkRecorderView", "📸 [水印] 水印 Bitmap 已回收");
                        } else {
                            Log.w("WatermarkRecorderView", "📸 [水印] ⚠️ 水印 Bitmap 捕获失败，跳过水印绘制");
                        }
                    } else {
                        // 水印视图不可见时不绘制水印，释放已捕获的水印位图
                        if (__viewWatermarkBitmap != null && !__viewWatermarkBitmap.isRecycled()) {
                            __viewWatermarkBitmap.recycle();
                        }
                        Log.d("WatermarkRecorderView", "📸 [水印] 跳过水印绘制（水印视图不可见或为null）");
                    }

                    // 绘制品牌Logo图层
                    // 在无遮挡模式下，Logo也绘制在图片下方
                    Log.d("WatermarkRecorderView", "📸 [Logo] 开始绘制品牌Logo");
                    // The logo goes into the strip only when the strip exists. Otherwise it is
                    // drawn over the photo.
                    if (uncoveredWatermark && scaledWatermarkHeight > 0) {
                        drawBrandLogoForPhoto(mainCanvas, height);
                    } else {
                        drawBrandLogoForPhoto(mainCanvas);
                    }

                    // 保存图片到照片文件夹
                    Log.d("WatermarkRecorderView", "📸 [保存] 开始保存照片到文件");
                    File photoDir = new File(getContext().getExternalFilesDir(Environment.DIRECTORY_PICTURES), "WatermarkPhotos");
                    if (!photoDir.exists()) {
                        boolean created = photoDir.mkdirs();
                        Log.d("WatermarkRecorderView", "📸 [保存] 创建目录: " + photoDir.getAbsolutePath() + ", 结果: " + created);
                    }

                    // File names are unique only to the millisecond; two saves in the same
                    // millisecond would write to the same file.
                    String timestamp = new SimpleDateFormat("yyyyMMdd_HHmmss_SSS", Locale.getDefault()).format(new Date());
                    File photoFile = new File(photoDir, "photo_" + timestamp + ".jpg");
                    Log.d("WatermarkRecorderView", "📸 [保存] 目标文件: " + photoFile.getAbsolutePath());
                    FileOutputStream fos = new FileOutputStream(photoFile);
                    outBitmap.compress(Bitmap.CompressFormat.JPEG, 95, fos);
                    fos.flush();
                    fos.close();
                    Log.d("WatermarkRecorderView", "📸 [保存] 水印照片保存成功");
                    outBitmap.recycle();

                    try {
                        WritableMap event = Arguments.createMap();
                        event.putString("path", photoFile.getAbsolutePath());
                        // uri carries the same plain file path as path.
                        event.putString("uri", photoFile.getAbsolutePath());
                        event.putInt("width", outWidth);
                        // In uncovered mode the reported height includes the watermark strip.
                        event.putInt("height", outHeight);
                        // 如果有原图，添加原图路径
                        if (lastOriginPhotoPath != null) {
                            event.putString("originPath", lastOriginPhotoPath);
                            lastOriginPhotoPath = null; // 清空记录
                        }
                        sendEvent("onPhoto", event);
                        Log.d("WatermarkRecorderView", "📸 [事件] onPhoto事件已发送");
                    } catch (Exception e) {
                        Log.e("WatermarkRecorderView", "📸 [错误] 发送onPhoto事件失败", e);
                    }

                    // 返回保存的文件路径
                    if (callback != null) {
                        callback.onComplete(photoFile.getAbsolutePath(), null);
                        Log.d("WatermarkRecorderView", "📸 [回调] callback.onComplete 已调用，拍照成功");
                    }
                    
                    // 恢复闪光灯状态
                    if (needPreview ||isTorchMode) {
                        // 解锁AE
                        setAeLock(false);
                        if (needPreview) {
                            Log.d("WatermarkRecorderView", "🔦 拍照完成，关闭闪光灯");
                            setFlashForCapture(false);
                        }
                    }
                    
                    Log.d("WatermarkRecorderView", "📸 ========== 拍照流程完成 ==========");

                } catch (final Exception error) {
                    Log.e("WatermarkRecorderView", "📸 [错误] ========== 拍照失败 ==========", error);
                    Log.e("WatermarkRecorderView", "📸 [错误] 异常类型: " + error.getClass().getName());
                    Log.e("WatermarkRecorderView", "📸 [错误] 异常消息: " + error.getMessage());
                    recoverCameraAfterPhotoError();

                    // 发送错误事件
                    try {
                        WritableMap event = Arguments.createMap();
                        event.putString("error", error.getMessage());
                        sendEvent("onPhoto", event);
                        Log.d("WatermarkRecorderView", "📸 [错误] 错误事件已发送");
                    } catch (Exception e) {
                        Log.e("WatermarkRecorderView", "📸 [错误] 发送错误事件失败", e);
                    }

                    // 通知回调错误
                    if (callback != null) {
                        callback.onComplete(null, error.getMessage());
                        Log.d("WatermarkRecorderView", "📸 [错误] callback.onComplete 已调用，错误消息: " + error.getMessage());
                    }
                }
            });
        } catch (Exception e) {
            Log.e("WatermarkRecorderView", "📸 [错误] takePhoto外层异常", e);
            Log.e("WatermarkRecorderView", "📸 [错误] 异常类型: " + e.getClass().getName());
            Log.e("WatermarkRecorderView", "📸 [错误] 异常消息: " + e.getMessage());
            recoverCameraAfterPhotoError();
            if (callback != null) {
                callback.onComplete(null, e.getMessage());
                Log.d("WatermarkRecorderView", "📸 [错误] callback.onComplete 已调用（外层异常），错误消息: " + e.getMessage());
            }
        }
    }
    
}
