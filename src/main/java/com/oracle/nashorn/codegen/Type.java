package com.oracle.nashorn.codegen;

/**
 * Compile time type of a symbol: the JVM value kind that a value is kept in.
 * Types are ordered by width; a wider type can hold every value of a narrower one.
 */
public abstract class Type {
    /** boolean, kept as a JVM int */
    public static final Type BOOLEAN = new ValueType("boolean", "Z", 0, false);

    /** 32-bit signed integer */
    public static final Type INT = new ValueType("int", "I", 1, false);

    /** 32-bit unsigned integer, carried as a JVM long */
    public static final Type UINT32 = new ValueType("uint32", "J", 2, true);

    /** 64-bit integer */
    public static final Type LONG = new ValueType("long", "J", 3, true);

    /** double precision number */
    public static final Type NUMBER = new ValueType("number", "D", 4, true);

    /** any object */
    public static final Type OBJECT = new ValueType("object", "Ljava/lang/Object;", 5, false);

    /** Width used by {@link #widest(Type, Type)} for every object type. */
    private static final int OBJECT_WEIGHT = 5;

    private final String name;

    private final String descriptor;

    private final int weight;

    private final boolean category2;

    /**
     * The constructor is private, so only the nested ValueType and ClassType can create types.
     */
    private Type(final String name, final String descriptor, final int weight, final boolean category2) {
        this.name       = name;
        this.descriptor = descriptor;
        this.weight     = weight;
        this.category2  = category2;
    }

    /**
     * Get the JVM descriptor of values of this type.
     *
     * @return descriptor, e.g. "D"
     */
    public String getDescriptor() {
        return descriptor;
    }

    @Override
    public String toString() {
        return name;
    }

    /**
     * Get the type in which values of a Java class are kept.
     *
     * @param clazz the class
     * @return INT, LONG, NUMBER, BOOLEAN, OBJECT or a class type
     */
    public static Type typeFor(final Class<?> clazz) {
        if (clazz == Integer.class || clazz == int.class) {
            return INT;
        } else if (clazz == Long.class || clazz == long.class) {
            return LONG;
        } else if (clazz == Double.class || clazz == double.class) {
            return NUMBER;
        } else if (clazz == Boolean.class || clazz == boolean.class) {
            return BOOLEAN;
        } else if (clazz == Object.class) {
            return OBJECT;
        }
        // Any other class, including other boxed or primitive classes, gets a new ClassType on
        // every call, so class types must be compared with equals rather than ==.
        return new ClassType(clazz);
    }

    /**
     * Get the wider of two types. A null type yields the other one; two different object types
     * yield OBJECT.
     *
     * @param type0 first type or null
     * @param type1 second type or null
     * @return the widest type
     */
    public static Type widest(final Type type0, final Type type1) {
        if (type0 == null) {
            return type1;
        } else if (type1 == null) {
            return type0;
        } else if (type0.equals(type1)) {
            return type0;
        } else if (type0.weight >= OBJECT_WEIGHT || type1.weight >= OBJECT_WEIGHT) {
            return OBJECT;
        }
        // The value type weights run from BOOLEAN 0 to NUMBER 4 and are all distinct, so a tie
        // never reaches this line. widest(INT, NUMBER) gives NUMBER, and widest(BOOLEAN, UINT32)
        // gives UINT32.
        return type0.weight > type1.weight ? type0 : type1;
    }

    /** @param type type to test @return true if boolean */
    public static boolean isBooleanType(final Type type) {
        // Reference comparison is enough because each value type has exactly one instance.
        return type == BOOLEAN;
    }

    /** @param type type to test @return true if int */
    public static boolean isIntegerType(final Type type) {
        return type == INT;
    }

    /** @param type type to test @return true if uint32 */
    public static boolean isUint32Type(final Type type) {
        return type == UINT32;
    }

    /** @param type type to test @return true if long */
    public static boolean isLongType(final Type type) {
        return type == LONG;
    }

    /** @param type type to test @return true if number */
    public static boolean isNumberType(final Type type) {
        return type == NUMBER;
    }

    /** @param type type to test @return true if int, uint32, long or number */
    public static boolean isNumericType(final Type type) {
        return type == INT || type == UINT32 || type == LONG || type == NUMBER;
    }

    /** @param type type to test @return true if an object type (OBJECT or a class type) */
    public static boolean isObjectType(final Type type) {
        // A null type gives false. Both OBJECT and every class type have the object weight, so
        // both count as object types.
        return type != null && type.weight >= OBJECT_WEIGHT;
    }

    /** @param type type to test @return true if values take two JVM stack words */
    public static boolean isCategory2Type(final Type type) {
        // This test reads the type's field, so a null type throws NullPointerException. UINT32 is
        // category 2 because it is carried in a JVM long.
        return type.category2;
    }

    /**
     * A primitive value type; the six constants are its only instances.
     */
    private static final class ValueType extends Type {
        ValueType(final String name, final String descriptor, final int weight, final boolean category2) {
            super(name, descriptor, weight, category2);
        }
    }

    /**
     * The object type of a specific Java class.
     */
    public static final class ClassType extends Type {
        private final Class<?> clazz;

        ClassType(final Class<?> clazz) {
            // The descriptor comes from ASM, for example "Ljava/lang/String;" for String. The
            // weight is always the object weight.
            super(clazz.getName(), org.objectweb.asm.Type.getDescriptor(clazz), OBJECT_WEIGHT, false);
            this.clazz = clazz;
        }

        /**
         * Get the Java class of this type.
         *
         * @return the class
         */
        public Class<?> getClassType() {
            return clazz;
        }

        @Override
        public boolean equals(final Object other) {
            // Classes are compared by reference, so the same class name loaded by two class
            // loaders gives two unequal types.
            return other instanceof ClassType && ((ClassType)other).clazz == clazz;
        }

        @Override
        public int hashCode() {
            return clazz.hashCode();
        }
    }
}
