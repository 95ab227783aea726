package com.oracle.nashorn.objects.resources;
import com.oracle.nashorn.objects.ScriptObject;

import java.lang.invoke.CallSite;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;

/**
 * Each private site$ method below follows one pattern: on first use it links a dynamic call site
 * under a fixed slot index in Linkage$.cells, then invokes that site's current target. The slot
 * indices here run from 145 to 180 with no repeats, and a method must use the same index in its
 * get and in both keep calls.
 */
public class NativeError extends ScriptObject {
    /**
     * Fetches "Error" from self through slot 145. The same name is also linked in slots 159 and
     * 176, and each of those gets its own call site.
     */
    private static Object site$99(final Object self) {
    		// A null entry means this slot has not been linked yet, so the block below links it
    		// before the call.
    		Linkage$ linked = Linkage$.cells.get(145);
    		if (linked == null) {
    			try {
    				// MethodHandles.lookup() is evaluated in this class, so the lookup carries
    				// NativeError's access rights. Moving this line into a helper in another class
    				// would change which members the link can reach.
    				linked = Linkage$.keep(145, Linkage$.site(handle$39(), MethodHandles.lookup(), "Error", type$0()), null);
    			} catch (final LinkageError e) {
    				// The LinkageError is not thrown here. It is handed to keep with the same
    				// index, and execution still falls through to linked.get() below, so any
    				// report of the failure comes from that step.
    				linked = Linkage$.keep(145, null, e);
    			}
    		}
    		// The local holds whatever keep returned, not the CallSite built above. The call
    		// therefore uses what keep hands back for the slot, including when another thread
    		// linked the same slot concurrently.
    		try {
    			// getTarget() is read on every call, so a target that has been swapped on the
    			// CallSite takes effect without relinking. invokeExact needs the call expression
    			// to match the handle type exactly: here one Object argument and an Object result,
    			// which is why the (Object) cast stays. A mismatch raises
    			// WrongMethodTypeException, which ends up in the catch below.
    			return (Object) ((CallSite) linked.get()).getTarget().invokeExact(self);
    		} catch (final Throwable e) {
    			// invokeExact declares Throwable. pass turns it into something this method can
    			// throw without a throws clause, and the throw keyword tells the compiler the
    			// method cannot fall through.
    			throw Linkage$.pass(e);
    		}
    	}
    
    /**
     * Same pattern for "Object" in slot 146. Slots 160, 162, 164, 166, 168, 170 and 172 link the
     * same name separately.
     */
    private static Object site$100(final Object self) {
    		Linkage$ linked = Linkage$.cells.get(146);
    		if (linked == null) {
    			try {
    				linked = Linkage$.keep(146, Linkage$.site(handle$39(), MethodHandles.lookup(), "Object", type$0()), null);
    			} catch (final LinkageError e) {
    				linked = Linkage$.keep(146, null, e);
    			}
    		}
    		try {
    			return (Object) ((CallSite) linked.get()).getTarget().invokeExact(self);
    		} catch (final Throwable e) {
    			throw Linkage$.pass(e);
    		}
    	}
    	  
    /**
     * "URIError" is linked in slots 147, 151, 154 and 157 with identical handle and type. Giving
     * them one shared index would make them share a single call site.
     */
    private static Object site$101(final Object self) {
    		Linkage$ linked = Linkage$.cells.get(147);
    		if (linked == null) {
    			try {
    				linked = Linkage$.keep(147, Linkage$.site(handle$39(), MethodHandles.lookup(), "URIError", type$0()), null);
    			} catch (final LinkageError e) {
    				linked = Linkage$.keep(147, null, e);
    			}
    		}
    		try {
    			return (Object) ((CallSite) linked.get()).getTarget().invokeExact(self);
    		} catch (final Throwable e) {
    			throw Linkage$.pass(e);
    		}
    	}
    	  
    /**
     * Four-argument form using handle$40 and type$5. The argument order self, arg1, arg2, arg3
     * must stay as the linked type expects, because invokeExact does no reordering or conversion.
     */
    private static Object site$102(final Object self, final Object arg1, final Object arg2, final Object arg3) {
    	Linkage$ linked = Linkage$.cells.get(148);
		if (linked == null) {
			try {
				linked = Linkage$.keep(148, Linkage$.site(handle$40(), MethodHandles.lookup(), "defineProperty", type$5()), null);
			} catch (final LinkageError e) {
				linked = Linkage$.keep(148, null, e);
			}
		}
		try {
	     return (Object) ((CallSite) linked.get()).getTarget().invokeExact(self, arg1, arg2, arg3);
		} catch (final Throwable e) {
						throw Linkage$.pass(e);
		}
	}

  /**
   * Void form: the call has no cast and no return, so the linked type must return void for
   * invokeExact to match. It links "name" with handle$30 and takes the value as arg1.
   */
  private static void site$103(final Object self, final Object arg1) {
	  Linkage$ linked = Linkage$.cells.get(149);
		if (linked == null) {
			try {
				linked = Linkage$.keep(149, Linkage$.site(handle$30(), MethodHandles.lookup(), "name", type$1()), null);
			} catch (final LinkageError e) {
				linked = Linkage$.keep(149, null, e);
			}
		}
		try {
			((CallSite) linked.get()).getTarget().invokeExact(self, arg1);
		} catch (final Throwable e) {
			throw Linkage$.pass(e);
		}
	}
  
  /**
   * Uses handle$42 rather than handle$39 for "prototype". The handle chosen, not only the name,
   * decides how the site is linked.
   */
  private static Object site$104(final Object self) {
	  Linkage$ linked = Linkage$.cells.get(150);
		if (linked == null) {
			try {
				linked = Linkage$.keep(150, Linkage$.site(handle$42(), MethodHandles.lookup(), "prototype", type$0()), null);
			} catch (final LinkageError e) {
				linked = Linkage$.keep(150, null, e);
			}
		}
		try {
			return (Object) ((CallSite) linked.get()).getTarget().invokeExact(self);
		} catch (final Throwable e) {
			throw Linkage$.pass(e);
		}
	}
  
  private static Object site$105(final Object self) {
	  Linkage$ linked = Linkage$.cells.get(151);
		if (linked == null) {
			try {
				linked = Linkage$.keep(151, Linkage$.site(handle$39(), MethodHandles.lookup(), "URIError", type$0()), null);
			} catch (final LinkageError e) {
				linked = Linkage$.keep(151, null, e);
			}
		}
		try {
			return (Object) ((CallSite) linked.get()).getTarget().invokeExact(self);
		} catch (final Throwable e) {
			throw Linkage$.pass(e);
		}
	}

  /**
   * Same void two-argument shape as site$103, for "message". Slot 177 links the same name
   * separately.
   */
  private static void site$106(final Object self, final Object arg1) {
		Linkage$ linked = Linkage$.cells.get(152);
		if (linked == null) {
			try {
				linked = Linkage$.keep(152, Linkage$.site(handle$30(), MethodHandles.lookup(), "message", type$1()), null);
			} catch (final LinkageError e) {
				linked = Linkage$.keep(152, null, e);
			}
		}
		try {
			((CallSite) linked.get()).getTarget().invokeExact(self, arg1);
		} catch (final Throwable e) {
			throw Linkage$.pass(e);
		}
	}
  
  private static Object site$107(final Object self) {
	  Linkage$ linked = Linkage$.cells.get(153);
		if (linked == null) {
			try {
				linked = Linkage$.keep(153, Linkage$.site(handle$42(), MethodHandles.lookup(), "prototype", type$0()), null);
			} catch (final LinkageError e) {
				linked = Linkage$.keep(153, null, e);
			}
		}
		try {
			return (Object) ((CallSite) linked.get()).getTarget().invokeExact(self);
		} catch (final Throwable e) {
			throw Linkage$.pass(e);
		}
	}
  
  private static Object site$108(final Object self) {
	  Linkage$ linked = Linkage$.cells.get(154);
		if (linked == null) {
			try {
				linked = Linkage$.keep(154, Linkage$.site(handle$39(), MethodHandles.lookup(), "URIError", type$0()), null);
			} catch (final LinkageError e) {
				linked = Linkage$.keep(154, null, e);
			}
		}
		try {
			return (Object) ((CallSite) linked.get()).getTarget().invokeExact(self);
		} catch (final Throwable e) {
			throw Linkage$.pass(e);
		}
	}
  
  /**
   * Links "__proto__" through handle$30, the same handle as "name" and "message". Slot 174 holds a
   * separate site for the same name.
   */
  private static void site$109(final Object self, final Object arg1) {
	  Linkage$ linked = Linkage$.cells.get(155);
		if (linked == null) {
			try {
				linked = Linkage$.keep(155, Linkage$.site(handle$30(), MethodHandles.lookup(), "__proto__", type$1()), null);
			} catch (final LinkageError e) {
				linked = Linkage$.keep(155, null, e);
			}
		}
		try {
			((CallSite) linked.get()).getTarget().invokeExact(self, arg1);
		} catch (final Throwable e) {
			throw Linkage$.pass(e);
		}
	}
  
  private static Object site$110(final Object self) {
	  Linkage$ linked = Linkage$.cells.get(156);
		if (linked == null) {
			try {
				linked = Linkage$.keep(156, Linkage$.site(handle$42(), MethodHandles.lookup(), "prototype", type$0()), null);
			} catch (final LinkageError e) {
				linked = Linkage$.keep(156, null, e);
			}
		}
		try {
			return (Object) ((CallSite) linked.get()).getTarget().invokeExact(self);
		} catch (final Throwable e) {
			throw Linkage$.pass(e);
		}
	}
  
  private static Object site$111(final Object self) {
	  Linkage$ linked = Linkage$.cells.get(157);
		if (linked == null) {
			try {
				linked = Linkage$.keep(157, Linkage$.site(handle$39(), MethodHandles.lookup(), "URIError", type$0()), null);
			} catch (final LinkageError e) {
				linked = Linkage$.keep(157, null, e);
			}
		}
		try {
			return (Object) ((CallSite) linked.get()).getTarget().invokeExact(self);
		} catch (final Throwable e) {
			throw Linkage$.pass(e);
		}
	}
  
  private static Object site$112(final Object self) {
	  Linkage$ linked = Linkage$.cells.get(158);
		if (linked == null) {
			try {
				linked = Linkage$.keep(158, Linkage$.site(handle$42(), MethodHandles.lookup(), "prototype", type$0()), null);
			} catch (final LinkageError e) {
				linked = Linkage$.keep(158, null, e);
			}
		}
		try {
			return (Object) ((CallSite) linked.get()).getTarget().invokeExact(self);
		} catch (final Throwable e) {
			throw Linkage$.pass(e);
		}
	}
  
  private static Object site$113(final Object self) {
	  Linkage$ linked = Linkage$.cells.get(159);
		if (linked == null) {
			try {
				linked = Linkage$.keep(159, Linkage$.site(handle$39(), MethodHandles.lookup(), "Error", type$0()), null);
			} catch (final LinkageError e) {
				linked = Linkage$.keep(159, null, e);
			}
		}
		try {
			return (Object) ((CallSite) linked.get()).getTarget().invokeExact(self);
		} catch (final Throwable e) {
			throw Linkage$.pass(e);
		}
	}
  
  private static Object site$114(final Object self) {
	  Linkage$ linked = Linkage$.cells.get(160);
		if (linked == null) {
			try {
				linked = Linkage$.keep(160, Linkage$.site(handle$39(), MethodHandles.lookup(), "Object", type$0()), null);
			} catch (final LinkageError e) {
				linked = Linkage$.keep(160, null, e);
			}
		}
		try {
			return (Object) ((CallSite) linked.get()).getTarget().invokeExact(self);
		} catch (final Throwable e) {
			throw Linkage$.pass(e);
		}
	}

  private static Object site$115(final Object self, final Object arg1, final Object arg2, final Object arg3) {
	  Linkage$ linked = Linkage$.cells.get(161);
		if (linked == null) {
			try {
				linked = Linkage$.keep(161, Linkage$.site(handle$40(), MethodHandles.lookup(), "defineProperty", type$5()), null);
			} catch (final LinkageError e) {
				linked = Linkage$.keep(161, null, e);
			}
		}
		try {
		     return (Object) ((CallSite) linked.get()).getTarget().invokeExact(self, arg1, arg2, arg3);
			} catch (final Throwable e) {
							throw Linkage$.pass(e);
			}
	}

  private static Object site$116(final Object self) {
	  Linkage$ linked = Linkage$.cells.get(162);
		if (linked == null) {
			try {
				linked = Linkage$.keep(162, Linkage$.site(handle$39(), MethodHandles.lookup(), "Object", type$0()), null);
			} catch (final LinkageError e) {
				linked = Linkage$.keep(162, null, e);
			}
		}
		try {
			return (Object) ((CallSite) linked.get()).getTarget().invokeExact(self);
		} catch (final Throwable e) {
			throw Linkage$.pass(e);
		}
	}
  
  private static Object site$117(final Object self, final Object arg1, final Object arg2, final Object arg3) {
	  Linkage$ linked = Linkage$.cells.get(163);
		if (linked == null) {
			try {
				linked = Linkage$.keep(163, Linkage$.site(handle$40(), MethodHandles.lookup(), "defineProperty", type$5()), null);
			} catch (final LinkageError e) {
				linked = Linkage$.keep(163, null, e);
			}
		}
		try {
		     return (Object) ((CallSite) linked.get()).getTarget().invokeExact(self, arg1, arg2, arg3);
			} catch (final Throwable e) {
							throw Linkage$.pass(e);
			}
	}
  
  private static Object site$118(final Object self) {
	  Linkage$ linked = Linkage$.cells.get(164);
		if (linked == null) {
			try {
				linked = Linkage$.keep(164, Linkage$.site(handle$39(), MethodHandles.lookup(), "Object", type$0()), null);
			} catch (final LinkageError e) {
				linked = Linkage$.keep(164, null, e);
			}
		}
		try {
			return (Object) ((CallSite) linked.get()).getTarget().invokeExact(self);
		} catch (final Throwable e) {
			throw Linkage$.pass(e);
		}
	}

  private static Object site$119(final Object self, final Object arg1, final Object arg2, final Object arg3) {
	  Linkage$ linked = Linkage$.cells.get(165);
		if (linked == null) {
			try {
				linked = Linkage$.keep(165, Linkage$.site(handle$40(), MethodHandles.lookup(), "defineProperty", type$5()), null);
			} catch (final LinkageError e) {
				linked = Linkage$.keep(165, null, e);
			}
		}
		try {
		     return (Object) ((CallSite) linked.get()).getTarget().invokeExact(self, arg1, arg2, arg3);
			} catch (final Throwable e) {
							throw Linkage$.pass(e);
			}
	}

  private static Object site$120(final Object self) {
	  Linkage$ linked = Linkage$.cells.get(166);
		if (linked == null) {
			try {
				linked = Linkage$.keep(166, Linkage$.site(handle$39(), MethodHandles.lookup(), "Object", type$0()), null);
			} catch (final LinkageError e) {
				linked = Linkage$.keep(166, null, e);
			}
		}
		try {
			return (Object) ((CallSite) linked.get()).getTarget().invokeExact(self);
		} catch (final Throwable e) {
			throw Linkage$.pass(e);
		}
	}

  private static Object site$121(final Object self, final Object arg1, final Object arg2, final Object arg3) {
	  Linkage$ linked = Linkage$.cells.get(167);
		if (linked == null) {
			try {
				linked = Linkage$.keep(167, Linkage$.site(handle$40(), MethodHandles.lookup(), "defineProperty", type$5()), null);
			} catch (final LinkageError e) {
				linked = Linkage$.keep(167, null, e);
			}
		}
		try {
		     return (Object) ((CallSite) linked.get()).getTarget().invokeExact(self, arg1, arg2, arg3);
			} catch (final Throwable e) {
							throw Linkage$.pass(e);
			}
	}

  private static Object site$122(final Object self) {
	  Linkage$ linked = Linkage$.cells.get(168);
		if (linked == null) {
			try {
				linked = Linkage$.keep(168, Linkage$.site(handle$39(), MethodHandles.lookup(), "Object", type$0()), null);
			} catch (final LinkageError e) {
				linked = Linkage$.keep(168, null, e);
			}
		}
		try {
			return (Object) ((CallSite) linked.get()).getTarget().invokeExact(self);
		} catch (final Throwable e) {
			throw Linkage$.pass(e);
		}
	}

  private static Object site$123(final Object self, final Object arg1, final Object arg2, final Object arg3) {
	  Linkage$ linked = Linkage$.cells.get(169);
		if (linked == null) {
			try {
				linked = Linkage$.keep(169, Linkage$.site(handle$40(), MethodHandles.lookup(), "defineProperty", type$5()), null);
			} catch (final LinkageError e) {
				linked = Linkage$.keep(169, null, e);
			}
		}
		try {
		     return (Object) ((CallSite) linked.get()).getTarget().invokeExact(self, arg1, arg2, arg3);
			} catch (final Throwable e) {
							throw Linkage$.pass(e);
			}
	}

  private static Object site$124(final Object self) {
	  Linkage$ linked = Linkage$.cells.get(170);
		if (linked == null) {
			try {
				linked = Linkage$.keep(170, Linkage$.site(handle$39(), MethodHandles.lookup(), "Object", type$0()), null);
			} catch (final LinkageError e) {
				linked = Linkage$.keep(170, null, e);
			}
		}
		try {
			return (Object) ((CallSite) linked.get()).getTarget().invokeExact(self);
		} catch (final Throwable e) {
			throw Linkage$.pass(e);
		}
	}
  
  private static Object site$125(final Object self, final Object arg1, final Object arg2, final Object arg3) {
	  Linkage$ linked = Linkage$.cells.get(171);
		if (linked == null) {
			try {
				linked = Linkage$.keep(171, Linkage$.site(handle$40(), MethodHandles.lookup(), "defineProperty", type$5()), null);
			} catch (final LinkageError e) {
				linked = Linkage$.keep(171, null, e);
			}
		}
		try {
		     return (Object) ((CallSite) linked.get()).getTarget().invokeExact(self, arg1, arg2, arg3);
			} catch (final Throwable e) {
							throw Linkage$.pass(e);
			}
	}

  private static Object site$126(final Object self) {
	  Linkage$ linked = Linkage$.cells.get(172);
		if (linked == null) {
			try {
				linked = Linkage$.keep(172, Linkage$.site(handle$39(), MethodHandles.lookup(), "Object", type$0()), null);
			} catch (final LinkageError e) {
				linked = Linkage$.keep(172, null, e);
			}
		}
		try {
			return (Object) ((CallSite) linked.get()).getTarget().invokeExact(self);
		} catch (final Throwable e) {
			throw Linkage$.pass(e);
		}
	}

  private static Object site$127(final Object self, final Object arg1, final Object arg2, final Object arg3) {
	  Linkage$ linked = Linkage$.cells.get(173);
		if (linked == null) {
			try {
				linked = Linkage$.keep(173, Linkage$.site(handle$40(), MethodHandles.lookup(), "defineProperty", type$5()), null);
			} catch (final LinkageError e) {
				linked = Linkage$.keep(173, null, e);
			}
		}
		try {
		     return (Object) ((CallSite) linked.get()).getTarget().invokeExact(self, arg1, arg2, arg3);
			} catch (final Throwable e) {
							throw Linkage$.pass(e);
			}
	}

  private static void site$128(final Object self, final Object arg1) {
	  Linkage$ linked = Linkage$.cells.get(174);
		if (linked == null) {
			try {
				linked = Linkage$.keep(174, Linkage$.site(handle$30(), MethodHandles.lookup(), "__proto__", type$1()), null);
			} catch (final LinkageError e) {
				linked = Linkage$.keep(174, null, e);
			}
		}
		try {
			((CallSite) linked.get()).getTarget().invokeExact(self, arg1);
		} catch (final Throwable e) {
			throw Linkage$.pass(e);
		}
	}
  
  private static Object site$129(final Object self) {
	  Linkage$ linked = Linkage$.cells.get(175);
		if (linked == null) {
			try {
				linked = Linkage$.keep(175, Linkage$.site(handle$42(), MethodHandles.lookup(), "prototype", type$0()), null);
			} catch (final LinkageError e) {
				linked = Linkage$.keep(175, null, e);
			}
		}
		try {
			return (Object) ((CallSite) linked.get()).getTarget().invokeExact(self);
		} catch (final Throwable e) {
			throw Linkage$.pass(e);
		}
	}
  
  private static Object site$130(final Object self) {
	  Linkage$ linked = Linkage$.cells.get(176);
		if (linked == null) {
			try {
				linked = Linkage$.keep(176, Linkage$.site(handle$39(), MethodHandles.lookup(), "Error", type$0()), null);
			} catch (final LinkageError e) {
				linked = Linkage$.keep(176, null, e);
			}
		}
		try {
			return (Object) ((CallSite) linked.get()).getTarget().invokeExact(self);
		} catch (final Throwable e) {
			throw Linkage$.pass(e);
		}
	}
  
  private static void site$131(final Object self, final Object arg1) {
	  Linkage$ linked = Linkage$.cells.get(177);
		if (linked == null) {
			try {
				linked = Linkage$.keep(177, Linkage$.site(handle$30(), MethodHandles.lookup(), "message", type$1()), null);
			} catch (final LinkageError e) {
				linked = Linkage$.keep(177, null, e);
			}
		}
		try {
			((CallSite) linked.get()).getTarget().invokeExact(self, arg1);
		} catch (final Throwable e) {
			throw Linkage$.pass(e);
		}
	}
  
  /**
   * "undefined" is linked like any other name through handle$39. The string is passed as data and
   * never compared here.
   */
  private static Object site$132(final Object self) {
	  Linkage$ linked = Linkage$.cells.get(178);
		if (linked == null) {
			try {
				linked = Linkage$.keep(178, Linkage$.site(handle$39(), MethodHandles.lookup(), "undefined", type$0()), null);
			} catch (final LinkageError e) {
				linked = Linkage$.keep(178, null, e);
			}
		}
		try {
			return (Object) ((CallSite) linked.get()).getTarget().invokeExact(self);
		} catch (final Throwable e) {
			throw Linkage$.pass(e);
		}
	}

  /**
   * Two-argument form returning Object, typed by type$7. It differs from the void two-argument
   * sites only in the return type, so the cast and return must be kept for the exact match.
   */
  private static Object site$133(final Object self, final Object arg1) {
	  Linkage$ linked = Linkage$.cells.get(179);
		if (linked == null) {
			try {
				linked = Linkage$.keep(179, Linkage$.site(handle$40(), MethodHandles.lookup(), "String", type$7()), null);
			} catch (final LinkageError e) {
				linked = Linkage$.keep(179, null, e);
			}
		}
		try {
		     return (Object) ((CallSite) linked.get()).getTarget().invokeExact(self, arg1);
			} catch (final Throwable e) {
							throw Linkage$.pass(e);
			}
	}
  /**
   * (Object, Object) returns Object. Only site$133 uses it, and changing this type breaks
   * invokeExact there unless the call expression changes with it.
   */
  private static MethodType type$7() {
    return MethodType.methodType(Object.class, Object.class, Object.class);
  }
  

  /**
   * "dumpStack" is linked with handle$40 and the one-argument type$0. It shares the handle of the
   * defineProperty sites but not their four-argument type.
   */
  private static Object site$134(final Object self) {
	  Linkage$ linked = Linkage$.cells.get(180);
		if (linked == null) {
			try {
				linked = Linkage$.keep(180, Linkage$.site(handle$40(), MethodHandles.lookup(), "dumpStack", type$0()), null);
			} catch (final LinkageError e) {
				linked = Linkage$.keep(180, null, e);
			}
		}
		try {
			return (Object) ((CallSite) linked.get()).getTarget().invokeExact(self);
		} catch (final Throwable e) {
			throw Linkage$.pass(e);
		}
	}
}
