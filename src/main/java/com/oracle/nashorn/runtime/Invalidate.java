package com.oracle.nashorn.runtime;

import java.lang.invoke.SwitchPoint;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

/**
 * Invalidation mechanism in the form of SwitchPoints for built in objects.
 * Some optimizations, such as getter/setter caching, require guard
 * mechanisms that are invalidated when a built in object is redefined.
 * This class manages the SwitchPoints by key.
 */
public final class Invalidate {
    private Invalidate() {
    }

    private static Map<String, SwitchPoint> map = new HashMap<>();
    private static Map<String, Set<SwitchPoint>> functionDeps = new HashMap<>();
    private static Set<SwitchPoint> invalid = new HashSet<>();
    private static Set<String> invalidKeys = new HashSet<>();
    private static Map<String, Set<String>> inlineGuards = new HashMap<>();

    /**
     * Get a switchpoint register for this string
     * @param key key for SwitchPoint
     * @return SwitchPoint
     */
    public static SwitchPoint get(final String key) {
        // There is one SwitchPoint per key, created on first request and returned unchanged until
        // the key is invalidated.
        SwitchPoint switchPoint = map.get(key);
        if (switchPoint == null) {
            switchPoint = new SwitchPoint();
            map.put(key, switchPoint);
        }
        return switchPoint;
    }

    /**
     * Invalidate a switchpoint and its associated function dependencies, e.g.
     * if Object has changed, a function for it may also have changed
     * @param key key to invalidate SwitchPoint for
     */
    public static void invalidate(final String key) {
        invalidKeys.add(key);
        if (map.containsKey(key)) {
            // The new SwitchPoint is stored before the old one is invalidated, so get() after this
            // call hands out a valid point for the key. Only keys already requested through get()
            // are replaced.
            final SwitchPoint switchPoint = new SwitchPoint();
            final SwitchPoint old = map.put(key, switchPoint);
            if (old != null) {
                SwitchPoint.invalidateAll(new SwitchPoint[]{old});
            }
            invalid.add(old);
        }
        final Set<SwitchPoint> deps = functionDeps.get(key);
        if (deps != null) {
            // Dependent function points are invalidated but stay registered, so a later invalidate
            // of the same key hits them again with no further effect.
            SwitchPoint.invalidateAll(deps.toArray(new SwitchPoint[0]));
            invalid.addAll(deps);
        }
        final Set<String> guards = inlineGuards.remove(key);
        if (guards != null) {
            final ScriptObject global = Context.getContext().getGlobal();
            for (final String guard : guards) {
                global.put(guard, false);
            }
        }
    }

    /**
     * Check if a key is valid in this invalidatable field
     * @param key key for getter
     * @return true if non invalid, false if invalid
     */
    public static boolean isValid(final String key) {
        return !invalidKeys.contains(key);
    }

    /**
     * A new function has been allocated that dependens on the
     * built in object based on key 'name', so add its switchpoint
     * so that it is invalidated together with that key.
     *
     * @param name   key
     * @param switchPoint SwitchPoint
     */
    public static void addFunctionDependency(final String name, final SwitchPoint switchPoint) {
        Set<SwitchPoint> deps = functionDeps.get(name);
        if (deps == null) {
            deps = new HashSet<>();
        }
        deps.add(switchPoint);
        functionDeps.put(name, deps);
    }

    /**
     * A call to function has been inlined behind the global boolean guardVar, so
     * invalidating function sets that global to false and the inlined code is bypassed.
     *
     * @param function name of the inlined function
     * @param guardVar name of the global guard variable
     */
    public static void addInlineGuard(final String function, final String guardVar) {
        Set<String> guards = inlineGuards.get(function);
        if (guards == null) {
            guards = new HashSet<>();
            inlineGuards.put(function, guards);
        }
        guards.add(guardVar);
    }
}
