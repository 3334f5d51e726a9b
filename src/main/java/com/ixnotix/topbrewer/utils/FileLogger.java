/*
 * Writes log lines to a pair of rotating files from one daemon thread, so callers never wait on
 * the disk. initialize sets the folder, name and limit and starts the writer; log encodes a line
 * and queues it; processPendingLogsStopAndGetLogFilesSync drains the queue, stops and closes;
 * reinitAndroidLogger starts again with the same settings. Every public method locks the class, so
 * no line is queued once the writer has been shut down and set to null.
 */
package com.ixnotix.topbrewer.utils;

import android.content.Context;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.TimeUnit;

/**
 * Logger's file log. Lines are queued and written in order on one background thread to
 * "<name>.log" in the given folder. Once that file passes half the size limit it becomes
 * "<name>.1.log" (replacing the older one) and a new file is started, so both together stay
 * within about the limit.
 */
public final class FileLogger {

    private static File _dir;
    private static String _name;
    private static long _maxBytes;

    /**
     * Null while stopped; log calls are then dropped.
     */
    private static ExecutorService _writer;

    // Used only on the writer thread while it runs.
    private static OutputStream _out;
    /**
     * Bytes in the current file, counting what earlier runs left there when appending; compared
     * with half of _maxBytes to decide when to rotate.
     */
    private static long _size;

    private FileLogger() {
    }

    /**
     * Starts writing to the folder. With deleteExisting false the files of earlier runs are kept
     * and appended to.
     */
    public static synchronized void initialize(Context context, File dir, String name, int maxBytes,
                                               boolean deleteExisting) throws IOException {
        _dir = dir;
        _name = name;
        _maxBytes = maxBytes;

        // Both files are removed before start reopens the current one, so the run begins with no
        // old lines.
        if (deleteExisting) {
            getCurrentFile().delete();
            getPreviousFile().delete();
        }

        start();
    }

    /**
     * Queues one line, "<time> <level><message>"; returns at once.
     */
    public static synchronized void log(String time, String level, String message) {
        if (_writer == null) {
            return;
        }

        // Encoded on the caller's thread, so the queued task holds only the finished bytes.
        final byte[] line = (time + " " + level + message + "\n").getBytes(StandardCharsets.UTF_8);
        _writer.execute(new Runnable() {
            @Override
            public void run() {
                write(line);
            }
        });
    }

    /**
     * Writes every queued line, stops the writer and returns the log files, oldest first. Lines
     * logged after this are dropped until reinitAndroidLogger.
     */
    public static synchronized File[] processPendingLogsStopAndGetLogFilesSync() {
        if (_writer != null) {
            _writer.shutdown();
            try {
                // Waits up to 30 seconds for the queued lines to be written before the stream is
                // closed.
                _writer.awaitTermination(30, TimeUnit.SECONDS);
            } catch (InterruptedException e) {
                // Restores the interrupt flag for the caller; closing the stream and listing the
                // files still go ahead.
                Thread.currentThread().interrupt();
            }
            _writer = null;
            close();
        }

        List<File> files = new ArrayList<>();
        if (getPreviousFile().exists()) {
            files.add(getPreviousFile());
        }
        if (getCurrentFile().exists()) {
            files.add(getCurrentFile());
        }
        return files.toArray(new File[0]);
    }

    /**
     * Starts writing again with the folder, name and limit given to initialize.
     */
    public static synchronized void reinitAndroidLogger() throws IOException {
        if (_writer == null) {
            start();
        }
    }

    private static void start() throws IOException {
        // Opened here so a folder that can't be written to fails the caller.
        File file = getCurrentFile();
        _out = new FileOutputStream(file, true);
        // length is 0 for a file that doesn't exist yet, so a fresh log starts counting at zero.
        _size = file.length();
        // A daemon thread, so the log never keeps the process alive.
        _writer = Executors.newSingleThreadExecutor(new ThreadFactory() {
            @Override
            public Thread newThread(Runnable runnable) {
                Thread thread = new Thread(runnable, "FileLogger");
                thread.setDaemon(true);
                return thread;
            }
        });
    }

    private static void write(byte[] line) {
        try {
            _out.write(line);
            // Flushed after every line so what was logged is on disk even if the process dies.
            _out.flush();
            _size += line.length;

            // Integer halving: with _maxBytes 1000000 the file rotates on the first line that
            // takes it past 500000, say to 500040, so the two files together hold about the limit
            // plus one line.
            if (_size > _maxBytes / 2) {
                _out.close();
                File previous = getPreviousFile();
                // The older previous file goes first so the rename has nothing in its way; the
                // stream was already closed above.
                previous.delete();
                getCurrentFile().renameTo(previous);
                _out = new FileOutputStream(getCurrentFile(), true);
                // The current file was just renamed away, so the one opened here is new and empty.
                _size = 0;
            }
        } catch (IOException e) {
            // The line is lost; the next one tries again.
            e.printStackTrace();
        }
    }

    private static void close() {
        try {
            _out.close();
        } catch (IOException e) {
            e.printStackTrace();
        }
        _out = null;
    }

    private static File getCurrentFile() {
        return new File(_dir, _name + ".log");
    }

    private static File getPreviousFile() {
        return new File(_dir, _name + ".1.log");
    }
}
