package com.oracle.nashorn.ir;

/**
 * Visitor that dispatches unary, binary and ternary nodes on their operator to one
 * {@code visitOP} method per operator. Every method here returns the node unchanged.
 */
public abstract class NodeOperatorVisitor extends NodeVisitor {

    @Override
    public Node visit(final UnaryNode unaryNode, final boolean onset) {
        // Dispatch on the token type. Returning the node unchanged on entry lets accept visit the
        // children, while a visit method that returns null on entry skips them. The result on
        // leave replaces the node in its parent.
        switch (unaryNode.tokenType()) {
        // ADD and SUB have unary and binary overloads; overriding one leaves the other untouched.
        case ADD:
            return visitADD(unaryNode, onset);
        case BIT_NOT:
            return visitBIT_NOT(unaryNode, onset);
        case CONVERT:
            return visitCONVERT(unaryNode, onset);
        // All four increment and decrement forms share visitDECINC; the token type tells them
        // apart.
        case INCPREFIX:
        case INCPOSTFIX:
        case DECPREFIX:
        case DECPOSTFIX:
            return visitDECINC(unaryNode, onset);
        case DELETE:
            return visitDELETE(unaryNode, onset);
        case DISCARD:
            return visitDISCARD(unaryNode, onset);
        case NEW:
            return visitNEW(unaryNode, onset);
        case NOT:
            return visitNOT(unaryNode, onset);
        case SUB:
            return visitSUB(unaryNode, onset);
        case TYPEOF:
            return visitTYPEOF(unaryNode, onset);
        case VOID:
            return visitVOID(unaryNode, onset);
        // Unlisted unary token types get no hook. On entry the node is returned, so its children
        // are still visited, and on leave it is kept.
        default:
            return unaryNode;
        }
    }

    @Override
    public Node visit(final BinaryNode binaryNode, final boolean onset) {
        // Each compound assignment has its own method. None is routed to visitASSIGN or to the
        // plain operator method, so overriding visitASSIGN alone misses them.
        switch (binaryNode.tokenType()) {
        case ADD:
            return visitADD(binaryNode, onset);
        case AND:
            return visitAND(binaryNode, onset);
        case ASSIGN:
            return visitASSIGN(binaryNode, onset);
        case ASSIGN_ADD:
            return visitASSIGN_ADD(binaryNode, onset);
        case ASSIGN_BIT_AND:
            return visitASSIGN_BIT_AND(binaryNode, onset);
        case ASSIGN_BIT_OR:
            return visitASSIGN_BIT_OR(binaryNode, onset);
        case ASSIGN_BIT_XOR:
            return visitASSIGN_BIT_XOR(binaryNode, onset);
        case ASSIGN_DIV:
            return visitASSIGN_DIV(binaryNode, onset);
        case ASSIGN_MOD:
            return visitASSIGN_MOD(binaryNode, onset);
        case ASSIGN_MUL:
            return visitASSIGN_MUL(binaryNode, onset);
        case ASSIGN_SAR:
            return visitASSIGN_SAR(binaryNode, onset);
        case ASSIGN_SHL:
            return visitASSIGN_SHL(binaryNode, onset);
        case ASSIGN_SHR:
            return visitASSIGN_SHR(binaryNode, onset);
        case ASSIGN_SUB:
            return visitASSIGN_SUB(binaryNode, onset);
        case BIND:
            return visitBIND(binaryNode, onset);
        case BIT_AND:
            return visitBIT_AND(binaryNode, onset);
        case BIT_OR:
            return visitBIT_OR(binaryNode, onset);
        case BIT_XOR:
            return visitBIT_XOR(binaryNode, onset);
        case COMMALEFT:
            return visitCOMMALEFT(binaryNode, onset);
        case COMMARIGHT:
            return visitCOMMARIGHT(binaryNode, onset);
        case DIV:
            return visitDIV(binaryNode, onset);
        // Loose and strict equality dispatch separately, as do NE and NE_STRICT.
        case EQ:
            return visitEQ(binaryNode, onset);
        case EQ_STRICT:
            return visitEQ_STRICT(binaryNode, onset);
        case GE:
            return visitGE(binaryNode, onset);
        case GT:
            return visitGT(binaryNode, onset);
        case IN:
            return visitIN(binaryNode, onset);
        case INSTANCEOF:
            return visitINSTANCEOF(binaryNode, onset);
        case LE:
            return visitLE(binaryNode, onset);
        case LT:
            return visitLT(binaryNode, onset);
        case MOD:
            return visitMOD(binaryNode, onset);
        case MUL:
            return visitMUL(binaryNode, onset);
        case NE:
            return visitNE(binaryNode, onset);
        case NE_STRICT:
            return visitNE_STRICT(binaryNode, onset);
        case OR:
            return visitOR(binaryNode, onset);
        // SAR, SHL and SHR each have their own method, separate from their assignment forms.
        case SAR:
            return visitSAR(binaryNode, onset);
        case SHL:
            return visitSHL(binaryNode, onset);
        case SHR:
            return visitSHR(binaryNode, onset);
        case SUB:
            return visitSUB(binaryNode, onset);
        // Unlisted binary token types fall through unchanged, as for unary nodes.
        default:
            return binaryNode;
        }
    }

    @Override
    public Node visit(final TernaryNode ternaryNode, final boolean onset) {
        // Every ternary node goes to visitTernary, whatever its token type.
        return visitTernary(ternaryNode, onset);
    }

    /**
     * Visit a conditional expression.
     *
     * @param ternaryNode the node
     * @param onset       true before the children, false after
     * @return the node or its replacement
     */
    public Node visitTernary(final TernaryNode ternaryNode, final boolean onset) {
        // Default: keep the node, so on entry the children are still visited.
        return ternaryNode;
    }

    /**
     * Visit unary ADD.
     *
     * @param unaryNode the node
     * @param onset     true before the children, false after
     * @return the node or its replacement
     */
    public Node visitADD(final UnaryNode unaryNode, final boolean onset) {
        // Unary overload; binary ADD goes to visitADD(BinaryNode, boolean).
        return unaryNode;
    }

    /**
     * Visit unary BIT_NOT.
     *
     * @param unaryNode the node
     * @param onset     true before the children, false after
     * @return the node or its replacement
     */
    public Node visitBIT_NOT(final UnaryNode unaryNode, final boolean onset) {
        return unaryNode;
    }

    /**
     * Visit unary CONVERT.
     *
     * @param unaryNode the node
     * @param onset     true before the children, false after
     * @return the node or its replacement
     */
    public Node visitCONVERT(final UnaryNode unaryNode, final boolean onset) {
        return unaryNode;
    }

    /**
     * Visit unary ++ or -- (prefix or postfix).
     *
     * @param unaryNode the node
     * @param onset     true before the children, false after
     * @return the node or its replacement
     */
    public Node visitDECINC(final UnaryNode unaryNode, final boolean onset) {
        // Reached for INCPREFIX, INCPOSTFIX, DECPREFIX and DECPOSTFIX; check tokenType to tell
        // which.
        return unaryNode;
    }

    /**
     * Visit unary DELETE.
     *
     * @param unaryNode the node
     * @param onset     true before the children, false after
     * @return the node or its replacement
     */
    public Node visitDELETE(final UnaryNode unaryNode, final boolean onset) {
        return unaryNode;
    }

    /**
     * Visit unary DISCARD.
     *
     * @param unaryNode the node
     * @param onset     true before the children, false after
     * @return the node or its replacement
     */
    public Node visitDISCARD(final UnaryNode unaryNode, final boolean onset) {
        return unaryNode;
    }

    /**
     * Visit unary NEW.
     *
     * @param unaryNode the node
     * @param onset     true before the children, false after
     * @return the node or its replacement
     */
    public Node visitNEW(final UnaryNode unaryNode, final boolean onset) {
        return unaryNode;
    }

    /**
     * Visit unary NOT.
     *
     * @param unaryNode the node
     * @param onset     true before the children, false after
     * @return the node or its replacement
     */
    public Node visitNOT(final UnaryNode unaryNode, final boolean onset) {
        return unaryNode;
    }

    /**
     * Visit unary SUB.
     *
     * @param unaryNode the node
     * @param onset     true before the children, false after
     * @return the node or its replacement
     */
    public Node visitSUB(final UnaryNode unaryNode, final boolean onset) {
        // Unary overload; binary SUB goes to visitSUB(BinaryNode, boolean).
        return unaryNode;
    }

    /**
     * Visit unary TYPEOF.
     *
     * @param unaryNode the node
     * @param onset     true before the children, false after
     * @return the node or its replacement
     */
    public Node visitTYPEOF(final UnaryNode unaryNode, final boolean onset) {
        return unaryNode;
    }

    /**
     * Visit unary VOID.
     *
     * @param unaryNode the node
     * @param onset     true before the children, false after
     * @return the node or its replacement
     */
    public Node visitVOID(final UnaryNode unaryNode, final boolean onset) {
        return unaryNode;
    }

    /**
     * Visit binary ADD.
     *
     * @param binaryNode the node
     * @param onset      true before the children, false after
     * @return the node or its replacement
     */
    public Node visitADD(final BinaryNode binaryNode, final boolean onset) {
        // Binary overload; unary ADD goes to visitADD(UnaryNode, boolean).
        return binaryNode;
    }

    /**
     * Visit binary AND.
     *
     * @param binaryNode the node
     * @param onset      true before the children, false after
     * @return the node or its replacement
     */
    public Node visitAND(final BinaryNode binaryNode, final boolean onset) {
        return binaryNode;
    }

    /**
     * Visit binary ASSIGN.
     *
     * @param binaryNode the node
     * @param onset      true before the children, false after
     * @return the node or its replacement
     */
    public Node visitASSIGN(final BinaryNode binaryNode, final boolean onset) {
        // Plain assignment only; compound forms such as ASSIGN_ADD have their own methods.
        return binaryNode;
    }

    /**
     * Visit binary ASSIGN_ADD.
     *
     * @param binaryNode the node
     * @param onset      true before the children, false after
     * @return the node or its replacement
     */
    public Node visitASSIGN_ADD(final BinaryNode binaryNode, final boolean onset) {
        // Reached only for ASSIGN_ADD, never through visitADD or visitASSIGN.
        return binaryNode;
    }

    /**
     * Visit binary ASSIGN_BIT_AND.
     *
     * @param binaryNode the node
     * @param onset      true before the children, false after
     * @return the node or its replacement
     */
    public Node visitASSIGN_BIT_AND(final BinaryNode binaryNode, final boolean onset) {
        return binaryNode;
    }

    /**
     * Visit binary ASSIGN_BIT_OR.
     *
     * @param binaryNode the node
     * @param onset      true before the children, false after
     * @return the node or its replacement
     */
    public Node visitASSIGN_BIT_OR(final BinaryNode binaryNode, final boolean onset) {
        return binaryNode;
    }

    /**
     * Visit binary ASSIGN_BIT_XOR.
     *
     * @param binaryNode the node
     * @param onset      true before the children, false after
     * @return the node or its replacement
     */
    public Node visitASSIGN_BIT_XOR(final BinaryNode binaryNode, final boolean onset) {
        return binaryNode;
    }

    /**
     * Visit binary ASSIGN_DIV.
     *
     * @param binaryNode the node
     * @param onset      true before the children, false after
     * @return the node or its replacement
     */
    public Node visitASSIGN_DIV(final BinaryNode binaryNode, final boolean onset) {
        return binaryNode;
    }

    /**
     * Visit binary ASSIGN_MOD.
     *
     * @param binaryNode the node
     * @param onset      true before the children, false after
     * @return the node or its replacement
     */
    public Node visitASSIGN_MOD(final BinaryNode binaryNode, final boolean onset) {
        return binaryNode;
    }

    /**
     * Visit binary ASSIGN_MUL.
     *
     * @param binaryNode the node
     * @param onset      true before the children, false after
     * @return the node or its replacement
     */
    public Node visitASSIGN_MUL(final BinaryNode binaryNode, final boolean onset) {
        return binaryNode;
    }

    /**
     * Visit binary ASSIGN_SAR.
     *
     * @param binaryNode the node
     * @param onset      true before the children, false after
     * @return the node or its replacement
     */
    public Node visitASSIGN_SAR(final BinaryNode binaryNode, final boolean onset) {
        return binaryNode;
    }

    /**
     * Visit binary ASSIGN_SHL.
     *
     * @param binaryNode the node
     * @param onset      true before the children, false after
     * @return the node or its replacement
     */
    public Node visitASSIGN_SHL(final BinaryNode binaryNode, final boolean onset) {
        return binaryNode;
    }

    /**
     * Visit binary ASSIGN_SHR.
     *
     * @param binaryNode the node
     * @param onset      true before the children, false after
     * @return the node or its replacement
     */
    public Node visitASSIGN_SHR(final BinaryNode binaryNode, final boolean onset) {
        return binaryNode;
    }

    /**
     * Visit binary ASSIGN_SUB.
     *
     * @param binaryNode the node
     * @param onset      true before the children, false after
     * @return the node or its replacement
     */
    public Node visitASSIGN_SUB(final BinaryNode binaryNode, final boolean onset) {
        return binaryNode;
    }

    /**
     * Visit binary BIND.
     *
     * @param binaryNode the node
     * @param onset      true before the children, false after
     * @return the node or its replacement
     */
    public Node visitBIND(final BinaryNode binaryNode, final boolean onset) {
        return binaryNode;
    }

    /**
     * Visit binary BIT_AND.
     *
     * @param binaryNode the node
     * @param onset      true before the children, false after
     * @return the node or its replacement
     */
    public Node visitBIT_AND(final BinaryNode binaryNode, final boolean onset) {
        return binaryNode;
    }

    /**
     * Visit binary BIT_OR.
     *
     * @param binaryNode the node
     * @param onset      true before the children, false after
     * @return the node or its replacement
     */
    public Node visitBIT_OR(final BinaryNode binaryNode, final boolean onset) {
        return binaryNode;
    }

    /**
     * Visit binary BIT_XOR.
     *
     * @param binaryNode the node
     * @param onset      true before the children, false after
     * @return the node or its replacement
     */
    public Node visitBIT_XOR(final BinaryNode binaryNode, final boolean onset) {
        return binaryNode;
    }

    /**
     * Visit binary COMMALEFT.
     *
     * @param binaryNode the node
     * @param onset      true before the children, false after
     * @return the node or its replacement
     */
    public Node visitCOMMALEFT(final BinaryNode binaryNode, final boolean onset) {
        return binaryNode;
    }

    /**
     * Visit binary COMMARIGHT.
     *
     * @param binaryNode the node
     * @param onset      true before the children, false after
     * @return the node or its replacement
     */
    public Node visitCOMMARIGHT(final BinaryNode binaryNode, final boolean onset) {
        return binaryNode;
    }

    /**
     * Visit binary DIV.
     *
     * @param binaryNode the node
     * @param onset      true before the children, false after
     * @return the node or its replacement
     */
    public Node visitDIV(final BinaryNode binaryNode, final boolean onset) {
        return binaryNode;
    }

    /**
     * Visit binary EQ.
     *
     * @param binaryNode the node
     * @param onset      true before the children, false after
     * @return the node or its replacement
     */
    public Node visitEQ(final BinaryNode binaryNode, final boolean onset) {
        // Loose equality only; EQ_STRICT goes to visitEQ_STRICT.
        return binaryNode;
    }

    /**
     * Visit binary EQ_STRICT.
     *
     * @param binaryNode the node
     * @param onset      true before the children, false after
     * @return the node or its replacement
     */
    public Node visitEQ_STRICT(final BinaryNode binaryNode, final boolean onset) {
        // Strict equality only; EQ goes to visitEQ.
        return binaryNode;
    }

    /**
     * Visit binary GE.
     *
     * @param binaryNode the node
     * @param onset      true before the children, false after
     * @return the node or its replacement
     */
    public Node visitGE(final BinaryNode binaryNode, final boolean onset) {
        return binaryNode;
    }

    /**
     * Visit binary GT.
     *
     * @param binaryNode the node
     * @param onset      true before the children, false after
     * @return the node or its replacement
     */
    public Node visitGT(final BinaryNode binaryNode, final boolean onset) {
        return binaryNode;
    }

    /**
     * Visit binary IN.
     *
     * @param binaryNode the node
     * @param onset      true before the children, false after
     * @return the node or its replacement
     */
    public Node visitIN(final BinaryNode binaryNode, final boolean onset) {
        return binaryNode;
    }

    /**
     * Visit binary INSTANCEOF.
     *
     * @param binaryNode the node
     * @param onset      true before the children, false after
     * @return the node or its replacement
     */
    public Node visitINSTANCEOF(final BinaryNode binaryNode, final boolean onset) {
        return binaryNode;
    }

    /**
     * Visit binary LE.
     *
     * @param binaryNode the node
     * @param onset      true before the children, false after
     * @return the node or its replacement
     */
    public Node visitLE(final BinaryNode binaryNode, final boolean onset) {
        return binaryNode;
    }

    /**
     * Visit binary LT.
     *
     * @param binaryNode the node
     * @param onset      true before the children, false after
     * @return the node or its replacement
     */
    public Node visitLT(final BinaryNode binaryNode, final boolean onset) {
        return binaryNode;
    }

    /**
     * Visit binary MOD.
     *
     * @param binaryNode the node
     * @param onset      true before the children, false after
     * @return the node or its replacement
     */
    public Node visitMOD(final BinaryNode binaryNode, final boolean onset) {
        return binaryNode;
    }

    /**
     * Visit binary MUL.
     *
     * @param binaryNode the node
     * @param onset      true before the children, false after
     * @return the node or its replacement
     */
    public Node visitMUL(final BinaryNode binaryNode, final boolean onset) {
        return binaryNode;
    }

    /**
     * Visit binary NE.
     *
     * @param binaryNode the node
     * @param onset      true before the children, false after
     * @return the node or its replacement
     */
    public Node visitNE(final BinaryNode binaryNode, final boolean onset) {
        // NE only; NE_STRICT goes to visitNE_STRICT.
        return binaryNode;
    }

    /**
     * Visit binary NE_STRICT.
     *
     * @param binaryNode the node
     * @param onset      true before the children, false after
     * @return the node or its replacement
     */
    public Node visitNE_STRICT(final BinaryNode binaryNode, final boolean onset) {
        return binaryNode;
    }

    /**
     * Visit binary OR.
     *
     * @param binaryNode the node
     * @param onset      true before the children, false after
     * @return the node or its replacement
     */
    public Node visitOR(final BinaryNode binaryNode, final boolean onset) {
        return binaryNode;
    }

    /**
     * Visit binary SAR.
     *
     * @param binaryNode the node
     * @param onset      true before the children, false after
     * @return the node or its replacement
     */
    public Node visitSAR(final BinaryNode binaryNode, final boolean onset) {
        // SAR only; SHR and ASSIGN_SAR have their own methods.
        return binaryNode;
    }

    /**
     * Visit binary SHL.
     *
     * @param binaryNode the node
     * @param onset      true before the children, false after
     * @return the node or its replacement
     */
    public Node visitSHL(final BinaryNode binaryNode, final boolean onset) {
        return binaryNode;
    }

    /**
     * Visit binary SHR.
     *
     * @param binaryNode the node
     * @param onset      true before the children, false after
     * @return the node or its replacement
     */
    public Node visitSHR(final BinaryNode binaryNode, final boolean onset) {
        return binaryNode;
    }

    /**
     * Visit binary SUB.
     *
     * @param binaryNode the node
     * @param onset      true before the children, false after
     * @return the node or its replacement
     */
    public Node visitSUB(final BinaryNode binaryNode, final boolean onset) {
        // Binary overload; unary SUB goes to visitSUB(UnaryNode, boolean).
        return binaryNode;
    }
}
