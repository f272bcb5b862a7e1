// Stand-in for Google Play Services in this project (Play Services is not available here).
// fromResource only records the resource id; it neither checks nor decodes the resource.
package com.google.android.gms.maps.model;

public final class BitmapDescriptorFactory {

    private BitmapDescriptorFactory() {
    }

    public static BitmapDescriptor fromResource(int resourceId) {
        return new BitmapDescriptor(resourceId);
    }
}
