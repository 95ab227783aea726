/*
 * Walks a syntax tree once with a visitor and stores what it finds in a CodeInfo. analyze creates
 * an empty CodeInfo, has the tree accept an InfoCollector that fills it, and returns it; callers
 * then query it with hasSideEffects and assigns. The collector records only on the exit call of
 * each visit (onset false). It files each visited node under its runtime class and in a per-node
 * list, and it marks the targets of assignment, compound assignment and increment/decrement as
 * written. A side effect is reported when any call or throw node was filed, or when the queried
 * node was marked as written.
 */
package com.oracle.nashorn.codegen.opt;

import com.oracle.nashorn.ir.AccessNode;
import com.oracle.nashorn.ir.BinaryNode;
import com.oracle.nashorn.ir.Block;
import com.oracle.nashorn.ir.BreakNode;
import com.oracle.nashorn.ir.CallNode;
import com.oracle.nashorn.ir.CaseNode;
import com.oracle.nashorn.ir.CatchNode;
import com.oracle.nashorn.ir.ContinueNode;
import com.oracle.nashorn.ir.DoWhileNode;
import com.oracle.nashorn.ir.EmptyNode;
import com.oracle.nashorn.ir.ExecuteNode;
import com.oracle.nashorn.ir.ForNode;
import com.oracle.nashorn.ir.FunctionNode;
import com.oracle.nashorn.ir.IdentNode;
import com.oracle.nashorn.ir.IfNode;
import com.oracle.nashorn.ir.IndexNode;
import com.oracle.nashorn.ir.LabelNode;
import com.oracle.nashorn.ir.LineNumberNode;
import com.oracle.nashorn.ir.LiteralNode;
import com.oracle.nashorn.ir.Node;
import com.oracle.nashorn.ir.NodeOperatorVisitor;
import com.oracle.nashorn.ir.ObjectNode;
import com.oracle.nashorn.ir.PropertyNode;
import com.oracle.nashorn.ir.ReferenceNode;
import com.oracle.nashorn.ir.ReturnNode;
import com.oracle.nashorn.ir.RuntimeNode;
import com.oracle.nashorn.ir.SwitchNode;
import com.oracle.nashorn.ir.TernaryNode;
import com.oracle.nashorn.ir.ThrowNode;
import com.oracle.nashorn.ir.TryNode;
import com.oracle.nashorn.ir.UnaryNode;
import com.oracle.nashorn.ir.VarNode;
import com.oracle.nashorn.ir.WhileNode;
import com.oracle.nashorn.ir.WithNode;

import java.util.ArrayDeque;
import java.util.Deque;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * The constructor is private, so outside this class an instance comes only from analyze. Its
 * package-visible fields hold the results of one walk.
 */
final class CodeInfo {

    Set<Node> escapeNodes;
    /**
     * Nodes written by an operator: the left side of each binary assignment and the operand (rhs)
     * of each increment/decrement node, kept in first-seen order by the LinkedHashSet.
     */
    Set<Node> assignNodes;
    /**
     * Visited nodes grouped by the value of getClass(). A key is put here only together with a
     * node, so a key that is present maps to a non-empty set.
     */
    Map<Class<?>, Set<Node>> nodes;
    /**
     * One list per node, with an entry for each exit visit of a node equal to it under HashMap key
     * rules; visiting the same node twice, or two equal nodes, gives a list of length 2.
     */
    Map<Node, List<Node>> dups;

    /**
     * All four collections start empty, so a kind of node that never occurs simply has no entry.
     */
    private CodeInfo() {
        escapeNodes = new LinkedHashSet<>();
        assignNodes = new LinkedHashSet<>();
        nodes = new HashMap<>();
        dups = new HashMap<>();
    }

    /**
     * Node classes whose presence alone makes hasSideEffects() return true; they are matched
     * against nodes by exact class.
     */
    private static final Class<?>[] SIDE_EFFECTS = new Class<?>[] {
        CallNode.class,
        ThrowNode.class
    };

    /**
     * Combines the tree-wide check with a per-node one. For example, if no call or throw was seen
     * but node is the left side of an `x = 1` assignment, the first test is false, assigns(node)
     * is true, and the result is true.
     */
    public boolean hasSideEffects(final Node node) {
        return hasSideEffects() || assigns(node);
    }

    /**
     * Scans SIDE_EFFECTS in order and stops at the first class that has filed nodes; if the
     * analyzed tree contains no calls or throws, it returns false.
     */
    public boolean hasSideEffects() {
        for (final Class<?> c : SIDE_EFFECTS) {
            // A non-null entry is enough, because register creates a set only when it adds a node
            // to it.
            if (nodes.get(c) != null) {
                return true;
            }
        }
        return false;
    }

    /**
     * Membership follows the set's equals/hashCode; only nodes marked as written during analyze
     * count.
     */
    public boolean assigns(final Node node) {
        return assignNodes.contains(node);
    }

    /**
     * The given node is the root of the walk; the result reflects only the nodes the visitor
     * reaches from it.
     */
    public static CodeInfo analyze(final Node node) {
        final CodeInfo ci = new CodeInfo();
        // The tree's accept drives the traversal; the collector only reacts to the visit calls it
        // receives.
        node.accept(new InfoCollector(ci));
        return ci;
    }

    /**
     * Visitor that records into one CodeInfo. visit(Block) pushes on onset true and pops on onset
     * false, so onset true marks entry and false marks exit; every override returns the node it
     * was given.
     */
    private static class InfoCollector extends NodeOperatorVisitor {

        /**
         * The instance being filled, which is the same one analyze returns.
         */
        private CodeInfo ci;

        /**
         * Enclosing blocks, innermost on top: pushed on entry and popped on exit of each Block, so
         * the stack stays balanced as long as each entry has a matching exit.
         */
        private final Deque<Block> stack = new ArrayDeque<>();

        InfoCollector(final CodeInfo ci) {
            this.ci = ci;
        }

        /**
         * Does nothing on the entry call. On the exit call it adds node to the set for its class
         * and appends it to its dups list, creating either collection on first use. Example: after
         * exits of two distinct IdentNodes, nodes.get(IdentNode.class) holds both in exit order.
         */
        private final Node register(final Node node, final boolean onset) {
            // Skipping the entry call means each visit files a node once rather than twice.
            if (onset) {
                return node;
            }

            // Keyed by getClass(), so a subclass instance goes under its own class, not under a
            // superclass key.
            Set<Node> nodeSet  = ci.nodes.get(node.getClass());
            if (nodeSet == null) {
                nodeSet = new LinkedHashSet<>();
                ci.nodes.put(node.getClass(), nodeSet);
            }
            nodeSet.add(node);

            // Unlike the class set, this list keeps duplicates, so repeated visits of one node
            // accumulate.
            List<Node> nodeList = ci.dups.get(node);
            if (nodeList == null) {
                nodeList = new LinkedList<>();
                ci.dups.put(node, nodeList);
            }
            nodeList.add(node);

            return node;
        }

        /**
         * Used for increment/decrement: it files the node itself, then marks the operand returned
         * by rhs() as written.
         */
        private final Node assign(final UnaryNode node, final boolean onset) {
            if (onset) {
                return node;
            }

            // onset is already false here, so register takes its recording branch.
            register(node, onset);
            ci.assignNodes.add(node.rhs());
            return node;
        }

        /**
         * Shared by plain and compound assignments: it files the assignment node, then marks its
         * left side as written. For `a += b`, the node goes into nodes under its class and a goes
         * into assignNodes, so assigns(a) later returns true.
         */
        private final Node assign(final BinaryNode node, final boolean onset) {
            if (onset) {
                return node;
            }

            register(node, onset);
            ci.assignNodes.add(node.lhs());
            return node;
        }

        /**
         * Every ASSIGN* override from here through visitASSIGN_SUB routes to assign(BinaryNode); a
         * new compound operator needs the same delegation to count as a write.
         */
        @Override
        public Node visitASSIGN(final BinaryNode node, final boolean onset) {
            return assign(node, onset);
        }

        @Override
        public Node visitASSIGN_ADD(final BinaryNode node, final boolean onset) {
            return assign(node, onset);
        }

        @Override
        public Node visitASSIGN_BIT_AND(final BinaryNode node, final boolean onset) {
            return assign(node, onset);
        }

        @Override
        public Node visitASSIGN_BIT_OR(final BinaryNode node, final boolean onset) {
            return assign(node, onset);
        }

        @Override
        public Node visitASSIGN_BIT_XOR(final BinaryNode node, final boolean onset) {
            return assign(node, onset);
        }

        @Override
        public Node visitASSIGN_DIV(final BinaryNode node, final boolean onset) {
            return assign(node, onset);
        }

        @Override
        public Node visitASSIGN_MOD(final BinaryNode node, final boolean onset) {
            return assign(node, onset);
        }

        @Override
        public Node visitASSIGN_MUL(final BinaryNode node, final boolean onset) {
            return assign(node, onset);
        }

        @Override
        public Node visitASSIGN_SAR(final BinaryNode node, final boolean onset) {
            return assign(node, onset);
        }

        @Override
        public Node visitASSIGN_SHL(final BinaryNode node, final boolean onset) {
            return assign(node, onset);
        }

        @Override
        public Node visitASSIGN_SHR(final BinaryNode node, final boolean onset) {
            return assign(node, onset);
        }

        @Override
        public Node visitASSIGN_SUB(final BinaryNode node, final boolean onset) {
            return assign(node, onset);
        }

        /**
         * Ternaries are filed like any other node and mark nothing as written.
         */
        @Override
        public Node visit(final TernaryNode ternaryNode, final boolean onset) {
            return register(ternaryNode, onset);
        }

        /**
         * These unary operators are only filed, not marked as writes; of the unary handlers, only
         * visitDECINC goes through assign.
         */
        @Override
        public Node visitADD(final UnaryNode unaryNode, final boolean onset) {
            return register(unaryNode, onset);
        }

        @Override
        public Node visitBIT_NOT(final UnaryNode unaryNode, final boolean onset) {
            return register(unaryNode, onset);
        }

        @Override
        public Node visitCONVERT(final UnaryNode unaryNode, final boolean onset) {
            return register(unaryNode, onset);
        }

        /**
         * Routed to assign so the operand of ++ or -- counts as written; for `i++`, assigns(i)
         * becomes true.
         */
        @Override
        public Node visitDECINC(final UnaryNode unaryNode, final boolean onset) {
            return assign(unaryNode, onset);
        }

        @Override
        public Node visitDELETE(final UnaryNode unaryNode, final boolean onset) {
            return register(unaryNode, onset);
        }

        @Override
        public Node visitDISCARD(final UnaryNode unaryNode, final boolean onset) {
            return register(unaryNode, onset);
        }

        @Override
        public Node visitNEW(final UnaryNode unaryNode, final boolean onset) {
            return register(unaryNode, onset);
        }

        @Override
        public Node visitNOT(final UnaryNode unaryNode, final boolean onset) {
            return register(unaryNode, onset);
        }

        @Override
        public Node visitSUB(final UnaryNode unaryNode, final boolean onset) {
            return register(unaryNode, onset);
        }

        @Override
        public Node visitTYPEOF(final UnaryNode unaryNode, final boolean onset) {
            return register(unaryNode, onset);
        }

        @Override
        public Node visitVOID(final UnaryNode unaryNode, final boolean onset) {
            return register(unaryNode, onset);
        }

        /**
         * The non-assigning binary operators are filed by class only; none marks an operand as
         * written.
         */
        @Override
        public Node visitADD(final BinaryNode binaryNode, final boolean onset) {
            return register(binaryNode, onset);
        }

        @Override
        public Node visitAND(final BinaryNode binaryNode, final boolean onset) {
            return register(binaryNode, onset);
        }

        @Override
        public Node visitBIND(final BinaryNode binaryNode, final boolean onset) {
            return register(binaryNode, onset);
        }

        @Override
        public Node visitBIT_AND(final BinaryNode binaryNode, final boolean onset) {
            return register(binaryNode, onset);
        }

        @Override
        public Node visitBIT_OR(final BinaryNode binaryNode, final boolean onset) {
            return register(binaryNode, onset);
        }

        @Override
        public Node visitBIT_XOR(final BinaryNode binaryNode, final boolean onset) {
            return register(binaryNode, onset);
        }

        @Override
        public Node visitCOMMARIGHT(final BinaryNode binaryNode, final boolean onset) {
            return register(binaryNode, onset);
        }

        @Override
        public Node visitCOMMALEFT(final BinaryNode binaryNode, final boolean onset) {
            return register(binaryNode, onset);
        }

        @Override
        public Node visitDIV(final BinaryNode binaryNode, final boolean onset) {
            return register(binaryNode, onset);
        }

        @Override
        public Node visitEQ(final BinaryNode binaryNode, final boolean onset) {
            return register(binaryNode, onset);
        }

        @Override
        public Node visitEQ_STRICT(final BinaryNode binaryNode, final boolean onset) {
            return register(binaryNode, onset);
        }

        @Override
        public Node visitGE(final BinaryNode binaryNode, final boolean onset) {
            return register(binaryNode, onset);
        }

        @Override
        public Node visitGT(final BinaryNode binaryNode, final boolean onset) {
            return register(binaryNode, onset);
        }

        @Override
        public Node visitIN(final BinaryNode binaryNode, final boolean onset) {
            return register(binaryNode, onset);
        }

        @Override
        public Node visitINSTANCEOF(final BinaryNode binaryNode, final boolean onset) {
            return register(binaryNode, onset);
        }

        @Override
        public Node visitLE(final BinaryNode binaryNode, final boolean onset) {
            return register(binaryNode, onset);
        }

        @Override
        public Node visitLT(final BinaryNode binaryNode, final boolean onset) {
            return register(binaryNode, onset);
        }

        @Override
        public Node visitMOD(final BinaryNode binaryNode, final boolean onset) {
            return register(binaryNode, onset);
        }

        @Override
        public Node visitMUL(final BinaryNode binaryNode, final boolean onset) {
            return register(binaryNode, onset);
        }

        @Override
        public Node visitNE(final BinaryNode binaryNode, final boolean onset) {
            return register(binaryNode, onset);
        }

        @Override
        public Node visitNE_STRICT(final BinaryNode binaryNode, final boolean onset) {
            return register(binaryNode, onset);
        }

        @Override
        public Node visitOR(final BinaryNode binaryNode, final boolean onset) {
            return register(binaryNode, onset);
        }

        @Override
        public Node visitSAR(final BinaryNode binaryNode, final boolean onset) {
            return register(binaryNode, onset);
        }

        @Override
        public Node visitSHL(final BinaryNode binaryNode, final boolean onset) {
            return register(binaryNode, onset);
        }

        @Override
        public Node visitSHR(final BinaryNode binaryNode, final boolean onset) {
            return register(binaryNode, onset);
        }

        @Override
        public Node visitSUB(final BinaryNode binaryNode, final boolean onset) {
            return register(binaryNode, onset);
        }

        /**
         * A second handler for ternaries besides visit(TernaryNode); both only file the node.
         */
        @Override
        public Node visitTernary(final TernaryNode ternaryNode, final boolean onset) {
            return register(ternaryNode, onset);
        }

        @Override
        public Node visit(final AccessNode accessNode, final boolean onset) {
            return register(accessNode, onset);
        }

        /**
         * Blocks are the only nodes that do work on entry: they are pushed then, and on exit they
         * are filed before being popped.
         */
        @Override
        public Node visit(final Block block, final boolean onset) {
            if (onset) {
                stack.push(block);
            } else {
                register(block, onset);
                stack.pop();
            }
            return block;
        }

        @Override
        public Node visit(final BreakNode breakNode, final boolean onset) {
            return register(breakNode, onset);
        }

        /**
         * Any filed call makes hasSideEffects() true for the whole analysis, since CallNode is in
         * SIDE_EFFECTS.
         */
        @Override
        public Node visit(final CallNode callNode, final boolean onset) {
            return register(callNode, onset);
        }

        @Override
        public Node visit(final CaseNode caseNode, final boolean onset) {
            return register(caseNode, onset);
        }

        @Override
        public Node visit(final CatchNode catchNode, final boolean onset) {
            return register(catchNode, onset);
        }

        @Override
        public Node visit(final ContinueNode continueNode, final boolean onset) {
            return register(continueNode, onset);
        }

        @Override
        public Node visit(final DoWhileNode doWhileNode, final boolean onset) {
            return register(doWhileNode, onset);
        }

        @Override
        public Node visit(final EmptyNode emptyNode, final boolean onset) {
            return register(emptyNode, onset);
        }

        @Override
        public Node visit(final ExecuteNode executeNode, final boolean onset) {
            return register(executeNode, onset);
        }

        @Override
        public Node visit(final ForNode forNode, final boolean onset) {
            return register(forNode, onset);
        }

        /**
         * Nested functions are filed too, so a call or throw inside one also counts for
         * hasSideEffects() if the visitor descends into it.
         */
        @Override
        public Node visit(final FunctionNode functionNode, final boolean onset) {
            return register(functionNode, onset);
        }

        /**
         * Identifiers are filed here but not marked written; they enter assignNodes only as the
         * left side or operand of an assigning operator.
         */
        @Override
        public Node visit(final IdentNode identNode, final boolean onset) {
            return register(identNode, onset);
        }

        @Override
        public Node visit(final IfNode ifNode, final boolean onset) {
            return register(ifNode, onset);
        }

        @Override
        public Node visit(final IndexNode indexNode, final boolean onset) {
            return register(indexNode, onset);
        }

        @Override
        public Node visit(final LabelNode labeledNode, final boolean onset) {
            return register(labeledNode, onset);
        }

        @Override
        public Node visit(final LineNumberNode lineNumberNode, final boolean onset) {
            return register(lineNumberNode, onset);
        }

        @Override
        public Node visit(final LiteralNode literalNode, final boolean onset) {
            return register(literalNode, onset);
        }

        @Override
        public Node visit(final ObjectNode objectNode, final boolean onset) {
            return register(objectNode, onset);
        }

        @Override
        public Node visit(final PropertyNode propertyNode, final boolean onset) {
            return register(propertyNode, onset);
        }

        @Override
        public Node visit(final ReferenceNode referenceNode, final boolean onset) {
            return register(referenceNode, onset);
        }

        @Override
        public Node visit(final ReturnNode returnNode, final boolean onset) {
            return register(returnNode, onset);
        }

        @Override
        public Node visit(final RuntimeNode runtimeNode, final boolean onset) {
            return register(runtimeNode, onset);
        }

        @Override
        public Node visit(final SwitchNode switchNode, final boolean onset) {
            return register(switchNode, onset);
        }

        /**
         * Like calls, any filed throw makes hasSideEffects() true.
         */
        @Override
        public Node visit(final ThrowNode throwNode, final boolean onset) {
            return register(throwNode, onset);
        }

        @Override
        public Node visit(final TryNode tryNode, final boolean onset) {
            return register(tryNode, onset);
        }

        @Override
        public Node visit(final VarNode varNode, final boolean onset) {
            return register(varNode, onset);
        }

        @Override
        public Node visit(final WhileNode whileNode, final boolean onset) {
            return register(whileNode, onset);
        }

        /**
         * With statements are filed like other statements; the collector does not count them as
         * side effects.
         */
        @Override
        public Node visit(final WithNode withNode, final boolean onset) {
            return register(withNode, onset);
        }
    }
}
