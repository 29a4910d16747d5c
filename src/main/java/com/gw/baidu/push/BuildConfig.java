package com.gw.baidu.push;

public final class BuildConfig {
    public final static boolean DEBUG = true;
}
