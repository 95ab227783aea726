package com.oracle.nashorn.objects.resources;

import com.oracle.nashorn.objects.ScriptObject;
import com.oracle.nashorn.runtime.Linker;

import java.lang.invoke.CallSite;
import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;

/**
 * NativeError holds one private static wrapper per dynamic call site. Each wrapper links its site
 * on first use and keeps the result, or the LinkageError, in its own slot of Linkage$.cells, keyed
 * by a fixed integer from 181 to 217 here. Slot 200 holds a bootstrap handle rather than a site,
 * so the site numbering skips it.
 */
public class NativeError extends ScriptObject {

    /**
     * This is the pattern every wrapper below follows. The wrappers differ only in slot, bootstrap
     * handle, name and type. The slot passed to get and to both keep calls must be the same
     * number, or the wrapper never finds what it stored.
     */
    private static Object site$135(Object arg0) {
    Linkage$ linkage = Linkage$.cells.get(181);
    // A null slot means not linked yet. Nothing here stops two threads from both seeing null and
    // both running the bootstrap.
    if (linkage == null) {
      // A LinkageError from linking is kept in the slot in place of a site rather than thrown at
      // this point, so the error travels with the slot.
      try { linkage = Linkage$.keep(181, Linkage$.site(handle$42(), MethodHandles.lookup(), "Thread", type$0()), null); } catch (final LinkageError ex) { linkage = Linkage$.keep(181, null, ex); }
    }

    // invokeExact needs the static types of this call to match type$0 exactly: one Object in,
    // Object out. Dropping the (Object) cast or changing arg0's type fails at run time with
    // WrongMethodTypeException. Any Throwable from the target, checked or not, is routed through
    // Linkage$.pass and rethrown.
    try { return (Object) ((CallSite)linkage.get()).getTarget().invokeExact(arg0); } catch (final Throwable ex) { throw Linkage$.pass(ex); }
    }

    private static Object site$136(Object arg0) {
    Linkage$ linkage = Linkage$.cells.get(182);
    if (linkage == null) {
      try { linkage = Linkage$.keep(182, Linkage$.site(handle$42(), MethodHandles.lookup(), "lang", type$0()), null); } catch (final LinkageError ex) { linkage = Linkage$.keep(182, null, ex); }
    }

    try { return (Object) ((CallSite)linkage.get()).getTarget().invokeExact(arg0); } catch (final Throwable ex) { throw Linkage$.pass(ex); }
    }

    private static Object site$137(Object arg0) {
    Linkage$ linkage = Linkage$.cells.get(183);
    if (linkage == null) {
      // "java" is linked through handle$39, while the neighbouring "lang" and "Thread" sites use
      // handle$42. The "undefined" and "EvalError" sites also use handle$39. Keep each name with
      // its handle when editing.
      try { linkage = Linkage$.keep(183, Linkage$.site(handle$39(), MethodHandles.lookup(), "java", type$0()), null); } catch (final LinkageError ex) { linkage = Linkage$.keep(183, null, ex); }
    }

    try { return (Object) ((CallSite)linkage.get()).getTarget().invokeExact(arg0); } catch (final Throwable ex) { throw Linkage$.pass(ex); }
    }

    private static Object site$138(Object arg0) {
    Linkage$ linkage = Linkage$.cells.get(184);
    if (linkage == null) {
      try { linkage = Linkage$.keep(184, Linkage$.site(handle$42(), MethodHandles.lookup(), "name", type$0()), null); } catch (final LinkageError ex) { linkage = Linkage$.keep(184, null, ex); }
    }

    try { return (Object) ((CallSite)linkage.get()).getTarget().invokeExact(arg0); } catch (final Throwable ex) { throw Linkage$.pass(ex); }
    }

    private static Object site$139(Object arg0) {
    Linkage$ linkage = Linkage$.cells.get(185);
    if (linkage == null) {
      try { linkage = Linkage$.keep(185, Linkage$.site(handle$39(), MethodHandles.lookup(), "undefined", type$0()), null); } catch (final LinkageError ex) { linkage = Linkage$.keep(185, null, ex); }
    }

    try { return (Object) ((CallSite)linkage.get()).getTarget().invokeExact(arg0); } catch (final Throwable ex) { throw Linkage$.pass(ex); }
    }

    private static Object site$140(Object arg0, Object arg1) {
    Linkage$ linkage = Linkage$.cells.get(186);
    if (linkage == null) {
      // Two-argument sites use handle$40 with type$7, and the call below passes two Objects. A
      // change of arity has to change the type and the invokeExact call together.
      try { linkage = Linkage$.keep(186, Linkage$.site(handle$40(), MethodHandles.lookup(), "String", type$7()), null); } catch (final LinkageError ex) { linkage = Linkage$.keep(186, null, ex); }
    }

    try { return (Object) ((CallSite)linkage.get()).getTarget().invokeExact(arg0, arg1); } catch (final Throwable ex) { throw Linkage$.pass(ex); }
    }

    private static Object site$141(Object arg0) {
    Linkage$ linkage = Linkage$.cells.get(187);
    if (linkage == null) {
      try { linkage = Linkage$.keep(187, Linkage$.site(handle$42(), MethodHandles.lookup(), "name", type$0()), null); } catch (final LinkageError ex) { linkage = Linkage$.keep(187, null, ex); }
    }

    try { return (Object) ((CallSite)linkage.get()).getTarget().invokeExact(arg0); } catch (final Throwable ex) { throw Linkage$.pass(ex); }
    }

    private static Object site$142(Object arg0) {
    Linkage$ linkage = Linkage$.cells.get(188);
    if (linkage == null) {
      try { linkage = Linkage$.keep(188, Linkage$.site(handle$42(), MethodHandles.lookup(), "message", type$0()), null); } catch (final LinkageError ex) { linkage = Linkage$.keep(188, null, ex); }
    }

    try { return (Object) ((CallSite)linkage.get()).getTarget().invokeExact(arg0); } catch (final Throwable ex) { throw Linkage$.pass(ex); }
    }

    private static Object site$143(Object arg0) {
    Linkage$ linkage = Linkage$.cells.get(189);
    if (linkage == null) {
      try { linkage = Linkage$.keep(189, Linkage$.site(handle$39(), MethodHandles.lookup(), "undefined", type$0()), null); } catch (final LinkageError ex) { linkage = Linkage$.keep(189, null, ex); }
    }

    try { return (Object) ((CallSite)linkage.get()).getTarget().invokeExact(arg0); } catch (final Throwable ex) { throw Linkage$.pass(ex); }
    }

    private static Object site$144(Object arg0, Object arg1) {
    Linkage$ linkage = Linkage$.cells.get(190);
    if (linkage == null) {
      try { linkage = Linkage$.keep(190, Linkage$.site(handle$40(), MethodHandles.lookup(), "String", type$7()), null); } catch (final LinkageError ex) { linkage = Linkage$.keep(190, null, ex); }
    }

    try { return (Object) ((CallSite)linkage.get()).getTarget().invokeExact(arg0, arg1); } catch (final Throwable ex) { throw Linkage$.pass(ex); }
    }

    private static Object site$145(Object arg0) {
    Linkage$ linkage = Linkage$.cells.get(191);
    if (linkage == null) {
      // "nashornException" appears in several wrappers, in slots 191, 196, 204 and 209. Each one
      // is a separate call site with its own slot and cache, even though name, handle and type are
      // the same.
      try { linkage = Linkage$.keep(191, Linkage$.site(handle$42(), MethodHandles.lookup(), "nashornException", type$0()), null); } catch (final LinkageError ex) { linkage = Linkage$.keep(191, null, ex); }
    }

    try { return (Object) ((CallSite)linkage.get()).getTarget().invokeExact(arg0); } catch (final Throwable ex) { throw Linkage$.pass(ex); }
    }

    private static Object site$146(Object arg0) {
    Linkage$ linkage = Linkage$.cells.get(192);
    if (linkage == null) {
      try { linkage = Linkage$.keep(192, Linkage$.site(handle$42(), MethodHandles.lookup(), "Throwable", type$0()), null); } catch (final LinkageError ex) { linkage = Linkage$.keep(192, null, ex); }
    }

    try { return (Object) ((CallSite)linkage.get()).getTarget().invokeExact(arg0); } catch (final Throwable ex) { throw Linkage$.pass(ex); }
    }

    private static Object site$147(Object arg0) {
    Linkage$ linkage = Linkage$.cells.get(193);
    if (linkage == null) {
      try { linkage = Linkage$.keep(193, Linkage$.site(handle$42(), MethodHandles.lookup(), "lang", type$0()), null); } catch (final LinkageError ex) { linkage = Linkage$.keep(193, null, ex); }
    }

    try { return (Object) ((CallSite)linkage.get()).getTarget().invokeExact(arg0); } catch (final Throwable ex) { throw Linkage$.pass(ex); }
    }

    private static Object site$148(Object arg0) {
    Linkage$ linkage = Linkage$.cells.get(194);
    if (linkage == null) {
      try { linkage = Linkage$.keep(194, Linkage$.site(handle$39(), MethodHandles.lookup(), "java", type$0()), null); } catch (final LinkageError ex) { linkage = Linkage$.keep(194, null, ex); }
    }

    try { return (Object) ((CallSite)linkage.get()).getTarget().invokeExact(arg0); } catch (final Throwable ex) { throw Linkage$.pass(ex); }
    }

    private static Object site$149(Object arg0) {
    Linkage$ linkage = Linkage$.cells.get(195);
    if (linkage == null) {
      try { linkage = Linkage$.keep(195, Linkage$.site(handle$40(), MethodHandles.lookup(), "getStackTrace", type$0()), null); } catch (final LinkageError ex) { linkage = Linkage$.keep(195, null, ex); }
    }

    try { return (Object) ((CallSite)linkage.get()).getTarget().invokeExact(arg0); } catch (final Throwable ex) { throw Linkage$.pass(ex); }
    }

    private static Object site$150(Object arg0) {
    Linkage$ linkage = Linkage$.cells.get(196);
    if (linkage == null) {
      try { linkage = Linkage$.keep(196, Linkage$.site(handle$42(), MethodHandles.lookup(), "nashornException", type$0()), null); } catch (final LinkageError ex) { linkage = Linkage$.keep(196, null, ex); }
    }

    try { return (Object) ((CallSite)linkage.get()).getTarget().invokeExact(arg0); } catch (final Throwable ex) { throw Linkage$.pass(ex); }
    }

    private static Object site$151(Object arg0) {
    Linkage$ linkage = Linkage$.cells.get(197);
    if (linkage == null) {
      try { linkage = Linkage$.keep(197, Linkage$.site(handle$42(), MethodHandles.lookup(), "length", type$0()), null); } catch (final LinkageError ex) { linkage = Linkage$.keep(197, null, ex); }
    }

    try { return (Object) ((CallSite)linkage.get()).getTarget().invokeExact(arg0); } catch (final Throwable ex) { throw Linkage$.pass(ex); }
    }

    private static Object site$152(Object arg0) {
    Linkage$ linkage = Linkage$.cells.get(198);
    if (linkage == null) {
      try { linkage = Linkage$.keep(198, Linkage$.site(handle$42(), MethodHandles.lookup(), "fileName", type$0()), null); } catch (final LinkageError ex) { linkage = Linkage$.keep(198, null, ex); }
    }

    try { return (Object) ((CallSite)linkage.get()).getTarget().invokeExact(arg0); } catch (final Throwable ex) { throw Linkage$.pass(ex); }
    }

    private static Object site$153(Object arg0, double arg1) {
    Linkage$ linkage = Linkage$.cells.get(199);
    if (linkage == null) {
      // The index is a primitive double here, so type$8 lists Double.TYPE, not Double.class.
      // Passing a boxed Double to invokeExact would not match.
      try { linkage = Linkage$.keep(199, Linkage$.site(handle$46(), MethodHandles.lookup(), "getIndex", type$8()), null); } catch (final LinkageError ex) { linkage = Linkage$.keep(199, null, ex); }
    }

    try { return (Object) ((CallSite)linkage.get()).getTarget().invokeExact(arg0, arg1); } catch (final Throwable ex) { throw Linkage$.pass(ex); }
    }

    // Resolves the index-access bootstrap method once and caches it (or the failure) in cell 200.
    private static MethodHandle handle$46() {
    Linkage$ linkage = Linkage$.cells.get(200);
    if (linkage == null) {
      // A ReflectiveOperationException from findStatic, for example when bootstrapGetIndex is
      // absent or does not fit type$2, passes through Linkage$.failure before being kept. A
      // LinkageError is kept as it is.
      try { linkage = Linkage$.keep(200, MethodHandles.lookup().findStatic(Linker.class, "bootstrapGetIndex", type$2()), null); } catch (final ReflectiveOperationException ex) { linkage = Linkage$.keep(200, null, Linkage$.failure(ex)); } catch (final LinkageError ex) { linkage = Linkage$.keep(200, null, ex); }
    }

    // The cast holds only while slot 200 is filled by this method alone. A site wrapper given slot
    // 200 would put a CallSite here.
    return (MethodHandle)linkage.get();
    }

    /**
     * Builds the type (Object, double)Object. For example, site$153(obj, 0.0) calls a target of
     * exactly this type, so a change here needs the matching change in site$153 and site$156.
     */
    private static MethodType type$8() {
    final Class<?>[] array = new Class<?>[2];
    array[0] = Object.class;
    array[1] = Double.TYPE;
    return MethodType.methodType(Object.class, array);
    }

    private static Object site$154(Object arg0, Object arg1) {
    Linkage$ linkage = Linkage$.cells.get(201);
    if (linkage == null) {
      try { linkage = Linkage$.keep(201, Linkage$.site(handle$40(), MethodHandles.lookup(), "test", type$7()), null); } catch (final LinkageError ex) { linkage = Linkage$.keep(201, null, ex); }
    }

    try { return (Object) ((CallSite)linkage.get()).getTarget().invokeExact(arg0, arg1); } catch (final Throwable ex) { throw Linkage$.pass(ex); }
    }

    private static Object site$155(Object arg0, Object arg1) {
    Linkage$ linkage = Linkage$.cells.get(202);
    if (linkage == null) {
      try { linkage = Linkage$.keep(202, Linkage$.site(handle$40(), MethodHandles.lookup(), "push", type$7()), null); } catch (final LinkageError ex) { linkage = Linkage$.keep(202, null, ex); }
    }

    try { return (Object) ((CallSite)linkage.get()).getTarget().invokeExact(arg0, arg1); } catch (final Throwable ex) { throw Linkage$.pass(ex); }
    }

    private static Object site$156(Object arg0, double arg1) {
    Linkage$ linkage = Linkage$.cells.get(203);
    if (linkage == null) {
      // This wrapper shares handle$46 with site$153 but has its own slot, 203. The two getIndex
      // sites therefore get separate call sites and link independently.
      try { linkage = Linkage$.keep(203, Linkage$.site(handle$46(), MethodHandles.lookup(), "getIndex", type$8()), null); } catch (final LinkageError ex) { linkage = Linkage$.keep(203, null, ex); }
    }

    try { return (Object) ((CallSite)linkage.get()).getTarget().invokeExact(arg0, arg1); } catch (final Throwable ex) { throw Linkage$.pass(ex); }
    }

    private static Object site$157(Object arg0) {
    Linkage$ linkage = Linkage$.cells.get(204);
    if (linkage == null) {
      try { linkage = Linkage$.keep(204, Linkage$.site(handle$42(), MethodHandles.lookup(), "nashornException", type$0()), null); } catch (final LinkageError ex) { linkage = Linkage$.keep(204, null, ex); }
    }

    try { return (Object) ((CallSite)linkage.get()).getTarget().invokeExact(arg0); } catch (final Throwable ex) { throw Linkage$.pass(ex); }
    }

    private static Object site$158(Object arg0) {
    Linkage$ linkage = Linkage$.cells.get(205);
    if (linkage == null) {
      try { linkage = Linkage$.keep(205, Linkage$.site(handle$42(), MethodHandles.lookup(), "Throwable", type$0()), null); } catch (final LinkageError ex) { linkage = Linkage$.keep(205, null, ex); }
    }

    try { return (Object) ((CallSite)linkage.get()).getTarget().invokeExact(arg0); } catch (final Throwable ex) { throw Linkage$.pass(ex); }
    }

    private static Object site$159(Object arg0) {
    Linkage$ linkage = Linkage$.cells.get(206);
    if (linkage == null) {
      try { linkage = Linkage$.keep(206, Linkage$.site(handle$42(), MethodHandles.lookup(), "lang", type$0()), null); } catch (final LinkageError ex) { linkage = Linkage$.keep(206, null, ex); }
    }

    try { return (Object) ((CallSite)linkage.get()).getTarget().invokeExact(arg0); } catch (final Throwable ex) { throw Linkage$.pass(ex); }
    }

    private static Object site$160(Object arg0) {
    Linkage$ linkage = Linkage$.cells.get(207);
    if (linkage == null) {
      try { linkage = Linkage$.keep(207, Linkage$.site(handle$39(), MethodHandles.lookup(), "java", type$0()), null); } catch (final LinkageError ex) { linkage = Linkage$.keep(207, null, ex); }
    }

    try { return (Object) ((CallSite)linkage.get()).getTarget().invokeExact(arg0); } catch (final Throwable ex) { throw Linkage$.pass(ex); }
    }

    private static Object site$161(Object arg0) {
    Linkage$ linkage = Linkage$.cells.get(208);
    if (linkage == null) {
      try { linkage = Linkage$.keep(208, Linkage$.site(handle$40(), MethodHandles.lookup(), "printStackTrace", type$0()), null); } catch (final LinkageError ex) { linkage = Linkage$.keep(208, null, ex); }
    }

    try { return (Object) ((CallSite)linkage.get()).getTarget().invokeExact(arg0); } catch (final Throwable ex) { throw Linkage$.pass(ex); }
    }

    private static Object site$162(Object arg0) {
    Linkage$ linkage = Linkage$.cells.get(209);
    if (linkage == null) {
      try { linkage = Linkage$.keep(209, Linkage$.site(handle$42(), MethodHandles.lookup(), "nashornException", type$0()), null); } catch (final LinkageError ex) { linkage = Linkage$.keep(209, null, ex); }
    }

    try { return (Object) ((CallSite)linkage.get()).getTarget().invokeExact(arg0); } catch (final Throwable ex) { throw Linkage$.pass(ex); }
    }

    private static Object site$163(Object arg0, Object arg1) {
    Linkage$ linkage = Linkage$.cells.get(210);
    if (linkage == null) {
      try { linkage = Linkage$.keep(210, Linkage$.site(handle$40(), MethodHandles.lookup(), "println", type$7()), null); } catch (final LinkageError ex) { linkage = Linkage$.keep(210, null, ex); }
    }

    try { return (Object) ((CallSite)linkage.get()).getTarget().invokeExact(arg0, arg1); } catch (final Throwable ex) { throw Linkage$.pass(ex); }
    }

    private static Object site$164(Object arg0) {
    Linkage$ linkage = Linkage$.cells.get(211);
    if (linkage == null) {
      try { linkage = Linkage$.keep(211, Linkage$.site(handle$42(), MethodHandles.lookup(), "err", type$0()), null); } catch (final LinkageError ex) { linkage = Linkage$.keep(211, null, ex); }
    }

    try { return (Object) ((CallSite)linkage.get()).getTarget().invokeExact(arg0); } catch (final Throwable ex) { throw Linkage$.pass(ex); }
    }

    private static Object site$165(Object arg0) {
    Linkage$ linkage = Linkage$.cells.get(212);
    if (linkage == null) {
      try { linkage = Linkage$.keep(212, Linkage$.site(handle$42(), MethodHandles.lookup(), "System", type$0()), null); } catch (final LinkageError ex) { linkage = Linkage$.keep(212, null, ex); }
    }

    try { return (Object) ((CallSite)linkage.get()).getTarget().invokeExact(arg0); } catch (final Throwable ex) { throw Linkage$.pass(ex); }
    }

    private static Object site$166(Object arg0) {
    Linkage$ linkage = Linkage$.cells.get(213);
    if (linkage == null) {
      try { linkage = Linkage$.keep(213, Linkage$.site(handle$42(), MethodHandles.lookup(), "lang", type$0()), null); } catch (final LinkageError ex) { linkage = Linkage$.keep(213, null, ex); }
    }

    try { return (Object) ((CallSite)linkage.get()).getTarget().invokeExact(arg0); } catch (final Throwable ex) { throw Linkage$.pass(ex); }
    }

    private static Object site$167(Object arg0) {
    Linkage$ linkage = Linkage$.cells.get(214);
    if (linkage == null) {
      try { linkage = Linkage$.keep(214, Linkage$.site(handle$39(), MethodHandles.lookup(), "java", type$0()), null); } catch (final LinkageError ex) { linkage = Linkage$.keep(214, null, ex); }
    }

    try { return (Object) ((CallSite)linkage.get()).getTarget().invokeExact(arg0); } catch (final Throwable ex) { throw Linkage$.pass(ex); }
    }

    /**
     * This site returns nothing. An invokeExact call used as a statement has a void return type,
     * so type$1 must return void, and adding a cast to the call would no longer match it.
     */
    private static void site$168(Object arg0, Object arg1) {
    Linkage$ linkage = Linkage$.cells.get(215);
    if (linkage == null) {
      try { linkage = Linkage$.keep(215, Linkage$.site(handle$30(), MethodHandles.lookup(), "__proto__", type$1()), null); } catch (final LinkageError ex) { linkage = Linkage$.keep(215, null, ex); }
    }

    try { ((CallSite)linkage.get()).getTarget().invokeExact(arg0, arg1); } catch (final Throwable ex) { throw Linkage$.pass(ex); }
    }

    private static Object site$169(Object arg0) {
    Linkage$ linkage = Linkage$.cells.get(216);
    if (linkage == null) {
      try { linkage = Linkage$.keep(216, Linkage$.site(handle$42(), MethodHandles.lookup(), "prototype", type$0()), null); } catch (final LinkageError ex) { linkage = Linkage$.keep(216, null, ex); }
    }

    try { return (Object) ((CallSite)linkage.get()).getTarget().invokeExact(arg0); } catch (final Throwable ex) { throw Linkage$.pass(ex); }
    }

    private static Object site$170(Object arg0) {
    Linkage$ linkage = Linkage$.cells.get(217);
    if (linkage == null) {
      try { linkage = Linkage$.keep(217, Linkage$.site(handle$39(), MethodHandles.lookup(), "EvalError", type$0()), null); } catch (final LinkageError ex) { linkage = Linkage$.keep(217, null, ex); }
    }

    try { return (Object) ((CallSite)linkage.get()).getTarget().invokeExact(arg0); } catch (final Throwable ex) { throw Linkage$.pass(ex); }
    }
}
