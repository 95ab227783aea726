/*
 * Installs scripting helpers into a script scope. runScript wraps the caller's scope in a new
 * scope object laid out by consoleMap and binds readLine, read and quit functions into it. It then
 * defines $OPTIONS, $ENV and echo on $this, plus enumerable-only descriptors for readLine, read
 * and quit. The script functions are static methods of this class reached through method handles,
 * and they reach Java classes by walking globals such as java and Packages through dynamic call
 * sites. Every handle and call site is resolved lazily, once, into its own slot of Linkage.cells.
 */
package com.oracle.nashorn.objects.resources;

import com.oracle.nashorn.objects.ScriptFunctionImpl;
import com.oracle.nashorn.runtime.ScriptFunction;
import com.oracle.nashorn.runtime.ScriptObject;
import com.oracle.nashorn.runtime.Undefined;
import com.oracle.nashorn.runtime.Linker;
import com.oracle.nashorn.runtime.PropertyMap;
import com.oracle.nashorn.runtime.ScriptRuntime;
import com.oracle.nashorn.runtime.Source;
import com.oracle.nashorn.runtime.ThrowException;
import com.oracle.nashorn.scripts.JS$;
import com.oracle.nashorn.scripts.JS$O__get__;
import com.oracle.nashorn.scripts.JS$Oenumerable;
import com.oracle.nashorn.scripts.JS$OreadLine_Oread_Oquit;
import com.oracle.nashorn.scripts.JS$Ovalue_Oenumerable;

import java.lang.invoke.CallSite;
import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;
import java.lang.invoke.WrongMethodTypeException;
import java.util.concurrent.atomic.AtomicReferenceArray;

/**
 * Holds only static state and static methods. runScript is the entry point that sets everything up
 * on a given scope, and readLine, read, quit and runScript$$$$function are the bodies of the
 * script functions it installs.
 */
public class Scripting extends ScriptObject {

/**
 * Passed unchanged to every ScriptFunctionImpl that runScript creates, so it must hold the
 * intended Source before runScript is called; nothing in this class assigns it.
 */
public static Source source;

/**
 * Layout of the scope object runScript creates. It carries readLine, read and quit slots whose
 * getters and setters are the static G$ and S$ methods of JS$OreadLine_Oread_Oquit, resolved in
 * cells 0 to 5.
 */
private static PropertyMap consoleMap;

/**
 * Layout of the $OPTIONS property descriptor, with value and enumerable slots; envMap and echoMap
 * below are built the same way for the $ENV and echo descriptors.
 */
private static PropertyMap optionsMap;

private static PropertyMap envMap;

/**
 * Layout of the object whose __get__ slot holds the function that reads environment variables;
 * that object is handed to the JSAdapter built for $ENV.
 */
private static PropertyMap getterMap;

/**
 * Layout of the readLine descriptor, which has only an enumerable slot. readMap and quitMap are
 * built identically, so the descriptors they lay out supply no value, only enumerability.
 */
private static PropertyMap readLineMap;

private static PropertyMap readMap;

private static PropertyMap echoMap;

private static PropertyMap quitMap;

/**
 * Private, so the code here never creates an instance, and all state stays static and shared by
 * every runScript call.
 */
private Scripting() {
}

static {
    // Runs once at class initialization, before runScript or any descriptor object can use these
    // maps. Each handle helper called here resolves eagerly, so a missing G$ or S$ accessor raises
    // its LinkageError out of this block and the class fails to initialize.
    consoleMap = PropertyMap.newMap(JS$OreadLine_Oread_Oquit.class);
    // Each property gets a getter handle of type (Object)Object and a setter handle of type
    // (Object,Object)void, matching getterType and setterType, and the G$ and S$ names follow the
    // property name.
    consoleMap.newProperty("readLine", 0, readLineGetHandle(), readLineSetHandle())
        .newProperty("read", 0, readGetHandle(), readSetHandle())
        .newProperty("quit", 0, quitGetHandle(), quitSetHandle());
    optionsMap = PropertyMap.newMap(JS$Ovalue_Oenumerable.class);
    // The same value and enumerable accessor handles from cells 6 to 9 serve optionsMap, envMap
    // and echoMap, because all three maps are laid out by JS$Ovalue_Oenumerable.
    optionsMap.newProperty("value", 0, valueGetHandle(), valueSetHandle())
        .newProperty("enumerable", 0, enumerableOfValueGetHandle(), enumerableOfValueSetHandle());
    envMap = PropertyMap.newMap(JS$Ovalue_Oenumerable.class);
    envMap.newProperty("value", 0, valueGetHandle(), valueSetHandle())
        .newProperty("enumerable", 0, enumerableOfValueGetHandle(), enumerableOfValueSetHandle());
    getterMap = PropertyMap.newMap(JS$O__get__.class);
    // The __get__ accessors come from cells 10 and 11, which are looked up on JS$O__get__.
    getterMap.newProperty("__get__", 0, getterGetHandle(), getterSetHandle());
    readLineMap = PropertyMap.newMap(JS$Oenumerable.class);
    // The enumerable-only maps share the handles in cells 12 and 13. Those handles belong to
    // JS$Oenumerable, not to JS$Ovalue_Oenumerable.
    readLineMap.newProperty("enumerable", 0, enumerableGetHandle(), enumerableSetHandle());
    readMap = PropertyMap.newMap(JS$Oenumerable.class);
    readMap.newProperty("enumerable", 0, enumerableGetHandle(), enumerableSetHandle());
    echoMap = PropertyMap.newMap(JS$Ovalue_Oenumerable.class);
    echoMap.newProperty("value", 0, valueGetHandle(), valueSetHandle())
        .newProperty("enumerable", 0, enumerableOfValueGetHandle(), enumerableOfValueSetHandle());
    quitMap = PropertyMap.newMap(JS$Oenumerable.class);
    quitMap.newProperty("enumerable", 0, enumerableGetHandle(), enumerableSetHandle());
}

/**
 * Lazily resolved method handles and call sites, kept once per cell; a failed
 * resolution is kept too and rethrown on every later use.
 */
private static final class Linkage {
    /**
     * One slot per resolution site in this class. The helpers below use the indices 0 to 91, one
     * index each, which is why the length is 92. A slot stays null until its helper first runs and
     * is never cleared afterwards.
     */
    static final AtomicReferenceArray<Linkage> cells = new AtomicReferenceArray<Linkage>(92);

    /**
     * Only one of value and error is meaningful. Helpers store either the resolved handle or call
     * site with a null error, or a null value together with the failure.
     */
    final Object value;
    final LinkageError error;

    Linkage(Object value, LinkageError error) {
        this.value = value;
        this.error = error;
    }

    /**
     * Publishes a result only if the slot is still empty, then rereads the slot. If two threads
     * resolve the same index at once, both get back whichever Linkage won the compareAndSet, so
     * every caller sees a single handle or call site per index. The losing thread's freshly
     * resolved object is dropped.
     */
    static Linkage keep(final int i, final Object value, final LinkageError error) {
        cells.compareAndSet(i, null, new Linkage(value, error));
        return cells.get(i);
    }

    /**
     * Throws the very LinkageError object that was stored, not a new one, so every use of a failed
     * slot sees the same error and the helpers never retry the lookup.
     */
    Object get() {
        if (error != null) {
            throw error;
        }
        return value;
    }

    /**
     * Runs a bootstrap method the way an invokedynamic instruction would. args holds the Lookup,
     * the name and the expected MethodType, in that order, and args[2] is read as that type.
     */
    static Object site(final MethodHandle bootstrap, final Object... args) {
        try {
            Object value = bootstrap.invokeWithArguments(args);
            // A bootstrap that returns anything other than a CallSite is rejected here; the catch
            // below turns the ClassCastException into a BootstrapMethodError.
            if (!(value instanceof CallSite)) {
                throw new ClassCastException();
            }
            // The target must have exactly the requested type, because callers invoke it with
            // invokeExact using that same shape. A mismatch becomes a BootstrapMethodError here,
            // once, rather than a WrongMethodTypeException at each call.
            if (!((CallSite)value).getTarget().type().equals(args[2])) {
                throw new WrongMethodTypeException();
            }
            return value;
        } catch (Error abort) {
            throw abort;
        } catch (Throwable cause) {
            throw new BootstrapMethodError(cause);
        }
    }

    /**
     * Resolves a constant through a bootstrap method instead of building a call site; args[2] is
     * the Class the constant must have.
     */
    static Object constant(final MethodHandle bootstrap, final Object... args) {
        try {
            // Checks the bootstrap's shape before calling it: it needs at least two parameters,
            // and the first must be MethodHandles.Lookup. A handle of type (String)Object, for
            // example, fails here with a BootstrapMethodError.
            if (bootstrap.type().parameterCount() < 2 || bootstrap.type().parameterType(0) != MethodHandles.Lookup.class) {
                throw new BootstrapMethodError();
            }
            // identity((Class)args[2]).invoke adapts the bootstrap result to that class. A result
            // of the wrong type throws ClassCastException, which the catch below wraps in a
            // BootstrapMethodError.
            return MethodHandles.identity((Class<?>)args[2]).invoke(bootstrap.invokeWithArguments(args));
        } catch (Error abort) {
            throw abort;
        } catch (Throwable cause) {
            throw new BootstrapMethodError(cause);
        }
    }

    /**
     * Maps a reflective lookup failure to the LinkageError that an unresolved symbolic reference
     * would raise, so the handle helpers can store it like any other linkage failure.
     */
    static LinkageError failure(final ReflectiveOperationException cause) {
        // A LinkageError already inside the exception is returned as it is, without rewrapping.
        if (cause.getCause() instanceof LinkageError) {
            return (LinkageError)cause.getCause();
        }

        // IncompatibleClassChangeError is the fallback, and the checks below replace it by
        // exception type. For example, NoSuchMethodException("m") ends as NoSuchMethodError("m").
        // Any other ReflectiveOperationException, such as ClassNotFoundException, keeps the
        // fallback.
        LinkageError erroneous = new IncompatibleClassChangeError(cause.getMessage());
        if (cause instanceof IllegalAccessException) {
            erroneous = new IllegalAccessError(cause.getMessage());
        }
        if (cause instanceof NoSuchMethodException) {
            erroneous = new NoSuchMethodError(cause.getMessage());
        }
        if (cause instanceof NoSuchFieldException) {
            erroneous = new NoSuchFieldError(cause.getMessage());
        }
        // Chains the most specific detail available: the exception's own cause if it has one,
        // otherwise the exception itself. initCause works here because the new error was created
        // without a cause.
        erroneous.initCause(cause.getCause() == null? cause : cause.getCause());
        return erroneous;
    }

    /**
     * Rethrows any Throwable without wrapping or declaring it. T is inferred as RuntimeException
     * at each call, so checked exceptions escape unchecked. The declared return type only lets
     * callers write throw Linkage.pass(...), which tells the compiler that the branch ends; the
     * method itself never returns.
     */
    @SuppressWarnings("unchecked")
    static <T extends Throwable> RuntimeException pass(final Throwable cause) throws T {
        throw (T)cause;
    }
}

/**
 * Installs the helpers on a scope and returns the result of the last defineProperty call. Order
 * matters here. The new scope object is merged before any function captures it, and the functions
 * are bound before the descriptors for readLine, read and quit are defined.
 */
public static Object runScript(final Object $this, ScriptObject __scope__) {
    // A fresh scope object per call, laid out by consoleMap, so each run gets its own readLine,
    // read and quit slots, layered over the caller's scope through the prototype set next.
    ScriptObject __scope__instance__ = new JS$OreadLine_Oread_Oquit(consoleMap);
    __scope__instance__.setProto(__scope__);
    __scope__instance__.setIsScope();
    // __scope__ is replaced by what ScriptRuntime.mergeMap returns for the new object. Every
    // function and lookup below uses that value rather than the argument.
    __scope__ = ScriptRuntime.mergeMap(__scope__instance__);
    // Wraps the static readLine method as a script function named readLine, using the JS$
    // constructor handle from cell 17 and a new JS$ map; the long literal is passed to
    // ScriptFunctionImpl as given. bindReadLine stores the function into the scope through a
    // dynamic set call site.
    bindReadLine(__scope__, new ScriptFunctionImpl("readLine", readLineFunctionHandle(), __scope__, source, 8353711432261L, jsConstructorHandle(), PropertyMap.newMap(JS$.class), false));
    // read and quit are built the same way from their own method handles, in cells 19 and 21. Both
    // have type (Object, ScriptObject, Object)Object, so each takes one script argument.
    bindRead(__scope__, new ScriptFunctionImpl("read", readFunctionHandle(), __scope__, source, 10350871295813L, jsConstructorHandle(), PropertyMap.newMap(JS$.class), false));
    bindQuit(__scope__, new ScriptFunctionImpl("quit", quitFunctionHandle(), __scope__, source, 13451837603397L, jsConstructorHandle(), PropertyMap.newMap(JS$.class), false));

    // The Object global is looked up separately for each property defined below. Each lookup has
    // its own call site (cells 22, 34, 40, 42, 44 and 47), but all of them use the merged scope as
    // receiver.
    Object $this_O_OOptions_O__gen0 = getObjectGlobal(__scope__);
    JS$Ovalue_Oenumerable $memberof_$OPTIONS = new JS$Ovalue_Oenumerable(optionsMap);
    // Reads Packages, then its com, oracle, nashorn and runtime members, then Context, and calls
    // getContext on that object with no arguments; the result becomes the $OPTIONS value. A
    // failure at any step of this chain is raised before the descriptor is used.
    $memberof_$OPTIONS.value = invokeGetContext(getContextClass(getRuntimePackage(getNashornPackage(getOraclePackage(getComPackage(getPackagesGlobal(__scope__)))))));
    // With enumerable set to false, $OPTIONS is left out of for-in enumeration once it is defined.
    $memberof_$OPTIONS.enumerable = false;
    // Goes through the defineProperty call site in cell 33 with four values: the Object global as
    // receiver, then $this, the name and the descriptor object.
    defineOptionsProperty($this_O_OOptions_O__gen0, $this, "$OPTIONS", $memberof_$OPTIONS);
    Object $this_O_OEnv_O__gen0 = getObjectGlobalForEnv(__scope__);
    JS$Ovalue_Oenumerable $memberof_$ENV = new JS$Ovalue_Oenumerable(envMap);

    // The $ENV value is built with JSAdapter. The global JSAdapter is fetched here and constructed
    // below with one argument, an object that carries a __get__ function.
    Object $this_O_OEnv_O_value_O_JSAdapter_O__gen0 = getJSAdapter(__scope__);

    JS$O__get__ $this_O_OEnv_O_value_O_gen0 = new JS$O__get__(getterMap);
    // The __get__ function wraps runScript$$$$function, so a property read routed to __get__
    // passes the property name as prop, and that name becomes the argument of
    // java.lang.System.getenv. getenv returns null for an unset name.
    $this_O_OEnv_O_value_O_gen0.__get__ = new ScriptFunctionImpl("$function", runScriptFunctionHandle(), __scope__, source, 7361573964869L, jsConstructorHandle(), PropertyMap.newMap(JS$.class), false);
    // newJSAdapter goes through a bootstrapNew call site, so JSAdapter is invoked as a constructor
    // with the __get__ object as its only argument.
    $memberof_$ENV.value = newJSAdapter($this_O_OEnv_O_value_O_JSAdapter_O__gen0, $this_O_OEnv_O_value_O_gen0);
    $memberof_$ENV.enumerable = false;
    defineEnvProperty($this_O_OEnv_O__gen0, $this, "$ENV", $memberof_$ENV);
    // The readLine, read and quit functions were already stored into the scope above. The
    // descriptors defined for these names on $this have no value slot and only set enumerable to
    // false.
    Object $this_O_OReadLine_O__gen0 = getObjectGlobalForReadLine(__scope__);
    JS$Oenumerable $memberof_readLine = new JS$Oenumerable(readLineMap);
    $memberof_readLine.enumerable = false;
    defineReadLineProperty($this_O_OReadLine_O__gen0, $this, "readLine", $memberof_readLine);
    Object $this_O_ORead_O__gen0 = getObjectGlobalForRead(__scope__);
    JS$Oenumerable $memberof_read = new JS$Oenumerable(readMap);
    $memberof_read.enumerable = false;
    defineReadProperty($this_O_ORead_O__gen0, $this, "read", $memberof_read);
    Object $this_O_OEcho_O__gen0 = getObjectGlobalForEcho(__scope__);
    JS$Ovalue_Oenumerable $memberof_echo = new JS$Ovalue_Oenumerable(echoMap);
    // echo receives the value the print global holds at this moment. Reassigning print later does
    // not change the value stored in echo.
    $memberof_echo.value = getPrintGlobal(__scope__);
    $memberof_echo.enumerable = false;
    defineEchoProperty($this_O_OEcho_O__gen0, $this, "echo", $memberof_echo);
    Object $this_O_OQuit_O__gen0 = getObjectGlobalForQuit(__scope__);
    JS$Oenumerable $memberof_quit = new JS$Oenumerable(quitMap);
    $memberof_quit.enumerable = false;
    // The quit descriptor is defined last, and the value of this defineProperty call is the only
    // value runScript returns.
    return defineQuitProperty($this_O_OQuit_O__gen0, $this, "quit", $memberof_quit);

}

/**
 * Body of the $ENV __get__ function. It walks java, lang and System through call sites 52, 51 and
 * 50, and calls getenv with prop through cell 49. $this is not used, and a prop such as "HOME"
 * yields that variable's value.
 */
public static Object runScript$$$$function(final Object $this, final ScriptObject __scope__, final Object prop) {
    return invokeGetenv(getSystemPackage(getLangPackage(getJavaGlobal(__scope__))), prop);
}

/** The BufferedReader over java.lang.System.in, built by the first readLine call. */
private static Object stdinReader;

/**
 * Returns one line read from java.lang.System.in. All calls share one BufferedReader, so a line
 * the reader has buffered is not lost to the next call.
 */
public static Object readLine(final Object $this, final ScriptObject __scope__) {
    // Builds the reader on first use: a java.io.BufferedReader over a java.io.InputStreamReader
    // over java.lang.System.in. Each class is reached by walking java and io, or java, lang and
    // System, through call sites of its own.
    if (stdinReader == null) {
        stdinReader = newBufferedReader(getBufferedReaderClass(getIoPackage(getJavaGlobalForReader(__scope__))), newInputStreamReader(getInputStreamReaderClass(getIoPackageForInput(getJavaGlobalForInput(__scope__))), getInPackage(getSystemPackageForIn(getLangPackageForSystem(getJavaGlobalForLang(__scope__))))));
    }
    // Calls readLine on the shared reader through the call site in cell 65, with no arguments. The
    // result is returned as is, so at end of input the script gets the null that
    // BufferedReader.readLine returns.
    return invokeReadLine(stdinReader);
}

/**
 * Accepts either a path string or a java.io.File, reads the whole file with readFully on the
 * runtime Source class, and returns a new java.lang.String built from the content.
 */
public static Object read(final Object $this, final ScriptObject __scope__, final Object file) {
    Undefined undefined = ScriptRuntime.UNDEFINED;
    Object fileObject = undefined;
    Object sourceClass = undefined;
    Object content = undefined;
    Object fileType = undefined;
    Object fileArgument;
    try {
        fileArgument = file;
    } catch (Throwable exception) {
        fileArgument = ScriptRuntime.UNDEFINED;
    }
    // Branches on the script typeof of the argument. The value "string" builds a new File from it;
    // otherwise the value must be an instance of java.io.File. Anything else, including undefined
    // or a number such as 42, throws a script TypeError.
    fileType = ScriptRuntime.TYPEOF(fileArgument);
    if (ScriptRuntime.EQ(fileType, "string")) {
        fileObject = newFile(getFileClassForNew(getIoPackageForFile(getJavaGlobalForFile(__scope__))), file);
    } else if (ScriptRuntime.INSTANCEOF(file, getFileClassForType(getIoPackageForType(getJavaGlobalForType(__scope__))))) {
        fileObject = file;
    } else {
        // ThrowException carries a TypeError object constructed from the global TypeError with the
        // given message, so script code can catch it like any other TypeError.
        throw new ThrowException(newTypeError(getTypeErrorGlobal(__scope__), "file name expected as the first argument"), "Scripting.js", 81, 8);
    }
    // Source is reached as Packages.com.oracle.nashorn.runtime.Source through call sites 80 down
    // to 75. These are separate from the cells runScript uses to reach Context.
    sourceClass = getSourceClass(getRuntimePackageForSource(getNashornPackageForSource(getOraclePackageForSource(getComPackageForSource(getPackagesGlobalForSource(__scope__))))));
    // readFully is called through cell 81 with Source as receiver and the File as its argument;
    // the call-site name selects the member and is used exactly as written.
    content = invokeReadFully(sourceClass, fileObject);

    // Builds new java.lang.String(content) through the bootstrapNew call site in cell 82, so the
    // result is whatever that constructor produces for the readFully result.
    return newString(getStringClass(getLangPackageForString(getJavaGlobalForString(__scope__))), content);
}

/**
 * Ends the process with a numeric status. An undefined argument means 0; any other value goes
 * through the script Number function first.
 */
public static Object quit(final Object $this, final ScriptObject __scope__, final Object retCode) {
    Object exitCode = retCode;
    // Compares the argument with the global undefined using ScriptRuntime.EQ. For an undefined
    // argument the code is 0, boxed by ScriptRuntime.toObject; for "3", Number("3") yields 3.
    exitCode = ScriptRuntime.EQ(exitCode, getUndefined(__scope__)) ? ScriptRuntime.toObject(0) : invokeNumber(__scope__, exitCode);
    // Calls exit on java.lang.System, reached by walking java, lang and System through cells 91,
    // 90 and 89, and invoked through cell 88 with the code as its only argument.
    invokeExit(getSystemPackageForExit(getLangPackageForExit(getJavaGlobalForExit(__scope__))), exitCode);
    // Reached only if the exit call returns instead of ending the process.
    return ScriptRuntime.UNDEFINED;
}

/**
 * Template for every handle helper below: read the slot, resolve on a miss, publish with
 * Linkage.keep, then return the result or rethrow through Linkage.get. This helper finds the
 * static G$quit getter of JS$OreadLine_Oread_Oquit with type (Object)Object.
 */
private static MethodHandle quitGetHandle() {
    Linkage linkage = Linkage.cells.get(0);
    // A null slot means nothing has been stored yet. Once the slot is filled, later calls skip the
    // lookup, whether the stored result is a handle or an error.
    if (linkage == null) {
        try {
            linkage = Linkage.keep(0, MethodHandles.lookup().findStatic(JS$OreadLine_Oread_Oquit.class, "G$quit", getterType()), null);
        } catch (ReflectiveOperationException exception) {
            // A NoSuchMethodException or IllegalAccessException from findStatic is converted to
            // the matching LinkageError and stored, so every later call throws that same error.
            linkage = Linkage.keep(0, null, Linkage.failure(exception));
        } catch (LinkageError error) {
            // A LinkageError raised while loading or linking the target class is stored unchanged.
            linkage = Linkage.keep(0, null, error);
        }
    }
    // Throws the stored error if resolution failed. Otherwise the cast succeeds, because this slot
    // only ever holds what findStatic returned.
    return (MethodHandle)linkage.get();
}

/**
 * Shape shared by the property getters and by every dynamic get or call site here that takes only
 * a receiver: one Object in, one Object out.
 */
private static MethodType getterType() {
    return MethodType.methodType(Object.class, Object.class);
}

private static MethodHandle quitSetHandle() {
    Linkage linkage = Linkage.cells.get(1);
    if (linkage == null) {
        try {
            linkage = Linkage.keep(1, MethodHandles.lookup().findStatic(JS$OreadLine_Oread_Oquit.class, "S$quit", setterType()), null);
        } catch (ReflectiveOperationException exception) {
            linkage = Linkage.keep(1, null, Linkage.failure(exception));
        } catch (LinkageError error) {
            linkage = Linkage.keep(1, null, error);
        }
    }
    return (MethodHandle)linkage.get();
}

/**
 * Shape of the property setters and of the dynamic set sites: a receiver and a value in, nothing
 * out. This is why the bind helpers call invokeExact as a statement.
 */
private static MethodType setterType() {
    return MethodType.methodType(void.class, Object.class, Object.class);
}

/**
 * Cells 2 and 3 hold the read accessors, and cells 4 and 5 hold the readLine accessors. Each pair
 * looks up G$ and S$ methods on the same class with getterType and setterType.
 */
private static MethodHandle readGetHandle() {
    Linkage linkage = Linkage.cells.get(2);
    if (linkage == null) {
        try {
            linkage = Linkage.keep(2, MethodHandles.lookup().findStatic(JS$OreadLine_Oread_Oquit.class, "G$read", getterType()), null);
        } catch (ReflectiveOperationException exception) {
            linkage = Linkage.keep(2, null, Linkage.failure(exception));
        } catch (LinkageError error) {
            linkage = Linkage.keep(2, null, error);
        }
    }
    return (MethodHandle)linkage.get();
}

private static MethodHandle readSetHandle() {
    Linkage linkage = Linkage.cells.get(3);
    if (linkage == null) {
        try {
            linkage = Linkage.keep(3, MethodHandles.lookup().findStatic(JS$OreadLine_Oread_Oquit.class, "S$read", setterType()), null);
        } catch (ReflectiveOperationException exception) {
            linkage = Linkage.keep(3, null, Linkage.failure(exception));
        } catch (LinkageError error) {
            linkage = Linkage.keep(3, null, error);
        }
    }
    return (MethodHandle)linkage.get();
}

private static MethodHandle readLineGetHandle() {
    Linkage linkage = Linkage.cells.get(4);
    if (linkage == null) {
        try {
            linkage = Linkage.keep(4, MethodHandles.lookup().findStatic(JS$OreadLine_Oread_Oquit.class, "G$readLine", getterType()), null);
        } catch (ReflectiveOperationException exception) {
            linkage = Linkage.keep(4, null, Linkage.failure(exception));
        } catch (LinkageError error) {
            linkage = Linkage.keep(4, null, error);
        }
    }
    return (MethodHandle)linkage.get();
}

private static MethodHandle readLineSetHandle() {
    Linkage linkage = Linkage.cells.get(5);
    if (linkage == null) {
        try {
            linkage = Linkage.keep(5, MethodHandles.lookup().findStatic(JS$OreadLine_Oread_Oquit.class, "S$readLine", setterType()), null);
        } catch (ReflectiveOperationException exception) {
            linkage = Linkage.keep(5, null, Linkage.failure(exception));
        } catch (LinkageError error) {
            linkage = Linkage.keep(5, null, error);
        }
    }
    return (MethodHandle)linkage.get();
}

/**
 * The value and enumerable accessors in cells 6 to 9 are resolved on JS$Ovalue_Oenumerable and
 * feed the $OPTIONS, $ENV and echo maps.
 */
private static MethodHandle enumerableOfValueGetHandle() {
    Linkage linkage = Linkage.cells.get(6);
    if (linkage == null) {
        try {
            linkage = Linkage.keep(6, MethodHandles.lookup().findStatic(JS$Ovalue_Oenumerable.class, "G$enumerable", getterType()), null);
        } catch (ReflectiveOperationException exception) {
            linkage = Linkage.keep(6, null, Linkage.failure(exception));
        } catch (LinkageError error) {
            linkage = Linkage.keep(6, null, error);
        }
    }
    return (MethodHandle)linkage.get();
}

private static MethodHandle enumerableOfValueSetHandle() {
    Linkage linkage = Linkage.cells.get(7);
    if (linkage == null) {
        try {
            linkage = Linkage.keep(7, MethodHandles.lookup().findStatic(JS$Ovalue_Oenumerable.class, "S$enumerable", setterType()), null);
        } catch (ReflectiveOperationException exception) {
            linkage = Linkage.keep(7, null, Linkage.failure(exception));
        } catch (LinkageError error) {
            linkage = Linkage.keep(7, null, error);
        }
    }
    return (MethodHandle)linkage.get();
}

private static MethodHandle valueGetHandle() {
    Linkage linkage = Linkage.cells.get(8);
    if (linkage == null) {
        try {
            linkage = Linkage.keep(8, MethodHandles.lookup().findStatic(JS$Ovalue_Oenumerable.class, "G$value", getterType()), null);
        } catch (ReflectiveOperationException exception) {
            linkage = Linkage.keep(8, null, Linkage.failure(exception));
        } catch (LinkageError error) {
            linkage = Linkage.keep(8, null, error);
        }
    }
    return (MethodHandle)linkage.get();
}

private static MethodHandle valueSetHandle() {
    Linkage linkage = Linkage.cells.get(9);
    if (linkage == null) {
        try {
            linkage = Linkage.keep(9, MethodHandles.lookup().findStatic(JS$Ovalue_Oenumerable.class, "S$value", setterType()), null);
        } catch (ReflectiveOperationException exception) {
            linkage = Linkage.keep(9, null, Linkage.failure(exception));
        } catch (LinkageError error) {
            linkage = Linkage.keep(9, null, error);
        }
    }
    return (MethodHandle)linkage.get();
}

/**
 * Accessors for the __get__ slot used by getterMap; the setter in cell 11 is resolved the same
 * way.
 */
private static MethodHandle getterGetHandle() {
    Linkage linkage = Linkage.cells.get(10);
    if (linkage == null) {
        try {
            linkage = Linkage.keep(10, MethodHandles.lookup().findStatic(JS$O__get__.class, "G$__get__", getterType()), null);
        } catch (ReflectiveOperationException exception) {
            linkage = Linkage.keep(10, null, Linkage.failure(exception));
        } catch (LinkageError error) {
            linkage = Linkage.keep(10, null, error);
        }
    }
    return (MethodHandle)linkage.get();
}

private static MethodHandle getterSetHandle() {
    Linkage linkage = Linkage.cells.get(11);
    if (linkage == null) {
        try {
            linkage = Linkage.keep(11, MethodHandles.lookup().findStatic(JS$O__get__.class, "S$__get__", setterType()), null);
        } catch (ReflectiveOperationException exception) {
            linkage = Linkage.keep(11, null, Linkage.failure(exception));
        } catch (LinkageError error) {
            linkage = Linkage.keep(11, null, error);
        }
    }
    return (MethodHandle)linkage.get();
}

/**
 * Enumerable accessors of JS$Oenumerable. They are kept apart from cells 6 and 7 because they are
 * static methods of a different class.
 */
private static MethodHandle enumerableGetHandle() {
    Linkage linkage = Linkage.cells.get(12);
    if (linkage == null) {
        try {
            linkage = Linkage.keep(12, MethodHandles.lookup().findStatic(JS$Oenumerable.class, "G$enumerable", getterType()), null);
        } catch (ReflectiveOperationException exception) {
            linkage = Linkage.keep(12, null, Linkage.failure(exception));
        } catch (LinkageError error) {
            linkage = Linkage.keep(12, null, error);
        }
    }
    return (MethodHandle)linkage.get();
}

private static MethodHandle enumerableSetHandle() {
    Linkage linkage = Linkage.cells.get(13);
    if (linkage == null) {
        try {
            linkage = Linkage.keep(13, MethodHandles.lookup().findStatic(JS$Oenumerable.class, "S$enumerable", setterType()), null);
        } catch (ReflectiveOperationException exception) {
            linkage = Linkage.keep(13, null, Linkage.failure(exception));
        } catch (LinkageError error) {
            linkage = Linkage.keep(13, null, error);
        }
    }
    return (MethodHandle)linkage.get();
}

/**
 * Template for the call-site helpers: the slot holds a CallSite built by Linkage.site, not a
 * method handle. Here the bootstrapSet bootstrap links a set of readLine, with self as receiver
 * and the given value.
 */
private static void bindReadLine(final Object self, final Object value) {
    Linkage linkage = Linkage.cells.get(14);
    if (linkage == null) {
        try {
            // Only LinkageError is caught, because Linkage.site already turns every other failure
            // into a BootstrapMethodError. If bootstrapSetHandle throws its own stored error, that
            // error is kept in cell 14 as well.
            linkage = Linkage.keep(14, Linkage.site(bootstrapSetHandle(), MethodHandles.lookup(), "readLine", setterType()), null);
        } catch (LinkageError error) {
            linkage = Linkage.keep(14, null, error);
        }
    }
    // getTarget is read on every call, so a change of target on the CallSite is followed.
    // invokeExact matches because site verified that the target type equals setterType, and any
    // exception from the target is rethrown unchanged through Linkage.pass.
    try {
        ((CallSite)linkage.get()).getTarget().invokeExact(self, value);
    } catch (Throwable throwable) {
        throw Linkage.pass(throwable);
    }
}

/**
 * Shared by all three bind helpers. The bootstrap handle is resolved once in cell 15 and reused to
 * link each of their set sites.
 */
private static MethodHandle bootstrapSetHandle() {
    Linkage linkage = Linkage.cells.get(15);
    if (linkage == null) {
        try {
            linkage = Linkage.keep(15, MethodHandles.lookup().findStatic(Linker.class, "bootstrapSet", bootstrapType()), null);
        } catch (ReflectiveOperationException exception) {
            linkage = Linkage.keep(15, null, Linkage.failure(exception));
        } catch (LinkageError error) {
            linkage = Linkage.keep(15, null, error);
        }
    }
    return (MethodHandle)linkage.get();
}

/**
 * The standard invokedynamic bootstrap shape, (Lookup, String, MethodType) returning CallSite.
 * findStatic requires Linker's bootstrap methods to match it exactly.
 */
private static MethodType bootstrapType() {
    return MethodType.methodType(CallSite.class, MethodHandles.Lookup.class, String.class, MethodType.class);
}

/**
 * Handle on this class's own readLine method. findStatic needs its exact signature, which
 * readLineType supplies.
 */
private static MethodHandle readLineFunctionHandle() {
    Linkage linkage = Linkage.cells.get(16);
    if (linkage == null) {
        try {
            linkage = Linkage.keep(16, MethodHandles.lookup().findStatic(Scripting.class, "readLine", readLineType()), null);
        } catch (ReflectiveOperationException exception) {
            linkage = Linkage.keep(16, null, Linkage.failure(exception));
        } catch (LinkageError error) {
            linkage = Linkage.keep(16, null, error);
        }
    }
    return (MethodHandle)linkage.get();
}

private static MethodType readLineType() {
    return MethodType.methodType(Object.class, Object.class, ScriptObject.class);
}

/**
 * Constructor handle of JS$ that takes a PropertyMap. It is passed to each ScriptFunctionImpl
 * built in runScript, so one resolution in cell 17 serves all four functions.
 */
private static MethodHandle jsConstructorHandle() {
    Linkage linkage = Linkage.cells.get(17);
    if (linkage == null) {
        try {
            linkage = Linkage.keep(17, MethodHandles.lookup().findConstructor(JS$.class, constructorType()), null);
        } catch (ReflectiveOperationException exception) {
            linkage = Linkage.keep(17, null, Linkage.failure(exception));
        } catch (LinkageError error) {
            linkage = Linkage.keep(17, null, error);
        }
    }
    return (MethodHandle)linkage.get();
}

private static MethodType constructorType() {
    return MethodType.methodType(void.class, PropertyMap.class);
}

/**
 * Same pattern as bindReadLine, linking a set of read in cell 18.
 */
private static void bindRead(final Object self, final Object value) {
    Linkage linkage = Linkage.cells.get(18);
    if (linkage == null) {
        try {
            linkage = Linkage.keep(18, Linkage.site(bootstrapSetHandle(), MethodHandles.lookup(), "read", setterType()), null);
        } catch (LinkageError error) {
            linkage = Linkage.keep(18, null, error);
        }
    }
    try {
        ((CallSite)linkage.get()).getTarget().invokeExact(self, value);
    } catch (Throwable throwable) {
        throw Linkage.pass(throwable);
    }
}

private static MethodHandle readFunctionHandle() {
    Linkage linkage = Linkage.cells.get(19);
    if (linkage == null) {
        try {
            linkage = Linkage.keep(19, MethodHandles.lookup().findStatic(Scripting.class, "read", functionType()), null);
        } catch (ReflectiveOperationException exception) {
            linkage = Linkage.keep(19, null, Linkage.failure(exception));
        } catch (LinkageError error) {
            linkage = Linkage.keep(19, null, error);
        }
    }
    return (MethodHandle)linkage.get();
}

/**
 * Shape of the functions that take one script argument: receiver, scope and argument. read, quit
 * and runScript$$$$function all match it.
 */
private static MethodType functionType() {
    return MethodType.methodType(Object.class, Object.class, ScriptObject.class, Object.class);
}

/**
 * Links a set of quit in cell 20; a failure there is stored and rethrown on every later call.
 */
private static void bindQuit(final Object self, final Object value) {
    Linkage linkage = Linkage.cells.get(20);
    if (linkage == null) {
        try {
            linkage = Linkage.keep(20, Linkage.site(bootstrapSetHandle(), MethodHandles.lookup(), "quit", setterType()), null);
        } catch (LinkageError error) {
            linkage = Linkage.keep(20, null, error);
        }
    }
    try {
        ((CallSite)linkage.get()).getTarget().invokeExact(self, value);
    } catch (Throwable throwable) {
        throw Linkage.pass(throwable);
    }
}

private static MethodHandle quitFunctionHandle() {
    Linkage linkage = Linkage.cells.get(21);
    if (linkage == null) {
        try {
            linkage = Linkage.keep(21, MethodHandles.lookup().findStatic(Scripting.class, "quit", functionType()), null);
        } catch (ReflectiveOperationException exception) {
            linkage = Linkage.keep(21, null, Linkage.failure(exception));
        } catch (LinkageError error) {
            linkage = Linkage.keep(21, null, error);
        }
    }
    return (MethodHandle)linkage.get();
}

/**
 * Template for global reads: bootstrapGetGlobal links a lookup of the named global, here Object,
 * with the scope as receiver. Several helpers read the same global through different cells, so
 * each use gets its own CallSite.
 */
private static Object getObjectGlobal(final Object self) {
    Linkage linkage = Linkage.cells.get(22);
    if (linkage == null) {
        try {
            linkage = Linkage.keep(22, Linkage.site(bootstrapGetGlobalHandle(), MethodHandles.lookup(), "Object", getterType()), null);
        } catch (LinkageError error) {
            linkage = Linkage.keep(22, null, error);
        }
    }
    try {
        return ((CallSite)linkage.get()).getTarget().invokeExact(self);
    } catch (Throwable throwable) {
        throw Linkage.pass(throwable);
    }
}

/**
 * Bootstrap for reads of global names. Every helper that fetches Object, Packages, JSAdapter,
 * print, java, TypeError or undefined shares it.
 */
private static MethodHandle bootstrapGetGlobalHandle() {
    Linkage linkage = Linkage.cells.get(23);
    if (linkage == null) {
        try {
            linkage = Linkage.keep(23, MethodHandles.lookup().findStatic(Linker.class, "bootstrapGetGlobal", bootstrapType()), null);
        } catch (ReflectiveOperationException exception) {
            linkage = Linkage.keep(23, null, Linkage.failure(exception));
        } catch (LinkageError error) {
            linkage = Linkage.keep(23, null, error);
        }
    }
    return (MethodHandle)linkage.get();
}

/**
 * A call site named getContext with getterType, so only the receiver is passed and the method is
 * called with no arguments.
 */
private static Object invokeGetContext(final Object self) {
    Linkage linkage = Linkage.cells.get(24);
    if (linkage == null) {
        try {
            linkage = Linkage.keep(24, Linkage.site(bootstrapCallHandle(), MethodHandles.lookup(), "getContext", getterType()), null);
        } catch (LinkageError error) {
            linkage = Linkage.keep(24, null, error);
        }
    }
    try {
        return ((CallSite)linkage.get()).getTarget().invokeExact(self);
    } catch (Throwable throwable) {
        throw Linkage.pass(throwable);
    }
}

/**
 * Bootstrap for method calls. The call-site name is the method name, and the type decides how many
 * arguments follow the receiver.
 */
private static MethodHandle bootstrapCallHandle() {
    Linkage linkage = Linkage.cells.get(25);
    if (linkage == null) {
        try {
            linkage = Linkage.keep(25, MethodHandles.lookup().findStatic(Linker.class, "bootstrapCall", bootstrapType()), null);
        } catch (ReflectiveOperationException exception) {
            linkage = Linkage.keep(25, null, Linkage.failure(exception));
        } catch (LinkageError error) {
            linkage = Linkage.keep(25, null, error);
        }
    }
    return (MethodHandle)linkage.get();
}

/**
 * bootstrapGet sites read a named member of their receiver; this one reads Context from the
 * runtime package object.
 */
private static Object getContextClass(final Object self) {
    Linkage linkage = Linkage.cells.get(26);
    if (linkage == null) {
        try {
            linkage = Linkage.keep(26, Linkage.site(bootstrapGetHandle(), MethodHandles.lookup(), "Context", getterType()), null);
        } catch (LinkageError error) {
            linkage = Linkage.keep(26, null, error);
        }
    }
    try {
        return ((CallSite)linkage.get()).getTarget().invokeExact(self);
    } catch (Throwable throwable) {
        throw Linkage.pass(throwable);
    }
}

/**
 * Bootstrap for member reads on an object, used for each step of the package walks.
 */
private static MethodHandle bootstrapGetHandle() {
    Linkage linkage = Linkage.cells.get(27);
    if (linkage == null) {
        try {
            linkage = Linkage.keep(27, MethodHandles.lookup().findStatic(Linker.class, "bootstrapGet", bootstrapType()), null);
        } catch (ReflectiveOperationException exception) {
            linkage = Linkage.keep(27, null, Linkage.failure(exception));
        } catch (LinkageError error) {
            linkage = Linkage.keep(27, null, error);
        }
    }
    return (MethodHandle)linkage.get();
}

/**
 * A step of the Packages.com.oracle.nashorn.runtime walk used for $OPTIONS; the walk for read uses
 * its own cells, 75 to 80.
 */
private static Object getRuntimePackage(final Object self) {
    Linkage linkage = Linkage.cells.get(28);
    if (linkage == null) {
        try {
            linkage = Linkage.keep(28, Linkage.site(bootstrapGetHandle(), MethodHandles.lookup(), "runtime", getterType()), null);
        } catch (LinkageError error) {
            linkage = Linkage.keep(28, null, error);
        }
    }
    try {
        return ((CallSite)linkage.get()).getTarget().invokeExact(self);
    } catch (Throwable throwable) {
        throw Linkage.pass(throwable);
    }
}

private static Object getNashornPackage(final Object self) {
    Linkage linkage = Linkage.cells.get(29);
    if (linkage == null) {
        try {
            linkage = Linkage.keep(29, Linkage.site(bootstrapGetHandle(), MethodHandles.lookup(), "nashorn", getterType()), null);
        } catch (LinkageError error) {
            linkage = Linkage.keep(29, null, error);
        }
    }
    try {
        return ((CallSite)linkage.get()).getTarget().invokeExact(self);
    } catch (Throwable throwable) {
        throw Linkage.pass(throwable);
    }
}

private static Object getOraclePackage(final Object self) {
    Linkage linkage = Linkage.cells.get(30);
    if (linkage == null) {
        try {
            linkage = Linkage.keep(30, Linkage.site(bootstrapGetHandle(), MethodHandles.lookup(), "oracle", getterType()), null);
        } catch (LinkageError error) {
            linkage = Linkage.keep(30, null, error);
        }
    }
    try {
        return ((CallSite)linkage.get()).getTarget().invokeExact(self);
    } catch (Throwable throwable) {
        throw Linkage.pass(throwable);
    }
}

private static Object getComPackage(final Object self) {
    Linkage linkage = Linkage.cells.get(31);
    if (linkage == null) {
        try {
            linkage = Linkage.keep(31, Linkage.site(bootstrapGetHandle(), MethodHandles.lookup(), "com", getterType()), null);
        } catch (LinkageError error) {
            linkage = Linkage.keep(31, null, error);
        }
    }
    try {
        return ((CallSite)linkage.get()).getTarget().invokeExact(self);
    } catch (Throwable throwable) {
        throw Linkage.pass(throwable);
    }
}

/**
 * Start of the $OPTIONS walk: the Packages global, read from the merged scope.
 */
private static Object getPackagesGlobal(final Object self) {
    Linkage linkage = Linkage.cells.get(32);
    if (linkage == null) {
        try {
            linkage = Linkage.keep(32, Linkage.site(bootstrapGetGlobalHandle(), MethodHandles.lookup(), "Packages", getterType()), null);
        } catch (LinkageError error) {
            linkage = Linkage.keep(32, null, error);
        }
    }
    try {
        return ((CallSite)linkage.get()).getTarget().invokeExact(self);
    } catch (Throwable throwable) {
        throw Linkage.pass(throwable);
    }
}

/**
 * Calls defineProperty with the Object global as receiver and $this, the name and the descriptor
 * as arguments, through cell 33. The other define helpers differ only in their cell.
 */
private static Object defineOptionsProperty(final Object self, final Object value, final Object name, final Object descriptor) {
    Linkage linkage = Linkage.cells.get(33);
    if (linkage == null) {
        try {
            linkage = Linkage.keep(33, Linkage.site(bootstrapCallHandle(), MethodHandles.lookup(), "defineProperty", defineType()), null);
        } catch (LinkageError error) {
            linkage = Linkage.keep(33, null, error);
        }
    }
    try {
        return ((CallSite)linkage.get()).getTarget().invokeExact(self, value, name, descriptor);
    } catch (Throwable throwable) {
        throw Linkage.pass(throwable);
    }
}

/**
 * A receiver plus three arguments, matching the four values that the define helpers pass.
 */
private static MethodType defineType() {
    return MethodType.methodType(Object.class, Object.class, Object.class, Object.class, Object.class);
}

private static Object getObjectGlobalForEnv(final Object self) {
    Linkage linkage = Linkage.cells.get(34);
    if (linkage == null) {
        try {
            linkage = Linkage.keep(34, Linkage.site(bootstrapGetGlobalHandle(), MethodHandles.lookup(), "Object", getterType()), null);
        } catch (LinkageError error) {
            linkage = Linkage.keep(34, null, error);
        }
    }
    try {
        return ((CallSite)linkage.get()).getTarget().invokeExact(self);
    } catch (Throwable throwable) {
        throw Linkage.pass(throwable);
    }
}

/**
 * Reads the JSAdapter global, which is constructed later to make the $ENV value.
 */
private static Object getJSAdapter(final Object self) {
    Linkage linkage = Linkage.cells.get(35);
    if (linkage == null) {
        try {
            linkage = Linkage.keep(35, Linkage.site(bootstrapGetGlobalHandle(), MethodHandles.lookup(), "JSAdapter", getterType()), null);
        } catch (LinkageError error) {
            linkage = Linkage.keep(35, null, error);
        }
    }
    try {
        return ((CallSite)linkage.get()).getTarget().invokeExact(self);
    } catch (Throwable throwable) {
        throw Linkage.pass(throwable);
    }
}

/**
 * Handle on runScript$$$$function, which runScript wraps as the $ENV __get__ function.
 */
private static MethodHandle runScriptFunctionHandle() {
    Linkage linkage = Linkage.cells.get(36);
    if (linkage == null) {
        try {
            linkage = Linkage.keep(36, MethodHandles.lookup().findStatic(Scripting.class, "runScript$$$$function", functionType()), null);
        } catch (ReflectiveOperationException exception) {
            linkage = Linkage.keep(36, null, Linkage.failure(exception));
        } catch (LinkageError error) {
            linkage = Linkage.keep(36, null, error);
        }
    }
    return (MethodHandle)linkage.get();
}

/**
 * Constructs JSAdapter with one argument through a bootstrapNew site; __callee__ is the
 * constructor being invoked.
 */
private static Object newJSAdapter(final Object __callee__, final Object methods) {
    Linkage linkage = Linkage.cells.get(37);
    if (linkage == null) {
        try {
            linkage = Linkage.keep(37, Linkage.site(bootstrapNewHandle(), MethodHandles.lookup(), "JSAdapter", binaryType()), null);
        } catch (LinkageError error) {
            linkage = Linkage.keep(37, null, error);
        }
    }
    try {
        return ((CallSite)linkage.get()).getTarget().invokeExact(__callee__, methods);
    } catch (Throwable throwable) {
        throw Linkage.pass(throwable);
    }
}

/**
 * Bootstrap for constructor calls, used for JSAdapter, BufferedReader, InputStreamReader, File,
 * TypeError and String.
 */
private static MethodHandle bootstrapNewHandle() {
    Linkage linkage = Linkage.cells.get(38);
    if (linkage == null) {
        try {
            linkage = Linkage.keep(38, MethodHandles.lookup().findStatic(Linker.class, "bootstrapNew", bootstrapType()), null);
        } catch (ReflectiveOperationException exception) {
            linkage = Linkage.keep(38, null, Linkage.failure(exception));
        } catch (LinkageError error) {
            linkage = Linkage.keep(38, null, error);
        }
    }
    return (MethodHandle)linkage.get();
}

/**
 * A receiver or callee plus one argument, returning Object. Calls and constructions that take a
 * single argument share this shape.
 */
private static MethodType binaryType() {
    return MethodType.methodType(Object.class, Object.class, Object.class);
}

private static Object defineEnvProperty(final Object self, final Object value, final Object name, final Object descriptor) {
    Linkage linkage = Linkage.cells.get(39);
    if (linkage == null) {
        try {
            linkage = Linkage.keep(39, Linkage.site(bootstrapCallHandle(), MethodHandles.lookup(), "defineProperty", defineType()), null);
        } catch (LinkageError error) {
            linkage = Linkage.keep(39, null, error);
        }
    }
    try {
        return ((CallSite)linkage.get()).getTarget().invokeExact(self, value, name, descriptor);
    } catch (Throwable throwable) {
        throw Linkage.pass(throwable);
    }
}

private static Object getObjectGlobalForReadLine(final Object self) {
    Linkage linkage = Linkage.cells.get(40);
    if (linkage == null) {
        try {
            linkage = Linkage.keep(40, Linkage.site(bootstrapGetGlobalHandle(), MethodHandles.lookup(), "Object", getterType()), null);
        } catch (LinkageError error) {
            linkage = Linkage.keep(40, null, error);
        }
    }
    try {
        return ((CallSite)linkage.get()).getTarget().invokeExact(self);
    } catch (Throwable throwable) {
        throw Linkage.pass(throwable);
    }
}

private static Object defineReadLineProperty(final Object self, final Object value, final Object name, final Object descriptor) {
    Linkage linkage = Linkage.cells.get(41);
    if (linkage == null) {
        try {
            linkage = Linkage.keep(41, Linkage.site(bootstrapCallHandle(), MethodHandles.lookup(), "defineProperty", defineType()), null);
        } catch (LinkageError error) {
            linkage = Linkage.keep(41, null, error);
        }
    }
    try {
        return ((CallSite)linkage.get()).getTarget().invokeExact(self, value, name, descriptor);
    } catch (Throwable throwable) {
        throw Linkage.pass(throwable);
    }
}

private static Object getObjectGlobalForRead(final Object self) {
    Linkage linkage = Linkage.cells.get(42);
    if (linkage == null) {
        try {
            linkage = Linkage.keep(42, Linkage.site(bootstrapGetGlobalHandle(), MethodHandles.lookup(), "Object", getterType()), null);
        } catch (LinkageError error) {
            linkage = Linkage.keep(42, null, error);
        }
    }
    try {
        return ((CallSite)linkage.get()).getTarget().invokeExact(self);
    } catch (Throwable throwable) {
        throw Linkage.pass(throwable);
    }
}

private static Object defineReadProperty(final Object self, final Object value, final Object name, final Object descriptor) {
    Linkage linkage = Linkage.cells.get(43);
    if (linkage == null) {
        try {
            linkage = Linkage.keep(43, Linkage.site(bootstrapCallHandle(), MethodHandles.lookup(), "defineProperty", defineType()), null);
        } catch (LinkageError error) {
            linkage = Linkage.keep(43, null, error);
        }
    }
    try {
        return ((CallSite)linkage.get()).getTarget().invokeExact(self, value, name, descriptor);
    } catch (Throwable throwable) {
        throw Linkage.pass(throwable);
    }
}

private static Object getObjectGlobalForEcho(final Object self) {
    Linkage linkage = Linkage.cells.get(44);
    if (linkage == null) {
        try {
            linkage = Linkage.keep(44, Linkage.site(bootstrapGetGlobalHandle(), MethodHandles.lookup(), "Object", getterType()), null);
        } catch (LinkageError error) {
            linkage = Linkage.keep(44, null, error);
        }
    }
    try {
        return ((CallSite)linkage.get()).getTarget().invokeExact(self);
    } catch (Throwable throwable) {
        throw Linkage.pass(throwable);
    }
}

/**
 * Reads the print global once per runScript call; the value read here becomes echo.
 */
private static Object getPrintGlobal(final Object self) {
    Linkage linkage = Linkage.cells.get(45);
    if (linkage == null) {
        try {
            linkage = Linkage.keep(45, Linkage.site(bootstrapGetGlobalHandle(), MethodHandles.lookup(), "print", getterType()), null);
        } catch (LinkageError error) {
            linkage = Linkage.keep(45, null, error);
        }
    }
    try {
        return ((CallSite)linkage.get()).getTarget().invokeExact(self);
    } catch (Throwable throwable) {
        throw Linkage.pass(throwable);
    }
}

private static Object defineEchoProperty(final Object self, final Object value, final Object name, final Object descriptor) {
    Linkage linkage = Linkage.cells.get(46);
    if (linkage == null) {
        try {
            linkage = Linkage.keep(46, Linkage.site(bootstrapCallHandle(), MethodHandles.lookup(), "defineProperty", defineType()), null);
        } catch (LinkageError error) {
            linkage = Linkage.keep(46, null, error);
        }
    }
    try {
        return ((CallSite)linkage.get()).getTarget().invokeExact(self, value, name, descriptor);
    } catch (Throwable throwable) {
        throw Linkage.pass(throwable);
    }
}

private static Object getObjectGlobalForQuit(final Object self) {
    Linkage linkage = Linkage.cells.get(47);
    if (linkage == null) {
        try {
            linkage = Linkage.keep(47, Linkage.site(bootstrapGetGlobalHandle(), MethodHandles.lookup(), "Object", getterType()), null);
        } catch (LinkageError error) {
            linkage = Linkage.keep(47, null, error);
        }
    }
    try {
        return ((CallSite)linkage.get()).getTarget().invokeExact(self);
    } catch (Throwable throwable) {
        throw Linkage.pass(throwable);
    }
}

private static Object defineQuitProperty(final Object self, final Object value, final Object name, final Object descriptor) {
    Linkage linkage = Linkage.cells.get(48);
    if (linkage == null) {
        try {
            linkage = Linkage.keep(48, Linkage.site(bootstrapCallHandle(), MethodHandles.lookup(), "defineProperty", defineType()), null);
        } catch (LinkageError error) {
            linkage = Linkage.keep(48, null, error);
        }
    }
    try {
        return ((CallSite)linkage.get()).getTarget().invokeExact(self, value, name, descriptor);
    } catch (Throwable throwable) {
        throw Linkage.pass(throwable);
    }
}

/**
 * Calls getenv with one argument on the System object. The key is whatever property name reached
 * __get__.
 */
private static Object invokeGetenv(final Object self, final Object mapping) {
    Linkage linkage = Linkage.cells.get(49);
    if (linkage == null) {
        try {
            linkage = Linkage.keep(49, Linkage.site(bootstrapCallHandle(), MethodHandles.lookup(), "getenv", binaryType()), null);
        } catch (LinkageError error) {
            linkage = Linkage.keep(49, null, error);
        }
    }
    try {
        return ((CallSite)linkage.get()).getTarget().invokeExact(self, mapping);
    } catch (Throwable throwable) {
        throw Linkage.pass(throwable);
    }
}

private static Object getSystemPackage(final Object self) {
    Linkage linkage = Linkage.cells.get(50);
    if (linkage == null) {
        try {
            linkage = Linkage.keep(50, Linkage.site(bootstrapGetHandle(), MethodHandles.lookup(), "System", getterType()), null);
        } catch (LinkageError error) {
            linkage = Linkage.keep(50, null, error);
        }
    }
    try {
        return ((CallSite)linkage.get()).getTarget().invokeExact(self);
    } catch (Throwable throwable) {
        throw Linkage.pass(throwable);
    }
}

private static Object getLangPackage(final Object self) {
    Linkage linkage = Linkage.cells.get(51);
    if (linkage == null) {
        try {
            linkage = Linkage.keep(51, Linkage.site(bootstrapGetHandle(), MethodHandles.lookup(), "lang", getterType()), null);
        } catch (LinkageError error) {
            linkage = Linkage.keep(51, null, error);
        }
    }
    try {
        return ((CallSite)linkage.get()).getTarget().invokeExact(self);
    } catch (Throwable throwable) {
        throw Linkage.pass(throwable);
    }
}

/**
 * The java global for the getenv walk. readLine, read and quit each read java again through cells
 * of their own.
 */
private static Object getJavaGlobal(final Object self) {
    Linkage linkage = Linkage.cells.get(52);
    if (linkage == null) {
        try {
            linkage = Linkage.keep(52, Linkage.site(bootstrapGetGlobalHandle(), MethodHandles.lookup(), "java", getterType()), null);
        } catch (LinkageError error) {
            linkage = Linkage.keep(52, null, error);
        }
    }
    try {
        return ((CallSite)linkage.get()).getTarget().invokeExact(self);
    } catch (Throwable throwable) {
        throw Linkage.pass(throwable);
    }
}

/**
 * new BufferedReader(reader) through a constructor site; this builds the single stdin reader.
 */
private static Object newBufferedReader(final Object __callee__, final Object reader) {
    Linkage linkage = Linkage.cells.get(53);
    if (linkage == null) {
        try {
            linkage = Linkage.keep(53, Linkage.site(bootstrapNewHandle(), MethodHandles.lookup(), "BufferedReader", binaryType()), null);
        } catch (LinkageError error) {
            linkage = Linkage.keep(53, null, error);
        }
    }
    try {
        return ((CallSite)linkage.get()).getTarget().invokeExact(__callee__, reader);
    } catch (Throwable throwable) {
        throw Linkage.pass(throwable);
    }
}

private static Object getBufferedReaderClass(final Object self) {
    Linkage linkage = Linkage.cells.get(54);
    if (linkage == null) {
        try {
            linkage = Linkage.keep(54, Linkage.site(bootstrapGetHandle(), MethodHandles.lookup(), "BufferedReader", getterType()), null);
        } catch (LinkageError error) {
            linkage = Linkage.keep(54, null, error);
        }
    }
    try {
        return ((CallSite)linkage.get()).getTarget().invokeExact(self);
    } catch (Throwable throwable) {
        throw Linkage.pass(throwable);
    }
}

private static Object getIoPackage(final Object self) {
    Linkage linkage = Linkage.cells.get(55);
    if (linkage == null) {
        try {
            linkage = Linkage.keep(55, Linkage.site(bootstrapGetHandle(), MethodHandles.lookup(), "io", getterType()), null);
        } catch (LinkageError error) {
            linkage = Linkage.keep(55, null, error);
        }
    }
    try {
        return ((CallSite)linkage.get()).getTarget().invokeExact(self);
    } catch (Throwable throwable) {
        throw Linkage.pass(throwable);
    }
}

private static Object getJavaGlobalForReader(final Object self) {
    Linkage linkage = Linkage.cells.get(56);
    if (linkage == null) {
        try {
            linkage = Linkage.keep(56, Linkage.site(bootstrapGetGlobalHandle(), MethodHandles.lookup(), "java", getterType()), null);
        } catch (LinkageError error) {
            linkage = Linkage.keep(56, null, error);
        }
    }
    try {
        return ((CallSite)linkage.get()).getTarget().invokeExact(self);
    } catch (Throwable throwable) {
        throw Linkage.pass(throwable);
    }
}

/**
 * new InputStreamReader over the value read as System.in.
 */
private static Object newInputStreamReader(final Object __callee__, final Object inputStream) {
    Linkage linkage = Linkage.cells.get(57);
    if (linkage == null) {
        try {
            linkage = Linkage.keep(57, Linkage.site(bootstrapNewHandle(), MethodHandles.lookup(), "InputStreamReader", binaryType()), null);
        } catch (LinkageError error) {
            linkage = Linkage.keep(57, null, error);
        }
    }
    try {
        return ((CallSite)linkage.get()).getTarget().invokeExact(__callee__, inputStream);
    } catch (Throwable throwable) {
        throw Linkage.pass(throwable);
    }
}

private static Object getInputStreamReaderClass(final Object self) {
    Linkage linkage = Linkage.cells.get(58);
    if (linkage == null) {
        try {
            linkage = Linkage.keep(58, Linkage.site(bootstrapGetHandle(), MethodHandles.lookup(), "InputStreamReader", getterType()), null);
        } catch (LinkageError error) {
            linkage = Linkage.keep(58, null, error);
        }
    }
    try {
        return ((CallSite)linkage.get()).getTarget().invokeExact(self);
    } catch (Throwable throwable) {
        throw Linkage.pass(throwable);
    }
}

private static Object getIoPackageForInput(final Object self) {
    Linkage linkage = Linkage.cells.get(59);
    if (linkage == null) {
        try {
            linkage = Linkage.keep(59, Linkage.site(bootstrapGetHandle(), MethodHandles.lookup(), "io", getterType()), null);
        } catch (LinkageError error) {
            linkage = Linkage.keep(59, null, error);
        }
    }
    try {
        return ((CallSite)linkage.get()).getTarget().invokeExact(self);
    } catch (Throwable throwable) {
        throw Linkage.pass(throwable);
    }
}

private static Object getJavaGlobalForInput(final Object self) {
    Linkage linkage = Linkage.cells.get(60);
    if (linkage == null) {
        try {
            linkage = Linkage.keep(60, Linkage.site(bootstrapGetGlobalHandle(), MethodHandles.lookup(), "java", getterType()), null);
        } catch (LinkageError error) {
            linkage = Linkage.keep(60, null, error);
        }
    }
    try {
        return ((CallSite)linkage.get()).getTarget().invokeExact(self);
    } catch (Throwable throwable) {
        throw Linkage.pass(throwable);
    }
}

/**
 * Reads the in member of the System object, which gives the stream that the reader wraps.
 */
private static Object getInPackage(final Object self) {
    Linkage linkage = Linkage.cells.get(61);
    if (linkage == null) {
        try {
            linkage = Linkage.keep(61, Linkage.site(bootstrapGetHandle(), MethodHandles.lookup(), "in", getterType()), null);
        } catch (LinkageError error) {
            linkage = Linkage.keep(61, null, error);
        }
    }
    try {
        return ((CallSite)linkage.get()).getTarget().invokeExact(self);
    } catch (Throwable throwable) {
        throw Linkage.pass(throwable);
    }
}

private static Object getSystemPackageForIn(final Object self) {
    Linkage linkage = Linkage.cells.get(62);
    if (linkage == null) {
        try {
            linkage = Linkage.keep(62, Linkage.site(bootstrapGetHandle(), MethodHandles.lookup(), "System", getterType()), null);
        } catch (LinkageError error) {
            linkage = Linkage.keep(62, null, error);
        }
    }
    try {
        return ((CallSite)linkage.get()).getTarget().invokeExact(self);
    } catch (Throwable throwable) {
        throw Linkage.pass(throwable);
    }
}

private static Object getLangPackageForSystem(final Object self) {
    Linkage linkage = Linkage.cells.get(63);
    if (linkage == null) {
        try {
            linkage = Linkage.keep(63, Linkage.site(bootstrapGetHandle(), MethodHandles.lookup(), "lang", getterType()), null);
        } catch (LinkageError error) {
            linkage = Linkage.keep(63, null, error);
        }
    }
    try {
        return ((CallSite)linkage.get()).getTarget().invokeExact(self);
    } catch (Throwable throwable) {
        throw Linkage.pass(throwable);
    }
}

private static Object getJavaGlobalForLang(final Object self) {
    Linkage linkage = Linkage.cells.get(64);
    if (linkage == null) {
        try {
            linkage = Linkage.keep(64, Linkage.site(bootstrapGetGlobalHandle(), MethodHandles.lookup(), "java", getterType()), null);
        } catch (LinkageError error) {
            linkage = Linkage.keep(64, null, error);
        }
    }
    try {
        return ((CallSite)linkage.get()).getTarget().invokeExact(self);
    } catch (Throwable throwable) {
        throw Linkage.pass(throwable);
    }
}

/**
 * Calls readLine with no arguments on the shared reader, so each call takes the next line.
 */
private static Object invokeReadLine(final Object self) {
    Linkage linkage = Linkage.cells.get(65);
    if (linkage == null) {
        try {
            linkage = Linkage.keep(65, Linkage.site(bootstrapCallHandle(), MethodHandles.lookup(), "readLine", getterType()), null);
        } catch (LinkageError error) {
            linkage = Linkage.keep(65, null, error);
        }
    }
    try {
        return ((CallSite)linkage.get()).getTarget().invokeExact(self);
    } catch (Throwable throwable) {
        throw Linkage.pass(throwable);
    }
}

/**
 * new File(path) for a string argument passed to read.
 */
private static Object newFile(final Object __callee__, final Object path) {
    Linkage linkage = Linkage.cells.get(66);
    if (linkage == null) {
        try {
            linkage = Linkage.keep(66, Linkage.site(bootstrapNewHandle(), MethodHandles.lookup(), "File", binaryType()), null);
        } catch (LinkageError error) {
            linkage = Linkage.keep(66, null, error);
        }
    }
    try {
        return ((CallSite)linkage.get()).getTarget().invokeExact(__callee__, path);
    } catch (Throwable throwable) {
        throw Linkage.pass(throwable);
    }
}

private static Object getFileClassForNew(final Object self) {
    Linkage linkage = Linkage.cells.get(67);
    if (linkage == null) {
        try {
            linkage = Linkage.keep(67, Linkage.site(bootstrapGetHandle(), MethodHandles.lookup(), "File", getterType()), null);
        } catch (LinkageError error) {
            linkage = Linkage.keep(67, null, error);
        }
    }
    try {
        return ((CallSite)linkage.get()).getTarget().invokeExact(self);
    } catch (Throwable throwable) {
        throw Linkage.pass(throwable);
    }
}

private static Object getIoPackageForFile(final Object self) {
    Linkage linkage = Linkage.cells.get(68);
    if (linkage == null) {
        try {
            linkage = Linkage.keep(68, Linkage.site(bootstrapGetHandle(), MethodHandles.lookup(), "io", getterType()), null);
        } catch (LinkageError error) {
            linkage = Linkage.keep(68, null, error);
        }
    }
    try {
        return ((CallSite)linkage.get()).getTarget().invokeExact(self);
    } catch (Throwable throwable) {
        throw Linkage.pass(throwable);
    }
}

private static Object getJavaGlobalForFile(final Object self) {
    Linkage linkage = Linkage.cells.get(69);
    if (linkage == null) {
        try {
            linkage = Linkage.keep(69, Linkage.site(bootstrapGetGlobalHandle(), MethodHandles.lookup(), "java", getterType()), null);
        } catch (LinkageError error) {
            linkage = Linkage.keep(69, null, error);
        }
    }
    try {
        return ((CallSite)linkage.get()).getTarget().invokeExact(self);
    } catch (Throwable throwable) {
        throw Linkage.pass(throwable);
    }
}

/**
 * Reads the File class again, this time as the right-hand side of the instanceof test in read.
 */
private static Object getFileClassForType(final Object self) {
    Linkage linkage = Linkage.cells.get(70);
    if (linkage == null) {
        try {
            linkage = Linkage.keep(70, Linkage.site(bootstrapGetHandle(), MethodHandles.lookup(), "File", getterType()), null);
        } catch (LinkageError error) {
            linkage = Linkage.keep(70, null, error);
        }
    }
    try {
        return ((CallSite)linkage.get()).getTarget().invokeExact(self);
    } catch (Throwable throwable) {
        throw Linkage.pass(throwable);
    }
}

private static Object getIoPackageForType(final Object self) {
    Linkage linkage = Linkage.cells.get(71);
    if (linkage == null) {
        try {
            linkage = Linkage.keep(71, Linkage.site(bootstrapGetHandle(), MethodHandles.lookup(), "io", getterType()), null);
        } catch (LinkageError error) {
            linkage = Linkage.keep(71, null, error);
        }
    }
    try {
        return ((CallSite)linkage.get()).getTarget().invokeExact(self);
    } catch (Throwable throwable) {
        throw Linkage.pass(throwable);
    }
}

private static Object getJavaGlobalForType(final Object self) {
    Linkage linkage = Linkage.cells.get(72);
    if (linkage == null) {
        try {
            linkage = Linkage.keep(72, Linkage.site(bootstrapGetGlobalHandle(), MethodHandles.lookup(), "java", getterType()), null);
        } catch (LinkageError error) {
            linkage = Linkage.keep(72, null, error);
        }
    }
    try {
        return ((CallSite)linkage.get()).getTarget().invokeExact(self);
    } catch (Throwable throwable) {
        throw Linkage.pass(throwable);
    }
}

/**
 * Builds the TypeError that read throws for an argument that is neither a string nor a File.
 */
private static Object newTypeError(final Object __callee__, final Object message) {
    Linkage linkage = Linkage.cells.get(73);
    if (linkage == null) {
        try {
            linkage = Linkage.keep(73, Linkage.site(bootstrapNewHandle(), MethodHandles.lookup(), "TypeError", binaryType()), null);
        } catch (LinkageError error) {
            linkage = Linkage.keep(73, null, error);
        }
    }
    try {
        return ((CallSite)linkage.get()).getTarget().invokeExact(__callee__, message);
    } catch (Throwable throwable) {
        throw Linkage.pass(throwable);
    }
}

private static Object getTypeErrorGlobal(final Object self) {
    Linkage linkage = Linkage.cells.get(74);
    if (linkage == null) {
        try {
            linkage = Linkage.keep(74, Linkage.site(bootstrapGetGlobalHandle(), MethodHandles.lookup(), "TypeError", getterType()), null);
        } catch (LinkageError error) {
            linkage = Linkage.keep(74, null, error);
        }
    }
    try {
        return ((CallSite)linkage.get()).getTarget().invokeExact(self);
    } catch (Throwable throwable) {
        throw Linkage.pass(throwable);
    }
}

/**
 * Member read of Source on the runtime package object, used by read.
 */
private static Object getSourceClass(final Object self) {
    Linkage linkage = Linkage.cells.get(75);
    if (linkage == null) {
        try {
            linkage = Linkage.keep(75, Linkage.site(bootstrapGetHandle(), MethodHandles.lookup(), "Source", getterType()), null);
        } catch (LinkageError error) {
            linkage = Linkage.keep(75, null, error);
        }
    }
    try {
        return ((CallSite)linkage.get()).getTarget().invokeExact(self);
    } catch (Throwable throwable) {
        throw Linkage.pass(throwable);
    }
}

private static Object getRuntimePackageForSource(final Object self) {
    Linkage linkage = Linkage.cells.get(76);
    if (linkage == null) {
        try {
            linkage = Linkage.keep(76, Linkage.site(bootstrapGetHandle(), MethodHandles.lookup(), "runtime", getterType()), null);
        } catch (LinkageError error) {
            linkage = Linkage.keep(76, null, error);
        }
    }
    try {
        return ((CallSite)linkage.get()).getTarget().invokeExact(self);
    } catch (Throwable throwable) {
        throw Linkage.pass(throwable);
    }
}

private static Object getNashornPackageForSource(final Object self) {
    Linkage linkage = Linkage.cells.get(77);
    if (linkage == null) {
        try {
            linkage = Linkage.keep(77, Linkage.site(bootstrapGetHandle(), MethodHandles.lookup(), "nashorn", getterType()), null);
        } catch (LinkageError error) {
            linkage = Linkage.keep(77, null, error);
        }
    }
    try {
        return ((CallSite)linkage.get()).getTarget().invokeExact(self);
    } catch (Throwable throwable) {
        throw Linkage.pass(throwable);
    }
}

private static Object getOraclePackageForSource(final Object self) {
    Linkage linkage = Linkage.cells.get(78);
    if (linkage == null) {
        try {
            linkage = Linkage.keep(78, Linkage.site(bootstrapGetHandle(), MethodHandles.lookup(), "oracle", getterType()), null);
        } catch (LinkageError error) {
            linkage = Linkage.keep(78, null, error);
        }
    }
    try {
        return ((CallSite)linkage.get()).getTarget().invokeExact(self);
    } catch (Throwable throwable) {
        throw Linkage.pass(throwable);
    }
}

private static Object getComPackageForSource(final Object self) {
    Linkage linkage = Linkage.cells.get(79);
    if (linkage == null) {
        try {
            linkage = Linkage.keep(79, Linkage.site(bootstrapGetHandle(), MethodHandles.lookup(), "com", getterType()), null);
        } catch (LinkageError error) {
            linkage = Linkage.keep(79, null, error);
        }
    }
    try {
        return ((CallSite)linkage.get()).getTarget().invokeExact(self);
    } catch (Throwable throwable) {
        throw Linkage.pass(throwable);
    }
}

private static Object getPackagesGlobalForSource(final Object self) {
    Linkage linkage = Linkage.cells.get(80);
    if (linkage == null) {
        try {
            linkage = Linkage.keep(80, Linkage.site(bootstrapGetGlobalHandle(), MethodHandles.lookup(), "Packages", getterType()), null);
        } catch (LinkageError error) {
            linkage = Linkage.keep(80, null, error);
        }
    }
    try {
        return ((CallSite)linkage.get()).getTarget().invokeExact(self);
    } catch (Throwable throwable) {
        throw Linkage.pass(throwable);
    }
}

/**
 * The call-site name is passed to bootstrapCall exactly as written; FileInstance is the File being
 * read.
 */
private static Object invokeReadFully(final Object self, final Object FileInstance) {
    Linkage linkage = Linkage.cells.get(81);
    if (linkage == null) {
        try {
            linkage = Linkage.keep(81, Linkage.site(bootstrapCallHandle(), MethodHandles.lookup(), "readFully\u03BC0028java\u03BC002Eio\u03BC002EFile\u03BC0029", binaryType()), null);
        } catch (LinkageError error) {
            linkage = Linkage.keep(81, null, error);
        }
    }
    try {
        return ((CallSite)linkage.get()).getTarget().invokeExact(self, FileInstance);
    } catch (Throwable throwable) {
        throw Linkage.pass(throwable);
    }
}

/**
 * new String(source) applied to the result of readFully. Inside this method the parameter shadows
 * the static source field.
 */
private static Object newString(final Object __callee__, final Object source) {
    Linkage linkage = Linkage.cells.get(82);
    if (linkage == null) {
        try {
            linkage = Linkage.keep(82, Linkage.site(bootstrapNewHandle(), MethodHandles.lookup(), "String", binaryType()), null);
        } catch (LinkageError error) {
            linkage = Linkage.keep(82, null, error);
        }
    }
    try {
        return ((CallSite)linkage.get()).getTarget().invokeExact(__callee__, source);
    } catch (Throwable throwable) {
        throw Linkage.pass(throwable);
    }
}

private static Object getStringClass(final Object self) {
    Linkage linkage = Linkage.cells.get(83);
    if (linkage == null) {
        try {
            linkage = Linkage.keep(83, Linkage.site(bootstrapGetHandle(), MethodHandles.lookup(), "String", getterType()), null);
        } catch (LinkageError error) {
            linkage = Linkage.keep(83, null, error);
        }
    }
    try {
        return ((CallSite)linkage.get()).getTarget().invokeExact(self);
    } catch (Throwable throwable) {
        throw Linkage.pass(throwable);
    }
}

private static Object getLangPackageForString(final Object self) {
    Linkage linkage = Linkage.cells.get(84);
    if (linkage == null) {
        try {
            linkage = Linkage.keep(84, Linkage.site(bootstrapGetHandle(), MethodHandles.lookup(), "lang", getterType()), null);
        } catch (LinkageError error) {
            linkage = Linkage.keep(84, null, error);
        }
    }
    try {
        return ((CallSite)linkage.get()).getTarget().invokeExact(self);
    } catch (Throwable throwable) {
        throw Linkage.pass(throwable);
    }
}

private static Object getJavaGlobalForString(final Object self) {
    Linkage linkage = Linkage.cells.get(85);
    if (linkage == null) {
        try {
            linkage = Linkage.keep(85, Linkage.site(bootstrapGetGlobalHandle(), MethodHandles.lookup(), "java", getterType()), null);
        } catch (LinkageError error) {
            linkage = Linkage.keep(85, null, error);
        }
    }
    try {
        return ((CallSite)linkage.get()).getTarget().invokeExact(self);
    } catch (Throwable throwable) {
        throw Linkage.pass(throwable);
    }
}

/**
 * Reads the undefined global that quit compares its argument with.
 */
private static Object getUndefined(final Object self) {
    Linkage linkage = Linkage.cells.get(86);
    if (linkage == null) {
        try {
            linkage = Linkage.keep(86, Linkage.site(bootstrapGetGlobalHandle(), MethodHandles.lookup(), "undefined", getterType()), null);
        } catch (LinkageError error) {
            linkage = Linkage.keep(86, null, error);
        }
    }
    try {
        return ((CallSite)linkage.get()).getTarget().invokeExact(self);
    } catch (Throwable throwable) {
        throw Linkage.pass(throwable);
    }
}

/**
 * Calls Number with the scope as receiver and the exit code as argument; this is the conversion
 * quit applies to any value that is not undefined.
 */
private static Object invokeNumber(final Object self, final Object convertToNumber) {
    Linkage linkage = Linkage.cells.get(87);
    if (linkage == null) {
        try {
            linkage = Linkage.keep(87, Linkage.site(bootstrapCallHandle(), MethodHandles.lookup(), "Number", binaryType()), null);
        } catch (LinkageError error) {
            linkage = Linkage.keep(87, null, error);
        }
    }
    try {
        return ((CallSite)linkage.get()).getTarget().invokeExact(self, convertToNumber);
    } catch (Throwable throwable) {
        throw Linkage.pass(throwable);
    }
}

/**
 * Calls exit on the System object with the converted code.
 */
private static Object invokeExit(final Object self, final Object code) {
    Linkage linkage = Linkage.cells.get(88);
    if (linkage == null) {
        try {
            linkage = Linkage.keep(88, Linkage.site(bootstrapCallHandle(), MethodHandles.lookup(), "exit", binaryType()), null);
        } catch (LinkageError error) {
            linkage = Linkage.keep(88, null, error);
        }
    }
    try {
        return ((CallSite)linkage.get()).getTarget().invokeExact(self, code);
    } catch (Throwable throwable) {
        throw Linkage.pass(throwable);
    }
}

private static Object getSystemPackageForExit(final Object self) {
    Linkage linkage = Linkage.cells.get(89);
    if (linkage == null) {
        try {
            linkage = Linkage.keep(89, Linkage.site(bootstrapGetHandle(), MethodHandles.lookup(), "System", getterType()), null);
        } catch (LinkageError error) {
            linkage = Linkage.keep(89, null, error);
        }
    }
    try {
        return ((CallSite)linkage.get()).getTarget().invokeExact(self);
    } catch (Throwable throwable) {
        throw Linkage.pass(throwable);
    }
}

private static Object getLangPackageForExit(final Object self) {
    Linkage linkage = Linkage.cells.get(90);
    if (linkage == null) {
        try {
            linkage = Linkage.keep(90, Linkage.site(bootstrapGetHandle(), MethodHandles.lookup(), "lang", getterType()), null);
        } catch (LinkageError error) {
            linkage = Linkage.keep(90, null, error);
        }
    }
    try {
        return ((CallSite)linkage.get()).getTarget().invokeExact(self);
    } catch (Throwable throwable) {
        throw Linkage.pass(throwable);
    }
}

/**
 * Head of the java.lang.System walk for quit. Cells 89 to 91 are used only by quit.
 */
private static Object getJavaGlobalForExit(final Object self) {
    Linkage linkage = Linkage.cells.get(91);
    if (linkage == null) {
        try {
            linkage = Linkage.keep(91, Linkage.site(bootstrapGetGlobalHandle(), MethodHandles.lookup(), "java", getterType()), null);
        } catch (LinkageError error) {
            linkage = Linkage.keep(91, null, error);
        }
    }
    try {
        return ((CallSite)linkage.get()).getTarget().invokeExact(self);
    } catch (Throwable throwable) {
        throw Linkage.pass(throwable);
    }
}

}
