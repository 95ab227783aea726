package com.oracle.nashorn.scripts;

import com.oracle.nashorn.runtime.PropertyMap;
import com.oracle.nashorn.runtime.ScriptObject;
import com.oracle.nashorn.runtime.ScriptRuntime;

/**
 * Structure of a JavaImporter object, which resolves unknown names by its {@code __noSuchProperty__} hook.
 * One public field per property; the static G$ and S$ methods are the property's getter
 * and setter handles.
 */
public class JS$O__noSuchProperty__ extends ScriptObject {
    /** Value of the property "__noSuchProperty__". */
    public Object __noSuchProperty__ = ScriptRuntime.UNDEFINED;

    /**
     * Constructor
     *
     * @param map the property map of the new object
     */
    public JS$O__noSuchProperty__(final PropertyMap map) {
        // Until this call returns, the field still reads null rather than UNDEFINED, because field
        // initializers run afterwards.
        super(map);
    }

    /**
     * Getter of the property "__noSuchProperty__".
     *
     * @param self the object
     *
     * @return the value
     */
    public static Object G$__noSuchProperty__(final Object self) {
        // The cast is unchecked, so any other self throws ClassCastException. Reads UNDEFINED
        // until S$__noSuchProperty__ stores a value.
        return ((JS$O__noSuchProperty__)self).__noSuchProperty__;
    }

    /**
     * Setter of the property "__noSuchProperty__".
     *
     * @param self  the object
     * @param value the new value
     */
    public static void S$__noSuchProperty__(final Object self, final Object value) {
        ((JS$O__noSuchProperty__)self).__noSuchProperty__ = value;
    }
}
