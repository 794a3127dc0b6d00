/*
 * React Native module that gives JavaScript two asynchronous image operations. processImage runs a
 * local image through a GPUPixel chain (face reshape, then beauty filter) and writes a PNG.
 * composeWithBackground draws an image over a solid color on a canvas of chosen size and writes a
 * JPEG. Both check their input on the calling thread, then queue the work on one single-thread
 * executor, so jobs run one at a time in submission order and settle their Promise from that
 * worker thread. GPUPixel is initialized once in the constructor; the resulting flag gates only
 * processImage, since composing uses plain Android graphics.
 */
package com.zalmeto.bridge;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.util.Log;

import com.facebook.react.bridge.Promise;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContextBaseJavaModule;
import com.facebook.react.bridge.ReactMethod;
import com.facebook.react.bridge.ReadableMap;
import com.pixpark.gpupixel.FaceDetector;
import com.pixpark.gpupixel.GPUPixel;
import com.pixpark.gpupixel.GPUPixelFilter;
import com.pixpark.gpupixel.GPUPixelSinkRawData;
import com.pixpark.gpupixel.GPUPixelSourceImage;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.ByteBuffer;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Exposed to JavaScript under the name returned by getName; owns the shared executor and the
 * GPUPixel init state used by the React methods below.
 */
public class BeautyProcessorBridge extends ReactContextBaseJavaModule {

    private static final String TAG = "BeautyProcessorBridge";
    private static final String MODULE_NAME = "BeautyProcessorBridge";

    /**
     * Kept so both output-path generators can fall back to the app cache directory.
     */
    private final ReactApplicationContext mContext;
    /**
     * One worker thread shared by both React methods, so a compose job queued behind a slow beauty
     * job waits for it to finish.
     */
    private final ExecutorService executorService;

    /**
     * True only if GPUPixel.Init returned without throwing; processImage rejects with
     * NOT_INITIALIZED while it is false.
     */
    private boolean isInitialized = false;

    public BeautyProcessorBridge(ReactApplicationContext reactContext) {
        super(reactContext);
        mContext = reactContext;
        executorService = Executors.newSingleThreadExecutor();
        // 初始化 GPUPixel
        try {
            // A failed Init is caught so the module is still constructed and registered; only
            // beauty processing becomes unavailable.
            GPUPixel.Init(mContext.getApplicationContext());
            isInitialized = true;
            Log.i(TAG, "GPUPixel initialized successfully");
        } catch (Exception e) {
            Log.e(TAG, "Failed to initialize GPUPixel: " + e.getMessage());
        }
    }

    /**
     * JavaScript looks the module up by this string, which matches TAG.
     */
    @Override
    public String getName() {
        return MODULE_NAME;
    }

    /**
     * 去掉 file:// 前缀，空路径返回空字符串
     */
    private String normalizePath(String path) {
        if (path == null || path.isEmpty()) {
            return "";
        }
        return path.startsWith("file://") ? path.substring(7) : path;
    }

    /**
     * 处理图像美颜
     * @param imagePath 图像路径（支持 file:// 和普通路径）
     * @param options 美颜选项（white, smooth/blur, faceSlim, eyeBig）
     * @param promise Promise 回调，resolve 为处理后的图像路径
     */
    @ReactMethod
    public void processImage(String imagePath, ReadableMap options, Promise promise) {
        // Checks run in this order on the caller's thread, so bad input rejects at once without
        // queuing any work.
        if (imagePath == null || imagePath.isEmpty()) {
            promise.reject("INVALID_PATH", "Image path is empty");
            return;
        }

        if (!isInitialized) {
            promise.reject("NOT_INITIALIZED", "GPUPixel is not initialized");
            return;
        }

        // 处理 file:// 前缀
        String filePath = normalizePath(imagePath);

        // 检查文件是否存在
        File inputFile = new File(filePath);
        // Only local files are accepted here; processWithGPUPixel checks again on the worker
        // thread.
        if (!inputFile.exists()) {
            promise.reject("FILE_NOT_FOUND", "Image file does not exist: " + filePath);
            return;
        }

        // 从 options 中获取参数
        float whiteness = 0.0f;
        float blur = 0.0f;
        float faceSlim = 0.0f;
        float eyeBig = 0.0f;

        // Keys that are absent leave the value at 0; when both "smooth" and "blur" are present,
        // "smooth" wins.
        if (options != null) {
            if (options.hasKey("white")) {
                whiteness = (float) options.getDouble("white");
            }
            if (options.hasKey("smooth")) {
                blur = (float) options.getDouble("smooth");
            } else if (options.hasKey("blur")) {
                blur = (float) options.getDouble("blur");
            }
            if (options.hasKey("faceSlim")) {
                faceSlim = (float) options.getDouble("faceSlim");
            }
            if (options.hasKey("eyeBig")) {
                eyeBig = (float) options.getDouble("eyeBig");
            }
        }
        
        // 将参数值映射到滤镜支持的范围
        // - whiteness: 范围 0-0.2
        // - blur (skin_smoothing): 范围 0-1
        // - faceSlim: 范围 0-0.05
        // - eyeBig: 范围 0-0.2

        float finalWhiteness = whiteness / 500.0f;  // 除以 500 后限制在 0-0.2
        // Example: white 50 gives 0.1; white 150 gives 0.3, clamped to 0.2; negative input clamps
        // to 0.
        finalWhiteness = Math.min(Math.max(finalWhiteness, 0.0f), 0.2f);

        // Example: smooth 40 gives 0.4; anything above 100 clamps to 1.0.
        float finalBlur = blur / 100.0f;  // 0-100 -> 0-1
        finalBlur = Math.min(Math.max(finalBlur, 0.0f), 1.0f);
        // 未提供 smooth/blur 时，磨皮强度沿用美白值
        if (blur == 0.0f && options != null && !options.hasKey("smooth") && !options.hasKey("blur")) {
            finalBlur = finalWhiteness;
        }
            
        // Example: faceSlim 100 gives 0.05, the ceiling, so every input above 100 has the same
        // effect.
        float finalFaceSlim = faceSlim / 2000.0f;  // 除以 2000 后限制在 0-0.05
        finalFaceSlim = Math.min(Math.max(finalFaceSlim, 0.0f), 0.05f);
        
        // Example: eyeBig 100 gives 0.2; the mapping and clamp are the same as for whiteness.
        float finalEyeBig = eyeBig / 500.0f;  // 除以 500 后限制在 0-0.2
        finalEyeBig = Math.min(Math.max(finalEyeBig, 0.0f), 0.2f);
        
        Log.i(TAG, "processImage called with path: " + filePath);
        Log.i(TAG, "Beauty params - white: " + finalWhiteness + ", blur: " + finalBlur + ", faceSlim: " + finalFaceSlim + ", eyeBig: " + finalEyeBig);

        // 在后台线程执行
        float finalWhiteness1 = finalWhiteness;
        float finalBlur1 = finalBlur;
        float finalFaceSlim1 = finalFaceSlim;
        float finalEyeBig1 = finalEyeBig;
        // Everything after this point runs on the executor thread; the Promise is settled there,
        // exactly once per path.
        executorService.execute(() -> {
            // 生成输出路径
            String outputPath = generateOutputPath(filePath);
            Log.i(TAG, "Generated output path: " + outputPath);

            // 使用 GPUPixel 处理图像（使用映射后的范围值）
            boolean success = processWithGPUPixel(filePath, outputPath, finalWhiteness1, finalBlur1, finalFaceSlim1, finalEyeBig1);

            Log.i(TAG, "processWithGPUPixel result: " + success);
            File outputFile = new File(outputPath);
            // Success needs both a true return and an output file on disk; either failing leads to
            // PROCESS_FAILED.
            if (success && outputFile.exists()) {
                // 返回处理后的图片路径
                Log.i(TAG, "Beauty processing succeeded, output: " + outputPath);
                promise.resolve(outputPath);
            } else {
                Log.e(TAG, "Beauty processing failed. success=" + success + ", fileExists=" + outputFile.exists());
                promise.reject("PROCESS_FAILED", "Beauty processing failed (check GPUPixel integration).");
            }
        });
    }

    /**
     * 处理背景填充
     * @param imagePath 图像路径（支持 file:// 和普通路径）
     * @param options 填充选项（backgroundColor, width, height）
     * @param promise Promise 回调，resolve 为处理后的图像路径
     */
    @ReactMethod
    public void composeWithBackground(String imagePath, ReadableMap options, Promise promise) {
        // Unlike processImage, there is no existence or init check here; http(s) URLs are allowed,
        // and a missing or undecodable source surfaces later as LOAD_FAILED.
        if (imagePath == null || imagePath.isEmpty()) {
            promise.reject("INVALID_PATH", "Image path is empty");
            return;
        }

        // 从 options 中获取参数
        String backgroundColor = "#ffffff";
        int targetWidth = 0;
        int targetHeight = 0;

        if (options != null) {
            if (options.hasKey("backgroundColor")) {
                backgroundColor = options.getString("backgroundColor");
            }
            if (options.hasKey("width")) {
                targetWidth = options.getInt("width");
            }
            if (options.hasKey("height")) {
                targetHeight = options.getInt("height");
            }
        }

        // 处理 file:// 前缀
        String originalPath = normalizePath(imagePath);

        Log.i(TAG, "composeWithBackground called with path: " + originalPath);
        Log.i(TAG, "Options - bgColor: " + backgroundColor + ", width: " + targetWidth + ", height: " + targetHeight);

        // 在后台线程执行
        int finalTargetWidth = targetWidth;
        int finalTargetHeight = targetHeight;
        String finalBackgroundColor = backgroundColor;
        executorService.execute(() -> {
            try {
                // 加载原始图像
                Bitmap sourceBitmap = loadBitmapFromPath(originalPath);
                if (sourceBitmap == null) {
                    promise.reject("LOAD_FAILED", "Failed to load source image: " + originalPath);
                    return;
                }

                // 计算输出尺寸
                int outWidth = finalTargetWidth > 0 ? finalTargetWidth : sourceBitmap.getWidth();
                int outHeight = finalTargetHeight > 0 ? finalTargetHeight : sourceBitmap.getHeight();

                Log.i(TAG, "Source bitmap size: " + sourceBitmap.getWidth() + "x" + sourceBitmap.getHeight());
                Log.i(TAG, "Output size: " + outWidth + "x" + outHeight);

                // 创建输出 Bitmap 并绘制背景和原图
                Bitmap outputBitmap = Bitmap.createBitmap(outWidth, outHeight, Bitmap.Config.ARGB_8888);
                Canvas canvas = new Canvas(outputBitmap);

                // 填充背景色
                int bgColor = parseColor(finalBackgroundColor);
                canvas.drawColor(bgColor);

                // 使用 center-crop 方式居中绘制原图（cover 模式，填满画布并居中裁剪溢出部分）
                Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG);
                // Cover scaling. Example: source 400x300 on a 200x200 canvas gives scaleX 0.5 and
                // scaleY 0.667, so scale is 0.667. The image becomes 267x200 with left =
                // (200-267)/2 = -33, and about 33 px are cropped from each side.
                float scaleX = (float) outWidth / sourceBitmap.getWidth();
                float scaleY = (float) outHeight / sourceBitmap.getHeight();
                // Because the scaled image covers the whole canvas, the background color shows
                // only through transparent or translucent source pixels.
                float scale = Math.max(scaleX, scaleY); // 取更大比例，保证完全覆盖画布
                
                int scaledWidth = Math.round(sourceBitmap.getWidth() * scale);
                int scaledHeight = Math.round(sourceBitmap.getHeight() * scale);
                int left = (outWidth - scaledWidth) / 2;
                int top = (outHeight - scaledHeight) / 2;
                
                Rect dstRect = new Rect(left, top, left + scaledWidth, top + scaledHeight);
                canvas.drawBitmap(sourceBitmap, null, dstRect, paint);
                // The source is no longer needed once drawn, so its pixel memory is freed before
                // the slower encode step.
                sourceBitmap.recycle();

                // 保存结果
                String outputPath = generateComposedOutputPath(originalPath);
                FileOutputStream fos = null;
                try {
                    fos = new FileOutputStream(outputPath);
                    // JPEG at quality 95 stores no alpha, so the result is opaque even where the
                    // canvas kept transparency.
                    boolean compressed = outputBitmap.compress(Bitmap.CompressFormat.JPEG, 95, fos);
                    fos.flush();

                    if (compressed) {
                        Log.i(TAG, "Compose succeeded, output: " + outputPath);
                        // Resolves only when compress reports success; the stream is still closed
                        // in the finally block.
                        promise.resolve(outputPath);
                    } else {
                        promise.reject("SAVE_FAILED", "Failed to save composed image");
                    }
                } finally {
                    if (fos != null) {
                        try {
                            fos.close();
                        } catch (IOException e) {
                            Log.e(TAG, "Failed to close FileOutputStream: " + e.getMessage());
                        }
                    }
                    // Recycled on every path through this try, whether the write succeeded, failed
                    // or threw.
                    outputBitmap.recycle();
                }
            } catch (Exception e) {
                Log.e(TAG, "Error in composeWithBackground: " + e.getMessage());
                e.printStackTrace();
                promise.reject("COMPOSE_FAILED", "Failed to compose image: " + e.getMessage());
            }
        });
    }
    
    /**
     * 从文件路径或 URL 加载 Bitmap
     */
    private Bitmap loadBitmapFromPath(String path) {
        try {
            // Remote images are downloaded with 10-second connect and read timeouts. decodeStream
            // yields null for data it cannot decode, which the caller reports as LOAD_FAILED.
            if (path.startsWith("http://") || path.startsWith("https://")) {
                URL url = new URL(path);
                HttpURLConnection connection = (HttpURLConnection) url.openConnection();
                connection.setDoInput(true);
                connection.setConnectTimeout(10000);
                connection.setReadTimeout(10000);
                connection.connect();
                InputStream inputStream = connection.getInputStream();
                Bitmap bitmap = BitmapFactory.decodeStream(inputStream);
                inputStream.close();
                return bitmap;
            } else {
                File file = new File(path);
                // A missing local file returns null instead of throwing, giving the same
                // LOAD_FAILED result as an undecodable one.
                if (!file.exists()) {
                    Log.e(TAG, "File not found: " + path);
                    return null;
                }
                return BitmapFactory.decodeFile(path);
            }
        } catch (Exception e) {
            Log.e(TAG, "Failed to load bitmap from path: " + path + ", error: " + e.getMessage());
            return null;
        }
    }
    
    /**
     * 解析颜色字符串（支持 #ffffff、rgb()、rgba() 格式）
     */
    private int parseColor(String colorString) {
        // Null or empty input gives white, the same default composeWithBackground starts from.
        if (colorString == null || colorString.isEmpty()) {
            return Color.WHITE;
        }
        
        try {
            // 处理 rgb() 或 rgba() 格式
            if (colorString.startsWith("rgb")) {
                // 提取数字部分
                String cleaned = colorString.replaceAll("[rgba()\\s]", "");
                String[] parts = cleaned.split(",");
                int r = Integer.parseInt(parts[0].trim());
                int g = Integer.parseInt(parts[1].trim());
                int b = Integer.parseInt(parts[2].trim());
                int a = 255;
                if (parts.length > 3) {
                    float alpha = Float.parseFloat(parts[3].trim());
                    a = Math.round(alpha * 255);
                }
                return Color.argb(a, r, g, b);
            }
            // 处理 #hex 格式
            return Color.parseColor(colorString);
        } catch (Exception e) {
            Log.e(TAG, "Failed to parse color: " + colorString + ", using white");
            return Color.WHITE;
        }
    }

    /**
     * 生成填充背景后的输出路径
     */
    private String generateComposedOutputPath(String inputPath) {
        File inputFile = new File(inputPath);
        String parentDir = inputFile.getParent();
        // A bare file name or an http(s) URL has no local parent, so output goes to the app cache
        // directory.
        if (parentDir == null || parentDir.isEmpty() || inputPath.startsWith("http://") || inputPath.startsWith("https://")) {
            parentDir = mContext.getCacheDir().getAbsolutePath();
        }

        String fileName = inputFile.getName();
        int lastDotIndex = fileName.lastIndexOf('.');
        // The dot index must be above 0, so a name like ".jpg" is kept whole and "a.b.jpg" becomes
        // "a.b".
        String nameWithoutExt = lastDotIndex > 0 ? fileName.substring(0, lastDotIndex) : fileName;

        // 使用毫秒时间戳 + 随机数确保唯一性
        long timestamp = System.currentTimeMillis();
        int random = (int) (Math.random() * 1000000);
        // Example: "photo.jpg" gives "photo_composed_<millis>_004213.jpg"; %06d zero-pads the
        // random part, which ranges from 0 to 999999.
        String outputFileName = String.format("%s_composed_%d_%06d.jpg", nameWithoutExt, timestamp, random);

        String outputPath = parentDir + File.separator + outputFileName;

        // 如果文件已存在，先删除
        File outputFile = new File(outputPath);
        // Clears any file already at this exact name so the JPEG write starts from an empty file.
        if (outputFile.exists()) {
            outputFile.delete();
        }

        return outputPath;
    }

    /**
     * 使用 GPUPixel 处理图像
     * 完整管线: SourceImage -> FaceReshapeFilter -> BeautyFaceFilter -> SinkRawData
     */
    private boolean processWithGPUPixel(String inputPath, String outputPath, 
                                         float whiteLevel, float beautyLevel, 
                                         float faceSlim, float eyeBig) {
        // Declared outside the try so the finally block can destroy whichever objects were created
        // before a failure or early return.
        GPUPixelSourceImage sourceImage = null;
        GPUPixelFilter beautyFilter = null;
        GPUPixelFilter reshapeFilter = null;
        GPUPixelSinkRawData sinkRawData = null;
        FaceDetector faceDetector = null;
        
        try {
            // 验证输入文件存在
            File inputFile = new File(inputPath);
            if (!inputFile.exists()) {
                Log.e(TAG, "Input file not found: " + inputPath);
                return false;
            }
            
            // 创建源图像
            sourceImage = GPUPixelSourceImage.CreateFromFile(inputPath);
            if (sourceImage == null) {
                Log.e(TAG, "Failed to create SourceImage");
                return false;
            }
            
            // 创建 GPUPixel 滤镜
            beautyFilter = GPUPixelFilter.Create("BeautyFaceFilter");
            reshapeFilter = GPUPixelFilter.Create("FaceReshapeFilter");
            
            // 创建人脸检测器
            faceDetector = FaceDetector.Create();
            
            // 创建输出数据接收器
            sinkRawData = GPUPixelSinkRawData.Create();
            
            // All four objects must exist before wiring; if any is missing, the finally block
            // still destroys the ones that were created.
            if (beautyFilter == null || reshapeFilter == null || faceDetector == null || sinkRawData == null) {
                Log.e(TAG, "Failed to create GPUPixel filters");
                return false;
            }
            
            // 构建滤镜链: SourceImage -> FaceReshapeFilter -> BeautyFaceFilter -> SinkRawData
            sourceImage.AddSink(reshapeFilter);
            reshapeFilter.AddSink(beautyFilter);
            beautyFilter.AddSink(sinkRawData);
            Log.i(TAG, "Filter pipeline connected successfully");
            
            // 设置滤镜参数
            Log.i(TAG, "Setting filter params - whiteness: " + whiteLevel + ", blur: " + beautyLevel
                    + ", faceSlim: " + faceSlim + ", eyeBig: " + eyeBig);
            beautyFilter.SetProperty("skin_smoothing", beautyLevel);
            beautyFilter.SetProperty("whiteness", whiteLevel);
            reshapeFilter.SetProperty("thin_face", faceSlim);
            reshapeFilter.SetProperty("big_eye", eyeBig);
            Log.i(TAG, "Filter params set successfully");
            
            // 检测人脸关键点 (使用 SourceImage 的缓冲区)
            int imgWidth = sourceImage.GetWidth();
            int imgHeight = sourceImage.GetHeight();
            byte[] rgbaBuffer = sourceImage.GetRgbaImageBuffer();
            if (rgbaBuffer != null && imgWidth > 0 && imgHeight > 0) {
                int stride = imgWidth * 4;
                Log.i(TAG, "Detecting face landmarks with SourceImage buffer, w=" + imgWidth + " h=" + imgHeight + " stride=" + stride);
                float[] landmarks = faceDetector.detect(rgbaBuffer, imgWidth, imgHeight, stride, 1, 1);
                // With no face found, no landmarks are set and rendering still goes ahead; the
                // result then depends only on the beauty filter settings.
                if (landmarks != null && landmarks.length > 0) {
                    reshapeFilter.SetProperty("face_landmark", landmarks);
                    Log.i(TAG, "Face landmark detected: " + (landmarks.length / 2) + " points");
                } else {
                    Log.i(TAG, "No face landmark detected");
                }
            }
            
            // 执行滤镜处理
            Log.i(TAG, "Starting render...");
            sourceImage.Render();
            Log.i(TAG, "Render completed");
            
            // 获取处理后的图像数据
            int outWidth = sinkRawData.GetWidth();
            int outHeight = sinkRawData.GetHeight();
            byte[] resultBuffer = sinkRawData.GetRgbaBuffer();
            Log.i(TAG, "Output size: " + outWidth + "x" + outHeight + ", pixels: " + (resultBuffer != null ? resultBuffer.length : "null"));
            
            // A missing buffer or non-positive size counts as failure, and the caller then rejects
            // with PROCESS_FAILED.
            if (resultBuffer == null || outWidth <= 0 || outHeight <= 0) {
                Log.e(TAG, "SinkRawData has no output - outWidth: " + outWidth + ", outHeight: " + outHeight);
                return false;
            }
            
            // 保存处理后的图像
            byte[] sourceBuffer = sourceImage.GetRgbaImageBuffer();
            if (sourceBuffer == null) {
                return false;
            }
            // Runs only when both buffers have the same length. It copies byte 3 of each 4-byte
            // pixel from the source; e.g. pixel 10 uses index 40, so alpha is at 43.
            if (sourceBuffer.length == resultBuffer.length) {
                // 输出像素沿用源图的 alpha 通道
                for (int i = 0; i < outWidth * outHeight; i++) {
                    int idx = i * 4;
                    resultBuffer[idx + 3] = sourceBuffer[idx + 3];
                }
            }
            // 创建 Bitmap 并填充像素数据
            Bitmap outputBitmap = Bitmap.createBitmap(outWidth, outHeight, Bitmap.Config.ARGB_8888);
            // The bytes are copied as they are, so the buffer must hold at least width*height*4
            // bytes; if it is too short, the exception is caught below and false is returned.
            outputBitmap.copyPixelsFromBuffer(ByteBuffer.wrap(resultBuffer));
            
            // 保存为文件
            FileOutputStream fos = null;
            try {
                fos = new FileOutputStream(outputPath);
                // PNG is lossless, so the quality argument has no effect, and the alpha copied
                // above is kept.
                boolean compressed = outputBitmap.compress(Bitmap.CompressFormat.PNG, 100, fos);
                fos.flush();
                // The finally block below closes the stream and recycles the bitmap before this
                // value reaches the caller.
                return compressed;
            } finally {
                if (fos != null) {
                    try {
                        fos.close();
                    } catch (IOException e) {
                        Log.e(TAG, "Failed to close FileOutputStream: " + e.getMessage());
                    }
                }
                outputBitmap.recycle();
            }
            
        } catch (Exception e) {
            Log.e(TAG, "Error in processWithGPUPixel: " + e.getMessage());
            e.printStackTrace();
            return false;
        } finally {
            // 清理 GPUPixel 资源
            if (sinkRawData != null) {
                try { sinkRawData.Destroy(); } catch (Exception e) { Log.e(TAG, "Failed to destroy sinkRawData: " + e.getMessage()); }
            }
            if (beautyFilter != null) {
                try { beautyFilter.Destroy(); } catch (Exception e) { Log.e(TAG, "Failed to destroy beautyFaceFilter: " + e.getMessage()); }
            }
            if (reshapeFilter != null) {
                try { reshapeFilter.Destroy(); } catch (Exception e) { Log.e(TAG, "Failed to destroy faceReshapeFilter: " + e.getMessage()); }
            }
            if (faceDetector != null) {
                try { faceDetector.destroy(); } catch (Exception e) { Log.e(TAG, "Failed to destroy faceDetector: " + e.getMessage()); }
            }
            if (sourceImage != null) {
                try { sourceImage.Destroy(); } catch (Exception e) { Log.e(TAG, "Failed to destroy sourceImage: " + e.getMessage()); }
            }
        }
    }

    /**
     * 生成输出文件路径
     */
    private String generateOutputPath(String inputPath) {
        // Same naming scheme as generateComposedOutputPath but with "_beauty_" and ".png". There
        // is no URL check, because processImage only accepts an existing local file.
        File inputFile = new File(inputPath);
        String parentDir = inputFile.getParent();
        if (parentDir == null || parentDir.isEmpty()) {
            parentDir = mContext.getCacheDir().getAbsolutePath();
        }

        String fileName = inputFile.getName();
        int lastDotIndex = fileName.lastIndexOf('.');
        String nameWithoutExt = lastDotIndex > 0 ? fileName.substring(0, lastDotIndex) : fileName;
        
        // 使用毫秒时间戳 + 随机数确保唯一性
        long timestamp = System.currentTimeMillis();
        int random = (int) (Math.random() * 1000000);
        // Example: "/sdcard/DCIM/photo.jpg" gives "/sdcard/DCIM/photo_beauty_<millis>_000731.png"
        // in the same directory as the input.
        String outputFileName = String.format("%s_beauty_%d_%06d.png", nameWithoutExt, timestamp, random);

        String outputPath = parentDir + File.separator + outputFileName;
        
        // 如果文件已存在，先删除
        File outputFile = new File(outputPath);
        if (outputFile.exists()) {
            outputFile.delete();
        }
        
        return outputPath;
    }
}
