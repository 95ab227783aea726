/*
 * Links script operations on plain Java objects to Java members. lookupPrimitive sends a call
 * site, by its call type, to a finder that returns a Link, which is a method handle plus a guard,
 * or returns null when nothing fits. Calls resolve either through an explicit "name(type,...)"
 * signature, using exactMethod and toTypes, or through overload resolution in useMethod, which
 * folds the candidates from getPublicMethods through betterMethod and isMatch. Property reads and
 * writes try a Linker field handle first and then bean-style get/is/set methods, while indexed
 * access binds arrayGet or arraySet for Java arrays. Handles bound to Java members go through
 * convertArguments, which coerces script values to the parameter types and turns void results into
 * UNDEFINED.
 */
package com.oracle.nashorn.runtime;

import com.oracle.nashorn.compat.ScriptRuntimeObjects;

import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;
import java.lang.reflect.Array;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class NativeJavaObject {

    // length of an array
    private static final MethodHandle GETLENGTH = Linker.getMethodHandle(Array.class, "getLength", Object.class);

    // a[int] getter for java arrays
    public static Object arrayGet(final Object array, final double idx) {
        // The index arrives as a script number, and only integral values index the array. For
        // example, 2.0 casts to 2 and compares equal, so element 2 is read. 2.5 casts to 2 but 2
        // != 2.5, so UNDEFINED comes back, and the same happens for NaN and for values beyond the
        // int range. An integral index outside the array makes Array.get throw.
        if ((int)idx == idx) {
            return Array.get(array, (int)idx);
        }
        return ScriptRuntimeObjects.UNDEFINED;
    }
    /**
     * Bound by findGetIndexMethod, which adapts it to the call site type through convertArguments.
     */
    private static final MethodHandle ARRAYGET =
        Linker.getMethodHandle(NativeJavaObject.class, "arrayGet", Object.class, double.class);

    // a[int] setter for java arrays
    public static Object arraySet(final Object array, final double idx, final Object value) {
        // Same integral-index test as arrayGet: a non-integral index stores nothing. The value is
        // first converted to the component type, so a Double stored into an int[] becomes an
        // Integer that Array.set can unbox.
        if ((int)idx == idx) {
            final Class<?> elementType = array.getClass().getComponentType();
            Array.set(array, (int)idx, convertToJava(value, elementType));
        }
        // UNDEFINED is the result whether or not anything was stored.
        return ScriptRuntimeObjects.UNDEFINED;
    }
    private static final MethodHandle ARRAYSET =
        Linker.getMethodHandle(NativeJavaObject.class, "arraySet", Object.class, double.class, Object.class);

    /**
     * Lookup for Java methods
     *
     * @param callSite dynamic call site
     * @param receiver receiver to check
     *
     * @return null if no match, else return a Link to the appropriate method
     */
    static Link lookupPrimitive(final LinkerCallSite callSite, final Object receiver) {
        // Dispatches on the operation the call site performs. Each finder builds its own handle
        // and guard from the receiver's runtime class, and an unknown call type is treated as an
        // internal error.
        switch(callSite.getCallType()) {
            case NEW:
                // can't use new on primitive types.. Should never get here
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
        final int modifiers = method.getModifiers();
        return (modifiers & Modifier.STATIC) != 0;
    }

    /**
     * Looser than Class.isAssignableFrom. A boolean parameter accepts Boolean, a char parameter
     * accepts Character or String, and every other primitive parameter accepts any Number
     * subclass, so a Double argument matches an int parameter. Reference parameters need ordinary
     * assignability.
     */
    private static boolean isAssignable(final Class<?> to, final Class<?> from) {
        if (to.isAssignableFrom(from)) {
            return true;
        }

        if (to.isPrimitive()) {
            if (to == Boolean.TYPE) {
                return from == Boolean.class;
            } else if (to == Character.TYPE) {
                return from == Character.class || from == String.class;
            } else {
                return Number.class.isAssignableFrom(from);
            }
        }

        return false;
    }

    /**
     * Ranks types for isBetterAssignable: wider numeric types rank higher, a primitive ranks just
     * above its wrapper, and Object ranks highest at 100. boolean, float and every other type get
     * 0.
     */
    private static int primitiveWeight(final Class<?> primitive) {
        if(primitive == Object.class) return 100;
        if(primitive == double.class) return 12;
        if(primitive == Double.class) return 11;
        if(primitive == long.class) return 10;
        if(primitive == Long.class) return 9;
        if(primitive == int.class) return 8;
        if(primitive == Integer.class) return 7;
        if(primitive == short.class) return 6;
        if(primitive == Short.class) return 5;
        if(primitive == byte.class) return 4;
        if(primitive == Byte.class) return 3;
        if(primitive == char.class) return 2;
        if(primitive == Character.class) return 1;
        return 0;
    }

    /**
     * betterMethod calls this with the newer candidate's parameter type as "to" and the older
     * one's as "from", and picks the newer method when it returns true. It is true when from is
     * assignable to to, when to is String and from is a char type, or when to is a primitive that
     * outranks from by weight.
     */
    private static boolean isBetterAssignable(final Class<?> to, final Class<?> from) {
        if (to.isAssignableFrom(from)) {
            return true;
        }

        if(to == String.class && (from == char.class || from == Character.class)) {
            return true;
        }

        if (to.isPrimitive()) {
            if (to == Boolean.TYPE) {
                return from == Boolean.class;
            }

            if(to == Character.TYPE) {
                 if(from == Character.class) {
                    return true;
                } else if(from == String.class) {
                    return false;
                }
            }
            // Example: to double (12), from int (8) gives 12 > 8, so true. To byte (4), from long
            // (10) gives false. A char target compared with byte gives 2 > 4, so false.
            return primitiveWeight(to) > primitiveWeight(from);
        }

        return false;
    }

    /**
     * Decides whether call argument classes callTypes can reach parameters argTypes. A null call
     * type matches any parameter, and a ScriptFunction argument also matches a single-method
     * interface parameter. Fixed arity needs an equal count. Varargs needs at least argArity - 1
     * arguments.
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
                if(callType != null && !isAssignable(newerType, callType)
                    && !(isSAMInterface(newerType) && ScriptFunction.class.isAssignableFrom(callType))) {
                    return false;
                }
            }

            // Trailing arguments are checked against the variadic array's component type. For
            // (String, Object...) called with three arguments, index 0 is checked against String
            // and indices 1 and 2 against Object. With exactly argArity - 1 arguments this loop
            // runs zero times, so an empty variadic part matches.
            final Class<?> varType = argTypes[argArity - 1].getComponentType();
            for (int i = argArity - 1; i < callArity; i++) {
                final Class<?> callType = callTypes[i];
                if(callType != null && !(isSAMInterface(varType) || isAssignable(varType, callType))
                   && !(isSAMInterface(varType) && ScriptFunction.class.isAssignableFrom(callType))) {
                    return false;
                }
            }
        } else if (callArity != argArity) {
            return false;
        } else {
            for (int i = 0; i < argArity; i++) {
                final Class<?> callType = callTypes[i];
                final Class<?> newerType = argTypes[i];
                if(callType != null && !isAssignable(newerType, callType)
                   && !(isSAMInterface(newerType) && ScriptFunction.class.isAssignableFrom(callType))) {
                    return false;
                }
            }
        }

        return true;
    }

    /**
     * One fold step of overload resolution. A non-matching newer method leaves older in place, and
     * the first match is kept as is. After that, fixed parameters are compared position by
     * position up to the shorter fixed arity, and the first differing position decides. For
     * example, with older f(int) and newer f(double), position 0 differs,
     * isBetterAssignable(double, int) is true, and f(double) wins.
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
        // The variadic array parameter is left out of the positional comparison.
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
                return isBetterAssignable(newerType, olderType)? newer : older;
            }
        }

        // When the shared prefix is identical: if both are varargs, the larger fixed arity wins
        // and a tie goes to newer. If only older is varargs, newer wins. Otherwise, including when
        // only newer is varargs, older is kept.
        if (olderIsVarArgs && newerIsVarArgs) {
            return olderArity > newerArity? older : newer;
        } else if (olderIsVarArgs) {
            return newer;
        } else {
            return older;
        }
    }

    // Search for exact match for the Java names() to overloaded methods
    protected static Link exactMethod(final LinkerCallSite callSite, final Class<?> receiverClass, final boolean isClass, final String name) {
        // For example, "print(int,String)" gives the name print and the types [int,
        // java.lang.String]. Parameter classes must be identical, with no widening or boxing, and
        // the first public method that matches is linked. An empty name, a missing ')' at the end
        // or no matching method gives null.
        String methodName;
        Class<?>[] paramTypes;

        final int idx = name.indexOf('(');
        if (idx == -1) {
            // no java style argument specification. No exact match.
            return null;
        }

        methodName = name.substring(0, idx);
        if (methodName.isEmpty()) {
            return null;
        }

        // last character must be ')' for exact match
        if (name.charAt(name.length() - 1) != ')') {
            return null;
        }

        // The signature is the text between the first '(' and the last ')'. "f()" gives an empty
        // signature and so a zero-length type array.
        final String methodSig = name.substring(idx + 1, name.lastIndexOf(')'));
        paramTypes = methodSig.isEmpty() ? new Class<?>[0] : toTypes(methodSig.split(","));

        final Method[] methods = getPublicMethods(receiverClass);
        for (final Method method : methods) {
            if (methodName.equals(method.getName())) {
                // check for exact signature match
                boolean matched = false;
                final Class<?>[] types = method.getParameterTypes();
                if (types.length == paramTypes.length) {
                    matched = true;          // tentatively accept
                    for (int i = 0; i < types.length; i++) {
                        if (types[i] != paramTypes[i]) {
                            matched = false; // no, not accept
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
     * Maps the eight primitive keywords to their classes, because Class.forName cannot load
     * primitive types by name.
     */
    private static final Map<String, Class<?>> primTypes;
    static {
        primTypes = new HashMap<String, Class<?>>();
        primTypes.put("boolean", boolean.class);
        primTypes.put("char", char.class);
        primTypes.put("byte", byte.class);
        primTypes.put("short", short.class);
        primTypes.put("int", int.class);
        primTypes.put("long", long.class);
        primTypes.put("float", float.class);
        primTypes.put("double", double.class);
    }

    /**
     * Resolves each trimmed name in this order: the primitive table, then the name as given
     * through the context's class loader, then the name prefixed with "java.lang.", so "String"
     * finds java.lang.String. Classes are loaded without being initialized. When both lookups
     * fail, a no.such.java.class type error is raised for that name.
     */
    protected static Class<?>[] toTypes(final String[] typeNames) {
        ClassLoader loader;
        final Context ctx = Context.getContext();
        loader = ctx.getLoader();

        final Class<?>[] types = new Class[typeNames.length];
        int i = 0;
        for (String name : typeNames) {
            name = name.trim();
            final Class<?> type = primTypes.get(name);
            if (type != null) {
                types[i] = type;
            } else {
                try {
                    types[i] = Class.forName(name, false, loader);
                } catch (final ClassNotFoundException cnfe) {
                    try {
                        types[i] = Class.forName("java.lang." + name, false, loader);
                    } catch (final ClassNotFoundException ignored) {
                        // ignore the first CNFE and report only the second one
                        ScriptRuntime.typeError(Context.getContext(), "no.such.java.class", name);
                    }
                }
            }
            i++;
        }
        return types;
    }

    /**
     * Considers only public methods with exactly this name and resolves the overloads against the
     * call site's Java argument classes. When nothing matches, a GET or SET site gets the empty
     * getter or setter, guarded on the receiver class, and every other call type gets null.
     */
    protected static Link useMethod(final LinkerCallSite callSite, final Class<?> receiverClass, final boolean isClass, final String name) {
        // find a best matching Java method with given name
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

        // no Java method with given name found - so return empty getters/setters
        MethodHandle handle = null;
        switch (callSite.getCallType()) {
        case GET:
            handle = Linker.EMPTY_GETTER;
            break;
        case SET:
            handle = Linker.EMPTY_SETTER;
            break;
        default:
            break;
        }

        return handle != null ? new Link(handle, null, Guard.testIsInstance(receiverClass)) : null;
    }

    /**
     * Adapts the chosen reflected method to the call site's type and attaches a guard. Null from
     * Linker.getMethodHandle makes this return null.
     */
    private static Link setMethodHandle(final LinkerCallSite callSite, final Class<?> receiverClass, final boolean isClass, final Method bestMethod) {
        final boolean isStatic = isStaticMethod(bestMethod);
        MethodHandle methodHandle = Linker.getMethodHandle(bestMethod);
        if (methodHandle != null) {
            final MethodType callType = callSite.type();
            // The call site always passes a receiver first, and a static method has no use for it,
            // so that argument is discarded.
            if (isStatic) {
                // if static - drop first "this" argument
                methodHandle = MethodHandles.dropArguments(methodHandle, 0, callType.parameterType(0));
            }

            if (bestMethod.isVarArgs()) {
                final MethodType methodType = methodHandle.type();
                final int outArity     = methodType.parameterCount();
                final int inArity      = callType.parameterCount();
                final Class<?> varType = methodType.parameterType(outArity - 1);
                // Gathers the surplus trailing call arguments into the variadic array. Example: a
                // static m(String, Object...) after the drop has three parameters (receiver,
                // String, Object[]). A site (receiver, String, a, b) has four, so 4 - 3 + 1 = 2
                // arguments are collected.
                methodHandle = methodHandle.asCollector(varType, inArity - outArity + 1);
            }

            // Make sure call arguments match the method
            methodHandle = convertArguments(methodHandle, callType);
            // Arrays share one array guard. A static method reached through a class receiver is
            // tied to that exact class. Otherwise the link stays valid for any instance of the
            // method's declaring class.
            final MethodHandle guard = receiverClass.isArray()? Guard.testIsArray() :
                isStatic && isClass ? Guard.testSelf(receiverClass) : Guard.testIsInstance(bestMethod.getDeclaringClass());

            return new Link(methodHandle, null, guard);
        }
        // no good.. fail
        return null;
    }

    /**
     * Builds one filter per target parameter from the Java type. The order of tests matters:
     * double, float, boolean and long get their own converters before the isPrimitive catch-all
     * sends int, short, byte and char to TOINTEGER. String uses TOSTRING, and a single-method
     * interface uses TOINTERFACE with that interface bound as its first argument.
     */
    protected static MethodHandle convertArguments(final MethodHandle methodHandle, final MethodType callType) {
        final MethodType methodType = methodHandle.type();

        final int outArity = methodType.parameterCount();
        final MethodHandle[] filters = new MethodHandle[outArity];

        boolean changed = false;

        // convert incoming arguments
        for (int i = 0; i < outArity; i++) {
            final Class<?> outType = methodType.parameterType(i);
            MethodHandle filter = null;

            if (outType == double.class) {
                filter = ScriptRuntimeObjects.TONUMBER;
            } else if (outType == float.class) {
                filter = ScriptRuntimeObjects.TOFLOAT;
            } else if (outType == boolean.class) {
                filter = ScriptRuntimeObjects.TOBOOLEAN;
            } else if (outType == long.class) {
                filter = ScriptRuntimeObjects.TOLONG;
            } else if (outType.isPrimitive()) {
                filter = ScriptRuntimeObjects.TOINTEGER;
            } else if (outType == String.class) {
                filter = ScriptRuntimeObjects.TOSTRING;
            } else if (isSAMInterface(outType)) {
                // If outType is an interface then create a conversion method
                // that converts this jsobject into that interface
                final MethodType target = MethodType.methodType(outType, Object.class);
                filter = ScriptRuntimeObjects.TOINTERFACE;
                filter = MethodHandles.insertArguments(filter, 0, outType);
                // The cast makes the filter return the interface type, so it fits the parameter it
                // feeds in filterArguments.
                filter = MethodHandles.explicitCastArguments(filter, target);
            }

            if (filter != null) {
                filters[i] = filter;
                changed = true;
            } else {
                // An identity filter passes the argument through with its type unchanged.
                filters[i] = MethodHandles.identity(outType);
            }
        }

        MethodHandle returnHandle = methodHandle;
        if (changed) {
            // same arity, but type change
            returnHandle = MethodHandles.filterArguments(returnHandle, 0, filters);
        }
        // The filter takes no arguments, as filterReturnValue requires for a void handle, and its
        // UNDEFINED becomes the call's result.
        if (methodHandle.type().returnType() == void.class) {
            // for void methods change return type to Undefined;
            final MethodHandle undefinedFilter = UNDEFINEDFILTER;
            returnHandle = MethodHandles.filterReturnValue(returnHandle, undefinedFilter);
        }

        // The final asType fits the handle to the call site's exact type, boxing or casting
        // whatever the filters left in between.
        return returnHandle.asType(callType);
    }

    /**
     * Zero-argument return filter used by convertArguments to make void Java methods yield
     * UNDEFINED.
     */
    public static Object undefinedFilter() {
        return ScriptRuntimeObjects.UNDEFINED;
    }
    private static final MethodHandle UNDEFINEDFILTER = Linker.getMethodHandle(NativeJavaObject.class, "undefinedFilter");

    protected static Link findCallMethod(final LinkerCallSite callSite, final Object receiver) {

        // Names containing '(' go only to exactMethod, and its result, null included, is returned
        // with no overload fallback. Otherwise useMethod, which for a CALL site returns null when
        // no overload matches, and that raises cant.call.property. The AssertionError is reached
        // only if typeError returns.
        final String name = callSite.getName();
        final Class<?> receiverClass = receiver.getClass();

        // Check for exact name match first
        if (name.indexOf('(') != -1) {
            return exactMethod(callSite, receiverClass, false, name);
        }

        // check for public method of receiver and marshall arguments
        final Link link = useMethod(callSite, receiverClass, false, name);
        if (link != null) {
            return link;
        }

        ScriptRuntime.typeError(Context.getContext(), "cant.call.property", name, ScriptRuntime.toString(receiver));
        throw new AssertionError("should not reach here");
    }

    protected static Link findGetMethod(final LinkerCallSite callSite, final Object receiver) {
        final String name = callSite.getName();
        final Class<?> receiverClass = receiver.getClass();
        MethodHandle methodHandle;

        // special case Java arrays
        if (receiverClass.isArray() && name.equals("length")) {
            methodHandle = GETLENGTH;
        } else {
            methodHandle = Linker.makeGetter(receiverClass, name);
        }

        if (methodHandle != null) {
            methodHandle = convertArguments(methodHandle, callSite.type());
            return new Link(methodHandle, null, Guard.testIsInstance(receiverClass));
        }
        // now check for getXXX() or isXXX methods for given property
        String beansName = "get" + Character.toUpperCase(name.charAt(0)) + name.substring(1);
        Link link = useMethod(callSite, receiverClass, false, beansName);
        if (link != null) {
            return link;
        }

        beansName = "is" + Character.toUpperCase(name.charAt(0)) + name.substring(1);
        return useMethod(callSite, receiverClass, false, beansName);
    }

    protected static Link findGetIndexMethod(final LinkerCallSite callSite, final Object receiver) {
        // if receiver is array use arrayGet (array type specific instantiation
        // is implicit)
        if (receiver.getClass().isArray()) {
            final MethodHandle handle = convertArguments(ARRAYGET, callSite.type());
            return new Link(handle, null, Guard.testIsArray());
        }
        // fall back to empty getter
        return new Link(Linker.EMPTY_GETTER, null, Guard.testIsInstance(receiver.getClass()));
    }

    protected static Link findSetMethod(final LinkerCallSite callSite, final Object receiver) {
        final String name = callSite.getName();
        final Class<?> receiverClass = receiver.getClass();
        // A field setter from Linker is tried first, then a bean setter, so property "name" looks
        // for setName.
        MethodHandle methodHandle = Linker.makeSetter(receiverClass, name);

        if (methodHandle != null) {
            methodHandle = convertArguments(methodHandle, callSite.type());
            return new Link(methodHandle, null, Guard.testIsInstance(receiverClass));
        }

        // now check setXXX for given property
        final String beansName = "set" + Character.toUpperCase(name.charAt(0)) + name.substring(1);
        return useMethod(callSite, receiverClass, false, beansName);
    }

    protected static Link findSetIndexMethod(final LinkerCallSite callSite, final Object receiver) {
        // if receiver is array use only arraySet method
        if (receiver.getClass().isArray()) {
            final MethodHandle handle = convertArguments(ARRAYSET, callSite.type());
            return new Link(handle, null, Guard.testIsArray());
        }
        // fall back to empty setter
        return new Link(Linker.EMPTY_SETTER, null, Guard.testIsInstance(receiver.getClass()));
    }

    protected static boolean isSAMInterface(final Class<?> cl) {
        // Counts every public method that getMethods reports, inherited ones included, so an
        // interface qualifies only when that total is exactly one.
        return cl.isInterface() && cl.getMethods().length == 1;
    }

    /**
     * Returns a Java object after checking for Undefined returns null instead.
     *
     * @param value to convert
     * @return converted value
     */
    static Object convertToJava(final Object value, final Class<?> expectedType) {

        // null, UNDEFINED or a void target all give null. An Object target or an exact class match
        // returns the value unchanged. For a primitive target, a Number is narrowed through
        // convertNumber (Double 3.7 to int gives Integer 3), and a String bound for char gives its
        // first character. Every other value is returned as is.
        if (value == null || value == ScriptRuntimeObjects.UNDEFINED || expectedType == void.class) {
            return null;
        }

        final Class<?> valueType = value.getClass();

        if (expectedType == Object.class || valueType == expectedType) {
            return value;
        }

        if (expectedType.isPrimitive()) {
            if (value instanceof Number) {
                return convertNumber((Number)value, expectedType);
            }

            if (value instanceof String) {
                if (expectedType == char.class) {
                    return ((String)value).charAt(0);
                }
            }
        }

        return value;
    }

    /**
     * Boxes the Number as the expected primitive through its xxxValue method, which truncates and
     * wraps. For example, 3.9 to int gives 3, 300 to byte gives 44, and 65 to char gives 'A'.
     * boolean and non-primitive targets return num unchanged.
     */
    protected static Object convertNumber(final Number num, final Class<?> expectedType) {
        if(expectedType == char.class) {
            return (char)num.intValue();
        } else if(expectedType == byte.class) {
            return num.byteValue();
        } else if(expectedType == short.class) {
            return num.shortValue();
        } else if(expectedType == int.class) {
            return num.intValue();
        } else if(expectedType == long.class) {
            return num.longValue();
        } else if(expectedType == float.class) {
            return num.floatValue();
        } else if(expectedType == double.class) {
            return num.doubleValue();
        }
        return num;
    }

    /**
     * Get public methods of a class which may be in a non-public superclass
     * and/or interface.
     *
     * @param clazz class whose methods are requested
     *
     * @return  array of methods
     */
    protected static Method[] getPublicMethods(final Class<?> clazz) {

        // A public class exposes getMethods directly. For any other class, methods are gathered
        // only from public direct interfaces and public superclasses, together with their public
        // interfaces. Methods declared only in the non-public class itself are left out, and the
        // list may hold duplicates.
        if (Modifier.isPublic(clazz.getModifiers())) {
            return clazz.getMethods();
        }

        final List<Method> methodList = new ArrayList<Method>();
        // Check for methods in implemented ifaces of the class and
        // its super-classes
        for (Class<?> iface : clazz.getInterfaces()) {
            if (Modifier.isPublic(iface.getModifiers())) {
                methodList.addAll(Arrays.asList(iface.getMethods()));
            }
        }

        // The walk goes up to Object, so Object's public methods are always part of the result for
        // a non-public class.
        for (Class<?> sc = clazz.getSuperclass(); sc != null; sc = sc.getSuperclass()) {
            if (Modifier.isPublic(sc.getModifiers())) {
                methodList.addAll(Arrays.asList(sc.getMethods()));
            }

            for (Class<?> iface : sc.getInterfaces()) {
                if (Modifier.isPublic(iface.getModifiers())) {
                    methodList.addAll(Arrays.asList(iface.getMethods()));
                }
            }
        }

        return methodList.toArray(new Method[methodList.size()]);
    }

}
