/*
 * Walks one function's IR tree and does two things on the way back up from each node. It records
 * switch control flow: which cases end in a terminal statement, which fall through into the next
 * case, and which are entered by fallthrough. It also rewrites compound assignments and
 * increment/decrement into plain assignments with an explicit arithmetic operator. Terminal marks
 * flow bottom-up: a block is marked on exit, then its enclosing case, and then the switch reads
 * those marks. The recorded sets exist only after apply has run.
 */
package com.oracle.nashorn.codegen.opt;

import com.oracle.nashorn.ir.BinaryNode;
import com.oracle.nashorn.ir.Block;
import com.oracle.nashorn.ir.CaseNode;
import com.oracle.nashorn.ir.FunctionNode;
import com.oracle.nashorn.ir.IdentNode;
import com.oracle.nashorn.ir.LiteralNode;
import com.oracle.nashorn.ir.Node;
import com.oracle.nashorn.ir.NodeOperatorVisitor;
import com.oracle.nashorn.ir.SwitchNode;
import com.oracle.nashorn.ir.TernaryNode;
import com.oracle.nashorn.ir.UnaryNode;
import com.oracle.nashorn.parser.Token;
import com.oracle.nashorn.parser.TokenType;

import java.util.HashSet;
import java.util.Set;

public class SSAPrepare extends NodeOperatorVisitor implements Transform {

    /** Case nodes that are entered by fallthrough from the previous case */
    private Set<Node> joins;

    /** Case nodes that do not end in a terminal statement and fall through to the next case */
    private Set<Node> fallthrus;

    /** Blocks and case nodes whose last statement is terminal */
    private Set<Node> terminals;

    private final Optimizer optimizer;

    private FunctionNode functionNode;

    /**
     * Set to false for the duration of a walk and to true once apply has visited the whole
     * function.
     */
    private boolean finished;

    public SSAPrepare(final Optimizer optimizer) {
        this.optimizer = optimizer;
    }

    @Override
    public boolean apply(final FunctionNode functionNode) throws OptimizerException {
        // Fresh sets on every call, so marks from a previously applied function never affect this
        // one.
        joins = new HashSet<Node>();
        fallthrus = new HashSet<Node>();
        terminals = new HashSet<Node>();
        finished = false;
        this.functionNode = functionNode;

        // The switch exit handler depends on each case and case body having already run its own
        // exit handler during this traversal.
        functionNode.accept(this);

        finished = true;
        // Always reports success; failures surface as exceptions from the walk instead.
        return true;
    }

    @Override
    public boolean isFinished() {
        return finished;
    }

    /**
     * Valid only after apply: the sets are null until the first call.
     */
    public boolean isJoin(final Node node) {
        return joins.contains(node);
    }

    public boolean isFallthru(final Node node) {
        return fallthrus.contains(node);
    }

    @Override
    public Node visit(final Block block, final boolean onset) {

        // Checked on exit so that nested statements have already been visited.
        if(!onset) {
            final Node last = Node.lastStatement(block.getStatements());
            // An empty block has no last statement and is not marked, so an empty case body counts
            // as falling through.
            if(last != null && last.hasTerminalFlags()) {
                terminals.add(block);
            }
        }

        return block;
    }

    @Override
    public Node visit(final SwitchNode switchNode, final boolean onset) {

        if(!onset) {
            // Example: cases A (no break), B (ends in break), C (no break). A is not terminal, so
            // it goes into fallthrus and sets the flag. B goes into joins, and since it is
            // terminal the flag stays clear. C is not a join but is still added to fallthrus, even
            // though it is the last case.
            boolean previousFallthru = false;

            for(final CaseNode caseNode : switchNode.getCases()) {

                if(previousFallthru) {
                    joins.add(caseNode);
                    // The flag is cleared before the terminal test, so a case that is both a join
                    // and non-terminal sets it again for the next case.
                    previousFallthru = false;
                }

                if(!terminals.contains(caseNode)) {
                    previousFallthru = true;
                    fallthrus.add(caseNode);
                }
            }
        }

        return switchNode;
    }

    /**
     * Marks the case node as terminal if its body is terminal
     * @param caseNode {@link CaseNode} to check
     * @param onset true when entering the node
     * @return the case node
     */
    @Override
    public Node visit(final CaseNode caseNode, final boolean onset) {
        if(!onset) {
            //can this body be terminated? then the caseNode ends the targets scope
            final Block body = caseNode.getBody();
            // Relies on the body block's exit having already added it to terminals.
            if(terminals.contains(body)) {
                terminals.add(caseNode);
            }
        }

        return caseNode;
    }

    /**
     * Turns x op= y into x = (x op y) on exit, with the operator given by type. Only a plain
     * identifier target is rewritten; any other left side is returned unchanged. Separate
     * IdentNode objects are built for the two uses of x, and the recast tokens keep the original
     * source position.
     */
    private Node assign(final BinaryNode node, final boolean onset, final TokenType type) {
        if(onset) {
            // Nothing is done on entry; the rewrite waits until the operands have been visited.
            return node;
        }

        if(!(node.lhs() instanceof IdentNode)) {
            return node;
        }

        final IdentNode lhs = (IdentNode)node.lhs();

        return new BinaryNode(
            //ASSIGN
            node.getSource(),
            Token.recast(
                node.getToken(),
                TokenType.ASSIGN
            ),
            //lhs
            new IdentNode(lhs),
            //rhs
            new BinaryNode(
                    node.getSource(),
                    Token.recast(
                            node.getToken(),
                            type
                        ),
                    new IdentNode(lhs),
                    node.rhs()
                 )
            );

    }

    @Override
    public Node visitTernary(final TernaryNode ternaryNode, final boolean onset) {
        throw new RuntimeException("Implement me");
    }

    @Override
    public Node visitDECINC(final UnaryNode unaryNode, final boolean onset) {
        if(onset) {
            return unaryNode;
        }

        // rewrite x++, ++x, x--, --x as a comma expression of x and x = x +/- 1;
        // prefix forms yield the right side, postfix forms the left side
        final Node lvalue = unaryNode.rhs();

        final TokenType type = unaryNode.tokenType();
        TokenType comma = TokenType.COMMALEFT;
        TokenType operation = TokenType.ADD;
        // Example: ++x becomes COMMARIGHT and ADD, giving (x, x = x + 1) that yields the new
        // value. x-- keeps COMMALEFT and switches to SUB, giving (x, x = x - 1) that yields the
        // old value.
        if(type == TokenType.DECPREFIX || type == TokenType.INCPREFIX) {
            comma = TokenType.COMMARIGHT;
        }

        if(type == TokenType.DECPREFIX || type == TokenType.DECPOSTFIX) {
            operation = TokenType.SUB;
        }

        // The lvalue is copied three times so that no node object appears in more than one
        // position of the new tree. The literal 1 reuses the unary token and finish position.
        final BinaryNode commaNode = new BinaryNode(
                unaryNode.getSource(),
                Token.recast(
                    unaryNode.getToken(),
                    comma
                ),
                lvalue.copy(),
                new BinaryNode(
                        unaryNode.getSource(),
                        Token.recast(
                            unaryNode.getToken(),
                            TokenType.ASSIGN
                        ),
                        lvalue.copy(),
                        new BinaryNode(
                                unaryNode.getSource(),
                                Token.recast(
                                    unaryNode.getToken(),
                                    operation
                                ),
                                lvalue.copy(),
                                new LiteralNode(
                                        unaryNode.getSource(),
                                        unaryNode.getToken(),
                                        unaryNode.getFinish(),
                                        1
                                    )
                                )
                           )
                       );

        return commaNode;
    }

    @Override
    public Node visitASSIGN_ADD(final BinaryNode binaryNode, final boolean onset) {
        // Each ASSIGN_* visitor below forwards to assign with the matching binary operator, for
        // example a -= b becoming a = (a - b).
        return assign(binaryNode, onset, TokenType.ADD);
    }

    @Override
    public Node visitASSIGN_BIT_AND(final BinaryNode binaryNode, final boolean onset) {
        return assign(binaryNode, onset, TokenType.BIT_AND);
    }

    @Override
    public Node visitASSIGN_BIT_OR(final BinaryNode binaryNode, final boolean onset) {
        return assign(binaryNode, onset, TokenType.BIT_OR);
    }

    @Override
    public Node visitASSIGN_BIT_XOR(final BinaryNode binaryNode, final boolean onset) {
        return assign(binaryNode, onset, TokenType.BIT_XOR);
    }

    @Override
    public Node visitASSIGN_DIV(final BinaryNode binaryNode, final boolean onset) {
        return assign(binaryNode, onset, TokenType.DIV);
    }

    @Override
    public Node visitASSIGN_MOD(final BinaryNode binaryNode, final boolean onset) {
        return assign(binaryNode, onset, TokenType.MOD);
    }

    @Override
    public Node visitASSIGN_MUL(final BinaryNode binaryNode, final boolean onset) {
        return assign(binaryNode, onset, TokenType.MUL);
    }

    @Override
    public Node visitASSIGN_SAR(final BinaryNode binaryNode, final boolean onset) {
        return assign(binaryNode, onset, TokenType.SAR);
    }

    @Override
    public Node visitASSIGN_SHL(final BinaryNode binaryNode, final boolean onset) {
        return assign(binaryNode, onset, TokenType.SHL);
    }

    @Override
    public Node visitASSIGN_SHR(final BinaryNode binaryNode, final boolean onset) {
        return assign(binaryNode, onset, TokenType.SHR);
    }

    @Override
    public Node visitASSIGN_SUB(final BinaryNode binaryNode, final boolean onset) {
        // Same pattern as the other compound forms: the target must be a plain identifier for any
        // rewrite to happen.
        return assign(binaryNode, onset, TokenType.SUB);
    }

}
