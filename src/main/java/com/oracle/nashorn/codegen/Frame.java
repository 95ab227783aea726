package com.oracle.nashorn.codegen;

import com.oracle.nashorn.ir.Symbol;

import java.util.ArrayList;

/**
 * The local variables of one block. Slots continue after those of the enclosing frame, so a
 * nested block never reuses a slot that is still live outside it.
 */
public final class Frame {
    /** Enclosing frame, null for a function's outermost frame. */
    private final Frame previous;

    /** Symbols in definition order. */
    private final ArrayList<Symbol> variables = new ArrayList<>();

    /** First free slot after this frame's variables. */
    private int slotCount;

    /**
     * Constructor
     *
     * @param previous enclosing frame or null
     */
    public Frame(final Frame previous) {
        this.previous = previous;
    }

    /**
     * @return the enclosing frame, or null
     */
    public Frame getPrevious() {
        return previous;
    }

    /**
     * Add a symbol to this frame.
     *
     * @param symbol symbol defined in the block of this frame
     */
    public void addSymbol(final Symbol symbol) {
        variables.add(symbol);
    }

    /**
     * @return the symbols of this frame in definition order
     */
    public ArrayList<Symbol> getVariables() {
        return variables;
    }

    /**
     * Give every symbol that needs a slot the next free slot, in definition order, starting after
     * the enclosing frame's slots; long and double values take two. Symbols without the need lose their slot.
     */
    public void realign() {
        // Numbering continues from the enclosing frame's count as of its last realign, so an outer
        // frame must be realigned before its inner frames. Before any realign that count is 0.
        int slot = previous == null ? 0 : previous.getSlotCount();
        for (final Symbol symbol : variables) {
            if (symbol.needsSlot()) {
                symbol.setSlot(slot);
                // Example: starting at 3 with an int, a double and an int gives slots 3, 4 and 6,
                // and a count of 7.
                slot += symbol.isCategory2() ? 2 : 1;
            } else {
                // Minus one marks a symbol that has no slot.
                symbol.setSlot(-1);
            }
        }
        slotCount = slot;
    }

    /**
     * @return the first slot after this frame's variables
     */
    public int getSlotCount() {
        return slotCount;
    }
}
