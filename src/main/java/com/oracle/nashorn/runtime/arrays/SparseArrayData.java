/*
 * Stores present elements as index-to-value pairs in a TreeMap and keeps the length apart from
 * them, so a large length allocates nothing. Keys stay in ascending order, which lets truncation,
 * slicing and shifting work on ranges of the map. Shifts build a new map rather than changing keys
 * in place.
 */
package com.oracle.nashorn.runtime.arrays;

import com.oracle.nashorn.compat.ScriptRuntimeObjects;

import java.util.Map;
import java.util.TreeMap;

/**
 * Element storage for sparse arrays: only present elements are kept, in a sorted map.
 */
final class SparseArrayData extends ArrayData {

    /** Present elements by index. */
    private TreeMap<Integer, Object> elements = new TreeMap<>();

    SparseArrayData(final long length) {
        super(length);
    }

    @Override
    public void setLength(final long newLength) {
        if (newLength < length) {
            // Removes the keys at and above the new length; the bound is clamped to int because
            // the keys are ints.
            elements.tailMap((int)Math.min(newLength, Integer.MAX_VALUE), true).clear();
        }
        length = newLength;
    }

    @Override
    public Object get(final int index) {
        final Object value = elements.get(index);
        // A stored null counts as a present element, so containsKey tells it apart from a missing
        // index, which reads as undefined.
        return value != null || elements.containsKey(index) ? value : ScriptRuntimeObjects.UNDEFINED;
    }

    @Override
    public boolean has(final int index) {
        return elements.containsKey(index);
    }

    @Override
    public ArrayData set(final int index, final Object value, final boolean strict) {
        elements.put(index, value);
        if (index >= length) {
            // Adding 1L keeps the sum from overflowing int.
            length = index + 1L;
        }
        return this;
    }

    @Override
    public ArrayData delete(final int index) {
        // The length is kept; only the entry goes.
        elements.remove(index);
        return this;
    }

    @Override
    public ArrayData ensure(final long safeIndex) {
        // A map has nothing to allocate ahead of time.
        return this;
    }

    @Override
    public void shiftLeft(final int by) {
        final TreeMap<Integer, Object> shifted = new TreeMap<>();
        // Keys below by are dropped and the rest move down: keys {1, 5} shifted by 2 become {3}.
        for (final Map.Entry<Integer, Object> entry : elements.tailMap(by, true).entrySet()) {
            shifted.put(entry.getKey() - by, entry.getValue());
        }
        elements = shifted;
        length = Math.max(length - by, 0);
    }

    @Override
    public void shiftRight(final int by) {
        final TreeMap<Integer, Object> shifted = new TreeMap<>();
        for (final Map.Entry<Integer, Object> entry : elements.entrySet()) {
            final long index = (long)entry.getKey() + by;
            // Keys that would reach Integer.MAX_VALUE or beyond are dropped, since they cannot be
            // int keys.
            if (index < Integer.MAX_VALUE) {
                shifted.put((int)index, entry.getValue());
            }
        }
        elements = shifted;
        length = Math.min(length + by, MAX_LENGTH);
    }

    @Override
    public ArrayData slice(final long from, final long to) {
        final SparseArrayData slice = new SparseArrayData(to - from);
        final int start = (int)Math.min(from, Integer.MAX_VALUE);
        final int end = (int)Math.min(to, Integer.MAX_VALUE);
        // Keys from start up to but not including end are rebased to 0: keys {2, 7, 12} with
        // slice(5, 10) give {2} and a length of 5.
        for (final Map.Entry<Integer, Object> entry : elements.subMap(start, end).entrySet()) {
            slice.elements.put(entry.getKey() - start, entry.getValue());
        }
        return slice;
    }

    @Override
    public ArrayData copy() {
        final SparseArrayData copy = new SparseArrayData(length);
        // The new map holds the same value references as this one.
        copy.elements.putAll(elements);
        return copy;
    }

    @Override
    public int[] indexes() {
        final int[] indexes = new int[elements.size()];
        int i = 0;
        // TreeMap iteration yields the indexes in ascending order.
        for (final Integer index : elements.keySet()) {
            indexes[i++] = index;
        }
        return indexes;
    }

    @Override
    public boolean hasEntries() {
        return !elements.isEmpty();
    }
}
