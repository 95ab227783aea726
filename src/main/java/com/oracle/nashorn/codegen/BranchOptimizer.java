package com.oracle.nashorn.codegen;

import com.oracle.nashorn.ir.Node;

import org.objectweb.asm.Label;

/**
 * Emits conditional jumps for the tests of if statements and loops.
 */
final class BranchOptimizer {
    /** Code generator emitting the test */
    private final CodeGenerator codegen;

    BranchOptimizer(final CodeGenerator codegen) {
        this.codegen = codegen;
    }

    /**
     * Evaluate a test as a boolean and jump to a label on the given outcome.
     *
     * @param test       test expression
     * @param label      jump target
     * @param jumpIfTrue jump when the test is true, else when it is false
     */
    void execute(final Node test, final Label label, final boolean jumpIfTrue) {
        // loadBoolean leaves an int 0 or 1, so IFNE jumps on true and IFEQ on false. The value is
        // consumed either way.
        codegen.loadBoolean(test);
        codegen.getMethod().visitJumpInsn(jumpIfTrue ? Constants.IFNE : Constants.IFEQ, label);
    }
}
