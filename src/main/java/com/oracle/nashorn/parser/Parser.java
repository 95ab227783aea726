/*
 * Parses script source into an IR tree rooted at a script function: parse first has the Lexer scan
 * the whole text into a token array, then walks it with next, which keeps the current token, its
 * type and the end of the last consumed one. Statement methods append nodes to whichever block is
 * current, swapping the block field around nested bodies and restoring it in finally. Jump
 * targets, pending labels, the try chain, try depth, with level and the last line are per
 * function: functionRest saves and resets them around each body. Break and continue are resolved
 * while parsing against a stack of targets. Expressions use recursive descent with precedence
 * climbing for binary operators, and the first ParserException ends the parse and is reported in
 * parse.
 */
package com.oracle.nashorn.parser;

import static com.oracle.nashorn.parser.TokenType.ASSIGN;
import static com.oracle.nashorn.parser.TokenType.CATCH;
import static com.oracle.nashorn.parser.TokenType.COLON;
import static com.oracle.nashorn.parser.TokenType.COMMARIGHT;
import static com.oracle.nashorn.parser.TokenType.DECPOSTFIX;
import static com.oracle.nashorn.parser.TokenType.DECPREFIX;
import static com.oracle.nashorn.parser.TokenType.ELSE;
import static com.oracle.nashorn.parser.TokenType.EOF;
import static com.oracle.nashorn.parser.TokenType.FINALLY;
import static com.oracle.nashorn.parser.TokenType.FUNCTION;
import static com.oracle.nashorn.parser.TokenType.IDENT;
import static com.oracle.nashorn.parser.TokenType.IF;
import static com.oracle.nashorn.parser.TokenType.IN;
import static com.oracle.nashorn.parser.TokenType.INCPOSTFIX;
import static com.oracle.nashorn.parser.TokenType.INCPREFIX;
import static com.oracle.nashorn.parser.TokenType.LBRACE;
import static com.oracle.nashorn.parser.TokenType.LBRACKET;
import static com.oracle.nashorn.parser.TokenType.LPAREN;
import static com.oracle.nashorn.parser.TokenType.NEW;
import static com.oracle.nashorn.parser.TokenType.PERIOD;
import static com.oracle.nashorn.parser.TokenType.RBRACE;
import static com.oracle.nashorn.parser.TokenType.RBRACKET;
import static com.oracle.nashorn.parser.TokenType.RPAREN;
import static com.oracle.nashorn.parser.TokenType.SEMICOLON;
import static com.oracle.nashorn.parser.TokenType.TERNARY;
import static com.oracle.nashorn.parser.TokenType.VAR;
import static com.oracle.nashorn.parser.TokenType.WHILE;

import com.oracle.nashorn.codegen.Namespace;
import com.oracle.nashorn.ir.AccessNode;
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
import com.oracle.nashorn.ir.ObjectNode;
import com.oracle.nashorn.ir.PropertyNode;
import com.oracle.nashorn.ir.ReferenceNode;
import com.oracle.nashorn.ir.ReturnNode;
import com.oracle.nashorn.ir.SwitchNode;
import com.oracle.nashorn.ir.TernaryNode;
import com.oracle.nashorn.ir.ThrowNode;
import com.oracle.nashorn.ir.TryNode;
import com.oracle.nashorn.ir.UnaryNode;
import com.oracle.nashorn.ir.VarNode;
import com.oracle.nashorn.ir.WhileNode;
import com.oracle.nashorn.ir.WithNode;
import com.oracle.nashorn.runtime.ErrorManager;
import com.oracle.nashorn.runtime.ScriptRuntime;
import com.oracle.nashorn.runtime.Source;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Recursive-descent parser: turns script source into the IR tree of a script function named
 * {@code runScript}. Nested functions are added to their parent function, with their declarations,
 * break/continue targets, try chains and {@code with} nesting recorded as the code generator
 * needs them. The first syntax error is reported to the {@link ErrorManager} and ends the parse.
 */
public class Parser {

    /** Name of the script function. */
    private static final String SCRIPT_NAME = "runScript";

    /**
     * Also used to print the text of an offending token in messages and to map offsets to line
     * numbers.
     */
    private final Source source;
    private final ErrorManager errors;

    /** Emit a LineNumberNode before each statement that starts a new line. */
    private final boolean debugLines;

    /** Accept future reserved words as identifiers. */
    private final boolean relaxKeywords;

    /** Accept function declarations without a name, as function expressions. */
    private final boolean anonFunctions;

    /**
     * Created in parse; lexify fills it with every token up front, so lookahead through peekType
     * needs no further scanning.
     */
    private Lexer lexer;
    /**
     * Starts at -1 so that the first next lands on token 0 without recording a previous token.
     */
    private int index;
    private long token;
    /**
     * Cached from the descriptor so the many type checks need not decode it again.
     */
    private TokenType type;
    /** End offset of the last consumed token. */
    private int lastFinish;
    /** Last consumed token. */
    private long lastToken;

    /** Function being parsed. */
    private FunctionNode function;
    /** Block statements are added to. */
    private Block block;
    /** Enclosing break/continue targets of the current function, innermost last. */
    private List<Target> targets = new ArrayList<>();
    /** Labels waiting for the statement they label. */
    private List<String> pendingLabels = new ArrayList<>();
    /** Innermost enclosing try of the current function, or null. */
    private TryNode tryChain;
    /** Number of enclosing try statements in the current function. */
    private int tryDepth;
    /** Number of enclosing with statements in the current function. */
    private int withLevel;
    /** Last line a LineNumberNode was made for. */
    private int lastLine;

    /** Function (method) names already given, for making them unique. */
    private final Namespace functionNames = new Namespace();

    /** A statement that break or continue can leave. */
    private static final class Target {
        /**
         * Where a jump goes: the loop, the switch, or for a labelled plain statement the block
         * holding it.
         */
        final Node node;
        /**
         * Only loops set it; continue may target nothing else.
         */
        final boolean isLoop;
        /**
         * Loops and switches set it; labelled blocks do not, so they are reached only through
         * their label.
         */
        final boolean isBreakable;
        /**
         * The labels pending when the target was pushed; a labelled break or continue matches on
         * these.
         */
        final List<String> labels;
        /**
         * Try depth when pushed: a jump from deeper carries the current try chain, a jump from the
         * same depth carries none.
         */
        final int tryDepth;
        /**
         * With level when pushed; the jump's level minus this one is the nesting count stored on
         * the jump node.
         */
        final int withLevel;

        Target(final Node node, final boolean isLoop, final boolean isBreakable, final List<String> labels, final int tryDepth, final int withLevel) {
            this.node        = node;
            this.isLoop      = isLoop;
            this.isBreakable = isBreakable;
            this.labels      = labels;
            this.tryDepth    = tryDepth;
            this.withLevel   = withLevel;
        }
    }

    /**
     * Constructor.
     * @param source        source to parse
     * @param errors        where syntax errors go
     * @param debugLines    emit LineNumberNodes (the debug.lines option)
     * @param relaxKeywords accept future reserved words as identifiers (the relax.keywords option)
     * @param anonFunctions accept function declarations without a name (the anon.functions option)
     */
    public Parser(final Source source, final ErrorManager errors, final boolean debugLines, final boolean relaxKeywords, final boolean anonFunctions) {
        this.source        = source;
        this.errors        = errors;
        this.debugLines    = debugLines;
        this.relaxKeywords = relaxKeywords;
        this.anonFunctions = anonFunctions;
    }

    /**
     * Parse the whole source as a script.
     * @return the script function named {@code runScript}, or null after a syntax error (reported)
     */
    public FunctionNode parse() {
        // One try around lexing and parsing, so the first ParserException from either ends the
        // parse.
        try {
            lexer = new Lexer(source);
            lexer.lexify();
            // With -1, the call to next loads token 0 and skips setting lastToken, since no token
            // has been consumed yet.
            index = -1;
            next();
            return script();
        } catch (final ParserException e) {
            // The exception carries the descriptor of the faulty token, which gives the error its
            // position.
            errors.error(e.getMessage(), source, e.getToken());
            return null;
        }
    }

    // ---- token stream

    private void next() {
        if (index >= 0) {
            // lastToken and lastFinish describe the token being left; nodes use lastFinish as
            // their end offset once their last token is consumed.
            lastToken  = token;
            lastFinish = Token.descPosition(token) + Token.descLength(token);
        }
        index++;
        // Lexer.getToken clamps the index to the last token, so moving past the end keeps yielding
        // EOF instead of overrunning.
        token = lexer.getToken(index);
        type  = Token.descType(token);
    }

    /**
     * Lookahead without consuming; beyond the end it yields EOF through the same clamping.
     * peekType(1) on an identifier tells a label from an expression by the colon.
     */
    private TokenType peekType(final int ahead) {
        return Token.descType(lexer.getToken(index + ahead));
    }

    private Object value() {
        return lexer.getValue(index);
    }

    /**
     * Set by the lexer when a line terminator, also one inside a block comment, came before the
     * current token; used for semicolon insertion and the same-line rules of return, throw, break,
     * continue and postfix operators.
     */
    private boolean newlineBefore() {
        return lexer.hasNewlineBefore(index);
    }

    private ParserException error(final String message) {
        return new ParserException(message, token);
    }

    private ParserException unexpected() {
        if (type == EOF) {
            return error("Unexpected end of input");
        }
        return error("Unexpected token " + source.getString(Token.descPosition(token), Token.descLength(token)));
    }

    /**
     * Consumes the token only if its type matches; otherwise fails showing the found token's text,
     * or end of input at EOF.
     */
    private void expect(final TokenType expected) {
        if (type != expected) {
            throw error("Expected " + expected + " but found " + (type == EOF ? "end of input" : source.getString(Token.descPosition(token), Token.descLength(token))));
        }
        next();
    }

    /** Automatic semicolon insertion. */
    private void endOfStatement() {
        // A statement ends at a semicolon, which is consumed, or without one before a closing
        // brace, at EOF, or after a newline; the brace and EOF are left for the caller. In 'a = 1'
        // newline 'b = 2' the first statement ends before b.
        if (type == SEMICOLON) {
            next();
        } else if (type != RBRACE && type != EOF && !newlineBefore()) {
            throw unexpected();
        }
    }

    /** True if the current token can serve as an identifier. */
    private boolean isIdentifier() {
        // Future reserved words pass only with relaxKeywords.
        return type == IDENT || type.getKind() == TokenKind.FUTURE && relaxKeywords;
    }

    private IdentNode identifier() {
        // Checked first so a future reserved word gets the reserved word message rather than the
        // generic one.
        if (type.getKind() == TokenKind.FUTURE && !relaxKeywords) {
            throw error("\"" + value() + "\" is a reserved word");
        }
        if (type != IDENT && !isIdentifier()) {
            throw error("Expected an identifier");
        }
        // Recast to IDENT so a relaxed reserved word yields an ordinary identifier; the value is
        // the name the lexer stored.
        final IdentNode ident = new IdentNode(source, Token.recast(token, IDENT), finishOf(token), (String)value());
        next();
        return ident;
    }

    /** A property name after '.' or in an object literal: any word, reserved or not. */
    private IdentNode propertyName() {
        // The lexer stores the name as value for keyword tokens as well, so 'a.if' is accepted;
        // string literals also carry a String and are excluded here, propertyKey handles them.
        if (!(value() instanceof String) || type == TokenType.STRING) {
            throw error("Expected a property name");
        }
        final IdentNode ident = new IdentNode(source, Token.recast(token, IDENT), finishOf(token), (String)value());
        next();
        return ident;
    }

    private static int finishOf(final long t) {
        return Token.descPosition(t) + Token.descLength(t);
    }

    // ---- functions

    private FunctionNode script() {
        // The script's name is registered first, so no nested function can get the same method
        // name.
        final long firstToken = token;
        final IdentNode ident = new IdentNode(source, firstToken, 0, SCRIPT_NAME);
        functionNames.uniqueName(SCRIPT_NAME);
        final FunctionNode script = new FunctionNode(source, firstToken, 0, null, ident, SCRIPT_NAME);
        script.setIsScript();
        script.setFirstToken(firstToken);
        // The script is both current function and current block, so top level statements and
        // declarations go into it.
        function = script;
        block    = script;

        // A stray closing brace at top level fails inside statement as an unexpected token.
        while (type != EOF) {
            statement();
        }

        // The lexer places EOF at the end of the text with length 0, so its position is the
        // script's end.
        script.setLastToken(token);
        script.setFinish(Token.descPosition(token));
        return script;
    }

    /** A method name for a function: its name made unique, with characters a method name cannot hold replaced. */
    private String uniqueFunctionName(final String name) {
        // An empty name becomes $anon before being made unique; characters not allowed in a Java
        // identifier become underscores, so the accessor name 'get x' gives get_x.
        final StringBuilder sb = new StringBuilder(name.isEmpty() ? "$anon" : name);
        for (int i = 0; i < sb.length(); i++) {
            if (!Character.isJavaIdentifierPart(sb.charAt(i))) {
                sb.setCharAt(i, '_');
            }
        }
        return functionNames.uniqueName(sb.toString());
    }

    /**
     * Parse a function after its {@code function} keyword (or after the name of an accessor).
     * @param startToken  first token of the function
     * @param ident       function name, null to read an optional one from the source
     * @param isStatement true for a declaration
     */
    private FunctionNode functionRest(final long startToken, final IdentNode name, final boolean isStatement) {
        IdentNode ident = name;
        if (ident == null) {
            // A future reserved word is passed to identifier even without relaxKeywords, so it
            // fails with the reserved word message.
            if (isIdentifier() || type.getKind() == TokenKind.FUTURE) {
                ident = identifier();
            } else if (isStatement) {
                throw error("Expected a function name");
            } else {
                // An anonymous expression gets an empty name spanning the function keyword.
                ident = new IdentNode(source, startToken, finishOf(startToken), "");
            }
        }

        // Taken before any state changes; the new function is added to it once its body is parsed.
        final FunctionNode parent = function;
        // The current block becomes the function's parent block; the unique method name is chosen
        // before the body, so nested functions get theirs after their parent.
        final FunctionNode fn = new FunctionNode(source, startToken, finishOf(startToken), block, ident, uniqueFunctionName(ident.getName()));
        fn.setFirstToken(startToken);
        if (isStatement) {
            fn.setIsStatement();
        }

        expect(LPAREN);
        final List<IdentNode> parameters = fn.getParameters();
        while (type != RPAREN) {
            // Each parameter goes through identifier, so reserved words fail unless relaxed.
            parameters.add(identifier());
            if (type != RPAREN) {
                expect(COMMARIGHT);
            }
        }
        // Consumes the closing parenthesis the loop stopped at.
        next();

        // the body is parsed with fresh per-function state
        final Block savedBlock = block;
        // Labels, targets, try chain, try depth and with level belong to one function, so a break
        // in a nested function cannot reach a loop outside it; the finally restores the outer
        // values however the body ends.
        final List<Target> savedTargets = targets;
        final List<String> savedLabels = pendingLabels;
        final TryNode savedTryChain = tryChain;
        final int savedTryDepth = tryDepth;
        final int savedWithLevel = withLevel;
        final int savedLine = lastLine;
        // The function is its own outermost block.
        function      = fn;
        block         = fn;
        targets       = new ArrayList<>();
        pendingLabels = new ArrayList<>();
        tryChain      = null;
        tryDepth      = 0;
        withLevel     = 0;
        lastLine      = 0;
        try {
            expect(LBRACE);
            while (type != RBRACE) {
                // End of input before the closing brace reports unexpected end of input.
                if (type == EOF) {
                    throw unexpected();
                }
                statement();
            }
            // The closing brace is the last token; after next, lastFinish is its end.
            fn.setLastToken(token);
            next();
        } finally {
            function      = parent;
            block         = savedBlock;
            targets       = savedTargets;
            pendingLabels = savedLabels;
            tryChain      = savedTryChain;
            tryDepth      = savedTryDepth;
            withLevel     = savedWithLevel;
            lastLine      = savedLine;
        }
        fn.setFinish(lastFinish);

        // Added only after the body, so the functions nested in the body are added to fn before fn
        // joins its parent.
        parent.addFunction(fn);

        // A declaration also gets a var node binding its name to a reference of the function; it
        // is kept on the function, not put in the block.
        if (isStatement) {
            final IdentNode varName = new IdentNode(ident);
            fn.setFunctionVarNode(new VarNode(source, ident.getToken(), lastFinish, varName, new ReferenceNode(source, startToken, lastFinish, fn)));
        }
        return fn;
    }

    /**
     * A named function expression, whose body sees its own name: parsed as a declaration in an
     * anonymous function that returns it and is called at once,
     * {@code (function () { function me() {...} return me; })()}.
     * @param startToken the {@code function} token
     */
    private Node namedFunctionExpression(final long startToken) {
        final FunctionNode parent = function;
        final Block savedBlock = block;
        final IdentNode anonymous = new IdentNode(source, startToken, finishOf(startToken), "");
        // The wrapper's parent block is the current block, and its method name is made from the
        // empty name.
        final FunctionNode wrapper = new FunctionNode(source, startToken, finishOf(startToken), block, anonymous, uniqueFunctionName(""));
        // The wrapper becomes the current function, so the named function is declared and added
        // inside it.
        function = wrapper;
        block    = wrapper;
        final FunctionNode fn;
        try {
            // Parsed as a declaration: a name is required, which primary has already seen, and the
            // function var node is made.
            fn = functionRest(startToken, null, true);
        } finally {
            function = parent;
            block    = savedBlock;
        }
        // The wrapper's only statement returns the inner function through a copy of its name.
        wrapper.addStatement(new ReturnNode(source, startToken, lastFinish, new IdentNode(fn.getIdent()), null));
        wrapper.setLastToken(fn.getLastToken());
        wrapper.setFinish(lastFinish);
        // The wrapper, not the inner function, becomes a child of the enclosing function.
        parent.addFunction(wrapper);
        // The result calls the wrapper with no arguments: in 'var f = function g() {}' the
        // initializer is this call, and inside g the name g resolves in the wrapper's scope.
        return new CallNode(source, startToken, lastFinish, new ReferenceNode(source, startToken, lastFinish, wrapper), new ArrayList<>());
    }

    // ---- statements

    private void add(final Node statement) {
        // Statements go into whatever block is current; methods that parse nested bodies swap the
        // field and restore it.
        block.addStatement(statement);
    }

    private void lineNumber() {
        // Only with debugLines; at most one node per line, so two statements on one line share one
        // node.
        if (debugLines) {
            final int line = source.getLine(Token.descPosition(token));
            if (line != lastLine) {
                lastLine = line;
                add(new LineNumberNode(source, token, finishOf(token), line));
            }
        }
    }

    /** Parse a statement into the current block. */
    private void statement() {
        // Emitted before dispatch, so it lands in the current block ahead of the statement.
        lineNumber();
        // With labels pending, a statement that is no further label, loop or switch is wrapped so
        // a labelled break can leave it; loops and switches take the labels themselves through
        // pushTarget.
        if (type != IDENT || peekType(1) != COLON) {
            if (!pendingLabels.isEmpty() && !isLoopStart() && type != TokenType.SWITCH) {
                labelledBlock();
                return;
            }
        }

        switch (type) {
        case LBRACE: {
            // a block statement is kept as the expression of an ExecuteNode, as Lower expects
            final long start = token;
            final Block body = blockStatement();
            add(new ExecuteNode(source, start, body.getFinish(), body));
            break;
        }
        case VAR:
            // Declarations of a var statement go both into the block and into the function's
            // declarations.
            next();
            varDeclarations(true, false);
            endOfStatement();
            break;
        // An empty statement produces no node.
        case SEMICOLON:
            next();
            break;
        case IF:
            ifStatement();
            break;
        case FOR:
            forStatement();
            break;
        case WHILE:
            whileStatement();
            break;
        case DO:
            doStatement();
            break;
        case CONTINUE:
        case BREAK:
            breakOrContinue();
            break;
        case RETURN:
            returnStatement();
            break;
        case WITH:
            withStatement();
            break;
        case SWITCH:
            switchStatement();
            break;
        case THROW:
            throwStatement();
            break;
        case TRY:
            tryStatement();
            break;
        case FUNCTION: {
            final long start = token;
            next();
            // With anonFunctions, 'function (' at statement level becomes an expression statement
            // holding a function reference instead of failing for a missing name.
            if (anonFunctions && type == LPAREN) {
                final FunctionNode fn = functionRest(start, null, false);
                add(new ExecuteNode(source, start, lastFinish, new ReferenceNode(source, start, lastFinish, fn)));
                break;
            }
            // A declaration adds nothing to the block; functionRest attaches it to the current
            // function with its var node.
            functionRest(start, null, true);
            break;
        }
        // debugger is accepted and produces no node.
        case DEBUGGER:
            next();
            endOfStatement();
            break;
        default:
            // An identifier followed by a colon starts a label; anything else is an expression
            // statement.
            if (type == IDENT && peekType(1) == COLON) {
                labelStatement();
            } else {
                expressionStatement();
            }
            break;
        }
    }

    private boolean isLoopStart() {
        return type == TokenType.FOR || type == WHILE || type == TokenType.DO;
    }

    /**
     * Hands the pending labels over and starts a new list, so they attach to the first target
     * pushed after them.
     */
    private List<String> takeLabels() {
        final List<String> labels = pendingLabels;
        pendingLabels = new ArrayList<>();
        return labels;
    }

    private Target pushTarget(final Node node, final boolean isLoop, final boolean isBreakable) {
        // Records the current try and with depths, which breakOrContinue compares against.
        final Target target = new Target(node, isLoop, isBreakable, takeLabels(), tryDepth, withLevel);
        targets.add(target);
        return target;
    }

    private void popTarget() {
        targets.remove(targets.size() - 1);
    }

    /** A new block nested in the current one. */
    private Block newBlock(final long start) {
        // The block belongs to the current function with the current block as parent; callers set
        // its finish once parsed.
        return new Block(source, start, finishOf(start), block, function);
    }

    /** Parse statements into a block until the matching close brace. */
    private Block blockStatement() {
        final Block body = newBlock(token);
        expect(LBRACE);
        // Parsing stops at the closing brace, which is consumed right after.
        statementsInto(body, RBRACE);
        next();
        body.setFinish(lastFinish);
        return body;
    }

    private void statementsInto(final Block body, final TokenType end) {
        // Statements land in body while it is current; the finally puts the outer block back.
        final Block saved = block;
        block = body;
        try {
            while (type != end) {
                if (type == EOF) {
                    throw unexpected();
                }
                statement();
            }
        } finally {
            block = saved;
        }
    }

    /** Parse one statement as the body of a compound statement, always giving a block. */
    private Block substatement() {
        final Block body = newBlock(token);
        bodyInto(body);
        return body;
    }

    /** Parse a statement into a body block; the statements of a braced block go in directly. */
    private void bodyInto(final Block body) {
        // A braced body is flattened into the given block instead of nesting a second one, so 'if
        // (a) { x(); }' and 'if (a) x();' both give a pass block holding one statement.
        if (type == LBRACE) {
            next();
            statementsInto(body, RBRACE);
            next();
        } else {
            final Block saved = block;
            block = body;
            try {
                statement();
            } finally {
                block = saved;
            }
        }
        body.setFinish(lastFinish);
    }

    private void labelStatement() {
        final long labelToken = token;
        final String name = (String)value();
        for (final Target target : targets) {
            // A label already held by an enclosing target or pending on the same statement is
            // rejected: in 'a: a: x;' the second a finds the first one pending.
            if (target.labels.contains(name)) {
                throw error("Duplicate label " + name);
            }
        }
        if (pendingLabels.contains(name)) {
            throw error("Duplicate label " + name);
        }
        final IdentNode label = new IdentNode(source, labelToken, finishOf(labelToken), name);
        next();
        expect(COLON);
        // Stays pending until the labelled statement, or a labelled block wrapping it, takes it
        // through pushTarget.
        pendingLabels.add(name);

        // The labelled statement goes into a block of its own held by the LabelNode.
        final Block body = newBlock(token);
        final LabelNode labelNode = new LabelNode(source, labelToken, lastFinish, label, body);
        final Block saved = block;
        block = body;
        try {
            statement();
        } finally {
            block = saved;
        }
        body.setFinish(lastFinish);
        labelNode.setFinish(lastFinish);
        // The LabelNode joins the outer block only once its body is complete.
        add(labelNode);
    }

    /** A labelled statement that is no loop or switch: break leaves the block holding it. */
    private void labelledBlock() {
        // The current block, the label's body block, becomes a target taking the pending labels;
        // it is not breakable without a label, so 'a: { break; }' must find an enclosing loop or
        // switch.
        pushTarget(block, false, false);
        try {
            // takeLabels emptied the pending list, so this nested call does not wrap again.
            statement();
        } finally {
            popTarget();
        }
    }

    private void expressionStatement() {
        final long start = token;
        final Node expression = expression(false);
        endOfStatement();
        // The node ends at the expression, not at the semicolon.
        add(new ExecuteNode(source, start, expression.getFinish(), expression));
    }

    /**
     * Parse comma separated declarations after {@code var}, adding a VarNode for each to the
     * current block and to the function's declarations.
     * @param addToBlock false to only return them (for-in heads)
     * @param noIn       the {@code in} operator ends an initializer
     */
    private List<VarNode> varDeclarations(final boolean addToBlock, final boolean noIn) {
        final List<VarNode> vars = new ArrayList<>();
        while (true) {
            final IdentNode name = identifier();
            Node init = null;
            if (type == ASSIGN) {
                next();
                // assignment rather than expression, so a comma separates declarations instead of
                // forming a comma expression.
                init = assignment(noIn);
            }
            // Ends at the initializer, or at the name when there is none.
            final VarNode var = new VarNode(source, name.getToken(), init != null ? init.getFinish() : name.getFinish(), name, init);
            vars.add(var);
            // Recorded on the function even for a for head, where the node is not put in a block
            // here.
            function.addDeclaration(var);
            if (addToBlock) {
                add(var);
            }
            // In 'var a = 1, b' the comma after 1 is consumed and the loop reads b.
            if (type != COMMARIGHT) {
                return vars;
            }
            next();
        }
    }

    private void ifStatement() {
        final long start = token;
        next();
        expect(LPAREN);
        final Node test = expression(false);
        expect(RPAREN);
        // Both branches become blocks, even for one statement.
        final Block pass = substatement();
        Block fail = null;
        // An else binds to the innermost if, since a nested if's substatement sees and consumes it
        // first.
        if (type == ELSE) {
            next();
            fail = substatement();
        }
        add(new IfNode(source, start, lastFinish, test, pass, fail));
    }

    private void whileStatement() {
        final long start = token;
        next();
        expect(LPAREN);
        final Node test = expression(false);
        expect(RPAREN);
        final Block body = newBlock(token);
        // The loop node is built before its body so it can be pushed as the jump target.
        final WhileNode whileNode = new WhileNode(source, start, lastFinish, test, body);
        loopBody(whileNode, body);
        add(whileNode);
    }

    private void doStatement() {
        final long start = token;
        next();
        final Block body = newBlock(token);
        // The test follows the body, so it is set later.
        final DoWhileNode doWhileNode = new DoWhileNode(source, start, lastFinish, null, body);
        loopBody(doWhileNode, body);
        expect(WHILE);
        expect(LPAREN);
        doWhileNode.setTest(expression(false));
        expect(RPAREN);
        // a semicolon after do-while may always be left out
        if (type == SEMICOLON) {
            next();
        }
        doWhileNode.setFinish(lastFinish);
        add(doWhileNode);
    }

    /** Parse the body of a loop into the given block with the loop as break/continue target. */
    private void loopBody(final Node loop, final Block body) {
        // Loops are both break and continue targets and take any pending labels.
        pushTarget(loop, true, true);
        try {
            bodyInto(body);
        } finally {
            popTarget();
        }
        // Extends the loop to the end of its body; a do-while is finished again after its test.
        loop.setFinish(lastFinish);
    }

    private void forStatement() {
        final long start = token;
        next();
        boolean isForEach = false;
        // 'for each' is recognised by an identifier whose value is each, not by a keyword.
        if (type == IDENT && "each".equals(value())) {
            isForEach = true;
            next();
        }
        expect(LPAREN);

        Node init = null;
        Node test = null;
        Node modify = null;
        boolean isForIn = false;

        if (type == VAR) {
            next();
            // noIn makes in end the initializer: 'for (var k in o)' gives one declaration followed
            // by IN.
            final List<VarNode> vars = varDeclarations(false, true);
            // Only a single declaration can be the for-in variable; otherwise the declarations go
            // into the block before the loop and a plain for head must follow.
            if (type == IN && vars.size() == 1) {
                isForIn = true;
                init = vars.get(0);
            } else {
                // the declarations run before the loop, as statements of their own
                for (final VarNode var : vars) {
                    add(var);
                }
            }
        } else if (type != SEMICOLON) {
            // noIn stops 'for (x in o)' at in; the part before it must then be a name, property
            // access or index.
            init = expression(true);
            if (type == IN) {
                if (!isAssignable(init)) {
                    throw error("Invalid left hand side in for-in");
                }
                isForIn = true;
            }
        }

        if (isForIn) {
            // Consumes in; the object expression is kept as modify.
            next();
            modify = expression(false);
        } else {
            if (isForEach) {
                // Checked before the semicolons, so a plain for head after each fails here.
                throw error("for each needs an in clause");
            }
            expect(SEMICOLON);
            if (type != SEMICOLON) {
                test = expression(false);
            }
            expect(SEMICOLON);
            if (type != RPAREN) {
                modify = expression(false);
            }
        }
        expect(RPAREN);

        final Block body = newBlock(token);
        // init holds the single VarNode or expression, or null; the node is built before the body
        // so loopBody can push it.
        final ForNode forNode = new ForNode(source, start, lastFinish, init, test, modify, body, isForIn, isForEach);
        loopBody(forNode, body);
        add(forNode);
    }

    private void breakOrContinue() {
        final long start = token;
        final boolean isBreak = type == TokenType.BREAK;
        next();

        String label = null;
        // A label must be on the same line; after a newline the identifier starts the next
        // statement.
        if (type == IDENT && !newlineBefore()) {
            label = (String)value();
            next();
        }

        Target found = null;
        // Searches from the innermost target outward: with a label the first target holding it
        // wins, else break takes the nearest breakable target and continue the nearest loop.
        for (int i = targets.size() - 1; i >= 0; i--) {
            final Target target = targets.get(i);
            if (label != null ? target.labels.contains(label) : (isBreak ? target.isBreakable : target.isLoop)) {
                found = target;
                break;
            }
        }
        // A labelled continue must name a loop: 'a: { continue a; }' finds the labelled block and
        // fails as not a loop label.
        if (found == null || !isBreak && !found.isLoop) {
            if (label != null) {
                // The label was just consumed, so lastToken points at it.
                throw new ParserException((found == null ? "Undefined label " : "Not a loop label ") + label, lastToken);
            }
            throw new ParserException(isBreak ? "break outside a loop or switch" : "continue outside a loop", start);
        }
        // Completed before the node is built, so lastFinish covers the semicolon.
        endOfStatement();

        // only the tries inside the target are left by the jump
        final TryNode chain = tryDepth > found.tryDepth ? tryChain : null;
        // Number of with statements between the jump and its target, 0 when none is left.
        final int nesting = withLevel - found.withLevel;
        if (isBreak) {
            add(new BreakNode(source, start, lastFinish, found.node, chain, nesting));
        } else {
            add(new ContinueNode(source, start, lastFinish, found.node, chain, nesting));
        }
    }

    private void returnStatement() {
        final long start = token;
        // Rejected in the script function, which is the only one marked as script.
        if (function.isScript()) {
            throw error("return outside a function");
        }
        next();
        Node expression = null;
        // A newline after return ends it: 'return' newline 'x' returns nothing and x becomes the
        // next statement.
        if (type != SEMICOLON && type != RBRACE && type != EOF && !newlineBefore()) {
            expression = expression(false);
        }
        endOfStatement();
        // Carries the try chain in force here.
        add(new ReturnNode(source, start, lastFinish, expression, tryChain));
    }

    private void throwStatement() {
        final long start = token;
        next();
        // A newline after throw is an error, since an expression is required.
        if (newlineBefore()) {
            throw error("Illegal newline after throw");
        }
        final Node expression = expression(false);
        endOfStatement();
        add(new ThrowNode(source, start, lastFinish, expression, tryChain));
    }

    private void withStatement() {
        final long start = token;
        next();
        expect(LPAREN);
        final Node expression = expression(false);
        expect(RPAREN);
        // Marks the function as containing a with.
        function.setHasWith();
        // Raised only while the body is parsed, so jumps inside count this with when compared with
        // their target.
        withLevel++;
        final Block body;
        try {
            body = substatement();
        } finally {
            withLevel--;
        }
        add(new WithNode(source, start, lastFinish, expression, body));
    }

    private void switchStatement() {
        final long start = token;
        next();
        expect(LPAREN);
        final Node expression = expression(false);
        expect(RPAREN);
        expect(LBRACE);

        final List<CaseNode> cases = new ArrayList<>();
        // Built before the cases so it can be the break target; the case list is filled in place.
        final SwitchNode switchNode = new SwitchNode(source, start, lastFinish, expression, cases, null);
        // Breakable but no loop, so continue inside it goes to an enclosing loop.
        pushTarget(switchNode, false, true);
        try {
            while (type != RBRACE) {
                final long caseToken = token;
                Node test = null;
                if (type == TokenType.CASE) {
                    next();
                    test = expression(false);
                } else if (type == TokenType.DEFAULT) {
                    // A second default is rejected; a case with null test is recorded as the
                    // default.
                    if (switchNode.getDefaultCase() != null) {
                        throw error("More than one default clause in switch");
                    }
                    next();
                } else {
                    throw unexpected();
                }
                expect(COLON);

                final Block body = newBlock(token);
                final Block saved = block;
                block = body;
                try {
                    // A clause's body runs to the next case, default or closing brace; a clause
                    // without statements gets an empty block.
                    while (type != TokenType.CASE && type != TokenType.DEFAULT && type != RBRACE) {
                        if (type == EOF) {
                            throw unexpected();
                        }
                        statement();
                    }
                } finally {
                    block = saved;
                }
                body.setFinish(lastFinish);

                final CaseNode caseNode = new CaseNode(source, caseToken, lastFinish, test, body);
                cases.add(caseNode);
                if (test == null) {
                    switchNode.setDefaultCase(caseNode);
                }
            }
            // Consumes the closing brace of the switch.
            next();
        } finally {
            popTarget();
        }
        switchNode.setFinish(lastFinish);
        add(switchNode);
    }

    private void tryStatement() {
        final long start = token;
        next();

        final Block body = newBlock(token);
        final List<CatchNode> catches = new ArrayList<>();
        final TryNode tryNode = new TryNode(source, start, lastFinish, body, catches, null);
        // Links to the enclosing try, so the chain leads outward through the function's enclosing
        // tries.
        tryNode.setNext(tryChain);

        // breaks, continues and returns in the body and the catches leave this try
        final TryNode savedChain = tryChain;
        // Body and catch clauses see this try as innermost; the finally block is parsed after the
        // restore, so jumps in it carry only the outer tries.
        tryChain = tryNode;
        tryDepth++;
        try {
            expect(LBRACE);
            statementsInto(body, RBRACE);
            next();
            body.setFinish(lastFinish);

            while (type == CATCH) {
                final long catchToken = token;
                next();
                expect(LPAREN);
                final IdentNode exception = identifier();
                Node condition = null;
                // 'catch (e if cond)' gives the clause a condition; several catch clauses may
                // follow one another.
                if (type == IF) {
                    next();
                    condition = expression(false);
                }
                expect(RPAREN);
                final Block catchBody = blockStatement();
                catches.add(new CatchNode(source, catchToken, lastFinish, exception, condition, catchBody));
            }
        } finally {
            tryChain = savedChain;
            tryDepth--;
        }

        if (type == FINALLY) {
            next();
            tryNode.setFinallyBody(blockStatement());
        } else if (catches.isEmpty()) {
            throw error("Missing catch or finally after try");
        }
        tryNode.setFinish(lastFinish);
        add(tryNode);
    }

    // ---- expressions

    private static boolean isAssignable(final Node node) {
        // Only names, dotted accesses and index accesses may be assigned or incremented.
        return node instanceof IdentNode || node instanceof AccessNode || node instanceof IndexNode;
    }

    /** Expression with comma operators. */
    private Node expression(final boolean noIn) {
        // Commas fold to the left: 'a, b, c' gives ((a, b), c).
        Node lhs = assignment(noIn);
        while (type == COMMARIGHT) {
            final long op = token;
            next();
            final Node rhs = assignment(noIn);
            lhs = new BinaryNode(source, op, lhs, rhs);
        }
        return lhs;
    }

    private Node assignment(final boolean noIn) {
        final Node lhs = conditional(noIn);
        // The recursion makes assignment right associative, 'a = b = c' being a = (b = c); the
        // left side is checked once parsed, so '1 = 2' fails at the operator.
        if (type.isAssignment()) {
            if (!isAssignable(lhs)) {
                throw error("Invalid left hand side for assignment");
            }
            final long op = token;
            next();
            final Node rhs = assignment(noIn);
            return new BinaryNode(source, op, lhs, rhs);
        }
        return lhs;
    }

    private Node conditional(final boolean noIn) {
        // Binary operators are parsed here from precedence 4 upward.
        final Node test = binary(noIn, 4);
        if (type != TERNARY) {
            return test;
        }
        final long op = token;
        next();
        // The middle part allows in, as the colon ends it; the last part is an assignment, so 'a ?
        // b : c = d' assigns inside the else branch.
        final Node pass = assignment(false);
        expect(COLON);
        final Node fail = assignment(noIn);
        return new TernaryNode(source, op, test, pass, fail);
    }

    /** Binary operators of the given precedence and above, grouped left to right. */
    private Node binary(final boolean noIn, final int minPrecedence) {
        Node lhs = unary();
        while (true) {
            // Each operator at or above minPrecedence takes a right operand parsed with a higher
            // minimum, so 'a - b - c' gives (a - b) - c.
            final int precedence = type.getPrecedence();
            // Ternary, assignment and comma tokens are handled by the callers, and with noIn the
            // in operator ends the expression.
            if (type.getKind() != TokenKind.BINARY || precedence < minPrecedence || type == TERNARY || type.isAssignment() || type == COMMARIGHT || noIn && type == IN) {
                return lhs;
            }
            final long op = token;
            next();
            final Node rhs = binary(noIn, precedence + 1);
            lhs = new BinaryNode(source, op, lhs, rhs);
        }
    }

    private Node unary() {
        final long op = token;
        switch (type) {
        // Prefix operators nest by recursion: '- - x' gives two unary nodes.
        case DELETE:
        case VOID:
        case TYPEOF:
        case NOT:
        case BIT_NOT:
        case ADD:
        case SUB: {
            next();
            return new UnaryNode(source, op, unary());
        }
        case INCPREFIX:
        // The lexer emits ++ and -- as the prefix types; position decides prefix or postfix.
        case DECPREFIX: {
            next();
            final Node operand = unary();
            if (!isAssignable(operand)) {
                // Reported at the operator token.
                throw new ParserException("Invalid left hand side for " + Token.descType(op), op);
            }
            return new UnaryNode(source, op, operand);
        }
        default:
            break;
        }

        final Node operand = leftHandSide();
        // A postfix ++ or -- must be on the operand's line: in 'a' newline '++b' the ++ goes to b.
        if ((type == INCPREFIX || type == DECPREFIX) && !newlineBefore()) {
            if (!isAssignable(operand)) {
                throw error("Invalid left hand side for " + (type == INCPREFIX ? "++" : "--"));
            }
            // Recast to the postfix type, with the node's start moved back to the operand so 'x++'
            // spans both.
            final long postfix = Token.recast(token, type == INCPREFIX ? INCPOSTFIX : DECPOSTFIX);
            next();
            final UnaryNode node = new UnaryNode(source, postfix, operand);
            node.setStart(operand.getStart());
            node.setFinish(lastFinish);
            return node;
        }
        return operand;
    }

    /** Member expressions followed by calls. */
    private Node leftHandSide() {
        // Calls are allowed only here, after member has parsed new and its arguments: 'new
        // f().g()' calls g on the new object.
        return suffixes(member(), true);
    }

    private Node call(final Node callee, final List<Node> args, final long start) {
        // A call to the plain name eval marks the function; 'obj.eval()' does not.
        if (callee instanceof IdentNode && "eval".equals(((IdentNode)callee).getName())) {
            function.setHasEval();
        }
        return new CallNode(source, start, lastFinish, callee, args);
    }

    /** Primary expressions, {@code new} and property accesses (no calls except the arguments of new). */
    private Node member() {
        Node node;
        if (type == NEW) {
            final long op = token;
            next();
            final Node constructor = member();
            // member's suffixes take no calls, so the first parentheses become new's arguments;
            // without them, as in 'new F', the list is empty.
            final List<Node> args = type == LPAREN ? arguments() : new ArrayList<>();
            final CallNode callNode = new CallNode(source, constructor.getToken(), lastFinish, constructor, args);
            callNode.setIsNew();
            // The call is marked as new and wrapped in a unary node holding the new token.
            node = new UnaryNode(source, op, callNode);
        } else {
            node = primary();
        }
        return suffixes(node, false);
    }

    /** Parse property accesses and, if allowed, calls after an expression. */
    private Node suffixes(final Node base, final boolean allowCalls) {
        Node node = base;
        while (true) {
            if (type == PERIOD) {
                next();
                // Any word works after a dot, keywords included.
                final IdentNode property = propertyName();
                node = new AccessNode(source, property.getToken(), lastFinish, node, property);
            } else if (type == LBRACKET) {
                final long open = token;
                next();
                final Node index = expression(false);
                expect(RBRACKET);
                node = new IndexNode(source, open, lastFinish, node, index);
            } else if (type == LPAREN && allowCalls) {
                final List<Node> args = arguments();
                // The call starts at the callee's token.
                node = call(node, args, node.getToken());
            } else {
                return node;
            }
        }
    }

    private List<Node> arguments() {
        expect(LPAREN);
        final List<Node> args = new ArrayList<>();
        while (type != RPAREN) {
            // Arguments are assignment expressions, so commas separate them.
            args.add(assignment(false));
            if (type != RPAREN) {
                expect(COMMARIGHT);
            }
        }
        next();
        return args;
    }

    private Node primary() {
        final long start = token;
        switch (type) {
        case THIS:
            next();
            // this and null both give a literal node without a value, told apart by the token
            // type.
            return new LiteralNode<>(source, start, lastFinish);
        case NULL:
            next();
            return new LiteralNode<>(source, start, lastFinish);
        case TRUE:
        case FALSE:
            next();
            // The boolean comes from the token type.
            return LiteralNode.newInstance(source, start, lastFinish, Boolean.valueOf(Token.descType(start) == TokenType.TRUE));
        case NUMBER:
        case STRING:
        case REGEX: {
            // The lexer's value: Integer, Long or Double for numbers, the decoded String, or a
            // RegexToken.
            final Object literal = value();
            next();
            return LiteralNode.newInstance(source, start, lastFinish, literal);
        }
        case LBRACKET:
            return arrayLiteral();
        case LBRACE:
            return objectLiteral();
        case LPAREN: {
            // Parentheses leave no node; the inner expression is returned as is.
            next();
            final Node expression = expression(false);
            expect(RPAREN);
            return expression;
        }
        case FUNCTION: {
            next();
            // A name after function makes a named function expression wrapped in a call; otherwise
            // an anonymous function reference.
            if (isIdentifier() || type.getKind() == TokenKind.FUTURE) {
                return namedFunctionExpression(start);
            }
            final FunctionNode fn = functionRest(start, null, false);
            return new ReferenceNode(source, start, lastFinish, fn);
        }
        default:
            if (isIdentifier() || type.getKind() == TokenKind.FUTURE) {
                final IdentNode ident = identifier();
                // Reading the name arguments marks the current function.
                if ("arguments".equals(ident.getName())) {
                    function.setUsesArguments();
                }
                return ident;
            }
            throw unexpected();
        }
    }

    private Node arrayLiteral() {
        final long start = token;
        next();
        final List<Node> elements = new ArrayList<>();
        while (type != RBRACKET) {
            // A comma with no element before it adds a null hole: '[1,,2]' gives 1, null, 2, while
            // '[1,]' gives just 1 since that comma is consumed by expect.
            if (type == COMMARIGHT) {
                // elision: a hole
                next();
                elements.add(null);
                continue;
            }
            elements.add(assignment(false));
            if (type != RBRACKET) {
                expect(COMMARIGHT);
            }
        }
        next();
        return LiteralNode.newInstance(source, start, lastFinish, elements.toArray(new Node[0]));
    }

    private Node objectLiteral() {
        final long start = token;
        next();
        final Map<String, PropertyNode> properties = new LinkedHashMap<>();
        while (type != RBRACE) {
            final long propertyToken = token;
            // get or set starts an accessor only when not followed by a colon, comma or closing
            // brace, so '{get: 1}' is a plain property named get.
            final boolean isAccessor = type == IDENT && ("get".equals(value()) || "set".equals(value())) && peekType(1) != COLON && peekType(1) != COMMARIGHT && peekType(1) != RBRACE;
            if (isAccessor) {
                final boolean isGetter = "get".equals(value());
                next();
                final Node key = propertyKey();
                final String keyName = keyName(key);
                // "get x" / "set x": never the name of a variable, so no call in the body is taken for a self call
                final IdentNode name = new IdentNode(source, key.getToken(), key.getFinish(), (isGetter ? "get " : "set ") + keyName);
                // Parsed from the parameter list on, since the name is given.
                final FunctionNode fn = functionRest(propertyToken, name, false);
                final ReferenceNode reference = new ReferenceNode(source, propertyToken, lastFinish, fn);
                PropertyNode property = properties.get(keyName);
                // A getter and a setter of one key share a property node; an earlier plain value
                // is replaced by a fresh accessor node.
                if (property == null || property.getValue() != null) {
                    property = new PropertyNode(source, propertyToken, lastFinish, key, null, null, null);
                    // Removing before putting moves the key to the end of the map's insertion
                    // order.
                    properties.remove(keyName);
                    properties.put(keyName, property);
                }
                if (isGetter) {
                    property.setGetter(reference);
                } else {
                    property.setSetter(reference);
                }
            } else {
                final Node key = propertyKey();
                expect(COLON);
                final Node value = assignment(false);
                final String keyName = keyName(key);
                // a later definition of the same key replaces the earlier one
                properties.remove(keyName);
                // '{a: 1, b: 2, a: 3}' yields b, then a with value 3.
                properties.put(keyName, new PropertyNode(source, propertyToken, lastFinish, key, value, null, null));
            }
            if (type != RBRACE) {
                expect(COMMARIGHT);
            }
        }
        next();
        return new ObjectNode(source, start, lastFinish, new ArrayList<Node>(properties.values()));
    }

    private Node propertyKey() {
        final long start = token;
        // String and number keys become literal nodes; other words go through propertyName.
        if (type == TokenType.STRING || type == TokenType.NUMBER) {
            final Object key = value();
            next();
            return LiteralNode.newInstance(source, start, lastFinish, key);
        }
        return propertyName();
    }

    private static String keyName(final Node key) {
        if (key instanceof IdentNode) {
            return ((IdentNode)key).getName();
        }
        // Literal keys are converted by the runtime, so a number and a string key with the same
        // text count as one key.
        return ScriptRuntime.toString(((LiteralNode<?>)key).getValue());
    }
}
