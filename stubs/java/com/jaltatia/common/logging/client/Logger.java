/*
 * Replacement for the maker's logging client library, which no registry serves: the members that
 * the tools call, over java.util.logging.
 */
package com.jaltatia.common.logging.client;

import java.util.logging.Level;

public class Logger {

    private final java.util.logging.Logger logger;

    public Logger(String name) {
        logger = java.util.logging.Logger.getLogger(name);
    }

    public void info(String message) {
        logger.info(message);
    }

    public void warn(String message) {
        logger.warning(message);
    }

    public void warn(String message, Throwable cause) {
        logger.log(Level.WARNING, message, cause);
    }

    public void error(String message) {
        logger.severe(message);
    }

    public void error(String message, Throwable cause) {
        logger.log(Level.SEVERE, message, cause);
    }

    public void fine(String message) {
        logger.fine(message);
    }
}
