// Stand-in for Google Play services maps' Marker: a marker kept by the stand-in GoogleMap (no rendering).
package com.google.android.gms.maps.model;

import java.util.Collection;

public final class Marker {

    private final MarkerOptions options;
    private final Collection<Marker> shownOn;

    /** Made by GoogleMap.addMarker, which keeps it in shownOn until it is removed. */
    public Marker(MarkerOptions options, Collection<Marker> shownOn) {
        this.options = options;
        this.shownOn = shownOn;
    }

    public LatLng getPosition() {
        return options.position;
    }

    public void remove() {
        synchronized (shownOn) {
            shownOn.remove(this);
        }
    }
}
