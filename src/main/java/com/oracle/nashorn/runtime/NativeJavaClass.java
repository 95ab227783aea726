/*
 * Links dynamic call sites whose receiver is a java.lang.Class, letting scripts construct
 * instances, call methods, and read or write members through the class object. lookupPrimitive
 * picks a finder by call type; each finder builds a method handle, adapts it to the site's type
 * with convertArguments and wraps it in a Link guarded by testSelf, so the link holds only for
 * that same class object. Interfaces are instantiated through interfaceConstructor, which wraps a
 * script object so interface calls run script functions under the creating Context.
 */
package com.oracle.nashorn.runtime;

import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;
import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;

import javax.script.ScriptException;

/**
 * Wrapper around a Java class.
 */

public class NativeJavaClass extends NativeJavaObject {

    /**
     * Any call type without a case here is an internal error, raised as AssertionError rather than
     * a script type error.
     */
    static Link lookupPrimitive(LinkerCallSite callSite, Object receiver) {
        switch (callSite.getCallType()) {
        case NEW:
            return findNewMethod(callSite, receiver);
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

    /**
     * Returns newer over the running best only if newer accepts the call types and either older is
     * null, or every fixed parameter of newer is a supertype of or equal to older's over the
     * shorter fixed arity and the varargs rule favours it: of two varargs constructors the one
     * with more fixed parameters wins, ties going to newer, and a non-varargs newer beats a
     * varargs older. E.g. older (String), newer (Object), neither varargs: Object accepts String,
     * so older stays.
     */
    private static Constructor<?> betterConstructor(Constructor<?> older, Constructor<?> newer, Class<?>[] javaCallTypes) {
        if (!isMatch(newer.isVarArgs(), newer.getParameterTypes(), javaCallTypes)) {
            return older;
        }

        if (older == null) {
            return newer;
        }

        final Class<?>[] olderTypes  = older.getParameterTypes();
        final Class<?>[] newerTypes  = newer.getParameterTypes();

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

        int arity = Math.min(olderArity, newerArity);

        for (int i = 0; i < arity; i++) {
            Class<?> olderType = olderTypes[i];
            Class<?> newerType = newerTypes[i];

            if (!newerType.isAssignableFrom(olderType)) {
                return older;
            }
        }

        if (olderIsVarArgs && newerIsVarArgs) {
            return olderArity > newerArity? older : newer;
        } else if (olderIsVarArgs) {
            return newer;
        }
        return older;
    }

    private static Link findNewMethod(LinkerCallSite callSite, Object receiver) {
        final MethodType     callType      = callSite.type();
        final Class<?>[] javaCallTypes = callSite.getJavaCallTypes();
        MethodHandle methodHandle = null;
        boolean varArgs = false;
        final Class<?> receiverClass = (Class<?>)receiver;

        final int modifiers = receiverClass.getModifiers();
        // A one-parameter call site carries only the receiver class, so an interface called with
        // no argument is rejected.
        if (receiverClass.isInterface()) {
            if (callType.parameterCount() == 1) {
                ScriptRuntime.typeError(Context.getContext(), "cant.instantiate.java.class", receiverClass.getName());
                return null;
            }
            // implement the interface with a script object
            methodHandle = MethodHandles.insertArguments(INTERFACECONSTRUCTOR, 0, receiverClass);
        } else if (receiverClass.isPrimitive() ||
                Modifier.isAbstract(modifiers)) {
            // primitive types or abstract classes can't be instantiated
            // fall through
        } else if (!Modifier.isPublic(modifiers)) {
            // non-public classes can't be instantiated
        } else {
            // Only public constructors are candidates; if none matches the call types the fold
            // stays null and the type error below is raised.
            final Constructor<?> constructors[] = receiverClass.getConstructors();
            Constructor<?> bestConstructor = null;
            for (Constructor<?> constructor : constructors) {
                bestConstructor = betterConstructor(bestConstructor, constructor, javaCallTypes);
            }
            if (bestConstructor != null) {
                methodHandle = Linker.getMethodHandle(bestConstructor);
                varArgs = bestConstructor.isVarArgs();
            }
        }
        if (methodHandle != null) {
            // The site passes the class object first, which the constructor does not take, so that
            // argument is dropped.
            methodHandle = MethodHandles.dropArguments(methodHandle, 0, callType.parameterType(0));
            // Trailing arguments are gathered into the varargs array: constructor (String,
            // Object...) becomes (Class, String, Object[]) with outArity 3, and a site (Class,
            // String, int, int) has inArity 4, so 4 - 3 + 1 = 2 are collected.
            if (varArgs) {
                final MethodType methodType = methodHandle.type();
                final int outArity = methodType.parameterCount();
                final int inArity = callType.parameterCount();
                final Class<?> varType = methodType.parameterType(outArity - 1);
                methodHandle = methodHandle.asCollector(varType, inArity - outArity + 1);
            }
            methodHandle = convertArguments(methodHandle, callType);
            return new Link(methodHandle, null, Guard.testSelf(receiver));
        }
        ScriptRuntime.typeError(Context.getContext(), "cant.instantiate.java.class", receiverClass.getName());
        return null;
    }


    protected static Link findCallMethod(LinkerCallSite callSite, Object receiver) {
        final String name = callSite.getName();
        final Class<?> receiverClass = (Class<?>)receiver;

        //check for exact match
        if (name.indexOf('(') != -1) {
            // A name containing '(' carries an explicit signature, which selects the overload and
            // skips the fallbacks below.
            return exactMethod(callSite, receiverClass, true, name);
        }

        // try without a signature
        Link link = useMethod(callSite, receiverClass, true, name);
        if (link != null) {
            return link;
        }

        // try on the java.lang.Class object
        link = useMethod(callSite, Class.class, false, name);
        // Reached only when the class has no fitting method of that name, so a method of
        // java.lang.Class itself, such as getName, is used on the class object.
        if (link != null) {
            return link;
        }

        ScriptRuntime.typeError(Context.getContext(), "cant.call.property", name, ScriptRuntime.toString(receiver));
        return null;
    }

    protected static Link findGetMethod(LinkerCallSite callSite, Object receiver) {
        String name = callSite.getName();
        final Class<?> receiverClass = (Class<?>)receiver;
        // A non-null handle from Linker.makeGetter for the plain name wins over any bean accessor.
        MethodHandle methodHandle =  Linker.makeGetter(receiverClass, name);
        if (methodHandle != null) {
            methodHandle =  convertArguments(methodHandle, callSite.type());
            return new Link(methodHandle, null, Guard.testSelf(receiverClass));
        }

        // try get + name and is + name
        String beansName = "get" + Character.toUpperCase(name.charAt(0)) + name.substring(1);
        // For name "size" this tries getSize, then isSize; an empty name reaching here throws
        // StringIndexOutOfBoundsException at charAt(0).
        Link link = useMethod(callSite, receiverClass, true, beansName);
        // A link to Linker.EMPTY_GETTER counts as not found, so the next form is still tried.
        if (link != null && link.getMethod() != Linker.EMPTY_GETTER) {
            return link;
        }

        beansName = "is" + Character.toUpperCase(name.charAt(0)) + name.substring(1);
        link = useMethod(callSite, receiverClass, true, beansName);
        if (link != null && link.getMethod() != Linker.EMPTY_GETTER) {
            return link;
        }

        // With no form found, the lookup falls to the rules of NativeJavaObject with the class as
        // receiver.
        return NativeJavaObject.findGetMethod(callSite, receiver);
    }

    protected static Link findSetMethod(LinkerCallSite callSite, Object receiver) {
        final String name = callSite.getName();
        final Class<?> receiverClass = (Class<?>)receiver;

        // The field is tried before setX, so a field with the property's name takes precedence
        // over the setter method.
        final Field field = Linker.getField(receiverClass, name);
        MethodHandle methodHandle = Linker.makeSetter(field);
        if (methodHandle != null) {
            // As for instance fields, the value is converted to the field's type.
            methodHandle = MethodHandles.filterArguments(methodHandle, 1, MethodHandles.insertArguments(CONVERTTOJAVA, 1, field.getType()));
            return new Link(convertArguments(methodHandle, callSite.type()), null, Guard.testSelf(receiverClass));
        }

        // try setName
        final String beansName = "set" + Character.toUpperCase(name.charAt(0)) + name.substring(1);
        final Link link = useMethod(callSite, receiverClass, true, beansName);
        if (link != null) {
            return link;
        }
        return NativeJavaObject.findSetMethod(callSite, receiver);
    }

    /**
     * The creating Context and its global are captured here, so every later interface call runs in
     * that Context even when another one is current.
     */
    public static <T> T interfaceConstructor(Class<T> iface, Object arg) throws ScriptException {
        // A Java object that already implements the interface is passed on as it is.
        if (iface.isInstance(arg)) {
            return iface.cast(arg);
        }
        final Context createContext = Context.getContext();
        final ScriptObject global = createContext.getGlobal();

        return new InterfaceImplementor<T>() {
            @Override
            protected Object invoke(Object self, Method method, Object... args) throws ScriptException, NoSuchMethodException {
                final String name = method.getName();
                final ScriptObject obj;
                // A receiver that is not a script object falls back to the captured global, where
                // the functions are then looked up.
                if (self instanceof ScriptObject) {
                    obj = (ScriptObject)self;
                } else {
                    obj = global;
                }

                // The Context is swapped only when it differs, and the finally block restores the
                // old one even when the script throws.
                Context oldContext = Context.getContext();
                boolean contextChanged = (oldContext != createContext);
                try {
                    if (contextChanged) {
                        Context.setContext(createContext);
                    }
                    // A function given for a single-method interface runs as that method.
                    if (self instanceof ScriptFunction && Modifier.isAbstract(method.getModifiers())) {
                        return ScriptRuntime.apply((ScriptFunction)self, global, args);
                    }
                    // Otherwise the method name is looked up on obj and called with obj as this; a
                    // missing or non-function property gives NoSuchMethodException.
                    Object value = obj.get(name);
                    if (value instanceof ScriptFunction) {
                        return ScriptRuntime.apply((ScriptFunction)value, obj, args);
                    }
                    throw new NoSuchMethodException(name);
                } finally {
                    if (contextChanged) {
                        Context.setContext(oldContext);
                    }
                }
            }
        }.getInterface(arg, iface);
    }

    /**
     * findNewMethod binds the interface argument with insertArguments, leaving a handle that takes
     * only the value to wrap.
     */
    private static final MethodHandle INTERFACECONSTRUCTOR = Linker.getMethodHandle(NativeJavaClass.class, "interfaceConstructor", Class.class, Object.class);

}
