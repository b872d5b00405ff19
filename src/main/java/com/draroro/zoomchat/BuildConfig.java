package com.draroro.zoomchat;

public final class BuildConfig {
    public final static boolean DEBUG = false;
}
