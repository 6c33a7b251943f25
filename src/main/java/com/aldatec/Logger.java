/*
 * Tags each log line with the calling class and line number, then writes it through one static
 * log4j logger. info and error can be switched off, either by passing false or, in their
 * one-argument forms, by the ENABLE_LOGGING environment variable, which shouldLog reads on every
 * call. debug, warn and fatal always write, subject only to log4j's own level settings.
 */
package com.aldatec;

import java.util.Optional;

public class Logger {

    static final org.apache.log4j.Logger logger =
            org.apache.log4j.Logger.getLogger(Logger.class);

    public static void info(String log) {
        info(log, shouldLog());
    }

    public static void info(String log, boolean forceLog) {
        if (!forceLog) {
            return;
        }
        // Element 1 of a fresh stack trace is the frame that called this method directly, so a
        // line reads like "SomeClass:42 - text".
        String callerClassName = new Exception().getStackTrace()[1].getClassName();
        int num = new Exception().getStackTrace()[1].getLineNumber();
        logger.info(callerClassName + ":" + num + " - " + log);
    }

    public static void debug(String log) {
        String callerClassName = new Exception().getStackTrace()[1].getClassName();
        int num = new Exception().getStackTrace()[1].getLineNumber();
        logger.debug(callerClassName + ":" + num + " - " + log);
    }

    public static void error(String log) {
        error(log, shouldLog());
    }

    public static void error(String log, boolean forceLog) {
        if (!forceLog) {
            return;
        }
        String callerClassName = new Exception().getStackTrace()[1].getClassName();
        int num = new Exception().getStackTrace()[1].getLineNumber();
        logger.error(callerClassName + ":" + num + " - " + log);
    }

    public static void warn(String log) {
        String callerClassName = new Exception().getStackTrace()[1].getClassName();
        int num = new Exception().getStackTrace()[1].getLineNumber();
        logger.warn(callerClassName + ":" + num + " - " + log);
    }

    public static void fatal(String log) {
        String callerClassName = new Exception().getStackTrace()[1].getClassName();
        int num = new Exception().getStackTrace()[1].getLineNumber();
        logger.fatal(callerClassName + ":" + num + " - " + log);
    }

    public static boolean shouldLog() {
        // An unset variable counts as enabled. Boolean.parseBoolean accepts only "true" in any
        // letter case, so values such as "1" or "yes" turn logging off.
        Optional<String> loggingEnabled = Optional.ofNullable(System.getenv("ENABLE_LOGGING"));
        return Boolean.parseBoolean(loggingEnabled.orElse("true"));
    }
}
