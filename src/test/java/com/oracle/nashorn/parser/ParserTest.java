/*
 * Parses short scripts with Parser and inspects the resulting tree. A NodeVisitor subclass groups
 * the visited nodes by exact class, so a test can count each node kind and pick nodes in visiting
 * order. One helper turns source into a tree and fails on any reported error. Another expects a
 * null result and exactly one error, and returns the printed message, so a test can check its
 * file:line:column prefix and text.
 */
package com.oracle.nashorn.parser;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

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
import com.oracle.nashorn.ir.LabelNode;
import com.oracle.nashorn.ir.LiteralNode;
import com.oracle.nashorn.ir.Node;
import com.oracle.nashorn.ir.NodeVisitor;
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
import com.oracle.nashorn.runtime.Source;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;

class ParserTest {

    /** Collects the nodes of a tree by class, in visiting order. */
    private static final class Collector extends NodeVisitor {
        /**
         * Nodes are keyed by their runtime class, so each list holds one exact class, in the order
         * the nodes were entered; tests rely on that order when they use get(0), get(1) or get(2).
         */
        final Map<Class<?>, List<Node>> nodes = new HashMap<>();

        /**
         * Only the call with onset true records the node, so a node reported on both entry and
         * leave is listed once; the method returns the node it was given.
         */
        private Node add(final Node node, final boolean onset) {
            if (onset) {
                nodes.computeIfAbsent(node.getClass(), k -> new ArrayList<>()).add(node);
            }
            return node;
        }

        @SuppressWarnings("unchecked")
        <T extends Node> List<T> get(final Class<T> cls) {
            // An absent kind yields an empty list rather than null, so its size is 0. The
            // unchecked cast holds because add files each node under its own class.
            return (List<T>)nodes.getOrDefault(cls, new ArrayList<>());
        }

        /**
         * Each override forwards to add. Kinds with no override here, such as IdentNode,
         * LiteralNode or PropertyNode, are never recorded, so tests reach them through their
         * parent nodes.
         */
        @Override public Node visit(final BinaryNode n, final boolean onset) { return add(n, onset); }
        @Override public Node visit(final BreakNode n, final boolean onset) { return add(n, onset); }
        @Override public Node visit(final CallNode n, final boolean onset) { return add(n, onset); }
        @Override public Node visit(final CaseNode n, final boolean onset) { return add(n, onset); }
        @Override public Node visit(final CatchNode n, final boolean onset) { return add(n, onset); }
        @Override public Node visit(final ContinueNode n, final boolean onset) { return add(n, onset); }
        @Override public Node visit(final DoWhileNode n, final boolean onset) { return add(n, onset); }
        @Override public Node visit(final ExecuteNode n, final boolean onset) { return add(n, onset); }
        @Override public Node visit(final ForNode n, final boolean onset) { return add(n, onset); }
        @Override public Node visit(final FunctionNode n, final boolean onset) { return add(n, onset); }
        @Override public Node visit(final IfNode n, final boolean onset) { return add(n, onset); }
        @Override public Node visit(final LabelNode n, final boolean onset) { return add(n, onset); }
        @Override public Node visit(final ObjectNode n, final boolean onset) { return add(n, onset); }
        @Override public Node visit(final ReferenceNode n, final boolean onset) { return add(n, onset); }
        @Override public Node visit(final ReturnNode n, final boolean onset) { return add(n, onset); }
        @Override public Node visit(final SwitchNode n, final boolean onset) { return add(n, onset); }
        @Override public Node visit(final TernaryNode n, final boolean onset) { return add(n, onset); }
        @Override public Node visit(final ThrowNode n, final boolean onset) { return add(n, onset); }
        @Override public Node visit(final TryNode n, final boolean onset) { return add(n, onset); }
        @Override public Node visit(final UnaryNode n, final boolean onset) { return add(n, onset); }
        @Override public Node visit(final VarNode n, final boolean onset) { return add(n, onset); }
        @Override public Node visit(final WhileNode n, final boolean onset) { return add(n, onset); }
        @Override public Node visit(final WithNode n, final boolean onset) { return add(n, onset); }
    }

    private static FunctionNode parse(final String code) {
        final StringWriter out = new StringWriter();
        final ErrorManager errors = new ErrorManager(new PrintWriter(out));
        final FunctionNode script = new Parser(new Source("test.js", code), errors, false, false, false).parse();
        // The diagnostics written to the StringWriter become the failure message, so a failed
        // parse shows what the parser printed.
        assertFalse(errors.hasErrors(), out.toString());
        assertNotNull(script);
        return script;
    }

    private static Collector collect(final String code) {
        final Collector collector = new Collector();
        parse(code).accept(collector);
        return collector;
    }

    private static String error(final String code) {
        final StringWriter out = new StringWriter();
        final ErrorManager errors = new ErrorManager(new PrintWriter(out));
        assertNull(new Parser(new Source("test.js", code), errors, false, false, false).parse());
        // Exactly one error is required, so a message caused by an earlier error cannot hide
        // behind the one a test checks.
        assertEquals(1, errors.getNumberOfErrors());
        return out.toString().trim();
    }

    @Test
    void everyStatementKind() {
        final Collector c = collect(
            "var a = 1, b;\n" +
            "if (a) b = 2; else { b = 3; }\n" +
            "while (a < 10) a++;\n" +
            "do { a-- } while (a > 0)\n" +
            "for (var i = 0; i < 3; i++) {}\n" +
            "for (var k in o) {}\n" +
            "for each (v in o) {}\n" +
            "switch (a) { case 1: b = 1; break; case 2: default: b = 0; }\n" +
            "try { throw new Error('x'); } catch (e if e instanceof TypeError) {} catch (e) {} finally { b = 4; }\n" +
            "with (o) { p = 1; }\n" +
            "lab: { break lab; }\n" +
            "x = a ? b : c;\n");
        // The for each loop declares no var, so v adds no VarNode.
        assertEquals(4, c.get(VarNode.class).size()); // a, b, i, k
        assertEquals(1, c.get(IfNode.class).size());
        assertEquals(1, c.get(WhileNode.class).size());
        assertEquals(1, c.get(DoWhileNode.class).size());
        // The plain loop, the for-in and the for each all parse as ForNode; the flags checked
        // below tell them apart.
        assertEquals(3, c.get(ForNode.class).size());
        assertEquals(1, c.get(SwitchNode.class).size());
        // The empty case 2 still counts as a CaseNode next to case 1 and default, which gives 3.
        assertEquals(3, c.get(CaseNode.class).size());
        assertEquals(1, c.get(TryNode.class).size());
        // The conditional catch (e if ...) is a CatchNode of its own, separate from the plain
        // catch.
        assertEquals(2, c.get(CatchNode.class).size());
        assertEquals(1, c.get(ThrowNode.class).size());
        assertEquals(1, c.get(WithNode.class).size());
        assertEquals(1, c.get(LabelNode.class).size());
        // One break is inside the switch and one is labelled.
        assertEquals(2, c.get(BreakNode.class).size());
        assertEquals(1, c.get(TernaryNode.class).size());

        final List<ForNode> fors = c.get(ForNode.class);
        assertFalse(fors.get(0).isForIn());
        assertTrue(fors.get(1).isForIn() && !fors.get(1).isForEach());
        assertTrue(fors.get(1).getInit() instanceof VarNode);
        assertTrue(fors.get(2).isForIn() && fors.get(2).isForEach());

        final SwitchNode sw = c.get(SwitchNode.class).get(0);
        // default is the third case in source order, index 2, and the same object that
        // getDefaultCase returns.
        assertSame(sw.getCases().get(2), sw.getDefaultCase());
        // The unlabelled break targets its switch, while the labelled break below targets the
        // label's body block rather than the LabelNode itself.
        assertSame(sw, c.get(BreakNode.class).get(0).getTargetNode());

        final List<CatchNode> catches = c.get(CatchNode.class);
        assertNotNull(catches.get(0).getExceptionCondition());
        assertNull(catches.get(1).getExceptionCondition());
        assertNotNull(c.get(TryNode.class).get(0).getFinallyBody());

        final LabelNode label = c.get(LabelNode.class).get(0);
        assertSame(label.getBody(), c.get(BreakNode.class).get(1).getTargetNode());
    }

    @Test
    void operatorsFollowPrecedence() {
        // This collector serves the new, regex and division checks; the precedence shape is
        // checked on a smaller statement parsed on its own.
        final Collector c = collect("x = 1 + 2 * 3 - -a << 1 || b && !c; y = new A.B(1).c; z = a / b / c; r = /ab+c/gi;");
        final BinaryNode assign = (BinaryNode)((ExecuteNode)parse("x = 1 + 2 * 3;").getStatements().get(0)).getExpression();
        assertEquals(TokenType.ASSIGN, assign.tokenType());
        final BinaryNode add = (BinaryNode)assign.rhs();
        assertEquals(TokenType.ADD, add.tokenType());
        // Trace for x = 1 + 2 * 3: ASSIGN sits at the top, its rhs is ADD, and ADD's rhs is MUL,
        // so 2 * 3 groups before the addition.
        assertEquals(TokenType.MUL, add.rhs().tokenType());

        final UnaryNode newNode = c.get(UnaryNode.class).stream().filter(u -> u.isTokenType(TokenType.NEW)).findFirst().get();
        // new A.B(1) becomes a NEW node whose operand is the call with one argument, so the
        // argument list belongs to the constructor call and not to the later .c.
        assertTrue(newNode.rhs() instanceof CallNode);
        assertEquals(1, ((CallNode)newNode.rhs()).getArgs().size());

        final LiteralNode<?> regex = (LiteralNode<?>)((BinaryNode)((ExecuteNode)parse("r = /ab+c/gi;").getStatements().get(0)).getExpression()).rhs();
        final Lexer.RegexToken value = (Lexer.RegexToken)regex.getValue();
        // The regex literal keeps its body and its flags as separate strings.
        assertEquals("ab+c", value.getExpression());
        assertEquals("gi", value.getOptions());
        // Exactly two DIV nodes come from a / b / c, so /ab+c/gi in the same source is lexed as a
        // regex, not as division.
        assertTrue(c.get(BinaryNode.class).stream().filter(b -> b.isTokenType(TokenType.DIV)).count() == 2);
    }

    @Test
    void functionsAreRecordedInTheirParent() {
        final FunctionNode script = parse(
            "function f(a, b) { return arguments.length; }\n" +
            "var g = function () { eval('1'); return function h() {}; };\n");
        assertTrue(script.isScript());
        // The whole program is itself a FunctionNode, and h is listed under g rather than the
        // script, which leaves the script with 2 functions.
        assertEquals("runScript", script.getName());
        final List<FunctionNode> functions = script.getFunctions();
        assertEquals(2, functions.size());

        final FunctionNode f = functions.get(0);
        assertTrue(f.isStatement());
        assertEquals("f", f.getIdent().getName());
        assertEquals(2, f.getParameters().size());
        // f reads arguments, which marks it as var-arg.
        assertTrue(f.isVarArg());
        // A function declaration gets a var whose initializer refers back to the same
        // FunctionNode.
        assertSame(f, ((ReferenceNode)f.getFunctionVarNode().getInit()).getReference());

        final FunctionNode g = functions.get(1);
        assertFalse(g.isStatement());
        // A call to eval inside g marks g with hasEval.
        assertTrue(g.hasEval());
        assertEquals(1, g.getFunctions().size());
        assertEquals(1, script.getDeclarations().size());
    }

    @Test
    void jumpsKnowTargetsTriesAndWithNesting() {
        final Collector c = collect(
            "outer: for (;;) { while (x) { try { continue outer; } finally { y(); } } }\n" +
            "try { for (;;) { with (o) { break; } } } finally {}\n" +
            "function f() { try { return 1; } catch (e) {} }\n");
        final ForNode outer = c.get(ForNode.class).get(0);
        final ContinueNode cont = c.get(ContinueNode.class).get(0);
        assertSame(outer, cont.getTargetNode());
        // A continue records the nearest enclosing try, here the try/finally inside the while.
        assertSame(c.get(TryNode.class).get(0), cont.getTryChain());

        final BreakNode brk = c.get(BreakNode.class).get(0);
        assertSame(c.get(ForNode.class).get(1), brk.getTargetNode());
        assertNull(brk.getTryChain()); // the try is outside the loop
        // The with block between the loop and the break gives a nesting level of 1.
        assertEquals(1, brk.getScopeNestingLevel());

        // The third TryNode in visiting order is the one inside f, and the return in its try block
        // records it even though that try has only a catch.
        assertSame(c.get(TryNode.class).get(2), c.get(ReturnNode.class).get(0).getTryChain());
    }

    @Test
    void objectLiteralAccessorsShareOneProperty() {
        final Collector c = collect("o = { a: 1, 'b': 2, 3: 3, get x() { return 1; }, set x(v) {}, get: 4 };");
        final List<Node> elements = c.get(ObjectNode.class).get(0).getElements();
        // Six entries give five elements, because get x and set x merge into one PropertyNode.
        assertEquals(5, elements.size());
        final PropertyNode x = (PropertyNode)elements.get(3);
        // The merged accessor property has a getter and a setter and no value.
        assertNull(x.getValue());
        assertNotNull(x.getGetter());
        assertNotNull(x.getSetter());
        // "get: 4" is an ordinary property whose key is an identifier named get.
        assertEquals("get", ((IdentNode)((PropertyNode)elements.get(4)).getKey()).getName());
    }

    @Test
    void semicolonsAreInsertedAtLineEnds() {
        final Collector c = collect("function f() { return\n1 }\na = 1\nb = a\n++c");
        // A line break after return ends the statement, so return has no expression and 1 becomes
        // a statement of its own.
        assertNull(c.get(ReturnNode.class).get(0).getExpression());
        final List<UnaryNode> unaries = c.get(UnaryNode.class);
        assertEquals(1, unaries.size());
        // After a line break, ++ binds to c as a prefix instead of to a as a postfix, so the only
        // UnaryNode is INCPREFIX.
        assertEquals(TokenType.INCPREFIX, unaries.get(0).tokenType());
    }

    @Test
    void blockStatementsComeAsExecuteNodesAndBracesOfBodiesAreNotNested() {
        final FunctionNode script = parse("{ a = 1; } if (a) { b = 2; }");
        // A bare block statement is wrapped in an ExecuteNode whose expression is the Block.
        assertTrue(((ExecuteNode)script.getStatements().get(0)).getExpression() instanceof Block);
        final IfNode ifNode = (IfNode)script.getStatements().get(1);
        // The braces of the if body add no nested Block, so the body's first statement is already
        // the ExecuteNode holding the assignment.
        assertTrue(ifNode.getPass().getStatements().get(0) instanceof ExecuteNode);
        assertTrue(((ExecuteNode)ifNode.getPass().getStatements().get(0)).getExpression() instanceof BinaryNode);
    }

    @Test
    void syntaxErrorsReportLineAndColumn() {
        assertEquals("test.js:2:9: Unexpected token ;", error("var a = 1;\nvar b = ;"));
        // The reported position is the opening quote at column 5, not the end of the line.
        assertTrue(error("x = 'abc").startsWith("test.js:1:5: Unterminated string"));
        // Column 22 is where the label name nope starts, after "continue " at columns 13 to 21.
        assertTrue(error("while (1) { continue nope; }").startsWith("test.js:1:22: Undefined label nope"));
        assertTrue(error("break;").contains("break outside"));
        // Column 3 is the = that has a literal on its left.
        assertTrue(error("1 = 2;").startsWith("test.js:1:3:"));
        assertEquals("test.js:1:5: \"class\" is a reserved word", error("var class = 1;"));
        // With the second boolean set to true, the parser accepts the reserved word class as a
        // variable name and returns a tree.
        assertNotNull(new Parser(new Source("t.js", "var class = 1;"), new ErrorManager(), false, true, false).parse());
    }
}
