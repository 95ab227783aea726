package com.oracle.nashorn.runtime;

import java.util.Objects;

import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.reflect.Field;

/**
 * Base class for properties.
 * Properties consist of a key and some {@link Property#getFlags() flags}.
 */
public abstract class Property {
    /** Property is not writable. */
    public static final int NOT_WRITABLE     = 1 << 0;

    /** Property is not enumerable. */
    public static final int NOT_ENUMERABLE   = 1 << 1;

    /** Property is not configurable. */
    public static final int NOT_CONFIGURABLE = 1 << 2;

    /** Property is not a declared variable. */
    public static final int NOT_VAR          = 1 << 4;

    /** Property is stored in the ScriptObject spill array. */
    public static final int IS_SPILL         = 1 << 5;

    /** Property that is a parameter of a script function. */
    public static final int IS_PARAMETER     = 1 << 6;

    /** Property modification mask (the low four flag bits). Note that Properties are configurable by default. */
    public static final int MODIFY_MASK      = 0xf;

    /** Prefix for object fields */
    private static final char objectField    = 'O';

    /** Prefix for parameter fields */
    private static final char parameterField = 'P';

    /** Prefix for mangled keys */
    private static final char mangledKey     = 'M';

    /** Prefix for non-mangled keys */
    private static final char stringKey      = 'S';

    /** Key to property. */
    private final String key;

    /** Property flags */
    protected int flags;

    /** Unique property descriptor */
    private String descriptor;

    /**
     * Constructor
     *
     * @param key   the property key
     * @param flags the property flags
     */
    public Property(final String key, final int flags) {
        this.key = key;
        this.flags = flags;
        // The descriptor depends on the key and only the IS_PARAMETER bit of the flags. If the
        // mangler returns null for the key, "x" with flags 0 encodes to "OSx", and with
        // IS_PARAMETER to "PSx".
        this.descriptor = encodeKey(key, flags);
    }

    /**
     * Copies the cached descriptor instead of re-encoding it. The clone gets its own flags value,
     * so later flag changes on either copy do not affect the other.
     */
    private Property(final Property property) {
        this.key        = property.key;
        this.flags      = property.flags;
        this.descriptor = property.descriptor;
    }

    /**
     * Clone this property
     * @return Clone of the property
     */
    public abstract Property cloneProperty();

    /**
     * Shared handle that reads the Object[] "spill" field of a ScriptObject. SpillProperty uses it
     * to swap the receiver for its spill array.
     */
    private static final MethodHandle SPILLGETTER = Linker.makeGetter(ScriptObject.class, "spill", Object[].class);

    /**
     * @return true if this is an accessor property, i.e., it contains getter
     * or setter functions or both.
     */
    public boolean hasAccessors() {
        return false;
    }

    /**
     * @return true if this is an accessor property and if it has a user defined getter.
     */
    public boolean hasGetterFunction() {
        return false;
    }

    /**
     * @return true if this is an accessor property and if it has a user defined setter.
     */
    public boolean hasSetterFunction() {
        return false;
    }

    /**
     * Check whether this property is writable.
     *
     * @return true if the property can be written to the object.
     */
    public boolean isWritable() {
        return (flags & NOT_WRITABLE) == 0;
    }

    /**
     * Check whether this property is configurable.
     *
     * @return true if the property can be configured on the object.
     */
    public boolean isConfigurable() {
        return (flags & NOT_CONFIGURABLE) == 0;
    }

    /**
     * Check whether this property is enumerable.
     *
     * @return true if the property can be enumerated on the object.
     */
    public boolean isEnumerable() {
        return (flags & NOT_ENUMERABLE) == 0;
    }

    /**
     * Check whether this property is a scope variable.
     *
     * @return true if the property is a variable in a scope object.
     */
    public boolean isVar() {
        return (flags & NOT_VAR) == 0;
    }

    /**
     * Check whether this property is a parameter.
     *
     * @return true if the property is a parameter.
     */
    public boolean isParameter() {
        return (flags & IS_PARAMETER) != 0;
    }

    /**
     * Check whether this property is spilled into the ScriptObject spill array.
     *
     * @return true if the property is spilled.
     */
    public boolean isSpill() {
        return (flags & IS_SPILL) != 0;
    }

    /**
     * @return  String property descriptor
     */
    public String getDescriptor() {
        return descriptor;
    }

    /**
     * Add additional flags to this property.
     *
     * @param flags New flags to add.
     */
    public void addFlags(final int flags) {
        this.flags |= flags;
        // The descriptor is re-encoded after every flag change so it never disagrees with the
        // flags, even though only IS_PARAMETER alters it.
        this.descriptor = encodeKey(this.key, this.flags);
    }

    /**
     * Get all flag for this property.
     *
     * @return The flags.
     */
    public int getFlags() {
        return flags;
    }

    /**
     * Get the modification flags for this property.
     *
     * @return The flags masked with {@link #MODIFY_MASK}.
     */
    public int getModifyFlags() {
        return flags & MODIFY_MASK;
    }

    /**
     * Remove flags from this property.
     *
     * @param flags Flags to remove.
     */
    public void removeFlags(final int flags) {
        this.flags &= ~flags;
        this.descriptor = encodeKey(this.key, this.flags);
    }

    /**
     * Set flags for this property. Only the bits in {@link #MODIFY_MASK} are replaced;
     * all other flags are kept.
     *
     * @param flags Flags to set.
     */
    public void setFlags(final int flags) {
        // Only the low four bits are replaced, so NOT_VAR, IS_SPILL and IS_PARAMETER survive. For
        // example, flags 0x61 followed by setFlags(0x6) gives 0x66.
        this.flags &= ~MODIFY_MASK;
        this.flags |= flags & MODIFY_MASK;
        this.descriptor = encodeKey(this.key, this.flags);
    }

    /**
     * Returns the getter associated with the property.
     * @return the getter for the property.
     */
    public abstract MethodHandle getGetter();

    /**
     * Get the property key.
     *
     * @return The key.
     */
    public String getKey() {
        return key;
    }

    /**
     * Returns the setter associated with the property.
     * @return the setter for the property.
     */
    public abstract MethodHandle getSetter();

    /**
     * Returns the user defined getter function, if any.
     * @return the user defined getter function, or null if not user defined.
     */
    public ScriptFunction getGetterFunction() {
        return null;
    }

    /**
     * Returns the user defined setter function, if any.
     * @return the user defined setter function, or null if not user defined.
     */
    public ScriptFunction getSetterFunction() {
        return null;
    }

    /**
     * Return property spill slot.
     *
     * @return The spill slot, -1 if not a spill property.
     */
    public int getSlot() {
        return -1;
    }

    /**
     * Encode a property key into a property field descriptor.
     * @param buffer String builder buffer to store descriptor
     * @param key    the property key
     * @param flags  the property flags
     * @return a property field descriptor
     */
    public static String encodeKey(final StringBuilder buffer, final String key, final int flags) {
        // The start offset is recorded so that only the text appended here is returned, even when
        // the caller's buffer already holds earlier text.
        final int start = buffer.length();

        // The first character tells parameter fields from object fields. isObjectField and
        // isParameterField read it back.
        if ((flags & IS_PARAMETER) != 0) {
            buffer.append(parameterField);
        } else {
            buffer.append(objectField);
        }

        final String mangledString = Mangler.mangle(key);

        // The second character records whether the key was mangled. fieldKey uses it to decide
        // whether to unmangle.
        if (mangledString != null) {
            buffer.append(mangledKey).
                   append(mangledString);
        } else {
            buffer.append(stringKey).
                   append(key);
        }

        // The buffer keeps the appended descriptor, so a caller can build several descriptors in
        // one buffer.
        return buffer.substring(start);
    }

    /**
     * Encode a property key into a property field descriptor.
     * @param buffer String builder buffer to store descriptor
     * @param key    the property key
     * @return a property field descriptor
     */
    public static String encodeKey(final StringBuilder buffer, final String key) {
        return  encodeKey(buffer, key, 0);
    }

    /**
     * Encode a property key into a property field descriptor.
     * @param key   the property key
     * @param flags the property flags
     * @return a property field descriptor
     */
    public static String encodeKey(final String key, final int flags) {
        final StringBuilder buffer = new StringBuilder();
        encodeKey(buffer, key, flags);
        return buffer.toString();
    }

    /**
     * Encode a property key into a property field descriptor.
     * @param key   the property key
     * @return a property field descriptor
     */
    public static String encodeKey(final String key) {
        return  encodeKey(key, 0);
    }

    /**
     * Check if a field descriptor belongs to an object field
     * @param fieldDescriptor field descriptor to check
     * @return true if object field
     */
    public static boolean isObjectField(final String fieldDescriptor) {
        // Expects a descriptor of at least one character. An empty string throws
        // StringIndexOutOfBoundsException.
        return fieldDescriptor.charAt(0) == objectField;
    }

    /**
     * Check if a field descriptor belongs to a parameter field
     * @param fieldDescriptor field descriptor to check
     * @return true if parameter field
     */
    public static boolean isParameterField(final String fieldDescriptor) {
        return fieldDescriptor.charAt(0) == parameterField;
    }

    /**
     * Inverse of {@link #encodeKey}, restores a key from a field descriptor
     * @param fieldDescriptor the field descriptor
     * @return the key used to create that descriptor
     */
    public static Object fieldKey(final String fieldDescriptor) {
        // Assumes the two-character prefix written by encodeKey. A descriptor shorter than two
        // characters throws StringIndexOutOfBoundsException.
        final String keyString = fieldDescriptor.substring(2);

        return (fieldDescriptor.charAt(1) == mangledKey) ? Mangler.unmangle(keyString) : keyString;
    }

    @Override
    public int hashCode() {
        // Combines exactly the fields compared in equals, key and flags, so equal properties hash
        // alike. A null key hashes as 0.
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
        // Compares only key and flags, not the class or descriptor. Two different Property
        // subclasses with the same key and flags are therefore equal here, except user-accessor
        // properties, which are equal only to themselves.
        return flags == otherProperty.flags && (key == null ? otherKey == null : key.equals(otherKey));
    }

    @Override
    public String toString() {
        // Produces text such as "x(0x21) SpillProperty", to which SpillProperty appends its slot.
        return getKey() + '(' + "0x" + Integer.toHexString(flags) + ") " + getClass().getSimpleName();
    }

    /**
     * UserAccessors is a property with a user defined getter and/or setter function in script.
     */
    public static class UserAccessors extends Property {
        private final ScriptFunction getterFunction;
        private final ScriptFunction setterFunction;
        private final MethodHandle getterHandle;
        private final MethodHandle setterHandle;

        /**
         * Constructor
         * @param key    The key to property.
         * @param flags  Property flags.
         * @param getterFunction user defined getter function or null if none.
         * @param setterFunction user defined setter function or null if none.
         */
        public UserAccessors(final String key, final int flags, final ScriptFunction getterFunction, final ScriptFunction setterFunction) {
            super(key, flags);
            this.getterFunction = getterFunction;
            this.setterFunction = setterFunction;

            if (getterFunction != null) {
                // The script function's invoke handle is adapted, then cast to the same generic
                // getter type that AccessorProperty uses. This lets callers treat all getters
                // uniformly.
                final MethodHandle handle = ScriptObject.pairArguments(getterFunction.getInvokeHandle(), Linker.getObjectType);
                getterHandle = handle.asType(Linker.getObjectType);
            } else {
                getterHandle = null;
            }

            if (setterFunction != null) {
               // Same adaptation as the getter, using the generic setter type.
               final MethodHandle handle = ScriptObject.pairArguments(setterFunction.getInvokeHandle(), Linker.setObjectType);
               setterHandle = handle.asType(Linker.setObjectType);
            } else {
               setterHandle = null;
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

        @Override
        public boolean equals(final Object other) {
            if (other instanceof Property) {
                // A UserAccessors equals only itself, so two accessor properties with the same
                // key, flags and functions stay distinct.
                return this == other;
            }
            return false;
        }

        @Override
        public int hashCode() {
            // Equal objects are identical here, so any hash is consistent. System.identityHashCode
            // returns 0 for a missing function, leaving the base hash unchanged on that side.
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
     * SpillProperty is an accessor property with a slot in the spill array of a given object.
     */
    public static class SpillProperty extends AccessorProperty {
        /**
         * Index into the owner's spill array. It is meaningful only when IS_SPILL is set, and
         * getSlot reports it regardless.
         */
        int slot;

        /**
         * Constructor
         *
         * @param key    property key
         * @param flags  property flags
         * @param slot   property spill slot
         * @param getter getter for the property
         * @param setter setter for the property
         */
        public SpillProperty(final String key, final int flags, final int slot, final MethodHandle getter, final MethodHandle setter) {
            super(key, flags, getter, setter);
            this.slot = slot;
        }

        private SpillProperty(final SpillProperty property) {
            super(property);
            this.slot = property.slot;
        }

        @Override
        public Property cloneProperty() {
            return new SpillProperty(this);
        }

        @Override
        public MethodHandle getGetter() {
             if (isSpill()) {
                // The receiver argument is first passed through SPILLGETTER, so the stored getter
                // receives the spill array rather than the ScriptObject. A new handle is built on
                // every call.
                return MethodHandles.filterArguments(super.getGetter(), 0, SPILLGETTER);
            }
            return super.getGetter();
        }

        @Override
        public MethodHandle getSetter() {
            if (isSpill()) {
                // Same receiver-to-spill-array substitution as in getGetter, applied to the
                // setter.
                return MethodHandles.filterArguments(super.getSetter(), 0, SPILLGETTER);
            }
            return super.getSetter();
        }

        @Override
        public int getSlot() {
            return slot;
        }

        @Override
        public String toString() {
            return super.toString() + '[' + slot + ']';
        }

        @Override
        public int hashCode() {
            return super.hashCode() ^ slot;
        }

        @Override
        public boolean equals(final Object other) {
            if (this == other) {
                return true;
            }
            // Equality additionally requires the other object to be a SpillProperty with the same
            // slot, matching the slot folded into hashCode.
            return other instanceof SpillProperty && super.equals(other) && slot == ((SpillProperty)other).slot;
        }
    }

    /**
     * AccessorProperty is a {@link Property} implementation for
     * properties that contain a getter and setter
     */
    public static class AccessorProperty extends Property {
        private MethodHandle getter;
        private MethodHandle setter;

        /**
         * Constructor
         * @param key    The key to the property.
         * @param flags  The property flags.
         * @param getter The property getter.
         * @param setter The property setter.
         */
        public AccessorProperty(final String key, final int flags, final MethodHandle getter, final MethodHandle setter) {
            super(key, flags);
            // Handles are cast once here to the generic getter and setter types. A handle of an
            // incompatible type fails at construction with WrongMethodTypeException.
            this.getter = getter != null ? getter.asType(Linker.getObjectType) : null;
            this.setter = setter != null ? setter.asType(Linker.setObjectType) : null;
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

        /**
         * Stores the handle as given, without the asType conversion the constructor applies.
         * Callers must supply a handle already of the generic getter type.
         */
        public final void setGetter(final MethodHandle getter) {
            this.getter = getter;
        }

        /**
         * Stores the handle unconverted, as setGetter does. The caller must pass a handle already
         * of the generic setter type.
         */
        public final void setSetter(final MethodHandle setter){
            this.setter = setter;
        }
    }

    /**
     * FieldProperty is a property that generates simple getters and setters to
     * directly access the fields in a {@link ScriptObject} class.
     */
    public static class FieldProperty extends Property {
        private final Field field;

        /**
         * Constructor
         *
         * @param key   The key to the property.
         * @param flags The property flags.
         * @param field The field associated with the property.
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
         * Get the field associated with the FieldProperty.
         *
         * @return the field
         */
        public Field getField() {
            return field;
        }

        @Override
        public MethodHandle getGetter() {
            final Class<?> fieldClass = field.getDeclaringClass();
            // Parameter properties are reached through generated methods on the declaring class
            // rather than the field itself. The method name is "G$" plus the descriptor, for
            // example "G$PSx" when the key is not mangled.
            if(isParameter()) {
                return Linker.getMethodHandle(fieldClass, "G$" + getDescriptor(), Object.class);
            }
            return Linker.makeGetter(field);
        }

        @Override
        public MethodHandle getSetter() {
            final Class<?> fieldClass = field.getDeclaringClass();
            // The setter for a parameter is the generated "S$" method taking and returning Object,
            // named from the same descriptor as the getter.
            if(isParameter()) {
                return Linker.getMethodHandle(fieldClass, "S$" + getDescriptor(), Object.class, Object.class);
            }

            return Linker.makeSetter(field);
        }

        @Override
        public String toString() {
            return super.toString() + '[' + field.getName() + ']';
        }
    }
}
