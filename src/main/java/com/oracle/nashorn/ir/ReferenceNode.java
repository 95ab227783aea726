package com.oracle.nashorn.ir;

import com.oracle.nashorn.runtime.Source;

import java.util.Map;

/**
 * A reference to a function, e.g. a function expression; its value is a new function object.
 * The function itself is visited as a nested function of its parent, not through this node.
 */
public class ReferenceNode extends Node {
    /** Referenced object, a FunctionNode. */
    private Object reference;

    /**
     * Constructor
     *
     * @param source    source
     * @param token     token
     * @param finish    end position
     * @param reference referenced function
     */
    public ReferenceNode(final Source source, final long token, final int finish, final Object reference) {
        super(source, token, finish);
        this.reference = reference;
    }

    @Override
    protected void copyChildren(final Map<Node, Node> copies) {
        // The reference is typed Object, so only a Node goes through copyRef; any other object is
        // kept as is.
        if (reference instanceof Node) {
            reference = copyRef((Node)reference, copies);
        }
    }

    @Override
    public Node accept(final NodeVisitor visitor) {
        // Nothing is passed to the visitor between the two visits; the class comment says the
        // function is visited through its parent.
        if (visitor.visit(this, true) != null) {
            return visitor.visit(this, false);
        }
        return this;
    }

    /** @return referenced object */
    public Object getReference() {
        return reference;
    }
}
