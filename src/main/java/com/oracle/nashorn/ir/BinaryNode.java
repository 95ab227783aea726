package com.oracle.nashorn.ir;

import com.oracle.nashorn.runtime.Source;

import java.util.Map;

/**
 * A binary operation or assignment; the operator is the token type.
 */
public class BinaryNode extends Node {
    /** Left operand. */
    private Node lhs;

    /** Right operand. */
    private Node rhs;

    /**
     * Constructor. The node spans both operands.
     *
     * @param source source
     * @param token  operator token
     * @param lhs    left operand
     * @param rhs    right operand
     */
    public BinaryNode(final Source source, final long token, final Node lhs, final Node rhs) {
        // The node spans from the start of lhs to the end of rhs: in "a + b" it runs from a to the
        // end of b. rhs must not be null.
        super(source, token, rhs.getFinish());
        this.lhs = lhs;
        this.rhs = rhs;
        setStart(lhs.getStart());
    }

    @Override
    protected void copyChildren(final Map<Node, Node> copies) {
        lhs = copy(lhs, copies);
        rhs = copy(rhs, copies);
    }

    @Override
    public Node accept(final NodeVisitor visitor) {
        if (visitor.visit(this, true) != null) {
            // lhs is visited before rhs, and each result is stored back, so visitors can replace
            // either operand.
            lhs = lhs.accept(visitor);
            rhs = rhs.accept(visitor);
            return visitor.visit(this, false);
        }
        return this;
    }

    /** @return left operand */
    public Node lhs() {
        return lhs;
    }

    /** @param lhs left operand */
    public void setLHS(final Node lhs) {
        this.lhs = lhs;
    }

    /** @return right operand */
    public Node rhs() {
        return rhs;
    }

    /** @param rhs right operand */
    public void setRHS(final Node rhs) {
        this.rhs = rhs;
    }
}
