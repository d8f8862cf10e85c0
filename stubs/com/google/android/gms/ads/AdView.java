/*
 * Stand-in for the ads SDK's AdView, which no registry here serves: a plain banner-sized view
 * that the layout inflates; loading an ad loads nothing.
 */
package com.google.android.gms.ads;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.FrameLayout;

public class AdView extends FrameLayout {
    public AdView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * Loads nothing in this stub, unlike the SDK, which fetches an ad.
     */
    public void loadAd(AdRequest request) {
    }
}
