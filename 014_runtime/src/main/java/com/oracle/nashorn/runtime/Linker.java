package com.oracle.nashorn.runtime;

import java.lang.invoke.CallSite;
import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;
import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;

/**
 * Dynamic linker bootstrap and method handle helpers for Nashorn.
 */
@SuppressWarnings("javadoc")
public final class Linker {

    private Linker() {
    }

    /**
     * Public lookup reaches only public members; anything else ends in IllegalAccessException,
     * which these helpers turn into a null result. This field must stay above the handle constants
     * below, which use it during class initialization.
     */
    private static final MethodHandles.Lookup LOOKUP = MethodHandles.publicLookup();

    public static final MethodType getObjectType = MethodType.methodType(Object.class, Object.class);

    public static final MethodType setObjectType = MethodType.methodType(void.class, Object.class, Object.class);

    public static final Method TONUMBERMETHOD = getMethod(ScriptRuntime.class, "toNumber", Object.class);

    public static final MethodHandle TONUMBERMETHODHANDLE = getMethodHandle(TONUMBERMETHOD);

    public static void emptySetter(final Object self, final Object value) {
        //empty
    }

    /**
     * emptySetter must stay public for getMethod to find it. Its type matches setObjectType, so it
     * can stand in wherever a setter is needed and the value is discarded.
     */
    public static MethodHandle EMPTY_SETTER = getMethodHandle(getMethod(Linker.class, "emptySetter", Object.class, Object.class));

    /**
     *
     * Bootstrapper for Nashorn linker call sites, see {@link LinkerCallSite}
     *
     * @param lookup ignored lookup
     * @param name   name of function to bootstrap
     * @param type   method handle type of bootstrap
     * @param flags  linker callsite flags
     *
     * @return call site
     */
    public static CallSite bootstrap(final MethodHandles.Lookup lookup, final String name, final MethodType type, final int flags) {
        // The lookup passed in is not used; linking is left to the call site built from name, type
        // and flags.
        return LinkerCallSite.newLinkerCallSite(name, type, flags);
    }

    /**
     * Get a public field from a class, or null if it does not exist
     *
     * @param thisClass the class
     * @param name      field name
     * @return the field
     */
    public static Field getField(final Class<?> thisClass, final String name) {
        Field field = null;
        try {
            // Class.getField finds public fields only, including inherited ones; a missing or
            // inaccessible field yields null.
            field = thisClass.getField(name);
        } catch (final NoSuchFieldException ex) {
        } catch (final SecurityException ex) {
        }
        return field;
    }

    /**
     * Get a public method from a class, or null if it does not exist
     *
     * @param thisClass       the class
     * @param name            method name
     * @param parametersTypes formal parameter types
     * @return the method
     */
    public static Method getMethod(final Class<?> thisClass, final String name, final Class<?>... parametersTypes) {
        Method method = null;
        try {
            // As with getField, only public methods are found, and parameter types must match
            // exactly.
            method = thisClass.getMethod(name, parametersTypes);
        } catch (final NoSuchMethodException ex) {
        } catch (final SecurityException ex) {
        }
        return method;
    }

    /**
     * Get a method handle for a given method
     *
     * @param method the method
     * @return a handle for it
     */
    public static MethodHandle getMethodHandle(final Method method) {
        MethodHandle methodHandle = null;
        try {
            methodHandle = LOOKUP.unreflect(method);
        } catch (final IllegalAccessException ex) {
        }
        return methodHandle;
    }

    /**
     * Get the method handle for a class, lookup the method. Uses reflection
     * so this is less efficient than using a Lookup
     *
     * @param thisClass       class
     * @param name            method name
     * @param parametersTypes formal parameters types
     * @return method handle for this class
     */
    public static MethodHandle getMethodHandle(final Class<?> thisClass, final String name, final Class<?>... parametersTypes) {
        // The method must exist and be public; otherwise a null Method reaches unreflect.
        return getMethodHandle(getMethod(thisClass, name, parametersTypes));
    }

    /**
     * Get a method handle for a given constructor
     *
     * @param constructor the constructor
     * @return a handle for it
     */
    public static MethodHandle getMethodHandle(final Constructor<?> constructor) {
        MethodHandle methodHandle = null;
        try {
            methodHandle = LOOKUP.unreflectConstructor(constructor);
        } catch (final IllegalAccessException ex) {
        }
        return methodHandle;
    }

    /**
     * Get a method from ScriptObject, static context
     *
     * @param name the method name
     * @param type the method type
     * @return the method handle for the given method
     */
    public static MethodHandle getScriptObjectMethod(final String name, final MethodType type) {
        try {
            // findStatic needs the exact method type, parameters and return type alike. A mismatch
            // returns null, just as a missing method does.
            return LOOKUP.findStatic(ScriptObject.class, name, type);
        } catch (final NoSuchMethodException ex) {
        } catch (final IllegalAccessException ex) {
        }
        return null;
    }

    /**
     * Get a method from Undefined, static context
     *
     * @param name the method name
     * @param type the method type
     * @return the method handle for the given method
     */
    public static MethodHandle getUndefinedMethod(final String name, final MethodType type) {
        try {
            return LOOKUP.findStatic(Undefined.class, name, type);
        } catch (final NoSuchMethodException ex) {
        } catch (final IllegalAccessException ex) {
        }
        return null;
    }

    /**
     * Create a getter for a field in this class, given a field name
     *
     * @param thisClass class descending from ScriptObject to fetch the property from, e.g. Math.class
     * @param name      field name
     * @param alias     name of property to get, e.g. PI
     * @return method handle accessing this field
     */
    public static MethodHandle makeGetter(final Class<?> thisClass, final String name, final String alias) {
        final Field field = getField(thisClass, name);
        return makeGetter(thisClass, field);
    }

    /**
     * Create a getter for a field in this class, given a field name
     *
     * @param thisClass class descending from ScriptObject to fetch the property from, e.g. Math.class
     * @param name      field name
     * @return method handle accessing this field
     */
    public static MethodHandle makeGetter(final Class<?> thisClass, final String name) {
        return makeGetter(thisClass, name, name);
    }

    /**
     * Create a getter for a reflected field, typed as (Object)Object
     *
     * @param thisClass     class descending from ScriptObject to fetch the property from, e.g. Math.class
     * @param field         reflected field
     * @return method handle accessing this field
     */
    public static MethodHandle makeGetter(final Class<?> thisClass, final Field field) {
        MethodHandle accessor = null;

        if (field != null) {
            final int modifiers = field.getModifiers();
            try {
                accessor = LOOKUP.unreflectGetter(field);
                if (Modifier.isStatic(modifiers)) {
                    // A static getter takes no receiver; dropping in an ignored Object at position
                    // 0 gives static and instance fields the same shape. Example: a static double
                    // field goes from ()double to (Object)double, and asType then boxes it to
                    // (Object)Object.
                    accessor = MethodHandles.dropArguments(accessor, 0, Object.class);
                }
                accessor = accessor.asType(getObjectType);
            } catch (final IllegalAccessException ex) {
            }
        }

        return accessor;
    }

    /**
     * Create a getter for a field in this class, given a name and a returned type
     *
     * @param thisClass class descending from ScriptObject to fetch the property from, e.g. Math.class
     * @param name      field name
     * @param type      return type
     *
     * @return method handle accessing this field
     */
    public static MethodHandle makeGetter(final Class<?> thisClass, final String name, final Class<?> type) {
        try {
            // findGetter finds instance fields only; the handle keeps the declared receiver and
            // field types, with no conversion to Object.
            return LOOKUP.findGetter(thisClass, name, type);
        } catch (final NoSuchFieldException ex) {
        } catch (final IllegalAccessException ex) {
        }
        return null;
    }

    /**
     * Create a getter for a field of a class, given a field object
     *
     * @param field         reflected field
     * @return method handle accessing this field
     */
    public static MethodHandle makeGetter(final Field field) {
        try {
            // Unlike makeGetter(Class, Field), this handle is not adapted: a static field's getter
            // takes no argument and returns the field's own type.
            return LOOKUP.unreflectGetter(field);
        } catch (final IllegalAccessException ex) {
        }
        return null;
    }

    /**
     * Create a setter for a field in this class, given a field name
     *
     * @param thisClass class descending from ScriptObject to fetch the property from, e.g. Math.class
     * @param name      field name
     * @param alias     name of property to set, e.g. PI
     * @return method handle accessing this field
     */
    public static MethodHandle makeSetter(final Class<?> thisClass, final String name, final String alias) {
        final Field field = getField(thisClass, name);
        return makeSetter(thisClass, field);
    }

    /**
     * Create a setter for a field in this class, given a field name
     *
     * @param thisClass class descending from ScriptObject to fetch the property from, e.g. Math.class
     * @param name      field name
     * @return method handle accessing this field
     */
    public static MethodHandle makeSetter(final Class<?> thisClass, final String name) {
        return makeSetter(thisClass, name, name);
    }

    /**
     * Create a setter for a reflected field, typed as (Object, Object)void;
     * null for final fields
     *
     * @param thisClass     class descending from ScriptObject to fetch the property from, e.g. Math.class
     * @param field         reflected field
     * @return method handle accessing this field
     */
    public static MethodHandle makeSetter(final Class<?> thisClass, final Field field) {
        MethodHandle accessor = null;

        if (field != null) {
            final int modifiers = field.getModifiers();
            // Final fields get no setter; callers see null, the same as for a missing field or a
            // failed lookup.
            if (Modifier.isFinal(modifiers)) {
                return null;
            }
            try {
                accessor = LOOKUP.unreflectSetter(field);
                if (Modifier.isStatic(modifiers)) {
                    accessor = MethodHandles.dropArguments(accessor, 0, Object.class);
                }
                // The Object value is cast or unboxed to the field type when the handle is
                // invoked, so a value of the wrong type fails at that call, not here.
                accessor = accessor.asType(setObjectType); //symmetric with getter
            } catch (final IllegalAccessException ex) {
            }
        }

        return accessor;
    }

    /**
     * Create a setter for a field in this class, given a name and a field type
     *
     * @param thisClass class descending from ScriptObject to fetch the property from, e.g. Math.class
     * @param name      field name
     * @param type      field type
     * @return method handle accessing this field
     */
    public static MethodHandle makeSetter(final Class<?> thisClass, final String name, final Class<?> type) {
        try {
            return LOOKUP.findSetter(thisClass, name, type);
        } catch (final NoSuchFieldException ex) {
        } catch (final IllegalAccessException ex) {
        }
        return null;
    }

    /**
     * Create a setter for a field of a class, given a field object
     *
     * @param field         reflected field
     * @return method handle accessing this field
     */
    public static MethodHandle makeSetter(final Field field) {
        try {
            return LOOKUP.unreflectSetter(field);
        } catch (final IllegalAccessException ex) {
        }
        return null;
    }

    /**
     * Add a property to the map for a public field of a class. Final
     * fields get no setter.
     *
     * @param map       map we are working with
     * @param thisClass the class descending from script object to fetch property from
     * @param name      the field name
     * @param alias     the property name
     * @param flags     property flags
     */
    public static void newProperty(final PropertyMap map, final Class<?> thisClass, final String name, final String alias, final int flags) {
        final Field field = getField(thisClass, name);
        if (field != null) {
            try {
                final int mods = field.getModifiers();
                final boolean isFinal = Modifier.isFinal(mods);
                // Unlike makeGetter and makeSetter, the handles keep their raw field types here,
                // and the overload below only adds the receiver for static fields. A missing field
                // or a failed lookup adds no property.
                MethodHandle getter = LOOKUP.unreflectGetter(field);
                MethodHandle setter = isFinal ? null : LOOKUP.unreflectSetter(field);
                newProperty(map, alias, flags, getter, setter);
            } catch (final IllegalAccessException ex) {
            }
        }
    }

    public static void newProperty(final PropertyMap map, final Class<?> thisClass, final String name, final int flags) {
        newProperty(map, thisClass, name, name, flags);
    }

    public static void newProperty(final PropertyMap map, final String alias, final int flags, MethodHandle getter, MethodHandle setter) {
        // The getter's parameter count tells static from instance: none means static, one means an
        // instance receiver. The setter is taken to be of the same kind and may be null for a
        // read-only property; the getter must not be null.
        switch (getter.type().parameterCount()) {
        case 0:
            // static accessors get a dummy receiver argument
            getter = MethodHandles.dropArguments(getter, 0, Object.class);
            // Example: a static int field's setter goes from (int)void to (Object,int)void, while
            // its getter becomes (Object)int.
            if (setter != null) {
                setter = MethodHandles.dropArguments(setter, 0, Object.class);
            }
            break;
        case 1:
            break;
        default:
            throw new IllegalArgumentException("getter/setter has wrong arguments");
        }
        map.newProperty(alias, flags, getter, setter);
    }

}
