/*
 * Extends the method generator so that compiled script code also reports its type coercions,
 * double arithmetic and dynamic operations as instrumentation events at run time. Each coercion
 * override skips symbols already of the target type, emits the normal conversion through the
 * superclass, and then emits an event named after the symbol. Dynamic operations emit their event
 * first, then an invokedynamic bootstrapped by the trace linker's static methods. Property reads
 * additionally convert the result to a number when the symbol is numeric.
 */
package com.oracle.nashorn.codegen;

import com.oracle.nashorn.ir.Node;
import com.oracle.nashorn.ir.Symbol;
import com.oracle.nashorn.runtime.Instrumentation;
import com.oracle.nashorn.runtime.Instrumentation.EventType;
import com.oracle.nashorn.runtime.TraceLinker;

import org.openjdk.org.objectweb.asm.Handle;
import org.openjdk.org.objectweb.asm.Opcodes;
import org.openjdk.org.objectweb.asm.Type;

/**
 * The TraceMethodGenerator (as opposed to the standard {@link MethodGenerator}) keeps track of different kinds of
 * coercions, double arithmetic and dynamic operations and registers them as instrumentation events, at some
 * runtime overhead.
 */
public final class TraceMethodGenerator extends MethodGenerator {
    /** Internal name of the linker providing the tracing bootstrap methods */
    public static final String traceLinker        = Type.getInternalName(TraceLinker.class);

    /**
     * Bootstrap handles for the traced invokedynamic sites, one per kind of dynamic operation; all
     * are static methods of the trace linker sharing one bootstrap signature.
     */
    private static final Handle BOOTSTRAPNEW  = new Handle(Opcodes.H_INVOKESTATIC, traceLinker, "bootstrapNew", CompilerConstants.bootstrapSignature);
    private static final Handle BOOTSTRAPCALL = new Handle(Opcodes.H_INVOKESTATIC, traceLinker, "bootstrapCall", CompilerConstants.bootstrapSignature);
    private static final Handle BOOTSTRAPGET = new Handle(Opcodes.H_INVOKESTATIC, traceLinker, "bootstrapGet", CompilerConstants.bootstrapSignature);
    private static final Handle BOOTSTRAPGETGLOBAL = new Handle(Opcodes.H_INVOKESTATIC, traceLinker, "bootstrapGetGlobal", CompilerConstants.bootstrapSignature);
    private static final Handle BOOTSTRAPGETINDEX = new Handle(Opcodes.H_INVOKESTATIC, traceLinker, "bootstrapGetIndex", CompilerConstants.bootstrapSignature);
    private static final Handle BOOTSTRAPSET = new Handle(Opcodes.H_INVOKESTATIC, traceLinker, "bootstrapSet", CompilerConstants.bootstrapSignature);
    private static final Handle BOOTSTRAPSETINDEX = new Handle(Opcodes.H_INVOKESTATIC, traceLinker, "bootstrapSetIndex", CompilerConstants.bootstrapSignature);

    /**
     * Passes every argument unchanged to MethodGenerator; all tracing comes from the overrides
     * below.
     */
    public TraceMethodGenerator(final Compiler compiler, final int access, final String name, final String desc, final String signature, final String[] exceptions) {
        super(compiler, access, name, desc, signature, exceptions);
    }

    @Override
    public void toBoolean(final Symbol symbol) {
        // A boolean symbol needs no conversion, so neither conversion code nor a TO_BOOLEAN event
        // is emitted; otherwise the event code follows the conversion.
        if (symbol.isBoolean()) {
            return;
        }
        super.toBoolean(symbol);
        Instrumentation.registerEvent(this, EventType.TO_BOOLEAN, symbol.getName());
    }

    @Override
    void toInt32(final Symbol symbol) {
        if (symbol.isInteger()) {
            return;
        }
        super.toInt32(symbol);
        Instrumentation.registerEvent(this, EventType.TO_INT32, symbol.getName());
    }


    @Override
    void toUint32(final Symbol symbol) {
        // Returns early for a long symbol, not an integer one, so an int symbol still gets the
        // conversion and a TO_UINT32 event.
        if (symbol.isLong()) {
            return;
        }
        super.toUint32(symbol);
        Instrumentation.registerEvent(this, EventType.TO_UINT32, symbol.getName());
    }

    @Override
    void toLong(final Symbol symbol) {
        if (symbol.isLong()) {
            return;
        }
        super.toLong(symbol);
        Instrumentation.registerEvent(this, EventType.TO_LONG, symbol.getName());
    }

    @Override
    void toNumber(final Symbol symbol) {
        if (symbol.isNumber()) {
            return;
        }
        super.toNumber(symbol);
        Instrumentation.registerEvent(this, EventType.TO_NUMBER, symbol.getName());
    }

    @Override
    void toObject(final Symbol symbol) {
        if (symbol.isObject()) {
            return;
        }
        super.toObject(symbol);
        Instrumentation.registerEvent(this, EventType.TO_OBJECT, symbol.getName());
    }

    @Override
    public void toString(Node node) {
        // Unlike the other coercions this has no early return, so every string conversion emits a
        // TO_STRING event named after the node's symbol.
        super.toString(node);
        Instrumentation.registerEvent(this, EventType.TO_STRING, node.getSymbol().getName());
    }

    @Override
    public void visitInsn(final int ins) {
        final EventType type;
        // Only the five double opcodes register a DOUBLE_ARITHMETIC event, named after the opcode
        // and placed before the instruction. Every opcode, traced or not, is then passed on
        // unchanged.
        switch (ins) {
        case Opcodes.DADD:
            type = EventType.DOUBLE_ARITHMETIC;
            Instrumentation.registerEvent(this, type, "DADD");
            break;
        case Opcodes.DDIV:
            type = EventType.DOUBLE_ARITHMETIC;
            Instrumentation.registerEvent(this, type, "DDIV");
            break;
        case Opcodes.DREM:
            type = EventType.DOUBLE_ARITHMETIC;
            Instrumentation.registerEvent(this, type, "DREM");
            break;
        case Opcodes.DMUL:
            type = EventType.DOUBLE_ARITHMETIC;
            Instrumentation.registerEvent(this, type, "DMUL");
            break;
        case Opcodes.DSUB:
            type = EventType.DOUBLE_ARITHMETIC;
            Instrumentation.registerEvent(this, type, "DSUB");
            break;
        default:
            break;
        }
        super.visitInsn(ins);
    }

    @Override
    public void dynamicNew(String name, int argCount) {
        // The call-site descriptor built from argCount has the same form for new and call; only
        // the bootstrap handle and event type differ.
        Instrumentation.registerEvent(this, EventType.DYNAMIC_NEW, name);
        final String newDescriptor = Compiler.functionSignature(true, false, argCount, CompilerConstants.objectType);
        super.visitInvokeDynamicInsn(name, newDescriptor, BOOTSTRAPNEW);
    }

    @Override
    public void dynamicCall(String name, int argCount) {
        Instrumentation.registerEvent(this, EventType.DYNAMIC_CALL, name);
        final String newDescriptor = Compiler.functionSignature(true, false, argCount, CompilerConstants.objectType);
        super.visitInvokeDynamicInsn(name, newDescriptor, BOOTSTRAPCALL);
    }

    @Override
    public void dynamicGet(String name, Symbol symbol) {
        Instrumentation.registerEvent(this, EventType.DYNAMIC_GET, name);
        super.visitInvokeDynamicInsn(name, CompilerConstants.getterStaticSignature, BOOTSTRAPGET);
        // The dynamic getter returns an Object. A numeric symbol converts it with
        // Runtime.toNumber, and an integer symbol then narrows it with D2I, which expects the
        // double that toNumber leaves on the stack.
        if (symbol.isNumeric()) {
            visitMethodInsn(Opcodes.INVOKESTATIC, CompilerConstants.runtimeRuntime, "toNumber", CompilerConstants.toNumberSignature);
        }
        if (symbol.isInteger()) {
            visitInsn(Opcodes.D2I);
        }
    }

    @Override
    public void dynamicGetGlobal(String name, Symbol symbol) {
        // Converts the result the same way as dynamicGet, but through the global-lookup bootstrap.
        Instrumentation.registerEvent(this, EventType.DYNAMIC_GET_GLOBAL, name);
        super.visitInvokeDynamicInsn(name, CompilerConstants.getterStaticSignature, BOOTSTRAPGETGLOBAL);
        if (symbol.isNumeric()) {
            visitMethodInsn(Opcodes.INVOKESTATIC, CompilerConstants.runtimeRuntime, "toNumber", CompilerConstants.toNumberSignature);
        }
        if (symbol.isInteger()) {
            visitInsn(Opcodes.D2I);
        }
    }

    @Override
    public void dynamicGetIndex(final Symbol indexSymbol, final Symbol valueSymbol) {
        // The event is named after the index symbol, while the call-site name is always getIndex.
        // The signature depends on whether the index and the value are numeric; for example, a
        // numeric index with a non-numeric value uses getNumberIndexObjectSignature.
        Instrumentation.registerEvent(this, EventType.DYNAMIC_GET_INDEX, indexSymbol.getName());

        final String signature;
        if (indexSymbol.isNumeric()) {
            if (valueSymbol.isNumeric()) {
                signature = CompilerConstants.getNumberIndexNumberSignature;
            } else {
                signature = CompilerConstants.getNumberIndexObjectSignature;
            }
        } else {
            if (valueSymbol.isNumeric()) {
                signature = CompilerConstants.getIndexNumberSignature;
            } else {
                signature = CompilerConstants.getIndexObjectSignature;
            }
        }

        super.visitInvokeDynamicInsn("getIndex", signature, BOOTSTRAPGETINDEX);
        if (valueSymbol.isInteger()) {
            visitInsn(Opcodes.D2I);
        }
    }

    @Override
    public void dynamicSet(String name, Symbol symbol) {
        Instrumentation.registerEvent(this, EventType.DYNAMIC_SET, name);
        // Calls this class's toObject, so the value is boxed to match the Object-typed setter
        // signature; this also registers a TO_OBJECT event unless the symbol is already an object.
        toObject(symbol);
        super.visitInvokeDynamicInsn(name, CompilerConstants.setterStaticSignature, BOOTSTRAPSET);
    }

    @Override
    public void dynamicSetIndex(final Symbol indexSymbol, final Symbol valueSymbol) {
        Instrumentation.registerEvent(this, EventType.DYNAMIC_SET_INDEX, indexSymbol.getName());

        final String signature;
        // Uses the same four-way choice as dynamicGetIndex, but unlike dynamicSet the value is not
        // passed through toObject; a numeric value selects a number signature instead.
        if (indexSymbol.isNumeric()) {
            if (valueSymbol.isNumeric()) {
                signature = CompilerConstants.setNumberIndexNumberSignature;
            } else {
                signature = CompilerConstants.setNumberIndexObjectSignature;
            }
        } else {
            if (valueSymbol.isNumeric()) {
                signature = CompilerConstants.setIndexNumberSignature;
            } else {
                signature = CompilerConstants.setIndexObjectSignature;
            }
        }

        super.visitInvokeDynamicInsn("setIndex", signature, BOOTSTRAPSETINDEX);
    }

}
