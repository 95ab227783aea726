package com.oracle.nashorn.objects;

import com.oracle.nashorn.runtime.Context;
import com.oracle.nashorn.runtime.InterfaceImplementor;
import com.oracle.nashorn.runtime.Linker;
import com.oracle.nashorn.runtime.LinkerCallSite;
import com.oracle.nashorn.runtime.ScriptRuntime;

import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;
import java.lang.reflect.Constructor;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;

import javax.script.ScriptException;

/**
 * Nashorn extension: JavaClass that represents native java class
 * prototype. Provides a constructor for creating an instance of this
 * native Java type.
 */
public class NativeJavaClass extends NativeJavaObject {
    /**
     * Find method call for call sites involving this type.
     *
     * @param callSite callSite to find invoke on
     * @param receiver receiver to find invoke on
     *
     * @return true if a method was linked to the callSite
     */
    public static boolean lookupPrimitive(final LinkerCallSite callSite, final Object receiver) {
        // Each call type is routed to its own linker, and GET and GETGLOBAL share one lookup. A
        // false result means nothing was linked for this receiver.
        switch (callSite.getCallType()) {
        case NEW:
            return findNewMethod(callSite, receiver);

        case CALL:
            return findCallMethod(callSite, receiver);

        case GET: // fall through
        case GETGLOBAL:
            return findGetMethod(callSite, receiver);

        case GETINDEX:
            return findGetIndexMethod(callSite, receiver);

        case SET:
            return findSetMethod(callSite, receiver);

        case SETINDEX:
            return findSetIndexMethod(callSite, receiver);

        default:
            //do nothing
        }

        return false;
    }

    // Returns the better of the older and newer constructor for the given params.
    private static Constructor<?> betterConstructor(final Constructor<?> older, final Constructor<?> newer, final Class<?>[] javaCallTypes) {
        // A constructor that cannot take the call's Java types is never chosen, whatever its
        // specificity.
        if(!isMatch(newer.isVarArgs(), newer.getParameterTypes(), javaCallTypes)) {
            // newer isn't even a match, drop immediately
            return older;
        }

        // at this point, newer is a match. So, simply return newer if
        // there is no older one.
        if (older == null) {
            // The first matching constructor seen becomes the candidate, so ties between equally
            // good constructors depend on getConstructors() order.
            return newer;
        }

        // both methods are matches. need to choose one.
        final Class<?>[] olderTypes = older.getParameterTypes();
        final Class<?>[] newerTypes = newer.getParameterTypes();
        int olderArity = olderTypes.length;
        int newerArity = newerTypes.length;
        boolean olderIsVarArgs = older.isVarArgs();
        boolean newerIsVarArgs = newer.isVarArgs();

        if (olderIsVarArgs) {
            // The trailing array parameter of a varargs constructor is not compared position by
            // position, so only the fixed parameters count toward arity.
            olderArity--;
        }

        if (newerIsVarArgs) {
            newerArity--;
        }

        // Only the leading fixed parameters both constructors share are compared; extra fixed
        // parameters on the longer one are not checked here.
        final int arity = Math.min(olderArity, newerArity);
        for (int i = 0; i < arity; i++) {
            final Class<?> olderType = olderTypes[i];
            final Class<?> newerType = newerTypes[i];
            // retain old method unless newer parameter type is same or wider
            if (!newerType.isAssignableFrom(olderType)) {
                return older;
            }
        }

        if (olderIsVarArgs && newerIsVarArgs) {
            // With two varargs candidates the one with more fixed parameters wins; equal counts go
            // to newer.
            return olderArity > newerArity ? older : newer;
        }
        // if older is varargs and newer is not, drop older
        // if only newer is varargs, or neither is, keep older
        return olderIsVarArgs ? newer : older;
    }

    /**
     * Find construct method for an object
     *
     * @param callSite callSite to find contructor for
     * @param receiver receiver object
     *
     * @return true if a constructor was linked to the callSite
     */
    protected static boolean findNewMethod(final LinkerCallSite callSite, final Object receiver) {
        final MethodType callType = callSite.type();
        final Class<?>[] javaCallTypes = callSite.getJavaCallTypes();
        MethodHandle methodHandle = null;
        boolean varArgs = false;
        Constructor<?> bestConstructor = null;

        final Class<?> receiverClass = (Class<?>) receiver;
        final int modifiers = receiverClass.getModifiers();

        if (receiverClass.isInterface()) {
            // A count of 1 is only the callee slot, so "new" on an interface without an object to
            // implement it is rejected.
            if (callType.parameterCount() == 1) {
                ScriptRuntime.typeError("cant.instantiate.java.class", receiverClass.getName());
                return false;
            }

            methodHandle = Linker.getMethodHandle(NativeJavaClass.class, "interfaceConstructor", Class.class, Object.class);
            // Binding the interface class leaves a handle that takes just the implementing object.
            methodHandle = MethodHandles.insertArguments(methodHandle, 0, receiverClass);
        } else if(receiverClass.isPrimitive() || Modifier.isAbstract(modifiers) || !Modifier.isPublic(modifiers)) {
            // primitive, abstract and non-public classes are not instantiated
        } else {
            // check for matching constructors
            final Constructor<?>[] constructors = receiverClass.getConstructors();

            for (final Constructor<?> constructor : constructors) {
                bestConstructor = betterConstructor(bestConstructor, constructor, javaCallTypes);
            }

            if (bestConstructor != null) {
                methodHandle = Linker.getMethodHandle(bestConstructor);
                varArgs = bestConstructor.isVarArgs();
            }
        }

        if (methodHandle != null) {
            // Slot 0 of the call site holds the callee, which a constructor does not take, so it
            // is discarded.
            methodHandle = MethodHandles.dropArguments(methodHandle, 0, callType.parameterType(0));
            if(varArgs) {
               final MethodType methodType = methodHandle.type();
               final int outArity = methodType.parameterCount();
               final int inArity  = callType.parameterCount();
               final Class<?> varType = methodType.parameterType(outArity - 1);
               // The remaining call arguments are gathered into the varargs array. For example,
               // (int, String...) becomes (callee, int, String[]), so outArity is 3; with inArity
               // 5 the last 3 arguments are collected. With inArity 2 the count is 0 and an empty
               // array is passed.
               methodHandle = methodHandle.asCollector(varType, inArity - outArity + 1);
           }

            methodHandle = convertArguments(methodHandle, callType);
            // The guard ties the link to this exact class object, so a different class at the same
            // site relinks.
            final LinkerCallSite.Guard guard = new LinkerCallSite.GuardObject(receiver);
            callSite.setMethod(methodHandle, guard);
            return true;
        }

        // Reached for primitive, abstract and non-public classes, and when no public constructor
        // matches.
        ScriptRuntime.typeError("cant.instantiate.java.class", receiverClass.getName());

        return false;
    }

    /**
     * Find call method for an object
     *
     * @param callSite callSite to find call method for
     * @param receiver receiver object
     *
     * @return true if a call method was linked to the callSite
     */
    protected static boolean findCallMethod(final LinkerCallSite callSite, final Object receiver) {
        final String name = callSite.getName();

        final Class<?> receiverClass = (Class<?>) receiver;
        // A name containing '(' names one overload by signature and bypasses overload selection.
        if (name.indexOf('(') != -1) {
            return exactMethod(callSite, receiverClass, name);
        }
        if (useMethod(callSite, receiverClass, name)) {
            return true;
        }
        // fallback to java.lang.Class methods like forName, getName, isArray..
        if (useMethod(callSite, Class.class, name)) {
            return true;
        }

        ScriptRuntime.typeError("cant.call.property", name, ScriptRuntime.toString(receiver));
        return false;
    }

    /**
     * Find get method for an object
     *
     * @param callSite callSite to get getter for
     * @param receiver receiver object
     *
     * @return true if a getter was linked to the callSite
     */
    protected static boolean findGetMethod(final LinkerCallSite callSite, final Object receiver) {
        final String name = callSite.getName();
        final Class<?> receiverClass = (Class<?>)receiver;

        // lookup static field first
        MethodHandle methodHandle = Linker.makeGetter(receiverClass, name, null);
        if (methodHandle != null) {
            methodHandle = convertArguments(methodHandle, callSite.type());
            callSite.setMethod(methodHandle, new LinkerCallSite.GuardObject(receiverClass));
            return true;
        }

        // JavaBeans style getter for given property.
        String beansName = "get" + Character.toUpperCase(name.charAt(0)) + name.substring(1);
        if (useMethod(callSite, receiverClass, beansName)) {
            return true;
        }

        // alternative JavaBeans style getter for given property.
        beansName = "is" + Character.toUpperCase(name.charAt(0)) + name.substring(1);
        if (useMethod(callSite, receiverClass, beansName)) {
            return true;
        }

        if (NativeJavaObject.findGetMethod(callSite, receiver))
            return true;

        return false;
    }

    /**
     * Find method for setting property of an object
     *
     * @param callSite callSite to get setter for
     * @param receiver receiver object
     *
     * @return true if a setter was linked to the callSite
     */
    protected static boolean findSetMethod(final LinkerCallSite callSite, final Object receiver) {
        final String name = callSite.getName();
        final Class<?> receiverClass = (Class<?>) receiver;

        // lookup static field first
        MethodHandle methodHandle = Linker.makeSetter(receiverClass, name, null);
        if (methodHandle != null) {
            methodHandle = convertArguments(methodHandle, callSite.type());
            callSite.setMethod(methodHandle, new LinkerCallSite.GuardObject(receiverClass));
            return true;
        }

        // JavaBeans style setter for given property.
        final String beansName = "set" + Character.toUpperCase(name.charAt(0)) + name.substring(1);
        if (useMethod(callSite, receiverClass, beansName)) {
            return true;
        }

        if (NativeJavaObject.findSetMethod(callSite, receiver)) {
            return true;
        }

        return false;
    }

    /**
     * Constructor used when interface type is used in a "new".
     * This is to construct a callback that invokes script functions
     * of the passed object, or of the global object.
     *
     * @param clazz class to construct
     * @param obj   (optional) initialization object
     *
     * @return callback instance
     */
    public static <T> T interfaceConstructor(final Class<T> clazz, final Object obj) {
        try {
            final Context createContext = Context.getContext();
            // The context and global are captured at creation, so calls made later from another
            // context still run in this one.
            final Global global = createContext.getGlobal();

            return (new InterfaceImplementor<T>() {
                @Override
                protected Object invoke(final Object self, final Method method, final Object... args) throws ScriptException, NoSuchMethodException {
                    final String name = method.getName();
                    ScriptObject obj = null;

                    if (self instanceof ScriptObject) {
                        obj = (ScriptObject)self;
                    } else {
                        // If self is not a script object, functions are looked up on the creating
                        // context's global.
                        obj = global;
                    }

                    final Context oldContext = Context.getContext();
                    final boolean contextChanged = oldContext != createContext;

                    try {
                        if (contextChanged) {
                            // The creating context is installed only for this call and restored in
                            // finally, even when the lookup or call throws.
                            Context.setContext(createContext);
                        }

                        final Object value = obj.get(name);
                        if (!(value instanceof ScriptFunction)) {
                            // A missing property or one that is not a function is reported as a
                            // missing interface method.
                            throw new NoSuchMethodException(name);
                        }

                        return ScriptRuntime.apply(value, obj, args);
                    } finally {
                        if (contextChanged) {
                            Context.setContext(oldContext);
                        }
                    }
                }
            }).getInterface(obj, clazz);
        } catch(final ScriptException se) {
            ScriptRuntime.runtimeError(se, "cant.create.interface.impl", clazz.getName());
        }

        // Reached only if runtimeError returns instead of throwing.
        return null;
    }
}
