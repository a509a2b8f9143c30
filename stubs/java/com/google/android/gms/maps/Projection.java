// Stand-in for Google Play services maps: a Web-Mercator view of the camera and map size at the
// moment it was taken (256 dp tiles, 2^zoom of them across the world). Safe to read off the
// main thread.
package com.google.android.gms.maps;

import android.graphics.Point;

import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.VisibleRegion;

public final class Projection {
    private final double world;
    private final double centerX;
    private final double centerY;
    private final int width;
    private final int height;

    Projection(CameraPosition camera, int width, int height, float density) {
        world = 256 * density * Math.pow(2, camera.zoom);
        centerX = x(camera.target.longitude);
        centerY = y(camera.target.latitude);
        this.width = width;
        this.height = height;
    }

    /** Pixels from the map view's top left corner. */
    public Point toScreenLocation(LatLng point) {
        double dx = x(point.longitude) - centerX;
        dx -= world * Math.round(dx / world); // the nearest copy of the world
        return new Point((int) Math.round(dx + width / 2.0),
                (int) Math.round(y(point.latitude) - centerY + height / 2.0));
    }

    public VisibleRegion getVisibleRegion() {
        double north = Math.max(0, centerY - height / 2.0);
        double south = Math.min(world, centerY + height / 2.0);
        double west = -180;
        double east = 180;
        if (width < world) {
            west = lng(centerX - width / 2.0);
            east = lng(centerX + width / 2.0);
        }
        return new VisibleRegion(new LatLngBounds(new LatLng(lat(south), west), new LatLng(lat(north), east)));
    }

    private double x(double lng) {
        return (lng / 360 + 0.5) * world;
    }

    private double y(double lat) {
        double sin = Math.max(-0.9999, Math.min(0.9999, Math.sin(Math.toRadians(lat))));
        return (0.5 - Math.log((1 + sin) / (1 - sin)) / (4 * Math.PI)) * world;
    }

    private double lng(double x) {
        return (x / world - 0.5) * 360;
    }

    private double lat(double y) {
        return Math.toDegrees(Math.atan(Math.sinh((0.5 - y / world) * 2 * Math.PI)));
    }
}
