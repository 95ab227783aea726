package com.oracle.nashorn.ir;

import com.oracle.nashorn.runtime.Source;

/**
 * Marks the source line of the statements that follow, for debug information.
 */
public class LineNumberNode extends Node {
    /** Line number. */
    private final int lineNumber;

    /**
     * Constructor
     *
     * @param source     source
     * @param token      token
     * @param finish     end position
     * @param lineNumber line number
     */
    public LineNumberNode(final Source source, final long token, final int finish, final int lineNumber) {
        super(source, token, finish);
        this.lineNumber = lineNumber;
    }

    @Override
    public Node accept(final NodeVisitor visitor) {
        // A marker has no children; visitors see it only on entry and leave. lastStatement skips
        // these markers when it looks for the final statement.
        if (visitor.visit(this, true) != null) {
            return visitor.visit(this, false);
        }
        return this;
    }

    /** @return line number */
    public int getLineNumber() {
        return lineNumber;
    }
}
