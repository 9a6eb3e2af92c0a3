/*
 * Sends java.util.logging records to the Android log, converting levels to Android priorities and
 * using the logger name as the tag. Text comes from the formatter set on this handler. Runtime
 * failures while publishing are written to the Android log instead of being thrown.
 */
package com.valrino.logging;

import android.util.Log;

import java.util.logging.Formatter;
import java.util.logging.Handler;
import java.util.logging.Level;
import java.util.logging.LogRecord;

class LogcatHandler extends Handler {
    private static String DEFAULT_TAG = "anonymous";

    // Maps java.util.logging level values to Android log priorities.
    private static int toAndroidPriority(Level level) {
        // Checks run from the highest threshold down. For example, SEVERE (1000) is at or above
        // ERROR (999) and maps to ERROR. CONFIG (700) is below INFO (800) and maps to DEBUG.
        int value = level.intValue();
        if (value >= LogLevel.ERROR.intValue()) {
            return Log.ERROR;
        } else if (value >= Level.WARNING.intValue()) {
            return Log.WARN;
        } else if (value >= Level.INFO.intValue()) {
            return Log.INFO;
        } else {
            return Log.DEBUG;
        }
    }

    @Override
    public void close() {
    }

    @Override
    public void flush() {
    }

    @Override
    public void publish(LogRecord logRecord) {
        try {
            Formatter formatter = getFormatter();
            int priority = toAndroidPriority(logRecord.getLevel());
            String tag = logRecord.getLoggerName();
            if (tag == null) {
                tag = DEFAULT_TAG;
            } else if (tag.length() > 23) {
                // Truncate tag...
                final int pkg = tag.lastIndexOf('.');
                if ((tag.length() - pkg - 1) <= 23) {
                    tag = tag.substring(pkg + 1);
                } else {
                    tag = tag.substring(tag.length() - 23);
                }
            }

            Log.println(priority, tag, formatter.format(logRecord));
        } catch (RuntimeException e) {
            Log.e("LogCatHandler", "Error logging message.", e);
        }
    }
}
