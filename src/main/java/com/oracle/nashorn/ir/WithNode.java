package com.oracle.nashorn.ir;

import com.oracle.nashorn.runtime.Source;

import java.util.Map;

/**
 * A {@code with} statement.
 */
public class WithNode extends Node {
    /** Object whose properties become names. */
    private Node expression;

    /** Body. */
    private Block body;

    /**
     * Constructor
     *
     * @param source     source
     * @param token      token
     * @param finish     end position
     * @param expression scope object
     * @param body       body
     */
    public WithNode(final Source source, final long token, final int finish, final Node expression, final Block body) {
        super(source, token, finish);
        this.expression = expression;
        this.body       = body;
    }

    @Override
    protected void copyChildren(final Map<Node, Node> copies) {
        expression = copy(expression, copies);
        body       = copy(body, copies);
    }

    @Override
    public Node accept(final NodeVisitor visitor) {
        if (visitor.visit(this, true) != null) {
            // The scope object is visited before the body, the order in which it is evaluated.
            expression = expression.accept(visitor);
            // The visitor must return a Block for the body; any other node type makes this cast
            // throw.
            body       = (Block)body.accept(visitor);
            return visitor.visit(this, false);
        }
        return this;
    }

    /** @return scope object */
    public Node getExpression() {
        return expression;
    }

    /** @return body */
    public Block getBody() {
        return body;
    }
}
