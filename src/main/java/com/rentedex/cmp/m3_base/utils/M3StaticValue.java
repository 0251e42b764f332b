package com.rentedex.cmp.m3_base.utils;

public class M3StaticValue {

    /** The version of the app's bundled pages and images; cached images are keyed by it. */
    public static final String CHECK_UPDATE_VERSION = "1.0.0";
}
