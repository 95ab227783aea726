package com.oracle.nashorn.runtime;

import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Loggers of the engine. A logger is off unless the logging configuration gives it a level,
 * e.g. {@code com.oracle.nashorn.runtime.optimizer.level = FINE}.
 */
public final class Logging {

    private Logging() {
    }

    /**
     * Get the logger for a part of the engine.
     *
     * @param name name of the part, e.g. "optimizer"
     * @return the logger, with level OFF unless configured
     */
    public static Logger getLogger(final String name) {
        final Logger logger = Logger.getLogger(Logging.class.getPackageName() + "." + name);
        // Only a logger with no level of its own is switched off, so a level given by the logging
        // configuration is kept.
        if (logger.getLevel() == null) {
            logger.setLevel(Level.OFF);
        }
        return logger;
    }
}
