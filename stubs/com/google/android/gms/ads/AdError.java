package com.google.android.gms.ads;

/**
 * Stand-in for Google Mobile Ads' AdError (not served here); no member is read.
 */
public class AdError {
}
