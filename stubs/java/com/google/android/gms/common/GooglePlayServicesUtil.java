// Stand-in for Google Play services: the services are always available.
package com.google.android.gms.common;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;

public final class GooglePlayServicesUtil {
    private GooglePlayServicesUtil() {
    }

    /**
     * Fixed SUCCESS here; the library checks the installed services.
     */
    public static int isGooglePlayServicesAvailable(Context context) {
        return ConnectionResult.SUCCESS;
    }

    public static boolean isUserRecoverableError(int status) {
        return false;
    }

    public static Dialog getErrorDialog(int status, Activity activity, int requestCode) {
        return null;
    }
}
