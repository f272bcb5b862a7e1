// Stand-in for Google Play Services in this project (Play Services is not available here).
// API is a plain token; FusedLocationApi forwards android.location.LocationManager GPS fixes.
package com.google.android.gms.location;

import com.google.android.gms.common.api.Api;

public final class LocationServices {

    public static final Api API = new Api("LocationServices.API");

    public static final FusedLocationProviderApi FusedLocationApi = new FusedLocationProviderApi();

    private LocationServices() {
    }
}
