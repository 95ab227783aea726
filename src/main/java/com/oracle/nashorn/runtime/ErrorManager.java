package com.oracle.nashorn.runtime;

import com.oracle.nashorn.parser.Token;

import java.io.PrintWriter;

/**
 * Collects compile-time errors: prints each one as {@code name:line:column: message} and counts them.
 */
public class ErrorManager {

    /** Where messages go. */
    private final PrintWriter writer;

    /** Number of errors reported. */
    private int errors;

    /**
     * Constructor printing to standard error.
     */
    public ErrorManager() {
        // Standard error with autoflush on.
        this(new PrintWriter(System.err, true));
    }

    /**
     * Constructor.
     * @param writer where messages are printed
     */
    public ErrorManager(final PrintWriter writer) {
        this.writer = writer;
    }

    /**
     * Report an error at a token.
     * @param message error message
     * @param source  source the token belongs to
     * @param token   token descriptor locating the error
     */
    public void error(final String message, final Source source, final long token) {
        // The token packs a character offset, which format turns into line and column.
        final int position = Token.descPosition(token);
        error(format(message, source, position));
    }

    /**
     * Report an error that has no source position.
     * @param message full message
     */
    public void error(final String message) {
        // Every message is counted, with or without a position. hasErrors and getNumberOfErrors
        // read this count.
        errors++;
        writer.println(message);
        // The explicit flush makes each message appear immediately, even for a writer built
        // without autoflush.
        writer.flush();
    }

    /**
     * Format a message with its source position.
     * @param message  error message
     * @param source   source
     * @param position character offset
     * @return {@code name:line:column: message}
     */
    private static String format(final String message, final Source source, final int position) {
        return source.getName() + ':' + source.getLine(position) + ':' + source.getColumn(position) + ": " + message;
    }

    /**
     * @return true if any error was reported
     */
    public boolean hasErrors() {
        return errors > 0;
    }

    /**
     * @return the number of errors reported
     */
    public int getNumberOfErrors() {
        return errors;
    }
}
