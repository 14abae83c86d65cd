/*
 * Stand-in for Google Mobile Ads' MobileAds: AppDelegate initializes it with the AdMob application
 * id. Nothing is fetched, so there is nothing to set up.
 */
package com.google.android.gms.ads;

import android.content.Context;

public final class MobileAds {

    private MobileAds() {
    }

    public static void initialize(Context context, String applicationCode) {
    }
}
