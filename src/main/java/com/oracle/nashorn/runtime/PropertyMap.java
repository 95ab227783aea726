package com.oracle.nashorn.runtime;

import java.lang.invoke.MethodHandle;
import java.lang.invoke.SwitchPoint;
import java.util.Collection;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.NoSuchElementException;
import java.util.Set;

/**
 * Property Map. Maps properties by key for a structure class.
 * <p>
 * Adding or deleting properties and changing the prototype create new maps, which are
 * cached in the originating map so that the same change yields the same map again.
 */
public final class PropertyMap implements Iterable<Object> {
    /** Class whose instances this map describes */
    private final Class<?> structure;

    /** Context where object maps are registered */
    private final Context context;

    /** Map of properties. */
    private final LinkedHashMap<Object, Property> map;

    /** Map this one was cloned from. */
    private PropertyMap parent;

    /** Cached hash code */
    private int hashCode;

    /** Cached property; simplifies lookup by property. */
    private Property cache;

    /** Prototype */
    private ScriptObject proto;

    /** Cached prototype hierarchy. */
    private LinkedHashMap<ScriptObject, PropertyMap> protos;

    /** Map flags, {@link #NOT_EXTENSIBLE} */
    private int flags;

    /** Flag: no properties may be added to objects with this map. */
    private static final int NOT_EXTENSIBLE = 1;

    /** Map of descendants, keyed by the added or deleted property. */
    private LinkedHashMap<Object, PropertyMap> descendants;

    private PropertyMap(final Class<?> structure, final Context context) {
        this.structure	  = structure;
        this.context      = context;
        this.map          = new LinkedHashMap<>();
        this.parent       = null;
        this.hashCode     = 0;
        this.cache        = null;
        this.proto        = null;
        this.protos       = null;
        this.descendants  = null;
    }

    /**
     * The parent link and proto are carried over. Descendants, proto cache, hash and lookup cache
     * start empty.
     */
    private PropertyMap(final PropertyMap propertyMap, final boolean cloneProperties) {
        this(propertyMap.structure, propertyMap.context);

        this.parent = propertyMap;
        this.proto  = propertyMap.proto;
        this.flags  = propertyMap.flags;

        // Cloned properties let the new map change flags without affecting this map. Otherwise
        // both maps share the same Property objects.
        if (cloneProperties) {
            for (Property property : propertyMap.map.values()) {
                final Object key = property.getKey();
                // Insertion order is preserved, which hashCode, equals and the descriptor strings
                // depend on.
                this.map.put(key, property.cloneProperty());
            }
        } else {
            map.putAll(propertyMap.map);
        }
    }

    /**
     * Create a new property map from an existing one
     *
     * @param propertyMap property map
     * @param cloneProps  true if properties in old map should be cloned
     *
     * @return new {@link PropertyMap}
     */
    public static PropertyMap newMap(final PropertyMap propertyMap, final boolean cloneProps) {
        return new PropertyMap(propertyMap, cloneProps);
    }

    /**
     * Get the initial property map for a structure class in its context
     *
     * @param structure class to which this map belongs to
     *
     * @return initial {@link PropertyMap}
     */
    public static PropertyMap newMap(final Class<?> structure) {
        final Context context = Context.fromClass(structure);
        return newMap(context, structure);
    }


    private static PropertyMap newMap(final Context context, final Class<?> structure) {
        // Lock on the context so that concurrent callers for one structure get the same initial
        // map.
        synchronized(context) {
            PropertyMap initialMap = context.getInitialMap(structure);
            if (initialMap == null) {
                initialMap = new PropertyMap(structure, context);
                context.putInitialMap(structure, initialMap);
            }
            return initialMap;
        }
    }

    private void addDescendant(final Object key, final PropertyMap newMap) {
        if (descendants == null) {
            descendants = new LinkedHashMap<>();
        }

        // A later map for the same key replaces the earlier one.
        descendants.put(key, newMap);
    }

    private PropertyMap checkDescendents(final Object key) {
        return descendants == null ? null : descendants.get(key);
    }

    /**
     * Search the descendants of this map, depth first, for one derived with the given key
     *
     * @param key key
     * @return descendent property map or null if not found
     */
    public PropertyMap findDescendent(final Object key) {
        // First checks this map's direct descendants, then recurses into each descendant in
        // insertion order. The first match wins.
        PropertyMap decendent = null;

        if (descendants != null) {
            decendent = descendants.get(key);

            if (decendent == null) {
                for (PropertyMap deeper : descendants.values()) {
                    decendent = deeper.findDescendent(key);
                    if (decendent != null) {
                        return decendent;
                    }
                }
            }
        }

        return decendent;
    }

    /**
     * Get a string descriptor of this property map: the descriptors of the selected
     * properties, each preceded by a soft hyphen separator
     * @param isSpill true to describe the spill properties, false for the others
     * @return descriptor string
     */
    public String getDescriptor(boolean isSpill) {
        final StringBuilder descriptor = new StringBuilder();

        if (isSpill) {
            for (final Property property : map.values()) {
                if (property.isSpill()) {
                    descriptor.append('\u00ad');
                    descriptor.append(property.getDescriptor());
                }
            }
        } else {
            for (final Property property : map.values()) {
                if (!property.isSpill()) {
                    descriptor.append('\u00ad');
                    descriptor.append(property.getDescriptor());
                }
            }
        }

        return descriptor.toString();
    }

    public static LinkedList<String> getFields(final String descriptor) {
        final int length = descriptor.length();
        final LinkedList<String> fields = new LinkedList<>();

        int last = descriptor.indexOf('\u00ad');
        while (last >= 0) {
            int next = descriptor.indexOf('\u00ad', last + 1);
            String field;
            if (next < 0) {
                field = descriptor.substring(last + 1, length);
                fields.add(field);
                break;
            }
            field = descriptor.substring(last + 1, next);
            fields.add(field);
            last = next;
        }
        return fields;
    }

    /**
     * Add a new property to this {@link PropertyMap} in place.
     * When the map is still empty, a fresh empty map is registered as the
     * initial map of the structure first
     *
     * @param property {@link Property} to add.
     *
     * @return this {@link PropertyMap} with property added
     */
    public PropertyMap newProperty(final Property property) {
        // This map is changed in place. A fresh empty map is registered as the initial map first,
        // so later newMap(structure) calls get an empty map rather than this one.
        if (map.size() == 0) {
            // This is an initial property map
            synchronized (context) {
                context.putInitialMap(structure, new PropertyMap(structure, context));
            }
        }

        final Object key = property.getKey();
        map.put(key, property);
        // Primes the lookup cache so that the next findProperty for this key hits directly.
        cache = property;

        return this;
    }

    /**
     * add a property from traditional getter/setter
     *
     * @param key     key
     * @param flags   flags
     * @param getter  getter
     * @param setter  setter
     *
     * @return {@link PropertyMap} with property added
     */
    public PropertyMap newProperty(final String key, final int flags, final MethodHandle getter, final MethodHandle setter) {
        return newProperty(new Property.AccessorProperty(key, flags, getter, setter));
    }

    /**
     * Add a property from user defined get/set function(s)
     *
     * @param key     key
     * @param flags   flags
     * @param getter  getter
     * @param setter  setter
     *
     * @return {@link PropertyMap} with property added
     */
    public PropertyMap newProperty(final String key, final int flags, final ScriptFunction getter, final ScriptFunction setter) {
        return newProperty(new Property.UserAccessors(key, flags, getter, setter));
    }

    /**
     * Add a new property to the {@link PropertyMap}.
     * This map is left unchanged; the caller gets a map to work with
     *
     * @param property {@link Property} to add.
     *
     * @return Property map with the new property in it. This is a previously created
     *         descendant for the same key, or a new clone of the receiver with the property added.
     */
    public PropertyMap addProperty(final Property property) {
        final Object key = property.getKey();
        // Reuse is keyed by key alone. A second add under the same key returns the first map,
        // which holds the property from the first call.
        PropertyMap newMap = checkDescendents(key);
        if (newMap == null) {
            newMap = new PropertyMap(this, false);
            newMap.map.put(key, property);
            addDescendant(key, newMap);
            newMap.cache = property;
        }

        return newMap;
    }

    /**
     * add a new property, but make it a traditional getter/setter like property
     * that doesn't go through field storage
     *
     * @param key     key
     * @param flags   flags
     * @param getter  getter
     * @param setter  setter
     *
     * @return new {@link PropertyMap} with property added
     */
    public PropertyMap addProperty(final String key, final int flags, final MethodHandle getter, final MethodHandle setter) {
        return addProperty(new Property.AccessorProperty(key, flags, getter, setter));
    }

    /**
     * Delete a property from the {@link PropertyMap}.
     * This map is left unchanged; the caller gets a map to work with
     *
     * @param property {@link Property} to delete
     *
     * @return Property map with the property removed: a previously created descendant,
     *         a new clone of this map with the property removed, or null if the property doesn't exist.
     */
    public PropertyMap deleteProperty(final Property property) {
        // Deletions are cached under the Property object (equal by key and flags), whereas
        // additions use the bare key. The two kinds of entry do not shadow each other.
        PropertyMap newMap = checkDescendents(property);
        final Object key = property.getKey();

        // Returns null when the key is absent and no deletion for it was cached.
        if (newMap == null && map.containsKey(key)) {
            newMap = new PropertyMap(this, false);
            newMap.map.remove(key);
            addDescendant(property, newMap);
        }

        return newMap;
    }

    /**
     * Replace a property in the PropertyMap with another. The result is a copy of this
     * map, with its prototype and flags, holding the new property in the old one's place
     *
     * @param oldProperty {@link Property} to replace
     * @param newProperty {@link Property} to replace with
     *
     * @return property map with old property replaced by new
     */
    public PropertyMap replaceProperty(final Property oldProperty, final Property newProperty) {
        // Built on a copy, so maps shared with other objects stay unchanged. A key put again
        // keeps its position.
        final PropertyMap newMap = new PropertyMap(this, false);
        for (Property property : map.values()) {
            // Compared by identity, so an equal but distinct property is not replaced.
            newMap.newProperty(property == oldProperty ? newProperty : property);
        }
        return newMap;
    }

    /**
     * Find a property in the {@link PropertyMap}
     *
     * @param key the key of the property to find
     *
     * @return {@link Property} for key or null if not found
     */
    public Property findProperty(final Object key) {
        // Keys are never null, so getKey() is safe here.
        if (cache != null && cache.getKey().equals(key)) {
           return cache;
        }

        // A miss stores null and so clears the cache.
        return cache = map.get(key);
    }

    /**
     * Copy the map of properties into another property map
     *
     * @param to {@link PropertyMap} to receive properties
     *
     * @return the target map, with all properties added
     */
    public PropertyMap copyTo(final PropertyMap to) {
        // The target's Property objects become shared with this map, and existing entries with the
        // same keys are overwritten.
        to.map.putAll(map);
        to.cache = null;
        return to;
    }

    /**
     * Get all the properties for this object
     *
     * @return a collection view of properties
     */
    public Collection<Property> getProperties() {
        // A live view. It reflects later in-place changes made through newProperty.
        return map.values();
    }

    /**
     * Return all the property keys
     *
     * @return property keys
     */
    public Set<Object> getPropertyKeys() {
        return map.keySet();
    }

    /**
     * Get number of properties in {@link PropertyMap}.
     *
     * @return number of properties
     */
    public int getCount() {
        return map.size();
    }

    /**
     * Return a new {@link PropertyMap} create from this one, but with all properties
     * not configurable
     *
     * @return a non configurable map
     */
    public PropertyMap seal() {
        // The properties are cloned before addFlags so that this map's Property objects keep their
        // flags and descriptors.
        final PropertyMap newMap = new PropertyMap(this, true);
        for (final Property property : newMap.map.values()) {
            property.addFlags(Property.NOT_CONFIGURABLE);
        }
        newMap.flags |= NOT_EXTENSIBLE;
        return newMap;
    }

    /**
     * Check whether any property in the property map is configurable
     *
     * @return true if any property is configurable
     */
    public boolean anyConfigurable() {
        for (Property property : map.values()) {
            if (property.isConfigurable()) {
                return true;
            }
        }
        return false;
    }

    /**
     * Check whether all properties in the property map are configurable
     *
     * @return true if all properties are configurable
     */
    public boolean allConfigurable() {
        for (Property property : map.values()) {
            if (!property.isConfigurable()) {
                return false;
            }
        }
        return true;
    }

    /**
     * Return a new {@link PropertyMap} create from this one, but with all properties
     * not configurable and not writable
     *
     * @return a non configurable map
     */
    public PropertyMap freeze() {
        final PropertyMap newMap = new PropertyMap(this, true);
        for (final Property property : newMap.map.values()) {
            property.addFlags(Property.NOT_CONFIGURABLE | Property.NOT_WRITABLE);
        }
        newMap.flags |= NOT_EXTENSIBLE;
        return newMap;
    }

    /**
     * Check whether any property in the property map is both configurable and writable
     *
     * @return true if any property is configurable and writable
     */
    public boolean anyFrozen() {
        for (Property property : map.values()) {
            if (property.isConfigurable() && property.isWritable()) {
                return true;
            }
        }
        return false;
    }

    /**
     * Check whether all properties in the property map are both configurable and writable
     *
     * @return true if all properties are configurable and writable
     */
    public boolean allFrozen() {
        for (Property property : map.values()) {
            if (!property.isConfigurable() || !property.isWritable()) {
                return false;
            }
        }
        return true;
    }

    @Override
    public int hashCode() {
        // Zero means not yet computed, so a hash that really is zero gets recomputed on every
        // call.
        if (hashCode == 0) {
            int hash = structure.hashCode();
            if (proto != null) {
                hash ^= proto.hashCode();
            }

            for (Property property : map.values()) {
                // Each step mixes the running hash before adding the next property, so the same
                // properties in a different order hash differently. This matches the ordered
                // comparison in equals.
                hash = (hash << 7) ^ (hash >> 7);
                hash = hash ^ property.hashCode();
            }

            hashCode = hash;
        }
        return hashCode;
    }

    @Override
    public boolean equals(final Object other) {
        if (!(other instanceof PropertyMap)) {
            return false;
        }

        PropertyMap otherMap = (PropertyMap)other;
        // Structure and proto are compared by identity. Properties are then compared pairwise in
        // insertion order.
        if (structure == otherMap.structure && proto == otherMap.proto && map.size() == otherMap.map.size()) {

            Iterator<Property> iter      = map.values().iterator();
            Iterator<Property> iterOther = otherMap.map.values().iterator();

            while (iter.hasNext() && iterOther.hasNext()) {
                if (!iter.next().equals(iterOther.next())) {
                    return false;
                }
            }

            return true;
        }

        return false;
    }

    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder();
        sb.append('[');
        boolean isFirst = true;
        for (Property property : map.values()) {
            if (!isFirst) {
                sb.append(", ");
            }
            isFirst = false;
            sb.append(ScriptRuntime.toString(property.getKey()));
        }

        sb.append(']');

        return sb.toString();
    }

    @Override
    public Iterator<Object> iterator() {
        return new PropertyMapIterator(this);
    }

    private static class PropertyMapIterator implements Iterator<Object> {
        final Iterator<Property> iterator;
        Property property;

        public PropertyMapIterator(final PropertyMap propertyMap) {
            this.iterator = propertyMap.map.values().iterator();
            // The first enumerable property is fetched ahead of time, so hasNext is just a null
            // check.
            this.property = iterator.hasNext()? iterator.next(): null;
            skipNotEnumerable();
        }

        private void skipNotEnumerable() {
            while (property != null && !property.isEnumerable()) {
                property = iterator.hasNext()? iterator.next() : null;
            }
        }

        @Override
        public boolean hasNext() {
            return property != null;
        }

        @Override
        public Object next() {
            if (property == null) {
                throw new NoSuchElementException();
            }
            final Object key = property.getKey();
            property = iterator.hasNext()? iterator.next() : null;
            skipNotEnumerable();
            return key;
        }

        @Override
        public void remove() {
            throw new UnsupportedOperationException();
        }

    }

    public Context getContext() {
        return context;
    }

    public ScriptObject getProto() {
        return proto;
    }

    /**
     * Get a map like this one but with the given prototype, reusing a cached one if present
     *
     * @param proto prototype map
     *
     * @return this map if the prototype is unchanged, otherwise a map with the new prototype
     */
    public PropertyMap setProto(final ScriptObject proto) {
        PropertyMap newMap = this;

        // Changes to an object that others inherit from must reach their call sites.
        if (proto != null) {
            proto.markInherited();
        }

        // The proto comparison here is by identity. The protos cache, however, is looked up with
        // PropertyMap.equals, so a structurally equal proto can return a map holding a different
        // proto instance.
        if (this.proto != proto) {
            if (protos != null) {
                newMap = protos.get(proto);
                if (newMap != null) {
                    return newMap;
                }
            } else {
                protos = new LinkedHashMap<>();
            }

            // The new map records this one as its parent and shares its Property objects.
            newMap = new PropertyMap(this, false);
            newMap.proto = proto;
            protos.put(proto, newMap);
        }

        return newMap;
    }

    public PropertyMap getParent() {
        return parent;
    }

    /**
     * Get the length of the spill array objects with this map need
     *
     * @return highest spill slot in use plus one, 0 if nothing is spilled
     */
    public int getSpillLength() {
        int length = 0;
        for (final Property property : map.values()) {
            if (property.isSpill()) {
                length = Math.max(length, property.getSlot() + 1);
            }
        }
        return length;
    }

    /**
     * Check whether objects with this map must pass property changes on to the objects
     * inheriting from them. Maps are shared by all objects of one shape, so no map is
     * marked: changes reach dependent call sites through the {@link Invalidate} keys of
     * the switch points below.
     *
     * @return false
     */
    public boolean isPrototype() {
        return false;
    }

    /**
     * Return a new {@link PropertyMap} like this one to which no properties may be added
     *
     * @return a non extensible map
     */
    public PropertyMap preventExtensions() {
        final PropertyMap newMap = new PropertyMap(this, false);
        newMap.flags |= NOT_EXTENSIBLE;
        return newMap;
    }

    /**
     * Check whether properties may be added to objects with this map
     *
     * @return true if extensible
     */
    public boolean isExtensible() {
        return (flags & NOT_EXTENSIBLE) == 0;
    }

    /**
     * Check whether this map is sealed: not extensible and no property configurable
     *
     * @return true if sealed
     */
    public boolean isSealed() {
        return !isExtensible() && !anyConfigurable();
    }

    /**
     * Check whether this map is frozen: sealed and no property writable
     *
     * @return true if frozen
     */
    public boolean isFrozen() {
        if (!isSealed()) {
            return false;
        }
        for (final Property property : map.values()) {
            if (property.isWritable()) {
                return false;
            }
        }
        return true;
    }

    /**
     * Get the switch point that guards calls of a function held by an own property
     *
     * @param key property key
     * @return switch point, invalidated when the function may have changed
     */
    public SwitchPoint getSelfCallSwitchPoint(final String key) {
        return Invalidate.get(key);
    }

    /**
     * Invalidate the call links of a function held by an own property
     *
     * @param key property key
     */
    public void invalidateSelfCallSwitchPoint(final String key) {
        Invalidate.invalidate(key);
    }

    /**
     * Get the switch point that guards reads of a property through the prototype chain
     *
     * @param key property key
     * @return switch point, invalidated when the property may have changed
     */
    public SwitchPoint getProtoGetSwitchPoint(final String key) {
        return Invalidate.get(key);
    }

    /**
     * Get the switch point that guards calls of a function found in the prototype chain
     *
     * @param key property key
     * @return switch point, invalidated when the function may have changed
     */
    public SwitchPoint getProtoCallSwitchPoint(final String key) {
        return Invalidate.get(key);
    }

}
