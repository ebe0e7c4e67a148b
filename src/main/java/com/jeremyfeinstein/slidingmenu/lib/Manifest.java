/*
 * Holds the C2D_MESSAGE permission name as a compile-time string constant.
 */
package com.jeremyfeinstein.slidingmenu.lib;

public final class Manifest {
    public static final class permission {
        public static final String C2D_MESSAGE = "org.welvovan.mangawatchman.full.permission.C2D_MESSAGE";
    }
}
