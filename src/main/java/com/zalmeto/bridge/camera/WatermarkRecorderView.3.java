package com.zalmeto.bridge.camera;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.Rect;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.util.Log;
import android.view.Surface;
import android.view.TextureView;
import android.view.View;
import android.widget.FrameLayout;
import java.io.InputStream;
import java.math.BigDecimal;
import java.math.RoundingMode;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicReference;

public class WatermarkRecorderView extends FrameLayout {

    // 相机相关
    private TextureView textureView;

    // 录制相关
    private boolean isRecording = false;
    private Surface encoderSurface;
    /**
     * Held only around lockCanvas and unlockCanvasAndPost. The drawing itself happens outside the
     * lock.
     */
    private final Object encoderSurfaceLock = new Object(); // Surface同步锁

    // 水印绘制定时器
    private Handler watermarkHandler;
    private Runnable watermarkDrawRunnable;

    // 水印绘制优化：复用Bitmap和缓存
    private Bitmap reusableCameraBitmap = null;

    // 水印视图缓存（双缓冲：front供绘制使用，back用于更新）
    private final Object watermarkCacheLock = new Object();
    /**
     * Front is the last complete render and back is the one the UI thread draws into. They swap
     * under watermarkCacheLock, so front is never the bitmap being drawn.
     */
    private Bitmap watermarkCacheFront = null;
    private Bitmap watermarkCacheBack = null;
    private long lastWatermarkCacheUpdateMs = 0L;

    // 线程相关
    private Handler backgroundHandler;
    private String cameraPosition = "back";
    private float degrees = 0;

    // 品牌 Logo
    private String brandLogo = null;
    private Bitmap brandLogoBitmap = null;

    /**
     * 开始水印绘制定时器
     */
    private void startWatermarkDrawing() {
        // 确保backgroundHandler有效
        if (!isHandlerValid(backgroundHandler)) {
            // watermarkHandler is then bound to this looper, so the draw loop and background work
            // share one thread.
            startBackgroundThread();
        }
        
        // 确保watermarkHandler也有效（应该使用backgroundHandler的Looper）
        if (!isHandlerValid(watermarkHandler) || 
            watermarkHandler.getLooper() != backgroundHandler.getLooper()) {
            watermarkHandler = new Handler(backgroundHandler.getLooper());
        }
        
        // stopWatermarkDrawing also releases the watermark cache and the reusable camera bitmap
        // and stops the cache updater, so the forced refresh must come after it or the fresh cache
        // would be thrown away.
        stopWatermarkDrawing(); // 防止重复启动

        // 🎯 【启动同步】启动前先同步强制刷新一次水印缓存，确保从第一帧就包含最新水印
        forceRefreshWatermarkCacheSync();

        watermarkDrawRunnable = new Runnable() {
            // The counter belongs to this Runnable instance, so every start begins at zero, and
            // any success resets it.
            private int consecutiveErrors = 0;
            private static final int MAX_CONSECUTIVE_ERRORS = 10;

            @Override
            public void run() {
                // Once recording stops or the surface is cleared, the runnable simply stops
                // rescheduling itself and the loop ends without removeCallbacks.
                if (encoderSurface != null && isRecording) {
                    try {
                        drawWatermarkToEncoderSurface();
                        consecutiveErrors = 0; // 重置错误计数
                        
                        // 确保watermarkHandler仍然有效再发送延迟消息
                        if (isHandlerValid(watermarkHandler)) {
                            // The 3 ms is the gap after a frame finishes. The real rate is bounded
                            // by lockCanvas and by the UI-thread bitmap fetch, which can wait up
                            // to 120 ms.
                            watermarkHandler.postDelayed(this, 3); // 每3ms绘制一次
                        } else {
                            Log.w("WatermarkRecorderView", "⚠️ watermarkHandler不可用，停止水印绘制循环");
                            stopWatermarkDrawing();
                        }
                    } catch (Exception e) {
                        consecutiveErrors++;
                        Log.e("WatermarkRecorderView", "❌ 水印绘制异常 (" + consecutiveErrors + "/" + MAX_CONSECUTIVE_ERRORS + ")", e);
                        
                        // 如果连续错误太多，停止水印绘制
                        if (consecutiveErrors >= MAX_CONSECUTIVE_ERRORS) {
                            Log.e("WatermarkRecorderView", "❌ 连续错误过多，停止水印绘制");
                            stopWatermarkDrawing();
                        } else {
                            // 重试延迟
                            if (isHandlerValid(watermarkHandler)) {
                                // If the handler is no longer valid here, the loop ends without
                                // calling stopWatermarkDrawing.
                                watermarkHandler.postDelayed(this, 20); // 错误时降低帧率到50fps
                            }
                        }
                    }
                }
            }
        };

        // 确保在有效的Handler中启动Runnable
        if (isHandlerValid(watermarkHandler)) {
            // The first frame runs on the background looper, after the forced refresh has already
            // been attempted.
            watermarkHandler.post(watermarkDrawRunnable);
            // 同时启动水印缓存更新线程
            startWatermarkCacheUpdater();
        } else {
            Log.w("WatermarkRecorderView", "⚠️ watermarkHandler不可用，跳过水印绘制启动");
        }
    }

    /**
     * 🎯 【同步】强制同步刷新水印缓存（在录制开始前调用，确保第一帧包含最新水印）
     * 使用CountDownLatch等待UI线程完成，最多等待60ms
     */
    private void forceRefreshWatermarkCacheSync() {
        try {
            View watermarkView = getWatermarkView();
            if (watermarkView == null || watermarkView.getVisibility() != View.VISIBLE) {
                Log.d("WatermarkRecorderView", "🎯 [同步刷新] 水印视图不可用，跳过");
                return;
            }

            // 确保水印视图有有效尺寸
            int currentWidth = watermarkView.getMeasuredWidth();
            int currentHeight = watermarkView.getMeasuredHeight();
            if (currentWidth <= 0 || currentHeight <= 0) {
                Log.w("WatermarkRecorderView", "🎯 [同步刷新] 水印视图尺寸无效，跳过");
                return;
            }

            Log.d("WatermarkRecorderView", String.format("🎯 [同步刷新] 开始同步刷新水印缓存，当前尺寸: %dx%d", currentWidth, currentHeight));

            // 使用CountDownLatch同步等待UI线程完成
            CountDownLatch latch = new CountDownLatch(1);
            
            // View work has to run on the UI thread. If this method is itself called on the UI
            // thread, the posted task cannot run while the latch blocks, so the wait always ends
            // by timeout.
            watermarkView.post(() -> {
                try {
                    // 强制刷新水印视图的父级视图层级
                    invalidateViewHierarchy(watermarkView);
                    
                    // 使用postOnAnimation确保刷新完成后再更新缓存
                    watermarkView.postOnAnimation(() -> {
                        try {
                            forceUpdateWatermarkCacheOnUi(watermarkView);
                            Log.d("WatermarkRecorderView", String.format("🎯 [同步刷新] 完成 - 尺寸: %dx%d",
                                    watermarkView.getMeasuredWidth(),
                                    watermarkView.getMeasuredHeight()));
                        } catch (Exception e) {
                            Log.e("WatermarkRecorderView", "🎯 [同步刷新] 更新缓存失败", e);
                        } finally {
                            // Counted down in finally so the waiting thread is released even if
                            // the update throws. The outer catch covers failures before
                            // postOnAnimation.
                            latch.countDown();
                        }
                    });
                } catch (Exception e) {
                    Log.e("WatermarkRecorderView", "🎯 [同步刷新] UI线程刷新失败", e);
                    latch.countDown();
                }
            });

            // 同步等待UI线程完成，最多等待60ms；超时则继续使用旧缓存，避免卡住录制
            try {
                // On timeout the UI-thread update can still finish later and swap the buffers
                // after this method has returned.
                if (!latch.await(60, TimeUnit.MILLISECONDS)) {
                    Log.w("WatermarkRecorderView", "🎯 [同步刷新] 等待超时，可能使用旧缓存");
                }
            } catch (InterruptedException e) {
                Log.w("WatermarkRecorderView", "🎯 [同步刷新] 等待被中断", e);
                // Restores the interrupt flag that await cleared.
                Thread.currentThread().interrupt();
            }
        } catch (Exception e) {
            Log.e("WatermarkRecorderView", "🎯 [同步刷新] 刷新水印缓存异常", e);
        }
    }

    /**
     * 在UI线程将水印视图绘制到后台缓存，并与前台缓存交换
     */
    private void forceUpdateWatermarkCacheOnUi(View watermarkView) {
        if (watermarkView == null) {
            return;
        }

        int currentWidth = watermarkView.getMeasuredWidth();
        int currentHeight = watermarkView.getMeasuredHeight();
        if (currentWidth <= 0 || currentHeight <= 0) {
            return;
        }

        Bitmap targetBitmap;
        synchronized (watermarkCacheLock) {
            // The back buffer is reallocated only when it is missing, recycled or the wrong size.
            // First call: front=null, back=A, draw A, then front=A and back=null. Second call:
            // create B, then front=B and back=A.
            if (watermarkCacheBack == null || watermarkCacheBack.isRecycled()
                    || watermarkCacheBack.getWidth() != currentWidth
                    || watermarkCacheBack.getHeight() != currentHeight) {
                if (watermarkCacheBack != null && !watermarkCacheBack.isRecycled()) {
                    watermarkCacheBack.recycle();
                }
                watermarkCacheBack = Bitmap.createBitmap(currentWidth, currentHeight, Bitmap.Config.ARGB_8888);
            }
            targetBitmap = watermarkCacheBack;
        }

        if (targetBitmap == null || targetBitmap.isRecycled()) {
            return;
        }

        // The reused back buffer still holds the previous render, so it must be cleared. Otherwise
        // transparent parts of the view would show old content.
        Canvas canvas = new Canvas(targetBitmap);
        canvas.drawColor(Color.TRANSPARENT, PorterDuff.Mode.CLEAR);
        watermarkView.draw(canvas);

        synchronized (watermarkCacheLock) {
            Bitmap temp = watermarkCacheFront;
            watermarkCacheFront = watermarkCacheBack;
            watermarkCacheBack = temp;
        }
        lastWatermarkCacheUpdateMs = SystemClock.uptimeMillis();

        Log.d("WatermarkRecorderView", "🎯 [强制更新] 水印缓存已更新为最新内容");
    }

    /**
     * 停止水印绘制定时器
     */
    private void stopWatermarkDrawing() {
        if (isHandlerValid(watermarkHandler) && watermarkDrawRunnable != null) {
            watermarkHandler.removeCallbacks(watermarkDrawRunnable);
        }
        watermarkDrawRunnable = null;
        Log.d("WatermarkRecorderView", "🎨 停止水印绘制定时器");
        
        // 释放复用的Bitmap以节省内存
        releaseReusableBitmaps();
        releaseWatermarkCache();
        stopWatermarkCacheUpdater();
    }

    /**
     * 释放复用的Bitmap资源
     */
    private void releaseReusableBitmaps() {
        // A bitmap that is already recycled stays referenced. Callers check isRecycled before
        // reusing it.
        if (reusableCameraBitmap != null && !reusableCameraBitmap.isRecycled()) {
            reusableCameraBitmap.recycle();
            reusableCameraBitmap = null;
            Log.d("WatermarkRecorderView", "🗑️ 释放可重用相机Bitmap");
        }
    }

    /**
     * 将水印和相机画面绘制到编码器Surface
     * 优化版本：减少Bitmap创建开销
     */
    private void drawWatermarkToEncoderSurface() {
        Canvas canvas = null;
        try {
            // 使用同步锁避免Surface冲突
            synchronized (encoderSurfaceLock) {
                if (encoderSurface == null) {
                    return;
                }
                // Locks the whole surface. Every successful lock is paired with
                // unlockCanvasAndPost in finally.
                canvas = encoderSurface.lockCanvas(null);
            }
            if (canvas != null) {
                final int width = canvas.getWidth();
                final int height = canvas.getHeight();

                // 清空画布
                canvas.drawColor(Color.BLACK);

                // 步骤1：绘制相机画面
                if (textureView.isAvailable()) {
                    // 判断是否为横向（仅横向时拉伸以铺满宽高）
                    boolean isLandscape = (Math.abs(degrees) == 90.0f || degrees == 180);
                    
                    // 优化：复用固定大小的Bitmap，避免每次创建/销毁
                    Bitmap cameraBitmap = getOptimizedCameraBitmap(textureView.getWidth(), textureView.getHeight());

                    if (cameraBitmap != null) {
                        Paint bitmapPaint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG);
                        Matrix matrix;
                        if (isLandscape) {
                            // 横向：拉伸铺满整个Surface
                            matrix = CameraMath.calculateLandscapeMatrix(cameraBitmap, width, height, degrees, cameraPosition);
                        } else {
                            // 竖向：尺寸相同则直接绘制，不同则按比例拉伸
                            if (cameraBitmap.getWidth() == width && cameraBitmap.getHeight() == height) {
                                canvas.drawBitmap(cameraBitmap, 0, 0, bitmapPaint);
                                matrix = null;
                            } else {
                                matrix = CameraMath.calculateCameraMatrix(cameraBitmap, width, height);
                            }
                        }
                        if (matrix != null) {
                            canvas.drawBitmap(cameraBitmap, matrix, bitmapPaint);
                        }
                    } else {
                        Log.w("WatermarkRecorderView", "⚠️ 无法获取相机画面Bitmap");
                    }
                }

                // 步骤2：绘制水印（优化：使用预渲染的View缓存）
                if (isRecording) {
                    // 水印显示条件检查
                    if (shouldDrawWatermark()) {
                        drawOptimizedWatermarkOverlay(canvas);
                    }
                   // The logo is drawn whenever recording, regardless of shouldDrawWatermark.
                   drawBrandLogo(canvas);
                }
            }
        } catch (Exception e) {
            Log.e("WatermarkRecorderView", "❌ 绘制水印到编码器Surface失败", e);
        } finally {
            if (canvas != null) {
                synchronized (encoderSurfaceLock) {
                    try {
                        if (encoderSurface != null) {
                            // If encoderSurface was cleared between lock and unlock, the canvas is
                            // not posted.
                            encoderSurface.unlockCanvasAndPost(canvas);
                        }
                    } catch (Exception e) {
                        // 忽略解锁异常，避免影响整体流程
                    }
                }
            }
        }
    }

    private void drawBrandLogo(Canvas canvas) {
        try {
            if (brandLogo == null || brandLogo.isEmpty()) return;
            if (brandLogoBitmap == null || brandLogoBitmap.isRecycled()) {
                // Loading runs on the calling thread. For http sources it can block for the 2 s
                // connect plus 2 s read timeouts. A null result is not cached, so loading is tried
                // again on the next call.
                brandLogoBitmap = loadBrandLogoBitmap(brandLogo);
            }
            if (brandLogoBitmap == null) return;

            final int width = canvas.getWidth();
            final int height = canvas.getHeight();

            // 按屏幕密度缩放Logo（密度下限为1）
            float density = Math.max(1f, getResources().getDisplayMetrics().density);
            float targetDp = 2f;
            // For example, density 3 gives scale 0.67 of the logo's pixel size. Densities below 1
            // are clamped to 1, giving scale 2.
            float scale = targetDp / density;
            float drawWidth = brandLogoBitmap.getWidth() * scale;
            float drawHeight = brandLogoBitmap.getHeight() * scale;

            Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG);
            // Logo 固定居右下，固定边距
            float margin = 8f;
            canvas.save();
            // Puts the logo's bottom-right corner 8 px inside the canvas corner.
            canvas.translate(width - drawWidth - margin, height - drawHeight - margin);
            // This works out to the same value as scale, guarded against zero-width bitmaps and
            // non-positive factors.
            canvas.scale(Math.max(0.01f, drawWidth / Math.max(1f, brandLogoBitmap.getWidth())),
                         Math.max(0.01f, drawHeight / Math.max(1f, brandLogoBitmap.getHeight())));
            canvas.drawBitmap(brandLogoBitmap, 0, 0, paint);
            canvas.restore();
        } catch (Exception ignored) {}
    }

    /**
     * 在“拍照 bitmapForPhoto”上绘制品牌 Logo（不依赖编码器 Surface）
     */
    private void drawBrandLogoForPhoto(Canvas canvas) {
        // 无高度参数时按整张画布高度处理
        drawBrandLogoForPhoto(canvas, -1);
    }

    /**
     * 在“拍照 bitmapForPhoto”上绘制品牌 Logo（不依赖编码器 Surface）
     *
     * @param canvas         目标画布
     * @param effectiveHeight 实际内容高度，<=0 表示使用画布高度
     */
    private void drawBrandLogoForPhoto(Canvas canvas, int effectiveHeight) {
        try {
            if (brandLogo == null || brandLogo.isEmpty()) return;
            if (brandLogoBitmap == null || brandLogoBitmap.isRecycled()) {
                brandLogoBitmap = loadBrandLogoBitmap(brandLogo);
            }
            if (brandLogoBitmap == null) return;

            final int photoWidth = canvas.getWidth();
            int heightForPosition = effectiveHeight > 0 ? effectiveHeight : canvas.getHeight();

            // 照片宽度与预览宽度之比，保留两位小数（四舍五入）
            float ratio = BigDecimal.valueOf(photoWidth).divide(BigDecimal.valueOf((degrees == 90f)?textureView.getHeight():textureView.getWidth()), 2, RoundingMode.HALF_UP).floatValue();

            // 按比例缩放
            float drawWidth = brandLogoBitmap.getWidth() * ratio;
            float drawHeight = brandLogoBitmap.getHeight() * ratio;

            // 右下角留固定安全边距，避免出界
            float margin = 8f * Math.max(1f, getResources().getDisplayMetrics().density);
            
            Log.d("WatermarkRecorderView","ratio: "+ratio+", photoWidth: "+photoWidth+", effectiveHeight: "+heightForPosition);
            Log.d("WatermarkRecorderView","drawWidth: "+drawWidth+", drawHeight: "+drawHeight);
            Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG);
            canvas.save();
            canvas.translate(photoWidth - drawWidth - margin, heightForPosition - drawHeight - margin);
            // Scaling by ratio makes the bitmap drawn at 0,0 cover drawWidth by drawHeight.
            canvas.scale(Math.max(0.01f, ratio), Math.max(0.01f, ratio));
            
            canvas.drawBitmap(brandLogoBitmap, 0, 0, paint);
            canvas.restore();
        } catch (Exception ignored) {}
    }

    private Bitmap loadBrandLogoBitmap(String src) {
        try {
            if (src.startsWith("http://") || src.startsWith("https://")) {
                HttpURLConnection conn = (HttpURLConnection) new URL(src).openConnection();
                conn.setConnectTimeout(2000); conn.setReadTimeout(2000);
                conn.connect();
                try (InputStream is = conn.getInputStream()) { return BitmapFactory.decodeStream(is); }
            } else if (src.startsWith("file://")) {
                return BitmapFactory.decodeFile(src.replace("file://", ""));
            } else {
                return BitmapFactory.decodeFile(src);
            }
        } catch (Exception e) { return null; }
    }

    /**
     * 获取优化后的相机画面Bitmap
     * 尺寸不变时复用同一个Bitmap实例，减少内存分配和GC压力
     * 
     * @param width 目标宽度
     * @param height 目标高度
     * @return 相机Bitmap
     */
    private Bitmap getOptimizedCameraBitmap(int width, int height) {
        try {
            if (!textureView.isAvailable()) {
                return null;
            }

            // 尺寸未变化时，将当前画面绘制到复用的Bitmap中
            if (reusableCameraBitmap != null && !reusableCameraBitmap.isRecycled() &&
                reusableCameraBitmap.getWidth() == width && reusableCameraBitmap.getHeight() == height) {
                Canvas tempCanvas = new Canvas(reusableCameraBitmap);
                Bitmap textureBitmap = getTextureViewBitmapOnUiThread(false, 0, 0);
                if (textureBitmap != null) {
                    tempCanvas.drawBitmap(textureBitmap, null, new Rect(0, 0, width, height), null);
                    textureBitmap.recycle(); // 销毁临时Bitmap
                    return reusableCameraBitmap;
                }
            }

            // 首次获取、尺寸变化或复用失败时，按指定尺寸获取新Bitmap并替换旧的
            Bitmap newBitmap = getTextureViewBitmapOnUiThread(true, width, height);
            if (newBitmap != null) {
                // The old bitmap is recycled only after a new one is obtained, so a failed fetch
                // keeps the previous one.
                if (reusableCameraBitmap != null && !reusableCameraBitmap.isRecycled()) {
                    reusableCameraBitmap.recycle();
                }
                reusableCameraBitmap = newBitmap;
                return newBitmap;
            }

            return null;
        } catch (Exception e) {
            Log.e("WatermarkRecorderView", "❌ 获取优化相机Bitmap失败", e);
            return null;
        }
    }

    /**
     * 在主线程获取TextureView的Bitmap，避免跨线程问题，防止卡死
     * @param useSize 是否按指定尺寸获取
     * @param width 目标宽度
     * @param height 目标高度
     * @return 相机画面Bitmap
     */
    private Bitmap getTextureViewBitmapOnUiThread(boolean useSize, int width, int height) {
        if (textureView == null) {
            return null;
        }

        // 当前线程即为主线程，直接获取
        if (Looper.myLooper() == Looper.getMainLooper()) {
            try {
                return useSize ? textureView.getBitmap(width, height) : textureView.getBitmap();
            } catch (Exception e) {
                Log.w("WatermarkRecorderView", "⚠️ 主线程获取TextureView Bitmap失败", e);
                return null;
            }
        }

        // 跨线程：post到主线程并等待有限时间，防止卡死
        final AtomicReference<Bitmap> result = new AtomicReference<>(null);
        final CountDownLatch latch = new CountDownLatch(1);
        try {
            textureView.post(() -> {
                try {
                    Bitmap bmp = useSize ? textureView.getBitmap(width, height) : textureView.getBitmap();
                    result.set(bmp);
                } catch (Exception e) {
                    Log.w("WatermarkRecorderView", "⚠️ UI线程获取TextureView Bitmap失败", e);
                } finally {
                    latch.countDown();
                }
            });
            // 最多等待120ms，避免阻塞绘制循环
            if (!latch.await(120, TimeUnit.MILLISECONDS)) {
                Log.w("WatermarkRecorderView", "⚠️ 获取TextureView Bitmap超时");
            }
        } catch (Exception e) {
            Log.w("WatermarkRecorderView", "⚠️ 跨线程获取TextureView Bitmap时异常", e);
        }

        return result.get();
    }

}
