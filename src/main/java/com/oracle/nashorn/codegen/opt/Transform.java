package com.oracle.nashorn.codegen.opt;

/**
 * A interface that represents some transform to a method.
 *
 */
public interface Transform<T> {

    boolean appliesTo(T node);

    /**
     * Runs one pass of the transform and may throw OptimizerException.
     */
    boolean apply(T node) throws OptimizerException;

    default boolean isFinished() { return false; }

}
