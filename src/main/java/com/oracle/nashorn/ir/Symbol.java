package com.oracle.nashorn.ir;

import com.oracle.nashorn.codegen.Type;

/**
 * A named value: a variable, parameter, temporary or scope name, with its type and local slot.
 */
public final class Symbol {
    /** Kind: temporary. */
    public static final int IS_TEMP = 1;

    /** Kind: lives in a scope object (undeclared, global or captured). */
    public static final int IS_SCOPE = 2;

    /** Kind: variable. */
    public static final int IS_VAR = 3;

    /** Kind: parameter. */
    public static final int IS_PARAM = 4;

    /** Mask of the kind bits. */
    public static final int KINDMASK = 0x0f;

    /** Flag: made by the compiler. */
    public static final int IS_INTERNAL = 0x10;

    /** Flag: the {@code this} symbol. */
    public static final int IS_THIS = 0x20;

    /** Name. */
    private final String name;

    /** Kind and flags. */
    private int flags;

    /** Defining block, or null. */
    private final Block block;

    /** Type of the value. */
    private Type type;

    /** Has a type been set? Until then the type is OBJECT and the first one set replaces it. */
    private boolean typed;

    /** Local slot, -1 if none. */
    private int slot;

    /** Does the symbol need a local slot? */
    private boolean needsSlot;

    /**
     * Constructor
     *
     * @param name  name
     * @param flags kind and flags
     * @param node  defining node or null (not kept)
     * @param block defining block or null
     */
    public Symbol(final String name, final int flags, final Node node, final Block block) {
        // The node argument is not stored. The type starts as OBJECT with typed false, so the
        // first setType replaces it outright.
        this.name  = name;
        this.block = block;
        this.type  = Type.OBJECT;
        this.slot  = -1;
        // Called last so that needsSlot follows the kind. The slot is already -1, so no slot is
        // assigned here.
        setFlags(flags);
    }

    /** @return the name */
    public String getName() {
        return name;
    }

    /**
     * Set kind and flags. Variables and parameters need a slot, other kinds do not.
     *
     * @param flags kind and flags
     */
    public void setFlags(final int flags) {
        this.flags = flags;
        final int kind = flags & KINDMASK;
        // Only the kind bits decide this, not the flags. For example, 0x11 (IS_TEMP with
        // IS_INTERNAL) has kind 1 and needs no slot. Changing to a kind other than var or param
        // clears any slot already set.
        setNeedsSlot(kind == IS_VAR || kind == IS_PARAM);
    }

    /** @return the function that defines the symbol, or null */
    public FunctionNode findFunction() {
        // A symbol with no defining block has no function.
        return block == null ? null : block.getFunction();
    }

    /** @return the type */
    public Type getType() {
        return type;
    }

    /**
     * Set the type. A name keeps the widest type it was given; a temporary takes the new one.
     *
     * @param type the type
     */
    public void setType(final Type type) {
        // A non-temporary combines its old and new type through Type.widest once it has been
        // typed. A temporary always takes the new type, and so does any symbol on its first call.
        this.type  = typed && !isTemp() ? Type.widest(this.type, type) : type;
        this.typed = true;
    }

    /** @param clazz Java class whose values the symbol holds */
    public void setType(final Class<?> clazz) {
        setType(Type.typeFor(clazz));
    }

    /** @return local slot, -1 if none */
    public int getSlot() {
        return slot;
    }

    /** @param slot local slot, -1 for none */
    public void setSlot(final int slot) {
        // Not checked against needsSlot; a later setNeedsSlot(false) resets it to -1.
        this.slot = slot;
    }

    /** @return true if a slot is assigned */
    public boolean hasSlot() {
        return slot >= 0;
    }

    /** @return true if the symbol needs a local slot */
    public boolean needsSlot() {
        return needsSlot;
    }

    /**
     * Set whether the symbol needs a local slot; without the need it loses its slot.
     *
     * @param needsSlot does the symbol need a slot
     */
    public void setNeedsSlot(final boolean needsSlot) {
        this.needsSlot = needsSlot;
        // Clearing the need drops the slot. Setting it to true does not assign one.
        if (!needsSlot) {
            slot = -1;
        }
    }

    /**
     * Kinds are small numbers in the low four bits, not single bits. IS_VAR is 3, which equals
     * IS_TEMP | IS_SCOPE, so kinds must be compared with ==, never tested with flags & IS_VAR. For
     * example, flags 0x13 is an internal variable: 0x13 & 0x0f gives 3.
     */
    private int kind() {
        return flags & KINDMASK;
    }

    /** @return true for a temporary */
    public boolean isTemp() {
        return kind() == IS_TEMP;
    }

    /** @return true if the value lives in a scope object */
    public boolean isScope() {
        return kind() == IS_SCOPE;
    }

    /** @return true for a variable */
    public boolean isVar() {
        return kind() == IS_VAR;
    }

    /** @return true for a parameter */
    public boolean isParam() {
        return kind() == IS_PARAM;
    }

    /** @return true if made by the compiler */
    public boolean isInternal() {
        return (flags & IS_INTERNAL) != 0;
    }

    /** @return true for {@code this} */
    public boolean isThis() {
        return (flags & IS_THIS) != 0;
    }

    /** @return true if boolean */
    public boolean isBoolean() {
        return Type.isBooleanType(type);
    }

    /** @return true if int */
    public boolean isInteger() {
        return Type.isIntegerType(type);
    }

    /** @return true if uint32 */
    public boolean isUint32() {
        return Type.isUint32Type(type);
    }

    /** @return true if long */
    public boolean isLong() {
        return Type.isLongType(type);
    }

    /** @return true if number */
    public boolean isNumber() {
        return Type.isNumberType(type);
    }

    /** @return true if numeric */
    public boolean isNumeric() {
        return Type.isNumericType(type);
    }

    /** @return true if object */
    public boolean isObject() {
        return Type.isObjectType(type);
    }

    /** @return true if the value takes two JVM words */
    public boolean isCategory2() {
        // On the JVM, long and double values fill two consecutive local slots, so such a symbol
        // also uses slot + 1.
        return Type.isCategory2Type(type);
    }

    @Override
    public String toString() {
        final StringBuilder sb = new StringBuilder(name);
        sb.append(' ').append(type);
        // Kind values outside the four known ones add no word.
        switch (kind()) {
        case IS_TEMP:
            sb.append(" temp");
            break;
        case IS_SCOPE:
            sb.append(" scope");
            break;
        case IS_VAR:
            sb.append(" var");
            break;
        case IS_PARAM:
            sb.append(" param");
            break;
        default:
            break;
        }
        if (isInternal()) {
            sb.append(" internal");
        }
        if (hasSlot()) {
            sb.append(" slot=").append(slot);
        }
        return sb.toString();
    }
}
