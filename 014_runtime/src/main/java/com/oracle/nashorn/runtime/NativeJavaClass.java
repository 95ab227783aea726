/*
 * Resolves script operations whose receiver is a Java class object into method-handle links.
 * lookupPrimitive dispatches on the call-site type to a finder for construction, calls, property
 * reads or property writes. Construction uses the bound INTERFACECONSTRUCTOR handle for
 * interfaces; for other classes, betterConstructor chooses among the public constructors. Property
 * access tries a field handle first, then a bean accessor, then the NativeJavaObject finder. Each
 * successful link is guarded with Guard.testSelf on the receiver, and interfaceConstructor builds
 * interface implementations that forward each method to a same-named script function.
 */
package com.oracle.nashorn.runtime;

import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;
import java.lang.reflect.Constructor;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;

import javax.script.ScriptException;

public class NativeJavaClass extends NativeJavaObject {
    /**
     * Entry point of the linker
     *
     * @param callSite linker call site descriptor
     * @param receiver receiver
     *
     * @return Link or null
     */
    @SuppressWarnings("fallthrough")
    static Link lookupPrimitive(final LinkerCallSite callSite, final Object receiver) {
        // NEW and NEWSCOPE share one finder, as do the scope and non-scope variants of CALL, GET
        // and SET; any other call type returns null, so no link is produced here.
        switch (callSite.getCallType()) {
        case NEW:
        case NEWSCOPE:
            return findNewMethod(callSite, receiver);
        case CALL:
        case CALLSCOPE:
            return findCallMethod(callSite, receiver);
        case GET:
        case GETSCOPE:
            return findGetMethod(callSite, receiver);
        case GETINDEX:
            return findGetIndexMethod(callSite, receiver);
        case SET:
        case SETSCOPE:
            return findSetMethod(callSite, receiver);
        case SETINDEX:
            return findSetIndexMethod(callSite, receiver);
        default:
            return null;
        }
    }

    /**
     * Picks the more specific of two constructors for the argument types; ctor1 is the best so far
     * and may be null. ctor2 only replaces it if ctor2 accepts args and every fixed parameter of
     * ctor2 is assignable to ctor1's.
     */
    private static Constructor<?> betterConstructor(final Constructor<?> ctor1, final Constructor<?> ctor2, final Class<?>[] args) {
        final boolean isVarArgs2 = ctor2.isVarArgs();
        final Class<?>[] ptypes2 = ctor2.getParameterTypes();
        // A constructor that cannot accept the argument types is never chosen, even when no best
        // constructor exists yet.
        if (!isMatch(isVarArgs2, ptypes2, args)) {
            return ctor1;
        }

        if (ctor1 == null) {
            return ctor2;
        }

        final boolean isVarArgs1 = ctor1.isVarArgs();
        final Class<?>[] ptypes1 = ctor1.getParameterTypes();

        // A varargs constructor's trailing array parameter is left out, so only the fixed
        // parameters are compared.
        int length1 = ptypes1.length;
        int length2 = ptypes2.length;

        if (isVarArgs1) {
            length1 = length1 - 1;
        }

        if (isVarArgs2) {
            length2 = length2 - 1;
        }

        final int length = Math.min(length1, length2);

        // Only the shared prefix of fixed parameters is compared, and ctor2 must be at least as
        // specific at every position. With ctor1(Object) and ctor2(String), Object is assignable
        // from String, so ctor2 wins; swapped, String is not assignable from Object, so ctor1 is
        // kept.
        for (int i = 0; i < length; i++) {
            final Class<?> p1 = ptypes1[i];
            final Class<?> p2 = ptypes2[i];

            if (p1.isAssignableFrom(p2)) {
                continue;
            }

            return ctor1;
        }

        // We have a victor. Let's see who it is.
        if (isVarArgs1 && isVarArgs2) {
            return length1 > length2? ctor1 : ctor2;
        } else if (isVarArgs1) {
            return ctor2;
        } else if (isVarArgs2) {
            return ctor1;
        } else {
            return ctor2;
        }
    }

    private static Link findNewMethod(final LinkerCallSite callSite, final Object receiver) {
        final MethodType callType = callSite.type();
        final Class<?>[] args = callSite.getJavaCallTypes();
        MethodHandle methodHandle = null;
        boolean varArgs = false;

        final Class<?> receiverClass = (Class<?>) receiver;
        final int modifiers = receiverClass.getModifiers();

        // Parameter 0 of the call type is the receiver slot, so a count of 1 means no implementing
        // object was passed.
        if (receiverClass.isInterface()) {
            if (callType.parameterCount() == 1) {
                // an interface cannot be instantiated without an implementing object
                ScriptRuntime.typeError(Context.getContext(), "cant.instantiate.java.class", receiverClass.getName());
                return null;
            } else {
                // Binding the interface as the first argument leaves the handle taking only the
                // implementing object.
                methodHandle = MethodHandles.insertArguments(INTERFACECONSTRUCTOR, 0, receiverClass);
            }
        } else if (!receiverClass.isPrimitive() && !Modifier.isAbstract(modifiers) && Modifier.isPublic(modifiers)) {
            Constructor<?> bestCtor = null;
            for (final Constructor<?> ctor : receiverClass.getConstructors()) {
                // betterConstructor folds over all public constructors, so bestCtor stays null if
                // none matches the argument types.
                bestCtor = betterConstructor(bestCtor, ctor, args);
            }

            if (bestCtor != null) {
                methodHandle = Linker.getMethodHandle(bestCtor);
                varArgs = bestCtor.isVarArgs();
            }
        }

        if (methodHandle != null) {
            // The call site passes the class object in slot 0, and the target does not take it, so
            // that slot is dropped.
            methodHandle = MethodHandles.dropArguments(methodHandle, 0, callType.parameterType(0));
            if (varArgs) {
                MethodType methodType = methodHandle.type();
                final int outArity = methodType.parameterCount();
                final int inArity  = callType.parameterCount();
                final Class<?> varType = methodType.parameterType(outArity - 1);
                // The trailing call arguments are gathered into the varargs array. For a call type
                // (Object, String, int, int) and a constructor (String, int...), outArity is 3 and
                // inArity is 4, so 4 - 3 + 1 = 2 ints are collected.
                methodHandle = methodHandle.asCollector(varType, inArity - outArity + 1);
            }

            methodHandle = convertArguments(methodHandle, callType);
            return new Link(methodHandle, null, Guard.testSelf(receiver));
        }

        // This is reached when no handle was built, for example when no public constructor matched
        // the argument types.
        ScriptRuntime.typeError(Context.getContext(), "cant.instantiate.java.class", receiverClass.getName());
        return null;
    }

    /**
     * Javascript callProp -  call user defined property
     *
     * @param callSite linker call site descriptor
     * @param receiver receiver
     *
     * @return Link or null
     */
    protected static Link findCallMethod(final LinkerCallSite callSite, final Object receiver) {
        final String name = callSite.getName();
        final Class<?> receiverClass = (Class<?>) receiver;

        // A name containing '(' names one exact overload, so argument-type selection is skipped.
        if (name.indexOf('(') != -1) {
            // target is precise overloaded method
            return exactMethod(callSite, receiverClass, true, name);
        }

        // find using argument types
        Link link = useMethod(callSite, receiverClass, true, name);
        if (link != null) {
            return link;
        }

        // look for a method on java.lang.Class
        link = useMethod(callSite, Class.class, false, name);
        if (link != null) {
            return link;
        }

        ScriptRuntime.typeError(Context.getContext(), "cant.call.property", name, ScriptRuntime.toString(receiver));
        return null;
    }

    /**
     * Java getField, -method, class
     *
     * @param callSite Linker call site descriptor
     * @param receiver Receiver
     *
     * @return Link or null
     */
    protected static Link findGetMethod(final LinkerCallSite callSite, final Object receiver) {
        final String name = callSite.getName();
        final Class<?> receiverClass = (Class<?>) receiver;
        MethodHandle methodHandle;

        // The field handle is tried before any bean accessor, so a field and a getter with the
        // same name resolve to the field.
        methodHandle = Linker.makeGetter(receiverClass, name, name);
        if (methodHandle != null) {
            methodHandle = convertArguments(methodHandle, callSite.type());
            return new Link(methodHandle, null, Guard.testSelf(receiverClass));
        }

        // The bean getter name capitalizes the first letter, so "size" becomes "getSize"; "isSize"
        // is tried next.
        final String beansName = "get" + Character.toUpperCase(name.charAt(0)) + name.substring(1);

        Link link = useMethod(callSite, receiverClass, true, beansName);
        if (link != null) {
            return link;
        }

        final String beansName1 = "is" + Character.toUpperCase(name.charAt(0)) + name.substring(1);
        link = useMethod(callSite, receiverClass, true, beansName1);
        if (link != null) {
            return link;
        }

        // This is reached when neither a field nor a bean getter matched.
        return NativeJavaObject.findGetMethod(callSite, receiver);
    }

    /**
     * Java setField
     *
     * @param callSite Linker call site descriptor
     * @param receiver Receiver
     *
     * @return Link or null
     */
    protected static Link findSetMethod(final LinkerCallSite callSite, final Object receiver) {
        final String name      = callSite.getName();
        final Class<?> receiverClass = (Class<?>) receiver;
        MethodHandle methodHandle;

        // As in findGetMethod, a field handle takes priority over a bean setter such as "setSize"
        // for "size".
        methodHandle = Linker.makeSetter(receiverClass, name, name);
        if (methodHandle != null) {
            methodHandle = convertArguments(methodHandle, callSite.type());
            return new Link(methodHandle, null, Guard.testSelf(receiverClass));
        }

        final String beansName = "set" + Character.toUpperCase(name.charAt(0)) + name.substring(1);
        final Link link = useMethod(callSite, receiverClass, true, beansName);
        if (link != null) {
            return link;
        }

        return NativeJavaObject.findSetMethod(callSite, receiver);
    }

    /**
     * Creates an implementation of the given interface whose methods call the
     * script functions of the same name, looked up in the creating context.
     */
    public static <T> T interfaceConstructor(final Class<T> type, final Object boundMethod) {
        // The creating context and its global are captured once, so later invocations resolve
        // script functions there regardless of the calling thread's context.
        final Context    createContext = Context.getContext();
        final ScriptObject global = createContext.getGlobal();

        return new InterfaceImplementor<T>() {
            @Override
            protected Object invoke(final Object self, final Method method, final Object... args) throws ScriptException, NoSuchMethodException {
                final String name = method.getName();
                final ScriptObject obj;
                // Functions are looked up on self when it is a script object, otherwise on the
                // creating context's global.
                if (self instanceof ScriptObject) {
                    obj = (ScriptObject)self;
                } else {
                    obj = global;
                }

                final Context oldContext = Context.getContext();
                // The context is switched only when the current one differs, and the finally block
                // restores it even when the lookup or call throws.
                final boolean contextChanged = oldContext != createContext;

                try {
                    if (contextChanged) {
                        Context.setContext(createContext);
                    }

                    final Object value = obj.get(name);
                    if (value instanceof ScriptFunction) {
                        return ScriptRuntime.apply((ScriptFunction)value, obj, args);
                    }

                    // A missing property or a non-function value both surface as
                    // NoSuchMethodException carrying the method name.
                    throw new NoSuchMethodException(name);
                } finally {
                    if (contextChanged) {
                        Context.setContext(oldContext);
                    }
                }
            }
        }.getInterface(boundMethod, type);
    }

    /**
     * The handle has type (Class, Object); findNewMethod binds the Class argument, leaving the
     * implementing object to come from the call's argument.
     */
    private static final MethodHandle INTERFACECONSTRUCTOR =
            Linker.getMethodHandle(
                    NativeJavaClass.class,
                    "interfaceConstructor",
                    Class.class, Object.class);
}
