/*
 * Inlines calls to small functions that make no inlineable calls of their own into the function
 * being optimized, skipping the script's root function. recurseInline works depth first: it
 * inlines into every callee before returning to the caller, so bodies are spliced in their already
 * inlined form, and the inProgress set stops it from looping on call cycles. Each function is
 * re-analyzed before explodeInlineableCalls replaces each matched call with a block that holds
 * parameter variables and the renamed body, read through a comma node. Unless disabled, each call
 * is guarded by a root-level variable and falls back to the original call. InlineInfo scans the
 * whole root tree for functions by name, prototype assignments and the call sites it can match.
 */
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
import com.oracle.nashorn.ir.debug.PrintVisitor;
import com.oracle.nashorn.parser.Token;
import com.oracle.nashorn.parser.TokenType;
import com.oracle.nashorn.runtime.Invalidate;
import com.oracle.nashorn.runtime.Source;
import com.oracle.nashorn.runtime.options.Options;

import java.io.File;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Optimization pass for inlining function nodes
 * @see {@link InlineInfo} for conditions required for inlining to be valid
 */
public class Inline implements Transform<FunctionNode> {
    /**
     * Supplies the compiler's unique-name generator and receives revert assumptions.
     */
    private final Optimizer optimizer;
    /**
     * Script-level function; it is never inlined into, it is scanned for candidates, and guard
     * variables are prepended to it.
     */
    private final FunctionNode root;
    /**
     * Functions whose recurseInline call is still running; shared across the recursion so that a
     * callee met again inside its own subtree is skipped.
     */
    private final Set<FunctionNode> inProgress = new HashSet<>();

    /**
     * Largest number of top-level statements a candidate may have: 10 statements passes, 11 is
     * rejected.
     */
    private static final int INLINE_THRESHOLD = 10;
    /**
     * Guards are generated unless the nashorn.inline.skipguards property is set.
     */
    private static final boolean GENERATE_GUARDS = !Options.getBooleanProperty("nashorn.inline.skipguards");
    /**
     * When set, apply keeps a pre-inlining copy and registers one assumption per absorbed
     * function.
     */
    private static final boolean REVERT_METHODS  = Options.getBooleanProperty("nashorn.inline.reverts");

    /**
     * Constructor
     *
     * @param optimizer the optimizer
     * @param functionNode the root function
     */
    public Inline(final Optimizer optimizer, final FunctionNode functionNode) {
        this.optimizer = optimizer;
        this.root = functionNode;
    }

    /**
     * We only apply this pass to functions that are not lowered
     * @param functionNode candidate
     * @return true if and only if not lowered
     */
    @Override
    public boolean appliesTo(final FunctionNode functionNode) {
        return !functionNode.isLowered();
    }

    /**
     * Returns true only when at least one function was absorbed anywhere in the subtree, which
     * includes callees processed recursively.
     */
    @Override
    public boolean apply(final FunctionNode functionNode) throws OptimizerException {
        final Set<FunctionNode> allAbsorbed = new HashSet<>();

        Optimizer.info("");
        Optimizer.info("INLINE PROCESSING: " + fullName(functionNode));
        Optimizer.indent(1);

        if (functionNode == root) {
            /*
             * we currently don't allow inlining into runScript
             */
            Optimizer.info("Rejecting because we don't inline into runScript");
        } else {
            // The copy is taken before any inlining, so registerAssumption is handed the function
            // in its un-inlined form.
            FunctionNode revertNode = null;
            if (REVERT_METHODS) {
                revertNode = (FunctionNode)functionNode.copy();
            }
            allAbsorbed.addAll(recurseInline(functionNode));
            //register an assumption for every method that we absorbed
            if (REVERT_METHODS) {
                for (FunctionNode absorbed : allAbsorbed) {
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
        return !allAbsorbed.isEmpty();
    }

    /**
     * Callees are processed first, depth first, so each function is inlined into its callers in
     * its already inlined form. The result is every function absorbed anywhere in this subtree. A
     * call cycle between functions is cut off when a callee already being processed is met again.
     */
    private Collection<FunctionNode> recurseInline(final FunctionNode functionNode) {
        // Collects callees absorbed in this function and in all functions reached recursively from
        // it.
        Collection<FunctionNode> inlined = new HashSet<>();
        // This first analysis is used only for its list of called functions, which
        // findLocalCallNodesToInline fills even when analyze returns false.
        InlineInfo info = new InlineInfo(functionNode);

        /*
         * find all functions we call and recurse into each of them first
         */
        info.analyze();

        Optimizer.info("All called functions in " + functionNode + " " + info.getAllCalledFunctions());

        for (FunctionNode anyCall : info.getAllCalledFunctions()) {
            // add returns false when the callee is already on the current recursion path, for
            // example when a calls b and b calls a, so the second visit of a is skipped.
            if (!inProgress.add(anyCall)) {
                continue;
            }
            Optimizer.info("INLINE: Recursively calling inline on " + anyCall.getName());
            Optimizer.indent(1);
            Collection<FunctionNode> recurseInlined = recurseInline(anyCall);
            inlined.addAll(recurseInlined);
            Optimizer.indent(-1);
            Optimizer.info("INLINE: Done with " + anyCall.getName() + (recurseInlined.isEmpty() ? " UNMODIFIED!" : " " + new PrintVisitor(anyCall)));
            // Removed again after the recursion so a sibling call path may still process the same
            // callee.
            inProgress.remove(anyCall);
        }

        /*
         * install any inline guards we might need and finally explode
         * the inlining - have to analyze again after having inlined
         * recursively, to reflect new possible replacements
         * Note that any decisions on replacements made in the
         * analysis phase can be thrown out the window
         */

        info = new InlineInfo(functionNode);

        // A fresh InlineInfo is needed because its maps only grow, and the callees' bodies may
        // have changed during the recursion.
        if (!info.analyze()) {
            Optimizer.info("Nothing to do in " + functionNode.getName() + " analyzer reveals nothing");
            return inlined;
        }

        // Only logged; the candidates are recomputed by the next fresh analysis below.
        Collection<FunctionNode> fs = info.getAllInlineableFunctions();
        if (fs.isEmpty()) {
            Optimizer.info("There are no inline candates in " + functionNode.getName() + ". Aborting recursion");
        }

        info = new InlineInfo(functionNode);

        if (!info.analyze()) {
            return inlined;
        }

        // explodeInlineableCalls needs the call-to-callee map of an analysis made on the
        // function's current tree.
        inlined.addAll(explodeInlineableCalls(functionNode, info));
        // Run after the splice because inlining may have removed every call, or left guarded
        // fallback calls behind.
        updateCallsFlag(functionNode);

        return inlined;
    }

    /**
     * Clears the flag first, then sets it again for every CallNode still reachable, fallback calls
     * inside guards included.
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

        Optimizer.info(functionNode.hasCalls() ? "There are calls left in " + fullName(functionNode) + " " + formatCalls(calls) :  "There are no calls left in " + fullName(functionNode));
    }

    /**
     * One guard variable name per guessed callee name, shared by every call site on this Inline
     * instance.
     */
    private Map<String, String> guardNameMap = new HashMap<>();
    /**
     * Callee names whose guard variable has already been prepended to the root, so each guard is
     * declared only once.
     */
    private Set<String> declaredGuards = new HashSet<>();

    /**
     * The first request for a name reserves a compiler-unique name; later requests return the same
     * one.
     */
    private final String guardNameFor(final String name) {
        String guardName = guardNameMap.get(name);
        if (guardName == null) {
            guardName = optimizer.getCompiler().uniqueName("__inline_guard_" + name);
            guardNameMap.put(name, guardName);
        }
        return guardName;
    }

    /**
     * Rewrites every call that the analysis mapped to a callee and returns the callees it spliced
     * in; the rewriting happens on the post-visit, as the visitor returns the replacement node.
     */
    private Collection<FunctionNode> explodeInlineableCalls(final FunctionNode functionNode, final InlineInfo info) {
        final Set<FunctionNode> inlined = new HashSet<>();
        functionNode.accept(new NodeVisitor() {
            // Reserves a compiler-unique variable name and places it at the source position of the
            // given node.
            private IdentNode makeVar(final Node from, final String name) {
                final String uniqueName = optimizer.getCompiler().uniqueName(name);
                Optimizer.info("Reserving var " + name + "." + uniqueName);
                return new IdentNode(from.getSource(), from.getToken(), from.getFinish(), uniqueName);
            }

            @Override
            public Node visit(final CallNode callNode, final boolean onset) {

                // Works on the post-visit, so calls nested in the arguments have already been
                // rewritten.
                if (onset) {
                    return callNode;
                }

                // Calls already replaced, including the fallback call kept inside a guard, are
                // marked non-inlineable and are skipped here.
                if (!callNode.isInlineable()) {
                    return callNode;
                }

                final FunctionNode callee = info.getReplacementFor(callNode);

                if (callee == null) {
                    return callNode;
                }

                // A replacement exists only for calls whose guessed name matched a candidate, so
                // the same guess is expected to succeed here.
                final String name = info.guessName(callNode.getFunction());
                assert name != null;
                Optimizer.info(">>>>>>>>>>>>>>>>>>>>> Inlining " + callNode + " into " + info.getFunctionNode());
                inlined.add(callee);

                // Arguments and parameters are walked in step, so the nth argument maps to the nth
                // parameter.
                final Iterator<Node> callIter   = callNode.getArgs().iterator();
                final Iterator<IdentNode> paramIter = callee.getParameters().iterator();

                // Maps names used inside the callee (parameters, locals and "this") to the nodes
                // that replace them in the spliced copy.
                final Map<String, Node> replacements = new HashMap<>();

                final Source source = callNode.getSource();
                final long    token  = callNode.getToken();
                final int     finish = callNode.getFinish();

                /**
                 * Map "this" to the base of the access, e.g. Math for Math.foo()
                 */
                if (callNode.getFunction() instanceof AccessNode) {
                    final AccessNode accessNode = (AccessNode)callNode.getFunction();
                    // A call of the form a.f() maps "this" in the callee to a; a call on any other
                    // base is left untouched.
                    if (!(accessNode.getBase() instanceof IdentNode)) {
                        Optimizer.info("Bailing from inlining. The receiver is not an identifier");
                        return callNode;
                    }
                    replacements.put("this", (IdentNode)accessNode.getBase());
                }

                // Tells which parameters the callee assigns to, which decides whether an argument
                // can be substituted directly.
                final CodeInfo ci = CodeInfo.analyze(callee);

                // The new block is chained to the block and function that the visitor is currently
                // in, the caller's side of the call.
                final Block inlinedCode = new Block(source, token, finish, getCurrentBlock(), getCurrentFunctionNode());

                /*
                 * Arguments are reused directly if they are atoms the callee doesn't
                 * assign, otherwise we have to declare a new variable for them
                 */
                while (callIter.hasNext()) {

                    final Node arg = callIter.next();

                    // More arguments than parameters cannot be mapped, so the call is left
                    // untouched. Parameters left without an argument are declared undefined below.
                    if (!paramIter.hasNext()) {
                        Optimizer.info("Bailing from inlining. Calls and params don't match");
                        return callNode;
                    }

                    final IdentNode param = paramIter.next();

                    // An atom that is never reassigned can be copied into each use; for f(a, b)
                    // called as f(1, x + 1), a becomes the literal 1 while b gets its own variable
                    // holding x + 1.
                    if (arg.isAtom() && !ci.assigns(param)) {
                        Optimizer.info("Reusing " + arg + " instead of making up a parameter, as it is not assigned in " + callee.getName());
                        replacements.put(param.getName(), arg);
                    } else {
                        Optimizer.info("Need to declare inline param for " + arg);

                        // The argument is copied into the declaration so the original call node
                        // keeps its own arguments for the guarded fallback.
                        final IdentNode inlineParam = makeVar(callNode, "inline_param");
                        inlinedCode.addStatement(new VarNode(source, token, finish, inlineParam, arg.copy()));
                        replacements.put(param.getName(), inlineParam);
                    }
                }

                // Parameters without an argument are declared as fresh variables set to undefined,
                // matching a short call in JavaScript.
                while (paramIter.hasNext()) {
                    final IdentNode param = paramIter.next();
                    final IdentNode inlineParam = makeVar(callNode, "inline_param");
                    inlinedCode.addStatement(new VarNode(source, token, finish, inlineParam, LiteralNode.newInstance(source, token, finish, ScriptRuntimeObjects.UNDEFINED)));
                    replacements.put(param.getName(), inlineParam);
                }

                /**
                 * Return addition statements, as well as a value node for the actual return
                 * structure.
                 */
                final Wrapper<IdentNode> returnVar = new Wrapper<>();
                // Collects the expression of every return met in the callee copy, so multiple or
                // early returns can be detected after the splice.
                final LinkedList<Node> returnNodes = new LinkedList<>();

                /*
                 * Clone and splice the called functionNode. we need to clone, as we might
                 * end up inlining the same function repeatedly, and it is also modified
                 */
                for (Node s : callee.getStatements()) {
                    /*
                     * We disregard line numbers for inline functions
                     * or they would appear as massive duplicates in debugging
                     */
                    if (s instanceof LineNumberNode) {
                        continue;
                    }
                    inlinedCode.addStatement((Node)(s.copy().accept(new NodeVisitor() {
                        @Override
                        public Node visit(final ReturnNode returnNode, final boolean onset) {
                            if (onset) {
                                return returnNode;
                            }
                            // The result variable is created lazily on the first return, so a
                            // callee without returns yields undefined instead.
                            if (returnVar.get() == null) {
                                final IdentNode ret = makeVar(returnNode, "inline_ret");
                                returnVar.set(ret);
                            }

                            assert returnVar.get() != null;

                            // The return is turned into a declaration of the shared result
                            // variable; its expression has already had its names replaced, as this
                            // runs on the post-visit.
                            final VarNode subst = new VarNode(returnNode.getSource(), returnNode.getToken(), returnNode.getFinish(), new IdentNode(returnVar.get()), returnNode.getExpression());

                            returnNodes.add(returnNode.getExpression());

                            return subst;
                        }

                        // AccessNode.accept never visits the property name, so it is not renamed.
                        // The base is still visited, so a parameter or local used as a base gets
                        // its replacement.
                        @Override
                        public Node visit(final AccessNode accessNode, final boolean onset) {
                            /*
                             * don't visit children to various accessnodes, e.g. "window" won't be
                             * renamed
                             */
                            return accessNode;
                        }

                        @Override
                        public Node visit(final VarNode varNode, final boolean onset) {
                            if (onset) {
                                return varNode;
                            }

                            // A callee local gets a compiler-unique name so it cannot clash with
                            // the caller's variables or with another inlined copy.
                            final String name = optimizer.getCompiler().uniqueName(varNode.getName().getName());
                            final IdentNode renamed = new IdentNode(varNode.getSource(), varNode.getToken(), varNode.getFinish(), name);
                            replacements.put(varNode.getName().getName(), renamed);

                            return new VarNode(varNode.getSource(), varNode.getToken(), varNode.getFinish(), renamed, varNode.getInit());
                        }

                        @Override
                        public Node visit(final IdentNode identNode, final boolean onset) {
                            if (onset) {
                                return identNode;
                            }
                            // Each use gets its own copy of the replacement, so a single argument
                            // node is never shared between several parents.
                            final Node name = replacements.get(identNode.getName());
                            if (name != null) {
                                return name.copy();
                            }
                            return identNode;
                        }
                    })));

                }

                // Several returns, or one that is not the last statement, cannot share one
                // temporary without losing the early exit, so the call is left untouched.
                if (returnNodes.size() > 1 || returnNodes.size() == 1 && !(Node.lastStatement(callee.getStatements()) instanceof ReturnNode)) {
                    Optimizer.info("Bailing from inlining. Callee has several returns or an early return");
                    return callNode;
                }

                // Value of the inlined expression when the callee never returns a value.
                Node undefinedNode = LiteralNode.newInstance(source, token, finish, ScriptRuntimeObjects.UNDEFINED);
                Node returnNode;
                if (returnVar.get() != null) {
                    returnNode = new IdentNode(returnVar.get());
                } else {
                    returnNode = undefinedNode;
                }

                Node comma;
                // A callee whose whole body was one return and whose arguments all needed no
                // variables collapses to its returned expression alone, with no block or
                // temporary.
                if (returnNodes.size() == 1 && inlinedCode.getStatements().size() == 1 && inlinedCode.getStatements().get(0) instanceof VarNode) {
                    comma = returnNodes.removeFirst();
                } else {
                    // Otherwise the block runs first and the comma node yields the result variable
                    // or undefined.
                    comma = new BinaryNode(source, Token.recast(token, TokenType.COMMARIGHT), inlinedCode, returnNode);
                }

                final List<Node> names = new ArrayList<>();
                names.add(LiteralNode.newInstance(source, token, finish, name));
                // Marked so the original call, which stays alive as the guard's fallback, is never
                // picked up for inlining again.
                callNode.setIsInlineable(false);

                // The guard name and callee name are registered with Invalidate, tying the guard
                // variable to that callee name.
                if (GENERATE_GUARDS) {
                    final String guardName = guardNameFor(name);
                    Invalidate.addInlineGuard(name, guardName);

                    final IdentNode guard = new IdentNode(source, token, finish, guardName);

                    // The guard is declared true once per callee name, as the first statement of
                    // the root, ahead of any guards added before it.
                    if (!declaredGuards.contains(name)) {
                        final List<Node> statements = new ArrayList<>();
                        statements.add(new VarNode(source, token, finish, guard, LiteralNode.newInstance(source, token, finish, true)));
                        statements.addAll(root.getStatements());
                        root.setStatements(statements);

                        declaredGuards.add(name);
                    }

                    // Evaluates the inlined code while the guard is true and falls back to the
                    // original call otherwise.
                    return new TernaryNode(source, token,  new IdentNode(guard), comma, callNode);
                }

                return comma;
            }
        });

        // Run once after the whole traversal, after every spliced block has been put in place.
        functionNode.fixBlockChain(functionNode);

        return inlined;
    }


    /**
     * Lists the call targets separated by spaces, for example "[foo bar]"; an empty set gives
     * "[]".
     */
    private static final String formatCalls(final Set<CallNode> set) {
        String calls = "[";
        for (CallNode c : set) {
            calls += c.getFunction() + " ";
        }
        return calls.trim() + "]";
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
     * Mutable holder that lets the anonymous return visitor set the result variable, since
     * captured locals must be effectively final.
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
     * Scans the whole root for candidates and prototype assignments, but collects call sites only
     * inside one function; each instance is meant to run analyze once.
     */
    private class InlineInfo {
        /** all functions in the tree by name */
        private final Map<String, FunctionNode> functionForName;

        /** all leaf and small enough functions by name */
        private final Map<String, FunctionNode> inlineableFunctionForName;

        /** all functions called from the node being processed */
        private final Set<FunctionNode> allCalledFunctions;

        /** All call node -> function node to be inlined links in this tree */
        private final Map<CallNode, FunctionNode> calledFunctionsToInline;

        /** map of prototype assignments */
        private final Map<IdentNode, Map<IdentNode, IdentNode>> protoAssigns;

        /** function node being processed */
        private final FunctionNode node;


        InlineInfo(final FunctionNode node) {
            this.node = node;
            this.allCalledFunctions = new HashSet<>();
            this.calledFunctionsToInline = new HashMap<>();
            this.functionForName = new HashMap<>();
            this.inlineableFunctionForName = new HashMap<>();
            this.protoAssigns = new HashMap<>();
        }

        /**
         * May hold the same function several times, once per call site mapped to it.
         */
        Collection<FunctionNode> getAllInlineableFunctions() {
            return calledFunctionsToInline.values();
        }

        Collection<FunctionNode> getAllCalledFunctions() {
            return allCalledFunctions;
        }

        FunctionNode getReplacementFor(final CallNode callNode) {
            return calledFunctionsToInline.get(callNode);
        }

        FunctionNode getFunctionNode() {
            return node;
        }

        /**
         * The order matters: guessName needs protoAssigns, and the call scan looks names up in the
         * function maps. Each step runs even when an earlier one found nothing, so the
         * called-functions set is always filled.
         */
        final boolean analyze() {
            boolean hasInlinings = true;

            findProtoAssigns();

            if (!findGlobalInlineableFunctions()) {
                hasInlinings = false;
            }

            if (!findLocalCallNodesToInline()) {
                hasInlinings = false;
            }

            return hasInlinings;
        }

        /**
         * Finds all prototype assigns of identifiers in this tree, e.g. Foo.prototype.foo = bar;
         * They are filled in in order of nodes.
         */
        private final void findProtoAssigns() {
            // Scans the whole script, not only the function being processed, since prototype
            // methods may be assigned anywhere.
            root.accept(new NodeVisitor() {
                private void checkPrototypeAccess(final Node lhs, final Node rhs) {
                    if (!(lhs instanceof AccessNode)) {
                        return;
                    }

                    if (!(rhs instanceof IdentNode)) {
                        return;
                    }

                    // Only the shape Class.prototype.name = ident is recorded; the right side must
                    // be a plain identifier naming the function.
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
                                // A later assignment to the same property of the same class
                                // replaces the earlier entry.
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
                    // Runs on the post-visit, only for plain assignments, not compound ones.
                    if (binaryNode.tokenType() == TokenType.ASSIGN) {
                        checkPrototypeAccess(binaryNode.lhs(), binaryNode.rhs());
                    }
                    return binaryNode;
                }
            });
        }

        private final boolean findGlobalInlineableFunctions() {
            Optimizer.info("Traversing " + fullName(root) + " for candidates...");
            Optimizer.indent(1);

            // Every function in the script is recorded by name; when two share a name, the one
            // visited later wins in both maps.
            root.accept(new NodeVisitor() {

                @Override
                public Node visit(final FunctionNode functionNode, final boolean onset) {
                    if (!onset) {
                        return functionNode;
                    }
                    if (shouldInline(functionNode)) {
                        inlineableFunctionForName.put(functionNode.getName(), functionNode);
                    }
                    // Recorded whether or not it is a candidate, so non-inlineable callees still
                    // count as called functions for the recursion.
                    functionForName.put(functionNode.getName(), functionNode);
                    return functionNode;
                }

                /**
                 * Shall we generate a guard and inline this function?
                 *
                 * A function is a valid inlining if and only if:
                 *
                 * 1. It contains no inlineable calls
                 * 2. It has no more than a certain number of statements
                 *
                 * @param functionNode the FunctionNode to test for inlining potential
                 * @return true if inlining is cool
                 */
                private boolean shouldInline(final FunctionNode functionNode) {
                    //check calls
                    final Set<CallNode> calls = new HashSet<>();
                    // Only calls still marked inlineable count, so a function whose calls have all
                    // been inlined or turned into guarded fallbacks can become a candidate.
                    functionNode.accept(new NodeVisitor() {
                        @Override
                        public Node visit(final CallNode callNode, final boolean onset) {
                            if (!onset) {
                                if (callNode.isInlineable()) {
                                    calls.add(callNode);
                                }
                            }
                            return callNode;
                        }
                    });

                    // Rejecting any function that still has inlineable calls means spliced bodies
                    // never add new inlineable calls to the caller.
                    if (!calls.isEmpty()) {
                        Optimizer.finest("- rejecting '" + fullName(functionNode) + "' because it contains calls " + formatCalls(calls));
                        return false;
                    }

                    //check size
                    if (functionNode.getStatements().size() > INLINE_THRESHOLD) {
                        Optimizer.finest("- rejecting '" + fullName(functionNode) + "' because of too large: " + functionNode.getStatements().size());
                        return false;
                    }

                    Optimizer.finest("+ '" + fullName(functionNode) + "' is inline candidate - it has no calls or only inline guards we can do nothing about");
                    return true;
                }
            });

            Optimizer.info("Global inline candidates: " + inlineableFunctionForName.keySet());
            Optimizer.indent(-1);

            return !inlineableFunctionForName.isEmpty();
        }

        /**
         * Try to guess the name of a callee. Possible scenarios are of course unlimited.
         *
         * 1. a simple indentifier, e.g. "foo", needs no special treatment
         * 2. something.foo with a single prototype hit will also work
         * 3. otherwise null
         *
         * @param callee callee node from CallNode.getFunciton()
         * @return the name the callee is presumed to have
         */
        final String guessName(final Node callee) {
            // A plain identifier callee is taken by its own name, with no lookup.
            if (callee instanceof IdentNode) {
                return ((IdentNode)callee).getName();
            } else if (callee instanceof AccessNode) {
                final IdentNode property = ((AccessNode)callee).getProperty();
                IdentNode func = null;

                // Searches every class for the property; with Foo.prototype.bar = baz as the only
                // match, x.bar() is guessed as baz, but a second class with a bar makes the guess
                // null.
                for (Map<IdentNode, IdentNode> assigns : protoAssigns.values()) {
                    IdentNode assign = assigns.get(property);
                    if (assign != null) {
                        if (func == null) {
                            func = assign;
                        } else {
                            //duplicate
                            return null;
                        }
                    }
                }
                return func == null ? null : func.getName();
            }
            return null;
        }

        private boolean findLocalCallNodesToInline() {

            Optimizer.info("Traversing " + node + " for calls and inlineable calls ... ");

            node.accept(new NodeVisitor() {

                // Set on entering a new expression and cleared on entering any other unary or on
                // leaving any unary, so a call completed while it is set is treated as constructed
                // with new and never inlined.
                boolean inNew = false;

                @Override
                public Node visit(final UnaryNode unaryNode, final boolean onset) {
                    inNew = onset ? (unaryNode.tokenType() == TokenType.NEW) : false;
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

                    // May be null for callees that are neither identifiers nor uniquely matched
                    // prototype methods, in which case both lookups below find nothing.
                    String name = guessName(callNode.getFunction());

                    Optimizer.finest("Guessname for " + callNode + " = " + name);
                    // Any known callee is recorded for the recursion even when it is too large or
                    // still makes calls.
                    FunctionNode callee = functionForName.get(name);

                    if (callee != null) {
                        allCalledFunctions.add(callee);
                    } else {
                        Optimizer.finest("Could not found a reference to the functionNode for " + callNode);
                    }

                    // Only candidates from the global scan are mapped, so explodeInlineableCalls
                    // will try to rewrite just these call sites.
                    callee = inlineableFunctionForName.get(name);

                    if (callee != null) {
                        calledFunctionsToInline.put(callNode, callee);
                        return callNode;
                    }

                    Optimizer.finest("Found no valid callee code (leaf and short) for " + callNode);

                    return callNode;
                }
            });

            return !calledFunctionsToInline.isEmpty();
        }
    }
}
