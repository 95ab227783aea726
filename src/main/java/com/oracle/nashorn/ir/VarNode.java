package com.oracle.nashorn.ir;

import com.oracle.nashorn.runtime.Source;

import java.util.Map;

/**
 * A variable declaration {@code var name = init}; init may be null.
 */
public class VarNode extends Node {
    /** Variable name. */
    private IdentNode name;

    /** Initial value, or null. */
    private Node init;

    /**
     * Constructor
     *
     * @param source source
     * @param token  token
     * @param finish end position
     * @param name   variable name
     * @param init   initial value, or null
     */
    public VarNode(final Source source, final long token, final int finish, final IdentNode name, final Node init) {
        super(source, token, finish);
        this.name = name;
        this.init = init;
    }

    @Override
    protected void copyChildren(final Map<Node, Node> copies) {
        // init may be null for a declaration without a value; name is always present.
        name = copy(name, copies);
        init = copy(init, copies);
    }

    @Override
    public Node accept(final NodeVisitor visitor) {
        if (visitor.visit(this, true) != null) {
            // The name must come back from the visitor as an IdentNode; any other replacement
            // makes this cast throw ClassCastException.
            name = (IdentNode)name.accept(visitor);
            // init may be null, so it is visited through acceptChild rather than directly.
            init = acceptChild(init, visitor);
            return visitor.visit(this, false);
        }
        return this;
    }

    /** @return variable name */
    public IdentNode getName() {
        return name;
    }

    /** @return initial value, or null */
    public Node getInit() {
        return init;
    }

    /** @param init initial value */
    public void setInit(final Node init) {
        this.init = init;
    }
}
