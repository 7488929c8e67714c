/*
 * Holds the app's custom permission names as string constants for code that checks or declares
 * them.
 */
package com.cyneria.digivipclub;

public final class Manifest {
    public static final class permission {
        public static final String C2D_MESSAGE = "com.cyneria.digivipclub.permission.C2D_MESSAGE";
        public static final String MAPS_RECEIVE = "com.cyneria.digivipclub.permission.MAPS_RECEIVE";
    }
}
