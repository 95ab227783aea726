package com.oracle.nashorn.objects.resources;
import com.oracle.nashorn.objects.ScriptObject;
import com.oracle.nashorn.runtime.Linker;

import java.lang.invoke.CallSite;
import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;

/**
 * Holds lazily linked call sites and method handles, each cached in its own numbered cell of
 * Linkage$.cells. Indices 34 through 70 are each used by exactly one method here. If two methods
 * shared an index, one of them would be handed the other's cached target.
 */
public class NativeError extends ScriptObject {

    /**
     * Two-argument void site linked under the name "EvalError", with handle$30 as bootstrap and
     * type$1 as its type. Cached in cell 34.
     */
    private static void site$1(Object arg0, Object arg1) {
        // The cell is read on every call, so only a call that finds it empty pays for linking.
        Linkage$ cell34 = Linkage$.cells.get(34);
        if (cell34 == null) {
            try {
                // MethodHandles.lookup() is taken inside NativeError, so the lookup passed on
                // carries this class's access rights.
                CallSite site = Linkage$.site((MethodHandle) handle$30(), MethodHandles.lookup(),
                        "EvalError", (MethodType) type$1());
                // The cell returned by keep is used rather than the local site. If two threads
                // both find the cell empty and link at once, each invokes whatever cell keep
                // returns.
                cell34 = Linkage$.keep(34, site, null);
            } catch (LinkageError error) {
                // A LinkageError is recorded in the cell instead of being thrown here, and keep
                // always gets either a site or an error, never both. Any other exception from
                // linking propagates without reaching keep.
                cell34 = Linkage$.keep(34, null, error);
            }
        }
        // invokeExact matches on the call's static shape, here (Object, Object) returning void.
        // The site's target must have exactly that type, or the call fails with
        // WrongMethodTypeException.
        try {
            ((MethodHandle) ((CallSite) cell34.get()).getTarget()).invokeExact(arg0, arg1);
        } catch (Throwable caughtError) {
            // invokeExact is declared to throw Throwable, so everything is caught here. Whatever
            // pass returns is thrown, and it must be unchecked because this method declares no
            // checked exceptions.
            throw Linkage$.pass(caughtError);
        }
    }

    /**
     * Resolves the static method NativeError.EvalError with type type$3 and caches the handle in
     * cell 35.
     */
    private static MethodHandle handle$33() {
        Linkage$ cell35 = Linkage$.cells.get(35);
        if (cell35 == null) {
            try {
                // findStatic needs the exact declared signature. A method with the right name but
                // different parameter or return types is not found.
                MethodHandle method = MethodHandles.lookup().findStatic(NativeError.class,
                        "EvalError", (MethodType) type$3());
                cell35 = Linkage$.keep(35, method, null);
            } catch (ReflectiveOperationException error) {
                // Reflective failures such as NoSuchMethodException or IllegalAccessException go
                // through Linkage$.failure before being kept. A LinkageError, by contrast, is kept
                // as is.
                cell35 = Linkage$.keep(35, null, Linkage$.failure(error));
            } catch (LinkageError error) {
                cell35 = Linkage$.keep(35, null, error);
            }
        }
        return (MethodHandle) cell35.get();
    }

    /**
     * Same pattern as site$1, linked under "RangeError" in cell 36.
     */
    private static void site$2(Object arg0, Object arg1) {
        Linkage$ cell36 = Linkage$.cells.get(36);
        if (cell36 == null) {
            try {
                CallSite site = Linkage$.site((MethodHandle) handle$30(), MethodHandles.lookup(),
                        "RangeError", (MethodType) type$1());
                cell36 = Linkage$.keep(36, site, null);
            } catch (LinkageError error) {
                cell36 = Linkage$.keep(36, null, error);
            }
        }
        try {
            ((MethodHandle) ((CallSite) cell36.get()).getTarget()).invokeExact(arg0, arg1);
        } catch (Throwable caughtError) {
            throw Linkage$.pass(caughtError);
        }
    }

    /**
     * Same as handle$33 for NativeError.RangeError, cached in cell 37.
     */
    private static MethodHandle handle$34() {
        Linkage$ cell37 = Linkage$.cells.get(37);
        if (cell37 == null) {
            try {
                MethodHandle method = MethodHandles.lookup().findStatic(NativeError.class,
                        "RangeError", (MethodType) type$3());
                cell37 = Linkage$.keep(37, method, null);
            } catch (ReflectiveOperationException error) {
                cell37 = Linkage$.keep(37, null, Linkage$.failure(error));
            } catch (LinkageError error) {
                cell37 = Linkage$.keep(37, null, error);
            }
        }
        return (MethodHandle) cell37.get();
    }

    /**
     * Two-argument void site linked under "ReferenceError" in cell 38.
     */
    private static void site$3(Object arg0, Object arg1) {
        Linkage$ cell38 = Linkage$.cells.get(38);
        if (cell38 == null) {
            try {
                CallSite site = Linkage$.site((MethodHandle) handle$30(), MethodHandles.lookup(),
                        "ReferenceError", (MethodType) type$1());
                cell38 = Linkage$.keep(38, site, null);
            } catch (LinkageError error) {
                cell38 = Linkage$.keep(38, null, error);
            }
        }
        try {
            ((MethodHandle) ((CallSite) cell38.get()).getTarget()).invokeExact(arg0, arg1);
        } catch (Throwable caughtError) {
            throw Linkage$.pass(caughtError);
        }
    }

    /**
     * Resolves NativeError.ReferenceError with type$3, cached in cell 39.
     */
    private static MethodHandle handle$35() {
        Linkage$ cell39 = Linkage$.cells.get(39);
        if (cell39 == null) {
            try {
                MethodHandle method = MethodHandles.lookup().findStatic(NativeError.class,
                        "ReferenceError", (MethodType) type$3());
                cell39 = Linkage$.keep(39, method, null);
            } catch (ReflectiveOperationException error) {
                cell39 = Linkage$.keep(39, null, Linkage$.failure(error));
            } catch (LinkageError error) {
                cell39 = Linkage$.keep(39, null, error);
            }
        }
        return (MethodHandle) cell39.get();
    }

    /**
     * Two-argument void site linked under "SyntaxError" in cell 40.
     */
    private static void site$4(Object arg0, Object arg1) {
        Linkage$ cell40 = Linkage$.cells.get(40);
        if (cell40 == null) {
            try {
                CallSite site = Linkage$.site((MethodHandle) handle$30(), MethodHandles.lookup(),
                        "SyntaxError", (MethodType) type$1());
                cell40 = Linkage$.keep(40, site, null);
            } catch (LinkageError error) {
                cell40 = Linkage$.keep(40, null, error);
            }
        }
        try {
            ((MethodHandle) ((CallSite) cell40.get()).getTarget()).invokeExact(arg0, arg1);
        } catch (Throwable caughtError) {
            throw Linkage$.pass(caughtError);
        }
    }

    /**
     * Resolves NativeError.SyntaxError with type$3, cached in cell 41.
     */
    private static MethodHandle handle$36() {
        Linkage$ cell41 = Linkage$.cells.get(41);
        if (cell41 == null) {
            try {
                MethodHandle method = MethodHandles.lookup().findStatic(NativeError.class,
                        "SyntaxError", (MethodType) type$3());
                cell41 = Linkage$.keep(41, method, null);
            } catch (ReflectiveOperationException error) {
                cell41 = Linkage$.keep(41, null, Linkage$.failure(error));
            } catch (LinkageError error) {
                cell41 = Linkage$.keep(41, null, error);
            }
        }
        return (MethodHandle) cell41.get();
    }

    /**
     * Two-argument void site linked under "TypeError" in cell 42.
     */
    private static void site$5(Object arg0, Object arg1) {
        Linkage$ cell42 = Linkage$.cells.get(42);
        if (cell42 == null) {
            try {
                CallSite site = Linkage$.site((MethodHandle) handle$30(), MethodHandles.lookup(),
                        "TypeError", (MethodType) type$1());
                cell42 = Linkage$.keep(42, site, null);
            } catch (LinkageError error) {
                cell42 = Linkage$.keep(42, null, error);
            }
        }
        try {
            ((MethodHandle) ((CallSite) cell42.get()).getTarget()).invokeExact(arg0, arg1);
        } catch (Throwable caughtError) {
            throw Linkage$.pass(caughtError);
        }
    }

    /**
     * Resolves NativeError.TypeError with type$3, cached in cell 43.
     */
    private static MethodHandle handle$37() {
        Linkage$ cell43 = Linkage$.cells.get(43);
        if (cell43 == null) {
            try {
                MethodHandle method = MethodHandles.lookup().findStatic(NativeError.class,
                        "TypeError", (MethodType) type$3());
                cell43 = Linkage$.keep(43, method, null);
            } catch (ReflectiveOperationException error) {
                cell43 = Linkage$.keep(43, null, Linkage$.failure(error));
            } catch (LinkageError error) {
                cell43 = Linkage$.keep(43, null, error);
            }
        }
        return (MethodHandle) cell43.get();
    }

    /**
     * Two-argument void site linked under "URIError" in cell 44.
     */
    private static void site$6(Object arg0, Object arg1) {
        Linkage$ cell44 = Linkage$.cells.get(44);
        if (cell44 == null) {
            try {
                CallSite site = Linkage$.site((MethodHandle) handle$30(), MethodHandles.lookup(),
                        "URIError", (MethodType) type$1());
                cell44 = Linkage$.keep(44, site, null);
            } catch (LinkageError error) {
                cell44 = Linkage$.keep(44, null, error);
            }
        }
        try {
            ((MethodHandle) ((CallSite) cell44.get()).getTarget()).invokeExact(arg0, arg1);
        } catch (Throwable caughtError) {
            throw Linkage$.pass(caughtError);
        }
    }

    /**
     * Resolves NativeError.URIError with type$3, cached in cell 45.
     */
    private static MethodHandle handle$38() {
        Linkage$ cell45 = Linkage$.cells.get(45);
        if (cell45 == null) {
            try {
                MethodHandle method = MethodHandles.lookup().findStatic(NativeError.class,
                        "URIError", (MethodType) type$3());
                cell45 = Linkage$.keep(45, method, null);
            } catch (ReflectiveOperationException error) {
                cell45 = Linkage$.keep(45, null, Linkage$.failure(error));
            } catch (LinkageError error) {
                cell45 = Linkage$.keep(45, null, error);
            }
        }
        return (MethodHandle) cell45.get();
    }

    /**
     * One-argument site returning Object, bootstrapped through handle$39 under the name "Object".
     * Cached in cell 46.
     */
    private static Object site$7(Object arg0) {
        Linkage$ cell46 = Linkage$.cells.get(46);
        if (cell46 == null) {
            try {
                CallSite site = Linkage$.site((MethodHandle) handle$39(), MethodHandles.lookup(),
                        "Object", (MethodType) type$0());
                cell46 = Linkage$.keep(46, site, null);
            } catch (LinkageError error) {
                cell46 = Linkage$.keep(46, null, error);
            }
        }
        try {
            // The target must be exactly (Object) returning Object, and its result is returned
            // unchanged.
            return ((MethodHandle) ((CallSite) cell46.get()).getTarget()).invokeExact(arg0);
        } catch (Throwable caughtError) {
            throw Linkage$.pass(caughtError);
        }
    }

    /**
     * Resolves Linker.bootstrapGetGlobal with type type$2. It is the bootstrap for every site here
     * named "Object" or "Error".
     */
    private static MethodHandle handle$39() {
        Linkage$ cell47 = Linkage$.cells.get(47);
        if (cell47 == null) {
            try {
                MethodHandle method = MethodHandles.lookup().findStatic(Linker.class,
                        "bootstrapGetGlobal", (MethodType) type$2());
                cell47 = Linkage$.keep(47, method, null);
            } catch (ReflectiveOperationException error) {
                cell47 = Linkage$.keep(47, null, Linkage$.failure(error));
            } catch (LinkageError error) {
                cell47 = Linkage$.keep(47, null, error);
            }
        }
        return (MethodHandle) cell47.get();
    }

    /**
     * Like site$7 but linked under "Error". It has its own cell 48, so it links separately from
     * the other "Error" sites even though the name is the same.
     */
    private static Object site$8(Object arg0) {
        Linkage$ cell48 = Linkage$.cells.get(48);
        if (cell48 == null) {
            try {
                CallSite site = Linkage$.site((MethodHandle) handle$39(), MethodHandles.lookup(),
                        "Error", (MethodType) type$0());
                cell48 = Linkage$.keep(48, site, null);
            } catch (LinkageError error) {
                cell48 = Linkage$.keep(48, null, error);
            }
        }
        try {
            return ((MethodHandle) ((CallSite) cell48.get()).getTarget()).invokeExact(arg0);
        } catch (Throwable caughtError) {
            throw Linkage$.pass(caughtError);
        }
    }

    /**
     * Four-argument site linked under "defineProperty" through handle$40. type$5 gives it (Object,
     * Object, Object, Object) returning Object.
     */
    private static Object site$9(Object arg0, Object arg1, Object arg2, Object arg3) {
        Linkage$ cell49 = Linkage$.cells.get(49);
        if (cell49 == null) {
            try {
                CallSite site = Linkage$.site((MethodHandle) handle$40(), MethodHandles.lookup(),
                        "defineProperty", (MethodType) type$5());
                cell49 = Linkage$.keep(49, site, null);
            } catch (LinkageError error) {
                cell49 = Linkage$.keep(49, null, error);
            }
        }
        try {
            // The four arguments and the Object result must line up with type$5 exactly. Adding or
            // dropping an argument here means changing type$5 as well.
            return ((MethodHandle) ((CallSite) cell49.get()).getTarget()).invokeExact(arg0, arg1, arg2, arg3);
        } catch (Throwable caughtError) {
            throw Linkage$.pass(caughtError);
        }
    }

    /**
     * Resolves Linker.bootstrapCall, the bootstrap for the "defineProperty" sites, cached in cell
     * 50.
     */
    private static MethodHandle handle$40() {
        Linkage$ cell50 = Linkage$.cells.get(50);
        if (cell50 == null) {
            try {
                MethodHandle method = MethodHandles.lookup().findStatic(Linker.class,
                        "bootstrapCall", (MethodType) type$2());
                cell50 = Linkage$.keep(50, method, null);
            } catch (ReflectiveOperationException error) {
                cell50 = Linkage$.keep(50, null, Linkage$.failure(error));
            } catch (LinkageError error) {
                cell50 = Linkage$.keep(50, null, error);
            }
        }
        return (MethodHandle) cell50.get();
    }

    /**
     * Four Object parameters and an Object result. site$9, site$12 and site$25 all depend on this
     * exact shape.
     */
    private static MethodType type$5() {
        Class<?>[] parameterTypes = { Object.class, Object.class, Object.class, Object.class };
        return MethodType.methodType(Object.class, parameterTypes);
    }

    /**
     * Another "Object" site, kept apart from site$7 and site$22 by its own cell 51.
     */
    private static Object site$10(Object arg0) {
        Linkage$ cell51 = Linkage$.cells.get(51);
        if (cell51 == null) {
            try {
                CallSite site = Linkage$.site((MethodHandle) handle$39(), MethodHandles.lookup(),
                        "Object", (MethodType) type$0());
                cell51 = Linkage$.keep(51, site, null);
            } catch (LinkageError error) {
                cell51 = Linkage$.keep(51, null, error);
            }
        }
        try {
            return ((MethodHandle) ((CallSite) cell51.get()).getTarget()).invokeExact(arg0);
        } catch (Throwable caughtError) {
            throw Linkage$.pass(caughtError);
        }
    }

    /**
     * "Error" site with its own cell 52.
     */
    private static Object site$11(Object arg0) {
        Linkage$ cell52 = Linkage$.cells.get(52);
        if (cell52 == null) {
            try {
                CallSite site = Linkage$.site((MethodHandle) handle$39(), MethodHandles.lookup(),
                        "Error", (MethodType) type$0());
                cell52 = Linkage$.keep(52, site, null);
            } catch (LinkageError error) {
                cell52 = Linkage$.keep(52, null, error);
            }
        }
        try {
            return ((MethodHandle) ((CallSite) cell52.get()).getTarget()).invokeExact(arg0);
        } catch (Throwable caughtError) {
            throw Linkage$.pass(caughtError);
        }
    }

    /**
     * Resolves NativeError.runScript$$$function with type type$6, cached in cell 53.
     */
    private static MethodHandle handle$41() {
        Linkage$ cell53 = Linkage$.cells.get(53);
        if (cell53 == null) {
            try {
                MethodHandle method = MethodHandles.lookup().findStatic(NativeError.class,
                        "runScript$$$function", (MethodType) type$6());
                cell53 = Linkage$.keep(53, method, null);
            } catch (ReflectiveOperationException error) {
                cell53 = Linkage$.keep(53, null, Linkage$.failure(error));
            } catch (LinkageError error) {
                cell53 = Linkage$.keep(53, null, error);
            }
        }
        return (MethodHandle) cell53.get();
    }

    /**
     * (Object, ScriptObject) returning Object. Each target method must declare its second
     * parameter as ScriptObject, because findStatic accepts no wider or narrower type.
     */
    private static MethodType type$6() {
        Class<?>[] parameterTypes = { Object.class, ScriptObject.class };
        return MethodType.methodType(Object.class, parameterTypes);
    }

    /**
     * "defineProperty" site with its own cell 54, linked independently of site$9 and site$25.
     */
    private static Object site$12(Object arg0, Object arg1, Object arg2, Object arg3) {
        Linkage$ cell54 = Linkage$.cells.get(54);
        if (cell54 == null) {
            try {
                CallSite site = Linkage$.site((MethodHandle) handle$40(), MethodHandles.lookup(),
                        "defineProperty", (MethodType) type$5());
                cell54 = Linkage$.keep(54, site, null);
            } catch (LinkageError error) {
                cell54 = Linkage$.keep(54, null, error);
            }
        }
        try {
            return ((MethodHandle) ((CallSite) cell54.get()).getTarget()).invokeExact(arg0, arg1, arg2, arg3);
        } catch (Throwable caughtError) {
            throw Linkage$.pass(caughtError);
        }
    }

    /**
     * Two-argument void site linked under "name" through handle$30, cached in cell 55.
     */
    private static void site$13(Object arg0, Object arg1) {
        Linkage$ cell55 = Linkage$.cells.get(55);
        if (cell55 == null) {
            try {
                CallSite site = Linkage$.site((MethodHandle) handle$30(), MethodHandles.lookup(),
                        "name", (MethodType) type$1());
                cell55 = Linkage$.keep(55, site, null);
            } catch (LinkageError error) {
                cell55 = Linkage$.keep(55, null, error);
            }
        }
        try {
            ((MethodHandle) ((CallSite) cell55.get()).getTarget()).invokeExact(arg0, arg1);
        } catch (Throwable caughtError) {
            throw Linkage$.pass(caughtError);
        }
    }

    /**
     * One-argument site returning Object, linked under "prototype" through handle$42. Cached in
     * cell 56.
     */
    private static Object site$14(Object arg0) {
        Linkage$ cell56 = Linkage$.cells.get(56);
        if (cell56 == null) {
            try {
                CallSite site = Linkage$.site((MethodHandle) handle$42(), MethodHandles.lookup(),
                        "prototype", (MethodType) type$0());
                cell56 = Linkage$.keep(56, site, null);
            } catch (LinkageError error) {
                cell56 = Linkage$.keep(56, null, error);
            }
        }
        try {
            return ((MethodHandle) ((CallSite) cell56.get()).getTarget()).invokeExact(arg0);
        } catch (Throwable caughtError) {
            throw Linkage$.pass(caughtError);
        }
    }

    /**
     * Resolves Linker.bootstrapGet, the bootstrap for every "prototype" site here, cached in cell
     * 57.
     */
    private static MethodHandle handle$42() {
        Linkage$ cell57 = Linkage$.cells.get(57);
        if (cell57 == null) {
            try {
                MethodHandle method = MethodHandles.lookup().findStatic(Linker.class,
                        "bootstrapGet", (MethodType) type$2());
                cell57 = Linkage$.keep(57, method, null);
            } catch (ReflectiveOperationException error) {
                cell57 = Linkage$.keep(57, null, Linkage$.failure(error));
            } catch (LinkageError error) {
                cell57 = Linkage$.keep(57, null, error);
            }
        }
        return (MethodHandle) cell57.get();
    }

    /**
     * "Error" site with its own cell 58.
     */
    private static Object site$15(Object arg0) {
        Linkage$ cell58 = Linkage$.cells.get(58);
        if (cell58 == null) {
            try {
                CallSite site = Linkage$.site((MethodHandle) handle$39(), MethodHandles.lookup(),
                        "Error", (MethodType) type$0());
                cell58 = Linkage$.keep(58, site, null);
            } catch (LinkageError error) {
                cell58 = Linkage$.keep(58, null, error);
            }
        }
        try {
            return ((MethodHandle) ((CallSite) cell58.get()).getTarget()).invokeExact(arg0);
        } catch (Throwable caughtError) {
            throw Linkage$.pass(caughtError);
        }
    }

    /**
     * Two-argument void site linked under "message" through handle$30, cached in cell 59.
     */
    private static void site$16(Object arg0, Object arg1) {
        Linkage$ cell59 = Linkage$.cells.get(59);
        if (cell59 == null) {
            try {
                CallSite site = Linkage$.site((MethodHandle) handle$30(), MethodHandles.lookup(),
                        "message", (MethodType) type$1());
                cell59 = Linkage$.keep(59, site, null);
            } catch (LinkageError error) {
                cell59 = Linkage$.keep(59, null, error);
            }
        }
        try {
            ((MethodHandle) ((CallSite) cell59.get()).getTarget()).invokeExact(arg0, arg1);
        } catch (Throwable caughtError) {
            throw Linkage$.pass(caughtError);
        }
    }

    /**
     * "prototype" site with its own cell 60.
     */
    private static Object site$17(Object arg0) {
        Linkage$ cell60 = Linkage$.cells.get(60);
        if (cell60 == null) {
            try {
                CallSite site = Linkage$.site((MethodHandle) handle$42(), MethodHandles.lookup(),
                        "prototype", (MethodType) type$0());
                cell60 = Linkage$.keep(60, site, null);
            } catch (LinkageError error) {
                cell60 = Linkage$.keep(60, null, error);
            }
        }
        try {
            return ((MethodHandle) ((CallSite) cell60.get()).getTarget()).invokeExact(arg0);
        } catch (Throwable caughtError) {
            throw Linkage$.pass(caughtError);
        }
    }

    /**
     * "Error" site with its own cell 61.
     */
    private static Object site$18(Object arg0) {
        Linkage$ cell61 = Linkage$.cells.get(61);
        if (cell61 == null) {
            try {
                CallSite site = Linkage$.site((MethodHandle) handle$39(), MethodHandles.lookup(),
                        "Error", (MethodType) type$0());
                cell61 = Linkage$.keep(61, site, null);
            } catch (LinkageError error) {
                cell61 = Linkage$.keep(61, null, error);
            }
        }
        try {
            return ((MethodHandle) ((CallSite) cell61.get()).getTarget()).invokeExact(arg0);
        } catch (Throwable caughtError) {
            throw Linkage$.pass(caughtError);
        }
    }

    /**
     * Linked under "toString" through handle$30. It therefore shares the (Object, Object) void
     * shape of the error-name sites rather than returning a value.
     */
    private static void site$19(Object arg0, Object arg1) {
        Linkage$ cell62 = Linkage$.cells.get(62);
        if (cell62 == null) {
            try {
                CallSite site = Linkage$.site((MethodHandle) handle$30(), MethodHandles.lookup(),
                        "toString", (MethodType) type$1());
                cell62 = Linkage$.keep(62, site, null);
            } catch (LinkageError error) {
                cell62 = Linkage$.keep(62, null, error);
            }
        }
        try {
            ((MethodHandle) ((CallSite) cell62.get()).getTarget()).invokeExact(arg0, arg1);
        } catch (Throwable caughtError) {
            throw Linkage$.pass(caughtError);
        }
    }

    /**
     * "prototype" site with its own cell 63.
     */
    private static Object site$20(Object arg0) {
        Linkage$ cell63 = Linkage$.cells.get(63);
        if (cell63 == null) {
            try {
                CallSite site = Linkage$.site((MethodHandle) handle$42(), MethodHandles.lookup(),
                        "prototype", (MethodType) type$0());
                cell63 = Linkage$.keep(63, site, null);
            } catch (LinkageError error) {
                cell63 = Linkage$.keep(63, null, error);
            }
        }
        try {
            return ((MethodHandle) ((CallSite) cell63.get()).getTarget()).invokeExact(arg0);
        } catch (Throwable caughtError) {
            throw Linkage$.pass(caughtError);
        }
    }

    /**
     * "Error" site with its own cell 64.
     */
    private static Object site$21(Object arg0) {
        Linkage$ cell64 = Linkage$.cells.get(64);
        if (cell64 == null) {
            try {
                CallSite site = Linkage$.site((MethodHandle) handle$39(), MethodHandles.lookup(),
                        "Error", (MethodType) type$0());
                cell64 = Linkage$.keep(64, site, null);
            } catch (LinkageError error) {
                cell64 = Linkage$.keep(64, null, error);
            }
        }
        try {
            return ((MethodHandle) ((CallSite) cell64.get()).getTarget()).invokeExact(arg0);
        } catch (Throwable caughtError) {
            throw Linkage$.pass(caughtError);
        }
    }

    /**
     * Resolves NativeError.$function$1 with type$6, cached in cell 65.
     */
    private static MethodHandle handle$43() {
        Linkage$ cell65 = Linkage$.cells.get(65);
        if (cell65 == null) {
            try {
                MethodHandle method = MethodHandles.lookup().findStatic(NativeError.class,
                        "$function$1", (MethodType) type$6());
                cell65 = Linkage$.keep(65, method, null);
            } catch (ReflectiveOperationException error) {
                cell65 = Linkage$.keep(65, null, Linkage$.failure(error));
            } catch (LinkageError error) {
                cell65 = Linkage$.keep(65, null, error);
            }
        }
        return (MethodHandle) cell65.get();
    }

    /**
     * "Object" site with its own cell 66.
     */
    private static Object site$22(Object arg0) {
        Linkage$ cell66 = Linkage$.cells.get(66);
        if (cell66 == null) {
            try {
                CallSite site = Linkage$.site((MethodHandle) handle$39(), MethodHandles.lookup(),
                        "Object", (MethodType) type$0());
                cell66 = Linkage$.keep(66, site, null);
            } catch (LinkageError error) {
                cell66 = Linkage$.keep(66, null, error);
            }
        }
        try {
            return ((MethodHandle) ((CallSite) cell66.get()).getTarget()).invokeExact(arg0);
        } catch (Throwable caughtError) {
            throw Linkage$.pass(caughtError);
        }
    }

    /**
     * "prototype" site with its own cell 67.
     */
    private static Object site$23(Object arg0) {
        Linkage$ cell67 = Linkage$.cells.get(67);
        if (cell67 == null) {
            try {
                CallSite site = Linkage$.site((MethodHandle) handle$42(), MethodHandles.lookup(),
                        "prototype", (MethodType) type$0());
                cell67 = Linkage$.keep(67, site, null);
            } catch (LinkageError error) {
                cell67 = Linkage$.keep(67, null, error);
            }
        }
        try {
            return ((MethodHandle) ((CallSite) cell67.get()).getTarget()).invokeExact(arg0);
        } catch (Throwable caughtError) {
            throw Linkage$.pass(caughtError);
        }
    }

    /**
     * "Error" site with its own cell 68.
     */
    private static Object site$24(Object arg0) {
        Linkage$ cell68 = Linkage$.cells.get(68);
        if (cell68 == null) {
            try {
                CallSite site = Linkage$.site((MethodHandle) handle$39(), MethodHandles.lookup(),
                        "Error", (MethodType) type$0());
                cell68 = Linkage$.keep(68, site, null);
            } catch (LinkageError error) {
                cell68 = Linkage$.keep(68, null, error);
            }
        }
        try {
            return ((MethodHandle) ((CallSite) cell68.get()).getTarget()).invokeExact(arg0);
        } catch (Throwable caughtError) {
            throw Linkage$.pass(caughtError);
        }
    }

    /**
     * Resolves NativeError.runScript$$$function$2 with type$6, cached in cell 69.
     */
    private static MethodHandle handle$44() {
        Linkage$ cell69 = Linkage$.cells.get(69);
        if (cell69 == null) {
            try {
                MethodHandle method = MethodHandles.lookup().findStatic(NativeError.class,
                        "runScript$$$function$2", (MethodType) type$6());
                cell69 = Linkage$.keep(69, method, null);
            } catch (ReflectiveOperationException error) {
                cell69 = Linkage$.keep(69, null, Linkage$.failure(error));
            } catch (LinkageError error) {
                cell69 = Linkage$.keep(69, null, error);
            }
        }
        return (MethodHandle) cell69.get();
    }

    /**
     * "defineProperty" site with its own cell 70. It uses the same four-Object shape from type$5.
     */
    private static Object site$25(Object arg0, Object arg1, Object arg2, Object arg3) {
        Linkage$ cell70 = Linkage$.cells.get(70);
        if (cell70 == null) {
            try {
                CallSite site = Linkage$.site((MethodHandle) handle$40(), MethodHandles.lookup(),
                        "defineProperty", (MethodType) type$5());
                cell70 = Linkage$.keep(70, site, null);
            } catch (LinkageError error) {
                cell70 = Linkage$.keep(70, null, error);
            }
        }
        try {
            return ((MethodHandle) ((CallSite) cell70.get()).getTarget()).invokeExact(arg0, arg1, arg2, arg3);
        } catch (Throwable caughtError) {
            throw Linkage$.pass(caughtError);
        }
    }

}
