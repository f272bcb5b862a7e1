// Stand-in for Google Play Services in this project (Play Services is not available here).
// Only a named token passed to GoogleApiClient.Builder.addApi; it enables nothing by itself.
package com.google.android.gms.common.api;

public final class Api {

    private final String name;

    public Api(String name) {
        this.name = name;
    }

    @Override
    public String toString() {
        return "Api(" + name + ")";
    }
}
