package com.oracle.nashorn.objects;

import com.oracle.nashorn.runtime.PropertyDescriptor;
import com.oracle.nashorn.runtime.PropertyMap;
import com.oracle.nashorn.runtime.ScriptObject;
import com.oracle.nashorn.runtime.ScriptRuntime;
import com.oracle.nashorn.runtime.Undefined;

/**
 * A plain script object, as made by {@code new Object()}, and the functions of the Object
 * constructor and prototype.
 */
public class NativeObject extends ScriptObject {

    /**
     * Constructor: an empty object whose prototype is set by the caller.
     */
    public NativeObject() {
        // The cast selects the PropertyMap constructor of ScriptObject; the prototype stays unset
        // until the caller sets it.
        super((PropertyMap)null);
    }

    /**
     * Constructor: an empty object with the given prototype.
     *
     * @param proto the prototype, or null
     */
    public NativeObject(final ScriptObject proto) {
        this();
        // The object is built first and given its prototype afterwards. A null proto is passed on
        // as is.
        setProto(proto);
    }

    /**
     * ECMA 15.2.4.2 Object.prototype.toString: {@code [object <class>]}.
     *
     * @param self self reference
     * @return the string
     */
    public static Object toStringImpl(final Object self) {
        // Undefined and null are answered here, as ECMA requires. Only other values reach
        // toObject.
        if (self instanceof Undefined) {
            return "[object Undefined]";
        } else if (self == null) {
            return "[object Null]";
        }
        final Object obj = ScriptRuntimeExt.toObject(self);
        // The cast relies on toObject returning a ScriptObject for every value that is neither
        // null nor undefined.
        return "[object " + ((ScriptObject)obj).getClassName() + "]";
    }

    /**
     * ECMA 15.2.1/15.2.2 Object(value), new Object(value).
     *
     * @param isNew is this a {@code new} call
     * @param self  self reference
     * @param value the value to convert
     * @return a new object, or the value converted to an object
     */
    public static Object construct(final boolean isNew, final Object self, final Object value) {
        // isNew is not consulted, so Object(v) and new Object(v) behave the same.
        if (value == null || value instanceof Undefined) {
            return new NativeObject(Global.instance().getObjectPrototype());
        }
        return ScriptRuntimeExt.toObject(value);
    }

    /**
     * ECMA 15.2.3.6 Object.defineProperty(o, p, attributes).
     *
     * @param self  self reference
     * @param obj   the object
     * @param key   the property name
     * @param attr  the property descriptor
     * @return the object
     */
    public static Object defineProperty(final Object self, final Object obj, final Object key, final Object attr) {
        // The key is converted with ToString first, so 1 and "1" name the same property. The final
        // true matches the Throw flag that ECMA passes here.
        checkObject(obj).defineOwnProperty(ScriptRuntime.toString(key), attr, true);
        return obj;
    }

    /**
     * ECMA 15.2.3.3 Object.getOwnPropertyDescriptor(o, p).
     *
     * @param self self reference
     * @param obj  the object
     * @param key  the property name
     * @return the descriptor, or undefined
     */
    public static Object getOwnPropertyDescriptor(final Object self, final Object obj, final Object key) {
        final Object desc = checkObject(obj).getOwnPropertyDescriptor(ScriptRuntime.toString(key));
        // Anything that is not a PropertyDescriptor, such as undefined for a missing property, is
        // returned unchanged.
        if (!(desc instanceof PropertyDescriptor)) {
            return desc;
        }
        final PropertyDescriptor pd = (PropertyDescriptor)desc;
        final ScriptObject result = new NativeObject(Global.instance().getObjectPrototype());
        // Only the fields the descriptor has are copied. A data property yields value and
        // writable, and an accessor yields get and set.
        if (pd.has(PropertyDescriptor.VALUE)) {
            result.set(PropertyDescriptor.VALUE, pd.getValue());
        }
        if (pd.has(PropertyDescriptor.WRITABLE)) {
            result.set(PropertyDescriptor.WRITABLE, pd.isWritable());
        }
        if (pd.has(PropertyDescriptor.GET)) {
            result.set(PropertyDescriptor.GET, pd.getGetter());
        }
        if (pd.has(PropertyDescriptor.SET)) {
            result.set(PropertyDescriptor.SET, pd.getSetter());
        }
        // Enumerable and configurable are always present in the result.
        result.set(PropertyDescriptor.ENUMERABLE, pd.isEnumerable());
        result.set(PropertyDescriptor.CONFIGURABLE, pd.isConfigurable());
        return result;
    }

    /**
     * ECMA 15.2.3.10 Object.preventExtensions(o).
     *
     * @param self self reference
     * @param obj  the object
     * @return the object
     */
    public static Object preventExtensions(final Object self, final Object obj) {
        // checkObject rejects non-objects with a TypeError, so primitives are not converted here.
        return checkObject(obj).preventExtensions();
    }

    /**
     * ECMA 15.2.3.8 Object.seal(o).
     *
     * @param self self reference
     * @param obj  the object
     * @return the object
     */
    public static Object seal(final Object self, final Object obj) {
        return checkObject(obj).seal();
    }

    /**
     * ECMA 15.2.3.11 Object.isSealed(o).
     *
     * @param self self reference
     * @param obj  the object
     * @return true if sealed
     */
    public static Object isSealed(final Object self, final Object obj) {
        return checkObject(obj).isSealed();
    }

    /**
     * ECMA 15.2.3.9 Object.freeze(o).
     *
     * @param self self reference
     * @param obj  the object
     * @return the object
     */
    public static Object freeze(final Object self, final Object obj) {
        return checkObject(obj).freeze();
    }

    /**
     * ECMA 15.2.3.12 Object.isFrozen(o).
     *
     * @param self self reference
     * @param obj  the object
     * @return true if frozen
     */
    public static Object isFrozen(final Object self, final Object obj) {
        return checkObject(obj).isFrozen();
    }

    /**
     * ECMA 15.2.4.3 Object.prototype.toLocaleString(): calls {@code this.toString()}.
     *
     * @param self self reference
     * @return the result of toString
     */
    public static Object toLocaleString(final Object self) {
        // toString is looked up on the converted object but called with the original self as this.
        return ScriptRuntime.apply(((ScriptObject)ScriptRuntimeExt.toObject(self)).get("toString"), self);
    }

    /**
     * ECMA 15.2.4.4 Object.prototype.valueOf().
     *
     * @param self self reference
     * @return the object
     */
    public static Object valueOf(final Object self) {
        return ScriptRuntimeExt.toObject(self);
    }

    /**
     * typeError is expected to throw. Otherwise the cast below would fail on a non-object.
     */
    private static ScriptObject checkObject(final Object obj) {
        if (!(obj instanceof ScriptObject)) {
            ScriptRuntimeExt.typeError("not.an.object", ScriptRuntime.toString(obj));
        }
        return (ScriptObject)obj;
    }
}
