package com.oracle.nashorn.runtime;

import java.lang.invoke.SwitchPoint;
import java.util.HashMap;

/**
 * Registry of named switch points; invalidating a name replaces its
 * switch point with a fresh one and invalidates the old one.
 */
public class Invalidate { 
    /**
     * A plain HashMap with no locking, so get and invalidate assume one thread at a time.
     */
    private static HashMap<String, SwitchPoint> map = new HashMap<>();

    /**
     * A name is given a switch point the first time it is asked for; later calls return that same
     * one until the name is invalidated.
     */
    public static SwitchPoint get(String name) {
        SwitchPoint sp = map.get(name);
        if(sp == null) {
            sp = new SwitchPoint();
            map.put(name, sp);
        }
        return sp;
    }

    public static void invalidate(String name) {
        // A name never asked for has no switch point, so this does nothing and creates none.
        if(map.containsKey(name)) {
            SwitchPoint curr = new SwitchPoint();
            // The fresh switch point goes in before the old one is invalidated, so later get calls
            // see the new one.
            curr = map.put(name, curr);
            if(curr != null) {
                SwitchPoint.invalidateAll(new SwitchPoint [] { curr });
            }
        }
    }

}
