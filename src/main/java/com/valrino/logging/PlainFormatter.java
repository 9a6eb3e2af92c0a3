/*
 * Turns a record into a line like DatedFormatter does, but without a timestamp or level name. The
 * line has an optional tag, the source class and method, the message, then any stack trace, and
 * the text is stored as the last formatted.
 */
package com.valrino.logging;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.logging.LogRecord;

class PlainFormatter extends BaseFormatter {
    @Override
    public String format(LogRecord record) {
        StringBuilder builder = new StringBuilder();
        if (!tag.isEmpty()) {
            builder.append(tag).append(": ");
        }
        if (!record.getSourceClassName().isEmpty()) {
            builder.append(record.getSourceClassName()).append(": ");
        }
        if (!record.getSourceMethodName().isEmpty()) {
            builder.append(record.getSourceMethodName()).append(": ");
        }
        // The level is left out; when this formatter is used with LogcatHandler, the level is
        // carried by the Android priority.
        builder.append(formatMessage(record)).append("\n");
        // The stack trace is printed into an in-memory writer, which is closed in finally.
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
        return builder.toString();
    }
}
