/*
 * Runs the logcat executable as a child process with a plain argument list and no shell. It either
 * captures the output as one string, writes a dump to a file, or clears the buffer. The three
 * fetchLogcatOutput overloads only build argument arrays and pass them to
 * fetchLogcatOutputWithCommand, and a negative time or count falls back to a plain dump. Failures
 * are logged under TAG and never thrown to the caller.
 */
package com.ixnotix.topbrewer.utils;

import android.util.Log;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Date;
import java.util.Locale;

public class LogCatUtil
{

    private static final String TAG = "LogCatUtil";

    // LOGCAT COMMAND AND OPTIONS DEFINITIONS

    /** Executable line itself. */
    private static final String CMD_LOGCAT = "logcat";

    /** Options for logcat command. */
    private static final String OPTION_DUMP = "-d";
    private static final String OPTION_CLEAN = "-c";
    private static final String OPTION_COUNT = "-t";
    private static final String OPTION_TIME = "-T";
    private static final String OPTION_WRITE_TO_FILENAME = "-f";
    private static final String OPTION_ROTATE_LOG_KB = "-r";
    private static final String OPTION_SET_MAX_ROTATED_LOGS = "-n";
    private static final String OPTION_PRINT_BUFFER_SIZE = "-g";
    private static final String OPTION_SET_MSG_FORMAT = "-v";
    private static final String OPTION_SET_FILTER_SPEC_SILENT = "-s";

    // Time format
    private static final SimpleDateFormat TIME_FORMAT = new SimpleDateFormat("MM-dd HH:mm:ss.SSS", Locale.ROOT);

    // Constructor

    private LogCatUtil()
        throws IllegalAccessException
    {
        // restrict instantiation
        throw new IllegalAccessException("Class should not be instantiated");
    }


    /**
     * The -d option makes logcat print the buffer and exit, which is what lets the read loop reach
     * end of stream; clear only appends -c to the same argument list.
     */
    public static String fetchLogcatOutput(final boolean clear)
    {
        return fetchLogcatOutputWithCommand(clear ? new String[] { CMD_LOGCAT, OPTION_DUMP, OPTION_CLEAN }
                    : new String[] { CMD_LOGCAT, OPTION_DUMP });
    }

    /**
     * Java picks the overload by argument type: fetchLogcatOutput(true, 5) calls the int version
     * (line count), while fetchLogcatOutput(true, 5L) or a millisecond timestamp calls this
     * time-based one.
     */
    public static String fetchLogcatOutput(final boolean clear, final long fromTime)
    {
        // A negative timestamp means no lower bound, so the call becomes a full dump.
        if (fromTime < 0)
        {
            return fetchLogcatOutput(clear);
        }

        // Formatted with logcat's MM-dd HH:mm:ss.SSS pattern in the default time zone. No shell
        // runs the command, so it takes no quotes.
        String fromTimeStamp = TIME_FORMAT.format(new Date(fromTime));

        return fetchLogcatOutputWithCommand(clear ? new String[] { CMD_LOGCAT, OPTION_DUMP, OPTION_CLEAN, OPTION_TIME, fromTimeStamp }
                    : new String[] { CMD_LOGCAT, OPTION_DUMP, OPTION_TIME, fromTimeStamp });
    }

    /**
     * The value goes to -t, which makes logcat print only the most recent entries; for example,
     * 200 asks for the last 200 lines, not lines from index 200 onward.
     */
    public static String fetchLogcatOutput(final boolean clear, final int fromIndex)
    {
        if (fromIndex < 0)
        {
            return fetchLogcatOutput(clear);
        }

        return fetchLogcatOutputWithCommand(clear ? new String[] { CMD_LOGCAT, OPTION_DUMP, OPTION_CLEAN,
                    OPTION_COUNT, String.valueOf(fromIndex) } : new String[] { CMD_LOGCAT, OPTION_DUMP,
                    OPTION_COUNT, String.valueOf(fromIndex) });
    }

    /**
     * Reads the merged output line by line until end of stream. On any exception it returns
     * whatever was read before the failure, which may be an empty string. The process is not
     * waited on after reading.
     */
    private static String fetchLogcatOutputWithCommand(final String[] command)
    {
        StringBuilder result = new StringBuilder(10000);

        BufferedReader bufferedReader = null;
        try
        {
            // With stderr redirected into stdout, logcat's own error text ends up in the returned
            // string instead of filling an unread pipe.
            final Process process = new ProcessBuilder().command(command).redirectErrorStream(true)
                .start();
            bufferedReader = new BufferedReader(new InputStreamReader(process.getInputStream()), 8192);

            String line;
            while ((line = bufferedReader.readLine()) != null)
            {
                // Each line is prefixed rather than suffixed, so lines "a" and "b" give "\na\nb",
                // and any non-empty result starts with a newline.
                result.append('\n').append(line);
            }
        }
        catch (Exception e)
        {
            Log.e(TAG, "Could not read logs from logcat command [" + Arrays.toString(command) + "]", e);
        }
        finally
        {
            // The reader is still null when start() threw, so there is nothing to close.
            if (bufferedReader != null)
            {
                try
                {
                    bufferedReader.close();
                }
                catch (IOException e)
                {
                    Log.e(TAG, "Could close input stream [" + bufferedReader + "]", e);
                }
            }
        }

        return result.toString();
    }

    /**
     * Uses -f to have logcat write the dump straight to sdCardPath + "/" + logDumpFile. The
     * process is started but not awaited, so the file may still be incomplete when the path is
     * returned.
     */
    public static String dumpLogcatOutput(final boolean clear, String sdCardPath, String logDumpFile)
    {
        String[] dumpLogCmd = null;

        if (clear)
        {
            dumpLogCmd = new String[] { "logcat", OPTION_DUMP, "-f", sdCardPath + "/" + logDumpFile, "-c" };
        }
        else
        {
            dumpLogCmd = new String[] { "logcat", OPTION_DUMP, "-f", sdCardPath + "/" + logDumpFile };
        }

        String filePath = null;

        try
        {
            new ProcessBuilder().command(dumpLogCmd)
                .redirectErrorStream(true).start();
            // The path is assigned only after start() succeeds, so a null return means the process
            // could not be launched.
            filePath = sdCardPath + "/" + logDumpFile;
        }
        catch (Exception e)
        {
            Log.e(TAG, "Could not dump logs from logcat [filePath=" + sdCardPath + ", logName=" + logDumpFile + "]", e);
        }

        return filePath;
    }

    /**
     * Starts "logcat -c" without waiting for it to finish, so entries logged immediately
     * afterwards may still be removed.
     */
    public static void clearLog()
    {
        String[] dumpLogCmd = null;

        dumpLogCmd = new String[] { "logcat", "-c" };

        try
        {
            new ProcessBuilder().command(dumpLogCmd)
                .redirectErrorStream(true).start();
        }
        catch (IOException e)
        {
            Log.e(TAG, "Error when clearing logcat", e);
        }
    }

}
