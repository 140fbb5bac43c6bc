// Stand-in for Google Analytics' Tracker (com.google.android.gms.analytics): its implementation
// (play-services-analytics-impl) is not served, and it reports to an analytics service. The stand-in
// accepts the calls and does nothing else.
package com.google.android.gms.analytics;

import java.util.Map;

public class Tracker {

    Tracker() {
    }

    public void enableAdvertisingIdCollection(boolean enabled) {
    }

    public void setSessionTimeout(long sessionTimeout) {
    }

    public void setScreenName(String screenName) {
    }

    public void send(Map<String, String> params) {
    }
}
