package com.almero.app.lbs.platform.util;

import android.content.Context;

/**
 * Stand-in for the maker's premier geocoder, which needs a paid key that this app does not hold:
 * every request is refused (0, neither found nor not found), so callers fall back to their own
 * geocoder.
 */
public class LbsGeocoding {

    public static final int REFUSED = 0;

    public LbsGeocoding(Context context) {
    }

    public int getGoogleGeocoding(String query, int languageType) {
        return REFUSED;
    }

    public int getGoogleRevGeocoding(double latitude, double longitude) {
        return REFUSED;
    }

    public String getRevAddress() {
        return null;
    }
}
