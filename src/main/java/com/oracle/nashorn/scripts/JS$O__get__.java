package com.oracle.nashorn.scripts;

import com.oracle.nashorn.runtime.PropertyMap;
import com.oracle.nashorn.runtime.ScriptObject;
import com.oracle.nashorn.runtime.ScriptRuntime;

/**
 * Structure of an accessor descriptor object with a {@code __get__} member.
 * One public field per property; the static G$ and S$ methods are the property's getter
 * and setter handles.
 */
public class JS$O__get__ extends ScriptObject {
    /** Value of the property "__get__". */
    public Object __get__ = ScriptRuntime.UNDEFINED;

    /**
     * Constructor
     *
     * @param map the property map of the new object
     */
    public JS$O__get__(final PropertyMap map) {
        // Until this call returns, the field still reads null rather than UNDEFINED.
        super(map);
    }

    /**
     * Getter of the property "__get__".
     *
     * @param self the object
     *
     * @return the value
     */
    public static Object G$__get__(final Object self) {
        // The cast is unchecked, so any other self throws ClassCastException. Reads UNDEFINED
        // until a value is set.
        return ((JS$O__get__)self).__get__;
    }

    /**
     * Setter of the property "__get__".
     *
     * @param self  the object
     * @param value the new value
     */
    public static void S$__get__(final Object self, final Object value) {
        ((JS$O__get__)self).__get__ = value;
    }
}
