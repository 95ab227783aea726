/*
 * Lowers a parsed function tree into a typed, simpler form ahead of code generation. As a
 * NodeOperatorVisitor, its visit methods run on entry (onset true) and on leave (onset false).
 * Entry work mostly defines symbols. Leave work converts operands through convert, gives results a
 * typed temporary via functionNode.newTemporary, folds constants, or swaps the node for a
 * RuntimeNode call. Statement visits rebuild each body in the shared statements list, which
 * visit(Block) and visit(FunctionNode) save and restore around nested bodies. Jumps out of a try
 * get the finally code copied ahead of them by copyFinally.
 */
package com.oracle.nashorn.codegen;

import com.oracle.nashorn.ir.AccessNode;
import com.oracle.nashorn.ir.BaseNode;
import com.oracle.nashorn.ir.BinaryNode;
import com.oracle.nashorn.ir.Block;
import com.oracle.nashorn.ir.BreakNode;
import com.oracle.nashorn.ir.CallNode;
import com.oracle.nashorn.ir.CaseNode;
import com.oracle.nashorn.ir.CatchNode;
import com.oracle.nashorn.ir.ContinueNode;
import com.oracle.nashorn.ir.DoWhileNode;
import com.oracle.nashorn.ir.ExecuteNode;
import com.oracle.nashorn.ir.ForNode;
import com.oracle.nashorn.ir.FunctionNode;
import com.oracle.nashorn.ir.IdentNode;
import com.oracle.nashorn.ir.IfNode;
import com.oracle.nashorn.ir.IndexNode;
import com.oracle.nashorn.ir.LabelNode;
import com.oracle.nashorn.ir.LineNumberNode;
import com.oracle.nashorn.ir.LiteralNode;
import com.oracle.nashorn.ir.Node;
import com.oracle.nashorn.ir.NodeOperatorVisitor;
import com.oracle.nashorn.ir.NodeVisitor;
import com.oracle.nashorn.ir.ObjectNode;
import com.oracle.nashorn.ir.ReferenceNode;
import com.oracle.nashorn.ir.ReturnNode;
import com.oracle.nashorn.ir.RuntimeNode;
import com.oracle.nashorn.ir.SwitchNode;
import com.oracle.nashorn.ir.Symbol;
import com.oracle.nashorn.ir.TernaryNode;
import com.oracle.nashorn.ir.ThrowNode;
import com.oracle.nashorn.ir.TryNode;
import com.oracle.nashorn.ir.UnaryNode;
import com.oracle.nashorn.ir.VarNode;
import com.oracle.nashorn.ir.WhileNode;
import com.oracle.nashorn.ir.WithNode;
import com.oracle.nashorn.parser.Token;
import com.oracle.nashorn.parser.TokenType;
import com.oracle.nashorn.runtime.ErrorManager;
import com.oracle.nashorn.runtime.Mangler;
import com.oracle.nashorn.runtime.Property;
import com.oracle.nashorn.runtime.PropertyMap;
import com.oracle.nashorn.runtime.ScriptFunction;
import com.oracle.nashorn.runtime.ScriptObject;
import com.oracle.nashorn.runtime.ScriptRuntime;
import com.oracle.nashorn.runtime.Source;
import com.oracle.nashorn.runtime.ThrowException;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Lower pass.
 *
 * Defines symbols, assigns types to temporaries, inserts conversions and
 * runtime nodes, folds constant expressions and copies finally blocks
 * wherever control leaves a try.
 */
final class Lower extends NodeOperatorVisitor {

    /** Is lower generating int arithmetic for intermediates? */
    private static final boolean GENERATE_INT_ARITH = false;

    /** Compiler */
    private final Compiler compiler;

    /** Source script */
    private final Source source;

    /** Error while generating code */
    private final ErrorManager errors;

    /** Local statements */
    private List<Node> statements;

    /** Identifier holding the script's evaluation result */
    private IdentNode evalResult;

    /**
     * Constructor
     *
     * @param compiler  compiler to use for lower generation
     */
    public Lower(Compiler compiler) {
        // The compiler supplies unique names for synthetic variables and the global scope map used
        // when a script is lowered.
        this.compiler = compiler;

        // Cached because nearly every synthetic node needs the source; the error manager receives
        // the redefinition reports from visit(VarNode).
        this.source   = compiler.getSource();
        this.errors   = compiler.getErrors();

        // Outer statement list; visit(FunctionNode) and visit(Block) swap in a fresh list for each
        // body and restore this one afterwards.
        this.statements = new ArrayList<>();
    }

    /**
     * Wrap a node that represents a computation in a {@link RuntimeNode}
     * The runtime node shares the start, finish and symbol of the
     * original node.
     *
     * @param binaryNode    the computation node
     * @param request       the runtime request
     *
     * @return the request wrapped in a runtimenode
     */
    private RuntimeNode newRuntime(final BinaryNode binaryNode, final RuntimeNode.Request request) {
        // Both operands are boxed to OBJECT because the runtime request works on untyped values;
        // convert may wrap each operand in a CONVERT node with its own temporary.
        final Node lhs         = convert(binaryNode.lhs(), Type.OBJECT);
        final Node rhs         = convert(binaryNode.rhs(), Type.OBJECT);
        // The rhs finish is only a first value; the start and finish are overwritten just below
        // with the span of the replaced expression.
        final RuntimeNode runtimeNode = new RuntimeNode(source, binaryNode.getToken(), rhs.getFinish(), request, lhs, rhs);

        // Copying the full span makes the runtime node cover exactly the same source range as the
        // binary expression it stands in for.
        runtimeNode.setStart(binaryNode.getStart());
        runtimeNode.setFinish(binaryNode.getFinish());

        // Passing the binary node shares its symbol, so the temporary that callers such as
        // visitADD or visitCmp allocate for the binary becomes the result slot of the runtime
        // call.
        runtimeNode.setSymbol(binaryNode);

        return runtimeNode;
    }

    /**
     * Registers a literal with the current function under a type derived from the Java class of
     * its value, and hands back the same node so callers can use it inline.
     */
    private LiteralNode newLiteral(final LiteralNode literalNode) {
        final Object value = literalNode.getValue();
        Type type = Type.OBJECT;

        // A null value, as produced by newNullLiteral, keeps OBJECT; otherwise Type.typeFor maps
        // the value's class, e.g. a Double value is typed from Double.class.
        if (value != null) {
            type = Type.typeFor(value.getClass());
        }

        functionNode.newLiteral(type, literalNode);

        return literalNode;
    }

    /**
     * Builds a literal with no value at the parent's position; visitTYPEOF passes it as the second
     * runtime argument when there is no property name to look up.
     */
    private LiteralNode newNullLiteral(final Node parent) {
        return newLiteral(new LiteralNode(parent.getSource(), parent.getToken(), parent.getFinish()));
    }

    /**
     * Returns a node that yields the value of node as type: node itself, a folded literal, or a
     * CONVERT unary wrapping node. Whichever is returned also carries node's terminal flags.
     */
    private Node convert(final Node node, final Type type) {
        // The symbol and terminal flags are read before any wrapping, so the flags can be put back
        // onto whatever node is returned.
        final Symbol symbol        = node.getSymbol();
        final int   terminalFlags = node.getTerminalFlags();

        // Only identifiers and property accesses have their symbol type adjusted before the
        // comparison below; all other nodes keep whatever type their temporary already has.
        if (node instanceof AccessNode || node instanceof IdentNode) {
            if (!symbol.isNumber() && !symbol.isInteger()) {
                //if these are non-locals, we need to assume they are objects
                if (!functionNode.isLocal(symbol)) {
                    symbol.setType(Type.OBJECT);
                }
            } else if (symbol.isTemp()) {
                symbol.setType(type);
            }
        }

        final Type symbolType = symbol.getType();
        Node       resultNode = node;

        // When the types already match, node is returned as is and no new temporary is allocated.
        if (!symbolType.equals(type)) {
            // Only constant literal nodes can be converted at compile time; everything else needs
            // a conversion at run time.
            final boolean isLiteral = node instanceof LiteralNode && node.isConstant();

            if (isLiteral) {
                final Object value   = ((LiteralNode)node).getValue();
                final long   token   = node.getToken();
                final int    finish  = node.getFinish();

                // The branches are tried in order String, boolean, int, uint32, long, number; e.g.
                // a Double literal requested as INT becomes a new Integer literal produced by
                // ScriptRuntime.toInteger.
                if (type instanceof Type.ClassType && ((Type.ClassType)type).getClassType() == String.class) {
                    resultNode = newLiteral(new LiteralNode(source, token, finish, ScriptRuntime.toString(value)));
                } else if (Type.isBooleanType(type)) {
                    resultNode = newLiteral(new LiteralNode(source, token, finish, ScriptRuntime.toBoolean(value)));
                } else if (Type.isIntegerType(type)) {
                    resultNode = newLiteral(new LiteralNode(source, token, finish, Integer.valueOf(ScriptRuntime.toInteger(value))));
                } else if (Type.isUint32Type(type)) {
                    resultNode = newLiteral(new LiteralNode(source, token, finish, Long.valueOf(ScriptRuntime.toUint32(value))));
                } else if (Type.isLongType(type)){
                    resultNode = newLiteral(new LiteralNode(source, token, finish, Long.valueOf(ScriptRuntime.toLong(value))));
                } else if (Type.isNumberType(type) || (symbol.isNumeric() && !(symbol.isNumber()))) {
                    resultNode = newLiteral(new LiteralNode(source, token, finish, Double.valueOf(ScriptRuntime.toNumber(value))));
                }
            }

            // Non-literals, and any request for an object type even from a literal, get a CONVERT
            // unary around the original node, whose token is recast to CONVERT; visitCONVERT later
            // merges stacked converts.
            if (!isLiteral || Type.isObjectType(type)) {
                resultNode = new UnaryNode(source, Token.recast(node.getToken(), TokenType.CONVERT), node);
            }

            // The new node gets a temporary of the requested type, which is what later convert
            // calls and operator visits read back through its symbol.
            functionNode.newTemporary(type, resultNode);
        }

        // Restoring the flags keeps the lastStatement checks in visit(Block) and
        // visit(FunctionNode) seeing that the wrapped expression ends control flow.
        resultNode.addFlags(terminalFlags);

        return resultNode;
    }

    /**
     * Marks an expression whose value is unused. A node with a symbol produces a value and is
     * wrapped in a DISCARD unary so the value is dropped; a node without one is only flagged and
     * returned.
     */
    private Node discard(final Node node) {
        // The discard flag goes on node itself even when a wrapper is returned, so the inner node
        // is marked as well.
        node.setDiscard(true);
        if (node.getSymbol() != null) {
            final long token  = node.getToken();
            final Node discard = new UnaryNode(source, Token.recast(token, TokenType.DISCARD), node);
            // The wrapper carries the terminal flags so visit(ExecuteNode) can read them from the
            // expression it stores.
            discard.addFlags(node.getTerminalFlags());

            return discard;
        }

        return node;
    }

    /**
     * Create an assignment of an expression to a new temp
     * @param name temp name
     * @param rhs  rhs
     * @return statement assigning rhs to the temp
     */
    private Node assignToTemp(final String name, final Node rhs) {
        // The rhs token is reused so both the temporary and the assignment point at the location
        // of the returned expression.
        final long token = rhs.getToken();
        // Defined in the current block as an internal var; visit(ReturnNode) passes a
        // compiler-unique name, so it cannot clash with user variables.
        final Symbol symbol = block.defineSymbol(name, Symbol.IS_INTERNAL | Symbol.IS_VAR, null);
        final IdentNode id = new IdentNode(source, token, Token.descPosition(token), name);
        id.setSymbol(symbol);
        // The assignment is wrapped in an ExecuteNode so that accepting it runs the statement
        // visit, which lowers the assignment and appends it to statements.
        return new ExecuteNode(source, token, Token.descPosition(token), new BinaryNode(source, Token.recast(token, TokenType.ASSIGN), id, rhs));
    }

    /**
     * Is this TryNode nested inside another trynode "inside" the target block?
     *
     * @param tryNode the try node to check
     * @param target  target block
     *
     * @return true if inside another TryNode (now not covering) the target
     */
    private boolean isNestedTry(final TryNode tryNode, final Block target) {
        // Walks from the current block outward via getParent until target is reached. Meeting the
        // try body or one of its catch bodies on the way means the jump leaves that try; reaching
        // target without a match means the try also encloses target, so its finally must not run.
        for (Block block = this.block; block != target; block = block.getParent()) {
            if (tryNode.getBody() == block) {
                return true;
            }
            for (final CatchNode catchNode : tryNode.getCatches()) {
                if (catchNode.getBody() == block) {
                    return true;
                }
            }
        }

        return false;
    }

    /**
     * Copy the finally blocks of a try chain into the current statements
     * when control leaves the tries through a break, continue or return
     *
     * @param tryNode the try node
     * @param targetNode the block jumped to, or null for a return
     *
     * @return true if a copied finally block is terminal, false otherwise
     */
    private boolean copyFinally(final TryNode tryNode, final Node targetNode) {
        // A Block target limits the walk by nesting, a loop or switch target by position. For
        // null, as for a return, every try in the chain has its finally copied.
        Block target = null;
        // Only a Block target is tested with isNestedTry; loop and switch targets are tested by
        // source position instead, and a null target copies everything.
        if (targetNode instanceof Block) {
            target = (Block)targetNode;
        }

        //stop at the first try that does not lie between the current block and the target
        for (TryNode tn = tryNode; tn != null; tn = tn.getNext()) {
            // E.g. a break to a labeled block outside two nested tries finds both try bodies on
            // the walk, so both finally blocks are copied in chain order before the break.
            if (target != null && !isNestedTry(tn, target)) {
                return false;
            }
            // a loop or switch target: stop at the first try that does not lie inside it
            if (target == null && targetNode != null && (tn.getStart() < targetNode.getStart() || tn.getFinish() > targetNode.getFinish())) {
                return false;
            }

            Block finallyBody = tn.getFinallyBody();
            if (finallyBody != null) {
                // A fresh copy is lowered at each exit point because visit(TryNode) also emits the
                // same finally body after the try and inside the catch-all, and each place needs
                // its own nodes.
                finallyBody = (Block)finallyBody.copy();
                // Read before visiting, from the unlowered copy, so the decision does not depend
                // on how lowering rewrites the block.
                final boolean hasTerminalFlags = finallyBody.hasTerminalFlags();

                final Node execNode = new ExecuteNode(source, finallyBody.getToken(), finallyBody.getFinish(), finallyBody);
                // Visiting the ExecuteNode lowers the copied block in place and, through
                // visit(ExecuteNode), appends it to statements ahead of the jump that the caller
                // adds afterwards.
                execNode.accept(this);

                //if the finally block has a terminal flag, we are done here.
                if (hasTerminalFlags) {
                    // Moving the flags onto the current block lets visit(Block) stop after this
                    // statement, and the true result tells the caller to drop its jump, which
                    // could never be reached.
                    block.addFlags(finallyBody.getTerminalFlags());
                    return true;
                }
            }
        }

        // No copied finally ended control, so the caller must still emit its own break, continue
        // or return.
        return false;
    }

    /**
     * A synthetic undefined literal at token 0 and position 0; it is not registered with the
     * function until it is accepted or passed to newLiteral.
     */
    private LiteralNode undefined() {
        return new LiteralNode(source, 0L, 0, ScriptRuntime.UNDEFINED);
    }

    /**
     * Appends a final return to a body whose statements do not end control; visit(FunctionNode)
     * calls it only when the function is not already terminal.
     */
    private void guaranteeReturn() {
        final Node lastStatement = Node.lastStatement(statements);
        final Node lit;

        // Scripts always get a return of the eval result variable appended, even when their last
        // statement is already a return.
        if (functionNode.isScript()) {
            lit = new IdentNode(evalResult);
        } else {
            // don't do anything if already returning
            if (lastStatement != null && lastStatement instanceof ReturnNode) {
                return;
            }
            final LiteralNode undefined = undefined();
            // Accepting the literal registers it through visit(LiteralNode) before it becomes the
            // return expression.
            undefined.accept(this);
            lit = undefined;
        }

        // Positioned at the function's last token and finish; accepting it runs visit(ReturnNode),
        // which appends it to statements.
        final ReturnNode returnNode = new ReturnNode(source, functionNode.getLastToken(), functionNode.getFinish(), lit, null);
        returnNode.accept(this);
    }

    /**
     * Entry step shared by all assignments: resolves the target name when the lhs is a plain
     * identifier; property and index targets are returned untouched.
     */
    private Node assignOnset(final BinaryNode binaryNode) {
        final Node lhs = binaryNode.lhs();
        if (!(lhs instanceof IdentNode)) {
            return binaryNode;
        }
        final IdentNode ident  = (IdentNode)lhs;
        final String    name   = ident.getName();
        Symbol symbol = block.findSymbol(name);

        // Assigning to a name no block defines creates a scope symbol for it in the current block,
        // and that symbol is attached to the assignment node.
        if (symbol == null) {
            symbol = block.defineSymbol(name, Symbol.IS_SCOPE, ident);
            binaryNode.setSymbol(symbol);
        } else if (!functionNode.isLocal(symbol)) {
            symbol.findFunction().setNeedsScope();
        }

        return binaryNode;
    }

    /**
     * Patch binary op symbol and type of node. Convert arguments.
     *
     * @param binaryNode the node on which there is an assignment, e.g. a += 17
     * @param destType   the type the operation should have
     */
    private Node assignOffset(final BinaryNode binaryNode, final Type destType) {
        // Leave step for compound assignments: types the target, result and rhs, then marks base
        // and index operands that must keep a slot.
        final Node lhs = binaryNode.lhs();
        final Node rhs = binaryNode.rhs();

        // The target's type is widened to the operation's type before the rhs is converted to it.
        lhs.getSymbol().setType(Type.widest(lhs.getSymbol().getType(), destType));

        // The assignment's own value gets a temporary of destType before the rhs is converted to
        // it; e.g. a -= 1 with destType NUMBER converts the literal 1 to NUMBER.
        functionNode.newTemporary(destType, binaryNode);
        binaryNode.setRHS(convert(rhs, destType));

        // The overflow check's result is not used here; only the call is made.
        mayOverFlow(binaryNode);

        // For a.b op= x and a[i] op= x the base and index are both read and then stored to, so
        // non-constant ones are asked to keep a slot; constants can simply be evaluated again.
        if (lhs instanceof BaseNode) {
            final BaseNode baseNode = (BaseNode)lhs;
            final Node base = baseNode.getBase();
            base.setNeedsSlot(!base.isConstant());

            if (lhs instanceof AccessNode) {
                // An op-assignment to a property of this records that property name on the
                // function, passing the access node itself.
                if (base.isThis()) {
                    final AccessNode accessNode = (AccessNode)lhs;
                    final IdentNode property = accessNode.getProperty();
                    functionNode.addThisProperty(property.getName(), accessNode);
                }
            } else if (lhs instanceof IndexNode) {
                final IndexNode indexNode = (IndexNode)lhs;
                final Node index = indexNode.getIndex();
                index.setNeedsSlot(!index.isConstant());
            }
        }

        return binaryNode;
    }

    /**
     * Helper check for add and assign op String detection. Distinguish between + for String or numerics
     *
     * @param node node to check
     *
     * @return {@code true} if add is a string node
     */
    private boolean isAddString(final Node node) {
        // Recurses through chains of +, returning true if any leaf is a constant String; e.g. (a +
        // 1) + "x" gives true, while a + b gives false because neither leaf is a constant string.
        if (node instanceof BinaryNode && node.isTokenType(TokenType.ADD)) {
            final BinaryNode binaryNode = (BinaryNode)node;
            final Node       lhs        = binaryNode.lhs();
            final Node       rhs        = binaryNode.rhs();

            return isAddString(lhs) || isAddString(rhs);
        }

        return node.isConstant() && node.getObject() instanceof String;
    }

    @Override
    public Node visit(final AccessNode accessNode, final boolean onset) {
        // On leave a property read gets an OBJECT temporary, since nothing in this pass knows a
        // property's type.
        if (!onset) {
            functionNode.newTemporary(Type.OBJECT, accessNode);
        }

        return accessNode;
    }

    @Override
    public Node visit(final Block block, final boolean onset) {
        // The outer list is saved because this block builds its own list from scratch.
        final List<Node> savedStatements = statements;
        // The frame pushed here is popped in the finally clause, so pushes and pops stay paired
        // even if lowering throws.
        block.setFrame(functionNode.pushFrame());

        try {
            statements = new ArrayList<>();

            // Statements are visited one by one here so that anything after a terminal statement
            // is dropped; e.g. { return 1; f(); } keeps only the lowered return.
            for (final Node node : block.getStatements()) {
                node.accept(this);
                final Node last = Node.lastStatement(statements);
                if (last != null && last.isTerminal()) {
                    block.addFlags(last.getTerminalFlags());
                    break; //no more statements
                }
            }

            // The block's statements are replaced by the lowered list, which may contain more or
            // fewer nodes than before.
            block.setStatements(statements);

            return null;
        } finally {
            statements = savedStatements;
            functionNode.popFrame();
        }
    }

    @Override
    public Node visit(final BreakNode breakNode, final boolean onset) {
        // The try chain holds the tries the break sits in; it is null when the break is outside
        // every try, and then no finally code is copied.
        final TryNode tryNode = breakNode.getTryChain();
        if (tryNode != null && copyFinally(tryNode, breakNode.getTargetNode())) {
            //a terminal finally block replaces the break
            return null;
        }

        // The break itself is kept, placed after any copied finally code that did not end control.
        statements.add(breakNode);

        return null;
    }

    @Override
    public Node visit(final CallNode callNode, final boolean onset) {
        // On leave every argument is boxed to OBJECT, the form in which arguments are passed to
        // the callee.
        if (!onset) {
            final List<Node> args     = callNode.getArgs();
            final int        argCount = args.size();

            for (int i = 0; i < argCount; i++) {
                args.set(i, convert(args.get(i), Type.OBJECT));
            }

            final Node func = callNode.getFunction();

            if (func instanceof IdentNode) {
                if (!args.isEmpty()) {
                    final IdentNode  ident     = (IdentNode)func;

                    // Only scope identifiers are considered, so a name that resolves to a local
                    // variable is not given the extra eval arguments.
                    if (ident.isScope()) {
                        final boolean isEval    = "eval".equals(ident.getName());
                        if (isEval) {
                            //eval gets the caller's this and its source location as extra arguments
                            args.add(functionNode.getThisNode());
                            args.add(newLiteral(new LiteralNode(source, ident.getToken(), ident.getFinish(), evalLocation(ident))));
                        }
                    }
                }
            }

            // A call result is always typed OBJECT.
            functionNode.newTemporary(Type.OBJECT, callNode);
        }

        return callNode;
    }

    @Override
    public Node visit(final CaseNode caseNode, final boolean onset) {
        // On leave the body's terminal flags are copied onto the case, so visit(SwitchNode) can
        // ask each case whether it ends control.
        if (!onset) {
            final Block body = caseNode.getBody();
            caseNode.addFlags(body.getTerminalFlags());
        }

        return caseNode;
    }

    @Override
    public Node visit(final CatchNode catchNode, final boolean onset) {
        if (onset) {
            // Only an identifier binding is handled; the catch variable is always typed OBJECT.
            final Node exception = catchNode.getException();
            if (exception instanceof IdentNode) {
                final IdentNode origCatchException = (IdentNode)exception;
                final String name   = origCatchException.getName();
                // The catch variable is defined in the function, which keeps it in its scope object
                // if it has one. If the function already has the name, the catch variable gets a
                // unique name so the existing binding is left untouched.
                Symbol symbol = functionNode.findLocalSymbol(name);
                // E.g. a function with var e and a catch (e): the catch variable gets a unique
                // $exception name and uses of e inside the catch clause are rewritten to it.
                if (symbol != null) {
                    final String uname = compiler.uniqueName("$exception");
                    final IdentNode uniqueCatchException = new IdentNode(source, origCatchException.getToken(), origCatchException.getFinish(), uname);
                    functionNode.defineSymbol(uname, Symbol.IS_VAR, uniqueCatchException).setType(Type.OBJECT);

                    //rewrite all appearances of the original catch identifier to the new one
                    catchNode.accept(new NodeVisitor() {
                        @Override
                        public Node visit(final IdentNode identNode, final boolean innerOnset) {
                            // Only leave-time visits are replaced, and each match gets its own
                            // copy of the renamed identifier.
                            if (!innerOnset && identNode.equals(origCatchException)) {
                                return new IdentNode(uniqueCatchException);
                            }
                            return identNode;
                        }
                    });
                } else {
                    symbol = functionNode.defineSymbol(name, Symbol.IS_VAR, origCatchException);
                    symbol.setType(Type.OBJECT);
                }
            }
        } else {
            // The optional guard condition of the catch clause is converted to BOOLEAN so it can
            // be tested directly.
            final Node exceptionCondition = catchNode.getExceptionCondition();
            if (exceptionCondition != null) {
                catchNode.setExceptionCondition(convert(exceptionCondition, Type.BOOLEAN));
            }
            final Block body = catchNode.getBody();
            // The flags feed the terminal check in visit(TryNode), which requires every catch to
            // be terminal.
            catchNode.addFlags(body.getTerminalFlags());
        }

        return catchNode;
    }

    @Override
    public Node visit(final ContinueNode continueNode, final boolean onset) {
        // Same handling as a break: the try chain decides which finally blocks run before the
        // continue.
        final TryNode tryNode = continueNode.getTryChain();

        if (tryNode != null && copyFinally(tryNode, continueNode.getTargetNode())) {
            //a terminal finally block replaces the continue
            return null;
        }

        // The continue is appended after any copied finally code that did not end control.
        statements.add(continueNode);

        return null;
    }

    @Override
    public Node visit(final DoWhileNode whileNode, final boolean onset) {
        // A do-while is lowered exactly as a while loop; the cast relies on DoWhileNode being a
        // WhileNode.
        return visit((WhileNode)whileNode, onset);
    }

    /**
     * Recognises a statement that already assigns to the eval result, looking through one DISCARD
     * wrapper, so visit(ExecuteNode) does not wrap such a statement a second time.
     */
    private boolean isEvalResultAssignment(final Node statement) {
        Node e = statement;
        if (e.tokenType() == TokenType.DISCARD) {
            e = ((UnaryNode)statement).rhs();
        }
        return e instanceof BinaryNode && ((BinaryNode)e).lhs().equals(evalResult);
    }

    @Override
    public Node visit(final ExecuteNode executeNode, final boolean onset) {
        // All work happens on leave, once the expression has been lowered.
        if (onset) {
            return executeNode;
        }

        Node expression = executeNode.getExpression();
        // Block expressions, such as copied finally bodies, are excluded, so only real expression
        // statements change the script's result value.
        if (functionNode.isScript() && !(expression instanceof Block) && !isEvalResultAssignment(expression)) {
            //in scripts every expression statement value is assigned to the eval result variable
            final IdentNode res = new IdentNode(evalResult);
            // The value is converted to the eval result's symbol type, which visit(FunctionNode)
            // sets to OBJECT.
            expression = new BinaryNode(source, Token.recast(executeNode.getToken(), TokenType.ASSIGN), res, convert(expression, res.getSymbol().getType()));
            // The new assignment gets an OBJECT temporary like any other assignment result.
            functionNode.newTemporary(Type.OBJECT, expression);
        }
        // The statement's value is never used, so the expression is discarded, which wraps it in
        // DISCARD when it has a symbol.
        expression = discard(expression);

        executeNode.setExpression(expression);
        // The flags let visit(Block) and visit(FunctionNode) see that this statement ends control.
        executeNode.addFlags(expression.getTerminalFlags());

        statements.add(executeNode);

        return executeNode;
    }

    @Override
    public Node visit(final ForNode forNode, final boolean onset) {
        // All work happens on leave, after init, test, modify and body have been lowered.
        if (onset) {
            return forNode;
        }

        final Node init = forNode.getInit();
        final Node test = forNode.getTest();
        final Node modify = forNode.getModify();
        // A for-in loop gets an internal iterator variable with a unique $iter name, and its loop
        // variable is typed OBJECT since it receives each iterated value.
        if (forNode.isForIn()) {
            final String uname = compiler.uniqueName("$iter");
            final Symbol iterSymbol = functionNode.defineSymbol(uname, Symbol.IS_INTERNAL | Symbol.IS_VAR, null);
            forNode.setIterator(iterSymbol);
            forNode.getInit().getSymbol().setType(Type.OBJECT);
        } else {
            if (init != null) {
                // Init and modify are evaluated only for their side effects, so their values are
                // discarded.
                forNode.setInit(discard(init));
            }

            if (test != null) {
                // The test is converted to BOOLEAN so the loop can branch on it directly.
                forNode.setTest(convert(test, Type.BOOLEAN));
            } else {
                // We're compiling a "for (init;;modify) {...}" (without a test condition) and need
                // to ensure it doesn't end up being deemed unreachable if the body contains no
                // break statements.
                forNode.setHasGoTo();
            }

            if (modify != null) {
                forNode.setModify(discard(modify));
            }
        }

        final Block body = forNode.getBody();
        // A body that always ends control makes the loop terminal as well.
        if (body.isTerminal()) {
            forNode.setIsTerminal();
        }

        // The loop is appended only after all its parts have been lowered.
        statements.add(forNode);

        return forNode;
    }

    @Override
    public Node visit(final FunctionNode functionNode, final boolean onset) {
        // The default script result is undefined; each named function declaration found below
        // replaces it, so the last one wins and a script of only declarations evaluates to that
        // function.
        Node initialEvalResult = undefined();

        // The parameter shadows the inherited functionNode field, so inside this method
        // functionNode is always the function being lowered; its frame is popped at the end.
        functionNode.setFrame(functionNode.pushFrame());

        final long token     = functionNode.getToken();
        final int  finish    = functionNode.getFinish();

        final boolean isVarArg = functionNode.isVarArg();

        // this is defined first as an internal parameter, typed OBJECT and given a slot, and
        // exposed to later visits through the this symbol and this node.
        final Symbol thisSymbol = functionNode.defineSymbol("this", Symbol.IS_THIS | Symbol.IS_INTERNAL | Symbol.IS_PARAM, null);
        thisSymbol.setType(Type.OBJECT);
        functionNode.setThisSymbol(thisSymbol);
        thisSymbol.setNeedsSlot(true);

        final IdentNode thisNode = new IdentNode(source, token, finish, thisSymbol.getName());
        thisNode.setSymbol(thisSymbol);
        functionNode.setThisNode(thisNode);

        // The scope object arrives as an internal parameter of type ScriptObject and always gets a
        // slot.
        final Symbol scopeSymbol = functionNode.defineSymbol("__scope__", Symbol.IS_INTERNAL | Symbol.IS_PARAM, null);
        scopeSymbol.setType(ScriptObject.class);
        functionNode.setScopeSymbol(scopeSymbol);
        scopeSymbol.setNeedsSlot(true);

        final IdentNode scopeNode = new IdentNode(source, token, finish, scopeSymbol.getName());
        scopeNode.setSymbol(scopeSymbol);
        functionNode.setScopeNode(scopeNode);

        // Variable-argument functions get internal callee, varargs array and arguments symbols,
        // each with a slot.
        if (isVarArg) {
            final Symbol calleeSymbol = functionNode.defineSymbol("__callee__", Symbol.IS_INTERNAL | Symbol.IS_PARAM, null);
            calleeSymbol.setType(ScriptObject.class);
            calleeSymbol.setNeedsSlot(true);

            final IdentNode calleeNode = new IdentNode(source, token, finish, calleeSymbol.getName());
            calleeNode.setSymbol(calleeSymbol);

            final Symbol varArgsSymbol = functionNode.defineSymbol("__varargs__", Symbol.IS_INTERNAL | Symbol.IS_PARAM, null);
            varArgsSymbol.setType(Object[].class);
            functionNode.setArgumentsSymbol(varArgsSymbol);
            varArgsSymbol.setNeedsSlot(true);

            final IdentNode varArgsNode = new IdentNode(source, token, finish, varArgsSymbol.getName());
            varArgsNode.setSymbol(varArgsSymbol);
            functionNode.setArgumentsNode(varArgsNode);

            // When hideArguments is set, the arguments symbol gets a unique name instead of the
            // plain name arguments.
            final String   argumentsName = functionNode.hideArguments() ? functionNode.uniqueName("$arguments") : "arguments";
            final Symbol   argumentsSymbol = functionNode.defineSymbol(argumentsName, Symbol.IS_INTERNAL | Symbol.IS_PARAM, null);
            argumentsSymbol.setType(Type.OBJECT);

            functionNode.setArgumentsSymbol(argumentsSymbol);
            argumentsSymbol.setNeedsSlot(true);

            final IdentNode argumentsNode = new IdentNode(source, token, finish, argumentsSymbol.getName());
            argumentsNode.setSymbol(argumentsSymbol);
            functionNode.setArgumentsNode(argumentsNode);
        }

        // Parameters are typed OBJECT; defineSymbol can return null, which visit(VarNode) reports
        // as a redefinition, and here that case is simply skipped.
        for (final IdentNode ident : functionNode.getParameters()) {
            final String   name = ident.getName();
            final Symbol paramSymbol = functionNode.defineSymbol(name, Symbol.IS_PARAM, ident);
            if (paramSymbol != null) {
                paramSymbol.setType(Type.OBJECT);
            }
        }

        // Named function declarations become ScriptFunction-typed variables of this function.
        for (final FunctionNode fn : functionNode.getFunctions()) {
            final IdentNode ident = fn.getIdent();
            // function declarations are defined in the enclosing function
            if (ident != null && fn.isStatement()) {
                final String functionName = ident.getName();
                final Symbol functionSymbol = functionNode.defineSymbol(functionName, Symbol.IS_VAR, fn);

                functionSymbol.setType(ScriptFunction.class);
                initialEvalResult = ident;
            }
        }

        if (functionNode.isScript()) {
            //define symbols for the properties already in the global scope
            final PropertyMap map = compiler.getScope().getMap();
            for (final Property property : map.getProperties()) {
                final Object key = property.getKey();
                if (key instanceof String) {
                    // Only String keys become symbols; properties with any other key type are not
                    // defined here.
                    functionNode.defineSymbol((String)key, Symbol.IS_SCOPE, null);
                }
            }

            // The eval result variable is created once per Lower instance with a compiler-unique
            // $evalreturn name and typed OBJECT.
            if (evalResult == null) {
                String continuationName = "$evalreturn";
                continuationName = compiler.uniqueName(continuationName);
                evalResult = new IdentNode(source, functionNode.getFirstToken(), functionNode.getFinish(), continuationName);
                final Symbol evalResultSymbol = functionNode.defineSymbol(continuationName, Symbol.IS_INTERNAL | Symbol.IS_VAR, evalResult);
                evalResultSymbol.setType(Type.OBJECT);
            }
        }

        // The outer list is saved and restored in the finally clause, because this body builds its
        // own statements.
        final List<Node> savedStatements = statements;
        statements = new ArrayList<>();

        // Every var declaration is defined up front, so references that appear before the var
        // statement still resolve to the local symbol.
        for (final VarNode var : functionNode.getDeclarations()) {
            final IdentNode ident = var.getName();
            final String name = ident.getName();
            functionNode.defineSymbol(name, Symbol.IS_VAR, ident);
        }

        try {
            // The var nodes of declared functions are lowered first, so their bindings lead the
            // statement list ahead of the body.
            for (final FunctionNode fn : functionNode.getFunctions()) {
                final VarNode varNode = fn.getFunctionVarNode();
                if (varNode != null) {
                    varNode.accept(this);
                }
            }

            if (functionNode.isScript()) {
                // Scripts then start by storing initialEvalResult into the eval result, through
                // the wrapping that visit(ExecuteNode) performs.
                new ExecuteNode(source, functionNode.getFirstToken(), functionNode.getFinish(), initialEvalResult).accept(this);
            }

            // Same early stop as in visit(Block), but tested with hasTerminalFlags; statements
            // after a terminal one are dropped.
            for (final Node node : functionNode.getStatements()) {
                node.accept(this);
                final Node last = Node.lastStatement(statements);
                if (last != null && last.hasTerminalFlags()) {
                    functionNode.addFlags(last.getTerminalFlags());
                    break; //no more statements
                }
            }

            if (!functionNode.isTerminal()) {
                // Without a terminal last statement, a return is appended so every path through
                // the body ends in one.
                guaranteeReturn();
            }

            functionNode.setStatements(statements);

            // Nested functions are lowered after this body's statements are stored, each through
            // this same method with its own statement list.
            for (final FunctionNode fn : functionNode.getFunctions()) {
                fn.accept(this);
            }
        } finally {
            statements = savedStatements;
        }

        // Checked only after the body and nested functions have been lowered, and then a
        // ScriptObject-typed internal __global__ variable with a slot is defined.
        if (functionNode.needsGlobal()) {
            final Symbol globalSymbol = functionNode.defineSymbol("__global__", Symbol.IS_INTERNAL | Symbol.IS_VAR, null);
            globalSymbol.setType(ScriptObject.class);
            functionNode.setGlobalSymbol(globalSymbol);
            globalSymbol.setNeedsSlot(true);

            final IdentNode globalNode = new IdentNode(source, token, finish, globalSymbol.getName());
            globalNode.setSymbol(globalSymbol);
            functionNode.setGlobalNode(globalNode);
        }

        // Pops the frame pushed at the start of this method.
        functionNode.popFrame();

        return null;
    }

    @Override
    public Node visit(final IdentNode identNode, final boolean onset) {
        // The name is resolved through the current block's symbol lookup.
        final String name  = identNode.getName();

        final Symbol symbol = block.findSymbol(name);

        if (symbol != null) {
            identNode.setSymbol(symbol);

            if (!functionNode.isLocal(symbol)) {
                //non-local access needs the scope of the defining function
                symbol.findFunction().setNeedsScope();
            }
        } else {
            // Names that no block defines are recorded with useSymbol together with the node that
            // refers to them.
            block.useSymbol(name, identNode);
        }

        return null;
    }

    @Override
    public Node visit(final IfNode ifNode, final boolean onset) {
        if (!onset) {
            // On leave the test is converted to BOOLEAN and the if is appended after its branches
            // have been lowered.
            ifNode.setTest(convert(ifNode.getTest(), Type.BOOLEAN));
            statements.add(ifNode);
        }

        return ifNode;
    }

    @Override
    public Node visit(final IndexNode indexNode, final boolean onset) {

        if (onset) {
            return indexNode;
        }

        final Node index = indexNode.getIndex();
        // A numeric index is converted to NUMBER, or to INT when GENERATE_INT_ARITH is on, which
        // it is not.
        if (index.isNumeric()) {
            indexNode.setIndex(convert(index, GENERATE_INT_ARITH ? Type.INT : Type.NUMBER));
        }

        //a constant non-numeric string index becomes a property access
        if (index.isConstant() && index.getObject() instanceof String) {
            final String name = index.getObject().toString();
            // E.g. o["foo"] becomes o.foo. A numeric string such as "1", the empty string, or a
            // name for which Mangler.mangle returns a value all keep the index form.
            if (!ScriptRuntime.isNumber(name) && !name.isEmpty() && Mangler.mangle(name) == null) {
                final IdentNode identNode = new IdentNode(source, index.getToken(), index.getFinish(), name);
                // The new property identifier is visited so it is resolved like any other
                // identifier.
                identNode.accept(this);
                final AccessNode accessNode = new AccessNode(source, indexNode.getToken(), indexNode.getFinish(), indexNode.getBase(), identNode);
                // The access replaces the index node and gets its own OBJECT temporary.
                functionNode.newTemporary(Type.OBJECT, accessNode);
                return accessNode;
            }
        }

        // An index read is typed OBJECT.
        functionNode.newTemporary(Type.OBJECT, indexNode);

        return indexNode;
    }

    @Override
    public Node visit(final LabelNode labeledNode, final boolean onset) {
        final  Block body = labeledNode.getBody();

        // The body is lowered here, and its terminal flags make the label statement terminal too.
        body.accept(this);
        labeledNode.addFlags(body.getTerminalFlags());

        statements.add(labeledNode);

        return null;
    }

    @Override
    public Node visit(final LineNumberNode lineNumberNode, final boolean onset) {
        // Line number markers are kept in order among the lowered statements.
        statements.add(lineNumberNode);
        return null;
    }

    @Override
    public Node visit(final LiteralNode literalNode, final boolean onset) {
        // A this literal is bound to the function's this symbol and makes the function keep its
        // scope.
        if (literalNode.isTokenType(TokenType.THIS)) {
            literalNode.setSymbol(functionNode.getThisSymbol());
            functionNode.setNeedsScope();
            return null;
        }

        final Object value = literalNode.getValue();

        // A literal that wraps a node has that node visited; a non-null result is wrapped in a new
        // registered literal and returned in its place.
        if (value instanceof Node) {
            final Node node = ((Node)value).accept(this);
            if (node != null) {
                return newLiteral(new LiteralNode(source, node.getToken(), node.getFinish(), node));
            }
        } else if (literalNode.isArray()) {
            Node[] array = (Node[]) value;
            // Only a non-empty array without holes can be numeric; e.g. [1, 2] may be, while []
            // and [1,,2] are treated as objects.
            boolean isNumeric = array.length > 0 && !Arrays.asList(array).contains(null); //empty array or holes: Object
            for (int i = 0; i < array.length; i++) {
                // null elements are elisions and are preserved
                if (array[i] != null) {
                    array[i] = array[i].accept(this);
                    isNumeric &= array[i] == null || array[i].isNumeric();
                }
            }
            for (int i = 0; i < array.length; i++) {
                // preserve nulls if any.
                if (array[i] != null) {
                    // Every non-hole element is converted to NUMBER (INT if GENERATE_INT_ARITH)
                    // when all elements were numeric, otherwise to OBJECT.
                    array[i] = convert(array[i], isNumeric ? (GENERATE_INT_ARITH ? Type.INT : Type.NUMBER) : Type.OBJECT);
                }
            }
        }

        // Finally the literal itself is registered with a type taken from its value.
        newLiteral(literalNode);

        return null;
    }

    @Override
    public Node visit(final ObjectNode objectNode, final boolean onset) {
        if (onset) {
            // Unlike most expressions, an object literal gets its OBJECT temporary on entry.
            functionNode.newTemporary(Type.OBJECT, objectNode);
        }

        return objectNode;
    }

    @Override
    public Node visit(final ReferenceNode referenceNode, final boolean onset) {
        if (!onset) {
            // On leave a reference gets an OBJECT temporary.
            functionNode.newTemporary(Type.OBJECT, referenceNode);
        }

        return referenceNode;
    }

    @Override
    public Node visit(final ReturnNode returnNode, final boolean onset) {
        final TryNode tryNode = returnNode.getTryChain();
        final Node expression = returnNode.getExpression();

        if (tryNode != null) {
            // Inside a try the value is computed into a unique $return temporary before the
            // finally code runs; e.g. return x with finally { x = 2 } still returns the x read
            // before the finally.
            if (expression != null) {
                final String name     = compiler.uniqueName("$return");
                final Node assignTemp = assignToTemp(name, expression);

                assignTemp.accept(this);
                // If a copied finally ends control, the return is dropped; the temp assignment
                // stays in place.
                if (copyFinally(tryNode, null)) {
                    return null;
                }

                // The return then reads the temporary, resolved through visit(IdentNode).
                final IdentNode temp = new IdentNode(source, returnNode.getToken(), returnNode.getFinish(), name);
                temp.accept(this);
                returnNode.setExpression(temp);
            } else if (copyFinally(tryNode, null)) {
                return null;
            }
        } else if (expression != null) {
            // Outside any try the expression is lowered directly and replaced by the visitor's
            // result.
            returnNode.setExpression(expression.accept(this));
        }

        // The return comes after any copied finally code that did not end control.
        statements.add(returnNode);

        return null;
    }

    @Override
    public Node visit(final SwitchNode switchNode, final boolean onset) {
        if (onset) {
            return switchNode;
        }

        final Node                expression  = switchNode.getExpression();
        // An integer switch needs a numeric expression and every non-default test to be a numeric
        // literal whose int32 value equals its number; e.g. case 3 qualifies, while case 3.5 or
        // case "a" does not.
        boolean                   allInteger  = expression.isNumeric();
        final List<CaseNode>      cases       = switchNode.getCases();
        final CaseNode            defaultCase = switchNode.getDefaultCase();
        // An empty case list starts with allTerminal false; it is updated only while the integer
        // check runs.
        boolean allTerminal                   = !cases.isEmpty();

        if (allInteger) {
            //check if the remaining cases can all be represented by an int
            for (final CaseNode caseNode : cases) {
                final Node test = caseNode.getTest();

                if (test == null) {
                    continue;
                }

                if (test instanceof LiteralNode && test.isNumeric() && test.getInt32() == test.getNumber()) {
                    allTerminal &= caseNode.isTerminal();
                } else {
                    allInteger = false;
                    break;
                }
            }
        }

        if (allTerminal && defaultCase != null && defaultCase.isTerminal()) {
            switchNode.isTerminal();
        }

        // The existing conversion applies only to the object path; integer switches keep their
        // expression and tests as they are.
        if (!allInteger) {
            //not an integer switch: the expression and all case tests are compared as objects
            switchNode.setExpression(convert(expression, Type.OBJECT));
            for (final CaseNode caseNode : cases) {
                final Node test = caseNode.getTest();
                if (test != null) {
                    caseNode.setTest(convert(test, Type.OBJECT));
                }
            }
        }

        // The switch value is held in an internal $tag variable, typed INT for an integer switch
        // and OBJECT otherwise.
        final String   tagName   = compiler.uniqueName("$tag");
        final Symbol symbol = functionNode.defineSymbol(tagName, Symbol.IS_INTERNAL | Symbol.IS_VAR, null);

        symbol.setType(allInteger ? Type.INT : Type.OBJECT);
        switchNode.setTag(symbol);

        statements.add(switchNode);

        return switchNode;
    }

    @Override
    public Node visit(final ThrowNode throwNode, final boolean onset) {
        if (!onset) {
            // On leave the thrown value is boxed to OBJECT and the throw is appended.
            throwNode.setExpression(convert(throwNode.getExpression(), Type.OBJECT));
            statements.add(throwNode);
        }

        return throwNode;
    }

    @Override
    public Node visit(final TryNode tryNode, final boolean onset) {
        final Block  body         = tryNode.getBody();
        final Block  finallyBody  = tryNode.getFinallyBody();
        final Source tryNodeSource = tryNode.getSource();
        final long   token        = tryNode.getToken();
        final int    finish       = tryNode.getFinish();

        if (onset) {
            // A try without finally needs no restructuring on entry.
            if (finallyBody == null) {
                return tryNode;
            }

            //the body becomes a copy of this try without its finally,
            //and a catch-all runs the finally code and rethrows
            final TryNode newTry = (TryNode)tryNode.copy();
            // The copy without a finally becomes the only statement of the body, so try {B} catch
            // (C) finally {F} becomes try { try {B} catch (C) } catch ($exception) { F; throw
            // $exception } followed by F.
            newTry.setFinallyBody(null);

            body.setStatements(new ArrayList<Node>(Arrays.asList(newTry)));
            // The block chain is fixed after the body's contents are replaced by the copy.
            body.fixBlockChain(functionNode);

            final String  name         = compiler.uniqueName("$exception");
            final IdentNode  exception = new IdentNode(tryNodeSource, token, finish, name);
            final Block catchBody    = new Block(tryNodeSource, token, finish, block, functionNode);
            // A copy of the finally runs inside the catch-all before the exception is thrown
            // again.
            catchBody.addStatement(new ExecuteNode(tryNodeSource, finallyBody.getToken(), finallyBody.getFinish(), finallyBody.copy()));
            catchBody.addStatement(new ThrowNode(tryNodeSource, token, finish, exception, tryNode));

            final CatchNode catchNode = new CatchNode(tryNodeSource, token, finish, new IdentNode(exception), null, catchBody);

            // The original catches are replaced by the single catch-all; the handlers from the
            // source live on in the inner copy.
            tryNode.setCatches(new ArrayList<>(Arrays.asList(catchNode)));
        } else {
            // The try is terminal only when its body, every catch, and its finally, if any, all
            // end control.
            boolean allTerminal = body.isTerminal() && (finallyBody == null || finallyBody.isTerminal());
            for (final CatchNode catchNode : tryNode.getCatches()) {
                allTerminal &= catchNode.isTerminal();
            }
            if (allTerminal) {
                tryNode.setIsTerminal();
            }

            // Each try gets its own internal symbol with a unique $exception name, typed
            // ThrowException and stored on the try.
            final String   name       = compiler.uniqueName("$exception");
            final Symbol symbol     = functionNode.defineSymbol(name, Symbol.IS_INTERNAL | Symbol.IS_VAR, null);

            symbol.setType(ThrowException.class);
            tryNode.setException(symbol);

            statements.add(tryNode);

            // The finally block is then taken off the try and appended after it, covering normal
            // completion, while the catch-all covers exceptions and copyFinally covers jumps.
            if (finallyBody != null) {
                //the finally body follows the try as a plain statement
                tryNode.setFinallyBody(null);
                statements.add(finallyBody);
            }
        }
        return tryNode;
    }

    @Override
    public Node visit(final VarNode varNode, final boolean onset) {
        final Node init = varNode.getInit();
        // On entry the variable is defined in the current block; a null symbol means the name is
        // already defined there and is reported as an error.
        if (onset) {

            final IdentNode ident = varNode.getName();
            final String name = ident.getName();

            final Symbol symbol = block.defineSymbol(name, Symbol.IS_VAR, ident);
            if (symbol != null) {
                varNode.setSymbol(symbol);

                // The var statement is appended on entry, before its initialiser is lowered.
                statements.add(varNode);
            } else {
                errors.error("Redefinition of \"" + name + "\"", ident.getSource(), ident.getToken());
            }
        } else {
            if (init != null) {
                assert !onset;
                final Symbol symbol = varNode.getSymbol();
                // A numeric init widens the variable to a number, and any other init makes it an
                // object. Without an init the type is left as it is.
                if (init.isNumeric()) {
                    // The numeric init is converted to NUMBER (INT only if GENERATE_INT_ARITH)
                    // before the symbol itself is set to NUMBER.
                    varNode.setInit(convert(init, GENERATE_INT_ARITH ? Type.INT : Type.NUMBER));
                    symbol.setType(Type.NUMBER);
                } else {
                    symbol.setType(Type.OBJECT);
                }
            }
        }

        return varNode;
    }

    @Override
    public Node visit(final WhileNode whileNode, final boolean onset) {

        // All work happens on leave, after the test and body have been lowered.
        if (onset) {
            return whileNode;
        }

        final Node test  = whileNode.getTest();
        final Block body = whileNode.getBody();

        if (test != null) {
            // The test is converted to BOOLEAN for a direct branch.
            whileNode.setTest(convert(test, Type.BOOLEAN));
        } else {
            // We're compiling a loop without a test and need to ensure it doesn't end up
            // being deemed unreachable if the body contains no break statements.
            whileNode.setHasGoTo();
        }

        // A body that always ends control makes the loop terminal.
        if (body.isTerminal()) {
            whileNode.setIsTerminal();
        }

        // The loop is appended after its parts are lowered.
        statements.add(whileNode);

        return whileNode;
    }

    @Override
    public Node visit(final WithNode withNode, final boolean onset) {
        // On leave a with statement is terminal when its body is, and is appended to the
        // statements.
        if (!onset) {
            final Block body = withNode.getBody();
            if (body.isTerminal()) {
                withNode.setIsTerminal();
            }
            statements.add(withNode);
        }
        return withNode;
    }

    /**
     * Type of a unary arithmetic operation
     *
     * @param unaryNode the node
     *
     * @return null if the operand has no symbol, number otherwise
     */
    private static Type unaryType(final UnaryNode unaryNode) {
        // NUMBER whenever the operand has a symbol, null when it does not.
        final Symbol rhs = unaryNode.rhs().getSymbol();
        if (rhs == null) {
            return null;
        }

        return Type.NUMBER;
    }

    /**
     * Visit a unary node and change it to the correct type
     * @param unaryNode unary node
     * @param onset true if node is onset, false if node is leave
     * @param type eval type
     * @return processed node
     */
    public Node visitUnary(final UnaryNode unaryNode, final boolean onset, final Type type) {
        // All typing happens on leave, once the operand has been lowered.
        if (onset) {
            return unaryNode;
        }

        // A constant operand is folded first, in which case no conversion or temporary is created
        // for the unary node.
        final Node c = constEval(unaryNode);
        if (c != null) {
            return c;
        }

        // The operand is converted to the operator's type, and the result gets a temporary of the
        // same type.
        unaryNode.setRHS(convert(unaryNode.rhs(), type));
        functionNode.newTemporary(type, unaryNode);

        return unaryNode;
    }

    private Node constEval(final UnaryNode n) {
        final Node rhs = n.rhs();
        // Only constant operands can be folded; anything else returns null and is typed by
        // visitUnary.
        if (!rhs.isConstant()) {
            return null;
        }
        final LiteralNode literalNode;

        final long token  = n.getToken();
        final int  finish = n.getFinish();

        switch(n.tokenType()) {
        case ADD:
            // Unary plus folds to a Double, e.g. +5 becomes the literal 5.0.
            literalNode = new LiteralNode(source, token, finish, Double.valueOf(n.isInteger() ? rhs.getInt32() : ScriptRuntime.toDouble(rhs.getNumber())));
            break;
        case SUB:
            // Negation also folds to a Double, e.g. -3 becomes the literal -3.0.
            literalNode = new LiteralNode(source, token, finish, Double.valueOf(n.isInteger() ? -rhs.getInt32() : ScriptRuntime.toDouble(-rhs.getNumber())));
            break;
        case NOT:
            // Logical not folds to the negated boolean value of the operand.
            literalNode = new LiteralNode(source, token, finish, !rhs.getBoolean());
            break;
        case BIT_NOT:
            // Bitwise not folds on the int32 value with Java semantics, e.g. ~5 becomes the
            // Integer literal -6.
            literalNode = new LiteralNode(source, token, finish, Integer.valueOf(~rhs.getInt32()));
            break;
        default:
            // All other unary operators are not folded.
            return null;
        }
        return newLiteral(literalNode);
    }

    @Override
    public Node visitADD(final UnaryNode unaryNode, final boolean onset) {
        assert !unaryNode.isInteger() : "can this happen? How?";
        // The result type comes from unaryType, so it is NUMBER for any operand that has a symbol.
        return visitUnary(unaryNode, onset, unaryType(unaryNode));
    }

    @Override
    public Node visitBIT_NOT(final UnaryNode unaryNode, final boolean onset) {
        // Bitwise not works on INT for the operand and the result.
        return visitUnary(unaryNode, onset, Type.INT);
    }

    @Override
    public Node visitCONVERT(final UnaryNode unaryNode, final boolean onset) {
        if (!onset) {
            final Node rhs = unaryNode.rhs();
            // E.g. CONVERT(CONVERT(x)) collapses to the inner node, which takes the outer symbol
            // so that the outer conversion's type wins.
            if (rhs.isTokenType(TokenType.CONVERT)) {
                //two converts back to back are idempotent
                rhs.setSymbol(unaryNode.getSymbol());
                return rhs;
            }
        }
        return unaryNode;
    }

    @Override
    public Node visitDECINC(final UnaryNode unaryNode, final boolean onset) {
        if (onset) {
            return unaryNode;
        }

        final Node rhs = unaryNode.rhs();
        // As in assignOffset, for ++a.b or a[i]-- the base and index are both read and stored to,
        // so non-constant ones keep a slot.
        if (rhs instanceof BaseNode) {
            final BaseNode baseNode = (BaseNode)rhs;
            final Node base = baseNode.getBase();
            base.setNeedsSlot(!base.isConstant());

            if (rhs instanceof IndexNode) {
                final IndexNode indexNode = (IndexNode)rhs;
                final Node index = indexNode.getIndex();
                index.setNeedsSlot(!index.isConstant());
            }
        }
        // Increment and decrement results are typed NUMBER.
        functionNode.newTemporary(Type.NUMBER, unaryNode);
        return unaryNode;
    }

    @Override
    public Node visitDELETE(final UnaryNode unaryNode, final boolean onset) {
        if (onset) {
            return unaryNode;
        }

        final Node rhs = unaryNode.rhs();

        final long token  = unaryNode.getToken();
        final int  finish = unaryNode.getFinish();
        // The true literal is prepared up front for the operands where delete always yields true.
        final LiteralNode trueNode = newLiteral(new LiteralNode(source, token, finish, true));
        final RuntimeNode node;

        // delete o.p becomes a runtime DELETE on the boxed base with the property name as a string
        // literal.
        if (rhs instanceof AccessNode) {
            final AccessNode acc  = (AccessNode)rhs;
            final IdentNode property = acc.getProperty();
            node = new RuntimeNode(source, token, finish, RuntimeNode.Request.DELETE, convert(acc.getBase(), Type.OBJECT),
                    newLiteral(new LiteralNode(source, property.getToken(), property.getFinish(), property.getName())));
        } else if (rhs instanceof IndexNode) {
            final IndexNode indexNode = (IndexNode)rhs;
            // delete o[i] passes both the base and the index to the runtime as objects.
            node = new RuntimeNode(source, token, finish, RuntimeNode.Request.DELETE, convert(indexNode.getBase(), Type.OBJECT), convert(indexNode.getIndex(), Type.OBJECT));
        } else  {
            if (rhs instanceof IdentNode) {
                final IdentNode ident      = (IdentNode)rhs;
                // Parameters and declared variables cannot be deleted, so they get the FAIL_DELETE
                // request instead of DELETE.
                final boolean failDelete   = ident.isParam() || ident.isVar();
                final Node literalNode = newLiteral(new LiteralNode(source, ident.getToken(), ident.getFinish(), ident.getName()));

                if (failDelete && "this".equals(ident.getName())) {
                    // delete this evaluates the operand as a statement and yields true without a
                    // runtime call.
                    statements.add(new ExecuteNode(source, token, finish, rhs));
                    functionNode.newTemporary(Type.BOOLEAN, trueNode);
                    return trueNode;
                }

                // Other identifiers are deleted by name from the function's scope object.
                node = new RuntimeNode(
                source, token, finish,
                failDelete ? RuntimeNode.Request.FAIL_DELETE : RuntimeNode.Request.DELETE,
                    convert(functionNode.getScopeNode(), Type.OBJECT),
                    literalNode);
            } else {
                // Any other operand, e.g. delete f(), is evaluated only for its side effects and
                // the expression yields true.
                statements.add(new ExecuteNode(source, token, finish, rhs));
                functionNode.newTemporary(Type.BOOLEAN, trueNode);
                return trueNode;
            }

        }

        // The runtime node takes the unary node's BOOLEAN temporary as its symbol.
        functionNode.newTemporary(Type.BOOLEAN, unaryNode);

        node.setSymbol(unaryNode);

        return node;
    }

    @Override
    public Node visitDISCARD(final UnaryNode unaryNode, final boolean onset) {
        // Discard nodes are left unchanged.
        return unaryNode;
    }

    @Override
    public Node visitNEW(final UnaryNode unaryNode, final boolean onset) {
        if (onset) {
            // On entry the inner call is marked as a construction; the cast expects the operand of
            // new to be a CallNode.
            final Node rhs = unaryNode.rhs();
            final CallNode callNode = (CallNode)rhs;
            callNode.setIsNew();
        } else {
            // A new expression yields an OBJECT.
            functionNode.newTemporary(Type.OBJECT, unaryNode);
        }
        return unaryNode;
    }

    @Override
    public Node visitNOT(final UnaryNode unaryNode, final boolean onset) {
        // Logical not is typed BOOLEAN for the operand and the result.
        return visitUnary(unaryNode, onset, Type.BOOLEAN);
    }

    @Override
    public Node visitTYPEOF(final UnaryNode unaryNode, final boolean onset) {
        if (onset) {
            return unaryNode;
        }

        final Node rhs    = unaryNode.rhs();
        final long token  = unaryNode.getToken();
        final int  finish = unaryNode.getFinish();

        final RuntimeNode node;
        // typeof o.p becomes a runtime TYPEOF on the base with the property name as a string
        // literal.
        if (rhs instanceof AccessNode) {
            final AccessNode acc = (AccessNode)rhs;
            final IdentNode property = acc.getProperty();

            node = new RuntimeNode(source, token, finish, RuntimeNode.Request.TYPEOF, convert(acc.getBase(), Type.OBJECT),
                    newLiteral(new LiteralNode(source, property.getToken(), property.getFinish(), property.getName())));
        } else if (rhs instanceof IndexNode) {
            final IndexNode indexNode = (IndexNode)rhs;
            node = new RuntimeNode(source, token, finish, RuntimeNode.Request.TYPEOF, convert(indexNode.getBase(), Type.OBJECT), convert(indexNode.getIndex(), Type.OBJECT));
        } else if (rhs instanceof IdentNode) {
            final IdentNode ident = (IdentNode)rhs;

            // Parameters and variables pass their value with a null-literal name, since they can
            // be read directly.
            if (ident.isParam() || ident.isVar()) {
                node = new RuntimeNode(source, token, finish, RuntimeNode.Request.TYPEOF, convert(rhs, Type.OBJECT), newNullLiteral(unaryNode));
            } else {
                // Other identifiers are passed by name against the function's scope object rather
                // than read directly.
                node = new RuntimeNode(source, token, finish, RuntimeNode.Request.TYPEOF,
                        convert(functionNode.getScopeNode(), Type.OBJECT),
                        newLiteral(new LiteralNode(source, ident.getToken(), ident.getFinish(), ident.getName())));
            }
        } else {
            // Any other expression passes its boxed value with a null-literal name.
            node = new RuntimeNode(source, token, finish, RuntimeNode.Request.TYPEOF, convert(rhs, Type.OBJECT), newNullLiteral(unaryNode));
        }

        functionNode.newTemporary(Type.OBJECT, unaryNode);

        node.setSymbol(unaryNode);

        return node;
    }

    @Override
    public Node visitSUB(final UnaryNode unaryNode, final boolean onset) {
        assert !unaryNode.isInteger() : "can this happen?";
        return visitUnary(unaryNode, onset, unaryType(unaryNode));
    }

    @Override
    public Node visitVOID(final UnaryNode unaryNode, final boolean onset) {
        if (onset) {
            return unaryNode;
        }

        final Node rhs = unaryNode.rhs();
        // The result is typed OBJECT, and the runtime VOID request receives the boxed operand, so
        // the operand is still evaluated.
        functionNode.newTemporary(Type.OBJECT, unaryNode);
        final RuntimeNode node = new RuntimeNode(source, unaryNode.getToken(), unaryNode.getFinish(), RuntimeNode.Request.VOID, convert(rhs, Type.OBJECT));
        node.setSymbol(unaryNode);
        return node;
    }

    private static Type binaryType(final BinaryNode binaryNode) {
        // NUMBER when both operands have symbols, null as soon as either one lacks a symbol.
        final Symbol lhs       = binaryNode.lhs().getSymbol();

        if (lhs == null) {
            return null;
        }

        final Symbol rhs       = binaryNode.rhs().getSymbol();

        if (rhs == null) {
            return null;
        }

        return Type.NUMBER;
    }

    private Node visitBinary(final BinaryNode binaryNode, final boolean onset, final Type type) {
        // Shorthand for using the same type for the result and both operands.
        return visitBinary(binaryNode, onset, type, type, type);
    }

    /**
     * Patch binary op symbol and type of a symbol for a binary node
     * @param binaryNode node
     * @param onset true for on set, else leave
     * @param dest type of the result
     * @param src0 type to convert the lhs to, or null to leave it
     * @param src1 type to convert the rhs to, or null to leave it
     * @return processed node
     */
    private Node visitBinary(final BinaryNode binaryNode, final boolean onset, final Type dest, final Type src0, final Type src1) {
        if (onset) {
            return binaryNode;
        }

        // Constant folding is tried before any conversion; a folded literal replaces the whole
        // node.
        final Node c = constEval(binaryNode);
        if (c != null) {
            return c;
        }

        // A null source type leaves that operand unconverted, which is how visitAND and visitOR
        // keep their operands as they are.
        if (src0 != null) {
            binaryNode.setLHS(convert(binaryNode.lhs(), src0));
        }

        if (src1 != null) {
            binaryNode.setRHS(convert(binaryNode.rhs(), src1));
        }

        functionNode.newTemporary(dest, binaryNode);

        return binaryNode;
   }

   private Node constEval(final BinaryNode n) {
       final Node lhs = n.lhs();
       final Node rhs = n.rhs();

       // Folding needs both operands to be constants; otherwise null is returned and the node is
       // typed normally.
       if (lhs.isConstant() && rhs.isConstant()) {
           LiteralNode literalNode;

           final long token  = n.getToken();
           final int  finish = n.getFinish();

           switch (n.tokenType()) {
           case SUB:
               // Arithmetic results are Doubles, e.g. 7 - 2 folds to 5.0 and 7 / 2 to 3.5.
               literalNode = new LiteralNode(source, token, finish, Double.valueOf(ScriptRuntime.toDouble(lhs.getNumber() - rhs.getNumber())));
               break;
           case DIV:
               literalNode = new LiteralNode(source, token, finish, Double.valueOf(ScriptRuntime.toDouble(lhs.getNumber() / rhs.getNumber())));
               break;
           case EQ:
               // Comparisons are computed by ScriptRuntime on the operand objects, and the
               // registered boolean literal is returned directly.
               return newLiteral(new LiteralNode(source, token, finish, ScriptRuntime.EQ(lhs.getObject(), rhs.getObject())));
           case EQ_STRICT:
               return newLiteral(new LiteralNode(source, token, finish, ScriptRuntime.EQ_STRICT(lhs.getObject(), rhs.getObject())));
           case GE:
               return newLiteral(new LiteralNode(source, token, finish, ScriptRuntime.GE(lhs.getObject(), rhs.getObject())));
           case GT:
               return newLiteral(new LiteralNode(source, token, finish, ScriptRuntime.GT(lhs.getObject(), rhs.getObject())));
           case LE:
               return newLiteral(new LiteralNode(source, token, finish, ScriptRuntime.LE(lhs.getObject(), rhs.getObject())));
           case LT:
               return newLiteral(new LiteralNode(source, token, finish, ScriptRuntime.LT(lhs.getObject(), rhs.getObject())));
           case MOD:
               literalNode = new LiteralNode(source, token, finish, Double.valueOf(ScriptRuntime.toDouble(lhs.getNumber() % rhs.getNumber())));
               break;
           case MUL:
               literalNode = new LiteralNode(source, token, finish, Double.valueOf(ScriptRuntime.toDouble(lhs.getNumber() * rhs.getNumber())));
               break;
           case NE:
               return newLiteral(new LiteralNode(source, token, finish, ScriptRuntime.NE(lhs.getObject(), rhs.getObject())));
           case NE_STRICT:
               return newLiteral(new LiteralNode(source, token, finish, ScriptRuntime.NE_STRICT(lhs.getObject(), rhs.getObject())));

           case BIT_OR:
               // Bitwise operators work on the int32 values, e.g. 6 | 3 folds to the Integer 7.
               literalNode =  new LiteralNode(source, token, finish, Integer.valueOf(lhs.getInt32() | rhs.getInt32()));
               break;
           case BIT_XOR:
               literalNode =  new LiteralNode(source, token, finish, Integer.valueOf(lhs.getInt32() ^ rhs.getInt32()));
               break;
           case BIT_AND:
               literalNode = new LiteralNode(source, token, finish, Integer.valueOf(lhs.getInt32() & rhs.getInt32()));
               break;
           case SAR:
               // Java masks an int shift count to its low five bits, so 1 << 33 folds to 2.
               literalNode = new LiteralNode(source, token, finish, Integer.valueOf(lhs.getInt32() >> rhs.getInt32()));
               break;
           case SHL:
               literalNode = new LiteralNode(source, token, finish, Integer.valueOf(lhs.getInt32() << rhs.getInt32()));
               break;
           case SHR:
               // Unsigned shift uses the uint32 value and a count masked to five bits, giving a
               // Long; e.g. -1 >>> 28 is 4294967295 >>> 28, which is 15.
               literalNode = new LiteralNode(source, token, finish, Long.valueOf(ScriptRuntime.toUint32(lhs.getNumber()) >>> (rhs.getInt32() & 31)));
               break;
           case OR:
               // Logical or and and return one of the operand nodes itself, chosen by the truth
               // value of the lhs; e.g. true || x yields the true literal.
               return ScriptRuntime.toBoolean(lhs.getObject()) ? lhs : rhs;
           case AND:
               return ScriptRuntime.toBoolean(lhs.getObject()) ? rhs : lhs;
           default:
               return null;
           }
           return newLiteral(literalNode);
       }
       return null;
   }

    @Override
    public Node visitADD(final BinaryNode binaryNode, final boolean onset) {
        if (onset) {
            return binaryNode;
        }

        final Node lhs  = binaryNode.lhs();
        final Node rhs  = binaryNode.rhs();

        // Two numeric operands take the arithmetic path, with the result typed through binaryType.
        if (lhs.isNumeric() && rhs.isNumeric()) {
            return visitBinary(binaryNode, onset, binaryType(binaryNode));
        } else if (isAddString(binaryNode)) {
            binaryNode.setLHS(convert(lhs, Type.OBJECT));
            binaryNode.setRHS(convert(rhs, Type.OBJECT));
            functionNode.newTemporary(Type.OBJECT, binaryNode);
            return binaryNode;
        } else {
            // Otherwise the runtime ADD request decides at run time between addition and
            // concatenation.
            functionNode.newTemporary(Type.OBJECT, binaryNode);
            return newRuntime(binaryNode, RuntimeNode.Request.ADD);
        }
    }

    @Override
    public Node visitAND(final BinaryNode binaryNode, final boolean onset) {
        // Logical and keeps both operands as they are; the result is OBJECT because it is one of
        // the operand values.
        return visitBinary(binaryNode, onset, Type.OBJECT, null, null);
    }

    @Override
    public Node visitASSIGN(final BinaryNode binaryNode, final boolean onset) {
        final Node lhs  = binaryNode.lhs();
        final Node rhs  = binaryNode.rhs();

        if (onset) {
            // Entry step: resolve or define the target symbol.
            assignOnset(binaryNode);
        } else {
            if (rhs.isNumeric()) {
                //widen the lhs type to fit the numeric rhs
                final Symbol lhsSymbol = lhs.getSymbol();
                // A numeric rhs widens the target's symbol type to the type Type.widest gives for
                // it and NUMBER, and the rhs and result use that widened type.
                lhsSymbol.setType(Type.widest(lhsSymbol.getType(), binaryType(binaryNode)));

                binaryNode.setRHS(convert(rhs, lhsSymbol.getType()));
                functionNode.newTemporary(lhsSymbol.getType(), binaryNode);
                mayOverFlow(binaryNode);
            } else { //rhs not numeric
                // A non-numeric rhs is boxed, and an identifier target then becomes OBJECT.
                binaryNode.setRHS(convert(rhs,  Type.OBJECT));
                functionNode.newTemporary(Type.OBJECT, binaryNode);
                if (lhs instanceof IdentNode) {
                    lhs.getSymbol().setType(Type.OBJECT);
                }
            }

            //potential scope self write
            if (lhs instanceof AccessNode) {
                final AccessNode accessNode = (AccessNode)lhs;
                final Node baseNode = accessNode.getBase();

                if (baseNode.isThis()) {
                    final IdentNode property = accessNode.getProperty();
                    // An assignment to this.x records x as a property of this on the function,
                    // passing the property identifier.
                    functionNode.addThisProperty(property.getName(), property);
                }
            }
        }

        return binaryNode;
    }

    @Override
    public Node visitASSIGN_ADD(final BinaryNode binaryNode, final boolean onset) {
        if (onset) {
            assignOnset(binaryNode);
        } else {
            final Node lhs = binaryNode.lhs();
            final Node rhs = binaryNode.rhs();
            // Two numeric operands give a NUMBER operation; any other mix, such as string
            // concatenation, is done as OBJECT.
            if (lhs.isNumeric() && rhs.isNumeric()) {
                assignOffset(binaryNode, binaryType(binaryNode));
            } else {
                assignOffset(binaryNode, Type.OBJECT);
            }
        }

        return binaryNode;
    }

    private Node assign(final BinaryNode binaryNode, final boolean onset) {
        // The other compound operators use assignOnset on entry and assignOffset with the
        // binaryType result on leave.
        return onset ?
                assignOnset(binaryNode) :
                assignOffset(binaryNode, binaryType(binaryNode));
    }

    @Override
    public Node visitASSIGN_BIT_AND(final BinaryNode binaryNode, final boolean onset) {
        // Like every compound operator except +=, this delegates to assign.
        return assign(binaryNode, onset);
    }

    @Override
    public Node visitASSIGN_BIT_OR(final BinaryNode binaryNode, final boolean onset) {
        return assign(binaryNode, onset);
    }

    @Override
    public Node visitASSIGN_BIT_XOR(final BinaryNode binaryNode, final boolean onset) {
        return assign(binaryNode, onset);
    }

    @Override
    public Node visitASSIGN_DIV(final BinaryNode binaryNode, final boolean onset) {
        return assign(binaryNode, onset);
    }

    @Override
    public Node visitASSIGN_MOD(final BinaryNode binaryNode, final boolean onset) {
        return assign(binaryNode, onset);
    }

    @Override
    public Node visitASSIGN_MUL(final BinaryNode binaryNode, final boolean onset) {
        return assign(binaryNode, onset);
    }

    @Override
    public Node visitASSIGN_SAR(final BinaryNode binaryNode, final boolean onset) {
        return assign(binaryNode, onset);
    }

    @Override
    public Node visitASSIGN_SHL(final BinaryNode binaryNode, final boolean onset) {
        return assign(binaryNode, onset);
    }

    @Override
    public Node visitASSIGN_SHR(final BinaryNode binaryNode, final boolean onset) {
        return assign(binaryNode, onset);
    }

    @Override
    public Node visitASSIGN_SUB(final BinaryNode binaryNode, final boolean onset) {
        return assign(binaryNode, onset);
    }

    @Override
    public Node visitBIND(final BinaryNode binaryNode, final boolean onset) {
        // Bind nodes are left unchanged.
        return binaryNode;
    }

    @Override
    public Node visitBIT_AND(final BinaryNode binaryNode, final boolean onset) {
        // Bitwise operators use INT for both operands and the result.
        return visitBinary(binaryNode, onset, Type.INT);
    }

    @Override
    public Node visitBIT_OR(final BinaryNode binaryNode, final boolean onset) {
        return visitBinary(binaryNode, onset, Type.INT);
    }

    @Override
    public Node visitBIT_XOR(final BinaryNode binaryNode, final boolean onset) {
        return visitBinary(binaryNode, onset, Type.INT);
    }

    @Override
    public Node visitCOMMARIGHT(final BinaryNode binaryNode, final boolean onset) {
        if (!onset) {
            // For a comma whose value is the right operand, the left is discarded and the result
            // takes the rhs symbol's type.
            binaryNode.setLHS(discard(binaryNode.lhs()));
            functionNode.newTemporary(binaryNode.rhs().getSymbol().getType(), binaryNode);
        }

        return binaryNode;
    }

    @Override
    public Node visitCOMMALEFT(final BinaryNode binaryNode, final boolean onset) {
        if (!onset) {
            // The mirror case: the right value is discarded and the result takes the lhs symbol's
            // type.
            binaryNode.setRHS(discard(binaryNode.rhs()));
            functionNode.newTemporary(binaryNode.lhs().getSymbol().getType(), binaryNode);
        }

        return binaryNode;
    }

    /**
     * Helper to test if an Add or self modifying store operation may
     * overflow. This is conservative, e.g. all non-integers for the time
     * being are overflow
     * @param node {@link BinaryNode} or {@link UnaryNode} to check for overflow
     * @return true if overflow can occur
     */
    private static boolean mayOverFlow(final Node node) {
        // For the arithmetic operators and their compound forms, the result is false only when the
        // node is already number-typed; e.g. an int-typed ADD gives true. Every other token gives
        // false.
        switch (node.tokenType()) {
        case ADD:
        case SUB:
        case DIV:
        case MUL:
        case ASSIGN_ADD:
        case ASSIGN_MUL:
        case ASSIGN_SUB:
        case ASSIGN_DIV:
            if (node.isNumeric() && !node.isNumber()) {
                System.err.print("MAY OVERFLOW ");
                return true;
            }
            return !node.isNumber();
        default:
            break;
        }

         return false;
    }

    @Override
    public Node visitDIV(final BinaryNode binaryNode, final boolean onset) {
        // Division uses binaryType for the result and both operands.
        return visitBinary(binaryNode, onset, binaryType(binaryNode));
    }

    @Override
    public Node visitEQ(final BinaryNode binaryNode, final boolean onset) {
        // Each equality and relational operator goes through visitCmp with its matching runtime
        // request.
        return visitCmp(binaryNode, onset, RuntimeNode.Request.EQ);
    }

    @Override
    public Node visitEQ_STRICT(final BinaryNode binaryNode, final boolean onset) {
        return visitCmp(binaryNode, onset, RuntimeNode.Request.EQ_STRICT);
    }

    private Node visitCmp(final BinaryNode binaryNode, final boolean onset, final RuntimeNode.Request request) {
        if (onset) {
            return binaryNode;
        }

        // Constant comparisons fold to a boolean literal before any conversion.
        final Node c = constEval(binaryNode);
        if (c != null) {
            return c;
        }

        // The BOOLEAN temporary is allocated before routing, so a runtime node created below
        // shares it.
        functionNode.newTemporary(Type.BOOLEAN, binaryNode);
        final Node       lhs  = binaryNode.lhs();
        final Node       rhs  = binaryNode.rhs();

        // Both operands are compared at the type Type.widest gives for their two types; if that
        // type is an object type, the runtime request does the comparison.
        final Type type = Type.widest(lhs.getSymbol().getType(), rhs.getSymbol().getType());
        if (Type.isObjectType(type)) { //object comparisons are done by the runtime
            return newRuntime(binaryNode, request);
        }
        binaryNode.setLHS(convert(lhs, type));
        binaryNode.setRHS(convert(rhs, type));

        return binaryNode;
    }

    @Override
    public Node visitGE(final BinaryNode binaryNode, final boolean onset) {
        return visitCmp(binaryNode, onset, RuntimeNode.Request.GE);
    }

    @Override
    public Node visitGT(final BinaryNode binaryNode, final boolean onset) {
        return visitCmp(binaryNode, onset, RuntimeNode.Request.GT);
    }

    @Override
    public Node visitIN(final BinaryNode binaryNode, final boolean onset) {
        if (!onset) {
            // The in operator always goes through the runtime, with a BOOLEAN result.
            functionNode.newTemporary(Type.BOOLEAN, binaryNode);
            return newRuntime(binaryNode, RuntimeNode.Request.IN);
        }

        return binaryNode;
    }

    @Override
    public Node visitINSTANCEOF(final BinaryNode binaryNode, final boolean onset) {
        if (!onset) {
            // instanceof always goes through the runtime, with a BOOLEAN result.
            functionNode.newTemporary(Type.BOOLEAN, binaryNode);
            return newRuntime(binaryNode, RuntimeNode.Request.INSTANCEOF);
        }

        return binaryNode;
    }

    @Override
    public Node visitLE(final BinaryNode binaryNode, final boolean onset) {
        return visitCmp(binaryNode, onset, RuntimeNode.Request.LE);
    }

    @Override
    public Node visitLT(final BinaryNode binaryNode, final boolean onset) {
        return visitCmp(binaryNode, onset, RuntimeNode.Request.LT);
    }

    @Override
    public Node visitMOD(final BinaryNode binaryNode, final boolean onset) {
        return visitBinary(binaryNode, onset, binaryType(binaryNode));
    }

    @Override
    public Node visitMUL(final BinaryNode binaryNode, final boolean onset) {
        return visitBinary(binaryNode, onset, binaryType(binaryNode));
    }

    @Override
    public Node visitNE(final BinaryNode binaryNode, final boolean onset) {
        return visitCmp(binaryNode, onset, RuntimeNode.Request.NE);
    }

    @Override
    public Node visitNE_STRICT(final BinaryNode binaryNode, final boolean onset) {
        return visitCmp(binaryNode, onset, RuntimeNode.Request.NE_STRICT);
    }

    @Override
    public Node visitOR(final BinaryNode binaryNode, final boolean onset) {
        // Logical or keeps both operands unconverted and yields OBJECT.
        return visitBinary(binaryNode, onset, Type.OBJECT, null, null);
    }

    @Override
    public Node visitSAR(final BinaryNode binaryNode, final boolean onset) {
        return visitBinary(binaryNode, onset, Type.INT);
    }

    @Override
    public Node visitSHL(final BinaryNode binaryNode, final boolean onset) {
        return visitBinary(binaryNode, onset, Type.INT);
    }

    @Override
    public Node visitSHR(final BinaryNode binaryNode, final boolean onset) {
        // Unsigned shift takes a UINT32 lhs and an INT count, and yields a UINT32 result.
        return visitBinary(binaryNode, onset, Type.UINT32, Type.UINT32, Type.INT);
    }

    @Override
    public Node visitSUB(final BinaryNode binaryNode, final boolean onset) {
        return visitBinary(binaryNode, onset, binaryType(binaryNode));
    }

    @Override
    public Node visitTernary(final TernaryNode ternaryNode, final boolean onset) {
        if (onset) {
            return ternaryNode;
        }

        final Node    lhs   = ternaryNode.lhs();
        final Node    rhs   = ternaryNode.rhs();
        final Node    third = ternaryNode.third();
        // Both branches are converted to one common type so the ternary yields a single type,
        // while the condition is converted to BOOLEAN.
        final Type type  = Type.widest(rhs.getSymbol().getType(), third.getSymbol().getType());

        ternaryNode.setLHS(convert(lhs, Type.BOOLEAN));
        ternaryNode.setRHS(convert(rhs, type));
        ternaryNode.setThird(convert(third, type));

        functionNode.newTemporary(type, ternaryNode);
        return ternaryNode;
    }

    private static String evalLocation(final IdentNode node) {
        final Source src = node.getSource();
        final StringBuilder buf = new StringBuilder(src.getName());
        buf.append('#');
        buf.append(src.getLine(node.position()));
        buf.append("<eval>");

        return buf.toString();
    }
}
