package com.oracle.nashorn.codegen;

import com.oracle.nashorn.ir.AccessNode;
import com.oracle.nashorn.ir.BaseNode;
import com.oracle.nashorn.ir.IdentNode;
import com.oracle.nashorn.ir.IndexNode;
import com.oracle.nashorn.ir.Node;
import com.oracle.nashorn.ir.Symbol;

/**
 * This class manages code generation for assignments. It is also used
 * by initializations.
 *
 */

public abstract class Store {
    /** The assignment expression */
    private final Node assignNode;

    /** The target expression */
    private final Node target;

    /** Code generator */
    private final CodeGenerator codegen;

    /** Method generator */
    private final MethodGenerator method;

    /** Discard result? */
    private final boolean alwaysDiscard;

    /** Current stack depth */
    private int depth;

    /** Quick symbol */
    private Symbol quick;

    /**
     * Constructor
     *
     * @param codegen the code generator
     * @param assignNode assignment or initialize node
     * @param target target node where the contents will be saved after evaluation
     */
    Store(final CodeGenerator codegen, final Node assignNode, final Node target) {
        // Generates the code for an assignment in four fixed steps: push the target's base or
        // scope, evaluate the value, optionally keep a copy as the expression's result, then
        // convert and store.
        this.codegen     = codegen;
        this.method      = codegen.getMethod();
        this.assignNode  = assignNode;
        this.target      = target;
        // When the assignment node is its own target, the stored value is never left behind as a
        // result.
        this.alwaysDiscard = assignNode == target;
    }

    /**
     * Constructor - single node version
     *
     * @param codegen    the code generator
     * @param assignNode assignment or initialize node
     */
    Store(final CodeGenerator codegen, final Node assignNode) {
        this(codegen, assignNode, assignNode);
    }

    /**
     * Generate the prologue for the store, if such is needed before evaluation
     */
    private void prologue() {
        final Symbol targetSymbol = target.getSymbol();

        // Scope identifiers need the scope object below the value for dynamicSet. Local
        // identifiers need nothing pushed.
        if (target instanceof IdentNode) {
            if (targetSymbol.isScope()) {
                method.load(codegen.getFunctionNode().getScopeNode().getSymbol());
                depth++;
            }
        } else if (target instanceof BaseNode) {
            final BaseNode baseNode = (BaseNode)target;
            final Node base = baseNode.getBase();
            codegen.load(base, Type.OBJECT);
            depth++;

            if (target instanceof IndexNode) {
                final IndexNode indexNode = (IndexNode)target;
                final Node index = indexNode.getIndex();
                codegen.load(index, index.isNumeric() ? Type.NUMBER : Type.OBJECT);
                // A numeric index is a double and takes two stack slots, so depth counts it as 2.
                depth += (index.isNumeric()) ? 2 : 1;
            }
        }
    }

    /**
     * Generate a symbol for a quick variable that can be used to store
     * a node value in order to pass it to the dynamicSet epilogue
     * @param type the symbol type
     * @return new slotted symbol
     */
    private Symbol quickSymbol(final Type type) {
        // The quick variable takes the next free frame slot and a unique name, so it does not
        // clash with the existing locals.
        final String name = codegen.getCompiler().uniqueName("$quick");
        final Symbol symbol = new Symbol(name, Symbol.IS_INTERNAL | Symbol.IS_TEMP, null, null);
        symbol.setType(type);
        symbol.setSlot(codegen.getBlock().getFrame().getSlotCount());
        return symbol;
    }

    /**
     * Conditionally dup the value if we need to return it
     */
    protected void storeNonDiscard() {
        // The result is kept only if the expression's value is used. Otherwise the discard flag is
        // reset so the node can be generated again.
        if (!assignNode.shouldDiscard() && !alwaysDiscard) {
            final Symbol symbol = assignNode.getSymbol();
            if (symbol.hasSlot()) {
                method.duplicate(symbol);
                method.store(symbol);
            } else {
                // If the value cannot be duplicated under the prologue operands, which are depth
                // slots deep, it is saved in a quick local and reloaded after the store.
                if (!method.duplicate(symbol.getType(), depth)) {
                    method.duplicate(symbol);
                    // The quick slot takes the assignment node symbol's type.
                    quick = quickSymbol(symbol.getType());
                    method.store(quick);
                }
            }
        } else {
            assignNode.setDiscard(false);
        }
    }

    /**
     * The epilogue is where the new value on the stack needs
     * to be converted to the type of the target and stored
     */
    private void epilogue() {
        final Symbol targetSymbol = target.getSymbol();
        final Type  targetType = targetSymbol.getType();

        // The value is converted from the assignment's type to the target's type before any kind
        // of store.
        method.convert(assignNode.getSymbol(), targetType);

        if (target instanceof IdentNode) {
            final IdentNode identNode = (IdentNode)target;

            if (target.getSymbol().isScope()) {
                method.dynamicSet(identNode.getName(), targetSymbol);
            } else {
                assert targetSymbol != null;
                method.store(targetSymbol);
            }
        } else if (target instanceof BaseNode) {
            if (target instanceof IndexNode) {
                final IndexNode indexNode = (IndexNode)target;
                final Node index = indexNode.getIndex();
                method.dynamicSetIndex(index.getSymbol(), targetSymbol);
            } else {
                final AccessNode accessNode = (AccessNode)target;
                final IdentNode identNode = accessNode.getProperty();
                method.dynamicSet(identNode.getName(), targetSymbol);
            }
        }
    }

    /**
     * Evaluate the store value and generate code that will leave
     * a value on the stack, which can be given using
     * {@link Store#storeNonDiscard()} later
     */
    protected abstract void evaluate();


    /**
     * Execute code generation for this store
     */
    void store() {
        // The order matters: the prologue operands must sit under the value, and any copy must be
        // taken before the epilogue consumes it.
        prologue();
        evaluate();
        storeNonDiscard();
        epilogue();

        // Puts the saved result back on the stack after the store has consumed the stored value.
        if (quick != null) {
            method.load(quick);
        }
    }
}
