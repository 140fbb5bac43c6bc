// Replacement for the maker's file-log library (com.smartmove.androidfilelogger), which is not served: a
// small working version written from the app's calls. Settings of the log files that FileLogTree writes.
package com.smartmove.androidfilelogger;

import android.util.Log;

public class LoggerConfig {

    private final String directoryName;
    private final long maxFileBytes;
    private final int maxFiles;
    private final int minPriority;

    public LoggerConfig() {
        this("logs", 256 * 1024, 4, Log.DEBUG);
    }

    public LoggerConfig(String directoryName, long maxFileBytes, int maxFiles, int minPriority) {
        this.directoryName = directoryName;
        this.maxFileBytes = maxFileBytes;
        this.maxFiles = maxFiles;
        this.minPriority = minPriority;
    }

    public String getDirectoryName() {
        return directoryName;
    }

    public long getMaxFileBytes() {
        return maxFileBytes;
    }

    public int getMaxFiles() {
        return maxFiles;
    }

    public int getMinPriority() {
        return minPriority;
    }
}
