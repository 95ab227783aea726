package com.oracle.nashorn.objects;

import com.oracle.nashorn.compat.ScriptRuntimeObjects;
import com.oracle.nashorn.runtime.Property;
import com.oracle.nashorn.runtime.ScriptObject;
import com.oracle.nashorn.runtime.arrays.ArrayIndex;

import java.util.Arrays;

/**
 * ECMA 10.6 the {@code arguments} object of a function. Its elements are the argument values,
 * shared with the parameters of the function (which read and write them through
 * {@link #getArgument(long)} and {@link #setArgument(long, Object)}).
 */
public final class NativeArguments extends ScriptObject {

    /** Argument values; may be longer than {@code length} when parameters were not passed. */
    private Object[] args;

    /** Number of arguments actually passed in the call. */
    private final int numArgs;

    /**
     * Constructor
     *
     * @param args   the arguments of the call
     * @param callee the function called
     */
    NativeArguments(final Object[] args, final Object callee) {
        this.args = args;
        // numArgs is fixed here and bounds the index path in get and set, so slots added later by
        // setArgument are not reached through that path.
        this.numArgs = args.length;
        setProto(Global.instance().getObjectPrototype());
        // length is stored once as the count passed in the call, and setArgument does not update
        // it.
        addProperty("length", Property.NOT_ENUMERABLE, (Object)args.length);
        addProperty("callee", Property.NOT_ENUMERABLE, callee);
    }

    @Override
    public String getClassName() {
        return "Arguments";
    }

    @Override
    public Object getArgument(final long key) {
        // An index at or past the end of the storage reads as undefined instead of throwing.
        return key < args.length ? args[(int)key] : ScriptRuntimeObjects.UNDEFINED;
    }

    @Override
    public void setArgument(final long key, final Object value) {
        if (key >= args.length) {
            // Storage grows to exactly key + 1, and the new slots hold undefined rather than null.
            // For example, with 2 arguments and key 4 the array becomes length 5.
            final Object[] newArgs = Arrays.copyOf(args, (int)key + 1);
            Arrays.fill(newArgs, args.length, newArgs.length, ScriptRuntimeObjects.UNDEFINED);
            args = newArgs;
        }
        args[(int)key] = value;
    }

    @Override
    public Object get(final Object key) {
        final int index = ArrayIndex.getArrayIndexNoThrow(key);
        // Non-index keys and indices at or past numArgs use ordinary properties.
        if (index >= 0 && index < numArgs) {
            return args[index];
        }
        return super.get(key);
    }

    @Override
    public void set(final Object key, final Object value, final boolean strict) {
        final int index = ArrayIndex.getArrayIndexNoThrow(key);
        if (index >= 0 && index < numArgs) {
            args[index] = value;
        } else {
            super.set(key, value, strict);
        }
    }
}
