/*
 * Implements an inline cache for one dynamic script operation: a mutable call site whose target is
 * one of this class's own call templates, bound to the site itself. Each template first checks the
 * current guard against the receiver and, if the guard passes, invokes the cached method handle
 * exactly. On a miss it runs lookup, which first retries earlier guard/method pairs kept in a
 * short history and then hands the site to a receiver-specific lookup that may install a new pair
 * through setMethod. The fields guard, method, histories and javaCallTypes are shared, mutable
 * state read and replaced across calls of the same site.
 */
package com.oracle.nashorn.runtime;

import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;
import java.lang.invoke.MutableCallSite;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedList;

/**
 * Call site that holds exactly one active guard/method pair plus a bounded list of earlier pairs;
 * the fields below are only meaningful together, so guard and method must be replaced as a pair.
 */
@SuppressWarnings("fallthrough")
public class LinkerCallSite extends MutableCallSite {

    /**
     * CallType - what kind of call site this is. GET and SET are property
     * accesses, GETINDEX and SETINDEX are indexed accesses, GETGLOBAL is a
     * global lookup, CALL is a function call and NEW is a constructor call.
     * The call type selects the call template and the error reported when
     * the receiver is null.
     */
    public enum CallType {
        NEW,
        CALL,
        GET,
        GETGLOBAL,
        /**
         * Indexed call types (GETINDEX, SETINDEX) keep their name as given, while every other type
         * is unmangled when the site is created; GETINDEX still uses the generic call templates.
         */
        GETINDEX,
        SET,
        SETINDEX;
    }

    /**
     * Lookup object used by newLinkerCallSite to resolve the call templates of this class by name
     * and exact method type.
     */
    public final static MethodHandles.Lookup LOOKUP = MethodHandles.lookup();

    /**
     * Name used in TypeError messages for null receivers and passed to relink by callSet;
     * unmangled except for indexed call types.
     */
    private final String name;

    private final CallType callType;

    /** maximum number of guard/method pairs kept in the per call site history */
    public final static int MAXHISTORY = 8;

    /** number of arguments for which fixed arity call templates exist */
    public final static int ARGLIMIT = 8;

    /**
     * Runtime classes of the arguments recorded on the last Java fallback in lookup; an entry is
     * null where the argument was null, and the field stays null until the first such fallback.
     */
    private Class<?>[] javaCallTypes;

    /**
     * Starts as a GuardFailAlways, so the very first call through any template goes to lookup.
     */
    private Guard guard;
    /**
     * Null until a lookup links something; templates only invoke it after the guard passes or
     * lookup returns true, so a successful lookup must leave a handle whose type matches the
     * template's invokeExact exactly.
     */
    private MethodHandle method;

    /**
     * Earlier guard/method pairs, newest first, created lazily on the first relink and capped at
     * MAXHISTORY entries.
     */
    private LinkedList<History> histories;

    /**
     * The target is a virtual handle whose first parameter is LinkerCallSite; bindTo(this) drops
     * that parameter so the bound handle has exactly the site type passed to super.
     */
    LinkerCallSite(CallType callType, String name, MethodType type, MethodHandle target) {
        super(type);
        this.callType = callType;
        this.name     = name;

        this.guard  = new GuardFailAlways();
        this.method = null;

        this.setTarget(target.bindTo(this));
    }

    /**
     * Picks the template by call type, for example SET with type (Object,Object)void resolves to
     * callSet(Object,Object). The type must exactly match an existing overload; otherwise
     * findVirtual throws, the exception is swallowed (printed only in debug mode) and null is
     * returned.
     */
    static LinkerCallSite newLinkerCallSite(final CallType callType, final String name, final MethodType type) {
        try {
            final String callName;

            switch (callType) {
            case GET:
                callName = "callGet";
                break;
            case SET:
                callName = "callSet";
                break;
            case SETINDEX:
                callName = "callSetIndex";
                break;
            default:
                callName = "call";
                break;
            }

            // Names of indexed accesses are used as given, while the rest go through
            // Mangler.unmangle before being stored.
            final String trueName = (callType == CallType.SETINDEX || callType == CallType.GETINDEX) ? name : Mangler.unmangle(name);
            MethodHandle target = LOOKUP.findVirtual(LinkerCallSite.class, callName, type);

            LinkerCallSite callSite = new LinkerCallSite(callType, trueName, type, target);
            return callSite;
        } catch (Throwable tr) {
            if (Context.DEBUG) {
                tr.printStackTrace();
            }
        }
        return null;
    }

    /**
     * Immutable snapshot of one guard/method pair kept in the history list.
     */
    static final class History {
        public final Guard guard;
        public final MethodHandle method;

        public History(final Guard guard, final MethodHandle method) {
            this.guard = guard;
            this.method = method;
        }
    }

    /**
     * Returns true if some earlier pair's guard accepts the receiver and makes it current. In
     * every case where a pair was linked, the current pair is pushed to the front first. For
     * example, with 8 saved pairs the oldest is dropped, the remaining 7 are scanned, and the
     * current pair is added, which leaves 8 again.
     */
    private boolean retryHistory(final Object self) {

        // A fail-always guard means nothing is linked, so there is neither a pair worth saving nor
        // a history to consult.
        if (guard instanceof GuardFailAlways) {
            return false;
        }

        // remember the current guard and method before trying earlier ones
        final History oldHistory = new History(guard, method);

        if (histories == null) {
            histories = new LinkedList<>();
        } else {

            // drop the oldest entry when the history is full
            if (histories.size() >= MAXHISTORY) {
                histories.removeLast();
            }

            for (final History history : histories) {
                if (history.guard.check(self)) {
                    // A GuardGetter has already installed itself and the current function's handle.
                    if (!(history.guard instanceof GuardGetter)) {
                        guard  = history.guard;
                        method = history.method;
                    }
                    // The matching entry is left in place, and the previous pair is saved at the
                    // front so that switching back to it later hits in the history.
                    histories.addFirst(oldHistory);
                    return true;
                }
            }
        }

        histories.addFirst(oldHistory);

        return false;
    }

    /**
     * Predicate deciding whether the cached method handle may be applied to a given receiver; some
     * subclasses also have side effects in check.
     */
    public static abstract class Guard {
        abstract public boolean check(final Object self);
    }

    /**
     * Guard whose check is false for every receiver, so each call goes through lookup; it marks a
     * site that has nothing linked.
     */
    public final static class GuardFailAlways extends Guard {
        public final static GuardFailAlways instance = new GuardFailAlways();

        GuardFailAlways() {}

        @Override
        public final boolean check(final Object self) {
            return false;
        }

        @Override
        public String toString() {
            return "Guard: always fail";
        }
    }

    /**
     * Accepts any receiver that is an instance of the class or a subclass; a null receiver fails
     * because isInstance returns false for null.
     */
    public final static class GuardInstance extends Guard {
        public final Class<?> receiverClass;

        public GuardInstance(final Class<?> receiverClass) {
            this.receiverClass = receiverClass;
        }

        @Override
        public final boolean check(final Object self) {
            return receiverClass.isInstance(self);
        }

        @Override
        public boolean equals(final Object other) {
            // Two instance guards are equal only when they refer to the identical Class object.
            if (other instanceof GuardInstance) {
                final GuardInstance otherGuard = (GuardInstance)other;
                return otherGuard.receiverClass == receiverClass;
            }
            return false;
        }

        @Override
        public String toString() {
            return "Guard: " + receiverClass;
        }
    }

    /**
     * Accepts only the one object captured at link time, compared by identity, not by equals.
     */
    public final static class GuardObject extends Guard {
        public final Object object;

        public GuardObject(final Object object) {
            this.object = object;
        }

        @Override
        public final boolean check(final Object self) {
            return object == self;
        }

        @Override
        public boolean equals(final Object other) {
            if (other instanceof GuardObject) {
                final GuardObject otherGuard = (GuardObject)other;
                return otherGuard.object == object;
            }
            return false;
        }

        @Override
        public String toString() {
            return "Guard: " + object;
        }
    }

    /**
     * Accepts any Java array of any component type and rejects null.
     */
    public final static class GuardArray extends Guard {
        @Override
        public final boolean check(final Object self) {
            return self != null && self.getClass().isArray();
        }

        @Override
        public String toString() {
            return "Guard: array";
        }
    }

    /**
     * Guard that, after its inner guard passes, re-reads a function through getter and installs
     * that function's invoke handle on the call site. Its check therefore both decides and
     * relinks. The self field takes part only in equals; check reads its parameter, which shadows
     * the field.
     */
    public final static class GuardGetter extends Guard {

        private final ScriptObject self;
        private final LinkerCallSite callSite;
        private final MethodHandle getter;
        private final Guard guard;

        public GuardGetter(final ScriptObject self, final LinkerCallSite callSite, final MethodHandle getter, final Guard guard) {
            this.self     = self;
            this.callSite = callSite;
            this.getter   = getter;
            this.guard     = guard;
        }

        @Override
        public final boolean check(final Object self) {
            if (guard.check(self)) {
                try {
                    // The getter is invoked with the receiver; a result that is not a
                    // ScriptFunction fails the guard, and any exception thrown by the getter or by
                    // the adaptation below also makes check return false.
                    final Object function = getter.invokeWithArguments(self);
                    if (!(function instanceof ScriptFunction)) {
                        return false;
                    }
                    final ScriptFunction scriptFunction = (ScriptFunction)function;
                    MethodHandle methodHandle = scriptFunction.getInvokeHandle();
                    // Adapts the function's handle to the call site's type so that the templates'
                    // invokeExact matches it; setMethod then stores this guard together with the
                    // adapted handle.
                    methodHandle = ScriptObject.pairArguments(methodHandle, callSite.type());
                    callSite.setMethod(methodHandle, this);
                    return true;
                } catch (final Throwable ex) {
                    if(Context.DEBUG) {
                        ex.printStackTrace();
                    }
                }
            }
            return false;
        }

        @Override
        public boolean equals(final Object other) {
            if (other instanceof GuardGetter) {
                final GuardGetter otherGuard = (GuardGetter)other;
                return otherGuard.self == self && otherGuard.getter == getter && otherGuard.guard == guard;
            }
            return false;
        }

        @Override
        public String toString() {
            return "Guard: getter";
        }

    }

    /**
     * Singleton guard accepting any ScriptObject; the private constructor keeps instance as the
     * only object of this class.
     */
    public final static class GuardScriptObject extends Guard {
        public final static GuardScriptObject instance = new GuardScriptObject();

        private GuardScriptObject() {} //don't allow instantiation of this class

        @Override
        public final boolean check(final Object self) {
            return self instanceof ScriptObject;
        }

        @Override
        public String toString() {
            return "Guard: script object";
        }
    }

    /**
     * Passes while the validation object reports valid and the inner guard accepts the receiver;
     * the && short-circuits, so the inner guard is not consulted once validation is invalid.
     */
    public final static class GuardValidation extends Guard {
        private final ScriptObject.Validation validation;
        private final Guard guard;

        public GuardValidation(final ScriptObject.Validation validation, final Guard guard) {
            this.validation = validation;
            this.guard = guard;
        }

        @Override
        public final boolean check(final Object self) {
            return validation.isValid() && guard.check(self);
        }

        @Override
        public boolean equals(final Object other) {
            if (other instanceof GuardValidation) {
                final GuardValidation otherGuard = (GuardValidation)other;
                return otherGuard.validation == validation && otherGuard.guard == guard;
            }
            return false;
        }

        @Override
        public String toString() {
            return "Guard: Validation " + validation.isValid();
        }
    }

    /**
     * Accepts a ScriptObject whose property map is the identical map captured at link time; any
     * other receiver, including null, fails.
     */
    public final static class GuardMap extends Guard {
        private final PropertyMap map;

        public GuardMap(final PropertyMap map) {
            this.map = map;
        }

        @Override
        public final boolean check(final Object self) {
            if (self instanceof ScriptObject) {
                return ((ScriptObject)self).getMap() == map;
            }
            return false;
        }

        @Override
        public boolean equals(final Object other) {
            if (other instanceof GuardMap) {
                final GuardMap otherGuard = (GuardMap)other;
                return otherGuard.map == map;
            }
            return false;
        }

        @Override
        public String toString() {
            return "Guard: " + map.toString();
        }
    }

    /**
     * Like GuardMap, but the layout object must also be identical, so both references have to
     * match.
     */
    public final static class GuardLayout extends Guard {
        private final PropertyMap map;
        private final PropertyMap layout;

        public GuardLayout(final PropertyMap map, final PropertyMap layout) {
            this.map    = map;
            this.layout = layout;
        }

        @Override
        public final boolean check(final Object self) {
            if (self instanceof ScriptObject) {
                final ScriptObject object = (ScriptObject)self;
                return object.getMap()    == map &&
                       object.getLayout() == layout;
            }
            return false;
        }

        @Override
        public boolean equals(final Object other) {
            if (other instanceof GuardLayout) {
                final GuardLayout otherGuard = (GuardLayout)other;
                return otherGuard.map    == map && otherGuard.layout == layout;
            }
            return false;
        }

        @Override
        public String toString() {
            return "Guard: " + map.toString() + " " + layout.toString();
        }
    }

    /**
     * Applies the inner guard to the with-expression of the receiver. The receiver must be a
     * WithObject, because the cast throws ClassCastException for any other object.
     */
    public final static class GuardWithExpression extends Guard {
        private final Guard guard;

        public GuardWithExpression(final Guard guard) {
            this.guard = guard;
        }

        @Override
        public final boolean check(final Object self) {
            return guard.check(((WithObject)self).getExpression());
        }

        @Override
        public boolean equals(final Object other) {
            if (other instanceof GuardWithExpression) {
                final GuardWithExpression otherGuard = (GuardWithExpression)other;
                return otherGuard.guard == guard;
            }
            return false;
        }

        @Override
        public String toString() {
            return "Guard: with expression";
        }
    }

    /**
     * Applies the inner guard to the receiver's prototype. As with GuardWithExpression, the
     * receiver must be a WithObject.
     */
    public final static class GuardWithScope extends Guard {
        private final Guard guard;

        public GuardWithScope(final Guard guard) {
            this.guard = guard;
        }

        @Override
        public final boolean check(final Object self) {
            return guard.check(((WithObject)self).getProto());
        }

        @Override
        public boolean equals(final Object other) {
            if (other instanceof GuardWithScope) {
                final GuardWithScope otherGuard = (GuardWithScope)other;
                return otherGuard.guard == guard;
            }
            return false;
        }

        @Override
        public String toString() {
            return "Guard: with scope";
        }
    }

    /**
     * Exposes the current guard's decision for a receiver without invoking anything.
     */
    boolean callGuard(final Object self) {
        return guard.check(self);
    }

    /**
     * Relinks the site for a receiver and reports whether a usable method is now current. The
     * history is tried first. Otherwise the guard is reset and the work is dispatched by receiver
     * kind: script objects, the global object for Number, String and Boolean receivers, Undefined
     * itself, or a TypeError for null. Non-script receivers that are still unlinked then fall back
     * to Java access.
     */
    boolean lookup(final Object self, final Object... args) {
        boolean found = false;

        if (retryHistory(self)) {
            return true;
        }

        // Resetting the guard ensures that when no receiver lookup links anything, later calls
        // keep missing instead of reusing the previous pair; method is left as it was.
        this.guard = new GuardFailAlways();

        if (self instanceof ScriptObject) {
            found = ((ScriptObject)self).lookup(this);
        } else if (self instanceof Number) {
            // Primitive receivers are linked through the current global object's number, string
            // and boolean lookups, each given this site.
            final GlobalObject gobj = (GlobalObject)Context.getContext().getGlobal();
            found = gobj.numberLookup(this, (Number)self);
        } else if (self instanceof String) {
            final GlobalObject gobj = (GlobalObject)Context.getContext().getGlobal();
            found = gobj.stringLookup(this, (String)self);
        } else if (self instanceof Boolean) {
            final GlobalObject gobj = (GlobalObject)Context.getContext().getGlobal();
            found = gobj.booleanLookup(this, (Boolean)self);
        } else if (self instanceof Undefined) {
            found = ((Undefined)self).lookup(this);
        } else if (self == null) {
            final Context cx = Context.getContext();
            switch (callType) {
            case GET:
            case GETGLOBAL:
            case GETINDEX:
                ScriptRuntime.typeError(cx, "cant.get.property", name, "null");
                break;
            case SET:
            case SETINDEX:
                ScriptRuntime.typeError(cx, "cant.set.property", name, "null");
                break;
            case NEW:
                ScriptRuntime.typeError(cx, "not.a.function", "null");
                break;
            case CALL:
                ScriptRuntime.typeError(cx, "cant.call.property", name, "null");
                break;
            }
        }

        // fall back to Java access for non-script receivers, recording the argument classes
        if (self != null && !found && !(self instanceof ScriptObject)) {
            final int arity = args.length;
            javaCallTypes = new Class[arity];
            for (int i = 0; i < arity; i++) {
                final Object arg = args[i];
                javaCallTypes[i] = (arg == null) ? null : arg.getClass();
            }

            // A Class receiver is linked as a Java class through NativeJavaClass, and any other
            // object through NativeJavaObject.
            if (self instanceof Class) {
                found = NativeJavaClass.lookupPrimitive(this, self);
            } else {
                found = NativeJavaObject.lookupPrimitive(this, self);
            }
        }

        return found;
    }


    /** generic fallback, if IC fails */
    public MethodType getMethodType(final int args) {
        switch (args) {
        case 0:
            return METHODTYPE0;
        case 1:
            return METHODTYPE1;
        case 2:
            return METHODTYPE2;
        case 3:
            return METHODTYPE3;
        case 4:
            return METHODTYPE4;
        case 5:
            return METHODTYPE5;
        case 6:
            return METHODTYPE6;
        case 7:
            return METHODTYPE7;
        case 8:
            return METHODTYPE8;
        default:
            return METHODTYPEN;
        }
    }

    /**
     * genericMethodType(n) has n Object parameters, so each constant counts the receiver plus its
     * index in arguments.
     */
    public final static MethodType METHODTYPE0 = MethodType.genericMethodType(1);
    public final static MethodType METHODTYPE1 = MethodType.genericMethodType(2);
    public final static MethodType METHODTYPE2 = MethodType.genericMethodType(3);
    public final static MethodType METHODTYPE3 = MethodType.genericMethodType(4);
    public final static MethodType METHODTYPE4 = MethodType.genericMethodType(5);
    public final static MethodType METHODTYPE5 = MethodType.genericMethodType(6);
    public final static MethodType METHODTYPE6 = MethodType.genericMethodType(7);
    public final static MethodType METHODTYPE7 = MethodType.genericMethodType(8);
    public final static MethodType METHODTYPE8 = MethodType.genericMethodType(9);

    //Varargs
    public final static MethodType METHODTYPEN = MethodType.genericMethodType(1, true);

    /**
     * Template for property reads. The guard is checked first, and lookup runs only on a miss; if
     * no method can be linked the read yields UNDEFINED instead of throwing. The cached method
     * must have type (Object)Object.
     */
    public Object callGet(final Object self) throws Throwable {
        if (guard.check(self) || lookup(self)) {
            return method.invokeExact(self);
        }
        return ScriptRuntime.UNDEFINED;
    }

    /**
     * Template for property writes, where the cached method must have type (Object,Object)void.
     * When nothing can be linked, the write is silently skipped.
     */
    public void callSet(final Object self, final Object arg0) throws Throwable {
        if (guard.check(self) || lookup(self, arg0)) {
            // storing a function into a script object relinks call sites for this name
            if ((arg0 instanceof ScriptFunction ||
                 arg0 instanceof MethodHandle) &&
                 self instanceof ScriptObject) {
                ((ScriptObject)self).relink(name);
            }

            // The relink above runs before the store, on every linked write of a function value,
            // whether the pair came from the guard or from the history.
            method.invokeExact(self, arg0);
        }
    }

    /**
     * Indexed-write templates, one per mix of Object and double key and value; lookup sees only
     * the receiver, so linking cannot depend on the key. An unlinked write does nothing.
     */
    public void callSetIndex(final Object self, final Object key, final Object value) throws Throwable {
        if (guard.check(self) || lookup(self)) {
            method.invokeExact(self, key, value);
        }
    }

    public void callSetIndex(final Object self, final double key, final Object value) throws Throwable {
        if (guard.check(self) || lookup(self)) {
            method.invokeExact(self, key, value);
        }
    }

    public void callSetIndex(final Object self, final Object key, final double value) throws Throwable {
        if (guard.check(self) || lookup(self)) {
            method.invokeExact(self, key, value);
        }
    }

    public void callSetIndex(final Object self, final double key, final double value) throws Throwable {
        if (guard.check(self) || lookup(self)) {
            method.invokeExact(self, key, value);
        }
    }

    /**
     * Varargs template: the args array itself is passed to lookup as its varargs array, so Java
     * fallback records each element's class. The cached method must be (Object,Object[])Object to
     * match the invokeExact.
     */
    public Object call(final Object self, final Object... args) throws Throwable {
        if (guard.check(self) || lookup(self, args)) {
            return method.invokeExact(self, args);
        }
        return ScriptRuntime.UNDEFINED;
    }

    /**
     * Fixed-arity templates, one per count from 0 to ARGLIMIT, let calls avoid building an
     * argument array. Each passes its arguments to lookup and returns UNDEFINED when nothing can
     * be linked.
     */
    public Object call(final Object self) throws Throwable {
        if (guard.check(self) || lookup(self)) {
            return method.invokeExact(self);
        }
        return ScriptRuntime.UNDEFINED;
    }

    public Object call(final Object self, final Object arg0) throws Throwable {
        if (guard.check(self) || lookup(self, arg0)) {
            return method.invokeExact(self, arg0);
        }
        return ScriptRuntime.UNDEFINED;
    }

    public Object call(final Object self, final Object arg0, final Object arg1) throws Throwable {
        if (guard.check(self) || lookup(self, arg0, arg1)) {
            return method.invokeExact(self, arg0, arg1);
        }
        return ScriptRuntime.UNDEFINED;
    }

    public Object call(final Object self, final Object arg0, final Object arg1, final Object arg2) throws Throwable {
        if (guard.check(self) || lookup(self, arg0, arg1, arg2)) {
            return method.invokeExact(self, arg0, arg1, arg2);
        }
        return ScriptRuntime.UNDEFINED;
    }

    public Object call(final Object self, final Object arg0, final Object arg1, final Object arg2, final Object arg3) throws Throwable {
        if (guard.check(self) || lookup(self, arg0, arg1, arg2, arg3)) {
            return method.invokeExact(self, arg0, arg1, arg2, arg3);
        }
        return ScriptRuntime.UNDEFINED;
    }

    public Object call(final Object self, final Object arg0, final Object arg1, final Object arg2, final Object arg3, final Object arg4) throws Throwable {
        if (guard.check(self) || lookup(self, arg0, arg1, arg2, arg3, arg4)) {
            return method.invokeExact(self, arg0, arg1, arg2, arg3, arg4);
        }
        return ScriptRuntime.UNDEFINED;
    }

    public Object call(final Object self, final Object arg0, final Object arg1, final Object arg2, final Object arg3, final Object arg4, final Object arg5) throws Throwable {
        if (guard.check(self) || lookup(self, arg0, arg1, arg2, arg3, arg4, arg5)) {
            return method.invokeExact(self, arg0, arg1, arg2, arg3, arg4, arg5);
        }
        return ScriptRuntime.UNDEFINED;
    }

    public Object call(final Object self, final Object arg0, final Object arg1, final Object arg2, final Object arg3, final Object arg4, final Object arg5, final Object arg6) throws Throwable {
        if (guard.check(self) || lookup(self, arg0, arg1, arg2, arg3, arg4, arg5, arg6)) {
            return method.invokeExact(self, arg0, arg1, arg2, arg3, arg4, arg5, arg6);
        }
        return ScriptRuntime.UNDEFINED;
    }

    public Object call(final Object self, final Object arg0, final Object arg1, final Object arg2, final Object arg3, final Object arg4, final Object arg5, final Object arg6, final Object arg7) throws Throwable {
        if (guard.check(self) || lookup(self, arg0, arg1, arg2, arg3, arg4, arg5, arg6, arg7)) {
            return method.invokeExact(self, arg0, arg1, arg2, arg3, arg4, arg5, arg6, arg7);
        }
        return ScriptRuntime.UNDEFINED;
    }

    /**
     * Templates with double parameters pass only the receiver to lookup, so Java fallback records
     * an empty argument-class array for them.
     */
    public Object call(final Object self, final double arg0) throws Throwable {
        if (guard.check(self) || lookup(self)) {
            return method.invokeExact(self, arg0);
        }
        return ScriptRuntime.UNDEFINED;
    }

    public Object call(final Object self, final Object arg0, final double arg1) throws Throwable {
        if (guard.check(self) || lookup(self)) {
            return method.invokeExact(self, arg0, arg1);
        }
        return ScriptRuntime.UNDEFINED;
    }

    public Object call(final Object self, final double arg0, final Object arg1) throws Throwable {
        if (guard.check(self) || lookup(self)) {
            return method.invokeExact(self, arg0, arg1);
        }
        return ScriptRuntime.UNDEFINED;
    }

    public Object call(final Object self, final double arg0, final double arg1) throws Throwable {
        if (guard.check(self) || lookup(self)) {
            return method.invokeExact(self, arg0, arg1);
        }
        return ScriptRuntime.UNDEFINED;
    }



    /**
     * The (Double) cast is part of the symbolic type of invokeExact, so the cached method must
     * return Double exactly; the value is then unboxed. UNDEFINEDNUMBER is returned when nothing
     * links.
     */
    public double callNumber(final Object self) throws Throwable {
        if (guard.check(self) || lookup(self)) {
            return (Double)method.invokeExact(self);
        }
        return ScriptRuntime.UNDEFINEDNUMBER;
    }

    public double callNumber(final Object self, final double arg0) throws Throwable {
        if (guard.check(self) || lookup(self)) {
            return (Double)method.invokeExact(self, arg0);
        }
        return ScriptRuntime.UNDEFINEDNUMBER;
    }

    public double callNumber(final Object self, final Object arg0, final double arg1) throws Throwable {
        if (guard.check(self) || lookup(self)) {
            return (Double)method.invokeExact(self, arg0, arg1);
        }
        return ScriptRuntime.UNDEFINEDNUMBER;
    }

    public double callNumber(final Object self, final double arg0, final Object arg1) throws Throwable {
        if (guard.check(self) || lookup(self)) {
            return (Double)method.invokeExact(self, arg0, arg1);
        }
        return ScriptRuntime.UNDEFINEDNUMBER;
    }

    public double callNumber(final Object self, final double arg0, final double arg1) throws Throwable {
        if (guard.check(self) || lookup(self)) {
            return (Double)method.invokeExact(self, arg0, arg1);
        }
        return ScriptRuntime.UNDEFINEDNUMBER;
    }

    public CallType getCallType() {
        return callType;
    }

    public String getName() {
        return name;
    }

    /** Get call types - only for java objects, helper method for access */
    Class<?>[] getJavaCallTypes() {
        return javaCallTypes;
    }

    public Guard getGuard() {
        return guard;
    }

    public MethodHandle getMethod() {
        return method;
    }

    /**
     * Cache this as the default for this call site
     *
     * @param method the method handle
     * @param guard guard for said method handle
     */
    public void setMethod(final MethodHandle method, final Guard guard) {
        this.method = method;
        this.guard = guard;
    }


    /**
     * Relinks first, then re-enters the current target with the receiver followed by the spread
     * args. The template therefore checks the guard again before invoking, for example [self, 1,
     * "x"] for a target of type (Object,Object,Object)Object. The number of arguments must match
     * the target type, or invokeWithArguments throws.
     */
    public Object fallBack(final Object self, final Object... args) throws Throwable {
        if (lookup(self, args)) {

            final ArrayList<Object> arguments = new ArrayList<>();
            arguments.add(self);
            arguments.addAll(Arrays.asList(args));
            return getTarget().invokeWithArguments(arguments);
        }
        return ScriptRuntime.UNDEFINED;
    }

}
