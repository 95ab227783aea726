/*
 * Narrows numeric symbols of a lowered function to INT when an upper bound on their bit width,
 * derived from assignments, conversions and a few arithmetic and bitwise operators, is below 32.
 * One visitor pass reads the max-bit counts already on each operand's symbol, computes a bound for
 * the result, and hands it to setBits. Every symbol whose type was overridden is collected into a
 * set, and apply reports a change when that set is non-empty.
 */
package com.oracle.nashorn.codegen.opt;

import com.oracle.nashorn.codegen.types.Type;
import com.oracle.nashorn.ir.BinaryNode;
import com.oracle.nashorn.ir.FunctionNode;
import com.oracle.nashorn.ir.LiteralNode;
import com.oracle.nashorn.ir.Node;
import com.oracle.nashorn.ir.NodeVisitor;
import com.oracle.nashorn.ir.Symbol;
import com.oracle.nashorn.ir.UnaryNode;
import com.oracle.nashorn.ir.VarNode;

import java.util.Collection;
import java.util.HashSet;
import java.util.Set;

/**
 * Range analysis of all symbols
 */
public class Ranges implements Transform<FunctionNode> {
    public Ranges(final FunctionNode root) {
    }

    @Override
    public boolean apply(final FunctionNode node) throws OptimizerException {
        // A run that overrides no type returns false.
        return !computeMaxBits(node).isEmpty();
    }

    @Override
    public boolean appliesTo(final FunctionNode functionNode) {
        return functionNode.isLowered();
    }

    /*
     * Major bit set, 30 to 0, leaving 31 for sign
     */
    private final int msb(final int value) {
        // Returns the highest set bit's index plus one, so a mask of 0xFF gives 8; bit 31, the
        // sign, is not scanned. Zero and a value with only the sign bit set fall through to 32.
        for (int msb = 30; msb >= 0; msb--) {
            if ((1 << msb & value) != 0) {
                return msb + 1;
            }
        }
        return 32;
    }

    private final Collection<Symbol> computeMaxBits(final FunctionNode functionNode) {
        final Set<Symbol> modified = new HashSet<>();

        functionNode.accept(new NodeVisitor() {
            /*
             * Change the symbol to overrideType if it is a wider type than bits
             */
            private final boolean setBits(final Node dest, final int bits) {
                // The symbol's max-bit count is compared but never lowered here. Only the type
                // override is recorded, and only for number types with a bound under 32; a maxBits
                // of 40 and bits 9 overrides, while bits 32 only logs.
                final Symbol symbol = dest.getSymbol();
                if (symbol.getMaxBits() > bits) {
                    Optimizer.info("Narrowing bits for " + symbol + " of type " + symbol.getType() + " to " + bits + " (in node = " + dest +")");
                    if (Type.isNumberType(symbol.getType()) && bits < 32) {
                        symbol.setTypeOverride(Type.INT);
                        Optimizer.info("Overriding type with INT");
                        return true;
                    }
                }
                return false;
            }

            @Override
            public Node visit(final BinaryNode node, final boolean onset) {
                // Work is done only on the call where onset is false.
                if (onset) {
                    return node;
                }

                boolean changed = false;

                if (node.isAssignment()) {
                    // The right side's width bounds both the target and the assignment's own
                    // value.
                    final int bits = node.rhs().getSymbol().getMaxBits();

                    changed |= setBits(node.lhs(), bits);
                    changed |= setBits(node, bits);

                    if (changed) {
                        // The assignment node's symbol is recorded, even when the change was made
                        // on the left-hand target.
                        modified.add(node.getSymbol());
                    }
                    return node;
                } else {
                    int bits;

                    switch (node.tokenType()) {
                        case ADD:
                            // A sum needs at most one bit more than its wider operand, so 8 and 12
                            // bits give 13.
                            bits = 1 + Math.max(node.lhs().getSymbol().getMaxBits(), node.rhs().getSymbol().getMaxBits());
                            changed |= setBits(node, bits);
                            break;
                        case MUL:
                            // A product's width is at most the sum of the operand widths, so 8 and
                            // 12 bits give 20.
                            bits = node.lhs().getSymbol().getMaxBits() + node.rhs().getSymbol().getMaxBits();
                            changed |= setBits(node, bits);
                            break;
                        case SHR:
                            // Only a literal shift count is used; a count of 8 leaves 24 bits.
                            if (node.rhs() instanceof LiteralNode) {
                                bits = 32 - ((LiteralNode<?>) node.rhs()).getInt32();
                                changed |= setBits(node, bits);
                            }
                            break;
                        case BIT_AND:
                            // Only a literal mask on the right is used, and its highest bit bounds
                            // the result. A literal on the left, or any other operator, leaves the
                            // node alone.
                            if (node.rhs() instanceof LiteralNode) {
                                bits = msb(((LiteralNode<?>) node.rhs()).getInt32());
                                changed |= setBits(node, bits);
                            }
                            break;
                    }

                    if (changed) {
                        modified.add(node.getSymbol());
                    }

                    return node;
                }
            }

            @Override
            public Node visit(final UnaryNode node, final boolean onset) {
                if (onset) {
                    return node;
                }

                switch (node.tokenType()) {
                    case CONVERT:
                        // A conversion keeps the width of the operand it converts.
                        final boolean changed = setBits(node, node.rhs().getSymbol().getMaxBits());
                        if (changed) {
                            modified.add(node.getSymbol());
                        }
                        return node;
                    default:
                        return node;
                }
            }

            @Override
            public Node visit(final VarNode node, final boolean onset) {
                if (onset) {
                    return node;
                }

                if (node.isAssignment()) {
                    Optimizer.info("Looking at assign " + node);
                    // The initializer's width bounds both the declared name and the var node
                    // itself.
                    final int bit = node.getInit().getSymbol().getMaxBits();
                    Optimizer.info("Max bit for init =  " + bit + " " + node.getInit().getSymbol());

                    boolean changed = false;
                    changed |= setBits(node.getName(), bit);
                    changed |= setBits(node, bit);

                    if (changed) {
                        modified.add(node.getSymbol());
                    }
                }

                return node;
            }

        });

        // Holding symbols in a set makes a symbol changed at several nodes count once.
        return modified;
    }
}
