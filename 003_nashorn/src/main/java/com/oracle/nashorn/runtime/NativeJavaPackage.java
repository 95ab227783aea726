package com.oracle.nashorn.runtime;

/**
 * Represents a JavaPackage object in JS.
 */
public class NativeJavaPackage extends ScriptObject {

    /**
     * The full java package name such as "java.lang".
     */
    private final String name;

    /**
     * Constructor
     * @param name full java package name
     * @param proto prototype object
     */
    public NativeJavaPackage(final String name, final ScriptObject proto) {
        this.name  = name;
        setProto(proto);
    }

    @Override
    public String getClassName() {
        return "JavaPackage";
    }

    /**
     * Return the full package name represented by this JavaPackage
     * object.
     * @return the name of this Java package
     */
    String getName() {
        return name;
    }

    @Override
    public Object getDefaultValue(final Class<?> hint) {
        if (hint == String.class) {
            return "[JavaPackage " + name + "]";
        }
        return super.getDefaultValue(hint);
    }

    @Override
    public boolean noSuchProperty(final LinkerCallSite callSite) {
        final String propertyName = callSite.getName();
        // An empty name marks the root package, so the property itself is the full name.
        final String fullName = name.isEmpty()? propertyName : name + "." + propertyName;

        final SecurityManager sm = System.getSecurityManager();
        if (sm != null) {
            // The access check runs before any class is loaded or initialized.
            sm.checkPackageAccess(fullName);
        }

        // if a class of that name can be loaded, it is set as a property of this
        // package object. Else, a nested package object is set.
        final ClassLoader loader = getContext().getLoader();
        Class<?> javaClass = null;

        try {
            // Loading initializes the class, so its static initializers run here.
            javaClass = Class.forName(fullName, true, loader);
        } catch (final ClassNotFoundException cnfe) {
            // ignore
        }

        // if we didn't find the java class with the context's loader,
        // also try with Thread.currentThread() context loader
        if (javaClass == null) {
            try {
                javaClass = Class.forName(fullName, true, Thread.currentThread().getContextClassLoader());
            } catch (final ClassNotFoundException cnfe) {
                // ignore
            }
        }

        // The result is stored as a property, so later lookups find it directly. Any name that
        // cannot be loaded becomes a nested package object, not an error.
        if (javaClass != null) {
            set(propertyName, javaClass);
        } else {
            // assume package
            set(propertyName, new NativeJavaPackage(fullName, getProto()));
        }

        // Repeats the lookup so the call site links to the property just set.
        return super.lookup(callSite);
    }
}
