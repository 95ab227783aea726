package com.oracle.nashorn.runtime;


/** The types used internally by the script engine. */
public enum JSType {
	UNDEFINED, NULL, BOOLEAN, NUMBER, STRING, OBJECT, FUNCTION;

	/**
	 * Return a string describing the type of a JavaScript value.
	 *
	 * @return The name of the type.
	 */
	public String typeName() {
		// NULL reports "object", as JavaScript typeof null does.
		JSType type = this == NULL ? OBJECT : this;
		return type.name().toLowerCase(java.util.Locale.ENGLISH);
	}

	/**
	 * Return the type of a JavaScript object.
	 *
	 * @param obj
	 *          The object.
	 * @return The JSType enumeration corresponding to the type of the object.
	 */
	public static JSType of(Object obj) {
		if (obj == ScriptRuntime.UNDEFINED) {
			return UNDEFINED;
		} else if (obj == null) {
			return NULL;
		} else if (obj instanceof Boolean) {
			return BOOLEAN;
		} else if (obj instanceof Number) {
			return NUMBER;
		} else if (obj instanceof String) {
			return STRING;
		} else if (obj instanceof ScriptObject) {
			// ScriptFunction is a ScriptObject, so it is picked out inside this branch.
			return (obj instanceof ScriptFunction) ? FUNCTION : OBJECT;
		} else if (obj instanceof Class) {
			// separate identification mechanism for class objects
			return FUNCTION;
		}

		// Any other Java object counts as OBJECT.
		return OBJECT;
	}
} // class JSType
