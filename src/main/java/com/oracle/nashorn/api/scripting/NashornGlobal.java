package com.oracle.nashorn.api.scripting;

import com.oracle.nashorn.objects.Global;
import com.oracle.nashorn.runtime.ScriptFunction;
import com.oracle.nashorn.runtime.Context;
import com.oracle.nashorn.runtime.Linker;
import com.oracle.nashorn.runtime.Property;
import com.oracle.nashorn.runtime.PropertyMap;
import com.oracle.nashorn.runtime.ScriptRuntime;

import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;

import javax.script.ScriptContext;

/**
 * Runtime Global object used to implement script context scope objects.
 * We add support of missing property and missing function callbacks.
 *
 */
public class NashornGlobal extends Global {
    /**
     * Each thread sees its own ScriptContext, so setContext must run on the calling thread before
     * any property get or set.
     */
    private final ThreadLocal<ScriptContext> context = new ThreadLocal<>();
    /**
     * Callback for missing property in non-scope object case.
     */
    @SuppressWarnings("unused")
    public ScriptFunction __noSuchProperty__;

    /**
     * Callback for missing function in non-scope object case.
     */
    @SuppressWarnings("unused")
    public ScriptFunction __noSuchMethod__;

    /**
     * Constructor
     *
     * @param context engine context
     */
    public NashornGlobal(Context context) {
        super(context);
        final PropertyMap selfMap = getMap();

        //add __noSuchProperty__
        __noSuchProperty__ = ScriptFunction.makeFunction("__noSuchProperty__",
                                                   Linker.getMethodHandle(NashornGlobal.class, "__noSuchProperty__", Object.class, Object.class));
        Linker.newProperty(selfMap, NashornGlobal.class, "__noSuchProperty__", Property.NOT_ENUMERABLE | Property.NOT_CONFIGURABLE);
        //add __noSuchMethod__
        __noSuchMethod__ = ScriptFunction.makeFunction("__noSuchMethod__",
                                                 Linker.getMethodHandle(NashornGlobal.class, "__noSuchMethod__", Object.class, Object.class, Object[].class));
        Linker.newProperty(selfMap, NashornGlobal.class, "__noSuchMethod__", Property.NOT_ENUMERABLE | Property.NOT_CONFIGURABLE);
    }

    void setContext(ScriptContext ctxt) {
        context.set(ctxt);
    }

    /**
     * Fallback getter used when property access does not find any property.
     *
     * @param self closure
     * @param name name of property
     *
     * @return the property value from the script context, or undefined
     */
    public static Object __noSuchProperty__(final Object self, final Object name) {
        // Only names on a NashornGlobal are looked up. Non-string keys, such as numbers, give
        // undefined.
        if (self instanceof NashornGlobal && name instanceof String) {
            return ((NashornGlobal)self).getProperty((String) name);
        }
        return ScriptRuntime.UNDEFINED;
    }

    /**
     * Fallback function to be used when function call does not find any function.
     *
     * @param self closure
     * @param name name of function
     * @param args arguments of the call
     *
     * @return the result of the call, or undefined
     */
    public static Object __noSuchMethod__(final Object self, final Object name, final Object... args) {
        if (self instanceof NashornGlobal && name instanceof String) {
            Object value = ((NashornGlobal)self).getProperty((String) name);
            // Only public static methods become callable. Any other Method is left as is and ends
            // in the not-a-function type error.
            if (value instanceof Method) {
                final Method method = (Method)value;
                final int mods = method.getModifiers();
                if (Modifier.isStatic(mods) && Modifier.isPublic(mods)) {
                    value = MethodHandles.dropArguments(Linker.getMethodHandle((Method)value), 0, Object.class);
                }
            }
            // A handle, whether stored directly or converted from a Method, is wrapped so it can
            // be applied like a script function.
            if (value instanceof MethodHandle) {
                value = ScriptFunction.makeFunction(name.toString(), (MethodHandle) value);
            }
            if (value instanceof ScriptFunction) {
                return ScriptRuntime.apply(value, self, args);
            }
            ScriptRuntime.typeError("not.a.function", ScriptRuntime.toString(name));
        }
        return ScriptRuntime.UNDEFINED;
    }

    /**
     * Delegate property get to ScriptContext.
     *
     * @param key property key
     * @return property value
     */
    public Object getProperty(String key) {
        ScriptContext ctxt = context.get();
        // With assertions disabled, a missing context fails with a NullPointerException on the
        // next line instead.
        assert ctxt != null : "ScriptContext is null";
        // getAttributesScope returns -1 when no scope holds the key.
        final int scope = ctxt.getAttributesScope(key);
        if (scope != -1) {
            return ctxt.getAttribute(key, scope);
        } else {
            // An unknown name is reported as a reference error rather than quietly read as
            // undefined.
            ScriptRuntime.referenceError("not.defined", key);
        }
        return ScriptRuntime.UNDEFINED;
    }

    /**
     * A name the global lacks is read from the ScriptContext; undefined if that lacks it too.
     *
     * @param key property key
     * @return property value
     */
    @Override
    public Object get(final Object key) {
        final ScriptContext ctxt = context.get();
        return has(key) || ctxt == null || ctxt.getAttributesScope(ScriptRuntime.toString(key)) == -1 ? super.get(key) : getProperty(ScriptRuntime.toString(key));
    }

    /**
     * Delegate property set to ScriptContext.
     *
     * @param key property key
     * @param value property value
     */
    public void setProperty(String key, Object value) {
        ScriptContext ctxt = context.get();
        assert ctxt != null : "ScriptContext is null";
        // Existing names are updated in the scope where they are found, so a global-scope binding
        // is not shadowed by a new engine-scope copy. New names always go to ENGINE_SCOPE.
        int scope = ctxt.getAttributesScope(key);
        if (scope == -1) {
            scope = ScriptContext.ENGINE_SCOPE;
        }
        ctxt.setAttribute(key, value, scope);
    }
}
