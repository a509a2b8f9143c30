// Stand-in for Google Play services location: the last location is the newest last-known fix
// of the device's enabled providers (null if none, or without permission).
package com.google.android.gms.location;

import android.content.Context;
import android.location.Location;
import android.location.LocationManager;

import com.google.android.gms.tasks.Task;

public class FusedLocationProviderClient {
    private final Context context;

    FusedLocationProviderClient(Context context) {
        this.context = context;
    }

    public Task<Location> getLastLocation() {
        LocationManager manager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
        Location newest = null;
        if (manager != null) {
            for (String provider : manager.getProviders(true)) {
                try {
                    Location location = manager.getLastKnownLocation(provider);
                    if (location != null && (newest == null || location.getTime() > newest.getTime()))
                        newest = location;
                } catch (SecurityException e) {
                    // no permission for this provider
                }
            }
        }
        return new Task<>(newest);
    }
}
