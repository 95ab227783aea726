/*
 * Renders an IR tree as indented, source-like text in one StringBuilder, all built in the
 * constructor. Statement nodes go through accept and the visit methods, which append their text
 * and print their own children by explicit calls. Expression nodes instead go through the
 * recursive expression helper, which returns a string that the caller places. The shared state is
 * the buffer and the current indentation, which statements raises for a block's body and lowers
 * again before the closing brace.
 */
package com.oracle.nashorn.ir.debug;

import com.oracle.nashorn.ir.AccessNode;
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
import com.oracle.nashorn.ir.NodeVisitor;
import com.oracle.nashorn.ir.ObjectNode;
import com.oracle.nashorn.ir.PropertyNode;
import com.oracle.nashorn.ir.ReferenceNode;
import com.oracle.nashorn.ir.ReturnNode;
import com.oracle.nashorn.ir.RuntimeNode;
import com.oracle.nashorn.ir.SwitchNode;
import com.oracle.nashorn.ir.TernaryNode;
import com.oracle.nashorn.ir.ThrowNode;
import com.oracle.nashorn.ir.TryNode;
import com.oracle.nashorn.ir.UnaryNode;
import com.oracle.nashorn.ir.VarNode;
import com.oracle.nashorn.ir.WhileNode;
import com.oracle.nashorn.ir.WithNode;
import com.oracle.nashorn.parser.TokenType;

import java.util.List;

/**
 * Prints a tree as indented source-like text; {@link #toString()} gives the text.
 * Synthetic conversions print as {@code CONVERT(x)} and {@code DISCARD(x)}, runtime
 * requests as {@code RT.NAME(args)}.
 */
public final class PrintVisitor extends NodeVisitor {
    /** Spaces per indentation level. */
    private static final int INDENT = 4;

    /** The text. */
    private final StringBuilder sb = new StringBuilder();

    /** Current indentation. */
    private int indent;

    /**
     * Constructor: prints the tree.
     *
     * @param root root of the tree
     */
    public PrintVisitor(final Node root) {
        // A statement root is visited and prints itself; any other root is appended as bare
        // expression text, with no trailing semicolon.
        if (isStatement(root)) {
            root.accept(this);
        } else {
            sb.append(expression(root));
        }
    }

    @Override
    public String toString() {
        return sb.toString();
    }

    /**
     * Decides which path a node takes: listed types are visited, all others become expression
     * text. A FunctionNode root passes through the Block test, since statements accepts it as a
     * Block.
     */
    private static boolean isStatement(final Node node) {
        return node instanceof Block || node instanceof ExecuteNode || node instanceof VarNode || node instanceof IfNode ||
               node instanceof WhileNode || node instanceof SwitchNode || node instanceof CaseNode || node instanceof TryNode ||
               node instanceof CatchNode || node instanceof LabelNode || node instanceof WithNode || node instanceof ReturnNode ||
               node instanceof ThrowNode || node instanceof BreakNode || node instanceof ContinueNode ||
               node instanceof LineNumberNode || node instanceof EmptyNode;
    }

    /**
     * Each line starts with a newline and then the indentation, so the text never ends with a
     * newline, and an unindented root starts on the first line.
     */
    private void newLine() {
        sb.append('\n');
        for (int i = 0; i < indent; i++) {
            sb.append(' ');
        }
    }

    /**
     * Indentation goes up by INDENT for the body lines and back down before the closing brace, so
     * the brace lines up with the statement that opened the block. At indent 0, a block holding
     * one IdentNode x prints "{\n    x;\n}". LineNumberNodes are skipped so they leave no blank
     * lines, and non-statement children get a semicolon.
     */
    private void statements(final Block block) {
        sb.append('{');
        indent += INDENT;
        for (final Node statement : block.getStatements()) {
            if (statement instanceof LineNumberNode) {
                continue;
            }
            newLine();
            if (isStatement(statement)) {
                statement.accept(this);
            } else {
                sb.append(expression(statement)).append(';');
            }
        }
        indent -= INDENT;
        newLine();
        sb.append('}');
    }

    @Override
    public Node visit(final Block block, final boolean onset) {
        // Returning null, as every visit here does, makes the accept methods shown for other nodes
        // skip both their children and the leaving visit, so each child is printed only once,
        // through these explicit calls.
        statements(block);
        return null;
    }

    @Override
    public Node visit(final FunctionNode functionNode, final boolean onset) {
        // Parameters are joined with ", " and none gives "()".
        sb.append("function ").append(functionNode.getName()).append('(');
        final List<IdentNode> parameters = functionNode.getParameters();
        for (int i = 0; i < parameters.size(); i++) {
            sb.append(i == 0 ? "" : ", ").append(parameters.get(i).getName());
        }
        sb.append(") ");
        statements(functionNode);
        // Nested functions follow the closing brace, one level deeper than their parent. At indent
        // 0 each nested header starts with 4 spaces and its body lines with 8.
        indent += INDENT;
        for (final FunctionNode nested : functionNode.getFunctions()) {
            newLine();
            nested.accept(this);
        }
        indent -= INDENT;
        return null;
    }

    @Override
    public Node visit(final ExecuteNode executeNode, final boolean onset) {
        final Node expression = executeNode.getExpression();
        // A wrapped block prints as a block, with no semicolon after its brace.
        if (expression instanceof Block) {
            expression.accept(this);
        } else {
            sb.append(expression(expression)).append(';');
        }
        return null;
    }

    @Override
    public Node visit(final VarNode varNode, final boolean onset) {
        sb.append("var ").append(varNode.getName().getName());
        if (varNode.getInit() != null) {
            sb.append(" = ").append(expression(varNode.getInit()));
        }
        sb.append(';');
        return null;
    }

    @Override
    public Node visit(final IfNode ifNode, final boolean onset) {
        // With no else branch, the text ends at the closing brace of the pass block.
        sb.append("if (").append(expression(ifNode.getTest())).append(") ");
        statements(ifNode.getPass());
        if (ifNode.getFail() != null) {
            sb.append(" else ");
            statements(ifNode.getFail());
        }
        return null;
    }

    @Override
    public Node visit(final WhileNode whileNode, final boolean onset) {
        // A null test prints as "while () ", since expression gives "" for null.
        sb.append("while (").append(expression(whileNode.getTest())).append(") ");
        statements(whileNode.getBody());
        return null;
    }

    @Override
    public Node visit(final DoWhileNode doWhileNode, final boolean onset) {
        sb.append("do ");
        statements(doWhileNode.getBody());
        sb.append(" while (").append(expression(doWhileNode.getTest())).append(");");
        return null;
    }

    @Override
    public Node visit(final ForNode forNode, final boolean onset) {
        // In the for-in form, init is the loop variable and getModify the object iterated. In the
        // plain form, a missing part prints empty, so a loop with no init, test or modify reads
        // "for (; ; ) ".
        if (forNode.isForIn()) {
            sb.append(forNode.isForEach() ? "for each (" : "for (").append(expression(forNode.getInit()));
            sb.append(" in ").append(expression(forNode.getModify())).append(") ");
        } else {
            sb.append("for (").append(expression(forNode.getInit())).append("; ");
            sb.append(expression(forNode.getTest())).append("; ");
            sb.append(expression(forNode.getModify())).append(") ");
        }
        statements(forNode.getBody());
        return null;
    }

    @Override
    public Node visit(final SwitchNode switchNode, final boolean onset) {
        sb.append("switch (").append(expression(switchNode.getExpression())).append(") {");
        // Cases start on their own lines at the switch's own indentation, as does the closing
        // brace; only the case bodies are indented, by statements.
        for (final CaseNode caseNode : switchNode.getCases()) {
            newLine();
            caseNode.accept(this);
        }
        newLine();
        sb.append('}');
        return null;
    }

    @Override
    public Node visit(final CaseNode caseNode, final boolean onset) {
        // A null test marks the default clause.
        sb.append(caseNode.getTest() == null ? "default" : "case " + expression(caseNode.getTest())).append(": ");
        statements(caseNode.getBody());
        return null;
    }

    @Override
    public Node visit(final TryNode tryNode, final boolean onset) {
        sb.append("try ");
        statements(tryNode.getBody());
        // Each catch prints itself starting with a space, so it follows the try block's closing
        // brace on the same line.
        for (final CatchNode catchNode : tryNode.getCatches()) {
            catchNode.accept(this);
        }
        if (tryNode.getFinallyBody() != null) {
            sb.append(" finally ");
            statements(tryNode.getFinallyBody());
        }
        return null;
    }

    @Override
    public Node visit(final CatchNode catchNode, final boolean onset) {
        sb.append(" catch (").append(catchNode.getException().getName());
        // A catch guard prints after the exception name as " if " and the condition.
        if (catchNode.getExceptionCondition() != null) {
            sb.append(" if ").append(expression(catchNode.getExceptionCondition()));
        }
        sb.append(") ");
        statements(catchNode.getBody());
        return null;
    }

    @Override
    public Node visit(final LabelNode labelNode, final boolean onset) {
        sb.append(labelNode.getLabel().getName()).append(": ");
        statements(labelNode.getBody());
        return null;
    }

    @Override
    public Node visit(final WithNode withNode, final boolean onset) {
        sb.append("with (").append(expression(withNode.getExpression())).append(") ");
        statements(withNode.getBody());
        return null;
    }

    @Override
    public Node visit(final ReturnNode returnNode, final boolean onset) {
        sb.append("return");
        if (returnNode.getExpression() != null) {
            sb.append(' ').append(expression(returnNode.getExpression()));
        }
        sb.append(';');
        return null;
    }

    @Override
    public Node visit(final ThrowNode throwNode, final boolean onset) {
        sb.append("throw ").append(expression(throwNode.getExpression())).append(';');
        return null;
    }

    @Override
    public Node visit(final BreakNode breakNode, final boolean onset) {
        sb.append(jump(breakNode));
        return null;
    }

    @Override
    public Node visit(final ContinueNode continueNode, final boolean onset) {
        sb.append(jump(continueNode));
        return null;
    }

    /** A break or continue with its label, as its source reads: the tree keeps only the target. */
    private static String jump(final Node node) {
        // Trailing whitespace and the semicolon are removed, whitespace runs collapse to one
        // space, and one semicolon is added. For example, source "break  outer ;" becomes "break
        // outer;".
        return node.getSource().getString(node.getStart(), node.getFinish() - node.getStart()).replaceFirst("\\s*;$", "").replaceAll("\\s+", " ") + ";";
    }

    @Override
    public Node visit(final EmptyNode emptyNode, final boolean onset) {
        sb.append(';');
        return null;
    }

    @Override
    public Node visit(final LineNumberNode lineNumberNode, final boolean onset) {
        // Prints nothing; statements already skips these, but a node visited directly must not add
        // text either.
        return null;
    }

    /** Text of an expression, fully parenthesized; empty for null. */
    private String expression(final Node node) {
        // The tests run in order and the first match wins; a node that matches none prints as its
        // class's simple name.
        if (node == null) {
            return "";
        } else if (node instanceof IdentNode) {
            return ((IdentNode)node).getName();
        } else if (node instanceof LiteralNode) {
            return literal((LiteralNode<?>)node);
        } else if (node instanceof AccessNode) {
            final AccessNode accessNode = (AccessNode)node;
            return expression(accessNode.getBase()) + "." + accessNode.getProperty().getName();
        } else if (node instanceof IndexNode) {
            final IndexNode indexNode = (IndexNode)node;
            return expression(indexNode.getBase()) + "[" + expression(indexNode.getIndex()) + "]";
        } else if (node instanceof CallNode) {
            final CallNode callNode = (CallNode)node;
            return expression(callNode.getFunction()) + "(" + list(callNode.getArgs()) + ")";
        } else if (node instanceof RuntimeNode) {
            final RuntimeNode runtimeNode = (RuntimeNode)node;
            return "RT." + runtimeNode.getRequest() + "(" + list(runtimeNode.getArgs()) + ")";
        } else if (node instanceof UnaryNode) {
            return unary((UnaryNode)node);
        } else if (node instanceof BinaryNode) {
            final BinaryNode binaryNode = (BinaryNode)node;
            final TokenType type = binaryNode.tokenType();
            // Both comma token types print as ","; any other operator uses its token text, or the
            // enum constant name when the token has no text. Every binary is parenthesized, so a
            // comma of a and b prints "(a , b)".
            final String op = type == TokenType.COMMALEFT || type == TokenType.COMMARIGHT ? "," : type.getName() == null ? type.name() : type.getName();
            return "(" + expression(binaryNode.lhs()) + " " + op + " " + expression(binaryNode.rhs()) + ")";
        } else if (node instanceof TernaryNode) {
            final TernaryNode ternaryNode = (TernaryNode)node;
            return "(" + expression(ternaryNode.lhs()) + " ? " + expression(ternaryNode.rhs()) + " : " + expression(ternaryNode.third()) + ")";
        } else if (node instanceof ObjectNode) {
            return object((ObjectNode)node);
        } else if (node instanceof ReferenceNode) {
            final Object reference = ((ReferenceNode)node).getReference();
            // A function reference prints only as "function" and its name; any other reference
            // prints through String.valueOf.
            return reference instanceof FunctionNode ? "function " + ((FunctionNode)reference).getName() : String.valueOf(reference);
        } else if (node instanceof Block || node instanceof VarNode) {
            // A block or var inside an expression is printed into the shared buffer by the normal
            // visit, then cut out and the buffer reset to its saved length, so the text is
            // returned rather than left in place. Its lines use the current indentation.
            final int saved = sb.length();
            node.accept(this);
            final String text = sb.substring(saved);
            sb.setLength(saved);
            return text;
        }
        return node.getClass().getSimpleName();
    }

    private String list(final List<Node> nodes) {
        final StringBuilder list = new StringBuilder();
        for (final Node node : nodes) {
            // Items are joined with ", "; an empty list gives "".
            list.append(list.length() == 0 ? "" : ", ").append(expression(node));
        }
        return list.toString();
    }

    private String unary(final UnaryNode unaryNode) {
        final String rhs = expression(unaryNode.rhs());
        switch (unaryNode.tokenType()) {
        // Increments and decrements are spelled out because the position of the operator, before
        // or after the operand, depends on the token type.
        case INCPOSTFIX:
            return "(" + rhs + "++)";
        case DECPOSTFIX:
            return "(" + rhs + "--)";
        case INCPREFIX:
            return "(++" + rhs + ")";
        case DECPREFIX:
            return "(--" + rhs + ")";
        case CONVERT:
        case DISCARD:
            // The synthetic conversions print as a call form, such as CONVERT(x), with no outer
            // parentheses.
            return unaryNode.tokenType().name() + "(" + rhs + ")";
        default:
            final TokenType type = unaryNode.tokenType();
            final String op = type.getName() == null ? type.name() : type.getName();
            // An operator whose text starts with a letter gets a space before the operand, so an
            // operator w and operand x print as "(w x)" rather than "(wx)"; "-" and x print as
            // "(-x)".
            return "(" + op + (Character.isLetter(op.charAt(0)) ? " " : "") + rhs + ")";
        }
    }

    private String literal(final LiteralNode<?> literalNode) {
        if (literalNode.isThis()) {
            return "this";
        }
        final Object value = literalNode.getValue();
        // String values are wrapped in double quotes as they are.
        if (value instanceof String) {
            return "\"" + value + "\"";
        } else if (value instanceof Node[]) {
            final StringBuilder array = new StringBuilder("[");
            final Node[] elements = (Node[])value;
            // Array elements go through expression, so a null element prints empty: elements a,
            // null and b give "[a, , b]".
            for (int i = 0; i < elements.length; i++) {
                array.append(i == 0 ? "" : ", ").append(expression(elements[i]));
            }
            return array.append(']').toString();
        } else if (value instanceof Node) {
            return expression((Node)value);
        }
        // Any other value, including null, prints through String.valueOf.
        return String.valueOf(value);
    }

    private String object(final ObjectNode objectNode) {
        final StringBuilder object = new StringBuilder("{");
        for (final Node element : objectNode.getElements()) {
            // Every element is taken to be a PropertyNode; any other element type would fail the
            // cast.
            final PropertyNode property = (PropertyNode)element;
            // A length of 1 means only "{" is in the builder so far, so the first property gets no
            // separator.
            object.append(object.length() == 1 ? "" : ", ").append(expression(property.getKey()));
            // Value, getter and setter are each printed only when present, so an accessor property
            // shows its key followed by " get " and/or " set " parts.
            if (property.getValue() != null) {
                object.append(": ").append(expression(property.getValue()));
            }
            if (property.getGetter() != null) {
                object.append(" get ").append(expression(property.getGetter()));
            }
            if (property.getSetter() != null) {
                object.append(" set ").append(expression(property.getSetter()));
            }
        }
        return object.append('}').toString();
    }
}
