package com.oracle.nashorn.runtime;

import java.security.CodeSource;

/**
 * Class loader for compiled scripts. Its parent is a {@link StructureLoader}, so the object
 * layout classes the scripts name are generated on first use.
 */
final class Loader extends NashornLoader {
    /**
     * Constructor
     *
     * @param parent  parent class loader
     * @param context context
     */
    Loader(final ClassLoader parent, final Context context) {
        // Each Loader wraps the given parent in its own new StructureLoader.
        super(new StructureLoader(parent, context), context);
    }

    /**
     * Define a compiled script class
     *
     * @param name  binary name of the class
     * @param bytes class file
     * @param cs    code source, or null
     * @return the class
     */
    Class<?> installClass(final String name, final byte[] bytes, final CodeSource cs) {
        // The whole byte array is defined as one class.
        return defineClass(name, bytes, 0, bytes.length, cs);
    }
}
