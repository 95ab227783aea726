package com.oracle.nashorn.codegen.opt;

import com.oracle.nashorn.compat.ScriptRuntimeObjects;
import com.oracle.nashorn.ir.AccessNode;
import com.oracle.nashorn.ir.BinaryNode;
import com.oracle.nashorn.ir.Block;
import com.oracle.nashorn.ir.CallNode;
import com.oracle.nashorn.ir.FunctionNode;
import com.oracle.nashorn.ir.IdentNode;
import com.oracle.nashorn.ir.LineNumberNode;
import com.oracle.nashorn.ir.LiteralNode;
import com.oracle.nashorn.ir.Node;
import com.oracle.nashorn.ir.NodeVisitor;
import com.oracle.nashorn.ir.ReturnNode;
import com.oracle.nashorn.ir.TernaryNode;
import com.oracle.nashorn.ir.UnaryNode;
import com.oracle.nashorn.ir.VarNode;
import com.oracle.nashorn.ir.debug.ASTWriter;
import com.oracle.nashorn.ir.debug.PrintVisitor;
import com.oracle.nashorn.parser.Token;
import com.oracle.nashorn.parser.TokenType;
import com.oracle.nashorn.runtime.Invalidate;
import com.oracle.nashorn.runtime.Source;
import com.oracle.nashorn.runtime.options.Options;

import java.io.File;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Deque;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Method inlining
 * @see Optimizer
 */
public class Inline implements Transform<FunctionNode> {

    /** Reference to optimizer for root and compiler. */
    private final Optimizer optimizer;

    /** The root of the top level function. */
    private final FunctionNode root;

    /** Method size threshold under which it is OK to inline */
    private static final int INLINE_THRESHOLD = 10;

    /** Enable inline guards */
    private static final boolean GENERATE_GUARDS = !Options.getBooleanProperty("nashorn.inline.skipguards");

    /** Enable methods reverts */
    private static final boolean REVERT_METHODS  =  Options.getBooleanProperty("nashorn.inline.reverts");

    /** Called functions currently being processed by recurseInline */
    private final Set<FunctionNode> inlineStack = new HashSet<>();

    /**
     * Constructor
     *
     * @param optimizer reference to optimizer so we can get the root and the compiler
     * @param function  the function node we are going to check for inlining
     */
    public Inline(final Optimizer optimizer, final FunctionNode function) {
        this.optimizer = optimizer;
        this.root      = function;
    }

    @Override
    public boolean appliesTo(final FunctionNode functionNode) {
        // Only functions not yet lowered are eligible, because inlining rewrites the high-level
        // tree that lowering would replace.
        return !functionNode.isLowered();
    }

    @Override
    public boolean apply(final FunctionNode functionNode) throws OptimizerException {
        final Set<FunctionNode> allAbsorbed = new HashSet<>();

        Optimizer.info("");
        Optimizer.info("INLINE PROCESSING: " + fullName(functionNode));
        Optimizer.indent(1);

        // The top level script body is never an inline target; it only receives guard declarations
        // from other inlinings.
        if (functionNode == root) {
            Optimizer.info("Rejecting because we don't inline into runScript");
        } else {
            FunctionNode revertNode = null;
            if (REVERT_METHODS) {
                // The clone is taken before any inlining, so each registered assumption can
                // restore the untouched body.
                revertNode = (FunctionNode)functionNode.clone();
            }
            allAbsorbed.addAll(recurseInline(functionNode));
            if (REVERT_METHODS) {
                // One assumption is registered per absorbed callee name, so invalidating any one
                // of them can revert this function.
                for (final FunctionNode absorbed : allAbsorbed) {
                    optimizer.registerAssumption(functionNode, revertNode, absorbed.getIdent().getName());
                }
            }
        }

        Optimizer.indent(-1);
        Optimizer.info("INLINE: done with " + functionNode);

        if (!allAbsorbed.isEmpty()) {
            Optimizer.info("" + new PrintVisitor(functionNode));
        } else {
            Optimizer.info("nothing was changed");
        }

        final boolean changed = !allAbsorbed.isEmpty();

        // Nested guard ternaries are only produced by inlining, so flattening them is needed only
        // when something changed.
        if (changed) {
            shortcutGuards(root); //shortcut top level guards to clean up former guard branches with no pollution
        }

        return changed;
    }

    /**
     * Recursive inlining of all eligible functions within function, such as
     * functions calls inside called functions
     *
     * @param functionNode the function to check for inlining
     *
     * @return functions that were inlined
     */
    private Collection<FunctionNode> recurseInline(final FunctionNode functionNode) {
        Collection<FunctionNode> inlined  = new HashSet<>();

        InlineInfo info = new InlineInfo(functionNode);
        info.analyze(); //no need to traverse calls and children that are illegal

        Optimizer.info("All called functions in " + functionNode + " " + info.getAllCalledFunctions());

        // Callees are processed depth first, so their own inlined calls are already expanded
        // before they are considered as candidates here.
        for (final FunctionNode anyCall : info.getAllCalledFunctions()) {
            if (!inlineStack.add(anyCall)) {
                continue;
            }
            Optimizer.info("INLINE: Recursively calling inline on " + anyCall.getName());
            Optimizer.indent(1);
            Collection<FunctionNode> recurseInlined = recurseInline(anyCall);
            inlined.addAll(recurseInlined);
            Optimizer.indent(-1);
            Optimizer.info("INLINE: Done with " + anyCall.getName() + (recurseInlined.isEmpty() ? " UNMODIFIED!" : " " + new PrintVisitor(anyCall)));
            inlineStack.remove(anyCall);
        }

        //scan functionNode again to see which nodes are candidates for inlining
        info = new InlineInfo(functionNode);

        if (!info.analyze()) {
            Optimizer.info("Nothing to do in " + functionNode.getName() + " analyzer reveals nothing");
            return inlined;
        }

        final Collection<FunctionNode> fs = info.getAllInlineableFunctions();
        // An empty candidate set only logs here; the fresh analysis below returns false in that
        // case anyway.
        if (fs.isEmpty()) {
            Optimizer.info("There are no inline candates in " + functionNode.getName() + ". Aborting recursion");
        }

        // A fresh analysis again, so the call-to-callee map refers to the current tree before any
        // calls are replaced.
        info = new InlineInfo(functionNode);

        if (!info.analyze()) {
            return inlined; //nothing to do
        }

        inlined.addAll(explodeInlineableCalls(functionNode, info));
        updateCallsFlag(functionNode);

        return inlined;
    }

    /**
     * Determines whether the function have any calls left. If not, the
     * functionNode hasCalls flag is set to false
     *
     * @param functionNode function to check.
     */
    private void updateCallsFlag(final FunctionNode functionNode) {
        // The flag is cleared first and set again by any call still present, so it ends true only
        // if at least one call survives.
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

        Optimizer.info(functionNode.hasCalls() ? "There are calls left in " + fullName(functionNode) + " " + formatCalls(calls) : "There are no calls left in " + fullName(functionNode));
    }

    private Map<String, String> guardNameMap = new HashMap<>();

    /**
     * Simple guard name map - get a name for a function
     *
     * @param name function name
     *
     * @return the generated name for name
     */
    private final String guardNameFor(final String name) {
        // One guard name per function name, so every inlining of the same callee shares a single
        // guard variable.
        String guardName = guardNameMap.get(name);
        if (guardName == null) {
            guardName = optimizer.getCompiler().uniqueName("__inline_guard_" + name);
            guardNameMap.put(name, guardName);
        }
        return guardName;
    }

    private Set<String> declaredGuards = new HashSet<>();
    private Set<IdentNode> isGuard     = new HashSet<>();

    /**
     * Search a node for branches with ternary and shortcut these
     *
     * @param node node
     */
    private boolean shortcutGuards(final Node node) {
        final Wrapper<Boolean> changed = new Wrapper<>(false);

        node.accept(new NodeVisitor() {
            /** trace stack */
            Deque<TernaryNode> s = new ArrayDeque<>();

            @Override
            public Node visit(final TernaryNode ternaryNode, final boolean onset) {
                // Only ternaries whose condition is a guard identifier created by inlining are
                // touched; other ternaries are left alone.
                final boolean guard = (ternaryNode.lhs() instanceof IdentNode) && isGuard.contains(ternaryNode.lhs());
                if (!guard) {
                    return ternaryNode;
                }

                if (onset) {
                    s.push(ternaryNode);
                    return ternaryNode;
                }

                //onleave
                s.pop();
                // An outermost guard has no enclosing guard to merge into and keeps its own
                // condition.
                if (s.isEmpty()) {
                    //top level ternary
                    return ternaryNode;
                }

                // peekLast on a stack filled with push returns the bottom element, which is the
                // outermost guard ternary.
                final TernaryNode parent = s.peekLast();

                // The outer condition becomes "outer && inner" and the inner condition becomes
                // true, so both guards are tested once at the top.
                parent.setLHS(new BinaryNode(parent.getSource(), Token.recast(parent.getToken(), TokenType.AND), parent.lhs(), ternaryNode.lhs()));
                ternaryNode.setLHS(LiteralNode.newInstance(ternaryNode.getSource(), ternaryNode.getToken(), ternaryNode.getFinish(), true));

                changed.set(true);

                return ternaryNode;
            }
        });

        return changed.get();
    }

    /**
     * Go through the function and replace inlineable calls with the inlined code of the callee
     *
     * @param functionNode function to process
     * @param info         analysis of the function
     *
     * @return collection of functions that were inlined
     */
    private Collection<FunctionNode> explodeInlineableCalls(final FunctionNode functionNode, final InlineInfo info) {
        final Set<FunctionNode> inlined = new HashSet<>();

        functionNode.accept(new NodeVisitor() {

            private IdentNode makeVar(final Node from, final String name) {
                final String uniqueName = optimizer.getCompiler().uniqueName(name);
                Optimizer.info("Reserving var " + name + "." + uniqueName);
                return new IdentNode(from.getSource(), from.getToken(), from.getFinish(), uniqueName);
            }

            @Override
            public Node visit(final CallNode callNode, final boolean onset) {
                // Calls are rewritten on leave, so nested calls in the arguments have been handled
                // first.
                if (onset) {
                    return callNode;
                }

                if (!callNode.isInlineable()) {
                    return callNode;
                }

                final FunctionNode callee = info.getReplacementFor(callNode);
                if (callee == null) {
                    return callNode;
                }

                final String name = callee.getName();
                Optimizer.info(">>>>>>>>>>>>>>>>>>>>> Inlining " + callNode + " into " + info.getFunctionNode());

                inlined.add(callee);

                final Iterator<Node>       callIter  = callNode.getArgs().iterator();
                final Iterator<IdentNode>  paramIter = callee.getParameters().iterator();
                final Map<String, Node>    replacements = new HashMap<>();

                final Source   source = callNode.getSource();
                final long     token  = callNode.getToken();
                final int      finish = callNode.getFinish();

                // For a call like a.f(x), "this" in the callee is replaced by the base a; the
                // assert requires the base to be a plain identifier.
                if (callNode.getFunction() instanceof AccessNode) {
                    final AccessNode accessNode = (AccessNode)callNode.getFunction();
                    assert accessNode.getBase() instanceof IdentNode;
                    replacements.put("this", accessNode.getBase());
                }

                final CodeInfo ci = CodeInfo.analyze(callee);
                final Block inlinedCode = new Block(source, token, finish, getCurrentBlock(), getCurrentFunctionNode());

                //decl params.
                while (callIter.hasNext()) {
                    final Node arg = callIter.next();

                    // Stops inlining when there are more arguments than parameters; the call is
                    // returned unchanged and nothing else is emitted.
                    if (!paramIter.hasNext()) {
                        Optimizer.info("Bailing from inlining. Calls and params don't match");
                        return callNode;
                    }

                    final IdentNode param = paramIter.next();
                    // Allow for all atoms - even store to 2 objects of the same type - the interplay between stores and accesses is respected
                    if (arg.isAtom() && !ci.assigns(arg)) {
                        Optimizer.info("Reusing " + arg + " instead of making up a parameter, as it is not assigned in " + callee.getName());
                        replacements.put(param.getName(), arg);
                        continue;
                    }

                    Optimizer.info("Need to declare inline param for " + arg);

                    final IdentNode inlineParam = makeVar(callNode, "inline_param");

                    inlinedCode.addStatement(new VarNode(source, token, finish, inlineParam, arg.clone()));
                    replacements.put(param.getName(), inlineParam);
                }

                while (paramIter.hasNext()) {
                    final IdentNode param = paramIter.next();
                    final IdentNode inlineParam = makeVar(callNode, "inline_param");
                    inlinedCode.addStatement(new VarNode(source, token, finish, inlineParam, LiteralNode.newInstance(source, token, finish, ScriptRuntimeObjects.UNDEFINED)));
                    replacements.put(param.getName(), inlineParam);
                }

                //remap return value to a variable inside the inlined code
                final Wrapper<IdentNode> returnVar = new Wrapper<>();
                final LinkedList<Node> returnNodes = new LinkedList<>();

                for (final Node s : callee.getStatements()) {
                    // Line number markers are dropped so they do not end up inside the inlined
                    // expression.
                    if (s instanceof LineNumberNode) {
                        continue;
                    }

                    inlinedCode.addStatement(s.clone().accept(new NodeVisitor() {
                        @Override
                        public Node visit(final ReturnNode returnNode, final boolean entering) {
                            if (entering) {
                                return returnNode;
                            }
                            // All return statements share one result variable, created lazily at
                            // the first return met.
                            if (returnVar.get() == null) {
                                final IdentNode ret = makeVar(returnNode, "inline_ret");
                                returnVar.set(ret);
                            }
                            assert returnVar.get() != null;
                            final VarNode subst = new VarNode(returnNode.getSource(), returnNode.getToken(), returnNode.getFinish(), new IdentNode(returnVar.get()), returnNode.getExpression());
                            returnNodes.add(returnNode.getExpression());
                            return subst;
                        }

                        @Override
                        public Node visit(final AccessNode accessNode, final boolean entering) {
                            return accessNode;
                        }

                        @Override
                        public Node visit(final VarNode varNode, final boolean entering) {
                            if (entering) {
                                return varNode;
                            }

                            // Each local of the callee gets a unique name so it cannot clash with
                            // names in the caller; later uses are mapped through replacements.
                            final IdentNode renamed = new IdentNode(varNode.getSource(), varNode.getToken(), varNode.getFinish(), optimizer.getCompiler().uniqueName(varNode.getName().getName()));
                            replacements.put(varNode.getName().getName(), renamed);

                            return new VarNode(varNode.getSource(), varNode.getToken(), varNode.getFinish(), renamed, varNode.getInit());
                        }

                        @Override
                        public Node visit(final IdentNode identNode, final boolean entering) {
                            if (entering) {
                                return identNode;
                            }

                            final Node nameNode = replacements.get(identNode.getName());
                            if (nameNode != null) {
                                // A clone is returned because one replacement node may be
                                // substituted at several places in the tree.
                                return nameNode.clone();
                            }

                            return identNode;
                        }
                    }));
                }

                //inline return value made up of a comma separated list of return statements.
                final Node undefinedNode = LiteralNode.newInstance(source, token, finish, ScriptRuntimeObjects.UNDEFINED);
                final Node returnNode;
                if (returnVar.get() != null) {
                    returnNode = new IdentNode(returnVar.get());
                } else {
                    returnNode = undefinedNode;
                }

                final Node comma;
                // With one return and nothing else in the body, the return expression is used
                // directly instead of "block, result".
                if (returnNodes.size() == 1 && inlinedCode.getStatements().size() == 1) {
                    comma = returnNodes.removeFirst();
                } else {
                    comma = new BinaryNode(source, Token.recast(token, TokenType.COMMARIGHT), inlinedCode, returnNode);
                }

                final List<Node> names = new ArrayList<>();
                names.add(LiteralNode.newInstance(source, token, finish, name));

                // Marked before guarding because the original call is kept as the guard's fallback
                // branch and must not be inlined again.
                callNode.setIsInlineable(false); //don't inline call again
                if (GENERATE_GUARDS) {
                    final String guardName = guardNameFor(name);

                    // Registering the guard lets the runtime clear it when the named function
                    // changes, so the original call is taken instead.
                    Invalidate.addInlineGuard(name, guardName);

                    final IdentNode guard = new IdentNode(source, token, finish, guardName);

                    // The guard var is declared once per function name, set to true and placed
                    // first in the top level script so it exists before any guarded code runs.
                    if (!declaredGuards.contains(name)) {
                        final List<Node> statements = new ArrayList<>();
                        statements.add(new VarNode(source, token, finish, guard, LiteralNode.newInstance(source, token, finish, true)));
                        statements.addAll(root.getStatements());
                        root.setStatements(statements);
                        declaredGuards.add(name);
                        isGuard.add(guard);
                    }

                    final TernaryNode guardedNode = new TernaryNode(source, token, new IdentNode(guard), comma, callNode); // guard ? inlined code : call
                    System.err.println(new ASTWriter(guardedNode));

                    return guardedNode;
                }

                return comma;
            }
        });

        // The tree gained new blocks during replacement, so block parent links are rebuilt
        // afterwards.
        functionNode.fixBlockChain(functionNode);

        return inlined;
    }

    /**
     * Formatting function for call set
     *
     * @param set call set
     *
     * @return pretty printed call set
     */
    private static final String formatCalls(final Set<CallNode> set) {
        String calls = "[";
        for (final CallNode c : set) {
            calls += c.getFunction() + " ";
        }
        return calls.trim() + "]";
    }

    /**
     * Pretty printed line number and file name of the function we are looking at
     *
     * @param functionNode function node
     *
     * @return pretty printed file name, including line number
     */
    private static final String source(final FunctionNode functionNode) {
        String path = functionNode.getSource().getFullName();
        // Only the file name is kept; a path with no separator is used as it is.
        final int slash = path.lastIndexOf(File.separatorChar);
        if (slash != -1) {
            path = path.substring(slash + 1, path.length());
        }

        return path + ':' + functionNode.getSource().getLine(functionNode.position());
    }

    /**
     * Pretty print full name for a function
     *
     * @param functionNode function
     *
     * @return pretty printed full name
     */
    private static final String fullName(final FunctionNode functionNode) {
        return functionNode.getName() + ":" + source(functionNode);
    }

    /**
     * Wrapper class for polluting local state in an inner class
     *
     * @param <T> type of the wrapped value
     */
    private static class Wrapper<T> {
        private T obj;
        Wrapper() {
            this(null);
        }
        Wrapper(final T obj) {
            this.obj = obj;
        }
        public void set(final T obj) {
            this.obj = obj;
        }
        public T get() {
            return obj;
        }
    }


    /**
     * Does very simple analysis of a function
     */
    private class InlineInfo {

        //functions that can be inlined globally
        private final Set<FunctionNode> inlineableFunctions;

        //functions called from this function
        private final Set<FunctionNode> allCalledFunctions;

        /** Function node that is analyzed */
        private final FunctionNode node;

        /** Map that maps the call node in this function to any functions that may be inlined */
        private final Map<CallNode, FunctionNode> inlineMap;

        InlineInfo(final FunctionNode node) {
            this.node              = node;
            this.allCalledFunctions = new HashSet<>();
            this.inlineableFunctions = new HashSet<>();
            this.inlineMap    = new HashMap<>();
        }

        /**
         * Return list of inlineable globally available functions that may be
         * called that are below the specified size threshold
         *
         * @return list of inlineable functions, possibly empty if none are suitable
         */
        Collection<FunctionNode> getAllInlineableFunctions() {
            return inlineableFunctions;
        }

        /**
         * Return a list of all functions that may be called from this functions code
         *
         * @return list of all called functions
         */
        Collection<FunctionNode> getAllCalledFunctions() {
            return allCalledFunctions;
        }

        /**
         * Get the replacement for a specific call node in this function
         *
         * @param callNode call node
         *
         * @return replacement function
         */
        FunctionNode getReplacementFor(final CallNode callNode) {
            return inlineMap.get(callNode);
        }

        FunctionNode getFunctionNode() {
            return node;
        }

        /**
         * Find the globally inlineable functions and the call nodes in this
         * function that can be replaced by them
         *
         * @return true if both inlineable functions and inlineable calls were found
         */
        final boolean analyze() {
            // The call-to-function map is always built from the top level script, so callees are
            // resolved across the whole script.
            final CallToFunctionMap map = CallToFunctionMap.analyze(root);

            // Both lookups always run even if the first fails, so allCalledFunctions is filled for
            // recursion either way.
            boolean hasInlinings = true;

            if (!findGlobalInlineableFunctions(map)) {
                hasInlinings = false;
            }
            if (!findLocalCallNodesToInline(map)) {
                hasInlinings = false;
            }

            return hasInlinings;
        }

        /**
         *
         * Traverse a function and build a map of all the functions below that
         * may be inlineable. This should not contain any functions that are
         * illegal for inlining, i.e. contain calls. It should also be below
         * a certain size threshold
         *
         * @param map name->function map for prepopulation and valid lookups
         */
        private final boolean findGlobalInlineableFunctions(final CallToFunctionMap map) {
            Optimizer.info("Traversing " + fullName(root) + " for candidates...");
            Optimizer.indent(1);
            root.accept(new NodeVisitor() {
                @Override
                public Node visit(final FunctionNode functionNode, final boolean onset) {
                    // Candidates are checked on entry; the assert requires each function name to
                    // resolve back to this same node.
                    if (!onset) {
                        return functionNode;
                    }
                    if (shouldInline(functionNode)) {
                        inlineableFunctions.add(functionNode);
                    }
                    assert map.getFunctionForName(functionNode.getName()) == functionNode;
                    return functionNode;
                }

                private boolean shouldInline(final FunctionNode functionNode) {
                    final Set<CallNode> calls = new HashSet<>();
                    functionNode.accept(new NodeVisitor() {
                        @Override
                        public Node visit(final CallNode callNode, final boolean onset) {
                            if (!onset) {
                                // Only calls still marked inlineable count; calls already inlined
                                // and kept behind a guard do not disqualify a function.
                                if (callNode.isInlineable()) {
                                    calls.add(callNode);
                                }
                            }
                            return callNode;
                        }
                    });

                    if (!calls.isEmpty()) {
                        Optimizer.finest("- rejecting '" + fullName(functionNode) + "' because it contains calls " + formatCalls(calls));
                        return false;
                    }

                    // The limit counts top level statements only, at most 10; nested statements
                    // are not counted.
                    if (functionNode.getStatements().size() > INLINE_THRESHOLD) {
                        Optimizer.finest("- rejecting '" + fullName(functionNode) + "' because of too large: " + functionNode.getStatements().size());
                        return false;
                    }

                    Optimizer.finest("+ '" + fullName(functionNode) + "' is inline candidate - it has no calls or only inline guards we can do nothing about");
                    return true;
                }
            });

            Optimizer.info("Global inline candidates: " + inlineableFunctions);
            Optimizer.indent(-1);

            return !inlineableFunctions.isEmpty();
        }
        private boolean findLocalCallNodesToInline(final CallToFunctionMap map) {
            Optimizer.info("Traversing " + node + " for calls and inlineable calls ... ");

            node.accept(new NodeVisitor() {
                boolean inNew = false;

                @Override
                public Node visit(final UnaryNode unaryNode, final boolean onset) {
                    // The flag follows the most recent unary node, so a call directly under "new"
                    // is seen as a constructor call and is not inlined.
                    inNew = onset ? unaryNode.tokenType() == TokenType.NEW : false;
                    return unaryNode;
                }

                @Override
                public Node visit(final CallNode callNode, final boolean onset) {
                    if (onset) {
                        return callNode;
                    }

                    if (inNew) {
                        Optimizer.info("Rejecting new call " + callNode);
                        return callNode;
                    }

                    if (!callNode.isInlineable()) {
                        Optimizer.finest("Rejecting non inlineable call " + callNode);
                        return callNode;
                    }

                    final FunctionNode callee = map.get(callNode);

                    if (callee != null) {
                        allCalledFunctions.add(callee);
                    } else {
                        Optimizer.finest("Could not found a reference to the functionNode for " + callNode);
                    }

                    // A null callee is never in the set, so unresolved calls fall through to the
                    // rejection message.
                    if (inlineableFunctions.contains(callee)) {
                        inlineMap.put(callNode, callee);
                    } else {
                        Optimizer.finest("Found no valid callee code (leaf and short) for " + callNode);
                    }

                    return callNode;
                }
            });

            return !inlineMap.isEmpty();
        }
    }

}
