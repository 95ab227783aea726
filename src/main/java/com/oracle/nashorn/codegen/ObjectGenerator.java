/*
 * Generates the bytecode of the JS object classes whose fields are listed in a property map
 * descriptor, giving each field a public slot and a G$/S$ accessor pair. generate() sorts the
 * descriptor's fields into parameter fields and ordinary object fields, and the mix decides which
 * class shape is emitted. If any parameter field is present, one class has an arguments field, and
 * its parameter accessors forward to ScriptObject.getArgument/setArgument. Otherwise each class
 * declares only the last field of its descriptor and extends the class for the shorter descriptor,
 * so a layout is a chain of one-field subclasses. When a context is given, its flags add tracing,
 * disassembly and verification.
 */
package com.oracle.nashorn.codegen;

import static org.objectweb.asm.Opcodes.*;

import com.oracle.nashorn.runtime.Context;
import com.oracle.nashorn.runtime.Instrumentation;
import com.oracle.nashorn.runtime.Instrumentation.EventType;
import com.oracle.nashorn.runtime.Property;
import com.oracle.nashorn.runtime.PropertyMap;

import java.util.LinkedList;

import org.objectweb.asm.ClassWriter;
import org.objectweb.asm.FieldVisitor;
import org.objectweb.asm.MethodVisitor;

public class ObjectGenerator {
    /**
     * Local variable slots used by the emitted methods. Slot 0 is always the receiver, and slot 1
     * holds a different argument depending on the method: the copy target in copyFields, the map
     * in a constructor, the new value in a setter. ARGUMENTSSLOT is the second constructor
     * argument of the varargs layout.
     */
    private static final int SELFSLOT = 0;
    private static final int COPYSLOT = 1;
    private static final int MAPSLOT = 1;
    private static final int VALUESLOT = 1;
    private static final int ARGUMENTSSLOT = 2;

    /**
     * Expects the traced value on top of the stack and leaves it there. DUP makes a second copy,
     * and a builder gets the receiver and desc appended. SWAP then lifts that copy above the
     * builder so it is appended last. The finished string goes to the event, and the first copy is
     * left for the caller's ARETURN or PUTFIELD.
     */
    private static void registerEvent(final MethodVisitor mv, final EventType type, final String desc) {
        mv.visitInsn(DUP); //keep the value, a copy is appended to the event description
        Instrumentation.newStringBuilder(mv);
        mv.visitVarInsn(ALOAD, SELFSLOT);
        Instrumentation.stringBuilderAppend(mv);
        mv.visitLdcInsn(desc);
        Instrumentation.stringBuilderAppend(mv);
        mv.visitInsn(SWAP);
        Instrumentation.stringBuilderAppend(mv);
        Instrumentation.stringBuilderToString(mv);
        Instrumentation.registerEvent(mv, type);
    }

    /**
     * Name of the generated JS object class for a given property map
     *
     * @param descriptor the property map string descriptor
     * @param isSpill    does the property map have a spill part
     *
     * @return the name of the generated JS object
     */
    static String className(final String descriptor, final boolean isSpill) {
        return (isSpill ? "com/oracle/nashorn/scripts/JS$" : "com/oracle/nashorn/scripts/JO$") + descriptor;
    }

    /**
     * Class name of the generated obj class with binary names, i.e. dots instead of slashes
     *
     * @param descriptor the property map descriptor
     * @param isSpill    does the property map have a spill part
     *
     * @return the binary name of the generated JS object
     */
    static String binaryName(final String descriptor, final boolean isSpill) {
        return (isSpill ? CompilerConstants.jsSpillMarkerExternal : CompilerConstants.jsObjectMarkerExternal) + descriptor;
    }

    /**
     * Declares one Object field, adds code to the shared constructor that sets the field to the
     * value held in undefinedSlot, and emits its getter and setter. The caller must already have
     * stored that value into undefinedSlot in init.
     */
    private static void generateObjectField(final ClassWriter cw, final String className, final MethodVisitor init, final String fieldName, final int undefinedSlot, final boolean tracing) {
        final String getterName = "G$" + fieldName;
        final String setterName = "S$" + fieldName;

        final FieldVisitor fv = cw.visitField(ACC_PUBLIC, fieldName, CompilerConstants.objectDesc, null, null);
        fv.visitEnd();

        init.visitVarInsn(ALOAD, SELFSLOT);
        init.visitVarInsn(ALOAD, undefinedSlot);
        init.visitFieldInsn(PUTFIELD, className, fieldName, CompilerConstants.objectDesc);

        MethodVisitor getter;
        MethodVisitor setter;

        getter = cw.visitMethod(ACC_PUBLIC, getterName, CompilerConstants.getterVirtualSignature, null, null);
        getter.visitVarInsn(ALOAD, SELFSLOT);
        getter.visitFieldInsn(GETFIELD, className, fieldName, CompilerConstants.objectDesc);
        if (tracing) {
            registerEvent(getter, EventType.GET, "." + fieldName + " -> ");
        }
        getter.visitInsn(ARETURN);
        getter.visitMaxs(0, 0);
        getter.visitEnd();

        setter = cw.visitMethod(ACC_PUBLIC, setterName, CompilerConstants.setterVirtualSignature, null, null);
        // The receiver and value are pushed before the optional trace so that the event sees the
        // incoming value and PUTFIELD still finds both operands.
        setter.visitVarInsn(ALOAD, SELFSLOT);
        setter.visitVarInsn(ALOAD, VALUESLOT);
        if (tracing) {
            registerEvent(setter, EventType.SET, "." + fieldName + " <- ");
        }
        setter.visitFieldInsn(PUTFIELD, className, fieldName, CompilerConstants.objectDesc);
        setter.visitInsn(RETURN);
        setter.visitMaxs(0, 0);
        setter.visitEnd();
    }

    /**
     * slot is this field's position among the parameter fields, not among all fields, so the first
     * parameter field reads argument 0.
     */
    private static void generateParameterField(final ClassWriter cw, final String className, final String fieldName, final long slot, final boolean tracing) {
        final String getterName = "G$" + fieldName;
        final String setterName = "S$" + fieldName;

        //generate parameter getters, simple proxy for ScriptObject.getArgument(slot)
        MethodVisitor mv;

        mv = cw.visitMethod(ACC_PUBLIC, getterName, CompilerConstants.getterVirtualSignature, null, null);
        mv.visitVarInsn(ALOAD, SELFSLOT);
        // The receiver is cast to this class because the arguments field is declared here, and the
        // field value is cast to ScriptObject for the virtual call.
        mv.visitTypeInsn(CHECKCAST, className);
        mv.visitFieldInsn(GETFIELD, className, "arguments", CompilerConstants.objectDesc);
        mv.visitTypeInsn(CHECKCAST, CompilerConstants.objectScriptObject);
        loadLong(mv, slot);
        mv.visitMethodInsn(INVOKEVIRTUAL, CompilerConstants.objectScriptObject, "getArgument", CompilerConstants.getLongSignature);
        if (tracing) {
            registerEvent(mv, EventType.GET_PARAM, "." + fieldName + " -> ");
        }
        mv.visitInsn(ARETURN);
        mv.visitMaxs(0, 0);
        mv.visitEnd();

        //generate parameter setters, simple proxy for ScriptObject.setArgument(slot, value)
        mv = cw.visitMethod(ACC_PUBLIC, setterName, CompilerConstants.setterVirtualSignature, null, null);
        mv.visitVarInsn(ALOAD, SELFSLOT);
        mv.visitTypeInsn(CHECKCAST, className);
        mv.visitFieldInsn(GETFIELD, className, "arguments", CompilerConstants.objectDesc);
        mv.visitTypeInsn(CHECKCAST, CompilerConstants.objectScriptObject);
        loadLong(mv, slot);
        mv.visitVarInsn(ALOAD, VALUESLOT);
        if (tracing) {
            registerEvent(mv, EventType.SET_PARAM, "." + fieldName + " <- ");
        }
        mv.visitMethodInsn(INVOKEVIRTUAL, CompilerConstants.objectScriptObject, "setArgument", CompilerConstants.setLongSignature);
        mv.visitInsn(RETURN);
        mv.visitMaxs(0, 0);
        mv.visitEnd();
    }

    public static byte[] generate(final String descriptor, final Context context, final boolean isSpill) {
        // Field-content tracing needs a context, its instrumentation and that instrumentation's
        // flag all set; if any is missing, no accessor is traced.
        final boolean tracing = context != null && context._instrumentation != null && context._instrumentation._traceFieldContents;

        final LinkedList<String> fields = PropertyMap.getFields(descriptor);
        final int fieldCount = fields.size();
        int objectCount = 0;
        int paramCount = 0;

        for (final String field : fields) {
            if (Property.isParameterField(field)) {
                paramCount++;
            } else {
                objectCount++;
            }
        }
        // A single parameter field switches the whole class to the varargs layout, which extends
        // ScriptObject directly instead of chaining.
        final boolean isVarArgScope = paramCount != 0;
        // pos is the last position of character 173 in the descriptor. When it is found, the text
        // before it is the parent layout's descriptor and the text after it is this class's own
        // field. For example, a descriptor made of prefix P, that character and field b extends
        // className(P) and declares only b.
        final int pos = descriptor.lastIndexOf(173);
        final String className = className(descriptor, isSpill);
        String superName = CompilerConstants.objectScriptObject;

        if (!isVarArgScope && pos >= 0) {
            superName = className(descriptor.substring(0, pos), isSpill);
        }

        // The class implements one interface per field, parameter fields included, even though a
        // chained class declares only its last field.
        final String[] interfaces = new String[fieldCount];
        for (int i = 0; i < fieldCount; i++) {
            interfaces[i] = InterfaceGenerator.className(fields.get(i));
        }

        // COMPUTE_MAXS and COMPUTE_FRAMES let ASM work out stack sizes and frames, which is why
        // each method ends with visitMaxs(0, 0).
        final ClassWriter cw = new ClassWriter(ClassWriter.COMPUTE_MAXS | ClassWriter.COMPUTE_FRAMES);

        cw.visit(V1_7, ACC_PUBLIC | ACC_SUPER, className, null, superName, interfaces);

        final String  signature = isVarArgScope ? CompilerConstants.ScriptObjectArgumentsConstructorSignature : CompilerConstants.ScriptObjectConstructorSignature;
        final MethodVisitor init = cw.visitMethod(ACC_PUBLIC, "<init>", signature, null, null);
        init.visitCode();
        init.visitVarInsn(ALOAD, SELFSLOT);
        init.visitVarInsn(ALOAD, MAPSLOT);
        // Every constructor first passes the map to the superclass constructor, so the map reaches
        // ScriptObject through each class in the chain.
        init.visitMethodInsn(INVOKESPECIAL, superName, "<init>", CompilerConstants.mapMapConstructorSignature);

        if (isVarArgScope) {
            //varargs case
            int UNDEFINEDSLOT = 3;

            FieldVisitor fv = cw.visitField(ACC_PUBLIC, "arguments", CompilerConstants.objectDesc, null, null);
            fv.visitEnd();

            //set arguments field
            init.visitVarInsn(ALOAD, SELFSLOT);
            init.visitVarInsn(ALOAD, ARGUMENTSSLOT);
            init.visitFieldInsn(PUTFIELD, className, "arguments", CompilerConstants.objectDesc);

            long slot = 0;

            for (final String field : fields) {
                if (!Property.isParameterField(field)) {
                    continue;
                }
                generateParameterField(cw, className, field, slot, tracing);
                slot++;
            }

            //if there are object fields, we need to initialize them to undefined in the ctor
            if (objectCount != 0) {
                init.visitFieldInsn(GETSTATIC, CompilerConstants.runtimeRuntime, "UNDEFINED", CompilerConstants.undefinedDesc);
                init.visitVarInsn(ASTORE, UNDEFINEDSLOT);

                for (final String field : fields) {
                    if (Property.isObjectField(field)) {
                        generateObjectField(cw, className, init, field, UNDEFINEDSLOT, tracing);
                    }
                }
            }
        } else if (!fields.isEmpty()) {
            // The non-varargs constructor takes only the receiver and the map, so slot 2 is free
            // for the cached undefined value.
            int UNDEFINEDSLOT = 2;
            String field = descriptor.substring(pos + 1);

            init.visitFieldInsn(GETSTATIC, CompilerConstants.runtimeRuntime, "UNDEFINED", CompilerConstants.undefinedDesc);
            init.visitVarInsn(ASTORE, UNDEFINEDSLOT);
            generateObjectField(cw, className, init, field, UNDEFINEDSLOT, tracing);

            //copyFields: copy the super class fields, then this class's own field
            MethodVisitor copyFields = cw.visitMethod(ACC_PUBLIC, "copyFields", CompilerConstants.copyFieldsSignature, null, null);
            copyFields.visitVarInsn(ALOAD, SELFSLOT);
            copyFields.visitVarInsn(ALOAD, COPYSLOT);
            copyFields.visitMethodInsn(INVOKESPECIAL, superName, "copyFields", CompilerConstants.copyFieldsSignature);
            copyFields.visitVarInsn(ALOAD, COPYSLOT);
            copyFields.visitTypeInsn(CHECKCAST, className);
            copyFields.visitVarInsn(ALOAD, SELFSLOT);
            copyFields.visitFieldInsn(GETFIELD, className, field, CompilerConstants.objectDesc);
            copyFields.visitFieldInsn(PUTFIELD, className, field, CompilerConstants.objectDesc);
            copyFields.visitInsn(RETURN);
            copyFields.visitMaxs(0, 0);
            copyFields.visitEnd();
        }

        init.visitInsn(RETURN);
        init.visitMaxs(0, 0);
        init.visitEnd();

        //generate no-arg constructor
        if (!isVarArgScope) {
            MethodVisitor emptyInit = cw.visitMethod(ACC_PUBLIC, "<init>", CompilerConstants.ScriptObjectEmptyConstructorSignature, null, null);
            emptyInit.visitCode();
            emptyInit.visitVarInsn(ALOAD, SELFSLOT);
            emptyInit.visitInsn(ACONST_NULL);
            emptyInit.visitMethodInsn(INVOKESPECIAL, className, "<init>", CompilerConstants.ScriptObjectConstructorSignature);
            emptyInit.visitInsn(RETURN);
            emptyInit.visitMaxs(0, 0);
            emptyInit.visitEnd();
        }


        // With general tracing on, a static initialiser emits an event naming this class and its
        // class loader when the class is initialised.
        if (context != null && context._trace) {
            //register an event when the layout class is loaded
            MethodVisitor clinit = cw.visitMethod(ACC_PUBLIC | ACC_STATIC, "<clinit>", "()V", null, null);
            Instrumentation.newStringBuilder(clinit);
            clinit.visitLdcInsn("layout class '" + className + "' loaded by ");
            Instrumentation.stringBuilderAppend(clinit);
            clinit.visitLdcInsn(org.objectweb.asm.Type.getObjectType(className));
            clinit.visitMethodInsn(INVOKEVIRTUAL, "java/lang/Class", "getClassLoader", "()Ljava/lang/ClassLoader;");
            Instrumentation.stringBuilderAppend(clinit);
            Instrumentation.stringBuilderToString(clinit);
            Instrumentation.registerEvent(clinit, EventType.LAYOUT_CLASS_LOADED);
            clinit.visitInsn(RETURN);
            clinit.visitMaxs(0, 0);
            clinit.visitEnd();
        }

        cw.visitEnd();

        final byte[] code = cw.toByteArray();

        // Printing and verification run on the finished bytes, before they are returned.
        if (context != null && context._print_code) {
            Compiler.disassemble(code);
        }

        if (context != null && context._verify_code) {
            Compiler.verify(context, code);
        }

        return code;
    }

    /**
     * Uses the one-instruction constants for 0 and 1 and a constant-pool LDC for anything else.
     * For example, the third parameter field, with slot 2, is loaded by LDC.
     */
    private static void loadLong(MethodVisitor mv, long value) {
        if (value == 0) {
            mv.visitInsn(LCONST_0);
        } else if (value == 1) {
            mv.visitInsn(LCONST_1);
        } else {
            mv.visitLdcInsn(Long.valueOf(value));
        }
    }
}
