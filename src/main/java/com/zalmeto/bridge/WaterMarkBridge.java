/*
 * Exposes native Android features to React Native under the module name from getName: one-key
 * login, push registration, device environment checks, an image editor, saving videos to the
 * gallery, synchronous storage over the default MMKV instance, and analytics events. Most
 * asynchronous methods answer through a Promise, often with a JSON string that carries a code
 * field instead of a rejection. Image editing takes two steps: openImageEditSize stores the
 * promise, registers this module as an observer and starts the editor activity, and update later
 * resolves that promise when a result tagged with this instance's KEY_UUID arrives. Lifecycle
 * callbacks registered in the constructor write the background flag, and checkIsBackground reads
 * it.
 */
package com.zalmeto.bridge;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.content.res.AssetFileDescriptor;
import android.database.Cursor;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.view.inputmethod.InputMethodManager;

import com.chuanglan.shanyan_sdk.OneKeyLoginManager;
import com.chuanglan.shanyan_sdk.listener.InitListener;
import com.chuanglan.shanyan_sdk.listener.OneKeyLoginListener;
import com.chuanglan.shanyan_sdk.listener.OpenLoginAuthListener;
import com.facebook.react.bridge.LifecycleEventListener;
import com.facebook.react.bridge.Promise;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContextBaseJavaModule;
import com.facebook.react.bridge.ReactMethod;
import com.facebook.react.bridge.ReadableMap;
import com.tencent.mmkv.MMKV;
import com.umeng.analytics.MobclickAgent;
import com.umeng.commonsdk.UMConfigure;
import com.umeng.commonsdk.listener.OnGetOaidListener;
import com.zalmeto.util.CheckVirtual;
import com.zalmeto.util.EmulatorDetectUtil;
import com.zalmeto.util.ShanyanConfigUtils;
import com.zalmeto.util.Utils;
import com.zk.push.Push;
import com.zk.push.PushInterface;
import com.zk.push.PushMessage;
import com.zk.push.utils.PushLog;
import com.zk.push.utils.RomUtil;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Observable;
import java.util.Observer;
import java.util.UUID;

import me.selnotec.imaging.IMGEditActivity;
import me.selnotec.imaging.observable.CVOReturn;
import me.selnotec.imaging.observable.CustomViewObservable;

import org.json.JSONObject;

public class WaterMarkBridge extends ReactContextBaseJavaModule implements Observer {
  /**
   * Upper bound used by openImageEditSize: 10 × 1024 × 1024 = 10,485,760 bytes. A file of exactly
   * this size still opens; one byte more is rejected.
   */
  private static final long MAX_IMAGE_SIZE_BYTES = 10L * 1024L * 1024L;
  /**
   * The React application context, used for content resolvers, package info and SDK calls; calls
   * that need an Activity go through getCurrentActivity instead.
   */
  private Context mContext;
  /**
   * Random per-instance tag passed to the editor as returnTo; update ignores any CVOReturn whose
   * returnTo differs, so results addressed to other observers of the shared observable are not
   * consumed here.
   */
  private String KEY_UUID = java.util.UUID.randomUUID().toString();
  /**
   * Promise of the latest openImageEditSize call; a second call before a result arrives overwrites
   * it, so only the newest caller is resolved.
   */
  private Promise imageEditPromise;
  /**
   * Static, so every instance of the bridge reports the same value; set from React Native's host
   * lifecycle.
   */
  private static boolean isBackground = false; // false:前台;true:后台

  public WaterMarkBridge(ReactApplicationContext reactContext) {
    super(reactContext);
    mContext = reactContext;
    // The listeners flip the shared static flag so the synchronous checkIsBackground can answer
    // without waiting on a callback.
    reactContext.addLifecycleEventListener(new LifecycleEventListener() {
      @Override
      public void onHostResume() {
        isBackground = false;
      }

      @Override
      public void onHostPause() {
        isBackground = true;
      }

      @Override
      public void onHostDestroy() {
      }
    });
  }

  @Override
  public String getName() {
    return "WaterMarkBridge";
  }

  /**
   * Blocking synchronous method: JavaScript receives the boolean directly rather than a promise.
   */
  @ReactMethod(isBlockingSynchronousMethod = true)
  public boolean checkIsBackground() {
    return isBackground;
  }

  /**
   * Every path that reaches resolve passes a JSON string: code 0 when the init status is not 1022
   * (message taken from innerDesc), code 3 when opening the auth page reports a status other than
   * 1000, code 1 with the token on a login status of 1000, and code 4 with errCode otherwise.
   * showBack and the promise are also handed to the theme config builder.
   */
  @ReactMethod
  public void onePass(String showBack, Promise promise) {
    final Promise pm = promise;
    final String sB = showBack;
    // The auth page is configured and opened only from inside the init callback, so init has to
    // finish before the login UI can appear.
    OneKeyLoginManager.getInstance().init(mContext.getApplicationContext(), "YOUR_SHANYAN_APP_ID", new InitListener() {
      @Override
      public void getInitStatus(int i, String s) {
        if (1022 == i) {
          OneKeyLoginManager.getInstance().setAuthThemeConfig(ShanyanConfigUtils.getCConfig(mContext.getApplicationContext(), true, pm, sB), null);
          OneKeyLoginManager.getInstance().openLoginAuth(true, new OpenLoginAuthListener() {
            @Override
            public void getOpenLoginAuthStatus(int i, String s) {
              // A 1000 status is not resolved here; the promise is left for the login listener
              // below to settle.
              if (1000 != i) {
                try {
                  JSONObject resObj = new JSONObject();
                  resObj.put("code", "3");
                  resObj.put("message", s);
                  pm.resolve(resObj.toString());
                } catch (Exception e) {
                  e.printStackTrace();
                }
              }
            }
          }, new OneKeyLoginListener() {
            @Override
            public void getOneKeyLoginStatus(int i, String s) {
              try {
                if (1000 == i) {
                  // The status string is parsed as JSON and only its token field is forwarded,
                  // e.g. {"token":"abc"} becomes {"code":"1","token":"abc"}.
                  JSONObject resObj = new JSONObject(s);
                  JSONObject returnObj = new JSONObject();
                  returnObj.put("code", "1");
                  returnObj.put("token", resObj.optString("token"));
                  pm.resolve(returnObj.toString());
                } else {
                  JSONObject resObj = new JSONObject();
                  resObj.put("code", "4");
                  resObj.put("errCode", i);
                  resObj.put("message", s.toString());
                  pm.resolve(resObj.toString());
                }
              } catch (Exception e) {
                e.printStackTrace();
              }
            }
          });
        } else {
          try {
            JSONObject resObj = new JSONObject();
            resObj.put("code", "0");
            // A status string that is not valid JSON throws here, and the empty catch means
            // nothing is resolved in that case.
            JSONObject obj = new JSONObject(s);
            resObj.put("message", obj.optString("innerDesc"));
            pm.resolve(resObj.toString());
          } catch (Exception e) { }
        }
      }
    });
  }

  @ReactMethod
  public void getPushRegID(Promise promise) {
    final Promise pm = promise;
    // onRegister resolves with {"code":code,"regID":id}; each other callback rejects the same
    // promise, using its callback name as the code.
    PushInterface pushInterface = new PushInterface() {
      @Override
      public void onRegister(Context context, int code, String regID) {
        try {
          PushLog.i("获取regId成功: " + regID);
          JSONObject resObj = new JSONObject();
          resObj.put("code", code);
          resObj.put("regID", regID);
          pm.resolve(resObj.toString());
        } catch (Exception ex) {
          PushLog.i("onRegister error: " + ex.getMessage());
          // A failure while building the JSON rejects with an empty code.
          pm.reject("");
        }
      }

      @Override
      public void onUnRegister(Context context) {
        PushLog.i("onUnRegister romtype: " + RomUtil.romtype());
        pm.reject("onUnRegister");
      }

      @Override
      public void onPaused(Context context) {
        PushLog.i("onPaused");
        pm.reject("onPaused");
      }

      @Override
      public void onResume(Context context) {
        PushLog.i("onResume");
        pm.reject("onResume");
      }

      @Override
      public void onMessage(Context context, PushMessage pushMessage) {
        PushLog.i("onMessage: " + pushMessage.toString());
        pm.reject("onMessage");
      }

      @Override
      public void onMessageClicked(Context context, PushMessage pushMessage) {
        PushLog.i("MessageClicked: " + pushMessage.toString());
        pm.reject("MessageClicked");
      }

      @Override
      public void onMessageThrough(Context context, PushMessage pushMessage) {
        PushLog.i("onMessageThrough:" + pushMessage.toString());
        pm.reject("onMessageThrough");
      }
    };
    try {
      // Registration is given the root storage path from Utils; a synchronous throw rejects with
      // PUSH_INIT_ERROR.
      Push.register(mContext, true, Utils.getFileRootPath(), pushInterface);
    } catch (Exception e) {
      pm.reject("PUSH_INIT_ERROR", e.getMessage());
    }
  }

  @ReactMethod
  public void checkCheatDetector(Promise promise) {
    // Runs all four checks synchronously on the calling thread, then resolves a JSON string with
    // haveCheatApp (the string from Utils.existVirtApp) plus the isShellApp, isRoot and isEmulator
    // booleans.
    final Promise pm = promise;
    // 判断是否存在非本包app
    String cheatApp = Utils.existVirtApp();
    // 判断是否是虚拟空间
    boolean isShellApp = CheckVirtual.judgeVirt(mContext);
    // 判断是否已root
    boolean isRoot = Utils.isRootSystem();
    // 判断是否是模拟器
    boolean isEmulator = EmulatorDetectUtil.getSingleInstance().isEmulator(mContext);
    try {
      JSONObject resObj = new JSONObject();
      resObj.put("haveCheatApp", cheatApp);
      resObj.put("isShellApp", isShellApp);
      resObj.put("isRoot", isRoot);
      resObj.put("isEmulator", isEmulator);
      pm.resolve(resObj.toString());
    } catch (Exception e) {}
  }

  @ReactMethod
  public void openImageEdit(String uriPath, Promise promise) {
    // Passes -1 for both dimensions; they reach the editor unchanged as originalWidth and
    // originalHeight.
    openImageEditSize(uriPath, -1, -1, promise);
  }

  @ReactMethod
  public void openImageEditSize(String uriPath, int w, int h, Promise promise) {
    try {
      // A negative size means unknown, such as a missing file or an unreadable provider, and
      // unknown sizes are let through; only a known size above the cap is rejected.
      long sizeBytes = getImageSizeBytes(uriPath);
      if (sizeBytes >= 0 && sizeBytes > MAX_IMAGE_SIZE_BYTES) {
        if (promise != null) {
          promise.reject("IMAGE_TOO_LARGE", "Image is larger than 10MB, editing is not allowed.");
        }
        return;
      }

      // Stored before the activity is launched; update reads it when the editor reports back.
      imageEditPromise = promise;
      // Only update removes this registration again, and only after a matching Intent result.
      CustomViewObservable.getInstance().addObserver(this);
      Intent intent = new Intent(mContext, IMGEditActivity.class);
      // A plain file path, which getImageSizeBytes also takes, is handed on as a file:// URI.
      Uri imageUri = Uri.parse(uriPath);
      intent.putExtra("IMAGE_URI", imageUri.getScheme() == null ? Uri.fromFile(new File(uriPath)) : imageUri);
      // The output target is the Utils root path followed by data/<current millis>.jpg, so each
      // call gets a new file name.
      intent.putExtra("IMAGE_SAVE_PATH", Utils.getFileRootPath() + "data/" + System.currentTimeMillis() + ".jpg");
      intent.putExtra("returnTo", KEY_UUID);
      intent.putExtra("originalWidth", w);
      intent.putExtra("originalHeight", h);
      // getCurrentActivity can be null when no activity is attached; the resulting exception is
      // caught and rejects with IMAGE_EDIT_OPEN_ERROR.
      getCurrentActivity().startActivity(intent);
    } catch (Exception e) {
      if (promise != null) {
        promise.reject("IMAGE_EDIT_OPEN_ERROR", e.getMessage());
      }
    }
  }

  @Override
  public void update(Observable observable, Object object) {
    if (object instanceof CVOReturn) {
      if (KEY_UUID.equals(((CVOReturn) object).returnTo)) {
        if (((CVOReturn)object).returnData instanceof Intent) {
          CustomViewObservable.getInstance().deleteObserver(this);
          Intent data = (Intent) ((CVOReturn) object).returnData;
          CVOReturn.TYPE type = (CVOReturn.TYPE) data.getSerializableExtra("type");
          if (CVOReturn.TYPE.IMAGE_EDIT == type){
            String path = data.getStringExtra("path");
            if (imageEditPromise != null) {
              try {
                imageEditPromise.resolve(path);
              } catch (Exception e) {
                imageEditPromise.reject(e.getMessage());
              }
            }
          }
        }
      }
    }
  }

  @ReactMethod
  public void showKeyboard(Promise promise) {
    try {
      // A missing current activity throws here and rejects with E_KEYBOARD.
      InputMethodManager imm = (InputMethodManager) getCurrentActivity().getSystemService(android.content.Context.INPUT_METHOD_SERVICE);
      if (imm != null) {
        // This is a toggle: SHOW_FORCED shows a hidden keyboard, and the same call can hide a
        // keyboard that is already shown. On success the promise resolves with null.
        imm.toggleSoftInput(InputMethodManager.SHOW_FORCED, InputMethodManager.HIDE_IMPLICIT_ONLY);
      }
      promise.resolve(null);
    } catch (Exception e) {
      promise.reject("E_KEYBOARD", e.getMessage());
    }
  }

  @ReactMethod
  public void saveVideoToGallery(String sourcePath, Promise promise) {
    if (sourcePath == null || sourcePath.isEmpty()) {
      if (promise != null) promise.reject("E_INVALID_PATH", "sourcePath is empty");
      return;
    }

    try {
      ContentResolver resolver = mContext.getContentResolver();
      InputStream in = null;
      Uri parsed = null;
      try {
        parsed = Uri.parse(sourcePath);
      } catch (Exception ignored) {
      }

      String scheme = parsed != null ? parsed.getScheme() : null;
      if ("content".equalsIgnoreCase(scheme)) {
        in = resolver.openInputStream(parsed);
        if (in == null) {
          if (promise != null) promise.reject("E_OPEN_SRC", "failed to open content uri: " + sourcePath);
          return;
        }
      } else {
        File src = "file".equalsIgnoreCase(scheme) ? new File(parsed.getPath()) : new File(sourcePath);
        if (!src.exists()) {
          if (promise != null) promise.reject("E_NOT_FOUND", "source file not found: " + sourcePath);
          return;
        }
        in = new FileInputStream(src);
      }

      String fileName = "watermark_video_" + System.currentTimeMillis() + ".mp4";
      if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
        ContentValues values = new ContentValues();
        values.put(MediaStore.MediaColumns.DISPLAY_NAME, fileName);
        values.put(MediaStore.MediaColumns.MIME_TYPE, "video/mp4");
        // DATE_ADDED is stored in seconds, hence milliseconds divided by 1000.
        values.put(MediaStore.MediaColumns.DATE_ADDED, System.currentTimeMillis() / 1000L);
        values.put(MediaStore.Video.Media.RELATIVE_PATH, Environment.DIRECTORY_MOVIES + "/WatermarkVideos");

        Uri videoUri = resolver.insert(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, values);
        if (videoUri == null) {
          if (promise != null) promise.reject("E_INSERT_FAIL", "Failed to insert into MediaStore");
          // The input stream is closed by hand here because no try-with-resources block owns it
          // yet.
          try {
            in.close();
          } catch (Exception ignored) {
          }
          return;
        }

        // Declaring in as source hands it to try-with-resources, so both streams close on every
        // exit, including the early return when no output stream opens.
        try (InputStream source = in; OutputStream out = resolver.openOutputStream(videoUri)) {
          if (out == null) {
            if (promise != null) promise.reject("E_OUTPUT_STREAM", "Failed to open output stream");
            return;
          }
          // Copies in 8 KB chunks until read returns -1 at end of stream.
          byte[] buf = new byte[8192];
          int len;
          while ((len = source.read(buf)) != -1) {
            out.write(buf, 0, len);
          }
          out.flush();
        }

        if (promise != null) {
          promise.resolve(videoUri.toString());
        }
      } else {
        File moviesDir = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_MOVIES), "WatermarkVideos");
        if (!moviesDir.exists()) {
          // The mkdirs result is not checked; if the folder still does not exist, FileOutputStream
          // throws, and that becomes an E_IO rejection.
          moviesDir.mkdirs();
        }

        File targetFile = new File(moviesDir, fileName);
        try (InputStream source = in; OutputStream out = new FileOutputStream(targetFile)) {
          byte[] buf = new byte[8192];
          int len;
          while ((len = source.read(buf)) != -1) {
            out.write(buf, 0, len);
          }
          out.flush();
        }

        // 通知媒体库（兼容老设备）
        MediaScannerConnection.scanFile(
          mContext,
          new String[]{targetFile.getAbsolutePath()},
          new String[]{"video/mp4"},
          (path, uri) -> {
            if (promise != null) {
              if (uri != null) {
                promise.resolve(uri.toString());
              } else {
                promise.resolve(Uri.fromFile(targetFile).toString());
              }
            }
          }
        );
      }
    } catch (IOException e) {
      // IOException, including FileNotFoundException from opening either stream, rejects as E_IO;
      // any other exception rejects as E_UNKNOWN.
      if (promise != null) promise.reject("E_IO", e.getMessage());
    } catch (Exception e) {
      if (promise != null) promise.reject("E_UNKNOWN", e.getMessage());
    }
  }

  @ReactMethod(isBlockingSynchronousMethod = true)
  public String getStorageSync(String key) {
    try {
      if (key == null || key.isEmpty()) {
        return "";
      }
      String value = MMKV.defaultMMKV().decodeString(key, "");
      return value != null ? value : "";
    } catch (Exception ignored) {
      return "";
    }
  }

  @ReactMethod(isBlockingSynchronousMethod = true)
  public void setStorageSync(ReadableMap obj) {
    try {
      MMKV kv;
      String key, value;
      key = obj.getString("key");
      value = obj.hasKey("value") ? obj.getString("value") : "";
      if (key == null || key.isEmpty()) {
        return;
      }
      kv = MMKV.defaultMMKV();
      kv.encode(key, value);
    } catch (Exception ex) {
      ex.printStackTrace();
    }
  }

  @ReactMethod(isBlockingSynchronousMethod = true)
  public void removeStorageSync(String key) {
    try {
      if (key != null && !key.isEmpty()) {
        MMKV.defaultMMKV().removeValueForKey(key);
      }
    } catch (Exception ex) {
      ex.printStackTrace();
    }
  }

  @ReactMethod(isBlockingSynchronousMethod = true)
  public void clearStorageSync() {
    try {
      MMKV.defaultMMKV().clearAll();
    } catch (Exception ignored) {
    }
  }

  @ReactMethod(isBlockingSynchronousMethod = true)
  public void initUmeng() {
    try {
      ApplicationInfo appInfo = mContext.getPackageManager().getApplicationInfo(mContext.getPackageName(), PackageManager.GET_META_DATA);
      Bundle metaData = appInfo.metaData;
      String key = metaData.getString("UMENG_APP_KEY", "");
      String channelName = metaData.getString("UMENG_CHANNEL", "");
      MMKV kv = MMKV.defaultMMKV();
      // Channel and OAID are stored wrapped in double quotes, e.g. channel abc is saved as "abc",
      // so the stored text is a JSON string literal.
      kv.encode("UMENG_CHANNEL", "\"" + channelName + "\"");
      // The grant result is passed as true on every call and is submitted before init runs.
      UMConfigure.submitPolicyGrantResult(mContext, true);
      UMConfigure.init(mContext, key, channelName, UMConfigure.DEVICE_TYPE_PHONE, "");
      UMConfigure.getOaid(mContext, new OnGetOaidListener() {
        @Override
        public void onGetOaid(String s) {
          // Fires later on the SDK's callback; kv is captured from the enclosing call.
          kv.encode("oaid", "\"" + s + "\"");
        }
      });
    } catch (Exception ex) {}
  }

  @ReactMethod
  public void enterPage(String page) {
    // Pairs with leavePage; both calls need the same page string so start and end refer to the
    // same page.
    MobclickAgent.onPageStart(page);
  }

  @ReactMethod
  public void leavePage(String page) {
    MobclickAgent.onPageEnd(page);
  }

  @ReactMethod
  public void sendEventLabel(String event, String label) {
    MobclickAgent.onEvent(mContext, event, label);
  }

  @ReactMethod
  public void sendEventData(String event, ReadableMap paramsJSON) {
    // The JavaScript map is converted to a HashMap so that nested values become plain Java objects
    // for the SDK.
    MobclickAgent.onEventObject(mContext, event, paramsJSON.toHashMap());
  }

  private long getImageSizeBytes(String uriPath) {
    if (uriPath == null || uriPath.isEmpty()) return -1L;
    try {
      Uri uri = Uri.parse(uriPath);
      String scheme = uri.getScheme();
      if (scheme == null || scheme.equalsIgnoreCase("file")) {
        File file = scheme == null ? new File(uriPath) : new File(uri.getPath());
        return file.exists() ? file.length() : -1L;
      } else if (scheme.equalsIgnoreCase("content")) {
        Cursor cursor = null;
        try {
          cursor = mContext.getContentResolver().query(uri, new String[]{MediaStore.MediaColumns.SIZE}, null, null, null);
          if (cursor != null && cursor.moveToFirst()) {
            int sizeIndex = cursor.getColumnIndex(MediaStore.MediaColumns.SIZE);
            if (sizeIndex != -1) {
              long size = cursor.getLong(sizeIndex);
              // A zero size is treated like a missing one and falls through to the descriptor
              // check.
              if (size > 0) return size;
            }
          }
        } finally {
          if (cursor != null) {
            cursor.close();
          }
        }
        // Fall back to the descriptor length when the provider reports no size
        AssetFileDescriptor fd = null;
        try {
          fd = mContext.getContentResolver().openAssetFileDescriptor(uri, "r");
          if (fd != null) {
            // getLength returns AssetFileDescriptor.UNKNOWN_LENGTH (-1) when the length is
            // unknown, and the positive check rejects that too.
            long length = fd.getLength();
            if (length > 0) return length;
          }
        } catch (Exception ignored) {
        } finally {
          if (fd != null) {
            try {
              fd.close();
            } catch (Exception ignored) {
            }
          }
        }
        return -1L;
      }
    } catch (Exception ignored) {
      // ignore
    }
    return -1L;
  }
}
