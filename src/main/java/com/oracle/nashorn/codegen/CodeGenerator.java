/*
 * Translates a resolved script syntax tree into JVM bytecode, one public static method per
 * function, by visiting each node and emitting instructions through the inherited method
 * generator. Expression visits generally load their operands with the load helpers and then store
 * the result into the node's own symbol. Those helpers convert each value to the type its consumer
 * needs, and a parent reloads a child's value from the child's symbol. Statements lay out control
 * flow with ASM labels taken from the nodes, and conditional jumps go through BranchOptimizer.
 * Function entry builds a scope object when the function needs one, and function exit closes the
 * method, turning any failure there into a VerifyError. Most visits return at once when
 * testResolved() reports the node as already handled.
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
import com.oracle.nashorn.ir.LineNumberNode;
import com.oracle.nashorn.ir.LiteralNode;
import com.oracle.nashorn.ir.Node;
import com.oracle.nashorn.ir.NodeOperatorVisitor;
import com.oracle.nashorn.ir.ObjectNode;
import com.oracle.nashorn.ir.PropertyNode;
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
import com.oracle.nashorn.parser.Lexer;
import com.oracle.nashorn.parser.Token;
import com.oracle.nashorn.parser.TokenType;
import com.oracle.nashorn.runtime.Context;
import com.oracle.nashorn.runtime.Instrumentation;
import com.oracle.nashorn.runtime.ScriptRuntime;
import com.oracle.nashorn.runtime.Source;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.TreeMap;

import org.objectweb.asm.Handle;
import org.objectweb.asm.Label;

final class CodeGenerator extends NodeOperatorVisitor {
    /**
     * Owner of the script class being written; supplies the class name used for direct static
     * calls, function handles and the static source field, plus the source used by throw
     * statements.
     */
    private final Compiler compiler;

    /**
     * Runtime context, read for the _print_symbols option, which prints symbol tables during
     * generation, and the _trace option, which selects the tracing generator and registers
     * instrumentation events.
     */
    private final Context context;


    public CodeGenerator(final Compiler compiler) {
        this.compiler = compiler;
        context = compiler.getContext();
    }

    /**
     * Get the compiler instance used for this code generator
     *
     * @return the compiler
     */
    Compiler getCompiler() {
        return compiler;
    }

    /**
     * Initialize variables, emit var introductions with undefined initializers.
     *
     * @param vars variables
     */
    private void initVariables(final Iterable<Symbol> vars) {
        // First pass counts the slotted locals of each kind that need an initial undefined;
        // parameters and internal symbols are left as they are, and symbols without a slot live
        // elsewhere.
        int numerics = 0;
        int objects = 0;

        for(Symbol var : vars) {
            final boolean isParam = var.isParam() || var.isInternal();
            if(var.hasSlot() && !isParam) {
                if (var.isNumber()) {
                    numerics++;
                } else if (var.isObject()) {
                    objects++;
                }
            }
        }

        // One undefined number is loaded and copied for every store but the last, so the stack is
        // empty afterwards. With three numeric locals the code is load, dup+store, dup+store,
        // store, as numerics counts down 3, 2, 1.
        if(numerics != 0) {
            method.loadUndefinedNumber();

            for (Symbol var : vars) {
                final boolean isParam = var.isParam() || var.isInternal();
                if(var.hasSlot() && !isParam && var.isNumber()) {
                    if(numerics != 1) {
                        method.duplicate(var);
                    }
                    method.store(var);
                    numerics--;
                }
            }
        }

        // Object locals follow the same pattern with the undefined object value and a single-word
        // DUP.
        if(objects != 0) {
            method.loadUndefined();

            for (Symbol var : vars) {
                final boolean isParam = var.isParam() || var.isInternal();
                if(var.hasSlot() && !isParam && var.isObject()) {
                    if(objects != 1) {
                        method.visitInsn(Constants.DUP);
                    }
                    method.store(var);
                    objects--;
                }
            }
        }
    }

    /**
     * Initialize local variables on block entry.
     *
     * @param block block
     */
    private void initLocals(final Block block) {
        final Frame frame = block.getFrame();
        final ArrayList<Symbol> vars = frame.getVariables();
        // The frame is realigned before any store is emitted, so the stores below use the frame's
        // final layout.
        frame.realign();

        // Debug dump of the block's symbols, only when the print-symbols option is set and the
        // block declares something.
        if (context._print_symbols && !vars.isEmpty()) {
            System.out.println("block");
            block.printSymbols(System.out);
            System.out.println();
            System.out.println();
        }

        initVariables(vars);
    }

    /**
     * Initialize local variables and/or scope on function entry.  Must setup
     * the scope if the function needs it.
     *
     * @param fn function node
     */
    private void initLocals(final FunctionNode fn) {

        // A function without its own scope object initializes its locals exactly as a plain block
        // does.
        if (! fn.needsScope()) {
            initLocals((Block)fn);
            return;
        }

        boolean varsInScope = false;

        final boolean isVarArg = fn.isVarArg();
        // Vars are moved into the scope object when the function has nested functions, uses eval
        // or with, or is the script itself; otherwise they keep their local slots.
        if(!fn.getFunctions().isEmpty() || fn.hasEval() || fn.isScript() || fn.hasWith()) {
            varsInScope = true;
        }

        // Variables come from the frame of the visitor's current block field. names, symbols and
        // values are parallel lists that describe the scope object's properties at the same index;
        // locals collects the vars that stay in slots.
        final Frame                  frame   = block.getFrame();
        final List<Symbol>           vars    = frame.getVariables();
        final List<Object>           names   = new ArrayList<>();
        final List<Symbol>           symbols = new ArrayList<>();
        final List<Object>           values  = new ArrayList<>();
        final List<Symbol>           locals  = new ArrayList<>();

        // A varargs function builds its arguments object from the incoming varargs array and the
        // callee, and keeps it in the arguments slot before the scope object is built.
        if (isVarArg) {
            method.visitVarInsn(Constants.ALOAD, CompilerConstants.varArgsSlot);
            method.visitVarInsn(Constants.ALOAD, CompilerConstants.calleeSlot);
            method.loadInt(0);
            method.visitMethodInsn(Constants.INVOKESTATIC, "com/oracle/nashorn/objects/ScriptRuntimeExt", "allocateArguments", CompilerConstants.allocateArgumentsSignature);
            method.visitVarInsn(Constants.ASTORE, CompilerConstants.argumentsSlot); //arguments
        }

        for (final Symbol var : vars) {
            // Scope vars start with a null value, get IS_SCOPE and give up their slot. Parameters
            // become scope properties with their own symbol as value, or null for varargs
            // functions; internal symbols never enter the scope.
            if (var.isInternal()) {
                continue;
            } else if (var.isVar()) {
                if (varsInScope) {
                    names.add(var.getName());
                    symbols.add(var);
                    values.add(null);
                    var.setFlags(Symbol.IS_SCOPE);
                    var.setNeedsSlot(false);
                } else {
                    locals.add(var);
                }
            } else if (var.isParam()) {
                if (varsInScope || isVarArg) {
                    names.add(var.getName());
                    symbols.add(var);
                    values.add(isVarArg ? null : var);
                }
            }
        }

        final String[]  nameArray   = names.toArray(new String[names.size()]);
        final Symbol[]  symbolArray = symbols.toArray(new Symbol[symbols.size()]);
        final Object[]  valueArray  = values.toArray();

        // Realigned again because scope vars have just given up their slots.
        frame.realign();

        // The analyzer picks a property map and leaves the new scope object on the stack. The DUPs
        // that follow keep it there across setProto, setIsScope and the optional getTopLevelScope
        // call until it is stored as the function's scope.
        final ObjectAnalyzer analyzer     = new ObjectAnalyzer(this, isVarArg, nameArray, symbolArray, valueArray);
        analyzer.analyze();
        analyzer.makeMap();
        analyzer.makeObject();

        // The incoming scope, read from the scope symbol before it is overwritten, becomes the
        // prototype of the new scope object.
        method.visitInsn(Constants.DUP);
        method.load(fn.getScopeNode().getSymbol());
        method.visitMethodInsn(Constants.INVOKEVIRTUAL, CompilerConstants.objectScriptObject, "setProto", CompilerConstants.setProtoSignature);
        method.visitInsn(Constants.DUP);
        method.visitMethodInsn(Constants.INVOKEVIRTUAL, CompilerConstants.objectScriptObject, "setIsScope", CompilerConstants.setIsScopeSignature);
        if (fn.isScript()) {
            method.visitMethodInsn(Constants.INVOKESTATIC, CompilerConstants.runtimeRuntime, "mergeMap", CompilerConstants.mergeMapSignature);
        }
        // The top-level scope is derived from the new scope object and cached in the global
        // symbol.
        if (fn.needsGlobal()) {
            method.visitInsn(Constants.DUP);
            method.visitMethodInsn(Constants.INVOKESTATIC, CompilerConstants.runtimeRuntime, "getTopLevelScope", CompilerConstants.getTopLevelScopeSignature);
            method.store(fn.getGlobalNode().getSymbol());
        }
        method.store(fn.getScopeNode().getSymbol());

        // Parameters get IS_SCOPE only now, after the scope object has been built from their
        // symbols; vars were flagged in the first loop.
        for (final Symbol var : vars) {
            if ((varsInScope || isVarArg) && var.isParam() && !var.isInternal()) {
                var.setFlags(Symbol.IS_SCOPE);
            }
        }

        if (context._print_symbols && !vars.isEmpty()) {
            final IdentNode name = fn.getIdent();
            System.out.println("Function " + (name == null ? "" : name.getName()));
            block.printSymbols(System.out);
            System.out.println();
            System.out.println();
        }

        // Only vars kept in local slots get undefined here; scope properties got their values when
        // the object was built.
        initVariables(locals);
    }


    /**
     * Create debug information for each local variable with a slot, spanning
     * from the entry to the end of the block.
     *
     * @param block block to generate debug info from
     */
    private void variableInfo(final Block block) {
        final Frame frame = block.getFrame();
        final Iterable<Symbol> vars = frame.getVariables();

        final Label start = block.getEntryLabel();
        final Label end = block.getBreakLabel();

        // Each slotted variable is described in the local variable table as live from the block's
        // entry label to its break label, under the JVM descriptor of its type; symbols without a
        // slot get no entry.
        for (final Symbol v : vars) {
            if (v.hasSlot()) {
                final String name = v.getName();
                final String desc = v.getType().getDescriptor();
                final int slot = v.getSlot();

                method.visitLocalVariable(name, desc, null, start, end, slot);
            }
        }
    }

    /**
     * Common code generation for all assignment ops
     *
     * @param node assign op node
     * @param opType operation type
     * @param op opcode for binary node generation if needed for combined assignment
     */
    private Node assignOp(final BinaryNode node, final Type opType, final int op) {
        if(node.testResolved()) {
            return null;
        }

        // Compound assignment such as x |= y: Store evaluates lhs and rhs both converted to
        // opType, applies op, and converts the result to the node's own type before writing it
        // into the lhs. For |= opType is INT and op is IOR.
        final Type type = node.getSymbol().getType();

        new Store(this, node, node.lhs()) {
            @Override
            protected void evaluate() {
                load(node.lhs(), opType);
                load(node.rhs(), opType);
                method.visitInsn(op);
                method.convert(opType, type);
            }
        }.store();

        return null;
    }

    void load(final Node node) {
        load(node, null);
    }

    /**
     * Non-scope symbols are read from their local slot. The scope names __FILE__ and __LINE__ are
     * compile-time constants, the source URL or the identifier's line boxed by toObject; any other
     * scope name is fetched by a dynamic lookup on the current scope.
     */
    private void loadIdent(final IdentNode node) {
        final Symbol symbol = node.getSymbol();
        if (!symbol.isScope()) {
            method.load(symbol);
            return;
        }

        final String name = symbol.getName();
        if ("__FILE__".equals(name)) {
            method.visitLdcInsn(node.getSource().getUrl());
        } else if ("__LINE__".equals(name)) {
            final int pos = node.position();
            final int line = node.getSource().getLine(pos);
            method.loadInt(line);
            method.visitMethodInsn(Constants.INVOKESTATIC, CompilerConstants.runtimeRuntime, "toObject", CompilerConstants.intToObjectSignature);
        } else {
            method.load(functionNode.getScopeNode().getSymbol());
            method.dynamicGetGlobal(node.getName(), symbol);
        }
    }

    /**
     * Identifiers and property/index accesses are loaded directly. Any other node is visited
     * first, which stores its value into its symbol, and is then reloaded from that symbol. A
     * property/index access with a slot (the base of a compound assignment, ++ or --) is
     * evaluated once into its slot and then reloaded from it. A non-null type converts from the
     * symbol's type.
     */
    void load(final Node node, final Type type) {
        final Symbol symbol = node.getSymbol();

        if (node instanceof IdentNode) {
            loadIdent((IdentNode)node);
        } else if (node instanceof BaseNode && symbol.hasSlot() && node.testResolved()) {
            method.load(symbol);
        } else if (node instanceof BaseNode) {
            final BaseNode baseNode = (BaseNode)node;

            final Node base = baseNode.getBase();
            loadObject(base);
            if (node instanceof AccessNode) {
                final AccessNode accessNode = (AccessNode)node;
                final IdentNode property = accessNode.getProperty();
                method.dynamicGet(property.getName(), symbol);
            } else {
                final IndexNode indexNode = (IndexNode)node;
                final Node index = indexNode.getIndex();
                // A numeric index is loaded as a double, any other index boxed as an object.
                if (index.isNumber()) {
                    loadNumber(index);
                } else {
                    loadObject(index);
                }
                method.dynamicGetIndex(index.getSymbol(), symbol);
            }
            if (symbol.hasSlot()) {
                method.duplicate(symbol);
                method.store(symbol);
            }
        } else {
            node.accept(this);
            method.load(symbol);
        }
        if (type != null) {
            method.convert(node.getSymbol(),  type);
        }
    }

    /**
     * Creates a new function object for a function node.
     *
     * @param fn the function node
     * @param node an IdentNode, whose name is used as the function name
     * @param scopeNode node whose symbol holds the scope
     */
    private void newFunctionObject(final FunctionNode fn, final IdentNode node, final Node scopeNode) {
        // Varargs functions use argCount -1 in the signature; others use their declared parameter
        // count.
        final boolean isVarArg = fn.isVarArg();
        final int argCount = isVarArg ? -1 : fn.getParameters().size();
        final String signature = Compiler.functionSignature(true, true, argCount, CompilerConstants.objectType);

        // The token handed to the function object spans the whole function text, from the start of
        // the first token to the end of the last. With the first token at 10 and a last token of
        // length 1 at 40, len is 40 - 10 + 1 = 31.
        final long firstToken = fn.getFirstToken();
        final long lastToken  = fn.getLastToken();
        final int pos = Token.descPosition(firstToken);
        final int len = Token.descPosition(lastToken) - pos + Token.descLength(lastToken);
        final long token = Token.toDesc(TokenType.FUNCTION, pos, len);

        // The function's this-properties, in LinkedHashMap order, become the keys and symbols of a
        // map built by ObjectAnalyzer; the analyzer's class name then gives the instance
        // constructor handle.
        final LinkedHashMap<String, Node> thisProperties = fn.getThisProperties();
        final int length = thisProperties.size(); //number of elements
        int i = 0;
        final String[] keys = new String[length];
        final Symbol[] symbols = new Symbol[length];

        for (final String key : thisProperties.keySet()) {
            final Node value = thisProperties.get(key);
            keys[i] = key;
            symbols[i] = value.getSymbol();
            i++;
        }

        final ObjectAnalyzer analyzer = new ObjectAnalyzer(this, false, keys, symbols);
        analyzer.analyze();
        analyzer.makeMap();

        // The body is referenced as a static method handle in the script class, and instances
        // through a constructor handle of the class named by the analyzer.
        final Handle functionHandle = new Handle(Constants.H_INVOKESTATIC, compiler.scriptClassName, fn.getName(), signature);
        final Handle instanceConstructor = new Handle(Constants.H_NEWINVOKESPECIAL, analyzer.getClassName(), "<init>", CompilerConstants.ScriptObjectConstructorSignature);

        // Constructor arguments in order: name (empty when there is no identifier), body handle,
        // current scope, the script class's static source, token, instance constructor handle,
        // property map, and a 1/0 varargs flag.
        method.visitTypeInsn(Constants.NEW, "com/oracle/nashorn/objects/ScriptFunctionImpl");
        method.visitInsn(Constants.DUP);
        method.loadString(node == null ? "" : node.getName());
        method.visitLdcInsn(functionHandle);
        method.load(scopeNode.getSymbol());
        method.visitFieldInsn(Constants.GETSTATIC, compiler.scriptClassName, "source", CompilerConstants.sourceDesc);
        method.loadLong(token);
        method.visitLdcInsn(instanceConstructor);
        analyzer.getObjectMap();
        method.loadInt(fn.isVarArg() ? 1 : 0);
        method.visitMethodInsn(Constants.INVOKESPECIAL, "com/oracle/nashorn/objects/ScriptFunctionImpl",
            "<init>", CompilerConstants.functionConstructorSignature);

        // A varargs signature carries no parameter count, so the declared count is set as the
        // arity on the new function afterwards.
        if (fn.isVarArg()) {
            method.visitInsn(Constants.DUP);
            method.loadInt(fn.getParameters().size());
            method.visitMethodInsn(Constants.INVOKEVIRTUAL, CompilerConstants.objectScriptFunction, "setArity", CompilerConstants.setAritySignature);
        }
    }

    /**
     * Generate code that loads this node to the stack, constraining it as a
     * boolean
     *
     * @param node node to load
     */
    void loadBoolean(final Node node) {
        load(node, Type.BOOLEAN);
    }

    /**
     * Generate code that loads this node to the stack, constraining it as a
     * 32-bit integer
     *
     * @param node node to load
     */
    void loadInt32(final Node node) {
        load(node, Type.INT);
    }

    /**
     * Generate code that loads this node to the stack, constraining it as a
     * 32-bit unsigned integer, represented by a long on the stack
     *
     * @param node node to load
     */
    void loadUint32(final Node node) {
        load(node, Type.UINT32);
    }

    /**
     * Generate code that loads this node to the stack, constraining it as a
     * a long
     *
     * @param node node to load
     */
    void loadLong(final Node node) {
        load(node, Type.LONG);
    }

    /**
     * Generate code that loads this node to the stack, constraining it as a
     * a double
     *
     * @param node node to load
     */
    void loadNumber(final Node node) {
        load(node, Type.NUMBER);
    }

    /**
     * Generate code that loads this node to the stack, constraining it as a
     * java.lang.String
     *
     * @param node node to load
     */
    private void loadString(final Node node) {
        // String literals are emitted as constants; anything else is loaded in its own type and
        // converted by method.toString according to its symbol.
        if (node.isConstant() && (((LiteralNode<?>)node).getObject() instanceof String)) {
            method.loadString((String)((LiteralNode<?>)node).getObject());
        } else {
            load(node);
            method.toString(node.getSymbol());
        }
    }

    /**
     * Generate code that loads this node to the stack, constraining it as an
     * java.lang.Object (i.e. it will be boxed if it is a primitive type)
     *
     * @param node node to load
     */
    void loadObject(final Node node) {
        load(node, Type.OBJECT);
    }

    /**
     * Generate code that loads this node to the stack, using the type of the
     * given symbol
     *
     * @param node node to load
     * @param symbol symbol whose type decides the load
     */
    private void loadNode(final Node node, final Symbol symbol) {
        // With no symbol the node is only visited for its own code; otherwise the symbol's type
        // picks the loader, checked from boolean through object in that order, and any other type
        // trips the assertion.
        if (symbol == null) {
            node.accept(this);
        } else if (symbol.isBoolean()) {
            loadBoolean(node);
        } else if (symbol.isInteger()) {
            loadInt32(node);
        } else if (symbol.isUint32()) {
            loadUint32(node);
        } else if (symbol.isLong()) {
            loadLong(node);
        } else if (symbol.isNumber()) {
            loadNumber(node);
        } else if (symbol.isObject()) {
            loadObject(node);
        } else {
            assert false : "unsupported node type to load " + symbol.getType();
        }
    }

    private void loadNode(final Node node) {
        loadNode(node, node.getSymbol());
    }

    /**
     * Create an double array out of a list of expressions
     * This is used for numeric array literals.
     *
     * @param nodes array of nodes where each node denotes an element that can be coerced to number
     */
    private void loadNumberArray(final Node[] nodes) {
        // Builds a double[] of nodes.length; each element is written by DUP, index, value,
        // DASTORE, so the array stays on the stack. A null entry gets the undefined number value.
        method.loadInt(nodes.length);
        method.visitIntInsn(Constants.NEWARRAY, Constants.T_DOUBLE);

        int i = 0;
        for (final Node node : nodes) {
            method.visitInsn(Constants.DUP);
            method.loadInt(i++);

            if (node == null) {
                method.loadUndefinedNumber();
            } else {
                loadNumber(node);
            }

            method.visitInsn(Constants.DASTORE);
        }
    }

    /**
     * Create an Object array of the nodes
     *
     * @param nodes nodes
     */
    private void loadObjectArray(final Node[] nodes) {
        // Same layout as loadNumberArray with an Object[]; null entries get undefined and every
        // other element is boxed.
        method.loadInt(nodes.length);
        method.visitTypeInsn(Constants.ANEWARRAY, CompilerConstants.javaObject);

        int i = 0;

        for (final Node node : nodes) {
            method.visitInsn(Constants.DUP);
            method.loadInt(i++);

            if (node == null) {
                method.loadUndefined();
            } else {
                loadObject(node);
            }

            method.visitInsn(Constants.AASTORE);
        }
    }

    private void loadRegex(final Lexer.RegexToken value) {
        final String regex = value.getExpression();
        final String flagString = value.getOptions();

        // Pushes pattern and flags, null when the literal has no options, and calls newRegExp,
        // which leaves the regular expression object on the stack.
        method.visitLdcInsn(regex);
        if (flagString == null) {
            method.visitInsn(Constants.ACONST_NULL);
        } else {
            method.visitLdcInsn(flagString);
        }

        method.visitMethodInsn(Constants.INVOKESTATIC, "com/oracle/nashorn/objects/ScriptRuntimeExt", "newRegExp", CompilerConstants.newRegExpSignature);
    }

    private void loadArgs(final List<Node> args) {
        // Every argument is boxed to Object and pushed in order, one stack entry each.
        for (final Node arg : args) {
            loadObject(arg);
        }
    }

    private void loadArgs(final List<Node> args, final boolean isVarArg, final int argCount) {
        final int nArgs = args.size();
        // Varargs targets, calls through apply (argCount -1) and targets with more than 8
        // parameters get one Object[]; otherwise exactly argCount objects are pushed.
        if (isVarArg || argCount > 8) {
            loadObjectArray(args.toArray(new Node[args.size()]));
        } else {
            // Missing arguments are padded with undefined; extra ones are still evaluated and then
            // popped. With argCount 2 and three arguments, a0 and a1 are pushed and a2 is loaded
            // and popped.
            if (nArgs != argCount) {
                for (int i = 0; i < argCount; i++) {
                    if (i < nArgs) {
                        final Node node = args.get(i);
                        loadObject(node);
                    } else {
                        method.loadUndefined();
                    }
                }
                for (int i = argCount; i < nArgs; i++) {
                    loadObject(args.get(i));
                    method.pop(Type.OBJECT);
                }
            } else {
                for (final Node node : args) {
                    loadObject(node);
                }
            }
        }
    }

    private void recurseAppend(final Node node) {
        // Nested string additions are flattened into appends on the StringBuilder already on the
        // stack, so (a + b) + c appends a, b and c in order. Each leaf is converted to a string
        // before its append.
        if (node instanceof BinaryNode && node.isTokenType(TokenType.ADD) && node.isObject()) {
            final BinaryNode binaryNode = (BinaryNode)node;
            final Node lhs = binaryNode.lhs();
            final Node rhs = binaryNode.rhs();

            recurseAppend(lhs);
            recurseAppend(rhs);
        } else {
            loadString(node);
            method.visitMethodInsn(Constants.INVOKEVIRTUAL, CompilerConstants.javaStringBuilder, "append", CompilerConstants.appendSignature);
        }
    }

    // Node accept callbacks

    /**
     * Handle access nodes - will reach here if the return value of the access is
     * unused.
     *
     * @param node access node
     * @param onset used for the NodeOperatorVisitor hook
     * @return null
     */
    @Override
    public Node visit(final AccessNode node, final boolean onset) {
        if(node.testResolved()) {
            return null;
        }

        load(node);

        return null;
    }

    /**
     * Handle a block
     *
     * @param block the block to generate code for
     * @param onset true on block entry, false on block exit
     * @return original node - no AST transforms
     */
    @Override
    public Node visit(final Block block, final boolean onset) {
        // Only the entry visit checks testResolved, so the exit visit still emits the break label
        // and the debug variable info.
        if(onset && block.testResolved()) {
            return null;
        }

        if (onset) {
            method.visitLabel(block.getEntryLabel());
            initLocals(block);
        } else {
            method.visitLabel(block.getBreakLabel());
            variableInfo(block);
        }

        return block;
    }

    @Override
    public Node visit(final BreakNode node, final boolean onset) {
        if(node.testResolved()) {
            return null;
        }

        final Node targetNode = node.getTargetNode();

        // Each with statement between the break and its target replaced the scope; one closeWith
        // per nesting level restores it before jumping out.
        for(int i = 0; i < node.getScopeNestingLevel(); i++) {
            closeWith();
        }

        // Targets are while loops, do-while included, switches and blocks; each jumps to the
        // target's break label.
        if(targetNode instanceof WhileNode) {
            final WhileNode whileNode = (WhileNode)targetNode;
            method.visitJumpInsn(Constants.GOTO, whileNode.getBreakLabel());
        } else if (targetNode instanceof SwitchNode) {
            final SwitchNode switchNode = (SwitchNode)targetNode;
            method.visitJumpInsn(Constants.GOTO, switchNode.getBreakLabel());
        } else if (targetNode instanceof Block) {
            final Block blockNode = (Block)targetNode;
            method.visitJumpInsn(Constants.GOTO, blockNode.getBreakLabel());
        } else {
            assert false;
        }

        return null;
    }

    /**
     * Handle call nodes.  Load the function (or its scope) first, then the arguments
     *
     * @param callNode CallNode
     * @param onset used for the NodeOperatorVisitor hook
     * @return null
     */
    @Override
    public Node visit(final CallNode callNode, final boolean onset) {
        if(callNode.testResolved()) {
            return null;
        }

        final Node    scopeNode = functionNode.getScopeNode();
        final List<Node> args      = callNode.getArgs();
        final Node    fn        = callNode.getFunction();

        if (fn instanceof IdentNode) {
            final Symbol symbol = fn.getSymbol();
            // A call to the function being compiled, through a name without a local slot, invokes
            // its static method directly instead of looking it up. The scope is pushed twice for
            // the two leading arguments that functionSignature(true, true, ...) describes, and a
            // varargs target also receives a fresh function object.
            if (symbol != null && !symbol.hasSlot() && symbol.getName().equals(functionNode.getIdent().getName())) {
                //self call
                final boolean isVarArg = functionNode.isVarArg();
                final int argCount = isVarArg ? -1 : functionNode.getParameters().size();
                final String signature = Compiler.functionSignature(true, true, argCount, CompilerConstants.objectType);

                method.load(scopeNode.getSymbol());
                method.duplicate(scopeNode.getSymbol());

                if (isVarArg) {
                    newFunctionObject(functionNode, functionNode.getIdent(), scopeNode);
                }

                loadArgs(args, isVarArg, argCount);
                method.visitMethodInsn(Constants.INVOKESTATIC, compiler.scriptClassName, functionNode.getName(), signature);
            } else {
                final IdentNode ident = (IdentNode)fn;
                // A name resolved in scope is called dynamically on the current scope with its
                // argument count; a local holding a function value goes through apply with the
                // scope and an Object[] of the arguments.
                if (ident.isScope()) {
                    final String name = ident.getName();
                    method.load(scopeNode.getSymbol());
                    loadArgs(args);
                    method.dynamicCall(name, args.size());
                } else {
                    method.load(ident.getSymbol());
                    method.load(scopeNode.getSymbol());
                    loadArgs(args, true, -1);
                    method.visitMethodInsn(Constants.INVOKESTATIC, "com/oracle/nashorn/objects/ScriptRuntimeExt", "apply", CompilerConstants.applySignature);
                }
            }
        } else if (fn instanceof AccessNode) {
            // Method call: the base object is loaded once and is the receiver of the dynamic call
            // named by the property.
            final AccessNode accessNode = (AccessNode)fn;
            final Node base     = accessNode.getBase();
            final IdentNode property = accessNode.getProperty();

            loadObject(base);
            loadArgs(args);
            method.dynamicCall(property.getName(), args.size());
        } else if (fn instanceof ReferenceNode) {
            final ReferenceNode   referenceNode = (ReferenceNode)fn;
            final Object reference     = referenceNode.getReference();

            // A direct reference to a function literal is invoked statically, with the same
            // argument layout as a self call.
            if (reference instanceof FunctionNode) {
                final FunctionNode   referencedFunc  = (FunctionNode)reference;
                final boolean isVarArg        = referencedFunc.isVarArg();
                final int argCount = isVarArg ? -1 : referencedFunc.getParameters().size();
                final String signature = Compiler.functionSignature(true, true, argCount, CompilerConstants.objectType);

                method.load(scopeNode.getSymbol());
                method.load(scopeNode.getSymbol());
                if (isVarArg) {
                    newFunctionObject(referencedFunc, referencedFunc.getIdent(), scopeNode);
                }

                loadArgs(args, isVarArg, argCount);
                method.visitMethodInsn(Constants.INVOKESTATIC, compiler.scriptClassName, referencedFunc.getName(), signature);
            }
        } else if (fn instanceof IndexNode) {
            final IndexNode indexNode = (IndexNode)fn;
            final Node index = indexNode.getIndex();

            // A computed member call passes the base object as receiver: the base is loaded once,
            // the function is got through a copy of it, and the two are swapped for apply.
            loadObject(indexNode.getBase());
            method.visitInsn(Constants.DUP);
            if (index.isNumber()) {
                loadNumber(index);
            } else {
                loadObject(index);
            }
            method.dynamicGetIndex(index.getSymbol(), fn.getSymbol());
            method.visitInsn(Constants.SWAP);
            loadArgs(args, true, -1);
            method.visitMethodInsn(Constants.INVOKESTATIC, "com/oracle/nashorn/objects/ScriptRuntimeExt", "apply", CompilerConstants.applySignature);
        } else {
            // Any other callee expression is evaluated to a value and applied with the current
            // scope and an Object[] of the arguments.
            loadObject(fn);
            method.load(scopeNode.getSymbol());
            loadArgs(args, true, -1);
            method.visitMethodInsn(Constants.INVOKESTATIC, "com/oracle/nashorn/objects/ScriptRuntimeExt", "apply", CompilerConstants.applySignature);
        }

        // The call result goes into the call node's symbol for its users to reload.
        method.store(callNode.getSymbol());

        return null;
    }

    @Override
    public Node visit(final ContinueNode node, final boolean onset) {
        if(node.testResolved()) {
            return null;
        }

        final Node targetNode = node.getTargetNode();

        // As for break, the scopes of enclosing with statements are closed first; only while
        // targets, do-while included, have a continue label here, anything else trips the
        // assertion.
        for(int i = 0; i < node.getScopeNestingLevel(); i++) {
            closeWith();
        }

        if(targetNode instanceof WhileNode) {
            final WhileNode whileNode = (WhileNode)targetNode;
            method.visitJumpInsn(Constants.GOTO, whileNode.getContinueLabel());
        } else {
            assert false;
        }

        return null;
    }

    /**
     * Do-while loops are handled by the while loop code generation.
     *
     * @param doWhileNode the do while node
     * @param onset used for the NodeOperatorVisitor hook
     * @return null
     */
    @Override
    public Node visit(final DoWhileNode doWhileNode, final boolean onset) {
        return visit((WhileNode)doWhileNode, onset);
    }

    @Override
    public Node visit(final ExecuteNode executeNode, final boolean onset) {
        if (executeNode.testResolved()) {
            return null;
        }

        final Node expression = executeNode.getExpression();

        // The expression is visited for its effects; its result lands in the expression's own
        // symbol and the statement loads nothing.
        expression.accept(this);

        return null;
    }

    /**
     * Generate code for a for, for-in or for-each loop.
     *
     * @param forNode the for node
     * @param onset used for the NodeOperatorVisitor hook
     * @return null
     */
    @Override
    public Node visit(final ForNode forNode, final boolean onset) {
        if(forNode.testResolved()) {
            return null;
        }

        final Node test = forNode.getTest();
        final Block body = forNode.getBody();
        final Node init = forNode.getInit();
        final Node modify = forNode.getModify();
        final Label breakLabel = forNode.getBreakLabel();
        final Label continueLabel = forNode.getContinueLabel();
        final Label loopLabel = new Label();

        // for-in and for-each: a property or value iterator is built from the object expression
        // held in modify and kept in the iterator symbol. Control enters at the hasNext test at
        // continueLabel, so an object with nothing to iterate runs the body zero times.
        if (forNode.isForIn()) {
            final Symbol iter = forNode.getIterator();

            loadObject(modify);
            if (forNode.isForEach()) {
                method.valueIterator();
            } else {
                method.propertyIterator();
            }
            method.store(iter);
            method.visitJumpInsn(Constants.GOTO, continueLabel);
            method.visitLabel(loopLabel);

            Node init2 = init;
            // A declared loop variable, as in for (var k in o), is assigned through its name node;
            // each iteration stores iteratorNext() into it before the body runs.
            if (init instanceof VarNode) {
                final VarNode varNode = (VarNode)init;
                init2 = varNode.getName();
            }

            new Store(this, init2) {
                @Override
                protected void evaluate() {
                    method.load(iter);
                    method.iteratorNext();
                }
            }.store();

            body.accept(this);
            method.visitLabel(continueLabel);
            method.load(iter);
            method.iteratorHasNext();
            method.visitJumpInsn(Constants.IFNE, loopLabel);
            method.visitLabel(breakLabel);
        } else {
            // Plain for loop: init runs once, the test is placed after the body and reached first
            // by a jump, and a true test jumps back to loopLabel. With no test the loop leaves
            // only by break, return or throw.
            final Label testLabel = new Label();
            if (init != null) {
                init.accept(this);
            }
            method.visitJumpInsn(Constants.GOTO, testLabel);
            method.visitLabel(loopLabel);
            body.accept(this);
            method.visitLabel(continueLabel);
            // The update is skipped when the body is terminal, since control cannot fall through
            // to it.
            if (!body.isTerminal() && modify != null) {
                loadNode(modify);
            }
            method.visitLabel(testLabel);
            if (test != null) {
                new BranchOptimizer(this).execute(test, loopLabel, true);
            } else {
                method.visitJumpInsn(Constants.GOTO, loopLabel);
            }
            method.visitLabel(breakLabel);
        }

        // A terminal loop returns undefined right after its break label, which is where a break
        // out of the loop lands.
        if(forNode.isTerminal()) {
            method.loadUndefined();
            method.visitInsn(Constants.ARETURN);
        }

        return null;
    }

    /**
     * This is invoked for every new function declaration in the program. Each
     * function node gets its own method generator.
     *
     * @param functionNode the function node
     * @param onset true on function entry, false on function exit
     * @return original node - no AST transforms
     */
    @Override
    public Node visit(final FunctionNode functionNode, final boolean onset) {
        if(onset && functionNode.testResolved()) {
            return null;
        }

        if (onset) {
            // Every function becomes a public static method named after the function and typed by
            // functionSignature; varargs functions also get the varargs access flag.
            int flags = Constants.ACC_PUBLIC | Constants.ACC_STATIC;
            if (functionNode.isVarArg()) {
                flags |= Compiler.ACC_VARARGS;
            }
            final String methodDescriptor = Compiler.functionSignature(functionNode);

            // The trace option selects TraceMethodGenerator in place of MethodGenerator. The
            // generator is kept on the node and in the inherited method field, which all emission
            // uses until the exit visit.
            if (context._trace) {
                method = new TraceMethodGenerator(compiler, flags, functionNode.getName(), methodDescriptor, null, null);
            } else {
                method = new MethodGenerator(compiler, flags, functionNode.getName(), methodDescriptor, null, null);
            }

            functionNode.setMethod(method);

            method.visitLabel(functionNode.getEntryLabel());
            if (context._trace) {
                // With tracing on, an entry event tagged with the full method name is registered
                // at the start of the function.
                Instrumentation.registerEvent(method, Instrumentation.EventType.FUNCTION_ENTRY, fullMethodName());
            }
            initLocals(functionNode);
        } else {
            method.visitLabel(functionNode.getBreakLabel());
            variableInfo(functionNode);

            // Any failure while finishing the method is rethrown as a VerifyError naming the
            // function and its source, with the stack trace printed first in debug mode.
            try {
                method.visitEnd();
            } catch (final Throwable e) {
                if(Context.DEBUG) {
                    e.printStackTrace();
                }
                throw new VerifyError("Code generation bug in \"" + functionNode.getName() + "\": likely stack misaligned: " + e.toString() + " " + functionNode.getSource().getFullName());
            }
        }

        return functionNode;
    }

    /**
     * Identifiers are loaded by their users. Do nothing
     *
     * @param identNode the identifier
     * @param onset used for the NodeOperatorVisitor hook
     * @return null
     */
    @Override
    public Node visit(final IdentNode identNode, final boolean onset) {
        return null;
    }

    @Override
    public Node visit(final IfNode ifNode, final boolean onset) {
        if(ifNode.testResolved()) {
            return null;
        }

        final Node test = ifNode.getTest();
        final Block pass = ifNode.getPass();
        final Block fail = ifNode.getFail();
        final Label failLabel = new Label();
        final Label passLabel = new Label();

        // BranchOptimizer jumps to failLabel when the test is false, so the pass block follows as
        // fall-through.
        new BranchOptimizer(this).execute(test, failLabel, false);

        pass.accept(this);

        // The jump over the else block is needed only when there is one and the pass block can
        // fall through. Without an else, failLabel and passLabel mark the same spot.
        if (fail != null && !pass.hasTerminalFlags()) {
            method.visitJumpInsn(Constants.GOTO, passLabel);
        }
        method.visitLabel(failLabel);
        if (fail != null) {
            fail.accept(this);
        }
        method.visitLabel(passLabel);

        return null;
    }

    @Override
    public Node visit(final IndexNode node, final boolean onset) {
        if(node.testResolved()) {
            return null;
        }

        load(node);

        return null;
    }

    @Override
    public Node visit(final LineNumberNode lineNumberNode, final boolean onset) {
        if(lineNumberNode.testResolved()) {
            return null;
        }

        // A fresh label at the current position ties the instructions that follow to the source
        // line in the line number table.
        final Label label = new Label();
        method.visitLabel(label);
        method.visitLineNumber(lineNumberNode.getLineNumber(), label);

        return null;
    }

    @Override
    public Node visit(final LiteralNode node, final boolean onset) {
        if (node.isTokenType(TokenType.THIS)) {
            return null;
        }
        final Symbol symbol = node.getSymbol();

        // Primitive-typed literals are pushed in the symbol's representation and stored at once:
        // boolean as a 0/1 int, integer as int, uint32 and long as long, number as double.
        if (symbol != null) {
            if (symbol.isBoolean()) {
                method.loadInt(node.getBoolean() ? 1 : 0);
                method.store(symbol);
                return null;
            } else if (symbol.isInteger()) {
                method.loadInt(node.getInt32());
                method.store(symbol);
                return null;
            } else if (symbol.isUint32()) {
                method.loadLong(node.getUint32());
                method.store(symbol);
                return null;
            }  else if (symbol.isLong()) {
                method.loadLong(node.getLong());
                method.store(symbol);
                return null;
            } else if (symbol.isNumber()) {
                method.loadDouble(node.getNumber());
                method.store(symbol);
                return null;
            }
        }

        // Otherwise the literal becomes an object: null, undefined, a Boolean constant, a Double
        // whatever the Java number type, a string, an array, a regular expression, or any other
        // value as an LDC constant.
        final Object value = node.getValue();

        if (value == null) {
            method.visitInsn(Constants.ACONST_NULL);
        } else if (value == ScriptRuntime.UNDEFINED) {
            method.loadUndefined();
        } else if (value instanceof Boolean) {
            final Boolean boolValue = (Boolean) value;
            method.visitFieldInsn(Constants.GETSTATIC, CompilerConstants.javaBoolean, boolValue.booleanValue() ? "TRUE" : "FALSE", CompilerConstants.BooleanDesc);
        } else if (value instanceof Number) {
            final Number number = (Number)value;
            method.loadDoubleObject(number.doubleValue());
        } else if (value instanceof String) {
            final String string = (String)value;
            method.loadString(string);
        } else if (node.isArray()) {
            final Node [] array = (Node[])node.getValue();

            // Numeric array literals go through a double[] to the number-array allocate overload;
            // others go through an Object[].
            if (node.isNumericArray()) {
                loadNumberArray(array);
                method.visitMethodInsn(Constants.INVOKESTATIC, "com/oracle/nashorn/objects/ScriptRuntimeExt", "allocate", CompilerConstants.allocateNumberArraySignature);
            } else {
                loadObjectArray(array);
                method.visitMethodInsn(Constants.INVOKESTATIC, "com/oracle/nashorn/objects/ScriptRuntimeExt", "allocate", CompilerConstants.allocateArraySignature);
            }
        } else if (value instanceof Lexer.RegexToken) {
            loadRegex((Lexer.RegexToken)value);
        } else {
           method.visitLdcInsn(value);
        }

        method.store(symbol);

        return null;
    }

    @Override
    public Node visit(final ObjectNode objectNode, final boolean flag) {
        if(objectNode.testResolved()) {
            return null;
        }

        // Each property contributes key, value symbol and value at the same index. Keys come from
        // an identifier name or the string form of a literal key, so { 1: x } has key "1". A null
        // value marks a property defined by accessors.
        final List<Node> elements = objectNode.getElements();
        final int size = elements.size();
        final String[]   keys    = new String [size];
        final Symbol[]   symbols = new Symbol [size];
        final Object[]   values  = new Object [size];

        boolean hasGettersSetters = false;

        int i = 0;
        for (final Node element : elements) {
            final PropertyNode propertyNode = (PropertyNode)element;
            final Node        propertyName = propertyNode.getKey();
            final String      key = propertyName instanceof IdentNode ? ((IdentNode)propertyName).getName() : ScriptRuntime.toString(((LiteralNode<?>)propertyName).getValue());
            final Node        value  = propertyNode.getValue();
            final Symbol      symbol = value != null ? value.getSymbol() : null;

            hasGettersSetters |= value == null;
            keys[i] = key;
            symbols[i] = symbol;
            values[i] = value;
            i++;
        }

        // ObjectAnalyzer chooses the map and leaves the new object on the stack; its prototype is
        // set to the Object prototype through a DUP, so the object remains for the accessor calls
        // and the final store.
        final ObjectAnalyzer analyzer = new ObjectAnalyzer(this, false, keys, symbols, values);
        analyzer.analyze();
        analyzer.makeMap();
        analyzer.makeObject();

        method.visitInsn(Constants.DUP);
        method.visitMethodInsn(Constants.INVOKESTATIC, "com/oracle/nashorn/objects/ScriptRuntimeExt", "getObjectPrototype", CompilerConstants.getObjectPrototypeSignature);
        method.visitMethodInsn(Constants.INVOKEVIRTUAL, CompilerConstants.objectScriptObject, "setProto", CompilerConstants.setProtoSignature);

        // Accessor properties are installed in a second pass; for each one with a getter or
        // setter, the missing side is passed as null to setUserAccessors, and the object stays on
        // the stack through the DUP.
        if (hasGettersSetters) {
            for (final Node element : elements) {
                final PropertyNode propertyNode = (PropertyNode)element;
                final Object        key = propertyNode.getKey();

                final ReferenceNode getter = (ReferenceNode)propertyNode.getGetter();
                final ReferenceNode setter = (ReferenceNode)propertyNode.getSetter();

                if (getter == null && setter == null) {
                    continue;
                }

                method.visitInsn(Constants.DUP);
                method.loadKey(key);

                if (getter == null) {
                    method.visitInsn(Constants.ACONST_NULL);
                } else {
                    getter.accept(this);
                }

                if (setter == null) {
                    method.visitInsn(Constants.ACONST_NULL);
                } else {
                    setter.accept(this);
                }

                method.visitMethodInsn(Constants.INVOKEVIRTUAL, CompilerConstants.objectScriptObject, "setUserAccessors", CompilerConstants.setUserAccessorsSignature);
            }
        }

        method.store(objectNode.getSymbol());

        return null;
    }

    @Override
    public Node visit(final ReferenceNode referenceNode, final boolean onset) {
        if(referenceNode.testResolved()) {
            return null;
        }

        // A function reference evaluates to a new function object bound to the current scope; any
        // other reference evaluates to undefined.
        final Object reference = referenceNode.getReference();
        if (reference instanceof FunctionNode) {
            final FunctionNode referencedFunc = (FunctionNode)reference;
            newFunctionObject(referencedFunc, referencedFunc.getIdent(), functionNode.getScopeNode());
        } else {
            method.loadUndefined();
        }


        return null;
    }

    @Override
    public Node visit(final ReturnNode returnNode, final boolean onset) {
        if(returnNode.testResolved()) {
            return null;
        }

        final Node expression = returnNode.getExpression();

        // The value is returned as an object, a bare return as undefined.
        if (expression != null) {
            loadObject(expression);
        } else {
            method.loadUndefined();
        }

        // With tracing on, the exit is registered with the return's line number before the
        // ARETURN.
        if (context._trace) {
            Instrumentation.registerEvent(method, Instrumentation.EventType.FUNCTION_EXIT, fullMethodName(), "line: " + getLineNum(returnNode), returnNode);
        }

        method.visitInsn(Constants.ARETURN);

        return null;
    }

    @Override
    public Node visit(final RuntimeNode runtimeNode, final boolean flag) {
        if(runtimeNode.testResolved()) {
            return null;
        }

        final List<Node> args = runtimeNode.getArgs();

        // Arguments are boxed; the runtime method is named by the request's string form, with a
        // signature built with both leading flags false, one Object per argument and the node's
        // return type.
        loadArgs(args);

        final RuntimeNode.Request request  = runtimeNode.getRequest();
        final String signature = Compiler.functionSignature(false, false, args.size(), runtimeNode.returnType());

        method.visitMethodInsn(Constants.INVOKESTATIC, CompilerConstants.runtimeRuntime, request.toString(), signature);

        method.store(runtimeNode.getSymbol());

        return null;
    }

    @Override
    public Node visit(final SwitchNode switchNode, final boolean onset) {
        if(switchNode.testResolved()) {
            return null;
        }

        final Node expression = switchNode.getExpression();
        final Symbol tag = switchNode.getTag();
        final boolean allInteger = tag.isInteger();
        final List<CaseNode>     cases   = switchNode.getCases();
        final int nCases = cases.size();
        final CaseNode           defaultCase = switchNode.getDefaultCase();
        final Label              breakLabel = switchNode.getBreakLabel();
        Label                    defaultLabel = breakLabel;
        boolean hasDefault = false;

        // Without a default case, unmatched values go to the break label.
        if (switchNode.getDefaultCase() != null) {
            defaultLabel = defaultCase.getEntry();
            hasDefault = true;
        }

        // CASE 1: no cases - only the break label is emitted
        if(cases.isEmpty()) {
            method.visitLabel(breakLabel);
            return null;
        }

        // CASE 2: all integers.
        if (allInteger) {
            // Integer path: collects each non-default case value and entry label and tracks the
            // minimum and maximum. size excludes the default case, which has no test.
            int lo = 0;
            int hi = 0;
            final int size = hasDefault ? nCases - 1 : nCases;
            final int[] values = new int[size];
            final Label[] labels = new Label[size];

            int slot = 0;
            for (final CaseNode caseNode : cases) {
                final Node test = caseNode.getTest();
                if (test != null) {
                    final int value = ((LiteralNode<?>)test).getInt32();
                    if (slot == 0) {
                        hi = value;
                        lo = value;
                    } else {
                        lo = Math.min(lo, value);
                        hi = Math.max(hi, value);
                    }
                    values[slot] = value;
                    labels[slot++] = caseNode.getEntry();
                }
            }


            loadNode(expression);

            // A double selector must be exactly an integer to match: it is truncated by D2I into
            // the tag and compared with the original, so 2.5 (truncated to 2) or NaN (truncated to
            // 0) goes to the default label.
            if (expression.isNumber()) {
                method.visitInsn(Constants.DUP2);
                method.visitInsn(Constants.D2I);
                method.visitInsn(Constants.DUP);
                method.store(tag);
                method.visitInsn(Constants.I2D);
                method.visitInsn(Constants.DCMPL);
                method.visitJumpInsn(Constants.IFNE, defaultLabel);
            } else if (expression.isLong()) {
                assert false : "does this happen - long expression in switch";
                method.visitInsn(Constants.DUP2);
                method.visitInsn(Constants.L2I);
                method.visitInsn(Constants.DUP);
                method.store(tag);
                method.visitInsn(Constants.I2L);
                method.visitInsn(Constants.LCMP);
                method.visitJumpInsn(Constants.IFNE, defaultLabel);
            } else {
                method.store(tag);
            }

            method.load(tag);

            // A tableswitch is used when the values are dense, span below size * 5 / 4. For values
            // 1, 2, 3, 5: size 4, span 4 < 5, so a 5-entry table with 4 mapped to default. For
            // values 1 and 100: span 99, so a lookupswitch.
            final int span = hi - lo;

            if (span < (size * 5 / 4)) {
                final Label[] table = new Label[span + 1];
                Arrays.fill(table, defaultLabel);
                // Only the first case with a given value fills its table entry, as in the
                // lookupswitch branch.
                for (int i = 0; i < slot; i++) {
                    final int value = values[i];
                    if (table[value - lo] == defaultLabel) {
                        table[value - lo] = labels[i];
                    }
                }
                method.visitTableSwitchInsn(lo, hi, defaultLabel, table);
            } else {
                // keys sorted and unique as the JVM requires, the first case of a value wins
                final TreeMap<Integer, Label> sorted = new TreeMap<>();
                for (int i = 0; i < slot; i++) {
                    sorted.putIfAbsent(values[i], labels[i]);
                }
                method.visitLookupSwitchInsn(defaultLabel, sorted.keySet().stream().mapToInt(Integer::intValue).toArray(), sorted.values().toArray(new Label[0]));
            }
        } else {
            // CASE 3: any objects.
            loadNode(expression);

            if (expression.isInteger()) {
                method.visitInsn(Constants.I2D);
                method.visitInsn(Constants.DUP2);
                method.store(tag);
                method.visitInsn(Constants.DCMPL);
                method.visitJumpInsn(Constants.IFNE, defaultLabel);
            } else {
                method.store(tag);
            }

            // Object path: the tag is compared with each case test by strict equality in source
            // order, and the first match jumps to its body.
            for (final CaseNode caseNode : cases) {
                final Node test = caseNode.getTest();

                if (test != null) {
                    method.load(tag);
                    loadNode(test);
                    method.visitMethodInsn(Constants.INVOKESTATIC, CompilerConstants.runtimeRuntime, "EQ_STRICT", CompilerConstants.strictEqualSignature);
                    method.visitJumpInsn(Constants.IFNE, caseNode.getEntry());
                }
            }

            // When no case matched, control goes to the default body if there is one, else past
            // the switch.
            if (hasDefault) {
                method.visitJumpInsn(Constants.GOTO, defaultLabel);
            } else {
                method.visitJumpInsn(Constants.GOTO, breakLabel);
            }
        }

        // Case bodies are laid out in source order with no jumps between them, so a body without
        // break falls into the next one.
        for (final CaseNode caseNode : cases) {
            final Block body = caseNode.getBody();

            method.visitLabel(caseNode.getEntry());
            body.accept(this);
        }

        method.visitLabel(breakLabel);

        return null;
    }

    @Override
    public Node visit(final ThrowNode throwNode, final boolean onset) {
        if(onset && throwNode.testResolved()) {
            return null;
        }

        final Node expression = throwNode.getExpression();

        // throw always has a new/throw
        method.visitTypeInsn(Constants.NEW, CompilerConstants.runtimeThrow);
        method.visitInsn(Constants.DUP);
        final Source  source = compiler.getSource();
        final int position = throwNode.position();
        final int line = source.getLine(position);
        final int column = source.getColumn(position);
        // The thrown value, source name, line and column are pushed above the uninitialized
        // reference left by NEW and DUP.
        loadObject(expression);
        method.loadString(source.getName());
        method.loadInt(line);
        method.loadInt(column);
        method.visitMethodInsn(Constants.INVOKESPECIAL, CompilerConstants.runtimeThrow, "<init>", CompilerConstants.throwConstructorSignature);
        // With tracing on, the throw is registered with its line number just before ATHROW.
        if (context._trace) {
            Instrumentation.registerEvent(method, Instrumentation.EventType.THROW, fullMethodName(), "line: " + getLineNum(throwNode), throwNode);
        }
        method.visitInsn(Constants.ATHROW);

        return null;
    }

    @Override
    public Node visit(final TryNode tryNode, final boolean onset) {
        if(tryNode.testResolved()) {
            return null;
        }

        final Block    body       = tryNode.getBody();
        final List<CatchNode> catches = tryNode.getCatches();
        final Symbol   symbol     = tryNode.getException();
        // entry and exit bound the protected body, recovery is the handler start, and skip is the
        // common exit after all catch code.
        final Label     entry      = new Label();
        final Label     recovery   = new Label();
        final Label     exit       = tryNode.getExit();
        final Label     skip       = new Label();

        method.visitLabel(entry);

        body.accept(this);

        // A body that can complete normally jumps past the handler.
        if (!body.hasTerminalFlags()) {
            method.visitJumpInsn(Constants.GOTO, skip);
        }
        method.visitLabel(exit);
        method.visitLabel(recovery);

        // The handler starts with the caught Throwable on the stack; it is kept in the exception
        // symbol for each catch and for the final rethrow.
        method.store(symbol);

        for (int i = 0; i < catches.size(); i++) {
            final CatchNode catchNode      = catches.get(i);
            final IdentNode exception     = catchNode.getException();
            final Node      exceptionCondition = catchNode.getExceptionCondition();
            final Block     catchBody      = catchNode.getBody();
            final Node      catchStatement;
            final Node      expression;
            final List<Node> catchStatements;

            // An unconditional catch whose only statement rethrows its own parameter becomes a
            // rethrow of the original Throwable, without unwrapping.
            if(exceptionCondition == null &&
                    ((catchStatements = catchBody.getStatements()).size() == 1) &&
                    ((catchStatement = catchStatements.get(0)) instanceof ThrowNode) &&
                    (expression = ((ThrowNode)catchStatement).getExpression()).getSymbol().equals(exception.getSymbol())) {
                // simple "rethrow"
                method.load(symbol);
                method.visitInsn(Constants.ATHROW);
            } else {
                // Otherwise the catch parameter receives the thrown script value: a runtime throw
                // object is unwrapped to its thrown field, and any other Throwable is assigned as
                // it is.
                new Store(this, exception) {
                    @Override
                    protected void evaluate() {

                        method.load(symbol);
                        final Label notThrowException = new Label();
                        method.visitInsn(Constants.DUP);
                        method.visitTypeInsn(Constants.INSTANCEOF, CompilerConstants.runtimeThrow);
                        method.visitJumpInsn(Constants.IFEQ, notThrowException);
                        method.visitTypeInsn(Constants.CHECKCAST, CompilerConstants.runtimeThrow);
                        method.visitFieldInsn(Constants.GETFIELD, CompilerConstants.runtimeThrow, "thrown", CompilerConstants.objectDesc);
                        method.visitLabel(notThrowException);
                    }
                }.store();

                final Label next;

                // A conditional catch tests its condition after binding the parameter and jumps to
                // the next catch when it is false.
                if (exceptionCondition != null) {
                    next = new Label();

                    loadBoolean(exceptionCondition);
                    method.visitJumpInsn(Constants.IFEQ, next);
                } else {
                    next = null;
                }

                catchBody.accept(this);

                // Every catch body jumps to the common exit, except an unconditional last one,
                // which falls through to it.
                if ((i + 1 != catches.size() || next != null) && !catchBody.hasTerminalFlags()) {
                    method.visitJumpInsn(Constants.GOTO, skip);
                }

                if (next != null) {
                    method.visitLabel(next);
                }
            }
        }

        // No catch, or none matched the last condition: rethrow.
        if (catches.isEmpty() || catches.get(catches.size() - 1).getExceptionCondition() != null) {
            method.load(symbol);
            method.visitInsn(Constants.ATHROW);
        }

        method.visitLabel(skip);
        // The handler covers entry to exit and catches every Throwable.
        method.visitTryCatchBlock(entry, exit, recovery, CompilerConstants.javaThrowable);

        return null;
    }

    @Override
    public Node visit(final VarNode varNode, final boolean onset) {
        final Node init = varNode.getInit();

        if(varNode.testResolved() || init == null) {
            return null;
        }

        final Symbol varSymbol = varNode.getSymbol();
        final boolean needsScope = varSymbol.isScope();

        // A scope variable is written by a dynamic set on the current scope, so the scope is
        // pushed below the value; a slotted one is a plain store. Either way the value is
        // converted to the variable symbol's type.
        if (needsScope) {
            method.load(functionNode.getScopeNode().getSymbol());
        }

        loadNode(init, varNode.getSymbol());

        // if var needs scope, we need to assign value to scope
        if (needsScope) {
            final IdentNode name = varNode.getName();
            method.dynamicSet(name.getName(), varNode.getSymbol());
        } else {
            method.store(varSymbol);
        }

        return null;
    }

    /**
     * The loop condition is emitted after the body; a while loop jumps to it
     * first, a do-while loop does not.
     *
     * @param whileNode the while node
     * @param onset the onset of the operator visitor
     * @return null
     */
    @Override
    public Node visit(final WhileNode whileNode, final boolean onset) {

        if(whileNode.testResolved()) {
            return null;
        }

        final Node test = whileNode.getTest();
        final Block body = whileNode.getBody();
        final Label breakLabel = whileNode.getBreakLabel();
        final Label continueLabel = whileNode.getContinueLabel();
        final Label loopLabel = new Label();

        // Control first reaches the test at continueLabel, so a while loop whose test is false at
        // once never runs its body.
        if (!(whileNode instanceof DoWhileNode)) {
            method.visitJumpInsn(Constants.GOTO, continueLabel);
        }

        method.visitLabel(loopLabel);
        body.accept(this);

        method.visitLabel(continueLabel);
        // The test jumps back to the body while true and falls out to the break label otherwise.
        new BranchOptimizer(this).execute(test, loopLabel, true);
        method.visitLabel(breakLabel);

        // As with for loops, a terminal loop returns undefined where a break out of it lands.
        if (whileNode.isTerminal()) {
            method.loadUndefined();
            method.visitInsn(Constants.ARETURN);
        }

        return null;
    }

    private void closeWith() {
        // Passes the current scope to the runtime closeWith and makes the result the current
        // scope.
        loadNode(functionNode.getScopeNode());

        method.visitMethodInsn(Constants.INVOKESTATIC, CompilerConstants.runtimeRuntime, "closeWith", CompilerConstants.closeWithSignature);

        method.store(functionNode.getScopeNode().getSymbol());
    }

    @Override
    public Node visit(final WithNode withNode, final boolean onset) {
        if(onset && withNode.testResolved()) {
            return null;
        }

        final Node expression = withNode.getExpression();
        final Node body = withNode.getBody();
        final Label tryLabel = new Label();
        final Label endLabel = new Label();
        final Label catchLabel = new Label();
        final Label exitLabel = new Label();

        method.visitLabel(tryLabel);

        // openWith combines the current scope with the with object, and the result becomes the
        // scope for the body.
        loadNode(functionNode.getScopeNode());

        loadObject(expression);

        method.visitMethodInsn(Constants.INVOKESTATIC, CompilerConstants.runtimeRuntime, "openWith", CompilerConstants.openWithSignature);
        method.store(functionNode.getScopeNode().getSymbol());

        body.accept(this);

        // Normal completion restores the scope and skips the handler; a terminal body needs no
        // exit path.
        if (!body.isTerminal()) {
            closeWith();
            method.visitJumpInsn(Constants.GOTO, exitLabel);
        }

        // Any exception thrown in the protected range restores the scope before it is rethrown;
        // the null type in the handler registration catches everything.
        method.visitLabel(endLabel);
        method.visitLabel(catchLabel);

        closeWith();
        method.visitInsn(Constants.ATHROW);
        method.visitLabel(exitLabel);
        method.visitTryCatchBlock(tryLabel, endLabel, catchLabel, null);

        return null;
    }

    // UNARY

    @Override
    public Node visitADD(final UnaryNode unaryNode, final boolean onset) {
        if(unaryNode.testResolved()) {
            return null;
        }

        // unary plus: ToNumber
        final Node rhs = unaryNode.rhs();

        loadNumber(rhs);
        if (rhs.isNumber()) {
            method.loadDouble(0.0);
            method.visitInsn(Constants.DADD);
        }

        method.store(unaryNode.getSymbol());

        return null;
    }

    @Override
    public Node visitBIT_NOT(final UnaryNode unaryNode, final boolean onset) {
        if(unaryNode.testResolved()) {
            return null;
        }

        final Node rhs = unaryNode.rhs();

        // XOR with -1 flips every bit, so ~5 is -6.
        loadInt32(rhs);
        method.loadInt(-1);
        method.visitInsn(Constants.IXOR);

        method.store(unaryNode.getSymbol());

        return null;
    }

    @Override
    public Node visitCONVERT(final UnaryNode unaryNode, final boolean onset) {
        if(onset && unaryNode.testResolved()) {
            return null;
        }

        final Node rhs = unaryNode.rhs();

        // Numeric and boolean literals converted to an object are emitted as a Double or a Boolean
        // constant; everything else is loaded converted to the node's symbol type.
        if (unaryNode.isObject() && rhs instanceof LiteralNode) {
            final LiteralNode<?> literalNode = (LiteralNode<?>)rhs;
            final Object value = literalNode.getValue();
            if (value instanceof Number) {
                final Number number = (Number)value;
                method.loadDoubleObject(number.doubleValue());
            } else if (value instanceof Boolean) {
                final Boolean bool = (Boolean)value;
                method.visitFieldInsn(Constants.GETSTATIC, CompilerConstants.javaBoolean, bool.booleanValue() ? "TRUE" : "FALSE", CompilerConstants.BooleanDesc);
            } else {
                loadNode(rhs, unaryNode.getSymbol());
            }
        } else {
            loadNode(rhs, unaryNode.getSymbol());
        }

        method.store(unaryNode.getSymbol());

        return null;
    }

    @Override
    public Node visitDECINC(final UnaryNode unaryNode, final boolean onset) {
        if(unaryNode.testResolved()) {
            return null;
        }

        final TokenType tokenType = unaryNode.tokenType();
        // The increment is 1.0 for ++ and -1.0 for --. For prefix forms it is added inside
        // evaluate, before Store writes the value back. For postfix forms evaluate yields the
        // unchanged value and the increment is added only after the base storeNonDiscard step.
        final boolean isPostfix = tokenType == TokenType.DECPOSTFIX || tokenType == TokenType.INCPOSTFIX;
        final double increment = tokenType == TokenType.INCPREFIX || tokenType == TokenType.INCPOSTFIX ? 1.0 : -1.0;
        final Node rhs = unaryNode.rhs();
        final Type type = unaryNode.getSymbol().getType();

        assert Type.isNumberType(type);

        new Store(this, unaryNode, rhs) {
            @Override
            protected void evaluate() {
                load(rhs, type);
                if (!isPostfix) {
                    method.loadDouble(increment);
                    method.visitInsn(Constants.DADD);
                }
            }

            @Override
            protected void storeNonDiscard() {
                super.storeNonDiscard();

                if(isPostfix) {
                    method.loadDouble(increment);
                    method.visitInsn(Constants.DADD);
                }
            }
        }.store();

        return null;
    }

    @Override
    public Node visitDISCARD(final UnaryNode unaryNode, final boolean onset) {
        if(unaryNode.testResolved()) {
            return null;
        }

        final Node rhs = unaryNode.rhs();

        // The operand is evaluated, and its value is popped when the operand says it should be
        // discarded.
        loadNode(rhs);

        if(rhs.shouldDiscard()) {
            method.pop(rhs.getSymbol());
        }

        return null;
    }

    @Override
    public Node visitNEW(final UnaryNode unaryNode, final boolean onset) {
        if(unaryNode.testResolved()) {
            return null;
        }

        final CallNode callNode = (CallNode)unaryNode.rhs();

        // The name passed to dynamicNew comes from the callee identifier, the accessed property or
        // the reference's symbol, and is "anonymous" otherwise.
        String name = "anonymous";
        final Node    fn  = callNode.getFunction();
        final List<Node> args = callNode.getArgs();
        if (fn instanceof IdentNode) {
            final IdentNode ident = (IdentNode)fn;
            name = ident.getName();
        } else if (fn instanceof AccessNode) {
            final AccessNode accessNode = (AccessNode)fn;
            final IdentNode property = accessNode.getProperty();
            name = property.getName();
        } else if(fn instanceof ReferenceNode) {
            final ReferenceNode   referenceNode = (ReferenceNode)fn;
            name    = referenceNode.getSymbol().getName();
        }

        loadObject(fn);
        loadArgs(args);
        method.dynamicNew(name, args.size());
        method.store(unaryNode.getSymbol());

        return null;
    }

    @Override
    public Node visitNOT(final UnaryNode unaryNode, final boolean onset) {
        if(unaryNode.testResolved()) {
            return null;
        }

        final Node rhs = unaryNode.rhs();

        // Logical not: the operand as a 0/1 int, XOR 1.
        loadBoolean(rhs);
        method.loadInt(1);
        method.visitInsn(Constants.IXOR);
        method.store(unaryNode.getSymbol());

        return null;
    }

    @Override
    public Node visitSUB(final UnaryNode unaryNode, final boolean onset) {
        if(unaryNode.testResolved()) {
            return null;
        }

        final Node rhs = unaryNode.rhs();

        // Integer operands are negated as int, all others as double.
        if (rhs.isInteger()) {
            loadInt32(rhs);
            method.visitInsn(Constants.INEG);
       } else {
           loadNumber(rhs);
           method.visitInsn(Constants.DNEG);
       }

       method.store(unaryNode.getSymbol());

       return null;
    }

    @Override
    public Node visitADD(final BinaryNode binaryNode, final boolean onset) {
        if(binaryNode.testResolved()) {
            return null;
        }

        final Node lhs = binaryNode.lhs();
        final Node rhs = binaryNode.rhs();
        final Type type = binaryNode.getSymbol().getType();

        // Numeric addition loads both sides in the result type. A string result whose left side is
        // itself a string addition is built with one StringBuilder; a single concatenation uses
        // String.concat.
        if (Type.isNumericType(type)) {
            load(lhs, type);
            load(rhs, type);
            method.add(type);
        } else if (lhs instanceof BinaryNode && lhs.isTokenType(TokenType.ADD) && lhs.isObject()) {
            // if lhs was also add we are still building a string StringBuilder style!
            method.visitTypeInsn(Constants.NEW, CompilerConstants.javaStringBuilder);
            method.visitInsn(Constants.DUP);

            method.visitMethodInsn(Constants.INVOKESPECIAL, CompilerConstants.javaStringBuilder, "<init>", CompilerConstants.stringBuilderConstructorSignature);
            recurseAppend(binaryNode);

            method.visitMethodInsn(Constants.INVOKEVIRTUAL, CompilerConstants.javaObject, "toString", CompilerConstants.objectToStringSignature);
        } else {
            loadString(lhs);
            loadString(rhs);
            method.visitMethodInsn(Constants.INVOKEVIRTUAL, CompilerConstants.javaString, "concat", CompilerConstants.concatSignature);
        }

        method.store(binaryNode.getSymbol());

        return null;
    }

    private Node visitAND_OR(final BinaryNode binaryNode) {
        if(binaryNode.testResolved()) {
            return null;
        }

        final Node lhs = binaryNode.lhs();
        final Node rhs = binaryNode.rhs();
        final Label skip = new Label();

        // The left value is kept as the result when it decides the outcome: for && when it
        // converts to false, for || when it converts to true. Otherwise it is popped and the right
        // side is evaluated. For 0 && f(), f is never called and the result is 0.
        loadObject(lhs);

        method.duplicate(Type.OBJECT);
        method.convert(Type.OBJECT, Type.BOOLEAN);
        method.visitJumpInsn(binaryNode.tokenType() == TokenType.AND ? Constants.IFEQ : Constants.IFNE, skip);
        method.pop(Type.OBJECT);
        loadObject(rhs);
        method.visitLabel(skip);

        method.store(binaryNode.getSymbol());

        return null;
    }

    @Override
    public Node visitAND(final BinaryNode binaryNode, final boolean onset) {
        return visitAND_OR(binaryNode);
    }

    @Override
    public Node visitASSIGN(final BinaryNode binaryNode, final boolean onset) {
        if(binaryNode.testResolved()) {
            return null;
        }

        final Node lhs = binaryNode.lhs();
        final Node rhs = binaryNode.rhs();

        // Plain assignment: Store evaluates the right side in its own type and writes it into the
        // left side.
        new Store(this, binaryNode, lhs) {
            @Override
            protected void evaluate() {
                loadNode(rhs);
            }
        }.store();

        return null;
    }

    @Override
    public Node visitASSIGN_ADD(final BinaryNode binaryNode, final boolean onset) {
        final Type type = binaryNode.getSymbol().getType();
        // Numeric += uses integer or double addition; an object-typed += calls the runtime ADD on
        // boxed operands and converts the result to the node's type.
        if (!Type.isObjectType(type)) {
            return assignOp(binaryNode, type, Type.isIntegerType(type) ? Constants.IADD : Constants.DADD);
        }

        new Store(this, binaryNode, binaryNode.lhs()) {
            @Override
            protected void evaluate() {
                load(binaryNode.lhs(), Type.OBJECT);
                load(binaryNode.rhs(), Type.OBJECT);
                method.visitMethodInsn(Constants.INVOKESTATIC, CompilerConstants.runtimeRuntime, "ADD", CompilerConstants.addSignature);
                method.convert(binaryNode.getSymbol(), type);
            }
        }.store();

        return null;
    }

    @Override
    public Node visitASSIGN_BIT_AND(final BinaryNode binaryNode, final boolean onset) {
        // Bitwise compound assignments operate on 32-bit ints whatever the operand types.
        return assignOp(binaryNode, Type.INT, Constants.IAND);
    }

    @Override
    public Node visitASSIGN_BIT_OR(final BinaryNode binaryNode, final boolean onset) {
        return assignOp(binaryNode, Type.INT, Constants.IOR);
    }

    @Override
    public Node visitASSIGN_BIT_XOR(final BinaryNode binaryNode, final boolean onset) {
        return assignOp(binaryNode, Type.INT, Constants.IXOR);
    }

    @Override
    public Node visitASSIGN_DIV(final BinaryNode binaryNode, final boolean onset) {
        final Type type = binaryNode.getSymbol().getType();
        return assignOp(binaryNode, type, Type.isIntegerType(type) ? Constants.IDIV : Constants.DDIV);
    }

    @Override
    public Node visitASSIGN_MOD(final BinaryNode binaryNode, final boolean onset) {
        final Type type = binaryNode.getSymbol().getType();
        return assignOp(binaryNode, type, Type.isIntegerType(type) ? Constants.IREM : Constants.DREM);
    }

    @Override
    public Node visitASSIGN_MUL(final BinaryNode binaryNode, final boolean onset) {
        final Type type = binaryNode.getSymbol().getType();
        return assignOp(binaryNode, type, Type.isIntegerType(type) ? Constants.IMUL : Constants.DMUL);
    }

    @Override
    public Node visitASSIGN_SAR(final BinaryNode binaryNode, final boolean onset) {
        // ISHR keeps the sign, so -8 >>= 1 gives -4.
        return assignOp(binaryNode, Type.INT, Constants.ISHR);
    }

    @Override
    public Node visitASSIGN_SHL(final BinaryNode binaryNode, final boolean onset) {
        return assignOp(binaryNode, Type.INT, Constants.ISHL);
    }

    @Override
    public Node visitASSIGN_SHR(final BinaryNode binaryNode, final boolean onset) {
        if(binaryNode.testResolved()) {
            return null;
        }

        final Type type = binaryNode.getSymbol().getType();

        // As for >>>: the lhs is a uint32 and the count is masked to 5 bits, so the result is
        // unsigned and -1 >>>= 0 gives 4294967295.
        new Store(this, binaryNode, binaryNode.lhs()) {
            @Override
            protected void evaluate() {
                loadUint32(binaryNode.lhs());
                loadInt32(binaryNode.rhs());
                method.loadInt(0x1f);
                method.visitInsn(Constants.IAND);
                method.visitInsn(Constants.LUSHR);
                method.convert(Type.UINT32, type);
            }
        }.store();

        return null;
    }

    @Override
    public Node visitASSIGN_SUB(final BinaryNode binaryNode, final boolean onset) {
        final Type type = binaryNode.getSymbol().getType();
        return assignOp(binaryNode, type, Type.isIntegerType(type) ? Constants.ISUB : Constants.DSUB);
    }

    private Node visitBinaryArith(final BinaryNode binaryNode, final int iOp) {
        // The single-opcode form passes -1 as the double opcode; it serves the bitwise and shift
        // operators.
        return visitBinaryArith(binaryNode, iOp, -1);
    }

    private Node visitBinaryArith(final BinaryNode binaryNode, final int iOp, final int dOp) {
        if(binaryNode.testResolved()) {
            return null;
        }

        final Node lhs = binaryNode.lhs();
        final Node rhs = binaryNode.rhs();
        final Type type = binaryNode.getSymbol().getType();

        assert binaryNode.isInteger() || binaryNode.isNumber();

        // Both operands are loaded in the result type, and the node's type picks the int or double
        // opcode.
        load(lhs, type);
        load(rhs, type);

        method.visitInsn(binaryNode.isInteger() ? iOp : dOp);

        method.store(binaryNode.getSymbol());

        return null;
    }

    @Override
    public Node visitBIT_AND(final BinaryNode binaryNode, final boolean onset) {
        return visitBinaryArith(binaryNode, Constants.IAND);
    }

    @Override
    public Node visitBIT_OR(final BinaryNode binaryNode, final boolean onset) {
        return visitBinaryArith(binaryNode, Constants.IOR);
    }

    @Override
    public Node visitBIT_XOR(final BinaryNode binaryNode, final boolean onset) {
        return visitBinaryArith(binaryNode, Constants.IXOR);
    }

    private Node visitComma(final BinaryNode binaryNode, final boolean onset) {
        if(binaryNode.testResolved()) {
            return null;
        }

        final Node lhs = binaryNode.lhs();
        final Node rhs = binaryNode.rhs();

        loadNode(lhs);
        loadNode(rhs);
        method.store(binaryNode.getSymbol());

        return null;
    }

    @Override
    public Node visitCOMMARIGHT(final BinaryNode binaryNode, final boolean onset) {
        return visitComma(binaryNode, onset);
    }

    @Override
    public Node visitCOMMALEFT(final BinaryNode binaryNode, final boolean onset) {
        return visitComma(binaryNode, onset);
    }

    @Override
    public Node visitDIV(final BinaryNode binaryNode, final boolean onset) {
        return visitBinaryArith(binaryNode, Constants.IDIV, Constants.DDIV);
    }

    @Override
    public Node visitEQ(final BinaryNode binaryNode, final boolean onset) {
        if(binaryNode.testResolved()) {
            return null;
        }

        final Node lhs = binaryNode.lhs();
        final Node rhs = binaryNode.rhs();

        // Each branch leaves 0 for equal and 1 for different: XOR of two booleans, or the compare
        // result masked with 1, which maps -1 and 1 to 1 and 0 to 0. The final XOR 1 turns that
        // into true for equal.
        if (lhs.isBoolean()) {
            loadBoolean(lhs);
            loadBoolean(rhs);
            method.visitInsn(Constants.IXOR);
        } else if (lhs.isInteger() && rhs.isInteger()) {
            loadLong(lhs);
            loadLong(rhs);
            method.visitInsn(Constants.LCMP);
            method.loadInt(1);
            method.visitInsn(Constants.IAND);
        } else {
            // DCMPL gives -1 for NaN, so NaN == NaN comes out false.
            loadNumber(lhs);
            loadNumber(rhs);
            method.visitInsn(Constants.DCMPL);
            method.loadInt(1);
            method.visitInsn(Constants.IAND);
        }

        method.loadInt(1);
        method.visitInsn(Constants.IXOR);

        method.store(binaryNode.getSymbol());

        return null;
    }

    @Override
    public Node visitEQ_STRICT(final BinaryNode binaryNode, final boolean onset) {
        // Strict equality shares the typed comparison of ==.
        return visitEQ(binaryNode, onset);
    }

    private void loadCmpOperands(final BinaryNode binaryNode, final int dcmp) {
        final Node lhs = binaryNode.lhs();
        final Node rhs = binaryNode.rhs();

        // Leaves a compare result that is negative, zero or positive as lhs is less than, equal to
        // or greater than rhs: a boolean difference, LCMP of longs, or the given double compare.
        // dcmp decides how NaN reads: DCMPL gives -1, DCMPG gives 1.
        if (lhs.isBoolean()) {
            loadBoolean(lhs);
            loadBoolean(rhs);
            method.visitInsn(Constants.ISUB);
        } else if (lhs.isInteger() && rhs.isInteger()) {
            loadLong(lhs);
            loadLong(rhs);
            method.visitInsn(Constants.LCMP);
        } else {
            loadNumber(lhs);
            loadNumber(rhs);
            method.visitInsn(dcmp);
        }
    }

    @Override
    public Node visitGE(final BinaryNode binaryNode, final boolean onset) {
        if(binaryNode.testResolved()) {
            return null;
        }

        // IUSHR 31 extracts the sign bit, 1 when the compare was negative, and XOR 1 makes >= true
        // otherwise. For 3 >= 5: -1, then 1, then 0. NaN under DCMPL reads -1, so 1 >= NaN is
        // false.
        loadCmpOperands(binaryNode, Constants.DCMPL);
        method.loadInt(31);
        method.visitInsn(Constants.IUSHR);
        method.loadInt(1);
        method.visitInsn(Constants.IXOR);

        method.store(binaryNode.getSymbol());

        return null;
    }

    @Override
    public Node visitGT(final BinaryNode binaryNode, final boolean onset) {
        if(binaryNode.testResolved()) {
            return null;
        }

        // Negating first puts the sign bit only on a positive compare, so only greater-than yields
        // 1; NaN under DCMPL gives -1, which negates to 1 and yields 0.
        loadCmpOperands(binaryNode, Constants.DCMPL);
        method.visitInsn(Constants.INEG);
        method.loadInt(31);
        method.visitInsn(Constants.IUSHR);

        method.store(binaryNode.getSymbol());

        return null;
    }

    @Override
    public Node visitLE(final BinaryNode binaryNode, final boolean onset) {
        if(binaryNode.testResolved()) {
            return null;
        }

        // The GT sequence inverted, with DCMPG so NaN reads 1 and ends as false. For 2 <= 2: 0,
        // then 0, then 0, then 1.
        loadCmpOperands(binaryNode, Constants.DCMPG);
        method.visitInsn(Constants.INEG);
        method.loadInt(31);
        method.visitInsn(Constants.IUSHR);
        method.loadInt(1);
        method.visitInsn(Constants.IXOR);

        method.store(binaryNode.getSymbol());

        return null;
    }

    @Override
    public Node visitLT(final BinaryNode binaryNode, final boolean onset) {
        if(binaryNode.testResolved()) {
            return null;
        }

        // The sign bit of the compare is 1 only for less-than; NaN reads 1 under DCMPG and yields
        // 0.
        loadCmpOperands(binaryNode, Constants.DCMPG);
        method.loadInt(31);
        method.visitInsn(Constants.IUSHR);
        method.store(binaryNode.getSymbol());

        return null;
    }

    @Override
    public Node visitMOD(final BinaryNode binaryNode, final boolean onset) {
        return visitBinaryArith(binaryNode, Constants.IREM, Constants.DREM);
    }

    @Override
    public Node visitMUL(final BinaryNode binaryNode, final boolean onset) {
        return visitBinaryArith(binaryNode, Constants.IMUL, Constants.DMUL);
    }

    @Override
    public Node visitNE(final BinaryNode binaryNode, final boolean onset) {
        if(binaryNode.testResolved()) {
            return null;
        }

        final Node lhs = binaryNode.lhs();
        final Node rhs = binaryNode.rhs();

        // Same tests as visitEQ without the final inversion, so 1 means different. NaN != NaN is
        // true because DCMPL gives -1.
        if (lhs.isBoolean()) {
            loadBoolean(lhs);
            loadBoolean(rhs);
            method.visitInsn(Constants.IXOR);
        } else if (lhs.isInteger() && rhs.isInteger()) {
            loadLong(lhs);
            loadLong(rhs);
            method.visitInsn(Constants.LCMP);
            method.loadInt(1);
            method.visitInsn(Constants.IAND);
        } else {
            loadNumber(lhs);
            loadNumber(rhs);
            method.visitInsn(Constants.DCMPL);
            method.loadInt(1);
            method.visitInsn(Constants.IAND);
        }

        method.store(binaryNode.getSymbol());

        return null;
    }

    @Override
    public Node visitNE_STRICT(final BinaryNode binaryNode,	final boolean onset) {
        return visitNE(binaryNode, onset);
    }

    @Override
    public Node visitOR(final BinaryNode binaryNode, final boolean onset) {
        return visitAND_OR(binaryNode);
    }

    @Override
    public Node visitSAR(final BinaryNode binaryNode, final boolean onset) {
        return visitBinaryArith(binaryNode, Constants.ISHR);
    }

    @Override
    public Node visitSHL(final BinaryNode binaryNode, final boolean onset) {
        return visitBinaryArith(binaryNode, Constants.ISHL);
    }

    @Override
    public Node visitSHR(final BinaryNode binaryNode, final boolean onset) {
        if(binaryNode.testResolved()) {
            return null;
        }

        final Node lhs = binaryNode.lhs();
        final Node rhs = binaryNode.rhs();

        loadUint32(lhs); //LOAD uint
        loadInt32(rhs);

        // The shift count, constant or not, is masked to 5 bits, so a 64-bit LUSHR behaves like a
        // 32-bit shift. For example x >>> 33 shifts by 1. The lhs is a uint32 held in a long, so
        // -1 >>> 0 gives 4294967295.
        method.loadInt(0x1f);
        method.visitInsn(Constants.IAND);

        method.visitInsn(Constants.LUSHR);

        method.store(binaryNode.getSymbol());

        return null;
    }

    @Override
    public Node visitSUB(final BinaryNode binaryNode, final boolean onset) {
        return visitBinaryArith(binaryNode, Constants.ISUB, Constants.DSUB);
    }

    @Override
    public Node visitTernary(final TernaryNode ternaryNode,	final boolean onset) {
        if(ternaryNode.testResolved()) {
            return null;
        }

        final Node lhs = ternaryNode.lhs();
        final Node rhs = ternaryNode.rhs();
        final Node third = ternaryNode.third();
        final Symbol symbol = ternaryNode.getSymbol();
        final Label falseLabel = new Label();
        final Label exitLabel = new Label();

        // Both branches load converted to the ternary's symbol type, so the stack holds the same
        // type at exitLabel whichever branch ran; the result is then stored into that symbol.
        loadBoolean(lhs);
        method.visitJumpInsn(Constants.IFEQ, falseLabel);
        loadNode(rhs, symbol);
        method.visitJumpInsn(Constants.GOTO, exitLabel);
        method.visitLabel(falseLabel);
        loadNode(third, symbol);
        method.visitLabel(exitLabel);
        method.store(symbol);

        return null;
    }

    /**
     * Get the line number of the node
     *
     * @param node node
     * @return line number
     */
    private static int getLineNum(final Node node) {
        // Line of the node's start position in its own source, used in trace event descriptions.
        final int pos = node.position();
        return node.getSource().getLine(pos);
    }

    /**
     * Create the name for the method we're compiling
     *
     * @return class-name-prefixed method name
     */
    private String fullMethodName() {
        // Internal class names use slashes; for class a/b/Script and function f this gives
        // a.b.Script.f.
        return compiler.scriptClassName.replace('/', '.') + "." + functionNode.getName();
    }
}
