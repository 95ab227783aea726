/*
 * Each test writes a script into a temporary directory and starts the Shell main class in a
 * separate JVM, on a class path rebuilt from the jars this JVM loaded. It feeds the script's stdin
 * and compares the captured stdout, stderr and exit status with expected text. Running a child
 * process lets a script call quit, and lets shell options such as -scripting and -timezone take
 * effect without touching the test JVM.
 */
package com.oracle.nashorn.objects;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.oracle.nashorn.tools.Shell;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.objectweb.asm.ClassWriter;
import org.objectweb.asm.tree.ClassNode;
import org.objectweb.asm.tree.analysis.Analyzer;
import org.objectweb.asm.util.CheckClassAdapter;

/**
 * Runs scripts through the shell, in a child JVM, against the globals the resource classes
 * define: the Error constructors, the Java import functions and the scripting-mode functions.
 */
class ResourcesTest {
    /**
     * JUnit fills this with a new temporary directory, so the script and the output files of one
     * test never mix with another's.
     */
    @TempDir
    Path dir;

    /** Output of one shell run. */
    private record Run(int status, String out, String err) {
    }

    /** Runs the shell on the script with the given options, feeding stdin to the child. */
    private Run shell(final String script, final String stdin, final String... options) throws Exception {
        // The script is always named test.js, and the stack test matches that name in a frame's
        // fileName.
        final Path file = dir.resolve("test.js");
        Files.writeString(file, script);
        final List<String> cmd = new ArrayList<>();
        cmd.add(Path.of(System.getProperty("java.home"), "bin", "java").toString());
        cmd.add("-cp");
        cmd.add(classPath());
        cmd.add(Shell.class.getName());
        cmd.addAll(List.of(options));
        cmd.add(file.toString());
        final ProcessBuilder pb = new ProcessBuilder(cmd);
        // The $ENV check in scriptingFunctions reads this variable back.
        pb.environment().put("RESOURCES_TEST_VAR", "from-env");
        // Output goes to files rather than pipes, because the parent reads nothing until the child
        // ends, and an unread pipe could fill and block the child.
        pb.redirectOutput(dir.resolve("out.txt").toFile());
        pb.redirectError(dir.resolve("err.txt").toFile());
        final Process process = pb.start();
        process.getOutputStream().write(stdin.getBytes(StandardCharsets.UTF_8));
        // Closing stdin gives the child end of input after the given lines.
        process.getOutputStream().close();
        // waitFor returns false if the child is still running after 60 seconds, which fails the
        // test instead of hanging it.
        assertTrue(process.waitFor(60, TimeUnit.SECONDS), "shell did not finish");
        // CRLF is folded to LF, so the expected strings, written with \n, also match Windows
        // output.
        final String out = Files.readString(dir.resolve("out.txt")).replace("\r\n", "\n");
        final String err = Files.readString(dir.resolve("err.txt")).replace("\r\n", "\n");
        return new Run(process.exitValue(), out, err);
    }

    /** The engine and ASM jars, taken from where this JVM loaded them. */
    private static String classPath() throws Exception {
        final List<String> parts = new ArrayList<>();
        // These classes are looked up only to find their jars; each code source location is a jar
        // or a classes directory, and a location shared by several classes is added once.
        for (final Class<?> c : new Class<?>[] { Shell.class, ClassWriter.class, ClassNode.class, Analyzer.class, CheckClassAdapter.class }) {
            final String part = new File(c.getProtectionDomain().getCodeSource().getLocation().toURI()).getPath();
            if (!parts.contains(part)) {
                parts.add(part);
            }
        }
        return String.join(File.pathSeparator, parts);
    }

    @Test
    void errorKindsWithAndWithoutNew() throws Exception {
        final String[] kinds = { "Error", "EvalError", "RangeError", "ReferenceError", "SyntaxError", "TypeError", "URIError" };
        final StringBuilder script = new StringBuilder();
        final StringBuilder expected = new StringBuilder();
        for (final String kind : kinds) {
            script.append("var a = new ").append(kind).append("('m1'); var b = ").append(kind).append("('m2');\n")
                  .append("print(a.name + '|' + a.message + '|' + a.toString() + '|' + (a instanceof ").append(kind)
                  .append(") + '|' + (a instanceof Error));\n")
                  .append("print(b.name + '|' + b.message + '|' + b + '|' + (b instanceof ").append(kind).append("));\n");
            // For TypeError the expected lines are "TypeError|m1|TypeError: m1|true|true" and
            // "TypeError|m2|TypeError: m2|true", so calling a kind without new must still build an
            // instance of that kind.
            expected.append(kind).append("|m1|").append(kind).append(": m1|true|true\n")
                    .append(kind).append("|m2|").append(kind).append(": m2|true\n");
        }
        // the constructors are not enumerable on the global
        script.append("for (var k in this) { if (/Error/.test(k)) print('enumerable ' + k); }\n");
        final Run run = shell(script.toString(), "");
        // The enumeration loop prints nothing when the constructors are not enumerable, so any
        // "enumerable" line breaks this equality; stderr is the failure message.
        assertEquals(expected.toString(), run.out(), run.err());
        assertEquals(0, run.status(), run.err());
    }

    @Test
    void errorWithoutMessageAndPrototype() throws Exception {
        final Run run = shell(
            "var e = new TypeError();\n"
            + "print('[' + e.message + ']');\n"
            + "print(TypeError.prototype.__proto__ === Error.prototype);\n"
            + "print(Error.prototype.name + '|' + RangeError.prototype.name);\n", "");
        // new TypeError() has an empty message, which prints as []; TypeError.prototype inherits
        // from Error.prototype, and each prototype has its own name.
        assertEquals("[]\ntrue\nError|RangeError\n", run.out(), run.err());
    }

    @Test
    void stackPrintStackTraceAndDumpStack() throws Exception {
        final Run run = shell(
            "function thrower() { throw new Error('boom'); }\n"
            + "try { thrower(); } catch (e) {\n"
            + "  print(e.stack.length > 0);\n"
            + "  print(/test\\.js$/.test(e.stack[0].fileName));\n"
            + "  e.printStackTrace();\n"
            + "}\n"
            + "var never = new Error('not thrown');\n"
            + "print(never.stack.length);\n"
            + "never.printStackTrace();\n"
            + "Error.dumpStack();\n", "");
        // stdout holds only the three prints; printStackTrace and dumpStack write to stderr, so
        // those are checked with contains.
        assertEquals("true\ntrue\n0\n", run.out(), run.err());
        assertTrue(run.err().contains("boom"), run.err());
        assertTrue(run.err().contains("<stack trace not available>"), run.err());
        assertTrue(run.err().contains("Stack trace"), run.err());
        assertEquals(0, run.status(), run.err());
    }

    @Test
    void importClassJavaImporterJavaArray() throws Exception {
        final Run run = shell(
            "importClass(java.util.ArrayList);\n"
            + "var list = new ArrayList(); list.add('a'); list.add('b');\n"
            + "print(list.size() + ' ' + list.get(1));\n"
            + "var imp = new JavaImporter(java.util, java.io.File);\n"
            + "print(imp.HashMap === java.util.HashMap);\n"
            + "var HM = imp.HashMap; var m = new HM(); m.put('k', 'v'); print(m.get('k'));\n"
            + "print(imp.File === java.io.File);\n"
            + "print(imp.NoSuchClassHere);\n"
            + "var imp2 = JavaImporter(java.lang);\n"
            + "print(imp2.StringBuilder === java.lang.StringBuilder);\n"
            + "var arr = JavaArray(java.lang.String, 3); arr[1] = 'x';\n"
            + "print(arr.length + ' ' + arr[1] + ' ' + arr[0]);\n"
            + "try { importClass('notAClass'); } catch (e) { print((e instanceof Error) + ' ' + e.message); }\n", "");
        // The expected lines, in order: the list's size and second element; HashMap found through
        // the java.util package and File through the class argument; an unknown name yielding
        // undefined; JavaImporter working without new; a 3-element String array whose unset slot
        // is null; and an Error from importClass given a string.
        assertEquals("2 b\ntrue\nv\ntrue\nundefined\ntrue\n3 x null\ntrue notAClass is not a Java class\n", run.out(), run.err());
        assertEquals(0, run.status(), run.err());
    }

    @Test
    void scriptingFunctions() throws Exception {
        final Path data = dir.resolve("data.txt");
        Files.writeString(data, "data-content");
        // Backslashes are doubled so that a Windows path survives inside the single-quoted script
        // string.
        final String path = data.toString().replace("\\", "\\\\");
        final Run run = shell(
            "var line = readLine(); print('line:' + line);\n"
            + "print('read:' + read('" + path + "'));\n"
            + "print('file:' + read(new java.io.File('" + path + "')));\n"
            + "try { read(42); } catch (e) { print((e instanceof TypeError) + ' ' + e.message); }\n"
            + "print($OPTIONS._scripting);\n"
            + "print($ENV.RESOURCES_TEST_VAR);\n"
            + "echo('echoed');\n"
            + "for (var k in this) { if (k == 'readLine' || k == 'echo' || k == '$ENV') print('enumerable ' + k); }\n"
            + "quit(7);\n"
            + "print('not reached');\n",
            "first line\nsecond line\n", "-scripting");
        // readLine takes only "first line" from stdin, and the enumeration loop prints nothing;
        // quit(7) stops before "not reached" and becomes exit status 7.
        assertEquals("line:first line\nread:data-content\nfile:data-content\n"
            + "true file name expected as the first argument\ntrue\nfrom-env\nechoed\n", run.out(), run.err());
        assertEquals(7, run.status(), run.err());
    }

    @Test
    void sortArrayOfOneValueSetYearLog10eAndReadLines() throws Exception {
        final Run run = shell(
            "print([0.5, 0.2, 0.4].sort(function (x, y) { return x - y; }), new Array('a')[0], new Array(true)[0]);\n"
            + "print(new Date(0).setYear(95), new Date(NaN).setYear(95), Math.LOG10E);\n"
            + "print(readLine(), readLine());\n",
            "one\ntwo\n", "-scripting", "-timezone=UTC");
        // With -timezone=UTC, setYear(95) on the epoch date reads 95 as 1995, and
        // 1995-01-01T00:00Z is 9131 days × 86400000 ms = 788918400000. Math.LOG10E is 1/ln 10. The
        // two readLine calls take "one" and "two" in order.
        assertEquals("0.2,0.4,0.5 a true\n788918400000 NaN 0.4342944819032518\none two\n", run.out(), run.err());
    }

    @Test
    void quitWithoutCodeAndNoScriptingGlobalsByDefault() throws Exception {
        final Run plain = shell("print(typeof readLine + ' ' + typeof quit + ' ' + typeof $ENV);\n", "");
        // Without -scripting, readLine, quit and $ENV are not defined at all.
        assertEquals("undefined undefined undefined\n", plain.out(), plain.err());
        final Run quit = shell("print('a'); quit(); print('b');\n", "", "-scripting");
        assertEquals("a\n", quit.out(), quit.err());
        // quit() with no argument ends the child with status 0, and print('b') never runs.
        assertEquals(0, quit.status(), quit.err());
    }
}
