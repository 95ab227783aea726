package com.oracle.nashorn.objects.resources;
import com.oracle.nashorn.objects.ScriptObject;

import java.lang.invoke.CallSite;
import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.WrongMethodTypeException;
import java.util.concurrent.atomic.AtomicReferenceArray;

/**
 * Each site$ method owns one cell of Linkage$.cells, links its call site on first use and invokes
 * it on every call. Methods with the same handle, name and type, such as the "message" setters,
 * still keep separate cells and separate call sites.
 */
public class NativeError extends ScriptObject {
    private static void site$171(Object target, Object value) {
        // Index 218 belongs to this method alone. If two methods shared an index, one would get
        // the other's call site or stored error.
        Linkage$ linked = Linkage$.cells.get(218);
        // Two threads may both see null here and both run the bootstrap. keep stores only the
        // first result, and both threads then use that one.
        if(linked == null) {
            try {
                // The lookup carries NativeError's access rights into the bootstrap. The name and
                // type$1() are passed as args[1] and args[2], and site checks the linked target
                // against args[2].
                linked = Linkage$.keep(218, Linkage$.site(handle$30(), MethodHandles.lookup(), "message", type$1()), null);
            } catch(LinkageError e) {
                linked = Linkage$.keep(218, null, e);
            }
        }
        // get throws the stored error before any target is read. A CallSite's type never changes,
        // so the type checked at link time holds for every later target.
        try {
            ((CallSite)linked.get()).getTarget().invokeExact(target, value);
        } catch(Throwable t) {
            // Exceptions from the target, checked ones included, leave unwrapped and unchanged.
            throw Linkage$.pass(t);
        }
    }
    
    /**
     * Same scheme as site$171 with one receiver and an Object result, checked against type$0().
     */
    private static Object site$172(Object receiver) {
        Linkage$ linked = Linkage$.cells.get(219);
        if(linked == null) {
            try {
                linked = Linkage$.keep(219, Linkage$.site(handle$39(), MethodHandles.lookup(), "undefined", type$0()), null);
            } catch(LinkageError e) {
                linked = Linkage$.keep(219, null, e);
            }
        }
        try {
            // invokeExact needs the call shape (Object)Object to equal the type checked in site.
            // Changing the parameter or the cast makes every call fail with
            // WrongMethodTypeException.
            return (Object)((CallSite)linked.get()).getTarget().invokeExact(receiver);
        } catch(Throwable t) {
            throw Linkage$.pass(t);
        }
    }
    
    /**
     * Two arguments and an Object result, checked against type$7(). The shape must match that type
     * exactly for invokeExact.
     */
    private static Object site$173(Object callee, Object argument) {
        Linkage$ linked = Linkage$.cells.get(220);
        if(linked == null) {
            try {
                linked = Linkage$.keep(220, Linkage$.site(handle$40(), MethodHandles.lookup(), "String", type$7()), null);
            } catch(LinkageError e) {
                linked = Linkage$.keep(220, null, e);
            }
        }
        try {
            return (Object)((CallSite)linked.get()).getTarget().invokeExact(callee, argument);
        } catch(Throwable t) {
            throw Linkage$.pass(t);
        }
    }
    
    /**
     * Same as site$171 except for the name, so it gets its own cell and call site.
     */
    private static void site$174(Object target, Object value) {
        Linkage$ linked = Linkage$.cells.get(221);
        if(linked == null) {
            try {
                linked = Linkage$.keep(221, Linkage$.site(handle$30(), MethodHandles.lookup(), "__proto__", type$1()), null);
            } catch(LinkageError e) {
                linked = Linkage$.keep(221, null, e);
            }
        }
        try {
            ((CallSite)linked.get()).getTarget().invokeExact(target, value);
        } catch(Throwable t) {
            throw Linkage$.pass(t);
        }
    }
    
    private static Object site$175(Object receiver) {
        Linkage$ linked = Linkage$.cells.get(222);
        if(linked == null) {
            try {
                linked = Linkage$.keep(222, Linkage$.site(handle$42(), MethodHandles.lookup(), "prototype", type$0()), null);
            } catch(LinkageError e) {
                linked = Linkage$.keep(222, null, e);
            }
        }
        try {
            return (Object)((CallSite)linked.get()).getTarget().invokeExact(receiver);
        } catch(Throwable t) {
            throw Linkage$.pass(t);
        }
    }
    
    private static Object site$176(Object receiver) {
        Linkage$ linked = Linkage$.cells.get(223);
        if(linked == null) {
            try {
                linked = Linkage$.keep(223, Linkage$.site(handle$39(), MethodHandles.lookup(), "RangeError", type$0()), null);
            } catch(LinkageError e) {
                linked = Linkage$.keep(223, null, e);
            }
        }
        try {
            return (Object)((CallSite)linked.get()).getTarget().invokeExact(receiver);
        } catch(Throwable t) {
            throw Linkage$.pass(t);
        }
    }
    
    private static void site$177(Object target, Object value) {
        Linkage$ linked = Linkage$.cells.get(224);
        if(linked == null) {
            try {
                linked = Linkage$.keep(224, Linkage$.site(handle$30(), MethodHandles.lookup(), "message", type$1()), null);
            } catch(LinkageError e) {
                linked = Linkage$.keep(224, null, e);
            }
        }
        try {
            ((CallSite)linked.get()).getTarget().invokeExact(target, value);
        } catch(Throwable t) {
            throw Linkage$.pass(t);
        }
    }
    
    private static Object site$178(Object receiver) {
        Linkage$ linked = Linkage$.cells.get(225);
        if(linked == null) {
            try {
                linked = Linkage$.keep(225, Linkage$.site(handle$39(), MethodHandles.lookup(), "undefined", type$0()), null);
            } catch(LinkageError e) {
                linked = Linkage$.keep(225, null, e);
            }
        }
        try {
            return (Object)((CallSite)linked.get()).getTarget().invokeExact(receiver);
        } catch(Throwable t) {
            throw Linkage$.pass(t);
        }
    }
    
    private static Object site$179(Object callee, Object argument) {
        Linkage$ linked = Linkage$.cells.get(226);
        if(linked == null) {
            try {
                linked = Linkage$.keep(226, Linkage$.site(handle$40(), MethodHandles.lookup(), "String", type$7()), null);
            } catch(LinkageError e) {
                linked = Linkage$.keep(226, null, e);
            }
        }
        try {
            return (Object)((CallSite)linked.get()).getTarget().invokeExact(callee, argument);
        } catch(Throwable t) {
            throw Linkage$.pass(t);
        }
    }
    
    private static void site$180(Object target, Object value) {
        Linkage$ linked = Linkage$.cells.get(227);
        if(linked == null) {
            try {
                linked = Linkage$.keep(227, Linkage$.site(handle$30(), MethodHandles.lookup(), "__proto__", type$1()), null);
            } catch(LinkageError e) {
                linked = Linkage$.keep(227, null, e);
            }
        }
        try {
            ((CallSite)linked.get()).getTarget().invokeExact(target, value);
        } catch(Throwable t) {
            throw Linkage$.pass(t);
        }
    }
    
    private static Object site$181(Object receiver) {
        Linkage$ linked = Linkage$.cells.get(228);
        if(linked == null) {
            try {
                linked = Linkage$.keep(228, Linkage$.site(handle$42(), MethodHandles.lookup(), "prototype", type$0()), null);
            } catch(LinkageError e) {
                linked = Linkage$.keep(228, null, e);
            }
        }
        try {
            return (Object)((CallSite)linked.get()).getTarget().invokeExact(receiver);
        } catch(Throwable t) {
            throw Linkage$.pass(t);
        }
    }
    
    private static Object site$182(Object receiver) {
        Linkage$ linked = Linkage$.cells.get(229);
        if(linked == null) {
            try {
                linked = Linkage$.keep(229, Linkage$.site(handle$39(), MethodHandles.lookup(), "ReferenceError", type$0()), null);
            } catch(LinkageError e) {
                linked = Linkage$.keep(229, null, e);
            }
        }
        try {
            return (Object)((CallSite)linked.get()).getTarget().invokeExact(receiver);
        } catch(Throwable t) {
            throw Linkage$.pass(t);
        }
    }
    
    private static void site$183(Object target, Object value) {
        Linkage$ linked = Linkage$.cells.get(230);
        if(linked == null) {
            try {
                linked = Linkage$.keep(230, Linkage$.site(handle$30(), MethodHandles.lookup(), "message", type$1()), null);
            } catch(LinkageError e) {
                linked = Linkage$.keep(230, null, e);
            }
        }
        try {
            ((CallSite)linked.get()).getTarget().invokeExact(target, value);
        } catch(Throwable t) {
            throw Linkage$.pass(t);
        }
    }
    
    private static Object site$184(Object receiver) {
        Linkage$ linked = Linkage$.cells.get(231);
        if(linked == null) {
            try {
                linked = Linkage$.keep(231, Linkage$.site(handle$39(), MethodHandles.lookup(), "undefined", type$0()), null);
            } catch(LinkageError e) {
                linked = Linkage$.keep(231, null, e);
            }
        }
        try {
            return (Object)((CallSite)linked.get()).getTarget().invokeExact(receiver);
        } catch(Throwable t) {
            throw Linkage$.pass(t);
        }
    }
    
    private static Object site$185(Object callee, Object argument) {
        Linkage$ linked = Linkage$.cells.get(232);
        if(linked == null) {
            try {
                linked = Linkage$.keep(232, Linkage$.site(handle$40(), MethodHandles.lookup(), "String", type$7()), null);
            } catch(LinkageError e) {
                linked = Linkage$.keep(232, null, e);
            }
        }
        try {
            return (Object)((CallSite)linked.get()).getTarget().invokeExact(callee, argument);
        } catch(Throwable t) {
            throw Linkage$.pass(t);
        }
    }
    
    private static void site$186(Object target, Object value) {
        Linkage$ linked = Linkage$.cells.get(233);
        if(linked == null) {
            try {
                linked = Linkage$.keep(233, Linkage$.site(handle$30(), MethodHandles.lookup(), "__proto__", type$1()), null);
            } catch(LinkageError e) {
                linked = Linkage$.keep(233, null, e);
            }
        }
        try {
            ((CallSite)linked.get()).getTarget().invokeExact(target, value);
        } catch(Throwable t) {
            throw Linkage$.pass(t);
        }
    }
    
    private static Object site$187(Object receiver) {
        Linkage$ linked = Linkage$.cells.get(234);
        if(linked == null) {
            try {
                linked = Linkage$.keep(234, Linkage$.site(handle$42(), MethodHandles.lookup(), "prototype", type$0()), null);
            } catch(LinkageError e) {
                linked = Linkage$.keep(234, null, e);
            }
        }
        try {
            return (Object)((CallSite)linked.get()).getTarget().invokeExact(receiver);
        } catch(Throwable t) {
            throw Linkage$.pass(t);
        }
    }
    
    private static Object site$188(Object receiver) {
        Linkage$ linked = Linkage$.cells.get(235);
        if(linked == null) {
            try {
                linked = Linkage$.keep(235, Linkage$.site(handle$39(), MethodHandles.lookup(), "SyntaxError", type$0()), null);
            } catch(LinkageError e) {
                linked = Linkage$.keep(235, null, e);
            }
        }
        try {
            return (Object)((CallSite)linked.get()).getTarget().invokeExact(receiver);
        } catch(Throwable t) {
            throw Linkage$.pass(t);
        }
    }
    
    private static void site$189(Object target, Object value) {
        Linkage$ linked = Linkage$.cells.get(236);
        if(linked == null) {
            try {
                linked = Linkage$.keep(236, Linkage$.site(handle$30(), MethodHandles.lookup(), "message", type$1()), null);
            } catch(LinkageError e) {
                linked = Linkage$.keep(236, null, e);
            }
        }
        try {
            ((CallSite)linked.get()).getTarget().invokeExact(target, value);
        } catch(Throwable t) {
            throw Linkage$.pass(t);
        }
    }
    
    private static Object site$190(Object receiver) {
        Linkage$ linked = Linkage$.cells.get(237);
        if(linked == null) {
            try {
                linked = Linkage$.keep(237, Linkage$.site(handle$39(), MethodHandles.lookup(), "undefined", type$0()), null);
            } catch(LinkageError e) {
                linked = Linkage$.keep(237, null, e);
            }
        }
        try {
            return (Object)((CallSite)linked.get()).getTarget().invokeExact(receiver);
        } catch(Throwable t) {
            throw Linkage$.pass(t);
        }
    }
    
    private static Object site$191(Object callee, Object argument) {
        Linkage$ linked = Linkage$.cells.get(238);
        if(linked == null) {
            try {
                linked = Linkage$.keep(238, Linkage$.site(handle$40(), MethodHandles.lookup(), "String", type$7()), null);
            } catch(LinkageError e) {
                linked = Linkage$.keep(238, null, e);
            }
        }
        try {
            return (Object)((CallSite)linked.get()).getTarget().invokeExact(callee, argument);
        } catch(Throwable t) {
            throw Linkage$.pass(t);
        }
    }
    
    private static void site$192(Object target, Object value) {
        Linkage$ linked = Linkage$.cells.get(239);
        if(linked == null) {
            try {
                linked = Linkage$.keep(239, Linkage$.site(handle$30(), MethodHandles.lookup(), "__proto__", type$1()), null);
            } catch(LinkageError e) {
                linked = Linkage$.keep(239, null, e);
            }
        }
        try {
            ((CallSite)linked.get()).getTarget().invokeExact(target, value);
        } catch(Throwable t) {
            throw Linkage$.pass(t);
        }
    }
    
    private static Object site$193(Object receiver) {
        Linkage$ linked = Linkage$.cells.get(240);
        if(linked == null) {
            try {
                linked = Linkage$.keep(240, Linkage$.site(handle$42(), MethodHandles.lookup(), "prototype", type$0()), null);
            } catch(LinkageError e) {
                linked = Linkage$.keep(240, null, e);
            }
        }
        try {
            return (Object)((CallSite)linked.get()).getTarget().invokeExact(receiver);
        } catch(Throwable t) {
            throw Linkage$.pass(t);
        }
    }
    
    private static Object site$194(Object receiver) {
        Linkage$ linked = Linkage$.cells.get(241);
        if(linked == null) {
            try {
                linked = Linkage$.keep(241, Linkage$.site(handle$39(), MethodHandles.lookup(), "TypeError", type$0()), null);
            } catch(LinkageError e) {
                linked = Linkage$.keep(241, null, e);
            }
        }
        try {
            return (Object)((CallSite)linked.get()).getTarget().invokeExact(receiver);
        } catch(Throwable t) {
            throw Linkage$.pass(t);
        }
    }
    
    private static void site$195(Object target, Object value) {
        Linkage$ linked = Linkage$.cells.get(242);
        if(linked == null) {
            try {
                linked = Linkage$.keep(242, Linkage$.site(handle$30(), MethodHandles.lookup(), "message", type$1()), null);
            } catch(LinkageError e) {
                linked = Linkage$.keep(242, null, e);
            }
        }
        try {
            ((CallSite)linked.get()).getTarget().invokeExact(target, value);
        } catch(Throwable t) {
            throw Linkage$.pass(t);
        }
    }
    
    private static Object site$196(Object receiver) {
        Linkage$ linked = Linkage$.cells.get(243);
        if(linked == null) {
            try {
                linked = Linkage$.keep(243, Linkage$.site(handle$39(), MethodHandles.lookup(), "undefined", type$0()), null);
            } catch(LinkageError e) {
                linked = Linkage$.keep(243, null, e);
            }
        }
        try {
            return (Object)((CallSite)linked.get()).getTarget().invokeExact(receiver);
        } catch(Throwable t) {
            throw Linkage$.pass(t);
        }
    }
    
    private static Object site$197(Object callee, Object argument) {
        Linkage$ linked = Linkage$.cells.get(244);
        if(linked == null) {
            try {
                linked = Linkage$.keep(244, Linkage$.site(handle$40(), MethodHandles.lookup(), "String", type$7()), null);
            } catch(LinkageError e) {
                linked = Linkage$.keep(244, null, e);
            }
        }
        try {
            return (Object)((CallSite)linked.get()).getTarget().invokeExact(callee, argument);
        } catch(Throwable t) {
            throw Linkage$.pass(t);
        }
    }
    
    private static void site$198(Object target, Object value) {
        Linkage$ linked = Linkage$.cells.get(245);
        if(linked == null) {
            try {
                linked = Linkage$.keep(245, Linkage$.site(handle$30(), MethodHandles.lookup(), "__proto__", type$1()), null);
            } catch(LinkageError e) {
                linked = Linkage$.keep(245, null, e);
            }
        }
        try {
            ((CallSite)linked.get()).getTarget().invokeExact(target, value);
        } catch(Throwable t) {
            throw Linkage$.pass(t);
        }
    }
    
    private static Object site$199(Object receiver) {
        Linkage$ linked = Linkage$.cells.get(246);
        if(linked == null) {
            try {
                linked = Linkage$.keep(246, Linkage$.site(handle$42(), MethodHandles.lookup(), "prototype", type$0()), null);
            } catch(LinkageError e) {
                linked = Linkage$.keep(246, null, e);
            }
        }
        try {
            return (Object)((CallSite)linked.get()).getTarget().invokeExact(receiver);
        } catch(Throwable t) {
            throw Linkage$.pass(t);
        }
    }
    
    private static Object site$200(Object receiver) {
        Linkage$ linked = Linkage$.cells.get(247);
        if(linked == null) {
            try {
                linked = Linkage$.keep(247, Linkage$.site(handle$39(), MethodHandles.lookup(), "URIError", type$0()), null);
            } catch(LinkageError e) {
                linked = Linkage$.keep(247, null, e);
            }
        }
        try {
            return (Object)((CallSite)linked.get()).getTarget().invokeExact(receiver);
        } catch(Throwable t) {
            throw Linkage$.pass(t);
        }
    }
    
    private static void site$201(Object target, Object value) {
        Linkage$ linked = Linkage$.cells.get(248);
        if(linked == null) {
            try {
                linked = Linkage$.keep(248, Linkage$.site(handle$30(), MethodHandles.lookup(), "message", type$1()), null);
            } catch(LinkageError e) {
                linked = Linkage$.keep(248, null, e);
            }
        }
        try {
            ((CallSite)linked.get()).getTarget().invokeExact(target, value);
        } catch(Throwable t) {
            throw Linkage$.pass(t);
        }
    }
    
    private static Object site$202(Object receiver) {
        Linkage$ linked = Linkage$.cells.get(249);
        if(linked == null) {
            try {
                linked = Linkage$.keep(249, Linkage$.site(handle$39(), MethodHandles.lookup(), "undefined", type$0()), null);
            } catch(LinkageError e) {
                linked = Linkage$.keep(249, null, e);
            }
        }
        try {
            return (Object)((CallSite)linked.get()).getTarget().invokeExact(receiver);
        } catch(Throwable t) {
            throw Linkage$.pass(t);
        }
    }
    
    private static Object site$203(Object callee, Object argument) {
        Linkage$ linked = Linkage$.cells.get(250);
        if(linked == null) {
            try {
                linked = Linkage$.keep(250, Linkage$.site(handle$40(), MethodHandles.lookup(), "String", type$7()), null);
            } catch(LinkageError e) {
                linked = Linkage$.keep(250, null, e);
            }
        }
        try {
            return (Object)((CallSite)linked.get()).getTarget().invokeExact(callee, argument);
        } catch(Throwable t) {
            throw Linkage$.pass(t);
        }
    }
    
    /*
     * Lazily linked call sites: each cell holds either the bootstrapped call
     * site or the linkage error, and the first stored result wins.
     */
    private static final class Linkage$ {
        /**
         * Holds 251 cells, so every index must be below 251 or get and compareAndSet throw
         * IndexOutOfBoundsException. The highest index used above is 250. A cell never returns to
         * null once set.
         */
        static final AtomicReferenceArray<Linkage$> cells = new AtomicReferenceArray<>(251);
        /**
         * On success value is the non-null call site and error is null. On failure value is null
         * and error is set.
         */
        final Object value;
        final LinkageError error;
        Linkage$(Object value, LinkageError error) {
            this.value = value;
            this.error = error;
        }
        static Linkage$ keep(int index, Object value, LinkageError error) {
            // compareAndSet succeeds only while the cell is still null. A losing caller's object
            // is dropped, and the re-read returns the winner, so every caller of one index sees
            // the same result.
            cells.compareAndSet(index, null, new Linkage$(value, error));
            return cells.get(index);
        }
        /**
         * Rethrows the same stored error instance on every call, so its stack trace is from the
         * first failed link.
         */
        Object get() {
            if(error != null) {
                throw error;
            }
            return value;
        }
        /**
         * Callers pass the lookup, the name and the expected type as args[0], args[1] and args[2].
         * The result must be a CallSite whose target has exactly that type. A null result fails
         * the instanceof check too.
         */
        static Object site(MethodHandle bootstrap, Object... args) {
            try {
                Object value = bootstrap.invokeWithArguments(args);
                if(!(value instanceof CallSite)) {
                    // Thrown inside the try, so it reaches the caller wrapped in
                    // BootstrapMethodError, a LinkageError that the caller stores.
                    throw new ClassCastException();
                }
                // Uses equals on args[2], so a target that is only convertible to the requested
                // type is still rejected.
                if(!((CallSite)value).getTarget().type().equals(args[2])) {
                    throw new WrongMethodTypeException();
                }
                return value;
            } catch(Error e) {
                throw e;
            } catch(Throwable t) {
                // Every non-Error failure, including the two thrown above, becomes a
                // BootstrapMethodError with the original as its cause.
                throw new BootstrapMethodError(t);
            }
        }
        static Object constant(MethodHandle bootstrap, Object... args) {
            try {
                if(bootstrap.type().parameterCount() < 2 || bootstrap.type().parameterType(0) != MethodHandles.Lookup.class) {
                    throw new BootstrapMethodError();
                }
                return MethodHandles.identity((Class<?>)args[2]).invoke(bootstrap.invokeWithArguments(args));
            } catch(Error e) {
                throw e;
            } catch(Throwable t) {
                throw new BootstrapMethodError(t);
            }
        }
        static LinkageError failure(ReflectiveOperationException cause) {
            if(cause.getCause() instanceof LinkageError) {
                return (LinkageError)cause.getCause();
            }
            LinkageError lf = new IncompatibleClassChangeError(cause.getMessage());
            if(cause instanceof IllegalAccessException) {
                lf = new IllegalAccessError(cause.getMessage());
            }
            if(cause instanceof NoSuchMethodException) {
                lf = new NoSuchMethodError(cause.getMessage());
            }
            if(cause instanceof NoSuchFieldException) {
                lf = new NoSuchFieldError(cause.getMessage());
            }
            lf.initCause(cause.getCause() == null? cause : cause.getCause());
            return lf;
        }
        // Rethrows any throwable unchecked; the return type only lets callers write "throw pass(t)".
        static <T extends Throwable> RuntimeException pass(Throwable t) throws T { throw (T)t; }
    }
}
