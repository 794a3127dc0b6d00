package com.zalmeto.bridge.camera;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.os.Handler;
import android.os.SystemClock;
import android.util.Log;
import android.view.TextureView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

/**
 * FrameLayout that owns the flash mode and draws a watermark view over the preview. The watermark
 * is drawn from a double-buffered Bitmap cache that a per-frame loop keeps filled, with a direct
 * draw of the view while the cache is empty.
 */
public class WatermarkRecorderView extends FrameLayout {

    // 后台线程
    private Handler backgroundHandler;

    // 预览相关
    private TextureView textureView;

    // 闪光灯模式
    private String flashMode = "off";

    // 水印相关参数
    private float watermarkMarginX = 8f;
    private float watermarkMarginY = 8f;
    private float degrees = 0f;
    private float watermarkWidth = 0f;
    private float watermarkHeight = 0f;
    
    // 水印缓存
    private final Object watermarkCacheLock = new Object();
    private Bitmap watermarkCacheFront = null;
    private Bitmap watermarkCacheBack = null;
    private long lastWatermarkCacheUpdateMs = 0L;
    private Runnable watermarkCacheUpdater = null;
    private volatile boolean isWatermarkCacheRunning = false;

    // 预览亮度检测开关
    private boolean enablePreviewLuma = false;

    // 待应用的参数（延迟更新）
    private volatile String pendingFlashMode = null;
    
    /**
     * 优化的水印绘制方法：优先用缓存 Bitmap 合成，缓存未就绪时直接绘制水印视图
     */
    private void drawOptimizedWatermarkOverlay(Canvas canvas) {
        View watermarkView = getWatermarkView();
        // A missing or hidden watermark draws nothing and does not start the cache loop.
        if (watermarkView == null || watermarkView.getVisibility() != VISIBLE) {
            return;
        }
        
        // 确保水印视图布局尺寸有效
        ensureWatermarkViewLayout(watermarkView);
        
        // 计算旋转后的视图尺寸（宽高交换）
        boolean isRotated = Math.abs(degrees) == 90f;
        int viewWidth = textureView != null ? textureView.getWidth() : canvas.getWidth();
        int viewHeight = textureView != null ? textureView.getHeight() : canvas.getHeight();
        // Only exactly 90 or -90 degrees swap the axes; 0 and 180 keep them. For example, a
        // 1080x1920 texture at 90 degrees gives a 1920x1080 layout space.
        int rotatedWidth = isRotated ? viewHeight : viewWidth;
        int rotatedHeight = isRotated ? viewWidth : viewHeight;
        
        // Sizes are zero before the first layout pass, and this guard also avoids dividing by zero
        // in the scale below.
        if (rotatedWidth <= 0 || rotatedHeight <= 0) {
            return;
        }
        
        int wmWidth = watermarkView.getMeasuredWidth();
        int wmHeight = watermarkView.getMeasuredHeight();
        if (wmWidth <= 0 || wmHeight <= 0) {
            return;
        }
        
        // 计算从旋转坐标系到屏幕坐标系的缩放系数
        float scaleX = canvas.getWidth() / (float)rotatedWidth;
        float scaleY = canvas.getHeight() / (float)rotatedHeight;
        
        // 计算水印位置（使用统一布局逻辑）
        float[] position = WatermarkLayout.calculateWatermarkPositionForScreen(
                getResources(), watermarkMarginX, watermarkMarginY, degrees,
                rotatedWidth, rotatedHeight, wmWidth, wmHeight);

        // 缓存更新循环未运行时，在此兜底拉起
        if (!isWatermarkCacheRunning) {
            // The flag check keeps repeated draws from scheduling a second loop.
            startWatermarkCacheUpdater();
        }

        final Bitmap cached;
        synchronized (watermarkCacheLock) {
            cached = watermarkCacheFront;
        }

        // The front reference is taken under the lock but drawn outside it. The isRecycled check
        // skips a Bitmap released by releaseWatermarkCache or replaced on a size change.
        if (cached != null && !cached.isRecycled()) {
            // Order matters. Scale comes first, so the translate is in layout-space units, and the
            // rotate pivots on the watermark's own centre after the translate.
            canvas.save();
            canvas.scale(scaleX, scaleY);
            canvas.translate(position[0], position[1]);
            // 与视图绘制一致：旋转围绕水印视图中心
            if (position[2] != 0f) {
                canvas.rotate(position[2], wmWidth / 2.0f, wmHeight / 2.0f);
            }
            // FILTER_BITMAP_FLAG smooths the cached Bitmap when scaleX or scaleY is not 1.
            Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG);
            canvas.drawBitmap(cached, 0f, 0f, paint);
            canvas.restore();
        } else {
            // 缓存未就绪时：直接绘制一次水印视图（缓存随后自动刷新）
            canvas.save();
            canvas.scale(scaleX, scaleY);
            canvas.translate(position[0], position[1]);
            if (position[2] != 0f) {
                canvas.rotate(position[2], wmWidth / 2.0f, wmHeight / 2.0f);
            }
            watermarkView.draw(canvas);
            canvas.restore();
        }
    }
    
    /**
     * 确保水印视图布局尺寸有效
     */
    private void ensureWatermarkViewLayout(View watermarkView) {
        // A pending layout request also forces a re-measure, even when the current size is
        // non-zero.
        if (watermarkView.getMeasuredWidth() <= 0 || watermarkView.getMeasuredHeight() <= 0 || watermarkView.isLayoutRequested()) {
            // AT_MOST lets the view end up smaller than the target size. Without a target it is
            // forced to exactly 200x80.
            int targetWidth = (int) watermarkWidth;
            int targetHeight = (int) watermarkHeight;
            
            if (targetWidth > 0 && targetHeight > 0) {
                // 有明确的期望尺寸，强制布局
                watermarkView.measure(
                    MeasureSpec.makeMeasureSpec(targetWidth, MeasureSpec.AT_MOST),
                    MeasureSpec.makeMeasureSpec(targetHeight, MeasureSpec.AT_MOST)
                );
                watermarkView.layout(0, 0, watermarkView.getMeasuredWidth(), watermarkView.getMeasuredHeight());
                Log.d("WatermarkRecorderView", String.format("🔧 强制布局水印视图 - 父视图: %dx%d, 水印: %dx%d", 
                    targetWidth, targetHeight, watermarkView.getMeasuredWidth(), watermarkView.getMeasuredHeight()));
            } else {
                // 使用默认尺寸
                int defaultWidth = 200;
                int defaultHeight = 80;
                watermarkView.measure(
                    MeasureSpec.makeMeasureSpec(defaultWidth, MeasureSpec.EXACTLY),
                    MeasureSpec.makeMeasureSpec(defaultHeight, MeasureSpec.EXACTLY)
                );
                watermarkView.layout(0, 0, defaultWidth, defaultHeight);
                Log.d("WatermarkRecorderView", String.format("🔧 使用默认尺寸布局水印视图: %dx%d", defaultWidth, defaultHeight));
            }
        }
    }
    
    /**
     * 捕获水印 Bitmap（用于拍照时合并到照片中）
     *
     * 在 UI 线程确保布局并标记重绘，下一帧绘制到 Bitmap；等待超时则走同步兜底捕获。
     * 
     * @return 水印 Bitmap，如果失败返回 null
     */
    private Bitmap captureWatermarkBitmapForPhoto(View watermarkView) {
        if (watermarkView == null || watermarkView.getVisibility() != VISIBLE) {
            Log.w("WatermarkRecorderView", "📸 [捕获水印] 水印视图不可用，跳过");
            return null;
        }

        // One-element array so the lambdas can hand the Bitmap back while the reference stays
        // effectively final.
        final Bitmap[] outBitmap = new Bitmap[1];

        // Every path in the posted work counts the latch down: invalid size, an outer exception,
        // or the finally of the frame callback. The early return inside the callback still reaches
        // that finally.
        CountDownLatch latch = new CountDownLatch(1);
        watermarkView.post(() -> {
            try {
                // 先确保布局有效
                ensureWatermarkViewLayout(watermarkView);
                int width = watermarkView.getMeasuredWidth();
                int height = watermarkView.getMeasuredHeight();
                
                if (width <= 0 || height <= 0) {
                    Log.w("WatermarkRecorderView", "📸 [捕获水印] 视图尺寸无效: " + width + "x" + height);
                    latch.countDown();
                    return;
                }
                
                Log.d("WatermarkRecorderView", String.format("📸 [捕获水印] 开始捕获，视图尺寸: %dx%d", width, height));
                
                // 递归 invalidate，确保所有层级都被标记重绘
                invalidateViewHierarchy(watermarkView);
                
                // 等待一帧渲染完成
                watermarkView.postOnAnimation(() -> {
                    try {
                        int finalWidth = watermarkView.getMeasuredWidth();
                        int finalHeight = watermarkView.getMeasuredHeight();
                        
                        if (finalWidth <= 0 || finalHeight <= 0) {
                            Log.w("WatermarkRecorderView", "📸 [捕获水印] 动画帧回调时尺寸无效");
                            return;
                        }
                        
                        Bitmap wmBitmap = Bitmap.createBitmap(finalWidth, finalHeight, Bitmap.Config.ARGB_8888);
                        Canvas wmCanvas = new Canvas(wmBitmap);
                        
                        // 绘制前清空为透明背景
                        wmCanvas.drawColor(Color.TRANSPARENT, PorterDuff.Mode.CLEAR);
                        
                        watermarkView.draw(wmCanvas);
                        outBitmap[0] = wmBitmap;
                        Log.d("WatermarkRecorderView", String.format("📸 [捕获水印] ✅ 成功捕获水印 Bitmap: %dx%d", 
                            finalWidth, finalHeight));
                    } catch (Exception e) {
                        Log.e("WatermarkRecorderView", "📸 [捕获水印] 绘制 Bitmap 失败", e);
                    } finally {
                        latch.countDown();
                    }
                });
            } catch (Exception e) {
                Log.e("WatermarkRecorderView", "📸 [捕获水印] UI线程操作异常", e);
                latch.countDown();
            }
        });

        try {
            // 等待捕获完成，最多等待200ms
            if (!latch.await(200, TimeUnit.MILLISECONDS)) {
                Log.w("WatermarkRecorderView", "📸 [捕获水印] ⚠️ postOnAnimation 超时，尝试同步捕获兜底");
                captureWatermarkBitmapFallback(watermarkView, outBitmap);
            }
        } catch (InterruptedException e) {
            Log.w("WatermarkRecorderView", "📸 [捕获水印] 等待被中断", e);
            Thread.currentThread().interrupt();
        }

        if (outBitmap[0] != null) {
            Log.d("WatermarkRecorderView", String.format("📸 [捕获水印] 最终结果: %dx%d", 
                outBitmap[0].getWidth(), outBitmap[0].getHeight()));
        } else {
            Log.w("WatermarkRecorderView", "📸 [捕获水印] ⚠️ 所有捕获方式均失败");
        }
        return outBitmap[0];
    }

    /**
     * 备用捕获方式，用于 postOnAnimation 超时的情况
     */
    private void captureWatermarkBitmapFallback(View watermarkView, final Bitmap[] outBitmap) {
        // The fallback skips ensureWatermarkViewLayout and uses whatever measured size the view
        // already has. A zero size leaves outBitmap untouched.
        CountDownLatch latch = new CountDownLatch(1);
        watermarkView.post(() -> {
            try {
                int width = watermarkView.getMeasuredWidth();
                int height = watermarkView.getMeasuredHeight();
                if (width <= 0 || height <= 0) {
                    return;
                }
                Bitmap wmBitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
                Canvas wmCanvas = new Canvas(wmBitmap);
                wmCanvas.drawColor(Color.TRANSPARENT, PorterDuff.Mode.CLEAR);
                watermarkView.draw(wmCanvas);
                outBitmap[0] = wmBitmap;
                Log.d("WatermarkRecorderView", String.format("📸 [捕获水印] 兜底捕获成功: %dx%d", width, height));
            } catch (Exception e) {
                Log.e("WatermarkRecorderView", "📸 [捕获水印] 兜底捕获失败", e);
            } finally {
                latch.countDown();
            }
        });
        try {
            latch.await(100, TimeUnit.MILLISECONDS);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }

    /**
     * 递归调用 invalidate，保证嵌套布局的子视图也被标记重绘
     */
    private void invalidateViewHierarchy(View view) {
        if (view == null) {
            return;
        }
        // The parent is invalidated before its children. Recursion depth follows the depth of the
        // view tree.
        view.invalidate();
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                View child = group.getChildAt(i);
                if (child != null) {
                    invalidateViewHierarchy(child);
                }
            }
        }
    }
    
    /**
     * 按最大频率限制，在 UI 线程更新缓存
     */
    private void maybeUpdateWatermarkCacheOnUi(final View wmView) {
        try {
            int width = wmView.getMeasuredWidth();
            int height = wmView.getMeasuredHeight();
            if (width <= 0 || height <= 0) {
                return;
            }
            long now = SystemClock.uptimeMillis();
            // At most one update per 300 ms, about 3.33 per second. The timestamp is set before
            // posting, so a failed update still uses up its slot.
            if (now - lastWatermarkCacheUpdateMs < 300) return; // 限制 3.33fps 更新频率
            lastWatermarkCacheUpdateMs = now;
            
            wmView.post(() -> {
                try {
                    updateWatermarkCacheOnUi(wmView);
                } catch (Exception e) {
                    Log.w("WatermarkRecorderView", "⚠️ 更新水印缓存失败", e);
                }
            });
        } catch (Exception e) {
            Log.w("WatermarkRecorderView", "⚠️ 调度水印缓存更新失败", e);
        }
    }
    
    /**
     * 在 UI 线程更新缓存（双缓冲翻转）
     */
    private void updateWatermarkCacheOnUi(View wmView) {
        if (wmView.getMeasuredWidth() <= 0 || wmView.getMeasuredHeight() <= 0) {
            return;
        }
        
        int w = wmView.getMeasuredWidth();
        int h = wmView.getMeasuredHeight();
        final Bitmap backCopy;
        
        synchronized (watermarkCacheLock) {
            // The back Bitmap is reallocated only when it is missing, recycled, or a different
            // size from the view. Otherwise it is reused as is.
            if (watermarkCacheBack == null || watermarkCacheBack.isRecycled() || 
                watermarkCacheBack.getWidth() != w || watermarkCacheBack.getHeight() != h) {
                if (watermarkCacheBack != null && !watermarkCacheBack.isRecycled()) {
                    watermarkCacheBack.recycle();
                }
                watermarkCacheBack = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
            }
            backCopy = watermarkCacheBack;
        }
        
        // Drawing happens outside the lock, so the overlay can still read the front while the back
        // is being painted.
        if (backCopy != null && !backCopy.isRecycled()) {
            // 标记水印视图在下一帧重绘
            wmView.postInvalidateOnAnimation();
            Canvas canvas = new Canvas(backCopy);
            // The back buffer is reused and still holds an older frame, so it must be cleared to
            // transparent first.
            canvas.drawColor(Color.TRANSPARENT, PorterDuff.Mode.CLEAR);
            wmView.draw(canvas);
            
            synchronized (watermarkCacheLock) {
                // 交换 front/back
                Bitmap oldFront = watermarkCacheFront;
                watermarkCacheFront = watermarkCacheBack;
                watermarkCacheBack = oldFront;
            }
        }
    }
    
    /**
     * 同步刷新水印缓存（在短时间内强制至少更新一次）
     */
    private void updateWatermarkCacheSync(final View wmView) {
        try {
            CountDownLatch latch = new CountDownLatch(1);
            wmView.post(() -> {
                try {
                    ensureWatermarkViewLayout(wmView);
                    updateWatermarkCacheOnUi(wmView);
                } catch (Exception e) {
                    Log.w("WatermarkRecorderView", "⚠️ 同步刷新水印缓存失败", e);
                } finally {
                    latch.countDown();
                }
            });
            // 等待最多80ms
            try { latch.await(80, java.util.concurrent.TimeUnit.MILLISECONDS); } catch (InterruptedException ignored) {}
        } catch (Exception e) {
            Log.w("WatermarkRecorderView", "⚠️ 调度同步刷新水印缓存失败", e);
        }
    }
    
    /**
     * 启动水印缓存更新循环（每帧通过 postOnAnimation 调度）
     */
    private void startWatermarkCacheUpdater() {
        try {
            if (isWatermarkCacheRunning) {
                return;
            }
            // The flag is set before the first post, so a draw that happens meanwhile does not
            // start a second loop.
            isWatermarkCacheRunning = true;
            watermarkCacheUpdater = new Runnable() {
                @Override
                public void run() {
                    try {
                        if (!isWatermarkCacheRunning) return;
                        
                        View wv = getWatermarkView();
                        if (wv != null && wv.getVisibility() == VISIBLE) {
                            ensureWatermarkViewLayout(wv);
                            updateWatermarkCacheOnUi(wv);
                        }
                        
                    } catch (Exception e) {
                        Log.w("WatermarkRecorderView", "⚠️ 水印缓存循环异常", e);
                    } finally {
                        // 循环更新：每帧通过postOnAnimation调度下一次
                        if (isWatermarkCacheRunning) {
                            View wv = getWatermarkView();
                            (wv != null ? wv : WatermarkRecorderView.this)
                                .postOnAnimation(this);
                        }
                    }
                }
            };
            
            // 启动循环
            View wv = getWatermarkView();
            (wv != null ? wv : this).postOnAnimation(watermarkCacheUpdater);
            Log.d("WatermarkRecorderView", "🖼️ 水印缓存更新循环已启动");
        } catch (Exception e) {
            Log.w("WatermarkRecorderView", "⚠️ 启动水印缓存更新循环失败", e);
        }
    }
    
    /**
     * 停止水印缓存更新循环
     */
    private void stopWatermarkCacheUpdater() {
        // 先标记停止，阻止新的 postOnAnimation
        isWatermarkCacheRunning = false;
        
        try {
            View wv = getWatermarkView();
            if (wv != null && watermarkCacheUpdater != null) {
                wv.removeCallbacks(watermarkCacheUpdater);
            }
            if (watermarkCacheUpdater != null) {
                removeCallbacks(watermarkCacheUpdater);
            }
        } catch (Exception e) {
            Log.w("WatermarkRecorderView", "⚠️ 停止水印缓存更新器时异常: " + e.getMessage());
        }
        
        // Dropping the reference makes the next start build a new runnable.
        watermarkCacheUpdater = null;
    }
    
    /**
     * 释放水印缓存（回收双缓冲 Bitmap）
     */
    private void releaseWatermarkCache() {
        synchronized (watermarkCacheLock) {
            if (watermarkCacheFront != null && !watermarkCacheFront.isRecycled()) {
                try { 
                    watermarkCacheFront.recycle(); 
                } catch (Exception ignored) { }
            }
            if (watermarkCacheBack != null && !watermarkCacheBack.isRecycled()) {
                try { 
                    watermarkCacheBack.recycle(); 
                } catch (Exception ignored) { }
            }
            watermarkCacheFront = null;
            watermarkCacheBack = null;
            // A zero timestamp lets the next throttled update run at once.
            lastWatermarkCacheUpdateMs = 0L;
        }
    }
    
    /**
     * 设置闪光灯模式
     */
    public void setFlashMode(String flashMode) {
        if (flashMode == null) {
            Log.w("WatermarkRecorderView", "⚠️ flashMode为null，跳过设置");
            return;
        }
        
        // 自动闪光灯模式（或已启用亮度监测时的关闭模式）下，启用预览亮度监测
        if ("auto".equals(flashMode) || ("off".equals(flashMode) && enablePreviewLuma)) {
            enablePreviewLuma = true;
            ensurePreviewLumaMonitor();
        }
        
        // 模式未变化时跳过
        if (this.flashMode.equals(flashMode)) {
            Log.d("WatermarkRecorderView", "🔦 闪光灯模式未变化，跳过设置: " + flashMode);
            return;
        }
        
        this.flashMode = flashMode;
        Log.d("WatermarkRecorderView", "🔦 设置闪光灯模式: " + flashMode);
        // The new mode is recorded as pending and applied later by the scheduled update, not here.
        pendingFlashMode = flashMode;
        
        // 延迟更新（确保所有参数设置完成后再统一应用）
        scheduleParameterUpdate();
    }
    
    
    /**
     * 后台/熄屏：强制关闭闪光灯。
     *
     * <p>仅在当前为"on"/"open"时处理：将模式置为"off"，清空挂起的闪光请求，
     * 并在后台线程重新应用闪光灯参数。</p>
     */
    public void turnOffFlashForBackground() {
        // 仅当当前处于闪光输出模式时才处理
        if (!"on".equals(flashMode) && !"open".equals(flashMode)) {
            return;
        }
        Log.d("WatermarkRecorderView", "🔦 息屏/后台：强制关闭闪光灯");

        // 清空挂起的闪光请求
        flashMode = "off";
        pendingFlashMode = null;

        // Without a valid background handler only the fields change and no camera parameter is
        // applied.
        if (backgroundHandler != null && isHandlerValid(backgroundHandler)) {
            backgroundHandler.post(() -> {
                try {
                    // 通过统一路径应用闪光灯参数
                    updateFlashMode();
                } catch (Exception e) {
                    Log.e("WatermarkRecorderView", "❌ 息屏/后台关闭闪光灯失败", e);
                }
            });
        }
    }
}
