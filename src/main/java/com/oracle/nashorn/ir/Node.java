package com.oracle.nashorn.ir;

import com.oracle.nashorn.ir.debug.PrintVisitor;
import com.oracle.nashorn.parser.Token;
import com.oracle.nashorn.parser.TokenType;
import com.oracle.nashorn.runtime.ScriptRuntime;
import com.oracle.nashorn.runtime.Source;

import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;

/**
 * Base class of every node of the intermediate representation. A node covers a span of its
 * source, keeps the token it was made from, and gets a symbol that holds its value once lowered.
 */
public abstract class Node implements Cloneable {
    /** Flag: control never passes beyond this node (return, throw). */
    public static final int IS_TERMINAL = 0x01;

    /** Flag: control can leave this node through a jump, so it is not terminal. */
    public static final int HAS_GOTO = 0x02;

    /** Source of the node. */
    private final Source source;

    /** Token descriptor, see {@link Token}. */
    private final long token;

    /** Start position in the source. */
    private int start;

    /** End position in the source. */
    private int finish;

    /** Symbol holding the node's value. */
    private Symbol symbol;

    /** Terminal flags. */
    private int flags;

    /** Is the value of the node thrown away? */
    private boolean discard;

    /** Has code been emitted for the node? */
    private boolean resolved;

    /**
     * Constructor
     *
     * @param source source of the node
     * @param token  token descriptor
     * @param finish end position
     */
    protected Node(final Source source, final long token, final int finish) {
        this.source = source;
        this.token  = token;
        // Start begins at the token's position and may be moved later with setStart; finish is
        // given separately.
        this.start  = Token.descPosition(token);
        this.finish = finish;
    }

    /**
     * Visit this node and its children. The visitor's result on leaving replaces the node.
     *
     * @param visitor the visitor
     * @return the node that replaces this node
     */
    public abstract Node accept(NodeVisitor visitor);

    /**
     * Visit a child node that may be null.
     *
     * @param child   the child or null
     * @param visitor the visitor
     * @return the replacement or null
     */
    protected static Node acceptChild(final Node child, final NodeVisitor visitor) {
        // Null children pass through, so optional parts need no check at the call site.
        return child == null ? null : child.accept(visitor);
    }

    /**
     * Visit a list of nodes, replacing each by the visitor's result.
     *
     * @param list    the nodes
     * @param visitor the visitor
     */
    protected static <T extends Node> void acceptList(final List<T> list, final NodeVisitor visitor) {
        // The list is updated in place and must support set. The cast is unchecked, so a visitor
        // returning something other than T is stored and fails only where the element is later
        // read as T.
        for (int i = 0; i < list.size(); i++) {
            @SuppressWarnings("unchecked")
            final T node = (T)list.get(i).accept(visitor);
            list.set(i, node);
        }
    }

    /**
     * Make a deep copy of this node. Jump targets inside the copied tree point into the copy,
     * others are shared; try chains are always shared, as lowering copies finally blocks from
     * the original tries.
     *
     * @return the copy
     */
    public Node copy() {
        // Keyed by identity. IdentNode equality compares names, so an equals-based map would give
        // distinct identifiers of one name the same copy.
        return copy(this, new IdentityHashMap<Node, Node>());
    }

    /**
     * Copy a node within one deep copy. A node met again yields its first copy.
     *
     * @param node   node to copy or null
     * @param copies originals mapped to their copies
     * @return the copy or null
     */
    @SuppressWarnings("unchecked")
    protected static <T extends Node> T copy(final T node, final Map<Node, Node> copies) {
        if (node == null) {
            return null;
        }
        // A node reached twice yields the same copy, so nodes shared in the original stay shared
        // in the copy.
        final Node existing = copies.get(node);
        if (existing != null) {
            return (T)existing;
        }
        final Node newNode;
        try {
            // Node is Cloneable, so clone cannot throw here. The clone is shallow: symbol, flags,
            // discard and positions are carried over, and children still point at the originals
            // until copyChildren.
            newNode = (Node)node.clone();
        } catch (final CloneNotSupportedException e) {
            throw new AssertionError(e);
        }
        // The copy needs its own code, so clear resolved; otherwise testResolved would report it
        // as already emitted.
        newNode.resolved = false;
        // Register before copying children, so a child that refers back to this node finds the new
        // copy instead of copying it again.
        copies.put(node, newNode);
        newNode.copyChildren(copies);
        return (T)newNode;
    }

    /**
     * Get the copy of a node referred to (not owned) by a copied node: its copy if the node lies
     * inside the copied tree, else the node itself.
     *
     * @param node   referred node or null
     * @param copies originals mapped to their copies
     * @return copy or the node
     */
    @SuppressWarnings("unchecked")
    protected static <T extends Node> T copyRef(final T node, final Map<Node, Node> copies) {
        // Only nodes already copied in this pass are found. A node copied later than its referrer,
        // or one outside the tree, stays the original.
        final Node copy = node == null ? null : copies.get(node);
        return copy == null ? node : (T)copy;
    }

    /**
     * Replace the children of a fresh shallow clone by copies.
     *
     * @param copies originals mapped to their copies
     */
    protected void copyChildren(final Map<Node, Node> copies) {
        // no children
    }

    /** @return the source */
    public Source getSource() {
        return source;
    }

    /** @return the token descriptor */
    public long getToken() {
        return token;
    }

    /** @return start position */
    public int getStart() {
        return start;
    }

    /** @param start start position */
    public void setStart(final int start) {
        this.start = start;
    }

    /** @return end position */
    public int getFinish() {
        return finish;
    }

    /** @param finish end position */
    public void setFinish(final int finish) {
        this.finish = finish;
    }

    /** @return position of the token in the source */
    public int position() {
        return Token.descPosition(token);
    }

    /** @return the token type */
    public TokenType tokenType() {
        return Token.descType(token);
    }

    /**
     * @param type token type
     * @return true if the node's token has that type
     */
    public boolean isTokenType(final TokenType type) {
        return tokenType() == type;
    }

    /** @return the symbol holding the value, or null */
    public Symbol getSymbol() {
        return symbol;
    }

    /** @param symbol the symbol holding the value */
    public void setSymbol(final Symbol symbol) {
        this.symbol = symbol;
    }

    /** @param needsSlot does the node's symbol need a local slot */
    public void setNeedsSlot(final boolean needsSlot) {
        // No-op until a symbol is assigned.
        if (symbol != null) {
            symbol.setNeedsSlot(needsSlot);
        }
    }

    /** @return true if the value is a number (double) */
    public boolean isNumber() {
        // These type tests all report false while the node has no symbol.
        return symbol != null && symbol.isNumber();
    }

    /** @return true if the value is numeric */
    public boolean isNumeric() {
        return symbol != null && symbol.isNumeric();
    }

    /** @return true if the value is an int */
    public boolean isInteger() {
        return symbol != null && symbol.isInteger();
    }

    /** @return true if the value is a long */
    public boolean isLong() {
        return symbol != null && symbol.isLong();
    }

    /** @return true if the value is a boolean */
    public boolean isBoolean() {
        return symbol != null && symbol.isBoolean();
    }

    /** @return true if the value is an object */
    public boolean isObject() {
        return symbol != null && symbol.isObject();
    }

    /** @return true if the value lives in a scope object */
    public boolean isScope() {
        return symbol != null && symbol.isScope();
    }

    /** @return true for a constant value literal */
    public boolean isConstant() {
        return false;
    }

    /** @return true if the node is {@code this} */
    public boolean isThis() {
        return false;
    }

    /** @return true if evaluating the node has no side effects and is cheap (names, constants) */
    public boolean isAtom() {
        return false;
    }

    /** @return constant value, null for non-literals */
    public Object getObject() {
        return null;
    }

    /** @return constant value as a number (ECMA ToNumber) */
    public double getNumber() {
        return ScriptRuntime.toNumber(getObject());
    }

    /** @return constant value as a 32-bit integer (ECMA ToInt32) */
    public int getInt32() {
        // ToInt32 wraps modulo 2^32: 4294967297 gives 1, 2147483648 gives -2147483648, and NaN
        // gives 0.
        return ScriptRuntime.toInt32(getNumber());
    }

    /** @return constant value as a boolean (ECMA ToBoolean) */
    public boolean getBoolean() {
        return ScriptRuntime.toBoolean(getObject());
    }

    /** @return true if the value is thrown away */
    public boolean shouldDiscard() {
        return discard;
    }

    /** @param discard is the value thrown away */
    public void setDiscard(final boolean discard) {
        this.discard = discard;
    }

    /**
     * Test whether code for this node was already emitted, and mark it emitted.
     *
     * @return true if the node was already emitted
     */
    public boolean testResolved() {
        // Test-and-set: the first call returns false and marks the node, and later calls return
        // true. Deep copies start unmarked.
        if (resolved) {
            return true;
        }
        resolved = true;
        return false;
    }

    /** @return IS_TERMINAL if the node is terminal, else 0 */
    public int getTerminalFlags() {
        // Only IS_TERMINAL is ever reported; HAS_GOTO is never returned.
        return isTerminal() ? IS_TERMINAL : 0;
    }

    /** @return true if the node is terminal */
    public boolean hasTerminalFlags() {
        return isTerminal();
    }

    /** @return true if control never passes beyond this node */
    public boolean isTerminal() {
        return hasTerminalFlag();
    }

    /** @return true if the terminal flag is set and no jump leaves the node */
    protected final boolean hasTerminalFlag() {
        // HAS_GOTO overrides IS_TERMINAL, so flags 0x03 are not terminal. Nothing clears either
        // flag, so once a jump is marked the node stays non-terminal.
        return (flags & IS_TERMINAL) != 0 && (flags & HAS_GOTO) == 0;
    }

    /** Mark the node terminal. */
    public void setIsTerminal() {
        flags |= IS_TERMINAL;
    }

    /** Mark the node as left through a jump. */
    public void setHasGoTo() {
        flags |= HAS_GOTO;
    }

    /** @param flags terminal flags to add */
    public void addFlags(final int flags) {
        // Flags are only ever added with OR, never removed.
        this.flags |= flags;
    }

    /**
     * Get the last statement of a list, skipping line number markers.
     *
     * @param statements statements
     * @return last statement or null
     */
    public static Node lastStatement(final List<Node> statements) {
        // Scans from the end. Returns null for an empty list or one holding only line number
        // markers.
        for (int i = statements.size() - 1; i >= 0; i--) {
            final Node node = statements.get(i);
            if (!(node instanceof LineNumberNode)) {
                return node;
            }
        }
        return null;
    }

    @Override
    public String toString() {
        // Prints the whole subtree through PrintVisitor, not just this node.
        return new PrintVisitor(this).toString();
    }
}
