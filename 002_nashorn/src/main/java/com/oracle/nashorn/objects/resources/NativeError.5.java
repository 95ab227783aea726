package com.oracle.nashorn.objects.resources;
import com.oracle.nashorn.objects.ScriptObject;

import java.lang.invoke.CallSite;
import java.lang.invoke.MethodHandles;

/**
 * Each site$ method owns exactly one cell index, and the index is always the method number plus
 * 46. For example, site$62 uses 108 and site$98 uses 144. That gives 37 methods covering 108 to
 * 144 with no gaps and no repeats. A new site needs a fresh index, because two methods sharing one
 * would read each other's linked site.
 */
public class NativeError extends ScriptObject {

    // Each site$ method links its call site on first use and caches the site, or the linkage error, by index.
    private static Object site$62(Object target) {
        // A non-null cell skips the link step entirely, so the name and type passed below only
        // take effect on the first call for index 108.
        Linkage$ linkage = Linkage$.cells.get(108);
        if (linkage == null) {
            try {
                // MethodHandles.lookup() carries NativeError's own access rights. Moving this call
                // into a helper in another class would change what the linked target may reach.
                linkage = Linkage$.keep(108, Linkage$.site(handle$42(), MethodHandles.lookup(), "prototype", type$0()), null);
            } catch (LinkageError e) {
                // Only LinkageError is kept here. Any other exception from site() leaves the
                // method before keep runs, so this method stores nothing for 108 and a later call
                // tries to link again.
                linkage = Linkage$.keep(108, null, e);
            }
        }
        // get() sits inside this try, so whatever it throws is handed to pass in the same way as a
        // failure of the target.
        try {
            // invokeExact compares the call's own descriptor with the target type and does no
            // conversion; here that descriptor is (Object)Object. Removing the (Object) cast or
            // changing the parameter from Object still compiles, but the call then fails at run
            // time with WrongMethodTypeException.
            return (Object)((CallSite)linkage.get()).getTarget().invokeExact(target);
        } catch (Throwable t) {
            // invokeExact declares Throwable, which is why the catch is this broad. pass must
            // return an unchecked type for this to compile, since the method declares no checked
            // exceptions. The throw also tells the compiler the method cannot fall through without
            // a value.
            throw Linkage$.pass(t);
        }
    }

    /**
     * This has the same shape as site$71, site$72, site$73 and site$87: one Object in, Object out,
     * handle$39 and type$0. Only the name string differs, and each keeps its own index, so each is
     * linked on its own.
     */
    private static Object site$63(Object from$0) {
        Linkage$ linkage = Linkage$.cells.get(109);
        if (linkage == null) {
            try {
                linkage = Linkage$.keep(109, Linkage$.site(handle$39(), MethodHandles.lookup(), "ReferenceError", type$0()), null);
            } catch (LinkageError e) {
                linkage = Linkage$.keep(109, null, e);
            }
        }
        try {
            return (Object)((CallSite)linkage.get()).getTarget().invokeExact(from$0);
        } catch (Throwable t) {
            throw Linkage$.pass(t);
        }
    }

    /**
     * Nothing uses the result, so the call's descriptor returns void. Assigning or casting the
     * result would change the descriptor and break the exact match with the linked target.
     */
    private static void site$64(Object to$0, Object from$1) {
        Linkage$ linkage = Linkage$.cells.get(110);
        if (linkage == null) {
            try {
                linkage = Linkage$.keep(110, Linkage$.site(handle$30(), MethodHandles.lookup(), "message", type$1()), null);
            } catch (LinkageError e) {
                linkage = Linkage$.keep(110, null, e);
            }
        }
        try {
            ((CallSite)linkage.get()).getTarget().invokeExact(to$0, from$1);
        } catch (Throwable t) {
            throw Linkage$.pass(t);
        }
    }

    /**
     * "prototype" is linked again under 111 rather than sharing site$62's cell at 108. Each
     * calling place keeps a site of its own, and a link failure is kept only for that one index.
     */
    private static Object site$65(Object target) {
        Linkage$ linkage = Linkage$.cells.get(111);
        if (linkage == null) {
            try {
                linkage = Linkage$.keep(111, Linkage$.site(handle$42(), MethodHandles.lookup(), "prototype", type$0()), null);
            } catch (LinkageError e) {
                linkage = Linkage$.keep(111, null, e);
            }
        }
        try {
            return (Object)((CallSite)linkage.get()).getTarget().invokeExact(target);
        } catch (Throwable t) {
            throw Linkage$.pass(t);
        }
    }

    private static Object site$66(Object from$0) {
        Linkage$ linkage = Linkage$.cells.get(112);
        if (linkage == null) {
            try {
                linkage = Linkage$.keep(112, Linkage$.site(handle$39(), MethodHandles.lookup(), "ReferenceError", type$0()), null);
            } catch (LinkageError e) {
                linkage = Linkage$.keep(112, null, e);
            }
        }
        try {
            return (Object)((CallSite)linkage.get()).getTarget().invokeExact(from$0);
        } catch (Throwable t) {
            throw Linkage$.pass(t);
        }
    }

    /**
     * This has the same two-argument void shape as site$64, with "__proto__" as the name. Argument
     * order is to$0 first and from$1 second, and it must match the order used by type$1 when
     * linking.
     */
    private static void site$67(Object to$0, Object from$1) {
        Linkage$ linkage = Linkage$.cells.get(113);
        if (linkage == null) {
            try {
                linkage = Linkage$.keep(113, Linkage$.site(handle$30(), MethodHandles.lookup(), "__proto__", type$1()), null);
            } catch (LinkageError e) {
                linkage = Linkage$.keep(113, null, e);
            }
        }
        try {
            ((CallSite)linkage.get()).getTarget().invokeExact(to$0, from$1);
        } catch (Throwable t) {
            throw Linkage$.pass(t);
        }
    }

    private static Object site$68(Object target) {
        Linkage$ linkage = Linkage$.cells.get(114);
        if (linkage == null) {
            try {
                linkage = Linkage$.keep(114, Linkage$.site(handle$42(), MethodHandles.lookup(), "prototype", type$0()), null);
            } catch (LinkageError e) {
                linkage = Linkage$.keep(114, null, e);
            }
        }
        try {
            return (Object)((CallSite)linkage.get()).getTarget().invokeExact(target);
        } catch (Throwable t) {
            throw Linkage$.pass(t);
        }
    }

    private static Object site$69(Object from$0) {
        Linkage$ linkage = Linkage$.cells.get(115);
        if (linkage == null) {
            try {
                linkage = Linkage$.keep(115, Linkage$.site(handle$39(), MethodHandles.lookup(), "ReferenceError", type$0()), null);
            } catch (LinkageError e) {
                linkage = Linkage$.keep(115, null, e);
            }
        }
        try {
            return (Object)((CallSite)linkage.get()).getTarget().invokeExact(from$0);
        } catch (Throwable t) {
            throw Linkage$.pass(t);
        }
    }

    private static Object site$70(Object target) {
        Linkage$ linkage = Linkage$.cells.get(116);
        if (linkage == null) {
            try {
                linkage = Linkage$.keep(116, Linkage$.site(handle$42(), MethodHandles.lookup(), "prototype", type$0()), null);
            } catch (LinkageError e) {
                linkage = Linkage$.keep(116, null, e);
            }
        }
        try {
            return (Object)((CallSite)linkage.get()).getTarget().invokeExact(target);
        } catch (Throwable t) {
            throw Linkage$.pass(t);
        }
    }

    private static Object site$71(Object from$0) {
        Linkage$ linkage = Linkage$.cells.get(117);
        if (linkage == null) {
            try {
                linkage = Linkage$.keep(117, Linkage$.site(handle$39(), MethodHandles.lookup(), "Error", type$0()), null);
            } catch (LinkageError e) {
                linkage = Linkage$.keep(117, null, e);
            }
        }
        try {
            return (Object)((CallSite)linkage.get()).getTarget().invokeExact(from$0);
        } catch (Throwable t) {
            throw Linkage$.pass(t);
        }
    }

    private static Object site$72(Object from$0) {
        Linkage$ linkage = Linkage$.cells.get(118);
        if (linkage == null) {
            try {
                linkage = Linkage$.keep(118, Linkage$.site(handle$39(), MethodHandles.lookup(), "Object", type$0()), null);
            } catch (LinkageError e) {
                linkage = Linkage$.keep(118, null, e);
            }
        }
        try {
            return (Object)((CallSite)linkage.get()).getTarget().invokeExact(from$0);
        } catch (Throwable t) {
            throw Linkage$.pass(t);
        }
    }

    private static Object site$73(Object from$0) {
        Linkage$ linkage = Linkage$.cells.get(119);
        if (linkage == null) {
            try {
                linkage = Linkage$.keep(119, Linkage$.site(handle$39(), MethodHandles.lookup(), "SyntaxError", type$0()), null);
            } catch (LinkageError e) {
                linkage = Linkage$.keep(119, null, e);
            }
        }
        try {
            return (Object)((CallSite)linkage.get()).getTarget().invokeExact(from$0);
        } catch (Throwable t) {
            throw Linkage$.pass(t);
        }
    }

    /**
     * Four Objects go in and the result is cast to Object, so the descriptor is
     * (Object,Object,Object,Object)Object. Reordering target, key, data and flag would still
     * compile, but the target would receive them in the wrong positions.
     */
    private static Object site$74(Object target, Object key, Object data, Object flag) {
        Linkage$ linkage = Linkage$.cells.get(120);
        if (linkage == null) {
            try {
                linkage = Linkage$.keep(120, Linkage$.site(handle$40(), MethodHandles.lookup(), "defineProperty", type$5()), null);
            } catch (LinkageError e) {
                linkage = Linkage$.keep(120, null, e);
            }
        }
        try {
            // The argument count here must equal the parameter count of the type given at link
            // time. invokeExact will not drop or pad arguments.
            return (Object)((CallSite)linkage.get()).getTarget().invokeExact(target, key, data, flag);
        } catch (Throwable t) {
            throw Linkage$.pass(t);
        }
    }

    /**
     * "name" is set through handle$30 and type$1, as "message" and "__proto__" are. Only the name
     * string and the index 121 tell these sites apart.
     */
    private static void site$75(Object to$0, Object from$1) {
        Linkage$ linkage = Linkage$.cells.get(121);
        if (linkage == null) {
            try {
                linkage = Linkage$.keep(121, Linkage$.site(handle$30(), MethodHandles.lookup(), "name", type$1()), null);
            } catch (LinkageError e) {
                linkage = Linkage$.keep(121, null, e);
            }
        }
        try {
            ((CallSite)linkage.get()).getTarget().invokeExact(to$0, from$1);
        } catch (Throwable t) {
            throw Linkage$.pass(t);
        }
    }

    private static Object site$76(Object target) {
        Linkage$ linkage = Linkage$.cells.get(122);
        if (linkage == null) {
            try {
                linkage = Linkage$.keep(122, Linkage$.site(handle$42(), MethodHandles.lookup(), "prototype", type$0()), null);
            } catch (LinkageError e) {
                linkage = Linkage$.keep(122, null, e);
            }
        }
        try {
            return (Object)((CallSite)linkage.get()).getTarget().invokeExact(target);
        } catch (Throwable t) {
            throw Linkage$.pass(t);
        }
    }

    private static Object site$77(Object from$0) {
        Linkage$ linkage = Linkage$.cells.get(123);
        if (linkage == null) {
            try {
                linkage = Linkage$.keep(123, Linkage$.site(handle$39(), MethodHandles.lookup(), "SyntaxError", type$0()), null);
            } catch (LinkageError e) {
                linkage = Linkage$.keep(123, null, e);
            }
        }
        try {
            return (Object)((CallSite)linkage.get()).getTarget().invokeExact(from$0);
        } catch (Throwable t) {
            throw Linkage$.pass(t);
        }
    }

    private static void site$78(Object to$0, Object from$1) {
        Linkage$ linkage = Linkage$.cells.get(124);
        if (linkage == null) {
            try {
                linkage = Linkage$.keep(124, Linkage$.site(handle$30(), MethodHandles.lookup(), "message", type$1()), null);
            } catch (LinkageError e) {
                linkage = Linkage$.keep(124, null, e);
            }
        }
        try {
            ((CallSite)linkage.get()).getTarget().invokeExact(to$0, from$1);
        } catch (Throwable t) {
            throw Linkage$.pass(t);
        }
    }

    private static Object site$79(Object target) {
        Linkage$ linkage = Linkage$.cells.get(125);
        if (linkage == null) {
            try {
                linkage = Linkage$.keep(125, Linkage$.site(handle$42(), MethodHandles.lookup(), "prototype", type$0()), null);
            } catch (LinkageError e) {
                linkage = Linkage$.keep(125, null, e);
            }
        }
        try {
            return (Object)((CallSite)linkage.get()).getTarget().invokeExact(target);
        } catch (Throwable t) {
            throw Linkage$.pass(t);
        }
    }

    private static Object site$80(Object from$0) {
        Linkage$ linkage = Linkage$.cells.get(126);
        if (linkage == null) {
            try {
                linkage = Linkage$.keep(126, Linkage$.site(handle$39(), MethodHandles.lookup(), "SyntaxError", type$0()), null);
            } catch (LinkageError e) {
                linkage = Linkage$.keep(126, null, e);
            }
        }
        try {
            return (Object)((CallSite)linkage.get()).getTarget().invokeExact(from$0);
        } catch (Throwable t) {
            throw Linkage$.pass(t);
        }
    }

    private static void site$81(Object to$0, Object from$1) {
        Linkage$ linkage = Linkage$.cells.get(127);
        if (linkage == null) {
            try {
                linkage = Linkage$.keep(127, Linkage$.site(handle$30(), MethodHandles.lookup(), "__proto__", type$1()), null);
            } catch (LinkageError e) {
                linkage = Linkage$.keep(127, null, e);
            }
        }
        try {
            ((CallSite)linkage.get()).getTarget().invokeExact(to$0, from$1);
        } catch (Throwable t) {
            throw Linkage$.pass(t);
        }
    }

    private static Object site$82(Object target) {
        Linkage$ linkage = Linkage$.cells.get(128);
        if (linkage == null) {
            try {
                linkage = Linkage$.keep(128, Linkage$.site(handle$42(), MethodHandles.lookup(), "prototype", type$0()), null);
            } catch (LinkageError e) {
                linkage = Linkage$.keep(128, null, e);
            }
        }
        try {
            return (Object)((CallSite)linkage.get()).getTarget().invokeExact(target);
        } catch (Throwable t) {
            throw Linkage$.pass(t);
        }
    }

    private static Object site$83(Object from$0) {
        Linkage$ linkage = Linkage$.cells.get(129);
        if (linkage == null) {
            try {
                linkage = Linkage$.keep(129, Linkage$.site(handle$39(), MethodHandles.lookup(), "SyntaxError", type$0()), null);
            } catch (LinkageError e) {
                linkage = Linkage$.keep(129, null, e);
            }
        }
        try {
            return (Object)((CallSite)linkage.get()).getTarget().invokeExact(from$0);
        } catch (Throwable t) {
            throw Linkage$.pass(t);
        }
    }

    private static Object site$84(Object target) {
        Linkage$ linkage = Linkage$.cells.get(130);
        if (linkage == null) {
            try {
                linkage = Linkage$.keep(130, Linkage$.site(handle$42(), MethodHandles.lookup(), "prototype", type$0()), null);
            } catch (LinkageError e) {
                linkage = Linkage$.keep(130, null, e);
            }
        }
        try {
            return (Object)((CallSite)linkage.get()).getTarget().invokeExact(target);
        } catch (Throwable t) {
            throw Linkage$.pass(t);
        }
    }

    private static Object site$85(Object from$0) {
        Linkage$ linkage = Linkage$.cells.get(131);
        if (linkage == null) {
            try {
                linkage = Linkage$.keep(131, Linkage$.site(handle$39(), MethodHandles.lookup(), "Error", type$0()), null);
            } catch (LinkageError e) {
                linkage = Linkage$.keep(131, null, e);
            }
        }
        try {
            return (Object)((CallSite)linkage.get()).getTarget().invokeExact(from$0);
        } catch (Throwable t) {
            throw Linkage$.pass(t);
        }
    }

    private static Object site$86(Object from$0) {
        Linkage$ linkage = Linkage$.cells.get(132);
        if (linkage == null) {
            try {
                linkage = Linkage$.keep(132, Linkage$.site(handle$39(), MethodHandles.lookup(), "Object", type$0()), null);
            } catch (LinkageError e) {
                linkage = Linkage$.keep(132, null, e);
            }
        }
        try {
            return (Object)((CallSite)linkage.get()).getTarget().invokeExact(from$0);
        } catch (Throwable t) {
            throw Linkage$.pass(t);
        }
    }

    private static Object site$87(Object from$0) {
        Linkage$ linkage = Linkage$.cells.get(133);
        if (linkage == null) {
            try {
                linkage = Linkage$.keep(133, Linkage$.site(handle$39(), MethodHandles.lookup(), "TypeError", type$0()), null);
            } catch (LinkageError e) {
                linkage = Linkage$.keep(133, null, e);
            }
        }
        try {
            return (Object)((CallSite)linkage.get()).getTarget().invokeExact(from$0);
        } catch (Throwable t) {
            throw Linkage$.pass(t);
        }
    }

    /**
     * This defineProperty site repeats site$74 under its own index, 134 instead of 120. Merging
     * the two would make them share one cached site and one kept error.
     */
    private static Object site$88(Object target, Object key, Object data, Object flag) {
        Linkage$ linkage = Linkage$.cells.get(134);
        if (linkage == null) {
            try {
                linkage = Linkage$.keep(134, Linkage$.site(handle$40(), MethodHandles.lookup(), "defineProperty", type$5()), null);
            } catch (LinkageError e) {
                linkage = Linkage$.keep(134, null, e);
            }
        }
        try {
            return (Object)((CallSite)linkage.get()).getTarget().invokeExact(target, key, data, flag);
        } catch (Throwable t) {
            throw Linkage$.pass(t);
        }
    }

    /**
     * This repeats site$75 ("name") under index 135. The two cells are filled independently, so
     * one may be linked while the other still is not.
     */
    private static void site$89(Object to$0, Object from$1) {
        Linkage$ linkage = Linkage$.cells.get(135);
        if (linkage == null) {
            try {
                linkage = Linkage$.keep(135, Linkage$.site(handle$30(), MethodHandles.lookup(), "name", type$1()), null);
            } catch (LinkageError e) {
                linkage = Linkage$.keep(135, null, e);
            }
        }
        try {
            ((CallSite)linkage.get()).getTarget().invokeExact(to$0, from$1);
        } catch (Throwable t) {
            throw Linkage$.pass(t);
        }
    }

    private static Object site$90(Object target) {
        Linkage$ linkage = Linkage$.cells.get(136);
        if (linkage == null) {
            try {
                linkage = Linkage$.keep(136, Linkage$.site(handle$42(), MethodHandles.lookup(), "prototype", type$0()), null);
            } catch (LinkageError e) {
                linkage = Linkage$.keep(136, null, e);
            }
        }
        try {
            return (Object)((CallSite)linkage.get()).getTarget().invokeExact(target);
        } catch (Throwable t) {
            throw Linkage$.pass(t);
        }
    }

    private static Object site$91(Object from$0) {
        Linkage$ linkage = Linkage$.cells.get(137);
        if (linkage == null) {
            try {
                linkage = Linkage$.keep(137, Linkage$.site(handle$39(), MethodHandles.lookup(), "TypeError", type$0()), null);
            } catch (LinkageError e) {
                linkage = Linkage$.keep(137, null, e);
            }
        }
        try {
            return (Object)((CallSite)linkage.get()).getTarget().invokeExact(from$0);
        } catch (Throwable t) {
            throw Linkage$.pass(t);
        }
    }

    private static void site$92(Object to$0, Object from$1) {
        Linkage$ linkage = Linkage$.cells.get(138);
        if (linkage == null) {
            try {
                linkage = Linkage$.keep(138, Linkage$.site(handle$30(), MethodHandles.lookup(), "message", type$1()), null);
            } catch (LinkageError e) {
                linkage = Linkage$.keep(138, null, e);
            }
        }
        try {
            ((CallSite)linkage.get()).getTarget().invokeExact(to$0, from$1);
        } catch (Throwable t) {
            throw Linkage$.pass(t);
        }
    }

    private static Object site$93(Object target) {
        Linkage$ linkage = Linkage$.cells.get(139);
        if (linkage == null) {
            try {
                linkage = Linkage$.keep(139, Linkage$.site(handle$42(), MethodHandles.lookup(), "prototype", type$0()), null);
            } catch (LinkageError e) {
                linkage = Linkage$.keep(139, null, e);
            }
        }
        try {
            return (Object)((CallSite)linkage.get()).getTarget().invokeExact(target);
        } catch (Throwable t) {
            throw Linkage$.pass(t);
        }
    }

    private static Object site$94(Object from$0) {
        Linkage$ linkage = Linkage$.cells.get(140);
        if (linkage == null) {
            try {
                linkage = Linkage$.keep(140, Linkage$.site(handle$39(), MethodHandles.lookup(), "TypeError", type$0()), null);
            } catch (LinkageError e) {
                linkage = Linkage$.keep(140, null, e);
            }
        }
        try {
            return (Object)((CallSite)linkage.get()).getTarget().invokeExact(from$0);
        } catch (Throwable t) {
            throw Linkage$.pass(t);
        }
    }

    /**
     * This repeats the "__proto__" site of site$67 and site$81 under index 141. Each of the three
     * keeps its own cached result.
     */
    private static void site$95(Object to$0, Object from$1) {
        Linkage$ linkage = Linkage$.cells.get(141);
        if (linkage == null) {
            try {
                linkage = Linkage$.keep(141, Linkage$.site(handle$30(), MethodHandles.lookup(), "__proto__", type$1()), null);
            } catch (LinkageError e) {
                linkage = Linkage$.keep(141, null, e);
            }
        }
        try {
            ((CallSite)linkage.get()).getTarget().invokeExact(to$0, from$1);
        } catch (Throwable t) {
            throw Linkage$.pass(t);
        }
    }

    private static Object site$96(Object target) {
        Linkage$ linkage = Linkage$.cells.get(142);
        if (linkage == null) {
            try {
                linkage = Linkage$.keep(142, Linkage$.site(handle$42(), MethodHandles.lookup(), "prototype", type$0()), null);
            } catch (LinkageError e) {
                linkage = Linkage$.keep(142, null, e);
            }
        }
        try {
            return (Object)((CallSite)linkage.get()).getTarget().invokeExact(target);
        } catch (Throwable t) {
            throw Linkage$.pass(t);
        }
    }

    private static Object site$97(Object from$0) {
        Linkage$ linkage = Linkage$.cells.get(143);
        if (linkage == null) {
            try {
                linkage = Linkage$.keep(143, Linkage$.site(handle$39(), MethodHandles.lookup(), "TypeError", type$0()), null);
            } catch (LinkageError e) {
                linkage = Linkage$.keep(143, null, e);
            }
        }
        try {
            return (Object)((CallSite)linkage.get()).getTarget().invokeExact(from$0);
        } catch (Throwable t) {
            throw Linkage$.pass(t);
        }
    }

    /**
     * site$98 is the last method and holds the highest index, 144 (98 + 46). The next site added
     * would take 145.
     */
    private static Object site$98(Object target) {
        Linkage$ linkage = Linkage$.cells.get(144);
        if (linkage == null) {
            try {
                linkage = Linkage$.keep(144, Linkage$.site(handle$42(), MethodHandles.lookup(), "prototype", type$0()), null);
            } catch (LinkageError e) {
                linkage = Linkage$.keep(144, null, e);
            }
        }
        try {
            return (Object)((CallSite)linkage.get()).getTarget().invokeExact(target);
        } catch (Throwable t) {
            throw Linkage$.pass(t);
        }
    }
}
