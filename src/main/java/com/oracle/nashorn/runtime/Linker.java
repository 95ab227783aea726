package com.oracle.nashorn.runtime;

import com.oracle.nashorn.compat.ScriptRuntimeObjects;

import java.lang.invoke.CallSite;
import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;
import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;

/**
 * Methods for linking Core Objects.
 *
 */
public final class Linker {
    // do not create me!
    private Linker() {
    }

    /**
     * The full-privilege lookup of this class can also unreflect caller-sensitive methods such as
     * Class.forName. Every helper below returns null, and never throws, when access is denied.
     */
    private final static MethodHandles.Lookup LOOKUP = MethodHandles.lookup();

    public final static MethodType getObjectType = MethodType.methodType(Object.class, Object.class);
    public final static MethodType setObjectType = MethodType.methodType(void.class, Object.class, Object.class);

    /**
     * Looked up while the class initializes; TONUMBERMETHODHANDLE depends on this being assigned
     * first.
     */
    public final static Method TONUMBERMETHOD = getMethod(ScriptRuntime.class, "toNumber",  Object.class);
    public final static MethodHandle TONUMBERMETHODHANDLE = getMethodHandle(TONUMBERMETHOD);

    /**
     * No-op setter used where writes must be silently ignored. Its shape matches setObjectType.
     */
    public static void emptySetter(final Object self, final Object value) {
        //empty
    }

    public final static MethodHandle EMPTY_SETTER = getMethodHandle(getMethod(Linker.class, "emptySetter", Object.class, Object.class));

    /**
     * Getter that always yields UNDEFINED, with shape matching getObjectType.
     */
    public static Object emptyGetter(final Object self) {
        return ScriptRuntimeObjects.UNDEFINED;
    }

    public final static MethodHandle EMPTY_GETTER = getMethodHandle(getMethod(Linker.class, "emptyGetter", Object.class));

    /**
     * Throws a TypeError for any access, whether it is a read or a write, using the strict
     * getter/setter poison message.
     */
    public static void typeErrorThrower(final Object self, final Object value) {
        ScriptRuntime.typeError(Context.getContext(), "strict.getter.setter.poison", ScriptRuntime.toString(self));
    }

    public final static MethodHandle TYPE_ERROR_THROWER = getMethodHandle(getMethod(Linker.class, "typeErrorThrower", Object.class, Object.class));

    /**
     * invokedynamic bootstrap. The caller's lookup is not used; call and flags are passed on to
     * the call site.
     */
    public static CallSite bootstrap(final MethodHandles.Lookup lookup, final String name, final MethodType type, final int call, final int flags) {
        return LinkerCallSite.newLinkerCallSite(type, name, call, flags);
    }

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
        return LinkerCallSite.newLinkerCallSite(type, name, LinkerCallSite.CallType.NEW.ordinal(), flags(0));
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
        return LinkerCallSite.newLinkerCallSite(type, name, LinkerCallSite.CallType.CALL.ordinal(), flags(LinkerCallSite.SCOPE));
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
        return LinkerCallSite.newLinkerCallSite(type, name, LinkerCallSite.CallType.GET.ordinal(), flags(0));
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
        return LinkerCallSite.newLinkerCallSite(type, name, LinkerCallSite.CallType.GETGLOBAL.ordinal(), flags(LinkerCallSite.SCOPE));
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
        return LinkerCallSite.newLinkerCallSite(type, name, LinkerCallSite.CallType.GETINDEX.ordinal(), flags(0));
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
        return LinkerCallSite.newLinkerCallSite(type, name, LinkerCallSite.CallType.SET.ordinal(), flags(0));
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
        return LinkerCallSite.newLinkerCallSite(type, name, LinkerCallSite.CallType.SETINDEX.ordinal(), flags(0));
    }

    /**
     * Add the strict flag to call-site flags when the current context runs in strict mode.
     */
    private static int flags(final int flags) {
        return Context.getContext()._strict ? flags | LinkerCallSite.STRICT : flags;
    }

    /**
     * Returns null if the public field is missing or access is denied. Callers must check for
     * null.
     */
    public static Field getField(final Class<?> thisClass, final String name) {
        Field field = null;
        try {
            field = thisClass.getField(name);
        } catch (final NoSuchFieldException ex) {
        } catch (final SecurityException ex) {
        }
        return field;
    }

    /**
     * Returns null if the public method is missing or access is denied. The static handle
     * constants below are built from this, so a lookup failure leaves them null.
     */
    public static Method getMethod(final Class<?> thisClass, final String name, final Class<?>... parametersTypes) {
        Method method = null;
        try {
            method = thisClass.getMethod(name, parametersTypes);
        } catch (final NoSuchMethodException ex) {
        } catch (final SecurityException ex) {
        }
        return method;
    }

    /**
     * A null method, or failed access, yields null rather than an exception.
     */
    public static MethodHandle getMethodHandle(final Method method) {
        MethodHandle methodHandle = null;
        try {
            methodHandle = method == null ? null : LOOKUP.unreflect(method);
        } catch (final IllegalAccessException ex) {
        }
        return methodHandle;
    }

    public static MethodHandle getMethodHandle(final Class<?> thisClass, final String name, final Class<?>... parametersTypes) {
        return getMethodHandle(getMethod(thisClass, name, parametersTypes));
    }

    public static MethodHandle getMethodHandle(final Constructor<?> constructor) {
        MethodHandle methodHandle = null;
        try {
            methodHandle = LOOKUP.unreflectConstructor(constructor);
        } catch (final IllegalAccessException ex) {
        }
        return methodHandle;
    }

    /**
     * Finds a static method on ScriptObject with the exact type, or null if it is absent or
     * inaccessible.
     */
    public static MethodHandle getScriptObjectMethod(final String name, final MethodType type) {
        try {
            return LOOKUP.findStatic(ScriptObject.class, name, type);
        } catch (NoSuchMethodException ex) {
        } catch (IllegalAccessException ex) {
        }
        return null;
    }

    /**
     * Same as getScriptObjectMethod, but for static methods on Undefined.
     */
    public static MethodHandle getUndefinedMethod(final String name, final MethodType type) {
        try {
            return LOOKUP.findStatic(Undefined.class, name, type);
        } catch (NoSuchMethodException ex) {
        } catch (IllegalAccessException ex) {
        }
        return null;
    }

    public static MethodHandle makeGetter(final Class<?> thisClass, final String name) {
        final Field field = getField(thisClass, name);
        return makeGetter(field);
    }

     public static MethodHandle makeGetter(final Field field) {
        MethodHandle accessor = null;
        if (field != null) {
            int modifiers = field.getModifiers();
            try {
               accessor = LOOKUP.unreflectGetter(field);
               if (Modifier.isStatic(modifiers)) {
                   // Static fields have no receiver, so an ignored Object is inserted at position
                   // 0. Afterwards static and instance getters share the shape (Object)Object.
                   accessor = MethodHandles.dropArguments(accessor, 0, Object.class);
               }
               // asType adapts the field type to Object, boxing primitives, so callers can always
               // use getObjectType.
               accessor = accessor.asType(getObjectType);
            } catch (final IllegalAccessException ex) {
            }
        }
        return accessor;
    }

    public static MethodHandle makeGetter(final Class<?> thisClass, final String name, final Class<?> type) {
        try {
            // findGetter only finds instance fields; static fields are not found here and give
            // null.
            return LOOKUP.findGetter(thisClass, name, type).asType(getObjectType);
        } catch (final NoSuchFieldException ex) {
        } catch (final IllegalAccessException ex) {
        }
        return null;
    }

    public static MethodHandle makeSetter(final Class<?> thisClass, final String name) {
        final Field field = getField(thisClass, name);
        return makeSetter(field);
    }

     public static MethodHandle makeSetter(final Field field) {
        MethodHandle accessor = null;
        if (field != null) {
            int modifiers = field.getModifiers();
            // Final fields never get a setter; null is returned before unreflectSetter is tried.
            if (Modifier.isFinal(modifiers)) {
                return null;
            }
            try {
               accessor = LOOKUP.unreflectSetter(field);
               if (Modifier.isStatic(modifiers)) {
                   // As in makeGetter, a static field setter gets an ignored leading holder,
                   // giving (Object, Object)void before the asType call.
                   accessor = MethodHandles.dropArguments(accessor, 0, Object.class);
               }
               accessor = accessor.asType(setObjectType);
            } catch (final IllegalAccessException ex) {
            }
        }
        return accessor;
    }
    public static MethodHandle makeSetter(final Class<?> thisClass, final String name, final Class<?> type) {
        try {
            // Instance fields only. A final field makes findSetter throw IllegalAccessException,
            // so null is returned.
            return LOOKUP.findSetter(thisClass, name, type).asType(setObjectType);
        } catch (final NoSuchFieldException ex) {
        } catch (final IllegalAccessException ex) {
        }
        return null;
    }

    /**
     * Registers the field under alias. The handles are not adapted to Object, so they keep their
     * exact field types.
     */
    public static void newProperty(final PropertyMap map, final Class<?> thisClass, final String name, final String alias, final int flags) {
        final Field field = getField(thisClass, name);
        if (field != null) {
            try {
                final int mods = field.getModifiers();
                final boolean isFinal = Modifier.isFinal(mods);
                MethodHandle getter = LOOKUP.unreflectGetter(field);
                // A final field gets a null setter, and the overload below passes null through
                // unchanged.
                final MethodHandle setter = isFinal ? null : LOOKUP.unreflectSetter(field);
                newProperty(map, alias, flags, getter, setter);
            } catch (final IllegalAccessException ex) {
            }
        }
    }

    public static void newProperty(final PropertyMap map, final Class<?> thisClass, final String name, final int flags) {
        newProperty(map, thisClass, name, name, flags);
    }

    public static void newProperty(final PropertyMap map, final String alias, final int flags, MethodHandle getter, MethodHandle setter) {
        // A getter with zero parameters is static; it and its setter get a leading Object holder
        // argument that is ignored, so every property accessor takes the holder first. Any other
        // count throws IllegalArgumentException.
        switch (getter.type().parameterCount()) {
        case 0:
            // static accessors: add an ignored holder argument
            getter = MethodHandles.dropArguments(getter, 0, Object.class);
            if (setter != null) {
                setter = MethodHandles.dropArguments(setter, 0, Object.class);
            }
            break;
        case 1:
            //nop, getter already takes the holder
            break;
        default:
            throw new IllegalArgumentException("getter/setter has wrong arguments");
        }
        map.newProperty(alias, flags, getter, setter);
    }
}
