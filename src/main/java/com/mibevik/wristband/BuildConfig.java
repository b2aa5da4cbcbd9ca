package com.mibevik.wristband;

public final class BuildConfig {
    public final static boolean DEBUG = false;
}
