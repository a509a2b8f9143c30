// Stand-in for Google Play services maps: a circle on a map (not drawn by the stand-in).
package com.google.android.gms.maps.model;

public final class Circle {
    public void remove() {
    }
}
