package com.oracle.nashorn.runtime;


/**
 * Exception carrying an object thrown by a script.
 */
public class ThrowException extends JSException {
    public Object thrown;

    /**
     * Constructs an instance of <code>ThrowException</code> for the thrown object.
     *
     * @param thrown  object thrown
     */
    public ThrowException(final Object thrown) {
        // A null file name and -1 for line and column are passed when no source position is known.
        this(thrown, null, -1, -1);
    }

    /**
     * Constructs an instance of <code>ThrowException</code> with source position.
     *
     * @param thrown  object thrown
     * @param fileName source name
     * @param line source line number
     * @param column source column number
     */
    public ThrowException(final Object thrown, final String fileName, final int line, final int column) {
        super("Throw", fileName, line, column);
        setThrown(thrown);
    }

    /**
     * Constructs an instance of <code>ThrowException</code> with the specified detail message.
     *
     * @param thrown  object thrown
     * @param message the detail message.
     * @param cause cause of the error
     */
    public ThrowException(final Object thrown, final String message, final Throwable cause) {
        super(message, cause);
        setThrown(thrown);
    }

    public Object getThrown() {
        return thrown;
    }

    /**
     * Script-object payloads get a nashornException property pointing back here. Any failure while
     * setting it is swallowed, so tagging never stops the exception from being built.
     */
    private void setThrown(final Object thrown) {
        this.thrown = thrown;

        //tag the object we are throwing with a reference to this exception
        if (thrown instanceof ScriptObject) {
            try {
                ((ScriptObject)thrown).set("nashornException", this);
            } catch (Throwable ignored) {
                //if the thrown object isn't modifyable, there is nothing much we can do
            }
        }
    }

    @Override
    public String toString() {
        final StringBuilder buf = new StringBuilder();
        buf.append(super.toString());
        if (thrown != null) {
            buf.append(' ');
            // If converting the payload throws an Exception, the text ends with the trailing
            // space. An Error still propagates.
            try {
                buf.append(ScriptRuntime.toString(thrown));
            } catch( Exception ignore ) {
            }
        }
        return buf.toString();
    }
}
