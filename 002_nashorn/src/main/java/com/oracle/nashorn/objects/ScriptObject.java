package com.oracle.nashorn.objects;

import com.oracle.nashorn.runtime.Context;
import com.oracle.nashorn.runtime.Linker;
import com.oracle.nashorn.runtime.LinkerCallSite;
import com.oracle.nashorn.runtime.Property;
import com.oracle.nashorn.runtime.PropertyMap;
import com.oracle.nashorn.runtime.ScriptRuntime;
import com.oracle.nashorn.scripts.JS$;

import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;
import java.util.Arrays;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.Map;

/**
 * Runtime representation of a script
 * object. This is the default implementation used
 * for all script objects. This implements most of
 * the ECMA5 Objects specification + extensions used
 * internally inside Nashorn
 */
public abstract class ScriptObject {

    /** Method handle to the getter function that binds to this object's prototype. */
    private static final MethodHandle PROTO_GETTER = Linker.getMethodHandle(ScriptObject.class, "getProto");

    /** Method handle to the setter function that binds to this object's prototype. */
    private static final MethodHandle PROTO_SETTER = Linker.getMethodHandle(ScriptObject.class, "setProtoCheck", Object.class);

    /** Reserved name: __proto__ */
    public final static String PROTO_NAME = "__proto__";

    /** Reserved name: __noSuchMethod__ */
    public final static String NO_SUCH_METHOD_NAME = "__noSuchMethod__";

    /** Reserved name: __noSuchProperty__ */
    public final static String NO_SUCH_PROPERTY_NAME = "__noSuchProperty__";

    /** PropertyMap. */
    private PropertyMap map;

    /** Spill growth rate - by how many elements does {@link ScriptObject#spill} grow when it needs to accommodate more elements */
    private static final int SPILLRATE = 8;

    /** Indicates that this script object is not extensible */
    public final static int NOT_EXTENSIBLE = 0b0000_0001;
    /** Indicates that this script object serves as a scope for declared variables. */
    public final static int IS_SCOPE       = 0b0000_0010;

    /**
     * Bit set of NOT_EXTENSIBLE and IS_SCOPE.
     */
    private int flags;

    /** Area for properties added to the object after instantiation, see {@link ScriptObject#spillGetter} */
    private Object[] spill;

    /** Number of spill slots used */
    private int spillCount;

    /** Proto of this object. */
    public ScriptObject __proto__;

    /**
     * Constructor
     */
    public ScriptObject() {
        this((PropertyMap)null);
    }

    /**
     * Constructor
     *
     * @param map initial map
     */
    public ScriptObject(final PropertyMap map) {
        // A null map gets a fresh map for the runtime class. The prototype is set only when a
        // context and a global exist; otherwise __proto__ stays null.
        this.setMap((map == null) ? PropertyMap.newMap(getClass()) : map);
        flags = 0;
        spill = null;
        spillCount = 0;
        final Context cx = Context.getContext();
        if (cx != null) {
            final Global global = cx.getGlobal();
            if (global != null) {
                setProto(ScriptFunction.getPrototype(global.object));
            }
        }
    }

    /**
     * Merge this object's properties into a map. Every property of this object's map that is missing
     * from the given map is added to it with its accessors bound to this object, after which this
     * object gets a fresh map.
     *
     * @param newMap map to receive the properties
     * */
    public void mergeMap(final PropertyMap newMap) {
        // Only keys missing from newMap are added, so entries already in newMap win. The copied
        // accessors are bound to this object, so they keep reading and writing this object's
        // fields and spill after its map is reset.
        for (final Property property : map.getProperties()) {
            final Object key = property.getKey();
            if (newMap.findProperty(key) == null) {
                if (property.hasUserAccessors()) {
                    newMap.newProperty(key, property.getFlags(), bindToThis(property.getGetterFunction()), bindToThis(property.getSetterFunction()));
                } else {
                    newMap.newProperty(key, property.getFlags(), bindToThis(property.getGetter()), bindToThis(property.getSetter()));
                }
            }
        }
        // After the merge this object owns no properties of its own. Its spill array is left
        // untouched because the bound accessors still use it.
        this.setMap(PropertyMap.newMap(getClass()));
    }

    /**
     * Combine the method type of a method handle with a constant argument for the first
     * parameter (e.g. ScriptObject/ScriptFunction)
     * @param accessor method handle to convert
     */
    private MethodHandle bindToThis(final MethodHandle accessor) {
        return bindTo(accessor, this);
    }

    /**
     * Combine the method type of a method handle with a constant argument for the first
     * parameter (e.g. ScriptObject/ScriptFunction)
     * @param accessor  function to convert
     */
    private ScriptFunction bindToThis(final ScriptFunction accessor) {
        // The same ScriptFunction is returned with its invoke handle replaced. Every holder of
        // that function sees the bound handle.
        if (accessor == null) {
            return null;
        }
        MethodHandle methodHandle = accessor.getInvokeHandle();
        methodHandle = bindTo(methodHandle, this);
        accessor.setInvokeHandle(methodHandle);
        return accessor;
    }

    /**
     * Binds the receiver as the first argument, then adds back a dropped placeholder of the
     * original first parameter type. The bound handle therefore keeps its original type, so a call
     * site can still pass its own object, which is ignored. Accessors inherited from another
     * object then read that object.
     */
    private MethodHandle bindTo(MethodHandle methodHandle, final Object receiver) {
        final MethodType methodType = methodHandle.type();
        // bind "this" to the accessor method
        methodHandle = methodHandle.bindTo(receiver);
        // add (and ignore) one more argument so that Object (this, Object) is the signature on bound method handle
        methodHandle = MethodHandles.dropArguments(methodHandle, 0, methodType.parameterType(0));
        return methodHandle;
    }

    /** Create a new empty script object */
    public static ScriptObject newEmptyInstance() {
        return new JS$();
    }

    /** Get the spilled value at a given slot - Nashorn internal use only */
    public static Object getFromSpill(final Object self, final Integer slot) {
        final ScriptObject object = (ScriptObject)self;
        // The slot must lie below spill.length. addSpill and ensureSpill keep it there.
        return object.spill[slot];
    }

    /** Set the spilled value at a given slot - Nashorn internal use only */
    public static void setToSpill(final Object self, final Object key, final Integer slot, final Object value) {
        final ScriptObject object = (ScriptObject)self;
        // Call sites linked against this key are invalidated before a function is stored, so they
        // do not keep calling the old function.
        if (value instanceof ScriptFunction) {
            object.relink(key);
        }
        object.spill[slot] = value;
    }

    /**
     * A one-way flag shared by the call sites linked against one name. It is volatile so that an
     * invalidation made on one thread is seen by guards on another. Once invalid, a Validation
     * never becomes valid again.
     */
    public static class Validation {
        private volatile boolean state;

        public Validation() {
            this.state = true;
        }

        public boolean isValid() {
            return state;
        }

        public void setInvalid() {
            this.state = false;
        }
    }

    /**
     * Created lazily, one per name, in the current context's table. Call sites guarded on the same
     * name share the instance.
     */
    public static Validation getValidation(final String name) {
        final Map<String, Validation> validations = Context.getContext().getValidations();
        Validation validation = validations.get(name);
        if (validation == null) {
            validation = new Validation();
            validations.put(name, validation);
        }
        return validation;
    }

    public void relink(final Object key) {
        if (key instanceof String) {
            final String         name        = (String)key;
            final Map<String, Validation> validations = Context.getContext().getValidations();
            final Validation     validation  = validations.get(name);

            // With no entry, no call site has been guarded on this name yet, so there is nothing
            // to invalidate. Only String keys are tracked.
            if (validation != null) {
                // The fresh Validation is installed before the old one is marked invalid. A site
                // relinking after the failed guard therefore picks up a valid entry, never the
                // stale one.
                validations.put(name, new Validation());
                validation.setInvalid();
            }
        }
    }

    public void relinkAll() {
        for (final Property property : map.getProperties()) {
            relink(property.getKey());
        }
    }

    public void relinkAllProto() {
        // Starts at the prototype, so this object's own properties are not relinked.
        ScriptObject self = __proto__;
        while (self != null) {
            self.relinkAll();
            self = self.__proto__;
        }
    }

    public Iterator<Object> propertyIterator() {
        return new ObjectIterator(this, false);
    }

    public Iterator<Object> valueIterator() {
        return new ObjectIterator(this, true);
    }

    /**
     * ScriptObject iterator - returns the enumerable keys (or their values) of this object and its prototypes
     */
    private static class ObjectIterator implements Iterator<Object> {
        Object[] keys;
        int index;
        boolean values;
        ScriptObject object;

        public ObjectIterator(final ScriptObject object, final boolean values) {
            // Keys are captured once, including enumerable keys from prototypes. Values are read
            // at next(), so they reflect later changes; a deleted key reads as undefined.
            this.keys = object.getKeys(false, true);
            this.index = 0;
            this.values = values;
            this.object = object;
        }

        @Override
        public boolean hasNext() {
            return index < keys.length;
        }

        @Override
        public Object next() {
            final Object key = keys[index++];
            return values ? object.get(key) : key;
        }

        @Override
        public void remove() {
            throw new UnsupportedOperationException();
        }
    }

    private static MethodHandle[] spillGetters = new MethodHandle[SPILLRATE];
    private static MethodHandle[] spillSetters = new MethodHandle[SPILLRATE];

    private static MethodHandle spillGetter = null;
    private static MethodHandle spillSetter = null;

    static {
        spillGetter = Linker.getScriptObjectMethod("getFromSpill", MethodType.methodType(Object.class, Object.class, Integer.class));
        spillSetter = Linker.getScriptObjectMethod("setToSpill" ,  MethodType.methodType(void.class, Object.class, Object.class, Integer.class, Object.class));
    }

    private static MethodHandle truncatingFilter;

    static {
        truncatingFilter = Linker.getMethodHandle(ScriptObject.class, "truncatingFilter", int.class, Object[].class);
    }

    /**
     * Make sure the spill accessors for a slot exist
     * @param slot needed spill slot
     */
    private static void needSpillAccessors(final int slot) {
        final int gettersLength = spillGetters.length;
        // Grows by one SPILLRATE step, which covers slots handed out one after another. The tables
        // are static and shared by all objects because the object is passed to each accessor at
        // call time.
        if (slot >= gettersLength) {
            spillGetters = Arrays.copyOf(spillGetters, gettersLength + SPILLRATE);
            spillSetters = Arrays.copyOf(spillSetters, gettersLength + SPILLRATE);
        }
        if (spillGetters[slot] == null) {
            final Integer indexArg = slot; // needed so we don't autobox with each insert
            // The getter becomes (Object self) -> Object. The setter becomes (Object self, Object
            // key, Object value), and getSpillSetter later fixes the key.
            final MethodHandle getter = MethodHandles.insertArguments(spillGetter, 1, indexArg);
            final MethodHandle setter = MethodHandles.insertArguments(spillSetter, 2, indexArg);
            spillGetters[slot] = getter;
            spillSetters[slot] = setter;
        }
    }

    /**
     * Get a spill getter for a given slot - Nashorn internal use only
     */
    public static MethodHandle getSpillGetter(final int slot) {
        needSpillAccessors(slot);
        return spillGetters[slot];
    }

    /**
     * Get a spill setter for a given slot - Nashorn internal use only
     */
    public static MethodHandle getSpillSetter(final int slot, final Object key) {
        needSpillAccessors(slot);
        // A new handle is built on each call because the key differs per property. Only the slot
        // part is cached.
        return MethodHandles.insertArguments(spillSetters[slot], 1, key);
    }

    private void growSpill(final int size) {
        if (spill == null) {
            spill = new Object[size];
        } else {
            // copyOf keeps the values already spilled. Callers only pass sizes larger than the
            // current length.
            spill = Arrays.copyOf(spill, size);
        }
    }

    private void growSpill() {
        if (spill == null) {
            growSpill(SPILLRATE);
        } else {
            growSpill(spill.length + SPILLRATE);
        }
    }

    private void ensureSpill(final int slot) {
        if (spill == null || slot >= spill.length) {
            // Rounds slot + 1 up to a multiple of SPILLRATE. Slot 0 or 7 gives 8 and slot 8 gives
            // 16. spillCount is raised to cover the slot only when growth happens here.
            growSpill((((slot + SPILLRATE) / SPILLRATE) * SPILLRATE));
            spillCount = Math.max(spillCount, slot + 1);
        }
    }

    private MethodHandle addSpill(final Property property, Object key) {
        // A null key is stored under Property.NULLKEY so map lookups and transitions have a
        // non-null key.
        key = (key == null) ? Property.NULLKEY : key;
        final PropertyMap descMap = map.findDescendent(key);
        Property.SpillProperty newProperty = null;
        // Another object already added this key from the same map: its spill slot is reused and
        // this object's layout is pointed at that descendant. Both objects then share a layout and
        // the guards linked against it.
        if (descMap != null) {
            newProperty = (Property.SpillProperty)descMap.findProperty(key);
            ensureSpill(newProperty.getSlot());
        } else {
            // Slots are handed out consecutively from spillCount. The array grows by SPILLRATE
            // only when every slot is taken.
            if (spill == null || spillCount == spill.length) {
                growSpill();
            }
            final int slot = spillCount++;
            final MethodHandle getter = getSpillGetter(slot);
            final MethodHandle setter = getSpillSetter(slot, key);
            newProperty = new Property.SpillProperty(key, SPILLRATE, slot, getter, setter);
        }
        if (property == null) {
            newProperty = (Property.SpillProperty)addProperty(newProperty);
        } else {
            newProperty = (Property.SpillProperty)modifyProperty(property, newProperty);
        }
        // The layout is switched only after the property is added or replaced, because that step
        // gives this object a new map.
        if (descMap != null) {
            map.setLayout(descMap);
        }

        return newProperty.getSetter();
    }

    /**
     * Get an array of the enumerable property keys of this object and its prototypes
     * @return array object holding the keys
     */
    public ScriptObject getNames() {
        return new NativeArray(getKeys(false, true));
    }

    /** Return a ScriptObject's property keys */
    protected Object[] getKeys(final boolean all, final boolean prototypes) {
        // The insertion-ordered set lists own keys before prototype keys, and a shadowed key
        // appears once. With all set, non-enumerable keys are included too.
        final LinkedHashSet<Object> set = new LinkedHashSet<>();

        if (all) {
            ScriptObject self = this;
            while (self != null) {
                final PropertyMap selfMap = self.map;
                for (final Property property : selfMap.getProperties()) {
                    final Object key = property.getKey();
                    if (!set.contains(key)) {
                        set.add(key);
                    }
                }
                if (prototypes) {
                    self = self.__proto__;
                } else {
                    break;
                }
            }
        } else {
            ScriptObject self = this;
            while (self != null) {
                final PropertyMap selfMap = self.map;
                for (final Property property : selfMap.getProperties()) {
                    if (property.isEnumerable()) {
                        final Object key = property.getKey();
                        if (!set.contains(key)) {
                            set.add(key);
                        }
                    }
                }
                if (prototypes) {
                    self = self.__proto__;
                } else {
                    break;
                }
            }
        }

        return set.toArray();
    }

    /** Get the class name for this ScriptObject */
    public String getClassName() {
        return "Object";
    }

    /** Get the default value for this ScriptObject given a hint
     *  @param hint the hint - null, Number.class or String.class
     *  @return default value
     */
    public Object getDefaultValue(Class<?> hint) {
        // A null hint is treated as Number. String tries toString then valueOf; Number tries them
        // the other way round. Only primitive results are returned. Any other hint returns
        // undefined.
        if (hint == null) {
            hint = Number.class;
        }

        if (hint == String.class) {
            Object toString = get("toString");
            if (toString instanceof ScriptFunction) {
                final Object value = ScriptRuntime.apply(toString, this);
                if (ScriptRuntime.isPrimitive(value)) {
                    return value;
                }
            }

            final Object valueOf = get("valueOf");
            if (valueOf instanceof ScriptFunction) {
                final Object value = ScriptRuntime.apply(valueOf, this);
                if (ScriptRuntime.isPrimitive(value)) {
                    return value;
                }
            }

            ScriptRuntime.typeError("cannot.get.default.string");
        }

        if (hint == Number.class) {
            Object valueOf = get("valueOf");
            if (valueOf instanceof ScriptFunction) {
                final Object value = ScriptRuntime.apply(valueOf, this);
                if (ScriptRuntime.isPrimitive(value)) {
                    return value;
                }
            }

            final Object toString = get("toString");
            if (toString instanceof ScriptFunction) {
                final Object value = ScriptRuntime.apply(toString, this);
                if (ScriptRuntime.isPrimitive(value)) {
                    return value;
                }
            }

            ScriptRuntime.typeError("cannot.get.default.number");
        }

        return ScriptRuntime.UNDEFINED;
    }

    /**
     * Check if this ScriptObject is an instance of the constructor that
     * is the target of this ScriptObject
     * @param instance ScriptObject to check
     */
    public boolean isInstance(final ScriptObject instance) {
        return false;
    }

    protected ScriptObject preventExtensions(final boolean relinkAll) {
        // seal() and freeze() pass false because they have already replaced the map.
        flags |= NOT_EXTENSIBLE;

        if (relinkAll) {
            relinkAll();
        }

        return this;
    }

    public ScriptObject preventExtensions() {
        return preventExtensions(true);
    }

    public boolean isExtensible() {
        return (flags & NOT_EXTENSIBLE) == 0;
    }

    /**
     * Seal this script object.
     * Makes all properties non-configurable and the object non-extensible.
     */
    public ScriptObject seal() {
        setMap(map.seal());

        return preventExtensions(false);
    }

    public boolean isSealed() {
        // Sealed means no configurable property remains and the object is not extensible.
        return map.anyConfigurable() ? false : !isExtensible();
    }

    /**
     * Freeze this script object.
     * Makes all properties unwritable and the object non-extensible.
     */
    public ScriptObject freeze() {
        setMap(map.freeze());

        return preventExtensions(false);
    }

    public boolean isFrozen() {
        return map.anyFrozen() ? false : !isExtensible();
    }

    public void setIsScope() {
        flags |= IS_SCOPE;
    }

    public boolean isScope() {
        return (flags & IS_SCOPE) != 0;
    }

    /** Link a call site according to its call type */
    public boolean lookup(final LinkerCallSite callSite) {
        // GETGLOBAL links like a plain GET. Unknown call types return false and the site stays
        // unlinked.
        switch (callSite.getCallType()) {
        case NEW:
            return findNewMethod(callSite);
        case CALL:
            return findCallMethod(callSite);
        case GET:
        case GETGLOBAL:
            return findGetMethod(callSite);
        case GETINDEX:
            return findGetIndexMethod(callSite);
        case SET:
            return findSetMethod(callSite);
        case SETINDEX:
            return findSetIndexMethod(callSite);
        default:
            return false;
        }
    }

    protected boolean findNewMethod(final LinkerCallSite callSite) {
        // Resolves the newObject overload whose type matches the call site. The guard checks only
        // that the target is a ScriptObject.
        final MethodHandle methodHandle = Linker.getScriptObjectMethod("newObject", callSite.type());
        final LinkerCallSite.Guard guard = new LinkerCallSite.GuardInstance(ScriptObject.class);
        callSite.setMethod(methodHandle, guard);
        return true;
    }

    private static ScriptFunction validateConstructor(final Object constructor) {
        if (constructor instanceof ScriptFunction) {
            final ScriptFunction func = (ScriptFunction)constructor;
            if (func.getConstructHandle() == null) {
                ScriptRuntime.typeError("not.a.constructor", func.getName());
            }
            return func;
        }
        ScriptRuntime.typeError("not.a.function", ScriptRuntime.className(constructor));
        // Reached only if typeError returns. Callers then return undefined.
        return null;
    }

    @SuppressWarnings("unused")
    public static Object newObject(final Object constructor) throws Throwable {
        final ScriptFunction func = validateConstructor(constructor);
        if (func != null) {
            final Object       instance = func.allocate();
            final MethodHandle methodHandle = pairArguments(func.getConstructHandle(), LinkerCallSite.METHODTYPE0);
            final Object       result = (Object)methodHandle.invokeExact(instance);
            // As in ECMA construction, an object returned by the constructor replaces the
            // allocated instance; any other result is ignored.
            return (result instanceof ScriptObject) ? result : instance;
        }
        return ScriptRuntime.UNDEFINED;
    }

    @SuppressWarnings("unused")
    public static Object newObject(final Object constructor, Object arg0) throws Throwable {
        final ScriptFunction func = validateConstructor(constructor);
        if (func != null) {
            final Object       instance = func.allocate();
            final MethodHandle methodHandle = pairArguments(func.getConstructHandle(), LinkerCallSite.METHODTYPE1);
            final Object result = (Object)methodHandle.invokeExact(instance, arg0);
            return (result instanceof ScriptObject) ? result : instance;
        }
        return ScriptRuntime.UNDEFINED;
    }

    @SuppressWarnings("unused")
    public static Object newObject(final Object constructor, Object arg0, Object arg1) throws Throwable {
        final ScriptFunction func = validateConstructor(constructor);
        if (func != null) {
            final Object       instance   = func.allocate();
            final MethodHandle methodHandle = pairArguments(func.getConstructHandle(), LinkerCallSite.METHODTYPE2);
            final Object       result = (Object)methodHandle.invokeExact(instance, arg0, arg1);
            return (result instanceof ScriptObject) ? result : instance;
        }
        return ScriptRuntime.UNDEFINED;
    }

    @SuppressWarnings("unused")
    public static Object newObject(final Object constructor, Object arg0, Object arg1, Object arg2) throws Throwable {
        final ScriptFunction func = validateConstructor(constructor);
        if (func != null) {
            final Object       instance = func.allocate();
            final MethodHandle methodHandle = pairArguments(func.getConstructHandle(), LinkerCallSite.METHODTYPE3);
            final Object result = (Object)methodHandle.invokeExact(instance, arg0, arg1, arg2);
            return (result instanceof ScriptObject) ? result : instance;
        }
        return ScriptRuntime.UNDEFINED;
    }

    @SuppressWarnings("unused")
    public static Object newObject(final Object constructor, Object arg0, Object arg1, Object arg2, Object arg3) throws Throwable {
        final ScriptFunction func = validateConstructor(constructor);
        if (func != null) {
            final Object       instance = func.allocate();
            final MethodHandle methodHandle = pairArguments(func.getConstructHandle(), LinkerCallSite.METHODTYPE4);
            final Object result = (Object)methodHandle.invokeExact(instance, arg0, arg1, arg2, arg3);
            return (result instanceof ScriptObject) ? result : instance;
        }
        return ScriptRuntime.UNDEFINED;
    }

    @SuppressWarnings("unused")
    public static Object newObject(final Object constructor, Object arg0, Object arg1, Object arg2, Object arg3, Object arg4) throws Throwable {
        final ScriptFunction func = validateConstructor(constructor);
        if (func != null) {
            final Object       instance = func.allocate();
            final MethodHandle methodHandle = pairArguments(func.getConstructHandle(), LinkerCallSite.METHODTYPE5);
            final Object result = (Object)methodHandle.invokeExact(instance, arg0, arg1, arg2, arg3, arg4);
            return (result instanceof ScriptObject) ? result : instance;
        }
        return ScriptRuntime.UNDEFINED;
    }

    @SuppressWarnings("unused")
    public static Object newObject(final Object constructor, Object arg0, Object arg1, Object arg2, Object arg3, Object arg4, Object arg5) throws Throwable {
        final ScriptFunction func = validateConstructor(constructor);
        if (func != null) {
            final Object       instance = func.allocate();
            final MethodHandle methodHandle = pairArguments(func.getConstructHandle(), LinkerCallSite.METHODTYPE6);
            final Object result = (Object)methodHandle.invokeExact(instance, arg0, arg1, arg2, arg3, arg4, arg5);
            return (result instanceof ScriptObject) ? result : instance;
        }
        return ScriptRuntime.UNDEFINED;
    }

    @SuppressWarnings("unused")
    public static Object newObject(final Object constructor, Object arg0, Object arg1, Object arg2, Object arg3, Object arg4, Object arg5, Object arg6) throws Throwable {
        final ScriptFunction func = validateConstructor(constructor);
        if (func != null) {
            final Object       instance = func.allocate();
            final MethodHandle methodHandle = pairArguments(func.getConstructHandle(), LinkerCallSite.METHODTYPE7);
            final Object result = (Object)methodHandle.invokeExact(instance, arg0, arg1, arg2, arg3, arg4, arg5, arg6);
            return (result instanceof ScriptObject) ? result : instance;
        }
        return ScriptRuntime.UNDEFINED;
    }

    @SuppressWarnings("unused")
    public static Object newObject(final Object constructor, Object arg0, Object arg1, Object arg2, Object arg3, Object arg4, Object arg5, Object arg6, Object arg7) throws Throwable {
        final ScriptFunction func = validateConstructor(constructor);
        if (func != null) {
            final Object       instance = func.allocate();
            final MethodHandle methodHandle = pairArguments(func.getConstructHandle(), LinkerCallSite.METHODTYPE8);
            final Object result = (Object)methodHandle.invokeExact(instance, arg0, arg1, arg2, arg3, arg4, arg5, arg6, arg7);
            return (result instanceof ScriptObject) ? result : instance;
        }
        return ScriptRuntime.UNDEFINED;
    }

    @SuppressWarnings("unused")
    public static Object newObject(final Object constructor, Object... args) throws Throwable {
        final ScriptFunction func = validateConstructor(constructor);
        if (func != null) {
            final Object       instance = func.allocate();
            // Sites with more than eight arguments pass them as one array, and pairArguments
            // spreads it for the constructor.
            final MethodHandle methodHandle = pairArguments(func.getConstructHandle(), LinkerCallSite.METHODTYPEN);
            final Object result = (Object)methodHandle.invokeExact(instance, args);
            return (result instanceof ScriptObject) ? result : instance;
        }
        return ScriptRuntime.UNDEFINED;
    }

    /**
     * An unknown name goes to __noSuchMethod__. A property whose value is not a function raises a
     * TypeError. Each linked method is wrapped in a Validation guard for the name, so redefining
     * the function forces a relink.
     */
    protected boolean findCallMethod(final LinkerCallSite callSite) {
        final String name = callSite.getName();
        final FindData findData = findProperty(name, true);
        if (findData == null) {
            return noSuchMethod(callSite);
        }
        // Check if this is scripted method
        ScriptFunction getter = findData.getProperty().getGetterFunction();
        // With a user accessor getter we have to retrieve the function through the getter
        // first and call it in turn, so the call site is guarded by a getter guard.
        if (getter != null) {
            // With a user getter, the function is known only after the getter runs. The site is
            // therefore linked through a getter guard and invoked once right away.
            LinkerCallSite.Guard guard = new LinkerCallSite.GuardMap(map);
            guard = new LinkerCallSite.GuardValidation(getValidation(name), guard);
            callSite.setMethod(null, new LinkerCallSite.GuardGetter(this, callSite, findData.getGetter(), guard));
            return callSite.callGuard(this);
        }

        MethodHandle methodHandle = getCallMethodHandle(findData, callSite, null);

        if (methodHandle != null) {
            // Functions found on a scope object are called with the top-level scope as receiver,
            // except eval.
            final boolean useScope = findData.isScope() && !"eval".equals(name);
            if (useScope) {
                methodHandle = bindTo(methodHandle, ScriptRuntime.getTopLevelScope(this));
            }
            // An own property is guarded on object identity. An inherited one is guarded on this
            // object's map.
            LinkerCallSite.Guard guard = (findData.self == this) ?
                new LinkerCallSite.GuardObject(this) :
                new LinkerCallSite.GuardMap(map);
            guard = new LinkerCallSite.GuardValidation(getValidation(name), guard);
            callSite.setMethod(methodHandle, guard);
            return true;
        }
        ScriptRuntime.typeError("cant.call.property", name, ScriptRuntime.toString(this));
        return false;
    }

    /**
     * __proto__ is served by PROTO_GETTER only when no real property of that name exists on the
     * chain. Any other miss goes to __noSuchProperty__.
     */
    protected boolean findGetMethod(final LinkerCallSite callSite) {
        final String name = callSite.getName();
        final MethodType callType = callSite.type();
        final FindData findData = findProperty(name, true);

        if (findData == null) {
            if (PROTO_NAME.equals(name)) {
                MethodHandle methodHandle = PROTO_GETTER;
                methodHandle = methodHandle.asType(callType);
                callSite.setMethod(methodHandle, new LinkerCallSite.GuardInstance(ScriptObject.class));
                return true;
            }
            return noSuchProperty(callSite);
        }

        MethodHandle methodHandle = findData.getGetter();
        if (methodHandle != null) {
            final ScriptObject self = findData.getSelf();

            // An inherited plain getter reads the holder, so it is bound to the holder. User
            // getters are left unbound and receive the call site's receiver.
            if (!findData.getProperty().hasUserGetter() && this != self) {
                methodHandle = bindTo(methodHandle, self);
            }

            methodHandle = methodHandle.asType(callType);
            // Guarded on this object's layout, not on the holder's.
            final LinkerCallSite.Guard guard = new LinkerCallSite.GuardLayout(map.getLayout());
            callSite.setMethod(methodHandle, guard);
            return true;
        }

        return false;
    }

    protected boolean findGetIndexMethod(final LinkerCallSite callSite, final Object... args) {
        MethodHandle methodHandle = null;
        final MethodType callType = callSite.type();
        // A call site typed to return double is linked to getIndexNumber to avoid boxing. Any
        // other return type gets getIndex.
        final String  methodName = callType.returnType() == double.class ? "getIndexNumber" : "getIndex";
        methodHandle = Linker.getScriptObjectMethod(methodName, callSite.type());
        if (methodHandle != null) {
            callSite.setMethod(methodHandle, LinkerCallSite.GuardScriptObject.instance);
            return true;
        }
        return false;
    }

    @SuppressWarnings("unused")
    public static Object getIndex(final Object self, final Object key) {
        return ((ScriptObject)self).get(key);
    }
    @SuppressWarnings("unused")
    public static Object getIndex(final Object self, final double key) {
        // The double key is truncated toward zero by the cast: 1.9 reads index 1, -1.5 reads -1
        // and NaN reads 0.
        return ((ScriptObject)self).get((long)key);
    }

    @SuppressWarnings("unused")
    public static double getIndexNumber(final Object self, final Object key) {
        return ((ScriptObject)self).getNumber(key);
    }
    @SuppressWarnings("unused")
    public static double getIndexNumber(final Object self, final double key) {
        return ((ScriptObject)self).getNumber((long)key);
    }

    protected boolean findSetMethod(final LinkerCallSite callSite) {
        final String name = callSite.getName();
        final MethodType callType = callSite.type();
        // Only scope objects search the prototype chain. A plain object assigns to its own
        // property or adds one.
        FindData findData = findProperty(name, isScope());
        MethodHandle methodHandle = null;

        // __proto__ is handled by PROTO_SETTER only when no property of that name exists.
        if (findData == null && PROTO_NAME.equals(name)) {
            methodHandle = PROTO_SETTER;
            methodHandle = methodHandle.asType(callType);
            callSite.setMethod(methodHandle, new LinkerCallSite.GuardInstance(ScriptObject.class));
            return true;
        }

        if (findData != null) {
            // Writing a non-writable property is silently ignored unless strict mode is on. The
            // site then stays unlinked.
            if (!findData.isWritable()) {
                if (ScriptRuntime.isStrictMode()) {
                    ScriptRuntime.typeError("not.writable", name);
                }
                return false;
            }

            methodHandle = findData.getSetter();
            // Parameter 1 of the call type is the value being stored, after the receiver at
            // position 0.
            final Class<?> valueType = callType.parameterType(1);

            if (methodHandle != null) {
                final MethodType methodType = methodHandle.type();
                // If we overwrite a double property with a non-numeric value,
                // then the setter can't be used. findSetMethod just
                // looks at the setter type, but in this case, we don't want a
                // CCE but a spill property instead.
                if (methodType.parameterCount() > 1 &&
                    methodType.parameterType(1) == double.class &&
                    valueType != double.class &&
                    !Number.class.isAssignableFrom(valueType)) {
                    // With the setter dropped, the code below replaces the property with a spill
                    // property that can hold any value.
                    methodHandle = null;
                } else if (valueType == ScriptFunction.class || valueType == MethodHandle.class) {
                    // Storing a function invalidates sites that call through this name on the
                    // holder.
                    findData.getSelf().relink(name);
                }

                final ScriptObject self = findData.getSelf();
                if (methodHandle != null && !findData.getProperty().hasUserSetter() && this != self) {
                    methodHandle = bindTo(methodHandle, self);
                }
            }
        } else if (!isExtensible()) {
            // No property and the object is not extensible: nothing is added.
            if (ScriptRuntime.isStrictMode()) {
                ScriptRuntime.typeError("not.extensible", name);
            }

            return false;
        }

        if (methodHandle == null) {
            if (findData != null) {
                methodHandle = addSpill(findData.getProperty(), name);
            } else if (isScope()) {
                // scope callsite miss - we have to bind the top level scope object
                final ScriptObject global = ScriptRuntime.getTopLevelScope(this);
                // A scope miss creates the variable on the top-level scope, and the setter is
                // bound to that object rather than this one.
                methodHandle = global.addSpill(null, name);
                methodHandle = bindTo(methodHandle, global);
            } else {
                methodHandle = addSpill(null, name);
            }
        }

        if (methodHandle != null) {
            methodHandle = methodHandle.asType(callType);
            // The layout is read after any addSpill, so the guard matches the map as it is after
            // the property was added.
            final LinkerCallSite.Guard guard = new LinkerCallSite.GuardLayout(map.getLayout());
            callSite.setMethod(methodHandle, guard);
            return true;
        }

        return false;
    }

    protected boolean findSetIndexMethod(final LinkerCallSite callSite) {
        MethodHandle methodHandle = null;
        final MethodType callType = callSite.type();
        final String  methodName = callType.parameterCount() > 1 && callType.parameterType(callType.parameterCount() - 1) == double.class ? "setIndexNumber" : "setIndex";
        methodHandle = Linker.getScriptObjectMethod(methodName, callSite.type());
        if (methodHandle != null) {
            callSite.setMethod(methodHandle, LinkerCallSite.GuardScriptObject.instance);
            return true;
        }
        return false;
    }

    @SuppressWarnings("unused")
    public static void setIndex(final Object self, final Object key, final Object value) {
        ((ScriptObject)self).set(key, value);
    }
    @SuppressWarnings("unused")
    public static void setIndex(final Object self, final double key, final Object value) {
        ((ScriptObject)self).set((long)key, value);
    }
    @SuppressWarnings("unused")
    public static void setIndexNumber(final Object self, final Object key, final double value) {
        ((ScriptObject)self).set(key, value);
    }
    @SuppressWarnings("unused")
    public static void setIndexNumber(final Object self, final double key, final double value) {
        ((ScriptObject)self).set((long)key, value);
    }

    public boolean noSuchMethod(final LinkerCallSite callSite) {
        final String name = callSite.getName();
        final FindData findData = findProperty(NO_SUCH_METHOD_NAME, true);
        if (findData != null) {
            // __noSuchMethod__ receives the missing name as its first argument, after the
            // receiver.
            final MethodHandle methodHandle = getCallMethodHandle(findData, callSite, name);
            if (methodHandle != null) {
                LinkerCallSite.Guard guard = new LinkerCallSite.GuardMap(map);
                guard = new LinkerCallSite.GuardValidation(getValidation(name), guard);
                callSite.setMethod(methodHandle, guard);
                return true;
            }
        }

        // On a scope object an unknown function is a ReferenceError; on other objects it is a
        // TypeError.
        if (isScope()) {
            ScriptRuntime.referenceError("not.defined", name);
        } else {
            ScriptRuntime.typeError("cant.call.property", name, ScriptRuntime.toString(this));
        }
        return false;
    }

    public boolean noSuchProperty(final LinkerCallSite callSite) {
        final String name = callSite.getName();
        final FindData findData = findProperty(NO_SUCH_PROPERTY_NAME, true);
        if (findData != null) {
            final MethodHandle methodHandle = getCallMethodHandle(findData, callSite, name);
            if (methodHandle != null) {
                LinkerCallSite.Guard guard = new LinkerCallSite.GuardMap(map);
                guard = new LinkerCallSite.GuardValidation(getValidation(name), guard);
                callSite.setMethod(methodHandle, guard);
                return true;
            }
        }

        // An unresolved global read on a scope object is a ReferenceError. Other misses leave the
        // site unlinked.
        if ((callSite.getCallType() == LinkerCallSite.CallType.GETGLOBAL) && isScope()) {
            ScriptRuntime.referenceError("not.defined", name);
        }

        return false;
    }


    /**
     * Internal helper class to bundle data when searching for a property in the proto chain
     */
    protected final static class FindData {
        private ScriptObject self;
        private PropertyMap map;
        private Property property;
        private int depth;
        private boolean isScope;

        /**
         * Internal constructor
         *
         * @param self     ScriptObject where to search
         * @param map      PropertyMap where to search
         * @param property Property being searched for
         * @param depth    proto chain depth
         */
        public FindData(final ScriptObject self, final PropertyMap map, final Property property, final int depth) {
            this.self = self;
            this.map = map;
            this.property = property;
            this.depth = depth;
            // Captured when the result is built, from the object that holds the property.
            this.isScope = self.isScope();
        }

        public int getDepth() {
            return depth;
        }

        public int getFlags() {
            return property.getFlags();
        }

        public MethodHandle getGetter() {
            return property.getGetter();
        }

        public final PropertyMap getMap() {
            return map;
        }

        public Property getProperty() {
            return property;
        }

        public PropertyMap getLayout() {
            return map.getLayout();
        }

        public boolean isScope() {
            return isScope;
        }

        public ScriptObject getSelf() {
            return self;
        }

        public MethodHandle getSetter() {
            return property.getSetter();
        }

        public boolean isConfigurable() {
            return property.isConfigurable();
        }

        public boolean isVar() {
            return property.isVar();
        }

        public boolean isWritable() {
            return property.isWritable();
        }
    }

    /**
     * Search the prototype chain for a property.
     * <p>
     * Iterates over the chain and goes straight for each PropertyMap to keep the
     * common lookup path short.
     *
     * @param key     Property key.
     * @param deep    Whether the search should look up proto chain.
     * @return Found property or null if not found.
     */
    protected FindData findProperty(final Object key, final boolean deep) {
        // depth counts prototype hops: 0 is own, 1 is the immediate prototype. With deep false,
        // only this object's map is searched.
        int depth = 0;
        ScriptObject self = this;

        while (self != null) {
            final PropertyMap selfMap = self.map;
            final Property property = selfMap.findProperty(key);
            if (property != null) {
                return new FindData(self, selfMap, property, depth);
            } else if (!deep) {
                return null;
            }

            depth++;
            self = self.__proto__;
        }

        return null;
    }

    /**
     * Add a new property to the object.
     *
     * @param key    Property key.
     * @param flags  Property flags.
     * @param getter Getter for the property, or null if no getter.
     * @param setter Setter for the property, or null if no setter.
     */
    protected Property addProperty(final Object key, final int flags, final MethodHandle getter, final MethodHandle setter) {
        final Property property = new Property(key, flags, getter, setter);
        addProperty(property);
        return property;
    }

    /**
     * This is an internal function for creating user accessors.
     *
     * @param key    Property key.
     * @param flags  Property flags.
     * @param getter user accessor function used as getter for the property
     * @param setter user accessor function used as setter for the property
     */
    protected Property addProperty(final Object key, final int flags, final ScriptFunction getter, final ScriptFunction setter) {
        final Property property = new Property.UserAccessors(key, flags, getter, setter);
        addProperty(property);
        return property;
    }

    /**
     * Add an internally created Property to the property map of this object
     * @param property property to add
     */
    protected Property addProperty(final Property property) {
        // The map is replaced before relinking, so sites that relink afterwards see the new
        // property.
        setMap(map.addProperty(property));
        relink(property.getKey());
        return property;
    }

    /**
     * Delete a property from the object.
     *
     * @param property Property to be deleted.
     * @return True if property was deleted.
     */
    protected boolean deleteProperty(final Property property) {
        final PropertyMap newMap = map.deleteProperty(property);
        // A null map means the property could not be removed. The map stays as it was and no
        // relink happens.
        if (newMap == null) {
            return false;
        }
        setMap(newMap);
        relink(property.getKey());
        return true;
    }

    /**
     * Modify a property in the object.
     *
     * @param oldProperty Property to replace.
     * @param flags       Property flags.
     * @param getter      Getter for the new property.
     * @param setter      Setter for the new property.
     * @return New property.
     */
    protected Property modifyProperty(final Property oldProperty, final int flags, final MethodHandle getter, final MethodHandle setter) {
        Property newProperty = oldProperty.cloneProperty();
        newProperty.setFlags(flags);
        newProperty.setGetter(getter);
        newProperty.setSetter(setter);

        return modifyProperty(oldProperty, newProperty);
    }

    /**
     * Modify an internal ScriptFunction -> ScriptFunction UserAccessor property
     *
     * @param oldProperty Property to replace.
     * @param flags    Property flags.
     * @param getter   Getter for the new property.
     * @param setter   Setter for the new property.
     * @return New property.
     */
    protected Property modifyProperty(final Property oldProperty, final int flags, final ScriptFunction getter, final ScriptFunction setter) {
        final Property newProperty = new Property.UserAccessors(oldProperty.getKey(), flags, getter, setter);
        return modifyProperty(oldProperty, newProperty);
    }

    /**
     * Modify a property in the object.
     *
     * @param oldProperty Property to replace.
     * @param flags       Property flags.
     * @return New property.
     */
    protected Property modifyProperty(final Property oldProperty, final int flags) {
        Property newProperty = oldProperty.cloneProperty();
        newProperty.setFlags(flags);
        return modifyProperty(oldProperty, newProperty);
    }

    /**
     * Modify a property in the object.
     *
     * @param oldProperty Property to replace.
     * @param newProperty Replacement property.
     * @return New property.
     */
    protected Property modifyProperty(final Property oldProperty, final Property newProperty) {
        setMap(map.replaceProperty(oldProperty, newProperty));
        relink(newProperty.getKey());
        return newProperty;
    }

    /**
     * Set user accessor property(getter and/or setter functions)
     *
     * @param key property key
     * @param getter getter function for this property (can be null)
     * @param setter setter function for this property (can be null)
     */
    public void setUserAccessors(final Object key, final ScriptFunction getter, final ScriptFunction setter) {
        final Property oldProperty = map.findProperty(key);
        // Keeps the old flags. A missing key leaves the object unchanged and no property is
        // created.
        if (oldProperty != null) {
            final Property.UserAccessors newProperty = new Property.UserAccessors(oldProperty.getKey(), oldProperty.getFlags(), getter, setter);
            setMap(map.replaceProperty(oldProperty, newProperty));
            relink(key);
        }
    }

    protected Object getValue(final FindData findData) {
        final MethodHandle methodHandle = findData.getGetter();
        if (methodHandle != null) {
            // The getter runs against the holder, which may be a prototype. Any exception it
            // throws is reported as undefined.
            try {
                return methodHandle.invokeWithArguments(findData.getSelf());
            } catch (final Throwable ex) {
                // fall through to undefined
            }
        }

        return ScriptRuntime.UNDEFINED;
    }

    protected MethodHandle getCallMethodHandle(final FindData findData, final LinkerCallSite callSite, final String bindName) {
        final Object value = getValue(findData);
        MethodHandle methodHandle = null;

        if (value instanceof ScriptFunction) {
            final ScriptFunction function = (ScriptFunction)value;
            methodHandle = function.getInvokeHandle();
            final MethodType callType = callSite.type();

            // The bound name goes in at position 1, right after the receiver.
            if (bindName != null) {
                methodHandle = MethodHandles.insertArguments(methodHandle, 1, bindName);
            }

            // A non-function value yields null, which callers treat as not callable.
            methodHandle = pairArguments(methodHandle, callType);
            methodHandle = methodHandle.asType(callType);
        }

        return methodHandle;
    }

    /**
     * ECMA 8.10.4
     * @param key property name
     * @return property descriptor for property
     */
    public Object getOwnPropertyDescriptor(final Object key) {
        // get property. If not defined return undefined.
        final Property property = map.findProperty(key);
        if (property == null) {
            return ScriptRuntime.UNDEFINED;
        }

        // A property with neither accessor function is reported as a data property, read through
        // its getter.
        final ScriptFunction getter = property.getGetterFunction();
        final ScriptFunction setter = property.getSetterFunction();

        // if the property is a data descriptor
        if (getter == null && setter == null) {
            final DataPropertyDescriptor desc = new DataPropertyDescriptor();
            desc.configurable = property.isConfigurable();
            desc.enumerable   = property.isEnumerable();
            desc.writable     = property.isWritable();
            desc.value        = getWithProperty(property);
            return desc;
        }

        final AccessorPropertyDescriptor desc = new AccessorPropertyDescriptor();
        desc.configurable = property.isConfigurable();
        desc.enumerable   = property.isEnumerable();
        desc.get          = getter != null ? getter : ScriptRuntime.UNDEFINED;
        desc.set          = setter != null ? setter : ScriptRuntime.UNDEFINED;
        return desc;
    }

    /**
     * defineOwnProperty - ECMA 8.12.9
     *
     * @param key   property key
     * @param propertyDesc  new property descriptor
     * @param reject whether to throw a type error when the property can't be defined
     *
     * @return true if property was successfully defined
     */
    public boolean defineOwnProperty(final Object key, final Object propertyDesc, final boolean reject) {
        // Follows the ECMA defineOwnProperty order: the missing-property case, no-op descriptors,
        // configurability checks, then the data, accessor or generic conversion. Each refusal
        // returns false and throws only when reject is true.
        Object desc = ScriptRuntime.toPropertyDescriptor(propertyDesc);

        final Object current = getOwnPropertyDescriptor(key);
        final String name = ScriptRuntime.toString(key);

        // current not defined, is object extensible?
        if (current == ScriptRuntime.UNDEFINED) {
            if (isExtensible()) {
                addOwnProperty(key, (PropertyDescriptor)desc);
                return true;
            }
            if (reject) {
                ScriptRuntime.typeError("not.extensible", name);
            }
            return false;
        }

        // desc is subset of current?
        final PropertyDescriptor currentDesc = (PropertyDescriptor)current;
        final PropertyDescriptor newDesc = (PropertyDescriptor)desc;
        // A generic descriptor with neither configurable nor enumerable present changes nothing
        // and is accepted as is.
        if (newDesc instanceof GenericPropertyDescriptor && !newDesc.has("configurable") && !newDesc.has("enumerable")) {
            // every descriptor field is either absent or set to the same value
            return true;
        }

        if (currentDesc.equals(newDesc)) {
            return true;
        }

        // not configurable can not be made configurable
        if (!currentDesc.configurable()) {
            if (newDesc.has("configurable") && newDesc.configurable()) {
                if (reject) {
                    ScriptRuntime.typeError("not.configurable", name);
                }
                return false;
            }
            // not configurable can not change its enumerability
            if (newDesc.has("enumerable") && currentDesc.enumerable() != newDesc.enumerable()) {
                if (reject) {
                    ScriptRuntime.typeError("not.configurable", name);
                }
                return false;
            }
        }

        // Flags are merged from the current descriptor and the fields present in the new one. They
        // are used by the data and accessor branches.
        final int propFlags = ScriptRuntime.mergeFlags(currentDesc, newDesc);

        Property property = map.findProperty(key);

        // data to accessor conversion not allowed
        if ((currentDesc instanceof DataPropertyDescriptor && (newDesc instanceof DataPropertyDescriptor || newDesc instanceof GenericPropertyDescriptor))) {
            // not configurable and not writable can not be made writable
             if (!currentDesc.configurable() && !currentDesc.writable()) {
                if (newDesc.has("writable") && newDesc.writable()) {
                    if (reject) {
                        ScriptRuntime.typeError("not.configurable", name);
                    }
                    return false;
                } else if (newDesc.has("value") && !ScriptRuntime.sameValue(currentDesc.value(), newDesc.value())) {
                    if (reject) {
                        ScriptRuntime.typeError("not.configurable", name);
                    }
                    return false;
                }
            }
            // change value in property map
            if (newDesc.has("value")) {
                // Flags are cleared to 0 first so that set() is not refused on a non-writable
                // property. Bit 1 marks not writable. The merged flags are then applied at the
                // next step.
                property = modifyProperty(property, 0);
                set(key, newDesc.value());
            }
            // Applied after any value change, so a property being made non-writable still receives
            // its new value.
            property = modifyProperty(property, propFlags);
        } else if (currentDesc instanceof AccessorPropertyDescriptor && (newDesc instanceof AccessorPropertyDescriptor || newDesc instanceof GenericPropertyDescriptor)) {
            // configurable check
            if (!currentDesc.configurable() &&
                    ((newDesc.has("get") && !ScriptRuntime.sameValue(currentDesc.get(), newDesc.get())) ||
                    (newDesc.has("set") && !ScriptRuntime.sameValue(currentDesc.set(), newDesc.set())))) {
                if (reject) {
                    ScriptRuntime.typeError("not.configurable", name);
                }
                return false;
            }

            // change value in property map
            property = modifyProperty(property, propFlags,
                newDesc.has("get") ? (ScriptFunction)newDesc.get() : null,
                newDesc.has("set") ? (ScriptFunction)newDesc.set() : null);
        } else { // generic to whatever conversion
            if (!currentDesc.configurable()) {
                if (reject) {
                    ScriptRuntime.typeError("not.configurable", name);
                }
                return false;
            }
            // Flag bits here: 1 not writable, 2 not enumerable, 4 not configurable. Enumerability
            // is always taken from the current descriptor. For example, a non-enumerable current
            // descriptor with writable:false in the new one gives 2 | 1 = 3.
            int flags = 0;
            // configurable, enumerable does not change if not set
            if (!currentDesc.configurable()) {
                flags |= 4; // not configurable
            }
            if (!currentDesc.enumerable()) {
                flags |= 2; // not enumerable
            }
            // writable flag does not change if not set
            if (newDesc.has("writable")) {
                if (!newDesc.writable()) {
                    flags |= 1; // not writable
                }
            } else if (!currentDesc.writable()) {
                flags |= 1; // not writable
            }
            // generic to data conversion
            if (newDesc instanceof DataPropertyDescriptor) {
                if (newDesc.has("value")) {
                    property = modifyProperty(property, 0);
                    set(key, newDesc.value());
                }
                property = modifyProperty(property, flags);
            } else if (newDesc instanceof AccessorPropertyDescriptor) { // generic to accessor conversion
                property = modifyProperty(property, flags,
                    newDesc.has("get") ? (ScriptFunction)newDesc.get() : null,
                    newDesc.has("set") ? (ScriptFunction)newDesc.set() : null);
            }
        }

        return true;
    }

    protected void addOwnProperty(final Object key, final PropertyDescriptor desc) {
        final int propFlags = ScriptRuntime.toFlags(desc);
        PropertyDescriptor pdesc = desc;

        // GenericPropertyDescriptor is just a tag - convert to data descriptor if not yet
        if (desc instanceof GenericPropertyDescriptor) {
            final DataPropertyDescriptor dDesc = new DataPropertyDescriptor();

            if (desc.has("configurable")) {
                dDesc.configurable = desc.configurable();
            }
            if (desc.has("enumerable")) {
                dDesc.enumerable = desc.enumerable();
            }

            pdesc = dDesc;
        }

        // set() creates the property as a spill property when it is missing, so findProperty after
        // it finds the property and its flags can be applied. Callers reach this only on an
        // extensible object.
        if (pdesc instanceof DataPropertyDescriptor) {
            set(key, pdesc.value());
            Property property = map.findProperty(key);
            property = modifyProperty(property, propFlags);
        } else if (pdesc instanceof AccessorPropertyDescriptor) {
            addProperty(key, propFlags, desc.has("get") ? (ScriptFunction)desc.get() : null, desc.has("set") ? (ScriptFunction)desc.set() : null);
        }
    }

    /**
     * Return the ECMA PropertyDescriptor of a property of this object or, failing that,
     * of its immediate prototype.
     *
     * <p>ECMA 8.10.1 IsAccessorDescriptor ( Desc )</p>
     * <p>When the [[Get]] or [[Set]] attribute values of property Desc are specified.</p>
     *
     * <p>ECMA 8.10.2 IsDataDescriptor ( Desc )</p>
     * <p>When either or both the [[Value]] or [[Writable]] attribute values of Desc are specified.</p>
     *
     * <p>ECMA 8.10.5 ToPropertyDescriptor ( Obj )</p>
     * @see <a href="http://ecma-international.org/ecma-262/5.1/#sec-8.10.5">ECMA 5.1 spec</a>
     *
     * @param key property key
     * @return ECMA-262 PropertyDescriptor object, or undefined
     */
    public Object getPropertyDescriptor(final Object key) {
        // Look at this object first, then at its immediate prototype
        Object res = getOwnPropertyDescriptor(key);
        if (res != ScriptRuntime.UNDEFINED) {
            return res;
        }
        // Only one prototype level is consulted, not the whole chain.
        if (__proto__ != null) {
            return __proto__.getOwnPropertyDescriptor(key);
        }

        return ScriptRuntime.UNDEFINED;
    }

    /**
     * Get the value of a property of this object through its getter
     * @param property property to read
     * @return property value
     */
    public Object getWithProperty(final Property property) {
        final FindData findData = new FindData(this, this.map, property, 0);
        return getValue(findData);
    }

    /**
     * ECMA 8.12.3 [[Get]] (P)
     *
     * @param key Property key.
     *
     * @return Property value.
     */
    public Object get(final Object key) {
        final FindData find = findProperty(key, true);
        if (find != null) {
            return getValue(find);
        }

        return ScriptRuntime.UNDEFINED;
    }

    /**
     * ECMA 8.12.3 [[Get]] (P)
     *
     * @param key Property key.
     *
     * @return Property value.
     */
    public Object get(final long key) {
        return get(ScriptRuntime.toObject(key));
    }

    /**
     * Valueconversion for the interpreter
     * @param key key as object
     * @return double value, or NaN if it does not exist
     */
    public double getNumber(final Object key) {
        final FindData find = findProperty(key, true);
        if (find != null) {
            // A getter declared to return double is used without boxing. Any other getter goes
            // through toNumber. A missing getter or a thrown exception yields NaN.
            final MethodHandle methodHandle = find.getGetter();
            try {
                if (methodHandle.type().returnType() == double.class) {
                    return (double)methodHandle.invokeWithArguments(find.getSelf());
                }
                return ScriptRuntime.toNumber(methodHandle.invokeWithArguments(find.getSelf()));
            } catch (final Throwable ex) {
                return Double.NaN;
            }
        }

        return Double.NaN;
    }

    /**
     * Valueconversion for the interpreter
     * @param key introspection key
     * @return double value, or NaN if it does not exist
     */
    public double getNumber(final long key) {
        return getNumber(ScriptRuntime.toObject(key));
    }

    /**
     * Does this object have an own property with the given key
     * @param key property key
     * @return true if own property exists
     */
    public boolean hasOwnProperty(final Object key) {
        final FindData find = findProperty(key, false);
        return find != null;
    }

    /**
     * [[HasProperty]](P), see ES5.1 8.12.6
     *
     * See also {@link ScriptObject#get(Object)}
     *
     * @param key Property key.
     *
     * @return True if property was found.
     */
    public boolean has(final Object key) {
        final FindData find = findProperty(key, true);
        return find != null;
    }

    /**
     * ECMA 8.12.6 [[HasProperty]] (P)
     *
     * @see #get(long)
     *
     * @param key Property key.
     *
     * @return True if property was found.
     */
    public boolean has(final long key) {
        return has(ScriptRuntime.toObject(key));
    }

    /**
     * [[PUT]](P, V) - ECMA 8.12.5
     * Set the value of a property
     *
     * @param key Property key.
     * @param value Value to set.
     */
    public void set(final Object key, final Object value) {
        final FindData find = findProperty(key, false);

        if (find != null) {
            // Only own properties are considered; an inherited one is shadowed by a new own
            // property. A non-writable target is ignored unless strict mode is on.
            if (!find.isWritable()) {
                if (ScriptRuntime.isStrictMode()) {
                    ScriptRuntime.typeError("not.writable", ScriptRuntime.toString(key));
                }
                return;
            }

            MethodHandle methodHandle = find.getSetter();
            if (methodHandle == null) {
                // found property without a setter
                ScriptRuntime.runtimeError("cant.set.readonly.property", ScriptRuntime.toString(key), ScriptRuntime.toString(value));
            }

            final Class<?> fieldType = methodHandle.type().parameterType(1);
            // A double-typed setter accepts only Number values. Anything else skips to the spill
            // fallback.
            if (fieldType != double.class) {
                try {
                    // Call sites linked against this key are invalidated before a function is
                    // stored.
                    if (value instanceof ScriptFunction || value instanceof MethodHandle) {
                        relink(key);
                    }
                    methodHandle.invokeWithArguments(find.getSelf(), value);
                    return;
                } catch (final Throwable ex) {
                    // fall back to a spill property below
                }
            } else if (value instanceof Number) {
                try {
                    methodHandle.invokeWithArguments(find.getSelf(), ((Number)value).doubleValue());
                    return;
                } catch (final Throwable ex) {
                    // fall back to a spill property below
                }
            }

            // The failed property is replaced by a spill property, so later reads and writes go
            // through the spill slot.
            methodHandle = addSpill(find.getProperty(), key);
            try {
                methodHandle.invokeWithArguments(find.getSelf(), value);
                return;
            } catch (final Throwable ex) {
                // Will throw the type error at the end.
            }
        } else {
            if (!isExtensible()) {
                if (ScriptRuntime.isStrictMode()) {
                    ScriptRuntime.typeError("not.extensible", ScriptRuntime.toString(key));
                }
                return;
            }
            MethodHandle methodHandle = addSpill(null, key);
            try {
                methodHandle.invokeWithArguments(this, value);
                return;
            } catch (final Throwable ex) {
                // Will throw the type error at the end.
            }
        }

        // Reached only when the spill store itself threw.
        ScriptRuntime.typeError("cant.set.property.of.undefined", ScriptRuntime.toString(key), ScriptRuntime.toString(value));
    }

    public void set(final Object key, final double value) {
        final FindData find = findProperty(key, false);

        if (find != null) {
            if (!find.isWritable()) {
                if (ScriptRuntime.isStrictMode()) {
                    ScriptRuntime.typeError("not.writable", ScriptRuntime.toString(key));
                }
                return;
            }

            final MethodHandle methodHandle = find.getSetter();
            if (methodHandle != null) {
                final Class<?> fieldType = methodHandle.type().parameterType(1);
                if (fieldType == double.class) {
                    try {
                        methodHandle.invokeWithArguments(this, value);
                    } catch (final Throwable ex) {
                        // fall through to the generic set below
                    }
                }
            }
        } else if (!isExtensible()) {
            if (ScriptRuntime.isStrictMode()) {
                ScriptRuntime.typeError("not.extensible", ScriptRuntime.toString(key));
            }
            return;
        }
        set(key, ScriptRuntime.toObject(value));
    }

    /**
     * [[Put]] (P, V)
     * indexed set implementation - see also {@link ScriptObject#set(Object, Object) } and
     * {{@link ScriptObject#has(long)}
     *
     * @param key index key
     * @param value Value to set.
     */
    public void set(final long key, final Object value) {
        set(ScriptRuntime.toObject(key), value);
    }

    /**
     * [[Put]] (P, V)
     * indexed set implementation - see also {@link ScriptObject#set(Object, double) } and
     * {{@link ScriptObject#has(long)}
     *
     * @param key index key
     * @param value Value to set.
     */
    public void set(final long key, final double value) {
        set(ScriptRuntime.toObject(key), value);
    }

    /**
     * Delete a property of this object
     *
     * @param key key for property
     *
     * @return true unless the property could not be deleted
     */
    public boolean delete(final Object key) {
        final FindData find = findProperty(key, false);

        // On a scope object, a declared var is never deleted and the result is false. Other names
        // are deleted, and no TypeError is ever thrown.
        if (isScope()) {
            /*
             * Scope variables are deleted like any other property, except that
             * no TypeError is thrown; declared variables can not be deleted.
             */

            if (find != null && !find.isVar()) {
                deleteProperty(find.getProperty());
                return true;
            }
            return false;
        }

        // Deleting a missing property succeeds. A non-configurable one is refused, with a
        // TypeError only in strict mode.
        if (find != null) {
            if (!find.isConfigurable()) {
                if (ScriptRuntime.isStrictMode()) {
                    ScriptRuntime.typeError("not.configurable", ScriptRuntime.toString(key));
                }
                return false;
            }

            deleteProperty(find.getProperty());
        }

        return true;
    }

    public boolean delete(final long key) {
        return delete(ScriptRuntime.toObject(key));
    }

    public final PropertyMap getMap() {
        return map;
    }

    protected final void setMap(final PropertyMap map) {
        this.map = map;
    }

    public final PropertyMap getLayout() {
        return map.getLayout();
    }

    public final ScriptObject getProto() {
        return __proto__;
    }

    public final void setProto(final ScriptObject newProto) {
        // Setting the same prototype again is a no-op.
        if (newProto != __proto__) {
            // Sites linked through the old chain are invalidated before the link is replaced. The
            // map also records the new prototype's map.
            relinkAllProto();
            __proto__ = newProto;
            final PropertyMap     newMap = (newProto != null) ? newProto.map : null;
            setMap(map.setProto(newMap));
        }
    }

    public final ScriptObject setProtoCheck(final Object proto) {
        // A null argument clears the prototype. Primitives are converted first, and any other
        // value that does not convert to a ScriptObject is a TypeError.
        if (proto == null || proto instanceof ScriptObject) {
            setProto((ScriptObject)proto);
        } else {
            // coerce non-null primitive args to Object
            final Object newProto = ScriptRuntime.toObject(proto);

            if (newProto instanceof ScriptObject) {
                setProto((ScriptObject)newProto);
            } else {
                ScriptRuntime.typeError("cant.set.proto.to.non.object");
            }
        }

        return __proto__;
    }

    /**
     * Adapt a method handle to the parameter count of a call type, filling missing
     * arguments with undefined, collecting or spreading varargs, or dropping extra arguments.
     *
     * @param methodHandle method handle to adapt
     * @param callType     type of the call
     * @return adapted method handle
     */
    public static MethodHandle pairArguments(MethodHandle methodHandle, final MethodType callType) {
        // Adapts a callee handle to a call site's arity so that any script call can bind to any
        // function. A trailing array parameter counts as varargs only when there are at least two
        // parameters, so a lone array receiver is never spread or collected.
        final MethodType methodType = methodHandle.type();
        final int parameterCount = methodType.parameterCount();
        final int callCount = callType.parameterCount();
        final boolean isCalleeVarArg = parameterCount > 1 && methodType.parameterType(parameterCount - 1).isArray();
        final boolean isCallerVarArg = callCount > 1 && callType.parameterType(callCount - 1).isArray();

        // Too few call arguments: the missing trailing parameters are bound to undefined. For
        // example, a callee (Object, Object, Object) called with (Object) gets two undefined
        // values inserted at position 1. This branch is checked first, so it applies even when the
        // caller passes an array.
        if (callCount < parameterCount) {
            final int missingArgs = parameterCount - callCount;
            final Object[] fillers = new Object[missingArgs];
            Arrays.fill(fillers, ScriptRuntime.UNDEFINED);
            // A callee varargs slot that receives no arguments gets an empty array, never
            // undefined.
            if (isCalleeVarArg) {
                fillers[missingArgs - 1] = new Object[0];
            }
            methodHandle = MethodHandles.insertArguments(methodHandle, parameterCount - missingArgs, fillers);
        } else if (isCalleeVarArg) {
            if (!isCallerVarArg) {
                final int collectedArgs = callCount - parameterCount + 1;
                methodHandle = methodHandle.asCollector(Object[].class, collectedArgs);
            }
        } else if (isCallerVarArg) {
            // Caller passes an array to a fixed-arity callee: the array is spread over the
            // callee's trailing parameters. For example, a callee with 4 parameters called with
            // (Object, Object[]) spreads into 4 - 2 + 1 = 3 parameters.
            final int spreadArgs = parameterCount - callCount + 1;
            methodHandle = methodHandle.asSpreader(Object[].class, spreadArgs);
            // make sure the spread array has exactly the expected length
            final MethodHandle filter = MethodHandles.insertArguments(truncatingFilter, 0, new Integer(spreadArgs));
            // asSpreader fails unless the array has exactly spreadArgs elements, so the array is
            // first truncated or padded to that length.
            methodHandle = MethodHandles.filterArguments(methodHandle, callCount - 1, filter);
        } else if (callCount > parameterCount) {
            // Extra call arguments are dropped from the end. For example, a call of 5 onto a
            // callee of 3 drops the last 2, which are all typed Object.
            final int discardedArgs = callCount - parameterCount;
            final Class<?>[] discards = new Class[discardedArgs];
            Arrays.fill(discards, Object.class);
            methodHandle = MethodHandles.dropArguments(methodHandle, callCount - discardedArgs, discards);
        }

        return methodHandle;
    }

    /**
     * Truncate or pad (with undefined) an array to a given length
     *
     * @param count wanted length
     * @param array array to adjust
     * @return array of length count
     */
    public static Object[] truncatingFilter(final int count, Object[] array) {
        final int length = array.length;
        // The array is returned as is when it already has the wanted length; otherwise a new array
        // is built. With count 3, an array [a] becomes [a, undefined, undefined] and [a, b, c, d,
        // e] becomes [a, b, c].
        if (count != length) {
            final Object[] newArray = new Object[count];
            for (int i = 0; i < count && i < length; i++) {
                newArray[i] = array[i];
            }
            if (length < count) {
                final Object fill = ScriptRuntime.UNDEFINED;
                for (int i = length; i < count; i++) {
                    newArray[i] = fill;
                }
            }
            array = newArray;
        }
        return array;
    }
}
