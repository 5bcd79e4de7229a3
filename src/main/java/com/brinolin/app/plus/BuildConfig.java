package com.brinolin.app.plus;

public final class BuildConfig {
    public final static boolean DEBUG = true;
}
