/*
 * Implements the script-level array methods pop, push, reverse, sort, indexOf, lastIndexOf and
 * reduceRight as static functions over any receiver. Each method acts only when the receiver is a
 * ScriptObject: it reads "length" through toUint32 and then works on indexed properties with get,
 * set and delete. For any other receiver it returns undefined, or -1 for the two index searches.
 * An element whose value is UNDEFINED is treated as absent throughout. Sorting copies the elements
 * into a Java array, merge-sorts that copy through sortCompare, and writes the result back by
 * index.
 */
package com.oracle.nashorn.runtime;

import static com.oracle.nashorn.runtime.ScriptRuntime.UNDEFINED;

/**
 *
 * Utility module for array related functions
 *
 */
public class NativeArrayFunctions {

    /**
     * ECMA 15.4.4.6 Array.prototype.pop()
     *
     * pop elements from the array and return the last one
     *
     * @param self  self reference
     *
     * @return last element
     */
    public static Object pop(final Object self) {
        if (self instanceof ScriptObject) {
            final ScriptObject sobj = (ScriptObject)self;

            // toUint32 keeps the length in 0..2^32-1, so a len of 0 is the only case that returns
            // undefined.
            final long len = ScriptRuntime.toUint32(sobj.get("length"));

            if (len == 0) {
                sobj.set("length", 0.0);
            } else if (len > 0) {
                final long indx = len - 1;
                // The element is read before it is deleted, because the delete would otherwise
                // leave only undefined to return.
                final Object element = sobj.get(indx);

                sobj.delete(indx);

                // Shrinking the length to the removed index keeps it consistent with the deletion;
                // for example, len 3 removes index 2 and the length becomes 2.
                sobj.set("length", indx);
                return element;
            }
        }
        return ScriptRuntime.UNDEFINED;
    }

    /**
     * ECMA 15.4.4.7 Array.prototype.push(args...)
     *
     * push elements to the array and return new length
     *
     * @param self self reference
     * @param args arguments to push
     *
     * @return new length of the array
     */
    public static Object push(final Object self, final Object[] args) {
        if (self instanceof ScriptObject) {
            final ScriptObject sobj = (ScriptObject)self;
            long len = ScriptRuntime.toUint32(sobj.get("length"));

            for (final Object element : args) {
                // Each pushed value goes to the next free index, and len advances once per
                // argument. With no arguments, the loop does nothing and the old length is written
                // back unchanged.
                sobj.set(len++, element);
            }
            sobj.set("length", len);

            return len;
        }
        return ScriptRuntime.UNDEFINED;
    }

    /**
     * ECMA 15.4.4.4 Array.prototype.reverse ( )
     *
     * @param self reference
     *
     * @return array with elements reversed
     */
    public static Object reverse(final Object self) {
        if (self instanceof ScriptObject) {
            final ScriptObject sobj = (ScriptObject)self;

            final long len    = ScriptRuntime.toUint32(sobj.get("length"));
            // Only the lower half is walked, and each step swaps a mirrored pair. With len 5,
            // middle is 2, so the pairs are (0,4) and (1,3), and index 2 stays in place.
            final long middle = len / 2;

            for (long lower = 0; lower != middle; lower++) {
                final long upper = len - lower - 1;

                final Object lowerValue = sobj.get(lower);
                final Object upperValue = sobj.get(upper);

                final boolean lowerExists = (lowerValue != UNDEFINED);
                final boolean upperExists = (upperValue != UNDEFINED);

                // When only one side is present, the value moves across and the other slot is
                // deleted, so holes move with the reversal. When both sides are absent, nothing is
                // touched.
                if (lowerExists && upperExists) {
                    sobj.set(lower, upperValue);
                    sobj.set(upper, lowerValue);
                } else if (!lowerExists && upperExists) {
                    sobj.set(lower, upperValue);
                    sobj.delete(upper);
                } else if (lowerExists && !upperExists) {
                    sobj.delete(lower);
                    sobj.set(upper, lowerValue);
                }
            }
            return sobj;
        }
        return ScriptRuntime.UNDEFINED;
    }

    /**
     * ECMA 15.4.4.5 Array.prototype.sort(compareFn)
     *
     * @param context execution context
     * @param self    self reference
     * @param comparefn element comparator
     *
     * @return sorted array
     */
    public static Object sort(final Context context, final Object self, final Object comparefn) {
        if (self instanceof ScriptObject) {
            final ScriptObject sobj = (ScriptObject)self;
            final long len = ScriptRuntime.toUint32(sobj.get("length"));
            // Arrays of length 0 or 1 are already sorted and are returned untouched, so mergeSort
            // is never called with a zero length.
            if (len > 1) {
                final Object[] src = new Object[(int)len];
                for (int i = 0; i < src.length; i++) {
                    src[i] = sobj.get(i);
                }
                final Object[] sorted = mergeSort(context, src, 0, (int)len, comparefn);
                assert sorted.length == src.length;
                for (int i = 0; i < sorted.length; i++) {
                    // Every index below len is written back, so holes that were read as undefined
                    // come back as stored undefined values at the end.
                    sobj.set(i, sorted[i]);
                }
            }
            return sobj;
        }
        return ScriptRuntime.UNDEFINED;
    }

    /**
     * ECMA 15.4.4.14 Array.prototype.indexOf ( searchElement [ , fromIndex ] )
     *
     * @param self          self reference
     * @param searchElement element to search for
     * @param fromIndex     start index
     *
     * @return index of element, or -1 if not found
     */
    public static Object indexOf(final Object self, final Object searchElement, final Object fromIndex) {
        // fromIndex is converted before the receiver check, so the conversion happens even when
        // the receiver is not a ScriptObject.
        final long n = ScriptRuntime.toInteger(fromIndex);

        if (self instanceof ScriptObject) {
            final ScriptObject sobj = (ScriptObject)self;

            final long len = ScriptRuntime.toUint32(sobj.get("length"));

            if (len == 0 || n >= len) {
                return -1;
            }
            // A negative start counts back from the end; with len 5 and fromIndex -2, the search
            // starts at index 3.
            long k = n < 0 ? len - Math.abs(n) : n;

            // clamp below zero to zero
            if (k < 0) {
                k = 0;
            }

            for (; k < len; k++) {
                final Object val = sobj.get(k);

                // Slots holding undefined are skipped, so searching for undefined itself never
                // matches.
                if (val != UNDEFINED) {
                    if (ScriptRuntime.EQ_STRICT(val, searchElement)) {
                        return k;
                    }
                }
            }

            return -1;
        }
        return -1;
    }

    /**
     * ECMA 15.4.4.15 Array.prototype.lastIndexOf ( searchElement [ , fromIndex ] )
     *
     * @param self          self reference
     * @param searchElement element to search for
     * @param fromIndex     start index
     *
     * @return last index of element, or -1 if not found
     */
    public static Object lastIndexOf(final Object self, final Object searchElement, final Object fromIndex) {
        if (self instanceof ScriptObject) {
            final ScriptObject sobj = (ScriptObject)self;
            final long len = ScriptRuntime.toUint32(sobj.get("length"));
            if (len == 0) {
                return -1;
            }
            // An omitted fromIndex searches from the last element.
            final long n = fromIndex == UNDEFINED ? len - 1 : ScriptRuntime.toInteger(fromIndex);
            // A start past the end is capped at len-1, so len 5 with fromIndex 10 starts at 4. A
            // negative start counts back, so -2 starts at 3. With -7, the start is -2 and the loop
            // does not run, giving -1.
            for (long k = (n < 0) ? len - Math.abs(n) : Math.min(n, len - 1); k >= 0; k--) {
                final Object val = sobj.get(k);

                if (val != UNDEFINED) {
                    if (ScriptRuntime.EQ_STRICT(val, searchElement)) {
                        return k;
                    }
                }
            }
        }
        return -1;
    }

    /**
     * ECMA 15.4.4.22 Array.prototype.reduceRight ( callbackfn [ , initialValue ] )
     *
     * @param context      execution context
     * @param self         self reference
     * @param callbackfn   callback function per element
     * @param initialValue initial value, or undefined
     *
     * @return the accumulated result
     */
    public static Object reduceRight(final Context context, final Object self, final Object callbackfn, final Object initialValue) {
        // The callback is checked before the receiver, so a non-function fails even on an empty or
        // non-object receiver.
        if (!(callbackfn instanceof ScriptFunction)) {
            ScriptRuntime.typeError(context, "not.a.function", ScriptRuntime.className(callbackfn));
            return ScriptRuntime.UNDEFINED;
        }

        Object accumulator = initialValue;
        if (self instanceof ScriptObject) {
            final ScriptObject sobj = (ScriptObject)self;
            final long len = ScriptRuntime.toUint32(sobj.get("length"));
            // With no initial value, an empty array has nothing to seed the accumulator, so it is
            // an error. If len is positive but every slot is absent, the loop never seeds, and the
            // unchanged initialValue, undefined, is returned.
            if (len == 0 && initialValue == UNDEFINED) {
                ScriptRuntime.typeError(context, "array.reduceright.invalid.init");
                return ScriptRuntime.UNDEFINED;
            }

            boolean seeded = initialValue != UNDEFINED;
            for (long idx = len - 1; idx > -1; idx--) {
                final Object kVal = sobj.get(idx);
                if (kVal != UNDEFINED) {
                    // Without an initial value, the last present element seeds the accumulator,
                    // skipping any trailing holes.
                    if (!seeded) {
                        accumulator = kVal;
                        seeded = true;
                    } else {
                        // The callback gets the accumulator, the current value, the index as a
                        // double and the original receiver, with undefined as this.
                        accumulator = ScriptRuntime.apply((ScriptFunction)callbackfn, UNDEFINED, accumulator, kVal, (double)idx, self);
                    }
                }
            }
        }
        return accumulator;
    }

    /**
     * Sorts the slice of m from start for length elements by recursive halving. Each level returns
     * fresh arrays and never writes into m. Callers must pass a length of at least 1. With length
     * 5, the halves are 2 and 3 elements.
     */
    private static Object[] mergeSort(final Context context, final Object[] m, final int start, final int length, final Object comparefn) {
        if (length == 1) {
            return new Object[] { m[start] };
        }

        final int middle = length / 2;
        final Object[] left  = mergeSort(context, m, start, middle, comparefn);
        final Object[] right = mergeSort(context, m, start + middle, length - middle, comparefn);
        return merge(context, left, right, comparefn);
    }

    /**
     * Takes from the left run on ties (compare <= 0), so equal elements keep their original order
     * and the sort is stable. Once one run is used up, the remainder of the other is copied over.
     */
    private static Object[] merge(final Context context, final Object[] left, final Object[] right, final Object comparefn) {
        final Object[] result = new Object[left.length + right.length];

        for (int i = 0, li = 0, ri = 0; li < left.length || ri < right.length;) {
            if (li < left.length && ri < right.length) {
                result[i++] = (sortCompare(context, left[li], right[ri], comparefn) <= 0) ?
                        left[li++] :
                        right[ri++];
            } else if (li < left.length) {
                result[i++] = left[li++];
            } else if (ri < right.length) {
                result[i++] = right[ri++];
            }
        }
        return result;
    }

    /**
     * Returns a negative, zero or positive ordering for x and y. Undefined values sort after
     * everything else, so they gather at the end of the array. Without a comparator, elements are
     * compared as strings.
     */
    private static int sortCompare(final Context context, final Object x, final Object y, final Object comparefn) {

        if (x == ScriptRuntime.UNDEFINED && y == ScriptRuntime.UNDEFINED) {
            return 0;
        }

        if (x == ScriptRuntime.UNDEFINED) {
            return 1;
        }

        if (y == ScriptRuntime.UNDEFINED) {
            return -1;
        }

        if (comparefn != null && comparefn != ScriptRuntime.UNDEFINED) {
            if (!(comparefn instanceof ScriptFunction)) {
                ScriptRuntime.typeError(context, "not.a.function", ScriptRuntime.className(comparefn));
            }
            final Object value = ScriptRuntime.apply((ScriptFunction)comparefn, ScriptRuntime.UNDEFINED, x, y);
            // Only the sign of the comparator's result counts; NaN counts as equal.
            return (int)Math.signum(ScriptRuntime.toNumber(value));
        }

        final String xs = ScriptRuntime.toString(x);
        final String ys = ScriptRuntime.toString(y);

        // String order is by UTF-16 code units, so the number 10 sorts before 9 because "10" is
        // less than "9".
        return xs.compareTo(ys);
    }
}
