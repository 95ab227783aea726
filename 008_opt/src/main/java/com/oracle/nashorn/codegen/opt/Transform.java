package com.oracle.nashorn.codegen.opt;

/**
 * A interface that represents some transform to a method.
 *
 */
public interface Transform {

    /**
     * Runs one pass of the transform and may throw OptimizerException.
     */
    public boolean apply() throws OptimizerException;

    public boolean isFinished();

}
