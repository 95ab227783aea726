package com.oracle.nashorn.scripts;

import com.oracle.nashorn.runtime.PropertyMap;
import com.oracle.nashorn.runtime.ScriptObject;
import com.oracle.nashorn.runtime.ScriptRuntime;

/**
 * Structure of a property descriptor with the three attribute flags.
 * One public field per property; the static G$ and S$ methods are the property's getter
 * and setter handles.
 */
public class JS$Owritable_Oenumerable_Oconfigurable extends ScriptObject {
    /** Value of the property "writable". */
    public Object writable = ScriptRuntime.UNDEFINED;

    /** Value of the property "enumerable". */
    public Object enumerable = ScriptRuntime.UNDEFINED;

    /** Value of the property "configurable". */
    public Object configurable = ScriptRuntime.UNDEFINED;

    /**
     * Constructor
     *
     * @param map the property map of the new object
     */
    public JS$Owritable_Oenumerable_Oconfigurable(final PropertyMap map) {
        // Until this call returns, all three fields still read null rather than UNDEFINED, because
        // field initializers run afterwards.
        super(map);
    }

    /**
     * Getter of the property "writable".
     *
     * @param self the object
     *
     * @return the value
     */
    public static Object G$writable(final Object self) {
        // The cast is unchecked, so a self of any other class throws ClassCastException. Reads
        // UNDEFINED until S$writable stores a value.
        return ((JS$Owritable_Oenumerable_Oconfigurable)self).writable;
    }

    /**
     * Setter of the property "writable".
     *
     * @param self  the object
     * @param value the new value
     */
    public static void S$writable(final Object self, final Object value) {
        ((JS$Owritable_Oenumerable_Oconfigurable)self).writable = value;
    }

    /**
     * Getter of the property "enumerable".
     *
     * @param self the object
     *
     * @return the value
     */
    public static Object G$enumerable(final Object self) {
        // The cast is unchecked, so a self of any other class throws ClassCastException. Reads
        // UNDEFINED until S$enumerable stores a value.
        return ((JS$Owritable_Oenumerable_Oconfigurable)self).enumerable;
    }

    /**
     * Setter of the property "enumerable".
     *
     * @param self  the object
     * @param value the new value
     */
    public static void S$enumerable(final Object self, final Object value) {
        ((JS$Owritable_Oenumerable_Oconfigurable)self).enumerable = value;
    }

    /**
     * Getter of the property "configurable".
     *
     * @param self the object
     *
     * @return the value
     */
    public static Object G$configurable(final Object self) {
        // The cast is unchecked, so a self of any other class throws ClassCastException. Reads
        // UNDEFINED until S$configurable stores a value.
        return ((JS$Owritable_Oenumerable_Oconfigurable)self).configurable;
    }

    /**
     * Setter of the property "configurable".
     *
     * @param self  the object
     * @param value the new value
     */
    public static void S$configurable(final Object self, final Object value) {
        ((JS$Owritable_Oenumerable_Oconfigurable)self).configurable = value;
    }
}
