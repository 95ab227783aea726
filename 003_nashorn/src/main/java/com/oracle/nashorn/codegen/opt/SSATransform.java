/*
 * Rewrites one function's tree into a versioned, SSA-like form in two walks over the same tree.
 * canonicalize() first rewrites compound assignments and increments or decrements into plain
 * ASSIGN nodes. The same walk fills three sets: blocks and cases that end in a terminal statement,
 * switch cases that fall through, and cases that are reached by a fallthrough. The main walk then
 * keeps a stack of SSAState, one for the function and one for each if, switch, while and do-while
 * around the current node. Reads of identifiers are replaced with their current version, and
 * identifier assignment targets get a new version on the way out. At control-flow merges,
 * anchorJoin creates a phi that is stored on the node, each incoming path writes its versions into
 * it with writeCurrentTo, and loadJoin reads them back. When a state is popped, its current
 * versions pass to the enclosing state.
 */
package com.oracle.nashorn.codegen.opt;

import com.oracle.nashorn.ir.BinaryNode;
import com.oracle.nashorn.ir.Block;
import com.oracle.nashorn.ir.BreakNode;
import com.oracle.nashorn.ir.CaseNode;
import com.oracle.nashorn.ir.CatchNode;
import com.oracle.nashorn.ir.ContinueNode;
import com.oracle.nashorn.ir.DoWhileNode;
import com.oracle.nashorn.ir.ForNode;
import com.oracle.nashorn.ir.FunctionNode;
import com.oracle.nashorn.ir.IdentNode;
import com.oracle.nashorn.ir.IfNode;
import com.oracle.nashorn.ir.LabelNode;
import com.oracle.nashorn.ir.LiteralNode;
import com.oracle.nashorn.ir.Node;
import com.oracle.nashorn.ir.NodeOperatorVisitor;
import com.oracle.nashorn.ir.PhiBreakHolder;
import com.oracle.nashorn.ir.PhiContinueHolder;
import com.oracle.nashorn.ir.ReturnNode;
import com.oracle.nashorn.ir.SwitchNode;
import com.oracle.nashorn.ir.TernaryNode;
import com.oracle.nashorn.ir.ThrowNode;
import com.oracle.nashorn.ir.TryNode;
import com.oracle.nashorn.ir.UnaryNode;
import com.oracle.nashorn.ir.VarNode;
import com.oracle.nashorn.ir.WhileNode;
import com.oracle.nashorn.ir.WithNode;
import com.oracle.nashorn.parser.Token;
import com.oracle.nashorn.parser.TokenType;

import java.util.ArrayDeque;
import java.util.Deque;
import java.util.HashSet;
import java.util.Set;

/**
 * Transform code in SSA-form.
 */
@Optimizer.Info(name = "ssa")
public class SSATransform extends NodeOperatorVisitor implements Transform<FunctionNode> {

    /** Function being operated on. */
    private FunctionNode functionNode;

    /** Stack of scopes. */
    private Deque<SSAState<? extends Node>> stack;

    /**
     * Keeps no state of its own; functionNode and stack are set by apply on each call.
     */
    public SSATransform(final Optimizer optimizer, final boolean to) {
    }

    /**
     * Apply the transformation to a specific function node.
     */
    @Override
    public boolean apply(final FunctionNode node) throws OptimizerException {
        // functionNode must be set before canonicalize, which walks it, and the stack is created
        // fresh so that each apply starts with no states.
        this.functionNode = node;
        canonicalize();
        this.stack = new ArrayDeque<>();
        functionNode.accept(this);
        return true;
    }

    /**
     * Increment version number of an assignment target
     * @param dest destination ident
     * @param onset on the way in, or out
     * @return new destination
     */
    private IdentNode assign(final IdentNode dest, final boolean onset) {
        // Versioning happens on the way out, after the operands were visited. For x = x + 1, the
        // right side reads the old version of x, and only then does the target get the next one
        // from the innermost state.
        if (onset) {
            return dest;
        }
        return peek().nextVersionOf(dest);
    }

    @Override
    public Node visitASSIGN(final BinaryNode binaryNode, final boolean onset) {
        // On the way in the node is left as is, because its operands have not been versioned yet.
        if (onset) {
            return binaryNode;
        }

        final Node lhs = binaryNode.lhs();
        if (lhs instanceof IdentNode) {
            // Only plain identifier targets get a new version. The node is cloned, so the original
            // assignment keeps its old target, and property or element targets such as o.p = v are
            // returned unchanged.
            final BinaryNode newBinaryNode = ((BinaryNode) binaryNode.clone());
            newBinaryNode.setLHS(assign((IdentNode)lhs, onset));

            return newBinaryNode;
        }

        return binaryNode;
    }

    @Override
    public Node visit(final Block block, final boolean onset) {
        // Each kind of construct treats its child blocks differently, so the innermost state
        // decides. A block with no state on the stack is returned unchanged.
        final SSAState<?> state = peek();
        if (state != null) {
            return state.visitChildBlock(block, onset);
        }
        return block;
    }

    @Override
    public Node visit(final BreakNode breakNode, final boolean onset) {
        if (onset) {
            // last() finds the state of the loop the break targets, which for a labeled break may
            // be an outer one rather than the innermost.
            final PhiBreakHolder pbh = last(PhiBreakHolder.class, breakNode.getTargetNode());
            // When no enclosing state matches, nothing is recorded. The versions written are those
            // of the innermost state, that is, the values live at the break itself.
            if (pbh != null) {
                peek().writeCurrentTo(pbh.getPhiBreak());
            }
        }
        return breakNode;
    }

    @Override
    public Node visit(final CaseNode caseNode, final boolean onset) {
        // The top state must belong to the enclosing switch, so cases have to be visited directly
        // under the SwitchNode's state.
        final SSAState<SwitchNode> state = peek(SwitchNode.class);

        if (onset) {
            final CaseNode[] children = state.getNode().getCases().toArray(new CaseNode[state.getNode().getCases().size()]);
            final int nChildren = children.length;
            int currentPos = 0;
            // Finds this case's index among the switch's cases by identity, not by equality.
            while (currentPos < nChildren && caseNode != children[currentPos]) {
                currentPos++;
            }
            // A case that is not one of the top switch's own cases stops the transform here.
            Optimizer.verify(currentPos < nChildren);

            // Only the first case sets up the switch. For cases A, B, C, visiting A anchors the
            // exit phi, saves the versions from before the switch, and gives A, B and C one entry
            // phi each.
            if (currentPos == 0) {
                /* create phi nodes for case tests */
                state.getNode().setPhi(state.anchorJoin());
                /* save current */
                state.saveCurrent();
                /* create phi nodes for fallthroughs */
                for (int i = 0; i < nChildren; i++) {
                    children[i].setPhi(state.anchorJoin());
                }
            }
            /* these are previous fallthroughs */
            final boolean isJoin = currentPos > 0 && isFallthru(children[currentPos - 1]);
            // Here the previous case's end flows into this one. If A falls into B, the versions at
            // the end of A are written into B's phi before the reset below.
            if (isJoin) {
                state.writeCurrentTo(caseNode.getPhi());
            }

            // Every case starts from the versions saved before the switch, because a case test can
            // jump straight to it, and then merges its own entry phi.
            state.restoreCurrent();
            state.loadJoin(caseNode.getPhi());
        } else {
            // Every case's end feeds the switch's exit phi, whether it falls through or not.
            state.writeCurrentTo(state.getNode().getPhi());
        }
        return caseNode;
    }

    @Override
    public Node visit(final CatchNode catchNode, final boolean onset) {
        return catchNode;
    }

    @Override
    public Node visit(final ContinueNode continueNode, final boolean onset) {
        if (onset) {
            // Same search as for break, but the versions go to the phi for the loop's continue
            // target.
            final PhiContinueHolder pch = last(PhiContinueHolder.class, continueNode.getTargetNode());
            if (pch != null) {
                peek().writeCurrentTo(pch.getPhiContinue());
            }
        }
        return continueNode;
    }

    @Override
    public Node visit(final ForNode forNode, final boolean onset) {
        return forNode;
    }

    @Override
    public Node visit(final FunctionNode node, final boolean onset) {
        // The function's state has no parent. Its pop on exit leaves the stack empty, so nothing
        // receives its versions.
        if (onset) {
            push(new SSAState<>(node, null));
        } else {
            pop(FunctionNode.class);
        }
        return node;
    }

    @Override
    public Node visit(final IdentNode identNode, final boolean onset) {
        if (onset) {
            return identNode;
        }
        // Each read of a variable becomes the version that the innermost state currently holds for
        // it.
        return peek().currentVersionOf(identNode);
    }

    private <T extends Node> void push(final SSAState<T> state) {
        stack.push(state);
    }

     /**
      * The class argument only fixes the result's generic type. The popped state's current
      * versions are copied into the enclosing state, so versions assigned inside a construct stay
      * visible after it.
      */
     @SuppressWarnings("unchecked")
     private <T extends Node> SSAState<T> pop(final Class<T> type) {
         final SSAState<T> state = (SSAState<T>)stack.pop();
         final SSAState<T> top = (SSAState<T>)stack.peek();
         if (top != null) {
             top.setCurrentVersions(state.getCurrentVersions());
         }
         return state;
     }

    /**
     * Searches from innermost to outermost and returns the target node if it has a state and is of
     * the given type, or null if not.
     */
    private <T> T last(final Class<T> type, final Node target) {
        // ArrayDeque iterates from its head, where push adds, so states are checked from innermost
        // to outermost and the first match wins.
        for (final SSAState<? extends Node> next : stack) {
            if (next.getNode() == target && type.isAssignableFrom(next.getNode().getClass())) {
                return type.cast(next.getNode());
            }
        }
        return null;
    }

    private SSAState<?> peek() {
        return stack.peek();
    }

    @SuppressWarnings("unchecked")
    private <T extends Node> SSAState<T> peek(final Class<T> type) {
        // The cast is unchecked, so the caller must know which kind of node the top state belongs
        // to.
        return (SSAState<T>)stack.peek();
    }

    @Override
    public Node visit(final IfNode ifNode, final boolean onset) {
        if (onset) {
            // For x1 before the if: the then block's entry saves x1 and anchors the phi. That
            // block's end writes, say, x2 into the phi and restores x1, so the else block starts
            // from x1, and its end writes, say, x3. On exit, loadJoin merges x2 and x3.
            final SSAState<IfNode> state = new SSAState<IfNode>(ifNode, stack.peek()) {
                @Override
                public Node visitChildBlock(final Block block, final boolean onset) {
                    final IfNode currentIfNode = getNode();
                    if (onset) {
                        if (currentIfNode.getPass() == block) {
                            /* save current versions for else clause */
                            saveCurrent();
                            /* create variables for phis */
                            currentIfNode.setPhi(anchorJoin());
                        }
                    } else {
                        writeCurrentTo(currentIfNode.getPhi());
                        if (currentIfNode.getPass() == block) {
                            restoreCurrent();
                        }
                    }
                    return block;
                }
            };
            push(state);
        } else {
            // Loading the phi before the pop lets the merged versions, not one branch's, pass to
            // the enclosing state.
            final SSAState<IfNode> state = peek(IfNode.class);
            state.loadJoin(ifNode.getPhi());
            pop(IfNode.class);
        }
        return ifNode;
    }

    @Override
    public Node visit(final LabelNode labeledNode, final boolean onset) {
        return labeledNode;
    }

    @Override
    public Node visit(final ReturnNode returnNode, final boolean onset) {
        return returnNode;
    }

    @Override
    public Node visit(final SwitchNode switchNode, final boolean onset) {
        // The cases are copied into an array so the last one can be found by index.
        final CaseNode[] children = switchNode.getCases().toArray(new CaseNode[switchNode.getCases().size()]);

        if (onset) {
            final SSAState<SwitchNode> state;
            // The switch's state is linked to the one around it; the case visits anchor its phis
            // and save its entry versions.
            push(state = new SSAState<>(switchNode, stack.peek()));
        } else {
            final SSAState<SwitchNode> state = peek(SwitchNode.class);
            // The last case has no next case to fall into, so its fallthrough goes to the exit phi
            // here. Without cases no first case anchored the phi, and the versions pass through.
            if (children.length > 0) {
                // The last case has no following case to fall into, so its fallthrough goes to the
                // switch's exit phi.
                if (isFallthru(children[children.length - 1])) {
                    state.writeCurrentTo(switchNode.getPhi());
                }
                state.loadJoin(switchNode.getPhi());
            }

            pop(SwitchNode.class);
        }
        return switchNode;
    }

    @Override
    public Node visit(final ThrowNode throwNode, final boolean onset) {
        return throwNode;
    }

    @Override
    public Node visit(final TryNode tryNode, final boolean onset) {
        return tryNode;
    }

    @Override
    public Node visit(final VarNode varNode, final boolean onset) {
        if (onset) {
            return varNode;
        }

        // On the way out the declaration is rebuilt with the same source, token, finish and init,
        // and its name gets the next version.
        return new VarNode(
                varNode.getSource(),
                varNode.getToken(),
                varNode.getFinish(),
                assign(varNode.getName(), onset),
                varNode.getInit());
    }

    @Override
    public Node visit(final DoWhileNode doWhileNode, final boolean onset) {
        if (onset) {
            final SSAState<DoWhileNode> state;
            push(state = new SSAState<DoWhileNode>(doWhileNode, stack.peek()) {
                @Override
                protected Node visitChildBlock(final Block block, final boolean onset) {
                    throw new OptimizerException("fix me");
                }
            });
            // The three phis are anchored on entry, before the body is visited, so a break or
            // continue inside the body finds them through last().
            doWhileNode.setPhiBackedge(state.anchorJoin());
            doWhileNode.setPhiContinue(state.anchorJoin());
            doWhileNode.setPhiBreak(state.anchorJoin());

        } else {
            final SSAState<DoWhileNode> state = peek(DoWhileNode.class);
            // The end of the body both loops back and leaves the loop, so the same versions feed
            // the backedge and the break phi. propagate runs only after the backedge phi has this
            // input.
            state.writeCurrentTo(doWhileNode.getPhiBackedge());
            state.writeCurrentTo(doWhileNode.getPhiBreak());
            state.propagate(doWhileNode.getPhiBackedge(), doWhileNode.getBody());
            // Code after the loop continues from the merged break phi.
            state.loadJoin(doWhileNode.getPhiBreak());
            pop(DoWhileNode.class);
        }
        return doWhileNode;
    }

    @Override
    public Node visit(final WhileNode whileNode, final boolean onset) {
        if (onset) {
            final SSAState<WhileNode> state;
            push(state = new SSAState<WhileNode>(whileNode, stack.peek()) {
                @Override
                protected Node visitChildBlock(final Block block, final boolean onset) {
                    if (onset) {
                        // The versions after the test are the ones that leave the loop when the
                        // test fails, so they are the first input of the break phi, anchored at
                        // the body's entry.
                        getNode().setPhiBreak(anchorJoin());
                        writeCurrentTo(getNode().getPhiBreak());
                    } else {
                        // The end of the body goes back to the test, so its versions feed the
                        // backedge phi.
                        writeCurrentTo(getNode().getPhiBackedge());
                    }
                    return block;
                }
            });

            // The backedge phi merges the loop's entry with every later path back to the test. Its
            // first input is the versions from before the loop.
            whileNode.setPhiBackedge(state.anchorJoin());
            // A continue goes back to the test, as the end of the body does, so it feeds the
            // backedge phi.
            whileNode.setPhiContinue(whileNode.getPhiBackedge());
            state.writeCurrentTo(whileNode.getPhiBackedge());
        } else {
            final SSAState<WhileNode> state = peek(WhileNode.class);
            // The final versions are written to the backedge again before propagate works through
            // the body. The exit then continues from the break phi, which break statements may
            // also have fed.
            state.writeCurrentTo(whileNode.getPhiBackedge());
            state.propagate(whileNode.getPhiBackedge(), whileNode.getBody());
            state.loadJoin(whileNode.getPhiBreak());
            pop(WhileNode.class);
        }
        return whileNode;
    }

    @Override
    public Node visit(final WithNode withNode, final boolean onset) {
        return withNode;
    }

    @Override
    public boolean appliesTo(final FunctionNode node) {
        // The transform only runs on functions that are not yet lowered.
        return !node.isLowered();
    }

    public boolean isJoin(final Node node) {
        return joins.contains(node);
    }

    public boolean isFallthru(final Node node) {
        return fallthrus.contains(node);
    }

    /**
     * joins holds cases entered by a fallthrough from the previous case, and fallthrus holds cases
     * whose end does not leave the switch. terminals holds blocks and cases whose last statement
     * has terminal flags. All three are filled by canonicalize.
     */
    Set<Node> joins = new HashSet<>();
    Set<Node> fallthrus = new HashSet<>();
    Set<Node> terminals = new HashSet<>();

    private void canonicalize() {

        // The decisions are made on the way out, so a case's body block is marked before the case,
        // and every case before its switch.
        functionNode.accept(new NodeOperatorVisitor() {
            @Override
            public Node visit(final Block block, final boolean onset) {
                if (!onset) {
                    final Node last = Node.lastStatement(block.getStatements());
                    // Node.lastStatement may return null, for example for a block with no
                    // statements; such a block is not marked terminal.
                    if (last != null && last.hasTerminalFlags()) {
                        terminals.add(block);
                    }
                }
                return block;
            }

            @Override
            public Node visit(final SwitchNode switchNode, final boolean onset) {
                if (onset) {
                    return switchNode;
                }

                // For cases A (no break), B (ends in break) and C (no break): A is a fallthru, B
                // becomes a join and is not a fallthru, and C is a fallthru with no case after it.
                // The result is joins = {B} and fallthrus = {A, C}.
                boolean previousFallthru = false;
                for (final CaseNode caseNode : switchNode.getCases()) {
                    if (previousFallthru) {
                        joins.add(caseNode);
                        previousFallthru = false;
                    }
                    if (!terminals.contains(caseNode)) {
                        previousFallthru = true;
                        fallthrus.add(caseNode);
                    }
                }
                return switchNode;
            }

            @Override
            public Node visit(final CaseNode caseNode, final boolean onset) {
                if (!onset) {
                    final Block body = caseNode.getBody();
                    // A case is terminal exactly when its body block was marked terminal.
                    if (terminals.contains(body)) {
                        terminals.add(caseNode);
                    }
                }
                return caseNode;
            }

            /**
             * Transform ASSIGN_ADD into ADD, etc
             * @param binaryNode assign op node
             * @param onset direction of traversal
             * @param type token type for the suboperation
             * @return new nodes, if applicable
             */
            private Node assign(final BinaryNode binaryNode, final boolean onset, final TokenType type) {
                if (onset) {
                    return binaryNode;
                }

                // Only identifier targets are rewritten; a target such as o.p in o.p += 1 keeps
                // its compound form.
                if (!(binaryNode.lhs() instanceof IdentNode)) {
                    return binaryNode;
                }
                final IdentNode lhs = (IdentNode)binaryNode.lhs();

                // x op= y becomes x = x op y, keeping the original token's position. The
                // identifier is copied twice so that the target and the read are separate nodes.
                return new BinaryNode(
                        binaryNode.getSource(),
                        Token.recast(binaryNode.getToken(), TokenType.ASSIGN),
                        new IdentNode(lhs),
                        new BinaryNode(binaryNode.getSource(), Token.recast(binaryNode.getToken(), type), new IdentNode(lhs), binaryNode.rhs()));
            }


            @Override
            public Node visitTernary(final TernaryNode ternaryNode, final boolean onset) {
                 throw new RuntimeException("Implement me");
             }

            @Override
            public Node visitDECINC(final UnaryNode unaryNode, final boolean onset) {
                if (!onset) {
                    final Node lvalue = unaryNode.rhs();
                    final TokenType type = unaryNode.tokenType();
                    TokenType comma = TokenType.COMMALEFT;
                    TokenType operation = TokenType.ADD;
                    // Postfix forms use COMMALEFT and prefix forms use COMMARIGHT. DEC forms use
                    // SUB and INC forms use ADD.
                    if (type == TokenType.DECPREFIX || type == TokenType.INCPREFIX) {
                        comma = TokenType.COMMARIGHT;
                    }
                    if (type == TokenType.DECPREFIX || type == TokenType.DECPOSTFIX) {
                        operation = TokenType.SUB;
                    }

                    // For example, x-- becomes (x, x = x - 1) with COMMALEFT. Each use of the
                    // lvalue is its own clone, and unlike compound assignment the lvalue need not
                    // be an identifier.
                    final BinaryNode commaNode =
                            new BinaryNode(unaryNode.getSource(), Token.recast(unaryNode.getToken(), comma), lvalue.clone(),
                                    new BinaryNode(
                                            unaryNode.getSource(),
                                            Token.recast(unaryNode.getToken(), TokenType.ASSIGN),
                                            lvalue.clone(),
                                            new BinaryNode(unaryNode.getSource(),
                                                    Token.recast(unaryNode.getToken(), operation),
                                                    lvalue.clone(), LiteralNode.newInstance(unaryNode.getSource(), unaryNode.getToken(), unaryNode.getFinish(), Integer.valueOf(1)))));

                    return commaNode;
                }
                return unaryNode;
            }

            @Override
            public Node visitASSIGN_ADD(final BinaryNode binaryNode, final boolean onset) {
                // Each compound assignment is handed to assign with its matching arithmetic or
                // bitwise operator.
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
                return assign(binaryNode, onset, TokenType.SUB);
            }
        });
    }
}
