// Stand-in for Google Play Services in this project (Play Services is not available here).
// Draws nothing and handles no touch: it only keeps state (markers, camera, listeners,
// my-location flag) so the app's code runs and a test can read it through the getters
// getMarkers, getInfoWindowAdapter and isMyLocationEnabled.
// moveCamera and animateCamera both apply the update at once.
package com.google.android.gms.maps;

import android.view.View;

import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class GoogleMap {

    public interface OnMapClickListener {
        void onMapClick(LatLng latLng);
    }

    public interface InfoWindowAdapter {
        View getInfoWindow(Marker marker);

        View getInfoContents(Marker marker);
    }

    private final List<Marker> markers = new ArrayList<>();
    private CameraPosition cameraPosition =
            new CameraPosition.Builder().target(new LatLng(0, 0)).zoom(0).build();
    private OnMapClickListener onMapClickListener;
    private InfoWindowAdapter infoWindowAdapter;
    private boolean myLocationEnabled;

    GoogleMap() {
    }

    public Marker addMarker(MarkerOptions options) {
        Marker marker = new Marker(this, options);
        markers.add(marker);
        return marker;
    }

    // removes every marker (each one reports isRemoved() afterwards)
    public void clear() {
        for (Marker marker : getMarkers()) {
            marker.remove();
        }
        markers.clear();
    }

    public void moveCamera(CameraUpdate update) {
        cameraPosition = update.applyTo(cameraPosition);
    }

    public void animateCamera(CameraUpdate update) {
        cameraPosition = update.applyTo(cameraPosition);
    }

    public CameraPosition getCameraPosition() {
        return cameraPosition;
    }

    public void setOnMapClickListener(OnMapClickListener listener) {
        onMapClickListener = listener;
    }

    public void setInfoWindowAdapter(InfoWindowAdapter adapter) {
        infoWindowAdapter = adapter;
    }

    /**
     * No permission check, unlike Play Services, which throws SecurityException without location
     * permission.
     */
    public void setMyLocationEnabled(boolean enabled) {
        myLocationEnabled = enabled;
    }

    /*** stand-in only, for tests ***/

    // markers on the map, in the order they were added
    public List<Marker> getMarkers() {
        List<Marker> live = new ArrayList<>();
        for (Marker marker : markers) {
            if (!marker.isRemoved()) {
                live.add(marker);
            }
        }
        markers.retainAll(live);
        return Collections.unmodifiableList(live);
    }

    public InfoWindowAdapter getInfoWindowAdapter() {
        return infoWindowAdapter;
    }

    public boolean isMyLocationEnabled() {
        return myLocationEnabled;
    }
}
