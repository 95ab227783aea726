package com.oracle.nashorn.runtime;

import com.oracle.nashorn.compat.ScriptRuntimeObjects;

import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodType;

/**
 * Representation of the undefined value in Nashorn.
 */
public final class Undefined {

    /**
     * Private so that instance stays the one Undefined value, which undefinedGuard compares
     * against.
     */
    private Undefined() {
        // singleton
    }

    /** the singleton */
    public static final Undefined instance = new Undefined();

    /** Guard that checks the receiver is the undefined singleton */
    private final static MethodHandle undefinedGuard = Guard.testSelf(instance);

    /**
     * Get the class name for this object
     * @return "Undefined"
     */
    public String getClassName() {
        return "Undefined";
    }

    @Override
    public String toString() {
        return "undefined";
    }

    /**
     * Property accessors for undefined; all of them raise a type error
     */

    public Object get(final Object key) {
        // Every accessor raises a type error naming the key. The value after it is returned only
        // if typeError returns.
        ScriptRuntime.typeError(Context.getContext(), "cant.read.property.of.undefined", ScriptRuntime.toString(key));
        return ScriptRuntimeObjects.UNDEFINED;
    }

    public Object get(final long key) {
        ScriptRuntime.typeError(Context.getContext(), "cant.read.property.of.undefined", ScriptRuntime.toString(key));
        return ScriptRuntimeObjects.UNDEFINED;
    }

    public double getNumber(final Object key) {
        ScriptRuntime.typeError(Context.getContext(), "cant.read.property.of.undefined", ScriptRuntime.toString(key));
        return Double.NaN;
    }

    public double getNumber(final long key) {
        ScriptRuntime.typeError(Context.getContext(), "cant.read.property.of.undefined", ScriptRuntime.toString(key));
        return Double.NaN;
    }

    public void set(final Object key, final Object value) {
        ScriptRuntime.typeError(Context.getContext(), "cant.set.property.of.undefined", ScriptRuntime.toString(key), ScriptRuntime.toString(value));
    }

    public void set(final Object key, final double value) {
        ScriptRuntime.typeError(Context.getContext(), "cant.set.property.of.undefined", ScriptRuntime.toString(key), ScriptRuntime.toString(value));
    }

    public void set(final long key, final Object value) {
        ScriptRuntime.typeError(Context.getContext(), "cant.set.property.of.undefined", ScriptRuntime.toString(key), ScriptRuntime.toString(value));
    }

    public void set(final long key, final double value) {
        ScriptRuntime.typeError(Context.getContext(), "cant.set.property.of.undefined", ScriptRuntime.toString(key), ScriptRuntime.toString(value));
    }

    public boolean delete(final Object key) {
        ScriptRuntime.typeError(Context.getContext(), "cant.delete.property.of.undefined", ScriptRuntime.toString(key));
        return false;
    }

    public boolean delete(final long key) {
        ScriptRuntime.typeError(Context.getContext(), "cant.delete.property.of.undefined", ScriptRuntime.toString(key));
        return false;
    }

    /**
     * Lookup a callable function in the Undefined object. Obviously, objects that
     * are undefined cannot be called.
     *
     * @param callSiteDescriptor  descriptor for the call site
     *
     * @return link for index accesses; other accesses raise a type error
     */
    public Link lookup(final LinkerCallSite callSiteDescriptor) {
        String name = callSiteDescriptor.getName();
        Context cx = Context.getContext();

        // Only index accesses get a link. Named reads, calls, new and named writes raise the type
        // error during lookup instead.
        switch (callSiteDescriptor.getCallType()) {
        case NEW:
            ScriptRuntime.typeError(cx, "cant.read.property.of.undefined", name);
            break;
        case CALL:
            ScriptRuntime.typeError(cx, "cant.read.property.of.undefined", name);
            break;
        case GET:
            ScriptRuntime.typeError(cx, "cant.read.property.of.undefined", name);
            break;
        case GETINDEX:
            return findGetIndexMethod(callSiteDescriptor);
        case SET:
            ScriptRuntime.typeError(cx, "cant.set.property.of.undefined.one.arg", name);
            break;
        case SETINDEX:
            return findSetIndexMethod(callSiteDescriptor);
        default:
            // Reached only for a call type this switch does not list.
            throw new AssertionError("unknown call type " + callSiteDescriptor.getCallType());
        }

        // should never reach here
        throw new AssertionError("should not reach here");
    }

    /**
     * Handle array element reads for undefined objects by linking to a getter that raises a type error
     *
     * @param callSiteDescriptor call site descriptor
     * @param args       array and index
     *
     * @return link to the getter, or null if none found
     */
    protected Link findGetIndexMethod(final LinkerCallSite callSiteDescriptor, final Object... args) {
        final MethodType callType = callSiteDescriptor.type();
        // A double-returning call site needs the double-returning getter. The overload then
        // follows the key type in the call site's type.
        final String methodName   = callType.returnType() == double.class ? "getIndexNumber" : "getIndex";
        final MethodHandle method = Linker.getUndefinedMethod(methodName, callSiteDescriptor.type());

        if (method != null) {
            // The guard tests the receiver against the singleton, so this link applies only to the
            // undefined value.
            return new Link(method, null, undefinedGuard);
        }
        // Null when no matching method exists, in which case lookup returns a null link.
        return null;
    }

    public static Object getIndex(final Object self, final Object key) {
        return ((Undefined)self).get(key);
    }

    public static Object getIndex(final Object self, final double key) {
        // The double key is truncated to long, so 1.9 reads key 1 and NaN reads key 0.
        return ((Undefined)self).get((long)key);
    }

    public static double getIndexNumber(final Object self, final Object key) {
        return ((Undefined)self).getNumber(key);
    }

    public static double getIndexNumber(final Object self, final double key) {
        return ((Undefined)self).getNumber((long)key);
    }

    /**
     * Handle array element writes for undefined objects by linking to a setter that raises a type error
     *
     * @param callSiteDescriptor call site descriptor
     *
     * @return link to the setter, or null if none found
     */
    protected Link findSetIndexMethod(final LinkerCallSite callSiteDescriptor) {
        final MethodType callType = callSiteDescriptor.type();
        final String methodName   = callType.parameterCount() > 1 && callType.parameterType(2) == double.class ? "setIndexNumber" : "setIndex";
        final MethodHandle method = Linker.getUndefinedMethod(methodName, callSiteDescriptor.type());
        if (method != null) {
            return new Link(method, null, undefinedGuard);
        }
        return null;
    }

    public static void setIndex(final Object self, final Object key, final Object value) {
        ((Undefined)self).set(key, value);
    }

    /**
     * Numeric keys are truncated to long, as in the index getters.
     */
    public static void setIndex(final Object self, final double key, final Object value) {
        ((Undefined)self).set((long)key, value);
    }

    public static void setIndexNumber(final Object self, final Object key, final double value) {
        ((Undefined)self).set(key, value);
    }

    public static void setIndexNumber(final Object self, final double key, final double value) {
        ((Undefined)self).set((long)key, value);
    }
}
