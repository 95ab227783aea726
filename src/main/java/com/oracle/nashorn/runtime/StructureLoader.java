/*
 * Loads classes, generating bytecode on demand for names that start with the object, spill or
 * interface marker, while other names follow normal parent delegation. Object and spill names form
 * a chain: each earlier prefix ending at a '\255' separator names a superclass, which is generated
 * first if not yet loaded. The full name is then generated from its descriptor, which is the name
 * with the marker removed. The context passed to the generators falls back to Context.getContext()
 * when this loader has none.
 */
package com.oracle.nashorn.runtime;

import com.oracle.nashorn.codegen.CompilerConstants;
import com.oracle.nashorn.codegen.InterfaceGenerator;
import com.oracle.nashorn.codegen.ObjectGenerator;

/**
 * Class loader that generates the structure and interface classes on demand.
 */
final class StructureLoader extends NashornLoader {

    /**
     * Constructor
     *
     * @param parent  parent class loader
     * @param context context
     */
    StructureLoader(final ClassLoader parent, final Context context) {
        super(parent, context);
    }

    /**
     * Synchronized so the loaded-class check and any generation reached through findClass run for
     * one request at a time, since defining the same name twice fails.
     */
    @Override
    protected synchronized Class<?> loadClass(final String name, final boolean resolve) throws ClassNotFoundException {
        // A class this loader already defined is returned at once, without asking the parent.
        Class<?> cl = findLoadedClass(name);

        if (cl != null) {
            if (resolve) {
                resolveClass(cl);
            }
            return cl;
        }

        // Every other name uses the normal delegation: first the parent, then findClass.
        return super.loadClass(name, resolve);
    }

    @Override
    protected Class<?> findClass(final String name) throws ClassNotFoundException {
        if (name.startsWith(CompilerConstants.jsObjectMarkerExternal)) {
            // The loop searches only after the first separator, so the prefix before it is never
            // generated here; with separators at positions 5 and 9, only the 9-character prefix is
            // generated, then the full name.
            int pos = name.indexOf('\255');

            if (pos >= 0) {
                // generate every missing superclass named by a prefix of this name
                while (true) {
                    pos = name.indexOf('\255', pos + 1);
                    if (pos < 0) {
                        break;
                    }
                    final String superName = name.substring(0, pos);
                    final String superDescriptor = superName.substring(CompilerConstants.jsObjectMarkerLength);
                    // Prefixes already defined are skipped, because defining them again would
                    // fail.
                    if (findLoadedClass(superName) == null) {
                        generateClass(superName, superDescriptor, false);
                    }
                }
            }

            // Object classes are generated with isSpill false.
            final String descriptor = name.substring(CompilerConstants.jsObjectMarkerLength);
            return generateClass(name, descriptor, false);
        }

        // Same chain handling as object names, but using the spill marker length and isSpill true.
        if (name.startsWith(CompilerConstants.jsSpillMarkerExternal)) {
            int pos = name.indexOf('\255');

            if (pos >= 0) {
                while(true) {
                    pos = name.indexOf('\255', pos+1);
                    if (pos < 0) {
                        break;
                    }
                    final String superName = name.substring(0, pos);
                    final String superDescriptor = superName.substring(CompilerConstants.jsSpillMarkerLength);
                    if(findLoadedClass(superName) == null) {
                        generateClass(superName, superDescriptor, true);
                    }
                }
            }

            final String descriptor = name.substring(CompilerConstants.jsSpillMarkerLength);
            return generateClass(name, descriptor, true);
        }

        if (name.startsWith(CompilerConstants.jsInterfaceMarkerExternal)) {
            return generateInterface(name);
        }

        // Names without any marker are left to the superclass's findClass.
        return super.findClass(name);
    }

    private Class<?> generateClass(final String name, final String descriptor, final boolean isSpill) {
        Context cx = getContext();

        if (cx == null) {
            cx = Context.getContext();
        }

        final byte[] code = ObjectGenerator.generate(descriptor, cx, isSpill);
        return defineClass(name, code, 0, code.length);
    }

    private Class<?> generateInterface(final String name) {
        Context cx = getContext();

        if (cx == null) {
            cx = Context.getContext();
        }

        final byte[] code = InterfaceGenerator.generate(name, cx);
        return defineClass(name, code, 0, code.length);
    }
}
