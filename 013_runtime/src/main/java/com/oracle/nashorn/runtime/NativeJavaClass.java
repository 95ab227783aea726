/*
 * Turns script operations whose receiver is a java.lang.Class into guarded links for a
 * LinkerCallSite. The call type picks a resolver: it may build a constructor handle, find static
 * methods, or read and write static members and bean-style accessors. Property access falls back
 * to NativeJavaObject's generic lookup. Most links carry a Guard.testSelf guard, so a cached link
 * only fires again for the same Class object. Interfaces are instantiated through
 * interfaceConstructor, which routes each interface method to a same-named script function.
 */
package com.oracle.nashorn.runtime;

import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;
import java.lang.reflect.Constructor;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;

import javax.script.ScriptException;

/**
 * This class transforms and dispatches low level Java operations
 * into method handles, chaining them together to a guardedInvoke
 */
public class NativeJavaClass extends NativeJavaObject {

    /**
     * Dispatch a lookup on a Java class receiver according to the call type
     *
     * @param callSite callSite from current instruction
     * @param receiver receiver object
     * @return target invocation for particular call
     */
    static Link lookupPrimitive(final LinkerCallSite callSite, final Object receiver) {
        // GET and GETGLOBAL share one resolver; a null result is refused by the call site's
        // addLink, so the fallback returns undefined without relinking.
        switch (callSite.getCallType()) {
        case NEW:
            return findNewMethod(callSite, receiver);
        case CALL:
            return findCallMethod(callSite, receiver);
        case GET:
        case GETGLOBAL:
            return findGetMethod(callSite, receiver);
        case GETINDEX:
            return findGetIndexMethod(callSite, receiver);
        case SET:
            return findSetMethod(callSite, receiver);
        case SETINDEX:
            return findSetIndexMethod(callSite, receiver);
        default:
            return null; //invalid call type for this object
        }
    }

    /**
     * Folds over the constructors one at a time: a newer candidate that isMatch rejects for the
     * call's argument classes never replaces the current pick, and the first accepted one wins
     * outright when nothing is held yet.
     */
    private static Constructor<?> betterConstructor(final Constructor<?> older, final Constructor<?> newer, final Class<?>[] javaCallTypes) {
        if (!isMatch(newer.isVarArgs(), newer.getParameterTypes(), javaCallTypes)) {
            return older;
        }

        if (older == null) {
            return newer;
        }

        final Class<?> [] olderTypes = older.getParameterTypes();
        final Class<?> [] newerTypes = newer.getParameterTypes();

        int olderArity = olderTypes.length;
        int newerArity = newerTypes.length;

        boolean olderIsVarArgs = older.isVarArgs();
        boolean newerIsVarArgs = newer.isVarArgs();

        // The trailing varargs array slot is left out, so only fixed parameters are compared
        // position by position.
        if (olderIsVarArgs) {
            olderArity--;
        }

        if (newerIsVarArgs) {
            newerArity--;
        }

        int i;
        // The current pick is kept as soon as a shared position holds a newer type that is not the
        // same as, or a supertype of, the older one; for example, older (Object) against newer
        // (String) keeps older.
        for (i = 0; i < Math.min(olderArity, newerArity); i++) {
            final Class<?> olderType = olderTypes[i];
            final Class<?> newerType = newerTypes[i];

            if (!newerType.isAssignableFrom(olderType)) {
                return older;
            }
        }

        // Between two varargs constructors the one with more fixed parameters stays, and a tie
        // goes to newer; otherwise a fixed-arity candidate is preferred over a varargs one, and
        // between two fixed-arity ones older stays.
        if (olderIsVarArgs && newerIsVarArgs) {
            return olderArity > newerArity ? older : newer;
        }

        return olderIsVarArgs ? newer : older;
    }

    private static Link findNewMethod(final LinkerCallSite callSite, final Object receiver) {
        final MethodType callType = callSite.type();
        final Class<?> []javaCallTypes = callSite.getJavaCallTypes();

        MethodHandle mh = null;
        boolean varArgs = false;
        final Class<?> receiverClass = (Class<?>) receiver;
        final int modifiers = receiverClass.getModifiers();

        // A call type with a single parameter carries only the receiver class, so no script object
        // is available to implement the interface.
        if (receiverClass.isInterface()) {
            //an interface cannot be instantiated without an implementation argument
            if (callType.parameterCount() == 1) {
                ScriptRuntime.typeError(Context.getContext(), "cant.instantiate.java.class", receiverClass.getName());
                return null;
            }

            // Binding the interface class as the first argument leaves the implementation object
            // as the handle's only parameter.
            mh = MethodHandles.insertArguments(INTERFACECONSTRUCTOR, 0, receiverClass);
        } else if (!receiverClass.isPrimitive() && !Modifier.isAbstract(modifiers) && Modifier.isPublic(modifiers)) {
            // Only public, concrete, non-primitive classes reach this branch, and getConstructors
            // yields public constructors only.
            final Constructor<?> [] constructors = receiverClass.getConstructors();
            Constructor<?> best = null;
            for (final Constructor<?> constructor : constructors) {
                best = betterConstructor(best, constructor, javaCallTypes);
            }

            if (best != null) {
                mh = Linker.getMethodHandle(best);
                varArgs = best.isVarArgs();
            }
        }

        if (mh != null) {
            // The call site passes the receiver class first, which a constructor does not take, so
            // that slot is dropped.
            mh = MethodHandles.dropArguments(mh, 0, callType.parameterType(0));

            // Trailing call arguments are gathered into the varargs array; for a constructor
            // (String, Object...) the handle is (Class, String, Object[]), so inArity is 3, and a
            // call site (Class, String, a, b) has outArity 4, which collects 4 - 3 + 1 = 2
            // arguments.
            if (varArgs) {
                final MethodType methodType = mh.type();
                final int           inArity = methodType.parameterCount();
                final int          outArity = callType.parameterCount();
                final Class<?> varArgsType  = methodType.parameterType(inArity - 1);
                mh = mh.asCollector(varArgsType,  outArity - inArity + 1);
            }

            mh = convertArguments(mh, callType);

            // testSelf binds Object.equals to this receiver, so the link only serves later calls
            // on the same Class.
            return new Link.Testing(mh, null, Guard.testSelf(receiver));
        }

        ScriptRuntime.typeError(Context.getContext(), "cant.instantiate.java.class", receiverClass.getName());
        return null;
    }

    protected static Link findCallMethod(final LinkerCallSite callSite, final Object receiver) {
        final String name = callSite.getName();
        final Class<?> receiverClass = (Class<?>) receiver;

        //static java method call
        if(name.indexOf('(') != -1) {
            return exactMethod(callSite, receiverClass, name);
        }

        Link scall = useMethod(callSite, receiverClass, name);
        if(scall != null) {
            //found static call site
            return scall;
        }

        //If we can't find the static context in the receiver, try default instance method for Class object.
        scall = useMethod(callSite, Class.class, name);
        if(scall != null) {
            //found static call site
            return scall;
        }

        ScriptRuntime.typeError(Context.getContext(), "cant.call.property", name, ScriptRuntime.toString(receiver));
        return null;
    }

    protected static Link findGetMethod(final LinkerCallSite callSite, final Object receiver) {
        final String name = callSite.getName();
        final Class<?> receiverClass = (Class<?>) receiver;

        // A direct getter built for the name is tried before any accessor method.
        MethodHandle getter = Linker.makeGetter(receiverClass, name, name);
        if (getter != null) {
            getter = convertArguments(getter, callSite.type());
            return new Link.Testing(getter, null, Guard.testSelf(receiverClass));
        }

        // Bean-style names are built from the property name, so "size" tries getSize and then
        // isSize; the name must be non-empty for charAt(0).
        String getName = "get" + Character.toUpperCase(name.charAt(0)) + name.substring(1);
        Link link = useMethod(callSite, receiverClass, getName);

        if (link != null) {
            return link;
        }

        getName = "is" + Character.toUpperCase(name.charAt(0)) + name.substring(1);
        link = useMethod(callSite, receiverClass, getName);
        if (link != null) {
            return link;
        }

        return NativeJavaObject.findGetMethod(callSite, receiver); //fall back to the generic object lookup
    }

    protected static Link findSetMethod(final LinkerCallSite callSite, final Object receiver) {
        final String name = callSite.getName();
        final Class<?> receiverClass = (Class<?>) receiver;

        // As with reads, a direct setter comes first, then a "set" accessor, then the generic
        // object path.
        MethodHandle setter = Linker.makeSetter(receiverClass, name, name);
        if (setter != null) {
            setter = convertArguments(setter, callSite.type());
            return new Link.Testing(setter, null, Guard.testSelf(receiverClass));
        }

        final String setName = "set" + Character.toUpperCase(name.charAt(0)) + name.substring(1);
        final Link link = useMethod(callSite, receiverClass, setName);
        if (link != null) {
           return link;
        }

        return NativeJavaObject.findSetMethod(callSite, receiver); //fall back to the generic object lookup
    }

    /**
     * The context and global are captured when the implementation is created, and script functions
     * later run under that context.
     */
    public static <T>T interfaceConstructor(final Class<T> type, final Object unSelf) {
        final Context createContext = Context.getContext();
        final ScriptObject global = createContext.getGlobal();

        return new InterfaceImplementor<T>() {
            @Override
            protected Object invoke(final Object self, final Method method, final Object ... args) throws ScriptException, NoSuchMethodException {
                final String name = method.getName();
                ScriptObject obj;
                // A script object supplies the functions; any other self falls back to the
                // captured global.
                if (self instanceof ScriptObject) {
                    obj = (ScriptObject)self;
                } else {
                    obj = global;
                }

                // The creating context is installed only when it differs, and the finally block
                // restores the caller's context even when the call throws.
                final Context oldContext    = Context.getContext();
                final boolean contextChanged = oldContext != createContext;
                try {
                    if (contextChanged) {
                        Context.setContext(createContext);
                    }
                    // The property named after the Java method must hold a script function, which
                    // is applied with obj as this; anything else ends in NoSuchMethodException.
                    final Object value = obj.get(name);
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
        }.getInterface(unSelf, type);
    }

    /**
     * Takes the interface class and the implementing object; findNewMethod pre-binds the class.
     */
    private static final MethodHandle INTERFACECONSTRUCTOR =
        Linker.getMethodHandle(NativeJavaClass.class, "interfaceConstructor", Class.class, Object.class);
}
