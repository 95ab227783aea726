/*
 * Builds the bytes of a JVM class, using ASM, for the script-object property layout named by a
 * descriptor string. generate parses the descriptor into a Layout and counts its parameter, number
 * and object fields. When any parameter fields exist, the class extends the script object type
 * directly and stores an arguments object. Each of its fields gets static accessors, and parameter
 * accessors read and write that arguments object by index. Otherwise the class extends the class
 * of the super layout and declares only the last field. Each field helper adds a public field,
 * static G$/S$ accessors and stores into one shared constructor visitor, so generate must emit the
 * super call first and end the constructor after all helpers run.
 */
package com.oracle.nashorn.codegen;

import com.oracle.nashorn.org.objectweb.asm.ClassWriter;
import com.oracle.nashorn.org.objectweb.asm.FieldVisitor;
import com.oracle.nashorn.org.objectweb.asm.MethodVisitor;
import com.oracle.nashorn.runtime.Context;
import com.oracle.nashorn.runtime.Layout;

/**
 * Generates the script object classes for property layouts.
 */
public class LayoutGenerator {
    /**
     * Local slot of `this` in the generated constructor.
     */
    static final int SELFSLOT          = 0;
    /**
     * Constructor local slot of the map argument, which is passed on to the superclass
     * constructor.
     */
    static final int MAPSLOT           = 1;
    /**
     * Slot 1 also holds the value argument of the generated static setters, whose slot 0 is the
     * target object.
     */
    static final int VALUESLOT         = 1;
    /**
     * Slot of the arguments object in the var-arg constructor, right after `this` and the map.
     */
    static final int ARGUMENTSSLOT     = 2;

    /**
     * Gives the slash-separated internal name that ASM uses for the class and superclass of a
     * generated layout class.
     */
    public static String className(String descriptor) {
        return "com/oracle/nashorn/scripts/JS$" + descriptor;
    }

    /**
     * Dotted counterpart of className, built from CompilerConstants.javaExternalScriptMarker
     * instead of the internal prefix.
     */
    public static String binaryName(String descriptor) {
        return CompilerConstants.javaExternalScriptMarker + descriptor;
    }

    /**
     * Emits a double-typed public field, its constructor initialization from the double cached at
     * undefinedSlot, and static G$/S$ accessors. The caller must already have emitted the DSTORE
     * into undefinedSlot on the same constructor visitor.
     */
    private static void generateNumberField(ClassWriter cw, String className, MethodVisitor init, String field, int undefinedSlot, boolean tracing) {
        String fieldName = Layout.fieldName(field);
        String getterName = "G$" + fieldName;
        String setterName = "S$" + fieldName;

        //doubleDesc : add a public field
        FieldVisitor fv = cw.visitField(1 /* ACC_PUBLIC */, fieldName, CompilerConstants.doubleDesc, null, null);
        fv.visitEnd();

        //initialize this field in constructor
        init.visitVarInsn(25 /* ALOAD */, SELFSLOT);
        // DLOAD reads two local slots, so undefinedSlot and undefinedSlot+1 both belong to the
        // cached undefined number.
        init.visitVarInsn(24 /* DLOAD */, undefinedSlot); //undefined number
        init.visitFieldInsn(181 /* PUTFIELD */, className, fieldName, CompilerConstants.doubleDesc);

        //add field getter method (public static)
        MethodVisitor getter = cw.visitMethod(9, getterName, CompilerConstants.getNumberSignature, null, null);
        getter.visitVarInsn(25 /* ALOAD */, 0);
        getter.visitTypeInsn(192 /* CHECKCAST */, className);
        getter.visitFieldInsn(180 /* GETFIELD */, className, fieldName, CompilerConstants.doubleDesc);
        if (tracing) {
            getter.visitLdcInsn("get: ");
            CodeGenerator.printObj(getter);
            getter.visitVarInsn(25 /* ALOAD */, 0);
            CodeGenerator.printObj(getter);
            getter.visitLdcInsn("." + fieldName + " -> ");
            CodeGenerator.printObj(getter);
            // A double takes two operand-stack words, so DUP2 copies the whole value; the copy is
            // printed and the original stays for DRETURN.
            getter.visitInsn(92 /* DUP2 */);
            CodeGenerator.printlnNum(getter);
        }
        getter.visitInsn(175 /* DRETURN */);
        getter.visitMaxs(0, 0);
        getter.visitEnd();

        //add field setter method (public static)
        MethodVisitor setter = cw.visitMethod(9, setterName, CompilerConstants.setNumberSignature, null, null);
        setter.visitVarInsn(25 /* ALOAD */, 0);
        setter.visitTypeInsn(192 /* CHECKCAST */, className);

        // The double value argument occupies locals 1 and 2, after the object in local 0.
        setter.visitVarInsn(24 /* DLOAD */, 1);
        if (tracing) {
            setter.visitLdcInsn("set: ");
            CodeGenerator.printObj(setter);
            setter.visitVarInsn(25 /* ALOAD */, 0);
            CodeGenerator.printObj(setter);
            setter.visitLdcInsn("." + fieldName + " <- ");
            CodeGenerator.printObj(setter);
            setter.visitInsn(92 /* DUP2 */);
            CodeGenerator.printlnNum(setter);
        }
        // PUTFIELD needs the cast object below the value, which is why the object was loaded
        // before the value.
        setter.visitFieldInsn(181 /* PUTFIELD */, className, fieldName, CompilerConstants.doubleDesc);
        setter.visitInsn(177 /* RETURN */);
        setter.visitMaxs(0, 0);
        setter.visitEnd();
    }

    /**
     * Same shape as generateNumberField but for Object-typed fields, using ALOAD/ASTORE-style
     * single-slot values and the cached undefined object at undefinedSlot.
     */
    private static void generateObjectField(ClassWriter cw, String className, MethodVisitor init, String field, int undefinedSlot, boolean tracing) {
        String fieldName = Layout.fieldName(field);
        String getterName = "G$" + fieldName;
        String setterName = "S$" + fieldName;

        //add a public field
        FieldVisitor fv = cw.visitField(1 /* ACC_PUBLIC */, fieldName, CompilerConstants.objectDesc, null, null);
        fv.visitEnd();

        //initialize the field in constructor
        init.visitVarInsn(25 /* ALOAD */, SELFSLOT);
        init.visitVarInsn(25 /* ALOAD */, undefinedSlot);
        init.visitFieldInsn(181 /* PUTFIELD */, className, fieldName, CompilerConstants.objectDesc);

        //add field getter (public static)
        MethodVisitor getter = cw.visitMethod(9, getterName, CompilerConstants.getObjectSignature, null, null);
        getter.visitVarInsn(25 /* ALOAD */, 0);
        getter.visitTypeInsn(192 /* CHECKCAST */, className);
        getter.visitFieldInsn(180 /* GETFIELD */, className, fieldName, CompilerConstants.objectDesc);
        if (tracing) {
            getter.visitLdcInsn("get: ");
            CodeGenerator.printObj(getter);
            getter.visitVarInsn(25 /* ALOAD */, 0);
            CodeGenerator.printObj(getter);
            getter.visitLdcInsn("." + fieldName + " -> ");
            CodeGenerator.printObj(getter);
            // A reference is one stack word, so DUP suffices here, unlike the DUP2 for doubles.
            getter.visitInsn(89 /* DUP */);
            CodeGenerator.printlnObj(getter);
        }
        getter.visitInsn(176 /* ARETURN */);
        getter.visitMaxs(0, 0);
        getter.visitEnd();

        //add field setter method (public static)
        MethodVisitor setter = cw.visitMethod(9, setterName, CompilerConstants.setObjectSignature, null, null);
        setter.visitVarInsn(25 /* ALOAD */, 0);
        setter.visitTypeInsn(192 /* CHECKCAST */, className);
        setter.visitVarInsn(25 /* ALOAD */, 1);
        if (tracing) {
            setter.visitLdcInsn("set: ");
            CodeGenerator.printObj(setter);
            setter.visitVarInsn(25 /* ALOAD */, 0);
            CodeGenerator.printObj(setter);
            setter.visitLdcInsn("." + fieldName + " <- ");
            CodeGenerator.printObj(setter);
            setter.visitInsn(89 /* DUP */);
            CodeGenerator.printlnObj(setter);
        }
        setter.visitFieldInsn(181 /* PUTFIELD */, className, fieldName, CompilerConstants.objectDesc);
        setter.visitInsn(177 /* RETURN */);
        setter.visitMaxs(0, 0);
        setter.visitEnd();
    }

    /**
     * Declares no field of its own; the G$/S$ accessors forward to get/set on the class's
     * `arguments` object, using the long index slot. For example, the third parameter field in
     * layout order gets slot 2, pushed by LDC.
     */
    private static void generateParameterField(ClassWriter cw, String className, String field, long slot, boolean tracing) {
        String fieldName = Layout.fieldName(field);
        String getterName = "G$" + fieldName;
        String setterName = "S$" + fieldName;

        //add field getter (public static)
        MethodVisitor getter = cw.visitMethod(9, getterName, CompilerConstants.getObjectSignature, null, null);
        getter.visitVarInsn(25 /* ALOAD */, 0);
        getter.visitTypeInsn(192 /* CHECKCAST */, className);
        // Reads the arguments object stored by the var-arg constructor and casts it to the script
        // object type, so the virtual get can be invoked on it.
        getter.visitFieldInsn(180 /* GETFIELD */, className, "arguments", CompilerConstants.objectDesc);
        getter.visitTypeInsn(192 /* CHECKCAST */, CompilerConstants.objectScriptObject);
        loadLong(getter, slot);
        getter.visitMethodInsn(182 /* INVOKEVIRTUAL */, CompilerConstants.objectScriptObject, "get", CompilerConstants.getLongSignature);
        //todo handle number
        if (tracing) {
            getter.visitLdcInsn("get param: ");
            CodeGenerator.printObj(getter);
            getter.visitVarInsn(25 /* ALOAD */, 0);
            CodeGenerator.printObj(getter);
            getter.visitLdcInsn("." + fieldName + " -> ");
            CodeGenerator.printObj(getter);
            getter.visitInsn(89 /* DUP */);
            CodeGenerator.printlnObj(getter);
        }
        getter.visitInsn(176 /* ARETURN */);
        getter.visitMaxs(0, 0);
        getter.visitEnd();

        //add field setter method (public static)
        MethodVisitor setter = cw.visitMethod(9, setterName, CompilerConstants.setObjectSignature, null, null);
        setter.visitVarInsn(25 /* ALOAD */, 0);
        setter.visitTypeInsn(192 /* CHECKCAST */, className);
        setter.visitFieldInsn(180 /* GETFIELD */, className, "arguments", CompilerConstants.objectDesc);
        setter.visitTypeInsn(192 /* CHECKCAST */, CompilerConstants.objectScriptObject);

        loadLong(setter, slot);
        setter.visitVarInsn(25 /* ALOAD */, 1);
        if (tracing) {
            setter.visitLdcInsn("set param: ");
            CodeGenerator.printObj(setter);
            setter.visitVarInsn(25 /* ALOAD */, 0);
            CodeGenerator.printObj(setter);
            setter.visitLdcInsn("." + fieldName + " <- ");
            CodeGenerator.printObj(setter);
            setter.visitInsn(89 /* DUP */);
            CodeGenerator.printlnObj(setter);
        }

        // Stack at this point is arguments object, long index, value, which matches the order the
        // set call takes its receiver and arguments.
        setter.visitMethodInsn(182 /* INVOKEVIRTUAL */, CompilerConstants.objectScriptObject, "set", CompilerConstants.setLongSignature);
        setter.visitInsn(177 /* RETURN */);
        setter.visitMaxs(0, 0);
        setter.visitEnd();
    }

    /**
     * Returns the class bytes for descriptor. Tracing, printing and verification are switched by
     * flags on context.
     */
    public static byte[] generate(String descriptor, Context context) {
        boolean tracing = context._trace;
        Layout layout = new Layout(descriptor);

        //count the number of each type fields
        int numberCount = 0;
        int objectCount = 0;
        int paramCount = 0;
        // The count decides both the class shape (any parameter field makes a var-arg scope) and
        // whether the undefined constants need loading at all.
        for (String field : layout) {
            if (Layout.isParameterField(field)) {
                paramCount++;
            } else if (Layout.isNumberField(field)) {
                numberCount++;
            } else {
                objectCount++;
            }
        }

        //a layout with parameter fields extends the script object directly and keeps an arguments object
        boolean isVarArgScope = paramCount != 0;
        String className = className(descriptor);
        String superName = CompilerConstants.objectScriptObject;

        // Without parameter fields, a non-empty layout inherits from the class generated for its
        // super layout. An empty layout, or a var-arg scope, extends the script object type
        // itself.
        if (! isVarArgScope && ! layout.isEmpty()) {
            Layout superLayout = layout.superLayout();
            superName = className(superLayout.descriptor());
        }

        // With COMPUTE_FRAMES and COMPUTE_MAXS, ASM computes stack-map frames and stack/local
        // sizes, so every visitMaxs(0, 0) below is only a placeholder.
        ClassWriter cw = new ClassWriter(ClassWriter.COMPUTE_FRAMES | ClassWriter.COMPUTE_MAXS);
        //class file version 51 (Java 7), public super class
        cw.visit(51, 33, className, null, superName, null);

        //generate the constructor
        final String signature = isVarArgScope ? CompilerConstants.ScriptObjectArgumentsConstructorSignature : CompilerConstants.ScriptObjectConstructorSignature;
        // The var-arg constructor signature carries the arguments object as well as the map; the
        // field helpers append their initializing stores to this visitor.
        MethodVisitor init = cw.visitMethod(1 /* ACC_PUBLIC */, "<init>", signature, null, null);
        init.visitCode();
        init.visitVarInsn(25 /* ALOAD */, SELFSLOT);
        init.visitVarInsn(25 /* ALOAD */, MAPSLOT);
        // Only the map is handed to the superclass constructor, and this call precedes every field
        // store, as the JVM requires before fields are set.
        init.visitMethodInsn(183 /* INVOKESPECIAL */, superName, "<init>", CompilerConstants.mapMapConstructorSignature);

        //if there is "this arguments" object, add them
        if (isVarArgScope) {
            // Locals past this (0), map (1) and arguments (2); the number slot sits after the
            // object slot and spans slots 4 and 5.
            final int UNDEFINEDSLOT = 3;
            final int UNDEFINEDNUMBERSLOT = 4;

            //declare "this arguments" object field
            FieldVisitor fv = cw.visitField(1 /* ACC_PUBLIC */, "arguments", CompilerConstants.objectDesc, null, null);
            fv.visitEnd();

            //store the passedargument object
            init.visitVarInsn(25 /* ALOAD */, SELFSLOT);
            init.visitVarInsn(25 /* ALOAD */, ARGUMENTSSLOT);
            init.visitFieldInsn(181 /* PUTFIELD */, className, "arguments", CompilerConstants.objectDesc);

            // Parameter fields get consecutive indexes from 0 in layout order, skipping number and
            // object fields.
            long slot = 0;
            for (String field : layout) {
                if (! Layout.isParameterField(field)) {
                    continue;
                }
                generateParameterField(cw, className, field, slot, tracing);
                slot++;
            }

            //initialize all object fields
            if (objectCount != 0) {
                //todo: initialize only if it is not param or swap parameter
                //todo: cache holders
                init.visitFieldInsn(178 /* GETSTATIC */, CompilerConstants.runtimeRuntime, "UNDEFINED", CompilerConstants.undefinedDesc);
                init.visitVarInsn(58 /* ASTORE */, UNDEFINEDSLOT);

                for (String field : layout) {
                    if (Layout.isObjectField(field)) {
                        generateObjectField(cw, className, init, field, UNDEFINEDSLOT, tracing);
                    }
                }
            }

            //initialize all number fields
            if (numberCount != 0) {
                // Object fields are all initialized before number fields, whatever their order in
                // the layout.
                init.visitFieldInsn(178 /* GETSTATIC */, CompilerConstants.runtimeRuntime, "UNDEFINEDNUMBER", CompilerConstants.doubleDesc);
                init.visitVarInsn(57 /* DSTORE */, UNDEFINEDNUMBERSLOT);

                for (String field : layout) {
                    if (Layout.isNumberField(field)) {
                        generateNumberField(cw, className, init, field, UNDEFINEDNUMBERSLOT, tracing);
                    }
                }
            }
        } else {
            if (! layout.isEmpty()) {
                // Locals just past this (0) and map (1); only one of these two slots is used,
                // since a single field is declared.
                final int UNDEFINEDSLOT = 2;
                final int UNDEFINEDNUMBERSLOT = 3;

                //which would be the last field
                String field = layout.lastField();

                // The last field's type picks which undefined constant is cached and which helper
                // emits the field and accessors.
                if (Layout.isNumberField(field)) {
                    init.visitFieldInsn(178 /* GETSTATIC */, CompilerConstants.runtimeRuntime, "UNDEFINEDNUMBER", CompilerConstants.doubleDesc);
                    init.visitVarInsn(57 /* DSTORE */, UNDEFINEDNUMBERSLOT);
                    generateNumberField(cw, className, init, field, UNDEFINEDNUMBERSLOT, tracing);
                } else {
                    init.visitFieldInsn(178 /* GETSTATIC */, CompilerConstants.runtimeRuntime, "UNDEFINED", CompilerConstants.undefinedDesc);
                    init.visitVarInsn(58 /* ASTORE */, UNDEFINEDSLOT);
                    generateObjectField(cw, className, init, field, UNDEFINEDSLOT, tracing);
                }
            }
        }

        //end the constructor
        init.visitInsn(177 /* RETURN */);
        // The placeholder maxs are replaced by ASM's computed values because of the ClassWriter
        // flags.
        init.visitMaxs(0, 0);
        init.visitEnd();

        cw.visitEnd();

        // Bytes are taken only after visitEnd, so the optional disassembly and verification see
        // the finished class.
        final byte[] code = cw.toByteArray();

        if (context._print_code) {
            Compiler.disassemble(code);
        }

        if (context._verify_code) {
            Compiler.verify(code);
        }

        return code;
    }

    /**
     * Load a long on to the operand stack, using LCONST_0/LCONST_1 where possible
     * @param mv method visitor to emit into
     * @param value value to load
     */
    public static void loadLong(MethodVisitor mv, long value) {
        if (value == 0) {
            mv.visitInsn(9 /* LCONST_0 */);
        } else if (value == 1) {
            mv.visitInsn(10 /* LCONST_1 */);
        } else {
            // Values other than 0 and 1 go through the constant pool; ASM emits LDC2_W for a long
            // constant.
            mv.visitLdcInsn(value);
        }
    }
}
