/*
 * Finds every for, while and do-while loop in a function with one pre-order walk, then walks each
 * loop on its own with new maps. Binary nodes are handled on their onset, before their operands
 * are visited, so a left-hand access node is already in stores when its own postorder visit checks
 * for it and takes it out of aliases. All maps are dropped after each loop and the function's tree
 * is left as it was.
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

/*
 * Experimental loop specialization: collects the loops of a function and, for each
 * loop, records stores to property accesses, moves to identifiers and aliases of
 * property accesses held in identifiers. A call inside a loop marks the transform
 * as invalid. No code is changed yet.
 */
public class LoopSpecialization implements Transform<FunctionNode> {

    /**
     * Set by any call node inside any loop, on both its onset and postorder visits. apply never
     * clears it, so once true it stays true for this instance.
     */
    boolean invalid = false;
    Optimizer optimizer;

    public LoopSpecialization(final Optimizer optimizer) {
        this.optimizer = optimizer;
    }

    /**
     * Static, so it is shared by every instance; it goes up by one for each loop scanned.
     */
    static int n = 0;

    @Override
    @SuppressWarnings("unused")
    public boolean apply(final FunctionNode functionNode) throws OptimizerException {
        // ForNode and DoWhileNode are added to a list of WhileNode, so both are WhileNode
        // subtypes. Pre-order means an outer loop comes before the loops nested in it.
        final List<WhileNode> loops = new ArrayList<>();

        functionNode.accept(new NodeVisitor() {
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

            // Identity maps, so only the exact node object counts. aliases is a HashMap and
            // matches keys through AccessNode's equals.
            final IdentityHashMap<AccessNode, BinaryNode> stores = new IdentityHashMap<>();
            final IdentityHashMap<IdentNode, BinaryNode> moves = new IdentityHashMap<>();
            final Map<AccessNode, IdentNode> aliases = new HashMap<>();
            final List<AccessNode> accessesInLoop = new ArrayList<>();

            stores.clear();
            aliases.clear();

            // The whole loop subtree is walked, nested loops included, so an inner loop's nodes
            // are scanned again for each loop around it.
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

                    // True only for an access that a binary node's onset already put in stores as
                    // its left operand.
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

                    //BinaryNode: !onset => postorder

                    if (onset) {
                        // Any binary node counts here, not just assignments, so a.b + 1 also
                        // records a.b as a store.
                        if (lhs instanceof AccessNode) {
                            stores.put((AccessNode)lhs, binaryNode);
                        } else if (lhs instanceof IdentNode) {
                            moves.put((IdentNode)lhs, binaryNode);

                            // For x = a.b this maps the access a.b to x.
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

        // Always false, so the optimizer sees no change.
        return false;
    }

    @Override
    public boolean isFinished() {
        return false;
    }

    /**
     * Only functions not yet lowered qualify, the opposite of RedundancyElimination.
     */
    @Override
    public boolean appliesTo(final FunctionNode functionNode) {
        //start working on lowered nodes perhaps, or do we perhaps do this at the scope level?
        //getelem setelem and their special cases
        //spoilpoint analysis
        //ranges
        return !functionNode.isLowered();
    }

}
