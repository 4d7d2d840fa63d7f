// Stand-in for Google Play services maps' UiSettings: the map's own controls, which the stand-in
// doesn't draw.
package com.google.android.gms.maps;

public final class UiSettings {

    UiSettings() {
    }

    /** No rendering: there is no button to show. */
    public void setMyLocationButtonEnabled(boolean enabled) {
    }
}
