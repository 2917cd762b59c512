/*
 * Compile-time settings: a debug switch and a banner ad unit identifier.
 */
package com.seldarex.arcfilemanager;

public class Config {

    public static final boolean DEBUG = true;
    public static final String MOPUB_BANNER = "YOUR_MOPUB_BANNER_AD_UNIT_ID";
}
