/*
 * Keeps elements by index in an array whose allocated size can differ from the script-visible
 * length. Reads treat unallocated slots and HOLE markers alike as missing. A write past the
 * allocated end either grows the array by about half or, when the gap is large, copies all present
 * elements into a new SparseArrayData and returns that instead, so callers must keep using the
 * ArrayData that set returns.
 */
package com.oracle.nashorn.runtime.arrays;

import com.oracle.nashorn.compat.ScriptRuntimeObjects;

import java.util.Arrays;

/**
 * Dense element storage in an Object[]. Holes are marked by {@link #HOLE}; slots at
 * and above the length are always holes. Setting an index far beyond the allocated
 * part switches to {@link SparseArrayData}, so large sparse indexes allocate nothing big.
 */
final class ObjectArrayData extends ArrayData {

    /** Marker of a missing element. */
    static final Object HOLE = new Object();

    /** Gap beyond the allocated part up to which storage stays dense. */
    private static final int SPARSE_GAP = 1024;

    /** Elements; may be shorter than the length (the rest are holes). */
    private Object[] data;

    ObjectArrayData(final Object[] data, final long length) {
        super(length);
        this.data = data;
    }

    @Override
    public void setLength(final long newLength) {
        // Filling the cut-off slots with HOLE keeps every slot at and above the length empty: with
        // 8 slots, setLength(3) clears slots 3 to 7. Growing only changes the length.
        if (newLength < length && newLength < data.length) {
            Arrays.fill(data, (int)newLength, data.length, HOLE);
        }
        length = newLength;
    }

    @Override
    public Object get(final int index) {
        return has(index) ? data[index] : ScriptRuntimeObjects.UNDEFINED;
    }

    @Override
    public boolean has(final int index) {
        return index >= 0 && index < data.length && index < length && data[index] != HOLE;
    }

    @Override
    public ArrayData set(final int index, final Object value, final boolean strict) {
        if (index >= data.length) {
            if (isSparse(index)) {
                return toSparse().set(index, value, strict);
            }
            // Grows to the larger of index + 1 and 1.5 times the size plus 8: with 16 slots and
            // index 20 that is max(21, 32) = 32.
            grow(Math.max(index + 1, data.length + (data.length >> 1) + 8));
        }

        data[index] = value;
        if (index >= length) {
            // Adding 1L keeps the sum from overflowing int.
            length = index + 1L;
        }
        return this;
    }

    @Override
    public ArrayData delete(final int index) {
        if (index >= 0 && index < data.length) {
            // The length stays unchanged; indexes beyond the allocation are already holes.
            data[index] = HOLE;
        }
        return this;
    }

    @Override
    public ArrayData ensure(final long safeIndex) {
        // Skips the int limit and the same large gaps that set would hand to sparse storage.
        if (safeIndex >= data.length && safeIndex < Integer.MAX_VALUE - 8 && !isSparse(safeIndex)) {
            grow((int)safeIndex + 1);
        }
        return this;
    }

    @Override
    public void shiftLeft(final int by) {
        if (by >= data.length) {
            Arrays.fill(data, HOLE);
        } else {
            System.arraycopy(data, by, data, 0, data.length - by);
            // The vacated tail slots become holes.
            Arrays.fill(data, data.length - by, data.length, HOLE);
        }
        length = Math.max(length - by, 0);
    }

    @Override
    public void shiftRight(final int by) {
        final Object[] newData = new Object[data.length + by];
        // The new leading slots become holes.
        Arrays.fill(newData, 0, by, HOLE);
        System.arraycopy(data, 0, newData, by, data.length);
        data = newData;
        length = Math.min(length + by, MAX_LENGTH);
    }

    @Override
    public ArrayData slice(final long from, final long to) {
        final int start = (int)Math.min(from, data.length);
        final int end = (int)Math.min(to, data.length);
        // Copies only the allocated part of the range, and the rest reads as holes: with 5 slots,
        // slice(3, 10) copies 2 slots and has length 7.
        return new ObjectArrayData(Arrays.copyOfRange(data, start, Math.max(start, end)), to - from);
    }

    @Override
    public ArrayData copy() {
        return new ObjectArrayData(data.clone(), length);
    }

    @Override
    public int[] indexes() {
        final int end = (int)Math.min(length, data.length);
        int count = 0;
        final int[] indexes = new int[end];
        for (int i = 0; i < end; i++) {
            if (data[i] != HOLE) {
                indexes[count++] = i;
            }
        }
        return Arrays.copyOf(indexes, count);
    }

    /** Would storing at this index leave too many holes below it? */
    private boolean isSparse(final long index) {
        // Both tests must hold: with 10 slots, index 2000 counts as sparse, while index 1030 does
        // not, because 1020 is not above 1024.
        return index - data.length > SPARSE_GAP && index / 2 > data.length;
    }

    private void grow(final int capacity) {
        final int oldCapacity = data.length;
        data = Arrays.copyOf(data, capacity);
        // copyOf pads with null, which would read as a present element, so the new slots are set
        // to HOLE.
        Arrays.fill(data, oldCapacity, capacity, HOLE);
    }

    private SparseArrayData toSparse() {
        // Keeps this storage's length and copies only the present elements.
        final SparseArrayData sparse = new SparseArrayData(length);
        for (final int index : indexes()) {
            sparse.set(index, data[index], false);
        }
        return sparse;
    }
}
