package com.google.android.gms.ads.initialization;

/**
 * Stand-in for Google Mobile Ads' InitializationStatus (not served here); no member is read.
 */
public interface InitializationStatus {
}
