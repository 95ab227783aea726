/*
 * Describes a JavaScript object literal as a generated class and emits the bytecode that builds
 * it. analyze works out, once, the class name and a field name for each key; makeMap and
 * makeObject read those results, so analyze must run first. makeMap adds a static property-map
 * field to the script class and fills it in the class initializer. getObjectMap loads that field,
 * or builds a fresh map inline when no map field was made. makeObject allocates the instance, runs
 * its constructor with the map, and stores each supplied value into its field.
 */
package com.oracle.nashorn.codegen;

import static com.oracle.nashorn.codegen.CompilerConstants.*;

import com.oracle.nashorn.ir.Node;
import com.oracle.nashorn.ir.Symbol;
import com.oracle.nashorn.runtime.Property;

import org.objectweb.asm.ClassWriter;
import org.objectweb.asm.FieldVisitor;
import org.objectweb.asm.Handle;
import org.objectweb.asm.Opcodes;

/**
 * ObjectAnalyzer creates the class and property map for JavaScript objects and
 * emits the code that instantiates them.
 */
public class ObjectAnalyzer {
    // properties
    final int count;
    /**
     * When set, keys whose symbol is a parameter are encoded with flag 64 and counted in
     * paramCount, which selects the constructor that also takes the arguments object.
     */
    final boolean isVarArg;
    final String[] keys;
    final Symbol[] symbols;
    /**
     * Parallel to keys: a Symbol value is loaded from its local slot, a Node is generated through
     * the code generator, and any other value, including null, stores nothing.
     */
    final Object[] values;

    // derived
    private String[] fields;
    private int paramCount;
    private String className;
    /**
     * Null until makeMap runs with at least one key, and getObjectMap checks it to choose how the
     * map is loaded.
     */
    private String mapName;

    // references
    final CodeGenerator codegen;
    final Compiler compiler;
    final MethodGenerator method;

    ObjectAnalyzer(final CodeGenerator codegen, final boolean isVarArg, final String[] keys, final Symbol[] symbols, final Object[] values) {
        this.codegen  = codegen;
        this.compiler = codegen.getCompiler();
        this.method   = codegen.getMethod();
        this.count    = keys.length;
        this.isVarArg = isVarArg;
        this.keys     = keys;
        this.symbols  = symbols;
        this.values   = values;
    }

    ObjectAnalyzer(final CodeGenerator codegen, final boolean isVarArg, final String[] keys, final Symbol[] symbols) {
        // Every value is null here, so makeObject only runs the constructor and writes no fields.
        this(codegen, isVarArg, keys, symbols, new Object[keys.length]);
    }

    ObjectAnalyzer(final CodeGenerator codegen, final String[] keys, final Symbol[] symbols) {
        this(codegen, false, keys, symbols);
    }

    void analyze() {
        // Makes analyze run only once; without the guard, a second call would count the parameters
        // in paramCount again.
        if (fields == null) {
            final StringBuilder builder = new StringBuilder();
            builder.append("com/oracle/nashorn/scripts/JO$");
            fields = new String[count];
            for (int i = 0; i < count; i++) {
                final Symbol symbol = symbols[i];
                if (symbol != null) {
                    // The marker keeps each field's part of the class name apart from the prefix
                    // and from the fields before it.
                    builder.append('\u00ad'); //append soft hyphen as a field marker to separate from keys
                    if (isVarArg && symbol.isParam()) {
                        fields[i] = Property.encodeKey(builder, keys[i], 64);
                        paramCount++;
                    } else {
                        fields[i] = Property.encodeKey(builder, keys[i], 0);
                    }
                }
            }
            className = builder.toString();
        }
    }

    void makeMap() {
        // With zero keys no map field is created, so getObjectMap builds a new map every time an
        // object is made.
        if (mapName == null && count != 0) {
            final String scriptClassName = compiler.scriptClassName;
            final ClassWriter cw = compiler.cw;
            mapName = compiler.uniqueName("$map");
            final FieldVisitor fv = cw.visitField(Opcodes.ACC_PRIVATE | Opcodes.ACC_STATIC, mapName, mapDesc, null, null);
            fv.visitEnd();
            final MethodGenerator clinitMethod = compiler.clinitMethod;
            // l0 = my.script.Object
            clinitMethod.visitLdcInsn(org.objectweb.asm.Type.getObjectType(className));
            // l0 = PropertyMap.newMap(l0)
            clinitMethod.visitMethodInsn(Opcodes.INVOKESTATIC, runtimeMap, "newMap", newMapSignature);
            // local 2 = l0
            clinitMethod.visitVarInsn(Opcodes.ASTORE, clinitMapSlot);
            // map = local 2
            clinitMethod.visitVarInsn(Opcodes.ALOAD, clinitMapSlot);
            clinitMethod.visitFieldInsn(Opcodes.PUTSTATIC, scriptClassName, mapName, mapDesc);
            // map on stack; each newProperty call leaves the map for the next one
            clinitMethod.visitVarInsn(Opcodes.ALOAD, clinitMapSlot);
            for (int i = 0; i < count; i++) {
                final Object key = keys[i];
                final String field = fields[i];
                final Symbol symbol = symbols[i];
                // l0 = l0.newProperty(string, int, getter, setter)
                clinitMethod.loadKey(key);
                // Passes zero as the int argument of newProperty for every key.
                clinitMethod.loadInt(0);
                // A key without a symbol has no field, so null getter and setter handles are
                // passed.
                if (symbol == null) {
                    clinitMethod.visitInsn(Opcodes.ACONST_NULL);
                    clinitMethod.visitInsn(Opcodes.ACONST_NULL);
                } else {
                    // The getter and setter are looked up by the field name with the prefixes G$
                    // and S$.
                    clinitMethod.visitLdcInsn(new Handle(Opcodes.H_INVOKEVIRTUAL, className, "G$" + field, getterVirtualSignature));
                    clinitMethod.visitLdcInsn(new Handle(Opcodes.H_INVOKEVIRTUAL, className, "S$" + field, setterVirtualSignature));
                }
                // Each call takes the map from the stack and leaves its result there, and the next
                // key's call is made on that result.
                clinitMethod.visitMethodInsn(Opcodes.INVOKEVIRTUAL, runtimeMap, "newProperty", mapNewPropertySignature);
            }
            // Drops the last map so the class initializer's stack is left as it was before
            // makeMap.
            clinitMethod.visitInsn(Opcodes.POP);
        }
    }
    /**
     * Load the property map for this object.
     */
    void getObjectMap() {
        final String scriptClassName = compiler.scriptClassName;
        if (mapName != null) {
            method.visitFieldInsn(Opcodes.GETSTATIC, scriptClassName, mapName, mapDesc);
        } else {
            // Builds a map from the class alone, with none of the property accessors that makeMap
            // registers.
            method.visitLdcInsn(org.objectweb.asm.Type.getObjectType(className));
            method.visitMethodInsn(Opcodes.INVOKESTATIC, runtimeMap, "newMap", newMapSignature);
        }
    }

    /**
     * Instantiate the JavaScript object.
     */
    void makeObject() {
        // l0 = my.script.Object, |
        method.visitTypeInsn(Opcodes.NEW, className);
        method.visitInsn(Opcodes.DUP);

        // l1 = PropertyMap.newMap(l0) | l0, l0 |
        getObjectMap();

        // l0.<init>(l1) or l0.<init>(l1, local 4) when parameter fields exist | l0 |
        String signature;
        if (paramCount != 0) {
            // The arguments object is passed only when at least one field belongs to a parameter.
            method.visitVarInsn(Opcodes.ALOAD, argumentsSlot);
            signature = ScriptObjectArgumentsConstructorSignature;
        } else {
            signature = ScriptObjectConstructorSignature;
        }
        method.visitMethodInsn(Opcodes.INVOKESPECIAL, className, "<init>", signature);

        for (int i = 0; i < count; i++) {
            final Symbol symbol = symbols[i];
            final String field = fields[i];
            final Object value = values[i];

            if (symbol != null) {
                // The DUP keeps a reference to the new object on the stack for the next field and
                // for the caller once PUTFIELD consumes one copy.
                if (value instanceof Symbol) {
                    // (l0, l0) = l0, value = (l0, l0), value = load(value) | l0, l0 |
                    method.visitInsn(Opcodes.DUP);
                    method.load((Symbol)value);
                    // (l0) = l0.field = (l0, value), l0 = (l0), value = (l0) | l0 |
                    method.visitFieldInsn(Opcodes.PUTFIELD, className, field, objectDesc);
                } else if (value instanceof Node) {
                    // (l0, l0) = l0, value = (l0, l0), value = load(value) | l0, l0 |
                    final Node node = (Node)value;
                    method.visitInsn(Opcodes.DUP);
                    codegen.loadObject(node);
                    // (l0) = l0.field = (l0, value), l0 = (l0), value = (l0) | l0 |
                    method.visitFieldInsn(Opcodes.PUTFIELD, className, field, objectDesc);
                }
            }
        }
    }

    /**
     * Null until analyze has run.
     */
    String getClassName() {
        return className;
    }

}
