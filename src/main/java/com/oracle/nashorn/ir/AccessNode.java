package com.oracle.nashorn.ir;

import com.oracle.nashorn.runtime.Source;

import java.util.Map;

/**
 * A named property access: {@code base.property}.
 */
public class AccessNode extends BaseNode {
    /** Property name. */
    private IdentNode property;

    /**
     * Constructor
     *
     * @param source   source
     * @param token    token
     * @param finish   end position
     * @param base     base object
     * @param property property name
     */
    public AccessNode(final Source source, final long token, final int finish, final Node base, final IdentNode property) {
        super(source, token, finish, base);
        this.property = property;
    }

    @Override
    protected void copyChildren(final Map<Node, Node> copies) {
        super.copyChildren(copies);
        // The base is copied first by the super call, and then the property.
        property = copy(property, copies);
    }

    @Override
    public Node accept(final NodeVisitor visitor) {
        // A null result on entry skips the base and the leave call, and the node is kept
        // unchanged.
        if (visitor.visit(this, true) != null) {
            // the property is a name, not a variable: it is not visited
            base = base.accept(visitor);
            // The result of the leave call replaces this node in its parent.
            return visitor.visit(this, false);
        }
        return this;
    }

    /** @return the property name */
    public IdentNode getProperty() {
        return property;
    }
}
