/*
 * Gathers every for, while and do-while loop in a function. It then walks each loop and records
 * assignments to a property access (stores), to a plain identifier (moves), identifiers taken
 * straight from a property access (aliases), and every property access met. Any call inside a loop
 * sets the instance's invalid flag. apply always returns false, reporting no change.
 */
package com.oracle.nashorn.codegen.opt;

import com.oracle.nashorn.ir.AccessNode;
import com.oracle.nashorn.ir.BinaryNode;
import com.oracle.nashorn.ir.CallNode;
import com.oracle.nashorn.ir.DoWhileNode;
import com.oracle.nashorn.ir.ForNode;
import com.oracle.nashorn.ir.FunctionNode;
import com.oracle.nashorn.ir.IdentNode;
import com.oracle.nashorn.ir.Node;
import com.oracle.nashorn.ir.NodeVisitor;
import com.oracle.nashorn.ir.WhileNode;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;

/**
 * when we have
 *
 * while (x = y.d) { .. loop that never mutates y anymore .. }
 *
 * then we can specialize y.d and assume it will continue to be
 * the same at the end of the loop.
 */
public class LoopSpecialization implements Transform<FunctionNode> {

    /**
     * Set by any call seen in any loop; nothing in this class resets it, so it stays set across
     * later apply calls on the same instance.
     */
    boolean invalid = false;

    Optimizer optimizer;

    public LoopSpecialization(final Optimizer optimizer) {
        this.optimizer = optimizer;
    }

    /**
     * Static, so it counts loops across all instances and all functions.
     */
    static int n = 0;

    @Override
    public boolean apply(final FunctionNode functionNode) throws OptimizerException {

        final List<WhileNode> loops = new ArrayList<>();
        // Loops are collected on entry, so an outer loop precedes the loops nested in it. Storing
        // for and do-while nodes in a List<WhileNode> requires them to be WhileNode subtypes.
        functionNode.accept(
            new NodeVisitor() {
                @Override
                public Node visit(final ForNode forNode, final boolean onset) {
                    if (onset) {
                        loops.add(forNode);
                    }
                    return forNode;
                }

                @Override
                public Node visit(final WhileNode whileNode, final boolean onset) {
                    if (onset) {
                        loops.add(whileNode);
                    }
                    return whileNode;
                }

                @Override
                public Node visit(final DoWhileNode doWhileNode, final boolean onset) {
                    if (onset) {
                        loops.add(doWhileNode);
                    }
                    return doWhileNode;
                }
            });

        for (final WhileNode loop : loops) {
            n++;
            // The identity maps key on the node object, so two accesses that look alike at
            // different places are tracked apart; aliases uses a HashMap keyed by equals.
            final IdentityHashMap<AccessNode, BinaryNode> stores = new IdentityHashMap<>();
            final IdentityHashMap<IdentNode, BinaryNode> moves = new IdentityHashMap<>();
            final Map<AccessNode, IdentNode> aliases = new HashMap<>();
            final List<AccessNode> accessesInLoop = new ArrayList<>();

            stores.clear();
            aliases.clear();

            loop.accept(new NodeVisitor() {

                @Override
                public Node visit(final CallNode callNode, final boolean onset) {
                    invalid = true;
                    return callNode;
                }

                @Override
                public Node visit(final AccessNode accessNode, final boolean onset) {
                    if (onset) {
                        return accessNode;
                    }

                    accessesInLoop.add(accessNode);

                    // The binary visitor records an assignment's target on entry, before the
                    // target itself is visited, so the target is already known as a store here and
                    // loses its alias.
                    final boolean isStore = stores.get(accessNode) != null;


                    if (isStore) {
                        aliases.remove(accessNode);
                    }

                    return accessNode;
                }
                @Override
                public Node visit(final BinaryNode binaryNode, final boolean onset) {
                    final Node lhs = binaryNode.lhs();
                    final Node rhs = binaryNode.rhs();
                    if (onset) {
                        // The token type is not checked, so any binary node with an access or an
                        // identifier on its left side is recorded.
                        if (lhs instanceof AccessNode) {
                            stores.put((AccessNode)lhs, binaryNode);
                        } else if (lhs instanceof IdentNode) {
                            moves.put((IdentNode)lhs, binaryNode);
                            if (rhs instanceof AccessNode) {
                                aliases.put((AccessNode)rhs, (IdentNode)lhs);
                            }
                        }

                        return binaryNode;
                    }

                    return binaryNode;
                }
            });
        }


        return false;
    }

    @Override
    public boolean appliesTo(final FunctionNode functionNode) {
        return !functionNode.isLowered();
    }
}
