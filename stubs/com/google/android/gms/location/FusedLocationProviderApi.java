// Stand-in for Google Play Services in this project (Play Services is not available here).
// No fused provider: requestLocationUpdates posts the GPS provider's last known location (if any)
// to the listener on the main Looper, then forwards every fix of LocationManager.GPS_PROVIDER
// until removeLocationUpdates. The LocationRequest values are not used (no throttling).
package com.google.android.gms.location;

import android.annotation.SuppressLint;
import android.content.Context;
import android.location.Location;
import android.location.LocationManager;
import android.os.Handler;
import android.os.Looper;

import com.google.android.gms.common.api.GoogleApiClient;

import java.util.HashMap;
import java.util.Map;

/**
 * A class here; in Play Services FusedLocationProviderApi is an interface.
 */
public class FusedLocationProviderApi {

    // one registration per listener, as in the real API a new request replaces the old one
    private final Map<LocationListener, Forwarder> registrations = new HashMap<>();

    FusedLocationProviderApi() {
    }

    /**
     * Returns nothing, unlike Play Services, whose requestLocationUpdates returns a PendingResult.
     */
    @SuppressLint("MissingPermission")
    public void requestLocationUpdates(GoogleApiClient client, LocationRequest request,
                                       final LocationListener listener) {
        if (!client.isConnected()) {
            throw new IllegalStateException("GoogleApiClient is not connected yet.");
        }
        unregister(listener);
        LocationManager manager =
                (LocationManager) client.getContext().getSystemService(Context.LOCATION_SERVICE);
        final Forwarder forwarder = new Forwarder(manager, listener);
        registrations.put(listener, forwarder);
        // minTime 0: every fix of the provider is forwarded
        manager.requestLocationUpdates(LocationManager.GPS_PROVIDER, 0, 0, forwarder,
                Looper.getMainLooper());

        final Location last = manager.getLastKnownLocation(LocationManager.GPS_PROVIDER);
        if (last != null) {
            new Handler(Looper.getMainLooper()).post(() -> {
                // skipped if the listener was removed in the meantime
                if (registrations.get(listener) == forwarder) {
                    listener.onLocationChanged(last);
                }
            });
        }
    }

    public void removeLocationUpdates(GoogleApiClient client, LocationListener listener) {
        unregister(listener);
    }

    private void unregister(LocationListener listener) {
        Forwarder old = registrations.remove(listener);
        if (old != null) {
            old.manager.removeUpdates(old);
        }
    }

    private final class Forwarder implements android.location.LocationListener {
        final LocationManager manager;
        final LocationListener target;

        Forwarder(LocationManager manager, LocationListener target) {
            this.manager = manager;
            this.target = target;
        }

        @Override
        public void onLocationChanged(Location location) {
            // a fix already queued when the listener was removed is dropped
            if (registrations.get(target) == this) {
                target.onLocationChanged(location);
            }
        }
    }
}
