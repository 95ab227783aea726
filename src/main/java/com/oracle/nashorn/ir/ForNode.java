package com.oracle.nashorn.ir;

import com.oracle.nashorn.runtime.Source;

import java.util.Map;

/**
 * A {@code for} loop. For {@code for (x in o)} and {@code for each (x in o)} the init is the
 * target {@code x} and modify is the object {@code o}.
 */
public class ForNode extends WhileNode {
    /** Flag: for ... in. */
    private static final int IS_FOR_IN = 1 << 0;

    /** Flag: for each ... in. */
    private static final int IS_FOR_EACH = 1 << 1;

    /** Initializer, or target of for-in. */
    private Node init;

    /** Update, or object of for-in. */
    private Node modify;

    /** Iterator of for-in. */
    private Symbol iterator;

    /** Flags. */
    private int forFlags;

    /**
     * Constructor
     *
     * @param source    source
     * @param token     token
     * @param finish    end position
     * @param init      initializer or for-in target, or null
     * @param test      test, or null
     * @param modify    update or for-in object, or null
     * @param body      body
     * @param isForIn   is this for-in
     * @param isForEach is this for-each
     */
    public ForNode(final Source source, final long token, final int finish, final Node init, final Node test, final Node modify, final Block body, final boolean isForIn, final boolean isForEach) {
        super(source, token, finish, test, body);
        this.init     = init;
        this.modify   = modify;
        // A for-each also sets IS_FOR_IN, so isForIn() is true for both kinds. For example:
        // for-each gives 3, plain for-in gives 1, a counting for gives 0.
        this.forFlags = (isForIn || isForEach ? IS_FOR_IN : 0) | (isForEach ? IS_FOR_EACH : 0);
    }

    @Override
    protected void copyChildren(final Map<Node, Node> copies) {
        init   = copy(init, copies);
        modify = copy(modify, copies);
        // The superclass copies the test and the body. The iterator symbol is not copied here.
        super.copyChildren(copies);
    }

    @Override
    public Node accept(final NodeVisitor visitor) {
        if (visitor.visit(this, true) != null) {
            // The order is init, test, modify, body. The first three use acceptChild because any
            // of them may be null, as in for (;;).
            init   = acceptChild(init, visitor);
            setTest(acceptChild(getTest(), visitor));
            modify = acceptChild(modify, visitor);
            setBody((Block)getBody().accept(visitor));
            return visitor.visit(this, false);
        }
        return this;
    }

    /** @return initializer or target, may be null */
    public Node getInit() {
        return init;
    }

    /** @param init initializer or target */
    public void setInit(final Node init) {
        this.init = init;
    }

    /** @return update or object, may be null */
    public Node getModify() {
        return modify;
    }

    /** @param modify update or object */
    public void setModify(final Node modify) {
        this.modify = modify;
    }

    /** @return true for for-in and for-each */
    public boolean isForIn() {
        // Also true for for-each, since the constructor sets IS_FOR_IN for it too.
        return (forFlags & IS_FOR_IN) != 0;
    }

    /** @return true for for-each, which iterates values */
    public boolean isForEach() {
        return (forFlags & IS_FOR_EACH) != 0;
    }

    /** @return iterator symbol of for-in */
    public Symbol getIterator() {
        return iterator;
    }

    /** @param iterator iterator symbol of for-in */
    public void setIterator(final Symbol iterator) {
        this.iterator = iterator;
    }
}
