package com.oracle.nashorn.runtime;

/**
 * The global object of a context links call sites whose receiver is a primitive value
 * through the matching built-in prototype.
 */
public interface GlobalObject {
    /**
     * Link a call site whose receiver is a number
     *
     * @param callSite the call site
     * @param self     the number receiver
     * @return link for the call site
     */
    Link numberLookup(LinkerCallSite callSite, Number self);

    /**
     * Link a call site whose receiver is a string
     *
     * @param callSite the call site
     * @param self     the string receiver
     * @return link for the call site
     */
    Link stringLookup(LinkerCallSite callSite, String self);

    /**
     * Link a call site whose receiver is a boolean
     *
     * @param callSite the call site
     * @param self     the boolean receiver
     * @return link for the call site
     */
    Link booleanLookup(LinkerCallSite callSite, Boolean self);
}
