package com.valrino.logging;

import java.util.logging.Formatter;

abstract class BaseFormatter extends Formatter {
    String tag = "";

    private String prefix = "";

    static BaseFormatter create() {
        BaseFormatter formatter;

        try {
            Class.forName("android.app.Application");
            formatter = new PlainFormatter();
        } catch (ClassNotFoundException e) {
            formatter = new DatedFormatter();
        }

        return formatter;
    }

    public String getPrefix() {
        return prefix;
    }

    void setPrefix(String prefix) {
        this.prefix = prefix;
    }
}
