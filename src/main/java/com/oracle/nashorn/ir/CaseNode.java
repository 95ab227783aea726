package com.oracle.nashorn.ir;

import com.oracle.nashorn.runtime.Source;

import java.util.Map;

import org.objectweb.asm.Label;

/**
 * A {@code case} of a switch; the default case has no test.
 */
public class CaseNode extends Node {
    /** Case value, null for default. */
    private Node test;

    /** Statements of the case. */
    private Block body;

    /** Label at the case's statements. */
    private Label entry;

    /**
     * Constructor
     *
     * @param source source
     * @param token  token
     * @param finish end position
     * @param test   case value, null for default
     * @param body   statements
     */
    public CaseNode(final Source source, final long token, final int finish, final Node test, final Block body) {
        super(source, token, finish);
        this.test  = test;
        this.body  = body;
        // Each case gets its own label, which a switch's dispatch can jump to.
        this.entry = new Label();
    }

    @Override
    protected void copyChildren(final Map<Node, Node> copies) {
        test  = copy(test, copies);
        body  = copy(body, copies);
        // A copy gets a fresh label: an ASM label marks one position in one method, so two cases
        // must not share one.
        entry = new Label();
    }

    @Override
    public Node accept(final NodeVisitor visitor) {
        if (visitor.visit(this, true) != null) {
            // acceptChild, not accept, because the default case has a null test.
            test = acceptChild(test, visitor);
            body = (Block)body.accept(visitor);
            return visitor.visit(this, false);
        }
        return this;
    }

    /** @return case value, null for default */
    public Node getTest() {
        return test;
    }

    /** @param test case value */
    public void setTest(final Node test) {
        this.test = test;
    }

    /** @return statements */
    public Block getBody() {
        return body;
    }

    /** @return label at the statements */
    public Label getEntry() {
        return entry;
    }
}
