/*
 * Keeps a process-wide in-memory text log of debug and error messages. It also sends each message
 * to Android's Log when DEBUGGING is on, and to FileLogger when FILE_LOGGING is on and
 * fileLoggerInit is set. Each entry is a level prefix, the message with any stack trace, and a
 * newline. initFileLogging, getPersistedLogsAndStopFileLogging and reinitFileLogging switch the
 * fileLoggerInit flag on and off, which decides whether appendLog writes to file.
 */
package com.ixnotix.topbrewer.utils;

import android.content.Context;
import android.util.Log;

import com.ixnotix.topbrewer.AppSettings;
import com.ixnotix.topbrewer.CustomApplication;

import java.io.File;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Locale;

public class Logger {

    private static StringBuilder INTERNAL_LOG;
    /**
     * Set only after FileLogger initialised without throwing; appendLog checks it so messages are
     * never sent to a file logger that is stopped or failed.
     */
    private static boolean fileLoggerInit;

    private static DateFormat TIME_FORMAT = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS", Locale.US);

    public static synchronized String getLog() {
        return INTERNAL_LOG.toString();
    }

    public static synchronized void clearLog() {
        INTERNAL_LOG.setLength(0);
    }

    /**
     * Drops the oldest quarter by character count, which may cut an entry mid-line; for example, a
     * length of 4,100,004 deletes the first 1,025,001 characters.
     */
    public static synchronized void rotateLogLeft() {
        INTERNAL_LOG.delete(0, INTERNAL_LOG.length() / 4);
    }

    private static synchronized void appendLog(String level, String message) {
        // lazy-init to not consume memory when this logging system is not used
        if (INTERNAL_LOG == null) {
            // Created on the first debug or error call.
            INTERNAL_LOG = new StringBuilder(1024 * 256);
        }

        // The size is checked before appending, so the buffer can exceed 4,100,000 by the size of
        // one message.
        if (INTERNAL_LOG.length() > 4100000) {
            rotateLogLeft();
        }
        INTERNAL_LOG.append(level);
        INTERNAL_LOG.append(message);
        INTERNAL_LOG.append('\n');

        if (AppSettings.FILE_LOGGING && fileLoggerInit) {
            // The timestamp is taken at append time, and both the setting and the init flag must
            // hold.
            FileLogger.log(TIME_FORMAT.format(System.currentTimeMillis()), level, message);
        }
    }

    public static void initFileLogging(Context context) {
        if (AppSettings.FILE_LOGGING && !fileLoggerInit) {
            // Logs go to a runninglogs folder in the app cache directory, with base name
            // runningLogs and a size argument of 2,097,152 bytes (2 MiB).
            final File logDir = new File(CustomApplication.getContext().getCacheDir(), "runninglogs");

            if (!logDir.exists()) {
                logDir.mkdir();
            }

            try {
                FileLogger.initialize(CustomApplication.getContext(), logDir, "runningLogs", 1024 * 1024 * 2, false);
                fileLoggerInit = true;
            } catch (Throwable e) {
                fileLoggerInit = false;
                Logger.error("failed to create file logger", e);
            }
        }
    }

    public static File[] getPersistedLogsAndStopFileLogging() {
        if (!AppSettings.FILE_LOGGING) {
            return new File[0];
        }

        // The flag is cleared first so appends made while FileLogger drains and stops are not sent
        // to it.
        fileLoggerInit = false;
        return FileLogger.processPendingLogsStopAndGetLogFilesSync();
    }

    public static void reinitFileLogging() {
        if (!AppSettings.FILE_LOGGING) {
            return;
        }

        try {
            FileLogger.reinitAndroidLogger();
            fileLoggerInit = true;
        } catch (Throwable e) {
            fileLoggerInit = false;
            Logger.error("Could not reinit logger", e);
        }
    }

    public static void debug(String message) {
        debug("TopBrewer", message);
    }

    public static void debug(String message, Throwable e) {
        debug("TopBrewer", message, e);
    }

    public static void debug(String tag, String message, Throwable e) {
        if (AppSettings.DEBUGGING) {
            Log.d(tag, message, e);
        }

        // Appending happens whether or not DEBUGGING is set, so the in-memory log grows even when
        // console output is off.
        appendLog("D/", appendStacktrace(message, e));
    }

    public static void debug(String tag, String message) {
        debug(tag, message, null);
    }

    private static String appendStacktrace(String message, Throwable e) {
        // The stack trace follows the message on new lines; with a null throwable the message is
        // unchanged.
        return e != null ? message + "\n" + Log.getStackTraceString(e) : message;
    }

    public static void error(String message) {
        error("TopBrewer", message);
    }

    public static void error(String message, Throwable e) {
        error("TopBrewer", message, e);
    }

    public static void error(String tag, String message, Throwable e) {
        if (AppSettings.DEBUGGING) {
            Log.e(tag, message, e);
        }

        appendLog("E/", appendStacktrace(message, e));

    }

    public static void error(String tag, String message) {
        error(tag, message, null);
    }

    public static boolean isOutputEnabled() {
        return AppSettings.DEBUGGING || AppSettings.FILE_LOGGING;
    }

}
