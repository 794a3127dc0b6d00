package com.zalmeto;

import android.graphics.Typeface;
import android.util.Base64;
import android.util.Log;

import com.facebook.react.bridge.Arguments;
import com.facebook.react.bridge.Promise;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContextBaseJavaModule;
import com.facebook.react.bridge.ReactMethod;
import com.facebook.react.views.text.ReactFontManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * 动态字体管理原生模块
 * 用于处理 Base64 格式的字体加载，将字体注册到 React Native 的字体系统
 */
public class FontManagerModule extends ReactContextBaseJavaModule {

    private static final String MODULE_NAME = "FontManager";
    private static final String TAG = "FontManager";

    // 已加载的字体缓存
    private static final Map<String, Typeface> loadedFonts = new ConcurrentHashMap<>();
    // 字体文件路径映射
    private static final Map<String, String> fontFilePaths = new ConcurrentHashMap<>();

    public FontManagerModule(ReactApplicationContext reactContext) {
        super(reactContext);
    }

    @Override
    public String getName() {
        return MODULE_NAME;
    }
    
    /**
     * 获取已加载的 Typeface
     */
    public static Typeface getLoadedTypeface(String fontFamily) {
        // The maps are static, so every module instance shares them. This returns null for a name
        // that is not loaded.
        return loadedFonts.get(fontFamily);
    }
    
    /**
     * 检查字体是否已加载
     */
    public static boolean isLoaded(String fontFamily) {
        return loadedFonts.containsKey(fontFamily);
    }

    /**
     * 获取字体文件路径
     * @param fontFamily 字体名称
     * @return 字体文件路径，未加载返回 null
     */
    public static String getFontFilePath(String fontFamily) {
        return fontFilePaths.get(fontFamily);
    }

    /**
     * 将 Typeface 注册到 React Native 的字体系统
     * 这使得 React Native 的 Text 组件可以使用加载的字体
     */
    private void registerToReactFontManager(String fontFamily, Typeface typeface) {
        ReactFontManager reactFontManager = ReactFontManager.getInstance();
        
        // 为常见的字重注册字体
        reactFontManager.setTypeface(fontFamily, Typeface.NORMAL, typeface);
        // All four styles are built from the one file, because ReactFontManager looks fonts up by
        // family and style. Without these entries, bold or italic Text would not resolve to this
        // family.
        reactFontManager.setTypeface(fontFamily, Typeface.BOLD, Typeface.create(typeface, Typeface.BOLD));
        reactFontManager.setTypeface(fontFamily, Typeface.ITALIC, Typeface.create(typeface, Typeface.ITALIC));
        reactFontManager.setTypeface(fontFamily, Typeface.BOLD_ITALIC, Typeface.create(typeface, Typeface.BOLD_ITALIC));
        
        Log.i(TAG, "字体已注册到 ReactFontManager (所有字重): " + fontFamily);
    }

    /**
     * 从 Base64 数据加载字体
     * @param fontFamily 字体名称
     * @param base64Data Base64 编码的字体数据
     * @param promise Promise 回调
     */
    @ReactMethod
    public void loadFont(String fontFamily, String base64Data, Promise promise) {
        try {
            // 检查是否已加载
            if (loadedFonts.containsKey(fontFamily)) {
                Log.i(TAG, "字体已加载: " + fontFamily);
                promise.resolve(fontFamily);
                return;
            }

            // 解码 Base64
            byte[] fontBytes = Base64.decode(base64Data, Base64.DEFAULT);

            // 将字体保存到内部存储
            File fontsDir = new File(getReactApplicationContext().getFilesDir(), "dynamic_fonts");
            // The result of mkdirs is not checked. If the directory cannot be created, the write
            // below fails and is reported as IO_ERROR.
            if (!fontsDir.exists()) {
                fontsDir.mkdirs();
            }

            // 字体文件路径
            File fontFile = new File(fontsDir, fontFamily + ".ttf");
            // The trailing separator makes this a directory-prefix test. Without it, a sibling
            // such as "dynamic_fonts2/x.ttf" would also pass.
            String fontsDirPath = fontsDir.getCanonicalPath() + File.separator;
            // Canonical paths resolve ".." and links. A name like "../x" becomes files/x.ttf,
            // which lies outside dynamic_fonts/, so it is rejected before anything is written.
            if (!fontFile.getCanonicalPath().startsWith(fontsDirPath)) {
                promise.reject("INVALID_NAME", "无效的字体名称: " + fontFamily);
                return;
            }

            // 写入字体文件
            try (FileOutputStream fos = new FileOutputStream(fontFile)) {
                fos.write(fontBytes);
            }

            // 从文件创建 Typeface
            // A file that is no font gives Typeface.DEFAULT, not null.
            Typeface typeface = Typeface.createFromFile(fontFile);
            if (typeface == null || typeface == Typeface.DEFAULT) {
                promise.reject("FONT_ERROR", "无法创建字体对象");
                return;
            }

            // 注册到 ReactFontManager，让 RN 的 Text 组件可以使用该字体
            registerToReactFontManager(fontFamily, typeface);

            // 缓存字体
            loadedFonts.put(fontFamily, typeface);
            // Both maps are filled only after the typeface was created and registered. So isLoaded
            // being true means Text can already use the family.
            fontFilePaths.put(fontFamily, fontFile.getAbsolutePath());

            Log.i(TAG, "字体加载成功: " + fontFamily + ", 路径: " + fontFile.getAbsolutePath());
            promise.resolve(fontFamily);

        } catch (IOException e) {
            // This covers failures from getCanonicalPath, the file open and the write.
            Log.e(TAG, "字体加载失败: " + e.getMessage());
            promise.reject("IO_ERROR", "字体文件写入失败: " + e.getMessage());
        } catch (Exception e) {
            // Invalid Base64 throws IllegalArgumentException from decode and ends up here as
            // EXCEPTION.
            Log.e(TAG, "字体加载异常: " + e.getMessage());
            promise.reject("EXCEPTION", e.getMessage());
        }
    }

    /**
     * 检查字体是否已注册
     * @param fontFamily 字体名称
     * @param promise Promise 回调
     */
    @ReactMethod
    public void isFontRegistered(String fontFamily, Promise promise) {
        try {
            promise.resolve(loadedFonts.containsKey(fontFamily));
        } catch (Exception e) {
            promise.reject("EXCEPTION", e.getMessage());
        }
    }

    /**
     * 获取字体文件路径
     * @param fontFamily 字体名称
     * @param promise Promise 回调
     */
    @ReactMethod
    public void getFontPath(String fontFamily, Promise promise) {
        try {
            promise.resolve(fontFilePaths.get(fontFamily));
        } catch (Exception e) {
            promise.reject("EXCEPTION", e.getMessage());
        }
    }

    /**
     * 从本地文件加载字体
     * @param fontFamily 字体名称
     * @param filePath 字体文件路径
     * @param promise Promise 回调
     */
    @ReactMethod
    public void loadFontFromFile(String fontFamily, String filePath, Promise promise) {
        try {
            // 检查是否已加载
            if (loadedFonts.containsKey(fontFamily)) {
                Log.i(TAG, "字体已加载: " + fontFamily);
                promise.resolve(fontFamily);
                return;
            }

            File fontFile = new File(filePath);
            if (!fontFile.exists()) {
                promise.reject("FILE_NOT_FOUND", "字体文件不存在: " + filePath);
                return;
            }

            // A file that is no font gives Typeface.DEFAULT, not null.
            Typeface typeface = Typeface.createFromFile(fontFile);
            if (typeface == null || typeface == Typeface.DEFAULT) {
                promise.reject("FONT_ERROR", "无法创建字体对象");
                return;
            }

            // 注册到 ReactFontManager，让 RN 的 Text 组件可以使用该字体
            registerToReactFontManager(fontFamily, typeface);

            loadedFonts.put(fontFamily, typeface);
            // The caller's path is stored as given. unloadFont deletes the file only if it lies in
            // dynamic_fonts/.
            fontFilePaths.put(fontFamily, filePath);

            Log.i(TAG, "字体加载成功: " + fontFamily);
            promise.resolve(fontFamily);

        } catch (Exception e) {
            Log.e(TAG, "字体加载异常: " + e.getMessage());
            promise.reject("EXCEPTION", e.getMessage());
        }
    }

    /**
     * 卸载字体
     * @param fontFamily 字体名称
     * @param promise Promise 回调
     */
    @ReactMethod
    public void unloadFont(String fontFamily, Promise promise) {
        try {
            // Only the two maps and the file are cleared. The typefaces already set in
            // ReactFontManager are left in place.
            loadedFonts.remove(fontFamily);
            String path = fontFilePaths.remove(fontFamily);
            
            // 删除字体文件
            if (path != null) {
                File fontFile = new File(path);
                // Only a file that this module keeps in dynamic_fonts/ is deleted; a file given to
                // loadFontFromFile from elsewhere stays where it is.
                String fontsDirPath = new File(getReactApplicationContext().getFilesDir(), "dynamic_fonts")
                        .getCanonicalPath() + File.separator;
                if (fontFile.exists() && fontFile.getCanonicalPath().startsWith(fontsDirPath)) {
                    fontFile.delete();
                }
            }

            Log.i(TAG, "字体已卸载: " + fontFamily);
            // This resolves true even when the name was never loaded.
            promise.resolve(true);

        } catch (Exception e) {
            promise.reject("EXCEPTION", e.getMessage());
        }
    }

    /**
     * 获取所有已加载的字体
     * @param promise Promise 回调
     */
    @ReactMethod
    public void getLoadedFonts(Promise promise) {
        try {
            // This copies a snapshot of the keys. Their order is unspecified, and loads running at
            // the same time may or may not appear.
            java.util.List<String> fontList = new ArrayList<>(loadedFonts.keySet());
            // The bridge carries a WritableArray, not a java.util.List.
            promise.resolve(Arguments.fromList(fontList));
        } catch (Exception e) {
            promise.reject("EXCEPTION", e.getMessage());
        }
    }
}
