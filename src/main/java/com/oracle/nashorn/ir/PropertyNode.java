package com.oracle.nashorn.ir;

import com.oracle.nashorn.runtime.Source;

import java.util.Map;

/**
 * A property of an object literal: {@code key: value}, or a getter and/or setter for the key.
 */
public class PropertyNode extends Node {
    /** Key: an IdentNode or a LiteralNode. */
    private Node key;

    /** Value, null for accessors. */
    private Node value;

    /** Getter function reference, or null. */
    private Node getter;

    /** Setter function reference, or null. */
    private Node setter;

    /**
     * Constructor
     *
     * @param source source
     * @param token  token
     * @param finish end position
     * @param key    key (IdentNode or LiteralNode)
     * @param value  value, null for accessors
     * @param getter getter reference or null
     * @param setter setter reference or null
     */
    public PropertyNode(final Source source, final long token, final int finish, final Node key, final Node value, final Node getter, final Node setter) {
        super(source, token, finish);
        this.key    = key;
        this.value  = value;
        this.getter = getter;
        this.setter = setter;
    }

    @Override
    protected void copyChildren(final Map<Node, Node> copies) {
        // The key is copied here even though accept never passes it to the visitor.
        key    = copy(key, copies);
        value  = copy(value, copies);
        getter = copy(getter, copies);
        setter = copy(setter, copies);
    }

    @Override
    public Node accept(final NodeVisitor visitor) {
        if (visitor.visit(this, true) != null) {
            // the key is a name, not a variable: it is not visited
            value  = acceptChild(value, visitor);
            getter = acceptChild(getter, visitor);
            setter = acceptChild(setter, visitor);
            return visitor.visit(this, false);
        }
        return this;
    }

    /** @return the key */
    public Node getKey() {
        return key;
    }

    /** @return the value, null for accessors */
    public Node getValue() {
        return value;
    }

    /** @return getter reference or null */
    public Node getGetter() {
        return getter;
    }

    /** @param getter getter reference */
    public void setGetter(final Node getter) {
        this.getter = getter;
    }

    /** @return setter reference or null */
    public Node getSetter() {
        return setter;
    }

    /** @param setter setter reference */
    public void setSetter(final Node setter) {
        this.setter = setter;
    }
}
