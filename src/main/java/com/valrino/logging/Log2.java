/*
 * Wraps one java.util.logging logger named PPLog in static helpers that label each message with
 * the calling class and method. Static initialization builds a handler and a formatter suited to
 * the platform and attaches them. It also turns off parent handlers so that records are not passed
 * on to the parent loggers' handlers as well.
 */
package com.valrino.logging;

import java.util.logging.ConsoleHandler;
import java.util.logging.Handler;
import java.util.logging.Level;
import java.util.logging.Logger;

public class Log2 {
    private final static Logger logger;
    private final static Handler handler;
    private final static BaseFormatter formatter;

    static {
        logger = Logger.getLogger("PPLog");
        handler = createHandler();
        formatter = BaseFormatter.create();
        handler.setFormatter(formatter);
        logger.addHandler(handler);
        logger.setUseParentHandlers(false);
    }

    /**
     * Stack index 0 is this method and 1 is the Log2 method that called it. Index 2 is the code
     * that called error or fatal, which is why those methods pass 2.
     */
    private static StackTraceElement getCallerElement(int level) {
        return new Throwable().getStackTrace()[level];
    }

    private static Handler createHandler() {
        Handler h;

        try {
            Class.forName("android.app.Application");
            h = new LogcatHandler();
        } catch (ClassNotFoundException e) {
            h = new ConsoleHandler();
        }

        return h;
    }

    public static void error(String msg) {
        final StackTraceElement callerElement = getCallerElement(2);
        // Removes "com.valrino." from the class name, e.g. com.valrino.net.Client becomes
        // net.Client.
        logger.logp(LogLevel.ERROR, callerElement.getClassName().replace("com.valrino.", ""), callerElement.getMethodName(), msg);
    }

    /**
     * Both thresholds are set because a record must pass the logger level and the handler level to
     * be output.
     */
    public static void setLevel(Level level) {
        logger.setLevel(level);
        handler.setLevel(level);
    }

    public static void fatal(String msg) {
        final StackTraceElement callerElement = getCallerElement(2);
        logger.logp(LogLevel.FATAL, callerElement.getClassName().replace("com.valrino.", ""), callerElement.getMethodName(), msg);
        // Ends the JVM with status 1 right after logging.
        System.exit(1);
    }
}
