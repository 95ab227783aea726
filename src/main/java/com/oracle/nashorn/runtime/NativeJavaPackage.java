/*
 * Represents a dotted Java package name as a script object whose unknown properties are resolved
 * when first read. Each unknown name is tried as a class, first through the context's loader and
 * then the thread's context class loader. If neither loader finds it, the name becomes a nested
 * package object with the same prototype. The result is stored as a property, so later reads find
 * it directly.
 */
package com.oracle.nashorn.runtime;

/**
 * This class represents a Java package in script space.
 */
public class NativeJavaPackage extends ScriptObject {
    private final String name;

    public NativeJavaPackage(final String name, final ScriptObject proto) {
        this.name  = name;
        this.setProto(proto);
    }

    @Override
    public String getClassName() {
        return "JavaPackage";
    }

    @Override
    public boolean equals(final Object other) {
        if (other instanceof NativeJavaPackage) {
            return name.equals(((NativeJavaPackage)other).name);
        }

        return false;
    }

    @Override
    public int hashCode() {
        return name == null ? 0 : name.hashCode();
    }

    public String getName() {
        return name;
    }

    @Override
    public Object getDefaultValue(final Class<?> hint) {
        if (hint == String.class) {
            // For example, a package named java.util converts to "[JavaPackage java.util]".
            return "[JavaPackage " + name + "]";
        }

        return super.getDefaultValue(hint);
    }

    /**
     * A package that is not a class cannot be instantiated: the name was no class.
     */
    @Override
    protected Link findNewMethod(final LinkerCallSite callSite) {
        ScriptRuntime.typeError(getContext(), "no.such.java.class", name);
        throw new AssertionError("should not reach here");
    }

    @Override
    public Link noSuchProperty(final LinkerCallSite callSite) {
        final String propertyName = callSite.getName();
        // An empty name marks the root package, so reading "java" gives "java" rather than
        // ".java".
        final String fullName = name.isEmpty() ? propertyName : name + "." + propertyName;

        SecurityManager sm = System.getSecurityManager();
        if (sm != null) {
            sm.checkPackageAccess(fullName);
        }

        ClassLoader loader = getContext().getLoader();

        Class<?> javaClass = null;
            try {
                // Passing true runs the class's static initializers as soon as it is found.
                javaClass = Class.forName(fullName, true, loader);
            } catch (ClassNotFoundException | NoClassDefFoundError cnfe) {
                javaClass = null;
            }

            if(javaClass == null) {
                try {
                    javaClass = Class.forName(fullName, true, Thread.currentThread().getContextClassLoader());
                } catch (ClassNotFoundException | NoClassDefFoundError cnfe) {
                    javaClass = null;
                }
            }

        // Any name no loader can find becomes a subpackage rather than an error, so a misspelled
        // class only fails later, when findNewMethod is reached.
        if (javaClass == null) {
            set(propertyName, new NativeJavaPackage(fullName, getProto()));
        } else {
            set(propertyName, javaClass);
        }

        // Repeats the lookup, which now finds the property just set.
        return super.lookup(callSite);
    }
}
