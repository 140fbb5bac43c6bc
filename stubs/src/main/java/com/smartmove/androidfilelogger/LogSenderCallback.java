// Replacement for the maker's file-log library (com.smartmove.androidfilelogger), which is not served: a
// small working version written from the app's calls. The outcome of an upload.
package com.smartmove.androidfilelogger;

public interface LogSenderCallback {
    void onSuccess();

    void onFailure();
}
