package com.oracle.nashorn.ir;

import com.oracle.nashorn.runtime.Source;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.objectweb.asm.Label;

/**
 * A {@code switch} statement; target of the breaks in its cases.
 */
public class SwitchNode extends Node {
    /** Switch expression. */
    private Node expression;

    /** Cases in source order, including the default case. */
    private List<CaseNode> cases;

    /** Default case, or null. */
    private CaseNode defaultCase;

    /** Symbol holding the switch value. */
    private Symbol tag;

    /** Label after the switch. */
    private Label breakLabel;

    /**
     * Constructor
     *
     * @param source      source
     * @param token       token
     * @param finish      end position
     * @param expression  switch expression
     * @param cases       cases in source order, including the default case
     * @param defaultCase default case, or null
     */
    public SwitchNode(final Source source, final long token, final int finish, final Node expression, final List<CaseNode> cases, final CaseNode defaultCase) {
        super(source, token, finish);
        this.expression  = expression;
        this.cases       = cases;
        this.defaultCase = defaultCase;
        // Each switch gets its own Label, the target of the breaks in its cases.
        this.breakLabel  = new Label();
    }

    @Override
    protected void copyChildren(final Map<Node, Node> copies) {
        expression = copy(expression, copies);
        final List<CaseNode> newCases = new ArrayList<>();
        for (final CaseNode caseNode : cases) {
            newCases.add(copy(caseNode, copies));
        }
        cases       = newCases;
        // The default case is also an element of cases and is copied in the loop above. It goes
        // through copyRef rather than copy, and only after that loop has filled the copies map.
        defaultCase = copyRef(defaultCase, copies);
        // A fresh Label keeps the copy's breaks from jumping to the end of the original switch,
        // since an ASM Label marks a single place in code.
        breakLabel  = new Label();
    }

    @Override
    public Node accept(final NodeVisitor visitor) {
        if (visitor.visit(this, true) != null) {
            // The expression is called directly rather than through acceptChild, so it must not be
            // null here.
            expression = expression.accept(visitor);
            acceptList(cases, visitor);
            return visitor.visit(this, false);
        }
        return this;
    }

    /** @return the switch expression */
    public Node getExpression() {
        return expression;
    }

    /** @param expression the switch expression */
    public void setExpression(final Node expression) {
        this.expression = expression;
    }

    /** @return the cases, including the default case; mutable */
    public List<CaseNode> getCases() {
        return cases;
    }

    /** @return the default case, or null */
    public CaseNode getDefaultCase() {
        return defaultCase;
    }

    /** @param defaultCase the default case */
    public void setDefaultCase(final CaseNode defaultCase) {
        this.defaultCase = defaultCase;
    }

    /** @return symbol holding the switch value */
    public Symbol getTag() {
        return tag;
    }

    /** @param tag symbol holding the switch value */
    public void setTag(final Symbol tag) {
        this.tag = tag;
    }

    /** @return label after the switch */
    public Label getBreakLabel() {
        return breakLabel;
    }
}
