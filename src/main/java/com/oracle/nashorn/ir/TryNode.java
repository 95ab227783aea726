package com.oracle.nashorn.ir;

import com.oracle.nashorn.runtime.Source;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.objectweb.asm.Label;

/**
 * A {@code try} statement with its catches and finally block.
 */
public class TryNode extends Node {
    /** Enclosing try, or null. */
    private TryNode next;

    /** Try body. */
    private Block body;

    /** Catches in order. */
    private List<CatchNode> catches;

    /** Finally block, or null. */
    private Block finallyBody;

    /** Symbol holding the caught exception. */
    private Symbol exception;

    /** Label at the end of the guarded code. */
    private Label exit;

    /**
     * Constructor
     *
     * @param source      source
     * @param token       token
     * @param finish      end position
     * @param body        try body
     * @param catches     catches in order
     * @param finallyBody finally block, or null
     */
    public TryNode(final Source source, final long token, final int finish, final Block body, final List<CatchNode> catches, final Block finallyBody) {
        super(source, token, finish);
        this.body        = body;
        this.catches     = catches;
        this.finallyBody = finallyBody;
        // Every try gets its own ASM label. A label marks one position in generated code, so two
        // try nodes must never share one.
        this.exit        = new Label();
    }

    @Override
    protected void copyChildren(final Map<Node, Node> copies) {
        // Copy order follows source order: body, then catches, then finally.
        body        = copy(body, copies);
        // The copy gets a new list, so changing the copy's catches leaves the original's list
        // untouched.
        final List<CatchNode> newCatches = new ArrayList<>();
        for (final CatchNode catchNode : catches) {
            newCatches.add(copy(catchNode, copies));
        }
        catches     = newCatches;
        finallyBody = copy(finallyBody, copies);
        // A fresh exit label for the copy; sharing the original's label would tie two places in
        // generated code to one position.
        exit        = new Label();
    }

    @Override
    public Node accept(final NodeVisitor visitor) {
        if (visitor.visit(this, true) != null) {
            // The visit order is body, then each catch in order, then the finally block; the
            // finally block may be null.
            body = (Block)body.accept(visitor);
            acceptList(catches, visitor);
            finallyBody = (Block)acceptChild(finallyBody, visitor);
            return visitor.visit(this, false);
        }
        return this;
    }

    /** @return enclosing try, or null */
    public TryNode getNext() {
        return next;
    }

    /** @param next enclosing try, or null */
    public void setNext(final TryNode next) {
        this.next = next;
    }

    /** @return the try body */
    public Block getBody() {
        return body;
    }

    /** @return the catches */
    public List<CatchNode> getCatches() {
        return catches;
    }

    /** @param catches the catches */
    public void setCatches(final List<CatchNode> catches) {
        this.catches = catches;
    }

    /** @return finally block, or null */
    public Block getFinallyBody() {
        return finallyBody;
    }

    /** @param finallyBody finally block, or null */
    public void setFinallyBody(final Block finallyBody) {
        this.finallyBody = finallyBody;
    }

    /** @return symbol holding the caught exception */
    public Symbol getException() {
        return exception;
    }

    /** @param exception symbol holding the caught exception */
    public void setException(final Symbol exception) {
        this.exception = exception;
    }

    /** @return label at the end of the guarded code */
    public Label getExit() {
        return exit;
    }
}
