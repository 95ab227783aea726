package com.oracle.nashorn.parser;

import static com.oracle.nashorn.parser.TokenType.ADD;
import static com.oracle.nashorn.parser.TokenType.AND;
import static com.oracle.nashorn.parser.TokenType.ASSIGN;
import static com.oracle.nashorn.parser.TokenType.ASSIGN_ADD;
import static com.oracle.nashorn.parser.TokenType.ASSIGN_BIT_AND;
import static com.oracle.nashorn.parser.TokenType.ASSIGN_BIT_OR;
import static com.oracle.nashorn.parser.TokenType.ASSIGN_BIT_XOR;
import static com.oracle.nashorn.parser.TokenType.ASSIGN_DIV;
import static com.oracle.nashorn.parser.TokenType.ASSIGN_MOD;
import static com.oracle.nashorn.parser.TokenType.ASSIGN_MUL;
import static com.oracle.nashorn.parser.TokenType.ASSIGN_SAR;
import static com.oracle.nashorn.parser.TokenType.ASSIGN_SHL;
import static com.oracle.nashorn.parser.TokenType.ASSIGN_SHR;
import static com.oracle.nashorn.parser.TokenType.ASSIGN_SUB;
import static com.oracle.nashorn.parser.TokenType.BIT_AND;
import static com.oracle.nashorn.parser.TokenType.BIT_NOT;
import static com.oracle.nashorn.parser.TokenType.BIT_OR;
import static com.oracle.nashorn.parser.TokenType.BIT_XOR;
import static com.oracle.nashorn.parser.TokenType.COLON;
import static com.oracle.nashorn.parser.TokenType.COMMARIGHT;
import static com.oracle.nashorn.parser.TokenType.DECPREFIX;
import static com.oracle.nashorn.parser.TokenType.DIV;
import static com.oracle.nashorn.parser.TokenType.EOF;
import static com.oracle.nashorn.parser.TokenType.EQ;
import static com.oracle.nashorn.parser.TokenType.EQ_STRICT;
import static com.oracle.nashorn.parser.TokenType.GE;
import static com.oracle.nashorn.parser.TokenType.GT;
import static com.oracle.nashorn.parser.TokenType.IDENT;
import static com.oracle.nashorn.parser.TokenType.INCPREFIX;
import static com.oracle.nashorn.parser.TokenType.LBRACE;
import static com.oracle.nashorn.parser.TokenType.LBRACKET;
import static com.oracle.nashorn.parser.TokenType.LE;
import static com.oracle.nashorn.parser.TokenType.LPAREN;
import static com.oracle.nashorn.parser.TokenType.LT;
import static com.oracle.nashorn.parser.TokenType.MOD;
import static com.oracle.nashorn.parser.TokenType.MUL;
import static com.oracle.nashorn.parser.TokenType.NE;
import static com.oracle.nashorn.parser.TokenType.NE_STRICT;
import static com.oracle.nashorn.parser.TokenType.NOT;
import static com.oracle.nashorn.parser.TokenType.NUMBER;
import static com.oracle.nashorn.parser.TokenType.OR;
import static com.oracle.nashorn.parser.TokenType.PERIOD;
import static com.oracle.nashorn.parser.TokenType.RBRACE;
import static com.oracle.nashorn.parser.TokenType.RBRACKET;
import static com.oracle.nashorn.parser.TokenType.REGEX;
import static com.oracle.nashorn.parser.TokenType.RPAREN;
import static com.oracle.nashorn.parser.TokenType.SAR;
import static com.oracle.nashorn.parser.TokenType.SEMICOLON;
import static com.oracle.nashorn.parser.TokenType.SHL;
import static com.oracle.nashorn.parser.TokenType.SHR;
import static com.oracle.nashorn.parser.TokenType.STRING;
import static com.oracle.nashorn.parser.TokenType.SUB;
import static com.oracle.nashorn.parser.TokenType.TERNARY;

import com.oracle.nashorn.runtime.Source;

import java.util.Arrays;

/**
 * Splits script source text into tokens. The whole text is scanned at once; each token has a
 * descriptor (see {@link Token}), a value (names, strings, numbers, regular expressions) and a flag
 * telling whether a line terminator came before it.
 */
public class Lexer {

    /**
     * A regular expression literal: its pattern and its flags.
     */
    public static class RegexToken {
        private final String expression;
        private final String options;

        /**
         * Constructor.
         * @param expression pattern text between the slashes
         * @param options    flags after the closing slash, or null if none
         */
        public RegexToken(final String expression, final String options) {
            this.expression = expression;
            this.options    = options;
        }

        /**
         * @return the pattern text
         */
        public String getExpression() {
            return expression;
        }

        /**
         * @return the flags, or null if none
         */
        public String getOptions() {
            return options;
        }

        @Override
        public String toString() {
            return "/" + expression + "/" + (options == null ? "" : options);
        }
    }

    private final char[] content;
    private final int length;
    private int pos;

    private long[] tokens = new long[256];
    private Object[] values = new Object[256];
    private boolean[] newlines = new boolean[256];
    private int count;

    /** True once a line terminator was skipped since the last token. */
    private boolean sawNewline;

    /**
     * Constructor.
     * @param source source to scan
     */
    public Lexer(final Source source) {
        this.content = source.getContent();
        this.length  = content.length;
    }

    /**
     * Scan the whole source; the last token is {@link TokenType#EOF}.
     * @throws ParserException on a malformed token
     */
    public void lexify() {
        while (true) {
            skipWhitespaceAndComments();
            if (pos >= length) {
                add(EOF, pos, 0, null);
                return;
            }
            scanToken();
        }
    }

    /**
     * @param index token index
     * @return the token descriptor
     */
    public long getToken(final int index) {
        return tokens[Math.min(index, count - 1)];
    }

    /**
     * @param index token index
     * @return the value of an identifier, string, number or regex token, else null
     */
    public Object getValue(final int index) {
        return values[Math.min(index, count - 1)];
    }

    /**
     * @param index token index
     * @return true if a line terminator precedes the token
     */
    public boolean hasNewlineBefore(final int index) {
        return newlines[Math.min(index, count - 1)];
    }

    private void add(final TokenType type, final int start, final int len, final Object value) {
        if (count == tokens.length) {
            tokens   = Arrays.copyOf(tokens, count * 2);
            values   = Arrays.copyOf(values, count * 2);
            newlines = Arrays.copyOf(newlines, count * 2);
        }
        tokens[count]   = Token.toDesc(type, start, len);
        values[count]   = value;
        newlines[count] = sawNewline;
        count++;
        sawNewline = false;
    }

    private ParserException error(final String message, final int at) {
        return new ParserException(message, Token.toDesc(TokenType.ERROR, at, 1));
    }

    private char peek(final int ahead) {
        final int i = pos + ahead;
        return i < length ? content[i] : '\0';
    }

    public static boolean isLineTerminator(final char ch) {
        return ch == '\n' || ch == '\r' || ch == '\u2028' || ch == '\u2029';
    }

    private static boolean isWhitespace(final char ch) {
        return ch == ' ' || ch == '\t' || ch == '\u000B' || ch == '\f' || ch == '\u00A0' || ch == '\uFEFF' || Character.getType(ch) == Character.SPACE_SEPARATOR;
    }

    private void skipWhitespaceAndComments() {
        while (pos < length) {
            final char ch = content[pos];
            if (isLineTerminator(ch)) {
                sawNewline = true;
                pos++;
            } else if (isWhitespace(ch)) {
                pos++;
            } else if (ch == '/' && peek(1) == '/') {
                while (pos < length && !isLineTerminator(content[pos])) {
                    pos++;
                }
            } else if (ch == '/' && peek(1) == '*') {
                final int start = pos;
                pos += 2;
                while (pos < length && !(content[pos] == '*' && peek(1) == '/')) {
                    sawNewline |= isLineTerminator(content[pos]);
                    pos++;
                }
                if (pos >= length) {
                    throw error("Unterminated comment", start);
                }
                pos += 2;
            } else {
                return;
            }
        }
    }

    /** Regular expressions may start a token unless the previous token ends an operand. */
    private boolean isRegexAllowed() {
        if (count == 0) {
            return true;
        }
        switch (Token.descType(tokens[count - 1])) {
        case IDENT: case NUMBER: case STRING: case REGEX: case RPAREN: case RBRACKET: case RBRACE:
        case THIS: case TRUE: case FALSE: case NULL: case INCPREFIX: case DECPREFIX:
            return false;
        default:
            return Token.descType(tokens[count - 1]).getKind() != TokenKind.FUTURE;
        }
    }

    private void scanToken() {
        final char ch = content[pos];
        final int start = pos;

        if (Character.isJavaIdentifierStart(ch) || ch == '\\') {
            scanIdentifier();
        } else if (ch >= '0' && ch <= '9' || ch == '.' && peek(1) >= '0' && peek(1) <= '9') {
            scanNumber();
        } else if (ch == '"' || ch == '\'') {
            scanString(ch);
        } else if (ch == '/' && isRegexAllowed()) {
            scanRegex();
        } else {
            final TokenType type = scanPunctuator(ch);
            if (type == null) {
                throw error("Unexpected character '" + ch + "'", start);
            }
            add(type, start, pos - start, null);
        }
    }

    private TokenType scanPunctuator(final char ch) {
        final char c1 = peek(1);
        final char c2 = peek(2);
        final char c3 = peek(3);
        TokenType type;
        int len = 1;
        switch (ch) {
        case '{': type = LBRACE; break;
        case '}': type = RBRACE; break;
        case '(': type = LPAREN; break;
        case ')': type = RPAREN; break;
        case '[': type = LBRACKET; break;
        case ']': type = RBRACKET; break;
        case ';': type = SEMICOLON; break;
        case ',': type = COMMARIGHT; break;
        case '.': type = PERIOD; break;
        case ':': type = COLON; break;
        case '?': type = TERNARY; break;
        case '~': type = BIT_NOT; break;
        case '!':
            if (c1 == '=') {
                if (c2 == '=') {
                    type = NE_STRICT;
                    len = 3;
                } else {
                    type = NE;
                    len = 2;
                }
            } else {
                type = NOT;
            }
            break;
        case '=':
            if (c1 == '=') {
                if (c2 == '=') {
                    type = EQ_STRICT;
                    len = 3;
                } else {
                    type = EQ;
                    len = 2;
                }
            } else {
                type = ASSIGN;
            }
            break;
        case '+':
            if (c1 == '+') {
                type = INCPREFIX;
                len = 2;
            } else if (c1 == '=') {
                type = ASSIGN_ADD;
                len = 2;
            } else {
                type = ADD;
            }
            break;
        case '-':
            if (c1 == '-') {
                type = DECPREFIX;
                len = 2;
            } else if (c1 == '=') {
                type = ASSIGN_SUB;
                len = 2;
            } else {
                type = SUB;
            }
            break;
        case '*':
            if (c1 == '=') {
                type = ASSIGN_MUL;
                len = 2;
            } else {
                type = MUL;
            }
            break;
        case '/':
            if (c1 == '=') {
                type = ASSIGN_DIV;
                len = 2;
            } else {
                type = DIV;
            }
            break;
        case '%':
            if (c1 == '=') {
                type = ASSIGN_MOD;
                len = 2;
            } else {
                type = MOD;
            }
            break;
        case '^':
            if (c1 == '=') {
                type = ASSIGN_BIT_XOR;
                len = 2;
            } else {
                type = BIT_XOR;
            }
            break;
        case '&':
            if (c1 == '&') {
                type = AND;
                len = 2;
            } else if (c1 == '=') {
                type = ASSIGN_BIT_AND;
                len = 2;
            } else {
                type = BIT_AND;
            }
            break;
        case '|':
            if (c1 == '|') {
                type = OR;
                len = 2;
            } else if (c1 == '=') {
                type = ASSIGN_BIT_OR;
                len = 2;
            } else {
                type = BIT_OR;
            }
            break;
        case '<':
            if (c1 == '<') {
                if (c2 == '=') {
                    type = ASSIGN_SHL;
                    len = 3;
                } else {
                    type = SHL;
                    len = 2;
                }
            } else if (c1 == '=') {
                type = LE;
                len = 2;
            } else {
                type = LT;
            }
            break;
        case '>':
            if (c1 == '>') {
                if (c2 == '>') {
                    if (c3 == '=') {
                        type = ASSIGN_SHR;
                        len = 4;
                    } else {
                        type = SHR;
                        len = 3;
                    }
                } else if (c2 == '=') {
                    type = ASSIGN_SAR;
                    len = 3;
                } else {
                    type = SAR;
                    len = 2;
                }
            } else if (c1 == '=') {
                type = GE;
                len = 2;
            } else {
                type = GT;
            }
            break;
        default:
            return null;
        }
        pos += len;
        return type;
    }

    private void scanIdentifier() {
        final int start = pos;
        final StringBuilder sb = new StringBuilder();
        boolean escaped = false;
        while (pos < length) {
            final char ch = content[pos];
            if (ch == '\\') {
                if (peek(1) != 'u') {
                    throw error("Invalid escape in identifier", pos);
                }
                pos += 2;
                sb.append((char)scanHex(4));
                escaped = true;
            } else if (sb.length() == 0 ? Character.isJavaIdentifierStart(ch) : Character.isJavaIdentifierPart(ch)) {
                sb.append(ch);
                pos++;
            } else {
                break;
            }
        }
        final String name = sb.toString();
        final TokenType word = escaped ? null : TokenType.lookupWord(name);
        add(word != null ? word : IDENT, start, pos - start, name);
    }

    private int scanHex(final int digits) {
        int value = 0;
        for (int i = 0; i < digits; i++) {
            final int d = Character.digit(peek(0), 16);
            if (d < 0) {
                throw error("Invalid hex digit", pos);
            }
            value = value * 16 + d;
            pos++;
        }
        return value;
    }

    private void scanNumber() {
        final int start = pos;
        Object value;
        if (content[pos] == '0' && (peek(1) == 'x' || peek(1) == 'X')) {
            pos += 2;
            final int digits = pos;
            while (Character.digit(peek(0), 16) >= 0) {
                pos++;
            }
            if (pos == digits) {
                throw error("Invalid hex number", start);
            }
            value = integerValue(new String(content, digits, pos - digits), 16);
        } else if (content[pos] == '0' && peek(1) >= '0' && peek(1) <= '7' && isOctal(pos + 1)) {
            pos++;
            final int digits = pos;
            while (peek(0) >= '0' && peek(0) <= '7') {
                pos++;
            }
            value = integerValue(new String(content, digits, pos - digits), 8);
        } else {
            boolean isInteger = true;
            skipDigits();
            if (peek(0) == '.') {
                isInteger = false;
                pos++;
                skipDigits();
            }
            if (peek(0) == 'e' || peek(0) == 'E') {
                isInteger = false;
                pos++;
                if (peek(0) == '+' || peek(0) == '-') {
                    pos++;
                }
                final int exponent = pos;
                skipDigits();
                if (pos == exponent) {
                    throw error("Missing exponent", start);
                }
            }
            final String text = new String(content, start, pos - start);
            value = isInteger ? integerValue(text, 10) : (Object)Double.valueOf(text);
        }
        if (pos < length && (Character.isJavaIdentifierStart(content[pos]) || content[pos] >= '0' && content[pos] <= '9')) {
            throw error("Invalid number", start);
        }
        add(NUMBER, start, pos - start, value);
    }

    private boolean isOctal(final int from) {
        for (int i = from; i < length && Character.isDigit(content[i]); i++) {
            if (content[i] > '7') {
                return false;
            }
        }
        return true;
    }

    private void skipDigits() {
        while (peek(0) >= '0' && peek(0) <= '9') {
            pos++;
        }
    }

    /** Integer literals become Integer when they fit, Long below 2^53, else Double. */
    private static Object integerValue(final String digits, final int radix) {
        final double d = new java.math.BigInteger(digits, radix).doubleValue();
        if (d <= Integer.MAX_VALUE) {
            return (int)d;
        }
        if (d <= 9007199254740992.0) {
            return (long)d;
        }
        return d;
    }

    private void scanString(final char quote) {
        final int start = pos++;
        final StringBuilder sb = new StringBuilder();
        while (true) {
            if (pos >= length || isLineTerminator(content[pos])) {
                throw error("Unterminated string", start);
            }
            final char ch = content[pos++];
            if (ch == quote) {
                break;
            }
            if (ch != '\\') {
                sb.append(ch);
                continue;
            }
            if (pos >= length) {
                throw error("Unterminated string", start);
            }
            final char esc = content[pos++];
            switch (esc) {
            case 'n': sb.append('\n'); break;
            case 't': sb.append('\t'); break;
            case 'r': sb.append('\r'); break;
            case 'b': sb.append('\b'); break;
            case 'f': sb.append('\f'); break;
            case 'v': sb.append('\u000B'); break;
            case 'x': sb.append((char)scanHex(2)); break;
            case 'u': sb.append((char)scanHex(4)); break;
            case '\r':
                if (peek(0) == '\n') {
                    pos++;
                }
                break;
            case '\n': case '\u2028': case '\u2029':
                break;
            default:
                if (esc >= '0' && esc <= '7') {
                    int value = esc - '0';
                    final int max = esc <= '3' ? 2 : 1;
                    for (int i = 0; i < max && peek(0) >= '0' && peek(0) <= '7'; i++) {
                        value = value * 8 + content[pos++] - '0';
                    }
                    sb.append((char)value);
                } else {
                    sb.append(esc);
                }
                break;
            }
        }
        add(STRING, start, pos - start, sb.toString());
    }

    private void scanRegex() {
        final int start = pos++;
        boolean inClass = false;
        while (true) {
            if (pos >= length || isLineTerminator(content[pos])) {
                throw error("Unterminated regular expression", start);
            }
            final char ch = content[pos++];
            if (ch == '\\') {
                if (pos >= length || isLineTerminator(content[pos])) {
                    throw error("Unterminated regular expression", start);
                }
                pos++;
            } else if (ch == '[') {
                inClass = true;
            } else if (ch == ']') {
                inClass = false;
            } else if (ch == '/' && !inClass) {
                break;
            }
        }
        final String expression = new String(content, start + 1, pos - start - 2);
        final int flags = pos;
        while (pos < length && Character.isJavaIdentifierPart(content[pos])) {
            pos++;
        }
        final String options = pos > flags ? new String(content, flags, pos - flags) : null;
        add(REGEX, start, pos - start, new RegexToken(expression, options));
    }
}
