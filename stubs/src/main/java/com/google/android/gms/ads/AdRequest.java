/*
 * Stand-in for Google Mobile Ads' AdRequest and AdRequest.Builder: the (empty) request that
 * AdView.loadAd and InterstitialAd.loadAd take.
 */
package com.google.android.gms.ads;

public final class AdRequest {

    private AdRequest() {
    }

    public static final class Builder {
        public AdRequest build() {
            return new AdRequest();
        }
    }
}
