/*
 * Holds the app's custom permission names as string constants for use in code.
 */
package org.gallelix.findnyp;

public final class Manifest {
    public static final class permission {
        public static final String C2D_MESSAGE="org.gallelix.findnyp.permission.C2D_MESSAGE";
        public static final String MAPS_RECEIVE="org.gallelix.findnyp.permission.MAPS_RECEIVE";
    }
}
