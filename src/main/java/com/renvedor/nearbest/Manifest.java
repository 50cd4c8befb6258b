/*
 * Holds the permission name string as a compile-time constant.
 */
package com.renvedor.nearbest;

public final class Manifest {
    public static final class permission {
        public static final String C2D_MESSAGE="com.renvedor.nearbest.permission.C2D_MESSAGE";
    }
}
