package com.oracle.nashorn.runtime;

import com.oracle.nashorn.objects.ScriptRuntimeExt;
import com.oracle.nashorn.runtime.arrays.ArrayIndex;

import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;
import java.math.BigDecimal;
import java.math.MathContext;
import java.math.RoundingMode;
import java.util.Collections;
import java.util.Iterator;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.regex.Pattern;

/**
 * Runtime support called by generated code and by the built-in objects: ECMA conversions,
 * operators, scope helpers, function application and the raising of script errors.
 */
public final class ScriptRuntime {

    /** The undefined value. */
    public static final Undefined UNDEFINED = Undefined.instance;

    /** Value of a numeric variable that has not been assigned yet. */
    public static final double UNDEFINEDNUMBER = Double.NaN;

    /** Empty argument array. */
    public static final Object[] EMPTY_ARRAY = new Object[0];

    /** Member reads of {@code typeof obj.name}: one call site per name. */
    private static final Map<String, MethodHandle> TYPEOF_GETTERS = new ConcurrentHashMap<>();

    /** Element reads of {@code typeof obj[index]}, as {@code obj[index]} reads them. */
    private static final MethodHandle TYPEOF_INDEX_GETTER = LinkerCallSite.newLinkerCallSite(
        MethodType.methodType(Object.class, Object.class, Object.class), "getIndex", LinkerCallSite.CallType.GETINDEX.ordinal(), 0).dynamicInvoker();

    /** StrDecimalLiteral of ECMA 9.3.1 (the Infinity forms are tested apart). */
    private static final Pattern DECIMAL = Pattern.compile("[+-]?(\\d+\\.?\\d*|\\.\\d+)([eE][+-]?\\d+)?");

    /** Messages of the script errors raised by the runtime, by key; {N} is the N-th argument. */
    private static final Map<String, String> MESSAGES = Map.ofEntries(
        Map.entry("not.extensible", "Cannot add new property \"{0}\" to non-extensible object"),
        Map.entry("not.writable", "\"{0}\" is not a writable property"),
        Map.entry("not.configurable", "\"{0}\" is not a configurable property"),
        Map.entry("not.defined", "\"{0}\" is not defined"),
        Map.entry("not.a.function", "{0} is not a function"),
        Map.entry("not.a.constructor", "{0} is not a constructor function"),
        Map.entry("not.a.date", "{0} is not a Date object"),
        Map.entry("not.an.object", "{0} is not an Object"),
        Map.entry("not.a.regexp", "{0} is not a RegExp"),
        Map.entry("invalid.property.descriptor", "Invalid property descriptor {0}: it has both accessors and a value or writable"),
        Map.entry("syntax.error.eval", "Syntax error in eval code {0}"),
        Map.entry("cant.call.property", "Cannot call property \"{0}\" of {1}: it is not a function"),
        Map.entry("cant.get.property", "Cannot get property \"{0}\" of {1}"),
        Map.entry("cant.set.property", "Cannot set property \"{0}\" of {1}"),
        Map.entry("cant.read.property.of.undefined", "Cannot read property \"{0}\" from undefined"),
        Map.entry("cant.set.property.of.undefined", "Cannot set property \"{0}\" of undefined to \"{1}\""),
        Map.entry("cant.set.property.of.undefined.one.arg", "Cannot set property \"{0}\" of undefined"),
        Map.entry("cant.delete.property.of.undefined", "Cannot delete property \"{0}\" of undefined"),
        Map.entry("cant.set.proto.to.non.object", "Cannot set __proto__ to a value that is not an object"),
        Map.entry("cannot.get.default.string", "Cannot get default string value"),
        Map.entry("cannot.get.default.number", "Cannot get default number value"),
        Map.entry("property.has.no.setter", "Cannot set property \"{0}\" that has only a getter"),
        Map.entry("prototype.not.an.object", "The prototype of the function is not an object"),
        Map.entry("strict.cant.delete", "Cannot delete \"{0}\" in strict mode"),
        Map.entry("strict.getter.setter.poison", "\"caller\", \"callee\" and \"arguments\" cannot be accessed in strict mode on {0}"),
        Map.entry("cant.instantiate.java.class", "Cannot instantiate Java class {0}"),
        Map.entry("no.such.java.class", "No such Java class: {0}"),
        Map.entry("cant.load.resource", "Cannot load resource {0}"),
        Map.entry("array.reduce.invalid.init", "Reduce of an empty array with no initial value"),
        Map.entry("array.reduceright.invalid.init", "Reduce of an empty array with no initial value"),
        Map.entry("inappropriate.array.length", "Inappropriate array length: {0}"),
        Map.entry("invalid.date", "Invalid Date"));

    private ScriptRuntime() {
    }

    /* -- Conversions -- */

    /**
     * ECMA 9.8 ToString.
     *
     * @param obj a value
     * @return its string value
     */
    public static String toString(final Object obj) {
        if (obj instanceof String) {
            return (String)obj;
        } else if (obj instanceof Integer) {
            return obj.toString();
        } else if (obj instanceof Number) {
            return toString(((Number)obj).doubleValue());
        } else if (obj == null) {
            return "null";
        } else if (obj == UNDEFINED) {
            return "undefined";
        } else if (obj instanceof ScriptObject) {
            return toString(toPrimitive(obj, String.class));
        }

        return obj.toString();
    }

    /**
     * ECMA 9.8.1 ToString applied to the Number type.
     *
     * @param num a number
     * @return its shortest string form
     */
    public static String toString(final double num) {
        if (Double.isNaN(num)) {
            return "NaN";
        } else if (num == 0.0) {
            return "0";
        } else if (Double.isInfinite(num)) {
            return num > 0.0 ? "Infinity" : "-Infinity";
        } else if (Math.abs(num) < 0x1.0p53 && (long)num == num) {
            return Long.toString((long)num);
        }

        // Double.toString may give more digits than needed to read the number back: drop them
        BigDecimal decimal = new BigDecimal(Double.toString(Math.abs(num))).stripTrailingZeros();
        while (decimal.precision() > 1) {
            final BigDecimal shorter = decimal.round(new MathContext(decimal.precision() - 1, RoundingMode.HALF_EVEN)).stripTrailingZeros();
            if (Double.parseDouble(shorter.toString()) != Math.abs(num)) {
                break;
            }
            decimal = shorter;
        }

        // the number is 0.digits * 10^n (ECMA 9.8.1)
        final String digits = decimal.unscaledValue().toString();
        final int    k      = digits.length();
        final int    n      = k - decimal.scale();
        final StringBuilder buf = new StringBuilder();
        if (num < 0.0) {
            buf.append('-');
        }

        if (k <= n && n <= 21) {
            buf.append(digits);
            for (int i = k; i < n; i++) {
                buf.append('0');
            }
        } else if (0 < n && n <= 21) {
            buf.append(digits, 0, n).append('.').append(digits, n, k);
        } else if (-6 < n && n <= 0) {
            buf.append("0.");
            for (int i = n; i < 0; i++) {
                buf.append('0');
            }
            buf.append(digits);
        } else {
            buf.append(digits.charAt(0));
            if (k > 1) {
                buf.append('.').append(digits, 1, k);
            }
            buf.append('e').append(n - 1 < 0 ? '-' : '+').append(Math.abs(n - 1));
        }

        return buf.toString();
    }

    /**
     * ECMA 9.3 ToNumber.
     *
     * @param obj a value
     * @return its number value
     */
    public static double toNumber(final Object obj) {
        if (obj instanceof Number) {
            return ((Number)obj).doubleValue();
        } else if (obj instanceof String) {
            return toNumber((String)obj);
        } else if (obj instanceof Boolean) {
            return (Boolean)obj ? 1.0 : 0.0;
        } else if (obj == null) {
            return 0.0;
        } else if (obj instanceof ScriptObject) {
            return toNumber(toPrimitive(obj, Number.class));
        }

        return Double.NaN;
    }

    /** ECMA 9.3.1 ToNumber applied to the String type. */
    private static double toNumber(final String str) {
        int start = 0;
        int end   = str.length();
        while (start < end && isWhitespace(str.charAt(start))) {
            start++;
        }
        while (end > start && isWhitespace(str.charAt(end - 1))) {
            end--;
        }
        final String s = str.substring(start, end);

        if (s.isEmpty()) {
            return 0.0;
        } else if (s.startsWith("0x") || s.startsWith("0X")) {
            if (s.length() == 2) {
                return Double.NaN;
            }
            double value = 0.0;
            for (int i = 2; i < s.length(); i++) {
                final int digit = Character.digit(s.charAt(i), 16);
                if (digit == -1) {
                    return Double.NaN;
                }
                value = value * 16.0 + digit;
            }
            return value;
        } else if (s.equals("Infinity") || s.equals("+Infinity")) {
            return Double.POSITIVE_INFINITY;
        } else if (s.equals("-Infinity")) {
            return Double.NEGATIVE_INFINITY;
        } else if (DECIMAL.matcher(s).matches()) {
            return Double.parseDouble(s);
        }

        return Double.NaN;
    }

    /** WhiteSpace and LineTerminator of ECMA 7.2/7.3. */
    private static boolean isWhitespace(final char c) {
        switch (c) {
        case '\t': case '\n': case '\u000B': case '\f': case '\r': case ' ':
        case '\u00A0': case '\uFEFF': case '\u2028': case '\u2029':
            return true;
        default:
            return Character.getType(c) == Character.SPACE_SEPARATOR;
        }
    }

    /**
     * ECMA 9.5 ToInt32.
     *
     * @param obj a value
     * @return its int32 value
     */
    public static int toInt32(final Object obj) {
        if (obj instanceof Integer) {
            return (Integer)obj;
        }
        return toInt32(toNumber(obj));
    }

    /**
     * ECMA 9.5 ToInt32.
     *
     * @param num a number
     * @return the number modulo 2^32 as a signed int, 0 for NaN and infinities
     */
    public static int toInt32(final double num) {
        // the remainder is exact; NaN and infinities give NaN, which casts to 0
        return (int)(long)(num % 4294967296.0);
    }

    /**
     * ECMA 9.6 ToUint32.
     *
     * @param obj a value
     * @return its uint32 value
     */
    public static long toUint32(final Object obj) {
        return toUint32(toNumber(obj));
    }

    /**
     * ECMA 9.6 ToUint32.
     *
     * @param num a number
     * @return the number modulo 2^32, 0 for NaN and infinities
     */
    public static long toUint32(final double num) {
        return toInt32(num) & 0xffff_ffffL;
    }

    /**
     * ToNumber truncated to a long (NaN gives 0, out of range values saturate).
     *
     * @param obj a value
     * @return the long value
     */
    public static long toLong(final Object obj) {
        return (long)toNumber(obj);
    }

    /**
     * ECMA 9.4 ToInteger, as an int (out of range values saturate).
     *
     * @param obj a value
     * @return the integer value
     */
    public static int toInteger(final Object obj) {
        return (int)toNumber(obj);
    }

    /**
     * ECMA 9.2 ToBoolean.
     *
     * @param obj a value
     * @return its boolean value
     */
    public static boolean toBoolean(final Object obj) {
        if (obj instanceof Boolean) {
            return (Boolean)obj;
        } else if (obj == null || obj == UNDEFINED) {
            return false;
        } else if (obj instanceof Number) {
            final double num = ((Number)obj).doubleValue();
            return num != 0.0 && !Double.isNaN(num);
        } else if (obj instanceof String) {
            return !((String)obj).isEmpty();
        }

        return true;
    }

    /**
     * ECMA 9.1 ToPrimitive without a hint.
     *
     * @param obj a value
     * @return the value, or the default value of a script object
     */
    public static Object toPrimitive(final Object obj) {
        return toPrimitive(obj, null);
    }

    /** ECMA 9.1 ToPrimitive: [[DefaultValue]] of script objects with the given hint. */
    private static Object toPrimitive(final Object obj, final Class<?> hint) {
        if (obj instanceof ScriptObject) {
            return ((ScriptObject)obj).getDefaultValue(hint);
        }
        return obj;
    }

    /**
     * Box an int.
     *
     * @param num the int
     * @return the boxed value
     */
    public static Object toObject(final int num) {
        return Integer.valueOf(num);
    }

    /**
     * Box a long.
     *
     * @param num the long
     * @return the boxed value
     */
    public static Object toObject(final long num) {
        return Long.valueOf(num);
    }

    /**
     * Box a double.
     *
     * @param num the double
     * @return the boxed value
     */
    public static Object toObject(final double num) {
        return Double.valueOf(num);
    }

    /**
     * ECMA 9.9 ToObject: primitives are wrapped by the global's wrappers; null and undefined
     * raise a TypeError.
     *
     * @param cx  the context
     * @param obj a value
     * @return an object for the value
     */
    public static Object toObject(final Context cx, final Object obj) {
        return ScriptRuntimeExt.toObject(obj);
    }

    /**
     * Box a double.
     *
     * @param num the double
     * @return the boxed value
     */
    public static Double toDouble(final double num) {
        return Double.valueOf(num);
    }

    /**
     * @param num a number
     * @return true if the number is exactly an int
     */
    public static boolean isDoubleInt(final double num) {
        return (int)num == num;
    }

    /**
     * @param num a number
     * @return true if the number is exactly a long
     */
    public static boolean isDoubleLong(final double num) {
        return num >= -0x1.0p63 && num < 0x1.0p63 && (long)num == num;
    }

    /**
     * @param obj a value
     * @return true for undefined, null, booleans, numbers and strings
     */
    public static boolean isPrimitive(final Object obj) {
        return obj == null || obj == UNDEFINED || obj instanceof Boolean || obj instanceof Number || obj instanceof String;
    }

    /**
     * @param str a string
     * @return true if ToNumber reads a number from the string
     */
    public static boolean isNumber(final String str) {
        return !Double.isNaN(toNumber(str));
    }

    /**
     * Keys visited by {@code for (k in obj)}.
     *
     * @param obj the object iterated over
     * @return iterator over the enumerable keys
     */
    public static Iterator<Object> toPropertyIterator(final Object obj) {
        final ScriptObject sobj = toIterable(obj);
        return sobj == null ? Collections.emptyIterator() : sobj.propertyIterator();
    }

    /**
     * Values visited by {@code for each (v in obj)}.
     *
     * @param obj the object iterated over
     * @return iterator over the values of the enumerable keys
     */
    public static Iterator<Object> toValueIterator(final Object obj) {
        final ScriptObject sobj = toIterable(obj);
        return sobj == null ? Collections.emptyIterator() : sobj.valueIterator();
    }

    /** The object a for-in loop enumerates: none for null and undefined, wrappers for primitives. */
    private static ScriptObject toIterable(final Object obj) {
        if (obj == null || obj == UNDEFINED) {
            return null;
        }
        final Object object = toObject(Context.getContext(), obj);
        return object instanceof ScriptObject ? (ScriptObject)object : null;
    }

    /* -- Operators -- */

    /**
     * ECMA 11.6.1 the addition operator.
     *
     * @param x left operand
     * @param y right operand
     * @return the sum or the concatenation
     */
    public static Object ADD(final Object x, final Object y) {
        if (x instanceof Number && y instanceof Number) {
            return ((Number)x).doubleValue() + ((Number)y).doubleValue();
        }

        final Object px = toPrimitive(x);
        final Object py = toPrimitive(y);
        if (px instanceof String || py instanceof String) {
            return toString(px).concat(toString(py));
        }

        return toNumber(px) + toNumber(py);
    }

    /**
     * ECMA 11.9.3 the abstract equality comparison {@code x == y}.
     *
     * @param x left operand
     * @param y right operand
     * @return true if equal
     */
    public static boolean EQ(final Object x, final Object y) {
        if (x == y) {
            return !isNaN(x);
        }

        final boolean xNullish = x == null || x == UNDEFINED;
        final boolean yNullish = y == null || y == UNDEFINED;
        if (xNullish || yNullish) {
            return xNullish && yNullish;
        }

        if (x instanceof Number && y instanceof Number) {
            return ((Number)x).doubleValue() == ((Number)y).doubleValue();
        } else if (x instanceof String && y instanceof String) {
            return x.equals(y);
        } else if (x instanceof Boolean) {
            return EQ(toNumber(x), y);
        } else if (y instanceof Boolean) {
            return EQ(x, toNumber(y));
        } else if (x instanceof Number && y instanceof String || x instanceof String && y instanceof Number) {
            return toNumber(x) == toNumber(y);
        } else if (y instanceof ScriptObject && (x instanceof Number || x instanceof String)) {
            return EQ(x, toPrimitive(y));
        } else if (x instanceof ScriptObject && (y instanceof Number || y instanceof String)) {
            return EQ(toPrimitive(x), y);
        }

        return false;
    }

    /**
     * ECMA 11.9.2 {@code x != y}.
     *
     * @param x left operand
     * @param y right operand
     * @return true if not equal
     */
    public static boolean NE(final Object x, final Object y) {
        return !EQ(x, y);
    }

    /**
     * ECMA 11.9.6 the strict equality comparison {@code x === y}.
     *
     * @param x left operand
     * @param y right operand
     * @return true if strictly equal
     */
    public static boolean EQ_STRICT(final Object x, final Object y) {
        if (x == y) {
            return !isNaN(x);
        } else if (x instanceof Number && y instanceof Number) {
            return ((Number)x).doubleValue() == ((Number)y).doubleValue();
        } else if (x instanceof String && y instanceof String || x instanceof Boolean && y instanceof Boolean) {
            return x.equals(y);
        }

        return false;
    }

    /**
     * ECMA 11.9.5 {@code x !== y}.
     *
     * @param x left operand
     * @param y right operand
     * @return true if not strictly equal
     */
    public static boolean NE_STRICT(final Object x, final Object y) {
        return !EQ_STRICT(x, y);
    }

    private static boolean isNaN(final Object obj) {
        return obj instanceof Number && Double.isNaN(((Number)obj).doubleValue());
    }

    /**
     * ECMA 11.8.1 {@code x < y}.
     *
     * @param x left operand
     * @param y right operand
     * @return the comparison result, false if either side is NaN
     */
    public static boolean LT(final Object x, final Object y) {
        final Object px = toPrimitive(x, Number.class);
        final Object py = toPrimitive(y, Number.class);
        if (px instanceof String && py instanceof String) {
            return ((String)px).compareTo((String)py) < 0;
        }
        return toNumber(px) < toNumber(py);
    }

    /**
     * ECMA 11.8.2 {@code x > y}.
     *
     * @param x left operand
     * @param y right operand
     * @return the comparison result, false if either side is NaN
     */
    public static boolean GT(final Object x, final Object y) {
        final Object px = toPrimitive(x, Number.class);
        final Object py = toPrimitive(y, Number.class);
        if (px instanceof String && py instanceof String) {
            return ((String)px).compareTo((String)py) > 0;
        }
        return toNumber(px) > toNumber(py);
    }

    /**
     * ECMA 11.8.3 {@code x <= y}.
     *
     * @param x left operand
     * @param y right operand
     * @return the comparison result, false if either side is NaN
     */
    public static boolean LE(final Object x, final Object y) {
        final Object px = toPrimitive(x, Number.class);
        final Object py = toPrimitive(y, Number.class);
        if (px instanceof String && py instanceof String) {
            return ((String)px).compareTo((String)py) <= 0;
        }
        return toNumber(px) <= toNumber(py);
    }

    /**
     * ECMA 11.8.4 {@code x >= y}.
     *
     * @param x left operand
     * @param y right operand
     * @return the comparison result, false if either side is NaN
     */
    public static boolean GE(final Object x, final Object y) {
        final Object px = toPrimitive(x, Number.class);
        final Object py = toPrimitive(y, Number.class);
        if (px instanceof String && py instanceof String) {
            return ((String)px).compareTo((String)py) >= 0;
        }
        return toNumber(px) >= toNumber(py);
    }

    /**
     * ECMA 11.8.7 {@code key in obj}.
     *
     * @param key property key
     * @param obj the object
     * @return true if the object or its prototypes have the property
     */
    public static boolean IN(final Object key, final Object obj) {
        if (!(obj instanceof ScriptObject)) {
            typeError(Context.getContext(), "not.an.object", toString(obj));
        }
        return ((ScriptObject)obj).has(key);
    }

    /**
     * ECMA 11.8.6 {@code obj instanceof clazz}; a Java class on the right tests the Java type.
     *
     * @param obj   the value
     * @param clazz a function or a java.lang.Class
     * @return true if obj is an instance
     */
    public static boolean INSTANCEOF(final Object obj, final Object clazz) {
        if (clazz instanceof Class) {
            return ((Class<?>)clazz).isInstance(obj);
        } else if (clazz instanceof ScriptFunction) {
            return obj instanceof ScriptObject && ((ScriptFunction)clazz).isInstance((ScriptObject)obj);
        }

        typeError(Context.getContext(), "not.a.function", toString(clazz));
        return false;
    }

    /**
     * ECMA 11.4.1 {@code delete obj[key]}; on a scope, {@code delete name} removes the name from
     * the scope object that holds it.
     *
     * @param obj the object or scope
     * @param key property key
     * @return true unless the property stays
     */
    public static boolean DELETE(final Object obj, final Object key) {
        if (obj instanceof ScriptObject) {
            final ScriptObject sobj = (ScriptObject)obj;
            if (!sobj.isScope()) {
                return sobj.delete(key);
            }
            for (ScriptObject scope = sobj; scope != null; scope = scope.getProto()) {
                if (scope.hasOwnProperty(key)) {
                    return scope.delete(key);
                }
            }
            return true;
        } else if (obj == null || obj == UNDEFINED) {
            typeError(Context.getContext(), "cant.delete.property.of.undefined", toString(key));
        }

        return true;
    }

    /**
     * {@code delete name} of a declared variable or parameter: never deleted, a SyntaxError in
     * strict mode.
     *
     * @param scope the scope
     * @param name  the name
     * @return false
     */
    public static boolean FAIL_DELETE(final Object scope, final Object name) {
        final Context cx = Context.getContext();
        if (cx._strict) {
            syntaxError(cx, "strict.cant.delete", toString(name));
        }
        return false;
    }

    /**
     * ECMA 11.4.3 {@code typeof obj} (null key) or {@code typeof obj[key]}; with a scope and a
     * name, unknown names give "undefined".
     *
     * @param obj the value, or the object holding the property
     * @param key property key or null
     * @return the type name
     */
    public static Object TYPEOF(final Object obj, final Object key) {
        if (key == null) {
            return TYPEOF(obj);
        } else if (obj instanceof ScriptObject && (((ScriptObject)obj).has(key) || ((ScriptObject)obj).isScope())) {
            // a name on a scope is read by get, which gives undefined for an unknown one
            return TYPEOF(ScriptObject.getIndex(obj, key));
        } else if (obj != null && obj.getClass().isArray() && key instanceof Number) {
            return TYPEOF(NativeJavaObject.arrayGet(obj, ((Number)key).doubleValue()));
        }

        // an index is read as an element (a string's characters, arguments held in parameters);
        // other reads go through a member access, so noSuchProperty hooks run
        final MethodHandle getter = ArrayIndex.getArrayIndexNoThrow(key) >= 0 ? MethodHandles.insertArguments(TYPEOF_INDEX_GETTER, 1, key) :
            TYPEOF_GETTERS.computeIfAbsent(toString(key), name ->
            LinkerCallSite.newLinkerCallSite(MethodType.methodType(Object.class, Object.class), name, LinkerCallSite.CallType.GET.ordinal(), 0).dynamicInvoker());
        try {
            return TYPEOF((Object)getter.invokeExact(obj));
        } catch (final Throwable t) {
            throw rethrow(t);
        }
    }

    /**
     * ECMA 11.4.3 {@code typeof value}.
     *
     * @param obj the value
     * @return the type name
     */
    public static Object TYPEOF(final Object obj) {
        return JSType.of(obj).typeName();
    }

    /**
     * ECMA 11.4.2 {@code void expr}.
     *
     * @param obj the operand
     * @return undefined
     */
    public static Object VOID(final Object obj) {
        return UNDEFINED;
    }

    /* -- Scopes -- */

    /**
     * Move the top-level declarations of a script scope to the global object.
     *
     * @param scope the script scope, whose prototype is the global
     * @return the global, the scope the script runs in
     */
    public static ScriptObject mergeMap(final ScriptObject scope) {
        final ScriptObject global = scope.getProto();
        scope.mergeMap(global.getMap());
        return global;
    }

    /**
     * @param scope a scope
     * @return the outermost scope object of the scope chain
     */
    public static ScriptObject getTopLevelScope(final ScriptObject scope) {
        ScriptObject top = scope;
        while (top.getProto() != null && top.getProto().isScope()) {
            top = top.getProto();
        }
        return top;
    }

    /**
     * Enter {@code with (obj)}: names are looked up on the object first, then in the scope.
     *
     * @param scope the current scope
     * @param obj   the with expression
     * @return the scope for the with body
     */
    public static ScriptObject openWith(final ScriptObject scope, final Object obj) {
        final Object expression = toObject(Context.getContext(), obj);
        if (!(expression instanceof ScriptObject)) {
            typeError(Context.getContext(), "not.an.object", toString(obj));
        }
        return new WithObject(scope, (ScriptObject)expression);
    }

    /**
     * Leave a with statement.
     *
     * @param scope the scope made by {@link #openWith}
     * @return the scope around the with statement
     */
    public static ScriptObject closeWith(final ScriptObject scope) {
        return scope.getProto();
    }

    /**
     * Scope object of a with statement. Its prototype is the enclosing scope; names the with
     * expression has (or resolves through {@code __noSuchProperty__}/{@code __noSuchMethod__})
     * are linked to the expression object, which then is the receiver and {@code this}.
     */
    private static final class WithObject extends ScriptObject {
        private static final MethodHandle GET_EXPRESSION = findOwn("getExpression", MethodType.methodType(Object.class, Object.class));
        private static final MethodHandle IS_SAME = findOwn("isSame", MethodType.methodType(boolean.class, Object.class, WithObject.class, PropertyMap.class));

        private final ScriptObject expression;

        WithObject(final ScriptObject scope, final ScriptObject expression) {
            this.expression = expression;
            setProto(scope);
            setIsScope();
        }

        @Override
        public Link lookup(final LinkerCallSite callSite) {
            final LinkerCallSite.CallType callType = callSite.getCallType();
            final String name = callSite.getName();
            final Link link;
            MethodHandle method;
            MethodHandle guard = MethodHandles.insertArguments(IS_SAME, 1, this, expression.getMap());

            switch (callType) {
            case CALL:
            case GET:
            case GETGLOBAL:
            case SET:
                if (expression.findProperty(name, true) != null ||
                        callType != LinkerCallSite.CallType.SET && resolvesThrough(name, callType == LinkerCallSite.CallType.CALL ? NO_SUCH_METHOD_NAME : NO_SUCH_PROPERTY_NAME)) {
                    link   = expression.lookup(callSite);
                    method = link.getMethod();
                    method = MethodHandles.filterArguments(method, 0, GET_EXPRESSION.asType(MethodType.methodType(method.type().parameterType(0), Object.class)));
                    break;
                }
                // any other name is looked up in the enclosing scope, which may be a with object too
                link   = getProto().lookup(callSite);
                method = MethodHandles.dropArguments(link.getMethod().bindTo(getProto()), 0, Object.class);
                guard  = andProtoGuard(guard, link.getTest());
                break;
            default:
                link   = super.lookup(callSite);
                method = link.getMethod();
                break;
            }

            // each with object links anew, and a change of the expression's shape relinks
            return new Link(method, link.getSwitchPoint(), guard);
        }

        /** Both guards hold: the enclosing scope's guard is tested on the enclosing scope. */
        private MethodHandle andProtoGuard(final MethodHandle guard, final MethodHandle protoGuard) {
            if (protoGuard == null) {
                return guard;
            }
            final MethodHandle test = MethodHandles.dropArguments(protoGuard.bindTo(getProto()), 0, Object.class);
            return MethodHandles.guardWithTest(guard, test,
                MethodHandles.dropArguments(MethodHandles.constant(boolean.class, false), 0, test.type().parameterList()));
        }

        /** A name the scope chain lacks goes to the expression's hook (e.g. a JavaImporter). */
        private boolean resolvesThrough(final String name, final String hook) {
            return findProperty(name, true) == null && expression.findProperty(hook, true) != null;
        }

        @Override
        public Object get(final Object key) {
            if (expression.has(key)) {
                return expression.get(key);
            } else if (resolvesThrough(convertKey(key), NO_SUCH_PROPERTY_NAME)) {
                return apply(expression.get(NO_SUCH_PROPERTY_NAME), expression, convertKey(key));
            }
            return super.get(key);
        }

        @Override
        public boolean has(final Object key) {
            return expression.has(key) || super.has(key);
        }

        @Override
        public boolean hasOwnProperty(final Object key) {
            return expression.has(key);
        }

        @Override
        public boolean delete(final Object key, final boolean strict) {
            return expression.delete(key, strict);
        }

        /** @return the with expression of a with object */
        private static Object getExpression(final Object self) {
            return ((WithObject)self).expression;
        }

        /** Guard: the receiver is this with object and its expression still has the linked map. */
        private static boolean isSame(final Object self, final WithObject with, final PropertyMap map) {
            return self == with && with.expression.getMap() == map;
        }

        private static MethodHandle findOwn(final String name, final MethodType type) {
            try {
                return MethodHandles.lookup().findStatic(WithObject.class, name, type);
            } catch (final NoSuchMethodException | IllegalAccessException e) {
                throw new AssertionError(e);
            }
        }
    }

    /* -- Allocation -- */

    /**
     * @param array the elements
     * @return a new script array
     */
    public static Object allocate(final Object[] array) {
        return ScriptRuntimeExt.allocate(array);
    }

    /**
     * @param args   the arguments of a call
     * @param callee the called function
     * @return a new arguments object
     */
    public static Object allocateArguments(final Object[] args, final ScriptObject callee) {
        return ScriptRuntimeExt.allocateArguments(args, callee, false);
    }

    /**
     * @param regexp  the pattern
     * @param options the flags, or null
     * @return a new RegExp object
     */
    public static Object newRegExp(final String regexp, final String options) {
        return ScriptRuntimeExt.newRegExp(regexp, options);
    }

    /* -- Calls and names -- */

    /**
     * Call a script function.
     *
     * @param fn   the function
     * @param self the this value
     * @param args the arguments
     * @return the result of the call
     */
    public static Object apply(final Object fn, final Object self, final Object... args) {
        try {
            return ScriptFunction.invokeHelper(fn, self, args);
        } catch (final Throwable t) {
            throw rethrow(t);
        }
    }

    /** {@code new fn(args…)}: an object returned by the constructor replaces the allocated one. */
    private static Object construct(final ScriptFunction fn, final Object... args) {
        final Object self = fn.allocate();
        final Object result;
        try {
            result = fn.construct(self, args);
        } catch (final Throwable t) {
            throw rethrow(t);
        }
        return ScriptObject.newFilter(result, self);
    }

    /** Unchecked throwables pass as they are, checked ones are wrapped. */
    private static RuntimeException rethrow(final Throwable t) {
        if (t instanceof RuntimeException) {
            throw (RuntimeException)t;
        } else if (t instanceof Error) {
            throw (Error)t;
        }
        throw new JSException(t);
    }

    /**
     * @param obj a value
     * @return the typeof name of the value
     */
    public static String typeName(final Object obj) {
        return JSType.of(obj).typeName();
    }

    /**
     * @param obj a value
     * @return the class name of a script object, else the type of the value
     */
    public static String className(final Object obj) {
        if (obj instanceof ScriptObject) {
            return ((ScriptObject)obj).getClassName();
        } else if (obj == null) {
            return "null";
        } else if (obj == UNDEFINED) {
            return "undefined";
        } else if (obj instanceof Boolean) {
            return "Boolean";
        } else if (obj instanceof Number) {
            return "Number";
        } else if (obj instanceof String) {
            return "String";
        }
        return obj.getClass().getName();
    }

    /* -- Errors -- */

    /**
     * Throw a script TypeError.
     *
     * @param cx   the context
     * @param key  message key
     * @param args message arguments
     */
    public static void typeError(final Context cx, final String key, final String... args) {
        throwError(cx, "TypeError", key, args);
    }

    /**
     * Throw a script TypeError in the current context.
     *
     * @param key  message key
     * @param args message arguments
     */
    public static void typeError(final String key, final String... args) {
        throwError(Context.getContext(), "TypeError", key, args);
    }

    /**
     * Throw a script ReferenceError.
     *
     * @param cx   the context
     * @param key  message key
     * @param args message arguments
     */
    public static void referenceError(final Context cx, final String key, final String... args) {
        throwError(cx, "ReferenceError", key, args);
    }

    /**
     * Throw a script ReferenceError in the current context.
     *
     * @param key  message key
     * @param args message arguments
     */
    public static void referenceError(final String key, final String... args) {
        throwError(Context.getContext(), "ReferenceError", key, args);
    }

    /**
     * Throw a script SyntaxError.
     *
     * @param cx   the context
     * @param key  message key
     * @param args message arguments
     */
    public static void syntaxError(final Context cx, final String key, final String... args) {
        throwError(cx, "SyntaxError", key, args);
    }

    /**
     * Throw a script RangeError.
     *
     * @param cx   the context
     * @param key  message key
     * @param args message arguments
     */
    public static void rangeError(final Context cx, final String key, final String... args) {
        throwError(cx, "RangeError", key, args);
    }

    /**
     * Throw a script RangeError in the current context.
     *
     * @param key  message key
     * @param args message arguments
     */
    public static void rangeError(final String key, final String... args) {
        throwError(Context.getContext(), "RangeError", key, args);
    }

    /**
     * Throw an error of the runtime itself (not a script error).
     *
     * @param key  message key
     * @param args message arguments
     */
    public static void runtimeError(final String key, final String... args) {
        throw new JSException(getMessage(key, args), null);
    }

    /**
     * Throw a ThrowException holding an error object made by the global's constructor of that
     * name, or holding the message when there is no such constructor yet.
     */
    private static void throwError(final Context cx, final String constructorName, final String key, final String... args) {
        final String message = getMessage(key, args);
        final ScriptObject global = cx == null ? null : cx.getGlobal();
        final Object constructor = global == null ? null : global.get(constructorName);

        if (constructor instanceof ScriptFunction) {
            throw new ThrowException(construct((ScriptFunction)constructor, message));
        }
        throw new ThrowException(constructorName + ": " + message);
    }

    /** Format the message of a key; an unknown key is its own message. */
    private static String getMessage(final String key, final String... args) {
        String message = MESSAGES.getOrDefault(key, key);
        for (int i = 0; i < args.length; i++) {
            message = message.replace("{" + i + "}", String.valueOf(args[i]));
        }
        return message;
    }
}
