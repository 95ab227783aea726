package com.oracle.nashorn.codegen;

import static com.oracle.nashorn.codegen.CompilerConstants.*;

import com.oracle.nashorn.ir.IdentNode;
import com.oracle.nashorn.ir.Symbol;
import com.oracle.nashorn.runtime.BitTwiddle;
import com.oracle.nashorn.runtime.ScriptRuntime;

import org.objectweb.asm.Handle;
import org.objectweb.asm.MethodVisitor;
import org.objectweb.asm.Opcodes;

/**
 * Method generator. This class wraps the actual ASM {@link MethodVisitor} and
 * offers helpers that the {@link CodeGenerator} uses to emit code.
 */
@SuppressWarnings("javadoc")
public class MethodGenerator extends MethodVisitor {

    /**
     * All seven bootstrap handles are static methods on runtimeLinker with the same
     * bootstrapSignature; they differ only in the method name the linker dispatches on.
     */
    private static final Handle BOOTSTRAPNEW          = new Handle(Opcodes.H_INVOKESTATIC, runtimeLinker, "bootstrapNew",          bootstrapSignature);
    private static final Handle BOOTSTRAPCALL         = new Handle(Opcodes.H_INVOKESTATIC, runtimeLinker, "bootstrapCall",         bootstrapSignature);
    private static final Handle BOOTSTRAPGET          = new Handle(Opcodes.H_INVOKESTATIC, runtimeLinker, "bootstrapGet",          bootstrapSignature);
    private static final Handle BOOTSTRAPGETGLOBAL    = new Handle(Opcodes.H_INVOKESTATIC, runtimeLinker, "bootstrapGetGlobal",    bootstrapSignature);
    private static final Handle BOOTSTRAPGETINDEX     = new Handle(Opcodes.H_INVOKESTATIC, runtimeLinker, "bootstrapGetIndex",     bootstrapSignature);
    private static final Handle BOOTSTRAPSET          = new Handle(Opcodes.H_INVOKESTATIC, runtimeLinker, "bootstrapSet",          bootstrapSignature);
    private static final Handle BOOTSTRAPSETINDEX     = new Handle(Opcodes.H_INVOKESTATIC, runtimeLinker, "bootstrapSetIndex",     bootstrapSignature);

    protected final Compiler compiler;

    /**
     * The method is opened in the compiler's shared ClassWriter, so every generator writes into
     * the same class being compiled.
     */
    public MethodGenerator(final Compiler compiler, final int access, final String name, final String desc, final String signature, final String[] exceptions) {
        super(Opcodes.ASM9, compiler.cw.visitMethod(access, name, desc, signature, exceptions));
        this.compiler = compiler;
    }

    /**
     * A slot of -1 means the symbol has no local variable, and nothing is emitted. Uint32 values
     * live in a long slot, so they share LLOAD with longs. Integer is tested first so an int
     * symbol never falls through to a wider load.
     */
    public void load(final Symbol symbol) {
        final int slot = symbol.getSlot();
        if (slot == -1) {
            return;
        }
        if (symbol.isInteger()) {
            visitVarInsn(Opcodes.ILOAD, slot);
        } else if (symbol.isLong() || symbol.isUint32()) {
            visitVarInsn(Opcodes.LLOAD, slot);
        } else if (symbol.isNumber()) {
            visitVarInsn(Opcodes.DLOAD, slot);
        } else if (symbol.isObject()) {
            visitVarInsn(Opcodes.ALOAD, slot);
        } else {
            assert false : "unknown type";
        }
    }

    /**
     * Mirrors load. With slot -1 nothing is emitted, so the value stays on the operand stack.
     */
    public void store(final Symbol symbol) {
        final int slot = symbol.getSlot();
        if (slot == -1) {
            return;
        }
        if (symbol.isInteger()) {
            visitVarInsn(Opcodes.ISTORE, symbol.getSlot());
        } else if (symbol.isLong() || symbol.isUint32()) {
            visitVarInsn(Opcodes.LSTORE, symbol.getSlot());
        } else if (symbol.isNumber()) {
            visitVarInsn(Opcodes.DSTORE, symbol.getSlot());
        } else if (symbol.isObject()) {
            visitVarInsn(Opcodes.ASTORE, symbol.getSlot());
        } else {
            assert false : "unknown type for " + symbol.getName();
        }
    }

    /**
     * Generate code to pop an element from the stack based on symbol type.
     *
     * @param symbol for type
     */
    void pop(final Symbol symbol) {
        // A null symbol emits nothing and leaves the stack unchanged.
        if(symbol == null) {
            return;
        }
        pop(symbol.getType());
    }

    /**
     * Generate code to pop an element from the stack based on a type.
     *
     * @param type to pop
     */
    void pop(final Type type) {
        // Long and double values take two stack words and need POP2; a single POP would split
        // them.
        visitInsn(Type.isCategory2Type(type) ? Opcodes.POP2 : Opcodes.POP);
    }

    /**
     * Generate code to duplicate an element from the stack based on a type.
     *
     * @param type to duplicate
     * @param instructionsFromTop depth at which the copy is inserted
     * @return false if the depth is not supported
     */
    boolean duplicate(final Type type, final int instructionsFromTop) {
        // instructionsFromTop counts stack words under the top value. Category-1 values use the
        // DUP forms and category-2 values use the DUP2 forms. For example, depth 2 under an int
        // puts the copy beneath two words, which may be one long.
        final boolean cat2 = Type.isCategory2Type(type);
        switch(instructionsFromTop) {
        case 0:
            visitInsn(cat2 ? Opcodes.DUP2 : Opcodes.DUP);
            return true;
        case 1:
            visitInsn(cat2 ? Opcodes.DUP2_X1 : Opcodes.DUP_X1);
            return true;
        case 2:
            visitInsn(cat2 ? Opcodes.DUP2_X2 : Opcodes.DUP_X2);
            return true;
        // Depths above 2 have no single JVM instruction, so the caller gets false and nothing is
        // emitted.
        default:
            return false;
        }
    }

    /**
     * Generate code to duplicate an element from the stack based on symbol type
     *
     * @param symbol for type
     */
    void duplicate(final Symbol symbol) {
        duplicate(symbol.getType());
    }

    /**
     * Generate code to duplicate an element from the stack based on a type
     *
     * @param type to duplicate
     */
    void duplicate(final Type type) {
        duplicate(type, 0);
    }

    /**
     * below2 and above2 say whether the lower and upper value take two words. SWAP only exchanges
     * two one-word values, so the other cases copy the top value under the lower one and then pop
     * the original. For example, an int above a long uses DUP_X2 then POP.
     */
    private void swap(final boolean below2, final boolean above2) {
        if (below2) {
            if (above2) {
                // fits perfectly
                visitInsn(Opcodes.DUP2_X2);
                visitInsn(Opcodes.POP2);
            } else {
                visitInsn(Opcodes.DUP_X2);
                visitInsn(Opcodes.POP);
            }
        } else {
            if (above2) {
                visitInsn(Opcodes.DUP2_X1);
                visitInsn(Opcodes.POP2);
            } else {
                visitInsn(Opcodes.SWAP);
            }
        }
    }

    public void swap(final Symbol below, final Symbol above) {
        swap(below.isCategory2(), above.isCategory2());
    }

    public void loadUndefined() {
        visitFieldInsn(Opcodes.GETSTATIC, runtimeRuntime, "UNDEFINED", undefinedDesc);
    }

    public void loadUndefinedNumber() {
        visitFieldInsn(Opcodes.GETSTATIC, runtimeRuntime, "UNDEFINEDNUMBER", doubleDesc);
    }

    /**
     * Identifier keys are pushed by name. Any other key is turned into a string at compile time
     * with ScriptRuntime.toString before it is pushed.
     */
    public void loadKey(final Object key) {
        if (key instanceof IdentNode) {
            final String name = ((IdentNode)key).getName();
            visitLdcInsn(name);
        } else {
            final String str = ScriptRuntime.toString(key);
            visitLdcInsn(str);
            visitMethodInsn(Opcodes.INVOKESTATIC, runtimeRuntime, "toString", toStringSignature);
        }
    }

    /**
     * Integral doubles are boxed through the smallest fitting integer form. If
     * convertDoubleInteger yields 5000000000L, the int cast changes the value, so the long path is
     * used. Non-integral values are boxed as doubles.
     */
    void loadDoubleObject(final double value) {
        if (!BitTwiddle.isDoubleInteger(value)) {
            loadDouble(value);
            //need box
            visitMethodInsn(Opcodes.INVOKESTATIC, runtimeRuntime, "toObject", numberToObjectSignature);
        } else {
            //need box
            final long longValue = BitTwiddle.convertDoubleInteger(value);
            final int intValue = (int)longValue;
            if (intValue == longValue) {
                loadInt(intValue);
                visitMethodInsn(Opcodes.INVOKESTATIC, runtimeRuntime, "toObject", intToObjectSignature);
            } else {
                loadLong(longValue);
                visitMethodInsn(Opcodes.INVOKESTATIC, runtimeRuntime, "toObject", longToObjectSignature);
            }
        }
        // object on stack top
    }

    /**
     * Only int, long and number have a JVM add. Any other type trips the assertion, and with
     * assertions off nothing is emitted.
     */
    void add(final Type type) {
        if (Type.isIntegerType(type)) {
            visitInsn(Opcodes.IADD);
        } else if (Type.isLongType(type)) {
            visitInsn(Opcodes.LADD);
        } else if (Type.isNumberType(type)) {
            visitInsn(Opcodes.DADD);
        } else {
            assert false;
        }
    }

    void toString(final Symbol symbol) {
        // An int is widened to double first, so every numeric symbol shares the single
        // number-to-string call.
        if (symbol.isInteger()) {
            visitInsn(Opcodes.I2D);
        }
        if (symbol.isNumeric()) {
            visitMethodInsn(Opcodes.INVOKESTATIC, runtimeRuntime, "toString", numberToStringSignature);
        } else {
            // Non-numeric values are reduced to a primitive before the string conversion.
            visitMethodInsn(Opcodes.INVOKESTATIC, runtimeRuntime, "toPrimitive", toPrimitiveSignature);
            visitMethodInsn(Opcodes.INVOKESTATIC, runtimeRuntime, "toString", toStringSignature);
        }
    }

    void convert(final Symbol src, final Symbol dst) {
        convert(src, dst.getType());
    }

    void convert(final Symbol src, final Type to) {
        convert(src.getType(), to);
    }

    /**
     * Convert from one type to another. Nothing is emitted if the types are
     * equal or both are object types.
     *
     * @param from type to convert from
     * @param to type to convert to
     */
    void convert(final Type from, final Type to) {

        // Object types share one JVM representation, so converting between them needs no
        // instruction.
        if (from.equals(to) || (Type.isObjectType(from) && Type.isObjectType(to))) {
            return;
        }

        // Distinct types with the same descriptor are the same on the stack, so nothing is
        // emitted.
        if (from.getDescriptor().equals(to.getDescriptor())) {
            return;
        }

        if (Type.isNumberType(to)) {
            assert !Type.isNumberType(from);
            if (Type.isIntegerType(from)) {
                visitInsn(Opcodes.I2D);
            } else if (Type.isLongType(from)) {
                visitInsn(Opcodes.L2D);
            } else {
                // no specialization for this conversion, go through object
                // it doesn't matter if the source wasn't an object either
                convert(from, Type.OBJECT);
                visitMethodInsn(Opcodes.INVOKESTATIC, runtimeRuntime, "toNumber", toNumberSignature);
            }
            return;
        } else if (Type.isIntegerType(to)) {
            assert !Type.isIntegerType(from);
            if (Type.isLongType(from)) {
                //nop
            } else if (Type.isNumberType(from)) {
                visitMethodInsn(Opcodes.INVOKESTATIC, runtimeRuntime, "toInt32", doubleToInt32Signature);
            } else {
                // no specialization for this conversion, go through object
                // it doesn't matter if the source wasn't an object either
                convert(from, Type.OBJECT);
                visitMethodInsn(Opcodes.INVOKESTATIC, runtimeRuntime, "toInt32", toInt32Signature);
            }
            return;
        } else if (Type.isUint32Type(to)) {
            // Uint32 is carried as a long, so an int source only needs widening. Sources other
            // than int, number and object reach the final assertion.
            if (Type.isIntegerType(from)) {
                visitInsn(Opcodes.I2L);
                return;
            } else if (Type.isNumberType(from)) {
                visitMethodInsn(Opcodes.INVOKESTATIC, runtimeRuntime, "toUint32", doubleToUint32Signature);
                return;
            } else if (Type.isObjectType(from)) {
                visitMethodInsn(Opcodes.INVOKESTATIC, runtimeRuntime, "toUint32", toUint32Signature);
                return;
            }
        } else if (Type.isLongType(to)) {
            if (Type.isIntegerType(from)) {
                visitInsn(Opcodes.I2L);
            } else if (Type.isNumberType(from)) {
                visitInsn(Opcodes.D2L);
            } else {
                // no specialization for this conversion, go through object
                // it doesn't matter if the source wasn't an object either
                convert(from, Type.OBJECT);
                visitMethodInsn(Opcodes.INVOKESTATIC, runtimeRuntime, "toLong", toLongSignature);
            }
            return;
        } else if (Type.isBooleanType(to)) {
            // Booleans have no direct numeric path; the value is always boxed and then passed to
            // toBoolean.
            assert !Type.isBooleanType(from);
            convert(from, Type.OBJECT);
            visitMethodInsn(Opcodes.INVOKESTATIC, runtimeRuntime, "toBoolean", toBooleanSignature);
            return;
        } else if (Type.isObjectType(to)) {
            if (Type.isBooleanType(from)) {
                visitMethodInsn(Opcodes.INVOKESTATIC, javaBoolean, "valueOf", booleanValueOfSignature);
                return;
            } else if (Type.isIntegerType(from)) {
                visitMethodInsn(Opcodes.INVOKESTATIC, runtimeRuntime, "toObject", intToObjectSignature);
                return;
            } else if (Type.isLongType(from) || Type.isUint32Type(from)) {
                visitMethodInsn(Opcodes.INVOKESTATIC, runtimeRuntime, "toObject", longToObjectSignature);
                return;
            } else if (Type.isNumberType(from)) {
                visitMethodInsn(Opcodes.INVOKESTATIC, runtimeRuntime, "toObject", numberToObjectSignature);
                return;
            } else if (Type.isObjectType(from)) {
                return;
            }
        }

        // Reached only by combinations not handled above. With assertions disabled, nothing is
        // emitted and the stack keeps the source type.
        assert false : "illegal conversion " + from + " -> " + to;
    }

    /**
     * Load an int constant.
     *
     * @param value int constant value
     */
    public void loadInt(final int value) {
        // This picks the shortest encoding. ICONST covers -1..5, BIPUSH covers -128..127 (for
        // example 100) and SIPUSH covers -32768..32767 (for example 1000). Anything larger, such
        // as 70000, goes to the constant pool through ldc.
        switch (value) {
        case -1:
            visitInsn(Opcodes.ICONST_M1);
            return;
        case 0:
            visitInsn(Opcodes.ICONST_0);
            return;
        case 1:
            visitInsn(Opcodes.ICONST_1);
            return;
        case 2:
            visitInsn(Opcodes.ICONST_2);
            return;
        case 3:
            visitInsn(Opcodes.ICONST_3);
            return;
        case 4:
            visitInsn(Opcodes.ICONST_4);
            return;
        case 5:
            visitInsn(Opcodes.ICONST_5);
            return;
        default:
            // fallthru
        }

        if (value == (byte)value) {
            visitIntInsn(Opcodes.BIPUSH, value);
        } else if (value == (short)value) {
            visitIntInsn(Opcodes.SIPUSH, value);
        } else {
            visitLdcInsn(value);
        }
    }

    /**
     * Load a long constant.
     *
     * @param value long constant value
     */
    public void loadLong(final long value) {
        if (value == 0L) {
            visitInsn(Opcodes.LCONST_0);
        } else if (value == 1L) {
            visitInsn(Opcodes.LCONST_1);
        } else {
            visitLdcInsn(value);
        }
    }

    /**
     * Load a float constant.
     *
     * @param value float constant value
     */
    public void loadFloat(final float value) {
        // The bits are compared rather than the value, so -0.0f (non-zero bits) goes through ldc
        // and is not turned into FCONST_0, which pushes +0.0.
        if (Float.floatToIntBits(value) == 0) {
            visitInsn(Opcodes.FCONST_0);
        } else if (value == 1.0f) {
            visitInsn(Opcodes.FCONST_1);
        } else if (value == 2.0f) {
            visitInsn(Opcodes.FCONST_2);
        } else {
            visitLdcInsn(value);
        }
    }

    /**
     * Load a double constant.
     *
     * @param value double constant value
     */
    public void loadDouble(final double value) {
        // As with floats, the bit test keeps -0.0 out of DCONST_0, which would push +0.0.
        if (Double.doubleToLongBits(value) == 0L) {
            visitInsn(Opcodes.DCONST_0);
        } else if (value == 1.0) {
            visitInsn(Opcodes.DCONST_1);
        } else {
            visitLdcInsn(ScriptRuntime.toDouble(value));
        }
    }

    /**
     * Longest string loaded with a single ldc; longer strings are split into
     * chunks of this size.
     */
    private static final int LARGE_STRING_THRESHOLD = 64 * 256;

    /**
     * Load a string constant.
     *
     * @param string constant value
     */
    public void loadString(final String string) {
        final int length = string.length();

        // A constant-pool string is limited to 65535 bytes of modified UTF-8. A chunk of 16384
        // chars takes at most 49152 bytes even at 3 bytes per char.
        if (length <= LARGE_STRING_THRESHOLD) {
            visitLdcInsn(string);
            return;
        }

        // This is ceiling division. For example, length 40000 gives 2 full chunks plus 1
        // remainder, so 3 chunks of 16384, 16384 and 7232.
        final int numStrs = (length / LARGE_STRING_THRESHOLD) + (length % LARGE_STRING_THRESHOLD != 0 ? 1 : 0);

        visitTypeInsn(Opcodes.NEW, javaStringBuilder);
        visitInsn(Opcodes.DUP);
        // The builder is presized to the full length so the appends never need to regrow it.
        loadInt(length);
        visitMethodInsn(Opcodes.INVOKESPECIAL, javaStringBuilder, "<init>", stringBuilderConstructorSignature2);

        for (int index = 0; index < numStrs; index++) {
            final String substr = string.substring(index * LARGE_STRING_THRESHOLD, Math.min(length, (index + 1) * LARGE_STRING_THRESHOLD));
            visitLdcInsn(substr);
            // append returns the builder, so it stays on the stack for the next chunk and for the
            // final toString.
            visitMethodInsn(Opcodes.INVOKEVIRTUAL, javaStringBuilder, "append", appendSignature);
        }

        // Called through Object, but virtual dispatch reaches StringBuilder's own toString.
        visitMethodInsn(Opcodes.INVOKEVIRTUAL, javaObject, "toString", objectToStringSignature);
    }

    /**
     * Generate a dynamic new
     *
     * @param name   name of constructor method
     * @param argCount arg count
     */
    public void dynamicNew(final String name, final int argCount) {
        visitInvokeDynamicInsn(name, Compiler.functionSignature(true, false, argCount, objectType), BOOTSTRAPNEW);
    }

    /**
     * Generate a dynamic call
     * @param name        name of dynamic call
     * @param argCount    arg count
     */
    public void dynamicCall(final String name, final int argCount) {
        visitInvokeDynamicInsn(name, Compiler.functionSignature(true, false, argCount, objectType), BOOTSTRAPCALL);
    }

    /**
     * Generate a dynamic get
     * @param name Name of get
     */
    public void dynamicGet(final String name, final Symbol symbol) {
        // The getter always returns an object. Numeric symbols are converted to double by
        // toNumber, which must come first because D2I takes the double it leaves. Integer symbols
        // are then truncated.
        visitInvokeDynamicInsn(name, getterStaticSignature, BOOTSTRAPGET);
        if (symbol.isNumeric()) {
            visitMethodInsn(Opcodes.INVOKESTATIC, runtimeRuntime, "toNumber", toNumberSignature);
        }
        if(symbol.isInteger()) {
            visitInsn(Opcodes.D2I);
        }
    }

    /**
     * Generate a dynamic get for global symbols
     * @param name Name of get
     */
    public void dynamicGetGlobal(final String name, final Symbol symbol) {
        visitInvokeDynamicInsn(name, getterStaticSignature, BOOTSTRAPGETGLOBAL);
        if (symbol.isNumeric()) {
            visitMethodInsn(Opcodes.INVOKESTATIC, runtimeRuntime, "toNumber", toNumberSignature);
        }
        if(symbol.isInteger()) {
            visitInsn(Opcodes.D2I);
        }
    }

    /**
     * Generate a dynamic index getter
     * @param indexSymbol  symbol for index
     * @param valueSymbol symbol for value
     */
    public void dynamicGetIndex(final Symbol indexSymbol, final Symbol valueSymbol) {
        final String signature;

        // The call-site signature is chosen from whether the index and the value are numeric,
        // giving four variants.
        if (indexSymbol.isNumeric()) {
            if (valueSymbol.isNumeric()) {
                //index numeric, value numeric
                signature = getNumberIndexNumberSignature;
            } else {
                //index numeric, value object
                signature = getNumberIndexObjectSignature;
            }
        } else {
            if (valueSymbol.isNumeric()) {
                //index object, value numeric
                signature = getIndexNumberSignature;
            } else {
                //index object, value object
                signature = getIndexObjectSignature;
            }
        }

        visitInvokeDynamicInsn("getIndex", signature, BOOTSTRAPGETINDEX);

        // An integer result is truncated from the double produced by the numeric variants.
        if(valueSymbol.isInteger()) {
            visitInsn(Opcodes.D2I);
        }
    }

    /**
     * Generate a dynamic set
     * @param name Name of set
     */
    public void dynamicSet(final String name, final Symbol symbol) {
        // The setter signature takes an object, so the value is boxed first.
        convert(symbol, Type.OBJECT);
        visitInvokeDynamicInsn(name, setterStaticSignature, BOOTSTRAPSET);
    }

    /**
     * Generate a dynamic index setter.
     * @param indexSymbol  symbol for index
     * @param valueSymbol symbol for value
     */
    public void dynamicSetIndex(final Symbol indexSymbol, final Symbol valueSymbol) {
        final String signature;

        if (indexSymbol.isNumeric()) {
            if (valueSymbol.isNumeric()) {
                //index numeric, value numeric
                signature = setNumberIndexNumberSignature;
            } else {
                //index numeric, value object
                signature = setNumberIndexObjectSignature;
            }
        } else {
            if (valueSymbol.isNumeric()) {
                //index object, value numeric
                signature = setIndexNumberSignature;
            } else {
                //index object, value object
                signature = setIndexObjectSignature;
            }
        }

        // Unlike dynamicSet, the value is not boxed here; the chosen signature must match what is
        // already on the stack.
        visitInvokeDynamicInsn("setIndex", signature, BOOTSTRAPSETINDEX);
    }

    public void propertyIterator() {
        visitMethodInsn(Opcodes.INVOKESTATIC, runtimeRuntime, "toPropertyIterator", toPropertyIteratorSignature);
    }

    public void valueIterator() {
        visitMethodInsn(Opcodes.INVOKESTATIC, runtimeRuntime, "toValueIterator", toValueIteratorSignature);
    }

    public void iteratorNext() {
        visitMethodInsn(Opcodes.INVOKEINTERFACE, javaIterator, "next", nextSignature);
    }

    public void iteratorHasNext() {
        visitMethodInsn(Opcodes.INVOKEINTERFACE, javaIterator, "hasNext", hasNextSignature);
    }

    @Override
    public void visitEnd() {
        // Max stack and locals are passed as zero, so the real values must come from the
        // ClassWriter's own computation. The delegate is then closed directly.
        visitMaxs(0, 0);
        mv.visitEnd();
    }

    public Compiler getCompiler() {
        return compiler;
    }

}
