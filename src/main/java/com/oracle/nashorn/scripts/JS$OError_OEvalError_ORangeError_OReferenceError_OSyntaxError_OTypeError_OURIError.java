package com.oracle.nashorn.scripts;

import com.oracle.nashorn.runtime.PropertyMap;
import com.oracle.nashorn.runtime.ScriptObject;
import com.oracle.nashorn.runtime.ScriptRuntime;

/**
 * Structure of the scope that holds the seven error constructors.
 * One public field per property; the static G$ and S$ methods are the property's getter
 * and setter handles.
 */
public class JS$OError_OEvalError_ORangeError_OReferenceError_OSyntaxError_OTypeError_OURIError extends ScriptObject {
    /** Value of the property "Error". */
    public Object Error = ScriptRuntime.UNDEFINED;

    /** Value of the property "EvalError". */
    public Object EvalError = ScriptRuntime.UNDEFINED;

    /** Value of the property "RangeError". */
    public Object RangeError = ScriptRuntime.UNDEFINED;

    /** Value of the property "ReferenceError". */
    public Object ReferenceError = ScriptRuntime.UNDEFINED;

    /** Value of the property "SyntaxError". */
    public Object SyntaxError = ScriptRuntime.UNDEFINED;

    /** Value of the property "TypeError". */
    public Object TypeError = ScriptRuntime.UNDEFINED;

    /** Value of the property "URIError". */
    public Object URIError = ScriptRuntime.UNDEFINED;

    /**
     * Constructor
     *
     * @param map the property map of the new object
     */
    public JS$OError_OEvalError_ORangeError_OReferenceError_OSyntaxError_OTypeError_OURIError(final PropertyMap map) {
        // Field initializers run only after super(map) returns. While the ScriptObject constructor
        // runs, every field still reads null rather than UNDEFINED.
        super(map);
    }

    /**
     * Getter of the property "Error".
     *
     * @param self the object
     *
     * @return the value
     */
    public static Object G$Error(final Object self) {
        // The cast is unchecked, so a self of any other class throws ClassCastException. Reads
        // UNDEFINED until S$Error stores a value.
        return ((JS$OError_OEvalError_ORangeError_OReferenceError_OSyntaxError_OTypeError_OURIError)self).Error;
    }

    /**
     * Setter of the property "Error".
     *
     * @param self  the object
     * @param value the new value
     */
    public static void S$Error(final Object self, final Object value) {
        ((JS$OError_OEvalError_ORangeError_OReferenceError_OSyntaxError_OTypeError_OURIError)self).Error = value;
    }

    /**
     * Getter of the property "EvalError".
     *
     * @param self the object
     *
     * @return the value
     */
    public static Object G$EvalError(final Object self) {
        // Reads UNDEFINED until S$EvalError stores a value. A self that is not this structure
        // throws ClassCastException.
        return ((JS$OError_OEvalError_ORangeError_OReferenceError_OSyntaxError_OTypeError_OURIError)self).EvalError;
    }

    /**
     * Setter of the property "EvalError".
     *
     * @param self  the object
     * @param value the new value
     */
    public static void S$EvalError(final Object self, final Object value) {
        ((JS$OError_OEvalError_ORangeError_OReferenceError_OSyntaxError_OTypeError_OURIError)self).EvalError = value;
    }

    /**
     * Getter of the property "RangeError".
     *
     * @param self the object
     *
     * @return the value
     */
    public static Object G$RangeError(final Object self) {
        // Reads UNDEFINED until S$RangeError stores a value. A self that is not this structure
        // throws ClassCastException.
        return ((JS$OError_OEvalError_ORangeError_OReferenceError_OSyntaxError_OTypeError_OURIError)self).RangeError;
    }

    /**
     * Setter of the property "RangeError".
     *
     * @param self  the object
     * @param value the new value
     */
    public static void S$RangeError(final Object self, final Object value) {
        ((JS$OError_OEvalError_ORangeError_OReferenceError_OSyntaxError_OTypeError_OURIError)self).RangeError = value;
    }

    /**
     * Getter of the property "ReferenceError".
     *
     * @param self the object
     *
     * @return the value
     */
    public static Object G$ReferenceError(final Object self) {
        // Reads UNDEFINED until S$ReferenceError stores a value. A self that is not this structure
        // throws ClassCastException.
        return ((JS$OError_OEvalError_ORangeError_OReferenceError_OSyntaxError_OTypeError_OURIError)self).ReferenceError;
    }

    /**
     * Setter of the property "ReferenceError".
     *
     * @param self  the object
     * @param value the new value
     */
    public static void S$ReferenceError(final Object self, final Object value) {
        ((JS$OError_OEvalError_ORangeError_OReferenceError_OSyntaxError_OTypeError_OURIError)self).ReferenceError = value;
    }

    /**
     * Getter of the property "SyntaxError".
     *
     * @param self the object
     *
     * @return the value
     */
    public static Object G$SyntaxError(final Object self) {
        // Reads UNDEFINED until S$SyntaxError stores a value. A self that is not this structure
        // throws ClassCastException.
        return ((JS$OError_OEvalError_ORangeError_OReferenceError_OSyntaxError_OTypeError_OURIError)self).SyntaxError;
    }

    /**
     * Setter of the property "SyntaxError".
     *
     * @param self  the object
     * @param value the new value
     */
    public static void S$SyntaxError(final Object self, final Object value) {
        ((JS$OError_OEvalError_ORangeError_OReferenceError_OSyntaxError_OTypeError_OURIError)self).SyntaxError = value;
    }

    /**
     * Getter of the property "TypeError".
     *
     * @param self the object
     *
     * @return the value
     */
    public static Object G$TypeError(final Object self) {
        // Reads UNDEFINED until S$TypeError stores a value. A self that is not this structure
        // throws ClassCastException.
        return ((JS$OError_OEvalError_ORangeError_OReferenceError_OSyntaxError_OTypeError_OURIError)self).TypeError;
    }

    /**
     * Setter of the property "TypeError".
     *
     * @param self  the object
     * @param value the new value
     */
    public static void S$TypeError(final Object self, final Object value) {
        ((JS$OError_OEvalError_ORangeError_OReferenceError_OSyntaxError_OTypeError_OURIError)self).TypeError = value;
    }

    /**
     * Getter of the property "URIError".
     *
     * @param self the object
     *
     * @return the value
     */
    public static Object G$URIError(final Object self) {
        // Reads UNDEFINED until S$URIError stores a value. A self that is not this structure
        // throws ClassCastException.
        return ((JS$OError_OEvalError_ORangeError_OReferenceError_OSyntaxError_OTypeError_OURIError)self).URIError;
    }

    /**
     * Setter of the property "URIError".
     *
     * @param self  the object
     * @param value the new value
     */
    public static void S$URIError(final Object self, final Object value) {
        ((JS$OError_OEvalError_ORangeError_OReferenceError_OSyntaxError_OTypeError_OURIError)self).URIError = value;
    }
}
