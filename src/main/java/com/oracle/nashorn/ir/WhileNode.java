package com.oracle.nashorn.ir;

import com.oracle.nashorn.runtime.Source;

import java.util.Map;

import org.objectweb.asm.Label;

/**
 * A {@code while} loop; also the base of the other loops and the target of their breaks and
 * continues.
 */
public class WhileNode extends Node {
    /** Loop test, null for none. */
    private Node test;

    /** Loop body. */
    private Block body;

    /** Label after the loop. */
    private Label breakLabel;

    /** Label of the next iteration's test. */
    private Label continueLabel;

    /**
     * Constructor
     *
     * @param source source
     * @param token  token
     * @param finish end position
     * @param test   loop test, or null
     * @param body   loop body
     */
    public WhileNode(final Source source, final long token, final int finish, final Node test, final Block body) {
        super(source, token, finish);
        this.test          = test;
        this.body          = body;
        // Each loop owns its break and continue labels: break jumps past the loop, continue jumps
        // to the next test.
        this.breakLabel    = new Label();
        this.continueLabel = new Label();
    }

    @Override
    protected void copyChildren(final Map<Node, Node> copies) {
        test          = copy(test, copies);
        body          = copy(body, copies);
        // A copied loop gets new labels, so the copy's break and continue jumps land in the copy
        // and not in the original.
        breakLabel    = new Label();
        continueLabel = new Label();
    }

    @Override
    public Node accept(final NodeVisitor visitor) {
        if (visitor.visit(this, true) != null) {
            // The test is visited before the body and may be null, for a loop with no test.
            test = acceptChild(test, visitor);
            body = (Block)body.accept(visitor);
            return visitor.visit(this, false);
        }
        return this;
    }

    /**
     * A loop that tests before its first iteration may run its body zero times, so it does not
     * end the code after it.
     *
     * @return false
     */
    @Override
    public boolean isTerminal() {
        // False even when the body always returns or throws: with a false first test the body
        // never runs, so the code after the loop stays reachable.
        return false;
    }

    /** @return the test or null */
    public Node getTest() {
        return test;
    }

    /** @param test the test */
    public void setTest(final Node test) {
        this.test = test;
    }

    /** @return the body */
    public Block getBody() {
        return body;
    }

    /** @param body the body */
    protected void setBody(final Block body) {
        this.body = body;
    }

    /** @return label after the loop */
    public Label getBreakLabel() {
        return breakLabel;
    }

    /** @return label of the test */
    public Label getContinueLabel() {
        return continueLabel;
    }
}
