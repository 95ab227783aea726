package com.oracle.nashorn.codegen;

import static com.oracle.nashorn.codegen.CompilerConstants.*;

import com.oracle.nashorn.ir.FunctionNode;
import com.oracle.nashorn.ir.debug.PrintVisitor;
import com.oracle.nashorn.parser.Parser;
import com.oracle.nashorn.runtime.Context;
import com.oracle.nashorn.runtime.ErrorManager;
import com.oracle.nashorn.runtime.Instrumentation;
import com.oracle.nashorn.runtime.Instrumentation.ClockType;
import com.oracle.nashorn.runtime.ScriptObject;
import com.oracle.nashorn.runtime.Source;

import java.io.File;
import java.io.IOException;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.nio.file.Files;

import org.objectweb.asm.ClassReader;
import org.objectweb.asm.ClassWriter;
import org.objectweb.asm.Opcodes;
import org.objectweb.asm.Type;
import org.objectweb.asm.util.CheckClassAdapter;
import org.objectweb.asm.util.TraceClassVisitor;

/**
 * Compiles one script source into one class: parse, lower, generate a static method per function.
 */
public final class Compiler {
    /** Access flag of methods taking a variable argument array. */
    static final int ACC_VARARGS = Opcodes.ACC_VARARGS;

    /** Most arguments a call site passes one by one. */
    private static final int CALL_ARGLIMIT = 250;

    /** Most parameters a compiled function takes one by one. */
    private static final int FUNCTION_ARGLIMIT = 8;

    private final Source source;

    private final Context context;

    private final ScriptObject scope;

    private final ErrorManager errors;

    /** Internal name of the class being generated. */
    final String scriptClassName;

    /** Writer of the class being generated. */
    ClassWriter cw;

    /** Static initializer of the class being generated. */
    MethodGenerator clinitMethod;

    /** Counter for unique names within the class. */
    private int uniqueCount;

    /**
     * Constructor
     *
     * @param source  script source
     * @param context context compiling
     * @param scope   global scope the script runs in
     * @param errors  error manager
     */
    public Compiler(final Source source, final Context context, final ScriptObject scope, final ErrorManager errors) {
        this.source  = source;
        this.context = context;
        this.scope   = scope;
        this.errors  = errors;

        // A null or empty _package falls back to scriptsPackage. Otherwise the dotted package is
        // turned into slashes, so "a.b" puts the class under "a/b".
        final String pkg = context._package == null || context._package.isEmpty() ? scriptsPackage : pathName(context._package);
        // The name comes from the context's namespace, not from this compiler's uniqueName, whose
        // counter only spans one generated class.
        this.scriptClassName = pkg + "/" + context.getNamespace().uniqueName(defaultScriptName);
    }

    /**
     * Compile the source.
     *
     * @return the class file, or null if nothing was compiled
     */
    public byte[] generateBytecode() {
        final Instrumentation instrumentation = context._instrumentation;
        if (instrumentation != null) {
            instrumentation.startClock(ClockType.COMPILER);
        }
        // The finally stops the COMPILER clock on every exit, including the null returns and a
        // thrown VerifyError. The LOWER and CODEGEN clocks run nested inside it.
        try {
            return generateBytecode(instrumentation);
        } finally {
            if (instrumentation != null) {
                instrumentation.stopClock(ClockType.COMPILER);
            }
        }
    }

    private byte[] generateBytecode(final Instrumentation instrumentation) {
        // the error manager counts for the context's whole life: only this compile's errors count
        final int errorCount = errors.getNumberOfErrors();
        final FunctionNode root = new Parser(source, errors, context._debug_lines, context._relax_keywords, context._anon_functions).parse();
        // A null root or any error added by this parse ends the compile with null. The errors stay
        // in the error manager.
        if (root == null || errors.getNumberOfErrors() > errorCount) {
            return null;
        }
        // The tree is printed before the _parse_only check, so it is still shown when compilation
        // stops after parsing.
        if (context._print_parse || context._print_ast) {
            System.out.println(new PrintVisitor(root));
        }
        if (context._parse_only) {
            return null;
        }

        if (instrumentation != null) {
            instrumentation.startClock(ClockType.COMPILER_LOWER);
        }
        // Lower rewrites the tree in place and is given this compiler. CodeGenerator later walks
        // the lowered tree.
        root.accept(new Lower(this));
        if (instrumentation != null) {
            instrumentation.stopClock(ClockType.COMPILER_LOWER);
        }
        if (context._print_lower_ast) {
            System.out.println(new PrintVisitor(root));
        }
        // This check comes after printing, so a lowered tree with errors is still shown.
        if (errors.getNumberOfErrors() > errorCount) {
            return null;
        }

        // COMPUTE_FRAMES builds the stack map frames that version 7 class files need. It calls
        // getCommonSuperClass, whose default loads classes.
        cw = new ClassWriter(ClassWriter.COMPUTE_MAXS | ClassWriter.COMPUTE_FRAMES) {
            @Override
            protected String getCommonSuperClass(final String type1, final String type2) {
                // generated classes cannot be loaded here: every one of them is a ScriptObject
                final String t1 = type1.startsWith(scriptsPackage) ? objectScriptObject : type1;
                final String t2 = type2.startsWith(scriptsPackage) ? objectScriptObject : type2;
                // Types that are equal after mapping return without loading anything, so two
                // generated classes meet at ScriptObject. Other pairs fall back to ASM's class
                // loading.
                return t1.equals(t2) ? t1 : super.getCommonSuperClass(t1, t2);
            }
        };
        // Version 7 is the first class file version that allows invokedynamic.
        cw.visit(Opcodes.V1_7, Opcodes.ACC_PUBLIC | Opcodes.ACC_SUPER, scriptClassName, null, javaObject, null);
        cw.visitSource(source.getName(), null);
        cw.visitField(Opcodes.ACC_PUBLIC | Opcodes.ACC_STATIC, sourceName, sourceDesc, null, null).visitEnd();
        // The static initializer is opened before code generation so CodeGenerator can append to
        // it.
        clinitMethod = new MethodGenerator(this, Opcodes.ACC_STATIC, clinitName, voidMethodSignature, null, null);
        clinitMethod.visitCode();

        if (instrumentation != null) {
            instrumentation.startClock(ClockType.COMPILER_CODEGEN);
        }
        root.accept(new CodeGenerator(this));

        // RETURN goes last, after everything CodeGenerator put into the static initializer.
        clinitMethod.visitInsn(Opcodes.RETURN);
        clinitMethod.visitEnd();
        cw.visitEnd();

        // Frames and max sizes are computed here, inside the CODEGEN clock.
        final byte[] code = cw.toByteArray();
        if (instrumentation != null) {
            instrumentation.stopClock(ClockType.COMPILER_CODEGEN);
        }
        if (context._print_code) {
            disassemble(code);
        }
        // _dump_on_error alone also turns on verification, since the dump is printed only when
        // verification fails. The !_print_code test keeps the class from being printed twice.
        if (context._verify_code || context._dump_on_error) {
            try {
                verify(context, code);
            } catch (final VerifyError e) {
                // -doe: show the rejected class before the error
                if (context._dump_on_error && !context._print_code) {
                    disassemble(code);
                }
                throw e;
            }
        }
        if (context._dest_dir != null) {
            final File file = new File(context._dest_dir, scriptClassName + ".class");
            try {
                // scriptClassName always contains '/', so the parent is never null. The result of
                // mkdirs is ignored, and a missing directory shows up as the write's IOException.
                file.getParentFile().mkdirs();
                Files.write(file.toPath(), code);
            } catch (final IOException e) {
                // A failed write only adds an error; the class bytes are still returned.
                errors.error("cannot write " + file + ": " + e.getMessage());
            }
        }

        return code;
    }

    /**
     * Signature of the method compiled for a function.
     *
     * @param functionNode function
     * @return method descriptor
     */
    static String functionSignature(final FunctionNode functionNode) {
        // A function with two parameters gives
        // "(Ljava/lang/Object;Lcom/oracle/nashorn/runtime/ScriptObject;Ljava/lang/Object;Ljava/lang/Object;)Ljava/lang/Object;".
        return functionSignature(true, true, functionNode.isVarArg() ? -1 : functionNode.getParameters().size(), objectType);
    }

    /**
     * Signature of a compiled function (scope set) or of a call site or runtime call (scope clear):
     * optional Object self, optional ScriptObject scope, then the arguments. A compiled function
     * with -1 or more than 8 arguments takes the callee and an Object[]; a call site does so only
     * past 250 arguments.
     *
     * @param self       leading Object self
     * @param scope      ScriptObject scope after self
     * @param argc       argument count, -1 for variable
     * @param returnType return type
     * @return method descriptor
     */
    static String functionSignature(final boolean self, final boolean scope, final int argc, final Type returnType) {
        final StringBuilder sb = new StringBuilder("(");
        if (self) {
            sb.append(objectDesc);
        }
        if (scope) {
            sb.append(scriptDesc);
        }
        // With scope set, argc 8 gives eight Objects and argc 9 gives callee plus Object[]. With
        // scope clear, argc 250 gives 250 Objects, while 251 or -1 gives only an Object[].
        if (argc < 0 || argc > (scope ? FUNCTION_ARGLIMIT : CALL_ARGLIMIT)) {
            if (scope) {
                sb.append(objectDesc);
            }
            sb.append(objectArrayDesc);
        } else {
            for (int i = 0; i < argc; i++) {
                sb.append(objectDesc);
            }
        }
        return sb.append(')').append(returnType.getDescriptor()).toString();
    }

    /**
     * Print a class file as text.
     *
     * @param code class file
     */
    static void disassemble(final byte[] code) {
        final PrintWriter pw = new PrintWriter(System.out);
        new ClassReader(code).accept(new TraceClassVisitor(pw), 0);
        // The writer is flushed but not closed, so System.out stays open.
        pw.flush();
    }

    /**
     * Verify a class file, resolving other classes through the context's loader.
     *
     * @param context context
     * @param code    class file
     */
    static void verify(final Context context, final byte[] code) {
        final StringWriter sw = new StringWriter();
        // With dump false, problems are written to sw as text, and empty output means the class
        // passed.
        CheckClassAdapter.verify(new ClassReader(code), context.getLoader(), false, new PrintWriter(sw));
        if (sw.getBuffer().length() != 0) {
            throw new VerifyError(sw.toString());
        }
    }

    /**
     * Get a name unique within the class being compiled.
     *
     * @param name base name
     * @return base name with a unique suffix
     */
    public String uniqueName(final String name) {
        // Pre-increment makes the first suffix $1, so "tmp" gives "tmp$1" then "tmp$2". The
        // counter belongs to this instance.
        return name + "$" + ++uniqueCount;
    }

    /**
     * @return internal name of the class being generated
     */
    public String getScriptClassName() {
        return scriptClassName;
    }

    /**
     * @return script source
     */
    public Source getSource() {
        return source;
    }

    /**
     * @return context compiling
     */
    public Context getContext() {
        return context;
    }

    /**
     * @return error manager
     */
    public ErrorManager getErrors() {
        return errors;
    }

    /**
     * @return global scope the script runs in
     */
    public ScriptObject getScope() {
        return scope;
    }
}
