package com.oracle.nashorn.tools;

import com.oracle.nashorn.objects.Global;
import com.oracle.nashorn.runtime.Context;
import com.oracle.nashorn.runtime.ErrorManager;
import com.oracle.nashorn.runtime.JSException;
import com.oracle.nashorn.runtime.ScriptFunction;
import com.oracle.nashorn.runtime.ScriptRuntime;
import com.oracle.nashorn.runtime.Source;
import com.oracle.nashorn.runtime.ThrowException;
import com.oracle.nashorn.runtime.options.Options;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.nio.charset.StandardCharsets;
import java.util.List;

/**
 * Command line shell: compiles and runs the script files named on the command line in one global
 * scope.
 */
public final class Shell {

    /** Exit status: all scripts ran. */
    public static final int SUCCESS = 0;

    /** Exit status: unknown option or bad option value. */
    public static final int COMMANDLINE_ERROR = 1;

    /** Exit status: a script did not compile. */
    public static final int COMPILATION_ERROR = 100;

    /** Exit status: a script raised an uncaught exception, or could not be read. */
    public static final int RUNTIME_ERROR = 101;

    private Shell() {
    }

    /**
     * Program entry: {@code [-option[=value]]... file...}.
     *
     * @param args the command line
     */
    public static void main(final String[] args) {
        final int status = run(args, System.out, System.err);
        // On success main simply returns, so the JVM ends once its other non-daemon threads
        // finish. Only a failure forces the exit status.
        if (status != SUCCESS) {
            System.exit(status);
        }
    }

    /**
     * Run the shell.
     *
     * @param args the command line
     * @param out  where scripts print
     * @param err  where errors are reported
     * @return the exit status
     */
    public static int run(final String[] args, final OutputStream out, final OutputStream err) {
        // Output is UTF-8 whatever the platform default is, and println flushes because autoflush
        // is on.
        final PrintWriter outWriter = new PrintWriter(new OutputStreamWriter(out, StandardCharsets.UTF_8), true);
        final PrintWriter errWriter = new PrintWriter(new OutputStreamWriter(err, StandardCharsets.UTF_8), true);
        final Options options = new Options();
        final List<String> files;
        final Context cx;
        try {
            // An IllegalArgumentException from either option parsing or Context construction ends
            // in a command-line error with the usage text.
            files = options.process(args);
            cx = new Context(options, new ErrorManager(errWriter), outWriter);
        } catch (final IllegalArgumentException e) {
            errWriter.println(e.getMessage());
            errWriter.print(Options.usage());
            errWriter.flush();
            return COMMANDLINE_ERROR;
        }

        // The caller's context is saved and put back in the finally block, so running the shell
        // leaves the thread as it found it.
        final Context oldContext = Context.getContext();
        Context.setContext(cx);
        try {
            final Global global = new Global(cx);
            // Files run in order in one shared global. The first file that fails stops the rest,
            // and its status is returned.
            for (final String file : files) {
                final int status = runFile(cx, global, file, errWriter);
                if (status != SUCCESS) {
                    return status;
                }
            }
            return SUCCESS;
        } finally {
            // The instrumentation report is produced even when a file fails or throws.
            if (cx._instrumentation != null) {
                cx._instrumentation.report();
            }
            outWriter.flush();
            errWriter.flush();
            Context.setContext(oldContext);
        }
    }

    private static int runFile(final Context cx, final Global global, final String file, final PrintWriter err) {
        // An argument is accepted as an existing file or as a class resource with dots turned into
        // slashes, so "a.b.C" is looked up as "a/b/C.class".
        if (!new File(file).isFile() && cx.getLoader().getResource(file.replace('.', '/') + ".class") == null) {
            err.println(file + ": no such file or script class");
            return RUNTIME_ERROR;
        }
        // The count is taken before compiling, so only errors reported for this file decide its
        // status.
        final int errorCount = cx.getErrors().getNumberOfErrors();
        final ScriptFunction script;
        try {
            // an argument that names no file is a compiled script class on the class path (written with -d)
            script = new File(file).isFile() ? cx.compileScript(new Source(file, Source.readFully(new File(file))), global) : null;
        } catch (final IOException e) {
            err.println(file + ": " + e);
            return RUNTIME_ERROR;
        }
        // && binds tighter than ||. This branch handles a real file that produced no function, or
        // any new errors.
        if (script == null && new File(file).isFile() || cx.getErrors().getNumberOfErrors() > errorCount) {
            return cx.getErrors().getNumberOfErrors() > errorCount ? COMPILATION_ERROR : SUCCESS; // -parse.only: no class, no error
        }
        // With compile-only set, a class argument also returns here without being run.
        if (cx._compile_only) {
            return SUCCESS;
        }

        try {
            if (script != null) {
                ScriptRuntime.apply(script, global);
            } else {
                cx.runScriptClass(file, global);
            }
        } catch (final IOException e) {
            err.println(file + ": " + e);
            return RUNTIME_ERROR;
        } catch (final RuntimeException | Error e) {
            // A thrown script value is converted with ScriptRuntime.toString. A JSException gives
            // its message, and anything else gives toString, which includes the class name.
            final String message = e instanceof ThrowException ? ScriptRuntime.toString(((ThrowException)e).getThrown()) : e instanceof JSException ? e.getMessage() : e.toString();
            if (e instanceof JSException && ((JSException)e).getFileName() != null) {
                final JSException jse = (JSException)e;
                err.println(jse.getFileName() + ":" + jse.getLineNumber() + ":" + jse.getColumnNumber() + " " + message);
            } else {
                // raised by the runtime or by Java: the script's line where -debug.lines put one into the code
                int line = 0;
                for (final StackTraceElement frame : e.getStackTrace()) {
                    // Only the first frame whose file name equals the argument as typed sets the
                    // line. An unknown (negative) line becomes 0, so later frames can still match.
                    if (line == 0 && file.equals(frame.getFileName())) {
                        line = Math.max(frame.getLineNumber(), 0);
                    }
                }
                // The ":line" part is left out when no frame matched.
                err.println(file + (line > 0 ? ":" + line : "") + " " + message);
            }
            return RUNTIME_ERROR;
        }
        return SUCCESS;
    }
}
