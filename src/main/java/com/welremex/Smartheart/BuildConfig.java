package com.welremex.Smartheart;

public final class BuildConfig {
    public final static boolean DEBUG = false;
}
