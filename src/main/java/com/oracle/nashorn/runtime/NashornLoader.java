package com.oracle.nashorn.runtime;

import java.security.SecureClassLoader;

/**
 * Base of the class loaders of a {@link Context}; a class it defines knows its Context
 * through {@link Context#fromClass(Class)}.
 */
abstract class NashornLoader extends SecureClassLoader {
    /** Context of this loader */
    private final Context context;

    /**
     * Constructor
     *
     * @param parent  parent class loader
     * @param context context
     */
    NashornLoader(final ClassLoader parent, final Context context) {
        super(parent);
        // Each loader keeps the one context it was created for; the field is final and set only
        // here.
        this.context = context;
    }

    /**
     * Get the context of this loader
     *
     * @return the context
     */
    Context getContext() {
        return context;
    }
}
