// Stand-in for Google Play Services in this project (Play Services is not available here).
// An immutable latitude/longitude pair in degrees, stored as given (no clamping or wrapping).
package com.google.android.gms.maps.model;

public final class LatLng {

    public final double latitude;
    public final double longitude;

    /**
     * Play Services clamps latitude to -90..90 and wraps longitude; this one keeps both unchanged.
     */
    public LatLng(double latitude, double longitude) {
        this.latitude = latitude;
        this.longitude = longitude;
    }
}
