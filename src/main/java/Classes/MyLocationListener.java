package Classes;

import android.location.Location;
import android.location.LocationListener;
import android.util.Log;

/**
 * Keeps the device's location providers delivering fixes while MainActivity runs, so the screens
 * that read the last known location get a current one.
 */
public class MyLocationListener implements LocationListener {

    @Override
    public void onLocationChanged(Location location) {
        Log.d("Location", location.getLatitude() + ", " + location.getLongitude());
    }
}
