package com.oracle.nashorn.scripts;

import com.oracle.nashorn.runtime.PropertyMap;
import com.oracle.nashorn.runtime.ScriptObject;
import com.oracle.nashorn.runtime.ScriptRuntime;

/**
 * Structure of an accessor property descriptor with a getter and the enumerable flag.
 * One public field per property; the static G$ and S$ methods are the property's getter
 * and setter handles.
 */
public class JS$Oget_Oenumerable extends ScriptObject {
    /** Value of the property "get". */
    public Object get = ScriptRuntime.UNDEFINED;

    /** Value of the property "enumerable". */
    public Object enumerable = ScriptRuntime.UNDEFINED;

    /**
     * Constructor
     *
     * @param map the property map of the new object
     */
    public JS$Oget_Oenumerable(final PropertyMap map) {
        // Until this call returns, both fields still read null rather than UNDEFINED, because
        // field initializers run afterwards.
        super(map);
    }

    /**
     * Getter of the property "get".
     *
     * @param self the object
     *
     * @return the value
     */
    public static Object G$get(final Object self) {
        // The cast is unchecked, so any other self throws ClassCastException. Reads UNDEFINED
        // until S$get stores a value.
        return ((JS$Oget_Oenumerable)self).get;
    }

    /**
     * Setter of the property "get".
     *
     * @param self  the object
     * @param value the new value
     */
    public static void S$get(final Object self, final Object value) {
        ((JS$Oget_Oenumerable)self).get = value;
    }

    /**
     * Getter of the property "enumerable".
     *
     * @param self the object
     *
     * @return the value
     */
    public static Object G$enumerable(final Object self) {
        // The cast is unchecked, so any other self throws ClassCastException. Reads UNDEFINED
        // until S$enumerable stores a value.
        return ((JS$Oget_Oenumerable)self).enumerable;
    }

    /**
     * Setter of the property "enumerable".
     *
     * @param self  the object
     * @param value the new value
     */
    public static void S$enumerable(final Object self, final Object value) {
        ((JS$Oget_Oenumerable)self).enumerable = value;
    }
}
