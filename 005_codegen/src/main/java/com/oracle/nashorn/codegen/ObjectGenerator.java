/*
 * Generates, with ASM, the bytecode of a class that gives a script object one public Object slot
 * per field name in a property-map descriptor, plus a G$ getter and S$ setter for each. generate
 * splits the descriptor into field names and picks one of two layouts. If any name is a parameter
 * field, the class extends the base script object class directly, and its parameter accessors read
 * and write the constructor's arguments object by index. Otherwise it extends the class built for
 * the descriptor minus its last field and declares only that last field. The constructor visitor
 * is shared with generateObjectField, which appends the UNDEFINED initializer for each field it
 * declares, so those calls must come after the super constructor call and before the constructor's
 * RETURN.
 */
package com.oracle.nashorn.codegen;

import static org.openjdk.org.objectweb.asm.Opcodes.*;

import com.oracle.nashorn.runtime.Context;
import com.oracle.nashorn.runtime.Instrumentation;
import com.oracle.nashorn.runtime.Instrumentation.EventType;
import com.oracle.nashorn.runtime.Property;
import com.oracle.nashorn.runtime.PropertyMap;

import java.util.LinkedList;

import org.openjdk.org.objectweb.asm.ClassWriter;
import org.openjdk.org.objectweb.asm.FieldVisitor;
import org.openjdk.org.objectweb.asm.MethodVisitor;
import org.openjdk.org.objectweb.asm.Opcodes;
import org.openjdk.org.objectweb.asm.Type;

/**
 * Utility class to dynamically generate opt field objects for JavaScript Objects
 */
public class ObjectGenerator {

    /**
     * Local-variable slots used by the emitted methods: slot 0 is always this, while slot 1 holds
     * the copy target in copyFields, the property map in the constructor and the new value in
     * setters, which is why three names share the value 1.
     */
    private static final int SELFSLOT            = 0;
    private static final int COPYSLOT            = SELFSLOT + 1;

    private static final int MAPSLOT             = 1;
    private static final int VALUESLOT           = 1;
    /**
     * In the var-args layout the arguments object follows the map as the constructor's second
     * parameter; the fixed layout reuses this slot to hold UNDEFINED.
     */
    private static final int ARGUMENTSSLOT       = VALUESLOT + 1;

    /**
     * Prepare to register events by injecting code, leaving the event name on
     * stack
     *
     * @param mv        MethodVisitor
     * @param eventType event type
     * @param desc      event descriptor
     */

    private static void registerEvent(final MethodVisitor mv, final EventType eventType, final String desc) {
        // Expects the value being read or written on top of the stack and leaves it there. DUP
        // keeps a copy, then this and desc are appended to a new builder, and SWAP lifts the copy
        // above the builder so it is appended last. For field x on a get, the event text is this,
        // then ".x -> ", then the value.
        mv.visitInsn(DUP);
        Instrumentation.newStringBuilder(mv);
        mv.visitVarInsn(ALOAD, SELFSLOT);
        Instrumentation.stringBuilderAppend(mv);
        mv.visitLdcInsn(desc);
        Instrumentation.stringBuilderAppend(mv);
        mv.visitInsn(SWAP);
        Instrumentation.stringBuilderAppend(mv);
        Instrumentation.stringBuilderToString(mv);
        Instrumentation.registerEvent(mv, eventType);
    }

    /**
     * For descriptor d it returns the JS$ prefix plus d when nasgen is set, else the JO$ prefix
     * plus d; generate also calls it on the descriptor minus its last field to name the
     * superclass.
     */
    static String className(final String desc, final boolean nasgen) {
        return (nasgen ? "com/oracle/nashorn/scripts/JS$" : "com/oracle/nashorn/scripts/JO$") + desc;
    }

    /**
     * Makes the same nasgen choice as className but uses the two external marker constants as the
     * prefix.
     */
    static String binaryName(final String desc, final boolean nasgen) {
        return (nasgen ? CompilerConstants.jsSpillMarkerExternal : CompilerConstants.jsObjectMarkerExternal) + desc;
    }

    /**
     * Declares a public Object field with its G$ getter and S$ setter, and appends to the
     * constructor visitor mi code that copies local UNDEFINEDSLOT into the new field, so the
     * caller must have stored UNDEFINED in that slot first.
     */
    private static void generateObjectField(
        final ClassWriter cw,
        final String className,
        final MethodVisitor mi,
        final String field,
        final int UNDEFINEDSLOT,
        final boolean nasgen,
        final boolean trace) {

        final String getter = "G$" + field;
        final String setter = "S$" + field;

        /*
         * Generate field
         */
        final FieldVisitor fv = cw.visitField(ACC_PUBLIC, field, CompilerConstants.objectDesc, null, null);
        fv.visitEnd();

        /*
         * Generate constructor initializers for undefined defaults
         */
        mi.visitVarInsn(ALOAD, SELFSLOT);
        mi.visitVarInsn(ALOAD, UNDEFINEDSLOT);
        mi.visitFieldInsn(PUTFIELD, className, field, CompilerConstants.objectDesc);

        /*
         * Generate getter
         */
        final MethodVisitor mg = cw.visitMethod(ACC_PUBLIC, getter, CompilerConstants.getterVirtualSignature, null, null);

        mg.visitVarInsn(ALOAD, SELFSLOT);
        mg.visitFieldInsn(GETFIELD, className, field, CompilerConstants.objectDesc);

        // Tracing comes after GETFIELD so the event records the value actually returned;
        // registerEvent leaves that value on the stack for ARETURN.
        if (trace) {
            registerEvent(mg, EventType.GET, "." + field + " -> ");
        }

        mg.visitInsn(ARETURN);

        mg.visitMaxs(0, 0);
        mg.visitEnd();

        /*
         * Generate setter
         */
        final MethodVisitor ms = cw.visitMethod(ACC_PUBLIC, setter, CompilerConstants.setterVirtualSignature, null, null);

        ms.visitVarInsn(ALOAD, SELFSLOT);
        ms.visitVarInsn(ALOAD, VALUESLOT);

        // The event is emitted between loading the new value and PUTFIELD, so it reports the value
        // being stored and leaves the this, value pair in place for the store.
        if (trace) {
            registerEvent(ms, EventType.SET, "." + field + " <- ");
        }

        ms.visitFieldInsn(PUTFIELD, className, field, CompilerConstants.objectDesc);
        ms.visitInsn(RETURN);

        ms.visitMaxs(0, 0);
        ms.visitEnd();
    }

    /**
     * Generates accessors for a field that lives in the arguments object instead of its own Java
     * field, so no field is declared here. The getter calls getArgument with the given long index,
     * and the setter calls setArgument with that index and the new value.
     */
    private static void generateParameterField(
        final ClassWriter cw,
        final String className,
        final String field,
        final long index,
        final boolean trace) {

        final String getter = "G$" + field;
        final String setter = "S$" + field;

        /*
         * Generate getter
         */
        final MethodVisitor mg = cw.visitMethod(ACC_PUBLIC, getter, CompilerConstants.getterVirtualSignature, null, null);

        mg.visitVarInsn(ALOAD, SELFSLOT);
        // this is cast to the generated class to read arguments, and that Object value is then
        // cast to the script object class so getArgument can be invoked on it.
        mg.visitTypeInsn(CHECKCAST, className);
        mg.visitFieldInsn(GETFIELD, className, "arguments", CompilerConstants.objectDesc);
        mg.visitTypeInsn(CHECKCAST, CompilerConstants.objectScriptObject);
        loadLong(mg, index);
        mg.visitMethodInsn(INVOKEVIRTUAL,
                CompilerConstants.objectScriptObject,
                "getArgument",
                CompilerConstants.getLongSignature);

        if (trace) {
            registerEvent(mg, EventType.GET_PARAM, "." + field + " -> ");
        }

        mg.visitInsn(ARETURN);

        mg.visitMaxs(0, 0);
        mg.visitEnd();

        /*
         * Generate setter
         */
        final MethodVisitor ms = cw.visitMethod(ACC_PUBLIC, setter, CompilerConstants.setterVirtualSignature, null, null);

        ms.visitVarInsn(ALOAD, SELFSLOT);
        ms.visitTypeInsn(CHECKCAST, className);
        ms.visitFieldInsn(GETFIELD, className, "arguments", CompilerConstants.objectDesc);
        ms.visitTypeInsn(CHECKCAST, CompilerConstants.objectScriptObject);
        loadLong(ms, index);

        // The stack is now receiver, index, value, matching setArgument's argument order; tracing
        // goes after the value load so it reports the value passed in.
        ms.visitVarInsn(ALOAD, VALUESLOT);

        if (trace) {
            registerEvent(ms, EventType.SET_PARAM,  "." + field + " <- ");
        }

        ms.visitMethodInsn(INVOKEVIRTUAL,
                CompilerConstants.objectScriptObject,
                "setArgument",
                CompilerConstants.setLongSignature);

        ms.visitInsn(RETURN);

        ms.visitMaxs(0, 0);
        ms.visitEnd();
    }

    /**
     * Generate the byte code for this JO extension class.
     *
     * @param descriptor descriptor for the map shared between these SharedObjects
     * @param context compiler context
     * @param nasgen true if we are generating a spill class
     *
     * @return class
     */
    public static byte[] generate(final String descriptor, final Context context, final boolean nasgen) {
        // Field tracing needs a context with instrumentation whose traceFieldContents flag is set;
        // a null context just disables it.
        final boolean trace = context != null && context._instrumentation != null && context._instrumentation._traceFieldContents;

        /*
         * Decompose descriptor into a list of the the field names it holds.
         */
        final LinkedList<String> list = PropertyMap.getFields(descriptor);
        final int fields = list.size();
        int object = 0;
        int params = 0;

        // Counts parameter-field names against all other names; a single parameter field is enough
        // to switch the whole class to the var-args layout.
        for (final String str : list) {
            if (Property.isParameterField(str)) {
                params++;
            } else {
                object++;
            }
        }

        final boolean varArgs = params != 0;
        // position of the last field separator in the descriptor
        final int pos = descriptor.lastIndexOf(173);

        final String className;
        final String superName;

        className = className(descriptor, nasgen);
        // Fixed-arg classes form a chain in which each class adds one field. For a descriptor
        // listing fields a then b, the superclass is the class for the part that lists only a. The
        // descriptor must contain the separator here, since substring(0, -1) throws
        // StringIndexOutOfBoundsException.
        superName = (varArgs) ? CompilerConstants.objectScriptObject
                : className(descriptor.substring(0, pos), nasgen);

        // Declares one interface per field name in descriptor order; in the fixed layout this
        // includes the fields inherited from the chain.
        final String[] interfaces = new String[fields];
        for (int i = 0; i < fields; i++) {
            interfaces[i] = InterfaceGenerator.className(list.get(i));
        }

        // COMPUTE_FRAMES and COMPUTE_MAXS make ASM compute frames and stack limits at toByteArray,
        // which is why every method ends with visitMaxs(0, 0).
        final ClassWriter cw = new ClassWriter(ClassWriter.COMPUTE_FRAMES | ClassWriter.COMPUTE_MAXS);

        cw.visit(Opcodes.V1_7, ACC_PUBLIC | ACC_SUPER, className, null, superName, interfaces);

        /*
         * Constructor that takes a property map as a parameter (all generated
         * script objects have one) that just delegates the map to the super
         * constructor.
         */
        final String ctorSignature = varArgs ? CompilerConstants.ScriptObjectArgumentsConstructorSignature
                : CompilerConstants.ScriptObjectConstructorSignature;

        final MethodVisitor mi = cw.visitMethod(ACC_PUBLIC, "<init>", ctorSignature, null, null);

        // The UNDEFINED local sits just past the constructor's parameters: slot 3 after map and
        // arguments, slot 2 after the map alone.
        final int UNDEFINEDSLOT;
        final int UNDEFINEDNUMBERSLOT;

        mi.visitCode();
        mi.visitVarInsn(ALOAD, SELFSLOT);
        mi.visitVarInsn(ALOAD, MAPSLOT);
        // The map is passed up first, so the superclass chain is initialized before any field
        // initializer appended below runs.
        mi.visitMethodInsn(INVOKESPECIAL, superName, "<init>", CompilerConstants.mapMapConstructorSignature);

        if (varArgs) { // var args
            UNDEFINEDSLOT        = ARGUMENTSSLOT + 1;
            UNDEFINEDNUMBERSLOT  = UNDEFINEDSLOT + 1;

            final FieldVisitor fv = cw.visitField(ACC_PUBLIC, "arguments", CompilerConstants.objectDesc, null, null);
            fv.visitEnd();

            /* also save the argument array itself */
            mi.visitVarInsn(ALOAD, SELFSLOT);
            mi.visitVarInsn(ALOAD, ARGUMENTSSLOT);
            mi.visitFieldInsn(PUTFIELD, className, "arguments", CompilerConstants.objectDesc);

            // i counts only parameter fields, so for the list p, o, q the two parameter fields p
            // and q get indexes 0 and 1 into the arguments object.
            long i = 0;
            for (final String field : list) {
                if (!Property.isParameterField(field)) {
                    continue;
                }

                generateParameterField(cw, className, field, i, trace);
                i++;
            }

            // UNDEFINED is loaded into a local once, and only when there are object fields to
            // initialize.
            if (object != 0) {
                mi.visitFieldInsn(GETSTATIC, CompilerConstants.runtimeRuntime, "UNDEFINED", CompilerConstants.undefinedDesc);
                mi.visitVarInsn(ASTORE, UNDEFINEDSLOT);

                for (final String field : list) {
                    if (Property.isObjectField(field)) {
                        generateObjectField(cw, className, mi, field, UNDEFINEDSLOT, nasgen, trace);
                    }
                }
            }
        } else if (!list.isEmpty()) { // fixed arg
            UNDEFINEDSLOT       = ARGUMENTSSLOT;
            UNDEFINEDNUMBERSLOT = UNDEFINEDSLOT + 1;

            // Only the text after the last separator becomes a field of this class; the earlier
            // fields come from the superclass chain.
            final String field = descriptor.substring(pos + 1);

            // store UNDEFINED as the default value for the field
            mi.visitFieldInsn(GETSTATIC, CompilerConstants.runtimeRuntime, "UNDEFINED", CompilerConstants.undefinedDesc);
            mi.visitVarInsn(ASTORE, ARGUMENTSSLOT);

            generateObjectField(cw, className, mi, field, UNDEFINEDSLOT, nasgen, trace);

            /*
             * initialize copyFields method that adds a single object field (the one this thing represents)
             * to an existing map. Perform a super call which will copy over all the other fields
             */
            final MethodVisitor covert = cw.visitMethod(ACC_PUBLIC, "copyFields", CompilerConstants.copyFieldsSignature, null, null);

            // copyFields first lets the superclass copy its fields into the target, then writes
            // this class's field from this into the target. The cast throws ClassCastException if
            // the target is not an instance of this generated class.
            covert.visitVarInsn(ALOAD, SELFSLOT);
            covert.visitVarInsn(ALOAD, COPYSLOT);
            covert.visitMethodInsn(INVOKESPECIAL, superName, "copyFields", CompilerConstants.copyFieldsSignature);
            covert.visitVarInsn(ALOAD, COPYSLOT);
            covert.visitTypeInsn(CHECKCAST, className);
            covert.visitVarInsn(ALOAD, SELFSLOT);
            covert.visitFieldInsn(GETFIELD, className, field, CompilerConstants.objectDesc);
            covert.visitFieldInsn(PUTFIELD, className, field, CompilerConstants.objectDesc);
            covert.visitInsn(RETURN);
            covert.visitMaxs(0, 0);
            covert.visitEnd();
        }

        // The constructor is closed only after every field initializer has been appended to mi.
        mi.visitInsn(RETURN);
        mi.visitMaxs(0, 0);
        mi.visitEnd();

        /*
         * add a public lightweight <init> constructor that delegates to the
         * map constructor with a null map
         */
        if (!varArgs) {
            // Var-args classes get no such constructor; their only constructor also takes the
            // arguments object.
            final MethodVisitor  mj = cw.visitMethod(ACC_PUBLIC, "<init>", CompilerConstants.ScriptObjectEmptyConstructorSignature, null, null);

            mj.visitCode();
            // this
            mj.visitVarInsn(ALOAD, SELFSLOT);
            // null map
            mj.visitInsn(ACONST_NULL);
            // new constructor
            mj.visitMethodInsn(INVOKESPECIAL, className, "<init>", CompilerConstants.ScriptObjectConstructorSignature);

            mj.visitInsn(RETURN);
            mj.visitMaxs(0, 0);
            mj.visitEnd();
        }

        // With context tracing on, a static initializer registers a LAYOUT_CLASS_LOADED event. Its
        // text is "layout class '<name>' loaded by" followed by the class loader, which is read by
        // loading the class constant and calling getClassLoader.
        if (context != null && context._trace) {
            final MethodVisitor lc = cw.visitMethod(ACC_PUBLIC | ACC_STATIC, "<clinit>", "()V", null, null);
            final EventType eventType = EventType.LAYOUT_CLASS_LOADED;
            Instrumentation.newStringBuilder(lc);
            lc.visitLdcInsn("layout class '" + className + "' loaded by ");
            Instrumentation.stringBuilderAppend(lc);
            lc.visitLdcInsn(Type.getObjectType(className));
            lc.visitMethodInsn(INVOKEVIRTUAL, "java/lang/Class", "getClassLoader", "()Ljava/lang/ClassLoader;");
            Instrumentation.stringBuilderAppend(lc);
            Instrumentation.stringBuilderToString(lc);
            Instrumentation.registerEvent(lc, eventType);
            lc.visitInsn(RETURN);
            lc.visitMaxs(0, 0);
            lc.visitEnd();
        }

        cw.visitEnd();

        // Printing and verifying act on the finished bytes and are skipped when the context is
        // null.
        final byte[] code = cw.toByteArray();

        if (context != null) {
            if (context._print_code) {
                Compiler.disassemble(code);
            }

            if (context._verify_code) {
                Compiler.verify(context, code);
            }
        }

        return code;
    }

    /**
     * LCONST_0 and LCONST_1 cover 0 and 1 without a constant-pool entry; any other index, such as
     * 2, becomes a long LDC constant.
     */
    private static void loadLong(final MethodVisitor mv, final long value) {
        if (value == 0) {
            mv.visitInsn(LCONST_0);
        } else if (value == 1) {
            mv.visitInsn(LCONST_1);
        } else {
            mv.visitLdcInsn(value);
        }
    }

}
