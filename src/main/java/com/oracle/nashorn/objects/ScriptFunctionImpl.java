package com.oracle.nashorn.objects;

import com.oracle.nashorn.runtime.Linker;
import com.oracle.nashorn.runtime.Property;
import com.oracle.nashorn.runtime.PropertyMap;
import com.oracle.nashorn.runtime.ScriptFunction;
import com.oracle.nashorn.runtime.ScriptObject;
import com.oracle.nashorn.runtime.Source;

import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodType;

/**
 * The concrete function object of scripts and built-ins: shares one map with the
 * {@code prototype}, {@code length} and {@code name} properties, inherits from
 * {@code Function.prototype} and gets a fresh {@code prototype} object of its own.
 */
public final class ScriptFunctionImpl extends ScriptFunction {

    /**
     * Constructor
     *
     * @param name         name of function
     * @param methodHandle handle to code method
     * @param scope        scope, or null for a built-in
     * @param source       source code of function
     * @param token        token
     * @param allocator    the allocator for instances, or null
     * @param allocatorMap property map passed to the allocator, or null
     * @param needsCallee  does the function take its callee
     */
    public ScriptFunctionImpl(final String name, final MethodHandle methodHandle, final ScriptObject scope, final Source source, final long token, final MethodHandle allocator, final PropertyMap allocatorMap, final boolean needsCallee) {
        // All functions share the map from functionMap(), so its properties must be in place
        // before super stores it.
        super(name, methodHandle, functionMap(), scope, source, token, allocator, allocatorMap, needsCallee);
        init();
    }

    /**
     * Constructor for a function without allocator and callee.
     *
     * @param name         name of function
     * @param methodHandle handle to code method
     * @param scope        scope, or null for a built-in
     * @param source       source code of function
     * @param token        token
     */
    public ScriptFunctionImpl(final String name, final MethodHandle methodHandle, final ScriptObject scope, final Source source, final long token) {
        super(name, methodHandle, functionMap(), scope, source, token, false);
        init();
    }

    private void init() {
        final Global global = Global.instance();
        // If no global or function prototype exists yet, this function gets no proto and no fresh
        // prototype object.
        if (global != null && global.getFunctionPrototype() != null) {
            setProto(global.getFunctionPrototype());
            // Each function gets its own prototype object, with a non-enumerable constructor
            // property pointing back to the function.
            final ScriptObject proto = new NativeObject(global.getObjectPrototype());
            proto.addProperty("constructor", Property.NOT_ENUMERABLE, this);
            prototype = proto;
        }
    }

    /**
     * The map every function starts with.
     */
    private static PropertyMap functionMap() {
        final PropertyMap map = PropertyMap.newMap(ScriptFunctionImpl.class);
        // The check and the add happen under the map's lock, so concurrent first calls add the
        // three properties only once.
        synchronized (map) {
            if (map.findProperty("prototype") == null) {
                // asType adapts the length getter to take Object and return Object.
                final MethodType getterType = MethodType.methodType(Object.class, Object.class);
                // Only prototype is writable; length and name get an empty setter and are neither
                // enumerable nor configurable.
                map.newProperty("prototype", Property.NOT_ENUMERABLE | Property.NOT_CONFIGURABLE, G$PROTOTYPE, S$PROTOTYPE)
                   .newProperty("length", Property.NOT_WRITABLE | Property.NOT_ENUMERABLE | Property.NOT_CONFIGURABLE, G$LENGTH.asType(getterType), Linker.EMPTY_SETTER)
                   .newProperty("name", Property.NOT_WRITABLE | Property.NOT_ENUMERABLE | Property.NOT_CONFIGURABLE, G$NAME, Linker.EMPTY_SETTER);
            }
        }
        return map;
    }

    @Override
    public boolean isStrict() {
        // Strictness comes from the context, not from the individual function.
        return getContext()._strict;
    }

    @Override
    protected ScriptObject newEmptyInstance() {
        return new NativeObject();
    }

    @Override
    protected ScriptObject getObjectPrototype() {
        return Global.instance().getObjectPrototype();
    }
}
