package com.oracle.nashorn.runtime.arrays;

/**
 * Conversion of property keys to array indexes. Only indexes that fit an int
 * (0 to {@code Integer.MAX_VALUE - 1}) are kept in array storage; larger ones (up to
 * 2^32 - 2) stay ordinary properties that still extend the length of arrays.
 */
public final class ArrayIndex {

    private ArrayIndex() {
    }

    /**
     * Get the array index a key stands for.
     *
     * @param key a property key: a number or a string
     * @return the index, or -1 if the key is not an array index
     */
    public static int getArrayIndexNoThrow(final Object key) {
        if (key instanceof Number) {
            // The Number goes through double, so a long above 2^53 may be rounded first.
            return getArrayIndex(((Number)key).doubleValue());
        }

        if (key instanceof String) {
            return getArrayIndex((String)key);
        }

        return -1;
    }

    /**
     * Get the array index a number stands for.
     *
     * @param key the number
     * @return the index, or -1 if the number is not an integral index
     */
    public static int getArrayIndex(final double key) {
        final int index = (int)key;
        // The round trip rejects fractions and NaN: 1.5 gives -1, NaN gives -1, and -0.0 gives 0.
        return index == key && index >= 0 && index != Integer.MAX_VALUE ? index : -1;
    }

    /**
     * Get the array index a string stands for. Only canonical decimal strings
     * ("0", "17", not "017" or "+1") are indexes.
     *
     * @param key the string
     * @return the index, or -1 if the string is not an index
     */
    public static int getArrayIndex(final String key) {
        final long index = getLongArrayIndex(key);
        // Strings from 2^31 - 1 up to 2^32 - 2 are long indexes but give -1 here.
        return index < Integer.MAX_VALUE ? (int)index : -1;
    }

    /**
     * Get the ECMA array index (0 to 2^32 - 2) a number stands for.
     *
     * @param key the number
     * @return the index, or -1 if the number is no array index
     */
    public static long getLongArrayIndex(final double key) {
        final long index = (long)key;
        // MAX_LENGTH itself is not an index, because an index must lie below the largest length.
        return index == key && index >= 0 && index < ArrayData.MAX_LENGTH ? index : -1;
    }

    /**
     * Get the ECMA array index (0 to 2^32 - 2) a canonical decimal string stands for.
     *
     * @param key the string
     * @return the index, or -1 if the string is no array index
     */
    public static long getLongArrayIndex(final String key) {
        final int length = key.length();

        // 4294967295 has 10 digits, so longer strings cannot be indexes. "0" is the only index
        // allowed a leading zero.
        if (length == 0 || length > 10 || (key.charAt(0) == '0' && length > 1)) {
            return -1;
        }

        long value = 0;
        for (int i = 0; i < length; i++) {
            final char c = key.charAt(i);
            if (c < '0' || c > '9') {
                return -1;
            }
            // With at most 10 digits the value is at most 9999999999, so the long cannot overflow.
            value = value * 10 + (c - '0');
        }

        return value < ArrayData.MAX_LENGTH ? value : -1;
    }
}
