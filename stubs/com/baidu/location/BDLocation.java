// Stand-in for the Baidu location SDK's BDLocation: one result of a LocationClient, either a GPS
// fix (TypeGpsLocation) in the option's coordinate type or an error type with its description.
package com.baidu.location;

public class BDLocation {

    public static final int TypeGpsLocation = 61;
    public static final int TypeCriteriaException = 62;
    public static final int TypeNetWorkException = 63;
    public static final int TypeOffLineLocationFail = 67;
    public static final int TypeServerError = 167;

    private final int locType;
    private final String locTypeDescription;
    private double latitude = Double.MIN_VALUE;
    private double longitude = Double.MIN_VALUE;
    private double altitude = Double.MIN_VALUE;
    private float radius;
    private float direction = -1;
    private float speed;
    private String time;

    BDLocation(int locType, String locTypeDescription) {
        this.locType = locType;
        this.locTypeDescription = locTypeDescription;
    }

    BDLocation(double latitude, double longitude, double altitude, float radius, float direction,
               float speed, String time) {
        // Every fix built by this stub is typed TypeGpsLocation (61); the real SDK also returns
        // network fixes under its own type, which this stub never produces.
        this(TypeGpsLocation, "GPS location successful");
        this.latitude = latitude;
        this.longitude = longitude;
        this.altitude = altitude;
        this.radius = radius;
        this.direction = direction;
        this.speed = speed;
        this.time = time;
    }

    public int getLocType() {
        return locType;
    }

    public String getLocTypeDescription() {
        return locTypeDescription;
    }

    public double getLatitude() {
        return latitude;
    }

    public double getLongitude() {
        return longitude;
    }

    public double getAltitude() {
        return altitude;
    }

    public float getRadius() {
        return radius;
    }

    public float getDirection() {
        return direction;
    }

    /** km/h. */
    public float getSpeed() {
        return speed;
    }

    /** "yyyy-MM-dd HH:mm:ss". */
    public String getTime() {
        return time;
    }
}
