package com.oracle.nashorn.runtime;

import com.oracle.nashorn.compat.Objects;

import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.reflect.Field;

/**
 * Abstract superclass for all script object properties. Since ECMAScript
 * properties can be bound to getter/setter functions, this is an abstract
 * property representation and subclasses handle the different implementations
 */
public abstract class Property {

    /** Non-enumerable property - for..in will skip this */
    public static final int NOT_ENUMERABLE = 0x2;

    /** Non-configurable property - delete will not work etc. */
    public static final int NOT_CONFIGURABLE = 0x4;

    /** Non-writable property */
    public static final int NOT_WRITABLE = 0x1;

    /** Non-var property */
    public static final int NOT_VAR = 0x10;

    /** This is a spill property that will be located in the spill pool */
    public static final int IS_SPILL = 0x20;

    /** Is this a method parameter property? If so it can also have a getter/setter */
    public static final int IS_PARAMETER = 0x40;

    /** Flag mask for the properties that should persist on reconfiguration */
    public static final int MODIFY_MASK = 0x0f;

    /**
     * An encoded key is one kind character (objectField or parameterField), then one form
     * character (mangledKey or stringKey), then the key text. For example, a non-parameter key "x"
     * for which Mangler.mangle returns null encodes to "OSx".
     */
    private static final char objectField = 'O';
    private static final char parameterField = 'P';
    private static final char mangledKey = 'M';
    private static final char stringKey = 'S';

    public static final MethodHandle SPILL_FILTER = Linker.makeGetter(ScriptObject.class, "spillObject", ScriptObject.class);

    /** Property key */
    private final String key;

    /** Property flags. Primarily used flags are defined in this class */
    protected int flags;

    /**
     * This is a cache of encodeKey(key, flags). Every method that changes flags rebuilds it,
     * because the first character depends on the IS_PARAMETER bit.
     */
    private String descriptor;

    /**
     * Constructor
     *
     * @param key   property key
     * @param flags property flags
     */
    public Property(final String key, final int flags) {
        this.key   = key;
        this.flags = flags;
        descriptor = encodeKey(key, flags);
    }

    /**
     * Copies the cached descriptor as it is, so a clone always encodes the same way as its source.
     */
    private Property(final Property property) {
        this.key        = property.key;
        this.flags      = property.flags;
        this.descriptor = property.descriptor;
    }

    /**
     * Returns a separate copy that shares the key, the current flags and the accessors. Flags can
     * change after creation, so a clone lets one copy be reconfigured without touching the other.
     */
    public abstract Property cloneProperty();

    /**
     * Property bound to user defined getter and setter functions.
     */
    public static class UserAccessors extends Property {
        private final ScriptFunction getterFunction;
        private final MethodHandle   getterHandle;
        private final ScriptFunction setterFunction;
        private final MethodHandle   setterHandle;

        /**
         * Constructor
         *
         * @param key    property key
         * @param flags  property flags
         * @param getter getter function or null if none
         * @param setter setter function or null if none
         */
        public UserAccessors(final String key, final int flags, final ScriptFunction getter, final ScriptFunction setter) {
            super(key, flags);
            this.getterFunction = getter;
            this.setterFunction = setter;

            // A null getter or setter function leaves its handle null, so getGetter and getSetter
            // can return null here.
            if (getter != null) {
                this.getterHandle = ScriptObject.pairArguments(getter.getInvokeHandle(), Linker.getObjectType);
            } else {
                this.getterHandle = null;
            }

            if (setter != null) {
                this.setterHandle = ScriptObject.pairArguments(setter.getInvokeHandle(), Linker.setObjectType);
            } else {
                this.setterHandle = null;
            }
        }

        private UserAccessors(final UserAccessors property) {
            super(property);
            this.getterFunction = property.getterFunction;
            this.setterFunction = property.setterFunction;
            this.getterHandle   = property.getterHandle;
            this.setterHandle   = property.setterHandle;
        }

        @Override
        public Property cloneProperty() {
            return new UserAccessors(this);
        }

        /**
         * Only the same instance is equal. Two instances with the same key, flags and functions
         * are not equal.
         */
        @Override
        public boolean equals(final Object other) {
            if (other instanceof Property) {
                return this == other;
            }

            return false;
        }

        /**
         * Equality is by identity, so any mix of these values keeps equal objects on equal hashes.
         */
        @Override
        public int hashCode() {
            return super.hashCode() ^ System.identityHashCode(getterFunction) ^ System.identityHashCode(setterFunction);
        }

        @Override
        public boolean hasAccessors() {
            return getterFunction != null || setterFunction != null;
        }

        @Override
        public boolean hasGetterFunction() {
            return getterFunction != null;
        }

        @Override
        public boolean hasSetterFunction() {
            return setterFunction != null;
        }

        @Override
        public MethodHandle getGetter() {
            return getterHandle;
        }

        @Override
        public ScriptFunction getGetterFunction() {
            return getterFunction;
        }

        @Override
        public MethodHandle getSetter() {
            return setterHandle;
        }

        @Override
        public ScriptFunction getSetterFunction() {
            return setterFunction;
        }
    }

    /**
     * Property accessed through getter and setter method handles.
     */
    public static class AccessorProperty extends Property {
        /**
         * These handles are not final, so setGetter and setSetter can replace them. A clone copies
         * the handles current at cloning time, and later replacements do not reach it.
         */
        private MethodHandle getter;
        private MethodHandle setter;

        /**
         * Constructor
         *
         * @param key    property key
         * @param flags  property flags
         * @param getter getter method handle
         * @param setter setter method handle
         */
        public AccessorProperty(final String key, final int flags, final MethodHandle getter, final MethodHandle setter) {
            super(key, flags);
            this.getter = getter;
            this.setter = setter;
        }

        private AccessorProperty(final AccessorProperty property) {
            super(property);
            this.getter = property.getter;
            this.setter = property.setter;
        }

        @Override
        public Property cloneProperty() {
            return new AccessorProperty(this);
        }

        @Override
        public MethodHandle getGetter() {
            return getter;
        }

        @Override
        public MethodHandle getSetter() {
            return setter;
        }

        public final void setGetter(MethodHandle getter) {
            this.getter = getter;
        }

        public final void setSetter(MethodHandle setter) {
            this.setter = setter;
        }
    }

    /**
     * Property backed by a field of a generated class.
     */
    public static class FieldProperty extends Property {
        private final Field field;

        /**
         * Constructor
         *
         * @param key   property key
         * @param flags property flags
         * @param field corresponding field
         */
        public FieldProperty(final String key, final int flags, final Field field) {
            super(key, flags);
            this.field = field;
        }

        private FieldProperty(final FieldProperty property) {
            super(property);
            this.field = property.field;
        }

        @Override
        public Property cloneProperty() {
            return new FieldProperty(this);
        }

        /**
        * Get the field associated with this property.
        * @return the field
        */
        public Field getField() {
            return field;
        }

        /**
         * IS_PARAMETER is tested before IS_SPILL, so a parameter that is also flagged as spill
         * uses the generated accessor method. The descriptor of a parameter starts with
         * parameterField, so for a key "x" that is not mangled the name is "G$PSx".
         */
        @Override
        public MethodHandle getGetter() {
            final Class<?> fieldClass = field.getDeclaringClass();
            if (isParameter()) {
                return Linker.getMethodHandle(fieldClass, "G$" + getDescriptor(), Object.class);
            }
            // Argument 0 is first passed through SPILLGETTER, and the field is then read from the
            // object that returns, not from the receiver itself. The handle is rebuilt on every
            // call.
            if (isSpill()) {
                MethodHandle getter = Linker.makeGetter(fieldClass, field);
                return MethodHandles.filterArguments(getter, 0, SPILLGETTER);
            }
            return Linker.makeGetter(fieldClass, field);
        }

        @Override
        public MethodHandle getSetter() {
            final Class<?> fieldClass = field.getDeclaringClass();
            // Matches getGetter: parameter first, then spill, then a plain field setter.
            if (isParameter()) {
                return Linker.getMethodHandle(fieldClass, "S$" + getDescriptor(), Object.class, Object.class);
            }
            if (isSpill()) {
                MethodHandle setter = Linker.makeSetter(fieldClass, field);
                return MethodHandles.filterArguments(setter, 0, SPILLGETTER);
            }
            return Linker.makeSetter(fieldClass, field);
        }

        private static final MethodHandle SPILLGETTER = Linker.makeGetter(ScriptObject.class, "spillObject");
    }

    /**
     * Create a key string used in the field map of a JsObject class.
     * @param sb  StringBuilder to append to
     * @param key the property key (method name or field)
     * @param flags the property flags (field or method parameter)
     * @return    the key
     */
    public static String encodeKey(final StringBuilder sb, final String key, final int flags) {
        // Only the characters appended by this call are returned. Earlier contents of sb stay in
        // the builder but are not part of the result.
        final int start = sb.length();

        if ((flags & IS_PARAMETER) != 0) {
            sb.append(parameterField);
        } else {
            sb.append(objectField);
        }

        final String mangledString = Mangler.mangle(key);
        if (mangledString != null) {
            sb.append(mangledKey);
            sb.append(mangledString);
        } else {
            sb.append(stringKey);
            sb.append(key);
        }

        return sb.substring(start);
    }

    /**
     * Create a key string used in the field map of a JsObject class.
     * @param  key   the property key (method name or field)
     * @param  flags the property flags (field or method parameter)
     * @return the key
     */
    public static String encodeKey(final String key, final int flags) {
        return encodeKey(new StringBuilder(), key, flags);
    }

    /**
     * Utility function to check if a key is an object field
     * @param key key to check
     * @return true if object field, false otherwise
     */
    public static boolean isObjectField(final String key) {
        // Expects a key produced by encodeKey, which always has at least two characters.
        return key.charAt(0) == objectField;
    }

    /**
     * Utility function to check if a key is a parameter field
     * @param key key to check
     * @return true if parameter field, false otherwise
     */
    public static boolean isParameterField(final String key) {
        return key.charAt(0) == parameterField;
    }

    /**
     * Static method to extract a suitable field key from an encoded descriptor.
     * @param encodedfieldKey what we get from encodeKey
     * @return the field key
     */
    public static Object fieldKey(final String encodedfieldKey) {
        // Drops the kind and form characters. Only keys marked as mangled go through
        // Mangler.unmangle; "OSx" yields "x".
        final String keyString = encodedfieldKey.substring(2);
        return encodedfieldKey.charAt(1) == mangledKey ? Mangler.unmangle(keyString) : keyString;
    }

    /**
     * Does this property have accessors as opposed to fields
     * @return true if it has accessors (getters or setters)
     */
    public boolean hasAccessors() {
        return false;
    }

    /**
     * Does this property, if it has accessors, have a getter function specified
     *
     * @return true if has accessors and of which one is a getter
     */
    public boolean hasGetterFunction() {
        return false;
    }

    /**
     * Does this property, if it has accessors, have a setter function specified
     *
     * @return true if has accessors and of which one is a setter
     */
    public boolean hasSetterFunction() {
        return false;
    }

    /**
     * Check if this property is writable
     * @return true if it is writable
     */
    public boolean isWritable() {
        return (flags & NOT_WRITABLE) == 0;
    }

    /**
     * Check if this property is configurable
     * @return true if it is configurable
     */
    public boolean isConfigurable() {
        return (flags & NOT_CONFIGURABLE) == 0;
    }

    /**
     * Check if this property is enumerable
     * @return true if it is enumerable
     */
    public boolean isEnumerable() {
        return (flags & NOT_ENUMERABLE) == 0;
    }

    /**
     * Check if this property is of var type
     * @return true if it is var type
     */
    public boolean isVar() {
        return (flags & NOT_VAR) == 0;
    }

    /**
     * Check if this property is a method parameter.
     *
     * @return true if this is a parameter field
     */
    public boolean isParameter() {
        return (flags & IS_PARAMETER) != 0;
    }

    /**
     * Check if this property is located in the spill pool
     * @return true if this is a spill property
     */
    public boolean isSpill() {
        return (flags & IS_SPILL) != 0;
    }

    /**
     * Return the field descriptor for this field
     * @return the descriptor
     */
    public String getDescriptor() {
        return descriptor;
    }

    /**
     * Add property flags to this property.
     * @param flags new flags to add
     */
    public void addFlags(final int flags) {
        // Rebuilds the descriptor because the added bits may include IS_PARAMETER.
        this.flags |= flags;
        this.descriptor = encodeKey(key, this.flags);
    }

    /**
     * Get the flags for this Property
     * @return a bitwise flag field
     */
    public int getFlags() {
        return flags;
    }

    /**
     * Fetch the modifiable flags for this property, e.g. NOT_WRITABLE,
     * NOT_CONFIGURABLE etc.
     * @return modify flags only
     */
    public int getModifyFlags() {
        // Keeps only the low four bits. For example, flags 0x27 (spill, non-writable,
        // non-enumerable, non-configurable) give 0x07.
        return flags & MODIFY_MASK;
    }

    /**
     * Remove property flags from this property
     * @param flags flags to remove
     */
    public void removeFlags(final int flags) {
        // Rebuilds the descriptor because the removed bits may include IS_PARAMETER.
        this.flags &= ~flags;
        this.descriptor = encodeKey(key, this.flags);
    }

    /**
     * Set property flags for this property
     * @param flags property flags
     */
    public void setFlags(final int flags) {
        // Replaces only the bits in MODIFY_MASK. NOT_VAR, IS_SPILL and IS_PARAMETER are kept, and
        // the same bits are ignored in the argument. For example, flags 0x27 with setFlags(0x1)
        // become 0x21.
        this.flags &= ~MODIFY_MASK;
        this.flags |= flags & MODIFY_MASK;
        this.descriptor = encodeKey(key, this.flags);
    }

    /**
     * Get a method handle for the getter of the property.
     *
     * @return getter method handle
     */
    public abstract MethodHandle getGetter();

    /**
     * Get the property key
     *
     * @return property key
     */
    public String getKey() {
        return key;
    }

    /**
     * Get a method handle for the setter of the property.
     *
     * @return setter method handle
     */
    public abstract MethodHandle getSetter();

    /**
     * Get the getter function for this property if it has a user defined getter
     *
     * @return getter function object
     */
    public ScriptFunction getGetterFunction() {
        return null;
    }

    /**
     * Get the setter function for this property if it has a user defined setter
     *
     * @return setter function object
     */
    public ScriptFunction getSetterFunction() {
        return null;
    }

    /**
     * Flags can change, so the hash of a stored Property changes with them. Do not change the
     * flags while it is a key in a hash-based collection.
     */
    @Override
    public int hashCode() {
        return Objects.hashCode(key) ^ flags;
    }

    @Override
    public boolean equals(final Object other) {
        if (this == other) {
            return true;
        }

        if (!(other instanceof Property) || other instanceof UserAccessors) {
            return false;
        }

        final Property otherProperty = (Property)other;
        final Object otherKey = otherProperty.key;

        // Compares only key and flags. Accessors and the subclass are ignored, so different kinds
        // of property with the same key and flags compare equal here, except user-accessor
        // properties, which are equal only to themselves.
        return flags == otherProperty.flags && (key == null ? otherKey == null : key.equals(otherKey));
    }

    @Override
    public String toString() {
        // For example, key "x" with flags 3 gives "x(3)".
        return getKey() + '(' + flags + ')';
    }

}
