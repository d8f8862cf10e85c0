/*
 * Stand-in for the ads SDK's MobileAds, which no registry here serves: ad services are not
 * rebuilt, so initializing does nothing.
 */
package com.google.android.gms.ads;

import android.content.Context;

public class MobileAds {
    /**
     * Does nothing in this stub, unlike the SDK, which starts ad services.
     */
    public static void initialize(Context context, String applicationId) {
    }
}
