/*
 * Holds one permission name string, reachable as Manifest.permission.C2D_MESSAGE.
 */
package com.slidingmenu.lib;

public final class Manifest {

    public static final class permission {
        public static final String C2D_MESSAGE = "org.welvovan.mangawatchman.full.permission.C2D_MESSAGE";
    }
}
