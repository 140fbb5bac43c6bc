// Stand-in for Firebase Analytics' FirebaseAnalytics (com.google.firebase.analytics): the real client
// reports usage to an analytics service through the Play services host, which these machines lack. The
// stand-in accepts the calls and does nothing else.
package com.google.firebase.analytics;

import android.content.Context;
import android.os.Bundle;

public final class FirebaseAnalytics {

    private static final FirebaseAnalytics INSTANCE = new FirebaseAnalytics();

    private FirebaseAnalytics() {
    }

    public static FirebaseAnalytics getInstance(Context context) {
        return INSTANCE;
    }

    public void logEvent(String name, Bundle params) {
    }
}
