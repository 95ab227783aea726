package com.oracle.nashorn.codegen.opt;

import com.oracle.nashorn.ir.FunctionNode;
import com.oracle.nashorn.ir.IdentNode;
import com.oracle.nashorn.ir.ReferenceNode;
import com.oracle.nashorn.ir.VarNode;
import com.oracle.nashorn.runtime.Logging;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Optimizer pass. Applies the registered transforms to the root function
 * node and its nested functions, and generates the unoptimized fallback
 * functions for any assumptions registered while doing so.
 **/
public final class Optimizer {
    private final com.oracle.nashorn.codegen.Compiler compiler;
    private List<Transform<FunctionNode>> transforms;
    private final FunctionNode functionNode;

    /**
     * Our builtin logger
     */
    private static final Logger logger = Logging.getLogger("optimizer");

    /** Is optimizer debug enabled ? */
    private static final boolean DEBUG = logger.getLevel() != Level.OFF;

    /** Debug nesting level, for debugging only */
    private static int debugIndent = 0;

    /**
     * Optimization info annotation. Use this if you write an
     * optimization that you feel  deserves a label. A java method
     * with this annotation is tagged with the information in name.
     */
    @Retention(RetentionPolicy.RUNTIME)
    public @interface Info {
        /**
         * Human readable name of optimization
         * @return name
         */
        String name();
    }

    /**
     * An assumption records the unoptimized function to revert to, and
     * the properties whose change requires that revert
     */
    public abstract static class Assumption<T> {
        private final FunctionNode revertTo;

        /**
         * Hash and equality include this set, so adding a dependency changes both.
         */
        private Set<String> propertyDependencies = new HashSet<>();;

        protected boolean isGenerated = false;

        public Assumption(final FunctionNode revertTo, final String property) {
            this(revertTo, new String[] { property });
        }

        public Assumption(final FunctionNode revertTo, final String... properties) {
            this.revertTo = revertTo;

            for(String property : properties) {
                addPropertyDependency(property);
            }
        }

        public abstract void generate(final T inFunction);

        public boolean isGenerated() {
            return isGenerated;
        }

        public FunctionNode getRevertFunction() {
            return revertTo;
        }

        public boolean addPropertyDependency(final String property) {
            return propertyDependencies.add(property);
        }

        public Set<String> getPropertyDependencies() {
            return propertyDependencies;
        }

        @Override
        public int hashCode() {
            // XOR of the property hashes ignores iteration order, which matches set equality.
            int hash = revertTo.hashCode();
            for(String prop : propertyDependencies) {
                hash ^= prop.hashCode();
            }
            return hash;
        }

        @Override
        public boolean equals(final Object other) {
            if(other instanceof Assumption && revertTo.equals(((Assumption<?>)other).getRevertFunction()) && propertyDependencies.equals(((Assumption<?>)other).getPropertyDependencies())) {
                return true;
            }
            return false;
        }

        @Override
        public String toString() {
            return "ASSUMPTION: " + revertTo + " reverted on " + propertyDependencies;
        }
    }

    /**
     * Constructor
     *
     * @param compiler the compiler
     * @param functionNode the function node for this optimizer
     */
    public Optimizer(final com.oracle.nashorn.codegen.Compiler compiler, final FunctionNode functionNode) {
        this.compiler = compiler;
        this.functionNode = functionNode;

        // Only the root script function may be passed in. The check runs only when assertions are
        // enabled.
        assert "runScript".equals(functionNode.getName()) : "root node must be given to optimzer!";
    }

    /**
     * Called from optimize(), so transforms is null until the first optimize() call. Only Inline
     * is registered.
     */
    private void initTransforms() {
        transforms = new ArrayList<>();
        transforms.add(new Inline(this, functionNode));
    }

    /*
     * Debug helpers
     */

    /**
     * Change the indentedness of the current optimizer output, for nicer debugging
     * @param amount to indent
     */
    final static void indent(final int amount) {
        if(DEBUG) {
            // Each level adds 4 spaces, so indent(1) followed by indent(-1) restores the previous
            // width.
            debugIndent += 4*amount;
        }
    }

    /**
     * The highest level of debugging information. Be pedantic and expect verbosity!
     * @param string message to print
     */
    final static void finest(final String string) {
        debug(string, Level.FINEST);
    }

    /**
     * Just informational level
     * @param string message to print
     */
    final static void info(final String string) {
        debug(string, Level.INFO);
    }

    /**
     * Debug with arbitrary level
     * @param string message to print
     * @param level debug level
     */
    final static void debug(final String string, final Level level) {
        if(DEBUG) {
            final StringBuilder sb = new StringBuilder();

            for(int i = 0; i < debugIndent; i++) {
                sb.append(' ');
            }

            sb.append(string);

            logger.log(level, sb.toString());
        }
    }

    /**
     * Assert that a test holds. If it doesn't throw OptimizerException
     *
     * @param test boolean condition to test
     *
     * @throws OptimizerException if test is false
     */
    public static void verify(final boolean test) {
        if(!test) {
            throw new OptimizerException("Assertion failed");
        }
    }

    /**
     * Get the compiler associated with this optimizer
     *
     * @return the compiler
     */
    public com.oracle.nashorn.codegen.Compiler getCompiler() {
        return compiler;
    }

    /**
     * Registered assumptions, keyed by the optimized function node
     */
    private final Map<FunctionNode, Assumption<FunctionNode>> assumptions = new HashMap<>();

    /**
     * Given a FunctionNode and its revert node, generate the identifer for the reverted
     * node so the FunctionNode can reference it
     * @param function  the function node
     *
     * @return a reverted ident node reference
     */
    private final IdentNode revertIdent(final FunctionNode function) {
        // A function named foo gets a name built by uniqueName from "unoptimized$foo".
        return new IdentNode(function.getSource(), function.getToken(), function.getFinish(), compiler.uniqueName("unoptimized$" + function.getIdent().getName()));
    }

    /**
     * Links node to a renamed fallback revertNode and records the properties whose change forces
     * the revert.
     */
    public void registerAssumption(final FunctionNode node, final FunctionNode revertNode, final String... propertyNames) {
        final Assumption<?> existing = assumptions.get(node);
        // For an assumption found under node, only its dependency set grows. The node's
        // dependencies and names are left unchanged.
        if(existing != null) {
            for(String property : propertyNames) {
                if(existing.addPropertyDependency(property)) {
                    info("Registering dependency assumption: '" + node + "' will be reverted if '" + property + "' changes...");
                } else {
                    info("Already registered dependency assumption'" + node + "' will be reverted if '" + property + "' changes...");
                }
            }
            return;
        }

        final IdentNode revertIdent = revertIdent(revertNode);

        // The fallback is renamed before its name is copied into node, so node records the unique
        // name.
        revertNode.setIdent(revertIdent);
        revertNode.setName(revertIdent.getName());

        node.setUnoptimizedName(revertNode.getName());

        for(String property : propertyNames) {
            node.addDependency(property);
        }

        // Keyed by the optimized node, so generate() runs once per registered node.
        assumptions.put(node, new Assumption<FunctionNode>(revertNode, propertyNames) {
            @Override
            public void generate(final FunctionNode inFunction) {
                // Makes generation idempotent, so the fallback is added to a function at most
                // once.
                if(isGenerated()) {
                    return;
                }
                final FunctionNode f = getRevertFunction();
                final ReferenceNode referenceNode = new ReferenceNode(f.getSource(), f.getToken(), f.getFinish(), f);
                // Binds the fallback under its new ident so that it can be referenced by name.
                final VarNode var = new VarNode(f.getSource(), f.getToken(), f.getFinish(), f.getIdent(), referenceNode);
                f.setFunctionVarNode(var);
                inFunction.addFunction(f);
                isGenerated = true;
            }
        });
    }

    /**
     * Main entry point
     */
    public void optimize() {
        // Any eval in the root or in one of its functions aborts the pass before any transform
        // runs.
        final List<FunctionNode> optList = new ArrayList<>();

        initTransforms();

        /*
         * If eval() is used in the root or any nested function, nothing is optimized.
         */
        for(FunctionNode node : functionNode.getFunctions()) {
            if(node.hasEval()) {
                info("Function node " + functionNode + " with evals is not optimzed");
                return;
            }
            optList.add(node);
        }

        if(functionNode.hasEval()) {
            info("Function node " + functionNode + " with evals is not optimzed");
            return;
        }

        // The root goes last, so its functions are transformed before it.
        optList.add(functionNode);

        /*
         * Apply transforms on the optlist.
         */

        for(FunctionNode node : optList) {
            for(Transform<FunctionNode> t : transforms) {
                // Transforms run in registration order. The result of apply is ignored.
                if(t.appliesTo(node)) {
                    t.apply(node);
                }
            }
        }

        // Runs after every transform, so all assumptions registered during the pass get their
        // fallback. All fallbacks are added to the root.
        for(Assumption<FunctionNode> assumption : assumptions.values()) {
            assumption.generate(functionNode);
        }

        // The next optimize() call rebuilds the list through initTransforms().
        transforms.clear();
    }

}
