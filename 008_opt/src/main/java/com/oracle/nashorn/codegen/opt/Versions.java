/*
 * Maps variable names to version numbers, where 0 means a name that has not been versioned yet.
 * All instances draw new numbers from one static per-name counter shared by every map.
 */
package com.oracle.nashorn.codegen.opt;

import java.util.HashMap;
import java.util.Map;

public class Versions extends HashMap<String, Integer> {

    private static Versions global = new Versions();

    public Versions() {
    }

    public Versions(Versions old) {
        super(old);
    }

    public void updateWith(Versions other) {
        for (String name : other.keySet()) {
            put(name, other.get(name));
        }
    }

    private static int nextGlobal(String name) {

        Integer v = global.get(name);
        if (v == null) {
            v = 0;
        }
        v++;
        global.put(name, v);
        return v;
    }

    /**
     * Example: if any map last numbered x as 2, next("x") returns 3 and records it here, even when
     * this map held x_1.
     */
    public int next(String name) {
        int v = nextGlobal(name);
        put(name, v);
        return v;
    }

    public int current(String name) {
        return (get(name) == null) ? 0 : get(name);
    }

    /**
     * Checks only this map's keys and reports the other map's version wherever it differs. For
     * example, this {x=2} against {x=3, y=1} gives {x=3}.
     */
    public Map<String, Integer> diffs(Versions other) {

        Map<String, Integer> map = new HashMap<>();
        for (String key : this.keySet()) {
            int current = this.current(key);
            int otherVersion = other.current(key);
            if (otherVersion != current) {
                map.put(key, other.current(key));
            }
        }
        return map;
    }

    @Override
    public String toString() {

        StringBuilder sb = new StringBuilder();
        for (String name : keySet()) {
            sb.append(name).append('_').append(current(name)).append(' ');
        }
        return '{' + sb.toString().trim() + '}';
    }
}
