/*
 * Lowers a parsed script tree in one visitor pass, where each visit method runs once on entry
 * (onset true) and once on exit (onset false). Statements that survive are appended to the shared
 * statements list, which each Block and FunctionNode swaps out for a fresh list and restores
 * afterwards. Declarations, identifiers and synthetic names get symbols, and expression results
 * get typed temporaries through newTemporary. convert wraps operands in CONVERT nodes so each
 * operator receives the type it needs. Constant operands are folded, constant if and ternary tests
 * select one branch, and finally code is copied at break, continue and return exits. Assignments
 * are collected per function so that fixAssignments can reconvert their right sides once the
 * function's symbol types have settled.
 */
package com.oracle.nashorn.codegen;

import com.oracle.nashorn.codegen.types.Type;
import com.oracle.nashorn.compat.ScriptRuntimeObjects;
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
import com.oracle.nashorn.ir.EmptyNode;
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
import com.oracle.nashorn.runtime.BitTwiddle;
import com.oracle.nashorn.runtime.ErrorManager;
import com.oracle.nashorn.runtime.Property;
import com.oracle.nashorn.runtime.PropertyMap;
import com.oracle.nashorn.runtime.ScriptFunction;
import com.oracle.nashorn.runtime.ScriptObject;
import com.oracle.nashorn.runtime.ScriptRuntime;
import com.oracle.nashorn.runtime.Source;
import com.oracle.nashorn.runtime.ThrowException;
import com.oracle.nashorn.runtime.Undefined;
import com.oracle.nashorn.runtime.options.Options;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Deque;
import java.util.List;

/**
 * This visitor lowers the AST: it defines symbols, assigns types and
 * inserts the conversions needed between them.
 */
abstract class Lower extends NodeOperatorVisitor {
    /** Fold if statements and ternaries with constant tests */
    private static final boolean SHORTCUT_IFS = true;

    /** Use integer math? Experimental feature. */
    private static final boolean USE_INTS = false;
    /**
     * Read once when the class is initialised. When true, binaryType and unaryType pass the
     * operand types to Type.widest instead of always answering NUMBER, and visitDECINC uses
     * unaryType for its temporary.
     */
    private static final boolean USE_INT_ARITH = useIntArith();

    private static boolean useIntArith() {
        // Comes from the system option nashorn.codegen.ints.arithmetic. A true value prints one
        // warning line to standard error at class initialisation.
        final boolean b = Options.getBooleanProperty("nashorn.codegen.ints.arithmetic");
        if(b) {
            System.err.println("Warning - Integer arithmetic is an experimental feature!");
        }
        return b;
    }

    /**
     * Supplies the source, the error manager, unique synthetic names such as $tmp or $tag, and the
     * scope whose properties become global symbols in scripts.
     */
    protected final Compiler compiler;

    /** Source of AST being lowered */
    private final Source source;

    /** Error manager */
    private final ErrorManager errors;

    /** Aggregates statements being lowered */
    private List<Node> statements;

    /** Aggregation of the result of the latest body statement, so that eval can return that */
    private IdentNode evalResult;

    /** Lexical assignment expressions needing fixing */
    private List<BinaryNode> assignments;

    /**
     * Stack of the loops currently being lowered. for and while push on entry and pop on exit, and
     * updateTerminal consults it to tell whether a continue leaves the loop body.
     */
    private final Deque<WhileNode> loops;

    /**
     * Constructor
     * @param compiler the compiler using the lowerer
     */
    public Lower(final Compiler compiler) {
        // evalResult and assignments are still null after construction. assignments is only set
        // inside visit(FunctionNode), so every assignment visitor and fixAssignments must run
        // while a function is being lowered.
        this.compiler = compiler;
        this.source   = compiler.getSource();
        this.errors   = compiler.getErrors();
        this.statements = new ArrayList<>();
        this.loops = new ArrayDeque<>();
    }

    /**
     * Called when we find an assignment to a symbol with different type than
     * was originally given to the symbols type
     */
    private void fixAssignments() {
        // Both sides must already carry symbols. For example, `x = 1` converts its rhs to NUMBER
        // and gives x NUMBER; a later `x = "a"` sets x to OBJECT. Here the first assignment's
        // NUMBER rhs no longer matches OBJECT, so it is wrapped in a conversion to OBJECT.
        for (BinaryNode assignment : assignments) {
            final Node lhs = assignment.lhs();
            final Node rhs = assignment.rhs();
            final Type lhsType = lhs.getSymbol().getType();
            final Type rhsType = rhs.getSymbol().getType();
            if (!Type.areEquivalent(lhsType, rhsType)) {
                assignment.setRHS(convert(rhs, lhsType));
            }
        }
    }

    /**
     * Construct a runtime node for a binary node, with both operands
     * converted to objects
     *
     * @param binaryNode binary node to replace
     * @param request    runtime request
     * @return runtime node
     */
    private RuntimeNode newRuntime(final BinaryNode binaryNode, final RuntimeNode.Request request) {
        // Operands are boxed first because runtime requests take objects.
        final Node lhs = convert(binaryNode.lhs(), Type.OBJECT);
        final Node rhs = convert(binaryNode.rhs(), Type.OBJECT);
        // The runtime node takes the binary node's token and span. It is then visited so its
        // arguments and temporary go through the usual runtime handling.
        final RuntimeNode runtimeNode = new RuntimeNode(source, binaryNode.getToken(), rhs.getFinish(), request, lhs, rhs);
        runtimeNode.setStart(binaryNode.getStart());
        runtimeNode.setFinish(binaryNode.getFinish());
        runtimeNode.accept(this);
        // Set after accept, so it replaces the temporary that visit(RuntimeNode) gave the node;
        // code that used the binary node's result symbol keeps working.
        runtimeNode.setSymbol(binaryNode.getSymbol());

        return runtimeNode;
    }

    /**
     * Create a literal node
     * @param literalNode literal node to be added to current function node
     * @return new literal node
     */
    private LiteralNode<?> newLiteral(final LiteralNode<?> literalNode) {
        // Registers the literal with the function currently being lowered and returns the same
        // node, so calls can be chained inside constructor arguments.
        getCurrentFunctionNode().newLiteral(literalNode);
        return literalNode;
    }

    /**
     * Construct a null literal node.
     * @param parent Parent node used to copy source and position information.
     * @return new null literal node
     */
    private LiteralNode<?> newNullLiteral(final Node parent) {
        // The new literal takes its source, token and finish from parent, so it reports the
        // position of the expression it belongs to.
        return newLiteral(LiteralNode.newInstance(parent.getSource(), parent.getToken(), parent.getFinish()));
    }

    /**
     * Make sure that a node is in a certain type. If the node is compatible
     * with the type it is returned. Otherwise we try to coerce it as best
     * we can
     *
     * @param node       node to be converted
     * @param to         parameter node should be converted to
     *
     * @return same node if convertible, an entirely new node is created
     */
    private Node convert(final Node node, final Type to) {
        // Needs a symbol on node and a known target type, as the assertions check. Every path
        // except the early return produces a new node with a fresh temporary of type to.
        final Symbol symbol = node.getSymbol();
        final FunctionNode functionNode = getCurrentFunctionNode();

        assert !Type.isUnknownType(to) : "unknown";
        assert symbol != null : "no symbol for " + node;

        // an object to object conversion is only kept when the function has eval
        if(functionNode.hasEval() || !(symbol.getType().isEquivalentTo(Type.OBJECT) && to.isEquivalentTo(Type.OBJECT))) {
            // For identifiers and property accesses, a numeric temporary is simply retyped to the
            // target. A non-numeric symbol that belongs to an enclosing function is forced to
            // OBJECT.
            if (node instanceof AccessNode || node instanceof IdentNode) {
                if (symbol.isNumeric()) {
                    if (symbol.isTemp()) {
                        symbol.setType(to);
                    }
                } else if (!functionNode.isLocal(symbol)) {
                    symbol.setType(Type.OBJECT);
                }
            }
        } else {
            // An object value headed for an object slot in a function without eval needs no
            // conversion node.
            return node;
        }

        Node resultNode = node;

        final boolean isLiteral = node instanceof LiteralNode;

        // A literal is folded into a new literal already holding the converted value. For example,
        // the number 3.7 converted to INT becomes a literal 3 through ScriptRuntime.toInteger.
        if (isLiteral) {
            final Object value        = ((LiteralNode<?>)node).getValue();
            final long   token        = node.getToken();
            final int    finish       = node.getFinish();

            if (to instanceof Type.ClassType && ((Type.ClassType)to).getClassType() == String.class) {
                resultNode = newLiteral(LiteralNode.newInstance(source, token, finish, ScriptRuntime.toString(value)));
            } else if (Type.isBooleanType(to)) {
                resultNode = newLiteral(LiteralNode.newInstance(source, token, finish, ScriptRuntime.toBoolean(value)));
            } else if (Type.isIntegerType(to)) {
                resultNode = newLiteral(LiteralNode.newInstance(source, token, finish, ScriptRuntime.toInteger(value)));
            } else if (Type.isUint32Type(to)) {
                // The unsigned result is kept in a long. This anonymous subclass reports UINT32 as
                // its type, and its copy falls back to an ordinary literal with the same value. It
                // is not passed to newLiteral.
                resultNode = new LiteralNode<Long>(source, token, finish, Long.valueOf(ScriptRuntime.toUint32(value))) {

                    @Override
                    protected Node copy(final Node.CopyState cs) {
                        return LiteralNode.newInstance(getSource(), getToken(), getFinish(), getValue());
                    }

                    @Override
                    public Type getType() {
                        return Type.UINT32;
                    }
                };
            } else if (Type.isLongType(to)) {
                resultNode = newLiteral(LiteralNode.newInstance(source, token, finish, ScriptRuntime.toLong(value)));
            } else if (Type.isNumberType(to) || (symbol.isNumeric() && !symbol.isNumber())) {
                resultNode = newLiteral(LiteralNode.newInstance(source, token, finish, ScriptRuntime.toNumber(value)));
            }

            if (Type.isObjectType(to)) {
                // For an object target the original literal node is wrapped in a CONVERT unary
                // node.
                resultNode = new UnaryNode(source, Token.recast(node.getToken(), TokenType.CONVERT), node);
            }
        } else {
            assert resultNode == node;
            // An existing CONVERT is stripped so that the new conversion wraps the original
            // operand; conversions do not stack.
            if (node.tokenType() == TokenType.CONVERT) {
                resultNode = ((UnaryNode)node).rhs();
            }

            // push a numeric conversion down into both branches of a ternary
            if (Type.isNumericType(to) && node instanceof TernaryNode) {
                // The ternary's branches are converted in place to the numeric target. The ternary
                // itself still gets an outer CONVERT below.
                final TernaryNode t = (TernaryNode)node;
                t.setRHS(convert(t.rhs(), to));
                t.setThird(convert(t.third(), to));
            }

            resultNode = new UnaryNode(source, Token.recast(node.getToken(), TokenType.CONVERT), resultNode);
        }

        // Gives the result node a temporary of the target type, which is how later checks such as
        // isNumeric see the converted type.
        functionNode.newTemporary(to, resultNode);
        // Keeps the terminal information of the original expression on its replacement.
        resultNode.copyTerminalFlags(node);

        return resultNode;
    }

    /**
     * Mark an expression as discarded, wrapping it in a discard node if it has a symbol.
     * @param expression Expression node to discard.
     * @return Discard node wrapped around expression, or the expression itself.
     */
    private Node discard(final Node expression) {
        // Every expression is marked as discarded. Only one with a symbol, meaning it produces a
        // value, is wrapped in a DISCARD node; blocks and other symbol-less nodes come back
        // unchanged.
        expression.setDiscard(true);
        if (expression.getSymbol() != null) {
            final long token = expression.getToken();
            final Node discard = new UnaryNode(source, Token.recast(token, TokenType.DISCARD), expression);
            discard.copyTerminalFlags(expression);
            return discard;
        }

        return expression;
    }

    /**
     * Create a symbol, assign the result of an expression to it,
     * and return a new IdentNode of that symbol
     *
     * @param name name of symbol
     * @param expression   Expression node to execute
     * @return IdentNode with the new symbol
     */
    private IdentNode assignToTemp(final String name, final Node expression) {
        // The temporary is defined in the current block and needs a slot. The statement `name =
        // expression` is lowered at once, which appends it to the current statements. The caller
        // then uses the returned identifier, so the value is computed before any statement added
        // after it.
        final long token = expression.getToken();

        // define symbol
        final Symbol symbol = getCurrentBlock().defineSymbol(name, 19, null);

        // create ident
        final IdentNode identNode = new IdentNode(source, token, Token.descPosition(token), name);
        identNode.setSymbol(symbol);
        symbol.setNeedsSlot(true);

        // create assignment of the expression to the temporary
        final Node assignment = new BinaryNode(source, Token.recast(token, TokenType.ASSIGN), identNode, expression);
        final ExecuteNode execNode = new ExecuteNode(source, token, Token.descPosition(token), assignment);

        // lower the assignment
        execNode.accept(this);

        return identNode;
    }

    /**
     * Check if a try is nested somewhere within a block.
     * @param tryNode Try node to check for nesting.
     * @param target  Block node to check for nesting.
     * @return true if try node is nested.
     */
    private boolean isNestedTry(final TryNode tryNode, final Block target) {
        // Walks from the current block up through its parents until it reaches target. It answers
        // true if it passes the try's body or one of its catch bodies on the way, so target must
        // be an ancestor of the current block.
        Block current = getCurrentBlock();
        while (current != target) {

            if (tryNode.getBody() == current) {
                return true;
            }

            for (final CatchNode catchNode : tryNode.getCatches()) {
                if (catchNode.getBody() == current) {
                    return true;
                }
            }

            current = current.getParent();
        }

        return false;
    }

    /**
     * Copy finally handling code for an abnormal exit of a try/catch block.
     * @param node TryNode whose finally code is to be generated.
     * @param targetNode Control flow designation (optional.) If null, all finally clauses are flattened (for return), if
     * designates a Block then nested clauses will not be flattened.
     * @return true if a terminal finally was copied, false otherwise.
     */
    private boolean copyFinally(final TryNode node, final Node targetNode) {
        // copy the finally of each enclosing try, there may be multiple levels of trys
        Block target = null;
        // A Block target (from break or continue) limits the copying to try statements nested
        // inside that block. A null or non-block target, as with return, copies every finally in
        // the chain.
        if (targetNode instanceof Block) {
            target = (Block) targetNode;
        }
        // getNext walks outward through enclosing try statements, so the finally clauses are
        // emitted innermost first.
        for (TryNode tryNode = node; tryNode != null; tryNode = tryNode.getNext()) {
            if (target != null) {
                if (!isNestedTry(tryNode, target)) {
                    return false;
                }
            }
            Block finallyBody = tryNode.getFinallyBody();
            if (finallyBody != null) {
                // A clone is lowered so the original finally body stays intact for the try's own
                // handling. Lowering it as an ExecuteNode appends its statements to the current
                // list.
                finallyBody = (Block) finallyBody.clone();
                boolean hasTerminalFlags = finallyBody.hasTerminalFlags();
                Node executeNode = new ExecuteNode(source, finallyBody.getToken(), finallyBody.getFinish(), finallyBody);
                executeNode.accept(this);
                // A terminal finally, such as one ending in return, ends the copy. For example, in
                // `try { return 1 } finally { return 2 }` the copied `return 2` is terminal, true
                // is returned, and the caller drops `return 1`.
                if (hasTerminalFlags) {
                    getCurrentBlock().copyTerminalFlags(finallyBody);
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Return an undefined literal
     * @return undefined literal node
     */
    private LiteralNode<Undefined> undefined() {
        // Token 0 and finish 0 give the literal no source position.
        return LiteralNode.newInstance(source, 0L, 0, ScriptRuntimeObjects.UNDEFINED);
    }

    /**
     * Runs only when a function's statements are not terminal. Scripts always end with a return of
     * the current eval result. Other functions get `return undefined` unless the last lowered
     * statement is already a ReturnNode. Lowering the new ReturnNode appends it to statements.
     */
    private void guaranteeReturn() {
        final FunctionNode functionNode = getCurrentFunctionNode();
        final Node  lastStatement = Node.lastStatement(statements);
        Node result;

        if (functionNode.isScript()) {
            // Copies the shared eval-result identifier, so the returned value is whatever the last
            // top-level expression assigned to it.
            result = new IdentNode(evalResult);
        } else {
            if (lastStatement != null && lastStatement instanceof ReturnNode) {
                return;
            }
            final LiteralNode<Undefined> literalNode = undefined();
            literalNode.accept(this);
            result = literalNode;
        }

        final ReturnNode returnNode = new ReturnNode(source, functionNode.getLastToken(), functionNode.getFinish(), result, null);
        returnNode.accept(this);
    }

    /**
     * Handle an ident binding, define the symbol for it and make sure the value, if any, is
     * correctly associated
     * @param binaryNode assignment node
     * @return node
     */
    private Node assignOnset(final BinaryNode binaryNode) {
        // Runs only on entry, before the right side is lowered. Property and index targets need no
        // symbol here.
        final Node lhs = binaryNode.lhs();
        if (!(lhs instanceof IdentNode)) {
            //lhs is AccessNode or IndexNode (non onset)
            return binaryNode;
        }

        final Block    block  = getCurrentBlock();
        final IdentNode  ident  = (IdentNode)lhs;
        final String     name   = ident.getName();
        // The lookup walks outward through the enclosing blocks.
        Symbol symbol = getCurrentBlock().findSymbol(name);

        // symbol not found, so define it here
        if (symbol == null) {
            // An assignment to an undeclared name defines the symbol in the current block and
            // attaches it to the assignment.
            symbol = block.defineSymbol(name, 2, ident);

            binaryNode.setSymbol(symbol);
        } else if (!getCurrentFunctionNode().isLocal(symbol)){
            // The name belongs to an enclosing function, which must keep its variables in a scope
            // object for this function to reach them.
            symbol.findFunction().setNeedsScope(true);
        }

        return binaryNode;
    }

    /**
     * Handle an assignment offset. Most ops are ADD. But also, -= etc fall into this category
     * @param binaryNode assignment
     * @param destType type of the assignment
     * @return node
     */
    private Node assignOffset(final BinaryNode binaryNode, final Type destType) {
        // Shared by all compound assignments on exit. The target symbol is forced to destType, the
        // assignment gets a temporary of that type and the rhs is converted to match. The node is
        // then recorded for fixAssignments.
        final Node lhs    = binaryNode.lhs();
        final Node rhs    = binaryNode.rhs();

        //correct the lhs so the the lhs symbol is now guaranteed to be in type destType
        //ensure that the binary node is of the same type as the lhs
        lhs.getSymbol().setType(destType);

        getCurrentFunctionNode().newTemporary(destType, binaryNode);

        binaryNode.setRHS(convert(rhs, destType));

        final FunctionNode functionNode = getCurrentFunctionNode();

        /*
         * The base and index of an access or index lhs (e.g. "heap[sum] += sum")
         * need slots unless they are constant. Properties assigned on "this"
         * are recorded in the function.
         */
        lhs.accept(new NodeVisitor() {
            // A constant base is left without a slot; any other base is marked as needing one.
            private final Node fixBase(final BaseNode node) {
                final Node base = node.getBase();
                base.setNeedsSlot(!base.isConstant());
                return base;
            }

            @Override
            public Node visit(final AccessNode accessNode, final boolean onset) {
                // Only the exit visit does work; the entry visit returns the node unchanged.
                if (onset) {
                    return accessNode;
                }

                final Node base = fixBase(accessNode);
                if (base.isThis()) {
                    // Records that this function assigns the named property on its own this
                    // object.
                    functionNode.addThisProperty(accessNode.getProperty().getName(), accessNode);
                }
                return accessNode;
            }

            @Override
            public Node visit(final IndexNode indexNode, final boolean onset) {
                if (onset) {
                    return indexNode;
                }

                fixBase(indexNode);
                final Node index = indexNode.getIndex();
                // The same slot rule as for the base is applied to the index expression.
                index.setNeedsSlot(!index.isConstant());
                return indexNode;
            }
        });

        assignments.add(binaryNode);

        return binaryNode;
    }

    /**
     * Is this add expression required to be a String concatenate?
     * @param node Node to check.
     * @return true if node is a String add.
     */
    private boolean isAddString(final Node node) {
        // Recurses through nested ADD nodes and answers true when any leaf is a string literal.
        // For example, `a + (b + "x")` is a string add, while `a + b` is not.
        if (node instanceof BinaryNode && node.isTokenType(TokenType.ADD)) {
            final BinaryNode binaryNode = (BinaryNode)node;
            final Node lhs = binaryNode.lhs();
            final Node rhs = binaryNode.rhs();
            return isAddString(lhs) || isAddString(rhs);
        }

        return node instanceof LiteralNode && ((LiteralNode<?>)node).getObject() instanceof String;
    }

    /**
     * Is the node a numeric literal with an integral value in a range?
     * @param node Node to check.
     * @param lo Lower bound of the interval.
     * @param hi Upper bound of the interval.
     * @return true if node value is in the range [lo, hi].
     */
    private boolean isNumericConstant(final Node node, final long lo, final long hi) {
        // The literal is lowered first so its numeric kind is known. A double must be integral and
        // not NaN, so 3.0 counts as 3 and 3.5 is rejected. For `new Array(10)`, 10 lies within [0,
        // 0xffff_ffff] and the check passes; -1 does not.
        if (node instanceof LiteralNode) {
            node.accept(this);
            if (node.isNumeric()) {
                final long longValue;
                if (node.isNumber()) {
                    final double doubleValue = ((LiteralNode<?>)node).getNumber();
                    // is it an int within bounds already?
                    if (Double.isNaN(doubleValue) || !BitTwiddle.isDoubleInteger(doubleValue)) {
                        return false;
                    }
                    longValue = BitTwiddle.convertDoubleInteger(doubleValue);
                } else {
                    longValue = ((LiteralNode<?>)node).getLong();
                }
                return lo <= longValue && longValue <= hi;
            }
        }
        return false;
    }

    /**
     * Does this expression evaluate to a string?
     * @param node Node to check.
     * @return true if node is a String literal.
     */
    private boolean isStringConstant(final Node node) {
        // Only a literal whose value is a string counts. An expression that merely evaluates to a
        // string does not.
        if (node instanceof LiteralNode) {
            final LiteralNode<?> literal = (LiteralNode<?>)node;
            return literal.isString();
        }
        return false;
    }

    /**
     * Check if a call is a call to the builtin eval and set it up as such
     *
     * @param callNode call node
     */
    private void checkBuiltinCall(final CallNode callNode) {
        // The function identifier must already be lowered so isScope reflects its symbol. Only a
        // scope-resolved `eval` with at least one argument is rewritten.
        List<Node> args = callNode.getArgs();
        final Node function = callNode.getFunction();
        assert function instanceof IdentNode;
        final IdentNode identNode = (IdentNode)function;
        final String name = identNode.getName();
        final int argCount = args.size();

        if (name.equals("eval") && argCount >= 1 && identNode.isScope()) {
            callNode.setBuiltin(CallNode.Builtins.EVAL);

            // The direct eval keeps only its first argument and then receives the caller's this, a
            // location string and the strict flag. For example, `eval(s, t)` becomes eval(s, this,
            // "name#3<eval>", false) in a non-strict function; t is dropped.
            args = args.subList(0, 1);
            args.add(getCurrentFunctionNode().getThisNode());
            args.add(newLiteral(LiteralNode.newInstance(source, identNode.getToken(), identNode.getFinish(), evalLocation(identNode))));
            args.add(newLiteral(LiteralNode.newInstance(source, identNode.getToken(), identNode.getFinish(), getCurrentFunctionNode().isStrictMode())));
            callNode.setArgs(args);
            // All four arguments are then lowered and boxed.
            argsAsObjects(callNode);
        }
    }

    /**
     * Check if a new expression constructs a builtin Array or RegExp and set
     * it up as such
     *
     * @param callNode call node of the new expression
     */
    private void checkBuiltinNew(final CallNode callNode) {
        List<Node> args = callNode.getArgs();
        final Node function = callNode.getFunction();
        assert function instanceof IdentNode;
        final IdentNode identNode = (IdentNode)function;
        final String name = identNode.getName();
        final int argCount = args.size();

        if(name.equals("Array")) {
            // Check if 'Array' refers to a user defined object named 'Array'
            if(identNode.isScope()) {
                // A single argument picks between the integer-length builtin (a constant in the
                // uint32 range) and a general length builtin whose argument is evaluated into a
                // temporary.
                if (argCount == 1) {
                    final Node arg = args.get(0);
                    final boolean isUnsigned = isNumericConstant(arg, 0, 0xffff_ffffL);
                    if (isUnsigned) {
                        callNode.setBuiltin(CallNode.Builtins.NEWARRAY_INTLENGTH);
                    } else {
                        callNode.setBuiltin(CallNode.Builtins.NEWARRAY_LENGTH);
                        argsInTemps(callNode);
                    }
                } else if (argCount < 250) {
                    callNode.setBuiltin(CallNode.Builtins.NEWARRAY);
                    argsInTemps(callNode);
                }
            }
        } else if (name.equals("RegExp")) {
            // The RegExp builtin is chosen by argument count. String-literal pattern and flag
            // arguments are lowered in place; any other argument is evaluated into a temporary.
            CallNode.Builtins builtin;

            if (argCount > 1) {
                final Node arg0 = args.get(0);
                final Node arg1 = args.get(1);
                if (isStringConstant(arg0) && isStringConstant(arg1)) {
                    builtin = CallNode.Builtins.NEWREGEXP2_STRINGS;
                    arg0.accept(this);
                    arg1.accept(this);
                } else {
                    builtin = CallNode.Builtins.NEWREGEXP2;
                    argsInTemps(callNode);
                }
            } else if (argCount > 0) {
                final Node arg0 = args.get(0);
                if (isStringConstant(arg0)) {
                    builtin = CallNode.Builtins.NEWREGEXP1_STRINGS;
                    arg0.accept(this);
                } else {
                    builtin = CallNode.Builtins.NEWREGEXP1;
                    argsInTemps(callNode);
                }
            } else {
                builtin = CallNode.Builtins.NEWREGEXP0;
                argsInTemps(callNode);
            }
            callNode.setBuiltin(builtin);
        }
    }

    /**
     * Each argument is lowered first so identifiers get symbols before conversion; the converted
     * arguments replace the old list.
     */
    private void argsAsObjects(final CallNode callNode) {
        final List<Node> oldArgs = callNode.getArgs();
        final List<Node> newArgs = new ArrayList<>(oldArgs.size());

        for (Node arg : oldArgs) {
            // accept to visit identifiers
            arg = arg.accept(this);
            newArgs.add(convert(arg, Type.OBJECT));
        }

        callNode.setArgs(newArgs);
    }

    /**
     * Assign each argument, converted to object, to a temporary
     *
     * @param callNode Call node to modify arguments for.
     */
    private void argsInTemps(final CallNode callNode) {
        // Each argument is lowered, boxed and assigned to its own unique $tmp temporary by a
        // statement placed ahead of the call. The call then receives the temporaries in the
        // original order, so arguments are still evaluated left to right.
        final List<Node> oldArgs = callNode.getArgs();
        final List<Node> newArgs = new ArrayList<>(oldArgs.size());

        for (Node arg : oldArgs) {
            final String tempName = compiler.uniqueName("$tmp");
            // assign synthetic temp to argument, making sure type is object
            final Node tempNode = assignToTemp(tempName, convert(arg.accept(this), Type.OBJECT));
            newArgs.add(tempNode);
        }

        callNode.setArgs(newArgs);
    }

    /**
     * Handle access nodes and tag a need for a possible conversion on
     * completion
     *
     * @param accessNode the node
     * @param onset      callback
     * @return node or replacement
     */
    @Override
    public Node visit(final AccessNode accessNode, final boolean onset) {
        // A property read always produces an object, so the node gets an OBJECT temporary on exit.
        if (!onset) {
            getCurrentFunctionNode().newTemporary(Type.OBJECT, accessNode);
        }
        return accessNode;
    }

    /**
     * Handle a block, all the statements are replaced in the block
     *
     * @param block the block
     * @param onset callback
     * @return node or replacement
     */
    @Override
    public Node visit(final Block block, final boolean onset) {
        // The enclosing statement list is saved, and the block gets a new frame from the current
        // function.
        final List<Node> savedStatements = statements;
        block.setFrame(getCurrentFunctionNode().pushFrame());

        try {
            statements = new ArrayList<>();

            // Each statement appends its lowered form to the fresh list. Lowering stops at the
            // first terminal statement, so statements after a return or throw are dropped and the
            // block inherits the terminal flags.
            for (Node statement : block.getStatements()) {
                statement.accept(this);

                statement = Node.lastStatement(statements);
                if (statement != null && statement.isTerminal()) {
                    block.copyTerminalFlags(statement);
                    break;
                }
            }

            block.setStatements(statements);

            return null;
        } finally {
            // Runs even if lowering throws, so the outer list and the frame stack stay balanced.
            statements = savedStatements;
            getCurrentFunctionNode().popFrame();
        }
    }

    @Override
    public Node visit(final BreakNode breakNode, final boolean onset) {
        // A break leaving try blocks first copies the finally code it passes through. If a copied
        // finally is terminal, control never reaches the break, so it is not emitted.
        final TryNode tryNode = breakNode.getTryChain();
        if (tryNode != null) {
            final boolean copied = copyFinally(tryNode, breakNode.getTargetNode());
            if (copied) {
                return null; // return here, don't add the break node
            }
        }
        statements.add(breakNode);
        return null;
    }

    @Override
    public Node visit(final CallNode callNode, final boolean onset) {
        // The callee is lowered first so that an identifier callee has a symbol before
        // checkBuiltinCall tests isScope.
        Node function = callNode.getFunction();
        function = function.accept(this);
        callNode.setFunction(function);

        if (function instanceof IdentNode) {
            checkBuiltinCall(callNode);
        }
        // A direct eval has already had its arguments converted in checkBuiltinCall; every other
        // call boxes its arguments here.
        if (!callNode.isBuiltin()) {
            argsAsObjects(callNode);
        }

        getCurrentFunctionNode().newTemporary(Type.OBJECT, callNode);

        return null;
    }

    @Override
    public Node visit(final CaseNode caseNode, final boolean onset) {
        // A case is terminal exactly when its body is, which visit(SwitchNode) checks case by
        // case.
        if (!onset) {
            final Block body = caseNode.getBody();
            caseNode.copyTerminalFlags(body);
        }
        return caseNode;
    }

    @Override
    public Node visit(final CatchNode catchNode, final boolean onset) {
        // On entry the exception variable is defined before the catch body is lowered.
        if (onset) {
            final Node exception = catchNode.getException();
            // define symbol for lhs
            if (exception instanceof IdentNode) {
                final IdentNode ident = ((IdentNode)exception);
                final String name = ident.getName();
                final Block block = getCurrentBlock();
                Symbol sym = block.findLocalSymbol(name);
                // The name is already defined locally in this block, so the exception gets a
                // unique $exception name instead. Every matching identifier inside the catch node
                // is replaced by a copy of the new identifier.
                if (sym != null) {
                    String newName = compiler.uniqueName("$exception");
                    final IdentNode newIdent = new IdentNode(source, ident.getToken(), ident.getFinish(), newName);
                    block.defineSymbol(newName, 3, newIdent).setType(Type.OBJECT);
                    catchNode.accept(new NodeVisitor() {
                        @Override
                        public Node visit(final IdentNode identNode, final boolean onset) {
                            if (!onset && identNode.equals(ident)) {
                                return new IdentNode(newIdent);
                            }
                            return identNode;
                        }
                    });
                } else {
                    sym = block.defineSymbol(name, 3, ident);
                    sym.setType(Type.OBJECT);
                }
            }
        } else {
            // On exit a catch condition is converted to boolean.
            final Node exceptionCondition = catchNode.getExceptionCondition();
            if (exceptionCondition != null) {
                catchNode.setExceptionCondition(convert(exceptionCondition, Type.BOOLEAN));
            }
            final Block body = catchNode.getBody();
            catchNode.copyTerminalFlags(body);
        }
        return catchNode;
    }

    @Override
    public Node visit(final ContinueNode continueNode, final boolean onset) {
        // Handled like break: finally code on the way to the target loop is copied, and a terminal
        // copy removes the continue.
        final TryNode tryNode = continueNode.getTryChain();
        final Node target = continueNode.getTargetNode();
        if (tryNode != null) {
            final boolean copied = copyFinally(tryNode, target);
            if (copied) {
                return null; // return here, don't add the continue node
            }
        }
        statements.add(continueNode);
        return null;
    }

    @Override
    public Node visit(final DoWhileNode whileNode, final boolean onset) {
        // A do-while shares the while handling.
        return visit((WhileNode)whileNode, onset);
    }

    /**
     * EmptyNodes don't represent any code, so they are eliminated
     *
     * @param emptyNode the empty node
     * @param onset callback
     * @return empty node or replacement
     */
    @Override
    public Node visit(final EmptyNode emptyNode, final boolean onset) {
        // The node is never appended, so it disappears from the lowered statements.
        return null;
    }

    /**
     * Looks through one DISCARD wrapper and answers true for an assignment whose target equals the
     * eval-result identifier, which keeps such statements from being wrapped a second time.
     */
    private boolean isEvalResultAssignment(final Node expression) {
        Node e = expression;

        if (e.tokenType() == TokenType.DISCARD) {
            e = ((UnaryNode)expression).rhs();
        }

        return e instanceof BinaryNode && ((BinaryNode)e).lhs().equals(evalResult);
    }

    /**
     * Is this an internally generated expression?
     * @param expression Expression node to be tested.
     * @return true if internal.
     */
    private boolean isInternalExpression(final Node expression) {
        // True only when the expression has a symbol and that symbol is internal.
        final Symbol symbol = expression.getSymbol();
        return symbol != null && symbol.isInternal();
    }

    /**
     * An execute node discards its expression's value; in scripts the value
     * is first assigned to the eval result
     *
     * @param executeNode the node
     * @param onset           callback
     * @return node or replacement
     */
    @Override
    public Node visit(final ExecuteNode executeNode, final boolean onset) {
        // Only the exit visit does work.
        if (onset) {
            return executeNode;
        }

        Node expression = executeNode.getExpression();

        // In a script, every top-level expression statement except blocks, existing eval-result
        // assignments and internal expressions stores its value in the eval result. For example,
        // `f();` becomes `$evalreturnN = f()`, so the script's value is that of its last such
        // statement.
        if (getCurrentFunctionNode().isScript() && !(expression instanceof Block) && !isEvalResultAssignment(expression) && !isInternalExpression(expression)) {
            final IdentNode res = new IdentNode(evalResult);
            expression = new BinaryNode(source, Token.recast(executeNode.getToken(), TokenType.ASSIGN), res, convert(expression, res.getSymbol().getType()));
            getCurrentFunctionNode().newTemporary(Type.OBJECT, expression);
        }

        // The statement's value itself is unused once it has been stored, hence the discard.
        expression = discard(expression);

        executeNode.setExpression(expression);
        executeNode.copyTerminalFlags(expression);

        statements.add(executeNode);

        return executeNode;
    }

    @Override
    public Node visit(final ForNode forNode, final boolean onset) {
        // The loop is pushed on entry so that continue statements in the body can be matched
        // against it.
        if (onset) {
            loops.push(forNode);
            return forNode;
        }

        final Node       init    = forNode.getInit();
        final Node       test    = forNode.getTest();
        final Node       modify  = forNode.getModify();

        // For a for-in loop, a unique $iter symbol of type OBJECT holds the iteration state, and
        // the loop variable's symbol is forced to OBJECT.
        if (forNode.isForIn()) {
            final String name = compiler.uniqueName("$iter");
            final Symbol iterator = getCurrentFunctionNode().defineSymbol(name, 19, null);
            iterator.setType(Type.OBJECT);
            forNode.setIterator(iterator);
            forNode.getInit().getSymbol().setType(Type.OBJECT);
        } else {
            if (init != null) {
                // Init and modify expressions only run for side effects, so both are discarded.
                forNode.setInit(discard(init));
            }

            if (test != null) {
                forNode.setTest(convert(test, Type.BOOLEAN));
            } else {
                // A missing test marks the loop as infinite.
                forNode.setHasGoto(true);
            }

            if (modify != null) {
                forNode.setModify(discard(modify));
            }
        }

        final Block body = forNode.getBody();
        // Runs before the pop, so a continue aimed at this loop still finds it on the stack.
        updateTerminal(forNode, body);

        loops.pop();

        // The loop is terminal only when its body is, after updateTerminal has had its say.
        forNode.setIsTerminal(body.isTerminal());
        statements.add(forNode);

        return forNode;
    }

    /**
     * Lower a function: define its internal and declared symbols, lower its
     * statements and then its nested functions
     * @param  functionNode functionNode
     * @param  onset callback
     * @return null
     */
    @Override
    public Node visit(final FunctionNode functionNode, final boolean onset) {
        // Runs the subclass hook before any symbols are defined; exitFunctionNode runs after
        // fixAssignments.
        enterFunctionNode(functionNode);

        //possibly fill in return symbol if we are eval(...)
        Node initialEvalResult = undefined();

        // A fresh list of assignments is started for fixAssignments; the caller's list is restored afterwards.
        final List<BinaryNode> savedAssignments = assignments;
        // A fresh list of assignments is started for fixAssignments; the caller's list is restored
        // afterwards.
        assignments = new ArrayList<>();
        functionNode.setFrame(functionNode.pushFrame());

        final long   token        = functionNode.getToken();
        final int    finish       = functionNode.getFinish();
        final boolean isVarArg = functionNode.isVarArg();

        // insert declarations for this
        final Symbol thisSymbol = functionNode.defineSymbol("this", 36, null);
        thisSymbol.setType(Type.OBJECT);
        functionNode.setThisSymbol(thisSymbol);
        thisSymbol.setNeedsSlot(true);
        final IdentNode thisNode = new IdentNode(source, token, finish, thisSymbol.getName());
        thisNode.setSymbol(thisSymbol);
        functionNode.setThisNode(thisNode);

        // insert declarations for __scope__
        final Symbol scopeSymbol = functionNode.defineSymbol("__scope__", 20, null);
        scopeSymbol.setType(ScriptObject.class);
        functionNode.setScopeSymbol(scopeSymbol);
        scopeSymbol.setNeedsSlot(true);
        final IdentNode scopeNode = new IdentNode(source, token, finish, scopeSymbol.getName());
        scopeNode.setSymbol(scopeSymbol);
        functionNode.setScopeNode(scopeNode);

        // var arg functions get symbols for the varargs array, the callee and arguments
        if (isVarArg) {
            final Symbol varArgsSymbol = functionNode.defineSymbol("__varargs__", 20, null);
            varArgsSymbol.setType(Object[].class);
            functionNode.setArgumentsSymbol(varArgsSymbol);
            varArgsSymbol.setNeedsSlot(true);
            final IdentNode varArgsNode = new IdentNode(source, token, finish, varArgsSymbol.getName());
            varArgsNode.setSymbol(varArgsSymbol);
            functionNode.setArgumentsNode(varArgsNode);

            final Symbol calleeSymbol = functionNode.defineSymbol("__callee__", 20, null);
            calleeSymbol.setType(ScriptObject.class);
            calleeSymbol.setNeedsSlot(true);
            final IdentNode calleeNode = new IdentNode(source, token, finish, calleeSymbol.getName());
            calleeNode.setSymbol(calleeSymbol);

            // When the function hides arguments, the arguments object is given a unique name
            // instead of `arguments`.
            final String name = functionNode.hideArguments() ? functionNode.uniqueName("$arguments") : "arguments";
            final Symbol argumentsSymbol = functionNode.defineSymbol(name, 20, null);
            argumentsSymbol.setType(Type.OBJECT);
            functionNode.setArgumentsSymbol(argumentsSymbol);
            argumentsSymbol.setNeedsSlot(true);
            final IdentNode argumentsNode = new IdentNode(source, token, finish, argumentsSymbol.getName());
            argumentsNode.setSymbol(argumentsSymbol);
            functionNode.setArgumentsNode(argumentsNode);
        }

        for (final IdentNode ident : functionNode.getParameters()) {
            final String name = ident.getName();
            // Parameters are typed OBJECT. defineSymbol can return null, and such a parameter is
            // skipped.
            final Symbol paramSymbol = functionNode.defineSymbol(name, 4, ident);
            if (paramSymbol != null) {
                paramSymbol.setType(Type.OBJECT);
            }
        }

        for (final FunctionNode nestedFunction : functionNode.getFunctions()) {
            final IdentNode ident = nestedFunction.getIdent();
            // Only named function statements are declared here, typed ScriptFunction. The last one
            // in list order becomes the script's initial eval result in place of undefined.
            if (ident != null && nestedFunction.isStatement()) {
                //nestedFunction is named after ident
                final Symbol functionSymbol = functionNode.defineSymbol(ident.getName(), 3, nestedFunction);
                functionSymbol.setType(ScriptFunction.class);
                initialEvalResult = ident;
            }
        }

        // Declare global symbols
        if (functionNode.isScript()) {
            // Declare the properties of the compiler's scope as symbols
            final PropertyMap map = compiler.getScope().getMap();
            // Only properties with string keys become global symbols, each typed OBJECT.
            for (final Property property : map.getProperties()) {
                final Object key = property.getKey();
                if (key instanceof String) {
                    functionNode.defineSymbol((String)key, 2, null).setType(Type.OBJECT);
                }
            }

            // The eval-result symbol is created once per Lower instance and reused by any later
            // script lowered with it.
            if (evalResult == null) {
                final String name = compiler.uniqueName("$evalreturn");
                evalResult = new IdentNode(source, functionNode.getFirstToken(), functionNode.getFinish(), name);
                final Symbol evalResultSymbol = functionNode.defineSymbol(name, 19, evalResult);
                evalResultSymbol.setType(Type.OBJECT);
            }
        }

        final List<Node> savedStatements = statements;
        statements = new ArrayList<>();

        final List<Symbol> declaredSymbols = new ArrayList<>();
        // Declare variables
        for (final VarNode decl : functionNode.getDeclarations()) {
            final IdentNode ident = decl.getName();
            final String name = ident.getName();
            // Collected so that any variable whose type stays unknown after lowering can be
            // defaulted to OBJECT at the end.
            declaredSymbols.add(functionNode.defineSymbol(name, 3, ident));
        }

        try {
            // Nested function variable nodes are lowered first, so their names are bound before
            // the body runs.
            for (final FunctionNode nestedFunction : functionNode.getFunctions()) {
                final VarNode varNode = nestedFunction.getFunctionVarNode();
                if (varNode != null) {
                    varNode.accept(this);
                }
            }

            if (functionNode.isScript()) {
                // initialize the eval result
                new ExecuteNode(source, functionNode.getFirstToken(), functionNode.getFinish(), initialEvalResult).accept(this);
            }

            // Statements after the first terminal one are dropped, and the function takes that
            // statement's terminal flags.
            for (final Node statement : functionNode.getStatements()) {
                statement.accept(this);

                final Node lastStatement = Node.lastStatement(statements);

                if (lastStatement != null && lastStatement.hasTerminalFlags()) {
                    functionNode.copyTerminalFlags(lastStatement);
                    break;
                }
            }

            if (!functionNode.isTerminal()) {
                guaranteeReturn();
            }

            functionNode.setStatements(statements);

            // Nested functions are lowered after the outer body. Outer symbols therefore already
            // exist when inner identifiers look them up and mark this function as needing scope.
            for (final FunctionNode fn : functionNode.getFunctions()) {
                fn.accept(this);
            }

        } finally {
            statements = savedStatements;
        }

        for (final Symbol symbol : declaredSymbols) {
            // A declared variable that never received a type, such as one that is declared but
            // never assigned, becomes OBJECT.
            if (Type.isUnknownType(symbol.getType())) {
                symbol.setType(Type.OBJECT);
            }
        }

        // Runs after the nested functions, when this function's symbol types are final. The nested
        // functions used their own assignment lists.
        fixAssignments();
        assignments = savedAssignments;

        exitFunctionNode(functionNode);
        functionNode.popFrame();

        return null;
    }

    protected abstract void enterFunctionNode(FunctionNode functionNode);

    protected abstract void exitFunctionNode(FunctionNode functionNode);

    /**
     * Handle an identity node. Determine if usage is local or scope.
     * @param identNode identity to visit
     * @param onset callback
     * @return node
     */
    @Override
    public Node visit(final IdentNode identNode, final boolean onset) {
        final String name = identNode.getName();

        final Block block = getCurrentBlock();

        // The lookup walks outward through the enclosing blocks and functions.
        final Symbol oldSymbol = block.findSymbol(name);
        if (oldSymbol != null) {
            identNode.setSymbol(oldSymbol);
            // A variable from an enclosing function forces that function to keep a scope.
            if (!getCurrentFunctionNode().isLocal(oldSymbol)) {
                // the variable is not local to this function
                oldSymbol.findFunction().setNeedsScope(true);
            }
        } else {
            /*
             * use of symbol never seen before
             */
            final Symbol newSymbol = block.useSymbol(name, identNode);
            newSymbol.setType(Type.OBJECT);
        }

        return null;
    }

    @Override
    public Node visit(final IfNode ifNode, final boolean onset) {
        if (onset) {
            return ifNode;
        }

        // the test is always converted to boolean
        final Node test = convert(ifNode.getTest(), Type.BOOLEAN);

        // A constant test removes the if. The chosen branch's statements are spliced directly into
        // the enclosing list. For example, `if (false) A` with no else leaves nothing at all.
        if (SHORTCUT_IFS) {
            if (test.isConstant()) {
                assert test instanceof LiteralNode;
                final Block shortCut = ((LiteralNode<?>)test).isTrue() ? ifNode.getPass() : ifNode.getFail();
                if (shortCut != null) {
                    for (final Node statement : shortCut.getStatements()) {
                        statements.add(statement);
                    }
                }
                return null;
            }
        }

        ifNode.setTest(test);

        // A non-constant if is kept with its boolean test.
        statements.add(ifNode);

        return ifNode;
    }

    /**
     * Lower an index node; a non-numeric string literal index becomes
     * a property access.
     *
     * @param indexNode the node
     * @param onset callback
     * @return node or replacement
     */
    @Override
    public Node visit(final IndexNode indexNode, final boolean onset) {
        if(onset) {
            return indexNode;
        }

        final Node index = indexNode.getIndex();

        // A numeric index is converted to NUMBER.
        if (index.isNumeric()) {
            indexNode.setIndex(convert(index, Type.NUMBER));
        }

        // Uses the index as it was before the conversion above. A string literal that is not a
        // numeric string turns the index into a property access, so `o["foo"]` becomes `o.foo`
        // while `o["1"]` stays an index.
        if (index instanceof LiteralNode) {
            final Object obj = ((LiteralNode<?>)index).getObject();
            if (obj instanceof String) {
                final String name = (String)obj;
                if (!ScriptRuntime.isNumber(name)) {
                    final IdentNode identNode = new IdentNode(source, index.getToken(), index.getFinish(), name);
                    identNode.accept(this);
                    final AccessNode accessNode = new AccessNode(source, indexNode.getToken(), indexNode.getFinish(), indexNode.getBase(), identNode);
                    getCurrentFunctionNode().newTemporary(Type.OBJECT, accessNode);
                    return accessNode;
                }
            }
        }

        getCurrentFunctionNode().newTemporary(Type.OBJECT, indexNode);

        return indexNode;
    }

    @Override
    public Node visit(final LabelNode labeledNode, final boolean onset) {
        // The body is lowered here by hand; the label is terminal when its body is and is appended
        // after it.
        final Block body = labeledNode.getBody();
        body.accept(this);
        labeledNode.copyTerminalFlags(body);

        statements.add(labeledNode);

        return null;
    }

    /**
     * Line number nodes are kept as statements
     *
     * @param lineNumberNode the line number node
     * @param onset          callback
     * @return the node or replacement
     */
    @Override
    public Node visit(final LineNumberNode lineNumberNode, final boolean onset) {
        statements.add(lineNumberNode);
        return null;
    }

    @Override
    public Node visit(final LiteralNode literalNode, final boolean onset) {
        // A `this` literal takes the function's this symbol and makes the function keep a scope.
        if (literalNode.isTokenType(TokenType.THIS)) {
            literalNode.setSymbol(getCurrentFunctionNode().getThisSymbol());
            getCurrentFunctionNode().setNeedsScope(true);
            return null;
        }

        //If the literal wraps a node, visit that node
        final Object value  = literalNode.getValue();

        if (value instanceof Node) {
            // A literal wrapping a node lowers that node. If the visit returns a replacement node,
            // a new literal wraps the replacement.
            final Node node = ((Node)value).accept(this);
            if (node != null) {
                return newLiteral(LiteralNode.newInstance(source, node.getToken(), node.getFinish(), node));
            }
        } else if (literalNode instanceof LiteralNode.ArrayLiteralNode) {
            final LiteralNode.ArrayLiteralNode node = (LiteralNode.ArrayLiteralNode)literalNode;
            final List<Node> array = (List<Node>)node.getValue();

            // Array holes are null and are skipped. Every element is lowered before any element is
            // converted to the array's element type.
            for (int i = 0; i < array.size(); i++) {
                final Node element = array.get(i);
                if (element != null) {
                    array.set(i, array.get(i).accept(this));
                }
            }

            for (int i = 0; i < array.size(); i++) {
                final Node element = array.get(i);
                if (element != null) {
                    array.set(i, convert(element, node.getElementType()));
                }
            }
        }

        // Every literal that reaches this point, including array literals, is registered with the
        // current function.
        newLiteral(literalNode);

        return null;
    }

    /**
     * Object literals only get an object temporary
     *
     * @param objectNode the object node
     *
     * @param onset      callback
     * @return the node or replacement
     */
    @Override
    public Node visit(final ObjectNode objectNode, final boolean onset) {
        // Unlike most expressions, the object temporary is created on entry.
        if (onset) {
            getCurrentFunctionNode().newTemporary(Type.OBJECT, objectNode);
        }
        return objectNode;
    }

    @Override
    public Node visit(final ReferenceNode referenceNode, final boolean onset) {
        if (!onset) {
            getCurrentFunctionNode().newTemporary(Type.OBJECT, referenceNode);
        }
        return referenceNode;
    }

    @Override
    public Node visit(final ReturnNode returnNode, final boolean onset) {
        // A return inside try blocks flattens every enclosing finally, because a null target is
        // passed to copyFinally.
        final TryNode tryNode = returnNode.getTryChain();
        Node expression = returnNode.getExpression();
        if (tryNode != null) {
            if (expression != null) {
                final String name = compiler.uniqueName("$return");
                // The value goes into a unique $return temporary before any finally code is
                // copied, so it is computed before the finally runs. For example, in `try { return
                // x } finally { x = 0 }` the old x is returned.
                final IdentNode identNode = assignToTemp(name, expression);
                final boolean copied = copyFinally(tryNode, null);
                if (copied) {
                    return null; // return here, don't add the return node
                }
                // A non-terminal finally is followed by a return of the boxed temporary.
                returnNode.setExpression(convert(identNode, Type.OBJECT));
            } else {
                final boolean copied = copyFinally(tryNode, null);
                if (copied) {
                    return null; // return here, don't add the return node
                }
            }

        } else {
            if (expression != null) {
                // Without a try chain, the expression is lowered and boxed directly.
                returnNode.setExpression(convert((expression = expression.accept(this)), Type.OBJECT));
            }
        }
        statements.add(returnNode);
        return null;
    }

    /**
     * Handle runtime nodes
     *
     * @param runtimeNode the runtime node
     * @param onset       callback
     * @return new node to replace old one
     */
    @Override
    public Node visit(final RuntimeNode runtimeNode, final boolean onset) {
        if (!onset) {
            final List<Node> args = runtimeNode.getArgs();

            final int count = args.size();
            for (int i = 0; i < count; i++) {
                // Every argument is boxed in place on exit, and the request gets an OBJECT
                // temporary.
                args.set(i, convert(args.get(i), Type.OBJECT));
            }

            getCurrentFunctionNode().newTemporary(Type.OBJECT, runtimeNode);
        }

        return runtimeNode;
    }

    /**
     * Lower a switch: switches on integers keep their types, others are
     * converted to objects. A tag symbol is defined for the switch value.
     *
     * @param switchNode the node
     * @param onset      callback
     * @return node or replacement
     */
    @Override
    public Node visit(final SwitchNode switchNode, final boolean onset) {
        if (onset) {
            return switchNode;
        }

        final Node expression = switchNode.getExpression();
        // The switch can stay an integer switch only if the discriminant is numeric.
        boolean allInteger = expression.isNumeric();

        final List<CaseNode> cases = switchNode.getCases();
        final CaseNode defaultCase = switchNode.getDefaultCase();

        boolean allTerminal = !cases.isEmpty();

        if (allInteger) {
            for (final CaseNode caseNode : cases) {
                final Node test = caseNode.getTest();

                if (test == null) {
                    continue;
                }

                // Each case test must be a numeric literal whose int32 value equals its number, so
                // 3 qualifies while 3.5 or 2147483648 (whose int32 wraps to -2147483648) does not.
                // A non-literal test ends the check. The default case's null test is skipped.
                if (test instanceof LiteralNode && test.isNumeric()) {
                    final LiteralNode<?> testLiteral = (LiteralNode<?>)test;
                    allInteger &= testLiteral.getInt32() == testLiteral.getNumber();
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

        // Convert case values and switch expression.
        if (!allInteger) {
            // Otherwise the discriminant and every case test are boxed, so matching happens on
            // objects.
            switchNode.setExpression(convert(expression, Type.OBJECT));

            for (final CaseNode caseNode : cases) {
                final Node test = caseNode.getTest();

                if(test != null) {
                    caseNode.setTest(convert(test, Type.OBJECT));
                }
            }
        }

        // A unique $tag symbol holds the switch value, typed INT for an integer switch and OBJECT
        // otherwise.
        final String name = compiler.uniqueName("$tag");
        final Symbol tag = getCurrentFunctionNode().defineSymbol(name, 19, null);
        tag.setType(allInteger ? Type.INT : Type.OBJECT);
        switchNode.setTag(tag);
        statements.add(switchNode);

        return switchNode;
    }

    /**
     * Convert the thrown expression to an object
     *
     * @param throwNode the node
     * @param onset     callback
     * @return node or replacement
     */
    @Override
    public Node visit(final ThrowNode throwNode, final boolean onset) {
        if (!onset) {
            // Thrown values are always boxed.
            throwNode.setExpression(convert(throwNode.getExpression(), Type.OBJECT));
            statements.add(throwNode);
        }
        return throwNode;
    }

    /**
     * Lower a try; a finally clause is turned into a catch-all that runs the
     * finally code and rethrows, plus a copy of the finally code after the try
     * @param tryNode the try node
     * @param onset   callback
     * @return node or replacement
     */
    @Override
    public Node visit(final TryNode tryNode, final boolean onset) {
        Block finallyBody = tryNode.getFinallyBody();
        final Block body = tryNode.getBody();
        final Source        tryNodeSource = tryNode.getSource();
        final long          token         = tryNode.getToken();
        final int           finish        = tryNode.getFinish();

        // Only a try with finally is restructured on entry. For example,
        // `try{A}catch(e){B}finally{F}` becomes `try{ try{A}catch(e){B} } catch($exception){ F;
        // throw $exception }`, and the exit visit appends F after it.
        if (onset) {
            if (finallyBody == null) {
                return tryNode;
            }

            TryNode clonedTryNode = (TryNode)tryNode.clone();
            clonedTryNode.setFinallyBody(null);

            // the body now holds a copy of the try without the finally
            body.setStatements(new ArrayList<>(Arrays.asList(clonedTryNode)));

            // catch everything so the finally code can run before rethrowing
            final String name = compiler.uniqueName("$exception");
            final IdentNode exception = new IdentNode(tryNodeSource, token, finish, name);

            // The synthetic name has not been seen before, so visiting it defines a symbol for it
            // through useSymbol.
            exception.accept(this); //define symbol

            final Block catchBody = new Block(tryNodeSource, token, finish, getCurrentBlock(), getCurrentFunctionNode());

            // The catch-all runs a clone of the finally code and then rethrows, so exceptional
            // exits still run it.
            catchBody.addStatement(new ExecuteNode(tryNodeSource, finallyBody.getToken(), finallyBody.getFinish(), finallyBody.clone()));
            catchBody.addStatement(new ThrowNode(tryNodeSource, token, finish, exception, tryNode));

            final CatchNode catchNode = new CatchNode(tryNodeSource, token, finish, new IdentNode(exception), null, catchBody);

            tryNode.setCatches(new ArrayList<>(Arrays.asList(catchNode)));
        } else {
            // Try block is terminal if body, all catches, and the finally block are all terminal.
            boolean allTerminal = body.isTerminal() && (finallyBody == null || finallyBody.isTerminal());
            // A try is terminal only when its body, its finally and every catch are all terminal.
            for (final CatchNode catchNode : tryNode.getCatches()) {
                allTerminal &= catchNode.isTerminal();
            }
            tryNode.setIsTerminal(allTerminal);

            final String name = compiler.uniqueName("$exception");
            // A unique symbol of type ThrowException is defined for the try.
            final Symbol exception = getCurrentFunctionNode().defineSymbol(name, 19, null);
            exception.setType(ThrowException.class);
            tryNode.setException(exception);
            statements.add(tryNode);

            if (finallyBody != null) {
                // The finally body is detached from the try and appended right after it, so normal
                // completion runs it as plain statements.
                tryNode.setFinallyBody(null);
                statements.add(finallyBody);
            }
        }

        return tryNode;
    }

    @Override
    public Node visit(final VarNode varNode, final boolean onset) {
        final Node init = varNode.getInit();

        // On entry the variable is defined in the current block. A null symbol means the name
        // could not be defined again, which is reported as a redefinition error.
        if (onset) {
            final IdentNode ident = varNode.getName();
            final String name = ident.getName();
            final Symbol symbol = getCurrentBlock().defineSymbol(name, 3, ident);

            if (symbol != null) {
                varNode.setSymbol(symbol);
                if (init == null) {
                    // A declaration without an initializer is typed OBJECT.
                    symbol.setType(Type.OBJECT);
                }
            } else {
                errors.error("Redefinition of \"" + name + "\"",
                        ident.getSource(),
                        ident.getToken());
            }

            return varNode;
        }

        // On exit the declaration is appended even when it has no initializer.
        statements.add(varNode);

        assert !onset;

        //no initializer, that's fine
        if (init == null) {
            return varNode;
        }

        final Symbol symbol = varNode.getSymbol();

        // With USE_INTS off, a numeric initializer is converted to NUMBER and the variable becomes
        // NUMBER, so `var i = 0` yields a NUMBER variable; any other initializer makes it OBJECT.
        if (init.isNumeric()) {
            if (USE_INTS) {
                symbol.setType(init.getSymbol().getType());
            } else {
                varNode.setInit(convert(init, Type.NUMBER));
                symbol.setType(Type.NUMBER);
            }
        } else {
            symbol.setType(Type.OBJECT);
        }

        return varNode;
    }

    @Override
    public Node visit(final WhileNode whileNode, final boolean onset) {
        // Loop handling matches the non-for-in part of visit(ForNode): push on entry, boolean
        // test, infinite when the test is missing, terminal only through the body.
        if (onset) {
            loops.push(whileNode);
            return whileNode;
        }

        final Node test = whileNode.getTest();
        if (test != null) {
            whileNode.setTest(convert(test, Type.BOOLEAN));
        } else {
            whileNode.setHasGoto(true);
        }

        final Block body = whileNode.getBody();
        updateTerminal(whileNode, body);
        whileNode.setIsTerminal(body.isTerminal());

        loops.pop();
        statements.add(whileNode);

        return whileNode;
    }

    @Override
    public Node visit(final WithNode withNode, final boolean onset) {
        if (!onset) {
            final Block body = withNode.getBody();
            // A with statement is marked terminal when its body is.
            if (body.isTerminal()) {
                withNode.setIsTerminal(true);
            }

            statements.add(withNode);
        }
        return withNode;
    }

    /**
     * Returns null when the operand has no symbol.
     */
    private static Type unaryType(final UnaryNode unaryNode) {
        final Symbol rhs = unaryNode.rhs().getSymbol();
        if (rhs == null) {
            return null;
        }

        return USE_INT_ARITH ?
            Type.widest(rhs.getType(), Type.INT, Type.NUMBER) :
            Type.NUMBER;
    }

    /**
     * Folding comes first, and a folded literal replaces the node. Otherwise the operand is
     * converted to type and the node gets a temporary of that type.
     */
    public Node visitUnary(final UnaryNode unaryNode, final boolean onset, final Type type) {
        if (onset) {
            return unaryNode;
        }
        final Node literal = constEval(unaryNode);
        if (literal != null) {
            return literal;
        }
        unaryNode.setRHS(convert(unaryNode.rhs(), type));
        getCurrentFunctionNode().newTemporary(type, unaryNode);
        return unaryNode;
    }

    /**
     * Folding applies only when the operand is a constant literal.
     */
    private Node constEval(final UnaryNode node) {
        if (!node.rhs().isConstant()) {
            return null;
        }

        final LiteralNode<?> rhs = (LiteralNode<?>)node.rhs();
        final long     token = node.getToken();
        final int      finish = node.getFinish();

        final LiteralNode<?> literalNode;

        switch (node.tokenType()) {
        case ADD:
            // A node typed as integer folds through int32 values and everything else through
            // doubles. For example, unary minus on 5 gives -5.
            literalNode = LiteralNode.newInstance(source, token, finish, node.isInteger()? rhs.getInt32() : ScriptRuntime.toDouble(rhs.getNumber()));
            break;
        case SUB:
            literalNode = LiteralNode.newInstance(source, token, finish, node.isInteger()? -rhs.getInt32() : ScriptRuntime.toDouble(-rhs.getNumber()));
            break;
        case NOT:
            literalNode = LiteralNode.newInstance(source, token, finish, !rhs.getBoolean());
            break;
        case BIT_NOT:
            // Folds on the int32 value, so ~5 gives -6.
            literalNode = LiteralNode.newInstance(source, token, finish, ~rhs.getInt32());
            break;
        // Other unary operators are not folded and return null.
        default:
            return null;
        }

        return newLiteral(literalNode);
    }

    @Override
    public Node visitADD(final UnaryNode unaryNode, final boolean onset) {
        assert !unaryNode.isInteger() : "can this happen? How?";
        return visitUnary(unaryNode, onset, unaryType(unaryNode));
    }

    @Override
    public Node visitBIT_NOT(final UnaryNode unaryNode, final boolean onset) {
        // Bitwise not always works on INT operands and results.
        return visitUnary(unaryNode, onset, Type.INT);
    }

    @Override
    public Node visitCONVERT(final UnaryNode unaryNode, final boolean onset) {
        // On exit, a conversion of a conversion collapses to the inner node, which takes over the
        // outer node's symbol.
        if (!onset) {
            final Node rhs = unaryNode.rhs();
            // collapse a conversion of a conversion into the inner one
            if (rhs.isTokenType(TokenType.CONVERT)) {
                rhs.setSymbol(unaryNode.getSymbol());
                return rhs;
            }
        }
        return unaryNode;
    }

    /**
     * Incrementation and decrementation visitor
     * @param unaryNode  node to increment or decrement
     * @param onset      traversal is on the way in
     *
     * @return the node to replace the unary op
     */
    @Override
    public Node visitDECINC(final UnaryNode unaryNode, final boolean onset) {
        if (onset) {
            return unaryNode;
        }

        final Node rhs = unaryNode.rhs();
        // For property and index operands, a non-constant base and a non-constant index are marked
        // as needing slots.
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
        // The result type is NUMBER unless integer arithmetic is on.
        getCurrentFunctionNode().newTemporary(USE_INT_ARITH ? unaryType(unaryNode) : Type.NUMBER,  unaryNode);
        return unaryNode;
    }

    @Override
    public Node visitDELETE(final UnaryNode unaryNode, final boolean onset) {
        if (onset) {
            return unaryNode;
        }

        final Node rhs    = unaryNode.rhs();
        final long   token  = unaryNode.getToken();
        final int    finish = unaryNode.getFinish();

        // The true literal is registered in every case, but it is only returned when the operand
        // is not a property or variable reference.
        final LiteralNode<Boolean> trueNode = LiteralNode.newInstance(source, token, finish, true);

        final boolean strictMode = getCurrentFunctionNode().isStrictMode();

        final LiteralNode<Boolean> strictFlagNode = LiteralNode.newInstance(source, token, finish, strictMode);

        newLiteral(trueNode);

        RuntimeNode runtimeNode = null;

        // `delete o.p` becomes a DELETE request on the boxed base, the property name as a string
        // and the strict flag.
        if (rhs instanceof AccessNode) {
            final AccessNode acc = (AccessNode)rhs;
            final IdentNode property = acc.getProperty();
            runtimeNode = new RuntimeNode(source, token, finish, RuntimeNode.Request.DELETE,
                    convert(acc.getBase(), Type.OBJECT),
                    convert(newLiteral(LiteralNode.newInstance(source, property.getToken(), property.getFinish(), property.getName())), Type.OBJECT),
                    strictFlagNode);
        } else if (rhs instanceof IndexNode) {
            final IndexNode indexNode = (IndexNode)rhs;
            runtimeNode = new RuntimeNode(source, token, finish, RuntimeNode.Request.DELETE,
                    convert(indexNode.getBase(), Type.OBJECT),
                    convert(indexNode.getIndex(), Type.OBJECT),
                    strictFlagNode);
        } else if (!(rhs instanceof IdentNode)) {
            statements.add(new ExecuteNode(source, token, finish, discard(rhs)));
            getCurrentFunctionNode().newTemporary(Type.BOOLEAN, trueNode);
            return trueNode;
        } else {
            final IdentNode ident = (IdentNode)rhs;
            // In strict mode, or for a parameter or declared variable, the request is FAIL_DELETE.
            // `delete this` in that case is evaluated and yields true.
            final boolean failDelete = strictMode || ident.isParam() || ident.isVar();
            final Node literalNode = newLiteral(LiteralNode.newInstance(source, ident.getToken(), ident.getFinish(), ident.getName()));
            if (failDelete && "this".equals(ident.getName())) {
                statements.add(new ExecuteNode(source, token, finish, discard(rhs)));
                getCurrentFunctionNode().newTemporary(Type.BOOLEAN, trueNode);
                return trueNode;
            }

            final List<Node> args = new ArrayList<>();
            // Deleting an undeclared name goes through the scope object, with the name as a
            // string.
            args.add(convert(getCurrentFunctionNode().getScopeNode(), Type.OBJECT));
            args.add(convert(literalNode, Type.OBJECT));
            args.add(strictFlagNode);
            runtimeNode = new RuntimeNode(source, token, finish, failDelete ? RuntimeNode.Request.FAIL_DELETE : RuntimeNode.Request.DELETE, args);
        }

        runtimeNode.accept(this);

        getCurrentFunctionNode().newTemporary(Type.BOOLEAN, unaryNode);

        // The runtime request takes over the delete node's boolean temporary.
        runtimeNode.setSymbol(unaryNode.getSymbol());

        return runtimeNode;
    }

    /**
     * Discard nodes are left as they are
     *
     * @param unaryNode node
     * @param onset     visit continues
     * @return new node
     */
    @Override
    public Node visitDISCARD(final UnaryNode unaryNode, final boolean onset) {
        return unaryNode;
    }

    @Override
    public Node visitNEW(final UnaryNode unaryNode, final boolean onset) {
        // new wraps a call node, which is flagged as a construction and lowered like a call.
        final CallNode callNode = (CallNode)unaryNode.rhs();
        callNode.setIsNew(true);

        Node function = callNode.getFunction();
        function = function.accept(this);
        callNode.setFunction(function);

        // Builtin Array and RegExp handling is skipped inside with blocks.
        if (function instanceof IdentNode && !callNode.inWithBlock()) {
            checkBuiltinNew(callNode);
        }

        if (!callNode.isBuiltin()) {
            argsAsObjects(callNode);
        }

        // The result temporary goes on the new node, not on the call.
        getCurrentFunctionNode().newTemporary(Type.OBJECT, unaryNode);

        return null;
    }

    @Override
    public Node visitNOT(final UnaryNode unaryNode, final boolean onset) {
        // Logical not converts its operand to BOOLEAN.
        return visitUnary(unaryNode, onset, Type.BOOLEAN);
    }

    @Override
    public Node visitTYPEOF(final UnaryNode unaryNode, final boolean onset) {
        if (onset) {
            return unaryNode;
        }

        final Node rhs    = unaryNode.rhs();
        final long   token  = unaryNode.getToken();
        final int    finish = unaryNode.getFinish();

        RuntimeNode runtimeNode;

        // typeof on a property access or an index passes the boxed base and the key.
        if (rhs instanceof AccessNode) {
            final AccessNode acc = (AccessNode)rhs;
            final IdentNode property = acc.getProperty();
            runtimeNode = new RuntimeNode(source, token, finish, RuntimeNode.Request.TYPEOF,
                    convert(acc.getBase(), Type.OBJECT),
                    convert(newLiteral(LiteralNode.newInstance(source, property.getToken(), property.getFinish(), property.getName())), Type.OBJECT));

        } else if (rhs instanceof IndexNode) {
            final IndexNode indexNode = (IndexNode)rhs;

            runtimeNode = new RuntimeNode(source, token, finish, RuntimeNode.Request.TYPEOF,
                    convert(indexNode.getBase(), Type.OBJECT),
                    convert(indexNode.getIndex(), Type.OBJECT));

        } else if (rhs instanceof IdentNode) {
            final IdentNode ident = (IdentNode)rhs;
            // For a parameter or declared variable, the value itself is passed with a null
            // literal. Any other name is looked up through the scope object by its string name.
            if (ident.isParam() || ident.isVar()) {
                runtimeNode = new RuntimeNode(source, token, finish, RuntimeNode.Request.TYPEOF, convert(rhs, Type.OBJECT), newNullLiteral(unaryNode));
            } else {
                runtimeNode = new RuntimeNode(source, token, finish, RuntimeNode.Request.TYPEOF,
                        convert(getCurrentFunctionNode().getScopeNode(), Type.OBJECT),
                        convert(newLiteral(LiteralNode.newInstance(source, ident.getToken(), ident.getFinish(), ident.getName())), Type.OBJECT));
            }
        } else {
            // Any other expression passes its boxed value together with a null literal.
            runtimeNode = new RuntimeNode(source, token, finish, RuntimeNode.Request.TYPEOF, convert(rhs, Type.OBJECT), newNullLiteral(unaryNode));
        }

        runtimeNode.accept(this);

        getCurrentFunctionNode().newTemporary(Type.OBJECT, unaryNode);

        runtimeNode.setSymbol(unaryNode.getSymbol());

        return runtimeNode;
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

        getCurrentFunctionNode().newTemporary(Type.OBJECT, unaryNode);

        // void becomes a VOID runtime request on the boxed operand that shares the unary node's
        // OBJECT temporary. It is returned without being visited.
        final RuntimeNode runtimeNode = new RuntimeNode(source, unaryNode.getToken(), unaryNode.getFinish(), RuntimeNode.Request.VOID, convert(rhs, Type.OBJECT));
        runtimeNode.setSymbol(unaryNode.getSymbol());

        return runtimeNode;
    }

    /**
     * Returns null when either operand has no symbol.
     */
    private final Type binaryType(final BinaryNode binaryNode) {
        final Symbol lhs = binaryNode.lhs().getSymbol();
        if (lhs == null) {
            return null;
        }

        final Symbol rhs = binaryNode.rhs().getSymbol();
        if (rhs == null) {
            return null;
        }

        return USE_INT_ARITH ?
               Type.widest(lhs.getType(), rhs.getType(), Type.NUMBER) :
               Type.NUMBER;
    }

    private Node visitBinary(final BinaryNode binaryNode, final boolean onset, final Type type) {
        return visitBinary(binaryNode, onset, type, type, type);
    }

    /**
     * Folding comes first: a literal result replaces the node. Otherwise each operand with a
     * non-null type is converted and the node gets a destType temporary.
     */
    private Node visitBinary(final BinaryNode binaryNode, final boolean onset, final Type destType, final Type lhsType, final Type rhsType) {
        if (onset) {
            return binaryNode;
        }

        final Node literal = constEval(binaryNode);
        if (literal != null) {
            return literal;
        }

        // a null operand type leaves that operand unconverted
        if (lhsType != null) {
            binaryNode.setLHS(convert(binaryNode.lhs(), lhsType));
        }

        if (rhsType != null) {
            binaryNode.setRHS(convert(binaryNode.rhs(), rhsType));
        }

        getCurrentFunctionNode().newTemporary(destType, binaryNode);

        return binaryNode;
    }

    /**
     * Folds only when both operands are constant literals, which are then cast to LiteralNode.
     */
    private Node constEval(final BinaryNode node) {
        if (!(node.lhs().isConstant() && node.rhs().isConstant())) {
            return null;
        }

        final LiteralNode<?> lhs = (LiteralNode<?>)node.lhs();
        final LiteralNode<?> rhs = (LiteralNode<?>)node.rhs();

        final long     token = node.getToken();
        final int      finish = node.getFinish();
        final Type widest = Type.widest(lhs.getType(), rhs.getType());

        // The arithmetic cases compute in doubles. The result is an integer literal only when the
        // widest operand type is integral and the value is exact.
        boolean isInteger = Type.isIntegerType(widest);
        final double value;

        switch (node.tokenType()) {
        case ADD:
            value = lhs.getNumber() + rhs.getNumber();
            break;
        case SUB:
            value = lhs.getNumber() - rhs.getNumber();
            break;
        case AND:
            // && and || return one of the operand literals according to the truthiness of the left
            // one, so `0 && 5` folds to the literal 0.
            return ScriptRuntime.toBoolean(lhs.getObject()) ? rhs : lhs;
        case OR:
            return ScriptRuntime.toBoolean(lhs.getObject()) ? lhs : rhs;
        case DIV:
            value = lhs.getNumber() / rhs.getNumber();
            break;
        case MUL:
            value = lhs.getNumber() * rhs.getNumber();
            break;
        case MOD:
            value = lhs.getNumber() % rhs.getNumber();
            break;
        case SHR:
            // The unsigned shift treats the left value as uint32 and keeps only the low five bits
            // of the count, so -1 >>> 0 gives 4294967295 in a literal typed UINT32.
            return newLiteral(new LiteralNode<Long>(source, token, finish, Long.valueOf(ScriptRuntime.toUint32(lhs.getNumber()) >>> (rhs.getInt32() & 0x1f))) {

                @Override
                protected Node copy(final Node.CopyState cs) {
                    return LiteralNode.newInstance(getSource(), getToken(), getFinish(), getValue());
                }

                @Override
                public Type getType() {
                    return Type.UINT32;
                }
            });
        case SAR:
            // Arithmetic, left and bitwise shifts fold on int32 values.
            return newLiteral(LiteralNode.newInstance(source, token, finish, lhs.getInt32() >> rhs.getInt32()));
        case SHL:
            return newLiteral(LiteralNode.newInstance(source, token, finish, lhs.getInt32() << rhs.getInt32()));
        case BIT_XOR:
            return newLiteral(LiteralNode.newInstance(source, token, finish, lhs.getInt32() ^ rhs.getInt32()));
        case BIT_AND:
            return newLiteral(LiteralNode.newInstance(source, token, finish, lhs.getInt32() & rhs.getInt32()));
        case BIT_OR:
            return newLiteral(LiteralNode.newInstance(source, token, finish, lhs.getInt32() | rhs.getInt32()));
        case GE:
            // Comparisons fold through ScriptRuntime on the boxed values into boolean literals.
            return newLiteral(LiteralNode.newInstance(source, token, finish, ScriptRuntime.GE(lhs.getObject(), rhs.getObject())));
        case LE:
            return newLiteral(LiteralNode.newInstance(source, token, finish, ScriptRuntime.LE(lhs.getObject(), rhs.getObject())));
        case GT:
            return newLiteral(LiteralNode.newInstance(source, token, finish, ScriptRuntime.GT(lhs.getObject(), rhs.getObject())));
        case LT:
            return newLiteral(LiteralNode.newInstance(source, token, finish, ScriptRuntime.LT(lhs.getObject(), rhs.getObject())));
        case NE:
            return newLiteral(LiteralNode.newInstance(source, token, finish, ScriptRuntime.NE(lhs.getObject(), rhs.getObject())));
        case NE_STRICT:
            return newLiteral(LiteralNode.newInstance(source, token, finish, ScriptRuntime.NE_STRICT(lhs.getObject(), rhs.getObject())));
        case EQ:
            return newLiteral(LiteralNode.newInstance(source, token, finish, ScriptRuntime.EQ(lhs.getObject(), rhs.getObject())));
        case EQ_STRICT:
            return newLiteral(LiteralNode.newInstance(source, token, finish, ScriptRuntime.EQ_STRICT(lhs.getObject(), rhs.getObject())));
        default:
            return null;
        }

        // Exactness test: with integer operands, 6 / 2 folds to the int 3 and 7 / 2 stays the
        // double 3.5. A double value of 2^31 also stays a double, because the int cast saturates
        // to 2147483647.
        isInteger &= (int)value == value;

        return newLiteral(LiteralNode.newInstance(source, token, finish, isInteger ? ScriptRuntime.toInteger(value) : ScriptRuntime.toDouble(value)));
    }

    /**
     * Lower an ADD: numeric operands give a numeric add, string additions
     * are done on objects, anything else goes to the runtime
     *
     * @param binaryNode the node
     * @param onset             callback
     * @return the node or replacement
     */
    @Override
    public Node visitADD(final BinaryNode binaryNode, final boolean onset) {
        if (onset) {
            return binaryNode;
        }

        final Node lhs = binaryNode.lhs();
        final Node rhs = binaryNode.rhs();

        // Numeric operands give a plain arithmetic add.
        if (lhs.isNumeric() && rhs.isNumeric()) {
            return visitBinary(binaryNode, onset, binaryType(binaryNode));
        } else if (isAddString(binaryNode)) {
            // An add with a string literal anywhere in its chain boxes both operands and stays a
            // binary node with an OBJECT result.
            binaryNode.setLHS(convert(lhs, Type.OBJECT));
            binaryNode.setRHS(convert(rhs, Type.OBJECT));

            getCurrentFunctionNode().newTemporary(Type.OBJECT, binaryNode);

            return binaryNode;
        }

        // Any other add becomes a runtime ADD request, which takes over this OBJECT temporary in
        // newRuntime.
        getCurrentFunctionNode().newTemporary(Type.OBJECT, binaryNode);

        return newRuntime(binaryNode, RuntimeNode.Request.ADD);
    }

    /**
     * AND has an object result; its operands are left unconverted
     *
     * @param binaryNode the node
     * @param onset             callback
     * @return the node or replacement
     */
    @Override
    public Node visitAND(final BinaryNode binaryNode, final boolean onset) {
        // && keeps its operands unconverted and produces an object.
        return visitBinary(binaryNode, onset, Type.OBJECT, null, null);
    }

    /**
     * Assignment visitor
     *
     * @param binaryNode the node
     * @param onset             callback
     * @return node or replacement
     */
    @Override
    public Node visitASSIGN(final BinaryNode binaryNode, final boolean onset) {
        final Node lhs = binaryNode.lhs();
        final Node rhs = binaryNode.rhs();

        if (onset) {
            // On entry only the target symbol is resolved.
            assignOnset(binaryNode);
            return binaryNode;
        }

        // If RHS is numeric, make the assignment type of the symbol numeric
        if (rhs.isNumeric()) {
            final Symbol lhsSymbol = lhs.getSymbol();
            // A numeric rhs widens the target symbol's type with the operation's numeric type, and
            // the rhs is converted to the result.
            final Type lhsType = Type.widest(lhsSymbol.getType(), binaryType(binaryNode));
            lhsSymbol.setType(lhsType);
            binaryNode.setRHS(convert(rhs, lhsType));
            getCurrentFunctionNode().newTemporary(lhsSymbol.getType(), binaryNode);
        } else {
            // A non-numeric rhs is boxed. A plain identifier target then becomes OBJECT, while
            // property targets keep their symbols.
            binaryNode.setRHS(convert(rhs, Type.OBJECT));
            getCurrentFunctionNode().newTemporary(Type.OBJECT, binaryNode);
            if (lhs instanceof IdentNode) {
                lhs.getSymbol().setType(Type.OBJECT);
            }
        }

        if (lhs instanceof AccessNode) {
            final AccessNode accessNode = (AccessNode)lhs;
            final Node baseNode = accessNode.getBase();
            // Assignments to this.property are recorded as properties of the function's this
            // object.
            if (baseNode.isThis()) {
                final IdentNode property = accessNode.getProperty();
                getCurrentFunctionNode().addThisProperty(property.getName(), property);
            }
        }

        // Recorded so fixAssignments can reconvert the rhs if the target's type widens later in
        // the function.
        assignments.add(binaryNode);

        return binaryNode;
    }

    @Override
    public Node visitASSIGN_ADD(final BinaryNode binaryNode, final boolean onset) {
        if (onset) {
            assignOnset(binaryNode);
        } else {
            final Node lhs = binaryNode.lhs();
            final Node rhs = binaryNode.rhs();

            // Numeric operands use binaryType; anything else, such as `s += "x"`, works on OBJECT.
            if (lhs.isNumeric() && rhs.isNumeric()) {
                assignOffset(binaryNode, binaryType(binaryNode));
            } else {
                assignOffset(binaryNode, Type.OBJECT);
            }
        }
        return binaryNode;
    }

    /**
     * Shared by every other compound assignment: entry resolves the target, and exit types it with
     * binaryType (NUMBER when integer arithmetic is off).
     */
    private Node assign(final BinaryNode binaryNode, final boolean onset) {
        return onset ?
            assignOnset(binaryNode) :
            assignOffset(binaryNode, binaryType(binaryNode));
    }

    @Override
    public Node visitASSIGN_BIT_AND(final BinaryNode id, final boolean onset) {
        return assign(id, onset);
    }

    @Override
    public Node visitASSIGN_BIT_OR(final BinaryNode id, final boolean onset) {
        return assign(id, onset);
    }

    @Override
    public Node visitASSIGN_BIT_XOR(final BinaryNode id, final boolean onset) {
        return assign(id, onset);
    }

    @Override
    public Node visitASSIGN_DIV(final BinaryNode id, final boolean onset) {
        return assign(id, onset);
    }

    @Override
    public Node visitASSIGN_MOD(final BinaryNode id, final boolean onset) {
        return assign(id, onset);
    }

    @Override
    public Node visitASSIGN_MUL(final BinaryNode id, final boolean onset) {
        return assign(id, onset);
    }

    @Override
    public Node visitASSIGN_SAR(final BinaryNode id, final boolean onset) {
        return assign(id, onset);
    }

    @Override
    public Node visitASSIGN_SHL(final BinaryNode id, final boolean onset) {
        return assign(id, onset);
    }

    @Override
    public Node visitASSIGN_SHR(final BinaryNode id, final boolean onset) {
        return assign(id, onset);
    }

    @Override
    public Node visitASSIGN_SUB(final BinaryNode id, final boolean onset) {
        return assign(id, onset);
    }

    @Override
    public Node visitBIND(final BinaryNode id, final boolean onset) {
        // Returned unchanged in both visits.
        return id;
    }

    @Override
    public Node visitBIT_AND(final BinaryNode id, final boolean onset) {
        // Bitwise and, or and xor, like the arithmetic and left shifts below, work on INT.
        return visitBinary(id, onset, Type.INT);
    }

    @Override
    public Node visitBIT_OR(final BinaryNode id, final boolean onset) {
        return visitBinary(id, onset, Type.INT);
    }

    @Override
    public Node visitBIT_XOR(final BinaryNode id, final boolean onset) {
        return visitBinary(id, onset, Type.INT);
    }

    @Override
    public Node visitCOMMARIGHT(final BinaryNode id, final boolean onset) {
        if (!onset) {
            // In a comma expression whose result is its right side, the left value is discarded
            // and the node takes the right side's type; COMMALEFT does the reverse.
            id.setLHS(discard(id.lhs()));
            getCurrentFunctionNode().newTemporary(id.rhs().getSymbol().getType(), id);
        }
        return id;
    }

    @Override
    public Node visitCOMMALEFT(final BinaryNode id, final boolean onset) {
        if (!onset) {
            id.setRHS(discard(id.rhs()));
            getCurrentFunctionNode().newTemporary(id.lhs().getSymbol().getType(), id);
        }
        return id;
    }

    @Override
    public Node visitDIV(final BinaryNode id, final boolean onset) {
        // Division, modulo, multiplication and subtraction are typed by binaryType.
        return visitBinary(id, onset, binaryType(id));
    }

    /**
     * Equality comparison
     *
     * @param id        the node
     * @param onset                callback
     * @return the node or replacement
     */
    @Override
    public Node visitEQ(final BinaryNode id, final boolean onset) {
        return visitCmp(id, onset, RuntimeNode.Request.EQ);
    }

    @Override
    public Node visitEQ_STRICT(final BinaryNode id, final boolean onset) {
        return visitCmp(id, onset, RuntimeNode.Request.EQ_STRICT);
    }

    /**
     * Comparisons fold constants first and always produce BOOLEAN.
     */
    private Node visitCmp(final BinaryNode binaryNode, final boolean onset, final RuntimeNode.Request request) {
        if (onset) {
            return binaryNode;
        }

        final Node literal = constEval(binaryNode);
        if (literal != null) {
            return literal;
        }

        getCurrentFunctionNode().newTemporary(Type.BOOLEAN, binaryNode);

        final Node lhs = binaryNode.lhs();
        final Node rhs = binaryNode.rhs();

        // Two operands with non-object types, such as two NUMBER operands, are converted to their
        // widest type and compared directly. If the widest is an object type, the comparison
        // becomes a runtime request.
        final Type type = Type.widest(lhs.getSymbol().getType(), rhs.getSymbol().getType());

        if (Type.isObjectType(type)) {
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
    public Node visitIN(final BinaryNode id, final boolean onset) {
        if (!onset) {
            // in and instanceof always become runtime requests with boolean results.
            getCurrentFunctionNode().newTemporary(Type.BOOLEAN, id);
            return newRuntime(id, RuntimeNode.Request.IN);
        }
        return id;
    }

    @Override
    public Node visitINSTANCEOF(final BinaryNode id, final boolean onset) {
        if (!onset) {
            getCurrentFunctionNode().newTemporary(Type.BOOLEAN, id);
            return newRuntime(id, RuntimeNode.Request.INSTANCEOF);
        }
        return id;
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
    public Node visitMOD(final BinaryNode id, final boolean onset) {
       return visitBinary(id, onset, binaryType(id));
    }

    @Override
    public Node visitMUL(final BinaryNode id, final boolean onset) {
        return visitBinary(id, onset, binaryType(id));
    }

    @Override
    public Node visitNE(final BinaryNode binaryNode, final boolean onset) {
        return visitCmp(binaryNode, onset, RuntimeNode.Request.NE);
    }

    @Override
    public Node visitNE_STRICT(final BinaryNode binaryNode, final boolean onset) {
        return visitCmp(binaryNode, onset, RuntimeNode.Request.NE_STRICT);
    }

    /**
     * OR has an object result; its operands are left unconverted
     *
     * @param id        the node
     * @param onset                callback
     * @return the node or replacement
     */
    @Override
    public Node visitOR(final BinaryNode id, final boolean onset) {
        return visitBinary(id, onset, Type.OBJECT, null, null);
    }

    @Override
    public Node visitSAR(final BinaryNode id, final boolean onset) {
        return visitBinary(id, onset, Type.INT);
    }

    @Override
    public Node visitSHL(final BinaryNode id, final boolean onset) {
        return visitBinary(id, onset, Type.INT);
    }

    @Override
    public Node visitSHR(final BinaryNode id, final boolean onset) {
        // The unsigned right shift converts its left side to UINT32 and its count to INT, giving a
        // UINT32 result.
        return visitBinary(id, onset, Type.UINT32, Type.UINT32, Type.INT);
    }

    @Override
    public Node visitSUB(final BinaryNode id, final boolean onset) {
        return visitBinary(id, onset, binaryType(id));
    }

    /**
     * Both branches of a ternary are converted to the widest of their types;
     * a constant test selects one branch directly
     *
     * @param ternaryNode the node
     * @param onset               callback
     * @return the node or replacement
     */
    @Override
    public Node visitTernary(final TernaryNode ternaryNode, final boolean onset) {
        if (onset) {
            return ternaryNode;
        }

        final Node test   = ternaryNode.lhs();
        final Node lhs    = ternaryNode.rhs();
        final Node rhs    = ternaryNode.third();

        // Both branches are converted to the widest of their two types before the test is
        // examined.
        final Type type = Type.widest(lhs.getSymbol().getType(), rhs.getSymbol().getType());
        ternaryNode.setRHS(convert(lhs, type));
        ternaryNode.setThird(convert(rhs, type));

        if (SHORTCUT_IFS) {
            // A constant test returns the chosen branch, which replaces the whole ternary.
            if (test.isConstant()) {
                final Node shortCut = ((LiteralNode<?>)test).isTrue() ? lhs : rhs;
                assert shortCut != null;
                return shortCut;
            }
        }

        // Otherwise the test becomes boolean and the node gets a temporary of the widest branch
        // type.
        ternaryNode.setLHS(convert(test, Type.BOOLEAN));
        getCurrentFunctionNode().newTemporary(type, ternaryNode);
        return ternaryNode;
    }

    /**
     * Compute the "location" of a direct eval: the source name and line number
     * of the eval call, followed by "<eval>".
     * @param node the node representing the CALL to eval
     * @return a String describing the location of the eval call.
     */
    private static String evalLocation(final IdentNode node) {
        // Builds the string as source name, '#', line number, then "<eval>", for example
        // "test.js#12<eval>".
        final Source  src = node.getSource();
        final StringBuilder buf = new StringBuilder(src.getName());
        buf.append('#');
        buf.append(src.getLine(node.position()));
        buf.append("<eval>");
        return buf.toString();
    }

    /**
     * Scans the loop body for continue statements whose target is a loop still on the stack,
     * meaning this loop or an enclosing one; such a continue marks the body non-terminal. For
     * example, in `while (c) { if (x) continue; return; }` the body ends with a return but is not
     * terminal. Inner loops are already popped, so continues aimed at them do not count.
     */
    private void updateTerminal(final WhileNode loop, final Node loopBody) {
        loopBody.accept(new NodeVisitor() {
            @Override
            public Node visit(final ContinueNode node, final boolean onset) {
                if (!onset) {
                    if (loops.contains(node.getTargetNode())) {
                        loopBody.setIsTerminal(false);
                    }
                }
                return node;
            }
        });
    }
}
