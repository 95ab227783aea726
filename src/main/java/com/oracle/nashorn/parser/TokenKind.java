package com.oracle.nashorn.parser;

/**
 * Broad classes of tokens, used by the lexer and parser to group {@link TokenType}s.
 */
public enum TokenKind {
    /** End of file, errors. */
    SPECIAL,
    /** Punctuation that is not an operator. */
    BRACKET,
    /** Prefix-only or postfix operators. */
    UNARY,
    /** Binary (and ternary) operators. */
    BINARY,
    /** Tokens made only by the compiler, never by the lexer. */
    IR,
    /** Reserved words. */
    KEYWORD,
    /** Words reserved for future use. */
    FUTURE,
    /** Identifiers, numbers, strings and regular expressions. */
    LITERAL
}
