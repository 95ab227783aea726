/*
 * Stores script array elements in a plain Object[] whose capacity can exceed the logical length
 * kept by AbstractArray. Reads past capacity answer UNDEFINED or UNDEFINEDNUMBER rather than
 * failing, and writes past capacity call grow first. grow sizes from the logical length and fills
 * new slots with UNDEFINED, so spare capacity reads as undefined. convert produces a NumberArray
 * copy of the contents as doubles.
 */
package com.oracle.nashorn.runtime;

import com.oracle.nashorn.compat.ScriptRuntimeObjects;

import java.util.Arrays;

/**
 * ObjectArray - Generic array, not necessarily initially filled with undefined
 */
public final class ObjectArray extends AbstractArray {

    private Object[] array;

    public ObjectArray(final Object array, final long length) {
        super(length);
        this.array = (Object[])array;
        assert length >= 0;
        assert array != null;
        assert array instanceof Object[];
    }

    @Override
    public boolean isObjectArray() {
        return true;
    }

    @Override
    public boolean isNumberArray() {
        return false;
    }

    @Override
    public void grow(final long growth) {
        final long arrayLength = array.length;
        // Adds at least 32 slots past the logical length, e.g. length 10 and growth 1 give 42;
        // nothing changes if that is not above the current capacity or its int cast is not
        // positive.
        final long newArrayLength = length + Math.max(growth, 32L);
        if ((int)newArrayLength > 0 && newArrayLength > array.length) {
            final Object[] newArray = new Object[(int)newArrayLength];
            System.arraycopy(array, 0, newArray, 0, (int)arrayLength);
            Arrays.fill(newArray, (int)arrayLength, (int)newArrayLength, ScriptRuntimeObjects.UNDEFINED);
            array = newArray;
        }
    }

    @Override
    public void shrink(final long loss) {
        if ((int)length > 0) {
            // Overwrites the last loss slots below the logical length with UNDEFINED; the length
            // field itself is not changed here.
            Arrays.fill(array, (int)(length - loss), (int)length, ScriptRuntimeObjects.UNDEFINED);
        }
    }

    @Override
    public AbstractArray convert() {
        final double[] doubles = new double[(int)length];
        for (long i = 0; i < length; i++) {
            // Slots at or past capacity become UNDEFINEDNUMBER; the rest go through
            // ScriptRuntime.toNumber.
            doubles[(int)i] = i < array.length ? ScriptRuntime.toNumber(array[(int)i]) : ScriptRuntime.UNDEFINEDNUMBER;
        }
        return new NumberArray(doubles, (int)length);
    }

    @Override
    public long push(final Object elements) {
        // elements must be an Object[]; e.g. length 3 and two elements: grow ensures capacity,
        // copy fills slots 3 and 4, and 5 is returned.
        final long growth = ((Object[])elements).length;
        grow(growth);

        System.arraycopy(elements, 0, array, (int)length, (int)growth);

        length += growth;
        return length;
    }

    @Override
    public void shiftLeft(final long by) {
        // Copies across the whole capacity, not just the logical length.
        System.arraycopy(array, (int)by, array, 0, (int)(array.length - by));
    }

    @Override
    public void shiftRight(final long by) {
        if (length + by > array.length) {
            // Grow so that the logical content, moved right by the shift, still fits.
            grow(by);
        }
        System.arraycopy(array, 0, array, (int)by, (int)(array.length - by));
    }

    @Override
    public Object slice(final long from, final long to) {
        return Arrays.copyOfRange(array, (int)from, (int)to);
    }

    @Override
    public Object[] asObjectArray() {
        return Arrays.copyOfRange(array, 0, (int)length);
    }

    @Override
    public Object get(final long index) {
        // Only indexes at or past capacity give UNDEFINED; slots between length and capacity
        // return whatever they hold.
        return index >= array.length ? ScriptRuntimeObjects.UNDEFINED : array[(int)index];
    }

    @Override
    public double getNumber(final long index) {
        return index >= array.length ? ScriptRuntime.UNDEFINEDNUMBER : ScriptRuntime.toNumber(array[(int)index]);
    }

    @Override
    public boolean isUndefined(final long index) {
        return index >= array.length || array[(int)index] == ScriptRuntimeObjects.UNDEFINED;
    }

    @Override
    public boolean delete(final long index) {
        if (index >= array.length) {
            return false;
        }
        // Reports true only when the slot held something other than UNDEFINED.
        final boolean isDeleted = array[(int)index] != ScriptRuntimeObjects.UNDEFINED;
        array[(int)index] = ScriptRuntimeObjects.UNDEFINED;
        return isDeleted;
    }

    @Override
    public void set(final long index, final Object value) {
        if (index >= array.length) {
            // Writing past capacity grows first; grow sizes from the logical length, so the
            // growth is measured from there to make the index fit.
            grow(index - length + 1);
        }
        array[(int)index] = value;
    }

    @Override
    public void setNumber(final long index, final double value) {
        if (index >= array.length) {
            grow(index - length + 1);
        }
        // The double is stored boxed through ScriptRuntime.toObject, since the backing array holds
        // only objects.
        array[(int)index] = ScriptRuntime.toObject(value);
    }
}
