// Stand-in for Google Play services maps: a camera change, made by CameraUpdateFactory.
package com.google.android.gms.maps;

import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;

public final class CameraUpdate {
    private final LatLng target;
    private final float zoom;
    private final float zoomBy;

    /** A null target or a NaN zoom keeps the camera's; zoomBy is added to the zoom. */
    CameraUpdate(LatLng target, float zoom, float zoomBy) {
        this.target = target;
        this.zoom = zoom;
        this.zoomBy = zoomBy;
    }

    CameraPosition apply(CameraPosition camera) {
        return new CameraPosition.Builder()
                .target(target != null ? target : camera.target)
                .zoom((Float.isNaN(zoom) ? camera.zoom : zoom) + zoomBy)
                .build();
    }
}
