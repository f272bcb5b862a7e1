// Stand-in for Google Play Services in this project (Play Services is not available here).
// Only carries an error code; the stand-in client never fails, so nothing creates one.
package com.google.android.gms.common;

public class ConnectionResult {

    private final int errorCode;

    public ConnectionResult(int errorCode) {
        this.errorCode = errorCode;
    }

    public int getErrorCode() {
        return errorCode;
    }
}
