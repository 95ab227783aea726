package com.oracle.nashorn.ir;

import com.oracle.nashorn.runtime.Source;

/**
 * An empty statement.
 */
public class EmptyNode extends Node {
    /**
     * Constructor
     *
     * @param source source
     * @param token  token
     * @param finish end position
     */
    public EmptyNode(final Source source, final long token, final int finish) {
        super(source, token, finish);
    }

    @Override
    public Node accept(final NodeVisitor visitor) {
        // Nothing inside to visit, so the leaving visit comes straight after a non-null entering
        // visit.
        if (visitor.visit(this, true) != null) {
            return visitor.visit(this, false);
        }
        return this;
    }
}
