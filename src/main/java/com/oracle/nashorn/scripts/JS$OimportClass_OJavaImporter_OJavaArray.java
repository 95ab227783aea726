package com.oracle.nashorn.scripts;

import com.oracle.nashorn.runtime.PropertyMap;
import com.oracle.nashorn.runtime.ScriptObject;
import com.oracle.nashorn.runtime.ScriptRuntime;

/**
 * Structure of the scope that holds the Java import functions.
 * One public field per property; the static G$ and S$ methods are the property's getter
 * and setter handles.
 */
public class JS$OimportClass_OJavaImporter_OJavaArray extends ScriptObject {
    /** Value of the property "importClass". */
    public Object importClass = ScriptRuntime.UNDEFINED;

    /** Value of the property "JavaImporter". */
    public Object JavaImporter = ScriptRuntime.UNDEFINED;

    /** Value of the property "JavaArray". */
    public Object JavaArray = ScriptRuntime.UNDEFINED;

    /**
     * Constructor
     *
     * @param map the property map of the new object
     */
    public JS$OimportClass_OJavaImporter_OJavaArray(final PropertyMap map) {
        // Until this call returns, all three fields still read null rather than UNDEFINED, because
        // field initializers run afterwards.
        super(map);
    }

    /**
     * Getter of the property "importClass".
     *
     * @param self the object
     *
     * @return the value
     */
    public static Object G$importClass(final Object self) {
        // The cast is unchecked, so a self of any other class throws ClassCastException. Reads
        // UNDEFINED until S$importClass stores a value.
        return ((JS$OimportClass_OJavaImporter_OJavaArray)self).importClass;
    }

    /**
     * Setter of the property "importClass".
     *
     * @param self  the object
     * @param value the new value
     */
    public static void S$importClass(final Object self, final Object value) {
        ((JS$OimportClass_OJavaImporter_OJavaArray)self).importClass = value;
    }

    /**
     * Getter of the property "JavaImporter".
     *
     * @param self the object
     *
     * @return the value
     */
    public static Object G$JavaImporter(final Object self) {
        // The cast is unchecked, so a self of any other class throws ClassCastException. Reads
        // UNDEFINED until S$JavaImporter stores a value.
        return ((JS$OimportClass_OJavaImporter_OJavaArray)self).JavaImporter;
    }

    /**
     * Setter of the property "JavaImporter".
     *
     * @param self  the object
     * @param value the new value
     */
    public static void S$JavaImporter(final Object self, final Object value) {
        ((JS$OimportClass_OJavaImporter_OJavaArray)self).JavaImporter = value;
    }

    /**
     * Getter of the property "JavaArray".
     *
     * @param self the object
     *
     * @return the value
     */
    public static Object G$JavaArray(final Object self) {
        // The cast is unchecked, so a self of any other class throws ClassCastException. Reads
        // UNDEFINED until S$JavaArray stores a value.
        return ((JS$OimportClass_OJavaImporter_OJavaArray)self).JavaArray;
    }

    /**
     * Setter of the property "JavaArray".
     *
     * @param self  the object
     * @param value the new value
     */
    public static void S$JavaArray(final Object self, final Object value) {
        ((JS$OimportClass_OJavaImporter_OJavaArray)self).JavaArray = value;
    }
}
