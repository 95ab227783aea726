package com.oracle.nashorn.ir;

import com.oracle.nashorn.runtime.Source;

import java.util.Map;

/**
 * An indexed property access: {@code base[index]}.
 */
public class IndexNode extends BaseNode {
    /** Index expression. */
    private Node index;

    /**
     * Constructor
     *
     * @param source source
     * @param token  token
     * @param finish end position
     * @param base   base object
     * @param index  index expression
     */
    public IndexNode(final Source source, final long token, final int finish, final Node base, final Node index) {
        super(source, token, finish, base);
        this.index = index;
    }

    @Override
    protected void copyChildren(final Map<Node, Node> copies) {
        // The superclass copies the children it holds; the index is copied here.
        super.copyChildren(copies);
        index = copy(index, copies);
    }

    @Override
    public Node accept(final NodeVisitor visitor) {
        if (visitor.visit(this, true) != null) {
            // Base is visited before index, matching the order base[index] evaluates them. A
            // replacement for either is stored back in place.
            base  = base.accept(visitor);
            index = index.accept(visitor);
            return visitor.visit(this, false);
        }
        return this;
    }

    /** @return the index expression */
    public Node getIndex() {
        return index;
    }

    /** @param index the index expression */
    public void setIndex(final Node index) {
        this.index = index;
    }
}
