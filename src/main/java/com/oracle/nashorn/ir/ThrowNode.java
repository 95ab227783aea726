package com.oracle.nashorn.ir;

import com.oracle.nashorn.runtime.Source;

import java.util.Map;

/**
 * A {@code throw}. Control never passes beyond it.
 */
public class ThrowNode extends Node {
    /** Expression. */
    private Node expression;

    /** Innermost try around the statement, or null. */
    private TryNode tryChain;

    /**
     * Constructor
     *
     * @param source     source
     * @param token      token
     * @param finish     end position
     * @param expression expression
     * @param tryChain   innermost try around the statement, or null
     */
    public ThrowNode(final Source source, final long token, final int finish, final Node expression, final TryNode tryChain) {
        super(source, token, finish);
        this.expression = expression;
        this.tryChain   = tryChain;
        // A terminal node ends its block: control never reaches a statement placed after the
        // throw.
        setIsTerminal();
    }

    @Override
    protected void copyChildren(final Map<Node, Node> copies) {
        // Only the expression goes through the copy map; tryChain keeps the same TryNode reference
        // it had before the copy.
        expression = copy(expression, copies);
    }

    @Override
    public Node accept(final NodeVisitor visitor) {
        // The entry visit returning null skips the expression and the exit visit.
        if (visitor.visit(this, true) != null) {
            expression = acceptChild(expression, visitor);
            return visitor.visit(this, false);
        }
        return this;
    }

    /** @return the expression */
    public Node getExpression() {
        return expression;
    }

    /** @param expression the expression */
    public void setExpression(final Node expression) {
        this.expression = expression;
    }

    /** @return innermost try around the statement, or null */
    public TryNode getTryChain() {
        return tryChain;
    }
}
