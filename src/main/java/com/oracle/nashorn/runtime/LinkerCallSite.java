package com.oracle.nashorn.runtime;

import com.oracle.nashorn.compat.ScriptRuntimeObjects;
import com.oracle.nashorn.objects.NativeArray;

import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;
import java.lang.invoke.MutableCallSite;
import java.lang.invoke.SwitchPoint;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.LinkedList;

/**
 * This class implements caller side polymorphic inline caching for scripting,
 * with chained methods.
 */
public final class LinkerCallSite extends MutableCallSite {
    /**
     * This sits just under the JVM's 255 parameter slot limit.
     */
    public static final int ARGLIMIT    = 250;
    /**
     * Once the history is full, the oldest link is dropped before a new one is added, so a busy
     * site keeps at most eight links.
     */
    private static final int MAXHISTORY = 8;
    private static final boolean TRACECALLS   = false;
    private static final boolean TRACEMISSES  = false;
    private static final boolean SKIPSCOPES   = true;

    /** Call type enum */
    public enum CallType {
        NEW,
        CALL,
        GET,
        GETGLOBAL,
        GETINDEX,
        SET,
        SETINDEX
    };

    public static final MethodHandles.Lookup LOOKUP = MethodHandles.lookup();

    /** Call-site flag: the receiver is a scope (an unqualified name). */
    public static final int SCOPE = 1;

    /** Call-site flag: the site was compiled in strict mode. */
    public static final int STRICT = 2;

    /** name of method to call inside script object */
    private final String name;

    /** Call type? get property, set property, call function? */
    private final CallType callType;

    /** Arg classes from method call passed from Nashorn to Java to be able to select method */
    private Class<?> []javaCallTypes;

    /** Call-site flags, {@link #SCOPE} and {@link #STRICT} */
    private int flags;

    /** Latest link object. Only up to MAXHISTORY are kept */
    private LinkedList<Link> linkHistory;

    /**
     * Constructor
     *
     * @param callType type of call
     * @param name     name of method or property to call
     * @param type     method type
     */
    LinkerCallSite(final CallType callType, final String name, final MethodType type) {
        super(type);
        this.callType = callType;
        this.name     = name;
        linkHistory = new LinkedList<>();
        this.setTarget(getFallBack());
    }

    /**
     * Factory method for a LinkerCallSite
     *
     * @param callType type of call
     * @param name     name of method or property to call
     * @param type     method type
     * @return call site
     */
    static LinkerCallSite newLinkerCallSite(final CallType callType, final String name, final MethodType type) {
        try {
            // Index accesses keep the name as given; all other kinds are unmangled first.
            String n = (callType == CallType.SETINDEX || callType == CallType.GETINDEX) ? name : Mangler.unmangle(name);
            return new LinkerCallSite(callType, n, type);
        } catch (Throwable t) {
            if (Context.DEBUG) {
                t.printStackTrace();
            }
            // A failure to build the site is only reported in debug mode, and the caller receives
            // null.
            return null;
        }
    }

    /**
     * Factory method for a LinkerCallSite with call-site flags
     *
     * @param type     method type
     * @param name     name of method or property to call
     * @param call     ordinal of the {@link CallType}
     * @param flags    call-site flags, {@link #SCOPE} and {@link #STRICT}
     * @return call site
     */
    static LinkerCallSite newLinkerCallSite(final MethodType type, final String name, final int call, final int flags) {
        final LinkerCallSite callSite = newLinkerCallSite(CallType.values()[call], name, type);
        callSite.flags = flags;
        return callSite;
    }

    /**
     * Check whether the receiver of this call site is a scope
     *
     * @return true for a scope access
     */
    public boolean isScope() {
        return (flags & SCOPE) != 0;
    }

    /**
     * Check whether this call site was compiled in strict mode
     *
     * @return true for a strict call site
     */
    public boolean isStrict() {
        return (flags & STRICT) != 0;
    }

    /**
     * Prepend self to the arguments of a call
     *
     * @param self the receiver
     * @param args the arguments
     * @return a new array holding self followed by args
     */
    static Object[] withArguments(final Object self, final Object[] args) {
        final Object[] all = new Object[args.length + 1];
        all[0] = self;
        System.arraycopy(args, 0, all, 1, args.length);
        return all;
    }

    /**
     * Add a new link to the CallSite for this instance. When MAXHISTORY links are
     * already kept, the oldest one is dropped first.
     *
     * @param link Link object containing runtime method handle for this particular callsite
     * @return true if link added, false if null
     */
    private synchronized boolean addLink(Link link) {
        if(link != null) {
            if(linkHistory.size() >= MAXHISTORY) {
                linkHistory.removeFirst();
            }
            linkHistory.add(link);
            return true;
        }
        return false;
    }

    /**
     * Check if this LinkerCallSite corresponds to an eval call in the script
     *
     * @return true if this is an eval call, false otherwise
     */
    public boolean isEvalCall() {
        return callType == CallType.CALL && "eval".equals(name);
    }

    /**
     * Transform the available links and chain them, according to the linked list
     * guardWithTest -> test1, link1, guardWithTest -> test2, link2, fallback
     * Links whose SwitchPoints have been invalidated are removed in this method.
     *
     * @return a method handle chaining all active link guards together
     */
    private synchronized MethodHandle chainMethods() {
        final MethodType type = type();
        // The innermost handle is the fallback, so a call no guard matches goes back through a
        // cache miss.
        MethodHandle h = getFallBack().asType(type);
        // Links are wrapped in history order, so the newest link ends up outermost and is tested
        // first.
        for (final Iterator<Link> iter = linkHistory.iterator(); iter.hasNext(); ) {
            final Link link = iter.next();
            final SwitchPoint sp = link.getSwitchPoint();
            // Links whose switch point was invalidated are pruned here for good, not only skipped.
            if (sp != null && sp.hasBeenInvalidated()) {
                iter.remove();
            } else {
                h = link.chain(h, type);
                if (sp != null) {
                    final MethodHandle fallback = this.getFallBack();
                    // If the switch point is later invalidated, this whole sub-chain, older links
                    // included, is skipped for the fallback.
                    h = sp.guardWithTest(h, fallback);
                }
            }
        }
        return h;
    }

    /**
     * Debug helper for tracing calls and arguments/return values
     * @param o object to print
     */
    private void printObject(final Object o) {
        if (o instanceof NativeArray) {
            System.out.print(ScriptRuntime.toString(o));
            System.out.print(" ");
        }
        if (o instanceof ScriptObject) {
            final ScriptObject sobj = (ScriptObject)o;
            System.out.print("{ ");
            boolean first = true;
            for (final Object q : sobj.keySet()) {
                if (!first) System.out.print(", ");
                System.out.print(q);
                System.out.print(":");
                final Object v = sobj.get(q);
                if (v instanceof ScriptObject) {
                    System.out.print("...");
                } else {
                    printObject(v);
                }
                first = false;
            }
            System.out.print(" }");
        } else {
            System.out.print(ScriptRuntime.toString(o));
        }
    }

    /**
     * Debug helper for tracing calls and arguments/return values
     * @param tag    trace tag
     * @param self   call self
     * @param args   call arguments
     * @param result call result, printed on exit
     */
    private void tracePrint(final String tag, final Object self, final Object[] args, final Object result) {
        final boolean isVoid = type().returnType() == void.class;

        System.out.print(tag);
        // Pads the call type with spaces and cuts it to ten characters, for example "GET" becomes
        // "GET       ".
        System.out.print((callType + "          ").substring(0, 10));
        System.out.print(name + "(");
        printObject(self);
        for (final Object o : args) {
            System.out.print(", ");
            if (o instanceof ScriptObject && ((ScriptObject)o).isScope()) {
                System.out.print("SCOPE");
            } else {
                printObject(o);
            }
        }
        System.out.print(")");

        // The tag has to match the exit string exactly, trailing spaces included.
        if (tag.equals("EXIT  ")) {
            System.out.print(" --> ");
            printObject(result);
        }
        System.out.println();
    }

    /**
     * Debug helper for tracing calls and arguments/return values
     * @param mh   method handle to invoke
     * @param self call self
     * @param args call arguments
     * @return result of the invocation
     * @throws Throwable if there is an exception during invocation
     */
    public Object traceObject(final MethodHandle mh, final Object self, final Object... args) throws Throwable {
        final ArrayList<Object> al = new ArrayList<>();
        al.add(self);
        al.addAll(Arrays.asList(args));
        tracePrint("ENTER ", self, args, null);
        final Object result = mh.invokeWithArguments(al);
        tracePrint("EXIT  ", self, args, result);
        return result;
    }

    private static final MethodHandle TRACEOBJECT =
        Linker.getMethodHandle(LinkerCallSite.class, "traceObject", MethodHandle.class, Object.class, Object[].class);

    public void traceVoid(final MethodHandle mh, final Object self, final Object... args) throws Throwable {
        final ArrayList<Object> al = new ArrayList<>();
        al.add(self);
        al.addAll(Arrays.asList(args));
        tracePrint("ENTER ", self, args, null);
        mh.invokeWithArguments(al);
        tracePrint("EXIT  ", self, args, null);
    }

    private static final MethodHandle TRACEVOID =
        Linker.getMethodHandle(LinkerCallSite.class, "traceVoid", MethodHandle.class, Object.class, Object[].class);

    /**
     * Caller side polymorphic inline cache lookup
     *
     * @param self   method calle self
     * @param args   the arguments
     * @return       a Link representing the guardedInvoke from receiver, method name and arguments
     */
    Link lookup(final Object self, final Object... args) {
        Link link = null;
        if (self instanceof ScriptObject) {
            // Script objects do their own lookup and skip the Java argument typing below.
            return ((ScriptObject)self).lookup(this);
        } else if (self instanceof Number)     {
            final GlobalObject gobj = (GlobalObject)Context.getContext().getGlobal();
            link = gobj.numberLookup(this, (Number)self);
        } else if (self instanceof String)     {
            final GlobalObject gobj = (GlobalObject)Context.getContext().getGlobal();
            link = gobj.stringLookup(this, (String)self);
        } else if (self instanceof Boolean)    {
            final GlobalObject gobj = (GlobalObject)Context.getContext().getGlobal();
            link = gobj.booleanLookup(this, (Boolean)self);
        } else if (self instanceof Undefined)  {
            link = ScriptRuntimeObjects.UNDEFINED.lookup(this);
        } else if (self == null)               {
            final Context cx = Context.getContext();
            switch (callType) {
            case NEW:
                ScriptRuntime.typeError(cx, "not.a.function", "null");
                break;
            case CALL:
                ScriptRuntime.typeError(cx, "cant.call.property", name, "null");
                break;
            case GET:
            case GETGLOBAL:
            case GETINDEX:
                ScriptRuntime.typeError(cx, "cant.get.property", name, "null");
                break;
            case SET:
            case SETINDEX:
                ScriptRuntime.typeError(cx, "cant.set.property", name, "null");
                break;
            default:
                break;
            }
            return null;
        }

        if (link == null) {
            //handle Java objects and unbox primitives
            final int callArgsCount = args.length;

            // The runtime argument classes are stored for the Java lookups below, which read them
            // back through getJavaCallTypes; a null argument gives a null entry.
            javaCallTypes = new Class<?>[callArgsCount];
            for (int i = 0; i < callArgsCount; i++) {
                final Object arg = args[i];
                javaCallTypes[i] = arg == null ? null : arg.getClass();
            }

            if (self instanceof Class<?>) {
                link = NativeJavaClass.lookupPrimitive(this, self);
            } else {
                // Non-class Java objects cannot be constructed; NEW raises a type error before the
                // object lookup.
                if (callType == CallType.NEW) {
                    ScriptRuntime.typeError(Context.getContext(), "not.a.function", ScriptRuntime.toString(self));
                }
                link = NativeJavaObject.lookupPrimitive(this, self);
            }
        }

        return link;
    }

    private void setCallSiteTarget(final MethodHandle mh) {
        setTarget(mh.asType(type()));
        // syncAll pushes the new target out to other threads.
        syncAll(new MutableCallSite[] { this });
    }

    public MethodHandle getFallBack() {
        final MethodType type = type();
        final boolean isVoid = type.returnType() == void.class;
        // Self stays a separate parameter; the rest are collected into Object[], for example
        // (Object,int,Object) collects 2.
        final int argCount = type.parameterCount() - 1; //all parameters after self are collected
        MethodHandle fallBack = isVoid ? FALLBACKVOID : FALLBACKOBJECT;
        fallBack = fallBack.bindTo(this);
        fallBack = fallBack.asCollector(Object[].class, argCount);
        fallBack = fallBack.asType(type);

        return fallBack;
    }

    /**
     * Linker cache miss that chains a new guarded invocation into the call site
     *
     * @param self   method call self object
     * @param args   the vararg arguments
     * @return result from call
     * @throws Throwable if there is an exception during invocation
     */
    public Object fallBackObject(final Object self, final Object... args) throws Throwable {
        // A null link, from a failed lookup, leaves the target unchanged and returns undefined.
        if (addLink(lookup(self, args))) {
            final MethodHandle h = chainMethods();

            setCallSiteTarget(h);

            final ArrayList<Object> al = new ArrayList<>();
            al.add(self);
            al.addAll(Arrays.asList(args));
            // The call goes through the new chain, so the link just added handles this first call
            // too.
            return getTarget().invokeWithArguments(al);
        }
        return ScriptRuntimeObjects.UNDEFINED;
    }

    private static final MethodHandle FALLBACKOBJECT =
        Linker.getMethodHandle(LinkerCallSite.class, "fallBackObject", Object.class, Object[].class);

    /**
     * Linker cache miss that chains a new guarded invocation into the call site
     *
     * @param self   method call self
     * @param args   the vararg arguments
     * @throws Throwable if there is an exception during invocation
     */
    public void fallBackVoid(final Object self, final Object... args) throws Throwable {
        if (addLink(lookup(self, args))) {
            final MethodHandle h = chainMethods();
            setCallSiteTarget(h);
            final ArrayList<Object> al = new ArrayList<>();
            al.add(self);
            al.addAll(Arrays.asList(args));
            getTarget().invokeWithArguments(al);
        }
    }

    private static final MethodHandle FALLBACKVOID =
        Linker.getMethodHandle(LinkerCallSite.class, "fallBackVoid", Object.class, Object[].class);

    /**
     * Get the call type of this callsite
     *
     * @return call type
     */
    public CallType getCallType() {
        return callType;
    }

    /**
     * Return the name of the callee for this callsite.
     *
     * @return the name
     */
    public String getName() {
        return name;
    }

    /**
     * Get the java call types of this callsite
     *
     * @return java call types
     */
    Class<?>[] getJavaCallTypes() {
        return javaCallTypes;
    }

    /**
     * Check whether any links have been recorded for this callsite
     *
     * @return true if the link history is not empty
     */
    public boolean hasHistory() {
        return !linkHistory.isEmpty();
    }

}
