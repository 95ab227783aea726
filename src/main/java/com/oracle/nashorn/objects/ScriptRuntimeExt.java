package com.oracle.nashorn.objects;

import com.oracle.nashorn.runtime.ScriptObject;
import com.oracle.nashorn.runtime.ScriptRuntime;
import com.oracle.nashorn.runtime.Undefined;

/**
 * Runtime helpers that need the built-in objects: called by name from generated code
 * (allocate, allocateArguments, newRegExp, apply, getObjectPrototype) and from the built-ins.
 */
public final class ScriptRuntimeExt {

    /**
     * Holds only static helpers, so no instance is ever made.
     */
    private ScriptRuntimeExt() {
    }

    /**
     * ECMA 9.9 ToObject: primitives are wrapped, null and undefined raise a TypeError.
     *
     * @param obj the value
     * @return the object
     */
    public static Object toObject(final Object obj) {
        // Null and undefined share one TypeError path, and the message argument is the value's own
        // string form.
        if (obj == null || obj instanceof Undefined) {
            typeError("not.an.object", ScriptRuntime.toString(obj));
        }
        // Only String, Number and Boolean are wrapped through the current global. Any other
        // object, script objects included, comes back unchanged.
        if (obj instanceof String || obj instanceof Number || obj instanceof Boolean) {
            return Global.instance().wrap(obj);
        }
        return obj;
    }

    /**
     * Throw a TypeError.
     *
     * @param key  message key
     * @param args message arguments
     */
    public static void typeError(final String key, final String... args) {
        ScriptRuntime.typeError(key, args);
    }

    /**
     * Throw a RangeError.
     *
     * @param key  message key
     * @param args message arguments
     */
    public static void rangeError(final String key, final String... args) {
        ScriptRuntime.rangeError(key, args);
    }

    /**
     * @return a new empty object inheriting from Object.prototype
     */
    public static ScriptObject newEmptyInstance() {
        // The prototype is read from the current global at each call, so objects made under
        // different globals get different prototypes.
        return new NativeObject(getObjectPrototype());
    }

    /**
     * @return the Object.prototype of the current global
     */
    public static ScriptObject getObjectPrototype() {
        return Global.instance().getObjectPrototype();
    }

    /**
     * Array literal with numeric elements.
     *
     * @param values the elements
     * @return a new array
     */
    public static Object allocate(final double[] values) {
        return new NativeArray(values);
    }

    /**
     * Array literal; holes arrive as undefined.
     *
     * @param values the elements
     * @return a new array
     */
    public static Object allocate(final Object[] values) {
        return new NativeArray(values);
    }

    /**
     * The {@code arguments} object of a variable-arity function.
     *
     * @param args   the arguments of the call
     * @param callee the function called
     * @param strict is the function strict
     * @return the arguments object
     */
    public static Object allocateArguments(final Object[] args, final Object callee, final boolean strict) {
        return new NativeArguments(args, callee);
    }

    /**
     * A regular expression literal.
     *
     * @param regexp the pattern
     * @param flags  the flags ({@code g}, {@code i}, {@code m}), or null for none
     * @return a new RegExp object
     */
    public static Object newRegExp(final String regexp, final String flags) {
        // A null flags argument is passed on as the empty string, so the global never receives
        // null for the flags.
        return Global.instance().newRegExp(regexp, flags == null ? "" : flags);
    }

    /**
     * Call of an arbitrary expression; a scope as receiver means the global.
     *
     * @param fn   the function
     * @param self the receiver (the base of a computed member call, else the caller's scope)
     * @param args the arguments
     * @return the result of the call
     */
    public static Object apply(final Object fn, final Object self, final Object[] args) {
        // Only a ScriptObject that reports itself as a scope is swapped for the current Global.
        // Any other receiver, null included, reaches the call unchanged.
        final Object thiz = self instanceof ScriptObject && ((ScriptObject)self).isScope() ? Global.instance() : self;
        return ScriptRuntime.apply(fn, thiz, args);
    }
}
