package com.oracle.nashorn.runtime;

/**
 * Exception raised while running a script, with the source position it came from when known.
 */
public class JSException extends RuntimeException {
    private static final long serialVersionUID = 1L;

    /** Source name, or null when unknown. */
    private final String fileName;

    /** Source line, or -1 when unknown. */
    private final int line;

    /** Source column, or -1 when unknown. */
    private final int column;

    /**
     * Wraps a throwable that escaped from script code.
     *
     * @param cause the wrapped throwable
     */
    public JSException(final Throwable cause) {
        // Throwable(Throwable) takes cause.toString() as the message, or null when cause is null.
        super(cause);
        this.fileName = null;
        this.line     = -1;
        this.column   = -1;
    }

    /**
     * Constructs an exception with a message and an optional cause.
     *
     * @param message the detail message
     * @param cause   the cause, or null
     */
    public JSException(final String message, final Throwable cause) {
        super(message, cause);
        this.fileName = null;
        this.line     = -1;
        this.column   = -1;
    }

    /**
     * Constructs an exception with a message and a source position.
     *
     * @param message  the detail message
     * @param fileName source name
     * @param line     source line
     * @param column   source column
     */
    public JSException(final String message, final String fileName, final int line, final int column) {
        super(message);
        this.fileName = fileName;
        this.line     = line;
        this.column   = column;
    }

    /**
     * @return the source name, or null when unknown
     */
    public String getFileName() {
        return fileName;
    }

    /**
     * @return the source line, or -1 when unknown
     */
    public int getLineNumber() {
        return line;
    }

    /**
     * @return the source column, or -1 when unknown
     */
    public int getColumnNumber() {
        return column;
    }

    @Override
    public String toString() {
        final StringBuilder buf = new StringBuilder();
        if (fileName != null) {
            buf.append(fileName).append(':').append(line).append(':').append(column).append(' ');
        }
        buf.append(getMessage());
        return buf.toString();
    }
}
