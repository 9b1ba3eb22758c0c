package com.garvozo.ignition.common.util;

import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Stand-in for the gateway SDK's logger (stubs/), logging through java.util.logging: trace is
 * FINER, debug FINE, info INFO, warn WARNING and error SEVERE. The *f methods take String.format
 * patterns; a Throwable as their last argument is logged as the cause.
 */
public class LoggerEx {
    private final Logger logger;

    private LoggerEx(Logger logger) {
        this.logger = logger;
    }

    public static Builder newBuilder() {
        return new Builder();
    }

    public static class Builder {
        public LoggerEx build(String name) {
            return new LoggerEx(Logger.getLogger(name));
        }
    }

    public boolean isTraceEnabled() {
        return logger.isLoggable(Level.FINER);
    }

    public boolean isDebugEnabled() {
        return logger.isLoggable(Level.FINE);
    }

    public void tracef(String format, Object... args) {
        logf(Level.FINER, format, args);
    }

    public void debugf(String format, Object... args) {
        logf(Level.FINE, format, args);
    }

    public void infof(String format, Object... args) {
        logf(Level.INFO, format, args);
    }

    public void errorf(String format, Object... args) {
        logf(Level.SEVERE, format, args);
    }

    public void debug(String message) {
        log(Level.FINE, message, null);
    }

    public void warn(String message) {
        log(Level.WARNING, message, null);
    }

    public void error(String message) {
        log(Level.SEVERE, message, null);
    }

    public void error(String message, Throwable cause) {
        log(Level.SEVERE, message, cause);
    }

    private void logf(Level level, String format, Object[] args) {
        if (logger.isLoggable(level)) {
            Object last = args.length > 0 ? args[args.length - 1] : null;
            log(level, String.format(format, args), last instanceof Throwable cause ? cause : null);
        }
    }

    private void log(Level level, String message, Throwable cause) {
        // Names the logger as the source, where java.util.logging would name this class.
        logger.logp(level, logger.getName(), null, message, cause);
    }
}
