package com.oracle.nashorn.runtime.options;

/**
 * An option with a value of type T, starting at a default value.
 *
 * @param <T> type of the value
 */
public class Option<T> {
    /** Current value */
    private T value;

    /**
     * Constructor
     *
     * @param defaultValue the default value of the option
     */
    public Option(final T defaultValue) {
        this.value = defaultValue;
        // This runs inside the constructor, before subclass field initializers and constructor
        // bodies. Overrides must not depend on their own fields being set yet.
        initialize();
    }

    /**
     * Get the value of this option
     *
     * @return the value
     */
    public T getValue() {
        return value;
    }

    /**
     * Set the value of this option
     *
     * @param value the new value
     */
    public void setValue(final T value) {
        this.value = value;
        // Derived state is rebuilt after every change of value.
        initialize();
    }

    /**
     * Derive what subclasses keep from the value; called whenever the value is set.
     */
    protected void initialize() {
        // nothing to derive
    }
}
