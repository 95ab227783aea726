package com.oracle.nashorn.ir;

import com.oracle.nashorn.runtime.Source;

import java.util.Map;

/**
 * A property access on a base object: {@code base.name} or {@code base[index]}.
 */
public abstract class BaseNode extends Node {
    /** Object whose property is accessed. */
    protected Node base;

    /**
     * Constructor
     *
     * @param source source
     * @param token  token
     * @param finish end position
     * @param base   base object
     */
    protected BaseNode(final Source source, final long token, final int finish, final Node base) {
        // The base may be replaced later by accept in subclasses, which is why the field is not
        // final.
        super(source, token, finish);
        this.base = base;
    }

    @Override
    protected void copyChildren(final Map<Node, Node> copies) {
        // The base is the only child here. Subclasses call this first and then copy their own
        // children.
        base = copy(base, copies);
    }

    /** @return the base object */
    public Node getBase() {
        return base;
    }
}
