package com.zalmeto.bridge;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.text.TextUtils;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.exifinterface.media.ExifInterface;

import com.facebook.react.bridge.Promise;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContextBaseJavaModule;
import com.facebook.react.bridge.ReactMethod;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Locale;

public class PhotoDpiBridge extends ReactContextBaseJavaModule {

    public PhotoDpiBridge(@Nullable ReactApplicationContext reactContext) {
        super(reactContext);
    }

    @NonNull
    @Override
    public String getName() {
        return "PhotoDpiBridge";
    }

    /**
     * Used both as the bitmap density and as the EXIF rational "300/1".
     */
    private static final int TARGET_DPI = 300;

    @ReactMethod
    public void convertTo300Dpi(String imagePath, Promise promise) {
        if (TextUtils.isEmpty(imagePath)) {
            promise.reject("INVALID_PATH", "Image path is empty");
            return;
        }

        String normalizedPath = imagePath.startsWith("file://")
                ? imagePath.substring("file://".length())
                : imagePath;

        File sourceFile = new File(normalizedPath);
        if (!sourceFile.exists()) {
            promise.reject("FILE_NOT_FOUND", "Image file does not exist");
            return;
        }

        // A null decode result, for an unsupported or corrupt file, rejects with INVALID_IMAGE.
        Bitmap bitmap = BitmapFactory.decodeFile(normalizedPath);
        if (bitmap == null) {
            promise.reject("INVALID_IMAGE", "Unable to decode image");
            return;
        }

        bitmap.setDensity(TARGET_DPI);

        File outputFile = createOutputFile(sourceFile);
        try (FileOutputStream outputStream = new FileOutputStream(outputFile)) {
            // The output is always JPEG at quality 100, whatever the source format; for example,
            // photo.png becomes photo_dpi300.jpg.
            bitmap.compress(Bitmap.CompressFormat.JPEG, 100, outputStream);
        } catch (IOException e) {
            promise.reject("WRITE_FAILED", "Unable to write processed image", e);
            // The bitmap is recycled on both the failure and the success path, because it is no
            // longer needed once it is encoded.
            bitmap.recycle();
            return;
        }

        bitmap.recycle();

        try {
            // EXIF is edited after the stream is closed, and saveAttributes rewrites the finished
            // JPEG.
            ExifInterface exif = new ExifInterface(outputFile.getAbsolutePath());
            String resolution = String.format(Locale.US, "%d/%d", TARGET_DPI, 1);
            exif.setAttribute(ExifInterface.TAG_X_RESOLUTION, resolution);
            exif.setAttribute(ExifInterface.TAG_Y_RESOLUTION, resolution);
            // 2 = 英寸
            exif.setAttribute(ExifInterface.TAG_RESOLUTION_UNIT, "2");
            // The pixels are written as they were stored, so the source's orientation tag goes with
            // them and the photo shows the same way up.
            exif.setAttribute(ExifInterface.TAG_ORIENTATION,
                    new ExifInterface(normalizedPath).getAttribute(ExifInterface.TAG_ORIENTATION));
            exif.saveAttributes();
        } catch (IOException ignored) {
            // EXIF写入失败不影响返回结果
        }

        promise.resolve("file://" + outputFile.getAbsolutePath());
    }

    /**
     * Places the output beside the source, or in the cache directory when the path has no parent
     * (for example, a bare "photo.jpg"). Only the last extension is cut, and only when the dot is
     * not first: "IMG.1.jpg" gives "IMG.1_dpi300.jpg" and ".hidden" gives ".hidden_dpi300.jpg".
     * Any existing output is deleted, so repeated conversions overwrite it.
     */
    private File createOutputFile(File sourceFile) {
        File parentDir = sourceFile.getParentFile();
        if (parentDir == null) {
            parentDir = getReactApplicationContext().getCacheDir();
        }

        String fileName = sourceFile.getName();
        String nameWithoutExtension = fileName;
        int dotIndex = fileName.lastIndexOf('.');
        if (dotIndex > 0) {
            nameWithoutExtension = fileName.substring(0, dotIndex);
        }

        String outputName = nameWithoutExtension + "_dpi300.jpg";
        File outputFile = new File(parentDir, outputName);
        if (outputFile.exists()) {
            outputFile.delete();
        }
        return outputFile;
    }
}
