package com.oracle.nashorn.runtime;

import com.oracle.nashorn.compat.ScriptRuntimeObjects;
import com.oracle.nashorn.objects.NativeArray;
import com.oracle.nashorn.runtime.arrays.ArrayData;
import com.oracle.nashorn.runtime.arrays.ArrayIndex;

import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;
import java.lang.invoke.SwitchPoint;
import java.util.AbstractMap;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

/**
 * This is the abstract super class that gives {@link ScriptObject}s their
 * nature.
 *
 * A ScriptObject dynamic runtime behavior is represented by {@link PropertyMap}s.
 *
 * Properties can be added, deleted and modified or frozen, upon which the property map
 * of the ScriptObject is replaced.
 */
public abstract class ScriptObject extends PropertyListenerManager implements Map<Object, Object> {

    /** __noSuchMethod__ is invoked if a method is not found */
    public static final String NO_SUCH_METHOD_NAME = "__noSuchMethod__";

    /** __noSuchProperty__ is invoked if a property is not found */
    public static final String NO_SUCH_PROPERTY_NAME = "__noSuchProperty__";

    /** Method handle to the getter function that binds to this object's prototype. */
    private static final MethodHandle PROTO_GETTER = Linker.getMethodHandle(ScriptObject.class, "getProto");

    /** Method handle to the setter function that binds to this object's prototype. */
    private static final MethodHandle PROTO_SETTER = Linker.getMethodHandle(ScriptObject.class, "setProtoCheck", Object.class);

    /** Reserved name: __proto__ */
    public final static String PROTO_NAME = "__proto__";

    /** Flag for objects used as scopes */
    public static final int IS_SCOPE = 1 << 1;

    /** Spill growth rate - by how many elements does {@link #spill} grow when needed */
    public static final int SPILL_RATE = 8;

    /** Number of script objects created, counted in debug mode */
    public static int count;

    /** Number of objects flagged as scopes, counted in debug mode */
    public static int scopeCount;

    /** Owner PropertyMap. */
    private PropertyMap map;

    /** Flags for this object */
    private int flags;

    /** Area were distinct objects are stored, overflow area for properties */
    public Object[] spill;

    public Object embed0;
    public Object embed1;
    public Object embed2;
    public Object embed3;

    /**
     * Constructor
     */
    public ScriptObject() {
        this(null);
    }

    /**
     * Create a new ScriptObject with a given property map
     * @param map the property map, or null for a new map for this class
     */
    public ScriptObject(final PropertyMap map) {
        if (Context.DEBUG) {
            ScriptObject.count++;
        }

        // A null map gets a fresh map for the concrete class.
        setMap(map == null ? PropertyMap.newMap(getClass()) : map);
        flags = 0;
        spill = null;

    }

    /**
     * Merge the properties of the current PropertyMap into an additional map
     *
     * @param newMap the new map to add
     * */
    public void mergeMap(final PropertyMap newMap) {
        // Copies each property missing from newMap, with accessors bound to this object so they
        // keep reading and writing this object's storage after the move.
        for (final Property property : getMap().getProperties()) {
            final String key = property.getKey();

            if (newMap.findProperty(key) == null) {
                //property not there in new map, move it over
                if (property.hasAccessors()) {
                    newMap.newProperty(key,
                            property.getFlags(),
                            bindToThis(property.getGetterFunction()),
                            bindToThis(property.getSetterFunction()));
                } else {
                    newMap.newProperty(key,
                            property.getFlags(),
                            bindToThis(property.getGetter()),
                            bindToThis(property.getSetter()));
                }
            }
        }

        // Afterwards this object keeps only its prototype, under a fresh empty map for its class.
        setMap(PropertyMap.newMap(getClass()).setProto(getProto()));
    }

    private MethodHandle bindToThis(final MethodHandle accessor) {
        return bindTo(accessor, this);
    }

    private ScriptFunction bindToThis(final ScriptFunction accessor) {
        if (accessor == null) {
            return null;
        }
        // Rebinds the function in place. The same ScriptFunction instance is changed and returned.
        MethodHandle methodHandle = accessor.getInvokeHandle();
        methodHandle = bindTo(methodHandle, this);
        accessor.setInvokeHandle(methodHandle);

        return accessor;
    }

    private static MethodHandle bindTo(final MethodHandle methodHandle, final Object receiver) {
        // Binds the receiver, then adds an ignored leading Object parameter. The handle keeps its
        // (receiver, ...) shape, but always acts on the bound object.
        return MethodHandles.dropArguments(methodHandle.bindTo(receiver), 0, Object.class);
    }

    /**
     * Return an iterator for property keys in objects. The iteration contains all the
     * property keys
     *
     * @return {@link Iterator}
     */
    public Iterator<Object> propertyIterator() {
        return new ObjectIterator(this, false);
    }

    /**
     * Return an iterator for property values in objects. The iteration contains all the
     * property values, but no keys
     *
     * @return {@link Iterator}
     */
    public Iterator<Object> valueIterator() {
        return new ObjectIterator(this, true);
    }

    /**
     * Return the {@link FindProperty} representing a lookup
     *
     * @param key        key
     * @param deep       search hierarchy
     *
     * @return the found property or null if it does not exist
     */
    public final FindProperty findProperty(final String key, final boolean deep) {
        int depth = 0;

        // depth counts prototype hops. 0 means the property is own. The FindProperty records both
        // the start object and the holder.
        for (ScriptObject self = this; self != null; self = self.getProto()) {
            final PropertyMap selfMap = self.getMap();
            final Property    property = selfMap.findProperty(key);

            if (property != null) {
                return new FindProperty(this, self, selfMap, property, depth);
            } else if (!deep) {
                return null;
            }

            depth++;
        }

        return null;
    }

    /**
     * Add a new property to the object. Object must not have a property with the same key, no checking is done.
     *
     * @param key               key
     * @param propertyFlags     property flags
     * @param getter            explicit getter
     * @param setter            explicit setter
     *
     * @return new property
     */
    public final Property addProperty(final String key, final int propertyFlags, final MethodHandle getter, final MethodHandle setter) {
        return addProperty(new Property.AccessorProperty(key, propertyFlags, getter, setter));
    }

    /**
     * Add a new property to the object, using ScriptFunction type accessors. Object must not have a property with the same key, no checking is done.
     *
     * @param key               key
     * @param propertyFlags     property flags
     * @param getter            explicit getter
     * @param setter            explicit setter
     *
     * @return new property
     */
    public final Property addProperty(final String key, final int propertyFlags, final ScriptFunction getter, final ScriptFunction setter) {
        return addProperty(new Property.UserAccessors(key, propertyFlags, getter, setter));
    }

    /**
     * Add a new property to the object. Object must not have a property with the same key, no checking is done.
     *
     * Property always represents a slot
     *
     * @param key               key
     * @param propertyFlags     property flags
     * @param value             value of the added property
     *
     * @return new property
     */
    public final Property addProperty(final String key, final int propertyFlags, final Object value) {
        // Adds the slot first, then stores through the filtered setter, so function values trigger
        // checkFunction.
        final MethodHandle setter = addSpill(key, propertyFlags);
        try {
            setter.invokeExact((Object)this, value);
        } catch(final Throwable t) {
            throwJSException(t);
        }

        // Re-reads the map, which returns the winning property if a concurrent add took the key.
        return getMap().findProperty(key);
    }

    /**
     * Add a new property to the object. Object must not have a property with the same key, no checking is done.
     *
     * @param newProperty Property to add.
     *
     * @return the Property object
     */
    public final Property addProperty(final Property newProperty) {
        PropertyMap oldMap = getMap();

        // Maps are not changed in place. A new map is published by compare-and-set, and the loop
        // retries if another thread replaced it.
        for (;;) {
            final PropertyMap newMap = oldMap.addProperty(newProperty);
            if (compareAndSetMap(oldMap, newMap)) {
                return newProperty;
            }
            oldMap = getMap();
            // Someone added conflicting property while we were trying to do the same? If so, return it.
            final Property oldProperty = oldMap.findProperty(newProperty.getKey());
            // If the key was added concurrently, the existing property is returned instead of
            // adding a duplicate.
            if (oldProperty != null) {
                return oldProperty;
            }
        }
    }

    /**
     * Explicitly set undefined on a property slot
     * @param property a property that is already initialized for this script object
     */
    private void erasePropertyValue(final Property property) {
        //clear the slot with undefined, unless we have user accessors
        if (!(property instanceof Property.UserAccessors)) {
            // Writes undefined so the old value is not held in a slot that is about to be
            // unmapped. Any failure is ignored.
            try {
                property.getSetter().invokeExact((Object)this, (Object)ScriptRuntimeObjects.UNDEFINED);
            } catch (final Throwable ignored) {
                 //swallow - if it's not there, we didn't need to erase it
                if (Context.DEBUG) {
                    ignored.printStackTrace();
                }
            }
        }
    }

    /**
     * Delete a property from the object.
     *
     * @param property Property to delete.
     *
     * @see FindProperty
     *
     * @return true if property was successfully found and deleted.
     */
    public final boolean deleteProperty(final Property property) {
        // The value is erased even when the delete below fails, in which case deleteProperty
        // returns false.
        erasePropertyValue(property);

        PropertyMap oldMap = getMap();
        for (;;) {
            final PropertyMap newMap = oldMap.deleteProperty(property);
            // A null map from deleteProperty means the property is not in this map.
            if (newMap == null) {
                return false;
            }

            if (compareAndSetMap(oldMap, newMap)) {
                return true;
            }
            oldMap = getMap();
        }
    }

    /**
     * Replace a property with another one.
     *
     * @param oldProperty       to replace (must exist in the map)
     * @param propertyFlags     new property flags
     * @param getter            new property getter or null if inapplicable
     * @param setter            new property setter or null if inapplicable
     *
     * @return the new Property
     */
    public final Property modifyProperty(final Property oldProperty, final int propertyFlags, final MethodHandle getter, final MethodHandle setter) {
        final Property newProperty = new Property.AccessorProperty(oldProperty.getKey(), propertyFlags, getter, setter);
        // The slot is cleared before the replacement property is installed, so the old storage
        // does not keep its value.
        erasePropertyValue(oldProperty);
        notifyPropertyModified(this, oldProperty, newProperty);
        return modifyProperty(oldProperty, newProperty);
    }

    /**
     * Replace a property with another one.
     *
     * @param oldProperty       to replace (must exist in the map)
     * @param propertyFlags     new property flags
     * @param getter            new property getter or null if inapplicable
     * @param setter            new property setter or null if inapplicable
     *
     * @return the new Property
     */
    public final Property modifyProperty(final Property oldProperty, final int propertyFlags, final ScriptFunction getter, final ScriptFunction setter) {
        final Property newProperty = new Property.UserAccessors(oldProperty.getKey(), propertyFlags, getter, setter);
        erasePropertyValue(oldProperty);
        notifyPropertyModified(this, oldProperty, newProperty);
        return modifyProperty(oldProperty, newProperty);
    }

    /**
     * Replace a property with another one. This version reuses the old property's
     * getters and setters, that is, it only resets the flags.
     *
     * @param oldProperty   to replace (must exist in the map)
     * @param propertyFlags new property flags
     *
     * @return the new Property
     */
    public final Property modifyProperty(final Property oldProperty, final int propertyFlags) {
        final Property newProperty = oldProperty.cloneProperty();
        newProperty.setFlags(propertyFlags);
        return modifyProperty(oldProperty, newProperty);
    }

    /**
     * Replace a property with another one.
     *
     * @param oldProperty   to replace (must exist in the map)
     * @param newProperty   new property
     *
     * @return the new Property
     */
    public final Property modifyProperty(final Property oldProperty, final Property newProperty) {
        PropertyMap oldMap = getMap();

        // A concurrent replacement that installed an equal property counts as success. Otherwise
        // the loop retries against the fresh map.
        for (;;) {
            final PropertyMap newMap = oldMap.replaceProperty(oldProperty, newProperty);
            if (compareAndSetMap(oldMap, newMap)) {
                return newProperty;
            }
            oldMap = getMap();
            // Someone replaced conflicting property while we were trying to do the same? If so, return it.
            final Property oldPropertyLookup = oldMap.findProperty(oldProperty.getKey());
            if (oldPropertyLookup != null && oldPropertyLookup.equals(newProperty)) {
                return oldPropertyLookup;
            }
        }
    }

    /**
     * Set the user accessor functions for this object for a property with the given key. A property with the given key must already be defined on this object before any
     * accessor is assigned to it
     *
     * @param key    the property key
     * @param getter the property getter
     * @param setter the property setter
     */
    public void setUserAccessors(final String key, final ScriptFunction getter, final ScriptFunction setter) {
        final Property oldProperty = getMap().findProperty(key);

        // do nothing if there's no property
        if (oldProperty != null) {
            final Property.UserAccessors newProperty = new Property.UserAccessors(oldProperty.getKey(), oldProperty.getFlags(), getter, setter);

            modifyProperty(oldProperty, newProperty);
        }
    }

    /**
     * Get the value of a found property
     *
     * @param find the lookup result
     * @return the value of this property, or undefined if it has no getter
     */
    protected Object getValue(final FindProperty find) {
        final MethodHandle getter = find.getGetter();

        if (getter != null) {
            try {
                // Getters receive the holder from the prototype chain, not necessarily this
                // object.
                return getter.invokeExact((Object)find.getPrototype());
            } catch (final Throwable t) {
                throwJSException(t);
            }
        }

        return ScriptRuntimeObjects.UNDEFINED;
    }

    /**
     * Return the function to invoke for a property. If the property is a user
     * accessor property, it will have a getter function and this will be
     * invoked. Otherwise, the property contains the function object itself
     * @param find FindProperty lookup result
     * @param callSite Dynamic call site where we want to make the invocation
     * @param bindName Name we want to use to bind "this" in case we have ScriptFunction
     * @return Method handle for function
     */
    protected MethodHandle getCallMethodHandle(final FindProperty find, final LinkerCallSite callSite, final String bindName) {
        final Object value = getValue(find);
        return getCallMethodHandle(value, callSite, bindName);
    }

    /**
     * Return the method handle to invoke for a value, if it is a ScriptFunction
     * @param value Receiver value
     * @param callSite Dynamic call site where we want to make the invocation
     * @param bindName Name inserted as the second argument, if not null
     * @return Method handle for function, or null if value is not a function
     */
    protected MethodHandle getCallMethodHandle(final Object value, final LinkerCallSite callSite, final String bindName) {
        MethodHandle methodHandle = null;

        if (value instanceof ScriptFunction) {
            final ScriptFunction function = (ScriptFunction)value;
            methodHandle = function.getInvokeHandle();

            final MethodType callType = callSite.type();
            if (bindName != null) {
                // The name is inserted at position 1, right after the receiver. __noSuchMethod__
                // and __noSuchProperty__ handlers receive it this way.
                methodHandle = MethodHandles.insertArguments(methodHandle, 1, bindName);
            }
            methodHandle = pairArguments(methodHandle, callType);
            // After arity is paired, asType adjusts the remaining types to the call site.
            methodHandle = methodHandle.asType(callType);
        }

        return methodHandle;
    }

    /**
     * Get the value of a property of this object
     * @param property	the property
     * @return the property value
     */
    public Object getWithProperty(final Property property) {
        final FindProperty find = new FindProperty(this, this, getMap(), property, 0);
        return getValue(find);
    }

    /**
     * Convert a key to a string. Overhead here as string presentation
     * of a number is somewhat costly
     * @param key property key
     * @return string version of key
     */
    protected final String convertKey(final Object key) {
        if (key instanceof String) {
            return (String)key;
        }
        return ScriptRuntime.toString(key);
    }

    /**
     * Look up a property in the prototype chain. If not found in the prototype chain either, return UNDEFINED.
     *
     * @param key        key
     *
     * @return the value of the property, or undefined if no property was found
     */
    @Override
    public Object get(final Object key) {
        if (hasArrayValue(key)) {
            return getArrayValue(key);
        }
        final String propName = convertKey(key);
        // Own lookup only, then recursion into the proto. Each level converts and looks up the key
        // itself.
        final FindProperty find = findProperty(propName, false);

        if (find != null) {
            return getValue(find);
        }

        final ScriptObject proto = getProto();

        if (proto != null) {
            return proto.get(propName);
        }

        return ScriptRuntimeObjects.UNDEFINED;
    }

    /**
     * Get a value as a double.
     * @param key property key
     * @return property value as a double
     */
    public double getDouble(final double key) {
        return getDouble(ScriptRuntime.toObject(key));
    }

    /**
     * Get a value as a double.
     * @param key property key
     * @return property value as a double
     */
    public double getDouble(final int key) {
        return getDouble(ScriptRuntime.toObject(key));
    }

    /**
     * Get a value as a double.
     * @param key property key
     * @return property value as a double
     */
    public double getDouble(final long key) {
        return getDouble(ScriptRuntime.toObject(key));
    }

    /**
     * Get a value as a double.
     * @param key property key
     * @return property value as a double
     */
    public double getDouble(final Object key) {
        return ScriptRuntime.toNumber(get(key));
    }

    /**
     * Get a value as a long
     * @param key property key
     * @return property value as a long
     */
    public long getLong(final double key) {
        return getLong(ScriptRuntime.toObject(key));
    }

    /**
     * Get a value as a long
     * @param key property key
     * @return property value as a long
     */
    public long getLong(final int key) {
        return getLong(ScriptRuntime.toObject(key));
    }

    /**
     * Get a value as a long
     * @param key property key
     * @return property value as a long
     */
    public long getLong(final long key) {
        return getLong(ScriptRuntime.toObject(key));
    }

    /**
     * Get a value as a long
     * @param key property key
     * @return property value as a long
     */
    public long getLong(final Object key) {
        return ScriptRuntime.toLong(get(key));
    }

    /**
     * Get a value as an int
     * @param key property key
     * @return property value as an int
     */
    public int getInt(final double key) {
        return getInt(ScriptRuntime.toObject(key));
    }

    /**
     * Get a value as an int
     * @param key property key
     * @return property value as an int
     */
    public int getInt(final int key) {
        return getInt(ScriptRuntime.toObject(key));
    }

    /**
     * Get a value as an int
     * @param key property key
     * @return property value as an int
     */
    public int getInt(final long key) {
        return getInt(ScriptRuntime.toObject(key));
    }

    /**
     * Get a value as an int
     * @param key property key
     * @return property value as an int
     */
    public int getInt(final Object key) {
        return ScriptRuntime.toInt32(get(key));
    }

    /**
     * Get a value by a double key.
     * @param key property key
     * @return property value
     */
    public Object get(final double key) {
        return get(ScriptRuntime.toObject(key));
    }

    /**
     * Get a value by an int key.
     * @param key property key
     * @return property value
     */
    public Object get(final int key) {
        return get(ScriptRuntime.toObject(key));
    }

    /**
     * Get a value by a long key.
     * @param key property key
     * @return property value
     */
    public Object get(final long key) {
        return get(ScriptRuntime.toObject(key));
    }

    public Object getArgument(final long key) {
        return get(key);
    }

    /**
     * Checks if this object has a property by the name key, without walking up the proto chain
     *
     * @param key        key
     * @return true if this object has the property itself
     */
    public boolean hasOwnProperty(final Object key) {
        if (hasArrayValue(key)) {
            return true;
        }
        final String propName = convertKey(key);
        return findProperty(propName, false) != null;
    }

    /**
     * Checks if this object has a property by the name key, possibly walking up the proto chain
     *
     * @param key        key
     * @return true if the property was found
     */
    public boolean has(final Object key) {
        if (hasArrayValue(key)) {
            return true;
        }
        final String propName = convertKey(key);
        final FindProperty find = findProperty(propName, false);

        if (find != null) {
            return true;
        }

        final ScriptObject proto = getProto();

        if (proto != null) {
            // The original key is passed on, so every prototype converts it again.
            return proto.has(key);
        }

        return false;
    }

    /**
     * Check if this object has a property with the given integer value
     * @param key val
     * @return true if it has
     */
    public boolean has(final int key) {
        return has((long)key);
    }

    /**
     * Check if this object has a property with the given long value
     * @param key val
     * @return true if it has
     */
    public boolean has(final long key) {
        return has(ScriptRuntime.toObject(key));
    }

    /**
     * Set a property value
     *
     * @param key    the key
     * @param value  the value
     * @param strict are we in strict mode
     */
    public void set(final Object key, final Object value, final boolean strict) {
        if (setArrayValue(key, value, strict)) {
            return;
        }
        final String propName = convertKey(key);

        // The deep lookup finds setters or read-only flags inherited from prototypes.
        FindProperty find = findProperty(propName, true);

        // Inherited data properties are shadowed by a new own property. Only user accessors found
        // on a prototype are invoked.
        if (find != null && find.isPrototype() && !(find.getProperty() instanceof Property.UserAccessors)) {
            find = null;
        }

        if (find == null) {
            // A non-extensible object ignores new keys. Strict mode turns this into a TypeError.
            if (!isExtensible()) {
                if (strict) {
                    ScriptRuntime.typeError(getContext(), "not.extensible", ScriptRuntime.toString(key));
                }
                return;
            }
            final MethodHandle setter = addSpill(propName);
            try {
                setter.invokeExact((Object)this, value);
                return;
            } catch (final Throwable t) {
                throwJSException(t);
            }
        } else {
            // Read-only properties, own or inherited, reject the write. Strict mode throws.
            if (!find.isWritable()) {
                if (strict) {
                    ScriptRuntime.typeError(getContext(), "not.writable", ScriptRuntime.toString(key));
                }
                return;
            }

            final MethodHandle setter = find.getSetter();

            // An accessor without a setter cannot be written. This throws even in non-strict mode.
            if (setter == null && find.getProperty().hasAccessors()) {
                ScriptRuntime.typeError(getContext(), "property.has.no.setter", propName);
                return;
            }

            try {
                Object oldValue = null;

                // The old value is fetched only when no getter function would be run.
                if (!find.getProperty().hasGetterFunction()) {
                    oldValue = getValue(find); //fill old value
                }

                // Replacing or assigning a function invalidates cached self-calls of this key
                // before the store.
                if (oldValue instanceof ScriptFunction || value instanceof ScriptFunction) {
                    notifyPropertyValueChanged(this, find.getProperty(), oldValue, value);
                    getMap().invalidateSelfCallSwitchPoint(propName);
                }

                setter.invokeExact((Object)find.getPrototype(), value);
                return;
            } catch (final Throwable t) {
                throwJSException(t);
            }
        }

        ScriptRuntime.typeError(getContext(), "cant.set.property.of.undefined", propName, ScriptRuntime.toString(value));
    }

    /**
     * Set a property value
     *
     * @param key   key for property
     * @param value value of property
     */
    public final void set(final Object key, final Object value) {
        set(key, value, getContext()._strict);
    }

    /**
     * Set a property value
     *
     * @param key   key for property
     * @param value value of property
     */
    public final void set(final Object key, final double value) {
        set(key, value, getContext()._strict);
    }

    /**
     * Set a property value
     *
     * @param key   key for property
     * @param value value of property
     * @param strict are we in strict mode?
     */
    protected void set(final Object key, final double value, final boolean strict) {
        set(key, ScriptRuntime.toObject(value), strict);
    }

    /**
     * Set a property value
     *
     * @param key   key for property
     * @param value value of property
     * @param strict are we in strict mode?
     */
    public void set(final int key, final Object value, final boolean strict) {
        set(ScriptRuntime.toObject(key), value, strict);
    }

    /**
     * Set a property value
     *
     * @param key   key for property
     * @param value value of property
     * @param strict are we in strict mode?
     */
    public void set(final long key, final Object value, final boolean strict) {
        set(ScriptRuntime.toObject(key), value, strict);
    }

    /**
     * Set a property value
     *
     * @param key   key for property
     * @param value value of property
     */
    public final void set(final long key, final Object value) {
        set(key, value, getContext()._strict);
    }


    /**
     * Fast path for setting an indexed argument
     *
     * @param key   key
     * @param value the value
     */
    public void setArgument(final long key, final Object value) {
        set(key, value);
    }

    /**
     * Set a property value
     *
     * @param key    key
     * @param value  value of property
     * @param strict are we in strict mode?
     */
    public void set(final long key, final double value, final boolean strict) {
        set(ScriptRuntime.toObject(key), value, strict);
    }

    /**
     * Set a property value
     *
     * @param key   key
     * @param value value of property
     */
    public final void set(final long key, final double value) {
        set(key, value, getContext()._strict);
    }

    /**
     * Set a property value
     *
     * @param key   key
     * @param value value of property
     */
    public final void set(final int key, final double value) {
        set(key, value, getContext()._strict);
    }

    /**
     * Delete a property from this object
     *
     * @param key key
     * @param strict are we in strict mode?
     * @return true if the property is gone afterwards
     */
    public boolean delete(final Object key, final boolean strict) {
        if (hasArrayValue(key)) {
            return deleteArrayValue(key, strict);
        }
        final String propName = convertKey(key);
        final FindProperty find = findProperty(propName, false);

        // A missing own key counts as deleted. Inherited properties are not touched.
        if (find == null) {
            return true; //no such thing, already deleted!
        }

        // Variables declared in a scope cannot be deleted. Strict mode reports a SyntaxError.
        if (isScope() && find.isVar()) {
            if (strict) {
                ScriptRuntime.syntaxError(getContext(), "strict.cant.delete", ScriptRuntime.toString(propName));
            }

            return false;
        }

        if (!find.isConfigurable()) {
            if (strict) {
                ScriptRuntime.typeError(getContext(), "not.configurable", propName);
                return false;
            }

            return false;
        }

        final Property prop = find.getProperty();

        notifyPropertyDeleted(this, prop);

        // Invalidated before removal, so linked calls to the old function relink.
        getMap().invalidateSelfCallSwitchPoint(propName);
        deleteProperty(prop);

        return true;
    }

    /**
     * Delete a property from this object
     *
     * @param key key
     * @return true if the property is gone afterwards
     */
    public final boolean delete(final Object key) {
        return delete(key, getContext()._strict);
    }


    /**
     * Delete a property from this object, long version
     *
     * @param key property key
     * @param strict are we in strict mode?
     * @return true if the property is gone afterwards
     */
    public boolean delete(final long key, final boolean strict) {
        return delete(ScriptRuntime.toObject(key), strict);
    }

    /**
     * Delete a property from this object, long version
     *
     * @param key property key
     * @return true if the property is gone afterwards
     */
    public final boolean delete(final long key) {
        return delete(key, getContext()._strict);
    }

    /**
     * Get the {@link Context} for this {@code ScriptObject}.
     *
     * @return the Context
     */
    public final Context getContext() {
        return getMap().getContext();
    }

    /**
     * Get the property map for this {@code ScriptObject}.
     * @return the property map
     */
    public final PropertyMap getMap() {
        return map;
    }

    /**
     * Set the property map of this {@code ScriptObject}.
     *
     * @param map a new {@link PropertyMap}
     */
    protected final void setMap(final PropertyMap map) {
        this.map = map;
    }

    /**
     * Compare and set the property map of this {@code ScriptObject}.
     *
     * @param oldMap old map for comparison
     * @param newMap new map to set
     * @return true if the map was replaced
     */
    protected final synchronized boolean compareAndSetMap(final PropertyMap oldMap, final PropertyMap newMap) {
        // Compares by identity. synchronized makes the check and the swap atomic with other
        // compareAndSetMap calls, but setMap bypasses the lock.
        final boolean update = oldMap == this.map;

        if (update) {
            this.map = newMap;
        }

        return update;
    }

    /**
     * Get the __proto__ of this object.
     * @return the __proto__
     */
    public final ScriptObject getProto() {
        return getMap().getProto();
    }

    /**
     * Check if this ScriptObject's map is flagged as a prototype
     * @return true if the map is a prototype map
     */
    public final boolean isPrototype() {
        return getMap().isPrototype();
    }

    /**
     * Set the __proto__ of an object.
     *
     * @param proto object to set as __proto__ of this object.
     */
    public final void setProto(final ScriptObject proto) {
        PropertyMap oldMap = getMap();
        ScriptObject oldProto = getProto();

        for (;;) {
            // Setting the current prototype again does nothing.
            if (oldProto == proto) {
                return;
            }

            final PropertyMap newMap = oldMap.setProto(proto);
            if (compareAndSetMap(oldMap, newMap)) {
                // Only prototype maps register as property listeners of their own prototype, so
                // changes there reach objects that inherit from it.
                if (isPrototype()) {
                    if (oldProto != null) {
                        oldProto.removePropertyListener(this);
                    }
                    if (proto != null) {
                        proto.addPropertyListener(this);
                    }
                }
                return;
            }

            oldMap = getMap();
            oldProto = getProto();
        }
    }

    /**
     * __proto__ setter with conversion. Non-null values that are not script objects are
     * converted to objects; a TypeError is generated if that does not yield a script object
     * @param newProto new prototype
     */
    public final void setProtoCheck(final Object newProto) {
        // null clears the prototype. Other non-script values are converted by toObject, and
        // anything still not a ScriptObject is a TypeError.
        if (newProto == null || newProto instanceof ScriptObject) {
            setProto((ScriptObject)newProto);
        } else {
            final Context cx = getContext();
            final Object newProtoObject = ScriptRuntime.toObject(cx, newProto);
            if (newProtoObject instanceof ScriptObject) {
                setProto((ScriptObject)newProtoObject);
            } else {
                ScriptRuntime.typeError(cx, "cant.set.proto.to.non.object");
            }
        }
    }

    /**
     * Return all the own keys of this object.
     *
     * @param all True if to include non-enumerable keys.
     * @return Array of keys.
     */
    public Object[] getOwnKeys(final boolean all) {
        final List<Object> keys   = new ArrayList<>();
        addArrayKeys(keys, all);
        final PropertyMap selfMap = getMap();

        for (final Property property : selfMap.getProperties()) {
            if(all || property.isEnumerable()) {
               keys.add(property.getKey());
            }
        }

        return keys.toArray();
    }

    /**
     * Get class name for this ScriptObject.
     *
     * @return the class name
     */
    public String getClassName() {
        return "Object";
    }

    /**
     * ECMA 8.12.8 [[DefaultValue]]
     *
     * @param hint String, Number, or null for Number
     * @return default value for an object
     */
    public Object getDefaultValue(final Class<?> hint) {
        Class<?> typeHint = hint;

        // A null hint is handled as Number, as in [[DefaultValue]].
        if (typeHint == null) {
            typeHint = Number.class;
        }

        // The String hint tries toString before valueOf, and the Number hint reverses the order.
        // The first primitive result wins.
        if (typeHint == String.class) {
            final Object toString = get("toString");
            if (toString instanceof ScriptFunction) {
                final Object value = ScriptRuntime.apply((ScriptFunction)toString, this);
                if (ScriptRuntime.isPrimitive(value)) {
                    return value;
                }
            }

            final Object valueOf = get("valueOf");
            if (valueOf instanceof ScriptFunction) {
                final Object value = ScriptRuntime.apply((ScriptFunction)valueOf, this);
                if (ScriptRuntime.isPrimitive(value)) {
                    return value;
                }
            }

            ScriptRuntime.typeError(getContext(), "cannot.get.default.string");
        }

        if (typeHint == Number.class) {
            final Object valueOf = get("valueOf");
            if (valueOf instanceof ScriptFunction) {
                final Object value = ScriptRuntime.apply((ScriptFunction)valueOf, this);
                if (ScriptRuntime.isPrimitive(value)) {
                    return value;
                }
            }

            final Object toString = get("toString");
            if (toString instanceof ScriptFunction) {
                final Object value = ScriptRuntime.apply((ScriptFunction)toString, this);
                if (ScriptRuntime.isPrimitive(value)) {
                    return value;
                }
            }

            ScriptRuntime.typeError(getContext(), "cannot.get.default.number");
        }

        return ScriptRuntimeObjects.UNDEFINED;
    }

    /**
     ECMA 8.12.6 [[HasInstance]] (V)

     @param instance the candidate instance
     @return true if value is an instance of this object
    */
    public boolean isInstance(final ScriptObject instance) {
        return false;
    }

    /**
     * Make this script object non extensible
     *
     * @return the object after being made non-extensible
     */
    public ScriptObject preventExtensions() {
        PropertyMap oldMap = getMap();

        for (;;) {
            // The new map comes from a fresh getMap(), so a lost race still retries from the
            // current state.
            final PropertyMap newMap = getMap().preventExtensions();
            if (compareAndSetMap(oldMap, newMap)) {
                return this;
            }
            // somebody beat us to it, try again with their map
            oldMap = getMap();
        }
    }

    /**
     * Check if this object is extensible
     *
     * @return true if extensible
     */
    public boolean isExtensible() {
        return getMap().isExtensible();
    }

    /**
     * Seal this script object
     *
     * @return the sealed script object
     */
    public ScriptObject seal() {
        flags |= SEALED_ELEMENTS;
        PropertyMap oldMap = getMap();

        for (;;) {
            final PropertyMap newMap = getMap().seal();
            if (compareAndSetMap(oldMap, newMap)) {
                return this;
            }
            // somebody beat us to it, try again with their map
            oldMap = getMap();
        }
    }

    /**
     * Check whether this script object is sealed
     *
     * @return true if sealed
     */
    public boolean isSealed() {
        if (!elementsHave(SEALED_ELEMENTS)) {
            return false;
        }
        return getMap().isSealed();
    }

    /**
     * Freeze this script object
     *
     * @return the frozen script object
     */
    public ScriptObject freeze() {
        flags |= SEALED_ELEMENTS | FROZEN_ELEMENTS | LENGTH_NOT_WRITABLE;
        PropertyMap oldMap = getMap();
        for (;;) {
            final PropertyMap newMap = getMap().freeze();
            if (compareAndSetMap(oldMap, newMap)) {
                return this;
            }
            // somebody beat us to it, try again with their map
            oldMap = getMap();
        }
    }

    /**
     * Check whether the object is frozen
     *
     * @return true if frozen
     */
    public boolean isFrozen() {
        if (!elementsHave(FROZEN_ELEMENTS)) {
            return false;
        }
        return getMap().isFrozen();
    }

    /**
     * Flag this ScriptObject as one used for scopes
     */
    public void setIsScope() {
        if (Context.DEBUG) {
            scopeCount++;
        }

        // Only bit 1. The embed-use bits sit at 28 to 31 of the same field.
        flags |= IS_SCOPE;
    }

    /**
     * Check whether this ScriptObject is used as a scope
     *
     * @return true if used as scope, false otherwise
     */
    public boolean isScope() {
        return (flags & IS_SCOPE) != 0;
    }

    /**
     * Returns true if this object is the global scope object. By default returns false.
     *
     * @return true if this object is the global scope object.
     */
    public boolean isGlobalScope() {
        return false;
    }

    /**
     * Clear all entries
     */
    @Override
    public void clear() {
        // The keys are a snapshot that includes inherited ones. Deleting those from this object
        // has no effect.
        final Iterator<Object> itr = propertyIterator();
        while(itr.hasNext()) {
            delete(itr.next());
        }
    }

    /**
     * Check if a key exists, possibly going up the proto chain
     * @param key key to check
     * @return true if exists in this object or its prototypes
     */
    @Override
    public boolean containsKey(final Object key) {
        // Walks the prototype chain, unlike a plain Map.
        return has(key);
    }

    /**
     * Check if a value exists in this map
     * @param value value to check
     * @return true if it exists
     */
    @Override
    public boolean containsValue(final Object value) {
        final Iterator<Object> itr = valueIterator();
        while(itr.hasNext()) {
            // Values are compared with equals, called on the stored value.
            if(Objects.equals(itr.next(), value)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Get an unmodifiable snapshot of the entries of this map.
     * @return entrySet
     */
    @Override
    public Set<Map.Entry<Object, Object>> entrySet() {
        // A snapshot with inherited keys, each valued through get.
        final Iterator<Object> iter = propertyIterator();
        final Set<Map.Entry<Object, Object>> entries = new HashSet<>();
        while (iter.hasNext()) {
            final Object key = iter.next();
            entries.add(new AbstractMap.SimpleImmutableEntry<>(key, get(key)));
        }

        return Collections.unmodifiableSet(entries);
    }

    /**
     * Check if this map is empty
     * @return true if empty
     */
    @Override
    public boolean isEmpty() {
        return !propertyIterator().hasNext();
    }

    /**
     * Get the keys for this map.
     * @return key set
     */
    @Override
    public Set<Object> keySet() {
        final Iterator<Object> itr = propertyIterator();
        final Set<Object> keySet = new HashSet<>();
        while(itr.hasNext()) {
            keySet.add(itr.next());
        }
        return Collections.unmodifiableSet(keySet);
    }

    /**
     * Generic put - if property exists, it will be overwritten
     * @param key key to put in
     * @param value value to set
     * @return old value, or undefined if no value existed before
     */
    @Override
    public Object put(final Object key, final Object value) {
        // The old value may come from a prototype. A missing key yields undefined rather than
        // null.
        final Object oldValue = get(key);
        set(key, value);
        return oldValue;
    }

    @Override
    public void putAll(final Map<?, ?> otherMap) {
        for (final Map.Entry<?, ?> entry : otherMap.entrySet()) {
            set(entry.getKey(), entry.getValue());
        }
    }

    /**
     * Remove a property from this object
     * @param key property key
     * @return old value
     */
    @Override
    public Object remove(final Object key) {
        final Object oldValue = get(key);
        delete(key);
        return oldValue;
    }

    /**
     * Return the number of keys in this map.
     *
     * @return number of keys
     */
    @Override
    public int size() {
        // Counts own and inherited enumerable keys by walking the full snapshot, so the cost grows
        // with the number of keys.
        int n = 0;

        final Iterator<Object> iter = propertyIterator();
        while (iter.hasNext()) {
            n++;
            iter.next();
        }

        return n;
    }

    /**
     * Return the values of this map in an immutable list
     * @return all values in this map
     */
    @Override
    public Collection<Object> values() {
        final List<Object> values = new ArrayList<>(size());
        for (final Iterator<Object> iter = valueIterator(); iter.hasNext();) {
            values.add(iter.next());
        }
        return Collections.unmodifiableList(values);
    }

    /**
     * Lookup the appropriate link for the call type of a dynamic call site
     *
     * @param callSite the nashorn dynamic call site
     *
     * @return the link for the call site
     */
    public Link lookup(final LinkerCallSite callSite) {
        // Dispatches on the call-site kind. Any other kind is an internal error.
        switch (callSite.getCallType()) {
        case NEW:
            return findNewMethod(callSite);
        case CALL:
            return findCallMethod(callSite);
        case GETGLOBAL:
        case GET:
            return findGetMethod(callSite);
        case GETINDEX:
            return findGetIndexMethod(callSite);
        case SET:
            return findSetMethod(callSite);
        case SETINDEX:
            return findSetIndexMethod(callSite);
        default:
            throw new AssertionError("unknown call type " + callSite.getCallType());
        }
    }

    /**
     * Find the appropriate New method for an invoke dynamic call.
     *
     * @param callSite the nashorn call site
     *
     * @return Link to be invoked at call site.
     */
    protected Link findNewMethod(final LinkerCallSite callSite) {
        ScriptFunction function = null;
        MethodHandle constructor = null;

        if (this instanceof ScriptFunction) {
            function = (ScriptFunction)this;
            constructor = function.getConstructHandle();
            if (constructor == null) {
                ScriptRuntime.typeError(function.getContext(), "not.a.constructor", function.getName());
            }
        } else {
            ScriptRuntime.typeError(Context.getContext(), "not.a.function", ScriptRuntime.typeName(this));
        }

        final MethodType constructorType = constructor.type();
        // Parameter 0 of the constructor is the new object, and the rest are the call arguments.
        final Class<?>[] args = constructorType.dropParameterTypes(0, 1).parameterArray();
        MethodHandle allocator = ScriptFunction.ALLOCATE.bindTo(function);
        allocator = MethodHandles.dropArguments(allocator, 0, Object.class);
        MethodHandle constructorIn = MethodHandles.dropArguments(NEWFILTER, 2, args);
        // Runs the constructor first, then newFilter(result, allocation). An object returned by
        // the constructor replaces the allocated one.
        final MethodHandle filterResult = MethodHandles.foldArguments(constructorIn, constructor);
        // The call site's first argument is ignored and replaced by a fresh allocation from
        // ALLOCATE bound to this function.
        MethodHandle filterIn = MethodHandles.filterArguments(filterResult, 0, allocator);
        filterIn = pairArguments(filterIn, callSite.type());

        // The guard tests identity with this function, so any other callee relinks.
        return new Link(filterIn, null, Guard.testSelf(this));
    }

    /**
     * Wrapper for the result of a new expression - returns the result if it is a ScriptObject, otherwise the allocated object
     * @param result       Result of new constructor
     * @param allocation   The allocated object
     * @return the result a ScriptObject
     */
    public static Object newFilter(final Object result, final Object allocation) {
        return result instanceof ScriptObject ? result : allocation;
    }
    /**
     * Handle to newFilter(Object, Object), used by findNewMethod.
     */
    private static final MethodHandle NEWFILTER = Linker.getMethodHandle(ScriptObject.class, "newFilter", Object.class, Object.class);

    /**
     * Find the appropriate call method for an invoke dynamic call
     *
     * @param callSite the call site
     *
     * @return Link to be executed to perform call
     */
    protected Link findCallMethod(final LinkerCallSite callSite) {
        final String      name     = callSite.getName();
        final MethodType  callType = callSite.type();

        // Deep lookup: a method may come from the prototype chain.
        final FindProperty find = findProperty(name, true);
        if (find == null) {
            return noSuchMethod(callSite);
        }

        final boolean explicitGetter = find.getProperty().hasGetterFunction();

        // Explicit getters, and own properties on non-scope objects, are linked as "get, then
        // invoke". INVOKEHELPER collects every argument after the first into an array, so it is
        // sized as callType parameters minus 1.
        if (explicitGetter || find.isSelf() && !find.isScope()) {
            //getter
            final Link link = findGetMethod(callSite);
            final MethodHandle getter = link.getMethod();
            final MethodHandle invoker = ScriptFunction.INVOKEHELPER.asCollector(Object[].class, callType.parameterCount() - 1);
            return new Link(MethodHandles.foldArguments(invoker, getter), link.getSwitchPoint(), link.getTest());
        }

        final Object value = getValue(find);
        MethodHandle methodHandle = getCallMethodHandle(value, callSite, null);

        if (methodHandle != null) {
            // Scope calls (not eval) replace the receiver. A strict callee reached from a scope
            // site gets undefined, and anything else gets the global object.
            final boolean useScope = find.isScope() && !callSite.isEvalCall();
            if (useScope) {
                final boolean strictCallee = ((ScriptFunction)value).isStrict();
                if (strictCallee && callSite.isScope()) {
                    methodHandle = bindTo(methodHandle, ScriptRuntimeObjects.UNDEFINED);
                } else {
                    methodHandle = bindTo(methodHandle, getContext().getGlobal());
                }
            }

            // Own functions use the self-call switch point, which set, delete and checkFunction
            // invalidate. Inherited ones use the proto-call switch point and a map guard.
            final SwitchPoint switchPoint = find.isSelf() ? getMap().getSelfCallSwitchPoint(name) : getMap().getProtoCallSwitchPoint(name);
            return new Link(methodHandle, switchPoint, find.isSelf() ? Guard.testSelf(this) : Guard.testMap(getMap()));
        }

        // Reached when the property exists but its value is not a ScriptFunction.
        ScriptRuntime.typeError(getContext(), "cant.call.property", name, ScriptRuntime.toString(this));
        throw new AssertionError("should not reach here");
    }

    /**
     * Find the appropriate property getter for an invoke dynamic call.
     *
     * @param callSite  the nashorn call site
     *
     * @return Link to be invoked at call site.
     */
    protected Link findGetMethod(final LinkerCallSite callSite) {
        final String       name = callSite.getName();
        final FindProperty find = findProperty(name, true);
        if (isArray() && LENGTH_NAME.equals(name)) {
            return new Link(GET_ARRAY_LENGTH, null, IS_ARRAY_TEST);
        }

        if (find == null) {
            if (PROTO_NAME.equals(name)) {
                return new Link(PROTO_GETTER, null, Guard.testIsScriptObject());
            }
            return noSuchProperty(callSite);
        }

        final Property      property = find.getProperty();
        MethodHandle methodHandle = property.getGetter();

        if (methodHandle != null) {
            // An own property getter takes the receiver as is, so the map guard is enough.
            if (find.isSelf()) {
                return new Link(methodHandle, null, Guard.testMap(getMap()));
            } else {
                final ScriptObject prototype = find.getPrototype();

                // An inherited data getter is bound to the prototype that holds the slot. Getter
                // functions already take the receiver through bindToThis or the property itself.
                if (!property.hasGetterFunction()) {
                    methodHandle = bindTo(methodHandle, prototype);
                }

                return new Link(methodHandle, getMap().getProtoGetSwitchPoint(name), Guard.testMap(getMap()));
            }
        }

        // A property without a getter reads as the empty getter.
        return new Link(Linker.EMPTY_GETTER, getMap().getProtoGetSwitchPoint(name), Guard.testMap(getMap()));
    }

    /**
     * Find the appropriate array element getter. This links to the static
     * {@code getIndex} method matching the call site's key and return types
     *
     * @param callSite  the nashorn callsite
     * @param args      unused
     *
     * @return a Link for this getter
     */
    protected Link findGetIndexMethod(final LinkerCallSite callSite, final Object... args) {
        final MethodType callType = callSite.type();
        // Call-site parameter 1 is the key. Its type selects the getIndex overload.
        final Class<?> keyClass = callType.parameterArray()[1];

        final MethodType mt = MethodType.methodType(callType.returnType(), Object.class, keyClass);

        String name = "getIndex";

        // A primitive return type adds its capitalised name. An int return gives "getIndexInt",
        // and an Object return keeps "getIndex".
        if (callType.returnType().isPrimitive()) {
            final String returnTypeName = callType.returnType().getName();
            name += Character.toUpperCase(callType.returnType().getName().charAt(0)) + returnTypeName.substring(1, returnTypeName.length());
        }

        MethodHandle methodHandle = Linker.getScriptObjectMethod(name, mt);
        if (methodHandle != null) {
            return new Link(methodHandle, null, Guard.testIsScriptObject());
        }

        throw new AssertionError("should not reach here " + callType + " " + name + " " + mt);
    }

    /**
     * Get a double based array element from this object.
     * @param self Object into which to insert.
     * @param key  Array index/key.
     * @return Array element.
     */
    public static double getIndexDouble(final Object self, final Object key) {
        return ((ScriptObject)self).getDouble(key);
    }

    /**
     * Get a double based array element from this object, using an int or long
     * key when the double key holds one.
     *
     * @param self Object into which to insert.
     * @param key  Array index/key.
     * @return Array element.
     */
    public static double getIndexDouble(final Object self, final double key) {
        // Integral doubles take the int or long path, so 3.0 looks up the same key as 3. Other
        // doubles are converted through the Object path.
        if (ScriptRuntime.isDoubleInt(key)) {
            return ((ScriptObject)self).getDouble((int)key);
        } else if (ScriptRuntime.isDoubleLong(key)) {
            return ((ScriptObject)self).getDouble((long)key);
        } else {
            return ((ScriptObject)self).getDouble(key);
        }
    }

    /**
     * Get an int based array element from this object.
     * @param self Object into which to insert.
     * @param key  Array index/key.
     * @return Array element.
     */
    public static int getIndexInt(final Object self, final int key) {
        return ((ScriptObject)self).getInt(key);
    }

    public static double getIndexDouble(final Object self, final int key) {
        return ((ScriptObject)self).getDouble(key);
    }

    /**
     * Get an int based array element from this object.
     * @param self Object into which to insert.
     * @param key  Array index/key.
     * @return Array element.
     */
    public static int getIndexInt(final Object self, final double key) {
        if (ScriptRuntime.isDoubleInt(key)) {
            return ((ScriptObject)self).getInt((int)key);
        } else if (ScriptRuntime.isDoubleLong(key)) {
            return ((ScriptObject)self).getInt((long)key);
        } else {
            return ((ScriptObject)self).getInt(key);
        }
    }

    /**
     * Get an int based array element from this object.
     * @param self Object into which to insert.
     * @param key  Array index/key.
     * @return Array element.
     */
    public static int getIndexInt(final Object self, final Object key) {
        return ((ScriptObject)self).getInt(key);
    }

    /**
     * Get an element from this object.
     * @param self Object into which to insert.
     * @param key  Array index/key.
     * @return Array element.
     */
    public static Object getIndex(final Object self, final Object key) {
        // Boxed numbers are normalised in the same way as primitive double keys.
        if (key instanceof Number) {
            final double value = ((Number)key).doubleValue();
            if (ScriptRuntime.isDoubleInt(value)) {
                return ((ScriptObject)self).get((int)value);
            } else if (ScriptRuntime.isDoubleLong(value)) {
                return ((ScriptObject)self).get((long)value);
            }
            //fallthru
        }

        return ((ScriptObject)self).get(key);
    }

    public static Object getIndex(final Object self, final int key) {
        return ((ScriptObject)self).get(key);
    }

    public static Object getIndex(final Object self, final long key) {
        return ((ScriptObject)self).get(key);
    }

    public static Object getIndex(final Object self, final double key) {
        if (ScriptRuntime.isDoubleInt(key)) {
            return ((ScriptObject)self).get((int)key);
        } else if (ScriptRuntime.isDoubleLong(key)) {
            return ((ScriptObject)self).get((long)key);
        } else {
            // Non-integral double keys are boxed and converted to a string key by convertKey.
            return ((ScriptObject)self).get(ScriptRuntime.toDouble(key));
        }
    }

    /**
     * Find the appropriate property setter for an invoke dynamic call.
     *
     * @param callSite  the nashorn callsite
     *
     * @return Link to be invoked at call site.
     */
    protected Link findSetMethod(final LinkerCallSite callSite) {
        final String       name       = callSite.getName();
        final MethodType   callType   = callSite.type();

        FindProperty       find       = findProperty(name, true);
        if (find == null && PROTO_NAME.equals(name)) {
            return new Link(PROTO_SETTER, null, Guard.testIsScriptObject());
        }
        if (isArray() && LENGTH_NAME.equals(name)) {
            return new Link(MethodHandles.insertArguments(SET_ARRAY_LENGTH, 2, callSite.isStrict()), null, IS_ARRAY_TEST);
        }
        final PropertyMap  oldMap     = getMap();

        // A plain data property found on a prototype is treated as absent, so the store creates an
        // own property that shadows it. This does not apply to scope objects or to user accessors,
        // which are called instead.
        if (!isScope() && find != null && find.isPrototype() && !(find.getProperty() instanceof Property.UserAccessors)) {
            // a new property shadows the proto property
            find = null;
        }

        MethodHandle setter = null;
        Property property = null;
        Object oldValue   = null;

        if (find != null) {
            // Found the property in the prototype chain. Add method setter for the property.
            if (!find.isWritable()) {
                if (callSite.isStrict()) {
                    ScriptRuntime.typeError(getContext(), "not.writable", name);
                }
                return new Link(Linker.EMPTY_SETTER, null, Guard.testMap(oldMap)); //silently do nothing in non-strict mode
            }

            property = find.getProperty();

            setter = property.getSetter();
            if (setter != null) {
                // A proto data-property setter is bound to the prototype, so the store writes into
                // the prototype's slot rather than the receiver's.
                if (!find.getProperty().hasSetterFunction() &&  find.isPrototype()) {
                    setter = bindTo(setter, find.getPrototype());
                }
            } else if (find.getProperty().hasAccessors()) {
                ScriptRuntime.typeError(getContext(), "property.has.no.setter", name);
                throw new AssertionError("should not reach here");
            }

            // The old value is read now, at link time, and handed to checkFunction. A getter
            // function is skipped so that linking does not run user code.
            if (!property.hasGetterFunction()) {
                oldValue = getValue(find);
            }

        } else if (!isExtensible()) {
            // Nonexistent property on a non-extensible object
            if (callSite.isStrict()) {
                ScriptRuntime.typeError(getContext(), "not.extensible", name);
            }
            return new Link(Linker.EMPTY_SETTER, null, Guard.testMap(oldMap)); //silently do nothing in non-strict mode
        }

        if (setter == null) {
            // A store to an undeclared name from a strict scope call site is a ReferenceError
            // rather than an implicit global.
            if (callSite.isScope() && callSite.isStrict()) {
                // Encountered non-declared property in strict-mode. ReferenceError needs to be thrown.
                ScriptRuntime.referenceError(getContext(), "not.defined", name);
            }

            // An undeclared assignment through a scope adds the property to the global object,
            // bound so the call site's receiver is ignored.
            if (isScope()) {
                // Assign the property on the global object.
                final ScriptObject global = getContext().getGlobal();
                setter = global.addSpill(name);
                setter = bindTo(setter, global);
            } else {
                // Same slot choice as addSpill, but nothing is stored or allocated here. The
                // handles built below carry the old and new map, so the object changes shape only
                // when the linked setter first runs.
                int i = findEmbed();
                final PropertyMap newMap;

                // Spill path: the slot index is the spill length in oldMap, and the getter and
                // setter index a fixed element of the spill array.
                if (i >= embedSize) {
                    i = oldMap.getSpillLength();
                    MethodHandle getter = MethodHandles.arrayElementGetter(Object[].class);
                    MethodHandle newSetter = MethodHandles.arrayElementSetter(Object[].class);
                    getter = MethodHandles.insertArguments(getter, 1, i).asType(Linker.getObjectType);
                    newSetter = MethodHandles.insertArguments(newSetter, 1, i).asType(Linker.setObjectType);
                    property = new Property.SpillProperty(name, Property.NOT_VAR | Property.IS_SPILL, i, getter, newSetter);
                    newMap = oldMap.addProperty(property);
                    i = property.getSlot();

                    // Picks the setter variant by the object's current spill array. A missing
                    // array is created with SPILL_RATE elements, one too short is grown to
                    // newLength, and one large enough is written in place.
                    if (spill == null) {
                        setter = MethodHandles.insertArguments(SETSPILLWITHNEW, 0, callSite, oldMap, newMap, i);
                    } else if (i < spill.length) {
                        setter = MethodHandles.insertArguments(SETSPILL, 0, callSite, oldMap, newMap, i);
                    } else {
                        // Same rounding as in addSpill. Slot 8 gives (8 + 8) / 8 * 8 = 16.
                        final int newLength = (i + SPILL_RATE) / SPILL_RATE * SPILL_RATE;
                        setter = MethodHandles.insertArguments(SETSPILLWITHGROW, 0, callSite, oldMap, newMap, i, newLength);
                    }
                } else {
                    // The embed bit is marked at link time and again in setEmbed. The flag is set
                    // even if the linked setter is never invoked.
                    useEmbed(i); //mark embed i as used
                    property = new Property.SpillProperty(name, Property.NOT_VAR, i, getEmbedMethods[i], setEmbedMethods[i]);
                    newMap = oldMap.addProperty(property);
                    setter = MethodHandles.insertArguments(SETEMBED, 0, callSite, oldMap, newMap, property.getSetter(), i);
                }
                notifyPropertyAdded(this, property);
            }
        }

        // The value filter comes before asType, so asType adapts the call-site's value type to the
        // filter's Object parameter.
        if (property != null) {
            final MethodHandle valueChecker = MethodHandles.insertArguments(CHECKFUNCTION, 0, this, property, oldValue);
            setter = MethodHandles.filterArguments(setter, 1, valueChecker);
        }

        setter = setter.asType(callType);

        // Guarded by the map seen at link time. Once a setter adds a property, the map changes and
        // the site relinks.
        return new Link(setter, null, Guard.testMap(oldMap));
    }

    /**
     * Value filter for property setters - if a ScriptFunction is replaced or assigned,
     * invalidates the cached call sites for the property and notifies listeners
     *
     * @param self        the script object
     * @param prop        the property
     * @param oldVal      value before the set
     * @param newVal      the value being set
     * @return the new value
     */
    public static Object checkFunction(final ScriptObject self, final Property prop, final Object oldVal, final Object newVal) {
        // Only function-valued assignments matter. Cached call links depend on which function a
        // key holds.
        if (oldVal instanceof ScriptFunction || newVal instanceof ScriptFunction) {
            // Global invalidation by key is skipped when the old value was undefined, since no
            // call could have been linked to it.
            if (!(oldVal instanceof Undefined)) {
                Invalidate.invalidate(prop.getKey());
            }

            self.notifyPropertyValueChanged(self, prop, oldVal, newVal);
            self.getMap().invalidateSelfCallSwitchPoint(prop.getKey());
        }
        return newVal;
    }

    /**
     * Property setter for embeds
     * @param callSite the call site
     * @param oldMap old PropertyMap for callsite invalidation
     * @param newMap new PropertyMap containing the correct values for this method
     * @param setter setter for the embed field
     * @param i index
     * @param self self scriptObject
     * @param value value to set
     * @throws Throwable
     */
    public static void setEmbed(final LinkerCallSite callSite, final PropertyMap oldMap, final PropertyMap newMap, final MethodHandle setter, final int i, final Object self, final Object value) throws Throwable {
        final ScriptObject object = (ScriptObject)self;

        if (!object.isExtensible()) {
            if (callSite.isStrict()) {
                ScriptRuntime.typeError(object.getContext(), "not.extensible", callSite.getName());
            }
            return;
        }

        // The value is stored only if the object still has the map the link was built for.
        // Otherwise the slot may belong to another property, so it falls back to the generic set.
        if (object.compareAndSetMap(oldMap, newMap)) {
            object.useEmbed(i);
            setter.invokeExact(self, value);
        } else {
            object.set(callSite.getName(), value); //slow safe set
        }
    }
    /**
     * Parameters, in order: callSite, oldMap, newMap, setter, i, self, value. The first five are
     * bound at link time.
     */
    private static final MethodHandle SETEMBED = Linker.getMethodHandle(ScriptObject.class, "setEmbed", LinkerCallSite.class, PropertyMap.class, PropertyMap.class, MethodHandle.class, int.class, Object.class, Object.class);

    /**
     * Property setter for spills
     * @param callSite the call site
     * @param oldMap old PropertyMap for callsite invalidation
     * @param newMap new PropertyMap containing the correct values for this method
     * @param index index
     * @param self self scriptObject
     * @param value value to set
     */
    public static void setSpill(final LinkerCallSite callSite, final PropertyMap oldMap, final PropertyMap newMap, final int index, final Object self, final Object value) {
        final ScriptObject object = (ScriptObject)self;

        if (!object.isExtensible()) {
            if (callSite.isStrict()) {
                ScriptRuntime.typeError(object.getContext(), "not.extensible", callSite.getName());
            }
            return;
        }

        if (object.compareAndSetMap(oldMap, newMap)) {
            // This assumes spill already exists and is long enough for index. That held when the
            // link was made, and the map check guards it.
            object.spill[index] = value;
        } else {
            object.set(callSite.getName(), value); //slow safe set
        }
    }
    private static final MethodHandle SETSPILL  = Linker.getMethodHandle(ScriptObject.class, "setSpill", LinkerCallSite.class, PropertyMap.class, PropertyMap.class, int.class, Object.class, Object.class);

    /**
     * Property setter for spills in case we need a new spill array
     * @param callSite the call site
     * @param oldMap old PropertyMap for callsite invalidation
     * @param newMap new PropertyMap containing the correct values for this method
     * @param index index
     * @param self self scriptObject
     * @param value value to set
     */
    public static void setSpillWithNew(final LinkerCallSite callSite, final PropertyMap oldMap, final PropertyMap newMap, final int index, final Object self, final Object value) {
        final ScriptObject object = (ScriptObject)self;

        if (!object.isExtensible()) {
            if (callSite.isStrict()) {
                ScriptRuntime.typeError(object.getContext(), "not.extensible", callSite.getName());
            }
            return;
        }

        if (object.compareAndSetMap(oldMap, newMap)) {
            // A fresh array of SPILL_RATE elements, so index must be below 8.
            object.spill = new Object[SPILL_RATE];
            object.spill[index] = value;
        } else {
            object.set(callSite.getName(), value);
        }
    }
    private static final MethodHandle SETSPILLWITHNEW = Linker.getMethodHandle(ScriptObject.class, "setSpillWithNew", LinkerCallSite.class, PropertyMap.class, PropertyMap.class, int.class, Object.class, Object.class);

    /**
     * Property setter for spills in case we need to grow the spill array
     * @param callSite the call site
     * @param oldMap old PropertyMap for callsite invalidation
     * @param newMap new PropertyMap containing the correct values for this method
     * @param index index
     * @param newLength new spill length
     * @param self self scriptObject
     * @param value value to set
     */
    public static void setSpillWithGrow(final LinkerCallSite callSite, final PropertyMap oldMap, final PropertyMap newMap, final int index, final int newLength, final Object self, final Object value) {
        final ScriptObject object = (ScriptObject)self;

        if (!object.isExtensible()) {
            if (callSite.isStrict()) {
                ScriptRuntime.typeError(object.getContext(), "not.extensible", callSite.getName());
            }
            return;
        }

        if (object.compareAndSetMap(oldMap, newMap)) {
            // The old contents are copied before the new value is written. newLength was computed
            // at link time from the slot index.
            final int oldLength = object.spill.length;
            final Object[] newSpill = new Object[newLength];
            System.arraycopy(object.spill, 0, newSpill, 0, oldLength);
            object.spill = newSpill;
            object.spill[index] = value;
        } else {
            object.set(callSite.getName(), value);
        }
    }
    /**
     * index and newLength are both bound at link time.
     */
    private static final MethodHandle SETSPILLWITHGROW = Linker.getMethodHandle(ScriptObject.class, "setSpillWithGrow", LinkerCallSite.class, PropertyMap.class, PropertyMap.class, int.class, int.class, Object.class, Object.class);

    private static final MethodHandle CHECKFUNCTION = Linker.getMethodHandle(ScriptObject.class, "checkFunction", ScriptObject.class, Property.class, Object.class, Object.class);

    /**
     * Find the appropriate element setter for an invoke dynamic call.
     *
     * @param callSite the callsite
     *
     * @return Link to be invoked at call site.
     */
    protected Link findSetIndexMethod(final LinkerCallSite callSite) {
        final MethodType callType = callSite.type();

        // Set-index call sites are (receiver, key, value).
        assert callType.parameterCount() == 3;
        final Class<?> keyClass   = callType.parameterArray()[1];
        final Class<?> valueClass = callType.parameterArray()[2];

        callType.appendParameterTypes(boolean.class);
        final MethodType mt = MethodType.methodType(void.class, Object.class, keyClass, valueClass, boolean.class);

        MethodHandle methodHandle = Linker.getScriptObjectMethod("setIndex", mt);
        if (methodHandle != null) {
            // The strict flag is fixed at link time as the trailing boolean parameter.
            methodHandle = MethodHandles.insertArguments(methodHandle, 3, callSite.isStrict());
            return new Link(methodHandle, null, Guard.testIsScriptObject());
        }

        throw new AssertionError("should not reach here " + callType + " setIndex");
    }

    /**
     * Set an element in the the given object with integer key
     * @param self   Object into which to insert.
     * @param key    Array index/key.
     * @param value  Value to insert.
     * @param strict are we in strict mode
     */
    public static void setIndex(final Object self, final int key, final int value, final boolean strict) {
        ((ScriptObject)self).set(key, value, strict);
    }

    public static void setIndex(final Object self, final long key, final int value, final boolean strict) {
        ((ScriptObject)self).set(key, value, strict);
    }

    /**
     * The key is boxed as-is. Unlike the long and double value variants, integral doubles are not
     * narrowed here.
     */
    public static void setIndex(final Object self, final double key, final int value, final boolean strict) {
        ((ScriptObject)self).set(Double.valueOf(key), Integer.valueOf(value), strict);
    }

    /**
     * Set an element in the the given object with integer key
     * @param self   Object into which to insert.
     * @param key    Array index/key.
     * @param value  Value to insert.
     * @param strict are we in strict mode
     */
    public static void setIndex(final Object self, final int key, final long value, final boolean strict) {
        ((ScriptObject)self).set(key, value, strict);
    }

    public static void setIndex(final Object self, final long key, final long value, final boolean strict) {
        ((ScriptObject)self).set(key, value, strict);
    }


    public static void setIndex(final Object self, final double key, final long value, final boolean strict) {
        // Integral double keys become int or long keys. Otherwise both key and value are boxed for
        // the Object path.
        if (ScriptRuntime.isDoubleInt(key)) {
            ((ScriptObject)self).set((int)key, value, strict);
        } else if (ScriptRuntime.isDoubleLong(key)) {
            ((ScriptObject)self).set((long)key, value, strict);
        } else {
            ((ScriptObject)self).set(Double.valueOf(key), ScriptRuntime.toObject(value), strict);
        }
    }

    /**
     * Set an element in the the given object with integer key
     * @param self   Object into which to insert.
     * @param key    Array index/key.
     * @param value  Value to insert.
     * @param strict are we in strict mode
     */
    public static void setIndex(final Object self, final int key, final double value, final boolean strict) {
        ((ScriptObject)self).set(key, value, strict);
    }

    public static void setIndex(final Object self, final long key, final double value, final boolean strict) {
        ((ScriptObject)self).set(key, value, strict);
    }

    public static void setIndex(final Object self, final double key, final double value, final boolean strict) {
        // Same key normalisation as above.
        if (ScriptRuntime.isDoubleInt(key)) {
            ((ScriptObject)self).set((int)key, value, strict);
        } else if (ScriptRuntime.isDoubleLong(key)) {
            ((ScriptObject)self).set((long)key, value, strict);
        } else {
            ((ScriptObject)self).set(Double.valueOf(key), ScriptRuntime.toObject(value), strict);
        }
    }

    /**
     * Set an element in the the given object with integer key
     * @param self   Object into which to insert.
     * @param key    Array index/key.
     * @param value  Value to insert.
     * @param strict are we in strict mode
     */
    public static void setIndex(final Object self, final int key, final Object value, final boolean strict) {
        ((ScriptObject)self).set(key, value, strict);
    }

    public static void setIndex(final Object self, final long key, final Object value, final boolean strict) {
        ((ScriptObject)self).set(key, value, strict);
    }

    public static void setIndex(final Object self, final double key, final Object value, final boolean strict) {
        // Same key normalisation as above.
        if (ScriptRuntime.isDoubleInt(key)) {
            ((ScriptObject)self).set((int)key, value, strict);
        } else if (ScriptRuntime.isDoubleLong(key)) {
            ((ScriptObject)self).set((long)key, value, strict);
        } else {
            ((ScriptObject)self).set(Double.valueOf(key), value, strict);
        }
    }


    /**
     * Set an element in the the given object.
     * @param self   Object into which to insert.
     * @param key    Array index/key.
     * @param value  Value to insert.
     * @param strict are we in strict mode
     */
    public static void setIndex(final Object self, final Object key, final int value, final boolean strict) {
        ((ScriptObject)self).set(key, value, strict);
    }

    public static void setIndex(final Object self, final Object key, final long value, final boolean strict) {
        ((ScriptObject)self).set(key, value, strict);
    }

    public static void setIndex(final Object self, final Object key, final double value, final boolean strict) {
        ((ScriptObject)self).set(key, value, strict);
    }

    public static void setIndex(final Object self, final Object key, final Object value, final boolean strict) {
        ((ScriptObject)self).set(key, value, strict);
    }

    /**
     * Invoked when a call is made to a missing method. Looks up the __noSuchMethod__ property
     * and, if its value is a {@link ScriptFunction}, links a call to it with the method name
     * inserted as an argument. Otherwise a ReferenceError (scope call on a scope) or a
     * TypeError is thrown.
     *
     * @param callSite the call site
     * @return Link to invoke, or null
     */
    public Link noSuchMethod(final LinkerCallSite callSite) {
        final String name = callSite.getName();
        // Deep lookup, so a handler inherited from a prototype also applies.
        final FindProperty find = findProperty(NO_SUCH_METHOD_NAME, true);

        if (find != null) {
            final MethodHandle methodHandle = getCallMethodHandle(find, callSite, name);
            if (methodHandle != null) {
                return new Link(methodHandle, getMap().getProtoCallSwitchPoint(name), Guard.testMap(getMap()));
            }
        }

        // An unresolved scope call reports a ReferenceError. A call on a member reports a
        // TypeError.
        if (callSite.isScope() && isScope()) {
            ScriptRuntime.referenceError(getContext(), "not.defined", name);
        } else {
            ScriptRuntime.typeError(getContext(), "cant.call.property", name, ScriptRuntime.toString(this));
        }
        return null;
    }

    /**
     * Invoked when a property that does not exist is read. Looks up the __noSuchProperty__
     * property and, if its value is a {@link ScriptFunction}, links a call to it with the
     * property name inserted as an argument. Otherwise the result is undefined, except for
     * scope access on a scope, which throws a ReferenceError.
     *
     * @param callSite the call site
     * @return Link to invoke
     */
    public Link noSuchProperty(final LinkerCallSite callSite) {
        final String name = callSite.getName();
        final FindProperty find = findProperty(NO_SUCH_PROPERTY_NAME, true);

        if (find != null) {
            final MethodHandle methodHandle = getCallMethodHandle(find, callSite, name);
            if (methodHandle != null) {
                return new Link(methodHandle, getMap().getProtoGetSwitchPoint(name), Guard.testMap(getMap()));
            }
        }

        // Reading an unknown name through a scope is a ReferenceError. A member read of an unknown
        // property yields undefined.
        if (callSite.isScope() && isScope()) {
            ScriptRuntime.referenceError(getContext(), "not.defined", name);
        }

        // Linked under the proto-get switch point, so adding the property later can invalidate the
        // empty getter.
        return new Link(Linker.EMPTY_GETTER, getMap().getProtoGetSwitchPoint(name), Guard.testMap(getMap()));
    }

    /**
     * Object iterator for a script object
     */
    private static class ObjectIterator implements Iterator<Object> {
        /**
         * Keys are captured when the iterator is created. Later additions and deletions are not
         * seen.
         */
        final Object[] keys;
        int index;
        final boolean values;
        final ScriptObject object;

        public ObjectIterator(final ScriptObject object, final boolean values) {
            this.keys    = getKeys(object);
            this.index   = 0;
            this.values  = values;
            this.object  = object;
        }

        @Override
        public boolean hasNext() {
            return index < keys.length;
        }

        @Override
        public Object next() {
            final Object key = keys[index++];
            // Values are looked up when next() is called, so they reflect the current state.
            return values ? object.get(key) : key;
        }

        @Override
        public void remove() {
            throw new UnsupportedOperationException();
        }

        private static Object[] getKeys(final ScriptObject sobj) {
            // The insertion-ordered set lists own keys first. A prototype key that is already
            // present (shadowed) is not repeated.
            final LinkedHashSet<Object> set = new LinkedHashSet<>();
            ScriptObject self = sobj;

            while (self != null) {
                set.addAll(Arrays.asList(self.getOwnKeys(false)));
                self = self.getProto();
            }

            return set.toArray();
        }
    }

    /** Rethrow a throwable as a JSException, wrapping it if needed */
    protected final void throwJSException(final Throwable t) throws JSException {
        // Existing JSExceptions pass through unwrapped, and anything else is wrapped.
        if (t instanceof JSException) {
            throw (JSException)t;
        }

        throw new JSException(t);
    }

    /*
     * Embedded / spill handling
     *
     * Use of the embed fields is tracked in the upper four bits of this object's flags field
     *
     */

    private MethodHandle addSpill(final String key, final int propertyFlags) {
        Property property;
        int i = findEmbed();

        // All four embed fields are taken, so the value goes to the spill array at the next slot
        // the current map reports.
        if (i >= embedSize) {
            i = getMap().getSpillLength();
            MethodHandle getter = MethodHandles.arrayElementGetter(Object[].class);
            MethodHandle setter = MethodHandles.arrayElementSetter(Object[].class);

            getter = MethodHandles.insertArguments(getter, 1, i).asType(Linker.getObjectType);
            setter = MethodHandles.insertArguments(setter, 1, i).asType(Linker.setObjectType);

            // A spill slot gets flags NOT_VAR and IS_SPILL, while an embed slot below gets only NOT_VAR.
            // findSetMethod uses the same flags.
            property = new Property.SpillProperty(key, propertyFlags | Property.NOT_VAR | Property.IS_SPILL, i, getter, setter);
            // Listeners are told before the map changes. The property passed to them may not be
            // the one that ends up in the map if another thread added the key first.
            notifyPropertyAdded(this, property);
            property = addProperty(property);
            // The slot is read back from the property that addProperty returned, because it may be
            // a property another thread added concurrently.
            i = property.getSlot();

            // Rounds up to the next multiple of SPILL_RATE above the slot. Slot 0 or 7 gives 8 and
            // slot 8 gives 16. The array is reallocated and copied on every call, even when the
            // old one is already big enough.
            final int newLength = (i + SPILL_RATE) / SPILL_RATE * SPILL_RATE;
            final Object[] newSpill = new Object[newLength];

            if (spill != null) {
                System.arraycopy(spill, 0, newSpill, 0, spill.length);
            }
            spill = newSpill;
        } else {
            // The embed bit is marked before the map is updated.
            useEmbed(i);
            property = new Property.SpillProperty(key, propertyFlags | Property.NOT_VAR, i, getEmbedMethods[i], setEmbedMethods[i]);
            notifyPropertyAdded(this, property);
            property = addProperty(property);
        }

        MethodHandle methodHandle = property.getSetter();
        // Every store through the returned setter passes through checkFunction with an old value
        // of null. Assigning a function therefore notifies listeners and invalidates call sites
        // for the key.
        final MethodHandle valueChecker = MethodHandles.insertArguments(CHECKFUNCTION, 0, this, property, null);
        methodHandle = MethodHandles.filterArguments(methodHandle, 1, valueChecker);

        return methodHandle;
    }

    private MethodHandle addSpill(final String key) {
        return addSpill(key, 0);
    }

    /**
     * Given a methodhandle and a callType, pair the arguments of the methodhandle with the arguments of the callsite:
     * missing arguments are filled with undefined, extra arguments are dropped, and varargs are collected or spread.
     *
     * @param origMethodHandle {@link MethodHandle} for the method in question
     * @param callType Type of the call.
     *
     * @return a method handle whose last parameters, match that of the method type
     */
    public static MethodHandle pairArguments(final MethodHandle origMethodHandle, final MethodType callType) {
        MethodHandle methodHandle = origMethodHandle;
         final MethodType methodType = methodHandle.type();

        // An exact type match needs no adaptation and returns the handle unchanged.
        if (methodType.equals(callType)) {
            return origMethodHandle;
        }

         final int parameterCount = methodType.parameterCount();
         final int callCount = callType.parameterCount();

        // A trailing array parameter counts as varargs only if it is not the sole parameter.
        // Parameter 0 is the receiver, so a lone array is never treated as varargs.
        final boolean isCalleeVarArg = parameterCount > 1 && methodType.parameterType(parameterCount - 1).isArray();
        final boolean isCallerVarArg = callCount > 1 && callType.parameterType(callCount - 1).isArray();

        // Too few arguments. Example: callee (Object, Object, Object) and call site (Object) gives
        // 2 missing arguments, bound as UNDEFINED, UNDEFINED. If the callee is varargs, the last
        // filler is an empty Object[] instead.
        if (callCount < parameterCount) {
            // Adjust argument list so that it matches parameter list length. First, determine how many arguments are
            // missing from the callsite.
            int missingArgs = parameterCount - callCount;
            // Generate filler arguments: UNDEFINED for all but last argument, which needs to be an empty Object[] for
            // variable arity functions.
            final Object[] fillers = new Object[missingArgs];
            Arrays.fill(fillers, ScriptRuntimeObjects.UNDEFINED);
            if (isCalleeVarArg) {
                fillers[missingArgs - 1] = new Object[0];
            }
            // Insert the fillers at the end of the actual argument list
            methodHandle = MethodHandles.insertArguments(methodHandle, parameterCount - missingArgs, fillers);
        } else if (isCalleeVarArg) {
            // Callee (Object, Object, Object[]) called with 5 arguments: 5 - 3 + 1 = 3 trailing
            // arguments are collected into the array. When the caller already passes an array, it
            // goes through as is.
            if (!isCallerVarArg) {
                // Not vararg'ing the caller, but vararg'ing the callee. Collect all trailing arguments into the last
                // array-typed argument of the callee.
                final int collectedArgs = callCount - parameterCount + 1;
                methodHandle = methodHandle.asCollector(Object[].class, collectedArgs);
            }
        } else if (isCallerVarArg) {
            // Vararg'ing the caller, but not vararg'ing the callee. Spread out the actual arguments vararg array to
            // match the formal arguments of the callee.
            final int spreadArgs = parameterCount - callCount + 1;
            // Callee with 4 parameters and caller (Object, Object[]): 4 - 2 + 1 = 3 formal
            // parameters are fed from the caller's array. The array is first passed through
            // truncatingFilter, because asSpreader needs exactly 3 elements.
            methodHandle = methodHandle.asSpreader(Object[].class, spreadArgs);
            final MethodHandle filter = MethodHandles.insertArguments(TRUNCATINGFILTER, 0, spreadArgs);
            methodHandle = MethodHandles.filterArguments(methodHandle, callCount - 1, filter);
        } else if (callCount > parameterCount) {
            // More actual arguments than formal arguments. Remove excessive trailing arguments.
            final int discardedArgs = callCount - parameterCount;
            final Class<?>[] discards = new Class[discardedArgs];
            Arrays.fill(discards, Object.class);
            // The extra trailing arguments are typed Object. This assumes the call site passes
            // Object for them, otherwise the later asType must convert.
            methodHandle = MethodHandles.dropArguments(methodHandle,  callCount - discardedArgs, discards);
        }

         return methodHandle;
    }

    /**
     * Adjust an argument array to exactly n elements.
     * @param n number of actual parameters to accept; rest are thrown away.
     * @param array Array representing other parameters
     * @return adjusted array, with all array elements after first n thrown away, and undefined
     * values substituted in their place if it was shorter than n.
     */
    public static Object[] truncatingFilter(final int n, final Object[] array) {
        final int length = array.length;
        // The same array is returned when the length already matches. The caller must not rely on
        // getting a copy.
        if (n == length) {
            return array;
        }
        // Example: n = 3 with 5 elements keeps the first 3, and n = 3 with 1 element gives [a,
        // UNDEFINED, UNDEFINED].
        final Object[] newArray = new Object[n];
        for (int i = 0; i < n && i < length; ++i) {
            newArray[i] = array[i];
        }
        if (length < n) {
            final Object fill = ScriptRuntimeObjects.UNDEFINED;
            for(int i = length; i < n; ++i) {
                newArray[i] = fill;
            }
        }
        return newArray;
    }
    /**
     * n is bound first, and the array is the filtered argument.
     */
    private static final MethodHandle TRUNCATINGFILTER = Linker.getMethodHandle(ScriptObject.class, "truncatingFilter", int.class, Object[].class);


    /*
     * Embedded property storage in the fields embed0 to embed3
     */

    /**
     * Size of embedded properties
     */
    public final static int embedSize = 4;

    /**
     * Embedded properties flag offset 28->31
     */
    public final static int embedOffset = 28;

    /**
     * Handles to embedded property getters
     */
    public final static MethodHandle[] getEmbedMethods = new MethodHandle[embedSize];

    /**
     * Handles to embedded property setters
     */
    public final static MethodHandle[] setEmbedMethods = new MethodHandle[embedSize];

    /*
     * Static initialization of embedded accessors
     */
    static {
        // Fills one getter and one setter handle per field embed0..embed3. The index into these
        // arrays is the embed slot number stored in the SpillProperty.
        for (int i = 0; i < embedSize; i++) {
            final String name = "embed" + i;
            getEmbedMethods[i] = Linker.makeGetter(ScriptObject.class, name, Object.class);
            setEmbedMethods[i] = Linker.makeSetter(ScriptObject.class, name, Object.class);
        }
    }

    private void useEmbed(final int i) {
        // Embed slot i is tracked by bit embedOffset + i, so i must be in 0..embedSize-1 to stay
        // inside the top four bits and clear of IS_SCOPE.
        flags |= (1 << (embedOffset + i)); //mark flag as used
    }

    // Index of the first unused embed field, or embedSize or more if all are used
    private int findEmbed() {
        // Finds the lowest clear bit among the four embed-use bits (flags bits 28 to 31).
        // Inverting the shifted flags turns the first free slot into the lowest set bit, at
        // position p. Then x ^ -x clears every bit up to and including p and sets every bit above
        // it, so it has p + 1 trailing zeros. Example: embeds 0 and 1 used gives u = 0b0011, so p
        // = 2 and the method returns 2. With all four used, u = 0b1111, the lowest set bit of ~u
        // is bit 4, and the method returns 4, which equals embedSize.
        int bi = ~(flags >>> embedOffset);
        bi = bi ^ (-bi);
        return Integer.numberOfTrailingZeros(bi) - 1;
    }

    /**
     * Copy the storage of this object (embedded fields, spill and array elements) into another
     * object. Generated layouts extend this to copy their own fields.
     *
     * @param copy the object to copy into
     */
    public void copyFields(final ScriptObject copy) {
        copy.embed0 = embed0;
        copy.embed1 = embed1;
        copy.embed2 = embed2;
        copy.embed3 = embed3;
        copy.spill = spill == null ? null : spill.clone();
        copy.flags |= flags & (0xf << embedOffset);
        copy.array = array == null ? null : array.copy();
    }

    /*
     * ECMA property descriptors
     */

    /**
     * ECMA 8.12.1 [[GetOwnProperty]]
     *
     * @param key property name
     * @return property descriptor for the own property, or undefined if there is none
     */
    public Object getOwnPropertyDescriptor(final String key) {
        if (hasArrayValue(key)) {
            final boolean isLength = isArray() && LENGTH_NAME.equals(key);
            final boolean writable = isLength ? (flags & LENGTH_NOT_WRITABLE) == 0 : (flags & FROZEN_ELEMENTS) == 0;
            return PropertyDescriptor.data(getArrayValue(key), writable, !isLength, !isLength && (flags & SEALED_ELEMENTS) == 0);
        }

        // get property. If not defined return undefined.
        final Property property = getMap().findProperty(key);
        if (property == null) {
            return ScriptRuntimeObjects.UNDEFINED;
        }

        final ScriptFunction getter = property.getGetterFunction();
        final ScriptFunction setter = property.getSetterFunction();

        // if the property is a data descriptor
        if (getter == null && setter == null) {
            return PropertyDescriptor.data(getWithProperty(property), property.isWritable(), property.isEnumerable(), property.isConfigurable());
        }

        return PropertyDescriptor.accessor(
            getter != null ? getter : ScriptRuntimeObjects.UNDEFINED,
            setter != null ? setter : ScriptRuntimeObjects.UNDEFINED,
            property.isEnumerable(), property.isConfigurable());
    }

    /**
     * defineOwnProperty - ECMA 8.12.9
     *
     * @param key   property key
     * @param propertyDesc  new property descriptor (a {@link PropertyDescriptor} or a script descriptor object)
     * @param reject whether to throw a type error when the property can't be defined
     *
     * @return true if property was successfully defined
     */
    public boolean defineOwnProperty(final String key, final Object propertyDesc, final boolean reject) {
        final PropertyDescriptor desc = toPropertyDescriptor(getContext(), propertyDesc);

        if (array != null) {
            if (isArray() && LENGTH_NAME.equals(key)) {
                return defineArrayLength(desc, reject);
            }
            // Data elements stay in the array storage; an accessor element becomes a property.
            final int index = arrayIndex(key);
            if (index >= 0 && (array.has(index) || getMap().findProperty(key) == null)) {
                if (!desc.isAccessorDescriptor()) {
                    if (!array.has(index) && !isExtensible()) {
                        return reject(reject, "not.extensible", key);
                    }
                    if ((flags & FROZEN_ELEMENTS) != 0 && desc.has(PropertyDescriptor.VALUE) && !PropertyDescriptor.sameValue(array.get(index), desc.getValue())) {
                        return reject(reject, "not.writable", key);
                    }
                    if (desc.has(PropertyDescriptor.VALUE) || !array.has(index)) {
                        array = array.set(index, desc.getValue(), false);
                    }
                    return true;
                }
                if (!isExtensible()) {
                    return reject(reject, "not.extensible", key);
                }
                array = array.delete(index);
            }
        }

        final Object current = getOwnPropertyDescriptor(key);

        // current not defined, is object extensible?
        if (current == ScriptRuntimeObjects.UNDEFINED) {
            if (isExtensible()) {
                addOwnProperty(key, desc);
                return true;
            }
            return reject(reject, "not.extensible", key);
        }

        // desc is subset of current?
        final PropertyDescriptor currentDesc = (PropertyDescriptor)current;
        final PropertyDescriptor newDesc = desc;
        if (newDesc.isGenericDescriptor() && !newDesc.has(PropertyDescriptor.CONFIGURABLE) && !newDesc.has(PropertyDescriptor.ENUMERABLE)) {
            // every descriptor field is either absent or set to the same value
            return true;
        }

        if (currentDesc.equals(newDesc)) {
            return true;
        }

        // not configurable can not be made configurable
        if (!currentDesc.isConfigurable()) {
            if (newDesc.has(PropertyDescriptor.CONFIGURABLE) && newDesc.isConfigurable()) {
                return reject(reject, "not.configurable", key);
            }
            // not configurable can not change its enumerability
            if (newDesc.has(PropertyDescriptor.ENUMERABLE) && currentDesc.isEnumerable() != newDesc.isEnumerable()) {
                return reject(reject, "not.configurable", key);
            }
        }

        final int propFlags = PropertyDescriptor.mergeFlags(currentDesc, newDesc);

        Property property = getMap().findProperty(key);

        if (currentDesc.isDataDescriptor() && !newDesc.isAccessorDescriptor()) {
            // not configurable and not writable can not be made writable
            if (!currentDesc.isConfigurable() && !currentDesc.isWritable()) {
                if (newDesc.has(PropertyDescriptor.WRITABLE) && newDesc.isWritable()) {
                    return reject(reject, "not.configurable", key);
                } else if (newDesc.has(PropertyDescriptor.VALUE) && !PropertyDescriptor.sameValue(currentDesc.getValue(), newDesc.getValue())) {
                    return reject(reject, "not.configurable", key);
                }
            }
            // change value in property map
            if (newDesc.has(PropertyDescriptor.VALUE)) {
                property = modifyProperty(property, 0);
                set(key, newDesc.getValue());
            }
            modifyProperty(property, propFlags);
        } else if (currentDesc.isAccessorDescriptor() && !newDesc.isDataDescriptor()) {
            // configurable check
            if (!currentDesc.isConfigurable() &&
                    ((newDesc.has(PropertyDescriptor.GET) && !PropertyDescriptor.sameValue(currentDesc.getGetter(), newDesc.getGetter())) ||
                    (newDesc.has(PropertyDescriptor.SET) && !PropertyDescriptor.sameValue(currentDesc.getSetter(), newDesc.getSetter())))) {
                return reject(reject, "not.configurable", key);
            }

            // absent accessors keep the current ones
            modifyProperty(property, propFlags,
                toFunction(newDesc.has(PropertyDescriptor.GET) ? newDesc.getGetter() : currentDesc.getGetter()),
                toFunction(newDesc.has(PropertyDescriptor.SET) ? newDesc.getSetter() : currentDesc.getSetter()));
        } else {
            // data to accessor or accessor to data conversion
            if (!currentDesc.isConfigurable()) {
                return reject(reject, "not.configurable", key);
            }
            if (newDesc.isDataDescriptor()) {
                deleteProperty(property);
                addProperty(key, propFlags, newDesc.getValue());
            } else {
                modifyProperty(property, propFlags, toFunction(newDesc.getGetter()), toFunction(newDesc.getSetter()));
            }
        }

        return true;
    }

    /**
     * Add an own property as described; absent descriptor fields count as false/undefined.
     *
     * @param key  property key
     * @param desc property descriptor
     */
    protected void addOwnProperty(final String key, final PropertyDescriptor desc) {
        final int propFlags = desc.toFlags();

        if (desc.isAccessorDescriptor()) {
            addProperty(key, propFlags, toFunction(desc.getGetter()), toFunction(desc.getSetter()));
        } else {
            addProperty(key, propFlags, desc.getValue());
        }
    }

    /**
     * ECMA 8.10.5 ToPropertyDescriptor ( Obj )
     *
     * @param cx  the context
     * @param obj a {@link PropertyDescriptor} (returned as is) or a script descriptor object
     * @return the property descriptor
     */
    public static PropertyDescriptor toPropertyDescriptor(final Context cx, final Object obj) {
        if (obj instanceof PropertyDescriptor) {
            return (PropertyDescriptor)obj;
        }
        if (!(obj instanceof ScriptObject)) {
            ScriptRuntime.typeError(cx, "not.an.object", ScriptRuntime.toString(obj));
            throw new AssertionError("should not reach here");
        }

        final ScriptObject sobj = (ScriptObject)obj;
        final PropertyDescriptor desc = new PropertyDescriptor();

        if (sobj.has(PropertyDescriptor.ENUMERABLE)) {
            desc.setEnumerable(ScriptRuntime.toBoolean(sobj.get(PropertyDescriptor.ENUMERABLE)));
        }
        if (sobj.has(PropertyDescriptor.CONFIGURABLE)) {
            desc.setConfigurable(ScriptRuntime.toBoolean(sobj.get(PropertyDescriptor.CONFIGURABLE)));
        }
        if (sobj.has(PropertyDescriptor.VALUE)) {
            desc.setValue(sobj.get(PropertyDescriptor.VALUE));
        }
        if (sobj.has(PropertyDescriptor.WRITABLE)) {
            desc.setWritable(ScriptRuntime.toBoolean(sobj.get(PropertyDescriptor.WRITABLE)));
        }
        for (final String name : new String[] { PropertyDescriptor.GET, PropertyDescriptor.SET }) {
            if (sobj.has(name)) {
                final Object function = sobj.get(name);
                if (function != ScriptRuntimeObjects.UNDEFINED && !(function instanceof ScriptFunction)) {
                    ScriptRuntime.typeError(cx, "not.a.function", name);
                }
                if (PropertyDescriptor.GET.equals(name)) {
                    desc.setGetter(function);
                } else {
                    desc.setSetter(function);
                }
            }
        }
        if (desc.isAccessorDescriptor() && desc.isDataDescriptor()) {
            ScriptRuntime.typeError(cx, "invalid.property.descriptor", ScriptRuntime.toString(obj));
        }

        return desc;
    }

    private boolean reject(final boolean reject, final String message, final String key) {
        if (reject) {
            ScriptRuntime.typeError(getContext(), message, key);
        }
        return false;
    }

    private static ScriptFunction toFunction(final Object function) {
        return function instanceof ScriptFunction ? (ScriptFunction)function : null;
    }

    /*
     * Array storage: objects with an ArrayData keep their array-index keys there.
     */

    /** Name of the length property of arrays. */
    private static final String LENGTH_NAME = "length";

    /** Flag for array objects. */
    private static final int IS_ARRAY = 1 << 2;

    /** Flag for arrays whose length was made not writable. */
    private static final int LENGTH_NOT_WRITABLE = 1 << 3;

    /** Flag for sealed array elements: none can be deleted. */
    private static final int SEALED_ELEMENTS = 1 << 4;

    /** Flag for frozen array elements: none can be changed. */
    private static final int FROZEN_ELEMENTS = 1 << 5;

    /** Element storage, or null if array-index keys are ordinary properties. */
    private ArrayData array;

    /**
     * Get the element storage. For a non-extensible, sealed or frozen object this is a view
     * that refuses the changes the object forbids.
     *
     * @return the element storage, or null
     */
    public final ArrayData getArray() {
        return array == null || isExtensible() ? array : ArrayData.locked(array, (flags & SEALED_ELEMENTS) != 0, (flags & FROZEN_ELEMENTS) != 0);
    }

    /**
     * @param array the element storage to use
     */
    public final void setArray(final ArrayData array) {
        this.array = array;
    }

    /**
     * Flag this object as an array: its {@code length} is the length of its element storage.
     */
    public final void setIsArray() {
        flags |= IS_ARRAY;
    }

    /**
     * @return true if this object is an array
     */
    public final boolean isArray() {
        return (flags & IS_ARRAY) != 0;
    }

    /**
     * @param obj any value
     * @return true if the value is an array object
     */
    public static boolean isArray(final Object obj) {
        return obj instanceof ScriptObject && ((ScriptObject)obj).isArray();
    }

    /**
     * Check for elements with array-index keys in this object or its prototypes.
     *
     * @return true if there are any
     */
    public boolean hasArrayEntries() {
        if (array != null && array.hasEntries()) {
            return true;
        }
        for (final Property property : getMap().getProperties()) {
            if (ArrayIndex.getArrayIndexNoThrow(property.getKey()) >= 0) {
                return true;
            }
        }
        final ScriptObject proto = getProto();
        return proto != null && proto.hasArrayEntries();
    }

    /**
     * Set the array length; elements at and above it are removed.
     *
     * @param length the new length, read as unsigned
     */
    public void setLength(final int length) {
        if ((flags & LENGTH_NOT_WRITABLE) == 0) {
            truncateArray(length & ArrayData.MAX_LENGTH);
        }
    }

    /**
     * Get the length of an array (linked for {@code a.length}).
     *
     * @param self an array object
     * @return the length
     */
    public static Object getArrayLength(final Object self) {
        return ((ScriptObject)self).getArrayValue(LENGTH_NAME);
    }

    /**
     * Set the length of an array (linked for {@code a.length = value}), ECMA 15.4.5.1.
     *
     * @param self   an array object
     * @param value  the new length
     * @param strict strict mode flag
     */
    public static void setArrayLength(final Object self, final Object value, final boolean strict) {
        final ScriptObject sobj = (ScriptObject)self;
        final long length = NativeArray.validLength(value, true);

        if ((sobj.flags & LENGTH_NOT_WRITABLE) != 0) {
            if (strict) {
                ScriptRuntime.typeError(sobj.getContext(), "not.writable", LENGTH_NAME);
            }
            return;
        }
        sobj.truncateArray(length);
    }

    private static final MethodHandle GET_ARRAY_LENGTH = Linker.getMethodHandle(ScriptObject.class, "getArrayLength", Object.class);
    private static final MethodHandle SET_ARRAY_LENGTH = Linker.getMethodHandle(ScriptObject.class, "setArrayLength", Object.class, Object.class, boolean.class);
    private static final MethodHandle IS_ARRAY_TEST = Linker.getMethodHandle(ScriptObject.class, "isArray", Object.class);

    private boolean defineArrayLength(final PropertyDescriptor desc, final boolean reject) {
        final boolean writable = (flags & LENGTH_NOT_WRITABLE) == 0;

        if (desc.isAccessorDescriptor() ||
                desc.has(PropertyDescriptor.CONFIGURABLE) && desc.isConfigurable() ||
                desc.has(PropertyDescriptor.ENUMERABLE) && desc.isEnumerable() ||
                desc.has(PropertyDescriptor.WRITABLE) && desc.isWritable() && !writable) {
            return reject(reject, "not.configurable", LENGTH_NAME);
        }
        if (desc.has(PropertyDescriptor.VALUE)) {
            final long length = ScriptRuntime.toUint32(desc.getValue());
            if (!writable && length != array.getLength()) {
                return reject(reject, "not.writable", LENGTH_NAME);
            }
            truncateArray(length);
        }
        if (desc.has(PropertyDescriptor.WRITABLE) && !desc.isWritable()) {
            flags |= LENGTH_NOT_WRITABLE;
        }
        return true;
    }

    /** Set the array length; indexes too large for the array storage are deleted as properties. */
    private void truncateArray(final long length) {
        if (array.getLength() > Integer.MAX_VALUE && length < array.getLength()) {
            for (final Property property : new ArrayList<>(getMap().getProperties())) {
                if (ArrayIndex.getLongArrayIndex(property.getKey()) >= length) {
                    delete(property.getKey(), false);
                }
            }
        }
        array.setLength(length);
    }

    /** Do the array elements, if there are any, have a seal/freeze flag? */
    private boolean elementsHave(final int flag) {
        return array == null || !array.hasEntries() || (flags & flag) != 0;
    }

    /** Index of a key in the array storage, or -1 if there is none or the key is no index. */
    private int arrayIndex(final Object key) {
        if (array == null) {
            return -1;
        }
        if (key instanceof Number) {
            return ArrayIndex.getArrayIndex(((Number)key).doubleValue());
        }
        return ArrayIndex.getArrayIndex(convertKey(key));
    }

    /** Is the key an element in the array storage, or the length of an array? */
    private boolean hasArrayValue(final Object key) {
        if (array == null) {
            return false;
        }
        if (isArray() && LENGTH_NAME.equals(key)) {
            return true;
        }
        final int index = arrayIndex(key);
        return index >= 0 && array.has(index);
    }

    /** Value of a key for which {@link #hasArrayValue} holds. */
    private Object getArrayValue(final Object key) {
        if (isArray() && LENGTH_NAME.equals(key)) {
            final long length = array.getLength();
            return length <= Integer.MAX_VALUE ? (Object)(int)length : (Object)length;
        }
        return array.get(arrayIndex(key));
    }

    /**
     * Store into the array storage if the key belongs there.
     * @return false if the key is to be set as an ordinary property
     */
    private boolean setArrayValue(final Object key, final Object value, final boolean strict) {
        if (array == null) {
            return false;
        }
        if (isArray() && LENGTH_NAME.equals(key)) {
            setArrayLength(this, value, strict);
            return true;
        }

        final int index = arrayIndex(key);
        if (index < 0) {
            growLength(key);
            return false;
        }
        if (!array.has(index) && getMap().findProperty(convertKey(key)) != null) {
            return false;
        }

        if (array.has(index) && (flags & FROZEN_ELEMENTS) != 0) {
            if (strict) {
                ScriptRuntime.typeError(getContext(), "not.writable", convertKey(key));
            }
            return true;
        }
        if (!array.has(index)) {
            final boolean beyondLength = index >= array.getLength() && (flags & LENGTH_NOT_WRITABLE) != 0;
            if (!isExtensible() || beyondLength) {
                if (strict) {
                    ScriptRuntime.typeError(getContext(), beyondLength ? "not.writable" : "not.extensible", convertKey(key));
                }
                return true;
            }
        }

        array = array.set(index, value, strict);
        return true;
    }

    /** An array index too large for the array storage still extends the length of an array. */
    private void growLength(final Object key) {
        if (isArray()) {
            final long index = key instanceof Number ? ArrayIndex.getLongArrayIndex(((Number)key).doubleValue()) : ArrayIndex.getLongArrayIndex(convertKey(key));
            if (index >= array.getLength()) {
                array.setLength(index + 1);
            }
        }
    }

    /** Delete a key for which {@link #hasArrayValue} holds. */
    private boolean deleteArrayValue(final Object key, final boolean strict) {
        if (isArray() && LENGTH_NAME.equals(key) || (flags & SEALED_ELEMENTS) != 0) {
            return reject(strict, "not.configurable", convertKey(key));
        }
        array = array.delete(arrayIndex(key));
        return true;
    }

    /** Add the keys of the array storage (and the length of arrays if all keys are asked for). */
    private void addArrayKeys(final List<Object> keys, final boolean all) {
        if (array != null) {
            for (final int index : array.indexes()) {
                keys.add(Integer.toString(index));
            }
            if (all && isArray()) {
                keys.add(LENGTH_NAME);
            }
        }
    }
}
