package com.google.android.gms.ads;

/**
 * Stand-in for Google Mobile Ads' LoadAdError (not served here): what every interstitial load
 * reports.
 */
public class LoadAdError extends AdError {
}
