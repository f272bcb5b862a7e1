// Stand-in for Google Play Services in this project (Play Services is not available here).
// Takes the values and keeps none: the stand-in FusedLocationApi does not throttle or pick a provider by them.
package com.google.android.gms.location;

public class LocationRequest {

    public static final int PRIORITY_BALANCED_POWER_ACCURACY = 102;

    public LocationRequest() {
    }

    /**
     * Negative intervals are accepted, unlike Play Services, which throws
     * IllegalArgumentException.
     */
    public LocationRequest setInterval(long millis) {
        return this;
    }

    public LocationRequest setFastestInterval(long millis) {
        return this;
    }

    public LocationRequest setPriority(int priority) {
        return this;
    }
}
