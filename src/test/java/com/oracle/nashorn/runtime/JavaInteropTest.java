/*
 * Runs scripts that use Java classes through the shell entry point. run writes the given lines to
 * a temporary test.js, calls Shell.run on that one file with byte streams for output and error,
 * and stores the exit status in a field. It returns the printed text with Windows line ends turned
 * into \n. Tests check that text and compare the status with the shell's constants, passing the
 * error text as the failure message. The streams belong to the test instance, so a test that runs
 * twice resets them in between.
 */
package com.oracle.nashorn.runtime;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.oracle.nashorn.tools.Shell;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * Runs scripts through the shell that use Java classes, objects and interfaces.
 */
class JavaInteropTest {

    @TempDir
    Path dir;

    private final ByteArrayOutputStream out = new ByteArrayOutputStream();
    private final ByteArrayOutputStream err = new ByteArrayOutputStream();

    /**
     * Set by each run call; tests read it after run returns.
     */
    private int status;

    /** Run the script lines and return what they print. */
    private String run(final String... lines) throws IOException {
        final Path file = dir.resolve("test.js");
        // Lines are joined with newlines and given a trailing newline; the same file is
        // overwritten on every run.
        Files.writeString(file, String.join("\n", lines) + "\n");
        status = Shell.run(new String[] { file.toString() }, out, err);
        return out.toString(StandardCharsets.UTF_8).replace("\r\n", "\n");
    }

    private String err() {
        return err.toString(StandardCharsets.UTF_8);
    }

    @Test
    void staticMethodsAndFields() throws IOException {
        // Math.max(3, 9) is 9 and Integer.MAX_VALUE is 2147483647, while .name read on a class
        // gives the class name, java.lang.Math.
        assertEquals("9 2147483647 java.lang.Math\n", run(
                "print(java.lang.Math.max(3, 9) + ' ' + java.lang.Integer.MAX_VALUE + ' ' + java.lang.Math.name);"));
        assertEquals(Shell.SUCCESS, status, err());
    }

    @Test
    void overloadPickedByArgumentType() throws IOException {
        // valueOf(true) and valueOf('s') must each select an overload that prints 'true' and 's'.
        // classOf calls a script object's own getClass when it defines one, giving 42 rather than
        // a Java class.
        assertEquals("true s x\nclass java.util.ArrayList 42\n", run(
                "print(java.lang.String.valueOf(true) + ' ' + java.lang.String.valueOf('s') + ' '",
                "    + new java.lang.StringBuilder().append('x').toString());",
                "function classOf(o) { return o.getClass(); }",
                "print(classOf(new java.util.ArrayList()), classOf({getClass: function() { return 42; }}));"));
        assertEquals(Shell.SUCCESS, status, err());
    }

    @Test
    void scriptFunctionsImplementInterfaces() throws IOException {
        // A script function passed where a Runnable or Comparator is expected acts as that
        // interface. The reversed comparator sorts to [3, 2, 1], and an object literal given to
        // new on the interface supplies compare for ascending order, [1, 2, 3]. t.join makes 'ran'
        // print before the lists.
        assertEquals("ran\n[3, 2, 1]\n[1, 2, 3]\n", run(
                "var t = new java.lang.Thread(function() { print('ran'); });",
                "t.start(); t.join();",
                "var list = java.util.Arrays.asList('2', '3', '1');",
                "java.util.Collections.sort(list, function(a, b) { return a < b ? 1 : a > b ? -1 : 0; });",
                "print(list);",
                "var cmp = new java.util.Comparator({ compare: function(a, b) { return a < b ? -1 : a > b ? 1 : 0; } });",
                "java.util.Collections.sort(list, cmp);",
                "print(list);"));
        assertEquals(Shell.SUCCESS, status, err());
    }

    @Test
    void numbersPassToPrimitiveParameters() throws IOException {
        // Script numbers convert to each primitive parameter: 255 gives hex ff, 5 gives binary
        // 101, sqrt(16) gives 4 and valueOf(65) gives 'A'. Storing 300 into a byte element narrows
        // it, and 300 - 256 = 44.
        assertEquals("ff 101 4 7 5 A b 44\n", run(
                "var bytes = java.lang.reflect.Array.newInstance(java.lang.Byte.TYPE, 1); bytes[0] = 300;",
                "print(java.lang.Integer.toHexString(255) + ' ' + java.lang.Long.toBinaryString(5) + ' '",
                "    + java.lang.Math.sqrt(16) + ' ' + java.lang.Short.toString(7) + ' ' + java.lang.Byte.toString(5) + ' '",
                "    + java.lang.Character.valueOf(65) + ' ' + java.lang.Character.valueOf('b') + ' ' + bytes[0]);"));
        assertEquals(Shell.SUCCESS, status, err());
    }

    /** Static fields of primitive types, written from a script. */
    public static class Statics {
        public static int sInt;
        public static long sLong;
        public static char sChar;
    }

    @Test
    void staticPrimitiveFieldWritesAndTypeofOfArrayElements() throws IOException {
        // Writes convert script values to the int, long and char field types. Elements of a String
        // array read back as strings, while an unwritten int array element reads as a number.
        assertEquals("12 99 x string number s\n", run(
                "var F = Packages.com.oracle.nashorn.runtime.JavaInteropTest$Statics; F.sInt = 12; F.sLong = 99; F.sChar = 'x';",
                "var a = JavaArray(java.lang.String, 1); a[0] = 's'; var n = JavaArray(java.lang.Integer.TYPE, 1);",
                "print(F.sInt, F.sLong, F.sChar, typeof a[0], typeof n[0], a[0]);"));
        assertEquals(Shell.SUCCESS, status, err());
    }

    @Test
    void packagesAndRootsResolveClasses() throws IOException {
        // Packages.java and the java root reach the same class object. An unknown name under java
        // yields a package object instead of an error, printed as [JavaPackage java.nothere].
        assertEquals("true 0\n[JavaPackage java.nothere]\n", run(
                "print((Packages.java.util.ArrayList === java.util.ArrayList) + ' ' + new javax.script.SimpleBindings().size());",
                "print(java.nothere);"));
        assertEquals(Shell.SUCCESS, status, err());
    }

    @Test
    void missingClassOrMemberGivesError() throws IOException {
        // Reading a missing static field gives undefined and the run goes on, but calling a
        // missing method stops it with RUNTIME_ERROR.
        assertEquals("undefined\n", run(
                "print(java.lang.Math.NOPE);",
                "java.lang.Math.nope();"));
        assertEquals(Shell.RUNTIME_ERROR, status);
        assertTrue(err().contains("Cannot call property \"nope\" of class java.lang.Math"), err());

        // Both streams are reset so that the second run's error text is checked on its own.
        out.reset();
        err.reset();
        run("new java.lang.Nope();");
        assertEquals(Shell.RUNTIME_ERROR, status);
        assertTrue(err().contains("No such Java class: java.lang.Nope"), err());
    }
}
