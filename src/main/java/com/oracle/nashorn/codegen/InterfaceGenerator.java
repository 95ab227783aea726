package com.oracle.nashorn.codegen;

import com.oracle.nashorn.runtime.Context;

import org.objectweb.asm.ClassWriter;
import org.objectweb.asm.Opcodes;

/**
 * Generates the empty marker interface that a layout class implements for each of its fields.
 */
public final class InterfaceGenerator {
    private InterfaceGenerator() {
    }

    /**
     * Internal name of the marker interface of a field.
     *
     * @param field field name
     * @return internal class name
     */
    static String className(final String field) {
        // The field name is appended to the marker path with no separator.
        return CompilerConstants.pathName(CompilerConstants.jsInterfaceMarkerExternal) + field;
    }

    /**
     * Class file of a marker interface.
     *
     * @param name    binary name of the interface
     * @param context context, unused
     * @return class file bytes
     */
    public static byte[] generate(final String name, final Context context) {
        // No frames or maximum sizes are computed, which is enough because the interface declares
        // no methods.
        final ClassWriter cw = new ClassWriter(0);
        // Class file version 1.7; the superclass is CompilerConstants.javaObject, with no
        // signature and no superinterface.
        cw.visit(Opcodes.V1_7, Opcodes.ACC_PUBLIC | Opcodes.ACC_ABSTRACT | Opcodes.ACC_INTERFACE, CompilerConstants.pathName(name), null, CompilerConstants.javaObject, null);
        cw.visitEnd();
        return cw.toByteArray();
    }
}
