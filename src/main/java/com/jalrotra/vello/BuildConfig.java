package com.jalrotra.vello;

public final class BuildConfig {
    public final static boolean DEBUG = false;
}
