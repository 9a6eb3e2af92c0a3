/*
 * Turns a log record into a dated line made of a timestamp, an optional tag, the source class and
 * method, the level name and the message. Any attached stack trace follows, and the result is also
 * stored as the last formatted text.
 */
package com.valrino.logging;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.logging.LogRecord;

class DatedFormatter extends BaseFormatter {
    @Override
    public String format(LogRecord record) {
        StringBuilder builder = new StringBuilder();
        // The pattern has month, day and time to the millisecond but no year, e.g. 03-07
        // 14:05:09.042.
        builder.append(new SimpleDateFormat("MM-dd HH:mm:ss.SSS").format(new Date(record.getMillis()))).append(": ");
        if (!tag.isEmpty()) {
            builder.append(tag).append(": ");
        }
        // Each optional part is added only when it is non-empty, and each is followed by ": " as a
        // separator.
        if (!record.getSourceClassName().isEmpty()) {
            builder.append(record.getSourceClassName()).append(": ");
        }
        if (!record.getSourceMethodName().isEmpty()) {
            builder.append(record.getSourceMethodName()).append(": ");
        }
        builder.append(record.getLevel().getName()).append(": ");
        builder.append(formatMessage(record)).append("\n");
        // The stack trace is printed into an in-memory buffer through a PrintWriter. The finally
        // block closes the writer even if printing throws.
        if (record.getThrown() != null) {
            builder.append("Throwable occurred: ");
            Throwable t = record.getThrown();
            PrintWriter pw = null;
            try {
                StringWriter sw = new StringWriter();
                pw = new PrintWriter(sw);
                t.printStackTrace(pw);
                builder.append(sw.toString());
            } finally {
                if (pw != null) {
                    pw.close();
                }
            }
        }
        setLastFormatted(builder.toString());
        return getLastFormatted();
    }
}
