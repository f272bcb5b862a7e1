// Stand-in for Google Play Services in this project (Play Services is not available here).
// Keeps position, title, snippet, icon, visibility (true by default) and the info window flag;
// nothing is drawn. As on a real map at most one info window is open per map: showInfoWindow
// closes the others, and asks the map's InfoWindowAdapter for its view (getInfoWindow, then
// getInfoContents). An invisible or removed marker shows no info window, and hiding or removing a
// marker closes it.
package com.google.android.gms.maps.model;

import com.google.android.gms.maps.GoogleMap;

public final class Marker {

    private final GoogleMap map;
    private final LatLng position;
    private final String title;
    private final String snippet;
    private final BitmapDescriptor icon;
    private boolean visible = true;
    private boolean infoWindowShown;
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
        GoogleMap.InfoWindowAdapter adapter = map.getInfoWindowAdapter();
        if (adapter != null && adapter.getInfoWindow(this) == null) {
            adapter.getInfoContents(this);
        }
    }

    public void hideInfoWindow() {
        infoWindowShown = false;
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

    public boolean isRemoved() {
        return removed;
    }
}
