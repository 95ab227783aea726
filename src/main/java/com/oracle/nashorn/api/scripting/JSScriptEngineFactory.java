/*
 * Describes the engine to javax.script discovery (names, extension, MIME types, language versions)
 * and builds a new JSScriptEngine on each getScriptEngine call. It also renders method calls,
 * print statements and whole programs as script text.
 */
package com.oracle.nashorn.api.scripting;

import java.util.List;

import javax.script.ScriptEngine;
import javax.script.ScriptEngineFactory;

/**
 * javax.script factory of {@link JSScriptEngine}, found through
 * {@code META-INF/services/javax.script.ScriptEngineFactory}.
 */
public final class JSScriptEngineFactory implements ScriptEngineFactory {
    private static final List<String> NAMES = List.of("js", "JavaScript", "javascript", "ECMAScript", "ecmascript");
    private static final List<String> EXTENSIONS = List.of("js");
    private static final List<String> MIME_TYPES = List.of("application/javascript", "application/ecmascript", "text/javascript", "text/ecmascript");

    @Override
    public String getEngineName() {
        return "ECMAScript engine";
    }

    @Override
    public String getEngineVersion() {
        return "1.0";
    }

    @Override
    public List<String> getExtensions() {
        return EXTENSIONS;
    }

    @Override
    public List<String> getMimeTypes() {
        return MIME_TYPES;
    }

    @Override
    public List<String> getNames() {
        return NAMES;
    }

    @Override
    public String getLanguageName() {
        return "ECMAScript";
    }

    @Override
    public String getLanguageVersion() {
        return "ECMA - 262 Edition 5";
    }

    @Override
    public Object getParameter(final String key) {
        switch (key) {
        case ScriptEngine.ENGINE:
            return getEngineName();
        case ScriptEngine.ENGINE_VERSION:
            return getEngineVersion();
        case ScriptEngine.NAME:
            // NAME reports the first entry of NAMES, "js".
            return NAMES.get(0);
        case ScriptEngine.LANGUAGE:
            return getLanguageName();
        case ScriptEngine.LANGUAGE_VERSION:
            return getLanguageVersion();
        default:
            // Any other key, THREADING included, yields null, which javax.script reads as no
            // threading guarantee.
            return null;
        }
    }

    @Override
    public String getMethodCallSyntax(final String obj, final String m, final String... args) {
        // Example: ("o", "f", "a", "b") gives o.f(a, b); arguments are joined as given, without
        // quoting.
        return obj + "." + m + "(" + String.join(", ", args) + ")";
    }

    @Override
    public String getOutputStatement(final String toDisplay) {
        // Backslashes are escaped before quotes so the added escapes are not doubled; he said "hi"
        // becomes print("he said \"hi\"").
        return "print(\"" + toDisplay.replace("\\", "\\\\").replace("\"", "\\\"") + "\")";
    }

    @Override
    public String getProgram(final String... statements) {
        final StringBuilder sb = new StringBuilder();
        for (final String statement : statements) {
            // Each statement gets a semicolon and a newline, so ("a=1", "b") gives a=1; and b; on
            // separate lines, and no statements give an empty string.
            sb.append(statement).append(";\n");
        }
        return sb.toString();
    }

    @Override
    public ScriptEngine getScriptEngine() {
        // Each call makes a fresh engine with its own context and global, so engines share no
        // script variables.
        return new JSScriptEngine(this);
    }
}
