/*
 * Sets up script-level helpers for reaching Java from scripts. runScript installs importClass,
 * JavaImporter and JavaArray as functions on a new scope object, then defines non-enumerable java,
 * javax, org, edu and com properties on self that hold the matching members of the global Packages
 * object. importClass stores a class on its receiver under the class's simple name. JavaImporter
 * returns an object whose __noSuchProperty__ function looks names up in the imports it was given,
 * and JavaArray creates a Java array through the global java.lang.reflect.Array. Every dynamic
 * operation goes through a private helper that links its own CallSite or MethodHandle once, caches
 * it (or the linkage error) in a slot of Linkage.cells, and reuses it afterwards.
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
import com.oracle.nashorn.scripts.JS$O__noSuchProperty__;
import com.oracle.nashorn.scripts.JS$Oenumerable;
import com.oracle.nashorn.scripts.JS$OimportClass_OJavaImporter_OJavaArray;
import com.oracle.nashorn.scripts.JS$Oimports;
import com.oracle.nashorn.scripts.JS$Ovalue_Oenumerable;

import java.lang.invoke.CallSite;
import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;
import java.lang.invoke.WrongMethodTypeException;
import java.util.concurrent.atomic.AtomicReferenceArray;

/**
 * The public entry points importClass, JavaImporter, JavaArray and JavaImporter$$$function are
 * reached through MethodHandles that findStatic looks up by name in importClassFunction,
 * javaImporterFunction, javaArrayFunction and noSuchPropertyFunction. Renaming one of them, or
 * changing its parameter list, must be mirrored in those string literals and in the MethodType
 * each lookup passes.
 */
@SuppressWarnings("unused")
public class JavaUtils extends ScriptObject {
    /** script source referenced by the created functions */
    public static Source source;

    /** property maps of the scope objects and property descriptors */
    private static PropertyMap importerMap;
    /**
     * Map for the per-call scope object that JavaImporter creates. Its single imports property is
     * later read back by JavaImporter$$$function through the imports call sites.
     */
    private static PropertyMap importsMap;
    /**
     * Map for the object that JavaImporter returns. Its one property, __noSuchProperty__, holds
     * the resolver function built over JavaImporter$$$function.
     */
    private static PropertyMap noSuchPropertyMap;

    /**
     * javaMap through comMap are five separate maps built the same way, each with a value and an
     * enumerable property. runScript gives each package descriptor the map named after its
     * package.
     */
    private static PropertyMap javaMap;
    private static PropertyMap javaxMap;
    private static PropertyMap orgMap;
    private static PropertyMap eduMap;
    private static PropertyMap comMap;
    /**
     * importClassMap, javaImporterMap and javaArrayMap describe descriptors that carry only an
     * enumerable property. runScript uses them to change the attribute of the three helper names
     * without supplying a value.
     */
    private static PropertyMap importClassMap;
    private static PropertyMap javaImporterMap;
    private static PropertyMap javaArrayMap;

    /**
     * All members used here are static, and the private constructor keeps other code from creating
     * instances of this ScriptObject subclass.
     */
    private JavaUtils() {
    }

    static {
        //script scope: importClass, JavaImporter, JavaArray
        PropertyMap map = PropertyMap.newMap(JS$OimportClass_OJavaImporter_OJavaArray.class);
        // Each map starts from a holder class and is extended by newProperty. Each newProperty
        // call pairs a property name with the getter and setter handles found on that same class,
        // and the second argument is 0 for every property built here.
        importerMap = map;
        // The handles come from Linkage slots 0 to 5. If a lookup failed there, get throws the
        // cached LinkageError out of this static block and the class fails to initialize.
        map.newProperty("importClass", 0, importClassGetter(), importClassSetter())
            .newProperty("JavaImporter", 0, javaImporterGetter(), javaImporterSetter())
            .newProperty("JavaArray", 0, javaArrayGetter(), javaArraySetter());

        //JavaImporter.imports
        map = PropertyMap.newMap(JS$Oimports.class);
        importsMap = map;
        // JavaImporter$$$function reads this property through its global imports lookups, not
        // through a reference kept in a Java field.
        map.newProperty("imports", 0, importsGetter(), importsSetter());

        //JavaImporter.__noSuchProperty__
        map = PropertyMap.newMap(JS$O__noSuchProperty__.class);
        noSuchPropertyMap = map;
        // The getter and setter come from slots 8 and 9 and target the __noSuchProperty__
        // accessors of the holder class.
        map.newProperty("__noSuchProperty__", 0, noSuchPropertyGetter(), noSuchPropertySetter());

        //descriptor for java
        map = PropertyMap.newMap(JS$Ovalue_Oenumerable.class);
        javaMap = map;
        // The value and enumerable handles here are the same objects used by the javax, org, edu
        // and com maps, because they come from the cached slots 10 to 13.
        map.newProperty("value", 0, valueGetter(), valueSetter())
            .newProperty("enumerable", 0, valueEnumerableGetter(), valueEnumerableSetter());

        //descriptor for javax
        map = PropertyMap.newMap(JS$Ovalue_Oenumerable.class);
        javaxMap = map;
        // Same layout as javaMap; the descriptor built from it in runScript carries
        // Packages.javax.
        map.newProperty("value", 0, valueGetter(), valueSetter())
            .newProperty("enumerable", 0, valueEnumerableGetter(), valueEnumerableSetter());

        //descriptor for org
        map = PropertyMap.newMap(JS$Ovalue_Oenumerable.class);
        orgMap = map;
        // Same layout again; the org descriptor's value is Packages.org.
        map.newProperty("value", 0, valueGetter(), valueSetter())
            .newProperty("enumerable", 0, valueEnumerableGetter(), valueEnumerableSetter());

        //descriptor for edu
        map = PropertyMap.newMap(JS$Ovalue_Oenumerable.class);
        eduMap = map;
        // Used for the edu descriptor, whose value is read from Packages.edu.
        map.newProperty("value", 0, valueGetter(), valueSetter())
            .newProperty("enumerable", 0, valueEnumerableGetter(), valueEnumerableSetter());

        //descriptor for com
        map = PropertyMap.newMap(JS$Ovalue_Oenumerable.class);
        comMap = map;
        // Used for the com descriptor, the last of the five package descriptors defined in
        // runScript.
        map.newProperty("value", 0, valueGetter(), valueSetter())
            .newProperty("enumerable", 0, valueEnumerableGetter(), valueEnumerableSetter());

        //descriptor for importClass
        map = PropertyMap.newMap(JS$Oenumerable.class);
        importClassMap = map;
        // Slots 14 and 15 supply the enumerable accessors shared by the three function descriptor
        // maps.
        map.newProperty("enumerable", 0, enumerableGetter(), enumerableSetter());

        //descriptor for JavaImporter
        map = PropertyMap.newMap(JS$Oenumerable.class);
        javaImporterMap = map;
        // Same single-property layout as importClassMap, used for the JavaImporter descriptor.
        map.newProperty("enumerable", 0, enumerableGetter(), enumerableSetter());

        //descriptor for JavaArray
        map = PropertyMap.newMap(JS$Oenumerable.class);
        javaArrayMap = map;
        // Same layout, used for the JavaArray descriptor, which is the last defineProperty in
        // runScript.
        map.newProperty("enumerable", 0, enumerableGetter(), enumerableSetter());
    }

    /**
     * Builds the helper scope and installs everything in a fixed order. The three functions are
     * stored on the scope, the five package properties are defined on self, and finally
     * importClass, JavaImporter and JavaArray are made non-enumerable on self. The return value is
     * whatever the last defineProperty call yields.
     */
    public static Object runScript(Object self, ScriptObject scope) {
        // The new object takes importerMap, so it is created with the importClass, JavaImporter
        // and JavaArray properties declared in the static block.
        ScriptObject obj = new JS$OimportClass_OJavaImporter_OJavaArray(importerMap);
        // Its prototype is the caller's scope, so names not held by it are looked up on that
        // scope.
        obj.setProto(scope);
        obj.setIsScope();
        // From here on scope refers to the object that mergeMap returns. The three functions below
        // capture that object as their scope.
        scope = ScriptRuntime.mergeMap(obj);

        //script functions
        setImportClass(scope, new ScriptFunctionImpl("importClass",
                importClassFunction(), scope, source, 8697308826693L, functionConstructor(), PropertyMap.newMap(JS$.class), false));
        // Each function gets the handle of its static implementation, the merged scope, the shared
        // source, a numeric literal, the constructor handle from functionConstructor and a fresh
        // map. JavaImporter alone is created with true as the last argument.
        ScriptFunction javaImporter = new ScriptFunctionImpl("JavaImporter",
                javaImporterFunction(), scope, source, 11819750272069L, functionConstructor(), PropertyMap.newMap(JS$.class), true);
        // Arity 0 is set only on JavaImporter, whose implementation receives its arguments as a
        // varargs array plus an arguments object rather than fixed parameters.
        javaImporter.setArity(0);
        // Writes the function through a linked set call site named JavaImporter on scope.
        // setImportClass and setJavaArray do the same for their names.
        setJavaImporter(scope, javaImporter);
        setJavaArray(scope, new ScriptFunctionImpl("JavaArray",
                javaArrayFunction(), scope, source, 17184164176453L, functionConstructor(), PropertyMap.newMap(JS$.class), false));

        //descriptor for java
        JS$Ovalue_Oenumerable valueDescriptor;
        // Each block reads the global Object through its own call site (getGlobalObject, then
        // getGlobalObject1 and so on), so there are eight independent reads against scope.
        Object objectConstructor = getGlobalObject(scope);
        valueDescriptor = new JS$Ovalue_Oenumerable(javaMap);
        // The value is the java member of the global Packages object. After the standard
        // defineProperty below, self.java holds that same object.
        valueDescriptor.value = getJava(getGlobalPackages(scope));
        // enumerable false keeps java out of for-in over self. Under standard defineProperty
        // rules, writable and configurable are absent from the descriptor and so default to false
        // if the property is new.
        valueDescriptor.enumerable = false;
        // Calls defineProperty on the global Object with self, the name and the descriptor, which
        // works like Object.defineProperty(self, "java", descriptor).
        defineProperty(objectConstructor, self, "java", valueDescriptor);

        //descriptor for javax
        objectConstructor = getGlobalObject1(scope);
        valueDescriptor = new JS$Ovalue_Oenumerable(javaxMap);
        // Packages.javax, read through separate call sites (getGlobalPackages1 and getJavax) from
        // the ones used for java.
        valueDescriptor.value = getJavax(getGlobalPackages1(scope));
        valueDescriptor.enumerable = false;
        defineProperty1(objectConstructor, self, "javax", valueDescriptor);

        //descriptor for org
        objectConstructor = getGlobalObject2(scope);
        valueDescriptor = new JS$Ovalue_Oenumerable(orgMap);
        // Packages.org becomes the value of self.org.
        valueDescriptor.value = getOrg(getGlobalPackages2(scope));
        valueDescriptor.enumerable = false;
        defineProperty2(objectConstructor, self, "org", valueDescriptor);

        //descriptor for edu
        objectConstructor = getGlobalObject3(scope);
        valueDescriptor = new JS$Ovalue_Oenumerable(eduMap);
        // Packages.edu becomes the value of self.edu.
        valueDescriptor.value = getEdu(getGlobalPackages3(scope));
        valueDescriptor.enumerable = false;
        defineProperty3(objectConstructor, self, "edu", valueDescriptor);

        //descriptor for com
        objectConstructor = getGlobalObject4(scope);
        valueDescriptor = new JS$Ovalue_Oenumerable(comMap);
        // Packages.com becomes the value of self.com, completing the five package properties.
        valueDescriptor.value = getCom(getGlobalPackages4(scope));
        valueDescriptor.enumerable = false;
        defineProperty4(objectConstructor, self, "com", valueDescriptor);

        //descriptor for importClass
        JS$Oenumerable enumerableDescriptor;
        objectConstructor = getGlobalObject5(scope);
        // This descriptor has no value field. If self already has importClass, only its enumerable
        // attribute changes; if it does not, standard defineProperty rules create it with the
        // value undefined.
        enumerableDescriptor = new JS$Oenumerable(importClassMap);
        enumerableDescriptor.enumerable = false;
        defineProperty5(objectConstructor, self, "importClass", enumerableDescriptor);

        //descriptor for JavaImporter
        objectConstructor = getGlobalObject6(scope);
        // Same attribute-only descriptor for JavaImporter, through slots 49 and 50.
        enumerableDescriptor = new JS$Oenumerable(javaImporterMap);
        enumerableDescriptor.enumerable = false;
        defineProperty6(objectConstructor, self, "JavaImporter", enumerableDescriptor);

        //descriptor for JavaArray
        objectConstructor = getGlobalObject7(scope);
        enumerableDescriptor = new JS$Oenumerable(javaArrayMap);
        enumerableDescriptor.enumerable = false;
        // The result of this last defineProperty call becomes the return value of runScript.
        return defineProperty7(objectConstructor, self, "JavaArray", enumerableDescriptor);
    }

    /**
     * Accepts clazz only if it passes a script instanceof test against java.lang.Class, which is
     * read as global java, then lang, then Class. A match is stored on self under its simple name.
     * For example, java.util.ArrayList is stored under ArrayList, and a later class with the same
     * simple name overwrites it.
     */
    public static Object importClass(Object self, ScriptObject scope, Object clazz) {
        if (ScriptRuntime.INSTANCEOF(clazz, getClassProperty2(getLang1(getGlobalJava(scope))))) {
            // setIndex writes to self, the receiver of the call, and not to scope. The key is
            // whatever getSimpleName returns.
            setIndex(self, getSimpleName(clazz), clazz);
            // A successful import always yields undefined, never the class.
            return ScriptRuntime.UNDEFINED;
        } else {
            // Anything else raises a script Error whose message is String(clazz) followed by " is
            // not a Java class". For example, passing the string foo gives "foo is not a Java
            // class". ThrowException wraps that Error together with a fixed script name and
            // position.
            throw new ThrowException(newError(getGlobalError(scope), ScriptRuntime.toString(ScriptRuntime.toPrimitive(callString(scope, clazz))).concat(" is not a Java class")), "JavaUtils.js", 72, 8);
        }
    }

    /**
     * Each call builds its own state: an arguments object of the call's arguments, stored as
     * imports on a fresh scope whose prototype is the caller's scope. The returned object gets a
     * __noSuchProperty__ function closed over that fresh scope. Two importers therefore never
     * share an imports list.
     */
    public static Object JavaImporter(Object self, ScriptObject scope, ScriptObject args, Object... param) {
        Object imports;
        JS$O__noSuchProperty__ importer;
        // allocateArguments combines the varargs param with args. JavaImporter$$$function later
        // reads length and numeric indexes from this value.
        imports = ScriptRuntime.allocateArguments(param, args);
        ScriptObject obj = new JS$Oimports(importsMap);
        // The per-call scope is linked to the caller's scope and marked as a scope before it
        // replaces the local scope variable. Both setImports and the resolver function below see
        // the new object.
        obj.setProto(scope);
        obj.setIsScope();
        scope = obj;
        setImports(scope, imports);
        // The returned object is built from noSuchPropertyMap, and only __noSuchProperty__ is
        // assigned on it here.
        importer = new JS$O__noSuchProperty__(noSuchPropertyMap);
        importer.__noSuchProperty__ = new ScriptFunctionImpl("$function",
        noSuchPropertyFunction(), scope, source, 12236362072901L, functionConstructor(), PropertyMap.newMap(JS$.class), false);
        // The script receives the importer object, not the scope that holds imports.
        return importer;
    }

    /** resolves a name against the imported classes and packages, last import first */
    public static Object JavaImporter$$$function(Object self, ScriptObject scope, Object name) {
        // Resolves name against the imports kept in the scope that JavaImporter created. It walks
        // them from last to first, so a later argument wins when two imports could supply the same
        // name.
        Object importCount;
        Object entry;
        Object cname;
        Object className;
        Object e;
        double i;
        Undefined valUndefined;
        // Every local starts as a script undefined, and i starts at the runtime's undefined number
        // until the loop sets it.
        valUndefined = ScriptRuntime.UNDEFINED;
        i = ScriptRuntime.UNDEFINEDNUMBER;
        importCount = entry = cname = className = e = valUndefined;
        // name is converted once with the script String function, so both the simple-name
        // comparison and the class-name concatenation use its string form.
        name = callString1(scope, name);
        // importCount is read once. For example, with three imports the loop tries indexes 2, 1
        // and 0. With zero imports the loop body never runs and the global undefined is returned.
        importCount = getLength(getGlobalImports(scope));
        for (i = ScriptRuntime.toNumber(importCount) - 1.0D; i > -1.0D; i += -1.0D) {
            // The loop counter is a double, which matches the double parameter of getIndex.
            // imports is read again from scope through its own call site on every step.
            entry = getIndex(getGlobalImports1(scope), i);
            // A java.lang.Class entry matches only when its getSimpleName() equals name under
            // script ==. A class that does not match is skipped by continue, and no forName
            // attempt is made for it.
            if (ScriptRuntime.INSTANCEOF(entry, getClassProperty1(getLang2(getGlobalJava1(scope))))) {
                if (ScriptRuntime.EQ(getSimpleName1(entry), name))
                    return entry;
                continue;
            } else {
                try {
                    // Any other entry is turned into its string form and treated as a package
                    // name. The characters after the "[JavaPackage " prefix are kept, up to but
                    // not including the last character.
                    cname = callString2(scope, entry);
                    // For example, "[JavaPackage java.util]" has length 23 and the prefix has
                    // length 13, so substring(13, 22) yields "java.util".
                    cname = substring(
                        cname,
                        getLength1("[JavaPackage "),
                        ScriptRuntime.toObject(ScriptRuntime.toNumber(getLength2(cname)) - 1.0));
                    // An empty package string yields the bare name; otherwise the result is
                    // package, ".", name. For example, "java.util" with ArrayList gives
                    // "java.util.ArrayList", while "[JavaPackage ]" trims to "" and gives just
                    // "ArrayList".
                    className = ScriptRuntime.EQ(cname, "") ? name : (ScriptRuntime.toString(ScriptRuntime.toPrimitive(cname)) + "." + ScriptRuntime.toString(ScriptRuntime.toPrimitive(name)));
                    // forName is called on the global java.lang.Class. The first lookup that
                    // succeeds returns at once, so earlier imports are not consulted.
                    return callForName(getClassProperty(getLang(getGlobalJava2(scope))), className);
                } catch (final Throwable err) {
                    // Any throwable from the String, substring or forName steps is caught here. A
                    // ThrowException is unwrapped to its thrown script value, and the loop moves
                    // on to the next earlier import.
                    e = err;
                    final Object thrown = e;
                    e = thrown instanceof ThrowException ? ((ThrowException)thrown).thrown : thrown;
                }
            }
        }
        // Reached when nothing matched or every lookup failed. The value comes from the global
        // undefined property, not from the ScriptRuntime constant.
        return getGlobalUndefined(scope);
    }

    /**
     * Calls newInstance on the global java.lang.reflect.Array with clazz and length passed on
     * unconverted. For example, JavaArray(java.lang.String, 3) asks for a three-element String
     * array, and any failure comes from that dynamic call.
     */
    public static Object JavaArray(Object self, ScriptObject scope, Object clazz, Object length) {
        return newInstance(getArray(getReflect(getLang3(getGlobalJava3(scope)))), clazz, length);
    }

    /** call site specific lazy initializer */
    private static final class Linkage { static final AtomicReferenceArray<Linkage> cells = new AtomicReferenceArray<>(89);
        /** runtime product */ final Object value;

        /** runtime problem */ final LinkageError error;

        /**
         * Exactly one of value and error is set: keep receives a null error after a successful
         * lookup and a null value after a failure. keep stores the first Linkage put into a slot
         * with compareAndSet and returns whatever the slot holds. Threads that race on a slot
         * therefore all use one result, and a cached error is rethrown by get on every later call
         * instead of the lookup being retried.
         */
        private Linkage(final Object value, final LinkageError error) { this.value = value; this.error = error; }

        /** initializes or finds stored result */
        static Linkage keep(final int index, final Object value, final LinkageError error) { cells.compareAndSet(index, null, new Linkage(value, error)); return cells.get(index); }

        /** retrieves the value or throws error */
        Object get() { if (error == null) return value; throw error; }

        /** runs bootstrap in lookup and verifies correct class and type */
        static Object site(final MethodHandle handle, final Object... arguments) {
            try {
                // invokeWithArguments spreads the array, so the bootstrap receives lookup, name
                // and MethodType positionally. arguments[2] is always that MethodType in the
                // callers here.
                final Object site = handle.invokeWithArguments(arguments);
                if (!(site instanceof CallSite)) throw new ClassCastException();
                // The target type must equal the requested type, which is what lets callers use
                // invokeExact with their fixed parameter types. A mismatch or a non-CallSite
                // result is thrown inside the try, wrapped in BootstrapMethodError and, being a
                // LinkageError, cached by the caller.
                if (!((CallSite) site).getTarget().type().equals(arguments[2])) throw new WrongMethodTypeException();
                // Errors thrown by the bootstrap pass through unwrapped. Those that are not
                // LinkageErrors escape the callers' catch clauses and are not cached.
                return site;
            }
            catch (final Error e) { throw e; }
            catch (final Throwable t) { throw new BootstrapMethodError(t); }
        }

        /** runs bootstrap in lookup and converts the result to the requested class */
        static Object constant(final MethodHandle handle, final Object... arguments) {
            try {
                if (handle.type().parameterCount() < 2 || handle.type().parameterType(0) != MethodHandles.Lookup.class) throw new BootstrapMethodError();
                final MethodHandle converter = MethodHandles.identity((Class<?>) arguments[2]);
                return converter.invoke(handle.invokeWithArguments(arguments));
            }
            catch (final Error e) { throw e; }
            catch (final Throwable t) { throw new BootstrapMethodError(t); }
        }

        /** extracts causing linkage error */
        static LinkageError failure(final ReflectiveOperationException e) {
            // Converts a reflective lookup failure into a LinkageError. A LinkageError cause is
            // returned as it is; otherwise IncompatibleClassChangeError is the default, and the
            // checks below replace it for three specific exception types.
            if (e.getCause() instanceof LinkageError) return (LinkageError) e.getCause();
            LinkageError result = new IncompatibleClassChangeError(e.getMessage());
            // For example, a NoSuchMethodException with no cause from findStatic becomes a
            // NoSuchMethodError with the same message, while an exception matching none of the
            // three types stays an IncompatibleClassChangeError.
            if (e instanceof IllegalAccessException) result = new IllegalAccessError(e.getMessage());
            if (e instanceof NoSuchMethodException) result = new NoSuchMethodError(e.getMessage());
            if (e instanceof NoSuchFieldException) result = new NoSuchFieldError(e.getMessage());
            // The new error's cause is the original cause if there is one, otherwise the exception
            // itself, so the reflective failure stays visible in its chain.
            result.initCause(e.getCause() == null ? e : e.getCause());
            return result;
        }

        /** rethrows any throwable without declaring it */
        static <T extends Throwable> RuntimeException pass(final Throwable t) throws T { throw (T) t; }
    }

    /** call site specific method handle */
    private static MethodHandle javaArrayGetter() { Linkage linked = Linkage.cells.get(0);
        // Slot 0. On first use, findStatic resolves G$JavaArray on
        // JS$OimportClass_OJavaImporter_OJavaArray as (Object)Object. A
        // ReflectiveOperationException is converted by failure and cached, so later calls throw
        // the same error.
        if (linked == null) try {
            linked = Linkage.keep(0, MethodHandles.lookup().findStatic(JS$OimportClass_OJavaImporter_OJavaArray.class, "G$JavaArray", unaryObjectType()), null);
        } catch (final ReflectiveOperationException e) {
            linked = Linkage.keep(0, null, Linkage.failure(e));
        } catch (final LinkageError e) {
            linked = Linkage.keep(0, null, e);
        }
        // get returns the cached handle or throws the cached error. The static block calls this
        // exactly once, while building importerMap.
        return((MethodHandle) linked.get());
    }

    /** call site specific method type */
    private static MethodType unaryObjectType() {
        // Getter shape, one Object in and Object out, shared by every accessor getter and every
        // unary call site. A new MethodType is built per call, but MethodType.equals compares by
        // value, which the type check in site relies on.
        return(MethodType.methodType(Object.class, Object.class));
    }

    /** call site specific method handle */
    private static MethodHandle javaArraySetter() { Linkage linked = Linkage.cells.get(1);
        // Slot 1, the S$JavaArray setter on the same holder class. It is found with the (Object,
        // Object)void setter shape.
        if (linked == null) try {
            linked = Linkage.keep(1, MethodHandles.lookup().findStatic(JS$OimportClass_OJavaImporter_OJavaArray.class, "S$JavaArray", binaryVoidType()), null);
        } catch (final ReflectiveOperationException e) {
            linked = Linkage.keep(1, null, Linkage.failure(e));
        } catch (final LinkageError e) {
            linked = Linkage.keep(1, null, e);
        }
        return((MethodHandle) linked.get());
    }

    /** call site specific method type */
    private static MethodType binaryVoidType() {
        // Setter shape. It is also the type of the four set call sites, whose targets are invoked
        // with exactly two Object arguments and no result.
        return(MethodType.methodType(void.class, Object.class, Object.class));
    }

    /** call site specific method handle */
    private static MethodHandle javaImporterGetter() { Linkage linked = Linkage.cells.get(2);
        // Slot 2, getter G$JavaImporter on the importer holder class.
        if (linked == null) try {
            linked = Linkage.keep(2, MethodHandles.lookup().findStatic(JS$OimportClass_OJavaImporter_OJavaArray.class, "G$JavaImporter", unaryObjectType()), null);
        } catch (final ReflectiveOperationException e) {
            linked = Linkage.keep(2, null, Linkage.failure(e));
        } catch (final LinkageError e) {
            linked = Linkage.keep(2, null, e);
        }
        return((MethodHandle) linked.get());
    }

    /** call site specific method handle */
    private static MethodHandle javaImporterSetter() { Linkage linked = Linkage.cells.get(3);
        // Slot 3, setter S$JavaImporter, paired with slot 2 in the static block.
        if (linked == null) try {
            linked = Linkage.keep(3, MethodHandles.lookup().findStatic(JS$OimportClass_OJavaImporter_OJavaArray.class, "S$JavaImporter", binaryVoidType()), null);
        } catch (final ReflectiveOperationException e) {
            linked = Linkage.keep(3, null, Linkage.failure(e));
        } catch (final LinkageError e) {
            linked = Linkage.keep(3, null, e);
        }
        return((MethodHandle) linked.get());
    }

    /** call site specific method handle */
    private static MethodHandle importClassGetter() { Linkage linked = Linkage.cells.get(4);
        // Slot 4, getter G$importClass, the first accessor that importerMap declares.
        if (linked == null) try {
            linked = Linkage.keep(4, MethodHandles.lookup().findStatic(JS$OimportClass_OJavaImporter_OJavaArray.class, "G$importClass", unaryObjectType()), null);
        } catch (final ReflectiveOperationException e) {
            linked = Linkage.keep(4, null, Linkage.failure(e));
        } catch (final LinkageError e) {
            linked = Linkage.keep(4, null, e);
        }
        return((MethodHandle) linked.get());
    }

    /** call site specific method handle */
    private static MethodHandle importClassSetter() { Linkage linked = Linkage.cells.get(5);
        // Slot 5, setter S$importClass, the last handle the first map needs.
        if (linked == null) try {
            linked = Linkage.keep(5, MethodHandles.lookup().findStatic(JS$OimportClass_OJavaImporter_OJavaArray.class, "S$importClass", binaryVoidType()), null);
        } catch (final ReflectiveOperationException e) {
            linked = Linkage.keep(5, null, Linkage.failure(e));
        } catch (final LinkageError e) {
            linked = Linkage.keep(5, null, e);
        }
        return((MethodHandle) linked.get());
    }

    /** call site specific method handle */
    private static MethodHandle importsGetter() { Linkage linked = Linkage.cells.get(6);
        // Slot 6, getter G$imports on JS$Oimports, used only for importsMap.
        if (linked == null) try {
            linked = Linkage.keep(6, MethodHandles.lookup().findStatic(JS$Oimports.class, "G$imports", unaryObjectType()), null);
        } catch (final ReflectiveOperationException e) {
            linked = Linkage.keep(6, null, Linkage.failure(e));
        } catch (final LinkageError e) {
            linked = Linkage.keep(6, null, e);
        }
        return((MethodHandle) linked.get());
    }

    /** call site specific method handle */
    private static MethodHandle importsSetter() { Linkage linked = Linkage.cells.get(7);
        // Slot 7, setter S$imports. The setImports call site stores JavaImporter's arguments
        // object through the property backed by this handle.
        if (linked == null) try {
            linked = Linkage.keep(7, MethodHandles.lookup().findStatic(JS$Oimports.class, "S$imports", binaryVoidType()), null);
        } catch (final ReflectiveOperationException e) {
            linked = Linkage.keep(7, null, Linkage.failure(e));
        } catch (final LinkageError e) {
            linked = Linkage.keep(7, null, e);
        }
        return((MethodHandle) linked.get());
    }

    /** call site specific method handle */
    private static MethodHandle noSuchPropertyGetter() { Linkage linked = Linkage.cells.get(8);
        // Slot 8, getter G$__noSuchProperty__ on JS$O__noSuchProperty__.
        if (linked == null) try {
            linked = Linkage.keep(8, MethodHandles.lookup().findStatic(JS$O__noSuchProperty__.class, "G$__noSuchProperty__", unaryObjectType()), null);
        } catch (final ReflectiveOperationException e) {
            linked = Linkage.keep(8, null, Linkage.failure(e));
        } catch (final LinkageError e) {
            linked = Linkage.keep(8, null, e);
        }
        return((MethodHandle) linked.get());
    }

    /** call site specific method handle */
    private static MethodHandle noSuchPropertySetter() { Linkage linked = Linkage.cells.get(9);
        // Slot 9, setter S$__noSuchProperty__, the other half of noSuchPropertyMap.
        if (linked == null) try {
            linked = Linkage.keep(9, MethodHandles.lookup().findStatic(JS$O__noSuchProperty__.class, "S$__noSuchProperty__", binaryVoidType()), null);
        } catch (final ReflectiveOperationException e) {
            linked = Linkage.keep(9, null, Linkage.failure(e));
        } catch (final LinkageError e) {
            linked = Linkage.keep(9, null, e);
        }
        return((MethodHandle) linked.get());
    }

    /** call site specific method handle */
    private static MethodHandle valueEnumerableGetter() { Linkage linked = Linkage.cells.get(10);
        // Slot 10, getter G$enumerable on JS$Ovalue_Oenumerable. It is shared by all five package
        // descriptor maps.
        if (linked == null) try {
            linked = Linkage.keep(10, MethodHandles.lookup().findStatic(JS$Ovalue_Oenumerable.class, "G$enumerable", unaryObjectType()), null);
        } catch (final ReflectiveOperationException e) {
            linked = Linkage.keep(10, null, Linkage.failure(e));
        } catch (final LinkageError e) {
            linked = Linkage.keep(10, null, e);
        }
        return((MethodHandle) linked.get());
    }

    /** call site specific method handle */
    private static MethodHandle valueEnumerableSetter() { Linkage linked = Linkage.cells.get(11);
        // Slot 11, setter S$enumerable for the package descriptors. runScript assigns the
        // enumerable field directly rather than through this handle.
        if (linked == null) try {
            linked = Linkage.keep(11, MethodHandles.lookup().findStatic(JS$Ovalue_Oenumerable.class, "S$enumerable", binaryVoidType()), null);
        } catch (final ReflectiveOperationException e) {
            linked = Linkage.keep(11, null, Linkage.failure(e));
        } catch (final LinkageError e) {
            linked = Linkage.keep(11, null, e);
        }
        return((MethodHandle) linked.get());
    }

    /** call site specific method handle */
    private static MethodHandle valueGetter() { Linkage linked = Linkage.cells.get(12);
        // Slot 12, getter G$value on the package descriptor class.
        if (linked == null) try {
            linked = Linkage.keep(12, MethodHandles.lookup().findStatic(JS$Ovalue_Oenumerable.class, "G$value", unaryObjectType()), null);
        } catch (final ReflectiveOperationException e) {
            linked = Linkage.keep(12, null, Linkage.failure(e));
        } catch (final LinkageError e) {
            linked = Linkage.keep(12, null, e);
        }
        return((MethodHandle) linked.get());
    }

    /** call site specific method handle */
    private static MethodHandle valueSetter() { Linkage linked = Linkage.cells.get(13);
        // Slot 13, setter S$value, paired with slot 12 in each package descriptor map.
        if (linked == null) try {
            linked = Linkage.keep(13, MethodHandles.lookup().findStatic(JS$Ovalue_Oenumerable.class, "S$value", binaryVoidType()), null);
        } catch (final ReflectiveOperationException e) {
            linked = Linkage.keep(13, null, Linkage.failure(e));
        } catch (final LinkageError e) {
            linked = Linkage.keep(13, null, e);
        }
        return((MethodHandle) linked.get());
    }

    /** call site specific method handle */
    private static MethodHandle enumerableGetter() { Linkage linked = Linkage.cells.get(14);
        // Slot 14, getter G$enumerable on JS$Oenumerable, the descriptor class that carries only
        // an enumerable property.
        if (linked == null) try {
            linked = Linkage.keep(14, MethodHandles.lookup().findStatic(JS$Oenumerable.class, "G$enumerable", unaryObjectType()), null);
        } catch (final ReflectiveOperationException e) {
            linked = Linkage.keep(14, null, Linkage.failure(e));
        } catch (final LinkageError e) {
            linked = Linkage.keep(14, null, e);
        }
        return((MethodHandle) linked.get());
    }

    /** call site specific method handle */
    private static MethodHandle enumerableSetter() { Linkage linked = Linkage.cells.get(15);
        // Slot 15, setter S$enumerable on JS$Oenumerable. It is the last handle used by the static
        // initializer.
        if (linked == null) try {
            linked = Linkage.keep(15, MethodHandles.lookup().findStatic(JS$Oenumerable.class, "S$enumerable", binaryVoidType()), null);
        } catch (final ReflectiveOperationException e) {
            linked = Linkage.keep(15, null, Linkage.failure(e));
        } catch (final LinkageError e) {
            linked = Linkage.keep(15, null, e);
        }
        return((MethodHandle) linked.get());
    }

    /** call site specific method handle */
    private static void setImportClass(final Object self, final Object value) { Linkage linked = Linkage.cells.get(16);
        // Slot 16 links a set call site named importClass through the set bootstrap. Unlike the
        // handle getters, only LinkageError is caught, because site already wraps every other
        // failure as BootstrapMethodError.
        if (linked == null) try {
            linked = Linkage.keep(16, Linkage.site(setBootstrap(), MethodHandles.lookup(), "importClass", binaryVoidType()), null);
        } catch (final LinkageError e) {
            linked = Linkage.keep(16, null, e);
        }
        // A cached linkage error is rethrown by get before any invocation. invokeExact needs
        // exactly (Object, Object)void to match binaryVoidType.
        try {
            ((CallSite) linked.get()).getTarget().invokeExact(self, value);
        } catch (final Throwable t) {
            // pass rethrows t unchanged, checked exceptions included, because its type parameter
            // is inferred as an unchecked type here. The throw statement is only there for flow
            // analysis, since pass never returns normally.
            throw Linkage.pass(t);
        }
    }

    /** call site specific method handle */
    private static MethodHandle setBootstrap() { Linkage linked = Linkage.cells.get(17);
        // Slot 17 holds the bootstrapSet handle on Linker, shared by the importClass,
        // JavaImporter, JavaArray and imports set sites.
        if (linked == null) try {
            linked = Linkage.keep(17, MethodHandles.lookup().findStatic(Linker.class, "bootstrapSet", bootstrapType()), null);
        } catch (final ReflectiveOperationException e) {
            linked = Linkage.keep(17, null, Linkage.failure(e));
        } catch (final LinkageError e) {
            linked = Linkage.keep(17, null, e);
        }
        return((MethodHandle) linked.get());
    }

    /** call site specific method type */
    private static MethodType bootstrapType() {
        // The standard invokedynamic bootstrap shape (Lookup, String, MethodType) returning
        // CallSite. site passes its arguments in this same order.
        return(MethodType.methodType(CallSite.class, MethodHandles.Lookup.class, String.class, MethodType.class));
    }

    /** call site specific method handle */
    private static MethodHandle importClassFunction() { Linkage linked = Linkage.cells.get(18);
        if (linked == null) try {
            // Slot 18, a handle to this class's importClass with functionType. The importClass
            // function created in runScript calls through it.
            linked = Linkage.keep(18, MethodHandles.lookup().findStatic(JavaUtils.class, "importClass", functionType()), null);
        } catch (final ReflectiveOperationException e) {
            linked = Linkage.keep(18, null, Linkage.failure(e));
        } catch (final LinkageError e) {
            linked = Linkage.keep(18, null, e);
        }
        return((MethodHandle) linked.get());
    }

    /** call site specific method type */
    private static MethodType functionType() {
        // Shape (Object self, ScriptObject scope, Object argument) returning Object. It is shared
        // by importClass and JavaImporter$$$function, so both must keep exactly this parameter
        // list.
        return(MethodType.methodType(Object.class, Object.class, ScriptObject.class, Object.class));
    }

    /** call site specific method handle */
    private static MethodHandle functionConstructor() { Linkage linked = Linkage.cells.get(19);
        if (linked == null) try {
            // Slot 19, the JS$ constructor that takes a PropertyMap. The same handle is passed to
            // every ScriptFunctionImpl created here, including the resolver in JavaImporter.
            linked = Linkage.keep(19, MethodHandles.lookup().findConstructor(JS$.class, propertyMapConstructorType()), null);
        } catch (final ReflectiveOperationException e) {
            linked = Linkage.keep(19, null, Linkage.failure(e));
        } catch (final LinkageError e) {
            linked = Linkage.keep(19, null, e);
        }
        return((MethodHandle) linked.get());
    }

    /** call site specific method type */
    private static MethodType propertyMapConstructorType() {
        // Constructor shape: a PropertyMap argument and a void result, as findConstructor
        // requires.
        return(MethodType.methodType(void.class, PropertyMap.class));
    }

    /** call site specific method handle */
    private static MethodHandle javaImporterFunction() { Linkage linked = Linkage.cells.get(20);
        if (linked == null) try {
            // Slot 20, a handle to JavaImporter with its own varargs shape, which differs from
            // functionType.
            linked = Linkage.keep(20, MethodHandles.lookup().findStatic(JavaUtils.class, "JavaImporter", javaImporterType()), null);
        } catch (final ReflectiveOperationException e) {
            linked = Linkage.keep(20, null, Linkage.failure(e));
        } catch (final LinkageError e) {
            linked = Linkage.keep(20, null, e);
        }
        return((MethodHandle) linked.get());
    }

    /** call site specific method type */
    private static MethodType javaImporterType() {
        // Object self, ScriptObject scope, then the ScriptObject args and the Object[] varargs
        // that allocateArguments combines.
        return(MethodType.methodType(Object.class, Object.class, ScriptObject.class, ScriptObject.class, Object[].class));
    }

    /** call site specific method handle */
    private static void setJavaImporter(final Object self, final Object value) { Linkage linked = Linkage.cells.get(21);
        if (linked == null) try {
            // Slot 21, set call site named JavaImporter. runScript writes the arity-0 function
            // object through it.
            linked = Linkage.keep(21, Linkage.site(setBootstrap(), MethodHandles.lookup(), "JavaImporter", binaryVoidType()), null);
        } catch (final LinkageError e) {
            linked = Linkage.keep(21, null, e);
        }
        try {
            ((CallSite) linked.get()).getTarget().invokeExact(self, value);
        } catch (final Throwable t) {
            throw Linkage.pass(t);
        }
    }

    /** call site specific method handle */
    private static void setJavaArray(final Object self, final Object value) { Linkage linked = Linkage.cells.get(22);
        if (linked == null) try {
            // Slot 22, set call site named JavaArray, the last of the three function stores in
            // runScript.
            linked = Linkage.keep(22, Linkage.site(setBootstrap(), MethodHandles.lookup(), "JavaArray", binaryVoidType()), null);
        } catch (final LinkageError e) {
            linked = Linkage.keep(22, null, e);
        }
        try {
            ((CallSite) linked.get()).getTarget().invokeExact(self, value);
        } catch (final Throwable t) {
            throw Linkage.pass(t);
        }
    }

    /** call site specific method handle */
    private static MethodHandle javaArrayFunction() { Linkage linked = Linkage.cells.get(23);
        if (linked == null) try {
            // Slot 23, a handle to JavaArray with the four-parameter javaArrayType.
            linked = Linkage.keep(23, MethodHandles.lookup().findStatic(JavaUtils.class, "JavaArray", javaArrayType()), null);
        } catch (final ReflectiveOperationException e) {
            linked = Linkage.keep(23, null, Linkage.failure(e));
        } catch (final LinkageError e) {
            linked = Linkage.keep(23, null, e);
        }
        return((MethodHandle) linked.get());
    }

    /** call site specific method type */
    private static MethodType javaArrayType() {
        // Object self, ScriptObject scope, then clazz and length as Objects, matching the
        // JavaArray signature.
        return(MethodType.methodType(Object.class, Object.class, ScriptObject.class, Object.class, Object.class));
    }

    /** call site specific method handle */
    private static Object getGlobalObject(final Object self) { Linkage linked = Linkage.cells.get(24);
        if (linked == null) try {
            // Slot 24 links a global read of Object through bootstrapGetGlobal. The self argument
            // is the scope that runScript passes.
            linked = Linkage.keep(24, Linkage.site(globalGetBootstrap(), MethodHandles.lookup(), "Object", unaryObjectType()), null);
        } catch (final LinkageError e) {
            linked = Linkage.keep(24, null, e);
        }
        try {
            return ((CallSite) linked.get()).getTarget().invokeExact(self);
        } catch (final Throwable t) {
            throw Linkage.pass(t);
        }
    }

    /** call site specific method handle */
    private static MethodHandle globalGetBootstrap() { Linkage linked = Linkage.cells.get(25);
        if (linked == null) try {
            // Slot 25 holds the global-read bootstrap, shared by the reads of Object, Packages,
            // java, Error, imports and undefined.
            linked = Linkage.keep(25, MethodHandles.lookup().findStatic(Linker.class, "bootstrapGetGlobal", bootstrapType()), null);
        } catch (final ReflectiveOperationException e) {
            linked = Linkage.keep(25, null, Linkage.failure(e));
        } catch (final LinkageError e) {
            linked = Linkage.keep(25, null, e);
        }
        return((MethodHandle) linked.get());
    }

    /** call site specific method handle */
    private static Object getJava(final Object self) { Linkage linked = Linkage.cells.get(26);
        if (linked == null) try {
            // Slot 26, a named get of java on the object passed in. In runScript that object is
            // the global Packages value.
            linked = Linkage.keep(26, Linkage.site(getBootstrap(), MethodHandles.lookup(), "java", unaryObjectType()), null);
        } catch (final LinkageError e) {
            linked = Linkage.keep(26, null, e);
        }
        try {
            return ((CallSite) linked.get()).getTarget().invokeExact(self);
        } catch (final Throwable t) {
            throw Linkage.pass(t);
        }
    }

    /** call site specific method handle */
    private static MethodHandle getBootstrap() { Linkage linked = Linkage.cells.get(27);
        if (linked == null) try {
            // Slot 27 holds the named-get bootstrap, shared by the reads of java, javax, org, edu,
            // com, Class, lang, length, Array and reflect.
            linked = Linkage.keep(27, MethodHandles.lookup().findStatic(Linker.class, "bootstrapGet", bootstrapType()), null);
        } catch (final ReflectiveOperationException e) {
            linked = Linkage.keep(27, null, Linkage.failure(e));
        } catch (final LinkageError e) {
            linked = Linkage.keep(27, null, e);
        }
        return((MethodHandle) linked.get());
    }

    /** call site specific method handle */
    private static Object getGlobalPackages(final Object self) { Linkage linked = Linkage.cells.get(28);
        if (linked == null) try {
            // Slot 28, global Packages for the java descriptor.
            linked = Linkage.keep(28, Linkage.site(globalGetBootstrap(), MethodHandles.lookup(), "Packages", unaryObjectType()), null);
        } catch (final LinkageError e) {
            linked = Linkage.keep(28, null, e);
        }
        try {
            return ((CallSite) linked.get()).getTarget().invokeExact(self);
        } catch (final Throwable t) {
            throw Linkage.pass(t);
        }
    }

    /** call site specific method handle */
    private static Object defineProperty(final Object self, final Object receiver, final Object key, final Object descriptor) { Linkage linked = Linkage.cells.get(29);
        if (linked == null) try {
            // Slot 29 links a call site named defineProperty through bootstrapCall. The four
            // arguments are the global Object, self, the key and the descriptor, in that order.
            linked = Linkage.keep(29, Linkage.site(callBootstrap(), MethodHandles.lookup(), "defineProperty", quaternaryObjectType()), null);
        } catch (final LinkageError e) {
            linked = Linkage.keep(29, null, e);
        }
        try {
            return ((CallSite) linked.get()).getTarget().invokeExact(self, receiver, key, descriptor);
        } catch (final Throwable t) {
            throw Linkage.pass(t);
        }
    }

    /** call site specific method handle */
    private static MethodHandle callBootstrap() { Linkage linked = Linkage.cells.get(30);
        if (linked == null) try {
            // Slot 30 holds the call bootstrap, shared by the defineProperty, getSimpleName,
            // String, substring, forName and newInstance sites.
            linked = Linkage.keep(30, MethodHandles.lookup().findStatic(Linker.class, "bootstrapCall", bootstrapType()), null);
        } catch (final ReflectiveOperationException e) {
            linked = Linkage.keep(30, null, Linkage.failure(e));
        } catch (final LinkageError e) {
            linked = Linkage.keep(30, null, e);
        }
        return((MethodHandle) linked.get());
    }

    /** call site specific method type */
    private static MethodType quaternaryObjectType() {
        // Four Objects in and an Object out, the shape of the eight defineProperty sites.
        return(MethodType.methodType(Object.class, Object.class, Object.class, Object.class, Object.class));
    }

    /** call site specific method handle */
    private static Object getGlobalObject1(final Object self) { Linkage linked = Linkage.cells.get(31);
        // Slot 31, global Object for the javax block.
        if (linked == null) try {
            linked = Linkage.keep(31, Linkage.site(globalGetBootstrap(), MethodHandles.lookup(), "Object", unaryObjectType()), null);
        } catch (final LinkageError e) {
            linked = Linkage.keep(31, null, e);
        }
        try {
            return ((CallSite) linked.get()).getTarget().invokeExact(self);
        } catch (final Throwable t) {
            throw Linkage.pass(t);
        }
    }

    /** call site specific method handle */
    private static Object getJavax(final Object self) { Linkage linked = Linkage.cells.get(32);
        // Slot 32, the javax member read from Packages.
        if (linked == null) try {
            linked = Linkage.keep(32, Linkage.site(getBootstrap(), MethodHandles.lookup(), "javax", unaryObjectType()), null);
        } catch (final LinkageError e) {
            linked = Linkage.keep(32, null, e);
        }
        try {
            return ((CallSite) linked.get()).getTarget().invokeExact(self);
        } catch (final Throwable t) {
            throw Linkage.pass(t);
        }
    }

    /** call site specific method handle */
    private static Object getGlobalPackages1(final Object self) { Linkage linked = Linkage.cells.get(33);
        // Slot 33, global Packages again, for the javax value.
        if (linked == null) try {
            linked = Linkage.keep(33, Linkage.site(globalGetBootstrap(), MethodHandles.lookup(), "Packages", unaryObjectType()), null);
        } catch (final LinkageError e) {
            linked = Linkage.keep(33, null, e);
        }
        try {
            return ((CallSite) linked.get()).getTarget().invokeExact(self);
        } catch (final Throwable t) {
            throw Linkage.pass(t);
        }
    }

    /** call site specific method handle */
    private static Object defineProperty1(final Object self, final Object receiver, final Object key, final Object descriptor) { Linkage linked = Linkage.cells.get(34);
        // Slot 34, defineProperty for the javax descriptor.
        if (linked == null) try {
            linked = Linkage.keep(34, Linkage.site(callBootstrap(), MethodHandles.lookup(), "defineProperty", quaternaryObjectType()), null);
        } catch (final LinkageError e) {
            linked = Linkage.keep(34, null, e);
        }
        try {
            return ((CallSite) linked.get()).getTarget().invokeExact(self, receiver, key, descriptor);
        } catch (final Throwable t) {
            throw Linkage.pass(t);
        }
    }

    /** call site specific method handle */
    private static Object getGlobalObject2(final Object self) { Linkage linked = Linkage.cells.get(35);
        // Slot 35, global Object for the org block.
        if (linked == null) try {
            linked = Linkage.keep(35, Linkage.site(globalGetBootstrap(), MethodHandles.lookup(), "Object", unaryObjectType()), null);
        } catch (final LinkageError e) {
            linked = Linkage.keep(35, null, e);
        }
        try {
            return ((CallSite) linked.get()).getTarget().invokeExact(self);
        } catch (final Throwable t) {
            throw Linkage.pass(t);
        }
    }

    /** call site specific method handle */
    private static Object getOrg(final Object self) { Linkage linked = Linkage.cells.get(36);
        // Slot 36, the org member read from Packages.
        if (linked == null) try {
            linked = Linkage.keep(36, Linkage.site(getBootstrap(), MethodHandles.lookup(), "org", unaryObjectType()), null);
        } catch (final LinkageError e) {
            linked = Linkage.keep(36, null, e);
        }
        try {
            return ((CallSite) linked.get()).getTarget().invokeExact(self);
        } catch (final Throwable t) {
            throw Linkage.pass(t);
        }
    }

    /** call site specific method handle */
    private static Object getGlobalPackages2(final Object self) { Linkage linked = Linkage.cells.get(37);
        // Slot 37, global Packages for the org value.
        if (linked == null) try {
            linked = Linkage.keep(37, Linkage.site(globalGetBootstrap(), MethodHandles.lookup(), "Packages", unaryObjectType()), null);
        } catch (final LinkageError e) {
            linked = Linkage.keep(37, null, e);
        }
        try {
            return ((CallSite) linked.get()).getTarget().invokeExact(self);
        } catch (final Throwable t) {
            throw Linkage.pass(t);
        }
    }

    /** call site specific method handle */
    private static Object defineProperty2(final Object self, final Object receiver, final Object key, final Object descriptor) { Linkage linked = Linkage.cells.get(38);
        // Slot 38, defineProperty for the org descriptor.
        if (linked == null) try {
            linked = Linkage.keep(38, Linkage.site(callBootstrap(), MethodHandles.lookup(), "defineProperty", quaternaryObjectType()), null);
        } catch (final LinkageError e) {
            linked = Linkage.keep(38, null, e);
        }
        try {
            return ((CallSite) linked.get()).getTarget().invokeExact(self, receiver, key, descriptor);
        } catch (final Throwable t) {
            throw Linkage.pass(t);
        }
    }

    /** call site specific method handle */
    private static Object getGlobalObject3(final Object self) { Linkage linked = Linkage.cells.get(39);
        // Slot 39, global Object for the edu block.
        if (linked == null) try {
            linked = Linkage.keep(39, Linkage.site(globalGetBootstrap(), MethodHandles.lookup(), "Object", unaryObjectType()), null);
        } catch (final LinkageError e) {
            linked = Linkage.keep(39, null, e);
        }
        try {
            return ((CallSite) linked.get()).getTarget().invokeExact(self);
        } catch (final Throwable t) {
            throw Linkage.pass(t);
        }
    }

    /** call site specific method handle */
    private static Object getEdu(final Object self) { Linkage linked = Linkage.cells.get(40);
        // Slot 40, the edu member read from Packages.
        if (linked == null) try {
            linked = Linkage.keep(40, Linkage.site(getBootstrap(), MethodHandles.lookup(), "edu", unaryObjectType()), null);
        } catch (final LinkageError e) {
            linked = Linkage.keep(40, null, e);
        }
        try {
            return ((CallSite) linked.get()).getTarget().invokeExact(self);
        } catch (final Throwable t) {
            throw Linkage.pass(t);
        }
    }

    /** call site specific method handle */
    private static Object getGlobalPackages3(final Object self) { Linkage linked = Linkage.cells.get(41);
        // Slot 41, global Packages for the edu value.
        if (linked == null) try {
            linked = Linkage.keep(41, Linkage.site(globalGetBootstrap(), MethodHandles.lookup(), "Packages", unaryObjectType()), null);
        } catch (final LinkageError e) {
            linked = Linkage.keep(41, null, e);
        }
        try {
            return ((CallSite) linked.get()).getTarget().invokeExact(self);
        } catch (final Throwable t) {
            throw Linkage.pass(t);
        }
    }

    /** call site specific method handle */
    private static Object defineProperty3(final Object self, final Object receiver, final Object key, final Object descriptor) { Linkage linked = Linkage.cells.get(42);
        // Slot 42, defineProperty for the edu descriptor.
        if (linked == null) try {
            linked = Linkage.keep(42, Linkage.site(callBootstrap(), MethodHandles.lookup(), "defineProperty", quaternaryObjectType()), null);
        } catch (final LinkageError e) {
            linked = Linkage.keep(42, null, e);
        }
        try {
            return ((CallSite) linked.get()).getTarget().invokeExact(self, receiver, key, descriptor);
        } catch (final Throwable t) {
            throw Linkage.pass(t);
        }
    }

    /** call site specific method handle */
    private static Object getGlobalObject4(final Object self) { Linkage linked = Linkage.cells.get(43);
        // Slot 43, global Object for the com block.
        if (linked == null) try {
            linked = Linkage.keep(43, Linkage.site(globalGetBootstrap(), MethodHandles.lookup(), "Object", unaryObjectType()), null);
        } catch (final LinkageError e) {
            linked = Linkage.keep(43, null, e);
        }
        try {
            return ((CallSite) linked.get()).getTarget().invokeExact(self);
        } catch (final Throwable t) {
            throw Linkage.pass(t);
        }
    }

    /** call site specific method handle */
    private static Object getCom(final Object self) { Linkage linked = Linkage.cells.get(44);
        // Slot 44, the com member read from Packages.
        if (linked == null) try {
            linked = Linkage.keep(44, Linkage.site(getBootstrap(), MethodHandles.lookup(), "com", unaryObjectType()), null);
        } catch (final LinkageError e) {
            linked = Linkage.keep(44, null, e);
        }
        try {
            return ((CallSite) linked.get()).getTarget().invokeExact(self);
        } catch (final Throwable t) {
            throw Linkage.pass(t);
        }
    }

    /** call site specific method handle */
    private static Object getGlobalPackages4(final Object self) { Linkage linked = Linkage.cells.get(45);
        // Slot 45, global Packages for the com value.
        if (linked == null) try {
            linked = Linkage.keep(45, Linkage.site(globalGetBootstrap(), MethodHandles.lookup(), "Packages", unaryObjectType()), null);
        } catch (final LinkageError e) {
            linked = Linkage.keep(45, null, e);
        }
        try {
            return ((CallSite) linked.get()).getTarget().invokeExact(self);
        } catch (final Throwable t) {
            throw Linkage.pass(t);
        }
    }

    /** call site specific method handle */
    private static Object defineProperty4(final Object self, final Object receiver, final Object key, final Object descriptor) { Linkage linked = Linkage.cells.get(46);
        // Slot 46, defineProperty for the com descriptor.
        if (linked == null) try {
            linked = Linkage.keep(46, Linkage.site(callBootstrap(), MethodHandles.lookup(), "defineProperty", quaternaryObjectType()), null);
        } catch (final LinkageError e) {
            linked = Linkage.keep(46, null, e);
        }
        try {
            return ((CallSite) linked.get()).getTarget().invokeExact(self, receiver, key, descriptor);
        } catch (final Throwable t) {
            throw Linkage.pass(t);
        }
    }

    /** call site specific method handle */
    private static Object getGlobalObject5(final Object self) { Linkage linked = Linkage.cells.get(47);
        // Slot 47, global Object for the importClass attribute change.
        if (linked == null) try {
            linked = Linkage.keep(47, Linkage.site(globalGetBootstrap(), MethodHandles.lookup(), "Object", unaryObjectType()), null);
        } catch (final LinkageError e) {
            linked = Linkage.keep(47, null, e);
        }
        try {
            return ((CallSite) linked.get()).getTarget().invokeExact(self);
        } catch (final Throwable t) {
            throw Linkage.pass(t);
        }
    }

    /** call site specific method handle */
    private static Object defineProperty5(final Object self, final Object receiver, final Object key, final Object descriptor) { Linkage linked = Linkage.cells.get(48);
        // Slot 48, defineProperty with the value-less importClass descriptor.
        if (linked == null) try {
            linked = Linkage.keep(48, Linkage.site(callBootstrap(), MethodHandles.lookup(), "defineProperty", quaternaryObjectType()), null);
        } catch (final LinkageError e) {
            linked = Linkage.keep(48, null, e);
        }
        try {
            return ((CallSite) linked.get()).getTarget().invokeExact(self, receiver, key, descriptor);
        } catch (final Throwable t) {
            throw Linkage.pass(t);
        }
    }

    /** call site specific method handle */
    private static Object getGlobalObject6(final Object self) { Linkage linked = Linkage.cells.get(49);
        // Slot 49, global Object for the JavaImporter attribute change.
        if (linked == null) try {
            linked = Linkage.keep(49, Linkage.site(globalGetBootstrap(), MethodHandles.lookup(), "Object", unaryObjectType()), null);
        } catch (final LinkageError e) {
            linked = Linkage.keep(49, null, e);
        }
        try {
            return ((CallSite) linked.get()).getTarget().invokeExact(self);
        } catch (final Throwable t) {
            throw Linkage.pass(t);
        }
    }

    /** call site specific method handle */
    private static Object defineProperty6(final Object self, final Object receiver, final Object key, final Object descriptor) { Linkage linked = Linkage.cells.get(50);
        // Slot 50, defineProperty with the value-less JavaImporter descriptor.
        if (linked == null) try {
            linked = Linkage.keep(50, Linkage.site(callBootstrap(), MethodHandles.lookup(), "defineProperty", quaternaryObjectType()), null);
        } catch (final LinkageError e) {
            linked = Linkage.keep(50, null, e);
        }
        try {
            return ((CallSite) linked.get()).getTarget().invokeExact(self, receiver, key, descriptor);
        } catch (final Throwable t) {
            throw Linkage.pass(t);
        }
    }

    /** call site specific method handle */
    private static Object getGlobalObject7(final Object self) { Linkage linked = Linkage.cells.get(51);
        // Slot 51, global Object for the JavaArray attribute change.
        if (linked == null) try {
            linked = Linkage.keep(51, Linkage.site(globalGetBootstrap(), MethodHandles.lookup(), "Object", unaryObjectType()), null);
        } catch (final LinkageError e) {
            linked = Linkage.keep(51, null, e);
        }
        try {
            return ((CallSite) linked.get()).getTarget().invokeExact(self);
        } catch (final Throwable t) {
            throw Linkage.pass(t);
        }
    }

    /** call site specific method handle */
    private static Object defineProperty7(final Object self, final Object receiver, final Object key, final Object descriptor) { Linkage linked = Linkage.cells.get(52);
        // Slot 52, the final defineProperty. Its result flows back out of runScript.
        if (linked == null) try {
            linked = Linkage.keep(52, Linkage.site(callBootstrap(), MethodHandles.lookup(), "defineProperty", quaternaryObjectType()), null);
        } catch (final LinkageError e) {
            linked = Linkage.keep(52, null, e);
        }
        try {
            return ((CallSite) linked.get()).getTarget().invokeExact(self, receiver, key, descriptor);
        } catch (final Throwable t) {
            throw Linkage.pass(t);
        }
    }

    /** call site specific method handle */
    private static Object getClassProperty2(final Object self) { Linkage linked = Linkage.cells.get(53);
        if (linked == null) try {
            // Slot 53, reads Class from the object given. importClass applies it to the lang
            // member of the global java.
            linked = Linkage.keep(53, Linkage.site(getBootstrap(), MethodHandles.lookup(), "Class", unaryObjectType()), null);
        } catch (final LinkageError e) {
            linked = Linkage.keep(53, null, e);
        }
        try {
            return ((CallSite) linked.get()).getTarget().invokeExact(self);
        } catch (final Throwable t) {
            throw Linkage.pass(t);
        }
    }

    /** call site specific method handle */
    private static Object getLang1(final Object self) { Linkage linked = Linkage.cells.get(54);
        if (linked == null) try {
            // Slot 54, reads lang from the global java for the importClass instanceof test.
            linked = Linkage.keep(54, Linkage.site(getBootstrap(), MethodHandles.lookup(), "lang", unaryObjectType()), null);
        } catch (final LinkageError e) {
            linked = Linkage.keep(54, null, e);
        }
        try {
            return ((CallSite) linked.get()).getTarget().invokeExact(self);
        } catch (final Throwable t) {
            throw Linkage.pass(t);
        }
    }

    /** call site specific method handle */
    private static Object getGlobalJava(final Object self) { Linkage linked = Linkage.cells.get(55);
        if (linked == null) try {
            // Slot 55, global java read for importClass.
            linked = Linkage.keep(55, Linkage.site(globalGetBootstrap(), MethodHandles.lookup(), "java", unaryObjectType()), null);
        } catch (final LinkageError e) {
            linked = Linkage.keep(55, null, e);
        }
        try {
            return ((CallSite) linked.get()).getTarget().invokeExact(self);
        } catch (final Throwable t) {
            throw Linkage.pass(t);
        }
    }

    /** call site specific method handle */
    private static void setIndex(final Object self, final Object index, final Object value) { Linkage linked = Linkage.cells.get(56);
        if (linked == null) try {
            // Slot 56 links an indexed set self[index] = value through bootstrapSetIndex.
            // importClass passes the simple name as the index.
            linked = Linkage.keep(56, Linkage.site(setIndexBootstrap(), MethodHandles.lookup(), "setIndex", ternaryVoidType()), null);
        } catch (final LinkageError e) {
            linked = Linkage.keep(56, null, e);
        }
        try {
            ((CallSite) linked.get()).getTarget().invokeExact(self, index, value);
        } catch (final Throwable t) {
            throw Linkage.pass(t);
        }
    }

    /** call site specific method handle */
    private static MethodHandle setIndexBootstrap() { Linkage linked = Linkage.cells.get(57);
        if (linked == null) try {
            // Slot 57 holds the indexed-set bootstrap handle, used only by setIndex.
            linked = Linkage.keep(57, MethodHandles.lookup().findStatic(Linker.class, "bootstrapSetIndex", bootstrapType()), null);
        } catch (final ReflectiveOperationException e) {
            linked = Linkage.keep(57, null, Linkage.failure(e));
        } catch (final LinkageError e) {
            linked = Linkage.keep(57, null, e);
        }
        return((MethodHandle) linked.get());
    }

    /** call site specific method type */
    private static MethodType ternaryVoidType() {
        // Three Objects in and void out: the receiver, the key and the value of the indexed set.
        return(MethodType.methodType(void.class, Object.class, Object.class, Object.class));
    }

    /** call site specific method handle */
    private static Object getSimpleName(final Object self) { Linkage linked = Linkage.cells.get(58);
        if (linked == null) try {
            // Slot 58, a call to getSimpleName on its one argument with no further arguments.
            // importClass uses it to form the key.
            linked = Linkage.keep(58, Linkage.site(callBootstrap(), MethodHandles.lookup(), "getSimpleName", unaryObjectType()), null);
        } catch (final LinkageError e) {
            linked = Linkage.keep(58, null, e);
        }
        try {
            return ((CallSite) linked.get()).getTarget().invokeExact(self);
        } catch (final Throwable t) {
            throw Linkage.pass(t);
        }
    }

    /** call site specific method handle */
    private static Object newError(final Object self, final Object message) { Linkage linked = Linkage.cells.get(59);
        if (linked == null) try {
            // Slot 59 links a construct site named Error through bootstrapNew. The first argument
            // is the global Error constructor and the second the message, so it works like new
            // Error(message).
            linked = Linkage.keep(59, Linkage.site(newBootstrap(), MethodHandles.lookup(), "Error", binaryObjectType()), null);
        } catch (final LinkageError e) {
            linked = Linkage.keep(59, null, e);
        }
        try {
            return ((CallSite) linked.get()).getTarget().invokeExact(self, message);
        } catch (final Throwable t) {
            throw Linkage.pass(t);
        }
    }

    /** call site specific method handle */
    private static MethodHandle newBootstrap() { Linkage linked = Linkage.cells.get(60);
        if (linked == null) try {
            // Slot 60 holds the construct bootstrap, used only by newError.
            linked = Linkage.keep(60, MethodHandles.lookup().findStatic(Linker.class, "bootstrapNew", bootstrapType()), null);
        } catch (final ReflectiveOperationException e) {
            linked = Linkage.keep(60, null, Linkage.failure(e));
        } catch (final LinkageError e) {
            linked = Linkage.keep(60, null, e);
        }
        return((MethodHandle) linked.get());
    }

    /** call site specific method type */
    private static MethodType binaryObjectType() {
        // Two Objects in and an Object out, the shape of the String, Error and forName sites.
        return(MethodType.methodType(Object.class, Object.class, Object.class));
    }

    /** call site specific method handle */
    private static Object getGlobalError(final Object self) { Linkage linked = Linkage.cells.get(61);
        if (linked == null) try {
            // Slot 61, global Error read when importClass rejects its argument.
            linked = Linkage.keep(61, Linkage.site(globalGetBootstrap(), MethodHandles.lookup(), "Error", unaryObjectType()), null);
        } catch (final LinkageError e) {
            linked = Linkage.keep(61, null, e);
        }
        try {
            return ((CallSite) linked.get()).getTarget().invokeExact(self);
        } catch (final Throwable t) {
            throw Linkage.pass(t);
        }
    }

    /** call site specific method handle */
    private static Object callString(final Object self, final Object subject) { Linkage linked = Linkage.cells.get(62);
        if (linked == null) try {
            // Slot 62, calls String found through scope with the subject. importClass passes clazz
            // and then applies toPrimitive and toString before concatenating.
            linked = Linkage.keep(62, Linkage.site(callBootstrap(), MethodHandles.lookup(), "String", binaryObjectType()), null);
        } catch (final LinkageError e) {
            linked = Linkage.keep(62, null, e);
        }
        try {
            return ((CallSite) linked.get()).getTarget().invokeExact(self, subject);
        } catch (final Throwable t) {
            throw Linkage.pass(t);
        }
    }

    /** call site specific method handle */
    private static void setImports(final Object self, final Object value) { Linkage linked = Linkage.cells.get(63);
        if (linked == null) try {
            // Slot 63, set call site named imports. JavaImporter uses it on its fresh scope, whose
            // map declares that property.
            linked = Linkage.keep(63, Linkage.site(setBootstrap(), MethodHandles.lookup(), "imports", binaryVoidType()), null);
        } catch (final LinkageError e) {
            linked = Linkage.keep(63, null, e);
        }
        try {
            ((CallSite) linked.get()).getTarget().invokeExact(self, value);
        } catch (final Throwable t) {
            throw Linkage.pass(t);
        }
    }

    /** call site specific method handle */
    private static MethodHandle noSuchPropertyFunction() { Linkage linked = Linkage.cells.get(64);
        if (linked == null) try {
            // Slot 64, findStatic of JavaImporter$$$function with functionType. Renaming that
            // method requires changing this literal.
            linked = Linkage.keep(64, MethodHandles.lookup().findStatic(JavaUtils.class, "JavaImporter$$$function", functionType()), null);
        } catch (final ReflectiveOperationException e) {
            linked = Linkage.keep(64, null, Linkage.failure(e));
        } catch (final LinkageError e) {
            linked = Linkage.keep(64, null, e);
        }
        return((MethodHandle) linked.get());
    }

    /** call site specific method handle */
    private static Object callString1(final Object self, final Object subject) { Linkage linked = Linkage.cells.get(65);
        if (linked == null) try {
            // Slot 65, String applied to the requested name at the start of each resolver call.
            linked = Linkage.keep(65, Linkage.site(callBootstrap(), MethodHandles.lookup(), "String", binaryObjectType()), null);
        } catch (final LinkageError e) {
            linked = Linkage.keep(65, null, e);
        }
        try {
            return ((CallSite) linked.get()).getTarget().invokeExact(self, subject);
        } catch (final Throwable t) {
            throw Linkage.pass(t);
        }
    }

    /** call site specific method handle */
    private static Object getLength(final Object self) { Linkage linked = Linkage.cells.get(66);
        if (linked == null) try {
            // Slot 66, the length of imports, read once per resolver call to start the countdown.
            linked = Linkage.keep(66, Linkage.site(getBootstrap(), MethodHandles.lookup(), "length", unaryObjectType()), null);
        } catch (final LinkageError e) {
            linked = Linkage.keep(66, null, e);
        }
        try {
            return ((CallSite) linked.get()).getTarget().invokeExact(self);
        } catch (final Throwable t) {
            throw Linkage.pass(t);
        }
    }

    /** call site specific method handle */
    private static Object getGlobalImports(final Object self) { Linkage linked = Linkage.cells.get(67);
        if (linked == null) try {
            // Slot 67, imports read for the length lookup.
            linked = Linkage.keep(67, Linkage.site(globalGetBootstrap(), MethodHandles.lookup(), "imports", unaryObjectType()), null);
        } catch (final LinkageError e) {
            linked = Linkage.keep(67, null, e);
        }
        try {
            return ((CallSite) linked.get()).getTarget().invokeExact(self);
        } catch (final Throwable t) {
            throw Linkage.pass(t);
        }
    }

    /** call site specific method handle */
    public static Object getIndex(final Object self, final double index) { Linkage linked = Linkage.cells.get(68);
        // Slot 68 links an indexed get through bootstrapGetIndex with an (Object, double)Object
        // type. The double index matches the resolver's loop counter, so no boxing is needed.
        if (linked == null) try {
            linked = Linkage.keep(68, Linkage.site(getIndexBootstrap(), MethodHandles.lookup(), "getIndex", objectDoubleType()), null);
        } catch (final LinkageError e) {
            linked = Linkage.keep(68, null, e);
        }
        try {
            return ((CallSite) linked.get()).getTarget().invokeExact(self, index);
        } catch (final Throwable t) {
            throw Linkage.pass(t);
        }
    }

    /** call site specific method handle */
    private static MethodHandle getIndexBootstrap() { Linkage linked = Linkage.cells.get(69);
        if (linked == null) try {
            // Slot 69 holds the indexed-get bootstrap, used only by getIndex.
            linked = Linkage.keep(69, MethodHandles.lookup().findStatic(Linker.class, "bootstrapGetIndex", bootstrapType()), null);
        } catch (final ReflectiveOperationException e) {
            linked = Linkage.keep(69, null, Linkage.failure(e));
        } catch (final LinkageError e) {
            linked = Linkage.keep(69, null, e);
        }
        return((MethodHandle) linked.get());
    }

    /** call site specific method type */
    private static MethodType objectDoubleType() {
        // An Object receiver plus a primitive double index, returning Object.
        return(MethodType.methodType(Object.class, Object.class, double.class));
    }

    /** call site specific method handle */
    private static Object getGlobalImports1(final Object self) { Linkage linked = Linkage.cells.get(70);
        // Slot 70, imports read again inside the loop before each indexed get.
        if (linked == null) try {
            linked = Linkage.keep(70, Linkage.site(globalGetBootstrap(), MethodHandles.lookup(), "imports", unaryObjectType()), null);
        } catch (final LinkageError e) {
            linked = Linkage.keep(70, null, e);
        }
        try {
            return ((CallSite) linked.get()).getTarget().invokeExact(self);
        } catch (final Throwable t) {
            throw Linkage.pass(t);
        }
    }

    /** call site specific method handle */
    private static Object getClassProperty1(final Object self) { Linkage linked = Linkage.cells.get(71);
        if (linked == null) try {
            // Slot 71, the Class member used in the resolver's instanceof test.
            linked = Linkage.keep(71, Linkage.site(getBootstrap(), MethodHandles.lookup(), "Class", unaryObjectType()), null);
        } catch (final LinkageError e) {
            linked = Linkage.keep(71, null, e);
        }
        try {
            return ((CallSite) linked.get()).getTarget().invokeExact(self);
        } catch (final Throwable t) {
            throw Linkage.pass(t);
        }
    }

    /** call site specific method handle */
    private static Object getLang2(final Object self) { Linkage linked = Linkage.cells.get(72);
        if (linked == null) try {
            // Slot 72, lang of the global java, for the resolver's instanceof test.
            linked = Linkage.keep(72, Linkage.site(getBootstrap(), MethodHandles.lookup(), "lang", unaryObjectType()), null);
        } catch (final LinkageError e) {
            linked = Linkage.keep(72, null, e);
        }
        try {
            return ((CallSite) linked.get()).getTarget().invokeExact(self);
        } catch (final Throwable t) {
            throw Linkage.pass(t);
        }
    }

    /** call site specific method handle */
    private static Object getGlobalJava1(final Object self) { Linkage linked = Linkage.cells.get(73);
        if (linked == null) try {
            // Slot 73, global java read for the resolver's instanceof test.
            linked = Linkage.keep(73, Linkage.site(globalGetBootstrap(), MethodHandles.lookup(), "java", unaryObjectType()), null);
        } catch (final LinkageError e) {
            linked = Linkage.keep(73, null, e);
        }
        try {
            return ((CallSite) linked.get()).getTarget().invokeExact(self);
        } catch (final Throwable t) {
            throw Linkage.pass(t);
        }
    }

    /** call site specific method handle */
    private static Object getSimpleName1(final Object self) { Linkage linked = Linkage.cells.get(74);
        if (linked == null) try {
            // Slot 74, getSimpleName on a Class entry, compared with the requested name.
            linked = Linkage.keep(74, Linkage.site(callBootstrap(), MethodHandles.lookup(), "getSimpleName", unaryObjectType()), null);
        } catch (final LinkageError e) {
            linked = Linkage.keep(74, null, e);
        }
        try {
            return ((CallSite) linked.get()).getTarget().invokeExact(self);
        } catch (final Throwable t) {
            throw Linkage.pass(t);
        }
    }

    /** call site specific method handle */
    private static Object callString2(final Object self, final Object subject) { Linkage linked = Linkage.cells.get(75);
        if (linked == null) try {
            // Slot 75, String applied to an import entry that is not a Class, giving the text the
            // package name is cut from.
            linked = Linkage.keep(75, Linkage.site(callBootstrap(), MethodHandles.lookup(), "String", binaryObjectType()), null);
        } catch (final LinkageError e) {
            linked = Linkage.keep(75, null, e);
        }
        try {
            return ((CallSite) linked.get()).getTarget().invokeExact(self, subject);
        } catch (final Throwable t) {
            throw Linkage.pass(t);
        }
    }

    /** call site specific method handle */
    private static Object substring(final Object self, final Object subject, final Object otherSubject) { Linkage linked = Linkage.cells.get(76);
        if (linked == null) try {
            // Slot 76, a substring call with start and end. The resolver passes the prefix length
            // as start and the string length minus one, boxed with toObject, as end.
            linked = Linkage.keep(76, Linkage.site(callBootstrap(), MethodHandles.lookup(), "substring", ternaryObjectType()), null);
        } catch (final LinkageError e) {
            linked = Linkage.keep(76, null, e);
        }
        try {
            return ((CallSite) linked.get()).getTarget().invokeExact(self, subject, otherSubject);
        } catch (final Throwable t) {
            throw Linkage.pass(t);
        }
    }

    /** call site specific method type */
    private static MethodType ternaryObjectType() {
        // Three Objects in and an Object out, the shape of the substring and newInstance sites.
        return(MethodType.methodType(Object.class, Object.class, Object.class, Object.class));
    }

    /** call site specific method handle */
    private static Object getLength1(final Object self) { Linkage linked = Linkage.cells.get(77);
        if (linked == null) try {
            // Slot 77, the length of the literal "[JavaPackage ", which is 13, read dynamically on
            // every package entry.
            linked = Linkage.keep(77, Linkage.site(getBootstrap(), MethodHandles.lookup(), "length", unaryObjectType()), null);
        } catch (final LinkageError e) {
            linked = Linkage.keep(77, null, e);
        }
        try {
            return ((CallSite) linked.get()).getTarget().invokeExact(self);
        } catch (final Throwable t) {
            throw Linkage.pass(t);
        }
    }

    /** call site specific method handle */
    private static Object getLength2(final Object self) { Linkage linked = Linkage.cells.get(78);
        if (linked == null) try {
            // Slot 78, the length of the package string. Subtracting one drops its last character.
            linked = Linkage.keep(78, Linkage.site(getBootstrap(), MethodHandles.lookup(), "length", unaryObjectType()), null);
        } catch (final LinkageError e) {
            linked = Linkage.keep(78, null, e);
        }
        try {
            return ((CallSite) linked.get()).getTarget().invokeExact(self);
        } catch (final Throwable t) {
            throw Linkage.pass(t);
        }
    }

    /** call site specific method handle */
    private static Object callForName(final Object self, final Object subject) { Linkage linked = Linkage.cells.get(79);
        if (linked == null) try {
            // Slot 79, forName called on the global java.lang.Class with the built class name. A
            // failure here lands in the resolver's catch, and the next earlier import is tried.
            linked = Linkage.keep(79, Linkage.site(callBootstrap(), MethodHandles.lookup(), "forName", binaryObjectType()), null);
        } catch (final LinkageError e) {
            linked = Linkage.keep(79, null, e);
        }
        try {
            return ((CallSite) linked.get()).getTarget().invokeExact(self, subject);
        } catch (final Throwable t) {
            throw Linkage.pass(t);
        }
    }

    /** call site specific method handle */
    private static Object getClassProperty(final Object self) { Linkage linked = Linkage.cells.get(80);
        if (linked == null) try {
            // Slot 80, the Class member whose forName the resolver calls.
            linked = Linkage.keep(80, Linkage.site(getBootstrap(), MethodHandles.lookup(), "Class", unaryObjectType()), null);
        } catch (final LinkageError e) {
            linked = Linkage.keep(80, null, e);
        }
        try {
            return ((CallSite) linked.get()).getTarget().invokeExact(self);
        } catch (final Throwable t) {
            throw Linkage.pass(t);
        }
    }

    /** call site specific method handle */
    private static Object getLang(final Object self) { Linkage linked = Linkage.cells.get(81);
        if (linked == null) try {
            // Slot 81, lang of the global java, for the forName lookup.
            linked = Linkage.keep(81, Linkage.site(getBootstrap(), MethodHandles.lookup(), "lang", unaryObjectType()), null);
        } catch (final LinkageError e) {
            linked = Linkage.keep(81, null, e);
        }
        try {
            return ((CallSite) linked.get()).getTarget().invokeExact(self);
        } catch (final Throwable t) {
            throw Linkage.pass(t);
        }
    }

    /** call site specific method handle */
    private static Object getGlobalJava2(final Object self) { Linkage linked = Linkage.cells.get(82);
        if (linked == null) try {
            // Slot 82, global java read for the forName lookup.
            linked = Linkage.keep(82, Linkage.site(globalGetBootstrap(), MethodHandles.lookup(), "java", unaryObjectType()), null);
        } catch (final LinkageError e) {
            linked = Linkage.keep(82, null, e);
        }
        try {
            return ((CallSite) linked.get()).getTarget().invokeExact(self);
        } catch (final Throwable t) {
            throw Linkage.pass(t);
        }
    }

    /** call site specific method handle */
    private static Object getGlobalUndefined(final Object self) { Linkage linked = Linkage.cells.get(83);
        if (linked == null) try {
            // Slot 83, global undefined, returned by the resolver when no import supplied the
            // name.
            linked = Linkage.keep(83, Linkage.site(globalGetBootstrap(), MethodHandles.lookup(), "undefined", unaryObjectType()), null);
        } catch (final LinkageError e) {
            linked = Linkage.keep(83, null, e);
        }
        try {
            return ((CallSite) linked.get()).getTarget().invokeExact(self);
        } catch (final Throwable t) {
            throw Linkage.pass(t);
        }
    }

    /** call site specific method handle */
    private static Object newInstance(final Object self, final Object subject, final Object otherSubject) { Linkage linked = Linkage.cells.get(84);
        if (linked == null) try {
            // Slot 84, newInstance called on the global java.lang.reflect.Array with clazz and
            // length as its two arguments.
            linked = Linkage.keep(84, Linkage.site(callBootstrap(), MethodHandles.lookup(), "newInstance", ternaryObjectType()), null);
        } catch (final LinkageError e) {
            linked = Linkage.keep(84, null, e);
        }
        try {
            return ((CallSite) linked.get()).getTarget().invokeExact(self, subject, otherSubject);
        } catch (final Throwable t) {
            throw Linkage.pass(t);
        }
    }

    /** call site specific method handle */
    private static Object getArray(final Object self) { Linkage linked = Linkage.cells.get(85);
        if (linked == null) try {
            // Slot 85, the Array member of java.lang.reflect.
            linked = Linkage.keep(85, Linkage.site(getBootstrap(), MethodHandles.lookup(), "Array", unaryObjectType()), null);
        } catch (final LinkageError e) {
            linked = Linkage.keep(85, null, e);
        }
        try {
            return ((CallSite) linked.get()).getTarget().invokeExact(self);
        } catch (final Throwable t) {
            throw Linkage.pass(t);
        }
    }

    /** call site specific method handle */
    private static Object getReflect(final Object self) { Linkage linked = Linkage.cells.get(86);
        if (linked == null) try {
            // Slot 86, the reflect member of java.lang.
            linked = Linkage.keep(86, Linkage.site(getBootstrap(), MethodHandles.lookup(), "reflect", unaryObjectType()), null);
        } catch (final LinkageError e) {
            linked = Linkage.keep(86, null, e);
        }
        try {
            return ((CallSite) linked.get()).getTarget().invokeExact(self);
        } catch (final Throwable t) {
            throw Linkage.pass(t);
        }
    }

    /** call site specific method handle */
    private static Object getLang3(final Object self) { Linkage linked = Linkage.cells.get(87);
        if (linked == null) try {
            // Slot 87, lang of the global java, for JavaArray.
            linked = Linkage.keep(87, Linkage.site(getBootstrap(), MethodHandles.lookup(), "lang", unaryObjectType()), null);
        } catch (final LinkageError e) {
            linked = Linkage.keep(87, null, e);
        }
        try {
            return ((CallSite) linked.get()).getTarget().invokeExact(self);
        } catch (final Throwable t) {
            throw Linkage.pass(t);
        }
    }

    /** call site specific method handle */
    private static Object getGlobalJava3(final Object self) { Linkage linked = Linkage.cells.get(88);
        if (linked == null) try {
            // Slot 88, the global java read for JavaArray. 88 is the highest slot used, which
            // matches the cells array size of 89.
            linked = Linkage.keep(88, Linkage.site(globalGetBootstrap(), MethodHandles.lookup(), "java", unaryObjectType()), null);
        } catch (final LinkageError e) {
            linked = Linkage.keep(88, null, e);
        }
        try {
            return ((CallSite) linked.get()).getTarget().invokeExact(self);
        } catch (final Throwable t) {
            throw Linkage.pass(t);
        }
    }
}
