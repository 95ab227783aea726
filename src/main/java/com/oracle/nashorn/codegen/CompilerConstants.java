/*
 * Collects the JVM names, internal class names, field descriptors, ASM Type objects and method
 * descriptors that bytecode generation uses when it emits calls into the runtime, so every emitter
 * spells each one the same way. Values come from ASM's Type helpers over real classes where a
 * Class literal is available, and from string concatenation over package paths for classes named
 * only as text. Most method constants come as a name and signature pair that belong together in a
 * single call instruction. Static initialization runs top to bottom, so a derived constant must be
 * declared after every constant it reads by simple name. Two small helpers convert between
 * slash-separated and dot-separated class names.
 */
package com.oracle.nashorn.codegen;

import com.oracle.nashorn.runtime.GlobalObject;
import com.oracle.nashorn.runtime.Linker;
import com.oracle.nashorn.runtime.Property;
import com.oracle.nashorn.runtime.PropertyMap;
import com.oracle.nashorn.runtime.ScriptFunction;
import com.oracle.nashorn.runtime.ScriptObject;
import com.oracle.nashorn.runtime.ScriptRuntime;
import com.oracle.nashorn.runtime.Source;
import com.oracle.nashorn.runtime.ThrowException;
import com.oracle.nashorn.runtime.Undefined;

import java.lang.invoke.CallSite;
import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;
import java.util.Iterator;

import org.objectweb.asm.Handle;
import org.objectweb.asm.Type;

/**
 * Compiler related constants, reused in several parts of the compiler. This is
 * essentially used as a symbol table of concrete types, descriptors and names
 * that are static throughout all other parts of the compiler.
 */
public class CompilerConstants {

	/**
	 * Local variable slot numbers for generated methods. Slot 0 is the receiver of an instance
	 * method under JVM rules. Because the numbers are consecutive, each of these slots must hold a
	 * one-slot value such as a reference or an int; a long or a double takes two slots and would
	 * overlap the next index.
	 */
	public static final int selfSlot = 0;

	public static final int scopeSlot = 1;

	public static final int calleeSlot = 2;

	/**
	 * Has the same value as calleeSlot, so a method that uses one of these slot numbers cannot
	 * keep a separate value in the other.
	 */
	public static final int clinitMapSlot = 2;

	public static final int varArgsSlot = 3;

	public static final int argumentsSlot = 4;

	/**
	 * Internal names use slashes, for example java/lang/Boolean. This is the form ASM expects for
	 * owner and class operands in method, field and type instructions.
	 */
	public static final String javaBoolean = Type.getInternalName(Boolean.class);

	public static final String javaDouble = Type.getInternalName(Double.class);

	public static final String javaInteger = Type.getInternalName(Integer.class);

	public static final String javaIterable = Type.getInternalName(Iterable.class);

	public static final String javaIterator = Type.getInternalName(Iterator.class);

	public static final String javaObject = Type.getInternalName(Object.class);

	public static final String javaString = Type.getInternalName(String.class);

	public static final String javaStringBuilder = Type.getInternalName(StringBuilder.class);

	public static final String javaThrowable = Type.getInternalName(Throwable.class);

	/**
	 * Written by hand in internal form because classes in this package are referenced here only as
	 * strings, never as Class literals. If that package is renamed, this string must change with
	 * it, and nothing here checks that the classes exist.
	 */
	public static final String nashornObjectsPackage = "com/oracle/nashorn/objects";

	/**
	 * Gives "com.oracle.nashorn.objects." with a trailing dot. A startsWith test on a binary class
	 * name therefore matches classes inside that package or its subpackages, but not a sibling
	 * such as com.oracle.nashorn.objectsX.
	 */
	public static final String nashornObjectsPackageMarker = binaryName(nashornObjectsPackage) + ".";

	public static final String objectScriptObject = Type.getInternalName(ScriptObject.class);

	public static final String objectScriptFunction = Type.getInternalName(ScriptFunction.class);

	/**
	 * Concatenation gives com/oracle/nashorn/objects/ScriptFunctionImpl. No Class object is
	 * loaded, so a misspelling would only show up when the generated code is linked.
	 */
	public static final String objectScriptFunctionImpl = nashornObjectsPackage + "/ScriptFunctionImpl";

	public static final String objectNativeArguments = nashornObjectsPackage + "/NativeArguments";

	public static final String objectGlobal = nashornObjectsPackage + "/Global";

	public static final String runtimeLinker = Type.getInternalName(Linker.class);

	public static final String runtimeMap = Type.getInternalName(PropertyMap.class);

	public static final String runtimeProperty = Type.getInternalName(Property.class);

	public static final String runtimeRuntime = Type.getInternalName(ScriptRuntime.class);

	public static final String runtimeRuntimeExt = nashornObjectsPackage + "/ScriptRuntimeExt";

	public static final String runtimeThrow = Type.getInternalName(ThrowException.class);

	/**
	 * Field descriptors: a primitive is a single letter (boolean is Z, long is J, void is V), and
	 * a reference type is L, then its internal name, then a semicolon, as in Ljava/lang/Boolean;.
	 * A lowercase constant name marks the primitive and a capitalized one marks the boxed class.
	 */
	public static final String booleanDesc = Type.getDescriptor(boolean.class);

	public static final String BooleanDesc = Type.getDescriptor(Boolean.class);

	public static final String doubleDesc = Type.getDescriptor(double.class);

	public static final String DoubleDesc = Type.getDescriptor(Double.class);

	public static final String intDesc = Type.getDescriptor(int.class);

	public static final String IntegerDesc = Type.getDescriptor(Integer.class);

	public static final String longDesc = Type.getDescriptor(long.class);

	public static final String LongDesc = Type.getDescriptor(Long.class);

	public static final String mapDesc = Type.getDescriptor(PropertyMap.class);

	public static final String methodHandleDesc = Type.getDescriptor(MethodHandle.class);

	public static final String objectArrayDesc = Type.getDescriptor(Object[].class);

	public static final String objectDesc = Type.getDescriptor(Object.class);

	public static final String propertyDesc = Type.getDescriptor(Property.class);

	public static final String scriptDesc = Type.getDescriptor(ScriptObject.class);

	public static final String sourceDesc = Type.getDescriptor(Source.class);

	public static final String StringDesc = Type.getDescriptor(String.class);

	public static final String undefinedDesc = Type.getDescriptor(Undefined.class);

	public static final String voidDesc = Type.getDescriptor(void.class);

	/**
	 * ASM Type objects are the building blocks for the method descriptors further down. Every Type
	 * that a descriptor initializer names must be declared above that initializer.
	 */
	public static final Type booleanType = Type.getType(boolean.class);

	public static final Type BooleanType = Type.getType(Boolean.class);

	public static final Type ClassType = Type.getType(Class.class);

	public static final Type doubleType = Type.getType(double.class);

	public static final Type DoubleType = Type.getType(Double.class);

	public static final Type globalObjectType = Type.getType(GlobalObject.class);

	public static final Type IteratorType = Type.getType(Iterator.class);

	public static final Type IntegerType = Type.getType(Integer.class);

	public static final Type intType = Type.getType(int.class);

	public static final Type longType = Type.getType(long.class);

	public static final Type LongType = Type.getType(Long.class);

	/**
	 * These three Types, together with StringType, supply the parameter and return types of
	 * bootstrapSignature below.
	 */
	public static final Type lookupType = Type.getType(MethodHandles.Lookup.class);

	public static final Type callSiteType = Type.getType(CallSite.class);

	public static final Type mapType = Type.getType(PropertyMap.class);

	public static final Type methodHandleType = Type.getType(MethodHandle.class);

	public static final Type methodTypeType = Type.getType(MethodType.class);

	public static final Type objectArrayType = Type.getType(Object[].class);

	public static final Type numberArrayType = Type.getType(double[].class);

	public static final Type objectType = Type.getType(Object.class);

	public static final Type scriptType = Type.getType(ScriptObject.class);

	public static final Type scriptFunctionType = Type.getType(ScriptFunction.class);

	public static final Type sourceType = Type.getType(Source.class);

	public static final Type StringType = Type.getType(String.class);

	public static final Type StringArrayType = Type.getType(String[].class);

	public static final Type StringBuilderType = Type.getType(StringBuilder.class);

	public static final Type voidType = Type.getType(void.class);

	/**
	 * This is the method name that LINKERBOOTSTRAP points at inside the linker class.
	 */
	public static final String bootstrapName = "bootstrap";

	/**
	 * The Type constants used here and in the descriptors below must stay declared above them,
	 * since Java rejects a simple-name forward reference in a static initializer. The result is
	 * "(Ljava/lang/invoke/MethodHandles$Lookup;Ljava/lang/String;Ljava/lang/invoke/MethodType;)Ljava/lang/invoke/CallSite;".
	 * The first three parameters are the ones the JVM always passes to an invokedynamic bootstrap,
	 * so call sites linked through it supply no static arguments.
	 */
	public static final String bootstrapSignature = Type.getMethodDescriptor(callSiteType, lookupType, StringType,
			methodTypeType);

	/** invokestatic handle (kind 6) to the linker bootstrap method */
	public static final Handle LINKERBOOTSTRAP = new Handle(6, runtimeLinker, bootstrapName, bootstrapSignature);

	/**
	 * From here on, name and signature constants describe the methods that emitted code calls. The
	 * JVM links a call by owner, name and descriptor together, so a pair is only valid as a unit.
	 * For example, setProtoSignature is (Lcom/oracle/nashorn/runtime/ScriptObject;)V.
	 */
	public static final String setProtoName = "setProto";

	public static final String setProtoSignature = Type.getMethodDescriptor(voidType, scriptType);

	public static final String getArgumentName = "getArgument";

	public static final String getArgumentSignature = Type.getMethodDescriptor(objectType, intType);

	public static final String setArgumentName = "setArgument";

	public static final String setArgumentSignature = Type.getMethodDescriptor(voidType, intType, objectType);

	/**
	 * The name "get" is shared across owners. getLongSignature is (J)Ljava/lang/Object;, a method
	 * that takes a long key and returns an Object.
	 */
	public static final String getName = "get";

	public static final String getLongSignature = Type.getMethodDescriptor(objectType, longType);

	public static final String setName = "set";

	public static final String setLongSignature = Type.getMethodDescriptor(voidType, longType, objectType);

	public static final String newMapName = "newMap";

	/**
	 * This descriptor takes a java.lang.Class and returns a PropertyMap:
	 * (Ljava/lang/Class;)Lcom/oracle/nashorn/runtime/PropertyMap;.
	 */
	public static final String newMapSignature = Type.getMethodDescriptor(mapType, ClassType);

	public static final String getMapName = "getMap";

	public static final String getMapSignature = Type.getMethodDescriptor(mapType);

	public static final String mergeMapName = "mergeMap";

	public static final String mergeMapSignature = Type.getMethodDescriptor(scriptType, scriptType);

	public static final String copyFieldsName = "copyFields";

	public static final String copyFieldsSignature = Type.getMethodDescriptor(voidType, scriptType);

	public static final String globalInstanceName = "instance";

	/**
	 * Global is named only by a string path, so this descriptor is put together by hand. "()L" +
	 * com/oracle/nashorn/objects/Global + ";" gives ()Lcom/oracle/nashorn/objects/Global;, a
	 * method with no arguments that returns Global.
	 */
	public static final String globalInstanceSignature = "()L" + objectGlobal + ";";

	public static final String scopeApplyName = "scopeApply";

	public static final String scopeApplySignature = Type.getMethodDescriptor(objectType, objectType, objectArrayType);

	public static final String setArityName = "setArity";

	public static final String setAritySignature = Type.getMethodDescriptor(voidType, intType);

	public static final String addDependenciesName = "addDependencies";

	public static final String addDependenciesSignature = Type.getMethodDescriptor(voidType, methodHandleType,
			objectArrayType);

	/**
	 * Constructor descriptors always return void, V, and are invoked under initName. This one
	 * takes a single PropertyMap.
	 */
	public static final String mapMapConstructorSignature = Type.getMethodDescriptor(voidType, mapType);

	/**
	 * (Ljava/lang/Object;Ljava/lang/String;II)V. Emitted code must push an Object, a String and
	 * two ints, in that order, before invokespecial.
	 */
	public static final String throwConstructorSignature = Type.getMethodDescriptor(voidType, objectType, StringType,
			intType, intType);

	public static final String setIsScopeName = "setIsScope";

	public static final String setIsScopeSignature = Type.getMethodDescriptor(voidType);

	/**
	 * These two match the no-argument StringBuilder constructor, ()V, and the constructor that
	 * takes an int capacity, (I)V.
	 */
	public static final String stringBuilderConstructorSignature = Type.getMethodDescriptor(voidType);

	public static final String stringBuilderConstructorSignature2 = Type.getMethodDescriptor(voidType, intType);

	/**
	 * Eight parameters in this exact order: name, handle, scope, source, long, handle, map and a
	 * boolean. Emitted constructor calls must push arguments in the same order.
	 */
	public static final String functionConstructorSignature = Type.getMethodDescriptor(voidType, StringType,
			methodHandleType, scriptType, sourceType, longType, methodHandleType, mapType, booleanType);

	public static final String mapNewPropertyName = "newProperty";

	/**
	 * This takes a String, an int and two MethodHandles, and returns a PropertyMap.
	 */
	public static final String mapNewPropertySignature = Type.getMethodDescriptor(mapType, StringType, intType,
			methodHandleType, methodHandleType);

	public static final String setUserAccessorsName = "setUserAccessors";

	public static final String setUserAccessorsSignature = Type.getMethodDescriptor(voidType, StringType,
			scriptFunctionType, scriptFunctionType);

	/**
	 * There are three constructor shapes for script objects: one taking a map, one taking a map
	 * plus an Object, and one with no arguments. The call site chooses the shape that matches what
	 * it pushed.
	 */
	public static final String ScriptObjectConstructorSignature = Type.getMethodDescriptor(voidType, mapType);

	public static final String ScriptObjectArgumentsConstructorSignature = Type.getMethodDescriptor(voidType, mapType,
			objectType);

	public static final String ScriptObjectEmptyConstructorSignature = Type.getMethodDescriptor(voidType);

	public static final String valueOfName = "valueOf";

	/**
	 * valueOfName serves both Boolean.valueOf(Z) and Integer.valueOf(I). The owner class and the
	 * descriptor select which method is called.
	 */
	public static final String booleanValueOfSignature = Type.getMethodDescriptor(BooleanType, booleanType);

	public static final String intValueOfSignature = Type.getMethodDescriptor(IntegerType, intType);

	public static final String appendName = "append";

	public static final String appendSignature = Type.getMethodDescriptor(StringBuilderType, StringType);

	public static final String concatName = "concat";

	public static final String concatSignature = Type.getMethodDescriptor(StringType, StringType);

	public static final String toBooleanName = "toBoolean";

	public static final String toBooleanSignature = Type.getMethodDescriptor(booleanType, objectType);

	public static final String toIntegerName = "toInteger";

	public static final String toIntegerSignature = Type.getMethodDescriptor(intType, objectType);

	public static final String toInt32Name = "toInt32";

	/**
	 * This aliases toIntegerSignature, so both are (Ljava/lang/Object;)I, and changing one
	 * descriptor changes the other.
	 */
	public static final String toInt32Signature = toIntegerSignature;

	public static final String doubleToInt32Signature = Type.getMethodDescriptor(intType, doubleType);

	public static final String toLongName = "toLong";

	public static final String toLongSignature = Type.getMethodDescriptor(longType, objectType);

	public static final String toUint32Name = "toUint32";

	/**
	 * This returns long, (Ljava/lang/Object;)J, because an unsigned 32-bit value can reach
	 * 4294967295, which does not fit in an int.
	 */
	public static final String toUint32Signature = toLongSignature;

	/**
	 * This is the double-input variant, (D)J, used when the operand is already a primitive double.
	 */
	public static final String doubleToUint32Signature = Type.getMethodDescriptor(longType, doubleType);

	public static final String toNumberName = "toNumber";

	public static final String toNumberSignature = Type.getMethodDescriptor(doubleType, objectType);

	/**
	 * toStringName pairs with two shapes. The static form, toStringSignature, is
	 * (Ljava/lang/Object;)Ljava/lang/String;. The virtual form, objectToStringSignature, is
	 * ()Ljava/lang/String; and matches Object.toString on the receiver.
	 */
	public static final String toStringName = "toString";

	public static final String toStringSignature = Type.getMethodDescriptor(StringType, objectType);

	public static final String toPrimitiveName = "toPrimitive";

	public static final String toPrimitiveSignature = Type.getMethodDescriptor(objectType, objectType);

	public static final String numberToStringSignature = Type.getMethodDescriptor(StringType, doubleType);

	public static final String objectToStringSignature = Type.getMethodDescriptor(StringType);

	public static final String toObjectName = "toObject";

	/**
	 * toObjectName has three overloads that differ only in the parameter type, I, J and D. The JVM
	 * picks among them by descriptor alone.
	 */
	public static final String intToObjectSignature = Type.getMethodDescriptor(objectType, intType);

	public static final String longToObjectSignature = Type.getMethodDescriptor(objectType, longType);

	public static final String numberToObjectSignature = Type.getMethodDescriptor(objectType, doubleType);

	public static final String toPropertyIteratorName = "toPropertyIterator";

	public static final String toPropertyIteratorSignature = Type.getMethodDescriptor(IteratorType, objectType);

	public static final String toValueIteratorName = "toValueIterator";

	/**
	 * This aliases toPropertyIteratorSignature: both take an Object and return java/util/Iterator.
	 */
	public static final String toValueIteratorSignature = toPropertyIteratorSignature;

	/**
	 * The static forms take the receiver as an explicit first Object parameter. The virtual forms
	 * further down drop it, because an instance call already has its receiver on the stack.
	 */
	public static final String getterStaticSignature = Type.getMethodDescriptor(objectType, objectType);

	public static final String setterStaticSignature = Type.getMethodDescriptor(voidType, objectType, objectType);

	public static final String getterVirtualSignature = Type.getMethodDescriptor(objectType);

	public static final String setterVirtualSignature = Type.getMethodDescriptor(voidType, objectType);

	/**
	 * A "Number" before Index marks a double key, and the word after Index names the value type.
	 * Here getIndexNumber is (Object receiver, Object key) returning D. getNumberIndexNumber, by
	 * contrast, is (Ljava/lang/Object;D)D, with both key and result as doubles.
	 */
	public static final String getIndexNumberSignature = Type.getMethodDescriptor(doubleType, objectType, objectType);

	public static final String getIndexObjectSignature = Type.getMethodDescriptor(objectType, objectType, objectType);

	public static final String setIndexNumberSignature = Type.getMethodDescriptor(voidType, objectType, objectType,
			doubleType);

	public static final String setIndexObjectSignature = Type.getMethodDescriptor(voidType, objectType, objectType,
			objectType);

	public static final String getNumberIndexNumberSignature = Type.getMethodDescriptor(doubleType, objectType,
			doubleType);

	public static final String getNumberIndexObjectSignature = Type.getMethodDescriptor(objectType, objectType,
			doubleType);

	public static final String setNumberIndexNumberSignature = Type.getMethodDescriptor(voidType, objectType,
			doubleType, doubleType);

	public static final String setNumberIndexObjectSignature = Type.getMethodDescriptor(voidType, objectType,
			doubleType, objectType);

	public static final String addName = "ADD";

	public static final String addSignature = Type.getMethodDescriptor(objectType, objectType, objectType);

	public static final String allocateArgumentsName = "allocateArguments";

	/**
	 * The parameters are (Object[], Object, boolean) and the result is an Object:
	 * ([Ljava/lang/Object;Ljava/lang/Object;Z)Ljava/lang/Object;.
	 */
	public static final String allocateArgumentsSignature = Type.getMethodDescriptor(objectType, objectArrayType,
			objectType, booleanType);

	/**
	 * allocateName has two overloads, one over Object[] and one over double[], chosen by which
	 * signature the emitter pairs with it.
	 */
	public static final String allocateName = "allocate";

	public static final String allocateArraySignature = Type.getMethodDescriptor(objectType, objectArrayType);

	public static final String allocateNumberArraySignature = Type.getMethodDescriptor(objectType, numberArrayType);

	public static final String iteratorName = "iterator";

	/**
	 * ()Ljava/util/Iterator; matches Iterable.iterator. With owner javaIterable, the call resolves
	 * to that interface method, and next and hasNext below match the Iterator methods the same
	 * way.
	 */
	public static final String iteratorSignature = Type.getMethodDescriptor(IteratorType);

	public static final String nextName = "next";

	public static final String nextSignature = Type.getMethodDescriptor(objectType);

	public static final String hasNextName = "hasNext";

	public static final String hasNextSignature = Type.getMethodDescriptor(booleanType);

	public static final String equalName = "EQ";

	public static final String equalSignature = Type.getMethodDescriptor(booleanType, objectType, objectType);

	public static final String strictEqualName = "EQ_STRICT";

	/**
	 * This aliases equalSignature, so both equality names take two Objects and return a primitive
	 * boolean, (Ljava/lang/Object;Ljava/lang/Object;)Z.
	 */
	public static final String strictEqualSignature = equalSignature;

	public static final String openWithName = "openWith";

	public static final String openWithSignature = Type.getMethodDescriptor(scriptType, scriptType, objectType);

	public static final String closeWithName = "closeWith";

	public static final String closeWithSignature = Type.getMethodDescriptor(scriptType, scriptType);

	public static final String newRegExpName = "newRegExp";

	public static final String newRegExpSignature = Type.getMethodDescriptor(objectType, StringType, StringType);

	public static final String typeofName = "TYPEOF";

	public static final String typeofSignature = Type.getMethodDescriptor(objectType, objectType);

	public static final String getObjectPrototypeName = "getObjectPrototype";

	public static final String getObjectPrototypeSignature = Type.getMethodDescriptor(scriptType);

	/**
	 * ()Z is shared by every isBuiltin name listed below. Only the method name differs between
	 * those calls.
	 */
	public static final String predicateSignature = Type.getMethodDescriptor(booleanType);

	public static final String isBuiltinArrayName = "isBuiltinArray";

	public static final String isBuiltinBooleanName = "isBuiltinBoolean";

	public static final String isBuiltinDateName = "isBuiltinDate";

	public static final String isBuiltinErrorName = "isBuiltinError";

	public static final String isBuiltinEvalErrorName = "isBuiltinEvalError";

	public static final String isBuiltinFunctionName = "isBuiltinFunction";

	public static final String isBuiltinJavaName = "isBuiltinJava";

	public static final String isBuiltinJavaImporterName = "isBuiltinJavaImporter";

	public static final String isBuiltinJSAdapterName = "isBuiltinJSAdapter";

	public static final String isBuiltinJSONName = "isBuiltinJSON";

	public static final String isBuiltinMathName = "isBuiltinMath";

	public static final String isBuiltinNumberName = "isBuiltinNumber";

	public static final String isBuiltinObjectName = "isBuiltinObject";

	public static final String isBuiltinPackagesName = "isBuiltinPackages";

	public static final String isBuiltinRangeErrorName = "isBuiltinRangeError";

	public static final String isBuiltinReferenceErrorName = "isBuiltinReferenceError";

	public static final String isBuiltinRegExpName = "isBuiltinRegExp";

	public static final String isBuiltinStringName = "isBuiltinString";

	public static final String isBuiltinSyntaxErrorName = "isBuiltinSyntaxError";

	public static final String isBuiltinTypeErrorName = "isBuiltinTypeError";

	public static final String isBuiltinURIErrorName = "isBuiltinURIError";

	public static final String NEWARRAY_LENGTHName = "NEWARRAY_LENGTH";

	/**
	 * NEWARRAY_LENGTH has two overloads: one takes an Object length,
	 * (Ljava/lang/Object;)Ljava/lang/Object;, and the next takes a long, (J)Ljava/lang/Object;.
	 */
	public static final String NEWARRAY_LENGTHSignature = Type.getMethodDescriptor(objectType, objectType);

	public static final String NEWARRAY_INTLENGTHSignature = Type.getMethodDescriptor(objectType, longType);

	/**
	 * The trailing digit equals the number of Object parameters. NEWREGEXP0 is
	 * ()Ljava/lang/Object;, and NEWREGEXP2 takes two Objects.
	 */
	public static final String NEWREGEXP0Name = "NEWREGEXP0";

	public static final String NEWREGEXP0Signature = Type.getMethodDescriptor(objectType);

	public static final String NEWREGEXP1Name = "NEWREGEXP1";

	public static final String NEWREGEXP1Signature = Type.getMethodDescriptor(objectType, objectType);

	public static final String NEWREGEXP2Name = "NEWREGEXP2";

	public static final String NEWREGEXP2Signature = Type.getMethodDescriptor(objectType, objectType, objectType);

	public static final String undefinedName = "UNDEFINED";

	// already converted to number
	public static final String undefinedNumberName = "UNDEFINEDNUMBER";

	public static final String defaultScriptName = "Script";

	public static final String scriptsPackage = "com/oracle/nashorn/scripts";

	/**
	 * This is the class-name marker for generated classes in the scripts package. It is combined
	 * with the package path below to form a dot version and a slash version.
	 */
	public static final String jsObjectMarker = "JO$";

	/**
	 * binaryName runs during static initialization before its declaration further down. This is
	 * legal because only field references by simple name are restricted, and the method reads no
	 * static fields. The result is "com.oracle.nashorn.scripts.JO$".
	 */
	public static final String jsObjectMarkerExternal = binaryName(scriptsPackage) + "." + jsObjectMarker;

	public static final String jsObjectMarkerInternal = scriptsPackage + "/" + jsObjectMarker;

	/**
	 * Length of "com/oracle/nashorn/scripts/JO$": the package part is 3+1+6+1+7+1+7+1 = 27
	 * characters, and the marker adds 3, giving 30. The dot form has the same length, because
	 * replace swaps characters one for one.
	 */
	public static final int jsObjectMarkerLength = jsObjectMarkerInternal.length();

	public static final String runScriptName = "runScript";

	public static final String functionName = "$function";

	public static final String sourceName = "source";

	public static final String strictModeName = "strictMode";

	/**
	 * All of these prefixes start with $. The fixed names that follow instead reuse JavaScript
	 * words such as this and arguments, or use double underscores.
	 */
	public static final String temporaryNamePrefix = "$tmp";

	public static final String quickNamePrefix = "$quick";

	public static final String literalNamePrefix = "$lit";

	public static final String mapNamePrefix = "$map";

	public static final String iteratorNamePrefix = "$iter";

	public static final String tagNamePrefix = "$tag";

	public static final String returnNamePrefix = "$return";

	public static final String exceptionNamePrefix = "$exception";

	public static final String evalReturnValuePrefix = "$evalreturn";

	public static final String thisName = "this";

	/**
	 * The double-underscore names are plain string constants and are not tied to any slot number
	 * by code here.
	 */
	public static final String fileName = "__FILE__";

	public static final String lineName = "__LINE__";

	public static final String scopeName = "__scope__";

	public static final String calleeName = "__callee__";

	public static final String varArgsName = "__varargs__";

	public static final String argumentsName = "arguments";

	public static final String thrownName = "thrown";

	/**
	 * Written as a literal, this equals Type.getMethodDescriptor(voidType), the same value as
	 * setIsScopeSignature, stringBuilderConstructorSignature and
	 * ScriptObjectEmptyConstructorSignature.
	 */
	public static final String voidMethodSignature = "()V";

	/**
	 * <init> and <clinit> are the JVM's reserved method names for constructors and static
	 * initializers. The angle brackets keep them from clashing with any ordinary Java method name.
	 */
	public static final String initName = "<init>";

	public static final String clinitName = "<clinit>";

	/**
	 * The field prefixes are each two characters long, a letter followed by $: G$, N$, O$, P$ and
	 * S$.
	 */
	public static final String getFieldPrefix = "G$";

	public static final String numericFieldPrefix = "N$";

	public static final String objectFieldPrefix = "O$";

	public static final String paramFieldPrefix = "P$";

	public static final String setFieldPrefix = "S$";

	public static final String evalName = "eval";

	/** Converts an internal (slash separated) name to a binary (dot separated) name. */
	public static String binaryName(String name) {
		// String.replace swaps every occurrence and returns a new string. For example,
		// "com/oracle/nashorn/objects" becomes "com.oracle.nashorn.objects". A null name throws
		// NullPointerException.
		return name.replace('/', '.');
	}

	/** Converts a binary (dot separated) name to an internal (slash separated) name. */
	public static String pathName(String name) {
		// This is the reverse of binaryName. A nested-class $ is left untouched, so
		// java.util.Map$Entry becomes java/util/Map$Entry.
		return name.replace('.', '/');
	}

	/**
	 * The descriptor is
	 * (Ljava/lang/Object;Ljava/lang/Object;[Ljava/lang/Object;)Ljava/lang/Object;: two Objects
	 * followed by an Object array, returning an Object.
	 */
	public static final String applySignature = Type.getMethodDescriptor(objectType, objectType, objectType, objectArrayType);

	/**
	 * This takes a ScriptObject and returns a ScriptObject, the same shape as mergeMapSignature.
	 */
	public static final String getTopLevelScopeSignature = Type.getMethodDescriptor(scriptType, scriptType);

	public static final String jsSpillMarker = "JS$";

	public static final String jsSpillMarkerExternal = binaryName(scriptsPackage) + "." + jsSpillMarker;

	/**
	 * The slash form is computed inline instead of being kept in a field.
	 * "com/oracle/nashorn/scripts/JS$" is 27 + 3 = 30 characters, the same length as
	 * jsObjectMarkerLength.
	 */
	public static final int jsSpillMarkerLength = (scriptsPackage + "/" + jsSpillMarker).length();

	/**
	 * Here the JI$ marker is written inline, with no separate marker field or length constant to
	 * go with it.
	 */
	public static final String jsInterfaceMarkerExternal = binaryName(scriptsPackage) + ".JI$";

}
