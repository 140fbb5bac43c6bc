// Replacement for the maker's file-log library (com.smartmove.androidfilelogger), which is not served: a
// small working version written from the app's calls. A Timber tree that appends each
// line to log.txt in its folder, rolling over to log.1.txt ... when the file is full.
package com.smartmove.androidfilelogger;

import android.util.Log;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.Writer;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import timber.log.Timber;

public class FileLogTree extends Timber.DebugTree implements LogManagerInterface {

    private static final String LEVELS = "??VDIWEA";

    private final File directory;
    private final boolean logcat;
    private final LoggerConfig config;
    private final SimpleDateFormat timeFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS", Locale.US);

    /** logcat: also hand each line on to Android's log. */
    public FileLogTree(File parent, boolean logcat, LoggerConfig config) {
        this.directory = new File(parent, config.getDirectoryName());
        this.logcat = logcat;
        this.config = config;
    }

    @Override
    protected boolean isLoggable(String tag, int priority) {
        return priority >= config.getMinPriority();
    }

    @Override
    protected synchronized void log(int priority, String tag, String message, Throwable t) {
        if (logcat) {
            Log.println(priority, tag, message);
        }
        File current = file(0);
        if (current.length() > config.getMaxFileBytes()) {
            roll();
        }
        directory.mkdirs();
        try (Writer writer = new FileWriter(current, true)) {
            writer.write(timeFormat.format(new Date()) + " " + LEVELS.charAt(Math.min(priority, 7)) + "/" + tag + ": "
                    + message + "\n");
        } catch (IOException e) {
            Log.w("FileLogTree", "Cannot write log file", e);
        }
    }

    @Override
    public synchronized List<File> getLogFiles() {
        List<File> files = new ArrayList<>();
        for (int i = config.getMaxFiles() - 1; i >= 0; i--) {
            if (file(i).exists()) {
                files.add(file(i));
            }
        }
        return files;
    }

    private File file(int index) {
        return new File(directory, index == 0 ? "log.txt" : "log." + index + ".txt");
    }

    private void roll() {
        file(config.getMaxFiles() - 1).delete();
        for (int i = config.getMaxFiles() - 2; i >= 0; i--) {
            file(i).renameTo(file(i + 1));
        }
    }
}
