/*
 * Compiles a resolved IR tree of a script into JVM bytecode. The visitor walks each function,
 * block, statement and expression node and emits instructions through the inherited method
 * generator, which visit(FunctionNode) replaces at each function's onset. Expression visitors
 * mostly leave their result in the slot of the node's symbol, and load() either reloads that slot
 * after visiting or computes identifier, property and index reads itself, so parents fetch operand
 * values through load(). Assignments go through Store, conditions compile to jumps through
 * BranchOptimizer, and object literals, scope objects and function objects share analyzers that
 * build a class name per key shape and a static property map filled in the class initializer.
 */
package com.oracle.nashorn.codegen;

import static org.openjdk.org.objectweb.asm.Opcodes.ACC_PRIVATE;
import static org.openjdk.org.objectweb.asm.Opcodes.ACC_STATIC;
import static org.openjdk.org.objectweb.asm.Opcodes.DCMPG;
import static org.openjdk.org.objectweb.asm.Opcodes.DCMPL;
import static org.openjdk.org.objectweb.asm.Opcodes.GOTO;
import static org.openjdk.org.objectweb.asm.Opcodes.H_INVOKESTATIC;
import static org.openjdk.org.objectweb.asm.Opcodes.H_INVOKEVIRTUAL;
import static org.openjdk.org.objectweb.asm.Opcodes.H_NEWINVOKESPECIAL;
import static org.openjdk.org.objectweb.asm.Opcodes.IFEQ;
import static org.openjdk.org.objectweb.asm.Opcodes.IFNE;

import com.oracle.nashorn.codegen.types.Type;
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
import com.oracle.nashorn.ir.debug.ASTWriter;
import com.oracle.nashorn.parser.Lexer;
import com.oracle.nashorn.parser.Token;
import com.oracle.nashorn.parser.TokenType;
import com.oracle.nashorn.runtime.Context;
import com.oracle.nashorn.runtime.Instrumentation;
import com.oracle.nashorn.runtime.Property;
import com.oracle.nashorn.runtime.Source;
import com.oracle.nashorn.runtime.Undefined;

import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Set;

import org.openjdk.org.objectweb.asm.ClassWriter;
import org.openjdk.org.objectweb.asm.FieldVisitor;
import org.openjdk.org.objectweb.asm.Handle;
import org.openjdk.org.objectweb.asm.Label;

final class CodeGenerator extends NodeOperatorVisitor {

    /**
     * Supplies the script class name, class writer, class initializer method, unique names and the
     * source text used by the emitters below.
     */
    private final Compiler compiler;

    /**
     * Runtime options read during generation: base call-site flags, symbol printing, trace and
     * instrumentation settings, and the error stream for printing.
     */
    private final Context context;

    /** Call site information flags. */
    private final int callSiteFlags;

    /**
     * Adds the strict bit for whichever function is being compiled at the moment of the call, so
     * one generator yields different flags per function; with base flags 0, a strict function gets
     * 2 and a non-strict one gets 0. Scope sites OR in 1 on top of this, so a strict scope read
     * uses 3.
     */
    private int getCallSiteFlags() {
        // 2 marks a strict mode call site
        return getCurrentFunctionNode().isStrictMode() ? callSiteFlags | 2 : callSiteFlags;
    }

    /**
     * Base call-site flags are copied once from the context; the strict bit is added later, per
     * site, in getCallSiteFlags.
     */
    public CodeGenerator(final Compiler compiler) {
        this.compiler  = compiler;
        this.context   = compiler.getContext();

        this.callSiteFlags = context._callsite_flags;
    }

    /**
     * Initialize variables and initialize them.
     *
     * @param variables variables to initialize
     * @param type      type of variable
     */
    private void initVariables(final List<Symbol> variables, final Type type) {
        // An empty list emits nothing, so no unused undefined is left on the operand stack.
        if (variables.isEmpty()) {
            return;
        }

        // One undefined of the given type is pushed and shared: every variable except the last
        // gets a dup before its store, so three symbols cost one load, two dups and three stores,
        // and the stack ends as it began.
        method.loadUndefined(type);

        while (!variables.isEmpty()) {
            // Removes from the caller's list as it goes; both callers pass lists built just for
            // this call.
            final Symbol variable = variables.remove(0);
            if (!variables.isEmpty()) {
                method.dup();
            }
            method.store(variable);
        }
    }

    /**
     * Sorts user variables that own a slot into number and object groups and gives each group its
     * typed undefined. Parameters, internal symbols, this and slotless symbols are skipped, and a
     * symbol that is neither number nor object gets no default at all.
     */
    private void initVariables(final Iterable<Symbol> variables) {
        final List<Symbol> numbers = new ArrayList<>();
        final List<Symbol> objects = new ArrayList<>();

        for (final Symbol variable : variables) {
            final boolean isInternal = variable.isParam() || variable.isInternal() || variable.isThis();
            if (!variable.hasSlot() || isInternal) {
                continue;
            }

            if (variable.isNumber()) {
                numbers.add(variable);
            } else if (variable.isObject()) {
                objects.add(variable);
            }
        }

        initVariables(numbers, Type.NUMBER);
        initVariables(objects, Type.OBJECT);
    }

    /**
     * Plain block setup: realign the frame, optionally print the block's symbols to the error
     * stream, then give the block's local variables their defaults.
     */
    private void initLocals(final Block block) {
        final Frame frame = block.getFrame();
        final ArrayList<Symbol> variables = frame.getVariables();

        // Realignment runs before any store, so the slots used by initVariables are the final
        // ones.
        frame.realign();

        if (context._print_symbols) {
            final PrintWriter out = context.getErr();
            out.println("block in " + block.getFunction());
            if (!variables.isEmpty()) {
                block.printSymbols(out);
            } else {
                out.println("<no variables>");
            }
            out.println();
            out.println();

        }

        initVariables(variables);
    }

    private void initLocals(final FunctionNode function) {
        // A function that needs no scope object is set up exactly like an ordinary block.
        if (!function.needsScope()) {
            initLocals((Block)function);
            return;
        }

        final boolean isVarArg = function.isVarArg();
        // Vars must live in a scope object when nested functions, eval, with, or script-level code
        // could reach them by name instead of by slot.
        final boolean varsInScope = !function.getFunctions().isEmpty() || function.hasEval() || function.isScript() || function.hasWith();

        final Frame frame = getCurrentBlock().getFrame();
        final List<Symbol> variables = frame.getVariables();

        final List<String> nameList = new ArrayList<>();
        final List<Symbol> locals = new ArrayList<>();

        // A varargs function first builds its arguments object from the incoming argument array,
        // the callee and a strict flag of 1 or 0, and saves it before the scope object is filled,
        // since that object's constructor may read it back.
        if (isVarArg) {
            method.loadVarArgs();
            method.loadCallee();
            method.load(function.isStrictMode() ? 1 : 0);
            method.invokeStatic("com/oracle/nashorn/objects/ScriptRuntimeExt", "allocateArguments", CompilerConstants.allocateArgumentsSignature);
            method.storeArguments();
        }

        // symbols and values run parallel to nameList, one entry per scope field; a null value
        // means the field is not filled from a slot.
        final List<Symbol> symbols = new ArrayList<>();
        final List<Symbol> values  = new ArrayList<>();

        for (final Symbol symbol : variables) {
            if (symbol.isInternal() || symbol.isThis()) {
                continue;
            }
            // A var moved into scope gets no initial value here, is given flag 2 and loses its
            // slot; a var kept local goes to the locals list for its default.
            if (symbol.isVar()) {
                if (varsInScope) {
                    nameList.add(symbol.getName());
                    symbols.add(symbol);
                    values.add(null);
                    symbol.setFlags(2);
                    symbol.setNeedsSlot(false);
                } else {
                    locals.add(symbol);
                }
            } else if (symbol.isParam() && (varsInScope || isVarArg)) {
                // Parameters enter the scope also in varargs functions; there their value entry
                // stays null because the arguments object feeds the constructor instead.
                nameList.add(symbol.getName());
                symbols.add(symbol);
                values.add(isVarArg ? null : symbol);
            }
        }

        // Recomputes the frame after the scoped vars gave up their slots and before any local
        // below is stored.
        frame.realign();

        // Only vars that stay local get defaults here; scoped ones become fields of the object
        // built next.
        initVariables(locals);

        // Builds the scope object; each putField dups the object, loads a parameter from its slot
        // and stores it into the matching field, so the object remains on the stack afterwards.
        new ObjectAnalyzer<Symbol>(isVarArg, nameList, symbols, values) {
            @Override
            protected void putField(final String field, final Symbol value) {
                if (value == null) {
                    return;
                }
                method.dup();
                method.load(value);
                method.putField(getClassName(), field, CompilerConstants.objectDesc);
            }
        }.analyze();

        // Chains the new object to the enclosing scope and marks it as a scope, keeping one
        // reference on the stack for the final store.
        method.dup();
        method.loadScope();
        method.invokeVirtual(CompilerConstants.objectScriptObject, "setProto", CompilerConstants.setProtoSignature);
        method.dup();
        method.invokeVirtual(CompilerConstants.objectScriptObject, "setIsScope", CompilerConstants.setIsScopeSignature);

        // At script level the object also passes through the runtime mergeMap call before it
        // becomes the scope.
        if (function.isScript()) {
            method.invokeStatic(CompilerConstants.runtimeRuntime, "mergeMap", CompilerConstants.mergeMapSignature);
        }

        // From here on every loadScope in this function yields the new object.
        method.storeScope();

        // Parameters are flagged only now, after the putField loads above have read their slot
        // values.
        for (final Symbol symbol : variables) {
            if (symbol.isParam() && !symbol.isInternal() && !symbol.isThis()) {
                symbol.setFlags(2);
            }
        }

        if (context._print_symbols) {
            final IdentNode identNode  = function.getIdent();
            final PrintWriter out = context.getErr();
            out.println("Function " + (identNode == null ? "" : identNode.getName()));
            if (!variables.isEmpty()) {
                getCurrentBlock().printSymbols(out);
            } else {
                out.println("<no variables>");
            }
            out.println();
            out.println();

        }
    }

    /**
     * Emits local-variable debug entries for every frame variable, using the block's entry and
     * break labels as the live range.
     */
    private void variableInfo(final Block block) {
        for (final Symbol variable : block.getFrame().getVariables()) {
                method.localVariable(variable, block.getEntryLabel(), block.getBreakLabel());
        }
    }

    /**
     * Scope identifiers are read by name from the scope object, except the two pseudo-names
     * handled first; identifiers with slots load directly.
     */
    private void loadIdent(final IdentNode identNode) {
        final Symbol symbol = identNode.getSymbol();
        if (symbol.isScope()) {
            final String name = symbol.getName();

            if ("__FILE__".equals(name)) {
                method.load(identNode.getSource().getUrl());
                return;
            } else if ("__LINE__".equals(name)) {
                // __LINE__ yields the line of the identifier's own position in its source,
                // converted to an object.
                final int position = identNode.position();
                final int line = identNode.getSource().getLine(position);
                method.load(line);
                method.convert(Type.OBJECT);
                return;
            }
            method.loadScope();
            // 1 marks a scope call site
            method.dynamicGet(identNode.getName(), 1 | getCallSiteFlags());
            // The dynamic get returns an object, which is converted to the type inferred for the
            // symbol.
            method.convert(symbol.getType());
        } else {
            method.load(symbol);
        }
    }

    /**
     * Generate code for an array literal of a given type from the nodes in the input array.
     *
     * @param nodes array of nodes to be elements of the literal
     * @param type  type of literal
     */
    private void load(final Node[] nodes, final Type type) {
        // Builds a Java array of doubles or objects on the stack; null entries are holes and
        // become undefined of the element type. For [1,,3] as a number array this makes a length-3
        // array whose middle element is undefined loaded as a number.
        assert type == Type.ARRAY_NUMBER || type == Type.ARRAY_OBJECT;
        final Type elementType = type == Type.ARRAY_NUMBER ? Type.NUMBER : Type.OBJECT;

        method.load(nodes.length);
        method.newArray(type);

        for (int i = 0; i < nodes.length; i++) {
            // Each array store needs array and index below the value, so the array reference is
            // duplicated per element.
            method.dup();
            method.load(i);
            if (nodes[i] == null) {
                method.loadUndefined(elementType); //element type is the same as the array type
            } else {
                assert elementType.isEquivalentTo(nodes[i].getSymbol().getType());
                load(nodes[i]);
            }
            method.arrayStore();
        }
    }

    /**
     * Main way for a parent to get any node's value onto the stack.
     */
    private void load(final Node node) {
        final Symbol symbol = node.getSymbol();
        // A node without a symbol has no slot to reload, so visiting it must leave its value on
        // the stack.
        if (symbol == null) {
            node.accept(this);
            return;
        }
        if (node instanceof IdentNode) {
            loadIdent((IdentNode)node);
        } else if (node instanceof BaseNode) {
            final BaseNode baseNode = (BaseNode)node;
            final Node base = baseNode.getBase();

            // The base is converted to an object because dynamic property and index gets work on
            // objects.
            load(base);
            method.convert(Type.OBJECT);
            if (node instanceof AccessNode) {
                final AccessNode accessNode = (AccessNode)node;
                final IdentNode property = accessNode.getProperty();

                method.dynamicGet(property.getName(), getCallSiteFlags());
                method.convert(symbol.getType());
            } else {
                assert node instanceof IndexNode;
                final IndexNode indexNode = (IndexNode)node;
                final Node index = indexNode.getIndex();

                load(index);

                // Numeric indexes stay primitive for the typed index get; boolean and object
                // indexes are boxed.
                if (!index.isNumber()) {
                    assert Type.isObjectType(index.getSymbol().getType()) || Type.isBooleanType(index.getSymbol().getType());
                    method.convert(Type.OBJECT); //box the non-number index
                }

                method.dynamicGetIndex(symbol.getType(), getCallSiteFlags());
            }
        } else {
            // Other nodes store their result into their symbol while visited, so the value is
            // reloaded from that slot afterwards.
            node.accept(this);
            method.load(symbol);
        }
    }

    /**
     * Create a new function object for a given FunctionNode and push it on the stack.
     *
     * @param function  FunctionNode for which to create a ScriptFunction object
     * @param identNode name of the function
     * @param scopeNode scope node
     */
    private void newFunctionObject(final FunctionNode function, final IdentNode identNode, final Node scopeNode) {
        // A varargs function takes one argument array, marked by argCount -1 when the static
        // method signature is built.
        final int argCount = function.isVarArg() ? -1 : function.getParameters().size();
        final String signature = Compiler.functionSignature(true, true, argCount, CompilerConstants.objectType);

        final long firstToken = function.getFirstToken();
        final long lastToken = function.getLastToken();

        // The token spans from the first token's start to the last token's end: a first token at
        // 10 and a last token at 40 with length 1 give length 40 - 10 + 1 = 31.
        final int position = Token.descPosition(firstToken);
        final int length   = Token.descPosition(lastToken) - position + Token.descLength(lastToken);
        final long token = Token.toDesc(TokenType.FUNCTION, position, length);

        // Properties assigned to this inside the function become the fields of the class used for
        // its constructed instances.
        final LinkedHashMap<String, Node> thisProperties = function.getThisProperties();

        final List<String> keys = new ArrayList<>();
        final List<Symbol> symbols = new ArrayList<>();

        for (final String key : thisProperties.keySet()) {
            final Node node = thisProperties.get(key);
            keys.add(key);
            symbols.add(node.getSymbol());
        }

        // analyze yields the class name for those properties and, when there are any, a static map
        // field in the class initializer.
        final FunctionObjectAnalyzer analyzer = new FunctionObjectAnalyzer(keys, symbols);
        analyzer.analyze();

        // Static method of the script class that holds the function body.
        final Handle functionHandle = new Handle(
                H_INVOKESTATIC,
                compiler.getScriptClassName(),
                function.getName(),
                signature);

        // Constructor handle of the analyzed class, handed to the function object so it can create
        // instances of that shape.
        final Handle instanceConstructor = new Handle(
                H_NEWINVOKESPECIAL,
                analyzer.getClassName(),
                "<init>",
                CompilerConstants.ScriptObjectConstructorSignature);

        // Pushes the constructor arguments in order: name, or an empty string when anonymous, body
        // handle, current scope, script source, token, instance constructor, property map, then
        // the varargs and strict flags as 1 or 0.
        method.newObject("com/oracle/nashorn/objects/ScriptFunctionImpl");
        method.dup();
        method.load(identNode == null ? "" : identNode.getName());
        method.load(functionHandle);
        method.loadScope();
        method.getStatic(compiler.getScriptClassName(), "source", CompilerConstants.sourceDesc);
        method.load(token);
        method.load(instanceConstructor);
        analyzer.getObjectMap();
        method.load(function.isVarArg() ? 1 : 0);
        method.load(function.isStrictMode() ? 1 : 0);

        method.invokeSpecial("com/oracle/nashorn/objects/ScriptFunctionImpl", "<init>", CompilerConstants.functionConstructorSignature);

        // Varargs functions report their declared parameter count as arity, since their signature
        // does not carry it.
        if (function.isVarArg()) {
            method.dup();
            method.load(function.getParameters().size());
            method.invokeVirtual(CompilerConstants.objectScriptFunction, "setArity", CompilerConstants.setAritySignature);
        }

        // With an unoptimized name, the dependency names go into an object array and, together
        // with a handle to the unoptimized method, onto the function object through
        // addDependencies, which consumes the dup of the function.
        final String unoptimizedName = function.getUnoptimizedName();
        if (unoptimizedName != null) {
            final Set<String> deps = function.getDependencies();
            if (deps == null) {
                method.loadNull();
            } else {
                final Handle revertHandle = new Handle(
                        H_INVOKESTATIC,
                        compiler.getScriptClassName(),
                        unoptimizedName,
                        signature);

                method.dup();
                method.load(revertHandle);
                method.load(deps.size());
                method.newArray(Type.ARRAY_OBJECT);
                int pos = 0;
                for (final String dep : deps) {
                    method.dup();
                    method.load(pos++);
                    method.load(dep);
                    method.arrayStore();
                }
                method.invokeVirtual(CompilerConstants.objectScriptFunction, "addDependencies", CompilerConstants.addDependenciesSignature);
            }
        }
    }

    /**
     * Constant string literals load as they are; anything else is loaded and converted to its
     * string form.
     */
    private void loadString(final Node node) {
        if (node.isConstant() && ((LiteralNode<?>)node).getObject() instanceof String) {
            method.load((String)((LiteralNode<?>)node).getObject());
        } else {
            load(node);
            method.convertToString();
        }
    }

    /**
     * Plain argument loading: not varargs and exactly as many values as given.
     */
    private void loadArgs(final List<Node> args) {
        loadArgs(args, false, args.size());
    }

    /**
     * Load arguments with idea of scoped callsites
     *
     * @param args arguments to load
     * @param isVarArg is this a vararg callsite
     * @param argCount number of actual arguments, not counting the vararg array
     */
    private void loadArgs(final List<Node> args, final boolean isVarArg, final int argCount) {
        // arg have already been converted to objects here.
        final int size = args.size();

        // Over 250 arguments, or a varargs callee, means one object array is passed; 300 arguments
        // build a single 300-element array.
        if (isVarArg || argCount > 250) {
            // apply style call with one array argument
            load(args.toArray(new Node[args.size()]), Type.ARRAY_OBJECT);
        } else if (size != argCount) {
            // fill in missing arguments with undefined
            for (int i = 0; i < argCount; i++) {
                // Short calls are padded: with argCount 3 and one argument the callee gets that
                // argument then two undefined values. Arguments past argCount are not loaded at
                // all.
                if (i < size) {
                    assert Type.isObjectType(args.get(i).getSymbol().getType());
                    load(args.get(i));
                } else {
                    method.loadUndefined(Type.OBJECT);
                }
            }
        } else {
            // just simple non-vararg case. no dumbing down
            for (final Node arg : args) {
                assert arg != null && Type.isObjectType(arg.getSymbol().getType()) : "arg is " + arg.getSymbol().getType();
                load(arg);
            }
        }
    }

    /**
     * Boxes each argument after loading it, unlike loadArgs, which expects arguments already typed
     * as objects.
     */
    private void loadArgsAsObjects(final List<Node> args) {
        for (final Node arg : args) {
            load(arg);
            method.convert(Type.OBJECT);
        }
    }

    /**
     * Flattens a chain of object-typed additions into StringBuilder.append calls, expecting the
     * builder on the stack; for (a + b) + c it appends a, b, then c. Any operand that is not such
     * an addition, including a numeric sum, is appended once as a string.
     */
    private void recurseAppend(final Node node) {
        if (node instanceof BinaryNode &&
                node.isTokenType(TokenType.ADD) &&
                node.isObject()) {
            final BinaryNode binaryNode = (BinaryNode)node;
            final Node lhs = binaryNode.lhs();
            final Node rhs = binaryNode.rhs();

            recurseAppend(lhs);
            recurseAppend(rhs);
        } else {
            loadString(node);
            method.invokeVirtual(CompilerConstants.javaStringBuilder, "append", CompilerConstants.appendSignature);
        }
    }

    /**
     * For EVAL it pushes the constant 0 and branches on IFEQ, so control goes to skip, where the
     * caller emits the generic call; every other builtin emits nothing here.
     */
    private void builtinCall(final CallNode callNode, final Label skip) {
        switch (callNode.getBuiltin()) {
        case EVAL:
            method.load(0);
            method.jump(IFEQ, skip);
            method.loadUndefined(Type.OBJECT);
            break;
        default:
            break;
        }
    }

    /**
     * Each case calls a runtime predicate and jumps to skip, where the caller emits the generic
     * new, when the predicate yields false; otherwise it allocates through a runtime helper and
     * stores the result into the new node's symbol, after which the caller jumps past the generic
     * path. The INTLENGTH and STRINGS variants read literal constants, the others argument
     * symbols.
     */
    private void builtinNew(final UnaryNode newNode, final CallNode callNode, final Label skip) {
        final List<Node> args = callNode.getArgs();

        switch (callNode.getBuiltin()) {
        case NEWARRAY:
            method.invokeStatic("com/oracle/nashorn/objects/Global", "isBuiltinArray", CompilerConstants.predicateSignature);
            method.jump(IFEQ, skip);
            load(args.toArray(new Node[args.size()]), Type.ARRAY_OBJECT);
            method.invokeStatic("com/oracle/nashorn/objects/ScriptRuntimeExt", "allocate", CompilerConstants.allocateArraySignature);
            method.store(newNode.getSymbol());
            break;
        case NEWARRAY_INTLENGTH:
            method.invokeStatic("com/oracle/nashorn/objects/Global", "isBuiltinArray", CompilerConstants.predicateSignature);
            method.jump(IFEQ, skip);
            method.load(((LiteralNode<?>)args.get(0)).getLong());
            method.invokeStatic("com/oracle/nashorn/objects/ScriptRuntimeExt", "NEWARRAY_LENGTH", CompilerConstants.NEWARRAY_INTLENGTHSignature);
            method.store(newNode.getSymbol());
            break;
        case NEWARRAY_LENGTH:
            method.invokeStatic("com/oracle/nashorn/objects/Global", "isBuiltinArray", CompilerConstants.predicateSignature);
            method.jump(IFEQ, skip);
            method.load(args.get(0).getSymbol());
            method.invokeStatic("com/oracle/nashorn/objects/ScriptRuntimeExt", "NEWARRAY_LENGTH", CompilerConstants.NEWARRAY_LENGTHSignature);
            method.store(newNode.getSymbol());
            break;
        case NEWREGEXP0:
            method.invokeStatic("com/oracle/nashorn/objects/Global", "isBuiltinRegExp", CompilerConstants.predicateSignature);
            method.jump(IFEQ, skip);
            method.invokeStatic("com/oracle/nashorn/objects/ScriptRuntimeExt", "NEWREGEXP0", CompilerConstants.NEWREGEXP0Signature);
            method.store(newNode.getSymbol());
            break;
        case NEWREGEXP1:
            method.invokeStatic("com/oracle/nashorn/objects/Global", "isBuiltinRegExp", CompilerConstants.predicateSignature);
            method.jump(IFEQ, skip);
            method.load(args.get(0).getSymbol());
            method.invokeStatic("com/oracle/nashorn/objects/ScriptRuntimeExt", "NEWREGEXP1", CompilerConstants.NEWREGEXP1Signature);
            method.store(newNode.getSymbol());
            break;
        case NEWREGEXP2:
            method.invokeStatic("com/oracle/nashorn/objects/Global", "isBuiltinRegExp", CompilerConstants.predicateSignature);
            method.jump(IFEQ, skip);
            method.load(args.get(0).getSymbol());
            method.load(args.get(1).getSymbol());
            method.invokeStatic("com/oracle/nashorn/objects/ScriptRuntimeExt", "NEWREGEXP2", CompilerConstants.NEWREGEXP2Signature);
            method.store(newNode.getSymbol());
            break;
        case NEWREGEXP1_STRINGS:
            method.invokeStatic("com/oracle/nashorn/objects/Global", "isBuiltinRegExp", CompilerConstants.predicateSignature);
            method.jump(IFEQ, skip);
            method.load(((String)((LiteralNode<?>)args.get(0)).getValue()));
            method.invokeStatic("com/oracle/nashorn/objects/ScriptRuntimeExt", "NEWREGEXP1", CompilerConstants.NEWREGEXP1Signature);
            method.store(newNode.getSymbol());
            break;
        case NEWREGEXP2_STRINGS:
            method.invokeStatic("com/oracle/nashorn/objects/Global", "isBuiltinRegExp", CompilerConstants.predicateSignature);
            method.jump(IFEQ, skip);
            method.load(((String)((LiteralNode<?>)args.get(0)).getValue()));
            method.load(((String)((LiteralNode<?>)args.get(1)).getValue()));
            method.invokeStatic("com/oracle/nashorn/objects/ScriptRuntimeExt", "NEWREGEXP2", CompilerConstants.NEWREGEXP2Signature);
            method.store(newNode.getSymbol());
            break;
        default:
            assert false : callNode.getBuiltin() + " not implemented";
            break;
        }
    }

    /**
     * A property read is just a load, which emits the dynamic get and the type conversion.
     */
    @Override
    public Node visit(final AccessNode accessNode, final boolean onset) {
        if (accessNode.testResolved()) {
            return null;
        }

        load(accessNode);

        return null;
    }

    /**
     * On entry the entry label starts the debug range and locals get defaults; on exit the break
     * label is placed, where breaks to this block land, and variable info is emitted using both
     * labels.
     */
    @Override
    public Node visit(final Block block, final boolean onset) {
        if (onset) {
            if (block.testResolved()) {
                return null;
            }
            method.label(block.getEntryLabel());
            initLocals(block);
        } else {
            method.label(block.getBreakLabel());
            variableInfo(block);
        }

        return block;
    }

    @Override
    public Node visit(final BreakNode breakNode, final boolean onset) {
        if (breakNode.testResolved()) {
            return null;
        }

        final Node targetNode = breakNode.getTargetNode();
        // Every with scope the break crosses is closed first, so the scope chain matches the
        // target's level.
        for (int i = 0; i < breakNode.getScopeNestingLevel(); i++) {
            closeWith();
        }

        // Only while-style loops, switches and blocks are accepted as break targets; any other
        // target fails the assertion.
        if (targetNode instanceof WhileNode) {
            final WhileNode whileNode = (WhileNode)targetNode;
            method.jump(GOTO, whileNode.getBreakLabel());
        } else  if (targetNode instanceof SwitchNode) {
            final SwitchNode switchNode = (SwitchNode)targetNode;
            method.jump(GOTO, switchNode.getBreakLabel());
        } else if (targetNode instanceof Block) {
            final Block blockNode  = (Block)targetNode;
            method.jump(GOTO, blockNode.getBreakLabel());
        } else {
            assert false;
        }

        return null;
    }

    /**
     * Chooses the cheapest call form by callee kind: direct static call for self-calls and known
     * function references, dynamic call by name for scoped identifiers and properties, and
     * scopeApply with an argument array for anything else.
     */
    @Override
    public Node visit(final CallNode callNode, final boolean onset) {
        if (callNode.testResolved()) {
            return null;
        }

        final FunctionNode functionNode = getCurrentFunctionNode();
        final Node scopeNode = functionNode.getScopeNode();

        final List<Node> args = callNode.getArgs();
        final Node function = callNode.getFunction();

        if (function instanceof IdentNode) {
            final Symbol symbol = function.getSymbol();

            // direct call of the current function to itself
            if (symbol != null && !symbol.hasSlot() && symbol.getName().equals(functionNode.getIdent().getName())) {
                // The self-call goes straight to the static method: this is undefined in strict
                // code and the global otherwise, followed by the scope.
                final boolean isVarArg        = functionNode.isVarArg();
                final int     argCount        = isVarArg ? -1 : functionNode.getParameters().size();
                final String  signature       = Compiler.functionSignature(true, true, argCount, CompilerConstants.objectType);

                if (functionNode.isStrictMode()) {
                    method.loadUndefined(Type.OBJECT);
                } else {
                    method.loadGlobal();
                }

                method.loadScope();
                // A varargs body also expects its callee, so a fresh function object is created to
                // fill that argument.
                if (isVarArg) {
                    newFunctionObject(functionNode, functionNode.getIdent(), scopeNode);
                }

                loadArgs(args, isVarArg, argCount);
                method.invokeStatic(compiler.getScriptClassName(), functionNode.getName(), signature);
            } else {
                final IdentNode identNode = (IdentNode)function;

                Label exit = null;

                // Builtin calls get a guarded fast path first; the generic call below runs from
                // skip, and exit joins the two paths.
                if (callNode.isBuiltin()) {
                    exit = new Label();
                    final Label skip = new Label();
                    builtinCall(callNode, skip);
                    method.jump(GOTO, exit);
                    method.label(skip);
                }

                // Scoped names are called by a dynamic call on the scope object, flagged as a
                // scope call site, with the argument count.
                if (identNode.isScope()) {
                    final String name = identNode.getName();
                    method.loadScope();

                    if (callNode.isBuiltin()) {
                        loadArgsAsObjects(args);
                    } else {
                        loadArgs(args);
                    }

                    method.dynamicCall(name, args.size(), 1 | getCallSiteFlags());
                } else {
                    // A callee held in a local slot is applied with all arguments packed into one
                    // array.
                    method.load(identNode.getSymbol());
                    loadArgs(args, true, -1);

                    method.invokeStatic("com/oracle/nashorn/objects/ScriptRuntimeExt", "scopeApply", CompilerConstants.scopeApplySignature);
                }

                if (exit != null) {
                    method.label(exit);
                }
            }
        } else if (function instanceof AccessNode) {
            // Method call: the base becomes the receiver, boxed as an object, and the property
            // name drives the dynamic call.
            final AccessNode accessNode = (AccessNode)function;
            final Node base     = accessNode.getBase();
            final IdentNode property = accessNode.getProperty();

            load(base);
            method.convert(Type.OBJECT);

            loadArgs(args);
            method.dynamicCall(property.getName(), args.size(), getCallSiteFlags());
        } else if (function instanceof ReferenceNode) {
            final ReferenceNode referenceNode = (ReferenceNode)function;
            final Object reference = referenceNode.getReference();
            // A reference to a known function node is called statically, with the same receiver
            // and argument rules as the self-call above.
            if (reference instanceof FunctionNode) {
                final FunctionNode callee = (FunctionNode)reference;
                final boolean isVarArg        = callee.isVarArg();
                final int     argCount        = isVarArg ? -1 : callee.getParameters().size();
                final String  signature       = Compiler.functionSignature(true, true, argCount, CompilerConstants.objectType);

                if (callee.isStrictMode()) {
                    method.loadUndefined(Type.OBJECT);
                } else {
                    method.loadGlobal();
                }

                method.loadScope();
                if (isVarArg) {
                    newFunctionObject(callee, callee.getIdent(), scopeNode);
                }

                loadArgs(args, isVarArg, argCount);
                method.invokeStatic(compiler.getScriptClassName(), callee.getName(), signature);
            }
        } else {
            // Any other callee expression is evaluated to an object and applied with an argument
            // array.
            load(function);
            method.convert(Type.OBJECT);

            loadArgs(args, true, -1);

            method.invokeStatic("com/oracle/nashorn/objects/ScriptRuntimeExt", "scopeApply", CompilerConstants.scopeApplySignature);
        }

        return null;
    }

    @Override
    public Node visit(final ContinueNode continueNode, final boolean onset) {
        if (continueNode.testResolved()) {
            return null;
        }

        final Node targetNode = continueNode.getTargetNode();
        // Continue also closes every with scope it crosses before jumping.
        for (int i = 0; i < continueNode.getScopeNestingLevel(); i++) {
            closeWith();
        }

        // The continue label of a loop is where its test or iterator check is emitted.
        if (targetNode instanceof WhileNode) {
            final WhileNode whileNode = (WhileNode)targetNode;
            method.jump(GOTO, whileNode.getContinueLabel());
        } else {
            assert false;
        }

        return null;
    }

    /**
     * A do-while shares the while code, which tells the two apart by type.
     */
    @Override
    public Node visit(final DoWhileNode doWhileNode, final boolean onset) {
        return visit((WhileNode) doWhileNode, onset);
    }

    @Override
    public Node visit(final EmptyNode emptyNode, final boolean onset) {
        if (emptyNode.testResolved()) {
            return null;
        }
        return null;
    }

    /**
     * An expression statement emits only its expression; the statement adds nothing of its own.
     */
    @Override
    public Node visit(final ExecuteNode executeNode, final boolean onset) {
        if (executeNode.testResolved()) {
            return null;
        }

        final Node expression = executeNode.getExpression();
        expression.accept(this);

        return null;
    }

    /**
     * Emits either an iterator loop for for-in and for-each or a test-at-bottom loop for the
     * classic form; both bind the node's break and continue labels, which break and continue
     * statements inside jump to.
     */
    @Override
    public Node visit(final ForNode forNode, final boolean onset) {
        if (forNode.testResolved()) {
            return null;
        }

        final Node test  = forNode.getTest();
        final Block  body  = forNode.getBody();
        Node init  = forNode.getInit();
        final Node modify = forNode.getModify();
        final Label   breakLabel = forNode.getBreakLabel();
        final Label   continueLabel = forNode.getContinueLabel();
        final Label   loopLabel  = new Label();

        // The object is wrapped in a value or property iterator kept in the iterator symbol; the
        // loop jumps to the hasNext check first, so an object with nothing to iterate never runs
        // the body.
        if (forNode.isForIn()) {
            final Symbol iterator = forNode.getIterator();

            load(modify);
            assert Type.isObjectType(modify.getSymbol().getType());

            if (forNode.isForEach()) {
                method.valueIterator();
            } else {
                method.propertyIterator();
            }
            method.store(iterator);

            method.jump(GOTO, continueLabel);
            method.label(loopLabel);

            // For a var declaration the element is stored into the declared name.
            if (init instanceof VarNode) {
                init = ((VarNode)init).getName();
            }

            // Each round stores the iterator's next element into the loop variable; a single-node
            // Store never keeps a copy of the value.
            new Store<Node>(init) {
                @Override
                protected void evaluate() {
                    method.load(iterator);
                    method.iteratorNext();
                }
            }.store();

            body.accept(this);

            method.label(continueLabel);
            method.load(iterator);
            method.iteratorHasNext();
            method.jump(IFNE, loopLabel);

            method.label(breakLabel);
        } else {
            // Classic for: init, then a jump to the test at the bottom; body, continue point and
            // update sit above it, the test jumps back to the body while true, and a missing test
            // always jumps back.
            final Label testLabel  = new Label();

            if (init != null) {
                init.accept(this);
            }
            method.jump(GOTO, testLabel);
            method.label(loopLabel);
            body.accept(this);

            method.label(continueLabel);

            // The update is emitted only when the body can complete normally and an update exists.
            if (!body.isTerminal() && modify != null) {
                load(modify);
            }

            method.label(testLabel);

            if (test != null) {
                new BranchOptimizer().execute(test, loopLabel, true);
            } else {
                method.jump(GOTO, loopLabel);
            }

            method.label(breakLabel);
        }

        // A loop flagged terminal ends with return undefined after its break label.
        if (forNode.isTerminal()) {
            method.loadUndefined(Type.OBJECT);
            method.returnObject();
        }

        return null;
    }

    /**
     * At onset creates this function's method generator, places the entry label and initializes
     * locals and scope; at exit places the break label, emits variable info and finishes the
     * method.
     */
    @Override
    public Node visit(final FunctionNode functionNode, final boolean onset) {
        if (onset) {
            if (functionNode.testResolved()) {
                return null;
            }

            // Tracing uses TraceMethodGenerator and an entry event unless instrumentation is
            // limited to timers.
            final boolean trace = context._trace && !context._instrumentation._timersOnly;
            if (trace) {
                method = new TraceMethodGenerator(compiler, functionNode);
            } else {
                method = new MethodGenerator(compiler, functionNode);
            }

            functionNode.setMethodGenerator(method);

            method.label(functionNode.getEntryLabel());

            if (trace) {
                TraceMethodGenerator.registerEvent(method, Instrumentation.EventType.FUNCTION_ENTRY, fullMethodName());
            }

            initLocals(functionNode);
        } else {
            // The break label marks the end of the variable live ranges emitted next.
            method.label(functionNode.getBreakLabel());
            variableInfo(functionNode);

            // Finishing the method is where stack mismatches surface; any failure becomes a
            // VerifyError naming the function and its source.
            try {
                method.end();
            } catch (final Throwable ex) {
                if (Context.DEBUG) {
                    ex.printStackTrace();
                }
                throw new VerifyError("Code generation bug in \"" + functionNode.getName() + "\": likely stack misaligned: " + ex.toString() + " " + functionNode.getSource().getFullName());
            }
        }

        return functionNode;
    }

    /**
     * Identifiers emit nothing when visited; load() reads them where a value is needed.
     */
    @Override
    public Node visit(final IdentNode identNode, final boolean onset) {
        return null;
    }

    @Override
    public Node visit(final IfNode ifNode, final boolean onset) {
        if (ifNode.testResolved()) {
            return null;
        }

        final Node test = ifNode.getTest();
        final Block  pass = ifNode.getPass();
        final Block  fail = ifNode.getFail();

        final Label failLabel = new Label();
        final Label passLabel = new Label();

        // BranchOptimizer jumps to failLabel when the test is false, so the pass block is simply
        // the fall-through path.
        new BranchOptimizer().execute(test, failLabel, false);

        pass.accept(this);

        // A pass block with terminal flags gets no jump over the else branch; without an else
        // there is nothing to jump over.
        if (fail != null && !pass.hasTerminalFlags()) {
            method.jump(GOTO, passLabel);
        }

        method.label(failLabel);

        if (fail != null) {
            fail.accept(this);
        }

        method.label(passLabel);

        return null;
    }

    @Override
    public Node visit(final IndexNode indexNode, final boolean onset) {
        if (indexNode.testResolved()) {
            return null;
        }

        load(indexNode);

        return null;
    }

    @Override
    public Node visit(final LineNumberNode lineNumberNode, final boolean onset) {
        if (lineNumberNode.testResolved()) {
            return null;
        }

        // A fresh label at the current position anchors the line number entry.
        final Label label = new Label();
        method.label(label);
        method.lineNumber(lineNumberNode.getLineNumber(), label);

        return null;
    }

    /**
     * Pushes a literal by its Java value type: null, undefined, array literals built by
     * load(Node[],Type) then passed to a runtime allocate call, strings, regex tokens, booleans,
     * and int, long or double numbers.
     */
    public void load(final LiteralNode<?> node) {
        final Object value = node.getValue();

        if (value == null) {
            method.loadNull();
        } else if (value instanceof Undefined) {
            method.loadUndefined(Type.OBJECT);
        } else if (Collection.class.isAssignableFrom(value.getClass())) {
            load(node.getArray(), node.getType());
            method.invokeStatic(
                "com/oracle/nashorn/objects/ScriptRuntimeExt",
                "allocate",
                node.getType() == Type.ARRAY_NUMBER ? CompilerConstants.allocateNumberArraySignature : CompilerConstants.allocateArraySignature);
        } else if (value instanceof String) {
            method.load((String)value);
        } else  if (value instanceof Lexer.RegexToken) {
            method.load((Lexer.RegexToken)value);
        } else if (value instanceof Boolean) {
            method.load(((Boolean)value).booleanValue());
        } else if (value instanceof Integer) {
            method.load(((Integer)value).intValue());
        } else if (value instanceof Long) {
            method.load(((Long)value).longValue());
        } else if (value instanceof Double) {
            method.load(((Double)value).doubleValue());
        } else {
            assert false : "Unknown literal for " + node.getClass() + " " + value.getClass() + " " + value;
        }
    }

    /**
     * Literals follow the common rule of leaving their value in their symbol.
     */
    @Override
    public Node visit(final LiteralNode literalNode, final boolean onset) {
        final Symbol symbol = literalNode.getSymbol();
        load(literalNode);
        method.store(symbol);
        return null;
    }

    /**
     * Object literal: keys and values define a class whose fields hold the values, built by
     * ObjectAnalyzer; the object's prototype is then set and accessor properties are added before
     * it is stored.
     */
    @Override
    public Node visit(final ObjectNode objectNode, final boolean onset) {
        if (objectNode.testResolved()) {
            return null;
        }

        final List<Node> elements = objectNode.getElements();
        final int     size     = elements.size();

        final List<String> keys = new ArrayList<>();
        final List<Symbol> symbols = new ArrayList<>();
        final List<Node> values = new ArrayList<>();

        boolean hasGettersSetters = false;

        for (int i = 0; i < size; i++) {
            final PropertyNode propertyNode = (PropertyNode) elements.get(i);
            final String key = propertyNode.getKeyName();
            final Node value = propertyNode.getValue();
            // Accessor-only properties have no value and hence no symbol, so no field value is
            // filled for them.
            final Symbol symbol = value != null ? value.getSymbol() : null;

            // a property without a value has a getter or setter
            hasGettersSetters |= value == null;

            keys.add(key);
            symbols.add(symbol);
            values.add(value);
        }

        // putField loads each value, boxes it and stores it into its field, with the object kept
        // on the stack by the dup.
        new ObjectAnalyzer<Node>(false, keys, symbols, values) {
            @Override
            protected void putField(final String field, final Node value) {
                if (value == null) {
                    return;
                }
                method.dup();
                load(value);
                method.convert(Type.OBJECT);
                method.putField(getClassName(), field, CompilerConstants.objectDesc);
            }
        }.analyze();


        // The dup keeps the object for the final store, since setProto consumes one reference.
        method.dup();
        method.invokeStatic("com/oracle/nashorn/objects/ScriptRuntimeExt", "getObjectPrototype", CompilerConstants.getObjectPrototypeSignature);
        method.invokeVirtual(CompilerConstants.objectScriptObject, "setProto", CompilerConstants.setProtoSignature);

        // Getters and setters are attached at runtime per property; a missing half is passed as
        // null.
        if (hasGettersSetters) {
            for (final Node element : elements) {
                final PropertyNode propertyNode = (PropertyNode)element;
                final Object key      = propertyNode.getKey();
                final ReferenceNode getter   = (ReferenceNode)propertyNode.getGetter();
                final ReferenceNode setter   = (ReferenceNode)propertyNode.getSetter();

                if (getter == null && setter == null) {
                    continue;
                }

                // Stack for setUserAccessors: object, key, getter function, setter function.
                method.dup();
                method.loadKey(key);

                if (getter == null) {
                    method.loadNull();
                } else {
                    getter.accept(this);
                }

                if (setter == null) {
                    method.loadNull();
                } else {
                    setter.accept(this);
                }

                method.invokeVirtual(CompilerConstants.objectScriptObject, "setUserAccessors", CompilerConstants.setUserAccessorsSignature);
            }
        }

        method.store(objectNode.getSymbol());
        return null;
    }

    /**
     * A reference to a function node creates a function object over the current scope; any other
     * reference yields undefined.
     */
    @Override
    public Node visit(final ReferenceNode referenceNode, final boolean onset) {
        if (referenceNode.testResolved()) {
            return null;
        }

        final Object reference = referenceNode.getReference();
        if (reference instanceof FunctionNode) {
            newFunctionObject((FunctionNode)reference, ((FunctionNode)reference).getIdent(), getCurrentFunctionNode().getScopeNode());
        } else {
            method.loadUndefined(Type.OBJECT);
        }

        return null;
    }

    @Override
    public Node visit(final ReturnNode returnNode, final boolean onset) {
        if (returnNode.testResolved()) {
            return null;
        }

        // A bare return yields undefined; every returned value is asserted to be an object.
        final Node expression = returnNode.getExpression();
        if (expression != null) {
            load(expression);
            assert Type.isObjectType(expression.getSymbol().getType());
        } else {
            method.loadUndefined(Type.OBJECT);
        }

        if (context._trace && !context._instrumentation._timersOnly) {
            TraceMethodGenerator.registerEvent(method, Instrumentation.EventType.FUNCTION_EXIT, fullMethodName(), "line: " + getLineNum(returnNode), returnNode);
        }

        method.returnObject();
        return null;
    }

    /**
     * Loads the arguments and calls the runtime method named by the request's string form, with a
     * signature built from the argument count and the node's return type, then stores the result
     * in the node's symbol.
     */
    @Override
    public Node visit(final RuntimeNode runtimeNode, final boolean onset) {
        if (runtimeNode.testResolved()) {
            return null;
        }

        final List<Node> args = runtimeNode.getArgs();
        loadArgs(args);

        final RuntimeNode.Request request = runtimeNode.getRequest();
        final String  signature = Compiler.functionSignature(false, false, args.size(), runtimeNode.returnType());

        method.invokeStatic(CompilerConstants.runtimeRuntime, request.toString(), signature);
        method.store(runtimeNode.getSymbol());

        return null;
    }

    @Override
    public Node visit(final SwitchNode switchNode, final boolean onset) {
        if (switchNode.testResolved()) {
            return null;
        }

        final Node expression = switchNode.getExpression();
        final Symbol tag = switchNode.getTag();
        // An integer tag allows a JVM table or lookup switch; any other tag compares each case
        // with strict equality in order.
        final boolean allInteger = tag.isInteger();
        final List<CaseNode> cases = switchNode.getCases();
        final int count = cases.size();
        final CaseNode defaultCase = switchNode.getDefaultCase();
        final Label breakLabel = switchNode.getBreakLabel();
        // Without a default case, unmatched values go straight to the break label.
        Label defaultLabel = breakLabel;
        boolean hasDefault = false;

        if (switchNode.getDefaultCase() != null) {
            defaultLabel = defaultCase.getEntry();
            hasDefault = true;
        }

        // An empty switch only places its break label; its expression is not evaluated.
        if (cases.isEmpty()) {
            method.label(breakLabel);
            return null;
        }

        if (allInteger) {
            int min = 0;
            int max = 0;
            // One slot per case with a test, since the default case has none.
            final int size = hasDefault ? count - 1 : count;
            final int[] lookupTable = new int[size];
            final Label[] labelTable = new Label[size];
            int slot = 0;
            for (final CaseNode caseNode : cases) {
                final Node test = caseNode.getTest();
                if (test != null) {
                    // Case tests here are int literals; min and max start from the first value
                    // seen.
                    final int value = ((LiteralNode<?>)test).getInt32();
                    if (slot == 0) {
                        min = value;
                        max = value;
                    } else {
                        min = Math.min(min, value);
                        max = Math.max(max, value);
                    }
                    lookupTable[slot] = value;
                    labelTable[slot++] = caseNode.getEntry();
                }
            }

            load(expression);
            final Type type = expression.getSymbol().getType();
            if (!Type.isIntegerType(type)) {
                // A non-integer expression, say 2.5, is truncated to 2, stored as the tag and
                // converted back to 2.0; the mismatch sends control to default. An integral value
                // such as 3.0 passes with tag 3.
                method.dup();
                method.convert(Type.INT);
                method.dup();
                method.store(tag);
                method.convert(type);
                //compare the original number with its int conversion; if they differ no case can match
                method.conditionalJump(MethodGenerator.Condition.NE, true, defaultLabel);
            } else {
                method.store(tag);
            }

            method.load(tag);

            // Dense cases use tableswitch: cases 1,2,3,4 give span 3, under 4*5/4 = 5, so a
            // 4-entry table. Sparse ones such as 1 and 10 give span 9, not under 2*5/4 = 2, so
            // lookupswitch.
            final int span = max - min;

            if (span < size * 5 / 4) {
                final Label[] table = new Label[span + 1];
                // Gaps inside the table range jump to the default label.
                Arrays.fill(table, defaultLabel);

                for (int i = 0; i < slot; i++) {
                    final int value = lookupTable[i];
                    table[value - min] = labelTable[i];
                }

                method.tableSwitch(min, max, defaultLabel, table);
            } else {
                method.lookupSwitch(defaultLabel, lookupTable, labelTable);
            }
        } else {
            // Tag and case values are compared by the runtime strict equality, not by JVM
            // comparisons.
            load(expression);
            if (expression.isInteger()) {
                method.convert(Type.NUMBER);
                method.dup();
                method.store(tag);
                method.conditionalJump(MethodGenerator.Condition.NE, true, defaultLabel);
            } else {
                method.store(tag);
            }
            // Tests run in source order, so the first strict-equal match enters its case.
            for (final CaseNode caseNode : cases) {
                final Node test = caseNode.getTest();
                if (test != null) {
                    method.load(tag);
                    load(test);
                    method.invokeStatic(CompilerConstants.runtimeRuntime, "EQ_STRICT", CompilerConstants.strictEqualSignature);

                    method.jump(IFNE, caseNode.getEntry());
                }
            }
            // No match goes to default if present, else to break.
            method.jump(GOTO, hasDefault ? defaultLabel : breakLabel);
        }

        // Bodies follow one another with no jumps between them, so a case without break falls into
        // the next one.
        for (final CaseNode caseNode : cases) {
            method.label(caseNode.getEntry());
            caseNode.getBody().accept(this);
        }

        method.label(breakLabel);
        return null;
    }

    /**
     * Wraps the thrown value in a runtime throw object carrying the source name and the line and
     * column of the throw, optionally records a trace event, then throws it.
     */
    @Override
    public Node visit(final ThrowNode throwNode, final boolean onset) {
        if (onset && throwNode.testResolved()) {
            return null;
        }

        final Node expression = throwNode.getExpression();

        method.newObject(CompilerConstants.runtimeThrow);
        method.dup();

        final Source source = compiler.getSource();
        final int position  = throwNode.position();
        final int line      = source.getLine(position);
        final int column    = source.getColumn(position);

        load(expression);
        assert Type.isObjectType(expression.getSymbol().getType());
        method.load(source.getName());
        method.load(line);
        method.load(column);
        method.invokeSpecial(CompilerConstants.runtimeThrow, "<init>", CompilerConstants.throwConstructorSignature);

        if (context._trace && !context._instrumentation._timersOnly) {
            TraceMethodGenerator.registerEvent(method, Instrumentation.EventType.THROW, fullMethodName(), "line: " + getLineNum(throwNode), throwNode);
        }

        method.throwException();

        return null;
    }

    /**
     * The body runs between entry and exit; any Throwable raised there lands at recovery, is
     * stored in the exception symbol, and the catch clauses are tried in order, each with an
     * optional condition.
     */
    @Override
    public Node visit(final TryNode tryNode, final boolean onset) {
        if (tryNode.testResolved()) {
            return null;
        }

        final Block body = tryNode.getBody();
        final List<CatchNode> catches = tryNode.getCatches();
        final Symbol symbol = tryNode.getException();
        final Label entry  = new Label();
        final Label recovery = new Label();
        final Label exit    = tryNode.getExit();
        final Label skip = new Label();
        method.label(entry);

        body.accept(this);
        // A body that can complete normally jumps over the catch code to skip.
        if (!body.hasTerminalFlags()) {
            method.jump(GOTO, skip);
        }

        method.label(exit);
        method.catchLabel(recovery);

        method.store(symbol);

        for (int i = 0; i < catches.size(); i++) {
            final CatchNode catchNode = catches.get(i);
            final IdentNode exception = catchNode.getException();
            final Node exceptionCondition = catchNode.getExceptionCondition();
            final Block catchBody = catchNode.getBody();

            // a catch block that only rethrows its exception rethrows the caught object directly
            if (exceptionCondition == null) {
                // For catch (e) { throw e; } the stored exception is rethrown as it is, with no
                // unwrap and rewrap.
                final List<Node> catchStatements = catchBody.getStatements();
                if (catchStatements.size() == 1) {
                    final Node catchStatement = catchStatements.get(0);
                    if (catchStatement instanceof ThrowNode) {
                        Node expression = ((ThrowNode)catchStatement).getExpression();
                        if (expression.tokenType() == TokenType.CONVERT) {
                            //unwrap convert
                            expression = ((UnaryNode)expression).rhs();
                        }
                        if (expression.getSymbol().equals(exception.getSymbol())) {
                            method.load(symbol);
                            method.throwException();
                            continue;
                        }
                    }
                }
            }

            // Binds the catch variable: if the stored exception is the runtime throw wrapper its
            // thrown field is used, otherwise the exception object itself, such as a Java
            // exception, is bound.
            new Store<IdentNode>(exception) {
                @Override
                protected void evaluate() {
                    method.load(symbol);
                    final Label notThrowException = new Label();
                    method.dup();
                    method.instanceOf(CompilerConstants.runtimeThrow);
                    method.jump(IFEQ, notThrowException);
                    method.checkcast(CompilerConstants.runtimeThrow);
                    method.getField(CompilerConstants.runtimeThrow, "thrown", CompilerConstants.objectDesc);
                    method.label(notThrowException);
                }
            }.store();

            Label next = null;

            // A conditional catch jumps to next when its condition is false, so the following
            // clause is tried.
            if (exceptionCondition != null) {
                next = new Label();
                load(exceptionCondition);
                method.convert(Type.BOOLEAN);
                method.jump(IFEQ, next);
            }

            catchBody.accept(this);

            if (i + 1 != catches.size() && !catchBody.hasTerminalFlags()) { //not last catch, not terminal
                method.jump(GOTO, skip);
            }

            if (next != null) {
                method.label(next);
            }
        }

        method.label(skip);

        // The handler covers entry to exit for any Throwable.
        method.tryCatch(entry, exit, recovery, CompilerConstants.javaThrowable);

        return null;
    }

    /**
     * Stores a declared variable's initial value, by name through the scope object for scoped
     * variables and into the slot otherwise.
     */
    @Override
    public Node visit(final VarNode varNode, final boolean onset) {
        final Node init = varNode.getInit();

        // Declarations without an initializer emit nothing here; defaults come from initLocals.
        if (varNode.testResolved() || init == null) {
            return null;
        }

        final Symbol varSymbol = varNode.getSymbol();

        /*
         * a var node can be
         *   x = 17 - scoped and maybe local in our scope, in that case just emit it
         *   x = y  - declared in function scope, find out which one and load
         *
         * these are both the same - "is scoped in this scope".
         */

        assert varSymbol != null : "variable node " + varNode + " requires a symbol";

        // Scoped variables need the scope object beneath the value for the dynamic set.
        final boolean needsScope = varSymbol.isScope();
        if (needsScope) {
            method.loadScope();
        }

        load(init);
        // The value is converted to the variable's inferred type before it is stored.
        method.convert(varNode.getSymbol().getType());

        if (needsScope) {
            final IdentNode identNode = varNode.getName();
            method.dynamicSet(identNode.getName(), 1 | getCallSiteFlags());
        } else {
            method.store(varSymbol);
        }

        return null;
    }

    @Override
    public Node visit(final WhileNode whileNode, final boolean onset) {
        if (whileNode.testResolved()) {
            return null;
        }

        final Node test  = whileNode.getTest();
        final Block  body  = whileNode.getBody();
        final Label   breakLabel = whileNode.getBreakLabel();
        final Label   continueLabel = whileNode.getContinueLabel();
        final Label   loopLabel  = new Label();

        // A while loop enters at its test via continueLabel; a do-while falls into the body first,
        // so its body runs at least once.
        if (!(whileNode instanceof DoWhileNode)) {
            method.jump(GOTO, continueLabel);
        }

        method.label(loopLabel);
        body.accept(this);

        method.label(continueLabel);

        // Jumps back to the body while the test holds; otherwise falls to the break label.
        new BranchOptimizer().execute(test, loopLabel, true);

        method.label(breakLabel);

        // A loop flagged terminal ends the function with return undefined.
        if (whileNode.isTerminal()) {
            method.loadUndefined(Type.OBJECT);
            method.returnObject();
        }

        return null;
    }

    /**
     * Replaces the current scope with the one the runtime closeWith returns for it; used on normal
     * and exceptional with exits and by break or continue leaving with blocks.
     */
    private void closeWith() {
        method.loadScope();
        method.invokeStatic(CompilerConstants.runtimeRuntime, "closeWith", CompilerConstants.closeWithSignature);
        method.storeScope();
    }

    /**
     * The body runs with the scope replaced by what openWith returns for the object; a normal exit
     * closes it and jumps to exitLabel, while an exception raised between tryLabel and endLabel
     * reaches the handler, which closes the scope and rethrows.
     */
    @Override
    public Node visit(final WithNode withNode, final boolean onset) {
        if (onset && withNode.testResolved()) {
            return null;
        }

        final Node expression = withNode.getExpression();
        final Node body = withNode.getBody();

        final Label tryLabel = new Label();
        final Label endLabel = new Label();
        final Label catchLabel = new Label();
        final Label exitLabel = new Label();

        method.label(tryLabel);

        method.loadScope();

        load(expression);
        method.convert(Type.OBJECT);
        method.invokeStatic(CompilerConstants.runtimeRuntime, "openWith", CompilerConstants.openWithSignature);
        method.storeScope();

        body.accept(this);

        // A terminal body does not reach its end, so no close or jump is emitted after it.
        if (!body.isTerminal()) {
            closeWith();
            method.jump(GOTO, exitLabel);
        }

        method.label(endLabel);
        method.catchLabel(catchLabel);

        // If an exception is thrown in body... we need to pop the scope before searching for catch.
        closeWith();
        method.throwException();
        method.label(exitLabel);

        // The handler type is null here, unlike the Throwable type used for try statements.
        method.tryCatch(tryLabel, endLabel, catchLabel, null);

        return null;
    }

    /**
     * Unary plus on a number adds 0.0 to the loaded value and stores the sum.
     */
    @Override
    public Node visitADD(final UnaryNode unaryNode, final boolean onset) {
        if (unaryNode.testResolved()) {
            return null;
        }

        final Node rhs = unaryNode.rhs();

        assert rhs.isNumber();

        load(rhs);
        if (rhs.isNumber()) {
            method.load(0.0);
            method.add();
        }

        method.store(unaryNode.getSymbol());

        return null;
    }

    /**
     * ~x is computed on the int form as x xor -1; ~5 gives 5 ^ -1 = -6.
     */
    @Override
    public Node visitBIT_NOT(final UnaryNode unaryNode, final boolean onset) {
        if (unaryNode.testResolved()) {
            return null;
        }

        final Node rhs = unaryNode.rhs();

        load(rhs);
        method.convert(Type.INT);
        method.load(-1);
        method.xor();

        method.store(unaryNode.getSymbol());
        return null;
    }

    @Override
    public Node visitCONVERT(final UnaryNode unaryNode, final boolean onset) {
        if (onset && unaryNode.testResolved()) {
            return null;
        }

        final Node   rhs = unaryNode.rhs();

        // Boxing a number or boolean literal loads the constant directly; booleans reuse
        // Boolean.TRUE or Boolean.FALSE.
        if (unaryNode.isObject() && rhs instanceof LiteralNode) {
            final LiteralNode<?> literalNode = (LiteralNode<?>)rhs;
            final Object value = literalNode.getValue();
            if (value instanceof Number) {
                if (value instanceof Integer) {
                    method.load(((Integer)value).intValue());
                } else if (value instanceof Long) {
                    method.load(((Long)value).longValue());
                } else if (value instanceof Double) {
                    method.load(((Double)value).doubleValue());
                } else {
                    assert false;
                }
                method.convert(Type.OBJECT);
            } else if (value instanceof Boolean) {
                final Boolean bool = (Boolean)value;
                method.getStatic(CompilerConstants.javaBoolean,
                        bool.booleanValue() ? "TRUE" : "FALSE",
                        CompilerConstants.BooleanDesc);
            } else {
                load(rhs);
                method.convert(unaryNode.getSymbol().getType());
            }
        } else {
            // Any other conversion loads the operand and converts it to the node's type.
            load(rhs);
            method.convert(unaryNode.getSymbol().getType());
        }

        method.store(unaryNode.getSymbol());

        return null;
    }

    /**
     * Emits ++ and -- on any target through Store, with the step and arithmetic in the node's int
     * or number type.
     */
    @Override
    public Node visitDECINC(final UnaryNode unaryNode, final boolean onset) {
        if (unaryNode.testResolved()) {
            return null;
        }

        final Node   rhs          = unaryNode.rhs();
        final Type   type         = unaryNode.getSymbol().getType();

        final TokenType tt         = unaryNode.tokenType();
        final boolean isPostfix   = tt == TokenType.DECPOSTFIX || tt == TokenType.INCPOSTFIX;
        final boolean isIncrement = tt == TokenType.INCPREFIX  || tt == TokenType.INCPOSTFIX;
        final boolean isInteger   = Type.isIntegerType(type);

        assert Type.isNumberType(type) || Type.isIntegerType(type);

        // Prefix adds the step in evaluate, so the stored and kept values are both the new one:
        // ++x with x = 4 gives 5 for both. Postfix keeps the old value in storeNonDiscard and adds
        // afterwards: x++ with x = 4 yields 4 and stores 5.
        new Store<UnaryNode>(unaryNode, rhs) {
            @Override
            protected void evaluate() {
                load(rhs);
                method.convert(type);
                if (!isPostfix) {
                    if (isInteger) {
                        // The step matches the type: int 1 or -1, otherwise double 1.0 or -1.0.
                        method.load(isIncrement ? 1 : -1);
                    } else {
                        method.load(isIncrement ? 1.0 : -1.0);
                    }
                    method.add();
                }
            }

            @Override
            protected void storeNonDiscard() {
                super.storeNonDiscard();

                if (isPostfix) {
                    if (isInteger) {
                        method.load(isIncrement ? 1 : -1);
                    } else {
                        method.load(isIncrement ? 1.0 : -1.0);
                    }
                    method.add();
                }
            }
        }.store();

        return null;
    }

    /**
     * Evaluates the operand for its effects and pops its value only when the operand is marked for
     * discarding.
     */
    @Override
    public Node visitDISCARD(final UnaryNode unaryNode, final boolean onset) {
        if (unaryNode.testResolved()) {
            return null;
        }

        final Node rhs = unaryNode.rhs();

        load(rhs);

        if (rhs.shouldDiscard()) {
            method.popStack();
        }

        return null;
    }

    /**
     * new wraps a call node; the callee supplies the name given to the dynamic new, and a builtin
     * callee gets a guarded fast path first.
     */
    @Override
    public Node visitNEW(final UnaryNode unaryNode, final boolean onset) {
        if (unaryNode.testResolved()) {
            return null;
        }

        final CallNode callNode = (CallNode)unaryNode.rhs();
        String name = "anonymous";
        final Node function = callNode.getFunction();
        final List<Node> args  = callNode.getArgs();

        Label exit = null;

        if (callNode.isBuiltin()) {
            exit = new Label();
            final Label skip = new Label();
            builtinNew(unaryNode, callNode, skip);
            method.jump(GOTO, exit);
            method.label(skip);
        }

        // Only a plain identifier callee counts as a scope new and gets the scope call-site bit.
        final boolean scopeNew = function instanceof IdentNode;

        if (scopeNew) {
            final IdentNode identNode = (IdentNode)function;
            name = identNode.getName();
        } else if (function instanceof AccessNode) {
            final AccessNode accessNode = (AccessNode)function;
            final IdentNode property   = accessNode.getProperty();
            name = property.getName();
        } else if (function instanceof ReferenceNode) {
            final ReferenceNode referenceNode = (ReferenceNode)function;
            name = referenceNode.getSymbol().getName();
        }

        load(function);
        method.convert(Type.OBJECT);

        if (callNode.isBuiltin()) {
            loadArgsAsObjects(args);
        } else {
            loadArgs(args);
        }

        int flags = getCallSiteFlags();

        if (scopeNew) {
            flags |= 1;
        }

        method.dynamicNew(name, args.size(), flags);
        // The fast path and the dynamic new store into the same symbol, so exit sees one result
        // either way.
        method.store(unaryNode.getSymbol());

        if (exit != null) {
            method.label(exit);
        }

        return null;
    }


    /**
     * !x goes boolean to int and xors with 1: true becomes 1 then 0, false 0 then 1, then back to
     * boolean.
     */
    @Override
    public Node visitNOT(final UnaryNode unaryNode, final boolean onset) {
        if (unaryNode.testResolved()) {
            return null;
        }

        final Node rhs = unaryNode.rhs();

        load(rhs);
        method.convert(Type.BOOLEAN);
        method.convert(Type.INT);
        method.load(1);
        method.xor();
        method.convert(Type.BOOLEAN);

        method.store(unaryNode.getSymbol());

        return null;
    }

    /**
     * Negates a number or integer operand and stores it.
     */
    @Override
    public Node visitSUB(final UnaryNode unaryNode, final boolean onset) {
        if (unaryNode.testResolved()) {
            return null;
        }

        final Node rhs = unaryNode.rhs();

        load(rhs);
        assert rhs.isNumber() || rhs.isInteger();
        method.neg();
        method.store(unaryNode.getSymbol());

        return null;
    }

    @Override
    public Node visitADD(final BinaryNode binaryNode, final boolean onset) {
        if (binaryNode.testResolved()) {
            return null;
        }

        final Node   lhs        = binaryNode.lhs();
        final Node   rhs        = binaryNode.rhs();
        final Type   type       = binaryNode.getSymbol().getType();

        // Numeric addition requires both operands already in the result type.
        if (Type.isNumericType(type)) {
            assert lhs.getSymbol().getType().equals(rhs.getSymbol().getType()) && lhs.getSymbol().getType().equals(type);
            load(lhs);
            load(rhs);
            method.add();
        } else if (lhs instanceof BinaryNode && lhs.isTokenType(TokenType.ADD) && lhs.isObject()) { //left associative recursive opt
            // The builder is created and initialized, recurseAppend appends every leaf of the
            // chain, and toString yields the result; a + b + c builds one builder instead of two
            // concat calls.
            method.newObject(CompilerConstants.javaStringBuilder);
            method.dup();
            method.invokeSpecial(CompilerConstants.javaStringBuilder, "<init>", CompilerConstants.stringBuilderConstructorSignature);
            recurseAppend(binaryNode);
            method.invokeVirtual(CompilerConstants.javaObject, "toString", CompilerConstants.objectToStringSignature);
        } else {
            // A single string addition concatenates the two string forms.
            loadString(lhs);
            loadString(rhs);

            method.invokeVirtual(CompilerConstants.javaString, "concat", CompilerConstants.concatSignature);
        }

        method.store(binaryNode.getSymbol());

        return null;
    }

    /**
     * a && b and a || b yield one operand value, not a boolean: the left value is boxed,
     * duplicated and tested, and when it decides, such as a falsy left of &&, the copy left on the
     * stack is the result. Otherwise it is popped and the right value replaces it, so both paths
     * reach skip with one object.
     */
    private Node visitAND_OR(final BinaryNode binaryNode) {
        if (binaryNode.testResolved()) {
            return null;
        }

        final Node lhs = binaryNode.lhs();
        final Node rhs = binaryNode.rhs();

        final Label skip = new Label();

        load(lhs);
        method.convert(Type.OBJECT);
        method.dup();
        method.convert(Type.BOOLEAN);
        //if or, jump if true, if and skip if false
        method.jump(binaryNode.tokenType() == TokenType.AND ? IFEQ : IFNE, skip); //lhs is still on stack for consumer
        method.popStack();

        load(rhs);
        method.convert(Type.OBJECT);
        method.label(skip);
        method.store(binaryNode.getSymbol());

        return null;
    }


    @Override
    public Node visitAND(final BinaryNode binaryNode, final boolean onset) {
        return visitAND_OR(binaryNode);
    }

    /**
     * Plain assignment writes the right value into the left target through Store, which also keeps
     * the value when the assignment's own value is used.
     */
    @Override
    public Node visitASSIGN(final BinaryNode binaryNode, final boolean onset) {
        if (binaryNode.testResolved()) {
            return null;
        }

        final Node   lhs        = binaryNode.lhs();
        final Node   rhs        = binaryNode.rhs();

        assert lhs.getSymbol().getType().isEquivalentTo(rhs.getSymbol().getType()) : "assign should have unified converted types " + lhs.getSymbol().getType() + " != " + rhs.getSymbol().getType() + '\n' + new ASTWriter(binaryNode);

        new Store<BinaryNode>(binaryNode, lhs) {
            @Override
            protected void evaluate() {
                load(rhs);
            }
        }.store();

        return null;
    }

    /**
     * Compound assignment: the target is read, both sides are converted to the operation type,
     * combined by op, and the result converted to the node's type before Store writes it back.
     * Bitwise and shift forms use int, so x |= 2.5 for a number x computes int(x) | 2 and converts
     * back.
     */
    private abstract class AssignOp extends Store<BinaryNode> {
        private final Type opType;

        AssignOp(final BinaryNode node) {
            this(node.getSymbol().getType(), node);
        }

        AssignOp(final Type opType, final BinaryNode node) {
            super(node, node.lhs());
            this.opType = opType;
        }

        @Override
        public void store() {
            // A resolved node emits nothing, matching the visitors' own checks.
            if (assignNode.testResolved()) {
                return;
            }
            super.store();
        }

        protected abstract void op();

        @Override
        protected void evaluate() {
            // The target is loaded again for reading, after prologue has already pushed its
            // receiver for the write.
            load(assignNode.lhs());
            method.convert(opType);

            load(assignNode.rhs());
            method.convert(opType);
            op();
            method.convert(assignNode.getSymbol().getType());
        }
    }

    @Override
    public Node visitASSIGN_ADD(final BinaryNode binaryNode, final boolean onset) {
        new AssignOp(binaryNode) {
            @Override
            protected void op() {
                method.add();
            }
        }.store();
        return null;
    }

    /**
     * Bitwise and shift compound forms pass Type.INT, so both sides are truncated to int before
     * the operation.
     */
    @Override
    public Node visitASSIGN_BIT_AND(final BinaryNode binaryNode, final boolean onset) {
        new AssignOp(Type.INT, binaryNode) {
            @Override
            protected void op() {
                method.and();
            }
        }.store();
        return null;
    }

    @Override
    public Node visitASSIGN_BIT_OR(final BinaryNode binaryNode, final boolean onset) {
         new AssignOp(Type.INT, binaryNode) {
            @Override
            protected void op() {
                method.or();
            }
        }.store();
        return null;
    }

    @Override
    public Node visitASSIGN_BIT_XOR(final BinaryNode binaryNode, final boolean onset) {
        new AssignOp(Type.INT, binaryNode) {
            @Override
            protected void op() {
                method.xor();
            }
         }.store();
         return null;
    }

    @Override
    public Node visitASSIGN_DIV(final BinaryNode binaryNode, final boolean onset) {
        new AssignOp(binaryNode) {
            @Override
            protected void op() {
                method.div();
            }
         }.store();
         return null;
    }

    @Override
    public Node visitASSIGN_MOD(final BinaryNode binaryNode, final boolean onset) {
        new AssignOp(binaryNode) {
            @Override
            protected void op() {
                method.rem();
            }
         }.store();
         return null;
    }

    @Override
    public Node visitASSIGN_MUL(final BinaryNode binaryNode, final boolean onset) {
        new AssignOp(binaryNode) {
            @Override
            protected void op() {
                method.mul();
            }
         }.store();
         return null;
    }

    @Override
    public Node visitASSIGN_SAR(final BinaryNode binaryNode, final boolean onset) {
        new AssignOp(Type.INT, binaryNode) {
             @Override
             protected void op() {
                 method.sar();
             }
         }.store();
         return null;
    }

    @Override
    public Node visitASSIGN_SHL(final BinaryNode binaryNode, final boolean onset) {
        new AssignOp(Type.INT, binaryNode) {
             @Override
             protected void op() {
                 method.shl();
             }
         }.store();
         return null;
    }

    @Override
    public Node visitASSIGN_SHR(final BinaryNode binaryNode, final boolean onset) {
        new AssignOp(Type.INT, binaryNode) {
            @Override
            protected void op() {
                method.shr();
            }
        }.store();

        return null;
    }

    @Override
    public Node visitASSIGN_SUB(final BinaryNode binaryNode, final boolean onset) {
        new AssignOp(binaryNode) {
            @Override
            protected void op() {
                method.sub();
            }
        }.store();

        return null;
    }

    /**
     * Loads both operands in order, applies op and stores into the node's symbol; no conversion is
     * emitted, so operands must already be in the operation's type.
     */
    private abstract class BinaryArith {
        protected abstract void op();

        protected void evaluate(final BinaryNode node) {
            if (node.testResolved()) {
                return;
            }

            load(node.lhs());
            load(node.rhs());
            op();
            method.store(node.getSymbol());
        }
    }

    @Override
    public Node visitBIT_AND(final BinaryNode binaryNode, final boolean onset) {
        new BinaryArith() {
            @Override
            protected void op() {
                method.and();
            }
        }.evaluate(binaryNode);
        return null;
    }

    @Override
    public Node visitBIT_OR(final BinaryNode binaryNode, final boolean onset) {
        new BinaryArith() {
            @Override
            protected void op() {
                method.or();
            }
        }.evaluate(binaryNode);
        return null;
    }

    @Override
    public Node visitBIT_XOR(final BinaryNode binaryNode, final boolean onset) {
        new BinaryArith() {
            @Override
            protected void op() {
                method.xor();
            }
        }.evaluate(binaryNode);
        return null;
    }

    /**
     * Both sides are evaluated left to right before the node's symbol is stored.
     */
    private Node visitComma(final BinaryNode binaryNode) {
        if (binaryNode.testResolved()) {
            return null;
        }

        final Node lhs = binaryNode.lhs();
        final Node rhs = binaryNode.rhs();

        load(lhs);
        load(rhs);
        method.store(binaryNode.getSymbol());

        return null;
    }

    @Override
    public Node visitCOMMARIGHT(final BinaryNode binaryNode, final boolean onset) {
        return visitComma(binaryNode);
    }

    @Override
    public Node visitCOMMALEFT(final BinaryNode binaryNode, final boolean onset) {
        return visitComma(binaryNode);
    }

    @Override
    public Node visitDIV(final BinaryNode binaryNode, final boolean onset) {
        new BinaryArith() {
            @Override
            protected void op() {
                method.div();
            }
        }.evaluate(binaryNode);
        return null;
    }

    /**
     * Computes equality as 0 or 1 without branches. Doubles: cmp(true) gives -1, 0 or 1, with 1
     * for NaN, and & 1 leaves 0 only when equal. Ints and booleans: the xor is 0 only when equal.
     */
    @Override
    public Node visitEQ(final BinaryNode binaryNode, final boolean onset) {
        if (binaryNode.testResolved()) {
            return null;
        }

        final Symbol symbol = binaryNode.getSymbol();
        final Node   lhs    = binaryNode.lhs();
        final Node   rhs    = binaryNode.rhs();

        assert rhs.isBoolean() && lhs.isBoolean() || rhs.isInteger() && lhs.isInteger() || rhs.isNumber() && lhs.isNumber();

        load(lhs);
        load(rhs);

        if (lhs.isNumber()) {
            method.cmp(true);
            method.load(1);
            method.and();
        } else if (lhs.isNumeric() || lhs.isBoolean()) {
            // For 5 and 3 the xor is 6, 6 | -6 is negative, and the shift by 31 yields 1; for
            // equal operands everything stays 0.
            method.xor();
            // (x | -x) >>> 31 maps any nonzero xor to 1 and zero to 0
            method.dup();
            method.neg();
            method.or();
            method.load(31);
            method.shr();
        } else {
            assert false : "non number eq is unimplemented";
        }

        // Flipping with ^ 1 turns the not-equal bit into the equality result.
        method.load(1);
        method.xor();

        method.convert(symbol.getType());
        method.store(symbol);

        return null;
    }

    /**
     * Shares EQ's code, where both operands are asserted to be of one primitive kind.
     */
    @Override
    public Node visitEQ_STRICT(final BinaryNode binaryNode, final boolean onset) {
        return visitEQ(binaryNode, onset);
    }

    /**
     * Leaves a value whose sign orders the operands: a double compare's -1, 0 or 1, or a - b for
     * other types. DCMPG makes NaN compare as 1 and DCMPL as -1, so each caller picks the one that
     * turns NaN into false.
     */
    private void loadCmpOperands(final BinaryNode binaryNode, final int dcmp) {
        final Node lhs = binaryNode.lhs();
        final Node rhs = binaryNode.rhs();

        load(lhs);
        load(rhs);

        if (lhs.isNumber()) {
            method.cmp(dcmp == DCMPG);
        } else {
            method.sub();
        }
    }

    @Override
    public Node visitGE(final BinaryNode binaryNode, final boolean onset) {
        if (binaryNode.testResolved()) {
            return null;
        }

        final Symbol symbol = binaryNode.getSymbol();

        // A set sign bit means lhs < rhs; >>> 31 gives 1, then ^ 1 gives GE. For 3 >= 5, 3 - 5 =
        // -2 gives 1, then 0. NaN under DCMPL gives -1, so false.
        loadCmpOperands(binaryNode, DCMPL);

        method.load(31);
        method.shr();
        method.load(1);
        method.xor();
        method.convert(symbol.getType());
        method.store(symbol);

        return null;
    }

    @Override
    public Node visitGT(final BinaryNode binaryNode, final boolean onset) {
        if (binaryNode.testResolved()) {
            return null;
        }

        final Symbol symbol = binaryNode.getSymbol();

        loadCmpOperands(binaryNode, DCMPL);

        // Negation makes lhs > rhs negative: 5 > 3 gives 2, then -2, then 1. Equal gives 0; NaN
        // under DCMPL gives -1, then 1, then 0.
        method.neg();
        method.load(31);
        method.shr();
        method.convert(symbol.getType());
        method.store(symbol);

        return null;
    }

    @Override
    public Node visitLE(final BinaryNode binaryNode, final boolean onset) {
        if (binaryNode.testResolved()) {
            return null;
        }

        final Symbol symbol = binaryNode.getSymbol();

        loadCmpOperands(binaryNode, DCMPG);

        // LE is the negation of GT: -(cmp) >>> 31 is 1 exactly when lhs > rhs, then flipped. NaN
        // under DCMPG gives 1, -1, 1, flipped to 0.
        method.neg();
        method.load(31);
        method.shr();
        method.load(1);
        method.xor();
        method.convert(symbol.getType());
        method.store(symbol);

        return null;
    }

    @Override
    public Node visitLT(final BinaryNode binaryNode, final boolean onset) {
        if (binaryNode.testResolved()) {
            return null;
        }

        final Symbol symbol = binaryNode.getSymbol();

        loadCmpOperands(binaryNode, DCMPG);

        // Just the sign bit: -1 gives 1, while 0 and 1 give 0; NaN under DCMPG gives 1, so false.
        method.load(31);
        method.shr();
        method.convert(symbol.getType());
        method.store(symbol);

        return null;
    }

    @Override
    public Node visitMOD(final BinaryNode binaryNode, final boolean onset) {
        new BinaryArith() {
            @Override
            protected void op() {
                method.rem();
            }
        }.evaluate(binaryNode);
        return null;
    }

    @Override
    public Node visitMUL(final BinaryNode binaryNode, final boolean onset) {
        new BinaryArith() {
            @Override
            protected void op() {
                method.mul();
            }
        }.evaluate(binaryNode);
        return null;
    }

    /**
     * Doubles yield cmp & 1, which is 1 when unequal or NaN; ints and booleans yield the raw xor
     * of the operands, converted to the node's type.
     */
    @Override
    public Node visitNE(final BinaryNode binaryNode, final boolean onset) {
        if (binaryNode.testResolved()) {
            return null;
        }

        final Symbol symbol = binaryNode.getSymbol();
        final Node   lhs    = binaryNode.lhs();
        final Node   rhs    = binaryNode.rhs();

        load(lhs);
        load(rhs);

        if (lhs.isNumber()) {
            method.cmp(true);
            method.load(1);
            method.and();
        } else if (lhs.isNumeric() || lhs.isBoolean()) {
            method.xor();
        } else {
            assert false : "non number eq is unimplemented";
        }

        method.convert(symbol.getType());
        method.store(symbol);

        return null;
    }

    @Override
    public Node visitNE_STRICT(final BinaryNode binaryNode, final boolean onset) {
        // Shares NE's code for strict inequality.
        return visitNE(binaryNode, onset);
    }

    @Override
    public Node visitOR(final BinaryNode binaryNode, final boolean onset) {
        return visitAND_OR(binaryNode);
    }

    @Override
    public Node visitSAR(final BinaryNode binaryNode, final boolean onset) {
        new BinaryArith() {
            @Override
            protected void op() {
                method.sar();
            }
        }.evaluate(binaryNode);
        return null;
    }

    @Override
    public Node visitSHL(final BinaryNode binaryNode, final boolean onset) {
        new BinaryArith() {
            @Override
            protected void op() {
                method.shl();
            }
        }.evaluate(binaryNode);
        return null;
    }

    /**
     * Unsigned shift of a uint32 value by an int count.
     */
    @Override
    public Node visitSHR(final BinaryNode binaryNode, final boolean onset) {
        if (binaryNode.testResolved()) {
            return null;
        }

        final Node lhs = binaryNode.lhs();
        final Node rhs = binaryNode.rhs();
        assert lhs.getSymbol().getType() == Type.UINT32;
        assert rhs.getSymbol().getType() == Type.INT;

        load(lhs);
        load(rhs);

        if (!rhs.isConstant()) {//mask the shift count
            // A count of 33 is masked to 1; constant counts are not masked here.
            method.load(31);
            method.and();
        }

        method.shr();
        method.store(binaryNode.getSymbol());

        return null;
    }

    @Override
    public Node visitSUB(final BinaryNode binaryNode, final boolean onset) {
        new BinaryArith() {
            @Override
            protected void op() {
                method.sub();
            }
        }.evaluate(binaryNode);
        return null;
    }

    /**
     * The boolean test picks which branch's value reaches exitLabel, where it is stored into the
     * node's symbol.
     */
    @Override
    public Node visitTernary(final TernaryNode ternaryNode, final boolean onset) {
        if (ternaryNode.testResolved()) {
            return null;
        }

        final Node lhs = ternaryNode.lhs();
        final Node rhs = ternaryNode.rhs();
        final Node third = ternaryNode.third();

        final Symbol symbol = ternaryNode.getSymbol();
        final Label falseLabel = new Label();
        final Label exitLabel = new Label();

        load(lhs);
        assert Type.isBooleanType(lhs.getSymbol().getType()) : "lhs in ternary must be boolean";
        method.jump(IFEQ, falseLabel);
        load(rhs);
        method.jump(GOTO, exitLabel);
        method.label(falseLabel);
        load(third);
        method.label(exitLabel);
        method.store(symbol);

        return null;
    }

    /**
     * Line of the node's start position in its own source.
     */
    private static int getLineNum(final Node node) {
        final int pos = node.position();
        return node.getSource().getLine(pos);
    }

    /**
     * Dotted script class name plus the current function's name: pkg/Script and f give
     * pkg.Script.f.
     */
    private String fullMethodName() {
        return compiler.getScriptClassName().replace('/', '.') + "." + getCurrentFunctionNode().getName();
    }

    /**
     * Compiles a condition straight into jumps: execute jumps to the label when the condition's
     * truth equals state and falls through otherwise, with no boolean stored.
     */
    private class BranchOptimizer {

        void execute(final Node node, final Label label, final boolean state) {
            branchOptimizer(node, label, state);
        }

        /*
         * Optimize expressions that can be below evaluated with a C like
         * Jump-If-True (jumpTrue) or Jump-If-False (jumpFalse) - i.e. JVM IFNE
         * or IFEQ. Currently we never need to generate a value for the
         * conditional - we just need to jump to a label.
         */

        private void branchOptimizer(final UnaryNode unaryNode, final Label label, final boolean state) {
            final Node rhs = unaryNode.rhs();

            switch (unaryNode.tokenType()) {
            // !x just swaps the wanted truth value.
            case NOT:
                branchOptimizer(rhs, label, !state);
                return;
            // A conversion to boolean keeps the truth value, so its operand is tested directly.
            case CONVERT:
                if (unaryNode.isBoolean()) {
                    branchOptimizer(rhs, label, state);
                    return;
                }
                break;
            default:
                break;
            }

            // Any other unary node is evaluated to a value, converted to boolean and tested.
            load(unaryNode);
            method.convert(Type.BOOLEAN);
            method.jump(state ? IFNE : IFEQ, label);
        }

        private void branchOptimizer(final BinaryNode binaryNode, final Label label, final boolean state) {
            final Node lhs = binaryNode.lhs();
            final Node rhs = binaryNode.rhs();

            switch (binaryNode.tokenType()) {
            // Jump when a && b: a false skips past, b true jumps. Jump when not: either one false
            // jumps.
            case AND:
                if (state) {
                    final Label skip = new Label();
                    branchOptimizer(lhs, skip, false);
                    branchOptimizer(rhs, label, true);
                    method.label(skip);
                } else {
                    branchOptimizer(lhs, label, false);
                    branchOptimizer(rhs, label, false);
                }
                return;
            // Jump when a || b: either one true jumps. Jump when not: a true skips past, b false
            // jumps.
            case OR:
                if (state) {
                    branchOptimizer(lhs, label, true);
                    branchOptimizer(rhs, label, true);
                } else {
                    final Label skip = new Label();
                    branchOptimizer(lhs, skip, true);
                    branchOptimizer(rhs, label, false);
                    method.label(skip);
                }
                return;

            // Comparisons jump on the two loaded operands; for state false the opposite condition
            // is used, e.g. GE becomes LT, so no result value is built.
            case EQ:
            case EQ_STRICT:
                assert rhs.getSymbol().getType().isEquivalentTo(lhs.getSymbol().getType());
                load(lhs);
                load(rhs);
                method.conditionalJump(state ? MethodGenerator.Condition.EQ : MethodGenerator.Condition.NE, true, label);
                return;
            case NE:
            case NE_STRICT:
                assert rhs.getSymbol().getType().isEquivalentTo(lhs.getSymbol().getType());
                load(lhs);
                load(rhs);
                method.conditionalJump(state ? MethodGenerator.Condition.NE : MethodGenerator.Condition.EQ, true, label);
                return;
            case GE:
                assert rhs.getSymbol().getType().isEquivalentTo(lhs.getSymbol().getType());
                load(lhs);
                load(rhs);
                method.conditionalJump(state ? MethodGenerator.Condition.GE : MethodGenerator.Condition.LT, !state, label);
                return;
            case GT:
                assert rhs.getSymbol().getType().isEquivalentTo(lhs.getSymbol().getType());
                load(lhs);
                load(rhs);
                method.conditionalJump(state ? MethodGenerator.Condition.GT : MethodGenerator.Condition.LE, !state, label);
                return;
            case LE:
                assert rhs.getSymbol().getType().isEquivalentTo(lhs.getSymbol().getType());
                load(lhs);
                load(rhs);
                method.conditionalJump(state ? MethodGenerator.Condition.LE : MethodGenerator.Condition.GT, state, label);
                return;
            case LT:
                assert rhs.getSymbol().getType().isEquivalentTo(lhs.getSymbol().getType());
                load(lhs);
                load(rhs);
                method.conditionalJump(state ? MethodGenerator.Condition.LT : MethodGenerator.Condition.GE, state, label);
                return;
            // Other operators are evaluated to a value, converted to boolean and tested.
            default:
                load(binaryNode);
                method.convert(Type.BOOLEAN);
                method.jump(state ? IFNE : IFEQ, label);
                return;
            }
        }

        private void branchOptimizer(final Node node, final Label label, final boolean state) {
            // Ternaries and nodes that are neither binary nor unary are evaluated as values.
            if (!(node instanceof TernaryNode)) {
                if (node instanceof BinaryNode) {
                    branchOptimizer((BinaryNode)node, label, state);
                    return;
                } else if (node instanceof UnaryNode) {
                    branchOptimizer((UnaryNode)node, label, state);
                    return;
                }
            }

            load(node);
            method.convert(Type.BOOLEAN);
            method.jump(state ? IFNE : IFEQ, label);
        }
    }


    /**
     * Emits an assignment in four steps: prologue pushes what the write needs below the value and
     * counts its slots in depth; evaluate, from the subclass, pushes the new value;
     * storeNonDiscard keeps a copy when the assignment's own value is used; epilogue converts and
     * writes. The one-argument form targets the node itself and never keeps a copy.
     */
    private abstract class Store<T extends Node> {
        protected final T assignNode;
        private final Node target;
        /**
         * True when the node is its own target, which makes storeNonDiscard keep nothing.
         */
        private final boolean alwaysDiscard;
        /**
         * Slots pushed by prologue under the value, so a copy can be duplicated below them.
         */
        private int depth;
        /**
         * Temporary holding the kept value when it cannot be duplicated below the receiver;
         * reloaded after the write.
         */
        private Symbol quick;

        Store(final T assignNode, final Node target) {
            this.assignNode = assignNode;
            this.target     = target;
            this.alwaysDiscard = assignNode == target;
        }

        Store(final T assignNode) {
            this(assignNode, assignNode);
        }

        private void prologue() {
            final Symbol targetSymbol = target.getSymbol();

            if (target instanceof IdentNode) {
                if (targetSymbol.isScope()) {
                    // The scope object comes from the symbol of the current function's scope node.
                    method.load(getCurrentFunctionNode().getScopeNode().getSymbol());
                    depth++;
                }
            } else if (target instanceof BaseNode) {
                final BaseNode baseNode = (BaseNode)target;
                final Node base        = baseNode.getBase();

                load(base);
                method.convert(Type.OBJECT);
                depth += Type.OBJECT.getSlots();

                if (target instanceof IndexNode) {
                    final IndexNode indexNode  = (IndexNode)target;
                    final Node index = indexNode.getIndex();

                    load(index);

                    // Numeric indexes stay primitive and add their own slot count to depth.
                    if (!index.isNumeric()) {
                        method.convert(Type.OBJECT); //box the non-numeric index
                    }

                    depth += index.getSymbol().getType().getSlots();
                }
            }
        }

        private Symbol quickSymbol(final Type type) {
            return quickSymbol(type, "$quick");
        }

        /**
         * Creates a temporary in the next slot past the current frame's slot count, named uniquely
         * from the prefix.
         */
        private Symbol quickSymbol(final Type type, final String prefix) {
            final String name   = compiler.uniqueName(prefix);
            final Symbol symbol = new Symbol(name, 17, null, null);

            symbol.setType(type);
            symbol.setSlot(getCurrentBlock().getFrame().getSlotCount());
            return symbol;
        }

        protected void storeNonDiscard() {
            // When nothing is kept, the discard mark is reset on the node.
            if (assignNode.shouldDiscard() || alwaysDiscard) {
                assignNode.setDiscard(false);
            } else {
                final Symbol symbol = assignNode.getSymbol();
                // A node with its own slot gets the value copied there, where load() reads it
                // later.
                if (symbol.hasSlot()) {
                    method.dup();
                    method.store(symbol);
                } else if (!method.dup(depth)) {
                    // keep the value in a temporary when it cannot be duplicated below the target
                    method.dup();
                    // The copy goes to a fresh temporary that store() loads again after the write.
                    quick = quickSymbol(symbol.getType());
                    method.store(quick);
                }
            }
        }

        private void epilogue() {
            final Symbol targetSymbol = target.getSymbol();

            // Every write path first converts the value to the target's type.
            method.convert(targetSymbol.getType());

            if (target instanceof IdentNode) {
                final IdentNode identNode = (IdentNode)target;
                if (target.getSymbol().isScope()) {
                    method.dynamicSet(identNode.getName(), 1 | getCallSiteFlags());
                } else {
                    assert targetSymbol != null;
                    //we already know the value is converted to the correct target symbol type
                    method.store(targetSymbol);
                }
            } else if (target instanceof BaseNode) {
                if (target instanceof IndexNode) {
                    method.dynamicSetIndex(getCallSiteFlags());
                } else {
                    final AccessNode  accessNode = (AccessNode)target;
                    final IdentNode property   = accessNode.getProperty();

                    method.dynamicSet(property.getName(), getCallSiteFlags());
                }
            }
        }

        protected abstract void evaluate();

        /**
         * The receiver must sit below the value before evaluate runs, and the temporary is
         * reloaded only after epilogue consumed the rest, so it ends up as the expression's value.
         */
        void store() {
            prologue();
            evaluate();
            storeNonDiscard();
            epilogue();
            if (quick != null) {
                method.load(quick);
            }
        }
    }

    /**
     * Adds instantiation to the key analysis: after the class name and map exist, makeObject emits
     * new, the map, the constructor call and a putField per key with a symbol. In varargs mode
     * parameter keys use the three-argument encodeKey and are counted, and a nonzero count selects
     * the constructor that also takes the arguments object.
     */
    private abstract class ObjectAnalyzer<T> extends FunctionObjectAnalyzer {

        final boolean isVarArg;

        final List<T> values;
        /**
         * Parameter keys counted by encodeKey in varargs mode; stays 0 otherwise.
         */
        protected int            paramCount;

        ObjectAnalyzer(final boolean isVarArg, final List<String> keys, final List<Symbol> symbols, final List<T> values) {
            super(keys, symbols);
            this.isVarArg = isVarArg;
            this.values = values;
        }

        @Override
        protected void analyze() {
            super.analyze();
            makeObject();
        }

        protected abstract void putField(final String field, final T value);

        private void makeObject() {
            String signature;

            method.newObject(className);
            method.dup();

            getObjectMap();

            // Any parameter count other than 0 uses the constructor that also receives the
            // arguments object.
            switch (paramCount) {
                default:
                    method.loadArguments();
                    signature = CompilerConstants.ScriptObjectArgumentsConstructorSignature;
                    break;
                case 0:
                    signature = CompilerConstants.ScriptObjectConstructorSignature;
                    break;
            }

            method.invokeSpecial(getClassName(), "<init>", signature);

            //initialize all params and assigned whatever is in "values"
            //paramCount is zero if not vararg
            final Iterator<Symbol> symbolIter = symbols.iterator();
            final Iterator<String> fieldIter  = fields.iterator();
            final Iterator<T> valueIter = values.iterator();

            // The three lists advance together; entries with null symbols, such as accessor-only
            // properties, get no field value.
            while (symbolIter.hasNext()) {
                final Symbol symbol = symbolIter.next();
                final String     field  = fieldIter.next();
                final T     value  = valueIter.next();
                if (symbol == null) {
                    continue;
                }
                putField(field, value);
            }
        }

        @Override
        protected void encodeKey(final StringBuilder builder, final String key, final Symbol symbol) {
            if (isVarArg && symbol.isParam()) {
                fields.add(Property.encodeKey(builder, key, 64));
                paramCount++;
            } else {
                super.encodeKey(builder, key, symbol);
            }
        }
    }



    /**
     * Turns parallel key and symbol lists into a class name that encodes each key, a fields list
     * aligned with the keys, and a static map field filled in the class initializer. analyze must
     * run before getObjectMap, and getClassName is null until then.
     */
    private class FunctionObjectAnalyzer {

        final List<String> keys;
        final List<Symbol> symbols;
        /**
         * Encoded field names in key order, with null for keys whose symbol is null.
         */
        final List<String> fields;

        protected String className;
        private String mapName;

        FunctionObjectAnalyzer(final List<String> keys, final List<Symbol> symbols) {
            this.keys = keys;
            this.symbols = symbols;
            this.fields = new ArrayList<>();
        }

        protected void analyze() {
            setup();
            makeMap();
        }

        protected void encodeKey(final StringBuilder builder, final String key, Symbol symbol) {
            fields.add(Property.encodeKey(builder, key));
        }

        private void setup() {
            final Iterator<Symbol> symbolIter = symbols.iterator();
            final Iterator<String> keyIter    = keys.iterator();

            final StringBuilder builder = new StringBuilder("com/oracle/nashorn/scripts/JO$");

            while (symbolIter.hasNext()) {
                final Symbol symbol = symbolIter.next();
                final String      key = keyIter.next();
                // A null symbol keeps fields aligned with keys by adding a null entry, and adds
                // nothing to the class name.
                if (symbol == null) {
                    fields.add(null);
                    continue;
                }
                // Each encoded key is preceded by a fixed separator character, so the same keys in
                // the same order always yield the same class name.
                builder.append('\u00ad');
                encodeKey(builder, key, symbol);
            }
            className = builder.toString();
        }

        private void makeMap() {
            // makeMap may run only once per analyzer.
            assert mapName == null : "Inconsistent ObjectAnalyzer state";

            // Without keys no static field is created, and getObjectMap then builds the map where
            // it is used.
            if (keys.isEmpty()) {
                return;
            }

            // The map lives in a private static field of the script class, created once in the
            // class initializer.
            mapName = compiler.uniqueName("$map");

            final ClassWriter      cw = compiler.getClassWriter();
            final FieldVisitor     fv = cw.visitField(ACC_PRIVATE | ACC_STATIC, mapName, CompilerConstants.mapDesc, null, null);
            fv.visitEnd();

            final MethodGenerator m = compiler.getClinitMethod();
            m.label(new Label());

            m.load(org.openjdk.org.objectweb.asm.Type.getObjectType(className));
            m.invokeStatic(CompilerConstants.runtimeMap, "newMap", CompilerConstants.newMapSignature);
            m.dup();

            m.dup();
            m.store(Type.OBJECT, 2);

            m.putStatic(compiler.getScriptClassName(), mapName, CompilerConstants.mapDesc);

            final Iterator<String> keyIter    = keys.iterator();
            final Iterator<Symbol> symbolIter = symbols.iterator();
            final Iterator<String> fieldIter  = fields.iterator();

            // Each key adds a property with argument 0 and handles to the class's G$ and S$
            // methods for its field; keys without a symbol pass null for both. Each newProperty
            // result stays on the stack as the next receiver, and popStack drops the last one.
            while (keyIter.hasNext()) {
                m.loadKey(keyIter.next());
                m.load(0);

                final String field = fieldIter.next();
                if (symbolIter.next() == null) {
                    m.loadNull();
                    m.dup();
                } else {
                    m.load(new Handle(H_INVOKEVIRTUAL, className, "G$" + field, CompilerConstants.getterVirtualSignature));
                    m.load(new Handle(H_INVOKEVIRTUAL, className, "S$" + field, CompilerConstants.setterVirtualSignature));
                }

                m.invokeVirtual(CompilerConstants.runtimeMap, "newProperty", CompilerConstants.mapNewPropertySignature);
            }

            m.popStack();
        }

        /**
         * Pushes the shape's map: the static field when makeMap created one, otherwise a map built
         * on the spot for the class.
         */
        protected void getObjectMap() {
            if (mapName != null) {
                method.getStatic(compiler.getScriptClassName(), mapName, CompilerConstants.mapDesc);
            } else {
                method.load(org.openjdk.org.objectweb.asm.Type.getObjectType(className));
                method.invokeStatic(CompilerConstants.runtimeMap, "newMap", CompilerConstants.newMapSignature);
            }
        }

        protected String getClassName() {
            return className;
        }
    }

}
