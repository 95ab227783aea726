/*
 * Wraps another element storage and checks the limits of a locked array before passing each change
 * through to it. Reads, slices, copies and index lists go straight to the wrapped storage. Changes
 * that return storage are wrapped again, so the lock stays in place when the inner storage is
 * replaced by another kind.
 */
package com.oracle.nashorn.runtime.arrays;

import com.oracle.nashorn.runtime.Context;
import com.oracle.nashorn.runtime.ScriptRuntime;

/**
 * View of the element storage of a non-extensible, sealed or frozen array. Reads go
 * to the storage; changes that the lock forbids raise a TypeError.
 */
final class LockedArrayData extends ArrayData {

    private final ArrayData data;
    private final boolean sealed;
    private final boolean frozen;

    LockedArrayData(final ArrayData data, final boolean sealed, final boolean frozen) {
        super(data.length);
        this.data = data;
        // Frozen implies sealed, so each check on sealed also covers frozen arrays.
        this.sealed = sealed || frozen;
        this.frozen = frozen;
    }

    @Override
    public void setLength(final long newLength) {
        // Frozen refuses any length change; sealed refuses only shrinking, which would delete
        // elements, so growing a sealed array passes through.
        if (frozen || sealed && newLength < length) {
            refuse(frozen ? "not.writable" : "not.configurable", "length");
        }
        data.setLength(newLength);
        // Copies the inner length back so this view reports the same length as its storage.
        length = data.length;
    }

    @Override
    public Object get(final int index) {
        return data.get(index);
    }

    @Override
    public boolean has(final int index) {
        return data.has(index);
    }

    @Override
    public ArrayData set(final int index, final Object value, final boolean strict) {
        // Only existing elements may be overwritten, because a missing index would add an element.
        if (frozen || !data.has(index)) {
            refuse(frozen ? "not.writable" : "not.extensible", Integer.toString(index));
        }
        // The inner set may return a different storage object, so the result is wrapped again with
        // the same flags.
        return new LockedArrayData(data.set(index, value, strict), sealed, frozen);
    }

    @Override
    public ArrayData delete(final int index) {
        if (sealed) {
            refuse("not.configurable", Integer.toString(index));
        }
        return new LockedArrayData(data.delete(index), sealed, frozen);
    }

    @Override
    public ArrayData ensure(final long safeIndex) {
        // Returns itself without allocating, as a locked array gains no new elements.
        return this;
    }

    @Override
    public void shiftLeft(final int by) {
        if (sealed) {
            refuse("not.configurable", "0");
        }
        data.shiftLeft(by);
        length = data.length;
    }

    @Override
    public void shiftRight(final int by) {
        // Refused in every case, because shifting right adds elements at the front.
        refuse("not.extensible", Long.toString(length));
    }

    @Override
    public ArrayData slice(final long from, final long to) {
        return data.slice(from, to);
    }

    @Override
    public ArrayData copy() {
        return data.copy();
    }

    @Override
    public int[] indexes() {
        return data.indexes();
    }

    private static void refuse(final String message, final String key) {
        ScriptRuntime.typeError(Context.getContext(), message, key);
    }
}
