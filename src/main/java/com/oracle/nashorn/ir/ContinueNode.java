package com.oracle.nashorn.ir;

import com.oracle.nashorn.runtime.Source;

import java.util.Map;

/**
 * A {@code continue}: jumps to the next iteration of its target loop.
 */
public class ContinueNode extends Node {
    /** Target node. */
    private Node targetNode;

    /** Innermost try around the jump, or null. */
    private TryNode tryChain;

    /** Number of {@code with} scopes the jump leaves. */
    private final int scopeNestingLevel;

    /**
     * Constructor
     *
     * @param source            source
     * @param token             token
     * @param finish            end position
     * @param targetNode        target node
     * @param tryChain          innermost try around the jump, or null
     * @param scopeNestingLevel number of with scopes the jump leaves
     */
    public ContinueNode(final Source source, final long token, final int finish, final Node targetNode, final TryNode tryChain, final int scopeNestingLevel) {
        super(source, token, finish);
        this.targetNode        = targetNode;
        this.tryChain          = tryChain;
        this.scopeNestingLevel = scopeNestingLevel;
    }

    @Override
    protected void copyChildren(final Map<Node, Node> copies) {
        // Like break, the target loop is an enclosing node, not a child. It is remapped with
        // copyRef, and tryChain is kept as is.
        targetNode = copyRef(targetNode, copies);
    }

    @Override
    public Node accept(final NodeVisitor visitor) {
        // No children: a non-null entering visit is followed at once by the leaving visit.
        // Otherwise the node is returned unchanged.
        if (visitor.visit(this, true) != null) {
            return visitor.visit(this, false);
        }
        return this;
    }

    /** @return target node */
    public Node getTargetNode() {
        return targetNode;
    }

    /** @return innermost try around the jump, or null */
    public TryNode getTryChain() {
        return tryChain;
    }

    /** @return number of with scopes the jump leaves */
    public int getScopeNestingLevel() {
        return scopeNestingLevel;
    }
}
