/*
 * Immutable marker data for the map clustering library. The constructor builds the LatLng once
 * from the two doubles, and the ClusterItem getters return the stored position, title and snippet.
 */
package com.obveza.simoneesposito.netcomgroup.evento;

import com.google.android.gms.maps.model.LatLng;
import com.google.maps.android.clustering.ClusterItem;

/**
 * elemento per il ClusterManager della mappa: una posizione con titolo e descrizione.
 */
public class MyItem implements ClusterItem {

    private final LatLng mPosition;
    private final String mTitle;
    private final String mSnippet;

    public MyItem(double lat, double lng, String title, String snippet) {
        mPosition = new LatLng(lat, lng);
        mTitle = title;
        mSnippet = snippet;
    }

    @Override
    public LatLng getPosition() {
        return mPosition;
    }

    @Override
    public String getTitle() {
        return mTitle;
    }

    @Override
    public String getSnippet() {
        return mSnippet;
    }
}
