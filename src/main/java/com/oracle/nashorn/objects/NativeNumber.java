package com.oracle.nashorn.objects;

/**
 * ECMA 15.7 Number constants used by the built-ins.
 */
public final class NativeNumber {
    /** Number.POSITIVE_INFINITY */
    public static final double POSITIVE_INFINITY = Double.POSITIVE_INFINITY;

    /** Number.NEGATIVE_INFINITY */
    public static final double NEGATIVE_INFINITY = Double.NEGATIVE_INFINITY;

    /**
     * Holds constants only; the private constructor prevents instances.
     */
    private NativeNumber() {
    }
}
