/*
 * Runs javax.script scripts against one long-lived global owned by this engine's own runtime
 * context. Each eval makes that context current and points the global and the output writer at the
 * caller's ScriptContext. It then compiles the script, imports changed engine-scope bindings, runs
 * it, exports the global's variables back, and restores the previous current context. The exported
 * map carries state between evals, so import can skip bindings that still hold the engine's own
 * last value.
 */
package com.oracle.nashorn.api.scripting;

import com.oracle.nashorn.ir.VarNode;
import com.oracle.nashorn.parser.Parser;
import com.oracle.nashorn.runtime.Context;
import com.oracle.nashorn.runtime.ErrorManager;
import com.oracle.nashorn.runtime.ScriptFunction;
import com.oracle.nashorn.runtime.ScriptRuntime;
import com.oracle.nashorn.runtime.Source;
import com.oracle.nashorn.runtime.ThrowException;
import com.oracle.nashorn.runtime.Undefined;
import com.oracle.nashorn.runtime.options.Options;

import java.io.IOException;
import java.io.PrintWriter;
import java.io.Reader;
import java.io.StringWriter;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import javax.script.AbstractScriptEngine;
import javax.script.Bindings;
import javax.script.ScriptContext;
import javax.script.ScriptEngine;
import javax.script.ScriptEngineFactory;
import javax.script.ScriptException;
import javax.script.SimpleBindings;

/**
 * javax.script engine: compiles and runs scripts in one global, whose unknown names fall back
 * to the attributes of the current {@link ScriptContext}.
 */
public final class JSScriptEngine extends AbstractScriptEngine {
    private final ScriptEngineFactory factory;
    private final Context context;
    /**
     * One global is reused by every eval, so script variables persist from call to call.
     */
    private final NashornGlobal global;
    /** Values last exported to the engine scope, by name: a binding still holding one is not imported again. */
    private final Map<String, Object> exported = new HashMap<>();

    /**
     * Constructor
     *
     * @param factory the factory that made this engine
     */
    JSScriptEngine(final ScriptEngineFactory factory) {
        this.factory = factory;
        this.context = new Context(new Options(), new ErrorManager());
        // The global is built while this engine's context is current, and the finally puts the
        // caller's context back even if construction throws.
        final Context oldContext = Context.getContext();
        Context.setContext(context);
        try {
            this.global = new NashornGlobal(context);
        } finally {
            Context.setContext(oldContext);
        }
    }

    @Override
    public Object eval(final Reader reader, final ScriptContext ctxt) throws ScriptException {
        final StringBuilder sb = new StringBuilder();
        final char[] buf = new char[8192];
        try {
            // The whole text is buffered until read returns -1, because compilation takes the
            // complete source as one string.
            for (int n; (n = reader.read(buf)) > 0; ) {
                sb.append(buf, 0, n);
            }
        } catch (final IOException e) {
            throw new ScriptException(e);
        }
        return eval(sb.toString(), ctxt);
    }

    @Override
    public Object eval(final String script, final ScriptContext ctxt) throws ScriptException {
        final Context oldContext = Context.getContext();
        Context.setContext(context);
        // Unknown names resolve through ctxt, and print output goes to its writer with autoflush;
        // both stay set after eval returns.
        global.setContext(ctxt);
        context.setOut(new PrintWriter(ctxt.getWriter(), true));
        try {
            final Object name = ctxt.getAttribute(ScriptEngine.FILENAME);
            final Source source = new Source(name == null ? "<eval>" : name.toString(), script);
            final StringWriter messages = new StringWriter();
            // Diagnostics go to a fresh buffer, so a null function is reported with just this
            // script's messages, trimmed.
            final ScriptFunction function = context.compileScript(source, global, new ErrorManager(new PrintWriter(messages)));
            if (function == null) {
                throw new ScriptException(messages.toString().trim());
            }
            // Import comes after a successful compile and before running, so the script sees
            // values the host put into the bindings.
            importVariables(ctxt, source);
            try {
                return toJava(ScriptRuntime.apply(function, global));
            } finally {
                // Export runs even when the script throws, so assignments made before the throw
                // still reach the bindings.
                exportVariables(ctxt);
            }
        } catch (final ThrowException e) {
            // A value thrown by the script becomes a ScriptException carrying its ECMA string and
            // script position, with the original attached as cause.
            final ScriptException se = new ScriptException(ScriptRuntime.toString(e.getThrown()), e.getFileName(), e.getLineNumber(), e.getColumnNumber());
            se.initCause(e);
            throw se;
        } catch (final RuntimeException e) {
            throw new ScriptException(e);
        } finally {
            Context.setContext(oldContext);
        }
    }

    /**
     * Engine-scope bindings set since the last export replace the value of the global's variable
     * of that name, or of one the script declares.
     */
    private void importVariables(final ScriptContext ctxt, final Source source) {
        final Set<String> declared = new HashSet<>();
        // The source is parsed again only to collect its declared names, with a throwaway error
        // manager.
        for (final VarNode var : new Parser(source, new ErrorManager(), false, context._relax_keywords, context._anon_functions).parse().getDeclarations()) {
            declared.add(var.getName().getName());
        }
        for (final Map.Entry<String, Object> entry : ctxt.getBindings(ScriptContext.ENGINE_SCOPE).entrySet()) {
            final String key = entry.getKey();
            // Example: after an eval exports x as some object, that same object sits in both
            // exported and the binding, so an untouched x is skipped. A host put of another object
            // differs by identity and is copied in. Names neither on the global nor declared are
            // left to the ScriptContext fallback.
            if ((global.hasOwnProperty(key) || declared.contains(key)) && entry.getValue() != exported.get(key)) {
                global.set(key, entry.getValue());
            }
        }
    }

    /**
     * The global's enumerable own properties (the scripts' variables and functions) go to the
     * engine-scope bindings.
     */
    private void exportVariables(final ScriptContext ctxt) {
        for (final Object key : global.getOwnKeys(false)) {
            // Undefined becomes null, and the one converted object goes to both exported and the
            // binding so the next import's identity test matches.
            final Object value = toJava(global.get(key));
            exported.put(key.toString(), value);
            ctxt.setAttribute(key.toString(), value, ScriptContext.ENGINE_SCOPE);
        }
    }

    private static Object toJava(final Object value) {
        return value instanceof Undefined ? null : value;
    }

    @Override
    public Bindings createBindings() {
        return new SimpleBindings();
    }

    @Override
    public ScriptEngineFactory getFactory() {
        return factory;
    }
}
