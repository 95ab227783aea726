/*
 * Extends the regular method generator so that the emitted code reports runtime events through
 * Instrumentation. Type conversions, string conversions and double-precision arithmetic
 * instructions emit an event and then defer to the inherited code generation. The dynamic new,
 * call, get and set operations emit an event and are then bound to static bootstrap methods on
 * TraceLinker rather than the inherited ones. The getters also coerce the result to the symbol's
 * numeric or integer kind.
 */
package com.oracle.nashorn.codegen;

import static org.objectweb.asm.Opcodes.*;

import com.oracle.nashorn.ir.Symbol;
import com.oracle.nashorn.runtime.Instrumentation;
import com.oracle.nashorn.runtime.Instrumentation.EventType;
import com.oracle.nashorn.runtime.TraceLinker;

import org.objectweb.asm.Handle;

/**
 * Specialized method generator that instruments the code for tracing execution
 */
public final class TraceMethodGenerator extends MethodGenerator {

    /** Internal name of the linker used for traced dynamic calls */
    public static final String traceLinker = org.objectweb.asm.Type.getInternalName(TraceLinker.class);
    public TraceMethodGenerator(final Compiler compiler, final int access, final String name, final String descriptor, final String signature, final String[] exceptions) {
        super(compiler, access, name, descriptor, signature, exceptions);
    }

    /**
     * The event is emitted before the conversion, keyed by the target type. Targets other than the
     * five listed still convert, but they emit no event.
     */
    @Override
    void convert(final Symbol symbol, final Type to) {
        if (to.equals(Type.OBJECT)) {
            Instrumentation.registerEvent(this, EventType.TO_OBJECT, symbol);
        } else if (to.equals(Type.NUMBER)) {
            Instrumentation.registerEvent(this, EventType.TO_NUMBER, symbol);
        } else if (to.equals(Type.LONG)) {
            Instrumentation.registerEvent(this, EventType.TO_LONG, symbol);
        } else if (to.equals(Type.INT)) {
            Instrumentation.registerEvent(this, EventType.TO_INT32, symbol);
        } else if (to.equals(Type.BOOLEAN)) {
            Instrumentation.registerEvent(this, EventType.TO_BOOLEAN, symbol);
        }
        super.convert(symbol, to);
    }


    /**
     * Unlike convert, this emits the event after the string conversion, and it reports the
     * symbol's name.
     */
    @Override
    void toString(final Symbol symbol) {
        super.toString(symbol);
        Instrumentation.registerEvent(this, EventType.TO_STRING, symbol.getName());
    }


    /**
     * Only DADD, DSUB, DMUL, DDIV and DREM get an event, emitted before the instruction itself.
     * Every opcode, traced or not, still reaches the superclass unchanged.
     */
    @Override
    public void visitInsn(final int opcode) {
        switch (opcode) {
        case DADD:
            Instrumentation.registerEvent(this, EventType.DOUBLE_ARITHMETIC, "DADD");
            break;
        case DSUB:
            Instrumentation.registerEvent(this, EventType.DOUBLE_ARITHMETIC, "DSUB");
            break;
        case DMUL:
            Instrumentation.registerEvent(this, EventType.DOUBLE_ARITHMETIC, "DMUL");
            break;
        case DDIV:
            Instrumentation.registerEvent(this, EventType.DOUBLE_ARITHMETIC, "DDIV");
            break;
        case DREM:
            Instrumentation.registerEvent(this, EventType.DOUBLE_ARITHMETIC, "DREM");
            break;
        default:
            break;
        }

        super.visitInsn(opcode);
    }

    @Override
    public void dynamicNew(final String name, final int argCount) {
        Instrumentation.registerEvent(this, EventType.DYNAMIC_NEW, name);
        // The call site takes its signature from the argument count and is linked through the
        // tracing bootstrapNew, which replaces the superclass's own bootstrap.
        visitInvokeDynamicInsn(name, Compiler.functionSignature(true, false, argCount, CompilerConstants.objectType), BOOTSTRAPNEW);
    }

    @Override
    public void dynamicCall(final String name, final int argCount) {
        Instrumentation.registerEvent(this, EventType.DYNAMIC_CALL, name);
        visitInvokeDynamicInsn(name, Compiler.functionSignature(true, false, argCount, CompilerConstants.objectType), BOOTSTRAPCALL);
    }

    /**
     * The call site returns an Object. Numeric symbols are converted with Runtime.toNumber, and
     * D2I is added for integer symbols.
     */
    @Override
    public void dynamicGet(final String name, final Symbol symbol) {
        Instrumentation.registerEvent(this, EventType.DYNAMIC_GET, name);
        visitInvokeDynamicInsn(name, CompilerConstants.getterStaticSignature, BOOTSTRAPGET);
        if (symbol.isNumeric()) {
            visitMethodInsn(INVOKESTATIC, CompilerConstants.runtimeRuntime, "toNumber", CompilerConstants.toNumberSignature);
        }
        if (symbol.isInteger()) {
            visitInsn(D2I);
        }
    }

    @Override
    public void dynamicGetGlobal(final String name, final Symbol symbol) {
        Instrumentation.registerEvent(this, EventType.DYNAMIC_GET_GLOBAL, name);
        visitInvokeDynamicInsn(name, CompilerConstants.getterStaticSignature, BOOTSTRAPGETGLOBAL);
        if (symbol.isNumeric()) {
            visitMethodInsn(INVOKESTATIC, CompilerConstants.runtimeRuntime, "toNumber", CompilerConstants.toNumberSignature);
        }
        if (symbol.isInteger()) {
            visitInsn(D2I);
        }
    }

    /**
     * The index and value kinds pick one of four signatures. For example, a numeric index with a
     * non-numeric value uses getNumberIndexObjectSignature. The call site is always named
     * getIndex, because the property is not known at compile time.
     */
    @Override
    public void dynamicGetIndex(final Symbol id, final Symbol value) {
        Instrumentation.registerEvent(this, EventType.DYNAMIC_GET_INDEX, id.getName());
        String signature;
        if (id.isNumeric()) {
            if (value.isNumeric()) {
                signature = CompilerConstants.getNumberIndexNumberSignature;
            } else {
                signature = CompilerConstants.getNumberIndexObjectSignature;
            }
        } else  {
            if (value.isNumeric()) {
                signature = CompilerConstants.getIndexNumberSignature;
            } else {
                signature = CompilerConstants.getIndexObjectSignature;
            }
        }
        visitInvokeDynamicInsn("getIndex", signature, BOOTSTRAPGETINDEX);
        if (value.isInteger()) {
            visitInsn(D2I);
        }
    }

    @Override
    public void dynamicSet(final String name, final Symbol symbol) {
        Instrumentation.registerEvent(this, EventType.DYNAMIC_SET, name);
        // The value is boxed to Object first, because the setter call site takes an Object value.
        convert(symbol.getType(), Type.OBJECT);
        visitInvokeDynamicInsn(name, CompilerConstants.setterStaticSignature, BOOTSTRAPSET);
    }

    /**
     * The signature is picked from the same four index and value combinations as dynamicGetIndex.
     * No result conversion follows, because a set returns no value.
     */
    @Override
    public void dynamicSetIndex(final Symbol id, final Symbol value) {
        Instrumentation.registerEvent(this, EventType.DYNAMIC_SET_INDEX, id.getName());
        String signature;
        if (id.isNumeric()) {
            if (value.isNumeric()) {
                signature = CompilerConstants.setNumberIndexNumberSignature;
            } else {
                signature = CompilerConstants.setNumberIndexObjectSignature;
            }
        } else {
            if (value.isNumeric()) {
                signature = CompilerConstants.setIndexNumberSignature;
            } else {
                signature = CompilerConstants.setIndexObjectSignature;
            }
        }
        visitInvokeDynamicInsn("setIndex", signature, BOOTSTRAPSETINDEX);
    }

    /**
     * The seven handles all refer to static methods on the trace linker with a shared bootstrap
     * signature, so each traced call site links through TraceLinker.
     */
    private static final Handle BOOTSTRAPNEW = new Handle(H_INVOKESTATIC, traceLinker, "bootstrapNew", CompilerConstants.bootstrapSignature);
    private static final Handle BOOTSTRAPCALL = new Handle(H_INVOKESTATIC, traceLinker, "bootstrapCall", CompilerConstants.bootstrapSignature);
    private static final Handle BOOTSTRAPGET = new Handle(H_INVOKESTATIC, traceLinker, "bootstrapGet", CompilerConstants.bootstrapSignature);
    private static final Handle BOOTSTRAPGETGLOBAL = new Handle(H_INVOKESTATIC, traceLinker, "bootstrapGetGlobal", CompilerConstants.bootstrapSignature);
    private static final Handle BOOTSTRAPGETINDEX = new Handle(H_INVOKESTATIC, traceLinker, "bootstrapGetIndex", CompilerConstants.bootstrapSignature);
    private static final Handle BOOTSTRAPSET = new Handle(H_INVOKESTATIC, traceLinker, "bootstrapSet", CompilerConstants.bootstrapSignature);
    private static final Handle BOOTSTRAPSETINDEX = new Handle(H_INVOKESTATIC, traceLinker, "bootstrapSetIndex", CompilerConstants.bootstrapSignature);

}
