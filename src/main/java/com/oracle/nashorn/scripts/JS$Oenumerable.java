package com.oracle.nashorn.scripts;

import com.oracle.nashorn.runtime.PropertyMap;
import com.oracle.nashorn.runtime.ScriptObject;
import com.oracle.nashorn.runtime.ScriptRuntime;

/**
 * Structure of a property descriptor with the enumerable flag only.
 * One public field per property; the static G$ and S$ methods are the property's getter
 * and setter handles.
 */
public class JS$Oenumerable extends ScriptObject {
    /** Value of the property "enumerable". */
    public Object enumerable = ScriptRuntime.UNDEFINED;

    /**
     * Constructor
     *
     * @param map the property map of the new object
     */
    public JS$Oenumerable(final PropertyMap map) {
        // Until this call returns, the field still reads null rather than UNDEFINED.
        super(map);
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
        // until a value is set.
        return ((JS$Oenumerable)self).enumerable;
    }

    /**
     * Setter of the property "enumerable".
     *
     * @param self  the object
     * @param value the new value
     */
    public static void S$enumerable(final Object self, final Object value) {
        ((JS$Oenumerable)self).enumerable = value;
    }
}
