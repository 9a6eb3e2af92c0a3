/*
 * Provides the common base for this package's formatters. It holds a tag prefix and the most
 * recent formatted text, and has a factory that chooses a subclass depending on the platform.
 */
package com.valrino.logging;

import java.util.logging.Formatter;

abstract class BaseFormatter extends Formatter {
    /**
     * Empty by default; when set, subclasses put it in front of each line followed by ": ".
     */
    String tag = "";

    private String lastFormatted = "";

    static BaseFormatter create() {
        BaseFormatter formatter;

        try {
            // Android is detected by whether its Application class can be loaded. If it can, the
            // undated PlainFormatter is used; otherwise DatedFormatter.
            Class.forName("android.app.Application");
            formatter = new PlainFormatter();
        } catch (ClassNotFoundException e) {
            formatter = new DatedFormatter();
        }

        return formatter;
    }

    public String getLastFormatted() {
        return lastFormatted;
    }

    void setLastFormatted(String text) {
        this.lastFormatted = text;
    }
}
