package com.google.android.gms.analytics;

import android.util.Log;

import java.util.Map;

/**
 * Stand-in for the analytics tracker (play-services-analytics does not resolve here). It keeps
 * the screen name and writes each hit to the log under the tag "Tracker".
 */
public class Tracker {

    private String mScreenName;

    public void setScreenName(String screenName) {
        mScreenName = screenName;
    }

    public void send(Map<String, String> hit) {
        Log.i("Tracker", mScreenName + " " + hit);
    }
}
