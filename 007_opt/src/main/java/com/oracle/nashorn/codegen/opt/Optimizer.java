package com.oracle.nashorn.codegen.opt;

import com.oracle.nashorn.codegen.Compiler;
import com.oracle.nashorn.ir.FunctionNode;
import com.oracle.nashorn.runtime.Logging;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.util.ArrayList;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * IR optimizer
 */
public final class Optimizer {

    private final Compiler compiler;
    private List<Transform<FunctionNode>> transforms;
    private final FunctionNode functionNode;

    private static final Logger logger = Logging.getLogger("optimizer");

    /**
     * Fixed once at class load. A logger without an explicitly set level returns null here, which
     * also counts as enabled.
     */
    private static final boolean DEBUG = logger.getLevel() != Level.OFF;

    /**
     * Constructor
     *
     * @param compiler     compiler task
     * @param functionNode top level functionNode
     */
    public Optimizer(final Compiler compiler, final FunctionNode functionNode) {
        this.compiler     = compiler;
        this.functionNode = functionNode;
        initTransforms();
    }

    /**
     * Only Inline is registered, so optimize() runs only inlining.
     */
    private void initTransforms() {
        this.transforms = new ArrayList<>();
        transforms.add(new Inline(this, functionNode));
    }

    /**
     * Annotation used to provide information to a Transform about how it should be
     * handled.
     */
    @Retention(RetentionPolicy.RUNTIME)
    public @interface Info {
        /**
         * Name of the group the transform belongs to
         *
         * @return name of group phase
         */
        public String name();
    }

    /**
     * Print debug information to the current debug channel
     * @param message message to output
     */
    public static final void debug(final String message) {
        if (DEBUG) {
            logger.log(Level.INFO, message);
        }
    }

    /**
     * Throw an optimizer exception if the given test fails
     *
     * @param test test to evaluate
     */
    public static void verify(final boolean test) {
        // Unchecked, so any transform can abort optimization from any depth.
        if (!test) {
            throw new OptimizerException("Assertion failed");
        }
    }

    /**
     * Accessor of compiler in this class, in case someone needs it in a pass
     *
     * @return Compiler used to create transforms
     */
    public Compiler getCompiler() {
        return compiler;
    }

    /**
     * Apply the optimizer, i.e. all transforms, to the nested functions of the
     * given functionNode and then to the functionNode itself.
     */
    public void optimize() {
        // Transforms run in registration order. For each one, the nested functions come first,
        // then the top-level function. Results of apply and isFinished are not consulted.
        for (final Transform<FunctionNode> t : transforms) {
            for (final FunctionNode node : functionNode.getFunctions()) {
                if (t.appliesTo(node)) {
                    t.apply(node);
                }
            }
            if (t.appliesTo(functionNode)) {
                t.apply(functionNode);
            }
        }
    }

}
