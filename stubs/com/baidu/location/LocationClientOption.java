// Stand-in for the Baidu location SDK's LocationClientOption: keeps the settings a LocationClient
// reads (coordinate type, scan span, once mode, altitude, auto-notify distance). Mode, GNSS,
// time-out, address, POI and description settings have no effect on the phone's own fix.
package com.baidu.location;

public class LocationClientOption {

    public enum LocationMode {
        Hight_Accuracy
    }

    String coorType = "gcj02";
    int scanSpan;
    boolean onceLocation;
    boolean needAltitude;
    int autoNotifyMinDistance;

    public void setLocationMode(LocationMode mode) {
    }

    public void setOpenGnss(boolean open) {
    }

    public void setOpenGps(boolean open) {
    }

    public void setCoorType(String type) {
        coorType = type;
    }

    public void setIsNeedAltitude(boolean need) {
        needAltitude = need;
    }

    public void setScanSpan(int span) {
        scanSpan = span;
    }

    public void setTimeOut(int timeOut) {
    }

    public void setIsNeedAddress(boolean need) {
    }

    public void setIsNeedLocationPoiList(boolean need) {
    }

    public void setIsNeedLocationDescribe(boolean need) {
    }

    public void setOnceLocation(boolean once) {
        onceLocation = once;
    }

    /** Fixes every minTimeInterval ms, delivered only after moving minDistance metres. */
    public void setOpenAutoNotifyMode(int minTimeInterval, int minDistance, int sensitivity) {
        scanSpan = minTimeInterval;
        autoNotifyMinDistance = minDistance;
    }
}
