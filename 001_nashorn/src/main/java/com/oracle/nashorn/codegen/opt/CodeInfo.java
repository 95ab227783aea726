/*
 * Summarizes an IR subtree so later code can ask whether it has side effects or writes to a given
 * node. analyze creates an empty CodeInfo and walks the tree with an InfoCollector, which records
 * each node when the walk leaves it. Each node goes into a per-class, insertion-ordered set and
 * into a list of all occurrences equal to it. Assignments, compound assignments,
 * increments/decrements and var declarations also go into an assignment set. The query methods
 * only read these collections, which the collector fills directly, so a CodeInfo is complete once
 * analyze returns.
 */
package com.oracle.nashorn.codegen.opt;

import com.oracle.nashorn.ir.AccessNode;
import com.oracle.nashorn.ir.Assignment;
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
import com.oracle.nashorn.ir.PhiNode;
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
 * This class keeps information about a nodes AST in a compact form
 */
final class CodeInfo {

    /**
     * Node classes whose presence alone counts as a side effect; hasSideEffects looks each one up
     * as an exact key in nodes, since register keys by getClass().
     */
    private static final Class<?>[] SIDE_EFFECTS = {
        CallNode.class,
        ThrowNode.class
    };

    /* assignment nodes, e.g. X = 17; */
    private final Set<Assignment<?>> assignNodes;

    /* all visited nodes per node class, in visiting order */
    private final Map<Class<? extends Node>, Set<Node>> nodes;

    /* all duplicates of each node */
    private final Map<Node, List<Node>> dups;

    /**
     * Private so that instances come only from analyze, where the collector fills the collections
     * before any query runs.
     */
    private CodeInfo() {
        // LinkedHashSet keeps assignments in the order their nodes were left, and a node
        // registered twice is stored once.
        this.assignNodes = new LinkedHashSet<>();
        this.nodes       = new HashMap<>();
        // Keys are compared with Node's equals and hashCode, so distinct but equal nodes share one
        // list.
        this.dups        = new HashMap<>();
    }

    /**
     * Does the analyzed sub tree have side effects, or does it assign to the given node?
     * @param node node to check for assignments
     * @return true if tree has side effects or assigns to node
     */
    public boolean hasSideEffects(final Node node) {
        // Either test alone makes the result true; for example, in "x = 1" with no call,
        // hasSideEffects(x) is still true because assigns(x) matches.
        return hasSideEffects() || assigns(node);
    }

    /**
     * Does the analyzed sub tree have side effects? We assume that has happened if
     * it contains a call or a throw
     * @return true if tree has side effects
     */
    public boolean hasSideEffects() {
        // A set is created in nodes only when a node of that class is registered, so a non-null
        // lookup means at least one call or throw was seen; for "f(a) + 1" the CallNode key exists
        // and the result is true.
        for (final Class<?> c : SIDE_EFFECTS) {
            if (nodes.get(c) != null) {
                return true;
            }
        }
        // No call or throw anywhere in the subtree: pure arithmetic or reads such as "a + b" end
        // here with false.
        return false;
    }

    /**
     * Returns true on the first recorded assignment whose destination equals node; an empty
     * assignment set, as for a subtree with no writes, always gives false.
     */
    public boolean assigns(final Node node) {
        for (final Assignment<?> a : assignNodes) {
            // equals is called on the destination, so node may be null here without a
            // NullPointerException, and equality rather than identity decides the match.
            if (a.getAssignmentDest().equals(node)) {
                return true;
            }
        }
        return false;
    }

    /**
     * The only way to build a CodeInfo; the visitor fills ci as a side effect of accept, and ci is
     * returned after the walk ends.
     */
    public static CodeInfo analyze(final Node node) {
        final CodeInfo ci = new CodeInfo();
        node.accept(new InfoCollector(ci));
        return ci;
    }

    /**
     * InfoCollector - Node visitor that collects visited nodes and assignments
     */
    private static class InfoCollector extends NodeOperatorVisitor {

        /** The analysis info */
        private final CodeInfo ci;

        /**
         * Holds the blocks enclosing the current point of the walk; visit(Block) pushes on entry
         * and pops on leave, so it is empty again after a complete walk.
         */
        private final Deque<Block> stack;

        /*
         * @param ci analysis information
         */
        InfoCollector(final CodeInfo ci) {
            // The collector writes into this shared CodeInfo's private fields, which it can reach
            // as a nested class.
            this.ci    = ci;
            this.stack = new ArrayDeque<>();
        }

        // nodes are recorded when they are left, not when they are entered
        private final Node register(final Node node, final boolean onset) {
            // On entry nothing is recorded and the node comes back unchanged, so children are
            // recorded before their parent and each per-class set ends up in post-order.
            if (onset) {
                return node;
            }

            // Keyed by the exact runtime class, so nodes of a subclass land in their own set, not
            // in the set of a superclass.
            Set<Node> nodeSet = ci.nodes.get(node.getClass());
            if (nodeSet == null) {
                nodeSet = new LinkedHashSet<>();
                ci.nodes.put(node.getClass(), nodeSet);
            }
            // A node equal to one already in the set is not added again; the set holds one entry
            // per distinct node.
            nodeSet.add(node);

            // Unlike the set, this list grows on every call, so a node that is equal to n others
            // in the tree ends with a list of n + 1 entries.
            List<Node> nodeList = ci.dups.get(node);
            if (nodeList == null) {
                nodeList = new LinkedList<>();
                ci.dups.put(node, nodeList);
            }
            nodeList.add(node);

            // The same node is returned, so the tree is left unchanged by the walk.
            return node;
        }

        /**
         * Shared by every assignment-like hook; it records the node like any other and also adds
         * it to assignNodes.
         */
        private final Node assign(final Assignment<?> node, final boolean onset) {
            if (onset) {
                // On entry this returns the node, like register, so its children are visited.
                return (Node)node;
            }
            // Registering first keeps assignments in the per-class sets and dups lists too, not
            // only in assignNodes.
            register((Node)node, onset);
            // Added on leave, after the right-hand side has been walked, so for "a = b = 1" the
            // inner "b = 1" precedes the outer assignment.
            ci.assignNodes.add(node);
            return (Node)node;
        }

        /**
         * Plain and compound assignment operators all route to assign, so "x += 1" counts as
         * writing x just as "x = 1" does.
         */
        @Override
        public Node visitASSIGN(BinaryNode node, boolean onset) {
            return assign(node, onset);
        }

        @Override
        public Node visitASSIGN_ADD(BinaryNode node, boolean onset) {
            return assign(node, onset);
        }

        @Override
        public Node visitASSIGN_BIT_AND(BinaryNode node, boolean onset) {
            return assign(node, onset);
        }

        @Override
        public Node visitASSIGN_BIT_OR(BinaryNode node, boolean onset) {
            return assign(node, onset);
        }

        @Override
        public Node visitASSIGN_BIT_XOR(BinaryNode node, boolean onset) {
            return assign(node, onset);
        }

        @Override
        public Node visitASSIGN_DIV(BinaryNode node, boolean onset) {
            return assign(node, onset);
        }

        @Override
        public Node visitASSIGN_MOD(BinaryNode node, boolean onset) {
            return assign(node, onset);
        }

        @Override
        public Node visitASSIGN_MUL(BinaryNode node, boolean onset) {
            return assign(node, onset);
        }

        @Override
        public Node visitASSIGN_SAR(BinaryNode node, boolean onset) {
            return assign(node, onset);
        }

        @Override
        public Node visitASSIGN_SHL(BinaryNode node, boolean onset) {
            return assign(node, onset);
        }

        @Override
        public Node visitASSIGN_SHR(BinaryNode node, boolean onset) {
            return assign(node, onset);
        }

        @Override
        public Node visitASSIGN_SUB(BinaryNode node, boolean onset) {
            return assign(node, onset);
        }

        /**
         * Ternary expressions are recorded but never treated as assignments, whatever their
         * branches contain; writes inside them are recorded by their own hooks.
         */
        @Override
        public Node visit(TernaryNode ternaryNode, boolean onset) {
            return register(ternaryNode, onset);
        }

        /**
         * Unary operators below only register, except DECINC, which writes its operand.
         */
        @Override
        public Node visitADD(UnaryNode unaryNode, boolean onset) {
            return register(unaryNode, onset);
        }

        @Override
        public Node visitBIT_NOT(UnaryNode unaryNode, boolean onset) {
            return register(unaryNode, onset);
        }

        @Override
        public Node visitCONVERT(UnaryNode unaryNode, boolean onset) {
            return register(unaryNode, onset);
        }

        /**
         * Increment and decrement go through assign, so "i++" makes assigns(i) true when i equals
         * the recorded destination.
         */
        @Override
        public Node visitDECINC(UnaryNode unaryNode, boolean onset) {
            return assign(unaryNode, onset);
        }

        @Override
        public Node visitDELETE(UnaryNode unaryNode, boolean onset) {
            return register(unaryNode, onset);
        }

        @Override
        public Node visitDISCARD(UnaryNode unaryNode, boolean onset) {
            return register(unaryNode, onset);
        }

        /**
         * new is recorded as a UnaryNode; it is not one of the SIDE_EFFECTS classes.
         */
        @Override
        public Node visitNEW(UnaryNode unaryNode, boolean onset) {
            return register(unaryNode, onset);
        }

        @Override
        public Node visitNOT(UnaryNode unaryNode, boolean onset) {
            return register(unaryNode, onset);
        }

        @Override
        public Node visitSUB(UnaryNode unaryNode, boolean onset) {
            return register(unaryNode, onset);
        }

        @Override
        public Node visitTYPEOF(UnaryNode unaryNode, boolean onset) {
            return register(unaryNode, onset);
        }

        @Override
        public Node visitVOID(UnaryNode unaryNode, boolean onset) {
            return register(unaryNode, onset);
        }

        /**
         * Binary operators that do not write only register; their operands are recorded by their
         * own hooks.
         */
        @Override
        public Node visitADD(BinaryNode binaryNode, boolean onset) {
            return register(binaryNode, onset);
        }

        @Override
        public Node visitAND(BinaryNode binaryNode, boolean onset) {
            return register(binaryNode, onset);
        }

        @Override
        public Node visitBIND(BinaryNode binaryNode, boolean onset) {
            return register(binaryNode, onset);
        }

        @Override
        public Node visitBIT_AND(BinaryNode binaryNode, boolean onset) {
            return register(binaryNode, onset);
        }

        @Override
        public Node visitBIT_OR(BinaryNode binaryNode, boolean onset) {
            return register(binaryNode, onset);
        }

        @Override
        public Node visitBIT_XOR(BinaryNode binaryNode, boolean onset) {
            return register(binaryNode, onset);
        }

        @Override
        public Node visitCOMMARIGHT(BinaryNode binaryNode, boolean onset) {
            return register(binaryNode, onset);
        }

        @Override
        public Node visitCOMMALEFT(BinaryNode binaryNode, boolean onset) {
            return register(binaryNode, onset);
        }

        @Override
        public Node visitDIV(BinaryNode binaryNode, boolean onset) {
            return register(binaryNode, onset);
        }

        @Override
        public Node visitEQ(BinaryNode binaryNode, boolean onset) {
            return register(binaryNode, onset);
        }

        @Override
        public Node visitEQ_STRICT(BinaryNode binaryNode, boolean onset) {
            return register(binaryNode, onset);
        }

        @Override
        public Node visitGE(BinaryNode binaryNode, boolean onset) {
            return register(binaryNode, onset);
        }

        @Override
        public Node visitGT(BinaryNode binaryNode, boolean onset) {
            return register(binaryNode, onset);
        }

        @Override
        public Node visitIN(BinaryNode binaryNode, boolean onset) {
            return register(binaryNode, onset);
        }

        @Override
        public Node visitINSTANCEOF(BinaryNode binaryNode, boolean onset) {
            return register(binaryNode, onset);
        }

        @Override
        public Node visitLE(BinaryNode binaryNode, boolean onset) {
            return register(binaryNode, onset);
        }

        @Override
        public Node visitLT(BinaryNode binaryNode, boolean onset) {
            return register(binaryNode, onset);
        }

        @Override
        public Node visitMOD(BinaryNode binaryNode, boolean onset) {
            return register(binaryNode, onset);
        }

        @Override
        public Node visitMUL(BinaryNode binaryNode, boolean onset) {
            return register(binaryNode, onset);
        }

        @Override
        public Node visitNE(BinaryNode binaryNode, boolean onset) {
            return register(binaryNode, onset);
        }

        @Override
        public Node visitNE_STRICT(BinaryNode binaryNode, boolean onset) {
            return register(binaryNode, onset);
        }

        @Override
        public Node visitOR(BinaryNode binaryNode, boolean onset) {
            return register(binaryNode, onset);
        }

        @Override
        public Node visitSAR(BinaryNode binaryNode, boolean onset) {
            return register(binaryNode, onset);
        }

        @Override
        public Node visitSHL(BinaryNode binaryNode, boolean onset) {
            return register(binaryNode, onset);
        }

        @Override
        public Node visitSHR(BinaryNode binaryNode, boolean onset) {
            return register(binaryNode, onset);
        }

        @Override
        public Node visitSUB(BinaryNode binaryNode, boolean onset) {
            return register(binaryNode, onset);
        }

        /**
         * Same bookkeeping as visit(TernaryNode): the node is recorded on leave under its class.
         */
        @Override
        public Node visitTernary(TernaryNode ternaryNode, boolean onset) {
            return register(ternaryNode, onset);
        }

        /**
         * Property access is recorded only; reading a property does not count as a side effect in
         * hasSideEffects.
         */
        @Override
        public Node visit(AccessNode accessNode, boolean onset) {
            return register(accessNode, onset);
        }

        /**
         * Blocks are the only nodes that also touch the stack, which is pushed on entry so the
         * block stays on top while its contents are walked.
         */
        @Override
        public Node visit(Block block, boolean onset) {
            if (onset) {
                stack.push(block);
            } else {
                // Registered before the pop, while the block is still on top of the stack.
                register(block, onset);
                stack.pop();
            }
            return block;
        }

        @Override
        public Node visit(BreakNode breakNode, boolean onset) {
            return register(breakNode, onset);
        }

        /**
         * Registering any CallNode creates the CallNode key that makes hasSideEffects() true.
         */
        @Override
        public Node visit(CallNode callNode, boolean onset) {
            return register(callNode, onset);
        }

        @Override
        public Node visit(CaseNode caseNode, boolean onset) {
            return register(caseNode, onset);
        }

        @Override
        public Node visit(CatchNode catchNode, boolean onset) {
            return register(catchNode, onset);
        }

        @Override
        public Node visit(ContinueNode continueNode, boolean onset) {
            return register(continueNode, onset);
        }

        @Override
        public Node visit(DoWhileNode doWhileNode, boolean onset) {
            return register(doWhileNode, onset);
        }

        @Override
        public Node visit(EmptyNode emptyNode, boolean onset) {
            return register(emptyNode, onset);
        }

        @Override
        public Node visit(ExecuteNode executeNode, boolean onset) {
            return register(executeNode, onset);
        }

        @Override
        public Node visit(ForNode forNode, boolean onset) {
            return register(forNode, onset);
        }

        /**
         * A function node is recorded like any other node under its class.
         */
        @Override
        public Node visit(FunctionNode functionNode, boolean onset) {
            return register(functionNode, onset);
        }

        /**
         * Identifiers are recorded wherever they occur, read or written; only assign decides
         * whether one was written.
         */
        @Override
        public Node visit(IdentNode identNode, boolean onset) {
            return register(identNode, onset);
        }

        @Override
        public Node visit(IfNode ifNode, boolean onset) {
            return register(ifNode, onset);
        }

        @Override
        public Node visit(IndexNode indexNode, boolean onset) {
            return register(indexNode, onset);
        }

        @Override
        public Node visit(LabelNode labeledNode, boolean onset) {
            return register(labeledNode, onset);
        }

        @Override
        public Node visit(LineNumberNode lineNumberNode, boolean onset) {
            return register(lineNumberNode, onset);
        }

        @Override
        public Node visit(LiteralNode literalNode, boolean onset) {
            return register(literalNode, onset);
        }

        @Override
        public Node visit(ObjectNode objectNode, boolean onset) {
            return register(objectNode, onset);
        }

        @Override
        public Node visit(PhiNode phiNode, boolean onset) {
            return register(phiNode, onset);
        }

        @Override
        public Node visit(PropertyNode propertyNode, boolean onset) {
            return register(propertyNode, onset);
        }

        @Override
        public Node visit(ReferenceNode referenceNode, boolean onset) {
            return register(referenceNode, onset);
        }

        @Override
        public Node visit(ReturnNode returnNode, boolean onset) {
            return register(returnNode, onset);
        }

        @Override
        public Node visit(RuntimeNode runtimeNode, boolean onset) {
            return register(runtimeNode, onset);
        }

        @Override
        public Node visit(SwitchNode switchNode, boolean onset) {
            return register(switchNode, onset);
        }

        /**
         * Registering a ThrowNode creates the second key that hasSideEffects() checks.
         */
        @Override
        public Node visit(ThrowNode throwNode, boolean onset) {
            return register(throwNode, onset);
        }

        @Override
        public Node visit(TryNode tryNode, boolean onset) {
            return register(tryNode, onset);
        }

        /**
         * A var declaration goes through assign, so its destination is checked by assigns, whether
         * or not the declaration has an initializer.
         */
        @Override
        public Node visit(VarNode varNode, boolean onset) {
            return assign(varNode, onset);
        }

        @Override
        public Node visit(WhileNode whileNode, boolean onset) {
            return register(whileNode, onset);
        }

        /**
         * with statements are recorded only; they are not among the SIDE_EFFECTS classes.
         */
        @Override
        public Node visit(WithNode withNode, boolean onset) {
            return register(withNode, onset);
        }
    }

}
