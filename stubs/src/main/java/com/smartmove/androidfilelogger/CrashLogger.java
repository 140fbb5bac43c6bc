// Replacement for the maker's file-log library (com.smartmove.androidfilelogger), which is not served: a
// small working version written from the app's calls. Writes an uncaught exception's
// stack trace to the crash log file (then lets the previous handler run), and on a later start uploads
// that file with the log files through LogSender and deletes it once the upload succeeded.
package com.smartmove.androidfilelogger;

import android.content.Context;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.PrintWriter;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import timber.log.Timber;

public class CrashLogger {

    private final File crashLog;
    private final LogSender sender;
    private final LogManagerInterface logManager;

    public CrashLogger(Context context, LogManagerInterface logManager, String crashLogFileName, ApiConfig apiConfig) {
        this.crashLog = new File(context.getFilesDir(), crashLogFileName);
        this.logManager = logManager;
        this.sender = new LogSender(apiConfig, logManager);
        Thread.UncaughtExceptionHandler previous = Thread.getDefaultUncaughtExceptionHandler();
        if (!(previous instanceof CrashHandler)) {
            Thread.setDefaultUncaughtExceptionHandler(new CrashHandler(crashLog, previous));
        }
    }

    public boolean crashLogExists() {
        return crashLog.exists();
    }

    /** Uploads the crash log in the background, its text after messageId in the "body" field. */
    public void prepareCrashLog(String messageId) {
        new Thread(() -> {
            try {
                Map<String, String> fields = new HashMap<>();
                fields.put("type", "CRASH");
                fields.put("body", messageId + " " + new String(Files.readAllBytes(crashLog.toPath()), StandardCharsets.UTF_8));
                List<File> files = new ArrayList<>(logManager.getLogFiles());
                files.add(crashLog);
                if (sender.send(files, fields)) {
                    deleteCrashLog();
                }
            } catch (IOException e) {
                Timber.w(e, "Cannot read crash log");
            }
        }, "CrashLogSender").start();
    }

    public void deleteCrashLog() {
        crashLog.delete();
    }

    private static class CrashHandler implements Thread.UncaughtExceptionHandler {
        private final File crashLog;
        private final Thread.UncaughtExceptionHandler previous;

        CrashHandler(File crashLog, Thread.UncaughtExceptionHandler previous) {
            this.crashLog = crashLog;
            this.previous = previous;
        }

        @Override
        public void uncaughtException(Thread thread, Throwable e) {
            try (PrintWriter writer = new PrintWriter(new FileWriter(crashLog, true))) {
                writer.println("Crash at " + new Date() + " on thread " + thread.getName());
                e.printStackTrace(writer);
            } catch (IOException ignored) {
                // Nothing more can be done while the process dies.
            }
            if (previous != null) {
                previous.uncaughtException(thread, e);
            }
        }
    }
}
