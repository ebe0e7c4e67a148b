package org.welvovan.mangawatchman.full;

public final class BuildConfig {
    public final static boolean DEBUG = Boolean.parseBoolean("false");
}
