package com.google.android.gms.maps;

/**
 * Stand-in for the map's on-screen controls; the plain map view draws none of them.
 */
public final class UiSettings {

    public void setMyLocationButtonEnabled(boolean enabled) {
    }

    public void setCompassEnabled(boolean enabled) {
    }

    public void setZoomControlsEnabled(boolean enabled) {
    }
}
