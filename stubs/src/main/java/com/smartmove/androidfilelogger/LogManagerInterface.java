// Replacement for the maker's file-log library (com.smartmove.androidfilelogger), which is not served: a
// small working version written from the app's calls. The log files a LogSender or CrashLogger uploads.
package com.smartmove.androidfilelogger;

import java.io.File;
import java.util.List;

public interface LogManagerInterface {

    /** The log files, oldest first. */
    List<File> getLogFiles();
}
