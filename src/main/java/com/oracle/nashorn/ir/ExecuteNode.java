package com.oracle.nashorn.ir;

import com.oracle.nashorn.runtime.Source;

import java.util.Map;

/**
 * An expression statement.
 */
public class ExecuteNode extends Node {
    /** Expression. */
    private Node expression;

    /**
     * Constructor
     *
     * @param source     source
     * @param token      token
     * @param finish     end position
     * @param expression expression
     */
    public ExecuteNode(final Source source, final long token, final int finish, final Node expression) {
        super(source, token, finish);
        this.expression = expression;
    }

    @Override
    protected void copyChildren(final Map<Node, Node> copies) {
        expression = copy(expression, copies);
    }

    @Override
    public Node accept(final NodeVisitor visitor) {
        if (visitor.visit(this, true) != null) {
            // The visitor may return a different node for the expression. Storing the result back
            // makes such replacements take effect.
            expression = expression.accept(visitor);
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
        // Lets a pass replace the expression of the statement in place.
        this.expression = expression;
    }
}
