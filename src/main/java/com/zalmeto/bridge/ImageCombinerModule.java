package com.zalmeto.bridge;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.net.Uri;
import android.util.Log;

import com.facebook.react.bridge.Arguments;
import com.facebook.react.bridge.Promise;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContextBaseJavaModule;
import com.facebook.react.bridge.ReactMethod;
import com.facebook.react.bridge.WritableMap;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class ImageCombinerModule extends ReactContextBaseJavaModule {
    /**
     * Log tag shared by every message from this module.
     */
    private static final String TAG = "ImageCombiner";

    /**
     * Kept so the background tasks can reach the content resolver and the cache directory after
     * the constructor returns.
     */
    private final ReactApplicationContext reactContext;
    /**
     * At most two jobs decode and encode at the same time; further calls wait in the pool's queue,
     * which bounds peak bitmap memory.
     */
    private final ExecutorService executorService;

    public ImageCombinerModule(ReactApplicationContext reactContext) {
        super(reactContext);
        this.reactContext = reactContext;
        // The pool is created once per module instance and lives until onCatalystInstanceDestroy
        // shuts it down.
        this.executorService = Executors.newFixedThreadPool(2);
    }

    @Override
    public String getName() {
        // JavaScript looks the module up under this name, so changing it breaks every caller.
        return "ImageCombiner";
    }

    /**
     * 从本地路径或 URI 加载 Bitmap
     */
    private Bitmap loadImageFromPath(String path) {
        // Returns null instead of throwing for a blank path, a missing file, an unreadable content
        // URI or a decode failure, so callers only need to check for null.
        if (path == null || path.isEmpty()) {
            return null;
        }

        try {
            // 处理 file:// 协议
            String filePath = path;
            if (path.startsWith("file://")) {
                filePath = path.substring(7);
            }

            File file = new File(filePath);
            if (file.exists()) {
                BitmapFactory.Options options = new BitmapFactory.Options();
                // Requests full 32-bit colour for file decodes; the content-URI branch below uses
                // the decoder's default options.
                options.inPreferredConfig = Bitmap.Config.ARGB_8888;
                return BitmapFactory.decodeFile(filePath, options);
            }

            // 处理 content:// URI
            if (path.startsWith("content://")) {
                Uri uri = Uri.parse(path);
                // openInputStream may return null, which falls through to the null return below.
                InputStream inputStream = reactContext.getContentResolver().openInputStream(uri);
                if (inputStream != null) {
                    Bitmap bitmap = BitmapFactory.decodeStream(inputStream);
                    // The stream is closed only after a successful decode; an exception here skips
                    // the close and goes to the catch.
                    inputStream.close();
                    return bitmap;
                }
            }
        } catch (Exception e) {
            Log.e(TAG, "加载图片失败: " + e.getMessage());
        }

        // Reached for a content URI whose stream was null and for any path that is neither an
        // existing file nor a content URI.
        return null;
    }

    /**
     * 垂直拼接照片和水印图片
     * 水印以照片宽度为基准进行自适应缩放
     * 
     * @param photoPath  照片路径（本地文件路径或 file:// URI）
     * @param watermarkPath 水印图片路径
     * @param quality    JPEG 压缩质量 (10-100)
     * @param maxBytes   最大字节数限制（可选，0 表示不限制）
     * @param bgColor    背景色（十六进制，如 "#FFFFFF"）
     * @param promise    返回结果
     */
    @ReactMethod
    public void combineImagesVertically(
            String photoPath,
            String watermarkPath,
            int quality,
            int maxBytes,
            String bgColor,
            Promise promise) {

        // Stacks the photo on top and the watermark below, stretched to the photo's width, in one
        // canvas. Every outcome, success or failure, settles the promise from the pool thread.
        executorService.execute(() -> {
            try {
                Bitmap photoBitmap = loadImageFromPath(photoPath);
                Bitmap watermarkBitmap = loadImageFromPath(watermarkPath);

                // Both images are loaded before either is checked, so a missing watermark is
                // reported only after a valid photo has been decoded.
                if (photoBitmap == null) {
                    promise.reject("PHOTO_LOAD_ERROR", "无法加载照片");
                    return;
                }
                if (watermarkBitmap == null) {
                    promise.reject("WATERMARK_LOAD_ERROR", "无法加载水印图片");
                    return;
                }

                Log.i(TAG, "📸 [ImageCombiner] 开始拼接图片");
                Log.i(TAG, "📸 [ImageCombiner] 照片尺寸: " + photoBitmap.getWidth() + "x" + photoBitmap.getHeight());
                Log.i(TAG, "📸 [ImageCombiner] 水印尺寸: " + watermarkBitmap.getWidth() + "x" + watermarkBitmap.getHeight());

                // 计算合成图片尺寸
                int photoWidth = photoBitmap.getWidth();
                int photoHeight = photoBitmap.getHeight();
                int watermarkOriginalWidth = watermarkBitmap.getWidth();
                int watermarkOriginalHeight = watermarkBitmap.getHeight();

                // 水印以照片宽度为基准进行缩放
                float scaleRatio = (float) photoWidth / watermarkOriginalWidth;
                // The watermark keeps its aspect ratio. For example, a 1080-wide photo and a
                // 540x100 watermark give a ratio of 2.0, so the watermark is drawn 1080x200. The
                // float-to-int cast drops any fraction.
                int newWatermarkWidth = photoWidth;
                int newWatermarkHeight = (int) (watermarkOriginalHeight * scaleRatio);

                Log.i(TAG, "📸 [ImageCombiner] 水印缩放比例: " + scaleRatio + ", 缩放后高度: " + newWatermarkHeight);

                // 合成图片高度 = 照片高度 + 水印缩放后高度
                int combinedHeight = photoHeight + newWatermarkHeight;
                // The canvas is exactly as wide as the photo, and the scaled watermark fills that
                // width.
                int combinedWidth = photoWidth;

                Log.i(TAG, "📸 [ImageCombiner] 合成图片尺寸: " + combinedWidth + "x" + combinedHeight);

                // 解析背景色
                int backgroundColor = parseColor(bgColor, Color.WHITE);

                // 创建合成图片
                Bitmap combinedBitmap = Bitmap.createBitmap(combinedWidth, combinedHeight, Bitmap.Config.ARGB_8888);
                // The default background is white when bgColor is absent or not six hex digits; it
                // shows only where either image has transparent pixels.
                Canvas canvas = new Canvas(combinedBitmap);

                // 填充背景色
                canvas.drawColor(backgroundColor);

                // 绘制照片（顶部）
                canvas.drawBitmap(photoBitmap, null, new Rect(0, 0, photoWidth, photoHeight), null);

                // 绘制水印（底部，缩放后的）
                Rect watermarkDest = new Rect(0, photoHeight, newWatermarkWidth, photoHeight + newWatermarkHeight);
                canvas.drawBitmap(watermarkBitmap, null, watermarkDest, null);

                Log.i(TAG, "📸 [ImageCombiner] 图片合成成功");

                // 压缩并保存图片
                String outputPath = compressAndSaveImage(combinedBitmap, quality, maxBytes);

                // 清理资源
                photoBitmap.recycle();
                // Recycling happens after compressAndSaveImage because encoding needs
                // combinedBitmap's pixels; the returned path points to the file on disk, not to
                // these bitmaps.
                watermarkBitmap.recycle();
                combinedBitmap.recycle();

                // A null path means the JPEG write failed inside compressAndSaveImage, which only
                // logs the error.
                if (outputPath == null) {
                    promise.reject("SAVE_ERROR", "图片保存失败");
                    return;
                }

                Log.i(TAG, "📸 [ImageCombiner] 图片保存成功: " + outputPath);

                // 返回结果
                WritableMap result = Arguments.createMap();
                result.putString("path", outputPath);
                result.putString("uri", "file://" + outputPath);
                result.putInt("width", combinedWidth);
                result.putInt("height", combinedHeight);
                result.putInt("photoHeight", photoHeight);
                result.putInt("watermarkHeight", newWatermarkHeight);

                // The reported width and height are the pre-compression canvas size;
                // compressAndSaveImage may have scaled the saved file down when maxBytes forced
                // it.
                promise.resolve(result);

            } catch (Exception e) {
                Log.e(TAG, "❌ [ImageCombiner] 异常: " + e.getMessage());
                promise.reject("EXCEPTION", e.getMessage() != null ? e.getMessage() : "未知异常");
            }
        });
    }

    /**
     * 在背景图的右下角放置水印图片
     * 
     * @param backgroundPath 背景图路径
     * @param watermarkPath 水印图片路径
     * @param scale 水印放大比例（基于原始尺寸）
     * @param paddingRight 距离右边的距离（像素）
     * @param paddingBottom 距离下边的距离（像素）
     * @param quality JPEG 压缩质量 (10-100)
     * @param promise 返回结果
     */
    @ReactMethod
    public void overlayImageAtBottomRight(
            String backgroundPath,
            String watermarkPath,
            double scale,
            double paddingRight,
            double paddingBottom,
            int quality,
            Promise promise) {

        // Draws the background unchanged and paints the watermark, scaled by the caller's factor,
        // inset from the bottom-right corner. The saved JPEG keeps the background's exact size.
        executorService.execute(() -> {
            // Declared outside the try so the finally block can recycle whatever was created,
            // including on the early-return rejections.
            Bitmap backgroundBitmap = null;
            Bitmap watermarkBitmap = null;
            Bitmap resultBitmap = null;

            try {
                // 加载背景图和水印图
                backgroundBitmap = loadImageFromPath(backgroundPath);
                watermarkBitmap = loadImageFromPath(watermarkPath);

                if (backgroundBitmap == null) {
                    promise.reject("BACKGROUND_LOAD_ERROR", "无法加载背景图片");
                    return;
                }
                if (watermarkBitmap == null) {
                    promise.reject("WATERMARK_LOAD_ERROR", "无法加载水印图片");
                    return;
                }

                Log.i(TAG, "📸 [ImageCombiner] overlayImageAtBottomRight 开始");
                Log.i(TAG, "📸 [ImageCombiner] 背景图片尺寸: " + backgroundBitmap.getWidth() + "x" + backgroundBitmap.getHeight());
                Log.i(TAG, "📸 [ImageCombiner] 水印图片尺寸: " + watermarkBitmap.getWidth() + "x" + watermarkBitmap.getHeight());
                Log.i(TAG, "📸 [ImageCombiner] 放大比例: " + scale + ", paddingRight: " + paddingRight + ", paddingBottom: " + paddingBottom);

                // 计算缩放后的水印尺寸
                int scaledWatermarkWidth = (int) (watermarkBitmap.getWidth() * scale);
                // The scale applies to the watermark's own pixel size, not to the background. For
                // example, 200x80 at scale 1.5 gives 300x120, truncated to whole pixels.
                int scaledWatermarkHeight = (int) (watermarkBitmap.getHeight() * scale);

                Log.i(TAG, "📸 [ImageCombiner] 缩放后水印尺寸: " + scaledWatermarkWidth + "x" + scaledWatermarkHeight);

                // 计算水印位置（右下角）
                int backgroundWidth = backgroundBitmap.getWidth();
                int backgroundHeight = backgroundBitmap.getHeight();

                // Measures back from the right edge. For example, a 1000-wide background, a
                // 300-wide watermark and paddingRight 20 give x = 680.
                float watermarkX = (float) (backgroundWidth - scaledWatermarkWidth - paddingRight);
                float watermarkY = (float) (backgroundHeight - scaledWatermarkHeight - paddingBottom);

                // 确保位置不会超出边界
                if (watermarkX < 0) watermarkX = 0;
                // Only the top and left are clamped. A watermark larger than the background starts
                // at 0 and is clipped by the canvas on the right or bottom.
                if (watermarkY < 0) watermarkY = 0;

                Log.i(TAG, "📸 [ImageCombiner] 水印位置: (" + watermarkX + ", " + watermarkY + ")");

                // 创建结果图片
                resultBitmap = Bitmap.createBitmap(backgroundWidth, backgroundHeight, Bitmap.Config.ARGB_8888);
                // A fresh mutable bitmap is needed because decoded bitmaps are not guaranteed to
                // be drawable into.
                Canvas canvas = new Canvas(resultBitmap);

                // 绘制背景图
                canvas.drawBitmap(backgroundBitmap, 0, 0, null);

                // 绘制水印图（抗锯齿、位图过滤）
                Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG);
                // A float rect keeps the fractional position from the padding; the filter flag
                // smooths the scaled watermark.
                RectF watermarkRect = new RectF(
                    watermarkX, 
                    watermarkY, 
                    watermarkX + scaledWatermarkWidth, 
                    watermarkY + scaledWatermarkHeight
                );
                canvas.drawBitmap(watermarkBitmap, null, watermarkRect, paint);

                Log.i(TAG, "📸 [ImageCombiner] 图片合成成功");

                // 压缩并保存图片
                String outputPath = compressAndSaveImage(resultBitmap, quality, 0);

                // maxBytes of 0 above means a single encode at the clamped quality, with no size
                // search.
                if (outputPath == null) {
                    promise.reject("SAVE_ERROR", "图片保存失败");
                    return;
                }

                Log.i(TAG, "📸 [ImageCombiner] 图片保存成功: " + outputPath);

                // 返回结果
                WritableMap result = Arguments.createMap();
                // The reported watermark position is the clamped value, so it can differ from what
                // the padding alone would give.
                result.putString("path", outputPath);
                result.putString("uri", "file://" + outputPath);
                result.putInt("width", backgroundWidth);
                result.putInt("height", backgroundHeight);
                result.putInt("watermarkWidth", scaledWatermarkWidth);
                result.putInt("watermarkHeight", scaledWatermarkHeight);
                result.putDouble("watermarkX", watermarkX);
                result.putDouble("watermarkY", watermarkY);

                // The finally block runs after the resolve, so the bitmaps are recycled only once
                // the result map is built.
                promise.resolve(result);

            } catch (Exception e) {
                Log.e(TAG, "❌ [ImageCombiner] overlayImageAtBottomRight 异常: " + e.getMessage());
                promise.reject("EXCEPTION", e.getMessage() != null ? e.getMessage() : "未知异常");
            } finally {
                // 清理资源
                if (backgroundBitmap != null) backgroundBitmap.recycle();
                if (watermarkBitmap != null) watermarkBitmap.recycle();
                if (resultBitmap != null) resultBitmap.recycle();
            }
        });
    }

    /**
     * 获取图片信息
     */
    @ReactMethod
    public void getImageInfo(String path, Promise promise) {
        // Reads only the image header to report its pixel size without allocating a bitmap. Only
        // local file paths are decoded here.
        executorService.execute(() -> {
            // A null path makes startsWith throw; the catch turns that into a LOAD_ERROR
            // rejection.
            try {
                // 只读取图片尺寸，不加载完整图片
                BitmapFactory.Options options = new BitmapFactory.Options();
                // With this flag decodeFile returns null and only fills outWidth and outHeight.
                options.inJustDecodeBounds = true;
                
                String filePath = path;
                if (path.startsWith("file://")) {
                    filePath = path.substring(7);
                }
                
                BitmapFactory.decodeFile(filePath, options);
                
                // The decoder leaves the bounds non-positive when the file is missing or is not a
                // decodable image, so this check replaces a null-result check.
                if (options.outWidth <= 0 || options.outHeight <= 0) {
                    promise.reject("LOAD_ERROR", "无法加载图片");
                    return;
                }

                WritableMap result = Arguments.createMap();
                result.putInt("width", options.outWidth);
                result.putInt("height", options.outHeight);
                // Fixed at 1.0 because the dimensions are the raw stored size.
                result.putDouble("scale", 1.0); // 原图缩放比例

                promise.resolve(result);

            } catch (Exception e) {
                // The rejection message may be null when the exception carries none.
                Log.e(TAG, "获取图片信息失败: " + e.getMessage());
                promise.reject("LOAD_ERROR", e.getMessage());
            }
        });
    }

    /**
     * 压缩并保存图片到缓存目录
     */
    private String compressAndSaveImage(Bitmap bitmap, int quality, int maxBytes) {
        // Writes a JPEG to the cache and returns its absolute path, or null if any step throws.
        // When maxBytes is positive it first searches quality, then falls back to one downscale.
        try {
            // 获取缓存目录
            File cacheDir = reactContext.getCacheDir();
            // The name is derived from the current millisecond time.
            String fileName = "combined_" + System.currentTimeMillis() + ".jpg";
            File outputFile = new File(cacheDir, fileName);

            // 先压缩一次
            int currentQuality = quality;
            // Quality is clamped to 10..100, e.g. 150 becomes 100 and 5 becomes 10, before the
            // first encode.
            if (currentQuality > 100) currentQuality = 100;
            if (currentQuality < 10) currentQuality = 10;

            FileOutputStream fos = new FileOutputStream(outputFile);
            bitmap.compress(Bitmap.CompressFormat.JPEG, currentQuality, fos);
            fos.flush();
            fos.close();

            // 如果设置了最大字节数，且当前文件大小超过限制，需要进一步压缩
            if (maxBytes > 0 && outputFile.length() > maxBytes) {
                // Size shrinking runs only when a limit was given and the first encode exceeds it.
                Log.i(TAG, "📸 [ImageCombiner] 当前文件大小: " + outputFile.length() + " bytes, 目标: " + maxBytes + " bytes, 开始压缩");

                // 通过二分调整质量来减小文件大小
                int minQuality = 10;
                // A bisection between minQuality and the current upper bound: a midpoint that is
                // still too large becomes the new upper bound, one that fits becomes the new lower
                // bound.
                int iterations = 0;
                int maxIterations = 10;

                // The loop stops after ten rounds, once the file fits, or once the bounds are
                // within five quality points. For example, starting at 90 it tries 50; if that is
                // too large it tries 30; if that fits the loop exits with the file already under
                // the limit.
                while (iterations < maxIterations && outputFile.length() > maxBytes && currentQuality - minQuality > 5) {
                    // Each round overwrites the same output file, so the file on disk always holds
                    // the most recent attempt.
                    int midQuality = (minQuality + currentQuality) / 2;
                    
                    fos = new FileOutputStream(outputFile);
                    bitmap.compress(Bitmap.CompressFormat.JPEG, midQuality, fos);
                    fos.flush();
                    fos.close();

                    if (outputFile.length() > maxBytes) {
                        currentQuality = midQuality;
                    } else {
                        minQuality = midQuality;
                    }
                    iterations++;
                    Log.i(TAG, "📸 [ImageCombiner] 压缩迭代 " + iterations + ": 质量=" + midQuality + ", 大小=" + outputFile.length() + " bytes");
                }

                // 如果质量压缩后仍然超过限制，尝试缩小尺寸
                if (outputFile.length() > maxBytes) {
                    // Reached when even the lowest tried quality is still over the limit.
                    Log.i(TAG, "📸 [ImageCombiner] 质量压缩不够，尝试缩小尺寸");
                    
                    // File size grows roughly with pixel count, so each side is scaled by the
                    // square root of the byte ratio. For example, a 200000-byte limit and an
                    // 800000-byte file give 0.5.
                    float scaleFactor = (float) Math.sqrt((double) maxBytes / outputFile.length());
                    // The factor never drops below 0.5, so each side keeps at least half its
                    // length.
                    if (scaleFactor < 0.5f) scaleFactor = 0.5f;

                    int newWidth = (int) (bitmap.getWidth() * scaleFactor);
                    int newHeight = (int) (bitmap.getHeight() * scaleFactor);

                    // Filtering is on, which smooths the downscaled pixels.
                    Bitmap scaledBitmap = Bitmap.createScaledBitmap(bitmap, newWidth, newHeight, true);
                    
                    fos = new FileOutputStream(outputFile);
                    // The downscaled image is encoded once at fixed quality 80, independent of the
                    // searched quality. No further size check follows.
                    scaledBitmap.compress(Bitmap.CompressFormat.JPEG, 80, fos);
                    fos.flush();
                    fos.close();

                    // Only the temporary scaled copy is recycled here; the caller still owns the
                    // bitmap passed in.
                    scaledBitmap.recycle();
                    Log.i(TAG, "📸 [ImageCombiner] 缩放后尺寸: " + newWidth + "x" + newHeight + ", 大小: " + outputFile.length() + " bytes");
                }
            }

            Log.i(TAG, "📸 [ImageCombiner] 最终文件大小: " + outputFile.length() + " bytes (" + (outputFile.length() / 1024.0) + " KB)");

            // The path is returned whether or not the final size met maxBytes.
            return outputFile.getAbsolutePath();

        } catch (Exception e) {
            // Exceptions are logged and turned into a null path; the calling methods reject with
            // SAVE_ERROR on null.
            Log.e(TAG, "❌ [ImageCombiner] 文件保存失败: " + e.getMessage());
            return null;
        }
    }

    /**
     * 在背景图的左上角放置水印图片
     */
    @ReactMethod
    public void overlayImageAtTopLeft(
            String backgroundPath,
            String watermarkPath,
            double scale,
            double paddingLeft,
            double paddingTop,
            int quality,
            Promise promise) {

        // Mirrors overlayImageAtBottomRight but measures the padding from the top-left corner. It
        // also pulls the watermark back inside the right and bottom edges.
        executorService.execute(() -> {
            Bitmap backgroundBitmap = null;
            Bitmap watermarkBitmap = null;
            Bitmap resultBitmap = null;

            try {
                // 加载背景图和水印图
                backgroundBitmap = loadImageFromPath(backgroundPath);
                watermarkBitmap = loadImageFromPath(watermarkPath);

                if (backgroundBitmap == null) {
                    promise.reject("BACKGROUND_LOAD_ERROR", "无法加载背景图片");
                    return;
                }
                if (watermarkBitmap == null) {
                    promise.reject("WATERMARK_LOAD_ERROR", "无法加载水印图片");
                    return;
                }

                Log.i(TAG, "📸 [ImageCombiner] overlayImageAtTopLeft 开始");
                Log.i(TAG, "📸 [ImageCombiner] 背景图片尺寸: " + backgroundBitmap.getWidth() + "x" + backgroundBitmap.getHeight());
                Log.i(TAG, "📸 [ImageCombiner] 水印图片尺寸: " + watermarkBitmap.getWidth() + "x" + watermarkBitmap.getHeight());
                Log.i(TAG, "📸 [ImageCombiner] 放大比例: " + scale + ", paddingLeft: " + paddingLeft + ", paddingTop: " + paddingTop);

                // 计算缩放后的水印尺寸
                int scaledWatermarkWidth = (int) (watermarkBitmap.getWidth() * scale);
                int scaledWatermarkHeight = (int) (watermarkBitmap.getHeight() * scale);

                Log.i(TAG, "📸 [ImageCombiner] 缩放后水印尺寸: " + scaledWatermarkWidth + "x" + scaledWatermarkHeight);

                // 计算水印位置（左上角）
                int backgroundWidth = backgroundBitmap.getWidth();
                int backgroundHeight = backgroundBitmap.getHeight();

                // The padding is used directly as the draw position. For example, paddingLeft 16
                // places the watermark 16 pixels from the left edge.
                float watermarkX = (float) paddingLeft;
                float watermarkY = (float) paddingTop;

                // 确保位置不会超出边界
                if (watermarkX < 0) watermarkX = 0;
                // Negative padding is clamped to 0 first.
                if (watermarkY < 0) watermarkY = 0;
                // If the watermark would cross the right edge, it is moved left until it ends at
                // the edge. For example, a 1000-wide background with a 300-wide watermark and
                // paddingLeft 800 gives x = 700.
                if (watermarkX + scaledWatermarkWidth > backgroundWidth) watermarkX = backgroundWidth - scaledWatermarkWidth;
                // The same rule applies at the bottom edge using the scaled height.
                if (watermarkY + scaledWatermarkHeight > backgroundHeight) watermarkY = backgroundHeight - scaledWatermarkHeight;

                Log.i(TAG, "📸 [ImageCombiner] 水印位置: (" + watermarkX + ", " + watermarkY + ")");

                // 创建结果图片
                resultBitmap = Bitmap.createBitmap(backgroundWidth, backgroundHeight, Bitmap.Config.ARGB_8888);
                Canvas canvas = new Canvas(resultBitmap);

                // 绘制背景图
                canvas.drawBitmap(backgroundBitmap, 0, 0, null);

                // 绘制水印图（抗锯齿、位图过滤）
                Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG);
                RectF watermarkRect = new RectF(
                    watermarkX, 
                    watermarkY, 
                    watermarkX + scaledWatermarkWidth, 
                    watermarkY + scaledWatermarkHeight
                );
                canvas.drawBitmap(watermarkBitmap, null, watermarkRect, paint);

                Log.i(TAG, "📸 [ImageCombiner] 图片合成成功");

                // 压缩并保存图片
                String outputPath = compressAndSaveImage(resultBitmap, quality, 0);

                // Like the bottom-right overlay, this passes maxBytes 0, so only the first encode
                // at the clamped quality happens.
                if (outputPath == null) {
                    promise.reject("SAVE_ERROR", "图片保存失败");
                    return;
                }

                Log.i(TAG, "📸 [ImageCombiner] 图片保存成功: " + outputPath);

                // 返回结果
                WritableMap result = Arguments.createMap();
                result.putString("path", outputPath);
                result.putString("uri", "file://" + outputPath);
                result.putInt("width", backgroundWidth);
                result.putInt("height", backgroundHeight);
                result.putInt("watermarkWidth", scaledWatermarkWidth);
                result.putInt("watermarkHeight", scaledWatermarkHeight);
                result.putDouble("watermarkX", watermarkX);
                result.putDouble("watermarkY", watermarkY);

                promise.resolve(result);

            } catch (Exception e) {
                Log.e(TAG, "❌ [ImageCombiner] overlayImageAtTopLeft 异常: " + e.getMessage());
                promise.reject("EXCEPTION", e.getMessage() != null ? e.getMessage() : "未知异常");
            } finally {
                // 清理资源
                if (backgroundBitmap != null) backgroundBitmap.recycle();
                if (watermarkBitmap != null) watermarkBitmap.recycle();
                if (resultBitmap != null) resultBitmap.recycle();
            }
        });
    }

    /**
     * 解析颜色字符串
     */
    private int parseColor(String colorString, int defaultColor) {
        // Null or empty input returns the fallback without logging.
        if (colorString == null || colorString.isEmpty()) {
            return defaultColor;
        }
        try {
            // Every '#' is removed, so "#FF8800" and "FF8800" are treated the same.
            String color = colorString.replace("#", "");
            // Only six hex digits are accepted. Three- or eight-digit forms skip parsing and fall
            // through to the default.
            if (color.length() == 6) {
                // Color.parseColor throws IllegalArgumentException on non-hex characters, which
                // the catch turns into the default colour.
                return Color.parseColor("#" + color);
            }
        } catch (Exception e) {
            Log.e(TAG, "解析颜色失败: " + e.getMessage());
        }
        return defaultColor;
    }

    @Override
    public void onCatalystInstanceDestroy() {
        // Shutting down lets tasks already queued finish; the executor rejects any task submitted
        // after this.
        super.onCatalystInstanceDestroy();
        executorService.shutdown();
    }
}
