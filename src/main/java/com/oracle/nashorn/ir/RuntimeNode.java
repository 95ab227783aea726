package com.oracle.nashorn.ir;

import com.oracle.nashorn.runtime.Source;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

/**
 * A call of a static runtime operator on Object arguments, e.g. {@code EQ(a, b)}.
 */
public class RuntimeNode extends Node {
    /**
     * Runtime operators; each name is the name of the runtime method.
     */
    public enum Request {
        /** a + b */
        ADD,
        /** delete obj[key] */
        DELETE,
        /** delete of a declared name, which fails */
        FAIL_DELETE,
        /** typeof */
        TYPEOF,
        /** void */
        VOID,
        /** == */
        EQ,
        /** === */
        EQ_STRICT,
        /** != */
        NE,
        /** !== */
        NE_STRICT,
        /** &gt;= */
        GE,
        /** &gt; */
        GT,
        /** &lt;= */
        LE,
        /** &lt; */
        LT,
        /** in */
        IN,
        /** instanceof */
        INSTANCEOF
    }

    /** Operator. */
    private final Request request;

    /** Arguments. */
    private List<Node> args;

    /**
     * Constructor
     *
     * @param source  source
     * @param token   token
     * @param finish  end position
     * @param request operator
     * @param args    arguments
     */
    public RuntimeNode(final Source source, final long token, final int finish, final Request request, final Node... args) {
        super(source, token, finish);
        this.request = request;
        // Arrays.asList is fixed size and backed by the varargs array; wrapping it in an ArrayList
        // makes the list growable and separate from that array.
        this.args    = new ArrayList<>(Arrays.asList(args));
    }

    @Override
    protected void copyChildren(final Map<Node, Node> copies) {
        final List<Node> newArgs = new ArrayList<>();
        for (final Node arg : args) {
            newArgs.add(copy(arg, copies));
        }
        args = newArgs;
    }

    @Override
    public Node accept(final NodeVisitor visitor) {
        // Arguments are visited in order, left to right.
        if (visitor.visit(this, true) != null) {
            acceptList(args, visitor);
            return visitor.visit(this, false);
        }
        return this;
    }

    /** @return the operator */
    public Request getRequest() {
        return request;
    }

    /** @return the arguments */
    public List<Node> getArgs() {
        return args;
    }

    /** @return JVM return type of the runtime method: Object for ADD, TYPEOF and VOID, else boolean */
    public org.objectweb.asm.Type returnType() {
        // This must match the runtime method's return type. A new Request that returns Object
        // needs its own case here, or it falls through to boolean.
        switch (request) {
        case ADD:
        case TYPEOF:
        case VOID:
            return org.objectweb.asm.Type.getType(Object.class);
        default:
            return org.objectweb.asm.Type.BOOLEAN_TYPE;
        }
    }

    /**
     * Take the symbol of another node.
     *
     * @param node node whose symbol to take
     */
    public void setSymbol(final Node node) {
        // This overload takes whatever symbol node holds at the time of the call.
        setSymbol(node.getSymbol());
    }
}
