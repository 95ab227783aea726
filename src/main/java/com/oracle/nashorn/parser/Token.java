package com.oracle.nashorn.parser;

/**
 * Token descriptors: a token is a {@code long} holding {@code position << 32 | length << 8 | type ordinal}.
 */
public final class Token {

    private static final TokenType[] TYPES = TokenType.values();

    private Token() {
    }

    /**
     * Make a token descriptor.
     * @param type     token type
     * @param position start offset in the source
     * @param length   length in characters
     * @return the descriptor
     */
    public static long toDesc(final TokenType type, final int position, final int length) {
        // Lengths must stay below 2^24 and ordinals below 256, or the fields overlap.
        return (long)position << 32 | (long)length << 8 | type.ordinal();
    }

    /**
     * @param token descriptor
     * @return start offset in the source
     */
    public static int descPosition(final long token) {
        return (int)(token >>> 32);
    }

    /**
     * @param token descriptor
     * @return length in characters
     */
    public static int descLength(final long token) {
        // The int cast drops the position and the unsigned shift drops the type byte. Example:
        // length 5 and type 3 give low word 0x503, so 5.
        return (int)token >>> 8;
    }

    /**
     * @param token descriptor
     * @return token type
     */
    public static TokenType descType(final long token) {
        return TYPES[(int)token & 0xff];
    }

    /**
     * Change the type of a token, keeping its position and length.
     * @param token descriptor
     * @param newType new type
     * @return new descriptor
     */
    public static long recast(final long token, final TokenType newType) {
        // Clearing only the low byte keeps position and length bits untouched.
        return token & ~0xffL | newType.ordinal();
    }
}
