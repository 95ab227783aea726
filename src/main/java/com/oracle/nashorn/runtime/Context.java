package com.oracle.nashorn.runtime;

import com.oracle.nashorn.codegen.CompilerConstants;
import com.oracle.nashorn.codegen.Namespace;
import com.oracle.nashorn.objects.ScriptFunctionImpl;
import com.oracle.nashorn.runtime.options.Options;
import com.oracle.nashorn.runtime.options.Option;
import com.oracle.nashorn.runtime.options.KeyValueOption;

import java.io.IOException;
import java.io.InputStream;
import java.io.PrintWriter;
import java.lang.reflect.Method;
import java.net.URL;
import java.security.AccessController;
import java.security.CodeSigner;
import java.security.CodeSource;
import java.security.PrivilegedAction;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;

/**
 * Per-engine state: option flags copied into final fields at construction, class loading, output,
 * cached property maps and date formats. The current context is tracked per thread.
 */
public final class Context {

	/** Current context. */
	private static final ThreadLocal<Context> currentContext = new ThreadLocal<Context>() {
		@Override
		protected Context initialValue() {
			// A thread has no context until setContext is called on it, so getContext may return
			// null.
			return null;
		}
	};

	public static Context getContext() {
		return currentContext.get();
	}

	public static void setContext(final Context context) {
		currentContext.set(context);
	}

	/** Debug mode, from the system property nashorn.debug */
	public static final boolean DEBUG = Options.getBooleanProperty("nashorn.debug");

	/**
	 * Get the context of a class: the context of the loader that defined it, else the
	 * current context.
	 *
	 * @param clazz a class
	 * @return the context of the class
	 */
	public static Context fromClass(final Class<?> clazz) {
		final ClassLoader classLoader = clazz.getClassLoader();
		return classLoader instanceof NashornLoader ? ((NashornLoader) classLoader).getContext() : getContext();
	}

	/** Nashorn classloader */
	private final ClassLoader loader = AccessController.doPrivileged(new PrivilegedAction<Loader>() {
		@Override
		public Loader run() {
			// The context class loader is read once, when the Context is built, under
			// doPrivileged. Later changes to the thread's loader are not picked up.
			final ClassLoader tcl = Thread.currentThread().getContextClassLoader();
			// Field initializers run before the constructor body, so options and the cached flags
			// are not yet assigned when this Loader is created.
			return new Loader(tcl, Context.this);
		}
	});

	/** Namespace for compiled code and names */
	private final Namespace namespace = new Namespace();

	/** Current options */
	private final Options options;

	/** Current error manager. */
	private final ErrorManager errors;

	/** Output writer for this context */
	private PrintWriter out;

	/** Context locale. */
	private final Locale locale;

	/** Cached InitialMaps. */
	private final Map<Class<?>, PropertyMap> initialMaps;

	/**
	 * Constructor
	 *
	 * @param options
	 *          a {@link Options} object
	 * @param errors
	 *          an {@link ErrorManager}
	 */
	public Context(final Options options, final ErrorManager errors) {
		this(options, errors, new PrintWriter(System.out, true));
	}

	/**
	 * Constructor
	 *
	 * @param options
	 *          a {@link Options} object
	 * @param errors
	 *          an {@link ErrorManager}
	 * @param out
	 *          output writer for this Context
	 */
	public Context(final Options options, final ErrorManager errors, final PrintWriter out) {
		this.options = options;
		this.errors = errors;
		this.out = out;
		// The locale is captured once from the JVM default. Later changes to that default do not
		// affect this context.
		this.locale = Locale.getDefault();

		// pre-initialize cached options for fast access at run time

		_anon_functions = this.options.getBoolean("anon.functions");
		_compile_only = this.options.getBoolean("compile.only");
		_debug_lines = this.options.getBoolean("debug.lines");
		_dest_dir = this.options.getString("d");
		_dump_ir_graph = this.options.getBoolean("dump.ir.graph");
		_dump_on_error = this.options.getBoolean("doe");
		_loader_per_compile = this.options.getBoolean("loader.per.compile");
		_no_bootstrap = this.options.getBoolean("no.bootstrap");
		_package = this.options.getString("package");
		_parse_only = this.options.getBoolean("parse.only");
		_precompiled_boot = this.options.getBoolean("precompiled.boot");
		_print_ast = this.options.getBoolean("print.ast");
		_print_lower_ast = this.options.getBoolean("print.lower.ast");
		_print_code = this.options.getBoolean("print.code");
		_print_no_newline = this.options.getBoolean("print.no.newline");
		_print_parse = this.options.getBoolean("print.parse");
		_print_symbols = this.options.getBoolean("print.symbols");
		_relax_keywords = this.options.getBoolean("relax.keywords");
		_scripting = this.options.getBoolean("scripting");
		_strict = this.options.getBoolean("strict.mode");
		_trace = this.options.getBoolean("trace");
		_verify_code = this.options.getBoolean("verify.code");
		final Option<?> option = this.options.get("timezone");
		if (option != null) {
			// The timezone option's value must be a TimeZone, or this cast throws
			// ClassCastException.
			this._timezone = (TimeZone) option.getValue();
		} else {
			this._timezone = TimeZone.getDefault();
		}
		final KeyValueOption instrumentation = (KeyValueOption) this.options.get("instrumentation");
		this._instrumentation = instrumentation.getValue() != null || _trace ? newInstrumentation(instrumentation, out) : null;

		// These are plain HashMaps, so concurrent writers need outside synchronization.
		this.initialMaps = new HashMap<>();
	}

	private static Instrumentation newInstrumentation(final KeyValueOption option, final PrintWriter out) {
		try {
			return new Instrumentation(option, out);
		} catch (final IOException e) {
			throw new IllegalArgumentException("bad value for option -instrumentation: " + e.getMessage(), e);
		}
	}

	/**
	 * Get the instrumentation of this context, read by traced code.
	 *
	 * @return the instrumentation, or null when neither instrumentation nor trace is on
	 */
	public Instrumentation getInstrumentation() {
		return this._instrumentation;
	}

	public ErrorManager getErrors() {
		return this.errors;
	}

	public void setOut(final PrintWriter out) {
		this.out = out;
	}

	/**
	 * Get the output writer for this context.
	 *
	 * @return the output writer to be used by this context.
	 */
	public PrintWriter getOut() {
		return this.out;
	}

	/**
	 * Get the class loader to be used by this context.
	 *
	 * @return the class loader to be used by this context.
	 */
	public ClassLoader getLoader() {
		return this.loader;
	}

	/**
	 * Get the namespace for classes for this context
	 *
	 * @return the class namespace to be used by this context
	 */
	public Namespace getNamespace() {
		return this.namespace;
	}

	/**
	 * Get the options in effect for this context.
	 *
	 * @return Options
	 */
	public Options getOptions() {
		return this.options;
	}

	/**
	 * Get the locale for this context.
	 *
	 * @return the locale in effect for this context
	 */
	public Locale getLocale() {
		return this.locale;
	}

	/**
	 * Get the TimeZone for this context.
	 *
	 * @return the TimeZone in effect for this context
	 */
	public TimeZone getTimeZone() {
		return this._timezone;
	}

	/**
	 * Get an initial map
	 *
	 * @param clazz
	 *          a class
	 * @return the initial map for class, or null if non exists
	 */
	public PropertyMap getInitialMap(final Class<?> clazz) {
		return this.initialMaps.get(clazz);
	}

	/**
	 * Associate an initial map with a class
	 *
	 * @param clazz
	 *          a ScriptObject class
	 * @param map
	 *          a PropertyMap
	 * @return the previously associated PropertyMap, null if no previous existed.
	 */
	public PropertyMap putInitialMap(final Class<?> clazz, final PropertyMap map) {
		return this.initialMaps.put(clazz, map);
	}

	private ScriptObject global;

	public ScriptObject getGlobal() {
		return this.global;
	}

	public void setGlobal(final ScriptObject global) {
		// The global can be set only once per context. A second call throws, even with the same
		// object.
		if (this.global != null) {
			throw new RuntimeException("global already set for this context");
		}
		this.global = global;
	}

	/** Are anonymous function declarations accepted? */
	public final boolean _anon_functions;

	/** Stop after compiling? */
	public final boolean _compile_only;

	/** Emit line number information? */
	public final boolean _debug_lines;

	/** Directory for class output */
	public final String _dest_dir;

	/** Dump the IR graph. */
	public final boolean _dump_ir_graph;

	/** Dump bytecode on error? */
	public final boolean _dump_on_error;

	/** Create a new class loader per compile? */
	public final boolean _loader_per_compile;

	/** Disable bootstrapping? */
	public final boolean _no_bootstrap;

	/** Package to restrict all generated classes to */
	public final String _package;

	/** Stop after parsing? */
	public final boolean _parse_only;

	/** Load pre-compiled boot classes? */
	public final boolean _precompiled_boot;

	/** Emit abstract syntax tree? */
	public final boolean _print_ast;

	/** Emit lower (folded) abstract syntax tree? */
	public final boolean _print_lower_ast;

	/** Emit generated bytecode? */
	public final boolean _print_code;

	/** Do not append system-specific line separator to output? */
	public final boolean _print_no_newline;

	/** Dump parse messages? */
	public final boolean _print_parse;

	/** Print the symbol table? */
	public final boolean _print_symbols;

	/** Accept keywords as properties in object literals? */
	public final boolean _relax_keywords;

	/** Is this script code called with -scripting mode */
	public final boolean _scripting;

	/** Is strict mode on? */
	public final boolean _strict;

	/** Emit trace messages? */
	public final boolean _trace;

	/** Verify generated bytecode before emitting it? */
	public final boolean _verify_code;

	/** Time zone from the timezone option, or the default time zone. */
	public final TimeZone _timezone;

	/** Instrumentation from the instrumentation option, also made for trace; else null. */
	public final Instrumentation _instrumentation;

	private DateFormat dateToStringFormat;

	private DateFormat dateToDateStringFormat;

	private DateFormat dateToTimeStringFormat;

	public synchronized DateFormat dateToStringFormat() {
		// Built on the first call with the context's time zone and non-lenient parsing. Later
		// calls return the same instance.
		if (this.dateToStringFormat == null) {
			this.dateToStringFormat = new SimpleDateFormat("EEE MMM dd yyyy HH:mm:ss 'GMT'Z (z)");
			this.dateToStringFormat.setTimeZone(this._timezone);
			this.dateToStringFormat.setLenient(false);
		}
		return this.dateToStringFormat;
	}

	public synchronized DateFormat dateToDateStringFormat() {
		if (this.dateToDateStringFormat == null) {
			this.dateToDateStringFormat = new SimpleDateFormat("EEE MMM dd yyyy");
			this.dateToDateStringFormat.setTimeZone(this._timezone);
			this.dateToDateStringFormat.setLenient(false);
		}
		return this.dateToDateStringFormat;
	}

	public synchronized DateFormat dateToTimeStringFormat() {
		if (this.dateToTimeStringFormat == null) {
			this.dateToTimeStringFormat = new SimpleDateFormat("HH:mm:ss 'GMT'Z (z)");
			this.dateToTimeStringFormat.setTimeZone(this._timezone);
			this.dateToTimeStringFormat.setLenient(false);
		}
		return this.dateToTimeStringFormat;
	}

	/**
	 * Compile a top level script.
	 *
	 * @param source
	 *          the source
	 * @param scope
	 *          the global to generate script object for
	 * @return script function for the script, or null if nothing was compiled
	 */
	public ScriptFunction compileScript(final Source source, final ScriptObject scope) {
		return compileScript(source, scope, this.errors);
	}

	/**
	 * Compile a top level script.
	 *
	 * @param source
	 *          the source
	 * @param scope
	 *          the global to generate script object for
	 * @param errMan
	 *          error manager
	 * @return script function for the script, or null if nothing was compiled
	 */
	public ScriptFunction compileScript(final Source source, final ScriptObject scope, final ErrorManager errMan) {
		return getRunScriptFunction(compile(source, scope, null, errMan), scope);
	}

	/**
	 * Compile a compilable script represented by the URL.
	 *
	 * @param from
	 *          the URL
	 * @param scope
	 *          the global to generate script object for
	 * @return script function for the script, or null if nothing was compiled
	 */
	public ScriptFunction compileScript(final URL from, final ScriptObject scope) throws IOException {
		return compileScript(from, scope, this.errors);
	}

	/**
	 * Compile a compilable script represented by the URL.
	 *
	 * @param from
	 *          the URL
	 * @param scope
	 *          the global to generate script object for
	 * @param errMan
	 *          error manager
	 * @return script function for the script, or null if nothing was compiled
	 */
	public ScriptFunction compileScript(final URL from, final ScriptObject scope, final ErrorManager errMan) throws IOException {
		// The URL also becomes the class's CodeSource location in installClass.
		final Source source = new Source(from.toExternalForm(), from.openStream());
		return getRunScriptFunction(compile(source, scope, from, errMan), scope);
	}

	/**
	 * Run given script class.
	 *
	 * @param className
	 *          script class name
	 * @param scope
	 *          the scope to run the script in
	 * @return object returned by the run script
	 * @throws IOException
	 *          if the class resource cannot be read
	 */
	public Object runScriptClass(final String className, final ScriptObject scope) throws IOException {
		// Maps a binary name to a resource path, so "a.b.Script" becomes "a/b/Script.class",
		// looked up through this context's loader.
		final String resName = className.replace('.', '/') + ".class";
		final InputStream is = this.loader.getResourceAsStream(resName);
		if (is == null) {
			ScriptRuntime.runtimeError("cant.load.resource", resName);
		}
		final byte[] code = Source.readBytes(is);
		// The cast holds because the loader field is always initialized with a Loader.
		final Class<?> script = installClass((Loader) this.loader, className, code, this.loader.getResource(resName));
		final ScriptFunction func = getRunScriptFunction(script, scope);
		return ScriptRuntime.apply(func, scope);
	}

	private Class<?> compile(final Source source, final ScriptObject scope, final URL url, final ErrorManager errMan) {
		final com.oracle.nashorn.codegen.Compiler compiler = new com.oracle.nashorn.codegen.Compiler(source, this, scope, errMan);

		final byte[] code = compiler.generateBytecode();
		if (code != null) {
			// A per-compile Loader is a child of the context loader, so each compiled script gets
			// its own defining loader while still resolving classes through the shared one.
			final Loader compileLoader = this._loader_per_compile ? createNewLoader() : (Loader) this.loader;
			final Class<?> script = installClass(compileLoader, CompilerConstants.binaryName(compiler.getScriptClassName()), code, url);
			try {
				// Stores the compiled source in the script class's static "source" field. A class
				// without such a field is still returned.
				script.getField("source").set(null, compiler.getSource());
			} catch (NoSuchFieldException | SecurityException | IllegalArgumentException | IllegalAccessException ex) {
				// ignored
			}
			return script;
		}

		// No bytecode means nothing was compiled, and getRunScriptFunction turns this null into a
		// null ScriptFunction.
		return null;
	}

	private Loader createNewLoader() {
		return AccessController.doPrivileged(new PrivilegedAction<Loader>() {
			@Override
			public Loader run() {
				return new Loader(Context.this.loader, Context.this);
			}
		});
	}

	private static Class<?> installClass(final Loader loader, final String name, final byte[] bytes, final URL url) {
		// A null URL gives a null CodeSource. When a URL is present, the CodeSource carries no
		// signers.
		final CodeSource cs = url != null ? new CodeSource(url, (CodeSigner[]) null) : null;
		return loader.installClass(name, bytes, cs);
	}

	private ScriptFunction getRunScriptFunction(final Class<?> script, final ScriptObject scope) {
		if (script != null) {
			// The script class must declare runScript(Object, ScriptObject). The resulting
			// function is bound to the given scope.
			final Method runMethod = Linker.getMethod(script, "runScript", Object.class, ScriptObject.class);
			return new ScriptFunctionImpl("runScript", Linker.getMethodHandle(runMethod), scope, null, 0L);
		}

		return null;
	}
}
