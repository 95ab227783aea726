/*
 * Inlines calls to small leaf functions of the script into the function being optimized, and turns
 * each rewritten statement into an if whose guard picks either the inlined copy or the original
 * code. For each function, recurseInline first recurses into every callee not already in progress.
 * It then analyzes the caller again with InlineInfo, which indexes all functions of the root
 * script by name, picks candidates, and maps each eligible statement and call site to its callee.
 * explodeInlineableCalls then replaces each such statement, and Inliner splices in a renamed copy
 * of the callee body and moves operands into temporaries through the StatementScanner statement
 * list. Every absorbed function name is registered with the Optimizer as an assumption, paired
 * with a copy of the function taken before inlining.
 */
package com.oracle.nashorn.codegen.opt;

import com.oracle.nashorn.compat.ScriptRuntimeObjects;
import com.oracle.nashorn.ir.AccessNode;
import com.oracle.nashorn.ir.BinaryNode;
import com.oracle.nashorn.ir.Block;
import com.oracle.nashorn.ir.CallNode;
import com.oracle.nashorn.ir.DoWhileNode;
import com.oracle.nashorn.ir.ForNode;
import com.oracle.nashorn.ir.FunctionNode;
import com.oracle.nashorn.ir.IdentNode;
import com.oracle.nashorn.ir.IfNode;
import com.oracle.nashorn.ir.LiteralNode;
import com.oracle.nashorn.ir.Node;
import com.oracle.nashorn.ir.NodeVisitor;
import com.oracle.nashorn.ir.ReturnNode;
import com.oracle.nashorn.ir.RuntimeNode;
import com.oracle.nashorn.ir.TernaryNode;
import com.oracle.nashorn.ir.UnaryNode;
import com.oracle.nashorn.ir.VarNode;
import com.oracle.nashorn.ir.WhileNode;
import com.oracle.nashorn.ir.debug.PrintVisitor;
import com.oracle.nashorn.parser.TokenType;
import com.oracle.nashorn.runtime.Source;
import com.oracle.nashorn.runtime.options.Options;

import java.io.File;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Method inlining.
 * <p>
 * Identifies call sites whose callees are short functions without further
 * inlineable calls, and inlines them behind a guard that falls back to the
 * unmodified code.
 */

public class Inline implements Transform<FunctionNode> {

    /**
     * Supplies unique variable names through its compiler and receives the revert assumptions.
     */
    private final Optimizer optimizer;
    /**
     * The whole-script function. It is never inlined into, and it is the tree InlineInfo scans for
     * candidates and prototype assignments.
     */
    private final FunctionNode root;

    /** Functions whose recursive inlining is under way, so call cycles are not followed again. */
    private final Set<FunctionNode> inProgress = new HashSet<>();

    /** Maximum number of statements a function may have to be an inline candidate. */
    private static final int INLINE_THRESHOLD = 10;

    /**
     * Guards are emitted unless the system property nashorn.skip.guards is true. Without them the
     * if test is the literal true, so the fallback branch is never taken.
     */
    private static final boolean GENERATE_GUARDS = !Options.getBooleanProperty("nashorn.skip.guards");

    /**
     * Constructor
     *
     * @param optimizer {@link Optimizer} to which we belong
     * @param functionNode the script's root function, which is never inlined into
     */
    public Inline(final Optimizer optimizer, final FunctionNode functionNode) {
        this.optimizer = optimizer;
        this.root      = functionNode;
    }

    /**
     * Returns true only when at least one function body was absorbed, and the rewritten tree is
     * printed for debugging only in that case.
     */
    @Override
    public boolean apply(final FunctionNode functionNode) throws OptimizerException {

        final Set<FunctionNode> allAbsorbed = new HashSet<>();
        Optimizer.debug("");
        Optimizer.debug("INLINE PROCESSING: " + fullName(functionNode));
        Optimizer.indent(1);

        if (functionNode == root) {
            Optimizer.debug("Rejecting because we don't inline into runScript");
        } else {
            // The copy is taken before recurseInline changes the tree, so it holds the un-inlined
            // body that is passed with each assumption.
            final FunctionNode revertNode = (FunctionNode)functionNode.copy();
            allAbsorbed.addAll(recurseInline(functionNode));
            // One assumption is registered per distinct absorbed function, keyed by its identifier
            // name; callees absorbed deeper in the recursion count too.
            for (final FunctionNode absorbed : allAbsorbed) {
                //register an assumption that the functionality used from "functionNode" on "absorbed" would have been safe without inlining
                //if this were not the case, we would have inlined an invalid function body. Think of this as verify in static compilation types.
                optimizer.registerAssumption(functionNode, revertNode, absorbed.getIdent().getName());
            }
        }

        Optimizer.indent(-1);
        Optimizer.debug("INLINE: done with " + functionNode);
        if (!allAbsorbed.isEmpty()) {
            Optimizer.debug("" + new PrintVisitor(functionNode));
        }

        return !allAbsorbed.isEmpty();
    }

    /**
     * Works bottom-up: callees are inlined into first, so the caller, analyzed afterwards, sees
     * their reduced bodies. The returned set covers functions absorbed at every level.
     */
    private Collection<FunctionNode> recurseInline(final FunctionNode functionNode) {
        final Collection<FunctionNode> inlined = new HashSet<>();

        InlineInfo info = new InlineInfo(functionNode);
        info.analyze();

        // This first analysis is used only for allCalledFunctions, which decides where to recurse.
        for (final FunctionNode anyCall : info.getAllCalledFunctions()) {
            // Self-calls are skipped, and inProgress.add fails for a function already on the
            // recursion path. So a cycle such as f calls g calls f stops at the second f instead
            // of recursing forever.
            if (anyCall == functionNode || !inProgress.add(anyCall)) {
                continue;
            }
            Optimizer.debug("INLINE: Recursively calling inline on " + anyCall.getName());
            Optimizer.indent(1);
            inlined.addAll(recurseInline(anyCall));
            // Removing the function after the call lets it be visited again from a different
            // caller on another path.
            inProgress.remove(anyCall);
            Optimizer.indent(-1);
            Optimizer.debug("Done with recursive inline for " + anyCall.getName());
        }

        // The analysis is redone because the recursive calls may have rewritten callees, which
        // changes which functions have no inlineable calls left.
        info = new InlineInfo(functionNode);
        if (!info.analyze()) {
            Optimizer.debug("Nothing to do in " + functionNode.getName() + " analyzer reveals nothing");
            return inlined; //even if we have nothing to inline here, the recursion may have inlined below us
        }
        final Set<FunctionNode> fs = info.getAllInlineableFunctions();
        if (fs.isEmpty()) {
            Optimizer.debug("There are no inline candates in " + functionNode.getName() + ". Aborting recursion");
        }

        //redo state after possibly inlining our kids - fixpoint!
        info = new InlineInfo(functionNode);
        // A fresh InlineInfo is built because explodeInlineableCalls consumes this instance's
        // statement map, removing each entry as it handles it.
        if (!info.analyze()) {
            return inlined; //even if we have nothing to inline here, the recursion may have inlined below us
        }

        inlined.addAll(explodeInlineableCalls(functionNode, info));

        // The flag is recomputed after rewriting, since inlined calls disappear from the
        // then-branches while the fallback branches keep theirs.
        updateCallsFlag(functionNode);

        return inlined;
    }

    /**
     * Clears hasCalls and sets it again for each CallNode met, so the flag ends true if any call
     * remains anywhere in the function, fallback copies included. The collected set only feeds the
     * debug message.
     */
    private void updateCallsFlag(final FunctionNode functionNode) {
        functionNode.setHasCalls(false);
        final Set<CallNode> calls = new HashSet<>();
        functionNode.accept(new NodeVisitor() {
            @Override
            public Node visit(final CallNode callNode, final boolean onset) {
                functionNode.setHasCalls(true);
                calls.add(callNode);
                return callNode;
            }
        });

        Optimizer.debug(functionNode.hasCalls() ? "There are calls left in " + fullName(functionNode) + " " + formatCalls(calls) : "There are no calls left in " + fullName(functionNode));
    }

    /**
     * Walks every block's statements and returns a replacement if-node for each statement recorded
     * in info; other statements pass through unchanged. For x = sq(a); the then-block holds sq's
     * renamed body, with its return turned into a var of a fresh inline_ret, followed by the
     * statement using inline_ret. The else-block keeps x = sq(a);.
     */
    private Collection<FunctionNode> explodeInlineableCalls(final FunctionNode functionNode, final InlineInfo info) {
        final Set<FunctionNode> inlined = new HashSet<>();

        functionNode.accept(new StatementScanner() {
            @Override
            public Node transform(final Node statement) {
                // The lookup removes the entry, so a statement is rewritten at most once per
                // InlineInfo even if the scanner reaches it again.
                final Set<FunctionNode> guardFunctions = info.getFunctionsToInlineIn(statement);
                if (guardFunctions == null) {
                    return statement;
                }

                final Source source = statement.getSource();
                final long   token  = statement.getToken();
                final int    finish = statement.getFinish();

                // Each branch gets its own block, parented to the current block and function, so
                // scoping matches the original position of the statement.
                final Block inlinedCode      = new Block(source, token, finish, getCurrentBlock(), getCurrentFunctionNode());
                final Block unmodifiedCode   = new Block(source, token, finish, getCurrentBlock(), getCurrentFunctionNode());

                // The two branches are built from separate copy() results of the statement, and
                // only the then-copy goes through Inliner.
                inlinedCode.addStatement(statement.copy());
                final Inliner i = new Inliner(info);
                inlinedCode.accept(i);
                inlinedCode.fixBlockChain(functionNode);

                // Only the callees Inliner actually replaced are reported; they become the
                // assumptions registered in apply.
                inlined.addAll(i.getInlined());

                unmodifiedCode.addStatement(statement.copy());
                // Calls marked non-inlineable are skipped by
                // statementsWithCallsToInlineableFunctions and ignored by shouldInline. A later
                // pass therefore neither rewrites the fallback again nor rejects this function as
                // a candidate because of these calls.
                unmodifiedCode.accept(new NodeVisitor() {
                    @Override
                    public Node visit(final CallNode callNode, final boolean onset) {
                        if (onset) {
                            return callNode;
                        }
                        Optimizer.debug("Forbidding " + callNode + " from inlining - it is a slow case fallback");
                        callNode.setIsInlineable(false);
                        return callNode;
                    }
                });

                // The guard arguments are the callee names as string literals, one per distinct
                // function in guardFunctions.
                final Set<LiteralNode<String>> names = new HashSet<>();
                for (final FunctionNode function : guardFunctions) {
                    Optimizer.debug("adding dependency " + function.getName());
                    names.add(LiteralNode.newInstance(source, token, finish, function.getName()));
                }

                return new IfNode(source, token, finish,
                    GENERATE_GUARDS ?
                        new RuntimeNode(source, token, finish, RuntimeNode.Request.GUARD, names.toArray(new LiteralNode[names.size()])) :
                        LiteralNode.newInstance(source, token, finish, true),
                    inlinedCode,
                    unmodifiedCode);
            }
        });

        return inlined;
    }

    /**
     * Appends each call's target followed by a space and trims the final space, giving for example
     * "[f g]". An empty set yields "[]".
     */
    private static final String formatCalls(final Set<CallNode> set) {
        String calls = "[";
        for (final CallNode c : set) {
            calls += c.getFunction() + " ";
        }
        return calls.trim() + "]";
    }

    @Override
    public boolean appliesTo(final FunctionNode functionNode) {
        // Only functions that are not yet lowered are processed.
        return !functionNode.isLowered();
    }

    private static final String source(final FunctionNode functionNode) {
        String path = functionNode.getSource().getFullName();
        final int slash = path.lastIndexOf(File.separatorChar);
        if (slash != -1) {
            path = path.substring(slash + 1, path.length());
        }
        return path + ':' + functionNode.getSource().getLine(functionNode.position());
    }

    private static final String fullName(final FunctionNode functionNode) {
        return functionNode.getName() + ":" + source(functionNode);
    }

    /**
     * Analysis results for one function. A fresh instance is made for each analysis, because the
     * maps are filled only by analyze and getFunctionsToInlineIn consumes entries.
     */
    private class InlineInfo {

        InlineInfo(final FunctionNode node) {
            this.node      = node;
            functionForName        = new HashMap<>();
            allCalledFunctions     = new HashSet<>();
            inlineableFunctionForName = new HashMap<>();
            functionsToInlineInStatement = new HashMap<>();
            replaceWith = new HashMap<>();
            protoAssigns = new HashMap<>();
        }

        /**
         * The union of callees over all eligible statements, recomputed on every call.
         */
        Set<FunctionNode> getAllInlineableFunctions() {
            final Set<FunctionNode> all = new HashSet<>();
            for (final Set<FunctionNode> set : functionsToInlineInStatement.values()) {
                all.addAll(set);
            }
            return all;
        }

        Set<FunctionNode> getAllCalledFunctions() {
            return allCalledFunctions;
        }

        Set<FunctionNode> getFunctionsToInlineIn(final Node statement) {
            return functionsToInlineInStatement.remove(statement);
        }

        /**
         * Null for a call that was not chosen, which makes Inliner leave that call in place.
         */
        FunctionNode getReplacementFor(final CallNode callNode) {
            return replaceWith.get(callNode);
        }

        FunctionNode getFunctionNode() {
            return node;
        }

        /*
         * There are two phases the first is building up the index over available functions.
         * we need to be able to connect each CallNode with a FunctionNode declaration.
         *
         * Then we need another pass, where we find the statements containing calls
         * to those functions and record the sites to inline
         */

        final boolean analyze() {
            // Prototype assignments are gathered first because guessName, used in the statement
            // pass, resolves method calls through them.
            findProtoAssigns();

            // Stops as soon as a pass finds nothing, so the statement pass never runs when there
            // is no candidate.
            if (!findGlobalInlineableFunctions()) {
                return false;
            }
            if (!statementsWithCallsToInlineableFunctions()) {
                return false;
            }
            return true;
        }

        /**
         * Scans the whole script, not only node, for assignments of the form C.prototype.m = f
         * where C and f are plain identifiers, and records protoAssigns[C][m] = f. Each assignment
         * is checked on leaving it, and other shapes are ignored.
         */
        private final void findProtoAssigns() {
            root.accept(new NodeVisitor() {

                private void checkPrototypeAccess(final Node lhs, final Node rhs) {
                    if (!(lhs instanceof AccessNode)) {
                        return;
                    }

                    if (!(rhs instanceof IdentNode)) {
                        return;
                    }

                    final AccessNode accessNode = (AccessNode)lhs;
                    if (accessNode.getBase() instanceof AccessNode) {
                        final AccessNode base = (AccessNode)accessNode.getBase();
                        if ("prototype".equals(base.getProperty().getName())) {
                            if (base.getBase() instanceof IdentNode) {
                                final IdentNode clazz = (IdentNode)base.getBase();

                                Map<IdentNode, IdentNode> map = protoAssigns.get(clazz);
                                if (map == null) {
                                    map = new HashMap<>();
                                    protoAssigns.put(clazz, map);
                                }
                                map.put(accessNode.getProperty(), (IdentNode)rhs);
                            }
                        }
                    }
                }

                @Override
                public Node visit(final BinaryNode binaryNode, final boolean onset) {
                    if (onset) {
                        return binaryNode;
                    }
                    if (binaryNode.tokenType() == TokenType.ASSIGN) {
                        checkPrototypeAccess(binaryNode.lhs(), binaryNode.rhs());
                    }
                    return binaryNode;
                }
            });
        }

        /**
         * Indexes every function reached in the script by name. A later function with the same
         * name replaces the earlier entry in both maps. Returns true when there is at least one
         * candidate.
         */
        private final boolean findGlobalInlineableFunctions() {
            Optimizer.debug("Traversing " + fullName(root) + " for candidates...");
            Optimizer.indent(1);
            root.accept(new StatementScanner() {

                @Override
                public Node visit(final FunctionNode functionNode, final boolean onset) {
                    if (!onset) {
                        return functionNode;
                    }

                    functionForName.put(functionNode.getName(), functionNode);
                    if (shouldInline(functionNode)) {
                        inlineableFunctionForName.put(functionNode.getName(), functionNode);
                    }

                    return functionNode;
                }

                // A candidate has no inlineable call, at most INLINE_THRESHOLD top-level
                // statements, and no return except as its last top-level statement. The checks run
                // in that order and the first failure is logged. A return inside an if body counts
                // as early, since only the last statement node itself is exempt.
                private boolean shouldInline(final FunctionNode functionNode) {
                    final Set<CallNode> calls = new HashSet<>();
                    // Returns other than the last statement: each becomes a plain assignment to
                    // inline_ret, so control would not stop there.
                    final Set<ReturnNode> earlyReturns = new HashSet<>();

                    functionNode.accept(new NodeVisitor() {
                        @Override
                        public Node visit(final CallNode callNode, final boolean onset) {
                            // Calls already marked non-inlineable, such as those in guard
                            // fallbacks, do not disqualify a function.
                            if (!onset && callNode.isInlineable()) {
                                calls.add(callNode);
                            }
                            return callNode;
                        }

                        @Override
                        public Node visit(final ReturnNode returnNode, final boolean onset) {
                            if (onset && returnNode != Node.lastStatement(functionNode.getStatements())) {
                                earlyReturns.add(returnNode);
                            }
                            return returnNode;
                        }
                    });

                    if (!calls.isEmpty()) {
                        Optimizer.debug("- rejecting '" + fullName(functionNode) + "' because it contains calls " + formatCalls(calls));
                        return false;
                    } else if (functionNode.getStatements().size() > INLINE_THRESHOLD) {
                        Optimizer.debug("- rejecting '" + fullName(functionNode) + "' because of too large: " + functionNode.getStatements().size());
                        return false;
                    } else if (!earlyReturns.isEmpty()) {
                        Optimizer.debug("- rejecting '" + fullName(functionNode) + "' because of early return");
                        return false;
                    }

                    Optimizer.debug("+ '" + fullName(functionNode) + "' is inline candidate - it has no calls or only inline guards we can do nothing about");
                    return true;
                }
            });
            Optimizer.indent(-1);

            return !inlineableFunctionForName.isEmpty();
        }

        /**
         * Fills functionsToInlineInStatement and replaceWith for calls inside node, then drops
         * every statement marked conditional. Returns true only if some statement remains.
         */
        private boolean statementsWithCallsToInlineableFunctions() {
            // Statements whose hoisted code would run once and unconditionally: with a
            // short-circuit operation, a ternary or a candidate call in a loop condition.
            final Set<Node> conditional = new HashSet<>();
            node.accept(
                new StatementScanner() {
                    // Set to true on entering a new expression and reset by the next unary entry
                    // or exit, so a call directly under new sees it as true when the call is left.
                    boolean inNew = false;

                    // Depth of loops around the visited node. A call in a loop condition runs
                    // repeatedly.
                    int depth = 0;

                    @Override
                    public Node visit(final Block block, final boolean onset) {
                        // A nested block hoists into its own statement list, so it starts at
                        // depth 0.
                        final int outer = depth;
                        depth = 0;
                        try {
                            return super.visit(block, onset);
                        } finally {
                            depth = outer;
                        }
                    }

                    // Flattening would evaluate every operand of && and || and both branches of
                    // ?:, whatever the test gives, so such statements are not inlined in.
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
                        // Entering a loop raises depth and leaving it lowers depth. Because a
                        // nested block resets depth to 0, depth stays positive only in loop parts
                        // outside such a block, such as the test.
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
                    public Node visit(final UnaryNode unaryNode, final boolean onset) {
                        inNew = onset ? unaryNode.tokenType() == TokenType.NEW : false;
                        return unaryNode;
                    }


                    // A plain identifier gives its own name. For o.m(), m is looked up in every
                    // class's prototype assignments: exactly one match gives the assigned
                    // function's name, while no match or several give null. For example,
                    // A.prototype.m = f together with B.prototype.m = g leaves o.m() unresolved.
                    // Any other callee shape gives null.
                    private final String guessName(final Node callee) {
                        if (callee instanceof IdentNode) {
                            return ((IdentNode)callee).getName();
                        } else if (callee instanceof AccessNode) {
                            final IdentNode property = ((AccessNode)callee).getProperty();
                            IdentNode func = null;
                            for (final Map<IdentNode, IdentNode> assigns : protoAssigns.values()) {
                                final IdentNode assign = assigns.get(property);
                                if (assign != null) {
                                    if (func == null) {
                                        func = assign;
                                    } else {
                                        return null;
                                    }
                                }
                            }
                            return func == null ? null : func.getName();
                        }
                        return null;
                    }

                    @Override
                    public Node visit(final CallNode callNode, final boolean onset) {
                        if (onset) {
                            return callNode;
                        }
                        if (inNew) {
                            Optimizer.debug("Rejecting new call " + callNode);
                            return callNode;
                        }
                        if (!callNode.isInlineable()) {
                            Optimizer.debug("Rejectning non inlineable call " + callNode);
                            return callNode;
                        }
                        String name = guessName(callNode.getFunction());

                        // Any resolved function, candidate or not, goes into allCalledFunctions so
                        // that recurseInline visits it before the caller.
                        FunctionNode callee = functionForName.get(name);
                        if (callee != null) {
                            allCalledFunctions.add(callee);
                        }

                        callee = inlineableFunctionForName.get(name);
                        if (callee == null) {
                            Optimizer.debug("Found no valid callee code (leaf and short) for " + callNode);
                            return callNode;
                        }

                        // A candidate call with depth above zero sits in a loop part outside the
                        // body block, so its whole statement is marked conditional and later
                        // dropped. For example, while (f(x)) {...} is never inlined into.
                        if (depth > 0) {
                            conditional.add(currentStatement);
                        }

                        // Several candidate calls in one statement share one entry, so a single
                        // guard names every callee.
                        Set<FunctionNode> functions = functionsToInlineInStatement.get(currentStatement);
                        if (functions == null) {
                            functions = new HashSet<>();
                            functionsToInlineInStatement.put(currentStatement, functions);
                        }
                        functions.add(callee);
                        // Keyed by the call node itself, and this is the map Inliner uses to
                        // decide what to replace.
                        replaceWith.put(callNode, callee);

                        return callNode;
                    }
                });

            // Removal happens after the walk, so a statement is dropped whichever of its parts
            // marked it.
            functionsToInlineInStatement.keySet().removeAll(conditional);
            return !functionsToInlineInStatement.isEmpty();
        }

        private final Map<String, FunctionNode> functionForName; //all function nodes

        private final Map<String, FunctionNode> inlineableFunctionForName; //only ones that can be inlined

        /**
         * Maps each statement to the callees to inline in it. explodeInlineableCalls removes each
         * entry as it handles it.
         */
        private final Map<Node, Set<FunctionNode>> functionsToInlineInStatement;

        /**
         * Every function that a call in node resolves to, candidate or not; drives the recursion
         * in recurseInline.
         */
        private final Set<FunctionNode> allCalledFunctions;

        /**
         * Maps each call site to the callee Inliner substitutes for it.
         */
        private final Map<CallNode, FunctionNode> replaceWith;

        //map from IdentNode x to a map of name to Ident
        private final Map<IdentNode, Map<IdentNode, IdentNode>> protoAssigns;

        private final FunctionNode node;
    }

    /**
     * Visitor that rebuilds each block's statement list. It offers every statement to transform
     * before visiting it, and lets subclasses add statements ahead of the current one through
     * statements.
     */
    private abstract class StatementScanner extends NodeVisitor {
        /** Current statement being visited. */
        protected Node currentStatement;

        protected List<Node> statements;

        public Node transform(final Node statement) {
            return statement;
        }

        private Node visitBlock(final Block block) {
            // The outer list is saved and restored in finally, so nested blocks build their own
            // lists and temporaries land in the innermost block.
            final List<Node> old = statements;
            statements = new ArrayList<>();

            try {
                for (Node statement : block.getStatements()) {
                    // transform runs before currentStatement is set, so the replacement, not the
                    // original, is the current statement while its subtree is visited.
                    statement = transform(statement);
                    currentStatement = statement;
                    // The statement is added only after accept returns, so anything a visitor
                    // appended to statements during the visit, such as a temporary, comes before
                    // it.
                    statements.add(statement.accept(this));
                }
                // The block's list is replaced even when no statement changed.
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

    /**
     * replaces all call nodes that are inlineable with inline copies of the callee bodies...
     */
    private class Inliner extends StatementScanner {

        private final List<FunctionNode> inlined;

        private final InlineInfo info;

        public Inliner(final InlineInfo info) {
            this.info     = info;
            inlined = new ArrayList<>();
        }

        private Collection<FunctionNode> getInlined() {
            return inlined;
        }

        @Override
        public Node visit(final UnaryNode unaryNode, final boolean onset) {
            // flatten a non-atomic operand into a temporary

            if (onset) {
                return unaryNode;
            }
            final Node rhs = unaryNode.rhs();
            // The operand of new, ++, -- or delete is part of what the operator does, so it
            // stays in place.
            final TokenType type = unaryNode.tokenType();
            if (rhs.isAtom() || type == TokenType.INCPREFIX || type == TokenType.INCPOSTFIX
                    || type == TokenType.DECPREFIX || type == TokenType.DECPOSTFIX
                    || type == TokenType.DELETE || type == TokenType.NEW) {
                return unaryNode;
            }

            // A copy of the node is changed and returned in place of the visited node, with the
            // operand replaced by the new temporary.
            final UnaryNode subst = new UnaryNode(unaryNode);
            subst.setRHS(temp(rhs));
            return subst;
        }

        @Override
        public Node visit(final BinaryNode binaryNode, final boolean onset) {
            // flatten non-atomic operands into temporaries
            if (onset) {
                return binaryNode;
            }

            final Node lhs = binaryNode.lhs();
            final Node rhs = binaryNode.rhs();

            final BinaryNode subst = new BinaryNode(binaryNode);
            // The left side of an assignment is its target, so it is never moved into a temporary.
            // For other operators both non-atomic sides are hoisted, left first, which keeps their
            // evaluation order.
            if (!lhs.isAtom() && !binaryNode.tokenType().isAssignment()) {
                subst.setLHS(temp(lhs));
            }
            if (!rhs.isAtom()) {
                subst.setRHS(temp(rhs));
            }
            return subst;
        }

        private String getName(final String name) {
            // Each reserved variable calls the compiler's uniqueName, with the given base name as
            // the hint.
            return optimizer.getCompiler().uniqueName(name);
        }

        private IdentNode makeVar(final Node from, final String name) {
            final String uniqueName = getName(name);
            Optimizer.debug("Reserving var " + name + "." + uniqueName);
            return new IdentNode(from.getSource(), from.getToken(), from.getFinish(), uniqueName);
        }

        /**
         * Appends var <new> = from to the current statement list and returns the new identifier to
         * use in place of from. The declaration precedes the statement being built, so from is
         * evaluated before it.
         */
        private IdentNode temp(final Node from) {
            final IdentNode temp = makeVar(from, "flattened");
            final VarNode assign = new VarNode(from.getSource(), from.getToken(), from.getFinish(), temp, from);
            statements.add(assign);
            return temp;
        }

        @SuppressWarnings("unchecked")
        @Override
        public Node visit(final CallNode callNode, final boolean onset) {
            if (onset) {
                return callNode;
            }

            assert callNode.isInlineable();

            final FunctionNode callee = info.getReplacementFor(callNode);
            if (callee == null) {
                return callNode;
            }

            Optimizer.debug(">>>>>>>>>>>>>>>>>>>>> Inlining " + callNode + " into " + info.getFunctionNode());

            inlined.add(callee);

            // Arguments and parameters are walked in step, from the first position onward.
            final Iterator<Node> callIter = callNode.getArgs().iterator();
            final Iterator<IdentNode> paramIter = callee.getParameters().iterator();

            //create a replicated parameter map

            final Map<String, Node> replacements = new HashMap<>();
            final IdentNode ret = makeVar(callNode, "inline_ret");
            final Set<ReturnNode> returns = new HashSet<>();
            final Source source = callNode.getSource();
            final long  token  = callNode.getToken();
            final int   finish = callNode.getFinish();

            // For o.m(), `this` inside the callee body is replaced by o. A base that is not a plain
            // identifier is first hoisted into a temporary.
            if (callNode.getFunction() instanceof AccessNode) {
                final AccessNode accessNode = (AccessNode)callNode.getFunction();
                final Node base = accessNode.getBase();
                replacements.put("this", base instanceof IdentNode ? base : temp(base));
            }

            // CodeInfo reports which names the callee assigns, which decides whether an argument
            // can be substituted directly.
            final CodeInfo ci = CodeInfo.analyze(callee);

            while (callIter.hasNext()) {
                final Node arg = callIter.next();
                if (!paramIter.hasNext()) {
                    // surplus arguments have no parameter but are still evaluated
                    if (!arg.isAtom()) {
                        temp(arg);
                    }
                    continue;
                }
                final IdentNode param  = paramIter.next();

                //flatten the args if needed
                if (arg.isAtom() && !ci.assigns(arg)) {
                    Optimizer.debug("Reusing " + arg + " instead of making up a parameter, as it is not assigned in " + callee.getName());
                    replacements.put(param.getName(), arg);
                } else {
                    Optimizer.debug("Need to declare inline param for " + arg);
                    final IdentNode inlineParam = makeVar(callNode, "inline_param");
                    statements.add(new VarNode(source, token, finish, inlineParam, arg));
                    replacements.put(param.getName(), inlineParam);
                }
            }

            // Each callee statement is rewritten after copy() and appended in order after the
            // parameter declarations, so all of them precede the statement that holds the call.
            for (final Node s : callee.getStatements()) {
                statements.add(s.copy().accept(new NodeVisitor() {
                    @Override
                    public Node visit(final ReturnNode returnNode, final boolean onset) {
                        if (onset) {
                            return returnNode;
                        }
                        returns.add(returnNode);
                        // A return becomes a declaration that assigns its expression to the shared
                        // inline_ret, whose identifier becomes the value of the call.
                        final VarNode subst = new VarNode(returnNode.getSource(), returnNode.getToken(), returnNode.getFinish(), new IdentNode(ret), returnNode.getExpression());
                        return subst;
                    }

                    @Override
                    public Node visit(final AccessNode accessNode, final boolean onset) {
                        return accessNode;
                    }

                    @Override
                    public Node visit(final VarNode varNode, final boolean onset) {
                        if (onset) {
                            return varNode;
                        }
                        // Local vars get unique names and the mapping is recorded, so identifiers
                        // visited afterwards in the copied body refer to the renamed variable.
                        final String name = getName(varNode.getName().getName());
                        final IdentNode renamed = new IdentNode(varNode.getSource(), varNode.getToken(), varNode.getFinish(), name);
                        replacements.put(varNode.getName().getName(), renamed);
                        return new VarNode(varNode.getSource(), varNode.getToken(), varNode.getFinish(), renamed, varNode.getInit());
                    }

                    @Override
                    public Node visit(final IdentNode identNode, final boolean onset) {
                        if (onset) {
                            return identNode;
                        }
                        // Names mapped to parameters, this or renamed locals are replaced by a
                        // copy of the replacement, so one replacement is never placed at two tree
                        // positions. Other names are left alone.
                        final Node name = replacements.get(identNode.getName());
                        if (name != null) {
                            return name.copy();
                        }
                        return identNode;
                    }
                }));

            }

            // A callee with no return yields undefined, as a JavaScript call would; otherwise the
            // call expression becomes the inline_ret identifier.
            return returns.isEmpty() ?
                LiteralNode.newInstance(source, 0L, 0, ScriptRuntimeObjects.UNDEFINED) :
                ret;
        }
    }
}
