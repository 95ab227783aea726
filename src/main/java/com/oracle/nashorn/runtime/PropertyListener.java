package com.oracle.nashorn.runtime;

/**
 * PropertyListener
 *
 */
public interface PropertyListener {

    /**
     * Invoked when property added
     * @param property property added
     * @param object   the object this property was added to
     */
    void propertyAdded(ScriptObject object, Property property);

    /**
     * Invoked when property deleted
     * @param property property deleted
     * @param object   the object this property was deleted from
     */
    void propertyDeleted(ScriptObject object, Property property);

    /**
     * Invoked when the value of a property is changed
     * @param property property modified
     * @param object   the object that was modified
     * @param oldValue the previous value
     * @param newValue the new value
     */
    void propertyValueChanged(ScriptObject object, Property property, Object oldValue, Object newValue);

    /**
     * Invoked when property changed
     * @param prevProperty previous property
     * @param property     new property
     * @param object       the object being modified
     */
    void propertyModified(ScriptObject object, Property prevProperty, Property property);

    /**
     * Invoked when property flags changed
     * @param propertyFlags flags to change
     * @param property      the property to change
     * @param object        the object being modified
     */
    void propertyModified(ScriptObject object, Property property, int propertyFlags);
}
