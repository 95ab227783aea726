package com.oracle.nashorn.scripts;

import com.oracle.nashorn.runtime.PropertyMap;
import com.oracle.nashorn.runtime.ScriptObject;

/**
 * Empty structure: the instance layout of the functions and objects the resources create.
 */
public class JS$ extends ScriptObject {
    /**
     * Constructor
     *
     * @param map the property map of the new object
     */
    public JS$(final PropertyMap map) {
        // Declares no fields, so the layout is that of ScriptObject alone.
        super(map);
    }
}
