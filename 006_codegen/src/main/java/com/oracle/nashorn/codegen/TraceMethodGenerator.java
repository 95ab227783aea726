package com.oracle.nashorn.codegen;

import static com.oracle.nashorn.codegen.CompilerConstants.bootstrapSignature;
import static org.openjdk.org.objectweb.asm.Opcodes.H_INVOKESTATIC;

import com.oracle.nashorn.ir.FunctionNode;
import com.oracle.nashorn.runtime.Instrumentation.EventType;
import com.oracle.nashorn.runtime.TraceLinker;

import org.openjdk.org.objectweb.asm.Handle;
import org.openjdk.org.objectweb.asm.Type;

/**
 * The Trace version of the bytecode generator. This is responsible for generating
 * the same functions as the non trace version, but with tracing capabilities and/or
 * implementation overrides
 */
public final class TraceMethodGenerator extends MethodGenerator {

    /**
     * Constructor
     *
     * @param compiler     the {@link Compiler} to use for code generation
     * @param functionNode the functionNode this generator is a representative for
     */
    TraceMethodGenerator(final Compiler compiler, final FunctionNode functionNode) {
        super(compiler, functionNode);
    }

    /**
     * Constructor
     *
     * @param compiler the Compiler instance to use for code generation
     * @param access the access mode for the method we are generating
     * @param name the name for the method we are generating
     * @param descriptor the descriptor for the method we are generating
     */
    TraceMethodGenerator(final Compiler compiler, final int access, final String name, final String descriptor) {
        super(compiler, access, name, descriptor);
    }

    /**
     * The tracer for dynamic linker
     */
    public final static String traceLinker = Type.getInternalName(TraceLinker.class);

    /**
     * All bootstraps are static methods of TraceLinker that share the common bootstrap signature.
     */
    private static final Handle BOOTSTRAPNEW = new Handle(
            H_INVOKESTATIC,
             traceLinker,
            "bootstrapNew",
             bootstrapSignature);

    private static final Handle BOOTSTRAPCALL = new Handle(
            H_INVOKESTATIC,
            traceLinker,
           "bootstrapCall",
            bootstrapSignature);

    private static final Handle BOOTSTRAPGET = new Handle(
            H_INVOKESTATIC,
             traceLinker,
            "bootstrapGet",
             bootstrapSignature);

    private static final Handle BOOTSTRAPGETGLOBAL = new Handle(
            H_INVOKESTATIC,
             traceLinker,
            "bootstrapGetGlobal",
             bootstrapSignature);

    private static final Handle BOOTSTRAPGETINDEX = new Handle(
            H_INVOKESTATIC,
             traceLinker,
            "bootstrapGetIndex",
             bootstrapSignature);

    private static final Handle BOOTSTRAPSET = new Handle(
            H_INVOKESTATIC,
             traceLinker,
            "bootstrapSet",
             bootstrapSignature);

    private static final Handle BOOTSTRAPSETINDEX = new Handle(
            H_INVOKESTATIC,
             traceLinker,
            "bootstrapSetIndex",
             bootstrapSignature);

    /**
     * Insert trace instrumentation instructions for this method generator
     * telling the instrumentation object to register an event
     *
     * @param method the method that we are tracing
     * @param type   the tracing event type
     * @param args   arguments Objects to the trace, whose toString will be emitted into the trace
     */
    public static void registerEvent(final MethodGenerator method, final EventType type, final Object... args) {
        // The arguments are turned to strings while the code is generated, not when it runs. Every
        // element is the toString of args[i] at that time.
        method.load(args.length);
        method.newArray(com.oracle.nashorn.codegen.types.Type.ARRAY_OBJECT);
        for (int i = 0; i < args.length; i++) {
            method.dup();
            method.load(i);                 //index
            method.load(args[i].toString()); //contents
            method.arrayStore();               //array
        }
        registerInner(method, type);
    }

    /**
     * Convenience method to insert trace instrumentation instructions
     * for this method generator, with the value on top of the stack as
     * object to trace
     *
     * @param method the method that we are tracing
     * @param type the tracing event type
     *
     */
    public static void registerEvent(final MethodGenerator method, final EventType type) {
        // The value currently on top of the stack is wrapped into a new one-element Object array,
        // and the array replaces the value on the stack.
        method.load(1);                                           //1
        method.newArray(com.oracle.nashorn.codegen.types.Type.ARRAY_OBJECT);                                    //array
        method.dup(1);                                            //array array
        method.swap();                                            //array array
        method.load(0);                                       //array array index
        method.swap();                                            //array index array
        method.arrayStore();                                      //array
        registerInner(method, type);
    }

    // Expects the argument array on the stack.
    private static void registerInner(final MethodGenerator method, final EventType type) {
        // Context and Instrumentation are looked up at run time through the static accessor, not
        // captured during generation.
        method.invokeStatic("com/oracle/nashorn/runtime/Context", "getContext", "()Lcom/oracle/nashorn/runtime/Context;");
        method.invokeVirtual("com/oracle/nashorn/runtime/Context", "getInstrumentation", "()Lcom/oracle/nashorn/runtime/Instrumentation;");
        // The swaps arrange the stack as instrumentation, event type, array to match the receiver
        // and argument order of registerEvent. The array is consumed.
        method.swap(); //expects the array on the stack
        // The event constant is fetched by its enum name, so the name of type must match a field
        // of EventType.
        method.getStatic("com/oracle/nashorn/runtime/Instrumentation$EventType", type.toString(), "Lcom/oracle/nashorn/runtime/Instrumentation$EventType;");   //event type
        method.swap();
        method.invokeVirtual("com/oracle/nashorn/runtime/Instrumentation", "registerEvent", "(Lcom/oracle/nashorn/runtime/Instrumentation$EventType;[Ljava/lang/Object;)V");
    }

    //======================================================================
    /*
     * "vanilla" code generation is done by the superclass, these are overrides
     * that add tracing capabilities
     */

    @Override
    protected void convert(final com.oracle.nashorn.codegen.types.Type to) {
        if (to.isEquivalentTo(com.oracle.nashorn.codegen.types.Type.OBJECT)) {
            // The traced argument is the stack type from peek() before conversion, recorded as
            // text while generating, not the run-time value.
            registerEvent(this, EventType.TO_OBJECT, peek());
        } else if (to.isEquivalentTo(com.oracle.nashorn.codegen.types.Type.NUMBER)) {
            registerEvent(this, EventType.TO_NUMBER, peek());
        } else if (to.isEquivalentTo(com.oracle.nashorn.codegen.types.Type.LONG)) {
            registerEvent(this, EventType.TO_LONG, peek());
        } else if (to.isEquivalentTo(com.oracle.nashorn.codegen.types.Type.INT)) {
            registerEvent(this, EventType.TO_INT32, peek());
        } else if (to.isEquivalentTo(com.oracle.nashorn.codegen.types.Type.BOOLEAN)) {
            registerEvent(this, EventType.TO_BOOLEAN, peek());
        }
        super.convert(to);
    }

    @Override
    protected void convertToString() {
        registerEvent(this, EventType.TO_STRING, peek());
        super.convertToString();
    }

    @Override
    protected void add() {
        // Only double arithmetic is traced. Integer and long forms of these operations pass
        // through without an event.
        if (peek().isEquivalentTo(com.oracle.nashorn.codegen.types.Type.NUMBER)) {
            registerEvent(this, EventType.DOUBLE_ARITHMETIC, "DADD");
        }
        super.add();
    }

    @Override
    protected void sub() {
        if (peek().isEquivalentTo(com.oracle.nashorn.codegen.types.Type.NUMBER)) {
            registerEvent(this, EventType.DOUBLE_ARITHMETIC, "DSUB");
        }
        super.sub();
    }

    @Override
    protected void mul() {
        if (peek().isEquivalentTo(com.oracle.nashorn.codegen.types.Type.NUMBER)) {
            registerEvent(this, EventType.DOUBLE_ARITHMETIC, "DMUL");
        }
        super.mul();
    }

    @Override
    protected void div() {
        if (peek().isEquivalentTo(com.oracle.nashorn.codegen.types.Type.NUMBER)) {
            registerEvent(this, EventType.DOUBLE_ARITHMETIC, "DDIV");
        }
        super.div();
    }

    @Override
    protected void rem() {
        if (peek().isEquivalentTo(com.oracle.nashorn.codegen.types.Type.NUMBER)) {
            registerEvent(this, EventType.DOUBLE_ARITHMETIC, "DREM");
        }
        super.rem();
    }

    @Override
    protected void dynamicNew(final String name, final int argCount) {
        registerEvent(this, EventType.DYNAMIC_NEW, name);
        // Each dynamic operation is linked through the matching TraceLinker bootstrap instead of
        // the default one, so linking itself is traced.
        super.dynamicNew(name, argCount, BOOTSTRAPNEW);
    }

    @Override
    public void dynamicCall(final String name, final int argCount) {
        registerEvent(this, EventType.DYNAMIC_CALL, name);
        super.dynamicCall(name, argCount, BOOTSTRAPCALL);
    }

    @Override
    public void dynamicGet(final String name) {
        registerEvent(this, EventType.DYNAMIC_GET, name);
        super.dynamicGet(name, BOOTSTRAPGET);
    }

    @Override
    public void dynamicGetGlobal(final String name) {
        registerEvent(this, EventType.DYNAMIC_GET_GLOBAL, name);
        super.dynamicGetGlobal(name, BOOTSTRAPGETGLOBAL);
    }

    @Override
    public void dynamicGetIndex(final com.oracle.nashorn.codegen.types.Type result) {
        // The result type is recorded because an indexed get carries no name.
        registerEvent(this, EventType.DYNAMIC_GET_INDEX, result);
        super.dynamicGetIndex(result, BOOTSTRAPGETINDEX);
    }

    @Override
    public void dynamicSet(final String name) {
        registerEvent(this, EventType.DYNAMIC_SET, name);
        super.dynamicSet(name, BOOTSTRAPSET);
    }

    @Override
    public void dynamicSetIndex() {
        // An indexed set has no name or result type to report, so an empty string is traced.
        registerEvent(this, EventType.DYNAMIC_SET_INDEX, "");
        super.dynamicSetIndex(BOOTSTRAPSETINDEX);
    }

}
