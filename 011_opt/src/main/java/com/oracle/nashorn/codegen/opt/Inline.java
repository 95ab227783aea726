/*
 * Inlines calls to small functions declared inside other functions, and flattens the statements
 * that hold those calls into temporaries. apply calls inline repeatedly until a pass absorbs
 * nothing. It then registers one assumption for each absorbed function name, together with a copy
 * of the function taken before any change. Each pass scans the whole compilation for candidate
 * functions and marks the statements that may be flattened. It then rewrites the function's
 * statements, placing the temporaries and copied callee bodies ahead of the statement that used
 * them. Temporary names come from the compiler and are recycled across passes through the freeVars
 * and activeVars maps.
 */
package com.oracle.nashorn.codegen.opt;

import com.oracle.nashorn.ir.BinaryNode;
import com.oracle.nashorn.ir.Block;
import com.oracle.nashorn.ir.CallNode;
import com.oracle.nashorn.ir.DoWhileNode;
import com.oracle.nashorn.ir.ForNode;
import com.oracle.nashorn.ir.FunctionNode;
import com.oracle.nashorn.ir.IdentNode;
import com.oracle.nashorn.ir.Node;
import com.oracle.nashorn.ir.NodeVisitor;
import com.oracle.nashorn.ir.ReturnNode;
import com.oracle.nashorn.ir.TernaryNode;
import com.oracle.nashorn.ir.UnaryNode;
import com.oracle.nashorn.ir.VarNode;
import com.oracle.nashorn.ir.WhileNode;
import com.oracle.nashorn.parser.TokenType;
import com.oracle.nashorn.runtime.Source;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Attempts to inline functions if they are small enough.
 * This is always done at the highest level, so we only
 * need to scan for insertion points for the current FunctionNode.
 *
 */
public class Inline implements Transform<FunctionNode>{

    /** The optimizer that created this */
    private final Optimizer optimizer;

    /** Root node of the entire compilation to avoid processing it */
    private final FunctionNode root;

    /**
     * Names already handed out and then released, grouped by base name ("flattened",
     * "inline_param", "inline_return"). getName takes from the front of each list before asking
     * the compiler for a new one.
     */
    private Map<String, LinkedList<String>> freeVars   = new HashMap<>();
    /**
     * Names reserved during the current inline pass, grouped by base name. doneWithVars moves them
     * all into freeVars at the end of the pass.
     */
    private Map<String, LinkedList<String>> activeVars = new HashMap<>();

    /**
     * A function with more than this many top-level statements is never a candidate. Nested
     * statements are not counted, so a function with 10 top-level statements and large bodies
     * still passes.
     */
    private static final int INLINE_THRESHOLD = 10;

    /**
     * Constructor
     *
     * @param optimizer    for the parent optimizer
     * @param functionNode root node
     */
    public Inline(final Optimizer optimizer, final FunctionNode functionNode) {
        this.optimizer = optimizer;
        this.root      = functionNode;
    }

    @Override
    @SuppressWarnings("unused")
    public boolean apply(final FunctionNode functionNode) throws OptimizerException {
        Optimizer.debug("");
        Optimizer.debug("### processing " + functionNode);
        Optimizer.indent(+1);

        // The copy is taken before the first pass, so every registered assumption reverts to the
        // function as it was before any inlining.
        final FunctionNode revertNode = (FunctionNode)functionNode.copy();
        final List<FunctionNode> allAbsorbed = new ArrayList<>();

        int lap = 0;
        boolean changed = false;
        // Each lap works on the output of the previous one, because a call that was inlined can
        // expose further candidate calls in the copied statements. The loop ends only when a lap
        // absorbs nothing. The first lap that finds no candidate therefore leaves changed false.
        do {
            final List<FunctionNode> absorbed = inline(functionNode);

            if (absorbed.isEmpty()) {
                Optimizer.debug("No changes. Exiting");
                break;
            }

            Optimizer.debug("Absorbed the following functions: " + absorbed);
            allAbsorbed.addAll(absorbed);
            changed = true;
            Optimizer.debug("Ended lap " + lap + " for " + functionNode);
            lap++;
        } while (true);

        Optimizer.indent(-1);
        Optimizer.debug("### done with " + functionNode);
        Optimizer.debug("### inlined = " + allAbsorbed);

        // A function absorbed in several laps appears once per lap, so the same name can be
        // registered more than once.
        for (final FunctionNode absorbed : allAbsorbed) {
            optimizer.registerAssumption(functionNode, revertNode, absorbed.getIdent().getName());
        }

        return changed;
    }

    /**
     * Returns a released name with the same base when one exists, otherwise a new unique name from
     * the compiler. For example, if two "flattened" names were freed by an earlier pass, the next
     * two requests reuse them in the order they were freed.
     */
    private String getName(final String name) {
        LinkedList<String> freeList = freeVars.get(name);
        if (freeList == null) {
            freeList = new LinkedList<>();
            freeVars.put(name, freeList);
        }

        if (freeList.isEmpty()) {
            return optimizer.getCompiler().uniqueName(name);
        }
        return freeList.removeFirst();
    }


    /**
     * Appends uniqueName to the list for name, creating the list on first use. Duplicates are
     * kept.
     */
    private void addName(final Map<String, LinkedList<String>> map, final String name, final String uniqueName) {
        LinkedList<String> nameList = map.get(name);
        if (nameList == null) {
            nameList = new LinkedList<>();
            map.put(name, nameList);
        }
        nameList.add(uniqueName);
    }

    /**
     * Reserves a name for the current pass and builds an identifier carrying the source position
     * of from, so that the new declaration points back at the code it replaces.
     */
    @SuppressWarnings("unused")
    private IdentNode makeVar(final Node from, final String name) {
        final String uniqueName = getName(name);
        addName(activeVars, name, uniqueName);
        Optimizer.debug("Reserving var " + name + "." + uniqueName);
        return new IdentNode(from.getSource(), from.getToken(), from.getFinish(), uniqueName);
    }

    /**
     * Must run only after the rewrite of a pass is complete. Releasing earlier would let two live
     * temporaries in the same function share a name.
     */
    private void doneWithVars() {
        for (final String name : activeVars.keySet()) {
            final LinkedList<String> activeList = activeVars.get(name);
            for (final String uniqueName : activeList) {
                Optimizer.debug("Freeing var " + name + "." + uniqueName);
                addName(freeVars, name, uniqueName);
            }
        }
        activeVars.clear();
    }

    /**
     * Returns the callees inlined into functionNode during one pass, one entry per inlined call,
     * so a callee inlined twice appears twice. An empty list means nothing changed.
     */
    private List<FunctionNode> inline(final FunctionNode functionNode) throws OptimizerException {
        final List<FunctionNode> inlined = new ArrayList<>();

        // The script-level function is the root given to the constructor, and it is never
        // rewritten.
        if (functionNode == root) {
            Optimizer.debug("Rejecting runScript - inlining forbidden on script level");
            return inlined;
        }

        Optimizer.debug("Trying to inline stuff in " + functionNode);

        // Relies on the hasCalls flag. The end of this method recomputes that flag, so after a
        // pass that removes every call, the next lap stops here.
        if (!functionNode.hasCalls()) {
            Optimizer.debug("Rejecting " + functionNode + " for inlining. It has no calls");
            return inlined;
        }

        // Candidates are keyed by plain name. If two candidates share a name in different
        // functions, the one visited later replaces the earlier one.
        final Map<String, FunctionNode> inlines = new HashMap<>();
        final Set<Node> flatten = new HashSet<>();
        // Statements with a short-circuit operation, a ternary or a candidate call in a loop
        // condition. Hoisting out of them would run code once and unconditionally, so they are not
        // flattened.
        final Set<Node> conditional = new HashSet<>();

        Optimizer.debug("Traversing " + root + " for candidates...");
        // The candidate scan starts at root rather than at functionNode, so any function in the
        // compilation can supply candidates.
        root.accept(new StatementScanner(optimizer) {
            // Depth of loops around the visited node. A call in a loop condition runs repeatedly.
            private int depth;

            @Override
            public Node visit(final Block block, final boolean onset) {
                // A nested block hoists into its own statement list, so it starts at depth 0.
                final int outer = depth;
                depth = 0;
                try {
                    return super.visit(block, onset);
                } finally {
                    depth = outer;
                }
            }

            // Flattening would evaluate every operand of && and || and both branches of ?:,
            // whatever the test gives.
            @Override
            public Node visit(final BinaryNode binaryNode, final boolean onset) {
                if (onset && (binaryNode.tokenType() == TokenType.AND || binaryNode.tokenType() == TokenType.OR)) {
                    conditional.add(currentStatement);
                }
                return binaryNode;
            }

            @Override
            public Node visit(final TernaryNode ternaryNode, final boolean onset) {
                if (onset) {
                    conditional.add(currentStatement);
                }
                return ternaryNode;
            }

            // Loop entry raises the depth and loop exit lowers it. Inside a loop body the Block
            // override resets the depth to 0, so only parts of the loop outside its body block
            // count as repeated.
            @Override
            public Node visit(final WhileNode whileNode, final boolean onset) {
                depth += onset ? 1 : -1;
                return whileNode;
            }

            @Override
            public Node visit(final DoWhileNode doWhileNode, final boolean onset) {
                depth += onset ? 1 : -1;
                return doWhileNode;
            }

            @Override
            public Node visit(final ForNode forNode, final boolean onset) {
                depth += onset ? 1 : -1;
                return forNode;
            }

            @Override
            public Node visit(final FunctionNode functionNode0, final boolean onset) {
                Optimizer.debug("Scanning " + functionNode0 + " " + onset);
                Optimizer.indent(+1);

                // Only functions that pass shouldInline are recorded.
                for (final FunctionNode function : functionNode0.getFunctions()) {
                    if (shouldInline(function)) {
                        inlines.put(function.getName(), function);
                    }
                }

                Optimizer.indent(-1);
                return super.visit(functionNode, onset);
            }

            @Override
            public Node visit(final CallNode callNode, final boolean onset) {
                // The call is handled on exit, after its arguments have been visited.
                if (onset) {
                    return callNode;
                }

                if (!(callNode.getFunction() instanceof IdentNode)) {
                    return callNode;
                }

                // A call through anything other than a plain name, such as o.f(), is never a
                // candidate. For a named candidate, the enclosing statement goes to flatten at
                // depth 0 and to conditional inside a loop header.
                final FunctionNode callee = inlines.get(((IdentNode)callNode.getFunction()).getName());
                if (callee == null) {
                    return callNode;
                }

                (depth > 0 ? conditional : flatten).add(currentStatement);
                return callNode;
            }

            // Rejects a function that is too large, that makes calls itself (which also keeps
            // recursive functions out), or that returns early.
            private boolean shouldInline(final FunctionNode functionNode0) {
                if (functionNode0.getStatements().size() > INLINE_THRESHOLD) {
                    Optimizer.debug("- rejecting '" + functionNode0.getName() + "' because of too large");
                    return false;
                }

                if (functionNode0.hasCalls()) {
                    Optimizer.debug("- rejecting '" + functionNode0.getName() + "' because of calls");
                    return false;
                }

                // A return anywhere but as the last statement cannot become a plain assignment.
                Node last = null;
                // Finds the last top-level statement. Only a ReturnNode that is exactly that
                // statement counts as a tail return.
                for (final Node s : functionNode0.getStatements()) {
                    last = s;
                }
                final Node tail = last;
                final boolean[] early = { false };
                // The check covers returns nested anywhere in the body. For example, with
                // statements [if (a) return 1; return 2], the first return is not the tail, so the
                // function is rejected. With [x = 1; return x], the only return is the tail and
                // the function passes.
                for (final Node s : functionNode0.getStatements()) {
                    s.accept(new NodeVisitor() {
                        @Override
                        public Node visit(final ReturnNode returnNode, final boolean onset) {
                            if (returnNode != tail) {
                                early[0] = true;
                            }
                            return returnNode;
                        }
                    });
                }
                if (early[0]) {
                    Optimizer.debug("- rejecting '" + functionNode0.getName() + "' because of early return");
                    return false;
                }

                Optimizer.debug("+ '" + functionNode0.getName() + "' is inline candidate");
                return true;
            }

        });

        // A statement that holds both a candidate call and a short-circuit, ternary or loop-header
        // use stays as it is, along with its calls.
        flatten.removeAll(conditional);

        // Checked after the scan because the scan itself fills inlines. With no candidates,
        // nothing in functionNode is rewritten.
        if (inlines.isEmpty()) {
            Optimizer.debug("None found in " + root);
            return inlined;
        }

        Optimizer.debug("Performing inlining and flatting in " + functionNode);

        // The rewrite walks only functionNode. Every visit acts only when its current statement is
        // in flatten, and each replacement is made on exit, after the children have been visited.
        functionNode.accept(new StatementScanner(optimizer) {

            @Override
            public Node visit(final UnaryNode unaryNode, final boolean onset) {
                if (onset) {
                    return unaryNode;
                }

                if (!flatten.contains(currentStatement)) {
                    return unaryNode;
                }

                final Node rhs = unaryNode.rhs();

                // An identifier operand is left in place and needs no temporary.
                // The operand of new, ++, -- or delete is part of what the operator does, so it
                // stays too.
                final TokenType type = unaryNode.tokenType();
                if (rhs instanceof IdentNode || type == TokenType.INCPREFIX || type == TokenType.INCPOSTFIX
                        || type == TokenType.DECPREFIX || type == TokenType.DECPOSTFIX
                        || type == TokenType.DELETE || type == TokenType.NEW) {
                    return unaryNode;
                }

                // The original node is copied and the copy gets the temporary as its operand. For
                // example, with -(a + b) the operand a + b is first declared as a "flattened"
                // temporary, and the negation then reads that temporary.
                final UnaryNode subst = new UnaryNode(unaryNode);
                subst.setRHS(temp(rhs));
                return subst;
            }

            // Each operand that is not a plain identifier is moved into its own temporary. The
            // left side of an assignment stays, because it is the target being written, not a
            // value.
            @Override
            public Node visit(final BinaryNode binaryNode, final boolean onset) {
                if (onset) {
                    return binaryNode;
                }

                if (!flatten.contains(currentStatement)) {
                    return binaryNode;
                }

                final Node lhs = binaryNode.lhs();
                final Node rhs = binaryNode.rhs();


                final BinaryNode subst = new BinaryNode(binaryNode);

                if (!(lhs instanceof IdentNode) && !binaryNode.tokenType().isAssignment()) {
                    subst.setLHS(temp(lhs));
                }

                // The left temporary is added before the right one, so the hoisted declarations
                // keep left-to-right order.
                if (!(rhs instanceof IdentNode)) {
                    subst.setRHS(temp(rhs));
                }

                return subst;
            }

            // Adds a declaration of a fresh "flattened" variable holding from to the current
            // block's new statement list. Because visitBlock adds the statement itself only after
            // its visit returns, the declaration comes before the statement that uses it.
            private IdentNode temp(Node from) {
                final IdentNode temp = makeVar(from, "flattened");
                @SuppressWarnings("unused")
                final
                VarNode assign = new VarNode(from.getSource(), from.getToken(), from.getFinish(), temp, from);
                statements.add(assign);
                return temp;
            }

            @Override
            public Node visit(final CallNode callNode, final boolean onset) {
                if (onset) {
                    return callNode;
                }

                final Node calleeNode = callNode.getFunction();
                // Only calls by plain name inside flattenable statements are inlined. Calls in
                // other statements stay, and they keep hasCalls true.
                if (!(calleeNode instanceof IdentNode) || !flatten.contains(currentStatement)) {
                    return callNode;
                }

                final FunctionNode callee = inlines.get(((IdentNode)calleeNode).getName());
                if (callee == null) {
                    return callNode;
                }

                Optimizer.debug(">>> Inlining " + callNode + " into " + functionNode);

                // The callee is recorded for every call site inlined, not once per function.
                inlined.add(callee);

                final Iterator<Node> callIter = callNode.getArgs().iterator();
                final Iterator<IdentNode> paramIter = callee.getParameters().iterator();

                final Map<IdentNode, IdentNode> params = new HashMap<>();

                final Source source = callNode.getSource();
                final long token    = callNode.getToken();
                final int  finish   = callNode.getFinish();

                // The returned identifier takes the place of the call in the statement. For
                // example, y = sq(3) with sq(x) { return x * x; } becomes declarations of an
                // inline_param holding 3 and an inline_return holding inline_param * inline_param,
                // followed by y assigned from that inline_return. All names are uniquely suffixed.
                final IdentNode ret = makeVar(callNode, "inline_return");

                // Each argument is evaluated once, in order, into its own temporary. An extra
                // argument beyond the parameter list is still declared, but is stored under a null
                // key that no identifier will match. Parameters without an argument stay as
                // written in the copied body.
                while (callIter.hasNext()) {
                    final Node arg = callIter.next();
                    final IdentNode param = paramIter.hasNext() ? paramIter.next() : null;

                    final IdentNode inlineParam = makeVar(callNode, "inline_param");
                    statements.add(new VarNode(source, token, finish, inlineParam, arg));
                    params.put(param, inlineParam);
                }

                for (final Node s : callee.getStatements()) {
                    // Each statement is copied before the rewrite, so the callee's own body is not
                    // changed. The tail return becomes a declaration of the return variable, which
                    // shouldInline guarantees is the only return.
                    statements.add(s.copy().accept(new NodeVisitor() {
                        @Override
                        public Node visit(final ReturnNode returnNode, final boolean onset) {
                            if (onset) {
                                return returnNode;
                            }
                            //subst ret
                            final VarNode subst = new VarNode(returnNode.getSource(), returnNode.getToken(), returnNode.getFinish(), new IdentNode(ret), returnNode.getExpression());
                            return subst;
                        }

                        @Override
                        public Node visit(final IdentNode identNode, final boolean onset) {
                            if (onset) {
                                return identNode;
                            }

                            // Identifiers that match a parameter are replaced by a new identifier
                            // naming the argument temporary. All other identifiers are kept as
                            // written.
                            final IdentNode subst = params.get(identNode);
                            if (subst != null) {
                                return new IdentNode(subst);
                            }
                            return identNode;
                        }
                    }));
                }

                return ret;
            }
        });

        // Names reserved in this pass become free for the next lap.
        doneWithVars();

        // Clears the flag, then sets it again if any call survives the rewrite. This leaves
        // hasCalls exact for the next lap's check.
        functionNode.setHasCalls(false);
        functionNode.accept(new NodeVisitor() {
            @Override
            public Node visit(final CallNode callNode, final boolean onset) {
                functionNode.setHasCalls(true);
                return callNode;
            }
        });

        if (functionNode.hasCalls()) {
            Optimizer.debug("There are calls left in " + functionNode);
        } else {
            Optimizer.debug("There are no calls left in " + functionNode);
        }
        return inlined;
    }

    @Override
    public boolean isFinished() {
        // The transform never reports itself as finished.
        return false;
    }

    @Override
    public boolean appliesTo(final FunctionNode functionNode) {
        // Functions that have already been lowered are not inlined into.
        return !functionNode.isLowered();
    }

    /**
     * Base visitor that rebuilds each block's statement list while it visits. Subclasses read
     * currentStatement to know which statement they are inside, and add to statements to place new
     * statements before it.
     */
    private static abstract class StatementScanner extends NodeVisitor {
        protected Node currentStatement;
        protected List<Node> statements;
        protected Optimizer optimizer;

        public StatementScanner(final Optimizer optimizer) {
            this.optimizer = optimizer;
        }

        /**
         * Each block gets its own fresh list. The outer list is restored in the finally block, so
         * hoisted statements always land in the innermost block being rebuilt.
         */
        private Node visitBlock(final Block block) {
            final List<Node> old = this.statements;
            this.statements = new ArrayList<>();
            try {
                for (final Node statement : block.getStatements()) {
                    currentStatement = statement;
                    // The result of the visit is added after anything the visit itself added, so
                    // hoisted statements come first.
                    statements.add(statement.accept(this));
                }
                // The block's statements are replaced by the rebuilt list, including any hoisted
                // or inlined statements.
                block.setStatements(statements);
            } finally {
                statements = old;
            }
            return null;
        }

        @Override
        public Node visit(final FunctionNode functionNode, final boolean onset) {
            return visitBlock(functionNode);
        }

        @Override
        public Node visit(final Block block, final boolean onset) {
            return visitBlock(block);
        }
    }
}
