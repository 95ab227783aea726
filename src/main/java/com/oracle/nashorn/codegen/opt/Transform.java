package com.oracle.nashorn.codegen.opt;

/**
 * A interface that represents some transform to a method.
 *
 */
public interface Transform<T> {

    /**
     * Tells whether the transform applies to a node.
     *
     * @param node the node, e.g. a function
     *
     * @return true if the transform applies to the node
     */
    boolean appliesTo(T node);

    /**
     * Runs one pass of the transform and may throw OptimizerException.
     */
    boolean apply(T node) throws OptimizerException;

    default boolean isFinished() {
        return false;
    }

}
