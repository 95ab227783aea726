package com.oracle.nashorn.objects.resources;

import com.oracle.nashorn.objects.ScriptFunction;
import com.oracle.nashorn.objects.ScriptObject;
import com.oracle.nashorn.objects.Undefined;
import com.oracle.nashorn.runtime.PropertyMap;
import com.oracle.nashorn.runtime.ScriptRuntime;
import com.oracle.nashorn.runtime.Source;
import com.oracle.nashorn.scripts.JS$;
import com.oracle.nashorn.scripts.JS$OError_OEvalError_ORangeError_OReferenceError_OSyntaxError_OTypeError_OURIError;
import com.oracle.nashorn.scripts.JS$Oenumerable;
import com.oracle.nashorn.scripts.JS$Oget_Oenumerable;
import com.oracle.nashorn.scripts.JS$Ovalue_Oenumerable;
import com.oracle.nashorn.scripts.JS$Owritable_Oenumerable_Oconfigurable;
import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;

public class NativeError extends ScriptObject {

    /**
     * Null until assigned. It is handed to every ScriptFunction that runScript creates, so it must
     * be set before runScript runs.
     */
    public static Source source;
    static {
    	// Each map is stored in its static field before its properties are added. Every property
    	// is given as a getter and setter handle pair, with pair indexes running downward. For
    	// example, "Error" uses 12 and 13, and "URIError" uses 0 and 1.
    	PropertyMap map;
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
        map = PropertyMap.newMap(JS$Owritable_Oenumerable_Oconfigurable.class);
        $map$1 = map;
        map
		    .newProperty( "writable"     , 0, handle$18(), handle$19() )
		    .newProperty( "enumerable"   , 0, handle$16(), handle$17() )
		    .newProperty( "configurable" , 0, handle$14(), handle$15() );
        // This map is built the same way as the one stored in $map$4 below. Each descriptor object
        // still gets its own map field.
        map = PropertyMap.newMap(JS$Ovalue_Oenumerable.class);
        $map$2 = map;
        map
		    .newProperty( "value"        , 0, handle$22(), handle$23() )
		    .newProperty( "enumerable"   , 0, handle$20(), handle$21() );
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
        // Seven single-property maps, one for each descriptor passed when the global error names
        // are marked non-enumerable at the end of runScript.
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
     * Every member is static, so instances are never needed.
     */
    private  NativeError() {
    }
    
    /**
     * These fields must keep no initializer. Static initializers run in textual order, so an "=
     * null" here would run after the static block above and wipe the map it stored.
     */
    private static PropertyMap $map$1;
    private static PropertyMap $map$5;
    private static PropertyMap $map$6;
    private static PropertyMap $map$7;
    private static PropertyMap $map$8;
    private static PropertyMap $map$9;
    private static PropertyMap $map$10;
    private static PropertyMap $map$2;
    private static PropertyMap $map$4;
    private static PropertyMap $map$3;
    private static PropertyMap $map$11;
    private static PropertyMap $map$12;
    private static PropertyMap $map$13;
    private static PropertyMap $map$14;
    private static PropertyMap $map$15;
    private static PropertyMap $map$16;
    private static PropertyMap $map$17;
    private static PropertyMap $map;
    
    /**
     * Builds a scope object over the global, then defines the seven error constructors and their
     * prototype members in it. The order matters: each constructor must be defined before the
     * later calls that read it back and attach properties to it.
     */
    public static Object runScript(final Object self, final ScriptObject global)
    {
        ScriptObject obj = new JS$OError_OEvalError_ORangeError_OReferenceError_OSyntaxError_OTypeError_OURIError($map);
        // The scope's prototype is the global, so names not found in the scope fall through to it.
        obj.__proto__ = global;
        obj.setIsScope();
        ScriptObject global2 = ScriptRuntime.mergeMap(obj);
        site$0(global2,
            new ScriptFunction("Error", handle$31(), global2, source,        5935644844613L, handle$32(), PropertyMap.newMap( JS$.class ), false));
        site$1(global2,
            new ScriptFunction("EvalError", handle$33(), global2, source,   15126874860101L, handle$32(), PropertyMap.newMap( JS$.class ), false));
        site$2(global2,
            new ScriptFunction("RangeError", handle$34(), global2, source,  17046725241925L, handle$32(), PropertyMap.newMap( JS$.class ), false));
        site$3(global2,
            new ScriptFunction("ReferenceError", handle$35(), global2, source,19009525298245L, handle$32(), PropertyMap.newMap( JS$.class ), false));
        site$4(global2,
            new ScriptFunction("SyntaxError", handle$36(), global2, source,  21079699533381L, handle$32(), PropertyMap.newMap( JS$.class ), false));
        site$5(global2,
            new ScriptFunction("TypeError", handle$37(), global2, source,    23051089521221L, handle$32(), PropertyMap.newMap( JS$.class ), false));
        site$6(global2,
            new ScriptFunction("URIError", handle$38(), global2, source,     24958055000133L, handle$32(), PropertyMap.newMap( JS$.class ), false));
        Object continuation = site$7(global2);
        Object continuation_init_ = site$8(global2);
		// All three descriptor flags are set before the call that receives the descriptor. A flag
		// left unset would keep the object's default value.
		JS$Owritable_Oenumerable_Oconfigurable Owritable_Oenumerable_Oconfigurable = new JS$Owritable_Oenumerable_Oconfigurable($map$1);
		Owritable_Oenumerable_Oconfigurable.writable     = false;
		Owritable_Oenumerable_Oconfigurable.enumerable   = false;
		Owritable_Oenumerable_Oconfigurable.configurable = false;
        site$9(continuation, continuation_init_, "prototype", Owritable_Oenumerable_Oconfigurable);
        Object continuation_1 = site$10(global2);
        Object continuation_init__1 = site$11(global2);
		JS$Ovalue_Oenumerable Ovalue_Oenumerable = new JS$Ovalue_Oenumerable($map$2);
		// dumpStack is installed non-enumerable, so it does not appear when a prototype's
		// properties are enumerated.
		Ovalue_Oenumerable.value      = new ScriptFunction("$function", handle$41(), global2, source, 7722351213125L, handle$32(), PropertyMap.newMap( JS$.class ), false);
		Ovalue_Oenumerable.enumerable = false;
        site$12(continuation_1, continuation_init__1, "dumpStack", Ovalue_Oenumerable);
        site$13(site$14(site$15(global2)), "Error");
        site$16(site$17(site$18(global2)), "");
        site$19(site$20(site$21(global2)),
            new ScriptFunction("$function$1", handle$43(), global2, source,   9285719339845L, handle$32(), PropertyMap.newMap( JS$.class ), false));
        Object continuation_2 = site$22(global2);
        Object continuation_init__2 = site$23(site$24(global2));
		// stack is exposed through a getter rather than a stored value, so it is computed on each
		// read.
		JS$Oget_Oenumerable Oget_Oenumerable = new JS$Oget_Oenumerable($map$3);
		Oget_Oenumerable.get        = new ScriptFunction("$function$2", handle$44(), global2, source, 10986526451269L, handle$32(), PropertyMap.newMap( JS$.class ), false);
		Oget_Oenumerable.enumerable = false;
        site$25(continuation_2, continuation_init__2, "stack", Oget_Oenumerable);
        Object continuation_3 = site$26(global2);
        Object continuation_init__3 = site$27(site$28(global2));
		JS$Ovalue_Oenumerable Ovalue_Oenumerable_2 = new JS$Ovalue_Oenumerable($map$4);
		Ovalue_Oenumerable_2.value      = new ScriptFunction("$function$3", handle$45(), global2, source, 13885629327685L, handle$32(), PropertyMap.newMap( JS$.class ), false);
		Ovalue_Oenumerable_2.enumerable = false;
        site$29(continuation_3, continuation_init__3, "printStackTrace", Ovalue_Oenumerable_2);
        Object continuation_4 = site$30(global2);
        Object continuation_init__4 = site$31(global2);
		JS$Owritable_Oenumerable_Oconfigurable Owritable_Oenumerable_Oconfigurable_2 = new JS$Owritable_Oenumerable_Oconfigurable($map$5);
		Owritable_Oenumerable_Oconfigurable_2.writable     = false;
		Owritable_Oenumerable_Oconfigurable_2.enumerable   = false;
		Owritable_Oenumerable_Oconfigurable_2.configurable = false;
        site$32(continuation_4, continuation_init__4, "prototype", Owritable_Oenumerable_Oconfigurable_2);
        site$33(site$34(site$35(global2)), "EvalError");
        site$36(site$37(site$38(global2)), "");
        // Each derived error type repeats the same steps as Error. It locks down its prototype,
        // then writes its own name string, then an empty string, then a value read from the scope.
        site$39(site$40(site$41(global2)), site$42(site$43(global2)));
        Object continuation_5 = site$44(global2);
        Object continuation_init__5 = site$45(global2);
		JS$Owritable_Oenumerable_Oconfigurable Owritable_Oenumerable_Oconfigurable_3 = new JS$Owritable_Oenumerable_Oconfigurable($map$6);
		Owritable_Oenumerable_Oconfigurable_3.writable     = false;
		Owritable_Oenumerable_Oconfigurable_3.enumerable   = false;
		Owritable_Oenumerable_Oconfigurable_3.configurable = false;
        site$46(continuation_5, continuation_init__5, "prototype", Owritable_Oenumerable_Oconfigurable_3);
        site$47(site$48(site$49(global2)), "RangeError");
        site$50(site$51(site$52(global2)), "");
        site$53(site$54(site$55(global2)), site$56(site$57(global2)));
        Object continuation_6 = site$58(global2);
        Object continuation_init__6 = site$59(global2);
		JS$Owritable_Oenumerable_Oconfigurable Owritable_Oenumerable_Oconfigurable_4 = new JS$Owritable_Oenumerable_Oconfigurable($map$7);
		Owritable_Oenumerable_Oconfigurable_4.writable     = false;
		Owritable_Oenumerable_Oconfigurable_4.enumerable   = false;
		Owritable_Oenumerable_Oconfigurable_4.configurable = false;
        site$60(continuation_6, continuation_init__6, "prototype", Owritable_Oenumerable_Oconfigurable_4);
        site$61(site$62(site$63(global2)), "ReferenceError");
        site$64(site$65(site$66(global2)), "");
        site$67(site$68(site$69(global2)), site$70(site$71(global2)));
        Object continuation_7 = site$72(global2);
        Object continuation_init__7 = site$73(global2);
		JS$Owritable_Oenumerable_Oconfigurable Owritable_Oenumerable_Oconfigurable_5 = new JS$Owritable_Oenumerable_Oconfigurable($map$8);
		Owritable_Oenumerable_Oconfigurable_5.writable     = false;
		Owritable_Oenumerable_Oconfigurable_5.enumerable   = false;
		Owritable_Oenumerable_Oconfigurable_5.configurable = false;
        site$74(continuation_7, continuation_init__7, "prototype", Owritable_Oenumerable_Oconfigurable_5);
        site$75(site$76(site$77(global2)), "SyntaxError");
        site$78(site$79(site$80(global2)), "");
        site$81(site$82(site$83(global2)), site$84(site$85(global2)));
        Object continuation_8 = site$86(global2);
        Object continuation_init__8 = site$87(global2);
		JS$Owritable_Oenumerable_Oconfigurable Owritable_Oenumerable_Oconfigurable_6 = new JS$Owritable_Oenumerable_Oconfigurable($map$9);
		Owritable_Oenumerable_Oconfigurable_6.writable     = false;
		Owritable_Oenumerable_Oconfigurable_6.enumerable   = false;
		Owritable_Oenumerable_Oconfigurable_6.configurable = false;
        site$88(continuation_8, continuation_init__8, "prototype", Owritable_Oenumerable_Oconfigurable_6);
        site$89(site$90(site$91(global2)), "TypeError");
        site$92(site$93(site$94(global2)), "");
        site$95(site$96(site$97(global2)), site$98(site$99(global2)));
        Object continuation_9 = site$100(global2);
        Object continuation_init__9 = site$101(global2);
		JS$Owritable_Oenumerable_Oconfigurable Owritable_Oenumerable_Oconfigurable_7 = new JS$Owritable_Oenumerable_Oconfigurable($map$10);
		Owritable_Oenumerable_Oconfigurable_7.writable     = false;
		Owritable_Oenumerable_Oconfigurable_7.enumerable   = false;
		Owritable_Oenumerable_Oconfigurable_7.configurable = false;
        site$102(continuation_9, continuation_init__9, "prototype", Owritable_Oenumerable_Oconfigurable_7);
        site$103(site$104(site$105(global2)), "URIError");
        site$106(site$107(site$108(global2)), "");
        site$109(site$110(site$111(global2)), site$112(site$113(global2)));
        // Each global error name is marked non-enumerable on self, using its own descriptor and
        // map.
        Object continuation_10 = site$114(global2);
		JS$Oenumerable Oenumerable = new JS$Oenumerable($map$11);
		Oenumerable.enumerable = false;
        site$115(continuation_10, self, "Error", Oenumerable);
        Object continuation_11 = site$116(global2);
		JS$Oenumerable Oenumerable_2 = new JS$Oenumerable($map$12);
		Oenumerable_2.enumerable = false;
        site$117(continuation_11, self, "EvalError", Oenumerable_2);
        Object continuation_12 = site$118(global2);
		JS$Oenumerable Oenumerable_3 = new JS$Oenumerable($map$13);
		Oenumerable_3.enumerable = false;
        site$119(continuation_12, self, "RangeError", Oenumerable_3);
        Object continuation_13 = site$120(global2);
		JS$Oenumerable Oenumerable_4 = new JS$Oenumerable($map$14);
		Oenumerable_4.enumerable = false;
        site$121(continuation_13, self, "ReferenceError", Oenumerable_4);
        Object continuation_14 = site$122(global2);
		JS$Oenumerable Oenumerable_5 = new JS$Oenumerable($map$15);
		Oenumerable_5.enumerable = false;
        site$123(continuation_14, self, "SyntaxError", Oenumerable_5);
        Object continuation_15 = site$124(global2);
		JS$Oenumerable Oenumerable_6 = new JS$Oenumerable($map$16);
		Oenumerable_6.enumerable = false;
        site$125(continuation_15, self, "TypeError", Oenumerable_6);
        Object continuation_16 = site$126(global2);
		JS$Oenumerable Oenumerable_7 = new JS$Oenumerable($map$17);
		Oenumerable_7.enumerable = false;
        // The result of the last of these calls is the return value of runScript.
        return site$127(continuation_16, self, "URIError", Oenumerable_7);
    }
    
    /**
     * nas_self is ignored, and a fresh object is built on every call. A message that compares
     * loosely equal (ScriptRuntime.EQ) to the value read from the scope becomes the empty string.
     * Any other message goes through the scope-provided call first.
     */
    public static Object Error(Object nas_self, final ScriptObject nas_scope, Object message)
    {
        Object nas_this = ScriptRuntime.UNDEFINED;
        nas_this = new JS$(PropertyMap.newMap(JS$.class));
        // This write comes before the message write. Both target the new object, not the caller's
        // receiver.
        site$128(nas_this, site$129(site$130(nas_scope)));
        site$131(nas_this, ScriptRuntime.EQ(message, site$132(nas_scope)) ? "" : site$133(nas_scope, message));
        return nas_this;
    }
    
    /**
     * Always returns UNDEFINED. Its only effect is the chained call on the scope.
     */
    public static Object runScript$$$function(Object self, final ScriptObject scope)
    {
        site$134(site$135(site$136(site$137(scope))));
        return ScriptRuntime.UNDEFINED;
    }
    
    /**
     * Builds the display string. The type falls back to "Error" when the value read from self
     * compares loosely equal to the scope value. Otherwise that value is converted through the
     * scope. When the second value read from self is also loosely equal, only the type is
     * returned. Otherwise the result is type, ": ", then message. For example, "TypeError" with
     * "bad" gives "TypeError: bad".
     */
    public static Object $function$1(Object self, final ScriptObject scope)
    {
        Object ret;
        Object typeStr = ret = ScriptRuntime.UNDEFINED;
        typeStr = ScriptRuntime.EQ(site$138(self), site$139(scope)) ? "Error" : site$140(scope, site$141(self));
        ret = site$142(self);
        return ScriptRuntime.EQ(ret, site$143(scope)) ? typeStr : 
            new StringBuilder().append(ScriptRuntime.toString(ScriptRuntime.toPrimitive(typeStr))).append(": ").append(ScriptRuntime.toString(ScriptRuntime.toPrimitive(site$144(scope, ret)))).toString();
    }
    
    /**
     * Returns a new array holding only the stack entries whose file ends in ".js". When the
     * instanceof check fails, the array is returned empty.
     */
    public static Object runScript$$$function$2(Object self, final ScriptObject scope)
    {
        // The loop index is a double because script numbers are doubles. It is boxed with toObject
        // only for the LT comparison against the stack length.
        double     i = ScriptRuntime.UNDEFINEDNUMBER;
		Undefined dynamic = ScriptRuntime.UNDEFINED;
        Object      ret = dynamic;
        Object    stack = dynamic;
        Object    file_ = dynamic;
        ret = ScriptRuntime.allocate(new Object[0]);
        if(ScriptRuntime.INSTANCEOF(site$145(self), site$146(site$147(site$148(scope)))))
        {
            stack = site$149(site$150(self));
            for(i = 0.0D; ScriptRuntime.LT(ScriptRuntime.toObject(i), site$151(stack)); i += 1.0D)
            {
                file_ = site$152(site$153(stack, i));
                // NE is loose, so entries whose file is null or undefined are both skipped before
                // the regex test. This keeps the regex from being handed a missing file.
                if(ScriptRuntime.NE(file_, null) && ScriptRuntime.toBoolean(site$154(ScriptRuntime.newRegExp("\\.js$", ""), file_)))
                    site$155(ret, site$156(stack, i));
            }
        }
        return ret;
    }
    
    public static Object runScript$$$function$3(Object self, final ScriptObject scope)
    {
        // If the instanceof check fails, the fixed text "<stack trace not available>" is passed on
        // instead of the stack.
        if(ScriptRuntime.INSTANCEOF(site$157(self), site$158(site$159(site$160(scope))))) site$161(site$162(self));
        else site$163(site$164(site$165(site$166(site$167(scope)))), "<stack trace not available>");
        return ScriptRuntime.UNDEFINED;
    }
    
    /**
     * Same shape as Error. Only the call sites differ.
     */
    public static Object EvalError(Object nas_self, final ScriptObject nas_scope, Object message)
    {
        Object nas_this = ScriptRuntime.UNDEFINED;
        nas_this = new JS$(PropertyMap.newMap(JS$.class));
        site$168(nas_this, site$169(site$170(nas_scope)));
        site$171(nas_this, ScriptRuntime.EQ(message, site$172(nas_scope)) ? "" : site$173(nas_scope, message));
        return nas_this;
    }
    
    public static Object RangeError(Object nas_self, final ScriptObject nas_scope, Object message)
    {
        Object nas_this = ScriptRuntime.UNDEFINED;
        nas_this = new JS$(PropertyMap.newMap(JS$.class));
        site$174(nas_this, site$175(site$176(nas_scope)));
        site$177(nas_this, ScriptRuntime.EQ(message, site$178(nas_scope)) ? "" : site$179(nas_scope, message));
        return nas_this;
    }
    
    public static Object ReferenceError(Object nas_self, final ScriptObject nas_scope, Object message)
    {
        Object nas_this = ScriptRuntime.UNDEFINED;
        nas_this = new JS$(PropertyMap.newMap(JS$.class));
        site$180(nas_this, site$181(site$182(nas_scope)));
        site$183(nas_this, ScriptRuntime.EQ(message, site$184(nas_scope)) ? "" : site$185(nas_scope, message));
        return nas_this;
    }
    
    public static Object SyntaxError(Object nas_self, final ScriptObject nas_scope, Object message)
    {
        Object nas_this = ScriptRuntime.UNDEFINED;
        nas_this = new JS$(PropertyMap.newMap(JS$.class));
        site$186(nas_this, site$187(site$188(nas_scope)));
        site$189(nas_this, ScriptRuntime.EQ(message, site$190(nas_scope)) ? "" : site$191(nas_scope, message));
        return nas_this;
    }
    
    public static Object TypeError(Object nas_self, final ScriptObject nas_scope, Object message)
    {
        Object nas_this = ScriptRuntime.UNDEFINED;
        nas_this = new JS$(PropertyMap.newMap(JS$.class));
        site$192(nas_this, site$193(site$194(nas_scope)));
        site$195(nas_this, ScriptRuntime.EQ(message, site$196(nas_scope)) ? "" : site$197(nas_scope, message));
        return nas_this;
    }
    
    public static Object URIError(Object nas_self, final ScriptObject nas_scope, Object message)
    {
        Object nas_this = ScriptRuntime.UNDEFINED;
        nas_this = new JS$(PropertyMap.newMap(JS$.class));
        site$198(nas_this, site$199(site$200(nas_scope)));
        site$201(nas_this, ScriptRuntime.EQ(message, site$202(nas_scope)) ? "" : site$203(nas_scope, message));
        return nas_this;
    }
    
	/**
	 * Looks up the static "G$URIError" accessor once and caches it in Linkage$ cell 0, which
	 * matches the URIError row that uses handle$0. A failed lookup is also stored in the cell, so
	 * later calls do not repeat the reflective search. What get() returns or throws for a stored
	 * failure is decided by Linkage$.
	 */
	private static MethodHandle handle$0() {
			Linkage$ cell = Linkage$.cells.get(0);
			if (cell == null) {
				try {
					MethodHandle handle = MethodHandles.lookup().findStatic(JS$OError_OEvalError_ORangeError_OReferenceError_OSyntaxError_OTypeError_OURIError.class, "G$URIError", type$0());
					cell = Linkage$.keep(0, handle, null);
				}
				catch(ReflectiveOperationException _e) {
					// Reflective failures and linkage errors are both kept, so the first failure
					// is the one later calls see.
					cell = Linkage$.keep(0, null, Linkage$.failure(_e));
				}
				catch(LinkageError _e) {
					cell = Linkage$.keep(0, null, _e);
				}
			}
			return (MethodHandle) cell.get();
		}
}
