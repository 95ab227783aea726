/*
 * Links script operations on ordinary Java objects and arrays to method handles, each wrapped in a
 * Link with a guard that decides when the link still applies. lookupPrimitive dispatches on the
 * call type to the find* methods. These try a field, array accessor or explicit signature first,
 * then fall back to bean-style get/is/set methods or to overloaded public methods. Overloads are
 * filtered by isMatch and ranked pairwise by betterMethod. setMethodHandle and convertArguments
 * then reshape the chosen handle to the call site's type, adding per-parameter conversions and
 * turning void results into undefined. The weight and primitive-name maps are static tables filled
 * once in static initializers and only read afterwards.
 */
package com.oracle.nashorn.runtime;

import com.oracle.nashorn.compat.ScriptRuntimeObjects;

import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;
import java.lang.reflect.Array;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class NativeJavaObject {
    /**
     * Handle on Array.getLength, used by findGetMethod when a script reads "length" on a Java
     * array.
     */
    private static final MethodHandle GETLENGTH = Linker.getMethodHandle(Array.class, "getLength", Object.class);

    /**
     * The index arrives as a script number, and only whole values that fit in an int select an
     * element. 2.0 reads element 2. 1.5 fails the check, NaN fails because (int)NaN is 0, and 1e10
     * fails because the cast saturates to Integer.MAX_VALUE, so all three give undefined. A whole
     * but out-of-range index such as -1.0 passes the check, and Array.get then throws
     * ArrayIndexOutOfBoundsException.
     */
    public static Object arrayGet(final Object array, final double index) {
        if((int)index == index) {
            return Array.get(array, (int)index);
        }
        return ScriptRuntimeObjects.UNDEFINED;
    }

    /**
     * Takes an Object array and a double index; findGetIndexMethod runs it through
     * convertArguments so the site's key is converted to a double first.
     */
    private static final MethodHandle ARRAYGET = Linker.getMethodHandle(NativeJavaObject.class, "arrayGet", Object.class, double.class);

    /**
     * Same whole-number rule as arrayGet, and a fractional index is ignored without writing. The
     * value first goes through convertToJava with the array's component type, so 3.7 stored into
     * an int[] becomes 3. The result is undefined whether or not a write happened.
     */
    public static Object arraySet(final Object array, final double index, final Object value) {
        if((int)index == index) {
            final Class<?> elementType = array.getClass().getComponentType();
            Array.set(array, (int)index, convertToJava(value, elementType));
        }
        return ScriptRuntimeObjects.UNDEFINED;
    }

    /**
     * Used by findSetIndexMethod, adapted to the call site's type like ARRAYGET.
     */
    private static final MethodHandle ARRAYSET = Linker.getMethodHandle(NativeJavaObject.class, "arraySet", Object.class, double.class, Object.class);

    /**
     * Entry point for a receiver that is a plain Java object or array: each call type is routed to
     * its finder. NEW is not expected here, so it raises AssertionError.
     */
    static Link lookupPrimitive(final LinkerCallSite callSite, final Object receiver) {
        switch(callSite.getCallType()) {
        case NEW:
            throw new AssertionError("should not reach here");
        case CALL:
            return findCallMethod(callSite, receiver);
        case GET:
            return findGetMethod(callSite, receiver);
        case GETINDEX:
            return findGetIndexMethod(callSite, receiver);
        case SET:
            return findSetMethod(callSite, receiver);
        case SETINDEX:
            return findSetIndexMethod(callSite, receiver);
        default:
            throw new AssertionError("unknown call type " + callSite.getCallType());
        }
    }

    private static boolean isStaticMethod(final Method method) {
        return (method.getModifiers() & Modifier.STATIC) != 0;
    }

    /**
     * Only boxed classes can pass, since primitive classes such as int.class are not subclasses of
     * Number. Long.class from Integer.class gives 10 > 7, true; Integer.class from Long.class is
     * false. Float.class has no weight, so widening to Float never counts.
     */
    private static boolean numberUpcast(final Class<?> to, final Class<?> from) {
        if (Number.class.isAssignableFrom(to) && Number.class.isAssignableFrom(from)) {
            return primitiveWeight(to) > primitiveWeight(from);
        }

        return false;
    }

    /**
     * Looser test used by isMatch to decide whether an argument is acceptable at all. Beyond Java
     * assignability and number upcasts, a boolean parameter takes only Boolean, and a char
     * parameter takes Character, String or any Number. Any other primitive takes any Number,
     * including narrowing ones, so a Double argument matches an int parameter.
     */
    private static boolean isAssignable(final Class<?> to, final Class<?> from) {
        if (to.isAssignableFrom(from) || numberUpcast(to, from)) {
            return true;
        }

        if (to.isPrimitive()) {
            if (to == Boolean.TYPE) {
                return from == Boolean.class;
            } else if (to == Character.TYPE) {
                return from == Character.class || from == String.class || Number.class.isAssignableFrom(from);
            } else {
                return Number.class.isAssignableFrom(from);
            }
        }

        return false;
    }

    /**
     * Ranks types for numberUpcast and isBetterAssignable: a higher weight is the wider type, with
     * Object above everything. Classes not listed, such as float, Float, boolean and String, weigh
     * 0 through primitiveWeight(Class).
     */
    private static final HashMap<Class<?>, Integer> primitiveWeight = new HashMap<Class<?>, Integer>();
    static {
        primitiveWeight.put(Object.class, 100);
        primitiveWeight.put(Double.TYPE, 12);
        primitiveWeight.put(Double.class, 11);
        primitiveWeight.put(Long.class, 10);
        primitiveWeight.put(Long.TYPE, 9);
        primitiveWeight.put(Integer.TYPE, 8);
        primitiveWeight.put(Integer.class, 7);
        primitiveWeight.put(Short.TYPE, 6);
        primitiveWeight.put(Short.class, 5);
        primitiveWeight.put(Byte.TYPE, 4);
        primitiveWeight.put(Byte.class, 3);
        primitiveWeight.put(Character.TYPE, 2);
        primitiveWeight.put(Character.class, 1);
    }

    private static int primitiveWeight(final Class<?> primitive) {
        final Integer weight = primitiveWeight.get(primitive);
        return (weight == null) ? 0 : weight;
    }

    /**
     * Stricter test used by betterMethod to decide whether the parameter type to beats from at a
     * position where two overloads differ. Unlike isAssignable, it lets String take char and
     * Character, and it rejects String for a char parameter. Primitives are ranked by weight: long
     * over int is 9 > 8, true; char over byte is 2 > 4, false. A non-primitive that is not a Java
     * supertype never wins, so Long.class over Integer.class is false here.
     */
    private static boolean isBetterAssignable(final Class<?> to, final Class<?> from) {
        if (to.isAssignableFrom(from)) {
            return true;
        } else if (to == String.class && (from == char.class || from == Character.class)) {
            return true;
        } else if (to.isPrimitive()) {
            if (to == Boolean.TYPE) {
                return from == Boolean.class;
            }

            if (to == Character.TYPE) {
                if (from == Character.class) {
                    return true;
                }
                if (from == String.class) {
                    return false;
                }
            }

            return primitiveWeight(to) > primitiveWeight(from);
        }

        return false;
    }

    /**
     * A null entry in callTypes is a wildcard that matches any parameter. A parameter whose type
     * is a single-abstract-method interface also accepts a ScriptFunction argument. For a varargs
     * candidate the trailing array parameter takes zero or more arguments: foo(String, Object...)
     * matches [String] and [String, Integer, null], but not an empty call.
     */
    protected static boolean isMatch(final boolean isVarArgs, final Class<?>[] argTypes, final Class<?>[] callTypes) {
        final int callArity = callTypes.length;
        final int argArity = argTypes.length;

        if (isVarArgs) {
            if (callArity < argArity - 1) {
                return false;
            }
            for (int i = 0; i < argArity - 1; i++) {
                final Class<?> callType = callTypes[i];
                final Class<?> newerType = argTypes[i];

                if (callType != null) {
                    if (!isAssignable(newerType, callType)) {
                        if (!(isSAMInterface(newerType) && ScriptFunction.class.isAssignableFrom(callType))) {
                            return false;
                        }
                    }
                }
            }
            // Trailing arguments are checked against the array's component type; when that type is
            // a single-abstract-method interface, every trailing argument passes.
            final Class<?> varType  = argTypes[argArity - 1].getComponentType();
            for (int i = argArity - 1; i < callArity; i++) {
                final Class<?> callType = callTypes[i];
                if (callType != null) {
                    if (!isSAMInterface(varType) && !isAssignable(varType, callType)) {
                        if (!(isSAMInterface(varType) && ScriptFunction.class.isAssignableFrom(callType))) {
                            return false;
                        }
                    }
                }
            }
        } else {
            // Without varargs the counts must be equal.
            if (callArity != argArity) {
                return false;
            }

            for (int i = 0; i < argArity; i++) {
                final Class<?> callType = callTypes[i];
                final Class<?> newerType = argTypes[i];

                if (callType != null && !isAssignable(newerType, callType)) {
                    if (!(isSAMInterface(newerType) && ScriptFunction.class.isAssignableFrom(callType))) {
                        return false;
                    }
                }
            }
        }

        return true;
    }

    /**
     * Returns whichever of two candidates useMethod should keep while it scans overloads. older is
     * null before the first match, and a newer that fails isMatch never replaces older. Fixed
     * parameters are compared position by position up to the shorter fixed prefix, and the first
     * position with different types decides via isBetterAssignable(newer, older). With both
     * matching, foo(long) beats foo(int) because long over int is true.
     */
    private static Method betterMethod(final Method older, final Method newer, final Class<?>[] javaCallTypes) {
        if (!isMatch(newer.isVarArgs(), newer.getParameterTypes(), javaCallTypes)) {
            return older;
        }

        if (older == null) {
            return newer;
        }

        final Class<?>[] olderTypes = older.getParameterTypes();
        final Class<?>[] newerTypes = newer.getParameterTypes();

        int olderArity = olderTypes.length;
        int newerArity = newerTypes.length;
        final boolean olderIsVarArgs = older.isVarArgs();
        final boolean newerIsVarArgs = newer.isVarArgs();

        if (olderIsVarArgs) {
            olderArity--;
        }

        if (newerIsVarArgs) {
            newerArity--;
        }

        final int arity = Math.min(olderArity, newerArity);

        for (int i = 0; i < arity; i++) {
            final Class<?> olderType = olderTypes[i];
            final Class<?> newerType = newerTypes[i];

            if (olderType != newerType) {
                return isBetterAssignable(newerType, olderType) ? newer : older;
            }
        }

        // When the shared prefix has the same types, the varargs method with more fixed parameters
        // wins, and ties go to newer. Otherwise a fixed-arity method beats a varargs one in either
        // order, and of two fixed-arity methods older is kept, so scan order decides exact
        // duplicates.
        if (olderIsVarArgs && newerIsVarArgs) {
            return olderArity > newerArity ? older : newer;
        }

        return olderIsVarArgs ? newer : older;
    }

    /**
     * Resolves a name carrying an explicit signature such as "indexOf(String,int)" without
     * overload ranking. Parameter types must equal the listed ones exactly, so an int argument
     * does not reach a long parameter. Null is returned for a name without '(', with nothing
     * before it, or not ending in ')', and for a signature no public method has. "foo()" gives an
     * empty type list and matches only a no-argument foo.
     */
    protected static Link exactMethod(final LinkerCallSite callSite, final Class<?> receiverClass, final boolean isClass, final String name) {
        final int idx = name.indexOf('(');
        // not a method signature!
        if (idx == -1) {
            return null;
        }

        final String methodName = name.substring(0, idx);
        // not a method name
        if (methodName.isEmpty()) {
            return null;
        }

        if (name.charAt(name.length() - 1) != ')') {
            return null;
        }

        // Text between the first '(' and the last ')'; each comma-separated piece is resolved by
        // toTypes.
        final String methodSig = name.substring(idx + 1, name.lastIndexOf(')'));
        final Class<?>[] paramTypes = methodSig.isEmpty()? new Class<?>[0] : toTypes(methodSig.split(","));
        final Method[] methods = getPublicMethods(receiverClass);

        for (final Method method : methods) {
            if (methodName.equals(method.getName())) {
                boolean matched = false;
                final Class<?>[] types = method.getParameterTypes();
                if (types.length == paramTypes.length) {
                    matched = true;
                    for (int i = 0; i < types.length; i++) {
                        if (types[i] != paramTypes[i]) {
                            matched = false;
                            break;
                        }
                    }
                }

                if (matched) {
                    return setMethodHandle(callSite, receiverClass, isClass, method);
                }
            }
        }

        return null;
    }

    /**
     * Resolves signature type names with the context's class loader, without initializing the
     * classes. Each name is trimmed, and primitive keywords come from primTypes. A name that fails
     * Class.forName is retried with "java.lang." in front, so " String" resolves to
     * java.lang.String. A name that fails both lookups is reported through ScriptRuntime.typeError
     * with "no.such.java.class".
     */
    protected static Class<?>[] toTypes(final String[] typeNames) {
        final ClassLoader loader = Context.getContext().getLoader();
        final Class<?>[] types = new Class[typeNames.length];
        int idx = 0;

        for (String name : typeNames) {
            name = name.trim();


            final Class<?> type = primTypes.get(name);

            if (type != null) {
                types[idx] = type;
            } else {
                try {
                    types[idx] = Class.forName(name, false, loader);
                } catch (final ClassNotFoundException cnfe) {
                    try {
                        types[idx] = Class.forName("java.lang." + name, false, loader);
                    } catch (ClassNotFoundException ignored) {
                        ScriptRuntime.typeError(Context.getContext(), "no.such.java.class", name);
                    }
                }
            }

            idx++;
        }

        return types;
    }

    /**
     * Keywords accepted by toTypes for the eight primitive types; "void" is not among them.
     */
    private static final Map<String, Class<?>> primTypes = new HashMap<String, Class<?>>();
    static {
        primTypes.put("boolean", Boolean.TYPE);
        primTypes.put("char",    Character.TYPE);
        primTypes.put("byte",    Byte.TYPE);
        primTypes.put("short",   Short.TYPE);
        primTypes.put("int",     Integer.TYPE);
        primTypes.put("long",    Long.TYPE);
        primTypes.put("float",   Float.TYPE);
        primTypes.put("double",  Double.TYPE);
    }

    /**
     * Picks the best public overload named name for the call site's Java argument types by folding
     * betterMethod over getPublicMethods, then links it through setMethodHandle. findGetMethod and
     * findSetMethod call this with bean names. findGetMethod recognises a miss by checking for the
     * EMPTY_GETTER handle built below.
     */
    protected static Link useMethod(final LinkerCallSite callSite, final Class<?> receiverClass, final boolean isClass, final String name) {
        Method bestMethod = null;
        final Method[] methods = getPublicMethods(receiverClass);
        final Class<?>[] javaCallTypes = callSite.getJavaCallTypes();

        for (final Method method : methods) {
            if (name.equals(method.getName())) {
                bestMethod = betterMethod(bestMethod, method, javaCallTypes);
            }
        }

        if (bestMethod != null) {
            return setMethodHandle(callSite, receiverClass, isClass, bestMethod);
        }

        // No matching method: GET and SET fall back to an empty getter or setter,
        // other call types get no link.
        MethodHandle handle = null;
        switch(callSite.getCallType()) {
        case GET:
            handle = Linker.EMPTY_GETTER;
            break;
        case SET:
            handle = Linker.EMPTY_SETTER;
            break;
        default:
            break;
        }
        // isClass selects the guard: Guard.testSelf on receiverClass when set,
        // Guard.testIsInstance otherwise.
        return handle != null ? new Link(handle, null, isClass ? Guard.testSelf(receiverClass) : Guard.testIsInstance(receiverClass)) : null;
    }

    /**
     * Adapts the reflective handle for the chosen method to the call site's type. A null from
     * Linker.getMethodHandle gives no link.
     */
    private static Link setMethodHandle(final LinkerCallSite callSite, final Class<?> receiverClass, final boolean isClass, final Method bestMethod) {
        final boolean isStatic = isStaticMethod(bestMethod);
        MethodHandle methodHandle = Linker.getMethodHandle(bestMethod);
        if (methodHandle != null) {
            final MethodType callType = callSite.type();

            if (isStatic) {
                // We have a static method that was matched from an instance call.
                // drop "this" (or its substitute Class)
                methodHandle = MethodHandles.dropArguments(methodHandle, 0, callType.parameterType(0));
            }

            // Collects the trailing call arguments into the varargs array. If the handle has 3
            // parameters ending in Object[] and the site has 4, then 4 - 3 + 1 = 2 arguments are
            // gathered. After collection each element is its own parameter, so convertArguments
            // converts elements one by one.
            if (bestMethod.isVarArgs()) {
                MethodType methodType = methodHandle.type();
                final int outArity = methodType.parameterCount();
                final int inArity = callType.parameterCount();
                final Class<?> varType = methodType.parameterType(outArity - 1);
                methodHandle = methodHandle.asCollector(varType, inArity - outArity + 1);
            }

            methodHandle = convertArguments(methodHandle, callType, isStatic);

            // Arrays share one guard, and a static method called on a class receiver is guarded by
            // identity. Any other link stays valid for instances of the receiver class.
            MethodHandle guard;
            if (receiverClass.isArray()) {
                guard = Guard.testIsArray();
            } else if (isStatic && isClass) {
                guard = Guard.testSelf(receiverClass);
            } else {
                guard = Guard.testIsInstance(receiverClass);
            }
            return new Link(methodHandle, null, guard);
        }

        return null;
    }

    /**
     * Widens any Number to a boxed Double, so an Integer 3 becomes 3.0; other values, null
     * included, pass unchanged. convertArguments uses it for Object parameters.
     */
    static final Object upcastNumber(Object number) {
        if(number instanceof Number) {
            return ((Number) number).doubleValue();
        }
        return number;
    }

    /**
     * Filter for Double parameters: a Number becomes its double value, and null stays null. Any
     * other value fails the cast with ClassCastException.
     */
    static final Double upcastNumberToDouble(Object number) {
        if(number instanceof Number) {
            return ((Number) number).doubleValue();
        }
        return (Double)number;
    }

    private static final MethodHandle UPCAST_NUMBER;
    private static final MethodHandle UPCAST_NUMBER_TO_DOUBLE;
    static final MethodHandle CONVERTTOJAVA;

    static {
        // Resolved once at class initialization. A failed lookup is rethrown as a RuntimeException
        // carrying only the message, which makes initialization of this class fail.
        try {
            UPCAST_NUMBER = MethodHandles.lookup().findStatic(NativeJavaObject.class, "upcastNumber", MethodType.methodType(Object.class, Object.class));
            UPCAST_NUMBER_TO_DOUBLE = MethodHandles.lookup().findStatic(NativeJavaObject.class, "upcastNumberToDouble", MethodType.methodType(Double.class, Object.class));
            CONVERTTOJAVA = MethodHandles.lookup().findStatic(NativeJavaObject.class, "convertToJava", MethodType.methodType(Object.class, Object.class, Class.class));
        } catch (final IllegalAccessException e) {
            throw new RuntimeException(e.getMessage());
        } catch (final NoSuchMethodException e) {
            throw new RuntimeException(e.getMessage());
        }
    }

    /**
     * Shorthand that passes isStatic as true; findGetIndexMethod and findSetIndexMethod use it for
     * the array handles.
     */
    protected static MethodHandle convertArguments(final MethodHandle methodHandle, final MethodType callType) {
        return convertArguments(methodHandle, callType, true);
    }

    /**
     * Builds one filter per target parameter that turns an incoming script value into that
     * parameter's Java type. The filters are applied only when at least one position needs
     * converting, and the result is finally adapted with asType to the call site's exact type.
     */
    protected static MethodHandle convertArguments(final MethodHandle methodHandle, final MethodType callType, final boolean isStatic) {
        final MethodType methodType = methodHandle.type();
        final int outArity = methodType.parameterCount();
        // walk through the args and find the ones that need filters
        final MethodHandle[] filters = new MethodHandle[outArity];
        boolean changed = false;
        for(int i = 0; i < outArity; i++) {

            final Class<?> outType = methodType.parameterType(i);
            MethodHandle filter = null;

            // Primitives are tested before reference types. int, short and byte share TOINTEGER,
            // which explicitCastArguments casts to the exact parameter type, narrowing like a Java
            // cast.
            if (outType == Double.TYPE) {
                filter = ScriptRuntimeObjects.TONUMBER;
            } else if (outType == Float.TYPE) {
                filter = ScriptRuntimeObjects.TOFLOAT;
            } else if (outType == Boolean.TYPE) {
                filter = ScriptRuntimeObjects.TOBOOLEAN;
            } else if (outType == Long.TYPE) {
                filter = ScriptRuntimeObjects.TOLONG;
            } else if (outType == Character.TYPE) {
                filter = TOCHAR;
            } else if (outType.isPrimitive()) {
                // int, short, byte
                filter = MethodHandles.explicitCastArguments(ScriptRuntimeObjects.TOINTEGER, MethodType.methodType(outType, Object.class));
            } else if (outType == String.class) {
                // assume not string subclasses
                filter = ScriptRuntimeObjects.TOSTRING;
            } else if (isSAMInterface(outType)) {
                // Binds the interface class as TOINTERFACE's first argument, then casts the result
                // to the interface. This gives the filter the type (Object) interface, matching
                // the parameter it feeds.
                MethodType target = MethodType.methodType(outType, Object.class);
                filter =  ScriptRuntimeObjects.TOINTERFACE;
                filter = MethodHandles.insertArguments(filter, 0, outType);
                filter = MethodHandles.explicitCastArguments(filter, target);
            } else if (outType == Double.class) {
                filter = UPCAST_NUMBER_TO_DOUBLE;
            } else if (outType == Object.class) {
                filter = UPCAST_NUMBER;
            }

            if (filter != null) {
                filters[i] = filter;
                changed = true;
            } else {
                // Identity filters keep the array aligned with the parameter list for types
                // needing no conversion, such as int[] or an interface with several abstract
                // methods.
                filters[i] = MethodHandles.identity(outType);
            }
        }

        MethodHandle returnHandle = methodHandle;
        if (changed) {
            returnHandle = MethodHandles.filterArguments(returnHandle, 0, filters);
        }

        // filterReturnValue on a void target needs a filter with no parameters, which
        // undefinedFilter is; the Java call then yields undefined to the script.
        if(methodHandle.type().returnType() == Void.TYPE) {
            final MethodHandle undefinedFilter = UNDEFINEDFILTER;
            returnHandle = MethodHandles.filterReturnValue(returnHandle, undefinedFilter);
        }

        // asType bridges boxing and reference casts between the filtered handle and the site's
        // types, and throws WrongMethodTypeException when they cannot be converted.
        return returnHandle.asType(callType);
    }

    /**
     * Converts an argument for a char parameter: the first character of a string, else the
     * integer value of the argument.
     *
     * @param value the argument
     *
     * @return the char to pass
     */
    public static char toChar(final Object value) {
        // An empty string falls through to the numeric path. "hello" gives 'h'. A value whose
        // toInt32 result is 65 gives 'A', and the char cast keeps only the low 16 bits, so 65601
        // also gives 'A'.
        if (value instanceof String && !((String)value).isEmpty()) {
            return ((String)value).charAt(0);
        }
        if (value instanceof Character) {
            return (Character)value;
        }
        return (char)ScriptRuntime.toInt32(value);
    }

    /**
     * Filter for char parameters in convertArguments.
     */
    private static final MethodHandle TOCHAR = Linker.getMethodHandle(NativeJavaObject.class, "toChar", Object.class);

    /**
     * Return filter for void methods in convertArguments.
     */
    private static final MethodHandle UNDEFINEDFILTER = Linker.getMethodHandle(NativeJavaObject.class, "undefinedFilter");

    public static Object undefinedFilter() {
        return ScriptRuntimeObjects.UNDEFINED;
    }

    /**
     * An explicit signature goes to exactMethod, whose null is returned as is. Only lookup by
     * plain name reports "cant.call.property" on a miss, since useMethod returns null for a call
     * site instead of an empty fallback.
     */
    protected static Link findCallMethod(final LinkerCallSite callSite, final Object receiver) {
        final String name = callSite.getName();
        final Class<?> receiverClass = receiver.getClass();

        if (name.indexOf('(') != -1) {
            return exactMethod(callSite, receiverClass, false, name);
        }

        final Link link = useMethod(callSite, receiverClass, false, name);
        if (link != null) {
            return link;
        }

        ScriptRuntime.typeError(Context.getContext(), "cant.call.property", name, ScriptRuntime.toString(receiver));
        throw new AssertionError("should not reach here");
    }

    /**
     * A field getter or array length comes first, then bean accessors: "size" is tried as getSize,
     * then isSize. If neither exists, the EMPTY_GETTER link from the second useMethod is returned.
     * If no getter handle exists and the name is empty, name.charAt(0) throws
     * StringIndexOutOfBoundsException.
     */
    protected static Link findGetMethod(final LinkerCallSite callSite, final Object receiver) {
        final String name = callSite.getName();
        final Class<?> receiverClass = receiver.getClass();

        // User wants to access the length field.
        MethodHandle methodHandle;
        if (receiverClass.isArray() && name.equals("length")) {
            methodHandle = GETLENGTH;
        } else {
            methodHandle = Linker.makeGetter(receiverClass, name);
        }

        if (methodHandle != null) {
            methodHandle = convertArguments(methodHandle, callSite.type(), false);
            return new Link(methodHandle, null, Guard.testIsInstance(receiverClass));
        }


        // We try to find an aptly named bean method, first one that fits, we prefer getters to is-ers
        String beansName = "get" + Character.toUpperCase(name.charAt(0)) + name.substring(1);
        Link link = useMethod(callSite, receiverClass, false, beansName);
        // useMethod answers a miss on a GET site with the EMPTY_GETTER link rather than null, so
        // that handle marks a missing getX and the is-prefix is tried next.
        if (link != null && link.getMethod() != Linker.EMPTY_GETTER) {
            return link;
        }

        beansName = "is" + Character.toUpperCase(name.charAt(0)) + name.substring(1);
        return useMethod(callSite, receiverClass, false, beansName);
    }

    /**
     * Array links share Guard.testIsArray, so one link serves arrays of every component type;
     * arrayGet handles the element type reflectively.
     */
    protected static Link findGetIndexMethod(final LinkerCallSite callSite, final Object receiver) {
        if (receiver.getClass().isArray()) {
            MethodHandle handle = convertArguments(ARRAYGET, callSite.type());
            return new Link(handle, null, Guard.testIsArray());
        }

        // Shaped to the site: the key is ignored, and a numeric site reads NaN.
        MethodHandle handle = MethodHandles.dropArguments(Linker.EMPTY_GETTER, 1, callSite.type().parameterType(1));
        if (callSite.type().returnType() == double.class) {
            handle = MethodHandles.filterReturnValue(handle, Linker.TONUMBERMETHODHANDLE);
        }
        return new Link(handle, null, Guard.testIsInstance(receiver.getClass()));
    }

    /**
     * A setter handle from Linker.makeSetter on the field comes first. Without one, the bean
     * setter "setX" is tried, and useMethod on a SET site returns the EMPTY_SETTER link when that
     * is missing too.
     */
    protected static Link findSetMethod(final LinkerCallSite callSite, final Object receiver) {
        final String name = callSite.getName();
        final Class<?> receiverClass = receiver.getClass();
        final Field field = Linker.getField(receiverClass, name);
        MethodHandle methodHandle = Linker.makeSetter(field);

        if (methodHandle != null) {
            // The value is converted to the field's type, e.g. a script number to an int.
            methodHandle = MethodHandles.filterArguments(methodHandle, 1, MethodHandles.insertArguments(CONVERTTOJAVA, 1, field.getType()));
            // asType then matches the receiver and value slots to the site's declared types.
            methodHandle = methodHandle.asType(callSite.type());
            return new Link(methodHandle, null, Guard.testIsInstance(receiverClass));
        }

        final String beansName = "set" + Character.toUpperCase(name.charAt(0)) + name.substring(1);
        return useMethod(callSite, receiverClass, false, beansName);
    }

    protected static Link findSetIndexMethod(final LinkerCallSite callSite, final Object receiver) {
        if (receiver.getClass().isArray()) {
            MethodHandle handle = convertArguments(ARRAYSET, callSite.type());
            return new Link(handle, null, Guard.testIsArray());
        }

        // For a non-array receiver the key slot, typed as at the site, is dropped from
        // EMPTY_SETTER's handle so the link fits the site's shape.
        return new Link(MethodHandles.dropArguments(Linker.EMPTY_SETTER, 1, callSite.type().parameterType(1)), null, Guard.testIsInstance(receiver.getClass()));
    }

    /**
     * The interface must have exactly one abstract method, not counting the public methods of
     * Object it redeclares; default and static methods do not count.
     */
    protected static boolean isSAMInterface(final Class<?> cl) {
        if (!cl.isInterface()) {
            return false;
        }
        // Counts the methods from getMethods, inherited public ones included, that are abstract
        // and that Linker.getMethod cannot find on Object by the same name and parameter types.
        // Comparator passes: compare counts, while its abstract equals(Object) matches
        // Object.equals and is skipped.
        int abstractMethods = 0;
        for (final Method method : cl.getMethods()) {
            if (Modifier.isAbstract(method.getModifiers()) && Linker.getMethod(Object.class, method.getName(), method.getParameterTypes()) == null) {
                abstractMethods++;
            }
        }
        return abstractMethods == 1;
    }

    /**
     * Converts a script value for a Java slot of expectedType; arraySet uses it, and field setters
     * use it through CONVERTTOJAVA. Only primitive targets convert: a Number goes through
     * convertNumber, so 3.7 for int becomes 3. A String for char yields its first character, and
     * an empty string there throws StringIndexOutOfBoundsException. Boxed targets such as Integer,
     * and all other mismatches, get the value unchanged.
     */
    static Object convertToJava(final Object value, final Class<?> expectedType) {
        if (value == null || value == ScriptRuntimeObjects.UNDEFINED || expectedType == Void.TYPE) {
            // JavaScript null or undefined and a void return type must result in a Java null.
            return null;
        }

        final Class<?> valueType = value.getClass();
        // If expected type is Object or exactly the type of the value, just return it.
        if(expectedType == Object.class || valueType == expectedType) {
            return value;
        }
        if(expectedType.isPrimitive()) {
            if(value instanceof Number) {
                return convertNumber((Number)value, expectedType);
            } else if(value instanceof String && expectedType == Character.TYPE) {
                return Character.valueOf(((String)value).charAt(0));
            }
        }
        // Otherwise, just return it as is.
        return value;
    }

    /**
     * Narrows with the Number accessors, which follow Java casts: 300.0 to byte gives 44, and 65.9
     * to char gives 'A'. The result is boxed, and a non-primitive expectedType returns num
     * unchanged.
     */
    protected static Object convertNumber(final Number num, final Class<?> expectedType) {
        if (expectedType == Character.TYPE) {
            return (char)num.intValue();
        } else if (expectedType == Byte.TYPE) {
            return num.byteValue();
        } else if (expectedType == Short.TYPE) {
            return num.shortValue();
        } else if (expectedType == Integer.TYPE) {
            return num.intValue();
        } else if (expectedType == Long.TYPE) {
            return num.longValue();
        } else if (expectedType == Float.TYPE) {
            return num.floatValue();
        } else if (expectedType == Double.TYPE) {
            return num.doubleValue();
        } else {
            return num;
        }
    }

    /**
     * For a public class this is Class.getMethods. For a non-public class it gathers the public
     * methods of its public interfaces, then, up to Object, those of each public superclass and
     * that superclass's public interfaces. A non-public superclass adds only its public
     * interfaces. Methods reached through public types can be invoked from outside the class's
     * package. The list can hold the same method more than once, and betterMethod then settles
     * between the copies by its tie rules.
     */
    protected static Method[] getPublicMethods(final Class<?> clazz) {
        if (Modifier.isPublic(clazz.getModifiers())) {
            return clazz.getMethods();
        }

        final List<Method> methodList = new ArrayList<>();
        for (final Class<?> iface : clazz.getInterfaces()) {
            if (Modifier.isPublic(iface.getModifiers())) {
                methodList.addAll(Arrays.asList(iface.getMethods()));
            }
        }

        Class<?> sc = clazz.getSuperclass();
        while (sc != null) {
            if (Modifier.isPublic(sc.getModifiers())) {
                methodList.addAll(Arrays.asList(sc.getMethods()));
            }
            for (final Class<?> iface : sc.getInterfaces()) {
                if (Modifier.isPublic(iface.getModifiers())) {
                    methodList.addAll(Arrays.asList(iface.getMethods()));
                }
            }
            sc = sc.getSuperclass();
        }
        return methodList.toArray(new Method[methodList.size()]);
    }
}
