/*
 * Holds the app's maps-receive permission name as a constant.
 */
package com.almero.app.safetymode;

public final class Manifest {
    public static final class permission {
        public static final String MAPS_RECEIVE="com.almero.app.safetymode.permission.MAPS_RECEIVE";
    }
}
