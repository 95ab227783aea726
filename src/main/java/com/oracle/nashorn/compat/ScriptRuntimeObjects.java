package com.oracle.nashorn.compat;

import com.oracle.nashorn.runtime.Linker;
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
        // Has no equals override, so the marker is matched by identity. toString only makes it
        // readable in output.
        @Override
        public String toString() {
            return "<empty>";
        }
    };

    /** {@code (Object)double}: ECMA ToNumber. */
    public static final MethodHandle TONUMBER = Linker.TONUMBERMETHODHANDLE;

    /** {@code (Object)float}: ToNumber narrowed to float. */
    public static final MethodHandle TOFLOAT = MethodHandles.explicitCastArguments(TONUMBER, MethodType.methodType(float.class, Object.class));

    /** {@code (Object)boolean}: ECMA ToBoolean. */
    public static final MethodHandle TOBOOLEAN = Linker.getMethodHandle(ScriptRuntime.class, "toBoolean", Object.class);

    /** {@code (Object)long}: ToNumber truncated to long. */
    public static final MethodHandle TOLONG = Linker.getMethodHandle(ScriptRuntime.class, "toLong", Object.class);

    /** {@code (Object)int}: ToNumber truncated to int. */
    public static final MethodHandle TOINTEGER = Linker.getMethodHandle(ScriptRuntime.class, "toInteger", Object.class);

    /** {@code (Object)String}: ECMA ToString. */
    public static final MethodHandle TOSTRING = Linker.getMethodHandle(ScriptRuntime.class, "toString", Object.class);

    /** {@code (Class, Object)Object}: implements a single-method interface with a script object. */
    public static final MethodHandle TOINTERFACE = Linker.getMethodHandle(NativeJavaClass.class, "interfaceConstructor", Class.class, Object.class);

    /**
     * Not instantiable; only the static constants are used.
     */
    private ScriptRuntimeObjects() {
    }
}
