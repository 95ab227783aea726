package com.oracle.nashorn.runtime;

import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;

/**
 * Guards used in linking and at runtime.
 */
public abstract class Guard {

    public abstract boolean check(Object self);

    /**
     * Return a method handle testing that the self object be equal to a given object
     * 
     * @param self the given object
     * 
     * @return method handle testing that a self is the object
     */
    public static MethodHandle testSelf(final Object self) {
        // The bound receiver is the given object, so the handle calls self.equals(argument);
        // identity only if that class keeps Object's equals.
        return EQUALS.bindTo(self).asType(typeBooleanObject);
    }

    /**
     * Return a method handle testing that the map of a ScriptObject equals the given map as an object
     * 
     * @param map the property map
     * 
     * @return method handle testing that a given map equals the given one
     */
    public static MethodHandle testMap(final PropertyMap map) {
        // Receivers that are not ScriptObjects fail the test, so links of other kinds further down
        // the call site's chain are still reached.
        return MethodHandles.insertArguments(ISMAP, 1, map);
    }

    /**
     * Return a method handle testing that a given object is a ScriptObject
     *
     * @return method handle testing whether a given object is a ScriptObject
     */
    public static MethodHandle testIsScriptObject() {
        return testIsInstance(ScriptObject.class);
    }

    /**
     * Check whether an object is a ScriptObject with the given map
     *
     * @param self the object
     * @param map  the property map
     *
     * @return true if self is a ScriptObject whose map is map
     */
    public static boolean isMap(final Object self, final PropertyMap map) {
        return self instanceof ScriptObject && ((ScriptObject)self).getMap() == map;
    }

    /**
     * Return a method handle testing that a given object is an array
     * 
     * @return method handle testing whether a given object is an array or not
     */
    public static MethodHandle testIsArray() {
        return ISARRAY;
    }

    /**
     * Return a method handle testing that a given object is an instance of the receiver class
     * 
     * @param receiverClass receiver class
     * 
     * @return method handle testing that a given object is an instance of the receiver class
     */
    public static MethodHandle testIsInstance(final Class<?> receiverClass) {
        // The bound handle keeps its own type (Object) -> boolean, with no asType step like the
        // other tests.
        return ISINSTANCE.bindTo(receiverClass);
    }

    /**
     * Return a method handle testing that a given ScriptObject has a certain map, returning the object if the guard
     * is successful
     * 
     * @param map the map
     * 
     * @return method handle testing that will cause a {@link ClassCastException} to be thrown if the argument
     *         passed at runtime does not match the guard, the {@link PropertyMap} passed
     */
    public static MethodHandle tryMap(final PropertyMap map) {
        // The map goes in as the second argument, so the result takes only the object and hands it
        // back, or throws ClassCastException.
        return MethodHandles.insertArguments(CHECKMAP, 1, map);
    }

    /**
     * Return a method handle testing that a given ScriptObject has a certain prototype and map
     * 
     * @param map the map
     * @param prototype the prototype
     * 
     * @return method handle returning true if the argument passed at runtime matches
     *         the {@link PropertyMap} and the prototype, false otherwise
     */
    public static MethodHandle testPrototype(final PropertyMap map, final ScriptObject prototype) {
        // The map and prototype are bound in, and asType widens the ScriptObject parameter to
        // Object; any other argument fails with ClassCastException rather than returning false.
        return MethodHandles.insertArguments(ISPROTOTYPE, 1, map, prototype).asType(typeBooleanObject);
    }

    /**
     * Return a method handle testing that a given scriptobject has the specified prototype and map
     * 
     * @param map the map
     * @param prototype the prototype
     * 
     * @return guard method handle testing the given argument, a ScriptObject,
     *         for prototype and map, causing a {@link ClassCastException} to be thrown
     *         if the argument does not match the guard
     */
    public static MethodHandle tryPrototype(final PropertyMap map, final ScriptObject prototype) {
        // Unlike tryMap, a match returns the bound prototype, not the argument.
        return MethodHandles.insertArguments(CHECKPROTOTYPE, 1, map, prototype);
    }

    /**
     * Does a given object qualify as an array
     * 
     * @param self input
     * 
     * @return true if the object is a non-null array
     */
    public static boolean isArray(final Object self) {
        return self != null && self.getClass().isArray();
    }

    /**
     * Return the argument if it is a ScriptObject with the given map, otherwise
     * throw a {@link ClassCastException}
     * 
     * @param self the object
     * @param map  the property map
     * 
     * @return the argument if the guard is matched by the {@link PropertyMap}, otherwise exception thrown
     * 
     */
    public static Object checkMap(final Object self, final PropertyMap map) {
        // A non-ScriptObject also ends in ClassCastException, so callers see one failure type for
        // both a wrong class and a wrong map.
        final ScriptObject sobj = (ScriptObject)self;
        // Maps are compared by identity, so an equal but distinct map fails the guard.
        if (sobj.getMap() != map) {
            throw new ClassCastException("checkMap");
        }
        return self;
    }

    /**
     * Return true if a given ScriptObject has the map and prototype
     * passed as argument
     * 
     * @param self  a scriptobject
     * @param map   a map
     * @param proto a prototype
     * 
     * @return true if the guard is matched by the map and prototype, false otherwise
     * 
     */
    public static boolean isPrototype(final ScriptObject self, final PropertyMap map, final ScriptObject proto) {
        // Both map and prototype are compared by identity; the map alone is not enough once the
        // prototype can change.
        return self.getMap() == map && self.getProto() == proto;
    }

    /**
     * Return the prototype if the argument is a ScriptObject with the given map and prototype, otherwise
     * throw a {@link ClassCastException}
     * 
     * @param self  the object
     * @param map   the property map
     * @param proto the prototype
     * 
     * @return the prototype if the guard is matched by the prototype tuple, otherwise exception thrown
     * 
     */
    public static Object checkPrototype(final Object self, final PropertyMap map, final ScriptObject proto) {
        final ScriptObject sobj = (ScriptObject)self;
        if (sobj.getMap() != map || sobj.getProto() != proto) {
            throw new ClassCastException("checkPrototype");
        }
        // This returns the prototype; a caller that chains on the result gets proto, not self.
        return proto;
    }

    /**
     * The (Object)boolean shape that every test handle here is brought to, matching what
     * guardWithTest expects of a test.
     */
    public final static MethodType typeBooleanObject = MethodType.methodType(Boolean.TYPE, Object.class);

    private static final MethodHandle ISINSTANCE =
        Linker.getMethodHandle(Class.class, "isInstance", Object.class);

    private static final MethodHandle EQUALS =
        Linker.getMethodHandle(Object.class, "equals", Object.class);

    private static final MethodHandle GETMAP =
        Linker.getMethodHandle(ScriptObject.class, "getMap").
        asType(MethodType.methodType(Object.class, ScriptObject.class));

    private static final MethodHandle ISARRAY =
        Linker.getMethodHandle(Guard.class, "isArray", Object.class);

    private static final MethodHandle ISMAP =
        Linker.getMethodHandle(Guard.class, "isMap", Object.class, PropertyMap.class);

    private static final MethodHandle CHECKMAP =
        Linker.getMethodHandle(Guard.class, "checkMap", Object.class, PropertyMap.class);

    private static final MethodHandle ISPROTOTYPE =
        Linker.getMethodHandle(Guard.class, "isPrototype", ScriptObject.class, PropertyMap.class, ScriptObject.class);

    private static final MethodHandle CHECKPROTOTYPE =
        Linker.getMethodHandle(Guard.class, "checkPrototype", Object.class, PropertyMap.class, ScriptObject.class);
}
