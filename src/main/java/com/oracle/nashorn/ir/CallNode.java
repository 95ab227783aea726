package com.oracle.nashorn.ir;

import com.oracle.nashorn.runtime.Source;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * A call {@code function(args)}; inside a NEW unary node, a construction.
 */
public class CallNode extends Node {
    /** Called expression. */
    private Node function;

    /** Arguments. */
    private List<Node> args;

    /** Is this a {@code new} call? */
    private boolean isNew;

    /** May the optimizer inline this call? */
    private boolean isInlineable;

    /**
     * Constructor
     *
     * @param source   source
     * @param token    token
     * @param finish   end position
     * @param function called expression
     * @param args     arguments
     */
    public CallNode(final Source source, final long token, final int finish, final Node function, final List<Node> args) {
        super(source, token, finish);
        this.function     = function;
        this.args         = args;
        // Every call starts inlineable; only setIsInlineable turns that off.
        this.isInlineable = true;
    }

    @Override
    protected void copyChildren(final Map<Node, Node> copies) {
        function = copy(function, copies);
        // A new list, so the copy and the original never share one argument list. Argument order
        // is kept.
        final List<Node> newArgs = new ArrayList<>();
        for (final Node arg : args) {
            newArgs.add(copy(arg, copies));
        }
        args = newArgs;
    }

    @Override
    public Node accept(final NodeVisitor visitor) {
        if (visitor.visit(this, true) != null) {
            // The callee is visited before the arguments, the order in which they are evaluated.
            // The visitor may return a replacement node, which is stored back.
            function = function.accept(visitor);
            // Arguments are visited through acceptList, on the list this node holds.
            acceptList(args, visitor);
            return visitor.visit(this, false);
        }
        return this;
    }

    /** @return called expression */
    public Node getFunction() {
        return function;
    }

    /** @return the arguments; mutable */
    public List<Node> getArgs() {
        return args;
    }

    /** Make this a {@code new} call. */
    public void setIsNew() {
        isNew = true;
    }

    /** @return true if the optimizer may inline this call */
    public boolean isInlineable() {
        return isInlineable;
    }

    /** @param isInlineable may the optimizer inline this call */
    public void setIsInlineable(final boolean isInlineable) {
        this.isInlineable = isInlineable;
    }
}
