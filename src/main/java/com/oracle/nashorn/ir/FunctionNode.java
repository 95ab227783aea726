package com.oracle.nashorn.ir;

import com.oracle.nashorn.codegen.Frame;
import com.oracle.nashorn.codegen.MethodGenerator;
import com.oracle.nashorn.codegen.Type;
import com.oracle.nashorn.runtime.Source;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * A function, or the whole script; its body is the function's outermost block. Compiled to one
 * static method named {@link #getName()}.
 */
public class FunctionNode extends Block {
    /** Functions with more parameters than this take their arguments as an array. */
    private static final int MAX_PARAMS = 8;

    /** Flag: the script itself. */
    private static final int IS_SCRIPT = 1 << 0;

    /** Flag: a function declaration statement. */
    private static final int IS_STATEMENT = 1 << 1;

    /** Flag: the body uses {@code arguments}. */
    private static final int USES_ARGUMENTS = 1 << 2;

    /** Flag: the body calls eval. */
    private static final int HAS_EVAL = 1 << 3;

    /** Flag: the body has a with statement. */
    private static final int HAS_WITH = 1 << 4;

    /** Flag: the function needs its own scope object. */
    private static final int NEEDS_SCOPE = 1 << 5;

    /** Flag: the body makes calls. */
    private static final int HAS_CALLS = 1 << 6;

    /** Function identifier, null for anonymous functions. */
    private IdentNode ident;

    /** Method name, unique in the script. */
    private String name;

    /** Name before the optimizer specialized the function. */
    private String unoptimizedName;

    /** Parameters. */
    private List<IdentNode> parameters;

    /** Nested functions (declarations and expressions). */
    private List<FunctionNode> functions;

    /** Declared variables. */
    private List<VarNode> declarations;

    /** Var node that binds a declared function to its name. */
    private VarNode functionVarNode;

    /** First token of the function. */
    private long firstToken;

    /** Last token of the function. */
    private long lastToken;

    /** Flags. */
    private int functionFlags;

    /** Properties assigned to {@code this}, in order. */
    private LinkedHashMap<String, Node> thisProperties;

    /** Counters for unique names. */
    private HashMap<String, Integer> uniqueNames;

    /** Names of functions this one depends on (optimizer). */
    private List<String> dependencies;

    /** Innermost frame while lowering. */
    private Frame currentFrame;

    /** Method generated for this function. */
    private MethodGenerator method;

    /**
     * Symbols and identifiers for the implicit this, scope, arguments and top-level scope. They
     * stay null until a pass sets them.
     */
    private Symbol thisSymbol;
    private IdentNode thisNode;
    private Symbol scopeSymbol;
    private IdentNode scopeNode;
    private Symbol argumentsSymbol;
    private IdentNode argumentsNode;
    private Symbol globalSymbol;
    private IdentNode globalNode;

    /**
     * Constructor
     *
     * @param source source
     * @param token  token
     * @param finish end position
     * @param parent enclosing block, null for the script
     * @param ident  function identifier or null
     * @param name   method name, unique in the script
     */
    public FunctionNode(final Source source, final long token, final int finish, final Block parent, final IdentNode ident, final String name) {
        super(source, token, finish, parent, null);
        this.ident          = ident;
        this.name           = name;
        this.parameters     = new ArrayList<>();
        this.functions      = new ArrayList<>();
        this.declarations   = new ArrayList<>();
        this.thisProperties = new LinkedHashMap<>();
        this.uniqueNames    = new HashMap<>();
        this.dependencies   = new ArrayList<>();
        // First and last token both start at the function's own token. setFirstToken and
        // setLastToken widen the range afterwards.
        this.firstToken     = token;
        this.lastToken      = token;
    }

    @Override
    protected void copyChildren(final Map<Node, Node> copies) {
        // nested functions first, so references to them in the body find their copies
        ident           = copy(ident, copies);
        parameters      = copyList(parameters, copies);
        functions       = copyList(functions, copies);
        declarations    = copyList(declarations, copies);
        functionVarNode = copy(functionVarNode, copies);
        super.copyChildren(copies);
        // These collections are copied shallowly, so the copy can record its own entries without
        // changing the original. The nodes in thisProperties are still the original's nodes, and
        // the name counters carry on from where the original stopped.
        thisProperties = new LinkedHashMap<>(thisProperties);
        uniqueNames    = new HashMap<>(uniqueNames);
        dependencies   = new ArrayList<>(dependencies);
    }

    /**
     * Copies each element through copy with the shared map, keeping order. The result is a new
     * list, never the original one.
     */
    private static <T extends Node> List<T> copyList(final List<T> list, final Map<Node, Node> copies) {
        final List<T> newList = new ArrayList<>();
        for (final T node : list) {
            newList.add(copy(node, copies));
        }
        return newList;
    }

    @Override
    public Node accept(final NodeVisitor visitor) {
        // The visitor's function, block and method are saved and restored around this visit. After
        // a nested function, the enclosing function's context is back. The finally restores them
        // on an exception and on the null-return path too. method is restored even though only the
        // visit may have set it.
        final FunctionNode savedFunctionNode = visitor.functionNode;
        final Block        savedBlock        = visitor.block;
        final MethodGenerator savedMethod    = visitor.method;
        visitor.functionNode = this;
        visitor.block        = this;
        try {
            if (visitor.visit(this, true) != null) {
                // Statements are visited first. Nested functions are then visited as a group after
                // the body, not at their place in the source.
                acceptList(getStatements(), visitor);
                acceptList(functions, visitor);
                return visitor.visit(this, false);
            }
            return this;
        } finally {
            visitor.functionNode = savedFunctionNode;
            visitor.block        = savedBlock;
            visitor.method       = savedMethod;
        }
    }

    @Override
    public FunctionNode getFunction() {
        return this;
    }

    /** @param method method generated for this function */
    public void setMethod(final MethodGenerator method) {
        this.method = method;
    }

    /** @return method name */
    public String getName() {
        return name;
    }

    /** @param name method name */
    public void setName(final String name) {
        this.name = name;
    }

    /** @param unoptimizedName name before specialization */
    public void setUnoptimizedName(final String unoptimizedName) {
        this.unoptimizedName = unoptimizedName;
    }

    /** @return function identifier or null */
    public IdentNode getIdent() {
        return ident;
    }

    /** @param ident function identifier */
    public void setIdent(final IdentNode ident) {
        this.ident = ident;
    }

    /** @return parameters */
    public List<IdentNode> getParameters() {
        return parameters;
    }

    /** @return nested functions */
    public List<FunctionNode> getFunctions() {
        return functions;
    }

    /** @param function nested function to add */
    public void addFunction(final FunctionNode function) {
        functions.add(function);
    }

    /** @return declared variables */
    public List<VarNode> getDeclarations() {
        return declarations;
    }

    /** @param varNode declared variable to add */
    public void addDeclaration(final VarNode varNode) {
        declarations.add(varNode);
    }

    /** @return var node binding a declared function to its name, or null */
    public VarNode getFunctionVarNode() {
        return functionVarNode;
    }

    /** @param functionVarNode var node binding the function to its name */
    public void setFunctionVarNode(final VarNode functionVarNode) {
        this.functionVarNode = functionVarNode;
    }

    /** @return first token */
    public long getFirstToken() {
        return firstToken;
    }

    /** @param firstToken first token */
    public void setFirstToken(final long firstToken) {
        this.firstToken = firstToken;
    }

    /** @return last token */
    public long getLastToken() {
        return lastToken;
    }

    /** @param lastToken last token */
    public void setLastToken(final long lastToken) {
        this.lastToken = lastToken;
    }

    private boolean getFlag(final int flag) {
        return (functionFlags & flag) != 0;
    }

    private void setFlag(final int flag) {
        functionFlags |= flag;
    }

    /** @return true for the script itself */
    public boolean isScript() {
        return getFlag(IS_SCRIPT);
    }

    /** Mark this node as the script. */
    public void setIsScript() {
        setFlag(IS_SCRIPT);
    }

    /** @return true for a function declaration statement */
    public boolean isStatement() {
        return getFlag(IS_STATEMENT);
    }

    /** Mark this function as a declaration statement. */
    public void setIsStatement() {
        setFlag(IS_STATEMENT);
    }

    /** Mark this function as using {@code arguments}. */
    public void setUsesArguments() {
        setFlag(USES_ARGUMENTS);
    }

    /** @return true if arguments are passed as an array: the body uses {@code arguments} or there are many parameters */
    public boolean isVarArg() {
        // For example, nine parameters exceed MAX_PARAMS (8) and force an argument array even if
        // arguments is never used.
        return getFlag(USES_ARGUMENTS) || parameters.size() > MAX_PARAMS;
    }

    /** @return true if the body calls eval */
    public boolean hasEval() {
        return getFlag(HAS_EVAL);
    }

    /** Mark the body as calling eval. */
    public void setHasEval() {
        setFlag(HAS_EVAL);
    }

    /** @return true if the body has a with statement */
    public boolean hasWith() {
        return getFlag(HAS_WITH);
    }

    /** Mark the body as having a with statement. */
    public void setHasWith() {
        setFlag(HAS_WITH);
    }

    /** @return true if the body makes calls */
    public boolean hasCalls() {
        return getFlag(HAS_CALLS);
    }

    /** @param hasCalls does the body make calls */
    public void setHasCalls(final boolean hasCalls) {
        if (hasCalls) {
            setFlag(HAS_CALLS);
        } else {
            // The only flag that can be cleared. Every other flag is only ever set.
            functionFlags &= ~HAS_CALLS;
        }
    }

    /** @return true if the function needs its own scope object (always for scripts, varargs, eval and with) */
    public boolean needsScope() {
        // Beyond its own flag, a scope object is forced for the script, varargs functions, and
        // bodies with eval or with.
        return getFlag(NEEDS_SCOPE) || isScript() || isVarArg() || hasEval() || hasWith();
    }

    /** Make the function keep its variables in a scope object. */
    public void setNeedsScope() {
        setFlag(NEEDS_SCOPE);
    }

    /** @return false: no function keeps the top-level scope in a local */
    public boolean needsGlobal() {
        return false;
    }

    /** @return false: functions are lowered by the code generator, after the optimizer */
    public boolean isLowered() {
        return false;
    }

    /**
     * @return true if a parameter, variable or declared function named {@code arguments} hides
     * the arguments object
     */
    public boolean hideArguments() {
        // Parameters, declared variables and declared functions are checked, in that order. A
        // function expression named arguments does not count, because only statements
        // (isStatement) are checked.
        for (final IdentNode param : parameters) {
            if ("arguments".equals(param.getName())) {
                return true;
            }
        }
        for (final VarNode var : declarations) {
            if ("arguments".equals(var.getName().getName())) {
                return true;
            }
        }
        for (final FunctionNode fn : functions) {
            if (fn.isStatement() && fn.getIdent() != null && "arguments".equals(fn.getIdent().getName())) {
                return true;
            }
        }
        return false;
    }

    /**
     * @param symbol a symbol
     * @return true if the symbol is defined in this function (not in an enclosing one)
     */
    public boolean isLocal(final Symbol symbol) {
        // True only when the symbol's defining function is this very node. A symbol from an
        // enclosing function gives false.
        return symbol.findFunction() == this;
    }

    /**
     * Make a name unique in this function.
     *
     * @param base base name
     * @return base name followed by a counter
     */
    public String uniqueName(final String base) {
        // Counters are per base name and per function. For base "x", calls return "x$0", then
        // "x$1", then "x$2".
        final Integer count = uniqueNames.get(base);
        final int next = count == null ? 0 : count + 1;
        uniqueNames.put(base, next);
        return base + "$" + next;
    }

    /** @param name name of a function this one depends on */
    public void addDependency(final String name) {
        dependencies.add(name);
    }

    /**
     * Open a frame for a block, nested in the current one.
     *
     * @return the new frame
     */
    public Frame pushFrame() {
        // The new frame is linked to the current one, so popFrame returns to it.
        currentFrame = new Frame(currentFrame);
        return currentFrame;
    }

    /** Close the current frame. */
    public void popFrame() {
        // Must pair with pushFrame. With no open frame, currentFrame is null and this throws a
        // NullPointerException.
        currentFrame = currentFrame.getPrevious();
    }

    /**
     * Give a node a temporary of a type in the current frame. A node that already has a
     * temporary keeps it, retyped.
     *
     * @param type type of the value
     * @param node node whose value the temporary holds
     * @return the temporary
     */
    public Symbol newTemporary(final Type type, final Node node) {
        Symbol symbol = node.getSymbol();
        // An existing temporary is reused and only retyped. A node whose symbol is not a temporary
        // gets a new temporary in its place.
        if (symbol == null || !symbol.isTemp()) {
            // Temporary names come from uniqueName, for example ":t$0", then ":t$1".
            symbol = new Symbol(uniqueName(":t"), Symbol.IS_TEMP, node, this);
            // With no open frame the temporary is still created and attached to the node, but no
            // frame records it.
            if (currentFrame != null) {
                currentFrame.addSymbol(symbol);
            }
            node.setSymbol(symbol);
        }
        symbol.setType(type);
        return symbol;
    }

    /**
     * Give a literal a temporary of a type.
     *
     * @param type    type of the value
     * @param literal the literal
     * @return the temporary
     */
    public Symbol newLiteral(final Type type, final LiteralNode<?> literal) {
        return newTemporary(type, literal);
    }

    /** @return properties assigned to {@code this} by the body */
    public LinkedHashMap<String, Node> getThisProperties() {
        return thisProperties;
    }

    /**
     * Record a property assigned to {@code this}; the first assignment of a name wins.
     *
     * @param key  property name
     * @param node node whose symbol gives the value
     */
    public void addThisProperty(final String key, final Node node) {
        // The first assignment of a name wins, and later ones for the same key are ignored.
        // LinkedHashMap keeps names in first-assignment order.
        if (!thisProperties.containsKey(key)) {
            thisProperties.put(key, node);
        }
    }

    /** @return the {@code this} symbol */
    public Symbol getThisSymbol() {
        return thisSymbol;
    }

    /** @param thisSymbol the {@code this} symbol */
    public void setThisSymbol(final Symbol thisSymbol) {
        this.thisSymbol = thisSymbol;
    }

    /** @return identifier for {@code this} */
    public IdentNode getThisNode() {
        return thisNode;
    }

    /** @param thisNode identifier for {@code this} */
    public void setThisNode(final IdentNode thisNode) {
        this.thisNode = thisNode;
    }

    /** @param scopeSymbol the scope symbol */
    public void setScopeSymbol(final Symbol scopeSymbol) {
        this.scopeSymbol = scopeSymbol;
    }

    /** @return identifier for the scope */
    public IdentNode getScopeNode() {
        return scopeNode;
    }

    /** @param scopeNode identifier for the scope */
    public void setScopeNode(final IdentNode scopeNode) {
        this.scopeNode = scopeNode;
    }

    /** @param argumentsSymbol the arguments symbol */
    public void setArgumentsSymbol(final Symbol argumentsSymbol) {
        this.argumentsSymbol = argumentsSymbol;
    }

    /** @param argumentsNode identifier for the arguments */
    public void setArgumentsNode(final IdentNode argumentsNode) {
        this.argumentsNode = argumentsNode;
    }

    /** @param globalSymbol the top-level scope symbol */
    public void setGlobalSymbol(final Symbol globalSymbol) {
        this.globalSymbol = globalSymbol;
    }

    /** @return identifier for the top-level scope */
    public IdentNode getGlobalNode() {
        return globalNode;
    }

    /** @param globalNode identifier for the top-level scope */
    public void setGlobalNode(final IdentNode globalNode) {
        this.globalNode = globalNode;
    }
}
