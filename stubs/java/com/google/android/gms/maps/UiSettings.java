// Stand-in for Google Play services maps: the stand-in map has no toolbar, buttons or gestures,
// so these settings change nothing.
package com.google.android.gms.maps;

public final class UiSettings {
    public void setMapToolbarEnabled(boolean enabled) {
    }

    public void setMyLocationButtonEnabled(boolean enabled) {
    }

    public void setZoomControlsEnabled(boolean enabled) {
    }

    public void setAllGesturesEnabled(boolean enabled) {
    }
}
