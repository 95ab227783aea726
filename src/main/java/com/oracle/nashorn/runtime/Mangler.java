package com.oracle.nashorn.runtime;

/**
 * Escapes property and call-site names so they can be used as JVM member and class names.
 * A character the JVM does not accept is written as the escape character followed by four
 * hexadecimal digits, e.g. {@code "a.b"} becomes {@code "a\u03BC002Eb"}.
 */
public final class Mangler {
    /** The escape character. */
    private static final char ESCAPE = '\u03BC';

    /** Characters that are escaped: those the JVM rejects in names, the layout separator and the escape itself. */
    private static final String SPECIAL = ".;[]/<>()\\\u00AD" + ESCAPE;

    private Mangler() {
    }

    /**
     * Escape a name.
     *
     * @param name the name
     * @return the escaped name, or null if the name needs no escaping
     */
    public static String mangle(final String name) {
        // Stays null until the first special character, so a name that needs no escaping allocates
        // nothing and yields null.
        StringBuilder buf = null;

        for (int i = 0; i < name.length(); i++) {
            final char c = name.charAt(i);
            if (SPECIAL.indexOf(c) != -1) {
                if (buf == null) {
                    buf = new StringBuilder(name.length() + 16);
                    // Copies the unescaped prefix once, at the first special character; later
                    // plain characters are appended one by one.
                    buf.append(name, 0, i);
                }
                // %04X always writes four upper-case digits, and unmangle depends on exactly four
                // following the escape.
                buf.append(ESCAPE).append(String.format("%04X", (int)c));
            } else if (buf != null) {
                buf.append(c);
            }
        }

        return buf == null ? null : buf.toString();
    }

    /**
     * Undo {@link #mangle(String)}.
     *
     * @param name an escaped or plain name
     * @return the original name
     */
    public static String unmangle(final String name) {
        if (name.indexOf(ESCAPE) == -1) {
            return name;
        }

        final StringBuilder buf = new StringBuilder(name.length());
        for (int i = 0; i < name.length(); i++) {
            final char c = name.charAt(i);
            // The bound keeps all four digits inside the string; an escape too close to the end,
            // or followed by non-hex characters, is copied as it is.
            if (c == ESCAPE && i + 4 < name.length() && isHex(name, i + 1)) {
                buf.append((char)Integer.parseInt(name.substring(i + 1, i + 5), 16));
                // Skips the four digits; the loop's own increment passes the escape character.
                i += 4;
            } else {
                buf.append(c);
            }
        }

        return buf.toString();
    }

    /** Names that were never mangled may hold the escape character itself: only escape + 4 hex digits is decoded. */
    private static boolean isHex(final String name, final int start) {
        for (int i = start; i < start + 4; i++) {
            if (Character.digit(name.charAt(i), 16) == -1) {
                return false;
            }
        }
        return true;
    }
}
