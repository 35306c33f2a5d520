/*
 * Only two string constants, one for each banner size, with no behaviour of their own.
 */
package com.quavaren.wallaby.feature;

/**
 * Ad sizes as the DFP ads of a stream name them ("width, height").
 */
public class BannerAd {
    public static final String AD_SIZE_300_250 = "300, 250";
    public static final String AD_SIZE_320_320 = "320, 320";
}
