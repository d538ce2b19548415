package com.google.android.gms.ads;

/**
 * Stand-in for the ad service's listener (the served ads SDK needs AndroidX). Every callback does
 * nothing; InterstitialAd only ever calls onAdFailedToLoad.
 */
public abstract class AdListener {

    public void onAdClosed() {
    }

    public void onAdFailedToLoad(int errorCode) {
    }

    public void onAdOpened() {
    }

    public void onAdLoaded() {
    }
}
