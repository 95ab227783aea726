package com.oracle.nashorn.runtime.options;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * A {@link ValueOption} whose comma separated values may be {@code key=value} pairs, as in
 * {@code fieldcontents,file=events.log}.
 */
public class KeyValueOption extends ValueOption {
    /** Values of the key=value pairs, by key */
    private Map<String, String> map;

    /**
     * Constructor
     *
     * @param defaultValue the default value of the option
     */
    public KeyValueOption(final String defaultValue) {
        super(defaultValue);
    }

    /**
     * Get the value given for a key
     *
     * @param key the key
     * @return the value after {@code key=}, or null if the key was not given a value
     */
    public String getValue(final String key) {
        return map == null ? null : map.get(key);
    }

    @Override
    protected void initialize() {
        super.initialize();
        // Cleared first so pairs from an earlier value do not survive a value that has no items.
        map = null;
        if (values == null) {
            return;
        }
        map = new LinkedHashMap<>();
        for (final String value : values) {
            final int eq = value.indexOf('=');
            // Items without '=' or starting with '=' are skipped. The split is at the first '=',
            // so "file=a=b" gives the value "a=b". A repeated key keeps the later value.
            if (eq > 0) {
                map.put(value.substring(0, eq), value.substring(eq + 1));
            }
        }
    }
}
