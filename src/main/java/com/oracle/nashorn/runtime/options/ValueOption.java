package com.oracle.nashorn.runtime.options;

import java.util.Collection;
import java.util.LinkedHashSet;
import java.util.StringTokenizer;

/**
 * This class represents an {@link Option} for a single {@link String} value or
 * a collection of {@link String} values
 */
public class ValueOption extends Option<String> {

    /** Option values if given */
    protected Collection<String> values;

    /**
     * Constructor
     * @param defaultValue the default value of the option
     */
    public ValueOption(final String defaultValue) {
        super(defaultValue);
    }

    /**
     * Get the values for this ValueOption, if several
     * @return a collection with the ordered option values
     */
    public Collection<String> getValues() {
        return values;
    }

    /**
     * Check if the given value is among the values for this
     * ValueOption
     * @param value value to check
     * @return true if value is contained in the values of this ValueOption
     */
    public boolean hasValue(final String value) {
        return values != null && values.contains(value);
    }

    @Override
    protected void initialize() {
        // With no value, values stays null; getValues then returns null and hasValue returns
        // false.
        if (getValue() == null) {
            return;
        }

        /*
         * Split the value at commas and store the parts, in order, in "values"
         */
        values = new LinkedHashSet<>();
        // StringTokenizer drops empty tokens, so "a,,b" or a trailing comma yields only "a" and
        // "b"; an empty string yields no values at all.
        final StringTokenizer st = new StringTokenizer(getValue(), ",");
        while (st.hasMoreElements()) {
            // The LinkedHashSet keeps first-seen order and silently drops repeats, so "x,y,x"
            // stores "x","y".
            values.add(st.nextToken());
        }
    }

}
