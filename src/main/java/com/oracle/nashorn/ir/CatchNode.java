package com.oracle.nashorn.ir;

import com.oracle.nashorn.runtime.Source;

import java.util.Map;

/**
 * A {@code catch (e)} or conditional {@code catch (e if cond)} clause.
 */
public class CatchNode extends Node {
    /** Exception variable. */
    private IdentNode exception;

    /** Condition, or null. */
    private Node exceptionCondition;

    /** Catch body. */
    private Block body;

    /**
     * Constructor
     *
     * @param source             source
     * @param token              token
     * @param finish             end position
     * @param exception          exception variable
     * @param exceptionCondition condition, or null
     * @param body               catch body
     */
    public CatchNode(final Source source, final long token, final int finish, final IdentNode exception, final Node exceptionCondition, final Block body) {
        super(source, token, finish);
        this.exception          = exception;
        this.exceptionCondition = exceptionCondition;
        this.body               = body;
    }

    @Override
    protected void copyChildren(final Map<Node, Node> copies) {
        exception          = copy(exception, copies);
        // The condition is null for a plain catch, so a copy keeps that null.
        exceptionCondition = copy(exceptionCondition, copies);
        body               = copy(body, copies);
    }

    @Override
    public Node accept(final NodeVisitor visitor) {
        if (visitor.visit(this, true) != null) {
            // The variable is visited first, then the condition that may read it, then the body.
            // This is the same order as the catch binds and runs them.
            exception          = (IdentNode)exception.accept(visitor);
            // acceptChild because the condition is null for an unconditional catch.
            exceptionCondition = acceptChild(exceptionCondition, visitor);
            body               = (Block)body.accept(visitor);
            return visitor.visit(this, false);
        }
        return this;
    }

    /** @return exception variable */
    public IdentNode getException() {
        return exception;
    }

    /** @return condition, or null */
    public Node getExceptionCondition() {
        return exceptionCondition;
    }

    /** @param exceptionCondition condition */
    public void setExceptionCondition(final Node exceptionCondition) {
        // Lets a later pass replace the condition, or clear it by passing null.
        this.exceptionCondition = exceptionCondition;
    }

    /** @return catch body */
    public Block getBody() {
        return body;
    }
}
