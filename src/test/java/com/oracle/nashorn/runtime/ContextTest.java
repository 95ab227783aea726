/*
 * Drives the engine directly from JUnit. Each test builds a Context and a Global from parsed
 * shell-style options, compiles source text with compileScript against that global, and applies
 * the returned function to the global. It then checks the completion value, the name of a thrown
 * script error, or what reached the error writer. The current context is a static setting, so
 * start installs a new one and restoreContext puts back the one captured when the test instance
 * was made. Scripts run in one test share a global, so later scripts see names defined by earlier
 * ones until start is called again.
 */
package com.oracle.nashorn.runtime;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.oracle.nashorn.objects.Global;
import com.oracle.nashorn.runtime.options.Options;

import java.io.PrintWriter;
import java.io.StringWriter;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

/**
 * Compiles and runs scripts through {@link Context#compileScript} on a {@link Global}, the way the
 * shell joins the parts, and checks completion values and printed output.
 */
class ContextTest {

    /**
     * Script print output collects in out; compile errors reported by the ErrorManager collect in
     * err, which the assertions read.
     */
    private final StringWriter out = new StringWriter();
    private final StringWriter err = new StringWriter();
    /**
     * Captured when the test instance is made, before any start call, so restoreContext can put
     * back whatever context was current before the test.
     */
    private final Context oldContext = Context.getContext();
    /**
     * Null until start runs; run calls start with no options on first use, so tests that need
     * options must call start themselves first.
     */
    private Context cx;
    private Global global;

    /**
     * Runs after every test so that a context installed by start does not stay current for later
     * code on the same thread.
     */
    @AfterEach
    void restoreContext() {
        Context.setContext(oldContext);
    }

    /** Set up a context and global with the given shell options. */
    private void start(final String... args) {
        final Options options = new Options();
        options.process(args);
        // Each call replaces both cx and global, so calling start again gives scripts a fresh
        // global with none of the names defined earlier.
        cx = new Context(options, new ErrorManager(new PrintWriter(err, true)), new PrintWriter(out, true));
        Context.setContext(cx);
        global = new Global(cx);
    }

    /** Compile and run a script in the current global; returns its completion value. */
    private Object run(final String script) {
        if (cx == null) {
            start();
        }
        // compileScript returns null when the source does not compile, so the assertion message
        // carries the error text that explains why.
        final ScriptFunction fn = cx.compileScript(new Source("test.js", script), global);
        assertNotNull(fn, err.toString());
        // Applying the compiled function with the global as receiver runs the script's top level;
        // the result is the completion value, as with the s in arithmeticAndConcatenation.
        return ScriptRuntime.apply(fn, global);
    }

    /** Run a script and return its completion value as a script string. */
    private String eval(final String script) {
        return ScriptRuntime.toString(run(script));
    }

    /** Run a script that must throw; returns the thrown error's name. */
    private String thrown(final String script) {
        // Script errors reach Java as ThrowException; the thrown value is cast to ScriptObject to
        // read its name, so this helper only suits thrown error objects, not thrown primitives.
        final ThrowException e = assertThrows(ThrowException.class, () -> run(script));
        return ScriptRuntime.toString(((ScriptObject)e.getThrown()).get("name"));
    }

    @Test
    void arithmeticAndConcatenation() {
        // Concatenation runs left to right: ' x' + 1 + 2 gives ' x12', while (1 + 2) adds first to
        // give 3, so the text ends 'x12 3y'. 7 % 3 is 1 and 3 - 5 is -2.
        assertEquals("7 3.5 1 -2 x12 3y", eval("var a = 3, b = 4; (a + b) + ' ' + (7 / 2) + ' ' + (7 % 3) + ' ' + (a - 5) + ' x' + 1 + 2 + ' ' + (1 + 2) + 'y'"));
        // The loop sums 1 to 4 into 10, and the completion value is that number, compared with
        // zero tolerance.
        assertEquals(10, ScriptRuntime.toNumber(run("var s = 0; for (var i = 1; i <= 4; i++) s += i; s")), 0);
        // 0 / 0 is NaN, and any relational comparison with NaN is false, so all four results are
        // false.
        assertEquals("false false false false", eval("function nan(x, y) { return [x < y, x <= y, x > y, x >= y].join(' '); } nan(0 / 0, 1)"));
    }

    @Test
    void scriptOfSeveralFunctionsAndObjects() {
        assertEquals("Rex says woof; Tom says meow; 2 animals; area 12", eval("""
            function Animal(name, sound) { this.name = name; this.sound = sound; }
            Animal.prototype.speak = function() { return this.name + ' says ' + this.sound; };
            var zoo = { animals: [], add: function(a) { this.animals.push(a); return this; } };
            zoo.add(new Animal('Rex', 'woof')).add(new Animal('Tom', 'meow'));
            function rect(w, h) { return { w: w, h: h, get area() { return this.w * this.h; } }; }
            var text = zoo.animals.map(function(a) { return a.speak(); }).join('; ');
            text + '; ' + zoo.animals.length + ' animals; area ' + rect(3, 4).area;
            """));
        // self(1) recurses with an extra third argument n++, which raises n to 1 although no
        // parameter receives it. In unpassed, arguments.length is 1, and assigning b does not
        // create arguments[1], which stays undefined.
        assertEquals("1 1 undefined 1", eval("""
            var n = 0;
            function self(a, done) { if (done) return a; return self(a, true, n++); }
            function unpassed(a, b) { b = 5; return arguments.length + ' ' + arguments[1]; }
            self(1) + ' ' + unpassed(1) + ' ' + n;
            """));
    }

    @Test
    void globalsPersistAcrossScripts() {
        // Both scripts run in the same global, so the second one sees shared and inc from the
        // first: 40 + 2 = 42.
        run("var shared = 40; function inc(x) { return x + 2; }");
        assertEquals("42", eval("inc(shared)"));
    }

    /* -- rules the jobs rest on -- */

    @Test
    void objectsOfOneShapeShareAMapAndSpillPastFourFields() {
        // p and q are built by the same calls adding the same keys in the same order: six literal
        // fields, then n0 to n6 from grow. The array is the completion value, so its elements can
        // be read from Java.
        final ScriptObject all = (ScriptObject)run("""
            function make(k) { return { a: k + 1, b: k + 2, c: k + 3, d: k + 4, e: k + 5, f: k + 6 }; }
            function grow(o, k) { for (var i = 0; i < 7; i++) o['n' + i] = k + i; return o; }
            var p = grow(make(0), 10), q = grow(make(1), 20);
            [p, q, make(2), { a: 1, b: 2, c: 3, d: 4, e: 5, f: 6 }];
            """);
        final ScriptObject p = (ScriptObject)all.get(0);
        final ScriptObject q = (ScriptObject)all.get(1);
        // assertSame demands one shared map object for objects grown along the same sequence of
        // property additions.
        assertSame(p.getMap(), q.getMap());
        // The literal in make and the top-level literal list the same keys in the same order; here
        // the maps only need to be equal, not the same object.
        assertEquals(((ScriptObject)all.get(2)).getMap(), ((ScriptObject)all.get(3)).getMap());
        // p is make(0) grown with k = 10, so a = 1, f = 6, n0 = 10, n3 = 13 and n6 = 16. q uses 1
        // and 20, so f = 7, n0 = 20 and n6 = 26. make(3) never goes through grow, so its n0 is
        // undefined.
        assertEquals("1 6 10 13 16 | 7 20 26 | undefined", eval("""
            [p.a, p.f, p.n0, p.n3, p.n6].join(' ') + ' | ' + [q.f, q.n0, q.n6].join(' ') + ' | ' + make(3).n0
            """));
    }

    @Test
    void callSitesRelinkWhenPrototypesOrFunctionsChange() {
        // call(x) is a single call site hit five times while the lookup of who changes: the
        // prototype method is replaced, shadowed by an own property, deleted and restored, then
        // moved to a new __proto__. Each call must see the current method.
        assertEquals("a b c a d", eval("""
            function P() {} P.prototype.who = function() { return 'a'; };
            var o = new P(), r = [];
            function call(x) { return x.who(); }
            r.push(call(o));
            P.prototype.who = function() { return 'b'; }; r.push(call(o));
            o.who = function() { return 'c'; }; r.push(call(o));
            delete o.who; P.prototype.who = function() { return 'a'; }; r.push(call(o));
            o.__proto__ = { who: function() { return 'd'; } }; r.push(call(o));
            r.join(' ');
            """));
        // g's call to f must follow the reassignment of the global f to return 2. The second
        // eval's declaration redefines f in the same global before g runs, giving 3; the first
        // eval is evaluated before the second.
        assertEquals("1 1 2 3", eval("""
            function f() { return 1; }
            function g() { return f(); }
            var s = g() + ' ' + g();
            f = function() { return 2; };
            s + ' ' + g();
            """) + " " + eval("function f() { return 3; } g()"));
    }

    @Test
    void undeclaredNameIsReferenceError() {
        // Reading an unresolvable name throws ReferenceError out of the script, and the same error
        // can also be caught inside the script.
        assertEquals("ReferenceError", thrown("notDeclared + 1"));
        assertEquals("ReferenceError", eval("try { alsoMissing(); 'no' } catch (e) { e.name }"));
    }

    @Test
    void strictModeOptionThrowsTypeError() {
        // With -strict.mode, writing a frozen property or adding to a non-extensible object throws
        // TypeError. After start() resets the options, the same writes are silently dropped,
        // leaving o.a at 1 and n.b undefined.
        start("-strict.mode");
        assertEquals("TypeError", thrown("var o = Object.freeze({ a: 1 }); o.a = 2;"));
        assertEquals("TypeError", thrown("var n = Object.preventExtensions({}); n.b = 1;"));
        start();
        assertEquals("1 undefined", eval("var o = Object.freeze({ a: 1 }); o.a = 2; var n = Object.preventExtensions({}); n.b = 1; o.a + ' ' + n.b"));
    }

    @Test
    void syntaxErrorDoesNotStopLaterCompiles() {
        start();
        // A syntax error makes compileScript return null and report with the source name and line
        // prefix. The context stays usable both for later compiles and for eval inside scripts,
        // which throws a catchable SyntaxError.
        assertNull(cx.compileScript(new Source("bad.js", "var = ;"), global));
        assertTrue(err.toString().startsWith("bad.js:1:"), err.toString());
        assertEquals("3", eval("1 + 2"));
        assertEquals("SyntaxError 2", eval("var r; try { eval('var = ;'); } catch (e) { r = e.name; } r + ' ' + eval('1 + 1')"));
    }

    @Test
    void nonFunctionCallIsTypeError() {
        // Calling a number and reading a property of undefined each throw TypeError.
        assertEquals("TypeError", thrown("var v = 1; v();"));
        assertEquals("TypeError", thrown("undefined.x"));
    }
}
