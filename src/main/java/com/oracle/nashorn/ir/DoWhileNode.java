package com.oracle.nashorn.ir;

import com.oracle.nashorn.runtime.Source;

/**
 * A {@code do ... while} loop: the body runs before the first test.
 */
public class DoWhileNode extends WhileNode {
    /**
     * Constructor
     *
     * @param source source
     * @param token  token
     * @param finish end position
     * @param test   loop test (may be set later, once parsed)
     * @param body   loop body
     */
    public DoWhileNode(final Source source, final long token, final int finish, final Node test, final Block body) {
        super(source, token, finish, test, body);
    }

    @Override
    public Node accept(final NodeVisitor visitor) {
        if (visitor.visit(this, true) != null) {
            // The body is visited before the test, which matches execution: the body runs once
            // before the first test.
            setBody((Block)getBody().accept(visitor));
            setTest(acceptChild(getTest(), visitor));
            return visitor.visit(this, false);
        }
        return this;
    }

    /** @return true if the body, which always runs, is terminal */
    @Override
    public boolean isTerminal() {
        // The test is not consulted. The body runs at least once, so a terminal body makes the
        // whole loop terminal.
        return hasTerminalFlag();
    }
}
