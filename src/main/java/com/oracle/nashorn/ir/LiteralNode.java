package com.oracle.nashorn.ir;

import com.oracle.nashorn.parser.Lexer;
import com.oracle.nashorn.parser.TokenType;
import com.oracle.nashorn.runtime.Source;

import java.util.Map;

/**
 * A literal. The value is null, a Boolean, Integer, Long, Double or String, the undefined value,
 * a {@code Node[]} array literal (null elements are holes), a regular expression token, a wrapped
 * node, or nothing for a {@code this} token.
 *
 * @param <T> type of the value
 */
public class LiteralNode<T> extends Node {
    /** Value. */
    private T value;

    /**
     * Constructor for a literal without a value (null, or a {@code this} token).
     *
     * @param source source
     * @param token  token
     * @param finish end position
     */
    public LiteralNode(final Source source, final long token, final int finish) {
        this(source, token, finish, null);
    }

    /**
     * Constructor
     *
     * @param source source
     * @param token  token
     * @param finish end position
     * @param value  value
     */
    public LiteralNode(final Source source, final long token, final int finish, final T value) {
        super(source, token, finish);
        this.value = value;
    }

    /**
     * Make a literal of any value.
     *
     * @param source source
     * @param token  token
     * @param finish end position
     * @param value  value
     * @return the literal
     */
    public static LiteralNode<Object> newInstance(final Source source, final long token, final int finish, final Object value) {
        return new LiteralNode<>(source, token, finish, value);
    }

    @Override
    @SuppressWarnings("unchecked")
    protected void copyChildren(final Map<Node, Node> copies) {
        if (value instanceof Node) {
            value = (T)copy((Node)value, copies);
        } else if (value instanceof Node[]) {
            final Node[] array = ((Node[])value).clone();
            for (int i = 0; i < array.length; i++) {
                array[i] = copy(array[i], copies);
            }
            value = (T)array;
        }
    }

    @Override
    @SuppressWarnings("unchecked")
    public Node accept(final NodeVisitor visitor) {
        if (visitor.visit(this, true) != null) {
            if (value instanceof Node) {
                value = (T)((Node)value).accept(visitor);
            } else if (value instanceof Node[]) {
                final Node[] array = (Node[])value;
                for (int i = 0; i < array.length; i++) {
                    array[i] = acceptChild(array[i], visitor);
                }
            }
            return visitor.visit(this, false);
        }
        return this;
    }

    /** @return the value */
    public T getValue() {
        return value;
    }

    /** @return true for an array literal */
    public boolean isArray() {
        return value instanceof Node[];
    }

    /** @return true for an array literal without holes whose elements are all numeric, as in Lower */
    public boolean isNumericArray() {
        if (!(value instanceof Node[])) {
            return false;
        }
        final Node[] array = (Node[])value;
        if (array.length == 0) {
            return false;
        }
        for (final Node element : array) {
            if (element == null || !element.isNumeric()) {
                return false;
            }
        }
        return true;
    }

    @Override
    public boolean isConstant() {
        return !isTokenType(TokenType.THIS) && !(value instanceof Node) && !(value instanceof Node[]) && !(value instanceof Lexer.RegexToken);
    }

    @Override
    public boolean isThis() {
        return isTokenType(TokenType.THIS);
    }

    @Override
    public boolean isAtom() {
        return isConstant();
    }

    @Override
    public Object getObject() {
        return value;
    }

    /** @return value as an unsigned 32-bit integer */
    public long getUint32() {
        return getInt32() & 0xffff_ffffL;
    }

    /** @return value as a long */
    public long getLong() {
        return value instanceof Number && !(value instanceof Double) ? ((Number)value).longValue() : (long)getNumber();
    }

    @Override
    public String toString() {
        return String.valueOf(value);
    }
}
