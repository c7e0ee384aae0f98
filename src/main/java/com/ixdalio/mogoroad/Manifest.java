package com.ixdalio.mogoroad;

/**
 * Permission name constants for the com.ixdalio.mogoroad package.
 */
public final class Manifest {
    public static final class permission {
        public static final String MAPS_RECEIVE = "com.ixdalio.mogoroad.permission.MAPS_RECEIVE";
    }
}
