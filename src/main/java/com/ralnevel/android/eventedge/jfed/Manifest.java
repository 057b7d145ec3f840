/*
 * Holds two custom permission name strings as constants, grouped in a nested permission class.
 */
package com.ralnevel.android.eventedge.jfed;

public final class Manifest {
    public static final class permission {
        public static final String C2D_MESSAGE = "com.ralnevel.android.eventedge.jfed.permission.C2D_MESSAGE";
        public static final String MAPS_RECEIVE = "com.ralnevel.android.eventedge.jfed.permission.MAPS_RECEIVE";
    }
}
