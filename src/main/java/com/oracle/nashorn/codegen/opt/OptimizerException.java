package com.oracle.nashorn.codegen.opt;

/**
 * Exception to be thrown by optimization transforms
 */
public class OptimizerException extends RuntimeException {
    /**
     * Constructor
     *
     * @param message message
     */
    public OptimizerException(final String message) {
        // Unchecked, so transforms need not declare it.
        super(message);
    }
}
