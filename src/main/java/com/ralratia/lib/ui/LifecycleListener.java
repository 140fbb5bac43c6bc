package com.ralratia.lib.ui;

/**
 * Receives the host fragment's pause, resume and destroy calls, for views that hold a presenter.
 */
public interface LifecycleListener {
    void onPause();

    void onResume();

    void onDestroy();
}
