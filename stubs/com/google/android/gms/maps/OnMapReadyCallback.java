// Stand-in for Google Play Services in this project (Play Services is not available here).
// Called by SupportMapFragment.getMapAsync on the main Looper.
package com.google.android.gms.maps;

public interface OnMapReadyCallback {
    void onMapReady(GoogleMap googleMap);
}
