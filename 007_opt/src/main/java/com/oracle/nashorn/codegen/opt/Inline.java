package com.oracle.nashorn.codegen.opt;

import com.oracle.nashorn.ir.BinaryNode;
import com.oracle.nashorn.ir.Block;
import com.oracle.nashorn.ir.CallNode;
import com.oracle.nashorn.ir.DoWhileNode;
import com.oracle.nashorn.ir.ForNode;
import com.oracle.nashorn.ir.FunctionNode;
import com.oracle.nashorn.ir.IdentNode;
import com.oracle.nashorn.ir.LiteralNode;
import com.oracle.nashorn.ir.Node;
import com.oracle.nashorn.ir.NodeVisitor;
import com.oracle.nashorn.ir.ReturnNode;
import com.oracle.nashorn.ir.TernaryNode;
import com.oracle.nashorn.ir.UnaryNode;
import com.oracle.nashorn.ir.VarNode;
import com.oracle.nashorn.ir.WhileNode;
import com.oracle.nashorn.parser.TokenType;
import com.oracle.nashorn.runtime.ScriptRuntime;
import com.oracle.nashorn.runtime.Source;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

/*
 * TODO
 * 1) Inline recursion / mutual recursion:
 *    a) if yes, test to see if it always recursion: then possible to diverge.
 *    b) otherwise, check that there is a base case before the recursion. If there is,
 *       then inline two levels, i.e. hoist the case inline.
 * 2) Bailing out isn't a must: some transforms can fail but still leave transformed
 *    code in a valid state. For these transforms, remove the references to the
 *    split part and link it back with the main CompileUnit. Methods of such
 *    transforms should always return a CompileUnit, never null.
 * 3) Method Splitter property on CallNode: always inline if possible in this
 *    CallSite.
 * 4) Then we have to have a "pass unit invalidation" scheme, as we might
 *    discover that something has not successfully been inlined, and therefore
 *    a MethodEmitter already emitted must be gone over again and recreated.
 *    This involves some backtracking in the MethodEmitter code, so for now,
 *    let's assume that the number of variables isn't modified, so it's safe to
 *    run out of scope.
 */
public class Inline implements Transform<FunctionNode> {

    /**
     * Candidates are looked up among the nested functions of this top-level function. It is never
     * an inlining target itself.
     */
    private final Optimizer optimizer;
    private final FunctionNode root;

    /**
     * Candidates with more than this many top-level statements are rejected. Exactly 10 is still
     * accepted.
     */
    private static final int INLINE_THRESHOLD = 10;

    public Inline(final Optimizer optimizer, final FunctionNode functionNode) {
        this.optimizer = optimizer;
        root = functionNode;
    }

    @Override
    public boolean apply(final FunctionNode functionNode) throws OptimizerException {
        boolean changed = false;

        while (!inline(functionNode).isEmpty()) {
            changed = true;
            Optimizer.debug("Lap 1 for " + functionNode);
        }

        return changed;
    }

    /**
     * One lap: collects candidates from root's functions, then rewrites functionNode in place.
     * Each candidate call becomes a reference to a return temp, and the callee body is spliced in
     * before the statement. Returns one callee entry per inlined call site, so the same function
     * can appear more than once.
     */
    private List<FunctionNode> inline(final FunctionNode functionNode) throws OptimizerException {
        final List<FunctionNode> inlined = new ArrayList<>();

        // The top-level function only supplies candidates and is never rewritten here.
        if (functionNode == root) {
            return inlined;
        }

        Optimizer.debug("\nTrying to inline stuff in " + functionNode);

        // Relies on the hasCalls flag, which is recomputed at the end of every lap.
        if (!functionNode.hasCalls()) {
            Optimizer.debug("Rejecting " + functionNode + " for inlining. It has no calls");
            return inlined;
        }

        // Keyed by name, so a later candidate with the same name replaces an earlier one.
        final Map<String, FunctionNode> inlines = new HashMap<>();
        // Holds whole statements, not calls. Every non-identifier operand in a marked statement,
        // other than an assignment target or the operand of new, ++, -- or delete, is hoisted, even
        // if it does not contain the call.
        final Set<Node> flatten = new HashSet<>();
        // Statements with a short-circuit operation, a ternary or a candidate call in a loop
        // condition. Hoisting out of them would run code once and unconditionally, so they are not
        // flattened.
        final Set<Node> conditional = new HashSet<>();

        Optimizer.debug("Traversing " + root + " for candidates...");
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
            public Node visit(FunctionNode scanned, boolean onset) {
                Optimizer.debug("Scanning " + scanned + " " + onset);
                for (final FunctionNode function : scanned.getFunctions()) {
                    if (shouldInline(function)) {
                        Optimizer.debug('\t' + function.getName() + " is inline candidate");
                        inlines.put(function.getName(), function);
                    }
                }
                return super.visit(functionNode, onset);
            }

            @Override
            public Node visit(CallNode callNode, boolean onset) {
                if (onset) {
                    // Calls are handled in postorder, when currentStatement is the statement
                    // enclosing the call.
                    return callNode;
                }

                //its a function-valued ident node, callee:ident (args)
                if (!(callNode.getFunction() instanceof IdentNode)) {
                    return callNode;
                }

                //if the ident matches an inline candidate, record it as worthy of
                //being flattened
                final FunctionNode callee = inlines.get(((IdentNode)callNode.getFunction()).getName());
                if (callee == null) {
                    return callNode;
                }

                // Marks the enclosing statement for flattening in the second pass.
                (depth > 0 ? conditional : flatten).add(currentStatement);

                return callNode;
            }

            private boolean shouldInline(final FunctionNode candidate) {
                //our upper limit in size is ten statements for inlining
                if (candidate.getStatements().size() > INLINE_THRESHOLD) {
                    Optimizer.debug("\tRejecting " + candidate + " because of too large");
                    return false;
                }

                //candidates that make calls of their own are not inlined
                if (candidate.hasCalls()) {
                    Optimizer.debug("\tRejecting " + candidate + " because of calls");
                    return false;
                }

                //candidates with a return anywhere but as the last statement are not inlined
                if (!hasOnlyTailReturn(candidate)) {
                    Optimizer.debug("\tRejecting " + candidate + " because of early returns");
                    return false;
                }

                return true;
            }

            private boolean hasOnlyTailReturn(final FunctionNode candidate) {
                final List<Node> body = candidate.getStatements();
                final int[] returns = new int[1];
                for (final Node s : body) {
                    s.accept(new NodeVisitor() {
                        @Override
                        public Node visit(final ReturnNode returnNode, final boolean isOnset) {
                            if (isOnset) {
                                returns[0]++;
                            }
                            return returnNode;
                        }
                    });
                }
                return returns[0] == 0 || (returns[0] == 1 && body.get(body.size() - 1) instanceof ReturnNode);
            }
        });


        flatten.removeAll(conditional);

        // With no candidates, functionNode is left untouched and the lap reports nothing inlined.
        if (inlines.isEmpty()) {
            Optimizer.debug("None found in " + root);
            return inlined;
        }

        Optimizer.debug("Performing inlining and flatting in " + functionNode);

        // Second pass. visitBlock appends a statement only after its children were visited, so
        // anything added to statements meanwhile lands before it.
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
                // An identifier is already a simple operand and needs no temp.
                // The operand of new, ++, -- or delete is part of what the operator does, so it
                // stays too.
                final TokenType type = unaryNode.tokenType();
                if (rhs instanceof IdentNode || type == TokenType.INCPREFIX || type == TokenType.INCPOSTFIX
                        || type == TokenType.DECPREFIX || type == TokenType.DECPOSTFIX
                        || type == TokenType.DELETE || type == TokenType.NEW) {
                    return unaryNode;
                }

                // Works on a copy and returns it as the replacement for the visited node.
                final UnaryNode subst = new UnaryNode(unaryNode);
                subst.setRHS(temp(rhs));

                return subst;
            }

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

                if (!(rhs instanceof IdentNode)) {
                    subst.setRHS(temp(rhs));
                }

                return subst;
            }

            // Hoists from into a fresh var named via uniqueName("flattened"), placed before the
            // current statement. For a + b(c) this gives var flattened = a; var flattened' = b(c);
            // flattened + flattened'.
            private IdentNode temp(final Node from) {
                final IdentNode temp = new IdentNode(from.getSource(), from.getToken(), from.getFinish(), optimizer.getCompiler().uniqueName("flattened"));
                final VarNode assign = new VarNode(from.getSource(), from.getToken(), from.getFinish(), temp, from);
                statements.add(assign);
                return temp;
            }

            @Override
            public Node visit(final CallNode callNode, final boolean onset) {
                if (onset) {
                    return callNode;
                }

                final Node calleeNode = callNode.getFunction();
                if (!(calleeNode instanceof IdentNode) || !flatten.contains(currentStatement)) {
                    return callNode;
                }

                final FunctionNode callee = inlines.get(((IdentNode)calleeNode).getName());
                if (callee == null) {
                    return callNode;
                }

                Optimizer.debug(">>> Inlining " + callNode + " into " + functionNode);

                // Recorded per call site, which makes this lap count as a change.
                inlined.add(callee);

                // Arguments are bound to fresh inline_param vars in call order, so each is
                // evaluated once, before the body. A parameter without an argument is bound to a
                // fresh inline_param var initialised to undefined.
                final Iterator<Node> callIter = callNode.getArgs().iterator();
                final Iterator<IdentNode> paramIter = callee.getParameters().iterator();

                final Map<IdentNode, IdentNode> params = new HashMap<>();

                final Source source= callNode.getSource();
                final long token = callNode.getToken();
                final int  finish= callNode.getFinish();

                final IdentNode ret = new IdentNode(source, token, finish, optimizer.getCompiler().uniqueName("inline_return"));

                while (callIter.hasNext()) {
                    final Node arg = callIter.next();
                    final IdentNode param = paramIter.hasNext() ? paramIter.next() : null;
                    final IdentNode inlineParam = new IdentNode(source, token, finish, optimizer.getCompiler().uniqueName("inline_param"));

                    statements.add(new VarNode(source, token, finish, inlineParam, arg));

                    if (param != null) {
                        params.put(param, inlineParam);
                    }
                }

                while (paramIter.hasNext()) {
                    final IdentNode inlineParam = new IdentNode(source, token, finish, optimizer.getCompiler().uniqueName("inline_param"));

                    statements.add(new VarNode(source, token, finish, inlineParam, LiteralNode.newInstance(source, token, finish, ScriptRuntime.UNDEFINED)));

                    params.put(paramIter.next(), inlineParam);
                }

                // The body is copied statement by statement, so the callee itself stays unchanged
                // and can be inlined at further sites.
                for (final Node s : callee.getStatements()) {
                    statements.add(s.copy().accept(new NodeVisitor() {
                        @Override
                        public Node visit(final ReturnNode returnNode, final boolean isOnset) {
                            if (isOnset) {
                                return returnNode;
                            }

                            //return node reduces to an assignment to the special return value
                            final VarNode subst = new VarNode(returnNode.getSource(),
                                                              returnNode.getToken(),
                                                              returnNode.getFinish(),
                                                              new IdentNode(ret),
                                                              returnNode.getExpression());

                            return subst;
                        }

                        @Override
                        public Node visit(final IdentNode identNode, final boolean isOnset) {
                            if (isOnset) {
                                return identNode;
                            }

                            // Only identifiers matching a parameter of the callee are renamed; all
                            // others are kept as they are.
                            final IdentNode subst = params.get(identNode);
                            if (subst != null) {
                                return new IdentNode(subst);
                            }

                            return identNode;
                        }
                    }));
                }

                // The call expression itself is replaced by the return variable, so its value is
                // whatever the inlined returns assigned.
                return ret;
            }
        });

        // Recomputes hasCalls from scratch: clear it, then set it again if any CallNode is still
        // present. The next lap's check depends on this.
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
        // Never reports finished.
        return false;
    }

    @Override
    public boolean appliesTo(final FunctionNode functionNode) {
        // Works only on IR that has not been lowered yet.
        return !functionNode.isLowered();
    }

    /**
     * Visits blocks statement by statement and rebuilds each block's statement list from the visit
     * results. Subclasses insert statements before the current one by adding to statements.
     */
    private static abstract class StatementScanner extends NodeVisitor {

        /** Current statement. */
        protected Node currentStatement;

        /** List of statements under scan. */
        protected List<Node> statements;

        protected Optimizer optimizer;

        public StatementScanner(final Optimizer optimizer) {
            this.optimizer = optimizer;
        }

        /**
         * The outer list is saved and restored, so statements added inside a nested block go into
         * that block only. The finally restores it even when a visitor throws.
         */
        private Node visitBlock(final Block block) {
            final List<Node> oldStatements = statements;

            statements = new ArrayList<>();

            try {
                for (final Node statement : block.getStatements()) {
                    currentStatement = statement;
                    statements.add(statement.accept(this));
                }

                block.setStatements(statements);
            } finally {
                statements = oldStatements;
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
