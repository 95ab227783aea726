/*
 * Walks one function's IR with a visitor whose callbacks are all inherited. After the walk, apply
 * marks the transform finished and returns true.
 */
package com.oracle.nashorn.codegen.opt;

import com.oracle.nashorn.ir.FunctionNode;
import com.oracle.nashorn.ir.NodeVisitor;

public class TypeInference extends NodeVisitor implements Transform {

    private Optimizer optimizer;
    private boolean finished = false;

    public TypeInference(Optimizer o, FunctionNode fn) {
        this.optimizer = o;
        this.functionNode = fn;
    }

    @Override
    public boolean apply() throws OptimizerException {

        functionNode.accept(this);
        finished = true;
        return true;
    }

    public boolean isFinished() {
        return finished;
    }
}
