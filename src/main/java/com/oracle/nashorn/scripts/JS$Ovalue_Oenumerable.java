package com.oracle.nashorn.scripts;

import com.oracle.nashorn.runtime.PropertyMap;
import com.oracle.nashorn.runtime.ScriptObject;
import com.oracle.nashorn.runtime.ScriptRuntime;

/**
 * Structure of a data property descriptor with a value and the enumerable flag.
 * One public field per property; the static G$ and S$ methods are the property's getter
 * and setter handles.
 */
public class JS$Ovalue_Oenumerable extends ScriptObject {
    /** Value of the property "value". */
    public Object value = ScriptRuntime.UNDEFINED;

    /** Value of the property "enumerable". */
    public Object enumerable = ScriptRuntime.UNDEFINED;

    /**
     * Constructor
     *
     * @param map the property map of the new object
     */
    public JS$Ovalue_Oenumerable(final PropertyMap map) {
        // Until this call returns, both fields still read null rather than UNDEFINED, because
        // field initializers run afterwards.
        super(map);
    }

    /**
     * Getter of the property "value".
     *
     * @param self the object
     *
     * @return the value
     */
    public static Object G$value(final Object self) {
        // This reads the field named value of self, not a parameter. A self of another class
        // throws ClassCastException, and the result is UNDEFINED until set.
        return ((JS$Ovalue_Oenumerable)self).value;
    }

    /**
     * Setter of the property "value".
     *
     * @param self  the object
     * @param value the new value
     */
    public static void S$value(final Object self, final Object value) {
        ((JS$Ovalue_Oenumerable)self).value = value;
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
        return ((JS$Ovalue_Oenumerable)self).enumerable;
    }

    /**
     * Setter of the property "enumerable".
     *
     * @param self  the object
     * @param value the new value
     */
    public static void S$enumerable(final Object self, final Object value) {
        ((JS$Ovalue_Oenumerable)self).enumerable = value;
    }
}
