// Stand-in for Google Play Services in this project (Play Services is not available here).
// The stand-in client never fails, so nothing creates one; it is only the listener's parameter type.
package com.google.android.gms.common;

public class ConnectionResult {
}
