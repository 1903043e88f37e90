package com.google.android.gms.common;

import android.content.Context;

/**
 * Stand-in for Google Play services: the map stand-in is always there.
 */
public class GooglePlayServicesUtil {

    /**
     * Always SUCCESS here, unlike Play services, which reports the device's actual status.
     */
    public static int isGooglePlayServicesAvailable(Context context) {
        return ConnectionResult.SUCCESS;
    }
}
