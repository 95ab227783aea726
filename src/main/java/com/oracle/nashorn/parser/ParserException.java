package com.oracle.nashorn.parser;

/**
 * A syntax error found by the {@link Lexer} or the {@link Parser}, located by a token.
 */
public class ParserException extends RuntimeException {
    /**
     * Exceptions are Serializable, so a fixed version ID keeps the serialized form stable across
     * rebuilds.
     */
    private static final long serialVersionUID = 1L;

    /** Token at which the error was found. */
    private final long token;

    /**
     * Constructor.
     * @param message error message
     * @param token   token locating the error
     */
    public ParserException(final String message, final long token) {
        super(message);
        // This is a packed descriptor; Token.descPosition and Token.descLength recover where the
        // error is.
        this.token = token;
    }

    /**
     * @return the token locating the error
     */
    public long getToken() {
        return token;
    }
}
