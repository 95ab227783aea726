package com.oracle.nashorn.scripts;

import com.oracle.nashorn.runtime.PropertyMap;
import com.oracle.nashorn.runtime.ScriptObject;
import com.oracle.nashorn.runtime.ScriptRuntime;

/**
 * Structure of the object that keeps a JavaImporter's imports.
 * One public field per property; the static G$ and S$ methods are the property's getter
 * and setter handles.
 */
public class JS$Oimports extends ScriptObject {
    /** Value of the property "imports". */
    public Object imports = ScriptRuntime.UNDEFINED;

    /**
     * Constructor
     *
     * @param map the property map of the new object
     */
    public JS$Oimports(final PropertyMap map) {
        // Until this call returns, the field still reads null rather than UNDEFINED.
        super(map);
    }

    /**
     * Getter of the property "imports".
     *
     * @param self the object
     *
     * @return the value
     */
    public static Object G$imports(final Object self) {
        // The cast is unchecked, so any other self throws ClassCastException. Reads UNDEFINED
        // until a value is set.
        return ((JS$Oimports)self).imports;
    }

    /**
     * Setter of the property "imports".
     *
     * @param self  the object
     * @param value the new value
     */
    public static void S$imports(final Object self, final Object value) {
        ((JS$Oimports)self).imports = value;
    }
}
