/*
 * Defines custom levels next to the standard ones. FATAL is just above SEVERE, ERROR is just below
 * SEVERE but above WARNING, and DEBUG is just below INFO.
 */
package com.valrino.logging;

import java.util.logging.Level;

public class LogLevel extends Level {
    public static final LogLevel FATAL = new LogLevel("FATAL", SEVERE.intValue()+1);
    public static final LogLevel ERROR = new LogLevel("ERROR", SEVERE.intValue()-1);
    public static final LogLevel DEBUG = new LogLevel("DEBUG", INFO.intValue()-1);

    private LogLevel(String name, int value) {
        super(name, value);
    }
}
