// Stand-in for Google Play Services in this project (Play Services is not available here).
// Holds only the drawable resource id it was made from; no bitmap is loaded.
package com.google.android.gms.maps.model;

public final class BitmapDescriptor {

    private final int resourceId;

    BitmapDescriptor(int resourceId) {
        this.resourceId = resourceId;
    }

    // stand-in only, for tests
    public int getResourceId() {
        return resourceId;
    }
}
