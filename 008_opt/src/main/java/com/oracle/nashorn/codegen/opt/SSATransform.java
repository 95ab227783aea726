/*
 * Gives the variables of one function's IR versioned names while a visitor walks it, calling each
 * handler on entry (onset true) and on leave (onset false). Each function, if, switch and while
 * pushes an SSAState on entry and pops it on leave, so the top of the stack is the innermost such
 * construct. On leave, assignment targets and var names take a new version from that state, and
 * identifier reads take its current version. Branch and loop ends write versions into named anchor
 * joins, and each construct loads its merged join before popping.
 */
package com.oracle.nashorn.codegen.opt;

import com.oracle.nashorn.ir.BinaryNode;
import com.oracle.nashorn.ir.Block;
import com.oracle.nashorn.ir.BreakNode;
import com.oracle.nashorn.ir.CaseNode;
import com.oracle.nashorn.ir.CatchNode;
import com.oracle.nashorn.ir.ContinueNode;
import com.oracle.nashorn.ir.ForNode;
import com.oracle.nashorn.ir.FunctionNode;
import com.oracle.nashorn.ir.IdentNode;
import com.oracle.nashorn.ir.IfNode;
import com.oracle.nashorn.ir.LabelNode;
import com.oracle.nashorn.ir.Node;
import com.oracle.nashorn.ir.NodeOperatorVisitor;
import com.oracle.nashorn.ir.PhiHolder;
import com.oracle.nashorn.ir.ReturnNode;
import com.oracle.nashorn.ir.SwitchNode;
import com.oracle.nashorn.ir.ThrowNode;
import com.oracle.nashorn.ir.TryNode;
import com.oracle.nashorn.ir.VarNode;
import com.oracle.nashorn.ir.WhileNode;
import com.oracle.nashorn.ir.WithNode;

import java.util.ArrayDeque;
import java.util.Deque;
import java.util.List;

public class SSATransform extends NodeOperatorVisitor implements Transform {

    private SSAPrepare ssaPrepare;
    private Optimizer optimizer;
    private boolean finished;
    private FunctionNode functionNode;
    /**
     * Holds one state per open construct. Entry pushes and leave pops, and apply makes a fresh
     * deque so a walk never starts with leftover states.
     */
    private Deque<SSAState> stack;

    public SSATransform(Optimizer o, FunctionNode fn, SSAPrepare ssaPrepare, boolean to) {
        this.optimizer = o;
        this.functionNode = fn;
        this.ssaPrepare = ssaPrepare;
        this.finished = false;
    }

    @Override
    public boolean apply() throws OptimizerException {

        this.stack = new ArrayDeque<>();
        functionNode.accept(this);
        return true;
    }

    public boolean isFinished() {
        return finished;
    }


    /**
     * On entry the identifier comes back as it is. On leave the innermost state hands out the next
     * version, and the returned node replaces the original.
     */
    private IdentNode assign(IdentNode dest, boolean onset) {
        if (onset) {
            return dest;
        }
        return peek().nextVersionOf(dest);
    }

    /**
     * Only plain identifier targets are renamed. A target such as a.b in a.b = 1 comes back
     * unchanged, as does every node on entry.
     */
    @Override
    public Node visitASSIGN(BinaryNode binaryNode, boolean onset) {
        if (!onset) {
            Node lhs = binaryNode.lhs();
            if (lhs instanceof IdentNode) {
                BinaryNode newBinaryNode = new BinaryNode(binaryNode);
                newBinaryNode.setLHS(assign((IdentNode) lhs, onset));
                return newBinaryNode;
            }
        }
        return binaryNode;
    }

    /**
     * Entering the pass block (index 0) saves the pre-if versions and creates join X. Leaving
     * either block writes into X, and leaving the pass block restores the saved versions so the
     * fail block starts from the state before the if. Example: with x_1 before the if, pass writes
     * x_2 and fail writes x_3 into X.
     */
    private Node visitIfBlock(SSAState<IfNode, Block> state, Block block, boolean onset) {

        int currentPos = state.getChildIndex(block);
        IfNode ifNode = (IfNode) state.getNode();

        if (onset) {
            if (currentPos == 0) {

                state.saveCurrent(); // before ifnode
                state.createAnchorJoin(ifNode, "X");

            }
        } else {
            state.writeCurrentTo(state.getAnchorJoin("X"));
            if (currentPos == 0) {
                // after 0 load the state saved before the ifnode
                state.restoreCurrent();
            }
        }
        return block;

    }

    private Node visitForBlock(SSAState<ForNode, Block> state, Block block, boolean onset) {
        return block;
    }

    /**
     * Leaving the do-while body writes its versions into the continue join C that was made when
     * the loop was entered.
     */
    private Node visitDoWhileBlock(SSAState<WhileNode, Block> state, Block block, boolean onset) {

        if (!onset) {
            // writes to continueJoin at the end of loop body.
            state.writeCurrentTo(state.getContinueJoin());
        }
        return block;
    }

    /**
     * Entering the body creates X as the break join and writes the pre-body versions into it.
     * Leaving the body writes the end-of-body versions into it as well.
     */
    private Node visitWhileBlock(SSAState<WhileNode, Block> state, Block block, boolean onset) {
        if (onset) {
            // creates the Break join
            AnchorJoin x = state.createAnchorJoin(state.getNode(), "X");
            state.setBreakJoin(x);
            state.writeCurrentTo(x);
        } else {
            state.writeCurrentTo(state.getBreakJoin());
        }

        return block;
    }

    /**
     * Picks the block handler by the construct on top of the stack. Blocks directly under a
     * function or a switch pass through unchanged.
     */
    @Override
    public Node visit(Block block, boolean onset) {

        SSAState state = peek();
        if (state.getNode() instanceof IfNode) {
            return visitIfBlock(state, block, onset);
        }

        if (state.getNode() instanceof ForNode) {
            return visitForBlock(state, block, onset);
        }

        if (state.getNode() instanceof WhileNode) {
            if (((WhileNode) state.getNode()).isDoWhile()) {
                return visitDoWhileBlock(state, block, onset);
            }
            return visitWhileBlock(state, block, onset);
        }

        return block;
    }

    /**
     * On entry, a break writes the current versions into the innermost state's break join. A state
     * without a break join is skipped silently.
     */
    @Override
    public Node visit(BreakNode breakNode, boolean onset) {
        if (onset) {
            SSAState state = peek();
            if (state.getBreakJoin() != null) {
                Optimizer.debug("Writing to breakJoin, tag = " + state.getBreakJoin().getTag());
                state.writeCurrentTo(state.getBreakJoin());
                Optimizer.debug("Now it is " + state.getBreakJoin());
            }
        }
        return breakNode;
    }

    /**
     * The first case creates join X on the switch, saves the pre-switch versions, and makes one
     * join per case, tagged i0, i1 and so on. Each case then restores the saved versions and loads
     * its own join. Leaving a case writes into X.
     */
    @Override
    public Node visit(CaseNode caseNode, boolean onset) {

        SSAState state = peek();
        if (onset) {

            CaseNode[] children = (CaseNode[]) state.getChildren();
            int nChildren = children.length;
            int currentPos = state.getChildIndex(caseNode);

            Optimizer.verify(currentPos < nChildren);

            if (currentPos == 0) {
                // create all i joins for the switch Ji
                state.createAnchorJoin((PhiHolder) state.getNode(), "X");

                state.saveCurrent(); // before the switch
                for (int i = 0; i < nChildren; i++) {
                    state.createAnchorJoin(children[i], "i" + i);
                }
            }
            AnchorJoin x = state.getAnchorJoin("X"); //TODO not sure we use x here
            AnchorJoin a = state.getAnchorJoin("i" + currentPos);

            boolean isLast = (currentPos == nChildren - 1);
            boolean isInitial = ssaPrepare.isFallthru(children[currentPos]);
            // Example: with cases A and B where A falls through, entering B writes A's end
            // versions into i1 before the restore. The first case has no predecessor, so isJoin is
            // false for it.
            boolean isJoin = currentPos > 0 && ssaPrepare.isFallthru(children[currentPos - 1]);

            if (isJoin) {
                state.writeCurrentTo(a);
            }
            state.restoreCurrent();
            state.loadJoin(a);

        } else {
            AnchorJoin x = state.getAnchorJoin("X");
            state.writeCurrentTo(x);
        }

        return caseNode;
    }

    @Override
    public Node visit(CatchNode catchNode, boolean onset) {
        return catchNode;
    }

    @Override
    public Node visit(ContinueNode continueNode, boolean onset) {
        if (onset) {
            SSAState state = peek();
            if (state.getContinueJoin() != null) {
                Optimizer.debug("Writing to continueJoin, tag = " + state.getContinueJoin().getTag());
                state.writeCurrentTo(state.getContinueJoin());
            }
        }
        return continueNode;
    }

    @Override
    public Node visit(ForNode forNode, boolean onset) {
        return forNode;
    }

    @Override
    public Node visit(FunctionNode functionNode, boolean onset) {

        if (onset) {
            push(new SSAState<FunctionNode, Block>(functionNode, null));
        } else {
            pop();
        }
        return functionNode;
    }

    @Override
    public Node visit(IdentNode identNode, boolean onset) {
        if (onset) {
            return identNode;
        }
        return peek().currentVersionOf(identNode);
    }

    private void push(SSAState state) {
        stack.push(state);
    }

    /**
     * Materializes the finished state, then copies its current versions into the enclosing state,
     * so code after the construct reads what it left. Popping the function state finds no parent
     * and copies nothing.
     */
    private SSAState pop() {

        SSAState state = stack.pop();
        state.materialize();

        SSAState top = stack.peek();
        if (top != null) {
            top.setCurrentVersions(state.getCurrentVersions());
        }
        return state;
    }

    private SSAState peek() {
        return stack.peek();
    }

    @Override
    public Node visit(IfNode ifNode, boolean onset) {

        if (onset) {

            // Children are pass then fail, with fail left out when absent, so index 0 is always
            // the pass block that visitIfBlock checks for.
            SSAState<IfNode, Block> state = new SSAState<IfNode, Block>(ifNode, stack.peek()) {

                @Override
                public Block[] getChildren() {
                    if (getNode().getFail() != null) {
                        return new Block[]{getNode().getPass(), getNode().getFail()};
                    }
                    return new Block[]{getNode().getPass()};
                }
            };

            push(state);

        } else {

            SSAState state = peek();
            state.loadJoin(state.getAnchorJoin("X"));

            pop();
        }
        return ifNode;
    }

    @Override
    public Node visit(LabelNode labeledNode, boolean onset) {
        return labeledNode;
    }

    @Override
    public Node visit(ReturnNode returnNode, boolean onset) {
        return returnNode;
    }

    @Override
    public Node visit(SwitchNode switchNode, boolean onset) {

        if (onset) {

            SSAState<SwitchNode, CaseNode> state = new SSAState<SwitchNode, CaseNode>(switchNode, stack.peek()) {

                @Override
                public CaseNode[] getChildren() {

                    List<CaseNode> cases = getNode().getCases();
                    return cases.toArray(new CaseNode[cases.size()]);
                }
            };

            push(state);

        } else {

            SSAState<SwitchNode, CaseNode> state = peek();

            CaseNode[] children = (CaseNode[]) state.getChildren();
            // With no cases, join X was never made, so the lookup is skipped. Otherwise a last
            // case that falls through writes into X once more before X is loaded.
            if (children.length > 0) {
                AnchorJoin x = state.getAnchorJoin("X");
                if (ssaPrepare.isFallthru(children[children.length - 1])) {
                    state.writeCurrentTo(x);
                }
                state.loadJoin(x);
            }

            pop();
        }
        return switchNode;
    }

    @Override
    public Node visit(ThrowNode throwNode, boolean onset) {
        return throwNode;
    }

    @Override
    public Node visit(TryNode tryNode, boolean onset) {
        return tryNode;
    }

    @Override
    public Node visit(VarNode varNode, boolean onset) {
        if (onset) {
            return varNode;
        }

        // Keeps the source, token, finish and initializer, and gives the declared name a fresh
        // version on leave.
        return new VarNode(varNode.getSource(), varNode.getToken(), varNode.getFinish(), assign(varNode.getName(), onset), varNode.getInit());
    }

    @Override
    public Node visit(WhileNode whileNode, boolean onset) {

        if (onset) {

            SSAState<WhileNode, Block> state = new SSAState<WhileNode, Block>(whileNode, stack.peek());
            push(state);

            if (whileNode.isDoWhile()) {

                // For a do-while, B takes the entry versions, C is the continue target, and X is
                // the break join.
                AnchorJoin b = state.createAnchorJoin(whileNode, "B");
                state.writeCurrentTo(b);

                AnchorJoin c = state.createAnchorJoin(whileNode, "C");
                state.setContinueJoin(c);

                AnchorJoin x = state.createAnchorJoin(whileNode, "X");
                state.setBreakJoin(x);

            } else {

                // For a plain while, B takes the entry versions and also serves as the continue
                // target. The break join is made later, when the body is entered.
                AnchorJoin b = state.createAnchorJoin(whileNode, "B");
                state.writeCurrentTo(b);
                state.setContinueJoin(b);

            }
        } else {

            SSAState state = peek();
            if (whileNode.isDoWhile()) {

                // Writes the back edge to B and the exit edge to X, then loads X so that the pop
                // passes on the exit versions.
                state.writeCurrentTo(state.getAnchorJoin("B"));
                state.writeCurrentTo(state.getBreakJoin());
                state.loadJoin(state.getBreakJoin());
                Optimizer.debug("B: " + state.getAnchorJoin("B").toString());
                Optimizer.debug("X: " + state.getBreakJoin().toString());
                Optimizer.debug("C: " + state.getContinueJoin().toString());

            } else {
                // Loads the break join, which relies on visitWhileBlock having created it when the
                // body was entered.
                state.writeCurrentTo(state.getAnchorJoin("B"));
                state.loadJoin(state.getBreakJoin());
            }

            pop();
        }
        return whileNode;
    }

    @Override
    public Node visit(WithNode withNode, boolean onset) {
        return withNode;
    }

}
