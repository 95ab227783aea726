package com.oracle.nashorn.codegen;

import static org.openjdk.org.objectweb.asm.Opcodes.*;

import com.oracle.nashorn.codegen.types.Type;
import com.oracle.nashorn.runtime.Context;
import com.oracle.nashorn.runtime.Instrumentation;
import com.oracle.nashorn.runtime.Instrumentation.EventType;
import com.oracle.nashorn.runtime.Property;
import com.oracle.nashorn.runtime.PropertyMap;

import java.util.LinkedList;

import org.openjdk.org.objectweb.asm.ClassWriter;
import org.openjdk.org.objectweb.asm.FieldVisitor;
import org.openjdk.org.objectweb.asm.MethodVisitor;

/**
 * ObjectGenerator emits the layout classes for script objects. For a property
 * map descriptor it generates a ScriptObject subclass holding the properties
 * as {@code Object} fields, each with a {@code G$} getter and an {@code S$}
 * setter. Parameter properties are not stored in fields; their accessors read
 * and write the corresponding entry of the {@code arguments} object.
 * <p>
 * Layouts without parameters extend the layout of the descriptor minus its
 * last property and add only that last property as a new field.
 */
public final class ObjectGenerator {

    /**
     * Slot 1 is reused by the constants below. Each generated method takes only one argument
     * there: the copy target, the map or the new value.
     */
    private static final int SELFSLOT  = 0;      // Slot for 'this' object.
    private static final int COPYSLOT  = SELFSLOT + 1; // Slot for the other object in copyFields.
    private static final int MAPSLOT   = SELFSLOT + 1; // Slot for 'map' object in constructor.
    private static final int VALUESLOT = SELFSLOT + 1; // Slot for the value argument in setters.
    /**
     * Only the parameter-layout constructor has a second argument, so only it uses slot 2.
     */
    private static final int ARGUMENTSSLOT = SELFSLOT + 2; // Slot for 'arguments' object in constructor.

    private static void newStringBuilder(final MethodGenerator method) {
        method.newObject(CompilerConstants.javaStringBuilder);
        method.dup();
        method.invokeSpecial(CompilerConstants.javaStringBuilder, "<init>", "()V");
    }

    private static void stringBuilderAppend(final MethodGenerator method) {
        method.invokeVirtual(CompilerConstants.javaStringBuilder, "append", "(Ljava/lang/Object;)Ljava/lang/StringBuilder;");
    }

    private static void stringBuilderToString(final MethodGenerator method) {
        method.invokeVirtual(CompilerConstants.javaStringBuilder, "toString", "()Ljava/lang/String;");
    }

    /**
     * Call to register an event ( get / set / etc ) in a layout class
     *
     * @param method  the method generator
     * @param type    the event type
     * @param desc    the description of the event, suffix to "this"
     */
    private static void registerEvent(final MethodGenerator method, final EventType type, final String desc) {
        // The dup keeps the original value on the stack. The trace consumes the copy, and the
        // caller can still return or store the value.
        method.dup(); //value value
        newStringBuilder(method); //value value sb
        method.load(Type.OBJECT, SELFSLOT); //value value sb this
        stringBuilderAppend(method); //value value sb
        method.load(desc); //value value sb desc
        stringBuilderAppend(method); //value value sb
        method.swap();            //value sb value
        stringBuilderAppend(method); //value sb
        stringBuilderToString(method); //value string
        TraceMethodGenerator.registerEvent(method, type);
    }

    static String className(final String desc, final boolean spillCode) {
        return (spillCode ? "com/oracle/nashorn/scripts/JS$" : "com/oracle/nashorn/scripts/JO$") + desc;
    }

    static String binaryName(final String desc, final boolean spillCode) {
        return (spillCode ? CompilerConstants.jsSpillMarkerExternal : CompilerConstants.jsObjectMarkerExternal) + desc;
    }

    private static void generateObjectField(final ClassWriter cw, final String className, final MethodGenerator init, final String fieldName, final int undefinedSlot, final Instrumentation tracing) {
        final String   getterName  = "G$" + fieldName;
        final String   setterName  = "S$" + fieldName;

        final FieldVisitor fv = cw.visitField(ACC_PUBLIC, fieldName, CompilerConstants.objectDesc, null, null);
        fv.visitEnd();

        init.load(Type.OBJECT, SELFSLOT);
        init.load(Type.OBJECT, undefinedSlot);
        init.putField(className, fieldName, CompilerConstants.objectDesc);

        final MethodGenerator getter = new MethodGenerator(cw.visitMethod(ACC_PUBLIC, getterName, CompilerConstants.getterVirtualSignature, null, null));
        getter.begin();

        getter.load(Type.OBJECT, SELFSLOT);
        getter.getField(className, fieldName, CompilerConstants.objectDesc);
        if (tracing != null) {
            registerEvent(getter, EventType.GET, "." + fieldName + " -> ");
        }
        getter.returnObject();
        getter.end();

        final MethodGenerator setter = new MethodGenerator(cw.visitMethod(ACC_PUBLIC, setterName, CompilerConstants.setterVirtualSignature, null, null));
        setter.begin();

        setter.load(Type.OBJECT, SELFSLOT);
        setter.load(Type.OBJECT, VALUESLOT);
        if (tracing != null) {
            registerEvent(setter, EventType.SET, "." + fieldName + " <- ");
        }
        setter.putField(className, fieldName, CompilerConstants.objectDesc);
        setter.returnVoid();
        setter.end();
    }

    private static void generateParameterField(final ClassWriter cw, final String className, final String fieldName, final long slot, final Instrumentation tracing) {
        final String   getterName  = "G$" + fieldName;
        final String   setterName  = "S$" + fieldName;

        final MethodGenerator getter = new MethodGenerator(cw.visitMethod(ACC_PUBLIC, getterName, CompilerConstants.getterVirtualSignature, null, null));
        getter.begin();

        getter.load(Type.OBJECT, SELFSLOT);
        // The receiver is cast to this layout so that its arguments field can be read.
        getter.checkcast(className);
        getter.getField(className, "arguments", CompilerConstants.objectDesc);
        getter.checkcast(CompilerConstants.objectScriptObject);
        // The parameter's position is baked in as a constant and widened to long to match the
        // getArgument signature.
        getter.load(slot);
        getter.convert(Type.LONG);
        getter.invokeVirtual(CompilerConstants.objectScriptObject, "getArgument", CompilerConstants.getLongSignature);
        if (tracing != null) {
            registerEvent(getter, EventType.GET_PARAM, "." + fieldName + " -> ");
        }
        getter.returnObject();
        getter.end();

        final MethodGenerator setter = new MethodGenerator(cw.visitMethod(ACC_PUBLIC, setterName, CompilerConstants.setterVirtualSignature, null, null));
        setter.begin();

        setter.load(Type.OBJECT, SELFSLOT);
        setter.checkcast(className);
        setter.getField(className, "arguments", CompilerConstants.objectDesc);
        setter.checkcast(CompilerConstants.objectScriptObject);
        setter.load(slot);
        setter.convert(Type.LONG);
        // The value goes on top of the stack after the index, so the trace call sees it and then
        // leaves it in place for setArgument.
        setter.load(Type.OBJECT, VALUESLOT);
        if (tracing != null) {
            registerEvent(setter, EventType.SET_PARAM, "." + fieldName + " <- ");
        }
        setter.invokeVirtual(CompilerConstants.objectScriptObject, "setArgument", CompilerConstants.setLongSignature);
        setter.returnVoid();
        setter.end();
    }

    /**
     * Java bytecode emitter for a Nashorn object. Generates
     * the layout class for the properties of the given
     * property map descriptor.
     *
     * @param desc property map descriptor
     * @param context context
     * @param spillCode spill code or object code?
     *
     * @return byte code
     */
    public static byte[] generate(final String desc, final Context context, final boolean spillCode) {
        // Field tracing needs an instrumentation object that is not limited to timers and has
        // field-content tracing on. A null here means the accessors get no trace calls.
        final Instrumentation tracing = context != null && (context._instrumentation != null && !context._instrumentation._timersOnly && context._instrumentation._traceFieldContents) ? context._instrumentation : null;
        final LinkedList<String> fields  = PropertyMap.getFields(desc);
        final int                fieldCount = fields.size();

        int objectCount = 0, paramCount = 0;
        for (final String field : fields) {
            if (Property.isParameterField(field)) {
                paramCount++;
                continue;
            }
            objectCount++;
        }

        final boolean isVarArgScope = paramCount != 0;
        // The index of the last separator divides the descriptor. The part before it names the
        // parent layout, and the part after it is the one new field.
        final int     pos           = desc.lastIndexOf((int)'\u00ad');
        final String  className     = className(desc, spillCode);
        String superName              = CompilerConstants.objectScriptObject;

        // Only layouts without parameters chain to a parent layout. Parameter layouts extend the
        // script object class directly and declare every field themselves.
        if (!isVarArgScope && pos != -1) {
            superName = className(desc.substring(0, pos), spillCode);
        }

        // Every field of the descriptor gets an interface, including fields inherited from the
        // superclass layout, so the class implements one interface per property.
        final String[] interfaces = new String[fieldCount];
        for (int i = 0; i < fieldCount; i++) {
            interfaces[i] = InterfaceGenerator.className(fields.get(i));
        }

        // COMPUTE_MAXS and COMPUTE_FRAMES let ASM size the stack and build the frames. That is why
        // the hand-written constructor below can pass 0, 0 to visitMaxs.
        final ClassWriter cw = new ClassWriter(ClassWriter.COMPUTE_MAXS | ClassWriter.COMPUTE_FRAMES);
        cw.visit(V1_7, ACC_PUBLIC | ACC_SUPER, className, null, superName, interfaces);

        // Field initializer
        //
        // Layouts with parameters take the arguments object in their constructor;
        // the others only take the property map.

        final String signature = isVarArgScope? CompilerConstants.ScriptObjectArgumentsConstructorSignature :
                                                CompilerConstants.ScriptObjectConstructorSignature;

        final MethodGenerator init = new MethodGenerator(cw.visitMethod(ACC_PUBLIC, "<init>", signature, null, null));
        init.begin();

        init.load(Type.OBJECT, SELFSLOT);
        init.load(Type.OBJECT, MAPSLOT);
        // The superclass constructor must run before any field is stored into this.
        init.invokeSpecial(superName, "<init>", CompilerConstants.mapMapConstructorSignature);

        // Parameters initialization.
        if (isVarArgScope) {
            // The first free local follows this, map and arguments, so UNDEFINED is cached in slot
            // 3.
            final int UNDEFINEDSLOT = ARGUMENTSSLOT + 1;

            //create and initialize the arguments object field
            FieldVisitor fv = cw.visitField(ACC_PUBLIC, "arguments", CompilerConstants.objectDesc, null, null);
            fv.visitEnd();
            init.load(Type.OBJECT, SELFSLOT);
            init.load(Type.OBJECT, ARGUMENTSSLOT);
            init.putField(className, "arguments", CompilerConstants.objectDesc);

            // The argument index counts only parameter fields, in the order they appear. Object
            // fields in between do not advance it.
            long slot = 0;
            // Initialize fields.
            for (final String field : fields) {
                if (!Property.isParameterField(field)) {
                    continue;
                }
                generateParameterField(cw, className, field, slot, tracing);
                slot++;
            }
            // UNDEFINED is loaded only when some object field will need it as its initial value.
            if (objectCount != 0) {
                // Get UNDEFINED value.
                init.getStatic(CompilerConstants.runtimeRuntime, "UNDEFINED", CompilerConstants.undefinedDesc);
                init.store(Type.OBJECT, UNDEFINEDSLOT);

                for (final String field : fields) {
                    if(Property.isObjectField(field)) {
                        generateObjectField(cw, className, init, field, UNDEFINEDSLOT, tracing);
                    }
                }
            }
        } else if (!fields.isEmpty()) {
            // This constructor has only this and map, so slot 2 is free to cache UNDEFINED.
            final int    UNDEFINEDSLOT = VALUESLOT + 1;
            final String field = desc.substring(pos + 1);

            // Get UNDEFINED value.
            init.getStatic(CompilerConstants.runtimeRuntime, "UNDEFINED", CompilerConstants.undefinedDesc);
            init.store(Type.OBJECT, UNDEFINEDSLOT);

            // Only the last property becomes a field here. The earlier ones are declared and
            // initialised by the parent layouts.
            generateObjectField(cw, className, init, field, UNDEFINEDSLOT, tracing);

            // Copies this object's fields into another object of the same layout.
            final MethodGenerator copyFields = new MethodGenerator(cw.visitMethod(ACC_PUBLIC, "copyFields", CompilerConstants.copyFieldsSignature, null, null));
            copyFields.begin();

            //super.copyFields(target);
            copyFields.load(Type.OBJECT, SELFSLOT);
            copyFields.load(Type.OBJECT, COPYSLOT);
            // The super call runs first so that every inherited field is copied before this layer
            // adds its own.
            copyFields.invokeSpecial(superName, "copyFields", CompilerConstants.copyFieldsSignature);

            //target.field = this.field
            copyFields.load(Type.OBJECT, COPYSLOT);
            // The target arrives typed as the signature's parameter type, so it is cast before its
            // field can be stored.
            copyFields.checkcast(className);
            copyFields.load(Type.OBJECT, SELFSLOT);
            copyFields.getField(className, field, CompilerConstants.objectDesc);
            copyFields.putField(className, field, CompilerConstants.objectDesc);
            copyFields.returnVoid();
            copyFields.end();
        }

        // Complete init(...).
        init.returnVoid();
        init.end();

        if (!isVarArgScope) {
            // The no-argument constructor delegates with a null map. It exists only for
            // non-parameter layouts, whose two-argument form takes just the map.
            final MethodVisitor emptyInit = cw.visitMethod(ACC_PUBLIC, "<init>", CompilerConstants.ScriptObjectEmptyConstructorSignature, null, null);

            emptyInit.visitCode();
            emptyInit.visitVarInsn(ALOAD, 0);                                 // Load "this" onto stack.
            emptyInit.visitInsn(ACONST_NULL);                                 // Load constant null onto stack.
            emptyInit.visitMethodInsn(INVOKESPECIAL, className, "<init>", CompilerConstants.ScriptObjectConstructorSignature);
            emptyInit.visitInsn(RETURN);
            emptyInit.visitMaxs(0, 0);
            emptyInit.visitEnd();
        }

        // When tracing is on, the static initialiser reports the class name and its loader once,
        // at class load time.
        if (context != null && context._trace && !context._instrumentation._timersOnly) {
            final MethodGenerator clinit = new MethodGenerator(cw.visitMethod(ACC_PUBLIC | ACC_STATIC, "<clinit>", "()V", null, null));
            clinit.begin();
            newStringBuilder(clinit);                                                 //sb
            clinit.load("layout class '" + className + "' loaded by "); //sb "..."
            stringBuilderAppend(clinit);                                              //sb
            clinit.load(org.openjdk.org.objectweb.asm.Type.getObjectType(className));        //sb class
            clinit.invokeVirtual("java/lang/Class", "getClassLoader", "()Ljava/lang/ClassLoader;"); //sb loader
            stringBuilderAppend(clinit);                                              //sb
            stringBuilderToString(clinit);                                            //string
            TraceMethodGenerator.registerEvent(clinit, EventType.LAYOUT_CLASS_LOADED);
            clinit.returnVoid();
            clinit.end();
        }

        cw.visitEnd();

        final byte[] code = cw.toByteArray();

        if (context != null && context._print_code) {
            Compiler.disassemble(code);
        }

        if (context != null && context._verify_code) {
            Compiler.verify(context, code);
        }

        return code;
    }
}
