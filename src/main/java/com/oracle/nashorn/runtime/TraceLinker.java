package com.oracle.nashorn.runtime;

import java.lang.invoke.CallSite;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;

/**
 * TraceLinker is a bootstrapper for invokedynamic call sites that are traced.
 */
public final class TraceLinker {
    /**
     * This constructor should never be invoked
     */
    private TraceLinker() {
    }

    /**
     * Linker for constructor traceing
     *
     * @param lookup       lookup
     * @param initialName  initial name
     * @param type         initial type
     *
     * @return callsite
     */
    public static CallSite bootstrapNew(MethodHandles.Lookup lookup, String initialName, MethodType type) {
        // None of these bootstraps use the lookup argument. Each differs only in the CallType it
        // passes along with the name and type. Adding a traced operation means adding a method
        // here with its CallType.
        return Linker.bootstrapNew(lookup, initialName, type);
    }

    /**
     * Calls tracing linker
     *
     * @param lookup       lookup
     * @param initialName  initial name
     * @param type         initial type
     *
     * @return callsite
     */
    public static CallSite bootstrapCall(MethodHandles.Lookup lookup, String initialName, MethodType type) {
        // Same as bootstrapNew, but for the CALL type.
        return Linker.bootstrapCall(lookup, initialName, type);
    }

    /**
     * Gets tracing linker
     *
     * @param lookup       lookup
     * @param initialName  initial name
     * @param type         initial type
     *
     * @return callsite
     */
    public static CallSite bootstrapGet(MethodHandles.Lookup lookup, String initialName, MethodType type) {
        return Linker.bootstrapGet(lookup, initialName, type);
    }

    /**
     * Gets global tracing linker
     *
     * @param lookup       lookup
     * @param initialName  initial name
     * @param type         initial type
     *
     * @return callsite
     */
    public static CallSite bootstrapGetGlobal(MethodHandles.Lookup lookup, String initialName, MethodType type) {
        // GETGLOBAL is kept separate from GET so that global reads are traced as their own call
        // type.
        return Linker.bootstrapGetGlobal(lookup, initialName, type);
    }

    /**
     * Gets index tracing linker
     *
     * @param lookup       lookup
     * @param initialName  initial name
     * @param type         initial type
     *
     * @return callsite
     */
    public static CallSite bootstrapGetIndex(MethodHandles.Lookup lookup, String initialName, MethodType type) {
        // Indexed access uses GETINDEX and SETINDEX rather than GET and SET, so element and
        // named-property sites are traced separately.
        return Linker.bootstrapGetIndex(lookup, initialName, type);
    }

    /**
     * Sets tracing linker
     *
     * @param lookup       lookup
     * @param initialName  initial name
     * @param type         initial type
     *
     * @return callsite
     */
    public static CallSite bootstrapSet(MethodHandles.Lookup lookup, String initialName, MethodType type) {
        return Linker.bootstrapSet(lookup, initialName, type);
    }

    /**
     * Sets index tracing linker
     *
     * @param lookup       lookup
     * @param initialName  initial name
     * @param type         initial type
     *
     * @return callsite
     */
    public static CallSite bootstrapSetIndex(MethodHandles.Lookup lookup, String initialName, MethodType type) {
        return Linker.bootstrapSetIndex(lookup, initialName, type);
    }
}
