package com.melbezo.newtoplib;

/**
 * App settings; plain static fields, not compile-time constants, so they can be changed at run
 * time.
 */
public class Constant {

    public static String bannerImageUrl = "https://api.example/images/banner.png";
    public static String bannerWebUrl = "https://api.example/banner";
    public static String interstitialWebUrl = "https://api.example/support";
    public static String website = "https://api.example/";

    // Equal to the manifest's versionCode; the update prompt shows when they differ.
    public static int olaVersion = 1;

    public static boolean donation = true;
    public static boolean infaticaOn = true;
}
