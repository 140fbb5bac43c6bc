// Stand-in for Google Analytics' GoogleAnalytics (com.google.android.gms.analytics): its implementation
// (play-services-analytics-impl) is not served, and it reports to an analytics service. The stand-in
// accepts the calls and does nothing else.
package com.google.android.gms.analytics;

import android.content.Context;

public final class GoogleAnalytics {

    private static final GoogleAnalytics INSTANCE = new GoogleAnalytics();

    private GoogleAnalytics() {
    }

    public static GoogleAnalytics getInstance(Context context) {
        return INSTANCE;
    }

    public Tracker newTracker(String trackingId) {
        return new Tracker();
    }
}
