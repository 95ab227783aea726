package com.oracle.nashorn.objects.resources;
import com.oracle.nashorn.objects.ScriptObject;
import com.oracle.nashorn.runtime.Linker;
import com.oracle.nashorn.runtime.PropertyMap;
import com.oracle.nashorn.scripts.JS$;
import com.oracle.nashorn.scripts.JS$OError_OEvalError_ORangeError_OReferenceError_OSyntaxError_OTypeError_OURIError;
import com.oracle.nashorn.scripts.JS$Oenumerable;
import com.oracle.nashorn.scripts.JS$Oget_Oenumerable;
import com.oracle.nashorn.scripts.JS$Ovalue_Oenumerable;
import com.oracle.nashorn.scripts.JS$Owritable_Oenumerable_Oconfigurable;

import java.lang.invoke.CallSite;
import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;

/**
 * Holds lazily resolved method handles and one call site. Each entry is cached in Linkage$.cells
 * under a fixed integer index, and no two entries may share an index.
 */
public class NativeError extends ScriptObject {

  /**
   * Shape used by every G$ lookup: one Object in, Object out. findStatic matches types exactly, so
   * this must stay paired with G$ names only.
   */
  private static MethodType type$0() {
    var paramTypes = new Class<?>[] { Object.class };
    var returnType = Object.class;
    return MethodType.methodType(returnType, paramTypes);
  }

  /**
   * Resolves S$URIError once and caches it in cell 1. Every handle$N method below follows the same
   * pattern with its own cell.
   */
  private static MethodHandle handle$1() {
    var linkage = Linkage$.cells.get(1);
    // Null means nothing is stored yet. The check and the store are not synchronized here, so two
    // threads can both resolve. Each then continues with what keep returns, not with its own local
    // result.
    if (linkage == null) {
      try {
        // MethodHandles.lookup() is caller-sensitive, so lookups run with NativeError's access
        // rights. The target member must be accessible from this class.
        var lookup = MethodHandles.lookup();
        var holderClass = JS$OError_OEvalError_ORangeError_OReferenceError_OSyntaxError_OTypeError_OURIError.class;
        var name = "S$URIError";
        var type = type$1();
        // The type must match the declared static method exactly. Pairing an S$ name with type$0,
        // or a G$ name with type$1, gives NoSuchMethodException, which the next catch records.
        var handle = lookup.findStatic(holderClass, name, type);
        linkage = Linkage$.keep(1, handle, null);
      } catch (ReflectiveOperationException error) {
        linkage = Linkage$.keep(1, null, Linkage$.failure(error));
      } catch (LinkageError error) {
        linkage = Linkage$.keep(1, null, error);
      }
    }
    // The cast assumes this cell holds a MethodHandle. Cells 30 and later do not follow the
    // handle$N numbering, so reusing one of them here would fail with ClassCastException.
    return (MethodHandle) linkage.get();
  }

  /**
   * Shape used by every S$ lookup and by the call site: two Objects in, void out.
   */
  private static MethodType type$1() {
    var paramTypes = new Class<?>[] { Object.class, Object.class };
    var returnType = void.class;
    return MethodType.methodType(returnType, paramTypes);
  }

  /**
   * Same pattern for the G$ side of TypeError, in cell 2. Getter and setter for one name alternate
   * through cell 13.
   */
  private static MethodHandle handle$2() {
    var linkage = Linkage$.cells.get(2);
    if (linkage == null) {
      try {
        var lookup = MethodHandles.lookup();
        var holderClass = JS$OError_OEvalError_ORangeError_OReferenceError_OSyntaxError_OTypeError_OURIError.class;
        var name = "G$TypeError";
        var type = type$0();
        var handle = lookup.findStatic(holderClass, name, type);
        linkage = Linkage$.keep(2, handle, null);
      } catch (ReflectiveOperationException error) {
        linkage = Linkage$.keep(2, null, Linkage$.failure(error));
      } catch (LinkageError error) {
        linkage = Linkage$.keep(2, null, error);
      }
    }
    return (MethodHandle) linkage.get();
  }

  private static MethodHandle handle$3() {
    var linkage = Linkage$.cells.get(3);
    if (linkage == null) {
      try {
        var lookup = MethodHandles.lookup();
        var holderClass = JS$OError_OEvalError_ORangeError_OReferenceError_OSyntaxError_OTypeError_OURIError.class;
        var name = "S$TypeError";
        var type = type$1();
        var handle = lookup.findStatic(holderClass, name, type);
        linkage = Linkage$.keep(3, handle, null);
      } catch (ReflectiveOperationException error) {
        linkage = Linkage$.keep(3, null, Linkage$.failure(error));
      } catch (LinkageError error) {
        linkage = Linkage$.keep(3, null, error);
      }
    }
    return (MethodHandle) linkage.get();
  }

  private static MethodHandle handle$4() {
    var linkage = Linkage$.cells.get(4);
    if (linkage == null) {
      try {
        var lookup = MethodHandles.lookup();
        var holderClass = JS$OError_OEvalError_ORangeError_OReferenceError_OSyntaxError_OTypeError_OURIError.class;
        var name = "G$SyntaxError";
        var type = type$0();
        var handle = lookup.findStatic(holderClass, name, type);
        linkage = Linkage$.keep(4, handle, null);
      } catch (ReflectiveOperationException error) {
        linkage = Linkage$.keep(4, null, Linkage$.failure(error));
      } catch (LinkageError error) {
        linkage = Linkage$.keep(4, null, error);
      }
    }
    return (MethodHandle) linkage.get();
  }

  private static MethodHandle handle$5() {
    var linkage = Linkage$.cells.get(5);
    if (linkage == null) {
      try {
        var lookup = MethodHandles.lookup();
        var holderClass = JS$OError_OEvalError_ORangeError_OReferenceError_OSyntaxError_OTypeError_OURIError.class;
        var name = "S$SyntaxError";
        var type = type$1();
        var handle = lookup.findStatic(holderClass, name, type);
        linkage = Linkage$.keep(5, handle, null);
      } catch (ReflectiveOperationException error) {
        linkage = Linkage$.keep(5, null, Linkage$.failure(error));
      } catch (LinkageError error) {
        linkage = Linkage$.keep(5, null, error);
      }
    }
    return (MethodHandle) linkage.get();
  }

  private static MethodHandle handle$6() {
    var linkage = Linkage$.cells.get(6);
    if (linkage == null) {
      try {
        var lookup = MethodHandles.lookup();
        var holderClass = JS$OError_OEvalError_ORangeError_OReferenceError_OSyntaxError_OTypeError_OURIError.class;
        var name = "G$ReferenceError";
        var type = type$0();
        var handle = lookup.findStatic(holderClass, name, type);
        linkage = Linkage$.keep(6, handle, null);
      } catch (ReflectiveOperationException error) {
        linkage = Linkage$.keep(6, null, Linkage$.failure(error));
      } catch (LinkageError error) {
        linkage = Linkage$.keep(6, null, error);
      }
    }
    return (MethodHandle) linkage.get();
  }

  private static MethodHandle handle$7() {
    var linkage = Linkage$.cells.get(7);
    if (linkage == null) {
      try {
        var lookup = MethodHandles.lookup();
        var holderClass = JS$OError_OEvalError_ORangeError_OReferenceError_OSyntaxError_OTypeError_OURIError.class;
        var name = "S$ReferenceError";
        var type = type$1();
        var handle = lookup.findStatic(holderClass, name, type);
        linkage = Linkage$.keep(7, handle, null);
      } catch (ReflectiveOperationException error) {
        linkage = Linkage$.keep(7, null, Linkage$.failure(error));
      } catch (LinkageError error) {
        linkage = Linkage$.keep(7, null, error);
      }
    }
    return (MethodHandle) linkage.get();
  }

  private static MethodHandle handle$8() {
    var linkage = Linkage$.cells.get(8);
    if (linkage == null) {
      try {
        var lookup = MethodHandles.lookup();
        var holderClass = JS$OError_OEvalError_ORangeError_OReferenceError_OSyntaxError_OTypeError_OURIError.class;
        var name = "G$RangeError";
        var type = type$0();
        var handle = lookup.findStatic(holderClass, name, type);
        linkage = Linkage$.keep(8, handle, null);
      } catch (ReflectiveOperationException error) {
        linkage = Linkage$.keep(8, null, Linkage$.failure(error));
      } catch (LinkageError error) {
        linkage = Linkage$.keep(8, null, error);
      }
    }
    return (MethodHandle) linkage.get();
  }

  private static MethodHandle handle$9() {
    var linkage = Linkage$.cells.get(9);
    if (linkage == null) {
      try {
        var lookup = MethodHandles.lookup();
        var holderClass = JS$OError_OEvalError_ORangeError_OReferenceError_OSyntaxError_OTypeError_OURIError.class;
        var name = "S$RangeError";
        var type = type$1();
        var handle = lookup.findStatic(holderClass, name, type);
        linkage = Linkage$.keep(9, handle, null);
      } catch (ReflectiveOperationException error) {
        linkage = Linkage$.keep(9, null, Linkage$.failure(error));
      } catch (LinkageError error) {
        linkage = Linkage$.keep(9, null, error);
      }
    }
    return (MethodHandle) linkage.get();
  }

  private static MethodHandle handle$10() {
    var linkage = Linkage$.cells.get(10);
    if (linkage == null) {
      try {
        var lookup = MethodHandles.lookup();
        var holderClass = JS$OError_OEvalError_ORangeError_OReferenceError_OSyntaxError_OTypeError_OURIError.class;
        var name = "G$EvalError";
        var type = type$0();
        var handle = lookup.findStatic(holderClass, name, type);
        linkage = Linkage$.keep(10, handle, null);
      } catch (ReflectiveOperationException error) {
        linkage = Linkage$.keep(10, null, Linkage$.failure(error));
      } catch (LinkageError error) {
        linkage = Linkage$.keep(10, null, error);
      }
    }
    return (MethodHandle) linkage.get();
  }

  private static MethodHandle handle$11() {
    var linkage = Linkage$.cells.get(11);
    if (linkage == null) {
      try {
        var lookup = MethodHandles.lookup();
        var holderClass = JS$OError_OEvalError_ORangeError_OReferenceError_OSyntaxError_OTypeError_OURIError.class;
        var name = "S$EvalError";
        var type = type$1();
        var handle = lookup.findStatic(holderClass, name, type);
        linkage = Linkage$.keep(11, handle, null);
      } catch (ReflectiveOperationException error) {
        linkage = Linkage$.keep(11, null, Linkage$.failure(error));
      } catch (LinkageError error) {
        linkage = Linkage$.keep(11, null, error);
      }
    }
    return (MethodHandle) linkage.get();
  }

  private static MethodHandle handle$12() {
    var linkage = Linkage$.cells.get(12);
    if (linkage == null) {
      try {
        var lookup = MethodHandles.lookup();
        var holderClass = JS$OError_OEvalError_ORangeError_OReferenceError_OSyntaxError_OTypeError_OURIError.class;
        var name = "G$Error";
        var type = type$0();
        var handle = lookup.findStatic(holderClass, name, type);
        linkage = Linkage$.keep(12, handle, null);
      } catch (ReflectiveOperationException error) {
        linkage = Linkage$.keep(12, null, Linkage$.failure(error));
      } catch (LinkageError error) {
        linkage = Linkage$.keep(12, null, error);
      }
    }
    return (MethodHandle) linkage.get();
  }

  private static MethodHandle handle$13() {
    var linkage = Linkage$.cells.get(13);
    if (linkage == null) {
      try {
        var lookup = MethodHandles.lookup();
        var holderClass = JS$OError_OEvalError_ORangeError_OReferenceError_OSyntaxError_OTypeError_OURIError.class;
        var name = "S$Error";
        var type = type$1();
        var handle = lookup.findStatic(holderClass, name, type);
        linkage = Linkage$.keep(13, handle, null);
      } catch (ReflectiveOperationException error) {
        linkage = Linkage$.keep(13, null, Linkage$.failure(error));
      } catch (LinkageError error) {
        linkage = Linkage$.keep(13, null, error);
      }
    }
    return (MethodHandle) linkage.get();
  }

  /**
   * From here the holder class changes. The same member name under a different holder is a
   * different method, so each pair gets its own cell.
   */
  private static MethodHandle handle$14() {
    var linkage = Linkage$.cells.get(14);
    if (linkage == null) {
      try {
        var lookup = MethodHandles.lookup();
        var holderClass = JS$Owritable_Oenumerable_Oconfigurable.class;
        var name = "G$configurable";
        var type = type$0();
        var handle = lookup.findStatic(holderClass, name, type);
        linkage = Linkage$.keep(14, handle, null);
      } catch (ReflectiveOperationException error) {
        linkage = Linkage$.keep(14, null, Linkage$.failure(error));
      } catch (LinkageError error) {
        linkage = Linkage$.keep(14, null, error);
      }
    }
    return (MethodHandle) linkage.get();
  }

  private static MethodHandle handle$15() {
    var linkage = Linkage$.cells.get(15);
    if (linkage == null) {
      try {
        var lookup = MethodHandles.lookup();
        var holderClass = JS$Owritable_Oenumerable_Oconfigurable.class;
        var name = "S$configurable";
        var type = type$1();
        var handle = lookup.findStatic(holderClass, name, type);
        linkage = Linkage$.keep(15, handle, null);
      } catch (ReflectiveOperationException error) {
        linkage = Linkage$.keep(15, null, Linkage$.failure(error));
      } catch (LinkageError error) {
        linkage = Linkage$.keep(15, null, error);
      }
    }
    return (MethodHandle) linkage.get();
  }

  private static MethodHandle handle$16() {
    var linkage = Linkage$.cells.get(16);
    if (linkage == null) {
      try {
        var lookup = MethodHandles.lookup();
        var holderClass = JS$Owritable_Oenumerable_Oconfigurable.class;
        var name = "G$enumerable";
        var type = type$0();
        var handle = lookup.findStatic(holderClass, name, type);
        linkage = Linkage$.keep(16, handle, null);
      } catch (ReflectiveOperationException error) {
        linkage = Linkage$.keep(16, null, Linkage$.failure(error));
      } catch (LinkageError error) {
        linkage = Linkage$.keep(16, null, error);
      }
    }
    return (MethodHandle) linkage.get();
  }

  private static MethodHandle handle$17() {
    var linkage = Linkage$.cells.get(17);
    if (linkage == null) {
      try {
        var lookup = MethodHandles.lookup();
        var holderClass = JS$Owritable_Oenumerable_Oconfigurable.class;
        var name = "S$enumerable";
        var type = type$1();
        var handle = lookup.findStatic(holderClass, name, type);
        linkage = Linkage$.keep(17, handle, null);
      } catch (ReflectiveOperationException error) {
        linkage = Linkage$.keep(17, null, Linkage$.failure(error));
      } catch (LinkageError error) {
        linkage = Linkage$.keep(17, null, error);
      }
    }
    return (MethodHandle) linkage.get();
  }

  private static MethodHandle handle$18() {
    var linkage = Linkage$.cells.get(18);
    if (linkage == null) {
      try {
        var lookup = MethodHandles.lookup();
        var holderClass = JS$Owritable_Oenumerable_Oconfigurable.class;
        var name = "G$writable";
        var type = type$0();
        var handle = lookup.findStatic(holderClass, name, type);
        linkage = Linkage$.keep(18, handle, null);
      } catch (ReflectiveOperationException error) {
        linkage = Linkage$.keep(18, null, Linkage$.failure(error));
      } catch (LinkageError error) {
        linkage = Linkage$.keep(18, null, error);
      }
    }
    return (MethodHandle) linkage.get();
  }

  private static MethodHandle handle$19() {
    var linkage = Linkage$.cells.get(19);
    if (linkage == null) {
      try {
        var lookup = MethodHandles.lookup();
        var holderClass = JS$Owritable_Oenumerable_Oconfigurable.class;
        var name = "S$writable";
        var type = type$1();
        var handle = lookup.findStatic(holderClass, name, type);
        linkage = Linkage$.keep(19, handle, null);
      } catch (ReflectiveOperationException error) {
        linkage = Linkage$.keep(19, null, Linkage$.failure(error));
      } catch (LinkageError error) {
        linkage = Linkage$.keep(19, null, error);
      }
    }
    return (MethodHandle) linkage.get();
  }

  /**
   * G$enumerable and S$enumerable are resolved separately against four holder classes (cells
   * 16/17, 20/21, 24/25, 28/29). They are not interchangeable, because findStatic binds to the
   * given class.
   */
  private static MethodHandle handle$20() {
    var linkage = Linkage$.cells.get(20);
    if (linkage == null) {
      try {
        var lookup = MethodHandles.lookup();
        var holderClass = JS$Ovalue_Oenumerable.class;
        var name = "G$enumerable";
        var type = type$0();
        var handle = lookup.findStatic(holderClass, name, type);
        linkage = Linkage$.keep(20, handle, null);
      } catch (ReflectiveOperationException error) {
        linkage = Linkage$.keep(20, null, Linkage$.failure(error));
      } catch (LinkageError error) {
        linkage = Linkage$.keep(20, null, error);
      }
    }
    return (MethodHandle) linkage.get();
  }

  private static MethodHandle handle$21() {
    var linkage = Linkage$.cells.get(21);
    if (linkage == null) {
      try {
        var lookup = MethodHandles.lookup();
        var holderClass = JS$Ovalue_Oenumerable.class;
        var name = "S$enumerable";
        var type = type$1();
        var handle = lookup.findStatic(holderClass, name, type);
        linkage = Linkage$.keep(21, handle, null);
      } catch (ReflectiveOperationException error) {
        linkage = Linkage$.keep(21, null, Linkage$.failure(error));
      } catch (LinkageError error) {
        linkage = Linkage$.keep(21, null, error);
      }
    }
    return (MethodHandle) linkage.get();
  }

  private static MethodHandle handle$22() {
    var linkage = Linkage$.cells.get(22);
    if (linkage == null) {
      try {
        var lookup = MethodHandles.lookup();
        var holderClass = JS$Ovalue_Oenumerable.class;
        var name = "G$value";
        var type = type$0();
        var handle = lookup.findStatic(holderClass, name, type);
        linkage = Linkage$.keep(22, handle, null);
      } catch (ReflectiveOperationException error) {
        linkage = Linkage$.keep(22, null, Linkage$.failure(error));
      } catch (LinkageError error) {
        linkage = Linkage$.keep(22, null, error);
      }
    }
    return (MethodHandle) linkage.get();
  }

  private static MethodHandle handle$23() {
    var linkage = Linkage$.cells.get(23);
    if (linkage == null) {
      try {
        var lookup = MethodHandles.lookup();
        var holderClass = JS$Ovalue_Oenumerable.class;
        var name = "S$value";
        var type = type$1();
        var handle = lookup.findStatic(holderClass, name, type);
        linkage = Linkage$.keep(23, handle, null);
      } catch (ReflectiveOperationException error) {
        linkage = Linkage$.keep(23, null, Linkage$.failure(error));
      } catch (LinkageError error) {
        linkage = Linkage$.keep(23, null, error);
      }
    }
    return (MethodHandle) linkage.get();
  }

  private static MethodHandle handle$24() {
    var linkage = Linkage$.cells.get(24);
    if (linkage == null) {
      try {
        var lookup = MethodHandles.lookup();
        var holderClass = JS$Oget_Oenumerable.class;
        var name = "G$enumerable";
        var type = type$0();
        var handle = lookup.findStatic(holderClass, name, type);
        linkage = Linkage$.keep(24, handle, null);
      } catch (ReflectiveOperationException error) {
        linkage = Linkage$.keep(24, null, Linkage$.failure(error));
      } catch (LinkageError error) {
        linkage = Linkage$.keep(24, null, error);
      }
    }
    return (MethodHandle) linkage.get();
  }

  private static MethodHandle handle$25() {
    var linkage = Linkage$.cells.get(25);
    if (linkage == null) {
      try {
        var lookup = MethodHandles.lookup();
        var holderClass = JS$Oget_Oenumerable.class;
        var name = "S$enumerable";
        var type = type$1();
        var handle = lookup.findStatic(holderClass, name, type);
        linkage = Linkage$.keep(25, handle, null);
      } catch (ReflectiveOperationException error) {
        linkage = Linkage$.keep(25, null, Linkage$.failure(error));
      } catch (LinkageError error) {
        linkage = Linkage$.keep(25, null, error);
      }
    }
    return (MethodHandle) linkage.get();
  }

  private static MethodHandle handle$26() {
    var linkage = Linkage$.cells.get(26);
    if (linkage == null) {
      try {
        var lookup = MethodHandles.lookup();
        var holderClass = JS$Oget_Oenumerable.class;
        var name = "G$get";
        var type = type$0();
        var handle = lookup.findStatic(holderClass, name, type);
        linkage = Linkage$.keep(26, handle, null);
      } catch (ReflectiveOperationException error) {
        linkage = Linkage$.keep(26, null, Linkage$.failure(error));
      } catch (LinkageError error) {
        linkage = Linkage$.keep(26, null, error);
      }
    }
    return (MethodHandle) linkage.get();
  }

  private static MethodHandle handle$27() {
    var linkage = Linkage$.cells.get(27);
    if (linkage == null) {
      try {
        var lookup = MethodHandles.lookup();
        var holderClass = JS$Oget_Oenumerable.class;
        var name = "S$get";
        var type = type$1();
        var handle = lookup.findStatic(holderClass, name, type);
        linkage = Linkage$.keep(27, handle, null);
      } catch (ReflectiveOperationException error) {
        linkage = Linkage$.keep(27, null, Linkage$.failure(error));
      } catch (LinkageError error) {
        linkage = Linkage$.keep(27, null, error);
      }
    }
    return (MethodHandle) linkage.get();
  }

  private static MethodHandle handle$28() {
    var linkage = Linkage$.cells.get(28);
    if (linkage == null) {
      try {
        var lookup = MethodHandles.lookup();
        var holderClass = JS$Oenumerable.class;
        var name = "G$enumerable";
        var type = type$0();
        var handle = lookup.findStatic(holderClass, name, type);
        linkage = Linkage$.keep(28, handle, null);
      } catch (ReflectiveOperationException error) {
        linkage = Linkage$.keep(28, null, Linkage$.failure(error));
      } catch (LinkageError error) {
        linkage = Linkage$.keep(28, null, error);
      }
    }
    return (MethodHandle) linkage.get();
  }

  private static MethodHandle handle$29() {
    var linkage = Linkage$.cells.get(29);
    if (linkage == null) {
      try {
        var lookup = MethodHandles.lookup();
        var holderClass = JS$Oenumerable.class;
        var name = "S$enumerable";
        var type = type$1();
        var handle = lookup.findStatic(holderClass, name, type);
        linkage = Linkage$.keep(29, handle, null);
      } catch (ReflectiveOperationException error) {
        linkage = Linkage$.keep(29, null, Linkage$.failure(error));
      } catch (LinkageError error) {
        linkage = Linkage$.keep(29, null, error);
      }
    }
    return (MethodHandle) linkage.get();
  }

  /**
   * Cell 30 holds a CallSite, not a MethodHandle. From here on the cell index is one higher than
   * the method's suffix: site$0 uses 30, and handle$30 through handle$32 use 31 through 33.
   */
  private static void site$0(Object owner, Object value) {
    var linkage = Linkage$.cells.get(30);
    if (linkage == null) {
      try {
        // The bootstrap handle comes from handle$30, so a failed bootstrap lookup surfaces here
        // through linkage.get().
        var initializer = handle$30();
        var lookup = MethodHandles.lookup();
        var name = "Error";
        var type = type$1();
        // The site is named "Error" with the setter shape type$1. Its target must therefore accept
        // (Object, Object) and return void.
        var site = Linkage$.site(initializer, lookup, name, type);
        linkage = Linkage$.keep(30, site, null);
      } catch (LinkageError error) {
        linkage = Linkage$.keep(30, null, error);
      }
    }
    // This try also covers linkage.get(). A stored linkage error, as well as anything thrown by
    // the target, goes through Linkage$.pass.
    try {
      var site = (CallSite) linkage.get();
      // The target is read on every call, not cached, so a target replaced on the CallSite after
      // linking takes effect on the next call.
      var target = site.getTarget();
      // invokeExact needs the static argument types to be exactly Object, Object with no result
      // used. Adding a cast, a narrower variable type or an assignment of the result throws
      // WrongMethodTypeException.
      target.invokeExact(owner, value);
    } catch (Throwable escaping) {
      // invokeExact declares Throwable and site$0 declares no checked exceptions. For this to
      // compile, Linkage$.pass must return an unchecked throwable.
      throw Linkage$.pass(escaping);
    }
  }

  /**
   * Resolves Linker.bootstrapSet into cell 31. That handle is then passed to Linkage$.site as the
   * initializer for site$0.
   */
  private static MethodHandle handle$30() {
    var linkage = Linkage$.cells.get(31);
    if (linkage == null) {
      try {
        var lookup = MethodHandles.lookup();
        var holderClass = Linker.class;
        var name = "bootstrapSet";
        var type = type$2();
        var handle = lookup.findStatic(holderClass, name, type);
        linkage = Linkage$.keep(31, handle, null);
      } catch (ReflectiveOperationException error) {
        linkage = Linkage$.keep(31, null, Linkage$.failure(error));
      } catch (LinkageError error) {
        linkage = Linkage$.keep(31, null, error);
      }
    }
    return (MethodHandle) linkage.get();
  }

  /**
   * The standard invokedynamic bootstrap shape: caller lookup, site name and site type in,
   * CallSite out.
   */
  private static MethodType type$2() {
    var paramTypes = new Class<?>[] { MethodHandles.Lookup.class, String.class, MethodType.class };
    var returnType = CallSite.class;
    return MethodType.methodType(returnType, paramTypes);
  }

  /**
   * Resolves a static method named Error on this class, in cell 32. This is separate from the call
   * site of the same name in cell 30.
   */
  private static MethodHandle handle$31() {
    var linkage = Linkage$.cells.get(32);
    if (linkage == null) {
      try {
        var lookup = MethodHandles.lookup();
        // The lookup is created in this class, so private static members of NativeError can be
        // found as well.
        var holderClass = NativeError.class;
        var name = "Error";
        var type = type$3();
        var handle = lookup.findStatic(holderClass, name, type);
        linkage = Linkage$.keep(32, handle, null);
      } catch (ReflectiveOperationException error) {
        linkage = Linkage$.keep(32, null, Linkage$.failure(error));
      } catch (LinkageError error) {
        linkage = Linkage$.keep(32, null, error);
      }
    }
    return (MethodHandle) linkage.get();
  }

  /**
   * Three parameters, with the middle one typed ScriptObject. Loosening it to Object would no
   * longer match that method's declared type.
   */
  private static MethodType type$3() {
    var paramTypes = new Class<?>[] { Object.class, ScriptObject.class, Object.class };
    var returnType = Object.class;
    return MethodType.methodType(returnType, paramTypes);
  }

  /**
   * Resolves a JS$ constructor that takes a PropertyMap and caches it in cell 33.
   */
  private static MethodHandle handle$32() {
    var linkage = Linkage$.cells.get(33);
    if (linkage == null) {
      try {
        var lookup = MethodHandles.lookup();
        var constructorClass = JS$.class;
        var parameterTypes = type$4();
        // The handle returned by findConstructor has JS$ as its return type, even though the type
        // passed in returns void.
        var handle = lookup.findConstructor(constructorClass, parameterTypes);
        linkage = Linkage$.keep(33, handle, null);
      } catch (ReflectiveOperationException error) {
        linkage = Linkage$.keep(33, null, Linkage$.failure(error));
      } catch (LinkageError error) {
        linkage = Linkage$.keep(33, null, error);
      }
    }
    return (MethodHandle) linkage.get();
  }

  /**
   * findConstructor requires a void return type. Any other return type is rejected with
   * NoSuchMethodException, which is then stored in cell 33.
   */
  private static MethodType type$4() {
    var paramTypes = new Class<?>[] { PropertyMap.class };
    var returnType = void.class;
    return MethodType.methodType(returnType, paramTypes);
  }
}
