/*
 * Rewrites a function only when it has no eval, no with and no nested functions. A first pass
 * visits every assignment operator in postorder and keeps the single assignment made to each scope
 * identifier; any identifier assigned twice is dropped for good. A second pass keeps a stack of
 * the binary nodes it is inside. At the postorder visit of a kept assignment it wraps that
 * assignment so its value also goes into a new temp local, and from then on it replaces uses of
 * the identifier with that local. Uses visited before that point keep the scope variable.
 */
package com.oracle.nashorn.codegen.opt;

import com.oracle.nashorn.ir.BinaryNode;
import com.oracle.nashorn.ir.FunctionNode;
import com.oracle.nashorn.ir.IdentNode;
import com.oracle.nashorn.ir.Node;
import com.oracle.nashorn.ir.NodeOperatorVisitor;
import com.oracle.nashorn.ir.NodeVisitor;
import com.oracle.nashorn.ir.Symbol;
import com.oracle.nashorn.parser.Token;
import com.oracle.nashorn.parser.TokenType;
import com.oracle.nashorn.runtime.Source;

import java.util.ArrayDeque;
import java.util.Deque;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

/**
 * Stand alone redundancy elimination for scope variables that are defined
 * exactly once: the defining assignment is stored in a new local, and later
 * uses of the scope variable are replaced by that local.
 *
 * <pre>
 * TODO:
 *      currently only scope variables
 *      create access node element id key
 *      remove self dependencies x = x + y, theoretically
 * </pre>
 */
public class RedundancyElimination implements Transform<FunctionNode> {

    /** Has this transform finished yet? */
    private boolean finished;

    /** Number of transforms applied */
    private int nTransforms;

    /** Definitions of scope variables, keyed by their ident */
    private Map<IdentNode, BinaryNode> defs;

    /** Scope variables with more than one definition */
    private Set<IdentNode> invalids;

    /**
     * Constructor
     *
     * @param optimizer the optimizer to which this transform belongs
     */
    public RedundancyElimination(final Optimizer optimizer) {
        //nop
    }

    @Override
    public boolean apply(final FunctionNode functionNode) throws OptimizerException {
        // Reset on every call, so state from an earlier function cannot carry over.
        nTransforms = 0;
        defs        = new HashMap<>();
        invalids    = new HashSet<>();

        // eval and with can read or write a scope variable by name at run time, where no
        // assignment node shows it.
        if (functionNode.hasEval()) {
            return false;
        }

        if (functionNode.hasWith()) {
            return false;
        }

        // A nested function can read or assign the variable when it is called, outside this
        // function's order of statements. These early returns leave finished unchanged.
        if (!functionNode.getFunctions().isEmpty()) {
            return false;
        }

        defs = new HashMap<>();
        functionNode.accept(new NodeOperatorVisitor() {
            @Override public Node visitASSIGN(final BinaryNode binaryNode, final boolean onset) { return assign(binaryNode, onset); }
            @Override public Node visitASSIGN_ADD(final BinaryNode binaryNode, final boolean onset) { return assign(binaryNode, onset); }
            @Override public Node visitASSIGN_BIT_AND(final BinaryNode binaryNode, final boolean onset) { return assign(binaryNode, onset); }
            @Override public Node visitASSIGN_BIT_OR(final BinaryNode binaryNode, final boolean onset) { return assign(binaryNode, onset); }
            @Override public Node visitASSIGN_BIT_XOR(final BinaryNode binaryNode, final boolean onset) { return assign(binaryNode, onset); }
            @Override public Node visitASSIGN_DIV(final BinaryNode binaryNode, final boolean onset) { return assign(binaryNode, onset); }
            @Override public Node visitASSIGN_MOD(final BinaryNode binaryNode, final boolean onset) { return assign(binaryNode, onset); }
            @Override public Node visitASSIGN_MUL(final BinaryNode binaryNode, final boolean onset) { return assign(binaryNode, onset); }
            @Override public Node visitASSIGN_SAR(final BinaryNode binaryNode, final boolean onset) { return assign(binaryNode, onset); }
            @Override public Node visitASSIGN_SHL(final BinaryNode binaryNode, final boolean onset) { return assign(binaryNode, onset); }
            @Override public Node visitASSIGN_SHR(final BinaryNode binaryNode, final boolean onset) { return assign(binaryNode, onset); }
            @Override public Node visitASSIGN_SUB(final BinaryNode binaryNode, final boolean onset) { return assign(binaryNode, onset); }

            private Node assign(final BinaryNode binaryNode, final boolean onset) {
                if (onset) {
                    return binaryNode;
                }

                final Node lhs = binaryNode.lhs();
                final Node rhs = binaryNode.rhs();

                // Only prints and does not affect the result.
                if (rhs instanceof IdentNode && rhs.isScope()) {
                    System.err.println("RHS is scope " + rhs);
                }

                if (lhs instanceof IdentNode && lhs.isScope()) {
                    System.err.println("examining assign scope " + lhs);
                    //for now, reject uglier multiple assignment

                    if (invalids.contains(lhs)) {
                        System.err.println("Rejecting multiple defs for " + lhs);
                        return binaryNode;
                    }

                    // defs is a HashMap, so other IdentNode occurrences are matched through
                    // IdentNode's equals and hashCode.
                    final BinaryNode def = defs.get(lhs);
                    if (def == null) {
                        defs.put((IdentNode)lhs, binaryNode);
                    } else {
                        //multiple definitions are not supported
                        invalids.add((IdentNode)lhs);
                        defs.remove(lhs);
                    }
                }

                return binaryNode;
            }
        });

        final Map<IdentNode, IdentNode> localIdentities = new HashMap<>();

        functionNode.accept(new NodeVisitor() {
            Deque<BinaryNode> stack = new ArrayDeque<>();

            @Override
            public Node visit(final IdentNode identNode, final boolean onset) {
                if (onset) {
                    return identNode;
                }

                // Idents that were never kept give null. ArrayDeque.contains(null) is false, so
                // they go on to the lookup and are returned unchanged.
                final BinaryNode def = defs.get(identNode);

                // The kept assignment was pushed on its onset. Its own target and operands are
                // therefore still inside it here and are not replaced, so x = x + y keeps reading
                // the scope x.
                if (stack.contains(def)) {
                    System.err.println("Rejecting self modification");
                    return identNode;
                }

                // Filled only at the def's postorder visit, so only uses visited after it are
                // replaced.
                final IdentNode replacement = localIdentities.get(identNode);
                if (replacement != null) {
                    // Each use gets its own copy of the local ident node.
                    return new IdentNode(replacement);
                }

                return identNode;
            }

            @Override
            public Node visit(final BinaryNode binaryNode, final boolean onset) {
                if (onset) {
                    stack.push(binaryNode);
                    return binaryNode;
                }

                try {
                    // Scans all defs for each binary node and stops at the first one that is this
                    // exact node.
                    for (final IdentNode key : defs.keySet()) {
                        final BinaryNode value = defs.get(key);

                        if (value != binaryNode) {
                            continue;
                        }

                        /*
                         * x = y + z
                         * becomes
                         * _x = y + z
                         * x = _x
                         *
                         */
                        final Source source = value.getSource();
                        final long token  = value.getToken();
                        final int finish = value.getFinish();
                        final String uname = getCurrentFunctionNode().uniqueName("local");
                        final IdentNode localIdent = new IdentNode(source, token, finish, uname);

                        // The temp symbol is defined in the current block and takes the type of
                        // the original assignment.
                        getCurrentBlock().defineSymbol(uname, Symbol.IS_TEMP, localIdent).setType(binaryNode.getSymbol().getType());

                        localIdentities.put(key, localIdent);

                        // The original assignment becomes the right operand, giving local = (x = y
                        // + z). x is still assigned, and its value is also stored in the local.
                        final BinaryNode assignLocal = new BinaryNode(source, Token.recast(token, TokenType.ASSIGN), localIdent, value);
                        // The outer node takes over the discard flag. The inner assignment's value
                        // is now used by the outer one, so it must not be discarded.
                        assignLocal.setDiscard(value.shouldDiscard());
                        value.setDiscard(false);

                        // register a new temporary for the local assignment
                        getCurrentFunctionNode().newTemporary(value.getSymbol().getType(), assignLocal);

                        nTransforms++;

                        return assignLocal;
                    }
                } finally {
                    // Balances the push made on onset on every path, including the return of
                    // assignLocal.
                    stack.pop();
                }

                return binaryNode;
            }

        });

        // Set after any complete run, even when nothing was rewritten.
        finished = true;

        if (nTransforms > 0) {
            System.err.println("applied " + nTransforms + " transforms...");
        }

        return nTransforms > 0;
    }

    @Override
    public boolean isFinished() {
        return finished;
    }

    @Override
    public boolean appliesTo(final FunctionNode functionNode) {
        // Only lowered functions qualify, the opposite of Inline and LoopSpecialization.
        return functionNode.isLowered();
    }
}
