// Stand-in for Google Play Services in this project (Play Services is not available here).
// Listener for LocationServices.FusedLocationApi; the stand-in feeds it from the GPS provider.
package com.google.android.gms.location;

import android.location.Location;

public interface LocationListener {
    void onLocationChanged(Location location);
}
