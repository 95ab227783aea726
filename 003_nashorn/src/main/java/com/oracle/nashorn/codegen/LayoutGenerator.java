/*
 * Builds, with ASM, the bytecode of a layout class for one property map descriptor: each field
 * becomes a public double or Object field, or for parameter fields a view onto a slot of an
 * arguments object, reached through a static G$/S$ getter and setter pair. generate drives
 * everything: it sorts the descriptor's fields by kind, picks the superclass, opens the
 * constructor, and passes that open constructor to the per-field helpers, which declare the field
 * and append its initialization before generate closes the constructor. Descriptors with parameter
 * fields give a class that extends the script object type directly and declares every field. Other
 * descriptors declare only their last field, inherit the rest from the layout class of the
 * descriptor's prefix, and add a chained copyFields method. Tracing, disassembly and verification
 * are switched on by flags of the optional Context.
 */
package com.oracle.nashorn.codegen;

import com.oracle.nashorn.runtime.Context;
import com.oracle.nashorn.runtime.Property;
import com.oracle.nashorn.runtime.PropertyMap;

import java.util.LinkedList;

import org.openjdk.org.objectweb.asm.ClassWriter;
import org.openjdk.org.objectweb.asm.FieldVisitor;
import org.openjdk.org.objectweb.asm.MethodVisitor;
import org.openjdk.org.objectweb.asm.Opcodes;
import org.openjdk.org.objectweb.asm.Type;

/**
 * Generates layout classes with field accessors for property map descriptors.
 *
 */
public class LayoutGenerator {

    /**
     * Local variable slot of the receiver: `this` in constructors and copyFields, and the object
     * argument in the static accessors, which have no `this`.
     */
    private static final int SELFSLOT  = 0;
    /**
     * COPYSLOT, MAPSLOT and VALUESLOT all name slot 1, the first argument after the receiver: the
     * copy target in copyFields, the map in the constructor, and the new value in a setter.
     */
    private static final int COPYSLOT  = SELFSLOT + 1;
    private static final int MAPSLOT   = SELFSLOT + 1;
    private static final int VALUESLOT = SELFSLOT + 1;

    /**
     * Slot of the arguments object, the second constructor argument, which only the
     * parameter-field (var-arg) constructor takes.
     */
    private static final int ARGUMENTSSLOT = SELFSLOT + 2;

    /**
     * Generate the internal name for a specific class name. Property accessor
     * methods use internal names always
     * @param className the name of a class
     * @return internal name for the class
     */
    private static String className(final String className) {
        // The whole descriptor, or a prefix of it for the superclass, is appended unchanged, so
        // two descriptors give the same class only if they are equal strings.
        return "com/oracle/nashorn/scripts/JS$" + className;
    }

    /**
     * Generate a package - and class binary name for a script class
     * @param className the name of the class
     * @return  binary name for the class
     */
    public static String binaryName(final String className) {
        // Prefixes the name with the script marker constant; unlike className, it adds no JS$ part
        // and keeps the name as passed.
        return CompilerConstants.javaExternalScriptMarker + className;
    }

    /**
     * Generate a getter and setter given data about the field
     * @param cw             the class writer in question
     * @param name           the name of the class
     * @param init           the current constructor initialization to append to
     * @param fieldName      the name of the field
     * @param undefinedSlot  the slot of the initializer constant that was passed in, e.g. undefined number or undefined object
     * @param trace          whether to trace field set and get
     */
    private static void generateNumberField(final ClassWriter cw, final String name, final MethodVisitor init, final String fieldName, final int undefinedSlot, final boolean trace) {
        // Accessors are named by prefixing the field name, so a field x gets the static methods
        // G$x and S$x.
        final String getterName = "G$" + fieldName;
        final String setterName = "S$" + fieldName;
        FieldVisitor fv;

        // The field is public so that the generated accessors and the copyFields of other layout
        // classes can reach it with plain GETFIELD/PUTFIELD.
        fv = cw.visitField(Opcodes.ACC_PUBLIC, fieldName, CompilerConstants.doubleDesc, null, null);
        fv.visitEnd();

        // Appends this.field = undefined-number to the constructor being built; the caller must
        // already have stored the double in undefinedSlot, otherwise DLOAD reads an unset local.
        init.visitVarInsn(Opcodes.ALOAD, SELFSLOT);
        init.visitVarInsn(Opcodes.DLOAD, undefinedSlot);
        init.visitFieldInsn(Opcodes.PUTFIELD, name, fieldName, CompilerConstants.doubleDesc);

        // getter
        MethodVisitor getter = cw.visitMethod(Opcodes.ACC_PUBLIC | Opcodes.ACC_STATIC, getterName, CompilerConstants.getNumberSignature, null, null);
        // Slot 0 of the static getter holds the receiver typed as a general object, so it is cast
        // to this layout class before the field read.
        getter.visitVarInsn(Opcodes.ALOAD, SELFSLOT); //self
        getter.visitTypeInsn(Opcodes.CHECKCAST, name);
        getter.visitFieldInsn(Opcodes.GETFIELD, name, fieldName, CompilerConstants.doubleDesc);
        // With tracing, the getter prints "get: ", the receiver and ".field -> ", then the value;
        // the field value stays under these prints on the stack.
        if (trace) {
            getter.visitLdcInsn("get: ");
            CodeGenerator.printObj(getter);
            getter.visitVarInsn(Opcodes.ALOAD, 0);
            CodeGenerator.printObj(getter);
            getter.visitLdcInsn("." + fieldName + " -> ");
            CodeGenerator.printObj(getter);
            // DUP2 because a double fills two stack words: one copy is printed, the other is left
            // for DRETURN.
            getter.visitInsn(Opcodes.DUP2);
            CodeGenerator.printlnNum(getter);
        }
        getter.visitInsn(Opcodes.DRETURN);
        getter.visitMaxs(0, 0);
        getter.visitEnd();

        //setter
        final MethodVisitor setter = cw.visitMethod(Opcodes.ACC_PUBLIC | Opcodes.ACC_STATIC, setterName, CompilerConstants.setNumberSignature, null, null);
        setter.visitVarInsn(Opcodes.ALOAD, SELFSLOT); //self
        setter.visitTypeInsn(Opcodes.CHECKCAST, name);
        // The new value arrives in slot 1 as a double, pushed here above the cast receiver so that
        // PUTFIELD below finds both.
        setter.visitVarInsn(Opcodes.DLOAD, VALUESLOT);  //set
        if (trace) {
            setter.visitLdcInsn("set: ");
            CodeGenerator.printObj(setter);
            setter.visitVarInsn(Opcodes.ALOAD, 0);
            CodeGenerator.printObj(setter);
            setter.visitLdcInsn("." + fieldName + " <- ");
            CodeGenerator.printObj(setter);
            // The copy made by DUP2 is consumed by the print, so receiver and value are still on
            // the stack for PUTFIELD.
            setter.visitInsn(Opcodes.DUP2);
            CodeGenerator.printlnNum(setter);
        }

        setter.visitFieldInsn(Opcodes.PUTFIELD, name, fieldName, CompilerConstants.doubleDesc);
        setter.visitInsn(Opcodes.RETURN);
        setter.visitMaxs(0, 0);
        setter.visitEnd();
    }

    /**
     * Generate a getter and setter for an object field, given data about the field
     * @see #generateNumberField(ClassWriter, String, MethodVisitor, String, int, boolean)
     */
    private static void generateObjectField(final ClassWriter cw, final String name, final MethodVisitor init, final String fieldName, final int undefinedSlot, final boolean trace) {
        // Same naming and layout as the number case, but the field is an Object initialized from
        // an object slot and accessed with ALOAD/ARETURN.
        final String getterName = "G$" + fieldName;
        final String setterName = "S$" + fieldName;

        final FieldVisitor fv = cw.visitField(Opcodes.ACC_PUBLIC, fieldName, CompilerConstants.objectDesc, null, null);
        fv.visitEnd();

        // Uses the object-valued undefined marker the caller stored in undefinedSlot with ASTORE.
        init.visitVarInsn(Opcodes.ALOAD, SELFSLOT);
        init.visitVarInsn(Opcodes.ALOAD, undefinedSlot);
        init.visitFieldInsn(Opcodes.PUTFIELD, name, fieldName, CompilerConstants.objectDesc);

        // getter
        final MethodVisitor getter = cw.visitMethod(Opcodes.ACC_PUBLIC | Opcodes.ACC_STATIC, getterName, CompilerConstants.getObjectSignature, null, null);
        getter.visitVarInsn(Opcodes.ALOAD, SELFSLOT); //self
        // For a spill field the receiver is replaced by the object held in its spillObject field,
        // and the field is then read from that object cast to this layout class rather than from
        // the receiver itself.
        if (Property.isSpillField(fieldName)) {
            getter.visitTypeInsn(Opcodes.CHECKCAST, CompilerConstants.objectScriptObject);
            getter.visitFieldInsn(Opcodes.GETFIELD, CompilerConstants.objectScriptObject, "spillObject", CompilerConstants.scriptDesc);
        }
        getter.visitTypeInsn(Opcodes.CHECKCAST, name);
        getter.visitFieldInsn(Opcodes.GETFIELD, name, fieldName, CompilerConstants.objectDesc);
        if (trace) {
            getter.visitLdcInsn("get: ");
            CodeGenerator.printObj(getter);
            getter.visitVarInsn(Opcodes.ALOAD, 0);
            CodeGenerator.printObj(getter);
            getter.visitLdcInsn("." + fieldName + " -> ");
            CodeGenerator.printObj(getter);
            // A single DUP is enough here because a reference fills one stack word.
            getter.visitInsn(Opcodes.DUP);
            CodeGenerator.printlnObj(getter);
        }
        getter.visitInsn(Opcodes.ARETURN);
        getter.visitMaxs(0, 0);
        getter.visitEnd();

        //setter
        final MethodVisitor setter = cw.visitMethod(Opcodes.ACC_PUBLIC | Opcodes.ACC_STATIC, setterName, CompilerConstants.setObjectSignature, null, null);
        setter.visitVarInsn(Opcodes.ALOAD, SELFSLOT); //self
        // The setter uses the same spillObject redirection as the getter, so a spill field is
        // written into the spill object and not into the receiver.
        if (Property.isSpillField(fieldName)) {
            setter.visitTypeInsn(Opcodes.CHECKCAST, CompilerConstants.objectScriptObject);
            setter.visitFieldInsn(Opcodes.GETFIELD, CompilerConstants.objectScriptObject, "spillObject", CompilerConstants.scriptDesc);
        }
        setter.visitTypeInsn(Opcodes.CHECKCAST, name);
        // The new value is read from slot 1, the same slot VALUESLOT names.
        setter.visitVarInsn(Opcodes.ALOAD, 1);  //set
        if (trace) {
            setter.visitLdcInsn("set: ");
            CodeGenerator.printObj(setter);
            setter.visitVarInsn(Opcodes.ALOAD, 0);
            CodeGenerator.printObj(setter);
            setter.visitLdcInsn("." + fieldName + " <- ");
            CodeGenerator.printObj(setter);
            setter.visitInsn(Opcodes.DUP);
            CodeGenerator.printlnObj(setter);
        }

        setter.visitFieldInsn(Opcodes.PUTFIELD, name, fieldName, CompilerConstants.objectDesc);
        setter.visitInsn(Opcodes.RETURN);
        setter.visitMaxs(0, 0);
        setter.visitEnd();
    }

    /**
     * Generate a getter and setter for a parameter field, given data about the field and slot in the
     * arguments object
     * @see #generateNumberField(ClassWriter, String, MethodVisitor, String, int, boolean)
     * @param cw        the class writer in question
     * @param name      the name of the class
     * @param fieldName the name of the field
     * @param slot      the slot number in the arguments object
     * @param trace     trace field set and get
     */
    private static void generateParameterField(final ClassWriter cw, final String name, final String fieldName, final long slot, final boolean trace) {
        // Parameter fields declare no Java field and add nothing to the constructor; their
        // accessors delegate to the arguments object instead.
        final String getterName = "G$" + fieldName;
        final String setterName = "S$" + fieldName;

        //getter
        final MethodVisitor getter = cw.visitMethod(Opcodes.ACC_PUBLIC | Opcodes.ACC_STATIC, getterName, CompilerConstants.getObjectSignature, null, null);
        getter.visitVarInsn(Opcodes.ALOAD, 0);
        getter.visitTypeInsn(Opcodes.CHECKCAST, name);
        // Reads the arguments object that the var-arg constructor stored, typed as Object, and
        // casts it so that getArgument can be invoked on it.
        getter.visitFieldInsn(Opcodes.GETFIELD, name, "arguments", CompilerConstants.objectDesc);
        getter.visitTypeInsn(Opcodes.CHECKCAST, CompilerConstants.objectScriptObject);
        // The slot is pushed as a long because getArgument and setArgument take a long index;
        // loadLong picks the shortest instruction for it.
        loadLong(getter, slot);
        getter.visitMethodInsn(Opcodes.INVOKEVIRTUAL, CompilerConstants.objectScriptObject, "getArgument", CompilerConstants.getLongSignature);
        //leave reference on stack
        if (trace) {
            getter.visitLdcInsn("get param: ");
            CodeGenerator.printObj(getter);
            getter.visitVarInsn(Opcodes.ALOAD, 0);
            CodeGenerator.printObj(getter);
            getter.visitLdcInsn("." + fieldName + " -> ");
            CodeGenerator.printObj(getter);
            getter.visitInsn(Opcodes.DUP);
            CodeGenerator.printlnObj(getter);
        }
        getter.visitInsn(Opcodes.ARETURN);
        getter.visitMaxs(0, 0);
        getter.visitEnd();

        //setter
        final MethodVisitor setter = cw.visitMethod(Opcodes.ACC_PUBLIC | Opcodes.ACC_STATIC, setterName, CompilerConstants.setObjectSignature, null, null);
        setter.visitVarInsn(Opcodes.ALOAD, 0);
        setter.visitTypeInsn(Opcodes.CHECKCAST, name);
        setter.visitFieldInsn(Opcodes.GETFIELD, name, "arguments", CompilerConstants.objectDesc);
        setter.visitTypeInsn(Opcodes.CHECKCAST, CompilerConstants.objectScriptObject);
        loadLong(setter, slot);
        // The stack now holds arguments object, slot and value, in the order setArgument's
        // receiver and parameters need.
        setter.visitVarInsn(Opcodes.ALOAD, 1);
        if (trace) {
            setter.visitLdcInsn("set param: ");
            CodeGenerator.printObj(setter);
            setter.visitVarInsn(Opcodes.ALOAD, 0);
            CodeGenerator.printObj(setter);
            setter.visitLdcInsn("." + fieldName + " <- ");
            CodeGenerator.printObj(setter);
            setter.visitInsn(Opcodes.DUP);
            CodeGenerator.printlnObj(setter);
        }
        setter.visitMethodInsn(Opcodes.INVOKEVIRTUAL, CompilerConstants.objectScriptObject, "setArgument", CompilerConstants.setLongSignature);
        setter.visitInsn(Opcodes.RETURN);
        setter.visitMaxs(0, 0);
        setter.visitEnd();
    }

    /**
     * Generate the layout class for a property map descriptor
     * @param descriptor the property map descriptor
     * @param context    the context, may be null
     * @return the bytecode of the generated class
     */
    public static byte[] generate(final String descriptor, final Context context) {
        // A null context turns off every optional feature: tracing, disassembly and verification.
        final boolean trace = context != null && context._trace;

        // The order of this list decides both the arguments-object slot of each parameter field
        // and the order in which fields are emitted.
        final LinkedList<String> fields = PropertyMap.getFields(descriptor);

        int numberCount = 0;
        int objectCount = 0;
        int parameterCount = 0;

        // Each field is counted once: a parameter test wins over a number test, and anything else
        // counts as an object field.
        for (final String field : fields) {
            if (Property.isParameterField(field)) {
                parameterCount++;
            } else if (Property.isNumberField(field)) {
                numberCount++;
            } else {
                objectCount++;
            }
        }

        // One parameter field is enough to switch the whole class into the standalone var-arg
        // form.
        final boolean isVarArgScope = parameterCount != 0;
        // The last separator splits the descriptor into the parent prefix and the trailing field
        // name; a non-var-arg descriptor needs one, because with -1 the substring calls below
        // throw.
        final int separatorIndex = descriptor.lastIndexOf('\u00ad');
        final String name = className(descriptor);

        // Var-arg layouts always extend the script object class directly; other layouts extend the
        // layout class generated for the descriptor prefix.
        String superName = CompilerConstants.objectScriptObject;

        if (!isVarArgScope) {
            superName = className(descriptor.substring(0, separatorIndex));
        }

        // COMPUTE_MAXS and COMPUTE_FRAMES make ASM compute stack sizes, local counts and frames,
        // which is why every method ends with visitMaxs(0, 0).
        final ClassWriter cw = new ClassWriter(ClassWriter.COMPUTE_MAXS | ClassWriter.COMPUTE_FRAMES);
        cw.visit(Opcodes.V1_7, Opcodes.ACC_PUBLIC | Opcodes.ACC_SUPER, name, null, superName, null);

        //constructor
        final String signature = isVarArgScope ? CompilerConstants.ScriptObjectArgumentsConstructorSignature : CompilerConstants.ScriptObjectConstructorSignature;
        // The constructor stays open across the field branches below: each field helper appends
        // its initialization, and the RETURN is added only afterwards.
        final MethodVisitor init = cw.visitMethod(Opcodes.ACC_PUBLIC, "<init>", signature, null, null);
        init.visitCode();
        init.visitVarInsn(Opcodes.ALOAD, SELFSLOT);
        init.visitVarInsn(Opcodes.ALOAD, MAPSLOT);
        // The superclass constructor is called with the map first, before any field store, as the
        // JVM requires before fields of `this` are set.
        init.visitMethodInsn(Opcodes.INVOKESPECIAL, superName, "<init>", CompilerConstants.mapMapConstructorSignature);

        if (isVarArgScope) {
            // The undefined markers go above the three argument slots: slot 3 for the object
            // marker and slots 4 and 5 for the double marker.
            final int UNDEFINEDSLOT       = ARGUMENTSSLOT + 1;
            final int UNDEFINEDNUMBERSLOT = UNDEFINEDSLOT + 1;

            FieldVisitor fv = cw.visitField(Opcodes.ACC_PUBLIC, "arguments", CompilerConstants.objectDesc, null, null);
            fv.visitEnd();

            init.visitVarInsn(Opcodes.ALOAD, SELFSLOT);
            init.visitVarInsn(Opcodes.ALOAD, ARGUMENTSSLOT);
            init.visitFieldInsn(Opcodes.PUTFIELD, name, "arguments", CompilerConstants.objectDesc);

            // Parameter slots are numbered only among parameter fields, in list order: for fields
            // [p1, x, p2] the parameters get 0 and 1 and x is skipped.
            long slot = 0;
            for (String fieldName : fields) {
                if (!Property.isParameterField(fieldName)) {
                    continue;
                }
                generateParameterField(cw, name, fieldName, slot, trace);
                slot++;
            }

            // The UNDEFINED marker is loaded into its local only when object fields exist, so the
            // constructor does no load that no field uses.
            if (objectCount != 0) {
                init.visitFieldInsn(Opcodes.GETSTATIC, CompilerConstants.runtimeRuntime, "UNDEFINED", CompilerConstants.undefinedDesc);
                init.visitVarInsn(Opcodes.ASTORE, UNDEFINEDSLOT);

                for (String fieldName : fields) {
                    if (Property.isObjectField(fieldName)) {
                        generateObjectField(cw, name, init, fieldName, UNDEFINEDSLOT, trace); //UNDEFINED
                    }
                }
            }

            // The number marker is a double, so it is stored with DSTORE and occupies two local
            // slots.
            if (numberCount != 0) {
                init.visitFieldInsn(Opcodes.GETSTATIC, CompilerConstants.runtimeRuntime, "UNDEFINEDNUMBER", CompilerConstants.doubleDesc);
                init.visitVarInsn(Opcodes.DSTORE, UNDEFINEDNUMBERSLOT);

                for (String fieldName : fields) {
                    if (Property.isNumberField(fieldName)) {
                        generateNumberField(cw, name, init, fieldName, UNDEFINEDNUMBERSLOT, trace); //UNDEFINEDNUMBER
                    }
                }
            }
        } else if (!fields.isEmpty()) {
            //only the last field is declared here, the rest are inherited from the superclass layout
            final int UNDEFINEDSLOT         = SELFSLOT + 2;
            // Only one of these two slots is filled, depending on the last field's kind; slot 1
            // holds the map and nothing holds slot 2 before this.
            final int UNDEFINEDNUMBERSLOT   = SELFSLOT + 3;
            // The trailing field name is the text after the last separator, so it must be the name
            // the descriptor's field list ends with.
            final String fieldName          = descriptor.substring(separatorIndex + 1);

            final MethodVisitor copyFields = cw.visitMethod(Opcodes.ACC_PUBLIC, "copyFields", CompilerConstants.copyFieldsSignature, null, null);
            copyFields.visitVarInsn(Opcodes.ALOAD, SELFSLOT);
            copyFields.visitVarInsn(Opcodes.ALOAD, COPYSLOT);
            // The superclass copyFields runs first, so along the chain of prefix layouts every
            // inherited field is copied before this class's own field.
            copyFields.visitMethodInsn(Opcodes.INVOKESPECIAL, superName, "copyFields", CompilerConstants.copyFieldsSignature);

            if (Property.isNumberField(fieldName)) {
                init.visitFieldInsn(Opcodes.GETSTATIC, CompilerConstants.runtimeRuntime, "UNDEFINEDNUMBER", CompilerConstants.doubleDesc);
                init.visitVarInsn(Opcodes.DSTORE, UNDEFINEDNUMBERSLOT);
                generateNumberField(cw, name, init, fieldName, UNDEFINEDNUMBERSLOT, trace); //UNDEFINEDNUMBER

                // Copies this object's field into the object passed in slot 1, cast to this layout
                // class, and does not read from it.
                copyFields.visitVarInsn(Opcodes.ALOAD, COPYSLOT);
                copyFields.visitTypeInsn(Opcodes.CHECKCAST, name);
                copyFields.visitVarInsn(Opcodes.ALOAD, SELFSLOT);
                copyFields.visitFieldInsn(Opcodes.GETFIELD, name, fieldName, CompilerConstants.doubleDesc);
                copyFields.visitFieldInsn(Opcodes.PUTFIELD, name, fieldName, CompilerConstants.doubleDesc);
            } else {
                init.visitFieldInsn(Opcodes.GETSTATIC, CompilerConstants.runtimeRuntime, "UNDEFINED", CompilerConstants.undefinedDesc);
                init.visitVarInsn(Opcodes.ASTORE, UNDEFINEDSLOT);
                generateObjectField(cw, name, init, fieldName, UNDEFINEDSLOT, trace); //UNDEFINED

                copyFields.visitVarInsn(Opcodes.ALOAD, COPYSLOT);
                copyFields.visitTypeInsn(Opcodes.CHECKCAST, name);
                copyFields.visitVarInsn(Opcodes.ALOAD, SELFSLOT);
                copyFields.visitFieldInsn(Opcodes.GETFIELD, name, fieldName, CompilerConstants.objectDesc);
                copyFields.visitFieldInsn(Opcodes.PUTFIELD, name, fieldName, CompilerConstants.objectDesc);
            }

            // Only the non-var-arg form gets copyFields; var-arg layouts declare none.
            copyFields.visitInsn(Opcodes.RETURN);
            copyFields.visitMaxs(0, 0);
            copyFields.visitEnd();
        }

        // Closed only after every branch has appended its field initializations.
        init.visitInsn(Opcodes.RETURN);
        init.visitMaxs(0, 0);
        init.visitEnd();

        // Only non-var-arg layouts get a no-argument constructor, since the var-arg form also
        // needs an arguments object.
        if (!isVarArgScope) {
            //generate the non-map (aka root {}) constructor
            final MethodVisitor emptyInit = cw.visitMethod(Opcodes.ACC_PUBLIC, "<init>", CompilerConstants.ScriptObjectEmptyConstructorSignature, null, null);
            emptyInit.visitCode();
            // Delegates to this class's own map constructor with a null map, so the field
            // initializations of that constructor still run.
            emptyInit.visitVarInsn(Opcodes.ALOAD, SELFSLOT);
            emptyInit.visitInsn(Opcodes.ACONST_NULL);
            emptyInit.visitMethodInsn(Opcodes.INVOKESPECIAL, name, "<init>", CompilerConstants.ScriptObjectConstructorSignature);
            emptyInit.visitInsn(Opcodes.RETURN);
            emptyInit.visitMaxs(0, 0);
            emptyInit.visitEnd();
        }

        // With tracing, a static initializer prints the class name and its ClassLoader when the
        // class is initialized.
        if (context != null && context._trace) {
            //trace the class we just loaded and what it is loaded by
            final MethodVisitor clinit = cw.visitMethod(Opcodes.ACC_PUBLIC | Opcodes.ACC_STATIC, "<clinit>", "()V", null, null);
            clinit.visitLdcInsn("layout class '" + name + "' loaded by ");
            CodeGenerator.printObj(clinit);
            // Pushes the Class object of the layout being generated, on which getClassLoader is
            // then called.
            clinit.visitLdcInsn(Type.getObjectType(name));
            clinit.visitMethodInsn(Opcodes.INVOKEVIRTUAL, "java/lang/Class", "getClassLoader", "()Ljava/lang/ClassLoader;");
            CodeGenerator.printlnObj(clinit);
            clinit.visitInsn(Opcodes.RETURN);
            clinit.visitMaxs(0, 0);
            clinit.visitEnd();
        }

        cw.visitEnd();

        // Generation is finished here; the flags below only inspect the bytes and do not change
        // what is returned.
        final byte[] code = cw.toByteArray();

        // The disassembly listing is printed before verification, so it is still produced for a
        // class that verification rejects.
        if (context != null && context._print_code) {
            Compiler.disassemble(code);
        }

        if (context != null && context._verify_code) {
            Compiler.verify(context, code);
        }

        return code;
    }

    /**
     * Values 0 and 1 use the one-byte LCONST forms; any other slot goes into the constant pool as
     * a long through LDC.
     */
    private static void loadLong(final MethodVisitor mv, final long value) {
        if (value == 0) {
            mv.visitInsn(Opcodes.LCONST_0);
        } else if (value == 1) {
            mv.visitInsn(Opcodes.LCONST_1);
        } else {
            mv.visitLdcInsn(value);
        }
    }

}
