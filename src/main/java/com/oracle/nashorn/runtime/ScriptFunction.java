package com.oracle.nashorn.runtime;

import com.oracle.nashorn.compat.ScriptRuntimeObjects;
import com.oracle.nashorn.objects.ScriptFunctionImpl;
import com.oracle.nashorn.parser.Token;

import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;
import java.lang.invoke.SwitchPoint;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Runtime representation of JavaScript functions.
 */
public abstract class ScriptFunction extends ScriptObject {

    /* -- Properties -- */

    // prototype property
    public static Object G$prototype(Object self) {
        return self instanceof ScriptFunction ? ((ScriptFunction)self).getPrototype() : ScriptRuntimeObjects.UNDEFINED;
    }
    /**
     * Must name the static getter above with its exact parameter types.
     */
    public static final MethodHandle G$PROTOTYPE = Linker.getMethodHandle(ScriptFunction.class, "G$prototype", Object.class);

    public static void S$prototype(Object self, Object prototype) {
        // Writes to non-functions are silently ignored.
        if(self instanceof ScriptFunction) {
            ((ScriptFunction)self).setPrototype(prototype);
        }
    }
    public static final MethodHandle S$PROTOTYPE = Linker.getMethodHandle(ScriptFunction.class, "S$prototype", Object.class, Object.class);

    // length property
    public static double G$length(Object self) {
        // Non-functions report 0, and a variable-arity function reports -1.
        return self instanceof ScriptFunction ? ((ScriptFunction)self).getArity() : 0;
    }
    public static final MethodHandle G$LENGTH = Linker.getMethodHandle(ScriptFunction.class, "G$length", Object.class);

    // name property
    public static Object G$name(Object self) {
        return self instanceof ScriptFunction ? ((ScriptFunction)self).getName() : ScriptRuntimeObjects.UNDEFINED;
    }
    public static final MethodHandle G$NAME = Linker.getMethodHandle(ScriptFunction.class, "G$name", Object.class);

    /**
     * Get the prototype property of a function, if it is a script object.
     *
     * @param constructor the Function constructor that we retrieve the prototype property of
     * @return the prototype of the function, or null if unsuccessful
     */
    public static ScriptObject getPrototype(final Object constructor) {
        if (constructor instanceof ScriptFunction) {
            final Object proto = ((ScriptFunction)constructor).prototype;

            if (proto instanceof ScriptObject) {
                return (ScriptObject) proto;
            }
        }

        // Null both for non-functions and for a prototype that is not a ScriptObject, such as a
        // primitive.
        return null;
    }

    /**
     *  ScriptFunction properties.
     */

    private final String name;
    private final Source source;
    private final long token;

    /**
     * The invoke MethodHandle for this script function
     */

    private MethodHandle invokeHandle;

    /**
     * The constructor MethodHandle for this script function - same as invoke handle for most functions
     */

    protected MethodHandle constructHandle;

    /**
     * The function prototype - the value of this function's "prototype" property
     */

    protected Object prototype;

    /**
     * Allocator for new instances, and the property map passed to it
     */

    private MethodHandle constructorAllocator;
    private PropertyMap allocatorMap;
    private int arity;

    /**
     * Constructor
     *
     * @param name  name of function
     * @param methodHandle handle to code method
     * @param map   property map
     * @param scope scope
     * @param source source code of function
     * @param token token
     * @param constructorAllocator the allocator for this builtin function, set to null if not builtin
     * @param allocatorMap property map to be used for construction, null if not builtin
     * @param needsCallee does this function need a callee?
     */
    protected ScriptFunction(final String name, final MethodHandle methodHandle, final PropertyMap map, final ScriptObject scope, final Source source, final long token, final MethodHandle constructorAllocator, final PropertyMap allocatorMap, final boolean needsCallee) {
        this(name, methodHandle, map, scope, source, token, needsCallee);

        MethodHandle ca = constructorAllocator;
        if (ca != null) {
            final MethodType type = ca.type();
            // allocate() calls invokeExact expecting a ScriptObject result, so the allocator's
            // return type is adapted once here. It must also take exactly one PropertyMap
            // parameter.
            if (type.returnType() != ScriptObject.class) {
                ca = ca.asType(type.changeReturnType(ScriptObject.class));
            }
        }

        this.constructorAllocator = ca;
        this.allocatorMap         = allocatorMap;
    }

    /**
     * Initialised before the constructor body runs, so the delegating constructor can append to
     * it.
     */
    private List<Object> methodHandleArgs = new ArrayList<>();

    /**
     * Constructor. The arity is derived from the parameter count of the method handle, minus the
     * leading parameters that are bound here (scope, callee) or the construct flag. A variable-arity
     * handle gets arity -1.
     *
     * @param name           name of function
     * @param methodHandle   handle to code method
     * @param map            property map
     * @param scope          scope
     * @param source         source code of function
     * @param token          token
     * @param needCallee     if true, function needs callee, otherwise function doesn't need callee and it is free for
     *                       other use
     */
    protected ScriptFunction(final String name, MethodHandle methodHandle, final PropertyMap map, final ScriptObject scope, final Source source, final long token, final boolean needCallee) {
        super(map);
        this.name           = name;
        this.source         = source;
        this.token          = token;

        final MethodType type            = methodHandle.type();
        final int        paramCount      = type.parameterCount();
        // The handle needs at least one parameter, or parameterType(-1) throws. Any handle whose
        // last parameter is an array counts as variable-arity here, a wider test than the static
        // isVarArg below.
        final boolean    isVarArg        = type.parameterType(paramCount - 1).isArray();

        //arity is the parameter length, except in the vararg case where it is a generic function
        //that accepts (callee, this, [args])
        if(isVarArg) {
            arity = -1;
        } else {
            // Drops the leading "this" parameter. For example, (Object self, Object a, Object b)
            // gives arity 2.
            arity = paramCount - 1;
        }

        if (scope != null) {
            if (!isVarArg) {
                arity--;
            }
            // bind scope right after "this"
            methodHandle = MethodHandles.insertArguments(methodHandle, 1, scope);
            // Records each bound value in binding order so addDependencies can bind the same
            // values to its fallback handle. The list stays empty when scope is null, including
            // the construct-flag case.
            methodHandleArgs.add(scope);

            if (needCallee) {
                // Inserting at 1 again pushes scope to position 2, so the target must take (this,
                // callee, scope, ...). Example: (Object, ScriptFunction, ScriptObject, Object)
                // gives paramCount 4 and arity 3, then 2 after scope and 1 after callee.
                methodHandle = MethodHandles.insertArguments(methodHandle, 1, this);
                methodHandleArgs.add(this);

                if (!isVarArg) {
                    arity--;
                }
            }

            this.invokeHandle   = methodHandle;
            this.constructHandle = methodHandle;
        } else {
            if (isConstructor(methodHandle)) {
                if (!isVarArg) {
                    arity--;
                }
                // A leading boolean is the construct flag: plain calls get false bound and
                // constructor calls get true. Both handles lose that parameter. This branch is
                // taken only when scope is null.
                this.invokeHandle = MethodHandles.insertArguments(methodHandle, 0, Boolean.FALSE);
                this.constructHandle = MethodHandles.insertArguments(methodHandle, 0, Boolean.TRUE);
            } else {
                this.invokeHandle = methodHandle;
                this.constructHandle = methodHandle;
            }
        }
    }

    @Override
    public String getClassName() {
        return "Function";
    }

    /**
     * Check if a particular ScriptObject is an instance of this function, i.e. whether this
     * function's prototype is on the instance's prototype chain. Raises a type error if the
     * prototype is not an object.
     *
     * @param instance ScriptObject to check
     * @return true if instance is instance of ScriptFunction
     */
    @Override
    public boolean isInstance(final ScriptObject instance) {
        if (!(prototype instanceof ScriptObject)) {
            ScriptRuntime.typeError(getContext(), "prototype.not.an.object");
        }
        // Starts at the instance's own proto, so an object is never an instance of itself.
        // Matching is by identity.
        ScriptObject proto = instance.getProto();

        while (proto != null) {
            if (proto == prototype) {
                return true;
            }
            proto = proto.getProto();
        }
        return false;
    }

    /**
     * Guards the invoke handle with a {@code SwitchPoint} that falls back to the given safe handle
     * once any of the dependencies is invalidated.
     * @param safeHandle handle used once the switch point is invalidated
     * @param dependencies names of the dependencies to register the switch point for
     */
    public final void addDependencies(MethodHandle safeHandle, Object[] dependencies) {
        // Replays the constructor's bindings at position 1 in the same order, so safeHandle ends
        // up with the same parameters as invokeHandle. guardWithTest requires both handles to have
        // identical types.
        for (final Object arg : methodHandleArgs) {
            final int insertPos = 1;
            safeHandle = MethodHandles.insertArguments(safeHandle, insertPos, arg);
        }
        final SwitchPoint switchPoint = new SwitchPoint();
        // Calls go to the current handle until the switch point is invalidated, then to
        // safeHandle. Each call wraps the previous handle in another guard, so earlier switch
        // points still apply.
        invokeHandle = switchPoint.guardWithTest(invokeHandle, safeHandle);
        for (final Object dep: dependencies) {
            // Each dependency must be a String, or this throws ClassCastException after
            // invokeHandle has already been replaced.
            Invalidate.addFunctionDependency((String)dep, switchPoint);
        }
    }

    /**
     * Set the arity of the ScriptFunction
     *
     * @param arity new arity
     */
    public final void setArity(final int arity) {
        this.arity = arity;
    }

    /**
     * Return the arity of the ScriptFunction, i.e. number of declared arguments, or -1 for a variable-arity function
     *
     * @return arity of script function
     */
    public final int getArity() {
        return arity;
    }

    /**
     * Check whether this is a "strict" mode function. If it is, then it has
     * specific scoping semantics for "this" and cannot see the "arguments" array.
     *
     * @return true if function is in strict mode
     */
    public abstract boolean isStrict();

    /**
     * Function call with this and zero or more arguments.
     *
     * @param self  the object for the callee to bind as this
     * @param args passed parameters
     *
     * @return call result
     */
    public Object invoke(final Object self, final Object... args) throws Throwable {
        Object[] tmpArgs = args;
        // A null argument array is treated as no arguments.
        if (tmpArgs == null) {
            tmpArgs = ScriptRuntime.EMPTY_ARRAY;
        }
        if (isVarArg(invokeHandle)) {
            // invokeExact requires invokeHandle to be typed exactly (Object, Object[])Object, or
            // it throws WrongMethodTypeException.
            return invokeHandle.invokeExact(self, tmpArgs);
        }
        if (hasRestArgument(invokeHandle)) {
            return invokeHandle.asFixedArity().invokeWithArguments(collectRest(invokeHandle.type().parameterCount(), self, tmpArgs));
        }

        //box call
        final int paramCount = invokeHandle.type().parameterCount();
        // Slot 0 is self. Arguments beyond the handle's parameters are dropped and missing ones
        // become undefined. Example: with paramCount 3, args [a] gives [self, a, UNDEFINED] and
        // args [a, b, c] gives [self, a, b].
        final Object[] newArgs = new Object[paramCount];
        newArgs[0] = self;
        System.arraycopy(tmpArgs, 0, newArgs, 1, Math.min(tmpArgs.length, newArgs.length - 1));
        for (int i = tmpArgs.length + 1; i < newArgs.length; i++) {
            newArgs[i] = ScriptRuntimeObjects.UNDEFINED;
        }

        return invokeHandle.invokeWithArguments(newArgs);
    }

    /**
     * Invokes the function if it is a ScriptFunction, otherwise raises a type error.
     *
     * @param func function
     * @param self self for function
     * @param args arguments array
     *
     * @return result object
     */
    public static Object invokeHelper(final Object func, final Object self, final Object... args) throws Throwable {
        if (func instanceof ScriptFunction) {
            return ((ScriptFunction)func).invoke(self, args);
        }

        ScriptRuntime.typeError(Context.getContext(), "not.a.function", ScriptRuntime.typeName(func));
        return ScriptRuntimeObjects.UNDEFINED;
    }
    public static final MethodHandle INVOKEHELPER = Linker.getMethodHandle(ScriptFunction.class, "invokeHelper", Object.class, Object.class, Object[].class);

    /**
     * Constructor call with this and zero or more arguments.
     *
     * @param self  the object for the callee to bind as this
     * @param args passed parameters
     *
     * @return call result
     */
    public Object construct(Object self, final Object... args) throws Throwable {
        if (constructHandle == null) {
            ScriptRuntime.typeError(getContext(), "not.a.constructor", name);
        }
        if (isVarArg(constructHandle)) {
            return constructHandle.invokeExact(self, args);
        }
        if (hasRestArgument(constructHandle)) {
            return constructHandle.asFixedArity().invokeWithArguments(collectRest(constructHandle.type().parameterCount(), self, args));
        }
        return constructHandle.invokeWithArguments(LinkerCallSite.withArguments(self, args));
    }

    /**
     * Generic method for allocating a script object based on a constructor.
     *
     * @return new ScriptObject
     */
    public Object allocate() {
        if (constructHandle == null) {
            ScriptRuntime.typeError(getContext(), "not.a.constructor", name);
        }

        ScriptObject object = null;
        if (constructorAllocator != null) {
            // Any failure from the allocator is swallowed, printed only under Context.DEBUG, and
            // allocation falls back to newEmptyInstance().
            try {
                object = (ScriptObject)constructorAllocator.invokeExact(allocatorMap);
            } catch (final Throwable ex) {
                if (Context.DEBUG) {
                    ex.printStackTrace();
                }
            }
        }
        if (object == null) {
            object = newEmptyInstance();
        }

        // An object prototype overrides whatever the allocator set. A non-object prototype keeps
        // the allocator's proto, and only a still-null proto gets the default Object prototype.
        if (prototype instanceof ScriptObject) {
            object.setProto((ScriptObject)prototype);
        }

        if (object.getProto() == null) {
            object.setProto(getObjectPrototype());
        }
        return object;
    }

    /**
     * Create an empty script object of the correct type.
     *
     * @return New empty script object.
     */
    protected abstract ScriptObject newEmptyInstance();

    /**
     * The default {@code Object} prototype. Used as the prototype for
     * objects created by this function's {@link #allocate()} method.
     *
     * @return Default {@code Object} prototype for the global scope.
     */
    protected abstract ScriptObject getObjectPrototype();
    public static final MethodHandle ALLOCATE = Linker.getMethodHandle(ScriptFunction.class, "allocate");

    private static boolean isConstructor(final MethodHandle methodHandle) {
        final MethodType methodType = methodHandle.type();
        // a leading boolean parameter is the "called as constructor" flag
        return methodType.parameterCount() >= 1 && methodType.parameterType(0) == boolean.class;
    }

    /**
     * Checks whether the given method handle is variable-arity. Returns true if and only if its type's parameter list
     * is of the form {@code (Object, Object[])}.
     * @param mh the method handle being tested.
     * @return true if the method handle is variable arity, false otherwise.
     */
    public static boolean isVarArg(final MethodHandle mh) {
        final MethodType methodType = mh.type();
        // Exactly (self, args[]) qualifies. Handles with further fixed parameters before a
        // trailing array return false.
        return methodType.parameterCount() == 2 && methodType.parameterType(1).isArray();
    }

    /**
     * Checks whether the given method handle takes fixed arguments followed by an array of the
     * rest, {@code (Object self, Object a, ..., Object[] rest)}.
     * @param mh the method handle being tested.
     * @return true if there is at least one fixed argument and a trailing array.
     */
    private static boolean hasRestArgument(final MethodHandle mh) {
        final MethodType methodType = mh.type();
        return methodType.parameterCount() > 2 && methodType.parameterType(methodType.parameterCount() - 1).isArray();
    }

    /**
     * Arrange call arguments for a handle with a rest array: missing fixed arguments become
     * undefined, the arguments after them go into the trailing array.
     * @param paramCount parameter count of the handle, self included
     * @param self the object for the callee to bind as this
     * @param args passed parameters
     * @return the arguments for the handle
     */
    private static Object[] collectRest(final int paramCount, final Object self, final Object[] args) {
        final int fixed = paramCount - 2;
        final Object[] newArgs = new Object[paramCount];
        newArgs[0] = self;
        for (int i = 0; i < fixed; i++) {
            newArgs[i + 1] = i < args.length ? args[i] : ScriptRuntimeObjects.UNDEFINED;
        }
        newArgs[paramCount - 1] = args.length > fixed ? Arrays.copyOfRange(args, fixed, args.length) : ScriptRuntime.EMPTY_ARRAY;
        return newArgs;
    }

    @Override
    public String toString() {
        final StringBuilder buf = new StringBuilder();

        buf.append(super.toString());
        buf.append(" [ ");
        buf.append(invokeHandle);
        buf.append(", ");

        if (name != null && !name.isEmpty()) {
            buf.append(name);
        } else {
            buf.append("<anonymous>");
        }


        if (source != null) {
            buf.append(" @ ");
            buf.append(source.getName());
            buf.append(':');
            // Token.descPosition extracts the start offset from the token, and it is shown as a
            // line number.
            final int line = source.getLine(Token.descPosition(token));
            buf.append(line);
        }

        buf.append(" ]");

        return buf.toString();
    }

    /**
     * Return the source representation of this {@link ScriptFunction}.
     *
     * @return the source representation
     */
    public String toSource() {
        // A zero token is taken as having no source span, so such functions print the native-code
        // form instead.
        if (source != null && token != 0) {
            final int position = Token.descPosition(token);
            final int length = Token.descLength(token);
            return source.getString(position, length);
        }

        // A null name yields "function () { [native code] }".
        return "function " + (name == null ? "" : name) + "() { [native code] }";
    }

    /**
     * Get the prototype of this function.
     *
     * @return the prototype
     */
    public final Object getPrototype() {
        return prototype;
    }

    /**
     * Set the prototype.
     *
     * @param prototype new prototype for this function.
     * @return the new prototype
     */
    public final Object setPrototype(final Object prototype) {
        this.prototype = prototype;
        return prototype;
    }


    /**
     * Get the invoke handle for this ScriptFunction. This is its code
     *
     * @return method handle to invoke ScriptFunction
     */
    public final MethodHandle getInvokeHandle() {
        return invokeHandle;
    }

    /**
     * Set the method handle to be the invoker for this object
     *
     * @param invoker method handle
     */
    public final void setInvokeHandle(final MethodHandle invoker) {
        this.invokeHandle = invoker;
    }

    /**
     * Get the constructor method handle for this ScriptFunction. This is its constructor code
     *
     * @return method handle to construct this ScriptFunction
     */
    public final MethodHandle getConstructHandle() {
        return constructHandle;
    }

    /**
     * Set the method handle to be the constructor for this object
     *
     * @param constructHandle method handle
     */
    public final void setConstructHandle(final MethodHandle constructHandle) {
        this.constructHandle = constructHandle;
    }

    /**
     * Get the allocator method handle for instances of this ScriptFunction
     *
     * @return allocator method handle
     */
    public final MethodHandle getInstanceConstructor() {
        return constructorAllocator;
    }

    /**
     * Get the property map passed to the allocator
     *
     * @return allocation map field
     */
    public final PropertyMap getInstanceMap() {
        return allocatorMap;
    }

    /**
     * Get the name for this ScriptFunction
     *
     * @return name of function
     */
    public final String getName() {
        return name;
    }

    /**
     * Check if this function needs to be compiled
     * @return <tt>true</tt> if needed, <tt>false</tt> otherwise
     */
    public final boolean needsCompilation() {
        // True only while invokeHandle is null. The constructors always set a handle, so this
        // becomes true only after setInvokeHandle(null).
        return this.invokeHandle == null;
    }

    /**
     * Get the source token for this ScriptFunction. This is its location in a text source.
     *
     * @return encoded source token
     */
    public final long getToken() {
        return token;
    }

    /**
     * Make a function, with no scope or source, that runs a Java method handle
     *
     * @param name         name of the function
     * @param methodHandle handle to run
     * @return the function
     */
    public static ScriptFunction makeFunction(final String name, final MethodHandle methodHandle) {
        return new ScriptFunctionImpl(name, methodHandle, null, null, 0L);
    }
}
