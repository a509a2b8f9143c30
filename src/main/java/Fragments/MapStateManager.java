/*
 * Saves the map's camera target, zoom and whether my-location was on into private shared
 * preferences, and reads them back as a CameraPosition and a flag. saveMapState writes all four
 * keys together, so the zoom key alone tells whether anything was saved.
 */
package Fragments;

import android.content.Context;
import android.content.SharedPreferences;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;

/**
 * Keeps the map's camera and my-location state across showings of the map screen.
 */
public class MapStateManager {

    private static final String PREFS_NAME = "mapCameraState";
    private static final String LATITUDE = "latitude";
    private static final String LONGITUDE = "longitude";
    private static final String ZOOM = "zoom";
    private static final String MY_LOCATION = "myLocation";

    private SharedPreferences mapStatePrefs;

    public MapStateManager(Context context) {
        mapStatePrefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
    }

    public void saveMapState(GoogleMap map) {
        CameraPosition position = map.getCameraPosition();

        SharedPreferences.Editor editor = mapStatePrefs.edit();
        // Coordinates are narrowed from double to float, keeping about seven significant digits.
        editor.putFloat(LATITUDE, (float) position.target.latitude);
        editor.putFloat(LONGITUDE, (float) position.target.longitude);
        editor.putFloat(ZOOM, position.zoom);
        editor.putBoolean(MY_LOCATION, map.isMyLocationEnabled());
        // commit writes synchronously, so the state is stored when this returns.
        editor.commit();
    }

    /**
     * Null until a state has been saved.
     */
    public CameraPosition getSavedCameraPosition() {
        // All keys are written together, so a missing zoom means nothing was saved and the 0
        // defaults below never apply.
        if (!mapStatePrefs.contains(ZOOM)) {
            return null;
        }

        LatLng target = new LatLng(mapStatePrefs.getFloat(LATITUDE, 0), mapStatePrefs.getFloat(LONGITUDE, 0));
        return new CameraPosition.Builder().target(target).zoom(mapStatePrefs.getFloat(ZOOM, 0)).build();
    }

    public boolean isMyLocation() {
        // False until a state has been saved.
        return mapStatePrefs.getBoolean(MY_LOCATION, false);
    }
}
