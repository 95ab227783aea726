package com.oracle.nashorn.runtime;

import com.oracle.nashorn.compat.Objects;

import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.reflect.Field;

/**
 * Property descriptor.
 *
 */
public abstract class Property {

    /** Is this property is non-writable? */
    public static final int NOT_WRITABLE     = 0x1;

    /** Is this property is non-enumerable? */
    public static final int NOT_ENUMERABLE   = 0x2;

    /** Is this property is non-configurable? */
    public static final int NOT_CONFIGURABLE = 0x4;

    /** Is this property NOT a declared variable but a property assignment only */
    public static final int NOT_VAR          = 0x10;

    /** Is this a property that spills over primary storage into extended storage? */
    public static final int IS_SPILL         = 0x20;

    /** Is this property a function parameter? */
    public static final int IS_PARAMETER     = 0x40;

    /** Property modification mask */
    public static final int MODIFY_MASK = 0xF;

    //used in field names
    private static final char objectField = 'O';
    /**
     * Field names start with one of these prefix characters, then a key-kind character, then the
     * key.
     */
    private static final char parameterField = 'P';
    private static final char mangledKey = 'M';
    private static final char stringKey = 'S';

    /** Property key. */
    private final String key;

    /** Flags that control the behavior of this property. See {@link Property} for public flag constants. */
    protected int flags;

    /**
     * Cached encodeKey result; every flag change rebuilds it so it stays in step with
     * IS_PARAMETER.
     */
    private String descriptor;

    /**
     * Constructor
     *
     * @param key   Key to property.
     * @param flags Property flags.
     */
    public Property(final String key, final int flags) {
        this.key   = key;
        this.flags = flags;
        this.descriptor = encodeKey(key, flags);
    }

    /**
     * Copy constructor.
     *
     * @param property Property to copy.
     */
    private Property(final Property property) {
        this.key        = property.key;
        this.flags      = property.flags;
        this.descriptor = property.descriptor;
    }

    /**
     * Return a copy of this property object.
     * @return new Property
     */
    public abstract Property cloneProperty();

    /**
     * Property backed by script getter and setter functions, either of which may be null.
     */
    @SuppressWarnings("unused")
    public static class UserAccessors extends Property {
        private final ScriptFunction getterFunction;
        private final ScriptFunction setterFunction;

        private final MethodHandle getterHandle;
        private final MethodHandle setterHandle;

        public UserAccessors(final String key, final int flags, final ScriptFunction getterFunction,
                final ScriptFunction setterFunction) {
            super(key, flags);

            this.getterFunction = getterFunction;
            this.setterFunction = setterFunction;

            if (getterFunction != null) {
                // The invoke handle is adapted to the standard getter shape so callers can treat
                // it like any other property getter.
                MethodHandle handle = ScriptObject.pairArguments(getterFunction.getInvokeHandle(), Linker.getObjectType);
                this.getterHandle = handle.asType(Linker.getObjectType);
            } else {
                this.getterHandle = null;
            }

            if (setterFunction != null) {
                MethodHandle handle = ScriptObject.pairArguments(setterFunction.getInvokeHandle(), Linker.setObjectType);
                this.setterHandle = handle.asType(Linker.setObjectType);
            } else {
                this.setterHandle = null;
            }
        }

        private UserAccessors(final UserAccessors property) {
            super(property);
            this.getterFunction = property.getterFunction;
            this.setterFunction = property.setterFunction;
            this.getterHandle = property.getterHandle;
            this.setterHandle = property.setterHandle;
        }

        @Override
        public Property cloneProperty() {
            return new UserAccessors(this);
        }

        /**
         * Identity equality: two accessor properties are equal only when they are the same
         * instance.
         */
        @Override
        public boolean equals(final Object other) {
            if (other instanceof Property) {
                return this == other;
            }
            return false;
        }

        @Override
        public int hashCode() {
            // Uses identity hashes of the functions, consistent with identity-based equality.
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
     * Accessor property that also records a slot index in the object's spill array.
     */
    @SuppressWarnings("unused")
    public static class SpillProperty extends AccessorProperty {
        int slot;

        /**
         * Constructor - used for properties stored in {@link ScriptObject} spill arrays.
         * @param key    the key
         * @param flags  the flags for this property
         * @param slot   the spill slot
         * @param getter the getter for the property
         * @param setter the setter for the property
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
                // When flagged as spill, argument 0 goes through the spill field getter, so the
                // underlying handle receives the Object[] spill array instead of the object.
                return MethodHandles.filterArguments(super.getGetter(), 0, SPILLGETTER);
            }
            return super.getGetter();
        }

        @Override
        public MethodHandle getSetter() {
            if (isSpill()) {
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
            return super.toString() + "[" + slot + "]";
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
            // The cast is reached only for a SpillProperty whose flags and key
            // matched in super.equals.
            return other instanceof SpillProperty && super.equals(other) && slot == ((SpillProperty)other).slot;
        }
    }

    public static class AccessorProperty extends Property {
        private MethodHandle getter;

        private MethodHandle setter;

        /**
         * Constructor
         *
         * @param key    Property key.
         * @param flags  Property flags.
         * @param getter Getter for the property, or null if just a field
         * @param setter Setter for the property, or null if just a field paired with a getter
         */
        public AccessorProperty(final String key, final int flags, final MethodHandle getter, final MethodHandle setter) {
            super(key, flags);
            // Handles are fitted to the generic object getter and setter types when stored; later
            // setGetter and setSetter store handles unchanged.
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

        public final void setGetter(final MethodHandle getter) {
            this.getter = getter;
        }

        public final void setSetter(final MethodHandle setter) {
            this.setter = setter;
        }
    }

    /**
     * Property stored in a Java field; parameter properties go through generated G$ and S$
     * accessor methods instead.
     */
    public static class FieldProperty extends Property {

        private final Field field;

        /**
         * Constructor
         *
         * @param key     the property key
         * @param flags   the property flags.
         * @param field   The field.
         */
        public FieldProperty(final String key, final int flags, final Field field) {
            super(key, flags);
            this.field      = field;
        }

        private FieldProperty(final FieldProperty property) {
            super(property);
            this.field = property.field;

        }

        @Override
        public Property cloneProperty() {
            return new FieldProperty(this);
        }

        public Field getField() {
            return field;
        }

        @Override
        public MethodHandle getGetter() {
            final Class<?> fieldClass = field.getDeclaringClass();
            if (isParameter()) {
                // The accessor name is the descriptor prefixed with G$, so it depends on the
                // current flags.
                return Linker.getMethodHandle(fieldClass, "G$" + getDescriptor(),
                        Object.class);
            }
            return Linker.makeGetter(field);
        }

        @Override
        public MethodHandle getSetter() {
            final Class<?> fieldClass = field.getDeclaringClass();
            if (isParameter()) {
                return Linker.getMethodHandle(fieldClass, "S$" + getDescriptor(),
                        Object.class, Object.class);
            }
            return Linker.makeSetter(field);
        }

        @Override
        public String toString() {
            return super.toString() + "[" + field.getName() + "]";
        }

    }

    /**
     * Generate a field name. This name depends on the key, mangled if needed,
     * and on whether we are a field taken from a function parameter list
     *
     * @param builder a StringBuilder for the name. This builder will be modified
     * @param key a key for the field
     * @param flags flags, such as is it a field from a parameter position
     * @return the field name
     */
    public static String encodeKey(final StringBuilder builder, final String key, final int flags) {
        // Only text appended by this call is returned, so a shared builder may already hold
        // content.
        final int start = builder.length();

        // First character: P for parameter fields, O otherwise.
        if ((flags & IS_PARAMETER) != 0) {
            builder.append(parameterField);
        } else {
            builder.append(objectField);
        }

        // A non-null result from mangle means the key is stored mangled and marked with M;
        // otherwise it is stored as-is and marked with S. For key "x" without parameter flag and
        // no mangling this gives "OSx".
        final String mangledString = Mangler.mangle(key);
        if (mangledString != null) {
            builder.append(mangledKey);
            builder.append(mangledString);
        } else {
            builder.append(stringKey);
            builder.append(key);
        }

        return builder.substring(start);
    }

    public static String encodeKey(final StringBuilder builder, final String key) {
        return encodeKey(builder, key, 0);
    }

    public static String encodeKey(final String key, final int flags) {
        return encodeKey(new StringBuilder(), key, flags);
    }

    public static String encodeKey(final String key) {
        return encodeKey(key, 0);
    }

    /**
     * Check whether a field name is an Object field
     * @param str field name
     * @return true if object field, false otherwise
     */
    public static boolean isObjectField(final String str) {
        // Expects a non-empty string; an empty name throws.
        return str.charAt(0) == objectField;
    }

    public static boolean isParameterField(final String str) {
        return str.charAt(0) == parameterField;
    }

    public static Object fieldKey(final String str) {
        // Skips the two prefix characters; the second one says whether the remainder must be
        // unmangled.
        final String subStr = str.substring(2);
        return  str.charAt(1) == mangledKey ? Mangler.unmangle(subStr) : subStr;
    }

    public boolean hasAccessors() {
        return false;
    }

    public boolean hasGetterFunction() {
        return false;
    }

    public boolean hasSetterFunction() {
        return false;
    }

    public boolean isWritable() {
        return (flags & NOT_WRITABLE) == 0;
    }

    public boolean isConfigurable() {
        return (flags & NOT_CONFIGURABLE) == 0;
    }

    public boolean isEnumerable() {
        return (flags & NOT_ENUMERABLE) == 0;
    }

    public boolean isVar() {
        return (flags & NOT_VAR) == 0;
    }

    public boolean isParameter() {
        return (flags & IS_PARAMETER) != 0;
    }

    /**
     * Check whether this property is flagged as a spill property.
     *
     * @return true if spill
     */
    public boolean isSpill() {
        return (flags & IS_SPILL) != 0;
    }

    public String getDescriptor() {
        return descriptor;
    }

    public void addFlags(final int propertyFlags) {
        this.flags |= propertyFlags;
        this.descriptor = encodeKey(key, flags);
    }

    public int getFlags() {
        return flags;
    }

    /**
     * Only the writable, enumerable and configurable bits and bit 0x8 are returned; NOT_VAR,
     * IS_SPILL and IS_PARAMETER lie outside the mask.
     */
    public int getModifyFlags() {
        return flags & MODIFY_MASK;
    }

    public void removeFlags(final int propertyFlags) {
        this.flags &= ~propertyFlags;
        this.descriptor = encodeKey(key, flags);
    }

    public void setFlags(final int propertyFlags) {
        // Bits outside MODIFY_MASK are kept, so spill and parameter state survive a flag reset.
        this.flags &= ~MODIFY_MASK;
        this.flags |= propertyFlags & MODIFY_MASK;
        this.descriptor = encodeKey(key, flags);
    }

    public abstract MethodHandle getGetter();

    public String getKey() {
        return key;
    }

    public abstract MethodHandle getSetter();

    public ScriptFunction getGetterFunction() {
        return null;
    }

    public ScriptFunction getSetterFunction() {
        return null;
    }

    public int getSlot() {
        return -1;
    }

    /** Method handle for spill getter */
    private static final MethodHandle SPILLGETTER = Linker.makeGetter(ScriptObject.class, "spill", Object[].class);

    @Override
    public int hashCode() {
        return Objects.hashCode(key) ^ flags;
    }

    @Override
    public boolean equals(final Object other) {
        if (this == other) {
            return true;
        }

        if (!(other instanceof Property)) {
            return false;
        }

        final Property otherProperty = (Property)other;
        final Object   otherKey      = otherProperty.key;

        // Compares flags and key only; accessors and slots are compared by subclasses.
        return this.flags == otherProperty.flags && (this.key == null ? otherKey == null : this.key.equals(otherKey));
    }

    @Override
    public String toString() {
        return getKey() + "(0x" + Integer.toHexString(flags) + ") " + getClass().getSimpleName();
    }

}
