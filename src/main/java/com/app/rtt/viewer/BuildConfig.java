package com.app.rtt.viewer;

public final class BuildConfig {
    public final static boolean DEBUG = true;
}
