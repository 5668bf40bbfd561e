/*
 * Exposes one permission name as a string constant under a nested class.
 */
package com.aldedex.gps;

public final class Manifest {
    public static final class permission {
        public static final String MAPS_RECEIVE = "com.example.permission.MAPS_RECEIVE";
    }
}
