package com.oracle.nashorn.compat;

import com.oracle.nashorn.runtime.NativeJavaClass;
import com.oracle.nashorn.runtime.ScriptRuntime;
import com.oracle.nashorn.runtime.Undefined;

import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;

/**
 * Shared runtime values and the conversion handles used to pass script values to Java methods.
 */
public final class ScriptRuntimeObjects {
    /** The undefined value. */
    public static final Undefined UNDEFINED = ScriptRuntime.UNDEFINED;

    /** Marker for a hole in an array literal. */
    public static final Object EMPTY = new Object() {
        @Override
        public String toString() {
            return "<empty>";
        }
    };

    /** {@code (Object)double}: ECMA ToNumber. */
    public static final MethodHandle TONUMBER = findConverter("toNumber", double.class);

    /** {@code (Object)float}: ToNumber narrowed to float. */
    public static final MethodHandle TOFLOAT = MethodHandles.explicitCastArguments(TONUMBER, MethodType.methodType(float.class, Object.class));

    /** {@code (Object)boolean}: ECMA ToBoolean. */
    public static final MethodHandle TOBOOLEAN = findConverter("toBoolean", boolean.class);

    /** {@code (Object)long}: ToNumber truncated to long. */
    public static final MethodHandle TOLONG = findConverter("toLong", long.class);

    /** {@code (Object)int}: ToNumber truncated to int. */
    public static final MethodHandle TOINTEGER = findConverter("toInteger", int.class);

    /** {@code (Object)String}: ECMA ToString. */
    public static final MethodHandle TOSTRING = findConverter("toString", String.class);

    /** {@code (Class, Object)Object}: implements a single-method interface with a script object. */
    public static final MethodHandle TOINTERFACE = findStatic(NativeJavaClass.class, "interfaceConstructor", MethodType.methodType(Object.class, Class.class, Object.class));

    private ScriptRuntimeObjects() {
    }

    private static MethodHandle findConverter(final String name, final Class<?> returnType) {
        return findStatic(ScriptRuntime.class, name, MethodType.methodType(returnType, Object.class));
    }

    private static MethodHandle findStatic(final Class<?> clazz, final String name, final MethodType type) {
        try {
            return MethodHandles.publicLookup().findStatic(clazz, name, type);
        } catch (final NoSuchMethodException | IllegalAccessException e) {
            throw new AssertionError(e);
        }
    }
}
