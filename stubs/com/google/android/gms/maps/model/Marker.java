// Stand-in for Google Play Services in this project (Play Services is not available here).
// Keeps position, title, snippet, icon, visibility (true by default) and the info window flag;
// nothing is drawn. As on a real map at most one info window is open per map: showInfoWindow
// closes the others. It asks the map's InfoWindowAdapter for the view (getInfoWindow, then
// getInfoContents) and keeps it for tests (getInfoWindowView). An invisible or removed marker
// shows no info window, and hiding or removing a marker closes it.
package com.google.android.gms.maps.model;

import android.view.View;

import com.google.android.gms.maps.GoogleMap;

public final class Marker {

    private final GoogleMap map;
    private final LatLng position;
    private final String title;
    private final String snippet;
    private final BitmapDescriptor icon;
    private boolean visible = true;
    private boolean infoWindowShown;
    private View infoWindowView;
    private boolean removed;

    // created by GoogleMap.addMarker
    public Marker(GoogleMap map, MarkerOptions options) {
        this.map = map;
        this.position = options.getPosition();
        this.title = options.getTitle();
        this.snippet = options.getSnippet();
        this.icon = options.getIcon();
    }

    public LatLng getPosition() {
        return position;
    }

    public String getTitle() {
        return title;
    }

    public String getSnippet() {
        return snippet;
    }

    public void setVisible(boolean visible) {
        this.visible = visible;
        if (!visible) {
            hideInfoWindow();
        }
    }

    public boolean isVisible() {
        return visible;
    }

    public void showInfoWindow() {
        if (removed || !visible) {
            return;
        }
        for (Marker other : map.getMarkers()) {
            if (other != this) {
                other.hideInfoWindow();
            }
        }
        infoWindowShown = true;
        infoWindowView = null;
        GoogleMap.InfoWindowAdapter adapter = map.getInfoWindowAdapter();
        if (adapter != null) {
            infoWindowView = adapter.getInfoWindow(this);
            if (infoWindowView == null) {
                infoWindowView = adapter.getInfoContents(this);
            }
        }
    }

    public void hideInfoWindow() {
        infoWindowShown = false;
        infoWindowView = null;
    }

    public boolean isInfoWindowShown() {
        return infoWindowShown;
    }

    // takes the marker off its map
    public void remove() {
        hideInfoWindow();
        removed = true;
    }

    /*** stand-in only, for tests ***/

    public BitmapDescriptor getIcon() {
        return icon;
    }

    // view returned by the map's InfoWindowAdapter while the info window is shown, else null
    public View getInfoWindowView() {
        return infoWindowView;
    }

    public boolean isRemoved() {
        return removed;
    }
}
