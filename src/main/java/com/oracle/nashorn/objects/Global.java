package com.oracle.nashorn.objects;

import com.oracle.nashorn.compat.ScriptRuntimeObjects;
import com.oracle.nashorn.objects.annotations.Constructor;
import com.oracle.nashorn.objects.annotations.Function;
import com.oracle.nashorn.objects.annotations.Getter;
import com.oracle.nashorn.objects.annotations.ScriptClass;
import com.oracle.nashorn.objects.annotations.Setter;
import com.oracle.nashorn.objects.resources.JavaUtils;
import com.oracle.nashorn.objects.resources.NativeError;
import com.oracle.nashorn.objects.resources.Scripting;
import com.oracle.nashorn.runtime.Context;
import com.oracle.nashorn.runtime.GlobalObject;
import com.oracle.nashorn.runtime.Guard;
import com.oracle.nashorn.runtime.Link;
import com.oracle.nashorn.runtime.LinkerCallSite;
import com.oracle.nashorn.runtime.NativeJavaPackage;
import com.oracle.nashorn.runtime.Property;
import com.oracle.nashorn.runtime.ScriptFunction;
import com.oracle.nashorn.runtime.ScriptObject;
import com.oracle.nashorn.runtime.ScriptRuntime;
import com.oracle.nashorn.runtime.Source;
import com.oracle.nashorn.runtime.Undefined;

import java.io.PrintWriter;
import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.text.DateFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Pattern;
import java.util.regex.PatternSyntaxException;

/**
 * The global object of a script context: the top-level scope of scripts, holding the built-in
 * constructors, objects and functions.
 */
public class Global extends ScriptObject implements GlobalObject {

    /**
     * One lookup made in Global, used to turn every reflected built-in into a method handle.
     */
    private static final MethodHandles.Lookup LOOKUP = MethodHandles.lookup();

    /** The Date constructor. */
    public Object date;

    /** The date value of Date.prototype (NaN). */
    public NativeDate DEFAULT_DATE;

    private final Context context;

    private final ScriptObject objectPrototype;
    private final ScriptObject functionPrototype;
    private final ScriptObject arrayPrototype;
    private final ScriptObject stringPrototype;
    private final ScriptObject numberPrototype;
    private final ScriptObject booleanPrototype;
    private final ScriptObject regExpPrototype;

    /**
     * Constructor. {@link Context#setContext(Context)} must have run for the context.
     *
     * @param context the context this global belongs to
     */
    public Global(final Context context) {
        this.context = context;
        // Registered first, so instance() already returns this global while the built-ins are
        // installed and the startup scripts run. wrap() and several built-ins rely on that.
        context.setGlobal(this);
        // The global object is the top-level scope of scripts.
        setIsScope();

        // Object.prototype must exist before the other prototypes, because each of them, and the
        // global object itself, inherits from it.
        objectPrototype   = new NativeObject();
        functionPrototype = new NativeObject(objectPrototype);
        setProto(objectPrototype);

        // The array prototype is created without a prototype, so its link to Object.prototype is
        // set separately.
        arrayPrototype    = new NativeArray();
        arrayPrototype.setProto(objectPrototype);
        stringPrototype   = new NativeObject(objectPrototype);
        numberPrototype   = new NativeObject(objectPrototype);
        booleanPrototype  = new NativeObject(objectPrototype);
        regExpPrototype   = new NativeObject(objectPrototype);

        // Object goes first and Function second; every other constructor is then added as a
        // property of this global.
        initObject();
        initFunction();
        // NativeArray is installed from its annotations, using the prototype created above.
        installClass(NativeArray.class, arrayPrototype);
        initString();
        initNumberAndBoolean();
        initDate();
        initMath();
        initRegExp();
        initGlobalFunctions();
        initPackages();
        // JSAdapter exists only in scripting mode.
        if (context._scripting) {
            addConstructor("JSAdapter", method("newJSAdapter"), new NativeObject(objectPrototype));
        }

        // The startup scripts run last, after every built-in is already on this global, with the
        // global as both scope and receiver.
        NativeError.runScript(this, this);
        JavaUtils.runScript(this, this);
        if (context._scripting) {
            Scripting.runScript(this, this);
        }
    }

    /**
     * @return the global of the current context, or null if there is none
     */
    public static Global instance() {
        final Context cx = Context.getContext();
        // Returns null when no context is current. The cast assumes the context's global is a
        // Global.
        return cx == null ? null : (Global)cx.getGlobal();
    }

    /**
     * @return the current context
     */
    public static Context getThisContext() {
        return Context.getContext();
    }

    /**
     * @return true if the current context runs in strict mode
     */
    public static boolean isStrict() {
        // Needs a current context; unlike instance(), there is no null check here.
        return getThisContext()._strict;
    }

    @Override
    public String getClassName() {
        return "global";
    }

    /**
     * @return Object.prototype
     */
    public ScriptObject getObjectPrototype() {
        return objectPrototype;
    }

    /**
     * @return Function.prototype
     */
    public ScriptObject getFunctionPrototype() {
        return functionPrototype;
    }

    /**
     * @return Array.prototype
     */
    public ScriptObject getArrayPrototype() {
        return arrayPrototype;
    }

    /**
     * @return the format of Date.prototype.toString
     */
    public DateFormat dateToStringFormat() {
        return context.dateToStringFormat();
    }

    /**
     * @return the format of Date.prototype.toDateString
     */
    public DateFormat dateToDateStringFormat() {
        return context.dateToDateStringFormat();
    }

    /**
     * @return the format of Date.prototype.toTimeString
     */
    public DateFormat dateToTimeStringFormat() {
        return context.dateToTimeStringFormat();
    }

    /**
     * Wrap a primitive string, number or boolean in an object (ECMA 9.9).
     *
     * @param primitive the value
     * @return its wrapper object
     */
    public ScriptObject wrap(final Object primitive) {
        // Strings and booleans get their own prototypes; every other value gets the Number
        // prototype.
        return new PrimitiveWrapper(primitive, primitivePrototype(primitive));
    }

    /**
     * Make a RegExp object.
     *
     * @param regexp the pattern
     * @param flags  the flags
     * @return the RegExp
     */
    public ScriptObject newRegExp(final String regexp, final String flags) {
        return new RegExp(regexp, flags, regExpPrototype);
    }

    /* -- Primitive receivers: members come from the String, Number and Boolean prototypes -- */

    @Override
    public Link numberLookup(final LinkerCallSite callSite, final Number self) {
        return primitiveLookup(callSite, Number.class, numberPrototype);
    }

    @Override
    public Link stringLookup(final LinkerCallSite callSite, final String self) {
        return primitiveLookup(callSite, String.class, stringPrototype);
    }

    @Override
    public Link booleanLookup(final LinkerCallSite callSite, final Boolean self) {
        return primitiveLookup(callSite, Boolean.class, booleanPrototype);
    }

    /**
     * A link for an operation whose receiver is a primitive. Members come from the type's
     * prototype, and the guard keeps the link valid only while the receiver is still of the given
     * boxed type.
     */
    private static Link primitiveLookup(final LinkerCallSite callSite, final Class<?> type, final ScriptObject proto) {
        final MethodType callType = callSite.type();
        final String     name     = callSite.getName();
        MethodHandle     mh;

        switch (callSite.getCallType()) {
        case GET:
        case GETGLOBAL:
            // The prototype and name are bound in front, which leaves primitiveGet taking just the
            // receiver.
            mh = MethodHandles.insertArguments(handle(Global.class, "primitiveGet"), 0, proto, name);
            break;
        case CALL:
            mh = MethodHandles.insertArguments(handle(Global.class, "primitiveCall"), 0, proto, name);
            // The call site's arguments after the receiver are gathered into the args array. A
            // site of type (Object, Object, Object) collects 3 - 1 = 2 arguments.
            mh = mh.asCollector(Object[].class, callType.parameterCount() - 1);
            break;
        case GETINDEX:
            // For an index read, the key comes from the call site, so only the prototype is bound.
            mh = MethodHandles.insertArguments(handle(Global.class, "primitiveGetIndex"), 0, proto);
            break;
        case SET:
        case SETINDEX:
            // writes to primitives are lost
            mh = MethodHandles.dropArguments(MethodHandles.constant(Object.class, null), 0, callType.parameterArray());
            mh = MethodHandles.dropReturn(mh);
            break;
        default:
            // Any other operation on a primitive reports not.a.function with the member's name.
            ScriptRuntime.typeError("not.a.function", name);
            return null;
        }

        return new Link(mh, null, Guard.testIsInstance(type));
    }

    /**
     * Property read on a primitive.
     *
     * @param proto prototype of the primitive's type
     * @param name  property name
     * @param self  the primitive
     * @return the value
     */
    public static Object primitiveGet(final ScriptObject proto, final String name, final Object self) {
        // A string's length comes from the string itself, not from the prototype.
        if (self instanceof String && "length".equals(name)) {
            return ((String)self).length();
        }
        // Other names are read from the prototype, so "abc".foo reads String.prototype.foo.
        return proto.get(name);
    }

    /**
     * Indexed read on a primitive: characters of strings, else as {@link #primitiveGet}.
     *
     * @param proto prototype of the primitive's type
     * @param self  the primitive
     * @param key   the index or name
     * @return the value
     */
    public static Object primitiveGetIndex(final ScriptObject proto, final Object self, final Object key) {
        if (self instanceof String && key instanceof Number) {
            final String str = (String)self;
            final double index = ((Number)key).doubleValue();
            // Only integral indexes inside the string give a character: "abc"[1] is "b", while
            // "abc"[1.5], "abc"[3] and "abc"[-1] are undefined.
            return index >= 0 && index < str.length() && index == (int)index ? String.valueOf(str.charAt((int)index)) : ScriptRuntime.UNDEFINED;
        }
        // Any other key becomes a string and is read as a property name.
        return primitiveGet(proto, ScriptRuntime.toString(key), self);
    }

    /**
     * Method call on a primitive.
     *
     * @param proto prototype of the primitive's type
     * @param name  method name
     * @param self  the primitive
     * @param args  the arguments
     * @return the result of the call
     */
    public static Object primitiveCall(final ScriptObject proto, final String name, final Object self, final Object[] args) {
        // The method is found on the prototype but called with the primitive itself as this, not
        // with a wrapper.
        final Object fn = primitiveGet(proto, name, self);
        if (!(fn instanceof ScriptFunction)) {
            ScriptRuntime.typeError("not.a.function", name);
        }
        return ScriptRuntime.apply(fn, self, args);
    }

    private ScriptObject primitivePrototype(final Object primitive) {
        if (primitive instanceof String) {
            return stringPrototype;
        } else if (primitive instanceof Boolean) {
            return booleanPrototype;
        }
        return numberPrototype;
    }

    /* -- Installing the built-ins -- */

    private static MethodHandle handle(final Class<?> clazz, final String name) {
        // Only public methods are searched. The first static one with the given name wins, since
        // overloads are not told apart.
        for (final Method m : clazz.getMethods()) {
            if (m.getName().equals(name) && Modifier.isStatic(m.getModifiers())) {
                return unreflect(m, null);
            }
        }
        // A missing built-in is an error at setup time, not a script error.
        throw new AssertionError("no method " + clazz.getName() + "." + name);
    }

    private static MethodHandle method(final String name) {
        return handle(Global.class, name);
    }

    private static MethodHandle unreflect(final Method m, final Object receiver) {
        try {
            // Fixed arity, so a varargs method such as print(Object, Object...) takes its trailing
            // Object[] as one ordinary argument and does not collect loose arguments.
            final MethodHandle mh = LOOKUP.unreflect(m).asFixedArity();
            // A receiver given here becomes the first argument of every call.
            return receiver == null ? mh : mh.bindTo(receiver);
        } catch (final IllegalAccessException e) {
            throw new AssertionError(e);
        }
    }

    private static ScriptFunctionImpl newFunction(final String name, final MethodHandle mh) {
        return new ScriptFunctionImpl(name, mh, null, null, 0L);
    }

    private static void addFunction(final ScriptObject target, final String name, final MethodHandle mh) {
        // Built-in functions are not enumerable.
        target.addProperty(name, Property.NOT_ENUMERABLE, newFunction(name, mh));
    }

    private static void addFunction(final ScriptObject target, final String name, final String javaName) {
        addFunction(target, name, method(javaName));
    }

    /**
     * Links the two both ways (constructor.prototype and prototype.constructor) and defines the
     * constructor as a non-enumerable global.
     */
    private ScriptFunctionImpl addConstructor(final String name, final MethodHandle mh, final ScriptObject prototype) {
        final ScriptFunctionImpl constructor = newFunction(name, mh);
        constructor.setPrototype(prototype);
        prototype.addProperty("constructor", Property.NOT_ENUMERABLE, constructor);
        addProperty(name, Property.NOT_ENUMERABLE, constructor);
        return constructor;
    }

    /**
     * Install a class annotated with {@link ScriptClass}: its {@link Constructor} as global
     * constructor, static {@link Function}s on the constructor, instance functions, getters and
     * setters on the prototype (bound to the prototype, taking {@code self}).
     */
    private void installClass(final Class<?> clazz, final ScriptObject prototype) {
        // The class must carry a ScriptClass annotation; its value becomes the global name.
        final String name = clazz.getAnnotation(ScriptClass.class).value();
        final List<Method> functions = new ArrayList<>();
        final List<Method> accessors = new ArrayList<>();
        ScriptFunctionImpl constructor = null;

        for (final Method m : clazz.getMethods()) {
            final Constructor ctor = m.getAnnotation(Constructor.class);
            if (ctor != null) {
                constructor = addConstructor(name, unreflect(m, null), prototype);
                // A negative arity in the annotation keeps the function's default arity.
                if (ctor.arity() >= 0) {
                    constructor.setArity(ctor.arity());
                }
            } else if (m.getAnnotation(Function.class) != null) {
                functions.add(m);
            } else if (m.getAnnotation(Getter.class) != null) {
                accessors.add(m);
            }
        }

        // Functions are installed only after the scan, because static functions go on the
        // constructor and getMethods() may list it after them. A class with static functions needs
        // a Constructor method.
        for (final Method m : functions) {
            final Function function = m.getAnnotation(Function.class);
            final boolean isStatic = Modifier.isStatic(m.getModifiers());
            // Instance functions are bound to the prototype, which becomes their first argument.
            final ScriptFunctionImpl fn = newFunction(m.getName(), unreflect(m, isStatic ? null : prototype));
            if (function.arity() >= 0) {
                fn.setArity(function.arity());
            }
            (isStatic ? constructor : prototype).addProperty(m.getName(), function.attributes(), fn);
        }

        for (final Method getter : accessors) {
            ScriptFunctionImpl setterFn = null;
            // The setter is the method with the getter's exact name that carries Setter. A getter
            // without one is installed with a null setter; if several match, the last one found is
            // used.
            for (final Method m : clazz.getMethods()) {
                if (m.getName().equals(getter.getName()) && m.getAnnotation(Setter.class) != null) {
                    setterFn = newFunction(m.getName(), unreflect(m, prototype));
                }
            }
            final ScriptFunctionImpl getterFn = newFunction(getter.getName(), unreflect(getter, prototype));
            prototype.addProperty(getter.getName(), getter.getAnnotation(Getter.class).attributes(), getterFn, setterFn);
        }
    }

    private void initObject() {
        final ScriptFunctionImpl object = addConstructor("Object", handle(NativeObject.class, "construct"), objectPrototype);
        addFunction(object, "defineProperty", handle(NativeObject.class, "defineProperty"));
        addFunction(object, "getOwnPropertyDescriptor", handle(NativeObject.class, "getOwnPropertyDescriptor"));
        for (final String name : new String[] { "preventExtensions", "seal", "isSealed", "freeze", "isFrozen" }) {
            addFunction(object, name, handle(NativeObject.class, name));
        }
        addFunction(objectPrototype, "toString", handle(NativeObject.class, "toStringImpl"));
        addFunction(objectPrototype, "toLocaleString", handle(NativeObject.class, "toLocaleString"));
        addFunction(objectPrototype, "valueOf", handle(NativeObject.class, "valueOf"));
    }

    private void initFunction() {
        addConstructor("Function", method("newFunction"), functionPrototype);
        addFunction(functionPrototype, "call", "functionCall");
    }

    private void initString() {
        addConstructor("String", method("newString"), stringPrototype);
        addFunction(stringPrototype, "toString", "primitiveValueOf");
        addFunction(stringPrototype, "valueOf", "primitiveValueOf");
        addFunction(stringPrototype, "substring", "stringSubstring");
    }

    private void initNumberAndBoolean() {
        addConstructor("Number", method("newNumber"), numberPrototype);
        addFunction(numberPrototype, "toString", "primitiveToString");
        addFunction(numberPrototype, "valueOf", "primitiveValueOf");

        addConstructor("Boolean", method("newBoolean"), booleanPrototype);
        addFunction(booleanPrototype, "toString", "primitiveToString");
        addFunction(booleanPrototype, "valueOf", "primitiveValueOf");
    }

    private void initDate() {
        final ScriptObject datePrototype = new NativeObject(objectPrototype);
        final ScriptFunctionImpl dateConstructor = addConstructor("Date", handle(NativeDate.class, "construct"), datePrototype);
        // Date.length is 7: year, month, date, hours, minutes, seconds, ms.
        dateConstructor.setArity(7);
        date = dateConstructor;
        // Only methods NativeDate declares itself are considered. Every public static one except
        // construct becomes a Date function: parse, UTC and now go on the constructor, and the
        // rest go on the prototype.
        for (final Method m : NativeDate.class.getDeclaredMethods()) {
            final int mods = m.getModifiers();
            if (!Modifier.isPublic(mods) || !Modifier.isStatic(mods) || m.getName().equals("construct")) {
                continue;
            }
            final boolean isStatic = m.getName().equals("parse") || m.getName().equals("UTC") || m.getName().equals("now");
            addFunction(isStatic ? dateConstructor : datePrototype, m.getName(), unreflect(m, null));
        }
        // The date value of Date.prototype is NaN.
        DEFAULT_DATE = new NativeDate(Double.NaN);
    }

    private void initMath() {
        final ScriptObject math = new NativeObject(objectPrototype);
        // The Math constants are read-only, non-enumerable and non-configurable.
        final int constant = Property.NOT_WRITABLE | Property.NOT_ENUMERABLE | Property.NOT_CONFIGURABLE;
        math.addProperty("PI", constant, Math.PI);
        math.addProperty("E", constant, Math.E);
        math.addProperty("LN2", constant, Math.log(2));
        math.addProperty("LN10", constant, Math.log(10));
        // LOG2E = 1 / ln 2 ≈ 1.4427.
        math.addProperty("LOG2E", constant, 1 / Math.log(2));
        math.addProperty("LOG10E", constant, Math.log10(Math.E));
        math.addProperty("SQRT2", constant, Math.sqrt(2));
        math.addProperty("SQRT1_2", constant, Math.sqrt(0.5));
        for (final String name : new String[] { "abs", "acos", "asin", "atan", "ceil", "cos", "exp", "floor", "log", "sin", "sqrt", "tan" }) {
            try {
                // Each of these Math methods has the shape double(double). dropArguments adds an
                // ignored leading self, and the argument is converted with TONUMBER before the
                // call.
                final MethodHandle mh = LOOKUP.findStatic(Math.class, name, MethodType.methodType(double.class, double.class));
                addFunction(math, name, MethodHandles.filterArguments(MethodHandles.dropArguments(mh, 0, Object.class), 1, ScriptRuntimeObjects.TONUMBER));
            } catch (final ReflectiveOperationException e) {
                throw new AssertionError(e);
            }
        }
        addFunction(math, "atan2", "mathAtan2");
        addFunction(math, "pow", "mathPow");
        addFunction(math, "round", "mathRound");
        addFunction(math, "random", "mathRandom");
        addFunction(math, "max", "mathMax");
        addFunction(math, "min", "mathMin");
        addProperty("Math", Property.NOT_ENUMERABLE, math);
    }

    private void initRegExp() {
        addConstructor("RegExp", method("newRegExpObject"), regExpPrototype);
        addFunction(regExpPrototype, "test", "regExpTest");
    }

    private void initGlobalFunctions() {
        final int constant = Property.NOT_WRITABLE | Property.NOT_ENUMERABLE | Property.NOT_CONFIGURABLE;
        // undefined, NaN and Infinity are read-only, non-enumerable and non-configurable.
        addProperty("undefined", constant, ScriptRuntime.UNDEFINED);
        addProperty("NaN", constant, Double.NaN);
        addProperty("Infinity", constant, Double.POSITIVE_INFINITY);
        addFunction(this, "print", "print");
        addFunction(this, "eval", "eval");
        addFunction(this, "isNaN", "isNaN");
    }

    private void initPackages() {
        // The root of the Java package tree has an empty name.
        addProperty("Packages", Property.NOT_ENUMERABLE, new NativeJavaPackage("", objectPrototype));
    }

    /* -- Global functions -- */

    /**
     * print(args...): the arguments as strings, separated by spaces, on the context's output.
     *
     * @param self self reference
     * @param args the values to print
     * @return undefined
     */
    public static Object print(final Object self, final Object... args) {
        final StringBuilder sb = new StringBuilder();
        // Arguments are separated by single spaces; print() with no arguments writes an empty
        // line, or nothing at all with _print_no_newline.
        for (int i = 0; i < args.length; i++) {
            if (i != 0) {
                sb.append(' ');
            }
            sb.append(ScriptRuntime.toString(args[i]));
        }
        final Context cx = getThisContext();
        final PrintWriter out = cx.getOut();
        if (cx._print_no_newline) {
            out.print(sb);
        } else {
            out.println(sb);
        }
        // Flushed on every call, so the output appears even if the script fails later.
        out.flush();
        return ScriptRuntime.UNDEFINED;
    }

    /**
     * ECMA 15.1.2.1 eval(x), compiled and run in the caller's scope.
     *
     * @param self     the caller's scope
     * @param str      the source
     * @param thisArg  the caller's {@code this}
     * @param location the file:line of the call
     * @return the completion value of the source, or {@code str} if not a string
     */
    public static Object eval(final Object self, final Object str, final Object thisArg, final Object location) {
        // A value that is not a string is returned unchanged, without compiling anything.
        if (!(str instanceof String)) {
            return str;
        }
        // A receiver that is not a ScriptObject falls back to the global scope.
        final ScriptObject scope = self instanceof ScriptObject ? (ScriptObject)self : instance();
        final String name = location instanceof String ? (String)location : "<eval>";
        return evaluate(name, (String)str, scope, thisArg);
    }

    private static Object evaluate(final String name, final String str, final ScriptObject scope, final Object thisArg) {
        final Context cx = getThisContext();
        final ScriptFunction script = cx.compileScript(new Source(name, str), scope);
        // A null compile result is reported as a SyntaxError named after the source.
        if (script == null) {
            ScriptRuntime.syntaxError(cx, "syntax.error.eval", name);
        }
        return ScriptRuntime.apply(script, thisArg);
    }

    /**
     * ECMA 15.1.2.4 isNaN(number).
     *
     * @param self self reference
     * @param num  the value
     * @return true if it converts to NaN
     */
    public static Object isNaN(final Object self, final Object num) {
        // isNaN("abc") is true, while isNaN("12") is false, because the value is first converted
        // to a number.
        return Double.isNaN(ScriptRuntime.toNumber(num));
    }

    /* -- Function -- */

    /**
     * ECMA 15.3.2.1 new Function(p1, ..., body): compiles the function in the global scope.
     *
     * @param isNew is this a {@code new} call
     * @param self  self reference
     * @param args  parameter names, then the body
     * @return the new function
     */
    public static Object newFunction(final boolean isNew, final Object self, final Object... args) {
        // Builds a function expression from the arguments. Function("a", "b", "return a+b")
        // becomes "(function (a, b) {\nreturn a+b\n})". The body sits on its own lines, so a
        // trailing // comment in it cannot swallow the closing "})".
        final StringBuilder sb = new StringBuilder("(function (");
        for (int i = 0; i < args.length - 1; i++) {
            sb.append(i == 0 ? "" : ", ").append(ScriptRuntime.toString(args[i]));
        }
        // The last argument is the body; with no arguments the body is empty and there are no
        // parameters.
        sb.append(") {\n").append(args.length == 0 ? "" : ScriptRuntime.toString(args[args.length - 1])).append("\n})");
        final Global global = instance();
        // Compiled in the global scope with the global as this; the same happens for a call and
        // for new.
        return evaluate("<function>", sb.toString(), global, global);
    }

    /**
     * ECMA 15.3.4.4 Function.prototype.call(thisArg, args...).
     *
     * @param self    the function
     * @param thisArg the receiver
     * @param args    the arguments
     * @return the result of the call
     */
    public static Object functionCall(final Object self, final Object thisArg, final Object... args) {
        return ScriptRuntime.apply(checkFunction(self), thisArg, args);
    }

    private static ScriptFunction checkFunction(final Object self) {
        if (!(self instanceof ScriptFunction)) {
            ScriptRuntime.typeError("not.a.function", ScriptRuntime.toString(self));
        }
        return (ScriptFunction)self;
    }

    /* -- String, Number, Boolean -- */

    /**
     * ECMA 15.5.1/15.5.2 String(value), new String(value).
     *
     * @param isNew is this a {@code new} call
     * @param self  self reference
     * @param args  the value, if any
     * @return the string, or a String object for {@code new}
     */
    public static Object newString(final boolean isNew, final Object self, final Object... args) {
        // String() with no argument gives "".
        final String str = args.length == 0 ? "" : ScriptRuntime.toString(args[0]);
        return isNew ? instance().wrap(str) : str;
    }

    /**
     * ECMA 15.7.1/15.7.2 Number(value), new Number(value).
     *
     * @param isNew is this a {@code new} call
     * @param self  self reference
     * @param args  the value, if any
     * @return the number, or a Number object for {@code new}
     */
    public static Object newNumber(final boolean isNew, final Object self, final Object... args) {
        // Number() with no argument gives 0.
        final Double num = args.length == 0 ? 0.0 : ScriptRuntime.toNumber(args[0]);
        return isNew ? instance().wrap(num) : num;
    }

    /**
     * ECMA 15.6.1/15.6.2 Boolean(value), new Boolean(value).
     *
     * @param isNew is this a {@code new} call
     * @param self  self reference
     * @param value the value
     * @return the boolean, or a Boolean object for {@code new}
     */
    public static Object newBoolean(final boolean isNew, final Object self, final Object value) {
        final Boolean bool = ScriptRuntime.toBoolean(value);
        return isNew ? instance().wrap(bool) : bool;
    }

    /**
     * valueOf (and String toString) of the wrapper types.
     *
     * @param self a primitive or its wrapper
     * @return the primitive value
     */
    public static Object primitiveValueOf(final Object self) {
        // Unwraps a wrapper object; a primitive comes back as it is.
        return self instanceof PrimitiveWrapper ? ((PrimitiveWrapper)self).value : self;
    }

    /**
     * toString of Number and Boolean values.
     *
     * @param self a primitive or its wrapper
     * @return the primitive value as a string
     */
    public static Object primitiveToString(final Object self) {
        return ScriptRuntime.toString(primitiveValueOf(self));
    }

    private static String str(final Object self) {
        // null and undefined cannot be used as strings and give a TypeError; every other value is
        // converted.
        if (self == null || self instanceof Undefined) {
            ScriptRuntime.typeError("not.an.object", ScriptRuntime.toString(self));
        }
        return ScriptRuntime.toString(self);
    }

    private static int position(final Object pos, final int len, final int dflt) {
        // Undefined takes the default and NaN becomes 0; other values are clamped to [0, len] and
        // then truncated. For "hello": -2 gives 0, 10 gives 5, 2.7 gives 2.
        if (pos instanceof Undefined) {
            return dflt;
        }
        final double d = ScriptRuntime.toNumber(pos);
        return Double.isNaN(d) ? 0 : (int)Math.max(0, Math.min(len, d));
    }

    /**
     * ECMA 15.5.4.15 String.prototype.substring(start, end).
     *
     * @param self  the string
     * @param start start position
     * @param end   end position, or undefined
     * @return the substring
     */
    public static Object stringSubstring(final Object self, final Object start, final Object end) {
        final String s = str(self);
        final int a = position(start, s.length(), 0);
        final int b = position(end, s.length(), s.length());
        // Positions given in reverse order are swapped: "hello".substring(4, 1) is "ell".
        return s.substring(Math.min(a, b), Math.max(a, b));
    }

    /* -- Math -- */

    /**
     * ECMA 15.8.2.5 Math.atan2(y, x).
     *
     * @param self self reference
     * @param y    y
     * @param x    x
     * @return the angle
     */
    public static Object mathAtan2(final Object self, final Object y, final Object x) {
        return Math.atan2(ScriptRuntime.toNumber(y), ScriptRuntime.toNumber(x));
    }

    /**
     * ECMA 15.8.2.13 Math.pow(x, y).
     *
     * @param self self reference
     * @param x    base
     * @param y    exponent
     * @return x to the power y
     */
    public static Object mathPow(final Object self, final Object x, final Object y) {
        return Math.pow(ScriptRuntime.toNumber(x), ScriptRuntime.toNumber(y));
    }

    /**
     * ECMA 15.8.2.15 Math.round(x).
     *
     * @param self self reference
     * @param x    the number
     * @return the nearest integer, halves rounded up
     */
    public static Object mathRound(final Object self, final Object x) {
        final double d = ScriptRuntime.toNumber(x);
        // Halves round up: 2.5 gives 3 and -2.5 gives -2. NaN and the infinities come back
        // unchanged.
        return Double.isNaN(d) || Double.isInfinite(d) ? d : Math.floor(d + 0.5);
    }

    /**
     * ECMA 15.8.2.14 Math.random().
     *
     * @param self self reference
     * @return a number in [0, 1)
     */
    public static Object mathRandom(final Object self) {
        return Math.random();
    }

    /**
     * ECMA 15.8.2.11 Math.max(values...).
     *
     * @param self self reference
     * @param args the values
     * @return the largest, -Infinity for none, NaN if one is NaN
     */
    public static Object mathMax(final Object self, final Object... args) {
        // With no arguments the result is -Infinity; a NaN argument makes the result NaN, because
        // Math.max propagates it.
        double max = Double.NEGATIVE_INFINITY;
        for (final Object arg : args) {
            max = Math.max(max, ScriptRuntime.toNumber(arg));
        }
        return max;
    }

    /**
     * ECMA 15.8.2.12 Math.min(values...).
     *
     * @param self self reference
     * @param args the values
     * @return the smallest, Infinity for none, NaN if one is NaN
     */
    public static Object mathMin(final Object self, final Object... args) {
        // With no arguments the result is Infinity; a NaN argument makes the result NaN.
        double min = Double.POSITIVE_INFINITY;
        for (final Object arg : args) {
            min = Math.min(min, ScriptRuntime.toNumber(arg));
        }
        return min;
    }

    /* -- RegExp -- */

    /**
     * ECMA 15.10.4 RegExp(pattern, flags), new RegExp(pattern, flags).
     *
     * @param isNew   is this a {@code new} call
     * @param self    self reference
     * @param pattern the pattern, or a RegExp
     * @param flags   the flags, or undefined
     * @return the RegExp
     */
    public static Object newRegExpObject(final boolean isNew, final Object self, final Object pattern, final Object flags) {
        // A RegExp given with undefined flags is returned as the same object, for a call and for
        // new alike.
        if (pattern instanceof RegExp && flags instanceof Undefined) {
            return pattern;
        }
        // An undefined pattern becomes the empty pattern.
        final String source = pattern instanceof Undefined ? "" : ScriptRuntime.toString(pattern);
        return instance().newRegExp(source, flags instanceof Undefined ? "" : ScriptRuntime.toString(flags));
    }

    /**
     * ECMA 15.10.6.3 RegExp.prototype.test(string).
     *
     * @param self the RegExp
     * @param str  the string
     * @return true if the pattern matches somewhere in the string
     */
    public static Object regExpTest(final Object self, final Object str) {
        // find() succeeds on a match anywhere in the string, not only on a match of the whole
        // string.
        return checkRegExp(self).pattern.matcher(ScriptRuntime.toString(str)).find();
    }

    private static RegExp checkRegExp(final Object self) {
        if (!(self instanceof RegExp)) {
            ScriptRuntime.typeError("not.a.regexp", ScriptRuntime.toString(self));
        }
        return (RegExp)self;
    }

    /**
     * A regular expression object, matched with {@link java.util.regex}.
     */
    static final class RegExp extends ScriptObject {
        final Pattern pattern;

        RegExp(final String source, final String flags, final ScriptObject proto) {
            int javaFlags = 0;
            // Only i and m are read from the flags; other letters have no effect on matching. i
            // turns on Unicode-aware case folding, not just ASCII.
            if (flags.indexOf('i') >= 0) {
                javaFlags |= Pattern.CASE_INSENSITIVE | Pattern.UNICODE_CASE;
            }
            if (flags.indexOf('m') >= 0) {
                // With m, ^ and $ also match at line breaks.
                javaFlags |= Pattern.MULTILINE;
            }
            Pattern compiled = null;
            try {
                compiled = Pattern.compile(source, javaFlags);
            } catch (final PatternSyntaxException e) {
                // A pattern that does not compile is reported as a script SyntaxError carrying the
                // Java description.
                ScriptRuntime.syntaxError(getThisContext(), e.getDescription());
            }
            this.pattern = compiled;
            setProto(proto);
        }

        @Override
        public String getClassName() {
            return "RegExp";
        }
    }

    /* -- Wrappers of primitives -- */

    /**
     * A String, Number or Boolean object (ECMA 15.5.5, 15.6.5, 15.7.5).
     */
    static final class PrimitiveWrapper extends ScriptObject {
        final Object value;

        PrimitiveWrapper(final Object value, final ScriptObject proto) {
            this.value = value;
            setProto(proto);
            if (value instanceof String) {
                // A wrapped string has its own read-only, non-enumerable length, fixed at the
                // string's length.
                addProperty("length", Property.NOT_WRITABLE | Property.NOT_ENUMERABLE | Property.NOT_CONFIGURABLE, ((String)value).length());
            }
        }

        @Override
        public String getClassName() {
            return value instanceof String ? "String" : value instanceof Boolean ? "Boolean" : "Number";
        }

        @Override
        public Object getDefaultValue(final Class<?> hint) {
            // Converting a wrapper to a primitive gives the wrapped value, whatever the hint.
            return value;
        }
    }

    /* -- JSAdapter (scripting mode) -- */

    /**
     * new JSAdapter(adaptee): an object whose property reads call {@code adaptee.__get__(name)}.
     *
     * @param isNew   is this a {@code new} call
     * @param self    self reference
     * @param adaptee the object with the {@code __get__} hook
     * @return the adapter
     */
    public static Object newJSAdapter(final boolean isNew, final Object self, final Object adaptee) {
        // The adaptee must be a script object; anything else is a TypeError.
        if (!(adaptee instanceof ScriptObject)) {
            ScriptRuntime.typeError("not.an.object", ScriptRuntime.toString(adaptee));
        }
        return new JSAdapter((ScriptObject)adaptee, instance().getObjectPrototype());
    }

    /**
     * Property read on a JSAdapter.
     *
     * @param name the property name
     * @param self the adapter
     * @return the value from the adaptee's {@code __get__}
     */
    public static Object adapterGet(final String name, final Object self) {
        // The guard in findGetMethod ensures self is a JSAdapter.
        return ((JSAdapter)self).get(name);
    }

    /**
     * An object forwarding property reads to its adaptee's {@code __get__} function.
     */
    static final class JSAdapter extends ScriptObject {
        private final ScriptObject adaptee;

        JSAdapter(final ScriptObject adaptee, final ScriptObject proto) {
            this.adaptee = adaptee;
            setProto(proto);
        }

        @Override
        public String getClassName() {
            return "JSAdapter";
        }

        @Override
        public Object get(final Object key) {
            // __get__ is read from the adaptee on every access. It is called with the adaptee as
            // this and the key as a string; without it, every read gives undefined.
            final Object getter = adaptee.get("__get__");
            if (getter instanceof ScriptFunction) {
                return ScriptRuntime.apply(getter, adaptee, ScriptRuntime.toString(key));
            }
            return ScriptRuntime.UNDEFINED;
        }

        @Override
        protected Link findGetMethod(final LinkerCallSite callSite) {
            // The property name is bound as the first argument, so adapterGet takes only the
            // receiver; the guard keeps the link to JSAdapter receivers.
            final MethodHandle mh = MethodHandles.insertArguments(method("adapterGet"), 0, callSite.getName());
            return new Link(mh, null, Guard.testIsInstance(JSAdapter.class));
        }
    }
}
