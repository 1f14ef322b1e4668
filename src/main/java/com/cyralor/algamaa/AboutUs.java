package com.cyralor.algamaa;

import android.os.Bundle;
import android.widget.TextView;

/**
 * The About screen: the about text, with the player and download bars of every screen. The
 * service knows it as activity 7.
 */
public class AboutUs extends PlayerBarsActivity {

    /**
     * This number is passed to prepare_ui on binding. SubCategory uses 2, and the push dialog uses
     * 8.
     */
    @Override
    int activity_no() {
        return 7;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Must come first, because the header lookup below needs the layout to be set.
        set_screen(R.layout.activity_about_us);
        TextView txtvHeader = (TextView) findViewById(R.id.txtvHeader);
        txtvHeader.setText(getResources().getString(R.string.about));
    }
}
