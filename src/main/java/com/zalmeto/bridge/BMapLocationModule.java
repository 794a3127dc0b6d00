/*
 * Exposes a location client to React Native as a module that reports through events, never return
 * values. JS calls init once to agree to the SDK privacy terms. It then calls getCurrentPosition
 * for one fix or startLocating for repeated fixes, and each builds a fresh LocationClient through
 * initLocationClient. That client's listener turns fixes into a "coords" plus "timestamp" map,
 * emitted as BMapGetCurrentLocationPosition or BMapLocationUpdate, and reports failures as
 * BMapLocationError with an "error" string. The fields isLocating and mLocationClient are shared
 * by every call: starting while one session runs stops it first, and stopLocating stops and drops
 * the client.
 */
package com.zalmeto.bridge;

import android.util.Log;

import androidx.annotation.NonNull;

import com.baidu.location.BDAbstractLocationListener;
import com.baidu.location.BDLocation;
import com.baidu.location.LocationClient;
import com.baidu.location.LocationClientOption;
import com.facebook.react.bridge.Arguments;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContextBaseJavaModule;
import com.facebook.react.bridge.ReactMethod;
import com.facebook.react.bridge.WritableMap;
import com.facebook.react.modules.core.DeviceEventManagerModule;

public class BMapLocationModule extends ReactContextBaseJavaModule {

    /**
     * Kept to look up the JS event emitter and to get the application context for new clients.
     */
    protected ReactApplicationContext context;

    /**
     * Holds at most one client at a time: initLocationClient and stopLocating stop and null the
     * old one, and null means no session is running.
     */
    private LocationClient mLocationClient;

    /**
     * Fetched from the context on the first sendEvent and reused for later events.
     */
    private DeviceEventManagerModule.RCTDeviceEventEmitter eventEmitter;

    // 状态标记，防止重复请求
    private volatile boolean isLocating = false;
    /**
     * Set only by init; getCurrentPosition and startLocating refuse with an error event until it
     * is true. Both flags are volatile, so a write made in one thread (a bridge call or the
     * listener callback) is seen by the others.
     */
    private volatile boolean isPrivacyInitialized = false;

    public BMapLocationModule(ReactApplicationContext reactContext){
        super(reactContext);
        this.context = reactContext;
    }

    @NonNull
    @Override
    public String getName() {
        // React Native registers the module under this string, so JS must use exactly this name.
        return "BMapLocationModule";
    }

    /**
     * 初始化百度地图隐私协议
     */
    private void initPrivacy() {
        // If the direct call throws, the same static method is tried again by reflection. A
        // failure on both paths is only logged, so init still marks the terms as agreed.
        try {
            LocationClient.setAgreePrivacy(true);
            Log.i("BMapLocationModule", "百度地图SDK隐私协议已同意");
        } catch (Exception e) {
            Log.e("BMapLocationModule", "设置百度地图SDK隐私协议失败: " + e.getMessage());
            // 尝试通过反射设置
            try {
                Class<?> locationClientClass = LocationClient.class;
                // The method is static, so it is invoked with a null receiver.
                java.lang.reflect.Method method = locationClientClass.getMethod("setAgreePrivacy", boolean.class);
                method.invoke(null, true);
                Log.i("BMapLocationModule", "通过反射设置百度地图SDK隐私协议成功");
            } catch (Exception reflectionException) {
                Log.e("BMapLocationModule", "反射设置百度地图SDK隐私协议也失败: " + reflectionException.getMessage());
            }
        }
    }

    /**
     * 初始化方法
     */
    @ReactMethod
    public void init() {
        // Makes init idempotent; the flag is set after initPrivacy whether or not that call
        // succeeded.
        if (isPrivacyInitialized) {
            Log.i("BMapLocationModule", "隐私协议已经初始化，跳过重复初始化");
            return;
        }
        
        Log.i("BMapLocationModule", "调用init方法，初始化百度地图SDK隐私协议");
        initPrivacy();
        isPrivacyInitialized = true;
    }

    /**
     * Every event, success or error, goes through this one emitter call to JS device events.
     */
    protected void sendEvent(String eventName, WritableMap writableMap){
        if (eventEmitter == null) {
            eventEmitter = context.getJSModule(DeviceEventManagerModule.RCTDeviceEventEmitter.class);
        }
        eventEmitter.emit(eventName, writableMap);
    }

    protected void sendErrorEvent(String eventName, String errorMessage) {
        // Error payloads always take the form {error: message}, and callers in this module send
        // them all under BMapLocationError.
        WritableMap writableMap = Arguments.createMap();
        writableMap.putString("error", errorMessage);
        sendEvent(eventName, writableMap);
    }

    /**
     * 初始化或重新初始化LocationClient
     */
    private void initLocationClient(String coorType, int scanSpan, boolean isOnceLocation, int distanceFilter) {
        // Stopping the previous client first ensures two clients never deliver fixes at once. The
        // options below ask for high accuracy, GNSS and GPS, altitude and a 5000 ms timeout, and
        // skip address, POI and description data.
        try {
            // 停止并清理旧的客户端
            if (mLocationClient != null) {
                mLocationClient.stop();
                mLocationClient = null;
            }

            LocationClientOption option = new LocationClientOption();
            option.setLocationMode(LocationClientOption.LocationMode.Hight_Accuracy);//可选，设置定位模式，高精度
            
            // 启用GPS和GNSS获取高度信息
            option.setOpenGnss(true); // 启用GNSS
            option.setOpenGps(true); // 启用GPS
            
            option.setCoorType(coorType);//可选，设置返回经纬度坐标类型
            option.setIsNeedAltitude(true);//可选，设置需要海拔高度信息
            
            // 设置定位间隔和超时时间
            option.setScanSpan(scanSpan);
            option.setTimeOut(5000); // 设置超时时间
            option.setIsNeedAddress(false); // 不需要地址信息
            option.setIsNeedLocationPoiList(false); // 不需要POI列表
            option.setIsNeedLocationDescribe(false); // 不需要地址描述

            // 根据模式设置定位参数
            if (isOnceLocation) {
                // 单次定位模式
                option.setOnceLocation(true);
                Log.i("BMapLocationModule", "单次定位模式，setOnceLocation: true");
            } else {
                Log.i("BMapLocationModule", "持续定位模式，不设置 setOnceLocation，使用 scanSpan: " + scanSpan + "ms");
                // Auto notify is turned on only for continuous mode with a positive filter. For
                // example, startLocating("gcj02", 5000, 10) sets it with 5000 ms and 10 m, while a
                // filter of 0 or less relies on scanSpan alone.
                if (distanceFilter > 0) {
                    // 启用自动通知模式配合距离过滤，保持持续定位
                    option.setOpenAutoNotifyMode(scanSpan, distanceFilter, 1); // 灵敏度：高
                    Log.i("BMapLocationModule", "设置自动通知模式：scanSpan=" + scanSpan + "ms, distanceFilter=" + distanceFilter + "m, sensitivity=HIGH");
                } else {
                    Log.i("BMapLocationModule", "持续定位模式，scanSpan: " + scanSpan + "ms, 不使用距离过滤");
                }
            }

            Log.i("BMapLocationModule", "初始化定位客户端 - scanSpan: " + scanSpan + "ms, setOnceLocation: " + isOnceLocation + ", distanceFilter: " + distanceFilter + "m");

            // Built on the application context rather than the React context held in the field.
            mLocationClient = new LocationClient(context.getApplicationContext());
            mLocationClient.setLocOption(option);
            // The listener captures this call's isOnceLocation and scanSpan, so each client
            // reports in the mode it was built with.
            mLocationClient.registerLocationListener(new BDAbstractLocationListener() {
                @Override
                public void onReceiveLocation(BDLocation location) {
                    // Null fixes are dropped after logging, so JS receives no event for them.
                    if (location == null) {
                        Log.e("BMapLocationModule", "收到空的位置信息");
                        return;
                    }

                    // 检查是否没有定位结果
                    if (location.getLocType() == 0) {
                        Log.e("BMapLocationModule", "定位失败: " + location.getLocTypeDescription());
                        sendErrorEvent("BMapLocationError", "定位失败: " + location.getLocTypeDescription());
                        return;
                    }

                    // 检查是否是有效的定位结果
                    if (location.getLocType() == BDLocation.TypeServerError || 
                        location.getLocType() == BDLocation.TypeNetWorkException ||
                        location.getLocType() == BDLocation.TypeCriteriaException ||
                        location.getLocType() == BDLocation.TypeOffLineLocationFail ||
                        location.getLatitude() == Double.MIN_VALUE ||
                        location.getLongitude() == Double.MIN_VALUE ||
                        location.getLatitude() == 0 ||
                        location.getLongitude() == 0) {
                        Log.e("BMapLocationModule", "定位无效: " + location.getLocTypeDescription());
                        sendErrorEvent("BMapLocationError", "定位无效: " + location.getLocTypeDescription());
                        return;
                    }

                    // accuracy comes from getRadius and heading from getDirection; the timestamp
                    // is the SDK's time string, not a number.
                    WritableMap coordMap = Arguments.createMap();
                    coordMap.putDouble("latitude", location.getLatitude());
                    coordMap.putDouble("longitude", location.getLongitude());
                    coordMap.putDouble("altitude", location.getAltitude());
                    coordMap.putDouble("accuracy", location.getRadius());
                    coordMap.putDouble("heading", location.getDirection());
                    coordMap.putDouble("speed", location.getSpeed());

                    WritableMap eventMap = Arguments.createMap();
                    eventMap.putMap("coords", coordMap);
                    eventMap.putString("timestamp", location.getTime());

                    Log.i("BMapLocationModule", "收到位置更新，坐标: " + location.getLatitude() + ", " + location.getLongitude() + ", 定位类型: " + location.getLocTypeDescription() + 
                          ", isOnceLocation: " + isOnceLocation + ", isLocating: " + isLocating + ", scanSpan: " + scanSpan);
                    
                    // 单次定位模式处理
                    if (isOnceLocation) {
                        // 单次定位收到一个回调就结束定位
                        isLocating = false;
                        Log.i("BMapLocationModule", "发送单次定位结果: BMapGetCurrentLocationPosition");
                        sendEvent("BMapGetCurrentLocationPosition", eventMap);
                    } else {
                        // 持续定位模式，发送BMapLocationUpdate事件
                        Log.i("BMapLocationModule", "发送持续定位结果: BMapLocationUpdate");
                        sendEvent("BMapLocationUpdate", eventMap);
                    }
                }

                @Override
                public void onConnectHotSpotMessage(String s, int i) {
                    Log.i("BMapLocationModule", "onConnectHotSpotMessage: " + s + ", " + i);
                }
            });
        } catch (Exception e) {
            // If the failure comes before the new client is assigned, mLocationClient stays null.
            // The caller's null check then sends a second error event.
            Log.e("BMapLocationModule", "初始化LocationClient失败: " + e.getMessage());
            isLocating = false;
            // 发送错误事件
            sendErrorEvent("BMapLocationError", "初始化定位客户端失败: " + e.getMessage());
        }
    }

    /**
     * 获取当前位置（单次定位）
     * @param coorType 坐标系类型，如：bd09ll, gcj02
     */
    @ReactMethod
    public void getCurrentPosition(String coorType) {
        // Calls made before init are answered with an error event, not an exception.
        if (!isPrivacyInitialized) {
            Log.e("BMapLocationModule", "getCurrentPosition: 隐私协议未初始化，请先调用initPrivacy方法");
            sendErrorEvent("BMapLocationError", "隐私协议未初始化，请先调用initPrivacy方法");
            return;
        }
        
        // 防止重复请求
        if (isLocating) {
            Log.i("BMapLocationModule", "getCurrentPosition: 已经在定位中，先停止");
            stopLocating();
        }

        // 单次定位使用 scanSpan = 0
        isLocating = true;
        Log.i("BMapLocationModule", "getCurrentPosition: 开始单次定位");
        initLocationClient(coorType, 0, true, 0);
        
        // 确保定位客户端初始化成功
        if (mLocationClient != null) {
            // The fix arrives later through the listener as BMapGetCurrentLocationPosition or
            // BMapLocationError.
            mLocationClient.start();
        } else {
            isLocating = false;
            sendErrorEvent("BMapLocationError", "定位客户端初始化失败");
        }
    }

    /**
     * 开始定位
     * @param coorType 坐标系类型，如：bd09ll, gcj02
     * @param scanSpan 持续定位时的定位间隔，单位毫秒
     * @param distanceFilter 距离过滤，变化n米就触发一次定位
     */
    @ReactMethod
    public void startLocating(String coorType, int scanSpan, int distanceFilter) {
        if (!isPrivacyInitialized) {
            Log.e("BMapLocationModule", "startLocating: 隐私协议未初始化，请先调用initPrivacy方法");
            sendErrorEvent("BMapLocationError", "隐私协议未初始化，请先调用initPrivacy方法");
            return;
        }
        
        if (isLocating) {
            Log.i("BMapLocationModule", "startLocating: 已经在定位中，先停止");
            stopLocating();
        }

        // 确保scanSpan有合理的值
        if (scanSpan <= 0) {
            Log.i("BMapLocationModule", "scanSpan 为 0，使用默认值 3000ms");
            scanSpan = 3000; // 默认3秒
        } else if (scanSpan > 30000) {
            Log.i("BMapLocationModule", "scanSpan 过大，调整为 10000ms");
            scanSpan = 10000; // 超过30秒时调整为10秒
        }

        isLocating = true;
        Log.i("BMapLocationModule", "开始持续定位，scanSpan: " + scanSpan + "ms");
        initLocationClient(coorType, scanSpan, false, distanceFilter);
        
        // 确保定位客户端初始化成功
        if (mLocationClient != null) {
            try {
                // A failure to start clears the flag and is reported as an event, so JS learns of
                // it without waiting for a fix.
                mLocationClient.start();
                Log.i("BMapLocationModule", "持续定位服务启动成功");
            } catch (Exception e) {
                Log.e("BMapLocationModule", "启动持续定位服务失败: " + e.getMessage());
                isLocating = false;
                sendErrorEvent("BMapLocationError", "启动持续定位服务失败: " + e.getMessage());
            }
        } else {
            isLocating = false;
            sendErrorEvent("BMapLocationError", "定位客户端初始化失败");
        }
    }

    /**
     * 停止定位
     */
    @ReactMethod
    public void stopLocating() {
        // With no client it only clears the flag. Both start methods also call it to end the
        // previous session.
        Log.i("BMapLocationModule", "停止定位");
        isLocating = false;
        if (mLocationClient != null) {
            mLocationClient.stop();
            mLocationClient = null; // 清理客户端引用
        }
    }

    /**
     * Events are emitted whether or not JS has subscribed, since sendEvent keeps no record of
     * listeners.
     */
    @ReactMethod
    public void addListener(String eventName) {
        // Keep: Required for RN built in Event Emitter Calls.
    }

    @ReactMethod
    public void removeListeners(Integer count) {
        // Keep: Required for RN built in Event Emitter Calls.
    }
}
