// Stand-in for the Baidu location SDK's LocationClient: takes the phone's GPS fix from Android's
// LocationManager, converts it from WGS-84 to the option's coordinate type (gcj02 or bd09ll) and
// delivers it to the listeners on the main thread, once or every scanSpan ms until stop().
package com.baidu.location;

import android.content.Context;
import android.location.Location;
import android.location.LocationManager;
import android.os.Handler;
import android.os.Looper;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;

public class LocationClient {

    private static volatile boolean agreePrivacy;

    private final Context context;
    private final Handler handler = new Handler(Looper.getMainLooper());
    private final List<BDAbstractLocationListener> listeners = new ArrayList<>();
    private LocationClientOption option = new LocationClientOption();
    private Location lastDelivered;
    private final Runnable tick = this::tick;

    public static void setAgreePrivacy(boolean agree) {
        agreePrivacy = agree;
    }

    public LocationClient(Context context) throws Exception {
        if (!agreePrivacy) {
            throw new IllegalStateException("Privacy policy not agreed: call LocationClient.setAgreePrivacy(true) first");
        }
        this.context = context;
    }

    public void setLocOption(LocationClientOption option) {
        this.option = option;
    }

    public void registerLocationListener(BDAbstractLocationListener listener) {
        listeners.add(listener);
    }

    public void start() {
        handler.removeCallbacks(tick);
        lastDelivered = null;
        handler.post(tick);
    }

    public void stop() {
        handler.removeCallbacks(tick);
    }

    private void tick() {
        LocationManager manager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
        // The fix is only the GPS provider's last known location; nothing here requests a new fix,
        // whereas the real SDK locates actively and also uses network positioning.
        Location fix = manager.getLastKnownLocation(LocationManager.GPS_PROVIDER);
        if (fix == null) {
            deliver(new BDLocation(BDLocation.TypeCriteriaException, "No location fix: GPS gave no position"));
        } else if (lastDelivered == null || lastDelivered.distanceTo(fix) >= option.autoNotifyMinDistance) {
            lastDelivered = fix;
            deliver(convert(fix));
        }
        // Any positive scanSpan repeats here, while the real SDK treats spans under 1000 ms as a
        // single request.
        if (!option.onceLocation && option.scanSpan > 0) {
            handler.postDelayed(tick, option.scanSpan);
        }
    }

    private void deliver(BDLocation location) {
        for (BDAbstractLocationListener listener : new ArrayList<>(listeners)) {
            listener.onReceiveLocation(location);
        }
    }

    private BDLocation convert(Location fix) {
        double[] point = {fix.getLatitude(), fix.getLongitude()};
        if ("gcj02".equalsIgnoreCase(option.coorType) || "bd09ll".equalsIgnoreCase(option.coorType)) {
            point = wgs84ToGcj02(point[0], point[1]);
        }
        if ("bd09ll".equalsIgnoreCase(option.coorType)) {
            point = gcj02ToBd09(point[0], point[1]);
        }
        String time = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US).format(new Date(fix.getTime()));
        return new BDLocation(point[0], point[1],
                option.needAltitude && fix.hasAltitude() ? fix.getAltitude() : Double.MIN_VALUE,
                fix.getAccuracy(), fix.hasBearing() ? fix.getBearing() : -1, fix.getSpeed() * 3.6f, time);
    }

    // WGS-84 to GCJ-02 by the published formula (Krasovsky ellipsoid); points outside China stay.
    static double[] wgs84ToGcj02(double lat, double lon) {
        if (lon < 72.004 || lon > 137.8347 || lat < 0.8293 || lat > 55.8271) {
            return new double[]{lat, lon};
        }
        double a = 6378245.0;
        double ee = 0.00669342162296594323;
        double x = lon - 105.0;
        double y = lat - 35.0;
        double dLat = -100.0 + 2.0 * x + 3.0 * y + 0.2 * y * y + 0.1 * x * y + 0.2 * Math.sqrt(Math.abs(x))
                + (20.0 * Math.sin(6.0 * x * Math.PI) + 20.0 * Math.sin(2.0 * x * Math.PI)) * 2.0 / 3.0
                + (20.0 * Math.sin(y * Math.PI) + 40.0 * Math.sin(y / 3.0 * Math.PI)) * 2.0 / 3.0
                + (160.0 * Math.sin(y / 12.0 * Math.PI) + 320 * Math.sin(y * Math.PI / 30.0)) * 2.0 / 3.0;
        double dLon = 300.0 + x + 2.0 * y + 0.1 * x * x + 0.1 * x * y + 0.1 * Math.sqrt(Math.abs(x))
                + (20.0 * Math.sin(6.0 * x * Math.PI) + 20.0 * Math.sin(2.0 * x * Math.PI)) * 2.0 / 3.0
                + (20.0 * Math.sin(x * Math.PI) + 40.0 * Math.sin(x / 3.0 * Math.PI)) * 2.0 / 3.0
                + (150.0 * Math.sin(x / 12.0 * Math.PI) + 300.0 * Math.sin(x / 30.0 * Math.PI)) * 2.0 / 3.0;
        double radLat = lat / 180.0 * Math.PI;
        double magic = 1 - ee * Math.sin(radLat) * Math.sin(radLat);
        double sqrtMagic = Math.sqrt(magic);
        dLat = (dLat * 180.0) / ((a * (1 - ee)) / (magic * sqrtMagic) * Math.PI);
        dLon = (dLon * 180.0) / (a / sqrtMagic * Math.cos(radLat) * Math.PI);
        return new double[]{lat + dLat, lon + dLon};
    }

    // GCJ-02 to BD-09 by the published formula.
    static double[] gcj02ToBd09(double lat, double lon) {
        double xPi = Math.PI * 3000.0 / 180.0;
        double z = Math.sqrt(lon * lon + lat * lat) + 0.00002 * Math.sin(lat * xPi);
        double theta = Math.atan2(lat, lon) + 0.000003 * Math.cos(lon * xPi);
        return new double[]{z * Math.sin(theta) + 0.006, z * Math.cos(theta) + 0.0065};
    }
}
