package com.zalmeto.example;

import android.content.Context;
import android.location.Location;
import android.location.LocationManager;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;

/**
 * The phone's location fix, as Android's LocationManager (Robolectric's) gives it to apps.
 * Calls-file form: {@code #location <latitude> <longitude>} (WGS-84 degrees), {@code #location none}.
 */
public class PhoneLocation {

    /** Sets the GPS fix; with no coordinates the phone has no fix. */
    public static void set(double... latLon) {
        LocationManager manager = (LocationManager) RuntimeEnvironment.getApplication()
                .getSystemService(Context.LOCATION_SERVICE);
        Location fix = null;
        if (latLon.length == 2) {
            fix = new Location(LocationManager.GPS_PROVIDER);
            fix.setLatitude(latLon[0]);
            fix.setLongitude(latLon[1]);
            fix.setTime(System.currentTimeMillis());
        }
        Shadows.shadowOf(manager).setLastKnownLocation(LocationManager.GPS_PROVIDER, fix);
    }
}
