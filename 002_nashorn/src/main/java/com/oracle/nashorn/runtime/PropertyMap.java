package com.oracle.nashorn.runtime;

import com.oracle.nashorn.objects.ScriptFunction;
import com.oracle.nashorn.objects.Undefined;

import java.lang.invoke.MethodHandle;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.security.AccessController;
import java.security.PrivilegedAction;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.NoSuchElementException;
import java.util.Set;

/**
 * Map containing all properties of a script object, keyed by property key.
 *
 * Operations that add, remove or reconfigure properties return
 * {@code PropertyMap} instances derived from this one.
 */
public final class PropertyMap implements Iterable<Object> {
    /** Structure class for fast access. */
    private Class<?> structure;

    /** Map of properties. */
    private LinkedHashMap<Object, Property> map;

    /** Parent of this map. */
    private PropertyMap parent;

    /** Cross reference - a map from keys to the descendants that contain the key in question */
    private HashMap<Object, PropertyMap> descendants;

    /** Prototype PropertyMap */
    private PropertyMap proto;

    /** Cached prototype PropertyMaps, see {@link PropertyMap#setProto(PropertyMap)}. */
    private HashMap<PropertyMap, PropertyMap> protos;

    /** Layout map; initially this map itself. */
    private PropertyMap layout;

    /** Cached hash code, 0 if not yet computed. */
    private int hashCode;

    /** Last property added or looked up. */
    private Property cache;

    /**
     * Constructor
     *
     * @param structure the structure class for the map
     */
    private PropertyMap(final Class<?> structure) {
        this.structure   = structure;
        this.map         = new LinkedHashMap<>();
        this.parent      = null;
        this.descendants = null;
        this.proto       = null;
        this.protos      = null;
        // A map starts as its own layout; setLayout can later point it at another map.
        this.layout      = this;
        this.hashCode    = 0;
        this.cache       = null;
    }

    /**
     * Constructor.
     * @param propertyMap Source of property map to clone
     */
    private PropertyMap(final PropertyMap propertyMap, final boolean cloneProperties) {
        // Derived maps share the source's structure class and proto. They start with no
        // descendants, no proto cache, a zero hash and an empty lookup cache, so nothing memoized
        // on the source carries over.
        this(propertyMap.structure);
        parent = propertyMap;
        proto = propertyMap.proto;

        // With cloning, each property is a fresh copy, so changing its flags (seal, freeze) leaves
        // the source map's Property objects untouched. Without cloning, both maps hold the same
        // Property instances.
        if (cloneProperties) {
            // We're making a copy of a map to change properties, so we need to
            // clone the properties so as not to modify the existing map's
            // properties.
            for (Property property : propertyMap.map.values()) {
                final Object key = property.getKeyAsObject();
                map.put(key, property.cloneProperty());
            }
        } else {
            // Just copy over reference to existing property object, since we're
            // making a derived map only to add a new property to a base map.
            map.putAll(propertyMap.map);
        }
    }

    public static PropertyMap newMap(final PropertyMap propertyMap, final boolean cloneProperties) {
        return new PropertyMap(propertyMap, cloneProperties);
    }

    /**
     * Undefined always gets this one static map. It skips the nasgen check and any Context lookup.
     */
    private static final PropertyMap undefinedMap = new PropertyMap(Undefined.class);
    private static final Map<Class<?>, PropertyMap> sharedInitialMap = new HashMap<>();

    /**
     * True only when the class itself declares a static field named $nasgenmap$. Inherited fields
     * are not seen by getDeclaredField, and a non-static field of that name yields false. The
     * reflection runs privileged so callers need no permission of their own.
     */
    public static boolean isNasgenClass(final Class<?> clazz) {
        return AccessController.doPrivileged(new PrivilegedAction<Boolean>() {
                @Override
                public Boolean run() {
                    try {
                        //check to see if this class has a nasgenmap
                        Field field = clazz.getDeclaredField("$nasgenmap$");
                        return Modifier.isStatic(field.getModifiers());
                    } catch (NoSuchFieldException nsfe) {
                        return false;
                    }
                }
            }).booleanValue();
    }

    public static PropertyMap newMap(final Class<?> structure) {
        if (Undefined.class == structure) {
            return undefinedMap;
        }

        boolean nasgen = isNasgenClass(structure);
        //nasgen classes share initial maps, others get one per Context
        if (nasgen) {
            // The get-then-put must be atomic so that concurrent callers for one structure all
            // receive the same initial map.
            synchronized (sharedInitialMap) {
                PropertyMap map = sharedInitialMap.get(structure);
                if (map == null) {
                    map = new PropertyMap(structure);
                    sharedInitialMap.put(structure, map);
                }
                return map;
            }
        } else {
            Context cx = Context.getContext();
            // Non-nasgen initial maps live in the current Context, and the Context itself is the
            // lock for the check-then-register.
            synchronized (cx) {
                PropertyMap map = cx.getInitialMap(structure);
                if (map == null) {
                    map = new PropertyMap(structure);
                    cx.putInitialMap(structure, map);
                }
                return map;
            }
        }
    }

    /**
     * Record a descendant map derived from this map by the given key
     *
     * @param key the key
     * @param newMap the new PropertyMap
     */
    private void addDescendant(final Object key, final PropertyMap newMap) {
        // Allocated lazily, since most maps never get a descendant.
        if (descendants == null) {
            descendants = new HashMap<>();
        }

        // A later descendant for an equal key replaces the earlier one.
        descendants.put(key, newMap);
    }

    /**
     * Look up a direct descendant of this map that has this key.
     * If none is found, null is returned
     *
     * @param key the key
     *
     * @return PropertyMap if we have descendant with this key, null otherwise
     */
    private PropertyMap checkDescendents(final Object key) {
        return descendants == null ? null : descendants.get(key);
    }

    /**
     * Search for descendent with this key in the descendant tree,
     * walking down recursively.
     *
     * @param key key
     *
     * @return cached property map or null if none found
     */
    public PropertyMap findDescendent(final Object key) {
        // Checks direct children first, then searches each child's subtree depth-first. Children
        // are visited in HashMap order, so when several subtrees hold the key, which match is
        // returned is unspecified.
        PropertyMap result = null;

        if (descendants != null) {
            result = descendants.get(key);

            if (result == null) {
                for (PropertyMap descendant : descendants.values()) {
                    result = descendant.findDescendent(key);
                    if (result != null) {
                        return result;
                    }
                }
            }
        }

        return result;
    }

    /**
     * newProperty is similar to addProperty, but used in
     * object initialization. It adds the property to this map
     * in place.
     *
     * @param property Property to add.
     *
     * @return This map.
     */
    public PropertyMap newProperty(final Property property) {
        // this map is about to be mutated in place, so register a fresh
        // empty map as the initial map for the structure

        if (map.size() == 0) {
            // Emptiness alone triggers this. Any empty map about to be filled in place replaces
            // the registered initial map for its structure with a fresh empty one, so later
            // newMap(structure) calls never see the filled map.
            boolean nasgen = isNasgenClass(structure);
            //nasgen classes share initial maps, others get one per Context
            if (nasgen) {
                synchronized (sharedInitialMap) {
                    sharedInitialMap.put(structure, new PropertyMap(structure));
                }
            } else {
                Context cx = Context.getContext();
                synchronized (cx) {
                    cx.putInitialMap(structure, new PropertyMap(structure));
                }
            }
        }

        final Object key = property.getKeyAsObject();

        // Putting an existing key replaces its property but keeps its original position in
        // iteration order.
        map.put(key, property);
        cache = property;

        return this;
    }

    public PropertyMap newProperty(final Object key, final int flags, final MethodHandle getter, final MethodHandle setter) {
        return newProperty(new Property(key, flags, getter, setter));
    }

    public PropertyMap newProperty(final Object key, final int flags, final ScriptFunction getter, final ScriptFunction setter) {
        return newProperty(new Property.UserAccessors(key, flags, getter, setter));
    }

    /**
     * Add a property, returning a map derived from this map plus the new
     * property. Derived maps are cached per key, so adding the same key
     * again returns the previously created map.
     *
     * @param property Property being added.
     *
     * @return New expanded map.
     */
    public PropertyMap addProperty(final Property property) {
        final Object key = property.getKeyAsObject();
        // Transitions are cached per key. When a descendant already exists for this key it is
        // returned unchanged, and the given property is not used.
        PropertyMap newMap = checkDescendents(key);
        if (newMap == null) {
            // The new map shares this map's Property objects; the added key goes last in iteration
            // order.
            newMap = new PropertyMap(this, false);
            newMap.map.put(key, property);
            addDescendant(key, newMap);
            newMap.cache = property;
        }

        return newMap;
    }

    public PropertyMap addProperty(final Object key, final int flags, final MethodHandle getter, final MethodHandle setter) {
        return addProperty(new Property(key, flags, getter, setter));
    }

    /**
     * Delete a property, and create a new PropertyMap without it.
     *
     * @param property Property to delete.
     *
     * @return New PropertyMap, or null if the property is not in this map.
     */
    public PropertyMap deleteProperty(final Property property) {
        // Both the lookup here and the record below use the Property object itself as the
        // descendant key. When nothing is cached and the key is absent, the result is null.
        PropertyMap newMap = checkDescendents(property);
        final Object key = property.getKeyAsObject();

        if (newMap == null && map.containsKey(key)) {
            newMap = new PropertyMap(this, false);
            newMap.map.remove(key);

            addDescendant(property, newMap);
        }

        return newMap;
    }

    public PropertyMap replaceProperty(final Property oldProperty, final Property newProperty) {
        // Built from the registered initial map. Its first newProperty call registers a fresh
        // empty map, so the result is detached from the registry. If this map is empty, the shared
        // initial map itself is returned. Matching is by identity and order is kept.
        final PropertyMap newMap = newMap(structure);
        for (Property property : map.values()) {
            newMap.newProperty(property == oldProperty? newProperty : property);
        }
        return newMap;
    }

    /**
     * Find a property from a key
     *
     * @param key the key
     *
     * @return a property for this key, null if not present
     */
    public Property findProperty(final Object key) {
        // One-entry cache of the last lookup. It is overwritten on every miss, including with null
        // when the key is absent.
        final Object cacheKey = cache != null ? cache.getKey() : null;

        if (key == null) {
            // A null key is stored under Property.NULLKEY, and a cached property whose key is null
            // answers it directly.
            return cache != null && cacheKey == null ? cache : (cache = map.get(Property.NULLKEY));
        }
        return cache != null && cacheKey != null && cacheKey.equals(key) ? cache : (cache = map.get(key));
    }

    /**
     * Copy over the properties to another map.
     *
     * @param to Destination map.
     *
     * @return Map
     */
    public PropertyMap copyTo(final PropertyMap to) {
        // The target receives this map's Property instances, not copies. Keys already in the
        // target keep their position but take this map's property.
        to.map.putAll(map);
        return to;
    }

    /**
     * Return the properties of this map.
     *
     * @return Collection of ordered properties.
     */
    public Collection<Property> getProperties() {
        // This is a live view, so properties later added in place by newProperty show up in it.
        return map.values();
    }

    /**
     * Return a set of the property keys.
     *
     * @return Set of keys in map.
     */
    public Set<Object> getPropertyKeys() {
        return map.keySet();
    }

    public int getCount() {
        return map.size();
    }

    /**
     * Seal all properties in this property map.
     *
     * @return New property map with cloned, sealed properties.
     */
    public PropertyMap seal() {
        final PropertyMap newMap = new PropertyMap(this, true);

        for (Property property : newMap.map.values()) {
            // The properties were cloned above, so adding flags here does not affect this map.
            property.addFlags(4);
        }

        return newMap;
    }

    /**
     * Checks if any of the properties are configurable
     *
     * @return true if at least one property is configurable
     */
    public boolean anyConfigurable() {
        // An empty map yields false.
        for (Property property : map.values()) {
            if (property.isConfigurable()) {
                return true;
            }
        }

        return false;
    }

    /**
     * Checks if all of the properties are configurable
     *
     * @return true if all properties are configurable.
     */
    public boolean allConfigurable() {
        // An empty map yields true.
        for (Property property : map.values()) {
            if (!property.isConfigurable()) {
                return false;
            }
        }

        return true;
    }

    /**
     * Freeze all properties in this property map.
     *
     * @return New property map with cloned, frozen properties.
     */
    public PropertyMap freeze() {
        final PropertyMap newMap = new PropertyMap(this, true);

        for (Property property : newMap.map.values()) {
            // As in seal, only the cloned properties receive the flags.
            property.addFlags(5);
        }

        return newMap;
    }

    /**
     * Checks if any of the properties are writable and configurable
     *
     * @return true if one property is writable and configurable
     */
    public boolean anyFrozen() {
        // True when some property is still both configurable and writable; an empty map yields
        // false.
        for (Property property : map.values()) {
            if (property.isConfigurable() && property.isWritable()) {
                return true;
            }
        }

        return false;
    }

    /**
     * Checks if all properties are both configurable and writable.
     *
     * @return true if every property is configurable and writable
     */
    public boolean allFrozen() {
        // An empty map yields true.
        for (Property property : map.values()) {
            if (!(property.isConfigurable() && property.isWritable()))
                return false;
        }

        return true;
    }

    @Override
    public int hashCode() {
        // Zero marks "not computed", so a hash that really is 0 is recomputed on every call. Once
        // nonzero, the value is kept, even if newProperty later adds properties in place.
        if (hashCode == 0) {
            int hash = structure.hashCode();

            if (proto != null) {
                hash = hash ^ proto.hashCode();
            }

            for (Property property : map.values()) {
                // The shift-and-xor before each property makes the hash order-sensitive, matching
                // equals, which compares properties pairwise in insertion order.
                hash = (hash << 7) ^ (hash >> 7);
                hash = hash ^ property.hashCode();
            }

            hashCode = hash;
        }

        return hashCode;
    }

    @Override
    public boolean equals(Object other) {
        if (!(other instanceof PropertyMap)) {
            return false;
        }

        final PropertyMap otherMap = (PropertyMap)other;

        // Structure and proto are compared by identity, not equality.
        if (structure    != otherMap.structure ||
            proto        != otherMap.proto ||
            map.size() != otherMap.map.size()) {
            return false;
        }

        Iterator<Property> iterator = map.values().iterator();
        Iterator<Property> otherIterator = otherMap.map.values().iterator();

        // The sizes are equal here, so both iterators run out together.
        while (iterator.hasNext() && otherIterator.hasNext()) {
            if (iterator.next().equals(otherIterator.next())) {
                continue;
            }

            return false;
        }

        return true;
    }

    @Override
    public String toString() {
        final StringBuilder builder = new StringBuilder();

        builder.append('[');
        boolean isFirst = true;

        for (Property property : map.values()) {
            if (!isFirst) {
                builder.append(", ");
            }
            isFirst = false;

            builder.append(ScriptRuntime.toString(property.getKey()));
        }
        builder.append(']');

        return builder.toString();
    }

    @Override
    public Iterator<Object> iterator() {
        return new PropertyMapIterator(this);
    }

    /**
     * Iterator over the keys of enumerable properties.
     */
    private static class PropertyMapIterator implements Iterator<Object> {
        Iterator<Property> iterator;

        Property property;

        /**
         * Constructor.
         *
         * @param propertyMap PropertyMap to iterate.
         */
        public PropertyMapIterator(final PropertyMap propertyMap) {
            iterator = propertyMap.map.values().iterator();
            // The iterator pre-fetches the next enumerable property, so hasNext is just a null
            // check. It walks the live values, so adding to the map during iteration makes
            // LinkedHashMap's iterator throw.
            property = iterator.hasNext() ? iterator.next() : null;
            skipNotEnumerable();
        }

        private void skipNotEnumerable() {
            while (property != null && !property.isEnumerable()) {
                property = iterator.hasNext() ? iterator.next() : null;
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
            // Yields getKey(), not getKeyAsObject().
            final Object key = property.getKey();

            property = iterator.hasNext() ? iterator.next() : null;
            skipNotEnumerable();

            return key;
        }

        @Override
        public void remove() {
            throw new UnsupportedOperationException();
        }
    }

    /**
     * Get the prototype property map.
     *
     * @return prototype property map
     */
    public PropertyMap getProto() {
        return proto;
    }

    /**
     * Set the prototype property map. Maps derived for a given prototype
     * are cached, so setting the same prototype again returns the same map.
     * @param proto prototype
     * @return new or cached PropertyMap
     */
    public PropertyMap setProto(final PropertyMap proto) {
        PropertyMap newMap = this;

        // Identity check: the same proto returns this map. The cache is keyed by PropertyMap
        // equality, so an equal but distinct proto map hits the same cached entry.
        if (this.proto != proto) {
            if (protos != null) {
                newMap = protos.get(proto);
                if (newMap != null) {
                    return newMap;
                }
            } else {
                protos = new HashMap<>();
            }

            // The new map shares properties with this one and records this map as its parent.
            newMap = new PropertyMap(this, false);
            newMap.proto = proto;
            protos.put(proto, newMap);
        }
        return newMap;
    }

    public PropertyMap getParent() {
        return parent;
    }

    public PropertyMap getLayout() {
        return layout;
    }

    public void setLayout(final PropertyMap layout) {
        this.layout = layout;
    }
}
