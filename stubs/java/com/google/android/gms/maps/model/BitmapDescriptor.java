// Stand-in for Google Play services maps: a marker image.
package com.google.android.gms.maps.model;

import android.graphics.Bitmap;

public final class BitmapDescriptor {
    private final Bitmap bitmap;

    BitmapDescriptor(Bitmap bitmap) {
        this.bitmap = bitmap;
    }

    /** The image itself (the stand-in's map draws it). */
    public Bitmap getBitmap() {
        return bitmap;
    }
}
