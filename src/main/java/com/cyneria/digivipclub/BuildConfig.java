package com.cyneria.digivipclub;

public final class BuildConfig {
    public final static boolean DEBUG = true;
}
