/*
 * Runs Shell.run on script files, either fixed resources or files written to a temporary
 * directory, with byte streams standing in for output and error. Tests check the returned status
 * against the shell's constants, the printed text after line-end normalization, and the file and
 * line prefix on error messages. The buffers persist across runs within a test, so loops and
 * repeated runs reset them first.
 */
package com.oracle.nashorn.tools;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * Runs the shell on script files and checks what they print and the exit status.
 */
class ShellTest {

    private final ByteArrayOutputStream out = new ByteArrayOutputStream();
    private final ByteArrayOutputStream err = new ByteArrayOutputStream();

    private int run(final String... args) {
        return Shell.run(args, out, err);
    }

    private static String script(final String name) {
        // The path is relative, so it resolves against the working directory; the tests expect to
        // run from the project root.
        return Paths.get("src/test/resources/com/oracle/nashorn/tools", name).toString();
    }

    private String out() {
        return out.toString(StandardCharsets.UTF_8).replace("\r\n", "\n");
    }

    private String err() {
        return err.toString(StandardCharsets.UTF_8);
    }

    @Test
    void runsEachLanguageConstruct() {
        final int status = run(script("constructs.js"));
        assertEquals(0, status, err());
        // One expected line per construct; the empty last element adds the trailing newline, and
        // the whole text must match the output of constructs.js exactly.
        assertEquals(String.join("\n",
                "vars 1 two",
                "function 5 hoisted",
                "closure 2 42",
                "arguments 10",
                "object 1 bee 11 3 bee",
                "array 4 8 5-3-8-1 1,3,5,8",
                "loops 3 5 6 p,q",
                "labels 00 10 ",
                "switch one letter other",
                "try try catch oops finally",
                "throw thrown value",
                "with 42",
                "typeof number string undefined function object object",
                "instanceof true false true",
                "in true false",
                "delete false undefined",
                "regexp true false",
                "string 5 el",
                ""), out());
    }

    @Test
    void caughtSyntaxErrorJavaErrorsAndMissingFiles(@TempDir final Path dir) throws IOException {
        final String a = Files.writeString(dir.resolve("a.js"), "try { eval('1 +'); } catch (e) { print(e.name); }").toString();
        final String b = Files.writeString(dir.resolve("b.js"), "print('b ran');").toString();
        // a.js catches the SyntaxError from eval and b.js still runs, so both files run in order
        // in one call and the status stays SUCCESS.
        assertEquals(Shell.SUCCESS, run(a, b), err());
        assertEquals("SyntaxError\nb ran\n", out());
        final String c = Files.writeString(dir.resolve("c.js"), "print(1); java.lang.Integer.parseInt('x');").toString();
        final String d = Files.writeString(dir.resolve("d.js"), "function f() { return f(); } f();").toString();
        // A Java exception from a called method, and a stack overflow from unbounded script
        // recursion, each end the run with RUNTIME_ERROR and a one-line error: the file name
        // followed by the Java exception text.
        for (final String[] file : new String[][] {{c, "java.lang.NumberFormatException: For input string: \"x\""}, {d, "java.lang.StackOverflowError"}}) {
            err.reset();
            assertEquals(Shell.RUNTIME_ERROR, run(file[0]));
            assertEquals(file[0] + " " + file[1], err().trim());
        }
        err.reset();
        // A missing script file counts as a runtime error, not a command-line error.
        assertEquals(Shell.RUNTIME_ERROR, run(dir.resolve("nosuch.js").toString()));
        assertTrue(err().contains("nosuch.js: no such file"), err());
        err.reset();
        // A log path in a directory that does not exist is rejected as a bad option value before
        // any script runs.
        assertEquals(Shell.COMMANDLINE_ERROR, run("-trace", "-instrumentation=file=" + dir.resolve("no/x.log"), b));
        assertTrue(err().startsWith("bad value for option -instrumentation: " + dir.resolve("no/x.log")), err());
    }

    @Test
    void syntaxErrorGivesLineAndColumn() {
        final String file = script("syntaxerror.js");
        final int status = run(file);
        assertEquals(Shell.COMPILATION_ERROR, status);
        assertTrue(err().startsWith(file + ":2:"), err());
        assertEquals("", out());
    }

    @Test
    void uncaughtExceptionGivesMessageAndStatus() {
        final String file = script("uncaught.js");
        final int status = run(file);
        assertEquals(Shell.RUNTIME_ERROR, status);
        assertEquals("before\n", out());
        assertTrue(err().contains(file + ":2:"), err());
        assertTrue(err().contains("TypeError: bad thing"), err());
    }

    @Test
    void runtimeErrorGivesFileAndDebugLine() {
        final String file = script("undefinedname.js");
        assertEquals(Shell.RUNTIME_ERROR, run(file));
        assertTrue(err().startsWith(file + " ReferenceError"), err());
        err.reset();
        assertEquals(Shell.RUNTIME_ERROR, run("-debug.lines", file));
        assertTrue(err().startsWith(file + ":3 ReferenceError"), err());
    }

    @Test
    void membersOperatorsAndFunctionNames() {
        final String file = script("members.js");
        // members.js prints all its lines and then ends with a SyntaxError that reaches the shell,
        // so the status is RUNTIME_ERROR.
        assertEquals(Shell.RUNTIME_ERROR, run(file), err());
        assertEquals("2\n2 1\n2 1\n4294967295 2147483647\n1\n1\nfunction11\n2\nb string string\n1 number s string\n1\n", out());
        assertTrue(err().startsWith(file + " SyntaxError"), err());
    }

    @Test
    void scopesAndRetypedNames(@TempDir final Path dir) throws IOException {
        // Cases cover redeclared vars taking the later value, a parameter kept by a var of the
        // same name, a function declaration overridden by a var assignment, nested with scopes
        // whose lookup follows later writes to the outer object, and a closure capturing the last
        // loop's catch variable (c1).
        final String[][] cases = {
            {"var x = \"s\"; print(x); var x = 1; print(x);", "s\n1\n"},
            {"function t(p) { print(p); var p = 1; return p; } t(\"a\");", "a\n"},
            {"for (var k in {a: 1}); var k = 0; print(k);", "0\n"},
            {"var f = 1; function f() {} print(typeof f);", "number\n"},
            {"try { throw \"e\"; } catch (x) { var x = 7; print(x); }", "7\n"},
            {"function wf() { var y = \"local\"; with ({y: \"with\"}) { return y; } } print(wf());", "with\n"},
            {"var a = {x: 1}, b = {y: 2}; with (a) { with (b) { print(x, y); } }", "1 2\n"},
            {"var x = 0, a = {}, b = {}; with (a) { with (b) { for (var i = 0; i < 2; i++) { print(x); a.x = 1; } } }", "0\n1\n"},
            {"var f; for (var i = 0; i < 2; i++) { try { throw \"c\" + i; } catch (c) { f = function () { return c; }; } } print(f());", "c1\n"},
        };
        for (final String[] c : cases) {
            out.reset();
            err.reset();
            // Each case overwrites the same case.js and runs alone; the status is not checked, and
            // the failure message shows the script and any error text.
            run(Files.writeString(dir.resolve("case.js"), c[0]).toString());
            assertEquals(c[1], out(), c[0] + "\n" + err());
        }
    }
}
