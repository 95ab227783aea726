/*
 * Each test gets a fresh engine, because JUnit builds a new test instance per method by default.
 * The tests evaluate source strings and check the results, the bindings shared between Java and
 * the script, and how errors reach Java as ScriptException.
 */
package com.oracle.nashorn.api.scripting;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import javax.script.ScriptContext;
import javax.script.ScriptEngine;
import javax.script.ScriptEngineManager;
import javax.script.ScriptException;

import org.junit.jupiter.api.Test;

/**
 * The javax.script engine, found through the ScriptEngineManager.
 */
class ScriptEngineTest {

    private final ScriptEngine engine = new ScriptEngineManager().getEngineByName("js");

    @Test
    void evalReturnsTheValueOfAnExpression() throws ScriptException {
        assertEquals("ab", engine.eval("'a' + 'b'"));
        // The result is read through Number.doubleValue, so the check holds whatever boxed type
        // the engine returns for 3 * 2.
        assertEquals(6.0, ((Number)engine.eval("[1, 2, 3].length * 2")).doubleValue());
    }

    @Test
    void scriptReadsAndWritesEngineBindings() throws ScriptException {
        engine.put("who", "world");
        assertEquals("hello world", engine.eval("var greeting = 'hello ' + who; greeting"));
        // A top-level var lands in the ENGINE_SCOPE bindings, so Java sees greeting after the
        // eval.
        assertEquals("hello world", engine.getBindings(ScriptContext.ENGINE_SCOPE).get("greeting"));
        engine.put("greeting", "changed");
        assertEquals("changed", engine.eval("greeting"));
        // Assigning to an undeclared name also creates a binding that Java can read with get.
        engine.eval("count = 41 + 1");
        assertEquals(42.0, ((Number)engine.get("count")).doubleValue());
    }

    @Test
    void bindingsAcrossEvalsJavaExceptionsAndTypeof() throws ScriptException {
        engine.put("w", 1);
        // The expected value is a Double, so assertEquals also requires the engine to return
        // exactly a Double for 1 + 1.
        assertEquals(2.0, engine.eval("var w = w + 1; w"));
        // The script object with a run function is converted to a Java Runnable, and calling it
        // from Java sets ran in the script's scope.
        engine.eval("var ran = 0; var r = new java.lang.Runnable({ run: function () { ran = 1; } });");
        ((Runnable)engine.get("r")).run();
        assertEquals(true, engine.eval("ran === 1"));
        final ScriptException e = assertThrows(ScriptException.class, () -> engine.eval("java.lang.Integer.parseInt('x')"));
        // The Java exception is kept as the ScriptException's cause, and the message quotes the
        // bad input.
        assertTrue(e.getCause() instanceof NumberFormatException && e.getMessage().contains("\"x\""), e.getMessage());
        assertEquals("undefined", engine.eval("typeof notDeclared"));
    }

    @Test
    void missingNameIsAReferenceError() {
        // Unlike the typeof case above, reading an undeclared name in an expression throws, and
        // the message names both the error kind and the identifier.
        final ScriptException e = assertThrows(ScriptException.class, () -> engine.eval("noSuchName + 1"));
        assertTrue(e.getMessage().contains("ReferenceError"), e.getMessage());
        assertTrue(e.getMessage().contains("noSuchName"), e.getMessage());
    }

    @Test
    void javaStaticMethodInBindingsIsCallable() throws Exception {
        // A reflected Method placed in the bindings is callable as a script function, and
        // getMethod with double.class picks the double overload.
        engine.put("abs", Math.class.getMethod("abs", double.class));
        assertEquals(2.5, ((Number)engine.eval("abs(-2.5)")).doubleValue());
    }
}
