// Stand-in for Google Play services maps: a marker on a map. The map hands out a subclass that
// also moves and removes the marker's view; equality is identity.
package com.google.android.gms.maps.model;

public class Marker {
    private LatLng position;

    protected Marker(LatLng position) {
        this.position = position;
    }

    public LatLng getPosition() {
        return position;
    }

    public void setPosition(LatLng position) {
        this.position = position;
    }

    public void remove() {
    }
}
