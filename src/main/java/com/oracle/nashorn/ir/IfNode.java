package com.oracle.nashorn.ir;

import com.oracle.nashorn.runtime.Source;

import java.util.Map;

/**
 * An {@code if} statement.
 */
public class IfNode extends Node {
    /** Test. */
    private Node test;

    /** Block run if true. */
    private Block pass;

    /** Block run if false, or null. */
    private Block fail;

    /**
     * Constructor
     *
     * @param source source
     * @param token  token
     * @param finish end position
     * @param test   test
     * @param pass   block run if true
     * @param fail   block run if false, or null
     */
    public IfNode(final Source source, final long token, final int finish, final Node test, final Block pass, final Block fail) {
        super(source, token, finish);
        this.test = test;
        this.pass = pass;
        this.fail = fail;
    }

    @Override
    protected void copyChildren(final Map<Node, Node> copies) {
        // fail may be null; copying null yields null.
        test = copy(test, copies);
        pass = copy(pass, copies);
        fail = copy(fail, copies);
    }

    @Override
    public Node accept(final NodeVisitor visitor) {
        // A null result on entry skips the children and the leave call.
        if (visitor.visit(this, true) != null) {
            // Children are visited in evaluation order: test, then pass, then fail. Visitors must
            // return a Block for either branch, or the cast fails.
            test = test.accept(visitor);
            pass = (Block)pass.accept(visitor);
            // acceptChild, because there may be no else branch.
            fail = (Block)acceptChild(fail, visitor);
            return visitor.visit(this, false);
        }
        return this;
    }

    /** @return the test */
    public Node getTest() {
        return test;
    }

    /** @param test the test */
    public void setTest(final Node test) {
        this.test = test;
    }

    /** @return block run if true */
    public Block getPass() {
        return pass;
    }

    /** @return block run if false, or null */
    public Block getFail() {
        return fail;
    }
}
