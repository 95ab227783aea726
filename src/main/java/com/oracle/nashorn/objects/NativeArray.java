package com.oracle.nashorn.objects;

import com.oracle.nashorn.compat.ScriptRuntimeObjects;
import com.oracle.nashorn.objects.annotations.Constructor;
import com.oracle.nashorn.objects.annotations.Function;
import com.oracle.nashorn.objects.annotations.Getter;
import com.oracle.nashorn.objects.annotations.ScriptClass;
import com.oracle.nashorn.objects.annotations.Setter;
import com.oracle.nashorn.runtime.Context;
import com.oracle.nashorn.runtime.NativeArrayFunctions;
import com.oracle.nashorn.runtime.Property;
import com.oracle.nashorn.runtime.PropertyDescriptor;
import com.oracle.nashorn.runtime.ScriptFunction;
import com.oracle.nashorn.runtime.ScriptObject;
import com.oracle.nashorn.runtime.ScriptRuntime;
import com.oracle.nashorn.runtime.arrays.ArrayData;
import com.oracle.nashorn.runtime.arrays.ArrayIndex;

import java.util.ArrayList;
import java.util.Iterator;

/**
 * Runtime representation of a JavaScript array.
 *
 */
@ScriptClass("Array")
public final class NativeArray extends ScriptObject {

    /**
     * Constructor
     *
     */
    NativeArray() {
        this(ArrayData.initialArray());
    }

    /**
     * @param length array length
     */
    NativeArray(final long length) {
        this(ArrayData.initialArray((int)length));
    }

    private NativeArray(final Object array) {
        this(ArrayData.initialArray(array));
    }

    private NativeArray(final ArrayData arrayData) {
        // The prototype, the element storage and the array flag are all set before the object is
        // used.
        setProto(Global.instance().getArrayPrototype());
        setArray(arrayData);
        setIsArray();
    }

    /**
     * Constructor
     *
     * @param array initial int elements
     */
    public NativeArray(final int[] array) {
        this(ArrayData.initialArray(array));
    }

    public NativeArray(final long[] array) {
        this(ArrayData.initialArray(array));
    }

    public NativeArray(final double[] array) {
        this(ArrayData.initialArray(array));
    }

    /**
     * Constructor
     *
     * @param array array of initial elements
     */
    public NativeArray(final Object[] array) {
        this(ArrayData.initialArray(array.length));

        ArrayData arrayData = getArray();
        // Storage is sized for the last index up front so the loop does not have to grow it step
        // by step.
        arrayData.ensure(array.length - 1);

        for (int index = 0; index < array.length; index++) {
            final Object value = array[index];
            // EMPTY marks a hole in the source, so that slot is deleted rather than given a value.
            if (value == ScriptRuntimeObjects.EMPTY) {
                arrayData = arrayData.delete(index);
            } else {
                // set and delete hand back an ArrayData that may be a different instance, so the
                // result is kept and installed at the end.
                arrayData = arrayData.set(index, value, getContext()._strict);
            }
        }

        setArray(arrayData);
    }

    @Override
    public String getClassName() {
        return "Array";
    }

    @Override
    public boolean defineOwnProperty(final String key, final Object propertyDesc, final boolean reject) {
        final Context cx = getContext();
        final PropertyDescriptor desc = toPropertyDescriptor(cx, propertyDesc);
        final PropertyDescriptor oldLenDesc = (PropertyDescriptor)super.getOwnPropertyDescriptor("length");
        // The stored length is read before the key is examined because both the "length" branch
        // and the index branch compare against it.
        long oldLen = validLength(oldLenDesc.getValue(), true);

        if ("length".equals(key)) {
            // A descriptor without a value only changes attributes of length, so no element needs
            // removing.
            if(!desc.has("value")) {
                return super.defineOwnProperty("length", propertyDesc, reject);
            }

            final PropertyDescriptor newLenDesc = desc;
            // This normalises the new length or raises a range error. For example, "3" becomes 3,
            // while 3.5, -1 and 4294967296 are rejected.
            final long newLen = validLength(newLenDesc.getValue(), true);
            newLenDesc.setValue(newLen);

            // Growing length, or keeping it the same, never deletes elements, so the base define
            // is enough.
            if(newLen >= oldLen) {
                return super.defineOwnProperty("length", newLenDesc, reject);
            }
            // 8. If oldLenDesc.[[Writable]] is false, then...
            if(!oldLenDesc.isWritable()) {
                if(reject) {
                    ScriptRuntime.typeError(getContext(), "not.writable", "length");
                }
                return false;
            }
            // New len descriptor is not writable we first change writable to true,
            // delete properties and then change back to not-writable if needed
            // this way we can keep track of failed property deletion.

            final boolean newWritable = !newLenDesc.has("writable") || newLenDesc.isWritable();
            // Length stays writable while elements are deleted, so that after a failed deletion
            // length can still be rewritten to just past the element that refused. Writable is
            // turned off only at the end.
            if(!newWritable) {
                newLenDesc.setWritable(true);
            }
            // Length is shrunk before any element is removed. If this define fails, no element has
            // been touched yet.
            final boolean succeeded = super.defineOwnProperty("length", newLenDesc, reject);
            if(!succeeded) {
                return false;
            }

            // 15. For each to be deleted element) in index order starting at
            // the end and continuing to the start
            while(newLen < oldLen) {
                // Elements are deleted from the highest index downwards, so a failed deletion
                // leaves every lower index in place. For example, with oldLen 5 and newLen 2,
                // indices 4, 3 and 2 are tried in that order. If index 3 refuses, length is set
                // back to 4.
                oldLen--;
                final boolean deleteSucceeded = delete(oldLen, false);
                if(!deleteSucceeded) {
                    // 15.e.i. If newWritable is false then
                    newLenDesc.setValue(oldLen + 1);
                    if(!newWritable) {
                        newLenDesc.setWritable(false);
                    }
                    // Reject is false here because the type error below is raised with the array's
                    // own message.
                    super.defineOwnProperty("length", newLenDesc, false);
                    if(reject) {
                        ScriptRuntime.typeError(getContext(), "not.writable", "length");
                    }
                    return false;
                }
            }
            if(!newWritable) {
                // The descriptor carries only writable=false, so the length value set by the loop
                // is kept.
                final ScriptObject newDesc = ScriptRuntimeExt.newEmptyInstance();
                newDesc.set("writable", false, false);
                return super.defineOwnProperty("length", newDesc, false);
            }
            return true;
        }

        // Keys that are not array indices give a negative result and fall through to the ordinary
        // property path.
        final int index = ArrayIndex.getArrayIndexNoThrow(key);

        if(index >= 0) {
            // 15.b.i. ...if index >= oldLen, then...
            if(index >= oldLen && !oldLenDesc.isWritable()) {
                if (reject) {
                    ScriptRuntime.typeError(getContext(), "not.writable", Integer.toString(index));
                }
                return false;
            }

            // False is passed so that a failure is reported below as not.configurable under this
            // key.
            final boolean succeeded = super.defineOwnProperty(key, propertyDesc, false);
            if(!succeeded) {
                if (reject) {
                    ScriptRuntime.typeError(getContext(), "not.configurable", key);
                }
                return false;
            }

            // Defining at or past the old end grows length to index + 1. For example, oldLen 3 and
            // index 7 give length 8, and indices 3 to 6 stay holes.
            if(index >= oldLen) {
                oldLenDesc.setValue(index + 1);
                super.defineOwnProperty("length", oldLenDesc, false);
            }
            return true;
        }

        return super.defineOwnProperty(key, propertyDesc, reject);
    }

    /**
     * @return the array elements as an Object array
     */
    public Object[] asObjectArray() {
        return getArray().asObjectArray();
    }

    /**
     * Array.isArray implementation
     *
     * @param self       self reference
     * @param arg        object to check
     *
     * @return true if arg is an array or the array prototype
     */
    @Function(attributes = Property.NOT_ENUMERABLE)
    public static Object isArray(final Object self, final Object arg) {
        // Array.prototype itself also counts as an array here.
        return isArray(arg) || (arg == Global.instance().getArrayPrototype());
    }

    /**
     * ECMA 15.4.4 length attribute.  The number of elements in the array.
     *
     * @see ScriptObject#setLength
     *
     * @param self self reference
     * @return array length
     */
    @Getter(attributes = Property.NOT_ENUMERABLE | Property.NOT_CONFIGURABLE)
    public Object length(final Object self) {
        if (isArray(self)) {
            final int len = ((NativeArray)self).getArray().length();
            // lengths beyond the int range show up negative; report them unsigned
            if (len < 0) {
                // For example, a length of 2^31 is held as the int -2147483648, and masking gives
                // 2147483648.
                return len & 0xffff_ffffL;
            }
            return len;
        }

        return 0;
    }

    // ECMA 15.4.5.1
    @Setter(attributes = Property.NOT_ENUMERABLE | Property.NOT_CONFIGURABLE)
    public void length(final Object self, final Object length) {
        // If array - force non-negative value or throw range error
        if (isArray(self)) {
            ((NativeArray)self).setLength((int)validLength(length, true));
        }
    }

    /**
     * checks the array length argument, as defined by ECMA spec
     * @param length object to be converted to a valid array length, per ECMA spec
     * @param reject whether to raise a range error on an invalid length
     * @return long value representing array length, or -1 if invalid
     */
    public static long validLength(final Object length, final boolean reject) {
        final double doubleLength = ScriptRuntime.toNumber(length);
        // Only whole numbers from 0 to 4294967295 (2^32 - 1) are valid lengths. NaN, fractions,
        // negatives and 2^32 or more fail. With reject false the caller gets -1 and must check for
        // it.
        if (!Double.isNaN(doubleLength) && ScriptRuntime.isDoubleLong(doubleLength)) {
            final long len = (long)doubleLength;
            if (len >= 0 && len <= 0xffffffffL) {
                return len;
            }
        }
        if (reject) {
            ScriptRuntimeExt.rangeError("inappropriate.array.length", ScriptRuntime.toString(length));
        }
        return -1L;
    }

    /**
     * ECMA 15.4.4.2 Array.prototype.toString ( )
     *
     * @param self self reference
     * @return string representation of the array
     */
    @Function(attributes = Property.NOT_ENUMERABLE)
    public Object toString(final Object self) {
        if (self instanceof ScriptObject) {
            final ScriptObject sobj = (ScriptObject)self;
            // Array.prototype.toString defers to the object's own join when it is callable.
            // Otherwise it falls back to the Object.prototype form.
            final Object join = sobj.get("join");
            if (join instanceof ScriptFunction) {
                return ScriptRuntime.apply((ScriptFunction)join, self);
            }
        }
        return NativeObject.toStringImpl(self);
    }

    /**
     * 15.4.4.3 Array.prototype.toLocaleString ( )
     *
     * @param self self reference
     * @return string representation of the array, localized
     */
    @Function(attributes = Property.NOT_ENUMERABLE)
    public Object toLocaleString(final Object self) {
        final StringBuilder sb = new StringBuilder();
        final Iterator<Object> iter = arrayLikeIterator(self, true);
        while (iter.hasNext()) {
            final Object obj = iter.next();
            // Null and undefined elements give an empty entry. Any other element must have a
            // callable toLocaleString, or a type error is raised.
            if (obj != null && obj != ScriptRuntimeObjects.UNDEFINED) {
                final Object val = ScriptRuntime.toObject(Global.getThisContext(), obj);
                if (val instanceof ScriptObject) {
                    final ScriptObject sobj = (ScriptObject)val;
                    final Object toLocaleString = sobj.get("toLocaleString");
                    if (toLocaleString instanceof ScriptFunction) {
                        final Object res = ScriptRuntime.apply((ScriptFunction)toLocaleString, sobj);
                        sb.append(ScriptRuntime.toString(res));
                    } else {
                        ScriptRuntimeExt.typeError("not.a.function", "toLocaleString");
                    }
                }
            }
            if (iter.hasNext()) {
                sb.append(",");
            }
        }

        return sb.toString();
    }

    /**
     * ECMA 15.4.2 - the Array constructor
     *
     * "Constructor"
     *
     * @param newObj  is the new object before filling with elements
     * @param self    self references
     * @param args    arguments (array length or array of initial elements)
     * @return the new NativeArray
     */
    @Constructor(arity = 1)
    public static Object construct(final boolean newObj, final Object self, final Object... args) {
        if (args.length == 0) {
            return new NativeArray(0);
        } else if (args.length == 1) {
            final Object len = args[0];
            // A Long argument is taken directly as the length.
            if (len instanceof Long) {
                return new NativeArray((long)len);
            }
            if (len instanceof Number) {
                final double numberLength = ((Number) len).doubleValue();
                // Any other number must survive conversion to uint32 unchanged. For example, 3.0
                // gives length 3, while 3.5 or -1 raise a range error.
                final long length = ScriptRuntime.toUint32(len);

                if (length != numberLength) {
                    ScriptRuntimeExt.rangeError("inappropriate.array.length", ScriptRuntime.toString(numberLength));
                }
                return new NativeArray(length);
            }
            return new NativeArray((Object)args);
        } else {
            // The cast to Object selects the private constructor, which passes the whole argument
            // array to ArrayData.initialArray(Object).
            return new NativeArray((Object)args);
        }
    }

    /**
     * ECMA 15.4.4.4 concat ( [ item1 [ , item2 [ , ... ] ] ] )
     *
     * Concatenate the contents of this array and items in optional arguments
     * If any argument to concat is a JSArray, then array elements are added to
     * result in order.  Otherwise, the added arguments are treated as single
     * elements.
     *
     * @param self this reference
     * @param args arrays or elements
     * @return the concatenation of the contents of this array and items in optional arguments
     */
    @Function(attributes = Property.NOT_ENUMERABLE, arity = 1)
    public Object concat(final Object self, final Object... args) {
        final ArrayList<Object> list = new ArrayList<>();
        // self is converted to an object first. A non-array self becomes the first element of the
        // result instead of being spread.
        final Object selfToObject = ScriptRuntimeExt.toObject(self);
        if (isArray(selfToObject)) {
            final Iterator<Object> iter = arrayLikeIterator(selfToObject);
            while (iter.hasNext()) {
                list.add(iter.next());
            }
        } else {
            list.add(selfToObject);
        }
        for (final Object obj : args) {
            // Script arrays, Java Iterables and Java arrays are spread element by element. An
            // empty Java sequence is added as a single element, while an empty script array adds
            // nothing.
            if (isArray(obj) || obj instanceof Iterable || (obj != null && obj.getClass().isArray())) {
                final Iterator<Object> iter = arrayLikeIterator(obj);
                if (iter.hasNext()) {
                    while (iter.hasNext()) {
                        list.add(iter.next());
                    }
                } else if (!isArray(obj)) {
                    list.add(obj);
                }
            } else {
                list.add(obj);
            }
        }
        return new NativeArray(list.toArray());
    }

    /**
     * 15.4.4.5 join (separator)
     *
     * @param self this reference
     * @param separator element seprator, or undefined to separate with comma
     * @return string representation after join
     */
    @Function(attributes = Property.NOT_ENUMERABLE)
    public Object join(final Object self, final Object separator) {
        // An undefined separator means ",". Null and undefined elements contribute an empty
        // string. The separator goes only between elements, so [] gives "" and [1] gives "1".
        final String sep = separator == ScriptRuntimeObjects.UNDEFINED ? "," : ScriptRuntime.toString(separator);
        final StringBuilder sb = new StringBuilder();
        // includeUndefined is true so that holes still take a slot and produce adjacent
        // separators.
        final Iterator<Object> iter = arrayLikeIterator(self, true);
        while (iter.hasNext()) {
            final Object obj = iter.next();
            if (obj != null && obj != ScriptRuntimeObjects.UNDEFINED) {
                sb.append(ScriptRuntime.toString(obj));
            }
            if (iter.hasNext()) {
                sb.append(sep);
            }
        }
        return sb.toString();
    }

    /**
     * Array.prototype.pop ( ) - remove the last element
     *
     * @param self self reference
     * @return popped element
     */
    @Function(attributes = Property.NOT_ENUMERABLE)
    public Object pop(final Object self) {
        if (isArray(self)) {
            final NativeArray nativeArray = (NativeArray)self;
            return nativeArray.getArray().pop();
        }

        return NativeArrayFunctions.pop(ScriptRuntimeExt.toObject(self));
    }

    /**
     * ECMA 15.4.4.7 push ( [ item1 [ , item2 [ , ... ] ] ] )
     *
     * Push objects onto the end of an array
     *
     * @param self self reference
     * @param args objects to push
     * @return new length of the array
     */
    @Function(attributes = Property.NOT_ENUMERABLE, arity = 1)
    public Object push(final Object self, final Object... args) {
      if(isArray(self)) {
        final NativeArray nativeArray = (NativeArray) self;

        // on failure fall back to the generic implementation below
        try {
            // Any exception from the fast ArrayData push falls through to the generic
            // implementation below. The fast path returns the new length taken from the new data.
            final ArrayData newData = nativeArray.getArray().push(nativeArray.getContext()._strict, args);
            nativeArray.setArray(newData);
            return newData.length();
        } catch (final Throwable e) {
            ; // ignore
        }
      }

      return NativeArrayFunctions.push(ScriptRuntimeExt.toObject(self), args);
    }

    /**
     * 15.4.4.8 reverse ( )
     *
     * Reverse the order of the elements of an array
     *
     * @param self self reference
     * @return the array reversed
     */
    @Function(attributes = Property.NOT_ENUMERABLE)
    public Object reverse(final Object self) {
        return NativeArrayFunctions.reverse(ScriptRuntimeExt.toObject(self));
    }

    /**
     * ECMA 15.4.4.9 shift ( )
     *
     * Remove the first element of an array and shift the rest down
     *
     * @param self self reference
     * @return the removed first element
     */
    @Function(attributes = Property.NOT_ENUMERABLE)
    public Object shift(final Object self) {
        Object first = ScriptRuntimeObjects.UNDEFINED;
        Object selfObject = ScriptRuntimeExt.toObject(self);
        if (selfObject instanceof ScriptObject) {
            final ScriptObject sobj = (ScriptObject)selfObject;
            final boolean strict = Global.isStrict();
            // For example, [a, b, c] returns a, moves b and c down to 0 and 1, deletes index 2,
            // and sets length to 2.
            long len = ScriptRuntime.toUint32(sobj.get("length"));
            if (len > 0) {
                first = sobj.get(0);
                if (bulkable(sobj)) {
                    ((NativeArray)sobj).getArray().shiftLeft(1);
                } else {
                    for (long k = 1; k < len; k++) {
                        sobj.set(k - 1, sobj.get(k), strict);
                    }
                }
                sobj.delete(--len, strict);
            } else {
                // Length is written back even when nothing was removed, so an object with length 0
                // or no length ends with length 0.
                len = 0;
            }
            sobj.set("length", len, strict);
        }
        return first;
    }

    /**
     * ECMA 15.4.4.10 slice ( start, end )
     *
     * Return a new array with the specified range of elements from the original,
     * starting from element start, and ending at element end.  The end element
     * is not included in the new array
     *
     * @param self  self reference
     * @param start element to start slice at
     * @param end   element to end slice at
     * @return new array with requested elements
     */
    @Function(attributes = Property.NOT_ENUMERABLE)
    public Object slice(final Object self, final Object start, final Object end) {
        Object self2 = ScriptRuntimeExt.toObject(self);
        final ScriptObject sobj = (ScriptObject)self2;
        final long len = ScriptRuntime.toUint32(sobj.get("length"));
        final long relativeStartUint32 = ScriptRuntime.toUint32(start);
        final long relativeStart = ScriptRuntime.toInteger(start);
        // A negative start counts from the end and is clamped to [0, len]. For example, with len 5
        // and start -2, k is 3. A non-negative start is clamped to len.
        final long k = relativeStart < 0 ? Math.max(len + relativeStart, 0) : Math.min(Math.max(relativeStartUint32, relativeStart), len);
        // An undefined end means len. With len 5, slice(-2) therefore copies indices 3 and 4.
        final long relativeEndUint32 = end == ScriptRuntimeObjects.UNDEFINED ? len : ScriptRuntime.toUint32(end);
        final long relativeEnd = end == ScriptRuntimeObjects.UNDEFINED ? len : ScriptRuntime.toInteger(end);
        final long finale = relativeEnd < 0 ? Math.max(len + relativeEnd, 0) : Math.min(Math.max(relativeEndUint32, relativeEnd), len);

        // An empty or inverted range gives a new empty array.
        if (k >= finale) {
            return new NativeArray(0);
        }

        if (bulkable(sobj)) {
            final NativeArray narray = (NativeArray)sobj;
            return new NativeArray(narray.getArray().slice((int)k, (int)finale));
        }

        final NativeArray copy = new NativeArray(0);
        final boolean strict = Global.isStrict();
        // k2 counts positions in the copy separately from the source index n, so the copy always
        // starts at 0.
        for (long k2 = 0, n = k; n < finale; n++) {
            copy.set(k2, sobj.get(n), strict);
            k2++;
        }
        return copy;
    }

    /**
     * ECMA 15.4.4.11 sort ( comparefn )
     *
     * @param self self reference
     * @param comparefn element comparator
     * @return sorted array
     */
    @Function(attributes = Property.NOT_ENUMERABLE)
    public Object sort(final Object self, final Object comparefn) {
        return NativeArrayFunctions.sort(Global.getThisContext(), ScriptRuntimeExt.toObject(self), comparefn);
    }

    /**
     * 15.4.4.12 splice ( start, deleteCount [ item1 [ , item2 [ , ... ] ] ] )
     *
     * @param self self reference
     * @param args arguments
     * @return array with deleted elements
     */
    @Function(attributes = Property.NOT_ENUMERABLE, arity = 2)
    public Object splice(final Object self, final Object... args) {
        Object selfObject = ScriptRuntimeExt.toObject(self);

        if (selfObject instanceof ScriptObject) {
            final Object start = args.length > 0 ? args[0] : ScriptRuntimeObjects.UNDEFINED;
            final Object deleteCount = args.length > 1 ? args[1] : ScriptRuntimeObjects.UNDEFINED;
            final Object[] items;
            if (args.length > 2) {
                items = new Object[args.length - 2];
                System.arraycopy(args, 2, items, 0, items.length);
            } else {
                items = ScriptRuntime.EMPTY_ARRAY;
            }

            final ScriptObject sobj = (ScriptObject)selfObject;
            final boolean strict = Global.isStrict();
            final long len = ScriptRuntime.toUint32(sobj.get("length"));
            final long relativeStartUint32 = ScriptRuntime.toUint32(start);
            final long relativeStart = ScriptRuntime.toInteger(start);
            final long actualStart = relativeStart < 0 ? Math.max(len + relativeStart, 0) : Math.min(Math.max(relativeStartUint32, relativeStart), len);
            // deleteCount is clamped to [0, len - actualStart], so it never removes past the end.
            final long actualDeleteCount = Math.min(Math.max(ScriptRuntime.toInteger(deleteCount), 0), len - actualStart);
            final NativeArray array = new NativeArray(actualDeleteCount);

            for (long k = 0; k < actualDeleteCount; k++) {
                final long from = actualStart + k;
                final Object fromValue = sobj.get(from);
                 // Elements that read as undefined are left as holes in the returned array.
                 if (fromValue != ScriptRuntimeObjects.UNDEFINED) {
                    array.set(k, fromValue, strict);
                }
            }

            if (items.length < actualDeleteCount) {
                // When fewer items are inserted than deleted, the tail moves left in ascending
                // order, so each source is read before it is overwritten.
                for (long k = actualStart; k < (len - actualDeleteCount); k++) {
                    final long from = k + actualDeleteCount;
                    final long to   = k + items.length;
                    final Object fromValue = sobj.get(from);
                    if (fromValue != ScriptRuntimeObjects.UNDEFINED) {
                        sobj.set(to, fromValue, strict);
                    } else {
                        sobj.delete(to, strict);
                    }
                }

                // The slots left over at the top are then deleted, from len - 1 down to the new
                // length. For example, with len 5, start 1, delete 3 and one item, index 4 moves
                // to 2, indices 4 and 3 are deleted, and length becomes 3.
                for (long k = len; k > (len - actualDeleteCount + items.length); k--) {
                    sobj.delete(k - 1, strict);
                }
            } else if (items.length > actualDeleteCount) {
                // When more items are inserted than deleted, the tail moves right starting from
                // the top, so no source is overwritten before it is read.
                for (long k = (len - actualDeleteCount); k > actualStart; k--) {
                    final long from = k + actualDeleteCount - 1;
                    final long to   = k + items.length - 1;
                    final Object fromValue = sobj.get(from);
                    // A source reading undefined is treated as a hole, so the target is deleted
                    // rather than set.
                    if (fromValue != ScriptRuntimeObjects.UNDEFINED) {
                        sobj.set(to, fromValue, strict);
                    } else {
                        sobj.delete(to, strict);
                    }
                 }
            }

            long k = actualStart;
            for (int i = 0; i < items.length; i++, k++) {
                sobj.set(k, items[i], strict);
            }

            final long newLength = len - actualDeleteCount + items.length;
            sobj.set("length", newLength, strict);

            return array;
        }

        return ScriptRuntimeObjects.UNDEFINED;
    }

    /**
     * 15.4.4.13 unshift ( [ item1 [ , item2 [ , ... ] ] ] )
     *
     * @param self  self reference
     * @param items items arguments
     * @return new length of the array
     */
    @Function(attributes = Property.NOT_ENUMERABLE, arity = 1)
    public Object unshift(final Object self, final Object... items) {
        Object selfObject = ScriptRuntimeExt.toObject(self);
        if (selfObject instanceof ScriptObject) {
            final ScriptObject sobj = (ScriptObject)selfObject;
            final boolean strict = Global.isStrict();
            final long len = ScriptRuntime.toUint32(sobj.get("length"));
            // Without an items array nothing is shifted, and undefined is returned.
            if (items != null) {
                if (bulkable(sobj)) {
                    final NativeArray nativeArray = (NativeArray)sobj;
                    // On the bulk path the storage is opened up first, then the items are written
                    // into the gap.
                    nativeArray.getArray().shiftRight(items.length);

                    for(int j = 0; j < items.length; j++) {
                        nativeArray.setArray(nativeArray.getArray().set(j, items[j], sobj.getContext()._strict));
                    }
                } else {
                    // Elements move up from the top down. For example, len 2 with 3 items moves
                    // index 1 to 4 and index 0 to 3, then stores the items at 0 to 2, giving
                    // length 5.
                    for (long k = len; k > 0; k--) {
                        final long from = k - 1;
                        final long to   = k + items.length - 1;
                        final Object fromValue = sobj.get(from);
                        if (fromValue != ScriptRuntimeObjects.UNDEFINED) {
                            sobj.set(to, fromValue, strict);
                        } else {
                            sobj.delete(to, strict);
                        }
                    }
                    for (int j = 0; j < items.length; j++) {
                        sobj.set(j, items[j], strict);
                    }
                }
                final long newLength = len + items.length;
                sobj.set("length", newLength, strict);
                return newLength;
            }
        }
        return ScriptRuntimeObjects.UNDEFINED;
    }

    /**
     * ECMA 15.4.4.14 Array.prototype.indexOf ( searchElement [ , fromIndex ] )
     *
     * @param self          self reference
     * @param searchElement element to search for
     * @param fromIndex     start index of search or undefined
     * @return index of element, or -1 if not found
     */
    @Function(attributes = Property.NOT_ENUMERABLE, arity = 1)
    public Object indexOf(final Object self, final Object searchElement, final Object fromIndex) {
        return NativeArrayFunctions.indexOf(ScriptRuntimeExt.toObject(self), searchElement, fromIndex);
    }

    /**
     * ECMA 15.4.4.15 Array.prototype.lastIndexOf ( searchElement [ , fromIndex ] )
     *
     * @param self          self reference
     * @param searchElement element to search for
     * @param fromIndex     start index of search or undefined
     * @return index of element, or -1 if not found
     */
    @Function(attributes = Property.NOT_ENUMERABLE, arity = 1)
    public Object lastIndexOf(final Object self, final Object searchElement, final Object fromIndex) {
        return NativeArrayFunctions.lastIndexOf(ScriptRuntimeExt.toObject(self), searchElement, fromIndex);
    }

    // Walks an array-like object and hands each defined element to forEach,
    // stopping early when forEach returns false.

    private abstract static class IteratorAction<T> {

        protected Object self;
        protected Object callbackfn;
        protected T result;
        protected int index;

        IteratorAction(final Object self, final Object callbackfn, final T initialResult) {
            this.self = self;
            this.callbackfn = callbackfn;
            this.result = initialResult;
        }

        /**
         * This calls forEach for each element that does not read as undefined, holes included, in
         * index order. It stops as soon as forEach returns false. A callback that is not a
         * function raises a type error before any element is visited.
         */
        protected T apply() {
            if (!(callbackfn instanceof ScriptFunction)) {
                ScriptRuntimeExt.typeError("not.a.function", ScriptRuntime.typeName(callbackfn));
                return result;
            }

            final ArrayLikeIterator<Object> iter = arrayLikeIterator(self);
            while (iter.hasNext()) {
                final Object val = iter.next();
                // next() has already advanced the iterator, so the current element's index is one
                // less than nextIndex().
                index = iter.nextIndex() - 1;
                if (val != ScriptRuntimeObjects.UNDEFINED && !forEach(val, index)) {
                    return result;
                }
            }
            return result;
        }

        protected abstract boolean forEach(Object val, int i);
    }

    /**
     * ECMA 15.4.4 16 every ( callbackfn [ , thisArg ] )
     *
     * @param self       self reference
     * @param callbackfn callback function per element
     * @param thisArg    this argument
     * @return true if callback function returns true for every element in the array
     */
    @Function(attributes = Property.NOT_ENUMERABLE, arity = 1)
    public Object every(final Object self, final Object callbackfn, final Object thisArg) {
        return applyEvery(ScriptRuntimeExt.toObject(self), callbackfn, thisArg);
    }

    private static boolean applyEvery(final Object self, final Object callbackfn, final Object thisArg) {
        // The result starts as true, so an empty array gives true. Iteration stops at the first
        // falsy callback result.
        return new IteratorAction<Boolean>(self, callbackfn, true) {
            @Override
            protected boolean forEach(final Object val, final int i) {
                final Object mapped = ScriptRuntime.apply((ScriptFunction)callbackfn, thisArg, val, i, self);
                final Boolean b = ScriptRuntime.toBoolean(mapped);
                result = b;
                return b;
            }
        }.apply();
    }

    /**
     * ECMA 15.4.4 17 some ( callbackfn [ , thisArg ] )
     *
     * @param self       self reference
     * @param callbackfn callback function per element
     * @param thisArg    this argument
     * @return true if callback function given return value returns true for some element
     */
    @Function(attributes = Property.NOT_ENUMERABLE, arity = 1)
    public Object some(final Object self, final Object callbackfn, final Object thisArg) {
        return applySome(ScriptRuntimeExt.toObject(self), callbackfn, thisArg);
    }

    private static boolean applySome(final Object self, final Object callbackfn, final Object thisArg) {
        // The result starts as false, so an empty array gives false. Iteration stops at the first
        // truthy callback result.
        return new IteratorAction<Boolean>(self, callbackfn, false) {
            @Override
            protected boolean forEach(final Object val, final int i) {
                final Object mapped = ScriptRuntime.apply((ScriptFunction)callbackfn, thisArg, val, i, self);
                final Boolean b = ScriptRuntime.toBoolean(mapped);
                result = b;
                return !b;
            }
        }.apply();
    }

    /**
     * forEach ( callbackfn [ , thisArg ] )
     *
     * @param self       self reference
     * @param callbackfn callback function per element
     * @param thisArg    this argument
     * @return undefined (void return function)
     */
    @Function(attributes = Property.NOT_ENUMERABLE, arity = 1)
    public Object forEach(final Object self, final Object callbackfn, final Object thisArg) {
        return applyForEach(ScriptRuntimeExt.toObject(self), callbackfn, thisArg);
    }

    private static Object applyForEach(final Object self, final Object callbackfn, final Object thisArg) {
        return new IteratorAction<Object>(self, callbackfn, ScriptRuntimeObjects.UNDEFINED) {
            @Override
            protected boolean forEach(final Object val, final int i) {
                ScriptRuntime.apply((ScriptFunction)callbackfn, thisArg, val, i, self);
                return true;
            }
        }.apply();
    }

    /**
     * map ( callbackfn [ , thisArg ] )
     *
     * @param self       self reference
     * @param callbackfn callback function per element
     * @param thisArg    this argument
     * @return new array with callback results for each element
     */
    @Function(attributes = Property.NOT_ENUMERABLE, arity = 1)
    public Object map(final Object self, final Object callbackfn, final Object thisArg) {
        return applyMap(ScriptRuntimeExt.toObject(self), callbackfn, thisArg);
    }

    private static NativeArray applyMap(final Object self, final Object callbackfn, final Object thisArg) {
        return new IteratorAction<NativeArray>(self, callbackfn, new NativeArray()) {
            // strict flag used when storing into the result
            private final boolean isStrict = Global.isStrict();

            @Override
            protected boolean forEach(final Object val, final int i) {
                final Object r = ScriptRuntime.apply((ScriptFunction)callbackfn, thisArg, val, i, self);
                // Results are stored at the source index, so skipped elements leave holes in the
                // mapped array.
                result.set(index, r, isStrict);
                return true;
            }
        }.apply();
    }

    /**
     * ECMA 15.4.4.20 filter ( callbackfn [ , thisArg ] )
     *
     * @param self       self reference
     * @param callbackfn callback function per element
     * @param thisArg    this argument
     * @return filtered array
     */
    @Function(attributes = Property.NOT_ENUMERABLE, arity = 1)
    public Object filter(final Object self, final Object callbackfn, final Object thisArg) {
        return applyFilter(ScriptRuntimeExt.toObject(self), callbackfn, thisArg);
    }

    private static NativeArray applyFilter(final Object self, final Object callbackfn, final Object thisArg) {
        return new IteratorAction<NativeArray>(self, callbackfn, new NativeArray()) {
            // A separate counter keeps the filtered result dense whatever indices were skipped.
            private int to = 0;
            // strict flag used when storing into the result
            private final boolean isStrict = Global.isStrict();

            @Override
            protected boolean forEach(final Object val, final int i) {
                final Object mapped = ScriptRuntime.apply((ScriptFunction)callbackfn, thisArg, val, i, self);
                if (ScriptRuntime.toBoolean(mapped)) {
                    result.set(to++, val, isStrict);
                }
                return true;
            }
        }.apply();
    }

    /**
     * ECMA 15.4.4.21 reduce ( callbackfn [ , initialValue ] )
     *
     * @param self        self reference
     * @param callbackfn  callback function per element
     * @param initialValue initial value for reduction
     * @return the reduced value
     */
    @Function(attributes = Property.NOT_ENUMERABLE, arity = 1)
    public Object reduce(final Object self, final Object callbackfn, final Object initialValue) {
        return applyReduce(ScriptRuntimeExt.toObject(self), callbackfn, initialValue);
    }

    private static Object applyReduce(final Object self, final Object callbackfn, final Object initialValue) {
        return new IteratorAction<Object>(self, callbackfn, initialValue) {
            private boolean seeded = initialValue != ScriptRuntimeObjects.UNDEFINED;

            @Override
            protected boolean forEach(final Object val, final int i) {
                // With no initial value, the first present element seeds the accumulator, skipping
                // any leading holes, and the callback starts with the next element.
                if (!seeded) {
                    result = val;
                    seeded = true;
                } else {
                    result = ScriptRuntime.apply((ScriptFunction)callbackfn, ScriptRuntimeObjects.UNDEFINED, result, val, i, self);
                }
                return true;
            }

            @Override
            protected Object apply() {
                super.apply();
                // Ending with no element to seed the accumulator, for example an empty array with no
                // initial value, raises a type error.
                if (!seeded) {
                    ScriptRuntimeExt.typeError("array.reduce.invalid.init");
                    return ScriptRuntimeObjects.UNDEFINED;
                }
                return result;
            }
        }.apply();
    }

    /**
     * ECMA 15.4.4.22 reduceRight ( callbackfn [ , initialValue ] )
     *
     * @param  self        self reference
     * @param  callbackfn  callback function per element
     * @param  initialValue initial value for reduction
     * @return the reduced value
     */
    @Function(attributes = Property.NOT_ENUMERABLE, arity = 1)
    public Object reduceRight(final Object self, final Object callbackfn, final Object initialValue) {
        return NativeArrayFunctions.reduceRight(Global.getThisContext(), ScriptRuntimeExt.toObject(self), callbackfn, initialValue);
    }

    /**
     * Bulk ArrayData operations work only on the array's own storage. They are used only when the
     * prototype holds no indexed entries, since otherwise a hole read through get could show an
     * inherited value that the bulk path would bypass.
     */
    private static boolean bulkable(final ScriptObject self) {
        return self.isArray() && !self.getProto().hasArrayEntries();
    }

    /**
     * Set an array element
     *
     * @param key   key
     * @param value new value of the element
     * @param strict strict mode flag
     */
    public void setProperty(final String key, final Object value, final boolean strict) {
        // The string key goes straight to the ordinary property set of the base class.
        super.set(key, value, strict);
    }

    /**
     * nextIndex() is the index of the element the next call to next() returns.
     */
    private abstract static class ArrayLikeIterator<T> implements Iterator<T> {
        protected int index = 0;
        public int nextIndex() {
            return index;
        }
        @Override
        public void remove() {
            // removal is ignored unless a subclass supports it
        }
    }

    /**
     * Get an iterator over the elements of an array-like object.
     *
     * @param object an array or list object
     * @return an ArrayLikeIterator
     */
    public static ArrayLikeIterator<Object> arrayLikeIterator(final Object object) {
        return arrayLikeIterator(object, false);
    }

    /**
     * Get an iterator over the elements of an array-like object.
     *
     * @param object an array or list object
     * @param includeUndefined whether to included skipped elements as undefined.
     * @return an ArrayLikeIterator
     */
    protected static ArrayLikeIterator<Object> arrayLikeIterator(final Object object, final boolean includeUndefined) {
        Object obj = object;

        if (isArray(obj)) {
            final NativeArray array = (NativeArray)obj;
            // The NativeArray iterator reads through get and checks the current length on every
            // hasNext, so holes are returned and growth during iteration is seen.
            return new ArrayLikeIterator<Object>() {
                @Override
                public boolean hasNext() {
                    return index < array.getArray().length();
                }
                @Override
                public Object next() {
                    return array.get(index++);
                }
                @Override
                public void remove() {
                    array.delete(index, Global.isStrict());
                }
            };
        }

        // convert argument to object
        obj = ScriptRuntimeExt.toObject(obj);

        if (obj instanceof ScriptObject) {
            // get 'length' property.
            final ScriptObject sobj = (ScriptObject)obj;
            // For other script objects, length is read once, when the iterator is created.
            final Object length = sobj.get("length");
            final Double len = ScriptRuntime.toNumber(length);
            final int end = ScriptRuntime.toInt32(length);
            return new ArrayLikeIterator<Object>() {
                @Override
                public boolean hasNext() {
                    // Unless holes are wanted, hasNext skips indices the object does not have.
                    if (!includeUndefined) {
                        while (index < end && !sobj.has(index)) {
                            ++index;
                        }
                    }
                    // An infinite length yields no elements.
                    return len != NativeNumber.POSITIVE_INFINITY && len != NativeNumber.NEGATIVE_INFINITY &&
                           end != 4294967295L && index < end;
                }

                @Override
                public Object next() {
                    // Past the end, next returns null rather than throwing.
                    return index < end ? sobj.get(index++) : null;
                }
                @Override
                public void remove() {
                    throw new UnsupportedOperationException("remove");
                }
            };
        } else if (obj.getClass().isArray()) {
            // A Java array is walked directly, without the length or hole handling used for script
            // objects.
            final Object array = obj;
            return new ArrayLikeIterator<Object>() {
                @Override
                public boolean hasNext() {
                    return index < java.lang.reflect.Array.getLength(array);
                }
                @Override
                public Object next() {
                    return java.lang.reflect.Array.get(array, index++);
                }
            };
        } else if (obj instanceof Iterable) {
            final Iterator<?> iterator = ((Iterable<?>)obj).iterator();
            return new ArrayLikeIterator<Object>() {
                @Override
                public boolean hasNext() {
                    return iterator.hasNext();
                }
                @Override
                public Object next() {
                    index++;
                    return iterator.next();
                }
            };
        } else {
            // any other value iterates as empty
            return new ArrayLikeIterator<Object>() {
                @Override
                public boolean hasNext() {
                    return false;
                }
                @Override
                public Object next() {
                    return null;
                }
            };
        }
    }
}
