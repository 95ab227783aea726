package com.oracle.nashorn.ir;

import com.oracle.nashorn.runtime.Source;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * An object literal; its elements are {@link PropertyNode}s.
 */
public class ObjectNode extends Node {
    /** Properties. */
    private List<Node> elements;

    /**
     * Constructor
     *
     * @param source   source
     * @param token    token
     * @param finish   end position
     * @param elements properties
     */
    public ObjectNode(final Source source, final long token, final int finish, final List<Node> elements) {
        super(source, token, finish);
        this.elements = elements;
    }

    @Override
    protected void copyChildren(final Map<Node, Node> copies) {
        // A new list is built rather than edited in place, so the list given to the constructor is
        // left unchanged.
        final List<Node> newElements = new ArrayList<>();
        for (final Node element : elements) {
            newElements.add(copy(element, copies));
        }
        elements = newElements;
    }

    @Override
    public Node accept(final NodeVisitor visitor) {
        // A null from the entering visit skips the elements and the leaving visit, and the node
        // itself is returned.
        if (visitor.visit(this, true) != null) {
            acceptList(elements, visitor);
            return visitor.visit(this, false);
        }
        return this;
    }

    /** @return the properties */
    public List<Node> getElements() {
        return elements;
    }
}
