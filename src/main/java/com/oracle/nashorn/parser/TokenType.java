/*
 * Defines every token type the lexer and parser use, each with a broad kind, a source spelling
 * (null where the text varies or the lexer never produces it) and a binary precedence. A static
 * initializer indexes all constants whose spelling starts with a letter, so lookupWord can turn an
 * identifier's text into a keyword, future word, word operator or word literal. Token stores the
 * ordinal in the low byte of a descriptor and indexes values() with it, so the order of the
 * constants matters and there may be at most 256 of them.
 */
package com.oracle.nashorn.parser;

import static com.oracle.nashorn.parser.TokenKind.BINARY;
import static com.oracle.nashorn.parser.TokenKind.BRACKET;
import static com.oracle.nashorn.parser.TokenKind.FUTURE;
import static com.oracle.nashorn.parser.TokenKind.IR;
import static com.oracle.nashorn.parser.TokenKind.KEYWORD;
import static com.oracle.nashorn.parser.TokenKind.LITERAL;
import static com.oracle.nashorn.parser.TokenKind.SPECIAL;
import static com.oracle.nashorn.parser.TokenKind.UNARY;

import java.util.HashMap;
import java.util.Map;

/**
 * Token types. The ordinal is stored in the low byte of a token descriptor (see {@link Token}),
 * so the order of the constants is part of the token layout: {@link #FUNCTION} must stay at 69.
 */
public enum TokenType {
    /**
     * Special types have no spelling, so toString prints the lower-cased constant name, e.g. EOF
     * prints as "eof".
     */
    ERROR            (SPECIAL, null),
    EOF              (SPECIAL, null),
    EOL              (SPECIAL, null),

    LPAREN           (BRACKET, "("),
    RPAREN           (BRACKET, ")"),
    LBRACKET         (BRACKET, "["),
    RBRACKET         (BRACKET, "]"),
    LBRACE           (BRACKET, "{"),
    RBRACE           (BRACKET, "}"),
    SEMICOLON        (BRACKET, ";"),
    /**
     * The comma has the lowest binary precedence, 1, below every other binary operator in this
     * table.
     */
    COMMARIGHT       (BINARY,  ",",    1),
    COLON            (BRACKET, ":"),
    PERIOD           (BRACKET, "."),
    /**
     * The ternary sits at 3, just above assignment and below || at 4; since it is not 2,
     * isAssignment is false for it.
     */
    TERNARY          (BINARY,  "?",    3),

    NOT              (UNARY,   "!"),
    BIT_NOT          (UNARY,   "~"),
    /**
     * Prefix and postfix forms share a spelling and differ only by constant; '+' is no letter, so
     * neither enters the word table.
     */
    INCPREFIX        (UNARY,   "++"),
    DECPREFIX        (UNARY,   "--"),
    INCPOSTFIX       (UNARY,   "++"),
    DECPOSTFIX       (UNARY,   "--"),

    /**
     * Higher binds tighter: in a + b * c, MUL (13) outranks ADD (12), so b * c is grouped first.
     */
    ADD              (BINARY,  "+",   12),
    SUB              (BINARY,  "-",   12),
    MUL              (BINARY,  "*",   13),
    DIV              (BINARY,  "/",   13),
    MOD              (BINARY,  "%",   13),
    SHL              (BINARY,  "<<",  11),
    SAR              (BINARY,  ">>",  11),
    SHR              (BINARY,  ">>>", 11),
    LT               (BINARY,  "<",   10),
    GT               (BINARY,  ">",   10),
    LE               (BINARY,  "<=",  10),
    GE               (BINARY,  ">=",  10),
    EQ               (BINARY,  "==",   9),
    NE               (BINARY,  "!=",   9),
    EQ_STRICT        (BINARY,  "===",  9),
    NE_STRICT        (BINARY,  "!==",  9),
    BIT_AND          (BINARY,  "&",    8),
    BIT_XOR          (BINARY,  "^",    7),
    BIT_OR           (BINARY,  "|",    6),
    AND              (BINARY,  "&&",   5),
    OR               (BINARY,  "||",   4),

    /**
     * Every assignment operator has precedence 2, and isAssignment tests exactly that value, so no
     * other type may use 2.
     */
    ASSIGN           (BINARY,  "=",    2),
    ASSIGN_ADD       (BINARY,  "+=",   2),
    ASSIGN_SUB       (BINARY,  "-=",   2),
    ASSIGN_MUL       (BINARY,  "*=",   2),
    ASSIGN_DIV       (BINARY,  "/=",   2),
    ASSIGN_MOD       (BINARY,  "%=",   2),
    ASSIGN_SHL       (BINARY,  "<<=",  2),
    ASSIGN_SAR       (BINARY,  ">>=",  2),
    ASSIGN_SHR       (BINARY,  ">>>=", 2),
    ASSIGN_BIT_AND   (BINARY,  "&=",   2),
    ASSIGN_BIT_XOR   (BINARY,  "^=",   2),
    ASSIGN_BIT_OR    (BINARY,  "|=",   2),

    /**
     * IR types have no spelling; they print as their lower-cased constant names, e.g. "commaleft".
     */
    CONVERT          (IR,      null),
    DISCARD          (IR,      null),
    BIND             (IR,      null),
    COMMALEFT        (IR,      null),

    BREAK            (KEYWORD, "break"),
    CASE             (KEYWORD, "case"),
    CATCH            (KEYWORD, "catch"),
    CONTINUE         (KEYWORD, "continue"),
    DEBUGGER         (KEYWORD, "debugger"),
    DEFAULT          (KEYWORD, "default"),
    /**
     * Word operators such as delete, in, new, typeof and void, and the word literals false, null,
     * this and true, have letter spellings, so they enter the word table even though their kind is
     * not KEYWORD.
     */
    DELETE           (UNARY,   "delete"),
    DO               (KEYWORD, "do"),
    ELSE             (KEYWORD, "else"),
    FALSE            (LITERAL, "false"),
    FINALLY          (KEYWORD, "finally"),
    FOR              (KEYWORD, "for"),
    FUNCTION         (KEYWORD, "function"),
    IF               (KEYWORD, "if"),
    IN               (BINARY,  "in",         10),
    INSTANCEOF       (BINARY,  "instanceof", 10),
    NEW              (UNARY,   "new"),
    NULL             (LITERAL, "null"),
    RETURN           (KEYWORD, "return"),
    SWITCH           (KEYWORD, "switch"),
    THIS             (LITERAL, "this"),
    THROW            (KEYWORD, "throw"),
    TRUE             (LITERAL, "true"),
    TRY              (KEYWORD, "try"),
    TYPEOF           (UNARY,   "typeof"),
    VAR              (KEYWORD, "var"),
    VOID             (UNARY,   "void"),
    WHILE            (KEYWORD, "while"),
    WITH             (KEYWORD, "with"),

    CLASS            (FUTURE,  "class"),
    CONST            (FUTURE,  "const"),
    ENUM             (FUTURE,  "enum"),
    EXPORT           (FUTURE,  "export"),
    EXTENDS          (FUTURE,  "extends"),
    IMPORT           (FUTURE,  "import"),
    SUPER            (FUTURE,  "super"),

    /**
     * With null spellings these four never enter the word table.
     */
    IDENT            (LITERAL, null),
    NUMBER           (LITERAL, null),
    STRING           (LITERAL, null),
    REGEX            (LITERAL, null);

    /** Reserved words by spelling. */
    private static final Map<String, TokenType> WORDS = new HashMap<>();

    static {
        // Runs after every constant exists, since an enum's static fields are initialized after
        // its constants; the null check skips types without a spelling.
        for (final TokenType type : values()) {
            if (type.name != null && Character.isLetter(type.name.charAt(0))) {
                WORDS.put(type.name, type);
            }
        }
    }

    private final TokenKind kind;
    private final String name;
    private final int precedence;

    /**
     * Types built without a precedence get 0, which getPrecedence reports as not a binary
     * operator.
     */
    TokenType(final TokenKind kind, final String name) {
        this(kind, name, 0);
    }

    TokenType(final TokenKind kind, final String name, final int precedence) {
        this.kind       = kind;
        this.name       = name;
        this.precedence = precedence;
    }

    /**
     * @return the broad class of this token type
     */
    public TokenKind getKind() {
        return kind;
    }

    /**
     * @return the source spelling, or null for literals and synthetic types
     */
    public String getName() {
        return name;
    }

    /**
     * @return binary operator precedence (higher binds tighter), 0 if not a binary operator
     */
    public int getPrecedence() {
        return precedence;
    }

    /**
     * @return true for {@code =} and the compound assignments
     */
    public boolean isAssignment() {
        return precedence == 2;
    }

    /**
     * Look up a reserved word.
     * @param word identifier spelling
     * @return its token type, or null if it is no reserved word
     */
    public static TokenType lookupWord(final String word) {
        // Lookup is exact and case-sensitive: "If" returns null, as does any ordinary identifier.
        return WORDS.get(word);
    }

    @Override
    public String toString() {
        // ASSIGN_ADD prints "+=", while IDENT, which has no spelling, prints "ident".
        return name != null ? name : name().toLowerCase();
    }
}
