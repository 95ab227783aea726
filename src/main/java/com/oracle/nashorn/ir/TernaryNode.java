package com.oracle.nashorn.ir;

import com.oracle.nashorn.runtime.Source;

import java.util.Map;

/**
 * A conditional expression {@code test ? a : b}.
 */
public class TernaryNode extends Node {
    /** Test. */
    private Node lhs;

    /** Value if true. */
    private Node rhs;

    /** Value if false. */
    private Node third;

    /**
     * Constructor. The node spans the test and both values.
     *
     * @param source source
     * @param token  token
     * @param lhs    test
     * @param rhs    value if true
     * @param third  value if false
     */
    public TernaryNode(final Source source, final long token, final Node lhs, final Node rhs, final Node third) {
        // The finish comes from the false value, which ends the expression; the start is moved
        // back to the test below, so the node spans all of "test ? a : b".
        super(source, token, third.getFinish());
        this.lhs   = lhs;
        this.rhs   = rhs;
        this.third = third;
        setStart(lhs.getStart());
    }

    @Override
    protected void copyChildren(final Map<Node, Node> copies) {
        lhs   = copy(lhs, copies);
        rhs   = copy(rhs, copies);
        third = copy(third, copies);
    }

    @Override
    public Node accept(final NodeVisitor visitor) {
        // If the entry visit returns null, the children are not walked, the exit visit is skipped
        // and the node comes back unchanged.
        if (visitor.visit(this, true) != null) {
            // The children are visited in source order (test, true value, false value), and each
            // result replaces its child, so a visitor can swap subtrees.
            lhs   = lhs.accept(visitor);
            rhs   = rhs.accept(visitor);
            third = third.accept(visitor);
            return visitor.visit(this, false);
        }
        return this;
    }

    /** @return the test */
    public Node lhs() {
        return lhs;
    }

    /** @param lhs the test */
    public void setLHS(final Node lhs) {
        this.lhs = lhs;
    }

    /** @return value if true */
    public Node rhs() {
        return rhs;
    }

    /** @param rhs value if true */
    public void setRHS(final Node rhs) {
        this.rhs = rhs;
    }

    /** @return value if false */
    public Node third() {
        return third;
    }

    /** @param third value if false */
    public void setThird(final Node third) {
        this.third = third;
    }
}
