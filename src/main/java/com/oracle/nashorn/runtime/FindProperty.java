package com.oracle.nashorn.runtime;

import java.lang.invoke.MethodHandle;

/**
 * Result of a property lookup through an object and its prototype chain: the object the
 * search started from, the object holding the property, and how deep the holder was found.
 */
public final class FindProperty {
    /** Object the lookup started from */
    private final ScriptObject self;

    /** Object in the prototype chain holding the property */
    private final ScriptObject prototype;

    /** Property found */
    private final Property property;

    /** Number of prototype hops from self to the holder */
    private final int depth;

    /**
     * Constructor
     *
     * @param self      object the lookup started from
     * @param prototype object holding the property
     * @param map       map of the holder when the property was found
     * @param property  property found
     * @param depth     number of prototype hops, 0 for an own property
     */
    public FindProperty(final ScriptObject self, final ScriptObject prototype, final PropertyMap map, final Property property, final int depth) {
        this.self      = self;
        this.prototype = prototype;
        this.property  = property;
        this.depth     = depth;
    }

    /**
     * Get the getter of the found property
     *
     * @return getter taking the holder
     */
    public MethodHandle getGetter() {
        return property.getGetter();
    }

    /**
     * Get the setter of the found property
     *
     * @return setter taking the holder and the value, or null
     */
    public MethodHandle getSetter() {
        return property.getSetter();
    }

    /**
     * Get the found property
     *
     * @return the property
     */
    public Property getProperty() {
        return property;
    }

    /**
     * Get the object holding the property
     *
     * @return the holder
     */
    public ScriptObject getPrototype() {
        return prototype;
    }

    /**
     * Check whether the property was inherited
     *
     * @return true if found in the prototype chain rather than on the object itself
     */
    public boolean isPrototype() {
        // For any depth of 0 or more, exactly one of isPrototype and isSelf is true.
        return depth > 0;
    }

    /**
     * Check whether the property is an own property
     *
     * @return true if found on the object itself
     */
    public boolean isSelf() {
        return depth == 0;
    }

    /**
     * Check whether the lookup started from a scope object
     *
     * @return true for a scope lookup
     */
    public boolean isScope() {
        // Reports on the starting object, not on the holder. The holder found in the chain may
        // itself not be a scope.
        return self.isScope();
    }

    /**
     * Check whether the property is a declared variable
     *
     * @return true for a variable
     */
    public boolean isVar() {
        // This, isWritable and isConfigurable describe the found property, not the object the
        // search started from.
        return property.isVar();
    }

    /**
     * Check whether the property is writable
     *
     * @return true if writable
     */
    public boolean isWritable() {
        return property.isWritable();
    }

    /**
     * Check whether the property is configurable
     *
     * @return true if configurable
     */
    public boolean isConfigurable() {
        return property.isConfigurable();
    }
}
