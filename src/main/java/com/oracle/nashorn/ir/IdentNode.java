package com.oracle.nashorn.ir;

import com.oracle.nashorn.runtime.Source;

/**
 * An identifier. Two identifiers are equal if they have the same name.
 */
public class IdentNode extends Node {
    /** Name. */
    private final String name;

    /**
     * Constructor
     *
     * @param source source
     * @param token  token
     * @param finish end position
     * @param name   name
     */
    public IdentNode(final Source source, final long token, final int finish, final String name) {
        super(source, token, finish);
        this.name = name;
    }

    /**
     * Copy constructor: same name, position and symbol.
     *
     * @param identNode identifier to copy
     */
    public IdentNode(final IdentNode identNode) {
        super(identNode.getSource(), identNode.getToken(), identNode.getFinish());
        this.name = identNode.name;
        // The superclass constructor takes the start from the token, so copy the start as well,
        // since it may have been moved with setStart.
        setStart(identNode.getStart());
        // The symbol is shared with the original, not copied. Terminal flags, discard and resolved
        // are not carried over and start cleared.
        setSymbol(identNode.getSymbol());
    }

    @Override
    public Node accept(final NodeVisitor visitor) {
        // An identifier has no children. If the visitor returns null on entry, the leave call is
        // skipped and the node is kept.
        if (visitor.visit(this, true) != null) {
            return visitor.visit(this, false);
        }
        return this;
    }

    /** @return the name */
    public String getName() {
        return name;
    }

    /** @return true for a parameter */
    public boolean isParam() {
        // Before a symbol is assigned, an identifier is neither a parameter nor a variable.
        return getSymbol() != null && getSymbol().isParam();
    }

    /** @return true for a variable */
    public boolean isVar() {
        return getSymbol() != null && getSymbol().isVar();
    }

    @Override
    public boolean isThis() {
        // Decided by name alone, so any identifier spelled this counts, whatever its symbol.
        return "this".equals(name);
    }

    @Override
    public boolean isAtom() {
        return true;
    }

    @Override
    public boolean equals(final Object other) {
        // Equality ignores position and symbol, so identifiers of one name in different scopes are
        // equal. The name must not be null. Node.copy keys by identity, so distinct identifiers
        // still get distinct copies.
        return other instanceof IdentNode && name.equals(((IdentNode)other).name);
    }

    @Override
    public int hashCode() {
        // Hashes the name only, to stay consistent with equals.
        return name.hashCode();
    }
}
