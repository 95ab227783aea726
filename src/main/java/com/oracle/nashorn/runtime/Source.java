package com.oracle.nashorn.runtime;

import com.oracle.nashorn.parser.Lexer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;

/**
 * Script source text with its name; maps character positions to lines and columns.
 */
public final class Source {

    /** Name as given: a file path or a URL. */
    private final String name;

    /** Source text. */
    private final char[] content;

    /** Start offset of each line, computed on first use. */
    private int[] lineStarts;

    /**
     * Constructor.
     * @param name    source name (file path or URL)
     * @param content source text
     */
    public Source(final String name, final char[] content) {
        this.name    = name;
        this.content = content;
    }

    /**
     * Constructor.
     * @param name    source name (file path or URL)
     * @param content source text
     */
    public Source(final String name, final String content) {
        this(name, content.toCharArray());
    }

    /**
     * Constructor reading UTF-8 text from a stream, which it closes.
     * @param name source name (file path or URL)
     * @param is   stream to read
     * @throws IOException if reading fails
     */
    public Source(final String name, final InputStream is) throws IOException {
        this(name, new String(readBytes(is), StandardCharsets.UTF_8).toCharArray());
    }

    /**
     * Read a whole stream and close it.
     * @param is stream to read
     * @return the bytes read
     * @throws IOException if reading fails
     */
    public static byte[] readBytes(final InputStream is) throws IOException {
        try (InputStream in = is) {
            final ByteArrayOutputStream out = new ByteArrayOutputStream();
            final byte[] buf = new byte[8192];
            int n;
            while ((n = in.read(buf)) > 0) {
                out.write(buf, 0, n);
            }
            return out.toByteArray();
        }
    }

    /**
     * Read a whole UTF-8 text file.
     * @param file file to read
     * @return its characters
     * @throws IOException if reading fails
     */
    public static char[] readFully(final File file) throws IOException {
        return new String(readBytes(new FileInputStream(file)), StandardCharsets.UTF_8).toCharArray();
    }

    /**
     * @return the name as given
     */
    public String getName() {
        return name;
    }

    /**
     * @return the file path for a {@code file:} URL, else the name as given
     */
    public String getFullName() {
        // Only the five scheme characters are removed; any slashes after them stay.
        return name.startsWith("file:") ? name.substring("file:".length()) : name;
    }

    /**
     * @return the name as a URL string (a plain path becomes a {@code file:} URL)
     */
    public String getUrl() {
        // A colon at index 0 or 1, as in a drive letter, is read as part of a path, not as a
        // scheme.
        return name.indexOf(':') > 1 ? name : new File(name).toURI().toString();
    }

    /**
     * @return the source text (not a copy)
     */
    public char[] getContent() {
        return content;
    }

    /**
     * @param position start offset
     * @param length   number of characters
     * @return the text in that range
     */
    public String getString(final int position, final int length) {
        return new String(content, position, length);
    }

    /**
     * @param position character offset
     * @return 1-based line number of that offset
     */
    public int getLine(final int position) {
        final int[] starts = getLineStarts();
        final int index = Arrays.binarySearch(starts, position);
        return index >= 0 ? index + 1 : -index - 1;
    }

    /**
     * @param position character offset
     * @return 1-based column of that offset within its line
     */
    public int getColumn(final int position) {
        // With the same starts, position 6 on the line starting at 4 gives column 3.
        return position - getLineStarts()[getLine(position) - 1] + 1;
    }

    private int[] getLineStarts() {
        if (lineStarts == null) {
            int[] starts = new int[16];
            int count = 1;
            for (int i = 0; i < content.length; i++) {
                final char ch = content[i];
                // A CR directly followed by LF ends one line, not two: the CR is skipped and the
                // new line starts after the LF.
                if (Lexer.isLineTerminator(ch) && !(ch == '\r' && i + 1 < content.length && content[i + 1] == '\n')) {
                    if (count == starts.length) {
                        starts = Arrays.copyOf(starts, count * 2);
                    }
                    starts[count++] = i + 1;
                }
            }
            // The unused tail is trimmed because its zeros would break the sorted order
            // binarySearch needs.
            lineStarts = Arrays.copyOf(starts, count);
        }
        return lineStarts;
    }

    @Override
    public String toString() {
        return name;
    }
}
