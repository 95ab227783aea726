/*
 * Installs the seven script error constructors (Error, EvalError, RangeError, ReferenceError,
 * SyntaxError, TypeError and URIError) and their prototype members by running a fixed sequence of
 * dynamically linked property reads, writes and calls. The static block builds the property maps
 * used by the scope object and by the descriptor objects that runScript passes to defineProperty.
 * runScript creates a scope whose prototype is the given global and binds each name there to a
 * ScriptFunctionImpl backed by a static method of this class. It then locks each constructor's
 * prototype property, fills in name and message, adds the Error helpers, and chains the six other
 * prototypes to Error.prototype. Each handle$ and site$ method owns one slot of the shared
 * Linkage$ cell array: it links on first use, then reuses the cached MethodHandle or CallSite, or
 * rethrows the cached LinkageError.
 */
package com.oracle.nashorn.objects.resources;

import com.oracle.nashorn.objects.ScriptFunctionImpl;
import com.oracle.nashorn.runtime.ScriptFunction;
import com.oracle.nashorn.runtime.ScriptObject;
import com.oracle.nashorn.runtime.Undefined;
import com.oracle.nashorn.runtime.Linker;
import com.oracle.nashorn.runtime.PropertyMap;
import com.oracle.nashorn.runtime.ScriptRuntime;
import com.oracle.nashorn.runtime.Source;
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
import java.lang.invoke.WrongMethodTypeException;
import java.util.concurrent.atomic.AtomicReferenceArray;

/**
 * Extends ScriptObject, but its private constructor is not called anywhere in this class; all the
 * work is done by static members, and runScript builds its scope from a
 * JS$OError_OEvalError_ORangeError_OReferenceError_OSyntaxError_OTypeError_OURIError instance
 * instead.
 */
public class NativeError extends ScriptObject {

    /**
     * Source passed to every ScriptFunctionImpl that runScript creates. It is read while those
     * functions are built, so a value assigned later does not reach them, and it is null until
     * something assigns it.
     */
    public static Source source;
    static {
    	// Each map below is created by PropertyMap.newMap for a holder class and given properties
    	// whose getter and setter are that class's static G$ and S$ methods. The handles come from
    	// handle$N methods, so their Linkage$ cells are filled while this class initializes, and a
    	// lookup failure stored there is thrown out of this static block.
    	PropertyMap map;
        // Scope layout: one slot per constructor name, each with flags 0, a getter of type$0 and a
        // setter of type$1. runScript makes its scope object from this map, and site$0 to site$6
        // later write the seven function objects through these slots.
        map = PropertyMap.newMap(JS$OError_OEvalError_ORangeError_OReferenceError_OSyntaxError_OTypeError_OURIError.class);
        $map = map;
        map
		    .newProperty( "Error"          , 0, handle$12(), handle$13() )
		    .newProperty( "EvalError"      , 0, handle$10(), handle$11() )
		    .newProperty( "RangeError"     , 0, handle$8() , handle$9() )
		    .newProperty( "ReferenceError" , 0, handle$6() , handle$7() )
		    .newProperty( "SyntaxError"    , 0, handle$4() , handle$5() )
		    .newProperty( "TypeError"      , 0, handle$2() , handle$3() )
		    .newProperty( "URIError"       , 0, handle$0() , handle$1() );
        // Layout for the {writable, enumerable, configurable} descriptors that lock a
        // constructor's prototype property. $map$1 serves Error, and $map$5 to $map$10 are filled
        // with the same three entries for the six other constructors. All seven maps reuse the
        // handles held in cells 14 to 19.
        map = PropertyMap.newMap(JS$Owritable_Oenumerable_Oconfigurable.class);
        $map$1 = map;
        map
		    .newProperty( "writable"     , 0, handle$18(), handle$19() )
		    .newProperty( "enumerable"   , 0, handle$16(), handle$17() )
		    .newProperty( "configurable" , 0, handle$14(), handle$15() );
        // Layout for {value, enumerable} descriptors. $map$2 is used for the dumpStack definition
        // and $map$4, built the same way from the same cells 20 to 23, is used for
        // printStackTrace.
        map = PropertyMap.newMap(JS$Ovalue_Oenumerable.class);
        $map$2 = map;
        map
		    .newProperty( "value"        , 0, handle$22(), handle$23() )
		    .newProperty( "enumerable"   , 0, handle$20(), handle$21() );
        // Layout for the single {get, enumerable} descriptor, which runScript uses to install the
        // stack accessor on Error.prototype.
        map = PropertyMap.newMap(JS$Oget_Oenumerable.class);
        $map$3 = map;
        map
		    .newProperty( "get"          , 0, handle$26(), handle$27() )
		    .newProperty( "enumerable"   , 0, handle$24(), handle$25() );
        map = PropertyMap.newMap(JS$Ovalue_Oenumerable.class);
        $map$4 = map;
        map
		    .newProperty( "value"        , 0, handle$22(), handle$23() )
		    .newProperty( "enumerable"   , 0, handle$20(), handle$21() );
        map = PropertyMap.newMap(JS$Owritable_Oenumerable_Oconfigurable.class);
        $map$5 = map;
        map
		    .newProperty( "writable"     , 0, handle$18(), handle$19() )
		    .newProperty( "enumerable"   , 0, handle$16(), handle$17() )
		    .newProperty( "configurable" , 0, handle$14(), handle$15() );
        map = PropertyMap.newMap(JS$Owritable_Oenumerable_Oconfigurable.class);
        $map$6 = map;
        map
		    .newProperty( "writable"     , 0, handle$18(), handle$19() )
		    .newProperty( "enumerable"   , 0, handle$16(), handle$17() )
		    .newProperty( "configurable" , 0, handle$14(), handle$15() );
        map = PropertyMap.newMap(JS$Owritable_Oenumerable_Oconfigurable.class);
        $map$7 = map;
        map
		    .newProperty( "writable"     , 0, handle$18(), handle$19() )
		    .newProperty( "enumerable"   , 0, handle$16(), handle$17() )
		    .newProperty( "configurable" , 0, handle$14(), handle$15() );
        map = PropertyMap.newMap(JS$Owritable_Oenumerable_Oconfigurable.class);
        $map$8 = map;
        map
		    .newProperty( "writable"     , 0, handle$18(), handle$19() )
		    .newProperty( "enumerable"   , 0, handle$16(), handle$17() )
		    .newProperty( "configurable" , 0, handle$14(), handle$15() );
        map = PropertyMap.newMap(JS$Owritable_Oenumerable_Oconfigurable.class);
        $map$9 = map;
        map
		    .newProperty( "writable"     , 0, handle$18(), handle$19() )
		    .newProperty( "enumerable"   , 0, handle$16(), handle$17() )
		    .newProperty( "configurable" , 0, handle$14(), handle$15() );
        map = PropertyMap.newMap(JS$Owritable_Oenumerable_Oconfigurable.class);
        $map$10 = map;
        map
		    .newProperty( "writable"     , 0, handle$18(), handle$19() )
		    .newProperty( "enumerable"   , 0, handle$16(), handle$17() )
		    .newProperty( "configurable" , 0, handle$14(), handle$15() );
        // $map$11 to $map$17 each hold only enumerable, through the handles in cells 28 and 29.
        // runScript passes one of them for each constructor name when it redefines that name on
        // self at the end.
        map = PropertyMap.newMap(JS$Oenumerable.class);
        $map$11 = map;
        map
		    .newProperty( "enumerable"   , 0, handle$28(), handle$29() );
        map = PropertyMap.newMap(JS$Oenumerable.class);
        $map$12 = map;
        map
		    .newProperty( "enumerable"   , 0, handle$28(), handle$29() );
        map = PropertyMap.newMap(JS$Oenumerable.class);
        $map$13 = map;
        map
		    .newProperty( "enumerable"   , 0, handle$28(), handle$29() );
        map = PropertyMap.newMap(JS$Oenumerable.class);
        $map$14 = map;
        map
		    .newProperty( "enumerable"   , 0, handle$28(), handle$29() );
        map = PropertyMap.newMap(JS$Oenumerable.class);
        $map$15 = map;
        map
		    .newProperty( "enumerable"   , 0, handle$28(), handle$29() );
        map = PropertyMap.newMap(JS$Oenumerable.class);
        $map$16 = map;
        map
		    .newProperty( "enumerable"   , 0, handle$28(), handle$29() );
        map = PropertyMap.newMap(JS$Oenumerable.class);
        $map$17 = map;
        map
		    .newProperty( "enumerable"   , 0, handle$28(), handle$29() );
    }

    /**
     * Private, so nothing outside this class can create an instance.
     */
    private  NativeError() {
    }
    
    /**
     * Descriptor maps for the prototype-locking calls. Read with the fields below, they map to the
     * constructors in this order: $map$1 Error, $map$5 EvalError, $map$6 RangeError, $map$7
     * ReferenceError, $map$8 SyntaxError, $map$9 TypeError, $map$10 URIError.
     */
    private static PropertyMap $map$1;
    private static PropertyMap $map$5;
    private static PropertyMap $map$6;
    private static PropertyMap $map$7;
    private static PropertyMap $map$8;
    private static PropertyMap $map$9;
    private static PropertyMap $map$10;
    /**
     * $map$2 and $map$4 shape the value descriptors for dumpStack and printStackTrace. $map$3
     * shapes the accessor descriptor for stack.
     */
    private static PropertyMap $map$2;
    private static PropertyMap $map$4;
    private static PropertyMap $map$3;
    /**
     * The enumerable-only descriptor maps, one for each final redefinition on self, in the same
     * constructor order from Error ($map$11) to URIError ($map$17).
     */
    private static PropertyMap $map$11;
    private static PropertyMap $map$12;
    private static PropertyMap $map$13;
    private static PropertyMap $map$14;
    private static PropertyMap $map$15;
    private static PropertyMap $map$16;
    private static PropertyMap $map$17;
    /**
     * Map of the scope object that each runScript call creates; only the static block assigns it.
     */
    private static PropertyMap $map;
    
    /**
     * Each call builds a new scope and new function objects and redefines the seven names on self.
     * The Linkage$ cells are static, so the CallSite and MethodHandle objects are linked on the
     * first call and shared by every later call. The result is whatever the last defineProperty
     * call returns.
     */
    public static Object runScript(final Object self, final ScriptObject global)
    {
        // The scope object starts with the seven constructor slots from $map. Its prototype is set
        // to global on the next line, so the object sits in front of the global.
        ScriptObject obj = new JS$OError_OEvalError_ORangeError_OReferenceError_OSyntaxError_OTypeError_OURIError($map);
        obj.setProto(global);
        // The object is marked as a scope. ScriptRuntimeExt.apply replaces a scope receiver with
        // the global when it calls a function.
        obj.setIsScope();
        // From here on, every read and write goes through the object mergeMap returns; obj is not
        // used again.
        ScriptObject scope = ScriptRuntime.mergeMap(obj);
        // Binds Error in the scope to a new function. Its code is NativeError.Error through
        // handle$31, its allocator is the JS$ constructor through handle$32, and the allocator
        // gets a fresh JS$ map. The long literal is passed as the token. The six bindings below
        // follow the same pattern.
        site$0(scope,
            new ScriptFunctionImpl("Error", handle$31(), scope, source,        5935644844613L, handle$32(), PropertyMap.newMap( JS$.class ), false));
        // EvalError binding; its code handle handle$33 resolves the static EvalError method of
        // this class.
        site$1(scope,
            new ScriptFunctionImpl("EvalError", handle$33(), scope, source,   15126874860101L, handle$32(), PropertyMap.newMap( JS$.class ), false));
        // RangeError binding, through handle$34.
        site$2(scope,
            new ScriptFunctionImpl("RangeError", handle$34(), scope, source,  17046725241925L, handle$32(), PropertyMap.newMap( JS$.class ), false));
        // ReferenceError binding, through handle$35.
        site$3(scope,
            new ScriptFunctionImpl("ReferenceError", handle$35(), scope, source,19009525298245L, handle$32(), PropertyMap.newMap( JS$.class ), false));
        // SyntaxError binding, through handle$36.
        site$4(scope,
            new ScriptFunctionImpl("SyntaxError", handle$36(), scope, source,  21079699533381L, handle$32(), PropertyMap.newMap( JS$.class ), false));
        // TypeError binding, through handle$37.
        site$5(scope,
            new ScriptFunctionImpl("TypeError", handle$37(), scope, source,    23051089521221L, handle$32(), PropertyMap.newMap( JS$.class ), false));
        // URIError binding, through handle$38. All seven bindings must be in place before the
        // prototype setup below, because those steps read the constructors back through the scope.
        site$6(scope,
            new ScriptFunctionImpl("URIError", handle$38(), scope, source,     24958055000133L, handle$32(), PropertyMap.newMap( JS$.class ), false));
        // Reads the global Object, which is the receiver for the defineProperty call below.
        Object continuation = site$7(scope);
        // Reads back the Error function just bound by site$0. It becomes the first argument of
        // defineProperty.
        Object continuation_init_ = site$8(scope);
		// The descriptor's fields are assigned directly as Java fields. $map$1 exposes them as the
		// writable, enumerable and configurable properties, all false.
		JS$Owritable_Oenumerable_Oconfigurable Owritable_Oenumerable_Oconfigurable = new JS$Owritable_Oenumerable_Oconfigurable($map$1);
		Owritable_Oenumerable_Oconfigurable.writable     = false;
		Owritable_Oenumerable_Oconfigurable.enumerable   = false;
		Owritable_Oenumerable_Oconfigurable.configurable = false;
        // Runs defineProperty on Object with (Error, "prototype", descriptor), so Error.prototype
        // can no longer be reassigned, deleted or enumerated. The prototype object itself stays
        // mutable, which is why the name, message and toString writes below still succeed.
        site$9(continuation, continuation_init_, "prototype", Owritable_Oenumerable_Oconfigurable);
        // Object and Error are read again through separate sites, each with its own cache cell,
        // and are not reused from the locals above.
        Object continuation_1 = site$10(scope);
        Object continuation_init__1 = site$11(scope);
		// Value descriptor: the function runScript$$$function, non-enumerable.
		JS$Ovalue_Oenumerable Ovalue_Oenumerable = new JS$Ovalue_Oenumerable($map$2);
		Ovalue_Oenumerable.value      = new ScriptFunctionImpl("$function", handle$41(), scope, source, 7722351213125L, handle$32(), PropertyMap.newMap( JS$.class ), false);
		Ovalue_Oenumerable.enumerable = false;
        // Defines dumpStack on the Error constructor itself, not on its prototype, so it is
        // reached as Error.dumpStack and is not inherited by error instances.
        site$12(continuation_1, continuation_init__1, "dumpStack", Ovalue_Oenumerable);
        // Error.prototype.name = "Error": site$15 reads Error, site$14 reads its prototype, and
        // site$13 writes name.
        site$13(site$14(site$15(scope)), "Error");
        // Error.prototype.message defaults to the empty string. Instances made by Error override
        // it with their own message.
        site$16(site$17(site$18(scope)), "");
        // Installs $function$1 as Error.prototype.toString by a plain assignment. Unlike stack and
        // printStackTrace below, it is not created through defineProperty with enumerable false.
        site$19(site$20(site$21(scope)),
            new ScriptFunctionImpl("$function$1", handle$43(), scope, source,   9285719339845L, handle$32(), PropertyMap.newMap( JS$.class ), false));
        Object continuation_2 = site$22(scope);
        // Error.prototype, read as global Error and then its prototype. It is the target object of
        // the defineProperty call below.
        Object continuation_init__2 = site$23(site$24(scope));
		JS$Oget_Oenumerable Oget_Oenumerable = new JS$Oget_Oenumerable($map$3);
		// Accessor descriptor whose getter is runScript$$$function$2. JS$Oget_Oenumerable has no
		// setter slot, so stack is defined without a setter.
		Oget_Oenumerable.get        = new ScriptFunctionImpl("$function$2", handle$44(), scope, source, 10986526451269L, handle$32(), PropertyMap.newMap( JS$.class ), false);
		Oget_Oenumerable.enumerable = false;
        // Defines Error.prototype.stack as a non-enumerable accessor, so each read runs the getter
        // and builds a new array.
        site$25(continuation_2, continuation_init__2, "stack", Oget_Oenumerable);
        Object continuation_3 = site$26(scope);
        // Error.prototype again, this time the target for printStackTrace.
        Object continuation_init__3 = site$27(site$28(scope));
		JS$Ovalue_Oenumerable Ovalue_Oenumerable_2 = new JS$Ovalue_Oenumerable($map$4);
		Ovalue_Oenumerable_2.value      = new ScriptFunctionImpl("$function$3", handle$45(), scope, source, 13885629327685L, handle$32(), PropertyMap.newMap( JS$.class ), false);
		Ovalue_Oenumerable_2.enumerable = false;
        // Defines Error.prototype.printStackTrace as a non-enumerable value holding
        // runScript$$$function$3. The six other prototypes get it through the __proto__ links set
        // below.
        site$29(continuation_3, continuation_init__3, "printStackTrace", Ovalue_Oenumerable_2);
        // The same four steps now repeat for each of the six other constructors: lock its
        // prototype property, set prototype.name to the constructor's name, set prototype.message
        // to "", and set prototype.__proto__ to Error.prototype.
        Object continuation_4 = site$30(scope);
        Object continuation_init__4 = site$31(scope);
		JS$Owritable_Oenumerable_Oconfigurable Owritable_Oenumerable_Oconfigurable_2 = new JS$Owritable_Oenumerable_Oconfigurable($map$5);
		Owritable_Oenumerable_Oconfigurable_2.writable     = false;
		Owritable_Oenumerable_Oconfigurable_2.enumerable   = false;
		Owritable_Oenumerable_Oconfigurable_2.configurable = false;
        // EvalError.prototype becomes non-writable, non-enumerable and non-configurable, with the
        // $map$5 descriptor.
        site$32(continuation_4, continuation_init__4, "prototype", Owritable_Oenumerable_Oconfigurable_2);
        // EvalError.prototype.name = "EvalError". toString reads this value through an instance's
        // prototype chain.
        site$33(site$34(site$35(scope)), "EvalError");
        // EvalError.prototype.message = "".
        site$36(site$37(site$38(scope)), "");
        // Sets EvalError.prototype.__proto__ to Error.prototype, so EvalError instances inherit
        // toString, stack and printStackTrace. Java evaluates the target argument first and the
        // Error.prototype value second.
        site$39(site$40(site$41(scope)), site$42(site$43(scope)));
        // RangeError: the same four steps, through site$44 to site$57 and descriptor $map$6.
        Object continuation_5 = site$44(scope);
        Object continuation_init__5 = site$45(scope);
		JS$Owritable_Oenumerable_Oconfigurable Owritable_Oenumerable_Oconfigurable_3 = new JS$Owritable_Oenumerable_Oconfigurable($map$6);
		Owritable_Oenumerable_Oconfigurable_3.writable     = false;
		Owritable_Oenumerable_Oconfigurable_3.enumerable   = false;
		Owritable_Oenumerable_Oconfigurable_3.configurable = false;
        site$46(continuation_5, continuation_init__5, "prototype", Owritable_Oenumerable_Oconfigurable_3);
        // RangeError.prototype.name = "RangeError".
        site$47(site$48(site$49(scope)), "RangeError");
        site$50(site$51(site$52(scope)), "");
        // Chains RangeError.prototype to Error.prototype.
        site$53(site$54(site$55(scope)), site$56(site$57(scope)));
        // ReferenceError: the same four steps, through site$58 to site$71 and descriptor $map$7.
        Object continuation_6 = site$58(scope);
        Object continuation_init__6 = site$59(scope);
		JS$Owritable_Oenumerable_Oconfigurable Owritable_Oenumerable_Oconfigurable_4 = new JS$Owritable_Oenumerable_Oconfigurable($map$7);
		Owritable_Oenumerable_Oconfigurable_4.writable     = false;
		Owritable_Oenumerable_Oconfigurable_4.enumerable   = false;
		Owritable_Oenumerable_Oconfigurable_4.configurable = false;
        site$60(continuation_6, continuation_init__6, "prototype", Owritable_Oenumerable_Oconfigurable_4);
        // ReferenceError.prototype.name = "ReferenceError".
        site$61(site$62(site$63(scope)), "ReferenceError");
        site$64(site$65(site$66(scope)), "");
        // Chains ReferenceError.prototype to Error.prototype.
        site$67(site$68(site$69(scope)), site$70(site$71(scope)));
        // SyntaxError: the same four steps, through site$72 to site$85 and descriptor $map$8.
        Object continuation_7 = site$72(scope);
        Object continuation_init__7 = site$73(scope);
		JS$Owritable_Oenumerable_Oconfigurable Owritable_Oenumerable_Oconfigurable_5 = new JS$Owritable_Oenumerable_Oconfigurable($map$8);
		Owritable_Oenumerable_Oconfigurable_5.writable     = false;
		Owritable_Oenumerable_Oconfigurable_5.enumerable   = false;
		Owritable_Oenumerable_Oconfigurable_5.configurable = false;
        site$74(continuation_7, continuation_init__7, "prototype", Owritable_Oenumerable_Oconfigurable_5);
        // SyntaxError.prototype.name = "SyntaxError".
        site$75(site$76(site$77(scope)), "SyntaxError");
        site$78(site$79(site$80(scope)), "");
        // Chains SyntaxError.prototype to Error.prototype.
        site$81(site$82(site$83(scope)), site$84(site$85(scope)));
        // TypeError: the same four steps, through site$86 to site$99 and descriptor $map$9.
        Object continuation_8 = site$86(scope);
        Object continuation_init__8 = site$87(scope);
		JS$Owritable_Oenumerable_Oconfigurable Owritable_Oenumerable_Oconfigurable_6 = new JS$Owritable_Oenumerable_Oconfigurable($map$9);
		Owritable_Oenumerable_Oconfigurable_6.writable     = false;
		Owritable_Oenumerable_Oconfigurable_6.enumerable   = false;
		Owritable_Oenumerable_Oconfigurable_6.configurable = false;
        site$88(continuation_8, continuation_init__8, "prototype", Owritable_Oenumerable_Oconfigurable_6);
        // TypeError.prototype.name = "TypeError".
        site$89(site$90(site$91(scope)), "TypeError");
        site$92(site$93(site$94(scope)), "");
        // Chains TypeError.prototype to Error.prototype.
        site$95(site$96(site$97(scope)), site$98(site$99(scope)));
        // URIError: the same four steps, through site$100 to site$113 and descriptor $map$10.
        Object continuation_9 = site$100(scope);
        Object continuation_init__9 = site$101(scope);
		JS$Owritable_Oenumerable_Oconfigurable Owritable_Oenumerable_Oconfigurable_7 = new JS$Owritable_Oenumerable_Oconfigurable($map$10);
		Owritable_Oenumerable_Oconfigurable_7.writable     = false;
		Owritable_Oenumerable_Oconfigurable_7.enumerable   = false;
		Owritable_Oenumerable_Oconfigurable_7.configurable = false;
        site$102(continuation_9, continuation_init__9, "prototype", Owritable_Oenumerable_Oconfigurable_7);
        // URIError.prototype.name = "URIError".
        site$103(site$104(site$105(scope)), "URIError");
        site$106(site$107(site$108(scope)), "");
        // Chains URIError.prototype to Error.prototype. This is the last prototype link; the rest
        // of runScript only touches self.
        site$109(site$110(site$111(scope)), site$112(site$113(scope)));
        // Final phase: for each of the seven names, defineProperty is called on the global Object
        // with (self, name, {enumerable: false}). Only enumerable is given, so the other
        // attributes follow defineProperty's usual rules.
        Object continuation_10 = site$114(scope);
		JS$Oenumerable Oenumerable = new JS$Oenumerable($map$11);
		Oenumerable.enumerable = false;
        // Hides Error on self from enumeration.
        site$115(continuation_10, self, "Error", Oenumerable);
        Object continuation_11 = site$116(scope);
		JS$Oenumerable Oenumerable_2 = new JS$Oenumerable($map$12);
		Oenumerable_2.enumerable = false;
        // Hides EvalError on self.
        site$117(continuation_11, self, "EvalError", Oenumerable_2);
        Object continuation_12 = site$118(scope);
		JS$Oenumerable Oenumerable_3 = new JS$Oenumerable($map$13);
		Oenumerable_3.enumerable = false;
        // Hides RangeError on self.
        site$119(continuation_12, self, "RangeError", Oenumerable_3);
        Object continuation_13 = site$120(scope);
		JS$Oenumerable Oenumerable_4 = new JS$Oenumerable($map$14);
		Oenumerable_4.enumerable = false;
        // Hides ReferenceError on self.
        site$121(continuation_13, self, "ReferenceError", Oenumerable_4);
        Object continuation_14 = site$122(scope);
		JS$Oenumerable Oenumerable_5 = new JS$Oenumerable($map$15);
		Oenumerable_5.enumerable = false;
        // Hides SyntaxError on self.
        site$123(continuation_14, self, "SyntaxError", Oenumerable_5);
        Object continuation_15 = site$124(scope);
		JS$Oenumerable Oenumerable_6 = new JS$Oenumerable($map$16);
		Oenumerable_6.enumerable = false;
        // Hides TypeError on self.
        site$125(continuation_15, self, "TypeError", Oenumerable_6);
        Object continuation_16 = site$126(scope);
		JS$Oenumerable Oenumerable_7 = new JS$Oenumerable($map$17);
		Oenumerable_7.enumerable = false;
        // The last defineProperty call, for URIError, supplies runScript's return value.
        return site$127(continuation_16, self, "URIError", Oenumerable_7);
    }
    
    /**
     * self is ignored, and a fresh object is built on every call. A message that compares
     * loosely equal (ScriptRuntime.EQ) to the value read from the scope becomes the empty string.
     * Any other message goes through the scope-provided call first.
     */
    public static Object Error(Object self, final ScriptObject scope, Object message)
    {
        // The new object gets its own map from PropertyMap.newMap(JS$.class), the same call
        // runScript uses for this function's allocator map.
        Object errorObject = new JS$(PropertyMap.newMap(JS$.class));
        // __proto__ is set to Error.prototype as read through the scope at call time. Rebinding
        // Error in the scope therefore changes what later error objects inherit from.
        site$128(errorObject, site$129(site$130(scope)));
        // Example: message 42 is not loosely equal to undefined, so the scope's String is called
        // and gives "42". Message null is loosely equal to undefined, so message becomes "".
        site$131(errorObject, ScriptRuntime.EQ(message, site$132(scope)) ? "" : site$133(scope, message));
        // name is not written here; toString and other readers find it on Error.prototype.
        return errorObject;
    }
    
    /**
     * Body of Error.dumpStack. It reads global java, then its lang member, then Thread, and calls
     * dumpStack on the result. self is not used, and the result is always undefined.
     */
    public static Object runScript$$$function(Object self, final ScriptObject scope)
    {
        // The innermost call runs first: site$137 reads java from the scope, site$136 reads lang,
        // site$135 reads Thread, and site$134 calls dumpStack with that object as the receiver.
        site$134(site$135(site$136(site$137(scope))));
        return ScriptRuntime.UNDEFINED;
    }
    
    /**
     * Body of Error.prototype.toString. It builds the text from this.name and this.message, and
     * reads undefined and String through the scope.
     */
    public static Object $function$1(Object self, final ScriptObject scope)
    {
        Object message;
        // Both locals start as undefined, and typeStr is overwritten on the next line.
        Object typeStr = message = ScriptRuntime.UNDEFINED;
        // Example: this.name undefined gives "Error"; this.name "TypeError" is passed through the
        // scope's String and stays "TypeError". The name is read twice, once for the test and once
        // for the conversion.
        typeStr = ScriptRuntime.EQ(site$138(self), site$139(scope)) ? "Error" : site$140(scope, site$141(self));
        // Reads this.message, which is an instance's own message or the "" default on the
        // prototype.
        message = site$142(self);
        // Example: name "RangeError" with message "too big" gives "RangeError: too big", and
        // message undefined gives just "RangeError". Message "" is not loosely equal to undefined,
        // so the result is "RangeError: ". Both parts pass through toPrimitive and toString before
        // they are joined.
        return ScriptRuntime.EQ(message, site$143(scope)) ? typeStr : 
            new StringBuilder().append(ScriptRuntime.toString(ScriptRuntime.toPrimitive(typeStr))).append(": ").append(ScriptRuntime.toString(ScriptRuntime.toPrimitive(site$144(scope, message)))).toString();
    }
    
    /**
     * Getter behind Error.prototype.stack. It returns a new array holding the Java stack frames of
     * this.nashornException whose file name ends in ".js". The array is empty when that property
     * is not a java.lang.Throwable.
     */
    public static Object runScript$$$function$2(Object self, final ScriptObject scope)
    {
        // i is a double so that it matches the (Object, double) getIndex sites. It is reset to 0.0
        // when the loop starts.
        double     i = ScriptRuntime.UNDEFINEDNUMBER;
		Undefined dynamic = ScriptRuntime.UNDEFINED;
        Object      ret = dynamic;
        Object    stack = dynamic;
        Object fileName = dynamic;
        // A new empty array is created on every read, so callers do not share a result.
        ret = ScriptRuntime.allocate(new Object[0]);
        // The instanceof test compares this.nashornException with java.lang.Throwable, which is
        // resolved as global java, then lang, then Throwable.
        if(ScriptRuntime.INSTANCEOF(site$145(self), site$146(site$147(site$148(scope)))))
        {
            // this.nashornException is read a second time through its own site, then getStackTrace
            // is called on it.
            stack = site$149(site$150(self));
            // stack.length is read again on every pass, and i is boxed by toObject for the LT
            // comparison.
            for(i = 0.0D; ScriptRuntime.LT(ScriptRuntime.toObject(i), site$151(stack)); i += 1.0D)
            {
                // Reads the fileName of frame i through the getIndex site and then a property
                // read.
                fileName = site$152(site$153(stack, i));
                // A frame is kept when fileName is not null and the regular expression \.js$
                // matches it. Example: frames from "a.js", "Foo.java" and a null file name give a
                // one-element array holding the a.js frame. A new RegExp object is built on each
                // pass.
                if(ScriptRuntime.NE(fileName, null) && ScriptRuntime.toBoolean(site$154(ScriptRuntime.newRegExp("\\.js$", ""), fileName)))
                    site$155(ret, site$156(stack, i));
            }
        }
        // The array is empty when there is no Throwable or when no frame has a .js file.
        return ret;
    }
    
    /**
     * Body of Error.prototype.printStackTrace. It prints the Java stack of this.nashornException
     * when that is a java.lang.Throwable. Otherwise it writes a fixed notice to
     * java.lang.System.err. It always returns undefined.
     */
    public static Object runScript$$$function$3(Object self, final ScriptObject scope)
    {
        // The Throwable check is the same one the stack getter makes. The else branch resolves
        // java.lang.System.err and calls println on it with one argument.
        if(ScriptRuntime.INSTANCEOF(site$157(self), site$158(site$159(site$160(scope))))) site$161(site$162(self));
        else site$163(site$164(site$165(site$166(site$167(scope)))), "<stack trace not available>");
        return ScriptRuntime.UNDEFINED;
    }
    
    /**
     * Same steps as Error, but new objects inherit from EvalError.prototype, through site$168 to
     * site$173 in cells 215 to 220. None of the seven error functions calls another, so a change
     * to one must be copied into each of the others.
     */
    public static Object EvalError(Object self, final ScriptObject scope, Object message)
    {
        // A new object with a fresh JS$ map, as in Error.
        Object errorObject = new JS$(PropertyMap.newMap(JS$.class));
        // Prototype chain for the result: the object, then EvalError.prototype, then
        // Error.prototype. runScript sets the last link.
        site$168(errorObject, site$169(site$170(scope)));
        // Same message rule as Error: a value loosely equal to undefined becomes "", and anything
        // else goes through the scope's String.
        site$171(errorObject, ScriptRuntime.EQ(message, site$172(scope)) ? "" : site$173(scope, message));
        return errorObject;
    }
    
    /**
     * RangeError variant, through site$174 to site$179 in cells 221 to 226.
     */
    public static Object RangeError(Object self, final ScriptObject scope, Object message)
    {
        Object errorObject = new JS$(PropertyMap.newMap(JS$.class));
        // Instances inherit from RangeError.prototype, whose name is "RangeError".
        site$174(errorObject, site$175(site$176(scope)));
        // Example: message 1e3 becomes String(1e3); message undefined becomes "".
        site$177(errorObject, ScriptRuntime.EQ(message, site$178(scope)) ? "" : site$179(scope, message));
        return errorObject;
    }
    
    /**
     * ReferenceError variant, through site$180 to site$185 in cells 227 to 232.
     */
    public static Object ReferenceError(Object self, final ScriptObject scope, Object message)
    {
        Object errorObject = new JS$(PropertyMap.newMap(JS$.class));
        // Instances inherit from ReferenceError.prototype as read at call time.
        site$180(errorObject, site$181(site$182(scope)));
        // The same message rule as the other six error functions.
        site$183(errorObject, ScriptRuntime.EQ(message, site$184(scope)) ? "" : site$185(scope, message));
        return errorObject;
    }
    
    /**
     * SyntaxError variant, through site$186 to site$191 in cells 233 to 238.
     */
    public static Object SyntaxError(Object self, final ScriptObject scope, Object message)
    {
        Object errorObject = new JS$(PropertyMap.newMap(JS$.class));
        // Instances inherit from SyntaxError.prototype as read at call time.
        site$186(errorObject, site$187(site$188(scope)));
        // The same message rule as the other six error functions.
        site$189(errorObject, ScriptRuntime.EQ(message, site$190(scope)) ? "" : site$191(scope, message));
        return errorObject;
    }
    
    /**
     * TypeError variant, through site$192 to site$197 in cells 239 to 244.
     */
    public static Object TypeError(Object self, final ScriptObject scope, Object message)
    {
        Object errorObject = new JS$(PropertyMap.newMap(JS$.class));
        // Instances inherit from TypeError.prototype as read at call time.
        site$192(errorObject, site$193(site$194(scope)));
        // The same message rule as the other six error functions.
        site$195(errorObject, ScriptRuntime.EQ(message, site$196(scope)) ? "" : site$197(scope, message));
        return errorObject;
    }
    
    /**
     * URIError variant, through site$198 to site$203 in cells 245 to 250, the highest cell index
     * in this class.
     */
    public static Object URIError(Object self, final ScriptObject scope, Object message)
    {
        Object errorObject = new JS$(PropertyMap.newMap(JS$.class));
        // Instances inherit from URIError.prototype as read at call time.
        site$198(errorObject, site$199(site$200(scope)));
        // The same message rule as the other six error functions.
        site$201(errorObject, ScriptRuntime.EQ(message, site$202(scope)) ? "" : site$203(scope, message));
        return errorObject;
    }
    
	/**
	 * Resolves the static getter G$URIError of the scope class, used for the URIError slot of
	 * $map. The handle is looked up once and cached in cell 0.
	 */
	private static MethodHandle handle$0() {
			// A null cell means nothing is stored yet. Two threads may both do the lookup;
			// Linkage$.keep stores the first result and hands it to both.
			Linkage$ cell = Linkage$.cells.get(0);
			if (cell == null) {
				try {
					// Looked up with type$0, the (Object)Object shape shared by every G$ getter
					// handle resolved in this class.
					MethodHandle handle = MethodHandles.lookup().findStatic(JS$OError_OEvalError_ORangeError_OReferenceError_OSyntaxError_OTypeError_OURIError.class, "G$URIError", type$0());
					cell = Linkage$.keep(0, handle, null);
				}
				catch(ReflectiveOperationException _e) {
					// A reflective failure is converted by Linkage$.failure, so the cell only ever
					// caches a LinkageError.
					cell = Linkage$.keep(0, null, Linkage$.failure(_e));
				}
				catch(LinkageError _e) {
					cell = Linkage$.keep(0, null, _e);
				}
			}
			// get() returns the handle or throws the cached error. Nothing here catches it, so a
			// failure during the static block propagates out of class initialization.
			return (MethodHandle) cell.get();
		}


  /**
   * (Object)Object: the type of every getter handle and of every one-argument site, such as global
   * reads, property reads and zero-argument calls like dumpStack or getStackTrace.
   */
  private static MethodType type$0() {
    var paramTypes = new Class<?>[] { Object.class };
    var returnType = Object.class;
    return MethodType.methodType(returnType, paramTypes);
  }

  /**
   * Setter S$URIError of the scope class for the URIError slot, cached in cell 1.
   */
  private static MethodHandle handle$1() {
    var linkage = Linkage$.cells.get(1);
    if (linkage == null) {
      try {
        var lookup = MethodHandles.lookup();
        var holderClass = JS$OError_OEvalError_ORangeError_OReferenceError_OSyntaxError_OTypeError_OURIError.class;
        var name = "S$URIError";
        var type = type$1();
        // The lookup uses type$1, so the setter must be static and take (Object, Object) returning
        // void.
        var handle = lookup.findStatic(holderClass, name, type);
        linkage = Linkage$.keep(1, handle, null);
      } catch (ReflectiveOperationException error) {
        linkage = Linkage$.keep(1, null, Linkage$.failure(error));
      } catch (LinkageError error) {
        linkage = Linkage$.keep(1, null, error);
      }
    }
    // Returns the cached handle, or throws the cached LinkageError on every call after a failure.
    return (MethodHandle) linkage.get();
  }

  /**
   * (Object,Object)void: the type of every setter handle and every bootstrapSet site, whose target
   * takes the owner and the value and returns nothing.
   */
  private static MethodType type$1() {
    var paramTypes = new Class<?>[] { Object.class, Object.class };
    var returnType = void.class;
    return MethodType.methodType(returnType, paramTypes);
  }

  /**
   * Getter G$TypeError of the scope class, cached in cell 2.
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

  /**
   * Setter S$TypeError, cached in cell 3.
   */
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

  /**
   * Getter G$SyntaxError, cached in cell 4.
   */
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

  /**
   * Setter S$SyntaxError, cached in cell 5.
   */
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

  /**
   * Getter G$ReferenceError, cached in cell 6.
   */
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

  /**
   * Setter S$ReferenceError, cached in cell 7.
   */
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

  /**
   * Getter G$RangeError, cached in cell 8.
   */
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

  /**
   * Setter S$RangeError, cached in cell 9.
   */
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

  /**
   * Getter G$EvalError, cached in cell 10.
   */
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

  /**
   * Setter S$EvalError, cached in cell 11.
   */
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

  /**
   * Getter G$Error, cached in cell 12. $map lists Error first even though its handles are numbered
   * last.
   */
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

  /**
   * Setter S$Error, cached in cell 13.
   */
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
   * Getter G$configurable of JS$Owritable_Oenumerable_Oconfigurable, cached in cell 14. The static
   * block calls this method seven times, and every call after the first returns the handle already
   * in the cell.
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

  /**
   * Setter S$configurable, cached in cell 15 and shared by the seven prototype-locking maps.
   */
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

  /**
   * Getter G$enumerable of JS$Owritable_Oenumerable_Oconfigurable, cached in cell 16. It is a
   * different handle from the enumerable getters of the other descriptor classes because the
   * holder class differs.
   */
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

  /**
   * Setter S$enumerable of JS$Owritable_Oenumerable_Oconfigurable, cached in cell 17.
   */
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

  /**
   * Getter G$writable, cached in cell 18.
   */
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

  /**
   * Setter S$writable, cached in cell 19.
   */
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
   * Getter G$enumerable of JS$Ovalue_Oenumerable, cached in cell 20 and used by both $map$2 and
   * $map$4.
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

  /**
   * Setter S$enumerable of JS$Ovalue_Oenumerable, cached in cell 21.
   */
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

  /**
   * Getter G$value of JS$Ovalue_Oenumerable, cached in cell 22. It exposes the function stored in
   * the value field.
   */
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

  /**
   * Setter S$value, cached in cell 23.
   */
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

  /**
   * Getter G$enumerable of JS$Oget_Oenumerable, cached in cell 24.
   */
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

  /**
   * Setter S$enumerable of JS$Oget_Oenumerable, cached in cell 25.
   */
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

  /**
   * Getter G$get of JS$Oget_Oenumerable, cached in cell 26. It exposes the stack getter function
   * to defineProperty.
   */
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

  /**
   * Setter S$get, cached in cell 27.
   */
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

  /**
   * Getter G$enumerable of JS$Oenumerable, cached in cell 28 and shared by $map$11 to $map$17.
   */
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

  /**
   * Setter S$enumerable of JS$Oenumerable, cached in cell 29.
   */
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
   * Writes the Error binding in the scope. On first use it links a bootstrapSet site named "Error"
   * with type$1, then invokes the site's current target with (scope, function).
   */
  private static void site$0(Object owner, Object value) {
    var linkage = Linkage$.cells.get(30);
    if (linkage == null) {
      try {
        // handle$30 is resolved first. A failure there is a LinkageError, which the catch below
        // also caches, in cell 30.
        var initializer = handle$30();
        var lookup = MethodHandles.lookup();
        var name = "Error";
        var type = type$1();
        // Linkage$.site calls the bootstrap with (lookup, name, type). It rejects a result that is
        // not a CallSite or whose target type is not exactly type$1.
        var site = Linkage$.site(initializer, lookup, name, type);
        linkage = Linkage$.keep(30, site, null);
      } catch (LinkageError error) {
        // Only LinkageError is cached. Any other Error from the bootstrap passes out uncached, so
        // the next call tries to link again.
        linkage = Linkage$.keep(30, null, error);
      }
    }
    // The target is fetched from the site on every call rather than kept, so a target that is
    // later changed is picked up.
    try {
      var site = (CallSite) linkage.get();
      var target = site.getTarget();
      // invokeExact needs the static types to match type$1 exactly, (Object,Object)void, which is
      // why both parameters are declared Object and the result is discarded.
      target.invokeExact(owner, value);
    } catch (Throwable escaping) {
      // pass rethrows whatever was thrown unchanged, whether from the target or a cached
      // LinkageError from linkage.get().
      throw Linkage$.pass(escaping);
    }
  }

  /**
   * bootstrapSet of Linker, the bootstrap for every property-write site in this class: the scope
   * bindings and the name, message, toString and __proto__ writes.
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
   * (Lookup, String, MethodType)CallSite, the standard bootstrap signature. Linkage$.site passes
   * its arguments in this order, and each Linker bootstrap here is looked up with it.
   */
  private static MethodType type$2() {
    var paramTypes = new Class<?>[] { MethodHandles.Lookup.class, String.class, MethodType.class };
    var returnType = CallSite.class;
    return MethodType.methodType(returnType, paramTypes);
  }

  /**
   * Code handle for the Error function, typed by type$3.
   */
  private static MethodHandle handle$31() {
    var linkage = Linkage$.cells.get(32);
    if (linkage == null) {
      try {
        var lookup = MethodHandles.lookup();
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
   * (Object, ScriptObject, Object)Object: the type of the seven error functions. The ScriptObject
   * parameter is the scope they read Error, undefined and String through.
   */
  private static MethodType type$3() {
    var paramTypes = new Class<?>[] { Object.class, ScriptObject.class, Object.class };
    var returnType = Object.class;
    return MethodType.methodType(returnType, paramTypes);
  }

  /**
   * The JS$(PropertyMap) constructor as a handle, passed as the allocator of every function
   * runScript creates.
   */
  private static MethodHandle handle$32() {
    var linkage = Linkage$.cells.get(33);
    if (linkage == null) {
      try {
        var lookup = MethodHandles.lookup();
        var constructorClass = JS$.class;
        var parameterTypes = type$4();
        // findConstructor takes the parameter types with a void return and yields a handle that
        // returns the new JS$.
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
   * One PropertyMap parameter with a void return, the form findConstructor expects.
   */
  private static MethodType type$4() {
    var paramTypes = new Class<?>[] { PropertyMap.class };
    var returnType = void.class;
    return MethodType.methodType(returnType, paramTypes);
  }


    /**
     * Writes the EvalError binding in the scope, using the bootstrapSet site in cell 34.
     */
    private static void site$1(Object arg0, Object arg1) {
        Linkage$ cell34 = Linkage$.cells.get(34);
        if (cell34 == null) {
            try {
                CallSite site = Linkage$.site(handle$30(), MethodHandles.lookup(),
                        "EvalError", type$1());
                cell34 = Linkage$.keep(34, site, null);
            } catch (LinkageError error) {
                cell34 = Linkage$.keep(34, null, error);
            }
        }
        // A cached linkage error is thrown by get() inside this try and passes through pass
        // unchanged.
        try {
            ((CallSite) cell34.get()).getTarget().invokeExact(arg0, arg1);
        } catch (Throwable caughtError) {
            throw Linkage$.pass(caughtError);
        }
    }

    /**
     * Code handle for NativeError.EvalError, cached in cell 35 and typed by type$3 like the other
     * six error functions.
     */
    private static MethodHandle handle$33() {
        Linkage$ cell35 = Linkage$.cells.get(35);
        if (cell35 == null) {
            try {
                MethodHandle method = MethodHandles.lookup().findStatic(NativeError.class,
                        "EvalError", type$3());
                cell35 = Linkage$.keep(35, method, null);
            } catch (ReflectiveOperationException error) {
                cell35 = Linkage$.keep(35, null, Linkage$.failure(error));
            } catch (LinkageError error) {
                cell35 = Linkage$.keep(35, null, error);
            }
        }
        return (MethodHandle) cell35.get();
    }

    /**
     * Writes the RangeError binding, using cell 36.
     */
    private static void site$2(Object arg0, Object arg1) {
        Linkage$ cell36 = Linkage$.cells.get(36);
        if (cell36 == null) {
            try {
                CallSite site = Linkage$.site(handle$30(), MethodHandles.lookup(),
                        "RangeError", type$1());
                cell36 = Linkage$.keep(36, site, null);
            } catch (LinkageError error) {
                cell36 = Linkage$.keep(36, null, error);
            }
        }
        try {
            ((CallSite) cell36.get()).getTarget().invokeExact(arg0, arg1);
        } catch (Throwable caughtError) {
            throw Linkage$.pass(caughtError);
        }
    }

    /**
     * Code handle for NativeError.RangeError, cached in cell 37.
     */
    private static MethodHandle handle$34() {
        Linkage$ cell37 = Linkage$.cells.get(37);
        if (cell37 == null) {
            try {
                MethodHandle method = MethodHandles.lookup().findStatic(NativeError.class,
                        "RangeError", type$3());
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
     * Writes the ReferenceError binding, using cell 38.
     */
    private static void site$3(Object arg0, Object arg1) {
        Linkage$ cell38 = Linkage$.cells.get(38);
        if (cell38 == null) {
            try {
                CallSite site = Linkage$.site(handle$30(), MethodHandles.lookup(),
                        "ReferenceError", type$1());
                cell38 = Linkage$.keep(38, site, null);
            } catch (LinkageError error) {
                cell38 = Linkage$.keep(38, null, error);
            }
        }
        try {
            ((CallSite) cell38.get()).getTarget().invokeExact(arg0, arg1);
        } catch (Throwable caughtError) {
            throw Linkage$.pass(caughtError);
        }
    }

    /**
     * Code handle for NativeError.ReferenceError, cached in cell 39.
     */
    private static MethodHandle handle$35() {
        Linkage$ cell39 = Linkage$.cells.get(39);
        if (cell39 == null) {
            try {
                MethodHandle method = MethodHandles.lookup().findStatic(NativeError.class,
                        "ReferenceError", type$3());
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
     * Writes the SyntaxError binding, using cell 40.
     */
    private static void site$4(Object arg0, Object arg1) {
        Linkage$ cell40 = Linkage$.cells.get(40);
        if (cell40 == null) {
            try {
                CallSite site = Linkage$.site(handle$30(), MethodHandles.lookup(),
                        "SyntaxError", type$1());
                cell40 = Linkage$.keep(40, site, null);
            } catch (LinkageError error) {
                cell40 = Linkage$.keep(40, null, error);
            }
        }
        try {
            ((CallSite) cell40.get()).getTarget().invokeExact(arg0, arg1);
        } catch (Throwable caughtError) {
            throw Linkage$.pass(caughtError);
        }
    }

    /**
     * Code handle for NativeError.SyntaxError, cached in cell 41.
     */
    private static MethodHandle handle$36() {
        Linkage$ cell41 = Linkage$.cells.get(41);
        if (cell41 == null) {
            try {
                MethodHandle method = MethodHandles.lookup().findStatic(NativeError.class,
                        "SyntaxError", type$3());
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
     * Writes the TypeError binding, using cell 42.
     */
    private static void site$5(Object arg0, Object arg1) {
        Linkage$ cell42 = Linkage$.cells.get(42);
        if (cell42 == null) {
            try {
                CallSite site = Linkage$.site(handle$30(), MethodHandles.lookup(),
                        "TypeError", type$1());
                cell42 = Linkage$.keep(42, site, null);
            } catch (LinkageError error) {
                cell42 = Linkage$.keep(42, null, error);
            }
        }
        try {
            ((CallSite) cell42.get()).getTarget().invokeExact(arg0, arg1);
        } catch (Throwable caughtError) {
            throw Linkage$.pass(caughtError);
        }
    }

    /**
     * Code handle for NativeError.TypeError, cached in cell 43.
     */
    private static MethodHandle handle$37() {
        Linkage$ cell43 = Linkage$.cells.get(43);
        if (cell43 == null) {
            try {
                MethodHandle method = MethodHandles.lookup().findStatic(NativeError.class,
                        "TypeError", type$3());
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
     * Writes the URIError binding, using cell 44.
     */
    private static void site$6(Object arg0, Object arg1) {
        Linkage$ cell44 = Linkage$.cells.get(44);
        if (cell44 == null) {
            try {
                CallSite site = Linkage$.site(handle$30(), MethodHandles.lookup(),
                        "URIError", type$1());
                cell44 = Linkage$.keep(44, site, null);
            } catch (LinkageError error) {
                cell44 = Linkage$.keep(44, null, error);
            }
        }
        try {
            ((CallSite) cell44.get()).getTarget().invokeExact(arg0, arg1);
        } catch (Throwable caughtError) {
            throw Linkage$.pass(caughtError);
        }
    }

    /**
     * Code handle for NativeError.URIError, cached in cell 45.
     */
    private static MethodHandle handle$38() {
        Linkage$ cell45 = Linkage$.cells.get(45);
        if (cell45 == null) {
            try {
                MethodHandle method = MethodHandles.lookup().findStatic(NativeError.class,
                        "URIError", type$3());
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
     * Reads the global Object as the receiver of Error's prototype-locking call. Like every
     * bootstrapGetGlobal site here, it is passed the scope as its only argument.
     */
    private static Object site$7(Object arg0) {
        Linkage$ cell46 = Linkage$.cells.get(46);
        if (cell46 == null) {
            try {
                CallSite site = Linkage$.site(handle$39(), MethodHandles.lookup(),
                        "Object", type$0());
                cell46 = Linkage$.keep(46, site, null);
            } catch (LinkageError error) {
                cell46 = Linkage$.keep(46, null, error);
            }
        }
        try {
            // The value is returned as Object, matching type$0, so invokeExact links without
            // conversion.
            return ((CallSite) cell46.get()).getTarget().invokeExact(arg0);
        } catch (Throwable caughtError) {
            throw Linkage$.pass(caughtError);
        }
    }

    /**
     * bootstrapGetGlobal, the bootstrap for each name read through the scope: Object, the seven
     * constructors, undefined and java.
     */
    private static MethodHandle handle$39() {
        Linkage$ cell47 = Linkage$.cells.get(47);
        if (cell47 == null) {
            try {
                MethodHandle method = MethodHandles.lookup().findStatic(Linker.class,
                        "bootstrapGetGlobal", type$2());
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
     * Reads the global Error as the object whose prototype property gets locked. Its site is
     * cached in cell 48.
     */
    private static Object site$8(Object arg0) {
        Linkage$ cell48 = Linkage$.cells.get(48);
        if (cell48 == null) {
            try {
                CallSite site = Linkage$.site(handle$39(), MethodHandles.lookup(),
                        "Error", type$0());
                cell48 = Linkage$.keep(48, site, null);
            } catch (LinkageError error) {
                cell48 = Linkage$.keep(48, null, error);
            }
        }
        try {
            return ((CallSite) cell48.get()).getTarget().invokeExact(arg0);
        } catch (Throwable caughtError) {
            throw Linkage$.pass(caughtError);
        }
    }

    /**
     * Calls defineProperty on Object with (Error, "prototype", descriptor). The first argument is
     * the object the named member is taken from.
     */
    private static Object site$9(Object arg0, Object arg1, Object arg2, Object arg3) {
        Linkage$ cell49 = Linkage$.cells.get(49);
        if (cell49 == null) {
            try {
                CallSite site = Linkage$.site(handle$40(), MethodHandles.lookup(),
                        "defineProperty", type$5());
                cell49 = Linkage$.keep(49, site, null);
            } catch (LinkageError error) {
                cell49 = Linkage$.keep(49, null, error);
            }
        }
        try {
            // All four values are declared Object so the call matches type$5 exactly.
            return ((CallSite) cell49.get()).getTarget().invokeExact(arg0, arg1, arg2, arg3);
        } catch (Throwable caughtError) {
            throw Linkage$.pass(caughtError);
        }
    }

    /**
     * bootstrapCall, the bootstrap for each named call in this class. The first argument is the
     * object the member is taken from and the rest are the call's arguments, as its uses show:
     * push on ret, test on a RegExp and println on System.err.
     */
    private static MethodHandle handle$40() {
        Linkage$ cell50 = Linkage$.cells.get(50);
        if (cell50 == null) {
            try {
                MethodHandle method = MethodHandles.lookup().findStatic(Linker.class,
                        "bootstrapCall", type$2());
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
     * Four Objects in and Object out: a receiver plus three arguments, the shape of every
     * defineProperty call in runScript.
     */
    private static MethodType type$5() {
        Class<?>[] parameterTypes = { Object.class, Object.class, Object.class, Object.class };
        return MethodType.methodType(Object.class, parameterTypes);
    }

    /**
     * Reads Object again for the dumpStack definition, with its own site in cell 51.
     */
    private static Object site$10(Object arg0) {
        Linkage$ cell51 = Linkage$.cells.get(51);
        if (cell51 == null) {
            try {
                CallSite site = Linkage$.site(handle$39(), MethodHandles.lookup(),
                        "Object", type$0());
                cell51 = Linkage$.keep(51, site, null);
            } catch (LinkageError error) {
                cell51 = Linkage$.keep(51, null, error);
            }
        }
        try {
            return ((CallSite) cell51.get()).getTarget().invokeExact(arg0);
        } catch (Throwable caughtError) {
            throw Linkage$.pass(caughtError);
        }
    }

    /**
     * Reads Error as the target of the dumpStack definition, in cell 52.
     */
    private static Object site$11(Object arg0) {
        Linkage$ cell52 = Linkage$.cells.get(52);
        if (cell52 == null) {
            try {
                CallSite site = Linkage$.site(handle$39(), MethodHandles.lookup(),
                        "Error", type$0());
                cell52 = Linkage$.keep(52, site, null);
            } catch (LinkageError error) {
                cell52 = Linkage$.keep(52, null, error);
            }
        }
        try {
            return ((CallSite) cell52.get()).getTarget().invokeExact(arg0);
        } catch (Throwable caughtError) {
            throw Linkage$.pass(caughtError);
        }
    }

    /**
     * Code handle for runScript$$$function, the body of Error.dumpStack, cached in cell 53.
     */
    private static MethodHandle handle$41() {
        Linkage$ cell53 = Linkage$.cells.get(53);
        if (cell53 == null) {
            try {
                MethodHandle method = MethodHandles.lookup().findStatic(NativeError.class,
                        "runScript$$$function", type$6());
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
     * (Object self, ScriptObject scope)Object: the type of the four functions that take no script
     * arguments, namely dumpStack, toString, the stack getter and printStackTrace.
     */
    private static MethodType type$6() {
        Class<?>[] parameterTypes = { Object.class, ScriptObject.class };
        return MethodType.methodType(Object.class, parameterTypes);
    }

    /**
     * Calls defineProperty on Object with (Error, "dumpStack", value descriptor), in cell 54.
     */
    private static Object site$12(Object arg0, Object arg1, Object arg2, Object arg3) {
        Linkage$ cell54 = Linkage$.cells.get(54);
        if (cell54 == null) {
            try {
                CallSite site = Linkage$.site(handle$40(), MethodHandles.lookup(),
                        "defineProperty", type$5());
                cell54 = Linkage$.keep(54, site, null);
            } catch (LinkageError error) {
                cell54 = Linkage$.keep(54, null, error);
            }
        }
        try {
            return ((CallSite) cell54.get()).getTarget().invokeExact(arg0, arg1, arg2, arg3);
        } catch (Throwable caughtError) {
            throw Linkage$.pass(caughtError);
        }
    }

    /**
     * Writes name on its first argument, which runScript passes as Error.prototype. Cell 55.
     */
    private static void site$13(Object arg0, Object arg1) {
        Linkage$ cell55 = Linkage$.cells.get(55);
        if (cell55 == null) {
            try {
                CallSite site = Linkage$.site(handle$30(), MethodHandles.lookup(),
                        "name", type$1());
                cell55 = Linkage$.keep(55, site, null);
            } catch (LinkageError error) {
                cell55 = Linkage$.keep(55, null, error);
            }
        }
        try {
            ((CallSite) cell55.get()).getTarget().invokeExact(arg0, arg1);
        } catch (Throwable caughtError) {
            throw Linkage$.pass(caughtError);
        }
    }

    /**
     * Reads the prototype property of its argument through bootstrapGet, in cell 56.
     */
    private static Object site$14(Object arg0) {
        Linkage$ cell56 = Linkage$.cells.get(56);
        if (cell56 == null) {
            try {
                CallSite site = Linkage$.site(handle$42(), MethodHandles.lookup(),
                        "prototype", type$0());
                cell56 = Linkage$.keep(56, site, null);
            } catch (LinkageError error) {
                cell56 = Linkage$.keep(56, null, error);
            }
        }
        try {
            return ((CallSite) cell56.get()).getTarget().invokeExact(arg0);
        } catch (Throwable caughtError) {
            throw Linkage$.pass(caughtError);
        }
    }

    /**
     * bootstrapGet, the bootstrap for property reads on a value: prototype, name, message, length,
     * fileName, and the lang, Thread, Throwable, System and err members.
     */
    private static MethodHandle handle$42() {
        Linkage$ cell57 = Linkage$.cells.get(57);
        if (cell57 == null) {
            try {
                MethodHandle method = MethodHandles.lookup().findStatic(Linker.class,
                        "bootstrapGet", type$2());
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
     * Reads global Error for the name write, in cell 58.
     */
    private static Object site$15(Object arg0) {
        Linkage$ cell58 = Linkage$.cells.get(58);
        if (cell58 == null) {
            try {
                CallSite site = Linkage$.site(handle$39(), MethodHandles.lookup(),
                        "Error", type$0());
                cell58 = Linkage$.keep(58, site, null);
            } catch (LinkageError error) {
                cell58 = Linkage$.keep(58, null, error);
            }
        }
        try {
            return ((CallSite) cell58.get()).getTarget().invokeExact(arg0);
        } catch (Throwable caughtError) {
            throw Linkage$.pass(caughtError);
        }
    }

    /**
     * Writes message on Error.prototype, in cell 59.
     */
    private static void site$16(Object arg0, Object arg1) {
        Linkage$ cell59 = Linkage$.cells.get(59);
        if (cell59 == null) {
            try {
                CallSite site = Linkage$.site(handle$30(), MethodHandles.lookup(),
                        "message", type$1());
                cell59 = Linkage$.keep(59, site, null);
            } catch (LinkageError error) {
                cell59 = Linkage$.keep(59, null, error);
            }
        }
        try {
            ((CallSite) cell59.get()).getTarget().invokeExact(arg0, arg1);
        } catch (Throwable caughtError) {
            throw Linkage$.pass(caughtError);
        }
    }

    /**
     * Reads the prototype of Error for the message write, in cell 60.
     */
    private static Object site$17(Object arg0) {
        Linkage$ cell60 = Linkage$.cells.get(60);
        if (cell60 == null) {
            try {
                CallSite site = Linkage$.site(handle$42(), MethodHandles.lookup(),
                        "prototype", type$0());
                cell60 = Linkage$.keep(60, site, null);
            } catch (LinkageError error) {
                cell60 = Linkage$.keep(60, null, error);
            }
        }
        try {
            return ((CallSite) cell60.get()).getTarget().invokeExact(arg0);
        } catch (Throwable caughtError) {
            throw Linkage$.pass(caughtError);
        }
    }

    /**
     * Reads global Error for the message write, in cell 61.
     */
    private static Object site$18(Object arg0) {
        Linkage$ cell61 = Linkage$.cells.get(61);
        if (cell61 == null) {
            try {
                CallSite site = Linkage$.site(handle$39(), MethodHandles.lookup(),
                        "Error", type$0());
                cell61 = Linkage$.keep(61, site, null);
            } catch (LinkageError error) {
                cell61 = Linkage$.keep(61, null, error);
            }
        }
        try {
            return ((CallSite) cell61.get()).getTarget().invokeExact(arg0);
        } catch (Throwable caughtError) {
            throw Linkage$.pass(caughtError);
        }
    }

    /**
     * Writes toString on Error.prototype, in cell 62. The write is a plain set, not a
     * defineProperty call.
     */
    private static void site$19(Object arg0, Object arg1) {
        Linkage$ cell62 = Linkage$.cells.get(62);
        if (cell62 == null) {
            try {
                CallSite site = Linkage$.site(handle$30(), MethodHandles.lookup(),
                        "toString", type$1());
                cell62 = Linkage$.keep(62, site, null);
            } catch (LinkageError error) {
                cell62 = Linkage$.keep(62, null, error);
            }
        }
        try {
            ((CallSite) cell62.get()).getTarget().invokeExact(arg0, arg1);
        } catch (Throwable caughtError) {
            throw Linkage$.pass(caughtError);
        }
    }

    /**
     * Reads the prototype of Error for the toString write, in cell 63.
     */
    private static Object site$20(Object arg0) {
        Linkage$ cell63 = Linkage$.cells.get(63);
        if (cell63 == null) {
            try {
                CallSite site = Linkage$.site(handle$42(), MethodHandles.lookup(),
                        "prototype", type$0());
                cell63 = Linkage$.keep(63, site, null);
            } catch (LinkageError error) {
                cell63 = Linkage$.keep(63, null, error);
            }
        }
        try {
            return ((CallSite) cell63.get()).getTarget().invokeExact(arg0);
        } catch (Throwable caughtError) {
            throw Linkage$.pass(caughtError);
        }
    }

    /**
     * Reads global Error for the toString write, in cell 64.
     */
    private static Object site$21(Object arg0) {
        Linkage$ cell64 = Linkage$.cells.get(64);
        if (cell64 == null) {
            try {
                CallSite site = Linkage$.site(handle$39(), MethodHandles.lookup(),
                        "Error", type$0());
                cell64 = Linkage$.keep(64, site, null);
            } catch (LinkageError error) {
                cell64 = Linkage$.keep(64, null, error);
            }
        }
        try {
            return ((CallSite) cell64.get()).getTarget().invokeExact(arg0);
        } catch (Throwable caughtError) {
            throw Linkage$.pass(caughtError);
        }
    }

    /**
     * Code handle for $function$1, installed as Error.prototype.toString, cached in cell 65.
     */
    private static MethodHandle handle$43() {
        Linkage$ cell65 = Linkage$.cells.get(65);
        if (cell65 == null) {
            try {
                MethodHandle method = MethodHandles.lookup().findStatic(NativeError.class,
                        "$function$1", type$6());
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
     * Reads global Object for the stack definition, in cell 66.
     */
    private static Object site$22(Object arg0) {
        Linkage$ cell66 = Linkage$.cells.get(66);
        if (cell66 == null) {
            try {
                CallSite site = Linkage$.site(handle$39(), MethodHandles.lookup(),
                        "Object", type$0());
                cell66 = Linkage$.keep(66, site, null);
            } catch (LinkageError error) {
                cell66 = Linkage$.keep(66, null, error);
            }
        }
        try {
            return ((CallSite) cell66.get()).getTarget().invokeExact(arg0);
        } catch (Throwable caughtError) {
            throw Linkage$.pass(caughtError);
        }
    }

    /**
     * Reads Error.prototype, the target of the stack definition, in cell 67.
     */
    private static Object site$23(Object arg0) {
        Linkage$ cell67 = Linkage$.cells.get(67);
        if (cell67 == null) {
            try {
                CallSite site = Linkage$.site(handle$42(), MethodHandles.lookup(),
                        "prototype", type$0());
                cell67 = Linkage$.keep(67, site, null);
            } catch (LinkageError error) {
                cell67 = Linkage$.keep(67, null, error);
            }
        }
        try {
            return ((CallSite) cell67.get()).getTarget().invokeExact(arg0);
        } catch (Throwable caughtError) {
            throw Linkage$.pass(caughtError);
        }
    }

    /**
     * Reads global Error for the stack definition, in cell 68.
     */
    private static Object site$24(Object arg0) {
        Linkage$ cell68 = Linkage$.cells.get(68);
        if (cell68 == null) {
            try {
                CallSite site = Linkage$.site(handle$39(), MethodHandles.lookup(),
                        "Error", type$0());
                cell68 = Linkage$.keep(68, site, null);
            } catch (LinkageError error) {
                cell68 = Linkage$.keep(68, null, error);
            }
        }
        try {
            return ((CallSite) cell68.get()).getTarget().invokeExact(arg0);
        } catch (Throwable caughtError) {
            throw Linkage$.pass(caughtError);
        }
    }

    /**
     * Code handle for runScript$$$function$2, the stack getter, cached in cell 69.
     */
    private static MethodHandle handle$44() {
        Linkage$ cell69 = Linkage$.cells.get(69);
        if (cell69 == null) {
            try {
                MethodHandle method = MethodHandles.lookup().findStatic(NativeError.class,
                        "runScript$$$function$2", type$6());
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
     * Calls defineProperty on Object with (Error.prototype, "stack", accessor descriptor), in cell
     * 70.
     */
    private static Object site$25(Object arg0, Object arg1, Object arg2, Object arg3) {
        Linkage$ cell70 = Linkage$.cells.get(70);
        if (cell70 == null) {
            try {
                CallSite site = Linkage$.site(handle$40(), MethodHandles.lookup(),
                        "defineProperty", type$5());
                cell70 = Linkage$.keep(70, site, null);
            } catch (LinkageError error) {
                cell70 = Linkage$.keep(70, null, error);
            }
        }
        try {
            return ((CallSite) cell70.get()).getTarget().invokeExact(arg0, arg1, arg2, arg3);
        } catch (Throwable caughtError) {
            throw Linkage$.pass(caughtError);
        }
    }



    // Each site links its call site on first use and caches it, or the linkage error, in its cell.

    private static Object site$26(Object target) {
        // Cell 71: the global Object read for the printStackTrace definition.
        Linkage$ linked = Linkage$.cells.get(71);
        if (linked == null) {
            try {
                linked = Linkage$.keep(71, Linkage$.site(handle$39(), MethodHandles.lookup(), "Object", type$0()), null);
            } catch (LinkageError error) {
                linked = Linkage$.keep(71, null, error);
            }
        }
        try {
            // The cast to Object is redundant for the compiler but keeps the call-site type
            // (Object)Object explicit, as invokeExact requires.
            return (Object) ((CallSite) linked.get()).getTarget().invokeExact(target);
        } catch (Throwable thrown) {
            throw Linkage$.pass(thrown);
        }
    }

    /**
     * Reads Error.prototype, the target of printStackTrace, in cell 72.
     */
    private static Object site$27(Object target) {
        Linkage$ linked = Linkage$.cells.get(72);
        if (linked == null) {
            try {
                linked = Linkage$.keep(72, Linkage$.site(handle$42(), MethodHandles.lookup(), "prototype", type$0()),
                        null);
            } catch (LinkageError error) {
                linked = Linkage$.keep(72, null, error);
            }
        }
        try {
            return (Object) ((CallSite) linked.get()).getTarget().invokeExact(target);
        } catch (Throwable thrown) {
            throw Linkage$.pass(thrown);
        }
    }

    /**
     * Reads global Error for the printStackTrace definition, in cell 73.
     */
    private static Object site$28(Object target) {
        Linkage$ linked = Linkage$.cells.get(73);
        if (linked == null) {
            try {
                linked = Linkage$.keep(73, Linkage$.site(handle$39(), MethodHandles.lookup(), "Error", type$0()), null);
            } catch (LinkageError error) {
                linked = Linkage$.keep(73, null, error);
            }
        }
        try {
            return (Object) ((CallSite) linked.get()).getTarget().invokeExact(target);
        } catch (Throwable thrown) {
            throw Linkage$.pass(thrown);
        }
    }

    /**
     * Code handle for runScript$$$function$3, the body of printStackTrace, cached in cell 74.
     */
    private static MethodHandle handle$45() {
        Linkage$ linked = Linkage$.cells.get(74);
        if (linked == null) {
            try {
                linked = Linkage$.keep(74,
                        MethodHandles.lookup().findStatic(NativeError.class, "runScript$$$function$3", type$6()), null);
            } catch (ReflectiveOperationException error) {
                linked = Linkage$.keep(74, null, Linkage$.failure(error));
            } catch (LinkageError error) {
                linked = Linkage$.keep(74, null, error);
            }
        }
        return (MethodHandle) linked.get();
    }

    /**
     * Calls defineProperty on Object with (Error.prototype, "printStackTrace", value descriptor),
     * in cell 75. The parameter names describe the positions: receiver, then three arguments.
     */
    private static Object site$29(Object callee, Object thisObject, Object first, Object second) {
        Linkage$ linked = Linkage$.cells.get(75);
        if (linked == null) {
            try {
                linked = Linkage$.keep(75,
                        Linkage$.site(handle$40(), MethodHandles.lookup(), "defineProperty", type$5()), null);
            } catch (LinkageError error) {
                linked = Linkage$.keep(75, null, error);
            }
        }
        try {
            return (Object) ((CallSite) linked.get()).getTarget().invokeExact(callee, thisObject, first, second);
        } catch (Throwable thrown) {
            throw Linkage$.pass(thrown);
        }
    }

    /**
     * Reads global Object for EvalError's prototype lock, in cell 76.
     */
    private static Object site$30(Object target) {
        Linkage$ linked = Linkage$.cells.get(76);
        if (linked == null) {
            try {
                linked = Linkage$.keep(76, Linkage$.site(handle$39(), MethodHandles.lookup(), "Object", type$0()), null);
            } catch (LinkageError error) {
                linked = Linkage$.keep(76, null, error);
            }
        }
        try {
            return (Object) ((CallSite) linked.get()).getTarget().invokeExact(target);
        } catch (Throwable thrown) {
            throw Linkage$.pass(thrown);
        }
    }

    /**
     * Reads global EvalError as the object whose prototype gets locked, in cell 77.
     */
    private static Object site$31(Object target) {
        Linkage$ linked = Linkage$.cells.get(77);
        if (linked == null) {
            try {
                linked = Linkage$.keep(77, Linkage$.site(handle$39(), MethodHandles.lookup(), "EvalError", type$0()),
                        null);
            } catch (LinkageError error) {
                linked = Linkage$.keep(77, null, error);
            }
        }
        try {
            return (Object) ((CallSite) linked.get()).getTarget().invokeExact(target);
        } catch (Throwable thrown) {
            throw Linkage$.pass(thrown);
        }
    }

    /**
     * Calls defineProperty on Object with (EvalError, "prototype", descriptor), in cell 78.
     */
    private static Object site$32(Object callee, Object thisObject, Object first, Object second) {
        Linkage$ linked = Linkage$.cells.get(78);
        if (linked == null) {
            try {
                linked = Linkage$.keep(78,
                        Linkage$.site(handle$40(), MethodHandles.lookup(), "defineProperty", type$5()), null);
            } catch (LinkageError error) {
                linked = Linkage$.keep(78, null, error);
            }
        }
        try {
            return (Object) ((CallSite) linked.get()).getTarget().invokeExact(callee, thisObject, first, second);
        } catch (Throwable thrown) {
            throw Linkage$.pass(thrown);
        }
    }

    /**
     * Writes name on EvalError.prototype, in cell 79.
     */
    private static void site$33(Object target, Object value) {
        Linkage$ linked = Linkage$.cells.get(79);
        if (linked == null) {
            try {
                linked = Linkage$.keep(79, Linkage$.site(handle$30(), MethodHandles.lookup(), "name", type$1()), null);
            } catch (LinkageError error) {
                linked = Linkage$.keep(79, null, error);
            }
        }
        try {
            ((CallSite) linked.get()).getTarget().invokeExact(target, value);
        } catch (Throwable thrown) {
            throw Linkage$.pass(thrown);
        }
    }

    /**
     * Reads the prototype of EvalError for the name write, in cell 80.
     */
    private static Object site$34(Object target) {
        Linkage$ linked = Linkage$.cells.get(80);
        if (linked == null) {
            try {
                linked = Linkage$.keep(80, Linkage$.site(handle$42(), MethodHandles.lookup(), "prototype", type$0()),
                        null);
            } catch (LinkageError error) {
                linked = Linkage$.keep(80, null, error);
            }
        }
        try {
            return (Object) ((CallSite) linked.get()).getTarget().invokeExact(target);
        } catch (Throwable thrown) {
            throw Linkage$.pass(thrown);
        }
    }

    /**
     * Reads global EvalError for the name write, in cell 81.
     */
    private static Object site$35(Object target) {
        Linkage$ linked = Linkage$.cells.get(81);
        if (linked == null) {
            try {
                linked = Linkage$.keep(81, Linkage$.site(handle$39(), MethodHandles.lookup(), "EvalError", type$0()),
                        null);
            } catch (LinkageError error) {
                linked = Linkage$.keep(81, null, error);
            }
        }
        try {
            return (Object) ((CallSite) linked.get()).getTarget().invokeExact(target);
        } catch (Throwable thrown) {
            throw Linkage$.pass(thrown);
        }
    }

    /**
     * Writes message on EvalError.prototype, in cell 82.
     */
    private static void site$36(Object target, Object value) {
        Linkage$ linked = Linkage$.cells.get(82);
        if (linked == null) {
            try {
                linked = Linkage$.keep(82, Linkage$.site(handle$30(), MethodHandles.lookup(), "message", type$1()),
                        null);
            } catch (LinkageError error) {
                linked = Linkage$.keep(82, null, error);
            }
        }
        try {
            ((CallSite) linked.get()).getTarget().invokeExact(target, value);
        } catch (Throwable thrown) {
            throw Linkage$.pass(thrown);
        }
    }

    /**
     * Reads the prototype of EvalError for the message write, in cell 83.
     */
    private static Object site$37(Object target) {
        Linkage$ linked = Linkage$.cells.get(83);
        if (linked == null) {
            try {
                linked = Linkage$.keep(83, Linkage$.site(handle$42(), MethodHandles.lookup(), "prototype", type$0()),
                        null);
            } catch (LinkageError error) {
                linked = Linkage$.keep(83, null, error);
            }
        }
        try {
            return (Object) ((CallSite) linked.get()).getTarget().invokeExact(target);
        } catch (Throwable thrown) {
            throw Linkage$.pass(thrown);
        }
    }

    /**
     * Reads global EvalError for the message write, in cell 84.
     */
    private static Object site$38(Object target) {
        Linkage$ linked = Linkage$.cells.get(84);
        if (linked == null) {
            try {
                linked = Linkage$.keep(84, Linkage$.site(handle$39(), MethodHandles.lookup(), "EvalError", type$0()),
                        null);
            } catch (LinkageError error) {
                linked = Linkage$.keep(84, null, error);
            }
        }
        try {
            return (Object) ((CallSite) linked.get()).getTarget().invokeExact(target);
        } catch (Throwable thrown) {
            throw Linkage$.pass(thrown);
        }
    }

    /**
     * Writes __proto__ on EvalError.prototype, in cell 85. The new value is Error.prototype, which
     * makes it the next link in the chain.
     */
    private static void site$39(Object target, Object value) {
        Linkage$ linked = Linkage$.cells.get(85);
        if (linked == null) {
            try {
                linked = Linkage$.keep(85, Linkage$.site(handle$30(), MethodHandles.lookup(), "__proto__", type$1()),
                        null);
            } catch (LinkageError error) {
                linked = Linkage$.keep(85, null, error);
            }
        }
        try {
            ((CallSite) linked.get()).getTarget().invokeExact(target, value);
        } catch (Throwable thrown) {
            throw Linkage$.pass(thrown);
        }
    }

    /**
     * Reads EvalError.prototype, the object whose __proto__ is written, in cell 86.
     */
    private static Object site$40(Object target) {
        Linkage$ linked = Linkage$.cells.get(86);
        if (linked == null) {
            try {
                linked = Linkage$.keep(86, Linkage$.site(handle$42(), MethodHandles.lookup(), "prototype", type$0()),
                        null);
            } catch (LinkageError error) {
                linked = Linkage$.keep(86, null, error);
            }
        }
        try {
            return (Object) ((CallSite) linked.get()).getTarget().invokeExact(target);
        } catch (Throwable thrown) {
            throw Linkage$.pass(thrown);
        }
    }

    /**
     * Reads global EvalError for the __proto__ write, in cell 87.
     */
    private static Object site$41(Object target) {
        Linkage$ linked = Linkage$.cells.get(87);
        if (linked == null) {
            try {
                linked = Linkage$.keep(87, Linkage$.site(handle$39(), MethodHandles.lookup(), "EvalError", type$0()),
                        null);
            } catch (LinkageError error) {
                linked = Linkage$.keep(87, null, error);
            }
        }
        try {
            return (Object) ((CallSite) linked.get()).getTarget().invokeExact(target);
        } catch (Throwable thrown) {
            throw Linkage$.pass(thrown);
        }
    }

    /**
     * Reads Error.prototype, the value stored into __proto__, in cell 88.
     */
    private static Object site$42(Object target) {
        Linkage$ linked = Linkage$.cells.get(88);
        if (linked == null) {
            try {
                linked = Linkage$.keep(88, Linkage$.site(handle$42(), MethodHandles.lookup(), "prototype", type$0()),
                        null);
            } catch (LinkageError error) {
                linked = Linkage$.keep(88, null, error);
            }
        }
        try {
            return (Object) ((CallSite) linked.get()).getTarget().invokeExact(target);
        } catch (Throwable thrown) {
            throw Linkage$.pass(thrown);
        }
    }

    /**
     * Reads global Error for that value, in cell 89.
     */
    private static Object site$43(Object target) {
        Linkage$ linked = Linkage$.cells.get(89);
        if (linked == null) {
            try {
                linked = Linkage$.keep(89, Linkage$.site(handle$39(), MethodHandles.lookup(), "Error", type$0()), null);
            } catch (LinkageError error) {
                linked = Linkage$.keep(89, null, error);
            }
        }
        try {
            return (Object) ((CallSite) linked.get()).getTarget().invokeExact(target);
        } catch (Throwable thrown) {
            throw Linkage$.pass(thrown);
        }
    }

    /**
     * Reads global Object for RangeError's prototype lock, in cell 90.
     */
    private static Object site$44(Object target) {
        Linkage$ linked = Linkage$.cells.get(90);
        if (linked == null) {
            try {
                linked = Linkage$.keep(90, Linkage$.site(handle$39(), MethodHandles.lookup(), "Object", type$0()), null);
            } catch (LinkageError error) {
                linked = Linkage$.keep(90, null, error);
            }
        }
        try {
            return (Object) ((CallSite) linked.get()).getTarget().invokeExact(target);
        } catch (Throwable thrown) {
            throw Linkage$.pass(thrown);
        }
    }

    /**
     * Reads global RangeError, in cell 91.
     */
    private static Object site$45(Object target) {
        Linkage$ linked = Linkage$.cells.get(91);
        if (linked == null) {
            try {
                linked = Linkage$.keep(91, Linkage$.site(handle$39(), MethodHandles.lookup(), "RangeError", type$0()),
                        null);
            } catch (LinkageError error) {
                linked = Linkage$.keep(91, null, error);
            }
        }
        try {
            return (Object) ((CallSite) linked.get()).getTarget().invokeExact(target);
        } catch (Throwable thrown) {
            throw Linkage$.pass(thrown);
        }
    }

    /**
     * Calls defineProperty on Object with (RangeError, "prototype", descriptor), in cell 92.
     */
    private static Object site$46(Object callee, Object thisObject, Object first, Object second) {
        Linkage$ linked = Linkage$.cells.get(92);
        if (linked == null) {
            try {
                linked = Linkage$.keep(92,
                        Linkage$.site(handle$40(), MethodHandles.lookup(), "defineProperty", type$5()), null);
            } catch (LinkageError error) {
                linked = Linkage$.keep(92, null, error);
            }
        }
        try {
            return (Object) ((CallSite) linked.get()).getTarget().invokeExact(callee, thisObject, first, second);
        } catch (Throwable thrown) {
            throw Linkage$.pass(thrown);
        }
    }

    /**
     * Writes name on RangeError.prototype, in cell 93.
     */
    private static void site$47(Object target, Object value) {
        Linkage$ linked = Linkage$.cells.get(93);
        if (linked == null) {
            try {
                linked = Linkage$.keep(93, Linkage$.site(handle$30(), MethodHandles.lookup(), "name", type$1()), null);
            } catch (LinkageError error) {
                linked = Linkage$.keep(93, null, error);
            }
        }
        try {
            ((CallSite) linked.get()).getTarget().invokeExact(target, value);
        } catch (Throwable thrown) {
            throw Linkage$.pass(thrown);
        }
    }

    /**
     * Reads the prototype of RangeError for the name write, in cell 94.
     */
    private static Object site$48(Object target) {
        Linkage$ linked = Linkage$.cells.get(94);
        if (linked == null) {
            try {
                linked = Linkage$.keep(94, Linkage$.site(handle$42(), MethodHandles.lookup(), "prototype", type$0()),
                        null);
            } catch (LinkageError error) {
                linked = Linkage$.keep(94, null, error);
            }
        }
        try {
            return (Object) ((CallSite) linked.get()).getTarget().invokeExact(target);
        } catch (Throwable thrown) {
            throw Linkage$.pass(thrown);
        }
    }

    /**
     * Reads global RangeError for the name write, in cell 95.
     */
    private static Object site$49(Object target) {
        Linkage$ linked = Linkage$.cells.get(95);
        if (linked == null) {
            try {
                linked = Linkage$.keep(95, Linkage$.site(handle$39(), MethodHandles.lookup(), "RangeError", type$0()),
                        null);
            } catch (LinkageError error) {
                linked = Linkage$.keep(95, null, error);
            }
        }
        try {
            return (Object) ((CallSite) linked.get()).getTarget().invokeExact(target);
        } catch (Throwable thrown) {
            throw Linkage$.pass(thrown);
        }
    }

    /**
     * Writes message on RangeError.prototype, in cell 96.
     */
    private static void site$50(Object target, Object value) {
        Linkage$ linked = Linkage$.cells.get(96);
        if (linked == null) {
            try {
                linked = Linkage$.keep(96, Linkage$.site(handle$30(), MethodHandles.lookup(), "message", type$1()),
                        null);
            } catch (LinkageError error) {
                linked = Linkage$.keep(96, null, error);
            }
        }
        try {
            ((CallSite) linked.get()).getTarget().invokeExact(target, value);
        } catch (Throwable thrown) {
            throw Linkage$.pass(thrown);
        }
    }

    /**
     * Reads the prototype of RangeError for the message write, in cell 97.
     */
    private static Object site$51(Object target) {
        Linkage$ linked = Linkage$.cells.get(97);
        if (linked == null) {
            try {
                linked = Linkage$.keep(97, Linkage$.site(handle$42(), MethodHandles.lookup(), "prototype", type$0()),
                        null);
            } catch (LinkageError error) {
                linked = Linkage$.keep(97, null, error);
            }
        }
        try {
            return (Object) ((CallSite) linked.get()).getTarget().invokeExact(target);
        } catch (Throwable thrown) {
            throw Linkage$.pass(thrown);
        }
    }

    /**
     * Reads global RangeError for the message write, in cell 98.
     */
    private static Object site$52(Object target) {
        Linkage$ linked = Linkage$.cells.get(98);
        if (linked == null) {
            try {
                linked = Linkage$.keep(98, Linkage$.site(handle$39(), MethodHandles.lookup(), "RangeError", type$0()),
                        null);
            } catch (LinkageError error) {
                linked = Linkage$.keep(98, null, error);
            }
        }
        try {
            return (Object) ((CallSite) linked.get()).getTarget().invokeExact(target);
        } catch (Throwable thrown) {
            throw Linkage$.pass(thrown);
        }
    }

    /**
     * Writes __proto__ on RangeError.prototype, in cell 99.
     */
    private static void site$53(Object target, Object value) {
        Linkage$ linked = Linkage$.cells.get(99);
        if (linked == null) {
            try {
                linked = Linkage$.keep(99, Linkage$.site(handle$30(), MethodHandles.lookup(), "__proto__", type$1()),
                        null);
            } catch (LinkageError error) {
                linked = Linkage$.keep(99, null, error);
            }
        }
        try {
            ((CallSite) linked.get()).getTarget().invokeExact(target, value);
        } catch (Throwable thrown) {
            throw Linkage$.pass(thrown);
        }
    }

    /**
     * Reads RangeError.prototype as the __proto__ target, in cell 100.
     */
    private static Object site$54(Object target) {
        Linkage$ linked = Linkage$.cells.get(100);
        if (linked == null) {
            try {
                linked = Linkage$.keep(100, Linkage$.site(handle$42(), MethodHandles.lookup(), "prototype", type$0()),
                        null);
            } catch (LinkageError error) {
                linked = Linkage$.keep(100, null, error);
            }
        }
        try {
            return (Object) ((CallSite) linked.get()).getTarget().invokeExact(target);
        } catch (Throwable thrown) {
            throw Linkage$.pass(thrown);
        }
    }

    /**
     * Reads global RangeError for that target, in cell 101.
     */
    private static Object site$55(Object target) {
        Linkage$ linked = Linkage$.cells.get(101);
        if (linked == null) {
            try {
                linked = Linkage$.keep(101, Linkage$.site(handle$39(), MethodHandles.lookup(), "RangeError", type$0()),
                        null);
            } catch (LinkageError error) {
                linked = Linkage$.keep(101, null, error);
            }
        }
        try {
            return (Object) ((CallSite) linked.get()).getTarget().invokeExact(target);
        } catch (Throwable thrown) {
            throw Linkage$.pass(thrown);
        }
    }

    /**
     * Reads Error.prototype as the new __proto__ value, in cell 102.
     */
    private static Object site$56(Object target) {
        Linkage$ linked = Linkage$.cells.get(102);
        if (linked == null) {
            try {
                linked = Linkage$.keep(102, Linkage$.site(handle$42(), MethodHandles.lookup(), "prototype", type$0()),
                        null);
            } catch (LinkageError error) {
                linked = Linkage$.keep(102, null, error);
            }
        }
        try {
            return (Object) ((CallSite) linked.get()).getTarget().invokeExact(target);
        } catch (Throwable thrown) {
            throw Linkage$.pass(thrown);
        }
    }

    /**
     * Reads global Error for that value, in cell 103.
     */
    private static Object site$57(Object target) {
        Linkage$ linked = Linkage$.cells.get(103);
        if (linked == null) {
            try {
                linked = Linkage$.keep(103, Linkage$.site(handle$39(), MethodHandles.lookup(), "Error", type$0()), null);
            } catch (LinkageError error) {
                linked = Linkage$.keep(103, null, error);
            }
        }
        try {
            return (Object) ((CallSite) linked.get()).getTarget().invokeExact(target);
        } catch (Throwable thrown) {
            throw Linkage$.pass(thrown);
        }
    }

    /**
     * Reads global Object for ReferenceError's prototype lock, in cell 104.
     */
    private static Object site$58(Object target) {
        Linkage$ linked = Linkage$.cells.get(104);
        if (linked == null) {
            try {
                linked = Linkage$.keep(104, Linkage$.site(handle$39(), MethodHandles.lookup(), "Object", type$0()),
                        null);
            } catch (LinkageError error) {
                linked = Linkage$.keep(104, null, error);
            }
        }
        try {
            return (Object) ((CallSite) linked.get()).getTarget().invokeExact(target);
        } catch (Throwable thrown) {
            throw Linkage$.pass(thrown);
        }
    }

    /**
     * Reads global ReferenceError, in cell 105.
     */
    private static Object site$59(Object target) {
        Linkage$ linked = Linkage$.cells.get(105);
        if (linked == null) {
            try {
                linked = Linkage$.keep(105,
                        Linkage$.site(handle$39(), MethodHandles.lookup(), "ReferenceError", type$0()), null);
            } catch (LinkageError error) {
                linked = Linkage$.keep(105, null, error);
            }
        }
        try {
            return (Object) ((CallSite) linked.get()).getTarget().invokeExact(target);
        } catch (Throwable thrown) {
            throw Linkage$.pass(thrown);
        }
    }

    /**
     * Calls defineProperty on Object with (ReferenceError, "prototype", descriptor), in cell 106.
     */
    private static Object site$60(Object callee, Object thisObject, Object first, Object second) {
        Linkage$ linked = Linkage$.cells.get(106);
        if (linked == null) {
            try {
                linked = Linkage$.keep(106,
                        Linkage$.site(handle$40(), MethodHandles.lookup(), "defineProperty", type$5()), null);
            } catch (LinkageError error) {
                linked = Linkage$.keep(106, null, error);
            }
        }
        try {
            return (Object) ((CallSite) linked.get()).getTarget().invokeExact(callee, thisObject, first, second);
        } catch (Throwable thrown) {
            throw Linkage$.pass(thrown);
        }
    }

    /**
     * Writes name on ReferenceError.prototype, in cell 107.
     */
    private static void site$61(Object target, Object value) {
        Linkage$ linked = Linkage$.cells.get(107);
        if (linked == null) {
            try {
                linked = Linkage$.keep(107, Linkage$.site(handle$30(), MethodHandles.lookup(), "name", type$1()), null);
            } catch (LinkageError error) {
                linked = Linkage$.keep(107, null, error);
            }
        }
        try {
            ((CallSite) linked.get()).getTarget().invokeExact(target, value);
        } catch (Throwable thrown) {
            throw Linkage$.pass(thrown);
        }
    }


    // Each site$ method links its call site on first use and caches the site, or the linkage error, by index.
    private static Object site$62(Object target) {
        // Cell 108: reads the prototype of ReferenceError for the name write.
        Linkage$ linkage = Linkage$.cells.get(108);
        if (linkage == null) {
            try {
                linkage = Linkage$.keep(108, Linkage$.site(handle$42(), MethodHandles.lookup(), "prototype", type$0()), null);
            } catch (LinkageError e) {
                linkage = Linkage$.keep(108, null, e);
            }
        }
        try {
            return (Object)((CallSite)linkage.get()).getTarget().invokeExact(target);
        } catch (Throwable t) {
            throw Linkage$.pass(t);
        }
    }

    /**
     * Reads global ReferenceError for the name write, in cell 109.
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
     * Writes message on ReferenceError.prototype, in cell 110.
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
     * Reads the prototype of ReferenceError for the message write, in cell 111.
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

    /**
     * Reads global ReferenceError for the message write, in cell 112.
     */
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
     * Writes __proto__ on ReferenceError.prototype, in cell 113.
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

    /**
     * Reads ReferenceError.prototype as the __proto__ target, in cell 114.
     */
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

    /**
     * Reads global ReferenceError for that target, in cell 115.
     */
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

    /**
     * Reads Error.prototype as the new __proto__ value, in cell 116.
     */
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

    /**
     * Reads global Error for that value, in cell 117.
     */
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

    /**
     * Reads global Object for SyntaxError's prototype lock, in cell 118.
     */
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

    /**
     * Reads global SyntaxError, in cell 119.
     */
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
     * Calls defineProperty on Object with (SyntaxError, "prototype", descriptor), in cell 120.
     * Here the parameter names are target, key, data and flag, but the positions match the other
     * defineProperty sites.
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
            return (Object)((CallSite)linkage.get()).getTarget().invokeExact(target, key, data, flag);
        } catch (Throwable t) {
            throw Linkage$.pass(t);
        }
    }

    /**
     * Writes name on SyntaxError.prototype, in cell 121.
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

    /**
     * Reads the prototype of SyntaxError for the name write, in cell 122.
     */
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

    /**
     * Reads global SyntaxError for the name write, in cell 123.
     */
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

    /**
     * Writes message on SyntaxError.prototype, in cell 124.
     */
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

    /**
     * Reads the prototype of SyntaxError for the message write, in cell 125.
     */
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

    /**
     * Reads global SyntaxError for the message write, in cell 126.
     */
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

    /**
     * Writes __proto__ on SyntaxError.prototype, in cell 127.
     */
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

    /**
     * Reads SyntaxError.prototype as the __proto__ target, in cell 128.
     */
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

    /**
     * Reads global SyntaxError for that target, in cell 129.
     */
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

    /**
     * Reads Error.prototype as the new __proto__ value, in cell 130.
     */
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

    /**
     * Reads global Error for that value, in cell 131.
     */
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

    /**
     * Reads global Object for TypeError's prototype lock, in cell 132.
     */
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

    /**
     * Reads global TypeError, in cell 133.
     */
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
     * Calls defineProperty on Object with (TypeError, "prototype", descriptor), in cell 134.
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
     * Writes name on TypeError.prototype, in cell 135.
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

    /**
     * Reads the prototype of TypeError for the name write, in cell 136.
     */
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

    /**
     * Reads global TypeError for the name write, in cell 137.
     */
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

    /**
     * Writes message on TypeError.prototype, in cell 138.
     */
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

    /**
     * Reads the prototype of TypeError for the message write, in cell 139.
     */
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

    /**
     * Reads global TypeError for the message write, in cell 140.
     */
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
     * Writes __proto__ on TypeError.prototype, in cell 141.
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

    /**
     * Reads TypeError.prototype as the __proto__ target, in cell 142.
     */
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

    /**
     * Reads global TypeError for that target, in cell 143.
     */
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
     * Reads Error.prototype as the new __proto__ value, in cell 144.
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

    /**
     * Reads global Error for that value, in cell 145. Its parameter is named self but receives the
     * scope.
     */
    private static Object site$99(final Object self) {
    		Linkage$ linked = Linkage$.cells.get(145);
    		if (linked == null) {
    			try {
    				linked = Linkage$.keep(145, Linkage$.site(handle$39(), MethodHandles.lookup(), "Error", type$0()), null);
    			} catch (final LinkageError e) {
    				linked = Linkage$.keep(145, null, e);
    			}
    		}
    		try {
    			return (Object) ((CallSite) linked.get()).getTarget().invokeExact(self);
    		} catch (final Throwable e) {
    			throw Linkage$.pass(e);
    		}
    	}
    
    /**
     * Reads global Object for URIError's prototype lock, in cell 146.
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
     * Reads global URIError, in cell 147.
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
     * Calls defineProperty on Object with (URIError, "prototype", descriptor), in cell 148.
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
   * Writes name on URIError.prototype, in cell 149.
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
   * Reads the prototype of URIError for the name write, in cell 150.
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
  
  /**
   * Reads global URIError for the name write, in cell 151.
   */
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
   * Writes message on URIError.prototype, in cell 152.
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
  
  /**
   * Reads the prototype of URIError for the message write, in cell 153.
   */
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
  
  /**
   * Reads global URIError for the message write, in cell 154.
   */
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
   * Writes __proto__ on URIError.prototype, in cell 155. It completes the last of the six chains
   * to Error.prototype.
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
  
  /**
   * Reads URIError.prototype as the __proto__ target, in cell 156.
   */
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
  
  /**
   * Reads global URIError for that target, in cell 157.
   */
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
  
  /**
   * Reads Error.prototype as the new __proto__ value, in cell 158.
   */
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
  
  /**
   * Reads global Error for that value, in cell 159.
   */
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
  
  /**
   * Reads global Object for the redefinition of Error on self, in cell 160.
   */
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

  /**
   * Calls defineProperty on Object with (self, "Error", {enumerable: false}), in cell 161.
   */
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

  /**
   * Reads global Object for the EvalError redefinition, in cell 162.
   */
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
  
  /**
   * Calls defineProperty on Object with (self, "EvalError", {enumerable: false}), in cell 163.
   */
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
  
  /**
   * Reads global Object for the RangeError redefinition, in cell 164.
   */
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

  /**
   * Calls defineProperty on Object with (self, "RangeError", {enumerable: false}), in cell 165.
   */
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

  /**
   * Reads global Object for the ReferenceError redefinition, in cell 166.
   */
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

  /**
   * Calls defineProperty on Object with (self, "ReferenceError", {enumerable: false}), in cell
   * 167.
   */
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

  /**
   * Reads global Object for the SyntaxError redefinition, in cell 168.
   */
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

  /**
   * Calls defineProperty on Object with (self, "SyntaxError", {enumerable: false}), in cell 169.
   */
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

  /**
   * Reads global Object for the TypeError redefinition, in cell 170.
   */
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
  
  /**
   * Calls defineProperty on Object with (self, "TypeError", {enumerable: false}), in cell 171.
   */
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

  /**
   * Reads global Object for the URIError redefinition, in cell 172.
   */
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

  /**
   * Calls defineProperty on Object with (self, "URIError", {enumerable: false}), in cell 173. Its
   * result is what runScript returns.
   */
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

  /**
   * Error function: writes __proto__ on the new error object, in cell 174.
   */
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
  
  /**
   * Error function: reads the prototype of the Error value read by site$130, in cell 175.
   */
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
  
  /**
   * Error function: reads global Error through the scope on every call, in cell 176.
   */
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
  
  /**
   * Error function: writes message on the new object, in cell 177.
   */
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
   * Error function: reads the global undefined that the message is compared with, in cell 178. The
   * comparison uses whatever the scope's undefined currently holds.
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
   * Error function: calls String with the scope as the first argument and the message as the only
   * argument, in cell 179. The result becomes the object's message.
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
   * (Object,Object)Object: a receiver and one argument, the shape of the String, test, push and
   * println calls.
   */
  private static MethodType type$7() {
    return MethodType.methodType(Object.class, Object.class, Object.class);
  }
  

  /**
   * dumpStack function: calls dumpStack on the Thread value with no arguments, in cell 180. The
   * result is discarded.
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


    /**
     * dumpStack function: reads Thread from the lang value, in cell 181.
     */
    private static Object site$135(Object arg0) {
    Linkage$ linkage = Linkage$.cells.get(181);
    if (linkage == null) {
      try { linkage = Linkage$.keep(181, Linkage$.site(handle$42(), MethodHandles.lookup(), "Thread", type$0()), null); } catch (final LinkageError ex) { linkage = Linkage$.keep(181, null, ex); }
    }

    try { return (Object) ((CallSite)linkage.get()).getTarget().invokeExact(arg0); } catch (final Throwable ex) { throw Linkage$.pass(ex); }
    }

    /**
     * dumpStack function: reads lang from the java value, in cell 182.
     */
    private static Object site$136(Object arg0) {
    Linkage$ linkage = Linkage$.cells.get(182);
    if (linkage == null) {
      try { linkage = Linkage$.keep(182, Linkage$.site(handle$42(), MethodHandles.lookup(), "lang", type$0()), null); } catch (final LinkageError ex) { linkage = Linkage$.keep(182, null, ex); }
    }

    try { return (Object) ((CallSite)linkage.get()).getTarget().invokeExact(arg0); } catch (final Throwable ex) { throw Linkage$.pass(ex); }
    }

    /**
     * dumpStack function: reads global java through the scope, in cell 183.
     */
    private static Object site$137(Object arg0) {
    Linkage$ linkage = Linkage$.cells.get(183);
    if (linkage == null) {
      try { linkage = Linkage$.keep(183, Linkage$.site(handle$39(), MethodHandles.lookup(), "java", type$0()), null); } catch (final LinkageError ex) { linkage = Linkage$.keep(183, null, ex); }
    }

    try { return (Object) ((CallSite)linkage.get()).getTarget().invokeExact(arg0); } catch (final Throwable ex) { throw Linkage$.pass(ex); }
    }

    /**
     * toString: reads this.name for the undefined test, in cell 184.
     */
    private static Object site$138(Object arg0) {
    Linkage$ linkage = Linkage$.cells.get(184);
    if (linkage == null) {
      try { linkage = Linkage$.keep(184, Linkage$.site(handle$42(), MethodHandles.lookup(), "name", type$0()), null); } catch (final LinkageError ex) { linkage = Linkage$.keep(184, null, ex); }
    }

    try { return (Object) ((CallSite)linkage.get()).getTarget().invokeExact(arg0); } catch (final Throwable ex) { throw Linkage$.pass(ex); }
    }

    /**
     * toString: reads global undefined for the name test, in cell 185.
     */
    private static Object site$139(Object arg0) {
    Linkage$ linkage = Linkage$.cells.get(185);
    if (linkage == null) {
      try { linkage = Linkage$.keep(185, Linkage$.site(handle$39(), MethodHandles.lookup(), "undefined", type$0()), null); } catch (final LinkageError ex) { linkage = Linkage$.keep(185, null, ex); }
    }

    try { return (Object) ((CallSite)linkage.get()).getTarget().invokeExact(arg0); } catch (final Throwable ex) { throw Linkage$.pass(ex); }
    }

    /**
     * toString: converts the name with the scope's String, in cell 186.
     */
    private static Object site$140(Object arg0, Object arg1) {
    Linkage$ linkage = Linkage$.cells.get(186);
    if (linkage == null) {
      try { linkage = Linkage$.keep(186, Linkage$.site(handle$40(), MethodHandles.lookup(), "String", type$7()), null); } catch (final LinkageError ex) { linkage = Linkage$.keep(186, null, ex); }
    }

    try { return (Object) ((CallSite)linkage.get()).getTarget().invokeExact(arg0, arg1); } catch (final Throwable ex) { throw Linkage$.pass(ex); }
    }

    /**
     * toString: reads this.name a second time, as the argument to String, in cell 187.
     */
    private static Object site$141(Object arg0) {
    Linkage$ linkage = Linkage$.cells.get(187);
    if (linkage == null) {
      try { linkage = Linkage$.keep(187, Linkage$.site(handle$42(), MethodHandles.lookup(), "name", type$0()), null); } catch (final LinkageError ex) { linkage = Linkage$.keep(187, null, ex); }
    }

    try { return (Object) ((CallSite)linkage.get()).getTarget().invokeExact(arg0); } catch (final Throwable ex) { throw Linkage$.pass(ex); }
    }

    /**
     * toString: reads this.message, in cell 188.
     */
    private static Object site$142(Object arg0) {
    Linkage$ linkage = Linkage$.cells.get(188);
    if (linkage == null) {
      try { linkage = Linkage$.keep(188, Linkage$.site(handle$42(), MethodHandles.lookup(), "message", type$0()), null); } catch (final LinkageError ex) { linkage = Linkage$.keep(188, null, ex); }
    }

    try { return (Object) ((CallSite)linkage.get()).getTarget().invokeExact(arg0); } catch (final Throwable ex) { throw Linkage$.pass(ex); }
    }

    /**
     * toString: reads global undefined for the message test, in cell 189.
     */
    private static Object site$143(Object arg0) {
    Linkage$ linkage = Linkage$.cells.get(189);
    if (linkage == null) {
      try { linkage = Linkage$.keep(189, Linkage$.site(handle$39(), MethodHandles.lookup(), "undefined", type$0()), null); } catch (final LinkageError ex) { linkage = Linkage$.keep(189, null, ex); }
    }

    try { return (Object) ((CallSite)linkage.get()).getTarget().invokeExact(arg0); } catch (final Throwable ex) { throw Linkage$.pass(ex); }
    }

    /**
     * toString: converts the message with the scope's String before toPrimitive and toString run
     * on the result, in cell 190.
     */
    private static Object site$144(Object arg0, Object arg1) {
    Linkage$ linkage = Linkage$.cells.get(190);
    if (linkage == null) {
      try { linkage = Linkage$.keep(190, Linkage$.site(handle$40(), MethodHandles.lookup(), "String", type$7()), null); } catch (final LinkageError ex) { linkage = Linkage$.keep(190, null, ex); }
    }

    try { return (Object) ((CallSite)linkage.get()).getTarget().invokeExact(arg0, arg1); } catch (final Throwable ex) { throw Linkage$.pass(ex); }
    }

    /**
     * stack getter: reads this.nashornException for the instanceof test, in cell 191.
     */
    private static Object site$145(Object arg0) {
    Linkage$ linkage = Linkage$.cells.get(191);
    if (linkage == null) {
      try { linkage = Linkage$.keep(191, Linkage$.site(handle$42(), MethodHandles.lookup(), "nashornException", type$0()), null); } catch (final LinkageError ex) { linkage = Linkage$.keep(191, null, ex); }
    }

    try { return (Object) ((CallSite)linkage.get()).getTarget().invokeExact(arg0); } catch (final Throwable ex) { throw Linkage$.pass(ex); }
    }

    /**
     * stack getter: reads Throwable from lang, in cell 192.
     */
    private static Object site$146(Object arg0) {
    Linkage$ linkage = Linkage$.cells.get(192);
    if (linkage == null) {
      try { linkage = Linkage$.keep(192, Linkage$.site(handle$42(), MethodHandles.lookup(), "Throwable", type$0()), null); } catch (final LinkageError ex) { linkage = Linkage$.keep(192, null, ex); }
    }

    try { return (Object) ((CallSite)linkage.get()).getTarget().invokeExact(arg0); } catch (final Throwable ex) { throw Linkage$.pass(ex); }
    }

    /**
     * stack getter: reads lang from java, in cell 193.
     */
    private static Object site$147(Object arg0) {
    Linkage$ linkage = Linkage$.cells.get(193);
    if (linkage == null) {
      try { linkage = Linkage$.keep(193, Linkage$.site(handle$42(), MethodHandles.lookup(), "lang", type$0()), null); } catch (final LinkageError ex) { linkage = Linkage$.keep(193, null, ex); }
    }

    try { return (Object) ((CallSite)linkage.get()).getTarget().invokeExact(arg0); } catch (final Throwable ex) { throw Linkage$.pass(ex); }
    }

    /**
     * stack getter: reads global java, in cell 194.
     */
    private static Object site$148(Object arg0) {
    Linkage$ linkage = Linkage$.cells.get(194);
    if (linkage == null) {
      try { linkage = Linkage$.keep(194, Linkage$.site(handle$39(), MethodHandles.lookup(), "java", type$0()), null); } catch (final LinkageError ex) { linkage = Linkage$.keep(194, null, ex); }
    }

    try { return (Object) ((CallSite)linkage.get()).getTarget().invokeExact(arg0); } catch (final Throwable ex) { throw Linkage$.pass(ex); }
    }

    /**
     * stack getter: calls getStackTrace on the exception with no arguments, in cell 195.
     */
    private static Object site$149(Object arg0) {
    Linkage$ linkage = Linkage$.cells.get(195);
    if (linkage == null) {
      try { linkage = Linkage$.keep(195, Linkage$.site(handle$40(), MethodHandles.lookup(), "getStackTrace", type$0()), null); } catch (final LinkageError ex) { linkage = Linkage$.keep(195, null, ex); }
    }

    try { return (Object) ((CallSite)linkage.get()).getTarget().invokeExact(arg0); } catch (final Throwable ex) { throw Linkage$.pass(ex); }
    }

    /**
     * stack getter: reads this.nashornException again as the receiver of getStackTrace, in cell
     * 196.
     */
    private static Object site$150(Object arg0) {
    Linkage$ linkage = Linkage$.cells.get(196);
    if (linkage == null) {
      try { linkage = Linkage$.keep(196, Linkage$.site(handle$42(), MethodHandles.lookup(), "nashornException", type$0()), null); } catch (final LinkageError ex) { linkage = Linkage$.keep(196, null, ex); }
    }

    try { return (Object) ((CallSite)linkage.get()).getTarget().invokeExact(arg0); } catch (final Throwable ex) { throw Linkage$.pass(ex); }
    }

    /**
     * stack getter: reads length of the frame array, once per loop test, in cell 197.
     */
    private static Object site$151(Object arg0) {
    Linkage$ linkage = Linkage$.cells.get(197);
    if (linkage == null) {
      try { linkage = Linkage$.keep(197, Linkage$.site(handle$42(), MethodHandles.lookup(), "length", type$0()), null); } catch (final LinkageError ex) { linkage = Linkage$.keep(197, null, ex); }
    }

    try { return (Object) ((CallSite)linkage.get()).getTarget().invokeExact(arg0); } catch (final Throwable ex) { throw Linkage$.pass(ex); }
    }

    /**
     * stack getter: reads fileName of a frame, in cell 198.
     */
    private static Object site$152(Object arg0) {
    Linkage$ linkage = Linkage$.cells.get(198);
    if (linkage == null) {
      try { linkage = Linkage$.keep(198, Linkage$.site(handle$42(), MethodHandles.lookup(), "fileName", type$0()), null); } catch (final LinkageError ex) { linkage = Linkage$.keep(198, null, ex); }
    }

    try { return (Object) ((CallSite)linkage.get()).getTarget().invokeExact(arg0); } catch (final Throwable ex) { throw Linkage$.pass(ex); }
    }

    /**
     * stack getter: reads frame i of the stack array through bootstrapGetIndex for the fileName
     * test, in cell 199. The index stays a primitive double.
     */
    private static Object site$153(Object arg0, double arg1) {
    Linkage$ linkage = Linkage$.cells.get(199);
    if (linkage == null) {
      try { linkage = Linkage$.keep(199, Linkage$.site(handle$46(), MethodHandles.lookup(), "getIndex", type$8()), null); } catch (final LinkageError ex) { linkage = Linkage$.keep(199, null, ex); }
    }

    try { return (Object) ((CallSite)linkage.get()).getTarget().invokeExact(arg0, arg1); } catch (final Throwable ex) { throw Linkage$.pass(ex); }
    }

    // Resolves the index-access bootstrap method once and caches it (or the failure) in cell 200.
    private static MethodHandle handle$46() {
    // A failed lookup of bootstrapGetIndex is cached like the other handles, so both getIndex
    // sites then fail with the same error.
    Linkage$ linkage = Linkage$.cells.get(200);
    if (linkage == null) {
      try { linkage = Linkage$.keep(200, MethodHandles.lookup().findStatic(Linker.class, "bootstrapGetIndex", type$2()), null); } catch (final ReflectiveOperationException ex) { linkage = Linkage$.keep(200, null, Linkage$.failure(ex)); } catch (final LinkageError ex) { linkage = Linkage$.keep(200, null, ex); }
    }

    return (MethodHandle)linkage.get();
    }

    /**
     * (Object, double)Object: an indexable value and a primitive double index, matching the loop
     * counter i of the stack getter.
     */
    private static MethodType type$8() {
    final Class<?>[] array = new Class<?>[2];
    array[0] = Object.class;
    array[1] = Double.TYPE;
    return MethodType.methodType(Object.class, array);
    }

    /**
     * stack getter: calls test on the new RegExp with the file name as its argument, in cell 201.
     * The result is passed to toBoolean.
     */
    private static Object site$154(Object arg0, Object arg1) {
    Linkage$ linkage = Linkage$.cells.get(201);
    if (linkage == null) {
      try { linkage = Linkage$.keep(201, Linkage$.site(handle$40(), MethodHandles.lookup(), "test", type$7()), null); } catch (final LinkageError ex) { linkage = Linkage$.keep(201, null, ex); }
    }

    try { return (Object) ((CallSite)linkage.get()).getTarget().invokeExact(arg0, arg1); } catch (final Throwable ex) { throw Linkage$.pass(ex); }
    }

    /**
     * stack getter: calls push on the result array with the frame as its argument, in cell 202.
     */
    private static Object site$155(Object arg0, Object arg1) {
    Linkage$ linkage = Linkage$.cells.get(202);
    if (linkage == null) {
      try { linkage = Linkage$.keep(202, Linkage$.site(handle$40(), MethodHandles.lookup(), "push", type$7()), null); } catch (final LinkageError ex) { linkage = Linkage$.keep(202, null, ex); }
    }

    try { return (Object) ((CallSite)linkage.get()).getTarget().invokeExact(arg0, arg1); } catch (final Throwable ex) { throw Linkage$.pass(ex); }
    }

    /**
     * stack getter: reads frame i again, this time as the value to push, in cell 203.
     */
    private static Object site$156(Object arg0, double arg1) {
    Linkage$ linkage = Linkage$.cells.get(203);
    if (linkage == null) {
      try { linkage = Linkage$.keep(203, Linkage$.site(handle$46(), MethodHandles.lookup(), "getIndex", type$8()), null); } catch (final LinkageError ex) { linkage = Linkage$.keep(203, null, ex); }
    }

    try { return (Object) ((CallSite)linkage.get()).getTarget().invokeExact(arg0, arg1); } catch (final Throwable ex) { throw Linkage$.pass(ex); }
    }

    /**
     * printStackTrace: reads this.nashornException for the instanceof test, in cell 204.
     */
    private static Object site$157(Object arg0) {
    Linkage$ linkage = Linkage$.cells.get(204);
    if (linkage == null) {
      try { linkage = Linkage$.keep(204, Linkage$.site(handle$42(), MethodHandles.lookup(), "nashornException", type$0()), null); } catch (final LinkageError ex) { linkage = Linkage$.keep(204, null, ex); }
    }

    try { return (Object) ((CallSite)linkage.get()).getTarget().invokeExact(arg0); } catch (final Throwable ex) { throw Linkage$.pass(ex); }
    }

    /**
     * printStackTrace: reads Throwable from lang, in cell 205.
     */
    private static Object site$158(Object arg0) {
    Linkage$ linkage = Linkage$.cells.get(205);
    if (linkage == null) {
      try { linkage = Linkage$.keep(205, Linkage$.site(handle$42(), MethodHandles.lookup(), "Throwable", type$0()), null); } catch (final LinkageError ex) { linkage = Linkage$.keep(205, null, ex); }
    }

    try { return (Object) ((CallSite)linkage.get()).getTarget().invokeExact(arg0); } catch (final Throwable ex) { throw Linkage$.pass(ex); }
    }

    /**
     * printStackTrace: reads lang from java, in cell 206.
     */
    private static Object site$159(Object arg0) {
    Linkage$ linkage = Linkage$.cells.get(206);
    if (linkage == null) {
      try { linkage = Linkage$.keep(206, Linkage$.site(handle$42(), MethodHandles.lookup(), "lang", type$0()), null); } catch (final LinkageError ex) { linkage = Linkage$.keep(206, null, ex); }
    }

    try { return (Object) ((CallSite)linkage.get()).getTarget().invokeExact(arg0); } catch (final Throwable ex) { throw Linkage$.pass(ex); }
    }

    /**
     * printStackTrace: reads global java, in cell 207.
     */
    private static Object site$160(Object arg0) {
    Linkage$ linkage = Linkage$.cells.get(207);
    if (linkage == null) {
      try { linkage = Linkage$.keep(207, Linkage$.site(handle$39(), MethodHandles.lookup(), "java", type$0()), null); } catch (final LinkageError ex) { linkage = Linkage$.keep(207, null, ex); }
    }

    try { return (Object) ((CallSite)linkage.get()).getTarget().invokeExact(arg0); } catch (final Throwable ex) { throw Linkage$.pass(ex); }
    }

    /**
     * printStackTrace: calls printStackTrace on the exception with no arguments, in cell 208.
     */
    private static Object site$161(Object arg0) {
    Linkage$ linkage = Linkage$.cells.get(208);
    if (linkage == null) {
      try { linkage = Linkage$.keep(208, Linkage$.site(handle$40(), MethodHandles.lookup(), "printStackTrace", type$0()), null); } catch (final LinkageError ex) { linkage = Linkage$.keep(208, null, ex); }
    }

    try { return (Object) ((CallSite)linkage.get()).getTarget().invokeExact(arg0); } catch (final Throwable ex) { throw Linkage$.pass(ex); }
    }

    /**
     * printStackTrace: reads this.nashornException again as that receiver, in cell 209.
     */
    private static Object site$162(Object arg0) {
    Linkage$ linkage = Linkage$.cells.get(209);
    if (linkage == null) {
      try { linkage = Linkage$.keep(209, Linkage$.site(handle$42(), MethodHandles.lookup(), "nashornException", type$0()), null); } catch (final LinkageError ex) { linkage = Linkage$.keep(209, null, ex); }
    }

    try { return (Object) ((CallSite)linkage.get()).getTarget().invokeExact(arg0); } catch (final Throwable ex) { throw Linkage$.pass(ex); }
    }

    /**
     * printStackTrace: calls println on System.err with the fixed notice, in cell 210.
     */
    private static Object site$163(Object arg0, Object arg1) {
    Linkage$ linkage = Linkage$.cells.get(210);
    if (linkage == null) {
      try { linkage = Linkage$.keep(210, Linkage$.site(handle$40(), MethodHandles.lookup(), "println", type$7()), null); } catch (final LinkageError ex) { linkage = Linkage$.keep(210, null, ex); }
    }

    try { return (Object) ((CallSite)linkage.get()).getTarget().invokeExact(arg0, arg1); } catch (final Throwable ex) { throw Linkage$.pass(ex); }
    }

    /**
     * printStackTrace: reads err from System, in cell 211.
     */
    private static Object site$164(Object arg0) {
    Linkage$ linkage = Linkage$.cells.get(211);
    if (linkage == null) {
      try { linkage = Linkage$.keep(211, Linkage$.site(handle$42(), MethodHandles.lookup(), "err", type$0()), null); } catch (final LinkageError ex) { linkage = Linkage$.keep(211, null, ex); }
    }

    try { return (Object) ((CallSite)linkage.get()).getTarget().invokeExact(arg0); } catch (final Throwable ex) { throw Linkage$.pass(ex); }
    }

    /**
     * printStackTrace: reads System from lang, in cell 212.
     */
    private static Object site$165(Object arg0) {
    Linkage$ linkage = Linkage$.cells.get(212);
    if (linkage == null) {
      try { linkage = Linkage$.keep(212, Linkage$.site(handle$42(), MethodHandles.lookup(), "System", type$0()), null); } catch (final LinkageError ex) { linkage = Linkage$.keep(212, null, ex); }
    }

    try { return (Object) ((CallSite)linkage.get()).getTarget().invokeExact(arg0); } catch (final Throwable ex) { throw Linkage$.pass(ex); }
    }

    /**
     * printStackTrace: reads lang from java, in cell 213.
     */
    private static Object site$166(Object arg0) {
    Linkage$ linkage = Linkage$.cells.get(213);
    if (linkage == null) {
      try { linkage = Linkage$.keep(213, Linkage$.site(handle$42(), MethodHandles.lookup(), "lang", type$0()), null); } catch (final LinkageError ex) { linkage = Linkage$.keep(213, null, ex); }
    }

    try { return (Object) ((CallSite)linkage.get()).getTarget().invokeExact(arg0); } catch (final Throwable ex) { throw Linkage$.pass(ex); }
    }

    /**
     * printStackTrace: reads global java, in cell 214. It is the innermost call of the else
     * branch.
     */
    private static Object site$167(Object arg0) {
    Linkage$ linkage = Linkage$.cells.get(214);
    if (linkage == null) {
      try { linkage = Linkage$.keep(214, Linkage$.site(handle$39(), MethodHandles.lookup(), "java", type$0()), null); } catch (final LinkageError ex) { linkage = Linkage$.keep(214, null, ex); }
    }

    try { return (Object) ((CallSite)linkage.get()).getTarget().invokeExact(arg0); } catch (final Throwable ex) { throw Linkage$.pass(ex); }
    }

    /**
     * EvalError function: writes __proto__ on the new object, in cell 215.
     */
    private static void site$168(Object arg0, Object arg1) {
    Linkage$ linkage = Linkage$.cells.get(215);
    if (linkage == null) {
      try { linkage = Linkage$.keep(215, Linkage$.site(handle$30(), MethodHandles.lookup(), "__proto__", type$1()), null); } catch (final LinkageError ex) { linkage = Linkage$.keep(215, null, ex); }
    }

    try { ((CallSite)linkage.get()).getTarget().invokeExact(arg0, arg1); } catch (final Throwable ex) { throw Linkage$.pass(ex); }
    }

    /**
     * EvalError function: reads the prototype of EvalError, in cell 216.
     */
    private static Object site$169(Object arg0) {
    Linkage$ linkage = Linkage$.cells.get(216);
    if (linkage == null) {
      try { linkage = Linkage$.keep(216, Linkage$.site(handle$42(), MethodHandles.lookup(), "prototype", type$0()), null); } catch (final LinkageError ex) { linkage = Linkage$.keep(216, null, ex); }
    }

    try { return (Object) ((CallSite)linkage.get()).getTarget().invokeExact(arg0); } catch (final Throwable ex) { throw Linkage$.pass(ex); }
    }

    /**
     * EvalError function: reads global EvalError on every call, in cell 217.
     */
    private static Object site$170(Object arg0) {
    Linkage$ linkage = Linkage$.cells.get(217);
    if (linkage == null) {
      try { linkage = Linkage$.keep(217, Linkage$.site(handle$39(), MethodHandles.lookup(), "EvalError", type$0()), null); } catch (final LinkageError ex) { linkage = Linkage$.keep(217, null, ex); }
    }

    try { return (Object) ((CallSite)linkage.get()).getTarget().invokeExact(arg0); } catch (final Throwable ex) { throw Linkage$.pass(ex); }
    }

    /**
     * EvalError function: writes message, in cell 218.
     */
    private static void site$171(Object target, Object value) {
        Linkage$ linked = Linkage$.cells.get(218);
        if(linked == null) {
            try {
                linked = Linkage$.keep(218, Linkage$.site(handle$30(), MethodHandles.lookup(), "message", type$1()), null);
            } catch(LinkageError e) {
                linked = Linkage$.keep(218, null, e);
            }
        }
        try {
            ((CallSite)linked.get()).getTarget().invokeExact(target, value);
        } catch(Throwable t) {
            throw Linkage$.pass(t);
        }
    }
    
    /**
     * EvalError function: reads global undefined for the message test, in cell 219.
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
            return (Object)((CallSite)linked.get()).getTarget().invokeExact(receiver);
        } catch(Throwable t) {
            throw Linkage$.pass(t);
        }
    }
    
    /**
     * EvalError function: converts the message with the scope's String, in cell 220.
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
     * RangeError function: writes __proto__, in cell 221.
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
    
    /**
     * RangeError function: reads the prototype of RangeError, in cell 222.
     */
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
    
    /**
     * RangeError function: reads global RangeError, in cell 223.
     */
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
    
    /**
     * RangeError function: writes message, in cell 224.
     */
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
    
    /**
     * RangeError function: reads global undefined, in cell 225.
     */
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
    
    /**
     * RangeError function: converts the message with String, in cell 226.
     */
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
    
    /**
     * ReferenceError function: writes __proto__, in cell 227.
     */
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
    
    /**
     * ReferenceError function: reads the prototype of ReferenceError, in cell 228.
     */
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
    
    /**
     * ReferenceError function: reads global ReferenceError, in cell 229.
     */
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
    
    /**
     * ReferenceError function: writes message, in cell 230.
     */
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
    
    /**
     * ReferenceError function: reads global undefined, in cell 231.
     */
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
    
    /**
     * ReferenceError function: converts the message with String, in cell 232.
     */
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
    
    /**
     * SyntaxError function: writes __proto__, in cell 233.
     */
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
    
    /**
     * SyntaxError function: reads the prototype of SyntaxError, in cell 234.
     */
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
    
    /**
     * SyntaxError function: reads global SyntaxError, in cell 235.
     */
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
    
    /**
     * SyntaxError function: writes message, in cell 236.
     */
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
    
    /**
     * SyntaxError function: reads global undefined, in cell 237.
     */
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
    
    /**
     * SyntaxError function: converts the message with String, in cell 238.
     */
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
    
    /**
     * TypeError function: writes __proto__, in cell 239.
     */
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
    
    /**
     * TypeError function: reads the prototype of TypeError, in cell 240.
     */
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
    
    /**
     * TypeError function: reads global TypeError, in cell 241.
     */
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
    
    /**
     * TypeError function: writes message, in cell 242.
     */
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
    
    /**
     * TypeError function: reads global undefined, in cell 243.
     */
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
    
    /**
     * TypeError function: converts the message with String, in cell 244.
     */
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
    
    /**
     * URIError function: writes __proto__, in cell 245.
     */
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
    
    /**
     * URIError function: reads the prototype of URIError, in cell 246.
     */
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
    
    /**
     * URIError function: reads global URIError, in cell 247.
     */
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
    
    /**
     * URIError function: writes message, in cell 248.
     */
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
    
    /**
     * URIError function: reads global undefined, in cell 249.
     */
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
    
    /**
     * URIError function: converts the message with String, in cell 250, the last slot of the
     * 251-slot array.
     */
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
         * 251 slots, indices 0 to 250. Each handle$ and site$ method hard-codes its own index, so
         * a new site needs an unused index and, past 250, a larger array.
         */
        static final AtomicReferenceArray<Linkage$> cells = new AtomicReferenceArray<>(251);
        /**
         * Holds a MethodHandle or a CallSite; each caller casts it according to what its own
         * method stored.
         */
        final Object value;
        /**
         * A non-null error marks a failed link, and value is then null.
         */
        final LinkageError error;
        Linkage$(Object value, LinkageError error) {
            this.value = value;
            this.error = error;
        }
        /**
         * compareAndSet stores only into an empty slot and the slot is read back afterwards.
         * Concurrent first calls therefore all get the one entry that won, and a stored success or
         * failure is never replaced.
         */
        static Linkage$ keep(int index, Object value, LinkageError error) {
            cells.compareAndSet(index, null, new Linkage$(value, error));
            return cells.get(index);
        }
        /**
         * Throws the cached error on every call. Once a failure is stored there is no retry.
         */
        Object get() {
            if(error != null) {
                throw error;
            }
            return value;
        }
        /**
         * args must be (Lookup, String, MethodType). args[2] is the type that the returned site's
         * target must equal exactly.
         */
        static CallSite site(MethodHandle bootstrap, Object... args) {
            try {
                // invokeWithArguments adapts the list to the bootstrap's type. An arity or type
                // mismatch throws here and is wrapped below.
                Object value = bootstrap.invokeWithArguments(args);
                // Example: a bootstrap that returns a String ends in a ClassCastException, which
                // the last catch turns into a BootstrapMethodError.
                if(!(value instanceof CallSite)) {
                    throw new ClassCastException();
                }
                // Example: a site requested as (Object)Object whose target is (Object)String
                // fails. The types must be equal and no asType adaptation is tried.
                if(!((CallSite)value).getTarget().type().equals(args[2])) {
                    throw new WrongMethodTypeException();
                }
                return (CallSite) value;
            } catch(Error e) {
                throw e;
            } catch(Throwable t) {
                throw new BootstrapMethodError(t);
            }
        }
        /**
         * Runs a bootstrap that returns a value rather than a call site, and converts that value
         * to the Class given in args[2].
         */
        static Object constant(MethodHandle bootstrap, Object... args) {
            try {
                // Rejects a bootstrap with fewer than two parameters, or one whose first parameter
                // is not a Lookup, before invoking it.
                if(bootstrap.type().parameterCount() < 2 || bootstrap.type().parameterType(0) != MethodHandles.Lookup.class) {
                    throw new BootstrapMethodError();
                }
                // The identity handle for the class in args[2] is invoked with the Object result,
                // so a value not convertible to that class fails, and the failure is wrapped
                // below.
                return MethodHandles.identity((Class<?>)args[2]).invoke(bootstrap.invokeWithArguments(args));
            } catch(Error e) {
                throw e;
            } catch(Throwable t) {
                throw new BootstrapMethodError(t);
            }
        }
        /**
         * Converts a reflective lookup failure into a LinkageError subclass chosen by the
         * failure's kind, so the cell stores a single error type.
         */
        static LinkageError failure(ReflectiveOperationException cause) {
            // A cause that is already a LinkageError is returned itself, without a new wrapper.
            if(cause.getCause() instanceof LinkageError) {
                return (LinkageError)cause.getCause();
            }
            // IncompatibleClassChangeError is the fallback for any other kind; the three checks
            // below replace it. Example: NoSuchMethodException "m" becomes NoSuchMethodError "m".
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
            // The cause is the exception's own cause when it has one, otherwise the exception
            // itself.
            lf.initCause(cause.getCause() == null? cause : cause.getCause());
            return lf;
        }
        // Rethrows any throwable unchecked; the return type only lets callers write "throw pass(t)".
        static <T extends Throwable> RuntimeException pass(Throwable t) throws T { throw (T)t; }
    }
}
