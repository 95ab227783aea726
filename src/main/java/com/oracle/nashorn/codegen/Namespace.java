package com.oracle.nashorn.codegen;

import java.util.HashMap;

/**
 * Hands out names that are unique within one context, so that classes compiled into the same
 * loader never clash.
 */
public final class Namespace {
    /** Number of times each base name was asked for. */
    private final HashMap<String, Integer> counts = new HashMap<>();

    /**
     * Get a unique name: the base itself the first time, then base$1, base$2, ...
     *
     * @param base base name
     * @return unique name
     */
    public synchronized String uniqueName(final String base) {
        // The read and the update must happen together under the lock. Otherwise two callers could
        // see the same count and get the same name.
        final Integer count = counts.get(base);
        counts.put(base, count == null ? 1 : count + 1);
        return count == null ? base : base + "$" + count;
    }
}
