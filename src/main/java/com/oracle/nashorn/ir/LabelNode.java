package com.oracle.nashorn.ir;

import com.oracle.nashorn.runtime.Source;

import java.util.Map;

/**
 * A labelled statement; its body is a block that breaks can target.
 */
public class LabelNode extends Node {
    /** Label name. */
    private IdentNode label;

    /** Labelled statements. */
    private Block body;

    /**
     * Constructor
     *
     * @param source source
     * @param token  token
     * @param finish end position
     * @param label  label name
     * @param body   labelled statements
     */
    public LabelNode(final Source source, final long token, final int finish, final IdentNode label, final Block body) {
        super(source, token, finish);
        this.label = label;
        this.body  = body;
    }

    @Override
    protected void copyChildren(final Map<Node, Node> copies) {
        // The label is copied too, so the copy holds its own identifier node.
        label = copy(label, copies);
        body  = copy(body, copies);
    }

    @Override
    public Node accept(final NodeVisitor visitor) {
        if (visitor.visit(this, true) != null) {
            // Only the body is visited; the label identifier is never passed to the visitor. The
            // replacement must be a Block, or the cast fails.
            body = (Block)body.accept(visitor);
            return visitor.visit(this, false);
        }
        return this;
    }

    /** @return label name */
    public IdentNode getLabel() {
        return label;
    }

    /** @return labelled statements */
    public Block getBody() {
        return body;
    }
}
