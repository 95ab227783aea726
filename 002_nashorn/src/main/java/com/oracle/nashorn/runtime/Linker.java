package com.oracle.nashorn.runtime;

import com.oracle.nashorn.objects.ScriptObject;
import com.oracle.nashorn.objects.Undefined;

import java.lang.invoke.CallSite;
import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;
import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;

public final class Linker {
    private Linker() {
    }

    /**
     * A public lookup only reaches public members of public classes. Non-public fields, methods
     * and constructors make the helpers below return null rather than throw.
     */
    private static final MethodHandles.Lookup LOOKUP = MethodHandles.publicLookup();

    /**
     * Bootstrap a CallSite for a NEW operation.
     *
     * @param lookup lookup
     * @param name   name of dynamic operation
     * @param type   MethodType for call site
     * @return call site object
     */
    public static CallSite bootstrapNew(final MethodHandles.Lookup lookup, final String name, final MethodType type) {
        // The caller's lookup is not used. The call site is built from the operation kind, name
        // and type alone.
        return LinkerCallSite.newLinkerCallSite(LinkerCallSite.CallType.NEW, name, type);
    }

    /**
     * Bootstrap a CallSite for a CALL operation.
     *
     * @param lookup lookup
     * @param name   name of dynamic operation
     * @param type   MethodType for call site
     * @return call site object
     */
    public static CallSite bootstrapCall(final MethodHandles.Lookup lookup, final String name, final MethodType type) {
        return LinkerCallSite.newLinkerCallSite(LinkerCallSite.CallType.CALL, name, type);
    }

    /**
     * Bootstrap a CallSite for a GET operation.
     *
     * @param lookup lookup
     * @param name   name of dynamic operation
     * @param type   MethodType for call site
     * @return call site object
     */
    public static CallSite bootstrapGet(final MethodHandles.Lookup lookup, final String name, final MethodType type) {
        return LinkerCallSite.newLinkerCallSite(LinkerCallSite.CallType.GET, name, type);
    }

    /**
     * Bootstrap a CallSite for a GETGLOBAL operation.
     *
     * @param lookup lookup
     * @param name   name of dynamic operation
     * @param type   MethodType for call site
     * @return call site object
     */
    public static CallSite bootstrapGetGlobal(final MethodHandles.Lookup lookup, final String name, final MethodType type) {
        return LinkerCallSite.newLinkerCallSite(LinkerCallSite.CallType.GETGLOBAL, name, type);
    }

    /**
     * Bootstrap a CallSite for a GETINDEX operation.
     *
     * @param lookup lookup
     * @param name   name of dynamic operation
     * @param type   MethodType for call site
     * @return call site object
     */
    public static CallSite bootstrapGetIndex(final MethodHandles.Lookup lookup, final String name, final MethodType type) {
        return LinkerCallSite.newLinkerCallSite(LinkerCallSite.CallType.GETINDEX, name, type);
    }

    /**
     * Bootstrap a CallSite for a SET operation.
     *
     * @param lookup lookup
     * @param name   name of dynamic operation
     * @param type   MethodType for call site
     * @return call site object
     */
    public static CallSite bootstrapSet(final MethodHandles.Lookup lookup, final String name, final MethodType type) {
        return LinkerCallSite.newLinkerCallSite(LinkerCallSite.CallType.SET, name, type);
    }

    /**
     * Bootstrap a CallSite for a SETINDEX operation.
     *
     * @param lookup lookup
     * @param name   name of dynamic operation
     * @param type   MethodType for call site
     * @return call site object
     */
    public static CallSite bootstrapSetIndex(final MethodHandles.Lookup lookup, final String name, final MethodType type) {
        return LinkerCallSite.newLinkerCallSite(LinkerCallSite.CallType.SETINDEX, name, type);
    }

    /**
     * Returns null instead of throwing when the public field is missing or access is denied.
     * Callers must check for null.
     */
    public static Field getField(final Class< ? > thisClass, final String name) {
        Field field = null;
        try {
            field = thisClass.getField(name);
        } catch (final NoSuchFieldException | SecurityException ex) {
        }
        return field;
    }

    /**
     * Only public methods, including inherited ones, are found. A missing method or a denied
     * lookup gives null.
     */
    public static Method getMethod(final Class< ? > thisClass, final String name, final Class< ? > ... parametersTypes) {
        Method method = null;
        try {
            method = thisClass.getMethod(name, parametersTypes);
        } catch (final NoSuchMethodException | SecurityException ex) {
        }
        return method;
    }

    /**
     * Returns null if the method is not accessible through the public lookup.
     */
    public static MethodHandle getMethodHandle(final Method method) {
        MethodHandle methodHandle = null;
        try {
            methodHandle = method == null ? null : LOOKUP.unreflect(method);
        } catch (final IllegalAccessException ex) {
        }
        return methodHandle;
    }

    public static MethodHandle getMethodHandle(final Class< ? > thisClass, final String name, final Class< ? > ... parametersTypes) {
        // A lookup failure surfaces as null from getMethod before unreflect is reached.
        return getMethodHandle(getMethod(thisClass, name, parametersTypes));
    }

    public static MethodHandle getMethodHandle(final Constructor< ? > constructor) {
        MethodHandle methodHandle = null;
        try {
            methodHandle = LOOKUP.unreflectConstructor(constructor);
        } catch (final IllegalAccessException ex) {
        }
        return methodHandle;
    }

    /**
     * Only finds a public static method on ScriptObject with exactly this type, and returns null
     * otherwise.
     */
    public static MethodHandle getScriptObjectMethod(final String name, final MethodType type) {
        try {
            return LOOKUP.findStatic(ScriptObject.class, name, type);
        } catch (final NoSuchMethodException | IllegalAccessException ex) {
            return null;
        }
    }

    public static MethodHandle getUndefinedMethod(final String name, final MethodType type) {
        try {
            return LOOKUP.findStatic(Undefined.class, name, type);
        } catch (final NoSuchMethodException | IllegalAccessException ex) {
            return null;
        }
    }

    /**
     * These are the uniform accessor shapes: receiver first, then the value for setters. Only
     * double gets a primitive slot.
     */
    public static final MethodType getObjectType = MethodType.methodType(Object.class, Object.class);

    public static final MethodType setObjectType = MethodType.methodType(void.class, Object.class, Object.class);

    public static final MethodType getNumberType = MethodType.methodType(double.class, Object.class);

    public static final MethodType setNumberType = MethodType.methodType(void.class, Object.class, double.class);

    public static MethodHandle makeGetter(final Class< ? > thisClass, final String name, final String alias) {
        MethodHandle accessor = null;
        final Field field = getField(thisClass, name);
        if (field != null) {
            try {
                accessor = LOOKUP.unreflectGetter(field);
                if (Modifier.isStatic(field.getModifiers())) {
                    // A static getter has type ()T. Adding an ignored leading Object makes it
                    // (Object)T, so static and instance fields are called with the same
                    // receiver-first shape.
                    accessor = MethodHandles.dropArguments(accessor, 0, Object.class);
                }
                if (field.getType() == double.class) {
                    // Fixes the handle at (Object)double for double fields and (Object)Object for
                    // all others. A primitive int field is boxed to Integer, and the receiver is
                    // cast from Object. A receiver of the wrong class fails with
                    // ClassCastException when the handle is invoked, not here.
                    accessor = accessor.asType(getNumberType);
                } else {
                    accessor = accessor.asType(getObjectType);
                }
            } catch (final IllegalAccessException ex) {
            }
        }
        return accessor;
    }

    public static MethodHandle makeGetter(final Class< ? > thisClass, final String name) {
        return makeGetter(thisClass, name, name);
    }

    public static MethodHandle makeSetter(final Class< ? > thisClass, final String name, final String alias) {
        MethodHandle accessor = null;
        final Field field = getField(thisClass, name);
        if (field != null) {
            final int modifiers = field.getModifiers();
            // Checked before unreflectSetter, so read-only fields yield null as if the field were
            // absent.
            if (Modifier.isFinal(modifiers)) {
                // final fields get no setter
                return null;
            }
            try {
                accessor = LOOKUP.unreflectSetter(field);
                if (Modifier.isStatic(modifiers)) {
                    // A static setter has type (T)void. Dropping position 0 gives (Object, T)void,
                    // matching the instance form.
                    accessor = MethodHandles.dropArguments(accessor, 0, Object.class);
                }
                if (field.getType() == double.class) {
                    // Only double fields keep an unboxed value. Other types take Object and are
                    // cast or unboxed on invoke, so a mismatched value fails at call time.
                    accessor = accessor.asType(setNumberType);
                } else {
                    accessor = accessor.asType(setObjectType);
                }
            } catch (final IllegalAccessException ex) {
            }
        }
        return accessor;
    }

    public static MethodHandle makeSetter(final Class< ? > thisClass, final String name) {
        return makeSetter(thisClass, name, name);
    }

    public static void newProperty(final PropertyMap map, final Class< ? > thisClass, final String name, final String alias, final int flags) {
        final Field field = getField(thisClass, name);
        if (field != null) {
            try {
                final int mods = field.getModifiers();
                final boolean isFinal = Modifier.isFinal(mods);
                final MethodHandle getter = LOOKUP.unreflectGetter(field);
                // A null setter passes through to the property map as a read-only property.
                final MethodHandle setter = isFinal ? null : LOOKUP.unreflectSetter(field);
                newProperty(map, alias, flags, getter, setter);
            } catch (final IllegalAccessException ex) {
            }
        }
    }

    public static void newProperty(final PropertyMap map, final Class< ? > thisClass, final String name, final int flags) {
        newProperty(map, thisClass, name, name, flags);
    }

    public static void newProperty(final PropertyMap map, final String alias, final int flags, final MethodHandle getter, final MethodHandle setter) {
        MethodHandle filteredGetter = getter;
        MethodHandle filteredSetter = setter;

        // accessors without a receiver (static fields) get a dummy receiver argument
        switch (getter.type().parameterCount()) {
        case 0:
            filteredGetter = MethodHandles.dropArguments(getter, 0, Object.class);
            // A null setter is allowed here, but the getter must be non-null because its type is
            // read above.
            if(setter != null) {
                filteredSetter = MethodHandles.dropArguments(setter, 0, Object.class);
            }
            break;
        case 1:
            break;
        default:
            throw new IllegalArgumentException("getter/setter has wrong arguments");
        }

       // Registered under alias, not the field name, so a script property can expose a differently
       // named Java field.
       map.newProperty(alias, flags, filteredGetter, filteredSetter);
    }

    /**
     * Runs in textual order with the other static fields, so LOOKUP (declared above) is already
     * set when TONUMBERMETHODHANDLE is built from it. If ScriptRuntime has no public
     * toNumber(Object), TONUMBERMETHOD is null.
     */
    public static final Method TONUMBERMETHOD = Linker.getMethod(ScriptRuntime.class, "toNumber", Object.class);
    public static final MethodHandle TONUMBERMETHODHANDLE = Linker.getMethodHandle(TONUMBERMETHOD);
}
