package org.gallelix.findnyp;

public final class BuildConfig {
    public final static boolean DEBUG = false;
}
