package com.oracle.nashorn.ir;

import com.oracle.nashorn.parser.Token;
import com.oracle.nashorn.runtime.Source;

import java.util.Map;

/**
 * A unary operation; the operator is the token type (including the synthetic CONVERT and
 * DISCARD, and NEW around a {@link CallNode}).
 */
public class UnaryNode extends Node {
    /** Operand. */
    private Node rhs;

    /**
     * Constructor. The node spans the operator and the operand.
     *
     * @param source source
     * @param token  operator token
     * @param rhs    operand
     */
    public UnaryNode(final Source source, final long token, final Node rhs) {
        // The span is the union of the operator token and the operand, since a postfix operator
        // follows its operand. For "x++" with x at 0–1 and "++" at 1–3, start = min(1, 0) = 0 and
        // finish = max(1 + 2, 1) = 3.
        super(source, token, rhs.getFinish());
        this.rhs = rhs;
        setStart(Math.min(Token.descPosition(token), rhs.getStart()));
        setFinish(Math.max(Token.descPosition(token) + Token.descLength(token), rhs.getFinish()));
    }

    @Override
    protected void copyChildren(final Map<Node, Node> copies) {
        rhs = copy(rhs, copies);
    }

    @Override
    public Node accept(final NodeVisitor visitor) {
        // A null result from the entry visit leaves the operand unvisited.
        if (visitor.visit(this, true) != null) {
            rhs = rhs.accept(visitor);
            return visitor.visit(this, false);
        }
        return this;
    }

    /** @return the operand */
    public Node rhs() {
        return rhs;
    }

    /** @param rhs the operand */
    public void setRHS(final Node rhs) {
        this.rhs = rhs;
    }
}
