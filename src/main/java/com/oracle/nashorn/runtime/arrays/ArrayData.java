package com.oracle.nashorn.runtime.arrays;

import com.oracle.nashorn.compat.ScriptRuntimeObjects;

/**
 * Element storage of a script array. Indexes are ints; the length is kept as an
 * unsigned 32 bit value. Operations that may need another representation return
 * the storage to use from then on; the others change this storage in place.
 */
public abstract class ArrayData {

    /** Largest array length: 2^32 - 1. */
    public static final long MAX_LENGTH = 0xffff_ffffL;

    /** Array length, 0 to {@link #MAX_LENGTH}. */
    protected long length;

    /**
     * Constructor
     * @param length initial length
     */
    protected ArrayData(final long length) {
        // The length is stored as given, without a check against MAX_LENGTH.
        this.length = length;
    }

    /**
     * @return storage for a new empty array
     */
    public static ArrayData initialArray() {
        return new ObjectArrayData(new Object[0], 0);
    }

    /**
     * Storage for a new array of holes. Nothing is allocated for the holes.
     *
     * @param length array length, read as unsigned
     * @return the storage
     */
    public static ArrayData initialArray(final int length) {
        // The int is sign-extended to long, so the mask reads it unsigned: -1 gives 4294967295
        // (2^32 - 1), and 5 stays 5.
        return new ObjectArrayData(new Object[0], length & MAX_LENGTH);
    }

    /**
     * Storage holding a copy of the elements of an Object[].
     *
     * @param array the Object[]
     * @return the storage
     */
    public static ArrayData initialArray(final Object array) {
        // The clone keeps later changes to the caller's array out of the storage. Anything other
        // than an Object[] fails the cast with a ClassCastException, including a primitive array.
        final Object[] elements = ((Object[])array).clone();
        return new ObjectArrayData(elements, elements.length);
    }

    /**
     * @param array initial elements
     * @return the storage
     */
    public static ArrayData initialArray(final int[] array) {
        // Each int is boxed to an Integer. Every slot is present and none is a hole.
        final Object[] elements = new Object[array.length];
        for (int i = 0; i < array.length; i++) {
            elements[i] = array[i];
        }
        return new ObjectArrayData(elements, elements.length);
    }

    /**
     * @param array initial elements
     * @return the storage
     */
    public static ArrayData initialArray(final long[] array) {
        // Each long is boxed to a Long, and every slot is present.
        final Object[] elements = new Object[array.length];
        for (int i = 0; i < array.length; i++) {
            elements[i] = array[i];
        }
        return new ObjectArrayData(elements, elements.length);
    }

    /**
     * @param array initial elements
     * @return the storage
     */
    public static ArrayData initialArray(final double[] array) {
        // Each double is boxed to a Double, NaN included, and every slot is present.
        final Object[] elements = new Object[array.length];
        for (int i = 0; i < array.length; i++) {
            elements[i] = array[i];
        }
        return new ObjectArrayData(elements, elements.length);
    }

    /**
     * View of an array storage that refuses the changes a lock forbids.
     *
     * @param data   the storage
     * @param sealed no element may be removed
     * @param frozen no element may be changed
     * @return the view; adding elements is always refused
     */
    public static ArrayData locked(final ArrayData data, final boolean sealed, final boolean frozen) {
        return new LockedArrayData(data, sealed, frozen);
    }

    /**
     * Array length. Lengths of 2^31 and more come out negative: read them unsigned.
     *
     * @return the length
     */
    public final int length() {
        // Example: a length of 2^31 comes out as -2147483648.
        return (int)length;
    }

    /**
     * @return the length as an unsigned value
     */
    public final long getLength() {
        return length;
    }

    /**
     * Change the length. Elements at and above a smaller length are removed.
     *
     * @param newLength the new length, 0 to {@link #MAX_LENGTH}
     */
    public abstract void setLength(long newLength);

    /**
     * Get an element.
     *
     * @param index the index
     * @return the element, undefined for a hole
     */
    public abstract Object get(int index);

    /**
     * Check whether an element is present.
     *
     * @param index the index
     * @return true unless the index is a hole or beyond the length
     */
    public abstract boolean has(int index);

    /**
     * Set an element; the length grows to include it.
     *
     * @param index  the index
     * @param value  the value
     * @param strict strict mode flag
     * @return the storage to use from now on
     */
    public abstract ArrayData set(int index, Object value, boolean strict);

    /**
     * Make an element a hole; the length stays.
     *
     * @param index the index
     * @return the storage to use from now on
     */
    public abstract ArrayData delete(int index);

    /**
     * Make room up to an index, so that setting elements up to it does not grow the storage.
     *
     * @param safeIndex the highest index to make room for
     * @return this storage
     */
    public abstract ArrayData ensure(long safeIndex);

    /**
     * Move the elements down: the first {@code by} elements are dropped and the length shrinks by {@code by}.
     *
     * @param by the number of positions
     */
    public abstract void shiftLeft(int by);

    /**
     * Move the elements up, leaving {@code by} holes at the start; the length grows by {@code by}.
     *
     * @param by the number of positions
     */
    public abstract void shiftRight(int by);

    /**
     * Copy a range of elements into new storage.
     *
     * @param from first index
     * @param to   index after the last
     * @return new storage of length {@code to - from}
     */
    public abstract ArrayData slice(long from, long to);

    /**
     * @return a copy of this storage
     */
    public abstract ArrayData copy();

    /**
     * @return the indexes of the present elements, in ascending order
     */
    public abstract int[] indexes();

    /**
     * @return true if any element is present
     */
    public boolean hasEntries() {
        // Builds the whole index array just to test it for emptiness, so it costs as much as
        // indexes().
        return indexes().length > 0;
    }

    /**
     * Append elements at the end.
     *
     * @param strict strict mode flag
     * @param items  the elements
     * @return the storage to use from now on
     */
    public ArrayData push(final boolean strict, final Object... items) {
        // Keeps every index below Integer.MAX_VALUE so the (int) casts below stay non-negative. At
        // length 2147483640, pushing 7 items gives 2147483647 and throws.
        if (length + items.length >= Integer.MAX_VALUE) {
            throw new IndexOutOfBoundsException("array length " + (length + items.length));
        }

        // Room up to the last new index is made once, not once per element.
        ArrayData data = ensure(length + items.length - 1);
        for (final Object item : items) {
            // set may return new storage, so data is reassigned. Its length, grown by each set,
            // gives the next index.
            data = data.set((int)data.length, item, strict);
        }
        return data;
    }

    /**
     * Remove and return the last element.
     *
     * @return the last element, undefined for an empty array or a hole
     */
    public Object pop() {
        if (length == 0) {
            return ScriptRuntimeObjects.UNDEFINED;
        }

        final long last = length - 1;
        // An element at Integer.MAX_VALUE or above cannot be held in int-indexed storage, so it is
        // taken as undefined without a lookup.
        final Object value = last < Integer.MAX_VALUE ? get((int)last) : ScriptRuntimeObjects.UNDEFINED;
        // Shrinking the length by one removes the element just read.
        setLength(last);
        return value;
    }

    /**
     * @return the elements, holes as undefined
     */
    public Object[] asObjectArray() {
        // The result is capped below Integer.MAX_VALUE elements. Holes come back from get as
        // undefined.
        final Object[] result = new Object[(int)Math.min(length, Integer.MAX_VALUE - 1)];
        for (int i = 0; i < result.length; i++) {
            result[i] = get(i);
        }
        return result;
    }
}
