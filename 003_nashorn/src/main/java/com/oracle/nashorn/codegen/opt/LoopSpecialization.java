/*
 * Finds the for, while and do-while loops in a function, then looks at each loop whose test is a
 * comparison (less, less-or-equal, greater, greater-or-equal, equal, not-equal) and works out
 * whether exactly one operand is a literal and exactly one is an identifier; it changes no nodes
 * and returns false for every function.
 */
package com.oracle.nashorn.codegen.opt;

import com.oracle.nashorn.ir.BinaryNode;
import com.oracle.nashorn.ir.DoWhileNode;
import com.oracle.nashorn.ir.ForNode;
import com.oracle.nashorn.ir.FunctionNode;
import com.oracle.nashorn.ir.IdentNode;
import com.oracle.nashorn.ir.LiteralNode;
import com.oracle.nashorn.ir.Node;
import com.oracle.nashorn.ir.NodeVisitor;
import com.oracle.nashorn.ir.WhileNode;

import java.util.ArrayList;
import java.util.List;

public class LoopSpecialization implements Transform<FunctionNode> {
    final boolean invalid = false;
    final Optimizer optimizer;

    public LoopSpecialization(Optimizer optimizer) {
        this.optimizer = optimizer;
    }

    @Override
    public boolean apply(FunctionNode functionNode) throws OptimizerException {
        // The loops are collected during the traversal and examined only after it ends; ForNode
        // and DoWhileNode go into the same list, so both are WhileNode types.
        final List<WhileNode> loops = new ArrayList<>();

        functionNode.accept(new NodeVisitor() {
            @Override
            public Node visit(ForNode forNode, boolean onset) {
                // Each node is visited on entry and again on leave, so adding only on entry stores
                // each loop once.
                if (onset) loops.add(forNode);
                return forNode;
            }

            @Override
            public Node visit(WhileNode whileNode, boolean onset) {
                if (onset) loops.add(whileNode);
                return whileNode;
            }

            @Override
            public Node visit(DoWhileNode doWhileNode, boolean onset) {
                if (onset) loops.add(doWhileNode);
                return doWhileNode;
            }
        });

        for(WhileNode loop : loops) {
            Node test = loop.getTest();
            // A loop with no test, such as for(;;), is skipped.
            if(test == null) continue;
            switch(test.tokenType()) {
            case LT:
            case LE:
            case GT:
            case GE:
            case EQ:
            case NE:
                BinaryNode binaryNode = (BinaryNode)test;
                Node lhs = binaryNode.lhs();
                Node rhs = binaryNode.rhs();

                // XOR is true only when exactly one side is a literal: i < 10 gives true, while 1
                // < 2 and i < j give false.
                boolean literal = (lhs instanceof LiteralNode) ^ (rhs instanceof LiteralNode);
                boolean ident   = (lhs instanceof IdentNode) ^ (rhs instanceof IdentNode);
            default:
                continue;
            }

        }
        return false;
    }

    @Override
    public boolean appliesTo(FunctionNode functionNode) {
        // Only functions that are not yet lowered qualify, the same check Inline uses.
        return !functionNode.isLowered();
    }
}
