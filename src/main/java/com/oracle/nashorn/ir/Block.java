package com.oracle.nashorn.ir;

import com.oracle.nashorn.codegen.Frame;
import com.oracle.nashorn.runtime.Source;

import java.io.PrintStream;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.objectweb.asm.Label;

/**
 * A list of statements with its own symbol table. Blocks nest through their parent link; a
 * function's outermost block is its {@link FunctionNode}.
 */
public class Block extends Node {
    /** Enclosing block, null for the script. */
    private Block parent;

    /** Function containing the block. */
    private FunctionNode function;

    /** Statements. */
    private List<Node> statements;

    /** Symbols defined in this block, by name. */
    private LinkedHashMap<String, Symbol> symbols;

    /** Local slots of the block. */
    private Frame frame;

    /** Label at block entry. */
    private Label entryLabel;

    /** Label at block exit, also the target of breaks to a labelled block. */
    private Label breakLabel;

    /**
     * Constructor
     *
     * @param source   source
     * @param token    token
     * @param finish   end position
     * @param parent   enclosing block or null
     * @param function function containing the block (null for a function's own block)
     */
    public Block(final Source source, final long token, final int finish, final Block parent, final FunctionNode function) {
        super(source, token, finish);
        this.parent     = parent;
        this.function   = function;
        this.statements = new ArrayList<>();
        this.symbols    = new LinkedHashMap<>();
        this.entryLabel = new Label();
        this.breakLabel = new Label();
    }

    @Override
    protected void copyChildren(final Map<Node, Node> copies) {
        // The symbol map is a new map that holds the same Symbol objects. The labels are new, so
        // the copy and the original share no jump targets.
        parent     = copyRef(parent, copies);
        function   = copyRef(function, copies);
        symbols    = new LinkedHashMap<>(symbols);
        entryLabel = new Label();
        breakLabel = new Label();
        final List<Node> newStatements = new ArrayList<>();
        for (final Node statement : statements) {
            newStatements.add(copy(statement, copies));
        }
        statements = newStatements;
    }

    @Override
    public Node accept(final NodeVisitor visitor) {
        // Restored in the finally block, so visitor.block is back to the enclosing block even if a
        // visit throws.
        final Block saved = visitor.block;
        visitor.block = this;
        try {
            if (visitor.visit(this, true) != null) {
                acceptList(statements, visitor);
                return visitor.visit(this, false);
            }
            return this;
        } finally {
            visitor.block = saved;
        }
    }

    /** @return the enclosing block or null */
    public Block getParent() {
        return parent;
    }

    /** @return the function containing this block */
    public FunctionNode getFunction() {
        return function;
    }

    /** @return the statements */
    public List<Node> getStatements() {
        return statements;
    }

    /** @param statements new statements */
    public void setStatements(final List<Node> statements) {
        this.statements = statements;
    }

    /** @param statement statement to append */
    public void addStatement(final Node statement) {
        statements.add(statement);
    }

    /** @return the frame of local slots, or null before lowering */
    public Frame getFrame() {
        return frame;
    }

    /** @param frame frame of local slots */
    public void setFrame(final Frame frame) {
        this.frame = frame;
    }

    /** @return label at block entry */
    public Label getEntryLabel() {
        return entryLabel;
    }

    /** @return label at block exit */
    public Label getBreakLabel() {
        return breakLabel;
    }

    /**
     * Define a symbol in this block. Defining a name again yields the existing symbol (a scope
     * name takes the new kind); a name held by a compiler symbol cannot be redefined. Variables
     * are function scoped: a variable defined in an enclosing block of the same function is
     * reused. The defining node, if any, gets the symbol.
     *
     * @param name  name
     * @param flags kind and flags, see {@link Symbol}
     * @param node  defining node or null
     * @return the symbol, or null on a conflict
     */
    public Symbol defineSymbol(final String name, final int flags, final Node node) {
        Symbol symbol = symbols.get(name);
        // Only plain variables search enclosing blocks. The walk stops at the function's own block
        // or at the root, so it never reaches an enclosing function.
        if (symbol == null && (flags & Symbol.KINDMASK) == Symbol.IS_VAR) {
            for (Block b = this; b != getFunction() && b.getParent() != null; b = b.getParent()) {
                symbol = b.getParent().symbols.get(name);
                if (symbol != null) {
                    break;
                }
            }
        }
        if (symbol != null) {
            // Internal and this symbols cannot be redefined. Callers must handle the null return.
            if (symbol.isInternal() || symbol.isThis()) {
                return null;
            }
            // A scope symbol takes the new kind unless the new kind is also scope.
            if (symbol.isScope() && (flags & Symbol.KINDMASK) != Symbol.IS_SCOPE) {
                symbol.setFlags(flags);
            }
        } else {
            // A new symbol is owned by this block and gets a frame slot, if a frame is found.
            symbol = new Symbol(name, flags, node, this);
            symbols.put(name, symbol);
            addToFrame(symbol);
        }
        if (node != null) {
            // The node gets the symbol even when an existing symbol is reused.
            node.setSymbol(symbol);
        }
        return symbol;
    }

    /**
     * Add a symbol to the frame of this block or, before it has one, to that of the nearest
     * enclosing block of the same function that has one.
     */
    void addToFrame(final Symbol symbol) {
        // Stops at the function's own block, so a symbol never enters an enclosing function's
        // frame. If no block up to that point has a frame, the symbol is in none.
        for (Block b = this; b != null; b = b.getParent()) {
            if (b.frame != null) {
                b.frame.addSymbol(symbol);
                return;
            }
            // This holds only for the function's own block, which ends the walk at the function
            // boundary.
            if (b == b.getFunction()) {
                return;
            }
        }
    }

    /**
     * Find a symbol by name in this block and the enclosing ones, out to the script.
     *
     * @param name name
     * @return the symbol or null
     */
    public Symbol findSymbol(final String name) {
        // Unlike defineSymbol, this crosses function boundaries out to the script.
        for (Block b = this; b != null; b = b.getParent()) {
            final Symbol symbol = b.symbols.get(name);
            if (symbol != null) {
                return symbol;
            }
        }
        return null;
    }

    /**
     * Find a symbol defined in this block.
     *
     * @param name name
     * @return the symbol or null
     */
    public Symbol findLocalSymbol(final String name) {
        return symbols.get(name);
    }

    /**
     * Use a name that no block defines: it becomes a scope symbol of the function, looked up at
     * run time, and the identifier gets it.
     *
     * @param name  name
     * @param ident identifier using the name
     * @return the symbol
     */
    public Symbol useSymbol(final String name, final IdentNode ident) {
        final Block fn = getFunction();
        Symbol symbol = fn.symbols.get(name);
        if (symbol == null) {
            // Owned by the function's block and not added to any frame, since it is looked up at
            // run time.
            symbol = new Symbol(name, Symbol.IS_SCOPE, ident, fn);
            fn.symbols.put(name, symbol);
        }
        ident.setSymbol(symbol);
        return symbol;
    }

    /**
     * Set the parent and function links of every block below this one to the block and function
     * that enclose it, e.g. after statements were moved between blocks. A nested function only
     * gets its parent link; its own blocks are left alone.
     *
     * @param fn function containing this block
     */
    public void fixBlockChain(final FunctionNode fn) {
        // Holds the blocks currently entered; its top is the parent of the next block found.
        final Deque<Block> enclosing = new ArrayDeque<>();
        accept(new NodeVisitor() {
            @Override
            public Node visit(final Block b, final boolean onset) {
                return chain(b, onset);
            }

            @Override
            public Node visit(final FunctionNode f, final boolean onset) {
                // Returning null skips the nested function's body and its leave call, so its own
                // blocks keep their links.
                if (f != Block.this) {
                    f.setParent(enclosing.peek());
                    return null;
                }
                return chain(f, onset);
            }

            private Node chain(final Block b, final boolean onset) {
                if (onset) {
                    // The starting block keeps its own links; only blocks below it are relinked.
                    if (b != Block.this) {
                        b.parent   = enclosing.peek();
                        b.function = fn;
                    }
                    // chain always returns b, so every push on entry is matched by a pop on leave.
                    enclosing.push(b);
                } else {
                    enclosing.pop();
                }
                return b;
            }
        });
    }

    /** @param parent the enclosing block */
    void setParent(final Block parent) {
        this.parent = parent;
    }

    /**
     * Print the symbols of this block.
     *
     * @param stream stream to print on
     */
    public void printSymbols(final PrintStream stream) {
        // LinkedHashMap, so symbols print in the order they were defined.
        for (final Symbol symbol : symbols.values()) {
            stream.println(symbol);
        }
    }
}
