/*
 * A transform for functions that are not yet lowered; it keeps the optimizer, a root function and
 * a name-to-function map, but apply changes nothing.
 */
package com.oracle.nashorn.codegen.opt;

import com.oracle.nashorn.ir.FunctionNode;

import java.util.HashMap;
import java.util.Map;

/**
 * Method specialization transform; currently makes no changes
 */
public class MethodSpecialization implements Transform<FunctionNode> {
    final Optimizer optimizer;
    final FunctionNode root;

    final Map<String, FunctionNode> functionForName = new HashMap<>();

    public MethodSpecialization(Optimizer optimizer, FunctionNode node) {
        this.optimizer = optimizer;
        this.root = node;
    }

    @Override
    public boolean apply(FunctionNode node) throws OptimizerException {
        // Always false, so the function is reported as unchanged.
        return false;
    }

    @Override
    public boolean appliesTo(FunctionNode functionNode) {
        return !functionNode.isLowered();
    }
}
