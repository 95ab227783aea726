/*
 * Pairs a target method handle with an optional guard test and a switch point, and builds one step
 * of a call site's dispatch chain. The call site passes chain the handle built so far, starting
 * from its fallback, and then wraps each result in the link's switch point. The base class guards
 * only when a test is set. Testing always guards with its test, and Catching sends any Throwable
 * from the target to the rest of the chain.
 */
package com.oracle.nashorn.runtime;

import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;
import java.lang.invoke.SwitchPoint;

/**
 * Object representing linking of a method.
 */
public class Link {
    protected MethodHandle method;
    private final SwitchPoint switchPoint;
    private MethodHandle test;

    /**
     * The validation name selects a switch point from the Invalidate registry, which creates it on
     * first use; a null name is a valid HashMap key, so every link built with null shares one
     * switch point. The test stays null here.
     */
    public Link(MethodHandle method, String validation) {
        this.method = method;
        this.switchPoint = Invalidate.get(validation);
    }

    /**
     * Constructor
     *
     * @param method      the linked method
     * @param switchPoint switch point that invalidates the link, or null
     * @param test        guard for the receiver, or null for an unconditional link
     */
    public Link(final MethodHandle method, final SwitchPoint switchPoint, final MethodHandle test) {
        this.method = method;
        this.switchPoint = switchPoint;
        this.test = test;
    }

    /**
     * Without a test, the handle built so far is discarded, so this link answers every call that
     * reaches it.
     */
    public MethodHandle chain(MethodHandle handle, MethodType type) {
        return test == null ? method.asType(type) : MethodHandles.guardWithTest(test, method.asType(type), handle);
    }

    
    public static class Catching extends Link {

        public Catching(MethodHandle method, String validation) {
            super(method, validation);
        }

        @Override
        public MethodHandle chain(MethodHandle handle, MethodType type) {
            // catchException passes the caught exception ahead of the original arguments, so a
            // leading Throwable parameter is added to the rest of the chain to match.
            handle = MethodHandles.dropArguments(handle, 0, Throwable.class);
            handle = MethodHandles.catchException(method.asType(type), Throwable.class, handle);
            return handle;
        }
        
        /**
         * Prints the stack trace and hands back the same throwable.
         */
        public static Throwable trace(Throwable t) {
            t.printStackTrace();
            return t;
        }

        private static final MethodHandle TRACE =
                Linker.getMethodHandle(Catching.class, "trace", Throwable.class);

    }
    
    
    /**
     * Keeps its own test field, which hides the private one in Link, so getTest and setTest are
     * overridden to read and write it. Because it calls the validation constructor, its switch
     * point comes from the Invalidate registry.
     */
    public static class Testing extends Link {
        public MethodHandle test;

        public Testing(MethodHandle method, String validation, MethodHandle test) {
            super(method, validation);
            this.test = test;
        }

        @Override
        public MethodHandle chain(MethodHandle handle, MethodType type) {
            handle = MethodHandles.guardWithTest(test, method.asType(type), handle);
            return handle;
        }

        @Override
        public MethodHandle getTest() {
            return test;
        }

        @Override
        public void setTest(MethodHandle test) {
            this.test = test;
        }
    }

    /**
     * The test guarding this link, or null when the link applies unconditionally.
     */
    public MethodHandle getTest() {
        return test;
    }

    public void setTest(MethodHandle test) {
        this.test = test;
    }

    public MethodHandle getMethod() {
        return method;
    }

    public void setMethod(MethodHandle method) {
        this.method = method;
    }

    public SwitchPoint getSwitchPoint() {
        return switchPoint;
    }

}
