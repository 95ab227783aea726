package com.oracle.nashorn.scripts;

import com.oracle.nashorn.runtime.PropertyMap;
import com.oracle.nashorn.runtime.ScriptObject;
import com.oracle.nashorn.runtime.ScriptRuntime;

/**
 * Structure of the scope that holds the scripting-mode functions.
 * One public field per property; the static G$ and S$ methods are the property's getter
 * and setter handles.
 */
public class JS$OreadLine_Oread_Oquit extends ScriptObject {
    /** Value of the property "readLine". */
    public Object readLine = ScriptRuntime.UNDEFINED;

    /** Value of the property "read". */
    public Object read = ScriptRuntime.UNDEFINED;

    /** Value of the property "quit". */
    public Object quit = ScriptRuntime.UNDEFINED;

    /**
     * Constructor
     *
     * @param map the property map of the new object
     */
    public JS$OreadLine_Oread_Oquit(final PropertyMap map) {
        // Until this call returns, all three fields still read null rather than UNDEFINED, because
        // field initializers run afterwards.
        super(map);
    }

    /**
     * Getter of the property "readLine".
     *
     * @param self the object
     *
     * @return the value
     */
    public static Object G$readLine(final Object self) {
        // The cast is unchecked, so a self of any other class throws ClassCastException. Reads
        // UNDEFINED until S$readLine stores a value.
        return ((JS$OreadLine_Oread_Oquit)self).readLine;
    }

    /**
     * Setter of the property "readLine".
     *
     * @param self  the object
     * @param value the new value
     */
    public static void S$readLine(final Object self, final Object value) {
        ((JS$OreadLine_Oread_Oquit)self).readLine = value;
    }

    /**
     * Getter of the property "read".
     *
     * @param self the object
     *
     * @return the value
     */
    public static Object G$read(final Object self) {
        // The cast is unchecked, so a self of any other class throws ClassCastException. Reads
        // UNDEFINED until S$read stores a value.
        return ((JS$OreadLine_Oread_Oquit)self).read;
    }

    /**
     * Setter of the property "read".
     *
     * @param self  the object
     * @param value the new value
     */
    public static void S$read(final Object self, final Object value) {
        ((JS$OreadLine_Oread_Oquit)self).read = value;
    }

    /**
     * Getter of the property "quit".
     *
     * @param self the object
     *
     * @return the value
     */
    public static Object G$quit(final Object self) {
        // The cast is unchecked, so a self of any other class throws ClassCastException. Reads
        // UNDEFINED until S$quit stores a value.
        return ((JS$OreadLine_Oread_Oquit)self).quit;
    }

    /**
     * Setter of the property "quit".
     *
     * @param self  the object
     * @param value the new value
     */
    public static void S$quit(final Object self, final Object value) {
        ((JS$OreadLine_Oread_Oquit)self).quit = value;
    }
}
