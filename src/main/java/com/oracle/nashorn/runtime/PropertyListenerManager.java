package com.oracle.nashorn.runtime;

import java.util.ArrayList;
import java.util.List;

/**
 * Keeps the listeners of an object's property changes. On an object that other objects
 * inherit from, changes that may alter what a lookup finds (added, deleted or modified
 * properties) also invalidate the {@link Invalidate} key of the property, so call sites
 * linked through the prototype chain relink. Changes an object hears from its prototype
 * are passed on to its own listeners.
 */
public abstract class PropertyListenerManager implements PropertyListener {
    /** Listeners, created on the first add */
    private List<PropertyListener> listeners;

    /** Set once some object has this one as its prototype */
    private boolean inherited;

    /**
     * Record that some object has this one as its prototype.
     */
    void markInherited() {
        // Never cleared once set. From then on, every added, deleted or modified property of this
        // object invalidates its key, and so do the changes passed on from its own prototype.
        inherited = true;
    }

    /**
     * Invalidate the links that depend on a property of this object through the prototype chain
     */
    private void invalidate(final Property property) {
        // An object no one inherits from skips invalidation, so changes to it do not relink call
        // sites guarded on the same key elsewhere.
        if (inherited) {
            Invalidate.invalidate(property.getKey());
        }
    }

    /**
     * Add a listener, once
     *
     * @param listener the listener
     */
    public synchronized void addPropertyListener(final PropertyListener listener) {
        // The list is created lazily, so objects that never get a listener keep no list.
        if (listeners == null) {
            listeners = new ArrayList<>();
        }
        // Adding a listener that is already present, by equals, does nothing, so each listener is
        // told of a change once.
        if (!listeners.contains(listener)) {
            listeners.add(listener);
        }
    }

    /**
     * Remove a listener
     *
     * @param listener the listener
     */
    public synchronized void removePropertyListener(final PropertyListener listener) {
        if (listeners != null) {
            listeners.remove(listener);
        }
    }

    /**
     * Get a snapshot of the listeners, so listeners may change while being notified
     */
    private synchronized PropertyListener[] getListeners() {
        // The copy is taken under the lock. A listener added during a notification misses that
        // change, and one removed during it still receives it.
        return listeners == null ? new PropertyListener[0] : listeners.toArray(new PropertyListener[0]);
    }

    /**
     * Tell listeners that a property was added
     *
     * @param object   the object the property was added to
     * @param property the property
     */
    protected void notifyPropertyAdded(final ScriptObject object, final Property property) {
        // Switch points are invalidated before any listener runs, so a listener that relinks sees
        // the new state.
        invalidate(property);
        for (final PropertyListener listener : getListeners()) {
            listener.propertyAdded(object, property);
        }
    }

    /**
     * Tell listeners that a property was deleted
     *
     * @param object   the object the property was deleted from
     * @param property the property
     */
    protected void notifyPropertyDeleted(final ScriptObject object, final Property property) {
        invalidate(property);
        for (final PropertyListener listener : getListeners()) {
            listener.propertyDeleted(object, property);
        }
    }

    /**
     * Tell listeners that a property was replaced by another
     *
     * @param object       the object
     * @param prevProperty the previous property
     * @param property     the new property
     */
    protected void notifyPropertyModified(final ScriptObject object, final Property prevProperty, final Property property) {
        // Invalidation uses the new property's key, not prevProperty's.
        invalidate(property);
        for (final PropertyListener listener : getListeners()) {
            listener.propertyModified(object, prevProperty, property);
        }
    }

    /**
     * Tell listeners that the value of a property changed
     *
     * @param object   the object
     * @param property the property
     * @param oldValue the previous value
     * @param newValue the new value
     */
    protected void notifyPropertyValueChanged(final ScriptObject object, final Property property, final Object oldValue, final Object newValue) {
        // A value change leaves switch points alone. Only added, deleted or modified properties
        // invalidate.
        for (final PropertyListener listener : getListeners()) {
            listener.propertyValueChanged(object, property, oldValue, newValue);
        }
    }

    /**
     * Changes heard from the prototype are raised again as this object's own. They invalidate if
     * this object is inherited and then reach its listeners, so a change travels down a chain of
     * prototypes.
     */
    @Override
    public void propertyAdded(final ScriptObject object, final Property property) {
        notifyPropertyAdded(object, property);
    }

    @Override
    public void propertyDeleted(final ScriptObject object, final Property property) {
        notifyPropertyDeleted(object, property);
    }

    @Override
    public void propertyValueChanged(final ScriptObject object, final Property property, final Object oldValue, final Object newValue) {
        notifyPropertyValueChanged(object, property, oldValue, newValue);
    }

    @Override
    public void propertyModified(final ScriptObject object, final Property prevProperty, final Property property) {
        notifyPropertyModified(object, prevProperty, property);
    }

    @Override
    public void propertyModified(final ScriptObject object, final Property property, final int propertyFlags) {
        // A change of flags alone also invalidates, unlike a value change.
        invalidate(property);
        for (final PropertyListener listener : getListeners()) {
            listener.propertyModified(object, property, propertyFlags);
        }
    }
}
