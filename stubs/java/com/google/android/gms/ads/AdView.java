/*
 * Stand-in for Google Play services' banner ad view, which no served package provides: a plain
 * placeholder that shows where the banner stands. It fetches and shows no ads.
 */
package com.google.android.gms.ads;

import android.content.Context;
import android.graphics.Color;
import android.util.AttributeSet;
import android.view.Gravity;
import android.widget.TextView;

public class AdView extends TextView {
    public AdView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setGravity(Gravity.CENTER);
        setBackgroundColor(Color.LTGRAY);
    }

    /** Shows the placeholder banner. */
    public void loadAd(AdRequest request) {
        setText("Ad banner (stand-in)");
        setTextColor(Color.DKGRAY);
    }
}
