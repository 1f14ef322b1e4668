package com.cyralor.algamaa;

import android.app.Application;

import com.parse.Parse;

/**
 * The app's start: initialises Parse, whose analytics every screen calls and whose push
 * broadcasts reach MyParseReceiver.
 */
public class ParseApplication extends Application {
    @Override
    public void onCreate() {
        super.onCreate();
        // Application.onCreate runs before any activity or receiver starts, so Parse is set up
        // before ParseAnalytics or a push needs it.
        Parse.initialize(new Parse.Configuration.Builder(this)
                .applicationId(getString(R.string.parse_app_id))
                .clientKey(getString(R.string.parse_client_key))
                .server(getString(R.string.parse_server_url))
                .build());
    }
}
