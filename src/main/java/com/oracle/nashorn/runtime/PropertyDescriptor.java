package com.oracle.nashorn.runtime;

import com.oracle.nashorn.compat.ScriptRuntimeObjects;

import java.util.Objects;

/**
 * ECMA 8.10 property descriptor. Each field may be present or absent; the kind follows
 * from the present fields (ECMA 8.10.1-8.10.3): an accessor descriptor has get or set,
 * a data descriptor has value or writable, a generic descriptor has neither.
 */
public final class PropertyDescriptor {
    /** Field name of the value, as in script descriptor objects. */
    public static final String VALUE = "value";
    /** Field name of the writable flag. */
    public static final String WRITABLE = "writable";
    /** Field name of the getter. */
    public static final String GET = "get";
    /** Field name of the setter. */
    public static final String SET = "set";
    /** Field name of the enumerable flag. */
    public static final String ENUMERABLE = "enumerable";
    /** Field name of the configurable flag. */
    public static final String CONFIGURABLE = "configurable";

    /**
     * These are presence bits, one per field, combined in present. For example, data() sets
     * 1|2|16|32 = 51 and accessor() sets 4|8|16|32 = 60.
     */
    private static final int HAS_VALUE = 1;
    private static final int HAS_WRITABLE = 2;
    private static final int HAS_GET = 4;
    private static final int HAS_SET = 8;
    private static final int HAS_ENUMERABLE = 16;
    private static final int HAS_CONFIGURABLE = 32;

    /** Bit set of the present fields. */
    private int present;

    /**
     * Absent fields read as undefined or false, so the getters cannot tell an absent field from an
     * explicit default. Only has tells them apart.
     */
    private Object  value  = ScriptRuntimeObjects.UNDEFINED;
    private Object  getter = ScriptRuntimeObjects.UNDEFINED;
    private Object  setter = ScriptRuntimeObjects.UNDEFINED;
    private boolean writable;
    private boolean enumerable;
    private boolean configurable;

    /**
     * Make a complete data descriptor.
     * @param value        the value
     * @param writable     is the property writable
     * @param enumerable   is the property enumerable
     * @param configurable is the property configurable
     * @return the descriptor
     */
    public static PropertyDescriptor data(final Object value, final boolean writable, final boolean enumerable, final boolean configurable) {
        final PropertyDescriptor desc = new PropertyDescriptor();
        desc.setValue(value);
        desc.setWritable(writable);
        desc.setEnumerable(enumerable);
        desc.setConfigurable(configurable);
        return desc;
    }

    /**
     * Make a complete accessor descriptor.
     * @param getter       getter function or undefined
     * @param setter       setter function or undefined
     * @param enumerable   is the property enumerable
     * @param configurable is the property configurable
     * @return the descriptor
     */
    public static PropertyDescriptor accessor(final Object getter, final Object setter, final boolean enumerable, final boolean configurable) {
        final PropertyDescriptor desc = new PropertyDescriptor();
        desc.setGetter(getter);
        desc.setSetter(setter);
        desc.setEnumerable(enumerable);
        desc.setConfigurable(configurable);
        return desc;
    }

    /**
     * Check whether a field is present.
     * @param key field name ("value", "writable", "get", "set", "enumerable", "configurable")
     * @return true if present
     */
    public boolean has(final Object key) {
        // bit returns 0 for an unrecognised name, so has is false for it.
        return (present & bit(key)) != 0;
    }

    /** @return true for an accessor descriptor (ECMA 8.10.1) */
    public boolean isAccessorDescriptor() {
        // Nothing here stops both get and value from being set. Such a descriptor reports itself
        // as both an accessor and a data descriptor.
        return (present & (HAS_GET | HAS_SET)) != 0;
    }

    /** @return true for a data descriptor (ECMA 8.10.2) */
    public boolean isDataDescriptor() {
        return (present & (HAS_VALUE | HAS_WRITABLE)) != 0;
    }

    /** @return true for a generic descriptor (ECMA 8.10.3) */
    public boolean isGenericDescriptor() {
        return !isAccessorDescriptor() && !isDataDescriptor();
    }

    /** @return the value, undefined if absent */
    public Object getValue() {
        return value;
    }

    /** @param value the value, made present */
    public void setValue(final Object value) {
        this.value = value;
        present |= HAS_VALUE;
    }

    /** @return the getter function, undefined if absent */
    public Object getGetter() {
        return getter;
    }

    /** @param getter the getter function or undefined, made present */
    public void setGetter(final Object getter) {
        this.getter = getter;
        present |= HAS_GET;
    }

    /** @return the setter function, undefined if absent */
    public Object getSetter() {
        return setter;
    }

    /** @param setter the setter function or undefined, made present */
    public void setSetter(final Object setter) {
        this.setter = setter;
        present |= HAS_SET;
    }

    /** @return the writable field, false if absent */
    public boolean isWritable() {
        return writable;
    }

    /** @param writable the writable field, made present */
    public void setWritable(final boolean writable) {
        this.writable = writable;
        present |= HAS_WRITABLE;
    }

    /** @return the enumerable field, false if absent */
    public boolean isEnumerable() {
        return enumerable;
    }

    /** @param enumerable the enumerable field, made present */
    public void setEnumerable(final boolean enumerable) {
        this.enumerable = enumerable;
        present |= HAS_ENUMERABLE;
    }

    /** @return the configurable field, false if absent */
    public boolean isConfigurable() {
        return configurable;
    }

    /** @param configurable the configurable field, made present */
    public void setConfigurable(final boolean configurable) {
        this.configurable = configurable;
        present |= HAS_CONFIGURABLE;
    }

    /**
     * Property flags for a new property from this descriptor; absent fields count as false.
     * @return {@link Property} NOT_WRITABLE, NOT_ENUMERABLE, NOT_CONFIGURABLE bits
     */
    public int toFlags() {
        // The conditional binds looser than ||, so NOT_WRITABLE is omitted for any accessor
        // descriptor. For example, data(v, false, true, false) yields NOT_WRITABLE |
        // NOT_CONFIGURABLE, which is 5.
        return (isAccessorDescriptor() || writable ? 0 : Property.NOT_WRITABLE) |
               (enumerable ? 0 : Property.NOT_ENUMERABLE) |
               (configurable ? 0 : Property.NOT_CONFIGURABLE);
    }

    /**
     * Property flags after applying a descriptor to a property: each field present in
     * {@code newDesc} wins, the others keep the {@code current} value.
     *
     * @param current the descriptor of the existing property
     * @param newDesc the descriptor being applied
     * @return {@link Property} flag bits
     */
    public static int mergeFlags(final PropertyDescriptor current, final PropertyDescriptor newDesc) {
        // Fields absent from current are read from its raw fields, so they count as false.
        final boolean w = newDesc.has(WRITABLE) ? newDesc.writable : current.writable;
        final boolean e = newDesc.has(ENUMERABLE) ? newDesc.enumerable : current.enumerable;
        final boolean c = newDesc.has(CONFIGURABLE) ? newDesc.configurable : current.configurable;
        // && binds tighter than ||, so NOT_WRITABLE is omitted in three cases: w holds, newDesc is
        // an accessor, or a generic newDesc is applied to an accessor current. In the last two
        // cases the result stays an accessor property.
        return (w || newDesc.isAccessorDescriptor() || newDesc.isGenericDescriptor() && current.isAccessorDescriptor() ? 0 : Property.NOT_WRITABLE) |
               (e ? 0 : Property.NOT_ENUMERABLE) |
               (c ? 0 : Property.NOT_CONFIGURABLE);
    }

    /**
     * ECMA 9.12 SameValue: like === except that NaN equals NaN and +0 differs from -0.
     *
     * @param x first value
     * @param y second value
     * @return true if the same value
     */
    public static boolean sameValue(final Object x, final Object y) {
        if (x instanceof Number && y instanceof Number) {
            // Double.equals compares bit patterns, so NaN equals NaN and 0.0 differs from -0.0.
            // Numbers of different boxed types compare by value, so Integer 1 equals Double 1.0.
            return Double.valueOf(((Number)x).doubleValue()).equals(((Number)y).doubleValue());
        }
        // A null x falls through to the identity test, so two nulls count as the same value.
        if (x instanceof String || x instanceof Boolean) {
            return x.equals(y);
        }
        return x == y;
    }

    @Override
    public boolean equals(final Object other) {
        if (!(other instanceof PropertyDescriptor)) {
            return false;
        }
        final PropertyDescriptor desc = (PropertyDescriptor)other;
        // present is compared too, so a field set to its default differs from an absent one.
        return present == desc.present && writable == desc.writable && enumerable == desc.enumerable &&
               configurable == desc.configurable && sameValue(value, desc.value) &&
               getter == desc.getter && setter == desc.setter;
    }

    @Override
    public int hashCode() {
        // value is left out because sameValue can equate boxes with different Java hash codes,
        // such as 1 and 1.0. The identity hashes of getter and setter match their == comparison in
        // equals.
        return Objects.hash(present, writable, enumerable, configurable, System.identityHashCode(getter), System.identityHashCode(setter));
    }

    private static int bit(final Object key) {
        // String.valueOf maps a null key to "null", so a null key yields 0 instead of throwing.
        switch (String.valueOf(key)) {
        case VALUE:        return HAS_VALUE;
        case WRITABLE:     return HAS_WRITABLE;
        case GET:          return HAS_GET;
        case SET:          return HAS_SET;
        case ENUMERABLE:   return HAS_ENUMERABLE;
        case CONFIGURABLE: return HAS_CONFIGURABLE;
        default:           return 0;
        }
    }
}
