/*
 * Checks shell options by running Shell.run on small script files written to a temporary
 * directory, then inspecting the exit status, captured output, error text or written files. run
 * swaps System.out for a stream into the same out buffer for the call and restores it afterwards,
 * because compiler listings go to System.out while script output goes to the stream passed to the
 * shell. Tests that run more than once reset out or err between runs, since both buffers
 * accumulate. One test bypasses the shell to load a saved class in a new Context under a URL class
 * loader.
 */
package com.oracle.nashorn.runtime.options;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.oracle.nashorn.objects.Global;
import com.oracle.nashorn.runtime.Context;
import com.oracle.nashorn.runtime.ErrorManager;
import com.oracle.nashorn.tools.Shell;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.PrintStream;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.net.URL;
import java.net.URLClassLoader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * Runs the shell with each option that acts on a small script and checks what it prints or writes.
 */
class OptionsTest {

    @TempDir
    Path dir;

    private final ByteArrayOutputStream out = new ByteArrayOutputStream();
    private final ByteArrayOutputStream err = new ByteArrayOutputStream();

    /** Shell exit status; the compiler's listings (System.out) are captured into out as well. */
    private int run(final String... args) {
        // The finally block puts the original System.out back even when the shell throws, so later
        // tests print normally.
        final PrintStream oldOut = System.out;
        System.setOut(new PrintStream(out, true, StandardCharsets.UTF_8));
        try {
            return Shell.run(args, out, err);
        } finally {
            System.setOut(oldOut);
        }
    }

    private String script(final String name, final String text) throws IOException {
        // Files.writeString returns the path it wrote, whose string form is then passed as the
        // script argument.
        return Files.writeString(dir.resolve(name), text).toString();
    }

    private String out() {
        // Windows line ends are turned into \n so that expected texts can use \n alone.
        return out.toString(StandardCharsets.UTF_8).replace("\r\n", "\n");
    }

    private String err() {
        return err.toString(StandardCharsets.UTF_8);
    }

    /**
     * A function with a local var, a global set from a constant sum, and a print of twice(3) = 6;
     * used to compare the AST, symbol and code listings.
     */
    private static final String FUNCTION = "function twice(a) { var b = a * 2; return b; }\nvar x = 1 + 2;\nprint(twice(x));\n";

    @Test
    void unknownOptionGivesErrorAndUsage() {
        // An unknown option fails before any script runs, so nothing reaches out; the error names
        // the option and is followed by the usage text, which lists -print.ast.
        assertEquals(Shell.COMMANDLINE_ERROR, run("-no.such", "x.js"));
        assertTrue(err().startsWith("unknown option: -no.such"), err());
        assertTrue(err().contains("usage:") && err().contains("-print.ast"), err());
        assertEquals("", out());
    }

    @Test
    void malformedValuesAreBadOptionsAndListingsKeepLabels() throws IOException {
        // Each malformed value must give the same message with '=' shown as ': '; for example,
        // -trace=yes gives 'bad value for option -trace: yes'.
        for (final String option : new String[] {"-timezone=No/Such_Zone", "-trace=yes", "-print.ast=maybe"}) {
            err.reset();
            assertEquals(Shell.COMMANDLINE_ERROR, run(option, "x.js"), option);
            assertTrue(err().startsWith("bad value for option " + option.replace("=", ": ")) && err().contains("usage:"), err());
        }
        // The script loops forever, so -compile.only is what keeps these runs from hanging;
        // labeled continue and break must survive in both the parsed and the lowered listing.
        final String file = script("labels.js", "outer: for (;;) { for (;;) { continue outer; } break outer; }\n");
        for (final String option : new String[] {"-print.ast", "-print.lower.ast"}) {
            out.reset();
            assertEquals(0, run(option, "-compile.only", file), err());
            assertTrue(out().contains("continue outer;") && out().contains("break outer;"), out());
        }
    }

    @Test
    void printAstBeforeAndAfterLowering() throws IOException {
        final String file = script("ast.js", FUNCTION);
        assertEquals(0, run("-print.ast", file), err());
        assertTrue(out().contains("var x = (1 + 2);") && out().contains("function twice(a)"), out());
        // The parsed tree has no CONVERT nodes; they appear only after lowering.
        assertFalse(out().contains("CONVERT"), out());
        final String parsed = out();

        out.reset();
        assertEquals(0, run("-print.parse", file), err());
        // -print.parse must print exactly the same text as -print.ast.
        assertEquals(parsed, out());

        out.reset();
        assertEquals(0, run("-print.lower.ast", file), err());
        // After lowering, integer literals show as doubles and the argument a is wrapped in
        // CONVERT; the script still runs and prints 6 at the end.
        assertTrue(out().contains("var x = (1.0 + 2.0);") && out().contains("CONVERT(a)"), out());
        assertTrue(out().endsWith("6\n"), out());
    }

    @Test
    void printSymbols() throws IOException {
        assertEquals(0, run("-print.symbols", script("sym.js", FUNCTION)), err());
        // The symbol listing names the top-level function runScript, shows x as a number in scope,
        // and shows b as a number var with a slot.
        assertTrue(out().contains("Function runScript"), out());
        assertTrue(out().contains("x number scope"), out());
        assertTrue(out().contains("b number var slot="), out());
    }

    @Test
    void printAndVerifyCode() throws IOException {
        final String file = script("code.js", FUNCTION);
        // The code listing must show twice as a public static method taking Object, ScriptObject
        // and Object, and the print call as INVOKEDYNAMIC; the script still prints 6.
        assertEquals(0, run("-print.code", "-verify.code", file), err());
        assertTrue(out().contains("public class com/oracle/nashorn/scripts/Script"), out());
        assertTrue(out().contains("public static twice(Ljava/lang/Object;Lcom/oracle/nashorn/runtime/ScriptObject;Ljava/lang/Object;)Ljava/lang/Object;"), out());
        assertTrue(out().contains("INVOKEDYNAMIC print"), out());
        assertTrue(out().endsWith("6\n"), out());
    }

    @Test
    void debugLinesGoIntoTheCode() throws IOException {
        final String file = script("lines.js", "var a = 1;\n\nprint(a);\n");
        assertEquals(0, run("-print.code", file), err());
        assertFalse(out().contains("LINENUMBER"), out());

        out.reset();
        assertEquals(0, run("-print.code", "-debug.lines", file), err());
        assertTrue(out().contains("LINENUMBER 1") && out().contains("LINENUMBER 3"), out());
    }

    @Test
    void parseOnlyAndCompileOnlyRunNothing() throws IOException {
        final String file = script("run.js", "print('ran');\n");
        // out is not reset between these two runs, so the empty check covers both; neither
        // -parse.only nor -compile.only executes print.
        assertEquals(0, run("-parse.only", file), err());
        assertEquals(0, run("-compile.only", file), err());
        assertEquals("", out());
        assertEquals(0, run("-compile.only", "-print.code", file), err());
        assertTrue(out().contains("public class com/oracle/nashorn/scripts/Script"), out());
        // Compile-only with a listing prints the class but never the script's own 'ran' line.
        assertFalse(out().contains("\nran\n"), out());

        // -parse.only still reports syntax errors, with COMPILATION_ERROR and the file and line
        // prefix.
        assertEquals(Shell.COMPILATION_ERROR, run("-parse.only", script("bad.js", "var x = (;\n")));
        assertTrue(err().contains("bad.js:1:"), err());
    }

    @Test
    void classFilesWrittenUnderDestDirRunAgain() throws Exception {
        final Path classes = dir.resolve("classes");
        final String file = script("saved.js", "var s = 'saved ' + (40 + 2);\nprint(s);\n");
        // -d with -package writes the class to classes/my/pkg/Script.class without running the
        // script.
        assertEquals(0, run("-d=" + classes, "-package=my.pkg", "-compile.only", file), err());
        assertEquals("", out());
        final byte[] code = Files.readAllBytes(classes.resolve("my/pkg/Script.class"));
        // The first four bytes must be the class file magic number.
        assertArrayEquals(new byte[] { (byte)0xCA, (byte)0xFE, (byte)0xBA, (byte)0xBE }, Arrays.copyOf(code, 4));

        // run the written class again in a fresh context that has the directory on its class path
        final Thread thread = Thread.currentThread();
        final ClassLoader oldLoader = thread.getContextClassLoader();
        // The thread's context class loader and the current Context are both swapped and restored
        // in finally, so the saved class resolves through the URL loader and other tests keep
        // their context.
        final Context oldContext = Context.getContext();
        final StringWriter printed = new StringWriter();
        // The loader's parent is the previous loader, so engine classes still resolve;
        // try-with-resources closes the loader after the run.
        try (URLClassLoader loader = new URLClassLoader(new URL[] { classes.toUri().toURL() }, oldLoader)) {
            thread.setContextClassLoader(loader);
            final Context cx = new Context(new Options(), new ErrorManager(new PrintWriter(err, true)), new PrintWriter(printed, true));
            Context.setContext(cx);
            cx.runScriptClass("my.pkg.Script", new Global(cx));
        } finally {
            thread.setContextClassLoader(oldLoader);
            Context.setContext(oldContext);
        }
        // The saved class prints 'saved ' + 42 through the new context's print writer, not through
        // the shell's streams.
        assertEquals("saved 42\n", printed.toString().replace("\r\n", "\n"));
    }

    @Test
    void traceCountsCallsAndPropertyAccesses() throws IOException {
        final String file = script("trace.js", "function f(o) { return o.p; }\nvar o = { p: 5 };\nprint(f(o) + f(o));\n");
        // -trace prints the script output first (5 + 5 = 10), then totals for f, which is called
        // twice, and counts for dynamic get, call and function entry events.
        assertEquals(0, run("-trace", file), err());
        assertTrue(out().startsWith("10\n"), out());
        assertTrue(out().contains("com.oracle.nashorn.scripts.Script.f (total time: "), out());
        assertTrue(out().contains("total calls: 2)"), out());
        assertTrue(out().contains("\tDYNAMIC_GET\n") && out().contains("\tDYNAMIC_CALL\n") && out().contains("\tFUNCTION_ENTRY\n"), out());
    }

    @Test
    void instrumentationPrintsWritesAndTimes() throws IOException {
        final String file = script("inst.js", "var o = { p: 5 };\no.p = 6;\nprint(o.p);\n");
        // fieldcontents with nodelay reports the store to the field with <- and the later read
        // with ->, naming it .OSp.
        assertEquals(0, run("-instrumentation=fieldcontents,nodelay", file), err());
        assertTrue(out().contains(":SET:( ") && out().contains(".OSp <- 6 )"), out());
        assertTrue(out().contains(".OSp -> 6 )"), out());

        out.reset();
        final Path log = dir.resolve("events.log");
        // With file=, instrumentation events go to the log file instead of out.
        assertEquals(0, run("-trace", "-instrumentation=file=" + log, file), err());
        final String events = Files.readString(log);
        assertTrue(events.contains(":FUNCTION_ENTRY:( com.oracle.nashorn.scripts.Script.runScript )"), events);
        assertTrue(events.contains(":DYNAMIC_SET:( p )"), events);
        assertFalse(out().contains(":DYNAMIC_SET:("), out());

        out.reset();
        // timersonly keeps the compiler and runtime timers in the trace output but drops events
        // such as FUNCTION_ENTRY.
        assertEquals(0, run("-trace", "-instrumentation=timersonly", file), err());
        assertTrue(out().contains("\tCOMPILER ") && out().contains("\tCOMPILER_LOWER ") && out().contains("\tCOMPILER_CODEGEN "), out());
        assertTrue(out().contains("\tRUNTIME ") && out().contains("Compilation % of runtime: "), out());
        assertFalse(out().contains("FUNCTION_ENTRY"), out());
    }

    @Test
    void timezoneOfDates() throws IOException {
        final String file = script("tz.js", "var d = new Date(0);\nprint(d.getHours(), d.getTimezoneOffset(), d.toString());\n");
        // Date(0) is the epoch: in Asia/Tokyo that is 09:00 with a getTimezoneOffset of -540
        // minutes (UTC+9), while UTC gives 0 and 0.
        assertEquals(0, run("-timezone=Asia/Tokyo", file), err());
        assertEquals("9 -540 Thu Jan 01 1970 09:00:00 GMT+0900 (JST)\n", out());

        out.reset();
        assertEquals(0, run("-timezone=UTC", file), err());
        assertTrue(out().startsWith("0 0 Thu Jan 01 1970 00:00:00 GMT+0000"), out());
    }

    @Test
    void printNoNewline() throws IOException {
        // Without a newline after each print, the two prints join as 'ab'.
        assertEquals(0, run("-print.no.newline", script("nl.js", "print('a');\nprint('b');\n")), err());
        assertEquals("ab", out());
    }

    @Test
    void relaxKeywordsAndAnonFunctions() throws IOException {
        final String file = script("kw.js", "var enum = 3;\nprint(enum);\n");
        // By default enum is reserved, so the script fails to compile; -relax.keywords lets it
        // serve as a variable name.
        assertEquals(Shell.COMPILATION_ERROR, run(file));
        assertTrue(err().contains("kw.js:1:"), err());

        assertEquals(0, run("-relax.keywords", file), err());
        assertEquals("3\n", out());

        // A function statement without a name is a compile error unless -anon.functions is given.
        final String anon = script("anon.js", "function () { print('no'); }\nprint('yes');\n");
        assertEquals(Shell.COMPILATION_ERROR, run(anon));
        assertEquals(0, run("-anon.functions", anon), err());
        // out was not reset after the relaxed run printed 3, so the expected end is '3\nyes\n';
        // the anonymous function is never called.
        assertTrue(out().endsWith("3\nyes\n"), out());
    }
}
